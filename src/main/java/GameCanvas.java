/*
 * Runs a top-down action game on a 176x208 screen. run() repeats handleInput and updateScene while
 * the canvas is visible, then repaint and serviceRepaints, with each frame padded to at least 50
 * ms, and paint draws according to the same shared scene number, so input, logic and drawing all
 * dispatch on that one field. Key events only set or clear bits in the static keyState, and each
 * scene handler consumes the bits it reads. During play, actionState picks both the tick method
 * that advances the hero's current action and the draw method that shows it, while four skill
 * slots cycle between recharging (pieceReady with pieceTimers) and usable (pieceDone). Maps are
 * read from a packed resource into mapCells and pre-rendered into a ring-buffered tile image that
 * the shiftMap methods patch one row or column at a time, and progress goes to a record store
 * whose field order saveGame and loadGame must keep identical.
 */
import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCn implements GameData, Runnable {
	/**
	 * Camera top-left in map pixels; every world position is drawn at its map coordinate minus
	 * these, and drawMapTiles, the shiftMap methods and the ring-buffer origin all assume scrollX
	 * / 16 and scrollY / 16 name the first visible tile.
	 */
	static int scrollX;
	static int scrollY;
	/**
	 * Fixed per-character width used only for layout estimates: typeDialog breaks a row when
	 * dialogStartX + fontWidth * typedCount passes dialogEndX, and initConstants derives rowChars
	 * from it, while actual glyph advance comes from gameFont.charWidth.
	 */
	int fontWidth = 6;
	String[] speakerNames = { "Bruce Lee:", "The Princess:", "Leader:", "West Viper:", "Dinosaur monster:" };
	int slowSpeed = 2;
	/**
	 * moveSpeed is the pixel step of each moveHero call; collectItem raises it to dashSpeed for
	 * the speed bonus, updateTimers puts back baseSpeed when that bonus expires, and tickHurt
	 * grows it by 2 per knockback tick before resetting it to 4.
	 */
	int dashSpeed = 6;
	int moveSpeed = 4;
	int baseSpeed = 4;
	/**
	 * Hero position in map pixels of the sprite's top-left; collision and door tests use the 16x16
	 * foot area starting 16 px below it.
	 */
	int heroX;
	int heroY;
	/**
	 * Length in frames of the current pickup bonus, compared against timeTicks by updateTimers;
	 * 100 for speed, 1000 for attack.
	 */
	int effectTimer = 0;
	int mapRows;
	int mapCols;
	public static byte cursorDir;
	public static byte heroAction;
	int bonusPower = 50;
	public static TextField inputField;
	/**
	 * One row per tick of the first 16 ticks of the actionState 7 skill: element 0 is how far the
	 * figure is lifted above heroScreenY and element 1 is the figure index passed to
	 * drawRingFigure; row 15 is reused for the hold pose afterwards.
	 */
	int[][] animFrames = { { 0, 0 }, { 8, 1 }, { 32, 2 }, { 48, 2 }, { 64, 2 }, { 80, 2 }, { 96, 2 }, { 112, 3 }, { 112, 3 }, { 96, 3 }, { 80, 3 },
		{ 64, 3 }, { 48, 3 }, { 32, 3 }, { 8, 4 }, { 0, 5 } };
	/**
	 * Amount shown by drawHealGain; collectItem sets it to 30% of maxHpBase, the same amount
	 * tickRecover adds, so the popup matches the real gain unless hp is capped.
	 */
	int healGain = 20;
	int idleTimer = 0;
	/**
	 * Source rectangles in gemImage for a type-0 effect, indexed by the effect's direction 0..3.
	 */
	private static final int[][] arrowRects = { { 0, 0, 6, 21 }, { 6, 0, 22, 8 }, { 6, 12, 22, 9 }, { 27, 0, 8, 21 } };
	/**
	 * Fifty effect slots; a null slot is free. updateEffects and drawEffects read each entry as
	 * {x, y, direction, step, type, age}, with direction using the moveHero numbering (0 down, 1
	 * left, 2 right, 3 up), type 0..3 and age read only for types 2 and 3.
	 */
	int[][] effects = null;
	/**
	 * Age counter shared by every type-1 effect at once, so several type-1 effects expire together
	 * after 30 ticks; updateEffects also resets it when the hero is hit.
	 */
	int effectFrame = 0;
	int enemyCount;
	static int globalTick;
	/**
	 * Current attack value: levelPower[level - 1], plus bonusPower while bonus kind 2 is active.
	 */
	int attackPower = 100;
	int attackType = 0;
	/**
	 * Direction used by tickHurt to push the hero during knockback hurts; -1 means no push
	 * pending.
	 */
	int knockbackDir = -1;
	/**
	 * Counts ticks a lingering effect keeps overlapping the hero (dropped after 6) and also
	 * offsets the bomb animation frame in drawEffects; a hit only hurts when it is 0.
	 */
	int hitCount = 0;
	/**
	 * Attack power per level, indexed by level - 1, for levels 1 to 30.
	 */
	int[] levelPower = { 100, 105, 110, 115, 120, 130, 140, 150, 160, 170, 185, 200, 215, 230, 245, 265, 285, 305, 325, 345, 370, 395, 420, 445, 470,
		500, 530, 560, 590, 620 };
	int autoAttackTimer = 0;
	public static boolean menuVisible;
	int stageProgress = 0;
	boolean facingRight = true;
	boolean musicOn = true;
	int scrollTextY = 162;
	static Image mapImage = null;
	static Graphics mapGraphics = null;
	/**
	 * Max-hp increase granted when leaving a level, indexed by the level being left: going from
	 * level 1 to 2 adds levelHpGain[1] = 25, and loadGame replays the same sum, so level 3 gives
	 * 500 + 25 + 25 = 550.
	 */
	int[] levelHpGain = { 0, 25, 25, 25, 25, 40, 40, 40, 40, 40, 55, 55, 55, 55, 55, 70, 70, 70, 70, 70, 85, 85, 85, 85, 85, 90, 90, 90, 90, 90 };
	/**
	 * Per stage, whether the boss actor (type 7) may be spawned; enabledLevels plays the same role
	 * for actor type 8, and both are saved per stage.
	 */
	boolean[] unlockedFlags = { true, true, true, true, true, true, true, true };
	/**
	 * Life given to the type 7 actor on each map index.
	 */
	int[] bossHp = { 0, 1500, 0, 0, 1500, 2625, 0, 3000 };
	/**
	 * Per stage, whether the exit is open; checkDoors requires it before moving forward, resetGame
	 * seeds it from GameData.unlockDefaults and checkEvent sets it for stages 3 to 5.
	 */
	boolean[] stageCleared = new boolean[8];
	boolean won = false;
	/**
	 * Movement permissions read by handleActionKeys; updateGame sets all four back to true at the
	 * end of every play frame, so any block lasts for one frame only.
	 */
	static boolean canMoveDown = true;
	static boolean canMoveLeft = true;
	static boolean canMoveRight = true;
	static boolean canMoveUp = true;
	/**
	 * Horizontal text window inside dialogImage (20..140 px after initConstants), used by
	 * typeDialog and drawDialogLine.
	 */
	int dialogEndX = 0;
	int dialogStartX = 0;
	int dialogY = 0;
	public static Command exitCommand;
	int attackCount = 0;
	int hp = 500;
	/**
	 * Index into GameData.stageTextsTable of the script openEventDialog shows next; saved with the
	 * game.
	 */
	int eventId = 0;
	int score = 0;
	int currentStage = 0;
	String dialogText = null;
	int typedChars = 0;
	/**
	 * Per skill slot, frames spent recharging; updateTimers adds 1 per play frame while pieceReady
	 * is set and makes the slot usable when it reaches 800 (16 * 50), and drawPowerGauge fills
	 * pieceTimers / 50 of the icon's 16 px.
	 */
	long[] pieceTimers = { 0L, 0L, 0L, 0L };
	int dialogX = 0;
	/**
	 * Origin of the map ring buffer in tiles, kept in 0..11 and 0..13; buffer column (cameraTileX
	 * + c) % 12 holds map column scrollX / 16 + c, and rows work the same way with 14.
	 */
	int cameraTileX, cameraTileY;
	int blinkTimer = 0;
	/**
	 * Number of skill pickups taken; collectItem maps it to the action started so the nth pickup
	 * ends up in gauge slot n.
	 */
	int skillsLearnt = 0;
	/**
	 * Snapshot of level, score and slot flags taken at game over; saveGame writes these instead of
	 * the live values while scene is 36.
	 */
	int savedLevel = 0;
	int savedScore = 0;
	int comboCount = 0;
	boolean[] savedDone = { false, false, false, false };
	boolean[] savedLatch = { false, false, false, false };
	int[] directionFrames = { 1, 4, 7, 10 };
	int loadState = 0;
	int fadeTimer = 0;
	Graphics dialogGraphics = null;
	/**
	 * False while a story dialog is up; scene 34 then only types and advances text, and
	 * nextDialogLine sets it back after the last line.
	 */
	boolean dialogClosed = true;
	int spriteSlot;
	int dialogPages;
	/**
	 * Characters per dialog row at the fixed width: (140 - 20) / 6 + 1 = 21, so a page of two rows
	 * holds 42 characters including the speaker name.
	 */
	int rowChars = 0;
	Image dialogImage = null;
	/**
	 * Hero frames are numbered 1..12 in groups of three per facing: 1-3 down, 4-6 left, 7-9 right,
	 * 10-12 up, so (animFrame - 1) / 3 yields the same 0..3 direction code moveHero uses; each
	 * walk table alternates the middle frame of a group.
	 */
	int[] walkDownFrames = { 1, 2, 1, 3 };
	int flyingSlot = 0;
	int animStep = 0;
	/**
	 * Hero action: 0 idle or walking, 1 slot-0 skill, 2 skill icon flying to the gauge, 3 slot-1
	 * skill, 4 heal popup, 5 basic swing, 6 hurt, 7 slot-2 skill, 9 slot-3 skill; input is only
	 * read in state 0.
	 */
	int actionState = 0;
	/**
	 * Per-tick screen movement of the flying icon, computed by startIconFlight.
	 */
	int iconStepX, iconStepY;
	/**
	 * Screen position of the flying icon or heal popup.
	 */
	int fxX, fxY;
	/**
	 * Incremented for each cell with an actor byte while loadMap reads, decremented by
	 * updateActors on each death.
	 */
	int enemiesAlive;
	int killCount = 0;
	int dialogState = 0;
	boolean levelStarted;
	/**
	 * Per stage, the back-door rectangle {x, y, width, height} in map pixels; enterStage also
	 * places the hero at its x and y - 16 when arriving forward. Stage 0's rectangle has zero
	 * size, so inRect can never report it and there is no way back from stage 0.
	 */
	int[][] entranceRects = { { 0, 352, 0, 0 }, { 0, 288, 16, 16 }, { 48, 16, 16, 16 }, { 64, 48, 16, 16 }, { 0, 80, 16, 16 },
		{ 384, 416, 16, 16 }, { 16, 80, 16, 16 }, { 400, 496, 16, 16 } };
	/**
	 * animFrame the hero faces after moving forward into a stage, indexed by the new stage;
	 * returnFrames is used the same way after stepping back.
	 */
	int[] enterFrames = { 7, 7, 1, 1, 7, 4, 7, 4 };
	/**
	 * Per stage, the forward-door rectangle; stage 7's is empty, so checkDoors never advances past
	 * the last stage.
	 */
	int[][] exitRects = { { 384, 336, 16, 16 }, { 336, 16, 16, 16 }, { 384, 32, 16, 16 }, { 464, 112, 16, 16 }, { 464, 384, 16, 16 },
		{ 192, 64, 16, 16 }, { 256, 464, 16, 16 }, { 0, 0, 0, 0 } };
	int[] returnFrames = { 4, 1, 4, 4, 4, 1, 4, 0 };
	public static Form form;
	/**
	 * Tick counter for the current action's animation; each tick method resets it to 0 when its
	 * action ends.
	 */
	int animTick;
	boolean animating;
	/**
	 * Source rectangles in heroAttackImage as drawSwordSkill uses them: [0] going up, [1] going
	 * down, [2] going left, [3] going right.
	 */
	int[][] swordRects = { { 0, 0, 16, 34 }, { 16, 0, 16, 34 }, { 32, 0, 34, 16 }, { 32, 16, 34, 17 } };
	public static final Font gameFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	boolean soundLoaded;
	int[][] ringBurstRects = { { 0, 0, 52, 43 }, { 54, 0, 45, 43 }, { 0, 46, 53, 43 }, { 54, 46, 43, 43 } };
	static boolean firstRun;
	int coinAnim = 0;
	public static boolean gameStarted;
	boolean[] enabledLevels = { true, true, true, true, true, true, true, true };
	int level = 1;
	/**
	 * Set to true in the constructor's defaults: all eight stages start with both spawn switches
	 * on.
	 */
	boolean levelUp;
	/**
	 * Portrait choice for the current page: 0 and 1 use their own button images on the left,
	 * anything else the third image on the right.
	 */
	int dialogSpeaker = 0;
	String speakerName = null;
	/**
	 * Length of the speaker prefix including its colon, as found by findColon.
	 */
	int nameLen = 0;
	/**
	 * First text line shown on a scrolling text page and the page's total line count; five lines
	 * are visible, so the scroll range is 0..menuCount - 5.
	 */
	int menuScroll = 0;
	int menuCount = 0;
	int[][] playerRects = { { 0, 0, 17, 41 }, { 18, 0, 19, 41 }, { 37, 0, 20, 41 } };
	/**
	 * Source rectangles of the eight body poses in ringFigureImage used by drawHeroPart.
	 */
	int[][] ringFigureRects = { { 0, 0, 19, 30 }, { 25, 0, 21, 38 }, { 49, 0, 20, 39 }, { 0, 34, 22, 41 }, { 22, 39, 23, 33 }, { 45, 38, 24, 34 },
		{ 0, 47, 22, 33 }, { 23, 77, 23, 30 } };
	public static short heroFrame;
	public static byte heroDirection;
	public static int menuAnim;
	public static short heroState;
	int spareValue;
	static Image hudImage;
	public static Image enemyGfx;
	static Image hudIcons;
	static Image splashImage;
	static Image dialogBgImage;
	static Image enemy1Image;
	static Image gemImage;
	static Image enemyIdleImage;
	static Image enemy2Image;
	static Image enemy3Image;
	static Image fireImage;
	static Image bombImage;
	static Image explodeImage;
	static Image enemy4Image;
	static Image enemy5Image;
	static Image kickImage;
	static Image punchImage;
	static Image spinImage;
	static Image enemy6Image;
	static Image hitImage;
	static Image bgImage;
	static Image cursorImage;
	static Image menuIconImage;
	static Image barImage;
	static Image dialogBtnImage;
	static Image dialogBtnImage2;
	static Image dialogBtnImage3;
	static Image menuArrow2Image;
	static Image runImage;
	static Image hurtImage;
	static Image standImage;
	static Image keyImage;
	static Image menuBgImage;
	static Image menuTitleImage;
	static Image digitImage;
	static Image optionIconImage;
	public static Image skillImage;
	static Image coinImage;
	static Image heroAttackImage;
	static Image shockImage;
	static Image stormImage;
	static Image ringBurstImage;
	static Image heroPartsImage;
	static Image ringFigureImage;
	public static Image splashImage2;
	boolean bossCleared = false;
	/**
	 * Cleared at the end of every updateGame; while set and the hero is idle, updateAutoAttack
	 * starts a swing every comboHits[comboLevel] + 1 ticks.
	 */
	boolean autoAttack = false;
	boolean typing = true;
	/**
	 * One-shot event flags per stage with fixed lengths 2, 4, 2, 3, 3, 4, 1, 3; saveGame and
	 * loadGame walk them in this order, so changing a length changes the record layout.
	 */
	boolean[][] eventLatched = { { false, false }, { false, false, false, false }, { false, false }, { false, false, false },
		{ false, false, false }, { false, false, false, false }, { false }, { false, false, false } };
	/**
	 * Per skill slot: pieceDone means the skill can be used now; pieceReady means it is
	 * recharging. A slot holds at most one of the two.
	 */
	boolean[] pieceDone = { false, false, false, false };
	/**
	 * Set by checkCombo; lets handleActionKeys start any of the four skills without a usable slot.
	 */
	boolean comboDone = false;
	boolean[] pieceReady = { false, false, false, false };
	// 游戏隐藏显示控制标志,隐藏：false 显示：true
	boolean visible = true;
	boolean itemPicked = false;
	/**
	 * Set by checkCombo; while true, updateTimers lifts a negative hp to 0 at the end of each play
	 * frame.
	 */
	boolean comboReady = false;
	/**
	 * When false, updateActors removes every actor of kind 8.
	 */
	boolean enemiesActive = true;
	/**
	 * Ends the run loop, after which the midlet's exitGame is called.
	 */
	private boolean quitRequested = false;
	int lastKey;
	/**
	 * Bit set of pressed keys: 0x1 to 0x200 are number keys 0 to 9 (bit n for KEY_NUMn), 0x400,
	 * 0x800 and 0x10000 are key codes ±21, ±22 and ±20, 0x1000/0x2000/0x4000/0x8000 are
	 * left/up/right/down, and FIRE shares 0x20 with key 5.
	 */
	public static int keyState;
	int[] walkLeftFrames = { 4, 5, 4, 6 };
	int comboLevel = 0;
	int bonusCount = 0;
	/**
	 * Delay before each automatic swing, indexed by comboLevel.
	 */
	int[] comboHits = { 5, 4, 3, 2, 1, 1 };
	/**
	 * Per map index, which overlay table classifies tiles: 0 passableTiles, 1 walkableTiles, 2
	 * wallTiles; in each table 1 blocks movement and 2 is drawn above actors.
	 */
	int[] tileClass = { 0, 0, 0, 1, 2, 1, 2, 2 };
	int loadStep = 0;
	/**
	 * Active pickup bonus: 0 none, 1 speed, 2 attack; only one can run at a time.
	 */
	int bonusKind = 0;
	long timeTicks = 0L;
	/**
	 * Lines of the dialog script being shown, each "Name:text"; null when no dialog is open.
	 */
	String[] stageTexts = null;
	int dialogIndex = 0;
	int[] passableTiles = { 0, 0, 0, 0, 0, 2, 2, 2, 0, 0, 0, 0, 2, 2, 2, 0, 0, 0, 1, 2, 2, 2, 0, 0, 0, 0, 0, 1, 0, 1, 1, 1, 1, 0, 2, 2, 1, 1, 1,
		0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0 };
	int[] walkableTiles = { 0, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 2, 2, 2, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 0, 0, 1, 1, 1, 1, 0, 1, 1, 1,
		1, 1, 1, 1, 1 };
	int[] wallTiles = { 0, 1, 1, 0, 1, 1, 1, 2, 2, 2, 2, 2, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 1,
		1, 0, 0, 0, 2, 2, 2, 1, 2, 0, 0, 0, 1, 1, 1, 2, 1, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1 };
	/**
	 * What the loading scene 56 leads to: 0 new game with the intro pan, 1 a game read by
	 * loadGame, 2 returning to the current stage from the in-game menu without rebuilding it.
	 */
	int loadMode = 0;
	int menuIndex;
	/**
	 * {source y, height} of each title-menu label inside menuTitleImage, indexed by menuIndex.
	 */
	int[][] titleRects = { { 0, 11 }, { 12, 14 }, { 26, 13 }, { 39, 16 }, { 55, 13 }, { 68, 15 } };
	private GameMidlet midlet;
	int selectedSlot = -1;
	boolean demoMode;
	int lastStage = -1;
	int shotCount = 0;
	int menuX;
	int menuY;
	/**
	 * Menu (46 title or 47 in-game) that the sound and help screens return to.
	 */
	private int returnScene = 1;
	/**
	 * True right after arriving on the forward or back door, so checkDoors ignores that door until
	 * the hero steps off it.
	 */
	boolean arrivedOnExit = true;
	boolean arrivedOnEntrance = true;
	private Player[] musicPlayers;
	/**
	 * The standard PNG file signature, written in front of each stored image chunk before
	 * decoding.
	 */
	int[] pngHeader = { 137, 80, 78, 71, 13, 10, 26, 10 };
	int dialogOffset = 0;
	/**
	 * Ten {x, y, delay} burst positions in screen pixels for the actionState 7 skill; null outside
	 * it.
	 */
	int[][] attackPoints = null;
	/**
	 * Scroll values at the last ring-buffer update; a change in scroll / 16 from these triggers a
	 * shiftMap call.
	 */
	int prevScrollX = 0;
	int prevScrollY = 0;
	int[] walkRightFrames = { 7, 8, 7, 9 };
	public static Random random;
	int frameDelay;
	static int tileCount = 79;
	/**
	 * Current hero frame, 1..12 as grouped by the walk tables; also fixes the hero's facing for
	 * hurt and skill drawing.
	 */
	static int animFrame = 1;
	/**
	 * Hero position on screen, kept equal to heroX - scrollX and heroY - scrollY by moveHero and
	 * placeHero.
	 */
	int heroScreenX, heroScreenY;
	static boolean stormActive;
	/**
	 * Four frames, each a full-height strip, in stormImage.
	 */
	int[][] brickRects = { { 0, 0, 22, 175 }, { 22, 0, 26, 175 }, { 48, 0, 28, 175 }, { 78, 0, 25, 175 } };
	// tile in the low two digits, overlay tile in the next two, actor type above
	static int[] mapCells;
	int sceneTimer = 0;
	public static int[] stageScores;
	public static String[] messages;
	public static int[] stageTimes;
	static int[] mapHeights;
	static int mapIndex;
	static int[] mapWidths;
	static Image tilesetImage;
	static boolean shockActive;
	int[][] shockFrames = { { 0, 0, 54, 55 }, { 54, 0, 56, 55 }, { 0, 55, 54, 55 }, { 54, 55, 55, 55 } };
	static boolean introDone;
	Player currentPlayer;
	int menuCursor = 0;
	/**
	 * Up to 80 actors; spawnActors fills it from index 0, and a slot becomes null when its actor
	 * is collected or removed.
	 */
	Actor[] actorArray = new Actor[80];
	int actorCount;
	public static byte keyMode;
	public int scene = 1;
	public static byte volume;
	/**
	 * Number of lines the last wrapText stored in wrappedLines.
	 */
	int wrappedCount;
	/**
	 * Characters placed in the current dialog row, including the speaker name on the first row;
	 * typedRow is 0 or 1.
	 */
	int typedCount = 0;
	int typedRow = 0;
	/**
	 * Whole current script line; dialogPage counts pages already taken from it and dialogCharCount
	 * is the text length of one page.
	 */
	String dialogFull = null;
	int dialogPage = 0;
	int dialogCharCount = 0;
	int spawnSlot;
	int moveBlocked;
	String[] wrappedLines = null;
	private long frameStart;
	private long frameEnd;
	// 文件流
	InputStream resourceStream = null;
	/**
	 * Max hp for the current level; nextExpBase is the score that must be passed for the next
	 * level.
	 */
	int maxHpBase = 500;
	int nextExpBase = 1000;
	int dialogCount = 0;
	int[] walkUpFrames = { 10, 11, 10, 12 };
	int walkStep = 0;
	boolean showHud;
	/**
	 * Clip origin that drawFrame restores after drawing; the shown code never changes it from 0.
	 */
	static int clipX;
	static int clipW;
	static int clipY;
	static int clipH;

	/**
	 * Creates the 192x224 ring-buffer image, one 16 px tile wider and taller than the 176x208
	 * screen (12x14 against 11x13 tiles) so partial tiles can scroll in. initConstants must run
	 * before any dialog uses rowChars, and loadTileImages(8) uses mode 0 to load the splash and
	 * HUD images.
	 */
	public GameCanvas(GameMidlet midlet) {
		super();
		this.midlet = midlet;
		super.setFullScreenMode(true);
		keyState = 0;
		random = new Random();
		gameStarted = false;
		mapImage = Image.createImage(192, 224);
		mapGraphics = mapImage.getGraphics();
		this.scene = 1;
		mapWidths = new int[] { 25, 30, 25, 30, 30, 25, 30, 32 };
		mapHeights = new int[] { 25, 25, 25, 30, 30, 30, 30, 32 };
		initConstants();
		scrollX = 0;
		scrollY = 0;
		loadTileImages(8);
		volume = 1;
		menuAnim = 0;
		wrappedLines = new String[100];
		effects = new int[50][];
	}

	/**
	 * Converts the box to the inclusive range of tiles it touches and reports whether any has
	 * overlay id (cell / 100 % 100) marked 1 in the table chosen by layer. A 14x14 box at (33, 49)
	 * touches only column 2 and row 3, since (33 + 14) / 16 = 2 and (49 + 14) / 16 = 3. Cells past
	 * the end of mapCells and ids past a table's end count as free.
	 */
	private boolean hitsTile(int x, int y, int width, int height, int layer) {
		int startCol = x / 16;
		int startRow = y / 16;
		int endCol = (x + width) / 16;
		int endRow = (y + height) / 16;
		for (int col = startCol; col <= endCol; col++) {
			for (int row = startRow; row <= endRow; row++) {
				int tileIndex = col + row * mapCols;
				if (tileIndex >= mapCells.length) continue;
				if (layer == 0) {
					if (mapCells[tileIndex] / 100 % 100 >= passableTiles.length) continue;
					if (passableTiles[mapCells[tileIndex] / 100 % 100] == 1) {
						return true;
					}
				} else if (layer == 1) {
					if (mapCells[tileIndex] / 100 % 100 >= walkableTiles.length) continue;
					if (walkableTiles[mapCells[tileIndex] / 100 % 100] == 1) {
						return true;
					}
				} else if (layer == 2) {
					if (mapCells[tileIndex] / 100 % 100 < wallTiles.length && wallTiles[mapCells[tileIndex] / 100 % 100] == 1) {
						return true;
					}
					// On map index 7 the base tile (cell % 100) is also tested against wallTiles,
					// so base tiles can block there.
					if (mapIndex == 7 && mapCells[tileIndex] % 100 < wallTiles.length && wallTiles[mapCells[tileIndex] % 100] == 1) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Scrolls the about page one line per press: up or key 2 moves up, down or key 8 moves down,
	 * keeping the first line in 0..menuCount - 5 so five lines are always filled; clearing the
	 * whole keyState makes a held key step once. Key 0x400 returns to the title.
	 */
	public void scrollMenu() {
		if ((keyState & 0x400) != 0) {
			menuScroll = 0;
			menuCount = 0;
			scene = 46;
			keyState &= -1025;
		}
		if ((keyState & 0x2000) != 0 || (keyState & 4) != 0) {
			if (menuScroll > 0) {
				menuScroll--;
			}
			keyState = 0;
		}
		if ((keyState & 0x8000) != 0 || (keyState & 0x100) != 0) {
			if (menuScroll < menuCount - 5) {
				menuScroll++;
			}
			keyState = 0;
		}
	}

	/**
	 * Per tick for each live effect: damage the hero on overlap, then age the effect, then move it
	 * by its step in its direction. An overlapping effect is not moved that tick.
	 */
	public void updateEffects() {
		for (int i = 0; i < 50; i++) {
			if (effects[i] == null) continue;
			// Non-explosion effects use the narrow hit test; the hero is only hurt from idle or
			// swinging and only when no hit is already being counted, taking 6 hp.
			if (effects[i][4] != 3 && hitsHero(effects[i][0], effects[i][1])) {
				if ((actionState == 0 || actionState == 5) && hitCount == 0) {
					actionState = 6;
					hp -= 6;
					knockbackDir = effects[i][2];
					animTick = 0;
					effectFrame = 0;
					attackType = 0;
				}
				// A type-0 effect vanishes on contact and the loop stops for this tick, so later
				// slots are neither aged nor moved until next frame.
				if (effects[i][4] == 0) {
					effects[i] = null;
					return;
				}
				// Other types linger on the hero; after 7 consecutive overlapping ticks the slot
				// is dropped and the hit counter cleared.
				hitCount++;
				if (hitCount > 6) {
					hitCount = 0;
					effects[i] = null;
				}
				continue;
			}
			// Type 3 uses the wide 144x20 band test and 12 damage; attackType 71 makes tickHurt
			// push the hero and take another 8 hp when the hurt ends.
			if (effects[i][4] == 3 && hitsHeroWide(effects[i][0], effects[i][1])) {
				if ((actionState == 0 || actionState == 5) && actionState != 6) {
					actionState = 6;
					hp -= 12;
					knockbackDir = effects[i][2];
					attackType = 71;
					animTick = 0;
				}
				continue;
			}
			if (effects[i][4] == 0) {
				// Type 0 accelerates: its step grows by 2 every tick and it is removed once the
				// step passes 20.
				effects[i][3] += 2;
				if (effects[i][3] > 20) {
					effects[i] = null;
				}
			} else if (effects[i][4] == 1) {
				// Type 1 moves 3 px per tick and expires when the shared effectFrame passes 30,
				// which also resets it for the next type-1 effect.
				effects[i][3] = 3;
				effectFrame++;
				if (effectFrame > 30) {
					effects[i] = null;
					effectFrame = 0;
				}
			} else if (effects[i][4] == 2) {
				// Types 2 and 3 move 3 px per tick, count their own age in slot 5 and are removed
				// after age 40.
				effects[i][3] = 3;
				effects[i][5]++;
				if (effects[i][5] > 40) {
					effects[i] = null;
				}
			} else if (effects[i][4] == 3) {
				effects[i][3] = 3;
				effects[i][5]++;
				if (effects[i][5] > 40) {
					effects[i] = null;
				}
			}
			if (effects[i] == null) continue;
			// Types 2 and 3 only move while younger than 30 ticks, so they stay in place for their
			// last ten ticks.
			if ((effects[i][4] > 1) && !(effects[i][4] == 2 && effects[i][5] < 30 || effects[i][4] == 3 && effects[i][5] < 30)) continue;
			switch (effects[i][2]) {
				case 0:
					effects[i][1] += effects[i][3];
					break;
				case 1:
					effects[i][0] -= effects[i][3];
					break;
				case 2:
					effects[i][0] += effects[i][3];
					break;
				case 3:
					effects[i][1] -= effects[i][3];
					break;
			}
		}
	}

	/**
	 * frameIndex is direction + 1 into the 30x32 run sheet; the upward frame (4) is drawn 2 px
	 * left and 1 px up to line it up with the other frames.
	 */
	public void drawHeroSwing(Graphics g, int frameIndex) {
		int xOffset = heroScreenX;
		int yOffset = heroScreenY;
		if (frameIndex == 4) {
			yOffset--;
			xOffset = heroScreenX - 2;
		}
		drawFrame(g, runImage, xOffset, yOffset, frameIndex, 30, 32);
	}

	/**
	 * In auto mode, counts idle ticks and starts a basic swing (actionState 5) once the count
	 * passes comboHits[comboLevel].
	 */
	private void updateAutoAttack() {
		if (autoAttack && actionState == 0) {
			autoAttackTimer++;
			if (autoAttackTimer > comboHits[comboLevel]) {
				autoAttackTimer = 0;
				actionState = 5;
			}
		}
	}

	/**
	 * Draws the stage and then eleven 16 px columns each progress px wide in the current colour,
	 * covering 176 px at progress 16; as scene 8 counts fadeTimer down the columns narrow and
	 * uncover the new stage.
	 */
	public void drawFadeIn(Graphics g, int progress) {
		drawBackground(g);
		for (int i = 0; i < 11; i++) {
			g.fillRect(i * 16, 0, progress, 208);
		}
	}

	/**
	 * Same column pattern for the fade out; the background is only redrawn while progress is 0 or
	 * 1, and the columns widen as scene 7 counts fadeTimer up.
	 */
	public void drawFadeOut(Graphics g, int progress) {
		if (progress <= 1) {
			drawBackground(g);
		}
		for (int i = 0; i < 11; i++) {
			g.fillRect(i * 16, 0, progress, 208);
		}
	}

	/**
	 * Splits text into lines no wider than width pixels and stores them in wrappedLines, which
	 * holds 100 slots. Returns the line count and also sets wrappedCount. Empty text returns 0
	 * without touching wrappedLines.
	 */
	public int wrapText(String text, int width) {
		// A new line starts when adding a character would pass width; that character then opens
		// the next line. With width 10 and 6 px characters, "abcd" gives "a", "b" and "cd": the
		// final character is appended to the last line without a width test.
		int charCount = 0;
		int lineIndex = 0;
		int lineWidth = 0;
		int lineCount = 0;
		int startIndex = 0;
		for (int i = 0; i < text.length(); i++) {
			int charW = gameFont.charWidth(text.charAt(i));
			if (i == text.length() - 1) {
				wrappedLines[lineCount] = text.substring(startIndex);
				lineIndex++;
				wrappedCount = lineIndex;
				return lineIndex;
			} else if (lineWidth < 0 || lineWidth + charW > width) {
				wrappedLines[lineCount] = text.substring(startIndex, startIndex + charCount);
				startIndex += charCount;
				charCount = 1;
				lineWidth = charW;
				lineCount++;
				lineIndex++;
			} else {
				lineWidth += charW;
				charCount++;
			}
		}
		return lineIndex;
	}

	// resources are PNG files stored without their 8-byte signature
	public Image readImage(InputStream stream, int length) throws IOException {
		// readFully reads exactly length bytes after the 8-byte prefix and throws if the stream
		// ends early, so a short resource fails here rather than in image decoding.
		byte[] data = new byte[length + 8];
		for (int i = 0; i < 8; i++) data[i] = (byte) pngHeader[i];
		new DataInputStream(stream).readFully(data, 8, data.length - 8);
		return Image.createImage(data, 0, data.length);
	}

	public Image readImageChunk(InputStream stream) throws IOException {
		// Each chunk is a 4-byte big-endian length followed by that many bytes, so after this call
		// the stream sits at the start of the next chunk.
		int length = readInt(stream);
		byte[] data = new byte[length + 8];
		for (int i = 0; i < 8; i++) data[i] = (byte) pngHeader[i];
		new DataInputStream(stream).readFully(data, 8, data.length - 8);
		return Image.createImage(data, 0, data.length);
	}

	/**
	 * Loads one item per call, driven by loadStep (0 opens the file, 1..7 read images, 8 closes the
	 * stream), so loading spreads across frames. Items must be read in this order because the
	 * chunks are sequential in the file.
	 */
	public void loadMenuImages() throws IOException {
		switch (loadStep) {
			case 0:
				resourceStream = openResource("/images/menu.bin");
				break;
			case 1:
				menuBgImage = readImageChunk(resourceStream);
				break;
			case 2:
				menuTitleImage = readImageChunk(resourceStream);
				break;
			case 3:
				bgImage = readImageChunk(resourceStream);
				break;
			case 4:
				menuIconImage = readImageChunk(resourceStream);
				break;
			case 5:
				cursorImage = readImageChunk(resourceStream);
				break;
			case 6:
				menuArrow2Image = readImageChunk(resourceStream);
				break;
			case 7:
				optionIconImage = readImageChunk(resourceStream);
				break;
			case 8:
				// Step 8 closes the file; scene 1 stops once loadStep passes 8, so it runs exactly
				// steps 0..8, while scene 57 runs to 15 and steps 9..15 do nothing here.
				resourceStream.close();
				resourceStream = null;
				break;
		}
	}

	/**
	 * Same one-item-per-frame loader for the play images in run.bin: step 0 opens, 1..21 read
	 * chunks in file order (step 13 reads two), 22 closes; scene 56 runs loadStep 0..24, so the
	 * last two steps do nothing. releaseImages(34) drops these images again.
	 */
	private void loadRunImages() throws IOException {
		switch (loadStep) {
			case 0:
				resourceStream = openResource("/images/run.bin");
				break;
			case 1:
				standImage = readImageChunk(resourceStream);
				break;
			case 2:
				runImage = readImageChunk(resourceStream);
				break;
			case 3:
				hurtImage = readImageChunk(resourceStream);
				break;
			case 4:
				enemy1Image = readImageChunk(resourceStream);
				break;
			case 5:
				enemy4Image = readImageChunk(resourceStream);
				break;
			case 6:
				enemy5Image = readImageChunk(resourceStream);
				break;
			case 7:
				kickImage = readImageChunk(resourceStream);
				break;
			case 8:
				punchImage = readImageChunk(resourceStream);
				break;
			case 9:
				spinImage = readImageChunk(resourceStream);
				break;
			case 10:
				enemy6Image = readImageChunk(resourceStream);
				break;
			case 11:
				hitImage = readImageChunk(resourceStream);
				break;
			case 12:
				enemyIdleImage = readImageChunk(resourceStream);
				break;
			case 13:
				enemy2Image = readImageChunk(resourceStream);
				enemy3Image = readImageChunk(resourceStream);
				break;
			case 14:
				bombImage = readImageChunk(resourceStream);
				break;
			case 15:
				explodeImage = readImageChunk(resourceStream);
				break;
			case 16:
				gemImage = readImageChunk(resourceStream);
				break;
			case 17:
				fireImage = readImageChunk(resourceStream);
				break;
			case 18:
				keyImage = readImageChunk(resourceStream);
				break;
			case 19:
				digitImage = readImageChunk(resourceStream);
				break;
			case 20:
				barImage = readImageChunk(resourceStream);
				break;
			case 21:
				coinImage = readImageChunk(resourceStream);
				break;
			case 22:
				resourceStream.close();
				resourceStream = null;
				break;
		}
	}

	/**
	 * Ten burst positions on a ring of radius 50 around the hero. The third value is a start delay
	 * in 2-tick steps, used by drawRingSkill to stagger the hits.
	 */
	public void buildAttackPoints() {
		// Points are in screen pixels, so they are fixed at the hero's position when the skill
		// starts. The ring is centred 20 px above and left of the hero: with the hero at (80, 90)
		// the centre is (60, 70), point 0 lands at (100, 110) and point 2 at (60, 120). The delays
		// split the ten points into groups fired 0, 1, 2 and 3 steps late.
		attackPoints = new int[10][3];
		int radius = 50;
		int centerX = heroScreenX - 20;
		int centerY = heroScreenY - 20;
		int offset = 10;
		attackPoints[0][0] = centerX + radius - 10;
		attackPoints[0][1] = centerY + radius - offset;
		attackPoints[0][2] = 0;
		attackPoints[8][0] = centerX + radius + offset + 10;
		attackPoints[8][1] = centerY + 15;
		attackPoints[8][2] = 0;
		attackPoints[1][0] = centerX + radius + offset + 10;
		attackPoints[1][1] = centerY - 15;
		attackPoints[1][2] = 1;
		attackPoints[3][0] = centerX + radius - 10;
		attackPoints[3][1] = centerY - radius + offset;
		attackPoints[3][2] = 1;
		attackPoints[6][0] = centerX;
		attackPoints[6][1] = centerY - radius;
		attackPoints[6][2] = 2;
		attackPoints[7][0] = centerX - radius + 10;
		attackPoints[7][1] = centerY - radius + offset;
		attackPoints[7][2] = 2;
		attackPoints[5][0] = centerX - radius - offset - 10;
		attackPoints[5][1] = centerY - 15;
		attackPoints[5][2] = 2;
		attackPoints[9][0] = centerX - radius - offset - 10;
		attackPoints[9][1] = centerY + 15;
		attackPoints[9][2] = 3;
		attackPoints[4][0] = centerX - radius + 10;
		attackPoints[4][1] = centerY + radius - offset;
		attackPoints[4][2] = 3;
		attackPoints[2][0] = centerX;
		attackPoints[2][1] = centerY + radius;
		attackPoints[2][2] = 3;
	}

	public void advanceDialog() {
		// Any key turns the page; clearing keyState stops one held key from skipping several
		// pages.
		if (keyState != 0) {
			nextDialogLine();
			keyState = 0;
		}
	}

	/**
	 * Draws five consecutive entries of GameData.menuTexts from menuScroll, 20 px apart, so that
	 * table needs at least menuScroll + 5 entries; the arrows appear only when more text lies
	 * below or above.
	 */
	public void drawAboutText(Graphics g) {
		g.drawImage(bgImage, 0, 0, 20);
		g.setColor(0);
		for (int row = 0; row < 5; row++) {
			g.setFont(gameFont);
			g.drawString(GameData.menuTexts[row + menuScroll], 0, 60 + 20 * row, 20);
		}
		if (menuScroll < menuCount - 5) {
			drawDownArrow(g, 70, 165, 0xFF00);
		}
		if (menuScroll > 0) {
			drawUpArrow(g, 90, 165, 0xFF00);
		}
		drawSoftKeys(g, 1);
	}

	/**
	 * Effect positions are map pixels, so scroll is subtracted. Bomb types pick one of three 16 px
	 * frames from age plus hitCount; the explosion picks a 20 px row of a 144 px band every 10
	 * ticks of age, rows 0..4 over its 40-tick life.
	 */
	public void drawEffects(Graphics g) {
		for (int i = 0; i < 50; i++) {
			if (effects[i] == null) continue;
			if (effects[i][4] == 0) {
				drawFrameRect(g, gemImage, effects[i][0] - scrollX, effects[i][1] - scrollY, arrowRects[effects[i][2]]);
			} else if (effects[i][4] == 1) {
				drawRegion(g, bombImage, effects[i][0] - scrollX, effects[i][1] - scrollY - 20, (effectFrame + hitCount) % 3 * 16, 0, 16, 33, 20);
			} else if (effects[i][4] == 2) {
				drawRegion(g, bombImage, effects[i][0] - scrollX, effects[i][1] - scrollY - 20, (effects[i][5] + hitCount) % 3 * 16, 0, 16, 33, 20);
			} else if (effects[i][4] == 3) {
				drawRegion(g, explodeImage, effects[i][0] - scrollX, effects[i][1] - scrollY, 0, effects[i][5] / 10 * 20, 144, 20, 20);
			}
		}
	}

	/**
	 * Draws max hp, a separator taken from the 11th digit cell (x = 70), then current hp;
	 * drawNumber's return value positions the later parts.
	 */
	private void drawHud(Graphics g) {
		drawRegion(g, barImage, 1, 1, 22, 0, 21, 11, 20);
		int digits = drawNumber(g, 23, 2, maxHpBase);
		drawRegion(g, digitImage, 23 + digits * 7, 2, 70, 0, 7, 7, 20);
		drawNumber(g, 24 + digits * 8, 2, hp);
	}

	/**
	 * Assumes four frames stacked vertically.
	 */
	public void drawImageSlice(Graphics g, Image image, int screenX, int screenY, int frameId) {
		// Unlike drawFrame, takes map coordinates and subtracts scroll itself; frameId 0..3
		// selects a quarter of the image height, and the clip is left set on return.
		int frameWidth = image.getWidth();
		int frameHeight = image.getHeight() / 4;
		g.setClip(screenX - scrollX, screenY - scrollY, frameWidth, frameHeight);
		g.drawImage(image, screenX - scrollX, screenY - frameId * frameHeight - scrollY, 20);
	}

	public void drawFrame(Graphics g, Image image, int screenX, int screenY, int frameId, int frameWidth, int frameHeight) {
		// frameId is 1-based and frames run row-major across the sheet. With a 160 px wide tileset
		// of 16 px tiles there are 10 per row, so frame 23 comes from column 2, row 2 and the
		// image is drawn 32 px left and 32 px up. Frame 0 gives (0 - 1) % n = -1, placing the
		// image one cell to the right of the clip, so nothing is drawn.
		g.setClip(screenX, screenY, frameWidth, frameHeight);
		int framesPerRow = image.getWidth() / frameWidth;
		g.drawImage(image, screenX - (frameId - 1) % framesPerRow * frameWidth, screenY - (frameId - 1) / framesPerRow * frameHeight, 20);
		g.setClip(clipX, clipY, 176, 208);
	}

	public void drawFrameRect(Graphics g, Image image, int screenX, int screenY, int[] rect) {
		drawRegion(g, image, screenX, screenY, rect[0], rect[1], rect[2], rect[3], 20);
	}

	public void drawRegion(Graphics g, Image image, int screenX, int screenY, int srcX, int srcY, int regionWidth, int regionHeight, int anchor) {
		// Draws just the source rectangle by clipping to the destination and offsetting the whole
		// image, then resets the clip to the full screen.
		g.setClip(screenX, screenY, regionWidth, regionHeight);
		g.drawImage(image, screenX - srcX, screenY - srcY, anchor);
		g.setClip(0, 0, 176, 208);
	}

	public void drawDialogBox(Graphics g) {
		// The speaker is looked up only on the first page of a line (dialogPage becomes 1 after
		// nextDialogPart).
		if (dialogPage == 1) {
			dialogSpeaker = findSpeaker(speakerName);
		}
		// Speakers 0 and 1 each have their own portrait image on the left; every other speaker
		// uses the third image placed at x 113.
		if (dialogSpeaker == 0) {
			g.drawImage(dialogBtnImage, 0, 101, 20);
		} else if (dialogSpeaker == 1) {
			g.drawImage(dialogBtnImage2, 0, 101, 20);
		} else {
			g.drawImage(dialogBtnImage3, 113, 101, 20);
		}
		g.drawImage(dialogImage, 0, 160, 20);
		// When a page is fully typed, a prompt icon bobs by 4 px every 10 frames as blinkTimer
		// cycles 0..19.
		if (!typing) {
			drawRegion(g, hudImage, 150, 180 + blinkTimer / 10 * 4, 28, 0, 14, 14, 20);
			blinkTimer = (blinkTimer + 1) % 20;
		}
	}

	// types one character of the current dialog text per call
	public void typeDialog() {
		// A row ends once 20 + 6 * typedCount passes 140, that is at 21 counted characters
		// including the name. With "Leader:" (7 characters) the first row takes 14 text characters
		// and the second 21, 35 in total, which equals dialogCharCount for that name, so one page
		// fills exactly two rows.
		if (typing) {
			if (dialogStartX + fontWidth * typedCount > dialogEndX) {
				typedRow++;
				typedCount = 0;
				dialogX = 0;
				// The second row break ends the page even if characters remain; nextDialogPart has
				// already cut the page to fit.
				if (typedRow == 2) {
					typing = false;
					typedRow = 0;
					typedCount = 0;
					typedChars = 0;
					dialogX = 0;
					return;
				}
			}
			if (typedChars == dialogText.length()) {
				typing = false;
				typedRow = 0;
				typedCount = 0;
				typedChars = 0;
				dialogX = 0;
				return;
			}
			int charWidth = gameFont.charWidth(dialogText.charAt(typedChars));
			dialogGraphics.setColor(107, 23, 1);
			dialogGraphics.setFont(gameFont);
			// Each character is drawn into dialogImage, not the screen, so it stays visible on
			// later frames without retyping; rows are 18 px apart.
			dialogGraphics.drawString(String.valueOf(dialogText.charAt(typedChars)), dialogStartX + dialogX, typedRow * 18 + 4, 20);
			dialogX += charWidth;
			typedChars++;
			typedCount++;
		}
	}

	/**
	 * Three sword projections leave the hero 4 ticks apart and each lives 12 ticks, starting 16,
	 * 48 and 80 px away and advancing 8 px per tick within a 4-tick cycle. For direction 0 at tick
	 * 6, tick % 4 = 2, so the first is drawn 32 px and the second 64 px below the hero and the
	 * third has not started.
	 */
	public void drawSwordSkill(Graphics g, int direction) {
		if (direction == 0) {
			if (animTick < 12) {
				drawFrameRect(g, heroAttackImage, heroScreenX, heroScreenY + 16 + 8 * (animTick % 4), swordRects[1]);
			}
			if (animTick > 4 && animTick < 16) {
				drawFrameRect(g, heroAttackImage, heroScreenX, heroScreenY + 48 + 8 * (animTick % 4), swordRects[1]);
			}
			if (animTick > 8 && animTick < 20) {
				drawFrameRect(g, heroAttackImage, heroScreenX, heroScreenY + 80 + 8 * (animTick % 4), swordRects[1]);
			}
		} else if (direction == 3) {
			if (animTick < 12) {
				drawFrameRect(g, heroAttackImage, heroScreenX, heroScreenY - 16 - 8 * (animTick % 4), swordRects[0]);
			}
			if (animTick > 4 && animTick < 16) {
				drawFrameRect(g, heroAttackImage, heroScreenX, heroScreenY - 48 - 8 * (animTick % 4), swordRects[0]);
			}
			if (animTick > 8 && animTick < 20) {
				drawFrameRect(g, heroAttackImage, heroScreenX, heroScreenY - 80 - 8 * (animTick % 4), swordRects[0]);
			}
		} else if (direction == 1) {
			if (animTick < 12) {
				drawFrameRect(g, heroAttackImage, heroScreenX - 16 - 8 * (animTick % 4), heroScreenY + 8, swordRects[2]);
			}
			if (animTick > 4 && animTick < 16) {
				drawFrameRect(g, heroAttackImage, heroScreenX - 48 - 8 * (animTick % 4), heroScreenY + 8, swordRects[2]);
			}
			if (animTick > 8 && animTick < 20) {
				drawFrameRect(g, heroAttackImage, heroScreenX - 80 - 8 * (animTick % 4), heroScreenY + 8, swordRects[2]);
			}
		} else if (direction == 2) {
			if (animTick < 12) {
				drawFrameRect(g, heroAttackImage, heroScreenX + 16 + 8 * (animTick % 4), heroScreenY + 8, swordRects[3]);
			}
			if (animTick > 4 && animTick < 16) {
				drawFrameRect(g, heroAttackImage, heroScreenX + 48 + 8 * (animTick % 4), heroScreenY + 8, swordRects[3]);
			}
			if (animTick > 8 && animTick < 20) {
				drawFrameRect(g, heroAttackImage, heroScreenX + 80 + 8 * (animTick % 4), heroScreenY + 8, swordRects[3]);
			}
		}
	}

	public void drawFlyingIcon(Graphics g) {
		// Slot n's icon is the nth 16 px cell of the top row of coinImage.
		drawRegion(g, coinImage, fxX, fxY, flyingSlot * 16, 0, 16, 16, 20);
	}

	public void drawShockSkill(Graphics g, int direction) {
		// Alternates body frames 1 and 2 every tick and cycles the four burst frames around the
		// hero, 16 px up and left so the burst is centred.
		int frame = animTick % 2 + 1;
		drawFrameRect(g, heroPartsImage, heroScreenX, heroScreenY - 8, playerRects[frame]);
		drawFrameRect(g, shockImage, heroScreenX - 16, heroScreenY - 16, shockFrames[animTick % 4]);
	}

	public void drawHealGain(Graphics g) {
		// Draws an icon, a separator from digit cell 12 (x = 84) and the heal amount, all relative
		// to the rising popup position.
		drawRegion(g, barImage, fxX, fxY, 21, 0, 21, 11, 20);
		drawRegion(g, digitImage, fxX + 22, fxY, 84, 0, 7, 7, 20);
		drawNumber(g, fxX + 30, fxY, healGain);
	}

	public void drawHeroHurt(Graphics g) {
		// Picks the 32 px row of the hurt sheet matching the facing, (animFrame - 1) / 3.
		drawRegion(g, hurtImage, heroScreenX, heroScreenY, 0, (animFrame - 1) / 3 * 32, 27, 32, 20);
	}

	public void drawRingSkill(Graphics g) {
		// After the 16 lift ticks the figure holds its last pose while bursts fire: attackFrame =
		// (animTick - 16) / 2 and a point shows burst frame attackFrame - delay while that is
		// 0..3. At tick 22 attackFrame is 3, so delay-0 points show their last frame and delay-3
		// points their first.
		if (animTick >= 16) {
			drawRingFigure(g, animFrames[15][1], heroScreenX, heroScreenY);
			for (int j = 0; j < attackPoints.length; j++) {
				int attackFrame = (animTick - 16) / 2;
				int hitStart = attackPoints[j][2];
				int hitEnd = hitStart + 4;
				int hitFrame = attackFrame - hitStart;
				if (attackFrame >= hitStart && attackFrame < hitEnd) {
					drawFrameRect(g, ringBurstImage, attackPoints[j][0], attackPoints[j][1], ringBurstRects[hitFrame]);
				}
			}
			return;
		}
		drawRingFigure(g, animFrames[animTick][1], heroScreenX, heroScreenY - animFrames[animTick][0]);
	}

	public void drawStormSkill(Graphics g, int direction) {
		// Three storm strips at x 20, 80 and 140, shifted by heroScreenX % 20 - 10 (from -10 to
		// 9), start 2 ticks apart in an 8-tick cycle and each shows four frames. At tick 5 the
		// first is idle, the second shows frame 3 and the third frame 1.
		int frame = animTick % 2 + 1;
		drawFrameRect(g, heroPartsImage, heroScreenX, heroScreenY, playerRects[frame]);
		int shift = heroScreenX % 20 - 10;
		if (animTick % 8 < 4) {
			drawFrameRect(g, stormImage, 20 + shift, 0, brickRects[animTick % 8]);
		}
		if (animTick % 8 > 1 && animTick % 8 < 6) {
			drawFrameRect(g, stormImage, 80 + shift, 0, brickRects[animTick % 8 - 2]);
		}
		if (animTick % 8 > 3) {
			drawFrameRect(g, stormImage, 140 + shift, 0, brickRects[animTick % 8 - 4]);
		}
	}

	private void drawPlaceholder(Graphics g, int x, int y) {
	}

	/**
	 * Skips actors whose position is outside the view margin, then draws effects so they appear
	 * above actors.
	 */
	public void drawActors(Graphics g) {
		for (int i = 0; i < actorArray.length; i++) {
			if (actorArray[i] != null) {
				if (!inView(actorArray[i].x, actorArray[i].y)) continue;
				actorArray[i].draw(g);
			}
		}
		drawEffects(g);
	}

	public void drawGameMenu(Graphics g) {
		g.drawImage(bgImage, 0, 0, 20);
		g.drawImage(cursorImage, 40, 55 + menuIndex * 15, 20);
		g.drawImage(menuIconImage, 60, 60, 20);
		// The two side arrows move 2 px outward for half of each 20-frame menuAnim cycle to make
		// them pulse.
		drawRegion(g, hudImage, 40 - menuAnim / 10 * 2, 60 + menuIndex * 15, 0, 0, 13, 14, 20);
		drawRegion(g, hudImage, 120 + menuAnim / 10 * 2, 60 + menuIndex * 15, 14, 0, 15, 14, 20);
		drawSoftKeys(g, 0);
	}

	private void drawStatusBar(Graphics g) {
		// Shows the level, then next-level score, a separator from digit cell 11 (x = 77) and the
		// current score.
		drawRegion(g, barImage, 2, 174, 0, 0, 21, 11, 20);
		drawNumber(g, 28, 177, level);
		int levelDigits = drawNumber(g, 3, 188, nextExpBase);
		drawRegion(g, digitImage, 4 + levelDigits * 7, 188, 77, 0, 7, 7, 20);
		drawNumber(g, 6 + levelDigits * 8, 188, score);
	}

	/**
	 * Shows up to five wrapped lines from menuScroll, or all of them when fewer than five exist,
	 * so short texts do not read empty slots.
	 */
	public void drawStoryText(Graphics g) {
		g.drawImage(bgImage, 0, 0, 20);
		g.setColor(0);
		if (menuCount >= 5) {
			for (int row = 0; row < 5; row++) {
				g.setFont(gameFont);
				g.drawString(wrappedLines[row + menuScroll], 0, 60 + row * 20, 20);
			}
		} else {
			for (int row = 0; row < menuCount; row++) {
				g.setFont(gameFont);
				g.drawString(wrappedLines[row + menuScroll], 0, 60 + row * 20, 20);
			}
		}
		if (menuScroll < menuCount - 5) {
			drawDownArrow(g, 70, 165, 0xFF00);
		}
		if (menuScroll > 0) {
			drawUpArrow(g, 90, 165, 0xFF00);
		}
		drawSoftKeys(g, 1);
	}

	public void drawRulesText(Graphics g) {
		g.drawImage(bgImage, 0, 0, 20);
		g.setColor(0);
		if (menuCount >= 5) {
			for (int row = 0; row < 5; row++) {
				g.setFont(gameFont);
				g.drawString(wrappedLines[row + menuScroll], 0, 60 + row * 20, 20);
			}
		} else {
			for (int row = 0; row < menuCount; row++) {
				g.setFont(gameFont);
				g.drawString(wrappedLines[row + menuScroll], 0, 60 + row * 20, 20);
			}
		}
		if (menuScroll < menuCount - 5) {
			drawDownArrow(g, 70, 165, 0xFF00);
		}
		if (menuScroll > 0) {
			drawUpArrow(g, 90, 165, 0xFF00);
		}
		drawSoftKeys(g, 1);
	}

	/**
	 * Reads GameData.helpTexts directly, not wrappedLines, and indents by 10 px.
	 */
	public void drawKeysText(Graphics g) {
		g.drawImage(bgImage, 0, 0, 20);
		g.setColor(0);
		for (int row = 0; row < 5; row++) {
			g.setFont(gameFont);
			g.drawString(GameData.helpTexts[row + menuScroll], 10, 60 + row * 20, 20);
		}
		if (menuScroll < menuCount - 5) {
			drawDownArrow(g, 70, 165, 0xFF00);
		}
		if (menuScroll > 0) {
			drawUpArrow(g, 90, 165, 0xFF00);
		}
		drawSoftKeys(g, 1);
	}

	/**
	 * Short texts are drawn tighter (18 px rows from y 56) than long ones (20 px rows from y 60).
	 */
	public void drawSkillsText(Graphics g) {
		g.drawImage(bgImage, 0, 0, 20);
		g.setColor(0);
		if (menuCount >= 5) {
			for (int row = 0; row < 5; row++) {
				g.setFont(gameFont);
				g.drawString(wrappedLines[row + menuScroll], 0, 60 + row * 20, 20);
			}
		} else {
			for (int row = 0; row < menuCount; row++) {
				g.setFont(gameFont);
				g.drawString(wrappedLines[row + menuScroll], 0, 56 + row * 18, 20);
			}
		}
		if (menuScroll < menuCount - 5) {
			drawDownArrow(g, 70, 165, 0xFF00);
		}
		if (menuScroll > 0) {
			drawUpArrow(g, 90, 165, 0xFF00);
		}
		drawSoftKeys(g, 1);
	}

	public void drawHelpMenu(Graphics g) {
		g.drawImage(bgImage, 0, 0, 20);
		g.drawImage(cursorImage, 43, 65 + menuIndex * 16, 20);
		g.drawImage(menuArrow2Image, 40, 70, 20);
		drawRegion(g, hudImage, 26 - menuAnim / 10 * 2, 70 + menuIndex * 16, 0, 0, 13, 14, 20);
		drawRegion(g, hudImage, 146 + menuAnim / 10 * 2, 70 + menuIndex * 16, 14, 0, 15, 14, 20);
		drawSoftKeys(g, 3);
	}

	public void drawHeroSprite(Graphics g) {
		// States 3, 7 and 9 draw nothing here because drawMap draws the hero as part of those
		// skills.
		if (actionState == 0) {
			drawFrame(g, standImage, heroScreenX, heroScreenY, animFrame, 21, 32);
		} else if (actionState == 1) {
			// In the first 12 ticks of the slot-0 skill the hero flickers between the run pose
			// (first two ticks of every four) and the stand pose.
			if (animTick >= 12 || animTick % 4 >= 2) {
				drawFrame(g, standImage, heroScreenX, heroScreenY, animFrame, 21, 32);
			} else {
				drawFrame(g, runImage, heroScreenX, heroScreenY, (animFrame - 1) / 3 + 1, 30, 32);
			}
			drawSwordSkill(g, (animFrame - 1) / 3);
		} else if (actionState == 2) {
			drawFrame(g, standImage, heroScreenX, heroScreenY, animFrame, 21, 32);
		} else if (actionState == 4) {
			drawFrame(g, standImage, heroScreenX, heroScreenY, animFrame, 21, 32);
		} else if (actionState == 6) {
			drawHeroHurt(g);
		} else if (actionState == 5) {
			drawHeroSwing(g, (animFrame - 1) / 3 + 1);
		}
	}

	/**
	 * Runs after drawActors in paint: it redraws only overlay tiles classified 2 across the
	 * visible 11x13 tiles so they cover sprites, then draws the overlay for the current action.
	 */
	public void drawMap(Graphics g) {
		int xModulus = scrollX % 16;
		int yModulus = scrollY % 16;
		for (int row = 0; row < 13; row++) {
			for (int col = 0; col < 11; col++) {
				int cellIndex = scrollX / 16 + col + (scrollY / 16 + row) * mapCols;
				int layer2Tile = mapCells[cellIndex] / 100 % 100;
				if (drawsOverActors(mapIndex, layer2Tile)) {
					drawFrame(g, tilesetImage, -xModulus + col * 16, -yModulus + row * 16, layer2Tile, 16, 16);
				}
			}
		}
		if (actionState == 2) {
			drawFlyingIcon(g);
		} else if (actionState == 3) {
			drawShockSkill(g, (animFrame - 1) / 3);
		} else if (actionState == 4) {
			drawHealGain(g);
		} else if (actionState == 7) {
			drawRingSkill(g);
		} else if (actionState == 9) {
			drawStormSkill(g, (animFrame - 1) / 3);
		}
	}

	private void drawBonusIcon(Graphics g) {
		// bonusKind 1 or 2 selects the 16 px row of the icon in column 64 of coinImage.
		if (bonusKind != 0) {
			drawRegion(g, coinImage, 156, 178, 64, (bonusKind - 1) * 16, 16, 16, 20);
		}
	}

	public void drawTitleScreen(Graphics g) {
		g.drawImage(menuBgImage, 0, 0, 20);
		drawRegion(g, menuTitleImage, 91, 180, 0, titleRects[menuIndex][0], 61, titleRects[menuIndex][1], 20);
		drawRegion(g, hudImage, 75 - menuAnim / 10 * 2, 180, 0, 0, 13, 14, 20);
		drawRegion(g, hudImage, 155 + menuAnim / 10 * 2, 180, 14, 0, 15, 14, 20);
	}

	// the map buffer is a ring of 12x14 tiles starting at cameraTileX/cameraTileY
	public void drawBackground(Graphics g) {
		// Draws the buffer as four pieces so its wrap point lands seamlessly on screen. With
		// cameraTileX = 3, buffer columns 3..11 (144 px) go to screen x 0 and columns 0..2 follow
		// at x 144; when the origin is 0 the second and fourth pieces have zero size.
		int xModulus = scrollX % 16;
		int yModulus = scrollY % 16;
		drawRegion(g, mapImage, 0 - xModulus, 0 - yModulus, cameraTileX * 16, cameraTileY * 16, (12 - cameraTileX) * 16, (14 - cameraTileY) * 16, 20);
		drawRegion(g, mapImage, (12 - cameraTileX) * 16 - xModulus, 0 - yModulus, 0, cameraTileY * 16, cameraTileX * 16, (14 - cameraTileY) * 16, 20);
		drawRegion(g, mapImage, 0 - xModulus, (14 - cameraTileY) * 16 - yModulus, cameraTileX * 16, 0, (12 - cameraTileX) * 16, cameraTileY * 16, 20);
		drawRegion(g, mapImage, (12 - cameraTileX) * 16 - xModulus, (14 - cameraTileY) * 16 - yModulus, 0, 0, cameraTileX * 16, cameraTileY * 16, 20);
	}

	public void drawSoundMenu(Graphics g) {
		g.drawImage(bgImage, 0, 0, 20);
		g.drawImage(cursorImage, 35, 80 + menuCursor * 18, 20);
		g.drawImage(optionIconImage, 55, 82, 20);
		drawRegion(g, hudImage, 35 - menuAnim / 10 * 2, 85 + menuCursor * 18, 0, 0, 13, 14, 20);
		drawRegion(g, hudImage, 115 + menuAnim / 10 * 2, 85 + menuCursor * 18, 14, 0, 15, 14, 20);
		drawSoftKeys(g, 0);
	}

	public void drawStoryScroll(Graphics g) {
		g.drawImage(bgImage, 0, 0, 20);
		g.setFont(gameFont);
		// Clipping to y 48..164 lets the scrolling text appear and vanish inside that band only.
		g.setClip(0, 48, 176, 116);
		for (int row = 0; row < wrappedCount; row++) {
			g.drawString(wrappedLines[row], 0, scrollTextY + 20 * row, 20);
		}
		g.setClip(0, 0, 176, 208);
		drawSoftKeys(g, 5);
	}

	/**
	 * Picks which soft-key icons to show: type 0 only the right icon, types 1 and 5 a left icon
	 * (different source cells), types 2 to 4 both.
	 */
	private void drawSoftKeys(Graphics g, int type) {
		switch (type) {
			case 0:
				drawRegion(g, hudIcons, 164, 192, 0, 0, 12, 12, 20);
				break;
			case 1:
				drawRegion(g, hudIcons, 0, 192, 12, 0, 12, 12, 20);
				break;
			case 2:
				drawRegion(g, hudIcons, 0, 192, 12, 0, 12, 12, 20);
				drawRegion(g, hudIcons, 164, 192, 0, 0, 12, 12, 20);
				break;
			case 3:
				drawRegion(g, hudIcons, 0, 192, 12, 0, 12, 12, 20);
				drawRegion(g, hudIcons, 164, 192, 0, 0, 12, 12, 20);
				break;
			case 4:
				drawRegion(g, hudIcons, 0, 192, 12, 0, 12, 12, 20);
				drawRegion(g, hudIcons, 164, 192, 0, 0, 12, 12, 20);
				break;
			case 5:
				drawRegion(g, hudIcons, 0, 192, 0, 0, 12, 12, 20);
				break;
		}
	}

	/**
	 * Maps a pose index from animFrames to body parts; poses 2 and 3 draw three parts 4 px apart
	 * to give a trail.
	 */
	public void drawRingFigure(Graphics g, int index, int baseX, int baseY) {
		switch (index) {
			case 0:
				drawHeroPart(g, baseX, baseY, 0);
				break;
			case 1:
				drawHeroPart(g, baseX, baseY, 1);
				break;
			case 2:
				drawHeroPart(g, baseX, baseY + 8, 3);
				drawHeroPart(g, baseX, baseY + 4, 2);
				drawHeroPart(g, baseX, baseY, 1);
				break;
			case 3:
				drawHeroPart(g, baseX, baseY - 8, 6);
				drawHeroPart(g, baseX, baseY - 4, 5);
				drawHeroPart(g, baseX, baseY, 4);
				break;
			case 4:
				drawHeroPart(g, baseX, baseY, 4);
				break;
			case 5:
				drawHeroPart(g, baseX, baseY, 7);
				break;
		}
	}

	/**
	 * Draws the gauge background, then for each slot either the animated full icon (row coinAnim /
	 * 10) when usable, or a partial icon pieceTimers / 50 px wide while recharging, reaching the
	 * full 16 px at 800 frames.
	 */
	private void drawPowerGauge(Graphics g) {
		drawRegion(g, coinImage, 112, 0, 0, 32, 64, 16, 20);
		for (int i = 0; i < 4; i++) {
			if (pieceDone[i]) {
				drawRegion(g, coinImage, i * 16 + 112, 0, i * 16, coinAnim / 10 * 16, 16, 16, 20);
				continue;
			}
			if (!pieceReady[i]) continue;
			drawRegion(g, coinImage, i * 16 + 112, 0, i * 16, 16, (int) (pieceTimers[i] / 50L), 16, 20);
		}
	}

	public void drawHeroPart(Graphics g, int x, int y, int frameId) {
		drawRegion(g, ringFigureImage, x, y, ringFigureRects[frameId][0], ringFigureRects[frameId][1], ringFigureRects[frameId][2], ringFigureRects[frameId][3], 20);
	}

	/**
	 * Digits are 7 px cells in digitImage indexed by value; returns the digit count so callers can
	 * place what follows.
	 */
	private int drawNumber(Graphics g, int x, int y, int value) {
		String numStr = String.valueOf(value);
		for (int i = 0; i < numStr.length(); i++) {
			int digit = numStr.charAt(i) - 48;
			drawRegion(g, digitImage, x + i * 7, y, digit * 7, 0, 7, 7, 20);
		}
		return numStr.length();
	}

	/**
	 * Filled downward triangle, 13 px wide and 7 rows tall, from horizontal lines; drawUpArrow is
	 * the same shape pointing up around x.
	 */
	public void drawDownArrow(Graphics g, int x, int y, int color) {
		g.setColor(color);
		g.drawLine(x, y, x + 12, y);
		g.drawLine(x + 1, y + 1, x + 11, y + 1);
		g.drawLine(x + 2, y + 2, x + 10, y + 2);
		g.drawLine(x + 3, y + 3, x + 9, y + 3);
		g.drawLine(x + 4, y + 4, x + 8, y + 4);
		g.drawLine(x + 5, y + 5, x + 7, y + 5);
		g.drawLine(x + 6, y + 6, x + 6, y + 6);
	}

	public void drawUpArrow(Graphics g, int x, int y, int color) {
		g.setColor(color);
		g.drawLine(x, y, x, y);
		g.drawLine(x - 1, y + 1, x + 1, y + 1);
		g.drawLine(x - 2, y + 2, x + 2, y + 2);
		g.drawLine(x - 3, y + 3, x + 3, y + 3);
		g.drawLine(x - 4, y + 4, x + 4, y + 4);
		g.drawLine(x - 5, y + 5, x + 5, y + 5);
		g.drawLine(x - 6, y + 6, x + 6, y + 6);
	}

	private void drawHudAll(Graphics g) {
		drawHud(g);
		drawPowerGauge(g);
		drawStatusBar(g);
		drawBonusIcon(g);
	}

	public void drawSplash(Graphics g) {
		g.drawImage(splashImage2, 0, 0, 20);
	}

	/**
	 * The slot-0 skill runs 20 ticks, then finishPiece decides between consuming the slot or
	 * flying its icon to the gauge.
	 */
	private void tickSwordSkill() {
		animTick++;
		if (animTick == 20) {
			animTick = 0;
			animating = false;
			finishPiece(0);
		}
	}

	/**
	 * After 10 steps the icon has arrived; the slot becomes usable and all flight fields are reset
	 * for the next flight.
	 */
	private void tickIconFlight() {
		fxX += iconStepX;
		fxY += iconStepY;
		animStep++;
		if (animStep == 10) {
			actionState = 0;
			pieceDone[flyingSlot] = true;
			flyingSlot = 0;
			animStep = 0;
			fxX = 0;
			fxY = 0;
			iconStepX = 0;
			iconStepY = 0;
		}
	}

	/**
	 * Runs 13 ticks (animTick reaches 13 before the reset).
	 */
	private void tickShockSkill() {
		animTick++;
		if (animTick > 12) {
			animTick = 0;
			enemyCount--;
			shockActive = false;
			finishPiece(1);
		}
	}

	/**
	 * The heal popup rises 4 px per tick for 15 ticks; the heal of 30% of maxHpBase is applied
	 * only at the end and capped at maxHpBase.
	 */
	private void tickRecover() {
		fxY -= 4;
		animStep++;
		if (animStep == 15) {
			fxX = 0;
			fxY = 0;
			animStep = 0;
			actionState = 0;
			hp += maxHpBase * 3 / 10;
			if (hp > maxHpBase) {
				hp = maxHpBase;
			}
		}
	}

	/**
	 * A basic swing lasts 4 ticks.
	 */
	private void tickSwing() {
		animTick++;
		if (animTick >= 4) {
			animTick = 0;
			animating = false;
			actionState = 0;
		}
	}

	/**
	 * A plain hurt ends after 4 ticks; attack types 42 and 71 last 6 ticks, cost another 8 hp at
	 * the end and push the hero each tick with a step growing by 2. Starting from 4 the pushes are
	 * 6, 8, 10, 12 and 14 px, 50 px in all, and moveSpeed is set back to 4 afterwards.
	 */
	private void tickHurt() {
		animTick++;
		if (attackType != 42 && attackType != 71 && animTick > 3 || (attackType == 42 || attackType == 71) && animTick > 5) {
			animTick = 0;
			actionState = 0;
			moveSpeed = 4;
			knockbackDir = -1;
			if (attackType == 42) {
				hp -= 8;
			} else if (attackType == 71) {
				hp -= 8;
			}
			return;
		}
		if (attackType == 42 || attackType == 71) {
			moveSpeed += 2;
			moveHero(knockbackDir);
		}
	}

	/**
	 * Runs 31 ticks, long enough for the last delay group of bursts to finish in drawRingSkill.
	 */
	private void tickRingSkill() {
		animTick++;
		if (animTick > 30) {
			animTick = 0;
			attackPoints = null;
			finishPiece(2);
		}
	}

	/**
	 * Runs 25 ticks, a little over three 8-tick strip cycles.
	 */
	private void tickStormSkill() {
		animTick++;
		if (animTick > 24) {
			animTick = 0;
			enemyCount--;
			stormActive = false;
			finishPiece(3);
		}
	}

	/**
	 * Called from handleInput once per frame while actionState is not 0, so actions advance at
	 * frame rate and ignore keys until they end.
	 */
	private void tickState(int state) {
		switch (state) {
			case 1:
				tickSwordSkill();
				break;
			case 2:
				tickIconFlight();
				break;
			case 3:
				tickShockSkill();
				break;
			case 4:
				tickRecover();
				break;
			case 5:
				tickSwing();
				break;
			case 6:
				tickHurt();
				break;
			case 7:
				tickRingSkill();
				break;
			case 9:
				tickStormSkill();
				break;
		}
	}

	/**
	 * Using a usable slot consumes it: the slot starts recharging and its images are freed. If the
	 * slot was not usable, as when a pickup or the combo started the skill, the icon instead flies
	 * to the gauge and the slot becomes usable.
	 */
	private void finishPiece(int slot) {
		if (pieceDone[slot]) {
			pieceDone[slot] = false;
			pieceReady[slot] = true;
			releaseSkillImages(slot);
			actionState = 0;
		} else {
			startIconFlight(slot);
		}
	}

	/**
	 * Applies what a dead actor leaves behind, adds its points and clears its slot whatever the
	 * type. Types 0 and 1 give a bonus only when none is active and no skill is playing: bonusKind
	 * = 2 - itemType, so type 0 gives +50 attack for 1000 frames and type 1 dash speed for 100
	 * frames. Type 2 starts the heal popup.
	 */
	private void collectItem(int slot) {
		if (actorArray[slot].itemType < 2) {
			if (actionState != 1 && actionState != 3 && actionState != 7 && actionState != 9 && bonusKind == 0) {
				bonusKind = 1 - actorArray[slot].itemType + 1;
				if (bonusKind == 1) {
					moveSpeed = dashSpeed;
					effectTimer = 100;
				} else if (bonusKind == 2) {
					attackPower += bonusPower;
					effectTimer = 1000;
				}
			}
		} else if (actorArray[slot].itemType == 2) {
			if (actionState != 1 && actionState != 3 && actionState != 7 && actionState != 9) {
				fxX = heroX - scrollX - 8;
				fxY = heroY - scrollY;
				healGain = maxHpBase * 3 / 10;
				actionState = 4;
			}
		} else if (actorArray[slot].itemType == 3) {
			itemPicked = false;
			if (actionState == 0) {
				fxX = actorArray[slot].x - scrollX + 8;
				fxY = actorArray[slot].y - scrollY + 16;
				// Learnt skills 0, 1, 2, 3 start actions 0, 1, 3, 2, which end in finishPiece
				// slots 0, 1, 2, 3, so the nth pickup fills gauge slot n and matches keys 1, 3, 7,
				// 9.
				if (skillsLearnt > 1) {
					startAction(5 - skillsLearnt);
				} else {
					startAction(skillsLearnt);
				}
				skillsLearnt++;
			}
		}
		score += actorArray[slot].points;
		actorArray[slot] = null;
	}

	/**
	 * Updates each live actor with the hero position, flags visible actors that overlap a later
	 * visible actor with mode 4, then settles actors whose state is 15. A boss death on map index
	 * 7 jumps straight to the win scene and returns, skipping effect updates that frame; other
	 * deaths go through collectItem.
	 */
	public void updateActors() {
		for (int i = 0; i < actorArray.length; i++) {
			if (actorArray[i] != null && actorArray[i].state != 15) {
				if (actorArray[i].kind == 7 && bossCleared) {
					actorArray[i] = null;
				} else {
					actorArray[i].update(heroX, heroY);
					if (inView(actorArray[i].x, actorArray[i].y)) {
						for (int k = i + 1; k < actorArray.length; k++) {
							if (k >= actorArray.length) continue;
							if (actorArray[k] != null) {
								if (!inView(actorArray[k].x, actorArray[k].y)) continue;
								if (!actorArray[i].overlaps(actorArray[k].x, actorArray[k].y, 16, 32)) continue;
								actorArray[i].mode = 4;
							}
						}
					}
				}
			}
			if (actorArray[i] != null && actorArray[i].state == 15) {
				enemiesAlive--;
				killCount++;
				if (actorArray[i].kind == 7 && mapIndex == 7) {
					scene = 35;
					return;
				}
				collectItem(i);
				continue;
			}
			if (actorArray[i] == null || actorArray[i].kind != 8 || enemiesActive) continue;
			actorArray[i] = null;
		}
		updateEffects();
	}

	// 把图片和上下文引用清空
	public void clearImages() {
		// Called when the last dialog line closes; loadDialogImages recreates all of these for the
		// next dialog.
		dialogImage = null;
		dialogGraphics = null;
		dialogBgImage = null;
		dialogBtnImage = null;
		dialogBtnImage2 = null;
		dialogBtnImage3 = null;
	}

	/**
	 * Drops the images of one scene group so the garbage collector can reclaim them before the
	 * next group loads: 1 splash, 34 play images, 46 menu images.
	 */
	private void releaseImages(int sceneId) {
		switch (sceneId) {
			case 1:
				splashImage2 = null;
				skillImage = null;
				break;
			case 34:
				standImage = null;
				runImage = null;
				hurtImage = null;
				enemy1Image = null;
				enemy4Image = null;
				enemy5Image = null;
				kickImage = null;
				punchImage = null;
				spinImage = null;
				enemy6Image = null;
				hitImage = null;
				enemyIdleImage = null;
				enemy2Image = null;
				bombImage = null;
				explodeImage = null;
				gemImage = null;
				fireImage = null;
				keyImage = null;
				digitImage = null;
				barImage = null;
				coinImage = null;
				break;
			case 46:
				menuBgImage = null;
				menuTitleImage = null;
				bgImage = null;
				menuIconImage = null;
				cursorImage = null;
				menuArrow2Image = null;
				optionIconImage = null;
				break;
		}
		System.gc();
	}

	/**
	 * Used by the intro scene 58 with faked direction bits. Each held direction moves 2 px: while
	 * the hero is inside the centre band and the map extends that way, camera and hero move
	 * together and the buffer is patched when a tile boundary is crossed; otherwise only the hero
	 * moves on screen. No tile collision is tested here.
	 */
	public void scrollCamera() {
		if ((keyState & 0x2000) != 0) {
			if (heroY > 102 && heroY <= mapRows * 16 - 102 && scrollY > 0) {
				scrollY -= 2;
				heroY -= 2;
				if (prevScrollY / 16 != scrollY / 16) {
					shiftMapUp();
				}
				prevScrollY = scrollY;
			} else if (heroY > 0) {
				heroY -= 2;
				heroScreenY -= 2;
			}
		}
		if ((keyState & 0x8000) != 0) {
			if (heroY > 102 && heroY <= mapRows * 16 - 102 && 204 + scrollY < mapRows * 16) {
				scrollY += 2;
				heroY += 2;
				if (prevScrollY / 16 != scrollY / 16) {
					shiftMapDown();
				}
				prevScrollY = scrollY;
			} else if (heroY < mapRows * 16 - 32) {
				heroY += 2;
				heroScreenY += 2;
			}
		}
		if ((keyState & 0x1000) != 0) {
			if (heroX > 88 && heroX <= mapCols * 16 - 88 && scrollX > 0) {
				scrollX -= 2;
				heroX -= 2;
				if (prevScrollX / 16 != scrollX / 16) {
					shiftMapLeft();
				}
				prevScrollX = scrollX;
			} else if (heroX > 0) {
				heroX -= 2;
				heroScreenX -= 2;
			}
		}
		if ((keyState & 0x4000) != 0) {
			if (heroX >= 88 && heroX <= mapCols * 16 - 88 && 176 + scrollX < mapCols * 16) {
				scrollX += 2;
				heroX += 2;
				if (prevScrollX / 16 != scrollX / 16) {
					shiftMapRight();
				}
				prevScrollX = scrollX;
			} else if (heroX < mapCols * 16 - 16) {
				heroX += 2;
				heroScreenX += 2;
			}
		}
	}

	/**
	 * Frees the images startAction loaded for a skill; slots 1 and 2 share heroPartsImage between
	 * them.
	 */
	public void releaseSkillImages(int slot) {
		switch (slot) {
			case 0:
				heroAttackImage = null;
				break;
			case 1:
				shockImage = null;
				heroPartsImage = null;
				break;
			case 2:
				heroPartsImage = null;
				stormImage = null;
				break;
			case 3:
				ringBurstImage = null;
				ringFigureImage = null;
				break;
		}
		System.gc();
	}

	/**
	 * Per-frame logic for each scene. Loader scenes call the incremental loaders with loadStep as
	 * the step, one step per frame.
	 */
	public void updateScene() {
		switch (scene) {
			case 1:
				// The splash waits 10 frames, then loads one menu item per frame for steps 0..8
				// before switching to scene 11.
				menuAnim++;
				if (menuAnim > 10) {
					menuAnim++;
					loadImagesFor(46);
					loadStep++;
					if (loadStep > 8) {
						menuAnim = 0;
						loadStep = 0;
						releaseImages(1);
						scene = 11;
					}
				}
				break;
			case 7:
				// Fade out over 21 frames, then scene 8 counts down from 20.
				fadeTimer++;
				if (fadeTimer > 20) {
					scene = 8;
					fadeTimer = 20;
				}
				break;
			case 8:
				fadeTimer--;
				// At 18, just after the stage name appears, the game is saved and the next stage
				// built, unless returning from the in-game menu (loadMode 2) keeps the current
				// one.
				if (fadeTimer == 18) {
					if (loadMode != 2) {
						saveGame();
						for (int i = 0; i < 4; i++) {
							releaseSkillImages(i);
						}
						enterStage(currentStage);
					}
					loadMode = 0;
					break;
				}
				// Below 0 the fade is over and play starts with per-stage counters cleared.
				if (fadeTimer < 0) {
					fadeTimer = 0;
					loadState = 0;
					idleTimer = 0;
					actionState = 0;
					attackCount = 0;
					lastStage = -1;
					scene = 34;
					if (musicOn) {
						playMusic("/images/run.mid", true);
					}
				}
				break;
			case 10:
				// Scrolls the story up 1 px per frame while any line is still visible; the
				// automatic move on needs scrollTextY below -300, which only happens when the text
				// is taller than 300 px, otherwise key 0x400 in handleInput moves on.
				if (scrollTextY + wrappedCount * 20 > 0) {
					scrollTextY--;
				}
				if (scrollTextY < -300) {
					releaseImages(46);
					scene = 56;
				}
				break;
			case 11:
				menuAnim++;
				if (menuAnim > 40) {
					menuAnim = 0;
					splashImage = null;
					scene = 46;
				}
				break;
			case 34:
				// Play order: end checks, actors and effects, timers, then opening any dialog an
				// event raised this frame.
				if (dialogClosed) {
					updateGame();
					updateActors();
					updateTimers();
					openEventDialog();
					break;
				}
				typeDialog();
				break;
			case 35:
			case 36:
				// Win and game over wait 60 frames, free the play images at menuAnim 10, then load
				// menu images one step per frame; a win resets and saves a fresh game, while game
				// over returns to the title with Continue selected.
				sceneTimer++;
				if (sceneTimer > 60) {
					menuAnim++;
					if (menuAnim == 10) {
						releaseImages(34);
						for (int i = 0; i < 4; i++) {
							releaseSkillImages(i);
						}
					}
					if (menuAnim > 10) {
						menuAnim++;
						loadImagesFor(46);
						loadStep++;
						if (loadStep > 8) {
							menuAnim = 0;
							loadStep = 0;
							if (scene == 35) {
								menuIndex = 0;
								resetGame();
								saveGame();
							} else {
								menuIndex = 1;
							}
							sceneTimer = 0;
							keyState = 0;
							scene = 46;
						}
					}
				}
				break;
			case 46:
				menuAnim++;
				menuAnim %= 20;
				break;
			case 47:
				menuAnim++;
				menuAnim %= 20;
				break;
			case 48:
				menuAnim++;
				menuAnim %= 20;
				break;
			case 53:
				menuAnim++;
				menuAnim %= 20;
				break;
			case 56:
				// Loads one play image per frame for loadStep 0..24, then branches on loadMode.
				loadImagesFor(34);
				loadStep++;
				if (loadStep > 24) {
					if (loadMode == 0) {
						startNewGame();
						scene = 58;
						playMusic("/images/run.mid", true);
					} else if (loadMode == 1) {
						scene = 8;
						fadeTimer = 20;
					} else if (loadMode == 2) {
						scene = 8;
						fadeTimer = 20;
					}
					loadStep = 0;
				}
				break;
			case 57:
				// Steps 0..8 reload the menu images; the remaining steps until 15 keep the
				// progress arrows moving before the in-game menu opens.
				loadImagesFor(46);
				loadStep++;
				if (loadStep > 15) {
					loadStep = 0;
					scene = 47;
				}
				break;
			case 58:
				// The intro pans the camera by faking held left and down keys for 171 frames, then
				// clears just those bits and starts play facing frame 7.
				keyState |= 0x1000;
				keyState |= 0x8000;
				sceneTimer++;
				scrollCamera();
				if (sceneTimer > 170) {
					scene = 34;
					sceneTimer = 0;
					keyState &= -4097;
					keyState &= -32769;
					animFrame = 7;
				}
				break;
		}
	}

	/**
	 * Six entries wrap around with up and down; select, key 5 or soft key 0x800 acts. Entry 0
	 * resumes the current stage via loadMode 2, entry 1 loads the save if one exists, 2 opens
	 * sound and 3 help (both returning here), 4 goes to the title and 5 quits.
	 */
	private void handleGameMenu() {
		if ((keyState & 0x2000) != 0) {
			menuIndex = menuIndex == 0 ? 5 : menuIndex - 1;
			keyState &= -8193;
		} else if ((keyState & 0x8000) != 0) {
			menuIndex = menuIndex == 5 ? 0 : menuIndex + 1;
			keyState &= -32769;
		} else if ((keyState & 0x10000) != 0 || (keyState & 0x800) != 0 || (keyState & 0x20) != 0) {
			switch (menuIndex) {
				case 0:
					releaseImages(46);
					checkCombo();
					scene = 56;
					loadMode = 2;
					break;
				case 1:
					if (loadGame()) {
						releaseImages(46);
						checkCombo();
						scene = 56;
						menuIndex = 0;
						loadMode = 1;
					}
					break;
				case 2:
					returnScene = 47;
					scene = 53;
					break;
				case 3:
					menuIndex = 0;
					returnScene = 47;
					scene = 48;
					break;
				case 4:
					menuIndex = 0;
					scene = 46;
					break;
				case 5:
					quitRequested = true;
					break;
			}
			keyState &= -65537;
			keyState &= -2049;
			keyState &= -33;
		}
	}

	/**
	 * Each offset is in -15..15.
	 */
	public int[] randomOffset() {
		int[] offsets = new int[2];
		offsets[0] = randomRange(0, 30) - 15;
		offsets[1] = randomRange(0, 30) - 15;
		return offsets;
	}

	/**
	 * Fisher-Yates shuffle of 0..sourceLength - 1, returning the first resultLength values, which
	 * are distinct; resultLength must not exceed sourceLength. shuffle(3, 5) gives three different
	 * numbers from 0 to 4.
	 */
	public int[] shuffle(int resultLength, int sourceLength) {
		int[] source = new int[sourceLength];
		int[] result = new int[resultLength];
		for (int i = 0; i < sourceLength; i++) {
			source[i] = i;
		}
		for (int i = sourceLength - 1; i > 0; i--) {
			int swapIndex = randomRange(0, i);
			int temp = source[i];
			source[i] = source[swapIndex];
			source[swapIndex] = temp;
		}
		for (int i = 0; i < resultLength; i++) {
			result[i] = source[i];
		}
		return result;
	}

	/**
	 * Inclusive at both ends; the unsigned shift makes the random value non-negative before the
	 * remainder, so randomRange(0, 30) yields 0..30.
	 */
	public int randomRange(int min, int max) {
		int range = max - min + 1;
		return (random.nextInt() >>> 1) % range + min;
	}

	/**
	 * Returns 0..max - 1, using the absolute value of the possibly negative remainder.
	 */
	public static int randomBelow(int max) {
		return Math.abs(random.nextInt() % max);
	}

	private void unusedStub() {
	}

	/**
	 * The text must contain ':'; speakerName keeps the colon, and the colon's index is returned.
	 */
	private int findColon(String text) {
		int i = 0;
		while (text.charAt(i) != ':') {
			i++;
		}
		speakerName = text.substring(0, i + 1);
		return i;
	}

	/**
	 * Up and down wrap over four entries. Without a select key only 0x400 is handled, returning to
	 * the menu named by returnScene. Selecting entries 0, 1 and 3 wraps their text into
	 * wrappedLines at 156 px and stores the line count in menuCount for the page scenes; entry 2
	 * uses GameData.helpTexts as is.
	 */
	private void handleHelpMenu() {
		if ((keyState & 0x2000) != 0) {
			menuIndex = menuIndex == 0 ? 3 : menuIndex - 1;
			keyState &= -8193;
		} else if ((keyState & 0x8000) != 0) {
			menuIndex = menuIndex == 3 ? 0 : menuIndex + 1;
			keyState &= -32769;
		} else if ((keyState & 0x10000) == 0 && (keyState & 0x800) == 0) {
			if ((keyState & 0x400) != 0) {
				if (returnScene == 46) {
					menuIndex = 0;
					scene = 46;
				} else {
					menuIndex = 0;
					scene = 47;
				}
				keyState &= -1025;
			}
		} else {
			switch (menuIndex) {
				case 0: {
					scene = 49;
					menuCount = wrapText("About 1 thousand years ago, the current political situation varies violently. Bruce Lee was an orphan; he never knew who his parents were. When he was a child, a Taoist brought him up. In Tian Mountain, He is taught swordsmanship. When he grows up, his swordsmanship is more skillful and he came to be interested in the world outside the Mountain. Thus the Taoist approved him to go out as a Knight to learn more skills. What will happen to Bruce Lee? Whether Bruce Lee can survive this uncertain Knights world with evils or not? From then on, the Knights world would never be calm as before\u2026", 156);
					break;
				}
				case 1: {
					menuCount = wrapText("This game is a ARPG game. The player controls the role to move, and fights the enemies. If the player\u2019s blood is zero. then the game is over. All enemies have different attributes and the attack power. If you finish the task of this pass or defeat the boss of this pass., you will gain the success. Some toll-gates are different level, and only your level is definite level , so you can pass.", 156);
					scene = 50;
					break;
				}
				case 2: {
					menuCount = GameData.helpTexts.length;
					scene = 51;
					break;
				}
				case 3: {
					menuCount = wrapText("The player has four magic skills: monomer attack\u3001colony attack\u3001closing attack\u3001full screen attack..If the player has killed appointed number of enemies, you can learn magic skills. The goods and items will fall from the dead enemies.", 156);
					scene = 52;
					break;
				}
			}
			keyState &= -65537;
			keyState &= -2049;
		}
	}

	public void updateGame() {
		// Game over: progress is snapshotted, loadGame restores the last saved state, and
		// saveGame, seeing scene 36, writes that state back with the snapshot's level, score and
		// slot flags, so the hp stored is the one from the earlier save.
		if (hp < 0) {
			scene = 36;
			savedLevel = level;
			savedScore = score;
			for (int i = 0; i < 4; i++) {
				savedDone[i] = pieceDone[i];
				savedLatch[i] = pieceReady[i];
			}
			loadGame();
			saveGame();
			savedLevel = 0;
			savedScore = 0;
			for (int i = 0; i < 4; i++) {
				savedDone[i] = false;
				savedLatch[i] = false;
			}
			menuAnim = 0;
			sceneTimer = 0;
			if (musicOn) {
				stopMusic();
			}
			return;
		}
		// Doors and events are checked before the per-frame flags are reset for the next frame.
		checkDoors();
		checkEvent(currentStage);
		autoAttack = false;
		canMoveLeft = true;
		canMoveRight = true;
		canMoveUp = true;
		canMoveDown = true;
	}

	/**
	 * Stops updates in run and turns live play into the pause scene, so the game waits for 0x400
	 * after the canvas is shown again.
	 */
	public void hideNotify() {
		visible = false;
		if (scene == 34) {
			if (musicOn) {
				stopMusic();
			}
			scene = 55;
		}
	}

	/**
	 * Half-open test: the left and top edges are inside, the right and bottom edges outside, so a
	 * zero-size rectangle contains nothing.
	 */
	public boolean inRect(int x, int y, int rx, int ry, int rw, int rh) {
		if (x < rx || y < ry) {
			return false;
		}
		return x < rx + rw && y < ry + rh;
	}

	/**
	 * Opens script index as stageTexts and prepares, draws and starts typing its first page; the
	 * caller must have loaded the dialog images.
	 */
	private void loadDialogPage(int index) {
		stageTexts = GameData.stageTextsTable[index];
		loadDialogLine();
		nextDialogPart();
		drawDialogLine();
		typing = true;
	}

	private void initConstants() {
		dialogStartX = 20;
		dialogY = 170;
		dialogEndX = 140;
		rowChars = (dialogEndX - dialogStartX) / fontWidth + 1;
	}

	/**
	 * Creates the 176x44 text image that typeDialog writes into and reads the four dialog images
	 * from one file in order; a failure only prints and leaves the fields as they are.
	 */
	public void loadDialogImages() {
		System.gc();
		try {
			dialogImage = Image.createImage(176, 44);
			dialogGraphics = dialogImage.getGraphics();
			InputStream in = openResource("/images/dialog.bin");

			dialogBgImage = readImageChunk(in);
			dialogBtnImage = readImageChunk(in);
			dialogBtnImage2 = readImageChunk(in);
			dialogBtnImage3 = readImageChunk(in);

			in.close();
			in = null;
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the skill's images first, then enters its state; action 3 also fixes the burst
	 * positions around the hero's current screen position.
	 */
	private void startAction(int actionType) {
		loadSkillImages(actionType);
		animTick = 0;
		switch (actionType) {
			case 0:
				actionState = 1;
				break;
			case 1:
				actionState = 3;
				break;
			case 2:
				actionState = 9;
				break;
			case 3:
				actionState = 7;
				buildAttackPoints();
				break;
		}
	}

	// moves the skill icon from the effect position to its slot in the gauge over 10 steps
	private void startIconFlight(int slot) {
		// Slot 2 with the icon at (80, 100) gives steps (144 - 80) / 10 = 6 and -100 / 10 = -10;
		// integer division can leave the icon slightly short, and tickIconFlight resets it after
		// 10 steps.
		iconStepX = (112 + slot * 16 - fxX) / 10;
		iconStepY = (0 - fxY) / 10;
		this.flyingSlot = slot;
		actionState = 2;
	}

	/**
	 * Clears all actors, then scans the map row by row creating one actor for each cell whose
	 * actor type (cell / 10000) is 1..9 and removing that type from the cell. Enemy stats come
	 * from GameData tables at the stage's enemy level and are divided by 10; the boss takes bossHp
	 * and is skipped once its stage event has fired.
	 */
	public void spawnActors() {
		for (int i = 0; i < 80; i++) {
			actorArray[i] = null;
		}
		bossCleared = false;
		actorCount = 0;
		killCount = 0;
		for (int row = 0; row < mapRows; row++) {
			for (int col = 0; col < mapCols; col++) {
				int cellIndex = col + row * mapCols;
				int actorType = mapCells[cellIndex] / 10000;
				boolean spawn = true;
				if (actorType == 0 || actorType >= 10) continue;
				// Sprite slots cycle 0, 1, 2, 3, 3, 0, 1, ...: the fifth actor hits the reset
				// branch and keeps the previous slot.
				if (spawnSlot < 4) {
					spriteSlot = spawnSlot++ % 4;
				} else {
					spawnSlot = 0;
				}
				int statIndex = 0;
				if (actorType < 7) {
					statIndex = GameData.stageEnemyLevels[mapIndex][actorType - 1] - 1;
					if (statIndex < 0) {
						statIndex = 0;
					}
				}
				int life = 0;
				int power = 0;
				int reward = 0;
				if (actorType == 1) {
					life = GameData.enemyType1Stats[0][statIndex] / 10;
					power = GameData.enemyType1Stats[1][statIndex] / 10;
					reward = GameData.enemyType1Stats[2][statIndex];
				} else if (actorType == 2) {
					life = GameData.enemyType2Stats[0][statIndex] / 10;
					power = GameData.enemyType2Stats[1][statIndex] / 10;
					reward = GameData.enemyType2Stats[2][statIndex];
				} else if (actorType < 5) {
					life = GameData.enemyType34Stats[0][statIndex] / 10;
					power = GameData.enemyType34Stats[1][statIndex] / 10;
					reward = GameData.enemyType34Stats[2][statIndex];
				} else if (actorType < 7) {
					life = GameData.enemyType56Stats[0][statIndex] / 10;
					power = GameData.enemyType56Stats[1][statIndex] / 10;
					reward = GameData.enemyType56Stats[2][statIndex];
				} else if (actorType == 7) {
					life = bossHp[mapIndex];
					power = 100;
					reward = 300;
					if (mapIndex == 1 && eventLatched[1][3] || mapIndex == 7 && eventLatched[7][2]) {
						spawn = false;
					}
				}
				if (actorType == 8) {
					if (!enabledLevels[mapIndex]) {
						spawn = false;
					}
				} else if (actorType == 7 && !unlockedFlags[mapIndex]) {
					spawn = false;
				}
				if (spawn) {
					actorArray[actorCount] = new Actor(this, actorType, col * 16, row * 16, spriteSlot, life, power, reward, actorCount);
					actorCount++;
					mapCells[cellIndex] -= actorType * 10000;
				}
			}
		}
	}

	/**
	 * Puts every saved field back to a new game: stage flags, events, level 1 with 500 hp and a
	 * 1000 score threshold, empty skill slots and no learnt skills.
	 */
	public void resetGame() {
		for (int i = 0; i < 8; i++) {
			stageCleared[i] = GameData.unlockDefaults[i];
			unlockedFlags[i] = true;
			enabledLevels[i] = true;
		}
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < eventLatched[i].length; j++) {
				eventLatched[i][j] = false;
			}
		}
		level = 1;
		maxHpBase = 500;
		hp = 500;
		nextExpBase = 1000;
		score = 0;
		eventId = 0;
		currentStage = 0;
		for (int i = 0; i < 4; i++) {
			pieceTimers[i] = 0L;
			pieceDone[i] = false;
			pieceReady[i] = false;
		}
		attackPower = levelPower[level - 1];
		animTick = 0;
		actionState = 0;
		skillsLearnt = 0;
		won = false;
		facingRight = true;
		idleTimer = 0;
		attackCount = 0;
		shotCount = 0;
		lastStage = -1;
	}

	/**
	 * Creates a looping MIDI player for /images/<index>.mid into musicPlayers; any failure is
	 * swallowed.
	 */
	public void loadMusicPlayer(int index) {
		try {
			InputStream stream = getClass().getResourceAsStream(new StringBuffer().append("/images/").append(index).append(".mid").toString());
			musicPlayers[index] = Manager.createPlayer(stream, "audio/midi");
			musicPlayers[index].setLoopCount(-1);
			musicPlayers[index].prefetch();
		} catch (Exception e) {
		}
	}

	/**
	 * Overlap of an 8x32 box at the effect position with the hero's 8x32 box; the wide variant
	 * stretches the effect box to 144x20.
	 */
	public boolean hitsHero(int tx, int ty) {
		return heroX <= tx + 8 && heroX + 8 >= tx && heroY <= ty + 32 && heroY + 32 >= ty;
	}

	public boolean hitsHeroWide(int tx, int ty) {
		return heroX <= tx + 144 && heroX + 8 >= tx && heroY <= ty + 20 && heroY + 32 >= ty;
	}

	private void openEventDialog() {
		if (!dialogClosed) {
			loadDialogImages();
			loadDialogPage(eventId);
		}
	}

	/**
	 * Tests the centre of the hero's foot tile, (x + 8, y + 24), against the stage's back-door
	 * rectangle; inExit does the same for the forward door.
	 */
	public boolean inEntrance(int x, int y, int index) {
		if (inRect(x + 8, y + 16 + 8, entranceRects[index][0], entranceRects[index][1], entranceRects[index][2], entranceRects[index][3])) {
			return true;
		}
		return false;
	}

	public boolean inExit(int x, int y, int index) {
		if (inRect(x + 8, y + 16 + 8, exitRects[index][0], exitRects[index][1], exitRects[index][2], exitRects[index][3])) {
			return true;
		}
		return false;
	}

	/**
	 * True for positions up to 32 px left of or above the screen, so partly visible sprites are
	 * still updated and drawn.
	 */
	public boolean inView(int x, int y) {
		if (x < scrollX - 32 || y < scrollY - 32) {
			return false;
		}
		return x < scrollX + 176 && y < scrollY + 204;
	}

	/**
	 * Checks whether the 14x14 foot box would be free one step ahead in direction; when the edge
	 * condition for that direction fails, the test runs at map origin instead.
	 */
	public boolean canMove(int x, int y, int direction, int step) {
		boolean free = false;
		moveBlocked = 0;
		int checkX = 0;
		int checkY = 0;
		switch (direction) {
			case 0:
				if (y <= mapRows * 16 - 32) {
					checkX = x;
					checkY = y + 16 + step;
				}
				break;
			case 1:
				if (x >= 16 && y >= 16) {
					checkX = x - step;
					checkY = y + 16;
				}
				break;
			case 2:
				if (x <= mapCols * 16 - 16 && y >= 16) {
					checkX = x + step;
					checkY = y + 16;
				}
				break;
			case 3:
				if (y >= 16) {
					checkX = x;
					checkY = y + 16 - step;
				}
				break;
		}
		if (!hitsTile(checkX + 1, checkY + 1, 14, 14, tileClass[mapIndex])) {
			free = true;
		}
		return free;
	}

	/**
	 * arrivedOnExit and arrivedOnEntrance suppress a transition until the hero has stepped off the
	 * rectangle it arrived on, so arriving does not bounce straight back. Moving forward also needs
	 * the current stage to be cleared.
	 */
	public void checkDoors() {
		// Going forward sets facingRight so enterStage places the hero on the new stage's back
		// door; going back clears it so the hero lands on the previous stage's forward door. Scene
		// 7 then fades and scene 8 builds the stage.
		if (inExit(heroX, heroY, currentStage)) {
			if (!arrivedOnExit && (currentStage < 7 && stageCleared[currentStage])) {
				currentStage++;
				animFrame = enterFrames[currentStage];
				facingRight = true;
				actionState = 0;
				if (musicOn) {
					stopMusic();
				}
				System.gc();
				scene = 7;
			}
		} else {
			arrivedOnExit = false;
		}
		if (inEntrance(heroX, heroY, currentStage)) {
			if (!arrivedOnEntrance && currentStage > 0) {
				currentStage--;
				animFrame = returnFrames[currentStage];
				facingRight = false;
				actionState = 0;
				System.gc();
				scene = 7;
			}
		} else {
			arrivedOnEntrance = false;
		}
	}

	/**
	 * Says whether an overlay tile on this stage must be drawn above actors, using the same table
	 * choice as hitsTile.
	 */
	public boolean drawsOverActors(int stage, int tile) {
		int kind = tileClass[stage];
		if (kind == 0) {
			if (tile < passableTiles.length && passableTiles[tile] == 2) {
				return true;
			}
		} else if (kind == 1) {
			if (tile < walkableTiles.length && walkableTiles[tile] == 2) {
				return true;
			}
		} else if (kind == 2 && tile < wallTiles.length && wallTiles[tile] == 2) {
			return true;
		}
		return false;
	}

	/**
	 * Only acts once the page is fully typed: the next page of the same line, the next line, or
	 * after the last line closes the dialog and frees its images.
	 */
	private void nextDialogLine() {
		if (!typing) {
			if (dialogPage == dialogPages) {
				dialogIndex++;
				if (dialogIndex == stageTexts.length) {
					dialogClosed = true;
					typing = false;
					levelStarted = true;
					stageTexts = null;
					dialogFull = null;
					dialogIndex = 0;
					dialogPage = 0;
					dialogOffset = 0;
					dialogX = 0;
					clearImages();
					return;
				}
				dialogPage = 0;
				dialogX = 0;
				loadDialogLine();
				nextDialogPart();
				drawDialogLine();
				typing = true;
			} else {
				nextDialogPart();
				drawDialogLine();
				typing = true;
			}
		}
	}

	/**
	 * Maps key codes to keyState bits; the bits stay set until a handler clears them or a key
	 * release clears them all.
	 */
	public void KEYPRESSED(int keyCode) {
		switch (keyCode) {
			case -22:
			case 22:
				keyState |= 0x800;
				break;
			case -21:
			case 21:
				keyState |= 0x400;
				break;
			case -20:
			case 20:
				keyState |= 0x10000;
				break;
			case KEY_NUM0:
				keyState |= 1;
				break;
			case KEY_NUM1:
				keyState |= 2;
				break;
			case KEY_NUM2:
				keyState |= 4;
				break;
			case KEY_NUM3:
				keyState |= 8;
				break;
			case KEY_NUM4:
				keyState |= 0x10;
				break;
			case KEY_NUM5:
				keyState |= 0x20;
				break;
			case KEY_NUM6:
				keyState |= 0x40;
				break;
			case KEY_NUM7:
				keyState |= 0x80;
				break;
			case KEY_NUM8:
				keyState |= 0x100;
				break;
			case KEY_NUM9:
				keyState |= 0x200;
				break;
			default:
				switch (getGameAction(keyCode)) {
					case UP:
						keyState |= 0x2000;
						break;
					case LEFT:
						keyState |= 0x1000;
						break;
					case RIGHT:
						keyState |= 0x4000;
						break;
					case DOWN:
						keyState |= 0x8000;
						break;
					case FIRE:
						keyState |= 0x20;
						break;
				}
				break;
		}
	}

	/**
	 * Per-frame input by scene. During play with no dialog, 0x800 opens the in-game menu through
	 * loader scene 57, 0x400 pauses, and otherwise keys are read only when idle and any running
	 * action is ticked instead.
	 */
	public void handleInput() {
		switch (scene) {
			case 10:
				if ((keyState & 0x400) != 0) {
					releaseImages(46);
					scene = 56;
					keyState &= -1025;
				}
				break;
			case 34:
				if (dialogClosed) {
					if ((keyState & 0x800) != 0) {
						releaseImages(34);
						scene = 57;
						keyState &= -2049;
						if (musicOn) {
							stopMusic();
						}
						break;
					}
					if ((keyState & 0x400) != 0) {
						scene = 55;
						keyState &= -1025;
						if (musicOn) {
							stopMusic();
						}
						break;
					}
					if (actionState == 0) {
						handleActionKeys();
						break;
					}
					tickState(actionState);
					break;
				}
				advanceDialog();
				break;
			case 46:
				handleTitleMenu();
				break;
			case 47:
				handleGameMenu();
				break;
			case 48:
				handleHelpMenu();
				break;
			case 49:
			case 50:
			case 51:
			case 52:
				handleHelpPage();
				break;
			case 53:
				handleSoundMenu();
				break;
			case 54:
				scrollMenu();
				break;
			case 55:
				if ((keyState & 0x400) != 0) {
					scene = 34;
					keyState &= -1025;
					if (musicOn) {
						playMusic("/images/run.mid", true);
					}
				}
				break;
			case 58:
				if ((keyState & 0x400) != 0) {
					// Key 0x400 skips the intro pan by rebuilding the stage at its start position.
					enterStage(currentStage);
					scene = 34;
					sceneTimer = 0;
					animFrame = 7;
					keyState &= -1025;
					keyState = 0;
				}
				break;
		}
	}

	/**
	 * Any release clears every bit except on the title screen, where digit keys stay set so
	 * checkCombo can see them when a game starts.
	 */
	public void KEYRELEASED(int keyCode) {
		if (scene != 46) {
			keyState = 0;
		}
	}

	/**
	 * Returns the image passed in when the PNG cannot be loaded, so a caller keeps its earlier
	 * image.
	 */
	private Image loadPng(Image image, String name) {
		try {
			image = Image.createImage(new StringBuffer().append("/images/").append(name).append(".png").toString());
		} catch (Exception e) {
			System.err.println(new StringBuffer().append("load image error,image::").append(name).append(".png").toString());
			e.printStackTrace();
		}
		return image;
	}

	private void loadImagesFor(int imageId) {
		try {
			switch (imageId) {
				case 34:
					loadRunImages();
					break;
				case 46:
					loadMenuImages();
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * skill.bin starts with a count byte and that many 4-byte sizes; offsets[i] is where chunk i
	 * ends, so offsets[i] - sizes[i] is where it starts. With sizes 10, 20, 30 the offsets are 10,
	 * 30, 60 and chunk 2 starts at 30. Chunk 0 comes straight after the header, and each pair is
	 * read back to back.
	 */
	public void loadSkillImages(int skillType) {
		try {
			InputStream stream = openResource("/images/skill.bin");
			int count = stream.read();
			int[] sizes = new int[count];
			int[] offsets = new int[count];
			int offset = 0;
			for (int i = 0; i < sizes.length; i++) {
				sizes[i] = readInt(stream);
				offset += sizes[i];
				offsets[i] = offset;
			}
			switch (skillType) {
				case 0:
					heroAttackImage = readImage(stream, sizes[0]);
					break;
				case 1:
					skipBytes(stream, offsets[1] - sizes[1]);
					shockImage = readImage(stream, sizes[1]);
					heroPartsImage = readImage(stream, sizes[2]);
					break;
				case 2:
					skipBytes(stream, offsets[2] - sizes[2]);
					heroPartsImage = readImage(stream, sizes[2]);
					stormImage = readImage(stream, sizes[3]);
					break;
				case 3:
					skipBytes(stream, offsets[4] - sizes[4]);
					ringBurstImage = readImage(stream, sizes[4]);
					ringFigureImage = readImage(stream, sizes[5]);
					break;
			}
			stream.close();
			stream = null;
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * tile.bin uses the same header. Map index picks a tileset chunk: 0-2 chunk 3, 3 and 5 chunk
	 * 4, 4, 6 and 7 chunk 5; index 8 is the start-up case that reads the splash and HUD images
	 * instead.
	 */
	public void loadTileImages(int mapId) {
		try {
			InputStream stream = openResource("/images/tile.bin");
			int count = stream.read();
			int[] sizes = new int[count];
			int[] offsets = new int[count];
			int offset = 0;
			for (int i = 0; i < sizes.length; i++) {
				sizes[i] = readInt(stream);
				offset += sizes[i];
				offsets[i] = offset;
			}
			int mode = new int[] { 1, 1, 1, 2, 3, 2, 3, 3, 0 }[mapId];
			switch (mode) {
				case 0:
					splashImage2 = readImage(stream, sizes[0]);
					// The splash chunk is replaced by the separate PNG when that loads; otherwise
					// the chunk image is kept.
					splashImage2 = loadPng(splashImage2, "cp");
					hudImage = readImage(stream, sizes[1]);
					hudIcons = readImage(stream, sizes[2]);
					break;
				case 1:
					skipBytes(stream, offsets[3] - sizes[3]);
					tilesetImage = readImage(stream, sizes[3]);
					break;
				case 2:
					skipBytes(stream, offsets[4] - sizes[4]);
					tilesetImage = readImage(stream, sizes[4]);
					break;
				case 3:
					skipBytes(stream, offsets[5] - sizes[5]);
					tilesetImage = readImage(stream, sizes[5]);
					break;
			}
			stream.close();
			stream = null;
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On stages 3, 4 and 5, first reaching the exit opens that stage's story dialog and opens the
	 * exit; the event flag makes this happen once per save.
	 */
	public void checkEvent(int mapId) {
		if (mapId == 3) {
			if (!eventLatched[3][2] && inExit(heroX, heroY, 3)) {
				eventLatched[3][2] = true;
				eventId = 10;
				dialogClosed = false;
				stageCleared[3] = true;
			}
		} else if (mapId == 4) {
			if (!eventLatched[4][2] && inExit(heroX, heroY, 4)) {
				eventLatched[4][2] = true;
				eventId = 13;
				dialogClosed = false;
				stageCleared[4] = true;
			}
		} else if (mapId == 5 && !eventLatched[5][3] && inExit(heroX, heroY, 5)) {
			eventLatched[5][3] = true;
			eventId = 17;
			dialogClosed = false;
			stageCleared[5] = true;
		}
	}

	/**
	 * Unknown names leave the index at the array length, and any index above 2 is clamped to 2, so
	 * only the first two speakers get their own portrait.
	 */
	private int findSpeaker(String name) {
		int index = 0;
		while (index < speakerNames.length) {
			if (name.equals(speakerNames[index])) break;
			index++;
		}
		if (index > 2) {
			index = 2;
		}
		return index;
	}

	/**
	 * Six entries cycle with left and right. New game resets and saves, then wraps the story text
	 * for the scrolling scene 10; Continue loads the save and goes straight to loading; the rest
	 * open sound, help, the about page or quit.
	 */
	private void handleTitleMenu() {
		if ((keyState & 0x1000) != 0) {
			menuIndex = menuIndex == 0 ? 5 : menuIndex - 1;
			keyState &= -4097;
		} else if ((keyState & 0x4000) != 0) {
			menuIndex = menuIndex == 5 ? 0 : menuIndex + 1;
			keyState &= -16385;
		} else if ((keyState & 0x10000) != 0 || (keyState & 0x20) != 0) {
			switch (menuIndex) {
				case 0: {
					scene = 10;
					scrollTextY = 162;
					resetGame();
					saveGame();
					checkCombo();
					wrapText("About 1 thousand years ago, the current political situation varies violently. Bruce Lee was an orphan; he never knew who his parents were. When he was a child, a Taoist brought him up. In Tian Mountain, He is taught swordsmanship. When he grows up, his swordsmanship is more skillful and he came to be interested in the world outside the Mountain. Thus the Taoist approved him to go out as a Knight to learn more skills. What will happen to Bruce Lee? Whether Bruce Lee can survive this uncertain Knights world with evils or not? From then on, the Knights world would never be calm as before\u2026", 156);
					loadMode = 0;
					break;
				}
				case 1: {
					if (loadGame()) {
						checkCombo();
						releaseImages(46);
						scene = 56;
						menuIndex = 0;
						loadMode = 1;
					}
					break;
				}
				case 2: {
					returnScene = 46;
					scene = 53;
					break;
				}
				case 3: {
					returnScene = 46;
					menuIndex = 0;
					scene = 48;
					break;
				}
				case 4: {
					menuScroll = 0;
					menuCount = GameData.menuTexts.length;
					menuIndex = 0;
					scene = 54;
					break;
				}
				case 5: {
					quitRequested = true;
					break;
				}
			}
			keyState &= -65537;
			keyState &= -33;
		}
	}

	/**
	 * Called after scrollY has already grown: the buffer row at the origin, about to become the
	 * bottom row, is refilled with map row scrollY / 16 + 13 in two runs split at the wrap, then
	 * the origin moves down one row.
	 */
	public void shiftMapDown() {
		int startCol = scrollX / 16;
		int startRow = scrollY / 16;
		for (int colOffset = 0; colOffset < 12 - cameraTileX; colOffset++) {
			int srcIndex = startCol + colOffset + (startRow + 14 - 1) * mapCols;
			drawFrame(mapGraphics, tilesetImage, (cameraTileX + colOffset) * 16, cameraTileY * 16, mapCells[srcIndex] % 100, 16, 16);
			int layer = mapCells[srcIndex] / 100 % 100;
			if (layer == 0) continue;
			drawFrame(mapGraphics, tilesetImage, (cameraTileX + colOffset) * 16, cameraTileY * 16, layer, 16, 16);
		}
		for (int colOffset = 12 - cameraTileX; colOffset < 12; colOffset++) {
			int srcIndex = startCol + colOffset + (startRow + 14 - 1) * mapCols;
			drawFrame(mapGraphics, tilesetImage, (colOffset - (12 - cameraTileX)) * 16, cameraTileY * 16, mapCells[srcIndex] % 100, 16, 16);
			int layer = mapCells[srcIndex] / 100 % 100;
			if (layer == 0) continue;
			drawFrame(mapGraphics, tilesetImage, (colOffset - (12 - cameraTileX)) * 16, cameraTileY * 16, layer, 16, 16);
		}
		cameraTileY = (cameraTileY + 1) % 14;
	}

	/**
	 * Moves the origin left first, then fills that buffer column with map column scrollX / 16 in
	 * two runs split at the vertical wrap.
	 */
	public void shiftMapLeft() {
		cameraTileX = (cameraTileX + 12 - 1) % 12;
		int startCol = scrollX / 16;
		int startRow = scrollY / 16;
		for (int rowOffset = 0; rowOffset < 14 - cameraTileY; rowOffset++) {
			int srcIndex = startCol + (startRow + rowOffset) * mapCols;
			drawFrame(mapGraphics, tilesetImage, cameraTileX * 16, (rowOffset + cameraTileY) * 16, mapCells[srcIndex] % 100, 16, 16);
			int layer = mapCells[srcIndex] / 100 % 100;
			if (layer == 0) continue;
			drawFrame(mapGraphics, tilesetImage, cameraTileX * 16, (rowOffset + cameraTileY) * 16, layer, 16, 16);
		}
		for (int rowOffset = 14 - cameraTileY; rowOffset < 14; rowOffset++) {
			int srcIndex = startCol + (startRow + rowOffset) * mapCols;
			drawFrame(mapGraphics, tilesetImage, cameraTileX * 16, (rowOffset - (14 - cameraTileY)) * 16, mapCells[srcIndex] % 100, 16, 16);
			int layer = mapCells[srcIndex] / 100 % 100;
			if (layer == 0) continue;
			drawFrame(mapGraphics, tilesetImage, cameraTileX * 16, (rowOffset - (14 - cameraTileY)) * 16, layer, 16, 16);
		}
	}

	/**
	 * Fills the buffer column at the origin, about to become the rightmost, with map column
	 * scrollX / 16 + 11, then moves the origin right.
	 */
	public void shiftMapRight() {
		int startCol = scrollX / 16;
		int startRow = scrollY / 16;
		for (int rowOffset = 0; rowOffset < 14 - cameraTileY; rowOffset++) {
			int srcIndex = startCol + 12 - 1 + (startRow + rowOffset) * mapCols;
			drawFrame(mapGraphics, tilesetImage, cameraTileX * 16, (rowOffset + cameraTileY) * 16, mapCells[srcIndex] % 100, 16, 16);
			int layer = mapCells[srcIndex] / 100 % 100;
			if (layer == 0) continue;
			drawFrame(mapGraphics, tilesetImage, cameraTileX * 16, (rowOffset + cameraTileY) * 16, layer, 16, 16);
		}
		for (int rowOffset = 14 - cameraTileY; rowOffset < 14; rowOffset++) {
			int srcIndex = startCol + 12 - 1 + (startRow + rowOffset) * mapCols;
			drawFrame(mapGraphics, tilesetImage, cameraTileX * 16, (rowOffset - (14 - cameraTileY)) * 16, mapCells[srcIndex] % 100, 16, 16);
			int layer = mapCells[srcIndex] / 100 % 100;
			if (layer == 0) continue;
			drawFrame(mapGraphics, tilesetImage, cameraTileX * 16, (rowOffset - (14 - cameraTileY)) * 16, layer, 16, 16);
		}
		cameraTileX = (cameraTileX + 1) % 12;
	}

	/**
	 * One direction per frame in priority up, down, left, right; digit keys 2, 8, 4, 6 act as
	 * arrows. With none held, animFrame snaps to the first frame of its group: frame 8 becomes 8 -
	 * 1 = 7.
	 */
	public void handleActionKeys() {
		if ((keyState & 0x2000) == 0 && (keyState & 4) == 0) {
			if ((keyState & 0x8000) == 0 && (keyState & 0x100) == 0) {
				if ((keyState & 0x1000) == 0 && (keyState & 0x10) == 0) {
					if ((keyState & 0x4000) == 0 && (keyState & 0x40) == 0) {
						animFrame -= (animFrame - 1) % 3;
					} else {
						if (canMoveRight && actionState == 0) {
							moveHero(2);
						}
						if (actionState == 0) {
							walkStep = (walkStep + 1) % 4;
							animFrame = walkRightFrames[walkStep];
						}
					}
				} else {
					if (canMoveLeft && actionState == 0) {
						moveHero(1);
					}
					if (actionState == 0) {
						walkStep = (walkStep + 1) % 4;
						animFrame = walkLeftFrames[walkStep];
					}
				}
			} else {
				if (canMoveDown && actionState == 0) {
					moveHero(0);
				}
				if (actionState == 0) {
					walkStep = (walkStep + 1) % 4;
					animFrame = walkDownFrames[walkStep];
				}
			}
		} else {
			if (canMoveUp && actionState == 0) {
				moveHero(3);
			}
			if (actionState == 0) {
				walkStep = (walkStep + 1) % 4;
				animFrame = walkUpFrames[walkStep];
			}
		}
		// Without a select key, keys 1, 3, 7 and 9 start the skills of slots 0 to 3 when usable or
		// when the combo is on; select or key 5 starts a basic swing.
		if ((keyState & 0x10000) == 0 && (keyState & 0x20) == 0) {
			if ((keyState & 2) != 0) {
				if (pieceDone[0] || comboDone) {
					startAction(0);
				}
				keyState &= -3;
			} else if ((keyState & 8) != 0) {
				if (pieceDone[1] || comboDone) {
					startAction(1);
				}
				keyState &= -9;
			} else if ((keyState & 0x80) != 0) {
				if (pieceDone[2] || comboDone) {
					startAction(3);
				}
				keyState &= -129;
			} else if ((keyState & 0x200) != 0) {
				if (pieceDone[3] || comboDone) {
					startAction(2);
				}
				keyState &= -513;
			}
		} else if (actionState == 0) {
			actionState = 5;
			keyState &= -65537;
			keyState &= -33;
		}
	}

	/**
	 * Moves by moveSpeed with collision, then updateCamera scrolls and patches the buffer before
	 * the screen position is recomputed from the new scroll.
	 */
	public void moveHero(int direction) {
		int[] newPos = computeMove(heroX, heroY, direction, moveSpeed);
		heroX = newPos[0];
		heroY = newPos[1];
		updateCamera();
		heroScreenX = heroX - scrollX;
		heroScreenY = heroY - scrollY;
	}

	/**
	 * Applies one step, clamps to the map, and if the foot box then touches a blocking tile snaps
	 * back to the tile edge: moving right from x 30 by 4 gives 34, and a hit snaps it to 34 / 16 *
	 * 16 = 32. The third element is 1 when clamped or snapped.
	 */
	public int[] computeMove(int x, int y, int direction, int stepSize) {
		int moveDeltaX = 0;
		int moveDeltaY = 0;
		boolean blocked = false;
		switch (direction) {
			case 0:
				moveDeltaY = stepSize;
				break;
			case 1:
				moveDeltaX = -stepSize;
				break;
			case 2:
				moveDeltaX = stepSize;
				break;
			case 3:
				moveDeltaY = -stepSize;
				break;
		}
		x += moveDeltaX;
		y += moveDeltaY;
		if (y < 0) {
			y = 0;
			blocked = true;
		} else if (y > mapRows * 16 - 32) {
			y = mapRows * 16 - 32;
			blocked = true;
		}
		if (x < 0) {
			x = 0;
			blocked = true;
		} else if (x > mapCols * 16 - 16) {
			x = mapCols * 16 - 16;
			blocked = true;
		}
		int tileX = x / 16;
		int tileY = y / 16;
		if (hitsTile(x + 1, y + 16 + 1, 14, 14, tileClass[mapIndex])) {
			switch (direction) {
				case 0:
					y = tileY * 16;
					break;
				case 1:
					x = (tileX + 1) * 16;
					break;
				case 2:
					x = tileX * 16;
					break;
				case 3:
					y = (tileY + 1) * 16;
					break;
			}
			blocked = true;
		}
		return new int[] { x, y, blocked ? 1 : 0 };
	}

	/**
	 * Moves the origin up first, then fills that buffer row with map row scrollY / 16.
	 */
	public void shiftMapUp() {
		cameraTileY = (cameraTileY + 14 - 1) % 14;
		int tileX = scrollX / 16;
		int tileY = scrollY / 16;
		for (int col = 0; col < 12 - cameraTileX; col++) {
			int cellIndex = tileX + col + tileY * mapCols;
			drawFrame(mapGraphics, tilesetImage, (cameraTileX + col) * 16, cameraTileY * 16, mapCells[cellIndex] % 100, 16, 16);
			int layer2Tile = mapCells[cellIndex] / 100 % 100;
			if (layer2Tile == 0) continue;
			drawFrame(mapGraphics, tilesetImage, (cameraTileX + col) * 16, cameraTileY * 16, layer2Tile, 16, 16);
		}
		for (int col = 12 - cameraTileX; col < 12; col++) {
			int cellIndex = tileX + col + tileY * mapCols;
			drawFrame(mapGraphics, tilesetImage, (col - (12 - cameraTileX)) * 16, cameraTileY * 16, mapCells[cellIndex] % 100, 16, 16);
			int layer2Tile = mapCells[cellIndex] / 100 % 100;
			if (layer2Tile == 0) continue;
			drawFrame(mapGraphics, tilesetImage, (col - (12 - cameraTileX)) * 16, cameraTileY * 16, layer2Tile, 16, 16);
		}
	}

	public static void log(String message) {
		System.out.println(message);
	}

	// cheat codes held while starting a game
	private void checkCombo() {
		// Keys 2, 4, 6 and 8 held without 1, 3, 7, 9 turn on free skill use; the opposite set
		// turns on the hp floor in updateTimers. keyState is cleared afterwards either way.
		if ((keyState & 4) != 0 && (keyState & 0x10) != 0 && (keyState & 0x40) != 0 && (keyState & 0x100) != 0 && (keyState & 2) == 0 && (keyState & 8) == 0 && (keyState & 128) == 0 && (keyState & 512) == 0) {
			comboDone = true;
		}
		if ((keyState & 2) != 0 && (keyState & 8) != 0 && (keyState & 128) != 0 && (keyState & 512) != 0 && (keyState & 4) == 0 && (keyState & 0x10) == 0 && (keyState & 0x40) == 0 && (keyState & 0x100) == 0) {
			comboReady = true;
		}
		keyState = 0;
	}

	/**
	 * Cursor 0 turns music on and 1 turns it off; the choice only affects later playMusic calls.
	 */
	public void handleSoundMenu() {
		if ((keyState & 0x2000) != 0) {
			menuCursor = menuCursor == 0 ? 1 : menuCursor - 1;
			keyState &= -8193;
		} else if ((keyState & 0x8000) != 0) {
			menuCursor = menuCursor == 1 ? 0 : menuCursor + 1;
			keyState &= -32769;
		} else if ((keyState & 0x10000) != 0 || (keyState & 0x800) != 0) {
			musicOn = menuCursor == 0;
			if (returnScene == 46) {
				menuIndex = 0;
				scene = 46;
			} else {
				menuIndex = 0;
				scene = 47;
			}
			keyState &= -65537;
			keyState &= -2049;
		}
	}

	public void paint(Graphics g) {
		switch (scene) {
			case 1:
				drawSplash(g);
				break;
			case 7:
				if (fadeTimer < 17) {
					drawFadeOut(g, fadeTimer);
				}
				break;
			case 8:
				if (fadeTimer >= 16) {
					g.setColor(0);
					g.fillRect(0, 0, 176, 208);
					g.setFont(gameFont);
					g.setColor(0xFF00);
					// Centres the stage name roughly, assuming fontWidth - 2 px per character.
					g.drawString(GameData.stageNames[currentStage], 88 - GameData.stageNames[currentStage].length() / 2 * (fontWidth - 2), 100, 20);
				}
				if (fadeTimer < 16 && fadeTimer >= 0) {
					drawFadeIn(g, fadeTimer);
				}
				break;
			case 10:
				drawStoryScroll(g);
				break;
			case 11:
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, 176, 204);
				// Subtraction binds tighter than the shift, so the logo is placed at (176 - width)
				// / 2 and (204 - height) / 2.
				g.drawImage(splashImage, 176 - splashImage.getWidth() >> 1, 204 - splashImage.getHeight() >> 1, 20);
				break;
			case 34:
				// Draw order matters: the map buffer first, then hero, actors and effects, then
				// overlay tiles and skill effects on top, then the HUD.
				drawBackground(g);
				if (dialogClosed) {
					drawHeroSprite(g);
					drawActors(g);
					drawMap(g);
					drawHudAll(g);
					drawSoftKeys(g, 2);
					break;
				}
				drawHeroSprite(g);
				drawActors(g);
				drawMap(g);
				drawHudAll(g);
				drawDialogBox(g);
				break;
			case 35:
				// Black bars close in from top and bottom at 4 px per frame for 30 frames before
				// the result text appears.
				if (sceneTimer < 30) {
					g.setColor(0);
					g.fillRect(0, 0, 176, sceneTimer * 4);
					g.fillRect(0, 208 - sceneTimer * 4, 176, sceneTimer * 4);
					break;
				}
				g.setFont(gameFont);
				g.setColor(0xFF00);
				g.drawString("Game Win\uff01", 60, 100, 20);
				break;
			case 36:
				if (sceneTimer < 30) {
					g.setColor(0);
					g.fillRect(0, 0, 176, sceneTimer * 4);
					g.fillRect(0, 208 - sceneTimer * 4, 176, sceneTimer * 4);
					break;
				}
				g.setFont(gameFont);
				g.setColor(0xFF00);
				g.drawString("Game Over\uff01", 60, 100, 20);
				break;
			case 39:
				quitRequested = true;
				break;
			case 46:
				drawTitleScreen(g);
				break;
			case 47:
				drawGameMenu(g);
				break;
			case 48:
				drawHelpMenu(g);
				break;
			case 49:
				drawStoryText(g);
				break;
			case 50:
				drawRulesText(g);
				break;
			case 51:
				drawKeysText(g);
				break;
			case 52:
				drawSkillsText(g);
				break;
			case 53:
				drawSoundMenu(g);
				break;
			case 54:
				drawAboutText(g);
				break;
			case 55:
				drawBackground(g);
				drawHeroSprite(g);
				drawActors(g);
				drawMap(g);
				drawHudAll(g);
				drawSoftKeys(g, 2);
				g.setFont(gameFont);
				g.setColor(0xFF00);
				g.drawString("Pause", 70, 100, 20);
				break;
			case 56:
				// Progress arrows move 8 px per load step; a new game shows the first stage name
				// once loading passes step 14.
				if (loadStep < 2) {
					g.setColor(0);
					g.fillRect(0, 0, 176, 208);
				}
				if (loadStep < 15) {
					g.setColor(0xFF);
					g.drawString(">>>>>>>", 4 + loadStep * 8, 180, 20);
					break;
				}
				if (loadMode == 0) {
					g.setColor(0);
					g.fillRect(0, 0, 176, 208);
					g.setColor(0xFF00);
					g.setFont(gameFont);
					g.drawString(GameData.stageNames[currentStage], 88 - GameData.stageNames[currentStage].length() / 2 * fontWidth, 100, 20);
				}
				break;
			case 57:
				if (loadStep < 2) {
					g.setColor(0);
					g.fillRect(0, 0, 176, 208);
				}
				g.setColor(0xFF);
				g.drawString("<<<<<<<", 140 - loadStep * 8, 180, 20);
				break;
			case 58:
				drawBackground(g);
				drawActors(g);
				drawMap(g);
				// Letterbox bars open to 50 px bands, stay until frame 150, then slide off as the
				// intro ends.
				if (sceneTimer < 27) {
					g.setColor(0);
					g.fillRect(0, 0, 176, 104 - sceneTimer * 2);
					g.fillRect(0, 104 + sceneTimer * 2, 176, 104 - sceneTimer);
				} else if (sceneTimer < 150) {
					g.setColor(0);
					g.fillRect(0, 0, 176, 50);
					g.fillRect(0, 158, 176, 50);
				} else {
					g.setColor(0);
					g.fillRect(0, 0, 176, 50 - (sceneTimer * 2 - 300));
					g.fillRect(0, 158 + (sceneTimer * 2 - 300), 176, 50 - (sceneTimer * 2 - 300));
				}
				drawSoftKeys(g, 5);
				break;
		}
	}

	/**
	 * Does nothing while music is off; otherwise replaces any current player with a new MIDI
	 * player, looping forever (-1) or playing once, and silently ignores every failure.
	 */
	public void playMusic(String path, boolean loop) {
		if (musicOn) {
			try {
				InputStream stream = new String("").getClass().getResourceAsStream(path);
				if (currentPlayer != null) {
					stopMusic();
				}
				currentPlayer = Manager.createPlayer(stream, "audio/midi");
				if (loop) {
					currentPlayer.setLoopCount(-1);
				} else {
					currentPlayer.setLoopCount(1);
				}
				currentPlayer.realize();
				currentPlayer.prefetch();
				currentPlayer.start();
				stream.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A page holds two rows minus the name: "Leader:" gives nameLen 7 and 42 - 7 = 35 characters,
	 * so an 80-character line has (80 - 7 - 1) / 35 + 1 = 3 pages.
	 */
	private void loadDialogLine() {
		dialogCount++;
		dialogFull = stageTexts[dialogIndex];
		nameLen = findColon(dialogFull) + 1;
		dialogCharCount = rowChars * 2 - nameLen;
		dialogPages = (dialogFull.length() - nameLen - 1) / dialogCharCount + 1;
		dialogOffset = nameLen;
		dialogPage = 0;
	}

	/**
	 * Reads record 1 in exactly the order saveGame writes it. Max hp and the next score threshold
	 * are rebuilt from the level: level 3 gives 500 + 25 + 25 = 550 hp and 1000 + 1100 + 1200 =
	 * 3300. Every saved slot returns as recharging from zero. Any failure returns false, possibly
	 * after some flags were already read.
	 */
	public boolean loadGame() {
		boolean success = true;
		RecordStore store;
		try {
			store = RecordStore.openRecordStore("dbname", false);
			ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(1));
			store.closeRecordStore();
			DataInputStream dis = new DataInputStream(bais);
			for (int i = 0; i < 8; i++) {
				stageCleared[i] = dis.readBoolean();
				unlockedFlags[i] = dis.readBoolean();
				enabledLevels[i] = dis.readBoolean();
			}
			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < eventLatched[i].length; j++) {
					eventLatched[i][j] = dis.readBoolean();
				}
			}
			for (int i = 0; i < 4; i++) {
				pieceReady[i] = dis.readBoolean();
			}
			level = dis.readInt();
			score = dis.readInt();
			hp = dis.readInt();
			eventId = dis.readInt();
			currentStage = dis.readInt();
			skillsLearnt = dis.readInt();
			won = dis.readBoolean();
			maxHpBase = 500;
			nextExpBase = 1000;
			for (int i = 1; i < level; i++) {
				maxHpBase += levelHpGain[i];
				nextExpBase += 1000 + 100 * i;
			}
			for (int i = 0; i < 4; i++) {
				pieceTimers[i] = 0L;
				pieceDone[i] = false;
			}
			attackPower = levelPower[level - 1];
			facingRight = true;
			idleTimer = 0;
			attackCount = 0;
			shotCount = 0;
			lastStage = -1;
		} catch (Exception e) {
			success = false;
			store = null;
		}
		if (store == null) {
			success = false;
		}
		store = null;
		return success;
	}

	/**
	 * Big-endian 32-bit read; at end of stream each read returns -1, which the mask turns into 255
	 * instead of an exception.
	 */
	public int readInt(InputStream stream) throws IOException {
		return (stream.read() & 0xFF) << 24 | (stream.read() & 0xFF) << 16 | (stream.read() & 0xFF) << 8 | stream.read() & 0xFF;
	}

	/**
	 * map.bin starts with eight 4-byte chunk sizes; earlier chunks are skipped. Each cell is three
	 * bytes combined as first + second * 100 + third * 10000, so bytes 5, 12, 3 make 31205: base
	 * tile 5, overlay 12, actor type 3. The array has a spare column and row of cells.
	 */
	public void loadMap(int mapId) {
		int byteOffset = 0;
		mapIndex = mapId;
		mapCols = mapWidths[mapId];
		mapRows = mapHeights[mapId];
		try {
			InputStream mapFile = getClass().getResourceAsStream("/images/map.bin");
			int[] chunkSizes = new int[8];
			for (int i = 0; i < 8; i++) {
				chunkSizes[i] = readInt(mapFile);
				if (i < mapId) {
					byteOffset += chunkSizes[i];
				}
			}
			skipBytes(mapFile, byteOffset);
			int x = 0;
			int y = 0;
			mapCells = new int[(mapCols + 1) * (mapRows + 1)];
			int totalBytes = 0;
			while (totalBytes <= chunkSizes[mapId]) {
				totalBytes += 3;
				int tileId = mapFile.read() + mapFile.read() * 100;
				int objectId = mapFile.read();
				if (objectId != 0) {
					enemiesAlive++;
				}
				mapCells[y * mapCols + x++] = tileId + objectId * 10000;
				if (x != mapCols) continue;
				x = 0;
				y++;
			}
			mapFile.close();
			mapFile = null;
			System.gc();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void unusedJ() {
	}

	public void drawOverlay(Graphics g) {
	}

	/**
	 * Loads the logo, then runs one input, update and draw pass per frame, sleeping the rest of 50
	 * ms; while hidden, only drawing continues.
	 */
	public void run() {
		splashImage = loadPng(splashImage, "cp");
		while (!quitRequested) {
			this.frameStart = System.currentTimeMillis();
			if (visible) {
				handleInput();
				updateScene();
			}
			repaint();
			serviceRepaints();
			this.frameEnd = System.currentTimeMillis();
			if (frameEnd - frameStart < 50L) {
				try {
					Thread.sleep(50L - (frameEnd - frameStart));
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		}
		midlet.exitGame();
	}

	/**
	 * Writes stage flags, event flags, slot flags (true if the slot was usable or recharging),
	 * level, score, hp, event, stage, learnt skills and the win flag, in the order loadGame reads
	 * them. At game over the snapshot supplies level, score and slots. Record 1 is added if the
	 * store is empty and overwritten otherwise; errors are ignored.
	 */
	public void saveGame() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			int i;
			for (i = 0; i < 8; i++) {
				dos.writeBoolean(stageCleared[i]);
				dos.writeBoolean(unlockedFlags[i]);
				dos.writeBoolean(enabledLevels[i]);
			}
			for (i = 0; i < 8; i++) {
				for (int j = 0; j < eventLatched[i].length; j++) {
					dos.writeBoolean(eventLatched[i][j]);
				}
			}
			for (i = 0; i < 4; i++) {
				if (scene == 36) {
					if (!savedLatch[i] && !savedDone[i]) {
						dos.writeBoolean(false);
					} else {
						dos.writeBoolean(true);
					}
				} else if (!pieceReady[i] && !pieceDone[i]) {
					dos.writeBoolean(false);
				} else {
					dos.writeBoolean(true);
				}
			}
			if (scene == 36) {
				dos.writeInt(savedLevel);
				dos.writeInt(savedScore);
			} else {
				dos.writeInt(level);
				dos.writeInt(score);
			}
			dos.writeInt(hp);
			dos.writeInt(eventId);
			dos.writeInt(currentStage);
			dos.writeInt(skillsLearnt);
			dos.writeBoolean(won);
			byte[] data = baos.toByteArray();
			RecordStore store = RecordStore.openRecordStore("dbname", true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Keeps the hero's centre at screen (88, 102) away from the map edges and pins the camera at
	 * each edge; when the scroll crosses a tile boundary the buffer is patched in the direction of
	 * travel.
	 */
	private void updateCamera() {
		if (heroX + 8 < 88) {
			scrollX = 0;
		} else if (mapCols * 16 - (heroX + 8) < 88) {
			scrollX = mapCols * 16 - 176;
			if (prevScrollX / 16 != scrollX / 16) {
				cameraTileX = (cameraTileX + 1) % 12;
			}
			prevScrollX = scrollX;
		} else {
			scrollX = heroX + 8 - 88;
			if (prevScrollX / 16 != scrollX / 16) {
				if (prevScrollX / 16 > scrollX / 16) {
					shiftMapLeft();
				} else {
					shiftMapRight();
				}
			}
			prevScrollX = scrollX;
		}
		if (heroY + 8 < 102) {
			scrollY = 0;
		} else if (mapRows * 16 - (heroY + 8) < 102) {
			scrollY = mapRows * 16 - 204;
			if (prevScrollY / 16 != scrollY / 16) {
				cameraTileY = (cameraTileY + 1) % 14;
			}
			prevScrollY = scrollY;
		} else {
			scrollY = heroY + 8 - 102;
			if (prevScrollY / 16 != scrollY / 16) {
				if (prevScrollY / 16 > scrollY / 16) {
					shiftMapUp();
				} else {
					shiftMapDown();
				}
			}
			prevScrollY = scrollY;
		}
	}

	/**
	 * Resets the buffer origin and sets the scroll as updateCamera would; drawMapTiles must follow
	 * to refill the whole buffer.
	 */
	private void placeHero(int x, int y) {
		cameraTileX = 0;
		cameraTileY = 0;
		this.heroX = x;
		this.heroY = y;
		if (this.heroX + 8 < 88) {
			scrollX = 0;
		} else if (mapCols * 16 - (this.heroX + 8) < 88) {
			scrollX = mapCols * 16 - 176;
		} else {
			scrollX = this.heroX + 8 - 88;
		}
		if (this.heroY + 8 < 102) {
			scrollY = 0;
		} else if (mapRows * 16 - (this.heroY + 8) < 102) {
			scrollY = mapRows * 16 - 204;
		} else {
			scrollY = this.heroY + 8 - 102;
		}
		heroScreenX = this.heroX - scrollX;
		heroScreenY = this.heroY - scrollY;
		prevScrollX = scrollX;
		prevScrollY = scrollY;
	}

	/**
	 * Order matters: the map sets its size and cells, the tileset matches the map, placement sets
	 * the scroll, actors are taken out of the cells, and the buffer is drawn last from the scroll.
	 */
	private void startNewGame() {
		loadMap(0);
		loadTileImages(mapIndex);
		placeHero(mapCols * 16 - 88 + 61, 44);
		spawnActors();
		drawMapTiles(mapGraphics);
	}

	/**
	 * Same build order as a new game, with the hero placed 16 px above the door it arrives on and
	 * that door's arrival flag set.
	 */
	private void enterStage(int stage) {
		loadMap(stage);
		loadTileImages(mapIndex);
		if (facingRight) {
			placeHero(entranceRects[stage][0], entranceRects[stage][1] - 16);
			arrivedOnEntrance = true;
		} else {
			placeHero(exitRects[stage][0], exitRects[stage][1] - 16);
			arrivedOnExit = true;
		}
		spawnActors();
		drawMapTiles(mapGraphics);
	}

	public void showNotify() {
		visible = true;
	}

	/**
	 * Loops because skip may skip fewer bytes than asked.
	 */
	public void skipBytes(InputStream is, int len) throws IOException {
		int toSkip;
		for (toSkip = len; toSkip != 0; toSkip -= (int) is.skip(toSkip)) {}
	}

	public void stopMusic() {
		if (currentPlayer != null) {
			try {
				currentPlayer.stop();
				currentPlayer.close();
				currentPlayer = null;
			} catch (MediaException e) {
			}
		}
	}

	/**
	 * Repeats the lookup until it returns a stream.
	 */
	public InputStream openResource(String path) {
		InputStream stream = getClass().getResourceAsStream(path);
		while (stream == null) {
			stream = getClass().getResourceAsStream(path);
		}
		return stream;
	}

	/**
	 * Same scrolling as scrollMenu for the help pages, but 0x400 returns to the help menu.
	 */
	public void handleHelpPage() {
		if ((keyState & 0x400) != 0) {
			menuScroll = 0;
			menuCount = 0;
			scene = 48;
			keyState &= -1025;
		}
		if ((keyState & 0x2000) != 0 || (keyState & 4) != 0) {
			if (menuScroll > 0) {
				menuScroll--;
			}
			keyState = 0;
		}
		if ((keyState & 0x8000) != 0 || (keyState & 0x100) != 0) {
			if (menuScroll < menuCount - 5) {
				menuScroll++;
			}
			keyState = 0;
		}
	}

	/**
	 * Once per play frame: at most one level up (the threshold grows by 1000 + 100 * level), the
	 * hp floor when on, slot recharge, and bonus expiry, which undoes the speed or attack bonus.
	 */
	private void updateTimers() {
		if (score > nextExpBase) {
			nextExpBase += 1000 + 100 * level;
			maxHpBase += levelHpGain[level];
			level++;
			attackPower = levelPower[level - 1];
		}
		if (hp < 0 && comboReady) {
			hp = 0;
		}
		for (int i = 0; i < 4; i++) {
			if (pieceDone[i]) {
				coinAnim = coinAnim > 18 ? 0 : coinAnim + 1;
				continue;
			}
			if (!pieceReady[i]) continue;
			pieceTimers[i] += 1L;
			if (pieceTimers[i] / 50L == 16L) {
				pieceTimers[i] = 0L;
				pieceDone[i] = true;
				pieceReady[i] = false;
			}
		}
		if (bonusKind != 0) {
			timeTicks += 1L;
			if (timeTicks > effectTimer) {
				timeTicks = 0L;
				effectTimer = 0;
				if (bonusKind == 1) {
					moveSpeed = baseSpeed;
					bonusKind = 0;
				} else if (bonusKind == 2) {
					attackPower -= bonusPower;
					bonusKind = 0;
				}
			}
		}
	}

	/**
	 * Non-final pages take dialogCharCount + 1 characters but advance by dialogCharCount, so the
	 * last character only fits if typing reaches it and it also opens the next page; the final
	 * page takes the rest.
	 */
	private void nextDialogPart() {
		if (dialogPage == dialogPages - 1) {
			dialogText = dialogFull.substring(dialogOffset);
		} else {
			dialogText = dialogFull.substring(dialogOffset, dialogOffset + dialogCharCount + 1);
			dialogOffset += dialogCharCount;
		}
		dialogPage++;
	}

	/**
	 * Clears the text image and draws the speaker name at the start of the first row on every
	 * page, adding its characters to typedCount so typeDialog's row limit includes them.
	 */
	public void drawDialogLine() {
		dialogGraphics.drawImage(dialogBgImage, 0, 0, 20);
		dialogGraphics.setFont(gameFont);
		dialogX = 0;
		for (int i = 0; i < nameLen; i++) {
			int charWidth = gameFont.charWidth(speakerName.charAt(i));
			dialogGraphics.setColor(107, 23, 1);
			dialogGraphics.drawString(String.valueOf(speakerName.charAt(i)), dialogStartX + dialogX, 4, 20);
			dialogX += charWidth;
			typedCount++;
		}
	}

	/**
	 * Fills the whole 12x14 buffer from the current scroll with base tiles and any overlay tile;
	 * it assumes the origin is 0, as placeHero sets.
	 */
	public void drawMapTiles(Graphics g) {
		for (int row = 0; row < 14; row++) {
			for (int col = 0; col < 12; col++) {
				int cellIndex = scrollX / 16 + col + (scrollY / 16 + row) * mapCols;
				drawFrame(g, tilesetImage, col * 16, row * 16, mapCells[cellIndex] % 100, 16, 16);
				int layer2Tile = mapCells[cellIndex] / 100 % 100;
				if (layer2Tile == 0) continue;
				drawFrame(g, tilesetImage, col * 16, row * 16, layer2Tile, 16, 16);
			}
		}
	}
}
