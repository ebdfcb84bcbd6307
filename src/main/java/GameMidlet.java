import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the game canvas, makes it current and runs its frame loop on its own
 * thread. Game ends the program through instance.destroyApp.
 */
public class GameMidlet extends MIDlet {
    static GameMidlet instance;
    /** Handed to the promotion module, which reads its settings from this file. */
    static String configFileName = "/touch.cfg";
    private Game game;

    protected void startApp() {
        if (game != null)
            return;
        instance = this;
        game = new Game();
        Display.getDisplay(this).setCurrent(game);
        new Thread(game).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Game.stopGame();
        notifyDestroyed();
    }
}
