/*
 * Runs the board stages, in which the player steers a pen whose trailing path (kept in the
 * LevelBuffers ring) is what up to three balls bounce off while they break the cells of
 * currentGrid. It also runs a bonus maze after every fifth stage cleared, the story pages and the
 * yes/no prompts. enterState prepares the numbered AppState state, updateFrame advances it each
 * frame and picks the next one, and paint draws it; all three work on the same static fields.
 * movePen and trimPath grow the path at its head and cut it at its tail. updateBalls bounces balls
 * off that path, the walls and the grid, hands cell hits to hitCell, and updateCapsules moves the
 * capsules hitCell releases. loadStages must fill stageGrids before a stage starts, and startPath
 * must seed the ring before movePen, trimPath or drawPath read it.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so there is one board, one pen path and one maze at a time, and
 * enterState, updateFrame and paint all read and write the same fields; a field changed by one of
 * them is what the others see next.
 */
public final class Animation {

    /**
     * Spare tries. States 24 and 27 take one away while it is above zero and otherwise go to the
     * prompts or state 25; a type 0 capsule and a finished maze each add one. drawHud shows one
     * icon per life, 10 pixels apart.
     */
    public static int lives;
    /**
     * Zero-based stage index, 0 to 59, into stageGrids. level / 10 picks the sprite 60 + level /
     * 10 and the story group; clearing stage 59 makes it 60, which sends updateFrame to state 30.
     */
    public static int level;
    /**
     * Whole seconds left, recomputed every frame of state 23 as 230 minus the elapsed seconds;
     * state 26 pays 300 points for each one left.
     */
    public static int timeLeft;
    /**
     * Milliseconds of state-23 play banked from earlier lives on the same stage. States 24 and 27
     * add the time just spent, so after 40 seconds and a lost ball the next state 23 starts at
     * timeLeft 230 - 40 = 190. startLevel clears it.
     */
    public static long elapsedTime;

    /**
     * Rows handed to drawMenu for the pause menu. Row 1 has two entries and works as the sound
     * switch: updateFrame turns sound on when its value is 0, and drawMenu shows value 1 while
     * sound is off.
     */
    public static final short[][] menuItems = {{129}, {49, 50}, {130}};
    /**
     * Cell codes as written in a_stg.txt. loadStages stores the index of the matching character,
     * so '0' becomes 0 and 'P' becomes 16; a byte that matches none becomes stageCodeCount, which
     * is 17.
     */
    public static final char[] stageCodes = new char[]{'0', '.', ':', '*', 'b', 'B', '1', '2', '3', 'r', 'R', 'y', 'Y', 'g', 'G', 'p', 'P'};
    public static final int stageCodeCount = stageCodes.length;
    /**
     * Sprite ids cycled for cells with code 6; drawBoard indexes with frameCounter / 2 & 3, so
     * each id stays for two frames.
     */
    public static final int[] flagFrames = new int[]{28, 39, 40, 39};

    /**
     * All 60 stages as loaded by loadStages, indexed [stage][row][column]. Play never writes to
     * it, so every attempt copies the original layout from here.
     */
    public static byte[][][] stageGrids = new byte[60][10][10];
    /**
     * The board in play, indexed [row][column]. Cell (r, c) is 23 by 14 pixels at x 5 + 23c, y 20
     * + 14r, so the ten columns span x 5 to 235 and the ten rows y 20 to 160. Codes above 1 are
     * solid to balls.
     */
    public static byte[][] currentGrid = new byte[10][10];
    /**
     * Cells with a code above 3 still on the board. hitCell lowers it when one is removed, and at
     * zero during state 23 the stage is cleared (state 26). Codes 1 to 3 are never counted, so
     * they need not be broken.
     */
    public static int filledCount;
    /**
     * Counts of cells with codes 6, 7 and 8. hitCell uses them to promote the next group when one
     * runs out: no 7 left turns each 8 into 7, and no 6 left turns each 7 into 6 and each 8 into
     * 7.
     */
    public static int cell6Count;
    public static int cell7Count;
    public static int cell8Count;

    /**
     * Set true by startLevel; drawFrame draws each white playfield edge only while its flag is
     * set.
     */
    public static boolean leftWall;
    public static boolean rightWall;
    public static boolean topWall;

    /**
     * Slot of the current head point in the LevelBuffers ring.
     */
    public static int pathHead;
    /**
     * Pixel length of the pen path, the sum of its segment lengths. movePen adds each step's
     * actual movement, trimPath removes length at the tail, and computeSegments stores the final
     * value.
     */
    public static int pathLength;
    /**
     * Cap on pathLength that trimPath enforces by cutting the excess. startPath sets 68; capsule
     * pickups set 108 or 40.
     */
    public static int maxPathLength;
    /**
     * Pixels per movePen step: 11 on the board, 4 in the maze, and 7 in state 41 while key 4 is
     * reported.
     */
    public static int stepSize;
    /**
     * Frames counted by spawnSparks once the path is down to at most 1 pixel; states 24 and 42
     * move on when it passes 10, state 27 when it passes 30. drawPath draws nothing while it is
     * above zero.
     */
    public static int frameTimer;
    /**
     * Eight greys for the bright line of the path, from white at index 0 to 0x909090 at index 7;
     * the static block fills it.
     */
    public static int[] colorRamp = new int[8];
    /**
     * The path length split into eight parts by computeSegments; drawPath paints part k in
     * colorRamp[k].
     */
    public static int[] segmentLengths = new int[8];

    /**
     * Ball slots, three of each: centre in pixels (collision tests use a radius of 3), velocity in
     * pixels per frame whose parts are always 3 or 4 in size, whether the slot is in use, blink
     * and hold counters, and frames left to the next speed-up.
     */
    public static int[] ballX;
    public static int[] ballY;
    public static int[] ballDx;
    public static int[] ballDy;
    public static boolean[] ballActive;
    public static byte[] ballDelay;
    public static byte[] ballHold;
    public static int[] ballTimer;

    /**
     * Frames between speed-ups, copied into ballTimer on spawn, after each speed-up and by a type
     * 1 capsule. State 22 sets it to 100.
     */
    public static int speedupInterval;
    /**
     * Balls in play. spawnBall raises it only when a slot was free; updateBalls lowers it when a
     * ball falls out and enters state 24 when it reaches zero.
     */
    public static byte ballCount;
    /**
     * Frames of power mode left, 80 after a type 3 capsule. While it is above zero, every solid
     * cell breaks in one touch, balls ignore bounces off cells, each ball leaves sparks behind it,
     * and drawBalls uses sprite 71.
     */
    public static int powerFlashTimer;
    /**
     * Capsule position now and the point it was released from (a cell centre).
     */
    public static int[] capsuleX;
    public static int[] capsuleY;
    public static int[] spawnX;
    public static int[] spawnY;

    /**
     * Capsule slots, three of each: heading in 512ths of a turn, frames since release, frames used
     * to slow its turning, pickup label timer, slot in use, turn sense, and type 0 to 5, drawn as
     * sprite 72 + type.
     */
    public static int[] capsuleAngle;
    public static int[] capsuleAge;
    public static int[] wobbleTimer;
    public static int[] pickupTimer;
    public static boolean[] capsuleActive;
    public static boolean[] capsuleClockwise;
    public static byte[] capsuleType;

    /**
     * Maze rooms as rectangles; generateRooms fills the first 15 of the 20 slots. roomKind is the
     * heading through the room in the pen's direction codes.
     */
    public static int[] roomX;
    public static int[] roomY;
    public static int[] roomW;
    public static int[] roomH;
    public static byte[] roomKind;

    /**
     * Frame budget for the maze: a quarter of the summed room lengths, since the pen normally
     * moves 4 pixels a frame. remaining counts it down once per frame of state 41, and state 42
     * follows at zero.
     */
    public static int pathTotal;
    public static int remaining;

    /**
     * X offset of the sliding life icon in state 43. It starts at -119 and rises by 7 per frame to
     * 0, and it stays negative while the icon is still moving.
     */
    public static int scrollOffset;
    /**
     * Heading of the pen's last real move; drawPath picks and mirrors the head sprite from it.
     */
    public static byte lastDirection;
    /**
     * Heading asked for this frame, 0 to 3, or 112 for none. Board states reset it to 112 every
     * frame, so the pen stops as soon as no direction key is reported; in the maze it carries over
     * between frames.
     */
    public static byte direction;
    /**
     * Room holding the pen head in state 41. It only ever moves to the room before or after.
     */
    public static int roomIndex;

    /**
     * Five outline effects around board cells: top-left corner, size, colour, frames shown so far
     * and whether the slot is in use.
     */
    public static int[] popupX;
    public static int[] popupY;
    public static int[] popupW;
    public static int[] popupH;
    public static int[] popupColor;
    public static byte[] popupAge;
    public static boolean[] popupActive;

    public static int pauseState;
    /**
     * System time when the pause opened; each way of resuming adds the time since then to
     * AppState.pausedTime.
     */
    public static long pauseStartTime;
    /**
     * Points for the whole game. State 32 halves it, and state 20 clears it only when starting
     * fresh.
     */
    public static int score;
    /**
     * Points earned on the current stage. drawHud shows it instead of score when playMode bit 4 is
     * set, and state 26 stores it in Background.recordScores when it beats the record.
     */
    public static int levelScore;
    /**
     * Record of the current stage, copied when the stage is cleared and before the new record is
     * written, so drawScore compares levelScore against the old value.
     */
    public static int bestScore;
    /**
     * Resume point, written when a stage is cleared without playMode bit 4 and read back by state
     * 20 when playMode bit 8 is set. States 20 and 30 reset savedLevel to 0.
     */
    public static int savedLevel;
    public static int savedScore;
    public static int savedLives;
    public static int recordedLevels = 0;

    /**
     * Story text ids: one group per ten stages, chosen by level / 10, and each group is a list of
     * pages with one text id each.
     */
    public static final short[][][] storyTexts = new short[][][]{
        {{75}, {76}, {77}, {78}, {79}, {80}, {81}, {82}, {83}},
        {{84}, {85}, {86}},
        {{87}, {88}, {89}, {90}},
        {{91}, {92}, {93}, {94}},
        {{95}, {96}, {97}, {143}, {144}},
        {{145}, {146}, {147}, {148}},
        {{149}, {150}, {151}}
    };
    /**
     * Page of the current group shown in state 29; key 4 or 5 moves it on.
     */
    public static int storyPage;
    /**
     * Line count of the current page from Draw.measureText at width 220. paint uses it to centre
     * the page in the lower half of the screen.
     */
    public static int storyLines;
    /**
     * Index of the highlighted answer, 0 (left, x 60) or 1 (right, x 180). Keys 2 and 3 switch it.
     */
    public static int menuSelection;
    /**
     * Prompt settings from startMenu: which side confirms, fonts for text and answers, y positions
     * of text, answers and box, box height and colours, and the single text id drawTextBlock
     * shows.
     */
    public static boolean menuConfirmFirst;
    public static int menuFontId;
    public static int menuAnswerFontId;
    public static int menuTextY;
    public static int menuY;
    public static int menuBoxY;
    public static int menuBoxHeight;
    public static int menuTopColor;
    public static int menuBottomColor;
    public static short[] menuText = new short[1];
    /**
     * Answer flags. Once either is set, updateMenuInput ignores further keys until startMenu
     * clears them.
     */
    public static boolean menuOk;
    public static boolean menuCancel;
    public static boolean hasMenuBox;

    /**
     * Prepares the state now held in AppState.state: lives, level and score, sounds, the pen path
     * and balls, the maze, saved progress or a prompt. It only initialises; updateFrame decides
     * when each state moves on.
     */
    public static void enterState() {
        switch (AppState.state) {
            // Game start. playMode bit 4 plays stage Background.currentIndex with 3 lives and
            // leaves score as it is. Bit 8 restores the saved level, lives and score. Otherwise
            // play starts at stage 0 and the cleared resume point is saved at once.
            case 20:
                pauseState = 0;
                if ((Background.playMode
                        & 4) != 0) {
                    level = Background.currentIndex;
                    lives = 3;
                } else if ((Background.playMode
                        & 8) != 0) {
                    level = savedLevel;
                    lives = savedLives;
                    score = savedScore;
                } else {
                    level = 0;
                    lives = 3;
                    score = 0;
                    savedLevel = 0;
                    RecordStoreManager.saveData(1);
                }
                setupLevelGraphics();
                // A fresh game shows the story pages (29) first, and the other modes go straight
                // to stage start (21). Both pass through state 100, which is given the target in
                // Background.pendingState.
                if ((Background.playMode
                        & 4) == 0 && (Background.playMode
                        & 8) == 0) {
                    Background.pendingState = 29;
                } else {
                    Background.pendingState = 21;
                }
                AppState.setState(100);
                break;
            // Stage start. The stage is set up only while level is below 60; at 60 updateFrame
            // sends state 21 on to the ending.
            case 21:
                Draw.clearSparks();
                // With playMode bit 4, every attempt at a stage gets 3 lives again.
                if ((Background.playMode
                        & 4) != 0) {
                    lives = 3;
                }
                if (level < 60) {
                    // Copies a fresh grid, restarts the timer and ends in state 22.
                    startLevel(true);
                    SoundManager.stopSound();
                    SoundManager.playSound((byte) 1, false);
                }
                break;
            // Start of each life. All ball and capsule slots are freed and ballCount restarts at
            // 0, and the pen goes back to 120, 272 heading right with a zero-length path.
            // updateFrame waits 1200 ms before state 23 adds the first ball.
            case 22:
                for (int i = 0; i < 3; i++) {
                    ballActive[i] = false;
                }
                for (int i = 0; i < 3; i++) {
                    capsuleActive[i] = false;
                }
                speedupInterval = 100;
                ballCount = 0;
                startPath(120, 272, 0);
                break;
            case 23:
                // Releases one ball from 120, 195 moving down-right. That point is in row (195 -
                // 20) / 14 = 12, below the board, so the ball first heads toward the pen.
                spawnBall(true);
                return;
            case 24:
                // All balls lost. The time spent in state 23 is banked so the stage timer carries
                // on after the next state 22, and frameTimer restarts for the shrinking path in
                // spawnSparks.
                elapsedTime += AppState.elapsedMillis();
                frameTimer = 0;
                return;
            case 25:
                SoundManager.stopSound();
                SoundManager.playSound((byte) 3, false);
                break;
            case 26:
                // Stage cleared. bestScore is read before the record is updated so drawScore can
                // spot a new record.
                bestScore = Background.recordScores[level];
                SoundManager.stopSound();
                SoundManager.playSound((byte) 2, false);
                for (int i = 0; i < 3; i++) {
                    ballActive[i] = false;
                }
                // Bonus of 300 per second left: 45 seconds adds 13,500 to both levelScore and
                // score.
                levelScore += timeLeft * 300;
                score += timeLeft * 300;
                // Outside playMode bit 4 the resume point is the next stage, with lives and score
                // after the bonus.
                if ((Background.playMode
                        & 4) == 0) {
                    savedLevel = level + 1;
                    savedLives = lives;
                    savedScore = score;
                }
                if (levelScore > Background.recordScores[level]) {
                    Background.recordScores[level] = levelScore;
                }
                RecordStoreManager.saveData(1);
                break;
            case 27:
                // Time ran out. Balls stop and frameTimer restarts as in state 24, and updateFrame
                // shrinks the path for 30 frames before a retry.
                SoundManager.stopSound();
                SoundManager.playSound((byte) 3, false);
                for (int i = 0; i < 3; i++) {
                    ballActive[i] = false;
                }
                elapsedTime += AppState.elapsedMillis();
                frameTimer = 0;
                return;
            case 28:
                // Two-choice prompt with text 72 and the confirming answer on the left.
                // updateFrame replays the stage on confirm and leaves through state 100 on cancel.
                startMenu(72, 160, 0, 0, true, true, 0, 255);
                return;
            case 29:
                // Story pages with looping sound. At level 0 state 20 has just loaded the
                // graphics, so they are reloaded only for later groups.
                SoundManager.stopSound();
                SoundManager.playSound((byte) 4, true);
                if (level != 0) {
                    setupLevelGraphics();
                    Draw.loadImageSet();
                }
                storyPage = 0;
                // storyTexts holds one list of text ids per group of ten levels. storyPage
                // steps through that list as keys are pressed in state 29.
                storyLines = Draw.measureText(storyTexts[level / 10][storyPage], AppState.strings, null, 220, 1, -1);
                return;
            case 30:
                // All 60 stages done. The overall best is raised if beaten, and savedLevel is
                // reset before saving.
                SoundManager.stopSound();
                SoundManager.playSound((byte) 4, true);
                if (score > Background.bestScore) {
                    Background.bestScore = score;
                }
                savedLevel = 0;
                RecordStoreManager.saveData(1);
                break;
            case 31:
                // Prompts after the last life. In state 31 confirm leads to state 32 and cancel to
                // state 25; in state 32 confirm continues with half the score and 3 lives, and
                // cancel goes back to 31.
                startMenu(127, 160, 0, 0, true, true, 0, 255);
                return;
            case 32:
                startMenu(128, 160, 1, 0, true, true, 0, 255);
                return;
            case 40:
                // Maze intro. With playMode bit 1 the images come from the current level,
                // otherwise from GameStage; generateRooms then builds the rooms and places the
                // pen.
                SoundManager.stopSound();
                SoundManager.playSound((byte) 1, false);
                Draw.clearSparks();
                pauseState = 0;
                if ((Background.playMode & 1) != 0) {
                    setupLevelGraphics();
                } else {
                    GameStage.loadSprites();
                }
                Draw.loadImageSet();
                generateRooms();
                break;
            case 43:
                // Maze finished. The extra life goes to the game that playMode bit 1 selects, and
                // its saved copy is raised as well.
                SoundManager.stopSound();
                SoundManager.playSound((byte) 2, false);
                if ((Background.playMode & 1) != 0) {
                    lives++;
                    savedLives++;
                } else {
                    GameStage.lives++;
                    GameStage.savedLives++;
                }
                // The pen keeps heading along the last room, so it drives on off the screen.
                direction = roomKind[14];
                // Starts the icon off screen. The offset drops by 7 from 0 while 105 + offset is
                // above -14, ending at -119, so the icon starts at x -14 and takes 17 steps to
                // slide back to 105.
                scrollOffset = 0;
                while (105 + scrollOffset > -14) {
                    scrollOffset -= 7;
                }
                // Saves with record 1 when playMode bit 1 is set, and record 2 otherwise, the same
                // choice the extra life followed.
                RecordStoreManager.saveData((Background.playMode & 1) != 0 ? 1 : 2);
                break;
            case 44:
                SoundManager.stopSound();
                SoundManager.playSound((byte) 3, false);
                break;
            default:
                break;
        }
    }

    /**
     * Sets up the board for a stage attempt and enters state 22. With first true (from state 21)
     * it copies a fresh grid and resets the timer and levelScore. With false (a retry after state
     * 27) the broken cells stay broken and only the counts are rebuilt.
     */
    private static void startLevel(boolean first) {
        int row;
        int i;
        if (first) {
            timeLeft = 230;
            levelScore = 0;
            for (int r = 0; r < 10; ++r) {
                for (int c = 0; c < 10; ++c) {
                    currentGrid[r][c] = stageGrids[level][r][c];
                }
            }
        }
        // The counts are rebuilt from the grid because hitCell changes them one hit at a time and
        // may have turned 8 and 7 cells into other codes.
        cell6Count = 0;
        cell7Count = 0;
        cell8Count = 0;
        filledCount = 0;
        for (row = 0; row < 10; ++row) {
            for (i = 0; i < 10; ++i) {
                if (currentGrid[row][i] > 3) {
                    ++filledCount;
                }
                if (currentGrid[row][i] == 6) {
                    ++cell6Count;
                }
                if (currentGrid[row][i] == 7) {
                    ++cell7Count;
                }
                if (currentGrid[row][i] != 8) continue;
                ++cell8Count;
            }
        }
        leftWall = true;
        rightWall = true;
        topWall = true;
        // Power mode and the banked play time start over on every attempt.
        powerFlashTimer = 0;
        elapsedTime = 0;
        AppState.setState(22);
    }

    /**
     * Reads the 60 stages from the resource a_stg.txt into stageGrids. Each stage is 10 rows of 10
     * code characters. The two bytes after each row are skipped, and after the tenth row bytes are
     * skipped up to and including the next byte 10 (newline). Each character becomes its index in
     * stageCodes.
     */
    public static void loadStages() {
        InputStream in = EtchASketch.midlet.getClass().getResourceAsStream("a_stg.txt");
        DataInputStream str = new DataInputStream(in);
        int col = 0;
        int i = 0;
        byte[][][] stages = stageGrids;
        // A read error, including running out of data, leaves all loops early, and stages not
        // reached keep their earlier contents, which are all zero cells at startup.
        try {
            for (int stageIdx = 0; stageIdx < 60; ++stageIdx) {
                for (i = 0; i < 10; ++i) {
                    for (col = 0; col < 10; ++col) {
                        int cell = 0;
                        char code = (char)str.readByte();
                        // Linear search: cell ends at the matching index, or at stageCodeCount
                        // when nothing matches.
                        while (cell < stageCodeCount && code != stageCodes[cell]) {
                            ++cell;
                        }
                        stages[stageIdx][i][col] = (byte)cell;
                    }
                    str.readShort();
                }
                // skip the rest of the stage's last line
                while (str.readByte() != 10) {
                }
            }
        }
        catch (Exception exp) {
        }
        // The stream is closed whether or not loading finished, and a failing close is ignored.
        try {
            in.close();
            return;
        }
        catch (Exception exp) {
            return;
        }
    }

    /**
     * Resets the pen path to a single zero-length segment at (x, y). Ring slots 0 and 1 hold the
     * same point, so count is 2 and the head is slot 1. The empty first segment carries startDir,
     * and trimPath removes it as soon as it reaches it, because a segment no longer than the trim
     * is dropped even when the trim is 0.
     */
    private static void startPath(int x, int y, int startDir) {
        frameTimer = 0;
        pathHead = 1;
        LevelBuffers.count = 2;
        pathLength = 0;
        LevelBuffers.positionsX[0] = (short)x;
        LevelBuffers.positionsY[0] = (short)y;
        LevelBuffers.positionsX[1] = (short)x;
        LevelBuffers.positionsY[1] = (short)y;
        LevelBuffers.directions[0] = (byte)startDir;
        maxPathLength = 68;
        // In the maze (state 40) the pen starts moving along startDir at 4 pixels a step from room
        // 0, because movePen resets direction only below state 40.
        if (AppState.state == 40) {
            stepSize = 4;
            lastDirection = direction = (byte)startDir;
            roomIndex = 0;
            return;
        }
        // On the board the pen waits at 112 until a direction key is reported, then moves 11
        // pixels a step.
        stepSize = 11;
        direction = 112;
    }

    /**
     * Takes the first free of three ball slots. With all three busy nothing happens and ballCount
     * is unchanged. Round-start balls head down-right; a ball added by a capsule heads up, to a
     * random side.
     */
    private static void spawnBall(boolean fromCenter) {
        int slot = 0;
        while (slot < 3 && ballActive[slot]) {
            ++slot;
        }
        if (slot < 3) {
            ballActive[slot] = true;
            ballX[slot] = 120;
            ballY[slot] = 195;
            if (fromCenter) {
                ballDx[slot] = 3;
                ballDy[slot] = 3;
            } else {
                ballDx[slot] = InputKeys.randomInt(2) == 0 ? 3 : -3;
                ballDy[slot] = -3;
            }
            ballTimer[slot] = speedupInterval;
            ballDelay[slot] = 10;
            ballHold[slot] = 0;
            ++ballCount;
        }
    }

    /**
     * Releases a capsule at (x, y), a cell centre, into the first free of three slots. With all
     * three busy nothing happens, and no sound plays. Heading and turn sense are random, and the
     * turning starts at full speed.
     */
    private static void spawnCapsule(int x, int y) {
        int slot = 0;
        while (slot < 3 && capsuleActive[slot]) {
            ++slot;
        }
        if (slot < 3) {
            spawnX[slot] = x;
            spawnY[slot] = y;
            capsuleAngle[slot] = InputKeys.randomInt(512);
            capsuleAge[slot] = 0;
            wobbleTimer[slot] = 0;
            pickupTimer[slot] = 0;
            capsuleClockwise[slot] = InputKeys.randomInt(2) == 0;
            capsuleActive[slot] = true;
            // One capsule in 12 is type 0 (an extra life in updateCapsules); the rest are types 1
            // to 4 with equal chance.
            if (InputKeys.randomInt(12) == 0) {
                capsuleType[slot] = 0;
            } else {
                capsuleType[slot] = (byte)(1 + InputKeys.randomInt(4));
            }
            SoundManager.playSound((byte) 12, false);
        }
    }

    /**
     * Builds the bonus maze: 15 rooms that alternate between horizontal and vertical, each joined
     * end to end with the one before. roomKind uses the pen's heading codes (0 right, 1 left, 2
     * up, 3 down). The pen starts 5 pixels inside the entry end of room 0.
     */
    private static void generateRooms() {
        int length;
        int thickness;
        // maxThickness[i] limits how thick room i + 1 may be, and attempts[i] counts the tries at
        // room i.
        short[] maxThickness = new short[20];
        byte[] attempts = new byte[20];
        int endX = 0;
        int endY = 0;
        for (int i = 0; i < 20; ++i) {
            attempts[i] = 0;
        }
        int i = 0;
        while (i < 15) {
            // too many attempts for this room: step back and retry the previous one
            while (attempts[i] > 3) {
                // Example: after room 5 fails four times, the next pass resets its counter and
                // rebuilds room 4. If room 4 is also past 3 tries, the loop steps back again.
                attempts[i] = 0;
                if (i > 0) {
                    --i;
                }
            }
            if (i == 0) {
                roomKind[i] = (byte)InputKeys.randomInt(4);
            } else {
                // ((prev ^ 2) & 2) is 2 after a horizontal room and 0 after a vertical one, so the
                // axis alternates, and randomInt(2) picks the way along it. Example: a previous
                // kind of 1 gives 2 or 3.
                roomKind[i] = (byte)(((roomKind[i - 1] ^ 2) & 2) + InputKeys.randomInt(2));
            }
            if (i == 0) {
                // Room 0 is 10 to 39 thick and 70 to 139 long, and the room after it may be at
                // most min(length - 10, 40) thick.
                thickness = 10 + InputKeys.randomInt(30);
                length = 70 + InputKeys.randomInt(70);
                maxThickness[i] = (short)Math.min(length - 10, 40);
            } else {
                // The thickness is drawn below maxThickness[i - 1]. That value is capped at 40 and
                // at the part of the previous room's length beyond the room before it, so the new
                // room fits where it joins. The length starts at the previous thickness plus 20,
                // plus a random part bounded by 140 minus that.
                thickness = 10 + InputKeys.randomInt(maxThickness[i - 1] - 10);
                if ((roomKind[i - 1] & 2) == 0) {
                    // After a horizontal room the new room is vertical, and its length must exceed
                    // the previous height by at least 20. Example: a previous height of 30 gives a
                    // length of 30 + 20 + 0 to 89, that is 50 to 139, and a length of 60 lets the
                    // next room be at most 60 - 30 - 10 = 20 thick.
                    length = roomH[i - 1] + 10 + 10 + InputKeys.randomInt(140 - roomH[i - 1] - 10 - 10);
                    maxThickness[i] = (short)Math.min(length - roomH[i - 1] - 10, 40);
                } else {
                    length = roomW[i - 1] + 10 + 10 + InputKeys.randomInt(140 - roomW[i - 1] - 10 - 10);
                    maxThickness[i] = (short)Math.min(length - roomW[i - 1] - 10, 40);
                }
            }
            if (i == 14) {
                // The last room always gets length 320, enough to reach past the screen; the
                // clipping below then cuts it at the screen edge.
                length = Math.max(240, 320);
            }
            switch (roomKind[i]) {
                // Room 0 of each kind sits 2 pixels from the screen edge it starts at and is
                // centred across its heading. Each later room shares a corner with the end of the
                // previous room.
                case 0: {
                    roomW[i] = length;
                    roomH[i] = thickness;
                    if (i == 0) {
                        roomX[0] = 2;
                        roomY[0] = 160 - thickness / 2;
                        endX = roomX[0] + 5;
                        endY = roomY[0] + thickness / 2;
                        break;
                    }
                    // Heading right, the room shares the previous room's left edge. After an
                    // upward room it lines up with that room's top, after a downward room with its
                    // bottom.
                    roomX[i] = roomX[i - 1];
                    if (roomKind[i - 1] == 2) {
                        roomY[i] = roomY[i - 1];
                        break;
                    }
                    roomY[i] = roomY[i - 1] + roomH[i - 1] - thickness;
                    break;
                }
                case 1: {
                    roomW[i] = length;
                    roomH[i] = thickness;
                    if (i == 0) {
                        roomX[0] = 240 - length - 2;
                        roomY[0] = 160 - thickness / 2;
                        endX = roomX[0] + length - 5;
                        endY = roomY[0] + thickness / 2;
                        break;
                    }
                    // Heading left, the room's right edge lines up with the previous room's right
                    // edge; y is chosen as for heading right.
                    roomX[i] = roomX[i - 1] - length + roomW[i - 1];
                    if (roomKind[i - 1] == 2) {
                        roomY[i] = roomY[i - 1];
                        break;
                    }
                    roomY[i] = roomY[i - 1] + roomH[i - 1] - thickness;
                    break;
                }
                case 2: {
                    roomW[i] = thickness;
                    roomH[i] = length;
                    if (i == 0) {
                        roomX[0] = 120 - thickness / 2;
                        roomY[0] = 320 - length - 2;
                        endX = roomX[0] + thickness / 2;
                        endY = roomY[0] + length - 5;
                        break;
                    }
                    // Heading up, the bottom edges line up. After a right-heading room it takes
                    // that room's right edge, otherwise its left edge.
                    roomY[i] = roomY[i - 1] - length + roomH[i - 1];
                    if (roomKind[i - 1] == 0) {
                        roomX[i] = roomX[i - 1] + roomW[i - 1] - thickness;
                        break;
                    }
                    roomX[i] = roomX[i - 1];
                    break;
                }
                case 3: {
                    roomW[i] = thickness;
                    roomH[i] = length;
                    if (i == 0) {
                        roomX[0] = 120 - thickness / 2;
                        roomY[0] = 2;
                        endX = roomX[0] + thickness / 2;
                        endY = roomY[0] + 5;
                        break;
                    }
                    // Heading down, the top edges line up, and x is chosen as for heading up.
                    roomY[i] = roomY[i - 1];
                    if (roomKind[i - 1] == 0) {
                        roomX[i] = roomX[i - 1] + roomW[i - 1] - thickness;
                        break;
                    }
                    roomX[i] = roomX[i - 1];
                }
            }
            // The last room is clipped to the 240 by 320 screen, along its length only.
            if (i == 14) {
                if ((roomKind[i] & 2) == 0) {
                    if (roomX[i] < 0) {
                        roomW[i] = roomX[i] + roomW[i] - 0;
                        roomX[i] = 0;
                    } else if (roomX[i] + roomW[i] >= 240) {
                        roomW[i] -= roomX[i] + roomW[i] - 240;
                    }
                } else if (roomY[i] < 0) {
                    roomH[i] = roomY[i] + roomH[i] - 0;
                    roomY[i] = 0;
                } else if (roomY[i] + roomH[i] >= 320) {
                    roomH[i] -= roomY[i] + roomH[i] - 320;
                }
            }
            // attempts[i] counts attempts at room i. The check at the top of the loop resets it and
            // steps back once it passes 3.
            attempts[i] = (byte)(attempts[i] + 1);
            boolean valid = true;
            // Rooms 1 to 13 must stay inside the screen with a margin: x + 2 at least 11, right
            // edge - 2 below 229, and the same with 11 and 309 vertically. Room 0 and the last
            // room are not checked.
            if (i < 14 && i > 0 && (roomX[i] + 2 < 11 || roomY[i] + 2 < 11 || roomX[i] + roomW[i] - 2 >= 229 || roomY[i] + roomH[i] - 2 >= 309)) {
                valid = false;
            }
            if (valid) {
                // Room i must stay more than 4 pixels clear of every earlier room except its
                // predecessor, which it joins by design. A rejected room is rebuilt on the next
                // pass with new random values.
                for (int j = 0; j < i - 1; ++j) {
                    if (roomX[i] + roomW[i] + 4 < roomX[j] || roomX[i] - 4 > roomX[j] + roomW[j] || roomY[i] + roomH[i] + 4 < roomY[j] || roomY[i] - 4 > roomY[j] + roomH[j]) continue;
                    valid = false;
                }
            }
            if (valid) {
                ++i;
            }
        }
        // Adds up each room's length along its heading: width for kinds 0 and 1, height for 2 and
        // 3.
        pathTotal = 0;
        for (int k = 0; k < 15; ++k) {
            if ((roomKind[k] & 2) == 0) {
                pathTotal += roomW[k];
                continue;
            }
            pathTotal += roomH[k];
        }
        // Example: rooms adding up to 1,200 pixels give 300 frames.
        pathTotal /= 4;
        remaining = pathTotal;
        // The pen starts 5 pixels inside the entry end of room 0, heading through it.
        startPath(endX, endY, roomKind[0]);
    }

    /**
     * Shows the rows centred at x 120 and centred vertically: 3 rows with a 16-pixel line height
     * start at (320 - 48) / 2 = 136.
     */
    public static void drawMenu(short[][] items) {
        Menu.show(items, (short)120, (short)((320 - items.length * Draw.metrics[0]) / 2), 0, items.length, 5, 0, 0, 0, 1, 0, 0, 0);
        // For the pause menu, the sound row shows value 1 while sound is off, matching
        // updateFrame, where value 0 turns sound on.
        if (items == menuItems && !SoundManager.soundEnabled) {
            if (!SoundManager.soundEnabled) {
                Menu.setOption(1, 1);
            } else {
                Menu.setOption(1, 0);
            }
        }
    }

    /**
     * Per-frame logic. pauseState is the pause overlay: 0 playing, 1 pause menu, 2 quit
     * confirmation. While it is non-zero, only the overlay runs. Key 6 opens it, except in state
     * 29 where key 6 skips the text, and key 6 also closes it.
     */
    public static void updateFrame() {
        // The overlay is handled first. A frame that closes it falls through to the state logic
        // below in the same frame; while it stays open, the state logic is skipped.
        if (pauseState == 0) {
            if (AppState.state != 29 && InputKeys.isPressed((byte)6, false)) {
                openPauseMenu();
                InputKeys.clearState();
            }
        } else if (InputKeys.isPressed((byte)6, true)) {
            pauseState = 0;
            AppState.pausedTime += System.currentTimeMillis() - pauseStartTime;
        } else if (pauseState == 1) {
            Menu.update();
            if (Menu.selected) {
                // Pause rows: 0 resumes, 2 opens the quit prompt with text 131 and the confirming
                // answer on the right, and any other row only clears the selection.
                switch (Menu.selectedIndex) {
                    case 0: {
                        pauseState = 0;
                        AppState.pausedTime += System.currentTimeMillis() - pauseStartTime;
                        break;
                    }
                    case 2: {
                        pauseState = 2;
                        startMenu(131, 160, 1, 0, false, true, 0, 255);
                        break;
                    }
                    default: {
                        Menu.selected = false;
                    }
                }
            } else if (Menu.changed && Menu.selectedIndex == 1) {
                if (Menu.values[Menu.selectedIndex] == 0) {
                    SoundManager.soundEnabled = true;
                } else {
                    SoundManager.soundEnabled = false;
                }
                RecordStoreManager.saveData(0);
            }
        } else if (pauseState == 2) {
            updateMenuInput();
            if (menuCancel) {
                pauseState = 0;
                AppState.pausedTime += System.currentTimeMillis() - pauseStartTime;
            } else if (menuOk) {
                Background.pendingState = 70;
                AppState.setState(100);
            }
        }
        if (pauseState != 0) {
            return;
        }
        switch (AppState.state) {
            case 21: {
                if (level >= 60) {
                    AppState.setState(30);
                    return;
                }
                AppState.setState(22);
                return;
            }
            // After all balls are lost, capsules keep moving and the path shrinks. Once frameTimer
            // passes 10, a life pays for a restart at state 22 with the board as it was left. With
            // no life left it goes to prompt 31, or to state 25 with playMode bit 4.
            case 24: {
                updateCapsules();
                spawnSparks();
                if (frameTimer > 10) {
                    if (lives > 0) {
                        --lives;
                        AppState.setState(22);
                        return;
                    }
                    if ((Background.playMode
                            & 4) == 0) {
                        AppState.setState(31);
                        return;
                    }
                    AppState.setState(25);
                    return;
                }
                break;
            }
            case 22: {
                // The pen alone shows for 1200 ms before the ball is released.
                if (AppState.elapsedMillis() > 1200) {
                    AppState.setState(23);
                    return;
                }
                break;
            }
            case 23: {
                // Example: 12,300 ms in this life plus 40,000 banked gives 230 - 52 = 178. At 0
                // the state becomes 27, but the rest of this frame still runs.
                timeLeft = (int)(230 - (AppState.elapsedMillis() + elapsedTime) / 1000);
                if (timeLeft <= 0) {
                    timeLeft = 0;
                    AppState.setState(27);
                }
                movePen();
                updateBalls();
                updateCapsules();
                // Clearing every counted cell wins the stage.
                if (filledCount <= 0) {
                    AppState.setState(26);
                    return;
                }
                break;
            }
            case 25: {
                updateCapsules();
                // Leaves on its own after 2500 ms, or earlier once 500 ms have passed and key 4 or
                // 5 is reported.
                if (AppState.elapsedMillis() <= 2500 && (AppState.elapsedMillis() <= 500 || !InputKeys.isPressed((byte)4, true) && !InputKeys.isPressed((byte)5, true))) break;
                // With playMode bit 4 the replay prompt follows; otherwise state 100 hands over to
                // state 70.
                if ((Background.playMode
                        & 4) != 0) {
                    AppState.setState(28);
                    return;
                }
                Background.pendingState = 70;
                AppState.setState(100);
                return;
            }
            case 28: {
                // Keys are ignored for the first 500 ms of the prompt, so a key still down from
                // play does not answer it.
                if (AppState.elapsedMillis() > 500) {
                    updateMenuInput();
                }
                if (menuOk) {
                    AppState.setState(21);
                    return;
                }
                // Cancel leaves through state 100 to state 75.
                if (!menuCancel) break;
                Background.pendingState = 75;
                AppState.setState(100);
                return;
            }
            case 26: {
                updateCapsules();
                // After 1500 ms, key 4 or 5 continues. With playMode bit 4 the replay prompt
                // follows; otherwise the level advances.
                if (AppState.elapsedMillis() > 1500 && (InputKeys.isPressed((byte)4, true) || InputKeys.isPressed((byte)5, true))) {
                    if ((Background.playMode
                            & 4) != 0) {
                        AppState.setState(28);
                        return;
                    }
                    ++level;
                    if (level >= 60) {
                        AppState.setState(30);
                        return;
                    }
                    // Every new level that is a multiple of five begins with the maze: clearing
                    // index 4 makes level 5, which goes to state 40. States 43 and 44 then lead on
                    // to the stage.
                    if (level % 5 == 0) {
                        AppState.setState(40);
                        return;
                    }
                    AppState.setState(21);
                    return;
                }
                break;
            }
            case 27: {
                updateCapsules();
                spawnSparks();
                // After 30 frames of shrinking, a life pays for a retry. The timer restarts at
                // 230, and startLevel(false) keeps the broken cells.
                if (frameTimer > 30) {
                    if (lives > 0) {
                        --lives;
                        timeLeft = 230;
                        startLevel(false);
                        return;
                    }
                    if ((Background.playMode
                            & 4) == 0) {
                        AppState.setState(31);
                        return;
                    }
                    AppState.setState(25);
                    return;
                }
                break;
            }
            case 29: {
                // Key 6 skips the rest of the story. Key 4 or 5 turns the page, and after the last
                // page the stage starts.
                if (InputKeys.isPressed((byte)6, true)) {
                    AppState.setState(21);
                    return;
                }
                if (!InputKeys.isPressed((byte)4, true) && !InputKeys.isPressed((byte)5, true)) break;
                ++storyPage;
                if (storyPage >= storyTexts[level / 10].length) {
                    AppState.setState(21);
                    return;
                }
                storyLines = Draw.measureText(storyTexts[level / 10][storyPage], AppState.strings, null, 220, 1, -1);
                break;
            }
            case 30: {
                // The ending waits at least 1500 ms and then leaves through state 100 to state 70
                // on key 4 or 5.
                if (AppState.elapsedMillis() <= 1500 || !InputKeys.isPressed((byte)4, true) && !InputKeys.isPressed((byte)5, true)) break;
                Background.pendingState = 70;
                AppState.setState(100);
                break;
            }
            case 31: {
                if (AppState.elapsedMillis() > 500) {
                    updateMenuInput();
                }
                if (menuOk) {
                    AppState.setState(32);
                    return;
                }
                if (!menuCancel) break;
                AppState.setState(25);
                return;
            }
            case 32: {
                if (AppState.elapsedMillis() > 500) {
                    updateMenuInput();
                }
                if (menuOk) {
                    // Continuing halves the score, so 12,345 becomes 6,172, and restarts the stage
                    // with 3 lives through state 21, which copies a fresh grid.
                    score /= 2;
                    lives = 3;
                    AppState.setState(21);
                    return;
                }
                if (!menuCancel) break;
                AppState.setState(31);
                return;
            }
            case 40: {
                // The maze intro waits at least 1500 ms before key 4 or 5 starts the run.
                if (AppState.elapsedMillis() <= 1500 || !InputKeys.isPressed((byte)4, true) && !InputKeys.isPressed((byte)5, true)) break;
                AppState.setState(41);
                return;
            }
            case 41: {
                movePen();
                // Each frame of the run costs one unit of remaining.
                --remaining;
                // The head may only pass into the room before or after the current one; outside
                // all three the run fails (state 42). inRoom counts the edges as inside, so a pen
                // on a shared edge stays in its room.
                if (!inRoom(roomIndex)) {
                    if (roomIndex > 0 && inRoom(roomIndex - 1)) {
                        --roomIndex;
                    } else if (roomIndex < 14 && inRoom(roomIndex + 1)) {
                        ++roomIndex;
                    } else {
                        AppState.setState(42);
                    }
                }
                if (remaining <= 0) {
                    remaining = 0;
                    AppState.setState(42);
                }
                // Leaving the screen from one of the last two rooms finishes the maze.
                if (roomIndex >= 13 && (LevelBuffers.positionsX[pathHead] < 0 || LevelBuffers.positionsX[pathHead] > 240 || LevelBuffers.positionsY[pathHead] < 0 || LevelBuffers.positionsY[pathHead] > 320)) {
                    AppState.setState(43);
                    return;
                }
                break;
            }
            case 43: {
                // movePen ignores keys in state 43, so the pen drives on along direction while the
                // life icon slides.
                movePen();
                // Once AppState.stateTime is at least 5, the extra-life ball slides 7 pixels per frame
                // from x -14 back to 105. Keys take effect only after it arrives.
                if (AppState.stateTime >= 5) {
                    scrollOffset += 7;
                    if (scrollOffset > 0) {
                        scrollOffset = 0;
                    }
                }
                if (scrollOffset < 0 || !InputKeys.isPressed((byte)4, true) && !InputKeys.isPressed((byte)5, true)) break;
                // With playMode bit 1 the board game goes on: to the story when the new level is a
                // multiple of ten (for example 10), otherwise straight to the stage. Other modes
                // go to state 1.
                if ((Background.playMode & 1) != 0) {
                    if (level % 10 == 0) {
                        AppState.setState(29);
                    } else {
                        AppState.setState(21);
                    }
                    return;
                }
                AppState.setState(1);
                return;
            }
            case 42: {
                // Failed run: the path shrinks, and state 44 follows once frameTimer passes 10.
                spawnSparks();
                if (frameTimer > 10) {
                    AppState.setState(44);
                    return;
                }
                break;
            }
            case 44: {
                // Same routing as state 43, once key 4 or 5 is reported after 1500 ms.
                if (AppState.elapsedMillis() <= 1500 || !InputKeys.isPressed((byte)4, true) && !InputKeys.isPressed((byte)5, true)) break;
                if ((Background.playMode & 1) != 0) {
                    if (level % 10 == 0) {
                        AppState.setState(29);
                    } else {
                        AppState.setState(21);
                    }
                    return;
                }
                AppState.setState(1);
            }
        }
    }

    /**
     * Opens the pause overlay, except on the prompt, story, ending and game-over states 25 and 28
     * to 32, where the call does nothing.
     */
    public static void openPauseMenu() {
        if (AppState.state == 28 || AppState.state == 29 || AppState.state == 30 || AppState.state == 31 || AppState.state == 32 || AppState.state == 25) {
            return;
        }
        pauseState = 1;
        drawMenu(menuItems);
        // updateFrame adds the span from this stamp to AppState.pausedTime on resume.
        pauseStartTime = System.currentTimeMillis();
    }

    /**
     * One frame of a path dying away, used by states 24, 27 and 42. While more than 1 pixel is
     * left, it cuts up to 4 pixels from the tail and throws three reddish sparks backwards from
     * the tail point. After that it counts frameTimer, and on the first two counted frames it
     * plays a sound and bursts eight white sparks at the head.
     */
    private static void spawnSparks() {
        // Slot of the tail point: head minus count - 1, kept in range by adding 400 before the
        // modulo. Example: head 3 and count 6 give slot 398.
        int back = (pathHead - LevelBuffers.count + 1 + 400) % 400;
        int i = 0;
        if (pathLength > 0) {
            // Trimming at most pathLength - 1 leaves at least 1 pixel, so 3 pixels left means a
            // trim of 2. trimPath cuts more when the path is over its cap.
            trimPath(Math.min(4, pathLength - 1));
        }
        if (pathLength > 1) {
            // Sparks fly against the tail segment's heading. For a right-heading segment the x
            // speed is -4 plus -2 to 2, because Java's % keeps the sign. The colour has red 160 to
            // 238 with green and blue 0x40.
            switch (LevelBuffers.directions[back]) {
                case 0: {
                    for (i = 0; i < 3; ++i) {
                        Draw.spawnSpark(LevelBuffers.positionsX[back], LevelBuffers.positionsY[back], -4 + InputKeys.rng.nextInt() % 3, InputKeys.rng.nextInt() % 4, (160 + InputKeys.randomInt(79) << 16) + 16448);
                    }
                    break;
                }
                case 1: {
                    for (i = 0; i < 3; ++i) {
                        Draw.spawnSpark(LevelBuffers.positionsX[back], LevelBuffers.positionsY[back], 4 + InputKeys.rng.nextInt() % 3, InputKeys.rng.nextInt() % 4, (160 + InputKeys.randomInt(79) << 16) + 16448);
                    }
                    break;
                }
                case 2: {
                    for (i = 0; i < 3; ++i) {
                        Draw.spawnSpark(LevelBuffers.positionsX[back], LevelBuffers.positionsY[back], InputKeys.rng.nextInt() % 4, 4 + InputKeys.rng.nextInt() % 3, (160 + InputKeys.randomInt(79) << 16) + 16448);
                    }
                    break;
                }
                case 3: {
                    for (i = 0; i < 3; ++i) {
                        Draw.spawnSpark(LevelBuffers.positionsX[back], LevelBuffers.positionsY[back], InputKeys.rng.nextInt() % 4, -4 + InputKeys.rng.nextInt() % 3, (160 + InputKeys.randomInt(79) << 16) + 16448);
                    }
                    break;
                }
            }
        } else {
            ++frameTimer;
            if (frameTimer <= 2) {
                SoundManager.playSound((byte) 5, false);
                for (i = 0; i < 4; ++i) {
                    Draw.spawnSpark(LevelBuffers.positionsX[pathHead], LevelBuffers.positionsY[pathHead], InputKeys.rng.nextInt() % 12, InputKeys.rng.nextInt() % 12, 0xFFFFFF);
                }
                for (i = 0; i < 4; ++i) {
                    Draw.spawnSpark(LevelBuffers.positionsX[pathHead], LevelBuffers.positionsY[pathHead], InputKeys.rng.nextInt() % 5, InputKeys.rng.nextInt() % 5, 0xFFFFFF);
                }
            }
        }
    }

    /**
     * Advances the pen head one step. LevelBuffers is a 400-slot ring of corner points, and
     * directions[k] is the heading of the segment from point k to k+1: 0 right (+x), 1 left, 2 up
     * (-y), 3 down (+y). The value 2 therefore marks vertical segments, and 112 means no movement.
     */
    private static void movePen() {
        int newX;
        int newY;
        int delta;
        // freeMove lifts the screen clamps once the pen is in the last maze room; in state 41 they
        // are off anyway.
        boolean freeMove = AppState.state >= 41 && roomIndex == 14;
        int oldX = newX = LevelBuffers.positionsX[pathHead];
        int oldY = newY = LevelBuffers.positionsY[pathHead];
        // Board states: with no key, there is no move.
        if (AppState.state < 40) {
            direction = 112;
        }
        if (AppState.state == 41) {
            stepSize = 4;
        }
        if (AppState.state != 43) {
            // With Background.cheatEnabled, key 7 jumps straight to success: state 43 in the maze,
            // state 26 on the board.
            if (Background.cheatEnabled && InputKeys.isPressed((byte)7, true)) {
                AppState.setState(AppState.state == 41 ? 43 : 26);
                return;
            }
            // One key is read per frame. In state 41, key 4 raises the step to 7 and keeps the
            // heading; otherwise keys 3, 2, 1 and 0 give right, left, down and up, in that order
            // of priority.
            if (AppState.state == 41 && InputKeys.isPressed((byte)4, false)) {
                stepSize = 7;
            } else if (InputKeys.isPressed((byte)3, false)) {
                direction = 0;
            } else if (InputKeys.isPressed((byte)2, false)) {
                direction = 1;
            } else if (InputKeys.isPressed((byte)1, false)) {
                direction = 3;
            } else if (InputKeys.isPressed((byte)0, false)) {
                direction = 2;
            }
        }
        // Outside the maze the head is kept within x 6 to 234 and y 21 to 299. delta is the
        // distance actually moved after clamping: at x 230 heading right with step 11, the head
        // stops at 234 and delta is 4.
        if (direction == 0) {
            newX += stepSize;
            if (!freeMove && AppState.state != 41 && newX >= 235) {
                newX = 234;
            }
            delta = newX - oldX;
        } else if (direction == 1) {
            newX -= stepSize;
            if (!freeMove && AppState.state != 41 && newX <= 5) {
                newX = 6;
            }
            delta = oldX - newX;
        } else if (direction == 3) {
            newY += stepSize;
            if (!freeMove && AppState.state != 41 && newY >= 300) {
                newY = 299;
            }
            delta = newY - oldY;
        } else if (direction == 2) {
            newY -= stepSize;
            if (!freeMove && AppState.state != 41 && newY <= 20) {
                newY = 21;
            }
            delta = oldY - newY;
        } else {
            delta = 0;
        }
        int prevLength = pathLength;
        // A move in a new heading turns the current head into a corner: the heading is stored on
        // that slot, the head moves to a fresh slot and count grows by one. A move in the same
        // heading just slides the head point along.
        if (direction != 112 && delta > 0) {
            lastDirection = direction;
            // The point before the head starts the segment that ends at the head, so its direction
            // is the heading in use.
            int lastHead = (pathHead + 400 - 1) % 400;
            if (direction != LevelBuffers.directions[lastHead]) {
                LevelBuffers.directions[pathHead] = direction;
                pathHead = (pathHead + 1) % 400;
                ++LevelBuffers.count;
            }
            LevelBuffers.positionsX[pathHead] = (short)newX;
            LevelBuffers.positionsY[pathHead] = (short)newY;
            pathLength += delta;
        }
        // On the board the tail follows the head, losing up to 3 pixels per frame (pathLength - 1
        // if shorter). This happens even while the pen stands still, so an idle path shrinks to 1
        // pixel. Maze states cut nothing here, so only the cap shortens the path.
        int overflow = 0;
        if (AppState.state > 40) {
            overflow = 0;
        } else if (pathLength > 1) {
            overflow = pathLength >= 4 ? 3 : pathLength - 1;
        }
        // trimPath runs whenever there is something to cut or the length changed, so the cap and
        // the eight trail parts stay current.
        if (overflow != 0 || prevLength != pathLength) {
            trimPath(overflow);
        }
    }

    // Shortens the path from its tail end by the given length.
    private static void trimPath(int trim) {
        // Over the cap, exactly the excess is cut instead of the argument: 75 pixels against a cap
        // of 68 cuts 7.
        if (pathLength > maxPathLength) {
            trim = pathLength - maxPathLength;
        }
        int tail = (pathHead - LevelBuffers.count + 1 + 400) % 400;
        int next = (tail + 1) % 400;
        // From the tail, a segment longer than the remaining trim has its tail point moved forward
        // along its heading. A segment no longer than that is dropped by lowering count, and the
        // next point becomes the tail. Example: segments of 5 and 20 with a trim of 7 drop the
        // first and shorten the second by 2. The loop body runs at least once.
        pathLength -= trim;
        do {
            switch (LevelBuffers.directions[tail]) {
                case 0: {
                    int len = LevelBuffers.positionsX[next] - LevelBuffers.positionsX[tail];
                    if (len > trim) {
                        LevelBuffers.positionsX[tail] += trim;
                        trim = 0;
                        break;
                    }
                    trim -= len;
                    --LevelBuffers.count;
                    break;
                }
                case 1: {
                    int len = LevelBuffers.positionsX[tail] - LevelBuffers.positionsX[next];
                    if (len > trim) {
                        LevelBuffers.positionsX[tail] -= trim;
                        trim = 0;
                        break;
                    }
                    trim -= len;
                    --LevelBuffers.count;
                    break;
                }
                case 2: {
                    int len = LevelBuffers.positionsY[tail] - LevelBuffers.positionsY[next];
                    if (len > trim) {
                        LevelBuffers.positionsY[tail] -= trim;
                        trim = 0;
                        break;
                    }
                    trim -= len;
                    --LevelBuffers.count;
                    break;
                }
                case 3: {
                    int len = LevelBuffers.positionsY[next] - LevelBuffers.positionsY[tail];
                    if (len > trim) {
                        LevelBuffers.positionsY[tail] += trim;
                        trim = 0;
                        break;
                    }
                    trim -= len;
                    --LevelBuffers.count;
                    break;
                }
                default:
                    break;
            }
            tail = next;
            if (++next >= 400) {
                next = 0;
            }
        } while (trim > 0);
        // Recomputes the eight trail parts for the new length.
        computeSegments(pathLength);
    }

    /**
     * Splits total into eight parts using the running totals total * k / 8, so the parts always
     * add up to total. Example: 68 gives 8, 9, 8, 9, 8, 9, 8, 9.
     */
    private static void computeSegments(int total) {
        int acc = 0;
        pathLength = total;
        for (int k = 0; k < 8; ++k) {
            int prev = acc;
            acc = total * (k + 1) / 8;
            segmentLengths[k] = acc - prev;
        }
    }

    /**
     * Moves the capsules and applies pickups. After a pickup, pickupTimer counts up to 15 while the
     * label rises, then the slot is freed.
     */
    private static void updateCapsules() {
        for (int i = 0; i < 3; ++i) {
            if (!capsuleActive[i]) continue;
            if (pickupTimer[i] > 0) {
                pickupTimer[i] = pickupTimer[i] + 1;
                if (pickupTimer[i] < 15) continue;
                capsuleActive[i] = false;
                continue;
            }
            ++wobbleTimer[i];
            // Turning rate in 512ths of a turn per frame. It is 10 at first, one less every 30
            // frames, 0 from frame 300, and negative after that, so the turn then reverses.
            int range = 10 - wobbleTimer[i] / 30;
            if (capsuleClockwise[i]) {
                capsuleAngle[i] = capsuleAngle[i] + range & 0x1FF;
            } else {
                // Adding 511 - range and masking to 0 to 511 turns the other way by range + 1.
                capsuleAngle[i] = capsuleAngle[i] + (511 - range) & 0x1FF;
            }
            ++capsuleAge[i];
            // Position is the spawn point plus the current heading times capsuleAge, not an
            // accumulated step, so as the heading turns the capsule sweeps a widening spiral.
            // sinTable[128 + a] is the cosine, since 128 is a quarter of 512, so the table is read
            // up to index 639. Table values are shifted down 16 bits.
            capsuleX[i] = spawnX[i] + (Draw.sinTable[128 + capsuleAngle[i]] * capsuleAge[i] >> 16);
            capsuleY[i] = spawnY[i] + (Draw.sinTable[capsuleAngle[i]] * capsuleAge[i] >> 16);
            // A capsule more than 6 pixels past any screen edge frees its slot.
            if (capsuleY[i] + 6 < 0 || capsuleY[i] - 6 > 320 || capsuleX[i] + 6 < 0 || capsuleX[i] - 6 > 240) {
                capsuleActive[i] = false;
            }
            // Capsules can only be taken in state 23.
            if (AppState.state != 23) continue;
            int headX = LevelBuffers.positionsX[pathHead];
            int headY = LevelBuffers.positionsY[pathHead];
            // Taken when the capsule's 12 by 12 box overlaps the 6 by 6 box around the pen head.
            if (capsuleY[i] + 6 < headY - 3 || capsuleY[i] - 6 > headY + 3 || capsuleX[i] + 6 < headX - 3 || capsuleX[i] - 6 > headX + 3) continue;
            SoundManager.playSound((byte) 10, false);
            // Type 0 adds a life; 1 slows every active ball back to speed 3 and restarts its
            // speed-up timer; 2 raises the path cap to 108; 3 starts 80 frames of power mode; 4
            // releases an extra ball; 5 lowers the cap to 40.
            switch (capsuleType[i]) {
                case 0: {
                    ++lives;
                    break;
                }
                case 1: {
                    for (int k = 0; k < 3; ++k) {
                        if (!ballActive[k]) continue;
                        if (ballDx[k] > 0) {
                            ballDx[k] = 3;
                        }
                        if (ballDx[k] < 0) {
                            ballDx[k] = -3;
                        }
                        if (ballDy[k] > 0) {
                            ballDy[k] = 3;
                        }
                        if (ballDy[k] < 0) {
                            ballDy[k] = -3;
                        }
                        ballTimer[k] = speedupInterval;
                    }
                    break;
                }
                case 2: {
                    maxPathLength = 108;
                    break;
                }
                case 3: {
                    powerFlashTimer = 80;
                    break;
                }
                case 4: {
                    spawnBall(false);
                    break;
                }
                case 5: {
                    maxPathLength = 40;
                }
            }
            // The slot stays in use while the label rises.
            pickupTimer[i] = 1;
        }
    }

    /**
     * Moves up to three balls per frame. Each ball bounces off the pen path, the playfield walls
     * and solid board cells, and breaks the cells it touches. hit collects the bounce sides as
     * bits: 1 right, 2 left, 4 top, 8 bottom. Bits 4 and 8 reverse ballDy; bits 1 and 2 reverse
     * ballDx.
     */
    private static void updateBalls() {
        if (powerFlashTimer > 0) {
            --powerFlashTimer;
        }
        for (int i = 0; i < 3; ++i) {
            if (!ballActive[i]) continue;
            // A ball whose top has passed y 320 is removed, and removing the last one ends the
            // life (state 24).
            if (ballY[i] - 3 > 320) {
                ballActive[i] = false;
                --ballCount;
                if (ballCount <= 0) {
                    AppState.setState(24);
                }
                continue;
            }
            // ballDelay freezes a new ball for its first frames (10 from spawnBall), and
            // drawBalls makes it blink while it counts down. ballHold pauses it the same way;
            // spawnBall sets it to 0.
            if (ballDelay[i] > 0) {
                --ballDelay[i];
                continue;
            }
            if (ballHold[i] > 0) {
                --ballHold[i];
                continue;
            }
            --ballTimer[i];
            if (ballTimer[i] <= 0) {
                // speed up, capped at 4
                if (ballDx[i] > 0 && ballDx[i] < 4) {
                    ++ballDx[i];
                }
                if (ballDx[i] < 0 && ballDx[i] > -4) {
                    --ballDx[i];
                }
                if (ballDy[i] > 0 && ballDy[i] < 4) {
                    ++ballDy[i];
                }
                if (ballDy[i] < 0 && ballDy[i] > -4) {
                    --ballDy[i];
                }
                ballTimer[i] = speedupInterval;
            }
            ballX[i] += ballDx[i];
            ballY[i] += ballDy[i];
            // oldX and oldY keep the moved position before any snapping. Later tests and the spark
            // origins use them, while ballX and ballY may be pushed back out of a segment.
            int oldX = ballX[i];
            int oldY = ballY[i];
            int hit = 0;
            // LevelBuffers.count points make count - 1 segments. They are walked from the tail, the
            // oldest point, toward the head.
            int segsLeft = LevelBuffers.count - 1;
            // bounce off the pen's path, checking the sides facing the direction of travel
            if (ballDx[i] >= 0 && ballDy[i] >= 0) {
                int cur = (pathHead - LevelBuffers.count + 1 + 400) % 400;
                int next = (cur + 1) % 400;
                for (; segsLeft > 0; --segsLeft) {
                    if ((LevelBuffers.directions[cur] & 2) == 0) {
                        short lo;
                        short hi;
                        if (LevelBuffers.directions[cur] == 0) {
                            lo = LevelBuffers.positionsX[cur];
                            hi = LevelBuffers.positionsX[next];
                        } else {
                            lo = LevelBuffers.positionsX[next];
                            hi = LevelBuffers.positionsX[cur];
                        }
                        // Moving down, a horizontal segment counts when its y lies between the
                        // ball's centre and bottom edge and it overlaps the ball in x. The ball is
                        // then set on top of it.
                        if (LevelBuffers.positionsY[cur] >= oldY && LevelBuffers.positionsY[cur] <= ballY[i] + 3 && ballX[i] + 3 >= lo && oldX - 3 <= hi) {
                            hit |= 8;
                            ballY[i] = LevelBuffers.positionsY[cur] - 3;
                        }
                    } else if ((LevelBuffers.directions[cur] & 2) == 2) {
                        short lo;
                        short hi;
                        if (LevelBuffers.directions[cur] == 3) {
                            lo = LevelBuffers.positionsY[cur];
                            hi = LevelBuffers.positionsY[next];
                        } else {
                            lo = LevelBuffers.positionsY[next];
                            hi = LevelBuffers.positionsY[cur];
                        }
                        // Moving right, a vertical segment counts when its x lies between the
                        // ball's centre and right edge. The ball is then set just left of it.
                        if (LevelBuffers.positionsX[cur] >= oldX && LevelBuffers.positionsX[cur] <= ballX[i] + 3 && ballY[i] + 3 >= lo && oldY - 3 <= hi) {
                            hit |= 1;
                            ballX[i] = LevelBuffers.positionsX[cur] - 3;
                        }
                    }
                    cur = next;
                    if (++next >= 400) {
                        next = 0;
                    }
                }
            } else if (ballDx[i] <= 0 && ballDy[i] >= 0) {
                int cur = (pathHead - LevelBuffers.count + 1 + 400) % 400;
                int next = (cur + 1) % 400;
                for (; segsLeft > 0; --segsLeft) {
                    if ((LevelBuffers.directions[cur] & 2) == 2) {
                        short lo;
                        short hi;
                        if (LevelBuffers.directions[cur] == 3) {
                            lo = LevelBuffers.positionsY[cur];
                            hi = LevelBuffers.positionsY[next];
                        } else {
                            lo = LevelBuffers.positionsY[next];
                            hi = LevelBuffers.positionsY[cur];
                        }
                        if (LevelBuffers.positionsX[cur] >= ballX[i] - 3 && LevelBuffers.positionsX[cur] <= oldX && ballY[i] + 3 >= lo && oldY - 3 <= hi) {
                            hit |= 2;
                            ballX[i] = LevelBuffers.positionsX[cur] + 3;
                        }
                    } else if ((LevelBuffers.directions[cur] & 2) == 0) {
                        short lo;
                        short hi;
                        if (LevelBuffers.directions[cur] == 0) {
                            lo = LevelBuffers.positionsX[cur];
                            hi = LevelBuffers.positionsX[next];
                        } else {
                            lo = LevelBuffers.positionsX[next];
                            hi = LevelBuffers.positionsX[cur];
                        }
                        if (LevelBuffers.positionsY[cur] >= oldY && LevelBuffers.positionsY[cur] <= ballY[i] + 3 && oldX + 3 >= lo && ballX[i] - 3 <= hi) {
                            hit |= 8;
                            ballY[i] = LevelBuffers.positionsY[cur] - 3;
                        }
                    }
                    cur = next;
                    if (++next >= 400) {
                        next = 0;
                    }
                }
            } else if (ballDx[i] <= 0 && ballDy[i] <= 0) {
                int cur = (pathHead - LevelBuffers.count + 1 + 400) % 400;
                int next = (cur + 1) % 400;
                for (; segsLeft > 0; --segsLeft) {
                    if ((LevelBuffers.directions[cur] & 2) == 0) {
                        short lo;
                        short hi;
                        if (LevelBuffers.directions[cur] == 0) {
                            lo = LevelBuffers.positionsX[cur];
                            hi = LevelBuffers.positionsX[next];
                        } else {
                            lo = LevelBuffers.positionsX[next];
                            hi = LevelBuffers.positionsX[cur];
                        }
                        if (LevelBuffers.positionsY[cur] <= oldY && LevelBuffers.positionsY[cur] >= ballY[i] - 3 && oldX + 3 >= lo && ballX[i] - 3 <= hi) {
                            hit |= 4;
                            ballY[i] = LevelBuffers.positionsY[cur] + 3;
                        }
                    } else if ((LevelBuffers.directions[cur] & 2) == 2) {
                        short lo;
                        short hi;
                        if (LevelBuffers.directions[cur] == 3) {
                            lo = LevelBuffers.positionsY[cur];
                            hi = LevelBuffers.positionsY[next];
                        } else {
                            lo = LevelBuffers.positionsY[next];
                            hi = LevelBuffers.positionsY[cur];
                        }
                        if (LevelBuffers.positionsX[cur] <= oldX && LevelBuffers.positionsX[cur] >= ballX[i] - 3 && oldY + 3 >= lo && ballY[i] - 3 <= hi) {
                            hit |= 2;
                            ballX[i] = LevelBuffers.positionsX[cur] + 3;
                        }
                    }
                    cur = next;
                    if (++next >= 400) {
                        next = 0;
                    }
                }
            } else if (ballDx[i] >= 0 && ballDy[i] <= 0) {
                int cur = (pathHead - LevelBuffers.count + 1 + 400) % 400;
                int next = (cur + 1) % 400;
                for (; segsLeft > 0; --segsLeft) {
                    if ((LevelBuffers.directions[cur] & 2) == 2) {
                        short lo;
                        short hi;
                        if (LevelBuffers.directions[cur] == 3) {
                            lo = LevelBuffers.positionsY[cur];
                            hi = LevelBuffers.positionsY[next];
                        } else {
                            lo = LevelBuffers.positionsY[next];
                            hi = LevelBuffers.positionsY[cur];
                        }
                        if (LevelBuffers.positionsX[cur] >= oldX && LevelBuffers.positionsX[cur] <= ballX[i] + 3 && oldY + 3 >= lo && ballY[i] - 3 <= hi) {
                            hit |= 1;
                            ballX[i] = LevelBuffers.positionsX[cur] - 3;
                        }
                    } else if ((LevelBuffers.directions[cur] & 2) == 0) {
                        short lo;
                        short hi;
                        if (LevelBuffers.directions[cur] == 0) {
                            lo = LevelBuffers.positionsX[cur];
                            hi = LevelBuffers.positionsX[next];
                        } else {
                            lo = LevelBuffers.positionsX[next];
                            hi = LevelBuffers.positionsX[cur];
                        }
                        if (LevelBuffers.positionsY[cur] <= oldY && LevelBuffers.positionsY[cur] >= ballY[i] - 3 && ballX[i] + 3 >= lo && oldX - 3 <= hi) {
                            hit |= 4;
                            ballY[i] = LevelBuffers.positionsY[cur] + 3;
                        }
                    }
                    cur = next;
                    if (++next >= 400) {
                        next = 0;
                    }
                }
            }
            // playfield walls
            if (ballDx[i] > 0 && ballX[i] + 3 >= 235 && ballY[i] - 3 <= 300) {
                ballX[i] = 231;
                hit |= 1;
            }
            if (ballDx[i] < 0 && ballX[i] - 3 <= 5 && ballY[i] - 3 <= 300) {
                ballX[i] = 9;
                hit |= 2;
            }
            if (ballDy[i] < 0 && ballY[i] - 3 <= 20) {
                ballY[i] = 24;
                hit |= 4;
            }
            // savedHit keeps only the path and wall bounces, so power mode can drop the bounces
            // off cells.
            int savedHit = hit;
            int rightX;
            int rightX2;
            int leftX;
            int leftX2;
            // rightX is the larger of the moved and settled x minus 3, and leftX the smaller plus
            // 3. When the two match, these are the ball's left and right edges. The y pair below
            // works the same way.
            if (oldX < ballX[i]) {
                rightX = ballX[i] - 3;
                rightX2 = ballX[i] - 3;
                leftX = oldX + 3;
                leftX2 = oldX + 3;
            } else {
                rightX = oldX - 3;
                rightX2 = oldX - 3;
                leftX = ballX[i] + 3;
                leftX2 = ballX[i] + 3;
            }
            int bottomY;
            int bottomY2;
            int topY;
            int topY2;
            if (oldY < ballY[i]) {
                bottomY = ballY[i] - 3;
                bottomY2 = ballY[i] - 3;
                topY = oldY + 3;
                topY2 = oldY + 3;
            } else {
                bottomY = oldY - 3;
                bottomY2 = oldY - 3;
                topY = ballY[i] + 3;
                topY2 = ballY[i] + 3;
            }
            // board cells covered by the move (cells are 23x14 starting at 5,20)
            int colRight = (rightX - 5) / 23;
            int rowBottom = (bottomY - 20) / 14;
            int colLeft = (leftX - 5) / 23;
            int rowBottom2 = (bottomY2 - 20) / 14;
            int colRight2 = (rightX2 - 5) / 23;
            int rowTop = (topY - 20) / 14;
            int colLeft2 = (leftX2 - 5) / 23;
            int rowTop2 = (topY2 - 20) / 14;
            // Nothing is tested while both pairs fall into the same column and the same row.
            if (colRight != colLeft2 || rowBottom != rowTop2) {
                // One column means only the cell above or below can be hit; one row means only the
                // cell to the side.
                if (colRight == colLeft) {
                    hit |= hitCellHorizontal(i, colRight2, rowBottom, rowTop);
                } else if (rowBottom == rowTop) {
                    hit |= hitCellVertical(i, colRight, colLeft2, rowBottom2);
                } else {
                    // Across a cell corner, the side cell in the x direction and the cell above or
                    // below in the y direction are both tested.
                    int combined;
                    boolean noneHit;
                    int result;
                    if (ballDx[i] < 0) {
                        result = hitCellHorizontal(i, colLeft2, rowBottom2, rowTop2);
                        combined = hit | result;
                        noneHit = result == 0;
                    } else {
                        result = hitCellHorizontal(i, colRight2, rowBottom, rowTop);
                        combined = hit | result;
                        noneHit = result == 0;
                    }
                    if (ballDy[i] < 0) {
                        result = hitCellVertical(i, colRight2, colLeft2, rowTop);
                        hit = combined | result;
                        noneHit = noneHit && result == 0;
                    } else {
                        result = hitCellVertical(i, colRight, colLeft, rowBottom);
                        hit = combined | result;
                        noneHit = noneHit && result == 0;
                    }
                    // The diagonal cell is always passed to hitCellVertical, so it may break. Its
                    // bounce counts only when neither of the two tests hit, and then the vertical
                    // speed also reverses.
                    if (ballDy[i] < 0) {
                        result = hitCellVertical(i, colRight, colLeft, rowBottom);
                        if (noneHit && result != 0) {
                            hit |= result | 4;
                        }
                    } else {
                        result = hitCellVertical(i, colRight2, colLeft2, rowTop);
                        if (noneHit && result != 0) {
                            hit |= result | 8;
                        }
                    }
                }
            }
            // Power mode keeps only the path and wall bounces, so the ball ploughs through cells,
            // and it leaves a spark behind it every frame.
            if (powerFlashTimer > 0) {
                hit = savedHit;
                Draw.spawnSpark(oldX, oldY, -ballDx[i] * 2 + InputKeys.rng.nextInt() % 4, -ballDy[i] * 2 + InputKeys.rng.nextInt() % 4, (160 + InputKeys.randomInt(79) << 16) + 16448);
            }
            // Each axis reverses once, even if both of its sides are set.
            if ((hit & 0xC) != 0) {
                ballDy[i] = -ballDy[i];
            }
            if ((hit & 3) != 0) {
                ballDx[i] = -ballDx[i];
            }
            // Sparks fly in the new direction: along x for side hits, along y for top and bottom
            // hits, and diagonally when several bits are set.
            if (hit != 0) {
                switch (hit) {
                    case 1: 
                    case 2: {
                        for (int k = 0; k < 3; ++k) {
                            Draw.spawnSpark(oldX, oldY, ballDx[i] * 4 + InputKeys.rng.nextInt() % 2, InputKeys.rng.nextInt() % 5, 0xFFFFFF);
                        }
                        break;
                    }
                    case 4: 
                    case 8: {
                        for (int k = 0; k < 3; ++k) {
                            Draw.spawnSpark(oldX, oldY, InputKeys.rng.nextInt() % 5, ballDy[i] * 4 + InputKeys.rng.nextInt() % 2, 0xFFFFFF);
                        }
                        break;
                    }
                    default: {
                        for (int k = 0; k < 3; ++k) {
                            Draw.spawnSpark(oldX, oldY, ballDx[i] * 4 + InputKeys.rng.nextInt() % 3, ballDy[i] * 4 + InputKeys.rng.nextInt() % 3, 0xFFFFFF);
                        }
                    }
                }
            }
        }
    }

    /**
     * Tests the cell beside the ball in row r: column c1 when moving left (bit 2), c2 otherwise
     * (bit 1). Codes above 1 are solid and go to hitCell. Row 10 and beyond are below the board
     * and never hit.
     */
    private static int hitCellVertical(int ball, int c1, int c2, int r) {
        int hit = 0;
        if (r >= 10) {
            return 0;
        }
        if (ballDx[ball] < 0) {
            if (currentGrid[r][c1] > 1) {
                hitCell(r, c1);
                hit = 2;
            }
        } else if (currentGrid[r][c2] > 1) {
            hitCell(r, c2);
            hit = 1;
        }
        return hit;
    }

    /**
     * Tests the cell above or below the ball in column c: row r1 when moving up (bit 4), r2 when
     * moving down (bit 8). Codes above 1 are solid, and rows from 10 are below the board.
     */
    private static int hitCellHorizontal(int ball, int c, int r1, int r2) {
        int hit = 0;
        if (r1 >= 10) {
            return 0;
        }
        if (ballDy[ball] < 0) {
            if (currentGrid[r1][c] > 1) {
                hitCell(r1, c);
                hit = 4;
            }
        } else if (r2 < 10 && currentGrid[r2][c] > 1) {
            hitCell(r2, c);
            hit = 8;
        }
        return hit;
    }

    /**
     * Applies a ball's touch to cell (r, c). Clearing a counted cell scores 150 points; harder
     * codes need power mode, or step down one code per hit. Afterwards the 6, 7 and 8 groups are
     * promoted when one runs out, and a cleared cell gives sparks.
     */
    private static void hitCell(int r, int c) {
        int cellV = currentGrid[r][c];
        switch (cellV) {
            case 4: 
            case 9: 
            case 11: 
            case 13: 
            // Breakable codes are removed at once, with a 45 in 100 chance of a capsule from the
            // cell centre (16 + 23c, 27 + 14r).
            case 15: {
                currentGrid[r][c] = 0;
                levelScore += 150;
                score += 150;
                --filledCount;
                if (InputKeys.randomInt(100) < 45) {
                    spawnCapsule(16 + c * 23, 27 + r * 14);
                }
                SoundManager.playSound((byte) 9, false);
                break;
            }
            // Code 2 without power mode swaps every 2 with 1 and every 1 with 2 across the board.
            // Only codes above 1 are solid, so the struck group becomes passable and the 1 cells
            // become solid.
            case 2: {
                if (powerFlashTimer > 0) {
                    currentGrid[r][c] = 0;
                    SoundManager.playSound((byte) 9, false);
                    break;
                }
                addPopup(c, r, 23, 14, 0xFFFFFF);
                SoundManager.playSound((byte) 8, false);
                for (int rr = 0; rr < 10; ++rr) {
                    for (int cc = 0; cc < 10; ++cc) {
                        if (currentGrid[rr][cc] == cellV) {
                            currentGrid[rr][cc] = 1;
                            continue;
                        }
                        if (currentGrid[rr][cc] != 1) continue;
                        currentGrid[rr][cc] = 2;
                    }
                }
                break;
            }
            // Two-hit codes drop by one to a breakable code (5 to 4, 10 to 9, and so on), which
            // the next hit clears. In power mode they go at once and are counted.
            case 5: 
            case 10: 
            case 12: 
            case 14: 
            case 16: {
                if (powerFlashTimer > 0) {
                    --filledCount;
                    currentGrid[r][c] = 0;
                    SoundManager.playSound((byte) 9, false);
                    break;
                }
                --currentGrid[r][c];
                addPopup(c, r, 23, 14, 0xFFFFFF);
                SoundManager.playSound((byte) 8, false);
                break;
            }
            // Code 6 always breaks, with a one in three chance of a capsule.
            case 6: {
                currentGrid[r][c] = 0;
                levelScore += 150;
                score += 150;
                --filledCount;
                --cell6Count;
                if (InputKeys.randomInt(3) == 0) {
                    spawnCapsule(16 + c * 23, 27 + r * 14);
                }
                SoundManager.playSound((byte) 9, false);
                break;
            }
            // Codes 7, 8 and 3 break only in power mode; otherwise the hit only shows an outline
            // and plays a sound.
            case 7: {
                if (powerFlashTimer > 0) {
                    --filledCount;
                    currentGrid[r][c] = 0;
                    --cell7Count;
                    SoundManager.playSound((byte) 9, false);
                    break;
                }
                addPopup(c, r, 23, 14, 0xFFFFFF);
                SoundManager.playSound((byte) 8, false);
                break;
            }
            case 3: {
                if (powerFlashTimer > 0) {
                    currentGrid[r][c] = 0;
                    SoundManager.playSound((byte) 9, false);
                    break;
                }
                addPopup(c, r, 23, 14, 0xFFFFFF);
                SoundManager.playSound((byte) 8, false);
                break;
            }
            case 8: {
                if (powerFlashTimer > 0) {
                    --filledCount;
                    currentGrid[r][c] = 0;
                    --cell8Count;
                    SoundManager.playSound((byte) 9, false);
                    break;
                }
                addPopup(c, r, 23, 14, 0xFFFFFF);
                SoundManager.playSound((byte) 8, false);
            }
        }
        // With no 7 left, every 8 becomes 7. This also happens on any hit in a stage that has no 7
        // cells at all.
        if (cell7Count <= 0) {
            cell7Count = 0;
            cell8Count = 0;
            for (int rr = 0; rr < 10; ++rr) {
                for (int cc = 0; cc < 10; ++cc) {
                    if (currentGrid[rr][cc] != 8) continue;
                    currentGrid[rr][cc] = 7;
                    ++cell7Count;
                }
            }
        }
        // With the last 6 gone, every 8 becomes 7 and every 7 becomes 6, so a board with 6, 7 and
        // 8 cells opens up one group at a time.
        if (cell6Count <= 0) {
            cell7Count = 0;
            cell6Count = 0;
            cell8Count = 0;
            for (int rr = 0; rr < 10; ++rr) {
                for (int cc = 0; cc < 10; ++cc) {
                    if (currentGrid[rr][cc] == 8) {
                        currentGrid[rr][cc] = 7;
                        ++cell7Count;
                        continue;
                    }
                    if (currentGrid[rr][cc] != 7) continue;
                    currentGrid[rr][cc] = 6;
                    ++cell6Count;
                }
            }
        }
        // Sparks only when this hit emptied a cell that was not empty.
        if (cellV != 0 && currentGrid[r][c] == 0) {
            for (int k = 0; k < 5; ++k) {
                Draw.spawnSpark(16 + c * 23, 27 + r * 14, InputKeys.rng.nextInt() % 23, InputKeys.rng.nextInt() % 14, 0xFFFFFF);
            }
        }
    }

    /**
     * Whether the pen head lies inside room idx, with the edges counted as inside.
     */
    private static boolean inRoom(int idx) {
        if (LevelBuffers.positionsX[pathHead] >= roomX[idx] && LevelBuffers.positionsX[pathHead] <= roomX[idx] + roomW[idx] && LevelBuffers.positionsY[pathHead] >= roomY[idx] && LevelBuffers.positionsY[pathHead] <= roomY[idx] + roomH[idx]) {
            return true;
        }
        return false;
    }

    /**
     * Starts a new image set and loads the images the board states draw, two of them a second time
     * with a palette, plus the one for sprite 60 + level / 10, which paint draws at 0, 0.
     */
    private static void setupLevelGraphics() {
        Draw.beginImageSet();
        Draw.loadImage(1);
        Draw.loadImageWithPalette(1, new byte[]{-1, 0});
        Draw.loadImage(13);
        Draw.loadImageWithPalette(13, new byte[]{-1, 1});
        Draw.loadImage(4);
        Draw.loadImage(5);
        Draw.loadImage(7);
        Draw.loadImage(21);
        Draw.loadImage(23);
        Draw.loadImage(32);
        Draw.loadImage(Draw.spriteInfo[60 + level / 10][0]);
    }

    /**
     * Draws the current state over the 240 by 320 screen, then the pause menu or quit prompt on
     * top. It also sets the soft key labels for the state.
     */
    public static void paint(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        switch (AppState.state) {
            case 40: 
            case 41: 
            case 42: 
            case 43: 
            // Maze screens: black background, the group sprite, rooms, path and remaining frames.
            // With playMode bit 1 the sprite follows level; otherwise it is 60 + 5 -
            // GameStage.levelIndex / 3.
            case 44: {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                if ((Background.playMode
                        & 1) != 0) {
                    Draw.drawSprite(60 + level / 10, 0, 0, 0, 0);
                } else {
                    Draw.drawSprite(60 + (5 - GameStage.levelIndex / 3), 0, 0, 0, 0);
                }
                drawRooms(g);
                drawPath(g);
                drawRemaining(g);
                if (AppState.state == 40) {
                    // The intro text blinks: it is black on one frame in four.
                    g.setColor((AppState.frameCounter & 3) < 1 ? 0 : 0xFFFFFF);
                    Draw.drawText(g, 0, AppState.strings[22], 120, 160 - Draw.metrics[0] * 3 / 2, 0, 265, -1);
                    Draw.drawText(g, 0, AppState.strings[23], 120, 160, 0, 9, -1);
                    Draw.drawText(g, 0, AppState.strings[24], 120, 160, 0, 5, -1);
                    Draw.drawText(g, 0, AppState.strings[25], 120, 160 + Draw.metrics[0] * 3 / 2, 0, 5, -1);
                } else if (AppState.state == 44) {
                    int size = Draw.metrics[0] - 3;
                    int textY = (320 - size * 3) / 2;
                    Draw.drawText(g, 0, AppState.strings[73], 120, textY, 0, 261, -1);
                    textY += size * 2;
                    Draw.drawText(g, 0, AppState.strings[74], 120, textY, 0, 261, -1);
                } else if (AppState.state == 43) {
                    int size = Draw.metrics[0] - 3;
                    int textY = (320 - size * 3) / 2;
                    int livesLeft = (Background.playMode
                            & 1) != 0 ? Animation.lives : GameStage.lives;
                    Draw.drawText(g, 0, AppState.strings[26], 120, textY, 0, 261, -1);
                    textY += size * 2;
                    // Centres the life icon on the text line using sprite 49's metrics.
                    int lifeIconY = textY + Draw.spriteInfo[49][6] + (Draw.metrics[0] - Draw.spriteInfo[49][4]) / 2;
                    // While the icon slides, both the resting icon and the moving one are drawn,
                    // and the count shows lives minus one because state 43 already added the life.
                    // Once the icon rests, it and the count vanish one frame in four.
                    if (scrollOffset < 0 || (AppState.frameCounter & 3) >= 1) {
                        Draw.drawSprite(49, 105, lifeIconY, 0, 0);
                        if (scrollOffset < 0) {
                            Draw.drawSprite(49 + (AppState.frameCounter & 1), 105 + scrollOffset, lifeIconY, 0, 0);
                        }
                        Draw.drawText(g, 0, "X" + (scrollOffset < 0 ? livesLeft - 1 : livesLeft), 135, textY, 0, 5, -1);
                    }
                }
                if (pauseState != 0) {
                    AppState.setSoftKeys(132, 133);
                    break;
                }
                // States 41 and 42 pass -1 for the first soft key.
                if (AppState.state == 41 || AppState.state == 42) {
                    AppState.setSoftKeys(-1, 136);
                    break;
                }
                AppState.setSoftKeys(132, 136);
                break;
            }
            case 22: 
            case 23: 
            case 24: 
            case 25: 
            case 26: 
            case 27: 
            case 28: 
            case 31: 
            // Board screens: background, board, path (not in state 25), balls, capsules and frame,
            // then the HUD except on states 25, 26 and 28.
            case 32: {
                Draw.drawSprite(60 + level / 10, 0, 0, 0, 0);
                drawBoard();
                if (AppState.state != 25) {
                    drawPath(g);
                }
                drawBalls();
                drawCapsules(g);
                drawFrame(g);
                if (AppState.state != 26 && AppState.state != 28 && AppState.state != 25) {
                    drawHud(g);
                }
                if (AppState.state != 22) {
                    if (AppState.state == 25) {
                        Draw.drawText(g, 0, AppState.strings[10], 120, 160, 0, 17, -1);
                        AppState.setSoftKeys(132, -1);
                        break;
                    }
                    if (AppState.state == 26) {
                        drawScore(g);
                        if (pauseState != 0) {
                            AppState.setSoftKeys(132, 133);
                            break;
                        }
                        AppState.setSoftKeys(132, 136);
                        break;
                    }
                    if (AppState.state == 27) {
                        Draw.drawText(g, 0, AppState.strings[11], 120, 130, 0, 5, -1);
                        AppState.setSoftKeys(-1, 136);
                        break;
                    }
                    if (AppState.state == 28) {
                        drawOptions(g);
                        AppState.setSoftKeys(132, -1);
                        break;
                    }
                    if (AppState.state == 31 || AppState.state == 32) {
                        drawOptions(g);
                        AppState.setSoftKeys(132, -1);
                        break;
                    }
                    if (pauseState != 0) {
                        AppState.setSoftKeys(132, 133);
                        break;
                    }
                    AppState.setSoftKeys(-1, 136);
                    break;
                }
                // State 22 shows the stage number, level + 1, and a second line, in colour
                // 0xFFFF00.
                g.setColor(16776960);
                Draw.drawText(g, 0, AppState.strings[19] + String.valueOf(level + 1), 120, 160, 0, 9, -1);
                Draw.drawText(g, 0, AppState.strings[21], 120, 160, 0, 5, -1);
                if (pauseState == 0) {
                    AppState.setSoftKeys(-1, 136);
                    break;
                }
                AppState.setSoftKeys(132, 133);
                break;
            }
            case 29: {
                Draw.drawSprite(60 + level / 10, 0, 0, 0, 0);
                g.setColor(0);
                g.fillRect(0, 160, 240, 160);
                // The page is centred in the lower half: 3 lines of 16 pixels start at 160 + (160
                // - 48) / 2 = 216.
                Draw.drawTextBlock(g, storyTexts[level / 10][storyPage], AppState.strings, null, 120, 160 + (160 - storyLines * Draw.metrics[1]) / 2, 220, 1, -1, Draw.metrics[1] - 2, 5, false);
                Draw.drawSprite(144, 120, 80, 0, 0);
                if (level < 60) {
                    Draw.drawText(g, 0, AppState.strings[156] + (level / 10 + 1), 120, 0, 0, 5, -1);
                }
                AppState.setSoftKeys(135, -1);
                Draw.drawText(g, 0, AppState.strings[157], 238, 318, 0, 10, -1);
                break;
            }
            case 30: {
                byte off = Draw.metrics[0];
                int y = 160 - off * 3;
                Draw.drawGradient(g, 0, 0, 240, 320, 0, 0, 0, 48, 48, 255, 32);
                Draw.drawText(g, 0, AppState.strings[158], 120, y, 0, 261, -1);
                y += off * 2;
                if (AppState.language == 2) {
                    Draw.drawText(g, 0, AppState.strings[159], 177, y, 0, 5, -1);
                } else {
                    Draw.drawText(g, 0, AppState.strings[159], 120, y, 0, 5, -1);
                }
                // Language 2 draws two lines at other x positions.
                Draw.drawText(g, 0, AppState.strings[160], AppState.language == 2 ? 123 : 120, y += off, 0, 5, -1);
                Draw.drawText(g, 0, AppState.strings[68] + String.valueOf(score), 120, y + off * 2, 0, 261, -1);
                AppState.setSoftKeys(132, -1);
                break;
            }
            default: {
                break;
            }
        }
        // Pause menu in a banner 16 pixels taller than the menu, centred on the screen; or the
        // quit prompt.
        if (pauseState == 1) {
            drawBanner(g, (320 - (Menu.menuHeight + 16)) / 2, Menu.menuHeight + 16, 0, 255);
            Menu.draw(g, false);
        } else if (pauseState == 2) {
            drawOptions(g);
        }
    }

    /**
     * Stage-clear panel. Lines are space = font height - 3 apart, and the block is centred: 8
     * spaces normally, or 6 spaces plus one line of font 1 with playMode bit 4.
     */
    private static void drawScore(Graphics g) {
        int space = Draw.metrics[0] - 3;
        int y = (Background.playMode
                & 4) != 0 ? (320 - space * 6 - Draw.metrics[1]) / 2 : (320 - space * 8) / 2;
        Draw.drawText(g, 0, AppState.strings[8], 120, y, 0, 261, -1);
        y += space * 2;
        Draw.drawText(g, 0, AppState.strings[9], 120, y, 0, 261, -1);
        Draw.drawText(g, 0, AppState.strings[29], 24, y += space, 0, 4, -1);
        // The bonus row reads seconds left times 300, matching the bonus state 26 added.
        Draw.drawText(g, 0, String.valueOf(timeLeft) + " X " + 300, 216, y, 0, 6, -1);
        Draw.drawText(g, 0, AppState.strings[67] + levelScore, 120, y += space * 2, 0, 261, -1);
        y += space * 2;
        if ((Background.playMode
                & 4) == 0) {
            Draw.drawText(g, 0, AppState.strings[68] + score, 120, y, 0, 5, -1);
        }
        // The new-record line shows on 4 of every 6 frames, and only while not paused.
        if (levelScore > bestScore && AppState.frameCounter % 6 > 1 && pauseState == 0) {
            Draw.drawText(g, 1, AppState.strings[69], 120, y - space, 0, 5, -1);
        }
    }

    /**
     * Popups, sparks, the timer top right, the score top left, and one life icon per life along
     * the bottom.
     */
    private static void drawHud(Graphics g) {
        drawPopups(g);
        Draw.drawSparks(g);
        // At 30 seconds or less the timer disappears one frame in four.
        if (timeLeft > 30 || (AppState.frameCounter & 3) > 0) {
            Draw.drawText(g, 1, AppState.strings[29] + " " + String.valueOf(timeLeft), 235, 0, -1, 6, -1);
        }
        if ((Background.playMode
                & 4) != 0) {
            Draw.drawText(g, 1, AppState.strings[71] + " " + String.valueOf(levelScore), 5, 0, -1, 4, -1);
        } else {
            Draw.drawText(g, 1, AppState.strings[71] + " " + String.valueOf(score), 5, 0, -1, 4, -1);
        }
        g.setColor(16776960);
        for (int i = 0; i < lives; ++i) {
            Draw.drawSprite(59, 5 + i * 10, 302, 0, 0);
        }
        if (AppState.state != 31 && AppState.state != 32 && pauseState == 0) {
            AppState.setSoftKeys(-1, 136);
        }
    }

    /**
     * Draws the path in two passes from the tail: a dark band 3 pixels wide per segment, then a
     * 1-pixel line that brightens in eight steps toward the head, and finally the head sprite.
     * Nothing is drawn while frameTimer counts after the path has died.
     */
    private static void drawPath(Graphics g) {
        if (frameTimer > 0) {
            return;
        }
        g.setColor(0);
        int i = (pathHead - LevelBuffers.count + 1 + 400) % 400;
        int next = (i + 1) % 400;
        while (i != pathHead) {
            switch (LevelBuffers.directions[i]) {
                case 0: {
                    g.fillRect(LevelBuffers.positionsX[i] - 1, LevelBuffers.positionsY[i] - 1, LevelBuffers.positionsX[next] - LevelBuffers.positionsX[i] + 2, 3);
                    break;
                }
                case 1: {
                    g.fillRect(LevelBuffers.positionsX[next] - 1, LevelBuffers.positionsY[next] - 1, LevelBuffers.positionsX[i] - LevelBuffers.positionsX[next] + 3, 3);
                    break;
                }
                case 2: {
                    g.fillRect(LevelBuffers.positionsX[next] - 1, LevelBuffers.positionsY[next] - 1, 3, LevelBuffers.positionsY[i] - LevelBuffers.positionsY[next] + 3);
                    break;
                }
                case 3: {
                    g.fillRect(LevelBuffers.positionsX[i] - 1, LevelBuffers.positionsY[i] - 1, 3, LevelBuffers.positionsY[next] - LevelBuffers.positionsY[i] + 2);
                }
            }
            i = next;
            next = (next + 1) % 400;
        }
        // bright trail fading along the path, one colour per eighth of its length
        next = (i = (pathHead - LevelBuffers.count + 1 + 400) % 400) + 1;
        next %= 400;
        int x = LevelBuffers.positionsX[i];
        int y = LevelBuffers.positionsY[i];
        int segLen;
        switch (LevelBuffers.directions[i]) {
            case 0: {
                segLen = LevelBuffers.positionsX[next] - LevelBuffers.positionsX[i];
                break;
            }
            case 1: {
                segLen = LevelBuffers.positionsX[i] - LevelBuffers.positionsX[next];
                break;
            }
            case 3: {
                segLen = LevelBuffers.positionsY[next] - LevelBuffers.positionsY[i];
                break;
            }
            default: {
                segLen = LevelBuffers.positionsY[i] - LevelBuffers.positionsY[next];
            }
        }
        // The line starts at the tail with the darkest grey, index 7, and each part from
        // segmentLengths moves one step toward white at index 0. A part can end in the middle of a
        // segment; the rest of that segment then continues in the next colour.
        int current = 7;
        g.setColor(colorRamp[current]);
        int budget = segmentLengths[current];
        while (i != pathHead) {
            int draw;
            if (budget < segLen) {
                draw = budget;
            } else {
                draw = segLen;
            }
            switch (LevelBuffers.directions[i]) {
                case 0: {
                    g.fillRect(x, y, draw + 1, 1);
                    x += draw;
                    break;
                }
                case 1: {
                    g.fillRect(x - draw, y, draw + 1, 1);
                    x -= draw;
                    break;
                }
                case 2: {
                    g.fillRect(x, y - draw, 1, draw + 1);
                    y -= draw;
                    break;
                }
                case 3: {
                    g.fillRect(x, y, 1, draw + 1);
                    y += draw;
                }
            }
            if (budget < segLen) {
                segLen -= budget;
                --current;
                if (current < 0) continue;
                budget = segmentLengths[current];
                g.setColor(colorRamp[current]);
                continue;
            }
            budget -= segLen;
            i = next;
            next = (next + 1) % 400;
            switch (LevelBuffers.directions[i]) {
                case 0: {
                    segLen = LevelBuffers.positionsX[next] - LevelBuffers.positionsX[i];
                    continue;
                }
                case 1: {
                    segLen = LevelBuffers.positionsX[i] - LevelBuffers.positionsX[next];
                    continue;
                }
                case 3: {
                    segLen = LevelBuffers.positionsY[next] - LevelBuffers.positionsY[i];
                    continue;
                }
                default: {
                    segLen = LevelBuffers.positionsY[i] - LevelBuffers.positionsY[next];
                }
            }
        }
        // The head sprite alternates frames only while a heading is set. Sprites 49 and 50 are
        // used for horizontal moves, mirrored when heading left, and 51 and 52 for vertical ones.
        int frame = direction == 112 ? 0 : (AppState.frameCounter & 1);
        if ((lastDirection & 2) == 0) {
            Draw.drawSprite(49 + frame, LevelBuffers.positionsX[pathHead], LevelBuffers.positionsY[pathHead], 0, lastDirection == 1 ? 2 : 0);
        } else {
            Draw.drawSprite(51 + frame, LevelBuffers.positionsX[pathHead], LevelBuffers.positionsY[pathHead], 0, 0);
        }
    }

    /**
     * White playfield edges with a grey inner line, and the line at y 300 pulsing over 16 frames:
     * the blend weight toward 0xFF4040 goes 0, 32, ... 224 and back down.
     */
    private static void drawFrame(Graphics g) {
        int i = AppState.frameCounter & 0xF;
        g.setColor(0xFFFFFF);
        if (topWall) {
            g.fillRect(3, 18, 234, 2);
        }
        if (leftWall) {
            g.fillRect(3, 18, 2, 284);
        }
        if (rightWall) {
            g.fillRect(235, 18, 2, 284);
        }
        g.setColor(0xA0A0A0);
        if (topWall) {
            g.fillRect(4, 19, 231, 1);
        }
        if (leftWall) {
            g.fillRect(4, 19, 1, 283);
        }
        if (rightWall) {
            g.fillRect(236, 18, 1, 284);
        }
        if (i < 8) {
            g.setColor(Draw.blendColor(0x404040, 0xFF4040, i * 32));
        } else {
            g.setColor(Draw.blendColor(0x404040, 0xFF4040, (15 - i) * 32));
        }
        g.fillRect(5, 300, 230, 1);
    }

    /**
     * Each non-empty cell is drawn as sprite 22 + code at its top-left corner; code 6 uses the
     * animated flagFrames instead.
     */
    private static void drawBoard() {
        int y = 20;
        for (int i = 0; i < 10; ++i) {
            int x = 5;
            for (int j = 0; j < 10; ++j) {
                if (currentGrid[i][j] != 0) {
                    if (currentGrid[i][j] == 6) {
                        Draw.drawSprite(flagFrames[AppState.frameCounter / 2 & 3], x, y, 0, 0);
                    } else {
                        Draw.drawSprite(22 + currentGrid[i][j], x, y, 0, 0);
                    }
                }
                x += 23;
            }
            y += 14;
        }
    }

    private static void drawBalls() {
        for (int i = 0; i < 3; ++i) {
            // A ball is hidden on frames where ballDelay is odd, so a new ball blinks.
            if (!ballActive[i] || (ballDelay[i] & 1) != 0) continue;
            // In power mode balls use sprite 71 instead of 70.
            if (powerFlashTimer > 0) {
                Draw.drawSprite(71, ballX[i], ballY[i], 0, 0);
                continue;
            }
            Draw.drawSprite(70, ballX[i], ballY[i], 0, 0);
        }
    }

    /**
     * Capsules in flight are drawn as their type's sprite; a taken one shows its label instead.
     */
    private static void drawCapsules(Graphics g) {
        for (int i = 0; i < 3; ++i) {
            if (!capsuleActive[i]) continue;
            if (pickupTimer[i] == 0) {
                Draw.drawSprite(72 + capsuleType[i], capsuleX[i], capsuleY[i], 0, 0);
                continue;
            }
            // A taken capsule shows its label AppState.strings[12 + type] in a random colour,
            // rising one pixel per frame of pickupTimer.
            g.setColor(InputKeys.randomInt(0x1000000));
            Draw.drawText(g, 0, AppState.strings[12 + capsuleType[i]], capsuleX[i], capsuleY[i] - pickupTimer[i], 0, 9, -1);
        }
    }

    /**
     * Two outlines per room, then the fills, then a 10-pixel strip at the entry end of room 0 and
     * at the exit end of room 14.
     */
    private static void drawRooms(Graphics g) {
        g.setColor(0xFFA0A0);
        for (int i = 0; i < 15; ++i) {
            g.drawRect(roomX[i] - 2, roomY[i] - 2, roomW[i] + 3, roomH[i] + 3);
            g.drawRect(roomX[i] - 1, roomY[i] - 1, roomW[i] + 1, roomH[i] + 1);
        }
        for (int i = 0; i < 15; ++i) {
            if (i < 14) {
                g.setColor(12267568);
            }
            g.fillRect(roomX[i], roomY[i], roomW[i], roomH[i]);
        }
        g.setColor(16736352);
        switch (roomKind[0]) {
            case 0: {
                g.fillRect(roomX[0], roomY[0], 10, roomH[0]);
                break;
            }
            case 1: {
                g.fillRect(roomX[0] + roomW[0] - 10, roomY[0], 10, roomH[0]);
                break;
            }
            case 2: {
                g.fillRect(roomX[0], roomY[0] + roomH[0] - 10, roomW[0], 10);
                break;
            }
            case 3: {
                g.fillRect(roomX[0], roomY[0], roomW[0], 10);
                break;
            }
        }
        g.setColor(0x800000);
        switch (roomKind[14]) {
            case 0: {
                g.fillRect(roomX[14] + roomW[14] - 10, roomY[14], 10, roomH[14]);
                break;
            }
            case 1: {
                g.fillRect(roomX[14], roomY[14], 10, roomH[14]);
                break;
            }
            case 2: {
                g.fillRect(roomX[14], roomY[14], roomW[14], 10);
                break;
            }
            case 3: {
                g.fillRect(roomX[14], roomY[14] + roomH[14] - 10, roomW[14], 10);
            }
        }
    }

    /**
     * Sparks, and the remaining frame count at the top left.
     */
    private static void drawRemaining(Graphics g) {
        Draw.drawSparks(g);
        g.setColor(0xFFFFFF);
        Draw.drawText(g, 0, AppState.strings[29] + " " + String.valueOf(remaining), 0, 0, 0, 4, -1);
    }

    /**
     * Each outline grows by one pixel on every side per frame, and the slot is freed after its
     * fifth frame (ages 0 to 4 are drawn).
     */
    private static void drawPopups(Graphics g) {
        for (int i = 0; i < 5; ++i) {
            if (!popupActive[i]) continue;
            int n = popupAge[i];
            g.setColor(popupColor[i]);
            g.drawRect(popupX[i] - n, popupY[i] - n, popupW[i] + (n << 1) - 1, popupH[i] + (n << 1) - 1);
            popupAge[i] = (byte)(popupAge[i] + 1);
            if (popupAge[i] < 5) continue;
            popupActive[i] = false;
        }
    }

    /**
     * Takes the first free of five slots; with all busy the effect is dropped. The search stops
     * one past the free slot, hence the decrement.
     */
    private static void addPopup(int col, int row, int w, int h, int color) {
        int i = 0;
        boolean free = false;
        while (!free && i < 5) {
            free = !popupActive[i];
            ++i;
        }
        if (free) {
            popupX[--i] = 5 + col * 23;
            popupY[i] = 20 + row * 14;
            popupW[i] = w;
            popupH[i] = h;
            popupColor[i] = color;
            popupAge[i] = 0;
            popupActive[i] = true;
        }
    }

    /**
     * Lays out a prompt centred on the vertical position centerY; menuTextY, menuY and menuBoxY
     * are all y values. h is lines * (font size - 1) + 1, and the answer row sits 32
     * pixels below the text. Example: 3 lines of a 16-pixel font give h = 46; with a 16-pixel
     * answer font, menuTextY = 160 - (46 + 32 + 16) / 2 = 113 and menuY = 191.
     */
    public static void startMenu(int text, int centerY, int fontId, int answerFontId, boolean confirmFirst, boolean withBox, int topColor, int bottomColor) {
        menuOk = false;
        menuCancel = false;
        menuSelection = 0;
        menuConfirmFirst = confirmFirst;
        menuFontId = fontId;
        menuAnswerFontId = answerFontId;
        menuText[0] = (short)text;
        byte lines = Draw.measureText(menuText, AppState.strings, null, 230, menuFontId, -1);
        // Subtracting -1 adds 1.
        int h = lines * (Draw.metrics[menuFontId] - 1) - -1;
        menuTextY = centerY - (h + 16 + 16 + Draw.metrics[menuAnswerFontId]) / 2;
        menuY = menuTextY + h + 16 + 16;
        // The box starts 8 pixels above the text and ends 8 pixels below the answer row.
        menuBoxY = menuTextY - 8;
        menuBoxHeight = 16 + h + 32 + Draw.metrics[menuAnswerFontId];
        hasMenuBox = withBox;
        if (hasMenuBox) {
            menuTopColor = topColor;
            menuBottomColor = bottomColor;
        }
    }

    /**
     * Handles the two-choice prompt set up by startMenu. Key 4 or 5 accepts the highlighted
     * choice, and keys 2 and 3 switch it. With menuConfirmFirst, choice 0 confirms; otherwise
     * choice 1 does. drawOptions swaps the labels so strings[41] always sits on the confirming
     * side.
     */
    public static void updateMenuInput() {
        if (menuOk || menuCancel) {
            return;
        }
        if (InputKeys.isPressed((byte)4, true) || InputKeys.isPressed((byte)5, true)) {
            if (menuConfirmFirst) {
                if (menuSelection == 0) {
                    menuOk = true;
                } else {
                    menuCancel = true;
                }
            } else if (menuSelection == 1) {
                menuOk = true;
            } else {
                menuCancel = true;
            }
        } else if (InputKeys.isPressed((byte)2, true) || InputKeys.isPressed((byte)3, true)) {
            menuSelection = 1 - menuSelection;
        }
    }

    /**
     * Draws the optional banner, the prompt text, the two answers at x 60 and 180, and two arrow
     * sprites 30 pixels either side of the highlighted answer, pulsing 0 to 3 pixels outward.
     */
    public static void drawOptions(Graphics g) {
        if (hasMenuBox) {
            drawBanner(g, menuBoxY, menuBoxHeight, menuTopColor, menuBottomColor);
        }
        Draw.drawTextBlock(g, null, AppState.strings, null, 120, menuTextY, 220, menuFontId, -1, Draw.metrics[menuFontId], 5, false);
        Draw.drawText(g, menuAnswerFontId, AppState.strings[menuConfirmFirst ? 41 : 40], 60, menuY, 0, menuSelection == 0 ? 261 : 5, -1);
        Draw.drawText(g, menuAnswerFontId, AppState.strings[menuConfirmFirst ? 40 : 41], 180, menuY, 0, menuSelection == 0 ? 5 : 261, -1);
        int choiceX = menuSelection == 0 ? 60 : 180;
        Draw.drawSprite(141, choiceX - 30 - (AppState.frameCounter & 3), menuY + Draw.metrics[menuAnswerFontId] / 2, 0, 0);
        Draw.drawSprite(142, choiceX + 30 + (AppState.frameCounter & 3), menuY + Draw.metrics[menuAnswerFontId] / 2, 0, 0);
    }

    /**
     * Full-width vertical gradient from topColor to bottomColor, split into its red, green and
     * blue channels, with a white and a dark line along both the top and the bottom edge.
     */
    public static void drawBanner(Graphics g, int y, int h, int topColor, int bottomColor) {
        Draw.drawGradient(g, 0, y, 240, h, topColor >> 16 & 0xFF, topColor >> 8 & 0xFF, topColor & 0xFF, bottomColor >> 16 & 0xFF, bottomColor >> 8 & 0xFF, bottomColor & 0xFF, 16);
        g.setColor(0xFFFFFF);
        g.fillRect(0, y, 240, 1);
        g.fillRect(0, y + h, 240, 1);
        g.setColor(0x404040);
        g.fillRect(0, y + 1, 240, 1);
        g.fillRect(0, y + h + 1, 240, 1);
    }

    static {
        // Each channel is 255 - 127 * i / 8, since the shift binds after the addition: i 7 gives
        // 255 - 111 = 144, that is 0x909090.
        for (int i = 0; i < 8; ++i) {
            Animation.colorRamp[i] = 255 + -127 * i / 8 << 16 | 255 + -127 * i / 8 << 8 | 255 + -127 * i / 8;
        }
        // Slot arrays: three balls, three capsules, 20 room slots and five popups.
        Animation.ballX = new int[3];
        Animation.ballY = new int[3];
        Animation.ballDx = new int[3];
        Animation.ballDy = new int[3];
        Animation.ballActive = new boolean[3];
        Animation.ballDelay = new byte[3];
        Animation.ballHold = new byte[3];
        Animation.ballTimer = new int[3];
        Animation.capsuleX = new int[3];
        Animation.capsuleY = new int[3];
        Animation.spawnX = new int[3];
        Animation.spawnY = new int[3];
        Animation.capsuleAngle = new int[3];
        Animation.capsuleAge = new int[3];
        Animation.wobbleTimer = new int[3];
        Animation.pickupTimer = new int[3];
        Animation.capsuleActive = new boolean[3];
        Animation.capsuleClockwise = new boolean[3];
        Animation.capsuleType = new byte[3];
        Animation.roomX = new int[20];
        Animation.roomY = new int[20];
        Animation.roomW = new int[20];
        Animation.roomH = new int[20];
        Animation.roomKind = new byte[20];
        Animation.popupX = new int[5];
        Animation.popupY = new int[5];
        Animation.popupW = new int[5];
        Animation.popupH = new int[5];
        Animation.popupColor = new int[5];
        Animation.popupAge = new byte[5];
        Animation.popupActive = new boolean[5];
    }
}
