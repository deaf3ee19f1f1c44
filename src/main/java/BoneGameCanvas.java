/*
 * Runs a wrap-around tile game on a full-screen canvas. A single thread loops in run about every
 * 100 ms: it advances the game by the integer state field, asks paint to draw that state, then
 * passes one pending key to handleInput. All three read and write the same fields, and paint also
 * moves state forward and runs explosions through explodeBomb. The 35 by 35 board wraps at its
 * edges, so wrapIndex, wrappedDelta, isFarApart and isMovingForward turn cell numbers into wrapped
 * positions, offsets and directions. A day is built in state 3, captioned in state 8, played in
 * state 5 and closed in state 7, and the highest day reached is kept in a record store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Serves both as the canvas and as the Runnable of the game thread, so every game value lives in
 * fields shared between the UI thread, which calls paint and keyPressed, and the thread running
 * run.
 */
class BoneGameCanvas extends FullCanvas implements Runnable {
	private Aden midlet;
	/**
	 * Small system font set at the start of every paint; wrapText measures characters with it, so
	 * changing it changes where story lines break.
	 */
	private Font font=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private Thread gameThread;
	private RecordStore recordStore;
	private Image[] sprites;
	private Random random = new Random();
	private Image menuImage;
	/**
	 * Shown centred during the day-clear state.
	 */
	private final String okText = "OK!";
	/**
	 * Caption per day, indexed by level in the caption state; state 8 is only entered from the
	 * level builder, which runs with level 0 to 7, because level 8 leads to the win state instead.
	 */
	private final String[] dayNames = { "1st Day", "2nd Day", "3rd Day",
			"4th Day", "5th Day", "6th Day", "7th Day", "8th Day" };
	private final String failText = "I failed!";
	int textReady;
	int storyPage = 0;
	int textScroll;
	/**
	 * All layout below, including the view size, HUD positions and story text area, is computed
	 * from this fixed 176 by 208 screen.
	 */
	private final int screenWidth = 176;
	private final int screenHeight = 208;
	private final int panelLeft = 80;
	private final int panelTop = 94;
	private final int rowStep = 25;
	private final int spriteOffsetA = 36;
	/**
	 * Board side length; cells run 0 to 34 and wrap, and gridMax is the last index used in edge
	 * checks.
	 */
	private final int gridSize = 35;
	private final int gridMax = 34;
	/**
	 * Used as the random bound when placing boxes, so spawn and respawn cells fall in 0 to 32.
	 */
	private final int gridMaxPrev = 33;
	private final int gridHalf = 32;
	private final int lastRowIndex = 31;
	private final int menuTitleY = 21;
	private final int stepOne = 1;
	private final int stepTwo = 2;
	private final int stepThree = 3;
	private final int stepFour = 4;
	/**
	 * State numbers shared by run, paint and handleInput; several states are drawn once by paint,
	 * which then moves to a companion state that waits for a key (9 to 91, 11 to 111, 120 to 121,
	 * 131 to 132, 31 to 32, 33 to 34).
	 */
	private final int playState = 5;
	private final int stepSix = 6;
	/**
	 * Frames the caption and day-clear screens stay up; stateTimer must exceed it, so each lasts
	 * 16 frames, about 1.6 seconds at 100 ms a frame.
	 */
	private final int fadeFrames = 15;
	private final int aboutState = 120;
	private final int creditsState = 121;
	private final int storyState = 131;
	private final int storyNavState = 132;
	private final int soundMenuState = 11;
	private final int soundOptionState = 111;
	private final int dayClearState = 7;
	private final int captionState = 8;
	private final int winState = 9;
	private final int endState = 91;
	private final int endSpriteState = 92;
	private final int endTextState = 93;
	private final int hudSlot = 15;
	/**
	 * Besides bounding the ten bomb slots in some loops, it is the base of the box heading codes 8
	 * to 11 (maxTicks minus 2 up to plus 1), so changing it shifts the switch cases in run.
	 */
	private final int maxTicks = 10;
	/**
	 * Tile values in grid: 0 is empty and 1 is a wall, the only tile that blocks walking; 4 to 6
	 * are stones worth 1 to 3 points, 7 restores a life, and 2 and 3 are walkable tiles that a
	 * late blast stage can turn into stones.
	 */
	final int tileEmpty = 0;
	final int tileWall = 1;
	final int tileCrateA = 2;
	final int tileCrateB = 3;
	final int tileCrateC = 4;
	final int tileCrateD = 5;
	final int tileCrateE = 6;
	final int tileBombLimit = 5;
	final int dirUp = 0;
	final int dirDown = 1;
	final int dirLeft = 2;
	final int dirRight = 3;
	final int moveNone = 0;
	final int moveStep = 1;
	final int moveMax = 3;
	final int turnLimit = 10;
	final int pickupBase = 4;
	final int pickupLimit = 6;
	final int zeroIndex = 0;
	final int eightSteps = 8;
	final int twentyFour = 24;
	final int pauseState = 25;
	final int twentySeven = 27;
	final int twentyEight = 28;
	final int twentyNine = 29;
	final int baseGoal = 30;
	final int bombSprite = 31;
	final int blastSprite = 33;
	final int seventeenLimit = 17;
	final int menuState = 21;
	final int thirtySix = 36;
	final int separatorSprite = 46;
	final int fortySeven = 47;
	final int backgroundSprite = 48;
	final int fortyNine = 49;
	final int fiftyFour = 54;
	final int menuBarSprite = 55;
	final int fiftySix = 56;
	final int twentyThree = 23;
	final int fiftyEight = 58;
	/**
	 * Board tiles indexed [row][col]; see the tile constants for values.
	 */
	private int[][] grid;
	/**
	 * Player record: 0 column, 1 row, 2 lives (3 at start and the cap), 3 a latch set while a
	 * blast has already hurt him, 4 facing (0 toward higher columns, 1 lower rows, 2 lower
	 * columns, 3 higher rows), 5 invulnerable flag, 6 invulnerable frames left.
	 */
	private int[] player;
	/**
	 * Five enemy boxes: 0 column, 1 row, 2 the stone tile being carried or 0, 3 the sprite index,
	 * which doubles as the heading (8 higher column, 9 lower row, 10 lower column, 11 higher row).
	 */
	private int[][] boxes;
	private int[][] bombs;
	/**
	 * Per-frame list of sprites to draw with a shadow: 0 sprite index, 1 x, 2 bottom y; six rows
	 * hold the player plus all five boxes.
	 */
	private int[][] drawQueue;
	private int drawCount;
	/**
	 * Holds drawCount indexes into drawQueue sorted by bottom y, so sprites lower on screen are
	 * drawn over higher ones.
	 */
	private int[] drawOrder;
	/**
	 * Number of secret keys matched so far on the main menu; once it equals the code length, every
	 * day ends on its first play frame, until drawing state 1 resets it to 0.
	 */
	private byte secretIndex;
	private int[] secretCode = { -3, -3, -4, -4, -1, -2 };
	/**
	 * Player sprite by lives (row, 0 to 3) and facing (column); paint adds 4 on odd animation
	 * frames, so rows 0 and 1 use sprites 58 to 65, which loadImages loads separately.
	 */
	int[][] spriteIndexA = { { 58, 59, 60, 61 }, { 58, 59, 60, 61 },
			{ 16, 1, 18, 19 }, { 0, 1, 2, 3 } };
	/**
	 * Tile sprite for tiles 1 to 7 (column is tile minus 1) in each animation frame; the second
	 * row swaps tiles 2 and 3 so they alternate during play.
	 */
	int[][] spriteIndexB = { { 24, 25, 26, 27, 28, 29, 30 },
			{ 24, 26, 25, 27, 28, 29, 30 } };
	/**
	 * Highlighted pause entry, 0 resume, 1 menu, 2 quit; the up and down keys wrap it.
	 */
	private int menuCursor;
	/**
	 * Main menu entry 0 to 4, cycled with wrap by the left and right keys.
	 */
	private int menuIndex;
	/**
	 * Frames spent so far in the caption or day-clear state.
	 */
	private int stateTimer;
	/**
	 * Key state written by keyPressed and keyReleased and read by run: lastKey is the latest code,
	 * keyHeld stays true until release, keyPressedFlag asks run to handle lastKey, and keyTimer
	 * spaces out repeats.
	 */
	private int lastKey;
	private boolean keyHeld;
	private int keyTimer;
	private boolean keyPressedFlag;
	/**
	 * Current screen or phase; starts at 0, the splash screen drawn by paint.
	 */
	private int state;
	/**
	 * Zero-based day; finishing a day adds one, and reaching 8 ends the game with the win screen.
	 */
	private int level;
	int introFrames = 0;
	Image loadingImage;
	Image frameImage;
	private boolean soundOn = true;
	private final int spawnLimit = 35;
	private final int spawnDelay = 35;
	private final int wrapCellsX = 17;
	private final int wrapCellsY = 17;
	private int cellWidth = 16;
	private int cellHeight = 16;
	/**
	 * Half-view width in cells: (176-16)>>1 is 80, which divides by 16, so the first branch gives
	 * (176-16)/16 = 10 columns left of the player in a 21-cell row.
	 */
	private int viewCols = ((screenWidth - cellWidth) >> 1) % cellWidth == 0 ? (screenWidth - cellWidth)
			/ cellWidth
			: ((screenWidth - cellWidth) >> 1) / cellWidth + 1;
	/**
	 * Same rule for rows: (208-16)>>1 is 96, divisible by 16, giving 192/16 = 12 rows above the
	 * player out of 25.
	 */
	private int viewRows = ((screenHeight - cellHeight) >> 1) % cellHeight == 0 ? (screenHeight - cellHeight)
			/ cellHeight
			: ((screenHeight - cellHeight) >> 1) / cellHeight + 1;
	private int viewWidthCells = viewCols * 2 + 1;
	private int viewHeightCells = viewRows * 2 + 1;
	/**
	 * Left edge of the drawn tile block: (176 - 16*21)/2 = -80, so drawing starts off screen;
	 * likewise the top is (208 - 16*25)/2 = -96.
	 */
	private int gridOriginX = (screenWidth - cellWidth * viewWidthCells) / 2;
	private int gridOriginY = (screenHeight - cellHeight * viewHeightCells) / 2;
	/**
	 * Screen point where the player is drawn with a bottom-left anchor: x = -80 + 10*16 = 80 and y
	 * = -96 + 12*16 + 16 - 1 = 111.
	 */
	private int boardX = gridOriginX + viewCols * cellWidth;
	private int boardY = gridOriginY + viewRows * cellHeight + cellHeight
			- stepOne;
	private int pendingState;
	/**
	 * Highest day stored in the record store, read each time a day is built.
	 */
	private int hiScore;
	/**
	 * Points gathered this day, compared with goalScore to finish it.
	 */
	private int collectedScore;
	private int goalScore;
	/**
	 * Animation phase 0 or 1; it flips on every second play frame because blinkParity flips each
	 * frame.
	 */
	private int frameParity = 0;
	private int blinkParity;
	/**
	 * Frames until the boxes take their next step.
	 */
	private int moveCooldown;
	private int blockedFlag = 0;
	/**
	 * Digits filled by setScoreDigits: 0 units, 1 tens, 2 hundreds (0 or 1), 3 the value below
	 * 100.
	 */
	private int[] scoreDigits;
	private int pickupFlag = 0;
	/**
	 * Toggles while the player is invulnerable so he is drawn only on every other frame.
	 */
	private int blinkFlag = 0;
	/**
	 * Nonzero once lives reach 0; movement and bombs stop, boxes all wander, and any handled key
	 * returns to the menu.
	 */
	private int gameOver;
	private int viewRow;
	private int viewCol;
	/**
	 * Set by run when the goal is reached; paint reads it after drawing the frame and switches to
	 * the day-clear state.
	 */
	private boolean levelDone;
	private int menuSlide;
	private byte[] hitData = { 2, 74, 58, 64, 4, 0, 11, 30, 78, -123, -32, 78,
			-123, -32, 0 };
	private byte[] chimeData = { 2, 74, 58, 64, 4, 0, 9, 28, -126, 53, 43, 80, 0 };
	/**
	 * Sounds built from the byte arrays above; playSound uses hitSound for track 0 and chimeSound
	 * for anything else.
	 */
	private Sound hitSound = new Sound(hitData, 1);
	private Sound chimeSound = new Sound(chimeData, 1);

	/**
	 * Wrapped lines of the current story page and how many are in use, filled by wrapText and read
	 * by drawText and by the scroll check in handleInput.
	 */
	StringBuffer[] textLines = null;
	int lineCount = 0;

	/**
	 * Keeps the owning midlet so the quit entries can call its exit method.
	 */
	public BoneGameCanvas(Aden midlet) {
		this.midlet = midlet;
	}

	/**
	 * Allocates the game arrays and loads every sprite; run calls it from state 2, and the states
	 * after it index these arrays and sprites, so they rely on it having run.
	 */
	private void initArrays() {
		player = new int[7];
		grid = new int[gridSize][gridSize];
		// Five boxes with four values each; the box loops throughout hard-code 5.
		boxes = new int[5][4];
		// Each of the 10 bomb slots holds x, y (-1 while free), exploding flag, blast stage 0..2,
		// and two chain flags.
		bombs = new int[10][6];
		scoreDigits = new int[4];
		drawOrder = new int[6];
		// Six queue rows: one for the player and one per box.
		drawQueue = new int[6][3];
		loadImages(fiftyEight);
	}

	/**
	 * Rebuilds both sounds, which stopGame releases, and starts a fresh thread; an older loop
	 * exits because gameThread no longer names it.
	 */
	public final void startGame() {
		hitSound = new Sound(hitData, 1);
		chimeSound = new Sound(chimeData, 1);
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Clearing gameThread makes the run loop stop at its next check.
	 */
	public final void stopGame() {
		hitSound = null;
		chimeSound = null;
		gameThread = null;
	}

	/**
	 * Game loop: each pass updates the current state, repaints and waits for paint, handles at
	 * most one key, then sleeps for the rest of a 100 ms frame.
	 */
	public final void run() {
		// Kept outside the loop so a box blocked while fleeing carries its new heading into the
		// wander step for that same box; the wander step clears it.
		int turnFlag = 0;
		try {
			// Runs until stopGame clears gameThread or a later startGame replaces it.
			while (gameThread == Thread.currentThread()) {
				long frameStart = currentTimeMillis();

				switch (state) {
				// Back at the menu the day restarts from 0; paint for the same state draws the
				// menu and moves on.
				case stepOne:
					level = zeroIndex;
					break;
				// Draws the loading screen and waits for it first, because initArrays loads every
				// sprite before anything else can be drawn.
				case stepTwo:
					repaint();
					serviceRepaints();
					initArrays();
					// Paint shows the image for state 31 and moves to 32, which waits for a key.
					state = 31;
					loadingImage = null;
					break;
				// Builds a new day: resets the player and board, spawns boxes, clears bombs, then
				// hands over to the caption.
				case stepThree: {
					// The stored value is the highest day reached; saveScore writes level only
					// when it is greater, e.g. stored 2 and level 3 writes 3.
					hiScore = loadScore();
					saveScore(level, hiScore);
					pendingState = 32;
					blinkFlag = 0;
					pickupFlag = 0;
					levelDone = false;
					gameOver = 0;
					moveCooldown = 0;
					// The player starts at the board centre (17,17) with 3 lives, a random facing
					// and no invulnerability.
					player[0] = seventeenLimit;
					player[1] = seventeenLimit;
					player[2] = pickupBase * stepOne - stepOne;
					player[3] = 0;
					player[4] = randomInt(pickupBase * stepOne);
					player[5] = 0;
					player[6] = 0;
					collectedScore = zeroIndex;
					// Running weight of stones placed: each stone tile t adds t-1, that is 3 to 5.
					int filled = zeroIndex;
					for (int row = zeroIndex; row < gridSize; row++) {
						for (int col = zeroIndex; col < gridSize; col++) {
							// Until the weight reaches 50 plus 10 per day, a cell gets
							// randomInt(7) only when randomInt(10) is 9 (9/9 = 1, smaller values
							// give 0), so about one cell in ten draws a tile 0 to 6.
							if (filled < baseGoal + 10 * level + 20) {
								grid[row][col] = randomInt(7) * (randomInt(10) / 9);
								if (grid[row][col] >= pickupBase * stepOne
										&& grid[row][col] <= pickupLimit * stepOne) {
									filled += (grid[row][col] - stepOne);
								}
							} else {
								// Past the threshold only tiles 0 to 3 appear, nonzero only when
								// all three randomInt(2) factors are 1, so no more stones are
								// placed.
								grid[row][col] = randomInt(pickupBase * stepOne)
										* randomInt(2) * randomInt(2) * randomInt(2);
								if (row == player[1] && col == player[0]) {
									grid[row][col] = zeroIndex;
								}
							}
						}
					}
					// The only extra-life tile a new day gets.
					grid[3][3] = 7;
					// Clears the start cell whatever the first branch put there, so the player
					// never starts on a wall or stone.
					grid[player[1]][player[0]] = 0;
					// The goal grows by 10 per day: 30 on the first day, 100 on the eighth.
					goalScore = baseGoal + 10 * level;
					for (int box = zeroIndex; box < 5; box++) {
						// Boxes spawn in 0 to 32 on a cell that is neither a wall nor the
						// player's; the loop retries until both hold.
						boxes[box][0] = randomInt(gridMaxPrev);
						boxes[box][1] = randomInt(gridMaxPrev);
						while (grid[boxes[box][1]][boxes[box][0]] == tileWall
								|| (boxes[box][0] == player[0] && boxes[box][1] == player[1])) {
							boxes[box][0] = randomInt(gridMaxPrev);
							boxes[box][1] = randomInt(gridMaxPrev);
						}
						boxes[box][2] = 0;
						// Random starting heading and sprite, 8 to 11.
						boxes[box][3] = randomInt(pickupBase * stepOne) + eightSteps;
					}
					// All ten bomb slots are marked free with -1 coordinates and cleared flags.
					for (int bomb = 0; bomb < 10; bomb++) {
						bombs[bomb][0] = -1;
						bombs[bomb][1] = -1;
						bombs[bomb][2] = 0;
						bombs[bomb][3] = 0;
						bombs[bomb][4] = 0;
						bombs[bomb][5] = 0;
					}
					state = captionState;
					stateTimer = 0;
					break;
				}
				// One play tick: check for the day's end, count down invulnerability, pull far
				// boxes back, free far bombs, then every 15 frames move the boxes.
				case playState:
					// A finished day bumps level here; serviceRepaints below lets paint switch to
					// state 7 before the next pass, so the increment is not repeated.
					if (collectedScore >= goalScore
							|| secretIndex == secretCode.length) {
						levelDone = true;
						level += stepOne;
						stateTimer = zeroIndex;
					}
					// The countdown runs only while invulnerable; with player[6] set to 10 it
					// lasts 10 frames, about one second.
					if (player[5] == stepOne && --player[6] <= 0) {
						player[5] = 0;
					}
					// boxes that drift too far from the player are moved back near him
					for (int box = zeroIndex; box < 5; box++) {
						// More than 8 columns away: a carried stone is dropped back on the box's
						// cell, then the box jumps 5 columns to a random side of the player on its
						// own row.
						if (isFarApart(boxes[box][0], player[0], eightSteps)) {
							if (boxes[box][2] != 0) {
								grid[boxes[box][1]][boxes[box][0]] = boxes[box][2];
								boxes[box][2] = 0;
							}
							// Side of the player, -1 or 1, chosen at random.
							int dir = (randomInt(2) == 0) ? -1 : 1;
							boxes[box][0] = wrapIndex(player[0] + dir
									* (5 * stepOne));
							// If that lands on a wall, the box tries cells 4 to 6 away on both
							// axes, on the same side, until one is not a wall.
							while (grid[boxes[box][1]][boxes[box][0]] == tileWall) {
								boxes[box][0] = wrapIndex(player[0]
										+ dir
										* (pickupBase * stepOne + randomInt(3)));
								boxes[box][1] = wrapIndex(player[1]
										+ dir
										* (pickupBase * stepOne + randomInt(3)));
							}
						} else if (isFarApart(boxes[box][1], player[1],
								eightSteps)) {
							// Same recentring for boxes more than 8 rows away, moving them 5 rows
							// off the player instead.
							if (boxes[box][2] != 0) {
								grid[boxes[box][1]][boxes[box][0]] = boxes[box][2];
								boxes[box][2] = 0;
							}
							int dir = (randomInt(2) == 0) ? -1 : 1;
							boxes[box][1] = wrapIndex(player[1] + dir
									* (5 * stepOne));
							while (grid[boxes[box][1]][boxes[box][0]] == tileWall) {
								boxes[box][0] = wrapIndex(player[0]
										+ dir
										* (pickupBase * stepOne + randomInt(3)));
								boxes[box][1] = wrapIndex(player[1]
										+ dir
										* (pickupBase * stepOne + randomInt(3)));
							}
						}
					}
					for (int bomb = zeroIndex; bomb < 10; bomb++) {
						// A slot is freed when its column is more than 10 away, or when its row is
						// more than 10 away and bombs[4] is 0; freed slots are reused by
						// placeBomb.
						if (isFarApart(bombs[bomb][0], player[0],
								maxTicks * stepOne)
								|| isFarApart(bombs[bomb][1], player[1],
										maxTicks * stepOne)
								&& bombs[bomb][4] == 0) {
							bombs[bomb][0] = -1;
							bombs[bomb][1] = -1;
						}
					}
					// Boxes step only when the cooldown is 0; it is set to 15 and the decrement
					// below runs in the same pass, so steps come every 15 frames, about 1.5
					// seconds.
					if (moveCooldown == 0) {
						moveCooldown = 15;
						for (int box = zeroIndex; box < 5; box++) {
							// Cleared per box so one box's blocked wander does not stop the next.
							blockedFlag = 0;
							if (gameOver == 0) {
								// near boxes chase the player, or run away while carrying a stone
								if (!isFarApart(boxes[box][0], player[0], pickupBase * stepOne)
										&& !isFarApart(boxes[box][1], player[1], pickupBase * stepOne)
										&& boxes[box][2] == 0) {
									// Chasing along a shared row: isMovingForward tells whether
									// the player lies toward higher columns across the wrap, and
									// the box steps one cell that way unless a wall or another box
									// is there.
									if (player[1] == boxes[box][1]) {
										if (isMovingForward(player[0], boxes[box][0])) {
											boxes[box][3] = eightSteps;
											// At the last column the step wraps to column 0,
											// checked on the wrapped cell.
											if (boxes[box][0] < gridMax) {
												if (grid[boxes[box][1]][boxes[box][0] + stepOne] != tileWall
														&& !isBoxAt(boxes[box][1], boxes[box][0] + stepOne)) {
													boxes[box][0] += stepOne;
												}
											} else if (grid[wrapIndex(boxes[box][1])][wrapIndex(boxes[box][0] + stepOne)] != tileWall
													&& !isBoxAt(wrapIndex(boxes[box][1]),
															wrapIndex(boxes[box][0] + stepOne))) {
												boxes[box][0] = zeroIndex;
											}
										} else {
											// Heading 10, toward lower columns.
											boxes[box][3] = maxTicks * stepOne;
											if (boxes[box][0] > 0) {
												if (grid[boxes[box][1]][boxes[box][0] - stepOne] != tileWall
														&& !isBoxAt(boxes[box][1], boxes[box][0] - stepOne)) {
													boxes[box][0] -= stepOne;
												}
											} else if (grid[wrapIndex(boxes[box][1])][wrapIndex(boxes[box][0] - stepOne)] != tileWall
													&& !isBoxAt(wrapIndex(boxes[box][1]),
															wrapIndex(boxes[box][0] - stepOne))) {
												boxes[box][0] = gridMax;
											}
										}
									} else if (player[0] == boxes[box][0]) {
										if (isMovingForward(player[1], boxes[box][1])) {
											boxes[box][3] = maxTicks * stepOne + stepOne;
											if (boxes[box][1] < gridMax) {
												if (grid[boxes[box][1] + stepOne][boxes[box][0]] != tileWall
														&& !isBoxAt(boxes[box][1] + stepOne, boxes[box][0])) {
													boxes[box][1] += stepOne;
												}
											} else if (grid[wrapIndex(boxes[box][1] + stepOne)][wrapIndex(boxes[box][0])] != tileWall
													&& !isBoxAt(wrapIndex(boxes[box][1] + stepOne),
															wrapIndex(boxes[box][0]))) {
												boxes[box][1] = 0;
											}
										} else {
											boxes[box][3] = maxTicks * stepOne - stepOne;
											if (boxes[box][1] > 0) {
												if (grid[boxes[box][1] - stepOne][boxes[box][0]] != tileWall
														&& !isBoxAt(boxes[box][1] - stepOne, boxes[box][0])) {
													boxes[box][1] -= stepOne;
												}
											} else if (grid[wrapIndex(boxes[box][1] - stepOne)][wrapIndex(boxes[box][0])] != tileWall
													&& !isBoxAt(wrapIndex(boxes[box][1] - stepOne),
															wrapIndex(boxes[box][0]))) {
												boxes[box][1] = gridMax;
											}
										}
									}
								} else if (!isFarApart(boxes[box][0], player[0], pickupBase * stepOne)
										&& !isFarApart(boxes[box][1], player[1], pickupBase * stepOne)
										&& boxes[box][2] != 0) {
									// A box carrying a stone near the player flees along a shared
									// row or column, stepping away from him instead of toward him.
									if (player[1] == boxes[box][1]) {
										if (isMovingForward(player[0], boxes[box][0])) {
											boxes[box][3] = maxTicks * stepOne;
											if (boxes[box][0] > 0) {
												if (grid[boxes[box][1]][boxes[box][0] - stepOne] != tileWall
														&& !isBoxAt(boxes[box][1], boxes[box][0] - stepOne)) {
													boxes[box][0] -= stepOne;
												} else {
													// Blocked while fleeing: turnFlag makes the wander
													// step below run with a perpendicular heading, 9 or
													// 11, chosen at random.
													turnFlag = 1;
													boxes[box][3] = maxTicks * stepOne - 1
															+ randomInt(2) * stepTwo;
												}
											} else if (boxes[box][0] == 0
													&& grid[wrapIndex(boxes[box][1])][wrapIndex(boxes[box][0] - stepOne)] != tileWall
													&& !isBoxAt(wrapIndex(boxes[box][1]),
															wrapIndex(boxes[box][0] - stepOne))) {
												boxes[box][0] = gridMax;
											}
										} else {
											boxes[box][3] = eightSteps;
											if (boxes[box][0] < gridMax) {
												if (grid[boxes[box][1]][boxes[box][0] + stepOne] != tileWall
														&& !isBoxAt(boxes[box][1], boxes[box][0] + stepOne)) {
													boxes[box][0] += stepOne;
												} else {
													turnFlag = 1;
													boxes[box][3] = maxTicks * stepOne - 1
															+ randomInt(2) * stepTwo;
												}
											} else if (boxes[box][0] == gridMax
													&& grid[wrapIndex(boxes[box][1])][wrapIndex(boxes[box][0] + stepOne)] != tileWall
													&& !isBoxAt(wrapIndex(boxes[box][1]),
															wrapIndex(boxes[box][0] + stepOne))) {
												boxes[box][0] = 0;
											}
										}
									} else if (player[0] == boxes[box][0]) {
										if (isMovingForward(player[1], boxes[box][1])) {
											boxes[box][3] = maxTicks * stepOne - stepOne;
											if (boxes[box][1] > 0) {
												if (grid[boxes[box][1] - stepOne][boxes[box][0]] != tileWall
														&& !isBoxAt(boxes[box][1] - stepOne, boxes[box][0])) {
													boxes[box][1] -= stepOne;
												} else {
													// Blocked while fleeing in a column: perpendicular
													// heading 8 or 10.
													turnFlag = 1;
													boxes[box][3] = maxTicks * stepOne - stepTwo
															+ randomInt(2) * stepTwo;
												}
											} else if (boxes[box][1] == 0
													&& grid[wrapIndex(boxes[box][1] - stepOne)][wrapIndex(boxes[box][0])] != tileWall
													&& !isBoxAt(wrapIndex(boxes[box][1] - stepOne),
															boxes[box][0])) {
												boxes[box][1] = gridMax;
											}
										} else {
											boxes[box][3] = maxTicks * stepOne + stepOne;
											if (boxes[box][1] < gridMax) {
												if (grid[boxes[box][1] + stepOne][boxes[box][0]] != tileWall
														&& !isBoxAt(boxes[box][1] + stepOne, boxes[box][0])) {
													boxes[box][1] += stepOne;
												} else {
													turnFlag = 1;
													boxes[box][3] = maxTicks * stepOne - stepTwo
															+ randomInt(2) * stepTwo;
												}
											} else if (boxes[box][1] == gridMax
													&& grid[wrapIndex(boxes[box][1] + stepOne)][wrapIndex(boxes[box][0])] != tileWall
													&& !isBoxAt(wrapIndex(boxes[box][1] + stepOne),
															wrapIndex(boxes[box][0]))) {
												boxes[box][1] = zeroIndex;
											}
										}
									}
								}
							}
							// otherwise wander in a random direction
							if ((isFarApart(boxes[box][0], player[0], pickupBase * stepOne)
									|| isFarApart(boxes[box][1], player[1], pickupBase * stepOne))
									&& boxes[box][2] == 0
									|| (boxes[box][0] != player[0] && boxes[box][1] != player[1] && boxes[box][2] == 0)
									|| turnFlag == 1 || gameOver == stepOne) {
								// Reached also for every box after a game over; a fresh random
								// heading 8 to 11 is drawn unless a blocked flee already set one.
								if (turnFlag == 0) {
									boxes[box][3] = randomInt(pickupBase * stepOne)
											+ maxTicks * stepOne - stepTwo;
								}
								turnFlag = 0;
								int dir = boxes[box][3];
								// Each heading moves one cell inside the board, without wrapping,
								// when that cell is not a wall and no other box stands there.
								switch (dir) {
								case maxTicks * stepOne - stepTwo:
									if (boxes[box][0] < gridMax
											&& grid[boxes[box][1]][boxes[box][0] + stepOne] != tileWall) {
										for (int other = 0; other < 5; other += stepOne) {
											if (other != box
													&& boxes[box][0] + stepOne == boxes[other][0]
													&& boxes[box][1] == boxes[other][1]) {
												blockedFlag = 1;
											}
										}
										if (blockedFlag == 0) {
											boxes[box][0] += stepOne;
										}
									}
									break;
								case maxTicks * stepOne - stepOne:
									if (boxes[box][1] > 0
											&& grid[boxes[box][1] - stepOne][boxes[box][0]] != tileWall) {
										for (int other = 0; other < 5; other += stepOne) {
											if (other != box && boxes[box][0] == boxes[other][0]
													&& boxes[box][1] - 1 == boxes[other][1]) {
												blockedFlag = 1;
											}
										}
										if (blockedFlag == 0) {
											boxes[box][1] -= stepOne;
										}
									}
									break;
								case maxTicks * stepOne:
									if (boxes[box][0] > 0
											&& grid[boxes[box][1]][boxes[box][0] - stepOne] != tileWall) {
										for (int other = 0; other < 5; other += stepOne) {
											if (other != box
													&& boxes[box][0] - 1 == boxes[other][0]
													&& boxes[box][1] == boxes[other][1]) {
												blockedFlag = 1;
											}
										}
										if (blockedFlag == 0) {
											boxes[box][0] -= stepOne;
										}
									}
									break;
								case maxTicks * stepOne + stepOne:
									if (boxes[box][1] < gridMax
											&& grid[boxes[box][1] + stepOne][boxes[box][0]] != tileWall) {
										for (int other = 0; other < 5; other += stepOne) {
											if (other != box && boxes[box][0] == boxes[other][0]
													&& boxes[box][1] + 1 == boxes[other][1]) {
												blockedFlag = 1;
											}
										}
										if (blockedFlag == 0) {
											boxes[box][1] += stepOne;
										}
									}
									break;
								default:
									break;
								}
							}
							// A box standing on an untriggered bomb sets it off: flags 2, 4 and 5
							// go to 1, and only the first matching slot is used.
							int slot = zeroIndex;
							while (true) {
								if (slot >= 10) {
									break;
								}
								if (boxes[box][0] == bombs[slot][0]
										&& boxes[box][1] == bombs[slot][1]
										&& bombs[slot][2] == 0 && bombs[slot][4] == 0
										&& bombs[slot][5] == 0) {
									bombs[slot][2] = stepOne;
									bombs[slot][4] = stepOne;
									bombs[slot][5] = stepOne;
									playSound(0);
									break;
								}
								slot++;
							}
							// A box on the player's cell costs a life unless he is already
							// invulnerable, then gives him 10 frames of invulnerability.
							if (gameOver == 0 && player[0] == boxes[box][0]
									&& player[1] == boxes[box][1] && player[5] == 0) {
								player[2]--;
								player[5] = stepOne;
								player[6] = 10;
								playSound(0);
							}
							// An empty-handed box picks up a stone tile 4 to 6 under it, removing
							// it from the board; extra-life tiles are left.
							if (grid[boxes[box][1]][boxes[box][0]] >= pickupBase * stepOne
									&& grid[boxes[box][1]][boxes[box][0]] <= pickupLimit * stepOne
									&& boxes[box][2] == 0) {
								boxes[box][2] = grid[boxes[box][1]][boxes[box][0]];
								grid[boxes[box][1]][boxes[box][0]] = zeroIndex;
							}
						}
					}
					if (moveCooldown > 0) {
						moveCooldown--;
					}
					break;
				// After 16 frames the next day is built, or once level reaches 8 the win screen is
				// shown and 8 is saved if higher than the stored best.
				case dayClearState:
					stateTimer += stepOne;
					if (stateTimer > fadeFrames) {
						state = stepThree;
						if (level >= eightSteps) {
							state = winState;
							saveScore(eightSteps, hiScore);
						}
					}
					break;
				// The caption shows the board frozen for 16 frames before play starts.
				case captionState:
					stateTimer += stepOne;
					if (stateTimer > fadeFrames) {
						state = playState;
					}
					break;
				default:
					break;
				}
				// serviceRepaints waits for paint, so state changes made in paint are seen before
				// input is handled.
				repaint();
				serviceRepaints();
				// At most one key per frame, then a 4-frame pause: a held key handled at frame N
				// sets keyTimer to 4, which counts 3, 2, 1, 0, so the next repeat comes at frame
				// N+4.
				if (keyPressedFlag && keyTimer == 0) {
					keyTimer = pickupBase * stepOne;
					handleInput();
				}
				// The flag is read above before it is cleared here, so a tap released within one
				// frame is still handled once.
				if (!keyHeld) {
					keyPressedFlag = false;
				}
				if (keyTimer > 0) {
					keyTimer--;
				}
				// Keeps frames near 100 ms; a frame that took longer gets no sleep.
				long elapsed = currentTimeMillis() - frameStart;
				if (elapsed < 100L) {
					Thread.sleep(100L - elapsed);
				}

			}
		} catch (Exception e) {
			// Any exception ends the loop and the game stops updating.
			System.out.println("run error" + e);
		}
	}

	/**
	 * Splits s into lines at most 160 pixels wide in the canvas font, one character at a time;
	 * when a character would overflow it breaks at a space, before a digit or punctuation, or by
	 * moving letters down with a hyphen. Results go to textLines, which holds 20 lines.
	 */
	void wrapText(String s) {
		int maxWidth = 160;
		int currLine = 0;
		int lineWidth = 0;
		this.textLines = new StringBuffer[20];
		this.textLines[currLine] = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			System.out.println("ll " + lineWidth);
			System.out.println(s.substring(i, i + 1));
			// Only an overflowing character causes a break; otherwise it is appended to the
			// current line.
			if (lineWidth + this.font.stringWidth(s.substring(i, i + 1)) > maxWidth) {
				// A space at the break is dropped and the new line starts empty.
				if (" ".equals(s.substring(i, i + 1))) {
					currLine++;
					lineWidth = 0;
					this.textLines[currLine] = new StringBuffer();
				} else if (s.substring(i, i + 1).charAt(0) < 'A') {
					currLine++;
					this.textLines[currLine] = new StringBuffer();
					this.textLines[currLine].append(s.substring(i, i + 1));
					lineWidth = this.font.stringWidth(s.substring(i, i + 1));
				} else if (s.substring(i - 1, i) == " "
						|| s.substring(i - 1, i).charAt(0) < 'A') {
					// Insert new line
					currLine++;
					// The previous character sorts below 'A', space included, so the current
					// letter simply begins the new line.
					this.textLines[currLine] = new StringBuffer();
					this.textLines[currLine].append(s.substring(i, i + 1));
					lineWidth = this.font.stringWidth(s.substring(i, i + 1));
				} else if (s.substring(i - 2, i - 1) == " "
						|| s.substring(i - 2, i - 1).charAt(0) < 'A') {
					// Two characters back is below 'A', so the previous letter would stand alone:
					// it is removed and moved with the current one to the new line.
					this.textLines[currLine].delete(
							this.textLines[currLine].length() - 1,
							this.textLines[currLine].length());
					currLine++;
					this.textLines[currLine] = new StringBuffer();
					this.textLines[currLine].append(s.substring(i - 1, i));
					this.textLines[currLine].append(s.substring(i, i + 1));
					lineWidth = this.font.stringWidth(s.substring(i - 1, i))
							+ this.font.stringWidth(s.substring(i, i + 1));
				} else {
					// Insert hyphenated word
					this.textLines[currLine].delete(
							this.textLines[currLine].length() - 1,
							this.textLines[currLine].length());
					// The last letter becomes a hyphen and moves down with the current one, e.g.
					// overflowing at the 'd' of "word" gives "wo-" and then "rd".
					this.textLines[currLine].append('-');
					currLine++;
					this.textLines[currLine] = new StringBuffer();
					this.textLines[currLine].append(s.substring(i - 1, i));
					this.textLines[currLine].append(s.substring(i, i + 1));
					lineWidth = this.font.stringWidth(s.substring(i - 1, i))
							+ this.font.stringWidth(s.substring(i, i + 1));
				}
			} else {
				lineWidth += this.font.stringWidth(s.substring(i, i + 1));
				this.textLines[currLine].append(s.substring(i, i + 1));
			}
		}
		// Counts every line begun, including a last one left empty.
		this.lineCount = currLine + 1;
	}

	/**
	 * Top-left map cell of the view, viewCols columns and viewRows rows before the player with
	 * wrap; e.g. a player at column 3 gives 3 - 10 + 35 = 28.
	 */
	void updateViewOffset() {
		viewCol = (player[0] - viewCols < 0) ? (player[0] - viewCols + gridSize)
				: (player[0] - viewCols);
		viewRow = (player[1] - viewRows < 0) ? (player[1] - viewRows + gridSize)
				: (player[1] - viewRows);
	}

	/**
	 * Exchange sort of drawOrder by bottom y ascending over at most six entries, so sprites nearer
	 * the bottom of the screen come last and are drawn on top.
	 */
	void sortDrawOrder() {
		for (int i = zeroIndex; i < drawCount; i++) {
			drawOrder[i] = i;
		}
		int swap = 0;
		for (int i = zeroIndex; i < drawCount; i++) {
			for (int j = i + stepOne; j < drawCount; j++) {
				if (drawQueue[drawOrder[i]][2] > drawQueue[drawOrder[j]][2]) {
					swap = drawOrder[i];
					drawOrder[i] = drawOrder[j];
					drawOrder[j] = swap;
				}
			}
		}
	}

	/**
	 * Draws the current state and also advances states that need only one drawing; in play it runs
	 * explosions and sets the game-over and day-clear transitions.
	 */
	protected final void paint(Graphics graphics) {
		int mapRow = viewRow;
		int mapCol = viewCol;
		int drawXBase = gridOriginX;
		int drawYBase = gridOriginY + cellHeight - stepOne;
		try {
			graphics.setFont(font);

			switch (state) {
			// Splash screen: drawn once, then state 2 loads resources.
			case 0:
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.drawImage(loadImage("gt"), screenWidth / 2,
						screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				state = stepTwo;
				introFrames += stepOne;

				break;
			// Menu backdrop drawn once; state 21 then draws only the caption bar on top. Also
			// resets the secret key progress.
			case stepOne:
				level = zeroIndex;
				menuImage = loadImage("menu");
				graphics.drawImage(menuImage, 0, 0,
						Graphics.LEFT | Graphics.TOP);
				menuImage = null;
				secretIndex = 0;
				state = menuState;
				menuSlide = zeroIndex;
				break;

			// Loads the loading image on first draw; run clears it after initArrays.
			case stepTwo:
				if (loadingImage == null) {
					loadingImage = loadImage("loading");
				}
				graphics.drawImage(loadingImage, screenWidth / 2,
						screenHeight - 50, Graphics.HCENTER | Graphics.TOP);
				break;
			// Play frame: tiles, then player and nearby boxes with shadows, bombs, explosions,
			// then the HUD.
			case playState: {
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.drawImage(sprites[backgroundSprite], zeroIndex, zeroIndex,
						Graphics.TOP | Graphics.LEFT);
				// The view is recomputed from the player every frame.
				viewRow = zeroIndex;
				viewCol = zeroIndex;
				updateViewOffset();
				mapRow = viewRow;
				mapCol = viewCol;
				drawXBase = gridOriginX;
				drawYBase = gridOriginY + cellHeight - stepOne;
				for (int i = zeroIndex; i < viewHeightCells; i++) {
					int drawX = gridOriginX;
					int col = viewCol;
					for (int j = 0; j < viewWidthCells; j++) {
						// Tiles 1 to 7 drawn in the current animation frame; empty cells show the
						// background.
						if (grid[mapRow][col] != 0 && grid[mapRow][col] <= 7) {
							graphics.drawImage(
									sprites[spriteIndexB[frameParity][grid[mapRow][col] - 1]],
									drawX, drawYBase,
									Graphics.BOTTOM | Graphics.LEFT);
						}
						col += stepOne;
						if (col >= gridSize) {
							col = 0;
						}
						drawX += cellWidth;
					}
					mapRow += stepOne;
					if (mapRow >= gridSize) {
						mapRow = 0;
					}
					drawYBase += cellHeight;
				}
				drawCount = 0;
				// blinkParity flips each frame and also picks the bomb sprite; frameParity flips
				// on every second frame.
				blinkParity ^= stepOne;
				if (blinkParity == stepOne) {
					frameParity ^= stepOne;
				}
				if (gameOver == 0) {
					// While invulnerable, blinkFlag alternates so the player is queued only on
					// every other frame.
					if (player[5] == 0) {
						drawQueue[drawCount][0] = spriteIndexA[player[2]][player[4]]
								+ frameParity * pickupBase * stepOne;
						drawQueue[drawCount][1] = boardX;
						drawQueue[drawCount][2] = boardY;
						drawCount++;
					} else if (blinkFlag == stepOne) {
						drawQueue[drawCount][0] = spriteIndexA[player[2]][player[4]]
								+ frameParity * pickupBase * stepOne;
						drawQueue[drawCount][1] = boardX;
						drawQueue[drawCount][2] = boardY;
						drawCount++;
						blinkFlag = 0;
					} else {
						blinkFlag = stepOne;
					}
				}
				// Boxes within the half view on both axes are queued at their wrapped offset from
				// the player, e.g. a box 3 columns right is drawn at x 80 + 48 = 128.
				for (int i = zeroIndex; i < 5; i++) {
					if (!isFarApart(boxes[i][0], player[0], viewCols)
							&& !isFarApart(boxes[i][1], player[1], viewRows)) {
						drawQueue[drawCount][0] = boxes[i][3]
								+ frameParity * pickupBase * stepOne;
						drawQueue[drawCount][1] = boardX
								+ wrappedDelta(player[0], boxes[i][0])
								* cellWidth;
						drawQueue[drawCount][2] = boardY
								+ wrappedDelta(player[1], boxes[i][1])
								* cellHeight;
						drawCount++;
					}
				}
				sortDrawOrder();
				for (int i = zeroIndex; i < drawCount; i++) {
					// Sprite 17 is drawn one pixel lower under each queued sprite, before the
					// sprite itself.
					graphics.drawImage(sprites[17],
							drawQueue[drawOrder[i]][1],
							drawQueue[drawOrder[i]][2] + stepOne,
							Graphics.BOTTOM | Graphics.LEFT);
					graphics.drawImage(sprites[drawQueue[drawOrder[i]][0]],
							drawQueue[drawOrder[i]][1],
							drawQueue[drawOrder[i]][2],
							Graphics.BOTTOM | Graphics.LEFT);
				}
				// Untriggered bombs in view blink between sprites 31 and 32; free slots holding -1
				// are skipped by the non-negative column test.
				for (int i = zeroIndex; i < maxTicks * stepOne; i++) {
					if (!isFarApart(bombs[i][0], player[0], viewCols)
							&& !isFarApart(bombs[i][1], player[1], viewRows)
							&& bombs[i][2] == 0 && bombs[i][0] >= 0) {
						graphics.drawImage(sprites[bombSprite + blinkParity],
								boardX + wrappedDelta(player[0], bombs[i][0])
										* cellWidth,
								boardY + wrappedDelta(player[1], bombs[i][1])
										* cellHeight, Graphics.BOTTOM
										| Graphics.LEFT);
					}
				}
				// Blast handling runs inside paint because explodeBomb draws the explosion with
				// this Graphics.
				for (int i = zeroIndex; i < maxTicks * stepOne; i++) {
					if (bombs[i][2] == stepOne)
						explodeBomb(i, graphics);
				}
				// No lives left ends play; the failure text stays until a key is handled.
				if (player[2] <= 0) {
					gameOver = 1;
					graphics.setColor(255, 255, 255);
				}
				if (gameOver != 0) {
					graphics.setColor(0, 0, 255);
					graphics.drawString(failText, screenWidth / 2,
							screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
				}
				// Switches to the day-clear screen once this frame is drawn.
				if (levelDone)
					state = dayClearState;
				break;
			}
			case stepSix:
				graphics.setColor(0);
				graphics.drawString("game over", 30, 30, Graphics.TOP | Graphics.LEFT);
				break;
			// Only the text is drawn, over whatever the last play frame left.
			case dayClearState:
				graphics.setColor(255, 0, 255);
				graphics.drawString(okText,
						(screenWidth - font.stringWidth(okText)) >> 1,
						(screenHeight - font.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
				break;
			// Caption frame: like play but static, using tile sprites 24 to 30 directly and the
			// player sprite by facing alone; boxes carrying a stone use their sprite plus 8, and
			// the day name is shown centred.
			case captionState: {
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.drawImage(sprites[backgroundSprite], zeroIndex, zeroIndex,
						Graphics.TOP | Graphics.LEFT);
				viewRow = zeroIndex;
				viewCol = zeroIndex;
				updateViewOffset();
				mapRow = viewRow;
				mapCol = viewCol;
				drawXBase = gridOriginX;
				drawYBase = gridOriginY + cellHeight - stepOne;
				for (int i = zeroIndex; i < viewHeightCells; i++) {
					int drawX = gridOriginX;
					int col = viewCol;
					for (int j = zeroIndex; j < viewWidthCells; j++) {
						if (grid[mapRow][col] != 0 && grid[mapRow][col] <= 7) {
							graphics.drawImage(sprites[23 + grid[mapRow][col]],
									drawX, drawYBase,
									Graphics.BOTTOM | Graphics.LEFT);
						}
						col += stepOne;
						if (col >= gridSize) {
							col = zeroIndex;
						}
						drawX += cellWidth;
					}
					mapRow += stepOne;
					if (mapRow >= gridSize) {
						mapRow = zeroIndex;
					}
					drawYBase += cellHeight;
				}
				drawCount = zeroIndex;
				if (gameOver == 0) {
					if (player[5] == 0) {
						drawQueue[drawCount][0] = player[4] + frameParity
								* pickupBase * stepOne;
						drawQueue[drawCount][1] = boardX;
						drawQueue[drawCount][2] = boardY;
						drawCount += stepOne;
					} else if (blinkFlag == stepOne) {
						drawQueue[drawCount][0] = player[4] + frameParity
								* pickupBase * stepOne;
						drawQueue[drawCount][1] = boardX;
						drawQueue[drawCount][2] = boardY;
						drawCount += stepOne;
						blinkFlag = zeroIndex;
					} else {
						blinkFlag = stepOne;
					}
				}
				// Only boxes within 4 cells are shown here, while play shows any box in view.
				for (int i = zeroIndex; i < 5; i++) {
					if (!isFarApart(boxes[i][0], player[0], pickupBase * stepOne)
							&& !isFarApart(boxes[i][1], player[1], pickupBase * stepOne)
							&& boxes[i][2] == 0) {
						drawQueue[drawCount][0] = boxes[i][3]
								+ frameParity * pickupBase * stepOne;
						drawQueue[drawCount][1] = boardX
								+ wrappedDelta(player[0], boxes[i][0])
								* cellWidth;
						drawQueue[drawCount][2] = boardY
								+ wrappedDelta(player[1], boxes[i][1])
								* cellHeight;
						drawCount += stepOne;
					} else if (!isFarApart(boxes[i][0], player[0],
							pickupBase * stepOne)
							&& !isFarApart(boxes[i][1], player[1], pickupBase
									* stepOne) && boxes[i][2] != 0) {
						drawQueue[drawCount][0] = boxes[i][3] + eightSteps
								+ frameParity * pickupBase * stepOne;
						drawQueue[drawCount][1] = boardX
								+ wrappedDelta(player[0], boxes[i][0])
								* cellWidth;
						drawQueue[drawCount][2] = boardY
								+ wrappedDelta(player[1], boxes[i][1])
								* cellHeight;
						drawCount += stepOne;
					}
				}
				sortDrawOrder();
				for (int i = zeroIndex; i < drawCount; i++) {
					graphics.drawImage(sprites[17],
							drawQueue[drawOrder[i]][1],
							drawQueue[drawOrder[i]][2] + stepOne,
							Graphics.BOTTOM | Graphics.LEFT);
					graphics.drawImage(sprites[drawQueue[drawOrder[i]][0]],
							drawQueue[drawOrder[i]][1],
							drawQueue[drawOrder[i]][2],
							Graphics.BOTTOM | Graphics.LEFT);
				}
				graphics.setColor(0xffff00);
				graphics.drawString(dayNames[level], screenWidth / 2,
						screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
				break;
			}
			// Ending text; THE END is drawn twice, green then yellow one pixel to the left, and
			// state moves to 91 to wait for any key.
			case winState:
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.setColor(0xff00);
				graphics.drawString("The time to defeat", 38, 35, Graphics.TOP | Graphics.LEFT);
				graphics.drawString("the King of Inferno", 38, 50, Graphics.TOP | Graphics.LEFT);
				graphics.drawString("is coming ......", 38, 65, Graphics.TOP | Graphics.LEFT);
				graphics.drawString("THE END", screenWidth / 2, 140,
						Graphics.HCENTER | Graphics.TOP);
				graphics.setColor(0xffff00);
				graphics.drawString("THE END", 87, 140, Graphics.HCENTER
						| Graphics.TOP);
				state = endState;
				break;
			// This case falls through into soundOptionState on purpose, drawing the options right
			// after the backdrop.
			case soundMenuState:
				menuImage = loadImage("menu");
				graphics.drawImage(menuImage, 0, 0,
						Graphics.LEFT | Graphics.TOP);
				menuImage = null;
				state = soundOptionState;
			case soundOptionState:
				graphics.setColor(0xffff00);
				graphics.drawString("SOUND", (screenWidth - font.stringWidth("SOUND")) >> 1, 40, Graphics.TOP | Graphics.LEFT);
				// The selected option is drawn in red.
				if (soundOn) {
					graphics.setColor(0xff0000);
					graphics.drawString("On", 30, 60, Graphics.TOP | Graphics.LEFT);
					graphics.setColor(0xffffff);
					graphics.drawString("Off", 134, 60, Graphics.TOP | Graphics.LEFT);
				} else {
					graphics.setColor(0xffffff);
					graphics.drawString("On", 30, 60, Graphics.TOP | Graphics.LEFT);
					graphics.setColor(0xff0000);
					graphics.drawString("Off", 134, 60, Graphics.TOP | Graphics.LEFT);
				}
				break;
			// The main menu, where menuIndex 0..4 picks the caption shown.
			case menuState:
				// Caption bar for the highlighted entry, drawn over the backdrop left by state 1.
				graphics.drawImage(sprites[menuBarSprite], screenWidth / 2, 191, Graphics.HCENTER
						| Graphics.TOP);
				graphics.setColor(0xffffff);
				graphics.setFont(Font.getFont(Font.FACE_SYSTEM,
						Font.STYLE_PLAIN, Font.SIZE_SMALL));
				if (menuIndex == 0) {
					graphics.drawString("START", screenWidth / 2, 194, Graphics.HCENTER
							| Graphics.TOP);
				} else if (menuIndex == stepOne) {
					graphics.drawString("SOUND", screenWidth / 2, 194, Graphics.HCENTER
							| Graphics.TOP);
				} else if (menuIndex == stepTwo) {
					graphics.drawString("HELP", screenWidth / 2, 194, Graphics.HCENTER
							| Graphics.TOP);
				} else if (menuIndex == stepThree) {
					graphics.drawString("ABOUT", screenWidth / 2, 194, Graphics.HCENTER
							| Graphics.TOP);
				} else if (menuIndex == stepFour) {
					graphics.drawString("QUIT", screenWidth / 2, 194, Graphics.HCENTER
							| Graphics.TOP);
				}
				break;
			// Pause box drawn over the last frame; the highlighted entry is green.
			case pauseState:
				graphics.setColor(0, 0, 0);
				graphics.fillRect(58, 68, 60, 72);
				if (menuCursor == 0) {
					graphics.setColor(0x00ff00);
				} else {
					graphics.setColor(0xffffff);
				}
				// Shifts the entries 40 pixels down, so they land at y 78, 98 and 118 inside the
				// box.
				graphics.translate(0, 40);
				graphics.drawString("RESUME", screenWidth / 2, 38, Graphics.HCENTER
						| Graphics.TOP);
				if (menuCursor == stepOne) {
					graphics.setColor(0x00ff00);
				} else {
					graphics.setColor(0xffffff);
				}
				graphics.drawString("MENU", screenWidth / 2, 58, Graphics.HCENTER | Graphics.TOP);
				if (menuCursor == stepTwo) {
					graphics.setColor(0x00ff00);
				} else {
					graphics.setColor(0xffffff);
				}
				graphics.drawString("QUIT", screenWidth / 2, 78, Graphics.HCENTER | Graphics.TOP);
				break;
			// Shown once after loading; state 32 then waits for a key to reach the menu.
			case 31:
				menuImage = loadImage("100");
				graphics.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				menuImage = null;
				state = 32;
				break;
			case 33:
				menuImage = loadImage("intr");
				graphics.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				menuImage = null;
				state = 34;
				break;
			// About screen drawn once with an offset of 24, 40; state 121 returns to the menu on
			// the next handled key.
			case aboutState:
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.translate(24, 40);
				graphics.setColor(0x00ff00);
				graphics.drawString("Title", 4, 5, Graphics.LEFT | Graphics.TOP);
				graphics.drawString(":Mr.Bone", 50, 5, Graphics.LEFT | Graphics.TOP);
				graphics.drawString("Version", 4, 20, Graphics.LEFT | Graphics.TOP);
				graphics.drawString(":1.1", 50, 20, Graphics.LEFT | Graphics.TOP);
				graphics.drawString("Producer", 4, 35, Graphics.LEFT | Graphics.TOP);
				graphics.drawString(":Brightfield", 50, 35, Graphics.LEFT | Graphics.TOP);
				graphics.drawString("Publisher", 4, 50, Graphics.LEFT | Graphics.TOP);
				graphics.drawString(":Tallrock", 50, 50, Graphics.LEFT
						| Graphics.TOP);
				graphics.drawString("Copyright Brightfield Ltd 2004",
						64, 95, Graphics.HCENTER | Graphics.TOP);
				graphics.drawString("All Rights Reserved", 64, 110,
						Graphics.HCENTER | Graphics.TOP);
				state = creditsState;
				break;
			case storyState:
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.setColor(0xffffff);
				// Wraps the page text only when textReady is 0; handleInput clears it whenever the
				// page or scroll changes.
				if (textReady == 0) {
					if (storyPage == 0) {
						wrapText("Hi,my friends.My name is Bone.I just escaped from the hell.I am not ordinary bone because I was the chamberlain of the King of Inferno.The other day I heard that he would kill all the human beings and govern the whole world.Thinking of my past human life and my current human friends,I stole all the magic stones from his magic altar.However,I lost them on my way...I must go back to look for them and bring them back to stop his evil plan!");
						textReady = stepOne;
					} else if (storyPage == stepOne) {
						wrapText("Mr.Bone must collect as many the three kinds of the magic stones as possible,ward off the chase from the little devils,defend him by grenades,and bomb out the hidden treasure.The goal of this game is to defeat the flunkies of the King of Inferno and gain the required scores!Key 2-Up;Key 8-Down;Key 4-Left;Key 6-Right;Key 5-Bomb.");
						textReady = 1;
					}

				}
				// Pages 0 and 1 are text; page 2 shows an image loaded once and kept in menuImage.
				if (storyPage < 2) {
					drawText(graphics, 6);
				} else {
					if (menuImage == null)
						menuImage = loadImage("score");
					graphics.drawImage(menuImage, 88, 7, Graphics.HCENTER | Graphics.TOP);
				}
				// Two small triangles, pointing up at the top and down at the bottom, each five
				// lines widening one pixel per side.
				for (int i = zeroIndex; i < 5; i++) {
					graphics.drawLine(88 - i, 2 + i, 88 + i, 2 + i);
				}
				for (int i = zeroIndex; i < 5; i++) {
					graphics.drawLine(88 - i, 193 - i, 88 + i, 193 - i);
				}
				// The story screen is drawn once per change; state 132 waits for navigation keys.
				state = storyNavState;
				break;
			default:
				break;
			}

			// HUD for caption and play: goal at the right, collected score left of a separator,
			// lives at the left.
			if (state == captionState || state == playState) {
				setScoreDigits(goalScore);
				if (scoreDigits[2] > 0) {
					graphics.drawImage(sprites[36 + scoreDigits[2]], 152, 5, Graphics.TOP | Graphics.LEFT);
				}
				graphics.drawImage(sprites[scoreDigits[1] + 36], 160, 5, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(sprites[scoreDigits[0] + 36], 168, 5, Graphics.TOP | Graphics.LEFT);
				// The separator sits at 152, or at 144 when the goal has a hundreds digit; e.g.
				// goal 100 puts 1, 0, 0 at 152, 160, 168.
				graphics.drawImage(sprites[separatorSprite], 152 - scoreDigits[2] * 8, 5, Graphics.TOP | Graphics.LEFT);
				setScoreDigits(collectedScore);
				// Collected digits move 8 pixels left when the goal has three digits, and leading
				// zeros are not drawn; e.g. 57 against 100 puts 5 at 128 and 7 at 136.
				if (goalScore >= 100) {
					if (scoreDigits[2] > 0) {
						graphics.drawImage(sprites[scoreDigits[2] + 36], 120, 5,
								Graphics.TOP | Graphics.LEFT);
						graphics
								.drawImage(sprites[36 + scoreDigits[1]], 128, 5,
										Graphics.TOP | Graphics.LEFT);
					} else if (scoreDigits[1] > 0) {
						graphics
								.drawImage(sprites[36 + scoreDigits[1]], 128, 5,
										Graphics.TOP | Graphics.LEFT);
					}
					graphics.drawImage(sprites[36 + scoreDigits[0]], 136, 5, Graphics.TOP | Graphics.LEFT);
				} else {
					if (scoreDigits[2] > 0) {
						graphics.drawImage(sprites[scoreDigits[2] + 36], 128, 5,
								Graphics.TOP | Graphics.LEFT);
						graphics
								.drawImage(sprites[36 + scoreDigits[1]], 136, 5,
										Graphics.TOP | Graphics.LEFT);
					} else if (scoreDigits[1] > 0) {
						graphics
								.drawImage(sprites[36 + scoreDigits[1]], 136, 5,
										Graphics.TOP | Graphics.LEFT);
					}
					graphics.drawImage(sprites[scoreDigits[0] + 36], 144, 5, Graphics.TOP | Graphics.LEFT);
				}
				// One life icon every 15 pixels from the left edge.
				for (int i = 0; i < player[2]; i++) {
					graphics.drawImage(sprites[spriteOffsetA - 6], i * 15, 5,
							Graphics.TOP | Graphics.LEFT);
				}
			}
		} catch (Exception e) {
			System.out.println("image error " + e);
		}

	}

	/**
	 * Only clears keyHeld; run drops the pending key on its next frame.
	 */
	protected final void keyReleased(int key) {
		this.keyHeld = false;
	}

	/**
	 * Acts on lastKey for the current state; run calls it at most once per frame.
	 */
	private void handleInput() {
		switch (state) {
		case playState:
			// After a game over any handled key returns to the menu; the rest of this case is
			// skipped because gameOver stays set.
			if (gameOver != 0)
				state = stepOne;
			// The bomb key places a bomb on the neighbouring cell in the facing direction,
			// wrapping to the far edge, only if that cell has no stone or life tile, wall, box or
			// bomb.
			if ((lastKey == -5 || lastKey == '5') && gameOver == 0) {
				switch (player[4]) {
				case 0:
					if (player[0] < gridMax) {
						if (!isPickupAt(player[1], player[0] + stepOne)
								&& !isWallAt(player[1], player[0] + stepOne)
								&& !isBoxAt(player[1], player[0] + stepOne)
								&& !isBombAt(player[1], player[0] + stepOne))
							placeBomb(player[0] + stepOne, player[1]);
						break;
					}
					// From the last column the bomb goes to column 0 of the same row.
					if (!isPickupAt(player[1], 0)
							&& !isWallAt(player[1], 0)
							&& !isBoxAt(player[1], 0)
							&& !isBombAt(player[1], 0)) {
						placeBomb(0, player[1]);
					}
					break;
				case 1:
					if (player[1] > 0) {
						if (!isPickupAt(player[1] - stepOne, player[0])
								&& !isWallAt(player[1] - stepOne, player[0])
								&& !isBoxAt(player[1] - stepOne, player[0])
								&& !isBombAt(player[1] - stepOne, player[0])) {
							placeBomb(player[0], player[1] - stepOne);
						}
						break;
					}
					if (!isPickupAt(gridMax, player[0])
							&& !isWallAt(gridMax, player[0])
							&& !isBoxAt(gridMax, player[0])
							&& !isBombAt(gridMax, player[0])) {
						placeBomb(player[0], gridMax);
					}
					break;
				case 2:
					if (player[0] > 0) {
						if (!isPickupAt(player[1], player[0] - stepOne)
								&& !isWallAt(player[1], player[0] - stepOne)
								&& !isBoxAt(player[1], player[0] - stepOne)
								&& !isBombAt(player[1], player[0] - stepOne)) {
							placeBomb(player[0] - stepOne, player[1]);
						}
						break;
					}
					if (!isPickupAt(player[1], gridMax)
							&& !isWallAt(player[1], gridMax)
							&& !isBoxAt(player[1], gridMax)
							&& !isBombAt(player[1], gridMax)) {
						placeBomb(gridMax, player[1]);
					}
					break;
				case 3:
					if (player[1] < gridMax) {
						if (!isPickupAt(player[1] + stepOne, player[0])
								&& !isWallAt(player[1] + stepOne, player[0])
								&& !isBoxAt(player[1] + stepOne, player[0])
								&& !isBombAt(player[1] + stepOne, player[0])) {
							placeBomb(player[0], player[1] + stepOne);
						}
						break;
					}
					if (!isPickupAt(0, player[0])
							&& !isWallAt(0, player[0])
							&& !isBoxAt(0, player[0])
							&& !isBombAt(0, player[0])) {
						placeBomb(player[0], 0);
					}
					break;
				default:
					break;
				}
			}
			if (gameOver == 0) {
				int bomb;
				// Each move key sets the facing even when the step is blocked; the step happens
				// only onto a cell with no wall and no box, and then collects what is there.
				if (lastKey == -3 || lastKey == '4') {
					player[4] = 2;
					if (player[0] > 0) {
						if (!isWallAt(player[1], player[0] - stepOne)
								&& !isBoxAt(player[1], player[0] - stepOne)) {
							player[0] -= stepOne;
							collectPickup();
						}
						// Checks the player's cell after the move attempt and sets off an
						// untriggered bomb there.
						for (bomb = 0; bomb < 10; bomb++) {
							if (player[0] == bombs[bomb][0]
									&& player[1] == bombs[bomb][1]
									&& bombs[bomb][2] == 0
									&& bombs[bomb][4] == 0) {
								bombs[bomb][2] = stepOne;
								bombs[bomb][4] = stepOne;
								bombs[bomb][5] = stepOne;
								playSound(0);
								break;
							}
						}
					} else {
						if (!isWallAt(player[1], gridMax)
								&& !isBoxAt(player[1], gridMax)) {
							player[0] = gridMax;
							collectPickup();
						}
						for (bomb = 0; bomb < 10; bomb++) {
							if (player[0] == bombs[bomb][0]
									&& player[1] == bombs[bomb][1]
									&& bombs[bomb][2] == 0) {
								bombs[bomb][2] = stepOne;
								bombs[bomb][4] = stepOne;
								bombs[bomb][5] = stepOne;
								playSound(0);
								break;
							}
						}
					}
				}
				if (lastKey == -4 || lastKey == '6') {
					player[4] = 0;
					if (player[0] < gridMax) {
						if (!isWallAt(player[1], player[0] + stepOne)
								&& !isBoxAt(player[1], player[0] + stepOne)) {
							player[0] += stepOne;
							collectPickup();
						}
						for (bomb = 0; bomb < 10; bomb++) {
							if (player[0] == bombs[bomb][0]
									&& player[1] == bombs[bomb][1]
									&& bombs[bomb][2] == 0) {
								bombs[bomb][2] = stepOne;
								bombs[bomb][4] = stepOne;
								bombs[bomb][5] = stepOne;
								playSound(0);
								break;
							}
						}
					} else {
						if (!isWallAt(player[1], 0)
								&& !isBoxAt(player[1], 0)) {
							player[0] = 0;
							collectPickup();
						}
						for (bomb = 0; bomb < 10; bomb++) {
							if (player[0] == bombs[bomb][0]
									&& player[1] == bombs[bomb][1]
									&& bombs[bomb][2] == 0) {
								bombs[bomb][2] = stepOne;
								bombs[bomb][4] = stepOne;
								bombs[bomb][5] = stepOne;
								playSound(0);
								break;
							}
						}
					}
				}
				// Up and down work the same way on rows, wrapping between row 0 and the last row.
				if (lastKey == -1 || lastKey == '2') {
					player[4] = 1;
					if (player[1] > 0) {
						if (!isWallAt(player[1] - stepOne, player[0])
								&& !isBoxAt(player[1] - stepOne, player[0])) {
							player[1] -= stepOne;
							collectPickup();
						}
						for (bomb = 0; bomb < 10; bomb++) {
							if (player[0] == bombs[bomb][0]
									&& player[1] == bombs[bomb][1]
									&& bombs[bomb][2] == 0) {
								bombs[bomb][2] = stepOne;
								bombs[bomb][4] = stepOne;
								bombs[bomb][5] = stepOne;
								playSound(0);
								break;
							}
						}
					} else {
						if (!isWallAt(gridMax, player[0])
								&& !isBoxAt(gridMax, player[0])) {
							player[1] = gridMax;
							collectPickup();
						}
						for (bomb = 0; bomb < 10; bomb++) {
							if (player[0] == bombs[bomb][0]
									&& player[1] == bombs[bomb][1]
									&& bombs[bomb][2] == 0) {
								bombs[bomb][2] = stepOne;
								bombs[bomb][4] = stepOne;
								bombs[bomb][5] = stepOne;
								playSound(0);
								break;
							}
						}
					}
				}
				if (lastKey == -2 || lastKey == '8') {
					player[4] = 3;
					if (player[1] < gridMax) {
						if (!isWallAt(player[1] + stepOne, player[0])
								&& !isBoxAt(player[1] + stepOne, player[0])) {
							player[1] += stepOne;
							collectPickup();
						}
						for (bomb = 0; bomb < 10; bomb++) {
							if (player[0] == bombs[bomb][0]
									&& player[1] == bombs[bomb][1]
									&& bombs[bomb][2] == 0) {
								bombs[bomb][2] = stepOne;
								bombs[bomb][4] = stepOne;
								bombs[bomb][5] = stepOne;
								playSound(0);
								break;
							}
						}
					} else {
						if (!isWallAt(0, player[0])
								&& !isBoxAt(0, player[0])) {
							player[1] = 0;
							collectPickup();
						}
						for (bomb = 0; bomb < 10; bomb++) {
							if (player[0] == bombs[bomb][0]
									&& player[1] == bombs[bomb][1]
									&& bombs[bomb][2] == 0) {
								bombs[bomb][2] = stepOne;
								bombs[bomb][4] = stepOne;
								bombs[bomb][5] = stepOne;
								playSound(0);
								break;
							}
						}
					}
				}
				// This key opens the pause menu.
				if (lastKey == -7)
					state = pauseState;
			}
			break;
		// Select keys open the highlighted entry; START builds a new day from level, which state 1
		// reset to 0.
		case menuState:
			if (lastKey == -5 || lastKey == -6 || lastKey == KEY_NUM5) {
				switch (menuIndex) {
				case 0:
					state = stepThree;
					break;
				case 1:
					state = soundMenuState;
					break;
				case 2:
					state = storyState;
					menuImage = null;
					break;
				case 3:
					state = aboutState;
					break;
				case 4:
					midlet.exit();
					break;
				default:
					break;
				}
			}
			// Left and right cycle the entries with wrap, 0 to 4 and back.
			if (lastKey == -3 || lastKey == '4') {
				if (menuIndex == 0) {
					menuIndex = stepFour;
				} else {
					menuIndex--;
				}
				menuSlide = stepOne - stepFour;
			}
			if (lastKey == -4 || lastKey == '6') {
				if (menuIndex == stepFour) {
					menuIndex = 0;
				} else {
					menuIndex++;
				}
				menuSlide = stepFour - stepOne;
			}
			break;
		// Select or either soft key acts on the highlighted entry; MENU also resets the cursor so
		// the next pause starts on RESUME.
		case pauseState:
			if ((lastKey == -5 || lastKey == -6 || lastKey == -7)
					&& menuCursor == 0) {
				state = playState;
			}
			if ((lastKey == -5 || lastKey == -6 || lastKey == -7)
					&& menuCursor == stepOne) {
				menuCursor = 0;
				state = stepOne;
			}
			if ((lastKey == -5 || lastKey == -6 || lastKey == -7)
					&& menuCursor == stepTwo) {
				midlet.exit();
			}
			if (lastKey == -2) {
				if (menuCursor == stepTwo) {
					menuCursor = 0;
				} else {
					menuCursor++;
				}
			}
			if (lastKey == -1) {
				if (menuCursor == 0) {
					menuCursor = stepTwo;
				} else {
					menuCursor--;
				}
			}
			break;
		// States 32 and 36 return to the menu and 34 moves to 35 on a select or soft key.
		case 32:
			if (lastKey == -5 || lastKey == -6 || lastKey == KEY_NUM5
					|| lastKey == -7) {
				state = stepOne;
			}
			break;
		case 34:
			if (lastKey == -5 || lastKey == -6 || lastKey == KEY_NUM5
					|| lastKey == -7) {
				state = 35;
			}
			break;
		case 36:
			if (lastKey == -5 || lastKey == -6 || lastKey == KEY_NUM5
					|| lastKey == -7)
				state = stepOne;
			break;
		// The ending and about screens leave on any handled key.
		case endState:
			state = stepOne;
			break;
		// Left turns sound on, right turns it off, and select returns to the menu.
		case soundOptionState:
			if (lastKey == -3 || lastKey == '4') {
				soundOn = true;
			}
			if (lastKey == -4 || lastKey == '6') {
				soundOn = false;
			}
			if (lastKey == -5 || lastKey == -7 || lastKey == -6
					|| lastKey == KEY_NUM5) {
				state = stepOne;
			}
			break;
		case creditsState:
			state = stepOne;
			break;
		// Story navigation: soft keys leave and reset the page; down scrolls one line while lines
		// remain below, else turns the page; up scrolls back or goes to the previous page.
		case storyNavState:
			if (lastKey == -6 || lastKey == -7) {
				state = stepOne;
				textReady = 0;
				textScroll = 0;
				storyPage = 0;
			} else if (lastKey == -2) {
				// drawText shows 11 lines, so with 14 lines scrolling stops at textScroll 3, after
				// which down moves to the next page.
				if (textScroll + 11 < lineCount && storyPage < 2) {
					textScroll += stepOne;
					state = storyState;
					textReady = 0;
				} else if (storyPage < 2) {
					storyPage += stepOne;
					textReady = 0;
					textScroll = 0;
					state = storyState;
				}
			} else if (lastKey == -1) {
				if (textScroll > 0 && storyPage < 2) {
					textScroll -= stepOne;
					state = storyState;
					textReady = 0;
				} else if (storyPage > 0) {
					storyPage--;
					textReady = 0;
					textScroll = 0;
					state = storyState;
				}
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Records the key for run and, on the main menu, tracks the secret sequence.
	 */
	protected final void keyPressed(int key) {
		keyPressedFlag = true;
		keyHeld = true;
		lastKey = key;
		// entering the secret key sequence on the main menu finishes levels instantly
		if (state == menuState) {
			if (secretIndex < secretCode.length) {
				// A wrong key resets the count to 0 without rechecking it as a first key, e.g. -3,
				// -3, -3 leaves the count at 0; once all six match, later keys leave it unchanged.
				if (key == secretCode[secretIndex]) {
					secretIndex++;
				} else {
					secretIndex = 0;
				}
			}

		}

	}

	/**
	 * Loads numbered sprites from /N.png: 0 to 53 in order, then 55, then sprites 58 to 65 from
	 * files 60 to 67. The first image that fails to load stops the rest and its index is printed.
	 */
	private void loadImages(int dummy) {
		int imgId = zeroIndex;
		int[] indexA = { 2, 5, 7, 6, 10, 13, 15, 14, 18, 21, 23, 22, 54 };
		int[] indexB = { 0, 1, 3, 4, 8, 9, 11, 12, 16, 17, 19, 20, 47 };
		sprites = new Image[66];
		try {
			int[] widths = { 502, 368, 500, 427, 457, 363, 463, 423, 526, 403,
					529, 507, 526, 405, 530, 515, 437, 173, 441, 401, 429, 239,
					433, 406, 464, 612, 611, 472, 472, 472, 250, 592, 588, 406,
					509, 570, 209, 211, 216, 213, 209, 208, 211, 207, 209, 213,
					214, 201, 14189, 281, 305, 265, 270, 275 };

			// The loop count comes from the length of widths, 54, so files 0 to 53 are loaded in
			// order.
			for (imgId = zeroIndex; imgId < widths.length; imgId += stepOne) {
				sprites[imgId] = Image.createImage("/" + imgId + ".png");
			}

			sprites[menuBarSprite] = Image.createImage("/55.png");

			for (imgId = zeroIndex; imgId < 8; imgId++) {
				sprites[thirtySix + 22 + imgId] = Image
						.createImage("/" + (twentyFour + 36 + imgId) + ".png");
			}

			System.gc();
		} catch (Exception e) {
			System.out.println("error image " + imgId);
		}

	}

	private void playSound(int track) {
		// Plays only when both sounds are in state 1 and sound is enabled. Track 0 uses hitSound
		// and any other value uses chimeSound.
		if (soundOn && hitSound.getState() == 1 && chimeSound.getState() == 1) {
			if (track == 0) {
				hitSound.play(1);
			} else {
				chimeSound.play(1);
			}
		}
	}

	/**
	 * Takes the first free slot (column below 0) and plays the chime; with all ten in use nothing
	 * is placed.
	 */
	private final void placeBomb(int x, int y) {
		for (int i = 0; i < 10; i++) {
			if (bombs[i][0] < 0) {
				bombs[i][0] = x;
				bombs[i][1] = y;
				playSound(1);
				break;
			}
		}
	}

	/**
	 * Takes the row first, as the grid[row][col] layout does.
	 */
	private final boolean isBoxAt(int row, int col) {
		for (int box = zeroIndex; box < 5; box++) {
			if (boxes[box][0] == col && boxes[box][1] == row) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs one of three blast stages (bombs[3] 0, 1, 2) over the 3 by 3 cells around the bomb,
	 * wrapping at the edges; paint calls it once per frame while the bomb is triggered, so a blast
	 * lasts three frames before the slot is freed.
	 */
	private final void explodeBomb(int index, Graphics g) {
		int row, col, i;
		for (row = bombs[index][1] - stepOne; row <= bombs[index][1]
				+ stepOne; row += stepOne) {
			for (col = bombs[index][0] - stepOne; col <= bombs[index][0]
					+ stepOne; col += stepOne) {
				// Stage 0 destroys stones and the extra-life tile in the area.
				if (bombs[index][3] == 0
						&& grid[wrapIndex(row)][wrapIndex(col)] >= 4
						&& grid[wrapIndex(row)][wrapIndex(col)] <= 7)
					grid[wrapIndex(row)][wrapIndex(col)] = 0;
				// Stage 2 throws boxes in the area to a random cell in 0 to 32 that is not a wall
				// and is more than 4 from the player on at least one axis; a carried stone is
				// dropped on the blasted cell.
				if (bombs[index][3] == stepTwo) {
					for (int j = zeroIndex; j < 5; j++) {
						if (boxes[j][0] == wrapIndex(col)
								&& boxes[j][1] == wrapIndex(row)) {
							boxes[j][0] = randomInt(gridMaxPrev);
							boxes[j][1] = randomInt(gridMaxPrev);

							while (grid[boxes[j][1]][boxes[j][0]] == tileWall
									|| (!isFarApart(boxes[j][0], player[0], 4) && !isFarApart(
											boxes[j][1], player[1], 4))) {
								boxes[j][0] = randomInt(gridMaxPrev);
								boxes[j][1] = randomInt(gridMaxPrev);
							}
							if (boxes[j][2] != 0) {
								grid[wrapIndex(row)][wrapIndex(col)] = boxes[j][2];
								boxes[j][2] = zeroIndex;
							}
						}
					}

				}
				// Stage 0 hurts the player once: player[3] latches the hit until the blast ends,
				// and a life is lost only if he is not already invulnerable.
				if (bombs[index][3] == 0 && player[0] == wrapIndex(col)
						&& player[1] == wrapIndex(row) && player[3] == 0) {
					player[3] = stepOne;
					if (player[5] == 0) {
						player[2]--;
						player[6] = 10;
						player[5] = stepOne;
					}
				}
			}
		}
		for (row = bombs[index][1] - stepOne; row <= bombs[index][1]
				+ stepOne; row += stepOne) {
			for (col = bombs[index][0] - stepOne; col <= bombs[index][0]
					+ stepOne; col += stepOne) {
				// Untriggered bombs in the area whose bombs[4] is 0 are marked and run one stage
				// at once through a recursive call, drawing with the same Graphics.
				for (i = zeroIndex; i < 10; i++) {
					if (i != index && bombs[i][0] == wrapIndex(col)
							&& bombs[i][1] == wrapIndex(row)
							&& bombs[i][2] == 0 && bombs[i][4] == 0) {
						bombs[i][4] = stepOne;
						bombs[i][5] = stepOne;
						explodeBomb(i, g);
					}
				}
			}
		}
		for (row = bombs[index][1] - stepOne; row <= bombs[index][1]
				+ stepOne; row += stepOne) {
			for (col = bombs[index][0] - stepOne; col <= bombs[index][0]
					+ stepOne; col += stepOne) {
				// Stage 2 turns walls and tiles 2 and 3 into stones 4 to 6 or empty, each with
				// even odds of staying empty, and never leaves anything on the player's cell.
				if (bombs[index][3] == stepTwo
						&& (grid[wrapIndex(row)][wrapIndex(col)] == stepThree
								|| grid[wrapIndex(row)][wrapIndex(col)] == stepTwo || grid[wrapIndex(row)][wrapIndex(col)] == stepOne)) {
					grid[wrapIndex(row)][wrapIndex(col)] = (randomInt(stepThree) + pickupBase)
							* randomInt(stepTwo);
					if (wrapIndex(row) == player[1]
							&& wrapIndex(col) == player[0]) {
						grid[wrapIndex(row)][wrapIndex(col)] = 0;
					}
				}
				// Blast sprite 33, 34 or 35 by stage, drawn on each of the nine cells.
				g.drawImage(sprites[blastSprite + bombs[index][3]],
						boardX + wrappedDelta(player[0], wrapIndex(col))
								* cellWidth, boardY
								+ wrappedDelta(player[1], wrapIndex(row))
								* cellHeight, Graphics.BOTTOM | Graphics.LEFT);
			}
		}
		// Advances the stage and clears bombs[4], which lets the chain test match this bomb again;
		// after stage 2 the player's hit latch and the whole slot are reset.
		if (bombs[index][3] < stepTwo) {
			bombs[index][3]++;
			bombs[index][4] = 0;
		} else {
			player[3] = 0;
			bombs[index][3] = 0;
			bombs[index][2] = 0;
			bombs[index][0] = -1;
			bombs[index][1] = -1;
			bombs[index][4] = 0;
			bombs[index][5] = 0;
		}
	}

	/**
	 * The argument order is (row, col), as in isBoxAt. Free bomb slots hold -1 and never match a
	 * real cell.
	 */
	private final boolean isBombAt(int row, int col) {
		for (int bomb = zeroIndex; bomb < 10; bomb++) {
			if (bombs[bomb][0] == col && bombs[bomb][1] == row) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Expects row and col already in 0 to 34.
	 */
	private final boolean isWallAt(int row, int col) {
		return grid[row][col] == tileWall;
	}

	/**
	 * Says whether from lies past to, treating positions within 3 of opposite edges as neighbours
	 * across the wrap: from 1 and to 33 compare 1 with 33 - 35 = -2 and return true.
	 */
	private final boolean isMovingForward(int from, int to) {
		int fromPos = from;
		int toPos = to;
		if (from >= 0 && from <= 3 && to <= 34 && to >= 31) {
			toPos -= 35;
		}
		if (from >= 31 && from <= 34 && to <= 3 && to >= 0) {
			fromPos -= 35;
		}
		return fromPos > toPos;
	}

	// true when the two wrapped coordinates are more than minDist apart
	private final boolean isFarApart(int from, int to, int minDist) {
		// Shifts to by 34 when it lies beyond the wrap threshold, then compares the plain
		// difference: from 1, to 33, minDist 4 finds 33 > 31, moves to to -1 and returns 2 > 4,
		// false.
		int toPos = to;
		if (toPos < from + minDist - 34) {
			to += 34;
		}
		if (toPos > from - minDist + 34) {
			to -= 34;
		}
		return Math.abs(from - to) > minDist;
	}

	/**
	 * True for stones 4 to 6 and the extra-life tile 7; keeps bombs off those tiles.
	 */
	private final boolean isPickupAt(int row, int col) {
		return grid[row][col] >= 4 && grid[row][col] <= 7;
	}

	/**
	 * Maps -35 to -1 onto 0 to 34 and 35 to 69 onto 0 to 34, e.g. -1 becomes 34 and 35 becomes 0.
	 */
	private final int wrapIndex(int index) {
		if (index < 0) {
			return 35 + index;
		}
		if (index > 34) {
			return index - 35;
		}
		return index;
	}

	/**
	 * Collects the tile under the player after a move: a stone adds its value minus 3 (tile 6 adds
	 * 3) and a life tile adds a life up to 3; both clear the cell and chime.
	 */
	private final void collectPickup() {
		if (grid[player[1]][player[0]] >= 4 && grid[player[1]][player[0]] <= 6) {
			pickupFlag = stepOne;
			playSound(stepOne);
			collectedScore += grid[player[1]][player[0]] - 4 + 1;
			grid[player[1]][player[0]] = 0;
		}
		if (grid[player[1]][player[0]] == 7) {
			pickupFlag = stepOne;
			playSound(1);
			if (player[2] < pickupBase * stepOne - stepOne) {
				player[2]++;
			}
			grid[player[1]][player[0]] = 0;
		}
	}

	/**
	 * Signed offset from start to pos the short way round the 35-cell wrap: start 33, pos 1 gives
	 * 32 > 17, so 1 - 33 + 35 = 3.
	 */
	private int wrappedDelta(int start, int pos) {
		if (start - pos > seventeenLimit) {
			return pos - start + gridSize;
		} else if (start - pos < -seventeenLimit) {
			return pos - start - gridSize;
		}
		return pos - start;
	}

	/**
	 * Draws lines from textScroll at x 6, 15 pixels apart from y 11, stopping before y would pass
	 * 182, so lines land at 11 to 161, eleven in all.
	 */
	void drawText(Graphics g, int x) {
		int i = zeroIndex;
		int y = 11;
		for (i = this.textScroll; i < lineCount; i++) {
			g.drawString(this.textLines[i].toString(), 6, y, Graphics.TOP | Graphics.LEFT);
			y += 15;
			if (y + 15 > 182)
				break;
		}
	}

	/**
	 * Splits a value below 200 into digits with the hundreds digit 0 or 1: 145 gives units 5, tens
	 * 4, hundreds 1 and remainder 45.
	 */
	private void setScoreDigits(int p) {
		if (p >= 100) {
			scoreDigits[2] = stepOne;
			scoreDigits[3] = p - 100;
		} else {
			scoreDigits[2] = 0;
			scoreDigits[3] = p;
		}
		scoreDigits[stepOne] = scoreDigits[3] / 10;
		scoreDigits[0] = scoreDigits[3] % 10;
	}

	/**
	 * Shifting left and back with an unsigned shift clears the sign bit, so the remainder is 0 to
	 * max - 1; max must be positive.
	 */
	private int randomInt(int max) {
		return (random.nextInt() << 1 >>> stepOne) % max;
	}

	private long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * Adds the first record, a short 0, so record 1 can be read; if writing fails the store is
	 * closed and the field cleared.
	 */
	private void writeInitialRecord() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			byte[] data = null;
			try {
				dos.writeShort(0);
				data = baos.toByteArray();
				dos.close();
			} catch (IOException e) {
				throw new RecordStoreException();
			}
			recordStore.addRecord(data, 0, data.length);
		} catch (RecordStoreException e) {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (RecordStoreException ex) {
				}
				recordStore = null;
			}
		}
	}

	/**
	 * Writes score as a short into record 1 only when it exceeds highScore, opening the store if
	 * needed; store errors are ignored, and the store is closed afterwards even when the write
	 * failed.
	 */
	private void saveScore(int score, int highScore) {
		if (score <= highScore) {
			return;
		}

		try {
			byte[] data = null;
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);

				dos.writeShort((short) score);

				data = baos.toByteArray();
				dos.close();
			} catch (IOException e) {
				throw new RecordStoreException();
			}
			if (recordStore == null) {
				recordStore = RecordStore.openRecordStore("yiluzhuisha", true);
				recordStore.setRecord(stepOne, data, 0, data.length);
			} else {
				recordStore.setRecord(stepOne, data, 0, data.length);
			}

		} catch (RecordStoreException e) {
		}
		try {
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception e) {

		}
	}

	/**
	 * Opens or creates the store, seeds it with a zero record when it is empty, reads record 1 as
	 * a short and closes it; an error before the read leaves the result 0.
	 */
	private int loadScore() {
		short score = 0;
		byte[] data = null;

		try {
			recordStore = RecordStore.openRecordStore("yiluzhuisha", true);
			if (recordStore.getNumRecords() == 0) {
				writeInitialRecord();
			}
			data = recordStore.getRecord(stepOne);
			if (data != null) {
				try {
					ByteArrayInputStream bais = new ByteArrayInputStream(data);
					DataInputStream dis = new DataInputStream(bais);

					score = dis.readShort();

					dis.close();
				} catch (IOException e) {
				}
			}
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (RecordStoreException e) {

		}
		return score;
	}

	/**
	 * Loads /name.png and returns null on any failure.
	 */
	private final Image loadImage(String resourcePath) {
		try {
			return Image.createImage("/" + resourcePath + ".png");
		} catch (Exception ex) {
			return null;
		}
	}
}
