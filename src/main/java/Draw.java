import javax.microedition.lcdui.Graphics;

/** Fonts and text, sprites, image sets, gradients and particles. (Skeleton: filled in next.) */
public final class Draw {

    /** The current Graphics, set by AppState.paint; drawSprite draws into it. */
    public static Graphics graphics;
    /** Font heights: [0] the big font, [1] the small one. */
    public static final byte[] metrics = {16, 13};
    public static final byte[] fontOffsets = {0, 0};
    public static final byte[] specialCharWidths = {0, 0, 0, 0};
    public static byte[][][] glyphMetrics = new byte[2][256][2];
    public static short[][] spriteInfo = new short[256][8];
    public static Object[][] imageTable = new Object[64][1];
    public static int progressValue, progressMax = 1;
    /** Sine in 16.16 fixed point, 512 steps a turn; cosine is 128 steps on. */
    public static final int[] sinTable = new int[640];

    public static void drawText(Graphics g, int font, String text, int x, int y, int clip, int style, int phase) {
    }

    public static void drawSprite(int id, int x, int y, int frame, int flags) {
    }

    public static byte measureText(short[] ids, String[] table, byte[] flags, int width, int font, int phase) {
        return 0;
    }

    public static void drawTextBlock(Graphics g, short[] ids, String[] table, byte[] flags, int x, int y, int width, int font, int phase, int lineHeight, int style, boolean clip) {
    }

    public static int textWidth(int font, String text, int from) {
        return 0;
    }

    public static byte charIndex(char ch) {
        return 0;
    }

    public static void drawGradient(Graphics g, int x, int y, int w, int h, int r0, int g0, int b0, int r1, int g1, int b1, int steps) {
    }

    public static int blendColor(int from, int to, int weight) {
        return 0;
    }

    public static void spawnSpark(int x, int y, int dx, int dy, int rgb) {
    }

    public static void drawPanel(Graphics g) {
    }

    public static void reset() {
    }

    public static void beginFrame() {
    }

    public static void loadImage(int id) {
    }

    public static void loadImageWithPalette(int id, byte[] palette) {
    }

    public static void endFrame() {
    }
}
