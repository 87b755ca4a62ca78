/*
 * Runs the start-up sequence. While state is 0, draw shows image 0 under three prompt texts. After
 * closePrompt stores the time, draw moves on one picture every PICTURE_MILLIS and sets finished
 * once it runs past the last picture. Every paint also turns the dial by 12 degrees.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Start-up screen: first the sound question over /pic/intro0.png, then the pictures intro1 to
 * intro3, each for PICTURE_MILLIS. The dial emblem turns on every paint.
 */
public final class IntroScreen {
    private static final int PICTURES = 3;
    private static final int PICTURE_MILLIS = 800;

    /** 0 while the sound question shows; 1 once it is answered. */
    public int state;
    /** Set after the last picture has shown. */
    public boolean finished;
    private final int width;
    private final int height;
    /**
     * Slot 0 is the prompt background and slots 1 to PICTURES are the timed pictures; a failed
     * load leaves a null slot that draw skips.
     */
    private Image[] images = new Image[PICTURES + 1];
    private long answeredAt;
    private int angle;

    public IntroScreen(int w, int h) {
        width = w;
        height = h;
        for (int i = 0; i <= PICTURES; i++) {
            try {
                images[i] = Image.createImage("/pic/intro" + i + ".png");
            } catch (Exception e) {
                System.out.println("No pic /pic/intro" + i + ".png");
            }
        }
    }

    public void draw(Graphics g) {
        // Example: 1900 ms after closePrompt gives 1 + 1900 / 800 = 3, the last picture; 2400 ms
        // gives 4, which is clamped to 3 and sets finished.
        int picture = state == 0 ? 0 : 1 + (int) ((System.currentTimeMillis() - answeredAt) / PICTURE_MILLIS);
        if (picture > PICTURES) {
            picture = PICTURES;
            finished = true;
        }
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        if (images != null && images[picture] != null) {
            g.drawImage(images[picture], width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        DialDrawer.drawDial(g, 20, 30, width - 40, width - 20, angle, 0xD0A040);
        angle = (angle + 12) % 360;
        if (state == 0) {
            g.setFont(GameCanvas.boldFont);
            g.setColor(0xFFFFFF);
            g.drawString(Screen.getPlainText(0), width / 2, height - 60, Graphics.TOP | Graphics.HCENTER);
            g.drawString(Screen.getPlainText(1), 4, height - 4, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(Screen.getPlainText(2), width - 4, height - 4, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    public void closePrompt() {
        state = 1;
        answeredAt = System.currentTimeMillis();
    }

    public void acceptSound() {
        GameCanvas.playSound(0, 1);
    }

    public void dispose() {
        images = null;
    }
}
