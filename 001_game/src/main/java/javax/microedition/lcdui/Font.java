/*
 * getFont checks face, style and size against the MIDP constants, packs them into one key and
 * builds each combination at most once under the cache lock. The constructor sets the pixel size
 * and reads baseline and height from the paint's metrics. Graphics.drawString later uses these
 * values to place text.
 */
package javax.microedition.lcdui;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.HashMap;

/** MIDP font: one cached instance per (face, style, size), backed by a Paint. Needs no Context. */
public final class Font {
    private static final HashMap<Integer, Font> CACHE = new HashMap<>();

    final Paint hostPaint = new Paint();
    private final int baseline, height;

    private Font(int face, int style, int size) {
        Typeface family = face == 32 ? Typeface.MONOSPACE : face == 64 ? Typeface.SANS_SERIF : Typeface.DEFAULT;
        hostPaint.setAntiAlias(false);
        hostPaint.setTypeface(Typeface.create(family, style & 3)); // BOLD=1, ITALIC=2 match Typeface
        hostPaint.setUnderlineText((style & 4) != 0);
        int px = size == 8 ? 12 : size == 16 ? 16 : 14; // SMALL, LARGE, MEDIUM
        hostPaint.setTextSize(px);
        Paint.FontMetrics fm = hostPaint.getFontMetrics();
        if (fm.ascent == 0 && fm.descent == 0) { // no real metrics (Robolectric LEGACY)
            baseline = px;
            height = px + px / 4;
        } else {
            // Ascent is negative, so its negation is the baseline's distance from the top;
            // rounding up keeps the glyphs inside the height.
            baseline = (int) Math.ceil(-fm.ascent);
            height = (int) Math.ceil(fm.descent - fm.ascent);
        }
    }

    public static Font getFont(int face, int style, int size) {
        if ((face != 0 && face != 32 && face != 64) || (style & ~7) != 0
                || (size != 0 && size != 8 && size != 16)) {
            throw new IllegalArgumentException("bad font " + face + "," + style + "," + size);
        }
        // Example: face 64, style 1, size 8 gives the key 0x400108. Each field sits in its own
        // bits, so no two valid combinations share a key.
        Integer key = (face << 16) | (style << 8) | size;
        synchronized (CACHE) {
            Font f = CACHE.get(key);
            if (f == null) CACHE.put(key, f = new Font(face, style, size));
            return f;
        }
    }

    public static Font getDefaultFont() { return getFont(0, 0, 0); }

    public int getBaselinePosition() { return baseline; }

    public int getHeight() { return height; }

    public int stringWidth(String s) {
        return s.length() == 0 ? 0 : (int) Math.ceil(hostPaint.measureText(s));
    }
}
