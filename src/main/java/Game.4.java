/*
 * Reads one level's track, colour, decor, group, path and hit tables from resource pack "/2" into
 * static fields, and loads sprites and per-entry data over several calls. loadLevel reads the
 * level record in one pass and must read every field in file order, because all tables share one
 * stream position. refreshSprites later uses the decor slot tables from that load to build or mark
 * sprites. runLoadStep is a step counter that does one slice of the load per call, repeating a
 * step until its per-entry loop ends. blendColor is a stand-alone per-channel colour mix.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class Game extends Canvas implements Runnable 
{
    /**
     * Column 2 of each row is the sprite slot loaded in load step 10; that step reads only the
     * first entryCount - 1 rows.
     */
    static final int[][] entryTable;
    /**
     * Sizes every per-entry array allocated in load step 0 and bounds the per-entry loops in
     * runLoadStep.
     */
    private static int entryCount;
    static int frameDelta2;
    public static MenuScreen input;
    static int currentScreen;
    static int gameMode;
    static boolean finished;
    private static int[] fontIds;
    
    /**
     * Indexed by slot number; loadSprite also uses the slot number as the resource entry id.
     */
    static Sprite[] sprites;

    /**
     * This and frameImages are reallocated on every level load with decorEnd + 10 rows.
     */
    private static byte[][] frameData;
    private static Image[][] frameImages;

    /**
     * Current step of runLoadStep; looping steps set it back by one so the shared increment lands
     * on the same step again.
     */
    private static int introFrame;
    /**
     * Position within the current looping load step; each step that loops resets it before or
     * after use.
     */
    private static int loadIndex;
    
    /**
     * Seven values: indices 0 and 1 are read early in the level record, indices 2 to 6 after
     * fogStart.
     */
    private static int[] levelParams;
    private static int baseX;
    private static int baseY;
    private static int depthA;
    private static int depthB;
    private static int bgColor;
    private static int farColor;
    private static int fadeFrom;
    private static int fadeTo;
    private static int borderColor;
    private static int fogStart;
    private static int rumbleColorA;
    private static int highlightColor;
    static int lookAhead;
    static int mapHeight;
    private static int markerColorA;
    private static int groundColor;
    private static int accentColor;
    private static int glowColor;
    /**
     * Decoded from one packed byte together with layerMask; must be non-zero because stepSize
     * divides by it.
     */
    private static byte layerCount;
    /**
     * Equal to 2 * lookAhead / layerCount, computed in loadLevel.
     */
    static int stepSize;
    /**
     * Number of set bits among the low layerCount bits of layerMask.
     */
    private static int activeLayers;
    private static int layerMask;
    /**
     * Length of curvature, heights, segmentFlags and lightFlags, which are parallel per-segment
     * arrays.
     */
    static int segmentCount;
    static int[] curvature;
    static int[] heights;
    static byte[] segmentFlags;
    private static boolean fullLayout;

    private static int groupCount;
    private static byte[] groupSizes2;
    /**
     * Each part is a short array whose element 0 is the part type read from the file.
     */
    private static short[][][] groupParts;
    /**
     * Each entry, when present, holds 2 * boundsSize shorts; entries whose size byte is 0 stay
     * null.
     */
    static short[][] groupBounds;
    
    private static int pathCount;
    private static int[] pathIds;
    /**
     * Two packed ARGB colours per path.
     */
    private static int[][] pathPoints;
    private static byte[] pathFlags;
    
    /**
     * This and frameIdsB are indexed by decor slot and hold null where the file marks a slot as
     * 255.
     */
    static short[][] frameIdsA;
    static short[][] frameIdsB;
    /**
     * This and frameOffsetY are parallel to frameIdsA and frameIdsB.
     */
    static int[] frameOffsetX;
    static int[] frameOffsetY;

    private static int hitCount2;
    /**
     * Parallel to hitIds; lightY values of the form 0x4xxx index into this array with their low 11
     * bits.
     */
    static byte[] hitTypes;
    static short[] hitIds;
    
    /**
     * Sized from the level header, but loadLevel later indexes it by segment, so it must hold at
     * least segmentCount entries.
     */
    static short[] lightY;
    static byte[] lightFlags;

    private static int hudX;
    private static int colorPhase;
    private static int colorPhaseB;
    private static int colorPhaseC;
    private static int paletteSize;
    /**
     * palette, decorShift and decorSpread are parallel and are null when the level has no entries.
     */
    private static int[] palette;
    private static short[] decorShift;
    private static short[] decorSpread;
    
    private static int lineColorA;
    private static int lineColorB;
    private static int altLineColorA;
    private static int altLineColorB;

    private static int fogTint;
    private static int coordA;
    private static int coordB;
    private static int coordC;
    private static int blendColorA;
    private static int blendColorB;
    
    private static int[] colorR;
    private static int[] colorG;
    private static int[] colorB;
    
    static int[] comboCounts;
    static byte[] currentState;
    
    private static int[][] masks;
    
    static int[][] pageTiles;
    private static byte[] pageFrames;
    static short[][] carSpecs;
    /**
     * Filled only by refreshSprites when called with false.
     */
    private static boolean[] spriteLoaded;

    // Colours in the level data are stored as three bytes (R, G, B).
    private static void loadLevel(int levelIndex, int tileStart) {
            // Reads the level header list, then the selected level's parameters, colours and
            // tables, then the segment tables of the chosen track, all from one sequential stream;
            // skip counts must match the file layout exactly.
            try
            {
                   // Opens the pack and moves to entry levelIndex; the stream stays open until
                   // close at the end of the method.
                   SoundBank.openPack("/2");
                    SoundBank.selectEntry(levelIndex);
                    // Number of sub-entries; only the one at position tileStart is kept, the
                    // others are read and skipped so the stream advances past them.
                    int levelCount = SoundBank.readByte();
                    int trackIndex = 0;

                    for (int arraySize = 0; arraySize < levelCount; arraySize++) {
                           SoundBank.skip(7);
                           
                           // The kept sub-entry supplies trackIndex, which selects which segment
                           // table is loaded further down.
                           if (arraySize == tileStart) {
                                   trackIndex = SoundBank.readByte();
                           } else {
                                   SoundBank.readByte();
                           }

                           SoundBank.skip(38);
                           // Skips a counted block of five-byte records, whose count is read from
                           // the stream first.
                           SoundBank.skip(SoundBank.readByte() * 5);
                           
                           int arrayLen = SoundBank.readShort();

                           if (arraySize == tileStart) {
                                   lightY = new short[arrayLen];

                                   for (int arrayPos = 0; arrayPos < arrayLen; arrayPos++) {
                                           short environmentId = (short) SoundBank.readShort();
                                           lightY[arrayPos] = environmentId;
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
                   baseX = 0 + SoundBank.readByte();
                   // The stored byte is offset by -20, so a stored 20 gives baseY 0.
                   baseY = -20 + SoundBank.readByte();
                   depthA = SoundBank.readByte();
                   depthB = SoundBank.readByte();
                   
                   // Both branches read the same six bytes so the stream stays aligned; when
                   // finished is set the read colours are replaced by fixed values.
                   if (!finished) {
                           bgColor = ((0xff) << 24) | (((int) SoundBank.readByte()) << 16) | ((((int) SoundBank.readByte()) & 0xFF) << 8) | (((int) SoundBank.readByte()) & 0xFF);
                           farColor = ((0xff) << 24) | (((int) SoundBank.readByte()) << 16) | ((((int) SoundBank.readByte()) & 0xFF) << 8) | (((int) SoundBank.readByte()) & 0xFF);
                   } else {
                           bgColor = ((0xff) << 24) | (((int) SoundBank.readByte()) << 16) | ((((int) SoundBank.readByte()) & 0xFF) << 8) | (((int) SoundBank.readByte()) & 0xFF);
                           farColor = ((0xff) << 24) | (((int) SoundBank.readByte()) << 16) | ((((int) SoundBank.readByte()) & 0xFF) << 8) | (((int) SoundBank.readByte()) & 0xFF);
                           bgColor = -15641727;
                           farColor = -15241299;
                   }

                   fadeFrom = ((0xff) << 24) | (((int) SoundBank.readByte()) << 16) | ((((int) SoundBank.readByte()) & 0xFF) << 8) | (((int) SoundBank.readByte()) & 0xFF);
                   fadeTo = ((0xff) << 24) | (((int) SoundBank.readByte()) << 16) | ((((int) SoundBank.readByte()) & 0xFF) << 8) | (((int) SoundBank.readByte()) & 0xFF);
                   borderColor = ((0xff) << 24) | (((int) SoundBank.readByte()) << 16) | ((((int) SoundBank.readByte()) & 0xFF) << 8) | (((int) SoundBank.readByte()) & 0xFF);
                   fogStart = SoundBank.readShort();
                   levelParams[2] = SoundBank.readByte();
                   levelParams[3] = SoundBank.readByte();
                   levelParams[4] = SoundBank.readShort();
                   levelParams[5] = SoundBank.readShort();
                   levelParams[6] = SoundBank.readShort();
                   rumbleColorA = ((0xff) << 24) | (((int) SoundBank.readByte()) << 16) | ((((int) SoundBank.readByte()) & 0xFF) << 8) | (((int) SoundBank.readByte()) & 0xFF);
                   highlightColor = ((0xff) << 24) | (((int) SoundBank.readByte()) << 16) | ((((int) SoundBank.readByte()) & 0xFF) << 8) | (((int) SoundBank.readByte()) & 0xFF);
                   // Three bytes read only to advance the stream.
                   SoundBank.readByte();
                   SoundBank.readByte();
                   SoundBank.readByte();
                   lookAhead = SoundBank.readShort();
                   mapHeight = SoundBank.readShort();
                   markerColorA = ((0xff) << 24) | (((int) SoundBank.readByte()) << 16) | ((((int) SoundBank.readByte()) & 0xFF) << 8) | (((int) SoundBank.readByte()) & 0xFF);
                   groundColor = ((0xff) << 24) | (((int) SoundBank.readByte()) << 16) | ((((int) SoundBank.readByte()) & 0xFF) << 8) | (((int) SoundBank.readByte()) & 0xFF);
                   // layer count in bits 4-6, layer mask in the low 4 bits
                   byte layerData = (byte) SoundBank.readByte();
                   layerCount = (byte) ((layerData & 0x70) >> 4);
                   layerMask = (byte) (layerData & 0xF);
                   // Example: lookAhead 300 and layerCount 3 give 600 / 3 = 200; a layerCount of 0
                   // makes this division throw, which the outer catch turns into a return with the
                   // remaining fields unread.
                   stepSize = (lookAhead << 1) / layerCount;
                   // Counts set bits of layerMask below layerCount; for a packed byte 0x35,
                   // layerCount is 3, layerMask is 5 (bits 0 and 2), so activeLayers ends at 2.
                   activeLayers = 0;

                    for (int trackPosition = 0; trackPosition < layerCount; trackPosition++) {
                           if (((layerMask >> trackPosition) & 1) == 1) {
                                   activeLayers++;
                           }
                   }

                   accentColor = ((0xff) << 24) | (((int) SoundBank.readByte()) << 16) | ((((int) SoundBank.readByte()) & 0xFF) << 8) | (((int) SoundBank.readByte()) & 0xFF);
                   glowColor = ((0xff) << 24) | (((int) SoundBank.readByte()) << 16) | ((((int) SoundBank.readByte()) & 0xFF) << 8) | (((int) SoundBank.readByte()) & 0xFF);
                   // One byte read only to advance the stream.
                   SoundBank.readByte();
                   lineColorA = ((0xff) << 24) | (((int) SoundBank.readByte()) << 16) | ((((int) SoundBank.readByte()) & 0xFF) << 8) | (((int) SoundBank.readByte()) & 0xFF);
                   lineColorB = ((0xff) << 24) | (((int) SoundBank.readByte()) << 16) | ((((int) SoundBank.readByte()) & 0xFF) << 8) | (((int) SoundBank.readByte()) & 0xFF);
                   altLineColorA = ((0xff) << 24) | (((int) SoundBank.readByte()) << 16) | ((((int) SoundBank.readByte()) & 0xFF) << 8) | (((int) SoundBank.readByte()) & 0xFF);
                   altLineColorB = ((0xff) << 24) | (((int) SoundBank.readByte()) << 16) | ((((int) SoundBank.readByte()) & 0xFF) << 8) | (((int) SoundBank.readByte()) & 0xFF);
                   fogTint = ((0xff) << 24) | (((int) SoundBank.readByte()) << 16) | ((((int) SoundBank.readByte()) & 0xFF) << 8) | (((int) SoundBank.readByte()) & 0xFF);
                   coordC = SoundBank.readShort();
                   coordB = SoundBank.readShort();
                   coordA = SoundBank.readShort();
                   blendColorA = ((0xff) << 24) | (((int) SoundBank.readByte()) << 16) | ((((int) SoundBank.readByte()) & 0xFF) << 8) | (((int) SoundBank.readByte()) & 0xFF);
                   blendColorB = ((0xff) << 24) | (((int) SoundBank.readByte()) << 16) | ((((int) SoundBank.readByte()) & 0xFF) << 8) | (((int) SoundBank.readByte()) & 0xFF);
                   hudX = SoundBank.readShort();
                   colorPhase = SoundBank.readByte();
                   colorPhaseB = SoundBank.readByte();
                   colorPhaseC = SoundBank.readByte();

                    // A count of 0 reads no records and clears the three decor arrays.
                    if ((paletteSize = SoundBank.readByte()) != 0) {
                           palette = new int[paletteSize];
                           decorShift = new short[paletteSize];
                           decorSpread = new short[paletteSize];
                           
                           for (int decorCount = 0; decorCount < paletteSize; decorCount++) {
                                   palette[decorCount] = ((0xff) << 24) | (((int) SoundBank.readByte()) << 16) | ((((int) SoundBank.readByte()) & 0xFF) << 8) | (((int) SoundBank.readByte()) & 0xFF);
                                   decorShift[decorCount] = (short) SoundBank.readShort();
                                   decorSpread[decorCount] = (short) SoundBank.readShort();
                           }
                   } else {
                           palette = null;
                           decorShift = null;
                           decorSpread = null;
                   }

                   int decorEnd;
                   
                    // decorEnd is still used after this block to size frameImages and frameData,
                    // so a count of 0 or less gives them 10 rows; the frameIdsA and frameIdsB
                    // arrays from an earlier load are then kept.
                    if ((decorEnd = SoundBank.readShort()) > 0) {
                           frameOffsetX = new int[decorEnd];
                           frameOffsetY = new int[decorEnd];
                           frameIdsA = new short[decorEnd][];
                           frameIdsB = new short[decorEnd][];
                           
                           for (int segmentPos = 0; segmentPos < decorEnd; segmentPos++) {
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
                                           frameIdsA[segmentPos] = new short[2];
                                           frameIdsA[segmentPos][0] = (short) decorA;
                                           frameIdsA[segmentPos][1] = (short) decorB;
                                   }

                                   if (decorC >= 0 && decorD >= 0) {
                                           frameIdsB[segmentPos] = new short[3];
                                           frameIdsB[segmentPos][0] = (short) decorC;
                                           frameIdsB[segmentPos][1] = (short) decorD;
                                           // Third element always starts at 0 here.
                                           frameIdsB[segmentPos][2] = (short) ( 0 );
                                   }

                                   frameOffsetX[segmentPos] = SoundBank.readShort();
                                   frameOffsetY[segmentPos] = SoundBank.readShort();
                           }
                   }

                    // Each group: an optional bounds block, a part count, then parts whose field
                    // count depends on the type byte.
                    if ((groupCount = SoundBank.readShort()) > 0) {
                           groupSizes2 = new byte[groupCount];
                           groupParts = new short[groupCount][][];
                           groupBounds = new short[groupCount][];
                           
                           for (int itemIndex = 0; itemIndex < groupCount; itemIndex++) {
                                   int boundsSize;
                                   
                                   if ((boundsSize = SoundBank.readByte()) > 0) {
                                           // boundsSize counts pairs, so 2 * boundsSize shorts
                                           // follow.
                                           groupBounds[itemIndex] = new short[boundsSize << 1];

                                           for (int boundsIndex = 0; boundsIndex < groupBounds[itemIndex].length; boundsIndex++) {
                                                   groupBounds[itemIndex][boundsIndex] = (short) SoundBank.readShort();
                                           }
                                   }

                                   groupSizes2[itemIndex] = (byte) SoundBank.readByte();
                                   groupParts[itemIndex] = new short[groupSizes2[itemIndex]][];

                                   for (int partIndex = 0; partIndex < groupSizes2[itemIndex]; partIndex++) {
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
                           pathIds = new int[pathCount];
                           pathFlags = new byte[pathCount];
                           pathPoints = new int[pathCount][2];
                           
                           for (int pathIndex = 0; pathIndex < pathCount; pathIndex++) {
                                   pathIds[pathIndex] = SoundBank.readShort();
                                   pathFlags[pathIndex] = (byte) SoundBank.readByte();

                                   for (int pathPos = 0; pathPos < 2; pathPos++) {
                                           // Three bytes per colour, with alpha forced to 0xFF as
                                           // for all colours in this method.
                                           pathPoints[pathIndex][pathPos] = ((0xff) << 24) | (((int) SoundBank.readByte()) << 16) | ((((int) SoundBank.readByte()) & 0xFF) << 8) | (((int) SoundBank.readByte()) & 0xFF);
                                   }
                           }
                   }

                   if ((hitCount2 = SoundBank.readShort()) > 0) {
                           hitTypes = new byte[hitCount2];
                           hitIds = new short[hitCount2];
                           
                           for (int hitCount = 0; hitCount < hitCount2; hitCount++) {
                                   hitTypes[hitCount] = (byte) SoundBank.readByte();
                                   hitIds[hitCount] = (short) SoundBank.readShort();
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
                    for (int segmentIndex = 0; segmentIndex < trackIndex; segmentIndex++) {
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
                           int sectionSize;
                           int curvatureVal;
                           
                           // Bits 11 to 15 hold a 5-bit two's-complement value; 0xF800 gives 31,
                           // which becomes -1.
                           if ((curvatureVal = (sectionSize = SoundBank.readShort()) >> 11 & 0x1f) > 15) {
                                   curvatureVal -= 32;
                           }

                           // Scales the value by 2048 / 360 with integer division truncating
                           // toward zero: -1 gives -2048 / 360 = -5, and 3 gives 6144 / 360 = 17.
                           curvature[sectionIndex] = (curvatureVal << 11) / 360;
                           int heightVal;
                           
                           // Same signed 5-bit decoding as curvature, from bits 6 to 10.
                           if ((heightVal = (sectionSize >> 6) & 0x1f) > 15) {
                                   heightVal -= 32;
                           }

                           heights[sectionIndex] = (heightVal << 11) / 360;
                           // Low six bits of the same short.
                           segmentFlags[sectionIndex] = (byte) (sectionSize & 0x3f);
                   }

                   // One short per segment; it fills only entries of lightY still 0 from the
                   // header, so non-zero header values take priority.
                   for (int featureIndex = 0; featureIndex < segmentCount; featureIndex++) {
                           short featureData = (short) SoundBank.readShort();

                           if (lightY[featureIndex] == 0) {
                                   lightY[featureIndex] = featureData;
                           }

                           // A top nibble of 4 marks a hit reference: the low 11 bits index
                           // hitTypes, whose unsigned value indexes frameIdsA; for 0x4003,
                           // hitTypes[3] selects the decor slot.
                           if ((lightY[featureIndex] & 0xf000) == 0x4000) {
                                   int hitTrigger = hitTypes[lightY[featureIndex] & 0x7ff] & 255;
                                   short triggerType = frameIdsA[hitTrigger][1];

                                   // In game mode 5, hit references whose decor slot's second id
                                   // is not 1 are cleared to 0.
                                   if (gameMode == 5 && triggerType != 1) {
                                           lightY[featureIndex] = 0;
                                   }
                           }
                   }

                   lightFlags = new byte[segmentCount];
                   
                    for (int flagIndex = 0; flagIndex < segmentCount; flagIndex++) {
                           lightFlags[flagIndex] = (byte) SoundBank.readByte();
                   }

                   // Ten rows beyond decorEnd, matching the index + 10 slot that refreshSprites
                   // passes to buildSprite.
                   frameImages = new Image[decorEnd + 10][];
                   frameData = new byte[decorEnd + 10][];

                    // fullLayout is false only in game modes 2, 3 and 5.
                    if (gameMode != 5 && gameMode != 2 && gameMode != 3) {
                           fullLayout = true;
                   } else {
                           fullLayout = false;
                   }

                    // Four entries per channel, all reset to the same fixed starting values on
                    // each load.
                    colorR = new int[4];
                   colorG = new int[4];
                   colorB = new int[4];
                   
                    for (int colorIndex = 0; colorIndex < 4; colorIndex++) {
                           colorR[colorIndex] = 400;
                           colorG[colorIndex] = 158;
                           colorB[colorIndex] = 0;
                   }

                    // Closed only on success; an exception skips this call.
                    SoundBank.close();
                    return;
            } catch (Exception e) {
                   return;
            }
    }

    /**
     * With freeZero true builds a sprite for every decor slot that has an id pair, then builds and
     * releases frame data or drops sprites; with false it only marks the referenced sprite ids in
     * spriteLoaded.
     */
    private static void refreshSprites(boolean freeZero) {
        for (int index = 0; index < frameIdsA.length; index++) {
            if (frameIdsA[index] != null) {
                short spriteIdA = frameIdsA[index][0];
                short spriteIdB = frameIdsA[index][1];
                // Decor slot index is built into slot index + 10, passing the slot's two ids with
                // -1, -1 and 4.
                if (freeZero) {
                    buildSprite(index + 10, spriteIdA, spriteIdB, -1, -1, 4);
                }
                else {
                    // Only marking happens in this mode; no sprite is built or released.
                    spriteLoaded[spriteIdA] = true;
                }
                short spriteIdC;
                if (frameIdsB[index] != null && (spriteIdC = frameIdsB[index][0]) >= 0 && !freeZero) {
                    spriteLoaded[spriteIdC] = true;
                }
            }
        }
        // Second pass over the same slots, run only after every decor sprite from the first loop
        // is built.
        if (freeZero) {
            for (int index2 = 0; index2 < frameIdsA.length; index2++) {
                if (frameIdsA[index2] != null) {
                    short spriteIdD;
                    // Sprite 18 is kept with frame 0 built and its raw data released; every other
                    // referenced sprite slot is cleared so its memory can be reclaimed.
                    if ((spriteIdD = frameIdsA[index2][0]) == 18) {
                        sprites[18].buildFrame(0, 3, -1, -1);
                        sprites[18].releaseData();
                        if (spriteIdD == 100) {
                            sprites[18].applyPalette((int[]) null, 0, 0, -1);
                        }
                    }
                    else {
                        sprites[spriteIdD] = null;
                    }
                }
                Sprite sprite;
                // The frameIdsB sprite is touched only if it still has frames; it gets frame 0
                // built and its raw data released.
                if (frameIdsB[index2] != null && (sprite = sprites[frameIdsB[index2][0]]).frames != null) {
                    sprite.buildFrame(0, 0, -1, -1);
                    sprite.releaseData();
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
     * depth and component.
     */
    private static Sprite createSprite(int resourceId, boolean freeZero, int depth, int component) {
        Sprite sprite = new Sprite();
        byte[] rawData = SoundBank.readEntry(resourceId);
        sprite.load(rawData, 0, depth, component);
        // When freeZero is set, every frame is built up front and the raw data released, so the
        // sprite no longer holds its source bytes.
        if (freeZero) {
            for (int frameIdx = 0; frameIdx < sprite.frameCount; frameIdx++) {
                sprite.buildFrame(frameIdx, depth, component, - 1);
            }
            sprite.releaseData();
        }
        return sprite;
    }

    /**
     * The slot number doubles as the resource entry id; frames are built later unless freeZero is
     * set.
     */
    private static void loadSprite(int slotIndex, boolean freeZero) {
        sprites[slotIndex] = createSprite(slotIndex, freeZero, 0, - 1);
    }

    // Performs one step of the loading sequence; returns true once everything is loaded.
    private static boolean runLoadStep() {
        // Runs before every step, so each call starts by collecting garbage and freeing sound 0.
        System.gc();
        SoundBank.stopSound(0);
        SoundBank.releaseSound(0);
        // Steps not listed fall to default and only advance introFrame, giving a call that does no
        // loading.
        switch (introFrame) {
            case 0: {
                // Allocates all per-entry arrays once, before any step fills them.
                masks = new int[entryCount][9];
                pageTiles = new int[entryCount][];
                pageFrames = new byte[entryCount];
                carSpecs = new short[entryCount][4];
                currentState = new byte[9];
                comboCounts = new int[5];
                fontIds = new int[entryCount];
                // Pack "/6" stays open across the calls of step 1 and is closed when that loop
                // ends.
                SoundBank.openPack("/6");
                loadIndex = 0;
                break;
            }
            case 1: {
                if (loadIndex < entryCount) {
                    loadFontData(loadIndex);
                    // Setting introFrame one below its step makes the shared increment return to
                    // step 1, so one entry loads per call; with entryCount 3 the fourth call
                    // closes the pack.
                    introFrame = 1 - 1;
                    ++loadIndex;
                    break;
                }
                SoundBank.close();
                break;
            }
            case 3: {
                if (loadIndex < entryCount) {
                    // A stored -1 means this entry has no sprite to load.
                    if (pageFrames[loadIndex] != - 1) {
                        loadSprite(pageFrames[loadIndex], false);
                    }
                    introFrame = 3 - 1;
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
                // Loads entryCount - 1 sprites, one per call, by repeating step 10.
                if (loadIndex < entryCount - 1) {
                    loadSprite(entryTable[loadIndex][2], false);
                    ++loadIndex;
                    introFrame = 10 - 1;
                    break;
                }
                loadIndex = 0;
                break;
            }
            case 12: {
                // Returns without incrementing introFrame, so later calls keep returning true.
                return true;
            }
            default:
                break;
        }
        // Shared advance for every step that did not return; looping steps above rely on it to
        // repeat themselves.
        ++introFrame;
        return false;
    }
}
