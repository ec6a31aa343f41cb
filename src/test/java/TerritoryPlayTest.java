import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The territory game (GameStage): a new game played with the keys, and the pause menu. */
public class TerritoryPlayTest {

    /** Holds a key until the head has gone the given way past a coordinate. */
    static void holdUntil(int keyCode, boolean alongX, int to) throws InterruptedException {
        Emulator.canvas().keyPressed(keyCode);
        long end = System.currentTimeMillis() + 8000;
        int sign = keyCode == Emulator.LEFT || keyCode == Emulator.UP ? -1 : 1;
        while ((alongX ? GameStage.headX : GameStage.headY) * sign < to * sign && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        Emulator.canvas().keyReleased(keyCode);
        Emulator.sleep(150);
    }

    /** From the main menu to the territory hub 74, then Play. */
    static void newGame() throws Exception {
        Emulator.openCard(74);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(1, 5000);
    }

    @Test
    public void aNewGameIsPlayedByCuttingAreaOffAndGoesOnToTheNextLevel() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
        newGame();
        assertEquals(0, GameStage.levelIndex);
        assertEquals(4, GameStage.cellCount);
        // The freeze power-up's effect: pests stand still, and harmless.
        GameStage.freezeTicks = 30000;
        Emulator.waitFor(2, 3000);
        Emulator.press(Canvas.KEY_NUM7);
        assertEquals(2, AppState.state);
        // Along the outline, then up into the board past pest 0: a cut; fire retraces it.
        holdUntil(Emulator.RIGHT, true, 117);
        holdUntil(Emulator.UP, false, 150);
        assertEquals(1, GameStage.phase);
        Emulator.press(Emulator.FIRE);
        Emulator.sleep(1000);
        assertEquals(0, GameStage.phase);
        assertEquals(278, GameStage.headY);
        // Cut again and let the pests move: pest 0 on the cut costs a life, and the head goes
        // back to where the cut left the outline.
        holdUntil(Emulator.UP, false, 150);
        GameStage.freezeTicks = 0;
        for (int wait = 0; wait < 400 && GameStage.phase != 3; wait++) {
            Emulator.sleep(5);
        }
        GameStage.freezeTicks = 30000;
        Emulator.sleep(1500);
        assertEquals(0, GameStage.phase);
        assertEquals(2, GameStage.lives);
        assertEquals(278, GameStage.headY);
        holdUntil(Emulator.LEFT, true, 97);
        // Two power-ups in the left strip, as spawnPowerup leaves them: an extra life and time.
        for (int slot = 0; slot < 2; slot++) {
            GameStage.powerX[slot] = 50;
            GameStage.powerY[slot] = 100 + slot * 100;
            GameStage.powerKind[slot] = (byte) (slot * 3);
            GameStage.powerFlash[slot] = 0;
            GameStage.powerLife[slot] = 300;
            GameStage.powerActive[slot] = true;
        }
        // The left strip cut off, then the right one: 78 % of the board.
        holdUntil(Emulator.UP, false, 38);
        assertEquals(0, GameStage.phase);
        assertTrue(GameStage.completion >= 35);
        assertEquals(3, GameStage.lives);
        assertEquals(15000L, GameStage.startTime);
        holdUntil(Emulator.RIGHT, true, 145);
        holdUntil(Emulator.DOWN, false, 278);
        Emulator.waitFor(3, 1000);
        assertTrue(GameStage.completion >= 70);
        Emulator.waitFor(4, 3000);
        int bonus = GameStage.timeLeft * 500 + (GameStage.completion - 70) * 500;
        // The power-ups, the four cells and pest 0 were cut off.
        assertTrue(GameStage.score >= bonus + 2 * 425 + 4 * 225 + 750);
        assertEquals(GameStage.score, GameStage.totalScore);
        assertEquals(GameStage.score, Background.recordPoints[0]);
        assertEquals(1, GameStage.savedLevel);
        Emulator.sleep(2500);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(1, 3000);
        assertEquals(1, GameStage.levelIndex);
        assertEquals(0, GameStage.completion);

        // Pause: resume, sound off and on, quit.
        Emulator.waitFor(2, 3000);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(1, GameStage.menuMode);
        short head = GameStage.headX;
        Emulator.press(Emulator.RIGHT, 3);
        assertEquals(head, GameStage.headX);
        Emulator.press(Emulator.FIRE);
        assertEquals(0, GameStage.menuMode);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        assertFalse(SoundManager.soundEnabled);
        // The choice is in the SYS record: a restart reads it back.
        SoundManager.soundEnabled = true;
        RecordStoreManager.loadData(0);
        assertFalse(SoundManager.soundEnabled);
        Emulator.press(Emulator.LEFT);
        assertTrue(SoundManager.soundEnabled);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(2, GameStage.menuMode);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(70, 3000);
    }
}
