import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The territory game's level records: browse the levels, play one (an enemy on it), retry it or go back. */
public class TerritoryRecordsTest {

    @Test
    public void aLevelChosenInTheRecordsIsPlayedAloneThenRetriedOrLeft() throws Exception {
        BoardTest.startWithCheat();
        Emulator.openCard(74);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(76, 3000);
        // The cheat lets every level be browsed; the screen draws each one's cells.
        Emulator.press(Emulator.LEFT, 6);
        assertEquals(12, Background.currentIndex);
        Emulator.screen();
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(1, 5000);
        assertEquals(12, GameStage.levelIndex);
        // The thirteenth level plays the hardest row of difficultyTable.
        assertEquals(4, GameStage.speedBase);
        assertEquals(5, GameStage.turnRange);
        Emulator.waitFor(2, 3000);
        // An outline enemy, placed as spawnEnemy would, walks back along the edge into the head.
        GameStage.enemySpawnTimer = 100000;
        GameStage.enemyX[0] = GameStage.headX + 30;
        GameStage.enemyY[0] = GameStage.headY;
        GameStage.enemySeg[0] = 0;
        GameStage.enemyReverse[0] = true;
        GameStage.enemyRoute[0] = -1;
        GameStage.enemyTimer[0] = GameStage.enemyDead[0] = 0;
        GameStage.activeEnemies = 1;
        GameStage.enemyActive[0] = true;
        Emulator.sleep(2000);
        assertEquals(2, GameStage.lives);
        Emulator.press(Canvas.KEY_NUM7);
        Emulator.waitFor(4, 1000);
        int score = GameStage.score;
        assertTrue(score > 0);
        assertEquals(score, Background.recordPoints[12]);
        // A level played alone leaves the total and the saved game alone.
        assertEquals(0, GameStage.totalScore);
        assertEquals(0, GameStage.savedLevel);
        Emulator.sleep(2500);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(8, 1000);
        Emulator.sleep(600);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(1, 3000);
        assertEquals(12, GameStage.levelIndex);
        assertEquals(3, GameStage.lives);
        TerritoryLivesTest.cheatThroughLevel();
        Emulator.waitFor(8, 1000);
        Emulator.sleep(600);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(76, 5000);
        assertEquals(1, GameStage.recordCount);
    }
}
