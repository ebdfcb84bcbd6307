import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's own engine layer: resource-pack reader, text table, sound manager and maths helper.
 *
 * A pack "/N" is the classpath folder N/ with one file per entry, named by its decimal index:
 * entry k of pack "/4" is the resource "/4/k". An entry is read whole into memory when selected;
 * a missing entry reads as empty. Shorts are signed 16-bit little-endian, bytes are unsigned.
 */
final class SoundBank {

    // ---- packs ----

    // The open pack, null when none is open.
    private static String packName;
    // Pack kept readable after it is closed (set by loadEntries, dropped by releaseCache), with
    // the entry range it covers; cacheLast -1 means up to the last entry.
    private static String cacheName;
    private static int cacheFirst;
    private static int cacheLast;
    // The selected entry and the read cursor in it.
    private static byte[] data;
    private static int pos;

    /** Opens pack "/1".."/7"; any pack still open is closed first. */
    static void openPack(String name) {
        closePack();
        packName = name;
    }

    static void closePack() {
        packName = null;
    }

    /** Puts the read cursor at the start of the entry. */
    static void selectEntry(int entry) {
        data = entryBytes(entry);
        pos = 0;
    }

    /** Next byte, unsigned 0..255. */
    static int readByte() {
        return data[pos++] & 0xff;
    }

    /** Next signed 16-bit little-endian short. */
    static int readShort() {
        int lo = data[pos++] & 0xff;
        return (short) (lo | data[pos++] << 8);
    }

    static void skip(int n) {
        pos += n;
    }

    static void read(byte[] dst, int off, int len) {
        System.arraycopy(data, pos, dst, off, len);
        pos += len;
    }

    /** The whole entry; the read cursor is not moved. */
    static byte[] readEntry(int entry) {
        return entryBytes(entry);
    }

    /** The entry is a PNG file. */
    static Image loadImage(int entry) {
        byte[] b = entryBytes(entry);
        return Image.createImage(b, 0, b.length);
    }

    /**
     * Keeps entries first..last (-1: to the end) of the open pack readable after it is closed,
     * until releaseCache. Entries are files on the classpath, so keeping the pack name is enough.
     */
    static void loadEntries(int first, int last, int unused) {
        cacheName = packName;
        cacheFirst = first;
        cacheLast = last;
    }

    static void releaseCache() {
        cacheName = null;
    }

    // Reads an entry of the open pack, or of the cached pack when none is open.
    private static byte[] entryBytes(int entry) {
        String name = packName;
        if (name == null && entry >= cacheFirst && (cacheLast < 0 || entry <= cacheLast)) {
            name = cacheName;
        }
        if (name == null) {
            return new byte[0];
        }
        return readFile(name, entry);
    }

    private static byte[] readFile(String pack, int entry) {
        try {
            InputStream in = SoundBank.class.getResourceAsStream(pack + "/" + entry);
            if (in == null) {
                return new byte[0];
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf, 0, buf.length)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        }
    }

    // ---- text ----

    // Text by global id, UTF-8 bytes.
    private static byte[][] texts;

    /**
     * Loads entry table of "/3" as the text table: u16 count, then count times (u16 length,
     * length bytes of UTF-8). Every table holds all ids, so a load replaces the last one.
     */
    static void loadText(int table, int variant) {
        byte[] b = readFile("/3", table);
        int p = 2;
        int count = b[0] & 0xff | (b[1] & 0xff) << 8;
        byte[][] t = new byte[count][];
        for (int i = 0; i < count; i++) {
            int len = b[p] & 0xff | (b[p + 1] & 0xff) << 8;
            t[i] = new byte[len];
            System.arraycopy(b, p + 2, t[i], 0, len);
            p += 2 + len;
        }
        texts = t;
    }

    static byte[] getTextBytes(int id) {
        return texts[id];
    }

    static String getString(int id) {
        try {
            return new String(texts[id], "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return new String(texts[id]);
        }
    }

    // ---- sound ----
    // Slots are channels (0 music, 1 also stopped by the game); sound ids are entries of "/7",
    // each a u8 index into mimeTypes followed by the file bytes.
    // slotStates: 0 empty, 1 paused, 2 loaded and prefetched, 3 started.

    private static final int SLOTS = 2;
    static Player[] players = new Player[SLOTS];
    static byte[][] soundData = new byte[0][];
    static int[] soundTypes = new int[0];
    static String[] mimeTypes = {"audio/midi", "audio/x-wav"};
    static int[] slotStates = new int[SLOTS];
    static int[] slotSounds = {-1, -1};
    static int[] loopCounts = new int[SLOTS];
    static int prefetchSlot = -1;
    // Device setting: below 7 the game pauses and resumes sound on hide and show; 0 would
    // restart the track instead of resuming it.
    static int[] settings = {1};
    private static int[] volumes = {100, 100};
    // Time a started player was first seen with its media time still 0 (0: not seen).
    private static long[] silentSince = new long[SLOTS];
    private static volatile boolean loading;

    /** Allocates room for soundCount sound ids and sets every slot's volume. */
    static void configure(int soundCount, int volume) {
        soundData = new byte[soundCount][];
        soundTypes = new int[soundCount];
        for (int i = 0; i < SLOTS; i++) {
            volumes[i] = volume;
        }
    }

    /** Reads sound id from "/7" into soundData and soundTypes; a missing entry leaves it null. */
    static void loadSound(int id) {
        byte[] b = readFile("/7", id);
        if (b.length > 1) {
            byte[] d = new byte[b.length - 1];
            System.arraycopy(b, 1, d, 0, d.length);
            soundTypes[id] = b[0] & 0xff;
            soundData[id] = d;
        }
    }

    /** Builds the slot's player for sound id (called by SoundPlayerThread). */
    static void loadSound(int id, int slot) {
        if (!buildPlayer(id, slot)) {
            // The thread retries a failed request at once; this keeps it from spinning.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    private static synchronized boolean buildPlayer(int id, int slot) {
        loading = true;
        try {
            releaseSound(slot);
            if (soundData[id] == null) {
                loadSound(id);
            }
            if (soundData[id] == null || !SoundPlayerThread.createPlayer(slot, id)) {
                return false;
            }
            slotSounds[slot] = id;
            slotStates[slot] = 2;
            applyVolume(slot);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            loading = false;
        }
    }

    /**
     * Asks the sound thread to play id in slot. False only while the thread is building a
     * player, so the caller asks again; true when taken or when there is nothing to play.
     * A slot at volume 0 plays nothing: the emulator's VolumeControl does not act.
     */
    static boolean playSound(int id, int slot, int loops) {
        try {
            update();
            if (loading) {
                return false;
            }
            if (volumes[slot] == 0) {
                return true;
            }
            if (soundData[id] == null) {
                loadSound(id);
            }
            if (soundData[id] != null) {
                SoundPlayerThread.requestPlay(id, slot, loops);
            }
        } catch (Exception e) {
        }
        return true;
    }

    /** Loads and prefetches id in slot without starting it; does nothing when already there. */
    static void prepareSound(int id, int slot) {
        try {
            update();
            if (slotSounds[slot] != id || slotStates[slot] != 2 && slotStates[slot] != 3) {
                buildPlayer(id, slot);
            }
        } catch (Exception e) {
        }
    }

    /**
     * True while the slot's player is started. A started player whose media time stays at 0 for
     * a second counts as silent: with no sound device the emulator's player reports STARTED for
     * ever.
     */
    static boolean isPlaying(int slot) {
        try {
            Player p = players[slot];
            if (p == null || p.getState() != Player.STARTED) {
                silentSince[slot] = 0;
                return false;
            }
            if (p.getMediaTime() != 0) {
                silentSince[slot] = 0;
                return true;
            }
            long now = System.currentTimeMillis();
            if (silentSince[slot] == 0) {
                silentSince[slot] = now;
            }
            return now - silentSince[slot] < 1000;
        } catch (Exception e) {
            return false;
        }
    }

    /** Stops the slot and rewinds it, keeping its player for the next play. */
    static void stopSound(int slot) {
        try {
            Player p = players[slot];
            if (p == null) {
                return;
            }
            if (p.getState() == Player.STARTED) {
                p.stop();
            }
            if (p.getState() == Player.CLOSED) {
                releaseSound(slot);
                return;
            }
            slotStates[slot] = 2;
            p.setMediaTime(0);
        } catch (Exception e) {
        }
    }

    static void pause(int slot) {
        try {
            Player p = players[slot];
            if (p != null && p.getState() == Player.STARTED) {
                p.stop();
                slotStates[slot] = 1;
            }
        } catch (Exception e) {
        }
    }

    /** Restarts a slot paused by pause; any other slot is left alone. */
    static void resume(int slot) {
        try {
            Player p = players[slot];
            if (p != null && slotStates[slot] == 1) {
                p.start();
                slotStates[slot] = 3;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Polls the started slots: one that reached its end goes back to loaded (2), or is emptied
     * when its player closed itself at the end.
     */
    static void update() {
        for (int i = 0; i < SLOTS; i++) {
            try {
                Player p = players[i];
                if (p != null && slotStates[i] == 3) {
                    int state = p.getState();
                    if (state == Player.CLOSED) {
                        releaseSound(i);
                    } else if (state != Player.STARTED) {
                        slotStates[i] = 2;
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /** Closes the slot's player and empties the slot. */
    static void releaseSound(int slot) {
        Player p = players[slot];
        players[slot] = null;
        slotStates[slot] = 0;
        slotSounds[slot] = -1;
        if (p != null) {
            try {
                p.close();
            } catch (Exception e) {
            }
        }
    }

    static void unloadSound(int id) {
        soundData[id] = null;
    }

    /** Stops and empties every slot. */
    static void releaseAllSounds() {
        for (int i = 0; i < SLOTS; i++) {
            releaseSound(i);
        }
    }

    /** Sets the slot's volume (0..100), now and for every player later built in it. */
    static void setVolume(int slot, int level) {
        volumes[slot] = level;
        applyVolume(slot);
    }

    private static void applyVolume(int slot) {
        try {
            Player p = players[slot];
            if (p != null) {
                VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
                if (vc != null) {
                    vc.setLevel(volumes[slot]);
                }
            }
        } catch (Exception e) {
        }
    }

    // ---- maths ----

    /** cos(2*pi*i/2048) * 4096: the cosine of a is sineTable[a & 0x7ff], its sine sineTable[512 - a & 0x7ff]. */
    static final short[] sineTable = new short[2048];
    private static Random rnd = new Random();

    static {
        for (int i = 0; i < 2048; i++) {
            sineTable[i] = (short) Math.floor(Math.cos(i * Math.PI / 1024) * 4096 + 0.5);
        }
    }

    /** A random int from min up to but not including maxExclusive. */
    static int random(int min, int maxExclusive) {
        return min + (rnd.nextInt() & 0x7fffffff) % (maxExclusive - min);
    }

    /** Turns a value with n fraction bits into 12-bit fixed point. */
    static int scale(int value, int n) {
        return (value << 12) >> n;
    }
}
