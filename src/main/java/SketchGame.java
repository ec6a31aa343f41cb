/*
 * Runs the sketch screens of a state machine in which AppState.state selects what onEnter prepares
 * when a state begins, what update does on each tick and what paint draws. Drawing keeps a
 * polyline of corner points in LevelBuffers, with a colour per point in segmentColors, and
 * rasterizes it into the off-screen sketchImage. Save slots hold copies of those arrays; loadSlots
 * and saveSlot fill them, and renderSlot turns each one into a 74x94 thumbnail. Replay redraws a
 * slot a few pixels per frame from paint. Other states capture a camera photo, hand it to
 * UploadTask, and run a three-field form, edited by onTextKey, whose text is sent in an HTTP POST;
 * onEnter for state 50 must run before any state that draws into sketchGraphics, because only it
 * creates the image.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sketch drawing, save slots, replay, camera upload and mail screens.
 */
public final class SketchGame {

    // Pen colour index of every stored corner point
    public static byte[] segmentColors = new byte[400];
    // Pen colours (RGB)
    public static final int[] palette = {0x000000, 0x4040FF, 0xFF0000, 0x008000};
    // Pen colour chosen from the menu
    public static byte penColor;
    // True while the pen has not been put down on the sketch yet
    public static boolean penAtHome;
    // Direction bitmask of the last segment (1 right, 2 left, 4 up, 8 down)
    public static byte lastDirs;
    // Current direction in stepped input mode
    public static byte heldDirs;

    // Connection used to send the mail form
    public static HttpConnection mailConnection = null;
    /**
     * HTTP status of the last mail request; -1 until a response has been read, and unchanged when
     * a request fails before a response arrives.
     */
    public static int responseCode = -1;

    // Cursor pixel position inside the sketch area
    public static short cursorX;
    /**
     * cursorX runs from 0 to 183 and cursorY from 0 to 257, the size of sketchImage; on screen
     * both are offset by 28 because the image is drawn at (28, 28).
     */
    public static short cursorY;
    // Pen movement in pixels per update
    public static byte moveSpeed;
    // Consecutive updates in the same direction
    public static short straightCount;
    // Frames for which the sketch shakes after erasing
    public static byte shakeFrames;

    // Full-size image the sketch is rasterized into
    public static Image sketchImage;
    /**
     * sketchImage and this Graphics are created once, by onEnter for state 50, and reused by
     * resetSketch, redrawSketch and replay afterwards.
     */
    public static Graphics sketchGraphics;

    // Replay state
    public static int replayIndex;
    /**
     * Length in pixels of the segment being replayed, measured on x unless the segment is
     * vertical; remainingLength counts down from it to 0.
     */
    public static int segmentLength;
    public static int remainingLength;
    /**
     * Position last drawn by replay; the next line of the replay starts here.
     */
    public static int replayX;
    public static int replayY;
    /**
     * Full x and y change of the current replay segment; intermediate points scale these by the
     * fraction of segmentLength already drawn.
     */
    public static int replayDx;
    public static int replayDy;
    /**
     * Pixels of path replayed per paint: 2 normally, 8 while key 4 or 5 is held, 0 once the replay
     * has been cancelled.
     */
    public static int replaySpeed;

    // Save slots
    public static int slotCount = 8;
    /**
     * Thumbnail per slot, 74x94, rebuilt by renderSlot each time state 52 starts; only indices
     * below slotCount are read.
     */
    public static Image[] slotThumbnails = new Image[400];
    /**
     * slotXs, slotYs and slotColors are indexed [slot][point] with 400 points per slot;
     * slotLengths holds the last point index, so a slot with n segments has n + 1 valid points and
     * 0 marks a slot the slot screen treats as empty.
     */
    public static short[][] slotXs;
    public static short[][] slotYs;
    public static byte[][] slotColors;
    public static short[] slotLengths;

    static {
        try {
            // A missing property makes parseInt throw, as does a non-numeric one, and both fall
            // back to 8 slots; the count has to be known here because the arrays below are sized
            // from it.
            slotCount = Integer.parseInt(EtchASketch.midlet.getAppProperty("EAS-NumSlots"));
        } catch (Exception ex) {
            slotCount = 8;
        }
        // Every slot reserves 400 points, the same count as segmentColors, and movePen stops
        // appending points at index 399, so whole copies between slot and live buffers stay in
        // range.
        slotXs = new short[slotCount][400];
        slotYs = new short[slotCount][400];
        slotColors = new byte[slotCount][400];
        slotLengths = new short[slotCount];
    }

    // Currently active save slot
    public static int currentSlot;

    // Camera photo
    public static Image loadedImage;
    /**
     * Size of the captured photo, used to centre it on screens 62, 64, 66 and 69; the scaled
     * values start equal to it.
     */
    public static int loadedWidth;
    public static int loadedHeight;
    public static int scaledWidth;
    public static int scaledHeight;
    /**
     * Bytes returned by the camera; cleared once UploadTask has been given them in state 64, or
     * when the photo is rejected.
     */
    public static byte[] uploadData;
    /**
     * Text shown on screen 63; set to string 98 when capturing or decoding a photo fails.
     */
    public static String errorMessage;

    // Rotation angles of the two knobs
    public static int phaseX;
    /**
     * phaseX and phaseY index Draw.sinTable in a 512-step cycle: adding 25 turns a knob one way
     * and adding 487, which is -25 modulo 512, turns it back.
     */
    public static int phaseY;

    // Next direction in stepped input mode, indexed by current direction and key
    public static final byte[][] directionMasks = {
        {1, 2, 4, 8, 5, 6, 9, 10},
        {1, 0, 5, 9, 5, 5, 9, 9},
        {0, 2, 6, 10, 6, 6, 10, 10},
        null,
        {5, 6, 4, 0, 5, 6, 5, 6},
        {1, 4, 4, 1, 5, 4, 1, 0},
        {4, 2, 4, 2, 4, 6, 0, 2},
        null,
        {9, 10, 0, 8, 9, 10, 9, 10},
        {1, 8, 1, 8, 1, 0, 9, 8},
        {8, 2, 2, 8, 0, 2, 8, 10}
    };

    // 0: held d-pad drawing, 1: stepped input
    public static int inputMode = 0;
    /**
     * Overlay within the current state: 0 none, 1 slot menu, 2 drawing menu, 3 erase dialog, 4
     * leave dialog, 5 save-and-replay dialog, 6 replay-cancelled notice.
     */
    public static int subState;
    /**
     * Row height for menus centred by setupMenu, two pixels less than Draw.metrics[0].
     */
    public static final int cellSize = Draw.metrics[0] - 2;
    /**
     * Menu item lists of string indices; an entry with several values is a choice whose picked
     * position update reads from Menu.values, as with the four pen colours and the two input modes
     * in drawMenuItems.
     */
    public static final short[][] slotMenuItems = {{33}, {34}, {35}};
    public static final short[][] drawMenuItems = {{129}, {36, 36, 36, 36}, {136, 137}, {37}, {34}, {38}, {39}};
    private static final short[][] sentViewMenuItems = {{40}, {41}};
    private static final short[][] sendBackMenuItems = {{42}, {43}};

    // Thumbnail pixels as bytes, and the image rebuilt from them
    public static byte[] pixelBytes;
    /**
     * Image rebuilt from pixelBytes when state 55 starts and shown on screens 55 to 57; paint
     * skips it while it is null.
     */
    public static Image rebuiltThumbnail;
    /**
     * Value of the Sketch-Upload application property, read again each time the slot menu opens.
     */
    public static String uploadProperty;
    /**
     * Preview taken from UploadTask.getPreview, fetched lazily by paint on screen 65 and cleared
     * by update when the upload ends.
     */
    public static Image previewImage;

    // Text fields: the visible part and the full text
    public static StringBuffer field1Display = new StringBuffer("");
    /**
     * Each field keeps two buffers: the Text buffer holds everything typed, the Display buffer
     * only its last maxFieldChars characters, which is what paint draws and what the caret
     * position is measured over.
     */
    public static StringBuffer field2Display = new StringBuffer("");
    public static StringBuffer field3Display = new StringBuffer("");
    public static StringBuffer field1Text = new StringBuffer("");
    public static StringBuffer field2Text = new StringBuffer("");
    public static StringBuffer field3Text = new StringBuffer("");
    /**
     * Letters of the key in the current multi-tap sequence, taken from keyLetters.
     */
    public static String currentKeyChars;
    /**
     * Display length just before the latest delete, used to refill the display from the full text.
     */
    public static int lastLength = 10;
    /**
     * Visible width of a field in characters; longer text scrolls by dropping the first displayed
     * character.
     */
    public static int maxFieldChars = 11;
    /**
     * Field receiving text, 0 to 2; moving past either end wraps to the other.
     */
    public static int activeField = 0;
    /**
     * Caret offset in pixels from the start of the field's text; caretY selects the field row.
     * Both are recomputed by onTextKey after every key.
     */
    public static int caretX = 0;
    public static int caretY = 0;
    /**
     * Key code of the previous press, or -1 when the next digit must start a new character;
     * charIndex is the position reached within currentKeyChars.
     */
    public static int lastKey = 0;
    public static int charIndex = 0;
    // Letters per keypad digit
    public static String[] keyLetters = new String[]{
        "0 ", ".@-_#$%1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
    /**
     * Time of the previous text key, for the two-second multi-tap timeout.
     */
    public static long lastKeyTime = 0L;
    /**
     * Outcome of the mail POST shown on screen 68; set true when the form is opened from screen 65
     * and false by any failure of the request.
     */
    public static boolean mailSucceeded = true;
    /**
     * Validation error for the current submit; once set during the checks it stays set, and the
     * form goes to screen 59.
     */
    public static boolean fieldError = false;
    /**
     * firstHasAt and firstHasDot record whether the second field contains '@' and '.', secondHasAt
     * and secondHasDot the same for the third field.
     */
    public static boolean firstHasAt = false;
    public static boolean firstHasDot = false;
    public static boolean secondHasAt = false;
    public static boolean secondHasDot = false;
    // Screen to return to from the invalid input message
    public static int returnScreen = 0;

    /** Called when a new state is entered: initializes per-state data. */
    public static void onEnter() {
        // Each case prepares the fields that update and paint read for that state; some cases pass
        // straight on to another state with setState.
        switch (AppState.state) {
            case 50:
                if (sketchImage == null) {
                    // The 184x258 image is allocated only the first time; entering state 50 again
                    // keeps it, resets the slot to 0 and moves on to slot selection.
                    sketchImage = Image.createImage(184, 258);
                    sketchGraphics = sketchImage.getGraphics();
                }
                currentSlot = 0;
                shakeFrames = 0;
                AppState.setState(52);
                return;
            case 51:
                Draw.clearSparks();
                SoundManager.stopSound();
                moveSpeed = 3;
                straightCount = 0;
                heldDirs = 0;
                subState = 0;
                // The slot's last point index becomes the live count. With 0 the sketch starts
                // blank with the pen up at (92, 129); otherwise every stored point up to and
                // including index count is copied in.
                LevelBuffers.count = slotLengths[currentSlot];
                if (LevelBuffers.count == 0) {
                    resetSketch();
                    penColor = 0;
                    cursorX = 92;
                    cursorY = 129;
                } else {
                    for (int i = 0; i <= slotLengths[currentSlot]; i++) {
                        LevelBuffers.positionsX[i] = slotXs[currentSlot][i];
                        LevelBuffers.positionsY[i] = slotYs[currentSlot][i];
                        segmentColors[i] = slotColors[currentSlot][i];
                    }
                    // Drawing resumes from the last stored point in its colour, and updateDirBits
                    // restores lastDirs so continuing in the same direction lengthens that segment
                    // instead of adding one.
                    cursorX = LevelBuffers.positionsX[LevelBuffers.count];
                    cursorY = LevelBuffers.positionsY[LevelBuffers.count];
                    penColor = slotColors[currentSlot][LevelBuffers.count];
                    updateDirBits();
                    // The whole polyline is rasterized once here because paint redraws only the
                    // newest segment each frame.
                    redrawSketch(true);
                    penAtHome = false;
                }
                // Both knobs start from the same angle each time the drawing screen opens.
                phaseY = 384;
                phaseX = 384;
                return;
            case 52:
                SoundManager.playSound((byte) 0, true);
                // Thumbnails of every slot are rebuilt on each visit, so they show saves made
                // while drawing.
                for (int i = 0; i < slotCount; i++) {
                    renderSlot(i);
                }
                subState = 0;
                return;
            case 53:
                subState = 0;
                // Replay copies the slot into the live buffers and sets up segment 0, from point 0
                // to point 1; paint then works through the remaining segments.
                LevelBuffers.count = slotLengths[currentSlot];
                for (int i = 0; i <= slotLengths[currentSlot]; i++) {
                    LevelBuffers.positionsX[i] = slotXs[currentSlot][i];
                    LevelBuffers.positionsY[i] = slotYs[currentSlot][i];
                    segmentColors[i] = slotColors[currentSlot][i];
                }
                replayIndex = 0;
                // A segment with equal x is vertical, so its length is the y distance; any other
                // is measured on x. A diagonal with equal steps on both axes gives the same either
                // way, e.g. (10, 10) to (40, 40) gives 30.
                if (LevelBuffers.positionsX[0] == LevelBuffers.positionsX[1]) {
                    segmentLength = Math.abs(LevelBuffers.positionsY[0] - LevelBuffers.positionsY[1]);
                } else {
                    segmentLength = Math.abs(LevelBuffers.positionsX[0] - LevelBuffers.positionsX[1]);
                }
                replayDx = LevelBuffers.positionsX[1] - LevelBuffers.positionsX[0];
                replayDy = LevelBuffers.positionsY[1] - LevelBuffers.positionsY[0];
                remainingLength = segmentLength;
                replayX = LevelBuffers.positionsX[0];
                replayY = LevelBuffers.positionsY[0];
                replaySpeed = 2;
                // The image is cleared to the blank background so the replay builds the picture
                // from nothing.
                sketchGraphics.setColor(0);
                sketchGraphics.fillRect(0, 0, 184, 258);
                Draw.drawGradient(sketchGraphics, 0, 0, 184, 258, 223, 216, 201, 171, 155, 137, 40);
                return;
            case 54:
                // Dialog asking to send the slot's sketch, centred on the same point as the slot
                // menu.
                Animation.startMenu(120, Background.topY + Draw.metrics[0] / 2, 1, 0, true, true, 0, 255);
                return;
            case 55: {
                System.out.println("trace2222222......");
                // Works on the slot's 74x94 thumbnail: 6956 pixels, which become 27824 bytes
                // below.
                int width = slotThumbnails[currentSlot].getWidth();
                int height = slotThumbnails[currentSlot].getHeight();
                int[] rgb = new int[width * height];
                slotThumbnails[currentSlot].getRGB(rgb, 0, width, 0, 0, width, height);
                try {
                    // Split every ARGB pixel into four bytes, lowest byte first
                    pixelBytes = new byte[width * height * 4];
                    System.out.println("length in pic_data: " + height);
                    int offset = 0;
                    for (int i = 0; i < rgb.length; i++) {
                        int pixel = rgb[i];
                        pixelBytes[offset] = (byte) (pixel & 0xff);
                        pixelBytes[offset + 1] = (byte) ((pixel & 0xff00) >> 8);
                        pixelBytes[offset + 2] = (byte) ((pixel & 0xff0000) >> 16);
                        // For pixel 0xFF336699 the bytes are 0x99, 0x66, 0x33, 0xFF; the signed
                        // shift of the top byte makes no difference because the cast keeps only
                        // the low 8 bits.
                        pixelBytes[offset + 3] = (byte) ((pixel & 0xff000000) >> 24);
                        offset += 4;
                    }
                    int[] decoded = new int[width * height];
                    int index = 0;
                    System.out.println("************: " + pixelBytes.length);
                    for (int i = 0; i < pixelBytes.length; i += 4) {
                        // Reassembles each group of four bytes in the same order; masking with
                        // 0xff removes the sign extension of Java bytes, so every int equals its
                        // original pixel.
                        decoded[index] = (pixelBytes[i] & 0xff) | (pixelBytes[i + 1] & 0xff) << 8
                                | (pixelBytes[i + 2] & 0xff) << 16 | (pixelBytes[i + 3] & 0xff) << 24;
                        index++;
                    }
                    System.out.println("length of p: " + offset);
                    // With processAlpha false, the rebuilt image is treated as fully opaque.
                    rebuiltThumbnail = Image.createRGBImage(decoded, width, height, false);
                    System.out.println("length in ModeP: " + pixelBytes.length);
                    // The encoder is given the byte form; update leaves state 55 only once
                    // StatusCode.code becomes 5 or 6.
                    new ImageEncoder(pixelBytes, width, height);
                } catch (Exception ex) {
                }
                // Any failure above leaves rebuiltThumbnail as it was, possibly null; paint checks for
                // null.
                if (rebuiltThumbnail == null) {
                    System.out.println("***********************************......");
                } else {
                    System.out.println("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");
                }
                System.out.println("trace4444444......");
                return;
            }
            case 60:
                // State 60 passes straight on to 61.
                AppState.setState(61);
                return;
            case 61:
                ((Canvas) InputKeys.canvas).repaint();
                ((Canvas) InputKeys.canvas).serviceRepaints();
                // The camera is started only after repaint and serviceRepaints have painted this
                // state's black screen.
                CameraHelper.start();
                return;
            case 63:
                return;
            case 64:
                System.out.println("ST_P_UPLOADPHOTO-------> invoke imageUploadManager Now**************");
                // UploadTask is handed the captured bytes before the field is cleared; update then
                // waits for UploadTask.done or status code 6.
                new UploadTask(false, uploadData);
                uploadData = null;
                break;
            case 66:
                // Dialog over the captured photo asking whether to upload it.
                Animation.startMenu(120, 160, 1, 0, true, true, 0, 255);
                return;
            default:
                break;
        }
    }

    /** Resets the sketchImage to a blank background. */
    private static void resetSketch() {
        // Clearing count and setting penAtHome means the next key 4 in movePen places a new point
        // 0 at the cursor; the gradient is the same blank background that replay and redrawSketch
        // use.
        LevelBuffers.count = 0;
        lastDirs = 0;
        penAtHome = true;
        penColor = 0;
        sketchGraphics.setColor(0);
        sketchGraphics.fillRect(0, 0, 184, 258);
        Draw.drawGradient(sketchGraphics, 0, 0, 184, 258, 223, 216, 201, 171, 155, 137, 40);
        heldDirs = 0;
    }

    /** Engine tick; dispatches to the per-state handler. */
    public static void update() {
        // Key 6 closes an open overlay before the state's own handling, except in states 54 and 58
        // and while the replay notice (subState 6) is up.
        if (AppState.state != 58 && AppState.state != 54 && subState != 0 && InputKeys.isPressed((byte) 6, true)
                && subState != 6) {
            subState = 0;
        }
        switch (AppState.state) {
            case 50:
                return;
            case 51:
                // While the erase shake runs, input and pen movement are paused.
                if (shakeFrames > 0) {
                    shakeFrames--;
                    return;
                }
                if (subState != 0) {
                    // With an overlay open only the menu or dialog reacts; the pen stays where it
                    // is.
                    Menu.update();
                    switch (subState) {
                        case 2:
                            // Drawing menu choices by index: 0 to 2 close the menu, 3 asks to
                            // erase, 4 asks to save and replay, 5 saves at once, 6 asks whether to
                            // save before leaving.
                            if (Menu.selected) {
                                switch (Menu.selectedIndex) {
                                    case 0:
                                        subState = 0;
                                        break;
                                    case 1:
                                    case 2:
                                        subState = 0;
                                        break;
                                    case 3:
                                        Animation.startMenu(134, 160, 1, 0, true, true, 0, 255);
                                        subState = 3;
                                        break;
                                    case 4:
                                        Animation.startMenu(138, 160, 1, 0, true, true, 0, 255);
                                        subState = 5;
                                        break;
                                    case 5:
                                        subState = 0;
                                        saveSlot();
                                        break;
                                    case 6:
                                        Animation.startMenu(135, 160, 1, 0, true, true, 0, 255);
                                        subState = 4;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Changing an option applies at once: entry 1 picks the pen colour as
                            // a palette index from 0 to 3, entry 2 the input mode, and moveSpeed
                            // drops to 0 so the new mode starts from rest.
                            if (Menu.changed) {
                                switch (Menu.selectedIndex) {
                                    case 1:
                                        penColor = Menu.values[Menu.selectedIndex];
                                        break;
                                    case 2:
                                        inputMode = Menu.values[Menu.selectedIndex] == 0 ? 0 : 1;
                                        moveSpeed = 0;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 3:
                            Animation.updateMenuInput();
                            if (Animation.menuCancel) {
                                subState = 0;
                            } else if (Animation.menuOk) {
                                // Erasing clears the buffers and the image, then starts a
                                // five-frame shake.
                                resetSketch();
                                shakeFrames = 5;
                                subState = 0;
                            }
                            break;
                        case 4:
                            Animation.updateMenuInput();
                            if (Animation.menuCancel) {
                                // Leaving without saving keeps the slot as it was last saved.
                                subState = 0;
                                AppState.setState(52);
                            } else if (Animation.menuOk) {
                                saveSlot();
                                subState = 0;
                                AppState.setState(52);
                            }
                            break;
                        case 5:
                            Animation.updateMenuInput();
                            if (Animation.menuCancel) {
                                subState = 0;
                            } else if (Animation.menuOk) {
                                // The sketch is saved first because state 53 replays from the slot
                                // arrays, not from the live buffers.
                                saveSlot();
                                subState = 0;
                                AppState.setState(53);
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (InputKeys.isPressed((byte) 6, true)) {
                    // Opening the drawing menu preloads its colour and mode entries with the
                    // current values.
                    setupMenu(drawMenuItems);
                    Menu.setOption(1, penColor);
                    subState = 2;
                    Menu.values[2] = (byte) (inputMode == 0 ? 0 : 1);
                    return;
                }
                // Undo needs the pen down and at least one segment; dropping the last point and
                // redrawing everything removes that segment from the image. Otherwise the tick
                // ends here without moving the pen.
                if (InputKeys.isPressed((byte) 5, true)) {
                    // Undo the last segment
                    if (!penAtHome && LevelBuffers.count > 0) {
                        LevelBuffers.count--;
                        redrawSketch(true);
                        cursorX = LevelBuffers.positionsX[LevelBuffers.count];
                        cursorY = LevelBuffers.positionsY[LevelBuffers.count];
                        // In stepped mode an undo also brings the pen to rest.
                        if (inputMode == 1) {
                            moveSpeed = 0;
                        }
                        updateDirBits();
                        return;
                    }
                    break;
                }
                // With no menu key and no undo, the pen moves or records a segment.
                movePen();
                return;
            case 52:
                if (subState != 0) {
                    Menu.update();
                    switch (subState) {
                        case 1:
                            // Slot menu: 0 draws in the slot, 1 replays it, 2 empties all three
                            // form fields with their checks and opens the mail form of state 58.
                            if (Menu.selected) {
                                switch (Menu.selectedIndex) {
                                    case 0:
                                        AppState.setState(51);
                                        break;
                                    case 1:
                                        AppState.setState(53);
                                        break;
                                    case 2:
                                        field1Display.delete(0, field1Display.length());
                                        field1Text.delete(0, field1Text.length());
                                        field2Display.delete(0, field2Display.length());
                                        field2Text.delete(0, field2Text.length());
                                        field3Display.delete(0, field3Display.length());
                                        field3Text.delete(0, field3Text.length());
                                        caretX = 0;
                                        caretY = 0;
                                        activeField = 0;
                                        firstHasAt = false;
                                        firstHasDot = false;
                                        secondHasAt = false;
                                        secondHasDot = false;
                                        fieldError = false;
                                        AppState.setState(58);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (InputKeys.isPressed((byte) 6, true)) {
                    // Key 6 leaves the slot screen for state 83.
                    AppState.setState(83);
                    return;
                }
                if (!InputKeys.isPressed((byte) 4, true) && !InputKeys.isPressed((byte) 5, true)) {
                    if (InputKeys.isPressed((byte) 3, true)) {
                        // Keys 3 and 2 step through the slots with wrap-around; adding slotCount -
                        // 1 instead of subtracting 1 keeps the remainder non-negative, so with 8
                        // slots slot 0 steps back to 7.
                        currentSlot = (currentSlot + 1) % slotCount;
                        return;
                    }
                    if (InputKeys.isPressed((byte) 2, true)) {
                        currentSlot = (currentSlot + (slotCount - 1)) % slotCount;
                        return;
                    }
                    break;
                }
                // An empty slot goes straight to drawing; a slot with segments first offers the
                // slot menu.
                if (slotLengths[currentSlot] <= 0) {
                    AppState.setState(51);
                    return;
                }
                subState = 1;
                setupMenu(slotMenuItems);
                return;
            case 53:
                if (subState != 0) {
                    // After a cancel, replaySpeed 0 stops paint from drawing further, and key 4 or
                    // 5 leaves for AppState.returnScreen.
                    if (subState == 6) {
                        replaySpeed = 0;
                        if (!InputKeys.isPressed((byte) 4, true) && !InputKeys.isPressed((byte) 5, true)) {
                            break;
                        }
                        AppState.setState(AppState.returnScreen);
                        return;
                    }
                    break;
                }
                if (InputKeys.isPressed((byte) 6, true)) {
                    subState = 6;
                    return;
                }
                // Replay is complete once every segment has been drawn. If the fast key was still
                // held (speed 8), that first tick only resets the speed and clears input, so the
                // held key does not also leave the screen.
                if (replayIndex == LevelBuffers.count) {
                    if (replaySpeed == 8) {
                        replaySpeed = 2;
                        InputKeys.clearState();
                        return;
                    }
                    if (!InputKeys.isPressed((byte) 4, true) && !InputKeys.isPressed((byte) 5, true)) {
                        break;
                    }
                    AppState.setState(AppState.returnScreen);
                    return;
                }
                // Holding a key replays faster
                if (!InputKeys.isPressed((byte) 4, false) && !InputKeys.isPressed((byte) 5, false)) {
                    replaySpeed = 2;
                    return;
                }
                replaySpeed = 8;
                return;
            case 54:
                // Key 6 and the dialog's cancel both clear the address flags and return to the
                // slot screen; OK moves on to state 55, which prepares the thumbnail bytes.
                if (InputKeys.isPressed((byte) 6, true)) {
                    firstHasAt = false;
                    firstHasDot = false;
                    secondHasAt = false;
                    secondHasDot = false;
                    AppState.setState(52);
                }
                Animation.updateMenuInput();
                if (Animation.menuCancel) {
                    firstHasAt = false;
                    firstHasDot = false;
                    secondHasAt = false;
                    secondHasDot = false;
                    AppState.setState(52);
                    return;
                }
                if (Animation.menuOk) {
                    AppState.setState(55);
                    return;
                }
                break;
            case 55:
                // Status code 6, which the mail request also sets on a non-200 reply, leads to
                // screen 57; code 5 leads to screen 56, which shows the same two strings as a
                // successful mail on screen 68.
                if (StatusCode.code == 6) {
                    firstHasAt = false;
                    firstHasDot = false;
                    secondHasAt = false;
                    secondHasDot = false;
                    AppState.setState(57);
                    return;
                }
                if (StatusCode.code == 5) {
                    firstHasAt = false;
                    firstHasDot = false;
                    secondHasAt = false;
                    secondHasDot = false;
                    AppState.setState(56);
                    return;
                }
                break;
            case 56:
            case 57:
                // Keys are accepted only once elapsedMillis has passed 1500.
                if (AppState.elapsedMillis() > 1500L
                        && (InputKeys.isPressed((byte) 4, true) || InputKeys.isPressed((byte) 5, true))) {
                    AppState.setState(52);
                    return;
                }
                break;
            case 58:
                if (InputKeys.isPressed((byte) 6, true)) {
                    AppState.setState(52);
                }
                // Submitting needs key 5, a non-empty first field and at least 7 characters in
                // each address field; paint uses the same limits to decide whether to show the
                // first soft key.
                if (InputKeys.isPressed((byte) 5, true) && field1Text.length() > 0 && field3Text.length() > 6
                        && field2Text.length() > 6) {
                    // Both mail addresses need an '@' and a '.' and no spaces
                    for (int i = 0; i < field2Text.length(); i++) {
                        // A space anywhere sets fieldError, which stays set even if '@' and '.'
                        // are found later in the loop.
                        if (field2Text.charAt(i) == ' ') {
                            firstHasAt = false;
                            firstHasDot = false;
                            secondHasAt = false;
                            secondHasDot = false;
                            fieldError = true;
                        }
                        if (field2Text.charAt(i) == '@') {
                            firstHasAt = true;
                        } else if (field2Text.charAt(i) == '.') {
                            firstHasDot = true;
                        }
                    }
                    for (int i = 0; i < field3Text.length(); i++) {
                        if (field3Text.charAt(i) == ' ') {
                            firstHasAt = false;
                            firstHasDot = false;
                            secondHasAt = false;
                            secondHasDot = false;
                            fieldError = true;
                        }
                        if (field3Text.charAt(i) == '@') {
                            secondHasAt = true;
                        } else if (field3Text.charAt(i) == '.') {
                            secondHasDot = true;
                        }
                    }
                    if (!firstHasAt || !firstHasDot || !secondHasAt || !secondHasDot || field1Text.length() < 1
                            || field3Text.length() < 7 || field2Text.length() < 7) {
                        firstHasAt = false;
                        firstHasDot = false;
                        secondHasAt = false;
                        secondHasDot = false;
                        fieldError = true;
                    }
                    // An invalid form shows screen 59, which comes back here through returnScreen.
                    if (fieldError) {
                        returnScreen = 58;
                        AppState.setState(59);
                        return;
                    }
                    firstHasAt = false;
                    firstHasDot = false;
                    secondHasAt = false;
                    secondHasDot = false;
                    // A valid form goes to the send dialog of state 54.
                    AppState.setState(54);
                    return;
                }
                break;
            case 59:
                if (!InputKeys.isPressed((byte) 5, true) && !InputKeys.isPressed((byte) 4, true)) {
                    break;
                }
                // fieldError and the address flags are cleared here or when a form is opened afresh.
                fieldError = false;
                firstHasAt = firstHasDot = secondHasAt = secondHasDot = false;
                AppState.setState(returnScreen);
                return;
            case 61:
                // Key 6 stops the camera, puts the game canvas back on the display and leaves for
                // state 83; exceptions from that are ignored.
                if (InputKeys.isPressed((byte) 6, true)) {
                    try {
                        CameraHelper.stop();
                        AppState.display.setCurrent(InputKeys.canvas);
                    } catch (Exception ex) {
                    }
                    AppState.setState(83);
                    return;
                }
                if (!InputKeys.isPressed((byte) 5, true) && !InputKeys.isPressed((byte) 4, true)) {
                    break;
                }
                try {
                    // The state becomes 62 before the bytes are decoded; a capture or decode
                    // failure stores string 98 in errorMessage and sets state 61 again.
                    uploadData = CameraHelper.capture();
                    CameraHelper.stop();
                    AppState.setState(62);
                    loadedImage = Image.createImage(uploadData, 0, uploadData.length);
                    loadedWidth = loadedImage.getWidth();
                    scaledWidth = loadedWidth;
                    loadedHeight = loadedImage.getHeight();
                    scaledHeight = loadedHeight;
                    return;
                } catch (Exception ex) {
                    errorMessage = AppState.strings[98];
                    AppState.setState(61);
                    return;
                }
            case 62:
                if (InputKeys.isPressed((byte) 6, true)) {
                    // Rejecting the photo drops its bytes and returns to the camera.
                    uploadData = null;
                    AppState.setState(61);
                    return;
                }
                if (!InputKeys.isPressed((byte) 5, true) && !InputKeys.isPressed((byte) 4, true)) {
                    break;
                }
                // Accepting the photo opens the upload dialog of state 66.
                AppState.setState(66);
                return;
            case 63:
                if (!InputKeys.isPressed((byte) 5, true) && !InputKeys.isPressed((byte) 4, true)) {
                    break;
                }
                AppState.setState(83);
                return;
            case 64:
                // If the upload is also done on this tick, the later setState(65) is the one that
                // holds.
                if (StatusCode.code == 6) {
                    AppState.setState(69);
                }
                if (UploadTask.done) {
                    AppState.setState(65);
                    // previewImage is cleared so paint on screen 65 fetches the new preview once.
                    previewImage = null;
                    return;
                }
                break;
            case 65:
                // Key 6 sets state 83 but does not return; if key 4 or 5 is also pressed on this
                // tick, the later setState(67) is the one that holds.
                if (InputKeys.isPressed((byte) 6, true)) {
                    AppState.setState(83);
                }
                if (!InputKeys.isPressed((byte) 5, true) && !InputKeys.isPressed((byte) 4, true)) {
                    break;
                }
                System.out.println("coming here in back key press******************");
                // Continuing after the upload empties the form, resets its checks and marks the
                // mail as successful until the POST reports otherwise.
                field1Display.delete(0, field1Display.length());
                field1Text.delete(0, field1Text.length());
                field2Display.delete(0, field2Display.length());
                field2Text.delete(0, field2Text.length());
                field3Display.delete(0, field3Display.length());
                field3Text.delete(0, field3Text.length());
                caretX = 0;
                caretY = 0;
                activeField = 0;
                firstHasAt = false;
                firstHasDot = false;
                secondHasAt = false;
                secondHasDot = false;
                mailSucceeded = true;
                fieldError = false;
                AppState.setState(67);
                return;
            case 66:
                if (InputKeys.isPressed((byte) 6, true)) {
                    // Key 6 and the dialog's cancel both discard the photo and return to the
                    // camera; OK starts the upload in state 64.
                    uploadData = null;
                    AppState.setState(61);
                }
                Animation.updateMenuInput();
                if (Animation.menuOk) {
                    AppState.setState(64);
                    return;
                }
                if (Animation.menuCancel) {
                    uploadData = null;
                    AppState.setState(61);
                    return;
                }
                break;
            case 67:
                if (InputKeys.isPressed((byte) 6, true)) {
                    AppState.setState(83);
                }
                // Same submit rules as the form on screen 58, but a valid form here is sent at
                // once instead of being confirmed.
                if (InputKeys.isPressed((byte) 5, true) && field1Text.length() > 0 && field3Text.length() > 6
                        && field2Text.length() > 6) {
                    for (int i = 0; i < field2Text.length(); i++) {
                        if (field2Text.charAt(i) == ' ') {
                            firstHasAt = false;
                            firstHasDot = false;
                            secondHasAt = false;
                            secondHasDot = false;
                            fieldError = true;
                        }
                        if (field2Text.charAt(i) == '@') {
                            firstHasAt = true;
                        } else if (field2Text.charAt(i) == '.') {
                            firstHasDot = true;
                        }
                    }
                    for (int i = 0; i < field3Text.length(); i++) {
                        if (field3Text.charAt(i) == ' ') {
                            firstHasAt = false;
                            firstHasDot = false;
                            secondHasAt = false;
                            secondHasDot = false;
                            fieldError = true;
                        }
                        if (field3Text.charAt(i) == '@') {
                            secondHasAt = true;
                        } else if (field3Text.charAt(i) == '.') {
                            secondHasDot = true;
                        }
                    }
                    if (!firstHasAt || !firstHasDot || !secondHasAt || !secondHasDot || field1Text.length() < 1
                            || field3Text.length() < 7 || field2Text.length() < 7) {
                        firstHasAt = false;
                        firstHasDot = false;
                        secondHasAt = false;
                        secondHasDot = false;
                        fieldError = true;
                    }
                    if (fieldError) {
                        // An invalid form comes back to this screen from 59.
                        returnScreen = 67;
                        AppState.setState(59);
                        return;
                    }
                    // Screen 68 reports the result through mailSucceeded once this call returns.
                    AppState.setState(68);
                    try {
                        // The session key and a three-letter language code each end with '|'; a
                        // language outside 0 to 5 leaves the code empty.
                        String sessionPart = "" + AppState.sessionKey + "|";
                        String languageCode = "";
                        if (AppState.language == 0) {
                            languageCode = "Eng";
                        }
                        if (AppState.language == 1) {
                            languageCode = "Fra";
                        }
                        if (AppState.language == 2) {
                            languageCode = "Ita";
                        }
                        if (AppState.language == 3) {
                            languageCode = "Deu";
                        }
                        if (AppState.language == 4) {
                            languageCode = "Esp";
                        }
                        if (AppState.language == 5) {
                            languageCode = "Por";
                        }
                        String languagePart = languageCode + "|";
                        // The request goes to serverURL with "Mail" appended and runs inside this
                        // tick, so update does not return until the server answers or the request
                        // fails.
                        mailConnection = (HttpConnection) Connector.open(AppState.serverURL + "Mail",
                                Connector.READ_WRITE);
                        System.out.println("coming here in 2nd connection");
                        // Body: Camera|language|session|name|mail data|address1|address2|
                        byte[] body = prepend(field2Text.toString() + "|", (field3Text.toString() + "|").getBytes());
                        // prepend builds the body back to front: the third field goes in first,
                        // each call puts its string in front, and the last call puts "Camera|" at
                        // the start.
                        body = prepend(UploadTask.mailData + "|", body);
                        body = prepend(field1Text.toString() + "|", body);
                        body = prepend(sessionPart, body);
                        body = prepend(languagePart, body);
                        body = prepend("Camera|", body);
                        mailConnection.setRequestMethod("POST");
                        mailConnection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
                        mailConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        mailConnection.setRequestProperty("Content-Length", String.valueOf(body.length));
                        DataOutputStream stream = mailConnection.openDataOutputStream();
                        stream.write(body);
                        stream.close();
                        System.out.println("coming here in end of 2nd connection");
                        // Reading the response code completes the exchange; any code other than
                        // 200 records failure and sets status code 6 before throwing into the
                        // catch below.
                        responseCode = mailConnection.getResponseCode();
                        if (responseCode != 200) {
                            mailSucceeded = false;
                            StatusCode.code = 6;
                            System.out.println("responseCode: " + responseCode);
                            throw new IOException("Http Response Code:" + responseCode);
                        }
                        System.out.println("success only************");
                    } catch (Exception ex) {
                        // Any exception, whether from opening, writing or the status check, marks
                        // the mail as failed for screen 68.
                        mailSucceeded = false;
                    } finally {
                        try {
                            // A failing close is ignored; the outcome is already in
                            // mailSucceeded.
                            mailConnection.close();
                        } catch (Exception ex) {
                        }
                    }
                    return;
                }
                break;
            case 68:
                // Key 4 or 5 leaves the result screens 68 and 69 for state 83.
                if (!InputKeys.isPressed((byte) 5, true) && !InputKeys.isPressed((byte) 4, true)) {
                    break;
                }
                AppState.setState(83);
                break;
            case 69:
                if (!InputKeys.isPressed((byte) 5, true) && !InputKeys.isPressed((byte) 4, true)) {
                    break;
                }
                AppState.setState(83);
                return;
            default:
                break;
        }
    }

    /** Returns the bytes of head followed by tail. */
    private static byte[] prepend(String head, byte[] tail) {
        // Copies head's bytes and then tail into one new array; head is encoded by getBytes with
        // the platform default encoding. For "Camera|" in front of a 5-byte tail the result has 12
        // bytes.
        byte[] headBytes = head.getBytes();
        byte[] result = new byte[headBytes.length + tail.length];
        for (int i = 0; i < headBytes.length; i++) {
            result[i] = headBytes[i];
        }
        for (int i = 0; i < tail.length; i++) {
            result[i + headBytes.length] = tail[i];
        }
        return result;
    }

    /** Derives the direction bitmask from the last stored segment. */
    private static void updateDirBits() {
        // Compares the point at count with the one before it; with no segment (count 0) there is
        // no direction. At most one horizontal and one vertical bit is set.
        lastDirs = 0;
        if (LevelBuffers.count < 1) {
            return;
        }
        // Example: points (10, 20) then (40, 20) give 1, right; (40, 20) then (30, 35) give 2 | 8
        // = 10, left and down.
        if (LevelBuffers.positionsX[LevelBuffers.count - 1] < LevelBuffers.positionsX[LevelBuffers.count]) {
            lastDirs |= 1;
        } else if (LevelBuffers.positionsX[LevelBuffers.count - 1] > LevelBuffers.positionsX[LevelBuffers.count]) {
            lastDirs |= 2;
        }
        if (LevelBuffers.positionsY[LevelBuffers.count - 1] < LevelBuffers.positionsY[LevelBuffers.count]) {
            lastDirs |= 8;
            return;
        }
        if (LevelBuffers.positionsY[LevelBuffers.count - 1] > LevelBuffers.positionsY[LevelBuffers.count]) {
            lastDirs |= 4;
        }
    }

    /** Pen movement and keypad drawing logic. */
    private static void movePen() {
        // Works on copies of the cursor so the move can be clamped and compared with the old
        // position before anything is stored.
        short newX = cursorX;
        short newY = cursorY;
        // Key 4 either stops a moving pen in stepped mode or, with the pen still up, puts it down;
        // otherwise it changes nothing.
        if (InputKeys.isPressed((byte) 4, true)) {
            if (inputMode == 1 && heldDirs != 0) {
                moveSpeed = 0;
                heldDirs = 0;
            } else if (penAtHome) {
                // Put the pen down at the cursor
                penAtHome = false;
                // Point 0 starts the polyline at the cursor in the current colour.
                LevelBuffers.positionsX[0] = cursorX;
                LevelBuffers.positionsY[0] = cursorY;
                segmentColors[0] = penColor;
                LevelBuffers.count = 0;
                lastDirs = 0;
                // Ten sparks appear at the cursor's screen position; nextInt() % 15 yields values
                // from -14 to 14.
                for (int i = 0; i < 10; i++) {
                    Draw.spawnSpark(28 + cursorX, 28 + cursorY, InputKeys.rng.nextInt() % 15,
                            InputKeys.rng.nextInt() % 15, 0xFFFFFF);
                }
            }
        }
        byte dirs;
        // Held mode polls the diagonal keys 11, 9, 13 and 14 first; failing those, key 3 or 2 sets
        // the x bit and key 1 or 0 adds a y bit, so two plain keys together also give a diagonal.
        if (inputMode == 0) {
            dirs = 0;
            if (InputKeys.isPressed((byte) 11, false)) {
                dirs = 5;
            } else if (InputKeys.isPressed((byte) 9, false)) {
                dirs = 6;
            } else if (InputKeys.isPressed((byte) 13, false)) {
                dirs = 10;
            } else if (InputKeys.isPressed((byte) 14, false)) {
                dirs = 9;
            } else {
                if (InputKeys.isPressed((byte) 3, false)) {
                    dirs = 1;
                } else if (InputKeys.isPressed((byte) 2, false)) {
                    dirs = 2;
                }
                if (InputKeys.isPressed((byte) 1, false)) {
                    dirs |= 8;
                } else if (InputKeys.isPressed((byte) 0, false)) {
                    dirs |= 4;
                }
            }
            // Any change of direction, including stopping, resets the speed to 3.
            if (dirs != lastDirs) {
                moveSpeed = 3;
            }
        } else {
            // Stepped mode keeps moving in heldDirs while no key is pressed; a press looks up the
            // next direction in directionMasks by the current direction and the key, in the column
            // order right, left, up, down, up-right, up-left, down-right, down-left.
            boolean keyHit = false;
            dirs = heldDirs;
            if (InputKeys.isPressed((byte) 3, true)) {
                dirs = directionMasks[heldDirs][0];
                keyHit = true;
            } else if (InputKeys.isPressed((byte) 2, true)) {
                dirs = directionMasks[heldDirs][1];
                keyHit = true;
            } else if (InputKeys.isPressed((byte) 0, true)) {
                dirs = directionMasks[heldDirs][2];
                keyHit = true;
            } else if (InputKeys.isPressed((byte) 1, true)) {
                dirs = directionMasks[heldDirs][3];
                keyHit = true;
            } else if (InputKeys.isPressed((byte) 11, true)) {
                dirs = directionMasks[heldDirs][4];
                keyHit = true;
            } else if (InputKeys.isPressed((byte) 9, true)) {
                dirs = directionMasks[heldDirs][5];
                keyHit = true;
            } else if (InputKeys.isPressed((byte) 14, true)) {
                dirs = directionMasks[heldDirs][6];
                keyHit = true;
            } else if (InputKeys.isPressed((byte) 13, true)) {
                dirs = directionMasks[heldDirs][7];
                keyHit = true;
            }
            // Example: heldDirs 1 (right) and key 2 (left) give 0 from row 1, so speed 5 drops to
            // 4 and dirs reverts to 1; from speed 1 it drops to 0 and the pen stops. Pressing
            // right again while moving right adds 1, up to 12.
            if (keyHit) {
                // Same direction speeds up, opposite direction slows down
                if (dirs > 0 && dirs == heldDirs) {
                    if (moveSpeed < 12) {
                        moveSpeed++;
                    }
                } else if (dirs == 0 && moveSpeed > 0) {
                    moveSpeed--;
                    if (moveSpeed > 0) {
                        dirs = heldDirs;
                    }
                }
            }
            heldDirs = dirs;
        }
        // diagonal is judged before the edge checks clear any bits, and it is also true when dirs
        // is 0.
        boolean diagonal = dirs != 1 && dirs != 2 && dirs != 4 && dirs != 8;
        if ((dirs & 1) != 0) {
            // At the right edge the x bit is dropped; in stepped mode it is dropped from heldDirs
            // too, and a straight move stops at speed 0 while a diagonal carries on along y.
            if (newX < 183) {
                // A step can overshoot, e.g. 181 + 6 = 187; the clamp below brings it back to 183.
                newX += moveSpeed;
                phaseX = (phaseX + 25) % 512;
            } else {
                dirs &= 0xfe;
                if (inputMode == 1) {
                    heldDirs &= 0xfffffe;
                    if (!diagonal) {
                        moveSpeed = 0;
                    }
                }
            }
        } else if ((dirs & 2) != 0) {
            if (newX > 0) {
                newX -= moveSpeed;
                phaseX = (phaseX + 487) % 512;
            } else {
                dirs &= 0xfd;
                if (inputMode == 1) {
                    heldDirs &= 0xfffffd;
                    if (!diagonal) {
                        moveSpeed = 0;
                    }
                }
            }
        }
        // The y axis follows the same rules with limits 0 and 257.
        if ((dirs & 8) != 0) {
            if (newY < 257) {
                newY += moveSpeed;
                phaseY = (phaseY + 25) % 512;
            } else {
                dirs &= 0xf7;
                if (inputMode == 1) {
                    heldDirs &= 0xfffff7;
                    if (!diagonal) {
                        moveSpeed = 0;
                    }
                }
            }
        } else if ((dirs & 4) != 0) {
            if (newY > 0) {
                newY -= moveSpeed;
                phaseY = (phaseY + 487) % 512;
            } else {
                dirs &= 0xfb;
                if (inputMode == 1) {
                    heldDirs &= 0xfffffb;
                    if (!diagonal) {
                        moveSpeed = 0;
                    }
                }
            }
        }
        // Clamping keeps the cursor inside the 184x258 image; a move that changes nothing, such as
        // pushing into a corner, stores nothing.
        if (dirs != 0) {
            if (newX >= 184) {
                newX = 183;
            } else if (newX < 0) {
                newX = 0;
            }
            if (newY >= 258) {
                newY = 257;
            } else if (newY < 0) {
                newY = 0;
            }
            if (newX != cursorX || newY != cursorY) {
                cursorX = newX;
                cursorY = newY;
                // With the pen up the cursor only moves: in held mode the speed ramps as it does
                // while drawing, and lastDirs keeps the direction that ramp compares against.
                if (penAtHome) {
                    if (inputMode == 0) {
                        if (dirs == lastDirs) {
                            // Every fifth consecutive move in one direction adds 3, so speed 3
                            // becomes 6, 9 and finally 12 after 15 moves.
                            straightCount++;
                            if (straightCount >= 5) {
                                straightCount = 0;
                                moveSpeed += 3;
                                if (moveSpeed > 12) {
                                    moveSpeed = 12;
                                }
                            }
                        } else {
                            straightCount = 0;
                            moveSpeed = 3;
                        }
                    }
                    lastDirs = dirs;
                    return;
                }
                // Same direction overwrites the point at count, lengthening the newest segment
                // rather than adding one; paint redraws that segment every frame.
                if (dirs == lastDirs) {
                    // Same direction: extend the current segment
                    LevelBuffers.positionsX[LevelBuffers.count] = cursorX;
                    LevelBuffers.positionsY[LevelBuffers.count] = cursorY;
                    if (inputMode == 0) {
                        straightCount++;
                        if (straightCount >= 5) {
                            straightCount = 0;
                            moveSpeed += 3;
                            if (moveSpeed > 12) {
                                moveSpeed = 12;
                            }
                        }
                    }
                } else {
                    // New direction: start a new segment while there is room
                    if (LevelBuffers.count < 399) {
                        // This branch runs only while count is below 399, so the new index is at
                        // most 399, the last of the 400 entries.
                        LevelBuffers.count++;
                        lastDirs = dirs;
                        LevelBuffers.positionsX[LevelBuffers.count] = cursorX;
                        LevelBuffers.positionsY[LevelBuffers.count] = cursorY;
                        segmentColors[LevelBuffers.count] = penColor;
                    } else {
                        // With the buffer full, the cursor snaps back to the last stored point, so
                        // it cannot move away from the end of the polyline.
                        cursorX = LevelBuffers.positionsX[LevelBuffers.count];
                        cursorY = LevelBuffers.positionsY[LevelBuffers.count];
                    }
                    if (inputMode == 0) {
                        straightCount = 0;
                        moveSpeed = 3;
                    }
                }
            }
        } else {
            // With no direction, held mode resets the ramp, while stepped mode keeps at least
            // speed 1 so a stopped pen restarts at speed 1.
            if (inputMode == 0) {
                straightCount = 0;
                moveSpeed = 3;
                return;
            }
            // Stepped mode only reaches here with no direction left after the edge checks.
            if (moveSpeed < 1) {
                moveSpeed = 1;
            }
        }
    }

    /** Loads the preset sketches of all slots from the "/img" resource. */
    public static void loadSlots() {
        // Each slot in the resource is a short length followed by 400 records of five bytes (x and
        // y as big-endian shorts, then a colour), 2002 bytes per slot. A read failure ends loading
        // silently and leaves the remaining slots as they were.
        System.gc();
        try {
            DataInputStream stream = new DataInputStream(EtchASketch.midlet.getClass().getResourceAsStream("/img"));
            for (int i = 0; i < slotCount; i++) {
                slotLengths[i] = stream.readShort();
                for (int j = 0; j < 400; j++) {
                    slotXs[i][j] = (short) ((stream.readByte() & 0xff) << 8 | stream.readByte() & 0xff);
                    slotYs[i][j] = (short) ((stream.readByte() & 0xff) << 8 | stream.readByte() & 0xff);
                    // Scale from the stored 136x177 area to the 184x258 sketch
                    slotXs[i][j] = (short) (slotXs[i][j] * 184 / 136);
                    // Example: stored x 68 becomes 68 * 184 / 136 = 92 above, and stored y 59
                    // becomes 59 * 258 / 177 = 86 here.
                    slotYs[i][j] = (short) (slotYs[i][j] * 258 / 177);
                    slotColors[i][j] = stream.readByte();
                }
            }
            stream.close();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /** Opens a menu with the given items. */
    private static void setupMenu(short[][] items) {
        // The slot menu is centred on the same point as the dialog of state 54, moving up half a
        // row per item; other menus are centred in the 320-pixel height. With metrics[0] of 20,
        // seven drawing items with cellSize 18 start at (320 - 126) / 2 = 97.
        if (items == slotMenuItems) {
            uploadProperty = EtchASketch.midlet.getAppProperty("Sketch-Upload");
            int count;
            // A missing property makes equals throw, and the catch then keeps the full item count.
            try {
                // The last entry is hidden when uploading is switched off
                if (uploadProperty.equals("OFF")) {
                    count = items.length - 1;
                } else {
                    count = items.length;
                }
            } catch (Exception ex) {
                count = items.length;
            }
            Menu.show(items, (short) 120,
                    (short) (Background.topY + Draw.metrics[0] / 2 - count * Draw.metrics[0] / 2), 0, count, 5,
                    0, 0, 0, 1, 0, 0, 0);
            return;
        }
        Menu.show(items, (short) 120, (short) ((320 - items.length * cellSize) / 2), 0, items.length, 5, 0, 0, 0, 1, 0,
                2, 0);
    }

    /** Stores the current sketch in the current slot and saves it. */
    private static void saveSlot() {
        // Copies points 0 through count, one more than the segment count, then asks
        // RecordStoreManager to persist; the thumbnail is rebuilt only when state 52 is next
        // entered.
        slotLengths[currentSlot] = LevelBuffers.count;
        for (int i = 0; i <= LevelBuffers.count; i++) {
            slotXs[currentSlot][i] = LevelBuffers.positionsX[i];
            slotYs[currentSlot][i] = LevelBuffers.positionsY[i];
            slotColors[currentSlot][i] = segmentColors[i];
        }
        RecordStoreManager.saveData(3);
    }

    /** Engine paint pass: renders the current state to the graphics context. */
    public static void paint(Graphics graphics) {
        // Draws the screen for AppState.state; several cases also choose the soft key labels, case
        // 51 draws into sketchImage, case 53 advances the replay and case 65 fetches the upload
        // preview.
        byte fontHeight = Draw.metrics[0];
        switch (AppState.state) {
            case 51: {
                int shakeX;
                int shakeY;
                if (shakeFrames > 0) {
                    // Random offsets from -2 to 2 pixels shake the frame, knobs and sketch
                    // together while shakeFrames counts down.
                    shakeX = InputKeys.rng.nextInt() % 3;
                    shakeY = InputKeys.rng.nextInt() % 3;
                } else {
                    shakeX = 0;
                    shakeY = 0;
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                Background.drawWindowFrame(graphics, 240, 320, shakeX, shakeY);
                drawKnobs(graphics, shakeX, shakeY);
                // Only the newest segment is drawn into the image each frame; older ones are
                // already there.
                redrawSketch(false);
                graphics.drawImage(sketchImage, 28 + shakeX, 28 + shakeY, 0);
                if (shakeFrames == 0) {
                    // The 7x7 cursor box is white while the pen is up and grey once it is down,
                    // and it is hidden during a shake.
                    graphics.setColor(penAtHome ? 0xFFFFFF : 0x808080);
                    graphics.drawRect(28 + cursorX - 3, 28 + cursorY - 3, 6, 6);
                }
                Draw.drawSparks(graphics);
                drawProgress(graphics);
                if (subState != 0) {
                    // Dialogs (subStates 3 to 5) are drawn through Animation, menus through Menu.
                    if (subState != 3 && subState != 4 && subState != 5) {
                        Animation.drawBanner(graphics, Menu.listTop - 8, Menu.menuHeight + 16, 0, 255);
                        Menu.draw(graphics, false);
                        if (subState == 2) {
                            // Show the current pen colour next to the menu entry
                            int width = Draw.textWidth(Menu.fontId, AppState.strings[Menu.itemTexts[1][Menu.values[0]]],
                                    0);
                            // The colour swatch fills the right third of the centred option text
                            // on the second menu row; text 90 pixels wide starts at 75, so the
                            // 30-pixel swatch starts at 135.
                            int swatchX = (240 - width) / 2 + width - width / 3;
                            graphics.setColor(palette[penColor]);
                            graphics.fillRect(swatchX, Menu.listTop + cellSize, width / 3,
                                    Draw.metrics[Menu.fontId] - 2);
                            graphics.setColor(0xA0A0A0);
                            graphics.drawRect(swatchX + 1, Menu.listTop + cellSize, width / 3 - 1,
                                    Draw.metrics[Menu.fontId] - 1 - 2);
                            graphics.setColor(0xFFFFFF);
                            graphics.drawRect(swatchX, Menu.listTop + cellSize, width / 3 - 1,
                                    Draw.metrics[Menu.fontId] - 1 - 2);
                            graphics.drawRect(swatchX - 1, Menu.listTop + cellSize, width / 3 - 1,
                                    Draw.metrics[Menu.fontId] - 1 - 2);
                        }
                        AppState.setSoftKeys(132, 133);
                        return;
                    }
                    Animation.drawOptions(graphics);
                    AppState.setSoftKeys(132, 133);
                    return;
                }
                // Label 139 is offered only while at least one segment exists.
                AppState.setSoftKeys(LevelBuffers.count > 0 ? 139 : -1, 136);
                return;
            }
            case 52: {
                // The slot label is centred in the 69-pixel band starting at y 217; with
                // metrics[0] of 20 it sits at 217 + 24 = 241.
                int labelY = 217 + (69 - Draw.metrics[0]) / 2;
                Draw.drawSprite(69, 0, 0, 0, 0);
                Draw.drawSprite(155, 120, 206, 0, 0);
                Draw.drawText(graphics, 0, AppState.strings[55], 120, Background.titleY, 0, 261, -1);
                Draw.drawText(graphics, 0, AppState.strings[162], 120, Background.titleY + fontHeight, 0, 5,
                        AppState.subtitlePhase);
                Draw.drawText(graphics, 0, AppState.strings[163] + (currentSlot + 1), 120, labelY + 9, 0, 261, -1);
                // The arrows wobble by 0, 2, 4 or 6 pixels with frameCounter & 3.
                Draw.drawSprite(141, 30 - (AppState.frameCounter & 3) * 2, labelY + 9 + Draw.metrics[0] / 2, 0, 0);
                Draw.drawSprite(142, 210 + (AppState.frameCounter & 3) * 2, labelY + 9 + Draw.metrics[0] / 2, 0, 0);
                Draw.drawSprite(143, 83, 123, 0, 0);
                // The thumbnail is drawn over sprite 143 at the same position.
                graphics.drawImage(slotThumbnails[currentSlot], 83, 123, 0);
                Background.drawWindowFrame(graphics, 510, 320, 0, 0);
                if (subState != 0) {
                    Animation.drawBanner(graphics, Menu.listTop - 8, Menu.menuHeight + 16, 0, 255);
                    Menu.draw(graphics, false);
                }
                AppState.setSoftKeys(132, 133);
                return;
            }
            case 53: {
                // Replay uses up replaySpeed pixels of path per frame, possibly finishing one
                // segment and starting the next within a frame; dirs collects the directions moved
                // for the knobs.
                int speedLeft = replaySpeed;
                byte dirs = 0;
                Background.drawWindowFrame(graphics, 240, 320, 0, 0);
                drawKnobs(graphics, 0, 0);
                while (replayIndex < LevelBuffers.count && speedLeft > 0) {
                    int step;
                    if (remainingLength >= speedLeft) {
                        step = speedLeft;
                    } else {
                        step = remainingLength;
                    }
                    speedLeft -= step;
                    remainingLength -= step;
                    // The point comes from the segment start plus the fraction done; a segment
                    // from (10, 20) to (10, 30) with 8 of 10 pixels left gives y = 20 + 2 * 10 /
                    // 10 = 22.
                    int x = LevelBuffers.positionsX[replayIndex] + (segmentLength - remainingLength) * replayDx
                            / segmentLength;
                    int y = LevelBuffers.positionsY[replayIndex] + (segmentLength - remainingLength) * replayDy
                            / segmentLength;
                    // The colour of point replayIndex + 1 is used because a segment's colour is
                    // stored with its end point.
                    sketchGraphics.setColor(palette[segmentColors[replayIndex + 1]]);
                    sketchGraphics.drawLine(replayX, replayY, x, y);
                    if (replayX < x) {
                        dirs |= 1;
                    } else if (replayX > x) {
                        dirs |= 2;
                    }
                    if (replayY < y) {
                        dirs |= 8;
                    } else if (replayY > y) {
                        dirs |= 4;
                    }
                    replayX = x;
                    replayY = y;
                    if (remainingLength <= 0) {
                        // At a segment's end, the next segment's length and deltas are set up the
                        // same way as in onEnter.
                        replayIndex++;
                        if (replayIndex < LevelBuffers.count) {
                            if (LevelBuffers.positionsX[replayIndex] == LevelBuffers.positionsX[replayIndex + 1]) {
                                segmentLength = Math.abs(LevelBuffers.positionsY[replayIndex]
                                        - LevelBuffers.positionsY[replayIndex + 1]);
                            } else {
                                segmentLength = Math.abs(LevelBuffers.positionsX[replayIndex]
                                        - LevelBuffers.positionsX[replayIndex + 1]);
                            }
                            remainingLength = segmentLength;
                            replayDx = LevelBuffers.positionsX[replayIndex + 1] - LevelBuffers.positionsX[replayIndex];
                            replayDy = LevelBuffers.positionsY[replayIndex + 1] - LevelBuffers.positionsY[replayIndex];
                        }
                    }
                }
                // Turn the knobs according to the movement direction(s)
                if ((dirs & 3) == 3 && (AppState.frameCounter & 1) == 0 || (dirs & 1) != 0) {
                    // Reached when any rightward step happened this frame, whatever the frame
                    // parity; the else branch runs when only leftward steps did, and y follows the
                    // same pattern with bits 8 and 4.
                    phaseX = (phaseX + 25) % 512;
                } else if ((dirs & 3) == 3 && (AppState.frameCounter & 1) == 1 || (dirs & 2) != 0) {
                    phaseX = (phaseX + 487) % 512;
                }
                if ((dirs & 0xc) == 12 && (AppState.frameCounter & 1) == 0 || (dirs & 8) != 0) {
                    phaseY = (phaseY + 25) % 512;
                } else if ((dirs & 0xc) == 12 && (AppState.frameCounter & 1) == 1 || (dirs & 4) != 0) {
                    phaseY = (phaseY + 487) % 512;
                }
                graphics.drawImage(sketchImage, 28, 28, 0);
                if (subState == 6) {
                    Animation.drawBanner(graphics, 160 - Draw.metrics[0], Draw.metrics[0] * 2, 0, 255);
                    // Language 5 gets a two-line notice written here; other languages use string
                    // 139.
                    if (AppState.language == 5) {
                        Draw.drawText(graphics, 1, "Redesenhar", 120, 150, 0, 17, -1);
                        Draw.drawText(graphics, 1, "autom\u00e1tico cancelado", 120, 170, 0, 17, -1);
                    } else {
                        Draw.drawText(graphics, 1, AppState.strings[139], 120, 160, 0, 17, -1);
                    }
                    AppState.setSoftKeys(132, -1);
                    return;
                }
                // Soft keys show 132 and 133 once the replay has finished, 135 and 133 while it is
                // still drawing.
                if (replayIndex == LevelBuffers.count) {
                    AppState.setSoftKeys(132, 133);
                    return;
                }
                AppState.setSoftKeys(135, 133);
                return;
            }
            case 54:
                Draw.drawSprite(69, 0, 0, 0, 0);
                Draw.drawSprite(155, 120, 206, 0, 0);
                // Sprite 17 is repeated every 49 pixels along y 286 across the 240-pixel width.
                for (int i = 0; i < 240; i += 49) {
                    Draw.drawSprite(17, i, 286, 0, 0);
                }
                Draw.drawText(graphics, 0, AppState.strings[55], 120, Background.titleY, 0, 261, -1);
                Draw.drawText(graphics, 0, AppState.strings[35], 120, Background.titleY + fontHeight, 0, 5,
                        AppState.subtitlePhase);
                Draw.drawSprite(143, 83, 123, 0, 0);
                graphics.drawImage(slotThumbnails[currentSlot], 83, 123, 0);
                Animation.drawOptions(graphics);
                Background.drawWindowFrame(graphics, 510, 320, 0, 0);
                AppState.setSoftKeys(132, 133);
                return;
            case 55:
            case 56:
            case 57:
                Draw.drawSprite(69, 0, 0, 0, 0);
                Draw.drawSprite(155, 120, 206, 0, 0);
                Draw.drawText(graphics, 0, AppState.strings[55], 120, Background.titleY, 0, 261, -1);
                Draw.drawText(graphics, 0, AppState.strings[35], 120, Background.titleY + Draw.metrics[0], 0, 5, -1);
                Draw.drawSprite(143, 83, 123, 0, 0);
                if (rebuiltThumbnail != null) {
                    graphics.drawImage(rebuiltThumbnail, 83, 123, 0);
                } else {
                    System.out.println("No Image....................");
                }
                // State 55 cycles through strings 101 to 103, four frames each: frames 0 to 3 show
                // 101, 4 to 7 show 102, 8 to 11 show 103, then it repeats.
                if (AppState.state == 55) {
                    Draw.drawText(graphics, 0, AppState.strings[101 + AppState.frameCounter / 4 % 3], 120,
                            Background.topY + Draw.metrics[0] / 2 + Draw.metrics[0] + 18, 0, 273, -1);
                } else if (AppState.state == 56) {
                    Draw.drawText(graphics, 0, AppState.strings[174], 120, Background.topY + Draw.metrics[0] / 2 + 5,
                            0, 261, -1);
                    Draw.drawText(graphics, 0, AppState.strings[175], 120,
                            Background.topY + Draw.metrics[0] / 2 + 30, 0, 261, -1);
                } else if (AppState.state == 57) {
                    Draw.drawText(graphics, 0, AppState.strings[100], 120, Background.topY + Draw.metrics[0] / 2, 0,
                            261, -1);
                }
                Background.drawWindowFrame(graphics, 510, 320, 0, 0);
                // State 55 sets no soft keys, since it only waits for a status code.
                if (AppState.state != 55) {
                    AppState.setSoftKeys(132, -1);
                    return;
                }
                break;
            case 58:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 200);
                Draw.drawSprite(69, 0, 0, 0, 0);
                Draw.drawSprite(155, 120, 206, 0, 0);
                Background.drawWindowFrame(graphics, 510, 320, 0, 0);
                for (int i = 0; i < 240; i += 49) {
                    Draw.drawSprite(17, i, 286, 0, 0);
                }
                graphics.setColor(230, 206, 150);
                // Three 200x20 boxes at y 94, 148 and 202 hold the visible parts of the fields;
                // the labels above them are placed per language.
                graphics.fillRect(20, 94, 200, 20);
                Draw.drawText(graphics, 1, "" + field1Display, 22, 96, 0, 4, -1);
                graphics.fillRect(20, 148, 200, 20);
                Draw.drawText(graphics, 1, "" + field2Display, 22, 150, 0, 4, -1);
                graphics.fillRect(20, 202, 200, 20);
                Draw.drawText(graphics, 1, "" + field3Display, 22, 204, 0, 4, -1);
                // Field labels, positioned per language
                switch (AppState.language) {
                    case 0:
                        Draw.drawText(graphics, 0, "" + AppState.strings[171], 73, 80, 0, 273, -1);
                        Draw.drawText(graphics, 0, "" + AppState.strings[172], 92, 134, 0, 273, -1);
                        Draw.drawText(graphics, 0, "" + AppState.strings[173], 110, 188, 0, 273, -1);
                        break;
                    case 1:
                        Draw.drawText(graphics, 0, "" + AppState.strings[171], 73, 80, 0, 273, -1);
                        Draw.drawText(graphics, 0, "" + AppState.strings[172], 92, 134, 0, 273, -1);
                        Draw.drawText(graphics, 0, "" + AppState.strings[173], 78, 188, 0, 273, -1);
                        break;
                    case 2:
                        Draw.drawText(graphics, 0, "" + AppState.strings[171], 73, 80, 0, 273, -1);
                        Draw.drawText(graphics, 0, "" + AppState.strings[172], 95, 134, 0, 273, -1);
                        Draw.drawText(graphics, 0, "" + AppState.strings[173], 95, 188, 0, 273, -1);
                        break;
                    case 3:
                        Draw.drawText(graphics, 0, "" + AppState.strings[171], 66, 80, 0, 273, -1);
                        Draw.drawText(graphics, 0, "" + AppState.strings[172], 92, 134, 0, 273, -1);
                        Draw.drawText(graphics, 0, "" + AppState.strings[173], 103, 188, 0, 273, -1);
                        break;
                    case 4:
                        Draw.drawText(graphics, 0, "" + AppState.strings[171], 68, 80, 0, 273, -1);
                        Draw.drawText(graphics, 0, "" + AppState.strings[172], 63, 134, 0, 273, -1);
                        Draw.drawText(graphics, 0, "" + AppState.strings[173], 113, 188, 0, 273, -1);
                        break;
                    case 5:
                        Draw.drawText(graphics, 0, "" + AppState.strings[171], 65, 80, 0, 273, -1);
                        Draw.drawText(graphics, 0, "" + AppState.strings[172], 71, 134, 0, 273, -1);
                        Draw.drawText(graphics, 0, "" + AppState.strings[173], 101, 188, 0, 273, -1);
                        break;
                    default:
                        break;
                }
                graphics.setColor(0, 0, 0);
                // The caret is a 15-pixel line from y 97 + caretY to 112 + caretY; for the second
                // field (caretY 54) it spans 151 to 166.
                graphics.drawLine(22 + caretX, 97 + caretY, 22 + caretX, 160 + caretY - 48);
                // The first soft key appears only when the submit conditions checked by update
                // hold.
                if (field1Text.length() > 0 && field3Text.length() > 6 && field2Text.length() > 6) {
                    AppState.setSoftKeys(132, 133);
                } else {
                    AppState.setSoftKeys(-1, 133);
                }
                return;
            case 59:
                Draw.drawSprite(69, 0, 0, 0, 0);
                Draw.drawSprite(155, 120, 206, 0, 0);
                Background.drawWindowFrame(graphics, 510, 320, 0, 0);
                for (int i = 0; i < 240; i += 49) {
                    Draw.drawSprite(17, i, 286, 0, 0);
                }
                Draw.drawText(graphics, 0, "" + AppState.strings[182], 120, 160, 0, 273, -1);
                AppState.setSoftKeys(132, -1);
                return;
            case 60:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                Background.drawWindowFrame(graphics, 510, 320, 0, 0);
                for (int i = 0; i < 240; i += 49) {
                    Draw.drawSprite(17, i, 286, 0, 0);
                }
                // German gets a two-line text; other languages use string 166.
                if (AppState.language == 3) {
                    Draw.drawText(graphics, 0, "KAMERA WIRD", 120, 147, 0, 9, -1);
                    Draw.drawText(graphics, 0, "INITIALISIERT", 120, 173, 0, 9, -1);
                    return;
                }
                Draw.drawText(graphics, 0, AppState.strings[166], 120, 160, 0, 9, -1);
                return;
            case 61:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                for (int i = 0; i < 240; i += 49) {
                    Draw.drawSprite(17, i, 286, 0, 0);
                }
                AppState.setSoftKeys(132, 133);
                return;
            case 62:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                Background.drawWindowFrame(graphics, 510, 320, 0, 0);
                for (int i = 0; i < 240; i += 49) {
                    Draw.drawSprite(17, i, 286, 0, 0);
                }
                // The photo is centred horizontally and within the area above a 34-pixel strip; a
                // 160x120 photo lands at (40, 83).
                graphics.drawImage(loadedImage, (240 - loadedWidth) / 2, (320 - loadedHeight - 34) / 2, 0);
                Draw.drawText(graphics, 0, AppState.strings[180], 120, 140, 0, 273, -1);
                Draw.drawText(graphics, 0, AppState.strings[181], 120, 160, 0, 273, -1);
                AppState.setSoftKeys(132, 133);
                return;
            case 63:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                Background.drawWindowFrame(graphics, 510, 320, 0, 0);
                for (int i = 0; i < 240; i += 49) {
                    Draw.drawSprite(17, i, 286, 0, 0);
                }
                AppState.setSoftKeys(132, -1);
                Draw.drawText(graphics, 0, errorMessage, 120, 160, 0, 273, -1);
                AppState.setSoftKeys(132, -1);
                return;
            case 64:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                Background.drawWindowFrame(graphics, 510, 320, 0, 0);
                for (int i = 0; i < 240; i += 49) {
                    Draw.drawSprite(17, i, 286, 0, 0);
                }
                graphics.drawImage(loadedImage, (240 - loadedWidth) / 2, (320 - loadedHeight - 34) / 2, 0);
                // Same three-string animation as screen 55, over the photo while it uploads.
                Draw.drawText(graphics, 0, AppState.strings[101 + AppState.frameCounter / 4 % 3], 120, 160, 0, 17, -1);
                return;
            case 65:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                // The preview is fetched from UploadTask only on the first paint after the upload,
                // because update clears it when the upload ends.
                if (previewImage == null) {
                    previewImage = UploadTask.getPreview();
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 200);
                Background.drawWindowFrame(graphics, 510, 320, 0, 0);
                for (int i = 0; i < 240; i += 49) {
                    Draw.drawSprite(17, i, 286, 0, 0);
                }
                // The two captions sit just below the preview, 24 pixels apart.
                graphics.drawImage(previewImage, (240 - previewImage.getWidth()) / 2,
                        (320 - previewImage.getHeight() - 34) / 2 - 10, 0);
                Draw.drawText(graphics, 0, AppState.strings[104], 120,
                        (320 - previewImage.getHeight() - 34) / 2 + previewImage.getHeight(), 0, 273, -1);
                Draw.drawText(graphics, 0, AppState.strings[183], 120,
                        (320 - previewImage.getHeight() - 34) / 2 + previewImage.getHeight() + 24, 0, 273, -1);
                AppState.setSoftKeys(132, 133);
                return;
            case 66:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                Background.drawWindowFrame(graphics, 510, 320, 0, 0);
                for (int i = 0; i < 240; i += 49) {
                    Draw.drawSprite(17, i, 286, 0, 0);
                }
                graphics.drawImage(loadedImage, (240 - loadedWidth) / 2, (320 - loadedHeight - 34) / 2, 0);
                Animation.drawOptions(graphics);
                AppState.setSoftKeys(132, 133);
                return;
            case 67:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                Draw.drawSprite(69, 0, 0, 0, 0);
                Draw.drawSprite(155, 120, 206, 0, 0);
                Background.drawWindowFrame(graphics, 510, 320, 0, 0);
                for (int i = 0; i < 240; i += 49) {
                    Draw.drawSprite(17, i, 286, 0, 0);
                }
                graphics.setColor(230, 206, 150);
                // The post-upload form uses narrower 136-pixel boxes and centred labels.
                graphics.fillRect(20, 94, 136, 20);
                Draw.drawText(graphics, 1, "" + field1Display, 22, 96, 0, 4, -1);
                graphics.fillRect(20, 148, 136, 20);
                Draw.drawText(graphics, 1, "" + field2Display, 22, 150, 0, 4, -1);
                graphics.fillRect(20, 202, 136, 20);
                Draw.drawText(graphics, 1, "" + field3Display, 22, 204, 0, 4, -1);
                Draw.drawText(graphics, 0, "" + AppState.strings[171], 120, 80, 0, 273, -1);
                Draw.drawText(graphics, 0, "" + AppState.strings[172], 120, 134, 0, 273, -1);
                Draw.drawText(graphics, 0, "" + AppState.strings[173], 120, 188, 0, 273, -1);
                graphics.setColor(0, 0, 0);
                graphics.drawLine(22 + caretX, 97 + caretY, 22 + caretX, 160 + caretY - 48);
                if (field1Text.length() > 0 && field3Text.length() > 6 && field2Text.length() > 6) {
                    AppState.setSoftKeys(132, 133);
                } else {
                    AppState.setSoftKeys(-1, 133);
                }
                return;
            case 68:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 300);
                Draw.drawSprite(69, 0, 0, 0, 0);
                Draw.drawSprite(155, 120, 206, 0, 0);
                Background.drawWindowFrame(graphics, 510, 320, 0, 0);
                for (int i = 0; i < 240; i += 49) {
                    Draw.drawSprite(17, i, 286, 0, 0);
                }
                // mailSucceeded has already been set by the POST in update by the time this screen
                // paints.
                if (mailSucceeded) {
                    Draw.drawText(graphics, 1, "" + AppState.strings[174], 120, 140, 0, 273, -1);
                    Draw.drawText(graphics, 1, "" + AppState.strings[175], 120, 160, 0, 273, -1);
                } else {
                    Draw.drawText(graphics, 1, "" + AppState.strings[176], 120, 160, 0, 273, -1);
                }
                AppState.setSoftKeys(132, -1);
                return;
            case 69:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 300);
                Background.drawWindowFrame(graphics, 510, 320, 0, 0);
                for (int i = 0; i < 240; i += 49) {
                    Draw.drawSprite(17, i, 286, 0, 0);
                }
                graphics.drawImage(loadedImage, (240 - loadedWidth) / 2, (320 - loadedHeight - 34) / 2, 0);
                Draw.drawText(graphics, 1, "" + AppState.strings[100], 120, 160, 0, 273, -1);
                AppState.setSoftKeys(132, -1);
                break;
            default:
                break;
        }
    }

    /** Multi-tap text entry for the three mail form fields. */
    public static void onTextKey(int keyCode) {
        // Handles one key on the mail form: codes 48 to 57 ('0' to '9') type or cycle letters, 2
        // or -3 delete, 1 or -1 and 6 or -2 move between fields; afterwards the caret is placed
        // after the active field's visible text.
        int textWidth = 0;
        // A pause of two seconds ends multi-tap on the same key
        if (System.currentTimeMillis() - lastKeyTime >= 2000L) {
            lastKey = -1;
        }
        // The time is stored on every key, so only the gap since the previous key counts toward
        // the timeout.
        lastKeyTime = System.currentTimeMillis();
        if (keyCode >= 48 && keyCode <= 57) {
            if (activeField == 0) {
                for (int i = 0; i <= field1Display.length() - 1; i++) {
                    char ch = field1Display.charAt(i);
                    if (ch != '@' && ch != '#' && ch != '$' && ch != '%' && ch != ' ') {
                        Draw.charIndex(ch);
                    }
                }
                if (lastKey != keyCode) {
                    // A new key starts at the first letter of its group; keyCode - 48 maps '0' to
                    // 0, so '2' (50) uses "ABC2".
                    currentKeyChars = keyLetters[Math.abs(keyCode - 48)];
                    charIndex = 0;
                    // Below 11 visible characters the letter goes into both buffers; at 11 the
                    // display drops its first character so it keeps showing the last 11 of the
                    // text, and the first field stops growing at 50 characters.
                    if (field1Display.length() < maxFieldChars) {
                        field1Display.append(currentKeyChars.charAt(charIndex));
                        field1Text.append(currentKeyChars.charAt(charIndex));
                    } else if (field1Display.length() == maxFieldChars && field1Text.length() < 50) {
                        field1Display.deleteCharAt(0);
                        field1Display.append(currentKeyChars.charAt(charIndex));
                        field1Text.append(currentKeyChars.charAt(charIndex));
                    } else {
                        // At the cap nothing is typed, so a second press must not cycle the last
                        // character.
                        keyCode = -1;
                    }
                } else {
                    // The same key again replaces the last character with the next letter,
                    // wrapping: '2' pressed four times gives A, B, C, 2, and a fifth press gives A
                    // again.
                    charIndex++;
                    if (currentKeyChars.length() <= charIndex) {
                        charIndex = 0;
                    }
                    field1Display.deleteCharAt(field1Display.length() - 1);
                    field1Display.append(currentKeyChars.charAt(charIndex));
                    field1Text.deleteCharAt(field1Text.length() - 1);
                    field1Text.append(currentKeyChars.charAt(charIndex));
                }
            } else if (activeField == 1) {
                for (int i = 0; i <= field2Display.length() - 1; i++) {
                    char ch = field2Display.charAt(i);
                    if (ch != '@' && ch != '#' && ch != '$' && ch != '%' && ch != ' ') {
                        Draw.charIndex(ch);
                    }
                }
                if (lastKey != keyCode) {
                    currentKeyChars = keyLetters[Math.abs(keyCode - 48)];
                    charIndex = 0;
                    // In the second and third fields the full text keeps growing when the display
                    // is full, without the 50-character limit of the first field.
                    if (field2Display.length() < maxFieldChars) {
                        field2Display.append(currentKeyChars.charAt(charIndex));
                        field2Text.append(currentKeyChars.charAt(charIndex));
                    } else if (field2Display.length() == maxFieldChars) {
                        field2Display.deleteCharAt(0);
                        field2Display.append(currentKeyChars.charAt(charIndex));
                        field2Text.append(currentKeyChars.charAt(charIndex));
                    }
                } else {
                    charIndex++;
                    if (currentKeyChars.length() <= charIndex) {
                        charIndex = 0;
                    }
                    field2Display.deleteCharAt(field2Display.length() - 1);
                    field2Display.append(currentKeyChars.charAt(charIndex));
                    field2Text.deleteCharAt(field2Text.length() - 1);
                    field2Text.append(currentKeyChars.charAt(charIndex));
                }
            } else if (activeField == 2) {
                for (int i = 0; i <= field3Display.length() - 1; i++) {
                    char ch = field3Display.charAt(i);
                    if (ch != '@' && ch != '#' && ch != '$' && ch != '%' && ch != ' ') {
                        Draw.charIndex(ch);
                    }
                }
                if (lastKey != keyCode) {
                    currentKeyChars = keyLetters[Math.abs(keyCode - 48)];
                    charIndex = 0;
                    if (field3Display.length() < maxFieldChars) {
                        field3Display.append(currentKeyChars.charAt(charIndex));
                        field3Text.append(currentKeyChars.charAt(charIndex));
                    } else if (field3Display.length() == maxFieldChars) {
                        field3Display.deleteCharAt(0);
                        field3Display.append(currentKeyChars.charAt(charIndex));
                        field3Text.append(currentKeyChars.charAt(charIndex));
                    }
                } else {
                    charIndex++;
                    if (currentKeyChars.length() <= charIndex) {
                        charIndex = 0;
                    }
                    field3Display.deleteCharAt(field3Display.length() - 1);
                    field3Display.append(currentKeyChars.charAt(charIndex));
                    field3Text.deleteCharAt(field3Text.length() - 1);
                    field3Text.append(currentKeyChars.charAt(charIndex));
                }
            }
        } else if (keyCode == 2 || keyCode == -3) {
            // Delete the last character; scroll hidden text back into view
            if (activeField == 0) {
                // Delete removes the last character from both buffers; if hidden text remains, the
                // display is refilled from the tail of the full text. With 14 characters and 11
                // visible, the text drops to 13 and the display again shows its last 11, starting
                // at the third character.
                if (field1Display.length() > 0) {
                    try {
                        lastLength = field1Display.length();
                        field1Display.deleteCharAt(field1Display.length() - 1);
                        field1Text.deleteCharAt(field1Text.length() - 1);
                        if (field1Text.length() >= lastLength) {
                            field1Display = new StringBuffer(field1Text.toString());
                            field1Display.delete(0, field1Display.length() - lastLength);
                        }
                    } catch (Exception ex) {
                    }
                }
            } else if (activeField == 1) {
                if (field2Display.length() > 0) {
                    try {
                        lastLength = field2Display.length();
                        field2Display.deleteCharAt(field2Display.length() - 1);
                        field2Text.deleteCharAt(field2Text.length() - 1);
                        if (field2Text.length() >= lastLength) {
                            field2Display = new StringBuffer(field2Text.toString());
                            field2Display.delete(0, field2Display.length() - lastLength);
                        }
                    } catch (Exception ex) {
                    }
                }
            } else if (activeField == 2 && field3Display.length() > 0) {
                try {
                    lastLength = field3Display.length();
                    field3Display.deleteCharAt(field3Display.length() - 1);
                    field3Text.deleteCharAt(field3Text.length() - 1);
                    if (field3Text.length() >= lastLength) {
                        field3Display = new StringBuffer(field3Text.toString());
                        field3Display.delete(0, field3Display.length() - lastLength);
                    }
                } catch (Exception ex) {
                }
            }
        } else if (keyCode == 1 || keyCode == -1) {
            // Key 1 or -1 moves to the previous field, wrapping from 0 to 2; lastKey -1 keeps
            // multi-tap from carrying over between fields.
            if (activeField <= 0) {
                activeField = 2;
            } else {
                activeField--;
            }
            lastKey = -1;
        } else if (keyCode == 6 || keyCode == -2) {
            // Key 6 or -2 moves to the next field, wrapping from 2 to 0.
            if (activeField >= 2) {
                activeField = 0;
            } else {
                activeField++;
            }
            lastKey = -1;
        }
        // Place the caret after the text of the active field
        if (activeField == 0) {
            // caretY of 0, 54 and 108 selects the row of the active field.
            caretY = 0;
            // The width is summed per character: the four symbols use Draw.specialCharWidths plus
            // 2, a space counts 4, and any other character uses the width stored for its glyph in
            // the metrics of font 1, the font the fields are drawn with.
            for (int i = 0; i <= field1Display.length() - 1; i++) {
                char ch = field1Display.charAt(i);
                if (ch == '@') {
                    textWidth = textWidth + Draw.specialCharWidths[0] + 2;
                } else if (ch == '#') {
                    textWidth = textWidth + Draw.specialCharWidths[1] + 2;
                } else if (ch == '$') {
                    textWidth = textWidth + Draw.specialCharWidths[2] + 2;
                } else if (ch == '%') {
                    textWidth = textWidth + Draw.specialCharWidths[3] + 2;
                } else if (ch == ' ') {
                    textWidth += 4;
                } else {
                    int glyph = Draw.charIndex(ch) & 0xff;
                    textWidth += Draw.glyphMetrics[1][glyph][1];
                }
            }
            caretX = textWidth;
        } else if (activeField == 1) {
            caretY = 54;
            for (int i = 0; i <= field2Display.length() - 1; i++) {
                char ch = field2Display.charAt(i);
                if (ch == '@') {
                    textWidth = textWidth + Draw.specialCharWidths[0] + 2;
                } else if (ch == '#') {
                    textWidth = textWidth + Draw.specialCharWidths[1] + 2;
                } else if (ch == '$') {
                    textWidth = textWidth + Draw.specialCharWidths[2] + 2;
                } else if (ch == '%') {
                    textWidth = textWidth + Draw.specialCharWidths[3] + 2;
                } else if (ch == ' ') {
                    textWidth += 4;
                } else {
                    int glyph = Draw.charIndex(ch) & 0xff;
                    textWidth += Draw.glyphMetrics[1][glyph][1];
                }
            }
            caretX = textWidth;
        } else if (activeField == 2) {
            caretY = 108;
            for (int i = 0; i <= field3Display.length() - 1; i++) {
                char ch = field3Display.charAt(i);
                if (ch == '@') {
                    textWidth = textWidth + Draw.specialCharWidths[0] + 2;
                } else if (ch == '#') {
                    textWidth = textWidth + Draw.specialCharWidths[1] + 2;
                } else if (ch == '$') {
                    textWidth = textWidth + Draw.specialCharWidths[2] + 2;
                } else if (ch == '%') {
                    textWidth = textWidth + Draw.specialCharWidths[3] + 2;
                } else if (ch == ' ') {
                    textWidth += 4;
                } else {
                    int glyph = Draw.charIndex(ch) & 0xff;
                    textWidth += Draw.glyphMetrics[1][glyph][1];
                }
            }
            caretX = textWidth;
        }
        // Storing the key here means any non-digit key also ends a multi-tap sequence.
        lastKey = keyCode;
    }

    /** Draws the stored segments into the sketch image; all of them when clear is set, else only the last. */
    private static void redrawSketch(boolean clear) {
        // Segment i runs from point i - 1 to point i in colour segmentColors[i], and the colour is
        // set only when it changes. With count 0 and the pen down, one pixel in palette entry 0
        // marks point 0.
        byte color = -1;
        if (clear) {
            sketchGraphics.setColor(0);
            sketchGraphics.fillRect(0, 0, 184, 258);
            Draw.drawGradient(sketchGraphics, 0, 0, 184, 258, 223, 216, 201, 171, 155, 137, 40);
        }
        if (LevelBuffers.count > 0) {
            for (int i = clear ? 1 : LevelBuffers.count; i <= LevelBuffers.count; i++) {
                if (color != segmentColors[i]) {
                    color = segmentColors[i];
                    sketchGraphics.setColor(palette[color]);
                }
                sketchGraphics.drawLine(LevelBuffers.positionsX[i], LevelBuffers.positionsY[i],
                        LevelBuffers.positionsX[i - 1], LevelBuffers.positionsY[i - 1]);
            }
        } else if (!penAtHome) {
            sketchGraphics.setColor(palette[0]);
            sketchGraphics.fillRect(LevelBuffers.positionsX[0], LevelBuffers.positionsY[0], 1, 1);
        }
    }

    /** Renders the thumbnail of a save slot. */
    private static void renderSlot(int slot) {
        // Each slot's image is allocated once and then redrawn; points are scaled from 184x258 to
        // 74x94, so (92, 129) becomes (37, 47).
        byte color = -1;
        if (slotThumbnails[slot] == null) {
            slotThumbnails[slot] = Image.createImage(74, 94);
        }
        Graphics g = slotThumbnails[slot].getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 74, 94);
        Draw.drawGradient(g, 0, 0, 74, 94, 223, 216, 201, 171, 155, 137, 40);
        for (int i = 1; i <= slotLengths[slot]; i++) {
            if (color != slotColors[slot][i]) {
                color = slotColors[slot][i];
                g.setColor(palette[color]);
            }
            g.drawLine(slotXs[slot][i] * 74 / 184, slotYs[slot][i] * 94 / 258, slotXs[slot][i - 1] * 74 / 184,
                    slotYs[slot][i - 1] * 94 / 258);
        }
    }

    /** Draws the two knobs, rotated by phaseX and phaseY. */
    private static void drawKnobs(Graphics graphics, int offsetX, int offsetY) {
        // Each knob sprite is offset from (18, 305) or (222, 305) by table entries times 10
        // shifted right by 16, so an entry of 65536 moves it 10 pixels; index 128 + phase is a
        // quarter of the 512-step cycle ahead of phase.
        graphics.setColor(0);
        Draw.drawSprite(21, 18 + offsetX + (Draw.sinTable[128 + phaseX] * 10 >> 16),
                305 + offsetY + (Draw.sinTable[phaseX] * 10 >> 16), 0, 0);
        Draw.drawSprite(21, 222 + offsetX + (Draw.sinTable[128 + phaseY] * 10 >> 16),
                305 + offsetY + (Draw.sinTable[phaseY] * 10 >> 16), 0, 0);
    }

    /** Draws the bar of remaining segments and the "full" warning. */
    private static void drawProgress(Graphics graphics) {
        // The bar shrinks as points are used: count 0 gives 120 * 399 / 400 = 119 pixels, count
        // 200 gives 59, and count 399, the last index, gives 0.
        int fill = 120 * (400 - LevelBuffers.count - 1) / 400;
        graphics.setColor(0);
        graphics.fillRect(60, 300, 120, 9);
        Draw.drawGradient(graphics, 60, 300, fill, 9, 255, 255, 0, 64, 64, 0, 9);
        graphics.setColor(0);
        graphics.drawRect(59, 299, 121, 10);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(58, 298, 123, 12);
        // With the buffer full, warning strings 167 and 168 blink, shown in three of every four
        // frames.
        if (LevelBuffers.count >= 399 && (AppState.frameCounter & 3) > 0) {
            Draw.drawText(graphics, 1, AppState.strings[167], 120, 28, 0, 261, -1);
            Draw.drawText(graphics, 1, AppState.strings[168], 120, 28 + Draw.metrics[1], 0, 261, -1);
        }
    }
}
