import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    /** Splash (1, 2) with the load of the save, loading (12), backdrop (15), main menu (16). */
    @Test
    public void startReachesMainMenu() {
        GameHarness.start();
        assertTrue(GameHarness.waitState(2, 20000));
        assertTrue(GameHarness.waitState(12, 30000));
        assertTrue(GameHarness.waitState(16, 60000));
    }
}
