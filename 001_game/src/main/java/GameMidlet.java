import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet MidpHost loads by name. startApp builds the one GameCanvas, which runs the game.
 */
public final class GameMidlet extends MIDlet {
    public static GameMidlet instance;
    private GameCanvas canvas;

    public GameMidlet() {
    }

    protected void startApp() {
        instance = this;
        // MidpHost starts the MIDlet once, but a second start must not build a second canvas.
        if (canvas == null) {
            canvas = new GameCanvas(this);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
