import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fonts and text, sprites, image sets, gradients and particles.
 *
 * The font and sprite art is missing. Text is drawn with the device's system fonts (font 0 big,
 * font 1 small) through a table of glyph advances, and every image is a blank placeholder made at
 * run time from the sprite table: each sprite a translucent box with an outline, coloured by its id
 * and its image's palette, of the size and anchor that the callers' layouts need; the full-screen
 * backgrounds are flat dark fills.
 */
public final class Draw {

    /** The current Graphics, set by AppState.paint; drawSprite draws into it. */
    public static Graphics graphics;
    private static final Font[] fonts = {Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)};
    /** Line heights: [0] the big font, [1] the small one; a font's height and a 1-pixel gap. */
    public static final byte[] metrics = {(byte) (fonts[0].getHeight() + 1), (byte) (fonts[1].getHeight() + 1)};
    /** Blank rows above the glyphs of each font: none, the glyphs start at the top of the line. */
    public static final byte[] fontOffsets = {0, 0};
    /** Widths of '@', '#', '$' and '%' in font 1, less the 2-pixel gap that SketchGame adds. */
    public static final byte[] specialCharWidths = new byte[4];
    /** [font][glyph][1]: the advance of each glyph, its width and a 1-pixel gap. */
    public static byte[][][] glyphMetrics = new byte[2][256][2];
    /** Per sprite: image id, x and y in the image, width, height, anchor x and y. */
    public static short[][] spriteInfo = new short[256][7];
    /** [image id][0]: the loaded Image, null until an image set holding it is loaded. */
    public static Object[][] imageTable = new Object[64][1];
    public static int progressValue, progressMax = 1;
    /** Sine in 16.16 fixed point, 512 steps a turn; cosine is 128 steps on. */
    public static final int[] sinTable = new int[640];

    /**
     * The sprite table's rows: first id, last id, image id, width, height, anchor x, anchor y (-1
     * anchors at the centre). Sprites of one image sit side by side in it.
     */
    private static final short[][] sprites = {
        {2, 11, 2, 40, 52, -1, -1}, // main menu cards
        {12, 15, 12, 33, 38, 0, 0}, // window frame: corners
        {16, 16, 12, 49, 33, 0, 0}, // top tile
        {17, 17, 12, 49, 34, 0, 0}, // bottom tile
        {18, 19, 12, 28, 40, 0, 0}, // sides
        {20, 20, 12, 96, 24, -1, -1}, // title plate
        {21, 21, 21, 20, 20, -1, -1}, // knob
        {22, 22, 12, 12, 12, 0, 0}, // beside the title plate
        {23, 40, 4, 23, 14, 0, 0}, // board cells 22 + value, flag frames 28, 39, 40
        {41, 45, 6, 12, 12, -1, -1}, // power-ups 41 + kind, cell 45
        {49, 52, 5, 7, 7, -1, -1}, // pen
        {59, 59, 5, 8, 8, 0, 0}, // a life
        {60, 60, 14, 240, 320, 0, 0}, // backgrounds
        {61, 61, 15, 240, 320, 0, 0},
        {62, 62, 16, 240, 320, 0, 0},
        {63, 63, 17, 240, 320, 0, 0},
        {64, 64, 18, 240, 320, 0, 0},
        {65, 65, 19, 240, 320, 0, 0},
        {67, 67, 31, 160, 80, -1, -1}, // splash
        {69, 69, 11, 240, 320, 0, 0}, // menu background
        {70, 71, 23, 7, 7, -1, -1}, // balls
        {72, 76, 23, 12, 12, -1, -1}, // capsules
        {80, 82, 9, 38, 38, -1, -1}, // pests: GameStage.pestSprites, twice pestSize
        {83, 84, 9, 10, 10, -1, -1},
        {85, 86, 8, 20, 20, -1, -1},
        {87, 102, 29, 8, 6, 0, 0}, // thumbnail cells 86 + value
        {103, 103, 30, 7, 7, 0, 0}, // record grid cell
        {130, 131, 20, 14, 14, -1, -1}, // GameStage enemy
        {132, 133, 32, 24, 16, 0, 0}, // soft-key icons
        {135, 136, 32, 24, 16, 0, 0},
        {139, 139, 32, 24, 16, 0, 0},
        {141, 142, 21, 12, 16, -1, -1}, // arrows
        {143, 143, 3, 78, 98, 2, 2}, // thumbnail frame
        {144, 144, 7, 160, 100, -1, -1}, // story picture
        {145, 147, 24, 38, 38, -1, -1},
        {148, 149, 25, 38, 38, -1, -1},
        {150, 151, 26, 18, 18, -1, -1},
        {152, 152, 27, 160, 80, -1, -1}, // splash
        {153, 153, 0, 160, 80, -1, -1}, // splash
        {154, 155, 22, 200, 60, -1, -1}, // panels
        {156, 156, 28, 160, 80, -1, -1}, // splash
        {157, 157, 25, 38, 38, -1, -1},
        {158, 158, 8, 20, 20, -1, -1},
        {159, 159, 22, 48, 48, -1, -1}, // corner emblem
        {161, 161, 32, 160, 60, -1, 0}, // logo, hung from its top centre
    };
    private static final int[] colors = {0x3070D0, 0xD06030, 0x30B050, 0xD0B030, 0x9050D0, 0x30B0B0, 0xD04090, 0x909090};
    /** Per image: the width and height of its sheet. */
    private static final short[][] sheets = new short[64][2];

    private static final int[] queue = new int[64];
    private static final byte[] queueTints = new byte[64];
    private static int queued;

    /** The last layout of measureText: its lines and their style flags. */
    private static String[] lines = new String[32];
    private static byte[] lineFlags = new byte[32];
    private static int lineCount;

    private static final int maxSparks = 128;
    private static final int[] sparkX = new int[maxSparks], sparkY = new int[maxSparks], sparkDx = new int[maxSparks],
        sparkDy = new int[maxSparks], sparkColor = new int[maxSparks];
    private static int sparks;

    static {
        for (int f = 0; f < 2; f++) {
            for (int c = 0; c < 256; c++) {
                glyphMetrics[f][c][1] = (byte) (fonts[f].charWidth((char) c) + 1);
            }
            // SketchGame counts a space as 4 pixels.
            glyphMetrics[f][' '][1] = 4;
        }
        for (int k = 0; k < 4; k++) {
            specialCharWidths[k] = (byte) (glyphMetrics[1]["@#$%".charAt(k)][1] - 2);
        }
        for (int k = 0; k < sinTable.length; k++) {
            sinTable[k] = (int) (Math.sin(Math.PI * k / 256) * 65536);
        }
        for (int r = 0; r < sprites.length; r++) {
            short[] row = sprites[r];
            for (int id = row[0]; id <= row[1]; id++) {
                short[] sheet = sheets[row[2]];
                spriteInfo[id] = new short[] {row[2], sheet[0], 0, row[3], row[4],
                    row[5] < 0 ? (short) (row[3] / 2) : row[5], row[6] < 0 ? (short) (row[4] / 2) : row[6]};
                sheet[0] += row[3];
                sheet[1] = (short) Math.max(sheet[1], row[4]);
            }
        }
    }

    /** The glyph index of a character: its code, or '?' beyond the 256 glyphs. */
    public static byte charIndex(char ch) {
        return (byte) (ch < 256 ? ch : '?');
    }

    /** The width of text in a font, each glyph's advance plus spacing (0, or -1 to set it tighter). */
    public static int textWidth(int font, String text, int spacing) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += glyphMetrics[font][charIndex(text.charAt(i)) & 0xff][1] + spacing;
        }
        return width;
    }

    /**
     * Draws text. style: 1 centres it on x, 2 ends it at x; 8 puts its bottom on y, 16 its middle,
     * else its top (4); 256 and 512 are the two highlight colours, else it is white, outlined in
     * black. phase -1 draws it all; from 0 up (the ticks a screen has shown) it types out one
     * character a tick.
     */
    public static void drawText(Graphics g, int font, String text, int x, int y, int spacing, int style, int phase) {
        if ((style & 1) != 0) {
            x -= textWidth(font, text, spacing) / 2;
        } else if ((style & 2) != 0) {
            x -= textWidth(font, text, spacing);
        }
        if ((style & 8) != 0) {
            y -= metrics[font];
        } else if ((style & 16) != 0) {
            y -= metrics[font] / 2;
        }
        int color = g.getColor();
        g.setFont(fonts[font]);
        int end = phase < 0 || phase > text.length() ? text.length() : phase;
        // Four black copies a pixel off each way outline the glyphs, so that they read on any ground.
        for (int pass = 0; pass < 5; pass++) {
            g.setColor(pass < 4 ? 0 : (style & 256) != 0 ? 0xFFE040 : (style & 512) != 0 ? 0x60E0FF : 0xFFFFFF);
            int glyphX = x + (pass == 0 ? -1 : pass == 1 ? 1 : 0), glyphY = y + (pass == 2 ? -1 : pass == 3 ? 1 : 0);
            for (int i = 0; i < end; i++) {
                char ch = text.charAt(i);
                g.drawChar(ch, glyphX, glyphY, Graphics.TOP | Graphics.LEFT);
                glyphX += glyphMetrics[font][charIndex(ch) & 0xff][1] + spacing;
            }
        }
        g.setColor(color);
    }

    /**
     * Word-wraps the texts table[ids[i]] to width, each in the style flags[i] (0 plain, k the
     * highlight 256 << k - 1); a line also ends at '\n'. Keeps the layout and returns its line count.
     */
    public static byte measureText(short[] ids, String[] table, byte[] flags, int width, int font, int spacing) {
        lineCount = 0;
        for (int i = 0; i < ids.length; i++) {
            String text = table[ids[i]];
            int start = 0, n = text.length();
            do {
                int end = start, cut = -1, w = 0;
                while (end < n && text.charAt(end) != '\n') {
                    if (text.charAt(end) == ' ') {
                        cut = end;
                    }
                    w += glyphMetrics[font][charIndex(text.charAt(end)) & 0xff][1] + spacing;
                    if (w > width && end > start) {
                        break;
                    }
                    end++;
                }
                if (end < n && text.charAt(end) != '\n' && cut > start) {
                    end = cut;
                }
                if (lineCount == lines.length) {
                    String[] moreLines = new String[lineCount * 2];
                    byte[] moreFlags = new byte[lineCount * 2];
                    System.arraycopy(lines, 0, moreLines, 0, lineCount);
                    System.arraycopy(lineFlags, 0, moreFlags, 0, lineCount);
                    lines = moreLines;
                    lineFlags = moreFlags;
                }
                lines[lineCount] = text.substring(start, end);
                lineFlags[lineCount++] = flags == null ? 0 : flags[i];
                start = end < n && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
            } while (start < n);
        }
        return (byte) lineCount;
    }

    /**
     * Draws texts word-wrapped as measureText lays them out, or its last layout when ids is null,
     * a line every lineHeight pixels from y, each with drawText's style. clip is false in every
     * caller and changes nothing.
     */
    public static void drawTextBlock(Graphics g, short[] ids, String[] table, byte[] flags, int x, int y, int width, int font, int spacing, int lineHeight, int style, boolean clip) {
        if (ids != null) {
            measureText(ids, table, flags, width, font, spacing);
        }
        for (int i = 0; i < lineCount; i++) {
            drawText(g, font, lines[i], x, y + i * lineHeight, spacing, style | (lineFlags[i] == 0 ? 0 : 256 << lineFlags[i] - 1), -1);
        }
    }

    /**
     * Draws a sprite with its anchor at x, y into the current Graphics, if its image is loaded.
     * flags is a transform (2 mirrors it); frame is 0 in every caller.
     */
    public static void drawSprite(int id, int x, int y, int frame, int flags) {
        short[] info = spriteInfo[id];
        Image image = (Image) imageTable[info[0]][0];
        if (image != null) {
            int anchorX = (flags & 2) != 0 ? info[3] - info[5] : info[5];
            graphics.drawRegion(image, info[1], info[2], info[3], info[4], flags, x - anchorX, y - info[6], Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Fills a box with a vertical gradient from the first colour to the second, in steps bands. */
    public static void drawGradient(Graphics g, int x, int y, int w, int h, int r0, int g0, int b0, int r1, int g1, int b1, int steps) {
        for (int i = 0; i < steps; i++) {
            int weight = steps > 1 ? i * 256 / (steps - 1) : 0;
            g.setColor(blendColor(r0 << 16 | g0 << 8 | b0, r1 << 16 | g1 << 8 | b1, weight));
            int top = y + h * i / steps;
            g.fillRect(x, top, w, y + h * (i + 1) / steps - top);
        }
    }

    /** Mixes two colours: weight 0 gives from, 256 gives to. */
    public static int blendColor(int from, int to, int weight) {
        int color = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            int a = from >> shift & 0xFF;
            color |= a + ((to >> shift & 0xFF) - a) * weight / 256 << shift;
        }
        return color;
    }

    /**
     * Adds a spark at x, y. Each frame it moves by its speed, then the speed halves; it goes out
     * when the speed is spent, having moved dx + dx / 2 + dx / 4 ... in all.
     */
    public static void spawnSpark(int x, int y, int dx, int dy, int rgb) {
        if (sparks < maxSparks) {
            sparkX[sparks] = x;
            sparkY[sparks] = y;
            sparkDx[sparks] = dx;
            sparkDy[sparks] = dy;
            sparkColor[sparks++] = rgb;
        }
    }

    /** Moves the sparks a frame on and draws them. */
    public static void drawSparks(Graphics g) {
        for (int i = 0; i < sparks; i++) {
            sparkX[i] += sparkDx[i];
            sparkY[i] += sparkDy[i];
            sparkDx[i] /= 2;
            sparkDy[i] /= 2;
            g.setColor(sparkColor[i]);
            g.fillRect(sparkX[i], sparkY[i], 2, 2);
            if (sparkDx[i] == 0 && sparkDy[i] == 0) {
                sparks--;
                sparkX[i] = sparkX[sparks];
                sparkY[i] = sparkY[sparks];
                sparkDx[i] = sparkDx[sparks];
                sparkDy[i] = sparkDy[sparks];
                sparkColor[i--] = sparkColor[sparks];
            }
        }
    }

    /** Puts out every spark. */
    public static void clearSparks() {
        sparks = 0;
    }

    /** Starts a new image set. */
    public static void beginImageSet() {
        queued = 0;
    }

    /** Adds an image to the set in its own colours. */
    public static void loadImage(int id) {
        loadImageWithPalette(id, new byte[] {-1});
    }

    /**
     * Adds an image to the set; its last palette entry, from 0 up, tints it (-1 keeps its colour).
     */
    public static void loadImageWithPalette(int id, byte[] palette) {
        queue[queued] = id;
        queueTints[queued++] = palette[palette.length - 1];
    }

    /**
     * Loads the images of the set in turn, counting them in progressValue of progressMax; while
     * the loader (screen 100) shows, it is repainted after each one.
     */
    public static void loadImageSet() {
        progressMax = queued > 0 ? queued : 1;
        for (progressValue = 0; progressValue < queued; progressValue++) {
            int id = queue[progressValue];
            int w = Math.max(sheets[id][0], 1), h = Math.max(sheets[id][1], 1);
            int[] rgb = new int[w * h];
            for (int s = 0; s < spriteInfo.length; s++) {
                short[] info = spriteInfo[s];
                if (info[0] == id && info[3] > 0) {
                    int color = colors[(s + queueTints[progressValue] + 1) & 7];
                    boolean backdrop = info[3] == 240 && info[4] == 320;
                    for (int y = 0; y < info[4]; y++) {
                        for (int x = 0; x < info[3]; x++) {
                            boolean edge = x == 0 || y == 0 || x == info[3] - 1 || y == info[4] - 1;
                            rgb[(info[2] + y) * w + info[1] + x] = backdrop ? 0xFF000000 | color >> 2 & 0x3F3F3F
                                : edge ? 0xFF000000 | color : 0x60000000 | color;
                        }
                    }
                }
            }
            imageTable[id][0] = Image.createRGBImage(rgb, w, h, true);
            if (AppState.state == 100) {
                ((Canvas) InputKeys.canvas).repaint();
                ((Canvas) InputKeys.canvas).serviceRepaints();
            }
        }
    }
}
