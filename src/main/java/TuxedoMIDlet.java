/*
 * Starts the game once: the first startApp sets BaseCanvas.midlet, shows a new DCTuxedo and runs
 * its loop on a thread; later calls and pauseApp only notify it.
 */
import javax.microedition.midlet.MIDlet;

public class TuxedoMIDlet extends MIDlet {

    private DCTuxedo game;

    protected void startApp() {
        if (game == null) {
            BaseCanvas.midlet = this;
            game = new DCTuxedo();
            BaseCanvas.show(game);
            new Thread(game).start();
        } else {
            game.showNotify(); // resumed: setCurrent(game) again would hide it after showing it
        }
    }

    protected void pauseApp() {
        game.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
    }
}
