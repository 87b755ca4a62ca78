/*
 * Common screen base. Width and height are the host's fixed virtual size. Commands are kept in the
 * order they were added, with no duplicates. hostFireCommand picks a command by that order, so
 * index 0 is the first command added. It does nothing if the index is out of range or no listener
 * is set.
 */
package javax.microedition.lcdui;

import com.talrator.game.MidpHost;

import java.util.ArrayList;

public abstract class Displayable {
    final ArrayList<Command> hostCommands = new ArrayList<>();
    private CommandListener listener;

    Displayable() {}

    public int getWidth() { return MidpHost.VIRTUAL_W; }

    public int getHeight() { return MidpHost.VIRTUAL_H; }

    public boolean isShown() { return MidpHost.get().isShown(this); }

    public void addCommand(Command c) {
        if (!hostCommands.contains(c)) hostCommands.add(c);
    }

    public void setCommandListener(CommandListener l) { listener = l; }

    /** Called by MidpHost on the event thread. */
    public abstract void hostPaint(Graphics g);

    public void hostShowNotify() {}

    public void hostHideNotify() {}

    /** Any key on a non-Canvas screen fires a command through here. */
    public void hostFireCommand(int index) {
        CommandListener l = listener;
        if (l != null && index >= 0 && index < hostCommands.size()) l.commandAction(hostCommands.get(index), this);
    }
}
