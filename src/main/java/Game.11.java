/*
 * Runs the game one frame at a time through runFrame, a switch on the static state field. The
 * states cover the splash loader, menus, text pages, loading and unloading screens, the start
 * countdown, the race, and its result and pause prompts. Each call sends drawing to
 * offscreenImage, picks a frame step, may divert a race-era state to the pause screen, runs one
 * case, then advances frameIndex and input. Cases move on with setScreen2, or with queueScreen
 * through loading states 12 and 13, which end in applyPendingScreen. Static fields hold all
 * progress between frames.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/// Main game canvas; runFrame() advances the screen state machine by one frame.
public class Game extends Canvas implements Runnable {
    static final int[] menuItemsBasic = { 78, 79, 82 };

    static final int[] menuItemsExtra = { 78, 79, 82, 86 };

    /**
     * String ids for the option rows of state 19, one per row; the fourth row, which opens the
     * reset prompt of state 35, is drawn only while busy is set.
     */
    private static int[] classIds = { 17, 20, 28, 33 };

    /**
     * String ids for the rows of state 18; the array length sets menuCount there, and only row 0
     * leads on, to state 28.
     */
    private static int[] bonusIds = { 281, 282, 283 };

    /**
     * String ids indexed by cursorPositions[0]: the pause prompt of state 46 shows them as a
     * question and matches their text, and the help pages of state 48 use them as the title.
     */
    static final int[] menuOffsets = { 4, 8, 12, 15, 5, 9, 10 };

    /**
     * Data ids for the 19 text pages of state 20, paged by cursorPositions[0]; the length is also
     * the denominator of the page counter.
     */
    private static int[] scoreBuffer = new int[19];

    /**
     * Data ids for the 19 help pages of state 48, paged by cursorPositions[1].
     */
    private static int[] spriteIds = new int[19];

    /**
     * Only its length is read here: state 28 uses entryTable.length - 1 as the index into header
     * when compactMode is set.
     */
    static final int[][] entryTable;

    /**
     * String ids of the pages in state 21; the page whose id is 46 gets the application version
     * spliced in.
     */
    private static int[] bonusTexts;

    /**
     * Target of all drawing in runFrame; each frame it is pointed at offscreenImage, with the
     * previous value kept in prevGraphics.
     */
    static Graphics graphics;

    /**
     * Per-key states indexed by key number; cases act on a key when its entry is negative, and
     * state 52 also tests for positive entries. It must hold at least 20 entries, since state 6
     * walks indices 0 to 19.
     */
    static byte[] keyStates;

    /**
     * Table from key index to touch handler key code; state 4 builds it, state 6 reads it, and it
     * is dropped once the handler accepts a key.
     */
    private static byte[] keyRepeat;

    static int frameCounter;

    /**
     * Added to carCount on every race frame in game modes 3, 4 and 5 while the level is still
     * running.
     */
    static int frameDelta2;

    static long startTime;

    /**
     * Its update runs last in every runFrame call, after the case for the current state has done
     * its work.
     */
    public static MenuScreen input;

    public static SoundPlayerThread camera;

    /**
     * Current state number dispatched by runFrame; states 49 and above, other than 55, 57 and 58,
     * can be diverted to the pause screen 45.
     */
    static int state;

    /**
     * Compared with 14 by the loading state 12: at 14 the loading screen redraws its header on
     * entry and mapData is released when loading ends.
     */
    static int currentScreen;

    /**
     * Target that state 12 checks before applyPendingScreen: 36 triggers scoring, unlock updates,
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
    private static byte pendingAction;

    /**
     * Marks the first frame of a state: cases do their one-off setup while it is set and then
     * clear it.
     */
    static boolean firstFrame;

    /**
     * When set, frameDelta becomes 273 instead of 270, race-era states go to the pause screen, the
     * loading screens restart their drawing and state 44 returns to pause.
     */
    static boolean dirtyA;

    /**
     * When set on entry, the text page states reset their cursor to the first page and state 19
     * rebuilds its menu; state 23 sets it after a resume load.
     */
    static boolean dirtyB;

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
    static Sprite cursorSprite2;

    static Sprite buttonItems;

    /**
     * Draws the place badge on the result screen, cells 8 to 10 for first to third place.
     */
    static Sprite bonusSprite;

    /**
     * Created in splash step 14; its cell 0 is drawn centred behind the two-row prompts of states
     * 46 and 47.
     */
    static Sprite backItems;

    static Sprite[] animSprites;

    /**
     * Data id 2 + difficulty, fetched when the splash finishes.
     */
    static byte[] musicData;

    /**
     * Set in state 41 when a race starts; while set, the options menu of state 19 shows its fourth
     * row and its rows start 11 pixels higher.
     */
    static boolean busy;

    private static boolean needsReset;

    /**
     * Cursor per menu level: index 0 drives text pages and the pause item, index 1 the option rows
     * and help pages, index 2 the reset prompt; state 28 reads the entry at index mode.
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
     * Redraw requests per menu level; a case draws its panel while the entry is set and clears it
     * afterwards.
     */
    static boolean[] dirtyFlags;

    /**
     * Navigation stack written at index mode: state 18 pushes 7 before opening state 28, and state
     * 43 empties it by setting mode back to 0.
     */
    private static int[] actionQueue;

    /**
     * Depth of actionQueue; state 28 also uses it as the index into cursorPositions.
     */
    static int mode;

    /**
     * Set to 28 when state 18 opens the detail screen and to 0 when a race returns to the main
     * screen.
     */
    private static int currentNode;

    /**
     * Race selection: [1] row or level and [2] column or stage, filled in state 40, and [3] the
     * music variant chosen in state 41, so race music is sound 1 + configBytes[3].
     */
    static byte[] configBytes;

    /**
     * Rule set of the current race, from entityData[level][stage][0]; state 49 uses it to decide
     * levelOver, the win flag and which best score is kept.
     */
    static int gameMode;

    /**
     * Three kill thresholds from entityData fields 6 to 8: in mode 1, reaching [0] ends the race
     * in first place, [1] earns second and [2] earns third and a win.
     */
    private static int[] spawnTable;

    /**
     * Win flag of the finished race; it picks result track 5 when set and 6 otherwise, and chooses
     * between state 43 and the retry prompt 47.
     */
    private static boolean active;

    /**
     * Latched true in state 49 once the race's end condition holds; the pause prompt of state 46
     * clears it before acting on a choice.
     */
    static boolean levelOver;

    /**
     * True when flag 11 is non-zero for every cell of the 6 × 5 grid, recomputed after the results
     * load; together with canContinue it opens the notice of state 55 once.
     */
    private static boolean allCleared;

    /**
     * Entry 9 receives accumulated when a won race is recorded.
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
     * state 28 read the last header entry.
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

    static int extraIndex;

    static int scrollOffset;

    /**
     * Race parameters per level and stage: field 0 is gameMode, 5 levelLimit, 6 to 8 spawnTable
     * and 9 maxHits.
     */
    static int[][][] entityData;

    static int animStep;

    /**
     * Toggle shown on option row 2, labelled with string 16 when set and 15 when not.
     */
    static boolean soundEnabled;

    static boolean introDone;

    /**
     * Toggle shown on option row 1; when set, state 41 starts the music player.
     */
    public static boolean debugMode;

    /**
     * Toggle shown on option row 0, labelled with string 18 when set and 19 when not.
     */
    public static boolean extraOn;

    /**
     * Best place reached per level cell, -1 until the cell is first won; a lower place number
     * replaces a higher one.
     */
    static byte[][] cellFlags;

    /**
     * Best result per level cell, -1 when none: lowest carCount in modes 0, 3, 4 and 5, highest
     * carCount in mode 2 and most kills in modes 1 and 6.
     */
    static int[][] bestScores;

    /**
     * Capped at 99999999 when a won race is recorded.
     */
    static int coins;

    /**
     * Running total that absorbs cooldown when bonusTimer runs out; copied to counts[9] on a
     * recorded win.
     */
    static int accumulated;

    /**
     * Value that cameraY, cameraTarget and cameraLag are drawn toward; the countdown sets it to
     * 4096.
     */
    static int energy;

    /**
     * Frame-step total since the result track began, 0 before; it sets how long the result screen
     * stays and which track state 44 restarts.
     */
    private static long elapsedMillis;

    /**
     * Bit flags raised by race events: 0x20 after an elimination, 0x40 when a bonus is banked,
     * 0x40000 at race start and 0x80000 when prevAngle was in range at the start.
     */
    static int dirtyFlags2;

    static boolean pauseFlag;

    /**
     * Follows energy: it snaps to energy in normal play, and cameraTarget and cameraLag are
     * compared against it.
     */
    static int cameraY;

    private static int cameraTarget;

    /**
     * Trails cameraY from above while BallPhysics.recoveryTime is positive and equals cameraY
     * otherwise.
     */
    private static int cameraLag;

    /**
     * Set to 1024 when the countdown begins and eased back toward 1024 on frames when none of keys
     * 15, 11, 6 or 3 are held.
     */
    private static int cameraAngle;

    /**
     * Checked at the end of the countdown; a value from 1280 to 1536 grants full energy.
     */
    private static int prevAngle;

    private static boolean wasLoaded;

    /**
     * Graphics that was current before runFrame redirected drawing to offscreenImage.
     */
    private static Graphics prevGraphics;

    private static Image offscreenImage;

    /**
     * Amount moved into accumulated when bonusTimer expires, then set to 0.
     */
    private static int cooldown;

    /**
     * Counts down by frameDelta while positive; reaching zero banks cooldown.
     */
    private static int bonusTimer;

    /**
     * Divided by 100 and clamped to 0 to 2 to give the star count of a recorded win.
     */
    private static int accuracy;

    /**
     * Respawn delay of state 53, counted down by frameDelta until it goes negative.
     */
    static int actorCount;

    /**
     * Font sprites: index 1 draws menu rows and takes palette 1 for the highlighted row, index 0
     * draws page text and counters.
     */
    static Sprite[] buttonSprites;

    /**
     * Its cells 1 to 3 are the countdown graphics of state 52.
     */
    static Sprite backgroundSprite;

    /**
     * Opponents caught or targets hit this race; compared with spawnTable in mode 1 and kept as
     * the best score in modes 1 and 6.
     */
    private static int kills;

    /**
     * Released when loading ends while currentScreen is 14.
     */
    static byte[] mapData;

    /**
     * Data id 8 passed through wrapBytes with 0 and 368, built when the splash ends.
     */
    static byte[] animData;

    /**
     * Step index of the splash loader, and the progress value passed to drawSegmentedBar on the
     * loading screens.
     */
    private static int introFrame;

    /**
     * Reset before each load sequence; state 42 leaves its first substep only while it is 0.
     */
    private static int loadIndex;

    /**
     * Eased toward colorG for the player's cameraMode while bounceTimer runs.
     */
    static int focalLength;

    /**
     * Eased toward colorR for the player's cameraMode while bounceTimer runs; the countdown holds
     * it at 400 or above.
     */
    private static int camHeight;

    /**
     * Drains by frameDelta * 200 >> 12 per race frame, which is 13 at a step of 270, and stops at
     * 0.
     */
    static int distance;

    /**
     * Player speed saved when the car is respawned in state 53.
     */
    private static int ballState;

    /**
     * Counts down toward 0; while positive, the camera values blend toward their per-mode targets
     * in proportion to the time left out of 6144.
     */
    static int bounceTimer;

    /**
     * Eased toward colorB for the player's cameraMode while bounceTimer runs.
     */
    private static int bobOffset;

    /**
     * Opponents still waiting in BallPhysics.queue in mode 6; each elimination moves one to the
     * end of the queue and lowers the count.
     */
    static int ballCount;

    /**
     * Field 5 of the race's entityData row.
     */
    private static int levelLimit;

    /**
     * Per-segment words; a segment whose top four bits equal 8 is stepped over when the player
     * respawns.
     */
    static short[] lightY;

    /**
     * camHeight target for each camera mode.
     */
    private static int[] colorR;

    /**
     * focalLength target for each camera mode.
     */
    private static int[] colorG;

    /**
     * bobOffset target for each camera mode.
     */
    private static int[] colorB;

    /**
     * The player's physics body; its lap, finished, phase and cameraMode drive the race end and
     * camera logic.
     */
    static BallPhysics playerCar;

    /**
     * A single opponent body that is placed again whenever the opponent it stands for changes.
     */
    static BallPhysics enemyActor;

    /**
     * Finishing place counted from 0 for first; places 0 to 2 count as podium results.
     */
    static int playerPlace;

    /**
     * Race time or score: it grows by frameDelta2 in modes 3 to 5, gets bonusTicks × 1000 added at
     * the end in modes 3 and 4, and is the best-score value in modes 0, 2, 3, 4 and 5.
     */
    static int carCount;

    /**
     * Multiplied by 1000 into carCount and cleared when a mode 3 or 4 race ends.
     */
    static long bonusTicks;

    /**
     * Step timer of the countdown: it grows by frameDelta from step 3 on and is reset as each step
     * completes.
     */
    private static int hitCount;

    /**
     * Countdown step of state 52, running from 0 to 8.
     */
    private static int idleTicks;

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
    private static int bonusTimer2;

    /**
     * Lap count of the race: a lap number above it ends the race.
     */
    static int maxHits;

    /**
     * When set, keys 10 and 8 call chooseSubStateLow and chooseSubStateHigh during the race.
     */
    private static boolean cheatMode;

    /**
     * Incremented once after every frame.
     */
    static int frameIndex;

    /**
     * Makes state 23 run its resume load before it shows the selection screen.
     */
    private static boolean needsReset2;

    /**
     * Set when the resume load completes, so the next frame of state 23 redraws the screen through
     * dirtyB.
     */
    private static boolean pendingFall;

    /**
     * While set, the loading state 12 neither draws progress nor runs load steps.
     */
    static boolean loadPending;

    static short[][] carSpecs;

    /**
     * Ten flags cleared when the game is reset in state 35.
     */
    private static boolean[] cleared;

    /**
     * Started in state 41 when debugMode is set and stopped on each frame of race loading;
     * MediaException from either call is ignored.
     */
    private static Player music;

    /**
     * Taken from TouchHandler.isAvailable() in splash step 1; it is required for the notice of
     * state 55 to open.
     */
    public static boolean canContinue;

    /**
     * Set once the notice of state 55 has been offered, so it opens at most once.
     */
    private static boolean messageShown;

    /**
     * Taken from TouchHandler.isActive() in splash step 1.
     */
    public static boolean gameOver;

    /**
     * True while state 23 is still running its resume load.
     */
    private static boolean backHeld;

    /**
     * Time when the splash ended; state 15 moves on 8000 ms later.
     */
    private static long lastTick;

    /**
     * Makes state 21 draw its full dialog once before it switches to partial redraws.
     */
    private static boolean showIntro;

    /**
     * Fill colour of the race view, painted before each race frame.
     */
    private static int bgColor2;

    /**
     * Marks per level cell; state 40 sets the chosen cell to 2.
     */
    static byte[][] flags;

    /**
     * Read by state 28 at the selected entry.
     */
    static byte[] header;

    /**
     * Reward of the last race: stars + 3 for first place, 2 for second, 1 for third and 0 for a
     * loss.
     */
    private static int maxBonus;

    /**
     * Each case does one frame's work and returns; a state that needs several frames keeps its
     * place in pendingAction, introFrame, idleTicks or loadIndex, so those counters must be reset
     * before a sequence starts.
     */
    private static void runFrame() {
        requestRedraw();
        int idx = 0;
        int idy = 0;
        wasLoaded = true;

        // From here on every case draws into offscreenImage, with the previous graphics kept in
        // prevGraphics.
        prevGraphics = graphics;
        graphics = offscreenImage.getGraphics();

        if (dirtyA) {
            frameDelta = 273;
        } else {
            frameDelta = 270;
        }

        // Pause gate run before the switch: any race-era state is interrupted when dirtyA is set
        // or key 19 is pressed; its number is kept in returnState so state 44 can come back to it.
        if (state >= 49 && state != 55 && state != 57 && state != 58 && (dirtyA || keyStates[19] < 0)) {
            SoundBank.stopSound(0);
            returnState = state;
            setScreen2(45);
            clearKeys();
        }
        switch (state) {
            case 0:
                // Four substeps: blank the screen, save, wait until sound channel 0 falls silent,
                // then hand over to setScreen2(-1).
                if (pendingAction == 0) {
                    // The two 240-wide fills together blank the full 480 × 320 area.
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.fillRect(240, 0, 240, 320);

                    pendingAction++;
                } else if (pendingAction == 1) {
                    save();
                    pendingAction++;
                } else if (pendingAction == 2) {
                    if (!SoundBank.isPlaying(0)) {
                        pendingAction++;
                    }
                } else {
                    setScreen2(-1);
                }
                break;
            case 1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.fillRect(240, 0, 240, 320);

                // Init waits for the second frame so the blank screen from the first is shown;
                // pendingAction rises every frame, so this block runs once.
                if (pendingAction == 1) {
                    initGame();
                    SoundBank.openPack("/4");
                    splashImage = SoundBank.loadImage(0);
                    SoundBank.closePack();
                    elapsed = 0;
                    setScreen2(2);
                }
                pendingAction++;
                break;
            case 2:
                setClip(0, 0, 480, 320);
                graphics.setColor(0);
                fillInClip(0, 0, 480, 320);
                // Shift binds looser than minus, so each coordinate is (screen − image) / 2; a
                // 200-pixel-wide image lands at x 140. Anchor 20 is Graphics.TOP | Graphics.LEFT.
                graphics.drawImage(splashImage, 480 - splashImage.getWidth() >> 1, 320 - splashImage.getHeight() >> 1, 20);
                firstFrame = false;
                // one loading step per frame while the splash is shown
                switch (introFrame) {
                    case 1:
                        // The touch handler is set up for the 480 × 320 screen, and its
                        // availability and active state are copied into canContinue and gameOver.
                        TouchHandler.init(GameMidlet.instance, GameMidlet.configFileName, 480, 320);
                        canContinue = TouchHandler.isAvailable();
                        gameOver = TouchHandler.isActive();
                        load();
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
                        loadGlyphTables();
                        SoundBank.closePack();
                        break;
                    case 5:
                        SoundBank.openPack("/3");
                        break;
                    case 6:
                        // Any exception from loading or closing is ignored, so the splash sequence
                        // keeps going.
                        try {
                            SoundBank.loadData(2);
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
                        createFont(0, 0);
                        break;
                    case 10:
                        createFont(1, 1);
                        // Frames 0 to 2 of the menu font are prepared before any menu draws with
                        // it.
                        buttonSprites[1].prepareFrame(0, 0, -1, -1);
                        buttonSprites[1].prepareFrame(1, 0, -1, -1);
                        buttonSprites[1].prepareFrame(2, 0, -1, -1);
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
                        cursorSprite2 = createSprite(18, true, 0, -1);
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
                if (introFrame <= 16) {
                    introFrame++;
                } else if (elapsed > 12288) {
                    difficulty = 0;
                    musicData = SoundBank.getData(2 + difficulty);
                    animData = wrapBytes(SoundBank.getData(8), 0, 368);
                    introDone = true;

                    updateFade();
                    inputEnabled = true;
                    queueScreen(12, 15);
                    // Starts the 8000 ms timeout that state 15 measures.
                    lastTick = System.currentTimeMillis();

                    loadPending = false;

                    // Releases the splash image once it will not be drawn again.
                    splashImage = null;
                }
                break;
            case 4:
                {
                    SoundBank.stopSound(0);
                    SoundBank.update();
                    if (needsReset) {
                        needsReset = false;
                    }

                    // maps key indices to touch handler key codes
                    keyRepeat = new byte[20];
                    // Entries left unset stay 0, which state 6 passes as "no key"; several key
                    // indices share a code, e.g. 3 and 11 both give 21.
                    keyRepeat[0] = 0;
                    keyRepeat[11] = 21;
                    keyRepeat[12] = 32;
                    keyRepeat[13] = 23;
                    keyRepeat[14] = 24;
                    keyRepeat[15] = 25;
                    keyRepeat[3] = 21;
                    keyRepeat[5] = 23;
                    keyRepeat[6] = 25;
                    keyRepeat[7] = 24;
                    keyRepeat[9] = 32;
                    keyRepeat[16] = 0;
                    keyRepeat[18] = 26;
                    keyRepeat[19] = 25;

                    // The text is shown only after save() has run, so the saved state is in place
                    // before the handler takes over.
                    String text = SoundBank.getString(87);
                    save();
                    TouchHandler.show(text, 0);
                    setScreen2(6);

                    break;
                }
            case 6:
                {
                    SoundBank.update();

                    SoundBank.stopSound(0);

                    byte slot = 0;
                    // If several keys are pressed, the last one in index order wins; with none
                    // pressed slot stays 0.
                    for (int i = 0; i != keyRepeat.length; i++) {
                        if (keyStates[i] < 0) {
                            slot = keyRepeat[i];
                        }
                    }
                    SoundBank.update();

                    TouchHandler.paint(graphics);
                    boolean ok;
                    // A true result from the handler drops the table and goes to the main screen
                    // 16 through the loader.
                    if (ok = TouchHandler.handleKey(slot)) {
                        keyRepeat = null;
                        queueScreen(12, 16);
                    }

                    break;
                }
            case 12:
                // dirtyA restarts the loading sequence from its first substep with a fresh header.
                if (dirtyA) {
                    GarageScreen.drawMenuBackgroundHeader(graphics);
                    firstFrame = false;
                    pendingAction = 0;
                }
                if (pendingAction == 0) {
                    GarageScreen.drawMenuBackgroundHeader(graphics);
                    loadIndex = 0;
                    // Jumps straight from substep 0 to 2; substep 1 is not used by this state.
                    pendingAction = 2;
                } else if (pendingAction == 2) {
                    if (firstFrame) {
                        introFrame = 0;
                        loadIndex = 0;
                        if (currentScreen == 14) {
                            GarageScreen.drawMenuBackgroundHeader(graphics);
                        }
                        firstFrame = false;
                    }
                    if (!loadPending) {
                        // Progress is drawn with introFrame against a total of 34.
                        GarageScreen.drawSegmentedBar(graphics, 306, introFrame, 34);

                        // runLoadStep is called once per frame and returns true when the last step
                        // is done.
                        if (runLoadStep()) {
                            if (pendingScreen == 36) {
                                updateScore();
                                updateUnlocks();
                                save();

                                allCleared = true;
                                // The break leaves only the inner loop, but allCleared is already
                                // false by then, so the result is the same: any cell with a zero
                                // flag 11 clears it.
                                for (int gx = 0; gx < 6; gx++) {
                                    for (int gy = 0; gy < 5; gy++) {
                                        if (getFlag(gx, gy, (byte) 11) == 0) {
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
                            // mapData is only held while currentScreen is 14, so it is released as
                            // that screen is left.
                            if (currentScreen == 14) {
                                mapData = null;
                            }
                            applyPendingScreen();
                        }
                    }
                }
                break;
            case 13:
                GarageScreen.drawMenuBackgroundHeader(graphics);
                // Waits for sound channel 0 to go silent, then on the next frame releases
                // resources and moves to the pending screen.
                if (pendingAction == 1) {
                    releaseResources();

                    applyPendingScreen();
                } else if (!SoundBank.isPlaying(0)) {
                    pendingAction++;
                }
                break;
            case 14:
                GarageScreen.drawLoadingScreen();
                break;
            case 15:
                setClip(0, 0, 480, 320);
                firstFrame = false;
                drawBackground();
                // After 8000 ms on this screen it moves on to state 16, starting sound 0 if it is
                // not already playing.
                if (System.currentTimeMillis() - lastTick > 8000L) {
                    setScreen2(16);
                    if (!SoundBank.isPlaying(0)) {
                        SoundBank.playSound(0, 0, 1);
                    }
                }
                break;
            case 16:
                drawWaitScreen();
                GarageScreen.drawButtonIcons(1, -1);

                break;
            case 17:
                SoundBank.stopSound(0);
                // drawMenu returns true once a row is chosen, and jumpTo acts on the chosen row.
                if (drawMenu(1)) {
                    jumpTo(cursorPositions[1]);
                }
                buttonSprites[1].setPalette(1);
                drawText(new StringBuffer().append(SoundBank.getString(85)).append(" ?").toString(), 1, 240, 120, 3);

                break;
            case 18:
                // Remembered so that state 40 starts a replay and state 28 reads the last header
                // entry.
                compactMode = true;

                // The list is redrawn only when asked, on the first frame, or while MenuScreen
                // playback is running.
                if (dirtyFlags[1] || firstFrame || MenuScreen.playbackActive) {
                    if (firstFrame) {
                        cursorPositions[1] = 0;
                        menuCount = (byte) bonusIds.length;
                        pushScreen();
                        setClip(0, 0, 480, 320);
                        GarageScreen.drawPanelBackground(graphics, null);
                        GarageScreen.drawSelectedCar();
                        GarageScreen.drawMessages(SoundBank.getString(2), null);
                        GarageScreen.drawActionBar(graphics);
                        popScreen();
                        firstFrame = false;
                    }

                    drawBackground();
                    for (int row = 0; row < bonusIds.length; row++) {
                        // Rows sit 40 pixels apart starting at y 120: 120, 160 and 200 for the
                        // three entries.
                        int top = 80 + (row + 1) * 40;

                        if (cursorPositions[1] == row && MenuScreen.isSoundActive()) {
                            buttonSprites[1].paletteIndex = 1;
                            GarageScreen.drawCarPanel(graphics, 330, top, true);
                        } else {
                            GarageScreen.drawCarPanel(graphics, 330, top, false);
                            buttonSprites[1].paletteIndex = 0;
                        }
                        buttonSprites[1].drawString(graphics, SoundBank.getString(bonusIds[row]), 330, top, 3, false);
                    }

                    dirtyFlags[1] = false;
                }

                // The row's active state decides whether the next frame redraws.
                dirtyFlags[1] = isOptionActive(cursorPositions[1]);
                // Only row 0 leads anywhere: it opens state 28 and pushes 7 on the navigation
                // stack.
                if (handleKeys(1, menuCount, 11, 12, true) && cursorPositions[1] == 0) {
                    setScreen2(28);
                    actionQueue[mode] = 7;
                    currentNode = 28;
                    mode++;
                }
                GarageScreen.drawButtonIcons(1, -1);
                if (keyStates[18] < 0) {
                    SoundBank.playSound(0, 0, 1);
                    goBack();
                }

                break;
            case 19:
                {
                    if (dirtyB) {
                        cursorPositions[1] = 0;
                        // The fourth row is counted only while busy is set; otherwise the menu
                        // stops at three rows.
                        menuCount = (busy ? (byte) classIds.length : (byte) (classIds.length - 1));
                        pushScreen();
                        setClip(0, 0, 480, 320);
                        SoundBank.getString(82);
                        GarageScreen.drawPanelBackground(graphics, SoundBank.getString(82));
                        GarageScreen.drawActionBar(graphics);
                        GarageScreen.drawSelectedCar();
                        GarageScreen.drawMessages(SoundBank.getString(2), null);
                        popScreen();
                        firstFrame = false;

                        dirtyFlags[1] = true;
                    }
                    drawBackground();

                    String label = null;
                    byte count = menuCount;
                    // With three rows the block moves 11 pixels down, e.g. rows at 101, 141 and
                    // 181 instead of 90, 130, 170 and 210.
                    int baseY = busy ? 0 : 11;
                    for (int row = 0; row < count; row++) {
                        int rowY = 50 + (row + 1) * 40 + baseY;
                        if (cursorPositions[1] == row && MenuScreen.isSoundActive()) {
                            buttonSprites[1].paletteIndex = 1;
                            GarageScreen.drawCarPanel(graphics, 322, rowY, true);
                        } else {
                            GarageScreen.drawCarPanel(graphics, 322, rowY, false);
                            buttonSprites[1].paletteIndex = 0;
                        }

                        if (row == 0) {
                            label = extraOn ? SoundBank.getString(18) : SoundBank.getString(19);
                        } else if (row == 1) {
                            label = debugMode ? SoundBank.getString(22) : SoundBank.getString(21);
                        } else if (row == 2) {
                            label = soundEnabled ? SoundBank.getString(16) : SoundBank.getString(15);
                        } else {
                            label = "";
                        }
                        buttonSprites[1].drawString(graphics, new StringBuffer().append(SoundBank.getString(classIds[row])).append(" ").append(label).toString(), 330, rowY, 3, false);
                    }
                    // toggleOption acts on the row under the cursor, and its result decides
                    // whether the next frame redraws.
                    dirtyFlags[1] = toggleOption(cursorPositions[1]);
                    // The fourth row opens the reset prompt of state 35.
                    if (handleKeys(1, menuCount, 11, 12, true) && cursorPositions[1] == 3) {
                        setScreen2(35);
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
                    if (dirtyB) {
                        cursorPositions[0] = 0;

                    }
                    dirtyFlags[0] = true;

                    firstFrame = false;
                    showIntro = true;
                    setClip(0, 0, 480, 320);
                    canSelect = false;
                }
                // The dialog and the current page are drawn once per page change, not every frame.
                if (dirtyFlags[0]) {
                    pushScreen();
                    setClip(0, 0, 480, 320);
                    GarageScreen.drawDialog(graphics, SoundBank.getString(83), 5, 86, 470, 140, SoundBank.getString(2), null, true, false, false);
                    GarageScreen.drawSmallActionBar(graphics);
                    showIntro = false;
                    buttonSprites[0].paletteIndex = 0;
                    // The page's data is wrapped to a width of 300 and centred at 240, 160.
                    measureUtf8(wrapBytes(SoundBank.getData(scoreBuffer[cursorPositions[0]]), 0, 300), 0, 240, 160, 3);
                    popScreen();
                    dirtyFlags[0] = false;
                }
                drawBackground();
                buttonSprites[0].setPalette(0);
                // Page counter, e.g. "3/19" on the third page.
                drawText(new StringBuffer().append("").append(cursorPositions[0] + 1).append("/").append(scoreBuffer.length).toString(), 0, 240, 311, 3);

                GarageScreen.drawArrowPair(graphics, 40, 440, 155, false);
                GarageScreen.drawButtonIcons(1, -1);
                // Keys 13 and 14 move between pages through handleKeys on cursor level 0.
                handleKeys(0, scoreBuffer.length, 13, 14, true);

                if (keyStates[18] < 0) {
                    canSelect = true;
                    goBack();
                }
                break;
            case 21:
                SoundBank.playSound(0, 0, 1);
                if (firstFrame) {
                    if (dirtyB) {
                        cursorPositions[0] = 0;

                    }
                    dirtyFlags[0] = true;

                    firstFrame = false;
                    showIntro = true;
                    setClip(0, 0, 480, 320);
                    canSelect = false;
                }
                if (dirtyFlags[0]) {
                    pushScreen();
                    setClip(0, 0, 480, 320);
                    // The first page draws the whole dialog; later pages only blank the text area
                    // from x 5 to 475 and y 110 to 212 before redrawing.
                    if (showIntro) {
                        GarageScreen.drawDialog(graphics, SoundBank.getString(84), 5, 70, 470, 180, SoundBank.getString(2), null, true, false, false);
                        GarageScreen.drawSmallActionBar(graphics);

                        showIntro = false;
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(5, 110, 235, 102);
                        graphics.fillRect(239, 110, 236, 102);
                    }
                    buttonSprites[0].paletteIndex = 0;
                    String text = SoundBank.getString(textId = bonusTexts[cursorPositions[0]]);
                    if (textId == 46) {
                        // Page 46 replaces the five characters "x.x.x" with the version, so
                        // "x.x.x" and version 1.2.3 become "1.2.3".
                        appVersion = ((MIDlet) GameMidlet.instance).getAppProperty("MIDlet-Version");
                        if (appVersion == null || appVersion.length() == 0) {
                            appVersion = "0.0.0";
                        }
                        int indexOf = text.indexOf("x.x.x");
                        text = new StringBuffer().append(text.substring(0, indexOf)).append(appVersion).append(text.substring(indexOf + 5, text.length())).toString();
                    }

                    // A leading character with code 165 marks the page for palette 2 and is
                    // removed before drawing.
                    if (text.charAt(0) == 165) {
                        buttonSprites[0].setPalette(2);
                        buttonSprites[0].setPalette(2);
                        text = text.substring(1);
                    }
                    measureText(wrapText(text, 0, 300), 0, 240, 160, 3);
                    popScreen();
                    dirtyFlags[0] = false;
                }
                drawBackground();
                buttonSprites[0].setPalette(0);
                drawText(new StringBuffer().append("").append(cursorPositions[0] + 1).append("/").append(bonusTexts.length).toString(), 0, 240, 309, 17);

                GarageScreen.drawArrowPair(graphics, 40, 440, 155, false);
                GarageScreen.drawButtonIcons(1, -1);
                handleKeys(0, bonusTexts.length, 13, 14, true);
                if (keyStates[18] < 0) {
                    canSelect = true;
                    // The first exit after all cells are cleared opens the notice of state 55
                    // instead of going back, provided canContinue is set.
                    if (!messageShown && allCleared && canContinue) {
                        setScreen2(55);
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
                drawTitleScreen();
                break;
            case 23:
                // While a resume load is pending, this state acts as a loading screen; the
                // selection screen appears only after runResumeStep reports it is done.
                if (needsReset2) {
                    backHeld = true;
                    if (dirtyA) {
                        GarageScreen.drawMenuBackgroundHeader(graphics);
                        firstFrame = false;
                        pendingAction = 0;
                    }
                    if (pendingAction == 0) {
                        GarageScreen.drawMenuBackgroundHeader(graphics);
                        pendingAction = 2;
                    } else if (pendingAction == 1) {
                        GarageScreen.drawMenuBackgroundHeader(graphics);
                        loadIndex = 0;
                        pendingAction++;
                    } else if (pendingAction == 2) {
                        if (firstFrame) {
                            introFrame = 0;
                            loadIndex = 0;
                            firstFrame = false;
                        }
                        // Progress is drawn with introFrame against a total of 12.
                        GarageScreen.drawSegmentedBar(graphics, 306, introFrame, 12);
                        if (runResumeStep()) {
                            clearKeys();
                            needsReset2 = false;
                            pendingFall = true;
                        }
                    }
                    break;
                }
                backHeld = false;
                // The frame after the load completes forces a full redraw of the selection screen
                // through dirtyB.
                if (pendingFall) {
                    dirtyB = true;
                }
                drawSelectionScreen();
                pendingFall = false;

                GarageScreen.drawButtonIcons(1, -1);
                break;
            case 24:
                drawResultScreen();

                GarageScreen.drawButtonIcons(1, -1);
                break;
            case 26:
                drawCarSelect();

                // The second button icon appears only while the selected car is unlocked.
                if (GarageScreen.carLocked) {
                    GarageScreen.drawButtonIcons(1, -1);
                } else {
                    GarageScreen.drawButtonIcons(1, 1);
                }
                break;
            case 27:
                drawCarList();

                // The second button icon appears only while the large icon is not shown.
                if (GarageScreen.showingLargeIcon) {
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
                    int entry = compactMode ? entryTable.length - 1 : cursorPositions[mode];
                    if (header[entry] == 0) {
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
                            cleared[i] = false;
                        }
                        resetRecords();
                        initDefaults();
                        save();
                        updateFade();
                    }
                    setScreen2(19);
                }
                break;
            case 36:
                drawHelpScreen();
                break;
            case 37:
                drawOptionsScreen();
                break;
            case 38:
                drawScoreScreen();
                break;
            case 39:
                drawStatsScreen();
                break;
            case 40:
                replayMode = false;
                menuCount = 0;
                if (!compactMode) {
                    // choosePosition packs the cell as row << 16 | column; 0x00030002 gives row 3
                    // and column 2.
                    int code = choosePosition();
                    configBytes[1] = (byte) (code >> 16);
                    configBytes[2] = (byte) code;
                    flags[configBytes[1]][configBytes[2]] = 2;
                } else {
                    // A replay always runs level 5, stage 0, and leaves flags untouched.
                    replayLevel = 5;
                    replayMode = true;
                }
                setScreen2(41);
                break;
            case 41:
                {
                    int level = replayMode ? replayLevel : (int) configBytes[1];
                    byte stage = replayMode ? (byte) 0 : configBytes[2];
                    busy = true;
                    // Music is restarted only when channel 0 is idle or holds sound 0.
                    if (SoundBank.currentSounds[0] == 0 || !SoundBank.isPlaying(0)) {
                        SoundBank.stopSound(0);
                        if (debugMode) {
                            try {
                                music.start();
                            } catch (MediaException e) {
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
                    gameMode = entityData[level][stage][0];
                    spawnTable[0] = entityData[level][stage][6];
                    spawnTable[1] = entityData[level][stage][7];
                    spawnTable[2] = entityData[level][stage][8];
                    maxHits = entityData[level][stage][9];

                    levelLimit = entityData[level][stage][5];

                    loadAssets();

                    GarageScreen.drawMenuBackgroundHeader(graphics);
                    loadIndex = 0;
                    // Unloads through state 13 before the race loader of state 42 runs.
                    queueScreen(13, 42);

                    break;
                }
            case 42:
                if (dirtyA) {
                    GarageScreen.drawMenuBackgroundHeader(graphics);
                    firstFrame = false;
                }

                if (pendingAction == 0) {
                    // The first substep moves on only while loadIndex is 0.
                    if (loadIndex == 0) {
                        GarageScreen.drawMenuBackgroundHeader(graphics);
                        pendingAction++;
                        loadIndex = 0;
                    }

                } else {
                    if (firstFrame) {
                        loadIndex = 0;
                        introFrame = 0;
                        firstFrame = false;
                    }
                    try {
                        music.stop();
                    } catch (MediaException e) {
                        // a failed stop leaves playback as it is
                    }
                    // Progress is drawn with introFrame against a total of 28.
                    GarageScreen.drawSegmentedBar(graphics, 306, introFrame, 28);

                    // When all init steps are done, the pre-race screen 57 appears.
                    if (runInitStep()) {
                        setScreen2(57);
                    }
                }
                break;
            case 43:
                GarageScreen.drawMenuBackgroundHeader(graphics);
                if (pendingAction == 1) {
                    releaseResources2();

                    // A finished, non-replay race goes through the loader to state 36, whose
                    // arrival triggers scoring and saving in state 12; otherwise it returns to the
                    // main screen and empties the navigation stack.
                    if (levelOver && !replayMode) {
                        queueScreen(12, 36);
                    } else {
                        queueScreen(12, 16);
                        mode = 0;
                        currentNode = 0;
                        actionQueue[0] = 0;
                    }
                } else if (!SoundBank.isPlaying(0)) {
                    pendingAction++;
                }
                break;
            case 44:
                if (dirtyA) {
                    setScreen2(45);
                    clearKeys();
                } else {
                    // While elapsedMillis is between 0 and 20480 exclusive, the result track (5
                    // for a win, 6 for a loss) is resumed; otherwise the race track is, unless the
                    // race is over.
                    if (elapsedMillis > 0L && elapsedMillis < 20480L) {
                        SoundBank.prepareSound((active ? 5 : 6), 0);
                    } else if (!levelOver) {
                        SoundBank.prepareSound((1 + configBytes[3]), 0);
                    }
                    // proceed stays true when sound is already playing or there is nothing to
                    // play; otherwise the state waits for playSound to succeed before leaving
                    // pause.
                    boolean proceed = true;
                    if (!SoundBank.isPlaying(0)) {
                        if (elapsedMillis > 0L && elapsedMillis < 20480L) {
                            int track = active ? 5 : 6;
                            proceed = SoundBank.playSound(track, 0, 1);
                        } else if (!levelOver) {
                            int track = 1 + configBytes[3];
                            proceed = SoundBank.playSound(track, 0, 1);
                        }
                    }
                    if (proceed) {
                        setScreen2(returnState);
                        clearKeys();
                    }
                }
                break;
            case 45:
                drawPauseScreen();
                break;
            case 46:
                if (firstFrame) {
                    setClip(0, 0, 480, 320);
                    cursorPositions[1] = 0;
                    dirtyFlags[1] = true;
                    firstFrame = false;
                }
                if (dirtyFlags[1] || MenuScreen.playbackActive) {
                    setClip(0, 0, 480, 320);
                    buttonSprites[1].setPalette(1);
                    graphics.setColor(0);
                    fillInClip(0, 0, 480, 320);
                    GarageScreen.drawPanel(graphics, 0, 20, 480, 280, 7223, 13141, 1, false);
                    backItems.drawCells(graphics, 0, 240, 160, 0);
                    // Only pause items 1, 5 and 6 show their title as a question above the two
                    // answer rows.
                    if (cursorPositions[0] == 5 || cursorPositions[0] == 6 || cursorPositions[0] == 1) {
                        measureText(wrapText(new StringBuffer().append(SoundBank.getString(menuOffsets[cursorPositions[0]])).append("\uff1f").toString(), 1, 480), 1, 240, 110, 3);
                    }
                    buttonSprites[1].setPalette(0);
                    for (int row = 0; row < 2; row++) {
                        if (row == cursorPositions[1] && MenuScreen.isSoundActive()) {
                            GarageScreen.drawCarPanel(graphics, 240, 150 + row * 40, true);
                            buttonSprites[1].setPalette(1);
                        } else {
                            GarageScreen.drawCarPanel(graphics, 240, 150 + row * 40, false);
                            buttonSprites[1].setPalette(0);
                        }
                        drawSprite2(row == 0 ? 20 : 21, 1, 240, 150 + row * 40, 3);
                    }
                    dirtyFlags[1] = false;
                }
                if (keyStates[18] < 0) {
                    // The choice is made by comparing the loaded string text, so it depends on the
                    // string table holding exactly "MAIN MENU" or "QUIT".
                    if (SoundBank.getString(menuOffsets[cursorPositions[0]]).equals("MAIN MENU")) {
                        queueScreen(12, 16);
                        break;
                    }
                    if (SoundBank.getString(menuOffsets[cursorPositions[0]]).equals("QUIT")) {
                        GameMidlet.instance.destroyApp(true);
                        break;
                    }
                    setScreen2(45);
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
                        setScreen2(45);
                        break;
                    }
                    active = false;
                    levelOver = false;
                    if (cursorPositions[0] == 5) {
                        setScreen2(43);
                        break;
                    }
                    if (cursorPositions[0] == 6) {
                        setScreen2(0);
                        break;
                    }
                    if (cursorPositions[0] == 1) {
                        resetRace();
                        pauseFlag = false;
                        setScreen2(52);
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
                    setClip(0, 0, 480, 320);
                    buttonSprites[1].setPalette(1);
                    graphics.setColor(0);
                    fillInClip(0, 0, 480, 320);
                    GarageScreen.drawPanel(graphics, 0, 20, 480, 280, 7223, 13141, 1, false);
                    backItems.drawCells(graphics, 0, 240, 160, 0);
                    measureText(wrapText(SoundBank.getString(43), 1, 480), 1, 240, 110, 3);
                    for (int row = 0; row < 2; row++) {
                        if (row == cursorPositions[1] && MenuScreen.isSoundActive()) {
                            GarageScreen.drawCarPanel(graphics, 240, 150 + row * 33, true);
                            buttonSprites[1].setPalette(1);
                        } else {
                            GarageScreen.drawCarPanel(graphics, 240, 150 + row * 33, false);
                            buttonSprites[1].setPalette(0);
                        }
                        drawSprite2(row == 0 ? 20 : 21, 1, 240, 150 + row * 33, 3);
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
                        setScreen2(43);
                        break;
                    }
                    resetRace();
                    setScreen2(52);
                }
                break;
            case 48:
                {
                    if (firstFrame) {
                        if (dirtyB) {
                            cursorPositions[1] = 0;
                        }
                        graphics.setColor(0);
                        fillInClip(0, 0, 480, 320);
                        dirtyFlags[1] = true;
                        firstFrame = false;
                    }
                    if (dirtyFlags[1]) {
                        // The page's data is wrapped to width 360 before it is drawn.
                        byte[] pageText = wrapBytes(SoundBank.getData(spriteIds[cursorPositions[1]]), 0, 360);
                        firstFrame = false;
                        setClip(0, 0, 480, 320);
                        int boxBottom = GarageScreen.drawBox(5, 2, -1, 470, true);
                        GarageScreen.drawTitle(graphics, SoundBank.getString(menuOffsets[cursorPositions[0]]));
                        buttonSprites[0].setPalette(0);
                        measureUtf8(pageText, 0, 240, 160, 3);
                        // The page counter sits 12 pixels below the bottom of the box returned by
                        // drawBox.
                        drawText(new StringBuffer().append("").append(cursorPositions[1] + 1).append("/").append(spriteIds.length).toString(), 0, 240, boxBottom + 12, 17);
                        dirtyFlags[1] = false;
                    }
                    GarageScreen.drawArrowPair(graphics, 40, 440, 155, false);
                    handleKeys(1, spriteIds.length, 13, 14, true);
                    GarageScreen.drawButtonIcons(1, -1);
                    if (keyStates[18] < 0) {
                        exitHelp();
                    }
                    break;
                }
            case 49:
                {
                    if (cheatMode) {
                        if (keyStates[10] < 0) {
                            chooseSubStateLow();
                        }
                        if (keyStates[8] < 0) {
                            chooseSubStateHigh();
                        }
                    }
                    graphics.setColor(bgColor2);
                    releaseResources3();

                    // The fills reach one pixel beyond each edge and meet at x 241, so the whole
                    // 480 × 320 view is covered.
                    graphics.fillRect(0, -1, 241, 321);
                    graphics.fillRect(241, -1, 240, 321);
                    // levelOver is latched: once true, the end conditions are not checked again.
                    if (!levelOver) {
                        levelOver = playerCar.lap > maxHits || (gameMode == 4 && playerCar.finished) || (gameMode == 1 && kills >= spawnTable[0]);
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
                                    int[] next = BallPhysics.queue[enemyActor.index];
                                    // The caught entry moves to the end of the queue; with
                                    // ballCount 4 and index 1, entries 2 and 3 shift down and the
                                    // caught one ends at slot 3 with ballCount 3.
                                    for (int row = (enemyActor.index + 1); row < ballCount; row++) {
                                        BallPhysics.queue[(row - 1)] = BallPhysics.queue[row];
                                    }
                                    BallPhysics.queue[--ballCount] = next;
                                    dirtyFlags2 |= 0x20;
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
                    if (!levelOver && playerCar.cameraMode != -1 && (gameMode == 3 || gameMode == 4 || gameMode == 5)) {
                        // The timer runs only during play in modes 3, 4 and 5 and while the
                        // player's camera mode is not -1.
                        carCount += frameDelta2;
                    }
                    if (introTimer >= 0) {
                        introTimer -= frameDelta;
                    }
                    if (bonusTimer > 0) {
                        bonusTimer -= frameDelta;
                        // When the bonus timer runs out, the pending cooldown is banked into
                        // accumulated and flag 0x40 is raised.
                        if (bonusTimer <= 0) {
                            accumulated += cooldown;
                            dirtyFlags2 |= 0x40;
                            cooldown = 0;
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
                    updateCameraAngle(frameDelta);
                    initRandomRanges();
                    // Once the race is over, all three camera values snap to energy.
                    if (levelOver) {
                        cameraY = (cameraTarget = cameraLag = energy);
                    } else if (BallPhysics.recoveryTime > 0) {
                        cameraTarget = (cameraY = energy);
                        if (BallPhysics.recoveryTime <= 0) {
                            cameraLag = cameraY;
                        } else {
                            int diff;
                            if ((diff = cameraLag - cameraY) > 0) {
                                // cameraLag closes the gap at a rate scaled by the remaining
                                // recovery time; a gap of 4096 with recoveryTime 8192 gives step
                                // 2048, and at a frame step of 270 lag drops by 135.
                                int step = (diff << 12) / BallPhysics.recoveryTime;
                                cameraLag -= step * frameDelta >> 12;
                            }
                            if (cameraLag < cameraY) {
                                cameraLag = cameraY;
                            }
                        }
                    } else {
                        // cameraTarget catches up one frame after cameraY, since it is copied only
                        // on a frame when cameraY already equals energy.
                        if (cameraY != energy) {
                            cameraY = energy;
                        } else {
                            cameraTarget = cameraY;
                        }
                        cameraLag = cameraY;
                    }
                    moveOrigin();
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
                        camHeight = (target = colorR[playerCar.cameraMode]) + (camHeight - target) * bounceTimer / 6144;
                        int targetAs;
                        focalLength = (targetAs = colorG[playerCar.cameraMode]) + (focalLength - targetAs) * bounceTimer / 6144;
                        int targetDa;
                        bobOffset = (targetDa = colorB[playerCar.cameraMode]) + (bobOffset - targetDa) * bounceTimer / 6144;
                    }
                    if (levelOver) {
                        active = false;
                        // Win rules by mode: mode 5 needs first place, mode 1 enough kills for
                        // third place, and modes 0, 2, 6 and 3 need places 0 to 2; mode 4 also
                        // needs the player not to be finished.
                        if (gameMode == 5) {
                            active = playerPlace == 0;
                        } else if (gameMode == 1) {
                            active = kills >= spawnTable[2];
                            if (kills >= spawnTable[0]) {
                                playerPlace = 0;
                            } else if (kills >= spawnTable[1]) {
                                playerPlace = 1;
                            } else if (kills >= spawnTable[2]) {
                                playerPlace = 2;
                            }
                        } else if (gameMode == 6) {
                            active = playerPlace < 3;
                        } else if (gameMode == 0) {
                            active = playerPlace < 3;
                        } else if (gameMode != 3 && gameMode != 4) {
                            if (gameMode == 2) {
                                active = playerPlace < 3;
                            }
                        } else {
                            // Modes 3 and 4 add bonusTicks at 1000 each to carCount before the
                            // best score is compared.
                            carCount = (int) (carCount + bonusTicks * 1000L);
                            bonusTicks = 0L;
                            if (gameMode != 4 || !playerCar.finished) {
                                active = playerPlace < 3;
                            } else {
                                active = false;
                            }
                        }
                        releaseResources3();
                        GarageScreen.drawStarfield(graphics, active);

                        if (active) {
                            int place = playerPlace;
                            // Places above third still use the third-place badge.
                            if (place > 2) {
                                place = 2;
                            }
                            bonusSprite.drawCells(graphics, place + 8, 226, 135, 0);
                        }
                        if (playerCar.phase == 0) {
                            int track = active ? 5 : 6;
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

                                if (active) {
                                    if (!replayMode) {
                                        byte row = configBytes[1];
                                        byte col = configBytes[2];

                                        // Modes 0, 3, 4 and 5 keep the lowest carCount, mode 2 the
                                        // highest carCount and modes 1 and 6 the most kills; -1
                                        // means no record yet.
                                        if (gameMode != 0 && gameMode != 3 && gameMode != 4 && gameMode != 5) {
                                            if (gameMode == 2) {
                                                if (bestScores[row][col] == -1 || carCount > bestScores[row][col]) {
                                                    bestScores[row][col] = carCount;
                                                }
                                            } else if (gameMode != 1 && gameMode != 6) {
                                                if (gameMode == 1) {
                                                    if (kills >= spawnTable[0]) {
                                                        playerPlace = 0;
                                                    } else if (kills >= spawnTable[1]) {
                                                        playerPlace = 1;
                                                    } else if (kills >= spawnTable[2]) {
                                                        playerPlace = 2;
                                                    }
                                                }
                                            } else if (bestScores[row][col] == -1 || kills > bestScores[row][col]) {
                                                bestScores[row][col] = kills;
                                            }
                                        } else if (bestScores[row][col] == -1 || carCount < bestScores[row][col]) {
                                            bestScores[row][col] = carCount;
                                        }

                                        if (!replayMode) {
                                            maxBonus = 0;
                                            byte stars;
                                            // accuracy 150 gives 1 star, and 350 or any negative
                                            // value gives 2.
                                            if ((stars = (byte) (accuracy / 100)) > 2 || stars < 0) {
                                                stars = 2;
                                            }
                                            if (active) {
                                                GarageScreen.applyUpgradeLevel(configBytes[1], configBytes[2], playerPlace, stars);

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
                                        counts[9] = accumulated;

                                        // A cell keeps the best (lowest) place; -1 means it has
                                        // not been won before.
                                        if (cellFlags[row][col] == -1) {
                                            cellFlags[row][col] = (byte) playerPlace;
                                        } else if (cellFlags[row][col] > (byte) playerPlace) {
                                            cellFlags[row][col] = (byte) playerPlace;
                                        }

                                        if (coins > 99999999) {
                                            coins = 99999999;
                                        }
                                    }
                                    setScreen2(43);
                                    break;
                                }
                                // A lost race earns nothing and goes to the retry prompt of state
                                // 47.
                                maxBonus = 0;
                                setScreen2(47);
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
                    if (idleTicks >= 3) {
                        hitCount += frameDelta;
                    }
                    BallPhysics.step(frameDelta);
                    int spriteIndex = -1;
                    introTimer = 0;
                    // The player's speed is held at 200 throughout the countdown.
                    playerCar.speed = 200;
                    // start countdown, one step at a time
                    switch (idleTicks) {
                        case 0:
                            if (SoundBank.isPlaying(0)) {
                                SoundBank.stopSound(0);
                            }

                            introTimer = 0;
                            idleTicks++;
                            cameraAngle = 1024;
                            break;
                        case 1:
                            SoundBank.isPlaying(0);
                            if (SoundBank.isPlaying(0)) {
                                SoundBank.stopSound(0);
                            }

                            // Race music starts at step 1, and sound 16 is restarted whenever
                            // channel 0 falls silent in steps 2 to 4.
                            SoundBank.playSound(1 + configBytes[3], 0, 1);
                            idleTicks++;
                            break;
                        case 2:
                            if (!SoundBank.isPlaying(0)) {
                                SoundBank.playSound(16, 0, 1);
                            }
                            idleTicks++;
                            hitCount = 0;
                            break;
                        case 3:
                            if (!SoundBank.isPlaying(0)) {
                                SoundBank.playSound(16, 0, 1);
                            }
                            camHeight = 400;
                            int progress;
                            // camHeight eases down from 1200 to 400 over 6144 steps: hitCount 3072
                            // gives progress 2048, eased 2048² >> 12 = 1024 and camHeight 400 +
                            // 200 = 600.
                            if ((progress = (hitCount << 12) / 6144) > 4096) {
                                progress = 4096;
                            }
                            int inv;
                            int eased = (inv = 4096 - progress) * inv >> 12;
                            if ((camHeight += eased * 800 >> 12) < 400) {
                                camHeight = 400;
                            }
                            if (playerCar.cameraMode != -1) {
                                playerCar.cameraMode = 0;
                            }
                            if (hitCount > 6144) {
                                cameraTarget = 4096;
                                energy = 4096;
                                hitCount = 0;
                                idleTicks++;
                            }
                            break;
                        case 4:
                            if (!SoundBank.isPlaying(0)) {
                                SoundBank.playSound(16, 0, 1);
                            }
                            camHeight = 400;
                            // cameraY rises by half a frame step per frame until it reaches
                            // cameraTarget, with hitCount held at 0 while it climbs; comboCount
                            // needs about 25 frames at a step of 270 to reach 3276.
                            if (comboCount < 3276) {
                                if (cameraY < cameraTarget) {
                                    hitCount = 0;
                                    if ((cameraY += (frameDelta >> 1)) > cameraTarget) {
                                        cameraY = cameraTarget;
                                    }
                                    cameraLag = cameraY;
                                }
                                comboCount += frameDelta >> 1;
                            } else {
                                if (hitCount > 2457) {
                                    hitCount = 0;
                                    // Modes 2, 3 and 4 skip the three countdown graphics and go
                                    // straight to the start.
                                    if (gameMode == 2 || gameMode == 3 || gameMode == 4) {
                                        idleTicks = 8;
                                    } else {
                                        idleTicks++;
                                    }
                                }
                            }
                            break;
                        case 5:
                            SoundBank.playSound(18, 0, 1);
                            camHeight = 400;
                            spriteIndex = 1;
                            // Each of steps 5 to 7 shows its countdown cell for more than 1638
                            // steps; hitCount is reset before falling through, so the next cell
                            // appears on the same frame.
                            if (hitCount <= 1638) {
                                break;
                            }
                            hitCount = 0;
                            idleTicks++;
                            // falls through into the next step
                        case 6:
                            camHeight = 400;
                            spriteIndex = 2;
                            if (hitCount <= 1638) {
                                break;
                            }
                            hitCount = 0;
                            idleTicks++;
                            // falls through into the next step
                        case 7:
                            if (playerCar.cameraMode != -1) {
                                playerCar.cameraMode = 1;
                            }
                            spriteIndex = 3;
                            if (hitCount > 1638) {
                                hitCount = 0;
                                idleTicks++;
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
                                dirtyFlags2 |= 0x80000;
                            }
                            setScreen2(49);

                            if (SoundBank.isPlaying(0)) {
                                SoundBank.stopSound(0);
                            }

                            SoundBank.playSound(1 + configBytes[3], 0, 1);

                            dirtyFlags2 |= 0x40000;
                            break;
                        default:
                            break;
                    }

                    // In modes 2, 3 and 4 the race simulation already runs during the countdown.
                    if (gameMode == 2 || gameMode == 3 || gameMode == 4) {
                        updateRace(frameDelta);
                    }

                    moveOrigin();
                    paintHud();

                    releaseResources3();
                    if (spriteIndex != -1 && playerCar.cameraMode != -1) {
                        backgroundSprite.drawCells(graphics, spriteIndex, 240, 160, 0);
                    }

                    if (keyStates[15] > 0 || keyStates[11] > 0 || keyStates[6] > 0 || keyStates[3] > 0) {
                    } else {
                        // Without a held key, cameraAngle moves a fraction 3 × frameDelta / 4096
                        // of the way to 1024; at a step of 270, 2048 becomes 2048 − 203 = 1845.
                        cameraAngle += Math.min(Math.max(frameDelta * 3, 0), 4096) * (1024 - cameraAngle) >> 12;
                    }
                    break;
                }
            case 53:
                // The respawn runs once the delay goes negative: the player is placed at its
                // current position with offset 0 and moved forward in 1024 steps past flagged
                // segments.
                if ((actorCount -= frameDelta) < 0) {
                    playerCar.place(playerCar.lap, playerCar.segment, playerCar.offset, 0);
                    while ((lightY[playerCar.segment] & 0xf000) == 0x8000) {
                        playerCar.advance(1024);
                    }
                    ballState = playerCar.speed;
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
                        bonusTimer2 += 30;
                    }
                    clearKeys();
                    applyPendingScreen();
                }
                break;
            case 54:
                setScreen2(21);
                break;
            case 55:
                GarageScreen.drawNoticeScreen();

                // Key 19 opens the touch-handler screen through states 4 and 6.
                if (keyStates[19] < 0) {
                    SoundBank.update();
                    queueScreen(4, 6);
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
                    setScreen2(16);
                }
                break;
            case 57:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.fillRect(240, 0, 240, 320);

                GarageScreen.drawMenuBackground(graphics);
                setClip(0, 0, 480, 320);
                firstFrame = false;
                drawRetryScreen();
                // Key 15 or 6 starts the countdown of state 52.
                if (keyStates[15] < 0 || keyStates[6] < 0) {
                    setScreen2(52);
                }

                break;
            default:
                break;
        }
        frameIndex++;
        input.update();
    }
}
