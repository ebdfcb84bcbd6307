import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The race driven by touch (issue 11): a tap starts the countdown, the screen halves steer while
 * held, the buttons send keys 5 and 8, the top-left button pauses. Then the mode end rules of
 * state 49 that RaceTest sets by hand.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTouchTest {

    @BeforeClass
    public static void startGame() {
        GameHarness.start();
        assertTrue(GameHarness.waitState(16, 60000));
    }

    /** Tap at 57, hold each half and button (key held while touched, let go on release), pause. */
    @Test
    public void a1TouchDriving() {
        GameHarness.key(53);
        assertTrue(GameHarness.waitState(57, 30000));
        GameHarness.tap(240, 160);
        assertTrue(GameHarness.waitState(52, 5000));
        assertTrue(GameHarness.waitState(49, 20000));
        BallPhysics p = Game.playerCar;
        int from = p.lateralPosition;
        touch(100, 120, 5, 6);
        int left = p.lateralPosition;
        assertTrue(left < from);
        touch(380, 120, 7, 12);
        assertTrue(p.lateralPosition > left);
        touch(390, 277, 6, 3);
        touch(88, 280, 9, 3);
        GameHarness.tap(20, 20);
        assertEquals(45, Game.state);
        GameHarness.key(53);
        assertTrue(GameHarness.waitState(49, 5000));
    }

    /** End rules by mode: kills (1), a wreck (4), the lap rule (5), mode 6's elimination per lap. */
    @Test
    public void a2ModeEndRules() {
        BallPhysics p = Game.playerCar;
        int laps = Game.raceLaps;
        GameHarness.set("raceTargets", new int[] {3, 2, 1});
        GameHarness.set("gameMode", Integer.valueOf(1));
        GameHarness.set("kills", Integer.valueOf(2));
        GameHarness.frames(2);
        assertTrue(!Game.levelOver);
        GameHarness.set("kills", Integer.valueOf(3));
        assertTrue(ended());
        GameHarness.set("gameMode", Integer.valueOf(4));
        p.finished = true;
        assertTrue(ended());
        GameHarness.set("gameMode", Integer.valueOf(5));
        Game.raceLaps = p.lap;
        p.place(p.lap, Game.segmentCount - 1, 900, 0);
        assertTrue(ended());
        // mode 6: each lap after the first drops one opponent while the player is not behind the rest
        GameHarness.set("gameMode", Integer.valueOf(6));
        Game.ballCount = 3;
        Game.enemyActor.index = 0;
        p.lap = p.prevLap = 1;
        p.place(p.lap, Game.segmentCount - 1, 900, 0);
        GameHarness.frames(4);
        assertEquals(1, ((Integer) GameHarness.get("kills")).intValue());
        assertEquals(2, Game.ballCount);
        assertTrue(!Game.levelOver);
        Game.raceLaps = laps;
    }

    /** Waits four frames and reads the latched levelOver, then takes back every end cause and clears it. */
    private static boolean ended() {
        GameHarness.frames(4);
        boolean over = Game.levelOver;
        GameHarness.set("kills", Integer.valueOf(0));
        Game.playerCar.finished = false;
        Game.raceLaps = 99;
        GameHarness.frames(1);
        Game.levelOver = false;
        GameHarness.set("elapsedMillis", Long.valueOf(0));
        return over;
    }

    /** Presses at (x, y), checks key index k held, holds n frames, releases and checks it let go. */
    private static void touch(final int x, final int y, int k, int n) {
        GameHarness.pointer(x, y, true);
        GameHarness.frames(2);
        assertTrue(Game.keyStates[k] > 0);
        GameHarness.frames(n);
        GameHarness.pointer(x, y, false);
        GameHarness.frames(3);
        assertTrue(Game.keyStates[k] <= 0);
    }
}
