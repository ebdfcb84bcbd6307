/*
 * Stand-in for an outside module: a publisher's "more games" promotion screen, which is an
 * advertising service and is not rebuilt here. It offers its menu entries, shows the text it was
 * handed on a plain screen, and hands control back on the select or back code (25, 26) or a tap.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class TouchHandler {
    private static String text = "";
    private static boolean tapped;

    static void init(MIDlet midlet, String configFileName, int width, int height) {
    }

    static boolean isAvailable() {
        return true;
    }

    static boolean isActive() {
        return true;
    }

    static void show(String shown, int mode) {
        text = shown;
        tapped = false;
    }

    static void paint(Graphics g) {
        g.setClip(0, 0, 480, 320);
        g.setColor(0);
        g.fillRect(0, 0, 480, 320);
        g.setColor(0xffffff);
        g.drawString(text, 240, 160, Graphics.HCENTER | Graphics.BASELINE);
    }

    static boolean handleKey(int code) {
        boolean done = code == 25 || code == 26 || tapped;
        tapped = false;
        return done;
    }

    static void reset() {
        tapped = false;
    }

    static void pointerPressed(int x, int y) {
    }

    static void pointerDragged(int x, int y) {
    }

    static void pointerReleased(int x, int y) {
        tapped = true;
    }
}
