import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The territory game's saved progress: resume after a restart, restart, and the last level cleared. */
public class TerritorySaveTest {

    /** Pause, quit, confirm: back to the main menu, on the territory card. */
    static void quit() throws Exception {
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.DOWN, 2);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(70, 3000);
        Emulator.sleep(1000);
    }

    /** Play on the hub: with a saved game, the resume menu 78. */
    static void toResumeMenu() throws Exception {
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(74, 3000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(78, 3000);
    }

    @Test
    public void aSavedGameResumesAfterARestartRestartDiscardsItAndTheLastLevelEndsTheGame() throws Exception {
        BoardTest.startWithCheat();
        TerritoryPlayTest.newGame();
        TerritoryLivesTest.cheatThroughLevel();
        Emulator.waitFor(1, 3000);
        int total = GameStage.totalScore, best = Background.recordPoints[0];
        assertTrue(best > 0);
        Emulator.waitFor(2, 3000);
        quit();
        // The program restarts: its fields are empty until the record is read back.
        GameStage.savedLevel = GameStage.savedLives = GameStage.savedTotal = 0;
        Background.recordPoints[0] = 0;
        RecordStoreManager.loadData(2);
        assertEquals(1, GameStage.savedLevel);
        assertEquals(3, GameStage.savedLives);
        assertEquals(total, GameStage.savedTotal);
        assertEquals(best, Background.recordPoints[0]);
        // Each save writes over the one record, so the store does not grow.
        RecordStore store = RecordStore.openRecordStore("QDAT", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        toResumeMenu();
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(1, 5000);
        assertEquals(1, GameStage.levelIndex);
        assertEquals(total, GameStage.totalScore);

        // Restart, confirmed, starts over from the first level.
        Emulator.waitFor(2, 3000);
        quit();
        toResumeMenu();
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(98, 3000);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(1, 5000);
        assertEquals(0, GameStage.levelIndex);
        assertEquals(0, GameStage.totalScore);
        assertEquals(0, GameStage.savedLevel);

        // The last level cleared: all levels clear, the best total kept, no game left to resume.
        GameStage.levelIndex = GameStage.levelCount - 1;
        TerritoryLivesTest.cheatThroughLevel();
        Emulator.waitFor(9, 3000);
        assertTrue(GameStage.totalScore > 0);
        assertEquals(GameStage.totalScore, Background.bestTotal);
        Background.bestTotal = 0;
        RecordStoreManager.loadData(2);
        assertEquals(GameStage.totalScore, Background.bestTotal);
        assertEquals(0, GameStage.savedLevel);
        Emulator.sleep(1500);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(70, 5000);
    }
}
