/*
 * Plays sounds on a background thread. requestPlay posts one request into static fields and raises
 * playPending, and run polls that flag. When the slot does not already hold the sound in a ready
 * state, run loads it into the requested SoundBank slot, then sets the loop count and starts the
 * player. createPlayer builds the MIDP player for a slot from SoundBank's byte data and MIME type,
 * and stop ends the polling loop.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;

final class SoundPlayerThread implements Runnable {
    private static volatile boolean running = false;
    private static volatile boolean playPending = false;
    private static int pendingIndex;
    private static int pendingSlot;
    private static int pendingLoops;

    /**
     * Only one request is held, so a second call made before run takes the first overwrites it.
     * playPending is written last, so once run sees the flag it also sees the three values,
     * because the flag is volatile.
     */
    public static void requestPlay(int index, int slot, int loops) {
        pendingIndex = index;
        pendingSlot = slot;
        pendingLoops = loops;
        playPending = true;
    }

    public static void stop() {
        running = false;
    }

    /**
     * Realizes and prefetches the player, and prefetchSlot names the slot only while prefetch
     * runs. On any exception the player is closed, the slot is cleared to state 0, sound -1 and no
     * player, and false is returned.
     */
    public static boolean createPlayer(int slot, int index) {
        try {
            SoundBank.players[slot] = Manager.createPlayer(new ByteArrayInputStream(SoundBank.soundData[index]), SoundBank.mimeTypes[SoundBank.soundTypes[index]]);
            if (SoundBank.players[slot] == null) {
                return false;
            } else {
                SoundBank.players[slot].realize();
                SoundBank.prefetchSlot = slot;
                SoundBank.players[slot].prefetch();

                SoundBank.prefetchSlot = -1;
                return true;
            }
        }
        catch (Exception e) {
            SoundBank.prefetchSlot = -1;
            try {
                if (SoundBank.players[slot] != null)
                    SoundBank.players[slot].close();
            }
            catch (Exception ignored) {
            }
            SoundBank.slotStates[slot] = 0;
            SoundBank.slotSounds[slot] = -1;
            SoundBank.players[slot] = null;
            return false;
        }
    }

    public final void run() {
        running = true;
        do {
            if (!running)
                return;
            if (playPending) {
                // Taken before the request is read, so one posted while this one loads stays
                // pending and is played next.
                playPending = false;
                try {
                    // Loads only when the slot holds a different sound or is in neither state 2
                    // nor state 3; otherwise the slot's existing player is reused.
                    if (SoundBank.slotSounds[pendingSlot] != pendingIndex || SoundBank.slotStates[pendingSlot] != 2 && SoundBank.slotStates[pendingSlot] != 3)
                        SoundBank.loadSound(pendingIndex, pendingSlot);

                    if (SoundBank.players[pendingSlot] != null) {
                        try {
                            SoundBank.loopCounts[pendingSlot] = pendingLoops;
                            SoundBank.players[pendingSlot].setLoopCount(SoundBank.loopCounts[pendingSlot]);
                            // Sound ids 1 to 4 replace the requested loop count with 10.
                            if (SoundBank.slotSounds[pendingSlot] == 1 || SoundBank.slotSounds[pendingSlot] == 2 || SoundBank.slotSounds[pendingSlot] == 3 || SoundBank.slotSounds[pendingSlot] == 4)
                                SoundBank.players[pendingSlot].setLoopCount(10);
                            SoundBank.players[pendingSlot].start();
                        }
                        catch (Exception ignored) {
                        }
                        SoundBank.slotStates[pendingSlot] = 3;
                    } else {
                        // If loading left no player, the request is raised again so the next pass
                        // retries it.
                        playPending = true;
                    }
                }
                catch (Exception ignored) {
                }
            } else {
                // With nothing to do, the loop yields and polls again rather than blocking.
                Thread.yield();
            }
        } while (true);
    }
}
