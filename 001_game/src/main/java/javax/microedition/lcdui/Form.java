/*
 * hostPaint clears the screen to white and draws the optional title in bold. It then draws each
 * appended item, wrapping every text to the screen width. If any command exists, it shows the
 * first command's label at the bottom.
 */
package javax.microedition.lcdui;

import java.util.ArrayList;

/** A screen of string items; only used for the game's fatal-error screen. */
public class Form extends Displayable {
    private final String title;
    private final ArrayList<String> items = new ArrayList<>();

    public Form(String title) { this.title = title; }

    public int append(String s) {
        items.add(s);
        return items.size() - 1;
    }

    public void hostPaint(Graphics g) {
        int w = getWidth(), h = getHeight();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        g.setColor(0);
        int y = 2;
        if (title != null) {
            g.setFont(Font.getFont(0, 1, 0));
            y = drawWrapped(g, title, y, w) + 4;
        }
        g.setFont(Font.getDefaultFont());
        for (String s : items) y = drawWrapped(g, s, y, w);
        if (!hostCommands.isEmpty()) {
            g.drawString("Any key: " + hostCommands.get(0).hostLabel, 2, h - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Returns the y below the last line drawn. A line grows while the next longer substring fits
     * in w - 4, but it always takes at least one character, so the loop keeps advancing. An empty
     * paragraph still uses one line.
     */
    private static int drawWrapped(Graphics g, String s, int y, int w) {
        Font f = g.getFont();
        for (String para : s.split("\n")) {
            int i = 0, n = para.length();
            do {
                int j = Math.min(i + 1, n);
                while (j < n && f.stringWidth(para.substring(i, j + 1)) <= w - 4) j++;
                g.drawString(para.substring(i, j), 2, y, Graphics.TOP | Graphics.LEFT);
                y += f.getHeight();
                i = j;
            } while (i < n);
        }
        return y;
    }
}
