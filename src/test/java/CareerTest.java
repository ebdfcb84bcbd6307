import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Career screens, entered from the main menu's career row: hub (22, 23), region map (26), race
 * list (27), car dealer (28), garage (30, 31) and trophies (24). The race tests run last, since
 * they leave the menus. Every key waits until the game has taken it, and every screen until it
 * takes keys, on the game's own fields, never on a count of frames.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
    /** The pixel (100, 300) of the main menu and of the hub at the first start: their backdrop. */
    private static int[] backdrop = new int[2];

    @BeforeClass
    public static void toHub() throws Exception {
        GameHarness.start();
        assertTrue(GameHarness.waitState(16, 90000));
        ready(16);
        backdrop[0] = pixel(100, 300);
        press(56);
        go(53, 23);
        backdrop[1] = pixel(100, 300);
    }

    /** A condition on the game's fields, tested on the event thread between two frames. */
    private abstract static class Cond {
        abstract boolean holds() throws Exception;
    }

    /** Waits frame by frame until c holds between two frames. */
    private static void until(String what, final Cond c) {
        final boolean[] held = new boolean[1];
        final Exception[] error = new Exception[1];
        for (int i = 0; i < 600; i++) {
            GameHarness.serial(new Runnable() {
                public void run() {
                    try {
                        held[0] = c.holds();
                    } catch (Exception e) {
                        error[0] = e;
                    }
                }
            });
            if (error[0] != null)
                throw new RuntimeException(error[0]);
            if (held[0])
                return;
            GameHarness.frames(1);
        }
        fail(what + " (state " + Game.state + ")");
    }

    /** Waits until the screen of this state has run its first frame and takes keys. */
    private static void ready(final int state) {
        until("state " + state + " ready", new Cond() {
            boolean holds() throws Exception {
                // the frame that enters a state leaves redrawPending raised for the next one, which
                // resets the screen's cursor and builds it; the hub first runs its loader
                // (resumeLoadNeeded), drops the keys at its end and rebuilds (redrawAfterLoad)
                return Game.state == state && !Game.redrawPending
                        && (state != 23 || !((Boolean) GameHarness.get("resumeLoadNeeded")).booleanValue()
                        && !((Boolean) GameHarness.get("redrawAfterLoad")).booleanValue());
            }
        });
    }

    /** Presses and releases a key, then waits until the frame that acted on its release has ended. */
    private static void press(int code) {
        final int key;
        try {
            Method m = Game.class.getDeclaredMethod("keyIndex", new Class[] {int.class});
            m.setAccessible(true);
            key = ((Byte) m.invoke(null, new Object[] {Integer.valueOf(code)})).byteValue();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        GameHarness.key(code);
        until("key " + code + " taken", new Cond() {
            boolean holds() throws Exception {
                // a release turns keyState negative; a frame copies it into keyStates, the next
                // acts on it, and each clears its copy
                return ((byte[]) GameHarness.get("keyState"))[key] == 0 && Game.keyStates[key] == 0;
            }
        });
    }

    /** Presses a key and waits for the state it leads to, ready for keys. */
    private static void go(int code, int state) {
        press(code);
        assertTrue("state " + Game.state + ", wanted " + state, GameHarness.waitState(state, 8000));
        ready(state);
    }

    /** From the hub, opens entry i (the cursor starts at 0 each time the hub is entered). */
    private static void openHubEntry(int i, int state) {
        assertEquals(23, Game.state);
        for (int k = 0; k < i; k++)
            press(56);
        go(53, state);
    }

    /** Waits until the dealer's page takes its colour keys: no dialog, the car's slide-in over. */
    private static void dealerStill() {
        until("dealer still", new Cond() {
            boolean holds() {
                return !Game.purchasing && Game.carSlideOffset == 0;
            }
        });
    }

    /** The RGB of a point of the game's 480x320 picture, read between two frames. */
    private static int pixel(final int x, final int y) throws Exception {
        final Image image = (Image) GameHarness.get("offscreenImage");
        final int[] rgb = new int[1];
        GameHarness.serial(new Runnable() {
            public void run() {
                image.getRGB(rgb, 0, 1, x, y, 1, 1);
            }
        });
        return rgb[0] & 0xffffff;
    }

    private static byte[] saved() throws Exception {
        RecordStore store = RecordStore.openRecordStore("a4", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    private static int savedInt(byte[] d, int at) {
        return (d[at] & 0xff) << 24 | (d[at + 1] & 0xff) << 16 | (d[at + 2] & 0xff) << 8 | d[at + 3] & 0xff;
    }

    /** Job 1: the hub's four entries lead to the region map, dealer, trophies and garage. */
    @Test
    public void a_hubEntriesLeadToTheirScreens() {
        int[] targets = {26, 28, 24, 30};
        for (int i = 0; i < 4; i++) {
            openHubEntry(i, targets[i]);
            go(-21, 23);
        }
    }

    /** Job 3: a car whose stars are reached is bought after the dialog, then its colour kept. */
    @Test
    public void b_dealerBuysCarAndKeepsItsColour() throws Exception {
        assertEquals(1, Game.carStates[1]);
        int price = Game.carModels[1][7];
        Game.coins = price + 5000;
        openHubEntry(1, 28);
        press(54);
        press(53);
        assertTrue(Game.purchasing);
        press(56);
        press(53);
        assertEquals(2, Game.carStates[1]);
        assertEquals(5000, Game.coins);
        byte[] d = saved();
        assertEquals(2, d[SaveLayout.valuesOffset + 1]);
        assertEquals(5000, savedInt(d, SaveLayout.moneyOffset));
        // the colour column takes keys once the dialog is closed and the car has slid in
        dealerStill();
        press(56);
        go(53, 23);
        assertEquals(1, Game.configBytes[0]);
        assertEquals(1, Game.installedVariants[1][0]);
        d = saved();
        assertEquals(1, d[159 + 9]);
        assertEquals(1, d[SaveLayout.codeOffset]);
    }

    /** Buying is refused for a car still short of stars, and without coins after the dialog. */
    @Test
    public void c_dealerRefusesWithoutStarsOrCoins() {
        assertEquals(0, Game.carStates[2]);
        int price = Game.carModels[3][7];
        Game.carStates[3] = 1;
        Game.coins = price - 1;
        openHubEntry(1, 28);
        press(54);
        press(53);
        assertFalse(Game.purchasing);
        press(54);
        press(53);
        assertTrue(Game.purchasing);
        press(53);
        assertFalse(Game.purchasing);
        assertEquals(1, Game.carStates[3]);
        assertEquals(price - 1, Game.coins);
        Game.carStates[3] = 0;
        go(-21, 23);
    }

    /** The next locked car becomes buyable once the total stars reach its need. */
    @Test
    public void d_carUnlocksWhenStarsReached() {
        int need = Game.carModels[2][1];
        byte[] row = Game.levelStates[5];
        for (int i = 0; i < row.length; i++)
            row[i] = 0;
        int below = need - 1 - GarageScreen.totalStars();
        for (int i = 0; below > 0; i++, below -= 5)
            row[i] = (byte) (10 + Math.min(below, 5));
        GarageScreen.unlockNextCar();
        assertEquals(0, Game.carStates[2]);
        row[4] = 11;
        GarageScreen.unlockNextCar();
        assertEquals(1, Game.carStates[2]);
        for (int i = 0; i < row.length; i++)
            row[i] = 0;
        Game.carStates[2] = 0;
    }

    /** Job 4: the garage buys a part after the dialog and installs it; saved; the stats change. */
    @Test
    public void e_garageBuysAndInstallsPart() throws Exception {
        openHubEntry(3, 30);
        int car = Game.configBytes[0];
        // category 0 (paint) first: its swatch runs from the colour to its lighter blend
        go(53, 31);
        int c = Game.carColors[car][Game.cursorPositions[Game.menuDepth]];
        int red = pixel(318, 100) >> 16;
        assertTrue(red >= (c >> 16 & 0xff) && red <= (Game.blendColor(0xffffff, c, 50) >> 16 & 0xff));
        go(-21, 30);
        press(54);
        press(54);
        go(53, 31);
        Game.partStates[2][1] = 1;
        int cost = Game.variantStats[2][1][0] * 1000;
        Game.coins = cost - 1;
        press(54);
        press(53);
        press(53);
        assertEquals(1, Game.partStates[2][1]);
        assertEquals(cost - 1, Game.coins);
        Game.coins = cost + 7000;
        int[] before = new int[5];
        Game.computeStats(before, Game.installedVariants[car]);
        press(53);
        assertTrue(Game.purchasing);
        press(56);
        press(53);
        assertEquals(2, Game.partStates[2][1]);
        assertEquals(7000, Game.coins);
        go(53, 30);
        assertEquals(1, Game.installedVariants[car][2]);
        int[] after = new int[5];
        Game.computeStats(after, Game.installedVariants[car]);
        boolean changed = false;
        for (int j = 0; j < 4; j++)
            changed |= Game.applyStat(Game.carSpecs[car][j], j + 1, before) != Game.applyStat(Game.carSpecs[car][j], j + 1, after);
        assertTrue(changed);
        byte[] d = saved();
        assertEquals(2, d[SaveLayout.slotsOffset + 2 * 4 + 1]);
        assertEquals(1, d[159 + car * 9 + 2]);
        assertEquals(7000, savedInt(d, SaveLayout.moneyOffset));
        go(-21, 23);
    }

    /** Job 5: the ten trophies are browsed; a won one shows its icon, the others the lock. */
    @Test
    public void f_trophiesShowWhichAreWon() throws Exception {
        Game.upgradeMask = 8;
        openHubEntry(2, 24);
        int first = Game.cursorPositions[Game.menuDepth];
        for (int i = 0; i < 10; i++) {
            int sel = Game.cursorPositions[Game.menuDepth];
            if (sel == 0 || sel == 7)
                assertEquals(sel == 7, pixel(318, 119) != 0xc0a040);
            press(54);
        }
        assertEquals(first, Game.cursorPositions[Game.menuDepth]);
        go(-21, 23);
    }

    /** Job 2: a locked region shows the stars it needs; a free race of region 0 starts (41). */
    @Test
    public void z_regionMapRaceListStartsRace() throws Exception {
        openHubEntry(0, 26);
        press(54);
        // the region's picture, lock and stars are drawn when its detail animation reaches step 3
        until("region detail drawn", new Cond() {
            boolean holds() {
                return Game.animStep > 3;
            }
        });
        assertTrue(GarageScreen.regionLocked);
        assertEquals(0xf0c020, pixel(185, 175));
        press(53);
        assertEquals(26, Game.state);
        press(52);
        go(53, 27);
        assertEquals(0, Game.configBytes[1]);
        press(53);
        // 41 lasts one frame, then the menus unload (13) and the race loads (42)
        until("race set up", new Cond() {
            boolean holds() {
                return Game.state == 41 || Game.state == 13 || Game.state == 42;
            }
        });
        assertEquals(0, Game.configBytes[2]);
    }

    /**
     * Issue 17: the race set up by z_ (region 0, race 0: mode 0, three laps) driven by touch alone,
     * no cheat, to a win: the screen halves steer toward the open road and round what is ahead.
     */
    @Test
    public void zz_raceZeroWonByDriving() throws Exception {
        int coins = Game.coins;
        assertTrue("state " + Game.state, GameHarness.waitState(57, 60000));
        GameHarness.tap(240, 160);
        assertTrue(GameHarness.waitState(49, 20000));
        assertEquals(0, Game.gameMode);
        final int[] side = new int[1];
        int held = 0;
        long end = System.currentTimeMillis() + 240000;
        while (Game.state == 49 && !Game.levelOver && System.currentTimeMillis() < end) {
            GameHarness.serial(new Runnable() {
                public void run() {
                    side[0] = steer();
                }
            });
            if (side[0] != held) {
                if (held != 0)
                    GameHarness.pointer(held < 0 ? 100 : 380, 120, false);
                if (side[0] != 0)
                    GameHarness.pointer(side[0] < 0 ? 100 : 380, 120, true);
                held = side[0];
            }
            GameHarness.frames(1);
        }
        assertTrue(GameHarness.waitState(36, 60000));
        assertTrue(Game.playerPlace < 3 && Game.coins > coins);
    }

    /** Issue 16: after the race the results, the hub and the main menu stand on their first backdrop. */
    @Test
    public void zzz_backdropBackAfterTheRace() throws Exception {
        GameHarness.frames(2);
        assertEquals(backdrop[0], pixel(100, 300));
        for (int i = 0; i < 20 && Game.state >= 36 && Game.state <= 39; i++)
            press(53);
        assertTrue(GameHarness.waitState(23, 8000));
        ready(23);
        assertEquals(backdrop[1], pixel(100, 300));
        go(-21, 16);
        assertEquals(backdrop[0], pixel(100, 300));
    }

    /** The half to hold: toward the middle of the open lanes just ahead, away from a car or object in the way. */
    private static int steer() {
        BallPhysics p = Game.playerCar;
        int look = Game.halfRoadWidth;
        int lanes = Math.max(Game.laneCount, 1);
        int f = Game.segmentFlags[(p.segment + 1) % Game.segmentCount];
        int lo = -look + (f >> 2 & 3) * 2 * look / lanes + 120;
        int hi = look - (f >> 4 & 3) * 2 * look / lanes - 120;
        int aim = (lo + hi) / 2;
        BallPhysics[] ahead = {Game.actorPool[0], Game.actorPool[1], Game.enemyActor};
        for (int i = 0; i < ahead.length; i++) {
            BallPhysics o = ahead[i];
            int dz = o.distanceTo(p);
            if (o.enabled && dz > -400 && dz < 6144 && Math.abs(o.lateralPosition - aim) < 300)
                aim = o.lateralPosition - aim > 0 ? Math.max(lo, o.lateralPosition - 330) : Math.min(hi, o.lateralPosition + 330);
        }
        int err = aim - p.lateralPosition;
        return err > 40 ? 1 : err < -40 ? -1 : 0;
    }
}
