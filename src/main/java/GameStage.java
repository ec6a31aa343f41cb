/*
 * Runs one level of a line-cutting game on a 240 by 320 screen. The player's head travels along an
 * axis-aligned outline and may leave it to draw a cut. When the cut meets the outline again, the
 * outline is rebuilt as the side that still holds pest slot 0, which shrinks the area until a
 * target completion percent is reached. All state is static: enterState does the setup for
 * AppState.state, updateGame is the per-tick driver that reaches advanceWorld (movePlayer,
 * movePests, moveEnemies, spawn timers), and paint draws from the same fields. The outline lives
 * in pathX/pathY/pathDir with wrap copies after pathLen, the live cut in LevelBuffers, and
 * applyMove swaps in the outline that buildPath and compactPath produce. loadStages must have run
 * for a level to get its obstacle cells.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class GameStage
{
	/**
	 * Average of Draw.metrics[0] and [1]. initLevel subtracts it twice from the screen height to
	 * size the board.
	 */
	public static final int margin;
	public static int[][] levelData;
	public static final int levelCount;
	/**
	 * One row per pest type. [0] is the movement kind movePests switches on (0 bounces diagonally,
	 * 3 steers by an angle, 4 takes random speeds after each hit), [1] the half-size in pixels
	 * used for spawn margins and collision boxes, and [2] the ticks per animation frame. Rows are
	 * chosen by levelData columns 1 and 2.
	 */
	public static final int[][] pestTable = {
		{ 3, 19, 2 }, { 4, 19, 2 }, { 4, 19, 2 }, { 0, 5, 1 }, { 3, 10, 2 },
		{ 4, 9, 2 }
	};
	/**
	 * Sprite ids per pest type, cycled by pestFrame. Rows may differ in length because movePests
	 * wraps at each row's own length.
	 */
	public static final int[][] pestSprites = {
		{ 80, 81, 82, 81 }, { 145, 146, 145, 147 }, { 149, 157, 148, 157 },
		{ 83, 84 }, { 85, 86, 158 }, { 150, 151 }
	};
	public static final int[][] difficultyTable;
	/**
	 * Indexed by a segment direction, each entry holds the bit of the one input direction that
	 * canMove refuses for a perpendicular step off that segment. On the starting border dir 0 runs
	 * right along the bottom and dirBits[0] is 8, bit 3, which blocks stepping down off the board.
	 */
	public static final byte[] dirBits;
	public static int originX;
	public static int originY;
	public static int boardWidth;
	public static int boardHeight;
	/**
	 * Vertex count of the live outline. pathX/pathY also keep copies of vertices 0 and 1 at
	 * pathLen and pathLen+1, so computePathArea and movePests can read k+1 and k+2 without
	 * wrapping.
	 */
	public static int pathLen;
	public static int scoreLineY;
	public static int completionY;
	/**
	 * Segment the head is on while in phase 0. It is not changed during a cut, so it still equals
	 * cutStartSeg then.
	 */
	public static int headIndex;
	/**
	 * True from the tick a cut leaves the outline until the cut is closed, fully retraced or lost
	 * to a death; a death with it set puts the head back at the cut's start.
	 */
	public static boolean cutOpen;
	public static short headX;
	public static short headY;
	/**
	 * Live outline vertices; segment i runs from vertex i to i+1 in the direction pathDir[i].
	 * Edges stay axis-aligned because the head only ever moves along one axis per tick.
	 */
	public static short[] pathX;
	public static short[] pathY;
	public static byte[] pathDir;
	/**
	 * Scratch outline that buildPath fills; applyMove swaps it with the live arrays instead of
	 * copying.
	 */
	public static short[] nextPathX;
	public static short[] nextPathY;
	public static byte[] nextPathDir;
	public static int nextPathLen;
	/**
	 * Area at level start. completion is the percentage of it that has been cut away.
	 */
	public static int startArea;
	public static int area;
	public static int completion;
	/**
	 * Extent of the segment last measured by computeBounds. For a horizontal segment minY equals
	 * maxY, for a vertical one minX equals maxX.
	 */
	public static int minX;
	public static int minY;
	public static int maxX;
	public static int maxY;
	public static int lastSegment;
	public static int cutStartSeg;
	/**
	 * Last direction actually pressed. Unlike inputDir it survives ticks without a key, so
	 * drawPlayer can keep facing that way.
	 */
	public static byte heading;
	/**
	 * Direction pressed this tick, 0 right, 1 left, 2 up, 3 down, or 112 when no key is held.
	 */
	public static byte inputDir;
	/**
	 * Set by canMove when the tested step goes off the outline; movePlayer then opens a cut from
	 * the head's position.
	 */
	public static boolean leavesOutline;
	/**
	 * Ticks in a row with the same inputDir. A value of 0 marks a fresh press, the only tick on
	 * which canMove lets the head turn off the outline or run past a segment end.
	 */
	public static int stepsStraight;
	/**
	 * Pixels moved per tick, 4 normally and 8 while fastTicks is nonzero. initLevel sizes the
	 * board so its corners sit on the 4-pixel grid the head starts on.
	 */
	public static short stepSize;
	/**
	 * Ticks since startDeath; reaching 20 ends the death effect.
	 */
	public static int tickCount;
	public static int lives;
	public static byte phase;
	public static int[] enemyX;
	public static int[] enemyY;
	/**
	 * True when the enemy runs against its segment's direction instead of with it.
	 */
	public static boolean[] enemyReverse;
	/**
	 * Outline segment the enemy is on while enemyRoute is -1.
	 */
	public static int[] enemySeg;
	public static int[] enemyRoute;
	public static boolean[] enemyActive;
	/**
	 * Spawn-in countdown from 25. While above 0 the enemy neither moves nor catches the head.
	 */
	public static int[] enemyTimer;
	/**
	 * 0 while alive; otherwise counts up the death effect ticks until the slot is freed after 5.
	 */
	public static int[] enemyDead;
	public static byte activeEnemies;
	public static int[] pestX;
	public static int[] pestY;
	/**
	 * Movement kind copied from pestTable column 0.
	 */
	public static byte[] pestKind;
	/**
	 * Row of pestTable and pestSprites for this pest.
	 */
	public static byte[] pestType;
	/**
	 * Half-size of the pest's square collision box in pixels.
	 */
	public static int[] pestSize;
	public static boolean[] pestActive;
	public static int[] pestVelX;
	public static int[] pestVelY;
	/**
	 * Spawn-in countdown from 25; the pest does not move while it runs.
	 */
	public static int[] pestTimer;
	public static int[] pestFrame;
	public static int[] pestFrameTimer;
	/**
	 * 0 while alive; otherwise counts death ticks until the slot is freed (after 20 for slot 0, 5
	 * for the rest).
	 */
	public static int[] pestDead;
	/**
	 * Active pests, dying ones included until their slot is freed.
	 */
	public static byte pestCount;
	/**
	 * For kind 3 pests: [0] heading angle 0 to 511, [1] turn added per tick, [2] ticks until a new
	 * turn rate is drawn.
	 */
	public static int[][] spiralData;
	public static int difficulty;
	public static int speedBase;
	public static int spiralRange;
	public static int turnRange;
	/**
	 * Pixels an enemy moves per tick, also the step spawn positions are rounded to.
	 */
	public static int enemyStep;
	public static int pestSpawnTimer;
	public static int powerupTimer;
	public static int enemySpawnTimer;
	public static int[] powerX;
	public static int[] powerY;
	public static boolean[] powerActive;
	/**
	 * Negative while the item flashes in (from -10 up to 0), 0 while it waits on the board, and
	 * positive while its collected label rises, ending at 15.
	 */
	public static byte[] powerFlash;
	public static byte[] powerKind;
	/**
	 * Countdown from 300, decremented once per paint call; at 0 or below the slot is freed.
	 */
	public static short[] powerLife;
	public static short fastTicks;
	/**
	 * Ticks left on the freeze pickup. While nonzero, advanceWorld stops pests, enemies and all
	 * spawn timers.
	 */
	public static short freezeTicks;
	public static int levelIndex;
	public static int timeLeft;
	/**
	 * Milliseconds subtracted from AppState.elapsedMillis in the countdown; raising it adds time
	 * to the clock.
	 */
	public static long startTime;
	public static boolean levelCleared;
	public static boolean gameOver;
	/**
	 * Pixel width of one column of the 12 by 15 grid that obstacle cells are placed on.
	 */
	public static int cellW;
	public static int cellH;
	public static boolean[] cellAlive;
	/**
	 * Below 0 while a cell fades in, 0 once settled, above 0 while it breaks up; drawCells
	 * advances it.
	 */
	public static byte[] cellState;
	public static int cellCount;
	public static int[] cellX;
	public static int[] cellY;
	public static int[][] cellCols;
	public static int[][] cellRows;
	public static int score;
	public static int totalScore;
	public static int bestScore;
	/**
	 * 0 while playing, 1 with the pause menu open, 2 with the quit confirmation open.
	 */
	public static int menuMode;
	/**
	 * Resume point for the 0x8 play mode: level, stage, running total and lives.
	 */
	public static int savedLevel;
	public static int savedStage;
	public static int savedTotal;
	public static int savedLives;
	/**
	 * System time when the pause began; closing the overlay adds the span to AppState.pausedTime.
	 */
	public static long pauseStart;
	
	static {
		margin = (Draw.metrics[0] + Draw.metrics[1]) / 2;
		// Per-level rows, columns by use. [1] is the type of the pest spawned at the centre and
		// [2] the type of every later pest. [3] caps pests (pestCount may reach [3]+1) and [4]
		// sets extra spawn attempts at start. [5]..[6] bound pestSpawnTimer and [9]..[10]
		// enemySpawnTimer, both in AppState.unit multiples. [7] caps active enemies, and a nonzero
		// [8] shortens the first enemySpawnTimer. [11] is the completion percent that ends the level
		// and [12] the time limit in seconds.
		levelData = new int[][] {
			{ 0, 0, 3, 2, 2, 20, 30, 0, 0, 10, 20, 70, 120 },
			{ 0, 2, 5, 2, 2, 20, 30, 0, 0, 10, 20, 70, 120 },
			{ 0, 1, 4, 3, 2, 20, 30, 0, 0, 10, 20, 70, 120 },
			{ 0, 0, 3, 3, 2, 40, 60, 0, 0, 10, 20, 73, 120 },
			{ 0, 2, 5, 3, 2, 40, 60, 0, 0, 10, 20, 73, 120 },
			{ 0, 1, 4, 3, 3, 40, 60, 1, 0, 10, 20, 73, 120 },
			{ 1, 0, 3, 2, 2, 40, 60, 1, 0, 10, 20, 75, 120 },
			{ 1, 2, 5, 2, 2, 40, 60, 1, 0, 10, 20, 75, 120 },
			{ 1, 1, 4, 3, 2, 30, 50, 2, 0, 10, 20, 75, 120 },
			{ 1, 0, 3, 3, 2, 30, 50, 2, 0, 10, 20, 77, 120 },
			{ 1, 2, 5, 3, 3, 30, 50, 2, 0, 10, 20, 77, 120 },
			{ 1, 1, 4, 3, 3, 30, 50, 2, 1, 10, 20, 77, 120 },
			{ 2, 0, 3, 3, 4, 30, 50, 2, 1, 10, 20, 80, 120 },
			{ 2, 2, 5, 3, 4, 25, 40, 2, 1, 10, 20, 80, 120 },
			{ 2, 1, 4, 3, 4, 25, 40, 3, 1, 10, 20, 80, 120 },
			{ 2, 0, 3, 4, 4, 30, 50, 3, 1, 10, 20, 85, 120 },
			{ 2, 2, 5, 4, 4, 25, 40, 3, 1, 10, 20, 85, 120 },
			{ 2, 1, 4, 4, 4, 25, 40, 3, 1, 10, 20, 85, 120 }
		};
		levelCount = GameStage.levelData.length;
		// Rows are chosen by difficulty. The columns feed speedBase, spiralRange, turnRange and
		// enemyStep in that order; enemyStep is clamped to at least 1 because spawnEnemy divides by
		// it.
		difficultyTable = new int[][] { { 2, 30, 3, 2 }, { 3, 45, 4, 3 }, { 4, 60, 5, 3 } };
		dirBits = new byte[] { 8, 4, 1, 2 };
		// Outline buffers of 100 vertices each. The live set and the next* set trade places in
		// applyMove.
		GameStage.pathX = new short[100];
		GameStage.pathY = new short[100];
		GameStage.pathDir = new byte[100];
		GameStage.nextPathX = new short[100];
		GameStage.nextPathY = new short[100];
		GameStage.nextPathDir = new byte[100];
		GameStage.enemyX = new int[3];
		GameStage.enemyY = new int[3];
		GameStage.enemyReverse = new boolean[3];
		GameStage.enemySeg = new int[3];
		GameStage.enemyRoute = new int[3];
		GameStage.enemyActive = new boolean[3];
		GameStage.enemyTimer = new int[3];
		GameStage.enemyDead = new int[3];
		GameStage.pestX = new int[5];
		GameStage.pestY = new int[5];
		GameStage.pestKind = new byte[5];
		GameStage.pestType = new byte[5];
		GameStage.pestSize = new int[5];
		GameStage.pestActive = new boolean[5];
		GameStage.pestVelX = new int[5];
		GameStage.pestVelY = new int[5];
		GameStage.pestTimer = new int[5];
		GameStage.pestFrame = new int[5];
		GameStage.pestFrameTimer = new int[5];
		GameStage.pestDead = new int[5];
		GameStage.spiralData = new int[5][3];
		GameStage.powerX = new int[3];
		GameStage.powerY = new int[3];
		GameStage.powerActive = new boolean[3];
		GameStage.powerFlash = new byte[3];
		GameStage.powerKind = new byte[3];
		GameStage.powerLife = new short[3];
		// Up to 20 obstacle cells per level, the same limit loadStages collects into.
		GameStage.cellAlive = new boolean[20];
		GameStage.cellState = new byte[20];
		GameStage.cellX = new int[20];
		GameStage.cellY = new int[20];
		// One column array and one row array per level, filled by loadStages.
		GameStage.cellCols = new int[GameStage.levelCount][];
		GameStage.cellRows = new int[GameStage.levelCount][];
	}
	
	//=========================================================
	//     Menu & Level Management
	//=========================================================+
	public static void enterState() {
		// Does the setup for the state just set in AppState.state; updateGame does the per-tick
		// work of the same states.
		switch (AppState.state) {
			default: {
				break;
			}
			// Flag 0x4 starts at Background.currentIndex without touching the total. Flag 0x8
			// resumes saved progress. Otherwise a fresh game is saved.
			case 0: {
				GameStage.menuMode = 0;
				if ((Background.playMode & 0x4) != 0x0) {
					GameStage.levelIndex = Background.currentIndex;
					GameStage.lives = 3;
				}
				else if ((Background.playMode & 0x8) != 0x0) {
					GameStage.levelIndex = GameStage.savedLevel;
					GameStage.lives = GameStage.savedLives;
					GameStage.totalScore = GameStage.savedTotal;
				}
				else {
					GameStage.levelIndex = 0;
					GameStage.lives = 3;
					GameStage.totalScore = 0;
					GameStage.savedLevel = 0;
					RecordStoreManager.saveData(2);
				}
				// loadSprites reads levelIndex, so it must follow the level choice above.
				loadSprites();
				Background.pendingState = 1;
				AppState.setState(100);
				break;
			}
			case 1: {
				// In the 0x4 mode every attempt at a level starts with 3 lives.
				if ((Background.playMode & 0x4) != 0x0) {
					GameStage.lives = 3;
				}
				Draw.clearSparks();
				// Past the last level the final screen is shown instead of building a level.
				if (GameStage.levelIndex >= GameStage.levelCount) {
					AppState.setState(9);
				}
				else {
					initLevel();
				}
				SoundManager.stopSound();
				loadSprites();
				Draw.loadImageSet();
				SoundManager.playSound((byte)1, false);
				break;
			}
			case 2: {
				GameStage.phase = 0;
				break;
			}
			case 6: {
				SoundManager.stopSound();
				SoundManager.playSound((byte)3, false);
				startDeath();
				break;
			}
			case 5: {
				SoundManager.stopSound();
				SoundManager.playSound((byte)3, false);
				break;
			}
			case 3: {
				SoundManager.playSound((byte)6, false);
				break;
			}
			case 4: {
				// Bonuses of 500 per second left and 500 per percent above the target. With 30 s
				// left and completion 74 against a target of 70, 15000 + 2000 = 17000 is added.
				GameStage.score += GameStage.timeLeft * 500;
				GameStage.score += (GameStage.completion - GameStage.levelData[GameStage.levelIndex][11]) * 500;
				// In the 0x4 single-level mode the score stays out of the running total and the
				// resume point.
				if ((Background.playMode & 0x4) == 0x0) {
					GameStage.totalScore += GameStage.score;
				}
				if ((Background.playMode & 0x4) == 0x0) {
					GameStage.savedLevel = GameStage.levelIndex + 1;
					GameStage.savedLives = GameStage.lives;
					GameStage.savedTotal = GameStage.totalScore;
				}
				// Per-level record, kept in every mode.
				if (GameStage.score > Background.recordPoints[GameStage.levelIndex]) {
					Background.recordPoints[GameStage.levelIndex] = GameStage.score;
				}
				RecordStoreManager.saveData(2);
				SoundManager.stopSound();
				SoundManager.playSound((byte)2, false);
				break;
			}
			case 9: {
				SoundManager.stopSound();
				SoundManager.playSound((byte)4, true);
				// Best total across a whole run.
				if (GameStage.totalScore > Background.bestTotal) {
					Background.bestTotal = GameStage.totalScore;
				}
				// After the last level the resume point goes back to level 0.
				GameStage.savedLevel = 0;
				RecordStoreManager.saveData(2);
				break;
			}
			case 8: {
				Animation.startMenu(72, 160, 0, 0, true, true, 0, 255);
				break;
			}
			case 10: {
				Animation.startMenu(127, 160, 0, 0, true, true, 0, 255);
				break;
			}
			case 11: {
				Animation.startMenu(128, 160, 1, 0, true, true, 0, 255);
				break;
			}
		}
	}
	
	//=========================================================
	//     Level & Initialization
	//=========================================================+
	
	static {
		GameStage.recordCount = 0;
	}
	public static int recordCount;
	
	
	/**
	 * Lays out the board for levelIndex and resets all per-level state; enterState calls it each
	 * time state 1 starts a level.
	 */
	private static void initLevel() {
		GameStage.boardWidth = 230;
		// The width is cut to a multiple of 12, for 12 cell columns, and of 4, the step size. 230
		// becomes 228, so cellW is 19; the +1 then puts the right edge at originX + 228, on the
		// 4-pixel grid the head moves on.
		while (GameStage.boardWidth % 12 != 0 || GameStage.boardWidth % 4 != 0) {
			--GameStage.boardWidth;
		}
		GameStage.cellW = GameStage.boardWidth / 12;
		++GameStage.boardWidth;
		GameStage.originX = (240 - GameStage.boardWidth) / 2;



		// Same for the height with 15 rows, so it ends as a multiple of 60 before the +1.
		GameStage.boardHeight = 320 - GameStage.margin * 2;
		while (GameStage.boardHeight % 15 != 0 || GameStage.boardHeight % 4 != 0) {
			--GameStage.boardHeight;
		}
		GameStage.cellH = GameStage.boardHeight / 15;
		++GameStage.boardHeight;
		// Centres the board between Draw.metrics[1] pixels at the top and Draw.metrics[0] pixels
		// at the bottom.
		GameStage.originY = Draw.metrics[1] + (320 - Draw.metrics[0] - Draw.metrics[1] - GameStage.boardHeight) / 2;
		// scoreLineY is halfway down the band above the board. completionY is the y
		// of the completion text in drawHud.
		GameStage.scoreLineY = GameStage.originY / 2;
		GameStage.completionY = (320 + (320 - GameStage.originY - GameStage.cellH)) / 2;
		// The starting outline is the board's border, run from bottom-left to the right, then up,
		// left and down; entries 4 and 5 repeat entries 0 and 1 as wrap copies.
		GameStage.pathX[0] = 0;
		GameStage.pathY[0] = (short)(GameStage.boardHeight - 1);
		GameStage.pathX[1] = (short)(GameStage.boardWidth - 1);
		GameStage.pathY[1] = (short)(GameStage.boardHeight - 1);
		GameStage.pathX[2] = (short)(GameStage.boardWidth - 1);
		GameStage.pathY[2] = 0;
		GameStage.pathX[3] = 0;
		GameStage.pathY[3] = 0;
		GameStage.pathX[4] = 0;
		GameStage.pathY[4] = (short)(GameStage.boardHeight - 1);
		GameStage.pathX[5] = (short)(GameStage.boardWidth - 1);
		GameStage.pathY[5] = (short)(GameStage.boardHeight - 1);
		GameStage.pathLen = 4;



		// Runs to pathLen + 2 so the wrap copies are offset along with the corners.
		for (int i = 0; i < GameStage.pathLen + 2; ++i) {
			GameStage.pathX[i] += GameStage.originX;
			GameStage.pathY[i] += GameStage.originY;
		}
		computeDirections(GameStage.pathX, GameStage.pathY, GameStage.pathDir, GameStage.pathLen);



		// -1 matches no segment, so the first canMove call measures its segment's bounds.
		GameStage.lastSegment = -1;
		GameStage.cutOpen = false;
		// For the starting border this is 228 * (boardHeight - 1), the product of the distances
		// between opposite corners.
		GameStage.startArea = computePathArea();
		GameStage.area = GameStage.startArea;
		GameStage.completion = 0;



		// The head starts at the bottom-left corner on segment 0. Phase 4 keeps movePlayer idle
		// until enterState for state 2 sets phase 0.
		GameStage.headX = GameStage.pathX[0];
		GameStage.headY = GameStage.pathY[0];
		GameStage.headIndex = 0;
		GameStage.phase = 4;
		GameStage.stepSize = 4;
		GameStage.heading = 0;
		// 112 is the no-key marker for inputDir; LevelBuffers.directions uses the same value to end a
		// finished cut.
		GameStage.inputDir = 112;
		GameStage.stepsStraight = 0;
		GameStage.score = 0;
		// Column 12 is the time limit in seconds; updateGame recounts it each tick in state 2.
		GameStage.timeLeft = GameStage.levelData[GameStage.levelIndex][12];
		GameStage.startTime = 0L;
		GameStage.fastTicks = 0;
		GameStage.freezeTicks = 0;
		GameStage.levelCleared = false;
		GameStage.gameOver = false;



		for (int i = 0; i < 5; ++i) {
			GameStage.pestActive[i] = false;
		}
		GameStage.pestCount = 0;



		for (int i = 0; i < 3; ++i) {
			GameStage.enemyActive[i] = false;
		}
		GameStage.activeEnemies = 0;



		for (int i = 0; i < 3; ++i) {
			GameStage.powerActive[i] = false;
		}



		// Column 0 picks the difficultyTable row: levels 0 to 5 use row 0, 6 to 11 row 1, 12 to 17
		// row 2.
		GameStage.difficulty = GameStage.levelData[GameStage.levelIndex][0];
		GameStage.speedBase = GameStage.difficultyTable[GameStage.difficulty][0];
		GameStage.spiralRange = GameStage.difficultyTable[GameStage.difficulty][1];
		GameStage.turnRange = GameStage.difficultyTable[GameStage.difficulty][2];
		GameStage.enemyStep = Math.max(1, GameStage.difficultyTable[GameStage.difficulty][3]);



		// Cell grid coordinates become pixels at cellW per column and cellH per row. A level whose
		// arrays were never loaded has a null cellCols, and the catch leaves it with no cells.
		GameStage.cellCount = 0;
		try {
			for (int i = 0; i < GameStage.cellCols[GameStage.levelIndex].length; ++i) {
				GameStage.cellX[i] = GameStage.originX + GameStage.cellCols[GameStage.levelIndex][i] * GameStage.cellW;
				GameStage.cellY[i] = GameStage.originY + GameStage.cellRows[GameStage.levelIndex][i] * GameStage.cellH;
				GameStage.cellAlive[i] = true;
				GameStage.cellState[i] = -10;
				++GameStage.cellCount;
			}
		}
		catch (Exception ex) {}
		// The first pest goes in the board centre, inside the starting border, and takes slot 0,
		// the pest applyMove keeps on the retained side.
		spawnPest(GameStage.levelData[GameStage.levelIndex][1], true);
		// Extra pests at random spots; spawnPest may still refuse any of them at the cap.
		for (int i = 0; i < GameStage.levelData[GameStage.levelIndex][4]; ++i) {
			spawnPest(GameStage.levelData[GameStage.levelIndex][2], false);
		}



		// Timers are only armed below the caps, the same tests advanceWorld makes before counting
		// them down.
		if (GameStage.pestCount - 1 < GameStage.levelData[GameStage.levelIndex][3]) {
			resetPestSpawnTimer();
		}
		if (GameStage.activeEnemies - 1 < GameStage.levelData[GameStage.levelIndex][7]) {
			resetEnemySpawnTimer();
			if (GameStage.levelData[GameStage.levelIndex][8] != 0) {
				// With columns 9 and 10 at 10 and 20 units the timer starts between 10 and 20
				// units; this turns it into 2 units plus a quarter of that.
				GameStage.enemySpawnTimer = AppState.unit * 2 + GameStage.enemySpawnTimer / 4;
			}
		}
		resetPowerupTimer();
		GameStage.menuMode = 0;
	}
	
	/**
	 * Reads q_stg.txt into cellCols/cellRows. Each level is 15 rows of 12 characters where 'B'
	 * marks a cell, the same 12 by 15 grid initLevel sizes cellW and cellH for.
	 */
	public static void loadStages() {
		// Scratch lists for one level. More than 20 'B' cells in a level would throw, and the
		// catch then ends loading, leaving that level and the later ones without arrays.
		final int[] startCol = new int[20];
		final int[] startRow = new int[20];
		final InputStream stream = EtchASketch.midlet.getClass().getResourceAsStream("q_stg.txt");
		final DataInputStream data = new DataInputStream(stream);
		try {
			for (int lvl = 0; lvl < GameStage.levelCount; ++lvl) {
				int cellCount = 0;
				for (int row = 0; row < 15; ++row) {
					for (int col = 0; col < 12; ++col) {
						if ((char)data.readByte() == 'B') {
							startRow[cellCount] = row;
							startCol[cellCount] = col;
							++cellCount;
						}
					}
					// Skips the two bytes that follow each row of 12 characters.
					data.readShort();
				}
				GameStage.cellCols[lvl] = new int[cellCount];
				GameStage.cellRows[lvl] = new int[cellCount];
				for (int m = 0; m < cellCount; ++m) {
					GameStage.cellCols[lvl][m] = startCol[m];
					GameStage.cellRows[lvl][m] = startRow[m];
				}
				// Skips up to and including the next line-feed byte, which separates levels.
				while (data.readByte() != 10) {}
			}
		}
		catch (Exception ex) {}
		try {
			stream.close();
		}
		catch (Exception ex2) {}
	}
	
	/**
	 * Column 5 units plus a random part of the span up to column 6 units.
	 */
	private static void resetPestSpawnTimer() {
		GameStage.pestSpawnTimer = GameStage.levelData[GameStage.levelIndex][5] * AppState.unit + InputKeys.randomInt(GameStage.levelData[GameStage.levelIndex][6] * AppState.unit - GameStage.levelData[GameStage.levelIndex][5] * AppState.unit);
	}
	
	/**
	 * Column 9 units plus a random part of the span up to column 10 units.
	 */
	private static void resetEnemySpawnTimer() {
		GameStage.enemySpawnTimer = GameStage.levelData[GameStage.levelIndex][9] * AppState.unit + InputKeys.randomInt(GameStage.levelData[GameStage.levelIndex][10] * AppState.unit - GameStage.levelData[GameStage.levelIndex][9] * AppState.unit);
	}
	
	/**
	 * 15 units plus a random part of a 5-unit span.
	 */
	private static void resetPowerupTimer() {
		GameStage.powerupTimer = 15 * AppState.unit + InputKeys.randomInt(20 * AppState.unit - 15 * AppState.unit);
	}
	
	/**
	 * Registers the images for play: fixed sprites, a group chosen by levelIndex % 3, and the
	 * background picked by levelIndex / 3.
	 */
	public static void loadSprites() {
		Draw.beginImageSet();
		Draw.loadImage(1);
		Draw.loadImageWithPalette(1, new byte[] { -1, 0 });
		Draw.loadImage(13);
		Draw.loadImageWithPalette(13, new byte[] { -1, 1 });
		Draw.loadImage(5);
		Draw.loadImage(7);
		// On the results screen, state 4, the group-specific images are not loaded.
		if (AppState.state != 4) {
			if (GameStage.levelIndex % 3 == 0) {
				Draw.loadImage(9);
			}
			else if (GameStage.levelIndex % 3 == 1) {
				Draw.loadImage(25);
				Draw.loadImage(26);
			}
			else {
				Draw.loadImage(24);
				Draw.loadImage(8);
			}
		}
		Draw.loadImage(6);
		Draw.loadImage(20);
		Draw.loadImage(21);
		Draw.loadImage(32);
		// The background sprite is 65 for levels 0 to 2, falling by one per group to 60 for levels
		// 15 to 17; drawBackground draws the same id.
		Draw.loadImage(Draw.spriteInfo[60 + (5 - GameStage.levelIndex / 3)][0]);
	}
	
	/**
	 * Writes the direction of the edge from vertex k to k+1, the last edge closing back to vertex
	 * 0. Codes are 0 +x, 1 -x, 2 -y, 3 +y, so bit 0x2 marks a vertical edge and XOR 1 reverses
	 * one. Any change in x counts as horizontal, and a zero-length edge gets 2.
	 */
	private static void computeDirections(final short[] xs, final short[] ys, final byte[] dirs, final int n) {
		int idx = 0;
		int next = 1;
		for (int k = 0; k < n; ++k) {
			if (xs[idx] == xs[next]) {
				if (ys[idx] < ys[next]) {
					dirs[k] = 3;
				}
				else {
					dirs[k] = 2;
				}
			}
			else if (xs[idx] < xs[next]) {
				dirs[k] = 0;
			}
			else {
				dirs[k] = 1;
			}
			++idx;
			++next;
			if (next >= n) {
				next = 0;
			}
		}
	}
	
	/**
	 * Shoelace sum over vertices 1 to pathLen with neighbours k-1 and k+1, which reaches the wrap
	 * copy at pathLen+1, so those copies must be current. For the starting border the sum is -2 *
	 * 228 * (boardHeight - 1); negating and halving gives the positive area.
	 */
	private static int computePathArea() {
		int sum = 0;
		int curIdx = 1;
		int nextIdx = 2;
		int prevIdx = 0;
		for (int k = 1; k <= GameStage.pathLen; ++k) {
			sum += GameStage.pathX[curIdx] * (GameStage.pathY[nextIdx] - GameStage.pathY[prevIdx]);
			++curIdx;
			++nextIdx;
			++prevIdx;
		}
		return -sum >> 1;
	}
	
	/**
	 * Per-tick driver. It handles the pause overlays first and returns while one is open;
	 * otherwise it advances the world in the playing states and reads keys on the result and
	 * prompt screens.
	 */
	public static void updateGame() {
		if (GameStage.menuMode == 0) {
			// Key 6 opens the pause menu while playing.
			if (InputKeys.isPressed((byte)6, true)) {
				pauseGame();
			}
		}
		else if (InputKeys.isPressed((byte)6, true)) {
			GameStage.menuMode = 0;
			AppState.pausedTime += System.currentTimeMillis() - GameStage.pauseStart;
		}
		else if (GameStage.menuMode == 1) {
			Menu.update();
			if (Menu.selected) {
				// Item 0 resumes and item 2 asks to quit; any other item is deselected, so the
				// menu stays open.
				switch (Menu.selectedIndex) {
					case 0: {
						GameStage.menuMode = 0;
						AppState.pausedTime += System.currentTimeMillis() - GameStage.pauseStart;
						break;
					}
					case 2: {
						GameStage.menuMode = 2;
						Animation.startMenu(131, 160, 1, 0, false, true, 0, 255);
						break;
					}
					default: {
						Menu.selected = false;
						break;
					}
				}
			}
			else if (Menu.changed && Menu.selectedIndex == 1) {
				if (Menu.values[Menu.selectedIndex] == 0) {
					SoundManager.soundEnabled = true;
				}
				else {
					SoundManager.soundEnabled = false;
				}
				RecordStoreManager.saveData(0);
			}
		}
		else if (GameStage.menuMode == 2) {
			Animation.updateMenuInput();
			if (Animation.menuCancel) {
				GameStage.menuMode = 0;
				AppState.pausedTime += System.currentTimeMillis() - GameStage.pauseStart;
			}
			// A confirmed quit leaves through the state 100 transition to pending state 70.
			if (Animation.menuOk) {
				Background.pendingState = 70;
				AppState.setState(100);
			}
		}
		// With an overlay open the world does not advance.
		if (GameStage.menuMode != 0) {
			return;
		}
		switch (AppState.state) {
			case 1: {
				// The intro shows for 2 s while the world already runs; movePlayer stays idle in
				// phase 4.
				if (AppState.elapsedMillis() > 2000L) {
					AppState.setState(2);
				}
				advanceWorld();
				break;
			}
			case 2: {
				// E.g. a 120 s limit, 50000 ms elapsed and startTime 15000 give 120 - 35 = 85
				// seconds left.
				GameStage.timeLeft = (int)(GameStage.levelData[GameStage.levelIndex][12] - (AppState.elapsedMillis() - GameStage.startTime) / 1000L);
				if (GameStage.timeLeft <= 0) {
					GameStage.timeLeft = 0;
					AppState.setState(6);
				}
				advanceWorld();
				break;
			}
			case 3: {
				advanceWorld();
				// Reaching the target sets levelCleared, which kills every pest. The result screen waits
				// until slot 0 finishes its 20-tick death.
				if (!GameStage.pestActive[0]) {
					GameStage.bestScore = Background.recordPoints[GameStage.levelIndex];
					AppState.setState(4);
				}
				break;
			}
			case 4: {
				// Key 4 or 5 only counts after 2 s on the results screen.
				if ((InputKeys.isPressed((byte)4, true) || InputKeys.isPressed((byte)5, true)) && AppState.elapsedMillis() > 2000L) {
					if (GameStage.score > Background.recordPoints[GameStage.levelIndex]) {
						Background.recordPoints[GameStage.levelIndex] = GameStage.score;
					}
					// In the 0x4 mode the level is not advanced and the retry prompt follows.
					if ((Background.playMode & 0x4) != 0x0) {
						AppState.setState(8);
					}
					else {
						++GameStage.levelIndex;
						GameStage.savedLevel = GameStage.levelIndex;
						GameStage.savedLives = GameStage.lives;
						GameStage.savedTotal = GameStage.totalScore;
						RecordStoreManager.saveData(2);
						if (GameStage.levelIndex >= GameStage.levelCount) {
							AppState.setState(9);
						}
						else if (GameStage.levelIndex % 3 == 0) {
							AppState.setState(40);
						}
						else {
							AppState.setState(1);
						}
					}
					break;
				}
				break;
			}
			case 6: {
				// tickCount >= 20 lets the death effect from startDeath finish. Lives for a
				// timeout are taken here.
				if (AppState.elapsedMillis() > 3000L && GameStage.tickCount >= 20) {
					if (GameStage.lives > 0) {
						--GameStage.lives;
						AppState.setState(1);
					}
					else {
						GameStage.gameOver = true;
						if ((Background.playMode & 0x4) == 0x0) {
							AppState.setState(10);
						}
						else {
							AppState.setState(5);
						}
					}
				}
				advanceWorld();
				break;
			}
			case 5: {
				// Leaves after 2.5 s, or on key 4 or 5 once 0.5 s have passed.
				if (AppState.elapsedMillis() > 2500L || (AppState.elapsedMillis() > 500L && (InputKeys.isPressed((byte)4, true) || InputKeys.isPressed((byte)5, true)))) {
					if ((Background.playMode & 0x4) != 0x0) {
						AppState.setState(8);
					}
					else {
						Background.pendingState = 70;
						AppState.setState(100);
					}
				}
				advanceWorld();
				break;
			}
			case 8: {
				if (AppState.elapsedMillis() > 500L) {
					Animation.updateMenuInput();
				}
				if (Animation.menuOk) {
					AppState.setState(1);
					break;
				}
				if (Animation.menuCancel) {
					Background.pendingState = 76;
					AppState.setState(100);
					break;
				}
				break;
			}
			// Continue prompt: OK moves to the second confirmation, cancel to game over.
			case 10: {
				if (AppState.elapsedMillis() > 500L) {
					Animation.updateMenuInput();
				}
				if (Animation.menuOk) {
					AppState.setState(11);
					break;
				}
				if (Animation.menuCancel) {
					AppState.setState(5);
					break;
				}
				break;
			}
			case 11: {
				if (AppState.elapsedMillis() > 500L) {
					Animation.updateMenuInput();
				}
				// Continuing costs half the combined total: a total of 40000 plus 10000 scored
				// this level gives 25000, and lives go back to 3.
				if (Animation.menuOk) {
					GameStage.totalScore += GameStage.score;
					GameStage.totalScore /= 2;
					GameStage.lives = 3;
					AppState.setState(1);
					break;
				}
				if (Animation.menuCancel) {
					AppState.setState(10);
					break;
				}
				break;
			}
			case 9: {
				// The final screen waits 1.5 s before key 4 or 5 returns through state 100.
				if (AppState.elapsedMillis() > 1500L && (InputKeys.isPressed((byte)4, true) || InputKeys.isPressed((byte)5, true))) {
					Background.pendingState = 70;
					AppState.setState(100);
					break;
				}
				break;
			}
		}
	}
	
	/**
	 * Opens the pause menu except on the prompt, final and game-over screens, and records when the
	 * pause began.
	 */
	public static void pauseGame() {
		if (AppState.state == 8 || AppState.state == 9 || AppState.state == 10 || AppState.state == 11 || AppState.state == 5) {
			return;
		}
		GameStage.menuMode = 1;
		Animation.drawMenu(Animation.menuItems);
		GameStage.pauseStart = System.currentTimeMillis();
	}
	
	/**
	 * One world tick. The player always moves; pests, enemies, their spawns and the powerup timer
	 * run only when no freeze is active, and otherwise the freeze counts down.
	 */
	private static void advanceWorld() {
		movePlayer();
		if (GameStage.freezeTicks == 0) {
			// Counted down only while below the cap, so at the cap the timer holds its value.
			if (GameStage.pestCount - 1 < GameStage.levelData[GameStage.levelIndex][3]) {
				--GameStage.pestSpawnTimer;
			}
			// A failed spawn leaves pestSpawnTimer at or below zero, so it retries every tick until a
			// spot inside the outline turns up.
			if (GameStage.pestSpawnTimer <= 0 && spawnPest(GameStage.levelData[GameStage.levelIndex][2], false)) {
				resetPestSpawnTimer();
			}
			movePests();
			if (GameStage.activeEnemies - 1 < GameStage.levelData[GameStage.levelIndex][7]) {
				--GameStage.enemySpawnTimer;
			}
			if (GameStage.enemySpawnTimer <= 0 && spawnEnemy()) {
				resetEnemySpawnTimer();
			}
			moveEnemies();
			// powerupTimer restarts even when spawnPowerup places nothing.
			--GameStage.powerupTimer;
			if (GameStage.powerupTimer <= 0) {
				spawnPowerup();
				resetPowerupTimer();
			}
		}
		else {
			--GameStage.freezeTicks;
		}
	}
	
	/**
	 * Starts the 20-tick death effect. It only sets phase 3; the life is taken when tickCount
	 * reaches 20, in movePlayer or, for a timeout, in updateGame state 6.
	 */
	private static void startDeath() {
		SoundManager.playSound((byte)5, false);
		GameStage.phase = 3;
		GameStage.leavesOutline = false;
		GameStage.stepsStraight = 0;
		GameStage.tickCount = 1;
	}
	
	/**
	 * Phases: 0 on the outline, 1 drawing a cut, 2 retracing it, 3 dying, 4 waiting to start, 5
	 * level won. During a cut, LevelBuffers holds legs: positions[k] is the start of leg k,
	 * directions[k] its direction, and positions[count] the live tip. A count of -1 or 0 means no cut.
	 */
	private static void movePlayer() {
		short moveX = 0;
		short moveY = 0;
		if (GameStage.levelCleared) {
			return;
		}
		// Dying: after 20 ticks a life is spent, a pending cut is dropped and the head goes back
		// to the cut's start. With no lives left the game-over flow begins. In state 6 the timeout
		// path in updateGame does this instead.
		if (GameStage.phase == 3) {
			++GameStage.tickCount;
			if (GameStage.tickCount == 20 && AppState.state != 6) {
				if (GameStage.lives > 0) {
					--GameStage.lives;
					if (GameStage.cutOpen) {
						GameStage.headX = LevelBuffers.positionsX[0];
						GameStage.headY = LevelBuffers.positionsY[0];
					}
					GameStage.phase = 0;
					LevelBuffers.count = -1;
					GameStage.cutOpen = false;
				}
				else {
					GameStage.gameOver = true;
					if ((Background.playMode & 0x4) == 0x0) {
						AppState.setState(10);
					}
					else {
						AppState.setState(5);
					}
				}
			}
		}
		else if (GameStage.phase == 0 || GameStage.phase == 1 || GameStage.phase == 2) {
			final byte prevDir = GameStage.inputDir;
			GameStage.inputDir = 112;
			// fastTicks is spent one per tick while the double step lasts.
			if (GameStage.fastTicks == 0) {
				GameStage.stepSize = 4;
			}
			else {
				GameStage.stepSize = 8;
				--GameStage.fastTicks;
			}
			if (Background.cheatEnabled && InputKeys.isPressed((byte)7, true)) {
				AppState.setState(4);
				return;
			}
			// Key 4 switches between drawing and retracing a cut; on the outline it does nothing.
			if (InputKeys.isPressed((byte)4, true)) {
				if (GameStage.phase != 0) {
					if (GameStage.phase == 1) {
						GameStage.phase = 2;
					}
					else if (GameStage.phase == 2) {
						GameStage.phase = 1;
					}
				}
			}
			else if (GameStage.phase != 2) {
				// Direction keys are read in the order left, right, up, down, so only one axis
				// moves per tick. They are ignored while retracing.
				if (InputKeys.isPressed((byte)2, false)) {
					moveX = (short)-GameStage.stepSize;
					GameStage.inputDir = 1;
				}
				else if (InputKeys.isPressed((byte)3, false)) {
					moveX = GameStage.stepSize;
					GameStage.inputDir = 0;
				}
				else if (InputKeys.isPressed((byte)0, false)) {
					moveY = (short)-GameStage.stepSize;
					GameStage.inputDir = 2;
				}
				else if (InputKeys.isPressed((byte)1, false)) {
					moveY = GameStage.stepSize;
					GameStage.inputDir = 3;
				}
			}
			// A tick with no key sets inputDir to 112, so the first tick of any press differs from
			// it and gets stepsStraight 0.
			if (prevDir == GameStage.inputDir) {
				++GameStage.stepsStraight;
			}
			else {
				GameStage.stepsStraight = 0;
			}
			// Retracing moves two steps per tick back along the newest leg. When the head reaches
			// that leg's start the leg is dropped. Reaching the cut's start returns the head to
			// the outline at cutStartSeg.
			if (GameStage.phase == 2) {
				for (int m = 0; m < 2; ++m) {
					// count is at least 1 here, since phase 2 is only reached from phase 1.
					switch (LevelBuffers.directions[LevelBuffers.count - 1]) {
						case 0: {
							GameStage.headX -= GameStage.stepSize;
							break;
						}
						case 1: {
							GameStage.headX += GameStage.stepSize;
							break;
						}
						case 2: {
							GameStage.headY += GameStage.stepSize;
							break;
						}
						case 3: {
							GameStage.headY -= GameStage.stepSize;
							break;
						}
					}
					LevelBuffers.positionsX[LevelBuffers.count] = GameStage.headX;
					LevelBuffers.positionsY[LevelBuffers.count] = GameStage.headY;
					if (GameStage.headX == LevelBuffers.positionsX[LevelBuffers.count - 1] && GameStage.headY == LevelBuffers.positionsY[LevelBuffers.count - 1]) {
						if (LevelBuffers.count == 1) {
							GameStage.headIndex = GameStage.cutStartSeg;
							GameStage.cutOpen = false;
							LevelBuffers.count = -1;
							GameStage.stepsStraight = 0;
							GameStage.phase = 0;
							return;
						}
						--LevelBuffers.count;
					}
				}
			}
			else {
				// No key this tick: the head stays put.
				if (GameStage.inputDir == 112) {
					return;
				}
				GameStage.heading = GameStage.inputDir;
				final short newX = (short)(GameStage.headX + moveX);
				final short newY = (short)(GameStage.headY + moveY);
				boolean allowed = true;
				GameStage.leavesOutline = false;
				// A step landing inside or on the border of a live cell's box is refused in every
				// phase.
				for (int k = 0; k < GameStage.cellCount; ++k) {
					if (GameStage.cellAlive[k] && newX >= GameStage.cellX[k] && newX <= GameStage.cellX[k] + GameStage.cellW && newY >= GameStage.cellY[k] && newY <= GameStage.cellY[k] + GameStage.cellH) {
						allowed = false;
						break;
					}
				}
				if (!allowed) {
					return;
				}
				if (GameStage.phase == 0) {
					final int nextIdx = (GameStage.headIndex + 1) % GameStage.pathLen;
					// onH is true when the current segment is horizontal.
					final boolean onH = (GameStage.pathDir[GameStage.headIndex] & 0x2) == 0x0;
					if (allowed = canMove(GameStage.headIndex, newX, newY, GameStage.stepsStraight == 0)) {
						// Reaching the next corner hands the head to the next segment, and the
						// step is checked again against that segment.
						if ((onH && newX == GameStage.pathX[nextIdx]) || (!onH && newY == GameStage.pathY[nextIdx])) {
							GameStage.headIndex = nextIdx;
							allowed = canMove(GameStage.headIndex, newX, newY, GameStage.stepsStraight == 0);
						}
						else if (((onH && GameStage.headX == GameStage.pathX[GameStage.headIndex]) || (!onH && GameStage.headY == GameStage.pathY[GameStage.headIndex])) && (allowed = canMove((GameStage.headIndex + GameStage.pathLen - 1) % GameStage.pathLen, newX, newY, GameStage.stepsStraight == 0)) && ((onH && newY != GameStage.pathY[nextIdx]) || (!onH && newX != GameStage.pathX[nextIdx]))) {
							GameStage.headIndex = (GameStage.headIndex + GameStage.pathLen - 1) % GameStage.pathLen;
						}
						// canMove set leavesOutline, so this step leaves the outline. The start point,
						// its segment and the first direction open the cut, and the same tick
						// continues in phase 1.
						if (GameStage.leavesOutline) {
							GameStage.cutStartSeg = GameStage.headIndex;
							LevelBuffers.positionsX[0] = GameStage.headX;
							LevelBuffers.positionsY[0] = GameStage.headY;
							LevelBuffers.directions[0] = GameStage.inputDir;
							LevelBuffers.count = 1;
							GameStage.phase = 1;
							GameStage.cutOpen = true;
						}
					}
				}
				if (!allowed) {
					return;
				}
				if (GameStage.phase == 1) {
					// Reversing straight back along the newest leg is refused.
					if (GameStage.inputDir == (LevelBuffers.directions[LevelBuffers.count - 1] ^ 0x1)) {
						allowed = false;
					}
					else if (LevelBuffers.count >= 2) {
						// The tip may not land on any earlier leg that runs across the move
						// direction. The newest leg is skipped because the tip moves along or away
						// from it.
						for (int k = 0; k < LevelBuffers.count - 1 && allowed; ++k) {
							if ((LevelBuffers.directions[k] & 0x2) != (GameStage.inputDir & 0x2)) {
								if ((GameStage.inputDir & 0x2) == 0x0) {
									if (newX == LevelBuffers.positionsX[k]) {
										if (LevelBuffers.directions[k] == 2 && newY <= LevelBuffers.positionsY[k] && newY >= LevelBuffers.positionsY[k + 1]) {
											allowed = false;
										}
										else if (LevelBuffers.directions[k] == 3 && newY >= LevelBuffers.positionsY[k] && newY <= LevelBuffers.positionsY[k + 1]) {
											allowed = false;
										}
									}
								}
								else if (newY == LevelBuffers.positionsY[k]) {
									if (LevelBuffers.directions[k] == 1 && newX <= LevelBuffers.positionsX[k] && newX >= LevelBuffers.positionsX[k + 1]) {
										allowed = false;
									}
									else if (LevelBuffers.directions[k] == 0 && newX >= LevelBuffers.positionsX[k] && newX <= LevelBuffers.positionsX[k + 1]) {
										allowed = false;
									}
								}
							}
						}
					}
					if (!allowed) {
						return;
					}
					// A turn closes the current leg at the head and opens a new one. Either way
					// the entry at count is the live tip.
					if (GameStage.inputDir != LevelBuffers.directions[LevelBuffers.count - 1]) {
						LevelBuffers.positionsX[LevelBuffers.count] = GameStage.headX;
						LevelBuffers.positionsY[LevelBuffers.count] = GameStage.headY;
						LevelBuffers.directions[LevelBuffers.count] = GameStage.inputDir;
						++LevelBuffers.count;
						LevelBuffers.positionsX[LevelBuffers.count] = newX;
						LevelBuffers.positionsY[LevelBuffers.count] = newY;
					}
					else {
						LevelBuffers.positionsX[LevelBuffers.count] = newX;
						LevelBuffers.positionsY[LevelBuffers.count] = newY;
					}
					boolean hitEdge = false;
					int seg;
					// Looks for an outline edge crossing the move direction that the new tip lands
					// on; seg is left on that edge when found.
					for (seg = 0; seg < GameStage.pathLen; ++seg) {
						final int edgeIdx = (seg + 1) % GameStage.pathLen;
						if ((GameStage.pathDir[seg] & 0x2) != (GameStage.inputDir & 0x2)) {
							if ((GameStage.inputDir & 0x2) == 0x0) {
								if (newX == GameStage.pathX[seg]) {
									if (GameStage.pathDir[seg] == 2 && newY <= GameStage.pathY[seg] && newY >= GameStage.pathY[edgeIdx]) {
										hitEdge = true;
										break;
									}
									if (GameStage.pathDir[seg] == 3 && newY >= GameStage.pathY[seg] && newY <= GameStage.pathY[edgeIdx]) {
										hitEdge = true;
										break;
									}
								}
							}
							else if (newY == GameStage.pathY[seg]) {
								if (GameStage.pathDir[seg] == 1 && newX <= GameStage.pathX[seg] && newX >= GameStage.pathX[edgeIdx]) {
									hitEdge = true;
									break;
								}
								if (GameStage.pathDir[seg] == 0 && newX >= GameStage.pathX[seg] && newX <= GameStage.pathX[edgeIdx]) {
									hitEdge = true;
									break;
								}
							}
						}
					}
					// Closing the cut: the end point is stored with direction 112 as a terminator,
					// then applyMove rebuilds the outline from the cut's start segment and point
					// and the edge that was hit.
					if (hitEdge) {
						SoundManager.playSound((byte)7, false);
						LevelBuffers.positionsX[LevelBuffers.count] = newX;
						LevelBuffers.positionsY[LevelBuffers.count] = newY;
						LevelBuffers.directions[LevelBuffers.count] = 112;
						++LevelBuffers.count;
						applyMove(GameStage.cutStartSeg, LevelBuffers.positionsX[0], LevelBuffers.positionsY[0], seg, newX, newY);
					}
				}
				// After applyMove the head still moves onto the end point, which lies on the new
				// outline.
				if (allowed) {
					GameStage.headX = newX;
					GameStage.headY = newY;
				}
			}
		}
	}
	
	//=========================================================
	//     Movement & Collision
	//=========================================================+
	private static boolean canMove(final int segIdx, final int px, final int py, final boolean first) {
		boolean result = true;
		final int next = (segIdx + 1) % GameStage.pathLen;
		final int prev = (segIdx + GameStage.pathLen - 1) % GameStage.pathLen;
		final byte dir = GameStage.pathDir[segIdx];
		// Bounds are measured again whenever segIdx differs from lastSegment.
		if (GameStage.lastSegment != segIdx) {
			computeBounds(segIdx);
		}
		if ((dir & 0x2) == 0x0) {
			// Running past an end of the segment is refused on a held key, and also when the
			// neighbouring segment at that end runs in the direction checked here; any other such
			// step is a turn off the outline.
			if (px < GameStage.minX) {
				if (!first) {
					result = false;
				}
				else if (dir == 0 && GameStage.pathDir[prev] == 3) {
					result = false;
				}
				else if (dir == 1 && GameStage.pathDir[next] == 3) {
					result = false;
				}
				else {
					GameStage.leavesOutline = true;
				}
			}
			else if (px > GameStage.maxX) {
				if (!first) {
					result = false;
				}
				else if (dir == 0 && GameStage.pathDir[next] == 2) {
					result = false;
				}
				else if (dir == 1 && GameStage.pathDir[prev] == 2) {
					result = false;
				}
				else {
					GameStage.leavesOutline = true;
				}
			}
			// A perpendicular step from the segment's interior, away from both ends, leaves the
			// outline only on a fresh press whose bit is clear in dirBits[dir]; otherwise it is
			// refused.
			if (py != GameStage.pathY[next] && px != GameStage.minX && px != GameStage.maxX) {
				if (first && (GameStage.dirBits[dir] & 1 << GameStage.inputDir) == 0x0) {
					GameStage.leavesOutline = true;
				}
				else {
					result = false;
				}
			}
		}
		else {
			// Vertical segments follow the same rules with the axes swapped.
			if (py < GameStage.minY) {
				if (!first) {
					result = false;
				}
				else if (dir == 3 && GameStage.pathDir[prev] == 1) {
					result = false;
				}
				else if (dir == 2 && GameStage.pathDir[next] == 1) {
					result = false;
				}
				else {
					GameStage.leavesOutline = true;
				}
			}
			else if (py > GameStage.maxY) {
				if (!first) {
					result = false;
				}
				else if (dir == 3 && GameStage.pathDir[next] == 0) {
					result = false;
				}
				else if (dir == 2 && GameStage.pathDir[prev] == 0) {
					result = false;
				}
				else {
					GameStage.leavesOutline = true;
				}
			}
			if (px != GameStage.pathX[next] && py != GameStage.minY && py != GameStage.maxY) {
				if (first && (GameStage.dirBits[dir] & 1 << GameStage.inputDir) == 0x0) {
					GameStage.leavesOutline = true;
				}
				else {
					result = false;
				}
			}
		}
		return result;
	}
	
	//=========================================================
	//     Collision Detection Helper
	//=========================================================+
	private static void computeBounds(final int segIdx) {
		final int next = (segIdx + 1) % GameStage.pathLen;
		if ((GameStage.pathDir[segIdx] & 0x2) == 0x0) {
			if (GameStage.pathX[segIdx] < GameStage.pathX[next]) {
				GameStage.minX = GameStage.pathX[segIdx];
				GameStage.maxX = GameStage.pathX[next];
				GameStage.minY = (GameStage.maxY = GameStage.pathY[segIdx]);
			}
			else {
				GameStage.minX = GameStage.pathX[next];
				GameStage.maxX = GameStage.pathX[segIdx];
				GameStage.minY = (GameStage.maxY = GameStage.pathY[segIdx]);
			}
		}
		else if (GameStage.pathY[segIdx] < GameStage.pathY[next]) {
			GameStage.minY = GameStage.pathY[segIdx];
			GameStage.maxY = GameStage.pathY[next];
			GameStage.minX = (GameStage.maxX = GameStage.pathX[segIdx]);
		}
		else {
			GameStage.minY = GameStage.pathY[next];
			GameStage.maxY = GameStage.pathY[segIdx];
			GameStage.minX = (GameStage.maxX = GameStage.pathX[segIdx]);
		}
	}
	
	/**
	 * Closes a cut: rebuilds the outline, scores and removes whatever was cut off, then reattaches
	 * enemies to the new outline. It must run while LevelBuffers still holds the finished cut.
	 */
	private static void applyMove(final int turnSeg, final int turnX, final int turnY, final int exitSeg, final short newX, final short newY) {
		final byte[] oldSegDir = new byte[3];
		// Before the rebuild, notes the old segment direction of each enemy walking the outline;
		// the kill test below needs it.
		for (int i = 0; i < 3; ++i) {
			if (GameStage.enemyActive[i] && GameStage.enemyRoute[i] < 0) {
				oldSegDir[i] = GameStage.pathDir[GameStage.enemySeg[i]];
			}
			else {
				oldSegDir[i] = -1;
			}
		}
		// The first candidate is kept when pest slot 0 lies inside it; otherwise the other side of
		// the cut is built.
		buildPath(turnSeg, turnX, turnY, exitSeg, newX, newY, false);
		if (!insideOutline(GameStage.pestX[0], GameStage.pestY[0], GameStage.nextPathX, GameStage.nextPathY, GameStage.nextPathDir, GameStage.nextPathLen)) {
			buildPath(turnSeg, turnX, turnY, exitSeg, newX, newY, true);
		}
		// The old outline arrays become the next scratch buffers.
		final short[] tmpX = GameStage.pathX;
		GameStage.pathX = GameStage.nextPathX;
		GameStage.nextPathX = tmpX;
		final short[] tmpY = GameStage.pathY;
		GameStage.pathY = GameStage.nextPathY;
		GameStage.nextPathY = tmpY;
		final byte[] tmpDir = GameStage.pathDir;
		GameStage.pathDir = GameStage.nextPathDir;
		GameStage.nextPathDir = tmpDir;
		GameStage.pathLen = GameStage.nextPathLen;
		// Refresh the wrap copies that computePathArea and movePests read.
		GameStage.pathX[GameStage.pathLen] = GameStage.pathX[0];
		GameStage.pathY[GameStage.pathLen] = GameStage.pathY[0];
		GameStage.pathX[GameStage.pathLen + 1] = GameStage.pathX[1];
		GameStage.pathY[GameStage.pathLen + 1] = GameStage.pathY[1];
		GameStage.area = computePathArea();
		// E.g. startArea 60000 and area 18000 give 42000 * 100 / 60000 = 70 percent.
		GameStage.completion = (GameStage.startArea - GameStage.area) * 100 / GameStage.startArea;
		if (GameStage.completion >= GameStage.levelData[GameStage.levelIndex][11]) {
			// levelCleared marks the level as ended. It stops the head and spawning, and makes the loops
			// below kill every enemy and pest.
			GameStage.levelCleared = true;
			GameStage.freezeTicks = 0;
			AppState.setState(3);
			GameStage.phase = 5;
		}
		for (int i = 0; i < 3; ++i) {
			boolean collect = false;
			// insideOutline is true inside the outline, so false means the item was cut away. Items
			// already collected (powerFlash above 0) are skipped; one still flashing in is taken.
			if (GameStage.powerActive[i] && GameStage.powerFlash[i] <= 0 && !insideOutline(GameStage.powerX[i], GameStage.powerY[i], GameStage.pathX, GameStage.pathY, GameStage.pathDir, GameStage.pathLen)) {
				collect = true;
			}
			if (collect) {
				SoundManager.playSound((byte)10, false);
				GameStage.powerFlash[i] = 1;
				// Each pickup is worth 425. Kind 0 adds a life, 3 adds 15 s to the clock, 1 spawns
				// two more pests and 2 freezes the world for 90 ticks.
				GameStage.score += 425;
				switch (GameStage.powerKind[i]) {
					case 0: {
						++GameStage.lives;
						break;
					}
					case 3: {
						GameStage.startTime += 15000L;
						break;
					}
					case 1: {
						spawnPest(GameStage.levelData[GameStage.levelIndex][2], false);
						spawnPest(GameStage.levelData[GameStage.levelIndex][2], false);
						break;
					}
					case 2: {
						GameStage.freezeTicks = 90;
						break;
					}
				}
			}
		}
		// Only settled cells (state 0) can be cut off; they score 225 and start breaking up.
		for (int i = 0; i < GameStage.cellCount; ++i) {
			if (GameStage.cellAlive[i] && GameStage.cellState[i] == 0) {
				boolean splitCell = false;
				if (!insideOutline(GameStage.cellX[i], GameStage.cellY[i], GameStage.pathX, GameStage.pathY, GameStage.pathDir, GameStage.pathLen)) {
					splitCell = true;
				}
				if (splitCell) {
					SoundManager.playSound((byte)6, false);
					GameStage.cellState[i] = 1;
					GameStage.score += 225;
				}
			}
		}
		for (int i = 0; i < 3; ++i) {
			if (GameStage.enemyActive[i]) {
				boolean killEnemy = false;
				if (GameStage.levelCleared) {
					killEnemy = true;
				}
				else if (GameStage.enemyRoute[i] == -1 && GameStage.enemyDead[i] == 0) {
					// Enemies still on the outline are tested. One that was on an upward edge is
					// probed one pixel to its left, the inner side of the starting border's right
					// edge.
					final int checkX = (oldSegDir[i] == 2) ? (GameStage.enemyX[i] - 1) : GameStage.enemyX[i];
					if (!insideOutline(checkX, GameStage.enemyY[i], GameStage.pathX, GameStage.pathY, GameStage.pathDir, GameStage.pathLen)) {
						killEnemy = true;
					}
				}
				if (killEnemy) {
					SoundManager.playSound((byte)6, false);
					GameStage.enemyDead[i] = 1;
					GameStage.enemyTimer[i] = 0;
					GameStage.score += 300;
				}
			}
		}
		for (int k = 0; k < 5; ++k) {
			if (GameStage.pestActive[k]) {
				boolean killPest = false;
				if (GameStage.levelCleared) {
					killPest = true;
				}
				else if (GameStage.pestDead[k] == 0 && !insideOutline(GameStage.pestX[k], GameStage.pestY[k], GameStage.pathX, GameStage.pathY, GameStage.pathDir, GameStage.pathLen)) {
					killPest = true;
				}
				if (killPest) {
					SoundManager.playSound((byte)6, false);
					GameStage.pestDead[k] = 1;
					GameStage.pestTimer[k] = 0;
					// Cutting off slot 0, the pest that decides the kept side, scores 750; the
					// others 150.
					GameStage.score += ((k == 0) ? 750 : 150);
				}
			}
		}
		for (int i = 0; i < 3; ++i) {
			if (GameStage.enemyActive[i]) {
				boolean onSegment = false;
				int seg;
				// Searches segments 0 to pathLen - 2, each half-open in its own direction. An
				// enemy matched nowhere is put on the last segment, where the loop stops.
				for (seg = 0; seg < GameStage.pathLen - 1; ++seg) {
					if ((GameStage.pathDir[seg] & 0x2) == 0x0 && GameStage.pathY[seg] == GameStage.enemyY[i] && ((GameStage.pathDir[seg] == 0 && GameStage.enemyX[i] >= GameStage.pathX[seg] && GameStage.enemyX[i] < GameStage.pathX[seg + 1]) || (GameStage.pathDir[seg] == 1 && GameStage.enemyX[i] <= GameStage.pathX[seg] && GameStage.enemyX[i] > GameStage.pathX[seg + 1]))) {
						GameStage.enemySeg[i] = seg;
						onSegment = true;
					}
					if (!onSegment && (GameStage.pathDir[seg] & 0x2) == 0x2 && GameStage.pathX[seg] == GameStage.enemyX[i] && ((GameStage.pathDir[seg] == 3 && GameStage.enemyY[i] >= GameStage.pathY[seg] && GameStage.enemyY[i] < GameStage.pathY[seg + 1]) || (GameStage.pathDir[seg] == 2 && GameStage.enemyY[i] <= GameStage.pathY[seg] && GameStage.enemyY[i] > GameStage.pathY[seg + 1]))) {
						GameStage.enemySeg[i] = seg;
						onSegment = true;
					}
					if (onSegment) {
						break;
					}
				}
				if (!onSegment) {
					GameStage.enemySeg[i] = seg;
				}
				// An enemy that was walking the cut keeps its heading: it runs reversed when its
				// cut leg points against the segment it now sits on.
				if (GameStage.enemyRoute[i] >= 0) {
					if (LevelBuffers.directions[GameStage.enemyRoute[i]] != GameStage.pathDir[GameStage.enemySeg[i]]) {
						GameStage.enemyReverse[i] = true;
					}
					else {
						GameStage.enemyReverse[i] = false;
					}
				}
				GameStage.enemyRoute[i] = -1;
			}
		}
		// Leaves the head on the new outline's first segment with no cut pending.
		GameStage.headIndex = 0;
		LevelBuffers.count = 0;
		GameStage.cutOpen = false;
		GameStage.phase = 0;
	}
	
	// True when the point lies inside the outline (even-odd crossing test).
	private static boolean insideOutline(final int testX, final int testY, final short[] xs, final short[] ys, final byte[] dirs, final int n) {
		int intersections = 0;
		boolean inside = false;
		boolean above = false;
		boolean below = false;
		int idx = 1;
		// Only horizontal edges are counted, each spanning [left x, right x). The end x is read
		// from vertex i+2 mod n, which shares vertex i+1's x whenever edge i+1 is vertical; the
		// modulo lets this run on the next* arrays, which have no wrap copies.
		for (int i = 0; i < n; ++i) {
			idx = (idx + 1) % n;
			if (dirs[i] == 1) {
				if (xs[i] > testX && xs[idx] <= testX) {
					++intersections;
					if (ys[i] <= testY) {
						above = true;
					}
					if (ys[i] >= testY) {
						below = true;
					}
					// Crossings are paired in outline order. A pair toggles the result only when
					// one of its edges is at or above testY and the other at or below. For the
					// starting border a point in the middle pairs the bottom and top edges and is
					// inside.
					if ((intersections & 0x1) == 0x0) {
						if (above && below) {
							inside = !inside;
						}
						above = false;
						below = false;
					}
				}
			}
			else if (dirs[i] == 0 && xs[i] <= testX && xs[idx] > testX) {
				++intersections;
				if (ys[i] <= testY) {
					above = true;
				}
				if (ys[i] >= testY) {
					below = true;
				}
				if ((intersections & 0x1) == 0x0) {
					if (above && below) {
						inside = !inside;
					}
					above = false;
					below = false;
				}
			}
		}
		return inside;
	}
	
	/**
	 * Builds a candidate outline into the next* arrays. With otherSide false it holds the cut's
	 * end, then the outline corners from exitSeg onward to turnSeg, then the cut points from its
	 * start. With otherSide true it holds the cut points reversed, then the corners from turnSeg
	 * onward to exitSeg. Directions are then recomputed and redundant vertices merged.
	 */
	private static void buildPath(final int turnSeg, final int turnX, final int turnY, final int exitSeg, final short newX, final short newY, final boolean otherSide) {
		GameStage.nextPathLen = 0;
		int startX;
		int startY;
		int endX;
		int endY;
		int startSeg;
		int endSeg;
		if (otherSide) {
			for (int i = LevelBuffers.count - 1; i >= 0; --i) {
				GameStage.nextPathX[GameStage.nextPathLen] = LevelBuffers.positionsX[i];
				GameStage.nextPathY[GameStage.nextPathLen] = LevelBuffers.positionsY[i];
				++GameStage.nextPathLen;
			}
			startX = turnX;
			startY = turnY;
			startSeg = turnSeg;
			endX = newX;
			endY = newY;
			endSeg = exitSeg;
		}
		else {
			GameStage.nextPathX[0] = newX;
			GameStage.nextPathY[0] = newY;
			++GameStage.nextPathLen;
			startX = newX;
			startY = newY;
			startSeg = exitSeg;
			endX = turnX;
			endY = turnY;
			endSeg = turnSeg;
		}
		int j;
		boolean skipCorner;
		// Both ends on the same segment: when the walk from start toward end follows the segment's
		// direction no corners are added; otherwise the walk goes all the way round and adds every
		// corner.
		if (startSeg == endSeg) {
			if ((GameStage.pathDir[startSeg] == 0 && startX < endX) || (GameStage.pathDir[startSeg] == 1 && startX > endX) || (GameStage.pathDir[startSeg] == 3 && startY < endY) || (GameStage.pathDir[startSeg] == 2 && startY > endY)) {
				j = startSeg;
				skipCorner = true;
			}
			else {
				j = (startSeg + 1) % GameStage.pathLen;
				skipCorner = false;
			}
		}
		else {
			j = (startSeg + 1) % GameStage.pathLen;
			skipCorner = false;
		}
		// E.g. on the starting border with a cut from the bottom edge (segment 0) to the top edge
		// (segment 2), the first candidate adds corners 3 and 0, the left piece, and the other
		// side adds corners 1 and 2, the right piece.
		while (j != endSeg) {
			GameStage.nextPathX[GameStage.nextPathLen] = GameStage.pathX[j];
			GameStage.nextPathY[GameStage.nextPathLen] = GameStage.pathY[j];
			++GameStage.nextPathLen;
			j = (j + 1) % GameStage.pathLen;
			skipCorner = false;
		}
		if (!skipCorner) {
			GameStage.nextPathX[GameStage.nextPathLen] = GameStage.pathX[j];
			GameStage.nextPathY[GameStage.nextPathLen] = GameStage.pathY[j];
			++GameStage.nextPathLen;
		}
		if (!otherSide) {
			// Cut points 0 to count-2 follow; entry count-1 is the end point, already stored
			// first.
			for (int i = 0; i < LevelBuffers.count - 1; ++i) {
				GameStage.nextPathX[GameStage.nextPathLen] = LevelBuffers.positionsX[i];
				GameStage.nextPathY[GameStage.nextPathLen] = LevelBuffers.positionsY[i];
				++GameStage.nextPathLen;
			}
		}
		computeDirections(GameStage.nextPathX, GameStage.nextPathY, GameStage.nextPathDir, GameStage.nextPathLen);
		// compactPath then drops the straight-through and duplicate vertices that the joins at the
		// cut's ends can create.
		GameStage.nextPathLen = compactPath(GameStage.nextPathX, GameStage.nextPathY, GameStage.nextPathDir, GameStage.nextPathLen);
	}
	
	/**
	 * Removes vertices that add nothing, in place, and returns the new count. A vertex whose edge
	 * keeps the previous edge's direction is dropped; a vertex equal to the last kept one is
	 * dropped and its direction taken over.
	 */
	private static int compactPath(final short[] xs, final short[] ys, final byte[] dirs, final int n) {
		int dst = 0;
		int src = 1;
		while (src < n) {
			boolean keep;
			if (dirs[dst] == dirs[src]) {
				keep = false;
				++src;
			}
			else if (xs[dst] == xs[src] && ys[dst] == ys[src]) {
				dirs[dst] = dirs[src];
				keep = false;
				++src;
			}
			else {
				keep = true;
			}
			if (keep) {
				if (src - dst > 1) {
					xs[dst + 1] = xs[src];
					ys[dst + 1] = ys[src];
					dirs[dst + 1] = dirs[src];
				}
				++dst;
				++src;
			}
		}
		int newLen = dst + 1;
		boolean done = false;
		// Then the wrap-around join: if the last edge runs the same way as edge 0, vertex 0 is
		// replaced by the last vertex and the count shrinks, and a last vertex equal to vertex 0
		// is dropped. This repeats until neither holds.
		do {
			if (dirs[0] == dirs[newLen - 1]) {
				xs[0] = xs[newLen - 1];
				ys[0] = ys[newLen - 1];
				--newLen;
			}
			else if (xs[0] == xs[newLen - 1] && ys[0] == ys[newLen - 1]) {
				--newLen;
			}
			else {
				done = true;
			}
		} while (!done);
		return newLen;
	}
	
	/**
	 * Places an enemy at a random point on a random outline segment. Returns false, to retry next
	 * tick, when capped, on levelCleared or too close to the head. Returns true when all three slots are
	 * busy, so the caller restarts its timer.
	 */
	private static boolean spawnEnemy() {
		if (GameStage.levelCleared || GameStage.activeEnemies >= GameStage.levelData[GameStage.levelIndex][7]) {
			return false;
		}
		int slot;
		// Takes the first free slot.
		for (slot = 0; slot < 3 && GameStage.enemyActive[slot]; ++slot) {}
		if (slot < 3) {
			final int seg;
			final int nextSeg = ((seg = InputKeys.randomInt(GameStage.pathLen)) + 1) % GameStage.pathLen;
			GameStage.enemySeg[slot] = seg;
			final int offset = InputKeys.randomInt(100);
			if ((GameStage.pathDir[seg] & 0x2) == 0x0) {
				GameStage.enemyY[slot] = GameStage.pathY[seg];
				// Whether it starts with or against the segment follows the parity of
				// AppState.frameCounter.
				GameStage.enemyReverse[slot] = ((AppState.frameCounter & 0x1) == 0x0);
				// Snapped to whole enemyStep steps from the segment start. A 228-pixel segment at
				// offset 37 gives 84; with enemyStep 3 that stays 84, with 5 it becomes 80.
				GameStage.enemyX[slot] = GameStage.pathX[seg] + (GameStage.pathX[nextSeg] - GameStage.pathX[seg]) * offset / 100 / GameStage.enemyStep * GameStage.enemyStep;
			}
			else {
				GameStage.enemyX[slot] = GameStage.pathX[seg];
				GameStage.enemyReverse[slot] = ((AppState.frameCounter & 0x1) == 0x0);
				GameStage.enemyY[slot] = GameStage.pathY[seg] + (GameStage.pathY[nextSeg] - GameStage.pathY[seg]) * offset / 100 / GameStage.enemyStep * GameStage.enemyStep;
			}
			// Must not be within 20 pixels of the head on both axes. Returning false leaves
			// enemySpawnTimer expired, so the next tick tries again.
			if (Math.abs(GameStage.enemyX[slot] - GameStage.headX) < 20 && Math.abs(GameStage.enemyY[slot] - GameStage.headY) < 20) {
				return false;
			}
			// 25 ticks of spawn-in before it moves or can catch the head.
			GameStage.enemyTimer[slot] = 25;
			GameStage.enemyDead[slot] = 0;
			++GameStage.activeEnemies;
			GameStage.enemyActive[slot] = true;
			GameStage.enemyRoute[slot] = -1;
		}
		return true;
	}

	/**
	 * Activates a pest of pestTable row typeIdx in the first free slot, at the board centre or at
	 * a random point at least its half-size from the board edges. Returns false, leaving the slot
	 * free, at the cap, after levelCleared, with all five slots busy, or when the point is outside
	 * the outline.
	 */
	private static boolean spawnPest(final int typeIdx, final boolean centered) {
		if (GameStage.levelCleared || GameStage.pestCount - 1 >= GameStage.levelData[GameStage.levelIndex][3]) {
			return false;
		}
		int slot;
		for (slot = 0; slot < 5 && GameStage.pestActive[slot]; ++slot) {}
		if (slot < 5) {
			GameStage.pestSize[slot] = GameStage.pestTable[typeIdx][1];
			GameStage.pestKind[slot] = (byte)GameStage.pestTable[typeIdx][0];
			GameStage.pestType[slot] = (byte)typeIdx;
			GameStage.pestFrame[slot] = 0;
			GameStage.pestFrameTimer[slot] = 0;
			if (centered) {
				GameStage.pestX[slot] = GameStage.originX + GameStage.boardWidth / 2;
				GameStage.pestY[slot] = GameStage.originY + GameStage.boardHeight / 2;
			}
			else {
				GameStage.pestX[slot] = GameStage.originX + GameStage.pestSize[slot] + InputKeys.randomInt(GameStage.boardWidth - GameStage.pestSize[slot] * 2);
				GameStage.pestY[slot] = GameStage.originY + GameStage.pestSize[slot] + InputKeys.randomInt(GameStage.boardHeight - GameStage.pestSize[slot] * 2);
			}
			if (insideOutline(GameStage.pestX[slot], GameStage.pestY[slot], GameStage.pathX, GameStage.pathY, GameStage.pathDir, GameStage.pathLen)) {
				GameStage.pestTimer[slot] = 25;
				GameStage.pestDead[slot] = 0;
				++GameStage.pestCount;
				GameStage.pestActive[slot] = true;
				switch (GameStage.pestKind[slot]) {
					case 0: {
						// Kind 0 moves diagonally at turnRange pixels per axis, each sign chosen
						// at random.
						GameStage.pestVelY[slot] = ((InputKeys.randomInt(2) == 0) ? GameStage.turnRange : (-GameStage.turnRange));
						GameStage.pestVelX[slot] = ((InputKeys.randomInt(2) == 0) ? GameStage.turnRange : (-GameStage.turnRange));
						break;
					}
					// Kind 3 starts at a random angle out of 512 with no turn. Its y speed is
					// speedBase times the table value at the angle and its x speed uses the index
					// a quarter-turn on, both shifted down 16 bits.
					case 3: {
						GameStage.spiralData[slot][0] = InputKeys.randomInt(512);
						GameStage.spiralData[slot][1] = 0;
						GameStage.spiralData[slot][2] = 5 + InputKeys.randomInt(10);
						GameStage.pestVelY[slot] = GameStage.speedBase * Draw.sinTable[GameStage.spiralData[slot][0]] >> 16;
						GameStage.pestVelX[slot] = GameStage.speedBase * Draw.sinTable[128 + GameStage.spiralData[slot][0]] >> 16;
						break;
					}
					case 4: {
						// Kind 4 takes random speeds on both axes, drawn again until they are not
						// both zero.
						do {
							GameStage.pestVelY[slot] = InputKeys.randomInt(GameStage.turnRange * 2) - GameStage.turnRange;
							GameStage.pestVelX[slot] = InputKeys.randomInt(GameStage.turnRange * 2) - GameStage.turnRange;
						} while (GameStage.pestVelX[slot] == 0 && GameStage.pestVelY[slot] == 0);
						break;
					}
				}
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Places one powerup in the first free slot, if any. Kind 0 is chosen only when randomInt(12)
	 * returns 0, otherwise kind 1 to 3. A spot outside the outline leaves the slot unused until
	 * the timer next expires.
	 */
	private static void spawnPowerup() {
		int slot;
		for (slot = 0; slot < 3 && GameStage.powerActive[slot]; ++slot) {}
		if (slot < 3) {
			if (InputKeys.randomInt(12) == 0) {
				GameStage.powerKind[slot] = 0;
			}
			else {
				GameStage.powerKind[slot] = (byte)(1 + InputKeys.randomInt(3));
			}
			GameStage.powerX[slot] = GameStage.originX + InputKeys.randomInt(GameStage.boardWidth);
			GameStage.powerY[slot] = GameStage.originY + InputKeys.randomInt(GameStage.boardHeight);
			GameStage.powerLife[slot] = 300;
			if (insideOutline(GameStage.powerX[slot], GameStage.powerY[slot], GameStage.pathX, GameStage.pathY, GameStage.pathDir, GameStage.pathLen)) {
				SoundManager.playSound((byte)12, false);
				GameStage.powerFlash[slot] = -10;
				GameStage.powerActive[slot] = true;
			}
		}
	}

	/**
	 * Enemies patrol the outline at enemyStep per tick. enemyTimer counts the spawn-in and enemyDead
	 * the death effect; after 5 the slot is freed. enemyRoute -1 means on the outline; otherwise
	 * it is the index of the cut leg being followed.
	 */
	private static void moveEnemies() {
		for (int i = 0; i < 3; ++i) {
			if (GameStage.enemyActive[i]) {
				boolean caught = false;
				final int prevX = GameStage.enemyX[i];
				final int prevY = GameStage.enemyY[i];
				// Spawn-in; the sound plays as the countdown reaches 1.
				if (GameStage.enemyTimer[i] > 0) {
					--GameStage.enemyTimer[i];
					if (GameStage.enemyTimer[i] == 1) {
						SoundManager.playSound((byte)11, false);
					}
				}
				else if (GameStage.enemyDead[i] > 0) {
					++GameStage.enemyDead[i];
					if (GameStage.enemyDead[i] > 5) {
						--GameStage.activeEnemies;
						GameStage.enemyActive[i] = false;
					}
				}
				else {
					// On levelCleared an alive enemy starts dying, and the return ends this tick's
					// loop early.
					if (GameStage.levelCleared) {
						GameStage.enemyDead[i] = 1;
						GameStage.enemyTimer[i] = 0;
						return;
					}
					if (GameStage.enemyRoute[i] == -1) {
						final byte baseDir = GameStage.pathDir[GameStage.enemySeg[i]];
						final int moveDir = GameStage.enemyReverse[i] ? (baseDir ^ 0x1) : baseDir;
						final int nextSeg = (GameStage.enemySeg[i] + 1) % GameStage.pathLen;
						switch (moveDir) {
							case 0: {
								GameStage.enemyX[i] += GameStage.enemyStep;
								// Running with the segment, passing its end corner moves the enemy
								// onto the next segment at that corner; running against it,
								// passing its start corner moves it to the previous segment.
								if (baseDir == 0 && GameStage.enemyX[i] >= GameStage.pathX[nextSeg]) {
									GameStage.enemySeg[i] = nextSeg;
									GameStage.enemyX[i] = GameStage.pathX[GameStage.enemySeg[i]];
								}
								else if (baseDir == 1 && GameStage.enemyX[i] >= GameStage.pathX[GameStage.enemySeg[i]]) {
									GameStage.enemyX[i] = GameStage.pathX[GameStage.enemySeg[i]];
									GameStage.enemySeg[i] = (GameStage.enemySeg[i] + GameStage.pathLen - 1) % GameStage.pathLen;
								}
								break;
							}
							case 1: {
								GameStage.enemyX[i] -= GameStage.enemyStep;
								if (baseDir == 1 && GameStage.enemyX[i] <= GameStage.pathX[nextSeg]) {
									GameStage.enemySeg[i] = nextSeg;
									GameStage.enemyX[i] = GameStage.pathX[GameStage.enemySeg[i]];
								}
								else if (baseDir == 0 && GameStage.enemyX[i] <= GameStage.pathX[GameStage.enemySeg[i]]) {
									GameStage.enemyX[i] = GameStage.pathX[GameStage.enemySeg[i]];
									GameStage.enemySeg[i] = (GameStage.enemySeg[i] + GameStage.pathLen - 1) % GameStage.pathLen;
								}
								break;
							}
							case 2: {
								GameStage.enemyY[i] -= GameStage.enemyStep;
								if (baseDir == 2 && GameStage.enemyY[i] <= GameStage.pathY[nextSeg]) {
									GameStage.enemySeg[i] = nextSeg;
									GameStage.enemyY[i] = GameStage.pathY[GameStage.enemySeg[i]];
								}
								else if (baseDir == 3 && GameStage.enemyY[i] <= GameStage.pathY[GameStage.enemySeg[i]]) {
									GameStage.enemyY[i] = GameStage.pathY[GameStage.enemySeg[i]];
									GameStage.enemySeg[i] = (GameStage.enemySeg[i] + GameStage.pathLen - 1) % GameStage.pathLen;
								}
								break;
							}
							case 3: {
								GameStage.enemyY[i] += GameStage.enemyStep;
								if (baseDir == 3 && GameStage.enemyY[i] >= GameStage.pathY[nextSeg]) {
									GameStage.enemySeg[i] = nextSeg;
									GameStage.enemyY[i] = GameStage.pathY[GameStage.enemySeg[i]];
								}
								else if (baseDir == 2 && GameStage.enemyY[i] >= GameStage.pathY[GameStage.enemySeg[i]]) {
									GameStage.enemyY[i] = GameStage.pathY[GameStage.enemySeg[i]];
									GameStage.enemySeg[i] = (GameStage.enemySeg[i] + GameStage.pathLen - 1) % GameStage.pathLen;
								}
								break;
							}
						}
						// While a cut is pending, an enemy crossing the cut's start point on that
						// segment switches to following the cut from leg 0.
						if (LevelBuffers.count > 0 && GameStage.phase != 3 && GameStage.enemySeg[i] == GameStage.cutStartSeg) {
							if ((GameStage.pathDir[GameStage.headIndex] & 0x2) == 0x0) {
								if ((GameStage.enemyX[i] <= LevelBuffers.positionsX[0] && prevX >= LevelBuffers.positionsX[0]) || (GameStage.enemyX[i] >= LevelBuffers.positionsX[0] && prevX <= LevelBuffers.positionsX[0])) {
									GameStage.enemyRoute[i] = 0;
									GameStage.enemyX[i] = LevelBuffers.positionsX[0];
								}
							}
							else if ((GameStage.enemyY[i] <= LevelBuffers.positionsY[0] && prevY >= LevelBuffers.positionsY[0]) || (GameStage.enemyY[i] >= LevelBuffers.positionsY[0] && prevY <= LevelBuffers.positionsY[0])) {
								GameStage.enemyRoute[i] = 0;
								GameStage.enemyY[i] = LevelBuffers.positionsY[0];
							}
						}
					}
					else {
						caught = false;
						// During the player's death an enemy on the cut disappears at once,
						// without the death effect.
						if (GameStage.phase == 3) {
							--GameStage.activeEnemies;
							GameStage.enemyActive[i] = false;
						}
						else if (GameStage.enemyRoute[i] > LevelBuffers.count - 1) {
							caught = true;
						}
						else {
							switch (LevelBuffers.directions[GameStage.enemyRoute[i]]) {
								case 0: {
									GameStage.enemyX[i] += GameStage.enemyStep;
									// At the end of a leg it moves on to the next leg, whose start
									// is that same point.
									if (GameStage.enemyX[i] >= LevelBuffers.positionsX[GameStage.enemyRoute[i] + 1]) {
										if (GameStage.enemyRoute[i] > LevelBuffers.count - 1) {
											caught = true;
											break;
										}
										++GameStage.enemyRoute[i];
										GameStage.enemyX[i] = LevelBuffers.positionsX[GameStage.enemyRoute[i]];
									}
									break;
								}
								case 1: {
									GameStage.enemyX[i] -= GameStage.enemyStep;
									if (GameStage.enemyX[i] <= LevelBuffers.positionsX[GameStage.enemyRoute[i] + 1]) {
										if (GameStage.enemyRoute[i] > LevelBuffers.count - 1) {
											caught = true;
											break;
										}
										++GameStage.enemyRoute[i];
										GameStage.enemyX[i] = LevelBuffers.positionsX[GameStage.enemyRoute[i]];
									}
									break;
								}
								case 2: {
									GameStage.enemyY[i] -= GameStage.enemyStep;
									if (GameStage.enemyY[i] <= LevelBuffers.positionsY[GameStage.enemyRoute[i] + 1]) {
										if (GameStage.enemyRoute[i] > LevelBuffers.count - 1) {
											caught = true;
											break;
										}
										++GameStage.enemyRoute[i];
										GameStage.enemyY[i] = LevelBuffers.positionsY[GameStage.enemyRoute[i]];
									}
									break;
								}
								case 3: {
									GameStage.enemyY[i] += GameStage.enemyStep;
									if (GameStage.enemyY[i] >= LevelBuffers.positionsY[GameStage.enemyRoute[i] + 1]) {
										if (GameStage.enemyRoute[i] > LevelBuffers.count - 1) {
											caught = true;
											break;
										}
										++GameStage.enemyRoute[i];
										GameStage.enemyY[i] = LevelBuffers.positionsY[GameStage.enemyRoute[i]];
									}
									break;
								}
							}
						}
					}
					// The head is caught when the enemy passed through its position along a row or
					// column this tick, so steps longer than one pixel still count.
					if (!caught && !GameStage.gameOver) {
						if (GameStage.enemyY[i] == GameStage.headY) {
							if ((GameStage.enemyX[i] <= GameStage.headX && prevX >= GameStage.headX) || (GameStage.enemyX[i] >= GameStage.headX && prevX <= GameStage.headX)) {
								caught = true;
								GameStage.enemyX[i] = GameStage.headX;
							}
						}
						else if (GameStage.enemyX[i] == GameStage.headX && ((GameStage.enemyY[i] <= GameStage.headY && prevY >= GameStage.headY) || (GameStage.enemyY[i] >= GameStage.headY && prevY <= GameStage.headY))) {
							caught = true;
							GameStage.enemyY[i] = GameStage.headY;
						}
					}
					// The player starts dying, and the enemy dies with it.
					if (caught && !GameStage.gameOver) {
						startDeath();
						GameStage.enemyDead[i] = 1;
					}
				}
			}
		}
	}

	/**
	 * Animates each pest, runs its spawn-in and death counters, moves it, bounces it off the
	 * outline, and kills the player when it touches a live cut.
	 */
	private static void movePests() {
		for (int i = 0; i < 5; ++i) {
			if (GameStage.pestActive[i]) {
				final int sz = GameStage.pestSize[i];

				// Frames advance every pestTable[type][2] ticks and wrap at the row's own length.
				++GameStage.pestFrameTimer[i];
				if (GameStage.pestFrameTimer[i] >= GameStage.pestTable[GameStage.pestType[i]][2]) {
					GameStage.pestFrameTimer[i] = 0;
					++GameStage.pestFrame[i];
					if (GameStage.pestFrame[i] >= GameStage.pestSprites[GameStage.pestType[i]].length) {
						GameStage.pestFrame[i] = 0;
					}
				}

				if (GameStage.pestTimer[i] > 0) {
					--GameStage.pestTimer[i];
					if (GameStage.pestTimer[i] == 1) {
						SoundManager.playSound((byte)11, false);
					}
				}
				else if (GameStage.pestDead[i] > 0) {
					++GameStage.pestDead[i];
					// Slot 0 takes 20 ticks to die, the others 5; updateGame state 3 waits on slot
					// 0.
					if (GameStage.pestDead[i] > ((i == 0) ? 20 : 5)) {
						GameStage.pestActive[i] = false;
						--GameStage.pestCount;
					}
				}
				else {
					if (GameStage.levelCleared) {
						GameStage.pestDead[i] = 1;
						GameStage.pestTimer[i] = 0;
						return;
					}
					// newX and newY keep the moved position before the push-backs below change
					// pestX/pestY.
					GameStage.pestX[i] += GameStage.pestVelX[i];
					GameStage.pestY[i] += GameStage.pestVelY[i];
					final int newX = GameStage.pestX[i];
					final int newY = GameStage.pestY[i];
					int hitFlags = 0;
					// Each direction quadrant tests only the two edge directions it can run into.
					// On the starting border dir 0 edges lie below the area, dir 2 to the right,
					// dir 1 above and dir 3 to the left. Reading vertex k+1 at the last edge
					// relies on the wrap copy.
					if (GameStage.pestVelX[i] >= 0 && GameStage.pestVelY[i] >= 0) {
						for (int k = 0; k < GameStage.pathLen; ++k) {
							if (GameStage.pathDir[k] == 0) {
								// The box overlaps the edge, so the pest is pushed back: e.g. sz
								// 19 moving down onto an edge at y 300 ends at y 281 with flag 0x8
								// set.
								if (GameStage.pathY[k] >= newY && GameStage.pathY[k] <= GameStage.pestY[i] + sz && GameStage.pestX[i] + sz >= GameStage.pathX[k] && newX - sz <= GameStage.pathX[k + 1]) {
									hitFlags |= 0x8;
									GameStage.pestY[i] = GameStage.pathY[k] - sz;
								}
							}
							else if (GameStage.pathDir[k] == 2 && GameStage.pathX[k] >= newX && GameStage.pathX[k] <= GameStage.pestX[i] + sz && GameStage.pestY[i] + sz >= GameStage.pathY[k + 1] && newY - sz <= GameStage.pathY[k]) {
								// At a corner where this edge meets the next one, the pest's
								// distances to the corner on each axis decide which wall it
								// bounces off, and ++k skips the next edge so the corner is not
								// handled twice.
								if (GameStage.pathY[k + 1] >= newY) {
									if (GameStage.pathX[k + 1] - GameStage.pestX[i] > GameStage.pestY[i] + sz - GameStage.pathY[k + 1]) {
										hitFlags |= 0x8;
										GameStage.pestY[i] = GameStage.pathY[k + 1] - sz;
									}
									else {
										hitFlags |= 0x1;
										GameStage.pestX[i] = GameStage.pathX[k] - sz;
									}
									++k;
								}
								else {
									hitFlags |= 0x1;
									GameStage.pestX[i] = GameStage.pathX[k] - sz;
								}
							}
						}
					}
					else if (GameStage.pestVelX[i] <= 0 && GameStage.pestVelY[i] >= 0) {
						for (int k = 0; k < GameStage.pathLen; ++k) {
							if (GameStage.pathDir[k] == 3) {
								if (GameStage.pathX[k] >= GameStage.pestX[i] - sz && GameStage.pathX[k] <= newX && GameStage.pestY[i] + sz >= GameStage.pathY[k] && newY - sz <= GameStage.pathY[k + 1]) {
									hitFlags |= 0x2;
									GameStage.pestX[i] = GameStage.pathX[k] + sz;
								}
							}
							else if (GameStage.pathDir[k] == 0 && GameStage.pathY[k] >= newY && GameStage.pathY[k] <= GameStage.pestY[i] + sz && newX + sz >= GameStage.pathX[k] && GameStage.pestX[i] - sz <= GameStage.pathX[k + 1]) {
								if (GameStage.pathX[k + 1] <= newX) {
									if (GameStage.pestY[i] + sz - GameStage.pathY[k + 1] > sz - (GameStage.pestX[i] - GameStage.pathX[k + 1])) {
										hitFlags |= 0x2;
										GameStage.pestX[i] = GameStage.pathX[k + 1] + sz;
									}
									else {
										hitFlags |= 0x8;
										GameStage.pestY[i] = GameStage.pathY[k] - sz;
									}
									++k;
								}
								else {
									hitFlags |= 0x8;
									GameStage.pestY[i] = GameStage.pathY[k] - sz;
								}
							}
						}
					}
					else if (GameStage.pestVelX[i] <= 0 && GameStage.pestVelY[i] <= 0) {
						for (int k = 0; k < GameStage.pathLen; ++k) {
							if (GameStage.pathDir[k] == 1) {
								if (GameStage.pathY[k] <= newY && GameStage.pathY[k] >= GameStage.pestY[i] - sz && newX + sz >= GameStage.pathX[k + 1] && GameStage.pestX[i] - sz <= GameStage.pathX[k]) {
									hitFlags |= 0x4;
									GameStage.pestY[i] = GameStage.pathY[k] + sz;
								}
							}
							else if (GameStage.pathDir[k] == 3 && GameStage.pathX[k] <= newX && GameStage.pathX[k] >= GameStage.pestX[i] - sz && newY + sz >= GameStage.pathY[k] && GameStage.pestY[i] - sz <= GameStage.pathY[k + 1]) {
								if (GameStage.pathY[k + 1] <= newY) {
									if (sz - (GameStage.pestX[i] - GameStage.pathX[k + 1]) > sz - (GameStage.pestY[i] - GameStage.pathY[k + 1])) {
										hitFlags |= 0x4;
										GameStage.pestY[i] = GameStage.pathY[k + 1] + sz;
									}
									else {
										hitFlags |= 0x2;
										GameStage.pestX[i] = GameStage.pathX[k] + sz;
									}
									++k;
								}
								else {
									hitFlags |= 0x2;
									GameStage.pestX[i] = GameStage.pathX[k] + sz;
								}
							}
						}
					}
					else if (GameStage.pestVelX[i] >= 0 && GameStage.pestVelY[i] <= 0) {
						for (int k = 0; k < GameStage.pathLen; ++k) {
							if (GameStage.pathDir[k] == 2) {
								if (GameStage.pathX[k] >= newX && GameStage.pathX[k] <= GameStage.pestX[i] + sz && newY + sz >= GameStage.pathY[k + 1] && GameStage.pestY[i] - sz <= GameStage.pathY[k]) {
									hitFlags |= 0x1;
									GameStage.pestX[i] = GameStage.pathX[k] - sz;
								}
							}
							else if (GameStage.pathDir[k] == 1 && GameStage.pathY[k] <= newY && GameStage.pathY[k] >= GameStage.pestY[i] - sz && GameStage.pestX[i] + sz >= GameStage.pathX[k + 1] && newX - sz <= GameStage.pathX[k]) {
								if (GameStage.pathX[k + 1] >= newX) {
									if (sz - (GameStage.pestY[i] - GameStage.pathY[k + 1]) > GameStage.pathX[k + 1] - GameStage.pestX[i]) {
										hitFlags |= 0x1;
										GameStage.pestX[i] = GameStage.pathX[k + 1] - sz;
									}
									else {
										hitFlags |= 0x4;
										GameStage.pestY[i] = GameStage.pathY[k] + sz;
									}
									++k;
								}
								else {
									hitFlags |= 0x4;
									GameStage.pestY[i] = GameStage.pathY[k] + sz;
								}
							}
						}
					}
					// Flags 0xC mean a floor or ceiling was hit, 0x3 a side wall.
					switch (GameStage.pestKind[i]) {
						case 0: {
							if ((hitFlags & 0xC) != 0x0) {
								GameStage.pestVelY[i] = -GameStage.pestVelY[i];
							}
							if ((hitFlags & 0x3) != 0x0) {
								GameStage.pestVelX[i] = -GameStage.pestVelX[i];
								break;
							}
							break;
						}
						case 3: {
							if ((hitFlags & 0xC) != 0x0) {
								int angle;
								// Hitting a floor or ceiling negates the angle mod 512: 64, moving
								// down and right, becomes 448, moving up and right.
								if ((angle = GameStage.spiralData[i][0]) < 256) {
									if (angle != 0) {
										angle = 512 - angle;
									}
								}
								else {
									angle = -(angle - 512);
								}
								GameStage.spiralData[i][0] = angle;
							}
							// Hitting a side wall mirrors the angle about the vertical: 64 becomes
							// 192.
							if ((hitFlags & 0x3) != 0x0) {
								final int angle = GameStage.spiralData[i][0];
								GameStage.spiralData[i][0] = ((angle <= 256) ? (128 + (128 - angle)) : (384 + (384 - angle)));
							}
							// With no hit the angle turns by spiralData[1]; when the countdown
							// runs out a new turn rate is drawn from the span spiralRange centred
							// on 0.
							if (hitFlags == 0) {
								GameStage.spiralData[i][0] = (GameStage.spiralData[i][0] + GameStage.spiralData[i][1]) & 0x1FF;
								if (GameStage.spiralData[i][2] > 0 && --GameStage.spiralData[i][2] <= 0) {
									GameStage.spiralData[i][2] = 5 + InputKeys.randomInt(10);
									GameStage.spiralData[i][1] = InputKeys.randomInt(GameStage.spiralRange) - (GameStage.spiralRange >> 1);
								}
							}
							GameStage.pestVelY[i] = GameStage.speedBase * Draw.sinTable[GameStage.spiralData[i][0]] >> 16;
							GameStage.pestVelX[i] = GameStage.speedBase * Draw.sinTable[128 + GameStage.spiralData[i][0]] >> 16;
							break;
						}
						case 4: {
							// Kind 4 reverses the speed on the axis that hit, with a fresh
							// magnitude, and draws a new random speed on the other axis.
							if ((hitFlags & 0xC) != 0x0) {
								GameStage.pestVelX[i] = InputKeys.randomInt(GameStage.turnRange * 2) - GameStage.turnRange;
								if (GameStage.pestVelY[i] > 0) {
									GameStage.pestVelY[i] = -(2 + InputKeys.randomInt(GameStage.turnRange / 2 - 2));
								}
								else {
									GameStage.pestVelY[i] = 2 + InputKeys.randomInt(GameStage.turnRange / 2 - 2);
								}
							}
							if ((hitFlags & 0x3) != 0x0) {
								GameStage.pestVelY[i] = InputKeys.randomInt(GameStage.turnRange * 2) - GameStage.turnRange;
								if (GameStage.pestVelX[i] > 0) {
									GameStage.pestVelX[i] = -(2 + InputKeys.randomInt(GameStage.turnRange / 2 - 2));
									break;
								}
								GameStage.pestVelX[i] = 2 + InputKeys.randomInt(GameStage.turnRange / 2 - 2);
								break;
							}
							else {
								break;
							}
						}
					}
					// While a cut is drawn or retraced, any overlap of the pest's box with a cut
					// leg, the tip leg included, starts the player's death.
					if (!GameStage.gameOver && (GameStage.phase == 1 || GameStage.phase == 2)) {
						for (int k = 0; k <= LevelBuffers.count - 1; ++k) {
							if ((LevelBuffers.directions[k] & 0x2) == 0x0 && GameStage.pestY[i] - sz <= LevelBuffers.positionsY[k] && GameStage.pestY[i] + sz >= LevelBuffers.positionsY[k]) {
								short x1;
								short x2;
								if (LevelBuffers.directions[k] == 0) {
									x1 = LevelBuffers.positionsX[k];
									x2 = LevelBuffers.positionsX[k + 1];
								}
								else {
									x1 = LevelBuffers.positionsX[k + 1];
									x2 = LevelBuffers.positionsX[k];
								}
								if (GameStage.pestX[i] - sz <= x2 && GameStage.pestX[i] + sz >= x1) {
									startDeath();
								}
							}
							if ((LevelBuffers.directions[k] & 0x2) == 0x2 && GameStage.pestX[i] - sz <= LevelBuffers.positionsX[k] && GameStage.pestX[i] + sz >= LevelBuffers.positionsX[k]) {
								short y1;
								short y2;
								if (LevelBuffers.directions[k] == 3) {
									y1 = LevelBuffers.positionsY[k];
									y2 = LevelBuffers.positionsY[k + 1];
								}
								else {
									y1 = LevelBuffers.positionsY[k + 1];
									y2 = LevelBuffers.positionsY[k];
								}
								if (GameStage.pestY[i] - sz <= y2 && GameStage.pestY[i] + sz >= y1) {
									startDeath();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Draws the screen for AppState.state, then the pause menu or quit dialog on top when menuMode
	 * is nonzero.
	 */
	public static void paint(final Graphics g) {
		int y = 0;
		switch (AppState.state) {
			case 1: {
				drawBackground(g);
				Draw.drawText(g, 0, AppState.strings[19] + String.valueOf(GameStage.levelIndex + 1), 120, 160, 0, 9, -1);
				Draw.drawText(g, 0, AppState.strings[20] + String.valueOf(GameStage.levelData[GameStage.levelIndex][11]) + " %", 120, 160, 0, 5, -1);
				break;
			}
			case 2: {
				drawBackground(g);
				break;
			}
			case 3: {
				drawBackground(g);
				break;
			}
			case 4: {
				drawBackground(g);
				drawResults(g);
				break;
			}
			case 8: {
				drawBackground(g);
				Animation.drawOptions(g);
				AppState.setSoftKeys(132, -1);
				break;
			}
			case 10:
			case 11: {
				drawBackground(g);
				Animation.drawOptions(g);
				AppState.setSoftKeys(132, -1);
				break;
			}
			case 6: {
				drawBackground(g);
				Draw.drawText(g, 0, AppState.strings[11], 120, 150, 0, 5, -1);
				break;
			}
			case 5: {
				drawBackground(g);
				Draw.drawText(g, 0, AppState.strings[10], 120, 160, 0, 17, -1);
				AppState.setSoftKeys(132, -1);
				break;
			}
			case 9: {
				final int lineH = Draw.metrics[0];
				y = 160 - lineH * 3;
				Draw.drawGradient(g, 0, 0, 240, 320, 0, 0, 0, 48, 48, 255, 32);
				Draw.drawText(g, 0, AppState.strings[158], 120, y, 0, 261, -1);
				y += lineH * 2;
				// The final screen moves two lines for languages 2 and 4, and string 161 is drawn
				// only for languages 0 to 5.
				if (AppState.language == 2) {
					Draw.drawText(g, 0, AppState.strings[159], 177, y, 0, 5, -1);
				}
				else {
					Draw.drawText(g, 0, AppState.strings[159], 120, y, 0, 5, -1);
				}
				y += lineH;
				if (AppState.language == 2) {
					Draw.drawText(g, 0, AppState.strings[161], 172, y, 0, 5, -1);
				}
				else if (AppState.language == 4) {
					Draw.drawText(g, 0, AppState.strings[161], 150, y, 0, 5, -1);
				}
				else if (AppState.language == 0 || AppState.language == 1 || AppState.language == 3 || AppState.language == 5) {
					Draw.drawText(g, 0, AppState.strings[161], 120, y, 0, 5, -1);
				}
				y += lineH * 2;
				Draw.drawText(g, 0, AppState.strings[68] + GameStage.totalScore, 120, y, 0, 261, -1);
				if (GameStage.menuMode == 0) {
					AppState.setSoftKeys(132, -1);
					break;
				}
				AppState.setSoftKeys(132, 133);
				break;
			}
		}
		if (GameStage.menuMode == 1) {
			// Centres the banner, the menu height plus 16 pixels of padding.
			y = (320 - (Menu.menuHeight + 16)) / 2;
			Animation.drawBanner(g, y, Menu.menuHeight + 16, 0, 255);
			Menu.draw(g, false);
		}
		else if (GameStage.menuMode == 2) {
			Animation.drawOptions(g);
		}
	}

	/**
	 * Draw order: background, outline, enemies, pests, powerups, head, cells, sparks, then the
	 * HUD.
	 */
	private static void drawBackground(final Graphics g) {
		Draw.drawSprite(60 + (5 - GameStage.levelIndex / 3), 0, 0, 0, 0);
		// A black pass offset by one pixel as a shadow, then the outline itself.
		drawOutline(g, 1, 1, 0);
		drawOutline(g, 0, 0, 13684944);
		drawEnemies();
		drawPests(g);
		drawPowerups(g);
		// The head is hidden after game over and once the timeout death in state 6 has run its 20
		// ticks.
		if (!GameStage.gameOver && (AppState.state != 6 || GameStage.tickCount < 20)) {
			drawPlayer(g);
		}
		drawCells();
		Draw.drawSparks(g);
		if (AppState.state != 4 && AppState.state != 8 && AppState.state != 5) {
			drawHud(g);
		}
	}

	/**
	 * Draws a pending cut, then the head sprite or the death effect, and a flashing ring around
	 * the head while cutting.
	 */
	private static void drawPlayer(final Graphics g) {
		if (GameStage.phase == 1 || GameStage.phase == 2) {
			g.setColor(0);
			int i;
			// Each leg up to the tip is a 3-pixel black band, with a thin line drawn over it
			// below.
			for (i = 0; i < LevelBuffers.count; ++i) {
				switch (LevelBuffers.directions[i]) {
					case 0: {
						g.fillRect(LevelBuffers.positionsX[i] - 1, LevelBuffers.positionsY[i] - 1, LevelBuffers.positionsX[i + 1] - LevelBuffers.positionsX[i] + 2, 3);
						break;
					}
					case 1: {
						g.fillRect(LevelBuffers.positionsX[i + 1] - 1, LevelBuffers.positionsY[i + 1] - 1, LevelBuffers.positionsX[i] - LevelBuffers.positionsX[i + 1] + 3, 3);
						break;
					}
					case 2: {
						g.fillRect(LevelBuffers.positionsX[i + 1] - 1, LevelBuffers.positionsY[i + 1] - 1, 3, LevelBuffers.positionsY[i] - LevelBuffers.positionsY[i + 1] + 3);
						break;
					}
					case 3: {
						g.fillRect(LevelBuffers.positionsX[i] - 1, LevelBuffers.positionsY[i] - 1, 3, LevelBuffers.positionsY[i + 1] - LevelBuffers.positionsY[i] + 2);
						break;
					}
				}
			}
			g.setColor(16711935);
			for (i = 0; i < LevelBuffers.count - 1; ++i) {
				g.drawLine(LevelBuffers.positionsX[i], LevelBuffers.positionsY[i], LevelBuffers.positionsX[i + 1], LevelBuffers.positionsY[i + 1]);
			}
			// The last line joins the newest leg's start to the head.
			g.drawLine(LevelBuffers.positionsX[i], LevelBuffers.positionsY[i], GameStage.headX, GameStage.headY);
		}
		if (GameStage.phase == 3) {
			g.setColor(InputKeys.randomInt(16777216));
			// Sparks burst from the head only in the first two ticks of a death.
			if (GameStage.tickCount <= 2) {
				for (int i = 0; i < 4; ++i) {
					Draw.spawnSpark(GameStage.headX, GameStage.headY, InputKeys.rng.nextInt() % 12, InputKeys.rng.nextInt() % 12, 16777215);
				}
				for (int i = 0; i < 4; ++i) {
					Draw.spawnSpark(GameStage.headX, GameStage.headY, InputKeys.rng.nextInt() % 5, InputKeys.rng.nextInt() % 5, 16777215);
				}
			}
		}
		else {
			int frame;
			// The walk frame alternates with frameCounter only while a key is held.
			if (GameStage.inputDir == 112) {
				frame = 0;
			}
			else {
				frame = (AppState.frameCounter & 0x1);
			}
			if ((GameStage.heading & 0x2) == 0x0) {
				// Horizontal sprites 49 and 50 are flipped when facing left; vertical ones are 51
				// and 52.
				Draw.drawSprite(49 + frame, GameStage.headX, GameStage.headY, 0, (GameStage.heading == 1) ? 2 : 0);
			}
			else {
				Draw.drawSprite(51 + frame, GameStage.headX, GameStage.headY, 0, 0);
			}
		}
		if (GameStage.phase == 1 || GameStage.phase == 2) {
			g.setColor(((AppState.frameCounter & 0x1) == 0x0) ? 16777215 : 16728128);
			// Ring of 17 pixels, drawn slightly above the head's centre.
			g.drawArc(GameStage.headX - 8, GameStage.headY - 13, 17, 17, 0, 360);
		}
	}

	/**
	 * Draws each outline edge as a 2-pixel band shifted by the offsetX, offsetY parameters. The
	 * length gains one or two pixels depending on the turn at its end so corners join.
	 */
	private static void drawOutline(final Graphics g, final int offsetX, final int offsetY, final int color) {
		int i = 0;
		int j = 1;
		g.setColor(color);
		for (int k = 0; k < GameStage.pathLen; ++k) {
			switch (GameStage.pathDir[i]) {
				case 0: {
					if (GameStage.pathDir[j] == 3) {
						g.fillRect(GameStage.pathX[i] + offsetX, GameStage.pathY[i] + offsetY, GameStage.pathX[j] - GameStage.pathX[i] + 1, 2);
						break;
					}
					g.fillRect(GameStage.pathX[i] + offsetX, GameStage.pathY[i] + offsetY, GameStage.pathX[j] - GameStage.pathX[i] + 2, 2);
					break;
				}
				case 1: {
					if (GameStage.pathDir[j] == 2) {
						g.fillRect(GameStage.pathX[j] + offsetX, GameStage.pathY[i] - 1 + offsetY, GameStage.pathX[i] - GameStage.pathX[j] + 1, 2);
						break;
					}
					g.fillRect(GameStage.pathX[j] - 1 + offsetX, GameStage.pathY[i] - 1 + offsetY, GameStage.pathX[i] - GameStage.pathX[j] + 2, 2);
					break;
				}
				case 2: {
					if (GameStage.pathDir[j] == 0) {
						g.fillRect(GameStage.pathX[i] + offsetX, GameStage.pathY[j] + offsetY, 2, GameStage.pathY[i] - GameStage.pathY[j] + 1);
						break;
					}
					g.fillRect(GameStage.pathX[i] + offsetX, GameStage.pathY[j] - 1 + offsetY, 2, GameStage.pathY[i] - GameStage.pathY[j] + 2);
					break;
				}
				case 3: {
					if (GameStage.pathDir[j] == 1) {
						g.fillRect(GameStage.pathX[i] - 1 + offsetX, GameStage.pathY[i] + offsetY, 2, GameStage.pathY[j] - GameStage.pathY[i] + 1);
						break;
					}
					g.fillRect(GameStage.pathX[i] - 1 + offsetX, GameStage.pathY[i] + offsetY, 2, GameStage.pathY[j] - GameStage.pathY[i] + 2);
					break;
				}
			}
			++i;
			++j;
			// j wraps to 0, so this loop does not need the wrap copies.
			if (j >= GameStage.pathLen) {
				j = 0;
			}
		}
	}

	private static void drawEnemies() {
		// During the last 26 ticks of a freeze enemies are hidden on odd counts, so they blink
		// before moving again.
		if (GameStage.freezeTicks <= 26 && (GameStage.freezeTicks & 0x1) == 0x1) {
			return;
		}
		for (int i = 0; i < 3; ++i) {
			if (GameStage.enemyActive[i]) {
				if (GameStage.enemyDead[i] > 0) {
					for (int k = 0; k < 2; ++k) {
						Draw.spawnSpark(GameStage.enemyX[i], GameStage.enemyY[i], InputKeys.rng.nextInt() % 16, InputKeys.rng.nextInt() % 16, 16777215);
					}
				}
				else if (GameStage.enemyTimer[i] > 0) {
					drawBurst(GameStage.enemyX[i], GameStage.enemyY[i], 8, 8, 2);
				}
				else {
					Draw.drawSprite(130 + (AppState.frameCounter & 0x1), GameStage.enemyX[i], GameStage.enemyY[i], 0, 0);
					int trailDy = 0;
					int trailDx = 0;
					int k;
					// Trail sparks go opposite the enemy's travel: 8 pixels back on the moving
					// axis plus random spread.
					if (GameStage.enemyRoute[i] == -1) {
						final byte dir = GameStage.pathDir[GameStage.enemySeg[i]];
						k = (GameStage.enemyReverse[i] ? (dir ^ 0x1) : dir);
					}
					else {
						k = LevelBuffers.directions[GameStage.enemyRoute[i]];
					}
					switch (k) {
						case 0: {
							trailDx = -8;
							break;
						}
						case 1: {
							trailDx = 8;
							break;
						}
						case 2: {
							trailDy = 8;
							break;
						}
						case 3: {
							trailDy = -8;
							break;
						}
					}
					Draw.spawnSpark(GameStage.enemyX[i], GameStage.enemyY[i], InputKeys.rng.nextInt() % 8 + trailDx, InputKeys.rng.nextInt() % 8 + trailDy, 16776960);
					Draw.spawnSpark(GameStage.enemyX[i], GameStage.enemyY[i], InputKeys.rng.nextInt() % 4 + trailDx, InputKeys.rng.nextInt() % 4 + trailDy, 16711680);
				}
			}
		}
	}

	private static void drawPests(final Graphics g) {
		if (GameStage.freezeTicks <= 26 && (GameStage.freezeTicks & 0x1) == 0x1) {
			return;
		}
		for (int i = 0; i < 5; ++i) {
			if (GameStage.pestActive[i]) {
				if (GameStage.pestDead[i] > 0) {
					for (int k = 0; k < 2; ++k) {
						Draw.spawnSpark(GameStage.pestX[i], GameStage.pestY[i], InputKeys.rng.nextInt() % (GameStage.pestSize[i] * 2), InputKeys.rng.nextInt() % (GameStage.pestSize[i] * 2), 16777215);
					}
				}
				else if (GameStage.pestTimer[i] > 0) {
					drawBurst(GameStage.pestX[i], GameStage.pestY[i], GameStage.pestSize[i], GameStage.pestSize[i], 2);
				}
				else if (GameStage.pestDead[i] <= 0 || (AppState.frameCounter & 0x1) == 0x0) {
					g.setColor((i == 0) ? 16777215 : 65280);
					Draw.drawSprite(GameStage.pestSprites[GameStage.pestType[i]][GameStage.pestFrame[i]], GameStage.pestX[i], GameStage.pestY[i], 0, (GameStage.pestVelX[i] < 0) ? 2 : 0);
				}
			}
		}
	}

	/**
	 * Each spark starts back from (x, y) by the sum of its velocity halved until zero: a dx of 10
	 * gives 10 + 5 + 2 + 1 = 18.
	 */
	private static void drawBurst(final int x, final int y, final int w, final int h, final int count) {
		for (int k = 0; k < count; ++k) {
			int offx = 0;
			int offy = 0;
			int dx;
			final int vx = dx = InputKeys.rng.nextInt() % (w * 2);
			int dy;
			final int vy = dy = InputKeys.rng.nextInt() % (h * 2);
			do {
				offx += dx;
				offy += dy;
				dx /= 2;
				dy /= 2;
			} while (dx != 0 || dy != 0);
			Draw.spawnSpark(x - offx, y - offy, vx, vy, 16777215);
		}
	}

	/**
	 * Cell states advance once per paint call. A fading cell is drawn on even counts up to 0; a
	 * breaking one counts from 1 to 10 and is then gone.
	 */
	private static void drawCells() {
		for (int i = 0; i < GameStage.cellCount; ++i) {
			if (GameStage.cellAlive[i]) {
				if (GameStage.cellState[i] < 0) {
					++GameStage.cellState[i];
				}
				else if (GameStage.cellState[i] > 0) {
					++GameStage.cellState[i];
					if (GameStage.cellState[i] >= 10) {
						GameStage.cellAlive[i] = false;
					}
				}
				if ((GameStage.cellState[i] & 0x1) == 0x0) {
					Draw.drawSprite(45, GameStage.cellX[i], GameStage.cellY[i], 0, 0);
				}
			}
		}
	}

	/**
	 * Shows completion, score and time, then one 10-pixel-spaced life icon per life below the
	 * board.
	 */
	private static void drawHud(final Graphics g) {
		Draw.drawText(g, 0, String.valueOf(GameStage.completion) + " %", 120, GameStage.completionY, 0, 17, -1);
		if ((Background.playMode & 0x4) != 0x0) {
			Draw.drawText(g, 1, AppState.strings[71] + " " + String.valueOf(GameStage.score), 5, GameStage.scoreLineY, -1, 16, -1);
		}
		else {
			Draw.drawText(g, 1, AppState.strings[71] + " " + String.valueOf(GameStage.totalScore + GameStage.score), 5, GameStage.scoreLineY, -1, 16, -1);
		}
		// Once 30 seconds or fewer remain, the time is hidden one frame in four.
		if (GameStage.timeLeft > 30 || (AppState.frameCounter & 0x3) > 0) {
			Draw.drawText(g, 1, AppState.strings[29] + " " + String.valueOf(GameStage.timeLeft), 235, GameStage.scoreLineY, -1, 18, -1);
		}

		g.setColor(65280);
		// The 0x4 mode shows only this level's score; otherwise the total includes it.
		for (int k = 0; k < GameStage.lives; ++k) {
			Draw.drawSprite(59, GameStage.originX + k * 10, GameStage.originY + GameStage.boardHeight + 3, 0, 0);
		}
		if (AppState.state != 10 && AppState.state != 11) {
			if (GameStage.menuMode != 0) {
				AppState.setSoftKeys(132, 133);
			}
			else {
				AppState.setSoftKeys(-1, 136);
			}
		}
	}

	/**
	 * Lifetimes and flashes advance once per paint call, every slot's powerLife included.
	 */
	private static void drawPowerups(final Graphics g) {
		for (int i = 0; i < 3; ++i) {
			--GameStage.powerLife[i];
			if (GameStage.powerLife[i] <= 0) {
				GameStage.powerActive[i] = false;
			}
			if (GameStage.powerActive[i]) {
				if (GameStage.powerFlash[i] < 0) {
					// Red rises from 0 at -10 toward 255, and the sprite shows only on even steps.
					g.setColor(255 + GameStage.powerFlash[i] * 255 / 10, 0, 0);
					++GameStage.powerFlash[i];
					if ((-GameStage.powerFlash[i] & 0x1) == 0x0) {
						Draw.drawSprite(41 + GameStage.powerKind[i], GameStage.powerX[i], GameStage.powerY[i], 0, 0);
					}
				}
				else if (GameStage.powerFlash[i] > 0) {
					++GameStage.powerFlash[i];
					if (GameStage.powerFlash[i] >= 15) {
						GameStage.powerActive[i] = false;
					}
					// After collection the item's label rises one pixel per call for 14 calls.
					Draw.drawText(g, 0, AppState.strings[GameStage.powerKind[i]], GameStage.powerX[i], GameStage.powerY[i] - GameStage.powerFlash[i], 0, 9, -1);
				}
				else if (GameStage.powerLife[i] > 45 || (AppState.frameCounter & 0x3) > 1) {
					Draw.drawSprite(41 + GameStage.powerKind[i], GameStage.powerX[i], GameStage.powerY[i], 0, 0);
				}
			}
		}
	}

	/**
	 * Lays out the level results: time bonus, completion bonus, level score and, outside the 0x4
	 * mode, the running total.
	 */
	private static void drawResults(final Graphics g) {
		final int lh = Draw.metrics[0] - 3;
		int y;
		if ((Background.playMode & 0x4) != 0x0) {
			// The 0x4 layout has one line fewer, so it starts lower.
			y = (320 - lh * 7 - Draw.metrics[1]) / 2;
		}
		else {
			y = (320 - lh * 9) / 2;
		}
		Draw.drawText(g, 0, AppState.strings[8], 120, y, 0, 261, -1);
		y += lh * 2;
		Draw.drawText(g, 0, AppState.strings[9], 120, y, 0, 261, -1);
		y += lh;
		Draw.drawText(g, 0, AppState.strings[29], 24, y, 0, 4, -1);
		Draw.drawText(g, 0, String.valueOf(GameStage.timeLeft) + " X " + 500, 216, y, 0, 6, -1);
		y += lh;
		Draw.drawText(g, 0, AppState.strings[6], 24, y, 0, 4, -1);
		Draw.drawText(g, 0, String.valueOf((GameStage.completion - GameStage.levelData[GameStage.levelIndex][11]) * 500), 216, y, 0, 6, -1);
		y += lh * 2;
		Draw.drawText(g, 0, AppState.strings[67] + GameStage.score, 120, y, 0, 261, -1);
		y += lh * 2;
		if ((Background.playMode & 0x4) == 0x0) {
			Draw.drawText(g, 0, AppState.strings[68] + GameStage.totalScore, 120, y, 0, 5, -1);
		}
		// bestScore was copied before enterState for state 4 raised the record, so it still holds
		// the previous record and a beaten record blinks its message.
		if (GameStage.score > GameStage.bestScore && (AppState.frameCounter % 6) > 1 && GameStage.menuMode == 0) {
			Draw.drawText(g, 1, AppState.strings[69], 120, y - lh, 0, 5, -1);
		}
		if (GameStage.menuMode == 0) {
			AppState.setSoftKeys(132, 136);
		}
		else {
			AppState.setSoftKeys(132, 133);
		}
	}
}
