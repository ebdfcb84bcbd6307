import javax.microedition.lcdui.Display;

/**
 * Starts GameMidlet once per test JVM in MicroEmulator's headless mode, in-process, and sends it
 * keys (through MenuScreen's dispatch, as the touch layer does) and touches (in the game's 480x320
 * landscape coordinates, turned back into the portrait device's).
 */
final class GameHarness {
    static Game game;

    static synchronized Game start() {
        if (game == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--propertiesjad", "GameMidlet.jad", "--rms", "memory",
                    "--appclassloader", "system", "--resizableDevice", "320", "480", "GameMidlet"});
            long end = System.currentTimeMillis() + 20000;
            while ((GameMidlet.instance == null || Display.getDisplay(GameMidlet.instance).getCurrent() == null)
                    && System.currentTimeMillis() < end)
                sleep(50);
            game = (Game) Display.getDisplay(GameMidlet.instance).getCurrent();
        }
        return game;
    }

    /** Reads a static field of Game by name, private ones too. */
    static Object get(String name) {
        return field(name, false, null);
    }

    /** Writes a static field of Game by name, private ones too. */
    static void set(String name, Object value) {
        field(name, true, value);
    }

    private static Object field(String name, boolean write, Object value) {
        try {
            java.lang.reflect.Field f = Game.class.getDeclaredField(name);
            f.setAccessible(true);
            if (write)
                f.set(null, value);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the frame loop has run n more frames, the last one to its end. */
    static void frames(int n) {
        int target = Game.frameCounter + n;
        long end = System.currentTimeMillis() + 20000 + n * 200L;
        while (Game.frameCounter < target && System.currentTimeMillis() < end)
            sleep(5);
        // the counter is raised as a frame starts; the event thread is free again once it ends
        serial(new Runnable() {
            public void run() {
            }
        });
    }

    static boolean waitState(int state, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (Game.state != state && System.currentTimeMillis() < end)
            sleep(5);
        return Game.state == state;
    }

    /** Runs r on the event thread, between two frames, and waits for it. */
    static void serial(final Runnable r) {
        final Object done = new Object();
        final boolean[] ran = new boolean[1];
        synchronized (done) {
            Display.getDisplay(GameMidlet.instance).callSerially(new Runnable() {
                public void run() {
                    r.run();
                    synchronized (done) {
                        ran[0] = true;
                        done.notifyAll();
                    }
                }
            });
            while (!ran[0]) {
                try {
                    done.wait();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    private static void send(final int code, final boolean press) {
        serial(new Runnable() {
            public void run() {
                MenuScreen.keyInputReady = true;
                if (press)
                    game.keyPressed(code);
                else
                    game.keyReleased(code);
            }
        });
    }

    /** Presses and releases a key code as MenuScreen sends it (e.g. 53 = '5', -21 = back). */
    static void key(int code) {
        send(code, true);
        frames(2);
        send(code, false);
        frames(2);
    }

    /** Presses or releases the landscape point (x, y). */
    static void pointer(final int x, final int y, final boolean press) {
        serial(new Runnable() {
            public void run() {
                if (press)
                    game.pointerPressed(319 - y, x);
                else
                    game.pointerReleased(319 - y, x);
            }
        });
    }

    /** Taps the landscape point (x, y). */
    static void tap(int x, int y) {
        pointer(x, y, true);
        frames(2);
        pointer(x, y, false);
        frames(8);
    }
}
