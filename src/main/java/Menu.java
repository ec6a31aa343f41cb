import javax.microedition.lcdui.Graphics;

/**
 * The list menu and the card carousel. One is open at a time: show opens a list, setupCards the
 * carousel of the main menu. update takes the keys once a tick; the callers read selected (an entry
 * was chosen, until they clear it), selectedIndex (the highlighted entry) and changed (left/right
 * changed the value of a multi-choice row this tick). The back key is left to the callers.
 */
public final class Menu {

    public static boolean selected, changed;
    public static int selectedIndex;
    /** The value of each row: which of its text ids is shown. */
    public static byte[] values = new byte[16];
    /** The top y of the list. */
    public static short listTop;
    /** The height of the list in pixels. */
    public static int menuHeight;
    /** The text ids of the rows or cards, and the sprite ids of the cards. */
    public static short[][] itemTexts, cardSprites;
    /** The rows or cards shown; the callers lower it to hide the last ones. */
    public static int itemCount, fontId;
    /** The carousel's radius, and how far its centre lies from the front card (halved in y). */
    public static int carouselRadius, carouselOffset;

    private static boolean cards;
    private static int centreX, centreY, rowStep, rowStyle, titleX, titleY;

    /**
     * Opens a list of rows centred on x from the top y, in the font and text style given. Row r
     * shows the text id items[r][values[r]]; rowGap packs the rows that many pixels tighter than
     * the font height.
     */
    public static void show(short[][] items, short x, short y, int font, int count, int style, int c, int d, int e, int f, int g, int rowGap, int i) {
        cards = false;
        itemTexts = items;
        itemCount = count;
        fontId = font;
        rowStyle = style;
        centreX = x;
        listTop = y;
        rowStep = Draw.metrics[font] - rowGap;
        menuHeight = count * rowStep;
        for (int row = 0; row < values.length; row++) {
            values[row] = 0;
        }
        selectedIndex = 0;
        selected = changed = false;
    }

    public static void setOption(int item, int value) {
        values[item] = (byte) value;
    }

    /**
     * Opens the carousel: count cards with the sprites and texts given, the front one at (x, y),
     * the others round an ellipse of radius range across and range / 2 down, seen from above.
     * The front card's text is shown at (textX, textY) in the font given.
     */
    public static void setupCards(short[][] sprites, short[][] texts, short[][] extra, int x, int y, int range, int offset, int font, int textX, int textY, int b, int c, int d, int e, int f, int g, int count, boolean h, int i) {
        cards = true;
        cardSprites = sprites;
        itemTexts = texts;
        itemCount = count;
        fontId = font;
        centreX = x;
        centreY = y;
        carouselRadius = range;
        carouselOffset = offset;
        titleX = textX;
        titleY = textY;
        selectedIndex = 0;
        selected = changed = false;
    }

    public static void update() {
        changed = false;
        if (selected || itemCount <= 0) {
            return;
        }
        if (InputKeys.isPressed((byte) 4, true) || InputKeys.isPressed((byte) 5, true)) {
            selected = true;
        } else if (cards) {
            if (InputKeys.isPressed((byte) 2, true)) {
                selectedIndex = (selectedIndex + itemCount - 1) % itemCount;
            } else if (InputKeys.isPressed((byte) 3, true)) {
                selectedIndex = (selectedIndex + 1) % itemCount;
            }
        } else if (InputKeys.isPressed((byte) 0, true)) {
            selectedIndex = (selectedIndex + itemCount - 1) % itemCount;
        } else if (InputKeys.isPressed((byte) 1, true)) {
            selectedIndex = (selectedIndex + 1) % itemCount;
        } else {
            int choices = itemTexts[selectedIndex].length;
            int step = InputKeys.isPressed((byte) 2, true) ? choices - 1 : InputKeys.isPressed((byte) 3, true) ? 1 : 0;
            if (choices > 1 && step != 0) {
                values[selectedIndex] = (byte) ((values[selectedIndex] + step) % choices);
                changed = true;
            }
        }
    }

    /** Draws the open menu. While sliding, the carousel leaves out the front card and its text. */
    public static void draw(Graphics g, boolean sliding) {
        if (!cards) {
            for (int row = 0; row < itemCount; row++) {
                Draw.drawText(g, fontId, AppState.strings[itemTexts[row][values[row]]], centreX, listTop + row * rowStep, 0,
                        row == selectedIndex ? rowStyle | 256 : rowStyle, -1);
            }
            return;
        }
        // The farthest cards first, the front card last.
        for (int distance = itemCount / 2; distance >= (sliding ? 1 : 0); distance--) {
            drawCard(selectedIndex - distance);
            if (distance != 0 && distance * 2 != itemCount) {
                drawCard(selectedIndex + distance);
            }
        }
        if (!sliding) {
            Draw.drawText(g, fontId, AppState.strings[itemTexts[selectedIndex][0]], titleX, titleY, 0, 260, -1);
        }
    }

    /** Draws card k (taken round the count) at its place on the circle; the front card has angle 0. */
    private static void drawCard(int k) {
        int card = (k + itemCount) % itemCount;
        int angle = ((card - selectedIndex + itemCount) % itemCount) * 512 / itemCount;
        Draw.drawSprite(cardSprites[card][0], centreX + (carouselRadius * Draw.sinTable[angle] >> 16),
                centreY + (carouselOffset + (carouselRadius * Draw.sinTable[angle + 128] >> 16)) / 2, 0, 0);
    }
}
