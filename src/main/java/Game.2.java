/*
 * Runs the game as an MIDP canvas whose state lives entirely in static fields, shared by the input
 * handlers, the state machine, the stat logic and the drawing helpers. Key events are mapped to
 * twenty key slots whose sign tells held from released, and setState records each move between
 * numbered states. initGame must run once before anything else, since it allocates the arrays the
 * other methods use. computeStats and applyStat turn per-slot choices into 12-bit fixed-point
 * modifiers. The drawing helpers clip fills and triangles to a 480x320 screen, pre-scale sprite
 * frames into image sets, and render numbers through a shared byte buffer.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game extends Canvas implements Runnable {

    static final int[] LETTER_CODES = {78, 79, 82};
    /**
     * Filled by initGame with the 19 consecutive values 213 to 231, so entry i holds i + 213.
     */
    private static int[] highIds = new int[19];
    /**
     * Number of rows in slotChoices; it must be set before initGame, which sizes that array with
     * it.
     */
    private static int slotCount;
    /**
     * Must already be allocated when initGame runs, which fills entry i with i + 46.
     */
    private static int[] lowIds;
    static Graphics g;
    static byte[] keyFlags;
    /**
     * Per key index from keyIndex: 0 is idle, 1 means pressed, and the negated value marks a
     * release, so the sign tells held from released.
     */
    private static byte[] keyStates;
    static int modeValue;
    static int modeParam;
    static int state;
    static int previousState;
    /**
     * Target for goToNextState, stored by setStateWithNext.
     */
    private static int nextState;
    private static byte stateTimer;
    static boolean stateChanged;
    private static boolean repaintNeeded;
    private static int selectedIndex;
    static boolean progressFlag;
    private static boolean initialized;
    static int[] slotValues;
    static boolean firstStart;
    static boolean inputEnabled;
    static boolean[] slotFlags;
    private static int[] slotTimers;
    static byte[] stageFlags;
    private static boolean loadPending;
    static boolean firstFrame;
    static int[] records;
    static boolean freshGame;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    static int score;
    static byte[][] gridTypes;
    static int[][] gridValues;
    static int elapsed;
    static int counter;
    static Sprite[] sprites;
    /**
     * A 20000-int scratch array shared with Sprite.pixelBuffer; buildScaledFrames reads a rendered
     * frame into it, so the frame's width times height must fit.
     */
    private static int[] frameBuffer;
    /**
     * For each scaled set, an x,y offset pair per step, at positions 2*step and 2*step+1.
     */
    private static byte[][] scaledOffsets;
    private static Image[][] scaledImages;
    static Sprite[] overlaySprites;
    private static boolean dataLoaded;
    private static int listScroll;
    private static int listCursor;
    private static int eventTimer;
    private static boolean eventActive;
    /**
     * Indexed by slot (0 to 8), then by the choice made in that slot, then by stat (0 to 4).
     */
    static byte[][][] statTable;
    static byte[] statMultipliers;
    static int[] currentStats;
    static byte[][] slotChoices;
    static byte[] activeChoices;
    static short[][] valueTable;
    /**
     * Scratch for drawNumber; the text is right-aligned in it, between numberStart and numberEnd.
     */
    private static byte[] numberBuffer;
    private static int numberStart;
    private static int numberEnd;
    private static String message;
    private static boolean bonusActive;
    private static boolean inputLocked;
    private static int bonusTime;
    private static int bonusCount;

    protected void keyPressed(int keyCode) {
        if (state == 28 || state == 31) {
            pointerReleased(0, 0);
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
        if (keyStates[key] > 0) {
            return;
        }
        // any other key still held is marked as released
        for (int i = 0; i < 20; i++) {
            if (keyStates[i] > 0 && key != i) {
                byte states[] = keyStates;
                states[i] = (byte) -states[i];
            }
        }
        keyStates[key] = 1;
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
        if (keyStates[key] > 0) {
            byte states[] = keyStates;
            states[key] = (byte) -states[key];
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
            keyStates[i] = 0;
            keyFlags[i] = 0;
        }

    }

    /**
     * Every change stores the old state in previousState, restarts stateTimer and raises
     * stateChanged and repaintNeeded. Entering state 12 or 42 also rewinds the list cursor and
     * scroll.
     */
    private static void setState(int newState) {
        previousState = state;
        state = newState;
        stateTimer = 0;
        stateChanged = true;
        repaintNeeded = true;
        if (state == 12 || state == 42) {
            listCursor = 0;
            listScroll = 0;
        }
    }

    /**
     * Enters a state now and remembers the one that goToNextState will enter later.
     */
    static void setStateWithNext(int newState, int followingState) {
        setState(newState);
        nextState = followingState;
    }

    private static void goToNextState() {
        setState(nextState);
    }

    /**
     * Because setState overwrites previousState, calling this twice toggles between the same two
     * states instead of going further back.
     */
    private static void goToPreviousState() {
        setState(previousState);
    }

    /**
     * Order matters here: stageFlags and slotChoices are allocated before resetProgress, which
     * clears them. slotCount and lowIds must be set up before this runs.
     */
    private static void initGame() {
        ModelTable.current = null;
        dataLoaded = false;
        loadPending = false;
        firstFrame = true;
        sprites = new Sprite[45];
        overlaySprites = new Sprite[2];
        // The same array is handed to Sprite, so both read and write one buffer.
        Sprite.pixelBuffer = frameBuffer = new int[20000];
        stageFlags = new byte[4];
        slotChoices = new byte[slotCount][9];
        records = new int[14];
        slotValues = new int[10];
        slotFlags = new boolean[10];
        slotTimers = new int[10];
        firstStart = true;
        for (int i = 0; i < lowIds.length; i++) {
            lowIds[i] = i + 46;
        }

        for (int i = 0; i < highIds.length; i++) {
            highIds[i] = i + 213;
        }

        currentStats = new int[5];
        selectedIndex = -1;
        Resources.configure(23, 100);
        inputEnabled = true;
        soundEnabled = true;
        vibrationEnabled = true;
        gridTypes = new byte[6][5];
        gridValues = new int[6][5];
        resetProgress();
        initialized = true;
    }

    private static void resetProgress() {
        elapsed = 0;
        bonusTime = 0;
        bonusCount = 0;
        counter = 0;
        score = 0;
        progressFlag = false;
        stageFlags[1] = 0;
        stageFlags[2] = 0;
        stageFlags[0] = 0;
        stageFlags[3] = 0;
        bonusActive = false;
        // Clears all nine choices of every slot.
        for (int slot = 0; slot < slotCount; slot++) {
            for (int i = 0; i < 9; i++) {
                slotChoices[slot][i] = 0;
            }
        }
        freshGame = true;
        eventTimer = 0;
        eventActive = false;
        message = null;
    }

    /**
     * For each of the five stats, sums the table entry picked by each of the nine choices and then
     * scales the total. Each choices[slot] must be a valid index into statTable[slot].
     */
    static void computeStats(int[] stats, byte[] choices) {
        for (int i = 0; i < 5; i++) {
            stats[i] = 0;
        }

        for (int slot = 0; slot < 9; slot++) {
            for (int i = 0; i < 5; i++) {
                stats[i] += statTable[slot][choices[slot]][i];
            }
        }

        // each total is scaled by its percentage multiplier into 12-bit fixed point
        for (int i = 0; i < 5; i++) {
            // Example: a total of 10 with multiplier 50 gives 500, which shifts to 2048000 and
            // divides by 100 to 20480, that is 5.0 in 12-bit fixed point.
            stats[i] = (stats[i] * statMultipliers[i] << 12) / 100;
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
     * Copies the nine choices of one slot into activeChoices, which must hold at least nine
     * entries.
     */
    static void loadSlot(int slot) {
        for (int i = 0; i < 9; i++) {
            activeChoices[i] = slotChoices[slot][i];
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
        sprites[sprite].getBounds(bounds, frame, 0, 0, 0);
        int left = bounds[0];
        int top = bounds[1];
        int width = bounds[2] - left;
        int height = bounds[3] - top;
        // With an overlay, the overlay's bounds are shifted by the main frame's top-left corner,
        // and the box grows to cover both.
        if (overlaySprite >= 0) {
            sprites[overlaySprite].getBounds(bounds, overlayFrame, 0, 0, 0);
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
        graphics.getDisplayColor(16711935);
        // magenta background is treated as transparent
        graphics.setColor(16711935);
        graphics.fillRect(0, 0, width / 2, height);
        graphics.fillRect(width / 2, 0, width / 2, height);
        if (overlaySprite >= 0) {
            sprites[overlaySprite].drawCells(graphics, overlayFrame, -left + offsetX, -top + offsetY, 0);
        }
        sprites[sprite].drawCells(graphics, frame, -left, -top, 0);
        // The rendered pixels are copied into frameBuffer with a scanline of width, so width times
        // height must fit in its 20000 entries.
        readPixels(image, frameBuffer, 0, width, 0, 0, width, height);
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
            // Offsets come from bounds as it stands after the union step, scaled the same way, and
            // are stored as bytes.
            offsets[step << 1] = (byte) (bounds[0] * scale >> 12);
            offsets[(step << 1) + 1] = (byte) (bounds[1] * scale >> 12);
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
                    int pixel = frameBuffer[sourceX + sourceY * width];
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
        scaledImages[index] = images;
        System.gc();
    }

    /**
     * Picks the step image for a 12-bit progress (4096 means full size), draws it shifted by its
     * stored offset pair, and returns the chosen step. Example with 4 steps: progress 4096 gives
     * 16383 >> 12 = 3, and 1024 gives 4095 >> 12 = 0. Progress must be above 0, since 0 yields
     * step -1.
     */
    static int drawScaledFrame(int index, int progress, int x, int y, int transform) {
        Image images[] = scaledImages[index];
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
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.transforms[transform], drawX, drawY, 0);
        return step;
    }

    /**
     * Fills only where the current clip meets the 480x320 screen. It returns early when the clip
     * lies wholly off screen, takes the clip's left and top edges when they are past 0, and trims
     * the far edges to the clip.
     */
    static void fillInClip(int x, int y, int width, int height) {
        int clipX = g.getClipX();
        int clipRight = clipX + g.getClipWidth();
        int clipY = g.getClipY();
        int clipBottom = clipY + g.getClipHeight();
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
        g.fillRect(x, y, width / 2 + 1, height);
        g.fillRect(x + width / 2, y, width / 2, height);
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
        g.fillRect(x, y, width / 2 + 1, height);
        g.fillRect(x + width / 2, y, width / 2, height);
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
        if (y1 >= 0 && y2 >= 0 && y3 >= 0 &&
                y1 <= 320 && y2 <= 320 && y3 <= 320 &&
                x1 >= 0 && x2 >= 0 && x3 >= 0 &&
                x1 <= 480 && x2 <= 480 && x3 <= 480) {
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
            g.fillTriangle(x1, y1, x2, y2, x3, y3);
            return;
        }
        int dx = x1 <= x2 ? x2 - x1 : x1 - x2;
        int dy = y1 <= y2 ? y2 - y1 : y1 - y2;
        int step = 0;
        int offsetX = 0;
        // When vertices 1 and 2 coincide there is no edge to walk, so a single line is drawn.
        if (dx == 0 && dy == 0) {
            g.drawLine(x1, y1, x3, y3);
            return;
        }
        if (dx > dy) {
            for (step = 0; step <= dx; step++) {
                offsetX = x1 < x2 ? step : -step;
                int offsetY = x1 < x2 ? step * (y1 - y2) / (x1 - x2) : -step * (y1 - y2) / (x1 - x2);
                g.drawLine(offsetX + x1, y1 + offsetY, x3, y3);
            }

        } else {
            for (step = 0; step <= dy; step++) {
                offsetX = y1 < y2 ? step * (x1 - x2) / (y1 - y2) : -step * (x1 - x2) / (y1 - y2);
                int offsetY = y1 < y2 ? step : -step;
                g.drawLine(x1 + offsetX, y1 + offsetY, x3, y3);
            }

        }
    }

    /**
     * Writes the decimal form of value at the end of numberBuffer, optionally with text taken from
     * Resources, and draws it with drawText.
     */
    private static int drawNumber(int value, int textId, int unused, int x, int y, int anchor, int color) {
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
            byte suffix[] = Resources.getText(textId);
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
            byte prefix[] = Resources.getText(textId);
            int length = prefix.length;
            pos -= length;
            System.arraycopy(prefix, 0, numberBuffer, pos + 1, length);
        }
        if (negative != 0 && pos >= 0) {
            numberBuffer[pos--] = 45;
        }
        numberStart = pos + 1;
        numberEnd = numberBuffer.length;
        // rangeStart and rangeEnd bound the drawing to the written part of the buffer; they are
        // reset to -1 afterwards.
        Sprite.rangeStart = numberStart;
        Sprite.rangeEnd = numberEnd;
        drawText(numberBuffer, x, y, anchor, color);
        Sprite.rangeStart = -1;
        Sprite.rangeEnd = -1;
        // The returned width is Sprite.textWidth as it stands after drawText.
        return Sprite.textWidth;
    }
}
