import com.talrator.game.MidpHost;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animated sprite with actions. The description uses the .sprite layout that Sprite2 reads (its
 * sequences are the actions) and the sheet holds the frames row by row. The anchor byte of the
 * description places the frame at the sprite's position; 0 means top left. Nothing here throws a
 * checked exception: a sprite whose files are missing stays empty and draws nothing.
 */
public final class ResourceManager {
    /** Sheets are shared by every sprite that names the same file until free() drops them. */
    private static Hashtable sheets = new Hashtable();

    private Image sheet;
    private int frameWidth;
    private int frameHeight;
    private int columns = 1;
    private byte[] cells = new byte[0];
    private byte[] flips = new byte[0];
    private byte[][] actions = {{0}};
    private byte[] sequence = {0};
    private int anchor = Graphics.TOP | Graphics.LEFT;
    private int action;
    private int index;
    private int speed = 1;
    private int ticks;
    private boolean looping;
    private boolean active = true;
    private boolean visible = true;
    private int x;
    private int y;
    /** Set once a one-shot action has shown its last frame. */
    public boolean finished;

    public ResourceManager(String spritePath, String imagePath) {
        try {
            InputStream in = MidpHost.openResource(spritePath);
            int frameCount = in.read();
            frameWidth = in.read();
            frameHeight = in.read();
            cells = new byte[frameCount];
            flips = new byte[frameCount];
            for (int i = 0; i < frameCount; i++) {
                cells[i] = (byte) in.read();
                flips[i] = (byte) in.read();
            }
            int anchorByte = in.read();
            if (anchorByte > 0) {
                anchor = anchorByte;
            }
            int count = in.read();
            if (count > 0) {
                speed = Math.max(1, in.read());
                actions = new byte[count][];
                for (int a = 0; a < count; a++) {
                    actions[a] = new byte[in.read()];
                    for (int i = 0; i < actions[a].length; i++) {
                        actions[a][i] = (byte) in.read();
                    }
                }
            } else {
                actions = new byte[1][frameCount];
                for (int i = 0; i < frameCount; i++) {
                    actions[0][i] = (byte) i;
                }
            }
            in.close();
            sheet = (Image) sheets.get(imagePath);
            if (sheet == null) {
                sheet = Image.createImage(imagePath);
                sheets.put(imagePath, sheet);
            }
            columns = Math.max(1, sheet.getWidth() / frameWidth);
        } catch (Exception e) {
            System.out.println("No sprite " + spritePath);
        }
        // A new sprite plays its first action once, so a scene can wait for it to finish.
        setAnimation(0, false);
    }

    public static void free() {
        sheets = new Hashtable();
    }

    public void setAnimation(int action) {
        setAnimation(action, true);
    }

    public void setAnimation(int action, boolean loop) {
        this.action = action;
        sequence = actions[action % actions.length];
        looping = loop;
        index = 0;
        ticks = 0;
        finished = false;
    }

    public int getAction() {
        return action;
    }

    /** Shows one frame and holds it, as the damage digits do. */
    public void setFrame(byte frame) {
        sequence = new byte[] {frame};
        index = 0;
    }

    public void setSpeed(int frameDelay) {
        speed = frameDelay;
    }

    /** One game tick; hidden and inactive sprites advance too. */
    public void update() {
        if (++ticks < speed) {
            return;
        }
        ticks = 0;
        if (index < sequence.length - 1) {
            index++;
        } else if (looping) {
            index = 0;
        } else {
            finished = true;
        }
    }

    public void draw(Graphics g) {
        draw(g, 0, 0);
    }

    /** Draws the current frame at the sprite's position shifted by dx, dy. */
    public void draw(Graphics g, int dx, int dy) {
        int frame = sequence[index];
        if (!visible || sheet == null || frame >= cells.length) {
            return;
        }
        int cell = cells[frame];
        g.drawRegion(sheet, cell % columns * frameWidth, cell / columns * frameHeight, frameWidth, frameHeight,
                flips[frame] == 1 ? 2 : 0, x + dx, y + dy, anchor);
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void move(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return frameWidth;
    }

    public int getHeight() {
        return frameHeight;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
