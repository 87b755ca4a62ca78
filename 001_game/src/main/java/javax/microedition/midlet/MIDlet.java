/*
 * Base class for the game's entry point. The host drives it through hostStartApp and hostPauseApp,
 * which call the abstract lifecycle methods. notifyDestroyed, platformRequest and getAppProperty
 * forward to the MidpHost singleton.
 */
package javax.microedition.midlet;

import com.talrator.game.MidpHost;

import javax.microedition.io.ConnectionNotFoundException;

public abstract class MIDlet {
    protected MIDlet() {}

    protected abstract void startApp() throws MIDletStateChangeException;

    protected abstract void pauseApp();

    protected abstract void destroyApp(boolean unconditional) throws MIDletStateChangeException;

    /** Called once by MidpHost on the event thread. */
    public final void hostStartApp() {
        // A checked state-change failure is rethrown unchecked, with the original as its cause.
        try {
            startApp();
        } catch (MIDletStateChangeException e) {
            throw new RuntimeException(e);
        }
    }

    public final void hostPauseApp() { pauseApp(); }

    /** Does not call destroyApp: the game calls it itself. */
    public final void notifyDestroyed() { MidpHost.get().notifyDestroyed(); }

    public final boolean platformRequest(String url) throws ConnectionNotFoundException {
        return MidpHost.get().platformRequest(url);
    }

    public final String getAppProperty(String key) { return MidpHost.get().getAppProperty(key); }
}
