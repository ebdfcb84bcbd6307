/*
 * Holds the game's state in static fields and builds it in small steps: loadMenuStep and
 * loadRaceStep each run the one step numbered by loadStep per call, and return true only when
 * their final step is reached, so a caller can redraw or yield between calls. Steps that walk a
 * list lower loadStep and raise loadIndex, so the shared increment at the end repeats the same
 * step on the next call. A resource archive opened in one step is read by the following steps
 * until a matching close, so the steps must run in order. unloadMenu drops what the menu loader
 * built before a race is loaded.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member shown is static, so the loaders and everything reading these fields share one set
 * of state rather than state per instance.
 */
public class Game extends Canvas implements Runnable {
    /**
     * One row per track; column 0 is the archive entry read by menu step 28 and passed to
     * loadTrack in race step 4.
     */
    static final int[][] trackInfo;
    /**
     * Bounds the loops over trackInfo and sizes curveData and entityData in menu step 27.
     */
    private static int trackCount;
    /**
     * Column 1 of the selected car's row is the sprite table id loaded in menu step 20.
     */
    static final int[][] carMenuSprites;
    /**
     * Column 0 of the selected car's row is passed to setupCar in race step 13.
     */
    static final int[][] carRaceSprites;
    /**
     * Sizes the per-part arrays in menu step 4; step 6 loads parts 0 to partCount-1, but step 16
     * loads sprites only for parts 0 to partCount-2.
     */
    private static int partCount;
    static Graphics screenGraphics;
    public static GameMidlet midlet;
    public static GameData data;
    static int stateValue;
    static int subStateValue;
    private static Graphics offscreenGraphics;
    private static Image offscreenImage;
    private static int textVariant;
    static Sprite titleSprite;
    static Sprite logoSprite;
    static Sprite menuTextSprite;
    static Sprite arrowSprite;
    static Sprite buttonSprite;
    private static boolean loadingShown;
    static Sprite[] menuAnimSprites;
    static boolean[] options;
    static int selection;
    /**
     * Index 0 picks the car row, 1 the trackInfo row, 2 is passed to loadTrack as its second
     * argument, and 3 offsets the sound loaded and played in race step 2.
     */
    static byte[] selectedConfig;
    static int gameMode;
    static boolean enabled;
    private static String messageText;
    static boolean specialMode;
    private static boolean customTrack;
    private static int customTrackIndex;
    private static byte menuCursor;
    private static byte[][][] curveData;
    /**
     * Ten ints per entity, read in menu step 28; column 0 is the type, and columns 6 to 8 are
     * multiplied by 1000 for types 2, 3 and 4.
     */
    static int[][][] entityData;
    private static int[] partValues;
    static Sprite[] sprites;
    private static Sprite panelSprite;
    private static int[] lineBuffer;
    private static Image statusImage;
    private static int[] statusValues;
    private static int[] statusOffsets;
    static Sprite trackSprite;
    private static Sprite trackDecorSprite;
    /**
     * Neither loader resets it: the menu loader leaves it at 34 and the race loader at 28, so it
     * must be lowered again before the other loader can do real work; values with no case only
     * advance.
     */
    private static int loadStep;
    /**
     * Cursor for repeating steps; race step 19 also uses it as a pass counter (0, then 1).
     */
    private static int loadIndex;
    private static int[] levelParams;
    private static int[] pixelBuffer;
    private static Image textureImage;
    private static Sprite horizonSprite;
    private static int farFogColor;
    private static int nearFogColor;
    /**
     * One 1-pixel-high road line per width from 60 to 1500 in steps of 4, so the image for width w
     * is at index (w - 60) / 4.
     */
    private static Image[] decorImages;
    private static int glowColor;
    private static byte layerCount;
    /**
     * Each entry is the matching decorImages width divided by layerCount, computed in race step 8.
     */
    private static short[] decorOffsets;
    private static int[] nodeIndex;
    static int[] laneLeft;
    static int[] laneRight;
    static int[] rankPoints;
    static int[] rankTimes;
    static int[] rankNames;
    static int[] rankScores;
    private static int[] pathX;
    private static int[] pathWidth;
    private static int[] clipLeft;
    private static int[] clipWidth;
    private static short[] frontCounts;
    private static BallPhysics[][] frontActors;
    private static short[] backCounts;
    private static BallPhysics[][] backActors;
    private static int[] edgeLeft;
    private static int[] edgeY;
    private static int[] edgeWidth;
    private static int playerSpriteIndex;
    private static int enemySpriteIndex;
    private static int lastEnemyVariant;
    static BallPhysics playerCar;
    static BallPhysics enemyActor;
    static BallPhysics[] actorPool;
    private static boolean menuUnloaded;
    static int[] partPrices;
    static int[] partLevels;
    static byte[] variantCounts;
    static int[][] variantValues;
    static byte[][] variantLevels;
    static byte[][][] variantStats;
    static byte[] categoryBase;
    static int[] upgradeTable;
    static int[] categorySums;
    static byte[][] carPalettes;
    static byte[] selectedVariants;
    private static int[][] partSlots;
    static int[][] partData;
    private static byte[] partSpriteIds;
    static short[][] carSpecs;
    static int[] totalStats;
    /**
     * Race-only flags for sprite table ids 0 to 44 that race step 14 must load; set in steps 11 to
     * 13 and dropped in step 27.
     */
    private static boolean[] spriteLoaded;
    private static Image frameImage;
    private static int[][] raceResults;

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
                    Resources.open("/3");
                    Resources.loadText(0, textVariant);
                    Resources.close();
                    break;
                }
            case 2:
                {
                    initResources();
                    break;
                }
            case 3:
                // The 480x320 offscreen buffer survives repeat visits to the menu; unloadMenu
                // clears it, so it is rebuilt only after that.
                if (offscreenImage == null) {
                    offscreenGraphics = (offscreenImage = Image.createImage(480, 320)).getGraphics();
                }
                break;
            case 4:
                // Per-part arrays are sized from partCount before step 6 fills them one part per
                // call; the nine-entry arrays match the nine part records read in step 24.
                partSlots = new int[partCount][9];
                partData = new int[partCount][];
                partSpriteIds = new byte[partCount];
                carSpecs = new short[partCount][6];
                selectedVariants = new byte[9];
                categorySums = new int[5];
                partValues = new int[partCount];
                break;
            case 5:
                {
                    Resources.open("/6");
                    // Resetting loadIndex makes step 6 begin with part 0.
                    loadIndex = 0;
                    break;
                }
            case 6:
                // repeats this step until every part is loaded
                if (loadIndex < partCount) {
                    // Lowering loadStep cancels the increment at the end, so each call loads
                    // exactly one part; with partCount 3 this step runs four times, three loads
                    // and then the close.
                    loadPart(loadIndex);
                    loadStep--;
                    loadIndex++;
                    break;
                }
                Resources.close();
                break;
            case 7:
                {
                    Resources.open("/4");
                    break;
                }
            case 8:
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so image 14 of "/4" is drawn from the
                // top-left corner straight to the screen between beginFrame and endFrame, only
                // while loadingShown is false.
                if (!loadingShown) {
                    beginFrame();
                    Image image = Resources.loadImage(14);
                    screenGraphics.drawImage(image, 0, 0, 20);
                    endFrame();
                }
                break;
            case 9:
                titleSprite = loadSprite(16, true, 0, -1);
                logoSprite = loadSprite(7, true, 0, -1);
                break;
            case 10:
                menuTextSprite = loadSprite(17, false, 0, -1);
                arrowSprite = loadSprite(19, true, 0, -1);
                break;
            case 11:
                menuAnimSprites = new Sprite[6];
                for (int i = 0; i < 6; i++) {
                    // Sprite ids 21 to 26 fill menuAnimSprites in order.
                    menuAnimSprites[i] = loadSprite(i + 21, false, 0, -1);
                }
                break;
            case 12:
                buttonSprite = loadSprite(20, true, 0, -1);
                // Closes "/4", opened in step 7; steps 8 to 12 all read from it.
                Resources.close();
                break;
            case 13:
                {
                    Resources.open("/5");
                    break;
                }
            case 14:
                loadIndex = 0;
                // sprites[6] is the one load here given 16 and 33 where the other loadSprite calls
                // pass 0 and -1.
                sprites[6] = loadSprite(6, true, 16, 33);
                loadTableSprite(25, false);
                break;
            case 15:
                loadTableSprite(28, false);
                loadTableSprite(29, true);
                break;
            case 16:
                // Loads one part sprite per call; an id of -1 means the part has no sprite, but
                // that call still uses up a pass.
                if (loadIndex < partCount - 1) {
                    if (partSpriteIds[loadIndex] != -1) {
                        loadTableSprite(partSpriteIds[loadIndex], false);
                    }
                    loadStep--;
                    loadIndex++;
                    break;
                }
                loadIndex = 0;
                break;
            case 17:
                loadIndex = 0;
                loadTableSprite(26, false);
                loadTableSprite(43, false);
                break;
            case 18:
                loadTableSprite(27, true);
                break;
            case 19:
                loadTableSprite(42, false);
                break;
            case 20:
                {
                    // The car's menu sprite id comes from column 1 of its carMenuSprites row, and
                    // sprite 17 is loaded alongside it.
                    byte car = selectedConfig[0];
                    int spriteId;
                    loadTableSprite(spriteId = carMenuSprites[car][1], false);
                    loadTableSprite(17, false);
                    break;
                }
            case 21:
                loadTableSprite(40, false);
                break;
            case 22:
                Resources.close();
                break;
            case 23:
                {
                    Resources.open("/1");
                    break;
                }
            case 24:
                {
                    int entry = 3;
                    // Entry 3 of "/1" starts with four bytes for categoryBase[1] to [4] (index 0
                    // stays 0), followed by nine part records.
                    Resources.openEntry(3);
                    categoryBase = new byte[5];
                    for (int i = 1; i < 5; i++) {
                        categoryBase[i] = (byte) Resources.readByte();
                    }
                    partPrices = new int[9];
                    partLevels = new int[9];
                    variantCounts = new byte[9];
                    variantValues = new int[9][];
                    variantLevels = new byte[9][];
                    variantStats = new byte[9][][];
                    for (int part = 0; part < 9; part++) {
                        // Each record gives a price short, a level byte and a variant count byte,
                        // then the value of variant 0 alone, so variant 0 keeps level 0 and
                        // all-zero stats; a count of 0 would make the write to
                        // variantValues[part][0] throw.
                        partPrices[part] = Resources.readShort();
                        partLevels[part] = Resources.readByte();
                        variantCounts[part] = (byte) Resources.readByte();
                        variantValues[part] = new int[variantCounts[part]];
                        variantStats[part] = new byte[variantCounts[part]][5];
                        variantLevels[part] = new byte[variantCounts[part]];
                        variantValues[part][0] = Resources.readShort();
                        for (int variant = 1; variant < variantCounts[part]; variant++) {
                            // For variants from 1 on, this short packs a 12-bit value under four
                            // sign bits, and is followed by a level byte, a byte for stat 0 and a
                            // short holding four 4-bit magnitudes.
                            int value = Resources.readShort();
                            variantValues[part][variant] = value & 0xfff;
                            variantLevels[part][variant] = (byte) Resources.readByte();
                            variantStats[part][variant][0] = (byte) Resources.readByte();
                            // the top 4 bits hold the sign of each of the four packed stats
                            int signs = value >> 12;
                            int packed = Resources.readShort();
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
                    byte maxVariants = 0;
                    // maxVariants ends as the largest variant count among the nine parts.
                    for (int i = 0; i < 9; i++) {
                        if (maxVariants < variantCounts[i]) {
                            maxVariants = variantCounts[i];
                        }
                    }
                    int max;
                    int max1;
                    Math.max(max1 = Math.max(max = Math.max(maxVariants, partCount), trackCount), 9);
                    // menuCursor restarts at 0 each time the menu data is loaded.
                    menuCursor = 0;
                    break;
                }
            case 26:
                Resources.close();
                break;
            case 27:
                {
                    // One slot per track; the inner arrays are sized by the entity count read in
                    // step 28.
                    curveData = new byte[trackCount][][];
                    entityData = new int[trackCount][][];
                    Resources.open("/2");
                    break;
                }
            case 28:
                for (int track = 0; track < trackCount; track++) {
                    // Each track record is the "/2" entry named by trackInfo[track][0]: a count
                    // byte, then that many entity records.
                    Resources.openEntry(trackInfo[track][0]);
                    int count = Resources.readByte();
                    curveData[track] = new byte[count][32];
                    entityData[track] = new int[count][10];
                    for (int i = 0; i < count; i++) {
                        // Values are read in file order into columns 0, 6, 7, 8, 1, 9, 2, 3, 4 and
                        // 5, so the column order differs from the byte order; changing either
                        // breaks the layout.
                        entityData[track][i][0] = Resources.readByte();
                        entityData[track][i][6] = Resources.readShort();
                        entityData[track][i][7] = Resources.readShort();
                        entityData[track][i][8] = Resources.readShort();
                        entityData[track][i][1] = Resources.readByte();
                        entityData[track][i][9] = Resources.readByte();
                        entityData[track][i][2] = Resources.readByte();
                        entityData[track][i][3] = Resources.readShort();
                        entityData[track][i][4] = Resources.readByte();
                        entityData[track][i][5] = Resources.readByte();
                        // After its 32 curve bytes, each entity has two blocks that are skipped: a
                        // count byte times 5 bytes, then a short point count times 2 bytes.
                        Resources.read(curveData[track][i], 0, 32);
                        Resources.skip(Resources.readByte() * 5);
                        int pointCount;
                        Resources.skip((pointCount = Resources.readShort()) << 1);
                        // For types 2, 3 and 4, columns 6 to 8 are scaled by 1000, so a stored 12
                        // becomes 12000; other types keep the raw shorts.
                        if (entityData[track][i][0] == 3 || entityData[track][i][0] == 4 || entityData[track][i][0] == 2) {
                            entityData[track][i][6] *= 1000;
                            entityData[track][i][7] *= 1000;
                            entityData[track][i][8] *= 1000;
                        }
                    }
                }
                break;
            case 29:
                Resources.close();
                break;
            case 30:
                {
                    Resources.open("/7");
                    // Sounds 0, 7, 9 and 18 come from "/7", and the archive is closed within the
                    // same step.
                    Resources.loadSound(0);
                    Resources.loadSound(7);
                    Resources.loadSound(9);
                    Resources.loadSound(18);
                    Resources.close();
                    break;
                }
            case 31:
                // Sound 0 starts on the last working step, just before enterMenu; unloadMenu
                // unloads it again.
                Resources.playSound(0, 0);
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
        // loader must run again before anything reads them; menuUnloaded records that state.
        offscreenImage = null;
        offscreenGraphics = null;
        // Slot 41 is the only sprite table entry kept across the switch to the race.
        for (int i = 0; i < 45; i++) {
            if (i != 41) {
                sprites[i] = null;
            }
        }
        titleSprite = null;
        logoSprite = null;
        menuTextSprite = null;
        Resources.unloadSound(0);
        categoryBase = null;
        partPrices = null;
        partLevels = null;
        variantCounts = null;
        variantValues = null;
        variantLevels = null;
        variantStats = null;
        categorySums = null;
        partSlots = null;
        selectedVariants = null;
        curveData = null;
        entityData = null;
        partValues = null;
        Resources.releaseCache();
        if (menuAnimSprites != null) {
            for (int i = 0; i < menuAnimSprites.length; i++) {
                // Each animated menu sprite has build() called before its slot is cleared, and the
                // array itself is dropped afterwards.
                menuAnimSprites[i].build();
                menuAnimSprites[i] = null;
            }
            menuAnimSprites = null;
        }
        messageText = null;
        menuUnloaded = true;
    }

    /**
     * Runs one step of loading a race; returns true once every step is done.
     */
    private static boolean loadRaceStep() {
        // Steps 1 to 27 run in order; 21 and 24 only advance, and 28 returns before advancing, so
        // later calls keep returning true. Steps 14 and 19 repeat by lowering loadStep, and step
        // 18 skips 19 for a car with no rider.
        switch (loadStep) {
            case 1:
                {
                    initResources();
                    // Flags for table ids 0 to 44 are set in steps 11 to 13 and read by step 14 to
                    // choose which sprites to load.
                    spriteLoaded = new boolean[45];
                    Resources.open("/3");
                    Resources.loadText(1, textVariant);
                    raceResults = new int[5][3];
                    break;
                }
            case 2:
                {
                    Resources.open("/7");
                    // The sound picked by selectedConfig[3] starts playing at once, while the
                    // other race sounds are still loading.
                    Resources.loadSound(1 + selectedConfig[3]);
                    Resources.loadSound(5);
                    Resources.loadSound(6);
                    Resources.loadSound(7);
                    Resources.playSound(1 + selectedConfig[3], 0);
                    Resources.loadSound(8);
                    Resources.loadSound(9);
                    break;
                }
            case 3:
                // The thirteen-entry arrays hold one value more than the twelve-entry ones, and
                // each row of frontActors and backActors holds at most ten actors.
                nodeIndex = new int[12];
                laneLeft = new int[13];
                laneRight = new int[13];
                rankPoints = new int[13];
                rankTimes = new int[12];
                rankNames = new int[12];
                rankScores = new int[12];
                pathX = new int[13];
                pathWidth = new int[12];
                clipLeft = new int[13];
                clipWidth = new int[13];
                frontCounts = new short[12];
                frontActors = new BallPhysics[12][10];
                backCounts = new short[12];
                backActors = new BallPhysics[12][10];
                edgeLeft = new int[13];
                edgeY = new int[13];
                edgeWidth = new int[13];
                break;
            case 4:
                // A custom track loads row customTrackIndex with 0 as the second argument;
                // otherwise the selected row is loaded with selectedConfig[2].
                if (customTrack) {
                    loadTrack(trackInfo[customTrackIndex][0], 0);
                    break;
                }
                loadTrack(trackInfo[selectedConfig[1]][0], selectedConfig[2]);
                break;
            case 5:
                {
                    Resources.open("/4");
                    // levelParams must be filled by step 4: index 1 names the horizon sprite, 2
                    // the texture image, and 4, 5 and 6 feed the line building in step 7.
                    horizonSprite = loadSprite(levelParams[1], true, 0, -1);
                    // 1024 ints hold the 64x16 texture copied in step 7; decorImages gets one slot
                    // per line width.
                    Game.pixelBuffer = new int[1024];
                    Game.decorImages = new Image[361];
                    loadIndex = 0;
                    break;
                }
            case 6:
                textureImage = Resources.loadImage(levelParams[2]);
                loadIndex = 0;
                break;
            case 7:
                {
                    // builds one textured, fogged line image for each road width from 60 to 1500
                    readPixels(textureImage, Game.pixelBuffer, 0, 64, 0, 0, 64, 16);
                    // Once its pixels are copied, the texture image is released and collected
                    // before 361 images are created.
                    textureImage = null;
                    System.gc();
                    int[] pixelBuffer = Game.pixelBuffer;
                    Image[] decorImages = Game.decorImages;
                    int farFog = Game.farFogColor;
                    int nearFog = Game.nearFogColor;
                    int nearLimit = levelParams[5];
                    int farLimit = levelParams[6];
                    int textureScale = levelParams[4];
                    int farEdge = farLimit;
                    int nearEdge = nearLimit;
                    int nearColor = nearFog;
                    int farColor = farFog;
                    int maxWidth = 1500;
                    int minWidth = 60;
                    Image[] images = decorImages;
                    int[] texture = pixelBuffer;
                    int firstIndex = 0;
                    int imageIndex = 0;
                    // Widths 60 to 1500 in steps of 4 give exactly 361 images, filling decorImages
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
                        int depth;
                        int scaledDepth;
                        // The row is 256000 / width, scaled by 15 / levelParams[4] and taken mod
                        // 16: width 120 gives 2133, and with a scale of 15 that is row 2133 % 16 =
                        // 5.
                        int textureRow = (scaledDepth = (depth = 256000 / width) * 15 / textureScale) % 16;
                        int[] lineBuffer = Game.lineBuffer;
                        int lineFade = fade;
                        int lineFogColor = fogColor;
                        int rows = 1;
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
                                    int nextPixel;
                                    pixel = blendColor(nextPixel = source[(position >> 8) + 1], pixel, position & 0xff);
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
                decorOffsets = new short[361];
                // Entry i is the width of line i divided by layerCount: i = 10 is width 100, which
                // gives 25 when layerCount is 4; layerCount must not be 0.
                for (int i = 0; i < 361; i++) {
                    if (Game.decorImages[i] != null) {
                        decorOffsets[i] = (short) (Game.decorImages[i].getWidth() / layerCount);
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
                    Resources.close();
                    Graphics graphics;
                    (graphics = (frameImage = Image.createImage(267, 43)).getGraphics()).getDisplayColor(16711935);
                    // The panel is drawn over a solid fill of the key colour, so any pixel it
                    // leaves uncovered keeps the key.
                    graphics.setColor(16711935);
                    graphics.fillRect(0, 0, 267, 43);
                    Hud.drawPanel(graphics, 0, 0, 267, 43);
                    int[] pixels = new int[11481];
                    readPixels(frameImage, pixels, 0, 267, 0, 0, 267, 43);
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
                resetRace(false);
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
                break;
            case 13:
                {
                    // In special mode the player always uses setupCar(10) and the opponent sprite
                    // 9; otherwise the car comes from carRaceSprites. Rider sprite 6 is flagged
                    // only when the car has a rider.
                    Game.playerCar = new BallPhysics(0);
                    if (specialMode) {
                        Game.playerSpriteIndex = setupCar(10, Game.playerCar);
                        enemySpriteIndex = 9;
                        spriteLoaded[9] = true;
                    } else {
                        Game.playerSpriteIndex = setupCar(carRaceSprites[selectedConfig[0]][0], Game.playerCar);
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
                        int slot = 0;
                        (enemyActor = new BallPhysics(1)).copyFrom(Game.playerCar);
                        enemyActor.stats[9] /= 2;
                    }
                    System.gc();
                    loadIndex = 0;
                    // "/5" stays open through every repeat of step 14.
                    Resources.open("/5");
                    break;
                }
            case 14:
                panelSprite = new Sprite();
                panelSprite = loadSprite(24, true, 0, -1);
                // Each pass skips unflagged ids and loads the next flagged one; when none remain,
                // loadIndex is reset and the archive closed.
                while (loadIndex < 45 && !spriteLoaded[loadIndex]) {
                    loadIndex++;
                }
                if (loadIndex < 45) {
                    loadTableSprite(loadIndex, false);
                    loadIndex++;
                    loadStep--;
                    break;
                }
                loadIndex = 0;
                Resources.close();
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
                sprites[3].createModules(0, 0, -1, -1);
                sprites[3].build();
                sprites[5].createModules(0, 0, -1, -1);
                sprites[5].build();
                sprites[4].createModules(0, 0, -1, -1);
                sprites[4].build();
                break;
            case 16:
                sprites[21].createModules(0, 0, -1, -1);
                sprites[21].build();
                sprites[44].createModules(0, 0, -1, -1);
                sprites[44].build();
                // Sprite 22 gets modules for each of its palettes; the others get palette 0 only.
                for (int i = 0; i < sprites[22].paletteCount; i++) {
                    sprites[22].createModules(i, 0, -1, -1);
                }
                sprites[22].build();
                sprites[23].createModules(0, 0, -1, -1);
                sprites[23].build();
                break;
            case 17:
                // The BallPhysics fields now reference the same Sprite objects as the table.
                trackSprite = sprites[21];
                trackDecorSprite = sprites[44];
                BallPhysics.bodySprite = sprites[Game.playerSpriteIndex];
                BallPhysics.smokeSprite = sprites[3];
                BallPhysics.sparkSprite = sprites[5];
                BallPhysics.glowSprite = sprites[4];
                break;
            case 18:
                if (gameMode != 2 && gameMode != 3) {
                    // In special mode the opponent uses enemySpriteIndex and its own variant
                    // count; otherwise it uses the player's sprite and count.
                    int spriteIndex = specialMode ? enemySpriteIndex : Game.playerSpriteIndex;
                    int variants = specialMode ? enemyActor.variantCount : Game.playerCar.variantCount;
                    int variant = Resources.random(0, variants);
                    // the opponent never gets the same variant as before
                    if (!specialMode) {
                        // Outside special mode the roll is compared with the player's body
                        // palette, column 0 of the car's carPalettes row: with 4 variants, a roll
                        // of 3 against palette 3 becomes 0.
                        if (variant == carPalettes[selectedConfig[0]][0]) {
                            variant = (variant + 1) % variants;
                        }
                    } else {
                        if (lastEnemyVariant == variant) {
                            variant = (variant + 1) % variants;
                        }
                        lastEnemyVariant = variant;
                    }
                    sprites[spriteIndex].selectVariant(variant);
                    int slot = 0;
                    short riderAnimation = Game.playerCar.noRider ? (short) 0 : specialMode ? (short) 0 : Game.playerCar.stats[10];
                    Sprite sprite = sprites[spriteIndex];
                    boolean noRider = Game.playerCar.noRider;
                    // Actor slot 0 shows frame 0 of animation 2 with flag 4; slot 1 shows frame 0
                    // of animation 1, with the rider from sprite 6 added unless the car has no
                    // rider.
                    setActorAnimation(0, spriteIndex, sprite.animFrame(2, 0), -1, -1, 4);
                    Sprite sprite2 = sprites[spriteIndex];
                    boolean noRider2 = Game.playerCar.noRider;
                    int frame = sprite2.animFrame(1, 0);
                    if (Game.playerCar.noRider) {
                        setActorAnimation(1, spriteIndex, frame, -1, -1, 1);
                    } else {
                        sprites[6].currentPalette = 0;
                        setActorAnimation(1, spriteIndex, frame, 6, sprites[6].animFrame(riderAnimation, 0), 1);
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
                    byte palette = carPalettes[specialMode ? (byte) 6 : selectedConfig[0]][1];
                    short animation;
                    // Pass 0 prepares animation stats[10] and pass 1 stats[11]; only the modules
                    // those frames use are created, in the rider palette, column 1 of the car's
                    // carPalettes row (row 6 in special mode).
                    if (loadIndex == 0) {
                        animation = Game.playerCar.stats[10];
                    } else {
                        animation = Game.playerCar.stats[11];
                    }
                    for (int i = 0; i < rider.animFrameCount(animation); i++) {
                        int frame = rider.animFrame(animation, i);
                        for (int m = 0; m < rider.frameModuleCount(frame); m++) {
                            int module = rider.frameModule(frame, m);
                            rider.createModules(palette, module, module, -1);
                        }
                    }
                    if (++loadIndex < 2) {
                        loadStep--;
                        break;
                    }
                    // After both passes the rider is built and handed to BallPhysics.riderSprite;
                    // clearing sprites[6] leaves that field as the reference the race uses.
                    rider.build();
                    rider.currentPalette = palette;
                    BallPhysics.riderSprite = rider;
                    sprites[6] = null;
                    break;
                }
            case 20:
                {
                    Sprite body = sprites[Game.playerSpriteIndex];
                    // The body palette is column 0 of the same carPalettes row; applyPalette then
                    // gets module 14 for sprite 16 outside special mode, and module 10 otherwise.
                    byte palette = carPalettes[specialMode ? (byte) 6 : selectedConfig[0]][0];
                    body.currentPalette = palette;
                    body.createModules(palette, 0, -1, -1);
                    body.build();
                    if (specialMode) {
                        sprites[enemySpriteIndex].build();
                    }
                    int module = !specialMode && Game.playerSpriteIndex == 16 ? 14 : 10;
                    sprites[Game.playerSpriteIndex].applyPalette(module, palette);
                    break;
                }
            case 22:
                System.gc();
                break;
            case 23:
                // Actor slot 5 gets frame 1 of sprite 4 with flag 4 before the race is reset with
                // true.
                setActorAnimation(5, 4, 1, -1, -1, 4);
                resetRace(true);
                break;
            case 25:
                {
                    BallPhysics playerCar = Game.playerCar;
                    int[] upgradeTable = Game.upgradeTable;
                    BallPhysics car = playerCar;
                    // The four upgrades pass through applyUpgrade at level 1 and the engine level
                    // at level 3, all reading the shared upgradeTable.
                    for (int i = 0; i < 4; i++) {
                        car.upgrades[i] = applyUpgrade(car.upgrades[i], 1, upgradeTable);
                    }
                    car.engineLevel = applyUpgrade(car.engineLevel, 3, upgradeTable);
                    break;
                }
            case 26:
                {
                    (statusImage = Image.createImage(138, 22)).getGraphics();
                    // One-entry value and offset arrays go with the 138x22 status image, and
                    // updateStatus fills them.
                    statusValues = new int[1];
                    statusOffsets = new int[1];
                    updateStatus();
                    break;
                }
            case 27:
                // spriteLoaded is freed here; no later step reads it.
                spriteLoaded = null;
                Hud.reset();
                break;
            case 28:
                return true;
            default:
                break;
        }
        loadStep++;
        return false;
    }
}
