import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Sound through SoundBank and SoundPlayerThread in the running game, and the packs and texts the
 * loaders read. On a machine with no sound device the tests' SilentMixerProvider gives the
 * emulator's MIDI players their audio line, so they are made and play for their length.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
    private static boolean waitFor(int slotState, int sound, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (SoundBank.slotStates[0] == slotState && SoundBank.slotSounds[0] == sound)
                return true;
            GameHarness.sleep(5);
        }
        return false;
    }

    /** Sound id in slot 0 once the thread has taken it, or -1 when it had to drop it. */
    private static int reached(int sound) {
        long end = System.currentTimeMillis() + 5000;
        while (SoundBank.slotSounds[0] != sound && System.currentTimeMillis() < end)
            GameHarness.sleep(5);
        return SoundBank.players[0] == null ? -1 : SoundBank.slotSounds[0];
    }

    private static Player confirmSound() {
        return (Player) GameHarness.get("music");
    }

    /** Moves the list cursor down to row, waiting for each step to land, and confirms. */
    private static void select(int cursor, int row) {
        for (int i = 0; i < 6 && Game.cursorPositions[cursor] != row; i++) {
            int before = Game.cursorPositions[cursor];
            GameHarness.key(56);
            for (int t = 0; t < 100 && Game.cursorPositions[cursor] == before; t++)
                GameHarness.sleep(10);
        }
        GameHarness.key(53);
        GameHarness.frames(2);
    }

    /** The main menu plays menu music 0. */
    @Test
    public void a_mainMenuPlaysMenuMusic() {
        GameHarness.start();
        assertTrue(GameHarness.waitState(16, 90000));
        assertTrue(waitFor(3, 0, 5000));
    }

    /** Texts come back by id from the "/3" table and "/1" entry 3 is read as the menu loader parses it. */
    @Test
    public void b_packsAndTextsReadByTheLoaders() {
        assertEquals("RACE", SoundBank.getString(78));
        assertEquals("OPTIONS", SoundBank.getString(82));
        assertEquals("MORE GAMES", SoundBank.getString(86));
        assertEquals("MAIN MENU", SoundBank.getString(9));
        // The menu table replaced the splash table, which holds "PRO" at id 7.
        assertEquals("BUY THIS CAR?", SoundBank.getString(7));
        assertEquals(5, Game.categoryBase[4]);
        assertEquals(154 + 8, Game.partNameIds[8]);
        assertEquals(7 + 8, Game.partIcons[8]);
        assertEquals(4, Game.variantCounts[8]);
        // Part 8, variant 3: 58 stars, cost 64, stats 1 and 4 at +3.
        assertEquals(58, Game.variantLevels[8][3]);
        assertEquals(64, Game.variantStats[8][3][0]);
        assertEquals(3, Game.variantStats[8][3][1]);
        assertEquals(3, Game.variantStats[8][3][4]);
    }

    /**
     * Music off stops track 0, effects off stops the confirm sound and, with both off, volume 0
     * keeps the help screen's music request silent; music on brings track 0 back.
     */
    @Test
    public void c_optionTogglesSilenceAndBringBack() throws Exception {
        select(0, 2);
        assertTrue(GameHarness.waitState(19, 5000));
        GameHarness.frames(3);
        select(1, 0);
        assertEquals(false, Game.musicEnabled);
        assertEquals(2, SoundBank.slotStates[0]);
        assertEquals(Player.STARTED, confirmSound().getState());
        select(1, 1);
        assertEquals(Player.PREFETCHED, confirmSound().getState());
        GameHarness.key(-21);
        assertTrue(GameHarness.waitState(16, 5000));
        GameHarness.key(2);
        assertTrue(GameHarness.waitState(20, 5000));
        GameHarness.frames(10);
        assertEquals(2, SoundBank.slotStates[0]);
        GameHarness.key(-21);
        assertTrue(GameHarness.waitState(16, 5000));
        GameHarness.frames(3);
        select(0, 2);
        assertTrue(GameHarness.waitState(19, 5000));
        GameHarness.frames(3);
        select(1, 1);
        assertEquals(Player.STARTED, confirmSound().getState());
        select(1, 0);
        assertEquals(0, reached(0));
        assertTrue(waitFor(3, 0, 5000));
    }

    /** Hiding the program pauses the music on channel 0 and showing it resumes it. */
    @Test
    public void d_hideAndShowPauseAndResumeMusic() {
        // Started afresh, so the track is still playing when the hide comes.
        SoundBank.stopSound(0);
        SoundBank.playSound(0, 0, 1);
        assertTrue(waitFor(3, 0, 5000));
        Display display = Display.getDisplay(GameMidlet.instance);
        display.setCurrent(new Form(""));
        try {
            assertTrue(waitFor(1, 0, 5000));
            assertEquals(Player.PREFETCHED, SoundBank.players[0].getState());
        } finally {
            display.setCurrent(GameHarness.game);
        }
        assertTrue(waitFor(3, 0, 5000));
        assertEquals(Player.STARTED, SoundBank.players[0].getState());
        GameHarness.key(-21);
        assertTrue(GameHarness.waitState(16, 5000));
    }

    /** The countdown beeps 16 and 18 are never loaded with the race sounds: they load on demand. */
    @Test
    public void e_countdownBeepsLoadOnDemand() {
        assertEquals(null, SoundBank.soundData[16]);
        assertTrue(SoundBank.playSound(16, 0, 1));
        assertEquals(16, reached(16));
        assertTrue(SoundBank.playSound(18, 0, 1));
        assertEquals(18, reached(18));
        // A request posted while the thread builds the one before it (held here on the lock
        // buildPlayer takes) is played after it.
        SoundBank.releaseSound(0);
        synchronized (SoundBank.class) {
            assertTrue(SoundBank.playSound(16, 0, 1));
            GameHarness.sleep(300);
            assertTrue(SoundBank.playSound(18, 0, 1));
        }
        assertEquals(18, reached(18));
    }

    /** The race load (states 41, 42) puts race music 1 + configBytes[3] in channel 0, ready to start. */
    @Test
    public void f_raceAsksForItsMusic() {
        GameHarness.frames(3);
        select(0, 0);
        assertTrue(GameHarness.waitState(42, 10000));
        int track = 1 + Game.configBytes[3];
        assertTrue(track >= 1 && track <= 4);
        assertTrue(waitFor(2, track, 10000));
    }

    /**
     * Countdown 52: race music, beep 16 when the channel falls silent, beep 18, race music again at
     * the start (49). In pause the music toggle stops the track and, turned on, plays effect 9;
     * leaving the race (43) keeps the track silent and unloads it.
     */
    @Test
    public void g_countdownPauseAndLeaving() {
        listen();
        assertTrue(GameHarness.waitState(57, 30000));
        GameHarness.key(53);
        int track = 1 + Game.configBytes[3];
        for (int i = 0; i < 4000 && !heard[52][track + 1]; i++)
            GameHarness.sleep(5);
        // The race music outlasts the countdown: silenced, it gives way to beep 16.
        GameHarness.serial(new Runnable() {
            public void run() {
                SoundBank.stopSound(0);
            }
        });
        assertTrue(GameHarness.waitState(49, 30000));
        assertTrue(heard[52][17] && heard[52][19]);
        assertTrue(waitFor(3, track, 5000));
        GameHarness.key(-22);
        assertEquals(2, SoundBank.slotStates[0]);
        GameHarness.key(56);
        GameHarness.key(56);
        GameHarness.key(53);
        assertEquals(2, SoundBank.slotStates[0]);
        GameHarness.key(53);
        assertTrue(waitFor(3, 9, 5000));
        GameHarness.key(-21);
        assertTrue(waitFor(3, track, 5000));
        GameHarness.key(-22);
        for (int i = 0; i < 5; i++)
            GameHarness.key(56);
        GameHarness.key(53);
        GameHarness.key(56);
        GameHarness.key(53);
        assertTrue(GameHarness.waitState(16, 30000));
        assertTrue(!heard[43][track + 1] && !heard[12][track + 1] && SoundBank.soundData[track] == null);
    }

    /** A lost race plays track 6, a won one track 5, and the results list (39) effect 9. */
    @Test
    public void h_resultTracks() throws Exception {
        GameHarness.key(53);
        assertTrue(GameHarness.waitState(57, 30000));
        GameHarness.key(53);
        assertTrue(GameHarness.waitState(49, 30000));
        GameHarness.set("cheatMode", Boolean.TRUE);
        GameHarness.key(57);
        assertTrue(waitFor(3, 6, 10000));
        assertTrue(GameHarness.waitState(47, 30000));
        GameHarness.key(53);
        assertTrue(GameHarness.waitState(49, 30000));
        GameHarness.key(55);
        assertTrue(waitFor(3, 5, 10000));
        assertTrue(GameHarness.waitState(36, 60000));
        for (int i = 0; i < 20 && !heard[39][10]; i++)
            GameHarness.key(53);
        assertTrue(heard[39][10]);
    }

    /** Per state, the sounds seen started in slot 0 (index sound + 1; 0: slot emptied). */
    private static boolean[][] heard = new boolean[60][20];

    private static void listen() {
        Thread t = new Thread() {
            public void run() {
                while (true) {
                    int state = Game.state;
                    int sound = SoundBank.slotSounds[0];
                    if (state >= 0 && state < 60 && (sound < 0 || SoundBank.slotStates[0] == 3))
                        heard[state][sound + 1] = true;
                    GameHarness.sleep(1);
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }
}
