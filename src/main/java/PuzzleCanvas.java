/*
 * Runs a layered tile-matching puzzle on a 132 by 176 canvas. levelData is unpacked into
 * cellStates, resolveConnections marks which tiles are free, and the player or tryHint selects two
 * free tiles of one type, which finishPath removes; reshuffle, pickHintCell, saveState and
 * loadState keep types, hints and saved games consistent. Almost all state is static and is shared
 * between the puzzle logic and the instance that draws the board, the menus, the level previews
 * and the intro fades. A java.util.Timer task repaints every 65 ms, and paint advances the clock,
 * applies at most one buffered key press and release, and draws the current mode. Modes follow
 * enterScreen and dispatchScreen, and loadAssets must run before any drawing because it creates
 * the buffers and reads every image in a fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Screen;

public final class PuzzleCanvas extends Canvas {

	/**
	 * Set by the constructor; the static methods and the timer task reach instance state and call
	 * repaint through it.
	 */
	public static PuzzleCanvas instance;

	/**
	 * Holds the cells of the current selection or hint; pathLength counts the valid entries, and
	 * the array has room for two.
	 */
	private static int[] pathCells = new int[2];

	private static int pathLength;

	/**
	 * Seed of nextRandom, the generator for level deals and hint picks.
	 */
	private static int randomSeed;

	/**
	 * Copy of randomSeed taken at the start of every reshuffle; saveState stores it so loadState
	 * can replay that deal.
	 */
	private static int savedSeed;

	/**
	 * One row per view orientation: base x and y of column 0, row 0 on layer 0, then the x and y
	 * offsets of the imageA side strip and of the imageB side strip drawn by drawGrid.
	 */
	private static final int[][] orientationOffsets = { { 15, 26, -3, 14, -3, 0 }, { 9, 26, 0, 14, 11, 0 },
			{ 15, 30, -3, -2, -3, -2 }, { 9, 30, 0, -2, 11, -2 } };

	private static Image spriteSheet;

	/**
	 * One row per level. Entry 0 packs the board: width in bits 0-4, height in bits 5-9, layer
	 * count in bits 10-14 and the time limit in seconds in bits 15-30. Each later entry is one row
	 * of one layer, at index 1 + layer * height + row, with three bits per column and the last
	 * column in the lowest three bits.
	 */
	private static final long[][] levelData = {
			{ 29495562L, 153391688L, 2396736L, 19173960L, 153391689L, 153391689L, 19173960L, 2396736L, 153391689L,
					2396736L, 299520L, 2396736L, 19173960L, 19173960L, 2396736L, 299520L, 2396736L, 36864L, 36864L,
					299520L, 2396736L, 2396736L, 299520L, 36864L, 36864L, 0L, 0L, 0L, 0L, 229376L, 0L, 0L, 0L },
			{ 27530506L, 153391689L, 153129033L, 153129033L, 151294473L, 151294473L, 153129033L, 153129033L,
					153391689L, 0L, 18911304L, 18911304L, 17076744L, 17076744L, 18911304L, 18911304L, 0L, 0L,
					18911304L, 18911304L, 299520L, 299520L, 18911304L, 18911304L, 0L, 0L, 0L, 117670336L, 0L, 229376L,
					0L, 117670336L, 0L, 0L, 0L, 0L, 0L, 229376L, 0L, 0L, 0L },
			{ 25563402L, 19173960L, 153391689L, 153391689L, 153391689L, 153391689L, 153391689L, 153391689L, 19173960L,
					0L, 2396736L, 19173960L, 19173960L, 19173960L, 19173960L, 2396736L, 0L, 0L, 0L, 299520L, 2396736L,
					2396736L, 299520L, 0L, 0L, 0L, 0L, 0L, 36864L, 36864L, 0L, 0L, 0L },
			{ 23597322L, 153391689L, 153391689L, 18874440L, 153391689L, 153391689L, 18874440L, 153391689L, 153391689L,
					0L, 19173960L, 18874440L, 19173960L, 19173960L, 18874440L, 19173960L, 0L, 0L, 2396736L, 2097216L,
					2134080L, 2134080L, 2097216L, 2396736L, 0L, 0L, 2359872L, 2097216L, 0L, 0L, 2097216L, 2359872L, 0L },
			{ 21632266L, 153129033L, 153391689L, 153391689L, 2396736L, 2396736L, 153391689L, 153391689L, 153129033L, 0L,
					18911304L, 19173960L, 2396736L, 2396736L, 19173960L, 18911304L, 0L, 0L, 0L, 2396736L, 2396736L,
					2396736L, 2396736L, 0L, 0L, 0L, 0L, 0L, 299520L, 299520L, 0L, 0L, 0L, 0L, 0L, 0L, 36864L, 36864L,
					0L, 0L, 0L },
			{ 19666186L, 153391689L, 153391689L, 153391689L, 153391689L, 151031817L, 151294473L, 153391689L,
					153391689L, 0L, 19173960L, 18911304L, 19173960L, 16777224L, 16814088L, 17076744L, 19173960L, 0L,
					18911304L, 18911304L, 0L, 0L, 0L, 36864L, 2396736L, 0L, 0L, 117670336L, 0L, 0L, 0L, 36864L, 36864L,
					0L, 0L, 0L, 0L, 0L, 0L, 0L, 229376L } };

	private static int boardWidth;

	private static int boardHeight;

	/**
	 * Number of layers, not rows; every loop over layers uses it and moveCursor starts its
	 * downward search from it.
	 */
	private static int boardRows;

	/**
	 * Written as bit 0 of the saved header; saveState writes the board only while it is true.
	 */
	public static boolean hasGame = false;

	/**
	 * Set by pickHintCell when no occupied tile is left; advanceLevel moves on only while it is
	 * set, then clears it.
	 */
	public static boolean levelWon = false;

	/**
	 * View orientation 0-3. Bit 0 picks the column drawing order and the sign of the 3 px
	 * per-layer x shift; bit 1 picks the row order and the sign of the 2 px per-layer y shift.
	 */
	private static int orientation;

	private static int cursorX;

	private static int cursorY;

	/**
	 * cursorX, cursorY and cursorLayer address the cell under the cursor; cursorLayer is 0 over an
	 * empty column.
	 */
	private static int cursorLayer;

	/**
	 * Copy of the free bit of the cursor cell, refreshed by moveCursor.
	 */
	private static boolean cursorTileFree;

	/**
	 * Selection state set by selectCell and tryHint: 0 none, 1 one tile picked, 2 matching pair, 3
	 * a rejected pick or mismatch shown until cleared.
	 */
	private static int moveState;

	public static int currentLevel;

	/**
	 * Bit 0 is set while a hint pair is shown; the rest is twice the number of hints left, so
	 * advanceLevel's 6 means three hints.
	 */
	public static int hintState;

	public static int maxLevelReached;

	public static int timeRemaining;

	/**
	 * Level limit in ms less any shuffle costs; updateTimer recomputes timeRemaining from it and
	 * the pausable timer each frame.
	 */
	private static int timeBudget;

	/**
	 * Cell index under the cursor, or the layer-0 cell of an empty column.
	 */
	private static int cursorCell;

	/**
	 * cursorScreenX and cursorScreenY are the cursor tile's top-left in screen pixels, used for
	 * the halo and the cursor redraw area.
	 */
	private static int cursorScreenX;

	private static int cursorScreenY;

	/**
	 * Occupied tiles counted by the last resolveConnections; the no-moves menu preselects shuffle
	 * only when more than two remain.
	 */
	private static int blockCount;

	/**
	 * Pairs found by pickHintCell: for each match group, its free tiles minus one. Zero means no
	 * move is possible.
	 */
	private static int pairCount;

	private static int hintFirst;

	private static int hintSecond;

	// Cells are indexed as layer * 120 + row * 12 + column + 13.
	private static int[] cellStates = new int[600];

	/**
	 * Tiles per type 0-41 that reshuffle deals out. Removed tiles stay counted until the next
	 * reshuffle(true) clears them, which keeps a saved seed replayable.
	 */
	private static int[] cellTypeCounts = new int[42];

	/**
	 * Level selected in the level menu; also saved and restored with the game.
	 */
	public static int savedLevel;

	/**
	 * Set by resetProgress and cleared once a fly-in is painted; while set, showNotify does not
	 * open the pause menu.
	 */
	private static boolean timerHold;

	/**
	 * Mode chosen by enterScreen: 0 play, 1 and 4 fly-in, 2 pair removal, 3 shuffle.
	 */
	public static int screenState = 0;

	/**
	 * Percent of the random fly-in offset still applied, indexed by cell timer minus 4: at timer 9
	 * a tile is drawn with the whole offset, from timer 4 down it sits in place.
	 */
	private static final int[] delayTable = { 0, 3, 10, 20, 70, 100 };

	/**
	 * Equals 10: cell timers at or above it are still waiting, timers 9 to 1 are in flight and 0
	 * lands.
	 */
	private static final int delayLimit = delayTable.length + 4;

	/**
	 * x offsets of the four shape sprites followed by their y offsets, set by updateShapes for the
	 * current orientation.
	 */
	private static final int[] spriteOffsets = new int[8];

	/**
	 * Widths of the four shape sprites followed by their heights, each sprite smaller than the one
	 * before.
	 */
	private static int[] spriteSizes = { 14, 11, 8, 6, 16, 13, 10, 8 };

	/**
	 * Frames left in the running fly-in or removal animation.
	 */
	private int animTimer = 0;

	private boolean menuCloseRequested;

	private boolean exitRequested;

	/**
	 * ARGB pixels of the four shape sprites, kept so updateShapes can mirror them when the
	 * orientation changes.
	 */
	private static int[][] shapePixels = new int[4][];

	/**
	 * Off-screen 132 by 176 image of the board or the dimmed board that every frame starts from;
	 * backBufferGraphics draws into it.
	 */
	private static Image background;

	private static Graphics backBufferGraphics;

	/**
	 * 16 by 19 buffer where the area round the cursor is redrawn each play frame.
	 */
	private static Image cursorImage;

	private static Graphics cursorGraphics;

	/**
	 * 22 by 22 scratch buffer used to erase a removed pair from the background.
	 */
	private static Image effectBuffer;

	private static Graphics effectGraphics;

	/**
	 * 14 by 16 scratch buffer for drawing highlighted path tiles.
	 */
	private static Image markerBuffer;

	private static Graphics markerGraphics;

	/**
	 * Raw PNG bytes drawn over four-tile items built by makeItem.
	 */
	private static byte[] overlayPng;

	private static Image backdropImage;

	private static Image timerImage;

	/**
	 * Tile faces, one per type: cellBase with the type's piece mask drawn at 1,1.
	 */
	private static Image[] cellImages = new Image[42];

	private static Image[] pieceMasks = new Image[42];

	private static Image digitSheet;

	private static Image clockSheet;

	/**
	 * Pixel tables mirrored together with the shapes in updateShapes: shapeLayoutA is 10 by 1,
	 * shapeLayoutB is 1 by 14.
	 */
	private int[] shapeLayoutA;

	private int[] shapeLayoutB;

	/**
	 * Hint icon followed by three copies tinted step by step, used for the flashing hint.
	 */
	private Image[] numberImages;

	/**
	 * Per-cell fly-in countdowns indexed by cell index minus 13; resetFrame sets them all to 1.
	 */
	private short[] cellTimers = new short[600];

	/**
	 * timeRemaining when the current move began; paintGame measures delays against it in ms of
	 * game time.
	 */
	private int moveStartTime;

	/**
	 * Pause in ms before the removal animation starts: 350 for a picked pair, 1750 for a hint.
	 */
	private int hintTime;

	/**
	 * Shrink stage 0-3 of a pair being removed; drawGrid uses it to pick the shape sprite for
	 * marked tiles, and 0 draws them normally.
	 */
	private int moveResult;

	private static Image cellBase;

	private static Image[] sideImages = new Image[8];

	/**
	 * Random start offset of the fly-in, within about 66 px in x and 88 px in y.
	 */
	private int shakeX;

	private int shakeY;

	/**
	 * Frames shown of the win screen, capped at 10; its menu takes keys from frame 10.
	 */
	private int frameCounter;

	/**
	 * Pause-menu label widths for entries 0-5, followed by their x positions in labelSheet at
	 * index + 6; entry 5 replaces entry 0 once time has run out.
	 */
	private static final int[] labelWidths = { 41, 35, 34, 32, 22, 45, 0, 41, 76, 110, 142, 164 };

	private boolean pauseMenuOpen;

	private boolean pauseMenuPending;

	/**
	 * 0 shows the main row; 1 and 2 are the two sides of a confirmation, and FIRE on 1 confirms.
	 */
	private int menuSub;

	/**
	 * Slide counter: counts from 5 to 0 while the menu opens and is reset to 5 to close it.
	 */
	private int menuTimer;

	/**
	 * How far the confirmation strip is hidden, from 0 (open) to 5.
	 */
	private int menuSlide;

	private int menuIndex;

	private int menuPrevIndex;

	/**
	 * Frames left of the label slide after the selection changed.
	 */
	private int menuBlink;

	private Image labelSheet;

	private Image[] cursorFrames;

	/**
	 * Makes the next updateTimer resume the game timer.
	 */
	private boolean restartNext;

	/**
	 * 0 when idle; otherwise the clock animation frame, stepping up to 11 and wrapping to 0.
	 */
	private int clockFrame;

	private int lastClockTime;

	private Image menuHeader;

	private Image[] menuIcons;

	private boolean blinkToggle;

	/**
	 * Orientation the shape pixel tables currently match.
	 */
	private int lastOrientation;

	public static Image menuStrip;

	public static Image menuBanner;

	public static Image iconBackdrop;

	private boolean noMovesPending;

	private static int noMovesTimer;

	/**
	 * True while keys and painting go to the board (handleGameKey, paintGame) instead of the
	 * menus.
	 */
	private boolean boardActive;

	private int animFrameA;

	private int animFrameB;

	/**
	 * Colour frameBuffer is currently filled with.
	 */
	private static int lastFillColor = 0;

	/**
	 * 132 by 44 pixels: one quarter of the screen.
	 */
	private static int[] frameBuffer = new int[5808];

	private static Image[] shapeSprites = new Image[4];

	/**
	 * Play frames counted by updateTimer; drives the highlight animation and is reset when a pick
	 * is rejected.
	 */
	private static int tickCounter;

	/**
	 * Row of spriteSheet for the highlight: 0 for a selection, 1 for a rejection.
	 */
	private static int overlayMode;

	/**
	 * Seed of nextEffectRandom, kept apart from randomSeed so effects never change a level deal.
	 */
	private static int effectSeed = (int) System.currentTimeMillis();

	private Image cellImage;

	private Graphics cellGraphics;

	private static int[] cellPixels = new int[225];

	/**
	 * Spin highlight stage in the level strip.
	 */
	public int cellSpin;

	public int introMode;

	/**
	 * Level-strip label widths for unlocked, locked and final entries, followed by their x
	 * positions in levelLabelSheet at index + 3.
	 */
	private static final int[] menuLabelWidths = { 19, 24, 18, 0, 19, 43 };

	private Image[] menuTiles;

	/**
	 * Frames an arrow has been held; speeds up strip scrolling and preview panning.
	 */
	private int keyHoldFrames;

	/**
	 * Level picked in the strip; 6 is the final entry.
	 */
	private int menuSelection;

	private boolean previewOpen = false;

	private boolean introActive = false;

	private Image previewImage;

	private Image[] menuGlyphs;

	/**
	 * Horizontal scroll of the level strip, -42 px per slot.
	 */
	private int menuScroll;

	private int menuVelocity;

	private int menuPhase;

	private int scrollAnchor;

	private int scrollAnchorSet;

	private int scrollStartSlot;

	private int scrollTarget;

	public static Image[] frameImages;

	private static Image levelLabelSheet;

	public Image edgeRight;

	public Image edgeTop;

	public Image edgeLeft;

	public Image edgeBottom;

	public static Image offscreenImage;

	public static Graphics offscreenGraphics;

	private int particleCount;

	/**
	 * Index of the current record in introSequences.
	 */
	private int fadeIndex;

	/**
	 * Hold time in ms of the current intro image.
	 */
	public static int fadeDelay;

	private boolean fadeDone;

	private long fadeStart;

	/**
	 * Fade step of the current intro image, from 13 down to 0.
	 */
	private int fadeCounter;

	public static int fadeMode;

	/**
	 * Seven per-channel lookup tables for the intro fade, built in the constructor.
	 */
	private static int[][] fadeTables = new int[7][];

	/**
	 * Pixel copy of the composed intro frame that the fade reads.
	 */
	private static int[] fadeSource;

	private static int[] fadeTarget;

	/**
	 * Intro records of four ints: index into introFrames, hold time in ms, sparkle count, fill
	 * colour. A hold of Integer.MAX_VALUE lasts until a key ends the intro.
	 */
	private static final int[][] introSequences = {
			{ 0, Integer.MAX_VALUE, 0, 16777215, 0, 3000, 0, 16777215, 2, 5000, 16, 0 },
			{ 0, 3000, 0, 16777215, 1, Integer.MAX_VALUE, 0, 16777215 } };

	/**
	 * 16 sparkles of five ints each.
	 */
	public static int[] particleBuffer = new int[80];

	public boolean overlayActive = false;

	/**
	 * Size step of the preview rectangle, 0 to 10 and one past.
	 */
	private int slideOffset = 0;

	/**
	 * Preview state: 0 opening, 1 shown, 2 closing, 3 switching level.
	 */
	private int slideState = 0;

	private static int[] slidePath;

	public static final int slidePathLength;

	private int scrollDirection;

	private int scrollFrame;

	/**
	 * Starting pan x of the seven previews, followed by their pan y.
	 */
	public static final int[] previewOffsets;

	private int frameTick;

	private int panX;

	private int panY;

	private int panSpeed;

	public int menuStep = 0;

	private int menuDirection = 1;

	public static byte[][] introFrames;

	private byte[][] levelPreviews;

	private Image menuPanel;

	private Image menuFooter;

	/**
	 * CRC-32 lookup table built in the static initialiser.
	 */
	public static long[] crcTable;

	public boolean timerRunning = false;

	public boolean timerPaused = false;

	public long timerBase;

	public long pauseStartMs;

	/**
	 * Total paused ms, subtracted from both the game clock and frameTimeMs.
	 */
	public long timerElapsedMs;

	public Graphics screenGraphics;

	public static Timer timer;

	public static TimerTask timerTask;

	/**
	 * pressPending and releasePending buffer one press and one release; further ones are dropped
	 * until paint handles them.
	 */
	private boolean pressPending;

	private boolean releasePending;

	private int pendingKey;

	private int pendingKeyReleased;

	/**
	 * 1 when a repaint is requested, 2 while paint runs, 3 when idle.
	 */
	private static int renderState;

	private Display display;

	private static boolean screenShown;

	/**
	 * 2 asks the next paint to clear the screen, 3 also runs the action in pendingScreen.
	 */
	private int screenChange = 0;

	private boolean inputEnabled = true;

	/**
	 * Paints left before input is enabled again.
	 */
	private int inputDelay;

	private Screen currentScreen;

	public static boolean exiting;

	public static boolean hidden;

	/**
	 * Ms since start less paused time, refreshed at the start of each paint.
	 */
	public static int frameTimeMs;

	public static long startTimeMs;

	private int pendingScreen;

	/**
	 * Paints left before frameReady lets showNotify pause the game again.
	 */
	private static int keyDelay;

	private static boolean frameReady;

	/**
	 * Loading bar steps done, up to 81.
	 */
	private int fillProgress;

	/**
	 * Game action of the buffered press.
	 */
	private int pendingKeyAction;

	/**
	 * Multiplies the seed by 125 modulo 2796203 and returns its absolute value minus one, so
	 * results lie between -1 and 2796201. A zero seed stays zero, which is why advanceLevel
	 * rejects seeds that are multiples of the modulus.
	 */
	public static final int nextRandom() {
		return Math.abs(randomSeed = randomSeed * 125 % 2796203) - 1;
	}

	/**
	 * Also sets timerHold, so showNotify does not open the pause menu before the first fly-in.
	 */
	public static final void resetProgress() {
		savedLevel = 0;
		maxLevelReached = 0;
		currentLevel = 0;
		levelWon = false;
		timerHold = true;
	}

	/**
	 * Clears the cursor, the type counts and every cell, then unpacks the header of currentLevel.
	 * It fills no cells; advanceLevel and loadState do that next.
	 */
	private static final void loadLevel() {
		// hasGame becomes true only if App.confirmPending is true or it already was.
		hasGame = App.confirmPending || hasGame;
		cursorLayer = 0;
		cursorY = 0;
		cursorX = 0;
		int type = 42;
		while (--type >= 0)
			cellTypeCounts[type] = 0;
		int cell = 600;
		while (--cell >= 0)
			cellStates[cell] = 0;
		long packed;
		// Chained shifts take width from bits 0-4, height from bits 5-9 and layers from bits
		// 10-14; the next two lines mask off the higher bits.
		boardRows = (boardHeight = (boardWidth = (int) (packed = levelData[currentLevel][0])) >> 5) >> 5 & 0x1f;
		boardHeight &= 0x1f;
		boardWidth &= 0x1f;
		// Bits 15-30 hold the limit in seconds; both values are kept in ms.
		timeRemaining = timeBudget = ((int) (packed >> 15) & 0xffff) * 1000;
	}

	/**
	 * Moves to the next level only when levelWon is set and a later level exists, seeds from the
	 * clock, fills cellStates from levelData and deals types. Example: winning level 2 of the six
	 * goes to level 3, while not winning, or winning the last level, reloads the same level.
	 */
	public static final void advanceLevel() {
		long[] levelRow = levelData[currentLevel += levelWon & currentLevel < levelData.length - 1 ? 1 : 0];
		levelWon = false;
		// Reseeds until the seed isn't a multiple of 2796203, since nextRandom would then be stuck
		// at zero.
		while ((randomSeed = (int) Math.abs(System.currentTimeMillis())) % 2796203 == 0) {
		}
		loadLevel();
		int srcIdx = 0;
		int typeIdx = 0;
		for (int layer = 0; layer < boardRows; layer++) {
			for (int row = 0; row < boardHeight; row++) {
				// Shifting left by 3 lets the loop shift right before every read, so the first
				// column read, the last one, comes from the lowest three bits.
				long bits = levelRow[srcIdx++ + 1] << 3;
				int col = boardWidth;
				while (--col >= 0) {
					byte cell = (byte) ((bits >>= 3) & 7L);
					cellStates[layer * 120 + row * 12 + col + 13] = cell;
					// Each occupied slot adds one tile to the deal: the first 136 give four tiles
					// to each of types 0-33, later ones give one each from type 34 on (slot 136 is
					// type 34, slot 137 type 35).
					if ((cell & 1) != 0) {
						if (typeIdx - 136 < 0)
							cellTypeCounts[typeIdx / 4]++;
						else
							cellTypeCounts[typeIdx - 102]++;
						typeIdx++;
					}
				}
			}
		}
		// resolveConnections must run before reshuffle, whose pickHintCell reads the free bits.
		resolveConnections();
		reshuffle(true);
		hintState = 6;
	}

	/**
	 * For every occupied cell, keeps only the low nine bits (occupied, half shifts, type), which
	 * also drops the selection mark. It then sets one bit from bit 9 on for every probed neighbour
	 * spot that is covered, and bit 25 when the tile is free: no spot above covered and at least
	 * one side pair clear. It also recounts blockCount and refreshes the cursor.
	 */
	private static final void resolveConnections() {
		blockCount = 0;
		int layer = 5;
		while (--layer >= 0) {
			int row = 8;
			while (--row >= 0) {
				int col = 10;
				while (--col >= 0) {
					int idx;
					int state;
					if (((state = cellStates[idx = layer * 120 + row * 12 + col + 13] & 0x1ff) & 1) > 0) {
						blockCount++;
						int hBit;
						// hBit is 2 when the tile is shifted half a row (bit 2) and moves the row
						// probes up one row; vBit is bit 1, the half-column shift. offs lists four
						// column offsets then four row offsets, and direction dir uses offs[dir &
						// 3] and offs[4 + (dir >> 2)].
						int vOff = (hBit = state >> 1 & 2) == 0 ? 0 : -12;
						int vBit;
						int mode = ((vBit = state >> 1 & 1) ^ 1) + hBit;
						int[] offs = { vBit - 1, 0, vBit, 1, -12, vOff, 0, vOff + 12 };
						// 16 probes form a 4 by 4 grid of offsets; directions 5, 6, 9 and 10, the
						// middle four, probe the layer above and the rest the same layer.
						int dir = 16;
						while (--dir >= 0) {
							int above;
							// Nothing lies above the top layer, so upward probes there are skipped
							// and their bits stay clear.
							if ((above = (dir - 5 & ~5) == 0 ? 1 : 0) != 0 && layer >= boardRows - 1)
								continue;
							// The mode combines the tile's own half shifts with the probe's parity
							// bits, telling isOpen which shifted neighbours can reach that spot.
							state |= isOpen(idx + (above != 0 ? 120 : 0) + offs[dir & 3] + offs[(dir >> 2) + 4],
									mode ^ dir & 1 ^ dir >> 1 & 2) ? 0 : 1 << 9 + dir;
						}
						// Free needs all four upward bits clear and at least one of the side pairs
						// 0x22000 and 0x110000 fully clear.
						cellStates[idx] = state | (((((state & 0x22000) == 0 ? 1 : 0) | ((state & 0x110000) == 0 ? 1 : 0))
								& ((state & 0xcc000) == 0 ? 1 : 0)) != 0 ? 33554432 : 0);
					}
				}
			}
		}
		// Tiles may have appeared or gone under the cursor, so its cell, position and free flag
		// are recomputed without moving.
		moveCursor(0);
	}

	/**
	 * Counts free tiles per match group (types 0-33 alone, 34-37 and 38-41 folded into groups 34
	 * and 35), sums each group's count minus one into pairCount and picks one such pair at random
	 * as hintFirst and hintSecond. With no pair and no occupied tile left it marks the level won
	 * and raises maxLevelReached to at least the next level.
	 */
	private static final void pickHintCell() {
		pairCount = 0;
		int openTotal = 0;
		byte[] typeCount = new byte[42];
		int idx = 600;
		while (--idx >= 0) {
			int st;
			if (((st = cellStates[idx]) & 0x2000000) != 0) {
				int type;
				typeCount[(type = st >> 3 & 0x3f) < 34 ? type : (type - 34 >> 2) + 34]++;
			}
			openTotal += st & 1;
		}
		// idx is -1 after the scan above, so this walks groups 0-41.
		while (++idx < 42)
			pairCount += Math.max(typeCount[idx] - 1, 0);
		if (pairCount != 0) {
			int type = 0;
			// Chooses r from 1 to pairCount; a group with c free tiles absorbs c - 1 of the r
			// steps. Example: counts 3 and 2 give pairCount 3, and r = 3 spends two steps on the
			// first group, whose count then drops to 0, so the third lands on the second group and
			// leaves 1 there.
			int remaining = nextRandom() % pairCount + 1;
			while (--remaining >= 0) {
				for (; --typeCount[type] <= 0; type++) {
				}
			}
			// Scans from the highest cell down; the switch sees the group's remaining count, so
			// the match seen at 1 becomes hintSecond and the next at 0 becomes hintFirst, after
			// which cell = 0 ends the loop.
			int cell = 600;
			while (--cell >= 0) {
				int st;
				int t;
				if (((st = cellStates[cell]) & 0x2000000) != 0
						&& ((t = st >> 3 & 0x3f) >= 34 ? (t - 34 >> 2) + 34 : t) == type) {
					switch (typeCount[type]--) {
						case 0:
							hintFirst = cell;
							cell = 0;
							continue;
						case 1:
							hintSecond = cell;
							continue;
						default:
							continue;
					}
				}
			}
		} else if (openTotal == 0) {
			levelWon = true;
			maxLevelReached = Math.max(currentLevel + 1, maxLevelReached);
		}
	}

	/**
	 * Works only with a pair available and a hint left: marks both cells and shows them as a
	 * matching selection, and bit 0 makes the next finishPath charge one hint.
	 */
	public static final boolean tryHint() {
		boolean ok;
		if (ok = pairCount > 0 && hintState >> 1 > 0) {
			hintState |= 1;
			pathCells[0] = hintFirst;
			cellStates[hintFirst] |= 0x4000000;
			pathCells[1] = hintSecond;
			cellStates[hintSecond] |= 0x4000000;
			pathLength = 2;
			moveState = 2;
		}
		return ok;
	}

	/**
	 * Moves the cursor one column or row with wrap-around, or between stacked tiles at one spot,
	 * then recomputes the cursor cell, its screen position and free flag. DOWN and LEFT first try
	 * a partly visible tile one layer below; UP and RIGHT first try the tile above when the
	 * current one is covered. Other values, such as 0, keep column and row and settle on the
	 * topmost tile there.
	 */
	public static final void moveCursor(int dir) {
		int dx = 0;
		int dy = 0;
		switch (dir) {
			case UP:
				// Adding height - 1 and taking the remainder moves up one row with wrap-around;
				// LEFT uses the same trick for columns.
				dy = boardHeight - 1;
				break;
			case LEFT:
				dx = boardWidth - 1;
				break;
			case RIGHT:
				dx = 1;
				break;
			case DOWN:
				dy = 1;
				break;
			default:
				break;
		}
		int cellIdx;
		int upIdx = (cellIdx = cursorLayer * 120 + cursorY * 12 + cursorX + 13) - 120;
		// cellFlag is 1 when nothing covers the current tile from above; upOk is 1 when a cell one
		// layer below exists and is not covered on all four upper spots.
		int cellFlag = (cellStates[cellIdx] & 0xcc000) == 0 ? 1 : 0;
		int upOk = upIdx > 0 && (cellStates[upIdx] & 0xcc000) != 835584 ? 1 : 0;
		search: {
			// DOWN and LEFT with a usable tile below take the else branch and step onto it; every
			// other case runs the search below.
			if (dy != 1 && dx <= 1 || upOk == 0) {
				int back;
				// UP and RIGHT on a covered tile stay in place and move up one layer if a tile is
				// there.
				if ((back = dy <= 1 && dx != 1 ? 0 : 1) != 0 && cellFlag == 0 && cursorLayer < boardRows) {
					cellIdx += 120;
					if ((cellStates[cellIdx] & 1) != 0)
						break search;
				}
				cursorX = (cursorX + dx) % boardWidth;
				cursorY = (cursorY + dy) % boardHeight;
				// Starts one layer above the top and steps down until an occupied cell, leaving a
				// negative index over an empty column.
				cellIdx = boardRows * 120 + cursorY * 12 + cursorX + 13;
				do
					cellIdx -= 120;
				while (cellIdx >= 0 && (cellStates[cellIdx] & 1) == 0);
				int below;
				// For UP and RIGHT the tile under the top one is taken instead when it is partly
				// visible.
				if ((below = cellIdx - 120) > 0 && (cellStates[below] & 0xcc000) != 835584 && back != 0)
					cellIdx = below;
			} else
				cellIdx = upIdx;
		}
		if (cellIdx >= 0)
			cursorLayer = cellIdx / 120;
		else {
			cursorLayer = 0;
			cellIdx = cursorY * 12 + cursorX + 13;
		}
		int[] off;
		int cx = cursorX * 11 + (off = orientationOffsets[orientation])[0];
		cursorCell = cellIdx;
		int cellVal;
		int depth;
		// depth counts the layers under the cursor, one less for an empty cell; each layer moves 3
		// px in x and 2 px in y with signs from the orientation, and half shifts add 5 px right or
		// 7 px up. Example: orientation 0, cursorX 2, top tile on layer 1, no shift: 22 + 15 + 3 =
		// 40.
		cursorScreenX = cx - (depth = cursorLayer - ((cellVal = cellStates[cellIdx]) & 1 ^ 1)) * 3 * (((orientation & 1) << 1) - 1)
				+ (cellVal >> 1 & 1) * 5;
		cursorScreenY = cursorY * 14 + off[1] - depth * -2 * ((orientation & 2) - 1) - (cellVal >> 2 & 1) * 7;
		cursorTileFree = (cellVal & 0x2000000) != 0;
	}

	/**
	 * Returns true when no tile occupies the probed spot. Mode 0 checks the cell itself plus the
	 * left, lower and lower-left cells shifted into it; modes 1 and 2 each check one shift axis;
	 * mode 3 checks only whether the cell is occupied.
	 */
	private static boolean isOpen(int idx, int mode) {
		boolean hit = false;
		int val = cellStates[idx];
		switch (mode) {
			case 0:
				hit = (val & 7) == 1 | (cellStates[idx - 1] & 7) == 3 | (cellStates[idx + 12] & 7) == 5 | (cellStates[idx + 11] & 7) == 7;
				break;
			case 1:
				hit = (val & 5) == 1 | (cellStates[idx + 12] & 5) == 5;
				break;
			case 2:
				hit = (val & 3) == 1 | (cellStates[idx - 1] & 3) == 3;
				break;
			case 3:
				hit = (val & 1) != 0;
				break;
			default:
				break;
		}
		if (!hit)
			return true;
		return false;
	}

	/**
	 * Empties the path. With resolve each path tile loses its occupied bit and flags but keeps
	 * shift and type bits and gains the removed bit 27; without it only the selection mark goes.
	 * Then it optionally recomputes free tiles and the hint pair, charges a shown hint and resets
	 * moveState.
	 */
	public static final void finishPath(boolean resolve, boolean hint) {
		while (pathLength > 0) {
			int cell = pathCells[--pathLength];
			cellStates[cell] &= resolve ? 510 : -67108865;
			if (resolve)
				cellStates[cell] |= 0x8000000;
		}
		if (resolve)
			resolveConnections();
		if (hint)
			pickHintCell();
		// Subtracting 3 when bit 0 is set clears the flag and one hint: 7 becomes 4.
		hintState -= (hintState & 1) * 3;
		moveState = 0;
	}

	/**
	 * Adds the cursor cell to the path and classifies the pick: 1 a first free tile, 0 the same
	 * tile twice (deselected), 2 a matching second tile, 3 a tile that isn't free or doesn't
	 * match. A shown result 3 is cleared before the new pick.
	 */
	public static final int selectCell() {
		if (moveState == 3)
			finishPath(false, false);
		pathCells[pathLength++] = cursorCell;
		int marked = cellStates[cursorCell] |= 0x4000000;
		int result;
		if (cursorTileFree) {
			switch (pathLength) {
				case 1:
					result = 1;
					break;
				default:
					if (pathCells[0] == pathCells[1]) {
						result = 0;
						pathLength = 0;
						cellStates[pathCells[0]] &= 0xfbffffff;
						break;
					}
					int typeA = marked >> 3 & 0x3f;
					int typeB;
					// Types below 34 match only themselves; 34-41 match within aligned groups of
					// four, as the offsets from 34 may differ only in their low two bits. Example:
					// 35 and 37 give 1 XOR 3 = 2, a match; 37 and 38 give 3 XOR 4 = 7, none.
					result = ((typeB = cellStates[pathCells[0]] >> 3 & 0x3f) < 34 && typeA < 34 ? typeB == typeA
							: ((typeB - 34 ^ typeA - 34) & ~3) == 0) ? 2 : 3;
					break;
			}
		} else {
			// Restarting tickCounter starts the rejection highlight from its first frame.
			tickCounter = 0;
			result = 3;
		}
		moveState = result;
		return result;
	}

	/**
	 * The shuffle option. With more than 20 s left it reshuffles up to 21
	 * times until a pair exists, then takes 20 s from both the budget and the remaining time.
	 * Returns false, changing nothing, at 20 s or less.
	 */
	private static final boolean tryShuffle() {
		boolean over;
		if (over = timeRemaining > 20000) {
			int count = 20;
			do
				reshuffle(true);
			while (count-- > 0 && pairCount == 0);
			timeBudget -= 20000;
			timeRemaining -= 20000;
			return over;
		}
		return over;
	}

	/**
	 * Builds a pool of type numbers from cellTypeCounts, shuffles it with nextRandom, writes it
	 * into every occupied or removed cell from the highest index down and clears the path. With
	 * resetCells removed cells are first emptied and uncounted, and the hint pair is recomputed
	 * afterwards. Restoring savedSeed and calling this on the same cells and counts gives the same
	 * deal.
	 */
	private static final void reshuffle(boolean resetCells) {
		int total = 0;
		byte[] pool = new byte[144];
		if (resetCells) {
			int idx = 600;
			while (--idx >= 0) {
				int st;
				if (((st = cellStates[idx]) & 0x8000000) != 0) {
					cellStates[idx] = 0;
					cellTypeCounts[st >> 3 & 0x3f]--;
				}
			}
		}
		// Pools types from 41 down to 0, each repeated by its count.
		byte type = 42;
		while (--type >= 0) {
			int count = cellTypeCounts[type];
			while (--count >= 0)
				pool[total++] = type;
		}
		savedSeed = randomSeed;
		byte[] shuffled = new byte[144];
		int rounds = 10;
		// Ten rounds: interleave the front half with the reversed back half, then cut into blocks
		// of 3 to 9 taken from the end, so the last block comes first. Example with ABCDEF:
		// interleaving gives AFBECD, and two blocks of 3 give ECDAFB.
		while (--rounds >= 0) {
			int half = total / 2;
			while (--half >= 0) {
				shuffled[half << 1] = pool[half];
				shuffled[(half << 1) + 1] = pool[total - 1 - half];
			}
			int step = 1;
			while ((half += step) < total) {
				int span = step = Math.min(nextRandom() % 7 + 3, total - half);
				while (--span >= 0)
					pool[half + span] = shuffled[total - half - step + span];
			}
		}
		int idx = 600;
		while (--idx >= 0) {
			int st;
			// The mask also catches removed cells; after reshuffle(true) none remain, while after
			// loadState they receive types just as in the deal being replayed.
			if (((st = cellStates[idx]) & 0x8000001) != 0) {
				total--;
				// Replaces bits 3-8 with the next pool entry; the last entry goes to the highest
				// index.
				cellStates[idx] = st & ~0x1f8 | pool[total] << 3;
			}
		}
		finishPath(false, false);
		if (resetCells)
			pickHintCell();
	}

	public static final void saveState(DataOutputStream stream) throws IOException {
		stream.writeByte((hasGame ? 1 : 0) | (levelWon ? 1 : 0) << 1);
		if (hasGame) {
			byte[] bs = new byte[36];
			stream.writeByte(currentLevel | maxLevelReached << 4);
			stream.writeByte(savedLevel);
			// Stored in units of 100 ms, negatives as 0; an unsigned short covers up to about 109
			// minutes.
			stream.writeShort(Math.max(timeRemaining, 0) / 100);
			stream.writeInt(savedSeed);
			// Cursor x in bits 0-4, y in bits 5-9, layer in bits 10-14 and hints from bit 15,
			// without the shown-hint flag.
			stream.writeInt((hintState & ~1) << 15 | cursorLayer << 10 | cursorY << 5 | cursorX << 0);
			// Each type's count, capped at 3, takes two bits; shift runs 172, 174 and so on,
			// putting type 4k + 3 in bits 0-1 of byte k and type 4k in bits 6-7. Counts 0, 1, 2
			// and 4 survive the round trip through loadState.
			int shift = 170;
			int type = 42;
			while (--type >= 0) {
				int byteIdx = type >> 2;
				byte packed = bs[byteIdx];
				int min = Math.min(cellTypeCounts[type], 3);
				shift += 2;
				bs[byteIdx] = (byte) (packed | min << (shift & 7));
			}
			// bit is left at -1 by the clearing loop, so the first tile slot is numbered 0.
			stream.write(bs, 0, 11);
			int bit = 11;
			while (--bit >= 0)
				bs[bit] = 0;
			int layer = boardRows;
			while (--layer >= 0) {
				int row = boardHeight;
				while (--row >= 0) {
					int col = boardWidth;
					while (--col >= 0) {
						// Each slot whose level triplet has bit 0 set gets two bits, occupied and
						// removed, four slots per byte, visited from the last layer, row and
						// column backwards.
						if ((levelData[currentLevel][layer * boardHeight + row + 1] & 1 << (boardWidth - col - 1) * 3) != 0L) {
							bit++;
							int st;
							bs[bit >> 2] |= ((st = cellStates[layer * 120 + row * 12 + col + 13]) & 1
									| ((st & 0x8000000) != 0 ? 2 : 0)) << (bit << 1 & 7);
						}
					}
				}
			}
			stream.write(bs);
		}
	}

	/**
	 * Reads what saveState wrote, in the same order. Each original slot gets its level triplet
	 * back if occupied and bit 27 if removed; the seed is restored so reshuffle(false) deals the
	 * same types, then free tiles and the hint pair are recomputed. The saved time left becomes
	 * the new timeBudget.
	 */
	public static final void loadState(DataInputStream stream) throws IOException {
		byte readByte;
		if (hasGame = ((readByte = stream.readByte()) & 1) != 0) {
			byte[] bs = new byte[36];
			levelWon = (readByte & 2) != 0;
			// The level byte holds currentLevel in its low four bits and maxLevelReached in the
			// high four.
			maxLevelReached = (currentLevel = stream.readByte()) >> 4;
			savedLevel = stream.readByte();
			currentLevel &= 0xf;
			loadLevel();
			timeRemaining = timeBudget = stream.readUnsignedShort() * 100;
			randomSeed = stream.readInt();
			// Unpacks the cursor int by chained shifts, then masks each field to five bits.
			hintState = (cursorLayer = (cursorY = (cursorX = stream.readInt()) >> 5) >> 5) >> 5;
			cursorX &= 0x1f;
			cursorY &= 0x1f;
			cursorLayer &= 0x1f;
			stream.read(bs, 0, 11);
			int shift = 170;
			int type = 42;
			while (--type >= 0) {
				byte packed = bs[type >> 2];
				shift += 2;
				// 1 << v >> 1 maps stored 0, 1, 2, 3 to counts 0, 1, 2, 4.
				cellTypeCounts[type] = 1 << (packed >> (shift & 7) & 3) >> 1;
			}
			stream.read(bs);
			// bit ends at -1, so slots are numbered from 0 as in saveState.
			int bit = 600;
			while (--bit >= 0)
				cellStates[bit] = 0;
			int layer = boardRows;
			while (--layer >= 0) {
				int row = boardHeight;
				while (--row >= 0) {
					long bits = levelData[currentLevel][layer * boardHeight + row + 1];
					int col = boardWidth;
					while (--col >= 0) {
						int typeVal;
						if ((typeVal = (int) (bits >> (boardWidth - col - 1) * 3 & 7L)) != 0) {
							bit++;
							int saved;
							cellStates[layer * 120 + row * 12 + col + 13] = ((saved = bs[bit >> 2] >> (bit << 1 & 7) & 3) & 1)
									* typeVal | (saved & 2) << 26;
						}
					}
				}
			}
			// The deal must use the restored seed before pickHintCell draws from the generator,
			// and pickHintCell needs the free bits from resolveConnections.
			reshuffle(false);
			resolveConnections();
			pickHintCell();
		}
	}

	/**
	 * Sets screenState and starts that mode: 2 starts the pair-removal timing, 3 tries a shuffle
	 * and plays track 1 when it is refused, 1 and 4 restart the clock animation interval and start
	 * a fly-in. Other values only set screenState.
	 */
	public static final void enterScreen(int screen) {
		screenState = screen;
		switch (screen) {
			case 0:
				return;
			case 1:
				// Without App.gameStarted the timer is reset and a level loaded; with it, a level
				// is loaded only when no game exists.
				if (!App.gameStarted) {
					App.playTrack(2);
					instance.resetTimer();
					advanceLevel();
				}
				if (!hasGame && App.gameStarted)
					advanceLevel();
				break;
			case 2:
				noMovesTimer = 48;
				instance.startPairRemoval();
				return;
			case 3:
				noMovesTimer = 48;
				if (!tryShuffle())
					App.playTrack(1);
				return;
			case 4:
				break;
			default:
				return;
		}
		instance.lastClockTime = timeRemaining;
		instance.clockFrame = 0;
		instance.startFlyIn();
	}

	/**
	 * Called when a mode's animation ends: modes 1 to 4 return to play, and leaving mode 1 also
	 * starts the game timer.
	 */
	public static final void dispatchScreen() {
		int next = -1;
		switch (screenState) {
			case 1:
				instance.startTimer();
				// fall through
			case 2:
			case 3:
			case 4:
				next = 0;
				break;
			default:
				break;
		}
		if (next != -1)
			enterScreen(next);
	}

	/**
	 * Builds the fade tables: level k maps a channel value v to 255 - (255 - v)(6 - k)/7, so
	 * higher levels are lighter and level 6 is all 255. Example: v = 0 at level 3 gives 255 - 109
	 * = 146.
	 */
	public PuzzleCanvas(Display display) throws Exception {
		this.display = display;
		setFullScreenMode(true);
		startTimeMs = System.currentTimeMillis();
		instance = this;
		int level = 7;
		while (--level >= 0) {
			fadeTables[level] = new int[256];
			int value = 256;
			while (--value >= 0)
				fadeTables[level][value] = 255 - (255 - value) * (6 - level) * 255 / 1785;
		}
	}

	/**
	 * Mirrors a width by height table in place from a copy: flag bit 1 reverses the row order,
	 * flag bit 0 the column order.
	 */
	private void flipTable(int[] cells, int flags, int width, int height) {
		int flipX = (flags & 2) != 0 ? 1 : 0;
		int flipY = (flags & 1) != 0 ? 1 : 0;
		int[] copy;
		System.arraycopy(cells, 0, copy = new int[cells.length], 0, cells.length);
		int row = height;
		while (--row >= 0) {
			int col = width;
			while (--col >= 0)
				cells[row * width + col] = copy[(flipX != 0 ? height - row - 1 : row) * width
						+ (flipY != 0 ? width - col - 1 : col)];
		}
	}

	/**
	 * Hands painting and keys to the board. Scene 0 opens the pause menu on the next frame, scene
	 * 1 redraws the whole board into the background, and other values only reset the board flags.
	 */
	public final void startScene(int scene) {
		boardActive = true;
		markInputBusy();
		exitRequested = false;
		App.mainMenuShown = false;
		frameCounter = 0;
		moveResult = 0;
		noMovesTimer = 48;
		if (scene == 0) {
			pauseMenuOpen = false;
			pauseMenuPending = true;
			paintGame(backBufferGraphics);
			return;
		}
		if (scene == 1)
			drawGrid(backBufferGraphics, false, false, 0, 0, 132, 176, false);
	}

	/**
	 * Per-frame game clock, skipped while a menu is open or pending, after a win or while the
	 * overlay is active. It recomputes timeRemaining from timeBudget and the pausable timer; at
	 * zero it plays track 0 and requests the pause menu, which then shows the time-up header.
	 */
	public final void updateTimer() {
		if (restartNext) {
			restartNext = false;
			resumeTimer();
		}
		if (!pauseMenuOpen && !pauseMenuPending && !levelWon && !overlayActive) {
			int remaining = timeBudget - elapsedMs();
			timeRemaining = remaining;
			if (remaining <= 0) {
				App.playTrack(0);
				pauseMenuPending = true;
				return;
			}
			tickCounter++;
			// Every 30 s of game time this starts an 11-frame clock animation. Setting
			// lastClockTime to Integer.MAX_VALUE makes it fire at once.
			if (remaining + 30000 < lastClockTime) {
				lastClockTime = remaining;
				clockFrame++;
			}
			// A running clock animation advances one frame per call and wraps to 0 after frame 11.
			if (clockFrame > 0)
				clockFrame = (clockFrame + 1) % 12;
		}
	}

	/**
	 * Zeroes the counter of a running fly-in or removal so the next frames finish it; a removal
	 * also loses its start delay.
	 */
	public final void resetAnim() {
		switch (screenState) {
			case 2:
				hintTime = 0;
				// fall through
			case 1:
			case 4:
				animTimer = 0;
				break;
			default:
				break;
		}
	}

	/**
	 * Paints one frame of board mode and advances its state: the win screen with slide-in,
	 * sparkles and two choices; the pause or confirmation menu sliding over the board; or play
	 * with the mode animation, selection markers and HUD. It opens the pause or no-moves menu when
	 * requested and leaves for the main menu on exit. With App.gameStarted set it only clears it,
	 * dims the board and hands over to the menus.
	 */
	public final void paintGame(Graphics graphics) {
		int timeUp = timeRemaining <= 0 ? 1 : 0;
		if (!App.gameStarted) {
			if (levelWon) {
				int yPos;
				// First win frame: plays track 3, dims the board into the background and clears
				// the sparkles.
				if (frameCounter++ == 0) {
					App.playTrack(3);
					resetFrame(graphics);
					yPos = 0;
					menuIndex = 0;
					pauseMenuPending = false;
					pauseMenuOpen = false;
					int length = particleBuffer.length;
					while (--length >= 0)
						particleBuffer[length] = 0;
				} else {
					frameCounter = Math.min(frameCounter, 10);
					graphics.drawImage(background, 0, 0, 0);
					if (frameCounter == 10)
						stepParticles(graphics, particleBuffer, 16, true, 9, 27, 114, 149);
					int slide;
					// Frames 1-10 slide the frame pieces and both header images in proportionally;
					// at frame 5 the bottom image sits 38 px above the bottom edge.
					graphics.drawImage(frameImages[1], slide = frameCounter * 9 / 10, 175, 40);
					graphics.drawRegion(frameImages[1], 0, 0, 9, 161, 2, 132 - slide, 176, 36);
					graphics.drawImage(menuIcons[3], 0, frameCounter * 27 / 10, 36);
					graphics.drawImage(menuIcons[4], 66, yPos = 176 - frameCounter * 76 / 10, 17);
				}
				// The second choice is icon 4 after the last level and icon 5 otherwise.
				int[] items = { 1, (App.mainMenuShown = currentLevel == levelData.length - 1) ? 4 : 5 };
				int itemIdx = 2;
				while (--itemIdx >= 0)
					drawMenuIcon(graphics, items[itemIdx], 44 + itemIdx * 29, yPos - 45, itemIdx == menuIndex);
			} else {
				if (pauseMenuOpen) {
					graphics.drawImage(background, 0, 0, 0);
					graphics.setColor(0);
					graphics.drawLine(0, 176, 66, 176);
					graphics.drawLine(132, 176, 65, 176);
					// Opening counts menuTimer down to 0; closing restarts it at 5 and keeps
					// counting past zero, acting once it passes -2.
					if ((menuTimer > 0 || menuCloseRequested) && menuTimer-- < -2 && menuCloseRequested) {
						menuCloseRequested = false;
						pauseMenuOpen = false;
						int mode;
						// Mode 0 means time left and no win. Resuming redraws the board and
						// restarts the timer on the next frame; any other confirmed choice goes to
						// enterScreen: 3 for item 2, the shuffle, otherwise 1.
						if ((mode = !levelWon && timeUp == 0 ? 0 : 1) == 0 && menuSub == 0) {
							drawGrid(backBufferGraphics, false, false, 0, 0, 132, 176, false);
							restartNext = true;
						} else
							enterScreen(mode == 0 && (restartNext = menuIndex == 2) ? 3 : 1);
					}
					if (menuBlink > 0)
						menuBlink--;
					if (menuSub != 0) {
						if (menuSlide > 0)
							menuSlide--;
					} else if (menuSlide < 5)
						menuSlide++;
					if (pauseMenuOpen) {
						if (overlayActive)
							paintScene(graphics);
						// mode2 is the slide position from 0, in place, to 5, off screen; yOff and
						// yDrop raise the banner and the icon strip by up to 27 and 29 px.
						int mode2 = menuCloseRequested ? 5 - menuTimer : menuTimer;
						int slideAmt = menuSlide * 7 / 5;
						int yOff = 27 * (5 - mode2) / 5 - 27;
						int yDrop = 0 - 29 * mode2 / 5;
						graphics.drawImage(menuBanner, 15, yOff + yDrop + 21 - slideAmt, 0);
						graphics.drawImage(menuStrip, 2, yDrop, 0);
						int clipY;
						graphics.setClip(23, clipY = yOff + (yDrop + 23), 86, 9);
						// After a selection change the new label slides in from 9 px away over
						// four frames while the old one slides out; a step of +1 slides one way,
						// any other step the other.
						int bobAmt = ((menuIndex - menuPrevIndex + 5) % 5 == 1 ? 9 : -9) * menuBlink / 4;
						int sel;
						int selX;
						int selY;
						// Labels are cut from labelSheet by clipping to the label width and
						// shifting the sheet by the x stored six entries later.
						graphics.clipRect(selX = (132 - labelWidths[sel = menuIndex == 0 && timeRemaining <= 0 ? 5 : menuIndex]) / 2,
								selY = 2 + bobAmt + clipY, labelWidths[sel], 5);
						if (graphics.getClipHeight() != 0)
							graphics.drawImage(labelSheet, selX - labelWidths[sel + 6], selY, 0);
						graphics.setClip(23, clipY, 86, 9);
						int prev;
						int prevX;
						int prevY;
						graphics.clipRect(
								prevX = (132 - labelWidths[prev = menuPrevIndex == 0 && timeRemaining <= 0 ? 5 : menuPrevIndex]) / 2,
								prevY = 2 + bobAmt + (bobAmt > 0 ? -9 : 9) + clipY, labelWidths[prev], 5);
						if (graphics.getClipHeight() != 0)
							graphics.drawImage(labelSheet, prevX - labelWidths[prev + 6], prevY, 0);
						graphics.setClip(0, 0, 132, 176);
						graphics.drawImage(menuStrip, 2, yDrop, 0);
						int k = 5;
						while (--k >= 0)
							drawMenuIcon(graphics, k, 15 + k * 21, yDrop + 2, k == menuIndex);
						int rem;
						// The confirmation strip opens over 7 px as menuSlide drops; its
						// highlighted side cycles cursorFrames 0, 1, 2, 1.
						if ((rem = 7 - slideAmt) != 0 && mode2 == 0) {
							int hl = menuSub == 1 ? 1 : 0;
							int[] dims = { 0, 15, 22, 9 };
							blinkToggle = !blinkToggle;
							graphics.setClip(50, 32, 31, rem);
							graphics.drawImage(cursorFrames[0], 50, 32, 0);
							int frameIdx = 2 - Math.abs(++animFrameA % 4 - 2);
							int side = hl != 0 ? 0 : 1;
							graphics.setClip(50 + dims[side << 1], 32, dims[(side << 1) + 1], rem);
							graphics.drawImage(cursorFrames[frameIdx], 50, 32, 0);
						}
						graphics.setClip(0, 0, 132, 176);
						// The header leaves quadratically: its x moves by mode2 squared times (132
						// - half its width) / 25.
						graphics.drawImage(menuHeader, 66 - mode2 * mode2 * (132 - menuHeader.getWidth() / 2) / 25, 99, 3);
					}
				}
				if (!pauseMenuOpen) {
					if (pauseMenuPending || exitRequested)
						resetAnim();
					graphics.drawImage(background, 0, 0, 0);
					switch (screenState) {
						case 0: {
							int x1;
							int y1;
							// Play redraws only a 16 by 19 area round the cursor, with the halo,
							// into cursorImage and copies it over the background.
							drawGrid(cursorGraphics, true, false, x1 = cursorScreenX - 3, y1 = cursorScreenY - 3, 16, 19, false);
							graphics.drawImage(cursorImage, x1, y1, 0);
							break;
						}
						case 1:
						case 4:
							timerHold = false;
							drawGrid(backBufferGraphics, false, true, 0, 0, 132, 176, false);
							if (--animTimer <= 0) {
								drawGrid(backBufferGraphics, false, false, 0, 0, 132, 176, false);
								dispatchScreen();
							}
							break;
						case 2:
							// Waits until hintTime ms of game time have passed since the move.
							if (moveStartTime > timeRemaining + hintTime) {
								if (animTimer > 0) {
									// moveResult counts 0, 1, 2, 3 as animTimer runs from 4 down
									// to 1. On the frame before it becomes 1 the pair is removed
									// for a moment so the background can be redrawn without it,
									// then the cell states and path are restored for the shrink
									// animation.
									moveResult = 3 - Math.min(3, (animTimer - 1) / 1);
									if (moveResult + (3 - Math.min(3, (animTimer - 2) / 1)) == 1) {
										int[] saved = new int[pathLength];
										int pathCount = pathLength;
										while (--pathCount >= 0)
											saved[pathCount] = cellStates[pathCells[pathCount]];
										finishPath(true, false);
										drawCells(saved.length, false, effectBuffer, effectGraphics, backBufferGraphics, -4, -3, 22, 22);
										int restore = pathLength = saved.length;
										while (--restore >= 0)
											cellStates[pathCells[restore]] = saved[restore];
									}
								} else if (animTimer == 0)
									finishPath(true, false);
								else {
									// animTimer has gone below 0: the pair was removed on the
									// frame it reached 0, so this recomputes the hint pair,
									// redraws and returns to play.
									finishPath(true, true);
									moveResult = 0;
									drawGrid(backBufferGraphics, false, false, 0, 0, 132, 176, false);
									dispatchScreen();
								}
								animTimer--;
							}
							break;
						case 3:
							// The shuffle was already dealt in enterScreen; this frame forces the
							// clock animation, redraws and returns to play.
							lastClockTime = Integer.MAX_VALUE;
							drawGrid(backBufferGraphics, false, false, 0, 0, 132, 176, false);
							dispatchScreen();
							break;
						default:
							break;
					}
					if (pathLength > 0) {
						// A rejected pick stays visible for 1399 ms of game time, then is cleared.
						if (moveState == 3 && moveStartTime - timeRemaining >= 1399)
							finishPath(false, false);
						else {
							switch (moveState) {
								case 1:
									overlayMode = 0;
									break;
								case 2:
									overlayMode = 0;
									break;
								case 3:
									overlayMode = 1;
								default:
									break;
							}
							// Each path tile is redrawn into the marker buffer with its highlight
							// and copied onto the frame.
							drawCells(pathLength, true, markerBuffer, markerGraphics, graphics, 0, 0, 14, 16);
						}
					}
				}
				// Opening a menu pauses the timer, picks the header (time up, no moves or pause)
				// and dims the board. The no-moves menu opens on its confirmation with item 2,
				// shuffle, when more than two tiles and over 20 s remain, otherwise item 3.
				if (noMovesPending || pauseMenuPending) {
					pauseTimer();
					menuHeader = menuIcons[timeUp != 0 ? 1 : noMovesPending ? 2 : 0];
					pauseMenuOpen = true;
					menuPrevIndex = menuIndex = noMovesPending ? blockCount > 2 && timeRemaining > 20000 ? 2 : 3 : 0;
					menuSub = noMovesPending ? 1 : 0;
					menuTimer = 5;
					menuSlide = 5;
					menuBlink = 0;
					menuCloseRequested = false;
					pauseMenuPending = false;
					noMovesPending = false;
					resetFrame(graphics);
				}
				if (!pauseMenuOpen) {
					paintHud(graphics);
					// While a hint is shown, the icon of the last remaining hint cycles
					// numberImages 0, 1, 2, 3, 2, 1.
					if ((hintState & 1) != 0) {
						int frame = 3 - Math.abs(++animFrameB % 6 - 3);
						graphics.drawImage(numberImages[frame], 44 + (hintState >> 1) * 11, 168, 0);
					}
				}
				if (exitRequested) {
					pauseMenuOpen = false;
					App.midlet.showMainMenu();
					return;
				}
			}
		} else if (App.gameStarted) {
			App.gameStarted = false;
			resetFrame(graphics);
			boardActive = false;
			App.mainMenuShown = true;
			menuPhase = 0;
		}
	}

	/**
	 * Advances and draws count sparkles of five ints: start delay, life, x, y and colour bits.
	 * Once the delay runs out, life drops by one per call and sets the size of a plus-shaped
	 * sparkle; below zero it respawns with a 0-19 delay, life 16 and a random position inside the
	 * area. Colour bits 2, 1 and 0 turn red, green and blue to 255; uncoloured sparkles use 7.
	 */
	public static final void stepParticles(Graphics graphics, int[] particles, int count, boolean colored, int areaX,
			int areaY, int areaW, int areaH) {
		for (int p = 0; p < count; p++) {
			int slot = p * 5;
			// The delay slot stays negative after it expires, so from then on every call steps the
			// life.
			if (--particles[slot] < 0) {
				int life = --particles[slot + 1];
				if (life < 0) {
					particles[slot++] = nextEffectRandom() % 20;
					particles[slot++] = 16;
					particles[slot++] = nextEffectRandom() % (areaW - 7) + areaX + 3;
					particles[slot++] = nextEffectRandom() % (areaH - 5) + areaY + 2;
					particles[slot] = colored ? nextEffectRandom() % 6 + 1 : 7;
				} else {
					int x = particles[slot + 2];
					int y = particles[slot + 3];
					int c;
					graphics.setColor(((c = particles[slot + 4]) >> 2 & 1) * 255, (c >> 1 & 1) * 255, (c & 1) * 255);
					// life / 2 of 3 or 4 draws the largest shape, 2 or 5 the middle one, 1, 6 or 7
					// the smallest, and 0 nothing.
					switch (life >> 1) {
						case 1:
						case 6:
						case 7:
							graphics.fillRect(x, y + 1, 3, 1);
							graphics.fillRect(x + 1, y, 1, 3);
							break;
						case 2:
						case 5:
							graphics.fillRect(x - 1, y + 1, 5, 1);
							graphics.fillRect(x + 1, y - 1, 1, 5);
							break;
						case 3:
						case 4:
							graphics.fillRect(x - 2, y + 1, 7, 1);
							graphics.fillRect(x + 1, y - 1, 1, 5);
							graphics.fillRect(x, y, 3, 3);
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Covers the 132 by 176 target with one ARGB colour by drawing the 132 by 44 buffer four times
	 * with alpha. The buffer is refilled only for a new colour; the cache holds because
	 * frameBuffer starts all zero, lastFillColor starts at 0 and only this method and fillRegion
	 * write it.
	 */
	private static void fillBuffer(Graphics graphics, int[] buffer, int color) {
		if (lastFillColor != color) {
			for (int i = 0; i < 5808; i++)
				buffer[i] = color;
			lastFillColor = color;
		}
		for (int strip = 0; strip < 4; strip++)
			graphics.drawRGB(buffer, 0, 132, 0, strip * 44, 132, 44, true);
	}

	/**
	 * Uses the same cached buffer, so w times h must not exceed its 5808 pixels, as with the 4 by
	 * 161 and 114 by 5 strips from paintMenuFrame.
	 */
	private static void fillRegion(Graphics graphics, int[] buffer, int x, int y, int w, int h, int color) {
		if (lastFillColor != color) {
			for (int i = 0; i < 5808; i++)
				buffer[i] = color;
			lastFillColor = color;
		}
		graphics.drawRGB(buffer, 0, w, x, y, w, h, true);
	}

	/**
	 * Rebuilds the background as a dimmed backdrop: with every cell timer at 1, the animated
	 * drawGrid pass draws each tile in its landed state at once, and with overlay set only the
	 * first shape sprite per tile, not its face. The HUD and the ARGB fill go on top before the
	 * result is copied to graphics.
	 */
	private final void resetFrame(Graphics graphics) {
		int i = 600;
		while (--i >= 0)
			cellTimers[i] = 1;
		drawGrid(backBufferGraphics, true, true, 0, 0, 132, 176, false);
		backBufferGraphics.setClip(0, 0, 132, 176);
		paintHud(backBufferGraphics);
		fillBuffer(backBufferGraphics, frameBuffer, -1728053248);
		graphics.drawImage(background, 0, 0, 0);
	}

	/**
	 * Draws the clock icon, the time as mm:ss, the pair count and one icon per hint left. Digits
	 * are cut from a 6 px wide digitSheet by clipping, digit 10 being the colon. Seconds round up:
	 * 61000 ms shows 01:01 and 1 ms shows 00:01.
	 */
	private final void paintHud(Graphics graphics) {
		int left;
		int expired;
		int secs = (expired = (left = timeRemaining - 1) < 0 ? 1 : 0) != 0 ? 0 : left / 1000 + 1;
		// The colon shows when time is up or while the ms part of the remaining time minus one is
		// above 500.
		int showColon = expired | ((timeRemaining - 1) % 1000 > 500 ? 1 : 0);
		graphics.setClip(0, 165, 11, 11);
		graphics.drawImage(clockSheet, 0 - clockFrame / 3 % 4 * 11, 165, 0);
		int seconds;
		// Groups of start x, length and digits: five timer entries at x 13, then two pair-count
		// digits at x 118.
		int[] digits = { 13, 5, secs / 60 / 10, secs / 60 % 10, 10, (seconds = secs % 60) / 10, seconds % 10, 118, 2,
				pairCount / 10, pairCount % 10 };
		// noMovesTimer only counts down while no pair exists. After 48 HUD paints the no-moves menu
		// opens.
		if (pairCount == 0 && !levelWon && !pauseMenuOpen)
			noMovesPending = --noMovesTimer == 0;
		int groupLen = 0;
		int pos = 0;
		// The last 4 entries are the pair-count group. Dropping them while noMovesTimer / 6 is odd
		// blinks the count every 6 HUD paints.
		while ((pos += groupLen) < digits.length - ((noMovesTimer / 6 & 1) != 0 && !pauseMenuPending ? 4 : 0)) {
			int startX = digits[pos++];
			groupLen = digits[pos++];
			int d = -1;
			while (++d < groupLen) {
				int digit;
				if ((digit = digits[d + pos]) == 10 && showColon == 0)
					continue;
				int dx;
				graphics.setClip(dx = startX + d * 6, 169, 6, 6);
				graphics.drawImage(digitSheet, dx - digit * 6, 169, 0);
			}
		}
		graphics.setClip(0, 0, 132, 176);
		graphics.drawImage(timerImage, 100, 166, 0);
		int hints = hintState >> 1;
		while (--hints >= 0)
			graphics.drawImage(numberImages[0], hints * 11 + 55, 168, 0);
	}

	/**
	 * For the first count path cells, redraws the board area around each tile into a small buffer,
	 * with the buffer's origin at the tile offset by offX and offY, and copies it to graphics1 at
	 * the same place, so one tile is redrawn correctly among its neighbours. With overlay set the
	 * highlight is included.
	 */
	private final void drawCells(int count, boolean overlay, Image image, Graphics graphics, Graphics graphics1, int offX,
			int offY, int w, int h) {
		int idx = count;
		while (--idx >= 0) {
			int cell;
			int st = cellStates[cell = pathCells[idx]];
			// Removing the +13 base offset recovers column, row and layer from the cell index.
			cell -= 13;
			int col = cell % 12;
			int row = cell / 12 % 10;
			int layer = cell / 120;
			int[] off;
			int x;
			int y;
			drawGrid(graphics, overlay, false,
					x = Math.min(0, (off = orientationOffsets[orientation])[2]) + col * 11 + off[0]
							- (((orientation & 1) << 1) - 1) * layer * 3 + (st >> 1 & 1) * 5 + offX,
					y = Math.min(0, off[5]) + row * 14 + off[1] - ((orientation & 2) - 1) * layer * -2
							- (st >> 2 & 1) * 7 + offY,
					w, h, false);
			graphics1.drawImage(image, x, y, 0);
		}
	}

	/**
	 * Handles one key in board mode, in this order: the win-screen choices once its slide-in
	 * ended, then the pause or confirmation menu, then play keys. Nothing happens while leaving,
	 * while a menu opens or closes, or on the first win frame.
	 */
	public final void handleGameKey(int key, int action) {
		if (!exitRequested && !menuCloseRequested && !pauseMenuPending && (!levelWon || frameCounter != 0)) {
			int step = 0;
			// Win screen: LEFT or RIGHT toggle the choice; item 0 opens the level menu at the
			// current level, item 1 returns to the main menu after the last level or otherwise
			// calls enterScreen(1).
			if (frameCounter >= 10) {
				switch (action) {
					case LEFT:
					case RIGHT:
						menuIndex ^= 1;
						break;
					case FIRE:
						if (menuIndex == 0) {
							savedLevel = currentLevel;
							resetMenu();
							break;
						}
						if (App.mainMenuShown) {
							App.midlet.showMainMenu();
							break;
						}
						enterScreen(1);
						break;
					default:
						break;
				}
				return;
			}
			if (pauseMenuOpen) {
				int sub = menuSub > 0 ? 1 : 0;
				// KEY_STAR closes the menu into the level menu, as item 1 does.
				if (key == KEY_STAR) {
					menuDirection = 1;
					menuStep = 0;
					resetMenu();
					menuCloseRequested = true;
					boardActive = true;
					menuTimer = 5;
					overlayActive = true;
					return;
				}
				// The menu key jumps to item 4 and, pressed again there, exits; on a confirmation
				// it acts as FIRE with the cancel side chosen.
				if (key == -100) {
					action = 0;
					if (sub != 0) {
						action = FIRE;
						menuSub = 2;
					} else {
						if (menuIndex == 4) {
							exitRequested = true;
							return;
						}
						step = 4 - menuIndex;
					}
				}
				if (sub != 0) {
					switch (action) {
						case LEFT:
						case RIGHT:
							// Toggles the two confirmation sides: 1 becomes 2 and 2 becomes 1.
							menuSub = (menuSub & 1) + 1;
							break;
						case FIRE:
							if (menuSub == 1) {
								menuCloseRequested = true;
								menuTimer = 5;
								break;
							}
							menuSub = 0;
							break;
						default:
							break;
					}
				} else {
					// Main row: LEFT steps by 4, one back modulo 5, RIGHT by 1. FIRE on 0 resumes,
					// 1 opens the level menu, 4 exits; 2, the shuffle, is refused with a sound at
					// 20 s or less, and 2 and 3 open a confirmation on side 2, which cancels.
					choose: switch (action) {
						case LEFT:
							step = 4;
							break;
						case RIGHT:
							step = 1;
							break;
						case FIRE:
							menuBlink = 0;
							switch (menuIndex) {
								case 0:
									menuCloseRequested = true;
									menuTimer = 5;
									break choose;
								case 1:
									menuDirection = 1;
									menuStep = 0;
									resetMenu();
									menuCloseRequested = true;
									boardActive = true;
									menuTimer = 5;
									overlayActive = true;
									break choose;
								case 2:
									if (timeRemaining <= 20000) {
										App.playTrack(1);
										break choose;
									}
									break;
								case 3:
									break;
								case 4:
									exitRequested = true;
									break choose;
								default:
									break choose;
							}
							menuSub = 2;
							break;
						default:
							break;
					}
				}
				if (step != 0) {
					menuPrevIndex = menuIndex;
					menuIndex = (menuIndex + step) % 5;
					menuBlink = 4;
					return;
				}
			} else {
				// During play the menu key opens the pause menu, except after a win.
				if (!levelWon && key == -100) {
					pauseMenuPending = true;
					return;
				}
				switch (screenState) {
					case 0:
						switch (key) {
							// KEY_STAR dims the board, opens the level menu and pauses the timer.
							case KEY_STAR:
								resetFrame(screenGraphics);
								menuDirection = 1;
								menuStep = 0;
								resetMenu();
								pauseTimer();
								return;
							case KEY_NUM1:
								// The table steps orientation 0 to 1, 1 to 3, 3 to 2 and 2 to 0;
								// sprites, cursor and background are rebuilt for it.
								orientation = (new byte[] { 1, 3, 0, 2 })[orientation];
								updateShapes();
								moveCursor(0);
								drawGrid(backBufferGraphics, false, false, 0, 0, 132, 176, false);
								return;
							case KEY_NUM7:
								// A hint runs as a pair removal with a 1750 ms display delay; with
								// none available track 1 plays.
								if (tryHint()) {
									enterScreen(2);
									moveStartTime = timeRemaining;
									hintTime = 1750;
									return;
								}
								App.playTrack(1);
								return;
							default:
								switch (action) {
									case UP:
									case LEFT:
									case RIGHT:
									case DOWN:
										moveCursor(action);
										break;
									// FIRE over an empty cell does nothing; otherwise selectCell
									// classifies the pick, a match starts the removal and a
									// rejection plays track 1.
									case FIRE:
										if ((cellStates[cursorCell] & 1) == 0)
											break;
										moveStartTime = timeRemaining;
										switch (selectCell()) {
											case 2:
												enterScreen(2);
												return;
											case 3:
												App.playTrack(1);
												return;
											default:
												return;
										}
									default:
										break;
								}
								return;
						}
					// Modes other than play take no keys; resetAnim makes their animation finish
					// on the next frames.
					default:
						resetAnim();
						break;
				}
			}
		}
	}

	/**
	 * Recomputes sprite offsets for the orientation and, when it differs from the one the pixel
	 * tables match, mirrors the four shape sprites and both layout tables by the changed bits and
	 * rebuilds the sprite images.
	 */
	private final void updateShapes() {
		int[] offs = { -3, -2, -1, 0, 0, 1, 2, 3 };
		int i = 8;
		while (--i >= 0)
			spriteOffsets[i] = offs[i] + (i < 4 ? (orientation & 1) == 0 ? 0 : 3 : (orientation & 2) == 0 ? 0 : -2);
		int changed;
		// The old value is read before the assignment, so changed holds the orientation bits that
		// differ.
		if ((changed = lastOrientation ^ (lastOrientation = orientation)) != 0) {
			int shape = 4;
			while (--shape >= 0) {
				flipTable(shapePixels[shape], changed, spriteSizes[shape], spriteSizes[shape + 4]);
				shapeSprites[shape] = Image.createRGBImage(shapePixels[shape], spriteSizes[shape],
						spriteSizes[shape + 4], true);
			}
			flipTable(shapeLayoutA, changed, 10, 1);
			flipTable(shapeLayoutB, changed, 1, 14);
		}
	}

	/**
	 * Clears the background to the backdrop and gives every cell a countdown so tiles land one by
	 * one; animTimer becomes the longest countdown of an occupied cell. The delay is twice the
	 * distance from the corner chosen by orientation plus the layer times a random 1-3, plus
	 * delayLimit. Example: orientation 0, width 8, column 0, row 0, layer 0 gives 8 * 2 + 10 = 26
	 * frames.
	 */
	public final void startFlyIn() {
		animTimer = 0;
		frameCounter = 0;
		drawBackdrop(backBufferGraphics, 0, 0);
		int flipX = (orientation & 1) == 0 ? 1 : 0;
		int flipY = (orientation & 2) == 0 ? 1 : 0;
		int mult = nextEffectRandom() % 3 + 1;
		int cell = 600;
		while (--cell >= 0) {
			int col = cell % 12;
			int row = cell / 12 % 10;
			int layer = cell / 120;
			animTimer = Math.max((cellTimers[cell] = (short) (((flipX != 0 ? boardWidth - col : col)
					+ (flipY != 0 ? row : boardHeight - row) + layer * mult) * 2 + delayLimit))
					* (cellStates[cell] & 1), animTimer);
		}
		// Random start offset shared by all tiles and scaled down by delayTable as they land.
		shakeX = nextEffectRandom() % 132 - 66;
		shakeY = nextEffectRandom() % 176 - 88;
	}

	/**
	 * The removal waits 350 ms of game time, then runs over five frames.
	 */
	public final void startPairRemoval() {
		hintTime = 350;
		animTimer = 5;
		moveResult = 0;
	}

	/**
	 * Draws the backdrop image shifted by the region origin when App.backgroundOn is set,
	 * otherwise fills with colour 0.
	 */
	private void drawBackdrop(Graphics graphics, int dx, int dy) {
		if (App.backgroundOn) {
			graphics.drawImage(backdropImage, -dx, -dy, 0);
			return;
		}
		graphics.setColor(0);
		graphics.fillRect(0, 0, 132, 176);
	}

	/**
	 * Draws the board region starting at originX, originY, clipW by clipH, into graphics with its
	 * origin at the region corner. Layers go bottom to top, and rows and columns run in the order
	 * the orientation needs so nearer tiles cover farther ones. With animated set it is one fly-in
	 * step: waiting tiles are skipped, flying ones go to the screen, landed ones also into
	 * graphics; otherwise tiles get faces, side strips, highlights and shading lines, with the
	 * cursor halo placed between layers.
	 */
	private void drawGrid(Graphics graphics, boolean overlay, boolean animated, int originX, int originY, int clipW,
			int clipH, boolean noClip) {
		Graphics graphics1 = graphics;
		// Fly-in frames draw moving tiles straight to the screen and leave the backdrop alone;
		// every other call starts by painting the backdrop.
		if (animated && !overlay)
			graphics1 = screenGraphics;
		else
			drawBackdrop(graphics, originX, originY);
		short cellTimer = 0;
		boolean hasCursor = overlay & screenState != 2;
		int flipCols;
		int colStep;
		int maskLeft;
		// Orientation bit 0 clear draws columns right to left and uses side pair 0x22000 for
		// imageB; bit 1 clear draws rows top to bottom.
		if ((flipCols = (orientation & 1) == 0 ? 1 : 0) != 0) {
			colStep = -1;
			maskLeft = 139264;
		} else {
			colStep = 1;
			maskLeft = 1114112;
		}
		int flipRows;
		int rowStep;
		int maskRows;
		if ((flipRows = (orientation & 2) == 0 ? 1 : 0) != 0) {
			rowStep = 1;
			maskRows = 12582912;
		} else {
			rowStep = -1;
			maskRows = 3072;
		}
		int[] offsets;
		int baseX = (offsets = orientationOffsets[orientation])[0];
		int baseY = offsets[1];
		int imgDx = offsets[2];
		int imgDy = offsets[3];
		int labelDx = offsets[4];
		int labelDy = offsets[5];
		Image imageA = sideImages[orientation + 4];
		Image imageB = sideImages[orientation];
		// Runs to boardRows inclusive so the halo can still be drawn above the top layer before
		// returning.
		for (int layer = 0; layer <= boardRows; layer++) {
			int px = baseX - colStep * layer * 3;
			int py = baseY + rowStep * layer * -2;
			// Culls to the columns and rows that can touch the region, with one cell of margin
			// before and up to three after.
			int col0 = Math.max(0, (originX - px) / 11 - 1);
			int row0 = Math.max(0, (originY - py) / 14 - 1);
			int cols = Math.min(boardWidth - col0, clipW / 11 + 3);
			int rows = Math.min(boardHeight - row0, clipH / 14 + 3);
			int dxp = px - originX;
			int dyp = py - originY;
			// The halo is drawn after the layer holding the cursor tile, or before layer 0 over an
			// empty column, so higher tiles can cover it.
			if (!animated && hasCursor && layer == cursorLayer + (cellStates[cursorCell] & 1))
				paintCursorHalo(graphics, cursorScreenX - originX, cursorScreenY - originY);
			if (layer >= boardRows)
				return;
			int rowsLeft = rows;
			int gy = row0 + (rowStep < 0 ? rows - 1 : 0);
			do {
				int colsLeft = cols;
				int gx = col0 + (colStep < 0 ? cols - 1 : 0);
				do {
					cellBlock: {
						int cellIdx;
						int st;
						if (((st = cellStates[cellIdx = layer * 120 + gy * 12 + gx + 13]) & 1) > 0) {
							if (animated) {
								int timerIdx = cellIdx - 13;
								// Each animated pass decrements the cell's timer; values of
								// delayLimit or more are still waiting, and negative ones have
								// already landed in the background.
								cellTimer = (short) (cellTimers[timerIdx] - 1);
								cellTimers[timerIdx] = cellTimer;
								if (cellTimer >= delayLimit || cellTimer < 0)
									break cellBlock;
							}
							int inv;
							// The face is drawn unless all four spots above are covered; each side
							// strip is drawn when its orientation-picked neighbour bits aren't all
							// set.
							int cellBit = ((inv = ~st) & 0xcc000) != 0 ? 1 : 0;
							int frontBit = (inv & maskRows) != 0 ? 1 : 0;
							int labelBit = (inv & maskLeft) != 0 ? 1 : 0;
							int rot;
							int cellX = gx * 11 + dxp + ((rot = ~inv) >> 1 & 1) * 5;
							int cellY = gy * 14 + dyp - (rot >> 2 & 1) * 7;
							int pieceType = rot >> 3 & 0x3f;
							// A marked tile is drawn plainly until the shrink stage moveResult
							// rises above 0, then as a shrinking shape sprite.
							int marked = !animated && (rot & 0x4000000) != 0 ? 1 : 0;
							int plain;
							if ((plain = !animated && (marked == 0 || marked != 0 && moveResult == 0)
									|| animated && cellTimer == 0 ? 1 : 0) != 0) {
								if (animated) {
									graphics.drawImage(shapeSprites[0], cellX + spriteOffsets[0], cellY + spriteOffsets[4], 0);
									if (!overlay) {
										graphics1.drawImage(shapeSprites[0], cellX + spriteOffsets[0], cellY + spriteOffsets[4], 0);
										if (cellBit != 0) {
											graphics.drawImage(cellImages[pieceType], cellX, cellY, 0);
											graphics1.drawImage(cellImages[pieceType], cellX, cellY, 0);
										}
									}
								} else {
									// Each image is drawn only if it overlaps the region.
									if (cellBit != 0 && cellX + 11 >= 0 && cellX < clipW && cellY + 14 >= 0 && cellY < clipH)
										graphics.drawImage(cellImages[pieceType], cellX, cellY, 0);
									if (labelBit != 0 && cellX + labelDx + 3 >= 0 && cellX + labelDx < clipW
											&& cellY + labelDy + 16 >= 0 && cellY + labelDy < clipH)
										graphics.drawImage(imageB, cellX + labelDx, cellY + labelDy, 0);
									if (frontBit != 0 && cellX + imgDx + 14 >= 0 && cellX + imgDx < clipW
											&& cellY + imgDy + 2 >= 0 && cellY + imgDy < clipH)
										graphics.drawImage(imageA, cellX + imgDx, cellY + imgDy, 0);
									// Highlights are added only in the marker and effect buffers,
									// not in the full background, so they never become part of the
									// board image.
									if ((graphics.equals(markerGraphics) || graphics.equals(effectGraphics))
											&& marked != 0 && overlay) {
										drawTile(graphics, overlayMode, cellX + Math.min(0, imgDx), cellY + Math.min(0, labelDy));
										graphics.drawImage(pieceMasks[pieceType], cellX + 1, cellY + 1, 0);
									}
								}
							} else {
								int sprite;
								int delay;
								// Fly-in uses sprite min(timer, 3), displaced by the shake scaled
								// by delayTable; removal uses sprite moveResult, and since
								// cellTimer stays 0 there the displacement is 0.
								graphics1.drawImage(shapeSprites[sprite = animated ? Math.min(cellTimer, 3) : moveResult],
										cellX + spriteOffsets[sprite] + shakeX * delayTable[delay = Math.max(cellTimer - 4, 0)] / 100,
										cellY + spriteOffsets[sprite + 4] + shakeY * delayTable[delay] / 100, 0);
							}
							// Shading lines: three neighbour bits picked by orientation are
							// inverted into a code per edge, and the code sets where along the
							// tile's vertical (edgeCodeB) or horizontal (edgeCodeA) edge a dark
							// line goes and how long it is; codes without a case draw nothing.
							if (plain != 0) {
								int span = 0;
								int edgeCodeA;
								int edgeCodeB;
								switch (orientation) {
									case 0:
										edgeCodeA = ((rot >> 10 & 1) << 2 | (rot >> 11 & 1) << 1 | (rot >> 12 & 1) << 0) ^ 7;
										edgeCodeB = ((rot >> 20 & 1) << 2 | (rot >> 16 & 1) << 1 | (rot >> 12 & 1) << 0) ^ 7;
										break;
									case 1:
										edgeCodeA = ((rot >> 11 & 1) << 2 | (rot >> 10 & 1) << 1 | (rot >> 9 & 1) << 0) ^ 7;
										edgeCodeB = ((rot >> 17 & 1) << 2 | (rot >> 13 & 1) << 1 | (rot >> 9 & 1) << 0) ^ 7;
										break;
									case 2:
										edgeCodeA = ((rot >> 22 & 1) << 2 | (rot >> 23 & 1) << 1 | (rot >> 24 & 1) << 0) ^ 7;
										edgeCodeB = ((rot >> 16 & 1) << 2 | (rot >> 20 & 1) << 1 | (rot >> 24 & 1) << 0) ^ 7;
										break;
									default:
										edgeCodeA = ((rot >> 23 & 1) << 2 | (rot >> 22 & 1) << 1 | (rot >> 21 & 1) << 0) ^ 7;
										edgeCodeB = ((rot >> 13 & 1) << 2 | (rot >> 17 & 1) << 1 | (rot >> 21 & 1) << 0) ^ 7;
										break;
								}
								if (edgeCodeB != 0) {
									int edgeLen = 0;
									switch (edgeCodeB) {
										case 2:
											span = 1;
											edgeLen = 7;
											break;
										case 3:
											span = 1;
											edgeLen = 8;
											break;
										case 4:
											span = 8;
											edgeLen = 7;
											break;
										case 6:
											span = 1;
											edgeLen = 13;
											break;
										case 7:
											span = 1;
											edgeLen = 14;
											break;
										default:
											break;
									}
									if (edgeLen > 0) {
										int lineX = cellX + (flipCols != 0 ? 11 : -1);
										int lineY = cellY + (flipRows != 0 ? span - 1 : 15 - span - edgeLen);
										if (lineX + 1 >= 0 && lineX < clipW && lineY + edgeLen >= 0 && lineY < clipH) {
											graphics.setColor(2236962);
											graphics.fillRect(lineX, lineY, 1, edgeLen);
										}
									}
								}
								if (edgeCodeA != 0) {
									int edgeLen2 = 0;
									switch (edgeCodeA) {
										case 2:
											span = 5;
											edgeLen2 = 6;
											break;
										case 3:
											span = 5;
											edgeLen2 = 7;
											break;
										case 4:
											span = 0;
											edgeLen2 = 5;
											break;
										case 6:
											span = 0;
											edgeLen2 = 11;
											break;
										case 7:
											span = 0;
											edgeLen2 = 10;
											break;
										default:
											break;
									}
									if (edgeLen2 > 0) {
										int lineX2 = cellX + (flipCols != 0 ? span : 11 - span - edgeLen2);
										int lineY2 = cellY + (flipRows != 0 ? -1 : 14);
										if (lineX2 + edgeLen2 >= 0 && lineX2 < clipW && lineY2 + 1 >= 0 && lineY2 < clipH) {
											graphics.setColor(2236962);
											graphics.fillRect(lineX2, lineY2, edgeLen2, 1);
										}
									}
								}
							}
						}
					}
					gx += colStep;
				} while (--colsLeft > 0);
				gy += rowStep;
			} while (--rowsLeft > 0);
		}
	}

	/**
	 * Draws one 14 by 16 frame of spriteSheet at x, y: the column comes from orientation and a 0,
	 * 1, 2, 1 cycle advancing every two ticks, the row from row. The clip is then reset to the old
	 * width and height at the origin.
	 */
	private static void drawTile(Graphics graphics, int row, int x, int y) {
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int frame = 2 - Math.abs(tickCounter / 2 % 4 - 2);
		graphics.setClip(x, y, 14, 16);
		graphics.drawImage(spriteSheet, x - (orientation * 3 + frame) * 14, y - row * 16, 0);
		graphics.setClip(0, 0, clipWidth, clipHeight);
	}

	/**
	 * Same generator as nextRandom on its own seed.
	 */
	public static final int nextEffectRandom() {
		return Math.abs(effectSeed = effectSeed * 125 % 2796203) - 1;
	}

	/**
	 * Draws two octagon outlines around the cursor, one pixel apart, pulsing in size every 700 ms
	 * and in brightness every 2100 ms. The colour channel shows the cursor state: green on a free
	 * tile, red on a blocked one, blue over an empty cell.
	 */
	private final void paintCursorHalo(Graphics graphics, int x, int y) {
		// pulse runs from -2 to 1 and grows or shrinks the octagon by that many pixels on each
		// side.
		int pulse = Math.abs(timeRemaining % 700 - 350) * 3 / 350 - 2;
		int level = Math.abs(timeRemaining % 2100 - 1050) * 255 / 1050;
		int shift = 8;
		int shift2 = 16;
		if ((cellStates[cursorCell] & 1) == 0) {
			shift2 = 0;
			shift = 0;
		}
		int colA = (cursorTileFree ? Math.min(level + 8, 255) << shift : Math.min(level + 8, 255) << shift2) | 0xff000000;
		// 255 - level + 2048 always exceeds 255, so the second outline's channel is 255 at every
		// level.
		int colB = (cursorTileFree ? Math.min(255 - level + 2048, 255) << shift
				: Math.min(255 - level + 2048, 255) << shift2) | 0xff000000;
		int x1 = x - 1;
		int y1 = y - 1;
		int bottom;
		int bottom1;
		int top;
		int top1;
		int right;
		int left;
		// pts holds the eight y values first and the eight x values after them, so drawPolygon
		// gets offset 8 for x.
		int[] pts = { bottom = 13 - pulse + y1, bottom1 = bottom + 1, bottom1, bottom, top = 2 + pulse + y1,
				top1 = top - 1, top1, top, right = 11 - pulse + x1, right - 1, left = 2 + pulse + x1, left - 1,
				left - 1, left, right - 1, right };
		drawPolygon(graphics, pts, 8, pts, 0, 8, colA);
		// Moves every point one pixel up and left for the second outline.
		int idx = 0;
		do
			pts[idx]--;
		while (++idx < 8);
		do
			pts[idx]--;
		while (++idx < 16);
		drawPolygon(graphics, pts, 8, pts, 0, 8, colB);
	}

	/**
	 * Draws count connected lines from paired x and y arrays, closing the shape by wrapping the
	 * last index to the first.
	 */
	private static void drawPolygon(Graphics graphics, int[] xs, int xOff, int[] ys, int yOff, int count, int color) {
		graphics.setColor(color);
		int i = 0;
		while (i < count) {
			int x0 = xs[xOff + i];
			int y0 = ys[i + yOff];
			i++;
			graphics.drawLine(x0, y0, xs[xOff + i % count], ys[yOff + i % count]);
		}
	}

	/**
	 * Builds a form ImageItem showing the types in bs as tile faces with side strips; tiles from
	 * index length / 2 on sit 8 px further right. A four-tile row gets 4 px more width, 30 px
	 * height and the overlay image. Example: three tiles give a 44 by 16 image with tiles at x 0,
	 * 19 and 30.
	 */
	public static final ImageItem makeItem(byte[] bs) {
		int wide;
		Image image;
		Graphics graphics = (image = Image.createImage(
				11 * bs.length + 11 + ((wide = bs.length == 4 ? 1 : 0) != 0 ? 4 : 0), wide != 0 ? 30 : 16))
				.getGraphics();
		int y = wide != 0 ? 7 : 0;
		int length = bs.length;
		while (--length >= 0) {
			int x;
			graphics.drawImage(cellImages[bs[length]], 3 + (x = length * 11 + (length >= bs.length / 2 ? 8 : 0)), y, 0);
			graphics.drawImage(sideImages[0], x, y, 0);
			graphics.drawImage(sideImages[4], x, y + 14, 0);
		}
		if (wide != 0)
			graphics.drawImage(Image.createImage(overlayPng, 0, overlayPng.length), 28, 0, 0);
		// The item gets an immutable copy of the drawn image.
		return new ImageItem(null, Image.createImage(image), ImageItem.LAYOUT_CENTER, null);
	}

	/**
	 * Copies icon index from iconBackdrop (15 px cells, second row when selected) into cellImage
	 * and draws it. A selected icon is tinted with an alpha pulsing between 0 and 221 every 700
	 * ms; icon 2 takes another tint colour at 20 s or less, the limit at which tryShuffle refuses.
	 */
	public final void drawMenuIcon(Graphics graphics, int index, int x, int y, boolean selected) {
		cellGraphics.drawImage(iconBackdrop, -index * 15, -(selected ? 1 : 0) * 15, 0);
		if (selected) {
			cellImage.getRGB(cellPixels, 0, 15, 0, 0, 15, 15);
			tintBuffer(221 - Math.abs(frameTimeMs % 700 - 350) * 221 / 350 << 24
					| (timeRemaining <= 20000 && index == 2 ? 16711680 : 16776960), cellPixels, 255, 15, 15);
			graphics.drawImage(Image.createRGBImage(cellPixels, 15, 15, false), x, y, 0);
			return;
		}
		graphics.drawImage(cellImage, x, y, 0);
	}

	/**
	 * Blends color into w * h pixels with its alpha scaled by alphaScale / 255: above 239 pixels
	 * are replaced, 15 or less leaves them, and in between each channel becomes (pixel * (255 - a)
	 * + colour * a) >> 8. Example: a = 128, channel 200 towards 255 gives (25400 + 32640) >> 8 =
	 * 226. Blended pixels lose their alpha byte.
	 */
	public static final void tintBuffer(int color, int[] buf, int alphaScale, int w, int h) {
		int alpha = (color >> 24 & 0xff) * alphaScale / 255;
		int inv = 255 - alpha;
		int remaining = w * h;
		while (--remaining >= 0) {
			if (alpha > 239) {
				buf[remaining] = color;
				continue;
			}
			if (alpha > 15) {
				int px = buf[remaining];
				buf[remaining] = (px & 0xff0000) * inv + (color & 0xff0000) * alpha >> 8 & 0xff0000
						| (px & 0xff00) * inv + (color & 0xff00) * alpha >> 8 & 0xff00
						| (px & 0xff) * inv + (color & 0xff) * alpha >> 8 & 0xff;
			}
		}
	}

	/**
	 * Handles one key outside board mode. During the intro a key ends it once settings are loaded.
	 * In the preview NUM1 and NUM3 flip through unlocked levels, and FIRE, the menu key or the
	 * final entry close it. In the strip LEFT and RIGHT scroll, UP or DOWN toggle focus between
	 * strip and bottom icon, FIRE opens an unlocked level's preview, and leaving goes back to the
	 * board or main menu.
	 */
	public final void handleMenuKey(int key, int action) {
		if (introActive) {
			if (App.settingsLoaded)
				fadeDone = true;
			return;
		}
		if (previewOpen) {
			keyHoldFrames = Math.max(keyHoldFrames, 1);
			if (slideState == 1) {
				// Closing stops music, restores the selection to savedLevel and starts the closing
				// slide.
				if (action == FIRE || key == -100 || menuSelection == 6) {
					App.stopMusic();
					menuSelection = savedLevel;
					keyHoldFrames = 0;
					resetMenu();
					slideState = 2;
					previewOpen = true;
					previewImage = null;
					App.collectGarbage();
					return;
				}
				int back;
				if ((back = key == KEY_NUM1 ? 1 : 0) != 0 || key == KEY_NUM3) {
					scrollDirection = back != 0 ? -1 : 1;
					// The old selection is read before the assignment; adding maxLevelReached - 1
					// steps back with wrap-around. Example: four unlocked levels, level 0, NUM1
					// gives 3. Only a real change starts the slide.
					if (menuSelection != (menuSelection = (menuSelection + (back != 0 ? maxLevelReached - 1 : 1))
							% maxLevelReached)) {
						slideState = 3;
						return;
					}
				}
			}
		} else {
			keyHoldFrames = action != LEFT && action != RIGHT ? 0 : Math.max(1, keyHoldFrames);
			if (introMode == 0) {
				if (action == UP || action == DOWN)
					menuPhase ^= 1;
				switch (menuPhase) {
					case 0:
						switch (action) {
							case LEFT:
								menuVelocity = 1;
								break;
							case RIGHT:
								menuVelocity = -1;
								break;
							case FIRE:
								if (menuVelocity == 0) {
									// The slot comes from menuScroll at -42 px per slot; slot 6 is
									// always allowed, others must be unlocked.
									if ((menuSelection = menuScroll / -42) >= maxLevelReached && menuSelection != 6)
										App.playTrack(1);
									else {
										paintMenuItems(backBufferGraphics, 0, 0);
										drawMenuIcon(backBufferGraphics, 0, 0, 161, false);
										enterMenu();
									}
								}
								break;
							default:
								break;
						}
						break;
					case 1:
						if (action == FIRE)
							overlayActive = true;
						break;
					default:
						break;
				}
				// KEY_STAR sets overlayActive through the assignment; after a win no overlay is
				// used.
				if (overlayActive || key == -100 || (overlayActive = key == KEY_STAR)) {
					overlayActive = levelWon ? false : key == -100 ? true : overlayActive;
					menuDirection = !App.mainMenuShown && !levelWon ? 2 : 1;
					leaveMenu();
					menuStep = 0;
				}
			}
		}
	}

	public final void endKeyHold(int key, int action) {
		keyHoldFrames = 0;
	}

	/**
	 * Switches to the level menu: clears board mode, focus, scroll speed and spin, blocks input
	 * for two paints and scrolls the strip to savedLevel, clamped to maxLevelReached.
	 */
	public final void resetMenu() {
		overlayActive = false;
		boardActive = false;
		markInputBusy();
		menuPhase = 0;
		keyHoldFrames = 0;
		cellSpin = 0;
		introMode = 0;
		menuVelocity = 0;
		cellSpin = 0;
		scrollAnchorSet = 0;
		menuScroll = Math.min(savedLevel, maxLevelReached) * -42;
		previewOpen = false;
		introActive = false;
	}

	/**
	 * Opens the preview for menuSelection, remembers it as savedLevel and clears the sparkles the
	 * final entry uses.
	 */
	private void enterMenu() {
		markInputBusy();
		savedLevel = menuSelection;
		menuPhase = 1;
		previewOpen = true;
		int length = particleBuffer.length;
		while (--length >= 0)
			particleBuffer[length] = 0;
	}

	/**
	 * Prepares the intro: two 132 * 176 pixel arrays for the fade and the off-screen image; modes
	 * other than 2 also show the canvas.
	 */
	public final void startIntro(int mode) {
		boardActive = false;
		fadeDone = false;
		introActive = true;
		fadeDelay = -1;
		fadeIndex = -1;
		fadeCounter = 0;
		menuPhase = 0;
		fadeSource = new int[23232];
		fadeTarget = new int[23232];
		offscreenGraphics = (offscreenImage = Image.createImage(132, 176)).getGraphics();
		introMode = mode;
		if (mode != 2)
			showGameScreen(0);
	}

	/**
	 * Leaves the level menu: to the main menu when App.mainMenuShown is set, otherwise back to the
	 * board, either loading the next level after a win (scene 2) or with the pause menu open
	 * (scene 0).
	 */
	private void leaveMenu() {
		menuPhase = 0;
		if (App.mainMenuShown) {
			overlayActive = false;
			App.midlet.showMainMenu();
			return;
		}
		boolean won;
		if (won = levelWon)
			enterScreen(1);
		startScene(won ? 2 : 0);
	}

	/**
	 * Draws the preview frame and two filled strips along its inner left and top edges, except for
	 * the final entry.
	 */
	private void paintMenuFrame(Graphics graphics) {
		if (menuSelection != 6) {
			graphics.drawImage(frameImages[1], 0, 15, 0);
			graphics.drawRegion(frameImages[1], 0, 0, 9, 161, 2, 132, 176, 40);
			graphics.drawImage(frameImages[0], 0, 0, 0);
			fillRegion(graphics, frameBuffer, 9, 15, 4, 161, 1342177280);
			fillRegion(graphics, frameBuffer, 9, 15, 114, 5, 1342177280);
		}
	}

	/**
	 * Grows (slideState 0) or shrinks (slideState 2) a rectangle between the point 66,150 and the
	 * full screen in 10 steps, drawing the preview inside it while opening or the background
	 * outside it while closing, plus an outline. Example: step 5 spans x 33-99 and y 75-163.
	 * Opening becomes state 1 past step 10; closing re-dims the board and ends the preview below
	 * 0.
	 */
	private void paintMenuTransition(Graphics graphics) {
		if (previewImage == null) {
			if (slideState == 0)
				loadThumbnail(menuSelection);
			// A key press pending this frame snaps the rectangle to its end size.
			pressPending = slideState == 0 ? false : slideOffset == 11 ? false : pressPending;
		}
		if (pressPending)
			slideOffset = slideState == 0 ? 10 : 0;
		else
			slideOffset += slideState == 0 ? 1 : -1;
		int right = 66 + slideOffset * 66 / 10;
		int left = 66 - slideOffset * 66 / 10;
		int top = 150 - slideOffset * 150 / 10;
		int bottom = 150 + slideOffset * 26 / 10;
		if (slideState == 0) {
			graphics.setClip(left, top, right - left, bottom - top);
			paintPanel(graphics);
			slideState = slideOffset > 10 ? 1 : 0;
			menuPhase = slideState == 0 ? 0 : 1;
		} else if (slideState == 2) {
			graphics.setClip(0, 0, 132, top);
			graphics.drawImage(background, 0, 0, 0);
			graphics.setClip(0, top, left, 176 - top);
			graphics.drawImage(background, 0, 0, 0);
			graphics.setClip(right, top, 132 - right, 176 - top);
			graphics.drawImage(background, 0, 0, 0);
			graphics.setClip(left, bottom, right - left, 176 - bottom);
			graphics.drawImage(background, 0, 0, 0);
			if (slideOffset < 0) {
				resetFrame(graphics);
				slideState = 0;
				previewOpen = false;
				previewImage = null;
				App.collectGarbage();
			}
		}
		graphics.setClip(left, top, right - left, bottom - top);
		graphics.setColor(-570425600);
		graphics.drawRect(left, top, right - left - 1, bottom - top - 1);
	}

	/**
	 * Switches the preview to another level over six frames: the old image is pushed 332 px
	 * towards scrollDirection, the new thumbnail is loaded at frame 3 and ends at offset 0, then
	 * the preview shows normally and track 4 plays.
	 */
	private void paintPreviewSlide(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 132, 176);
		menuPhase = 0;
		scrollFrame++;
		int offs = scrollDirection
				* slidePath[scrollFrame > slidePathLength ? 2 * slidePathLength - scrollFrame : scrollFrame - 1];
		if (previewImage != null)
			graphics.drawImage(previewImage, 9 + panX + offs, 15 + panY, 0);
		paintMenuFrame(graphics);
		if (scrollFrame >= 2 * slidePathLength) {
			menuPhase = 1;
			scrollFrame = 0;
			previewOpen = true;
			slideState = 1;
			App.playTrack(4);
			return;
		}
		if (scrollFrame == slidePathLength)
			loadThumbnail(menuSelection);
	}

	/**
	 * Frees the old preview before decoding the next and sets its start pan from previewOffsets: x
	 * at index, y at index + 7.
	 */
	private void loadThumbnail(int index) {
		previewImage = null;
		App.collectGarbage();
		previewImage = Image.createImage(levelPreviews[index], 0, levelPreviews[index].length);
		panX = -previewOffsets[index];
		panY = -previewOffsets[index + 7];
	}

	/**
	 * Draws the preview at its pan inside the frame, panning first while a key is held or pressed.
	 * Edge arrows blink 8 frames on, 8 off, on each side that can still scroll, except for the
	 * final entry.
	 */
	public final void paintPanel(Graphics graphics) {
		if (keyHoldFrames > 0 || pressPending)
			updateScroll();
		graphics.drawImage(previewImage, 9 + panX, 15 + panY, 0);
		paintMenuFrame(graphics);
		if (menuSelection != 6 && (frameTick++ & 0xf) < 8) {
			if (panX > -58)
				graphics.drawImage(edgeRight, 121, 82, 0);
			if (panY < 0)
				graphics.drawImage(edgeTop, 60, 0, 0);
			if (panX < 0)
				graphics.drawImage(edgeLeft, 0, 82, 0);
			if (panY > -69)
				graphics.drawImage(edgeBottom, 60, 165, 0);
		}
	}

	/**
	 * Pans 2 px per frame, one more every three held frames up to 6, and stops exactly at 0 and
	 * -58 in x, 0 and -69 in y. Example: panX -57 at speed 2 moving RIGHT ends at -58, not -59.
	 */
	private void updateScroll() {
		panSpeed = Math.min(Math.abs(keyHoldFrames++ / 3) + 2, 6);
		switch (pendingKeyAction) {
			case UP:
				panY += panY < -panSpeed ? panSpeed : -panY;
				return;
			case LEFT:
				panX += panX < -panSpeed ? panSpeed : -panX;
				return;
			case RIGHT:
				panX -= panX > -58 + panSpeed ? panSpeed : 58 + panX;
				return;
			case DOWN:
				// panY + 230 - 161 equals panY + 69, which lands exactly on -69.
				panY -= panY > -69 + panSpeed ? panSpeed : panY + 230 - 161;
				break;
			default:
				break;
		}
	}

	/**
	 * Paints everything outside board mode. The intro steps through its introSequences records:
	 * fade in from light over six frames, hold for the delay or until a key, fade out over seven,
	 * then the next record or the main menu. Otherwise it draws the open preview, or the level
	 * strip with its slide animation and spin highlight, plus the bottom icon.
	 */
	public final void paintScene(Graphics graphics) {
		int yOff = 0;
		if (introActive) {
			if (fadeDone || fadeCounter == 0) {
				int[] sequence = introSequences[introMode];
				int pos;
				// Records are four ints each; fadeDone, set by a key, ends the whole intro at
				// once.
				if (fadeDone || (pos = ++fadeIndex << 2) >= sequence.length) {
					introActive = false;
					offscreenImage = null;
					offscreenGraphics = null;
					fadeTarget = null;
					fadeSource = null;
					App.midlet.showMainMenu();
					return;
				}
				int frame = sequence[pos++];
				Image image = Image.createImage(introFrames[frame], 0, introFrames[frame].length);
				fadeDelay = sequence[pos++];
				fadeStart = System.currentTimeMillis();
				particleCount = sequence[pos++];
				offscreenGraphics.setColor(sequence[pos]);
				offscreenGraphics.fillRect(0, 0, 132, 176);
				offscreenGraphics.drawImage(image, 66, 88, 3);
				App.collectGarbage();
				int p = particleBuffer.length;
				while (--p >= 0)
					particleBuffer[p] = 0;
				fadeCounter = 13;
				// A failing getRGB leaves fadeSource as it was.
				try {
					offscreenImage.getRGB(fadeSource, 0, 132, 0, 0, 132, 176);
				} catch (Throwable e) {
				}
				fadeMode = 0;
			}
			int level;
			// fadeCounter 12 to 7 fades in with levels 5 to 0, stays at 7 until the delay passes,
			// then steps 6 to 0 with levels 1 to 6; at 0 the next record loads.
			if (fadeCounter > 7) {
				if ((level = --fadeCounter - 7) == 0)
					fadeMode = 3;
			} else if (fadeCounter < 7) {
				level = 7 - fadeCounter--;
				fadeMode = 1;
			} else if (fadeStart + fadeDelay - System.currentTimeMillis() < 0L) {
				level = 7 - fadeCounter--;
				fadeMode = 4;
			} else {
				level = 0;
				fadeMode = 2;
			}
			if (level != 0) {
				int[] table = fadeTables[level];
				int[] src = fadeSource;
				int[] dst = fadeTarget;
				// Maps blue, green and red of each pixel through the table; with 176 rows per pass
				// the whole screen is one pass.
				int remaining = 23232;
				while (remaining > 0) {
					int rows;
					int count = (rows = Math.min(176, remaining / 132)) * 132;
					while (--count >= 0) {
						remaining--;
						int px;
						dst[count] = table[(px = src[remaining]) & 0xff] | table[px >> 8 & 0xff] << 8
								| table[px >> 16 & 0xff] << 16;
					}
					graphics.drawImage(Image.createRGBImage(dst, 132, rows, false), 0, remaining / 132, 0);
				}
			} else
				graphics.drawImage(offscreenImage, 0, 0, 0);
			if (particleCount > 0)
				stepParticles(graphics, particleBuffer, particleCount, introMode == 2, 0, 0, 132, 176);
			if (App.settingsLoaded)
				App.playTrack(4);
			return;
		}
		if (previewOpen)
			paintCurrentState();
		if (!previewOpen) {
			if (!overlayActive)
				graphics.drawImage(background, 0, 0, 0);
			// At rest cellSpin is anchored where it stopped and then cycles 2, 3, 4, 3, 2, 1 every
			// 160 ms; while the strip moves it winds down one step per 80 ms.
			if ((menuVelocity | menuPhase) == 0) {
				if (scrollAnchorSet >= 0) {
					scrollAnchorSet = -1;
					scrollAnchor = frameTimeMs - ++cellSpin * 160;
				}
				scrollTarget = menuScroll;
				if ((cellSpin = (frameTimeMs - scrollAnchor) / 160) > 1)
					cellSpin = 4 - Math.abs((cellSpin - 1) % 6 - 3);
			} else {
				if (scrollAnchorSet < 0) {
					scrollStartSlot = cellSpin;
					scrollAnchorSet = frameTimeMs;
				}
				cellSpin = Math.max(scrollStartSlot - (frameTimeMs - scrollAnchorSet) / 80, 0);
			}
			// A held arrow scrolls 7 px per frame, one more every three frames, up to 10.
			if (keyHoldFrames > 0 && menuVelocity != 0)
				menuVelocity = menuVelocity / Math.abs(menuVelocity) * Math.min(Math.abs(keyHoldFrames++ / 3) + 7, 10);
			if (menuVelocity != 0) {
				// After release the strip moves until it reaches or sits on a 42 px slot boundary,
				// then snaps there and stops.
				if (keyHoldFrames == 0
						&& (menuScroll / 42 != (menuScroll + menuVelocity) / 42 || menuScroll / 42 * 42 == menuScroll)) {
					menuScroll = (menuScroll + (menuVelocity > 0 ? 0 : menuVelocity)) / 42 * 42;
					menuVelocity = 0;
				} else
					menuScroll += menuVelocity;
				// Clamps to slots 0 to 5, or 0 to 6 once all six levels are unlocked; hitting an
				// end stops the scroll.
				if (menuScroll != (menuScroll = Math.max(Math.min(menuScroll, 0),
						42 * ((maxLevelReached == 6 ? 0 : 1) - 6)))) {
					keyHoldFrames = 0;
					menuVelocity = 0;
				}
			}
			// menuStep counts 0 to 5; menuDirection 1 slides the strip up from 46 px below, 2
			// slides it down.
			menuStep += menuStep < 5 ? 1 : 0;
			int phase;
			yOff = (phase = menuDirection == 1 ? 5 - menuStep : menuStep) * 46 / 5;
			paintMenuItems(graphics, phase, yOff);
			if (overlayActive) {
				switch (phase) {
					case 0:
						boardActive = false;
						overlayActive = false;
						menuDirection = 1;
						menuStep = phase == 5 ? 0 : 5;
						break;
					case 5:
						overlayActive = false;
						menuDirection = 1;
						menuStep = phase == 5 ? 0 : 5;
						break;
					default:
						break;
				}
			}
		}
		if (menuSelection != 6 || !previewOpen)
			drawMenuIcon(graphics, 0, 0, 161 + yOff, menuPhase > 0);
	}

	/**
	 * Draws the panel and footer offset by phase, then menu slots 42 px apart from menuScroll: a
	 * blank tile, six levels, the final entry only with all six unlocked, and a trailing blank.
	 * Each slot gets a frame, its tile and a label cut from levelLabelSheet; the spin highlight
	 * goes on last, shifted by how far the strip is from scrollTarget.
	 */
	private void paintMenuItems(Graphics graphics, int phase, int yOff) {
		int[] order = { 12, 0, 1, 2, 3, 4, 5, 13, 12 };
		int x = menuScroll - 39;
		int height;
		int y;
		graphics.drawImage(menuPanel, 0, y = 130 + yOff + (height = menuPanel.getHeight()) * phase / 5 - height, 0);
		graphics.drawImage(menuFooter, 0, 171 + yOff, 0);
		y += 7;
		int labelY = y + 3 - 16 + menuScroll * 8 / 42;
		int idx = -1;
		while (true) {
			idx++;
			if (idx >= order.length)
				break;
			int item;
			// Level slots past maxLevelReached use the darkened tile six higher. Example: with
			// maxLevelReached 2, levels 0 and 1 use tiles 0 and 1 and level 2 uses tile 8.
			if ((item = order[idx] + (idx > 0 && idx < 7 ? idx <= maxLevelReached ? 0 : 6 : 0)) == 13
					&& maxLevelReached != 6)
				continue;
			Image image = menuGlyphs[0];
			x += 42;
			graphics.drawImage(image, x + 3, 130 + yOff, 0);
			graphics.drawImage(menuGlyphs[0], x + 35, 130 + yOff, 0);
			graphics.drawImage(menuGlyphs[1], x, 130 + yOff + 4, 0);
			graphics.drawImage(menuGlyphs[1], x, 130 + yOff + 33, 0);
			graphics.drawImage(menuTiles[item], x + 7, 130 + yOff + 8, 0);
			int sel;
			int selX;
			graphics.setClip(selX = 66 - menuLabelWidths[sel = item == 13 ? 2 : idx <= maxLevelReached ? 0 : 1] / 2, y,
					menuLabelWidths[sel], 11);
			labelY += 8;
			graphics.drawImage(levelLabelSheet, selX - menuLabelWidths[sel + 3], labelY, 0);
			graphics.setClip(0, 0, 132, 176);
		}
		if (cellSpin > 0) {
			int g;
			int gx;
			graphics.drawImage(menuGlyphs[g = cellSpin << 1], (gx = menuScroll - scrollTarget) + 48, 130 + yOff, 0);
			graphics.drawImage(menuGlyphs[g], gx + 80, 130 + yOff, 0);
			graphics.drawImage(menuGlyphs[++g], gx + 45, 134 + yOff, 0);
			graphics.drawImage(menuGlyphs[g], gx + 45, 163 + yOff, 0);
		}
	}

	/**
	 * Dispatches the preview by slideState: opening or closing, shown with track 4 and sparkles
	 * for the final entry, or switching level.
	 */
	private void paintCurrentState() {
		switch (slideState) {
			case 0:
			case 2:
				paintMenuTransition(screenGraphics);
				return;
			case 1:
				paintPanel(screenGraphics);
				App.playTrack(4);
				if (menuSelection == 6)
					stepParticles(screenGraphics, particleBuffer, 16, true, 0, 0, 132, 176);
				break;
			case 3:
				paintPreviewSlide(screenGraphics);
				return;
			default:
				break;
		}
	}

	// Blends the palette (PLTE chunk) of a PNG towards a colour and rewrites the chunk CRC.
	public static final void tintPng(byte[] bs, int color, int amount) {
		byte[] plte = { 80, 76, 84, 69 };
		int pos = 0;
		int matched = 0;
		int length = bs.length;
		int[] rgb = new int[3];
		int channel = 3;
		while (--channel >= 0)
			rgb[channel] = color >> (2 - channel << 3) & 0xff;
		// pos ends just after the four-byte chunk name, or at the end when it isn't found, in
		// which case nothing changes.
		while (pos < length) {
			if (bs[pos++] == plte[matched])
				matched++;
			else
				matched = 0;
			if (matched >= 4)
				break;
		}
		if (pos < length) {
			// The chunk length is the big-endian field before the name; its low two bytes cover
			// any palette, which is at most 768 bytes.
			int count = (bs[pos - 5] & 0xff) + ((bs[pos - 6] & 0xff) << 8);
			int p = pos - 1;
			int crcStart = pos - 4;
			int component = 0;
			while (--count >= 0) {
				p++;
				int value;
				int target;
				// Moves each palette byte towards the matching channel of color by amount / 256,
				// from below or above. Example: 100 towards 255 at 128 gives 177. The array
				// changes in place, so repeated calls compound, as with the hint icons tinted by
				// 48, 96 and 144 in turn.
				if ((value = bs[p] & 0xff) < (target = rgb[component++ % 3])) {
					bs[p] = (byte) (value + ((target - value) * amount >> 8));
					continue;
				}
				bs[p] = (byte) (target + ((value - target) * (256 - amount) >> 8));
			}
			p++;
			// The new CRC covers the name and data, as PNG requires, and is written big-endian
			// after the data.
			int crc = (int) crc32(bs, crcStart, p - crcStart);
			bs[p] = (byte) (crc >> 24 & 0xff);
			p++;
			bs[p] = (byte) (crc >> 16 & 0xff);
			p++;
			bs[p] = (byte) (crc >> 8 & 0xff);
			p++;
			bs[p] = (byte) (crc & 0xff);
			return;
		}
	}

	/**
	 * Table-driven CRC-32 with the reflected polynomial PNG uses; start value and final XOR are
	 * all ones.
	 */
	private static long crc32(byte[] bs, int offset, int length) {
		long crc = 4294967295L;
		for (int i = offset; i < offset + length; i++)
			crc = crcTable[(int) (crc ^ bs[i]) & 0xff] ^ crc >> 8;
		return crc ^ 0xffffffffL;
	}

	/**
	 * Stops the timer without clearing it; the next resumeTimer starts it from zero.
	 */
	public final void resetTimer() {
		timerPaused = false;
		timerRunning = false;
	}

	public final void startTimer() {
		timerRunning = true;
		timerPaused = false;
		timerElapsedMs = 0L;
		timerBase = System.currentTimeMillis();
	}

	public final void pauseTimer() {
		if (timerRunning && !timerPaused) {
			pauseStartMs = System.currentTimeMillis();
			timerPaused = true;
		}
	}

	/**
	 * A stopped timer starts fresh; a paused one adds the paused span to timerElapsedMs so
	 * elapsedMs skips it.
	 */
	public final void resumeTimer() {
		if (!timerRunning && !timerPaused)
			startTimer();
		if (timerPaused) {
			timerPaused = false;
			timerElapsedMs += System.currentTimeMillis() - pauseStartMs;
		}
	}

	/**
	 * Ms since startTimer minus paused time, frozen at the pause moment while paused, and 0 when
	 * stopped.
	 */
	public final int elapsedMs() {
		if (timerRunning) {
			if (timerPaused)
				return (int) (pauseStartMs - timerElapsedMs - timerBase);
			return (int) (System.currentTimeMillis() - timerElapsedMs - timerBase);
		}
		return 0;
	}

	/**
	 * Shows another MIDP Screen instead of the canvas: stops the repaint timer, drops pending
	 * input and asks the next canvas paint to clear the screen, or with 3 also to run the pending
	 * action.
	 */
	public final synchronized void setScreen(Screen screen) {
		cancelTimers();
		screenChange = screenShown ? 2 : 3;
		releasePending = false;
		pressPending = false;
		screenShown = false;
		if (currentScreen != null)
			currentScreen.setCommandListener(null);
		currentScreen = screen;
		display.setCurrent(screen);
	}

	/**
	 * Shows the canvas if it isn't shown, keeps screenId for the first paint's clearCanvas, and
	 * starts the repaint timer: every 65 ms, unless a paint is running, it requests a full
	 * repaint.
	 */
	public final synchronized void showGameScreen(int screenId) {
		releasePending = false;
		pressPending = false;
		if (!screenShown) {
			pendingScreen = screenId;
			if (currentScreen != null) {
				currentScreen.setCommandListener(null);
				currentScreen = null;
			}
			screenChange = 3;
			screenShown = true;
			display.setCurrent(this);
			if (timer == null) {
				(timer = new Timer()).schedule(timerTask = new TimerTask() {
					public final void run() {
						if (PuzzleCanvas.isScreenShown() && PuzzleCanvas.timer != null && !PuzzleCanvas.exiting
								&& (PuzzleCanvas.getRenderState() == 2 ? 1 : 0) == 0) {
							PuzzleCanvas.setRenderState(1);
							PuzzleCanvas.instance.repaint(0, 0, 132, 176);
						}
					}
				}, 1L, 65L);
			}
		}
	}

	/**
	 * showNotify can pause the game again only after four more paints.
	 */
	public final void markFrameReady() {
		frameReady = false;
		keyDelay = 4;
	}

	/**
	 * Key presses and releases are ignored until two paints have passed.
	 */
	public final void markInputBusy() {
		inputEnabled = false;
		inputDelay = 2;
	}

	/**
	 * Advances the loading bar one of 81 steps into the off-screen image, copies that image into
	 * fadeSource at step 81 and requests a repaint.
	 */
	public final void advanceFillProgress() {
		renderState = 1;
		fillProgress += fillProgress < 81 ? 1 : 0;
		drawLoading(offscreenGraphics, fillProgress);
		if (fillProgress == 81)
			offscreenImage.getRGB(fadeSource, 0, 132, 0, 0, 132, 176);
		requestRepaint();
	}

	/**
	 * Two one-pixel lines, 114 px long at full progress; progress 27 gives 38 px.
	 */
	private void drawLoading(Graphics graphics, int progress) {
		graphics.setColor(16764108);
		graphics.fillRect(9, 111, progress * 114 / 81, 1);
		graphics.setColor(16729156);
		graphics.fillRect(9, 112, progress * 114 / 81, 1);
	}

	/**
	 * One frame, run only when a repaint was requested and the app is neither exiting nor hidden;
	 * state 2 makes the timer task skip ticks meanwhile. It handles a screen change, updates
	 * frameTimeMs and the clock, applies the one buffered press, paints board or menus, then the
	 * buffered release, and counts down the input and pause guards. Any exception ends the app
	 * through App.exitOnError.
	 */
	public final synchronized void paint(Graphics graphics) {
		try {
			if (renderState == 1 && !exiting && !hidden) {
				renderState = 2;
				clearCanvas(graphics);
				graphics.setClip(0, 0, 132, 176);
				if (screenShown) {
					screenGraphics = graphics;
					frameTimeMs = (int) (System.currentTimeMillis() - timerElapsedMs - startTimeMs);
					if (boardActive && !App.gameStarted)
						updateTimer();
					// Input is handled only after a screen change has been applied and while input
					// is enabled; the flags are cleared at the end of every frame anyway.
					if (screenChange == 0 && (pressPending &= inputEnabled)) {
						if (boardActive)
							handleGameKey(pendingKey, pendingKeyAction);
						else
							handleMenuKey(pendingKey, pendingKeyAction);
					}
				}
				clearCanvas(graphics);
				if (screenShown) {
					if (boardActive)
						paintGame(graphics);
					if (!boardActive) {
						if (App.gameStarted) {
							resetFrame(graphics);
							App.gameStarted = false;
						}
						paintScene(graphics);
					}
					if (screenChange == 0 && (releasePending &= inputEnabled)) {
						// endKeyHold gets the previous pendingKey, because arguments are evaluated
						// left to right before mapKey overwrites pendingKey with the released
						// code.
						if (!boardActive)
							endKeyHold(pendingKey, mapKey(pendingKeyReleased));
						releasePending = false;
					}
				}
				clearCanvas(graphics);
				graphics.setColor(0);
				graphics.drawLine(0, 176, 66, 176);
				graphics.drawLine(132, 176, 65, 176);
				releasePending = false;
				pressPending = false;
				inputEnabled |= --inputDelay <= 0;
				frameReady |= --keyDelay <= 0;
				renderState = 3;
			}
			return;
		} catch (Throwable e) {
			App.exitOnError();
			return;
		}
	}

	/**
	 * Applies a pending screen change once: 3 also clears the other screens and runs the recorded
	 * action (1 level menu, 2 board with a new level scene, 3 board with the pause menu); both
	 * then fill the screen and drop pending input.
	 */
	private void clearCanvas(Graphics graphics) {
		int fill = 0;
		if (screenChange != 0) {
			switch (screenChange) {
				case 2:
					fill = 1;
					break;
				case 3:
					App.midlet.clearScreens();
					switch (pendingScreen) {
						case 1:
							resetMenu();
							break;
						case 2:
							startScene(2);
							enterScreen(1);
							break;
						case 3:
							startScene(0);
							break;
						default:
							break;
					}
					fill = 1;
					break;
				default:
					break;
			}
			releasePending = false;
			pressPending = false;
			screenChange = 0;
		}
		if (fill != 0) {
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, 132, 176);
		}
	}

	/**
	 * Runs on the event thread and only buffers: KEY_POUND exits at once, KEY_NUM0 toggles music
	 * once settings are loaded, and other keys are kept only when no press is waiting and input is
	 * enabled.
	 */
	public final void keyPressed(int keyCode) {
		if (!exiting) {
			if (keyCode == KEY_POUND) {
				exiting = true;
				cancelTimers();
				App.exitApp();
				return;
			}
			if (keyCode == KEY_NUM0 && App.settingsLoaded) {
				App.toggleMusic();
				return;
			}
			if (!pressPending && inputEnabled) {
				pendingKeyAction = mapKey(keyCode);
				pressPending = true;
			}
		}
	}

	/**
	 * Maps a key code to a Canvas game action and records it in pendingKey. Codes -12 and -1
	 * become the menu key -100 with no action, -4 and 5 give FIRE, 2, 4, 6 and 8 give the arrows,
	 * keys with their own meaning give none, and any other code goes through getGameAction, where
	 * an IllegalArgumentException yields 0.
	 */
	private int mapKey(int keyCode) {
		int action = 0;
		try {
			pendingKey = keyCode;
			switch (keyCode) {
				case -12:
				case -1:
					pendingKey = -100;
					break;
				case -4:
				case KEY_NUM5:
					action = FIRE;
					break;
				case KEY_POUND:
				case KEY_STAR:
				case KEY_NUM0:
				case KEY_NUM1:
				case KEY_NUM3:
				case KEY_NUM7:
				case KEY_NUM9:
					break;
				case KEY_NUM2:
					action = UP;
					break;
				case KEY_NUM4:
					action = LEFT;
					break;
				case KEY_NUM6:
					action = RIGHT;
					break;
				case KEY_NUM8:
					action = DOWN;
					break;
				default:
					action = getGameAction(keyCode);
					break;
			}
		} catch (IllegalArgumentException e) {
		}
		return action;
	}

	/**
	 * Buffers one release and resets the pan speed.
	 */
	public final void keyReleased(int keyCode) {
		if (!releasePending && inputEnabled) {
			pendingKeyReleased = keyCode;
			releasePending = true;
			panSpeed = 0;
		}
	}

	/**
	 * When the canvas returns at least four paints after the last such return, an active level is
	 * paused: timerElapsedMs is set so frameTimeMs resumes from its last painted value, which also
	 * leaves the hidden time out of a running game clock, and the pause menu opens.
	 */
	public final void showNotify() {
		hidden = false;
		if (frameReady) {
			markFrameReady();
			if (boardActive && !pauseMenuOpen && !levelWon && !exitRequested && !timerHold) {
				timerElapsedMs = System.currentTimeMillis() - frameTimeMs - startTimeMs;
				pauseMenuPending = true;
			}
		}
	}

	public final void hideNotify() {
		hidden = true;
	}

	private void cancelTimers() {
		if (timer != null) {
			timerTask.cancel();
			timer.cancel();
			timer = null;
			timerTask = null;
		}
	}

	public final void releaseGame() {
		if (screenShown)
			screenGraphics = null;
		cancelTimers();
		releaseImages();
	}

	/**
	 * Drops references to most images and buffers so they can be collected; drawing needs
	 * loadAssets again afterwards.
	 */
	public final void releaseImages() {
		cellGraphics = null;
		markerGraphics = null;
		effectGraphics = null;
		cursorGraphics = null;
		backBufferGraphics = null;
		numberImages = null;
		frameImages = null;
		sideImages = null;
		cursorFrames = null;
		menuGlyphs = null;
		clockSheet = null;
		timerImage = null;
		menuBanner = null;
		menuStrip = null;
		spriteSheet = null;
		levelLabelSheet = null;
		markerBuffer = null;
		effectBuffer = null;
		cursorImage = null;
		background = null;
		digitSheet = null;
		iconBackdrop = null;
		cellBase = null;
		backdropImage = null;
		cellImage = null;
		menuHeader = null;
		shapeLayoutB = null;
		shapeLayoutA = null;
		shapePixels = null;
		App.collectGarbage();
	}

	/**
	 * Requests a full repaint unless a paint is running, then yields so the paint can happen
	 * during long loads.
	 */
	public static final void requestRepaint() {
		if (renderState != 2) {
			renderState = 1;
			instance.repaint(0, 0, 132, 176);
		}
		Thread.yield();
	}

	/**
	 * Reads a PNG prefixed by a signed short length and decodes it; any failure yields null
	 * instead of an exception.
	 */
	private Image readImage(DataInputStream stream) {
		Image image = null;
		try {
			byte[] bs;
			stream.readFully(bs = new byte[stream.readShort()]);
			image = Image.createImage(bs, 0, bs.length);
		} catch (Exception e) {
		}
		return image;
	}

	/**
	 * Creates the off-screen buffers, then reads every asset from stream in one fixed order:
	 * tracks, nine images for the app, the overlay PNG, one image read and dropped, shape pixel
	 * tables, tile base, side strips, layout tables, sprite sheet, 42 piece masks made into tile
	 * faces, tinted hint and cursor frames, menu images, tinted glyphs, menu tiles, frames,
	 * labels, edge arrows, three intro images and seven previews. The loading bar advances between
	 * groups.
	 */
	public final void loadAssets(DataInputStream stream) throws Exception {
		backBufferGraphics = (background = Image.createImage(132, 176)).getGraphics();
		cellGraphics = (cellImage = Image.createImage(15, 15)).getGraphics();
		cursorGraphics = (cursorImage = Image.createImage(16, 19)).getGraphics();
		advanceFillProgress();
		effectGraphics = (effectBuffer = Image.createImage(22, 22)).getGraphics();
		markerGraphics = (markerBuffer = Image.createImage(14, 16)).getGraphics();
		advanceFillProgress();
		App.loadTracks(stream);
		advanceFillProgress();
		App.midlet.images = new Image[9];
		for (int i = 0; i < 9; i++)
			App.midlet.images[i] = readImage(stream);
		advanceFillProgress();
		stream.readFully(overlayPng = new byte[stream.readUnsignedShort()]);
		readImage(stream);
		int shape = 4;
		while (--shape >= 0) {
			int count;
			// Pixel tables are a byte length followed by big-endian ints, filled from the end.
			shapePixels[shape] = new int[count = stream.readUnsignedShort() >> 2];
			while (count > 0)
				shapePixels[shape][--count] = stream.readInt();
			shapeSprites[shape] = Image.createRGBImage(shapePixels[shape], spriteSizes[shape], spriteSizes[shape + 4], true);
		}
		advanceFillProgress();
		cellBase = readImage(stream);
		int side = 8;
		while (--side >= 0)
			sideImages[side] = readImage(stream);
		int countA;
		shapeLayoutA = new int[countA = stream.readUnsignedShort() >> 2];
		while (countA > 0)
			shapeLayoutA[--countA] = stream.readInt();
		int countB;
		shapeLayoutB = new int[countB = stream.readUnsignedShort() >> 2];
		while (countB > 0)
			shapeLayoutB[--countB] = stream.readInt();
		advanceFillProgress();
		spriteSheet = readImage(stream);
		advanceFillProgress();
		for (int piece = 0; piece < 42; piece++) {
			pieceMasks[piece] = readImage(stream);
			Graphics graphics;
			(graphics = (cellImages[piece] = Image.createImage(11, 14)).getGraphics()).drawImage(cellBase, 0, 0, 0);
			graphics.drawImage(pieceMasks[piece], 1, 1, 0);
			advanceFillProgress();
		}
		numberImages = new Image[4];
		byte[] bs;
		stream.readFully(bs = new byte[stream.readUnsignedShort()]);
		numberImages[0] = Image.createImage(bs, 0, bs.length);
		// Each further hint icon is tinted from the already tinted bytes.
		for (int n = 1; n < 4; n++) {
			tintPng(bs, 65280, n * 48);
			numberImages[n] = Image.createImage(bs, 0, bs.length);
		}
		advanceFillProgress();
		labelSheet = readImage(stream);
		cursorFrames = new Image[3];
		byte[] bs1;
		stream.readFully(bs1 = new byte[stream.readUnsignedShort()]);
		advanceFillProgress();
		cursorFrames[0] = Image.createImage(bs1, 0, bs1.length);
		int frame = 0;
		// Cursor frames 1 and 2 are tinted towards 0 by 80 each step, cumulatively.
		while (++frame < 3) {
			tintPng(bs1, 0, frame * 80);
			cursorFrames[frame] = Image.createImage(bs1, 0, bs1.length);
		}
		advanceFillProgress();
		menuStrip = readImage(stream);
		menuBanner = readImage(stream);
		advanceFillProgress();
		iconBackdrop = readImage(stream);
		digitSheet = readImage(stream);
		clockSheet = readImage(stream);
		updateShapes();
		advanceFillProgress();
		backdropImage = readImage(stream);
		timerImage = readImage(stream);
		menuIcons = new Image[5];
		for (int icon = 0; icon < 5; icon++)
			menuIcons[icon] = readImage(stream);
		advanceFillProgress();
		menuGlyphs = new Image[10];
		int glyph = 2;
		// Reads glyph 1 then glyph 0; each is tinted five times cumulatively (by 0, 16, 32, 48,
		// 64) and stored at shade * 2 + glyph, so each shade pair sits side by side.
		while (--glyph >= 0) {
			byte[] glyphBytes;
			stream.readFully(glyphBytes = new byte[stream.readShort()]);
			int shade = -1;
			while (++shade < 5) {
				tintPng(glyphBytes, 14548736, shade * 16);
				menuGlyphs[(shade << 1) + glyph] = Image.createImage(glyphBytes, 0, glyphBytes.length);
			}
		}
		advanceFillProgress();
		Image image1 = readImage(stream);
		byte[] bs2;
		stream.readFully(bs2 = new byte[stream.readShort()]);
		Image image2 = Image.createImage(bs2, 0, bs2.length);
		menuTiles = new Image[14];
		advanceFillProgress();
		int tile = -1;
		while (++tile < 14) {
			Graphics graphics;
			(graphics = (menuTiles[tile] = Image.createImage(28, 25)).getGraphics()).setColor(0);
			if (tile < 12) {
				if (tile == 6) {
					tintPng(bs2, 0, 128);
					image2 = Image.createImage(bs2, 0, bs2.length);
				}
				graphics.drawImage(image2, tile % 6 * -28, 0, 0);
			} else
				graphics.drawImage(image1, tile % 6 * -28, 0, 0);
			advanceFillProgress();
		}
		frameImages = new Image[2];
		int frameIdx = -1;
		while (++frameIdx < 2)
			frameImages[frameIdx] = readImage(stream);
		levelLabelSheet = readImage(stream);
		menuPanel = readImage(stream);
		menuFooter = readImage(stream);
		edgeRight = readImage(stream);
		edgeTop = readImage(stream);
		edgeLeft = readImage(stream);
		edgeBottom = readImage(stream);
		for (int i = 0; i < 3; i++) {
			stream.readFully(introFrames[i] = new byte[stream.readShort()]);
			advanceFillProgress();
		}
		levelPreviews = new byte[7][];
		for (int i = 0; i < 7; i++) {
			stream.readFully(levelPreviews[i] = new byte[stream.readShort()]);
			advanceFillProgress();
		}
	}

	public static final boolean isScreenShown() {
		return screenShown;
	}

	public static final int getRenderState() {
		return renderState;
	}

	public static final int setRenderState(int state) {
		renderState = state;
		return state;
	}

	static {
		slidePath = new int[] { 0, 332, 332 };
		slidePathLength = slidePath.length;
		previewOffsets = new int[] { 24, 14, 33, 43, 35, 0, 9, 0, 0, 0, 3, 0, 18, 15 };
		introFrames = new byte[3][];
		crcTable = new long[256];
		for (int i = 0; i < 256; i++) {
			long crc = i;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc & 1L) != 0L ? 0xedb88320L ^ crc >> 1 : crc >> 1;
			crcTable[i] = crc;
		}
		renderState = 3;
		screenShown = false;
		exiting = false;
	}
}
