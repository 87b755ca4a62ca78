/*
 * Returns one shared Display whatever MIDlet is passed in, and setCurrent hands the screen
 * straight to MidpHost.
 */
package javax.microedition.lcdui;

import com.talrator.game.MidpHost;

import javax.microedition.midlet.MIDlet;

public class Display {
    private static final Display INSTANCE = new Display();

    private Display() {}

    public static Display getDisplay(MIDlet m) { return INSTANCE; }

    /** Synchronous, on the caller's thread. */
    public void setCurrent(Displayable d) { MidpHost.get().setCurrent(d); }
}
