/*
 * Creates one Game on first start, shows it and starts it; later starts resume it only when
 * paused. pauseApp pauses a running Game, and destroyApp calls exitGame before reporting the
 * MIDlet destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet
{
    public static cMIDlet instance;

    public static Game game;

    public static long buildStamp = 2306697437463511041L;

    public cMIDlet() {
        instance = this;
    }

    public void startApp() {
        if (game == null) {
            game = new Game();
            Display.getDisplay(this).setCurrent(game);
            game.startGame();
        }
        else if (Game.paused) {
            game.resumeGame();
        }
    }

    public void pauseApp() {
        if (!Game.paused) {
            game.pauseGame();
        }
    }

    public void destroyApp(final boolean unconditional) {
        game.exitGame();
        this.notifyDestroyed();
    }
}
