import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The board game (screens 20-32) and the bonus maze (40-44), from the main menu's card 73. */
public class BoardTest {

    /** Starts with the CHEAT setting on: the credits screen (79) reads it. */
    @BeforeClass
    public static void startWithCheat() throws Exception {
        Emulator.start("CHEAT", "YES");
        Emulator.toMainMenu();
        Emulator.openCard(79);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(70, 3000);
        assertTrue(Background.cheatEnabled);
    }

    /** Each test starts at the main menu. */
    @Before
    public void toMenu() throws Exception {
        if (AppState.state != 70) {
            Background.pendingState = 70;
            AppState.setState(100);
            Emulator.waitFor(70, 3000);
        }
        Background.playMode = 0;
    }

    /** Waits for the screen, and for its enter actions to be done. */
    static void at(int screen, long millis) throws Exception {
        Emulator.waitFor(screen, millis);
        Emulator.sleep(100);
    }

    /** A press and release within one tick, as a quick tap on the phone. */
    static void tap(int keyCode) throws Exception {
        Emulator.canvas().keyPressed(keyCode);
        Emulator.canvas().keyReleased(keyCode);
        Emulator.sleep(100);
    }

    /** Play on the hub with no saved game: the story. */
    static void story() throws Exception {
        Animation.savedLevel = 0;
        Emulator.openCard(73);
        Emulator.press(Emulator.FIRE);
        at(29, 5000);
    }

    /** The story, skipped with the right soft key, then play. */
    static void newGame() throws Exception {
        story();
        tap(Emulator.SOFT_RIGHT);
        at(23, 5000);
    }

    /** Play on the hub with a saved game, and its first choice: resume. */
    static void resume(int level, int lives, int score) throws Exception {
        Animation.savedLevel = level;
        Animation.savedLives = lives;
        Animation.savedScore = score;
        Emulator.openCard(73);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(77, 3000);
        Emulator.press(Emulator.FIRE);
        at(23, 5000);
    }

    /** The cheat key clears the level; after the results a key goes on. */
    static void cheatThroughLevel() throws Exception {
        tap(Canvas.KEY_NUM7);
        at(26, 1000);
        Emulator.sleep(1500);
        Emulator.press(Emulator.FIRE);
    }

    /** Sends the ball up, as if the pen had bounced it, while it still waits to move. */
    static void ballUp(int dx) {
        Animation.ballDx[0] = dx;
        Animation.ballDy[0] = -3;
    }

    /** A restart of the program reads the saved games back from RMS. */
    static void restart() {
        Animation.savedLevel = Animation.savedLives = Animation.savedScore = -1;
        Background.recordScores[0] = -1;
        Background.bestScore = -1;
        RecordStoreManager.loadData(1);
    }

    @Test
    public void aNewGamePlaysThePenLosesBallsBreaksBlocksSwapsGatesAndClearsTheLevel() throws Exception {
        byte[][] saved = Animation.stageGrids[0];
        Animation.stageGrids[0] = new byte[10][10];
        Animation.stageGrids[0][9][0] = 1;
        Animation.stageGrids[0][9][3] = 2;
        Animation.stageGrids[0][9][6] = 5;
        Background.recordScores[0] = 0;
        try {
            newGame();
            assertEquals(0, Animation.level);
            assertEquals(3, Animation.lives);
            assertEquals(0xFFFFFF, Emulator.screen()[18 * 240 + 100] & 0xFFFFFF);
            Emulator.press(Emulator.RIGHT);
            assertTrue(LevelBuffers.positionsX[Animation.pathHead] > 120);
            // A two-hit block drops to one hit, for no points; the ball is lost and a life with it.
            ballUp(3);
            at(24, 8000);
            assertEquals(4, Animation.currentGrid[9][6]);
            assertEquals(0, Animation.score);
            at(23, 5000);
            assertEquals(2, Animation.lives);
            // A closed gate opens the closed ones and closes the open ones.
            ballUp(-3);
            at(24, 8000);
            assertEquals(1, Animation.currentGrid[9][3]);
            assertEquals(2, Animation.currentGrid[9][0]);
            at(23, 5000);
            // The last block: 150 points, the level is clear, with 300 a second left.
            ballUp(3);
            at(26, 8000);
            assertEquals(0, Animation.currentGrid[9][6]);
            assertEquals(150 + 300 * Animation.timeLeft, Animation.levelScore);
            assertEquals(Animation.levelScore, Animation.score);
            restart();
            assertEquals(Animation.score, Background.recordScores[0]);
            assertEquals(1, Animation.savedLevel);
            assertEquals(1, Animation.savedLives);
            assertEquals(Animation.score, Animation.savedScore);
            Emulator.sleep(1500);
            Emulator.press(Emulator.FIRE);
            at(22, 3000);
            assertEquals(1, Animation.level);
        } finally {
            Animation.stageGrids[0] = saved;
        }
    }

    /** An arrow held through "Get ready" (22) steers the pen as soon as play (23) begins. */
    @Test
    public void anArrowHeldFromGetReadyMovesThePenInPlay() throws Exception {
        story();
        tap(Emulator.SOFT_RIGHT);
        Emulator.waitFor(22, 3000);
        Emulator.canvas().keyPressed(Emulator.RIGHT);
        try {
            Emulator.waitFor(23, 3000);
            Emulator.ticks(3);
            assertTrue(LevelBuffers.positionsX[Animation.pathHead] > 120);
        } finally {
            Emulator.canvas().keyReleased(Emulator.RIGHT);
        }
    }

    /** Fire through every story page goes on to the board, with no page past the chapter's last painted. */
    @Test
    public void fireThroughTheStoryGoesOnToTheBoard() throws Exception {
        story();
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            for (int i = 0; i < 10 && AppState.state == 29; i++) {
                Emulator.press(Emulator.FIRE);
            }
            at(23, 5000);
        } finally {
            System.setErr(err);
        }
        assertFalse(log.toString(), log.toString().contains("IndexOutOfBounds"));
    }

    @Test
    public void timeUpCostsALifeAndTheLastOneOffersAContinueAtHalfScoreOrGameOver() throws Exception {
        newGame();
        Animation.elapsedTime = 230000;
        at(27, 1000);
        at(22, 5000);
        assertEquals(2, Animation.lives);
        assertEquals(230, Animation.timeLeft);
        at(23, 3000);
        Animation.score = 1000;
        Animation.lives = 0;
        Animation.elapsedTime = 230000;
        at(31, 5000);
        Emulator.sleep(500);
        Emulator.press(Emulator.FIRE);
        at(32, 1000);
        Emulator.sleep(500);
        Emulator.press(Emulator.FIRE);
        at(22, 3000);
        assertEquals(500, Animation.score);
        assertEquals(3, Animation.lives);
        at(23, 3000);
        Animation.lives = 0;
        Animation.elapsedTime = 230000;
        at(31, 5000);
        Emulator.sleep(500);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        at(25, 1000);
        Emulator.waitFor(70, 5000);
    }

    @Test
    public void aSavedGameIsResumedAfterARestartAndRestartingDiscardsIt() throws Exception {
        Animation.savedLevel = 7;
        Animation.savedLives = 2;
        Animation.savedScore = 4000;
        Background.recordScores[0] = 900;
        RecordStoreManager.saveData(1);
        restart();
        assertEquals(900, Background.recordScores[0]);
        resume(Animation.savedLevel, Animation.savedLives, Animation.savedScore);
        assertEquals(7, Animation.level);
        assertEquals(2, Animation.lives);
        assertEquals(4000, Animation.score);
        toMenu();
        Emulator.openCard(73);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(77, 3000);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(98, 3000);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        at(29, 5000);
        assertEquals(0, Animation.level);
        assertEquals(0, Animation.score);
        restart();
        assertEquals(0, Animation.savedLevel);
        assertEquals(900, Background.recordScores[0]);
    }

    @Test
    public void clearingTheLastLevelKeepsTheBestTotalAndEndsTheSavedGame() throws Exception {
        Background.bestScore = 0;
        resume(59, 2, 5000);
        cheatThroughLevel();
        at(30, 3000);
        restart();
        assertEquals(0, Animation.savedLevel);
        assertTrue(Background.bestScore > 5000);
        assertEquals(Animation.score, Background.bestScore);
        Emulator.sleep(1500);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(70, 5000);
    }

    @Test
    public void theLevelRecordsPlayOneLevelThenRetryOrGoBack() throws Exception {
        Animation.savedLevel = 3;
        Emulator.openCard(73);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(75, 3000);
        Emulator.press(Emulator.FIRE);
        at(23, 5000);
        assertEquals(Background.currentIndex, Animation.level);
        cheatThroughLevel();
        at(28, 3000);
        Emulator.sleep(500);
        Emulator.press(Emulator.FIRE);
        at(23, 5000);
        assertEquals(3, Animation.lives);
        cheatThroughLevel();
        at(28, 3000);
        Emulator.sleep(500);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(75, 3000);
        assertEquals(3, Animation.savedLevel);
    }

    @Test
    public void theMazeEveryFifthLevelFailsUnsteeredOrGivesASavedLife() throws Exception {
        resume(4, 2, 0);
        cheatThroughLevel();
        at(40, 3000);
        assertEquals(5, Animation.level);
        Emulator.sleep(1500);
        Emulator.press(Emulator.FIRE);
        at(42, 10000);
        at(44, 5000);
        Emulator.sleep(1500);
        Emulator.press(Emulator.FIRE);
        at(23, 5000);
        assertEquals(5, Animation.level);
        Animation.level = 9;
        cheatThroughLevel();
        at(40, 3000);
        Emulator.sleep(1500);
        Emulator.press(Emulator.FIRE);
        at(41, 1000);
        tap(Canvas.KEY_NUM7);
        at(43, 1000);
        assertEquals(3, Animation.lives);
        restart();
        assertEquals(3, Animation.savedLives);
        Emulator.sleep(2000);
        Emulator.press(Emulator.FIRE);
        at(29, 3000);
        assertEquals(10, Animation.level);
        // In a run of the territory game the life goes to that game and its record.
        Background.playMode = 2;
        GameStage.lives = GameStage.savedLives = 1;
        AppState.setState(40);
        Emulator.sleep(1600);
        Emulator.press(Emulator.FIRE);
        at(41, 1000);
        tap(Canvas.KEY_NUM7);
        at(43, 1000);
        GameStage.savedLives = 0;
        RecordStoreManager.loadData(2);
        assertEquals(2, GameStage.savedLives);
        assertEquals(3, Animation.savedLives);
    }

    @Test
    public void pauseStopsTheClockTurnsTheSoundOffAndQuitsToTheMenu() throws Exception {
        newGame();
        tap(Emulator.SOFT_RIGHT);
        assertEquals(1, Animation.pauseState);
        int left = Animation.timeLeft;
        Emulator.sleep(2500);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        assertTrue(!SoundManager.soundEnabled);
        // The choice is in the SYS record: a restart reads it back.
        SoundManager.soundEnabled = true;
        RecordStoreManager.loadData(0);
        assertTrue(!SoundManager.soundEnabled);
        Emulator.press(Emulator.RIGHT);
        assertTrue(SoundManager.soundEnabled);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        assertEquals(0, Animation.pauseState);
        assertTrue(Animation.timeLeft >= left - 1);
        tap(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.DOWN, 2);
        Emulator.press(Emulator.FIRE);
        assertEquals(2, Animation.pauseState);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(70, 3000);
    }

    @Test
    public void theCheatKeyClearsTheLevelOnlyWithCheatsOn() throws Exception {
        newGame();
        Background.cheatEnabled = false;
        tap(Canvas.KEY_NUM7);
        Emulator.sleep(200);
        assertEquals(23, AppState.state);
        Background.cheatEnabled = true;
        tap(Canvas.KEY_NUM7);
        at(26, 1000);
    }
}
