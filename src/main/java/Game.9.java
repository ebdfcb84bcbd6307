/*
 * Draws and drives three garage menus on a MIDP Canvas: a class picker, a car picker inside the
 * chosen class, and a detail page where an entry can be bought and a colour chosen. Each method
 * runs once per frame. On the first frame, while redrawPending is set, it builds a fixed backdrop
 * between pushScreen and popScreen; it then draws the moving parts, reads keys through handleKeys
 * and keyStates, and saves the choice before calling jumpTo, enterState or goBack. All state is
 * shared through static fields: selectedIndex[activeSlot] is the main cursor,
 * selectedIndex[activeSlot + 1] is a second cursor, and soundFlags entries are per-slot change
 * flags that force partial redraws.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game extends Canvas implements Runnable {
    private static int[] classIds = {17, 20, 28, 33};
    /**
     * Indexed by class: gridLayout.length is the class count for the class picker, and [class][1]
     * is the header sprite passed to drawSprite2.
     */
    static final int[][] gridLayout;

    /**
     * One row per detail entry. Column 0 is the sprite base, 1 the coin cost, 3 the description
     * id, 4 a cell in sprite 42, 5 an overlay cell in sprite 6 and 7 the purchase price.
     */
    static final int[][] entryTable;

    /**
     * While true, drawDetailScreen runs only the buy-confirm dialog and returns early.
     */
    static boolean purchasing;
    static int pendingState;
    static Graphics screenGraphics;
    /**
     * Indexed by key; a negative value marks a key as pressed, and index 18 is read as back.
     */
    static byte[] keyStates;

    static int frameCounter;
    static long tickCounter;
    static int levelNumber;
    static int gameState;
    static boolean dirtyA;
    static boolean redrawPending;
    static Sprite[] animSprites;
    static byte[] musicData;
    static boolean busy;
    /**
     * Cursor per slot; the slot after activeSlot holds the detail page's colour cursor.
     */
    static int[] selectedIndex;
    static boolean menuOpen;
    static boolean[] soundFlags;
    static int activeSlot;
    /**
     * Byte 0 is the chosen detail row, byte 1 the chosen class and byte 2 the chosen car in that
     * class.
     */
    static byte[] saveData;
    static boolean finished;
    /**
     * firstVisible and visibleCount form the car picker's scroll window, which is at most 3 rows.
     */
    static int firstVisible;
    static int visibleCount;
    /**
     * Per class and car, 32 packed bytes: the low 5 bits set a radius and the top bits a height
     * level for the rotating outline.
     */
    private static byte[][][] curveData;
    /**
     * entityData[class].length is the number of cars listed for that class.
     */
    static int[][][] entityData;
    static int animStep;
    static boolean soundEnabled;
    static int[][] bestScores;
    static int coins;
    static int lives;
    static Sprite[] sprites;
    static Sprite[] buttonSprites;
    private static boolean dataChanged;
    static int musicOn;
    /**
     * Per row: column 0 is the stored colour index and column 1 the overlay palette.
     */
    static byte[][] classTable;
    /**
     * Per row, the list of colours that can be chosen; its length bounds the colour cursor.
     */
    static int[][] pageTiles;
    /**
     * Four spec values per row, shown on the detail page.
     */
    static short[][] carSpecs;
    /**
     * Horizontal slide offset of the detail car sprite; it moves back to zero by 20 each frame.
     */
    static int mapHeight2;
    private static int[] labelIds;
    private static int[][] itemInfo;

    static byte[][] flags;
    /**
     * Per-row ownership state: 0 shows a lock, 1 offers a purchase, 2 allows a colour choice. A
     * purchase sets it to 2.
     */
    static byte[] header;

    /**
     * Car picker for the class in saveData[1], with a scrolling window of three 30-pixel rows, a
     * rotating outline preview and confirm and back handling.
     */
    private static void drawCarSelect() {
        int length = entityData[saveData[1]].length;
        
        if (redrawPending) {
            // Seeds the cursor before packedSelection is called.
            if (gameState == 34) {
                selectedIndex[activeSlot] = 4;
            } else {
                selectedIndex[activeSlot] = 0;
            }
            // packedSelection is read as the class in bits 16–23 and the car in the low 8 bits.
            int packed = packedSelection();
            firstVisible = 0;
            
            // If the stored pick belongs to another class, the default is the first of the first
            // five cars whose flags entry is non-zero and whose bestScores entry is -1, otherwise
            // car 0. For example, flags {1,1,0,…} with scores {120,-1,…} gives car 1, packed as
            // slot<<16 | 1.
            if ((packed >> 16 & 0xff) != saveData[1]) {
                byte slot = saveData[1];
                int index = 0;
                boolean found = false;
                
                for (int j = 0; j < 5 && !found; j++) {
                    if (flags[slot][j] != 0 && bestScores[slot][j] == -1) {
                        found = true;
                        index = j;
                    }
                }
                
                packed = ((slot & 0xff) << 16) | (index & 0xff);
            }
            
            selectedIndex[activeSlot] = packed & 0xff;
            
            if (selectedIndex[activeSlot] >= 3) {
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
        
        int sel = selectedIndex[activeSlot];
        byte classIndex = saveData[1];
        
        buttonSprites[0].setPalette(0);
        
        if (redrawPending) {
            // The dialog, stats frame and class header are drawn once into the saved screen.
            pushScreen();
            GarageScreen.drawDialog(screenGraphics, SoundBank.getString(92), 
                158, 48, 320, 210, SoundBank.getString(2), null, true, true, false);
            GarageScreen.drawCarStats(screenGraphics, 184, 86, 210, 86, 259, 164, 
                classIndex, sel, true);
            drawSprite2(gridLayout[classIndex][1], 0, 339, 67, 3);
            popScreen();
        }
        
        if (levelNumber == 34) {
            pushScreen();
        } else {
            drawBackground();
        }
        
        // The highlighted row's y is 86 + 30·(sel − firstVisible); for sel 4 and firstVisible 2
        // that is 146.
        GarageScreen.drawCarStats(screenGraphics, 184, 
            86 + (sel - firstVisible) * 30, 210, 86, 259, 164, 
            classIndex, sel, false);
        
        if (getFlag(classIndex, sel, (byte)0) != 1) {
            GarageScreen.drawMessages(null, SoundBank.getString(1));
        }
        
        // Rows whose flag 1 is set get a marker that blinks, shown for 5 of every 10 frames.
        for (int slotIndex = firstVisible; slotIndex < firstVisible + visibleCount; slotIndex++) {
            if (getFlag(classIndex, slotIndex, (byte)1) == 1) {
                int rowY = 86 + (slotIndex - firstVisible) * 30;
                if (frameCounter % 10 < 5) {
                    sprites[25].drawCells(screenGraphics, 6, 184, rowY + 13, 0);
                }
            }
        }
        
        soundFlags[activeSlot] = false;
        
        // menuOpen still holds last frame's value here, because it is updated further down, so the
        // outline starts one frame after an eligible car is selected.
        if (getFlag(classIndex, sel, (byte)0) == 0 && levelNumber != 34 && menuOpen) {
            // rotating outline built from the packed points in curveData, projected to screen
            int prevX = 0;
            int prevY = 0;
            byte[] curve = curveData[saveData[1]][selectedIndex[activeSlot]];
            
            // Runs 33 steps over 32 points; step 32 reuses point 0 through the & 0x1f, which
            // closes the loop.
            for (int step = 0; step <= 32; step++) {
                // Evaluates as ((tickCounter>>7) + step) << 6. Each point is 64 units apart on a
                // 2048-entry circle, and the whole shape turns 64 units per 128 ticks.
                int angle = (int)(tickCounter >> 7) + step << 6;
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
                    screenGraphics.setColor((shade * 251 >> 12 << 16) + 
                        (shade * 210 >> 12 << 8) + (shade * 45 >> 12));
                    // Three offset lines draw a stroke 2 pixels thick.
                    screenGraphics.drawLine(prevX, prevY, sx, sy);
                    screenGraphics.drawLine(prevX, prevY + 1, sx, sy + 1);
                    screenGraphics.drawLine(prevX + 1, prevY, sx + 1, sy);
                }
                
                prevX = sx;
                prevY = sy;
            }
        }
        
        GarageScreen.drawArrowPair(screenGraphics, 82, 176, 183, true);
        
        // Only cars whose flag 0 is 0 can be picked; menuOpen records that for the outline and the
        // locked message.
        if (getFlag(saveData[1], selectedIndex[activeSlot], (byte)0) != 0) {
            menuOpen = false;
        } else {
            menuOpen = true;
        }
        
        // When handleKeys reports a pick among the class's cars, the car is stored in saveData[2],
        // then jumpTo(0) is called and the car's flag 2 is cleared.
        if (handleKeys(activeSlot, entityData[saveData[1]].length, 11, 12, true) &&
            getFlag(saveData[1], selectedIndex[activeSlot], (byte)0) == 0) {
            saveData[2] = (byte)selectedIndex[activeSlot];
            jumpTo(0);
            setFlag(saveData[1], saveData[2], (byte)2, (byte)0, false);
        }
        
        // Keys 11 and 3 move up and 12 and 9 move down. The window follows the cursor one row at a
        // time, and a wrap resets it. For example, with 5 cars and 3 rows, wrapping up to car 4
        // sets firstVisible to 5 − 3 = 2.
        if (keyStates[11] >= 0 && keyStates[3] >= 0) {
            if (keyStates[12] < 0 || keyStates[9] < 0) {
                if (selectedIndex[activeSlot] >= firstVisible + visibleCount &&
                    firstVisible + visibleCount < length) {
                    firstVisible++;
                } else if (selectedIndex[activeSlot] == 0) {
                    firstVisible = 0;
                }
            }
        } else {
            if (selectedIndex[activeSlot] < firstVisible && firstVisible > 0) {
                firstVisible--;
            } else if (selectedIndex[activeSlot] == length - 1) {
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
    private static void drawCarList() {
        int spare = 0;
        int classIndex;
        
        // Cursor values above 5 reuse slotOrder from index sel − 5, so 7 reads slotOrder[2].
        if (selectedIndex[activeSlot] > 5) {
            classIndex = GarageScreen.slotOrder[selectedIndex[activeSlot] - 5];
        } else {
            classIndex = GarageScreen.slotOrder[selectedIndex[activeSlot]];
        }
        
        if (redrawPending || soundFlags[activeSlot]) {
            if (redrawPending) {
                animStep = -1;
                // On entry the cursor is placed at the position of the current class in slotOrder;
                // if the class is absent, idx ends at slotOrder.length.
                if (gameState == 27) {
                    int unusedIndex = 0;
                    int idx;
                    
                    for (idx = 0; idx < GarageScreen.slotOrder.length && 
                        saveData[1] != GarageScreen.slotOrder[idx]; idx++) {
                        // Search for current selection
                    }
                    
                    selectedIndex[activeSlot] = idx;
                } else {
                    int packed = packedSelection();
                    int zero = 0;
                    int idx;
                    
                    for (idx = 0; idx < GarageScreen.slotOrder.length && 
                        (packed >> 16) != GarageScreen.slotOrder[idx]; idx++) {
                        // Search for packed selection
                    }
                    
                    selectedIndex[activeSlot] = idx;
                }
                
                pushScreen();
                GarageScreen.drawDialog(screenGraphics, SoundBank.getString(90), 
                    158, 48, 320, 133, SoundBank.getString(2), null, true, true, true);
                GarageScreen.drawSpecPanel(screenGraphics, 48, 480, 20, 40, 
                    1077913, 10145002, 10145002, 12380668);
                GarageScreen.drawCarView(screenGraphics, 198, 48, -1, -1, -1, 
                    -1, -1, 760);
                popScreen();
            }
            
            // Called with animStep -1 on a full redraw; animStep reaches 0 after the increment
            // below.
            GarageScreen.drawCarDetail(screenGraphics, animStep);
            // Set after drawing, so the next frame takes this full-redraw branch again unless the
            // flag is cleared.
            soundFlags[activeSlot] = true;
        } else {
            // Without a full redraw, the detail is redrawn only at animStep 3 or when dirtyA is
            // set.
            if (animStep == 3 || dirtyA) {
                GarageScreen.drawCarDetail(screenGraphics, animStep);
                
                // Classes whose flag 0 is 1 also show a coin icon with the count from
                // itemInfo[class][1].
                if (getFlag(classIndex, 0, (byte)0) == 1) {
                    sprites[28].setPalette(0);
                    sprites[28].drawCells(screenGraphics, 0, 185, 175, 0);
                    buttonSprites[0].setPalette(0);
                    
                    int count = itemInfo[classIndex][1];
                    drawText("x" + count + " " + SoundBank.getString(285), 
                        0, 195, 175, 36);
                }
            }
        }
        
        animStep++;
        GarageScreen.drawArrowPair(screenGraphics, 30, 124, 107, false);
        
        if (getFlag(classIndex, 0, (byte)0) != 1) {
            GarageScreen.drawMessages(null, SoundBank.getString(1));
        }
        
        if (getFlag(classIndex, 0, (byte)0) != 0) {
            menuOpen = false;
        } else {
            menuOpen = true;
        }
        
        // A pick is stored in saveData[1] only for classes whose flag 0 is 0.
        if (handleKeys(activeSlot, gridLayout.length, 13, 14, true) &&
            getFlag(classIndex, 0, (byte)0) == 0) {
            saveData[1] = (byte)classIndex;
            jumpTo(0);
        }
        
        // Any of keys 13, 5, 14 or 7 marks the next slot changed and restarts the detail
        // animation.
        if (keyStates[13] < 0 || keyStates[5] < 0 || 
            keyStates[14] < 0 || keyStates[7] < 0) {
            soundFlags[activeSlot + 1] = true;
            animStep = -1;
        }
        
        if (keyStates[18] < 0) {
            goBack();
            animStep = -1;
        }
    }

    /**
     * Detail page for one entryTable row: labels, specs, car sprite, lock or price, colour tiles
     * and purchase. When finished is set it shows only the last row.
     */
    private static void drawDetailScreen() {
        // Number of choices given to handleKeys: 1 when finished, otherwise every row but the
        // last.
        int first = finished ? 1 : entryTable.length - 1;
        int row;
        
        if (finished) {
            row = entryTable.length - 1;
        } else {
            row = selectedIndex[activeSlot];
        }
        
        // Rows 11 and up are folded down by 9, so row 12 reads data at row 3.
        if (row >= 11) {
            row -= 9;
        }
        
        int unused = 0;
        int y;
        
        if (!finished) {
            y = 101;
        } else {
            y = 89;
        }
        
        // Rebuilds on entry, on a change flag, or after a purchase set dataChanged.
        if (redrawPending || soundFlags[activeSlot] || dataChanged) {
            if (dataChanged) {
                dataChanged = false;
            }
            
            if (redrawPending) {
                // On entry the cursor returns to saveData[0] and the colour cursor to the row's
                // stored colour.
                selectedIndex[activeSlot] = saveData[0];
                selectedIndex[activeSlot + 1] = classTable[row][0];
                mapHeight2 = 0;
                
                if (finished) {
                    row = entryTable.length - 1;
                } else {
                    row = selectedIndex[activeSlot];
                }
                
                pushScreen();
                GarageScreen.drawDialog(screenGraphics, SoundBank.getString(91), 
                    158, 48, 317, 133, SoundBank.getString(2), null, false, true, false);
                
                if (finished) {
                    GarageScreen.drawSpecPanel(screenGraphics, 55, 480, 26, 
                        25, 1077913, 10145002, 10145002, 12380668);
                } else {
                    GarageScreen.drawSpecPanel(screenGraphics, 54, 480, 30, 
                        25, 1077913, 10145002, 10145002, 12380668);
                }
                
                popScreen();
            }
            
            int count;
            // Owned rows load the image for the stored colour; locked rows pass the row's colour
            // count.
            if (header[row] != 0) {
                count = classTable[row][0];
                selectedIndex[activeSlot + 1] = count;
            } else {
                count = pageTiles[row].length;
            }
            
            loadMenuImage(row, count);
            soundFlags[activeSlot] = false;
        }
        
        drawBackground();
        
        if (!finished) {
            GarageScreen.drawArrowPair(screenGraphics, 30, 124, 67, false);
        }
        
        buttonSprites[0].setPalette(0);
        
        int offset = 0;
        // Rows that are not in state 2 or 3 shift their labels 50 pixels left.
        if (header[row] != 2 && header[row] != 3) {
            offset -= 50;
        }
        
        // Four label lines, 15 pixels apart. The third label's text id depends on soundEnabled.
        for (int label = 0; label < 4; label++) {
            if (label != 2) {
                drawFontText(SoundBank.getString(labelIds[label]) + 
                    ":", 0, offset + 215, y, 20, false);
            } else {
                drawFontText(SoundBank.getString(soundEnabled ? 
                    labelIds[label] : labelIds[label] + 1) + ":", 0, offset + 215, 
                    y, 20, false);
            }
            y += 15;
        }
        
        if (!finished) {
            buttonSprites[1].setPalette(0);
            measureText(wrapText(SoundBank.getDescription(entryTable[row][3]), 1, 317), 
                1, 323, 54, 17);
        }
        
        short[] specs = carSpecs[row];
        buttonSprites[0].setPalette(0);
        
        if (header[row] == 0) {
            sprites[28].setPalette(0);
            sprites[28].drawCells(screenGraphics, 0, 185, 175, 0);
            buttonSprites[0].setPalette(0);
            
            int coinCost = entryTable[row][1];
            drawText("x" + coinCost + " " + SoundBank.getString(10), 
                0, 195, 175, 36);
        }
        
        if (!finished) {
            y = 101;
        } else {
            y = 89;
        }
        
        // Spec 0 is scaled by 153/250 when soundEnabled is off (250 shows as 153). Spec 1 is shown
        // as a gear name, spec 2 with one decimal (47 shows as "4.7"), and spec 3 as-is.
        for (int i4 = 0; i4 < 4; i4++) {
            short value = specs[i4];
            
            if (i4 == 0) {
                int pad = 0;
                int textId = soundEnabled ? 23 : 24;
                int shown;
                
                if (!soundEnabled) {
                    shown = value * 153 / 250;
                } else {
                    shown = value;
                }
                
                drawFontText(shown + " " + SoundBank.getString(textId), 
                    0, 467, y, 24, false);
            } else if (i4 == 2) {
                String text = value / 10 + "." + value % 10;
                drawFontText(text + " " + SoundBank.getString(i4 + 24), 
                    0, 467, y, 24, false);
            } else if (i4 != 1) {
                drawFontText(value + " " + SoundBank.getString(i4 + 24), 
                    0, 467, y, 24, false);
            } else {
                drawFontText(GarageScreen.gearName(value), 
                    0, 467, y, 24, false);
            }
            
            y += 15;
        }
        
        int x = 100 + mapHeight2;
        int entry = row;
        // Sprite id is the row's base (or 10 when finished) plus 7, so finished uses sprite 17.
        int spriteIndex = finished ? 10 : entryTable[entry][0];
        spriteIndex += 7;
        int length = pageTiles[entry].length;
        
        // Owned rows colour the car with the selected colour index; locked rows use the colour
        // count as the palette.
        if (header[entry] != 0) {
            length = selectedIndex[activeSlot + 1];
            sprites[42].drawCells(screenGraphics, entryTable[row][4], 78, 68, 0);
        } else {
            try {
                screenGraphics.setColor(0);
                Image image = Image.createImage("lock_small.png");
                screenGraphics.drawImage(image, 78, 68, 3);
            } catch (Exception e) {
                System.out.println("loading image-----------------------exception" + e);
            }
        }
        
        sprites[spriteIndex].setPalette(length);
        int unusedFrame = 0;
        int frame;
        
        if (spriteIndex == 16) {
            frame = 14;
        } else {
            boolean wasFinished = finished;
            frame = 10;
        }
        
        int cell = frame;
        sprites[spriteIndex].drawCells(screenGraphics, cell, x, 257, 0);
        
        // The overlay is placed at sprite cell 10's anchor, relative to the car's position.
        if (!finished && entryTable[entry][5] > 0) {
            int anchorY = sprites[spriteIndex].getAnchorY(10, 0);
            int anchorX = sprites[spriteIndex].getAnchorX(10, 0);
            sprites[6].setPalette(classTable[entry][1]);
            if (header[entry] != 0) {
                sprites[6].drawCells(screenGraphics, entryTable[entry][5], 
                    x + anchorX, anchorY + 257, 0);
            }
        }
        
        // slide the view offset back towards zero
        if (mapHeight2 < 0) {
            // From 50, the offset goes 30, 10, then clamps to 0, so the slide lasts three frames.
            if ((mapHeight2 += 20) > 0) {
                mapHeight2 = 0;
            }
        } else if (mapHeight2 > 0 && (mapHeight2 -= 20) < 0) {
            mapHeight2 = 0;
        }
        
        // The lock, price or colour tiles appear only after the slide has stopped.
        if (mapHeight2 == 0) {
            int blink = frameCounter % 20;
            buttonSprites[0].setPalette(1);
            
            if (header[row] == 0) {
                try {
                    screenGraphics.setColor(0);
                    Image image = Image.createImage("lock.png");
                    screenGraphics.drawImage(image, 78, 245, 3);
                } catch (Exception e) {
                    System.out.println("loading image-----------------------exception" + e);
                }
            } else if (header[row] == 1) {
                buttonSprites[0].setPalette(1);
                // The buy icon shows for 5 of every 20 frames and is hidden while the dialog is
                // open.
                if (blink < 5 && !purchasing) {
                    drawSprite2(258, 0, 285, 157, 17);
                }
                drawText(GarageScreen.priceText(entryTable[row][7]), 0, 276, 167, 17);
            } else {
                drawText(SoundBank.getString(286), 0, 285, 157, 17);
                int tileRow = row;
                musicOn = pageTiles[tileRow].length;
                // Centres the column of tiles on y 114: n tiles of height 24 spaced 27 apart.
                // Three tiles span 78, so the first starts at 75.
                int tileY = 114 - (27 * (pageTiles[tileRow].length - 1) + 24 >> 1);
                int unusedColumn = 0;
                
                for (int tile = 0; tile < pageTiles[tileRow].length; tile++) {
                    screenGraphics.setColor(blendColor(16777215, pageTiles[tileRow][tile], 50));
                    screenGraphics.fillRect(170, tileY, 12, 24);
                    screenGraphics.fillRect(182, tileY, 12, 24);
                    
                    // The selected tile's frame flashes for 10 of every 20 frames.
                    if (tile == selectedIndex[activeSlot + 1] && blink < 10) {
                        screenGraphics.setColor(11524080);
                        screenGraphics.drawRect(169, tileY - 1, 25, 25);
                    } else {
                        screenGraphics.setColor(7829367);
                        screenGraphics.drawRect(169, tileY - 1, 25, 25);
                    }
                    
                    tileY += 27;
                }
            }
        }
        
        if (purchasing) {
            int buyRow = row;
            int price = entryTable[buyRow][7];
            String message = SoundBank.getString(7);
            int notEnough = 0;
            
            // When coins are short, a wrapped message is shown and notEnough is passed to the
            // dialog.
            if (coins < price) {
                message = wrapText(SoundBank.getString(13), 0, 409);
                notEnough = 1;
            }
            
            int choice;
            // The dialog y is 126 − ((101 + h) >> 1), where h is 80 or 40: this gives 36 with
            // enough coins and 56 without.
            if ((choice = GarageScreen.showConfirm(message, notEnough, 
                126 - (101 + (notEnough == 0 ? 80 : 40) >> 1), 409, 70)) == 1) {
                try {
                    // On confirm the row becomes owned, price moves from coins to lives, the game
                    // is saved and a rebuild is requested.
                    header[buyRow] = 2;
                    coins -= price;
                    lives += price;
                    saveGame();
                    dataChanged = true;
                } catch (Exception e) {}
            }
            
            pushScreen();
            GarageScreen.drawConfirm(screenGraphics);
            popScreen();
            // Returning here keeps page input inactive while the dialog is up.
            return;
        }
        
        if (header[row] == 0) {
            menuOpen = false;
        } else {
            menuOpen = true;
        }
        
        // Confirming an owned row saves the row (unless finished) and its colour, then leaves
        // through enterState(40) or jumpTo(0). Confirming a buyable row opens the purchase dialog.
        if (handleKeys(activeSlot, first, 13, 14, true) && header[row] != 0) {
            if (header[row] == 1) {
                purchasing = true;
                pendingState = 2;
            } else {
                if (!finished) {
                    saveData[0] = (byte)selectedIndex[activeSlot];
                }
                classTable[row][0] = (byte)selectedIndex[activeSlot + 1];
                saveGame();
                if (finished) {
                    enterState(40);
                } else {
                    jumpTo(0);
                }
            }
        } else if (mapHeight2 == 0 && header[row] == 2 && 
            handleKeys(activeSlot + 1, pageTiles[row].length, 11, 12, true)) {
            classTable[row][0] = (byte)selectedIndex[activeSlot + 1];
            saveGame();
        }
        
        // A row change restarts the slide from 50 (not when finished) and resyncs the colour
        // cursor.
        if (soundFlags[activeSlot]) {
            if (!finished) {
                mapHeight2 = 50;
            } else {
                mapHeight2 = 0;
            }
            selectedIndex[activeSlot + 1] = classTable[row][0];
        }
        
        // Either change frees the row image; it is loaded again with the new colour only when the
        // colour changed.
        if (soundFlags[activeSlot] || soundFlags[activeSlot + 1]) {
            unloadMenuImage(row);
            if (soundFlags[activeSlot + 1]) {
                loadMenuImage(row, selectedIndex[activeSlot + 1]);
            }
        }
        
        soundFlags[activeSlot + 1] = false;
        
        if (keyStates[18] < 0) {
            // The image is freed before leaving so it is not kept after back.
            unloadMenuImage(row);
            goBack();
        }
    }

}
