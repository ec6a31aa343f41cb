/*
 * Exercises the sketch toy by key presses on one emulator started with seven slots. The tests move
 * between the slot screen (52), the drawing board (51), replay (53) and the mail form (58, refusal
 * 59). No order is fixed for the tests, so each one starts and ends on the slots. The helpers hold
 * keys for a set number of ticks, turn to a slot, open an empty slot with the pen down, open the
 * board menu and leave without saving. Several tests write SketchGame and LevelBuffers fields
 * directly to reach edge cases such as a full sketch or a reloaded PDAT record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The sketch toy: the slots (52), the drawing board (51), saving, replay (53) and the mail form's checks (58). */
public class SketchTest {

    /** Seven slots: the four presets of /img and three empty ones. Each test starts and ends on the slots. */
    @BeforeClass
    public static void toSlots() throws Exception {
        // The slot count is passed as a start property, so it has to be given here, before the run
        // begins.
        Emulator.start("EAS-NumSlots", "7");
        Emulator.toMainMenu();
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(52, 5000);
        // Two ticks after reaching 52 let the slot screen settle before a test reads it.
        Emulator.ticks(2);
    }

    /**
     * Unlike press, this keeps the key down across the given number of game ticks, so movement
     * keys act for that long. The two ticks after the release let it take effect.
     */
    static void hold(int keyCode, int ticks) throws InterruptedException {
        Emulator.canvas().keyPressed(keyCode);
        Emulator.ticks(ticks);
        Emulator.canvas().keyReleased(keyCode);
        Emulator.ticks(2);
    }

    static void toSlot(int slot) throws InterruptedException {
        // At most seven rights, one full turn of the seven slots; the assert catches a slot not
        // reached.
        for (int i = 0; i < 7 && SketchGame.currentSlot != slot; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        assertEquals(slot, SketchGame.currentSlot);
    }

    /** From the slots to the drawing board of the first empty slot, and the pen put down. */
    static void drawOnEmptySlot() throws InterruptedException {
        int slot = 0;
        // A slot whose stored length is 0 holds no sketch.
        while (SketchGame.slotLengths[slot] > 0) {
            slot++;
        }
        toSlot(slot);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(51, 2000);
        // A freshly opened board has the pen at home, and the fire after this assert puts it down.
        assertTrue(SketchGame.penAtHome);
        Emulator.press(Emulator.FIRE);
    }

    /** Opens the drawing board's menu on a row. */
    static void menuRow(int row) throws InterruptedException {
        // The menu opens on row 0 and each down moves one row, so row 6 is exit.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.DOWN, row);
    }

    /** The menu's exit row, then "no": back to the slots without saving. */
    static void leaveWithoutSaving() throws InterruptedException {
        menuRow(6);
        // Fire on exit asks whether to save, and right moves the choice to no.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(52, 2000);
    }

    /**
     * Reads the w × h block at (x, y) and reports whether any pixel, with alpha masked off, equals
     * rgb exactly.
     */
    static boolean holds(Image image, int x, int y, int w, int h, int rgb) {
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, x, y, w, h);
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) == rgb) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theSlotsShowThePresetsOfImgAndWrapRound() throws Exception {
        toSlot(0);
        assertEquals(7, SketchGame.slotCount);
        // Slot 0 holds the house preset, stored as 9 points.
        assertEquals(9, SketchGame.slotLengths[0]);
        // The emulator's 240 × 320 screen is copied into an image so that holds can search the
        // drawn thumbnail.
        Image screen = Image.createRGBImage(Emulator.screen(), 240, 320, false);
        // The house's red roof in the thumbnail at (83,123); the spiral of slot 1 is all blue.
        assertTrue(holds(screen, 83, 123, 74, 94, 0xFF0000));
        assertFalse(holds(SketchGame.slotThumbnails[1], 0, 0, 74, 94, 0xFF0000));
        assertTrue(holds(SketchGame.slotThumbnails[1], 0, 0, 74, 94, 0x4040FF));
        // Left from slot 0 wraps to the last slot, 6, and right from 6 wraps back to 0.
        Emulator.press(Emulator.LEFT);
        assertEquals(6, SketchGame.currentSlot);
        Emulator.press(Emulator.RIGHT);
        assertEquals(0, SketchGame.currentSlot);
    }

    @Test
    public void thePenFollowsArrowsAndDiagonalsAndUndoesEverySegment() throws Exception {
        drawOnEmptySlot();
        assertFalse(SketchGame.penAtHome);
        // Eight ticks of right start the first segment and carry the cursor past its start x of
        // 92.
        hold(Emulator.RIGHT, 8);
        assertEquals(1, LevelBuffers.count);
        int x = SketchGame.cursorX;
        assertTrue(x > 92 && SketchGame.phaseX != 384);
        // KEY_NUM3 moves up and to the right: x grows and y falls below the start of 129, making a
        // second segment.
        hold(Canvas.KEY_NUM3, 6);
        assertEquals(2, LevelBuffers.count);
        assertTrue(SketchGame.cursorX > x && SketchGame.cursorY < 129 && SketchGame.phaseY != 384);
        // Soft left undoes the diagonal, so the count drops to 1 and the cursor returns to the
        // corner where the diagonal began.
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(1, LevelBuffers.count);
        assertEquals(x, SketchGame.cursorX);
        assertEquals(129, SketchGame.cursorY);
        // Undoing the only segment leaves the first point, and the loop runs on.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            Emulator.press(Emulator.SOFT_LEFT);
        } finally {
            System.setErr(err);
        }
        assertFalse(log.toString(), log.toString().contains("IndexOutOfBounds"));
        assertEquals(0, LevelBuffers.count);
        assertEquals(92, SketchGame.cursorX);
        // After everything is undone, a new hold again starts a segment from the first point.
        hold(Emulator.DOWN, 4);
        assertEquals(1, LevelBuffers.count);
        leaveWithoutSaving();
    }

    @Test
    public void theMenuSetsColourAndSteppedModeAndErasesTheSketch() throws Exception {
        drawOnEmptySlot();
        // Row 1 is the colour row, and right there sets pen colour 1.
        menuRow(1);
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, SketchGame.penColor);
        // On row 2, right and fire choose input mode 1 and close the menu back to subState 0.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, SketchGame.inputMode);
        assertEquals(0, SketchGame.subState);
        // Stepped: one press sets the pen going, fire stops it.
        Emulator.press(Emulator.RIGHT);
        int x = SketchGame.cursorX;
        Emulator.ticks(6);
        assertTrue(SketchGame.cursorX > x);
        Emulator.press(Emulator.FIRE);
        x = SketchGame.cursorX;
        Emulator.ticks(6);
        assertEquals(x, SketchGame.cursorX);
        // The segment at index 1 was drawn after the colour change, so it carries colour 1.
        assertEquals(1, SketchGame.segmentColors[1]);
        // Row 3 and two fires erase the sketch: no segments are left and the pen is home.
        menuRow(3);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(0, LevelBuffers.count);
        assertTrue(SketchGame.penAtHome);
        // The board shakes for 5 ticks and takes no keys meanwhile.
        Emulator.ticks(5);
        // The five ticks above let the shake end, so this menu press is taken.
        menuRow(2);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertEquals(0, SketchGame.inputMode);
        leaveWithoutSaving();
    }

    @Test
    public void aFullSketchOf400PointsTakesNoMoreCorners() throws Exception {
        drawOnEmptySlot();
        // The first hold moves the cursor. The arrays are then set as if 398 corners existed, with
        // corner 398 at the cursor.
        hold(Emulator.RIGHT, 4);
        // As if 398 corners had been drawn, the last one at the cursor.
        LevelBuffers.positionsX[398] = SketchGame.cursorX;
        LevelBuffers.positionsY[398] = SketchGame.cursorY;
        LevelBuffers.count = 398;
        // Down adds corner 399, filling all 400 points with the start. The left hold after it must
        // add no corner and leave the pen still.
        hold(Emulator.DOWN, 4);
        assertEquals(399, LevelBuffers.count);
        int x = SketchGame.cursorX, y = SketchGame.cursorY;
        hold(Emulator.LEFT, 4);
        assertEquals(399, LevelBuffers.count);
        assertEquals(x, SketchGame.cursorX);
        assertEquals(y, SketchGame.cursorY);
        leaveWithoutSaving();
    }

    @Test
    public void aSavedSketchIsInThePdatRecordThatTheNextStartReads() throws Exception {
        drawOnEmptySlot();
        int slot = SketchGame.currentSlot;
        // Two holds give two segments, which the saved slot must report as length 2.
        hold(Emulator.RIGHT, 4);
        hold(Emulator.UP, 4);
        // Row 5 saves the sketch into the PDAT record.
        menuRow(5);
        Emulator.press(Emulator.FIRE);
        // What a start reads: the slots emptied, then the PDAT record.
        Arrays.fill(SketchGame.slotLengths, (short) 0);
        // A new array replaces the slot's points so that the check below sees only what
        // loadData(3) writes back.
        SketchGame.slotXs[slot] = new short[400];
        RecordStoreManager.loadData(3);
        // The saved slot reads back length 2 and preset slot 0 keeps its 9. Point 2 of the saved
        // slot is the cursor's x.
        assertEquals(2, SketchGame.slotLengths[slot]);
        assertEquals(9, SketchGame.slotLengths[0]);
        assertEquals(SketchGame.cursorX, SketchGame.slotXs[slot][2]);
        // Exit and save: the slot now opens its menu.
        menuRow(6);
        // Fire on exit and fire again, keeping the first answer, saves before going back to the
        // slots.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(52, 2000);
        // A slot that holds a sketch now opens its slot menu, subState 1. Soft right closes it
        // again so the test ends on the slots.
        Emulator.press(Emulator.FIRE);
        assertEquals(1, SketchGame.subState);
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    /** The right soft key closes the draw menu and its prompts to the board, and the slot menu to the slots. */
    @Test
    public void theRightSoftKeyClosesTheMenusItOpened() throws Exception {
        drawOnEmptySlot();
        // On the board, soft right opens the draw menu (subState 2), and a second soft right
        // closes it.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(2, SketchGame.subState);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(0, SketchGame.subState);
        menuRow(3);
        Emulator.press(Emulator.FIRE);
        // The erase row asks first (subState 3), and soft right cancels back to the board.
        assertEquals(3, SketchGame.subState);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(0, SketchGame.subState);
        leaveWithoutSaving();
        toSlot(0);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, SketchGame.subState);
        Emulator.press(Emulator.SOFT_RIGHT);
        // The two ticks let the slot screen take over again before state 52 is checked.
        Emulator.ticks(2);
        assertEquals(0, SketchGame.subState);
        assertEquals(52, AppState.state);
    }

    static void finishReplay() throws InterruptedException {
        // Waits up to 20 s for replayIndex to reach the point count. screen() is called each round
        // so the emulator paints while the test waits.
        long end = System.currentTimeMillis() + 20000;
        while (SketchGame.replayIndex != LevelBuffers.count && System.currentTimeMillis() < end) {
            Emulator.screen();
            Emulator.sleep(10);
        }
        assertEquals(LevelBuffers.count, SketchGame.replayIndex);
    }

    @Test
    public void replayDrawsTheSlotAgainAndReturnsWhereItStarted() throws Exception {
        toSlot(0);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(53, 2000);
        finishReplay();
        // Once replay ends, the house's red is on the 184 × 258 sketch image.
        assertTrue(holds(SketchGame.sketchImage, 0, 0, 184, 258, 0xFF0000));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(52, 2000);
        // From the drawing board: the replay row saves, and a cancelled replay goes back to drawing.
        toSlot(1);
        Emulator.press(Emulator.FIRE);
        // On slot 1 the second fire opens the board loaded with the slot's points, as the count
        // check shows.
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(51, 2000);
        assertEquals(SketchGame.slotLengths[1], LevelBuffers.count);
        // Row 4 is replay: one fire asks to save and the second confirms, reaching 53. Soft right
        // then fire cancel the replay back to the board.
        menuRow(4);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(53, 2000);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(51, 2000);
        leaveWithoutSaving();
    }

    @Test
    public void theMailFormChecksEveryTryAndStopsTheNameAt50() throws Exception {
        toSlot(0);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN, 2);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(58, 2000);
        // The fields are filled by appending to their buffers directly. The first address holds a
        // space and is refused with 59.
        SketchGame.field1Text.append("Ann");
        SketchGame.field2Text.append("jo hn@x.com");
        SketchGame.field3Text.append("ann@y.org");
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor(59, 2000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(58, 2000);
        // Neither '@' nor '.' now: refused again.
        SketchGame.field2Text.setLength(0);
        SketchGame.field2Text.append("abcdefg");
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor(59, 2000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(58, 2000);
        // At 50 characters a key, pressed once or twice, types nothing.
        SketchGame.field1Text.setLength(0);
        SketchGame.field1Text.append("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA");
        SketchGame.field1Display.setLength(0);
        SketchGame.field1Display.append("AAAAAAAAAAA");
        // Two presses of one key would type a letter and then cycle it, but at 50 characters the
        // text stays unchanged.
        Emulator.press(Canvas.KEY_NUM3, 2);
        assertEquals(50, SketchGame.field1Text.length());
        assertEquals('A', SketchGame.field1Text.charAt(49));
        // Soft right leaves the form for the slots, so the next test starts there.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(52, 2000);
    }
}
