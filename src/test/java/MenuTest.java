/*
 * Drives the game's menu screens with GameHarness taps, key codes and frame steps, then checks
 * Game's static fields, its state number, pixels of the offscreen frame and the "a4" record store.
 * Each test starts the harness, waits for state 16 and returns there before it ends, so the next
 * test starts from the same screen. The save and load checks reach the private Game.load by
 * reflection and run their field edits as one block through GameHarness.serial. The quit test
 * leaves the game at state -1, so name order must run it last.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Main menu, options, reset, help, about and quit, driven by taps (landscape 480x320) and keys as
 * MenuScreen sends them. The names fix the order: yesOnQuit... ends the game, so it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    // Main menu (full edition): list rows, the help and about icons, the back soft key.
    static final int ROW_X = 330, OPTIONS_Y = 174, HELP_X = 25, HELP_Y = 73, ABOUT_Y = 111, BACK_X = 452, BACK_Y = 305;

    @Before
    public void atMainMenu() {
        GameHarness.start();
        // The timeout is in milliseconds, so start-up gets up to 90 seconds; the three frames let
        // the menu draw before the first input arrives.
        assertTrue(GameHarness.waitState(16, 90000));
        GameHarness.frames(3);
    }

    /**
     * The expected state goes into the failure message; the three frames after it let the new
     * screen draw, so the next tap or pixel read sees that screen.
     */
    private static void tapTo(int x, int y, int state) {
        GameHarness.tap(x, y);
        assertTrue("state " + state, GameHarness.waitState(state, 5000));
        GameHarness.frames(3);
    }

    /**
     * Game.load is private, so it is found by reflection and invoked with a null receiver, which
     * works only because it is static; any failure, including one thrown inside load, is rethrown
     * unchecked so the test fails without throws clauses.
     */
    private static void load() {
        try {
            Method m = Game.class.getDeclaredMethod("load");
            m.setAccessible(true);
            m.invoke(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** One row of the frame the player sees, x 0..479. */
    private static int[] screenRow(int y) {
        // getRGB is given offset 0, scan length 480, x 0, row y, width 480 and height 1, so
        // exactly one full line lands in the array as ARGB ints.
        int[] row = new int[480];
        ((Image) GameHarness.get("offscreenImage")).getRGB(row, 0, 480, 0, y, 480, 1);
        return row;
    }

    @Test
    public void aboutAndHelpPagesTurnAndReturn() {
        // On the help pages (state 20), a tap near the right edge turns to page 1 and a tap near
        // the left edge turns back to page 0, both tracked in cursorPositions[0].
        tapTo(HELP_X, HELP_Y, 20);
        GameHarness.tap(455, 157);
        assertEquals(1, Game.cursorPositions[0]);
        GameHarness.tap(25, 157);
        assertEquals(0, Game.cursorPositions[0]);
        tapTo(BACK_X, BACK_Y, 16);

        // The about pages (state 21) hold the version string from the appVersion field and turn
        // with the same right-edge tap.
        tapTo(HELP_X, ABOUT_Y, 21);
        assertEquals("1.0.0", GameHarness.get("appVersion"));
        GameHarness.tap(455, 157);
        assertEquals(1, Game.cursorPositions[0]);
        tapTo(BACK_X, BACK_Y, 16);
    }

    /** '2', '1', '6' (which opens about), back, '8' toggles the cheat mode; then '3' grants coins. */
    @Test
    public void cheatKeySequenceTogglesCheatMode() {
        // After key 48, the codes 50, 49, 54, soft key -21 and 56 run the sequence that leaves the
        // game at state 16 with cheat mode on; key 51 then sets coins to 99999999.
        GameHarness.key(48);
        int[] keys = {50, 49, 54, -21, 56};
        for (int i = 0; i < keys.length; i++)
            GameHarness.key(keys[i]);
        assertEquals(16, Game.state);
        GameHarness.key(51);
        assertEquals(99999999, Game.coins);
        // Running the same sequence again switches cheat mode off, so key 51 must leave a set
        // value of 7 unchanged.
        for (int i = 0; i < keys.length; i++)
            GameHarness.key(keys[i]);
        Game.coins = 7;
        GameHarness.key(51);
        assertEquals(7, Game.coins);
    }

    @Test
    public void mainMenuHighlightStaysOnSelectedRow() {
        Game.cursorPositions[0] = 0;
        GameHarness.frames(2);
        // Pixel row 77 is read with the cursor on row 0 and must read the same after key 56 moves
        // the cursor down twice to row 2.
        int[] firstRow = screenRow(77);
        GameHarness.key(56);
        GameHarness.key(56);
        assertEquals(2, Game.cursorPositions[0]);
        GameHarness.frames(2);
        assertArrayEquals(firstRow, screenRow(77));
    }

    @Test
    public void mainMenuRoutesAndQuitPromptNo() {
        tapTo(ROW_X, OPTIONS_Y, 19);
        tapTo(BACK_X, BACK_Y, 16);
        tapTo(HELP_X, HELP_Y, 20);
        tapTo(BACK_X, BACK_Y, 16);
        tapTo(HELP_X, ABOUT_Y, 21);
        tapTo(BACK_X, BACK_Y, 16);
        // The back soft key on the main menu itself opens the quit prompt (state 17), and a tap at
        // (240, 161) answers "no", which returns to 16.
        tapTo(BACK_X, BACK_Y, 17);
        tapTo(240, 161, 16);
    }

    /** Each slot of the main menu's node (full edition) and of the quit prompt's node. */
    @Test
    public void nodeTableRoutesEachMenuEntry() {
        // Slots 0 to 7 fill states[0..7], and each jumpTo is undone by goBack so every slot starts
        // from the main menu; slot 7 opens the quit prompt, whose slots 0 and 1 give 16 and 0 in
        // states[8] and states[9].
        final int[] states = new int[10];
        GameHarness.serial(new Runnable() {
            public void run() {
                for (int slot = 0; slot < 8; slot++) {
                    Game.jumpTo(slot);
                    states[slot] = Game.state;
                    Game.goBack();
                }
                Game.jumpTo(7);
                Game.jumpTo(0);
                states[8] = Game.state;
                Game.jumpTo(7);
                Game.jumpTo(1);
                states[9] = Game.state;
                Game.goBack();
                Game.goBack();
            }
        });
        assertArrayEquals(new int[] {40, 22, 19, 4, 56, 20, 21, 17, 16, 0}, states);
        assertTrue(GameHarness.waitState(16, 1000));
    }

    @Test
    public void optionsTogglesAreKeptAndSaved() {
        tapTo(ROW_X, OPTIONS_Y, 19);
        // The loop taps rows at y 92, 132 and 172, one per flag, and each tap flips its flag.
        for (int y = 92; y <= 172; y += 40) {
            GameHarness.tap(ROW_X, y);
            GameHarness.frames(4);
        }
        GameHarness.frames(20);
        assertFalse(Game.musicEnabled);
        assertFalse(Game.effectsEnabled);
        assertFalse(Game.metricUnits);
        // All three flags are set true in memory only; after load they must read false again,
        // which shows the toggled values reached the store.
        GameHarness.serial(new Runnable() {
            public void run() {
                Game.musicEnabled = Game.effectsEnabled = Game.metricUnits = true;
                load();
            }
        });
        assertFalse(Game.musicEnabled || Game.effectsEnabled || Game.metricUnits);
        // Through keys, 53 flips the highlighted row and 56 moves down, so three rounds flip all
        // three flags back to true.
        for (int row = 0; row < 3; row++) {
            GameHarness.key(53);
            GameHarness.key(56);
        }
        assertTrue(Game.musicEnabled && Game.effectsEnabled && Game.metricUnits);
        tapTo(BACK_X, BACK_Y, 16);
    }

    /** The title's side bars fade in at their outer ends (step-1 horizontal gradients). */
    @Test
    public void optionsTitleBarsFadeAtTheirEnds() {
        tapTo(ROW_X, OPTIONS_Y, 19);
        int barEnd = screenRow(15)[136];
        // The menu is left before the assertion, so a failed check still ends on state 16.
        tapTo(BACK_X, BACK_Y, 16);
        assertEquals(0xff185898, barEnd);
    }

    /** Row 3 of the options shows once a race was started; "no" keeps, "yes" resets. */
    @Test
    public void resetPromptResetsProgressAndOptions() {
        GameHarness.serial(new Runnable() {
            public void run() {
                // hasRaced makes the third options row (y 212) appear; the other values are the
                // progress the prompt is expected to keep or reset.
                Game.hasRaced = true;
                Game.coins = 5000;
                Game.levelStates[0][2] = 13;
                Game.metricUnits = false;
            }
        });
        tapTo(ROW_X, OPTIONS_Y, 19);
        tapTo(ROW_X, 212, 35);
        int[] textRow = screenRow(100);
        // Counts colour changes along x 100..379 of row 100; a plain background gives 1 and any
        // value above 2 is taken as text drawn.
        int colours = 1;
        for (int x = 101; x < 380; x++)
            if (textRow[x] != textRow[x - 1])
                colours++;
        assertTrue("prompt text drawn", colours > 2);
        // "No" at (236, 159) returns to options with the coins kept; "yes" at (236, 197) resets
        // progress and puts metricUnits back to true.
        tapTo(236, 159, 19);
        assertEquals(5000, Game.coins);
        tapTo(ROW_X, 212, 35);
        tapTo(236, 197, 19);
        assertEquals(0, Game.coins);
        assertFalse(Game.hasRaced);
        assertEquals(1, Game.levelStates[0][1]);
        assertEquals(0, Game.levelStates[0][2]);
        assertTrue(Game.metricUnits);
        GameHarness.serial(new Runnable() {
            public void run() {
                Game.coins = 1;
                // Coins are set to 1 before load, so reading 0 afterwards shows the reset was
                // written to the store.
                load();
            }
        });
        assertEquals(0, Game.coins);
        tapTo(BACK_X, BACK_Y, 16);
    }

    /** save() then load() gives back the progress, and load() leaves the store closed. */
    @Test
    public void saveThenLoadGivesBackProgressAndClosesTheStore() {
        final boolean[] deleted = new boolean[1];
        GameHarness.serial(new Runnable() {
            public void run() {
                Game.coins = 123456;
                Game.coinsSpent = 789;
                Game.totalScore = 4242;
                Game.levelStates[3][4] = 12;
                Game.bestScores[1][2] = 65432;
                Game.installedVariants[2][5] = 3;
                Game.partStates[4][3] = 1;
                Game.carStates[6] = 2;
                Game.configBytes[0] = 5;
                Game.hasRaced = true;
                Game.saveGame();
                Game.coins = Game.coinsSpent = Game.totalScore = 0;
                Game.levelStates[3][4] = Game.installedVariants[2][5] = Game.partStates[4][3] = Game.carStates[6] = Game.configBytes[0] = 0;
                Game.bestScores[1][2] = 0;
                Game.hasRaced = false;
                load();
                try {
                    // MIDP's deleteRecordStore throws while the store is still open, so deleted[0]
                    // becomes true only if load closed it.
                    RecordStore.deleteRecordStore("a4");
                    deleted[0] = true;
                } catch (Exception e) {
                }
                // A first save resets the progress in memory after writing it; load brings it back.
                Game.saveGame();
                // The store was deleted, so this save is a first save; the assertions below read
                // what this load brings back.
                load();
            }
        });
        assertEquals(123456, Game.coins);
        assertEquals(789, Game.coinsSpent);
        assertEquals(4242, Game.totalScore);
        assertEquals(12, Game.levelStates[3][4]);
        assertEquals(65432, Game.bestScores[1][2]);
        assertEquals(3, Game.installedVariants[2][5]);
        assertEquals(1, Game.partStates[4][3]);
        assertEquals(2, Game.carStates[6]);
        assertEquals(5, Game.configBytes[0]);
        assertTrue(Game.hasRaced);
        assertTrue("load closed the store", deleted[0]);
    }

    /** "Yes" on the quit prompt saves (state 0) and ends the frame loop (state -1). */
    @Test
    public void yesOnQuitPromptSavesAndEndsTheGame() throws Exception {
        Game.coins = 4321;
        tapTo(BACK_X, BACK_Y, 17);
        GameHarness.tap(240, 199);
        assertTrue(GameHarness.waitState(-1, 10000));
        // The store is opened without creating it, so a missing save fails the test.
        RecordStore store = RecordStore.openRecordStore("a4", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        int m = SaveLayout.moneyOffset;
        // The four bytes from moneyOffset are joined big-endian, for example 4321 as 0x00, 0x00,
        // 0x10, 0xE1; masking with 0xff keeps 0xE1 from sign-extending into a negative int.
        assertEquals(4321, (data[m] & 0xff) << 24 | (data[m + 1] & 0xff) << 16 | (data[m + 2] & 0xff) << 8 | data[m + 3] & 0xff);
    }
}
