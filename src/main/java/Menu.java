import javax.microedition.lcdui.Graphics;

/** The list menu and the card carousel. (Skeleton: filled in next.) */
public final class Menu {

    public static boolean selected, changed;
    public static int selectedIndex;
    public static byte[] values = new byte[16];
    public static short origin;
    public static int menuHeight;
    public static short[][] itemSprites, itemCodes;
    public static int itemCount, fontId;
    public static int bounceRange, bounceOffset;

    public static void show(short[][] items, short x, short y, int a, int count, int b, int c, int d, int e, int f, int g, int h, int i) {
    }

    public static void setOption(int item, int value) {
    }

    public static void setupCards(short[][] sprites, short[][] texts, short[][] extra, int x, int y, int range, int offset, int a, int textX, int textY, int b, int c, int d, int e, int f, int g, int count, boolean h, int i) {
    }

    public static void update() {
    }

    public static void draw(Graphics g, boolean sliding) {
    }
}
