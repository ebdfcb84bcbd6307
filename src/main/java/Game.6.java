/*
 * Runs one race on a canvas whose state lives entirely in static fields: track geometry, projected
 * road buffers, actors, HUD values and a screen shake. Each tick, updateRace moves the player, the
 * enemy and the pooled actors and resolves their collisions. It then works out the player's place
 * by race mode (pageIndex) and derives the camera and background-layer values from the player's
 * segment. paintHud draws the overlay through the shared graphics object, reading the same player
 * car, spawnTable and score fields. requestShake stores a shake that updateRace plays out through
 * moveOrigin. releaseResources2 drops the per-race data once the race is over.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game extends Canvas implements Runnable {
    /**
     * Shared drawing target for every paint helper here; its current translation is mirrored in
     * originOffsetX and originOffsetY, so it must only be translated through moveOrigin.
     */
    static Graphics graphics;
    static byte[] sharedBytes;
    public static SoundPlayerThread camera;
    static int levelNumber;
    static boolean resetFlag;
    static boolean needsRepaint;
    static boolean redrawPending;
    static Sprite overlaySprite;
    static Sprite resultBoxSprite;
    static Sprite medalSprite;
    static byte[] configBytes;
    static int pageIndex;
    /**
     * Per-level thresholds. Entries 0 to 2 fill the three result rows and the kill target; mode 2
     * also reads entry 3 minus playerPlace.
     */
    private static int[] spawnTable;
    static boolean isPaused;
    static boolean soundEnabled;
    static int totalScore;
    private static int lastScore;
    private static boolean scoreFlash;
    private static long flashStart;
    private static int lastKeyAction;
    static int dirtyFlags2;
    static int gaugeValue;
    private static int gaugeTarget;
    private static int gaugePrevious;
    private static int gearIndex;
    private static int cameraAngle;
    private static int prevAngle;
    static Sprite[] sprites;
    private static Sprite cursorSpriteAlt;
    private static byte[][] imageData;
    private static Image[][] imageFrames;
    private static Image cachedImage;
    private static int[] layerOffsets;
    private static int[] layerWidths;
    static Sprite[] textSprites;
    static Sprite cursorSprite;
    private static Sprite clockSprite;
    private static int kills;
    static int originX;
    private static int viewCurveAngle;
    private static int viewPitch;
    private static int viewSegment;
    private static int viewSegmentOffset;
    private static int viewLateral;
    private static int viewRoll;
    private static int viewDistance;
    static int curveSum;
    static int heightSum;
    static int horizonY;
    private static int[] segmentLookup;
    private static Sprite carSprite;
    private static int baseX;
    private static int farLayerY;
    private static int backgroundScrollX;
    private static int baseY;
    private static int nearLayerY;
    private static int depthA;
    private static int depthB;
    private static int bobOffset;
    private static int bgColor;
    private static Image[] decor;
    private static short[] decorOffsets;
    static int segmentCount;
    static int[] curvature;
    static int[] heights;
    static byte[] segmentFlags;
    static int ballCount;
    private static byte[] segmentTypes;
    private static short[][][] propShapes;
    static short[][] propTable;
    private static int[] bgIds;
    private static int[][] bgPositions;
    private static byte[] bgFlags;
    static short[][] sideObjects;
    static short[][] sideObjectOffsets;
    static int[] objectPositions;
    static int[] objectSegments;
    static byte[] objectTypes;
    static short[] objectWidths;
    static short[] objectHeights;
    static byte[] objectFlags;
    private static int[] projectionTable;
    static int[] roadScreenX;
    static int[] roadScreenY;
    static int[] roadScreenW;
    static int[] roadScale;
    static int[] roadClipY;
    static int[] roadSegmentIndex;
    private static int[] stripeX;
    private static int[] stripeY;
    private static int[] stripeW;
    private static int[] stripeColor;
    private static short[] spriteIds;
    private static BallPhysics[][] carsBySegment;
    private static short[] spriteCounts;
    private static BallPhysics[][] carsByDepth;
    private static int[] depthOrder;
    private static int[] depthX;
    private static int[] depthY;
    private static int[] laneOffsets;
    private static short[] laneIds;
    private static short[] laneTypes;
    private static int[] sortKeys;
    private static int[] sortIndices;
    private static int[] sortBuffer;
    static BallPhysics playerCar;
    static BallPhysics enemyActor;
    static BallPhysics[] actorPool;
    static int playerPlace;
    static int carCount;
    private static String message;
    private static int messageTimer;
    static long bonusTicks;
    private static int idleTicks;
    private static int introTimer;
    private static int ghostOffset;
    static int maxHits;
    static int frameCounter;
    static boolean loaded;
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
     * Three rows of six column colours for paintSpeedBars: row 0 fills up to the current value,
     * row 1 spans previous to current, and row 2 spans target to current.
     */
    private static int[][] gaugeColors;
    static int backgroundDist;

    /**
     * Drops every per-race reference so the arrays and images can be reclaimed, clearing inner
     * arrays before their outer array, and releases the race's sound groups. The sound group
     * released first depends on configBytes[3], so configBytes and sprites must still be set when
     * this runs; most other arrays are null-checked, so a second call finds little left to clear.
     */
    private static void releaseResources2() {
        segmentLookup = null;
        // Playback on channel 0 is stopped and the channel reset before the sound groups behind it
        // are released.
        SoundBank.stopPlayback(0);
        SoundBank.resetChannel(0);
        SoundBank.releaseGroup(1 + configBytes[3]);
        SoundBank.releaseGroup(5);
        SoundBank.releaseGroup(6);
        SoundBank.releaseGroup(7);
        projectionTable = null;
        roadScreenX = null;
        roadScreenY = null;
        roadScreenW = null;
        roadScale = null;
        roadClipY = null;
        roadSegmentIndex = null;
        stripeX = null;
        stripeY = null;
        stripeW = null;
        stripeColor = null;
        spriteIds = null;
        spriteCounts = null;
        if (carsBySegment != null) {
            for (int i = 0; i < carsBySegment.length; i++) {
                carsBySegment[i] = null;
            }
            carsBySegment = null;
        }
        if (carsByDepth != null) {
            for (int i = 0; i < carsByDepth.length; i++) {
                carsByDepth[i] = null;
            }
            carsByDepth = null;
        }
        depthOrder = null;
        depthX = null;
        depthY = null;
        carSprite = null;
        curvature = null;
        heights = null;
        segmentFlags = null;
        laneOffsets = null;
        laneIds = null;
        laneTypes = null;
        objectPositions = null;
        objectSegments = null;
        decorOffsets = null;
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
        objectHeights = null;
        objectFlags = null;
        if (decor != null) {
            if (decor != null) {
                for (int i = 0; i < decor.length; i++) {
                    decor[i] = null;
                }

            }
            decor = null;
        }
        segmentTypes = null;
        propTable = null;
        if (propShapes != null) {
            for (int i = 0; i < propShapes.length; i++) {
                if (propShapes[i] != null) {
                    for (int k = 0; k < propShapes[i].length; k++) {
                        propShapes[i][k] = null;
                    }
                    propShapes[i] = null;
                }
            }
            propShapes = null;
        }
        sortKeys = null;
        sortIndices = null;
        sortBuffer = null;
        // The BallPhysics projection arrays are static and parallel the road screen buffers above,
        // so both are cleared together.
        BallPhysics.projectedX = null;
        BallPhysics.projectedY = null;
        BallPhysics.projectedScale = null;
        BallPhysics.projectedWidth = null;
        BallPhysics.projectedClip = null;
        cursorSprite = null;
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
        layerOffsets = null;
        layerWidths = null;
        if (imageData != null) {
            for (int i = 0; i < imageData.length; i++) {
                imageData[i] = null;
            }
            imageData = null;
        }
        if (imageFrames != null) {
            for (int i = 0; i < imageFrames.length; i++) {
                imageFrames[i] = null;
            }
            imageFrames = null;
        }
        cachedImage = null;
        SoundBank.clearCache();
        // sprite 41 stays loaded between races
        for (int i = 0; i < 45; i++) {
            if (i != 41) {
                sprites[i] = null;
            }
        }
        bgIds = null;
        bgFlags = null;
        bgPositions = null;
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
            cursorSprite.drawCells(graphics, 4, 240, 160, 0);
        }
        setClipRect(0, 0, 480, 320);
        // Modes 2 and 3 raise a different set of dirty bits from the other modes.
        if (pageIndex == 3 || pageIndex == 2) {
            dirtyFlags2 |= 0x138c8;
        } else {
            dirtyFlags2 |= 0x100f8;
        }
        textSprites[1].charSpacing = 0;
        if (pageIndex != 3 && pageIndex != 2) {
            drawText("/", 1, 74, 21, 3);
        }
        sprites[23].drawCells(graphics, 0, 238, 14, 0);
        drawText(new StringBuffer().append("/").append(maxHits).toString(), 1, 232, 14, 6);
        // The lap value is clamped to the range 1 to maxHits before it is drawn: lap 0 shows 1,
        // and lap 5 with maxHits 3 shows 3.
        int lives = Math.max(playerCar.lap, 1);
        graphics.setColor(bgColor);
        lives = Math.min(lives, maxHits);
        drawText(new StringBuffer().append("").append(lives).toString(), 1, 232, 14, 10);
        // (x & 8) ^ x is x with bit 8 removed, so the and clears only that bit: 0x1c gives 0x14
        // and then 0x1c & 0x14 = 0x14. The same pattern clears single bits further down.
        dirtyFlags2 &= (dirtyFlags2 & 8) ^ dirtyFlags2;
        if (playerCar.raceState != -1 || idleTicks > 4) {
            if (pageIndex != 2 && pageIndex != 1) {
                // position marker on the track minimap
                int dotX = 2 * (playerCar.segment * (MiniMap.path.length - 2 >> 1) / (segmentCount - 1));
                // At dotX 0 there is no earlier pair, so the trailing dot and the narrowed clip
                // are skipped; the red marker is still drawn.
                if (dotX > 0) {
                    graphics.fillRect(210 + MiniMap.path[dotX - 2], 3 + MiniMap.path[dotX - 1], 2, 2);
                    setClipRect(210 + MiniMap.path[dotX] - 3, 3 + MiniMap.path[dotX - 1] - 3, 9, 6);
                }
                resetClip();
                graphics.setColor(16711680);
                // The current pair is marked with a red 3 by 3 square, after which the colour goes
                // back to bgColor for the text that follows.
                graphics.fillRect(210 + MiniMap.path[dotX], 3 + MiniMap.path[dotX + 1], 3, 3);
                graphics.setColor(bgColor);
            }
        }
        // This condition reduces to pageIndex being neither 2 nor 3, because modes 4 and 1 already
        // satisfy its first half.
        if (pageIndex != 3 && pageIndex != 2 || pageIndex == 4 || pageIndex == 1) {
            // Places are zero-based in the fields and one-based here; cell place - 1 is drawn, so
            // playerPlace 0 shows cell 0. Mode 4 shows the enemy-derived backgroundDist instead.
            int place = pageIndex == 4 ? backgroundDist + 1 : playerPlace + 1;
            clockSprite.drawCells(graphics, place - 1, 44, 5, 0);
            dirtyFlags2 &= (dirtyFlags2 & 0x10) ^ dirtyFlags2;
        }
        if (pageIndex != 3 && pageIndex != 2 || pageIndex == 4 || pageIndex == 1) {
            int lapsRemaining = ballCount;
            drawText(new StringBuffer().append("").append(lapsRemaining + 1).toString(),
                    1, 84, 18, 20);
            dirtyFlags2 &= (dirtyFlags2 & 0x20) ^ dirtyFlags2;
        }
        // Any change of totalScore starts a flash timed in 400 ms phases. Phases 0 and 2 use
        // colour 2, phase 1 uses colour 0, and phase 3 restores colour 0 and ends the flash. For
        // example, 900 ms after the change falls in phase 2.
        if (lastScore != totalScore) {
            lastScore = totalScore;
            scoreFlash = true;
        }
        if (scoreFlash) {
            if (flashStart == 0) {
                flashStart = System.currentTimeMillis();
            }
            long timeDiff = System.currentTimeMillis() - flashStart;
            if (timeDiff / 400 == 0 || timeDiff / 400 == 2) {
                textSprites[1].setColorIndex(2);
            } else if (timeDiff / 400 == 1) {
                textSprites[1].setColorIndex(0);
            } else if (timeDiff / 400 == 3) {
                textSprites[1].setColorIndex(0);
                flashStart = 0;
                scoreFlash = false;
            }
        }
        drawNumberText(totalScore, -1, 0, 1, 477, 14, 10);
        textSprites[1].setColorIndex(0);
        // The module is placed just left of the drawn score using its measured width; a score of
        // 120 measures 5 + 7 + 14 + 14 = 40, which puts it at x 437.
        sprites[18].drawModule(graphics, 1, 0, 477 - measureNumberWidth(totalScore), 22, 0);
        dirtyFlags2 = dirtyFlags2 & ((dirtyFlags2 & 0x40) ^ dirtyFlags2);
        dirtyFlags2 = dirtyFlags2 & ((dirtyFlags2 & 0x200) ^ dirtyFlags2);
        dirtyFlags2 = dirtyFlags2 & ((dirtyFlags2 & 0x400) ^ dirtyFlags2);
        // actionCooldown counts down once per paint while a key action is held, except for no
        // action (-1) and the three listed action codes.
        if (lastKeyAction != -1 && lastKeyAction != 94 && lastKeyAction != 92 && lastKeyAction != 97) {
            actionCooldown--;
        }
        if (playerCar.raceState != -1 || pageIndex == 4) {
            if ((dirtyFlags2 & 0x800) != 0) {
                dirtyFlags2 &= (dirtyFlags2 & 0x800) ^ dirtyFlags2;
            }
            if ((dirtyFlags2 & 0x1000) != 0 || (pageIndex == 4 && playerCar.raceState != -1)) {
                textSprites[0].setColorIndex(1);
                drawText(formatLong((long) carCount, 11), 0, 47, 55, 36);
            }
            // In mode 2 a message stays up for messageTimer paints, one tick taken per frame.
            if (pageIndex == 2 && message != null && messageTimer > 0) {
                drawText(message, 0, 240, 120, 17);
                messageTimer--;
            }
        }
        String text = "";
        // Speed is fixed point with 12 fraction bits, scaled by 3.6 or 2.237 depending on
        // soundEnabled, which also chooses label cell 8 or 9. A speed of 40960 (10.0) shows 36 or
        // 22.
        int speedValue = playerCar.speed;
        if (speedValue == 0) {
            speedValue = 0;
        } else if (soundEnabled) {
            speedValue = speedValue * 36 / 10 >> 12;
        } else {
            speedValue = speedValue * 2237 / 1000 >> 12;
        }
        text = new StringBuffer().append(text).append(speedValue).toString();
        drawText(text, 1, 240, 39, 24);
        clockSprite.drawCells(graphics, soundEnabled ? 8 : 9, 240, 38, 0);
        // The angle used this frame becomes the starting point that updateCameraAngle eases from
        // next time.
        prevAngle = cameraAngle;
        resetClip();
        paintSpeedBars();
        if (playerCar.raceState != -1) {
            if (pageIndex == 3 || pageIndex == 4) {
                sprites[23].drawCells(graphics, 1, 10, 55, 0);
            } else if (pageIndex == 2) {
                sprites[23].drawCells(graphics, 3, 10, 55, 0);
            } else if (pageIndex == 1) {
                sprites[23].drawCells(graphics, 4, 10, 55, 0);
                // Mode 1 shows the kill count against the first threshold, using text entry 108 as
                // its label.
                int killsRequired = spawnTable[0];
                int currentKills = kills;
                textSprites[0].setColorIndex(0);
                drawText(new StringBuffer().append(SoundBank.getText(108)).append(" ").append(currentKills).append("/").append(killsRequired).toString(), 0, 47, 55, 36);
            }
        }
        if (levelNumber == 49) {
            resetClip();
        }
        // Three on-screen buttons, each drawn with its pressed cell (1, 5, 7) or released cell (0,
        // 4, 6) according to MenuScreen's button state.
        if (cursorSpriteAlt != null) {
            if (MenuScreen.isButtonPressed(5)) {
                cursorSpriteAlt.drawCells(graphics, 1, 360, 247, 0);
            } else {
                cursorSpriteAlt.drawCells(graphics, 0, 360, 247, 0);
            }
            if (MenuScreen.isButtonPressed(8)) {
                cursorSpriteAlt.drawCells(graphics, 5, 60, 263, 0);
            } else {
                cursorSpriteAlt.drawCells(graphics, 4, 60, 263, 0);
            }
            if (MenuScreen.isButtonPressed(13)) {
                cursorSpriteAlt.drawCells(graphics, 7, 5, -3, 0);
            } else {
                cursorSpriteAlt.drawCells(graphics, 6, 5, -3, 0);
            }
        }
        // Once raceState is -1, three result rows are drawn 66 px apart, at y 84, 150 and 216.
        // Mode 2 lists the thresholds in reverse order, modes 3 and 4 list them in order, and
        // modes 1 and 6 prefix text 108. In any other mode, line stays empty.
        if (playerCar.raceState == -1) {
            // results panel with the three target rows
            GarageScreen.drawFilledPanel(graphics, 100, 32, 280, 225);
            textSprites[0].setColorIndex(0);
            drawSprite2(68, 0, 240, 41, 3);
            int rowY = 84;
            String line = "";
            for (int row = 0; row < 3; ++row) {
                if (pageIndex == 1 || pageIndex == 6) {
                    line = new StringBuffer().append(SoundBank.getText(108)).append(" ").append(spawnTable[row + 0]).toString();
                } else {
                    int value;
                    if (pageIndex == 2) {
                        value = spawnTable[2 - row];
                        line = formatLong((long) value, 11);
                    } else if (pageIndex == 3 || pageIndex == 4 || pageIndex == 1) {
                        value = spawnTable[row + 0];
                        line = formatLong((long) value, 11);
                    }
                }
                textSprites[1].setColorIndex(0);
                drawText(line, 1, 263, rowY, 3);
                resultBoxSprite.drawCells(graphics, 0, 133, rowY, 0);
                medalSprite.drawCells(graphics, row + 8, 133, rowY, 0);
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
    private static void updateCameraAngle(int delta) {
        int startDist;
        int rockDistance;
        cameraAngle = 1024;
        startDist = playerCar.gearSpeeds[BallPhysics.gear - 1];
        rockDistance = playerCar.gearSpeeds[BallPhysics.gear];
        int rockPosition = (playerCar.speed - startDist << 9) / (rockDistance - startDist);
        if (rockPosition > 768) {
            rockPosition = 768;
        } else if (rockPosition < 0) {
            rockPosition = 0;
        }
        cameraAngle = cameraAngle + rockPosition;
        // While the speed is changing, the angle eases from prevAngle toward the new value by a
        // factor of delta * 5 / 4096, capped at 1 (a delta of 400 moves it about half way). Adding
        // frameCounter & 0x10 then alternates an extra 0 or 16 every 16 frames.
        if (playerCar.speed != playerCar.previousSpeed) {
            cameraAngle = prevAngle + (Math.min(Math.max(delta * 5, 0), 4096) * ((cameraAngle & 0x7ff) - prevAngle) >> 12);
            cameraAngle = cameraAngle + (frameCounter & 0x10);
        }
    }

    /**
     * Draws the vertical gauge as six one-pixel columns starting at y 255. Each value uses 4096 as
     * full scale, mapped to 82 px plus a 71 px base; for example, gaugeValue 2048 gives 41 + 71 =
     * 112, so the top of column 0 sits at y 208. Each later column is one pixel shorter, which
     * slants the top edge.
     */
    private static void paintSpeedBars() {
        cursorSprite.drawCells(graphics, 0, 9, 255, 0);
        int current = (gaugeValue * 82 >> 12) + 65 + 6;
        int target = (gaugeTarget * 82 >> 12) + 65 + 6;
        int previous = (gaugePrevious * 82 >> 12) + 65 + 6;
        for (int i = 0; i < 6; i++) {
            graphics.setColor(gaugeColors[0][i]);
            graphics.drawLine(i + 9, 255, i + 9, 320 - (current - i));
            // The previous and target spans are drawn only when those values differ from the
            // current one; otherwise they would cover the same pixels.
            if (gaugeValue != gaugePrevious) {
                graphics.setColor(gaugeColors[1][i]);
                graphics.drawLine(i + 9, 320 - (previous - i), i + 9, 320 - (current - i));
            }
            if (gaugeValue != gaugeTarget) {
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
        loaded = false;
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
                loaded = true;
            }
        }

        playerCar.updateControl(delta);
        playerCar.move(delta);
        if (pageIndex != 2 && pageIndex != 3) {
            enemyActor.updateAi(delta);
            enemyActor.move(delta);
        }
        for (int i = 0; i < actorPool.length; i++) {
            actorPool[i].update(delta);
        }
        // Actor collisions are applied only while the player has not finished, so a finished race
        // cannot be changed by later contacts.
        playerCar.collide();
        if (!playerCar.finished) {
            for (int i = 0; i < actorPool.length; i++) {
                if (actorPool[i].active) {
                    actorPool[i].applyCollision();
                }
            }
            if (pageIndex != 2 && pageIndex != 3 && enemyActor.active) {
                enemyActor.collide();
                enemyActor.applyCollision();
            }
        }
        if (!isPaused) {
            // Mode 5 uses two places: 0, or 1 when the active enemy's distance to the player is
            // above -100; an inactive enemy gives 0 if its progress is not positive.
            if (pageIndex == 5) {
                if (enemyActor.active) {
                    playerPlace = 0;
                    if (enemyActor.distanceTo(playerCar) > -100) {
                        playerPlace++;
                    }
                } else if (enemyActor.progress() <= 0) {
                    playerPlace = 0;
                } else {
                    playerPlace = 1;
                }
            } else if (pageIndex == 2) {
                // Mode 2 improves the place by one step per tick once carCount reaches the
                // threshold for the next place: place 3 needs spawnTable[0], and place 1 needs
                // spawnTable[2].
                if (playerPlace > 0 && carCount >= spawnTable[3 - playerPlace]) {
                    playerPlace--;
                    if (gearIndex != playerPlace) {
                        resetFlag = true;
                    }
                    if (playerPlace < 0) {
                        playerPlace = 0;
                    }
                }
            } else if (pageIndex == 3 || pageIndex == 4) {
                if (enemyActor != null) {
                    backgroundDist = enemyActor.rank;
                    if (enemyActor.active && enemyActor.distanceTo(playerCar) > -100) {
                        backgroundDist++;
                    }
                }

                // Modes 3 and 4 score carCount plus 1000 per bonus tick. A score of at least
                // spawnTable[2], or a finished player in mode 4, gives place 3; otherwise the
                // first threshold the score does not pass gives the place. With thresholds 100,
                // 200 and 300, a score of 150 gives place 1.
                if (pageIndex == 4 && playerCar.finished || carCount + bonusTicks * 1000L >= spawnTable[2]) {
                    playerPlace = 3;
                } else {
                    for (int l1 = 0; l1 < 3; l1++) {
                        int k1 = spawnTable[l1 + 0];
                        if (carCount + bonusTicks * 1000L <= k1) {
                            playerPlace = l1;
                            break;
                        }

                    }

                }
                if (gearIndex != playerPlace) {
                    resetFlag = true;
                }
            } else {
                // In other modes the place is the enemy's rank, plus one when the active enemy is
                // within the -100 distance.
                playerPlace = enemyActor.rank;
                if (enemyActor.active && enemyActor.distanceTo(playerCar) > -100) {
                    playerPlace++;
                }
            }
        }
        // gearIndex holds the place seen last tick. Outside modes 1 to 3, a change raises dirty
        // bit 0x10, which paintHud clears after redrawing the place cell.
        if (gearIndex != playerPlace) {
            if (pageIndex != 1 && pageIndex != 3 && pageIndex != 2) {
                dirtyFlags2 |= 0x10;
            }
            gearIndex = playerPlace;
        }
        horizonY = 194 + (bobOffset >> 1);
        viewRoll = 0;
        // The view distance eases toward the player's camera distance at delta * 5 / 4096 per
        // tick, capped to a full step.
        viewDistance = viewDistance
                + ((Math.min(Math.max(delta * 5, 0), 4096) * (playerCar.cameraDistance - viewDistance)) >> 12);
        viewSegment = playerCar.segment;
        // Segments are 1024 units long and the camera sits 700 + originX behind the player. An
        // offset of 300 with originX 0 gives -400, which wraps to 624 in the previous segment.
        viewSegmentOffset = playerCar.segmentOffset - (700 + originX);
        if (viewSegmentOffset < 0) {
            // the camera sits in the previous segment
            viewSegmentOffset += 1024;
            viewSegment--;
            if (viewSegment < 0) {
                viewSegment += segmentCount;
            }
            // The lateral camera position is taken from the player's, minus the curve's sideways
            // drift, read from cosTable at 512 minus the angle and masked to its 2048 entries. The
            // previous-segment case subtracts the drift of a whole segment plus the part travelled
            // in the current one.
            viewCurveAngle = -(curvature[playerCar.segment] * playerCar.segmentOffset) >> 10;
            viewLateral = playerCar.lateralPosition;
            viewLateral -= SoundBank.cosTable[512 - viewCurveAngle & 0x7ff] << 10 >> 12;
            viewLateral -= (SoundBank.cosTable[512 - (viewCurveAngle + curvature[playerCar.segment]) & 0x7ff] * playerCar.segmentOffset) >> 12;
        } else {
            viewCurveAngle = (curvature[playerCar.segment] * (1024 - playerCar.segmentOffset)) >> 10;
            viewLateral = playerCar.lateralPosition;
            viewLateral -= (SoundBank.cosTable[512 - viewCurveAngle & 0x7ff] * playerCar.segmentOffset) >> 12;
        }
        viewLateral = viewLateral;
        // The pitch eases toward the camera segment's height at delta * 3 / 4096, which is slower
        // than the distance easing.
        viewPitch = viewPitch + ((Math.min(Math.max(delta * 3, 0), 4096) * (heights[viewSegment] - viewPitch)) >> 12);
        // The background scroll is the accumulated curvature plus the share of the current segment
        // covered, divided by depthB, wrapped to 2048 steps and spread across the 480 px width.
        // depthA and depthB must not be zero.
        backgroundScrollX = 480 * ((curveSum + (curvature[playerCar.segment] * playerCar.segmentOffset >> 10) << 7) / depthB & 0x7ff) >> 11;
        int trackHeight = heightSum + (heights[playerCar.segment] * playerCar.segmentOffset >> 10);
        int farPitchOffset = ((SoundBank.cosTable[512 - viewPitch & 0x7ff] << 13) / depthA >> 12) + bobOffset;
        int nearPitchOffset = ((SoundBank.cosTable[512 - viewPitch & 0x7ff] << 13) / depthB >> 12) + bobOffset;
        // The far and near layers move with the track height and pitch by different depths; the
        // nearer layer (smaller divisor) moves further, which gives the parallax.
        farLayerY = baseX + (trackHeight << 2) / depthA + farPitchOffset;
        nearLayerY = baseY + (trackHeight << 2) / depthB + nearPitchOffset;
        int elapsed = delta;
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
            shakeRemaining -= elapsed;
            if (shakeRemaining <= 0) {
                moveOrigin(0, 0);
            }
        }
        // In mode 5, the tick on which the player first reaches lap 2 activates the enemy
        // ghostOffset segments away from the player (1024 units each), at the player's speed.
        if (pageIndex == 5 && playerCar.lap == 2 && playerCar.lap != playerCar.previousLap) {
            enemyActor.active = true;
            enemyActor.follow(playerCar, ghostOffset << 10);
            enemyActor.speed = playerCar.speed;
        }
    }

}
