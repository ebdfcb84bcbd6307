/*
 * Draws the garage and menu screens and keeps race and unlock progress. The screens are a region
 * map built from triangle mesh tables, a race detail panel, a part-category carousel and an
 * upgrade screen with buying, plus shared frames, gradient bars, softkeys and arrows used by other
 * screens. Nearly all state lives in Game. The cursor at menuDepth picks the selection,
 * levelStates holds each race's progress, and partStates, installedVariants and selectedVariants
 * hold owned, fitted and previewed parts. recordRaceResult and updateRaceProgress write race
 * values, totalStars sums field 8 of them, and unlockNextCar and unlockUpgrades compare that sum
 * with thresholds before queueing events that drawEntryRow lists. Screen methods run once per
 * frame; redrawPending and dirtyFlags limit the static parts, which are drawn between pushScreen
 * and popScreen.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static and reads Game's static state directly, so the drawing methods depend on
 * whatever screen state Game holds when they are called.
 */
public final class GarageScreen extends Game {

    // Garage screen: car map, stat bars, upgrade menus and shared menu frames

    // Maps menu slot index to visual panel position
    static int[] slotOrder = {0, 3, 5, 1, 2, 4};
    // Mesh references (triangle index, vertex) marking each region slot on the map
    private static int[] regionMarkers = {296, 0, 492, 0, 561, 0, 521, 2, 567, 1, 654, 2};
    /**
     * Rebuilt from empty on every formatNumber call, so it only ever holds the most recent
     * formatted amount.
     */
    private static String moneyText = "";
    /**
     * Written only by drawRegionMap, and only when the map is drawn with firstTriangle above -1.
     * It reflects the region that was selected during the last such draw.
     */
    public static boolean regionLocked = false;
    /**
     * One row per region, indexed by regionIdx in drawRacePanel. The first value is drawn followed
     * by string 146, the second followed by " M", and the third on its own.
     */
    private static int[][] trackFacts = {{0x6a4, 0x29f, 0xd}, {0x6a4, 0x140, 0xe}, {0x640, 0x1bd, 0xf}, {0x6a4, 0x28a, 0x10}, {0x640, 0x1e1, 0xf}, {0x640, 0x1b2, 0xe}};
    /**
     * Written on every non-static drawRacePanel call. It is true only when the selected race's
     * name slot fell back to text 149.
     */
    public static boolean raceLocked = false;
    /**
     * Pixel shift of the part carousel. A key press sets it to 50 or -50, and each frame moves it
     * 27 closer to zero, so 50 becomes 23 and then 0, and the slide lasts two frames.
     */
    private static int slideOffset;
    /**
     * Category last confirmed in drawGarageScreen. drawUpgradeScreen uses it as the category it
     * edits, where 0 means the colour swatches and other values index partStates, variantValues
     * and variantStats.
     */
    private static int lastSelected = 0;
    /**
     * Set after a successful purchase. While it is true, each dirty frame of drawUpgradeScreen
     * redraws the stat labels along with the car preview.
     */
    private static boolean purchasePending = false;
    /**
     * Shared by randomInRange, initParticles and the particle loop, so every draw of the particle
     * panel advances the same sequence.
     */
    private static Random random = new Random();
    /**
     * Only sizes the first allocation of the particle arrays. initParticles swaps in arrays of 160
     * entries, which is the count drawStarfieldPanel loops over.
     */
    private static int particleCount = 60;
    private static int[] particleColors = new int[60];
    private static short[] particleX = new short[particleCount];
    private static short[] particleY = new short[particleCount];
    private static byte[] particleSpeed = new byte[particleCount];
    private static byte[] particleFlags = new byte[particleCount];
    GarageScreen() {
    }

    /**
     * Draws the map mesh inside the 320 by 132 clip at 158,48. A firstTriangle of 0 or more
     * scrolls the map so the selected marker stays visible, culls triangles outside the frame, and
     * adds the crosshair and the region info panel on the left. A negative firstTriangle draws
     * every triangle from 0 at the given offset with plain markers only.
     */
    public static void drawRegionMap(Graphics g, int offsetX, int offsetY, int compress, int clipX, int clipY, int clipW, int firstTriangle, int triangleCount) {
        g.setClip(158, 48, 320, 132);
        // A negative start index is clamped to 0, so the mesh loop always begins at a valid table
        // row.
        int triIdx = firstTriangle < 0 ? 0 : firstTriangle;
        // The selected region comes from the cursor at the current menu depth, mapped through
        // slotOrder. For example, cursor 1 gives slotOrder[1] = 3, and regionMarkers[6] and [7]
        // are 521 and 2, so the marker is vertex 2 of triangle 521, read from columns 5 and 6.
        int slotIdx = Game.cursorPositions[Game.menuDepth];
        int visualSlot = slotOrder[slotIdx];
        // regionMarkers stores a (triangle, vertex) pair per slot. The marker position is that
        // vertex's coordinate, scaled by two.
        int selTriangle = regionMarkers[visualSlot * 2];
        int selVertex = regionMarkers[1 + visualSlot * 2];
        int targetX = 198 + (tableLookup(selTriangle, 1 + selVertex * 2) << 1);
        int targetY = 48 + (tableLookup(selTriangle, 2 + selVertex * 2) << 1);
        // The check uses the fixed base 198,48, not the caller's offset. When the marker would
        // fall left of 238, right of 438, above 64 or below 147, the offset is reset so the marker
        // sits exactly on that limit. For a vertex x of 10, targetX is 218, which is below 238, so
        // offsetX becomes 238 - 20 = 218 and the marker is drawn at 238.
        if (firstTriangle > -1) {
            if (targetX < 238) {
                offsetX = 238 - (tableLookup(selTriangle, 1 + selVertex * 2) << 1);
            } else if (targetX > 438) {
                offsetX = 438 - (tableLookup(selTriangle, 1 + selVertex * 2) << 1);
            }
            if (targetY < 64) {
                offsetY = 64 - (tableLookup(selTriangle, 2 + selVertex * 2) << 1);
            } else if (targetY > 147) {
                offsetY = 147 - (tableLookup(selTriangle, 2 + selVertex * 2) << 1);
            }
        }

        g.setColor(48, 172, 224);
        // Each table row stores three vertices in columns 1 to 6 as x,y pairs, doubled to screen
        // scale like the marker positions. The loop ends at the fixed bound 0x2e6, which lies
        // inside the eight 100-row tables.
        for (int i = triIdx; i < 0x2e6; i++) {
            int v1x = offsetX + (tableLookup(i, 0x01) << 1);
            int v1y = offsetY + (tableLookup(i, 0x02) << 1);
            int v2x = offsetX + (tableLookup(i, 0x03) << 1);
            int v2y = offsetY + (tableLookup(i, 0x04) << 1);
            int v3x = offsetX + (tableLookup(i, 0x05) << 1);
            int v3y = offsetY + (tableLookup(i, 0x06) << 1);
            // The && binds before the ||. In scrolling mode a triangle is drawn only if some
            // vertex is right of 158, some is below 48, some is left of 478 and some is above 181.
            // This coarse test drops triangles that lie wholly outside the frame and leaves the
            // trimming of partial ones to setClip.
            if (firstTriangle <= -1 || ((v1x >= 158 || v2x >= 158 || v3x >= 158) && (v1y >= 48 || v2y >= 48 || v3y >= 48))
                    && ((v1x <= 478 || v2x <= 478 || v3x <= 478) && (v1y <= 181 || v2y <= 181 || v3y <= 181))) {
                g.fillTriangle(v1x, v1y, v2x, v2y, v3x, v3y);
            }
        }

        // All six markers are drawn. The crosshair is drawn first and only for the selected
        // region, so the marker square sits on top of the crosshair lines.
        for (int i = 0; i < 6; i++) {
            int markerTriangle = regionMarkers[i * 2];
            int markerVertex = regionMarkers[1 + i * 2];
            int sx = offsetX + (tableLookup(markerTriangle, 0x01 + markerVertex * 2) << 1);
            int sy = offsetY + (tableLookup(markerTriangle, 0x02 + markerVertex * 2) << 1);
            if (i == visualSlot && firstTriangle > -1) {
                drawCrosshair(g, sx, sy, 199, 49, 318, 130);
            }
            drawRegionMarker(g, sx, sy, i);
        }

        // The clip is widened to the whole 480 by 320 screen because the info panel lies left of
        // the map frame. The two 46-pixel fills together cover x 32 to 124.
        if (firstTriangle > -1) {
            g.setClip(0, 0, 480, 320);
            g.setColor(1205167);
            g.fillRect(32, 68, 46, 96);
            g.fillRect(78, 68, 46, 96);
            regionLocked = false;
            // Race field 0 equal to 1 marks the region as locked. regionLocked is reset each call
            // before this test.
            if (Game.getLevelState(visualSlot, 0, (byte) 0) == 1) {
                regionLocked = true;
                Game.regionSprites[visualSlot].setPalette(1);
                Game.regionSprites[visualSlot].drawCells(g, 0, 78, 72, 0);
                // The lock image is loaded from the resource on every draw. If loading fails the
                // error is printed, and the greyed region sprite drawn just before stays on screen
                // without the lock.
                try {
                    Game.graphics.setColor(0);
                    Image lockImg = Image.createImage("lock.png");
                    Game.graphics.drawImage(lockImg, 78, 94, 3);
                } catch (Exception lockEx) {
                    System.out.println(new StringBuffer().append("loading image-----------------------exception").append(lockEx).toString());
                }
            } else {
                Game.regionSprites[visualSlot].setPalette(0);
                Game.regionSprites[visualSlot].drawCells(g, 0, 78, 72, 0);
            }
            // regionTable column 4 chooses the frame of sprite 26, and column 3 is the text id of
            // the label, which is wrapped to 100 pixels.
            Game.sprites[26].drawCells(g, Game.regionTable[visualSlot][4], 36, 162, 0);
            String label = Game.wrapText(SoundBank.getString(Game.regionTable[visualSlot][3]), 0, 100);
            Game.drawWrappedString(label, 0, 62, 149, 6);
        }
        // The full-screen clip is restored on both paths, so later drawing is not cut to the map
        // frame.
        g.setClip(0, 0, 480, 320);
    }

    // Mesh data is split over eight tables of 100 rows each
    private static int tableLookup(int i, int j) {
        // Integer division picks the table and the remainder picks the row. For example, triangle
        // 296 reads row 96 of GARAGE_GRID_2. Indices of 800 and above fall to the default and read
        // as 0.
        switch (i / 100) {
            case 0:
                return ModelData.GARAGE_GRID_0[i % 100][j];
            case 1:
                return ModelData.GARAGE_GRID_1[i % 100][j];
            case 2:
                return ModelData.GARAGE_GRID_2[i % 100][j];
            case 3:
                return ModelData.GARAGE_GRID_3[i % 100][j];
            case 4:
                return ModelData.GARAGE_GRID_4[i % 100][j];
            case 5:
                return ModelData.GARAGE_GRID_5[i % 100][j];
            case 6:
                return ModelData.GARAGE_GRID_6[i % 100][j];
            case 7:
                return ModelData.GARAGE_GRID_7[i % 100][j];
            default:
                return 0;
        }
    }

    /**
     * rating is 0 when field 0 of the region's first race is 0. Otherwise it is 1 as soon as any
     * race is below 11, and 2 only when every race is 11 or above. Rating 2 keeps the initial
     * colour pair. The fill is 3 by 3 pixels centred on cx,cy, and the outline spans 7 by 7 pixels
     * around it.
     */
    private static void drawRegionMarker(Graphics g, int cx, int cy, int slot) {
        int fillColor = 10419978;
        int borderColor = 4968318;
        byte rating = 0;
        byte b = Game.levelStates[slot][0];
        if (b != 0) {
            for (int i = 0; i < Game.levelStates[slot].length; i++) {
                if (Game.levelStates[slot][i] < 11) {
                    rating = 1;
                    break;
                }
                rating = 2;
            }

        }
        switch (rating) {
            case 0:
                fillColor = 0x7f7f7f;
                borderColor = 4625331;
                break;

            case 1:
                fillColor = 0xffffff;
                borderColor = 7773869;
                break;
        }
        g.setColor(fillColor);
        g.fillRect(cx - 1, cy - 1, 3, 3);
        g.setColor(borderColor);
        g.drawRect(cx - 3, cy - 3, 6, 6);
    }

    /**
     * Channels are taken from each packed colour, and at offset i the colour is end + (start -
     * end) * (len - i) / len, so offset 0 gives the start colour exactly. For example, from
     * 0xff0000 to 0 over width 4 with step 1, the red values are 255, 191, 127 and 63. Each
     * step-wide band is filled as two rectangles. In the horizontal case, step / 2 and step - step
     * / 2 together cover the band, so step 5 fills 2 and then 3 pixels.
     */
    public static void drawGradientBar(Graphics g, int x, int y, int width, int height, int startColor, int endColor, int step, boolean horizontal) {
        int r1 = startColor >> 16;
        int g1 = startColor >> 8 & 0xff;
        int b1 = startColor & 0xff;
        int r2 = endColor >> 16;
        int g2 = endColor >> 8 & 0xff;
        int b2 = endColor & 0xff;
        if (horizontal) {
            for (int i = 0; i < width; i += step) {
                g.setColor((r2 + ((r1 - r2) * (width - i)) / width & 0xff) << 16 | (g2 + ((g1 - g2) * (width - i)) / width & 0xff) << 8 | (b2 + ((b1 - b2) * (width - i)) / width & 0xff));
                g.fillRect(x + i, y, step / 2, height);
                g.fillRect(x + i + step / 2, y, step - step / 2, height);
            }

        } else {
            for (int i = 0; i < height; i += step) {
                g.setColor((r2 + ((r1 - r2) * (height - i)) / height & 0xff) << 16 | (g2 + ((g1 - g2) * (height - i)) / height & 0xff) << 8 | (b2 + ((b1 - b2) * (height - i)) / height & 0xff));
                g.fillRect(x, y + i, width / 2, step);
                g.fillRect(x + width / 2, y + i, width / 2, step);
            }

        }
    }

    public static void drawMenuButton(Graphics g, int x, int y, boolean highlighted) {
        drawPanelButton(x, y, highlighted);
    }

    /**
     * Frame 26 is used normally and frame 24 in state 19. One is added when the button is
     * highlighted and MenuScreen.isSelectionLit agrees, so 25 and 27 are the lit frames. It always
     * draws through Game.graphics.
     */
    private static void drawPanelButton(int x, int y, boolean highlighted) {
        int n = 26;
        if (Game.state == 19) {
            n = 24;
        }
        if (highlighted && MenuScreen.isSelectionLit()) {
            n++;
        }
        Game.sprites[41].drawCells(Game.graphics, n, x, y, 0);
    }

    /**
     * The panel is filled in two halves. The 2-pixel border lies outside the rectangle: above from
     * y - 2, below from y + height, and beside it at x - 2 and x + width. Sprite 41 frames 16, 12,
     * 14 and 10 then cap the top-left, bottom-left, top-right and bottom-right corners.
     */
    public static void drawFilledPanel(Graphics g, int x, int y, int width, int height) {
        g.setColor(336207);
        g.fillRect(x, y, width / 2, height);
        g.fillRect(x + width / 2, y, width / 2, height);
        g.setColor(11065592);
        g.fillRect(x, y - 2, width / 2, 2);
        g.fillRect(x + width / 2, y - 2, width / 2, 2);
        g.fillRect(x, y + height, width / 2, 2);
        g.fillRect(x + width / 2, y + height, width / 2, 2);
        g.fillRect(x - 2, y, 2, height);
        g.fillRect(x + width, y, 2, height);
        Game.sprites[41].drawCells(g, 16, x - 2, y - 2, 0);
        Game.sprites[41].drawCells(g, 12, x - 2, y + height + 2, 0);
        Game.sprites[41].drawCells(g, 14, x + width + 1, y - 2, 0);
        Game.sprites[41].drawCells(g, 10, x + width + 1, y + height + 2, 0);
    }

    /**
     * Draws the framed panel with its caption. After a win, it also advances and draws the 160
     * drifting particles, which needs initParticles first.
     */
    public static void drawStarfieldPanel(Graphics g, boolean celebrate) {
        // The vertical centred bar is 54 pixels tall around y 135, so it spans about 108 to 162.
        // The two-tone lines below trace its top at 108 and 109 and its bottom at 160 and 161,
        // each drawn as two 109-pixel halves from 249 to 467.
        drawCentredBar(g, 249, 135, 218, 54, 13, 0x90ff, 5536225, false);
        Game.sprites[41].drawCells(g, 16, 249, 108, 0);
        Game.sprites[41].drawCells(g, 17, 249, 160, 0);
        g.setColor(11065592);
        g.fillRect(249, 109, 109, 1);
        g.fillRect(358, 109, 109, 1);
        g.fillRect(249, 160, 109, 1);
        g.fillRect(358, 160, 109, 1);
        g.setColor(11591928);
        g.fillRect(249, 108, 109, 1);
        g.fillRect(358, 108, 109, 1);
        g.fillRect(249, 161, 109, 1);
        g.fillRect(358, 161, 109, 1);
        int captionId = 82;
        if (celebrate) {
            captionId = 81;
            Game.bonusSprite.drawCells(g, 0, 226, 135, 0);
            for (int i = 0; i < 160; i++) {
                if (i % 9 == 0) {
                    random.nextInt();
                }
                // Each particle falls one pixel per frame. The loops below wrap y into 0 to 320
                // and x into 0 to 480 by whole screen sizes, which also pulls in the negative
                // starting positions that initParticles gives.
                particleY[i]++;
                for (; particleY[i] < 0; particleY[i] += 320) {
                }
                for (; particleY[i] > 320; particleY[i] -= 320) {
                }
                // randomInRange(1, 100) is 80 or below four times in five, so most frames leave x
                // unchanged. Otherwise the particle drifts by -3 to 3 pixels.
                particleX[i] += randomInRange(1, 100) <= 80 ? 0 : randomInRange(-3, 3);
                for (; particleX[i] > 480; particleX[i] -= 480) {
                }
                for (; particleX[i] < 0; particleX[i] += 480) {
                }
                Game.graphics.setColor(particleColors[i]);
                // The size is drawn fresh each frame as 1 to 4 pixels per side, so the particles
                // flicker. The width is drawn as two w / 2 halves.
                int w = randomInRange(1, 4);
                int h = randomInRange(1, 4);
                Game.graphics.fillRect(particleX[i], particleY[i], w / 2, h);
                Game.graphics.fillRect(particleX[i] + w / 2, particleY[i], w / 2, h);
            }

        }
        // Caption text 81 is drawn after a win and 82 otherwise, at the centre of the framed
        // panel.
        Game.drawString(SoundBank.getString(captionId), 1, 358, 135, 3);
    }

    /**
     * Four 39-pixel gradient bands shade the top and bottom edges, and the middle strip from y 78
     * to 242 is filled black. While Game.loadPending is set, only that backdrop is drawn. The text
     * box spans 51 to 430 horizontally and 65 to 255 vertically, fading to black at y 160 from
     * both edges. The subtitle is left out when the previous state was 14.
     */
    static void drawMenuBackground(Graphics g) {
        drawGradientBar(g, 0, 0, 480, 39, 3439792, 209486, 1, false);
        drawGradientBar(g, 0, 39, 480, 39, 209486, 0, 1, false);
        drawGradientBar(g, 0, 281, 480, 39, 209486, 3439792, 1, false);
        drawGradientBar(g, 0, 242, 480, 39, 0, 209486, 1, false);
        g.setColor(0);
        g.fillRect(0, 78, 240, 164);
        g.fillRect(240, 78, 240, 164);
        if (!Game.loadPending) {
            Game.fontSprites[0].paletteIndex = 0;
            drawTitle(g, null);
            if (Game.backgroundText != null) {
                drawGradientBar(g, 51, 65, 378, 95, 209486, 0, 1, false);
                drawGradientBar(g, 51, 160, 378, 95, 0, 209486, 1, false);
                g.setColor(3439792);
                g.fillRect(51, 65, 1, 190);
                g.fillRect(429, 65, 1, 190);
                g.setColor(11065592);
                g.fillRect(51, 66, 189, 1);
                g.fillRect(240, 66, 189, 1);
                g.fillRect(51, 254, 189, 1);
                g.fillRect(240, 254, 189, 1);
                g.setColor(11591928);
                g.fillRect(51, 65, 189, 1);
                g.fillRect(240, 65, 189, 1);
                g.fillRect(51, 255, 189, 1);
                g.fillRect(240, 255, 189, 1);
                if (Game.sprites[41] != null) {
                    Game.sprites[41].drawCells(g, 11, 51, 65, 0);
                    Game.sprites[41].drawCells(g, 14, 429, 65, 0);
                    Game.sprites[41].drawCells(g, 13, 429, 255, 0);
                    Game.sprites[41].drawCells(g, 17, 51, 255, 0);
                }

                Game.drawWrappedString(Game.backgroundText, 0, 240, 160, 3);
            }
            if (Game.previousState != 14) {
                Game.fontSprites[1].setPalette(0);
                Game.drawString(Game.subtitle, 1, 240, 85, 33);
            }
        }
    }

    /**
     * Same backdrop and text box as drawMenuBackground, plus a white line at y 309, footerText at
     * the lower left, and a 12-cell outline meter from x 300 at y 296 that drawSegmentedBar fills.
     */
    static void drawMenuBackgroundHeader(Graphics g) {
        drawGradientBar(g, 0, 0, 480, 39, 3439792, 209486, 1, false);
        drawGradientBar(g, 0, 39, 480, 39, 209486, 0, 1, false);
        drawGradientBar(g, 0, 281, 480, 39, 209486, 3439792, 1, false);
        drawGradientBar(g, 0, 242, 480, 39, 0, 209486, 1, false);
        g.setColor(0);
        g.fillRect(0, 78, 240, 164);
        g.fillRect(240, 78, 240, 164);
        g.setColor(0xffffff);
        g.fillRect(0, 309, 240, 1);
        g.fillRect(240, 309, 240, 1);
        // The blend weight (k << 8) / 12 rises from 0 at k = 0 to 128 at k = 6 and 234 at k = 11,
        // so the cells shade from the start colour toward white.
        for (int k = 0; k < 12; k++) {
            int startColor = 4780272;
            int endColor = 0xffffff;
            g.setColor(Game.blendColor(startColor, endColor, (k << 8) / 12));
            g.drawRect(300 + k * 6, 296, 4, 10);
        }

        if (!Game.loadPending) {
            Game.fontSprites[0].paletteIndex = 0;
            drawTitle(g, null);
            if (Game.backgroundText != null) {
                drawGradientBar(g, 51, 65, 378, 95, 209486, 0, 1, false);
                drawGradientBar(g, 51, 160, 378, 95, 0, 209486, 1, false);
                g.setColor(3439792);
                g.fillRect(51, 65, 1, 190);
                g.fillRect(429, 65, 1, 190);
                g.setColor(11065592);
                g.fillRect(51, 66, 189, 1);
                g.fillRect(240, 66, 189, 1);
                g.fillRect(51, 254, 189, 1);
                g.fillRect(240, 254, 189, 1);
                g.setColor(11591928);
                g.fillRect(51, 65, 189, 1);
                g.fillRect(240, 65, 189, 1);
                g.fillRect(51, 255, 189, 1);
                g.fillRect(240, 255, 189, 1);
                if (Game.sprites[41] != null) {
                    Game.sprites[41].drawCells(g, 11, 51, 65, 0);
                    Game.sprites[41].drawCells(g, 14, 429, 65, 0);
                    Game.sprites[41].drawCells(g, 13, 429, 255, 0);
                    Game.sprites[41].drawCells(g, 17, 51, 255, 0);
                }

                Game.drawWrappedString(Game.backgroundText, 0, 240, 160, 3);
            }
            Game.drawString(Game.footerText, 0, 13, 302, 36);
            if (Game.previousState != 14) {
                Game.fontSprites[1].setPalette(0);
                Game.drawString(Game.subtitle, 1, 240, 85, 33);
            }
        }
    }

    /**
     * The number of filled cells is fill * 12 / maxFill, using integer division, so fill 5 of 10
     * lights 6 cells. A maxFill of 0 throws ArithmeticException, and a fill above maxFill lights
     * more than 12 cells, past the outline meter.
     */
    static final void drawSegmentedBar(Graphics g, int x, int fill, int maxFill) {
        g.setColor(0xffffff);
        int segments = (fill * 12) / maxFill;
        for (int i = 0; i < segments; i++) {
            int startColor = 4780272;
            int endColor = 0xffffff;
            g.setColor(Game.blendColor(startColor, endColor, (i << 8) / 12));
            g.fillRect(300 + i * 6, 296, 4, 10);
        }
    }

    /**
     * The box is 145 pixels tall in states 45 and 48 and 231 otherwise, and is centred on the
     * 320-pixel screen, so the top is 44 or 87. State 45 gets no panel. If string 2 cannot be
     * fetched, content stays null and the primary softkey is left out. The returned top lets the
     * caller place contents inside the box.
     */
    static int showMessageBox(int x, int startY, int width, int height, boolean clipped) {
        int boxH;
        if (Game.state != 45 && Game.state != 48) {
            boxH = 231;
        } else {
            boxH = 145;
        }
        int boxTop = (320 - boxH) >> 1;
        if (Game.state != 45) {
            drawFilledPanel(Game.graphics, 5, boxTop, 470, boxH);
        }
        String content = null;
        try {
            content = SoundBank.getString(2);
        } catch (Exception e) {
        }
        drawSoftkeys(content, null);
        return boxTop;
    }

    /**
     * Pause-menu row. Rows 2 and 3 append string 14 when music or effects are enabled, and string
     * 13 when they are not, after the row's own text from pauseItemTextIds. The font palette
     * follows the same highlight test as the button.
     */
    static void drawSlotInfo(int y, int menuRow) {
        if (Game.cursorPositions[0] == menuRow && MenuScreen.isSelectionLit()) {
            drawPanelButton(240, y, true);
            Game.fontSprites[1].setPalette(1);
        } else {
            drawPanelButton(240, y, false);
            Game.fontSprites[1].setPalette(0);
        }
        int suffixId = -1;
        if (menuRow == 2) {
            suffixId = Game.musicEnabled ? 14 : 13;
        }
        if (menuRow == 3) {
            suffixId = Game.effectsEnabled ? 14 : 13;
        }
        String txt = suffixId == -1 ? SoundBank.getString(Game.pauseItemTextIds[menuRow])
                : (new StringBuffer().append(SoundBank.getString(Game.pauseItemTextIds[menuRow])).append(" ").append(SoundBank.getString(suffixId)).toString());
        Game.drawString(txt, 1, 240, y, 3);
    }

    /**
     * In the horizontal case, black fills the middle half plus one pixel on each side, and the
     * outer quarters fade from color to black and from black back to color. For w = 314 at x 160,
     * the quarter is 78, the black part starts at 237 and is 159 wide, and the right fade starts
     * at 395. The vertical case does the same along y.
     */
    private static void drawFadedEdgeBox(Graphics g, int x, int y, int w, int h, int color, int startColor, boolean horizontal) {
        g.setColor(0);
        if (horizontal) {
            g.fillRect((x + (w >> 2)) - 1, y, (w >> 1) + 2, h);
            drawGradientBar(g, x, y, w >> 2, h, color, 0, 1, true);
            drawGradientBar(g, x + ((w * 3) >> 2), y, w >> 2, h, 0, color, 1, true);
        } else {
            g.fillRect(x, (y + (h >> 2)) - 1, w / 2, (h >> 1) + 2);
            g.fillRect(x + w / 2, (y + (h >> 2)) - 1, w / 2, (h >> 1) + 2);
            drawGradientBar(g, x, y, w, h >> 2, color, 0, 1, false);
            drawGradientBar(g, x, y + ((h * 3) >> 2), w, h >> 2, 0, color, 1, false);
        }
    }

    /**
     * Direction 0 extends right from x, 1 extends left, 2 extends down and 3 extends up. Each
     * draws a solid run and then a gradient edgeWidth long toward edgeColor at the far end. For
     * direction 2 with height 10 and edgeWidth 4, rows y to y + 5 are solid and rows y + 6 to y +
     * 9 fade. The horizontal directions use fixed pixel widenings that differ in state 27.
     */
    private static void drawBarSegment(Graphics g, int x, int y, int width, int height, int edgeWidth, int color, int edgeColor, int direction) {
        g.setColor(color);
        switch (direction) {
            case 0:
                g.fillRect(x, y, (width - edgeWidth) / 2, height);
                if (Game.state == 27) {
                    g.fillRect(x + (width - edgeWidth) / 2, y, (width - edgeWidth) / 2 + 8, height);
                } else {
                    g.fillRect(x + (width - edgeWidth) / 2 - 30, y, (width - edgeWidth) / 2 + 70, height);
                }
                drawGradientBar(g, (x + width) - edgeWidth - 40, y, edgeWidth, height, color, edgeColor, 1, true);
                break;

            case 1:
                g.fillRect(x - (width - edgeWidth) - 40, y, (width - edgeWidth) / 2 + 70, height);
                g.fillRect((x - (width - edgeWidth)) + (width - edgeWidth) / 2 - 40, y, (width - edgeWidth) / 2 + 70, height);
                drawGradientBar(g, (x - width) - 70, y, edgeWidth, height, edgeColor, color, 1, true);
                break;

            case 2:
                g.fillRect(x, y, width / 2, height - edgeWidth);
                g.fillRect(x + width / 2, y, width / 2, height - edgeWidth);
                drawGradientBar(g, x, (y + height) - edgeWidth, width, edgeWidth, color, edgeColor, 1, false);
                break;

            case 3:
                g.fillRect(x, y - (height - edgeWidth), width / 2, height - edgeWidth);
                g.fillRect(x + width / 2, y - (height - edgeWidth), width / 2, height - edgeWidth);
                drawGradientBar(g, x, y - height, width, edgeWidth, edgeColor, color, 1, false);
                break;
        }
    }

    /**
     * x,y is the centre. Half of the length goes each way through two mirrored segments, so a
     * width of 259 becomes two 129-pixel arms.
     */
    private static void drawCentredBar(Graphics g, int x, int y, int width, int height, int fadeWidth, int color, int edgeColor, boolean horizontal) {
        if (horizontal) {
            drawBarSegment(g, x, y, width >> 1, height, fadeWidth, color, edgeColor, 0);
            drawBarSegment(g, x, y, width >> 1, height, fadeWidth, color, edgeColor, 1);
        } else {
            drawBarSegment(g, x, y, width, height >> 1, fadeWidth, color, edgeColor, 2);
            drawBarSegment(g, x, y, width, height >> 1, fadeWidth, color, edgeColor, 3);
        }
    }

    /**
     * Draws three 1-pixel lines at startY - 2, startY and startY + 2, each mirrored left and right
     * of x 240. The middle line reaches 3/8 of spread and the outer ones 1/4. With spread 136, the
     * outer arms are 34 long with a 17-pixel fade and the middle arm is 51 long with a 25-pixel
     * fade.
     */
    private static void drawSideBars(Graphics g, int centerX, int startY, int spread, int endColor, int startColor) {
        drawBarSegment(g, 240, startY - 2, spread >> 2, 1, spread >> 3, endColor, startColor, 0);
        drawBarSegment(g, 240, startY, (spread * 3) >> 3, 1, (spread * 3) >> 4, endColor, startColor, 0);
        drawBarSegment(g, 240, startY + 2, spread >> 2, 1, spread >> 3, endColor, startColor, 0);
        drawBarSegment(g, 240, startY - 2, spread >> 2, 1, spread >> 3, endColor, startColor, 1);
        drawBarSegment(g, 240, startY, (spread * 3) >> 3, 1, (spread * 3) >> 4, endColor, startColor, 1);
        drawBarSegment(g, 240, startY + 2, spread >> 2, 1, spread >> 3, endColor, startColor, 1);
    }

    /**
     * With no string, title frames 0 and 3 are drawn. With a string, frame 1 is drawn, framed by
     * side bars at y 17, with the text centred on them in font 1.
     */
    public static void drawTitle(Graphics g, String str) {
        if (str == null) {
            Game.titleSprite.drawCells(g, 0, 240, 0, 0);
            Game.titleSprite.drawCells(g, 3, 240, 0, 0);
        } else {
            Game.titleSprite.drawCells(g, 1, 240, 0, 0);
            drawSideBars(g, 240, 17, 136, 308447, 1595544);
            Game.fontSprites[1].setPalette(0);
            Game.drawString(str, 1, 240, 17, 3);
        }
    }

    /**
     * The HUD uses frame 1 in states 20 and 21 and frame 0 otherwise. The gradient covers the top
     * 210 rows before the background sprite and the title are drawn over it.
     */
    static void drawPanelBackground(Graphics g, String str) {
        if (Game.state == 20 || Game.state == 21) {
            Game.hudSprite.drawCells(g, 1, 240, 320, 0);
        } else {
            Game.hudSprite.drawCells(g, 0, 240, 320, 0);
        }
        Game.menuSprite.drawCells(g, 0, 240, 0, 0);
        drawGradientBar(g, 0, 0, 480, 210, 0x60e0, 4568313, 1, false);
        Game.bgSprite.drawCells(g, 0, 240, 186, 0);
        drawTitle(g, str);
    }

    /**
     * The background is drawn only when Game.pointerHandled is already set, and the flag is then
     * set, so it is skipped on a call made while the flag is clear. The panel is skipped in state
     * 23 or when x is 0 or less, and the car is not drawn in states 20 and 21.
     */
    public static void drawDialog(Graphics g, String title, int x, int y, int w, int h, String msg, String extra, boolean showCar, boolean showBar, boolean nextEffect) {
        if (Game.pointerHandled) {
            drawPanelBackground(g, title);
        }
        if (Game.state != 23 && x > 0) {
            drawFilledPanel(g, x, y, w, h);
        }
        if (showCar && !(Game.state == 20 || Game.state == 21)) {
            drawSelectedCar();
        }
        if (showBar) {
            drawSmallActionBar(g);
        }
        drawSoftkeys(msg, extra);
        Game.pointerHandled = true;
    }

    /**
     * A 260-pixel frame from x 110 at y 302, inset with black. The star icon and "x" followed by
     * totalStars sit on the left, and formatNumber of the coin total sits on the right.
     */
    static void drawSmallActionBar(Graphics g) {
        g.setColor(5798016);
        g.fillRect(110, 302, 130, 18);
        g.fillRect(240, 302, 130, 18);
        g.setColor(0);
        g.fillRect(111, 303, 129, 17);        // Left half black fill (110-240 region)
        g.fillRect(240, 303, 129, 17);        // Right
        drawSideBars(g, 240, 311, 258, 2117744, 0);
        Game.fontSprites[0].setPalette(0);
        Game.sprites[28].setPalette(0);
        Game.sprites[28].drawCells(g, 0, 0x7a, 0x13d, 0);

        Game.drawString(new StringBuffer().append("x").append(String.valueOf(totalStars())).toString(), 0, 0x84, 0x13c, 36);
        Game.drawString(formatNumber(Game.coins), 0, 0x170, 0x13c, 40);
    }

    /**
     * Draws the same frame and side bars as drawSmallActionBar with a single frame fill, but no
     * icon or figures.
     */
    static void drawActionBar(Graphics g) {
        g.setColor(5798016);
        g.fillRect(0x6e, 0x12e, 0x104, 0x12);
        g.setColor(0);
        g.fillRect(0x6f, 0x12f, 0x81, 0x11);
        g.fillRect(0xf0, 0x12f, 0x81, 0x11);
        drawSideBars(g, 240, 311, 258, 2117744, 0);
        Game.fontSprites[0].setPalette(0);
    }

    /**
     * Places 0-2 each set a distinct upgradeMask bit (8, 4, 2). isUnlocked kinds 7-9 test these
     * bits.
     */
    static void recordRaceResult(int regionIdx, int raceIdx, int finishPlace, byte bonusStars) {
        // Place 0 passes 13 plus the bonus stars, place 1 passes 12 and place 2 passes 11. Any
        // other place writes nothing. Values of 11 and above are what isUnlocked and
        // drawRegionMarker count as complete.
        if (finishPlace == 0) {
            Game.upgradeMask |= 8;
            updateRaceProgress(regionIdx, raceIdx, (byte) 13, bonusStars);
        } else if (finishPlace == 1) {
            Game.upgradeMask |= 4;
            updateRaceProgress(regionIdx, raceIdx, (byte) 12, (byte) 0);
        } else if (finishPlace == 2) {
            Game.upgradeMask |= 2;
            updateRaceProgress(regionIdx, raceIdx, (byte) 11, (byte) 0);
        }
    }

    /**
     * Field 8 holds the star count. The first award stores placeValue + bonusStars directly.
     */
    private static void updateRaceProgress(int regionIdx, int raceIdx, byte placeValue, byte bonusStars) {
        // current is the award, for example 13 + 2 bonus = 15 for a win. If no stars are recorded
        // yet, it is written through setLevelState. Otherwise the stored levelStates entry is
        // adjusted directly, using the difference between the new and the old star count.
        byte current = (byte) (placeValue + bonusStars);
        byte oldStars;
        if ((oldStars = (byte) Game.getLevelState(regionIdx, raceIdx, (byte) 8)) == 0) {
            Game.setLevelState(regionIdx, raceIdx, (byte) 8, current, false);
        } else {
            byte storedValue = Game.levelStates[regionIdx][raceIdx];
            // The award is turned into a star count: 13 gives 3, 12 gives 2 and 11 gives 1, while
            // values below 11 lose 2. If 2 stars are recorded and a win gives 3, diff is 1.
            byte newStars = (byte) (current < 11 ? current - 2 : current - 10);
            byte diff = (byte) (newStars - oldStars);
            if (diff < 0) {
                // A lower award only promotes a race that is below 11, adding 8. An equal or
                // higher award on a race below 11 jumps straight to current.
                if (current >= 11 && storedValue < 11) {
                    Game.levelStates[regionIdx][raceIdx] += 8;
                }
            } else if (current >= 11 && storedValue < 11) {
                Game.levelStates[regionIdx][raceIdx] = current;
            } else {
                Game.levelStates[regionIdx][raceIdx] += diff;
            }
        }
    }

    /**
     * Sums field 8 over every region and race. Unlocks are gated on this total.
     */
    public static int totalStars() {
        int total = 0;
        // Each row is walked to its own length, so regions with different race counts are all
        // summed.
        for (int i = 0; i < Game.levelStates.length; i++) {
            for (int j = 0; j < Game.levelStates[i].length; j++) {
                total += Game.getLevelState(i, j, (byte) 8);
            }

        }

        return total;
    }

    /**
     * Digits are peeled off from the right and a space is placed before every third one. For
     * 1234567 the loop builds "7", "67", "567", then "4 567" and "234 567", and the last digit
     * gives "$1 234 567". Negative values get a leading "-", so -1200 gives "-$1 200", and values
     * below 10 give just "$" and the digit.
     */
    public static String formatNumber(int value) {
        String prefix = value < 0 ? "-" : "";
        int abs = Math.abs(value);
        moneyText = "";
        int v = abs;
        int digits = 0;
        for (; v >= 10; digits++) {
            int digit = v % 10;
            moneyText = new StringBuffer().append(digit).append(digits % 3 == 0 && v != abs ? " " : "").append(moneyText).toString();
            v /= 10;
        }

        moneyText = new StringBuffer().append(prefix).append("$").append(v).append(digits % 3 == 0 && v != abs ? " " : "").append(moneyText).toString();
        return moneyText;
    }

    /**
     * Only whether each argument is null matters. The primary icon is anchored at the bottom-right
     * corner, using frame 22 in state 16 and 19 otherwise, and the secondary icon at the
     * bottom-left with frame 18.
     */
    public static void drawSoftkeys(String primary, String secondary) {
        if (primary != null) {
            if (Game.state == 16) {
                Game.sprites[41].drawCells(Game.graphics, 22, 480, 320, 0);
            } else {
                Game.sprites[41].drawCells(Game.graphics, 19, 480, 320, 0);
            }
        }

        if (secondary != null) {
            Game.sprites[41].drawCells(Game.graphics, 18, 0, 320, 0);
        }

    }

    /**
     * Draws the pressed overlays over the softkey icons. Key 12 drives the bottom-right one, with
     * frame 23 in state 16 and 21 otherwise, and key 13 drives the bottom-left one with frame 20.
     * Passing -1 leaves a side out.
     */
    public static void drawButtonIcons(int primary, int secondary) {
        if (primary != -1) {
            if (Game.state == 16) {
                if (MenuScreen.isButtonPressed(12)) {
                    Game.sprites[41].drawCells(Game.graphics, 23, 480, 320, 0);
                }
            } else if (MenuScreen.isButtonPressed(12)) {
                Game.sprites[41].drawCells(Game.graphics, 21, 480, 320, 0);
            }
        }
        if (secondary != -1) {
            if (MenuScreen.isButtonPressed(13)) {
                Game.sprites[41].drawCells(Game.graphics, 20, 0, 320, 0);
            }
        }
    }

    /**
     * Four 1-pixel arms run from cx,cy to x 517, x 199, y 49 and y 179, each fading to 557256 over
     * its last quarter. Their lengths come from those fixed limits, so they meet the map frame
     * from any marker position.
     */
    private static void drawCrosshair(Graphics g, int cx, int cy, int x1, int y1, int x2, int y2) {
        drawBarSegment(g, cx, cy, 517 - cx, 1, (517 - cx) >> 2, 0xffffff, 557256, 0);
        drawBarSegment(g, cx, cy, cx - 199, 1, (cx - 199) >> 2, 0xffffff, 557256, 1);
        drawBarSegment(g, cx, cy, 1, cy - 49, (cy - 49) >> 2, 0xffffff, 557256, 3);
        drawBarSegment(g, cx, cy, 1, 179 - cy, (179 - cy) >> 2, 0xffffff, 557256, 2);
    }

    /**
     * From step 3 on, it draws the faded box, the map with scrolling and info panel, and the four
     * frame corners, then returns. Earlier steps draw only the crosshair and marker of the
     * selection at the unscrolled base 198,48, using the same lookup as drawRegionMap.
     */
    public static void drawCarDetail(Graphics g, int detailStep) {
        Game.drawBackground();
        Game.fontSprites[1].setPalette(0);
        Game.drawText(Game.regionTable[slotOrder[Game.cursorPositions[Game.menuDepth]]][1], 1, 77, 57, 3);
        if (detailStep >= 3) {
            drawFadedEdgeBox(g, 160, 50, 314, 127, 557256, 0, true);
            drawRegionMap(g, 198, 48, -1, -1, -1, -1, 0, 760);
            Game.sprites[41].drawCells(g, 16, 156, 46, 0);
            Game.sprites[41].drawCells(g, 12, 156, 183, 0);
            Game.sprites[41].drawCells(g, 14, 479, 46, 0);
            Game.sprites[41].drawCells(g, 10, 479, 183, 0);
            return;
        }
        int sel = Game.cursorPositions[Game.menuDepth];
        int visualSlot = slotOrder[sel];
        int selTriangle = regionMarkers[visualSlot * 2];
        int selVertex = regionMarkers[1 + visualSlot * 2];
        int tx = 198 + (tableLookup(selTriangle, 1 + selVertex * 2) << 1);
        int ty = 48 + (tableLookup(selTriangle, 2 + selVertex * 2) << 1);
        drawCrosshair(g, tx, ty, 199, 49, 318, 130);
        drawRegionMarker(g, tx, ty, visualSlot);
    }

    /**
     * In staticPart mode it draws empty frames and the guide lines. Otherwise it draws mode icons for
     * the visible window and details for raceIdx in region regionIdx.
     */
    public static void drawRacePanel(Graphics g, int tX, int tY, int tW, int tH, int panelStart, int panelEnd, int regionIdx, int raceIdx, boolean staticPart) {
        // Rows are 30 pixels apart from y 86, and icons are centred 13 pixels into each row. In
        // static mode it draws greyed empty frames for each visible row and the three long guide
        // lines. Otherwise tY is the top of the selected row.
        int rowTop = 86;
        int iconSize = 30;
        if (staticPart) {
            for (int i = 0; i < Game.visibleCount; i++) {
                drawSlotFrame(g, -1, 184, rowTop + i * iconSize, 0);
            }

            drawCentredBar(g, 339, 86, 259, 1, 64, 0xffffff, 557256, true);
            drawCentredBar(g, 339, 250, 259, 1, 64, 0xffffff, 557256, true);
            drawCentredBar(g, 468, 168, 1, 164, 41, 0xffffff, 557256, false);
        } else {
            // The vertical guide runs from 86 down to the selected row, and from its bottom at tY
            // + 26 to 250. For tY 146, the upper line is 60 long centred at 116, and the lower one
            // is 250 - 172 + 1 = 79 long centred at 211.
            if (tY > 86) {
                int len = tY - 86;
                drawCentredBar(g, 210, 86 + (len >> 1), 1, len, len >> 2, 0xffffff, 557256, false);
            }
            if (tY < 224) {
                int len = 250 - (tY + 26) + 1;
                drawCentredBar(g, 210, tY + 26 + (len >> 1), 1, len, len >> 2, 0xffffff, 557256, false);
            }
            drawBarSegment(g, 171, tY, 40, 1, 20, 0xffffff, 557256, 0);
            drawBarSegment(g, 171, tY + 26 - 1, 40, 1, 20, 0xffffff, 557256, 0);
            // Only the window from firstVisible to firstVisible + visibleCount is drawn. rowTop
            // advances 30 per row, whatever is drawn in it.
            for (int i2 = Game.firstVisible; i2 < Game.firstVisible + Game.visibleCount; i2++) {
                int rowMode = Game.raceParams[regionIdx][i2][0];
                if (Game.getLevelState(regionIdx, i2, (byte) 0) == 1) {
                    try {
                        Game.graphics.setColor(0);
                        Image img = Image.createImage("litlesmall_lock.png");
                        Game.graphics.drawImage(img, 184, rowTop + 13, 3);
                    } catch (Exception e) {
                        System.out.println(new StringBuffer().append("loading image-----------------------exception").append(e).toString());
                    }
                } else {
                    int iconFrame = Game.modeTable[rowMode][1];
                    Game.sprites[27].drawCells(g, iconFrame, 184, rowTop + 13, 0);
                }
                rowTop += iconSize;
            }

            int selectedMode = Game.raceParams[regionIdx][raceIdx][0];
            // 149 means locked. That label is drawn in font 1 lower down and sets
            // raceLocked.
            int nameTextId = Game.getLevelState(regionIdx, raceIdx, (byte) 0) == 1 ? 149 : Game.modeTable[selectedMode][0];
            raceLocked = false;
            if (nameTextId != 149) {
                Game.drawText(nameTextId, 0, 339, 99, 3);
            } else {
                raceLocked = true;
                Game.drawText(nameTextId, 1, 339, 140, 3);
            }
            // Track facts, best result and stars are skipped for a locked race and in state 34,
            // which leaves only the name.
            if (!(Game.getLevelState(regionIdx, raceIdx, (byte) 0) == 1 || Game.state == 34)) {
                Game.drawString(SoundBank.getString(287), 0, 223, 156, 6);
                Game.drawString(new StringBuffer().append(trackFacts[regionIdx][0]).append(" ").append(SoundBank.getString(146)).toString(), 0, 456, 156, 10);
                Game.drawString(SoundBank.getString(288), 0, 223, 171, 6);
                Game.drawString(new StringBuffer().append(trackFacts[regionIdx][1]).append(" M").toString(), 0, 456, 171, 10);
                Game.drawString(SoundBank.getString(289), 0, 223, 186, 6);
                Game.drawString(new StringBuffer().append("").append(trackFacts[regionIdx][2]).toString(), 0, 456, 186, 10);
                // A bestScores value of -1 means the race has no recorded result, so the
                // best-result line is left out.
                int bestResult = Game.bestScores[regionIdx][raceIdx];
                if (bestResult != -1) {
                    Game.drawString(SoundBank.getString(147), 0, 223, 201, 20);
                    String bestResultText = null;
                    // The result format depends on the race mode. Modes 0 and 6 use a place text,
                    // modes 2-4 use formatTime, mode 1 adds a unit, and mode 5 has two fixed
                    // texts.
                    if (Game.raceParams[regionIdx][raceIdx][0] == 0 || Game.raceParams[regionIdx][raceIdx][0] == 6) {
                        // Place results read text 209 plus the stored place, so place 0 shows text
                        // 209 and place 2 shows text 211.
                        bestResultText = SoundBank.getString(209 + Game.bestPlaces[regionIdx][raceIdx]);
                    } else if (Game.raceParams[regionIdx][raceIdx][0] == 3 || Game.raceParams[regionIdx][raceIdx][0] == 4 || Game.raceParams[regionIdx][raceIdx][0] == 2) {
                        bestResultText = Game.formatTime(bestResult, 11);
                    } else if (Game.raceParams[regionIdx][raceIdx][0] == 1) {
                        bestResultText = new StringBuffer().append("").append(bestResult).append(" ").append(SoundBank.getString(212)).toString();
                    } else if (Game.raceParams[regionIdx][raceIdx][0] == 5) {
                        Game.fontSprites[0].setPalette(1);
                        if (Game.bestPlaces[regionIdx][raceIdx] == 0) {
                            bestResultText = SoundBank.getString(207);
                        } else {
                            bestResultText = SoundBank.getString(208);
                        }
                    }
                    if (bestResultText != null) {
                        Game.drawString(bestResultText, 0, 456, 201, 24);
                    }
                }
                Game.sprites[28].setPalette(0);
                Game.sprites[28].drawCells(g, 0, 0x14f, 0x89, 0);
                // Field 8 is the race's star count, shown as a fraction of 5 in palette 1. Palette
                // 0 is restored afterwards for later text.
                int raceStars = Game.getLevelState(regionIdx, raceIdx, (byte) 8);
                Game.fontSprites[0].setPalette(1);
                Game.drawString(new StringBuffer().append("").append(raceStars).append("/5").toString(), 0, 0x16d, 0x89, 33);
                Game.fontSprites[0].setPalette(0);
            }

        }
    }

    /**
     * Outside state 24 the width is forced to 0x9c and the bar starts at x 0. In state 24 it
     * starts at 0x9e with the caller's width. The bonus bar is centred on the same point and
     * skipped in compact mode, and a white outline is drawn around the full width.
     */
    public static void drawCarStats(Graphics g, int y, int width, int height, int bonusWidth, int edgeColor, int color, int bonusEdgeColor, int bonusColor) {
        if (Game.state != 24) {
            width = 0x9c;
        }
        int xOffset = 0;
        if (Game.state == 24) {
            xOffset = 0x9e;
        }
        drawCentredBar(g, xOffset + (width >> 1), y, width, height, width >> 2, color, edgeColor, true);
        if (!Game.compactMode) {
            drawCentredBar(g, xOffset + (width >> 1), y, bonusWidth, height, bonusWidth >> 2, bonusColor, bonusEdgeColor, true);
        }
        g.setColor(0xffffff);
        g.drawRect(xOffset, y - 1, width - 1, height);
    }

    /**
     * Style 1 is the highlighted frame, -1 is the greyed empty frame, and any other value uses the
     * normal colours. The three nested squares are 26, 28 and 30 pixels around a 21-pixel gradient
     * face starting 3 pixels in. An icon is drawn centred in the square only when it is 0 or
     * above.
     */
    private static void drawSlotFrame(Graphics g, int icon, int x, int y, int frameStyle) {
        int outerColor = 0x40b0;
        int backColor = 1599736;
        int fillColor = 999010;
        int baseColor = 5296376;
        if (frameStyle == 1) {
            outerColor = 7667711;
            backColor = 0xffffff;
        } else if (frameStyle == -1) {
            outerColor = 11645361;
            backColor = 6645093;
            fillColor = 0;
            baseColor = 0x3c3c3c;
        }
        drawGradientBar(g, (x - 13) + 3, y + 3, 21, 21, fillColor, baseColor, 1, false);
        g.setColor(0x2050);
        g.drawRect(x - 13, y, 26, 26);
        g.setColor(outerColor);
        g.drawRect((x - 13) - 3, y - 3, 30, 30);
        g.setColor(backColor);
        g.drawRect((x - 13) - 2, y - 2, 28, 28);
        if (icon >= 0) {
            Game.sprites[27].drawCells(g, icon, x, y + 13, 0);
        }
    }

    /**
     * The car from configBytes[0] is drawn at 100 plus carSlideOffset on baseline 257. Frame 14 is
     * used only for sprite 16 outside compact mode, and frame 10 otherwise. Nothing is drawn if
     * that sprite is not loaded.
     */
    public static void drawSelectedCar() {
        // Race mode uses the fixed entry 6 for the installed paint. Outside races the second layer
        // from sprite 6 is added only when carModels[car][5] > 0.
        int x = 100 + Game.carSlideOffset;
        byte car = Game.configBytes[0];
        int carSpriteId = Game.carSpriteIds[car][1];
        Sprite sprite = Game.sprites[carSpriteId];
        byte paintIndex = Game.installedVariants[Game.compactMode ? 6 : car][0];
        int frame = !Game.compactMode && carSpriteId == 16 ? 14 : 10;
        if (sprite != null) {
            sprite.setPalette(paintIndex);
            sprite.drawCells(Game.graphics, frame, x, 257, 0);
            if (!Game.compactMode) {
                if (Game.carModels[car][5] > 0) {
                    // The extra layer is offset by the position of cell 0 of frame 10, so it lines
                    // up with the body drawn at the same x and baseline.
                    int y = Game.sprites[carSpriteId].getCellY(10, 0);
                    int x1 = Game.sprites[carSpriteId].getCellX(10, 0);
                    Game.sprites[6].setPalette(Game.installedVariants[car][1]);
                    Game.sprites[6].drawCells(Game.graphics, Game.carModels[car][5], x + x1, y + 257, 0);
                }
            }
        }
    }

    public static void drawArrowPair(Graphics g, int negStart, int posStart, int trackY, boolean vertical) {
        int offset = 0;
        // The 3 px inset applies only when the low 9 gameClock bits are 0xff or below, and never on
        // screens 26 or 48.
        if ((Game.gameClock & 0x1ffL) <= 0xffL && Game.state != 26 && Game.state != 48) {
            offset = 3;
        }
        // Vertical pairs test keys 2 and 8, and horizontal pairs test keys 4 and 6. The pressed
        // frame is the unpressed one plus 1. The inset moves the negative arrow back and the
        // positive arrow forward, so the pair pulses while gameClock counts through 512 ticks.
        if (vertical) {
            if (MenuScreen.isButtonPressed(2)) {
                Game.sprites[41].drawCells(g, 9, trackY, negStart - offset, 0);
            } else {
                Game.sprites[41].drawCells(g, 8, trackY, negStart - offset, 0);
            }
            if (MenuScreen.isButtonPressed(8)) {
                Game.sprites[41].drawCells(g, 5, trackY, posStart + offset, 0);
            } else {
                Game.sprites[41].drawCells(g, 4, trackY, posStart + offset, 0);
            }
        } else {
            if (MenuScreen.isButtonPressed(4)) {
                Game.sprites[41].drawCells(g, 7, negStart - offset, trackY, 0);
            } else {
                Game.sprites[41].drawCells(g, 6, negStart - offset, trackY, 0);
            }
            if (MenuScreen.isButtonPressed(6)) {
                Game.sprites[41].drawCells(g, 3, posStart + offset, trackY, 0);
            } else {
                Game.sprites[41].drawCells(g, 2, posStart + offset, trackY, 0);
            }
        }
    }

    /**
     * Draws a dark bar extending left from x 267 near the top of the screen, then five mirrored
     * pairs of white lines at y 2, 4, 43, 41 and 39, with half-widths 117, 134, 83, 116 and 133.
     */
    public static void drawGaragePanel(Graphics g, int x, int y, int width, int height) {
        int col1 = 0x20202;
        int col2 = 14935782;
        int col3 = 0xffffff;

        drawBarSegment(g, 267, 4, 200, 35, 100, col1, 2191058, 1);
        g.setColor(col1);
        drawBarSegment(g, 150, 2, 117, 1, 58, col3, col2, 0);
        drawBarSegment(g, 150, 2, 117, 1, 58, col3, col2, 1);
        drawBarSegment(g, 134, 4, 134, 1, 67, col3, col2, 0);
        drawBarSegment(g, 134, 4, 134, 1, 67, col3, col2, 1);
        drawBarSegment(g, 183, 43, 83, 1, 41, col3, col2, 0);
        drawBarSegment(g, 183, 43, 83, 1, 41, col3, col2, 1);
        drawBarSegment(g, 149, 41, 116, 1, 58, col3, col2, 0);
        drawBarSegment(g, 149, 41, 116, 1, 58, col3, col2, 1);
        drawBarSegment(g, 133, 39, 133, 1, 66, col3, col2, 0);
        drawBarSegment(g, 133, 39, 133, 1, 66, col3, col2, 1);
    }

    /**
     * Unlocks only the first locked car from index 1 onward, and only once totalStars reaches its
     * threshold in carModels[next][1]. At most one car unlocks per call.
     */
    public static void unlockNextCar() {
        // The car index goes to queueValue with slot 2, the same number that drawEntryRow draws as
        // a car entry from carModels column 3. If every car is unlocked, next stays -1 and nothing
        // happens.
        int stars = totalStars();
        int next = -1;
        for (int i = 1; i < Game.carModels.length; i++) {
            if (Game.carStates[i] == 0) {
                next = i;
                break;
            }
        }
        if (next > 0) {
            if (stars >= Game.carModels[next][1]) {
                Game.carStates[next] = 1;
                Game.queueValue(2, next);
            }
        }
    }

    /**
     * Categories from 2 and variants from 1 are checked against their variantLevels threshold.
     * Only items still in state 0 move to 1, so repeated calls queue each unlock once. The event
     * packs the category in the high 16 bits, so category 3 variant 2 is queued as 196610, which
     * drawEntryRow splits again.
     */
    static void unlockUpgrades() {
        int stars = totalStars();
        for (int i = 2; i < Game.partStates.length; i++) {
            for (int j = 1; j < Game.partStates[i].length; j++) {
                if (stars >= Game.variantLevels[i][j]) {
                    if (Game.partStates[i][j] == 0) {
                        Game.partStates[i][j] = 1;
                        Game.queueValue(3, (i << 16) + j);
                    }
                }
            }

        }

    }

    /**
     * Kind 0 is true when every race of every region is 11 or above. Kinds 1-6 check one region (kind -
     * 1). Kinds 7-9 read upgradeMask.
     */
    public static boolean isUnlocked(int kind) {
        // Kinds 1 to 6 look for the first race in the region below 11 and fail if one is found.
        // Kind 0 walks as many regions as regionTable has rows. Any kind of 10 or more reaches the
        // switch with no case and returns false.
        int i = -1;
        if (kind == 0) {
            for (int regionIdx = 0; regionIdx < Game.regionTable.length; regionIdx++) {
                for (int raceIdx = 0; raceIdx < Game.levelStates[regionIdx].length; raceIdx++) {
                    if (Game.levelStates[regionIdx][raceIdx] < 11) {
                        return false;
                    }
                }

            }

            return true;
        }
        if (kind < 7) {
            for (int raceIdx = 0; raceIdx < Game.levelStates[kind - 1].length; raceIdx++) {
                if (Game.levelStates[kind - 1][raceIdx] < 11) {
                    i = raceIdx;
                    break;
                }
            }

            if (i > -1) {
                return false;
            }
            return true;
        }
        switch (kind) {
            case 7:
                if ((Game.upgradeMask & 8) != 0) {
                    return true;
                }
                break;

            case 8:
                if ((Game.upgradeMask & 4) != 0) {
                    return true;
                }
                break;

            case 9:
                if ((Game.upgradeMask & 2) != 0) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Engine types 0 to 4 have fixed labels. Any other value is returned as its decimal text, so 7
     * gives "7".
     */
    public static String engineName(int engineType) {
        switch (engineType) {
            case 0:
                return "L4";
            case 1:
                return "V8";
            case 2:
                return "L-Twin";
            case 3:
                return "W16";
            case 4:
                return "V12";
        }
        return new StringBuffer().append("").append(engineType).toString();
    }

    /**
     * A full 147-pixel track is the base stat raised by categoryBase times totalStats percent.
     * With a base of 200 and a bonus of 50 percent, max is 300, so values 150 and 210 map to 73
     * and 102 and span x 298 to 327. Four slanted rows, shifted by 5 - i, paint the rest of the
     * track in 0xf0f0f0 and the changed span in the change colour. Rises use 0xc800 and falls
     * 0xff0000, swapped for stat 2.
     */
    private static void drawStatBar(int currentValue, int newValue, int stat, int barX, int y) {
        byte car = Game.configBytes[0];
        short[] stats = Game.carSpecs[car];
        int max = stats[stat] * (100 + Game.categoryBase[stat + 1] * Game.totalStats[stat + 1]) / 100;
        int sx;
        int ex;
        int changeColor;
        if (currentValue < newValue) {
            sx = currentValue * 147 / max;
            ex = newValue * 147 / max;
            changeColor = stat == 2 ? 0xff0000 : 0xc800;
        } else {
            sx = newValue * 147 / max;
            ex = currentValue * 147 / max;
            changeColor = stat == 2 ? 0xc800 : 0xff0000;
        }
        int startX = sx + 225;
        int endX = ex + 225;
        for (int i = 1; i < 5; i++) {
            int x1 = (5 - i);
            if (endX < 372) {
                Game.graphics.setColor(0xf0f0f0);
                Game.graphics.drawLine(endX + x1, y + i, x1 + 372, y + i);
            }
            if (sx < ex) {
                Game.graphics.setColor(changeColor);
                Game.graphics.drawLine(startX + x1, y + i, endX + x1, y + i);
            }
        }
    }

    /**
     * Garage part-category screen. While loading it restores the remembered slot (0 in state 23) and
     * draws the static stat panel once. Every frame it draws a three-icon carousel around the
     * selection and animates slideOffset back to zero.
     */
    static void drawGarageScreen() {
        byte car = Game.configBytes[0];
        // On a redraw the cursor returns to the last confirmed category, or to 0 when coming from
        // state 23, and Game.loadSlot runs for the car before the selection is read.
        if (Game.redrawPending) {
            if (Game.previousState == 23) {
                Game.cursorPositions[Game.menuDepth] = 0;
            } else {
                Game.cursorPositions[Game.menuDepth] = lastSelected;
            }
            Game.loadSlot(car);
        }
        int sel = Game.cursorPositions[Game.menuDepth];
        if (Game.redrawPending) {
            Game.pushScreen();
            slideOffset = 0;
            drawDialog(Game.graphics, SoundBank.getString(94), 158, 48, 320, 133, SoundBank.getString(2), SoundBank.getString(1), true, true, false);
            drawCentredBar(Game.graphics, 315, 94, 240, 1, 60, 0xffffff, 557256, true);
            drawCentredBar(Game.graphics, 315, 52, 240, 1, 60, 0xffffff, 557256, true);
            drawCentredBar(Game.graphics, 315, 123, 240, 1, 60, 0xffffff, 557256, true);
            short[] s = Game.carSpecs[car];
            Game.computeStats(Game.categorySums, Game.selectedVariants);
            Game.computeStats(Game.modifierTable, Game.installedVariants[car]);
            int y = 140;
            int spacing = 12;
            Game.fontSprites[0].setPalette(0);
            // Stat 1 is skipped, so rows are drawn for stats 0, 2 and 3 at y 140, 152 and 164.
            for (int j = 0; j < 4; j++) {
                if (j != 1) {
                    // Stat 2 uses labelIds[2] in metric mode and the following text id otherwise.
                    // The other stats always use their own label.
                    int labelId = (j != 2) ? Game.labelIds[j] : (Game.metricUnits ? Game.labelIds[j] : Game.labelIds[j] + 1);
                    Game.drawText(labelId, 0, 257, y, 24);
                    Game.sprites[25].drawCells(Game.graphics, 5, 313, y + 2, 0);
                    int installedValue = Game.applyStat(s[j], j + 1, Game.modifierTable);
                    int previewValue = Game.applyStat(s[j], j + 1, Game.categorySums);
                    drawStatBar(installedValue, previewValue, j, 225, y);
                    if (j == 0) {
                        int unit = Game.metricUnits ? 23 : 24;
                        // Outside metric mode the speed is converted with * 1000 / 1609, so 200
                        // shows as 124, and the unit text is 24 instead of 23.
                        int val = Game.metricUnits ? previewValue : (previewValue * 1000) / 1609;
                        String txt = new StringBuffer().append(val).append(" ").append(SoundBank.getString(unit)).toString();
                        Game.drawString(txt, 0, 390, y, 20);
                        if (installedValue == previewValue) {
                        } else {
                            txt = new StringBuffer().append(val).append("").toString();
                            Game.drawString(txt, 0, 390, y, 20);
                        }
                    } else if (j == 2) {
                        // Stat 2 is stored in tenths, so 57 shows as "5.7" followed by its unit
                        // text.
                        String val = new StringBuffer().append(previewValue / 10).append(".").append(previewValue % 10).toString();
                        String txt = new StringBuffer().append(val).append(" ").append(SoundBank.getString(j + 24)).toString();
                        Game.drawString(txt, 0, 390, y, 20);
                        if (installedValue == previewValue) {
                        } else {
                            txt = val;
                            Game.drawString(txt, 0, 390, y, 20);
                        }
                    } else {
                        String txt = new StringBuffer().append(previewValue).append(" ").append(SoundBank.getString(j + 24)).toString();
                        Game.drawString(txt, 0, 390, y, 20);
                        if (installedValue == previewValue) {
                        } else {
                            txt = new StringBuffer().append(previewValue).append("").toString();
                            Game.drawString(txt, 0, 390, y, 20);
                        }
                    }
                    y += spacing;
                }
            }

            Game.popScreen();
        }
        Game.drawBackground();
        drawArrowPair(Game.graphics, 198, 435, 74, false);
        int count = Game.partIcons.length;
        int slotX = 230 + slideOffset;
        int first;
        // Three slots, sel - 1 to sel + 1, are drawn 50 pixels apart from 230 plus slideOffset.
        // (count + i) % count wraps the ends, so with sel 0 and 9 categories the slots are 8, 0
        // and 1.
        for (int i = first = sel - 1; i < first + 3; i++) {
            // While sliding, the slot leaving the view is not drawn
            if ((slideOffset >= -5 || i != first) && (slideOffset <= 5 || i != first + 3 - 1)) {
                int slotIdx = (count + i) % count;
                // When carModels[car][5] is negative, slot 1 is skipped. Incrementing first also
                // shortens the loop by one.
                if (Game.carModels[car][5] < 0 && slotIdx == 1) {
                    first++;
                    continue;
                }
                int categoryIcon = Game.partIcons[slotIdx];
                int highlight;
                if (sel == slotIdx && slideOffset == 0) {
                    highlight = 1;
                } else {
                    highlight = 0;
                }
                drawSlotFrame(Game.graphics, categoryIcon, slotX + 0x28, 0x3c, highlight);
                // Categories above 1 blink a badge for 5 of every 10 frames when any variant is
                // unlocked but not bought. The break stops after the first such variant.
                if (slotIdx > 1) {
                    for (int k = 1; k < Game.partStates[slotIdx].length; k++) {
                        if (Game.partStates[slotIdx][k] == 1) {
                            if (Game.frameCounter % 10 < 5) {
                                Game.sprites[25].drawCells(Game.graphics, 6, slotX, 0x47, 0);
                                break;
                            }
                        }
                    }

                }
            }
            slotX += 0x32;
        }
        Game.graphics.setClip(0, 0, 480, 320);
        Game.fontSprites[1].setPalette(0);
        Game.drawString(SoundBank.getString(Game.partNameIds[sel]), 1, 315, 110, 3);
        Game.dirtyFlags[Game.menuDepth] = false;
        // When handleKeys reports a choice, the category is remembered in lastSelected for
        // drawUpgradeScreen before jumping.
        if (Game.handleKeys(Game.menuDepth, Game.partIcons.length, 13, 14, true)) {
            lastSelected = Game.cursorPositions[Game.menuDepth];
            Game.jumpTo(0);
        }
        // If key 14 or key 7 is negative while keys 13 and 5 are not, the carousel slides in from
        // +50. If key 13 or key 5 is negative, it slides from -50. A skipped slot 1 is stepped
        // over to 2 or back to 0. The new and neighbouring categories, taken modulo 9, get their
        // installed variants back in selectedVariants, which drops any preview.
        if (Game.keyStates[13] >= 0 && Game.keyStates[5] >= 0) {
            if (Game.keyStates[14] < 0 || Game.keyStates[7] < 0) {
                slideOffset = 50;
                int newCursor = Game.cursorPositions[Game.menuDepth];
                int prev = (newCursor + 9 - 1) % 9;
                if (Game.carModels[car][5] < 0 && newCursor == 1) {
                    Game.cursorPositions[Game.menuDepth] = (Game.cursorPositions[Game.menuDepth] + 1) % 9;
                    newCursor = Game.cursorPositions[Game.menuDepth];
                }
                Game.selectedVariants[newCursor] = Game.installedVariants[car][newCursor];
                Game.selectedVariants[prev] = Game.installedVariants[car][prev];
            }
        } else {
            slideOffset = -50;
            int newCursor = Game.cursorPositions[Game.menuDepth];
            int next = (newCursor + 1) % 9;
            if (Game.carModels[car][5] < 0 && newCursor == 1) {
                Game.cursorPositions[Game.menuDepth] = (Game.cursorPositions[Game.menuDepth] + 9 - 1) % 9;
                newCursor = Game.cursorPositions[Game.menuDepth];
            }
            Game.selectedVariants[newCursor] = Game.installedVariants[car][newCursor];
            Game.selectedVariants[next] = Game.installedVariants[car][next];
        }
        // 27 is subtracted toward zero and the value clamped, so 50 becomes 23 and then 0, and -50
        // becomes -23 and then 0.
        if (slideOffset > 0) {
            slideOffset -= 27;
            if (slideOffset < 0) {
                slideOffset = 0;
            }
        } else if (slideOffset < 0) {
            slideOffset += 27;
            if (slideOffset > 0) {
                slideOffset = 0;
            }
        }
        if (Game.keyStates[18] < 0) {
            Game.goBack();
        }
    }

    /**
     * Edits the category in lastSelected. Category 0 shows colour swatches from carColors, and
     * others list variants with their lock, cost or owned state. Moving the cursor previews
     * through selectedVariants, and confirming an unlocked but unbought item sets Game.purchasing,
     * which shows showConfirmDialog on the next frames instead of the key handling.
     */
    static void drawUpgradeScreen() {
        byte car = Game.configBytes[0];
        if (Game.dirtyFlags[Game.menuDepth] || Game.redrawPending) {
            // The static stat labels are redrawn on a redraw, and also after a purchase while
            // purchasePending is set.
            if (Game.redrawPending || purchasePending) {
                Game.pushScreen();
                slideOffset = 0;
                drawDialog(Game.graphics, SoundBank.getString(94), 158, 48, 320, 133, SoundBank.getString(2), null, false, true, false);
                drawCentredBar(Game.graphics, 315, 52, 240, 1, 60, 0xffffff, 557256, true);
                drawCentredBar(Game.graphics, 315, 123, 240, 1, 60, 0xffffff, 557256, true);
                Game.computeStats(Game.categorySums, Game.selectedVariants);
                Game.computeStats(Game.modifierTable, Game.installedVariants[Game.configBytes[0]]);
                int y = 140;

                int spacing = 12;
                Game.fontSprites[0].setPalette(0);
                for (int j = 0; j < 4; j++) {
                    if (j != 1) {
                        int labelId = (j != 2) ? Game.labelIds[j] : (Game.metricUnits ? Game.labelIds[j] : Game.labelIds[j] + 1);
                        Game.drawText(labelId, 0, 257, y, 24);
                        Game.sprites[25].drawCells(Game.graphics, 5, 313, y + 2, 0);

                        y += spacing;
                    }
                }

                Game.popScreen();
            }
            // The car preview uses selectedVariants, not installed ones, so the previewed colour
            // and extra layer show before anything is fitted. The sprite id is carModels column 0
            // plus 7.
            if (Game.dirtyFlags[Game.menuDepth] || Game.redrawPending) {
                Game.pushScreen();
                int sprId = Game.carModels[car][0] + 7;
                int carFrame = (sprId == 16) ? 14 : 10;
                Game.sprites[sprId].setPalette(Game.selectedVariants[0]);
                Game.sprites[sprId].drawCells(Game.graphics, carFrame, 100, 257, 0);
                if (Game.carModels[car][5] > 0) {
                    int y = Game.sprites[sprId].getCellY(10, 0);
                    int x = Game.sprites[sprId].getCellX(10, 0);
                    Game.sprites[6].setPalette(Game.selectedVariants[1]);
                    Game.sprites[6].drawCells(Game.graphics, Game.carModels[car][5], x + 100, y + 257, 0);
                }
                Game.popScreen();
            }
        }
        Game.drawBackground();
        // A fresh screen puts the cursor on the variant fitted for this category.
        if (Game.redrawPending) {
            Game.cursorPositions[Game.menuDepth] = Game.installedVariants[car][lastSelected];
        }

        // The colour swatch runs from the car colour toward a blend with white in 5-pixel steps. A
        // tick marks the fitted colour, and the outline blinks for 10 of every 20 frames.
        if (lastSelected == 0) {
            int blinkTick = Game.frameCounter % 20;
            int slot = Game.cursorPositions[Game.menuDepth];

            drawGradientBar(Game.graphics, 285, 91, 66, 23, Game.carColors[car][slot], Game.blendColor(0xffffff, Game.carColors[car][slot], 50), 5, true);

            if (Game.installedVariants[car][lastSelected] == slot) {
                Game.sprites[41].drawCells(Game.graphics, 32, 373, 114, 0);
            }
            if (slot == Game.cursorPositions[Game.menuDepth] && blinkTick < 10) {
                Game.graphics.setColor(11524080);
                Game.graphics.drawRect(285, 91, 69, 23);
            } else {
                Game.graphics.setColor(0x777777);
                Game.graphics.drawRect(285, 91, 69, 23);
            }
        } else {
            Game.fontSprites[0].setPalette(0);
            String label;

            int sel = Game.cursorPositions[Game.menuDepth];
            if (sel == 0) {
                label = SoundBank.getString(187);
            } else {
                // Variant 0 always uses text 187. Other variants use their variantValues entry
                // plus the index. Locked items switch the font to palette 2 before the name is
                // drawn.
                label = SoundBank.getString(Game.variantValues[lastSelected][sel] + sel);
            }
            if (Game.partStates[lastSelected][sel] == 0) {
                Game.fontSprites[0].setPalette(2);
            }
            Game.drawString(label, 0, 318, 99, 3);
            Game.fontSprites[0].setPalette(1);
            // partStates values: 0 is locked, 1 is unlocked but not bought, 2 is bought. Only
            // bought items show the owned text. The others show their cost.
            if (Game.partStates[lastSelected][sel] != 1 && Game.partStates[lastSelected][sel] != 0) {
                Game.drawString(SoundBank.getString(286), 0, 318, 113, 3);
                if (Game.installedVariants[car][lastSelected] == sel) {
                    Game.sprites[41].drawCells(Game.graphics, 32, 373, 114, 0);
                }
            } else {
                // The cost is the variantStats value times 1000, so 25 shows as "$25 000".
                label = formatNumber(Game.variantStats[lastSelected][sel][0] * 1000);
                Game.drawString(label, 0, 318, 113, 3);
            }
        }
        drawArrowPair(Game.graphics, 0xc3, 440, 0x6a, false);
        drawSlotFrame(Game.graphics, Game.partIcons[lastSelected], 319, 60, 0);
        Game.dirtyFlags[Game.menuDepth] = false;
        short[] s = Game.carSpecs[Game.configBytes[0]];
        Game.computeStats(Game.categorySums, Game.selectedVariants);
        Game.computeStats(Game.modifierTable, Game.installedVariants[Game.configBytes[0]]);
        int y = 140;
        int spacing = 12;
        // Same stat rows as the garage screen. A rise is drawn in palette 0 and a fall in palette
        // 2, swapped for stat 2, matching the bar colours in drawStatBar.
        for (int i3 = 0; i3 < 4; i3++) {
            if (i3 != 1) {
                Game.fontSprites[0].setPalette(0);
                int installedValue = Game.applyStat(s[i3], i3 + 1, Game.modifierTable);
                int previewValue = Game.applyStat(s[i3], i3 + 1, Game.categorySums);
                drawStatBar(installedValue, previewValue, i3, 225, y);
                if (i3 == 0) {
                    int unit = Game.metricUnits ? 23 : 24;
                    int val = Game.metricUnits ? previewValue : (previewValue * 1000) / 1609;
                    String txt = new StringBuffer().append(val).append(" ").append(SoundBank.getString(unit)).toString();
                    Game.drawString(txt, 0, 390, y, 20);
                    if (installedValue == previewValue) {
                    } else {
                        Game.fontSprites[0].setPalette(installedValue < previewValue ? 0 : 2);
                        txt = new StringBuffer().append(val).append("").toString();
                        Game.drawString(txt, 0, 390, y, 20);
                    }
                } else if (i3 == 2) {
                    String val = new StringBuffer().append(previewValue / 10).append(".").append(previewValue % 10).toString();
                    String txt = new StringBuffer().append(val).append(" ").append(SoundBank.getString(i3 + 24)).toString();
                    Game.drawString(txt, 0, 390, y, 20);
                    if (installedValue == previewValue) {
                    } else {
                        Game.fontSprites[0].setPalette(installedValue < previewValue ? 2 : 0);
                        txt = val;
                        Game.drawString(txt, 0, 390, y, 20);
                    }
                } else {
                    String txt = new StringBuffer().append(previewValue).append(" ").append(SoundBank.getString(i3 + 24)).toString();
                    Game.drawString(txt, 0, 390, y, 20);
                    if (installedValue == previewValue) {
                    } else {
                        Game.fontSprites[0].setPalette(installedValue < previewValue ? 0 : 2);
                        txt = new StringBuffer().append(previewValue).append("").toString();
                        Game.drawString(txt, 0, 390, y, 20);
                    }
                }
                y += spacing;
            }
        }

        // An affordable item gets header 8 and a two-button dialog 181 pixels tall, placed at y
        // 36. A short balance gets header 13 and an OK-only dialog 141 tall at y 56, which shows
        // no purchase. Any frame spent here returns early, so the keys below are not read while
        // the dialog is open.
        if (Game.purchasing) {
            String header = "";
            boolean okOnly = true;
            int selection = Game.cursorPositions[Game.menuDepth];
            int cost = Game.variantStats[lastSelected][selection][0] * 1000;
            // Only an unlocked, unbought item reaches a real buy choice. The okOnly path shows
            // a single OK button and no purchase.
            if (Game.partStates[lastSelected][selection] == 1) {
                if (Game.coins < cost) {
                    header = SoundBank.getString(13);
                } else {
                    header = SoundBank.getString(8);
                    okOnly = false;
                }

            }
            int baseHeight = 101;
            if (okOnly) {
                baseHeight += 40;
                Game.dialogChoice = 1;
            } else {
                baseHeight += 80;
            }

            int yOffset = 126 - (baseHeight >> 1);
            int result = showConfirmDialog(header, okOnly ? 1 : 0, yOffset, 376, 70);
            // A purchase marks the item bought, moves the cost from coins to coinsSpent and saves,
            // then flags the screen dirty so the next frame redraws with the new state.
            if (result == 1) {
                try {
                    Game.partStates[lastSelected][selection] = 2;
                    Game.coins -= cost;
                    Game.coinsSpent += cost;
                    Game.saveGame();
                    Game.dirtyFlags[Game.menuDepth] = true;
                    purchasePending = true;
                    return;
                } catch (Exception e) {
                }
            }
            return;
        } else {

            // Only non-default variants of categories above 1 get a marker. A locked one gets the
            // small lock image, and an unlocked but unbought one gets a badge blinking 5 of every
            // 10 frames.
            int sel = Game.cursorPositions[Game.menuDepth];
            if (sel > 0 && lastSelected > 1) {
                if (Game.partStates[lastSelected][sel] == 0) {
                    try {
                        Game.graphics.setColor(0);
                        Image img = Image.createImage("lock_small.png");

                        Game.graphics.drawImage(img, 373, 114, 3);
                    } catch (Exception e) {
                        System.out.println(new StringBuffer().append("loading image-----------------------exception").append(e).toString());
                    }
                } else if (Game.partStates[lastSelected][sel] == 1) {
                    if (Game.frameCounter % 10 < 5) {
                        Game.sprites[25].drawCells(Game.graphics, 6, 373, 114, 0);
                    }
                }
            }

        }

        // The back softkey is drawn and canSelect is set only when the item under the cursor is
        // not locked.
        if (Game.partStates[lastSelected][Game.cursorPositions[Game.menuDepth]] != 0) {
            drawSoftkeys(null, SoundBank.getString(1));
        }

        if (Game.partStates[lastSelected][Game.cursorPositions[Game.menuDepth]] == 0) {
            Game.canSelect = false;
        } else {
            Game.canSelect = true;
        }

        // The cursor range is the number of car colours for category 0 and variantCounts for the
        // others.
        int count = lastSelected == 0 ? Game.carColors[car].length : Game.variantCounts[lastSelected];
        boolean changed = Game.handleKeys(Game.menuDepth, count, 13, 14, true);

        if (changed) {
            // Colours, variant 0 and any item not in state 1 are fitted straight away if not
            // locked, then the game is saved. An unlocked but unbought item opens the purchase
            // dialog with choice 2 selected.
            if (lastSelected == 0 || Game.cursorPositions[Game.menuDepth] <= 0 || Game.partStates[lastSelected][Game.cursorPositions[Game.menuDepth]] != 1) {

                if (Game.partStates[lastSelected][Game.cursorPositions[Game.menuDepth]] != 0) {
                    Game.installedVariants[car][lastSelected] = (byte) Game.cursorPositions[Game.menuDepth];
                    Game.jumpTo(0);
                    Game.saveGame();

                }
            } else {
                Game.purchasing = true;
                Game.dialogChoice = 2;
            }
        }

        // Any left or right key previews the highlighted item in selectedVariants. Installed levels
        // are left unchanged.
        if (Game.keyStates[13] < 0 || Game.keyStates[5] < 0 || Game.keyStates[14] < 0 || Game.keyStates[7] < 0) {
            Game.selectedVariants[lastSelected] = (byte) Game.cursorPositions[Game.menuDepth];
        }

        // Back puts the cursor on the fitted variant before leaving, so the next visit starts
        // there.
        if (Game.keyStates[18] < 0) {
            Game.cursorPositions[Game.menuDepth] = Game.installedVariants[car][lastSelected];
            Game.goBack();
        }
    }

    /**
     * Clears the screen, draws text 280 wrapped to 200 pixels in palette 2, then resets the
     * palette to 0 and draws only the secondary softkey with its pressed overlay.
     */
    static void drawLoadingScreen() {
        Game.graphics.setColor(0);
        Game.fillInClip(0, 0, 480, 320);
        Game.fontSprites[0].setPalette(2);
        String label = Game.wrapText(SoundBank.getString(280), 0, 200);
        Game.drawString(label, 0, 240, 150, 3);
        Game.fontSprites[0].paletteIndex = 0;
        drawSoftkeys(null, SoundBank.getString(1));
        drawButtonIcons(-1, 1);
    }

    /**
     * Returns 0 while waiting. Key 18 returns 2. Keys 15, 19 or 6 return dialogChoice for kind 0
     * and 2 for kind 1. Both of these exits clear Game.purchasing. In kind 0, choice 1 is the
     * upper button with text 16 and choice 2 the lower one with text 15, 40 pixels below y + 105.
     */
    static int showConfirmDialog(String msg, int dialogKind, int rectYPos, int rectHeight, int padding) {
        Game.graphics.setColor(0);
        Game.fillInClip(0, 0, 480, 320);
        drawGradientBar(Game.graphics, 0, 5, 480, 370, 7223, 0x3355, 1, false);
        Game.backItems.drawCells(Game.graphics, 0, 240, 145, 0);
        Game.fontSprites[1].setPalette(2);
        Game.drawWrappedString(Game.wrapText(msg, 1, 180), 1, 240, rectYPos + 45, 3);
        int buttonY = rectYPos + 105;
        if (dialogKind == 0) {
            drawPanelButton(240, buttonY, Game.dialogChoice == 1);
            drawPanelButton(240, buttonY + 40, Game.dialogChoice == 2);
            Game.drawText(16, 1, 240, buttonY, 3);
            Game.drawText(15, 1, 240, buttonY + 40, 3);
        } else if (dialogKind == 1) {
            drawPanelButton(240, buttonY, true);
            Game.drawText(0, 1, 240, buttonY, 3);
        }
        if (Game.keyStates[18] < 0) {
            Game.purchasing = false;
            return 2;
        }
        if (Game.keyStates[15] < 0 || Game.keyStates[19] < 0 || Game.keyStates[6] < 0) {
            Game.purchasing = false;
            if (dialogKind == 1) {
                return 2;
            }
            return Game.dialogChoice;
        }
        if ((dialogKind == 0 && (Game.keyStates[11] < 0 || Game.keyStates[3] < 0)) || Game.keyStates[12] < 0 || Game.keyStates[9] < 0) {
            // 3 - dialogChoice toggles between 1 and 2.
            Game.dialogChoice = 3 - Game.dialogChoice;
        }
        return 0;
    }

    /**
     * With 3 visible items, the block is 2 * 40 + 36 = 116 tall, so the margin is (180 - 116) >> 1
     * = 32 and row 0 starts at y 80. Slot 0 draws a region name, slot 1 a region and race mode,
     * slot 2 a car name and slot 3 a part category and variant. Other slots draw nothing.
     */
    static final void drawEntryRow(Graphics g, int listRow, int visibleItems, int eventSlot, int eventIndex) {
        // Rows are 40 pixels apart and centred vertically in the list area
        int entryTop = 48 + ((180 - ((visibleItems - 1) * 40 + 36)) >> 1) + listRow * 40;
        int textY = entryTop + 0x12;
        Game.fontSprites[0].setPalette(0);

        // Each event packs a group index in the high 16 bits and an item index in the low 16 bits
        int groupIdx = Game.pendingEvents[eventSlot][eventIndex] >> 16;
        int entryItem = Game.pendingEvents[eventSlot][eventIndex] & 0xffff;

        String detail;
        if (eventSlot == 0) {
            detail = SoundBank.getString(Game.regionTable[entryItem][1]);
            drawSlotFrame(g, 0x13, 0xd2, entryTop, 0);
            Game.drawString(detail, 0, 0x10b, textY, 6);
        } else if (eventSlot == 3) {
            detail = SoundBank.getString(Game.partNameIds[groupIdx]);
            detail = new StringBuffer().append(detail).append("\n").append(SoundBank.getString(Game.variantValues[groupIdx][entryItem] + entryItem)).toString();
            drawSlotFrame(g, Game.partIcons[groupIdx], 0xd2, entryTop, 0);
            Game.drawString(detail, 0, 0x10b, textY, 6);
        } else if (eventSlot == 2) {
            detail = SoundBank.getString(Game.carModels[entryItem][3]);
            drawSlotFrame(g, 0x10, 0xd2, entryTop, 0);
            Game.drawString(detail, 0, 0x10b, textY, 6);
        } else if (eventSlot == 1) {
            detail = SoundBank.getString(Game.regionTable[groupIdx][1]);
            detail = new StringBuffer().append(detail).append("\n").append(SoundBank.getString(Game.modeTable[entryItem][0])).toString();
            drawSlotFrame(g, Game.modeTable[entryItem][1], 0xd2, entryTop, 0);
            Game.drawString(detail, 0, 0x10b, textY, 6);
        }
    }

    /**
     * Music select with two options. Confirming sets musicEnabled when option 1 is chosen, then
     * applies the change and returns to the menu.
     */
    static final void drawSelectScreen() {
        // A redraw or resume paints the backdrop and resets the cursor to option 0. Each frame
        // then draws the prompt and options 6 and 7 at y 140 and 180. handleKeys uses keys 11 and
        // 12 over the two items, and a confirmation moves to state 12 with 15 as the next state.
        if (Game.redrawPending || Game.justResumed) {
            Game.graphics.setColor(0);
            Game.fillInClip(0, 0, 480, 320);
            drawGradientBar(Game.graphics, 0, 0x14, 480, 0x118, 7223, 0x3355, 1, false);
            Game.backItems.drawCells(Game.graphics, 0, 240, 160, 0);
            Game.cursorPositions[0] = 0;
            Game.fontSprites[1].paletteIndex = 1;
            try {
                drawSoftkeys(null, null);
            } catch (Exception e) {
            }
        }
        Game.graphics.setClip(4, 78, 472, 218);
        Game.fontSprites[1].paletteIndex = 1;
        String label = Game.wrapText(SoundBank.getString(5), 1, 472);
        Game.drawWrappedString(label, 1, 240, 0x55, 3);
        for (int i = 0; i < 2; i++) {
            int slotY = 140 + i * 40;
            drawPanelButton(240, slotY, i == Game.cursorPositions[0]);
            if (i == Game.cursorPositions[0] && MenuScreen.isSelectionLit()) {
                Game.fontSprites[1].paletteIndex = 1;
            } else {
                Game.fontSprites[1].paletteIndex = 0;
            }
            Game.drawText(i + 6, 1, 240, slotY, 3);
        }

        boolean changed = Game.handleKeys(0, 2, 11, 12, true);
        if (changed) {
            Game.musicEnabled = Game.cursorPositions[0] == 1;
            Game.applyVolume();
            Game.inputEnabled = true;
            Game.setStateWithNext(12, 15);
            Game.loadPending = false;
        }
    }

    /**
     * Both bounds are inclusive, and reversed bounds are swapped first. For example, (1, 4) takes
     * the absolute value modulo 4 and adds 1, giving 1 to 4.
     */
    private static int randomInRange(int min, int max) {
        if (max == min) {
            return min;
        }
        if (max < min) {
            int tmp = min;
            min = max;
            max = tmp;
        }
        return (Math.abs(random.nextInt()) % ((max - min) + 1)) + min;
    }

    /**
     * The x start is nextInt() % 100, which can be negative, scaled to about -475 to 475. The y
     * start is -150 to 150. Both are wrapped onto the screen by drawStarfieldPanel. One particle
     * in five, drawn as 81 to 100, is white. The rest take a random packed value between 0xaaaaaa
     * and 0xffffff.
     */
    static void initParticles() {
        particleX = new short[160];
        particleY = new short[160];
        particleSpeed = new byte[160];
        particleFlags = new byte[160];
        particleColors = new int[160];

        for (int i = 0; i < 160; i++) {
            particleX[i] = (short) ((((random.nextInt()) % 100) * 480) / 100);
            particleY[i] = (short) randomInRange(-150, 150);
            particleSpeed[i] = (byte) (2 + randomInRange(-1, 1));
            particleFlags[i] = 0;
            int c = randomInRange(1, 100);
            if (c > 80) {
                particleColors[i] = 0xffffff;
            } else {
                c = randomInRange(0xaaaaaa, 0xffffff);
                particleColors[i] = c;
            }
        }
    }
}
