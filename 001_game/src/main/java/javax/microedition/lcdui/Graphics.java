/*
 * Implements MIDP drawing on an Android Canvas over the host's bitmap. Every coordinate has the
 * translation added by hand. The clip is kept as an absolute rectangle clamped to the bitmap. Each
 * clip change restores the canvas to the save count taken at construction and then saves again, so
 * clips never stack. Text takes its typeface and size from the current Font's paint and its colour
 * from this object's own paint.
 */
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/** MIDP Graphics drawing into the host's frame bitmap. Translation and clip are kept in Java fields. */
public class Graphics {
    public static final int HCENTER = 1, VCENTER = 2, LEFT = 4, RIGHT = 8, TOP = 16, BOTTOM = 32, BASELINE = 64;

    /** drawRegion rotation (clockwise degrees) per transform 0..7; mirroring is applied first. */
    private static final int[] ROT = {0, 180, 0, 180, 270, 90, 270, 90};

    private final android.graphics.Canvas canvas;
    private final int bw, bh, base;
    private final Paint paint = new Paint();
    private final RectF oval = new RectF();
    private int tx, ty, cx, cy, cw, ch; // clip is absolute, clamped to the bitmap
    private Font font;

    public Graphics(android.graphics.Canvas c, Bitmap b) {
        canvas = c;
        bw = b.getWidth();
        bh = b.getHeight();
        base = c.getSaveCount();
        paint.setAntiAlias(false); // new Paint() enables it on recent APIs
        paint.setFilterBitmap(false);
        reset();
    }

    /** Resets to the MIDP paint state; leaves the pixels alone. */
    public void reset() {
        tx = ty = 0;
        setColor(0);
        font = Font.getDefaultFont();
        setAbsClip(0, 0, bw, bh);
    }

    /**
     * Alpha is always forced opaque, and only the low 24 bits of rgb are used.
     */
    public void setColor(int rgb) { paint.setColor(0xFF000000 | (rgb & 0xFFFFFF)); }

    public void setFont(Font f) { font = f != null ? f : Font.getDefaultFont(); }

    public Font getFont() { return font; }

    public void translate(int dx, int dy) { tx += dx; ty += dy; }

    /**
     * The clip origin is reported in translated coordinates: after translate(10, 0), a clip at
     * absolute x 10 reads as 0.
     */
    public int getClipX() { return cx - tx; }
    public int getClipY() { return cy - ty; }
    public int getClipWidth() { return cw; }
    public int getClipHeight() { return ch; }

    public void setClip(int x, int y, int w, int h) {
        setAbsClip(x + tx, y + ty, x + tx + w, y + ty + h);
    }

    public void clipRect(int x, int y, int w, int h) {
        // Intersects with the current clip. Example: with a clip of 0,0,240,320, clipRect(200, 0,
        // 100, 50) leaves 200,0,40,50.
        setAbsClip(Math.max(cx, x + tx), Math.max(cy, y + ty),
                Math.min(cx + cw, x + tx + w), Math.min(cy + ch, y + ty + h));
    }

    // Never Region.Op.REPLACE: rejected for target SDK >= 28.
    private void setAbsClip(int x0, int y0, int x1, int y1) {
        cx = Math.max(x0, 0);
        cy = Math.max(y0, 0);
        // Width and height never go below zero, so a clip lying outside the bitmap becomes empty.
        cw = Math.max(0, Math.min(x1, bw) - cx);
        ch = Math.max(0, Math.min(y1, bh) - cy);
        canvas.restoreToCount(base);
        canvas.save();
        canvas.clipRect(cx, cy, cx + cw, cy + ch);
    }

    public void fillRect(int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) return; // Android would draw the sorted rect
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x + tx, y + ty, x + tx + w, y + ty + h, paint);
    }

    /** Plots the pixels itself: Android's hairline leaves out one end and shifts rising lines. */
    public void drawLine(int x1, int y1, int x2, int y2) {
        // Bresenham stepping, with dy kept negative and e as the error term. Example: (0,0) to
        // (3,1) plots (0,0), (1,0), (2,1), (3,1), which is max(3, 1) + 1 points. The extra 0.5
        // puts each point at a pixel's centre.
        int dx = Math.abs(x2 - x1), dy = -Math.abs(y2 - y1), sx = x1 < x2 ? 1 : -1, sy = y1 < y2 ? 1 : -1;
        float[] points = new float[2 * (Math.max(dx, -dy) + 1)];
        for (int n = 0, e = dx + dy; ; ) {
            points[n++] = x1 + tx + 0.5f;
            points[n++] = y1 + ty + 0.5f;
            if (x1 == x2 && y1 == y2) break;
            int e2 = 2 * e;
            if (e2 >= dy) { e += dy; x1 += sx; }
            if (e2 <= dx) { e += dx; y1 += sy; }
        }
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPoints(points, paint);
    }

    public void drawArc(int x, int y, int w, int h, int start, int arc) { arc(x, y, w, h, start, arc, false); }

    public void fillArc(int x, int y, int w, int h, int start, int arc) { arc(x, y, w, h, start, arc, true); }

    // MIDP angles run counter-clockwise, Android's clockwise.
    private void arc(int x, int y, int w, int h, int start, int arc, boolean fill) {
        paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
        oval.set(x + tx, y + ty, x + tx + w, y + ty + h);
        // A sweep of 360 degrees or more draws the whole oval.
        if (Math.abs(arc) >= 360) canvas.drawOval(oval, paint);
        else canvas.drawArc(oval, -start, -arc, fill, paint);
    }

    /** Lenient with invalid anchors: an exception here would end on the host's error screen. */
    public void drawString(String s, int x, int y, int anchor) {
        Paint fp = font.hostPaint;
        paint.setTypeface(fp.getTypeface());
        paint.setTextSize(fp.getTextSize());
        paint.setUnderlineText(fp.isUnderlineText());
        paint.setStyle(Paint.Style.FILL);
        if ((anchor & (HCENTER | RIGHT)) != 0) {
            int w = font.stringWidth(s);
            x -= (anchor & HCENTER) != 0 ? w / 2 : w;
        }
        int b = font.getBaselinePosition();
        // drawText expects a baseline y. BOTTOM moves up by the part below the baseline, VCENTER
        // shifts by the baseline minus half the height, TOP adds the baseline, and BASELINE keeps
        // y.
        if ((anchor & BOTTOM) != 0) y -= font.getHeight() - b;
        else if ((anchor & VCENTER) != 0) y += b - font.getHeight() / 2;
        else if ((anchor & BASELINE) == 0) y += b;
        canvas.drawText(s, x + tx, y + ty, paint);
    }

    public void drawImage(Image img, int x, int y, int anchor) {
        if (img == null) return; // MIDP throws NPE, but the game passes images whose load failed
        Bitmap b = img.hostBitmap;
        canvas.drawBitmap(b, alignX(x, b.getWidth(), anchor) + tx, alignY(y, b.getHeight(), anchor) + ty, paint);
    }

    public void drawRegion(Image src, int xs, int ys, int w, int h, int transform, int xd, int yd, int anchor) {
        int rot = ROT[transform];
        // Transforms 4 to 7 turn by a quarter, so the destination's width and height swap.
        int dw = transform >= 4 ? h : w, dh = transform >= 4 ? w : h;
        int x = alignX(xd, dw, anchor) + tx, y = alignY(yd, dh, anchor) + ty;
        Matrix m = new Matrix();
        // The matrix moves the region's centre to the origin and mirrors it for transforms 1, 2, 4
        // and 7. It then rotates the region and moves it to the centre of the anchored box.
        m.setTranslate(-xs - w / 2f, -ys - h / 2f);
        if (transform == 1 || transform == 2 || transform == 4 || transform == 7) m.postScale(-1, 1);
        m.postRotate(rot);
        m.postTranslate(x + dw / 2f, y + dh / 2f);
        Rect r = new Rect(xs, ys, xs + w, ys + h);
        canvas.save();
        canvas.concat(m);
        canvas.drawBitmap(src.hostBitmap, r, r, paint);
        canvas.restore();
    }

    private static int alignX(int x, int w, int a) {
        return (a & HCENTER) != 0 ? x - w / 2 : (a & RIGHT) != 0 ? x - w : x;
    }

    private static int alignY(int y, int h, int a) {
        return (a & VCENTER) != 0 ? y - h / 2 : (a & BOTTOM) != 0 ? y - h : y;
    }
}
