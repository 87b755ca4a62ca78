/*
 * Base for game screens. MidpHost calls the public host methods, which forward to the protected
 * MIDP callbacks that a subclass overrides. repaint and serviceRepaints are passed straight to the
 * host. getGameAction maps the arrow codes -1 to -4, select -5 and the keypad keys to MIDP game
 * actions, and gives 0 for any other code.
 */
package javax.microedition.lcdui;

import com.talrator.game.MidpHost;

public abstract class Canvas extends Displayable {
    private boolean fullScreen; // recorded only; the host always shows the whole 240x320 frame

    protected Canvas() {}

    public void setFullScreenMode(boolean mode) { fullScreen = mode; }

    public final void repaint() { MidpHost.get().requestRepaint(); }

    public final void serviceRepaints() { MidpHost.get().serviceRepaints(); }

    public int getGameAction(int keyCode) {
        switch (keyCode) {
            // Each arrow code and its keypad digit share an action, so -1 and '2' both give UP
            // (1).
            case -1: case '2': return 1;  // UP
            case -2: case '8': return 6;  // DOWN
            case -3: case '4': return 2;  // LEFT
            case -4: case '6': return 5;  // RIGHT
            case -5: case '5': return 8;  // FIRE
            case '7': return 9;           // GAME_A
            case '9': return 10;          // GAME_B
            case '*': return 11;          // GAME_C
            case '#': return 12;          // GAME_D
            default: return 0;
        }
    }

    /** Never throws: the caller has no try/catch. */
    public String getKeyName(int keyCode) {
        // Digits, '*' and '#' are named by their own character; an unknown code gives an empty
        // string, not null.
        if (keyCode >= '0' && keyCode <= '9' || keyCode == '*' || keyCode == '#') return String.valueOf((char) keyCode);
        switch (keyCode) {
            case -1: return "UP";
            case -2: return "DOWN";
            case -3: return "LEFT";
            case -4: return "RIGHT";
            case -5: return "SELECT";
            case -6: return "SOFT1";
            case -7: return "SOFT2";
            default: return "";
        }
    }

    protected void keyPressed(int keyCode) {}

    protected void keyReleased(int keyCode) {}

    protected void showNotify() {}

    protected void hideNotify() {}

    protected abstract void paint(Graphics g);

    /**
     * The host, which is in another package, can only reach the protected paint through this
     * method.
     */
    public void hostPaint(Graphics g) { paint(g); }

    public void hostShowNotify() { showNotify(); }

    public void hostHideNotify() { hideNotify(); }

    public void hostKeyPressed(int keyCode) { keyPressed(keyCode); }

    public void hostKeyReleased(int keyCode) { keyReleased(keyCode); }
}
