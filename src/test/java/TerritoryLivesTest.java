import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The territory game's cheat key, the bonus maze every third level, lives, time up and continue. */
public class TerritoryLivesTest {

    /** Clears the level in play with the cheat key, then leaves the results. */
    static void cheatThroughLevel() throws Exception {
        Emulator.waitFor(2, 3000);
        Emulator.press(Canvas.KEY_NUM7);
        Emulator.waitFor(4, 1000);
        Emulator.sleep(2500);
        Emulator.press(Emulator.FIRE);
    }

    /** Lets the time run out in play, as if the whole time limit had passed. */
    static void timeUp() throws Exception {
        Emulator.waitFor(2, 3000);
        GameStage.startTime = -1000L * GameStage.levelData[GameStage.levelIndex][12];
        Emulator.waitFor(6, 1000);
    }

    @Test
    public void theCheatKeyClearsLevelsTheMazeFollowsEveryThirdAndLivesRunOutIntoContinue() throws Exception {
        BoardTest.startWithCheat();
        TerritoryPlayTest.newGame();
        cheatThroughLevel();
        Emulator.waitFor(1, 3000);
        cheatThroughLevel();
        Emulator.waitFor(1, 3000);
        cheatThroughLevel();
        // After the third level the bonus maze, and from it the fourth level.
        Emulator.waitFor(40, 3000);
        assertEquals(3, GameStage.levelIndex);
        Emulator.sleep(2000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(41, 1000);
        long end = System.currentTimeMillis() + 30000;
        while (AppState.state != 43 && AppState.state != 44 && System.currentTimeMillis() < end) {
            Emulator.sleep(50);
        }
        Emulator.sleep(2000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(1, 3000);
        assertEquals(3, GameStage.levelIndex);
        int total = GameStage.totalScore;
        assertTrue(total > 0);

        // Time up costs a life and replays the level.
        int lives = GameStage.lives;
        timeUp();
        Emulator.waitFor(1, 5000);
        assertEquals(lives - 1, GameStage.lives);
        assertEquals(3, GameStage.levelIndex);
        // With no life left: continue, confirmed, halves the total and gives three lives.
        GameStage.lives = 0;
        timeUp();
        Emulator.waitFor(10, 5000);
        Emulator.sleep(600);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(11, 1000);
        Emulator.sleep(600);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(1, 1000);
        assertEquals(total / 2, GameStage.totalScore);
        assertEquals(3, GameStage.lives);
        // Declined, it is game over and back to the main menu.
        GameStage.lives = 0;
        timeUp();
        Emulator.waitFor(10, 5000);
        Emulator.sleep(600);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(5, 1000);
        Emulator.waitFor(70, 5000);
    }
}
