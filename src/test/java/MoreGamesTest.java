import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The "more games" entries of the main menu and the notice after all races are cleared. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoreGamesTest {
    private static void toMenuItem(int item) {
        assertTrue(GameHarness.waitState(16, 90000));
        GameHarness.frames(3);
        for (int i = 0; i < 6 && Game.cursorPositions[0] != item; i++) {
            int before = Game.cursorPositions[0];
            GameHarness.key(56);
            for (int t = 0; t < 100 && Game.cursorPositions[0] == before; t++)
                GameHarness.sleep(10);
        }
    }

    /** Text 86 opens the screen through states 4 and 6; back hands over to the main menu. */
    @Test
    public void a_moreGamesScreenReturnsToMainMenu() {
        GameHarness.start();
        toMenuItem(3);
        GameHarness.key(53);
        assertTrue(GameHarness.waitState(6, 5000));
        GameHarness.frames(3);
        assertEquals(6, Game.state);
        GameHarness.key(-21);
        assertTrue(GameHarness.waitState(12, 5000));
        assertTrue(GameHarness.waitState(16, 30000));
    }

    /** Text 88 goes through state 56 straight back to the main menu. */
    @Test
    public void b_extrasEntryReturnsToMainMenu() {
        toMenuItem(4);
        GameHarness.key(53);
        assertTrue(GameHarness.waitState(56, 5000));
        assertTrue(GameHarness.waitState(16, 5000));
    }

    /** Once all races are cleared, leaving the about pages shows notice 55, which leads to the screen. */
    @Test
    public void c_allClearedNoticeLeadsToMoreGames() throws Exception {
        assertTrue(GameHarness.waitState(16, 5000));
        GameHarness.set("allCleared", Boolean.TRUE);
        GameHarness.key(5);
        assertTrue(GameHarness.waitState(21, 5000));
        GameHarness.key(-21);
        assertTrue(GameHarness.waitState(55, 5000));
        GameHarness.key(-22);
        assertTrue(GameHarness.waitState(6, 5000));
        GameHarness.frames(3);
        GameHarness.tap(240, 160);
        assertTrue(GameHarness.waitState(16, 30000));
        // Offered once only: the next exit from the about pages goes back to the main menu.
        GameHarness.frames(3);
        GameHarness.key(5);
        assertTrue(GameHarness.waitState(21, 5000));
        GameHarness.key(-21);
        assertTrue(GameHarness.waitState(16, 5000));
    }
}
