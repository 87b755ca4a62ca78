/*
 * Implements a sprite whose kind field selects its behaviour: frame animations loaded from a
 * packed .sprite resource, bouncing text (kind 5), spreading or falling pixel particles (kinds 2
 * and 4), a short slanted line (kind 3) and a flashing capped bar (kind 6). Instances come from
 * the constructors or from the factories create and spawn. update adds 50 to timer on each call,
 * then moves, animates or ends the sprite by the same kind switch that draw uses for rendering.
 * Clearing animating freezes the sprite. Copies made by spawn share the template's frame and
 * sequence arrays.
 */
import com.talrator.game.MidpHost;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class Sprite2
{
    public Sprite[] frames;
    private byte[] sequence;
    private int sequenceIndex = 0;
    public int posX = 0;
    public int posY = 0;
    public int dx;
    public int dy;
    public int velocityY;
    public int accumulator;
    private boolean visible = true;
    public byte kind = 0;
    /**
     * Loop counter. 0 stops frame advance in update. A positive value counts down full passes of a
     * kind 0 sequence. -1 loops forever and, for kind 5, marks the bouncing phase.
     */
    public int bounces = -1;
    public boolean animating = true;
    public boolean destroyOnEnd;
    /**
     * While positive, draw jitters the frame position; update lowers it by one per call until it
     * reaches -1.
     */
    public int shakeTime = -1;
    public String text;
    public int color = 0xFFE000;
    public int textStyle;
    /**
     * Grows by 50 per update while animating and is compared with duration (or with 400 for
     * settled text); only the frame-advance branch and the end of a text bounce reset it.
     */
    public int timer;
    /**
     * Per-particle offsets from posX, posY in fixed point with 10 fractional bits, so 1024 is one
     * pixel; all particles start at 0.
     */
    public int[][] particlePos;
    public short[][] particleVel;
    public byte[] particleSize;
    public boolean[] particleAlive;
    public byte[][] sequences;
    public int frameWidth;
    public int frameHeight;
    /**
     * Timer threshold for the next frame or for the end of a timed effect; when it is 0, a frame
     * animation advances on every update.
     */
    public int duration;

    public Sprite2() {
    }

    public Sprite2(final int frameWidth, final int frameHeight) {
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    /**
     * Kind 99 uses the generic branches of update and draw, and bounces never counts it down,
     * because that check requires kind 0.
     */
    public Sprite2(final String name) throws Exception {
        this.kind = 99;
        this.load(name, 1);
    }

    public Sprite2(final String name, final byte mode) throws Exception {
        this.load(name, mode);
    }

    /**
     * Copies only position, animation and frame data, sharing the arrays by reference; kind,
     * motion, bounces and text keep their defaults for spawn to set.
     */
    public Sprite2(final Sprite2 source) {
        this.frames = source.frames;
        this.sequence = source.sequence;
        this.sequenceIndex = source.sequenceIndex;
        this.posX = source.posX;
        this.posY = source.posY;
        this.accumulator = source.accumulator;
        this.visible = source.visible;
        this.frameWidth = source.frameWidth;
        this.frameHeight = source.frameHeight;
        this.duration = source.duration;
        this.sequences = source.sequences;
    }

    /**
     * Sizes the sprite from GameCanvas's measure of the text in this style; bounces stays -1, so
     * update starts it in the bouncing phase.
     */
    public static Sprite2 create(final String text, final int dx, final int velocityY, final byte textStyle) {
        final int textWidth = GameCanvas.textWidth(textStyle, text);
        final int spriteHeight = GameCanvas.spriteHeight(textStyle);
        final Sprite2 sprite = new Sprite2(textWidth, spriteHeight);
        sprite.textStyle = textStyle;
        sprite.text = text;
        sprite.dx = dx;
        sprite.velocityY = velocityY;
        sprite.kind = 5;
        return sprite;
    }

    /**
     * With a template, returns a copy. Without one, returns a new empty sprite only when
     * GameCanvas.soundEnabled[2] is set (with five particles for kind 2 or 4); otherwise it
     * returns null, which callers must check.
     */
    public static Sprite2 spawn(final Sprite2 template, final int dx, final int dy, final int velocityY, final int bounces, final int duration, final byte kind) {
        Sprite2 clone = null;
        if (template != null) {
            clone = new Sprite2(template);
        } else if (GameCanvas.soundEnabled[2]) {
            clone = new Sprite2(0, 0);
            if (kind == 2 || kind == 4) {
                if (kind == 4) {
                    clone.color = 15658751;
                }
                clone.particlePos = new int[5][2];
                clone.particleVel = new short[5][2];
                clone.particleSize = new byte[5];
                clone.particleAlive = new boolean[5];
                for (int i = 0; i < 5; ++i) {
                    clone.particleAlive[i] = true;
                    if (kind == 4) {
                        // nextInt() % 4 lies in -3..3 and the shift turns it into whole pixels per
                        // update, so 2 becomes 2048.
                        clone.particleVel[i][0] = (short)(GameCanvas.random.nextInt() % 4 << 10);
                        clone.particleVel[i][1] = (short)(GameCanvas.random.nextInt() % 4 << 10);
                    }
                    else {
                        // Horizontal speed spans -4096..4095 and vertical -2048..2047, that is up
                        // to four and two pixels per update before gravity acts.
                        clone.particleVel[i][0] = (short)(Math.abs(GameCanvas.random.nextInt()) % 8192 - 4096);
                        clone.particleVel[i][1] = (short)(Math.abs(GameCanvas.random.nextInt()) % 4096 - 2048);
                    }
                    clone.particleSize[i] = (byte)(Math.abs(GameCanvas.random.nextInt()) % 2 + 1);
                }
            }
        }
        if (clone != null) {
            clone.kind = kind;
            clone.bounces = bounces;
            clone.duration = duration;
            clone.dx = dx;
            clone.dy = dy;
            clone.velocityY = velocityY;
            clone.destroyOnEnd = true;
        }
        return clone;
    }

    /**
     * Reads fields positionally in this order: frame count, width, height, then per frame an image
     * index and one more byte, an anchor byte, the sequence table, and per-frame offset pairs.
     */
    private void load(final String s, final int mode) throws Exception {
        final InputStream open = MidpHost.openResource("/pic/" + s + ".sprite");
        final byte frameCount = (byte)open.read();
        this.frameWidth = (byte)open.read();
        this.frameHeight = (byte)open.read();
        this.frames = new Sprite[frameCount];
        final Sprite[] images = new Sprite[frameCount];
        try {
            // Slice one sheet image into frame-sized cells, row by row.
            final Sprite sheet = new Sprite(s, mode);
            // Cells are taken left to right, top to bottom: a 64x32 sheet with 16x16 frames gives
            // indices 0..3 on the top row and 4..7 below.
            final int columns = sheet.getWidth() / this.frameWidth;
            final int rows = sheet.getHeight() / this.frameHeight;
            int index = 0;
            for (int i = 0; i < rows; ++i) {
                for (int j = 0; j < columns; ++j) {
                    images[index++] = new Sprite(sheet, j, i, this.frameWidth, this.frameHeight);
                }
            }
        }
        catch (Exception ex) {
            // No sheet: load numbered images (name_00, name_01, ...) until one fails.
            for (int k = 0; k < frameCount; ++k) {
                // The first image that fails ends the loop, leaving later entries of images null.
                try {
                    final StringBuffer sb = new StringBuffer(s);
                    sb.append('_');
                    if (k < 10) {
                        sb.append('0');
                    }
                    sb.append(k);
                    if (mode == 1) {
                        images[k] = new Sprite(sb.toString());
                    }
                    else {
                        images[k] = new Sprite(sb.toString(), mode);
                    }
                }
                catch (Exception e) {
                    break;
                }
            }
        }
        for (int k = 0; k < frameCount; ++k) {
            // Several frames may use the same source image; the second byte goes to the Sprite
            // constructor as given.
            this.frames[k] = new Sprite(images[open.read()], open.read());
        }
        final int anchor = open.read();
        if (anchor > 0) {
            for (int f = 0; f < frameCount; ++f) {
                this.frames[f].setAnchor(anchor, this.frameWidth, this.frameHeight);
            }
        }
        final int sequenceCount = open.read();
        if (sequenceCount > 0) {
            this.sequences = new byte[sequenceCount][];
            // A single duration byte covers all sequences and is scaled to timer's step of 50, so
            // a byte of 3 changes frame every third update.
            this.duration = open.read() * 50;
            for (int seq = 0; seq < sequenceCount; ++seq) {
                final int length = open.read();
                this.sequences[seq] = new byte[length];
                for (int pos = 0; pos < length; ++pos) {
                    this.sequences[seq][pos] = (byte)open.read();
                }
            }
        }
        for (int f = 0; f < frameCount; ++f) {
            final byte offsetX = (byte)open.read();
            final byte offsetY = (byte)open.read();
            // A 0xFF byte in either offset ends the table, and later frames are left unmoved.
            if (offsetX == -1 || offsetY == -1) {
                break;
            }
            this.frames[f].move(offsetX, offsetY);
        }
        open.close();
        if (this.sequences != null) {
            this.sequence = this.sequences[0];
        }
        else {
            this.sequence = new byte[frameCount];
            for (int f = 0; f < frameCount; ++f) {
                this.sequence[f] = (byte)f;
            }
        }
    }

    /**
     * Particle sprites add the offset to their own position, kinds 6 and 3 ignore the offset, and
     * all other kinds draw only while visible.
     */
    public void draw(final Graphics graphics, final int offsetX, final int offsetY) {
        if (this.kind == 2 || this.kind == 4) {
            if (GameCanvas.soundEnabled[2]) {
                graphics.setColor(this.color);
                for (int i = 0; i < 5; ++i) {
                    if (this.particleAlive[i]) {
                        final int[] pos = this.particlePos[i];
                        // Shifting right by 10 drops the fixed-point fraction, so a stored 5120
                        // draws 5 pixels from the sprite position.
                        final int px = (pos[0] >> 10) + offsetX + this.posX;
                        final int py = (pos[1] >> 10) + offsetY + this.posY;
                        final byte size = this.particleSize[i];
                        graphics.fillRect(px, py, size, size);
                    }
                }
            }
        }
        else if (this.kind == 6) {
            final boolean firstFrame = this.sequenceIndex == 0;
            int color;
            if (firstFrame) {
                color = 15718144;
            }
            else {
                color = 16777215;
            }
            graphics.setColor(color);
            // With dx <= 0 the 30-pixel disc is centred 15 pixels left of posX and the
            // 30-pixel-high bar runs from the left screen edge to the disc centre; otherwise the
            // disc sits 15 pixels right and the bar runs to screenWidth.
            if (this.dx <= 0) {
                graphics.fillArc(this.posX - 30, this.posY - 15, 30, 30, 0, 360);
                graphics.fillRect(0, this.posY - 15, this.posX - 15, 30);
            }
            else {
                final int barX = this.posX + 15;
                graphics.fillArc(this.posX, this.posY - 15, 30, 30, 0, 360);
                graphics.fillRect(barX, this.posY - 15, GameCanvas.screenWidth - barX, 30);
            }
        }
        else if (this.kind == 3) {
            graphics.setColor(0);
            // A black 4x2 pixel stroke whose raised end points the way dx moves.
            if (this.dx > 0) {
                graphics.drawLine(this.posX, this.posY, this.posX + 4, this.posY - 2);
            }
            else {
                graphics.drawLine(this.posX - 4, this.posY - 2, this.posX, this.posY);
            }
        }
        else if (this.visible) {
            final int x = this.posX + offsetX;
            final int y = this.posY + offsetY;
            if (this.text != null) {
                GameCanvas.drawAligned(graphics, this.text, x, y, this.textStyle, 33);
            }
            else {
                int drawX = x;
                int drawY = y;
                if (this.shakeTime > 0) {
                    drawX += GameCanvas.randomBetween(-4, 5);
                    drawY += GameCanvas.randomBetween(-1, 2);
                }
                byte frame;
                if (this.sequence != null) {
                    frame = this.sequence[this.sequenceIndex];
                }
                else {
                    frame = 0;
                }
                if (this.frames != null && this.frames[frame] != null) {
                    this.frames[frame].draw(graphics, drawX, drawY);
                }
            }
        }
    }

    /**
     * Requires a non-null sequence.
     */
    public final void drawCurrent(final Graphics graphics, final int offsetX, final int offsetY, final int anchor) {
        this.drawFrame(graphics, this.sequence[this.sequenceIndex], offsetX, offsetY, anchor);
    }

    public final void drawFrame(final Graphics graphics, final int frame, final int offsetX, final int offsetY, final int anchor) {
        // Particle and line kinds go through draw, ignoring frame and anchor.
        if (this.kind == 2 || this.kind == 4 || this.kind == 3) {
            this.draw(graphics, offsetX, offsetY);
        }
        else if (this.visible) {
            this.frames[frame].drawAnchored(graphics, this.posX + offsetX, this.posY + offsetY, anchor);
        }
    }

    public final void setVisible(final boolean visible) {
        this.visible = visible;
    }

    public final void setSequence(final byte[] sequence) {
        this.sequence = sequence;
        this.sequenceIndex = 0;
        this.timer = 0;
    }

    public final void setSequenceIndex(final int index) {
        if (index < this.sequence.length) {
            this.sequenceIndex = (byte)index;
        }
    }

    public final void setPosition(final int x, final int y) {
        this.posX = (short)x;
        this.posY = (short)y;
    }

    /**
     * Branches that return leave timer running; only a break reaches the reset at the end.
     */
    public void update() {
        if (this.animating) {
            this.timer += 50;
            if (this.shakeTime >= 0) {
                --this.shakeTime;
            }
            switch (this.kind) {
                default: {
                    this.setPosition(this.posX + this.dx, this.posY + this.dy);
                    this.accumulator += this.velocityY;
                    // With duration 150, the frame advances on every third call (timer 50, 100,
                    // 150), after which timer resets to 0.
                    if (this.bounces != 0 && this.timer >= this.duration) {
                        this.nextFrame();
                        // For kind 0, returning to index 0 ends one full pass. When the count
                        // reaches 0 the last frame is held, and destroyOnEnd also stops updates.
                        if (this.kind == 0 && this.getSequenceIndex() == 0 && this.bounces > 0 && --this.bounces <= 0) {
                            this.setSequenceIndex(this.getSequenceLength() - 1);
                            if (this.destroyOnEnd) {
                                this.animating = false;
                            }
                        }
                        break;
                    }
                    return;
                }
                case 2:
                case 4: {
                    if (GameCanvas.soundEnabled[2]) {
                        this.moveParticles();
                    }
                    return;
                }
                case 3: {
                    this.setPosition(this.posX + this.dx, this.posY + this.dy);
                    return;
                }
                case 5: {
                    if (this.bounces == -1) {
                        // Bounce on the baseline, halving the speed each time until it settles.
                        this.setPosition(this.posX + this.dx, this.posY);
                        this.accumulator += this.velocityY;
                        // Starting at 0 with velocityY -4, accumulator runs -4, -7, -9, -10, -10,
                        // -9, -7, -4, 0 and velocityY becomes -2. Later passes give -1 and then 0,
                        // because -1/2 truncates to 0, which ends the bouncing.
                        if (this.accumulator >= 0) {
                            this.accumulator = 0;
                            this.velocityY = -this.velocityY / 2;
                            if (this.velocityY == 0) {
                                // The break resets timer, so settled text lasts until timer
                                // reaches 400, that is eight more updates.
                                this.bounces = 1;
                                break;
                            }
                            return;
                        }
                        ++this.velocityY;
                        return;
                    }
                    if (this.timer >= 400) {
                        this.animating = false;
                    }
                    return;
                }
                case 6: {
                    // Alternates between indices 0 and 1, which draw shows as two alternating
                    // colours.
                    this.sequenceIndex = (this.sequenceIndex + 1) % 2;
                    if (this.timer >= this.duration) {
                        this.animating = false;
                    }
                    return;
                }
            }
            this.timer = 0;
        }
    }

    public final int getSequenceIndex() {
        return this.sequenceIndex;
    }

    public final int getSequenceLength() {
        return this.sequence.length;
    }

    public final int getFrameCount() {
        return this.frames.length;
    }

    public final void nextFrame() {
        ++this.sequenceIndex;
        if (this.sequence != null && this.sequenceIndex >= this.sequence.length) {
            this.sequenceIndex = 0;
        }
    }

    public final void moveParticles() {
        if (this.kind != 4) {
            this.color -= 263168;
        }
        for (int i = 0; i < 5; ++i) {
            if (this.particleAlive[i]) {
                if (this.kind == 4) {
                    final int[] pos = this.particlePos[i];
                    pos[0] += this.particleVel[i][0];
                    pos[1] += this.particleVel[i][1];
                    // Slow each axis toward zero.
                    final short velX = this.particleVel[i][0];
                    // Each axis moves 256 closer to zero per update; starting speeds are multiples
                    // of 1024, so they land exactly on 0, and 3072 stops after 12 updates.
                    if (velX < 0) {
                        this.particleVel[i][0] = (short)(velX + 256);
                    }
                    else if (velX > 0) {
                        this.particleVel[i][0] = (short)(velX - 256);
                    }
                    final short velY = this.particleVel[i][1];
                    if (velY < 0) {
                        this.particleVel[i][1] = (short)(velY + 256);
                    }
                    else if (velY > 0) {
                        this.particleVel[i][1] = (short)(velY - 256);
                    }
                }
                else {
                    final int[] pos = this.particlePos[i];
                    pos[0] += this.particleVel[i][0];
                    pos[1] += this.particleVel[i][1];
                    // Gravity.
                    this.particleVel[i][1] += 256;
                }
            }
        }
        // update never resets timer for particle sprites, so they stop on the first call here once
        // timer reaches duration.
        if (this.timer >= this.duration) {
            this.animating = false;
        }
    }
}
