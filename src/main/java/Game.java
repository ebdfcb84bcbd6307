/*
 * Runs the game as a full-screen Canvas whose own thread drives a fixed-rate frame loop. The
 * constructor sets up key arrays, the first state, the input handler and a sound thread. run()
 * then asks for a repaint about every 66 ms while state is non-negative and the game is not
 * paused. Each paint() measures and clamps the frame time, calls runFrame with the current
 * Graphics, ages the per-key counters and may rotate an offscreen image onto the screen.
 * hideNotify and showNotify pause and resume the loop and the sound on channel 0. stopGame ends
 * the loop, after which run() shuts down sound and destroys the MIDlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;


/**
 * Acts both as the Canvas being painted and as the Runnable whose thread requests those paints;
 * almost every field is static, so other classes read and write this state directly.
 */
public class Game extends Canvas implements Runnable {
    /**
     * Each longer list is the shorter one with one more id appended, so the three share their
     * leading entries.
     */
    // Menu item lists per game edition.
    static final int[] menuItemsBasic = {78, 79, 82};
    /**
     * Chosen by drawMenuScreen when moreGamesAvailable is set without moreGamesActive; its length also fixes
     * the jump targets of keys 13, 14 and 18.
     */
    static final int[] menuItemsExtra = {78, 79, 82, 86};
    /**
     * Chosen only when moreGamesAvailable and moreGamesActive are both set.
     */
    static final int[] menuItemsFull = {78, 79, 82, 86, 88};
    /**
     * String ids for the option rows of state 19, one per row; the fourth row, which opens the
     * reset prompt of state 35, is drawn only while hasRaced is set.
     */
    private static int[] optionTextIds = {17, 20, 28, 33};
    /**
     * String ids for the rows of state 18; the array length sets menuCount there, and only row 0
     * leads on, to state 28.
     */
    private static int[] bonusIds = {281, 282, 283};
    /**
     * String ids indexed by cursorPositions[0]: the pause prompt of state 46 shows them as a
     * question and matches their text, and the help pages of state 48 use them as the title.
     */
	/**
	 * The length of this array (7) is the item count passed to handleKeys, matching the seven menu
	 * items drawn.
	 */
    static final int[] pauseItemTextIds = {4, 8, 12, 15, 5, 9, 10};
    /**
     * Filled by initGame with the 19 consecutive values 213 to 231, so entry i holds i + 213.
     */
    /**
     * Data ids for the 19 text pages of state 20, paged by cursorPositions[0]; the length is also
     * the denominator of the page counter.
     */
    private static int[] helpPageIds = new int[19];
    /**
     * Data ids for the 19 help pages of state 48, paged by cursorPositions[1].
     */
    private static int[] pauseHelpPageIds = new int[19];
    /**
     * Rows have different lengths and some hold -1, so code reading a row must stay within that
     * row's own length instead of assuming a fixed width.
     */
    private static int[][] menuNodes = {{16, 10, 1, 6, 14, 9, 10, 11, 13}, {29, 2, 10, 2, 12, 16, 17}, {26, 2, 1, 3},
            {27, 2, 1, 5, 5}, {33, 2, 1, 5, 1, 2}, {41}, {40}, {18, 2, 1}, {0}, {19, 2, 1}, {20, 2, 10}, {21, 2, 10},
            {28, 2, 1, -1}, {17, 10, 1, -1, 8}, {22, 2, 1, 15}, {23, 2, 1, 2, 12, 16, 17}, {24, 2, 10},
            {30, 2, 10, 18, 2}, {31, 2, 10, -1}, {34, 2, 10, 5}, {4, 10, 10, 21}, {6, 10, 10, 0},
            {16, 10, 1, 6, 14, 9, 20, 10, 11, 13}, {16, 10, 1, 6, 14, 9, 20, 24, 10, 11, 13}, {56, 10, 10, 0}};
    /**
     * Holds 31 ascending entries, the same count as aboutPageIds. Index 0 is 0, so any non-negative
     * score reaches at least the first entry; the step grows from 20000 to 50000 after 300000.
     */
    private static int[] scoreThresholds = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000,
            220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000,
            750000, 800000, 850000, 900000, 950000, 1000000};
    static final int[][] modeTable;
    /**
     * One row per track; column 0 is the archive entry read by menu step 28 and passed to
     * loadLevel in race step 4.
     */
    /**
     * Indexed by class: regionTable.length is the class count for the class picker, and [class][1]
     * is the header text passed to drawText.
     */
    /**
     * Also its length is read here, as the row bound of the scan in findUnsetCell.
     */
    static final int[][] regionTable;
    /**
     * Always equals regionTable.length (6), because both are set in a single expression in the static
     * block.
     */
    /**
     * Bounds the loops over regionTable and sizes curveData and raceParams in menu step 27.
     */
    private static int trackCount;
    /**
     * Column 1 of the selected car's row is the sprite table id loaded in menu step 20.
     */
	/**
	 * Indexed by menu id; column 1 selects an entry of sprites, and a value of 16 there means cell
	 * 14 is used, any other value cell 10.
	 */
    static final int[][] carSpriteIds;
    /**
     * Per-car rows: column 0 is the SoundBank entry that loadCarInfo selects, and column 6 is
     * the starting carStates byte that resetRecords restores.
     */
    /**
     * Column 2 of each row is the sprite slot loaded in load step 10; that step reads only the
     * first carModelCount - 1 rows.
     */
    /**
     * Column 0 of the selected car's row is passed to loadVehicle in race step 13.
     */
    /**
     * One row per detail entry. Column 0 is the sprite base, 1 the coin cost, 3 the description
     * id, 4 a cell in sprite 42, 5 an overlay cell in sprite 6 and 7 the purchase price.
     */
    /**
     * Also its length is read here: state 28 uses carModels.length - 1 as the index into carStates
     * when compactMode is set.
     */
    static final int[][] carModels;
    /**
     * Always equals carModels.length (11) and sizes carStates.
     */
    /**
     * Number of rows in installedVariants; it must be set before initGame, which sizes that array with
     * it.
     */
    /**
     * Number of 9-byte entries of installedVariants that save and load copy, starting at byte 159 of the
     * save buffer.
     */
    /**
     * Sizes every per-entry array allocated in load step 0 and bounds the per-entry loops in
     * runLoadStep.
     */
    /**
     * Sizes the per-part arrays in menu step 4; step 6 loads parts 0 to carModelCount-1, but step 16
     * loads sprites only for parts 0 to carModelCount-2.
     */
    private static int carModelCount;
    /**
     * Indexed by score row 0 to 4: column 0 is the label sprite drawn in drawScoreScreen and
     * column 2 indexes counts for that row's target.
     */
    private static int[][] rewardRows;
    /**
     * Holds the keyStates indices of the hidden sequence; cheatKeyIndex is the position reached in it.
     */
    private static int[] cheatKeys;
    /**
     * While true, drawDetailScreen runs only the buy-confirm dialog and returns early.
     */
    static boolean purchasing;
    static int dialogChoice;
    /**
     * Must already be allocated when initGame runs, which fills entry i with i + 46.
     */
    /**
     * String ids of the pages in state 21; the page whose id is 46 gets the application version
     * spliced in.
     */
    private static int[] aboutPageIds;
    /**
     * Target of every draw helper below, so it must be set before any of them runs.
     */
    /**
     * Shared drawing target for every paint helper here; its current translation is mirrored in
     * originOffsetX and originOffsetY, so it must only be translated through moveOrigin.
     */
    /**
     * Target of all drawing in runFrame; each frame it is pointed at offscreenImage, with the
     * previous value kept in prevGraphics.
     */
    static Graphics graphics;
    private static long frameStartTime;
    /**
     * Snapshot of keyState copied at the end of each paint, after the logic has run, so the next
     * frame's logic reads values that do not change while it runs.
     */
	/**
	 * Key state per key code; every check here only tests for a negative value.
	 */
    /**
     * Indexed by key; a negative value marks a key as pressed, and index 18 is read as back.
     */
    /**
     * Per-key states indexed by key number; cases act on a key when its entry is negative, and
     * state 52 also tests for positive entries. It must hold at least 20 entries, since state 6
     * walks indices 0 to 19.
     */
    static byte[] keyStates;
    /**
     * Live per-key counter: 0 is idle, a positive value counts frames held (capped at 126 so the
     * byte never overflows), and a negative value is shown for one frame and then cleared to 0.
     */
    /**
     * Per key index from keyIndex: 0 is idle, 1 means pressed, and the negated value marks a
     * release, so the sign tells held from released.
     */
    private static byte[] keyState;
    /**
     * Table from key index to touch handler key code; state 4 builds it, state 6 reads it, and it
     * is dropped once the handler accepts a key.
     */
    private static byte[] handlerKeyCodes;
    // Set by hideNotify and showNotify on the host's thread and polled by the loop in run().
    private static volatile boolean paused;
    private static long currentTime;
    private static boolean running;
    /**
     * Increases by one on every paint that is not skipped by the running or paused checks.
     */
    static int frameCounter = 0;
    /**
     * Milliseconds since the previous paint, clamped to at most 819.
     */
    /**
     * Added to raceTime on every race frame in game modes 3, 4 and 5 while the level is still
     * running.
     */
    static int frameMillis;
    private static long lastFrameTime;
    /**
     * Game clock built by adding the clamped frameMillis each frame, so a long stall moves it
     * forward by at most 819 ms per frame.
     */
    static long gameClock;
    /**
     * Its update runs last in every runFrame call, after the case for the current state has done
     * its work.
     */
    public static MenuScreen input;
    private static int pointerX;
    private static int pointerY;
    public static SoundPlayerThread soundThread;
    /**
     * Any negative value ends the loop in run(); 6, 45, 49 and 52 change how showNotify handles
     * sound.
     */
    /**
     * Current state number dispatched by runFrame; states 49 and above, other than 55, 57 and 58,
     * can be diverted to the pause screen 45.
     */
    static int state = 0;
    /**
     * Compared with 14 by the loading state 12: at 14 the loading screen redraws its header on
     * entry and mapData is released when loading ends.
     */
    static int previousState;
    /**
     * Target for goToNextState, stored by setStateWithNext.
     */
    /**
     * Target that state 12 checks before goToNextState: 36 triggers scoring, unlock updates,
     * a save and the allCleared scan, 19 suppresses the entry sound and 14 leaves inputEnabled
     * unchanged.
     */
    private static int pendingScreen;
    /**
     * State interrupted by the pause check at the top of runFrame; state 44 goes back to it once
     * the right music is playing.
     */
    private static int returnState;
    /**
     * Substep counter for multi-frame states such as 0, 1, 12, 13, 23, 42 and 43; each of those
     * cases advances or resets it itself.
     */
    private static byte stateStep;
    /**
     * Marks the first frame of a state: cases do their one-off setup while it is set and then
     * clear it.
     */
    static boolean firstFrame;
    /**
     * Set by showNotify only in states 49 and 52, and used by the next paint.
     */
    private static boolean resumePending;
    /**
     * True for exactly one paint after a qualifying showNotify, because paint copies resumePending
     * into it and then clears resumePending.
     */
    /**
     * When set, frameDelta becomes 273 instead of 270, race-era states go to the pause screen, the
     * loading screens restart their drawing and state 44 returns to pause.
     */
    static boolean justResumed;
    /**
     * Copied from redrawNextFrame once per paint and then redrawNextFrame is cleared, so it covers one
     * frame only.
     */
    /**
     * When set on entry, the text page states reset their cursor to the first page and state 19
     * rebuilds its menu; state 23 sets it after a resume load.
     */
    static boolean redrawPending;
    private static boolean redrawNextFrame;
    /**
     * Amount taken off the popup timer on each drawPopup call, so the popup's speed follows how
     * often it is drawn.
     */
    /**
     * Step added to or taken from every timer each frame. The splash, for example, needs elapsed
     * above 12288, which at 270 per frame takes 46 frames.
     */
    private static int frameDelta;
    /**
     * Draws into backgroundImage; both are created in splash step 7.
     */
    private static Graphics bufGraphics;
    private static Image backgroundImage;
    private static Graphics savedScreen;
    /**
     * Set to 0 at the end of the splash, which selects data id 2 + difficulty as musicData.
     */
    private static int difficulty;
    /**
     * Sum of frameDelta since the splash began; state 1 resets it to 0.
     */
    private static int elapsed;
    /**
     * Loaded from pack "/4" in state 1, centred on each frame of state 2 and dropped once the
     * splash ends.
     */
    private static Image splashImage;
    static Sprite menuSprite;
    static Sprite hudSprite;
    static Sprite bgSprite;
    /**
     * Created in splash step 13 from sprite 18 of pack "/4".
     */
    static Sprite titleSprite;
    static Sprite buttonItems;
    /**
     * Draws the place badge on the result screen, cells 8 to 10 for first to third place.
     */
    static Sprite bonusSprite;
    private static boolean hudShown;
    /**
     * Created in splash step 14; its cell 0 is drawn centred behind the two-row prompts of states
     * 46 and 47.
     */
    static Sprite backItems;
    static Sprite[] regionSprites;
    /**
     * Data id 2 + difficulty, fetched when the splash finishes.
     */
    static byte[] musicData;
    /**
     * Set in state 41 when a race starts; while set, the options menu of state 19 shows its fourth
     * row and its rows start 11 pixels higher.
     */
    static boolean hasRaced;
    private static boolean moreGamesUnseen;
    /**
     * Y of the menu row holding item 86 after a redraw, or -1 when that item is not in the visible
     * window.
     */
    private static int moreGamesY;
	/**
	 * Highlighted item per menu slot; enterMenuNode clears the first 10 entries, so the array needs
	 * at least 10.
	 */
    /**
     * Cursor per slot; the slot after menuDepth holds the detail page's colour cursor.
     */
    /**
     * Cursor per menu level: index 0 drives text pages and the pause item, index 1 the option rows
     * and help pages, index 2 the reset prompt; state 28 reads the entry at index menuDepth.
     */
    static int[] cursorPositions;
    /**
     * Cleared while the text pages of states 20 and 21 are open and set again when they are left
     * with key 18.
     */
    static boolean canSelect;
    /**
     * Enabled after loading and after a prompt choice; the prompts of states 46 and 47 turn it off
     * while the cursor sits on certain rows.
     */
    static boolean inputEnabled;
	/**
	 * Per-slot flag set by handleKeys whenever the selection moves; drawMenu rebuilds its buffered
	 * panel when it is set, and the drawers clear it afterwards.
	 */
    /**
     * Redraw requests per menu level; a case draws its panel while the entry is set and clears it
     * afterwards.
     */
    static boolean[] dirtyFlags;
	/**
	 * Stack of menuNodes node ids; menuDepth is the number of entries in use.
	 */
    /**
     * Navigation stack written at index menuDepth: state 18 pushes 7 before opening state 28, and state
     * 43 empties it by setting menuDepth back to 0.
     */
    private static int[] nodeStack;
    /**
     * Depth of nodeStack; state 28 also uses it as the index into cursorPositions.
     */
    static int menuDepth;
    /**
     * Set to 28 when state 18 opens the detail screen and to 0 when a race returns to the main
     * screen.
     */
    private static int currentNode;
    /**
     * Index 0 picks the car row, 1 the regionTable row, 2 is passed to loadLevel as its second
     * argument, and 3 offsets the sound loaded and played in race step 2.
     */
    /**
     * Byte 0 is the chosen detail row, byte 1 the chosen class and byte 2 the chosen car in that
     * class.
     */
    /**
     * Race selection: [1] row or level and [2] column or stage, filled in state 40, and [3] the
     * music variant chosen in state 41, so race music is sound 1 + configBytes[3].
     */
    static byte[] configBytes;
    /**
     * Rule set of the current race, from raceParams[level][stage][0]; state 49 uses it to decide
     * levelOver, the win flag and which best score is kept.
     */
    static int gameMode;
    /**
     * Per-level thresholds. Entries 0 to 2 fill the three result rows and the kill target; mode 2
     * also reads entry 3 minus playerPlace.
     */
    /**
     * Three kill thresholds from raceParams fields 6 to 8: in mode 1, reaching [0] ends the race
     * in first place, [1] earns second and [2] earns third and a win.
     */
    private static int[] raceTargets;
    /**
     * Win flag of the finished race; it picks result track 5 when set and 6 otherwise, and chooses
     * between state 43 and the retry prompt 47.
     */
    private static boolean raceWon;
    /**
     * Latched true in state 49 once the race's end condition holds; the pause prompt of state 46
     * clears it before acting on a choice.
     */
    static boolean levelOver;
    /**
     * True when flag 11 is non-zero for every cell of the 6 × 5 grid, recomputed after the results
     * load; together with moreGamesAvailable it opens the notice of state 55 once.
     */
    private static boolean allCleared;
    /**
     * Tallies indexed by addPoints: one index sums awarded points and an optional second index
     * counts awards.
     */
    /**
     * Entry 9 receives raceScore when a won race is recorded.
     */
    static int[] counts;
    /**
     * MIDlet-Version property of the application, or "0.0.0" when it is absent or empty.
     */
    private static String appVersion;
    /**
     * String id of the page currently shown in state 21.
     */
    private static int textId;
    /**
     * Set by state 18; it makes state 40 start a replay of level 5 instead of a chosen cell and
     * state 28 read the last carStates entry.
     */
    static boolean compactMode;
    /**
     * Set in state 40 when compactMode is on; a replay race records no results and returns to the
     * main screen.
     */
    private static boolean replayMode;
    /**
     * Level used in place of configBytes[1] for a replay; state 40 sets it to 5.
     */
    private static int replayLevel;
    /**
     * Number of rows the current menu passes to handleKeys.
     */
    private static byte menuCount;
    /**
     * firstVisible and visibleCount form the car picker's scroll window, which is at most 3 rows.
     */
    /**
     * firstVisible and visibleCount bound the window of menu rows painted, which holds at most 9
     * rows.
     */
    static int firstVisible;
    static int visibleCount;
    /**
     * Per class and car, 32 packed bytes: the low 5 bits set a radius and the top bits a height
     * level for the rotating outline.
     */
    private static byte[][][] curveData;
    /**
     * Ten ints per entity, read in menu step 28; column 0 is the type, and columns 6 to 8 are
     * multiplied by 1000 for types 2, 3 and 4.
     */
    /**
     * raceParams[class].length is the number of cars listed for that class.
     */
    /**
     * Race parameters per level and stage: field 0 is gameMode, 5 levelLimit, 6 to 8 raceTargets
     * and 9 raceLaps.
     */
    static int[][][] raceParams;
    private static int[] partValues;
    static int animStep;
    /**
     * Toggle shown on option row 2, labelled with string 16 when set and 15 when not.
     */
    static boolean metricUnits;
    static boolean introDone;
    /**
     * Toggle shown on option row 1; when set, state 41 starts the music player.
     */
    public static boolean effectsEnabled;
    /**
     * Toggle shown on option row 0, labelled with string 18 when set and 19 when not.
     */
    public static boolean musicEnabled;
    private static int selectedLevel;
    static int totalScore;
    /**
     * Rows of 5 bytes stored from byte 9 of the save record; resetRecords fills them with -1.
     */
    /**
     * Best place reached per level cell, -1 until the cell is first won; a lower place number
     * replaces a higher one.
     */
    static byte[][] bestPlaces;
    /**
     * Integers stored big-endian from byte 39 of the save record; they share the row and column
     * bounds that resetRecords takes from bestPlaces.
     */
    /**
     * A cell whose entry is -1 counts as unassigned in findUnsetCell.
     */
    /**
     * Best result per level cell, -1 when none: lowest raceTime in modes 0, 3, 4 and 5, highest
     * raceTime in mode 2 and most kills in modes 1 and 6.
     */
    static int[][] bestScores;
    /**
     * Capped at 99999999 when a won race is recorded.
     */
    static int coins;
    static int coinsSpent;
    /**
     * Set to twice maxBonus on redraw and counted down to 0 one step per frame; only the confirm
     * keys make it negative, which ends the bonus count.
     */
    private static long bonusCountdown;
    /**
     * Running total that absorbs bonusScore when bonusTimer runs out; copied to counts[9] on a
     * recorded win.
     */
    static int raceScore;
    private static int lastScore;
    private static boolean scoreFlash;
    private static long flashStart;
    /**
     * Fill level in 12-bit fixed point, where 4096 is full; addPoints and awardEvent both cap it
     * there.
     */
    /**
     * Value that gaugeLevel, gaugeTarget and gaugeLag are drawn toward; the countdown sets it to
     * 4096.
     */
    static int energy;
    /**
     * Scale applied to meter gains, where 4096 means 1.0.
     */
    static int rate;
    private static int lastPressTime;
    private static int awardMessageId;
    /**
     * Frame-step total since the result track began, 0 before; it sets how long the result screen
     * stays and which track state 44 restarts.
     */
    private static long elapsedMillis;
    /**
     * Bit set: 0x80000 marks any award, 0x40 a non-bonus score and 0x10 a side-0 collision in mode
     * 1.
     */
    /**
     * Bit flags raised by race events: 0x20 after an elimination, 0x40 when a bonus is banked,
     * 0x40000 at race start and 0x80000 when prevAngle was in range at the start.
     */
    static int hudDirtyFlags;
    static boolean pauseFlag;
    static long lastBlinkTime;
    static long blinkInterval;
    /**
     * Follows energy: it snaps to energy in normal play, and gaugeTarget and gaugeLag are
     * compared against it.
     */
    static int gaugeLevel;
    private static int gaugeTarget;
    /**
     * Trails gaugeLevel from above while BallPhysics.recoveryTime is positive and equals gaugeLevel
     * otherwise.
     */
    private static int gaugeLag;
    private static int lastPlace;
    /**
     * Set to 1024 when the countdown begins and eased back toward 1024 on frames when none of keys
     * 15, 11, 6 or 3 are held.
     */
    static int revAngle;
    /**
     * Checked at the end of the countdown; a value from 1280 to 1536 grants full energy.
     */
    private static int prevAngle;
    static boolean animFlag;
    
    /**
     * Indexed by slot number; loadSprite also uses the slot number as the resource entry id.
     */
    static Sprite[] sprites;
    private static Sprite touchButtonSprite;
    /**
     * A 20000-int scratch array shared with Sprite.pixelBuffer; buildScaledFrames reads a rendered
     * frame into it, so the frame's width times height must fit.
     */
    private static int[] lineBuffer;
    /**
     * For each scaled set, an x,y offset pair per step, at positions 2*step and 2*step+1.
     */
    /**
     * This and imageFrames are reallocated on every level load with decorEnd + 10 rows.
     */
    private static byte[][] scaledOffsets;
    private static Image[][] imageFrames;
    /**
     * When true, paint copies offscreenImage to the screen rotated; prevGraphics must then be
     * non-null, since paint draws into it without a check.
     */
    private static boolean wasLoaded;
    /**
     * Graphics that was current before runFrame redirected drawing to offscreenImage.
     */
    private static Graphics prevGraphics;
    /**
     * Fixed at 480x320; the rotation in paint hard-codes these sizes in its buffer and output
     * image.
     */
    private static Image offscreenImage;
    private static Image cachedImage;
    private static int[] popupPointTypes;
    /**
     * Only slot 0 is read; drawPopup animates while it is above zero and counts it down from 4096.
     */
    private static int[] popupTimers;
    /**
     * Amount moved into raceScore when bonusTimer expires, then set to 0.
     */
    private static int bonusScore;
    /**
     * Counts down by frameDelta while positive; reaching zero banks bonusScore.
     */
    private static int bonusTimer;
    /**
     * Divided by 100 and clamped to 0 to 2 to give the star count of a recorded win.
     */
    private static int starPoints;
    /**
     * Respawn delay of state 53, counted down by frameDelta until it goes negative.
     */
    static int respawnDelay;
    /**
     * Font sprites: index 1 draws menu rows and takes palette 1 for the highlighted row, index 0
     * draws page text and counters.
     */
    static Sprite[] fontSprites;
    /**
     * Its cells 1 to 3 are the countdown graphics of state 52.
     */
    static Sprite backgroundSprite;
    private static Sprite clockSprite;
    /**
     * Opponents caught or targets hit this race; compared with raceTargets in mode 1 and kept as
     * the best score in modes 1 and 6.
     */
    private static int kills;
    private static boolean collided;
    /**
     * Maps a character code to its glyph index, with 560 entries built by initCharMap; every font
     * holds this same array.
     */
    private static short[] charMap;
    /**
     * Four spacing values per font, read by initCharMap; findLineEnd uses entry 3 as the width of
     * a space.
     */
    private static short[][] fontSpacing;
    /**
     * Released when loading ends while previousState is 14.
     */
    static byte[] mapData;
    /**
     * Data id 8 passed through wrapText with 0 and 368, built when the splash ends.
     */
    static byte[] animData;
    /**
     * Current step of runLoadStep; looping steps set it back by one so the shared increment lands
     * on the same step again.
     */
    /**
     * Neither loader resets it: the menu loader leaves it at 34 and the race loader at 28, so it
     * must be lowered again before the other loader can do real work; values with no case only
     * advance.
     */
    /**
     * Step index of the splash loader, and the progress value passed to drawSegmentedBar on the
     * loading screens.
     */
    private static int loadStep;
    /**
     * Position within the current looping load step; each step that loops resets it before or
     * after use.
     */
    /**
     * Cursor for repeating steps; race step 19 also uses it as a pass counter (0, then 1).
     */
    /**
     * Reset before each load sequence; state 42 leaves its first substep only while it is 0.
     */
    private static int loadIndex;
   /**
    * Projection numerator: a point at depth z is scaled by (focalLength << 12) / z, so focalLength
    * 250 at depth 500 gives 2048, half of the unit scale 4096.
    */
    /**
     * Eased toward focalLengthTargets for the player's raceState while bounceTimer runs.
     */
    static int focalLength;
    /**
     * Eased toward camHeightTargets for the player's raceState while bounceTimer runs; the countdown holds
     * it at 400 or above.
     */
    private static int camHeight;
    /**
     * Drains by frameDelta * 200 >> 12 per race frame, which is 13 at a step of 270, and stops at
     * 0.
     */
    static int distance;
    private static int curveAngle;
    private static int camPitch;
    private static int camSegment;
    private static int camZ;
    /**
     * Player speed saved when the car is respawned in state 53.
     */
    private static int camX;
    private static int lapCount;
    private static int bounceOffset;
    static int originX;
    static int originY;
    /**
     * Counts down toward 0; while positive, the camera values blend toward their per-mode targets
     * in proportion to the time left out of 6144.
     */
    static int bounceTimer;
   /**
    * Screen row of the horizon; projected heights are subtracted from it, so a greater relative
    * height draws higher up.
    */
    static int horizonRow;
    
    /**
     * Seven values: indices 0 and 1 are read early in the level record, indices 2 to 6 after
     * fogStart.
     */
    private static int[] levelParams;
    private static int[] pixelBuffer;
    private static Image textureImage;
    private static Sprite skySprite;
    private static int skyBandBaseY;
    private static int skyBandY;
    private static int skyScrollX;
    private static int skyImageBaseY;
    private static int skyImageY;
    private static int depthA;
    private static int depthB;
    /**
     * Eased toward bobOffsetTargets for the player's raceState while bounceTimer runs.
     */
    private static int bobOffset;
    private static int bgColor;
    private static int farColor;
    private static int farFogColor;
    private static int fadeTo;
    private static int hazeColor;
   /**
    * Depth where fog begins; the fog weight grows linearly from 0 here to 256 at depth 12288.
    */
    private static int fogStart;
    /**
     * One 1-pixel-high road line per width from 60 to 1500 in steps of 4, so the image for width w
     * is at index (w - 60) / 4.
     */
   /**
    * Road scanline images, one per 4 pixels of projected width starting at 60, chosen by (width -
    * 60) >> 2.
    */
    private static Image[] roadLineImages;
    private static int rumbleColorA;
    private static int rumbleColorB;
   /**
    * Half the road width in world units: a node's left road edge is halfRoadWidth left of its centre
    * and the road is twice this wide.
    */
    static int halfRoadWidth;
    static int mapHeight;
    private static int markerColorA;
    private static int markerColorB;
    private static int accentColor;
    private static int glowColor;
    /**
     * Decoded from one packed byte together with laneMask; must be non-zero because laneWidth
     * divides by it.
     */
   /**
    * Lane count across the road; closed-lane counts from segmentFlags are cut out of the surface
    * in units of width / laneCount.
    */
    static byte laneCount;
    /**
     * Each entry is the matching roadLineImages width divided by laneCount, computed in race step 8.
     */
   /**
    * Pixel width of one lane in each scanline image, used to trim closed lanes from both sides of
    * a row.
    */
    private static short[] roadLaneWidths;
    /**
     * Equal to 2 * halfRoadWidth / laneCount, computed in loadLevel.
     */
    static int laneWidth;
    /**
     * Number of set bits among the low laneCount bits of laneMask.
     */
    private static int activeLanes;
    private static int laneMask;
    /**
     * Length of curvature, heights, segmentFlags and segmentDrawFlags, which are parallel per-segment
     * arrays.
     */
    static int segmentCount;
    static int[] curvature;
    static int[] heights;
   /**
    * Per-segment bits; bits 2-3 give the closed lanes on the left and bits 4-5 those on the right,
    * each 0 to 3.
    */
    static byte[] segmentFlags;
    /**
     * Opponents still waiting in BallPhysics.queue in mode 6; each elimination moves one to the
     * end of the queue and lowers the count.
     */
    static int ballCount;
    private static boolean fullLayout;
    private static int groupCount;
    /**
     * Field 5 of the race's raceParams row.
     */
    private static int levelLimit;
   /**
    * Shape groups: each part begins with a kind code (0 colour, 1 rectangle, 2 triangle, 3 line)
    * followed by its coordinates, and groupSizes gives the part count of each group.
    */
    private static byte[] groupSizes;
    /**
     * Each part is a short array whose element 0 is the part type read from the file.
     */
    private static short[][][] groupParts;
    /**
     * Each entry, when present, holds 2 * boundsSize shorts; entries whose size byte is 0 stay
     * null.
     */
    static short[][] propTable;
    private static int pathCount;
   /**
    * Path strip tables indexed by the low nibble of segmentDrawFlags: pathWidths gives the strip's outward
    * width, pathColors two colours alternating by segment parity, and pathFlags which sides carry
    * a strip.
    */
    private static int[] pathWidths;
    /**
     * Two packed ARGB colours per path.
     */
    private static int[][] pathColors;
    private static byte[] pathFlags;
    
    /**
     * This and sideObjectOffsets are indexed by decor slot and hold null where the file marks a slot as
     * 255.
     */
    static short[][] sideObjects;
    static short[][] sideObjectOffsets;
    /**
     * This and objectSegments are parallel to sideObjects and sideObjectOffsets.
     */
    static int[] objectPositions;
    static int[] objectSegments;
    private static int objectTypeCount;
    /**
     * Parallel to objectWidths; roadsideCodes values of the form 0x4xxx index into this array with their low 11
     * bits.
     */
    static byte[] objectTypes;
    static short[] objectWidths;
    
    /**
     * Sized from the level header, but loadLevel later indexes it by segment, so it must hold at
     * least segmentCount entries.
     */
   /**
    * Per-segment roadside code: the top nibble picks the kind (0x2000 block, 0x3000 shape group),
    * bit 0x800 mirrors it to the other side and the low 11 bits index the block or group tables.
    */
    /**
     * Per-segment words; a segment whose top four bits equal 8 is stepped over when the player
     * respawns.
     */
    static short[] roadsideCodes;
   /**
    * Per-segment drawing flags: the top two bits select side walls (0x80), a path strip (0x40) or
    * an overhead structure (0xC0); 0x20 ends a wall run, 0x10 adds pillars, bits 1 and 2 choose
    * left and right, and the low nibble indexes the path tables.
    */
    static byte[] segmentDrawFlags;
   /**
    * Segment index of each projected node, read again in the roadside pass.
    */
    private static int[] nodeIndex;
   /**
    * nodeX, nodeZ and nodeY hold each node's camera-relative x, depth and height;
    * index 12 receives the far endpoint of node 11, so these arrays need 13 entries. nodeStepX,
    * nodeStepZ and nodeStepY hold that node's step direction.
    */
    static int[] nodeX;
    static int[] nodeZ;
    static int[] nodeY;
    static int[] nodeStepX;
    static int[] nodeStepZ;
    static int[] nodeStepY;
   /**
    * Projection scale per node in 12-bit fixed point; 0 marks a node not in front of the near
    * plane, and every later pass skips geometry touching such a node.
    */
    private static int[] nodeScale;
   /**
    * Clip window recorded for each node during the road pass, so that node's objects are later cut
    * to whatever nearer road left uncovered; slot 12 holds the window left after the last slice
    * and bounds the sky.
    */
    private static int[] clipBottomRow;
    private static int[] clipLeft;
    private static int[] clipWidth;
   /**
    * Number of live nodeActors entries per node; zeroed while projecting and read when the roadside
    * pass renders each node's entries.
    */
    private static short[] nodeCount;
	/**
	 * For each visible segment, actors sorted by descending offset, with nodeCount holding how
	 * many entries are filled.
	 */
    private static BallPhysics[][] nodeActors;
    private static short[] nodeLaneCount;
	/**
	 * For each visible segment, actors of kind 0 or 3 in arrival order, with nodeLaneCount holding
	 * the fill count.
	 */
    private static BallPhysics[][] itemCards;
   /**
    * Topmost row already covered by road; each painted slice raises the cover, so farther slices
    * and the sky stop above nearer road.
    */
    private static int clipY;
   /**
    * Projected left edge, row and width of the road at each node; width 0 marks a node that is not
    * drawable.
    */
    private static int[] edgeLeft;
    private static int[] edgeY;
    private static int[] edgeWidth;
    private static int wallGap;
    private static int wallShade;
    private static int wallDarkShade;
    private static int wallLightShade;
    private static int blockCount;
    /**
     * blockColors, blockWidths and blockHeights are parallel and are null when the level has no entries.
     */
    private static int[] blockColors;
   /**
    * Block width and height in world units, indexed by block number; blockColors gives the block's
    * base colour.
    */
    private static short[] blockWidths;
    private static short[] blockHeights;
    private static int overheadSideColor;
    private static int overheadTopColor;
    private static int overheadSideColorOdd;
    private static int overheadTopColorOdd;
    private static int pillarColor;
    private static int pillarWidthFactor;
    private static int lintelHeight;
    private static int overheadHeight;
    private static int wallColorA;
    private static int wallColorB;
    /**
     * camHeight target for each camera mode.
     */
    private static int[] camHeightTargets;
    /**
     * focalLength target for each camera mode.
     */
    private static int[] focalLengthTargets;
    /**
     * bobOffset target for each camera mode.
     */
    private static int[] bobOffsetTargets;
    private static int playerSpriteIndex;
    private static int enemySpriteIndex;
    private static int lastEnemyVariant;
    /**
     * The player's physics body; its lap, finished, phase and raceState drive the race end and
     * camera logic.
     */
    static BallPhysics playerCar;
    /**
     * A single opponent body that is placed again whenever the opponent it stands for changes.
     */
    static BallPhysics enemyActor;
    static BallPhysics[] actorPool;
    /**
     * Finishing place counted from 0 for first; places 0 to 2 count as podium results.
     */
    static int playerPlace;
    /**
     * Race time or score: it grows by frameMillis in modes 3 to 5, gets bonusTicks × 1000 added at
     * the end in modes 3 and 4, and is the best-score value in modes 0, 2, 3, 4 and 5.
     */
    static int raceTime;
    private static int scoreA;
    private static int scoreB;
    private static String message;
    private static int messageTimer;
    /**
     * Multiplied by 1000 into raceTime and cleared when a mode 3 or 4 race ends.
     */
    static long bonusTicks;
    /**
     * Step timer of the countdown: it grows by frameDelta from step 3 on and is reset as each step
     * completes.
     */
    private static int countdownTimer;
    /**
     * Countdown step of state 52, running from 0 to 8.
     */
    private static int countdownStep;
    /**
     * Grows by half a frame step during countdown step 4; that step can finish once it reaches
     * 3276.
     */
    private static int comboCount;
    /**
     * Set to 3000 when the race starts and counted down by frameDelta while non-negative.
     */
    private static int introTimer;
    /**
     * Gains 30 for each respawn in mode 5 before lap 2.
     */
    private static int ghostOffset;
    /**
     * Lap count of the race: a lap number above it ends the race.
     */
    static int raceLaps;
   /**
    * Five pairs of angle (2048 steps per turn) and length term for the overlay lines drawn after
    * lap 1.
    */
    private static int[][] radarBlips;
    private static int radarScale;
    private static int cheatKeyIndex;
    /**
     * When set, keys 10 and 8 call assignLosingResult and assignWinningResult during the race.
     */
    private static boolean cheatMode;
    /**
     * Incremented once after every frame.
     */
    static int frameIndex;
    static boolean longCurveAhead;
    private static boolean dataChanged;
    /**
     * Makes state 23 run its resume load before it shows the selection screen.
     */
    private static boolean resumeLoadNeeded;
    /**
     * Set when the resume load completes, so the next frame of state 23 redraws the screen through
     * redrawPending.
     */
    private static boolean redrawAfterLoad;
    /**
     * While set, the loading state 12 neither draws progress nor runs load steps.
     */
    static boolean loadPending;
    static int colorTileCount;
    static int[] partNameIds;
    static int[] partIcons;
    static byte[] variantCounts;
    static int[][] variantValues;
    static byte[][] variantLevels;
    /**
     * Indexed by slot (0 to 8), then by the choice made in that slot, then by stat (0 to 4).
     */
    static byte[][][] variantStats;
    static byte[] categoryBase;
    static int[] modifierTable;
    static int[] categorySums;
    /**
     * Per row: column 0 is the stored colour index and column 1 the overlay palette.
     */
    static byte[][] installedVariants;
    static byte[] selectedVariants;
    private static int[][] partSlots;
    /**
     * Per row, the list of colours that can be chosen; its length bounds the colour cursor.
     */
    static int[][] carColors;
    private static byte[] partSpriteIds;
    /**
     * Four spec values per row, shown on the detail page.
     */
    static short[][] carSpecs;
    static int[] totalStats;
    /**
     * Scratch for drawNumber; the text is right-aligned in it, between numberStart and numberEnd.
     */
    private static byte[] numberBuffer;
    private static int numberStart;
    private static int numberEnd;
    private static boolean nameEntry;
    /**
     * Per-slot snapshot of GarageScreen.isUnlocked for slots 0 to 9, taken when the reward screen
     * is confirmed, so later visits list only slots unlocked since then.
     */
    /**
     * Ten flags cleared when the game is reset in state 35.
     */
    private static boolean[] knownUnlocks;
    /**
     * Points per award type, indexed by the type argument of addPoints and by popupPointTypes.
     */
    static final int[] POINTS;
    private static int[] charCodes;
    /**
     * Filled only by refreshSprites when called with false.
     */
    /**
     * Race-only flags for sprite table ids 0 to 44 that race step 14 must load; set in steps 11 to
     * 13 and dropped in step 27.
     */
    private static boolean[] spriteLoaded;
    private static Image frameImage;
    /**
     * Shake state: shakeLength is the full duration used to fade the amplitude, and shakeRemaining
     * counts down by each tick's delta in updateRace.
     */
    private static int shakeLength;
    private static int shakeRemaining;
    private static int shakeAmpX;
    private static int shakeAmpY;
    private static int shakeSign;
    private static int shakePriority;
    /**
     * Cumulative translation applied to graphics, kept so that setClipRect can take clip
     * rectangles in screen coordinates while the view is shaken.
     */
    private static int originOffsetX;
    private static int originOffsetY;
    private static int actionCooldown;
    /**
     * Three rows of six column colours for paintEnergyGauge: row 0 fills up to the current value,
     * row 1 spans previous to current, and row 2 spans target to current.
     */
    private static int[][] gaugeColors;
    static int rankedPlace;
   /**
    * Flat triples of x, y and bottom inset; markerSets lists which triples each of the eight
    * animation frames draws.
    */
    private static int[] markerPoints;
    private static int[][] markerSets;
    static boolean pointerHandled;
    static boolean optionChosen;
    /**
     * Horizontal slide offset of the detail car sprite; it moves back to zero by 20 each frame.
     */
    static int carSlideOffset;
    private static int[] itemFlags;
    static int[] labelIds;
    private static int[][] bonusCounts;
    private static boolean firstPlayerDone;
    private static boolean timerExpired;
    /**
     * entryCount is the total of non -1 entries, pagedEntries is how many were already paged past,
     * and visibleEntries is the size of the current page, at most 4.
     */
    private static int entryCount;
    private static int pagedEntries;
    /**
     * pageStartRow and pageStartCol mark the first entry of the current page; -1 in both asks
     * drawEntryList to find it again.
     */
    private static int pageStartRow;
    private static int pageStartCol;
    private static int visibleEntries;
    private static boolean pageSoundPending;
    private static String playerName;
    /**
     * Texts of the loading backdrop: a boxed text (none while null), a subtitle and a footer.
     */
    static String backgroundText;
    static String subtitle = "";
    static String footerText = "";
    /**
     * Bits 8, 4 and 2 are set as the upgrade levels 0-2 are reached (GarageScreen).
     */
    static int upgradeMask;
    /**
     * Started in state 41 when effectsEnabled is set and stopped on each frame of race loading;
     * any exception from either call is ignored (MicroEmulator closes a player at its end, and
     * start or stop on a closed player throws IllegalStateException).
     */
    private static Player music;
    private static Player countdownSound;
    /**
     * Taken from TouchHandler.isAvailable() in splash step 1; it is required for the notice of
     * state 55 to open.
     */
    public static boolean moreGamesAvailable = false;
    /**
     * Set once the notice of state 55 has been offered, so it opens at most once.
     */
    private static boolean messageShown;
    /**
     * Taken from TouchHandler.isActive() in splash step 1.
     */
    public static boolean moreGamesActive = false;
    /**
     * True while state 23 is still running its resume load.
     */
    private static boolean inputLocked;
    /**
     * Time when the splash ended; state 15 moves on 8000 ms later.
     */
    private static long backdropStartTime;
    /**
     * Makes state 21 draw its full dialog once before it switches to partial redraws.
     */
    private static boolean fullDialogPending;
    /**
     * Fill colour of the race view, painted before each race frame.
     */
    private static int groundFillColor;
    private static boolean backlightOn;
    private static long backlightTime;
    private static int[] placeRewards;
    private static int[][] itemInfo;
    /**
     * Per-level progress codes: 0 and 1 are plain states, 2 and above carry a rating, and 11 and
     * above form a further tier (see getLevelState).
     */
    /**
     * Marks per level cell; state 40 sets the chosen cell to 2.
     */
    static byte[][] levelStates;
    /**
     * Per-row ownership state: 0 shows a lock, 1 offers a purchase, 2 allows a colour choice. A
     * purchase sets it to 2.
     */
    /**
     * Read by state 28 at the selected entry.
     */
    static byte[] carStates;
    /**
     * Nine rows of 4 bytes each, saved at SaveLayout.slotsOffset.
     */
    static byte[][] partStates;
    static int[][] pendingEvents;
    private static int displayedBonus;
    /**
     * Reward of the last race: stars + 3 for first place, 2 for second, 1 for third and 0 for a
     * loss.
     */
    private static int maxBonus;
    private static int totalValue;
    /**
     * Per score row: column 0 is the value shown while counting up and column 1 is its target.
     */
    private static int[][] rewardBreakdown;
    private static boolean listComplete;
    /**
     * Bits 0 to 4 mark rows whose label still has to be painted into the static layer, and bits 16
     * to 20 mark rows still counting; -1 sets them all.
     */
    private static int pendingRowFlags;

    static {
        int[] creditValues = {8000, 4000, 2000};
        int[] scoreValues = {5000, 10000, 25000};
        // Seven rows of three values, one per game mode.
        modeTable = new int[][]{{138, 4, 232}, {139, 3, 223}, {142, 5, 216}, {140, 2, 222}, {144, 1, 227}, {143, 6, 224},
                {145, 0, 226}};
        // levelStates further down uses a literal 6 rather than trackCount, so adding a track row
        // means changing that size too.
        trackCount = (regionTable = new int[][]{{0, 126, 30, 119, 2}, {1, 128, 30, 118, 1}, {2, 125, 30, 120, 0}, {3, 129, 30, 121, 4},
                {4, 130, 30, 123, 5}, {5, 127, 30, 122, 3}}).length;
        carSpriteIds = new int[][]{{6, 13}, {7, 14}, {9, 16}, {3, 10}, {1, 8}, {2, 9}, {5, 12}, {0, 7}, {8, 15}, {4, 11},
                {10, 17}};
        // The first column repeats carSpriteIds' first column row for row, so reordering one table
        // means reordering the other. carStates depends on carModelCount and must be created
        // after this line.
        carModelCount = (carModels = new int[][]{{6, 0, 13, 108, 1, 42, 2, 0}, {7, 0, 14, 113, 8, 39, 1, 65000},
                {9, 5, 16, 107, 10, -1, 0, 16500}, {3, 15, 10, 112, 5, 43, 0, 114200},
                {1, 25, 8, 111, 6, 44, 0, 500000}, {2, 20, 9, 115, 4, 37, 0, 230000},
                {5, 32, 12, 114, 7, 36, 0, 200000}, {0, 25, 7, 106, 2, 40, 0, 457500},
                {8, 62, 15, 116, 9, 38, 0, 600000}, {4, 32, 11, 117, 11, 45, 0, 1240000}, {10, 0, 0, 109, 12, 41, 2, 0}}).length;
        rewardRows = new int[][]{{265, -1, 0}, {274, 2, 1}, {275, 4, 3}, {276, 6, 5}, {277, 8, 7}};
        cheatKeys = new int[]{3, 2, 7, 9};
        // Sized 31 to match scoreThresholds.
        aboutPageIds = new int[31];
        graphics = null;
        paused = false;
        running = false;
        frameCounter = 0;
        frameMillis = 0;
        lastFrameTime = 0L;
        gameClock = 0L;
        pointerX = 0;
        pointerY = 0;
        System.currentTimeMillis();
        savedScreen = null;
        hudShown = false;
        moreGamesY = -1;
        raceTargets = new int[3];
        compactMode = false;
        scoreFlash = false;
        flashStart = 0L;
        pauseFlag = false;
        lastBlinkTime = 0L;
        // Period in milliseconds.
        blinkInterval = 225L;
        wasLoaded = false;
        // The mutable image is created when the class loads, before any state runs, so its memory
        // is held for the whole session.
        offscreenImage = Image.createImage(480, 320);
        lastEnemyVariant = 0;
        radarBlips = new int[5][2];
        radarScale = 0;
        dataChanged = false;
        resumeLoadNeeded = true;
        redrawAfterLoad = false;
        loadPending = true;
        colorTileCount = 0;
        numberBuffer = new byte[30];
        numberStart = 0;
        numberEnd = 0;
        nameEntry = false;
        POINTS = new int[]{200, 0, 500, 5, -1000, 10000, 2000};
        // Several entries exceed 255, so lookups in this table must compare ints, not bytes.
        charCodes = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 40, 41, 37, 45, 43, 61, 47, 95, 46, 58, 44, 59, 63, 33,
                39, 34, 38, 60, 62, 64, 169, 164, 35, 42, 176, 186, 36, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76,
                77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 192, 193, 194, 195, 196, 199, 200, 201, 202,
                203, 204, 205, 206, 207, 209, 210, 211, 212, 213, 214, 217, 218, 219, 220, 223, 161, 191, 528, 529, 530,
                531, 532, 533, 513, 534, 535, 536, 537, 538, 539, 540, 541, 542, 543, 544, 545, 546, 547, 548, 549, 550,
                551, 552, 553, 554, 555, 556, 557, 558, 559, 304, 286, 350, 260, 280, 262, 321, 323, 346, 377, 379};
        spriteLoaded = null;
        originOffsetX = 0;
        originOffsetY = 0;
        actionCooldown = 50;
        // Three rows of ten packed colour ints; each row climbs to a peak value and steps back
        // down.
        gaugeColors = new int[][]{{4308209, 5690109, 10676222, 14284543, 10676222, 5690109, 4308209, 5690109, 10676222, 14284543},
                {15552604, 16609670, 16691132, 16767456, 16691132, 16609670, 16609670, 16691132, 16767456, 16691132},
                {6419286, 8715633, 12320431, 14286809, 12320431, 8715633, 8715633, 12320431, 14286809, 12320431}};
        String[] placeSuffixes = {"ST", "ND", "RD"};
        rankedPlace = 0;
        markerPoints = new int[]{-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5,
                14, -20, 15};
        markerSets = new int[][]{{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
        pointerHandled = true;
        optionChosen = false;
        // Sized from FontTable.entries, which forces FontTable to be initialised while this class
        // loads.
        itemFlags = new int[FontTable.entries.length];
        labelIds = new int[]{131, 132, 134, 136};
        int[] prizeCounts = {5, 3, 2, 0, 0, 0, 0, 0};
        bonusCounts = new int[][]{{500, -1}, {100, -1}, {100, -1}, {100, -1}, {100, -1}, {100, -1}, {100, -1}, {-1, -1},
                {-1, -1}, {-1, -1}};
        firstPlayerDone = false;
        timerExpired = false;
        entryCount = 0;
        pagedEntries = 0;
        pageStartRow = -1;
        pageStartCol = -1;
        visibleEntries = 0;
        pageSoundPending = false;
        char[][] keyChars = {{'.', ',', '-'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'},
                {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
        music = null;
        countdownSound = null;
        moreGamesAvailable = false;
        messageShown = false;
        moreGamesActive = false;
        inputLocked = false;
        fullDialogPending = false;
        groundFillColor = 0;
        backlightOn = false;
        backlightTime = 0L;
        int[] levelSteps = {5, 10, 16, 22, 30};
        placeRewards = new int[]{50000, 35000, 15000};
        int[][] rewardPairs = {{30, 45000}, {40, 60000}, {20, 30000}, {0, 0}, {20, 30000}, {30, 45000}};
        itemInfo = new int[][]{{0, 0}, {1, 15}, {2, 25}, {3, 35}, {4, 40}, {5, 45}};
        levelStates = new byte[6][5];
        // Relies on carModelCount having been set above; moving this line earlier would give a
        // zero-length array.
        carStates = new byte[carModelCount];
        partStates = new byte[9][4];
    }

    Game() {
        // Twenty slots, the same bound as the aging loop in paint.
        keyStates = new byte[20];
        keyState = new byte[20];
        setState(1);
        // The follow-up state fields are reset after setState(1), so whatever setState does to
        // them here is overwritten with -1.
        previousState = -1;
        pendingScreen = -1;
        returnState = -1;
        stateStep = 0;
        firstFrame = true;
        // Passes this canvas in so the input handler is tied to this Canvas.
        input = MenuScreen.getInstance(this);
        setFullScreenMode(true);
        soundThread = new SoundPlayerThread();
        // Started once here; run() calls SoundPlayerThread.stop when the game loop ends.
        new Thread(soundThread).start();
    }

  public void hideNotify() {
    // Set first, so the run loop stops requesting repaints even if the sound handling below
    // throws.
    this.paused = true;
    this.dialogChoice = 2;
    clearKeys();
    try{
      if(SoundBank.isPlaying(0)) {
        // For a settings[0] below 7 the track is paused so showNotify can resume it; otherwise it
        // is stopped outright.
        if(SoundBank.settings[0]<7){
          SoundBank.pause(0);
        }
        else SoundBank.stopSound(0);
        SoundBank.update();
      }
    }catch(Exception e){}
  }

    public void showNotify() {
    this.firstFrame = true;
    // Only these two states raise the one-frame justResumed flag on the next paint.
    if(this.state == 49 || this.state == 52){this.resumePending = true;}
    clearKeys();
    // Resets both timestamps so the next frameMillis covers only time since resuming. After 10 s
    // hidden, the delta would otherwise be 10000 and be clamped to 819, which still moves the
    // clock forward; with the reset it is close to 0.
    this.frameStartTime = this.lastFrameTime = System.currentTimeMillis();
    try{
      // Below 45, state 6 only refreshes the sound bank. Other states restart the track when
      // settings[0] is 0 and resume it otherwise. From 49 up the track is stopped, and states 45 to
      // 48 leave sound untouched.
      if (this.state < 45) {
        if (this.state == 6) {
          SoundBank.update();
        }
        else if (SoundBank.settings[0] == 0) {
          SoundBank.playSound(0,0,1);
        }else{
            SoundBank.resume(0);
        }
      }else if(this.state >= 49 && SoundBank.isPlaying(0)){
        SoundBank.stopSound(0);
        SoundBank.update();
      }

    }catch(Exception e){}
    // Cleared last, so the loop resumes only after sound handling and key clearing are done.
    this.paused = false;
  }

    static void stopGame() {
    // Any negative value makes the while loop in run() exit on its next check.
    state = -1;
    }

    public void run(){
        try {
        setCommandListener(null);
        // paint ignores calls until this is true.
        running = true;

        while (state >= 0) {

          // While paused, the loop keeps checking the flag and does not request a repaint.
          if (paused == false) {
            frameStartTime = System.currentTimeMillis();
            
            // repaint only queues a paint, so pacing comes from the wait below rather than from
            // drawing time.
            repaint();

            // about 15 frames per second
            while (System.currentTimeMillis() - frameStartTime < 66) {
              Thread.yield();
            }

          }

        }
        }
        catch (Exception e) {
          e.printStackTrace();
          
          graphics.setColor(0xff0000);
          // Splits the message across two lines. For a 30-character string, line one is characters
          // 0 to 14 and line two is 16 to 28.
          String errorstr1 = e.toString().substring(0, 15);
          String errorstr2 = e.toString().substring(16, e.toString().length() -1);
          graphics.drawString(errorstr1, 0, 40, 0);           
          graphics.drawString(errorstr2, 0, 60, 0); 
          graphics.drawString(e.getMessage(), 0, 80, 0);           
         
        }

        // Reached whether the loop ended through a negative state or an exception, so sound is
        // always shut down before the MIDlet is destroyed.
        SoundPlayerThread.stop();
        soundThread = null;
              
        GameMidlet.instance.destroyApp(true);
  
      }

    public void paint(Graphics g) {

      if (running) {
        if (!paused) {

          // Latches the resume flag for this one frame and clears its source so the next frame
          // sees false.
          justResumed = resumePending;
          resumePending = false;
          currentTime = System.currentTimeMillis();
          frameMillis = (int) (currentTime - lastFrameTime);
          lastFrameTime = currentTime;
          
          // Caps a stall. A 2000 ms gap becomes 819, so timers built on frameMillis or gameClock
          // never jump by more than that in one frame.
          if (frameMillis > 819) {
            frameMillis = 819;
          }
          
          gameClock += frameMillis;
          frameCounter++;
  
          try {
          // Stored statically so code called from runFrame can draw without being passed
          // the Graphics.
          graphics = g;
           
          runFrame();
          
          } catch (Exception e) {
          graphics.setColor(0xff0000);
          String errorstr1 = e.toString().substring(0, 15);
          String errorstr2 = e.toString().substring(16, e.toString().length() -1);
          graphics.drawString(errorstr1, 0, 40, 0);           
          graphics.drawString(errorstr2, 0, 60, 0); 
          graphics.drawString(String.valueOf(e.getMessage()), 0, 80, 0);           
          }
          System.currentTimeMillis();
          
          // Trace for key 5 held from 1: the copy reads 1 and the counter becomes 2, then the copy
          // reads 2 and the counter becomes 3, stopping at 126. For key 18 at 1: the counter
          // becomes 2 then -2, so the logic sees 2 once, then -2 once, then 0.
          for(int i = 0; i < 20 ;i++)
          {
            keyStates[i] = keyState[i];
            // held keys count up; keys 18 and 19 are released again on the next frame
            if(keyState[i] != 0){
              if(keyState[i] < 0){
                keyState[i] = 0;
              } else if(keyState[i] < 126){
                keyState[i] ++;
                if(i >= 18){
                  keyState[i] = (byte)(-keyState[i]);
                }
              }
            }
          }
          // Same one-frame latch pattern as justResumed.
          redrawPending = redrawNextFrame;
          redrawNextFrame = false;

          if (wasLoaded) {
            // rotate the 480x320 offscreen image by 90 degrees into a 320x480 image
            int width = offscreenImage.getWidth();
            int height = offscreenImage.getHeight();
            int[] row = new int[width];
            int[] rotated = new int[480 * 320];
            for (int y = 0; y < height; y++) {
              offscreenImage.getRGB(row, 0, width, 0, y, width, 1);
              for (int x = 0; x < width; x++) {
                // Source pixel (x, y) goes to output row x, column height-1-y, which is a
                // clockwise turn. For example, the top-left pixel (0, 0) lands at row 0, column
                // 319, the top-right corner.
                rotated[height - y - 1 + x * height] = row[x];
              }
            }
            // Builds a new 320x480 image with alpha from the rotated buffer on every frame and
            // draws it at the origin.
            prevGraphics.drawImage(Image.createRGBImage(rotated, 320, 480, true), 0, 0, 0);
          }

        }

      }

      }
/*
 * Runs the game as an MIDP canvas whose state lives entirely in static fields, shared by the input
 * handlers, the state machine, the stat logic and the drawing helpers. Key events are mapped to
 * twenty key slots whose sign tells held from released, and setState records each move between
 * numbered states. initGame must run once before anything else, since it allocates the arrays the
 * other methods use. computeStats and applyStat turn per-slot choices into 12-bit fixed-point
 * modifiers. The drawing helpers clip fills and triangles to a 480x320 screen, pre-scale sprite
 * frames into image sets, and render numbers through a shared byte buffer.
 */


    protected void keyPressed(int keyCode) {
        if (state == 28 || state == 31) {
            // Moves the touch to a corner without completing a gesture, so only its highlight goes.
            pointerDragged(0, 0);
        }
        // Key code 4 is ignored in state 42, and also in state 23 while inputLocked is set.
        if (keyCode == 4 && (state == 42 || state == 23 && inputLocked)) {
            return;
        }
        // Each event consumes MenuScreen.keyInputReady, so at most one press or release is taken
        // until something sets that flag again.
        if (!MenuScreen.keyInputReady) {
            return;
        }
        MenuScreen.keyInputReady = false;
        byte key = keyIndex(keyCode);
        // A key that is already held is not pressed again, which filters out repeated presses.
        if (keyState[key] > 0) {
            return;
        }
        // any other key still held is marked as released
        for (int i = 0; i < 20; i++) {
            if (keyState[i] > 0 && key != i) {
                keyState[i] = (byte) -keyState[i];
            }
        }
        keyState[key] = 1;
    }

    protected void keyRepeated(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
        if (!MenuScreen.keyInputReady) {
            return;
        }
        MenuScreen.keyInputReady = false;
        // Only a held key (positive state) is flipped negative; a release for an idle or already
        // released key changes nothing.
        byte key = keyIndex(keyCode);
        if (keyState[key] > 0) {
            keyState[key] = (byte) -keyState[key];
        }
    }

    /**
     * Maps device key codes to slots 1 to 19. Math.abs makes a negative code land on the same slot
     * as its positive counterpart, and any unmapped code falls to slot 0.
     */
    private static byte keyIndex(int keyCode) {
        switch (Math.abs(keyCode)) {
            case 48: // '0'
                return 1;
            case 49: // '1'
                return 2;
            case 50: // '2'
                return 3;
            case 51: // '3'
                return 4;
            case 52: // '4'
                return 5;
            case 53: // '5'
                return 6;
            case 54: // '6'
                return 7;
            case 55: // '7'
                return 8;
            case 56: // '8'
                return 9;
            case 57: // '9'
                return 10;
            case 100: // 'd'
                return 15;
            case 2:
                return 13;
            case 5:
                return 14;
            case 6:
                return 12;
            case 1:
                return 11;
            case 42: // '*'
                return 16;
            case 35: // '#'
                return 17;
            case 21:
                return 18;
            case 22:
                return 19;
        };
        return 0;
    }

    private static void clearKeys() {
        for (int i = 0; i < 20; i++) {
            keyState[i] = 0;
            keyStates[i] = 0;
        }

    }

    /**
     * Every change stores the old state in previousState, restarts stateStep and raises
     * firstFrame and redrawNextFrame. Entering state 12 or 42 also rewinds the list cursor and
     * scroll.
     */
    private static void setState(int newState) {
        previousState = state;
        state = newState;
        stateStep = 0;
        firstFrame = true;
        redrawNextFrame = true;
        if (state == 12 || state == 42) {
            loadIndex = 0;
            loadStep = 0;
        }
    }

    /**
     * Enters a state now and remembers the one that goToNextState will enter later.
     */
    static void setStateWithNext(int newState, int followingState) {
        setState(newState);
        pendingScreen = followingState;
    }

    private static void goToNextState() {
        setState(pendingScreen);
    }

    /**
     * Because setState overwrites previousState, calling this twice toggles between the same two
     * states instead of going further back.
     */
    private static void goToPreviousState() {
        setState(previousState);
    }

    /**
     * Order matters here: configBytes and installedVariants are allocated before resetGame, which
     * clears them. carModelCount and aboutPageIds must be set up before this runs.
     */
    private static void initGame() {
        ModelTable.current = null;
        collided = false;
        raceWon = false;
        levelOver = true;
        sprites = new Sprite[45];
        fontSprites = new Sprite[2];
        // The same array is handed to Sprite, so both read and write one buffer.
        Sprite.pixelBuffer = lineBuffer = new int[20000];
        configBytes = new byte[4];
        installedVariants = new byte[carModelCount][9];
        counts = new int[14];
        cursorPositions = new int[10];
        dirtyFlags = new boolean[10];
        nodeStack = new int[10];
        canSelect = true;
        for (int i = 0; i < aboutPageIds.length; i++) {
            aboutPageIds[i] = i + 46;
        }

        for (int i = 0; i < helpPageIds.length; i++) {
            helpPageIds[i] = i + 213;
        }

        modifierTable = new int[5];
        difficulty = -1;
        SoundBank.configure(23, 100);
        inputEnabled = true;
        effectsEnabled = true;
        musicEnabled = true;
        metricUnits = true;
        bestPlaces = new byte[6][5];
        bestScores = new int[6][5];
        resetGame();
        loadSounds();
        moreGamesUnseen = true;
    }

    private static void resetGame() {
        coins = 0;
        groundFillColor = 0;
        totalValue = 0;
        coinsSpent = 0;
        totalScore = 0;
        hasRaced = false;
        configBytes[1] = 0;
        configBytes[2] = 0;
        configBytes[0] = 0;
        configBytes[3] = 0;
        messageShown = false;
        // Clears all nine choices of every slot.
        for (int slot = 0; slot < carModelCount; slot++) {
            for (int i = 0; i < 9; i++) {
                installedVariants[slot][i] = 0;
            }
        }
        compactMode = true;
        cheatKeyIndex = 0;
        cheatMode = false;
        playerName = null;
    }

    /**
     * For each of the five stats, sums the table entry picked by each of the nine choices and then
     * scales the total. Each choices[slot] must be a valid index into variantStats[slot].
     */
    static void computeStats(int[] stats, byte[] choices) {
        for (int i = 0; i < 5; i++) {
            stats[i] = 0;
        }

        for (int slot = 0; slot < 9; slot++) {
            for (int i = 0; i < 5; i++) {
                stats[i] += variantStats[slot][choices[slot]][i];
            }
        }

        // each total is scaled by its percentage multiplier into 12-bit fixed point
        for (int i = 0; i < 5; i++) {
            // Example: a total of 10 with multiplier 50 gives 500, which shifts to 2048000 and
            // divides by 100 to 20480, that is 5.0 in 12-bit fixed point.
            stats[i] = (stats[i] * categoryBase[i] << 12) / 100;
        }

    }

    /**
     * Adds value times the fixed-point factor; stat 3 is negated, so it lowers the value instead.
     * Example: factor 2048 (0.5) on value 100 gives 100 + (204800 >> 12) = 150, or 50 for stat 3.
     */
    static int applyStat(int value, int index, int[] stats) {
        int factor = stats[index];
        if (index == 3) {
            factor = -factor;
        }
        return value + (value * factor >> 12);
    }

    /**
     * Copies the nine choices of one slot into selectedVariants, which must hold at least nine
     * entries.
     */
    static void loadSlot(int slot) {
        for (int i = 0; i < 9; i++) {
            selectedVariants[i] = installedVariants[slot][i];
        }
    }

    /**
     * Renders one sprite frame, with an optional overlay frame behind it, into an image, then
     * builds steps nearest-neighbour copies at growing sizes up to full size. It stores them under
     * index for drawScaledFrame.
     */
    private static void buildScaledFrames(int index, int sprite, int frame, int overlaySprite, int overlayFrame, int steps) {
        int offsetX = 0;
        int offsetY = 0;
        int bounds[] = new int[4];
        sprites[sprite].layoutBounds(bounds, frame, 0, 0, 0);
        int left = bounds[0];
        int top = bounds[1];
        int width = bounds[2] - left;
        int height = bounds[3] - top;
        // With an overlay, the overlay's bounds are shifted by the main frame's top-left corner,
        // and the box grows to cover both.
        if (overlaySprite >= 0) {
            sprites[overlaySprite].layoutBounds(bounds, overlayFrame, 0, 0, 0);
            offsetX = left;
            offsetY = top;
            bounds[0] += offsetX;
            bounds[2] += offsetX;
            bounds[1] += offsetY;
            bounds[3] += offsetY;
            if (bounds[0] < left) {
                width += left - bounds[0];
                left = bounds[0];
            }
            if (bounds[1] < top) {
                height += top - bounds[1];
                top = bounds[1];
            }
            if (bounds[2] > left + width) {
                width = bounds[2] - left;
            }
            if (bounds[3] > top + height) {
                height = bounds[3] - top;
            }
        }
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        // magenta background is treated as transparent
        graphics.setColor(16711935);
        graphics.fillRect(0, 0, width / 2, height);
        graphics.fillRect(width / 2, 0, width - width / 2, height);
        if (overlaySprite >= 0) {
            sprites[overlaySprite].drawCells(graphics, overlayFrame, -left + offsetX, -top + offsetY, 0);
        }
        sprites[sprite].drawCells(graphics, frame, -left, -top, 0);
        // The rendered pixels are copied into lineBuffer with a scanline of width, so width times
        // height must fit in its 20000 entries.
        readImagePixels(image, lineBuffer, 0, width, 0, 0, width, height);
        System.gc();
        int pixels[] = new int[width * height];
        byte offsets[] = new byte[steps << 1];
        Image images[] = new Image[steps];
        for (int step = 0; step < steps; step++) {
            // scale in 12-bit fixed point
            int scale = (step + 1 << 12) / steps;
            // Example: with 4 steps, step 0 gives scale 1024 (one quarter), so a 40-pixel-wide
            // frame becomes 10 wide. The last step is always 4096, full size.
            int scaledWidth = width * scale >> 12;
            int scaledHeight = height * scale >> 12;
            if (scaledWidth < 1) {
                scaledWidth = 1;
            }
            if (scaledHeight < 1) {
                scaledHeight = 1;
            }
            // Offsets are the union box's top-left corner, where the image starts, scaled the same
            // way, and are stored as bytes.
            offsets[step << 1] = (byte) (left * scale >> 12);
            offsets[(step << 1) + 1] = (byte) (top * scale >> 12);
            for (int y = 0; y < scaledHeight; y++) {
                for (int x = 0; x < scaledWidth; x++) {
                    // Sampling works outward from the centre, and source coordinates are clamped
                    // to the frame edges.
                    int sourceX = (x - (scaledWidth >> 1) << 12) / scale + (width >> 1);
                    int sourceY = (y - (scaledHeight >> 1) << 12) / scale + (height >> 1);
                    if (sourceX < 0) {
                        sourceX = 0;
                    }
                    if (sourceX >= width) {
                        sourceX = width - 1;
                    }
                    if (sourceY < 0) {
                        sourceY = 0;
                    }
                    if (sourceY >= height) {
                        sourceY = height - 1;
                    }
                    int pixel = lineBuffer[sourceX + sourceY * width];
                    // Pixels whose red and blue high nibbles are full and whose green is at most
                    // 15 are snapped to 0xFF00FF. That value has a zero alpha byte, so
                    // createRGBImage with alpha processing draws them transparent.
                    if ((pixel & 0xf000f0) == 15728880 && (pixel >> 8 & 0xff) <= 15) {
                        pixel = 16711935;
                    }
                    pixels[x + y * scaledWidth] = pixel;
                }

            }

            images[step] = Image.createRGBImage(pixels, scaledWidth, scaledHeight, true);
        }

        scaledOffsets[index] = offsets;
        imageFrames[index] = images;
        System.gc();
    }

    /**
     * Picks the step image for a 12-bit progress (4096 means full size), draws it shifted by its
     * stored offset pair, and returns the chosen step. Example with 4 steps: progress 4096 gives
     * 16383 >> 12 = 3, and 1024 gives 4095 >> 12 = 0. Progress must be above 0, since 0 yields
     * step -1.
     */
    static int drawScaledFrame(int index, int progress, int x, int y, int transform) {
        Image images[] = imageFrames[index];
        int length = images.length;
        if (progress > 4096) {
            progress = 4096;
        }
        int step = length * progress - 1 >> 12;
        int offset = step << 1;
        byte offsets[] = scaledOffsets[index];
        int drawX = x + offsets[offset];
        int drawY = y + offsets[offset + 1];
        Image image = images[step];
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.flipTransforms[transform], drawX, drawY, 0);
        return step;
    }

    /**
     * Fills only where the current clip meets the 480x320 screen. It returns early when the clip
     * lies wholly off screen, takes the clip's left and top edges when they are past 0, and trims
     * the far edges to the clip.
     */
    static void fillInClip(int x, int y, int width, int height) {
        int clipX = graphics.getClipX();
        int clipRight = clipX + graphics.getClipWidth();
        int clipY = graphics.getClipY();
        int clipBottom = clipY + graphics.getClipHeight();
        if (0 >= clipRight || 480 < clipX || 0 >= clipBottom || 320 < clipY) {
            return;
        }
        if (clipX > 0) {
            x = clipX;
            width = 480 - clipX;
        }
        if (x + width >= clipRight) {
            int excess = (x + width) - clipRight;
            width -= excess;
        }
        if (clipY > 0) {
            y = clipY;
            height = 320 - clipY;
        }
        if (y + height >= clipBottom) {
            int excess = (y + height) - clipBottom;
            height -= excess;
        }
        // The fill is issued as two halves side by side.
        graphics.fillRect(x, y, width / 2 + 1, height);
        graphics.fillRect(x + width / 2, y, width / 2, height);
    }

    /**
     * Clamps the rectangle to the 480x320 screen before filling; a rectangle wholly outside draws
     * nothing.
     */
    private static void fillRect(int x, int y, int width, int height) {
        if (x >= 480 || x + width < 0 || y >= 320 || y + height < 0) {
            return;
        }
        if (x < 0) {
            int shift = 0 - x;
            x += shift;
            width -= shift;
        }
        if (x + width >= 480) {
            int excess = (x + width) - 480;
            width -= excess;
        }
        if (y < 0) {
            int shift = 0 - y;
            y += shift;
            height -= shift;
        }
        if (y + height >= 320) {
            int excess = (y + height) - 320;
            height -= excess;
        }
        graphics.fillRect(x, y, width / 2 + 1, height);
        graphics.fillRect(x + width / 2, y, width / 2, height);
    }

    /**
     * Rejects triangles with two equal vertices, ones whose bounding box lies fully off screen,
     * and collinear ones, then draws the rest through fillTriangleOrLines.
     */
    static void fillClippedTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        int minY = Math.min(y1, Math.min(y2, y3));
        int maxY = Math.max(y1, Math.max(y2, y3));
        int minX = Math.min(x1, Math.min(x2, x3));
        int maxX = Math.max(x1, Math.max(x2, x3));
        boolean degenerate = x2 == x1 && y2 == y1;
        degenerate |= x3 == x1 && y3 == y1;
        degenerate |= x3 == x2 && y3 == y2;
        if (degenerate)
            return;
        if (maxX < 0)
            return;
        if (minX > 480)
            return;
        if (maxY < 0)
            return;
        if (minY > 320)
            return;
        // collinear points
        int cross1 = (x2 - x1) * (y3 - y1);
        int cross2 = (x3 - x1) * (y2 - y1);
        if (cross1 == cross2)
            return;
        if (!(y1 >= 0 && y2 >= 0 && y3 >= 0 &&
                y1 <= 320 && y2 <= 320 && y3 <= 320 &&
                x1 >= 0 && x2 >= 0 && x3 >= 0 &&
                x1 <= 480 && x2 <= 480 && x3 <= 480)) {
            // Bits 1, 2 and 4 mark vertex 1, 2 or 3 lying outside the left or the right edge.
            int leftOut = 0;
            int rightOut = 0;
            if (x1 < 0)
                leftOut |= 1;
            else if (x1 >= 480)
                rightOut |= 1;
            if (x2 < 0)
                leftOut |= 2;
            else if (x2 >= 480)
                rightOut |= 2;
            if (x3 < 0)
                leftOut |= 4;
            else if (x3 >= 480)
                rightOut |= 4;
            // With two vertices out (masks 3, 5, 6), each is slid along its edge toward the inside
            // vertex until it meets the edge. Mask 7 means all three are out, so nothing is drawn.
            // A single vertex out is left unchanged.
            switch (leftOut) {
                case 5:
                    y1 += ((y2 - y1) * (0 - x1)) / (x2 - x1);
                    y3 += ((y2 - y3) * (0 - x3)) / (x2 - x3);
                    x3 = 0;
                    x1 = 0;
                    break;

                case 6:
                    y2 += ((y1 - y2) * (0 - x2)) / (x1 - x2);
                    y3 += ((y1 - y3) * (0 - x3)) / (x1 - x3);
                    x3 = 0;
                    x2 = 0;
                    break;

                case 3:
                    y1 += ((y3 - y1) * (0 - x1)) / (x3 - x1);
                    y2 += ((y3 - y2) * (0 - x2)) / (x3 - x2);
                    x2 = 0;
                    x1 = 0;
                    break;

                case 7:
                    return;
            }
            // The same handling for the right edge, which clamps to column 479.
            switch (rightOut) {
                case 5:
                    y1 += ((y2 - y1) * (480 - x1 - 1)) / (x2 - x1);
                    y3 += ((y2 - y3) * (480 - x3 - 1)) / (x2 - x3);
                    x3 = 479;
                    x1 = 479;
                    break;

                case 6:
                    y2 += ((y1 - y2) * (480 - x2 - 1)) / (x1 - x2);
                    y3 += ((y1 - y3) * (480 - x3 - 1)) / (x1 - x3);
                    x3 = 479;
                    x2 = 479;
                    break;

                case 3:
                    y1 += ((y3 - y1) * (480 - x1 - 1)) / (x3 - x1);
                    y2 += ((y3 - y2) * (480 - x2 - 1)) / (x3 - x2);
                    x2 = 479;
                    x1 = 479;
                    break;

                case 7:
                    return;
            }
            // The same masks on y, against the top row and against bottom row 319.
            int topOut = 0;
            int bottomOut = 0;
            if (y1 < 0)
                topOut |= 1;
            else if (y1 >= 320)
                bottomOut |= 1;
            if (y2 < 0)
                topOut |= 2;
            else if (y2 >= 320)
                bottomOut |= 2;
            if (y3 < 0)
                topOut |= 4;
            else if (y3 >= 320)
                bottomOut |= 4;
            switch (topOut) {
                case 5:
                    x1 += ((x2 - x1) * (0 - y1)) / (y2 - y1);
                    x3 += ((x2 - x3) * (0 - y3)) / (y2 - y3);
                    y3 = 0;
                    y1 = 0;
                    break;

                case 6:
                    x2 += ((x1 - x2) * (0 - y2)) / (y1 - y2);
                    x3 += ((x1 - x3) * (0 - y3)) / (y1 - y3);
                    y3 = 0;
                    y2 = 0;
                    break;

                case 3:
                    x1 += ((x3 - x1) * (0 - y1)) / (y3 - y1);
                    x2 += ((x3 - x2) * (0 - y2)) / (y3 - y2);
                    y2 = 0;
                    y1 = 0;
                    break;

                case 7:
                    return;
            }
            switch (bottomOut) {
                case 5:
                    x1 += ((x2 - x1) * (320 - y1 - 1)) / (y2 - y1);
                    x3 += ((x2 - x3) * (320 - y3 - 1)) / (y2 - y3);
                    y3 = 319;
                    y1 = 319;
                    break;

                case 6:
                    x2 += ((x1 - x2) * (320 - y2 - 1)) / (y1 - y2);
                    x3 += ((x1 - x3) * (320 - y3 - 1)) / (y1 - y3);
                    y3 = 319;
                    y2 = 319;
                    break;

                case 3:
                    x1 += ((x3 - x1) * (320 - y1 - 1)) / (y3 - y1);
                    x2 += ((x3 - x2) * (320 - y2 - 1)) / (y3 - y2);
                    y2 = 319;
                    y1 = 319;
                    break;

                case 7:
                    return;
            }
            fillTriangleOrLines(x1, y1, x2, y2, x3, y3);
        } else {
            fillTriangleOrLines(x1, y1, x2, y2, x3, y3);
        }
    }

    // small triangles are drawn as a fan of lines towards the third point
    private static void fillTriangleOrLines(int x1, int y1, int x2, int y2, int x3, int y3) {
        int minX = Math.min(x1, Math.min(x2, x3));
        int maxX = Math.max(x1, Math.max(x2, x3));
        int minY = Math.min(y1, Math.min(y2, y3));
        int maxY = Math.max(y1, Math.max(y2, y3));
        int width = maxX - minX;
        int height = maxY - minY;
        if (width >= 6 && height >= 6 && width * height >= 36) {
            graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
            return;
        }
        int dx = x1 <= x2 ? x2 - x1 : x1 - x2;
        int dy = y1 <= y2 ? y2 - y1 : y1 - y2;
        int step = 0;
        int offsetX = 0;
        // When vertices 1 and 2 coincide there is no edge to walk, so a single line is drawn.
        if (dx == 0 && dy == 0) {
            graphics.drawLine(x1, y1, x3, y3);
            return;
        }
        if (dx > dy) {
            for (step = 0; step <= dx; step++) {
                offsetX = x1 < x2 ? step : -step;
                int offsetY = x1 < x2 ? step * (y1 - y2) / (x1 - x2) : -step * (y1 - y2) / (x1 - x2);
                graphics.drawLine(offsetX + x1, y1 + offsetY, x3, y3);
            }

        } else {
            for (step = 0; step <= dy; step++) {
                offsetX = y1 < y2 ? step * (x1 - x2) / (y1 - y2) : -step * (x1 - x2) / (y1 - y2);
                int offsetY = y1 < y2 ? step : -step;
                graphics.drawLine(x1 + offsetX, y1 + offsetY, x3, y3);
            }

        }
    }

    /**
     * Writes the decimal form of value at the end of numberBuffer, optionally with text taken from
     * SoundBank, and draws it with drawBytes.
     */
    private static int drawNumber(int value, int textId, int unused, int font, int x, int y, int anchor) {
        int decimalPos = 0;
        int digits = 0;
        int negative = 0;
        if (value < 0) {
            value = -value;
            negative = 1;
        }
        // the number is written right to left into the end of the buffer
        int pos = numberBuffer.length - 1;
        // Any other non-negative text id is placed as a suffix after the digits.
        if (textId >= 0 && textId != 111 && textId != 278) {
            byte suffix[] = SoundBank.getTextBytes(textId);
            int length = suffix.length;
            pos -= length;
            System.arraycopy(suffix, 0, numberBuffer, pos + 1, length);
        }
        // At least one digit is always written, so 0 prints as 0. The loop also stops once the
        // buffer is full, which drops the higher digits.
        do {
            digits++;
            numberBuffer[pos--] = (byte) ((value % 10) + 48);
            value /= 10;
            if (decimalPos == digits)
                numberBuffer[pos--] = 46;
            // Ids 111 and 278 group digits with a space every three, so 1234567 becomes 1 234 567.
            if (value > 0 && (textId == 278 || textId == 111) && digits % 3 == 0)
                numberBuffer[pos--] = 32;
        } while (pos >= 0 && value > 0);
        // For those two ids the text goes before the digits instead, and any minus sign goes
        // before that text.
        if (textId == 111 || textId == 278) {
            byte prefix[] = SoundBank.getTextBytes(textId);
            int length = prefix.length;
            pos -= length;
            System.arraycopy(prefix, 0, numberBuffer, pos + 1, length);
        }
        if (negative != 0 && pos >= 0) {
            numberBuffer[pos--] = 45;
        }
        numberStart = pos + 1;
        numberEnd = numberBuffer.length;
        // lineStart and lineEnd bound the drawing to the written part of the buffer; they are
        // reset to -1 afterwards.
        Sprite.lineStart = numberStart;
        Sprite.lineEnd = numberEnd;
        drawBytes(numberBuffer, font, x, y, anchor);
        Sprite.lineStart = -1;
        Sprite.lineEnd = -1;
        // The returned width is Sprite.textWidth as it stands after drawText.
        return Sprite.textWidth;
    }

/*
 * Holds the game's shared static state and the helpers that act on it. Text is wrapped and drawn
 * through the fonts array onto the shared graphics target. Progress is packed into one
 * fixed-layout record in the "a4" record store and unpacked again. Level progress is queried and
 * updated through small numeric codes. Collisions feed points, a fill meter and event flags.
 * Vehicle stats, level data, the character map and fonts are read in a fixed field order from
 * SoundBank entries. initCharMap has to run before loadFont, because each font takes the charMap
 * and fontSpacing arrays that exist at that moment.
 */


    // Returns the index at which a line starting at start has to be broken to fit maxWidth
    private static int findLineEnd(String text, int font, int start, int maxWidth) {
        // Walks word by word. A word is measured only when a space or the end of the line closes
        // it, and breakPos remembers the last break that still fit.
        int pos = start;
        int length = text.length();
        int inWord = 1;
        int width = 0;
        int breakPos = pos;
        int wordStart = pos;
        // Spaces alone can push width past maxWidth; the loop then ends and the last fitting break
        // is returned.
        while (width < maxWidth) {
            // "\" followed by a digit is an escape sequence
            if (pos + 1 < length && text.charAt(pos) == '\\' && text.charAt(pos + 1) >= '0' && text.charAt(pos + 1) <= '9') {
                // An escape ends the line at its own position, so the caller sees end == start
                // when the escape opens a line. Only an escape at index 0 is stepped over here.
                if (pos != 0) {
                    return pos;
                }
                pos += 2;
            }
            if (pos != length && text.charAt(pos) != '\n') {
                // On reaching a space, the word is closed without advancing pos. The next pass,
                // now outside the word, adds the space width and moves on.
                if (inWord != 0) {
                    if (text.charAt(pos) == ' ') {
                        fontSprites[font].measureText(text, wordStart, pos);
                        if ((width += Sprite.textWidth) >= maxWidth) {
                            // If no earlier break exists, a word too wide for the line still
                            // breaks at its own end, so the line is never empty.
                            if (breakPos == start) {
                                breakPos = pos;
                            }
                            return breakPos;
                        }
                        breakPos = pos;
                        inWord = 0;
                        continue;
                    }
                    pos++;
                    continue;
                }
                // Between words, each space adds spacing[3]. The first non-space starts a new word
                // without advancing pos.
                if (text.charAt(pos) == ' ') {
                    width += fontSprites[font].spacing[3];
                    pos++;
                    continue;
                }
                wordStart = pos;
                inWord = 1;
                continue;
            }
            // End of text or a newline: the last word is measured. For example, with maxWidth 50,
            // word widths 20 and 20 and a space of 4, "ab cd" totals 44, so the break goes at
            // index 5, the length.
            if (inWord != 0) {
                fontSprites[font].measureText(text, wordStart, pos);
                width += Sprite.textWidth;
            }
            if (width < maxWidth || breakPos == start) {
                breakPos = pos;
            }
            return breakPos;
        }
        return breakPos;
    }

    static final byte[] wrapText(byte[] text, int font, int maxWidth) {
        try {
            // Decodes UTF-8, wraps, and re-encodes. Any failure yields null rather than throwing.
            return wrapText(new String(text, "UTF-8"), font, maxWidth).getBytes("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    // Inserts line breaks so that every line fits maxWidth
    static final String wrapText(String text, int font, int maxWidth) {
        // result is edited in place as breaks are chosen, so findLineEnd always scans the text
        // with earlier breaks already inserted.
        int start = 0;
        String result = new String(text);
        while (start < result.length()) {
            int end;
            // An escape at the start of a line gives end == start; stepping start by one moves the
            // scan past the backslash.
            if ((end = findLineEnd(result, font, start, maxWidth)) == start && result.charAt(end) == '\\') {
                start++;
                continue;
            }
            // When no progress is possible, for example maxWidth of zero or less, the rest is kept
            // as one line and the loop ends.
            if (end == start && result.charAt(end) != '\n') {
                end = result.length();
            }
            if (end < result.length()) {
                // A break that lands on a backslash gets a newline in front of it. end is moved
                // past the inserted character so the next line starts after it.
                if (result.charAt(end) == '\\') {
                    result = new StringBuffer().append(result.substring(0, end)).append('\n').append('\\')
                            .append(result.substring(end + 1)).toString();
                    end++;
                } else {
                    // Otherwise the break character (a space or a newline) is replaced by a
                    // newline, which keeps the length unchanged.
                    result = new StringBuffer().append(result.substring(0, end)).append('\n').append(result.substring(end + 1))
                            .toString();
                }
            }
            start = end + 1;
        }
        return result;
    }

    static final void drawText(int textId, int font, int x, int y, int anchor) {
        fontSprites[font].drawText(graphics, SoundBank.getString(textId), x, y, anchor, false);
    }

    private static void drawTextEntry(int textId, int font, int x, int y, int anchor, boolean flag) {
        fontSprites[font].drawText(graphics, SoundBank.getString(textId), x, y, anchor, false);
    }

    static final void drawString(String text, int font, int x, int y, int anchor) {
        fontSprites[font].drawText(graphics, text, x, y, anchor, false);
    }

    private static void drawDefaultFont(String text, int font, int x, int y, int anchor, boolean flag) {
        fontSprites[0].drawText(graphics, text, x, y, anchor, false);
    }

    /**
     * Decoding failures are swallowed, so nothing is drawn for invalid bytes.
     */
    static final void drawBytes(byte[] text, int font, int x, int y, int anchor) {
        try {
            fontSprites[font].drawText(graphics, new String(text, "UTF-8"), x, y, anchor, false);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Returns whatever drawWrappedText returns, or 0 if decoding fails.
     */
    static final int drawWrappedBytes(byte[] text, int font, int x, int y, int anchor) {
        try {
            return fontSprites[font].drawWrappedText(graphics, new String(text, "UTF-8"), x, y, anchor);
        } catch (Exception e) {
            return 0;
        }
    }

    static final int drawWrappedString(String text, int font, int x, int y, int anchor) {
        return fontSprites[font].drawWrappedText(graphics, text, x, y, anchor);
    }

    static boolean save() throws RecordStoreException {
        // The buffer starts zero-filled, so an absent name is stored as length 0, which load reads
        // back as an empty name.
        byte[] data = new byte[SaveLayout.size];
        RecordStore store = RecordStore.openRecordStore("a4", true);
        // Version byte; load restores the fields only when this is 1.
        data[0] = 1;
        data[1] = (byte) difficulty;
        data[2] = (byte) (metricUnits ? 1 : 0);
        data[7] = (byte) selectedLevel;
        data[3] = (byte) (introDone ? 1 : 0);
        data[4] = (byte) (musicEnabled ? 1 : 0);
        data[5] = (byte) (effectsEnabled ? 1 : 0);
        data[6] = (byte) (messageShown ? 1 : 0);
        data[8] = (byte) (moreGamesUnseen ? 1 : 0);
        for (int i = 0; i < bestPlaces.length; i++) {
            System.arraycopy(bestPlaces[i], 0, data, 9 + i * 5, 5);
        }
        for (int i = 0; i < bestScores.length; i++) {
            for (int j = 0; j < bestScores[i].length; j++) {
                // Shift binds looser than addition, so the offset is 39 + (i*rowLength + j)*4. For
                // example, i=1, j=2 with rows of 3 gives 39 + 20 = byte 59, written high byte
                // first.
                data[39 + (i * bestScores[i].length + j << 2)] = (byte) (bestScores[i][j] >> 24);
                data[39 + (i * bestScores[i].length + j << 2) + 1] = (byte) (bestScores[i][j] >>> 16);
                data[39 + (i * bestScores[i].length + j << 2) + 2] = (byte) (bestScores[i][j] >>> 8);
                data[39 + (i * bestScores[i].length + j << 2) + 3] = (byte) bestScores[i][j];
            }
        }
        for (int i = 0; i < carModelCount; i++) {
            System.arraycopy(installedVariants[i], 0, data, 159 + i * 9, 9);
        }
        for (int i = 0; i < 9; i++) {
            System.arraycopy(partStates[i], 0, data, SaveLayout.slotsOffset + (i << 2), 4);
        }
        for (int i = 0; i < levelStates.length; i++) {
            System.arraycopy(levelStates[i], 0, data, SaveLayout.statesOffset + i * levelStates[i].length, levelStates[i].length);
        }
        System.arraycopy(carStates, 0, data, SaveLayout.valuesOffset, SaveLayout.valuesLength);
        data[SaveLayout.totalOffset] = (byte) (totalValue >> 24);
        data[SaveLayout.totalOffset + 1] = (byte) (totalValue >>> 16);
        data[SaveLayout.totalOffset + 2] = (byte) (totalValue >>> 8);
        data[SaveLayout.totalOffset + 3] = (byte) totalValue;
        data[SaveLayout.moneyOffset] = (byte) (coins >> 24);
        data[SaveLayout.moneyOffset + 1] = (byte) (coins >>> 16);
        data[SaveLayout.moneyOffset + 2] = (byte) (coins >>> 8);
        data[SaveLayout.moneyOffset + 3] = (byte) coins;
        data[SaveLayout.bestOffset] = (byte) (coinsSpent >> 24);
        data[SaveLayout.bestOffset + 1] = (byte) (coinsSpent >>> 16);
        data[SaveLayout.bestOffset + 2] = (byte) (coinsSpent >>> 8);
        data[SaveLayout.bestOffset + 3] = (byte) coinsSpent;
        data[SaveLayout.pointsOffset] = (byte) (totalScore >> 24);
        data[SaveLayout.pointsOffset + 1] = (byte) (totalScore >>> 16);
        data[SaveLayout.pointsOffset + 2] = (byte) (totalScore >>> 8);
        data[SaveLayout.pointsOffset + 3] = (byte) totalScore;
        if (playerName != null && playerName.length() > 0) {
            data[SaveLayout.nameOffset] = (byte) playerName.length();
            // getBytes uses the platform default encoding, and playerName.length() bytes of it are
            // copied after the length byte.
            System.arraycopy(playerName.getBytes(), 0, data, SaveLayout.nameOffset + 1, playerName.length());
        }
        System.arraycopy(configBytes, 0, data, SaveLayout.codeOffset, 4);
        data[SaveLayout.flagOffset] = (byte) (hasRaced ? 1 : 0);
        // An existing store always keeps its data in record 1, which is overwritten here.
        if (store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
            return true;
        }
        // First save: the buffer was already filled, so the reset changes only the in-memory state
        // before record 1 is created.
        resetRecords();
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
        return false;
    }

    /**
     * save() for callers that go on whatever happens to the record store.
     */
    static void saveGame() {
        try {
            save();
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Puts the options back to the values initGame starts with: music, effects and km/h on.
     */
    private static void initDefaults() {
        musicEnabled = true;
        effectsEnabled = true;
        metricUnits = true;
    }

    private static boolean load() throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore("a4", true);
        byte[] data = null;
        if (store.getNumRecords() > 0) {
            data = store.getRecord(1);
        }
        store.closeRecordStore();
        // Cleared first, so knownUnlocks is never left from an earlier load.
        knownUnlocks = new boolean[10];
        for (int i = 0; i < 10; i++) {
            knownUnlocks[i] = false;
        }
        // A record of the wrong size, or no record at all, is treated as missing. Defaults are
        // then restored and written back through save().
        if (data != null && data.length == SaveLayout.size) {
            // With another version byte the stored fields are ignored and the current values stay,
            // yet the record still counts as loaded.
            if (data[0] == 1) {
                difficulty = data[1];
                metricUnits = data[2] != 0;
                introDone = data[3] != 0;
                musicEnabled = data[4] != 0;
                effectsEnabled = data[5] != 0;
                messageShown = data[6] != 0;
                selectedLevel = data[7];
                moreGamesUnseen = data[8] != 0;
                for (int i = 0; i < bestPlaces.length; i++) {
                    System.arraycopy(data, 9 + i * 5, bestPlaces[i], 0, 5);
                }
                for (int i = 0; i < bestScores.length; i++) {
                    for (int j = 0; j < bestScores[i].length; j++) {
                        // Each byte is masked with 0xff so a negative byte does not sign-extend
                        // over the higher bytes; bytes FF FF FF FF decode to -1.
                        bestScores[i][j] = (data[39 + (i * bestScores[i].length + j << 2)] & 0xff) << 24
                                | (data[39 + (i * bestScores[i].length + j << 2) + 1] & 0xff) << 16
                                | (data[39 + (i * bestScores[i].length + j << 2) + 2] & 0xff) << 8
                                | data[39 + (i * bestScores[i].length + j << 2) + 3] & 0xff;
                    }
                }
                for (int i = 0; i < carModelCount; i++) {
                    System.arraycopy(data, 159 + i * 9, installedVariants[i], 0, 9);
                }
                for (int i = 0; i < 9; i++) {
                    System.arraycopy(data, SaveLayout.slotsOffset + (i << 2), partStates[i], 0, 4);
                }
                for (int i = 0; i < levelStates.length; i++) {
                    System.arraycopy(data, SaveLayout.statesOffset + i * levelStates[i].length, levelStates[i], 0, levelStates[i].length);
                }
                System.arraycopy(data, SaveLayout.valuesOffset, carStates, 0, SaveLayout.valuesLength);
                totalValue = (data[SaveLayout.totalOffset] & 0xff) << 24 | (data[SaveLayout.totalOffset + 1] & 0xff) << 16
                        | (data[SaveLayout.totalOffset + 2] & 0xff) << 8 | data[SaveLayout.totalOffset + 3] & 0xff;
                coins = (data[SaveLayout.moneyOffset] & 0xff) << 24 | (data[SaveLayout.moneyOffset + 1] & 0xff) << 16
                        | (data[SaveLayout.moneyOffset + 2] & 0xff) << 8 | data[SaveLayout.moneyOffset + 3] & 0xff;
                coinsSpent = (data[SaveLayout.bestOffset] & 0xff) << 24 | (data[SaveLayout.bestOffset + 1] & 0xff) << 16
                        | (data[SaveLayout.bestOffset + 2] & 0xff) << 8 | data[SaveLayout.bestOffset + 3] & 0xff;
                totalScore = (data[SaveLayout.pointsOffset] & 0xff) << 24 | (data[SaveLayout.pointsOffset + 1] & 0xff) << 16
                        | (data[SaveLayout.pointsOffset + 2] & 0xff) << 8 | data[SaveLayout.pointsOffset + 3] & 0xff;
                byte nameLength = data[SaveLayout.nameOffset];
                byte[] nameBytes = new byte[nameLength];
                System.arraycopy(data, SaveLayout.nameOffset + 1, nameBytes, 0, nameLength);
                // Decoded with the platform default encoding, matching the encoding save used.
                playerName = new String(nameBytes);
                System.arraycopy(data, SaveLayout.codeOffset, configBytes, 0, 4);
                hasRaced = data[SaveLayout.flagOffset] != 0;
            }
            knownUnlocks = new boolean[10];
            for (int i = 0; i < 10; i++) {
                // Unlock flags come from GarageScreen, not from the record.
                knownUnlocks[i] = GarageScreen.isUnlocked(i);
            }
            return true;
        }
        resetRecords();
        save();
        return false;
    }

    static int getLevelState(int row, int col, byte query) {
        // Queries 0, 1, 2 and 11 return 1 or 0 as a flag; query 8 returns a rating and any other
        // query returns 0.
        switch (query) {
            case 0:
                if (levelStates[row][col] == 0) {
                    return 1;
                }
                return 0;
            case 1:
                if (levelStates[row][col] == 1) {
                    return 1;
                }
                return 0;
            case 2:
                if (levelStates[row][col] >= 2) {
                    return 1;
                }
                return 0;
            case 8:
                {
                    int rating;
                    // Rating is the state minus 2, but states above 10 return state minus 10. For
                    // example, 5 gives 3, 10 gives 8, 13 gives 3, and 0 or 1 give 0.
                    if ((rating = levelStates[row][col] - 2) < 0) {
                        return 0;
                    }
                    int extra;
                    if ((extra = levelStates[row][col] - 10) > 0) {
                        return extra;
                    }
                    return rating;
                }
            case 11:
                if (levelStates[row][col] >= 11) {
                    return 1;
                }
                return 0;
            default:
                return 0;
        }
    }

    static void setLevelState(int row, int col, byte state, byte value, boolean force) {
        // A state below 8 is written as given, but unless forced it never demotes a level already
        // at 2 or higher.
        if (state < 8) {
            if (force || levelStates[row][col] < 2) {
                levelStates[row][col] = state;
                return;
            }
        } else {
            // Otherwise value, not state, is stored, and only as an increase unless forced. With a
            // current value of 5, a value of 4 is ignored and 7 is kept.
            byte newValue = value;
            if (force || levelStates[row][col] < newValue) {
                levelStates[row][col] = newValue;
            }
        }
    }

    // Restores the default progress
    private static void resetRecords() {
        for (int i = 0; i < bestPlaces.length; i++) {
            // bestScores is cleared with the bounds of bestPlaces, so its rows must be at least
            // as long.
            for (int j = 0; j < bestPlaces[i].length; j++) {
                bestPlaces[i][j] = -1;
                bestScores[i][j] = -1;
            }
        }
        for (int i = 0; i < carStates.length; i++) {
            // Requires carModels to have at least as many rows as carStates.
            carStates[i] = (byte) carModels[i][6];
        }
        for (int i = 0; i < levelStates.length; i++) {
            for (int j = 0; j < levelStates[i].length; j++) {
                setLevelState(i, j, (byte) 0, (byte) 0, true);
            }
        }
        for (int i = 0; i < partStates.length; i++) {
            for (int j = 0; j < partStates[i].length; j++) {
                // Rows 0 and 1, and column 0 of every row, start at 2; every other entry starts at
                // 0.
                if (i != 0 && i != 1 && j != 0) {
                    partStates[i][j] = 0;
                } else {
                    partStates[i][j] = 2;
                }
            }
        }
        // Runs after the forced clear, so levels (0,0) and (0,1) end in state 1 and every other
        // level stays 0.
        for (int i = 0; i < 2; i++) {
            setLevelState(0, i, (byte) 1, (byte) 0, true);
        }
    }

    private static void addPoints(int type, int meterGain, int totalIndex, int countIndex, boolean bonus) {
        // Every award sets bit 0x80000, extends starPoints and adds the value to
        // counts[totalIndex]. countIndex is counted only when it is zero or more.
        int value = POINTS[type];
        // * binds tighter than >>, so the gain is meterGain*rate/4096. At rate 4096, a
        // gain of 1536 adds 1536, and the result is capped at 4096.
        if ((energy += meterGain * rate >> 12) > 4096) {
            energy = 4096;
        }
        hudDirtyFlags |= 0x80000;
        // Bonus points go to bonusScore and restart bonusTimer at 8192; other points go to raceScore
        // and set bit 0x40.
        if (bonus) {
            bonusScore += value;
            bonusTimer = 8192;
        } else {
            hudDirtyFlags |= 0x40;
            raceScore += value;
        }
        starPoints += 15;
        counts[totalIndex] += value;
        if (countIndex >= 0) {
            counts[countIndex]++;
        }
    }

    // Draws the rising "+points" popup
    static void drawPopup(int x, int y) {
        for (int i = 0; i < 1; i++) {
            if (popupTimers[0] > 0) {
                // Lift grows from 0 to 30 pixels as the timer falls from 4096; a timer of 2048
                // lifts the text by 15.
                int offset = (4096 - popupTimers[0]) * 30 / 4096;
                fontSprites[1].paletteIndex = 0;
                // Anchor 17 is Graphics.HCENTER | Graphics.TOP. The colour of font 1 is set to 0
                // just before drawing.
                drawString(new StringBuffer().append("+").append(POINTS[popupPointTypes[0]]).toString(), 1, x, y - offset, 17);
                popupTimers[0] -= frameDelta;
            }
        }
    }

    static void awardEvent(int event) {
        // Maps each event to a point type, meter gain and counter pair. Event 1 is the only bonus
        // award, and unknown events award nothing.
        switch (event) {
            case 0:
                addPoints(2, 10, 3, 4, false);
                break;
            case 1:
                addPoints(3, 16, 3, 4, true);
                break;
            case 2:
                addPoints(1, 0, 3, 4, false);
                break;
            case 3:
                addPoints(0, 1536, 1, 2, false);
                break;
            case 4:
                addPoints(4, 0, 7, 8, false);
                break;
            default:
                break;
        }
        if (energy > 4096) {
            energy = 4096;
        }
        // The message is shown for every event, including unknown ones; its id is the event number
        // plus 92.
        actionCooldown = 50;
        awardMessageId = event + 92;
    }

    static void onCollision(BallPhysics ball, int side) {
        // Side 0 in mode 1 flags 0x10 for any ball and counts hits only from type-1 balls. A
        // type-1 ball at side 0 then awards event 3.
        if (side == 0) {
            if (gameMode == 1) {
                if (ball.type == 1) {
                    kills++;
                }
                hudDirtyFlags |= 0x10;
            }
            if (ball.type == 1) {
                awardEvent(3);
                return;
            }
        } else if (ball.type == 2) {
            awardEvent(2);
        }
    }

    private static int loadVehicle(int id, BallPhysics ball) {
        int result = -1;
        try {
            // Fields are read in a fixed order that has to match the stored entry. Any exception
            // stops reading silently and leaves the ball partly filled.
            SoundBank.openPack("/6");
            SoundBank.selectEntry(id);
            ball.init(0, 0, 0, 0);
            // The first byte is the return value, so -1 means the read failed before it.
            result = SoundBank.readByte();
            ball.enabled = SoundBank.readByte() != 0;
            ball.mass = SoundBank.readShort() << 12;
            ball.grip = SoundBank.scale(SoundBank.readShort(), 8);
            // speeds are converted from km/h
            for (int i = 0; i < 4; i++) {
                int speed = SoundBank.readShort();
                // Result in 12-bit fixed point; a stored 36 gives (36<<12)*10/36 = 40960, which is
                // 10.0.
                ball.gearSpeeds[i] = (speed << 12) * 10 / 36;
            }
            int stepCount = SoundBank.readByte();
            // Slot 0 is fixed at 0, so the table holds stepCount+1 entries.
            ball.speedSteps = new int[stepCount + 1];
            ball.speedSteps[0] = 0;
            for (int i = 0; i < stepCount; i++) {
                int speed = SoundBank.readShort();
                ball.speedSteps[i + 1] = (speed << 12) * 10 / 36;
            }
            ball.stats = new short[12];
            // Scaled to hundredths in 12-bit fixed point: a stored 50 gives (500<<12)/1000 = 2048,
            // which is 0.5.
            int acceleration = (SoundBank.readByte() * 10 << 12) / 1000;
            ball.stats[0] = (short) acceleration;
            int braking = (SoundBank.readByte() * 10 << 12) / 1000;
            ball.stats[1] = (short) braking;
            ball.stats[2] = (short) (SoundBank.readByte() * 100);
            ball.power = ball.stats[2];
            ball.stats[4] = (short) SoundBank.readByte();
            ball.stats[5] = (short) SoundBank.readByte();
            ball.stats[6] = (short) SoundBank.readByte();
            ball.stats[7] = (short) SoundBank.readByte();
            ball.stats[8] = (short) SoundBank.readByte();
            int stat = SoundBank.readByte();
            ball.stats[9] = (short) (stat * 10);
            ball.stats[10] = (short) SoundBank.readByte();
            ball.stats[11] = (short) SoundBank.readByte();
            // Shape lists are kept only for a type-0 ball and go into the shared static
            // BallPhysics.shapes. Other balls skip the same bytes so the category byte is read at
            // the right place.
            if (ball.type == 0) {
                BallPhysics.shapes = new byte[6][];
                for (int i = 0; i < 6; i++) {
                    int shapeCount = SoundBank.readByte();
                    BallPhysics.shapes[i] = new byte[shapeCount * 3];
                    if (shapeCount > 0) {
                        SoundBank.read(BallPhysics.shapes[i], 0, shapeCount * 3);
                    }
                }
            } else {
                for (int i = 0; i < 6; i++) {
                    SoundBank.skip(SoundBank.readByte() * 3);
                }
            }
            ball.variantCount = (byte) SoundBank.readByte();
        } catch (Exception e) {}
        return result;
    }

    private static void loadCarInfo(int carRow) {
        // Reads from whatever SoundBank resource is currently open, so the caller must have opened
        // the one holding car entries.
        SoundBank.selectEntry(carModels[carRow][0]);
        partValues[carRow] = SoundBank.readByte();
        SoundBank.skip(13);
        // Skips a block whose length comes from its own count byte (count*2 + 11 bytes) and then
        // six shape lists of 3 bytes per shape, to reach the colour table.
        SoundBank.skip(SoundBank.readByte() * 2 + 11);
        for (int i = 0; i < 6; i++) {
            SoundBank.skip(SoundBank.readByte() * 3);
        }
        int colorCount = SoundBank.readByte();
        carColors[carRow] = new int[colorCount];
        for (int i = 0; i < colorCount; i++) {
            // Each colour is assembled as opaque ARGB from three bytes.
            carColors[carRow][i] = 0xff000000 | SoundBank.readByte() << 16 | (SoundBank.readByte() & 0xff) << 8 | SoundBank.readByte() & 0xff;
        }
        partSpriteIds[carRow] = (byte) SoundBank.readByte();
        carSpecs[carRow][0] = (short) SoundBank.readShort();
        carSpecs[carRow][1] = (short) SoundBank.readShort();
        carSpecs[carRow][2] = (short) SoundBank.readByte();
        carSpecs[carRow][3] = (short) SoundBank.readByte();
        int maskCount = SoundBank.readByte();
        for (int i = 0; i < maskCount; i++) {
            int slot = SoundBank.readByte();
            // Each listed slot receives a 16-bit mask, so partSlots[carRow] must have at least 9
            // entries.
            partSlots[carRow][slot] = SoundBank.readShort();
        }
        for (int i = 0; i < 9; i++) {
            // Bit 0 is forced on in all nine slots.
            partSlots[carRow][i] |= 1;
        }
        // Slot 0 always allows every colour: 3 colours give (1<<3)-1 = 7.
        partSlots[carRow][0] = (1 << colorCount) - 1;
    }

    // Builds the character lookup table and reads the font spacings
    private static void initCharMap() {
        charMap = new short[560];
        fontSpacing = new short[2][4];
        try {
            int length = charCodes.length;
            for (int i = 0; i < charMap.length; i++) {
                charMap[i] = 0;
            }
            // Each character code maps to its position in charCodes. Codes not listed map to 0,
            // and every code must be below 560.
            for (int i = 0; i < length; i++) {
                charMap[charCodes[i]] = (byte) i;
            }
            for (int i = 0; i < 2; i++) {
                // SoundBank entries 1 and 2 hold four spacings each, for fonts 0 and 1. A failure
                // leaves the remaining spacings at zero.
                SoundBank.selectEntry(i + 1);
                for (int j = 0; j < 4; j++) {
                    fontSpacing[i][j] = (short) SoundBank.readShort();
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void loadFont(int imageId, int font) {
        fontSprites[font] = null;
        // The font shares the charMap array and its own fontSpacing row rather than copies, so
        // initCharMap must have run first.
        fontSprites[font] = new Sprite();
        fontSprites[font].load(SoundBank.readEntry(imageId), 0, 0, -1);
        fontSprites[font].charMap = charMap;
        fontSprites[font].spacing = fontSpacing[font];
    }

/*
 * Reads one level's track, colour, decor, group, path and hit tables from resource pack "/2" into
 * static fields, and loads sprites and per-entry data over several calls. loadLevel reads the
 * level record in one pass and must read every field in file order, because all tables share one
 * stream position. refreshSprites later uses the decor slot tables from that load to build or mark
 * sprites. runLoadStep is a step counter that does one slice of the load per call, repeating a
 * step until its per-entry loop ends. blendColor is a stand-alone per-channel colour mix.
 */


    // Colours in the level data are stored as three bytes (R, G, B).
    private static void loadLevel(int levelIndex, int stageIndex) {
            // Reads the level header list, then the selected level's parameters, colours and
            // tables, then the segment tables of the chosen track, all from one sequential stream;
            // skip counts must match the file layout exactly.
            try
            {
                   // Opens the pack and moves to entry levelIndex; the stream stays open until
                   // close at the end of the method.
                   SoundBank.openPack("/2");
                    SoundBank.selectEntry(levelIndex);
                    // Number of sub-entries; only the one at position stageIndex is kept, the
                    // others are read and skipped so the stream advances past them.
                    int stageCount = SoundBank.readByte();
                    int trackIndex = 0;

                    for (int stageEntry = 0; stageEntry < stageCount; stageEntry++) {
                           SoundBank.skip(7);
                           
                           // The kept sub-entry supplies trackIndex, which selects which segment
                           // table is loaded further down.
                           if (stageEntry == stageIndex) {
                                   trackIndex = SoundBank.readByte();
                           } else {
                                   SoundBank.readByte();
                           }

                           SoundBank.skip(38);
                           // Skips a counted block of five-byte records, whose count is read from
                           // the stream first.
                           SoundBank.skip(SoundBank.readByte() * 5);
                           
                           int arrayLen = SoundBank.readShort();

                           if (stageEntry == stageIndex) {
                                   roadsideCodes = new short[arrayLen];

                                   for (int arrayPos = 0; arrayPos < arrayLen; arrayPos++) {
                                           short environmentId = (short) SoundBank.readShort();
                                           roadsideCodes[arrayPos] = environmentId;
                                   }
                           } else {
                                   // Each value is a two-byte short, so arrayLen entries take
                                   // arrayLen << 1 bytes.
                                   SoundBank.skip(arrayLen << 1);
                           }
                   }

                    levelParams = new int[7];
                    levelParams[0] = SoundBank.readByte();
                    levelParams[1] = SoundBank.readByte();
                   skyBandBaseY = SoundBank.readByte();
                   // The stored byte is offset by -20, so a stored 20 gives skyImageBaseY 0.
                   skyImageBaseY = -20 + SoundBank.readByte();
                   depthA = SoundBank.readByte();
                   depthB = SoundBank.readByte();
                   
                   // Both branches read the same six bytes so the stream stays aligned; when
                   // compactMode is set the read colours are replaced by fixed values.
                   if (!compactMode) {
                           bgColor = ((0xff) << 24) | (((int) SoundBank.readByte()) << 16) | ((((int) SoundBank.readByte()) & 0xFF) << 8) | (((int) SoundBank.readByte()) & 0xFF);
                           farColor = ((0xff) << 24) | (((int) SoundBank.readByte()) << 16) | ((((int) SoundBank.readByte()) & 0xFF) << 8) | (((int) SoundBank.readByte()) & 0xFF);
                   } else {
                           bgColor = ((0xff) << 24) | (((int) SoundBank.readByte()) << 16) | ((((int) SoundBank.readByte()) & 0xFF) << 8) | (((int) SoundBank.readByte()) & 0xFF);
                           farColor = ((0xff) << 24) | (((int) SoundBank.readByte()) << 16) | ((((int) SoundBank.readByte()) & 0xFF) << 8) | (((int) SoundBank.readByte()) & 0xFF);
                           bgColor = -15641727;
                           farColor = -15241299;
                   }

                   farFogColor = ((0xff) << 24) | (((int) SoundBank.readByte()) << 16) | ((((int) SoundBank.readByte()) & 0xFF) << 8) | (((int) SoundBank.readByte()) & 0xFF);
                   fadeTo = ((0xff) << 24) | (((int) SoundBank.readByte()) << 16) | ((((int) SoundBank.readByte()) & 0xFF) << 8) | (((int) SoundBank.readByte()) & 0xFF);
                   hazeColor = ((0xff) << 24) | (((int) SoundBank.readByte()) << 16) | ((((int) SoundBank.readByte()) & 0xFF) << 8) | (((int) SoundBank.readByte()) & 0xFF);
                   fogStart = SoundBank.readShort();
                   levelParams[2] = SoundBank.readByte();
                   levelParams[3] = SoundBank.readByte();
                   levelParams[4] = SoundBank.readShort();
                   levelParams[5] = SoundBank.readShort();
                   levelParams[6] = SoundBank.readShort();
                   rumbleColorA = ((0xff) << 24) | (((int) SoundBank.readByte()) << 16) | ((((int) SoundBank.readByte()) & 0xFF) << 8) | (((int) SoundBank.readByte()) & 0xFF);
                   rumbleColorB = ((0xff) << 24) | (((int) SoundBank.readByte()) << 16) | ((((int) SoundBank.readByte()) & 0xFF) << 8) | (((int) SoundBank.readByte()) & 0xFF);
                   // Three bytes read only to advance the stream.
                   SoundBank.readByte();
                   SoundBank.readByte();
                   SoundBank.readByte();
                   halfRoadWidth = SoundBank.readShort();
                   mapHeight = SoundBank.readShort();
                   markerColorA = ((0xff) << 24) | (((int) SoundBank.readByte()) << 16) | ((((int) SoundBank.readByte()) & 0xFF) << 8) | (((int) SoundBank.readByte()) & 0xFF);
                   markerColorB = ((0xff) << 24) | (((int) SoundBank.readByte()) << 16) | ((((int) SoundBank.readByte()) & 0xFF) << 8) | (((int) SoundBank.readByte()) & 0xFF);
                   // layer count in bits 4-6, layer mask in the low 4 bits
                   byte layerData = (byte) SoundBank.readByte();
                   laneCount = (byte) ((layerData & 0x70) >> 4);
                   laneMask = (byte) (layerData & 0xF);
                   // Example: halfRoadWidth 300 and laneCount 3 give 600 / 3 = 200; a laneCount of 0
                   // makes this division throw, which the outer catch turns into a return with the
                   // remaining fields unread.
                   laneWidth = (halfRoadWidth << 1) / laneCount;
                   // Counts set bits of laneMask below laneCount; for a packed byte 0x35,
                   // laneCount is 3, laneMask is 5 (bits 0 and 2), so activeLanes ends at 2.
                   activeLanes = 0;

                    for (int laneBit = 0; laneBit < laneCount; laneBit++) {
                           if (((laneMask >> laneBit) & 1) == 1) {
                                   activeLanes++;
                           }
                   }

                   accentColor = ((0xff) << 24) | (((int) SoundBank.readByte()) << 16) | ((((int) SoundBank.readByte()) & 0xFF) << 8) | (((int) SoundBank.readByte()) & 0xFF);
                   glowColor = ((0xff) << 24) | (((int) SoundBank.readByte()) << 16) | ((((int) SoundBank.readByte()) & 0xFF) << 8) | (((int) SoundBank.readByte()) & 0xFF);
                   // One byte read only to advance the stream.
                   SoundBank.readByte();
                   overheadSideColor = ((0xff) << 24) | (((int) SoundBank.readByte()) << 16) | ((((int) SoundBank.readByte()) & 0xFF) << 8) | (((int) SoundBank.readByte()) & 0xFF);
                   overheadTopColor = ((0xff) << 24) | (((int) SoundBank.readByte()) << 16) | ((((int) SoundBank.readByte()) & 0xFF) << 8) | (((int) SoundBank.readByte()) & 0xFF);
                   overheadSideColorOdd = ((0xff) << 24) | (((int) SoundBank.readByte()) << 16) | ((((int) SoundBank.readByte()) & 0xFF) << 8) | (((int) SoundBank.readByte()) & 0xFF);
                   overheadTopColorOdd = ((0xff) << 24) | (((int) SoundBank.readByte()) << 16) | ((((int) SoundBank.readByte()) & 0xFF) << 8) | (((int) SoundBank.readByte()) & 0xFF);
                   pillarColor = ((0xff) << 24) | (((int) SoundBank.readByte()) << 16) | ((((int) SoundBank.readByte()) & 0xFF) << 8) | (((int) SoundBank.readByte()) & 0xFF);
                   overheadHeight = SoundBank.readShort();
                   lintelHeight = SoundBank.readShort();
                   pillarWidthFactor = SoundBank.readShort();
                   wallColorA = ((0xff) << 24) | (((int) SoundBank.readByte()) << 16) | ((((int) SoundBank.readByte()) & 0xFF) << 8) | (((int) SoundBank.readByte()) & 0xFF);
                   wallColorB = ((0xff) << 24) | (((int) SoundBank.readByte()) << 16) | ((((int) SoundBank.readByte()) & 0xFF) << 8) | (((int) SoundBank.readByte()) & 0xFF);
                   wallGap = SoundBank.readShort();
                   wallShade = SoundBank.readByte();
                   wallDarkShade = SoundBank.readByte();
                   wallLightShade = SoundBank.readByte();

                    // A count of 0 reads no records and clears the three decor arrays.
                    if ((blockCount = SoundBank.readByte()) != 0) {
                           blockColors = new int[blockCount];
                           blockWidths = new short[blockCount];
                           blockHeights = new short[blockCount];
                           
                           for (int blockIndex = 0; blockIndex < blockCount; blockIndex++) {
                                   blockColors[blockIndex] = ((0xff) << 24) | (((int) SoundBank.readByte()) << 16) | ((((int) SoundBank.readByte()) & 0xFF) << 8) | (((int) SoundBank.readByte()) & 0xFF);
                                   blockWidths[blockIndex] = (short) SoundBank.readShort();
                                   blockHeights[blockIndex] = (short) SoundBank.readShort();
                           }
                   } else {
                           blockColors = null;
                           blockWidths = null;
                           blockHeights = null;
                   }

                   int decorEnd;
                   
                    // decorEnd is still used after this block to size imageFrames and scaledOffsets,
                    // so a count of 0 or less gives them 10 rows; the sideObjects and sideObjectOffsets
                    // arrays from an earlier load are then kept.
                    if ((decorEnd = SoundBank.readShort()) > 0) {
                           objectPositions = new int[decorEnd];
                           objectSegments = new int[decorEnd];
                           sideObjects = new short[decorEnd][];
                           sideObjectOffsets = new short[decorEnd][];
                           
                           for (int decorSlot = 0; decorSlot < decorEnd; decorSlot++) {
                                   int spriteA;
                                   int spriteB;
                                   int spriteC;
                                   int spriteD;
                                   // 255 marks an unused slot
                                   int decorA = (spriteA = SoundBank.readByte()) == 255 ? -1 : spriteA;
                                   int decorB = (spriteB = SoundBank.readByte()) == 255 ? -1 : spriteB;
                                   int decorC = (spriteC = SoundBank.readByte()) == 255 ? -1 : spriteC;
                                   int decorD = (spriteD = SoundBank.readByte()) == 255 ? -1 : spriteD;

                                   // A slot gets an id pair only when both bytes are used; if
                                   // either is 255 its entry stays null, yet both offsets are
                                   // still read below.
                                   if (decorA >= 0 && decorB >= 0) {
                                           sideObjects[decorSlot] = new short[2];
                                           sideObjects[decorSlot][0] = (short) decorA;
                                           sideObjects[decorSlot][1] = (short) decorB;
                                   }

                                   if (decorC >= 0 && decorD >= 0) {
                                           sideObjectOffsets[decorSlot] = new short[3];
                                           sideObjectOffsets[decorSlot][0] = (short) decorC;
                                           sideObjectOffsets[decorSlot][1] = (short) decorD;
                                           // Third element always starts at 0 here.
                                           sideObjectOffsets[decorSlot][2] = 0;
                                   }

                                   objectPositions[decorSlot] = SoundBank.readShort();
                                   objectSegments[decorSlot] = SoundBank.readShort();
                           }
                   }

                    // Each group: an optional bounds block, a part count, then parts whose field
                    // count depends on the type byte.
                    if ((groupCount = SoundBank.readShort()) > 0) {
                           groupSizes = new byte[groupCount];
                           groupParts = new short[groupCount][][];
                           propTable = new short[groupCount][];
                           
                           for (int itemIndex = 0; itemIndex < groupCount; itemIndex++) {
                                   int boundsSize;
                                   
                                   if ((boundsSize = SoundBank.readByte()) > 0) {
                                           // boundsSize counts pairs, so 2 * boundsSize shorts
                                           // follow.
                                           propTable[itemIndex] = new short[boundsSize << 1];

                                           for (int boundsIndex = 0; boundsIndex < propTable[itemIndex].length; boundsIndex++) {
                                                   propTable[itemIndex][boundsIndex] = (short) SoundBank.readShort();
                                           }
                                   }

                                   groupSizes[itemIndex] = (byte) SoundBank.readByte();
                                   groupParts[itemIndex] = new short[groupSizes[itemIndex]][];

                                   for (int partIndex = 0; partIndex < groupSizes[itemIndex]; partIndex++) {
                                           byte partType;
                                           // Type 0 holds three bytes, types 1 and 3 four shorts,
                                           // type 2 six shorts; any other type reads nothing and
                                           // leaves the part null.
                                           if ((partType = (byte) SoundBank.readByte()) == 0) {
                                                   groupParts[itemIndex][partIndex] = new short[4];
                                                   groupParts[itemIndex][partIndex][0] = (short) partType;
                                                   groupParts[itemIndex][partIndex][1] = (short) SoundBank.readByte();
                                                   groupParts[itemIndex][partIndex][2] = (short) SoundBank.readByte();
                                                   groupParts[itemIndex][partIndex][3] = (short) SoundBank.readByte();
                                           } else if (partType == 1) {
                                                   groupParts[itemIndex][partIndex] = new short[5];
                                                   groupParts[itemIndex][partIndex][0] = (short) partType;
                                                   groupParts[itemIndex][partIndex][1] = (short) SoundBank.readShort();
                                                   groupParts[itemIndex][partIndex][2] = (short) SoundBank.readShort();
                                                   groupParts[itemIndex][partIndex][3] = (short) SoundBank.readShort();
                                                   groupParts[itemIndex][partIndex][4] = (short) SoundBank.readShort();
                                           } else if (partType == 2) {
                                                   groupParts[itemIndex][partIndex] = new short[7];
                                                   groupParts[itemIndex][partIndex][0] = (short) partType;
                                                   groupParts[itemIndex][partIndex][1] = (short) SoundBank.readShort();
                                                   groupParts[itemIndex][partIndex][2] = (short) SoundBank.readShort();
                                                   groupParts[itemIndex][partIndex][3] = (short) SoundBank.readShort();
                                                   groupParts[itemIndex][partIndex][4] = (short) SoundBank.readShort();
                                                   groupParts[itemIndex][partIndex][5] = (short) SoundBank.readShort();
                                                   groupParts[itemIndex][partIndex][6] = (short) SoundBank.readShort();
                                           } else if (partType == 3) {
                                                   groupParts[itemIndex][partIndex] = new short[5];
                                                   groupParts[itemIndex][partIndex][0] = (short) partType;
                                                   groupParts[itemIndex][partIndex][1] = (short) SoundBank.readShort();
                                                   groupParts[itemIndex][partIndex][2] = (short) SoundBank.readShort();
                                                   groupParts[itemIndex][partIndex][3] = (short) SoundBank.readShort();
                                                   groupParts[itemIndex][partIndex][4] = (short) SoundBank.readShort();
                                           }
                                   }
                           }
                   }

                   if ((pathCount = SoundBank.readShort()) > 0) {
                           pathWidths = new int[pathCount];
                           pathFlags = new byte[pathCount];
                           pathColors = new int[pathCount][2];
                           
                           for (int pathIndex = 0; pathIndex < pathCount; pathIndex++) {
                                   pathWidths[pathIndex] = SoundBank.readShort();
                                   pathFlags[pathIndex] = (byte) SoundBank.readByte();

                                   for (int pathPos = 0; pathPos < 2; pathPos++) {
                                           // Three bytes per colour, with alpha forced to 0xFF as
                                           // for all colours in this method.
                                           pathColors[pathIndex][pathPos] = ((0xff) << 24) | (((int) SoundBank.readByte()) << 16) | ((((int) SoundBank.readByte()) & 0xFF) << 8) | (((int) SoundBank.readByte()) & 0xFF);
                                   }
                           }
                   }

                   if ((objectTypeCount = SoundBank.readShort()) > 0) {
                           objectTypes = new byte[objectTypeCount];
                           objectWidths = new short[objectTypeCount];
                           
                           for (int hitIndex = 0; hitIndex < objectTypeCount; hitIndex++) {
                                   objectTypes[hitIndex] = (byte) SoundBank.readByte();
                                   objectWidths[hitIndex] = (short) SoundBank.readShort();
                           }
                   }

                   // Eight fresh two-int slots on every level load, replacing any earlier ones.
                   BallPhysics.ballSlots = new int[8][];
                   
                    for (int ballIndex = 0; ballIndex < 8; ballIndex++) {
                           BallPhysics.ballSlots[ballIndex] = new int[2];
                   }

                    // One byte read only to advance the stream.
                    SoundBank.readByte();
                    
                    // skip the segment tables of the preceding tracks
                    for (int skippedTrack = 0; skippedTrack < trackIndex; skippedTrack++) {
                           // Each preceding track's table is a count followed by that many
                           // five-byte records, skipped without reading.
                           segmentCount = SoundBank.readShort();
                           SoundBank.skip(segmentCount * 5);
                   }

                   // Table of the selected track; each segment is one short here, and a second
                   // short and a byte follow in later loops.
                   segmentCount = SoundBank.readShort();
                   curvature = new int[segmentCount];
                   heights = new int[segmentCount];
                   segmentFlags = new byte[segmentCount];

                    // each segment: signed 5-bit curvature (bits 11-15), signed 5-bit height (bits 6-10), flags (bits 0-5)
                    for (int sectionIndex = 0; sectionIndex < segmentCount; sectionIndex++) {
                           int packedSegment;
                           int curvatureVal;
                           
                           // Bits 11 to 15 hold a 5-bit two's-complement value; 0xF800 gives 31,
                           // which becomes -1.
                           if ((curvatureVal = (packedSegment = SoundBank.readShort()) >> 11 & 0x1f) > 15) {
                                   curvatureVal -= 32;
                           }

                           // Scales the value by 2048 / 360 with integer division truncating
                           // toward zero: -1 gives -2048 / 360 = -5, and 3 gives 6144 / 360 = 17.
                           curvature[sectionIndex] = (curvatureVal << 11) / 360;
                           int heightVal;
                           
                           // Same signed 5-bit decoding as curvature, from bits 6 to 10.
                           if ((heightVal = (packedSegment >> 6) & 0x1f) > 15) {
                                   heightVal -= 32;
                           }

                           heights[sectionIndex] = (heightVal << 11) / 360;
                           // Low six bits of the same short.
                           segmentFlags[sectionIndex] = (byte) (packedSegment & 0x3f);
                   }

                   // One short per segment; it fills only entries of roadsideCodes still 0 from the
                   // header, so non-zero header values take priority.
                   for (int featureIndex = 0; featureIndex < segmentCount; featureIndex++) {
                           short featureData = (short) SoundBank.readShort();

                           if (roadsideCodes[featureIndex] == 0) {
                                   roadsideCodes[featureIndex] = featureData;
                           }

                           // A top nibble of 4 marks a hit reference: the low 11 bits index
                           // objectTypes, whose unsigned value indexes sideObjects; for 0x4003,
                           // objectTypes[3] selects the decor slot.
                           if ((roadsideCodes[featureIndex] & 0xf000) == 0x4000) {
                                   int hitTrigger = objectTypes[roadsideCodes[featureIndex] & 0x7ff] & 255;
                                   short triggerType = sideObjects[hitTrigger][1];

                                   // In game mode 5, hit references whose decor slot's second id
                                   // is not 1 are cleared to 0.
                                   if (gameMode == 5 && triggerType != 1) {
                                           roadsideCodes[featureIndex] = 0;
                                   }
                           }
                   }

                   segmentDrawFlags = new byte[segmentCount];
                   
                    for (int flagIndex = 0; flagIndex < segmentCount; flagIndex++) {
                           segmentDrawFlags[flagIndex] = (byte) SoundBank.readByte();
                   }

                   // Ten rows beyond decorEnd, matching the index + 10 slot that refreshSprites
                   // passes to buildScaledFrames.
                   imageFrames = new Image[decorEnd + 10][];
                   scaledOffsets = new byte[decorEnd + 10][];

                    // fullLayout is false only in game modes 2, 3 and 5.
                    if (gameMode != 5 && gameMode != 2 && gameMode != 3) {
                           fullLayout = true;
                   } else {
                           fullLayout = false;
                   }

                    // Four entries per channel, all reset to the same fixed starting values on
                    // each load.
                    camHeightTargets = new int[4];
                   focalLengthTargets = new int[4];
                   bobOffsetTargets = new int[4];
                   
                    for (int colorIndex = 0; colorIndex < 4; colorIndex++) {
                           camHeightTargets[colorIndex] = 400;
                           focalLengthTargets[colorIndex] = 158;
                           bobOffsetTargets[colorIndex] = 0;
                   }

                    // Closed only on success; an exception skips this call.
                    SoundBank.closePack();
                    return;
            } catch (Exception e) {
                   return;
            }
    }

    /**
     * With buildImages true builds a sprite for every decor slot that has an id pair, then builds and
     * releases frame data or drops sprites; with false it only marks the referenced sprite ids in
     * spriteLoaded.
     */
    private static void refreshSprites(boolean buildImages) {
        for (int index = 0; index < sideObjects.length; index++) {
            if (sideObjects[index] != null) {
                short spriteIdA = sideObjects[index][0];
                short frameId = sideObjects[index][1];
                // Decor slot index is built into slot index + 10, passing the slot's two ids with
                // -1, -1 and 4.
                if (buildImages) {
                    buildScaledFrames(index + 10, spriteIdA, frameId, -1, -1, 4);
                }
                else {
                    // Only marking happens in this mode; no sprite is built or released.
                    spriteLoaded[spriteIdA] = true;
                }
                short spriteIdC;
                if (sideObjectOffsets[index] != null && (spriteIdC = sideObjectOffsets[index][0]) >= 0 && !buildImages) {
                    spriteLoaded[spriteIdC] = true;
                }
            }
        }
        // Second pass over the same slots, run only after every decor sprite from the first loop
        // is built.
        if (buildImages) {
            for (int index2 = 0; index2 < sideObjects.length; index2++) {
                if (sideObjects[index2] != null) {
                    short spriteIdD;
                    // Sprite 18 is kept with frame 0 built and its raw data released; every other
                    // referenced sprite slot is cleared so its memory can be reclaimed.
                    if ((spriteIdD = sideObjects[index2][0]) == 18) {
                        sprites[18].cacheImages(0, 3, -1, -1);
                        sprites[18].release();
                        if (spriteIdD == 100) {
                            sprites[18].initBounds(null, 0, 0, -1);
                        }
                    }
                    else {
                        sprites[spriteIdD] = null;
                    }
                }
                Sprite sprite;
                // The sideObjectOffsets sprite is touched only if it still has frames; it gets frame 0
                // built and its raw data released.
                if (sideObjectOffsets[index2] != null && (sprite = sprites[sideObjectOffsets[index2][0]]).palettes != null) {
                    sprite.cacheImages(0, 0, -1, -1);
                    sprite.release();
                }
            }
        }
        // Requests collection of the sprites and data released above.
        System.gc();
    }

    /**
     * Mixes each RGB channel as (alpha * fg + (256 - alpha) * bg) >> 8 with alpha forced to 0xFF;
     * example: red 0xFF over 0x00 at alpha 128 gives 0x7F.
     */
    final static int blendColor(final int foregroundColor, final int backgroundColor, int alpha) {
        // Alpha at or below 0 returns the background and 256 or more the foreground, so the loop
        // only runs for 1 to 255.
        if(alpha <= 0)
        	return backgroundColor;
        else if(alpha >= 256)
            return foregroundColor;
        int resultColor = 0xFF000000;
        // Mask steps 0xFF0000, 0xFF00, 0xFF, then 0 ends the loop; masking each result keeps a
        // channel from spilling into its neighbour.
        for (int mask = 0xFF0000; mask > 0; mask >>= 8)
            resultColor |= ((alpha * (foregroundColor & mask) + (256 - alpha) * (backgroundColor & mask)) >> 8) & mask;
        return resultColor;
    }

    /**
     * Reads entry resourceId from the pack currently open in SoundBank and loads it with the given
     * firstGlyph and lastGlyph.
     */
    private static Sprite createSprite(int resourceId, boolean buildImages, int firstGlyph, int lastGlyph) {
        Sprite sprite = new Sprite();
        byte[] rawData = SoundBank.readEntry(resourceId);
        sprite.load(rawData, 0, firstGlyph, lastGlyph);
        // When buildImages is set, every frame is built up front and the raw data released, so the
        // sprite no longer holds its source bytes.
        if (buildImages) {
            for (int paletteIdx = 0; paletteIdx < sprite.paletteCount; paletteIdx++) {
                sprite.cacheImages(paletteIdx, firstGlyph, lastGlyph, - 1);
            }
            sprite.release();
        }
        return sprite;
    }

    /**
     * The slot number doubles as the resource entry id; frames are built later unless buildImages is
     * set.
     */
    private static void loadSprite(int slotIndex, boolean buildImages) {
        sprites[slotIndex] = createSprite(slotIndex, buildImages, 0, - 1);
    }

    // Performs one step of the loading sequence; returns true once everything is loaded.
    private static boolean runLoadStep() {
        // Runs before every step, so each call starts by collecting garbage and freeing sound 0.
        System.gc();
        SoundBank.stopSound(0);
        SoundBank.releaseSound(0);
        // Steps not listed fall to default and only advance loadStep, giving a call that does no
        // loading.
        switch (loadStep) {
            case 0: {
                // Allocates all per-entry arrays once, before any step fills them.
                partSlots = new int[carModelCount][9];
                carColors = new int[carModelCount][];
                partSpriteIds = new byte[carModelCount];
                carSpecs = new short[carModelCount][4];
                selectedVariants = new byte[9];
                categorySums = new int[5];
                partValues = new int[carModelCount];
                // Pack "/6" stays open across the calls of step 1 and is closed when that loop
                // ends.
                SoundBank.openPack("/6");
                loadIndex = 0;
                break;
            }
            case 1: {
                if (loadIndex < carModelCount) {
                    loadCarInfo(loadIndex);
                    // Setting loadStep one below its step makes the shared increment return to
                    // step 1, so one entry loads per call; with carModelCount 3 the fourth call
                    // closes the pack and opens "/5".
                    loadStep--;
                    ++loadIndex;
                    break;
                }
                // Step 3 loads its sprites from "/5" from the first entry on.
                SoundBank.openPack("/5");
                loadIndex = 0;
                break;
            }
            case 3: {
                if (loadIndex < carModelCount) {
                    // A stored -1 means this entry has no sprite to load.
                    if (partSpriteIds[loadIndex] != - 1) {
                        loadSprite(partSpriteIds[loadIndex], false);
                    }
                    loadStep--;
                    ++loadIndex;
                    break;
                }
                loadIndex = 0;
                break;
            }
            case 9: {
                // Opens the sprite pack and loads slots 7 to 16 in one call, resetting loadIndex
                // for step 10.
                SoundBank.openPack("/5");
                loadIndex = 0;
                loadSprite(7, false);
                loadSprite(8, false);
                loadSprite(9, false);
                loadSprite(10, false);
                loadSprite(11, false);
                loadSprite(12, false);
                loadSprite(13, false);
                loadSprite(14, false);
                loadSprite(15, false);
                loadSprite(16, false);
                break;
            }
            case 10: {
                // Loads carModelCount - 1 sprites, one per call, by repeating step 10.
                if (loadIndex < carModelCount - 1) {
                    loadSprite(carModels[loadIndex][2], false);
                    ++loadIndex;
                    loadStep--;
                    break;
                }
                SoundBank.closePack();
                loadIndex = 0;
                break;
            }
            case 12: {
                // Returns without incrementing loadStep, so later calls keep returning true.
                return true;
            }
            default:
                break;
        }
        // Shared advance for every step that did not return; looping steps above rely on it to
        // repeat themselves.
        ++loadStep;
        return false;
    }

/*
 * Holds the game's state in static fields and builds it in small steps: loadMenuStep and
 * loadRaceStep each run the one step numbered by loadStep per call, and return true only when
 * their final step is reached, so a caller can redraw or yield between calls. Steps that walk a
 * list lower loadStep and raise loadIndex, so the shared increment at the end repeats the same
 * step on the next call. A resource archive opened in one step is read by the following steps
 * until a matching close, so the steps must run in order. unloadMenu drops what the menu loader
 * built before a race is loaded.
 */


/**
 * Every member shown is static, so the loaders and everything reading these fields share one set
 * of state rather than state per instance.
 */


    /**
     * Runs one step of loading the menu resources; returns true once every step is done.
     */
    private static boolean loadMenuStep() {
        // Steps 1 to 31 do the work; 32, 33 and any value without a case only advance; 34 returns
        // before the shared increment, so once finished every later call returns true without
        // changing loadStep.
        switch (loadStep) {
            case 1:
                {
                    SoundBank.openPack("/3");
                    SoundBank.loadText(0, difficulty);
                    SoundBank.closePack();
                    break;
                }
            case 2:
                {
                    initCharMap();
                    break;
                }
            case 3:
                // The 480x320 offscreen buffer survives repeat visits to the menu; unloadMenu
                // clears it, so it is rebuilt only after that.
                if (backgroundImage == null) {
                    bufGraphics = (backgroundImage = Image.createImage(480, 320)).getGraphics();
                }
                break;
            case 4:
                // Per-part arrays are sized from carModelCount before step 6 fills them one part per
                // call; the nine-entry arrays match the nine part records read in step 24.
                partSlots = new int[carModelCount][9];
                carColors = new int[carModelCount][];
                partSpriteIds = new byte[carModelCount];
                carSpecs = new short[carModelCount][6];
                selectedVariants = new byte[9];
                categorySums = new int[5];
                partValues = new int[carModelCount];
                break;
            case 5:
                {
                    SoundBank.openPack("/6");
                    // Resetting loadIndex makes step 6 begin with part 0.
                    loadIndex = 0;
                    break;
                }
            case 6:
                // repeats this step until every part is loaded
                if (loadIndex < carModelCount) {
                    // Lowering loadStep cancels the increment at the end, so each call loads
                    // exactly one part; with carModelCount 3 this step runs four times, three loads
                    // and then the close.
                    loadCarInfo(loadIndex);
                    loadStep--;
                    loadIndex++;
                    break;
                }
                SoundBank.closePack();
                break;
            case 7:
                {
                    SoundBank.openPack("/4");
                    break;
                }
            case 8:
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so image 14 of "/4" is drawn from the
                // top-left corner straight to the screen between pushScreen and popScreen, only
                // while hudShown is false.
                if (!hudShown) {
                    pushScreen();
                    Image image = SoundBank.loadImage(14);
                    graphics.drawImage(image, 0, 0, 20);
                    popScreen();
                }
                break;
            case 9:
                menuSprite = createSprite(16, true, 0, -1);
                hudSprite = createSprite(7, true, 0, -1);
                break;
            case 10:
                bgSprite = createSprite(17, false, 0, -1);
                buttonItems = createSprite(19, true, 0, -1);
                break;
            case 11:
                regionSprites = new Sprite[6];
                for (int i = 0; i < 6; i++) {
                    // Sprite ids 21 to 26 fill regionSprites in order.
                    regionSprites[i] = createSprite(i + 21, false, 0, -1);
                }
                break;
            case 12:
                bonusSprite = createSprite(20, true, 0, -1);
                // Closes "/4", opened in step 7; steps 8 to 12 all read from it.
                SoundBank.closePack();
                break;
            case 13:
                {
                    SoundBank.openPack("/5");
                    break;
                }
            case 14:
                loadIndex = 0;
                // sprites[6] is the one load here given 16 and 33 where the other loadSprite calls
                // pass 0 and -1.
                sprites[6] = createSprite(6, true, 16, 33);
                loadSprite(25, false);
                break;
            case 15:
                loadSprite(28, false);
                loadSprite(29, true);
                break;
            case 16:
                // Loads one part sprite per call; an id of -1 means the part has no sprite, but
                // that call still uses up a pass.
                if (loadIndex < carModelCount - 1) {
                    if (partSpriteIds[loadIndex] != -1) {
                        loadSprite(partSpriteIds[loadIndex], false);
                    }
                    loadStep--;
                    loadIndex++;
                    break;
                }
                loadIndex = 0;
                break;
            case 17:
                loadIndex = 0;
                loadSprite(26, false);
                loadSprite(43, false);
                break;
            case 18:
                loadSprite(27, true);
                break;
            case 19:
                loadSprite(42, false);
                break;
            case 20:
                {
                    // The car's menu sprite id comes from column 1 of its carSpriteIds row, and
                    // sprite 17 is loaded alongside it.
                    byte car = configBytes[0];
                    loadSprite(carSpriteIds[car][1], false);
                    loadSprite(17, false);
                    break;
                }
            case 21:
                loadSprite(40, false);
                break;
            case 22:
                SoundBank.closePack();
                break;
            case 23:
                {
                    SoundBank.openPack("/1");
                    break;
                }
            case 24:
                {
                    // Entry 3 of "/1" starts with four bytes for categoryBase[1] to [4] (index 0
                    // stays 0), followed by nine part records.
                    SoundBank.selectEntry(3);
                    categoryBase = new byte[5];
                    for (int i = 1; i < 5; i++) {
                        categoryBase[i] = (byte) SoundBank.readByte();
                    }
                    partNameIds = new int[9];
                    partIcons = new int[9];
                    variantCounts = new byte[9];
                    variantValues = new int[9][];
                    variantLevels = new byte[9][];
                    variantStats = new byte[9][][];
                    for (int part = 0; part < 9; part++) {
                        // Each record gives a price short, a level byte and a variant count byte,
                        // then the value of variant 0 alone, so variant 0 keeps level 0 and
                        // all-zero stats; a count of 0 would make the write to
                        // variantValues[part][0] throw.
                        partNameIds[part] = SoundBank.readShort();
                        partIcons[part] = SoundBank.readByte();
                        variantCounts[part] = (byte) SoundBank.readByte();
                        variantValues[part] = new int[variantCounts[part]];
                        variantStats[part] = new byte[variantCounts[part]][5];
                        variantLevels[part] = new byte[variantCounts[part]];
                        variantValues[part][0] = SoundBank.readShort();
                        for (int variant = 1; variant < variantCounts[part]; variant++) {
                            // For variants from 1 on, this short packs a 12-bit value under four
                            // sign bits, and is followed by a level byte, a byte for stat 0 and a
                            // short holding four 4-bit magnitudes.
                            int value = SoundBank.readShort();
                            variantValues[part][variant] = value & 0xfff;
                            variantLevels[part][variant] = (byte) SoundBank.readByte();
                            variantStats[part][variant][0] = (byte) SoundBank.readByte();
                            // the top 4 bits hold the sign of each of the four packed stats
                            int signs = value >> 12;
                            int packed = SoundBank.readShort();
                            for (int stat = 1; stat < 5; stat++) {
                                // Stat n takes the nibble at bit 4*(n-1): packed 0x3102 gives
                                // stats 1 to 4 of 2, 0, 1 and 3, and a sign nibble of 1 turns stat
                                // 1 into -2, so every stat lies in -15 to 15.
                                variantStats[part][variant][stat] = (byte) (packed >> (stat - 1 << 2) & 0xf);
                                if ((signs >> stat - 1 & 1) != 0) {
                                    variantStats[part][variant][stat] = (byte) -variantStats[part][variant][stat];
                                }
                            }
                        }
                    }
                    totalStats = new int[5];
                    // totalStats[n] adds, over the nine parts, the highest stat n any variant
                    // offers; since variant 0 is all zeros, each part adds at least 0, so negative
                    // stats never lower the total; stat 0 is not summed.
                    for (int stat = 1; stat < 5; stat++) {
                        for (int part = 0; part < 9; part++) {
                            byte best = variantStats[part][0][stat];
                            for (int variant = 1; variant < variantCounts[part]; variant++) {
                                if (best < variantStats[part][variant][stat]) {
                                    best = variantStats[part][variant][stat];
                                }
                            }
                            totalStats[stat] += best;
                        }
                    }
                    break;
                }
            case 25:
                {
                    // menuCount restarts at 0 each time the menu data is loaded.
                    menuCount = 0;
                    break;
                }
            case 26:
                SoundBank.closePack();
                break;
            case 27:
                {
                    // One slot per track; the inner arrays are sized by the entity count read in
                    // step 28.
                    curveData = new byte[trackCount][][];
                    raceParams = new int[trackCount][][];
                    SoundBank.openPack("/2");
                    break;
                }
            case 28:
                for (int track = 0; track < trackCount; track++) {
                    // Each track record is the "/2" entry named by regionTable[track][0]: a count
                    // byte, then that many entity records.
                    SoundBank.selectEntry(regionTable[track][0]);
                    int count = SoundBank.readByte();
                    curveData[track] = new byte[count][32];
                    raceParams[track] = new int[count][10];
                    for (int i = 0; i < count; i++) {
                        // Values are read in file order into columns 0, 6, 7, 8, 1, 9, 2, 3, 4 and
                        // 5, so the column order differs from the byte order; changing either
                        // breaks the layout.
                        raceParams[track][i][0] = SoundBank.readByte();
                        raceParams[track][i][6] = SoundBank.readShort();
                        raceParams[track][i][7] = SoundBank.readShort();
                        raceParams[track][i][8] = SoundBank.readShort();
                        raceParams[track][i][1] = SoundBank.readByte();
                        raceParams[track][i][9] = SoundBank.readByte();
                        raceParams[track][i][2] = SoundBank.readByte();
                        raceParams[track][i][3] = SoundBank.readShort();
                        raceParams[track][i][4] = SoundBank.readByte();
                        raceParams[track][i][5] = SoundBank.readByte();
                        // After its 32 curve bytes, each entity has two blocks that are skipped: a
                        // count byte times 5 bytes, then a short point count times 2 bytes.
                        SoundBank.read(curveData[track][i], 0, 32);
                        SoundBank.skip(SoundBank.readByte() * 5);
                        SoundBank.skip(SoundBank.readShort() << 1);
                        // For types 2, 3 and 4, columns 6 to 8 are scaled by 1000, so a stored 12
                        // becomes 12000; other types keep the raw shorts.
                        if (raceParams[track][i][0] == 3 || raceParams[track][i][0] == 4 || raceParams[track][i][0] == 2) {
                            raceParams[track][i][6] *= 1000;
                            raceParams[track][i][7] *= 1000;
                            raceParams[track][i][8] *= 1000;
                        }
                    }
                }
                break;
            case 29:
                SoundBank.closePack();
                break;
            case 30:
                {
                    SoundBank.openPack("/7");
                    // Sounds 0, 7, 9 and 18 come from "/7", and the archive is closed within the
                    // same step.
                    SoundBank.loadSound(0);
                    SoundBank.loadSound(7);
                    SoundBank.loadSound(9);
                    SoundBank.loadSound(18);
                    SoundBank.closePack();
                    break;
                }
            case 31:
                // Sound 0 starts on the last working step, just before enterMenu; unloadMenu
                // unloads it again.
                SoundBank.prepareSound(0, 0);
                enterMenu();
                break;
            case 34:
                return true;
            default:
                break;
        }
        loadStep++;
        return false;
    }

    /**
     * Releases the resources held by the menu.
     */
    private static void unloadMenu() {
        // After this the part, variant and track tables from steps 24 and 28 are gone, so the menu
        // loader must run again before anything reads them; resumeLoadNeeded records that state.
        backgroundImage = null;
        bufGraphics = null;
        // The rebuilt buffer needs the backdrop (image 14) drawn into it again by step 8.
        hudShown = false;
        // Slot 41 is the only sprite table entry kept across the switch to the race.
        for (int i = 0; i < 45; i++) {
            if (i != 41) {
                sprites[i] = null;
            }
        }
        menuSprite = null;
        hudSprite = null;
        bgSprite = null;
        SoundBank.unloadSound(0);
        categoryBase = null;
        partNameIds = null;
        partIcons = null;
        variantCounts = null;
        variantValues = null;
        variantLevels = null;
        variantStats = null;
        categorySums = null;
        partSlots = null;
        selectedVariants = null;
        curveData = null;
        raceParams = null;
        partValues = null;
        SoundBank.releaseCache();
        if (regionSprites != null) {
            for (int i = 0; i < regionSprites.length; i++) {
                // Each animated menu sprite has release() called before its slot is cleared, and the
                // array itself is dropped afterwards.
                regionSprites[i].release();
                regionSprites[i] = null;
            }
            regionSprites = null;
        }
        appVersion = null;
        resumeLoadNeeded = true;
    }

    /**
     * Runs one step of loading a race; returns true once every step is done.
     */
    private static boolean loadRaceStep() {
        // Steps 1 to 27 run in order; 24 only advances, and 28 returns before advancing, so
        // later calls keep returning true. Steps 14 and 19 repeat by lowering loadStep, and step
        // 18 skips 19 for a car with no rider.
        switch (loadStep) {
            case 1:
                {
                    initCharMap();
                    // Flags for table ids 0 to 44 are set in steps 11 to 13 and read by step 14 to
                    // choose which sprites to load.
                    spriteLoaded = new boolean[45];
                    SoundBank.openPack("/3");
                    SoundBank.loadText(1, difficulty);
                    rewardBreakdown = new int[5][3];
                    break;
                }
            case 2:
                {
                    SoundBank.openPack("/7");
                    // The sound picked by configBytes[3] starts playing at once, while the
                    // other race sounds are still loading.
                    SoundBank.loadSound(1 + configBytes[3]);
                    SoundBank.loadSound(5);
                    SoundBank.loadSound(6);
                    SoundBank.loadSound(7);
                    SoundBank.prepareSound(1 + configBytes[3], 0);
                    SoundBank.loadSound(8);
                    SoundBank.loadSound(9);
                    break;
                }
            case 3:
                // The thirteen-entry arrays hold one value more than the twelve-entry ones, and
                // each row of nodeActors and itemCards holds at most ten actors.
                nodeIndex = new int[12];
                nodeX = new int[13];
                nodeZ = new int[13];
                nodeY = new int[13];
                nodeStepX = new int[12];
                nodeStepZ = new int[12];
                nodeStepY = new int[12];
                nodeScale = new int[13];
                clipBottomRow = new int[12];
                clipLeft = new int[13];
                clipWidth = new int[13];
                nodeCount = new short[12];
                nodeActors = new BallPhysics[12][10];
                nodeLaneCount = new short[12];
                itemCards = new BallPhysics[12][10];
                edgeLeft = new int[13];
                edgeY = new int[13];
                edgeWidth = new int[13];
                // step 23's resetLevel clears popupTimers
                popupPointTypes = new int[1];
                popupTimers = new int[1];
                break;
            case 4:
                // A custom track loads row replayLevel with 0 as the second argument;
                // otherwise the selected row is loaded with configBytes[2].
                if (replayMode) {
                    loadLevel(regionTable[replayLevel][0], 0);
                    break;
                }
                loadLevel(regionTable[configBytes[1]][0], configBytes[2]);
                break;
            case 5:
                {
                    SoundBank.openPack("/4");
                    // levelParams must be filled by step 4: index 1 names the horizon sprite, 2
                    // the texture image, and 4, 5 and 6 feed the line building in step 7.
                    skySprite = createSprite(levelParams[1], true, 0, -1);
                    // 1024 ints hold the 64x16 texture copied in step 7; roadLineImages gets one slot
                    // per line width.
                    Game.pixelBuffer = new int[1024];
                    Game.roadLineImages = new Image[361];
                    loadIndex = 0;
                    break;
                }
            case 6:
                textureImage = SoundBank.loadImage(levelParams[2]);
                loadIndex = 0;
                break;
            case 7:
                {
                    // builds one textured, fogged line image for each road width from 60 to 1500
                    readImagePixels(textureImage, Game.pixelBuffer, 0, 64, 0, 0, 64, 16);
                    // Once its pixels are copied, the texture image is released and collected
                    // before 361 images are created.
                    textureImage = null;
                    System.gc();
                    int[] pixelBuffer = Game.pixelBuffer;
                    Image[] roadLineImages = Game.roadLineImages;
                    int farFog = Game.farFogColor;
                    int nearFog = Game.fadeTo;
                    int nearLimit = levelParams[5];
                    int farLimit = levelParams[6];
                    int textureScale = levelParams[4];
                    int farEdge = farLimit;
                    int nearEdge = nearLimit;
                    int nearColor = nearFog;
                    int farColor = farFog;
                    Image[] images = roadLineImages;
                    int[] texture = pixelBuffer;
                    int imageIndex = 0;
                    // Widths 60 to 1500 in steps of 4 give exactly 361 images, filling roadLineImages
                    // in width order.
                    for (int width = 60; width <= 1500; width += 4) {
                        int fade = 0;
                        int fogColor = 0;
                        // fade runs from 0 at farEdge to 256 at width 1500 toward the far colour,
                        // and from 0 at nearEdge to 256 at width 60 toward the near colour; widths
                        // between the edges get no fog. With farEdge 1000, width 1250 gives
                        // 250*256/500 = 128, a half blend. A limit equal to 1500 or 60 would
                        // divide by zero.
                        if (width >= farEdge) {
                            fade = (width - farEdge << 8) / (1500 - farEdge);
                            fogColor = farColor;
                        } else if (width <= nearEdge) {
                            fade = (width - nearEdge << 8) / (60 - nearEdge);
                            fogColor = nearColor;
                        }
                        // The row is 256000 / width, scaled by 15 / levelParams[4] and taken mod
                        // 16: width 120 gives 2133, and with a scale of 15 that is row 2133 % 16 =
                        // 5.
                        int textureRow = 256000 / width * 15 / textureScale % 16;
                        int[] lineBuffer = Game.lineBuffer;
                        int lineFade = fade;
                        int lineFogColor = fogColor;
                        int startRow = textureRow;
                        int lineWidth = width;
                        int[] target = lineBuffer;
                        int[] source = texture;
                        // position is 8.8 fixed point and step is 32768 / width, so half the width
                        // advances about 64 << 8, one full texture row: width 100 gives step 327,
                        // and 50 pixels reach position 16350, texel 63.
                        int step = 32768 / lineWidth;
                        // Only one row is built; the inner loop wraps the row index back into 0 to
                        // 15.
                        for (int row = 0; row < 1; row++) {
                            int sourceRow;
                            for (sourceRow = startRow + row; sourceRow >= 16; sourceRow -= 16) {}
                            int position = sourceRow * 64 << 8;
                            int offset = row * lineWidth;
                            for (int x = 0; x < lineWidth >> 1; x++) {
                                int pixel = source[position >> 8];
                                // Neighbouring texels are blended by the fraction in the low 8
                                // bits of position, except at column 63, where the next texel
                                // would belong to the next row.
                                if (((position >> 8) + 1) % 64 != 0) {
                                    pixel = blendColor(source[(position >> 8) + 1], pixel, position & 0xff);
                                }
                                int shaded = blendColor(lineFogColor, pixel, lineFade);
                                // Each computed pixel is written to the left half and mirrored to
                                // the right; widths here are always even, so the two halves meet
                                // exactly.
                                target[offset + x] = shaded;
                                target[offset + (lineWidth - x - 1)] = shaded;
                                position += step;
                            }
                        }
                        // lineBuffer must hold at least 1500 pixels; createRGBImage copies them,
                        // so the buffer can be reused for the next width.
                        images[imageIndex++] = Image.createRGBImage(Game.lineBuffer, width, 1, false);
                    }
                    loadIndex = 2;
                    break;
                }
            case 8:
                roadLaneWidths = new short[361];
                // Entry i is the width of line i divided by laneCount: i = 10 is width 100, which
                // gives 25 when laneCount is 4; laneCount must not be 0.
                for (int i = 0; i < 361; i++) {
                    if (Game.roadLineImages[i] != null) {
                        roadLaneWidths[i] = (short) (Game.roadLineImages[i].getWidth() / laneCount);
                    }
                }
                // levelParams and the texture buffer are freed here, so steps 5 to 7 cannot run
                // again unless the track is loaded again.
                levelParams = null;
                Game.pixelBuffer = null;
                System.gc();
                break;
            case 9:
                {
                    SoundBank.closePack();
                    Graphics graphics;
                    // The host's image graphics have no getDisplayColor, so the key colour is used as is.
                    graphics = (frameImage = Image.createImage(267, 43)).getGraphics();
                    // The panel is drawn over a solid fill of the key colour, so any pixel it
                    // leaves uncovered keeps the key.
                    graphics.setColor(16711935);
                    graphics.fillRect(0, 0, 267, 43);
                    GarageScreen.drawGaragePanel(graphics, 0, 0, 267, 43);
                    int[] pixels = new int[11481];
                    readImagePixels(frameImage, pixels, 0, 267, 0, 0, 267, 43);
                    // turns near-magenta pixels into the exact transparent key colour
                    for (int y = 0; y < 43; y++) {
                        for (int x = 0; x < 267; x++) {
                            int pixel;
                            // The test needs the high nibbles of red and blue fully set, and then
                            // the green byte decides: 0xF20AF5 has green 0x0A and becomes the key,
                            // while 0xF040F0 is written back unchanged. The key has a zero alpha
                            // byte, so createRGBImage with alpha processing shows it as
                            // transparent.
                            if (((pixel = pixels[x + y * 267]) & 0xf000f0) == 15728880) {
                                if ((pixel >> 8 & 0xff) <= 15) {
                                    pixel = 16711935;
                                }
                                pixels[x + y * 267] = pixel;
                            }
                        }
                    }
                    frameImage = Image.createRGBImage(pixels, 267, 43, true);
                    break;
                }
            case 10:
                // The race is reset once here with false, and again in step 23 with true after the
                // actor animations are set.
                resetLevel(false);
                break;
            case 11:
                // These are the sprites step 17 hands to BallPhysics as smoke, glow and spark.
                spriteLoaded[3] = true;
                spriteLoaded[5] = true;
                spriteLoaded[4] = true;
                break;
            case 12:
                // Ids 21 and 44 become the track sprites in step 17, while 22 and 23 are only
                // built in step 16.
                spriteLoaded[21] = true;
                spriteLoaded[22] = true;
                spriteLoaded[23] = true;
                spriteLoaded[44] = true;
                // the decor slots' sprites, with sprite 18 for the HUD
                refreshSprites(false);
                break;
            case 13:
                {
                    // In special mode the player always uses loadVehicle(10) and the opponent sprite
                    // 9; otherwise the car comes from carModels. Rider sprite 6 is flagged
                    // only when the car has a rider.
                    Game.playerCar = new BallPhysics(0);
                    if (compactMode) {
                        Game.playerSpriteIndex = loadVehicle(10, Game.playerCar);
                        enemySpriteIndex = 9;
                        spriteLoaded[9] = true;
                    } else {
                        Game.playerSpriteIndex = loadVehicle(carModels[configBytes[0]][0], Game.playerCar);
                    }
                    int playerSpriteIndex = Game.playerSpriteIndex;
                    spriteLoaded[playerSpriteIndex] = true;
                    if (!Game.playerCar.noRider) {
                        spriteLoaded[6] = true;
                    }
                    actorPool = new BallPhysics[2];
                    for (int i = 0; i < 2; i++) {
                        actorPool[i] = new BallPhysics(3);
                    }
                    // Modes 2 and 3 create no opponent; in other modes the opponent copies the
                    // player's car with stats[9] halved, so 40 becomes 20.
                    if (gameMode != 2 && gameMode != 3) {
                        (enemyActor = new BallPhysics(1)).copyFrom(Game.playerCar);
                        enemyActor.stats[9] /= 2;
                    }
                    System.gc();
                    loadIndex = 0;
                    // "/5" stays open through every repeat of step 14.
                    SoundBank.openPack("/5");
                    break;
                }
            case 14:
                touchButtonSprite = new Sprite();
                touchButtonSprite = createSprite(24, true, 0, -1);
                // Each pass skips unflagged ids and loads the next flagged one; when none remain,
                // loadIndex is reset and the archive closed.
                while (loadIndex < 45 && !spriteLoaded[loadIndex]) {
                    loadIndex++;
                }
                if (loadIndex < 45) {
                    loadSprite(loadIndex, false);
                    loadIndex++;
                    loadStep--;
                    break;
                }
                loadIndex = 0;
                SoundBank.closePack();
                break;
            case 15:
                for (int i = 0; i < sprites[4].palettes[0].length; i++) {
                    // Palette entries with any alpha bit set become glowColor (0xFF123456 is
                    // replaced, 0x00123456 kept); this runs before sprites[4] creates its modules,
                    // so they use the new colours.
                    if ((sprites[4].palettes[0][i] & ~0xffffff) != 0) {
                        sprites[4].palettes[0][i] = glowColor;
                    }
                }
                sprites[3].cacheImages(0, 0, -1, -1);
                sprites[3].release();
                sprites[5].cacheImages(0, 0, -1, -1);
                sprites[5].release();
                sprites[4].cacheImages(0, 0, -1, -1);
                sprites[4].release();
                break;
            case 16:
                sprites[21].cacheImages(0, 0, -1, -1);
                sprites[21].release();
                sprites[44].cacheImages(0, 0, -1, -1);
                sprites[44].release();
                // Sprite 22 gets modules for each of its palettes; the others get palette 0 only.
                for (int i = 0; i < sprites[22].paletteCount; i++) {
                    sprites[22].cacheImages(i, 0, -1, -1);
                }
                sprites[22].release();
                sprites[23].cacheImages(0, 0, -1, -1);
                sprites[23].release();
                break;
            case 17:
                // The BallPhysics fields now reference the same Sprite objects as the table.
                backgroundSprite = sprites[21];
                clockSprite = sprites[44];
                BallPhysics.bodySprite = sprites[Game.playerSpriteIndex];
                BallPhysics.smokeSprite = sprites[3];
                BallPhysics.sparkSprite = sprites[5];
                BallPhysics.glowSprite = sprites[4];
                break;
            case 18:
                if (gameMode != 2 && gameMode != 3) {
                    // In special mode the opponent uses enemySpriteIndex and its own variant
                    // count; otherwise it uses the player's sprite and count.
                    int spriteIndex = compactMode ? enemySpriteIndex : Game.playerSpriteIndex;
                    int variants = compactMode ? enemyActor.variantCount : Game.playerCar.variantCount;
                    int variant = SoundBank.random(0, variants);
                    // the opponent never gets the same variant as before
                    if (!compactMode) {
                        // Outside special mode the roll is compared with the player's body
                        // palette, column 0 of the car's installedVariants row: with 4 variants, a roll
                        // of 3 against palette 3 becomes 0.
                        if (variant == installedVariants[configBytes[0]][0]) {
                            variant = (variant + 1) % variants;
                        }
                    } else {
                        if (lastEnemyVariant == variant) {
                            variant = (variant + 1) % variants;
                        }
                        lastEnemyVariant = variant;
                    }
                    sprites[spriteIndex].setPalette(variant);
                    short riderAnimation = Game.playerCar.noRider ? 0 : compactMode ? 0 : Game.playerCar.stats[10];
                    Sprite sprite = sprites[spriteIndex];
                    // Actor slot 0 shows frame 0 of animation 2 with flag 4; slot 1 shows frame 0
                    // of animation 1, with the rider from sprite 6 added unless the car has no
                    // rider.
                    buildScaledFrames(0, spriteIndex, sprite.getRangeGroup(2, 0), -1, -1, 4);
                    Sprite sprite2 = sprites[spriteIndex];
                    int frame = sprite2.getRangeGroup(1, 0);
                    if (Game.playerCar.noRider) {
                        buildScaledFrames(1, spriteIndex, frame, -1, -1, 1);
                    } else {
                        sprites[6].paletteIndex = 0;
                        buildScaledFrames(1, spriteIndex, frame, 6, sprites[6].getRangeGroup(riderAnimation, 0), 1);
                    }
                }
                // The extra increment skips step 19 for a car with no rider.
                if (Game.playerCar.noRider) {
                    loadStep++;
                    break;
                }
                loadIndex = 0;
                break;
            case 19:
                {
                    Sprite rider = sprites[6];
                    byte palette = installedVariants[compactMode ? 6 : configBytes[0]][1];
                    short animation;
                    // Pass 0 prepares animation stats[10] and pass 1 stats[11]; only the modules
                    // those frames use are created, in the rider palette, column 1 of the car's
                    // installedVariants row (row 6 in special mode).
                    if (loadIndex == 0) {
                        animation = Game.playerCar.stats[10];
                    } else {
                        animation = Game.playerCar.stats[11];
                    }
                    for (int i = 0; i < rider.getRangeCount(animation); i++) {
                        int frame = rider.getRangeGroup(animation, i);
                        for (int m = 0; m < rider.getCellCount(frame); m++) {
                            int module = rider.getCellGlyph(frame, m);
                            rider.cacheImages(palette, module, module, -1);
                        }
                    }
                    if (++loadIndex < 2) {
                        loadStep--;
                        break;
                    }
                    // After both passes the rider is built and handed to BallPhysics.riderSprite;
                    // clearing sprites[6] leaves that field as the reference the race uses.
                    rider.release();
                    rider.paletteIndex = palette;
                    BallPhysics.riderSprite = rider;
                    sprites[6] = null;
                    break;
                }
            case 20:
                {
                    Sprite body = sprites[Game.playerSpriteIndex];
                    // The body palette is column 0 of the same installedVariants row; clearImages then
                    // gets module 14 for sprite 16 outside special mode, and module 10 otherwise.
                    byte palette = installedVariants[compactMode ? 6 : configBytes[0]][0];
                    body.paletteIndex = palette;
                    body.cacheImages(palette, 0, -1, -1);
                    body.release();
                    if (compactMode) {
                        sprites[enemySpriteIndex].release();
                    }
                    int module = !compactMode && Game.playerSpriteIndex == 16 ? 14 : 10;
                    sprites[Game.playerSpriteIndex].clearImages(module, palette);
                    break;
                }
            case 21:
                // the roadside frames of the decor slots, from the sprites step 14 loaded
                refreshSprites(true);
                break;
            case 22:
                System.gc();
                break;
            case 23:
                // Actor slot 5 gets frame 1 of sprite 4 with flag 4 before the race is reset with
                // true.
                buildScaledFrames(5, 4, 1, -1, -1, 4);
                resetLevel(true);
                break;
            case 25:
                {
                    BallPhysics playerCar = Game.playerCar;
                    int[] modifierTable = Game.modifierTable;
                    BallPhysics car = playerCar;
                    // The four upgrades pass through applyStat at level 1 and the engine level
                    // at level 3, all reading the shared modifierTable.
                    for (int i = 0; i < 4; i++) {
                        car.gearSpeeds[i] = applyStat(car.gearSpeeds[i], 1, modifierTable);
                    }
                    car.mass = applyStat(car.mass, 3, modifierTable);
                    break;
                }
            case 26:
                {
                    (cachedImage = Image.createImage(138, 22)).getGraphics();
                    // updateStatus fills the one-entry value and offset arrays of step 3 that go
                    // with the 138x22 status image.
                    updateStatus();
                    break;
                }
            case 27:
                // spriteLoaded is freed here; no later step reads it.
                spriteLoaded = null;
                GarageScreen.initParticles();
                break;
            case 28:
                return true;
            default:
                break;
        }
        loadStep++;
        return false;
    }

/*
 * Runs one race on a canvas whose state lives entirely in static fields: track geometry, projected
 * road buffers, actors, HUD values and a screen shake. Each tick, updateRace moves the player, the
 * enemy and the pooled actors and resolves their collisions. It then works out the player's place
 * by race mode (gameMode) and derives the camera and background-layer values from the player's
 * segment. paintHud draws the overlay through the shared graphics object, reading the same player
 * car, raceTargets and score fields. requestShake stores a shake that updateRace plays out through
 * moveOrigin. unloadRace drops the per-race data once the race is over.
 */


    /**
     * Drops every per-race reference so the arrays and images can be reclaimed, clearing inner
     * arrays before their outer array, and releases the race's sound groups. The sound group
     * released first depends on configBytes[3], so configBytes and sprites must still be set when
     * this runs; most other arrays are null-checked, so a second call finds little left to clear.
     */
    private static void unloadRace() {
        levelParams = null;
        // Playback on channel 0 is stopped and the channel reset before the sound groups behind it
        // are released.
        SoundBank.stopSound(0);
        SoundBank.releaseSound(0);
        SoundBank.unloadSound(1 + configBytes[3]);
        SoundBank.unloadSound(5);
        SoundBank.unloadSound(6);
        SoundBank.unloadSound(7);
        nodeIndex = null;
        nodeX = null;
        nodeZ = null;
        nodeY = null;
        nodeStepX = null;
        nodeStepZ = null;
        nodeStepY = null;
        nodeScale = null;
        clipBottomRow = null;
        clipLeft = null;
        clipWidth = null;
        nodeCount = null;
        nodeLaneCount = null;
        if (nodeActors != null) {
            for (int i = 0; i < nodeActors.length; i++) {
                nodeActors[i] = null;
            }
            nodeActors = null;
        }
        if (itemCards != null) {
            for (int i = 0; i < itemCards.length; i++) {
                itemCards[i] = null;
            }
            itemCards = null;
        }
        edgeLeft = null;
        edgeY = null;
        edgeWidth = null;
        skySprite = null;
        curvature = null;
        heights = null;
        segmentFlags = null;
        blockColors = null;
        blockWidths = null;
        blockHeights = null;
        objectPositions = null;
        objectSegments = null;
        roadLaneWidths = null;
        if (sideObjects != null) {
            for (int i = 0; i < sideObjects.length; i++) {
                sideObjects[i] = null;
            }
            sideObjects = null;
        }
        if (sideObjectOffsets != null) {
            for (int i = 0; i < sideObjectOffsets.length; i++) {
                sideObjectOffsets[i] = null;
            }
            sideObjectOffsets = null;
        }
        objectTypes = null;
        objectWidths = null;
        roadsideCodes = null;
        segmentDrawFlags = null;
        if (roadLineImages != null) {
            if (roadLineImages != null) {
                for (int i = 0; i < roadLineImages.length; i++) {
                    roadLineImages[i] = null;
                }

            }
            roadLineImages = null;
        }
        groupSizes = null;
        propTable = null;
        if (groupParts != null) {
            for (int i = 0; i < groupParts.length; i++) {
                if (groupParts[i] != null) {
                    for (int k = 0; k < groupParts[i].length; k++) {
                        groupParts[i][k] = null;
                    }
                    groupParts[i] = null;
                }
            }
            groupParts = null;
        }
        camHeightTargets = null;
        focalLengthTargets = null;
        bobOffsetTargets = null;
        // The BallPhysics projection arrays are static and parallel the road screen buffers above,
        // so both are cleared together.
        BallPhysics.projectedX = null;
        BallPhysics.projectedY = null;
        BallPhysics.projectedScale = null;
        BallPhysics.projectedWidth = null;
        BallPhysics.projectedClip = null;
        backgroundSprite = null;
        clockSprite = null;
        // Each actor is disposed before its reference is dropped, so whatever it holds is let go
        // through its own dispose call.
        if (playerCar != null) {
            playerCar.dispose();
            playerCar = null;
        }
        if (enemyActor != null) {
            enemyActor.dispose();
            enemyActor = null;
        }
        if (actorPool != null) {
            for (int i = 0; i < actorPool.length; i++) {
                if (actorPool[i] != null) {
                    actorPool[i].dispose();
                    actorPool[i] = null;
                }
            }
            actorPool = null;
        }
        if (BallPhysics.frameSets != null) {
            for (int i = 0; i < BallPhysics.frameSets.length; i++) {
                BallPhysics.frameSets[i] = null;
            }
            BallPhysics.frameSets = null;
        }
        popupPointTypes = null;
        popupTimers = null;
        if (scaledOffsets != null) {
            for (int i = 0; i < scaledOffsets.length; i++) {
                scaledOffsets[i] = null;
            }
            scaledOffsets = null;
        }
        if (imageFrames != null) {
            for (int i = 0; i < imageFrames.length; i++) {
                imageFrames[i] = null;
            }
            imageFrames = null;
        }
        cachedImage = null;
        SoundBank.releaseCache();
        // sprite 41 stays loaded between races
        for (int i = 0; i < 45; i++) {
            if (i != 41) {
                sprites[i] = null;
            }
        }
        pathWidths = null;
        pathFlags = null;
        pathColors = null;
        BallPhysics.collisionData = null;
    }

    /**
     * Stores a shake for updateRace to play out; duration is counted in the same units as the
     * delta passed to updateRace. The existing shake is replaced when it has run out or when the
     * new priority is equal or higher. For example, a running priority 2 shake ignores a priority
     * 1 request, while a second priority 2 request restarts it.
     */
    static void requestShake(int duration, int ampX, int ampY, int priority) {
        // a running shake is only replaced by one of equal or higher priority
        if (shakeRemaining <= 0 || shakePriority <= priority) {
            shakeLength = duration;
            shakeAmpX = ampX;
            shakeAmpY = ampY;
            shakePriority = priority;
            // Restarting with a positive sign means the first shaken frame always moves toward
            // +ampX, +ampY.
            shakeSign = 1;
            shakeRemaining = duration;
        }
    }

    /**
     * graphics.translate is relative, so only the difference from the stored offset is applied.
     * Moving from (3, 0) to (-3, 0), for example, translates by -6, which keeps originOffsetX and
     * originOffsetY equal to the total translation.
     */
    private static void moveOrigin(int x, int y) {
        graphics.translate(x - originOffsetX, y - originOffsetY);
        originOffsetX = x;
        originOffsetY = y;
    }

    private static void resetClip() {
        // The full 480 by 320 screen.
        setClipRect(0, 0, 480, 320);
    }

    private static void setClipRect(int x, int y, int w, int h) {
        // Subtracting the stored origin offset keeps the clip rectangle fixed on screen however
        // far the view is currently shaken.
        graphics.setClip(x - originOffsetX, y - originOffsetY, w, h);
    }

    /**
     * Draws the race overlay each frame. The origin is first reset to (0, 0), so the HUD is drawn
     * unshaken; updateRace applies the next shake offset on its own call. Dirty bits are raised at
     * the start and cleared one by one as each part is drawn.
     */
    private static void paintHud() {
        moveOrigin(0, 0);
        if (introTimer > 0) {
            backgroundSprite.drawCells(graphics, 4, 240, 160, 0);
        }
        setClipRect(0, 0, 480, 320);
        // Modes 2 and 3 raise a different set of dirty bits from the other modes.
        if (gameMode == 3 || gameMode == 2) {
            hudDirtyFlags |= 0x138c8;
        } else {
            hudDirtyFlags |= 0x100f8;
        }
        fontSprites[1].paletteIndex = 0;
        if (gameMode != 3 && gameMode != 2) {
            drawString("/", 1, 74, 21, 3);
        }
        sprites[23].drawCells(graphics, 0, 238, 14, 0);
        drawString(new StringBuffer().append("/").append(raceLaps).toString(), 1, 232, 14, 6);
        // The lap value is clamped to the range 1 to raceLaps before it is drawn: lap 0 shows 1,
        // and lap 5 with raceLaps 3 shows 3.
        int shownLap = Math.max(playerCar.lap, 1);
        graphics.setColor(bgColor);
        shownLap = Math.min(shownLap, raceLaps);
        drawString(new StringBuffer().append("").append(shownLap).toString(), 1, 232, 14, 10);
        // (x & 8) ^ x is x with bit 8 removed, so the and clears only that bit: 0x1c gives 0x14
        // and then 0x1c & 0x14 = 0x14. The same pattern clears single bits further down.
        hudDirtyFlags &= (hudDirtyFlags & 8) ^ hudDirtyFlags;
        if (playerCar.raceState != -1 || countdownStep > 4) {
            if (gameMode != 2 && gameMode != 1) {
                // position marker on the track minimap
                int dotX = 2 * (playerCar.segment * (FontTable.entries.length - 2 >> 1) / (segmentCount - 1));
                // At dotX 0 there is no earlier pair, so the trailing dot and the narrowed clip
                // are skipped; the red marker is still drawn.
                if (dotX > 0) {
                    graphics.fillRect(210 + FontTable.entries[dotX - 2], 3 + FontTable.entries[dotX - 1], 2, 2);
                    setClipRect(210 + FontTable.entries[dotX] - 3, 3 + FontTable.entries[dotX - 1] - 3, 9, 6);
                }
                resetClip();
                graphics.setColor(16711680);
                // The current pair is marked with a red 3 by 3 square, after which the colour goes
                // back to bgColor for the text that follows.
                graphics.fillRect(210 + FontTable.entries[dotX], 3 + FontTable.entries[dotX + 1], 3, 3);
                graphics.setColor(bgColor);
            }
        }
        // This condition reduces to gameMode being neither 2 nor 3, because modes 4 and 1 already
        // satisfy its first half.
        if (gameMode != 3 && gameMode != 2 || gameMode == 4 || gameMode == 1) {
            // Places are zero-based in the fields and one-based here; cell place - 1 is drawn, so
            // playerPlace 0 shows cell 0. Mode 4 shows the enemy-derived rankedPlace instead.
            int place = gameMode == 4 ? rankedPlace + 1 : playerPlace + 1;
            clockSprite.drawCells(graphics, place - 1, 44, 5, 0);
            hudDirtyFlags &= (hudDirtyFlags & 0x10) ^ hudDirtyFlags;
        }
        if (gameMode != 3 && gameMode != 2 || gameMode == 4 || gameMode == 1) {
            int lapsRemaining = ballCount;
            drawString(new StringBuffer().append("").append(lapsRemaining + 1).toString(),
                    1, 84, 18, 20);
            hudDirtyFlags &= (hudDirtyFlags & 0x20) ^ hudDirtyFlags;
        }
        // Any change of totalScore starts a flash timed in 400 ms phases. Phases 0 and 2 use
        // colour 2, phase 1 uses colour 0, and phase 3 restores colour 0 and ends the flash. For
        // example, 900 ms after the change falls in phase 2.
        if (lastScore != raceScore) {
            lastScore = raceScore;
            scoreFlash = true;
        }
        if (scoreFlash) {
            if (flashStart == 0) {
                flashStart = System.currentTimeMillis();
            }
            long timeDiff = System.currentTimeMillis() - flashStart;
            if (timeDiff / 400 == 0 || timeDiff / 400 == 2) {
                fontSprites[1].setPalette(2);
            } else if (timeDiff / 400 == 1) {
                fontSprites[1].setPalette(0);
            } else if (timeDiff / 400 == 3) {
                fontSprites[1].setPalette(0);
                flashStart = 0;
                scoreFlash = false;
            }
        }
        drawNumber(raceScore, -1, 0, 1, 477, 14, 10);
        fontSprites[1].setPalette(0);
        // The module is placed just left of the drawn score using its measured width; a score of
        // 120 measures 5 + 7 + 14 + 14 = 40, which puts it at x 437.
        sprites[18].drawRange(graphics, 1, 0, 477 - measureNumberWidth(raceScore), 22, 0);
        hudDirtyFlags = hudDirtyFlags & ((hudDirtyFlags & 0x40) ^ hudDirtyFlags);
        hudDirtyFlags = hudDirtyFlags & ((hudDirtyFlags & 0x200) ^ hudDirtyFlags);
        hudDirtyFlags = hudDirtyFlags & ((hudDirtyFlags & 0x400) ^ hudDirtyFlags);
        // actionCooldown counts down once per paint while a key action is held, except for no
        // action (-1) and the three listed action codes.
        if (awardMessageId != -1 && awardMessageId != 94 && awardMessageId != 92 && awardMessageId != 97) {
            actionCooldown--;
        }
        if (playerCar.raceState != -1 || gameMode == 4) {
            if ((hudDirtyFlags & 0x800) != 0) {
                hudDirtyFlags &= (hudDirtyFlags & 0x800) ^ hudDirtyFlags;
            }
            if ((hudDirtyFlags & 0x1000) != 0 || (gameMode == 4 && playerCar.raceState != -1)) {
                fontSprites[0].setPalette(1);
                drawString(formatTime(raceTime, 11), 0, 47, 55, 36);
            }
            // In mode 2 a message stays up for messageTimer paints, one tick taken per frame.
            if (gameMode == 2 && message != null && messageTimer > 0) {
                drawString(message, 0, 240, 120, 17);
                messageTimer--;
            }
        }
        String text = "";
        // Speed is fixed point with 12 fraction bits, scaled by 3.6 or 2.237 depending on
        // metricUnits, which also chooses label cell 8 or 9. A speed of 40960 (10.0) shows 36 or
        // 22.
        int speedValue = playerCar.speed;
        if (speedValue == 0) {
            speedValue = 0;
        } else if (metricUnits) {
            speedValue = speedValue * 36 / 10 >> 12;
        } else {
            speedValue = speedValue * 2237 / 1000 >> 12;
        }
        text = new StringBuffer().append(text).append(speedValue).toString();
        drawString(text, 1, 240, 39, 24);
        clockSprite.drawCells(graphics, metricUnits ? 8 : 9, 240, 38, 0);
        // The angle used this frame becomes the starting point that updateRevNeedle eases from
        // next time.
        prevAngle = revAngle;
        resetClip();
        paintEnergyGauge();
        if (playerCar.raceState != -1) {
            if (gameMode == 3 || gameMode == 4) {
                sprites[23].drawCells(graphics, 1, 10, 55, 0);
            } else if (gameMode == 2) {
                sprites[23].drawCells(graphics, 3, 10, 55, 0);
            } else if (gameMode == 1) {
                sprites[23].drawCells(graphics, 4, 10, 55, 0);
                // Mode 1 shows the kill count against the first threshold, using text entry 108 as
                // its label.
                int killsRequired = raceTargets[0];
                int currentKills = kills;
                fontSprites[0].setPalette(0);
                drawString(new StringBuffer().append(SoundBank.getString(108)).append(" ").append(currentKills).append("/").append(killsRequired).toString(), 0, 47, 55, 36);
            }
        }
        if (state == 49) {
            resetClip();
        }
        // Three on-screen buttons, each drawn with its pressed cell (1, 5, 7) or released cell (0,
        // 4, 6) according to MenuScreen's button state.
        if (touchButtonSprite != null) {
            if (MenuScreen.isButtonPressed(5)) {
                touchButtonSprite.drawCells(graphics, 1, 360, 247, 0);
            } else {
                touchButtonSprite.drawCells(graphics, 0, 360, 247, 0);
            }
            if (MenuScreen.isButtonPressed(8)) {
                touchButtonSprite.drawCells(graphics, 5, 60, 263, 0);
            } else {
                touchButtonSprite.drawCells(graphics, 4, 60, 263, 0);
            }
            if (MenuScreen.isButtonPressed(13)) {
                touchButtonSprite.drawCells(graphics, 7, 5, -3, 0);
            } else {
                touchButtonSprite.drawCells(graphics, 6, 5, -3, 0);
            }
        }
        // Once raceState is -1, three result rows are drawn 66 px apart, at y 84, 150 and 216.
        // Mode 2 lists the thresholds in reverse order, modes 3 and 4 list them in order, and
        // modes 1 and 6 prefix text 108. In any other mode, line stays empty.
        if (playerCar.raceState == -1) {
            // results panel with the three target rows
            GarageScreen.drawFilledPanel(graphics, 100, 32, 280, 225);
            fontSprites[0].setPalette(0);
            drawText(68, 0, 240, 41, 3);
            int rowY = 84;
            String line = "";
            for (int row = 0; row < 3; ++row) {
                if (gameMode == 1 || gameMode == 6) {
                    line = new StringBuffer().append(SoundBank.getString(108)).append(" ").append(raceTargets[row]).toString();
                } else {
                    int value;
                    if (gameMode == 2) {
                        value = raceTargets[2 - row];
                        line = formatTime(value, 11);
                    } else if (gameMode == 3 || gameMode == 4 || gameMode == 1) {
                        value = raceTargets[row];
                        line = formatTime(value, 11);
                    }
                }
                fontSprites[1].setPalette(0);
                drawString(line, 1, 263, rowY, 3);
                buttonItems.drawCells(graphics, 0, 133, rowY, 0);
                bonusSprite.drawCells(graphics, row + 8, 133, rowY, 0);
                rowY += 66;
            }
        }

    }

    /**
     * Sets the angle to 1024 plus a rock position from 0 to 768, taken from where the speed lies
     * between the current gear's low speed and the next gear's speed. With gear speeds 1000 and
     * 3000 and a speed of 2000, (1000 << 9) / 2000 = 256, which gives 1280. BallPhysics.gear must
     * be at least 1 and below the array length, and the two speeds must differ.
     */
    private static void updateRevNeedle(int delta) {
        int lowSpeed;
        int highSpeed;
        revAngle = 1024;
        lowSpeed = playerCar.gearSpeeds[BallPhysics.gear - 1];
        highSpeed = playerCar.gearSpeeds[BallPhysics.gear];
        int rockPosition = (playerCar.speed - lowSpeed << 9) / (highSpeed - lowSpeed);
        if (rockPosition > 768) {
            rockPosition = 768;
        } else if (rockPosition < 0) {
            rockPosition = 0;
        }
        revAngle = revAngle + rockPosition;
        // While the speed is changing, the angle eases from prevAngle toward the new value by a
        // factor of delta * 5 / 4096, capped at 1 (a delta of 400 moves it about half way). Adding
        // frameIndex & 0x10 then alternates an extra 0 or 16 every 16 frames.
        if (playerCar.speed != playerCar.previousSpeed) {
            revAngle = prevAngle + (Math.min(Math.max(delta * 5, 0), 4096) * ((revAngle & 0x7ff) - prevAngle) >> 12);
            revAngle = revAngle + (frameIndex & 0x10);
        }
    }

    /**
     * Draws the vertical gauge as six one-pixel columns starting at y 255. Each value uses 4096 as
     * full scale, mapped to 82 px plus a 71 px base; for example, gaugeLevel 2048 gives 41 + 71 =
     * 112, so the top of column 0 sits at y 208. Each later column is one pixel shorter, which
     * slants the top edge.
     */
    private static void paintEnergyGauge() {
        backgroundSprite.drawCells(graphics, 0, 9, 255, 0);
        int current = (gaugeLevel * 82 >> 12) + 65 + 6;
        int target = (gaugeTarget * 82 >> 12) + 65 + 6;
        int previous = (gaugeLag * 82 >> 12) + 65 + 6;
        for (int i = 0; i < 6; i++) {
            graphics.setColor(gaugeColors[0][i]);
            graphics.drawLine(i + 9, 255, i + 9, 320 - (current - i));
            // The previous and target spans are drawn only when those values differ from the
            // current one; otherwise they would cover the same pixels.
            if (gaugeLevel != gaugeLag) {
                graphics.setColor(gaugeColors[1][i]);
                graphics.drawLine(i + 9, 320 - (previous - i), i + 9, 320 - (current - i));
            }
            if (gaugeLevel != gaugeTarget) {
                graphics.setColor(gaugeColors[2][i]);
                graphics.drawLine(i + 9, 320 - (target - i), i + 9, 320 - (current - i));
            }
        }
    }

    /**
     * Returns the pixel width of a number as drawn in the HUD font. The do loop runs at least
     * once, so 0 measures 5 + 14 = 19.
     */
    private static int measureNumberWidth(int value) {
        // a minus sign adds width; the digit 1 is narrower than the others
        int width = value >= 0 ? 5 : 13;
        int rest = value < 0 ? -value : value;
        do {
            width += rest % 10 == 1 ? 7 : 14;
        } while ((rest /= 10) > 0);
        return width;
    }

    /**
     * Advances one tick in a fixed order: the player's control and movement, the enemy (except in
     * modes 2 and 3), the pooled actors, then collisions. After that it works out the player's
     * place and the camera values that the road and background drawing read. delta is the tick
     * length, also used for easing and for counting the shake down.
     */
    private static void updateRace(int delta) {
        longCurveAhead = false;
        if (curvature[playerCar.segment] != 0) {
            // set when the curve keeps its direction for the next 8 segments
            boolean found = false;
            for (int i = 1; i <= 8; i++) {
                // Indices wrap with segmentCount, so a curve running past the last segment
                // continues with the first; a straight or reversing segment among the next 8 stops
                // the search.
                int ahead = curvature[(playerCar.segment + i) % segmentCount];
                if (curvature[playerCar.segment] * ahead <= 0) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                longCurveAhead = true;
            }
        }

        playerCar.updateControl(delta);
        playerCar.move(delta);
        if (gameMode != 2 && gameMode != 3) {
            enemyActor.updateAi(delta);
            enemyActor.move(delta);
        }
        for (int i = 0; i < actorPool.length; i++) {
            actorPool[i].update(delta);
        }
        // Actor collisions are applied only while the player is neither wrecked (finished) nor past
        // the finish line, so a finished race cannot be changed by later contacts.
        playerCar.collide();
        if (!playerCar.finished && playerCar.lap <= raceLaps) {
            for (int i = 0; i < actorPool.length; i++) {
                if (actorPool[i].enabled) {
                    actorPool[i].applyCollision();
                }
            }
            if (gameMode != 2 && gameMode != 3 && enemyActor.enabled) {
                enemyActor.collide();
                enemyActor.applyCollision();
            }
        }
        if (!levelOver) {
            // Mode 5 uses two places: 0, or 1 when the active enemy's distance to the player is
            // above -100; an inactive enemy gives 0 if its progress is not positive.
            if (gameMode == 5) {
                if (enemyActor.enabled) {
                    playerPlace = 0;
                    if (enemyActor.distanceTo(playerCar) > -100) {
                        playerPlace++;
                    }
                } else if (enemyActor.progress() <= 0) {
                    playerPlace = 0;
                } else {
                    playerPlace = 1;
                }
            } else if (gameMode == 2) {
                // Mode 2 improves the place by one step per tick once raceTime reaches the
                // threshold for the next place: place 3 needs raceTargets[0], and place 1 needs
                // raceTargets[2].
                if (playerPlace > 0 && raceTime >= raceTargets[3 - playerPlace]) {
                    playerPlace--;
                    if (lastPlace != playerPlace) {
                        firstFrame = true;
                    }
                    if (playerPlace < 0) {
                        playerPlace = 0;
                    }
                }
            } else if (gameMode == 3 || gameMode == 4) {
                if (enemyActor != null) {
                    rankedPlace = enemyActor.rank;
                    if (enemyActor.enabled && enemyActor.distanceTo(playerCar) > -100) {
                        rankedPlace++;
                    }
                }

                // Modes 3 and 4 score raceTime plus 1000 per bonus tick. A score of at least
                // raceTargets[2], or a finished player in mode 4, gives place 3; otherwise the
                // first threshold the score does not pass gives the place. With thresholds 100,
                // 200 and 300, a score of 150 gives place 1.
                if (gameMode == 4 && playerCar.finished || raceTime + bonusTicks * 1000L >= raceTargets[2]) {
                    playerPlace = 3;
                } else {
                    for (int placeIndex = 0; placeIndex < 3; placeIndex++) {
                        if (raceTime + bonusTicks * 1000L <= raceTargets[placeIndex]) {
                            playerPlace = placeIndex;
                            break;
                        }

                    }

                }
                if (lastPlace != playerPlace) {
                    firstFrame = true;
                }
            } else {
                // In other modes the place is the enemy's rank, plus one when the active enemy is
                // within the -100 distance.
                playerPlace = enemyActor.rank;
                if (enemyActor.enabled && enemyActor.distanceTo(playerCar) > -100) {
                    playerPlace++;
                }
            }
        }
        // lastPlace holds the place seen last tick. Outside modes 1 to 3, a change raises dirty
        // bit 0x10, which paintHud clears after redrawing the place cell.
        if (lastPlace != playerPlace) {
            if (gameMode != 1 && gameMode != 3 && gameMode != 2) {
                hudDirtyFlags |= 0x10;
            }
            lastPlace = playerPlace;
        }
        horizonRow = 194 + (bobOffset >> 1);
        lapCount = 0;
        // The view distance eases toward the player's camera distance at delta * 5 / 4096 per
        // tick, capped to a full step.
        bounceOffset = bounceOffset
                + ((Math.min(Math.max(delta * 5, 0), 4096) * (playerCar.cameraDistance - bounceOffset)) >> 12);
        camSegment = playerCar.segment;
        // Segments are 1024 units long and the camera sits 700 + distance behind the player. An
        // offset of 300 with distance 0 gives -400, which wraps to 624 in the previous segment.
        camZ = playerCar.offset - (700 + distance);
        if (camZ < 0) {
            // the camera sits in the previous segment
            camZ += 1024;
            camSegment--;
            if (camSegment < 0) {
                camSegment += segmentCount;
            }
            // The lateral camera position is taken from the player's, minus the curve's sideways
            // drift, read from sineTable at 512 minus the angle and masked to its 2048 entries. The
            // previous-segment case subtracts the drift of a whole segment plus the part travelled
            // in the current one.
            curveAngle = -(curvature[playerCar.segment] * playerCar.offset) >> 10;
            camX = playerCar.lateralPosition;
            camX -= SoundBank.sineTable[512 - curveAngle & 0x7ff] << 10 >> 12;
            camX -= (SoundBank.sineTable[512 - (curveAngle + curvature[playerCar.segment]) & 0x7ff] * playerCar.offset) >> 12;
        } else {
            curveAngle = (curvature[playerCar.segment] * (1024 - playerCar.offset)) >> 10;
            camX = playerCar.lateralPosition;
            camX -= (SoundBank.sineTable[512 - curveAngle & 0x7ff] * playerCar.offset) >> 12;
        }
        // The pitch eases toward the camera segment's height at delta * 3 / 4096, which is slower
        // than the distance easing.
        camPitch = camPitch + ((Math.min(Math.max(delta * 3, 0), 4096) * (heights[camSegment] - camPitch)) >> 12);
        // The background scroll is the accumulated curvature plus the share of the current segment
        // covered, divided by depthB, wrapped to 2048 steps and spread across the 480 px width.
        // depthA and depthB must not be zero.
        skyScrollX = 480 * ((originX + (curvature[playerCar.segment] * playerCar.offset >> 10) << 7) / depthB & 0x7ff) >> 11;
        int trackHeight = originY + (heights[playerCar.segment] * playerCar.offset >> 10);
        int farPitchOffset = ((SoundBank.sineTable[512 - camPitch & 0x7ff] << 13) / depthA >> 12) + bobOffset;
        int nearPitchOffset = ((SoundBank.sineTable[512 - camPitch & 0x7ff] << 13) / depthB >> 12) + bobOffset;
        // The far and near layers move with the track height and pitch by different depths; the
        // nearer layer (smaller divisor) moves further, which gives the parallax.
        skyBandY = skyBandBaseY + (trackHeight << 2) / depthA + farPitchOffset;
        skyImageY = skyImageBaseY + (trackHeight << 2) / depthB + nearPitchOffset;
        // The scale is remaining * priority / length in 12-bit fixed point, so priority also
        // multiplies the amplitude. With length 300, remaining 150 and priority 1, the scale is
        // 2048, so ampX 8 becomes 4 with alternating sign. The origin is restored once the shake
        // has run out.
        if (shakeRemaining > 0) {
            // shake fades out over its length and alternates direction each frame
            int shakeScale = ((shakeRemaining * shakePriority) << 12) / shakeLength;
            moveOrigin(((shakeAmpX * shakeScale) >> 12) * shakeSign,
                    ((shakeAmpY * shakeScale) >> 12) * shakeSign);
            shakeSign = -shakeSign;
            shakeRemaining -= delta;
            if (shakeRemaining <= 0) {
                moveOrigin(0, 0);
            }
        }
        // In mode 5, the tick on which the player first reaches lap 2 activates the enemy
        // ghostOffset segments away from the player (1024 units each), at the player's speed.
        if (gameMode == 5 && playerCar.lap == 2 && playerCar.lap != playerCar.prevLap) {
            enemyActor.enabled = true;
            enemyActor.follow(playerCar, ghostOffset << 10);
            enemyActor.speed = playerCar.speed;
        }
    }


/*
 * Draws a pseudo-3D road scene through the shared static Graphics. renderTrack works in fixed
 * passes. It projects the twelve segments ahead of the camera into screen space. It paints the
 * road surface, side walls and path strips from near to far while narrowing a clip window. It then
 * draws the sky and background, then overhead structures, roadside shapes and per-node objects
 * from far to near, and finally lap-dependent overlay lines. The per-node arrays are scratch state
 * written by the first pass and read by every later one, so the passes must keep this order.
 */


/**
 * All fields are static, so there is one shared scene; renderTrack rewrites the node arrays and
 * the clip state on every call and reads the camera fields as left by other code.
 */


   /**
    * Reads the camera fields camSegment, curveAngle, camPitch, camX, camZ and
    * camHeight, and writes all per-node arrays plus clipY, skyImageY, radarScale and groundFillColor
    * along the way.
    */
   private static void renderTrack() {
      int nextX = 0;
      int nextZ = 0;
      int nextY = 0;
      // The walk starts at the camera segment with its heading and relative pitch; positions start
      // at minus the camera offsets, so every node comes out relative to the camera.
      int segment = camSegment;
      int angle = curveAngle;
      int pitch = heights[segment] - camPitch;
      int posX = -camX;
      int posZ = -camZ;
      int startY = -camHeight;
      // Scales the player's offset by the cosine of its segment's relative pitch (table
      // offset 512 of a 2048-step turn), with products shifted right by 12.
      int carLift = playerCar.offset * SoundBank.sineTable[512 - (heights[playerCar.segment] - camPitch) & 0x7ff] >> 12;
      // When the player is on another segment than the camera, a quarter of the camera segment's
      // cosine is added, since << 10 >> 12 divides by 4.
      if (playerCar.segment != camSegment) {
         carLift += SoundBank.sineTable[512 - (heights[camSegment] - camPitch) & 0x7ff] << 10 >> 12;
      }
      // Lowering every relative height by lift and bounce pushes projected points down the screen,
      // as if the camera rose.
      int posY = startY - (carLift + bounceOffset);
      int roadWidth = halfRoadWidth << 1;
      int stepZ = 0;
      int node;
      // project the next 12 track nodes into screen space
      for (node = 0; node < 12; node++) {
         nodeCount[node] = 0;
         nodeLaneCount[node] = 0;
         // Step for one segment: x from minus the heading's cosine, depth from the heading's sine
         // times the pitch's sine, height from the pitch's cosine; positions advance a quarter of
         // it per node.
         int stepX = -SoundBank.sineTable[512 - angle & 0x7ff];
         stepZ = SoundBank.sineTable[angle & 0x7ff] * SoundBank.sineTable[pitch & 0x7ff] >> 12;
         short stepY = SoundBank.sineTable[512 - pitch & 0x7ff];
         // Values are stored before advancing, so node n holds a segment's near end and node n + 1
         // its far end.
         nodeIndex[node] = segment;
         nodeX[node] = posX;
         nodeZ[node] = posZ;
         nodeY[node] = posY;
         nodeStepX[node] = stepX;
         nodeStepZ[node] = stepZ;
         nodeStepY[node] = stepY;
         int fromX = posX - halfRoadWidth;
         int fromZ = posZ;
         int fromY = posY;
         posX += stepX >> 2;
         posZ += stepZ >> 2;
         posY += stepY >> 2;
         nextX = posX - halfRoadWidth;
         nextZ = posZ;
         nextY = posY;
         edgeWidth[node] = 0;
         nodeScale[node] = 0;
         // Nodes whose far end is at depth 500 or less keep width 0 and scale 0 and are skipped
         // later.
         if (nextZ >= 500) {
            // clip the segment against the near plane
            if (fromZ < 500) {
               // Slides the near end along the segment to depth 500; fromZ 300 and nextZ 700 give
               // 200 / 400, half-way to the far end.
               fromX = (nextX - fromX) * (500 - fromZ) / (nextZ - fromZ) + fromX;
               fromY = (nextY - fromY) * (500 - fromZ) / (nextZ - fromZ) + fromY;
               fromZ = 500;
            }
            // Scale equals 4096 at depth focalLength; screen offsets are world offsets times scale
            // >> 12 around column 240 and row horizonRow.
            int scale = (focalLength << 12) / fromZ;
            int screenY = horizonRow - (fromY * scale >> 12);
            int screenX = 240 + (fromX * scale >> 12);
            int screenWidth;
            // Widths under 60 grow about their centre (40 moves left by 10 and becomes 60), so
            // node widths stay inside the 60 to 1500 range the scanline images cover.
            if ((screenWidth = roadWidth * scale >> 12) < 60) {
               screenX += screenWidth - 60 >> 1;
               screenWidth = 60;
            } else if (screenWidth > 1500) {
               int excess = screenWidth - 1500;
               screenX += (excess >> 1) + excess * camX / (halfRoadWidth << 1);
               screenWidth = 1500;
            }
            edgeLeft[node] = screenX;
            edgeY[node] = screenY;
            edgeWidth[node] = screenWidth;
            nodeScale[node] = scale;
         }
         // Segments wrap at segmentCount, and the heading then gains the new segment's curvature.
         segment++;
         if (segment >= segmentCount) {
            segment = 0;
         }
         angle += curvature[segment];
         pitch = heights[segment] - camPitch;
      }
      // Node 12 is the far end of node 11 and is projected only if it is beyond depth 500 and the
      // last step still moves forward; wide widths are not clamped here.
      edgeWidth[node] = 0;
      nodeScale[node] = 0;
      if (nextZ >= 500 && stepZ > 0) {
         int scale = (focalLength << 12) / nextZ;
         int screenY = horizonRow - (nextY * scale >> 12);
         int screenX = 240 + (nextX * scale >> 12);
         int screenWidth = roadWidth * scale >> 12;
         nodeX[node] = posX;
         nodeZ[node] = posZ;
         nodeY[node] = posY;
         if (screenWidth < 60) {
            screenX += screenWidth - 60 >> 1;
            screenWidth = 60;
         }
         edgeLeft[node] = screenX;
         edgeY[node] = screenY;
         edgeWidth[node] = screenWidth;
         nodeScale[node] = scale;
      }
      resetClip();
      int fog = 0;
      int extraLeft = 0;
      int extraRight = 0;
      int prevLeftLanes = 0;
      int prevRightLanes = 0;
      int leftWallX = 0;
      int rightWallX = 0;
      int inRun = 0;
      int leftWall = 0;
      int rightWall = 0;
      int segment2 = camSegment;
      // Road pass: the covered row starts at the bottom, 320, and the window left..right starts as
      // the full 480 columns shifted by originOffsetX.
      Game.clipY = 320;
      int clipTop = 320;
      int left = 0 - originOffsetX;
      int visibleWidth = 480;
      int right = left + 480;
      graphics.setColor(16711680);
      resetClip();
      // draw the road from near to far
      for (int n = 0; n < 12; n++) {
         int leftDone = 0;
         int rightDone = 0;
         // A slice is drawn only when both its node and the next one projected.
         if (edgeWidth[n] != 0 && edgeWidth[n + 1] != 0) {
            // Records the window before this slice's walls narrow it; objects at node n are later
            // clipped to it.
            clipBottomRow[n] = clipTop;
            clipLeft[n] = left;
            clipWidth[n] = visibleWidth;
            int nearX = edgeLeft[n];
            int nearY = edgeY[n];
            int nearW = edgeWidth[n];
            int farX = edgeLeft[n + 1];
            int farY = edgeY[n + 1];
            int farW = edgeWidth[n + 1];
            int leftLanes = segmentFlags[segment2] >> 2 & 3;
            int rightLanes = segmentFlags[segment2] >> 4 & 3;
            int roadNearX;
            int roadFarX;
            int roadNearW;
            int roadFarW;
            // With no closed lanes the whole width is road; when closed lanes reach laneCount the
            // surface shrinks to a zero-width line at the centre.
            if (leftLanes <= 0 && rightLanes <= 0) {
               roadNearX = nearX;
               roadFarX = farX;
               roadNearW = nearW;
               roadFarW = farW;
            } else if (leftLanes + rightLanes >= laneCount) {
               roadNearX = nearX + (nearW >> 1);
               roadFarX = farX + (farW >> 1);
               roadNearW = 0;
               roadFarW = 0;
            } else {
               // For example nearW 300, laneCount 3 and one closed lane per side give a lane of
               // 100, so the surface starts 100 in and is 100 wide.
               int nearLane = nearW / laneCount;
               int farLane = farW / laneCount;
               int nearCut = nearLane * leftLanes;
               int farCut = farLane * leftLanes;
               roadNearX = nearX + nearCut;
               roadNearW = nearW - (nearCut + nearLane * rightLanes);
               roadFarX = farX + farCut;
               roadFarW = farW - (farCut + farLane * rightLanes);
            }
            // A change in closed lanes starts a new run, so wall sides are chosen again.
            if (leftLanes != prevLeftLanes || rightLanes != prevRightLanes) {
               inRun = 0;
            }
            prevLeftLanes = leftLanes;
            prevRightLanes = rightLanes;
            byte drawFlags = segmentDrawFlags[segment2];
            // Only slices whose near row is at or below the top and whose far row is at or above
            // the bottom get painted.
            if (nearY >= 0 && farY <= 320) {
               int depth;
               // For example fogStart 4096 and depth 8192 give (4096 << 8) / 8192 = 128.
               if ((depth = nodeZ[n]) > fogStart) {
                  fog = (depth - fogStart << 8) / (12288 - fogStart);
               } else {
                  fog = 0;
               }
               // Side walls: the first slice of a run reads bits 1 and 2 to choose sides, and
               // later slices of the run keep them.
               if ((drawFlags & 0xc0) == 128) {
                  if (inRun == 0) {
                     leftWall = (drawFlags & 1) != 0 ? 1 : 0;
                     rightWall = (drawFlags & 2) != 0 ? 1 : 0;
                  }
                  int blend = (segment2 & 1) == 0 ? wallColorA : wallColorB;
                  // Even and odd segments alternate wallColorA and wallColorB, passed to
                  // blendColor with hazeColor and the fog weight.
                  int color = blendColor(hazeColor, blend, fog);
                  graphics.setColor(color);
                  int clipHeight = Game.clipY;
                  // The left wall fills the full height down to clipY from the screen's left (on a
                  // run's first slice or at node 0) or from the outer road edge to the inner edge,
                  // then moves the window's left bound to that inner edge.
                  if (leftWall != 0) {
                     int outer;
                     int inner;
                     if (roadNearX < roadFarX) {
                        outer = roadNearX;
                        inner = roadFarX;
                     } else {
                        outer = roadFarX;
                        inner = roadNearX;
                        // When the far edge lies left of the near edge, node n's recorded clip is
                        // narrowed to begin at the inner edge.
                        if (roadNearX > left) {
                           clipWidth[n] += clipLeft[n] - inner;
                           clipLeft[n] = inner;
                        }
                     }
                     if (inner > right) {
                        inner = right;
                     }
                     if (inner > left) {
                        if (inRun == 0 || n == 0) {
                           outer = 0 - originOffsetX;
                        }
                        if (outer < left) {
                           outer = left;
                        }
                        graphics.fillRect(outer, 0, inner - outer, clipHeight);
                        visibleWidth += left - inner;
                        left = inner;
                     }
                     leftDone = 1;
                  }
                  // The right wall mirrors this, using the road's right edges and ending the
                  // window at the wall's inner edge.
                  if (rightWall != 0) {
                     int outer = roadNearX + roadNearW;
                     int inner;
                     if ((inner = roadFarX + roadFarW) > outer) {
                        int swap = outer;
                        outer = inner;
                        inner = swap;
                        if (swap < right) {
                           clipWidth[n] = inner - clipLeft[n];
                        }
                     }
                     if (inner < left) {
                        inner = left;
                     }
                     if (inner < right) {
                        if (inRun == 0 || n == 0) {
                           outer = 480 - originOffsetX;
                        }
                        if (outer > right) {
                           outer = right;
                        }
                        graphics.fillRect(inner, 0, outer - inner, clipHeight);
                        visibleWidth = inner - left;
                     }
                     rightDone = 1;
                  }
                  inRun = 1;
               }
               // right is recomputed only after both walls have moved the window.
               right = left + visibleWidth;
               // A slice rising toward the viewer (near row above far row) paints nothing; it only
               // pulls clipTop up to just below its near row and records that as node n's bottom
               // clip.
               if (nearY < farY) {
                  if (nearY < clipTop) {
                     clipTop = nearY + 1;
                  }
                  clipBottomRow[n] = clipTop;
               } else if (nearY >= farY) {
                  // Painting starts at the near row, capped to just above rows already covered and
                  // to row 319; the far row is clamped to 0.
                  int row = nearY;
                  if (nearY >= Game.clipY) {
                     row = Game.clipY - 1;
                  } else if (row >= 320) {
                     row = 319;
                  }
                  if (farY < 0) {
                     farY = 0;
                  }
                  // Nothing is painted when the slice lies wholly behind nearer road or node n's
                  // window is empty.
                  if (row >= farY && clipWidth[n] > 0) {
                     int shade = (segment2 & 1) == 0 ? rumbleColorA : rumbleColorB;
                     int groundShade;
                     // The ground colour alternates rumbleColorA and rumbleColorB by segment
                     // parity and is also kept in groundFillColor.
                     groundFillColor = groundShade = blendColor(fadeTo, shade, fog);
                     // Path strip: on a run's first slice its outer edges start pathWidth (scaled
                     // to node n) beyond the chosen road edges; each later slice continues from
                     // the previous far end, so the strip stays continuous across slices.
                     if ((drawFlags & 0xc0) == 64) {
                        int path = drawFlags & 0xf;
                        int pathColor = pathColors[path][segment2 & 1];
                        int wallColor = blendColor(hazeColor, pathColor, fog);
                        int pathWidth = pathWidths[path];
                        int farScale = nodeScale[n + 1];
                        if (inRun == 0) {
                           leftWall = 0;
                           rightWall = 0;
                           byte sides = pathFlags[path];
                           int nearOffset = pathWidth * nodeScale[n] >> 12;
                           if ((sides & 1) != 0) {
                              leftWallX = roadNearX - nearOffset;
                              leftWall = 1;
                           }
                           if ((sides & 2) != 0) {
                              rightWallX = roadNearX + roadNearW + nearOffset;
                              rightWall = 1;
                           }
                           inRun = 1;
                        }
                        int farOffset = pathWidth * farScale >> 12;
                        int extraWall = 0;
                        if (leftWall != 0) {
                           int prevX = leftWallX;
                           int newX;
                           leftWallX = newX = roadFarX - farOffset;
                           int sideColor = wallColor;
                           int limit = left;
                           int top = farY;
                           int bottom = nearY;
                           int farEdge = roadFarX + 2;
                           int nearEdge = roadNearX + 2;
                           int x1 = newX;
                           int x2 = prevX;
                           int y2 = bottom;
                           int rectX;
                           int rectY;
                           int triRight;
                           // The strip is a triangle plus a rectangle reaching the window's left
                           // bound; if the strip crosses the bound, the triangle's lower corner is
                           // moved onto it, with its row found by linear interpolation.
                           if (x1 > x2) {
                              if (x2 < limit) {
                                 y2 = top + (bottom - top) * (limit - x1) / (x2 - x1) + 1;
                                 x2 = limit;
                              }
                              rectX = x2;
                              rectY = top;
                              triRight = x1;
                           } else {
                              if (x1 < limit) {
                                 x1 = limit;
                              }
                              rectX = x1;
                              rectY = bottom;
                              triRight = x2;
                           }
                           if (Math.max(nearEdge, farEdge) > limit) {
                              graphics.setColor(sideColor);
                              if (triRight > limit) {
                                 graphics.fillTriangle(x2, y2, x1, top, rectX, rectY);
                              }
                              if (rectX > limit) {
                                 graphics.fillRect(limit, top, (rectX - limit) / 2 + 1, bottom - top);
                                 graphics.fillRect(limit + (rectX - limit) / 2, top, (rectX - limit) / 2, bottom - top);
                              }
                           }
                           leftDone = 1;
                        }
                        // Same construction for the right strip, mirrored against the window's
                        // right bound.
                        if (rightWall != 0) {
                           int prevX = rightWallX;
                           int newX;
                           rightWallX = newX = roadFarX + roadFarW + farOffset;
                           int sideColor = wallColor;
                           int limit = right;
                           int top = farY;
                           int bottom = nearY;
                           int farEdge = roadFarX + roadFarW - 2;
                           int nearEdge = roadNearX + roadNearW - 2;
                           int x1 = newX;
                           int x2 = prevX;
                           int y2 = bottom;
                           int rectX;
                           int triLeft;
                           int rectY;
                           if (x1 < x2) {
                              if (x2 > limit) {
                                 y2 = top + (bottom - top) * (limit - x1) / (x2 - x1) + 1;
                                 x2 = limit;
                              }
                              rectX = x2;
                              triLeft = x1;
                              rectY = top;
                           } else {
                              if (x1 > limit) {
                                 x1 = limit;
                              }
                              rectX = x1;
                              triLeft = x2;
                              rectY = bottom;
                           }
                           if (Math.min(nearEdge, farEdge) < limit) {
                              graphics.setColor(sideColor);
                              if (triLeft < limit) {
                                 graphics.fillTriangle(x2, y2, x1, top, rectX, rectY);
                              }
                              if (rectX < limit) {
                                 graphics.fillRect(rectX, top, (limit - rectX) / 2 + 1, bottom - top);
                                 graphics.fillRect(rectX + (limit - rectX) / 2, top, (limit - rectX) / 2, bottom - top);
                              }
                           }
                           rightDone = 1;
                        }
                     }
                     // Where no wall or strip covered a side, ground colour fills from the window
                     // edge to 2 pixels past the road edge, overlapping the road.
                     if (leftDone == 0) {
                        int end = Math.min(Math.max(roadNearX, roadFarX) + 2, right);
                        if (left < end) {
                           graphics.setColor(groundShade);
                           graphics.fillRect(left, farY, end - left, nearY - farY);
                        }
                     }
                     if (rightDone == 0) {
                        int start = Math.max(Math.min(roadNearX + roadNearW, roadFarX + roadFarW) - 2, left);
                        if (right > start) {
                           graphics.setColor(groundShade);
                           graphics.fillRect(start, farY, right - start, nearY - farY);
                        }
                     }
                     // draw the road surface one scanline at a time
                     // The steps span the far row before its clamp to 0.
                     int xStep = (farX - nearX << 16) / (edgeY[n + 1] - nearY - 1);
                     int wStep = (farW - nearW << 16) / (edgeY[n + 1] - nearY - 1);
                     // Starts from the capped first row, not nearY, so rows skipped by the cap are
                     // accounted for.
                     int lineX = (nearX << 16) + (row - nearY) * xStep;
                     int lineW = (nearW << 16) + (row - nearY) * wStep;
                     // Surface rows are drawn only when some lane is open; otherwise the covered
                     // row jumps straight to the far row.
                     if (leftLanes + rightLanes < laneCount) {
                        Image[] images = roadLineImages;
                        while (row >= farY) {
                           int lineWidth = lineW >> 16;
                           // Each row uses the image matching its width: a 140-pixel row takes
                           // index (140 - 60) >> 2 = 20, centred on the row by half the size
                           // difference.
                           int index = lineWidth - 60 >> 2;
                           int imageWidth = images[index].getWidth();
                           int drawX = (lineX >> 16) - (imageWidth - lineWidth >> 1);
                           // Closed lanes are trimmed from the image, roadLaneWidths[index] pixels
                           // per closed lane on each side.
                           int srcX = roadLaneWidths[index] * leftLanes;
                           int dstX = drawX + srcX;
                           int drawWidth = imageWidth - (srcX + roadLaneWidths[index] * rightLanes);
                           int overLeft;
                           // The source span is clipped against node n's window on both sides
                           // before the one-row drawRegion.
                           if ((overLeft = dstX - clipLeft[n]) < 0) {
                              drawWidth += overLeft;
                              srcX -= overLeft;
                              dstX = clipLeft[n];
                           }
                           int overRight;
                           if ((overRight = clipLeft[n] + clipWidth[n] - (dstX + drawWidth)) < 0) {
                              drawWidth += overRight;
                           }
                           if (drawWidth > 0) {
                              // Transform 0 draws unchanged, and anchor 20 is TOP | LEFT.
                              graphics.drawRegion(images[index], srcX, 0, drawWidth, 1, 0, dstX, row, 20);
                           }
                           row--;
                           lineX -= xStep;
                           lineW -= wStep;
                        }
                        // The loop leaves row at farY - 1, so the covered row becomes the far row.
                        Game.clipY = row + 1;
                     } else {
                        Game.clipY = farY;
                     }
                  }
               }
            }
            segment2++;
            if (segment2 >= segmentCount) {
               segment2 = 0;
            }
            // Flag 0x20 ends the run after this slice.
            if ((drawFlags & 0x20) != 0) {
               inRun = 0;
            }
            int partColor = 0;
            // Group 0 is drawn over every drawable slice. Kind 0 packs red, green and blue from
            // shape[1..3]; in kind 2 each corner word's bits above 13 add a node offset to n and
            // its low 13 bits give a height. Triangles left of centre shift 2 pixels left.
            for (int part = 0; part < groupSizes[0]; part++) {
               short[] shape;
               if ((shape = groupParts[0][part])[0] == 0) {
                  partColor = shape[3] + (shape[2] << 8) + (shape[1] << 16);
                  if (fog != 0) {
                     partColor = blendColor(hazeColor, partColor, fog);
                  }
               } else if (shape[0] == 2) {
                  int nodeA = n + (shape[2] >> 14);
                  int nodeB = n + (shape[4] >> 14);
                  int nodeC = n + (shape[6] >> 14);
                  // All three corners must lie on the twelve projected nodes and on nodes with a
                  // non-zero scale.
                  if (nodeA < 12 && nodeB < 12 && nodeC < 12) {
                     int scaleA = nodeScale[nodeA];
                     int scaleB = nodeScale[nodeB];
                     int scaleC = nodeScale[nodeC];
                     if (scaleA != 0 && scaleB != 0 && scaleC != 0) {
                        int worldYA = (shape[2] & 0x1fff) + nodeY[nodeA];
                        int worldYB = (shape[4] & 0x1fff) + nodeY[nodeB];
                        int worldYC = (shape[6] & 0x1fff) + nodeY[nodeC];
                        int worldXA = shape[1] + nodeX[nodeA];
                        int worldXB = shape[3] + nodeX[nodeB];
                        int worldXC = shape[5] + nodeX[nodeC];
                        int screenXA = 240 + (worldXA * scaleA >> 12);
                        int screenXB = 240 + (worldXB * scaleB >> 12);
                        int screenXC = 240 + (worldXC * scaleC >> 12);
                        int screenYA = horizonRow - (worldYA * scaleA >> 12);
                        int screenYB = horizonRow - (worldYB * scaleB >> 12);
                        int screenYC = horizonRow - (worldYC * scaleC >> 12);
                        graphics.setColor(partColor);
                        if (screenXA < 240) {
                           graphics.fillTriangle(screenXA - 2, screenYA, screenXB - 2, screenYB, screenXC - 2, screenYC);
                        } else {
                           graphics.fillTriangle(screenXA, screenYA, screenXB, screenYB, screenXC, screenYC);
                        }
                     }
                  }
               }
            }
         } else {
            segment2++;
            if (segment2 >= segmentCount) {
               segment2 = 0;
            }
         }
      }
      // Slot 12 keeps the window left after every slice; the sky is clipped to it.
      clipLeft[12] = left;
      clipWidth[12] = visibleWidth;
      resetClip();
      // sky and background
      int skyHeight = skySprite.getGroupHeight(0);
      int skyBottom;
      if ((skyBottom = skyImageY + skyHeight) > Game.clipY) {
         skyHeight = Game.clipY - skyImageY;
         skyBottom = Game.clipY;
      } else {
         int gap;
         if ((gap = Game.clipY - skyBottom) > 2) {
            skyImageY += gap;
            skyBottom += gap;
         }
      }
      // The sky is skipped when the road pass left no visible columns.
      if (clipWidth[12] > 0) {
         resetClip();
         // A non-zero originOffsetY shifts the view vertically, and the exposed strip above or below is
         // filled with bgColor or accentColor.
         if (originOffsetY > 0) {
            graphics.setColor(bgColor);
            graphics.fillRect(0 - originOffsetX, 0 - originOffsetY, 241, originOffsetY);
            graphics.fillRect(0 - originOffsetX + 240, 0 - originOffsetY, 240, originOffsetY);
         } else if (originOffsetY < 0) {
            graphics.setColor(accentColor);
            graphics.fillRect(0 - originOffsetX, 320, 240, -originOffsetY);
            graphics.fillRect(0 - originOffsetX + 240, 320, 240, -originOffsetY);
         }
         graphics.clipRect(clipLeft[12], 0, clipWidth[12], 320);
         // An 82-row band from row skyBandY, and everything above it, take bgColor; farColor fills
         // from the band down to the image bottom, and the band is cut at clipY.
         int skyBand = 82;
         int bandBottom;
         if ((bandBottom = skyBandY + 82) > Game.clipY) {
            skyBand = Game.clipY - skyBandY;
            bandBottom = Game.clipY;
         }
         if (skyBandY > 0) {
            graphics.setColor(bgColor);
            graphics.fillRect(0 - originOffsetX, 0, 240, Math.min(skyBandY, Game.clipY));
            graphics.fillRect(0 - originOffsetX + 240, 0, 240, Math.min(skyBandY, Game.clipY));
         }
         if (bandBottom < skyBottom) {
            graphics.setColor(farColor);
            fillRect(0 - originOffsetX, bandBottom, 480, skyBottom - bandBottom);
         } else {
            skyBand = skyBottom - skyBandY;
         }
         if (skyBand > 0) {
            graphics.setColor(bgColor);
            graphics.fillRect(0 - originOffsetX, skyBandY, 240, skyBand);
            graphics.fillRect(0 - originOffsetX + 240, skyBandY, 240, skyBand);
         }
         // The image is drawn at skyScrollX - originOffsetX + 240 for columns right of skyScrollX, and a
         // copy 500 pixels further left fills the columns left of it, both clipped to the sky
         // window; compactMode picks cell 1 instead of 0.
         if (skyHeight > 0) {
            int clipX;
            int clipW;
            if (480 - originOffsetX < clipLeft[12]) {
               clipX = clipLeft[12];
               clipW = 0;
            } else {
               clipX = Math.max(clipLeft[12], skyScrollX - originOffsetX);
               clipW = Math.min(clipLeft[12] + clipWidth[12], 480 - originOffsetX) - clipX;
            }
            graphics.setClip(clipX, 1, clipW, skyHeight + skyImageY - 1);
            if (clipW > 0) {
               if (compactMode) {
                  skySprite.drawCells(graphics, 1, skyScrollX - originOffsetX + 240, skyImageY, 0);
               } else {
                  skySprite.drawCells(graphics, 0, skyScrollX - originOffsetX + 240, skyImageY, 0);
               }
            }
            int wrapX;
            int wrapW;
            if (skyScrollX - originOffsetX < clipLeft[12]) {
               wrapX = clipLeft[12];
               wrapW = 0;
            } else {
               wrapX = Math.max(clipLeft[12], -originOffsetX);
               wrapW = Math.min(clipLeft[12] + clipWidth[12], skyScrollX - originOffsetX) - wrapX;
            }
            graphics.setClip(wrapX, 1, wrapW, skyHeight + skyImageY - 1);
            if (wrapW > 0) {
               if (compactMode) {
                  skySprite.drawCells(graphics, 1, -500 + skyScrollX - originOffsetX + 240, skyImageY, 0);
               } else {
                  skySprite.drawCells(graphics, 0, -500 + skyScrollX - originOffsetX + 240, skyImageY, 0);
               }
            }
            graphics.setClip(clipLeft[12], 0, clipWidth[12], 320);
         }
         // Rows between the image bottom and the road are filled with fadeTo.
         if (skyBottom < Game.clipY) {
            graphics.setColor(fadeTo);
            graphics.fillRect(0 - originOffsetX, skyBottom, 240, Game.clipY - skyBottom);
            graphics.fillRect(0 - originOffsetX + 240, skyBottom, 240, Game.clipY - skyBottom);
         }
      }
      // fileActor runs for each pooled actor, then for enemyActor except in game modes 2 and 3,
      // then for playerCar, between the road pass and the roadside pass that reads nodeCount and
      // nodeActors.
      for (int i = 0; i < actorPool.length; i++) {
         fileActor(actorPool[i]);
      }
      if (gameMode != 2 && gameMode != 3) {
         fileActor(enemyActor);
      }
      fileActor(playerCar);
      int mirrorA = 0;
      int mirrorB = 0;
      int mirrorC = 0;
      int prevLeft = 0;
      int prevRight = 0;
      int prevTop = 0;
      int hasPrev = 0;
      // A tenth of the lateral drift across the first three nodes, used to offset the overlay
      // lines.
      radarScale = (nodeX[3] - nodeX[0]) / 10;
      // draw roadside objects from far to near
      for (int n = 11; n >= 0; n--) {
         resetClip();
         graphics.clipRect(clipLeft[n], 0, clipWidth[n], clipBottomRow[n]);
         int seg = nodeIndex[n];
         int x = nodeX[n];
         int z = nodeZ[n];
         int y = nodeY[n];
         int scale = nodeScale[n];
         int nodeFog;
         if (z > fogStart) {
            nodeFog = (z - fogStart << 8) / (12288 - fogStart);
         } else {
            nodeFog = 0;
         }
         // chequered start line
         if (seg == 0 && z > 500) {
            int topY = y + 800;
            int bottomY = y + 500;
            int lineLeft;
            int lineRight = (lineLeft = edgeLeft[n]) + edgeWidth[n];
            int screenTop = horizonRow - (topY * scale >> 12);
            int screenBottom = horizonRow - (bottomY * scale >> 12);
            for (int row = 0; row < 2; row++) {
               int color = row & 1;
               for (int col = 0; col < 8; col++) {
                  if (color == 0) {
                     graphics.setColor(0);
                  } else {
                     graphics.setColor(16777215);
                  }
                  fillRect(((lineRight - lineLeft) * col >> 3) + lineLeft, ((screenBottom - screenTop) * row >> 1) + screenTop, (lineRight - lineLeft >> 3) + 1,
                        (screenBottom - screenTop >> 1) + 1);
                  color = color + 1 & 1;
               }
            }
            graphics.setColor(0);
            graphics.drawLine(lineLeft, screenTop, lineLeft, edgeY[n]);
            graphics.drawLine(lineRight, screenTop, lineRight, edgeY[n]);
         }
         byte drawFlags;
         // Overhead structure: consecutive flagged nodes are joined, with hasPrev linking each
         // node to the farther one drawn just before; at node 0 the opening covers the whole
         // screen.
         if ((drawFlags = segmentDrawFlags[seg]) != 0 && (drawFlags & 0xc0) == 192) {
            int wallLeft;
            int wallRight;
            int wallTop;
            if (n == 0) {
               wallLeft = 0 - originOffsetX;
               wallRight = 480 - originOffsetX;
               wallTop = 0;
            } else {
               wallRight = (wallLeft = edgeLeft[n]) + edgeWidth[n];
               // The opening's top sits overheadHeight above the road.
               wallTop = horizonRow - ((y + overheadHeight) * scale >> 12);
            }
            // Between this node and the previous one, the top band fills from this opening's top
            // to the previous one's, and each side fills from this edge to the previous edge, down
            // to node n + 1's road row.
            if (hasPrev != 0) {
               int sideColor;
               int topColor;
               if ((seg & 1) == 0) {
                  sideColor = overheadSideColor;
                  topColor = overheadTopColor;
               } else {
                  sideColor = overheadSideColorOdd;
                  topColor = overheadTopColorOdd;
               }
               if (nodeFog > 0) {
                  sideColor = blendColor(hazeColor, sideColor, nodeFog);
                  topColor = blendColor(hazeColor, topColor, nodeFog);
               }
               int belowY = edgeY[n + 1];
               graphics.setColor(topColor);
               fillRect(wallLeft, wallTop, wallRight - wallLeft, prevTop - wallTop);
               graphics.setColor(sideColor);
               fillRect(wallLeft, prevTop, prevLeft - wallLeft, belowY - prevTop);
               fillRect(prevRight, prevTop, wallRight - prevRight, belowY - prevTop);
            }
            prevLeft = wallLeft;
            prevRight = wallRight;
            prevTop = wallTop;
            hasPrev = 1;
            // Flag 0x10 frames the opening with pillars of width (opening width * pillarWidthFactor) >> 10
            // (200 wide with pillarWidthFactor 256 gives 50) and a lintel raised by lintelHeight / overheadHeight of the
            // opening height; it then clears the link, so the next nearer node starts afresh.
            if ((drawFlags & 0x10) != 0) {
               int pillar = (wallRight - wallLeft) * pillarWidthFactor >> 10;
               int baseY = edgeY[n];
               int topY = wallTop - (baseY - wallTop) * lintelHeight / overheadHeight;
               int tint = pillarColor;
               if (nodeFog > 0) {
                  tint = blendColor(hazeColor, tint, nodeFog);
               }
               graphics.setColor(tint);
               fillRect(wallLeft - pillar, topY, pillar, baseY - topY);
               fillRect(wallRight, topY, pillar, baseY - topY);
               fillRect(wallLeft, topY, wallRight - wallLeft, wallTop - topY);
               hasPrev = 0;
            }
         }
         short light;
         // Roadside objects appear only at nodes deeper than 500.
         if ((light = roadsideCodes[seg]) != 0 && z > 500) {
            // Kind 0x3000 draws shape group light & 0x7ff at this node, with all x offsets negated
            // when bit 0x800 is set.
            if ((light & 0xf000) == 12288 && n != 0 && n < 15) {
               int mirrored = (light & 0x800) != 0 ? 1 : 0;
               int group = light & 0x7ff;
               int color = 0;
               for (int part = 0; part < groupSizes[group]; part++) {
                  short[] shape;
                  if ((shape = groupParts[group][part])[0] == 0) {
                     color = shape[3] + (shape[2] << 8) + (shape[1] << 16);
                     if (nodeFog != 0) {
                        color = blendColor(hazeColor, color, nodeFog);
                     }
                  } else if (shape[0] == 1) {
                     int rightX;
                     int leftX;
                     if (mirrored != 0) {
                        leftX = (rightX = -shape[1] + x) - shape[3];
                     } else {
                        rightX = (leftX = shape[1] + x) + shape[3];
                     }
                     int bottomY;
                     int topY = (bottomY = shape[2] + y) + shape[4];
                     int screenLeft = 240 + (leftX * scale >> 12);
                     int screenRight = 240 + (rightX * scale >> 12);
                     int screenTop = horizonRow - (topY * scale >> 12);
                     int screenBottom = horizonRow - (bottomY * scale >> 12);
                     graphics.setColor(color);
                     fillRect(screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop);
                  } else if (shape[0] == 2) {
                     int nodeA = n + (shape[2] >> 14);
                     int nodeB = n + (shape[4] >> 14);
                     int nodeC = n + (shape[6] >> 14);
                     if (nodeA < 12 && nodeB < 12 && nodeC < 12) {
                        int scaleA = nodeScale[nodeA];
                        int scaleB = nodeScale[nodeB];
                        int scaleC = nodeScale[nodeC];
                        if (scaleA != 0 && scaleB != 0 && scaleC != 0) {
                           int worldYA = (shape[2] & 0x1fff) + nodeY[nodeA];
                           int worldYB = (shape[4] & 0x1fff) + nodeY[nodeB];
                           int worldYC = (shape[6] & 0x1fff) + nodeY[nodeC];
                           int worldXA;
                           int worldXB;
                           int worldXC;
                           if (mirrored != 0) {
                              worldXA = -shape[1] + nodeX[nodeA];
                              worldXB = -shape[3] + nodeX[nodeB];
                              worldXC = -shape[5] + nodeX[nodeC];
                           } else {
                              worldXA = shape[1] + nodeX[nodeA];
                              worldXB = shape[3] + nodeX[nodeB];
                              worldXC = shape[5] + nodeX[nodeC];
                              // group 2 is drawn on both sides of the road
                              if (group == 2) {
                                 int mirrorXA = -shape[1] + nodeX[nodeA];
                                 int mirrorXB = -shape[3] + nodeX[nodeB];
                                 int mirrorXC = -shape[5] + nodeX[nodeC];
                                 mirrorA = 240 + (mirrorXA * scaleA >> 12);
                                 mirrorB = 240 + (mirrorXB * scaleB >> 12);
                                 mirrorC = 240 + (mirrorXC * scaleC >> 12);
                              }
                           }
                           int screenXA = 240 + (worldXA * scaleA >> 12);
                           int screenXB = 240 + (worldXB * scaleB >> 12);
                           int screenXC = 240 + (worldXC * scaleC >> 12);
                           int screenYA = horizonRow - (worldYA * scaleA >> 12);
                           int screenYB = horizonRow - (worldYB * scaleB >> 12);
                           int screenYC = horizonRow - (worldYC * scaleC >> 12);
                           graphics.setColor(color);
                           fillClippedTriangle(screenXA, screenYA, screenXB, screenYB, screenXC, screenYC);
                           if (group == 2) {
                              fillClippedTriangle(mirrorA, screenYA, mirrorB, screenYB, mirrorC, screenYC);
                           }
                        }
                     }
                  } else if (shape[0] == 3) {
                     int nodeA = n + (shape[2] >> 14);
                     int nodeB = n + (shape[4] >> 14);
                     if (nodeA <= 12 && nodeB <= 12) {
                        int scaleA = nodeScale[nodeA];
                        int scaleB = nodeScale[nodeB];
                        if (scaleA != 0 && scaleB != 0) {
                           int worldYA = (shape[2] & 0x1fff) + nodeY[nodeA];
                           int worldYB = (shape[4] & 0x1fff) + nodeY[nodeB];
                           int worldXA;
                           int worldXB;
                           if (mirrored != 0) {
                              worldXA = -shape[1] + nodeX[nodeA];
                              worldXB = -shape[3] + nodeX[nodeB];
                           } else {
                              worldXA = shape[1] + nodeX[nodeA];
                              worldXB = shape[3] + nodeX[nodeB];
                           }
                           int screenXA = 240 + (worldXA * scaleA >> 12);
                           int screenXB = 240 + (worldXB * scaleB >> 12);
                           int screenYA = horizonRow - (worldYA * scaleA >> 12);
                           int screenYB = horizonRow - (worldYB * scaleB >> 12);
                           graphics.setColor(color);
                           graphics.drawLine(screenXA, screenYA, screenXB, screenYB);
                        }
                     }
                  }
               }
            }
            // roadside block with a shaded side face; its far face needs node n + 1, so node 11
            // draws no block (its actors still render below)
            if ((light & 0xf000) == 8192 && n < 11) {
               int mirrored = (light & 0x800) != 0 ? 1 : 0;
               int wall = light & 0x7ff;
               // The block's inner face sits wallGap beyond the road's half-width, and mirrored
               // blocks sit the same distance to the left.
               int innerX = halfRoadWidth + wallGap;
               short wallWidth = blockWidths[wall];
               if (mirrored != 0) {
                  innerX = -innerX - wallWidth;
               }
               int outerX = innerX + wallWidth;
               int screenInner = 240 + ((x + innerX) * scale >> 12);
               int screenOuter = 240 + ((x + outerX) * scale >> 12);
               int screenTop = horizonRow - ((y + blockHeights[wall]) * scale >> 12);
               int screenBottom = horizonRow - (y * scale >> 12);
               int farScale = nodeScale[n + 1];
               int farY = nodeY[n + 1];
               int farTop = horizonRow - ((farY + blockHeights[wall]) * farScale >> 12);
               int farBottom = horizonRow - (farY * farScale >> 12);
               // The front face is the block's palette colour blended with 0 by wallShade, then
               // with hazeColor by fog.
               int frontColor = blendColor(blockColors[wall], 0, wallShade);
               if (nodeFog != 0) {
                  frontColor = blendColor(hazeColor, frontColor, nodeFog);
               }
               graphics.setColor(frontColor);
               fillRect(screenInner, screenTop, screenOuter - screenInner, screenBottom - screenTop);
               int farOuter = 240 + ((nodeX[n + 1] + outerX) * farScale >> 12);
               int farInner = 240 + ((nodeX[n + 1] + innerX) * farScale >> 12);
               // If the far outer edge projects right of the near one, the outer side face shows
               // in the light blend; otherwise the inner side face is drawn in the dark blend.
               if (farOuter > screenOuter) {
                  int sideColor = blendColor(blockColors[wall], 16777215, wallLightShade);
                  if (nodeFog != 0) {
                     sideColor = blendColor(hazeColor, sideColor, nodeFog);
                  }
                  graphics.setColor(sideColor);
                  fillClippedTriangle(screenOuter, screenTop, farOuter, farTop, screenOuter, screenBottom);
                  fillClippedTriangle(farOuter, farTop, screenOuter, screenBottom, farOuter, farBottom);
               } else {
                  int sideColor = blendColor(blockColors[wall], 0, wallDarkShade);
                  if (nodeFog != 0) {
                     sideColor = blendColor(hazeColor, sideColor, nodeFog);
                  }
                  graphics.setColor(sideColor);
                  fillClippedTriangle(farInner, farTop, screenInner, screenTop, farInner, farBottom);
                  fillClippedTriangle(screenInner, screenTop, farInner, farBottom, screenInner, screenBottom);
               }
            }
         }
         // Objects registered in nodeActors render last at their node, so they overdraw that node's
         // scenery.
         if (n <= 12) {
            BallPhysics[] nodes = nodeActors[n];
            short count = nodeCount[n];
            for (int i = 0; i < count; i++) {
               nodes[i].render();
            }
         }
      }
      resetClip();
      // After lap 1, five radial lines surround (240, 170 + bobOffset), each starting at 20 times
      // its blip's direction; angles from 624 to 1416 of the 2048-step turn use markerColorA.
      if (playerCar.lap > 1) {
         resetClip();
         graphics.clipRect(1 - originOffsetX, 1 - originOffsetY, 478, 318);
         for (int i = 0; i < 5; i++) {
            int dirX = SoundBank.sineTable[512 - radarBlips[i][0] & 0x7ff] << 4;
            int dirY = SoundBank.sineTable[radarBlips[i][0] & 0x7ff] << 4;
            int length = (60 - bobOffset + radarBlips[i][1]) / 10;
            if (radarBlips[i][0] >= 624 && radarBlips[i][0] <= 1416) {
               graphics.setColor(markerColorA);
            } else {
               graphics.setColor(markerColorB);
            }
            graphics.drawLine(240 + (dirX * 20 >> 12), 170 + bobOffset + (dirY * 20 >> 12), 240 + radarScale + (dirX * length >> 12),
                  170 + bobOffset + (dirY * length >> 12));
         }
         // After lap 2, one of eight marker sets, advancing every second frame, draws lines from
         // each point toward (240, 125), continued down to row 320 minus the third value.
         if (playerCar.lap > 2) {
            int frame = frameIndex >> 1 & 7;
            int[] set = markerSets[frame];
            for (int i = 0; i < set.length; i++) {
               int base = set[i] * 3;
               int x1 = markerPoints[base] + playerCar.offsetX - playerCar.steerDirection * 15;
               int y1 = markerPoints[base + 1] + playerCar.offsetY;
               int y2 = 320 - markerPoints[base + 2];
               int x2;
               // A start point on row 125 would divide by zero, so the line is drawn straight
               // down.
               if (y1 == 125) {
                  x2 = x1;
               } else {
                  // For example x1 200, y1 200 and y2 300: (40 << 12) / -75 = -2184, times -175 is
                  // 382200, >> 12 gives 93, so x2 is 147.
                  x2 = 240 - ((240 - x1 << 12) / (125 - y1) * (125 - y2) >> 12);
               }
               graphics.setColor(14600869);
               graphics.drawLine(x1, y1, x2, y2);
            }
         }
      }
   }

/*
 * A Canvas-based game class whose state lives entirely in static fields, shared by level setup,
 * per-segment actor sorting and a menu system. Menus form a stack of script nodes: jumpTo reads
 * the next node from a menuNodes row, pushes the current node onto nodeStack at depth
 * menuDepth, and switches screens through setState; goBack pops that stack. Each menu screen
 * draws its static parts once into an offscreen buffer between pushScreen and popScreen when
 * redrawPending, firstFrame or a per-slot dirtyFlags entry asks for it. Every frame it then draws
 * the backdrop, draws the highlighted item on top and reads input through handleKeys. A negative
 * keyStates entry is treated as a press throughout.
 */


	/**
	 * Files an enabled actor under its segment, counted from nodeIndex[0]. It goes into nodeActors
	 * in sorted position and, for kinds 0 and 3, also into itemCards.
	 */
	private static void fileActor(BallPhysics ball) {
		int seg;
		if (!ball.enabled) {
			return;
		}
		// The offset wraps around the track, so with segmentCount 40, nodeIndex[0] 38 and segment
		// 2, seg is -36 + 40 = 4.
		if ((seg = ball.segment - nodeIndex[0]) < 0) {
			seg += segmentCount;
		}
		// Segments 0 to 10 are always accepted. Segment 11 is accepted only for actors whose
		// offset is below camZ, and in every case only when inRange(seg) agrees.
		if ((seg < 11 || seg == 11 && ball.offset < camZ) && ball.inRange(seg)) {
			int filedCount = nodeCount[seg];
			BallPhysics[] cars = nodeActors[seg];
			int insertIdx = 0;
			// keep the segment's list sorted by descending depth
			if (filedCount < cars.length) {
				// Uses >= so a new actor goes after existing actors with an equal key, keeping
				// ties in arrival order.
				while (insertIdx < filedCount && cars[insertIdx].offset >= ball.offset) {
					insertIdx++;
				}
				// Shifts the tail down one place to open insertIdx; when the list is already full
				// the actor is left out of it.
				for (int i = filedCount; i > insertIdx; i--) {
					cars[i] = cars[i - 1];
				}
				cars[insertIdx] = ball;
				nodeCount[seg]++;
			}
			if (ball.type == 0 || ball.type == 3) {
				itemCards[seg][nodeLaneCount[seg]] = ball;
				nodeLaneCount[seg]++;
			}
		}
	}

	/**
	 * Puts every per-level value back to its start state, choosing counts, places and timers from
	 * gameMode, and finally clears pendingEvents.
	 */
	private static void resetLevel(boolean withActors) {
		focalLength = 158;
		camHeight = 1200;
		bobOffset = 0;
		raceWon = false;
		levelOver = false;
		pauseFlag = false;
		// The race loader calls this once before the cars exist; the rest needs them.
		if (!withActors) {
			return;
		}
		for (int i = 0; i < 2; i++) {
			actorPool[i].enabled = false;
		}
		if (gameMode != 2 && gameMode != 3) {
			enemyActor.enabled = false;
		}
		// The car is placed at the start first, because camSegment and camZ below are read
		// from its segment and offset.
		playerCar.place(0, segmentCount - 1, 1023, 0);
		playerCar.offsetX = 0;
		playerCar.offsetY = 0;
		playerCar.enabled = true;

		BallPhysics.spawnSeed = 0;
		BallPhysics.lastSegment = -1;

		curveAngle = 0;
		camPitch = 0;

		camSegment = playerCar.segment;
		camZ = playerCar.offset - 700;
		camX = playerCar.lateralPosition;
		lapCount = 0;
		originX = 0;
		originY = 0;
		// A negative offset borrows one segment, so offset 300 gives -400, then 624 with
		// camSegment moved back one segment, wrapping to segmentCount - 1 below zero.
		if (camZ < 0) {
			camZ += 1024;
			if (--camSegment < 0) {
				camSegment += segmentCount;
			}
		}
		skyScrollX = 0;
		horizonRow = 194;
		BallPhysics.scale = 4096;
		short maxSpeed = carSpecs[configBytes[0]][3];
		// rate is 4096 * maxSpeed / boosted speed in 12-bit fixed point, so maxSpeed 100 with
		// modifierTable[4] of 1024 gives a boosted speed of 125 and a rate of 409600 / 125 = 3276.
		int speedWithBoost = maxSpeed + (maxSpeed * modifierTable[4] >> 12);
		rate = (maxSpeed << 12) / speedWithBoost;
		energy = 1024;
		raceScore = 0;
		countdownTimer = 0;
		countdownStep = 0;
		comboCount = 0;
		camX = playerCar.lateralPosition;
		kills = 0;
		awardMessageId = -1;
		lastPressTime = 0;
		// The actor count depends on the page: 4 on page 4, 3 on page 6, otherwise 7.
		if (gameMode == 4) {
			ballCount = 4;
		} else if (gameMode == 6) {
			ballCount = 3;
		} else {
			ballCount = 7;
		}
		for (int i = 0; i < 7; i++) {
			if (i < 3) {
				// Both columns scale with levelLimit over 128, so levelLimit 128 gives 30 for the
				// first three lanes and 20 for the rest.
				BallPhysics.extraCruiseSpeeds[i][1] = 30 * levelLimit >> 7;
			} else {
				BallPhysics.extraCruiseSpeeds[i][1] = 20 * levelLimit >> 7;
			}
			BallPhysics.extraCruiseSpeeds[i][0] = BallPhysics.extraCruiseSpeeds[i][1];
		}
		// Pages 2 and 3 keep enemyActor enabled and skip resetBalls, so the other actors carry
		// over their state.
		if (gameMode != 2 && gameMode != 3) {
			BallPhysics.resetBalls();
		}
		if (gameMode == 5) {
			playerPlace = 1;
		} else if (gameMode == 3) {
			playerPlace = 0;
		} else if (gameMode == 4) {
			playerPlace = 5;
			rankedPlace = 0;
		} else if (gameMode == 2) {
			playerPlace = 3;
		} else {
			playerPlace = ballCount;
		}
		randomizeRadarBlips();
		elapsedMillis = 0L;
		for (int i = 0; i < counts.length; i++) {
			counts[i] = 0;
		}
		playerCar.raceState = 0;
		BallPhysics.speedMode = 1;
		if (gameMode == 5) {
			ghostOffset = 20;
		} else if (gameMode == 3 || gameMode == 4) {
			playerCar.place(0, segmentCount - 1, -7168, 0);
			playerCar.lockTimer = 68266;
			bonusTicks = 0L;
			playerCar.raceState = -1;
		} else if (gameMode == 2) {
			playerCar.place(0, segmentCount - 1, -7168, 0);
			playerCar.lockTimer = 68266;
			scoreA = 0;
			scoreB = 0;
			message = "";
			messageTimer = 0;
			playerCar.raceState = -1;
		} else if (gameMode == 1) {
			playerCar.raceState = -1;
		}
		raceTime = 0;
		animFlag = false;
		for (int i = 0; i < 1; i++) {
			popupTimers[i] = 0;
		}
		bonusScore = 0;
		bonusTimer = 0;
		starPoints = 0;
		skyBandY = skyBandBaseY;
		skyImageY = skyImageBaseY;
		skyScrollX = 0;
		BallPhysics.initBall();
		collided = false;
		hudDirtyFlags = 0;
		// The gauge fields all start equal to energy, so the gauge begins at rest with no lag to
		// catch up.
		gaugeLevel = energy;
		gaugeLag = energy;
		gaugeTarget = energy;
		lastPlace = playerPlace;
		prevAngle = 1024;
		distance = 0;
		shakeRemaining = 0;
		moveOrigin(0, 0);
		frameIndex = 0;
		bounceTimer = 0;
		bounceOffset = 0;
		BallPhysics.bounceCount = 0;
		BallPhysics.lapPhase = 0;
		longCurveAhead = false;
		// Each row is nulled before the table is dropped, and a null table is skipped.
		if (pendingEvents != null) {
			for (int i = 0; i < pendingEvents.length; i++) {
				pendingEvents[i] = null;
			}
			pendingEvents = null;
		}
	}

	/**
	 * Opens a menu at the given node with an empty stack, clearing the selection and repaint flags
	 * of all 10 slots.
	 */
	private static void enterMenuNode(int startNode) {
		int ctr = 0;
		while (ctr < 10) {
			cursorPositions[ctr] = 0;
			dirtyFlags[ctr] = false;
			ctr++;
		}
		menuDepth = 0;
		currentNode = startNode;
		canSelect = true;
	}

	/**
	 * Follows the target in column slot + 3 of the current node's row, where column 0 of a row is
	 * its screen action; a target of -1 behaves like going back.
	 */
	static void jumpTo(int slot) {
		int nextNode;
		if ((nextNode = menuNodes[currentNode][slot + 3]) == -1) {
			goBack();
			return;
		}
		int action = menuNodes[nextNode][0];
		// The current node is pushed before the switch, so goBack can restore it; menuDepth grows
		// by one per jump.
		nodeStack[menuDepth] = currentNode;
		if (moreGamesActive && moreGamesAvailable && action == 56) {
			SoundBank.stopSound(0);
		}
		setState(action);
		currentNode = nextNode;
		menuDepth++;
	}

	/**
	 * Always sets pointerHandled, but at depth 0 nothing else changes.
	 */
	static void goBack() {
		pointerHandled = true;
		if (menuDepth > 0) {
			menuDepth--;
			currentNode = nodeStack[menuDepth];
			canSelect = true;
			setState(menuNodes[currentNode][0]);
		}
	}

	/**
	 * Moves the selection for slot cursorSlot over itemCount items and returns true only when a
	 * confirm key is pressed while canSelect. prevKey and nextKey pick which key pair moves up or
	 * down.
	 */
	static boolean handleKeys(int cursorSlot, int itemCount, int prevKey, int nextKey, boolean allowScroll) {
		// A confirm press may also start music, but only when inputEnabled and effectsEnabled are set,
		// cursorPositions[1] is nonzero and sound channel 0 is idle; any exception from that is
		// ignored.
		if (canSelect && (keyStates[15] < 0 || keyStates[19] < 0 || keyStates[6] < 0)) {
			if (inputEnabled) {
				try {
					if (!SoundBank.isPlaying(0)) {
						if (cursorPositions[1] != 0 && effectsEnabled) {
							music.start();
						}
					}
				} catch (Exception err) {
				}
			}
			pointerHandled = true;
			return true;
		}
		// Moving up from item 0 wraps to the last item, so with 2 items index 0 becomes 1.
		if ((prevKey == 11 || prevKey == 3) && (keyStates[11] < 0 || keyStates[3] < 0)) {
			if (cursorPositions[cursorSlot] == 0) {
				cursorPositions[cursorSlot] = itemCount - 1;
			} else {
				cursorPositions[cursorSlot] = cursorPositions[cursorSlot] - 1;
			}
			pointerHandled = false;
			dirtyFlags[cursorSlot] = true;
		}
		if ((prevKey == 13 || prevKey == 5) && (keyStates[13] < 0 || keyStates[5] < 0)) {
			if (cursorPositions[cursorSlot] == 0) {
				cursorPositions[cursorSlot] = itemCount - 1;
			} else {
				cursorPositions[cursorSlot] = cursorPositions[cursorSlot] - 1;
			}
			pointerHandled = false;
			dirtyFlags[cursorSlot] = true;
		}
		// Moving down from the last item wraps to 0.
		if ((nextKey == 12 || nextKey == 9) && (keyStates[12] < 0 || keyStates[9] < 0)) {
			if (cursorPositions[cursorSlot] == itemCount - 1) {
				cursorPositions[cursorSlot] = 0;
			} else {
				cursorPositions[cursorSlot] = cursorPositions[cursorSlot] + 1;
			}
			pointerHandled = false;
			dirtyFlags[cursorSlot] = true;
		}
		if ((nextKey == 14 || nextKey == 7) && (keyStates[14] < 0 || keyStates[7] < 0)) {
			if (cursorPositions[cursorSlot] == itemCount - 1) {
				cursorPositions[cursorSlot] = 0;
			} else {
				cursorPositions[cursorSlot] = cursorPositions[cursorSlot] + 1;
			}
			pointerHandled = false;
			dirtyFlags[cursorSlot] = true;
		}
		return false;
	}

	/**
	 * On a confirm press, flips option 0, 1 or 2 and saves the new settings. It returns true only
	 * when a flip happened; any other id never changes anything.
	 */
	private static boolean toggleOption(int optionId) {
		boolean changed = false;
		if (optionId == 0) {
			if (keyStates[15] < 0 || keyStates[19] < 0 || keyStates[6] < 0) {
				musicEnabled = !musicEnabled;
				applyVolume();
				saveGame();
				if (musicEnabled) {
					if (state == 19) {
						SoundBank.playSound(0, 0, 1);
					} else {
						SoundBank.playSound(9, 0, 1);
					}
				} else {
					SoundBank.stopSound(0);
					if (effectsEnabled) {
						try { music.start(); } catch (Exception e) { }
					}
				}
				changed = true;
			}
		} else if (optionId == 1) {
			if (keyStates[15] < 0 || keyStates[19] < 0 || keyStates[6] < 0) {
				System.out.println("MARLO ===========================");
				effectsEnabled = !effectsEnabled;
				applyVolume();
				saveGame();
				if (effectsEnabled) {
					System.out.println("xxxx play sound confinre");
					if (!SoundBank.isPlaying(0)) {
						try { music.start(); } catch (Exception e) { }
					}
				} else {
					try { music.stop(); } catch (Exception e) { }
				}
				changed = true;
			}
		} else if (optionId == 2) {
			if (keyStates[15] < 0 || keyStates[19] < 0 || keyStates[6] < 0) {
				metricUnits = !metricUnits;
				changed = true;
				saveGame();
			}
		}
		return changed;
	}

	/**
	 * For ids 0 to 2, reports whether a confirm key is down; any other id gives false.
	 */
	private static boolean isOptionActive(int optionId) {
		boolean confirmDown = false;
		if (optionId == 0) {
			if (keyStates[15] < 0 || keyStates[19] < 0 || keyStates[6] < 0) {
				confirmDown = true;
			}
		} else if (optionId == 1) {
			if (keyStates[15] < 0 || keyStates[19] < 0 || keyStates[6] < 0) {
				confirmDown = true;
			}
		} else if (optionId == 2) {
			if (keyStates[15] < 0 || keyStates[19] < 0 || keyStates[6] < 0) {
				confirmDown = true;
			}
		}
		return confirmDown;
	}

	/**
	 * Sends drawing to the offscreen buffer until popScreen. The pair cannot nest, because a
	 * second push would store the buffer as the saved screen.
	 */
	static void pushScreen() {
		savedScreen = graphics;
		graphics = bufGraphics;
	}

	static void popScreen() {
		graphics = savedScreen;
		savedScreen = null;
	}

	static void drawBackground() {
		graphics.drawImage(backgroundImage, 0, 0, 0);
	}

	/**
	 * Returns true only when it had to cache the cell for this palette slot, picking cell 14 for
	 * sprite 16 and cell 10 otherwise.
	 */
	private static boolean loadMenuImage(int menuId, int slot) {
		boolean changed = false;
		Sprite ms;
		if ((ms = sprites[carSpriteIds[menuId][1]]).images == null || ms.images[slot] == null || ms.images[slot][0] == null) {
			int index = 0;
			if (carSpriteIds[menuId][1] == 16) {
				index = 14;
			} else {
				index = 10;
			}
			ms.cacheCell(index, slot);
			changed = true;
		}
		return changed;
	}

	/**
	 * Clears the same cell choice from every palette that has images, using sprite 17 instead
	 * while compactMode is set.
	 */
	private static void freeMenuImage(int itemIndex) {
		int index = 0;
		int imgIdx = carSpriteIds[itemIndex][1];
		Sprite ms;
		if ((ms = sprites[compactMode ? 17 : imgIdx]).images == null) {
			return;
		}
		index = 0;
		if (carSpriteIds[itemIndex][1] == 16) {
			index = 14;
		} else {
			index = 10;
		}
		for (int i = 0; i < ms.paletteCount; i++) {
			if (ms.images[i] != null) {
				ms.clearImages(index, i);
			}
		}
	}

	/**
	 * Draws a two-item menu and returns true when an item is chosen. The panel is rebuilt into the
	 * buffer only when the slot's flag or firstFrame is set, and the highlight is redrawn every
	 * frame.
	 */
	private static boolean drawMenu(int menuSlot) {
		if (dirtyFlags[menuSlot] || firstFrame) {
			int itemCount;
			int itemRow;
			// firstFrame forces a rebuild and also puts the selection back on item 0.
			if (firstFrame) {
				cursorPositions[menuSlot] = 0;
			}
			firstFrame = false;
			dirtyFlags[menuSlot] = false;
			pushScreen();
			setClipRect(0, 0, 480, 320);
			if (pointerHandled) {
				GarageScreen.drawPanelBackground(graphics, null);
			}
			graphics.setColor(0);
			fillInClip(0, 0, 480, 320);
			GarageScreen.drawGradientBar(graphics, 0, 20, 480, 280, 7223, 13141, 1, false);
			backItems.drawCells(graphics, 0, 240, 160, 0);
			(fontSprites[1]).paletteIndex = 0;
			itemCount = 2;
			itemRow = 0;
			while (itemRow < itemCount) {
				// Item i sits at y = 80 + (i + 2) * 40, so 160 and 200; item 1 uses sprite cell 16
				// and item 0 cell 15.
				GarageScreen.drawMenuButton(graphics, 240, 80 + ((itemRow + 1 + 1) * 40), false);
				drawText(itemRow == 1 ? 16 : 15, 1, 240, 80 + ((itemRow + 1 + 1) * 40), 3);
				itemRow++;
			}
			if (state == 35) {
				fontSprites[0].setPalette(0);
				drawString(SoundBank.getString(293), 0, 240, 50, 3);
				drawWrappedString(wrapText(SoundBank.getString(150), 1, 228), 1, 240, 100, 3);
			}
			popScreen();
			// The full clip is set again on the real screen after drawing returns to it.
			setClipRect(0, 0, 480, 320);
			dirtyFlags[menuSlot] = false;
		}
		// The backdrop covers the previous frame's highlight before the current one is drawn.
		drawBackground();
		GarageScreen.drawMenuButton(graphics, 240, 80 + ((cursorPositions[menuSlot] + 1 + 1) * 40), true);
		if (MenuScreen.isSelectionLit()) {
			fontSprites[1].paletteIndex = 1;
		} else {
			fontSprites[1].paletteIndex = 0;
		}
		drawText(cursorPositions[menuSlot] == 1 ? 16 : 15, 1, 240, 80 + ((cursorPositions[menuSlot] + 1 + 1) * 40), 3);
		// Key 18 counts as a choice: it selects item 1 when state is 17, otherwise item 0,
		// and returns true.
		if (keyStates[18] < 0) {
			if (state == 17) {
				cursorPositions[menuSlot] = 1;
			} else {
				cursorPositions[menuSlot] = 0;
			}
			return true;
		}
		return handleKeys(menuSlot, 2, 11, 12, true);
	}

	private static void loadAssets() {
		animData = null;
		animData = wrapText(SoundBank.getTextBytes(SoundBank.random(194, 200)), 0, 368);
		mapData = SoundBank.getTextBytes(193);
	}

	/**
	 * Shows a list of GlyphTable.labelTextIds.length entries, 46 pixels apart from y 68, building the
	 * panel once per redrawPending. Confirm jumps to the node for the selected entry and key 18
	 * goes back.
	 */
	private static void drawSelectionScreen() {
		if (redrawPending) {
			cursorPositions[menuDepth] = 0;
		}
		SoundBank.playSound(0, 0, 1);
		if (redrawPending || dirtyFlags[menuDepth]) {
			int itemIdx;
			int rowY;
			if (redrawPending) {
				pushScreen();
				itemIdx = 0;
				while (itemIdx < 4) {
					itemFlags[itemIdx] = -1;
					itemIdx++;
				}
				// Entry 1 gets a new marker when any carStates value from index 1 on equals 1;
				// entries 0 and 2 keep -1, so they never blink.
				itemIdx = 1;
				while (itemIdx < carStates.length) {
					if (carStates[itemIdx] == 1) {
						itemFlags[1] = 0;
						break;
					}
					itemIdx++;
				}
				itemIdx = 0;
				// Entry 3 gets a marker when any row has a 1 past index 0; break only ends the
				// scan of that row.
				while (itemIdx < partStates.length) {
					int j = 1;
					while (j < partStates[itemIdx].length) {
						if (partStates[itemIdx][j] == 1) {
							itemFlags[3] = 0;
							break;
						}
						j++;
					}
					itemIdx++;
				}
				GarageScreen.drawDialog(graphics, SoundBank.getString(89), 40, 48, 400, 154, SoundBank.getString(2), null, true, true, false);
				rowY = 68;
				fontSprites[1].setPalette(0);
				itemIdx = 0;
				while (itemIdx < GlyphTable.labelTextIds.length) {
					GarageScreen.drawMenuButton(graphics, 330, rowY, false);
					drawText(GlyphTable.labelTextIds[itemIdx], 1, 335, rowY, 3);
					(sprites[25]).drawCells(graphics, GlyphTable.iconGroups[itemIdx], 175, rowY, 0);
					rowY += 46;
					itemIdx++;
				}
				popScreen();
			}
			dirtyFlags[menuDepth] = false;
		}
		drawBackground();
		if (MenuScreen.isSelectionLit()) {
			fontSprites[1].setPalette(1);
		} else {
			fontSprites[1].setPalette(0);
		}
		// Selected entry i is redrawn highlighted at y = 68 + i * 46, so entry 2 is at 160.
		int rowY = 68 + (cursorPositions[menuDepth] * 46);
		GarageScreen.drawMenuButton(graphics, 330, rowY, true);
		drawText(GlyphTable.labelTextIds[cursorPositions[menuDepth]], 1, 335, rowY, 3);
		(sprites[25]).drawCells(graphics, GlyphTable.iconGroups[cursorPositions[menuDepth]], 175, rowY, 0);
		int itemIdx = 0;
		// blink a marker on entries flagged as new
		while (itemIdx < GlyphTable.labelTextIds.length) {
			// frameCounter % 10 < 5 shows the marker for 5 frames out of every 10.
			if (itemFlags[itemIdx] > -1 && frameCounter % 10 < 5) {
				(sprites[25]).drawCells(graphics, 6, 175, 68 + (itemIdx * 46), 0);
			}
			itemIdx++;
		}
		if (redrawPending) {
			redrawPending = false;
		}
		// The selected index is used directly as the script slot, so the entry order must match
		// the node's target columns.
		if (handleKeys(menuDepth, GlyphTable.labelTextIds.length, 11, 12, true)) {
			jumpTo(cursorPositions[menuDepth]);
		}
		if (keyStates[18] < 0) {
			goBack();
		}
	}

	/**
	 * Shows the overall completion percentage and a browsable list of 10 entries, each with two
	 * texts and an unlocked or locked icon; the static header is built and saved while
	 * redrawPending is set.
	 */
	private static void drawTrophyScreen() {
		fontSprites[0].setPalette(0);
		if (redrawPending) {
			int percent;
			pushScreen();
			GarageScreen.drawDialog(graphics, SoundBank.getString(99), 158, 48, 320, 160, SoundBank.getString(2), null, true, true, false);
			// Integer percentage of 150 stars, so 75 stars gives 50 and 149 gives 99.
			percent = 100 * GarageScreen.totalStars() / 150;
			drawString("" + percent + "% " + SoundBank.getString(101), 1, 315, 60, 3);
			fontSprites[0].setPalette(0);
			drawString(SoundBank.getString(103), 0, 180, 88, 36);
			sprites[28].setPalette(0);

			sprites[28].drawCells(graphics, 0, 450, 88, 0);
			fontSprites[0].setPalette(1);
			drawString("" + GarageScreen.totalStars() + "/" + 150, 0, 440, 88, 40);

			fontSprites[0].setPalette(0);
			saveGame();
			popScreen();
		}
		// The return value is ignored, so confirm does nothing here and only the selection moves,
		// using the 13 and 14 key pair.
		handleKeys(menuDepth, 10, 13, 14, true);
		int sel = cursorPositions[menuDepth];
		drawBackground();
		GarageScreen.drawCarStats(graphics, 104, 319, 33, 25, 1077913, 10145002, 10145002, 12380668);
		fontSprites[1].setPalette(0);
		// Entry sel uses text id 238 + sel for its title and 248 + sel for its body, so the 10
		// entries take two consecutive blocks of 10 ids.
		drawWrappedString(wrapText(SoundBank.getString(sel + 238), 1, 320), 1, 315, 165, 3);
		if (GarageScreen.isUnlocked(sel)) {
			sprites[25].drawCells(graphics, 3, 318, 119, 0);
		} else {
			// The lock icon is loaded from the resource on every frame it is shown, and a load
			// failure simply leaves it undrawn.
			try {
				graphics.setColor(0);
				Image imgLock = Image.createImage("lock_small.png");
				graphics.drawImage(imgLock, 318, 119, 3);
			} catch (Exception err) {
			}
		}
		drawWrappedString(wrapText(SoundBank.getString(sel + 248), 0, 320), 0, 317, 195, 3);
		dirtyFlags[menuDepth] = false;
		GarageScreen.drawArrowPair(graphics, 196, 439, 119, false);
		if (keyStates[18] < 0) {
			goBack();
		}
	}

/*
 * Draws and drives three garage menus on a MIDP Canvas: a class picker, a car picker inside the
 * chosen class, and a detail page where an entry can be bought and a colour chosen. Each method
 * runs once per frame. On the first frame, while redrawPending is set, it builds a fixed backdrop
 * between pushScreen and popScreen; it then draws the moving parts, reads keys through handleKeys
 * and keyStates, and saves the choice before calling jumpTo, setState or goBack. All state is
 * shared through static fields: cursorPositions[menuDepth] is the main cursor,
 * cursorPositions[menuDepth + 1] is a second cursor, and dirtyFlags entries are per-slot change
 * flags that force partial redraws.
 */


    /**
     * Car picker for the class in configBytes[1], with a scrolling window of three 30-pixel rows, a
     * rotating outline preview and confirm and back handling.
     */
    private static void drawRaceList() {
        int length = raceParams[configBytes[1]].length;
        
        if (redrawPending) {
            // Seeds the cursor before findUnsetCell is called.
            if (previousState == 34) {
                cursorPositions[menuDepth] = 4;
            } else {
                cursorPositions[menuDepth] = 0;
            }
            // packed is read as the class in bits 16–23 and the car in the low 8 bits.
            int packed = findUnsetCell();
            firstVisible = 0;
            
            // If the stored pick belongs to another class, the default is the first of the first
            // five cars whose levelStates entry is non-zero and whose bestScores entry is -1, otherwise
            // car 0. For example, levelStates {1,1,0,…} with scores {120,-1,…} gives car 1, packed as
            // slot<<16 | 1.
            if ((packed >> 16 & 0xff) != configBytes[1]) {
                byte slot = configBytes[1];
                int index = 0;
                boolean found = false;
                
                for (int j = 0; j < 5 && !found; j++) {
                    if (levelStates[slot][j] != 0 && bestScores[slot][j] == -1) {
                        found = true;
                        index = j;
                    }
                }
                
                packed = ((slot & 0xff) << 16) | (index & 0xff);
            }
            
            cursorPositions[menuDepth] = packed & 0xff;
            
            if (cursorPositions[menuDepth] >= 3) {
                // Scrolls so that the cursor is inside the window. Index 4 gives 4%3 + 4/3 = 2,
                // showing rows 2–4; index 3 gives 1, showing rows 1–3.
                firstVisible = (packed & 0xff) % 3 + (packed & 0xff) / 3;
            }
            
            if (length > 3) {
                visibleCount = 3;
            } else {
                visibleCount = length;
            }
        }
        
        int sel = cursorPositions[menuDepth];
        byte classIndex = configBytes[1];
        
        fontSprites[0].setPalette(0);
        
        if (redrawPending) {
            // The dialog, stats frame and class header are drawn once into the saved screen.
            pushScreen();
            GarageScreen.drawDialog(graphics, SoundBank.getString(92), 
                158, 48, 320, 210, SoundBank.getString(2), null, true, true, false);
            GarageScreen.drawRacePanel(graphics, 184, 86, 210, 86, 259, 164, 
                classIndex, sel, true);
            drawText(regionTable[classIndex][1], 0, 339, 67, 3);
            popScreen();
        }
        
        if (state == 34) {
            pushScreen();
        } else {
            drawBackground();
        }
        
        // The highlighted row's y is 86 + 30·(sel − firstVisible); for sel 4 and firstVisible 2
        // that is 146.
        GarageScreen.drawRacePanel(graphics, 184, 
            86 + (sel - firstVisible) * 30, 210, 86, 259, 164, 
            classIndex, sel, false);
        
        if (getLevelState(classIndex, sel, (byte)0) != 1) {
            GarageScreen.drawSoftkeys(null, SoundBank.getString(1));
        }
        
        // Rows whose flag 1 is set get a marker that blinks, shown for 5 of every 10 frames.
        for (int slotIndex = firstVisible; slotIndex < firstVisible + visibleCount; slotIndex++) {
            if (getLevelState(classIndex, slotIndex, (byte)1) == 1) {
                int rowY = 86 + (slotIndex - firstVisible) * 30;
                if (frameCounter % 10 < 5) {
                    sprites[25].drawCells(graphics, 6, 184, rowY + 13, 0);
                }
            }
        }
        
        dirtyFlags[menuDepth] = false;
        
        // canSelect still holds last frame's value here, because it is updated further down, so the
        // outline starts one frame after an eligible car is selected.
        if (getLevelState(classIndex, sel, (byte)0) == 0 && state != 34 && canSelect) {
            // rotating outline built from the packed points in curveData, projected to screen
            int prevX = 0;
            int prevY = 0;
            byte[] curve = curveData[configBytes[1]][cursorPositions[menuDepth]];
            
            // Runs 33 steps over 32 points; step 32 reuses point 0 through the & 0x1f, which
            // closes the loop.
            for (int step = 0; step <= 32; step++) {
                // Evaluates as ((gameClock>>7) + step) << 6. Each point is 64 units apart on a
                // 2048-entry circle, and the whole shape turns 64 units per 128 ticks.
                int angle = (int)(gameClock >> 7) + step << 6;
                int index = step & 0x1f;
                // Radius in 12-bit fixed point: a low-5-bit value of 24 gives 24·4096/12 = 8192,
                // which is 2.0.
                int scale = ((curve[index] & 0x1f) << 12) / 12;
                // Height is (top bits − 1)/8 in fixed point; top bits of 3 give 2<<12>>3 = 1024.
                int base = ((curve[index] >> 5) - 1 << 12) >> 3;
                int xw = scale * SoundBank.sineTable[angle & 0x7ff] >> 12;
                // Index 512 − angle reads the quarter-shifted sine, which is the cosine, so xw and
                // zw lie on a circle of radius scale.
                int zw = scale * SoundBank.sineTable[512 - angle & 0x7ff] >> 12;
                // Adding a quarter of the depth tilts the ring toward the viewer.
                int yw = base + (zw >> 2);
                // Perspective factor 2^26/(z + 2^15): depth 0 gives 2048. A point at xw 4096 (1.0)
                // then lands (2048·4096·32)>>24 = 16 pixels right of the centre at 273,121.
                int focal = 67108864 / (zw + 32768);
                int sx = 273 + (focal * xw << 5 >> 12 >> 12);
                int sy = 121 - (focal * yw << 5 >> 12 >> 12);
                
                if (step > 0) {
                    // Brightness runs from 2048 to 4096, so nearer points are brighter; a focal of
                    // 2048 gives 2048 + 1024 = 3072.
                    int shade = 2048 + (Math.min(Math.max(focal * focal << 1 >> 12, 0), 4096)
                        << 11 >> 12);
                    graphics.setColor((shade * 251 >> 12 << 16) + 
                        (shade * 210 >> 12 << 8) + (shade * 45 >> 12));
                    // Three offset lines draw a stroke 2 pixels thick.
                    graphics.drawLine(prevX, prevY, sx, sy);
                    graphics.drawLine(prevX, prevY + 1, sx, sy + 1);
                    graphics.drawLine(prevX + 1, prevY, sx + 1, sy);
                }
                
                prevX = sx;
                prevY = sy;
            }
        }
        
        GarageScreen.drawArrowPair(graphics, 82, 176, 183, true);
        
        // Only cars whose flag 0 is 0 can be picked; canSelect records that for the outline and the
        // locked message.
        if (getLevelState(configBytes[1], cursorPositions[menuDepth], (byte)0) != 0) {
            canSelect = false;
        } else {
            canSelect = true;
        }
        
        // When handleKeys reports a pick among the class's cars, the car is stored in configBytes[2],
        // then jumpTo(0) is called and the car's flag 2 is cleared.
        if (handleKeys(menuDepth, raceParams[configBytes[1]].length, 11, 12, true) &&
            getLevelState(configBytes[1], cursorPositions[menuDepth], (byte)0) == 0) {
            configBytes[2] = (byte)cursorPositions[menuDepth];
            jumpTo(0);
            setLevelState(configBytes[1], configBytes[2], (byte)2, (byte)0, false);
        }
        
        // Keys 11 and 3 move up and 12 and 9 move down. The window follows the cursor one row at a
        // time, and a wrap resets it. For example, with 5 cars and 3 rows, wrapping up to car 4
        // sets firstVisible to 5 − 3 = 2.
        if (keyStates[11] >= 0 && keyStates[3] >= 0) {
            if (keyStates[12] < 0 || keyStates[9] < 0) {
                if (cursorPositions[menuDepth] >= firstVisible + visibleCount &&
                    firstVisible + visibleCount < length) {
                    firstVisible++;
                } else if (cursorPositions[menuDepth] == 0) {
                    firstVisible = 0;
                }
            }
        } else {
            if (cursorPositions[menuDepth] < firstVisible && firstVisible > 0) {
                firstVisible--;
            } else if (cursorPositions[menuDepth] == length - 1) {
                firstVisible = length - visibleCount;
            }
        }
        
        if (keyStates[18] < 0) {
            goBack();
        }
    }

    /**
     * Class picker: it shows the class under the cursor through GarageScreen.slotOrder, with a
     * detail animation counted by animStep.
     */
    private static void drawRegionMapScreen() {
        int classIndex;
        
        // Cursor values above 5 reuse slotOrder from index sel − 5, so 7 reads slotOrder[2].
        if (cursorPositions[menuDepth] > 5) {
            classIndex = GarageScreen.slotOrder[cursorPositions[menuDepth] - 5];
        } else {
            classIndex = GarageScreen.slotOrder[cursorPositions[menuDepth]];
        }
        
        if (redrawPending || dirtyFlags[menuDepth]) {
            if (redrawPending) {
                animStep = -1;
                // On entry the cursor is placed at the position of the current class in slotOrder;
                // if the class is absent, idx ends at slotOrder.length.
                if (previousState == 27) {
                    int idx;
                    
                    for (idx = 0; idx < GarageScreen.slotOrder.length && 
                        configBytes[1] != GarageScreen.slotOrder[idx]; idx++) {
                        // Search for current selection
                    }
                    
                    cursorPositions[menuDepth] = idx;
                } else {
                    int packed = findUnsetCell();
                    int idx;
                    
                    for (idx = 0; idx < GarageScreen.slotOrder.length && 
                        (packed >> 16) != GarageScreen.slotOrder[idx]; idx++) {
                        // Search for packed selection
                    }
                    
                    cursorPositions[menuDepth] = idx;
                }
                
                pushScreen();
                GarageScreen.drawDialog(graphics, SoundBank.getString(90), 
                    158, 48, 320, 133, SoundBank.getString(2), null, true, true, true);
                GarageScreen.drawCarStats(graphics, 48, 480, 20, 40, 
                    1077913, 10145002, 10145002, 12380668);
                GarageScreen.drawRegionMap(graphics, 198, 48, -1, -1, -1, 
                    -1, -1, 760);
                popScreen();
            }
            
            // Called with animStep -1 on a full redraw; animStep reaches 0 after the increment
            // below.
            GarageScreen.drawCarDetail(graphics, animStep);
            dirtyFlags[menuDepth] = false;
        } else {
            // Without a full redraw, the detail is redrawn only at animStep 3 or when justResumed is
            // set.
            if (animStep == 3 || justResumed) {
                GarageScreen.drawCarDetail(graphics, animStep);
                
                // Classes whose flag 0 is 1 also show a coin icon with the count from
                // itemInfo[class][1].
                if (getLevelState(classIndex, 0, (byte)0) == 1) {
                    sprites[28].setPalette(0);
                    sprites[28].drawCells(graphics, 0, 185, 175, 0);
                    fontSprites[0].setPalette(0);
                    
                    int count = itemInfo[classIndex][1];
                    drawString("x" + count + " " + SoundBank.getString(285), 
                        0, 195, 175, 36);
                }
            }
        }
        
        animStep++;
        GarageScreen.drawArrowPair(graphics, 30, 124, 107, false);
        
        if (getLevelState(classIndex, 0, (byte)0) != 1) {
            GarageScreen.drawSoftkeys(null, SoundBank.getString(1));
        }
        
        if (getLevelState(classIndex, 0, (byte)0) != 0) {
            canSelect = false;
        } else {
            canSelect = true;
        }
        
        // A pick is stored in configBytes[1] only for classes whose flag 0 is 0.
        if (handleKeys(menuDepth, regionTable.length, 13, 14, true) &&
            getLevelState(classIndex, 0, (byte)0) == 0) {
            configBytes[1] = (byte)classIndex;
            jumpTo(0);
        }
        
        // Any of keys 13, 5, 14 or 7 marks the next slot changed and restarts the detail
        // animation.
        if (keyStates[13] < 0 || keyStates[5] < 0 || 
            keyStates[14] < 0 || keyStates[7] < 0) {
            dirtyFlags[menuDepth + 1] = true;
            animStep = -1;
        }
        
        if (keyStates[18] < 0) {
            goBack();
            animStep = -1;
        }
    }

    /**
     * Detail page for one carModels row: labels, specs, car sprite, lock or price, colour tiles
     * and purchase. When compactMode is set it shows only the last row.
     */
    private static void drawDetailScreen() {
        // Number of choices given to handleKeys: 1 when compactMode, otherwise every row but the
        // last.
        int choiceCount = compactMode ? 1 : carModels.length - 1;
        int row;
        
        if (compactMode) {
            row = carModels.length - 1;
        } else {
            row = cursorPositions[menuDepth];
        }
        
        // Rows 11 and up are folded down by 9, so row 12 reads data at row 3.
        if (row >= 11) {
            row -= 9;
        }
        
        int y;
        
        if (!compactMode) {
            y = 101;
        } else {
            y = 89;
        }
        
        // Rebuilds on entry, on a change flag, or after a purchase set dataChanged.
        if (redrawPending || dirtyFlags[menuDepth] || dataChanged) {
            if (dataChanged) {
                dataChanged = false;
            }
            
            if (redrawPending) {
                // On entry the cursor returns to configBytes[0] and the colour cursor to the row's
                // stored colour.
                cursorPositions[menuDepth] = configBytes[0];
                cursorPositions[menuDepth + 1] = installedVariants[row][0];
                carSlideOffset = 0;
                
                if (compactMode) {
                    row = carModels.length - 1;
                } else {
                    row = cursorPositions[menuDepth];
                }
                
                pushScreen();
                GarageScreen.drawDialog(graphics, SoundBank.getString(91), 
                    158, 48, 317, 133, SoundBank.getString(2), null, false, true, false);
                
                if (compactMode) {
                    GarageScreen.drawCarStats(graphics, 55, 480, 26, 
                        25, 1077913, 10145002, 10145002, 12380668);
                } else {
                    GarageScreen.drawCarStats(graphics, 54, 480, 30, 
                        25, 1077913, 10145002, 10145002, 12380668);
                }
                
                popScreen();
            }
            
            int count;
            // Owned rows load the image for the stored colour; locked rows pass the row's colour
            // count.
            if (carStates[row] != 0) {
                count = installedVariants[row][0];
                cursorPositions[menuDepth + 1] = count;
            } else {
                count = carColors[row].length;
            }
            
            loadMenuImage(row, count);
            dirtyFlags[menuDepth] = false;
        }
        
        drawBackground();
        
        if (!compactMode) {
            GarageScreen.drawArrowPair(graphics, 30, 124, 67, false);
        }
        
        fontSprites[0].setPalette(0);
        
        int offset = 0;
        // Rows that are not in state 2 or 3 shift their labels 50 pixels left.
        if (carStates[row] != 2 && carStates[row] != 3) {
            offset -= 50;
        }
        
        // Four label lines, 15 pixels apart. The third label's text id depends on metricUnits.
        for (int label = 0; label < 4; label++) {
            if (label != 2) {
                drawDefaultFont(SoundBank.getString(labelIds[label]) + 
                    ":", 0, offset + 215, y, 20, false);
            } else {
                drawDefaultFont(SoundBank.getString(metricUnits ? 
                    labelIds[label] : labelIds[label] + 1) + ":", 0, offset + 215, 
                    y, 20, false);
            }
            y += 15;
        }
        
        if (!compactMode) {
            fontSprites[1].setPalette(0);
            drawWrappedString(wrapText(SoundBank.getString(carModels[row][3]), 1, 317), 
                1, 323, 54, 17);
        }
        
        short[] specs = carSpecs[row];
        fontSprites[0].setPalette(0);
        
        if (carStates[row] == 0) {
            sprites[28].setPalette(0);
            sprites[28].drawCells(graphics, 0, 185, 175, 0);
            fontSprites[0].setPalette(0);
            
            int coinCost = carModels[row][1];
            drawString("x" + coinCost + " " + SoundBank.getString(10), 
                0, 195, 175, 36);
        }
        
        if (!compactMode) {
            y = 101;
        } else {
            y = 89;
        }
        
        // Spec 0 is scaled by 153/250 when metricUnits is off (250 shows as 153). Spec 1 is shown
        // as an engine name, spec 2 with one decimal (47 shows as "4.7"), and spec 3 as-is.
        for (int specIndex = 0; specIndex < 4; specIndex++) {
            short value = specs[specIndex];
            
            if (specIndex == 0) {
                int textId = metricUnits ? 23 : 24;
                int shown;
                
                if (!metricUnits) {
                    shown = value * 153 / 250;
                } else {
                    shown = value;
                }
                
                drawDefaultFont(shown + " " + SoundBank.getString(textId), 
                    0, 467, y, 24, false);
            } else if (specIndex == 2) {
                String text = value / 10 + "." + value % 10;
                drawDefaultFont(text + " " + SoundBank.getString(specIndex + 24), 
                    0, 467, y, 24, false);
            } else if (specIndex != 1) {
                drawDefaultFont(value + " " + SoundBank.getString(specIndex + 24), 
                    0, 467, y, 24, false);
            } else {
                drawDefaultFont(GarageScreen.engineName(value), 
                    0, 467, y, 24, false);
            }
            
            y += 15;
        }
        
        int x = 100 + carSlideOffset;
        int entry = row;
        // Sprite id is the row's base (or 10 when compactMode) plus 7, so compactMode uses sprite 17.
        int spriteIndex = compactMode ? 10 : carModels[entry][0];
        spriteIndex += 7;
        int carPalette = carColors[entry].length;
        
        // Owned rows colour the car with the selected colour index; locked rows use the colour
        // count as the palette.
        if (carStates[entry] != 0) {
            carPalette = cursorPositions[menuDepth + 1];
            sprites[42].drawCells(graphics, carModels[row][4], 78, 68, 0);
        } else {
            try {
                graphics.setColor(0);
                Image image = Image.createImage("lock_small.png");
                graphics.drawImage(image, 78, 68, 3);
            } catch (Exception e) {
                System.out.println("loading image-----------------------exception" + e);
            }
        }
        
        sprites[spriteIndex].setPalette(carPalette);
        int frame;
        
        if (spriteIndex == 16) {
            frame = 14;
        } else {
            frame = 10;
        }
        
        int cell = frame;
        sprites[spriteIndex].drawCells(graphics, cell, x, 257, 0);
        
        // The overlay is placed at sprite cell 10's anchor, relative to the car's position.
        if (!compactMode && carModels[entry][5] > 0) {
            int anchorY = sprites[spriteIndex].getCellY(10, 0);
            int anchorX = sprites[spriteIndex].getCellX(10, 0);
            sprites[6].setPalette(installedVariants[entry][1]);
            if (carStates[entry] != 0) {
                sprites[6].drawCells(graphics, carModels[entry][5], 
                    x + anchorX, anchorY + 257, 0);
            }
        }
        
        // slide the view offset back towards zero
        if (carSlideOffset < 0) {
            // From 50, the offset goes 30, 10, then clamps to 0, so the slide lasts three frames.
            if ((carSlideOffset += 20) > 0) {
                carSlideOffset = 0;
            }
        } else if (carSlideOffset > 0 && (carSlideOffset -= 20) < 0) {
            carSlideOffset = 0;
        }
        
        // The lock, price or colour tiles appear only after the slide has stopped.
        if (carSlideOffset == 0) {
            int blink = frameCounter % 20;
            fontSprites[0].setPalette(1);
            
            if (carStates[row] == 0) {
                try {
                    graphics.setColor(0);
                    Image image = Image.createImage("lock.png");
                    graphics.drawImage(image, 78, 245, 3);
                } catch (Exception e) {
                    System.out.println("loading image-----------------------exception" + e);
                }
            } else if (carStates[row] == 1) {
                fontSprites[0].setPalette(1);
                // The buy icon shows for 5 of every 20 frames and is hidden while the dialog is
                // open.
                if (blink < 5 && !purchasing) {
                    drawText(258, 0, 285, 157, 17);
                }
                drawString(GarageScreen.formatNumber(carModels[row][7]), 0, 276, 167, 17);
            } else {
                drawString(SoundBank.getString(286), 0, 285, 157, 17);
                int tileRow = row;
                colorTileCount = carColors[tileRow].length;
                // Centres the column of tiles on y 114: n tiles of height 24 spaced 27 apart.
                // Three tiles span 78, so the first starts at 75.
                int tileY = 114 - (27 * (carColors[tileRow].length - 1) + 24 >> 1);
                
                for (int tile = 0; tile < carColors[tileRow].length; tile++) {
                    graphics.setColor(blendColor(16777215, carColors[tileRow][tile], 50));
                    graphics.fillRect(170, tileY, 12, 24);
                    graphics.fillRect(182, tileY, 12, 24);
                    
                    // The selected tile's frame flashes for 10 of every 20 frames.
                    if (tile == cursorPositions[menuDepth + 1] && blink < 10) {
                        graphics.setColor(11524080);
                        graphics.drawRect(169, tileY - 1, 25, 25);
                    } else {
                        graphics.setColor(7829367);
                        graphics.drawRect(169, tileY - 1, 25, 25);
                    }
                    
                    tileY += 27;
                }
            }
        }
        
        if (purchasing) {
            int buyRow = row;
            int price = carModels[buyRow][7];
            String message = SoundBank.getString(7);
            int notEnough = 0;
            
            // When coins are short, a wrapped message is shown and notEnough is passed to the
            // dialog.
            if (coins < price) {
                message = wrapText(SoundBank.getString(13), 0, 409);
                notEnough = 1;
            }
            
            // The dialog y is 126 − ((101 + h) >> 1), where h is 80 or 40: this gives 36 with
            // enough coins and 56 without.
            if (GarageScreen.showConfirmDialog(message, notEnough, 
                126 - (101 + (notEnough == 0 ? 80 : 40) >> 1), 409, 70) == 1) {
                try {
                    // On confirm the row becomes owned, price moves from coins to coinsSpent, the game
                    // is saved and a rebuild is requested.
                    carStates[buyRow] = 2;
                    coins -= price;
                    coinsSpent += price;
                    saveGame();
                    dataChanged = true;
                } catch (Exception e) {}
            }
            
            pushScreen();
            GarageScreen.drawSmallActionBar(graphics);
            popScreen();
            // Returning here keeps page input inactive while the dialog is up.
            return;
        }
        
        if (carStates[row] == 0) {
            canSelect = false;
        } else {
            canSelect = true;
        }
        
        // Confirming an owned row saves the row (unless compactMode) and its colour, then leaves
        // through setState(40) or jumpTo(0). Confirming a buyable row opens the purchase dialog.
        if (handleKeys(menuDepth, choiceCount, 13, 14, true) && carStates[row] != 0) {
            if (carStates[row] == 1) {
                purchasing = true;
                dialogChoice = 2;
            } else {
                if (!compactMode) {
                    configBytes[0] = (byte)cursorPositions[menuDepth];
                }
                installedVariants[row][0] = (byte)cursorPositions[menuDepth + 1];
                saveGame();
                if (compactMode) {
                    setState(40);
                } else {
                    jumpTo(0);
                }
            }
        } else if (carSlideOffset == 0 && carStates[row] == 2 && 
            handleKeys(menuDepth + 1, carColors[row].length, 11, 12, true)) {
            installedVariants[row][0] = (byte)cursorPositions[menuDepth + 1];
            saveGame();
        }
        
        // A row change restarts the slide from 50 (not when compactMode) and resyncs the colour
        // cursor.
        if (dirtyFlags[menuDepth]) {
            if (!compactMode) {
                carSlideOffset = 50;
            } else {
                carSlideOffset = 0;
            }
            cursorPositions[menuDepth + 1] = installedVariants[row][0];
        }
        
        // Either change frees the row image; it is loaded again with the new colour only when the
        // colour changed.
        if (dirtyFlags[menuDepth] || dirtyFlags[menuDepth + 1]) {
            freeMenuImage(row);
            if (dirtyFlags[menuDepth + 1]) {
                loadMenuImage(row, cursorPositions[menuDepth + 1]);
            }
        }
        
        dirtyFlags[menuDepth + 1] = false;
        
        if (keyStates[18] < 0) {
            // The image is freed before leaving so it is not kept after back.
            freeMenuImage(row);
            goBack();
        }
    }


/*
 * Draws and steps several full-screen game states on a MIDP canvas: an edition-dependent main menu
 * with a hidden key sequence, a counting score table, a reward summary, a timed bonus display and
 * a paged list of entries, plus blinking prompts and navigation helpers. Each draw method runs
 * once per frame. When redrawPending is set, it resets its own state and paints the static layer
 * between pushScreen and popScreen, then calls drawBackground and overlays the moving parts. The
 * code acts on a key whenever its keyStates entry is negative. Screens hand over through
 * setState, jumpTo, enterMenuNode or goBack, and all of them share the static fields below.
 */


    private static void drawMenuScreen() {
        // Rows are 50 pixels apart, or 45 in the alternate edition.
        int lineHeight = 50;
        if (moreGamesActive) {
            lineHeight -= 5;
        }
        // Cheat key sequence: advance on the expected key, restart on any other key.
        if (keyStates[cheatKeys[cheatKeyIndex]] >= 0) {
            int pressedKey = 1;
            while (pressedKey < 20) {
                if (keyStates[pressedKey] < 0) break;
                pressedKey++;
            }
            if (pressedKey != 20) {
                cheatKeyIndex = 0;
            }
        } else {
            cheatKeyIndex++;
        }
        // The whole sequence toggles cheatMode, so entering it again switches the mode off.
        if (cheatKeyIndex == cheatKeys.length) {
            cheatKeyIndex = 0;
            cheatMode = !cheatMode;
        }
        if (cheatMode) {
            // Key 4 sets credits, marks data changed, sets every carStates entry from index 1
            // that is 0 to 1, passes each cell whose flag 0 reads 1 to setLevelState, and sets each
            // partStates entry from column 1 that is 0 to 1; index 0 and column 0 are never
            // touched.
            if (keyStates[4] < 0) {
                coins = 99999999;
                firstFrame = true;
                int cellIndex = 1;
                while (cellIndex < carStates.length) {
                    if (carStates[cellIndex] == 0) {
                        carStates[cellIndex] = 1;
                    }
                    cellIndex++;
                }
                int rowIndex = 0;
                while (rowIndex < levelStates.length) {
                    for (int colIndex = 0; colIndex < levelStates[rowIndex].length; colIndex++) {
                        if (getLevelState(rowIndex, colIndex, (byte) 0) == 1) {
                            setLevelState(rowIndex, colIndex, (byte) 1, (byte) 0, false);
                        }
                    }
                    rowIndex++;
                }
                int layoutRow = 0;
                while (layoutRow < partStates.length) {
                    for (int layoutCol = 1; layoutCol < partStates[layoutRow].length; layoutCol++) {
                        if (partStates[layoutRow][layoutCol] == 0) {
                            partStates[layoutRow][layoutCol] = 1;
                        }
                    }
                    layoutRow++;
                }
            }
            // Key 5 repeats the key 4 grant and also sets flag 11 on every cell where it reads 0,
            // except the cell at row 5, column 4; both keys can fire in the same frame.
            if (keyStates[5] < 0) {
                coins = 99999999;
                firstFrame = true;
                int cellIndex = 1;
                while (cellIndex < carStates.length) {
                    if (carStates[cellIndex] == 0) {
                        carStates[cellIndex] = 1;
                    }
                    cellIndex++;
                }
                int rowIndex = 0;
                while (rowIndex < levelStates.length) {
                    for (int colIndex2 = 0; colIndex2 < levelStates[rowIndex].length; colIndex2++) {
                        if (getLevelState(rowIndex, colIndex2, (byte) 0) == 1) {
                            setLevelState(rowIndex, colIndex2, (byte) 1, (byte) 0, false);
                        }
                        if (getLevelState(rowIndex, colIndex2, (byte) 11) == 0) {
                            if (rowIndex != 5 || colIndex2 != 4) {
                                setLevelState(rowIndex, colIndex2, (byte) 11, (byte) 11, true);
                            }
                        }
                    }
                    rowIndex++;
                }
                int layoutRow = 0;
                while (layoutRow < partStates.length) {
                    for (int layoutCol = 1; layoutCol < partStates[layoutRow].length; layoutCol++) {
                        if (partStates[layoutRow][layoutCol] == 0) {
                            partStates[layoutRow][layoutCol] = 1;
                        }
                    }
                    layoutRow++;
                }
            }
        }
        int[] activeMenuItems = menuItemsBasic;
        if (moreGamesAvailable) {
            if (moreGamesActive) {
                activeMenuItems = menuItemsFull;
            } else {
                activeMenuItems = menuItemsExtra;
            }
        }
        setClipRect(0, 0, 480, 320);
        // A redraw resets the scroll window, enters the state for the edition and paints every
        // visible row in its normal look into the static layer.
        if (redrawPending) {
            replayMode = false;
            compactMode = false;
            pauseFlag = false;
            firstVisible = 0;
            // With 3 to 5 items the whole list fits, so visibleCount equals the list length and
            // firstVisible stays 0.
            visibleCount = 9;
            if (activeMenuItems.length <= 9) {
                visibleCount = activeMenuItems.length;
            }
            if (moreGamesAvailable) {
                if (moreGamesActive) {
                    enterMenuNode(23);
                } else {
                    enterMenuNode(22);
                }
            } else {
                enterMenuNode(0);
            }
            stateStep = 0;
            pushScreen();
            GarageScreen.drawPanelBackground(graphics, null);
            if (!hudShown) {
                hudShown = true;
            }
            // Centres visibleCount plus one rows in the 305 pixels below y 15; the shift applies
            // to the whole difference. Basic edition: (305 - 4*50) >> 1 = 52, so 67, and the first
            // item sits one row lower at 117.
            int menuStartY = 15 + (305 - (visibleCount + 1) * lineHeight >> 1);
            GarageScreen.drawActionBar(graphics);
            menuStartY += lineHeight;
            GarageScreen.drawSelectedCar();
            moreGamesY = -1;
            int menuIndex = firstVisible;
            while (menuIndex < firstVisible + visibleCount) {
                int itemY = menuStartY + (menuIndex - firstVisible) * lineHeight;
                // Item 86 records moreGamesY and is drawn 10 pixels further right; items 86 and 88
                // use palette 2 and all others palette 0.
                if (activeMenuItems[menuIndex] == 86) {
                    moreGamesY = itemY;
                    fontSprites[1].paletteIndex = 2;
                } else if (activeMenuItems[menuIndex] == 88) {
                    fontSprites[1].paletteIndex = 2;
                } else {
                    fontSprites[1].paletteIndex = 0;
                }
                GarageScreen.drawMenuButton(graphics, 330, itemY, false);
                if (activeMenuItems[menuIndex] == 86) {
                    drawTextEntry(activeMenuItems[menuIndex], 1, 340, itemY, 3, false);
                } else {
                    drawTextEntry(activeMenuItems[menuIndex], 1, 330, itemY, 3, false);
                }
                menuIndex++;
            }
            // Clears the redraw flag of the active slot each time the menu is rebuilt.
            dirtyFlags[menuDepth] = false;
            GarageScreen.drawSoftkeys(SoundBank.getString(2), null);
            sprites[41].drawCells(graphics, 28, 30, 70, 0);
            sprites[41].drawCells(graphics, 30, 30, 108, 0);
            popScreen();
        }
        drawBackground();
        // Computed the same way as in the redraw so the highlighted copy lands on its row; with
        // cursorPositions[0] 2 in the basic edition: 67 + 50 + 2*50 = 217.
        int menuStartY = 15 + (305 - (visibleCount + 1) * lineHeight >> 1);
        int selectedY = menuStartY + lineHeight + (cursorPositions[0] - firstVisible) * lineHeight;
        GarageScreen.drawMenuButton(graphics, 330, selectedY, true);
        // The highlighted row uses palette 0, palette 1 while MenuScreen.isSelectionLit, or palette
        // 2 for items 86 and 88.
        fontSprites[1].setPalette(0);
        if (activeMenuItems[cursorPositions[0]] == 86) {
            fontSprites[1].paletteIndex = 2;
        } else if (activeMenuItems[cursorPositions[0]] == 88) {
            fontSprites[1].paletteIndex = 2;
        } else if (MenuScreen.isSelectionLit()) {
            fontSprites[1].setPalette(1);
        }

        if (activeMenuItems[cursorPositions[0]] == 86) {
            drawTextEntry(activeMenuItems[cursorPositions[0]], 1, 340, selectedY, 3, false);
        } else {
            drawTextEntry(activeMenuItems[cursorPositions[0]], 1, 330, selectedY, 3, false);
        }
        if (cheatMode) {
            fontSprites[1].setPalette(2);
            drawString("CHEAT MODE", 1, 120, 10, 18);
        }
        if (moreGamesY != -1) {
            if (moreGamesAvailable && moreGamesUnseen) {
                if (frameCounter % 10 >= 5) {
                    graphics.setClip(0, 0, 480, 320);
                }
            }
        }
        // Buttons 4 and 6 swap in the next cell over the two icons drawn during the redraw, 29 for
        // 28 and 31 for 30.
        if (MenuScreen.isButtonPressed(4)) {
            sprites[41].drawCells(graphics, 29, 30, 70, 0);
        }
        if (MenuScreen.isButtonPressed(6)) {
            sprites[41].drawCells(graphics, 31, 30, 108, 0);
        }
        // Key 18 jumps two past the end of the current item list, for example to 5 in the basic
        // edition.
        if (keyStates[18] < 0) {
            if (moreGamesAvailable) {
                if (moreGamesActive) {
                    jumpTo(menuItemsFull.length + 2);
                    return;
                }
                jumpTo(menuItemsExtra.length + 2);
                return;
            }
            jumpTo(menuItemsBasic.length + 2);
            return;
        }
        // A true result from handleKeys over the whole list jumps to the currently selected index.
        if (handleKeys(0, activeMenuItems.length, 11, 12, true)) {
            jumpTo(cursorPositions[0]);
        }
        // Moving the selection ends the frame before the shortcut keys are checked; the window
        // start stays 0, since the whole list fits.
        if (keyStates[11] < 0 || keyStates[3] < 0) {
            return;
        }
        if (keyStates[12] < 0 || keyStates[9] < 0) {
            return;
        }
        // Keys 13 and 14 target the list length and one past it, using the extra list's length for
        // both extended editions and adding one more in the full one: basic gives 3 or 4, full
        // gives 5 or 6. Key 5 also drives the cheat grant above.
        if (keyStates[13] < 0 || keyStates[5] < 0) {
            cursorPositions[0] = moreGamesAvailable ? menuItemsExtra.length : menuItemsBasic.length;
            if (moreGamesActive && moreGamesAvailable) {
                jumpTo(cursorPositions[0] + 1);
                return;
            }
            jumpTo(cursorPositions[0]);
            return;
        }
        if (keyStates[14] < 0 || keyStates[7] < 0) {
            cursorPositions[0] = (moreGamesAvailable ? menuItemsExtra.length : menuItemsBasic.length) + 1;
            if (moreGamesActive && moreGamesAvailable) {
                jumpTo(cursorPositions[0] + 1);
            } else {
                jumpTo(cursorPositions[0]);
            }
        }
    }

    /**
     * Scans rows in order, columns 0 to 4 each, for the first cell with a nonzero levelStates entry
     * and a bestScores entry of -1, and packs its row into bits 16 to 23 and its column into
     * bits 0 to 7; row 3, column 2 gives 0x30002. No match returns 0, the same as cell (0, 0).
     */
    private static int findUnsetCell() {
        int bestRow = 0;
        int bestCol = 0;
        int found = 0;
        int r = 0;
        while (r < regionTable.length && found == 0) {
            int c = 0;
            while (c < 5 && found == 0) {
                if (levelStates[r][c] != 0 && bestScores[r][c] == -1) {
                    bestRow = r;
                    bestCol = c;
                    found = 1;
                }
                c++;
            }
            r++;
        }
        return ((bestRow & 0xff) << 16) | (bestCol & 0xff);
    }

    /**
     * Formats milliseconds as mm:ss.hh with zero padding; 83456 gives 1 minute, 23 seconds and 45
     * hundredths, so "01:23.45". Minutes above 99 print with more digits.
     */
    public static String formatTime(long timeMs, int m) {
        int minutes = (int) (timeMs / 60000L);
        int seconds = (int) (timeMs % 60000L / 1000L);
        int hundredths = (int) (timeMs % 1000L) / 10;
        String timeStr = (minutes < 10 ? "0" : "") + minutes;
        timeStr = timeStr + ":" + (seconds < 10 ? "0" : "") + seconds;
        return timeStr + "." + (hundredths < 10 ? "0" : "") + hundredths;
    }

    private static void drawScoreScreen() {
        int scoreRow;
        // A redraw sets every pending bit, zeroes all shown values and loads the targets of rows 1
        // to 4 from counts; row 0 keeps the target it already had.
        if (redrawPending) {
            pendingRowFlags = -1;
            listComplete = false;
            rewardBreakdown[0][0] = 0;
            for (int resetRow = 1; resetRow < 5; resetRow++) {
                rewardBreakdown[resetRow][0] = 0;
                rewardBreakdown[resetRow][1] = counts[rewardRows[resetRow][2]];
            }
            pushScreen();
            GarageScreen.drawDialog(graphics, SoundBank.getString(97), 158, 48, 320, 180, null, null, true, false, false);
            popScreen();
        }
        drawBackground();
        fontSprites[0].setPalette(0);
        fontSprites[1].setPalette(0);
        int drawnRows = 0;
        scoreRow = 0;
        // Rows count up one after another: each frame a row moves toward its target in steps of a
        // twentieth of it, and the loop stops at the first row for which stepTowardsMax returns
        // false. A target of 1000 therefore takes 20 frames at steps of 50.
        while (scoreRow < 5) {
            if ((pendingRowFlags & 1 << scoreRow) != 0) {
                pushScreen();
                drawTextEntry(rewardRows[scoreRow][0], 0, 168, 68 + drawnRows * 22, 36, false);
                popScreen();
                pendingRowFlags &= ~(1 << scoreRow);
            }
            if ((pendingRowFlags & 1 << scoreRow + 16) != 0) {
                drawString(GarageScreen.formatNumber(rewardBreakdown[scoreRow][0]), 0, 470, 68 + drawnRows * 22, 40);
            }
            if (!stepTowardsMax(rewardBreakdown[scoreRow], rewardBreakdown[scoreRow][1] / 20)) {
                break;
            }
            pushScreen();
            // The fifth drawn row, the last one, uses palette 2.
            if (drawnRows == 4) {
                fontSprites[0].setPalette(2);
            } else {
                fontSprites[0].setPalette(0);
            }
            drawNumber(rewardBreakdown[scoreRow][0], 278, 0, 0, 470, 68 + drawnRows * 22, 40);
            popScreen();
            pendingRowFlags &= ~(1 << scoreRow + 16);
            drawnRows++;
            if (scoreRow == 4) {
                listComplete = true;
            }
            scoreRow++;
        }
        // Once all five rows are done, sound 1 stops and the total score is shown below the table.
        if (listComplete) {
            SoundBank.stopSound(1);
            fontSprites[1].setPalette(0);
            drawString(SoundBank.getString(153), 1, 175, 195, 20);
            drawNumber(raceScore, 278, 0, 1, 470, 195, 24);
        }
        // Confirm keys 15, 19 and 6 save and leave for screen 37 once the list is complete; before
        // that they call stepTowardsMax with a step of 0 on every row and mark the list complete,
        // so a second press is needed to leave.
        if (keyStates[15] < 0 || keyStates[19] < 0 || keyStates[6] < 0) {
            if (listComplete) {
                saveGame();
                setState(37);
            } else {
                int entryIdx = 0;
                while (entryIdx < 5) {
                    stepTowardsMax(rewardBreakdown[entryIdx], 0);
                    entryIdx++;
                }
                listComplete = true;
            }
        }
        if (listComplete) {
            drawPressPrompt();
        }
    }

    private static void drawRewardScreen() {
        // Counts slots 0 to 9 that GarageScreen reports unlocked but knownUnlocks does not yet
        // record; with none, the screen is skipped straight to 38.
        int count = 0;
        int si = 0;
        while (si < 10) {
            if (!knownUnlocks[si]) {
                if (GarageScreen.isUnlocked(si)) {
                    count++;
                }
            }
            si++;
        }
        if (count == 0) {
            setState(38);
            return;
        }
        if (redrawPending) {
            pushScreen();
            GarageScreen.drawDialog(graphics, SoundBank.getString(99), 158, 48, 320, 180, null, null, true, false, false);
            // Splits the 180-pixel dialog evenly among the listed slots; with 3 slots the rows are
            // 60 apart at y 78, 138 and 198.
            int rowHeight = 180 / count;
            int y = 48 + rowHeight / 2;
            int ii = 0;
            while (ii < 10) {
                if (!knownUnlocks[ii]) {
                    if (GarageScreen.isUnlocked(ii)) {
                        sprites[25].drawCells(graphics, 3, 200, y, 0);
                        fontSprites[0].setPalette(0);
                        drawString(SoundBank.getString(ii + 238), 0, 235, y, 36);
                        fontSprites[0].setPalette(1);
                        // Column 0 of bonusCounts is shown multiplied by 1000 and column 1 is
                        // shown as a count beside an icon; a value of 0 or less hides that part.
                        if (bonusCounts[ii][0] > 0) {
                            String amtStr = GarageScreen.formatNumber(bonusCounts[ii][0] * 1000);
                            drawString("+" + amtStr, 0, 235, y + 10, 36);
                        }
                        if (bonusCounts[ii][1] > 0) {
                            int itemId = bonusCounts[ii][1];
                            sprites[28].setPalette(0);
                            sprites[28].drawCells(graphics, 0, 315, y + 10, 0);
                            drawString("x" + itemId, 0, 325, y + 10, 36);
                        }
                        y += rowHeight;
                    }
                }
                ii++;
            }
            fontSprites[0].setPalette(0);
            popScreen();
        }
        drawBackground();
        if (keyStates[15] < 0 || keyStates[19] < 0 || keyStates[6] < 0) {
            // firstPlayerDone becomes true only if slot 0 was unlocked during this visit, and
            // drawBonusScreen later uses it to show an extra message; the snapshot of all slots is
            // then refreshed.
            if (knownUnlocks[0]) {
                firstPlayerDone = false;
            } else {
                firstPlayerDone = GarageScreen.isUnlocked(0);
            }
            int j = 0;
            while (j < 10) {
                knownUnlocks[j] = GarageScreen.isUnlocked(j);
                j++;
            }
            setState(38);
        }
        drawPressPrompt();
    }

    private static void drawBonusScreen() {
        if (!timerExpired) {
            if (redrawPending) {
                // Two timer ticks per point: maxBonus 3 starts the timer at 6, and the points fill
                // as it reaches 4, 2 and 0.
                bonusCountdown = maxBonus << 1;
                pushScreen();
                GarageScreen.drawDialog(graphics, SoundBank.getString(97), 158, 48, 320, 180, null, null, true, true, false);
                int messageId = 208;
                fontSprites[1].setPalette(0);
                drawString(SoundBank.getString(98), 1, 318, 71, 3);
                if (raceWon) {
                    buttonItems.drawCells(graphics, 0, 318, 119, 0);
                }
                if (raceWon) {
                    // A bonus adds the glow frame 8 + playerPlace and switches the caption from
                    // text 208 to text 207.
                    bonusSprite.drawCells(graphics, 8 + playerPlace, 318, 119, 0);
                    messageId = 207;
                }
                fontSprites[0].setPalette(0);
                drawString(SoundBank.getString(messageId), 0, 318, 194, 3);
                sprites[28].setPalette(1);
                int pi = 0;
                while (pi < 5) {
                    // Draws five empty markers 16 pixels apart from x 286 to 350; the same
                    // positions are filled with palette 0 as displayedBonus grows.
                    sprites[28].drawCells(graphics, 0, 286 + (pi << 4), 171, 0);
                    pi++;
                }
                popScreen();
            }
            drawBackground();
            if (bonusCountdown > 0) {
                bonusCountdown--;
            }
            if (displayedBonus < maxBonus) {
                // Decrements before the test, so a point is added whenever the new timer value is
                // even; once the timer sits at 0 the points still climb one per frame until they
                // reach maxBonus.
                int val = (int) (bonusCountdown % 2);
                if (val == 0) {
                    displayedBonus++;
                }
            }
            sprites[28].setPalette(0);
            int pi = 0;
            while (pi < displayedBonus) {
                sprites[28].drawCells(graphics, 0, 286 + (pi << 4), 171, 0);
                pi++;
            }
        } else {
            if (firstPlayerDone) {
                pushScreen();
                GarageScreen.drawDialog(graphics, null, 158, 48, 320, 180, null, null, true, true, false);
                drawWrappedString(wrapText(SoundBank.getString(284), 0, 310), 0, 318, 138, 3);
                popScreen();
                firstPlayerDone = false;
            }
            drawBackground();
        }
        // The timer only turns negative after a confirm press. With firstPlayerDone set, the first
        // such frame shows message 284 and clears the flag; a further press then saves and goes to
        // screen 39. Without it, the next frame saves and leaves at once because timerExpired is
        // still false.
        if (bonusCountdown < 0) {
            displayedBonus = 0;
            if (firstPlayerDone) {
                timerExpired = true;
            } else if (keyStates[15] < 0 || keyStates[19] < 0 || keyStates[6] < 0 || !timerExpired) {
                saveGame();
                firstPlayerDone = false;
                timerExpired = false;
                setState(39);
                pageSoundPending = true;
            }
        } else if (keyStates[15] < 0 || keyStates[19] < 0 || keyStates[6] < 0) {
            // A press during the count fills every point and forces the timer negative, so the
            // next frame takes the leaving branch.
            displayedBonus = maxBonus;
            bonusCountdown = -1;
        }
        drawPressPrompt();
    }

    private static void advanceScreen() {
        pageSoundPending = false;
        // A first settings value below 7 makes SoundBank release all its sounds before the screen
        // changes.
        if (SoundBank.settings[0] < 7) {
            SoundBank.releaseAllSounds();
        }
        // Screen 54 is taken only when allCleared is set and messageShown is not; otherwise
        // screen 16, and while replayMode is false the edition state is entered again and the jump
        // goes to entry 1.
        if (!messageShown && allCleared) {
            setState(54);
            return;
        }
        setState(16);
        if (!replayMode) {
            if (moreGamesAvailable) {
                if (moreGamesActive) {
                    enterMenuNode(23);
                } else {
                    enterMenuNode(22);
                }
            } else {
                enterMenuNode(0);
            }
            jumpTo(1);
        }
    }

    private static void drawEntryList() {
        // A redraw counts the non -1 entries in the four rows of pendingEvents, skipping null rows; a
        // null table counts as 0.
        if (redrawPending) {
            entryCount = 0;
            pagedEntries = 0;
            visibleEntries = 0;
            pushScreen();
            GarageScreen.drawDialog(graphics, SoundBank.getString(191), 158, 48, 320, 180, null, null, true, true, false);
            fontSprites[1].setPalette(0);
            if (pendingEvents == null) {
                entryCount = 0;
            } else {
                int i = 0;
                while (i < 4) {
                    if (pendingEvents[i] != null) {
                        int j = 0;
                        while (j < pendingEvents[i].length) {
                            if (pendingEvents[i][j] != -1) {
                                entryCount++;
                            }
                            j++;
                        }
                    }
                    i++;
                }
            }
            popScreen();
        }
        if (entryCount == 0) {
            advanceScreen();
            return;
        }
        // Finds the page start in row-major order: the first entry numbered above pagedEntries is
        // chosen and the count jumps to 100, so later entries keep counting from there. With 7
        // entries and pagedEntries 4, entry 5 is chosen, the count ends at 102 and the page holds
        // 3 entries.
        if (pageStartRow == -1 && pageStartCol == -1) {
            int count = 0;
            int i = 0;
            while (i < 4) {
                if (pendingEvents[i] != null) {
                    int j = 0;
                    while (j < pendingEvents[i].length) {
                        if (pendingEvents[i][j] != -1) {
                            count++;
                            if (count > pagedEntries && count < 100) {
                                pageStartRow = i;
                                pageStartCol = j;
                                count = 100;
                            }
                        }
                        j++;
                    }
                }
                i++;
            }
            if (count > 99) {
                visibleEntries = count - 99;
                if (visibleEntries > 4) {
                    visibleEntries = 4;
                }
            } else {
                visibleEntries = 0;
            }
        }
        // A page with no entries, because pagedEntries has passed the last one, hands over to
        // advanceScreen.
        if (visibleEntries == 0) {
            advanceScreen();
            return;
        }
        drawBackground();
        // Draws up to visibleEntries non -1 entries from the chosen start onward, numbering them 0
        // upward for GarageScreen.drawEntryRow.
        if (pageStartRow > -1 && pageStartCol > -1) {
            int idx = 0;
            int row = 0;
            while (row < 4) {
                if (pendingEvents[row] != null) {
                    int col = 0;
                    while (col < pendingEvents[row].length && idx < visibleEntries) {
                        if (row >= pageStartRow) {
                            if (row != pageStartRow || col >= pageStartCol) {
                                if (pendingEvents[row][col] != -1) {
                                    GarageScreen.drawEntryRow(graphics, idx, visibleEntries, row, col);
                                    idx++;
                                }
                            }
                        }
                        col++;
                    }
                    if (idx >= visibleEntries) {
                        break;
                    }
                }
                row++;
            }
        }
        drawPressPrompt();
        // Set when a new page is requested, so sound 9 plays once per page after sound 0 stops.
        if (pageSoundPending) {
            SoundBank.stopSound(0);
            SoundBank.playSound(9, 0, 1);
            pageSoundPending = false;
        }
        // Confirm moves pagedEntries on by one page and clears the start, so the next frame works
        // out the following page or leaves.
        if (keyStates[15] < 0 || keyStates[19] < 0 || keyStates[6] < 0) {
            if (pagedEntries >= entryCount || entryCount == 0) {
                advanceScreen();
                return;
            }
            pageSoundPending = true;
            pageStartRow = -1;
            pageStartCol = -1;
            pagedEntries += visibleEntries;
        }
    }

    private static void drawPressPrompt() {
        // Visible for the first 256 of every 512 ticks, which gives a steady blink; on level 15
        // the text sits at y 210 instead of 270.
        if ((gameClock & 0x1FF) <= 0xFF) {
            fontSprites[1].paletteIndex = 0;
            if (state == 15) {
                String wrapped = wrapText(SoundBank.getString(4), 1, 470);
                drawWrappedString(wrapped, 1, 240, 210, 3);
            } else {
                String wrapped = wrapText(SoundBank.getString(4), 1, 470);
                drawWrappedString(wrapped, 1, 240, 270, 3);
            }
        }
    }

    private static void drawContinuePrompt() {
        // Same blink timing as drawPressPrompt, using message 84 at y 285.
        if ((gameClock & 0x1FF) <= 0xFF) {
            fontSprites[1].paletteIndex = 0;
            String wrapped = wrapText(SoundBank.getString(84), 1, 470);
            drawWrappedString(wrapped, 1, 240, 285, 3);
        }
    }

    /**
     * Called at the end of the menu load; the main menu sets itself up on its first frame.
     */
    private static void enterMenu() {
    }

    /**
     * Fills the one-entry value and offset arrays that go with the 138x22 status image.
     */
    private static void updateStatus() {
        popupPointTypes[0] = 0;
        popupTimers[0] = 0;
    }

    private static void resolveScreen() {
        // Screen 16 jumps to entry 0 instead of going back.
        if (previousState == 16) {
            jumpTo(0);
            return;
        }
        goBack();
    }


/*
 * Runs the game one frame at a time through runFrame, a switch on the static state field. The
 * states cover the splash loader, menus, text pages, loading and unloading screens, the start
 * countdown, the race, and its result and pause prompts. Each call sends drawing to
 * offscreenImage, picks a frame step, may divert a race-era state to the pause screen, runs one
 * case, then advances frameIndex and input. Cases move on with setState, or with setStateWithNext
 * through loading states 12 and 13, which end in goToNextState. Static fields hold all
 * progress between frames.
 */


/// Main game canvas; runFrame() advances the screen state machine by one frame.


    /**
     * Each case does one frame's work and returns; a state that needs several frames keeps its
     * place in stateStep, loadStep, countdownStep or loadIndex, so those counters must be reset
     * before a sequence starts.
     */
    private static void runFrame() {
        wasLoaded = true;

        // From here on every case draws into offscreenImage, with the previous graphics kept in
        // prevGraphics.
        prevGraphics = graphics;
        graphics = offscreenImage.getGraphics();

        if (justResumed) {
            frameDelta = 273;
        } else {
            frameDelta = 270;
        }

        // Pause gate run before the switch: any race-era state is interrupted when justResumed is set
        // or key 19 is pressed; its number is kept in returnState so state 44 can come back to it.
        if (state >= 49 && state != 55 && state != 57 && state != 58 && (justResumed || keyStates[19] < 0)) {
            SoundBank.stopSound(0);
            returnState = state;
            setState(45);
            clearKeys();
        }
        switch (state) {
            case 0:
                // Four substeps: blank the screen, save, wait until sound channel 0 falls silent,
                // then hand over to setState(-1).
                if (stateStep == 0) {
                    // The two 240-wide fills together blank the full 480 × 320 area.
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.fillRect(240, 0, 240, 320);

                    stateStep++;
                } else if (stateStep == 1) {
                    saveGame();
                    stateStep++;
                } else if (stateStep == 2) {
                    if (!SoundBank.isPlaying(0)) {
                        stateStep++;
                    }
                } else {
                    setState(-1);
                }
                break;
            case 1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.fillRect(240, 0, 240, 320);

                // Init waits for the second frame so the blank screen from the first is shown;
                // stateStep rises every frame, so this block runs once.
                if (stateStep == 1) {
                    initGame();
                    SoundBank.openPack("/4");
                    splashImage = SoundBank.loadImage(0);
                    SoundBank.closePack();
                    elapsed = 0;
                    setState(2);
                }
                stateStep++;
                break;
            case 2:
                setClipRect(0, 0, 480, 320);
                graphics.setColor(0);
                fillInClip(0, 0, 480, 320);
                // Shift binds looser than minus, so each coordinate is (screen − image) / 2; a
                // 200-pixel-wide image lands at x 140. Anchor 20 is Graphics.TOP | Graphics.LEFT.
                graphics.drawImage(splashImage, 480 - splashImage.getWidth() >> 1, 320 - splashImage.getHeight() >> 1, 20);
                firstFrame = false;
                // one loading step per frame while the splash is shown
                switch (loadStep) {
                    case 1:
                        // The touch handler is set up for the 480 × 320 screen, and its
                        // availability and active state are copied into moreGamesAvailable and moreGamesActive.
                        TouchHandler.init(GameMidlet.instance, GameMidlet.configFileName, 480, 320);
                        moreGamesAvailable = TouchHandler.isAvailable();
                        moreGamesActive = TouchHandler.isActive();
                        try { load(); } catch (RecordStoreException e) { }
                        break;
                    case 2:
                        // Each pack opened here is closed a few steps later: "/1" at step 4, "/3"
                        // at step 6, "/5" at step 11 and "/4" at step 15.
                        SoundBank.openPack("/1");
                        break;
                    case 3:
                        SoundBank.loadEntries(0, -1, -1);
                        break;
                    case 4:
                        initCharMap();
                        SoundBank.closePack();
                        break;
                    case 5:
                        SoundBank.openPack("/3");
                        break;
                    case 6:
                        // Any exception from loading or closing is ignored, so the splash sequence
                        // keeps going.
                        try {
                            SoundBank.loadText(2, 0);
                            SoundBank.closePack();
                        } catch (Exception e) {
                        }
                        break;
                    case 7:
                        // Off-screen 480 × 320 image, drawn into through bufGraphics.
                        backgroundImage = Image.createImage(480, 320);
                        bufGraphics = backgroundImage.getGraphics();
                        break;
                    case 8:
                        SoundBank.openPack("/5");
                        break;
                    case 9:
                        loadFont(0, 0);
                        break;
                    case 10:
                        loadFont(1, 1);
                        // Frames 0 to 2 of the menu font are prepared before any menu draws with
                        // it.
                        fontSprites[1].cacheImages(0, 0, -1, -1);
                        fontSprites[1].cacheImages(1, 0, -1, -1);
                        fontSprites[1].cacheImages(2, 0, -1, -1);
                        break;
                    case 11:
                        loadSprite(41, true);
                        // falls through to close the pack
                    case 15:
                        SoundBank.closePack();
                        break;
                    case 12:
                        SoundBank.openPack("/4");
                        break;
                    case 13:
                        titleSprite = createSprite(18, true, 0, -1);
                        break;
                    case 14:
                        backItems = createSprite(1, false, 0, -1);
                        break;
                    default:
                        break;
                }

                // Splash ends only when both conditions hold: more than 16 load steps have run and
                // elapsed is above 12288.
                elapsed += frameDelta;
                if (loadStep <= 16) {
                    loadStep++;
                } else if (elapsed > 12288) {
                    difficulty = 0;
                    musicData = SoundBank.getTextBytes(2 + difficulty);
                    animData = wrapText(SoundBank.getTextBytes(8), 0, 368);
                    introDone = true;

                    applyVolume();
                    inputEnabled = true;
                    setStateWithNext(12, 15);
                    // Starts the 8000 ms timeout that state 15 measures.
                    backdropStartTime = System.currentTimeMillis();

                    loadPending = false;

                    // Releases the splash image once it will not be drawn again.
                    splashImage = null;
                }
                break;
            case 4:
                {
                    SoundBank.stopSound(0);
                    SoundBank.update();
                    if (moreGamesUnseen) {
                        moreGamesUnseen = false;
                    }

                    // maps key indices to touch handler key codes
                    handlerKeyCodes = new byte[20];
                    // Entries left unset stay 0, which state 6 passes as "no key"; several key
                    // indices share a code, e.g. 3 and 11 both give 21.
                    handlerKeyCodes[0] = 0;
                    handlerKeyCodes[11] = 21;
                    handlerKeyCodes[12] = 32;
                    handlerKeyCodes[13] = 23;
                    handlerKeyCodes[14] = 24;
                    handlerKeyCodes[15] = 25;
                    handlerKeyCodes[3] = 21;
                    handlerKeyCodes[5] = 23;
                    handlerKeyCodes[6] = 25;
                    handlerKeyCodes[7] = 24;
                    handlerKeyCodes[9] = 32;
                    handlerKeyCodes[16] = 0;
                    handlerKeyCodes[18] = 26;
                    handlerKeyCodes[19] = 25;

                    // The text is shown only after save() has run, so the saved state is in place
                    // before the handler takes over.
                    String text = SoundBank.getString(87);
                    saveGame();
                    TouchHandler.show(text, 0);
                    setState(6);

                    break;
                }
            case 6:
                {
                    SoundBank.update();

                    SoundBank.stopSound(0);

                    byte handlerKey = 0;
                    // If several keys are pressed, the last one in index order wins; with none
                    // pressed handlerKey stays 0.
                    for (int i = 0; i != handlerKeyCodes.length; i++) {
                        if (keyStates[i] < 0) {
                            handlerKey = handlerKeyCodes[i];
                        }
                    }
                    SoundBank.update();

                    TouchHandler.paint(graphics);
                    // A true result from the handler drops the table and goes to the main screen
                    // 16 through the loader.
                    if (TouchHandler.handleKey(handlerKey)) {
                        handlerKeyCodes = null;
                        setStateWithNext(12, 16);
                    }

                    break;
                }
            case 12:
                // justResumed restarts the loading sequence from its first substep with a fresh header.
                if (justResumed) {
                    GarageScreen.drawMenuBackgroundHeader(graphics);
                    firstFrame = false;
                    stateStep = 0;
                }
                if (stateStep == 0) {
                    GarageScreen.drawMenuBackgroundHeader(graphics);
                    loadIndex = 0;
                    // Jumps straight from substep 0 to 2; substep 1 is not used by this state.
                    stateStep = 2;
                } else if (stateStep == 2) {
                    if (firstFrame) {
                        loadStep = 0;
                        loadIndex = 0;
                        if (previousState == 14) {
                            GarageScreen.drawMenuBackgroundHeader(graphics);
                        }
                        firstFrame = false;
                    }
                    if (!loadPending) {
                        // Progress is drawn with loadStep against a total of 34.
                        GarageScreen.drawSegmentedBar(graphics, 306, loadStep, 34);

                        // loadMenuStep is called once per frame and returns true when the last step
                        // is done.
                        if (loadMenuStep()) {
                            if (pendingScreen == 36) {
                                addRaceScore();
                                checkUnlocks();
                                saveGame();

                                allCleared = true;
                                // The break leaves only the inner loop, but allCleared is already
                                // false by then, so the result is the same: any cell with a zero
                                // flag 11 clears it.
                                for (int gx = 0; gx < 6; gx++) {
                                    for (int gy = 0; gy < 5; gy++) {
                                        if (getLevelState(gx, gy, (byte) 11) == 0) {
                                            allCleared = false;
                                            break;
                                        }
                                    }
                                }
                            } else if (pendingScreen != 19) {
                                SoundBank.playSound(0, 0, 1);
                            }
                            if (pendingScreen != 14) {
                                inputEnabled = true;
                            }
                            clearKeys();
                            // mapData is only held while previousState is 14, so it is released as
                            // that screen is left.
                            if (previousState == 14) {
                                mapData = null;
                            }
                            goToNextState();
                        }
                    }
                }
                break;
            case 13:
                GarageScreen.drawMenuBackgroundHeader(graphics);
                // Waits for sound channel 0 to go silent, then on the next frame releases
                // resources and moves to the pending screen.
                if (stateStep == 1) {
                    unloadMenu();

                    goToNextState();
                } else if (!SoundBank.isPlaying(0)) {
                    stateStep++;
                }
                break;
            case 14:
                GarageScreen.drawLoadingScreen();
                break;
            case 15:
                setClipRect(0, 0, 480, 320);
                firstFrame = false;
                drawBackground();
                // After 8000 ms on this screen it moves on to state 16, starting sound 0 if it is
                // not already playing.
                if (System.currentTimeMillis() - backdropStartTime > 8000L) {
                    setState(16);
                    if (!SoundBank.isPlaying(0)) {
                        SoundBank.playSound(0, 0, 1);
                    }
                }
                break;
            case 16:
                drawMenuScreen();
                GarageScreen.drawButtonIcons(1, -1);

                break;
            case 17:
                SoundBank.stopSound(0);
                // drawMenu returns true once a row is chosen, and jumpTo acts on the chosen row.
                if (drawMenu(1)) {
                    jumpTo(cursorPositions[1]);
                }
                fontSprites[1].setPalette(1);
                drawString(new StringBuffer().append(SoundBank.getString(85)).append(" ?").toString(), 1, 240, 120, 3);

                break;
            case 18:
                // Remembered so that state 40 starts a replay and state 28 reads the last carStates
                // entry.
                compactMode = true;

                // The list is redrawn only when asked, on the first frame, or while MenuScreen
                // playback is running.
                if (dirtyFlags[1] || firstFrame || MenuScreen.deferredPressActive) {
                    if (firstFrame) {
                        cursorPositions[1] = 0;
                        menuCount = (byte) bonusIds.length;
                        pushScreen();
                        setClipRect(0, 0, 480, 320);
                        GarageScreen.drawPanelBackground(graphics, null);
                        GarageScreen.drawSelectedCar();
                        GarageScreen.drawSoftkeys(SoundBank.getString(2), null);
                        GarageScreen.drawActionBar(graphics);
                        popScreen();
                        firstFrame = false;
                    }

                    drawBackground();
                    for (int row = 0; row < bonusIds.length; row++) {
                        // Rows sit 40 pixels apart starting at y 120: 120, 160 and 200 for the
                        // three entries.
                        int top = 80 + (row + 1) * 40;

                        if (cursorPositions[1] == row && MenuScreen.isSelectionLit()) {
                            fontSprites[1].paletteIndex = 1;
                            GarageScreen.drawMenuButton(graphics, 330, top, true);
                        } else {
                            GarageScreen.drawMenuButton(graphics, 330, top, false);
                            fontSprites[1].paletteIndex = 0;
                        }
                        fontSprites[1].drawText(graphics, SoundBank.getString(bonusIds[row]), 330, top, 3, false);
                    }

                    dirtyFlags[1] = false;
                }

                // The row's active state decides whether the next frame redraws.
                dirtyFlags[1] = isOptionActive(cursorPositions[1]);
                // Only row 0 leads anywhere: it opens state 28 and pushes 7 on the navigation
                // stack.
                if (handleKeys(1, menuCount, 11, 12, true) && cursorPositions[1] == 0) {
                    setState(28);
                    nodeStack[menuDepth] = 7;
                    currentNode = 28;
                    menuDepth++;
                }
                GarageScreen.drawButtonIcons(1, -1);
                if (keyStates[18] < 0) {
                    SoundBank.playSound(0, 0, 1);
                    goBack();
                }

                break;
            case 19:
                {
                    if (redrawPending) {
                        cursorPositions[1] = 0;
                        // The fourth row is counted only while hasRaced is set; otherwise the menu
                        // stops at three rows.
                        menuCount = (hasRaced ? (byte) optionTextIds.length : (byte) (optionTextIds.length - 1));
                        pushScreen();
                        setClipRect(0, 0, 480, 320);
                        GarageScreen.drawPanelBackground(graphics, SoundBank.getString(82));
                        GarageScreen.drawActionBar(graphics);
                        GarageScreen.drawSelectedCar();
                        GarageScreen.drawSoftkeys(SoundBank.getString(2), null);
                        popScreen();
                        firstFrame = false;

                        dirtyFlags[1] = true;
                    }
                    drawBackground();

                    String label = null;
                    byte count = menuCount;
                    // With three rows the block moves 11 pixels down, e.g. rows at 101, 141 and
                    // 181 instead of 90, 130, 170 and 210.
                    int baseY = hasRaced ? 0 : 11;
                    for (int row = 0; row < count; row++) {
                        int rowY = 50 + (row + 1) * 40 + baseY;
                        if (cursorPositions[1] == row && MenuScreen.isSelectionLit()) {
                            fontSprites[1].paletteIndex = 1;
                            GarageScreen.drawMenuButton(graphics, 322, rowY, true);
                        } else {
                            GarageScreen.drawMenuButton(graphics, 322, rowY, false);
                            fontSprites[1].paletteIndex = 0;
                        }

                        if (row == 0) {
                            label = musicEnabled ? SoundBank.getString(18) : SoundBank.getString(19);
                        } else if (row == 1) {
                            label = effectsEnabled ? SoundBank.getString(22) : SoundBank.getString(21);
                        } else if (row == 2) {
                            label = metricUnits ? SoundBank.getString(16) : SoundBank.getString(15);
                        } else {
                            label = "";
                        }
                        fontSprites[1].drawText(graphics, new StringBuffer().append(SoundBank.getString(optionTextIds[row])).append(" ").append(label).toString(), 330, rowY, 3, false);
                    }
                    // toggleOption acts on the row under the cursor, and its result decides
                    // whether the next frame redraws.
                    dirtyFlags[1] = toggleOption(cursorPositions[1]);
                    // The fourth row opens the reset prompt of state 35.
                    if (handleKeys(1, menuCount, 11, 12, true) && cursorPositions[1] == 3) {
                        setState(35);
                    }
                    GarageScreen.drawButtonIcons(1, -1);
                    if (keyStates[18] < 0) {
                        goBack();
                    }

                    break;
                }
            case 20:
                SoundBank.playSound(0, 0, 1);
                if (firstFrame) {
                    if (redrawPending) {
                        cursorPositions[0] = 0;

                    }
                    dirtyFlags[0] = true;

                    firstFrame = false;
                    fullDialogPending = true;
                    setClipRect(0, 0, 480, 320);
                    canSelect = false;
                }
                // The dialog and the current page are drawn once per page change, not every frame.
                if (dirtyFlags[0]) {
                    pushScreen();
                    setClipRect(0, 0, 480, 320);
                    GarageScreen.drawDialog(graphics, SoundBank.getString(83), 5, 86, 470, 140, SoundBank.getString(2), null, true, false, false);
                    GarageScreen.drawSmallActionBar(graphics);
                    fullDialogPending = false;
                    fontSprites[0].paletteIndex = 0;
                    // The page's data is wrapped to a width of 300 and centred at 240, 160.
                    drawWrappedBytes(wrapText(SoundBank.getTextBytes(helpPageIds[cursorPositions[0]]), 0, 300), 0, 240, 160, 3);
                    popScreen();
                    dirtyFlags[0] = false;
                }
                drawBackground();
                fontSprites[0].setPalette(0);
                // Page counter, e.g. "3/19" on the third page.
                drawString(new StringBuffer().append("").append(cursorPositions[0] + 1).append("/").append(helpPageIds.length).toString(), 0, 240, 311, 3);

                GarageScreen.drawArrowPair(graphics, 40, 440, 155, false);
                GarageScreen.drawButtonIcons(1, -1);
                // Keys 13 and 14 move between pages through handleKeys on cursor level 0.
                handleKeys(0, helpPageIds.length, 13, 14, true);

                if (keyStates[18] < 0) {
                    canSelect = true;
                    goBack();
                }
                break;
            case 21:
                SoundBank.playSound(0, 0, 1);
                if (firstFrame) {
                    if (redrawPending) {
                        cursorPositions[0] = 0;

                    }
                    dirtyFlags[0] = true;

                    firstFrame = false;
                    fullDialogPending = true;
                    setClipRect(0, 0, 480, 320);
                    canSelect = false;
                }
                if (dirtyFlags[0]) {
                    pushScreen();
                    setClipRect(0, 0, 480, 320);
                    // The first page draws the whole dialog; later pages only blank the text area
                    // from x 5 to 475 and y 110 to 212 before redrawing.
                    if (fullDialogPending) {
                        GarageScreen.drawDialog(graphics, SoundBank.getString(84), 5, 70, 470, 180, SoundBank.getString(2), null, true, false, false);
                        GarageScreen.drawSmallActionBar(graphics);

                        fullDialogPending = false;
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(5, 110, 235, 102);
                        graphics.fillRect(239, 110, 236, 102);
                    }
                    fontSprites[0].paletteIndex = 0;
                    String text = SoundBank.getString(textId = aboutPageIds[cursorPositions[0]]);
                    if (textId == 46) {
                        // Page 46 replaces the five characters "x.x.x" with the version, so
                        // "x.x.x" and version 1.2.3 become "1.2.3".
                        appVersion = GameMidlet.instance.getAppProperty("MIDlet-Version");
                        if (appVersion == null || appVersion.length() == 0) {
                            appVersion = "0.0.0";
                        }
                        int versionAt = text.indexOf("x.x.x");
                        text = new StringBuffer().append(text.substring(0, versionAt)).append(appVersion).append(text.substring(versionAt + 5, text.length())).toString();
                    }

                    // A leading character with code 165 marks the page for palette 2 and is
                    // removed before drawing.
                    if (text.charAt(0) == 165) {
                        fontSprites[0].setPalette(2);
                        fontSprites[0].setPalette(2);
                        text = text.substring(1);
                    }
                    drawWrappedString(wrapText(text, 0, 300), 0, 240, 160, 3);
                    popScreen();
                    dirtyFlags[0] = false;
                }
                drawBackground();
                fontSprites[0].setPalette(0);
                drawString(new StringBuffer().append("").append(cursorPositions[0] + 1).append("/").append(aboutPageIds.length).toString(), 0, 240, 309, 17);

                GarageScreen.drawArrowPair(graphics, 40, 440, 155, false);
                GarageScreen.drawButtonIcons(1, -1);
                handleKeys(0, aboutPageIds.length, 13, 14, true);
                if (keyStates[18] < 0) {
                    canSelect = true;
                    // The first exit after all cells are cleared opens the notice of state 55
                    // instead of going back, provided moreGamesAvailable is set.
                    if (!messageShown && allCleared && moreGamesAvailable) {
                        setState(55);
                        messageShown = true;
                        break;
                    } else {
                        goBack();
                    }
                    if (allCleared) {
                        messageShown = true;
                    }
                }
                break;
            case 22:
                resolveScreen();
                break;
            case 23:
                // While a resume load is pending, this state acts as a loading screen; the
                // selection screen appears only after runLoadStep reports it is done.
                if (resumeLoadNeeded) {
                    inputLocked = true;
                    if (justResumed) {
                        GarageScreen.drawMenuBackgroundHeader(graphics);
                        firstFrame = false;
                        stateStep = 0;
                    }
                    if (stateStep == 0) {
                        GarageScreen.drawMenuBackgroundHeader(graphics);
                        stateStep = 2;
                    } else if (stateStep == 1) {
                        GarageScreen.drawMenuBackgroundHeader(graphics);
                        loadIndex = 0;
                        stateStep++;
                    } else if (stateStep == 2) {
                        if (firstFrame) {
                            loadStep = 0;
                            loadIndex = 0;
                            firstFrame = false;
                        }
                        // Progress is drawn with loadStep against a total of 12.
                        GarageScreen.drawSegmentedBar(graphics, 306, loadStep, 12);
                        if (runLoadStep()) {
                            clearKeys();
                            resumeLoadNeeded = false;
                            redrawAfterLoad = true;
                        }
                    }
                    break;
                }
                inputLocked = false;
                // The frame after the load completes forces a full redraw of the selection screen
                // through redrawPending.
                if (redrawAfterLoad) {
                    redrawPending = true;
                }
                drawSelectionScreen();
                redrawAfterLoad = false;

                GarageScreen.drawButtonIcons(1, -1);
                break;
            case 24:
                drawTrophyScreen();

                GarageScreen.drawButtonIcons(1, -1);
                break;
            case 26:
                drawRegionMapScreen();

                // The second button icon appears only while the selected car is unlocked.
                if (GarageScreen.regionLocked) {
                    GarageScreen.drawButtonIcons(1, -1);
                } else {
                    GarageScreen.drawButtonIcons(1, 1);
                }
                break;
            case 27:
                drawRaceList();

                // The second button icon appears only while the large icon is not shown.
                if (GarageScreen.raceLocked) {
                    GarageScreen.drawButtonIcons(1, -1);
                } else {
                    GarageScreen.drawButtonIcons(1, 1);
                }
                break;
            case 28:
                {
                    drawDetailScreen();
                    // compactMode picks the last entry; otherwise the cursor of the current
                    // navigation level picks it.
                    int entry = compactMode ? carModels.length - 1 : cursorPositions[menuDepth];
                    if (carStates[entry] == 0) {
                        GarageScreen.drawButtonIcons(1, -1);
                    } else {
                        GarageScreen.drawButtonIcons(1, -1);
                    }
                    break;
                }
            case 30:
                GarageScreen.drawGarageScreen();

                GarageScreen.drawButtonIcons(1, 1);
                break;
            case 31:
                GarageScreen.drawUpgradeScreen();
                break;
            case 35:
                if (drawMenu(2)) {
                    // Row 1 confirms the reset: game state, the ten cleared flags and records are
                    // reset to defaults and saved; either answer returns to the options menu.
                    if (cursorPositions[2] == 1) {
                        resetGame();
                        for (int i = 0; i < 10; i++) {
                            knownUnlocks[i] = false;
                        }
                        resetRecords();
                        initDefaults();
                        saveGame();
                        applyVolume();
                    }
                    setState(19);
                }
                break;
            case 36:
                drawRewardScreen();
                break;
            case 37:
                drawBonusScreen();
                break;
            case 38:
                drawScoreScreen();
                break;
            case 39:
                drawEntryList();
                break;
            case 40:
                replayMode = false;
                menuCount = 0;
                if (!compactMode) {
                    // findUnsetCell packs the cell as row << 16 | column; 0x00030002 gives row 3
                    // and column 2.
                    int code = findUnsetCell();
                    configBytes[1] = (byte) (code >> 16);
                    configBytes[2] = (byte) code;
                    levelStates[configBytes[1]][configBytes[2]] = 2;
                } else {
                    // A replay always runs level 5, stage 0, and leaves flags untouched.
                    replayLevel = 5;
                    replayMode = true;
                }
                setState(41);
                break;
            case 41:
                {
                    int level = replayMode ? replayLevel : (int) configBytes[1];
                    byte stage = replayMode ? (byte) 0 : configBytes[2];
                    hasRaced = true;
                    // Music is restarted only when channel 0 is idle or holds sound 0.
                    if (SoundBank.slotSounds[0] == 0 || !SoundBank.isPlaying(0)) {
                        SoundBank.stopSound(0);
                        if (effectsEnabled) {
                            try {
                                music.start();
                            } catch (Exception e) {
                                // the race runs without music if playback fails
                            }
                        }
                    }
                    // Music variant by level: 3 for level 0, 1 for levels 1 and 5, 2 for level 4,
                    // 0 otherwise; race music is then sound 1 + this value.
                    configBytes[3] = 0;
                    switch (level) {
                        case 0:
                            configBytes[3] = 3;
                            break;
                        case 1:
                        case 5:
                            configBytes[3] = 1;
                            break;
                        case 4:
                            configBytes[3] = 2;
                            break;
                        default:
                            break;
                    }
                    gameMode = raceParams[level][stage][0];
                    raceTargets[0] = raceParams[level][stage][6];
                    raceTargets[1] = raceParams[level][stage][7];
                    raceTargets[2] = raceParams[level][stage][8];
                    raceLaps = raceParams[level][stage][9];

                    levelLimit = raceParams[level][stage][5];

                    loadAssets();

                    GarageScreen.drawMenuBackgroundHeader(graphics);
                    loadIndex = 0;
                    // Unloads through state 13 before the race loader of state 42 runs.
                    setStateWithNext(13, 42);

                    break;
                }
            case 42:
                if (justResumed) {
                    GarageScreen.drawMenuBackgroundHeader(graphics);
                    firstFrame = false;
                }

                if (stateStep == 0) {
                    // The first substep moves on only while loadIndex is 0.
                    if (loadIndex == 0) {
                        GarageScreen.drawMenuBackgroundHeader(graphics);
                        stateStep++;
                        loadIndex = 0;
                    }

                } else {
                    if (firstFrame) {
                        loadIndex = 0;
                        loadStep = 0;
                        firstFrame = false;
                    }
                    try {
                        music.stop();
                    } catch (Exception e) {
                        // a failed stop leaves playback as it is
                    }
                    // Progress is drawn with loadStep against a total of 28.
                    GarageScreen.drawSegmentedBar(graphics, 306, loadStep, 28);

                    // When all init steps are done, the pre-race screen 57 appears.
                    if (loadRaceStep()) {
                        setState(57);
                    }
                }
                break;
            case 43:
                GarageScreen.drawMenuBackgroundHeader(graphics);
                if (stateStep == 1) {
                    unloadRace();

                    // A finished, non-replay race goes through the loader to state 36, whose
                    // arrival triggers scoring and saving in state 12; otherwise it returns to the
                    // main screen and empties the navigation stack.
                    if (levelOver && !replayMode) {
                        setStateWithNext(12, 36);
                    } else {
                        setStateWithNext(12, 16);
                        menuDepth = 0;
                        currentNode = 0;
                        nodeStack[0] = 0;
                    }
                } else if (!SoundBank.isPlaying(0)) {
                    stateStep++;
                }
                break;
            case 44:
                if (justResumed) {
                    setState(45);
                    clearKeys();
                } else {
                    // While elapsedMillis is between 0 and 20480 exclusive, the result track (5
                    // for a win, 6 for a loss) is resumed; otherwise the race track is, unless the
                    // race is over.
                    if (elapsedMillis > 0L && elapsedMillis < 20480L) {
                        SoundBank.prepareSound((raceWon ? 5 : 6), 0);
                    } else if (!levelOver) {
                        SoundBank.prepareSound((1 + configBytes[3]), 0);
                    }
                    // proceed stays true when sound is already playing or there is nothing to
                    // play; otherwise the state waits for playSound to succeed before leaving
                    // pause.
                    boolean proceed = true;
                    if (!SoundBank.isPlaying(0)) {
                        if (elapsedMillis > 0L && elapsedMillis < 20480L) {
                            int track = raceWon ? 5 : 6;
                            proceed = SoundBank.playSound(track, 0, 1);
                        } else if (!levelOver) {
                            int track = 1 + configBytes[3];
                            proceed = SoundBank.playSound(track, 0, 1);
                        }
                    }
                    if (proceed) {
                        setState(returnState);
                        clearKeys();
                    }
                }
                break;
            case 45:
                handlePause();
                break;
            case 46:
                if (firstFrame) {
                    setClipRect(0, 0, 480, 320);
                    cursorPositions[1] = 0;
                    dirtyFlags[1] = true;
                    firstFrame = false;
                }
                if (dirtyFlags[1] || MenuScreen.deferredPressActive) {
                    setClipRect(0, 0, 480, 320);
                    fontSprites[1].setPalette(1);
                    graphics.setColor(0);
                    fillInClip(0, 0, 480, 320);
                    GarageScreen.drawGradientBar(graphics, 0, 20, 480, 280, 7223, 13141, 1, false);
                    backItems.drawCells(graphics, 0, 240, 160, 0);
                    // Only pause items 1, 5 and 6 show their title as a question above the two
                    // answer rows.
                    if (cursorPositions[0] == 5 || cursorPositions[0] == 6 || cursorPositions[0] == 1) {
                        drawWrappedString(wrapText(new StringBuffer().append(SoundBank.getString(pauseItemTextIds[cursorPositions[0]])).append("\uff1f").toString(), 1, 480), 1, 240, 110, 3);
                    }
                    fontSprites[1].setPalette(0);
                    for (int row = 0; row < 2; row++) {
                        if (row == cursorPositions[1] && MenuScreen.isSelectionLit()) {
                            GarageScreen.drawMenuButton(graphics, 240, 150 + row * 40, true);
                            fontSprites[1].setPalette(1);
                        } else {
                            GarageScreen.drawMenuButton(graphics, 240, 150 + row * 40, false);
                            fontSprites[1].setPalette(0);
                        }
                        drawText(row == 0 ? 20 : 21, 1, 240, 150 + row * 40, 3);
                    }
                    dirtyFlags[1] = false;
                }
                if (keyStates[18] < 0) {
                    // The choice is made by comparing the loaded string text, so it depends on the
                    // string table holding exactly "MAIN MENU" or "QUIT".
                    if (SoundBank.getString(pauseItemTextIds[cursorPositions[0]]).equals("MAIN MENU")) {
                        setStateWithNext(12, 16);
                        break;
                    }
                    if (SoundBank.getString(pauseItemTextIds[cursorPositions[0]]).equals("QUIT")) {
                        GameMidlet.instance.destroyApp(true);
                        break;
                    }
                    setState(45);
                    break;
                }
                // Input stays off while item 1 is selected and the cursor is on the second row.
                if (cursorPositions[0] == 1 && cursorPositions[1] != 0) {
                    inputEnabled = false;
                } else {
                    inputEnabled = true;
                }
                if (handleKeys(1, 2, 11, 12, true)) {
                    inputEnabled = true;
                    // Row 0 returns to the pause screen; the second row carries out the pause
                    // item: 5 leaves the race, 6 runs the save-and-exit sequence of state 0, and 1
                    // restarts through the countdown.
                    if (cursorPositions[1] == 0) {
                        setState(45);
                        break;
                    }
                    raceWon = false;
                    levelOver = false;
                    if (cursorPositions[0] == 5) {
                        setState(43);
                        break;
                    }
                    if (cursorPositions[0] == 6) {
                        setState(0);
                        break;
                    }
                    if (cursorPositions[0] == 1) {
                        resetLevel(true);
                        pauseFlag = false;
                        setState(52);
                    }
                }
                break;
            case 47:
                if (firstFrame) {
                    SoundBank.stopSound(0);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.fillRect(240, 0, 240, 320);
                    // The cursor starts on the second row, so confirming at once restarts the
                    // race.
                    cursorPositions[1] = 1;
                    dirtyFlags[1] = true;
                    firstFrame = false;
                }
                if (dirtyFlags[1]) {
                    setClipRect(0, 0, 480, 320);
                    fontSprites[1].setPalette(1);
                    graphics.setColor(0);
                    fillInClip(0, 0, 480, 320);
                    GarageScreen.drawGradientBar(graphics, 0, 20, 480, 280, 7223, 13141, 1, false);
                    backItems.drawCells(graphics, 0, 240, 160, 0);
                    drawWrappedString(wrapText(SoundBank.getString(43), 1, 480), 1, 240, 110, 3);
                    for (int row = 0; row < 2; row++) {
                        if (row == cursorPositions[1] && MenuScreen.isSelectionLit()) {
                            GarageScreen.drawMenuButton(graphics, 240, 150 + row * 33, true);
                            fontSprites[1].setPalette(1);
                        } else {
                            GarageScreen.drawMenuButton(graphics, 240, 150 + row * 33, false);
                            fontSprites[1].setPalette(0);
                        }
                        drawText(row == 0 ? 20 : 21, 1, 240, 150 + row * 33, 3);
                    }
                    dirtyFlags[1] = false;
                }
                // Input is on only while the cursor sits on row 0.
                inputEnabled = cursorPositions[1] == 0;
                if (handleKeys(1, 2, 11, 12, true)) {
                    inputEnabled = true;
                    // Row 0 leaves the race through state 43; the other row restarts it with a
                    // fresh countdown.
                    if (cursorPositions[1] == 0) {
                        setState(43);
                        break;
                    }
                    resetLevel(true);
                    setState(52);
                }
                break;
            case 48:
                {
                    if (firstFrame) {
                        if (redrawPending) {
                            cursorPositions[1] = 0;
                        }
                        graphics.setColor(0);
                        fillInClip(0, 0, 480, 320);
                        dirtyFlags[1] = true;
                        firstFrame = false;
                    }
                    if (dirtyFlags[1]) {
                        // The page's data is wrapped to width 360 before it is drawn.
                        byte[] pageText = wrapText(SoundBank.getTextBytes(pauseHelpPageIds[cursorPositions[1]]), 0, 360);
                        firstFrame = false;
                        setClipRect(0, 0, 480, 320);
                        int boxBottom = GarageScreen.showMessageBox(5, 2, -1, 470, true);
                        GarageScreen.drawTitle(graphics, SoundBank.getString(pauseItemTextIds[cursorPositions[0]]));
                        fontSprites[0].setPalette(0);
                        drawWrappedBytes(pageText, 0, 240, 160, 3);
                        // The page counter sits 12 pixels below the bottom of the box returned by
                        // showMessageBox.
                        drawString(new StringBuffer().append("").append(cursorPositions[1] + 1).append("/").append(pauseHelpPageIds.length).toString(), 0, 240, boxBottom + 12, 17);
                        dirtyFlags[1] = false;
                    }
                    GarageScreen.drawArrowPair(graphics, 40, 440, 155, false);
                    handleKeys(1, pauseHelpPageIds.length, 13, 14, true);
                    GarageScreen.drawButtonIcons(1, -1);
                    if (keyStates[18] < 0) {
                        goToPreviousState();
                    }
                    break;
                }
            case 49:
                {
                    if (cheatMode) {
                        if (keyStates[10] < 0) {
                            assignLosingResult();
                        }
                        if (keyStates[8] < 0) {
                            assignWinningResult();
                        }
                    }
                    graphics.setColor(groundFillColor);
                    resetClip();

                    // The fills reach one pixel beyond each edge and meet at x 241, so the whole
                    // 480 × 320 view is covered.
                    graphics.fillRect(0, -1, 241, 321);
                    graphics.fillRect(241, -1, 240, 321);
                    // levelOver is latched: once true, the end conditions are not checked again.
                    if (!levelOver) {
                        levelOver = playerCar.lap > raceLaps || (gameMode == 4 && playerCar.finished) || (gameMode == 1 && kills >= raceTargets[0]);
                    }

                    if (gameMode == 6) {
                        // Mode 6 acts once per lap change after the first lap: a player placed
                        // beyond the remaining opponents ends the race, otherwise one opponent is
                        // eliminated.
                        if (playerCar.lap != playerCar.prevLap) {
                            if (playerCar.lap > 1) {
                                if (playerPlace > ballCount - 1) {
                                    levelOver = true;
                                } else {
                                    kills++;
                                    // drop the caught opponent from the queue
                                    int[] caughtEntry = BallPhysics.queue[enemyActor.index];
                                    // The caught entry moves to the end of the queue; with
                                    // ballCount 4 and index 1, entries 2 and 3 shift down and the
                                    // caught one ends at slot 3 with ballCount 3.
                                    for (int row = (enemyActor.index + 1); row < ballCount; row++) {
                                        BallPhysics.queue[(row - 1)] = BallPhysics.queue[row];
                                    }
                                    BallPhysics.queue[--ballCount] = caughtEntry;
                                    hudDirtyFlags |= 0x20;
                                    if (ballCount == 0) {
                                        enemyActor.enabled = false;
                                    } else {
                                        // When the index was above 0 it moves down one, and the
                                        // body is placed at the player's previous position 9216
                                        // ahead; at index 0 it is placed 1000 behind.
                                        int slot = enemyActor.index != 0 ? 1 : 0;
                                        if (slot != 0) {
                                            enemyActor.index--;
                                        }

                                        enemyActor.place(playerCar.prevLap, playerCar.prevSegment, playerCar.prevOffset, slot == 0 ? -1000 : 9216);
                                        enemyActor.speed = 0;
                                        enemyActor.enabled = true;
                                        enemyActor.phase = playerCar.phase;
                                        enemyActor.reset();
                                    }
                                }
                            }
                        }
                    }
                    if (!levelOver && playerCar.raceState != -1 && (gameMode == 3 || gameMode == 4 || gameMode == 5)) {
                        // The timer runs only during play in modes 3, 4 and 5 and while the
                        // player's camera mode is not -1.
                        raceTime += frameMillis;
                    }
                    if (introTimer >= 0) {
                        introTimer -= frameDelta;
                    }
                    if (bonusTimer > 0) {
                        bonusTimer -= frameDelta;
                        // When the bonus timer runs out, the pending bonusScore is banked into
                        // raceScore and flag 0x40 is raised.
                        if (bonusTimer <= 0) {
                            raceScore += bonusScore;
                            hudDirtyFlags |= 0x40;
                            bonusScore = 0;
                        }
                    }
                    if (distance > 0) {
                        // At a step of 270 this removes 270 × 200 >> 12 = 13 per frame.
                        distance -= frameDelta * 200 >> 12;
                        if (distance < 0) {
                            distance = 0;
                        }
                    }
                    updateRace(frameDelta);
                    updateRevNeedle(frameDelta);
                    randomizeRadarBlips();
                    // Once the race is over, all three gauge values snap to energy.
                    if (levelOver) {
                        gaugeLevel = (gaugeTarget = gaugeLag = energy);
                    } else if (BallPhysics.recoveryTime > 0) {
                        gaugeTarget = (gaugeLevel = energy);
                        if (BallPhysics.recoveryTime <= 0) {
                            gaugeLag = gaugeLevel;
                        } else {
                            int diff;
                            if ((diff = gaugeLag - gaugeLevel) > 0) {
                                // gaugeLag closes the gap at a rate scaled by the remaining
                                // recovery time; a gap of 4096 with recoveryTime 8192 gives step
                                // 2048, and at a frame step of 270 lag drops by 135.
                                int step = (diff << 12) / BallPhysics.recoveryTime;
                                gaugeLag -= step * frameDelta >> 12;
                            }
                            if (gaugeLag < gaugeLevel) {
                                gaugeLag = gaugeLevel;
                            }
                        }
                    } else {
                        // gaugeTarget catches up one frame after gaugeLevel, since it is copied only
                        // on a frame when gaugeLevel already equals energy.
                        if (gaugeLevel != energy) {
                            gaugeLevel = energy;
                        } else {
                            gaugeTarget = gaugeLevel;
                        }
                        gaugeLag = gaugeLevel;
                    }
                    renderTrack();
                    paintHud();
                    if (bounceTimer > 0) {
                        bounceTimer -= frameDelta;
                        if (bounceTimer < 0) {
                            bounceTimer = 0;
                        }
                        int target;
                        // Each value moves toward its per-mode target as bounceTimer falls;
                        // camHeight 1000 with target 400 and bounceTimer 3072 becomes 400 + 600 ×
                        // 3072 / 6144 = 700, and reaches the target when the timer hits 0.
                        camHeight = (target = camHeightTargets[playerCar.raceState]) + (camHeight - target) * bounceTimer / 6144;
                        int focalTarget;
                        focalLength = (focalTarget = focalLengthTargets[playerCar.raceState]) + (focalLength - focalTarget) * bounceTimer / 6144;
                        int bobTarget;
                        bobOffset = (bobTarget = bobOffsetTargets[playerCar.raceState]) + (bobOffset - bobTarget) * bounceTimer / 6144;
                    }
                    if (levelOver) {
                        raceWon = false;
                        // Win rules by mode: mode 5 needs first place, mode 1 enough kills for
                        // third place, and modes 0, 2, 6 and 3 need places 0 to 2; mode 4 also
                        // needs the player not to be finished.
                        if (gameMode == 5) {
                            raceWon = playerPlace == 0;
                        } else if (gameMode == 1) {
                            raceWon = kills >= raceTargets[2];
                            if (kills >= raceTargets[0]) {
                                playerPlace = 0;
                            } else if (kills >= raceTargets[1]) {
                                playerPlace = 1;
                            } else if (kills >= raceTargets[2]) {
                                playerPlace = 2;
                            }
                        } else if (gameMode == 6) {
                            raceWon = playerPlace < 3;
                        } else if (gameMode == 0) {
                            raceWon = playerPlace < 3;
                        } else if (gameMode != 3 && gameMode != 4) {
                            if (gameMode == 2) {
                                raceWon = playerPlace < 3;
                            }
                        } else {
                            // Modes 3 and 4 add bonusTicks at 1000 each to raceTime before the
                            // best score is compared.
                            raceTime = (int) (raceTime + bonusTicks * 1000L);
                            bonusTicks = 0L;
                            if (gameMode != 4 || !playerCar.finished) {
                                raceWon = playerPlace < 3;
                            } else {
                                raceWon = false;
                            }
                        }
                        resetClip();
                        GarageScreen.drawStarfieldPanel(graphics, raceWon);

                        if (raceWon) {
                            int place = playerPlace;
                            // Places above third still use the third-place badge.
                            if (place > 2) {
                                place = 2;
                            }
                            bonusSprite.drawCells(graphics, place + 8, 226, 135, 0);
                        }
                        if (playerCar.phase == 0) {
                            int track = raceWon ? 5 : 6;
                            // The result track is started only on the first frame of the result
                            // screen, while elapsedMillis is still 0.
                            if (elapsedMillis == 0L) {
                                SoundBank.playSound(track, 0, 1);
                            }
                            // The result screen stays while the track plays or for at least 20480
                            // steps, and never beyond 40960.
                            if ((SoundBank.isPlaying(0) || elapsedMillis <= 20480L) && elapsedMillis <= 40960L) {
                                elapsedMillis += frameDelta;
                            } else {
                                SoundBank.stopSound(0);

                                if (raceWon) {
                                    if (!replayMode) {
                                        byte row = configBytes[1];
                                        byte col = configBytes[2];

                                        // Modes 0, 3, 4 and 5 keep the lowest raceTime, mode 2 the
                                        // highest raceTime and modes 1 and 6 the most kills; -1
                                        // means no record yet.
                                        if (gameMode != 0 && gameMode != 3 && gameMode != 4 && gameMode != 5) {
                                            if (gameMode == 2) {
                                                if (bestScores[row][col] == -1 || raceTime > bestScores[row][col]) {
                                                    bestScores[row][col] = raceTime;
                                                }
                                            } else if (gameMode != 1 && gameMode != 6) {
                                                if (gameMode == 1) {
                                                    if (kills >= raceTargets[0]) {
                                                        playerPlace = 0;
                                                    } else if (kills >= raceTargets[1]) {
                                                        playerPlace = 1;
                                                    } else if (kills >= raceTargets[2]) {
                                                        playerPlace = 2;
                                                    }
                                                }
                                            } else if (bestScores[row][col] == -1 || kills > bestScores[row][col]) {
                                                bestScores[row][col] = kills;
                                            }
                                        } else if (bestScores[row][col] == -1 || raceTime < bestScores[row][col]) {
                                            bestScores[row][col] = raceTime;
                                        }

                                        if (!replayMode) {
                                            maxBonus = 0;
                                            byte stars;
                                            // starPoints 150 gives 1 star, and 350 or any negative
                                            // value gives 2.
                                            if ((stars = (byte) (starPoints / 100)) > 2 || stars < 0) {
                                                stars = 2;
                                            }
                                            if (raceWon) {
                                                GarageScreen.recordRaceResult(configBytes[1], configBytes[2], playerPlace, stars);

                                                // First place earns stars + 3, so 2 stars give 5.
                                                if (playerPlace == 0) {
                                                    maxBonus = stars + 3;
                                                } else if (playerPlace == 1) {
                                                    maxBonus = 2;
                                                } else if (playerPlace == 2) {
                                                    maxBonus = 1;
                                                }
                                            }

                                            GarageScreen.unlockNextCar();
                                        }
                                        counts[9] = raceScore;

                                        // A cell keeps the best (lowest) place; -1 means it has
                                        // not been won before.
                                        if (bestPlaces[row][col] == -1) {
                                            bestPlaces[row][col] = (byte) playerPlace;
                                        } else if (bestPlaces[row][col] > (byte) playerPlace) {
                                            bestPlaces[row][col] = (byte) playerPlace;
                                        }

                                        if (coins > 99999999) {
                                            coins = 99999999;
                                        }
                                    }
                                    setState(43);
                                    break;
                                }
                                // A lost race earns nothing and goes to the retry prompt of state
                                // 47.
                                maxBonus = 0;
                                setState(47);
                                break;
                            }
                        }
                    }
                    firstFrame = false;
                    if ((frameCounter & 0x7) == 0) {
                    }
                    break;
                }
            case 52:
                {
                    // The step timer runs only from countdown step 3 onward.
                    if (countdownStep >= 3) {
                        countdownTimer += frameDelta;
                    }
                    BallPhysics.step(frameDelta);
                    int spriteIndex = -1;
                    introTimer = 0;
                    // The player's speed is held at 200 throughout the countdown.
                    playerCar.speed = 200;
                    // start countdown, one step at a time
                    switch (countdownStep) {
                        case 0:
                            if (SoundBank.isPlaying(0)) {
                                SoundBank.stopSound(0);
                            }

                            introTimer = 0;
                            countdownStep++;
                            revAngle = 1024;
                            break;
                        case 1:
                            SoundBank.isPlaying(0);
                            if (SoundBank.isPlaying(0)) {
                                SoundBank.stopSound(0);
                            }

                            // Race music starts at step 1, and sound 16 is restarted whenever
                            // channel 0 falls silent in steps 2 to 4.
                            SoundBank.playSound(1 + configBytes[3], 0, 1);
                            countdownStep++;
                            break;
                        case 2:
                            if (!SoundBank.isPlaying(0)) {
                                SoundBank.playSound(16, 0, 1);
                            }
                            countdownStep++;
                            countdownTimer = 0;
                            break;
                        case 3:
                            if (!SoundBank.isPlaying(0)) {
                                SoundBank.playSound(16, 0, 1);
                            }
                            camHeight = 400;
                            int progress;
                            // camHeight eases down from 1200 to 400 over 6144 steps: countdownTimer 3072
                            // gives progress 2048, eased 2048² >> 12 = 1024 and camHeight 400 +
                            // 200 = 600.
                            if ((progress = (countdownTimer << 12) / 6144) > 4096) {
                                progress = 4096;
                            }
                            int inv;
                            int eased = (inv = 4096 - progress) * inv >> 12;
                            if ((camHeight += eased * 800 >> 12) < 400) {
                                camHeight = 400;
                            }
                            if (playerCar.raceState != -1) {
                                playerCar.raceState = 0;
                            }
                            if (countdownTimer > 6144) {
                                gaugeTarget = 4096;
                                energy = 4096;
                                countdownTimer = 0;
                                countdownStep++;
                            }
                            break;
                        case 4:
                            if (!SoundBank.isPlaying(0)) {
                                SoundBank.playSound(16, 0, 1);
                            }
                            camHeight = 400;
                            // gaugeLevel rises by half a frame step per frame until it reaches
                            // gaugeTarget, with countdownTimer held at 0 while it climbs; comboCount
                            // needs about 25 frames at a step of 270 to reach 3276.
                            if (comboCount < 3276) {
                                if (gaugeLevel < gaugeTarget) {
                                    countdownTimer = 0;
                                    if ((gaugeLevel += (frameDelta >> 1)) > gaugeTarget) {
                                        gaugeLevel = gaugeTarget;
                                    }
                                    gaugeLag = gaugeLevel;
                                }
                                comboCount += frameDelta >> 1;
                            } else {
                                if (countdownTimer > 2457) {
                                    countdownTimer = 0;
                                    // Modes 2, 3 and 4 skip the three countdown graphics and go
                                    // straight to the start.
                                    if (gameMode == 2 || gameMode == 3 || gameMode == 4) {
                                        countdownStep = 8;
                                    } else {
                                        countdownStep++;
                                    }
                                }
                            }
                            break;
                        case 5:
                            SoundBank.playSound(18, 0, 1);
                            camHeight = 400;
                            spriteIndex = 1;
                            // Each of steps 5 to 7 shows its countdown cell for more than 1638
                            // steps; countdownTimer is reset before falling through, so the next cell
                            // appears on the same frame.
                            if (countdownTimer <= 1638) {
                                break;
                            }
                            countdownTimer = 0;
                            countdownStep++;
                            // falls through into the next step
                        case 6:
                            camHeight = 400;
                            spriteIndex = 2;
                            if (countdownTimer <= 1638) {
                                break;
                            }
                            countdownTimer = 0;
                            countdownStep++;
                            // falls through into the next step
                        case 7:
                            if (playerCar.raceState != -1) {
                                playerCar.raceState = 1;
                            }
                            spriteIndex = 3;
                            if (countdownTimer > 1638) {
                                countdownTimer = 0;
                                countdownStep++;
                                spriteIndex = -1;
                            }
                            break;
                        case 8:
                            spriteIndex = -1;
                            // Modes 0, 1, 5 and 6 put the player's phase back to 0 at the start.
                            if (gameMode == 1 || gameMode == 6 || gameMode == 5 || gameMode == 0) {
                                playerCar.phase = 0;
                            }

                            introTimer = 3000;
                            int angle;
                            // (prevAngle − 1024) << 12 / 512 is (prevAngle − 1024) × 8, so values
                            // from 1280 to 1536 grant full energy and flag 0x80000.
                            if ((angle = (prevAngle - 1024 << 12) / 512) >= 2048 && angle <= 4096) {
                                energy = 4096;
                                hudDirtyFlags |= 0x80000;
                            }
                            setState(49);

                            if (SoundBank.isPlaying(0)) {
                                SoundBank.stopSound(0);
                            }

                            SoundBank.playSound(1 + configBytes[3], 0, 1);

                            hudDirtyFlags |= 0x40000;
                            break;
                        default:
                            break;
                    }

                    // In modes 2, 3 and 4 the race simulation already runs during the countdown.
                    if (gameMode == 2 || gameMode == 3 || gameMode == 4) {
                        updateRace(frameDelta);
                    }

                    renderTrack();
                    paintHud();

                    resetClip();
                    if (spriteIndex != -1 && playerCar.raceState != -1) {
                        backgroundSprite.drawCells(graphics, spriteIndex, 240, 160, 0);
                    }

                    if (keyStates[15] > 0 || keyStates[11] > 0 || keyStates[6] > 0 || keyStates[3] > 0) {
                    } else {
                        // Without a held key, revAngle moves a fraction 3 × frameDelta / 4096
                        // of the way to 1024; at a step of 270, 2048 becomes 2048 − 203 = 1845.
                        revAngle += Math.min(Math.max(frameDelta * 3, 0), 4096) * (1024 - revAngle) >> 12;
                    }
                    break;
                }
            case 53:
                // The respawn runs once the delay goes negative: the player is placed at its
                // current position with offset 0 and moved forward in 1024 steps past flagged
                // segments.
                if ((respawnDelay -= frameDelta) < 0) {
                    playerCar.place(playerCar.lap, playerCar.segment, playerCar.offset, 0);
                    while ((roadsideCodes[playerCar.segment] & 0xf000) == 0x8000) {
                        playerCar.advance(1024);
                    }
                    camX = playerCar.speed;
                    playerCar.jumping = false;
                    playerCar.finished = false;
                    BallPhysics.impactTimer = 0;
                    pauseFlag = false;
                    playerCar.bonus = 0;
                    BallPhysics.recoveryTime = 0;
                    BallPhysics.targetIndex = -1;
                    BallPhysics.resetAll();
                    // Modes 2 and 3 leave the opponent where it is; other modes put an enabled
                    // opponent 9216 ahead of the player.
                    if (gameMode == 2 || gameMode == 3) {
                        ;
                    } else {
                        if (enemyActor.enabled) {
                            enemyActor.place(playerCar.lap, playerCar.segment, playerCar.offset, 9216);
                            enemyActor.phase = 0;
                            enemyActor.speed = 0;
                            enemyActor.reset();
                        }
                    }
                    if (gameMode == 5 && playerCar.lap < 2) {
                        ghostOffset += 30;
                    }
                    clearKeys();
                    goToNextState();
                }
                break;
            case 54:
                setState(21);
                break;
            case 55:
                GarageScreen.drawLoadingScreen();

                // Key 19 opens the touch-handler screen through states 4 and 6.
                if (keyStates[19] < 0) {
                    SoundBank.update();
                    setStateWithNext(4, 6);
                }
                break;
            case 56:
                {
                    SoundBank.stopSound(0);
                    // The touch handler is reset and given key 0 once before the main screen 16
                    // appears.
                    TouchHandler.reset();
                    TouchHandler.handleKey(0);
                    TouchHandler.paint(graphics);
                    setState(16);
                }
                break;
            case 57:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.fillRect(240, 0, 240, 320);

                GarageScreen.drawMenuBackground(graphics);
                setClipRect(0, 0, 480, 320);
                firstFrame = false;
                drawContinuePrompt();
                // Key 15 or 6 starts the countdown of state 52.
                if (keyStates[15] < 0 || keyStates[6] < 0) {
                    setState(52);
                }

                break;
            default:
                break;
        }
        frameIndex++;
        input.update();
    }

/*
 * Game drives a landscape 480x320 canvas whose behaviour is spread over static methods that share
 * static fields rather than instance state. The pause menu is drawn in full only after firstFrame
 * is set and otherwise repaints just the items whose highlight changed, then routes a confirmed
 * choice to another screen. The race-result helpers set playerPlace by game mode, and addRaceScore
 * turns that place into earnings, totalScore and stage bonuses. checkUnlocks and queueValue record
 * unlocks in pendingEvents, and pointer presses are rotated into landscape coordinates before
 * input receives them.
 */


// Game canvas: pause menu, sound setup, race results, unlocks, scoring and pointer input.


	private static void handlePause() {
		try {
			if (firstFrame) {
				// While any dirty flag is set, both the current and previous selection restart at
				// the first item, so no stale highlight is left.
				if (justResumed || redrawPending || redrawNextFrame) {
					cursorPositions[1] = 0;
					cursorPositions[0] = 0;
				}
				dirtyFlags[0] = true;
				// Fills pauseHelpPageIds with 23 to 41, one id per entry.
				for (int i = 0; i < pauseHelpPageIds.length; i++) {
					pauseHelpPageIds[i] = i + 23;
				}
			}
			if (firstFrame) {
				setClipRect(0, 0, 480, 320);
				graphics.setColor(0);
				fillInClip(0, 0, 480, 320);
				GarageScreen.drawTitle(graphics, SoundBank.getString(3));
				fontSprites[1].setPalette(0);
				drawText(3, 1, 240, 17, 3);
				// Item y is 29 + (i + 1) * 33 + 16, so item 0 sits at 78 and item 6 at 276.
				for (int i = 0; i < 7; i++) {
					GarageScreen.drawSlotInfo(29 + (i + 1) * 33 + 16, i);
				}
				firstFrame = false;
				dirtyFlags[0] = false;
			} else if (dirtyFlags[0] || MenuScreen.deferredPressActive) {
				GarageScreen.drawSlotInfo(29 + (cursorPositions[0] + 1) * 33 + 16, cursorPositions[0]);
				if (cursorPositions[0] != cursorPositions[1]) {
					// redraw the previously selected item without highlight
					int itemY = 29 + (cursorPositions[1] + 1) * 33 + 16;
					setClipRect(0, 0, 480, 320);
					GarageScreen.drawSlotInfo(itemY, cursorPositions[1]);
				}
				dirtyFlags[0] = false;
			}
			// Items 2 and 3 are toggles, and toggleOption's result decides whether the next frame
			// repaints.
			if (cursorPositions[0] == 2) {
				dirtyFlags[0] = toggleOption(0);
			}
			if (cursorPositions[0] == 3) {
				dirtyFlags[0] = toggleOption(1);
			}
			inputEnabled = cursorPositions[0] != 0;
			// Recording the previous selection after drawing lets the next frame clear its
			// highlight.
			cursorPositions[1] = cursorPositions[0];
			if (handleKeys(0, pauseItemTextIds.length, 11, 12, true)) {
				switch (cursorPositions[0]) {
					case 0:
						inputEnabled = true;
						setState(44);
						break;
					case 1:
						setState(46);
						break;
					case 2:
						dirtyFlags[1] = true;
						break;
					case 3:
						dirtyFlags[1] = true;
						break;
					case 4:
						setState(48);
						break;
					case 5:
						setState(46);
						break;
					case 6:
						setState(46);
						break;
					default:
						break;
				}
			}
			// A negative value in keyStates[18] leaves for screen 44, the same as confirming item
			// 0.
			if (keyStates[18] < 0) {
				setState(44);
			}
		} catch (Exception ex) {
			System.out.println(new StringBuffer()
					.append("Exception in pause jitu").append(ex).toString());
		}
	}

	static void applyVolume() {
		// Volume is 0 only when both sound effects and music are off, and 100 otherwise.
		SoundBank.setVolume(0, !effectsEnabled && !musicEnabled ? 0 : 100);
	}

	// Reads the image tightly packed, then spreads its rows out to the given scan length.
	private static void readImagePixels(Image image, int[] pixels, int offset, int scanLength, int x, int y, int width,
			int height) {
		// Passing width as the scan length packs the rows with no gaps, and the loop below spreads
		// them out.
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		int gap = scanLength - width;
		int shift = gap * height;
		if (shift == 0) {
			return;
		}
		// Rows are moved from last to first and right to left because each destination is at or
		// after its source. For example, with width 4, scan 6 and height 3, row 2 moves from 8..11
		// to 12..15, and zeroing the sources leaves the gaps as 0.
		for (int row = height - 1; row >= 0; row--) {
			shift -= gap;
			int start = row * width;
			for (int col = width - 1; col >= 0; col--) {
				int pixel = pixels[start + col];
				pixels[start + col] = 0;
				pixels[start + shift + col] = pixel;
			}
		}
	}

	private static void assignWinningResult() {
		playerCar.lap = raceLaps + 1;
		// Modes 0, 2, 3 and 4 get a random place. Mode 5 gets place 0, modes 1 and 6 get place 0
		// and a random raceTargets entry, and any other mode only sets the stage.
		if (gameMode != 0 && gameMode != 3 && gameMode != 4 && gameMode != 2) {
			if (gameMode == 5) {
				playerPlace = 0;
				return;
			}
			if (gameMode == 1 || gameMode == 6) {
				playerPlace = 0;
				kills = raceTargets[SoundBank.random(0, 3)];
			}
			return;
		}
		playerPlace = (byte) SoundBank.random(0, 3);
	}

	private static void assignLosingResult() {
		playerCar.lap = raceLaps + 1;
		// On a loss, modes 0, 2, 3 and 4 get place 4 and mode 5 gets place 1. Modes 1 and 6 reset
		// kills and leave playerPlace unchanged.
		if (gameMode != 0 && gameMode != 3 && gameMode != 4 && gameMode != 2) {
			if (gameMode == 5) {
				playerPlace = 1;
				return;
			}
			if (gameMode == 1 || gameMode == 6) {
				kills = 0;
			}
			return;
		}
		playerPlace = 4;
	}

	private static void loadSounds() {
		try {
			// Both players are created together, so a failure before music is assigned
			// makes the next call retry both. Any exception is only printed.
			if (music == null) {
				countdownSound = Manager.createPlayer(Game.class.getResourceAsStream("/m_countdown.mid"), "audio/midi");
				music = Manager.createPlayer(Game.class.getResourceAsStream("/sfx_menu_confirm.mid"),
						"audio/midi");
				music.realize();
				music.prefetch();
				countdownSound.realize();
				countdownSound.prefetch();
			}
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("ExceptionException").append(ex).toString());
		}
	}

	private static void checkUnlocks() {
		if (raceWon) {
			int starCount = GarageScreen.totalStars();
			int unlockIndex = -1;
			byte regionIndex = configBytes[1];
			// A region whose first two races are both above 10 gets setLevelState on every later
			// race entry.
			if (levelStates[regionIndex][0] > 10 && levelStates[regionIndex][1] > 10) {
				for (int i = 2; i < levelStates[regionIndex].length; i++) {
					setLevelState(regionIndex, i, (byte) 1, (byte) 0, false);
				}
			}
			for (int i = 1; i < itemInfo.length; i++) {
				if (getLevelState(itemInfo[i][0], 0, (byte) 0) == 1) {
					unlockIndex = i;
					break;
				}
			}
			// The search starts at index 1, so -1 means no unlockable item was found. A match is
			// applied only when the starCount from GarageScreen covers its price in itemInfo[i][1], and the
			// item id is then queued in slot 0.
			if (unlockIndex > 0 && starCount >= itemInfo[unlockIndex][1]) {
				for (int i = 0; i < 2; i++) {
					setLevelState(itemInfo[unlockIndex][0], i, (byte) 1, (byte) 0, false);
				}
				queueValue(0, itemInfo[unlockIndex][0]);
			}
		}
	}

	private static void addRaceScore() {
		// A race with no reward adds 0.
		rewardBreakdown[0][1] = 0;
		if (gameMode == 5) {
			if (playerPlace == 0) {
				rewardBreakdown[0][1] = placeRewards[playerPlace];
			}
		} else if (playerPlace < 3) {
			rewardBreakdown[0][1] = placeRewards[playerPlace];
		}
		coins += rewardBreakdown[0][1];
		// The whole running earnings is added to totalScore, not just this race's reward.
		totalScore += coins;
		for (int i = 0; i < 10; i++) {
			// Each of the first 10 stages that GarageScreen reports cleared and that knownUnlocks[] does not
			// mark adds 1000 per bonus count.
			if (!knownUnlocks[i] && GarageScreen.isUnlocked(i) && bonusCounts[i][0] > 0) {
				totalScore += bonusCounts[i][0] * 1000;
			}
		}
		if (raceWon) {
			GarageScreen.unlockUpgrades();
		}
	}

	// Moves range[0] towards range[1]; returns true once the maximum is reached.
	private static boolean stepTowardsMax(int[] range, int step) {
		// A step of zero or less snaps straight to the maximum. For example, {90, 100} with step
		// 15 reaches 105, which is clamped to 100, and the call returns true.
		if (step <= 0) {
			range[0] = range[1];
			return true;
		}
		range[0] += step;
		if (range[0] >= range[1]) {
			range[0] = range[1];
			return true;
		}
		return false;
	}

	// Stores the value in the first free (-1) entry of the given slot.
	static void queueValue(int slot, int value) {
		// Slots are created lazily, with 5 slots of 10 entries each set to -1. A value is dropped
		// silently when its slot is full, and a stored -1 counts as free.
		if (pendingEvents == null) {
			pendingEvents = new int[5][];
		}
		if (pendingEvents[slot] == null) {
			pendingEvents[slot] = new int[10];
			for (int i = 0; i < pendingEvents[slot].length; i++) {
				pendingEvents[slot][i] = -1;
			}
		}
		for (int i = 0; i < pendingEvents[slot].length; i++) {
			if (pendingEvents[slot][i] == -1) {
				pendingEvents[slot][i] = value;
				return;
			}
		}
	}

	public void pointerPressed(int x, int y) {
		pointerHandled = false;
		pointerX = x;
		pointerY = y;
		// rotate the touch point into the landscape layout
		// The new x is the old y and the new y is 320 - (old x + 1), so a press at (10, 200)
		// becomes (200, 309). input still receives the raw coordinates.
		pointerY = 320 - (pointerX + 1);
		pointerX = y;
		input.pointerPressed(x, y);
	}

	/**
	 * Release and drag events pass straight to input without rotation.
	 */
	public void pointerReleased(int x, int y) {
		input.pointerReleased(x, y);
	}

	public void pointerDragged(int x, int y) {
		input.pointerDragged(x, y);
	}

	private static void randomizeRadarBlips() {
		for (int i = 0; i < 5; i++) {
			radarBlips[i][0] = SoundBank.random(0, 2048);
			radarBlips[i][1] = SoundBank.random(0, 50);
		}
	}

}
