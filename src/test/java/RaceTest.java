import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The race as a user runs it (issue 11) and the driving rules of BallPhysics (issue 5). The game
 * starts once; the tests run in name order, each going on from where the last one left it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    private static boolean[] seen = new boolean[60];

    @BeforeClass
    public static void startGame() {
        GameHarness.start();
        Thread t = new Thread() {
            public void run() {
                while (true) {
                    int state = Game.state;
                    if (state >= 0 && state < 60) {
                        seen[state] = true;
                    }
                    GameHarness.sleep(1);
                }
            }
        };
        t.setDaemon(true);
        t.start();
        assertTrue(GameHarness.waitState(16, 60000));
    }

    /** Quick race from the main menu: 40, setup 41, unload 13, load 42, pre-race 57, countdown 52, race 49. */
    @Test
    public void a1QuickRaceStarts() {
        seen = new boolean[60];
        GameHarness.key(53);
        assertTrue(GameHarness.waitState(57, 30000));
        assertTrue(seen[40] && seen[41] && seen[13] && seen[42]);
        GameHarness.key(53);
        assertTrue(GameHarness.waitState(52, 5000));
        assertTrue(GameHarness.waitState(49, 20000));
        assertTrue(Game.playerCar.enabled && Game.enemyActor.enabled);
    }

    /** The car rolls on by itself, the screen halves (keys 4 and 6) steer, the button (key 5) fires the nitro. */
    @Test
    public void a2DrivingByInput() {
        BallPhysics p = Game.playerCar;
        int from = p.progress();
        GameHarness.frames(20);
        assertTrue(p.speed > 0 && p.progress() > from);
        clearRoad();
        hold(52, 6);
        int left = p.lateralPosition;
        clearRoad();
        hold(54, 12);
        assertTrue(p.lateralPosition > left);
        int energy = Game.energy = 4096;
        clearRoad();
        press(53);
        GameHarness.frames(3);
        assertEquals(3, p.boostLevel);
        release(53);
        assertTrue(Game.energy < energy);
        // gear g runs from gearSpeeds[g - 1] up to gearSpeeds[g], the last one on past it
        int g = BallPhysics.gear;
        assertTrue((g == 1 || p.speed >= p.gearSpeeds[g - 1]) && (g == 3 || p.speed < p.gearSpeeds[g]));
    }

    /** Place from distance: the opponent's rank, one more while the opponent is ahead. */
    @Test
    public void a3PlaceFromDistance() {
        BallPhysics p = Game.playerCar;
        BallPhysics e = Game.enemyActor;
        clearRoad();
        e.place(p.lap, p.segment, p.offset, 5000);
        GameHarness.frames(2);
        assertEquals(e.rank + 1, Game.playerPlace);
        e.place(p.lap, p.segment, p.offset, -1000);
        GameHarness.frames(2);
        assertEquals(e.rank, Game.playerPlace);
    }

    /** Ramming the opponent's tail is scored (event 3) and pushes it on; the lap count goes up at the line. */
    @Test
    public void a4CollisionScoredAndLapCounted() {
        BallPhysics p = Game.playerCar;
        BallPhysics e = Game.enemyActor;
        clearRoad();
        int score = Game.raceScore;
        int rams = Game.counts[2];
        e.place(p.lap, p.segment, p.offset, 350);
        e.lateralPosition = p.lateralPosition;
        e.speed = 0;
        e.reset();
        GameHarness.frames(3);
        assertEquals(score + Game.POINTS[0], Game.raceScore);
        assertEquals(rams + 1, Game.counts[2]);
        assertTrue(e.distanceTo(p) > 0);
        int lap = p.lap;
        p.place(lap, Game.segmentCount - 1, 900, 0);
        GameHarness.frames(4);
        assertEquals(lap + 1, p.lap);
    }

    /** Each mode's win rule once the race is over: which places, kills and times win. */
    @Test
    public void a5WinRules() {
        Object mode = GameHarness.get("gameMode");
        Object targets = GameHarness.get("raceTargets");
        clearRoad();
        GameHarness.set("raceTargets", new int[] {3, 2, 1});
        assertEquals(false, wins(5, 1, 0, false));
        assertEquals(true, wins(5, 0, 0, false));
        assertEquals(true, wins(1, 5, 1, false));
        assertEquals(false, wins(1, 0, 0, false));
        assertEquals(true, wins(0, 2, 0, false));
        assertEquals(false, wins(0, 3, 0, false));
        assertEquals(true, wins(6, 2, 0, false));
        assertEquals(false, wins(2, 3, 0, false));
        assertEquals(true, wins(3, 1, 0, false));
        assertEquals(false, wins(4, 1, 0, true));
        assertEquals(true, wins(4, 0, 0, false));
        GameHarness.set("gameMode", mode);
        GameHarness.set("raceTargets", targets);
        Game.levelOver = false;
    }

    /** Pause (key 19): resume, help and back, restart through the prompt, leave the race to the menu. */
    @Test
    public void a6Pause() {
        GameHarness.key(-22);
        assertEquals(45, Game.state);
        GameHarness.key(53);
        assertTrue(GameHarness.waitState(49, 5000));
        GameHarness.key(-22);
        for (int i = 0; i < 4; i++) {
            GameHarness.key(56);
        }
        GameHarness.key(53);
        assertEquals(48, Game.state);
        GameHarness.key(-21);
        assertEquals(45, Game.state);
        GameHarness.key(56);
        GameHarness.key(53);
        assertEquals(46, Game.state);
        GameHarness.key(56);
        GameHarness.key(53);
        assertEquals(52, Game.state);
        assertTrue(GameHarness.waitState(49, 20000));
        GameHarness.key(-22);
        for (int i = 0; i < 5; i++) {
            GameHarness.key(56);
        }
        GameHarness.key(53);
        GameHarness.key(56);
        GameHarness.key(53);
        assertTrue(GameHarness.waitState(16, 30000));
    }

    /** Career race (27 to 41) reaches the race; a lost race asks retry (47), and retry restarts at the countdown. */
    @Test
    public void a7CareerRaceLostAsksRetry() {
        GameHarness.key(56);
        seen = new boolean[60];
        toState(57);
        assertTrue(seen[22] && seen[27] && seen[41] && seen[42]);
        GameHarness.key(53);
        assertTrue(GameHarness.waitState(49, 20000));
        GameHarness.set("cheatMode", Boolean.TRUE);
        GameHarness.frames(5);
        GameHarness.key(57);
        assertTrue(GameHarness.waitState(47, 30000));
        assertEquals(0, ((Integer) GameHarness.get("maxBonus")).intValue());
        GameHarness.key(53);
        assertEquals(52, Game.state);
        assertEquals(0, Game.playerCar.lap);
        assertTrue(GameHarness.waitState(49, 20000));
    }

    /** A won race: result panel, then 43, the loader, the score table 36, stars 38, rewards 37, unlocks 39, saved, to the menu. */
    @Test
    public void a8WonRaceResultsSaved() throws Exception {
        int coins = Game.coins;
        byte[] before = record();
        seen = new boolean[60];
        GameHarness.key(55);
        assertTrue(GameHarness.waitState(36, 60000));
        int row = Game.configBytes[1];
        int col = Game.configBytes[2];
        assertEquals(Game.playerPlace, Game.bestPlaces[row][col]);
        assertTrue(Game.coins > coins);
        assertTrue(!java.util.Arrays.equals(before, record()));
        // the last page hands over to the menu, whose node 1 is the career hub (22)
        for (int i = 0; i < 20 && Game.state >= 36 && Game.state <= 39; i++) {
            GameHarness.key(53);
            GameHarness.frames(10);
        }
        assertTrue(seen[43] && seen[38] && seen[37] && seen[39]);
        assertTrue(Game.state == 22 || Game.state == 23 || Game.state == 54);
    }

    /** Mode 4 won at the line stays won (36 and the reward) when the car, rolling on, meets an object in its lane. */
    @Test
    public void a9ModeFourWonAtTheLine() {
        toState(27);
        GameHarness.key(50);
        toState(57);
        GameHarness.key(53);
        assertTrue(GameHarness.waitState(49, 20000));
        assertEquals(0, Game.gameMode);
        GameHarness.set("gameMode", Integer.valueOf(4));
        GameHarness.set("raceTargets", new int[] {90000, 120000, 180000});
        int coins = Game.coins;
        final BallPhysics p = Game.playerCar;
        GameHarness.serial(new Runnable() {
            public void run() {
                clearRoad();
                p.place(Game.raceLaps, Game.segmentCount - 1, 900, 0);
                p.speed = p.gearSpeeds[p.gearSpeeds.length - 1] * 3 / 5;
                Game.actorPool[0].place(p.lap, p.segment, p.offset, 1000);
                Game.actorPool[0].lateralPosition = p.lateralPosition;
            }
        });
        assertTrue(GameHarness.waitState(36, 60000));
        assertEquals(0, Game.playerPlace);
        assertTrue(Game.coins > coins);
    }

    /** Sets up an ended race of the mode and reads the win flag state 49 works out. */
    private static boolean wins(int mode, int placeOrKills, int time, boolean finished) {
        GameHarness.set("gameMode", Integer.valueOf(mode));
        Game.playerPlace = placeOrKills;
        GameHarness.set("kills", Integer.valueOf(placeOrKills));
        Game.raceTime = time;
        Game.playerCar.finished = finished;
        GameHarness.set("elapsedMillis", Long.valueOf(1));
        Game.levelOver = true;
        GameHarness.frames(2);
        boolean won = ((Boolean) GameHarness.get("raceWon")).booleanValue();
        Game.playerCar.finished = false;
        return won;
    }

    /** Confirms through the career menus (hub, region map, race list, race setup 57) until the state. */
    private static void toState(int state) {
        for (int i = 0; i < 8 && Game.state != state; i++) {
            GameHarness.key(53);
            GameHarness.waitState(state, 1500);
        }
        assertTrue(GameHarness.waitState(state, 30000));
        GameHarness.frames(5);
    }

    /** Sends the pooled roadside objects behind the player, where they wait a second before coming back. */
    private static void clearRoad() {
        BallPhysics p = Game.playerCar;
        for (int i = 0; i < Game.actorPool.length; i++) {
            Game.actorPool[i].place(p.lap, p.segment, p.offset, -3000);
            Game.actorPool[i].enabled = true;
        }
    }

    private static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("a4", true);
        byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : new byte[0];
        store.closeRecordStore();
        return data;
    }

    private static void hold(int code, int frames) {
        press(code);
        GameHarness.frames(frames);
        release(code);
    }

    private static void press(int code) {
        MenuScreen.keyInputReady = true;
        GameHarness.game.keyPressed(code);
        GameHarness.frames(1);
    }

    private static void release(int code) {
        MenuScreen.keyInputReady = true;
        GameHarness.game.keyReleased(code);
        GameHarness.frames(2);
    }
}
