import javax.microedition.midlet.MIDlet;

public class TuxedoMIDlet extends MIDlet {

    private DCTuxedo game;

    protected void startApp() {
        if (game == null) {
            BaseCanvas.midlet = this;
            game = new DCTuxedo();
            new Thread(game).start();
        }
        BaseCanvas.show(game);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
