/*
 * Runs the game as a full-screen Canvas whose own thread drives a fixed-rate frame loop. The
 * constructor sets up key arrays, the first state, the input handler and a sound thread. run()
 * then asks for a repaint about every 66 ms while state is non-negative and the game is not
 * paused. Each paint() measures and clamps the frame time, calls rs_3d_logic_run with the current
 * Graphics, ages the per-key counters and may rotate an offscreen image onto the screen.
 * hideNotify and showNotify pause and resume the loop and the sound on channel 0. stopGame ends
 * the loop, after which run() shuts down sound and destroys the MIDlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Acts both as the Canvas being painted and as the Runnable whose thread requests those paints;
 * almost every field is static, so other classes read and write this state directly.
 */
public class Game extends Canvas implements Runnable {
    /**
     * Each longer list is the shorter one with one more id appended, so the three share their
     * leading entries.
     */
    static final int[] menuOptionsShort = {78, 79, 82};
    static final int[] menuOptionsMedium = {78, 79, 82, 86};
    static final int[] menuOptionsFull = {78, 79, 82, 86, 88};
    private static int[] bonusFrameIds = {17, 20, 28, 33};
    private static int[] placeTextIds = {281, 282, 283};
    static final int[] slotOrder = {4, 8, 12, 15, 5, 9, 10};
    private static int[] slotValues = new int[19];
    private static int[] slotTargets = new int[19];
    /**
     * Rows have different lengths and some hold -1, so code reading a row must stay within that
     * row's own length instead of assuming a fixed width.
     */
    private static int[][] screenLayouts = {{16, 10, 1, 6, 14, 9, 10, 11, 13}, {29, 2, 10, 2, 12, 16, 17}, {26, 2, 1, 3},
            {27, 2, 1, 5, 5}, {33, 2, 1, 5, 1, 2}, {41}, {40}, {18, 2, 1}, {0}, {19, 2, 1}, {20, 2, 10}, {21, 2, 10},
            {28, 2, 1, -1}, {17, 10, 1, -1, 8}, {22, 2, 1, 15}, {23, 2, 1, 2, 12, 16, 17}, {24, 2, 10},
            {30, 2, 10, 18, 2}, {31, 2, 10, -1}, {34, 2, 10, 5}, {4, 10, 10, 21}, {6, 10, 10, 0},
            {16, 10, 1, 6, 14, 9, 20, 10, 11, 13}, {16, 10, 1, 6, 14, 9, 20, 24, 10, 11, 13}, {56, 10, 10, 0}};
    /**
     * Holds 31 ascending entries, the same count as levelScores. Index 0 is 0, so any non-negative
     * score reaches at least the first entry; the step grows from 20000 to 50000 after 300000.
     */
    private static int[] scoreThresholds = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000,
            220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000,
            750000, 800000, 850000, 900000, 950000, 1000000};
    static final int[][] bonusTable;
    static final int[][] carTable;
    /**
     * Always equals carTable.length (6), because both are set in a single expression in the static
     * block.
     */
    private static int carCount;
    static final int[][] levelTextIds;
    static final int[][] upgradeTable;
    /**
     * Always equals upgradeTable.length (11) and sizes upgradeStates.
     */
    private static int upgradeCount;
    private static int[][] unlockTable;
    private static int[] unlockOrder;
    static boolean demoMode;
    static int tstate0;
    private static int[] levelScores;
    static Graphics graphics;
    private static long frameStartTime;
    /**
     * Snapshot of keyState copied at the end of each paint, after the logic has run, so the next
     * frame's logic reads values that do not change while it runs.
     */
    static byte[] keyStates;
    /**
     * Live per-key counter: 0 is idle, a positive value counts frames held (capped at 126 so the
     * byte never overflows), and a negative value is shown for one frame and then cleared to 0.
     */
    private static byte[] keyState;
    private static byte[] keyBuffer;
    private static boolean paused;
    private static long currentTime;
    private static boolean running;
    /**
     * Increases by one on every paint that is not skipped by the running or paused checks.
     */
    static int frameCounter;
    /**
     * Milliseconds since the previous paint, clamped to at most 819.
     */
    static int frameDelta;
    private static long lastFrameTime;
    /**
     * Game clock built by adding the clamped frameDelta each frame, so a long stall moves it
     * forward by at most 819 ms per frame.
     */
    static long startTime;
    public static MenuScreen input;
    private static int pointerX;
    private static int pointerY;
    public static SoundPlayerThread soundThread;
    /**
     * Any negative value ends the loop in run(); 6, 45, 49 and 52 change how showNotify handles
     * sound.
     */
    static int state;
    static int nextState;
    private static int previousState;
    private static int pendingState;
    private static byte stateStep;
    static boolean needsRedraw;
    /**
     * Set by showNotify only in states 49 and 52, and used by the next paint.
     */
    private static boolean resumePending;
    /**
     * True for exactly one paint after a qualifying showNotify, because paint copies resumePending
     * into it and then clears resumePending.
     */
    static boolean resumed;
    /**
     * Copied from inputPending once per paint and then inputPending is cleared, so it covers one
     * frame only.
     */
    static boolean inputThisFrame;
    private static boolean inputPending;
    private static int loadStep;
    private static Graphics bufferGraphics;
    private static Image bufferImage;
    private static Graphics backGraphics;
    private static int bufferWidth;
    private static int bufferHeight;
    private static Image backImage;
    static Sprite fontSprite;
    static Sprite smallFontSprite;
    static Sprite menuSprite;
    static Sprite iconSprite;
    static Sprite hudSprite;
    static Sprite carSprite;
    private static boolean spritesLoaded;
    static Sprite backgroundSprite;
    static Sprite[] sprites;
    static byte[] resourceData;
    static boolean loadingDone;
    private static boolean loadingStarted;
    private static int loadedLevel;
    static int[] levelInfo;
    static boolean raceStarted;
    static boolean raceFinished;
    static boolean[] lapPassed;
    private static int[] checkpointTimes;
    static int lapCount;
    private static int currentLap;
    static byte[] trackData;
    static int trackLength;
    private static int[] bestTimes;
    private static boolean newRecord;
    static boolean replayMode;
    private static boolean ghostEnabled;
    static int[] ghostData;
    private static String messageText;
    private static int messageTimer;
    static boolean showMessage;
    private static boolean messageBlink;
    private static int countdownTimer;
    private static byte countdownStep;
    static int cameraX;
    static int cameraY;
    private static byte[][][] tileMaps;
    static int[][][] objectPositions;
    private static int[] tileOffsets;
    static int objectCount;
    static boolean trackLoaded;
    static boolean objectsLoaded;
    public static boolean vibrationEnabled;
    public static boolean tutorialEnabled;
    private static int selectedCar;
    static int selectedTrack;
    static byte[][] trackSegments;
    static int[][] segmentData;
    static int segmentIndex;
    static int segmentOffset;
    private static long raceStartTime;
    static int raceTime;
    private static int bestLapTime;
    private static boolean timerRunning;
    private static long pauseStartTime;
    static int playerPosition;
    static int playerLap;
    private static int playerSpeed;
    private static int playerMaxSpeed;
    private static long boostEndTime;
    static int boostLevel;
    static boolean boostActive;
    static long lastBlinkTime;
    static long blinkInterval;
    static int blinkPhase;
    private static int scrollX;
    private static int scrollY;
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static int scrollSpeed;
    static boolean scrolling;
    static Sprite[] carSprites;
    private static Sprite shadowSprite;
    private static int[] carColors;
    private static byte[][] palettes;
    private static Image[][] carImages;
    /**
     * When true, paint copies offscreenImage to the screen rotated; prevGraphics must then be
     * non-null, since paint draws into it without a check.
     */
    private static boolean wasLoaded;
    private static Graphics prevGraphics;
    /**
     * Fixed at 480x320; the rotation in paint hard-codes these sizes in its buffer and output
     * image.
     */
    private static Image offscreenImage;
    private static Image rotatedImage;
    private static int[] lineBuffer;
    private static int[] pixelBuffer;
    private static int viewX;
    private static int viewY;
    private static int viewZ;
    static int horizonY;
    static Sprite[] opponentSprites;
    static Sprite playerSprite;
    private static Sprite effectSprite;
    private static int effectFrame;
    private static boolean effectVisible;
    private static short[] roadCurves;
    private static short[][] roadHeights;
    static byte[] roadTypes;
    static byte[] roadFlags;
    private static int roadStart;
    private static int roadEnd;
    static int roadPosition;
    private static int roadCurve;
    static int roadHeight;
    private static int roadX;
    private static int roadY;
    private static int roadWidth;
    private static int roadSlope;
    private static int roadOffset;
    private static int roadScale;
    private static int roadDepth;
    static int clipLeft;
    static int clipTop;
    static int clipRight;
    static int clipBottom;
    private static int[] projectedX;
    private static int[] projectedY;
    private static Image skyImage;
    private static Sprite skySprite;
    private static int skyOffset;
    private static int skyScroll;
    private static int hillOffset;
    private static int hillScroll;
    private static int sunX;
    private static int sunY;
    private static int fogStart;
    private static int fogEnd;
    private static int fogColor;
    private static int skyColor;
    private static int groundColor;
    private static int roadColor;
    private static int lineColor;
    private static int borderColor;
    private static Image[] backgroundLayers;
    private static int layerCount;
    private static int layerIndex;
    static int screenShakeX;
    static int screenShakeY;
    private static int shakeTimer;
    private static int shakeStrength;
    private static int flashTimer;
    private static int flashColor;
    private static byte weatherType;
    private static short[] weatherParticles;
    static int particleCount;
    private static int windX;
    private static int windY;
    static int opponentCount;
    static int[] opponentPositions;
    static int[] opponentSpeeds;
    static byte[] opponentTypes;
    static int leaderIndex;
    private static boolean opponentsReady;
    private static int aiLevel;
    private static int aiTimer;
    private static byte[] aiStates;
    private static short[][][] aiPaths;
    static short[][] aiTargets;
    private static int pathCount;
    private static int[] pathLengths;
    private static int[][] pathNodes;
    private static byte[] nodeTypes;
    static short[][] objectSizes;
    static short[][] objectFrames;
    static int[] objectXs;
    static int[] objectZs;
    private static int visibleObjects;
    static byte[] objectKinds;
    static short[] objectScreenX;
    static short[] objectScreenY;
    static byte[] objectStates;
    private static int[] objectOrder;
    static int[] carX;
    static int[] carY;
    static int[] carZ;
    static int[] carSpeed;
    static int[] carAngle;
    static int[] carLane;
    private static int[] carTargetLane;
    private static int[] carTimers;
    private static int[] carDamage;
    private static int[] carBoost;
    private static short[] actorIndices;
    private static Actor[][] actorGroups;
    private static short[] pickupIndices;
    private static Actor[][] pickupGroups;
    private static int actorCount;
    private static int[] actorX;
    private static int[] actorY;
    private static int[] actorFrames;
    private static int spawnTimer;
    private static int spawnInterval;
    private static int spawnIndex;
    private static int spawnCount;
    private static int spawnLimit;
    private static int[] spawnTable;
    private static short[] trailX;
    private static short[] trailY;
    private static int trailCount;
    private static int trailHead;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static int hudHeight;
    private static int speedometerX;
    private static int speedometerY;
    private static int minimapX;
    private static int minimapY;
    private static int[] minimapPoints;
    private static int[] minimapColors;
    private static int[] minimapMarkers;
    private static int minimapScale;
    private static int minimapOffset;
    private static int popupCount;
    static Actor playerActor;
    static Actor targetActor;
    static Actor[] actors;
    static int score;
    static int combo;
    private static int comboTimer;
    private static int displayedScore;
    private static String scoreText;
    private static int scoreTimer;
    static long money;
    private static int moneyDisplayed;
    private static int moneyDelta;
    private static int rewardStep;
    private static int rewardTimer;
    private static int rewardIndex;
    static int rank;
    private static int[][] popups;
    private static int popupIndex;
    private static int popupTimer;
    private static boolean popupVisible;
    static int menuSelection;
    static boolean menuConfirmed;
    private static boolean menuScrolling;
    private static boolean menuWrap;
    private static boolean menuLocked;
    static boolean menuVisible;
    static int menuOffset;
    static int[] menuItems;
    static int[] menuValues;
    static byte[] menuStates;
    static int[][] menuPages;
    static byte[][] saveRecords;
    static byte[][][] saveSlots;
    static byte[] saveHeader;
    static int[] trackRecords;
    static int[] lapRecords;
    static byte[][] recordNames;
    static byte[] unlockedTracks;
    private static int[][] trackBests;
    static int[][] championshipPoints;
    private static byte[] championshipOrder;
    static short[][] textOffsets;
    static int[] textLengths;
    private static byte[] nameBuffer;
    private static int nameLength;
    private static int nameCursor;
    private static boolean nameEntry;
    private static boolean[] charsAvailable;
    static final int[] bonusValues;
    private static int[] fontChars;
    private static boolean[] charWide;
    private static Image fontImage;
    private static int fontHeight;
    private static int fontSpacing;
    private static int lineHeight;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textScroll;
    private static int textTimer;
    private static int textSpeed;
    private static int[][] glowColors;
    static int glowIndex;
    private static int[] sparkleOffsets;
    private static int[][] segmentLinks;
    static boolean firstRun;
    static boolean tutorialShown;
    static int tutorialStep;
    private static int[] itemCounts;
    private static int[] medalTextIds;
    private static int[][] prizeLimits;
    private static boolean challengeActive;
    private static boolean challengeWon;
    private static int challengeTimer;
    private static int challengeScore;
    private static int challengeTrack;
    private static int challengeCar;
    private static int challengeIndex;
    private static boolean soundInitialized;
    private static String currentSoundName;
    private static Player musicPlayer;
    private static Player effectPlayer;
    public static boolean musicEnabled;
    private static boolean musicPaused;
    public static boolean effectsEnabled;
    private static boolean effectPaused;
    private static long effectStartTime;
    private static boolean vibrating;
    private static int vibrationTime;
    private static boolean backlightOn;
    private static long backlightTime;
    private static int[] prizeMoney;
    private static int[][] difficultyBonus;
    static byte[][] carUpgrades;
    static byte[] upgradeStates;
    static byte[][] trackMedals;
    static int[][] trackTimes;
    private static int shopSelection;
    private static int shopScroll;
    private static int shopCategory;
    private static int[][] shopItems;
    private static boolean shopOpen;
    private static int shopTimer;

    static {
        int[] creditValues = {8000, 4000, 2000};
        int[] scoreValues = {5000, 10000, 25000};
        // Seven rows of three values, the same count as bonusValues and slotOrder.
        bonusTable = new int[][]{{138, 4, 232}, {139, 3, 223}, {142, 5, 216}, {140, 2, 222}, {144, 1, 227}, {143, 6, 224},
                {145, 0, 226}};
        // carUpgrades further down uses a literal 6 rather than carCount, so adding a car row
        // means changing that size too.
        carCount = (carTable = new int[][]{{0, 126, 30, 119, 2}, {1, 128, 30, 118, 1}, {2, 125, 30, 120, 0}, {3, 129, 30, 121, 4},
                {4, 130, 30, 123, 5}, {5, 127, 30, 122, 3}}).length;
        levelTextIds = new int[][]{{6, 13}, {7, 14}, {9, 16}, {3, 10}, {1, 8}, {2, 9}, {5, 12}, {0, 7}, {8, 15}, {4, 11},
                {10, 17}};
        // The first column repeats levelTextIds' first column row for row, so reordering one table
        // means reordering the other. upgradeStates depends on upgradeCount and must be created
        // after this line.
        upgradeCount = (upgradeTable = new int[][]{{6, 0, 13, 108, 1, 42, 2, 0}, {7, 0, 14, 113, 8, 39, 1, 65000},
                {9, 5, 16, 107, 10, -1, 0, 16500}, {3, 15, 10, 112, 5, 43, 0, 114200},
                {1, 25, 8, 111, 6, 44, 0, 500000}, {2, 20, 9, 115, 4, 37, 0, 230000},
                {5, 32, 12, 114, 7, 36, 0, 200000}, {0, 25, 7, 106, 2, 40, 0, 457500},
                {8, 62, 15, 116, 9, 38, 0, 600000}, {4, 32, 11, 117, 11, 45, 0, 1240000}, {10, 0, 0, 109, 12, 41, 2, 0}}).length;
        unlockTable = new int[][]{{265, -1, 0}, {274, 2, 1}, {275, 4, 3}, {276, 6, 5}, {277, 8, 7}};
        unlockOrder = new int[]{3, 2, 7, 9};
        // Sized 31 to match scoreThresholds.
        levelScores = new int[31];
        graphics = null;
        paused = false;
        running = false;
        frameCounter = 0;
        frameDelta = 0;
        lastFrameTime = 0L;
        startTime = 0L;
        pointerX = 0;
        pointerY = 0;
        System.currentTimeMillis();
        backGraphics = null;
        spritesLoaded = false;
        loadedLevel = -1;
        bestTimes = new int[3];
        showMessage = false;
        timerRunning = false;
        pauseStartTime = 0L;
        boostActive = false;
        lastBlinkTime = 0L;
        // Period in milliseconds.
        blinkInterval = 225L;
        wasLoaded = false;
        // The mutable image is created when the class loads, before any state runs, so its memory
        // is held for the whole session.
        offscreenImage = Image.createImage(480, 320);
        popupCount = 0;
        popups = new int[5][2];
        popupIndex = 0;
        menuScrolling = false;
        menuWrap = true;
        menuLocked = false;
        menuVisible = true;
        menuOffset = 0;
        nameBuffer = new byte[30];
        nameLength = 0;
        nameCursor = 0;
        nameEntry = false;
        bonusValues = new int[]{200, 0, 500, 5, -1000, 10000, 2000};
        // Several entries exceed 255, so lookups in this table must compare ints, not bytes.
        fontChars = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 40, 41, 37, 45, 43, 61, 47, 95, 46, 58, 44, 59, 63, 33,
                39, 34, 38, 60, 62, 64, 169, 164, 35, 42, 176, 186, 36, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76,
                77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 192, 193, 194, 195, 196, 199, 200, 201, 202,
                203, 204, 205, 206, 207, 209, 210, 211, 212, 213, 214, 217, 218, 219, 220, 223, 161, 191, 528, 529, 530,
                531, 532, 533, 513, 534, 535, 536, 537, 538, 539, 540, 541, 542, 543, 544, 545, 546, 547, 548, 549, 550,
                551, 552, 553, 554, 555, 556, 557, 558, 559, 304, 286, 350, 260, 280, 262, 321, 323, 346, 377, 379};
        charWide = null;
        textScroll = 0;
        textTimer = 0;
        textSpeed = 50;
        // Three rows of ten packed colour ints; each row climbs to a peak value and steps back
        // down.
        glowColors = new int[][]{{4308209, 5690109, 10676222, 14284543, 10676222, 5690109, 4308209, 5690109, 10676222, 14284543},
                {15552604, 16609670, 16691132, 16767456, 16691132, 16609670, 16609670, 16691132, 16767456, 16691132},
                {6419286, 8715633, 12320431, 14286809, 12320431, 8715633, 8715633, 12320431, 14286809, 12320431}};
        String[] placeSuffixes = {"ST", "ND", "RD"};
        glowIndex = 0;
        sparkleOffsets = new int[]{-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5,
                14, -20, 15};
        segmentLinks = new int[][]{{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
        firstRun = true;
        tutorialShown = false;
        // Sized from ItemData.items, which forces ItemData to be initialised while this class
        // loads.
        itemCounts = new int[ItemData.items.length];
        medalTextIds = new int[]{131, 132, 134, 136};
        int[] prizeCounts = {5, 3, 2, 0, 0, 0, 0, 0};
        prizeLimits = new int[][]{{500, -1}, {100, -1}, {100, -1}, {100, -1}, {100, -1}, {100, -1}, {100, -1}, {-1, -1},
                {-1, -1}, {-1, -1}};
        challengeActive = false;
        challengeWon = false;
        challengeTimer = 0;
        challengeScore = 0;
        challengeTrack = -1;
        challengeCar = -1;
        challengeIndex = 0;
        soundInitialized = false;
        char[][] keyChars = {{'.', ',', '-'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'},
                {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
        musicPlayer = null;
        effectPlayer = null;
        musicEnabled = false;
        musicPaused = false;
        effectsEnabled = false;
        effectPaused = false;
        vibrating = false;
        vibrationTime = 0;
        backlightOn = false;
        backlightTime = 0L;
        int[] levelSteps = {5, 10, 16, 22, 30};
        prizeMoney = new int[]{50000, 35000, 15000};
        int[][] rewardPairs = {{30, 45000}, {40, 60000}, {20, 30000}, {0, 0}, {20, 30000}, {30, 45000}};
        difficultyBonus = new int[][]{{0, 0}, {1, 15}, {2, 25}, {3, 35}, {4, 40}, {5, 45}};
        carUpgrades = new byte[6][5];
        // Relies on upgradeCount having been set above; moving this line earlier would give a
        // zero-length array.
        upgradeStates = new byte[upgradeCount];
        trackMedals = new byte[9][4];
    }

    Game() {
        // Twenty slots, the same bound as the aging loop in paint.
        keyStates = new byte[20];
        keyState = new byte[20];
        setState(1);
        // The follow-up state fields are reset after setState(1), so whatever setState does to
        // them here is overwritten with -1.
        nextState = -1;
        previousState = -1;
        pendingState = -1;
        stateStep = 0;
        needsRedraw = true;
        // Passes this canvas in so the input handler is tied to this Canvas.
        input = MenuScreen.create(this);
        setFullScreenMode(true);
        soundThread = new SoundPlayerThread();
        // Started once here; run() calls SoundPlayerThread.shutdown when the game loop ends.
        new Thread(soundThread).start();
    }

  public void hideNotify() {
    // Set first, so the run loop stops requesting repaints even if the sound handling below
    // throws.
    this.paused = true;
    this.tstate0 = 2;
    clearKeys();
    try{
      if(SoundBank.isPlaying(0)) {
        // For a SETTING[0] below 7 the track is paused so showNotify can resume it; otherwise it
        // is stopped outright.
        if(SoundBank.SETTING[0]<7){
          SoundBank.pause(0);
        }
        else SoundBank.stop(0);
        SoundBank.update();
      }
    }catch(Exception e){}
  }

    public void showNotify() {
    this.needsRedraw = true;
    // Only these two states raise the one-frame resumed flag on the next paint.
    if(this.state == 49 || this.state == 52){this.resumePending = true;}
    clearKeys();
    // Resets both timestamps so the next frameDelta covers only time since resuming. After 10 s
    // hidden, the delta would otherwise be 10000 and be clamped to 819, which still moves the
    // clock forward; with the reset it is close to 0.
    this.frameStartTime = this.lastFrameTime = System.currentTimeMillis();
    try{
      // Below 45, state 6 only refreshes the sound bank. Other states restart the track when
      // SETTING[0] is 0 and resume it otherwise. From 49 up the track is stopped, and states 45 to
      // 48 leave sound untouched.
      if (this.state < 45) {
        if (this.state == 6) {
          SoundBank.update();
        }
        else if (SoundBank.SETTING[0] == 0) {
          SoundBank.play(0,0,1);
        }else{
            SoundBank.resume(0);
        }
      }else if(this.state >= 49 && SoundBank.isPlaying(0)){
        SoundBank.stop(0);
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
        catch (Exception p0) {
          p0.printStackTrace();
          
          graphics.setColor(0xff0000);
          // Splits the message across two lines. For a 30-character string, line one is characters
          // 0 to 14 and line two is 16 to 28.
          String errorstr1 = p0.toString().substring(0, 15);
          String errorstr2 = p0.toString().substring(0+16, p0.toString().length() -1);
          graphics.drawString(errorstr1, 0, 0+40, 0);           
          graphics.drawString(errorstr2, 0, 60, 0); 
          graphics.drawString(p0.getMessage(), 0, 80, 0);           
         
        }

        // Reached whether the loop ended through a negative state or an exception, so sound is
        // always shut down before the MIDlet is destroyed.
        SoundPlayerThread.shutdown();
        soundThread = null;
              
        GameMidlet.instance.destroyApp(true);
  
      }

    public void paint(Graphics g) {

      if (running) {
        if (!paused) {

          // Latches the resume flag for this one frame and clears its source so the next frame
          // sees false.
          resumed = resumePending;
          resumePending = false;
          currentTime = System.currentTimeMillis();
          frameDelta = (int) (currentTime - lastFrameTime);
          lastFrameTime = currentTime;
          
          // Caps a stall. A 2000 ms gap becomes 819, so timers built on frameDelta or startTime
          // never jump by more than that in one frame.
          if (frameDelta > 819) {
            frameDelta = 819;
          }
          
          startTime += frameDelta;
          frameCounter++;
  
          try {
          // Stored statically so code called from rs_3d_logic_run can draw without being passed
          // the Graphics.
          graphics = g;
           
          rs_3d_logic_run();
          
          } catch (Exception e) {
          graphics.setColor(0xff0000);
          String errorstr1 = e.toString().substring(0, 15);
          String errorstr2 = e.toString().substring(0+16, e.toString().length() -1);
          graphics.drawString(errorstr1, 0, 0+40, 0);           
          graphics.drawString(errorstr2, 0, 60, 0); 
          graphics.drawString(e.getMessage(), 0, 80, 0);           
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
          // Same one-frame latch pattern as resumed.
          inputThisFrame = inputPending;
          inputPending = false;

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
}
