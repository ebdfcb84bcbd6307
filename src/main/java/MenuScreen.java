/**
 * Maps touches on a 480 by 320 screen to the game's key events, one layout per menu screen. The
 * pointer callbacks store a rotated position and a touch state. update runs once per frame and
 * rebuilds the layout when the screen changes. It then passes the touch to handleButtons, which
 * covers the fourteen key buttons, and to findHitIndex, which covers the per-screen list boxes.
 * Both send keys to the game through the dispatch helpers, and list taps also write the chosen
 * index into Game fields through storeSelection. A key pressed without a release is marked in
 * buttonHeld and released on the next update, and a list selection can wait on a countdown that
 * makes it blink.
 */
final class MenuScreen {
    /**
     * Set to true whenever a key is sent to the game and on every screen change; nothing in this
     * class sets it back to false.
     */
    public static boolean keyInputReady = false;

    // Screen state
    private int screenId = -1;
    /**
     * Like pendingAction below, any value other than -1 makes update treat the frame as a screen
     * change, and the field is then reset to -1.
     */
    private int pendingIndex = -1;
    private int pendingAction = -1;
    /**
     * True only for the update in which the screen id changed or a pending value was consumed;
     * each screen rebuilds its layout while it is set.
     */
    private boolean screenChanged = true;
    /**
     * Indexed like buttons. An entry is true when that button's key was sent as pressed with no
     * release yet; the next update sends the release and clears the entry.
     */
    private boolean[] buttonHeld = new boolean[14];

    // Deferred key dispatch after a list item is selected
    public static boolean deferredPressActive = false;
    /**
     * Counts down once per update while deferredPressActive is set; the deferred key press fires when
     * it drops below zero.
     */
    private static int holdTimer = -1;
    /**
     * Countdown length copied into holdTimer when a list item is released. Screens with list boxes
     * set it to 6, the colour tiles of screen 28 set it to 0 so the key is sent at once, and every
     * screen change resets it to 0.
     */
    private static int holdCount = 0;
    /**
     * Key code sent when the deferred press fires; -1 while none is pending.
     */
    private static int heldKey = -1;

    /**
     * Makes a screen rebuild its layout on the next update without a screen change; only screens
     * 28 and 31 set it.
     */
    private boolean layoutDirty = false;
    /**
     * Number of five-int entries in use in hitBoxes. It is reset on a screen change and again
     * before screens 28, 30 and 31 rebuild, so rebuilding every frame does not keep adding copies
     * of the same boxes.
     */
    private int hitBoxCount;
    /**
     * Five ints per draw command: x, y, width, height, key code. 500 ints hold the 100 commands
     * addHitBox allows.
     */
    private int[] hitBoxes = new int[500];
    /**
     * True while a touch is pressed or dragged over a list item; cleared on release or when the
     * touch is over no item. isSelectionLit reads it.
     */
    private static boolean itemPressed = false;
    private int[] extraBuffer = new int[60];

    private int drawIndex = 0;

    private int noPosition = -9999;

    private boolean repaintPending = false;
    /**
     * Set through setSoftKeys and applied to buttons 12 and 13 only by updateSoftKeys; every
     * screen change clears both flags.
     */
    private boolean softKeysLeft = false;
    private boolean softKeysRight = false;
    /**
     * Moves button 13 to the top-left corner; screens 49 and 52 set it before calling
     * updateSoftKeys.
     */
    private boolean rightSoftKeyOnTop = false;

    // Last-seen slot count for dirty-checking
    private int lastSlotCount = 0;

    /**
     * Receives every key event. The constructor sets it, so only the Game passed to the first
     * getInstance call is used.
     */
    private static Game game;
    private static MenuScreen instance;

    // Touch state
    private int touchX = -9999;
    /**
     * Both coordinates go back to -9999 once a touch is consumed; with touchState at -1 the
     * handlers return before they read them.
     */
    private int touchY = -9999;
    /**
     * -1 means no touch to handle, 0 dragged, 1 released, 2 pressed. handleButtons and
     * findHitIndex treat state 1, the release, as the finishing event.
     */
    private int touchState = -1;

    // Button definitions: {x, y, w, h, keyCode, state, mode}
    // state: 0 = disabled, 1 = idle, 2 = pressed
    // mode: 0 = press-release, 1 = fires on touch state 1, 2 = fires on touch state 2
    private static int[][] buttons = {{-1, -1, -1, -1, 48, 0, 0}, {-1, -1, -1, -1, 49, 0, 0}, {-1, -1, -1, -1, 50, 0, 0},
            {-1, -1, -1, -1, 51, 0, 0}, {-1, -1, -1, -1, 52, 0, 0}, {-1, -1, -1, -1, 53, 0, 0},
            {-1, -1, -1, -1, 54, 0, 0}, {-1, -1, -1, -1, 55, 0, 0}, {-1, -1, -1, -1, 56, 0, 0},
            {-1, -1, -1, -1, 57, 0, 0}, {-1, -1, -1, -1, 35, 0, 0}, {-1, -1, -1, -1, 42, 0, 0},
            {-1, -1, -1, -1, 21, 0, 0}, {-1, -1, -1, -1, 22, 0, 0}};

    /**
     * A touch is recorded in every game state, and in state 6 it is also forwarded to
     * TouchHandler. Only the latest event is kept, so a press and a release that both arrive
     * between two updates leave just the release.
     */
    final void pointerPressed(int x, int y) {
        int[] coords = toScreenCoords(x, y);
        touchX = coords[0];
        touchY = coords[1];
        touchState = 2;
        if (Game.state == 6)
            TouchHandler.pointerPressed(touchX, touchY);
    }

    /**
     * Records a drag as touch state 0, which the handlers treat the same as a press (highlight
     * only).
     */
    final void pointerDragged(int x, int y) {
        int[] coords = toScreenCoords(x, y);
        touchX = coords[0];
        touchY = coords[1];
        touchState = 0;
        if (Game.state == 6)
            TouchHandler.pointerDragged(touchX, touchY);
    }

    /**
     * Records a release as touch state 1, which button mode 0 and 1 and list items treat as the
     * completing gesture.
     */
    final void pointerReleased(int x, int y) {
        int[] coords = toScreenCoords(x, y);
        touchX = coords[0];
        touchY = coords[1];
        touchState = 1;
        if (Game.state == 6)
            TouchHandler.pointerReleased(touchX, touchY);
    }

    /**
     * Every key sent to the game goes through here so keyInputReady stays in step.
     */
    private static void dispatchKeyPressed(int keyCode) {
        keyInputReady = true;
        game.keyPressed(keyCode);
    }

    private static void dispatchKeyReleased(int keyCode) {
        keyInputReady = true;
        game.keyReleased(keyCode);
    }

    /**
     * Writes a list index into the Game field the current state reads, usually a cursorPositions
     * slot plus its dirty flag. Example: releasing the third row (index 2) in state 35 stores 2 in
     * cursorPositions[2] and sets dirtyFlags[2].
     */
    private static void storeSelection(int listIndex) {
        switch (Game.state) {
            case 16:
                Game.cursorPositions[0] = listIndex;
                Game.dirtyFlags[0] = true;
                return;
            case 17:
            case 18:
            case 19:
            case 46:
            case 47:
                Game.cursorPositions[1] = listIndex;
                Game.dirtyFlags[1] = true;
                return;
            case 23:
                // The slot is the current menu depth, so a tap in state 23 at depth 2 writes
                // cursorPositions[2].
                Game.cursorPositions[Game.menuDepth] = listIndex;
                Game.dirtyFlags[Game.menuDepth] = true;
                return;
            case 26:
                // Slot 3 is written without setting any dirty flag.
                Game.cursorPositions[3] = listIndex;
                return;
            case 28:
                if (Game.purchasing) {
                    // Choices are 1-based: the first row (index 0) gives dialogChoice 1 and the
                    // second gives 2.
                    Game.dialogChoice = listIndex + 1;
                    return;
                }
                // Outside the prompt, the index is stored only when the entry chosen at the
                // current depth has car state 2, and it goes into the next depth's slot; in any
                // other case nothing is written.
                if (Game.carStates[Game.cursorPositions[Game.menuDepth]] == 2) {
                    Game.cursorPositions[Game.menuDepth + 1] = listIndex;
                    return;
                }
                break;
            case 31:
                if (Game.purchasing) {
                    Game.dialogChoice = listIndex + 1;
                    return;
                }
                break;
            case 35:
                Game.cursorPositions[2] = listIndex;
                Game.dirtyFlags[2] = true;
                return;
            case 45:
                Game.cursorPositions[0] = listIndex;
                // Sets optionChosen in place of a dirty flag.
                Game.optionChosen = true;
                return;
            default:
                Game.cursorPositions[0] = listIndex;
                Game.dirtyFlags[0] = true;
                break;
        }
    }

    private static int[] toScreenCoords(int x, int y) {
        // Swaps the axes and flips the new y. Raw (0, 10) becomes (10, 319) and raw (319, 479)
        // becomes (479, 0), which gives the 480 by 320 layout the screens use.
        return new int[]{y, 320 - (x + 1)};
    }

    public static boolean isSelectionLit() {
        // During a deferred press the timer counts 6, 5, …, 0, so the item is lit on the odd
        // values 5, 3 and 1 and blinks. It also stays lit for as long as an item is held.
        if (deferredPressActive && holdTimer % 2 != 0 || itemPressed)
            return true;
        return false;
    }

    /**
     * Returns the touch to "nothing to handle" and cancels any deferred key press. It is called on
     * every screen change and after a touch fires a key.
     */
    private void resetTouch() {
        touchX = -9999;
        touchY = -9999;
        touchState = -1;
        deferredPressActive = false;
        holdTimer = -1;
        heldKey = -1;
    }

    /**
     * Called once per frame. While a deferred press counts down it does nothing else. Otherwise it
     * releases held keys, checks for a screen change, rebuilds that screen's boxes and buttons if
     * needed, and then passes the current touch to the button and list handlers.
     */
    public final void update() {
        int newScreen;

        if (deferredPressActive) {
            // Example: holdTimer 6 goes to 5, 4, 3, 2, 1, 0 and then -1, so the key is sent on the
            // seventh update after the release. The return skips every other step until then.
            if (--holdTimer < 0) {
                deferredPressActive = false;
                dispatchKeyPressed(heldKey);
                // The press goes into buttonHeld only if a button carries the same key code; only
                // then does the next update send its release.
                markButtonHeld(heldKey);
            }
            return;
        }

        // Runs before the layout checks, so a key pressed during the previous update is released
        // one frame later. Setting touchState to -1 also drops a touch still pending, such as the
        // release that started a deferred list press, so that touch is not handled again.
        for (int i = 0; i < 14; i++) {
            if (buttonHeld[i]) {
                dispatchKeyReleased(buttons[i][4]);
                touchState = -1;
                buttonHeld[i] = false;
            }
        }

        boolean changed = false;

        // Several game states share one layout: 15, 36, 37, 38, 39, 54 and 57 all map to screen
        // 15, 26 and 55 map to 26, and any other state keeps its own number. Moving between states
        // that share a screen id is not a change, so the touch and the layout carry over. Because
        // screenId starts at -1, the first update counts as a change unless Game.state is -1.
        if ((newScreen = Game.state != 15 && Game.state != 37 && Game.state != 38 && Game.state != 39 && Game.state != 36 && Game.state != 54 && Game.state != 57 ? (Game.state != 26 && Game.state != 55 ? Game.state : 26) : 15) != screenId) {
            screenId = newScreen;
            changed = true;
        }
        if (-1 != pendingIndex) {
            pendingIndex = -1;
            changed = true;
        }
        if (-1 != pendingAction) {
            pendingAction = -1;
            changed = true;
        }
        this.screenChanged = changed;

        // On a change, every touch, countdown, hit box and button is dropped before the new screen
        // adds its own, and the soft keys stay off until the screen asks for them.
        if (this.screenChanged) {
            resetTouch();
            holdCount = 0;
            hitBoxCount = 0;
            drawIndex = 0;
            keyInputReady = true;
            setSoftKeys(false, false);
            clearAllButtons();
        }

        // Each case adds its boxes and buttons only when the screen changed or layoutDirty is set;
        // the rest of the case runs on every update.
        switch (screenId) {
            case 14: {
                if (screenChanged || layoutDirty) {
                    layoutDirty = false;
                    // The rows stack without overlap: the first covers y 127 to 164 and the second
                    // starts at 165, because findHitIndex excludes a box's bottom edge.
                    addHitBox(95, 127, 210, 38, 53);

                    addHitBox(95, 165, 210, 38, 53);

                    holdCount = 6;
                    updateSoftKeys();
                }

                handleButtons(touchX, touchY);

                findHitIndex(touchX, touchY);

                if (repaintPending) {
                    repaintPending = false;
                }
                break;
            }
            case 15: {
                if (screenChanged || layoutDirty) {
                    layoutDirty = false;
                    // The whole screen is one press-release button for key code 53: a touch
                    // anywhere sends the press, and lifting sends the release.
                    setButton(5, 0, 0, 480, 320, 0);
                    updateSoftKeys();
                }
                handleButtons(touchX, touchY);
                if (repaintPending) {
                    repaintPending = false;
                }
                break;
            }
            case 24: {
                if (screenChanged || layoutDirty) {
                    layoutDirty = false;
                    setSoftKeys(true, false);

                    // Mode 1 arrows on either side, with key codes 52 and 54, send their key on a
                    // release over them.
                    setButton(4, 162, 97, 40, 40, 1);

                    setButton(6, 435, 97, 40, 40, 1);

                    updateSoftKeys();
                }
                handleButtons(touchX, touchY);
                findHitIndex(touchX, touchY);
                if (repaintPending) {
                    repaintPending = false;
                }
                break;
            }
            case 18: {
                if (screenChanged || layoutDirty) {
                    layoutDirty = false;
                    setSoftKeys(true, false);

                    addHitBox(230, 102, 205, 40, 53);

                    addHitBox(230, 142, 205, 40, 53);

                    addHitBox(230, 182, 205, 40, 53);

                    holdCount = 6;
                    updateSoftKeys();
                }
                handleButtons(touchX, touchY);
                findHitIndex(touchX, touchY);
                if (repaintPending) {
                    repaintPending = false;
                }
                break;
            }
            case 16: {
                if (screenChanged || layoutDirty) {
                    layoutDirty = false;
                    setSoftKeys(true, false);
                    setButton(4, 0, 54, 55, 38, 1);
                    setButton(6, 0, 92, 55, 38, 1);

                    // With both flags set, the list has one row per menuItemsFull entry, 50 pixels
                    // apart from y 60. Otherwise the row count comes from menuItemsExtra or
                    // menuItemsBasic and rows start at y 81 or 100. Example: the third basic row
                    // (counter 2) starts at y 200.
                    if (Game.moreGamesActive && Game.moreGamesAvailable) {
                        int counter = 0;
                        while (counter < Game.menuItemsFull.length) {
                            addHitBox(225, 60 + counter * 50, 205, 28, 53);
                            counter++;
                        }
                    } else {
                        int counter = 0;
                        while (counter < (Game.moreGamesAvailable ? Game.menuItemsExtra.length : Game.menuItemsBasic.length)) {
                            int yOffset = Game.moreGamesAvailable?81:100;
                            addHitBox(225, yOffset + counter * 50, 205, 33, 53);
                            counter++;
                        }
                    }
                    holdCount = 6;
                    updateSoftKeys();
                }
                handleButtons(touchX, touchY);
                findHitIndex(touchX, touchY);
                if (repaintPending) {
                    repaintPending = false;
                }
                break;
            }
            case 17: {
                if (screenChanged || layoutDirty) {
                    layoutDirty = false;
                    addHitBox(137, 142, 205, 38, 53);
                    addHitBox(137, 180, 205, 38, 53);
                    holdCount = 6;
                    updateSoftKeys();
                }
                // Buttons are not checked in this case; the call after the switch still runs
                // handleButtons for this screen.
                findHitIndex(touchX, touchY);
                if (repaintPending) {
                    repaintPending = false;
                }
                break;
            }
            case 19: {
                if (screenChanged || layoutDirty) {
                    layoutDirty = false;
                    setSoftKeys(true, false);
                    addHitBox(230, 72, 205, 40, 53);
                    addHitBox(230, 112, 205, 40, 53);
                    addHitBox(230, 152, 205, 40, 53);
                    addHitBox(230, 192, 205, 40, 53);
                    holdCount = 6;
                    updateSoftKeys();
                }
                handleButtons(touchX, touchY);
                findHitIndex(touchX, touchY);
                if (repaintPending) {
                    repaintPending = false;
                }
                break;
            }
            case 23: {
                if (screenChanged || layoutDirty) {
                    layoutDirty = false;
                    setSoftKeys(true, false);
                    addHitBox(230, 38, 202, 48, 53);
                    addHitBox(230, 86, 202, 48, 53);
                    addHitBox(230, 134, 202, 48, 53);
                    addHitBox(230, 182, 202, 48, 53);
                    holdCount = 6;
                    updateSoftKeys();
                }
                handleButtons(touchX, touchY);
                findHitIndex(touchX, touchY);
                if (repaintPending) {
                    repaintPending = false;
                }
                break;
            }
            case 46: {
                if (screenChanged || layoutDirty) {
                    layoutDirty = false;
                    addHitBox(127, 132, 219, 38, 53);
                    addHitBox(127, 170, 219, 38, 53);
                    holdCount = 6;
                    updateSoftKeys();
                }
                handleButtons(touchX, touchY);
                findHitIndex(touchX, touchY);
                if (repaintPending) {
                    repaintPending = false;
                }
                break;
            }
            case 45: {
                if (screenChanged || layoutDirty) {
                    layoutDirty = false;
                    addHitBox(137, 60, 205, 34, 53);
                    addHitBox(137, 94, 205, 34, 53);
                    addHitBox(137, 128, 205, 34, 53);
                    addHitBox(137, 162, 205, 34, 53);
                    addHitBox(137, 196, 205, 34, 53);
                    addHitBox(137, 230, 205, 34, 53);
                    addHitBox(137, 264, 205, 34, 53);
                    holdCount = 6;
                    updateSoftKeys();
                }
                findHitIndex(touchX, touchY);
                if (repaintPending) {
                    repaintPending = false;
                }
                break;
            }
            case 47: {
                if (screenChanged || layoutDirty) {
                    layoutDirty = false;
                    addHitBox(127, 132, 219, 38, 53);
                    addHitBox(127, 170, 219, 38, 53);
                    holdCount = 6;
                    updateSoftKeys();
                }
                handleButtons(touchX, touchY);
                findHitIndex(touchX, touchY);
                if (repaintPending) {
                    repaintPending = false;
                }
                break;
            }
            case 20: {
                if (screenChanged || layoutDirty) {
                    layoutDirty = false;
                    setSoftKeys(true, false);
                    setButton(4, 0, 132, 50, 50, 1);
                    setButton(6, 430, 132, 50, 50, 1);
                    updateSoftKeys();
                }
                handleButtons(touchX, touchY);
                if (repaintPending) {
                    repaintPending = false;
                }
                break;
            }
            case 21: {
                if (screenChanged || layoutDirty) {
                    layoutDirty = false;
                    setSoftKeys(true, false);
                    setButton(4, 0, 132, 50, 50, 1);
                    setButton(6, 430, 132, 50, 50, 1);
                    updateSoftKeys();
                }
                handleButtons(touchX, touchY);
                if (repaintPending) {
                    repaintPending = false;
                }
                break;
            }
            case 48: {
                if (screenChanged || layoutDirty) {
                    layoutDirty = false;
                    setSoftKeys(true, false);
                    setButton(4, 0, 132, 50, 50, 1);
                    setButton(6, 430, 132, 50, 50, 1);
                    updateSoftKeys();
                }
                handleButtons(touchX, touchY);
                if (repaintPending) {
                    repaintPending = false;
                }
                break;
            }
            case 30: {
                if (screenChanged || layoutDirty) {
                    layoutDirty = false;
                    setSoftKeys(true, true);
                    setButton(4, 175, 54, 40, 40, 1);
                    setButton(6, 440, 54, 40, 40, 1);
                    hitBoxCount = 0;
                    updateSoftKeys();
                }
                handleButtons(touchX, touchY);
                if (repaintPending) {
                    repaintPending = false;
                }
                break;
            }
            case 35: {
                if (screenChanged || layoutDirty) {
                    layoutDirty = false;
                    addHitBox(127, 140, 219, 38, 53);
                    addHitBox(127, 178, 219, 38, 53);
                    holdCount = 6;
                    updateSoftKeys();
                }
                handleButtons(touchX, touchY);
                findHitIndex(touchX, touchY);
                if (repaintPending) {
                    repaintPending = false;
                }
                break;
            }
            case 31: {
                if (screenChanged || layoutDirty) {
                    layoutDirty = false;
                    // While the purchase prompt is up, the side arrows and soft keys are left off
                    // and the two prompt rows take their place.
                    if (!Game.purchasing) {
                        setSoftKeys(true, true);
                        setButton(4, 135, 84, 40, 40, 1);
                        setButton(6, 440, 84, 40, 40, 1);
                    } else {
                        setSoftKeys(false, false);
                    }
                    hitBoxCount = 0;
                    if (Game.purchasing) {
                        hitBoxCount = 0;
                        addHitBox(135, 118, 212, 40, 53);
                        addHitBox(135, 158, 212, 40, 53);
                        holdCount = 6;
                    }
                    updateSoftKeys();
                }
                // Each update with the prompt up disables every button and sets layoutDirty, so
                // the next update rebuilds the two rows. hitBoxCount is zeroed before they are
                // added again, so the count stays at two.
                if (Game.purchasing) {
                    layoutDirty = true;
                    clearAllButtons();
                }
                handleButtons(touchX, touchY);
                findHitIndex(touchX, touchY);
                if (repaintPending) {
                    repaintPending = false;
                }
                break;
            }
            case 28: {
                if (screenChanged || layoutDirty) {
                    layoutDirty = false;
                    setSoftKeys(true, true);
                    if (!Game.purchasing) {
                        if (!Game.compactMode) {
                            setButton(4, 0, 48, 40, 40, 1);
                            setButton(6, 118, 48, 40, 40, 1);
                        }
                        // A mode 1 button for key code 53 below the tile column; compact mode
                        // leaves out the side arrows.
                        setButton(5, 24, 212, 153, 78, 1);
                    }
                    hitBoxCount = 0;
                    if (!Game.purchasing) {
                        int counter = 0;
                        while (counter < Game.colorTileCount) {
                            // Tiles are 27 pixels tall in one column, starting at y 60 when there
                            // are four and at y 88 otherwise. Example with four tiles: the rows
                            // start at 60, 87, 114 and 141. Their key code -9999 matches no
                            // button, so it is sent at once on release and no release follows.
                            int yOffset = Game.colorTileCount == 4 ? 60 : 88;
                            addHitBox(165, yOffset + counter * 27, 33, 27, -9999);
                            holdCount = 0;
                            counter++;
                        }
                    } else {
                        addHitBox(135, 118, 212, 40, 53);
                        addHitBox(135, 158, 212, 40, 53);
                        holdCount = 6;
                    }
                    updateSoftKeys();
                }
                // Rebuilding when the prompt is up or the slot count changes keeps the rows in
                // step with Game.colorTileCount.
                if (Game.purchasing || lastSlotCount != Game.colorTileCount) {
                    layoutDirty = true;
                    clearAllButtons();
                    lastSlotCount = Game.colorTileCount;
                }
                // On this screen list boxes are checked before buttons, the reverse of the other
                // screens.
                findHitIndex(touchX, touchY);
                handleButtons(touchX, touchY);
                if (repaintPending) {
                    repaintPending = false;
                }
                break;
            }
            case 26: {
                if (screenChanged || layoutDirty) {
                    layoutDirty = false;
                    setSoftKeys(true, true);
                    setButton(4, 0, 87, 40, 40, 1);
                    setButton(6, 118, 87, 40, 40, 1);
                    updateSoftKeys();
                }
                handleButtons(touchX, touchY);
                if (repaintPending) {
                    repaintPending = false;
                }
                break;
            }
            case 27: {
                if (screenChanged || layoutDirty) {
                    layoutDirty = false;
                    setSoftKeys(true, true);
                    setButton(2, 163, 47, 40, 40, 1);
                    setButton(8, 163, 171, 40, 40, 1);
                    updateSoftKeys();
                }
                handleButtons(touchX, touchY);
                if (repaintPending) {
                    repaintPending = false;
                }
                break;
            }
            case 49: {
                if (screenChanged || layoutDirty) {
                    layoutDirty = false;
                    // Set before updateSoftKeys so that button 13 goes to the top-left corner.
                    rightSoftKeyOnTop = true;
                    setSoftKeys(false, true);

                    // Mode 0 buttons send the press on touch and the release on lift, so their
                    // keys stay down while held. The left and right halves of the area from y 47
                    // carry key codes 52 and 54, and the two lower buttons carry 56 and 53.
                    setButton(4, 0, 47, 240, 193, 0);

                    setButton(6, 240, 47, 240, 193, 0);

                    setButton(8, 60, 258, 56, 45, 0);

                    setButton(5, 360, 247, 60, 60, 0);

                    updateSoftKeys();
                }
                handleButtons(touchX, touchY);
                if (repaintPending) {
                    repaintPending = false;
                }
                break;
            }
            case 52: {
                if (screenChanged || layoutDirty) {
                    layoutDirty = false;
                    rightSoftKeyOnTop = true;
                    setSoftKeys(false, true);
                    updateSoftKeys();
                }
                handleButtons(touchX, touchY);
                if (repaintPending) {
                    repaintPending = false;
                }
                break;
            }
        }

        // Runs both handlers for every screen id, including ids with no case. After a screen
        // change all buttons are disabled and no boxes exist, so such a screen reacts to nothing.
        // Where a case already called the handlers, a touch that fired a key has left touchState
        // at -1 and these calls return at once. A press or drag is processed again and only
        // repeats the same state changes without a second key press.
        handleButtons(touchX, touchY);
        findHitIndex(touchX, touchY);
    }

    /**
     * Marks the first button whose key code matches. A key code with no button, such as -9999, is
     * ignored, so no release is queued for it.
     */
    private void markButtonHeld(int keyCode) {
        int i = 0;
        while (i < 14) {
            if (buttons[i][4] == keyCode) {
                buttonHeld[i] = true;
                return;
            }
            i++;
        }
    }

    private static void clearButton(int index) {
        buttons[index][5] = 0;
    }

    /**
     * Places and enables the button (state 1) with the given firing mode; its key code in column 4
     * is never changed.
     */
    private static void setButton(int index, int x, int y, int width, int height, int mode) {
        buttons[index][0] = x;
        buttons[index][1] = y;
        buttons[index][2] = width;
        buttons[index][3] = height;
        buttons[index][5] = 1;
        buttons[index][6] = mode;
    }

    private void setButtonDefault(int index, int x, int y, int width, int height) {
        setButton(index, x, y, width, height, 1);
    }

    /**
     * Edges are inclusive: a button 40 wide at x 162 accepts x from 162 through 202. The list
     * boxes in findHitIndex exclude their right and bottom edges.
     */
    private static boolean hitButton(int index, int x, int y) {
        if (x >= buttons[index][0] && x <= buttons[index][0] + buttons[index][2] && y >= buttons[index][1] && y <= buttons[index][1] + buttons[index][3])
            return true;
        return false;
    }

    private void clearAllButtons() {
        int i = 0;
        while (i < buttons.length) {
            clearButton(i);
            i++;
        }
    }

    /**
     * While a touch is over an enabled button its state goes from 1 to 2, and the button's mode
     * decides when a key is sent. A touch state of -1 means there is nothing to process.
     */
    private void handleButtons(int x, int y) {
        if (touchState == -1) return;

        int index = 0;
        while (index < buttons.length) {
            int mode = buttons[index][6];
            boolean enabled = buttons[index][5] > 0;

            if (enabled) {
                switch (mode) {
                    case 0:
                        if (hitButton(index, x, y)) {
                            // In mode 0 a release over the button ends the gesture and sends a
                            // release. A press or drag sends the press only once, on the first
                            // frame it lands.
                            if (touchState == 1) {
                                dispatchKeyReleased(buttons[index][4]);
                                touchState = -1;
                                buttons[index][5] = 1;
                                resetTouch();
                            } else if (touchState == 2 || touchState == 0) {
                                if (buttons[index][5] != 2)
                                    dispatchKeyPressed(buttons[index][4]);
                                buttons[index][5] = 2;
                            }
                        } else {
                            // Dragging off a pressed mode 0 button sends its release and returns
                            // the button to idle.
                            if (buttons[index][5] == 2)
                                dispatchKeyReleased(buttons[index][4]);
                            buttons[index][5] = 1;
                        }
                        break;
                    case 1:
                        if (hitButton(index, x, y)) {
                            // Mode 1 fires on a release over the button; the key's release is
                            // sent on the next update.
                            if (touchState == 1) {
                                dispatchKeyPressed(buttons[index][4]);
                                resetTouch();
                                buttons[index][5] = 1;
                                markButtonHeld(buttons[index][4]);
                            } else if (touchState == 2 || touchState == 0)
                                buttons[index][5] = 2;
                        } else {
                            buttons[index][5] = 1;
                        }
                        break;
                    case 2:
                        if (hitButton(index, x, y)) {
                            // Mode 2 fires on the first press alone. resetTouch then makes the
                            // next check false, so the button returns to idle rather than staying
                            // in the pressed state; a drag over it only highlights it.
                            if (touchState == 2) {
                                dispatchKeyPressed(buttons[index][4]);
                                resetTouch();
                                markButtonHeld(buttons[index][4]);
                                buttons[index][5] = 1;
                            }
                            if (touchState == 2 || touchState == 0)
                                buttons[index][5] = 2;
                        } else {
                            buttons[index][5] = 1;
                        }
                        break;
                }
            }
            index++;
        }
    }

    /**
     * Reports state 2, which is set while a touch is pressed or dragged over an enabled button.
     */
    public static boolean isButtonPressed(int index) {
        if (buttons[index][5] == 2)
            return true;
        return false;
    }

    private void addHitBox(int x, int y, int width, int height, int keyCode) {
        // Any box past the hundredth is dropped without notice.
        if (hitBoxCount < 100) {
            int base = hitBoxCount * 5;
            hitBoxes[base] = x;
            hitBoxes[base + 1] = y;
            hitBoxes[base + 2] = width;
            hitBoxes[base + 3] = height;
            hitBoxes[base + 4] = keyCode;
            hitBoxCount++;
        }
    }

    /**
     * Tests boxes in the order they were added and takes the first one that contains the point;
     * its position in that order is both the return value and the index passed to storeSelection.
     * Example: in screen 18 a touch at y 150 falls in the second box (142 to 181), which gives
     * index 1.
     */
    private int findHitIndex(int x, int y) {
        if (touchState == -1) return -1;

        int hit = -1;
        int offset = 0;
        for (int i = 0; i < hitBoxCount; i++) {
            int bx = hitBoxes[offset];
            int by = hitBoxes[offset + 1];
            int bw = hitBoxes[offset + 2];
            int bh = hitBoxes[offset + 3];
            offset += 5;
            if (x >= bx && y >= by && x < bx + bw && y < by + bh) {
                hit = i;
                break;
            }
        }

        if (hit >= 0) {
            switch (touchState) {
                // A release on an item selects it. In state 31 the selection is written again here,
                // with the slot chosen by the prompt flag.
                case 1:
                    itemPressed = false;
                    storeSelection(hit);
                    if (Game.state == 31) {
                        if (Game.purchasing) {
                            Game.dialogChoice = hit + 1;
                        } else {
                            Game.cursorPositions[Game.menuDepth] = hit;
                            Game.dirtyFlags[Game.menuDepth] = true;
                        }
                    }
                    // With a countdown the key is deferred and touchState stays at 1. Without one,
                    // the key is pressed at once, queued for release on the next update, and the
                    // touch is cleared.
                    if (holdCount > 0) {
                        deferredPressActive = true;
                        holdTimer = holdCount;
                        heldKey = hitBoxes[hit * 5 + 4];
                    } else {
                        dispatchKeyPressed(hitBoxes[hit * 5 + 4]);
                        markButtonHeld(hitBoxes[hit * 5 + 4]);
                        resetTouch();
                    }
                    break;
                case 0:
                // A press or drag only records the selection and marks the item as held; no key
                // is sent.
                case 2:
                    itemPressed = true;
                    storeSelection(hit);
                    break;
            }
        }

        // Moving off every item unlights the selection.
        if (hit < 0)
            itemPressed = false;

        return hit;
    }

    /**
     * Applies the setSoftKeys flags to buttons 12 and 13, with key codes 21 and 22. It must run
     * after setSoftKeys and after rightSoftKeyOnTop is set. Button 12 sits in the bottom-right
     * corner; button 13 sits bottom-left, or top-left when placed on top.
     */
    private void updateSoftKeys() {
        if (softKeysLeft) {
            setButtonDefault(12, 425, 290, 55, 30);
        } else {
            clearButton(12);
        }

        if (!rightSoftKeyOnTop) {
            if (softKeysRight) {
                setButtonDefault(13, 0, 290, 55, 30);
            } else {
                clearButton(13);
            }
        } else {
            // Turning off the right soft key also clears rightSoftKeyOnTop, so the next layout goes back
            // to the bottom-corner position.
            if (softKeysRight) {
                setButtonDefault(13, 0, 0, 50, 40);
            } else {
                clearButton(13);
                rightSoftKeyOnTop = false;
            }
        }
    }

    /**
     * Takes effect only when updateSoftKeys runs next.
     */
    private void setSoftKeys(boolean softLeft, boolean softRight) {
        softKeysLeft = softLeft;
        softKeysRight = softRight;
    }

    private MenuScreen(Game newGame) {
        game = newGame;
    }

    /**
     * Creates the single instance on the first call; later calls return it and ignore their
     * argument.
     */
    public static MenuScreen getInstance(Game game) {
        if (instance == null)
            instance = new MenuScreen(game);
        return instance;
    }

}
