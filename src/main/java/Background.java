/*
 * Draws and drives the front-end screens (the card-style main menu, options, language, palette,
 * sound, records, score, credits, instructions, banner, upload, message and loading screens), each
 * keyed by AppState.state. enterState sets up a screen when its state is set. handleInput runs per
 * tick to read keys and timers and pick the next state through AppState.setState. paint draws the
 * current state. The three share the public static fields below, such as currentIndex, the slide
 * coordinates, the text block and pendingState, so paint and handleInput for a state rely on
 * values its enterState case computed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Background {
    /**
     * Sum of every recordScores entry (state 93) or recordPoints entry (state 94), built on entry
     * to those screens; a zero sum makes them show "---".
     */
    public static int totalScore = 0;

    /**
     * Index into paletteCodes and the palette menu's chosen entry; changed and saved in state 86,
     * then read by loadMenuImages to tint images 22 and 3.
     */
    public static int paletteChoice = 0;
    /**
     * One code per palette menu entry, passed singly to Draw.loadImageWithPalette.
     */
    public static final byte[] paletteCodes = {-1, 2, 3, 4};
    
/**
 * Level shown on records screens 75 and 76; reset to 0 when entered from 73 or 74 or on 93 and 94,
 * otherwise kept, and stepped with wraparound by keys 2 and 3.
 */
public static int currentIndex = 0;

    /**
     * Raw value of the CHEAT application property, re-read on every credits tick.
     */
    public static String cheatSetting;

    /** Text ids of the main menu entries. */
    public static final short[][] cardTextIds = {
        {55}, {57}, {56}, {59}, {60}, {62}, {63}, {64}, {61}, {65}
    };
    /** Sprite ids of the main menu entries. */
    public static final short[][] cardSpriteIds = {
        {2}, {4}, {3}, {10}, {5}, {7}, {8}, {9}, {6}, {11}
    };
    /** State entered when each main menu entry is chosen. */
    public static final short[] cardTargets = {50, 73, 74, 60, 71, 80, 79, 84, 92, 91};

    /**
     * Working copies of the card tables that layoutCards rebuilds and hands to Menu.setupCards;
     * rows are shifted for missing features, so these, not the constant tables, line up with
     * Menu.selectedIndex.
     */
    public static short[][] activeTexts = new short[cardTextIds.length][1];
	public static short[][] activeSprites = new short[cardTextIds.length][1];
	public static short[] activeTargets = new short[cardTextIds.length];


    /** Menu items for the records menu screen. */
    public static final short[][] recordsMenuItems = {
        {57}, {56}
    };
        
    /** Menu items for options menu screen. */
    public static final short[][] optionsMenuItems = {
        {49, 50}, {115}, {107}
    };
    
    /** Menu items for palette menu screen. */
    public static final short[][] paletteMenuItems = {
        {116}, {117}, {118}, {119}
    };
    
    /** Menu items for the language menu screen. */
    public static final short[][] languageMenuItems = {
        {108}, {109}, {110}, {111}, {112}, {113}
    };
    
    /** Menu items for the sound on/off screen. */
    public static final short[][] soundMenuItems = {
        {49}, {50}
    };
    
    /** Menu items for score  menu screen. */
    public static final short[][] scoreMenuItems = {
        {44}, {46}
    };
    
    /** Menu items for score  menu screen. */
    public static final short[][] scoreMenuItemsAlt = {
        {44}, {46}
    };
    
    /** Menu items for retry menu screen. */
    public static final short[][] retryMenuItems = {
        {45}, {66}
    };

    
	/**
	 * Card index last chosen on the main menu; layoutCards restores it as Menu.selectedIndex so
	 * the carousel reopens on the same card.
	 */
	public static int selectedCard = 0;
	/**
	 * State the loading screen switches to once Draw.loadImageSet has run; values above 50 also
	 * make entering state 100 queue the menu images.
	 */
	public static byte pendingState;
	public static int bestScore = 0, bestTotal = 0;
	/**
	 * Per-level points for infinite mode, sized by GameStage.levelCount, which must hold its value
	 * when this class initializes; read by screens 74, 76 and 94.
	 */
	public static int[] recordPoints = new int[GameStage.levelCount];
	public static int[] recordStates = new int[GameStage.levelCount];
	public static int unusedSavedA, unusedSavedB;
	/**
	 * Fixed at 60 entries, one per board level. RecordStoreManager reads and writes 60 pairs
	 * directly, so it must be changed together.
	 */
	public static int[] recordScores = new int[60];
	/**
	 * Parallel to recordScores, with the same 60-entry length.
	 */
	public static int[] recordTimes = new int[60];
	/**
	 * Index of the highest-scoring level, found on entering 73 or 74; stays 0 when no score is
	 * above zero.
	 */
	public static int bestLevel;
	/**
	 * Play mode handed to the game states: set to 1, 5 or 9 before state 20, and to 2, 5 or 10
	 * before state 0.
	 */
	public static int playMode;
	
	/** Text ids for each instructions page. */
	public static final short[][] helpLayouts = {
			{1,0,2},
			{1,0,3},
			{1,0,4},
			{1,0,5},
			{1,0,6},
			{1,0,7},
			{1,0,8},
			{92,0,93},
			{9,0,10},
			{9,0,11},
			
			{9,0,12}, 
			{9,0,13},
			{9,0,14},
			{15,0,16},
			{15,0,17},
			{15,0,18},
			
			{15,0,19},
			{15,0,20},
			{15,0,21},
			{22,1,0,23,24,25,26},
			{22,9,0,27,28,26},
			{22,15,0,27,26},
		};

		/** Text style flags for each line of the instructions pages. */
		public static final byte[][] helpFlags = {
			{1,0,0},
			{1,0,0},
			{1,0,0},
			{1,0,0},
			{1,0,0},
			{1,0,0},
			{1,0,0},
			{1,0,0},
			{1,0,0},
			{1,0,0},
			
			{1,0,0},
			{1,0,0},
			{1,0,0},
			{1,0,0},
			{1,0,0},
			{1,0,0},
			
			{1,0,0},
			{1,0,0},
			{1,0,0},
			{1,1,0,0,0,0,0},
			{1,1,0,0,0,0},
			{1,1,0,0,0},
		};
		
		/** Count of instructions pages. */
		public static final int helpPageCount = helpLayouts.length;
		/**
		 * Row spacing for instruction pages, font height metrics[1] less 2. It is computed once
		 * when the class loads, as are titleY and the layout values after it, so later changes to
		 * Draw.metrics do not move them.
		 */
		public static final int helpRowHeight = (Draw.metrics[1] - 2);
		
		/**
		 * Page shown on the instructions screen and the top y that centres it; both are set in
		 * enterState and on each page turn.
		 */
		public static int currentHelpPage, helpOffsetY;
	
	/** Text ids for each page of the credits screen. */
	public static final short[][] pageLayouts = {
		{29,0,30},{31,32,0,33,34},{35,36,0,37,38},{81,48,0,82,83},
			{39,40,41,42,43,44},{45,43,46},{47,48},
			{49,0,50,0,51,52,53},
			{49,0,54,0,55,56,57},
			{49,0,54,0,58,59},
			{49,0,60,0,61,62,63},{49,0,60,0,64,65,66},
			{49,0,60,0,67,68,69},{49,0,60,0,70,71},{72,0,73,74,0,75,76},{72,0,77,78,0,79,80}
	};
		
		/** Text style flags for each line of the credits pages. */
		public static final byte[][] pageFlags = {
			{1,0,1},{1,0,0,1,0},{1,0,0,1,0},{1,0,0,1,1},{0,0,0,0,0,0},{0,0,0},{0,0},
			{1,0,1,0,0,0,0},{1,0,1,0,0,0,0},{1,0,1,0,0,0},
			{1,0,1,0,0,0,0},{1,0,1,0,0,0,0},{1,0,1,0,0,0,0},{1,0,1,0,0,0},
			{1,0,1,0,0,1,0},{1,0,1,0,0,1,0}
		};
		
		public static final int pageCount = pageLayouts.length;
		/**
		 * Credits page index and its centring offset, set on entry and on each page turn.
		 */
		public static int currentPage, pageOffsetY;

	
	/** Key sequence that enables cheat mode on the credits screen. */
	public static final int[] cheatSequence = {0,1,2,3,0,1,2,3,0,1,2,3};

	/**
	 * Count of consecutive correct keys toward cheatSequence; any other pressed key resets it to
	 * zero.
	 */
	public static int cheatProgress;
	/**
	 * When true, records browsing covers every level instead of only the levels that have a
	 * record.
	 */
	public static boolean cheatEnabled = false;

	/** Sprite ids shown in turn on the banner screen. */
	public static final int[] bannerImageIds = {153,152,156,67,};
	/** Background colours for each banner step. */
	public static final int[] bannerColors = {0xffffff,0x000000,0xffffff,0x000000};

	/**
	 * Set on the first main-menu entry. Before that, the language screen has no title or back key
	 * and hands over to the sound screen, and state 83 slides the first card's sprite.
	 */
	public static boolean gameStarted = false;

	/**
	 * Title row centred for two font-0 rows in the 72-pixel band starting at y 28; with a 16-pixel
	 * font, 28 + (72 - 32) / 2 = 48, so titleOffset is 20.
	 */
	public static final int titleY = 28 + (72 - (Draw.metrics[0] * 2)) / 2;
	public static final int titleOffset = titleY - 28;
	/**
	 * Middle of the space between the title row and 34 pixels above the 320 bottom; in the
	 * 16-pixel example, 48 + 16 + (320 - 48 - 16 - 34) / 2 = 175, and topY is 167.
	 */
	public static final int panelBottomY = titleY + Draw.metrics[0] + (320 - titleY - Draw.metrics[0] - 34) / 2;
	/** The band under the thumbnail: half a font height above panelBottomY. */
	public static final int topY = panelBottomY - Draw.metrics[0] / 2;

    /**
     * Sprite id drawn twice in the slides of states 82 and 83, taken from the chosen card.
     */
    public static int slidingSprite;
	/**
	 * Offsets halved on every tick of states 82 and 83 so they decay to zero; Java's truncating
	 * division takes -180 through -90, -45, -22, -11, -5, -2 and -1 to 0.
	 */
	public static int slideX, slideY, slideTargetX, slideTargetY;
	/**
	 * Start and end values of the slide, kept so paint can measure how far slideX and slideTargetX
	 * have moved and so state 83 can reverse where state 82 finished.
	 */
	public static int slideStartX, slideStartY, slideEndX, slideEndY;

	/**
	 * Target state of the chosen card, entered by state 82 after its nine-tick slide.
	 */
	public static int selectedState;

    /**
     * Single-entry text block used by states 95, 96 and 97. textLines[0] holds the message and
     * textHeight the row count from Draw.measureText, which paint multiplies by a row height to
     * centre it.
     */
    public static short[] textLayout = new short[1];
    
    public static int textHeight;
    
    public static String[] textLines = new String[1];
    
    /**
     * Image created from AppState.splashImageName on state 96; cleared on entering 96 and 100, and
     * while it is null state 96 shows text instead.
     */
    public static Image backgroundImage;
    

    
    /**
     * Draws one frame for the current state. Most screens layer background sprite 69, a panel
     * sprite, a title, the content, the frame from drawWindowFrame on top, and the soft key labels
     * last. States without a case draw nothing.
     */
    public static void paint(Graphics g){
			int scratch;
			int scratch2;
			byte adv = Draw.metrics[0];

				switch (AppState.state){
				
				case 70:
					// Main Menu State

					// Background image
					Draw.drawSprite(69, 0, 0, 0, 0);
					Draw.drawSprite(159, 200, 263, 0, 0);
					Menu.draw(g, false);
					// The arrows shift with frameCounter & 3 by 0, 2, 4 or 6 pixels, so the left
					// one moves from 90 to 84 and the right one from 150 to 156 before jumping
					// back.
					Draw.drawSprite(141, 90 - (AppState.frameCounter & 3) * 2, 160,0, 0);
					Draw.drawSprite(142, 150 + (AppState.frameCounter & 3) * 2, 160,0, 0);
					drawWindowFrame(g, 510, 320, 0, 0);
					 AppState.setSoftKeys(132, -1);
					break;

				case 71:
					// Options Menu State
					Draw.drawSprite(69, 0, 0, 0, 0);
					Draw.drawSprite(155,120, 206, 0, 0);
					Draw.drawText(g, 0, AppState.strings[60], 120, titleY, 0,261, -1);
					Menu.draw(g, false);
					drawWindowFrame(g, 510, 320, 0, 0);
					AppState.setSoftKeys(132, 133);
					break;

				case 72:
					// Language Menu State
					// Background image
					Draw.drawSprite(69, 0, 0, 0, 0);
					Draw.drawSprite(155,120, 206, 0, 0);
					// Before the main menu has been reached, the language list appears without
					// titles and only the left soft key is offered, matching handleInput, which
					// ignores key 6 until gameStarted.
					if (gameStarted) {
						Draw.drawText(g, 0, AppState.strings[60], 120, titleY, 0,261, -1);
						Draw.drawText(g, 0, AppState.strings[107], 120, titleY + adv, 0,5, AppState.stateTime);
					}
					Menu.draw(g, false);
					drawWindowFrame(g, 510, 320, 0, 0);
					if (gameStarted) {
						AppState.setSoftKeys(132, 133);
					} else {
						AppState.setSoftKeys(132, -1);
					}
					break;
					
				case 73:
				case 77:
					// Continuous Score State
					// Background image
					Draw.drawSprite(69, 0, 0, 0, 0);
					Draw.drawSprite(155,120, 206, 0, 0);
					Draw.drawText(g, 0, AppState.strings[57], 120, titleY, 0,261, -1);
					// drawBestRecord chooses recordScores or recordPoints by state number, so
					// states 73/77 and 74/78 can share it.
					drawBestRecord(g);
					Menu.draw(g, false);
					drawWindowFrame(g, 510, 320, 0, 0);
					AppState.setSoftKeys(132, 133);
					break;

				case 74:
				case 78:
					// Infinite Score State
					// Background image
					Draw.drawSprite(69, 0, 0, 0, 0);
					Draw.drawSprite(155,120, 206, 0, 0);
					Draw.drawText(g, 0, AppState.strings[56], 120, titleY, 0,261, -1);
					drawBestRecord(g);
					Menu.draw(g, false);
					drawWindowFrame(g, 510, 320, 0, 0);
					AppState.setSoftKeys(132, 133);
					break;
					
				case 75:
					// Continuous level records State
					scratch = 230 + (56 - adv) / 2;
					// Background image
					Draw.drawSprite(69, 0, 0, 0, 0);
					Draw.drawSprite(155,120, 206, 0, 0);
					Draw.drawText(g, 0, AppState.strings[57], 120, titleY, 0,261, -1);
					Draw.drawText(g, 0, AppState.strings[46], 120, titleY + adv, 0,5, AppState.stateTime);
					// Level label at y 230 + (56 - adv) / 2, which is 250 with a 16-pixel font;
					// the number is 1-based, so index 0 reads as level 1.
					Draw.drawText(g, 0, AppState.strings[48] + (currentIndex + 1), 120, scratch, 0, 261, -1);
					// Browsing arrows appear only when more than one level can be stepped through,
					// using the count made by enterState.
					if (Animation.recordedLevels > 1) {
						Draw.drawSprite(141, 60 - (AppState.frameCounter & 3) * 2, scratch + Draw.metrics[0] / 2, 0, 0);
						Draw.drawSprite(142, 180 + (AppState.frameCounter & 3) * 2, scratch + Draw.metrics[0] / 2, 0, 0);
					}
					drawBoard(g,139, 100);
					drawValueLabel(g,recordScores[currentIndex]);
						drawWindowFrame(g, 510, 320, 0, 0);
					AppState.setSoftKeys(132, 133);
					break;

				case 76:
					// Infinite level records State
					scratch = 230 + (56 - adv) / 2;
					// Background image
					Draw.drawSprite(69, 0, 0, 0, 0);
					Draw.drawSprite(155,120, 206, 0, 0);
					Draw.drawText(g, 0, AppState.strings[56], 120, titleY, 0,261, -1);
					Draw.drawText(g, 0, AppState.strings[46], 120, titleY + adv, 0,5, AppState.stateTime);
					Draw.drawText(g, 0, AppState.strings[48] + (currentIndex + 1), 120, scratch, 0,261, -1);
					if (GameStage.recordCount > 1) {
						Draw.drawSprite(141, 60 - (AppState.frameCounter & 3) * 2, scratch + Draw.metrics[0] / 2, 0, 0);
						Draw.drawSprite(142, 180 + (AppState.frameCounter & 3) * 2, scratch + Draw.metrics[0] / 2, 0, 0);
					}
					drawRecordGrid(g,139, 100);
					drawValueLabel(g,recordPoints[currentIndex]);
					drawWindowFrame(g, 510, 320, 0, 0);
					AppState.setSoftKeys(132, 133);
					break;

				case 79:
					// Credits State
					
					// Background image
					Draw.drawSprite(69, 0, 0, 0, 0);
					Draw.drawSprite(155,120, 206, 0, 0);
					scratch = pageOffsetY;
					// Entry 83 of the help texts is overwritten on every frame with the
					// application name, so the credits page that lists id 83 shows it.
					AppState.helpTexts[83] = " " + EtchASketch.appName;
					// Page 4 starts 70 pixels higher to leave room for the extra column drawn
					// below it.
					if (currentPage == 4) {
						scratch -= 70;
					}
					for (int k = 0; k < pageLayouts[currentPage].length; k++) {
						// Style from the line's flag: 0 gives 5, and flag f above 0 gives 5 | (256
						// << (f - 1)), since subtraction binds tighter than the shift; flag 1
						// yields 261, the title style used on the other screens.
						Draw.drawText(g, 1,AppState.helpTexts[pageLayouts[currentPage][k]], 120, scratch, -1,5 | (pageFlags[currentPage][k] == 0 ? 0 : 256 << pageFlags[currentPage][k] - 1), -1);
						scratch += Draw.metrics[1] - 2;
						if (currentPage == 4) {
							// On page 4, entries 84 to 91 are drawn downward from y 153, one row
							// each; this inner loop runs once per line of the page, and each run
							// draws them at the same places.
							scratch2 = 153;
							for (int k2 = 84; k2 <= 91; k2++) {
								Draw.drawText(g, 1, AppState.helpTexts[k2], 120, scratch2, -1,5 | (pageFlags[currentPage][k] == 0 ? 0 : 256 << pageFlags[currentPage][k] - 1), -1);
								scratch2 += Draw.metrics[1] - 2;
							}
						}
					}
					drawWindowFrame(g, 510, 320, 0, 0);
					AppState.setSoftKeys(135, 133);
					break;

				case 80:
					// Instructions State
					// Background image
					Draw.drawSprite(69, 0, 0, 0, 0);
					Draw.drawSprite(155,120, 206, 0, 0);
					Draw.drawTextBlock(g,helpLayouts[currentHelpPage], AppState.helpTexts, helpFlags[currentHelpPage], 5, helpOffsetY,230, 1, -1, helpRowHeight, 4, false);
					drawWindowFrame(g, 510, 320, 0, 0);
					AppState.setSoftKeys(135, 133);
					break;
				
				case 81:
					// Banner State
					int i;
					// Banner step advances every 30 ticks: ticks 0 to 29 pick entry 0 and 30 to 59
					// entry 1, and from tick 90 on the index is clamped to the last entry.
					if ((i = AppState.stateTime / 30) >= bannerColors.length) {
						i = bannerColors.length - 1;
					}
					g.setColor(bannerColors[i]);
					g.fillRect(0, 0, 240, 320);

					Draw.drawSprite(bannerImageIds[i], 120, 160, 0, 0);
					break;
					
				case 82:
					// Selected Option State
					// Dimmed background
					Draw.drawSprite(69, 0, 0, 0, 0);
					// Panel sprite 154 appears only after tick 9, the tick on which handleInput
					// leaves for the chosen state.
					if (AppState.stateTime > 9) {
						Draw.drawSprite(154,120, 206, 0, 0);
					}
					Draw.drawSprite(159, 200, 263, 0, 0);
					Menu.draw(g, true);
					// Two copies of the card sprite, at x 120 + slideStartX - slideX and 120 -
					// slideStartX + slideX; with slideStartX = -180 both start at 120 and separate
					// to -60 and 300 as slideX halves to zero.
					Draw.drawSprite(slidingSprite, 120 + slideStartX - slideX, 160 - slideStartY + slideY, 0, 0);
					Draw.drawSprite(slidingSprite, 120 - slideStartX + slideX, 160 - slideStartY + slideY, 0, 0);
					// Header x is 5 + (slideEndX - slideTargetX), 5 at the start and 5 + slideEndX
					// at the end; for centred titles that end value is (240 - text width) / 2.
					Draw.drawText(g, 0, AppState.strings[Menu.itemTexts[Menu.selectedIndex][0]],5 + (slideEndX - slideTargetX) , 42 - slideEndY + slideTargetY, 0,260, -1);
					drawWindowFrame(g, 510, 320, 0, 0);
					AppState.setSoftKeys(132, -1);
					break;
				
				case 83:
					// Return from selected option State
					Draw.drawSprite(69, 0, 0, 0, 0);
					// Panel shown only for the first two ticks, mirroring the end of state 82.
					if (AppState.stateTime < 2) {
						Draw.drawSprite(154,120, 206, 0, 0);
					}
					Draw.drawSprite(159, 200, 263, 0, 0);
					Menu.draw(g, true);
					// With slideX starting at 240 and halving, the copies begin at 360 and -120,
					// outside the 240-wide screen, and meet at 120.
					Draw.drawSprite(slidingSprite, 120 + slideX, 160 - slideY, 0, 0);
					Draw.drawSprite(slidingSprite, 120 - slideX, 160 - slideY, 0, 0);
					// The header runs the other way, from (5 + slideEndX, titleY) back to (5, 42),
					// as slideTargetX and slideTargetY halve from the values state 82 ended with.
					Draw.drawText(g, 0,  AppState.strings[Menu.itemTexts[Menu.selectedIndex][0]], 5 + slideTargetX, 42 - slideTargetY, 0,260, -1);
					drawWindowFrame(g, 510, 320, 0, 0);
					AppState.setSoftKeys(132, -1);
					break;
				
				case 84:
					// Exit Confirmation State
					// Background image
					Draw.drawSprite(69, 0, 0, 0, 0);
					Draw.drawSprite(155,120, 206, 0, 0);
					Draw.drawText(g, 0,AppState.strings[64], 120, titleY, 0,261, -1);
					Animation.drawOptions(g);
					drawWindowFrame(g, 510, 320, 0, 0);
					AppState.setSoftKeys(132, 133);
					break;
				
				case 85:
					// Sound Confirmation State
					// Background image
					Draw.drawSprite(69, 0, 0, 0, 0);
					Draw.drawSprite(155,120, 206, 0, 0);
					Draw.drawText(g, 0,AppState.strings[114], 120, titleY, 0,261, -1);
					Menu.draw(g, false);
					drawWindowFrame(g, 510, 320, 0, 0);
					AppState.setSoftKeys(132, -1);
					break;
				
				case 86:
					// Palette Menu State
					// Background image
					Draw.drawSprite(69, 0, 0, 0, 0);
					Draw.drawSprite(155,120, 206, 0, 0);
					Draw.drawText(g, 0, AppState.strings[60], 120, titleY, 0,261, -1);
					Draw.drawText(g, 0,AppState.strings[115], 120, titleY + adv, 0,5, AppState.stateTime);
					Menu.draw(g, false);
					drawWindowFrame(g, 510, 320, 0, 0);
					AppState.setSoftKeys(132, 133);
					break;
					
				case 87:
					// Highscores Upload State
					// Background image
					Draw.drawSprite(69, 0, 0, 0, 0);
					Draw.drawSprite(155,120, 206, 0, 0);
					Draw.drawText(g, 0,AppState.strings[61], 120, titleY, 0,261, -1);
					Animation.drawOptions(g);
					drawWindowFrame(g, 510, 320, 0, 0);
					AppState.setSoftKeys(132, 133);
					break;
				
				case 88:
					// Uploading Highscores State
					// Background image
					Draw.drawSprite(69, 0, 0, 0, 0);
					Draw.drawSprite(155,120, 206, 0, 0);
					Draw.drawText(g, 0,AppState.strings[61], 120, titleY, 0,261, -1);
					// Status text cycles through entries 121, 122 and 123, two frames each, by
					// (frameCounter / 2) % 3: frames 0 and 1 show 121, 2 and 3 show 122, 4 and 5
					// show 123, then it repeats.
					Draw.drawText(g, 0,AppState.strings[121 + AppState.frameCounter / 2 % 3], 120, panelBottomY, 0,17, -1);
					drawWindowFrame(g, 510, 320, 0, 0);
					break;
					
				case 89:
					// Upload failed State
					// Background image
					Draw.drawSprite(69, 0, 0, 0, 0);
					Draw.drawSprite(155,120, 206, 0, 0);
					Draw.drawText(g, 0,AppState.strings[61], 120, titleY, 0,261, -1);
					Draw.drawText(g, 0,AppState.strings[124], 120, panelBottomY, 0,17, -1);
					drawWindowFrame(g, 510, 320, 0, 0);
					AppState.setSoftKeys(132, -1);
					break;
					
				case 90:
					// Upload success State
					// Background image
					Draw.drawSprite(69, 0, 0, 0, 0);
					Draw.drawSprite(155,120, 206, 0, 0);
					Draw.drawText(g, 0,AppState.strings[61], 120, titleY, 0,261, -1);
					Draw.drawText(g, 0,AppState.strings[125], 120, panelBottomY, 0,17, -1);
					drawWindowFrame(g, 510, 320, 0, 0);
					AppState.setSoftKeys(132, -1);
					break;
					
				case 91:
					// Website Confirmation State
					// Background image
					Draw.drawSprite(69, 0, 0, 0, 0);
					Draw.drawSprite(155, 120, 206, 0, 0);
					Draw.drawText(g, 0,AppState.strings[65], 120, titleY, 0,261, -1);
					Animation.drawOptions(g);
					drawWindowFrame(g, 510, 320, 0, 0);
					AppState.setSoftKeys(132, 133);
					break;
					
				case 92:
					// Records Menu State
					// Background image
					Draw.drawSprite(69, 0, 0, 0, 0);
					Draw.drawSprite(155,120, 206, 0, 0);
					Draw.drawText(g, 0,AppState.strings[61], 120, titleY, 0,261, -1);
					Menu.draw(g, false);
					drawWindowFrame(g, 510, 320, 0, 0);
					AppState.setSoftKeys(132, 133);
					break;

				case 93:
					// Continuous Score State
					// Background image
					Draw.drawSprite(69, 0, 0, 0, 0);
					Draw.drawSprite(155,120, 206, 0, 0);
					Draw.drawText(g, 0,AppState.strings[61], 120, titleY, 0,261, -1);
					Draw.drawText(g, 0, AppState.strings[57], 120, titleY + adv, 0,5, AppState.stateTime);
					scratch2 = titleY + adv + Draw.metrics[0] * 2;
					Draw.drawText(g, 0, "  " + AppState.strings[68], 120,scratch2, 0, 261, -1);
					// The "---" test reads totalScore, the sum over all levels made on entry,
					// while the number shown is Animation.savedScore.
					Draw.drawText(g, 0, totalScore == 0 ? "---" : String.valueOf(Animation.savedScore), 120, scratch2 + Draw.metrics[0], 0,261, -1);
					drawWindowFrame(g, 510, 320, 0, 0);
					AppState.setSoftKeys(-1, 133);
					break;
					
				case 94:
					// Infinite Score State
					// Background image
					Draw.drawSprite(69, 0, 0, 0, 0);
					Draw.drawSprite(155,120, 206, 0, 0);
					Draw.drawText(g, 0, AppState.strings[61], 120, titleY, 0,261, -1);
					Draw.drawText(g,0,  AppState.strings[56], 120, titleY + adv, 0,5, AppState.stateTime);
					scratch2 = titleY + adv + Draw.metrics[0] * 2;
					Draw.drawText(g, 0, "  " + AppState.strings[68], 120,scratch2, 0,261, -1);
					// As in state 93, the zero test uses totalScore while GameStage.savedTotal is
					// the value displayed.
					Draw.drawText(g, 0, totalScore == 0 ? "---" : String.valueOf(GameStage.savedTotal), 120,scratch2 + Draw.metrics[0], 0,261, -1);
					drawWindowFrame(g, 510, 320, 0, 0);
					AppState.setSoftKeys(-1, 133);
					break;
					
				case 95:
					// Message State [full window]
					Draw.drawGradient(g, 0, 0, 240, 320, 16, 16, 32, 48, 48, 240 - 1, 16);
					// Centred vertically by (320 - rows * metrics[1]) / 2; for example, 3 rows of
					// 20 pixels start at y 130.
					Draw.drawTextBlock(g, textLayout, textLines, null, 5, (320 - (textHeight * Draw.metrics[1])) / 2, 200, 1,-1, Draw.metrics[1], 4, false);
					// In modeFinal no soft key labels are set, and handleInput ignores key 6 in
					// that mode, so nothing leaves this screen from here.
					if (AppState.mode == AppState.modeFinal) {
						break;
					}
					AppState.setSoftKeys(-1, 133);
					break;
					
				case 96:
					// Shows the decoded image when one exists, otherwise the loaded text centred
					// on a gradient background.
					if (backgroundImage != null) {
						g.drawImage(backgroundImage, 0, 0, 0);
					} else {
						Draw.drawGradient(g, 0, 0, 240, 320, 16, 16, 32, 48, 48, 240 - 1, 16);
						Draw.drawTextBlock(g, textLayout, textLines, null, 5, (320 - (textHeight * Draw.metrics[0])) / 2, 230, 0,-1, Draw.metrics[0], 4, false);
					}
					AppState.setSoftKeys(132, -1);
					break;

				case 97:
					// Exit Message State
					// Dimmed background for panel
					Draw.drawSprite(69, 0, 0, 0, 0);
					if (AppState.stateTime <= 1) {
						Draw.drawSprite(154,120, 206, 0, 0);
					}
					Draw.drawSprite(159, 200, 263, 0, 0);
					Draw.drawTextBlock(g, textLayout, textLines, null, 120, 42, 230, 0,-1, Draw.metrics[0], 5, false);
					drawWindowFrame(g, 510, 320, 0, 0);
					AppState.setSoftKeys(132, -1);
					break;

				case 98:
					// Restart Confirmation State
					// Dimmed background for panel
					Draw.drawSprite(69, 0, 0, 0, 0);
					Draw.drawSprite(155,120, 206, 0, 0);
					// Title names the mode of the resume screen that led here: text 57 after 77,
					// otherwise 56.
					if (AppState.returnScreen == 77) {
						Draw.drawText(g, 0, AppState.strings[57], 120, titleY, 0,261, -1);
					} else {
						Draw.drawText(g, 0, AppState.strings[56], 120, titleY, 0,261, -1);
					}
					Draw.drawText(g, 0, AppState.strings[66], 120, titleY + adv, 0,5, AppState.stateTime);
					Animation.drawOptions(g);
					drawWindowFrame(g, 510, 320, 0, 0);
					AppState.setSoftKeys(132, 133);
					break;
					
				case 100: {
					// Loading State
					int logoHeight = ((Image) Draw.imageTable[32][0]).getHeight();
					// For a logo of height h from image 32, the logo is drawn at 152 - h / 2 and
					// the bar's top at 152 + h / 2.
					scratch = 152 + logoHeight / 2;
					g.setColor(0x0000000);
					g.fillRect(0, 0, 240, 320);
					// Logo image
					Draw.drawSprite(161,120, 152 - logoHeight / 2, 0, 0);
					// Fill width scales progressValue over progressMax to 180 pixels, so 45 of 90
					// gives 90; progressMax must be nonzero. The two rectangles drawn after it
					// frame the bar with a black and then a white one-pixel border.
					scratch2 = 180 * Draw.progressValue / Draw.progressMax;
					// Draw progress bar
					g.setColor(0x0000000);
					g.fillRect(30, scratch, 180, 16);
					Draw.drawGradient(g, 30, scratch, scratch2, 16, 255, 80, 80, 64, 64, 0, 16);
					g.setColor(0x0000000);
					g.drawRect(29, scratch - 1, 181, 17);
					g.setColor(0xffffff);
					g.drawRect(28, scratch - 2, 183, 19);
					}
					break;

				default:
					break;
			
				}
			}
    
    /**
     * Frames the screen with a tiled window. Bands above and below are filled black, side pieces
     * repeat every 40 pixels down, top and bottom pieces repeat every 49 pixels across, a title
     * graphic is centred at the top, and corner pieces go last over the tile ends. Positions come
     * from centring windowWidth by windowHeight on a 240 by 320 area, shifted by startX and
     * startY.
     */
    public static void drawWindowFrame(Graphics g,int windowWidth, int windowHeight, int startX,int startY) {
		// Calculate position at which to start drawing the window
		int windowX = (240 - windowWidth) / 2 ;
		int windowY = (320 - windowHeight) / 2;

		int offsetX = (240 - windowWidth) / 2 + startX;
		int offsetY = (320 - windowHeight) / 2 + startY;

		// Darken everything above and below window area
		g.setColor(0x000000);
		// With the 510 by 320 size used throughout this class, offsetX is (240 - 510) / 2 = -135
		// and offsetY is 0, so the black bands cover y 0 to 16 and from 301 down.
		g.fillRect(startX, startY, 240, offsetY + 16);
		g.fillRect(startX, startY + offsetY + windowHeight - 19, 240, 320);

		// Draw left and right edges of window
		int endY = offsetY + windowHeight - 38;
		// Side pieces start at offsetY + 33 and step by 40 while below endY - 40; with offsetY 0,
		// endY is 282, giving 33, 73 up to 233, and the closing piece at 242 meets the bottom
		// corner whatever the remainder.
		for (int k = offsetY + 33; k < endY - 40; k += 40) {
			Draw.drawSprite(18, offsetX, k, 0, 0);
			Draw.drawSprite(19, offsetX + windowWidth - 28, k, 0, 0);
		}
		Draw.drawSprite(18, offsetX, endY - 40, 0, 0);
		Draw.drawSprite(19, offsetX + windowWidth - 28, endY - 40, 0, 0);

		// Draw tiled top and bottom of window
		int rightEdge = offsetX + windowWidth - 33 - 49;
		// Top and bottom tiles run from offsetX + 33 in 49-pixel steps up to offsetX + windowWidth
		// - 82; a last tile at offsetX + windowWidth - 66 makes the run end flush against the
		// right corner.
		for (int k = offsetX + 33; k <= rightEdge; k += 49) {
			Draw.drawSprite(16, k, offsetY, 0, 0);
			Draw.drawSprite(17, k, offsetY + windowHeight - 34, 0, 0);
		}
		Draw.drawSprite(16, offsetX + windowWidth - 66, offsetY,0, 0);
		Draw.drawSprite(17, offsetX + windowWidth - 66,offsetY + windowHeight - 34, 0, 0);

		// Draw title graphic for window
		Draw.drawSprite(20, offsetX + windowWidth / 2, offsetY + 14, 0, 0);
		// Sprite 22 sits to the right of sprite 20, spriteInfo[20][5] + 1 pixels over and half of
		// spriteInfo[20][6] higher; with width 510, sprite 20 lands at x 120, the screen centre.
		Draw.drawSprite(22, (offsetX + windowWidth / 2) + Draw.spriteInfo[20][5] + 1, (offsetY + 14) - Draw.spriteInfo[20][6] / 2, 0, 0);

		// Draw corners of window
		Draw.drawSprite(12,windowX + startX, windowY + startY, 0, 0);
		Draw.drawSprite(13,windowX + startX + windowWidth - 33,windowY + startY, 0, 0);
		Draw.drawSprite(14, windowX + startX, windowY + startY + windowHeight - 38, 0, 0);
		Draw.drawSprite(15,windowX + startX + windowWidth - 33,windowY + startY + windowHeight - 38, 0, 0);
	}
    
	/**
	 * Draws the selected level's 10 by 10 grid from Animation.stageGrids[currentIndex]. Cells are
	 * 8 pixels apart across and 6 down from (boardX + 6, boardY + 5), zero cells are skipped, and
	 * value v uses sprite 86 + v. The white lines close the grid area on top and on both sides
	 * inside a 92 by 130 outline.
	 */
	private static void drawBoard(Graphics g,int boardX, int boardY) {
		Draw.drawGradient(g, boardX, boardY, 92, 130, 0, 0, 0, 48,48, 128, 32);
		int gridX = boardX + 5;
		int gridY = boardY + 5;
		for (int k = 0; k < 10; k++) {
			int colX = gridX + 1;
			for (int k2 = 0; k2 < 10; k2++) {
				if (Animation.stageGrids[currentIndex][k][k2] != 0) {
					Draw.drawSprite(86 + Animation.stageGrids[currentIndex][k][k2], colX, gridY, 0,0);
				}
				colX += 8;
			}
			gridY += 6;
		}
		g.setColor(0xffffff);
		g.drawRect(boardX, boardY, 91, 129);
		g.fillRect(boardX + 6 - 1, boardY + 5 - 1, 82, 1);
		g.fillRect(boardX + 6 - 1, boardY + 5 - 1, 1, 122);
		g.fillRect(boardX + 6 + 80, boardY + 5 - 1, 1, 122);
	}

	/**
	 * Draws the infinite-mode record for level currentIndex: for each k, sprite 103 goes at column
	 * cellCols[currentIndex][k] and row cellRows[currentIndex][k], 7 pixels per step from (offsetX
	 * + 4, offsetY + 12). cellRows must have at least as many entries as cellCols for that level.
	 */
	private static void drawRecordGrid(Graphics g,int offsetX, int offsetY) {
		Draw.drawGradient(g, offsetX, offsetY, 92, 130, 0, 0, 0, 48,48, 128, 32);
		for (int k = 0; k < GameStage.cellCols[currentIndex].length; k++) {
			Draw.drawSprite(103, offsetX + 4 + GameStage.cellCols[currentIndex][k] * 7,offsetY + 12 + GameStage.cellRows[currentIndex][k] * 7, 0, 0);
		}
		g.setColor(0xffffff);
		g.drawRect(offsetX, offsetY, 91, 129);
		g.drawRect(offsetX + 4 - 1, offsetY + 12 - 1, 85, 106);
	}
	
	/**
	 * Draws two label lines above y 165 and the value below it, offset by a quarter of the
	 * metrics[1] height; with a 20-pixel height the labels sit at 140 and 160 and the value at
	 * 170.
	 */
	private static void drawValueLabel(Graphics g,int value) {
		byte adv = Draw.metrics[1];
		Draw.drawText(g, 1, AppState.strings[154], 74, 165 - adv / 4 - adv, 0,9, -1);
		Draw.drawText(g, 1, AppState.strings[155], 74, 165 - adv / 4, 0,9, -1);
		Draw.drawText(g, 0, String.valueOf(value), 74, 165 + adv / 4, 0,261, -1);
	}

	/** Draws the best level and its score between the title and the menu. */
	private static void drawBestRecord(Graphics g) {
		// Row centred between the bottom of the title and Menu.listTop, corrected by
		// fontOffsets[0]; the level and its score share this row, with labels at x 18 and values
		// at x 210 under different alignments.
		int rowY = titleY + Draw.metrics[0] + (Menu.listTop - titleY - Draw.metrics[0] - Draw.metrics[0] + Draw.fontOffsets[0]) / 2;
		Draw.drawText(g, 1, AppState.strings[153], 18, rowY, 0, 8, -1);
		Draw.drawText(g, 1, String.valueOf(bestLevel + 1), 210, rowY, 0, 266, -1);
		Draw.drawText(g, 1, AppState.strings[170], 18, rowY, 0, 4, -1);
		// Infinite score and resume screens read recordPoints. All others read recordScores.
		if (AppState.state != 74 && AppState.state != 78) {
			Draw.drawText(g, 1, String.valueOf(recordScores[bestLevel]), 210, rowY, 0, 262, -1);
			return;
		}
		Draw.drawText(g, 1, String.valueOf(recordPoints[bestLevel]), 210, rowY, 0, 262, -1);
	}

    /**
     * Per-tick key and timer handling for the current state, usually ending in AppState.setState.
     * Key 6 returns from most screens, keys 4 and 5 confirm or advance, and keys 2 and 3 step
     * through records. Where a branch sets a state and breaks, later checks in that case are
     * skipped for the tick.
     */
    public static void handleInput(){
			int browseCount;
			
			switch (AppState.state) {
			// Main Menu State
			case 70:
				Menu.update();
				if (Menu.selected) {
					selectedCard = Menu.selectedIndex;
					// activeTargets, not cardTargets, because layoutCards may have shifted rows.
					selectedState = activeTargets[Menu.selectedIndex];
					AppState.setState(82);
				}
				break;
				// Options Menu State
			case 71:
				// Leaving options saves the settings through RecordStoreManager.saveData(0) before
				// the slide back to the main menu.
				if (InputKeys.isPressed((byte) 6, true)) {
					RecordStoreManager.saveData(0);
					AppState.setState(83);
					break;
				}
				Menu.update();
				if (Menu.selected) {
					switch (Menu.selectedIndex) {
					case 1:
						AppState.setState(86);
						break;
					case 2:
						AppState.setState(72);
						break;
					default:
						// Entry 0 is the sound toggle and has no submenu, so the selection is
						// cleared instead of being left set.
						Menu.selected = false;
						break;
					}
				}
				// Entry 0's flag is 0 for sound on and 1 for off, as set by Menu.setOption in the
				// options entry. Stopping and then replaying makes the change audible at once.
				if ((Menu.changed) && (Menu.selectedIndex == 0)) {
					if (Menu.values[Menu.selectedIndex] == 0) {
						SoundManager.soundEnabled = true;
					} else {
						SoundManager.soundEnabled = false;
					}
					SoundManager.stopSound();
					SoundManager.playSound((byte) 0, true);
				}
				break;
			case 72:
				// Language Menu State
				if (gameStarted) {
					if (InputKeys.isPressed((byte) 6, true)) {
						AppState.setState(71);
						break;
					}
				}
				Menu.update();
				if (Menu.selected) {
					// The list position is stored directly as AppState.language and then
					// committed.
					AppState.language = Menu.selectedIndex;
					AppState.commitChoice();
					Menu.selected = false;
					if (gameStarted) {
						AppState.setState(71);
						break;
					} else {
						// On first run the language screen is followed by sound screen 85, which
						// saves and then goes to the main menu.
						AppState.setState(85);
					}
				}
				break;
			case 73:
				// Continuous Score State
				if (InputKeys.isPressed((byte) 6, true)) {
					AppState.setState(83);
					break;
				}
				Menu.update();
				if (Menu.selected) {
					switch (Menu.selectedIndex) {
					case 0:
						// Start offers resume screen 77 when a continuous game has a saved level
						// above 0; otherwise a fresh game begins in state 20 with playMode 1.
						if (Animation.savedLevel > 0) {
							AppState.setState(77);
						} else {
							playMode = 1;
							AppState.setState(20);
						}
						break;
					case 1:
						AppState.setState(75);
						break;
					default:
						break;
					}
				}
				break;
			case 74:
				// Infinite Score State
				if (InputKeys.isPressed((byte) 6, true)) {
					AppState.setState(83);
					break;
				}
				Menu.update();
				if (Menu.selected) {
					switch (Menu.selectedIndex) {
					case 0:
						// Likewise for infinite mode: resume screen 78, or a fresh game in state 0
						// with playMode 2.
						if (GameStage.savedLevel > 0) {
							AppState.setState(78);
						} else {
							playMode = 2;
							AppState.setState(0);
						}
						break;
					case 1:
						AppState.setState(76);
						break;
					default:
						break;
					}
				}
				break;
			case 75:
				// Continuous level records State
				if (InputKeys.isPressed((byte) 6, true)) {
					AppState.setState(73);
					break;
				}
				if (InputKeys.isPressed((byte) 4, true) ||
						InputKeys.isPressed((byte) 5, true)) {
					// Keys 4 or 5 start play in state 20 with playMode 5 while currentIndex marks
					// the level on screen.
					playMode = 5;
					AppState.setState(20);
					break;
				}
				if (InputKeys.isPressed((byte) 2, true)) {
					// Levels to browse: all 60 with cheats on, else the count made on entry.
					// Stepping back adds count - 1 before the modulus so it wraps; with 5 levels,
					// index 0 goes to 4. The count check avoids a division by zero when no level
					// has a score.
					browseCount = cheatEnabled ? recordScores.length : Animation.recordedLevels;
					if (browseCount > 0) {
						currentIndex = (currentIndex + (browseCount - 1)) % browseCount;
					}
					break;
				}
				if (InputKeys.isPressed((byte) 3, true)) {
					browseCount = cheatEnabled ? recordScores.length : Animation.recordedLevels;
					if (browseCount > 0) {
						// Stepping forward wraps from the last index to 0, for example 4 to 0 with
						// 5 levels.
						currentIndex = (currentIndex + 1) % browseCount;
					}
					break;
				}
				break;
			case 76:
				// Infinite level records State
				if (InputKeys.isPressed((byte) 6, true)) {
					AppState.setState(74);
					break;
				}
				if (InputKeys.isPressed((byte) 4, true ) ||
						InputKeys.isPressed((byte) 5, true)) {
					playMode = 5;
					AppState.setState(0);
					break;
				}
				if (InputKeys.isPressed((byte) 2, true)) {
					// Same browsing over GameStage.levelCount with cheats on, or over
					// GameStage.recordCount otherwise.
					browseCount = cheatEnabled ? GameStage.levelCount : GameStage.recordCount;
					if (browseCount > 0) {
						currentIndex = (currentIndex + (browseCount - 1)) % browseCount;
					}
					break;
				}
				if (InputKeys.isPressed((byte) 3, true)) {
					browseCount = cheatEnabled ? GameStage.levelCount : GameStage.recordCount;
					if (browseCount > 0) {
						currentIndex = (currentIndex + 1) % browseCount;
					}
					break;
				}
				break;
			case 77:
				// Continuous Resume State
				if (InputKeys.isPressed((byte) 6, true)) {
					AppState.setState(73);
					break;
				}
				Menu.update();
				if (Menu.selected) {
					switch (Menu.selectedIndex) {
					case 0:
						// Resume continues with playMode 9; entry 1 goes to restart confirmation
						// 98, which returns here through AppState.returnScreen.
						playMode = 9;
						AppState.setState(20);
						break;
					case 1:
						AppState.setState(98);
						break;
					default:
						break;
					}
				}
				break;
				
			case 78:
				// Infinite Resume State
				if (InputKeys.isPressed((byte) 6, true)) {
					AppState.setState(74);
					break;
				}
				Menu.update();
				if (Menu.selected) {
					switch (Menu.selectedIndex) {
					case 0:
						// Infinite resume continues with playMode 10 in state 0.
						playMode = 10;
						AppState.setState(0);
						break;
					case 1:
						AppState.setState(98);
						break;
					default:
						break;
					}
				}
				break;
				
			case 79:
				// getAppProperty returns null when the property is absent; equals then throws, the
				// catch logs it and cheatEnabled keeps its value. "NO" turns cheats off on every
				// tick, and any other value turns them on.
				cheatSetting = EtchASketch.midlet.getAppProperty("CHEAT");
				try {
					if (cheatSetting.equals("NO")) {
						cheatEnabled = false;
					} else {
						cheatEnabled = true;
					}
				} catch(Exception e) {
					System.out.println("Cheat Exception..."+e);
				}
				// Check cheat code, only without the CHEAT setting: "NO" keeps cheats off
				if (cheatEnabled == false && cheatSetting == null) {
				if (InputKeys.pressedKeys != 0) {
					
					// A key counts only when it is the next value in cheatSequence; any other
					// pressed key sends progress back to zero.
					if (((InputKeys.isPressed((byte) 0, true ) && cheatSequence[cheatProgress] == 0) ||
							(InputKeys.isPressed((byte) 1, true) && cheatSequence[cheatProgress] == 1) ||
							(InputKeys.isPressed((byte) 2, true) && cheatSequence[cheatProgress] == 2) ||
							(InputKeys.isPressed((byte) 3, true) && cheatSequence[cheatProgress] == 3))) {
						cheatProgress++;
					} else {
						cheatProgress = 0;
					}
				}
				if (cheatProgress == cheatSequence.length) {
					cheatEnabled = true;
				}
				}
				// Back to the main menu
				if (InputKeys.isPressed((byte) 6, true)) {
					AppState.setState(83);
					break;
				}
				// Move to next page
				if ((InputKeys.isPressed((byte) 4, true)) ||
						(InputKeys.isPressed((byte) 5, true ))) {
					// The next page is re-centred by (320 - lines * (metrics[1] - 2) + 2) / 2;
					// with 5 lines and metrics[1] of 20 that is (320 - 90 + 2) / 2 = 116. After
					// the last page the screen slides back to the menu.
					if (currentPage + 1 < pageCount) {
						currentPage++;
						pageOffsetY = (320 - pageLayouts[currentPage].length  * (Draw.metrics[1] - 2) - -2) / 2;
						break;
					}
					AppState.setState(83);
				}
				break;
			case 80:
				// Back to the main menu
				if (InputKeys.isPressed((byte) 6, true)) {
					AppState.setState(83);
					break;
				}
				// Move to next page
				if ((InputKeys.isPressed((byte) 4, true)) ||
						(InputKeys.isPressed((byte) 5, true ))) {
					if (currentHelpPage + 1 < helpPageCount) {
						currentHelpPage++;
						// Without the deluxe feature, page 7 (texts 92 and 93) is skipped, going
						// straight from page 6 to page 8.
						if (AppState.hasDeluxe == false && currentHelpPage == 7) {
							currentHelpPage = 8;
						}
						// Pages after the first are centred on the full 320 height, while
						// enterState centres page 0 in the 258 pixels below y 28.
						helpOffsetY = (320 - Draw.measureText(helpLayouts[currentHelpPage],AppState.helpTexts, helpFlags[currentHelpPage], 230, 1, -1) * helpRowHeight) / 2;
						break;
					}
					AppState.setState(83);
				}
				break;
				// Level Banner State
			case 81:
				// Leaves after 30 ticks for each banner image, which is 120 with four images.
				// bannerImageIds and bannerColors must stay the same length.
				if (AppState.stateTime >= 30 * bannerImageIds.length) {
					// In modeFinal the banner leads to screen 96, otherwise straight to loading.
					if (AppState.mode == AppState.modeFinal) {
						AppState.setState(96);
					} else {
						AppState.setState(100);
					}
				}
				break;

				// Selected Option State
			case 82:
				// Each tick halves the offsets and widens Menu.carouselRadius linearly by 65 + t *
				// 95 / 9: 65 at tick 0, 107 at tick 4 and 160 at tick 9, when the chosen state is
				// entered.
				slideX = slideX / 2;
				slideY = slideY / 2;
				slideTargetX = slideTargetX / 2;
				slideTargetY = slideTargetY / 2;
				Menu.carouselRadius = 65 + (AppState.stateTime * 95) / 9;
				Menu.carouselOffset = -Menu.carouselRadius;
				if (AppState.stateTime >= 9) {
					AppState.setState(selectedState);
				}
				break;
			case 83:
				slideX = slideX / 2;
				slideY = slideY / 2;
				slideTargetX = slideTargetX / 2;
				slideTargetY = slideTargetY / 2;
				// The reverse of state 82: the radius shrinks from 160 to 65 over nine ticks
				// before the main menu returns.
				Menu.carouselRadius = 160 - (AppState.stateTime * 95) / 9;
				Menu.carouselOffset = -Menu.carouselRadius;
				if (AppState.stateTime >= 9) {
					AppState.setState(70);
				}
				break;
			case 84:
				// Exit Confirmation State
				if (InputKeys.isPressed((byte) 6, true)) {
					AppState.setState(83);
				}
				Animation.updateMenuInput();
				if (Animation.menuCancel) {
					AppState.setState(83);
					break;
				} else if (Animation.menuOk) {
						AppState.setState(97);
					}
				break;
			case 85:
				// Sound Confirmation State
				Menu.update();
				if (Menu.selected) {
					// Entry 0 turns sound on and entry 1 off; saveData stores the choice before
					// the menu slides in.
					if (Menu.selectedIndex == 0) {
						SoundManager.soundEnabled = true;
					} else {
						SoundManager.soundEnabled = false;
					}
					RecordStoreManager.saveData(0);
					AppState.setState(83);
				}
				break;
				// Palette Menu State
			case 86:
				if (InputKeys.isPressed((byte) 6, true)) {
					AppState.setState(71);
					break;
				}
				Menu.update();
				if (Menu.selected) {
					// Tinted images are reloaded and the setting is saved only when the choice
					// actually changes. busy is raised just for the duration of loadImageSet.
					if(Menu.selectedIndex!=paletteChoice) {
					paletteChoice = Menu.selectedIndex;
					
							// paletteChoice is updated first so that loadMenuImages queues the
							// tinted images with the new palette, and Draw.loadImageSet then loads
							// them.
							loadMenuImages();
												AppState.busy=true;
												Draw.loadImageSet();
												AppState.busy = false;
					
					RecordStoreManager.saveData(0);
				}
			// Any selection returns to options, whether or not it changed the palette.
			AppState.setState(71);
				}
				break;
				// Highscores Upload State
			case 87:
				if (InputKeys.isPressed((byte) 6, true)) {
					AppState.setState(92);
				}
				Animation.updateMenuInput();
				if (Animation.menuCancel) {
					AppState.setState(92);
					break;
				} else if (Animation.menuOk) {
					AppState.setState(88);
					break;
				}
				break;
				// Uploading Highscores State
			case 88:
				// Polls the status cleared by StatusCode.reset on entry: 6 goes to success screen
				// 90, 5 to failure screen 89, and anything else keeps waiting.
				if (StatusCode.code == 6) {
					AppState.setState(90);
				} else if (StatusCode.code == 5) {
					AppState.setState(89);
				}
				break;
				// Upload failed State
			case 89:
				// Confirm keys count only once AppState.elapsedMillis() exceeds 1500.
				if ((AppState.elapsedMillis() > 1500) &&
						(InputKeys.isPressed((byte) 4, true ) ||
						InputKeys.isPressed((byte) 5, true))) {
					AppState.setState(83);
				}
				break;
				// Upload success State
			case 90:
				if ((AppState.elapsedMillis() > 1500) &&
						(InputKeys.isPressed((byte) 4, true ) ||
						InputKeys.isPressed((byte) 5, true))) {
					AppState.setState(83);
				}
				break;
				// Website Confirmation State
			case 91:
				if (InputKeys.isPressed((byte) 6, true)) {
					AppState.setState(83);
				}
				Animation.updateMenuInput();
				if (Animation.menuCancel) {
					AppState.setState(83);
					break;
				} else if (Animation.menuOk) {
					
					
					try {
						// Asks the platform to open AppState.websiteURL, then quits in modeOther.
						// If the request throws, the application is destroyed and reports itself
						// destroyed, quits in modeOther, and the state is still set to 83.
						EtchASketch.midlet.platformRequest(AppState.websiteURL);
						if(AppState.mode == AppState.modeOther) {
							AppState.quit();
						}
	
					} catch (Exception e) {
						EtchASketch.midlet.destroyApp(true);
						EtchASketch.midlet.notifyDestroyed();
						if(AppState.mode == AppState.modeOther) {
							AppState.quit();
						}
						AppState.setState(83);
					}
				}
				break;
				// Records Menu State
			case 92:{
				if (InputKeys.isPressed((byte) 6, true)) {
					AppState.setState(83);
					break;
				}
				Menu.update();
				if (Menu.selected) {
					switch (Menu.selectedIndex) {
					case 0:
						
						// Entry 0 shows the continuous totals (93) and entry 1 the infinite totals
						// (94).
						AppState.setState(93);
						break;
					case 1:
						AppState.setState(94);
						break;
					case 2:
						AppState.setState(87);
						break;
					default:
						break;
					}
				}
				}
				break;
			case 93:
				// Continuous Score State
				if (InputKeys.isPressed((byte) 6, true)) {
					AppState.setState(92);
					break;
				}
				break;
			case 94:
				// Infinite Score State
				if (InputKeys.isPressed((byte) 6, true)) {
					AppState.setState(92);
					break;
				}
				break;
			case 95:
				// Message State [full window]
				if (InputKeys.isPressed((byte) 6, true )
						&& AppState.mode != AppState.modeFinal) {
					// Key 6 returns to the main menu directly, without the slide of state 83.
					AppState.setState(70);
				}
				break;
			case 96:
				// Image or message State [full window]
				if ((InputKeys.isPressed((byte) 4, true ) ||
						InputKeys.isPressed((byte) 5, true))) {
					// Keys 4 or 5 move on to the loading screen.
					AppState.setState(100);
				}
				break;
			case 97:
				// Exit Message State
				if ((InputKeys.isPressed((byte) 4, true ) ||
						InputKeys.isPressed((byte) 5, true))) {
					AppState.quit();
				}
				break;

			case 98:
				if (InputKeys.isPressed((byte) 6, true)) {
					// Key 6 or cancel returns to AppState.returnScreen, resume screen 77 or 78; ok
					// restarts that mode from the start, with playMode 1 in state 20 after 77 and
					// otherwise playMode 2 in state 0.
					AppState.setState(AppState.returnScreen);
				}
				Animation.updateMenuInput();
				if (Animation.menuCancel) {
					AppState.setState(AppState.returnScreen);
				} else if (Animation.menuOk) {
					if (AppState.returnScreen == 77) {
						playMode = 1;
						AppState.setState(20);
					} else {
						playMode = 2;
						AppState.setState(0);
					}
				}
				break;
			// Loading State
			 case 100: {
			// Loads whatever enterState queued for state 100, then moves to pendingState; menu
			// music starts for states 70 and above except the language (72) and sound (85)
			// screens.
			Draw.loadImageSet();
			// Advance to next state
			AppState.setState(pendingState);
			if (pendingState >= 70 && pendingState != 72 && pendingState != 85) {
			SoundManager.playSound((byte) 0, true);
			}
			break;
			}
			default:
				break;
		}
    }

    /**
     * Setup for the state just set: builds menus through showMenu or layoutCards, computes the
     * values paint and handleInput read (best level, record counts, totals, page offsets, slide
     * start values, message text) and queues or loads image sets.
     */
    public static void enterState(){
			switch (AppState.state){
				// Main Menu State
				case 70:
					gameStarted = true;
					SoundManager.playSound((byte) 0, true);
					layoutCards();
					break;
					// Options Menu State
				case 71:
					showMenu(optionsMenuItems);
					if (AppState.hasPriorSave) {
						// With AppState.hasPriorSave, the last options entry (text 107) is hidden
						// by lowering the item count.
						Menu.itemCount--;
					}
					if (!SoundManager.soundEnabled) {
						// Option 0 mirrors SoundManager.soundEnabled, 0 for on and 1 for off.
						Menu.setOption(0, 1);
						break;
					} else {
						Menu.setOption(0, 0);
						break;
					}
					// Language Menu State
				case 72:
					showMenu(languageMenuItems);
					break;
					// Continuous Score State
				case 73:
					bestLevel = 0;
					int topScore = 0;
					// The strict greater-than keeps the lowest index on ties. If every score is
					// zero, the best level stays entry 0.
					for (int k = 0; k < recordScores.length; k++) {
						if (recordScores[k] > topScore) {
							topScore = recordScores[k];
							bestLevel = k;
						}
					}
					showMenu(scoreMenuItems);
					break;
					// Infinite Score State
				case 74:
					bestLevel = 0;
					int topPoints = 0;
					// Same search over recordPoints for the first GameStage.levelCount levels;
					// ties keep the lowest index.
					for (int k = 0; k < GameStage.levelCount; k++) {
						if (recordPoints[k] > topPoints) {
							topPoints = recordPoints[k];
							bestLevel = k;
						}
					}
					showMenu(scoreMenuItemsAlt);
					break;
				case 75:
					// Continuous level records State
					if (AppState.returnScreen == 73) {
						currentIndex = 0;
					}
					// Counts levels with a nonzero score; this count limits browsing without
					// cheats and decides whether paint shows the arrows.
					Animation.recordedLevels = 0;
					for (int k = 0; k < recordScores.length; k++) {
						if (recordScores[k] != 0) {
							Animation.recordedLevels++;
						}
					}
					break;
				case 76:
					// Infinite level records State
					if (AppState.returnScreen == 74) {
						currentIndex = 0;
					}
					// Counts levels with nonzero points, used the same way by screen 76.
					GameStage.recordCount = 0;
					for (int k = 0; k < recordPoints.length; k++) {
						if (recordPoints[k] != 0) {
							GameStage.recordCount++;
						}
					}
					break;
				case 77:
				case 78:
					showMenu(retryMenuItems);
					break;
					// Credits State
				case 79:
					currentPage = 0;
					// Centres page 0; with 3 lines and metrics[1] of 20 this gives (320 - 54 + 2)
					// / 2 = 134, the same formula as the page turns.
					pageOffsetY = (320 - pageLayouts[currentPage].length  * (Draw.metrics[1] - 2) - -2) / 2;
					break;
					// Instructions State
				case 80:
					currentHelpPage = 0;
					// Page 0 is centred within the 258 pixels below y 28.
					helpOffsetY =28 + (258 - Draw.measureText(helpLayouts[currentHelpPage], AppState.helpTexts, helpFlags[currentHelpPage], 230, 1, -1) * helpRowHeight) / 2;
					break;
					// Banner State
				case 81:
					// Queues images 0, 27, 28, 31, 13 (also with a palette pair), 11 and 32 and
					// loads them before the banner draws; image 32 is the one whose height the
					// loading screen reads.
					Draw.beginImageSet();
					Draw.loadImage(0);
					Draw.loadImage(27);
					Draw.loadImage(28);
					Draw.loadImage(31);
					Draw.loadImage(13);
					Draw.loadImageWithPalette(13, new byte[]{-1, 1});
					Draw.loadImage(11);
					Draw.loadImage(32);
					Draw.loadImageSet();
					break;
					// Selected Option State
				case 82:
					// Both copies of the card sprite start together at the centre, since slideX
					// equals slideStartX.
					slidingSprite = Menu.cardSprites[Menu.selectedIndex][0];
					slideX = -180;
					slideStartX = -180;
					slideY = 0;
					slideStartY = 0;
					// For targets 79, 80 and 60, slideEndX of -240 leaves the header at x -235,
					// left of the screen; for the others (240 - width) / 2 - 5, plus the 5 added
					// when drawn, centres it.
					if (selectedState != 79 &&
							selectedState != 80 &&
							selectedState != 60) {
						slideEndX = slideTargetX = (240 - Draw.textWidth(0, AppState.strings[Menu.itemTexts[Menu.selectedIndex][0]], 0)) / 2 -5;
					} else {
						slideEndX = slideTargetX = -240;
					}
					// As slideTargetY halves to zero, the header y (42 - slideEndY + slideTargetY)
					// moves from 42 to titleY. Its x likewise moves from 5 to 5 + slideEndX.
					slideEndY = slideTargetY = 42 - titleY;
					break;
				case 83:
					// The reverse slide starts from where state 82 ended: the copies 240 pixels to
					// each side and the header at its final place; layoutCards rebuilds the
					// carousel the main menu shows.
					slideX = 240;
					slideY = slideStartY;
					slideTargetX = slideEndX;
					slideTargetY = slideEndY;
					layoutCards();
					// Before the main menu has been entered, the header is sent off screen and the
					// first card's sprite is the one that slides.
					if (gameStarted == false) {
						slideTargetX = -240;
						slidingSprite = Menu.cardSprites[0][0];
						break;
					}
					break;
					// Exit Confirmation State
                    case 84:
                    // Yes/no panel at panelBottomY with text 133; screens 87 and 91 differ from
                    // this one in the fifth argument.
                    Animation.startMenu(133, panelBottomY, 1, 0, false, true, 0, 255);
				break;
					// Sound Confirmation State
				case 85:
					showMenu(soundMenuItems);
					break;
					// Palette Menu State
				case 86:
					showMenu(paletteMenuItems);
					break;
					// Highscores Upload State
				case 87:
					Animation.startMenu(120, panelBottomY, 1, 0, true, true, 0, 255);
					break;
					// Uploading Highscores State
				case 88:
					// Clears the upload status that handleInput polls.
					StatusCode.reset();
					break;
					// Website Confirmation State
				case 91:
					Animation.startMenu(132, panelBottomY, 1, 0, true, true, 0, 255);
                    break;
				case 92:
					// Records Menu State
					showMenu(recordsMenuItems);
						// Reopening the records menu after a totals screen highlights the entry
						// that led there.
						if (AppState.returnScreen == 93) {
							Menu.selectedIndex = 0;
						} else if (AppState.returnScreen == 94) {
							Menu.selectedIndex = 1;
						}
					break;
				case 93:
					// Continuous Score State
					currentIndex = 0;
					// Totals add up every level's record; paint tests this sum for zero.
					totalScore = 0;
					for (int k = 0; k < recordScores.length; k++) {
						totalScore += recordScores[k];
					}
					break;
				case 94:
					// Infinite Score State
					currentIndex = 0;
					totalScore = 0;
					for (int k = 0; k < recordPoints.length; k++) {
						totalScore += recordPoints[k];
					}
					break;
				case 95:
					// Message State [full window]
					textLines[0] = AppState.editionMessage;
					textHeight = Draw.measureText(textLayout, textLines, null, 230,0, -1);
					break;
				case 96:
					// Drops any earlier splash image, loads images 21 and 13, then tries
					// AppState.splashImageName; a failure to create it is ignored and the edition
					// message is shown instead. With neither, busy is raised and loading starts at
					// once.
					backgroundImage = null;
					Draw.beginImageSet();
					Draw.loadImage(21);
					Draw.loadImage(13);
					Draw.loadImageSet();
					if (AppState.splashImageName != null) {
						try {
							backgroundImage = Image.createImage(AppState.splashImageName);
						} catch (Exception ex) {
						}
					}
					if (backgroundImage == null) {
						if (AppState.editionMessage == null) {
							AppState.busy = true;
							AppState.setState(100);
						} else {
							textLines[0] = AppState.editionMessage;
							textHeight = Draw.measureText(textLayout, textLines, null, 230,0, -1);
						}
					}
					break;
				case 97:
					// Exit Message State
					textLines[0] = AppState.strings[140] .toUpperCase() + EtchASketch.appName.toUpperCase();
					System.out.println("exit : " + textLines[0]);
					textHeight = Draw.measureText(textLayout, textLines, null, 230, 0, -1);
					break;
				case 98:
					// Restart confirmation panel with text 169.
					Animation.startMenu(169, panelBottomY, 1, 0, false, true, 0, 255);
					break;
				case 100:
                    // Entering the loading screen clears the splash image and stops sound, and for
                    // pending states above 50 queues the menu images that handleInput then loads
                    // for state 100.
                    backgroundImage = null;
                    SoundManager.stopSound();

                    if (pendingState > 50) {
                       loadMenuImages();
						}
					break;
				default:
					break;
			}
	}
	
	 	/**
	 	 * Queues the image set used by the menu screens. Images 1 and 13 also get fixed palette
	 	 * variants, and images 22 and 3 a variant from paletteCodes[paletteChoice]. Callers follow
	 	 * it with Draw.loadImageSet, as in state 100 and in the palette menu.
	 	 */
	 	private static void loadMenuImages(){
				Draw.beginImageSet();
				Draw.loadImage(1);
				Draw.loadImageWithPalette(1, new byte[] { -1, 0 });
				Draw.loadImage(13);
				Draw.loadImageWithPalette(13, new byte[] { -1, 1 });
				Draw.loadImage(11);
				Draw.loadImage(21);
				Draw.loadImage(2);
				Draw.loadImage(4);
				Draw.loadImage(10);
				Draw.loadImage(12);
				// Images tinted with the chosen palette
				Draw.loadImage(22);
				// paletteChoice indexes paletteCodes, so it must stay within 0 to 3, the same count as
				// the palette menu items.
				Draw.loadImageWithPalette(22, new byte[]{paletteCodes[paletteChoice]}); 
				Draw.loadImage(3);
				Draw.loadImageWithPalette(3, new byte[]{paletteCodes[paletteChoice]}); 
				Draw.loadImage(29);
				Draw.loadImage(30);
				Draw.loadImage(32);
	    }
    
	 
	 /**
	  * Rebuilds the main menu carousel. The ten default card rows are copied into the active
	  * arrays; without AppState.hasSlotTwo row 9 takes row 8's place, and without hasDeluxe rows 4
	  * to 9 move down one so that row 3 drops out. Menu.setupCards then receives the active
	  * arrays, and Menu.itemCount is lowered to hide trailing cards.
	  */
	 private static void layoutCards(){
			for (int k = 0; k < cardTextIds.length; k++) {
				activeTexts[k][0] = cardTextIds[k][0];
				activeSprites[k][0] = cardSpriteIds[k][0];
				activeTargets[k] = cardTargets[k];
			}
			if (!AppState.hasSlotTwo) {
				activeTexts[8] = activeTexts[9];
				activeSprites[8] = activeSprites[9];
				activeTargets[8] = activeTargets[9];
			}
			if (!AppState.hasDeluxe) {
				// Targets shift within the active array, so they keep the slot-two change, while
				// texts and sprites are copied from the constant tables.
				for (int k = 3; k < cardTextIds.length - 1; k++) {
					activeTargets[k] = activeTargets[k+1];
				}
				activeTexts[3][0] = cardTextIds[4][0]; 
				activeTexts[4][0] = cardTextIds[5][0]; 
				activeTexts[5][0] = cardTextIds[6][0]; 
				activeTexts[6][0] = cardTextIds[7][0];
				activeTexts[7][0] = cardTextIds[8][0]; 
				activeTexts[8][0] = cardTextIds[9][0]; 
				
				activeSprites[3][0] = cardSpriteIds[4][0];
				activeSprites[4][0] = cardSpriteIds[5][0];
				activeSprites[5][0] = cardSpriteIds[6][0];
				activeSprites[6][0] = cardSpriteIds[7][0];
				activeSprites[7][0] = cardSpriteIds[8][0];
				activeSprites[8][0] = cardSpriteIds[9][0];
			}
			// setupCards receives all ten rows; the count reductions below decide how many are
			// shown.
			Menu.setupCards(activeSprites,activeTexts,null,120, 160, 65, -65, 0, 5, 42, 36, 0, 1,0,10,10,
			cardSpriteIds.length,true,1);
			// Restored after setupCards so the last chosen card stays selected.
			Menu.selectedIndex = (byte) selectedCard;
			// One trailing card is removed for modeNormal, modeFinal or no bonus, one more without
			// the bonus and one more without deluxe; modeNormal with the bonus but without deluxe
			// leaves 10 - 1 - 1 = 8 cards.
			if (AppState.mode == AppState.modeNormal || AppState.mode == AppState.modeFinal || !AppState.hasBonus) {
				Menu.itemCount--;
			}
			if (!AppState.hasBonus) {
				Menu.itemCount--;
			}
			if (!AppState.hasDeluxe) {
				Menu.itemCount--;
			}
		}
	 
	 
    /**
     * Opens Menu with the given items centred on (120, 160), one row per entry, then clamps
     * Menu.listTop.
     */
    private static void showMenu(short[][] menuItems){
			Menu.show(menuItems, (short)120, (short) 160, 0, menuItems.length, 5,0, 0, 0, 1,0, 5,0);
			// Keeps the menu's bottom edge plus titleOffset at or below 286. Score and resume
			// screens are always anchored to that limit.
			if (Menu.listTop + Menu.menuHeight + titleOffset > 286 || AppState.state == 73 || AppState.state == 74
					|| AppState.state == 77|| AppState.state == 78) {
				// With a menuHeight of 60 and a titleOffset of 20, listTop becomes 286 - 60 - 20 =
				// 206.
				Menu.listTop = (short) (286 - Menu.menuHeight - titleOffset);
			}
		}
		

}
