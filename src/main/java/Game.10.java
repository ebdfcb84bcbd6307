/*
 * Draws and steps several full-screen game states on a MIDP canvas: an edition-dependent main menu
 * with a hidden key sequence, a counting score table, a reward summary, a timed bonus display and
 * a paged list of entries, plus blinking prompts and navigation helpers. Each draw method runs
 * once per frame. When needsRedraw is set, it resets its own state and paints the static layer
 * between pushScreen and popScreen, then calls drawBackground and overlays the moving parts. The
 * code acts on a key whenever its keyStates entry is negative. Screens hand over through
 * setScreen2, jumpTo, enterState or goBack, and all of them share the static fields below.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Game extends Canvas implements Runnable {
    // Menu item lists per game edition.
    static final int[] menuItemsBasic   = new int[] { 78, 79, 82 };
    /**
     * Chosen by drawMenuScreen when isExtended is set without isAlternate; its length also fixes
     * the jump targets of keys 13, 14 and 18.
     */
    static final int[] menuItemsExtra   = new int[] { 78, 79, 82, 86 };
    /**
     * Chosen only when isExtended and isAlternate are both set.
     */
    static final int[] menuItemsFull    = new int[] { 78, 79, 82, 86, 88 };
    /**
     * Only its length is read here, as the row bound of the scan in findUnsetCell.
     */
    static final int[][] categoryTable;
    /**
     * Indexed by score row 0 to 4: column 0 is the label sprite drawn in drawScoreScreen and
     * column 2 indexes scoreValues for that row's target.
     */
    private static int[][] cellTypeIndex;
    /**
     * Holds the keyStates indices of the hidden sequence; animStep is the position reached in it.
     */
    private static int[] animFrames;

    static Graphics screenGraphics;

    static byte[] keyStates;
    static int frameCounter;
    static long tickCounter;
    static int levelNumber;
    static int screenId;

    private static byte pendingAction;

    static boolean dataChanged;
    static boolean needsRedraw;
    static Sprite cursorSprite;
    static Sprite glowSprite;

    private static boolean hudShown;
    private static boolean blinkEnabled;
    /**
     * Y of the menu row holding item 86 after a redraw, or -1 when that item is not in the visible
     * window.
     */
    private static int cursorY;
    static int[] selectedIndex;
    static boolean statusFlag;
    static boolean modeFlag;
    static boolean[] soundFlags;
    static int activeSlot;
    static byte[] dataBuffer;
    static int stateValue;
    private static boolean hasBonus;
    static boolean optionFlag;
    private static boolean hasContinue;

    static int[] scoreValues;
    static boolean finished;
    private static boolean menuBuilt;

    /**
     * firstVisible and visibleCount bound the window of menu rows painted, which holds at most 9
     * rows.
     */
    static int firstVisible;
    static int visibleCount;
    /**
     * A cell whose entry is -1 counts as unassigned in findUnsetCell.
     */
    static int[][] assignedSlots;
    static int credits;
    /**
     * Set to twice maxBonus on redraw and counted down to 0 one step per frame; only the confirm
     * keys make it negative, which ends the bonus count.
     */
    private static long bonusTimer;
    static int totalScore;
    static boolean quitRequested;
    static Sprite[] spriteBank;
    static Sprite[] textSprites;
    static int bonusLevel;

    private static int animStep;
    private static boolean cheatMode;
    /**
     * Per-slot snapshot of GarageScreen.isUnlocked for slots 0 to 9, taken when the reward screen
     * is confirmed, so later visits list only slots unlocked since then.
     */
    private static boolean[] playerDone;
    private static int[][] playerRewards;
    private static boolean firstPlayerDone;
    private static boolean timerExpired;

    /**
     * entryCount is the total of non -1 entries, scrollOffset is how many were already paged past,
     * and visibleEntries is the size of the current page, at most 4.
     */
    private static int entryCount;
    private static int scrollOffset;
    /**
     * selectedRow and selectedCol mark the first entry of the current page; -1 in both asks
     * drawEntryList to find it again.
     */
    private static int selectedRow;
    private static int selectedCol;
    private static int visibleEntries;
    private static boolean showLevelScreen;

    public static boolean isExtended;

    private static boolean continueAvailable;

    public static boolean isAlternate;

    static byte[][] cellFlags;
    static byte[] unlockedItems;
    static byte[][] gridLayout;
    static int[][] entryTable;

    private static int displayedBonus;
    private static int maxBonus;
    /**
     * Per score row: column 0 is the value shown while counting up and column 1 is its target.
     */
    private static int[][] scoreRows;
    private static boolean listComplete;
    /**
     * Bits 0 to 4 mark rows whose label still has to be painted into the static layer, and bits 16
     * to 20 mark rows still counting; -1 sets them all.
     */
    private static int pendingRowFlags;

    private static void drawMenuScreen() {
        // Rows are 50 pixels apart, or 45 in the alternate edition.
        int lineHeight = 50;
        if (isAlternate) {
            lineHeight -= 5;
        }
        // Cheat key sequence: advance on the expected key, restart on any other key.
        if (keyStates[animFrames[animStep]] >= 0) {
            int registerCount = 1;
            while (registerCount < 20) {
                if (keyStates[registerCount] < 0) break;
                registerCount++;
            }
            if (registerCount != 20) {
                animStep = 0;
            }
        } else {
            animStep++;
        }
        // The whole sequence toggles cheatMode, so entering it again switches the mode off.
        if (animStep == animFrames.length) {
            animStep = 0;
            cheatMode = !cheatMode;
        }
        if (cheatMode) {
            // Key 4 sets credits, marks data changed, sets every unlockedItems entry from index 1
            // that is 0 to 1, passes each cell whose flag 0 reads 1 to setFlag, and sets each
            // gridLayout entry from column 1 that is 0 to 1; index 0 and column 0 are never
            // touched.
            if (keyStates[4] < 0) {
                credits = 99999999;
                dataChanged = true;
                int cellIndex = 1;
                while (cellIndex < unlockedItems.length) {
                    if (unlockedItems[cellIndex] == 0) {
                        unlockedItems[cellIndex] = 1;
                    }
                    cellIndex++;
                }
                int rowIndex = 0;
                while (rowIndex < cellFlags.length) {
                    for (int colIndex = 0; colIndex < cellFlags[rowIndex].length; colIndex++) {
                        if (getFlag(rowIndex, colIndex, (byte) 0) == 1) {
                            setFlag(rowIndex, colIndex, (byte) 1, (byte) 0, false);
                        }
                    }
                    rowIndex++;
                }
                int layoutRow = 0;
                while (layoutRow < gridLayout.length) {
                    for (int layoutCol = 1; layoutCol < gridLayout[layoutRow].length; layoutCol++) {
                        if (gridLayout[layoutRow][layoutCol] == 0) {
                            gridLayout[layoutRow][layoutCol] = 1;
                        }
                    }
                    layoutRow++;
                }
            }
            // Key 5 repeats the key 4 grant and also sets flag 11 on every cell where it reads 0,
            // except the cell at row 5, column 4; both keys can fire in the same frame.
            if (keyStates[5] < 0) {
                credits = 99999999;
                dataChanged = true;
                int cellIndex = 1;
                while (cellIndex < unlockedItems.length) {
                    if (unlockedItems[cellIndex] == 0) {
                        unlockedItems[cellIndex] = 1;
                    }
                    cellIndex++;
                }
                int rowIndex = 0;
                while (rowIndex < cellFlags.length) {
                    for (int colIndex2 = 0; colIndex2 < cellFlags[rowIndex].length; colIndex2++) {
                        if (getFlag(rowIndex, colIndex2, (byte) 0) == 1) {
                            setFlag(rowIndex, colIndex2, (byte) 1, (byte) 0, false);
                        }
                        if (getFlag(rowIndex, colIndex2, (byte) 11) == 0) {
                            if (rowIndex != 5 || colIndex2 != 4) {
                                setFlag(rowIndex, colIndex2, (byte) 11, (byte) 11, true);
                            }
                        }
                    }
                    rowIndex++;
                }
                int layoutRow = 0;
                while (layoutRow < gridLayout.length) {
                    for (int layoutCol = 1; layoutCol < gridLayout[layoutRow].length; layoutCol++) {
                        if (gridLayout[layoutRow][layoutCol] == 0) {
                            gridLayout[layoutRow][layoutCol] = 1;
                        }
                    }
                    layoutRow++;
                }
            }
        }
        int[] activeMenuItems = menuItemsBasic;
        if (isExtended) {
            if (isAlternate) {
                activeMenuItems = menuItemsFull;
            } else {
                activeMenuItems = menuItemsExtra;
            }
        }
        setClipRect(0, 0, 480, 320);
        // A redraw resets the scroll window, enters the state for the edition and paints every
        // visible row in its normal look into the static layer.
        if (needsRedraw) {
            menuBuilt = false;
            finished = false;
            quitRequested = false;
            firstVisible = 0;
            // With 3 to 5 items the whole list fits, so visibleCount equals the list length and
            // firstVisible stays 0.
            visibleCount = 9;
            if (activeMenuItems.length <= 9) {
                visibleCount = activeMenuItems.length;
            }
            if (isExtended) {
                if (isAlternate) {
                    enterState(23);
                } else {
                    enterState(22);
                }
            } else {
                enterState(0);
            }
            pendingAction = 0;
            pushScreen();
            GarageScreen.drawPanelBackground(screenGraphics, null);
            if (!hudShown) {
                hudShown = true;
            }
            // Centres visibleCount plus one rows in the 305 pixels below y 15; the shift applies
            // to the whole difference. Basic edition: (305 - 4*50) >> 1 = 52, so 67, and the first
            // item sits one row lower at 117.
            int menuStartY = 15 + (305 - (visibleCount + 1) * lineHeight >> 1);
            GarageScreen.drawActionBar(screenGraphics);
            menuStartY += lineHeight;
            GarageScreen.drawSelectedCar();
            cursorY = -1;
            int menuIndex = firstVisible;
            while (menuIndex < firstVisible + visibleCount) {
                int itemY = menuStartY + (menuIndex - firstVisible) * lineHeight;
                // Item 86 records cursorY and is drawn 10 pixels further right; items 86 and 88
                // use palette 2 and all others palette 0.
                if (activeMenuItems[menuIndex] == 86) {
                    cursorY = itemY;
                    textSprites[1].paletteIndex = 2;
                } else if (activeMenuItems[menuIndex] == 88) {
                    textSprites[1].paletteIndex = 2;
                } else {
                    textSprites[1].paletteIndex = 0;
                }
                GarageScreen.drawCarPanel(screenGraphics, 330, itemY, false);
                if (activeMenuItems[menuIndex] == 86) {
                    drawSpriteFlip(activeMenuItems[menuIndex], 1, 340, itemY, 3, false);
                } else {
                    drawSpriteFlip(activeMenuItems[menuIndex], 1, 330, itemY, 3, false);
                }
                menuIndex++;
            }
            // Clears the sound flag of the active slot each time the menu is rebuilt.
            soundFlags[activeSlot] = false;
            GarageScreen.drawMessages(SoundBank.getText(2), null);
            spriteBank[41].drawCells(screenGraphics, 28, 30, 70, 0);
            spriteBank[41].drawCells(screenGraphics, 30, 30, 108, 0);
            popScreen();
        }
        drawBackground();
        // Computed the same way as in the redraw so the highlighted copy lands on its row; with
        // selectedIndex 2 in the basic edition: 67 + 50 + 2*50 = 217.
        int menuStartY = 15 + (305 - (visibleCount + 1) * lineHeight >> 1);
        int selectedY = menuStartY + lineHeight + (selectedIndex[0] - firstVisible) * lineHeight;
        GarageScreen.drawCarPanel(screenGraphics, 330, selectedY, true);
        // The highlighted row uses palette 0, palette 1 while MenuScreen.isSoundActive, or palette
        // 2 for items 86 and 88.
        textSprites[1].setPalette(0);
        if (activeMenuItems[selectedIndex[0]] == 86) {
            textSprites[1].paletteIndex = 2;
        } else if (activeMenuItems[selectedIndex[0]] == 88) {
            textSprites[1].paletteIndex = 2;
        } else if (MenuScreen.isSoundActive()) {
            textSprites[1].setPalette(1);
        }

        if (activeMenuItems[selectedIndex[0]] == 86) {
            drawSpriteFlip(activeMenuItems[selectedIndex[0]], 1, 340, selectedY, 3, false);
        } else {
            drawSpriteFlip(activeMenuItems[selectedIndex[0]], 1, 330, selectedY, 3, false);
        }
        if (cheatMode) {
            textSprites[1].setPalette(2);
            drawText("CHEAT MODE", 1, 120, 10, 18);
        }
        if (cursorY != -1) {
            if (isExtended && blinkEnabled) {
                if (frameCounter % 10 >= 5) {
                    screenGraphics.setClip(0, 0, 480, 320);
                }
            }
        }
        // Buttons 4 and 6 swap in the next cell over the two icons drawn during the redraw, 29 for
        // 28 and 31 for 30.
        if (MenuScreen.isButtonPressed(4)) {
            spriteBank[41].drawCells(screenGraphics, 29, 30, 70, 0);
        }
        if (MenuScreen.isButtonPressed(6)) {
            spriteBank[41].drawCells(screenGraphics, 31, 30, 108, 0);
        }
        // Key 18 jumps two past the end of the current item list, for example to 5 in the basic
        // edition.
        if (keyStates[18] < 0) {
            if (isExtended) {
                if (isAlternate) {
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
            jumpTo(selectedIndex[0]);
        }
        // Moving the selection keeps the window start on the selected row and ends the frame
        // before the shortcut keys are checked.
        if (keyStates[11] < 0 || keyStates[3] < 0) {
            firstVisible = selectedIndex[0];
            return;
        }
        if (keyStates[12] < 0 || keyStates[9] < 0) {
            firstVisible = selectedIndex[0];
            return;
        }
        // Keys 13 and 14 target the list length and one past it, using the extra list's length for
        // both extended editions and adding one more in the full one: basic gives 3 or 4, full
        // gives 5 or 6. Key 5 also drives the cheat grant above.
        if (keyStates[13] < 0 || keyStates[5] < 0) {
            selectedIndex[0] = isExtended ? menuItemsExtra.length : menuItemsBasic.length;
            if (isAlternate && isExtended) {
                jumpTo(selectedIndex[0] + 1);
                return;
            }
            jumpTo(selectedIndex[0]);
            return;
        }
        if (keyStates[14] < 0 || keyStates[7] < 0) {
            selectedIndex[0] = (isExtended ? menuItemsExtra.length : menuItemsBasic.length) + 1;
            if (isAlternate && isExtended) {
                jumpTo(selectedIndex[0] + 1);
            } else {
                jumpTo(selectedIndex[0]);
            }
        }
    }

    /**
     * Scans rows in order, columns 0 to 4 each, for the first cell with a nonzero cellFlags entry
     * and an assignedSlots entry of -1, and packs its row into bits 16 to 23 and its column into
     * bits 0 to 7; row 3, column 2 gives 0x30002. No match returns 0, the same as cell (0, 0).
     */
    private static int findUnsetCell() {
        int bestRow = 0;
        int bestCol = 0;
        int found = 0;
        int r = 0;
        while (r < categoryTable.length && found == 0) {
            int c = 0;
            while (c < 5 && found == 0) {
                if (cellFlags[r][c] != 0 && assignedSlots[r][c] == -1) {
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
        int yPos;
        // A redraw sets every pending bit, zeroes all shown values and loads the targets of rows 1
        // to 4 from scoreValues; row 0 keeps the target it already had.
        if (needsRedraw) {
            pendingRowFlags = -1;
            listComplete = false;
            scoreRows[0][0] = 0;
            for (int yPos2 = 1; yPos2 < 5; yPos2++) {
                scoreRows[yPos2][0] = 0;
                scoreRows[yPos2][1] = scoreValues[cellTypeIndex[yPos2][2]];
            }
            pushScreen();
            GarageScreen.drawDialog(screenGraphics, SoundBank.getText(97), 158, 48, 320, 180, null, null, true, false, false);
            popScreen();
        }
        drawBackground();
        textSprites[0].setPalette(0);
        textSprites[1].setPalette(0);
        int visibleCount = 0;
        yPos = 0;
        // Rows count up one after another: each frame a row moves toward its target in steps of a
        // twentieth of it, and the loop stops at the first row for which advanceClamped returns
        // false. A target of 1000 therefore takes 20 frames at steps of 50.
        while (yPos < 5) {
            if ((pendingRowFlags & 1 << yPos) != 0) {
                pushScreen();
                drawSpriteFlip(cellTypeIndex[yPos][0], 0, 168, 68 + visibleCount * 22, 36, false);
                popScreen();
                pendingRowFlags &= ~(1 << yPos);
            }
            if ((pendingRowFlags & 1 << yPos + 16) != 0) {
                drawText(GarageScreen.formatNumber(scoreRows[yPos + 0][0]), 0, 470, 68 + visibleCount * 22, 40);
            }
            if (!advanceClamped(scoreRows[yPos + 0], scoreRows[yPos + 0][1] / 20)) {
                break;
            }
            pushScreen();
            // The fifth drawn row, the last one, uses palette 2.
            if (visibleCount == 4) {
                textSprites[0].setPalette(2);
            } else {
                textSprites[0].setPalette(0);
            }
            drawNumberText(scoreRows[yPos + 0][0], 278, 0, 0, 470, 68 + visibleCount * 22, 40);
            popScreen();
            pendingRowFlags &= ~(1 << yPos + 16);
            visibleCount++;
            if (yPos == 4) {
                listComplete = true;
            }
            yPos++;
        }
        // Once all five rows are done, sound 1 stops and the total score is shown below the table.
        if (listComplete) {
            SoundBank.stopSound(1);
            textSprites[1].setPalette(0);
            drawText(SoundBank.getText(153), 1, 175, 195, 20);
            drawNumberText(totalScore, 278, 0, 1, 470, 195, 24);
        }
        // Confirm keys 15, 19 and 6 save and leave for screen 37 once the list is complete; before
        // that they call advanceClamped with a step of 0 on every row and mark the list complete,
        // so a second press is needed to leave.
        if (keyStates[15] < 0 || keyStates[19] < 0 || keyStates[6] < 0) {
            if (listComplete) {
                save();
                setScreen2(37);
            } else {
                int entryIdx = 0;
                while (entryIdx < 5) {
                    advanceClamped(scoreRows[entryIdx + 0], 0);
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
        // Counts slots 0 to 9 that GarageScreen reports unlocked but playerDone does not yet
        // record; with none, the screen is skipped straight to 38.
        int count = 0;
        int si = 0;
        while (si < 10) {
            if (!playerDone[si]) {
                if (GarageScreen.isUnlocked(si)) {
                    count++;
                }
            }
            si++;
        }
        if (count == 0) {
            setScreen2(38);
            return;
        }
        if (needsRedraw) {
            pushScreen();
            GarageScreen.drawDialog(screenGraphics, SoundBank.getText(99), 158, 48, 320, 180, null, null, true, false, false);
            // Splits the 180-pixel dialog evenly among the listed slots; with 3 slots the rows are
            // 60 apart at y 78, 138 and 198.
            int rowHeight = 180 / count;
            int y = 48 + rowHeight / 2;
            int ii = 0;
            while (ii < 10) {
                if (!playerDone[ii]) {
                    if (GarageScreen.isUnlocked(ii)) {
                        spriteBank[25].drawCells(screenGraphics, 3, 200, y, 0);
                        textSprites[0].setPalette(0);
                        drawText(SoundBank.getText(ii + 238), 0, 235, y, 36);
                        textSprites[0].setPalette(1);
                        // Column 0 of playerRewards is shown multiplied by 1000 and column 1 is
                        // shown as a count beside an icon; a value of 0 or less hides that part.
                        if (playerRewards[ii][0] > 0) {
                            String amtStr = GarageScreen.formatNumber(playerRewards[ii][0] * 1000);
                            drawText("+" + amtStr, 0, 235, y + 10, 36);
                        }
                        if (playerRewards[ii][1] > 0) {
                            int itemId = playerRewards[ii][1];
                            spriteBank[28].setPalette(0);
                            spriteBank[28].drawCells(screenGraphics, 0, 315, y + 10, 0);
                            drawText("x" + itemId, 0, 325, y + 10, 36);
                        }
                        y += rowHeight;
                    }
                }
                ii++;
            }
            textSprites[0].setPalette(0);
            popScreen();
        }
        drawBackground();
        if (keyStates[15] < 0 || keyStates[19] < 0 || keyStates[6] < 0) {
            // firstPlayerDone becomes true only if slot 0 was unlocked during this visit, and
            // drawBonusScreen later uses it to show an extra message; the snapshot of all slots is
            // then refreshed.
            if (playerDone[0]) {
                firstPlayerDone = false;
            } else {
                firstPlayerDone = GarageScreen.isUnlocked(0);
            }
            int j = 0;
            while (j < 10) {
                playerDone[j] = GarageScreen.isUnlocked(j);
                j++;
            }
            setScreen2(38);
        }
        drawPressPrompt();
    }

    private static void drawBonusScreen() {
        if (!timerExpired) {
            if (needsRedraw) {
                // Two timer ticks per point: maxBonus 3 starts the timer at 6, and the points fill
                // as it reaches 4, 2 and 0.
                bonusTimer = maxBonus << 1;
                pushScreen();
                GarageScreen.drawDialog(screenGraphics, SoundBank.getText(97), 158, 48, 320, 180, null, null, true, true, false);
                int messageId = 208;
                textSprites[1].setPalette(0);
                drawText(SoundBank.getText(98), 1, 318, 71, 3);
                if (hasBonus) {
                    cursorSprite.drawCells(screenGraphics, 0, 318, 119, 0);
                }
                if (hasBonus) {
                    // A bonus adds the glow frame 8 + bonusLevel and switches the caption from
                    // text 208 to text 207.
                    glowSprite.drawCells(screenGraphics, 8 + bonusLevel, 318, 119, 0);
                    messageId = 207;
                }
                textSprites[0].setPalette(0);
                drawText(SoundBank.getText(messageId), 0, 318, 194, 3);
                spriteBank[28].setPalette(1);
                int pi = 0;
                while (pi < 5) {
                    // Draws five empty markers 16 pixels apart from x 286 to 350; the same
                    // positions are filled with palette 0 as displayedBonus grows.
                    spriteBank[28].drawCells(screenGraphics, 0, 286 + (pi << 4), 171, 0);
                    pi++;
                }
                popScreen();
            }
            drawBackground();
            if (bonusTimer > 0) {
                bonusTimer--;
            }
            if (displayedBonus < maxBonus) {
                // Decrements before the test, so a point is added whenever the new timer value is
                // even; once the timer sits at 0 the points still climb one per frame until they
                // reach maxBonus.
                int val = (int) (bonusTimer % 2);
                if (val == 0) {
                    displayedBonus++;
                }
            }
            spriteBank[28].setPalette(0);
            int pi = 0;
            while (pi < displayedBonus) {
                spriteBank[28].drawCells(screenGraphics, 0, 286 + (pi << 4), 171, 0);
                pi++;
            }
        } else {
            if (firstPlayerDone) {
                pushScreen();
                GarageScreen.drawDialog(screenGraphics, null, 158, 48, 320, 180, null, null, true, true, false);
                measureText(wrapText(SoundBank.getMessage(284), 0, 310), 0, 318, 138, 3);
                popScreen();
                firstPlayerDone = false;
            }
            drawBackground();
        }
        // The timer only turns negative after a confirm press. With firstPlayerDone set, the first
        // such frame shows message 284 and clears the flag; a further press then saves and goes to
        // screen 39. Without it, the next frame saves and leaves at once because timerExpired is
        // still false.
        if (bonusTimer < 0) {
            displayedBonus = 0;
            if (firstPlayerDone) {
                timerExpired = true;
            } else if (keyStates[15] < 0 || keyStates[19] < 0 || keyStates[6] < 0 || !timerExpired) {
                save();
                firstPlayerDone = false;
                timerExpired = false;
                setScreen2(39);
                showLevelScreen = true;
            }
        } else if (keyStates[15] < 0 || keyStates[19] < 0 || keyStates[6] < 0) {
            // A press during the count fills every point and forces the timer negative, so the
            // next frame takes the leaving branch.
            displayedBonus = maxBonus;
            bonusTimer = -1;
        }
        drawPressPrompt();
    }

    private static void advanceScreen() {
        showLevelScreen = false;
        // A first settings value below 7 makes SoundBank reset its settings before the screen
        // changes.
        if (SoundBank.settings[0] < 7) {
            SoundBank.resetSettings();
        }
        // Screen 54 is taken only when hasContinue is set and continueAvailable is not; otherwise
        // screen 16, and while menuBuilt is false the edition state is entered again and the jump
        // goes to entry 1.
        if (!continueAvailable && hasContinue) {
            setScreen2(54);
            return;
        }
        setScreen2(16);
        if (!menuBuilt) {
            if (isExtended) {
                if (isAlternate) {
                    enterState(23);
                } else {
                    enterState(22);
                }
            } else {
                enterState(0);
            }
            jumpTo(1);
        }
    }

    private static void drawEntryList() {
        // A redraw counts the non -1 entries in the four rows of entryTable, skipping null rows; a
        // null table counts as 0.
        if (needsRedraw) {
            entryCount = 0;
            scrollOffset = 0;
            visibleEntries = 0;
            pushScreen();
            GarageScreen.drawDialog(screenGraphics, SoundBank.getText(191), 158, 48, 320, 180, null, null, true, true, false);
            textSprites[1].setPalette(0);
            if (entryTable == null) {
                entryCount = 0;
            } else {
                int i = 0;
                while (i < 4) {
                    if (entryTable[i] != null) {
                        int j = 0;
                        while (j < entryTable[i].length) {
                            if (entryTable[i][j] != -1) {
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
        // Finds the page start in row-major order: the first entry numbered above scrollOffset is
        // chosen and the count jumps to 100, so later entries keep counting from there. With 7
        // entries and scrollOffset 4, entry 5 is chosen, the count ends at 102 and the page holds
        // 3 entries.
        if (selectedRow == -1 && selectedCol == -1) {
            int count = 0;
            int i = 0;
            while (i < 4) {
                if (entryTable[i] != null) {
                    int j = 0;
                    while (j < entryTable[i].length) {
                        if (entryTable[i][j] != -1) {
                            count++;
                            if (count > scrollOffset && count < 100) {
                                selectedRow = i;
                                selectedCol = j;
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
        // A page with no entries, because scrollOffset has passed the last one, hands over to
        // advanceScreen.
        if (visibleEntries == 0) {
            advanceScreen();
            return;
        }
        drawBackground();
        // Draws up to visibleEntries non -1 entries from the chosen start onward, numbering them 0
        // upward for GarageScreen.drawUpgradeDetail.
        if (selectedRow > -1 && selectedCol > -1) {
            int idx = 0;
            int row = 0;
            while (row < 4) {
                if (entryTable[row] != null) {
                    int col = 0;
                    while (col < entryTable[row].length && idx < visibleEntries) {
                        if (row >= selectedRow) {
                            if (row != selectedRow || col >= selectedCol) {
                                if (entryTable[row][col] != -1) {
                                    GarageScreen.drawUpgradeDetail(screenGraphics, idx, visibleEntries, row, col);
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
        if (showLevelScreen) {
            SoundBank.stopSound(0);
            SoundBank.playSound(9, 0, 1);
            showLevelScreen = false;
        }
        // Confirm moves scrollOffset on by one page and clears the start, so the next frame works
        // out the following page or leaves.
        if (keyStates[15] < 0 || keyStates[19] < 0 || keyStates[6] < 0) {
            if (scrollOffset >= entryCount || entryCount == 0) {
                advanceScreen();
                return;
            }
            showLevelScreen = true;
            selectedRow = -1;
            selectedCol = -1;
            scrollOffset += visibleEntries;
        }
    }

    private static void drawPressPrompt() {
        // Visible for the first 256 of every 512 ticks, which gives a steady blink; on level 15
        // the text sits at y 210 instead of 270.
        if ((tickCounter & 0x1FF) <= 0xFF) {
            textSprites[1].paletteIndex = 0;
            if (levelNumber == 15) {
                String wrapped = wrapText(SoundBank.getMessage(4), 1, 470);
                measureText(wrapped, 1, 240, 210, 3);
            } else {
                String wrapped = wrapText(SoundBank.getMessage(4), 1, 470);
                measureText(wrapped, 1, 240, 270, 3);
            }
        }
    }

    private static void drawContinuePrompt() {
        // Same blink timing as drawPressPrompt, using message 84 at y 285.
        if ((tickCounter & 0x1FF) <= 0xFF) {
            textSprites[1].paletteIndex = 0;
            String wrapped = wrapText(SoundBank.getMessage(84), 1, 470);
            measureText(wrapped, 1, 240, 285, 3);
        }
    }

    private static void resolveScreen() {
        // Screen 16 jumps to entry 0 instead of going back.
        if (screenId == 16) {
            jumpTo(0);
            return;
        }
        goBack();
    }

}
