/*
 * Lays out, hit-tests, tracks and draws a touch keypad that turns finger contacts into key press
 * and release events for MidpHost. layout computes every button's geometry from a rectangle. It
 * must run before touches or drawing have any effect, because an empty button array makes onTouch
 * return false and draw return early. onTouch maps each pointer id to the button under it via
 * hitTest. press and release keep a per-button count, so a key code is posted once when first held
 * and released once no pointer holds any button with that code. draw renders the same state,
 * highlighting any button whose count is above zero.
 */
package com.talrator.game;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * Multi-touch on-screen keypad in a Nokia-style layout:
 *
 *   D-pad (▲ ▼ ◀ ▶ + centre OK)   OK circle with 1 / 3 / 7 / 9 around it
 *   soft-L | * | 0 | # | soft-R
 *
 * Presses and releases are posted to the MIDP host as key events. Visuals are
 * drawn with custom shapes (circles / rounded rects / arrow triangles)
 * instead of any image font.
 */
public final class VirtualKeypad {
    public static final int NONE = -9999;

    /**
     * Shape codes pick both the hit-test rule and the drawing routine; the five d-pad shapes all
     * share one centre and radius.
     */
    private static final int SHAPE_CIRCLE      = 0;
    private static final int SHAPE_RECT        = 1;
    private static final int SHAPE_DPAD_UP     = 2;
    private static final int SHAPE_DPAD_DOWN   = 3;
    private static final int SHAPE_DPAD_LEFT   = 4;
    private static final int SHAPE_DPAD_RIGHT  = 5;
    private static final int SHAPE_DPAD_CENTER = 6;

    private static final int COL_BG        = 0xEE14161B;
    private static final int COL_BTN       = 0xFF2B303A;
    private static final int COL_BTN_DOWN  = 0xFF3D7BE0;
    private static final int COL_EDGE      = 0xFF555F70;
    private static final int COL_TEXT      = 0xFFE6E9EF;

    /**
     * One touch target. Circle and rect buttons fill cx, cy, r and rect, while d-pad buttons copy
     * the d-pad centre and radius and leave rect empty.
     */
    private static final class Btn {
        int    shape;
        float  cx, cy, r;          // circle
        final RectF rect = new RectF();   // rect
        int    keyCode;
        String label;
        /**
         * Number of pointers currently on this button; draw highlights the button while this is
         * above zero, and countFor sums it across buttons sharing a key code.
         */
        int    pressCount;
    }

    private Btn[] buttons = new Btn[0];
    // pointerId -> button index (-1 if none)
    private final int[] pointerBtn = new int[16];

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused for every arrow triangle; drawArrow resets it before building each one.
     */
    private final Path  path = new Path();

    /**
     * Panel bounds and d-pad geometry saved by layout for later use by hitTest and draw.
     */
    private float areaLeft, areaTop, areaRight, areaBottom;
    private float dpadCx, dpadCy, dpadR;

    public VirtualKeypad() {
        edge.setStyle(Paint.Style.STROKE);
        text.setTextAlign(Paint.Align.CENTER);
        text.setFakeBoldText(true);
        for (int i = 0; i < pointerBtn.length; i++) pointerBtn[i] = -1;
    }

    /** Lay out the keypad inside the region [x,y)-[x2,y2). */
    public void layout(int x, int y, int x2, int y2) {
        areaLeft = x; areaTop = y; areaRight = x2; areaBottom = y2;
        float w = x2 - x, h = y2 - y;
        // An empty or inverted area clears all buttons, which disables both onTouch and draw.
        if (w <= 0 || h <= 0) { buttons = new Btn[0]; return; }

        // The bottom band holds the soft-key bar; the d-pad and round keys
        // use the space above it.
        float bandH  = Math.min(h * 0.26f, w * 0.16f);
        // Example: a 1000 by 400 area gives bandH = min(104, 160) = 104 and keysH = 296.
        float keysH  = h - bandH;

        // ---- D-pad (left side) ------------------------------------------
        dpadCx = x + w * 0.25f;
        dpadCy = y + keysH * 0.5f;
        // Continuing the example, dpadR = min(215, 136.16) = 136.16, so here the pad is limited by
        // height rather than width.
        dpadR  = Math.min(w * 0.215f, keysH * 0.46f);

        // ---- Big OK (right side) ----------------------------------------
        float okCx = x + w * 0.74f;
        float okCy = dpadCy;
        // In the example okR = min(115, 69.56) = 69.56.
        float okR  = Math.min(w * 0.115f, keysH * 0.235f);

        // ---- Number keys 1/3/7/9 on the diagonals around the OK button ---
        float gap    = okR * 1.62f;
        float numR   = okR * 0.54f;
        // Offsetting by gap times 0.707 on both axes puts each number key centre about gap from
        // the OK centre along a diagonal; with numR at 0.54 okR the keys sit just outside the OK
        // ring.
        float off    = gap * 0.707f;   // diagonal offset

        // ---- Bottom bezel bar: soft-L | * | 0 | # | soft-R --------------
        String[] barLabels = { "软左", "*", "0", "#", "软右" };
        // Parallel to barLabels: entry i is the key code posted by the i-th bar button; character
        // codes are used for *, 0 and #.
        int[]    barCodes  = { -6, '*', '0', '#', -7 };
        float barMargin = w * 0.02f;
        // Six margins and five buttons fill the width: a width of 1000 gives barMargin 20 and barW
        // = (1000 - 120) / 5 = 176.
        float barW      = (w - barMargin * 6f) / 5f;
        float barH      = Math.min(bandH * 0.72f, barW * 0.62f);
        // In the example barH = min(74.88, 109.12) = 74.88, centred vertically in the band, so
        // barTop = y + 296 + 14.56.
        float barTop    = y + keysH + (bandH - barH) * 0.5f;

        // Assemble the button array.
        Btn[] list = new Btn[16];
        // Order matters: hitTest returns the first matching circle or rect, and indexOfShape
        // returns the first button of a given d-pad shape.
        int n = 0;
        list[n++] = dpad(SHAPE_DPAD_UP,    -1, "▲");
        list[n++] = dpad(SHAPE_DPAD_DOWN,  -2, "▼");
        list[n++] = dpad(SHAPE_DPAD_LEFT,  -3, "◀");
        list[n++] = dpad(SHAPE_DPAD_RIGHT, -4, "▶");
        list[n++] = dpad(SHAPE_DPAD_CENTER, -5, "OK");
        // The big OK sends the same key as the d-pad centre.
        list[n++] = circle(okCx, okCy, okR, -5, "OK");
        
        // Screen y grows downward, so 1 and 3 sit above the OK button and 7 and 9 below it.
        list[n++] = circle(okCx - off, okCy - off, numR, '1', "1");
        list[n++] = circle(okCx + off, okCy - off, numR, '3', "3");
        list[n++] = circle(okCx - off, okCy + off, numR, '7', "7");
        list[n++] = circle(okCx + off, okCy + off, numR, '9', "9");

        for (int i = 0; i < 5; i++) {
            float bx = x + barMargin + i * (barW + barMargin);
            Btn b = new Btn();
            b.shape  = SHAPE_RECT;
            b.keyCode = barCodes[i];
            b.label  = barLabels[i];
            b.rect.set(bx, barTop, bx + barW, barTop + barH);
            // cx, cy and r are also set for rect buttons so that drawLabel can centre the text and
            // size it from the height.
            b.cx = bx + barW / 2f; b.cy = barTop + barH / 2f; b.r = barH / 2f;
            list[n++] = b;
        }
        Btn[] out = new Btn[n];
        // Trimming to n entries lets every loop use buttons.length with no null checks.
        System.arraycopy(list, 0, out, 0, n);
        buttons = out;
    }

    /**
     * Copies dpadCx, dpadCy and dpadR, so it must be called after layout has set them.
     */
    private Btn dpad(int shape, int keyCode, String label) {
        Btn b = new Btn();
        b.shape = shape; b.keyCode = keyCode; b.label = label;
        b.cx = dpadCx; b.cy = dpadCy; b.r = dpadR;
        return b;
    }

    private Btn circle(float cx, float cy, float r, int keyCode, String label) {
        Btn b = new Btn();
        b.shape = SHAPE_CIRCLE; b.keyCode = keyCode; b.label = label;
        b.cx = cx; b.cy = cy; b.r = r;
        // rect is filled for circles too, but hitTest uses rect only for rect-shaped buttons.
        b.rect.set(cx - r, cy - r, cx + r, cy + r);
        return b;
    }

    /** Index of the button under (px,py) in our coordinate space, or -1. */
    private int hitTest(float px, float py) {
        // Only the top edge of the area is checked; points above it never hit, and the tests below
        // decide everything else.
        if (py < areaTop) return -1;
        // D-pad wins inside its combined radius
        float dx = px - dpadCx, dy = py - dpadCy;
        float ddist = (float) Math.sqrt(dx * dx + dy * dy);
        // Within 1.08 times its radius the d-pad takes priority over every other button, with the
        // inner 0.36 radius acting as the centre key. Example with dpadR 100: dx 50, dy -20 gives
        // a distance of about 53.9, which is beyond 36; |dx| is larger and dx > 0, so RIGHT.
        if (ddist <= dpadR * 1.08f) {
            if (ddist <= dpadR * 0.36f) return indexOfShape(SHAPE_DPAD_CENTER);
            // On an exact diagonal, where |dx| equals |dy|, the else branch wins and picks up or
            // down.
            if (Math.abs(dx) > Math.abs(dy)) {
                return indexOfShape(dx > 0 ? SHAPE_DPAD_RIGHT : SHAPE_DPAD_LEFT);
            } else {
                return indexOfShape(dy > 0 ? SHAPE_DPAD_DOWN : SHAPE_DPAD_UP);
            }
        }
        for (int i = 0; i < buttons.length; i++) {
            Btn b = buttons[i];
            if (b.shape == SHAPE_CIRCLE) {
                float ex = px - b.cx, ey = py - b.cy;
                // Comparing squared distances avoids a square root; the 1.25 factor widens the hit
                // radius to about 1.118 r.
                if (ex * ex + ey * ey <= b.r * b.r * 1.25f) return i;
            } else if (b.shape == SHAPE_RECT) {
                // Bar keys accept touches up to 4 px beyond their sides and 8 px above or below
                // them.
                if (px >= b.rect.left - 4 && px <= b.rect.right + 4
                        && py >= b.rect.top - 8 && py <= b.rect.bottom + 8) return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first button with the given shape, or -1 if there is none.
     */
    private int indexOfShape(int shape) {
        for (int i = 0; i < buttons.length; i++) if (buttons[i].shape == shape) return i;
        return -1;
    }

    /** Returns true if the event was consumed by the keypad region. */
    public boolean onTouch(MotionEvent ev) {
        // Before layout has produced buttons, the event is passed on; afterwards every event
        // returns true, even one that hits no button.
        if (buttons.length == 0) return false;
        boolean changed = false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int idx = ev.getActionIndex();
                int pid = ev.getPointerId(idx);
                // A new pointer that misses every button stays at -1, but it can still press a key
                // later by sliding onto one in ACTION_MOVE.
                if (pid < pointerBtn.length) {
                    int hit = hitTest(ev.getX(idx), ev.getY(idx));
                    if (hit >= 0) {
                        pointerBtn[pid] = hit;
                        press(hit);
                        changed = true;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < ev.getPointerCount(); i++) {
                    int pid = ev.getPointerId(i);
                    if (pid >= pointerBtn.length) continue;
                    int hit = hitTest(ev.getX(i), ev.getY(i));
                    int prev = pointerBtn[pid];
                    // Sliding a finger from one button to another releases the old key before
                    // pressing the new one; sliding onto empty space releases the key and stores
                    // -1.
                    if (hit != prev) {
                        if (prev >= 0) release(prev);
                        pointerBtn[pid] = hit;
                        if (hit >= 0) press(hit);
                        changed = true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                int idx = ev.getActionIndex();
                int pid = ev.getPointerId(idx);
                // Only the lifted pointer is released; other fingers keep their keys held.
                if (pid < pointerBtn.length && pointerBtn[pid] >= 0) {
                    release(pointerBtn[pid]);
                    pointerBtn[pid] = -1;
                    changed = true;
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                // Cancel releases every tracked pointer, posting each release through release.
                for (int i = 0; i < pointerBtn.length; i++) {
                    if (pointerBtn[i] >= 0) { release(pointerBtn[i]); pointerBtn[i] = -1; changed = true; }
                }
                break;
        }
        // A redraw is requested only when some button state changed.
        if (changed) MidpHost.get().requestBlit();
        return true;
    }

    private void press(int idx) {
        if (idx < 0 || idx >= buttons.length) return;
        Btn b = buttons[idx];
        b.pressCount++;
        // Buttons sharing a key code, as the big OK and the d-pad centre share -5, are counted
        // together, so the press is posted only when the total first reaches 1. Example: one
        // finger on each OK gives totals 1 then 2, and only the first posts a press.
        if (countFor(b.keyCode) == 1) {
            MidpHost.get().postKeyPressed(b.keyCode);
            // Haptic tick on the first press of a held key.
            MidpHost.get().vibrateShort();
        }
    }

    private void release(int idx) {
        if (idx < 0 || idx >= buttons.length) return;
        Btn b = buttons[idx];
        // The guard keeps the count at zero or above. The release is posted only once no button
        // with this key code is still held, so lifting one of two OK fingers posts nothing.
        if (b.pressCount > 0) b.pressCount--;
        if (countFor(b.keyCode) == 0) MidpHost.get().postKeyReleased(b.keyCode);
    }

    /**
     * Linear scan summing pressCount over every button with this key code.
     */
    private int countFor(int keyCode) {
        int c = 0;
        for (int i = 0; i < buttons.length; i++) if (buttons[i].keyCode == keyCode) c += buttons[i].pressCount;
        return c;
    }

    /**
     * Zeroes every count and forgets every pointer without posting key releases or requesting a
     * redraw.
     */
    public void releaseAll() {
        for (int i = 0; i < buttons.length; i++) buttons[i].pressCount = 0;
        for (int i = 0; i < pointerBtn.length; i++) pointerBtn[i] = -1;
    }

    // ------------------------------------------------------------------
    //  Drawing — pure Canvas shapes, no image fonts.
    // ------------------------------------------------------------------

    public void draw(Canvas g) {
        if (buttons.length == 0) return;
        // Panel background
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(COL_BG);
        // The background and base disc are drawn first so that buttons, arrows and the centre key
        // paint on top of them.
        g.drawRect(areaLeft, areaTop, areaRight, areaBottom, fill);
        // D-pad base disc
        fill.setColor(0xFF20242C);
        g.drawCircle(dpadCx, dpadCy, dpadR, fill);
        edge.setColor(COL_EDGE);
        edge.setStrokeWidth(Math.max(1f, dpadR * 0.02f));
        g.drawCircle(dpadCx, dpadCy, dpadR, edge);

        for (int i = 0; i < buttons.length; i++) {
            Btn b = buttons[i];
            boolean down = b.pressCount > 0;
            switch (b.shape) {
                case SHAPE_CIRCLE:
                    fill.setColor(down ? COL_BTN_DOWN : COL_BTN);
                    g.drawCircle(b.cx, b.cy, b.r, fill);
                    edge.setColor(COL_EDGE);
                    edge.setStrokeWidth(Math.max(1f, b.r * 0.05f));
                    g.drawCircle(b.cx, b.cy, b.r, edge);
                    // Label height is bounded by the circle radius.
                    drawLabel(g, b, b.r);
                    break;
                case SHAPE_RECT:
                    fill.setColor(down ? COL_BTN_DOWN : COL_BTN);
                    // Corner radius scales with the button, at 28 percent of its height.
                    float rx = b.rect.height() * 0.28f;
                    g.drawRoundRect(b.rect, rx, rx, fill);
                    edge.setColor(COL_EDGE);
                    edge.setStrokeWidth(Math.max(1f, b.rect.height() * 0.04f));
                    g.drawRoundRect(b.rect, rx, rx, edge);
                    drawLabel(g, b, b.rect.height() * 0.5f);
                    break;
                case SHAPE_DPAD_UP:
                case SHAPE_DPAD_DOWN:
                case SHAPE_DPAD_LEFT:
                case SHAPE_DPAD_RIGHT:
                    drawArrow(g, b, down);
                    break;
                case SHAPE_DPAD_CENTER:
                    fill.setColor(down ? COL_BTN_DOWN : 0xFF313743);
                    // The centre key is drawn at 0.34 of the d-pad radius, slightly inside the
                    // 0.36 radius that hitTest uses for it.
                    g.drawCircle(dpadCx, dpadCy, dpadR * 0.34f, fill);
                    edge.setColor(COL_EDGE);
                    g.drawCircle(dpadCx, dpadCy, dpadR * 0.34f, edge);
                    break;
            }
        }
    }

    private void drawLabel(Canvas g, Btn b, float maxH) {
        if (b.label == null) return;
        // Multi-character labels such as OK are drawn smaller than single characters: 0.78 versus
        // 1.05 times maxH.
        float ts = maxH * (b.label.length() > 1 ? 0.78f : 1.05f);
        text.setTextSize(ts);
        text.setColor(COL_TEXT);
        Paint.FontMetrics fm = text.getFontMetrics();
        // ascent is negative and descent positive, so subtracting their mean from cy places the
        // text's vertical middle on the button centre.
        float ty = b.cy - (fm.ascent + fm.descent) / 2f;
        g.drawText(b.label, b.cx, ty, text);
    }

    private void drawArrow(Canvas g, Btn b, boolean down) {
        // Each arrow is a triangle pointing outward, with its tip 0.86 dpadR from the centre and
        // its 0.60 dpadR wide base at 0.38 dpadR.
        float L = dpadR * 0.86f;     // tip distance
        float B = dpadR * 0.38f;     // base distance
        float W = dpadR * 0.30f;     // half base width
        path.reset();
        switch (b.shape) {
            case SHAPE_DPAD_UP:
                path.moveTo(dpadCx, dpadCy - L);
                path.lineTo(dpadCx - W, dpadCy - B);
                path.lineTo(dpadCx + W, dpadCy - B);
                break;
            case SHAPE_DPAD_DOWN:
                path.moveTo(dpadCx, dpadCy + L);
                path.lineTo(dpadCx - W, dpadCy + B);
                path.lineTo(dpadCx + W, dpadCy + B);
                break;
            case SHAPE_DPAD_LEFT:
                path.moveTo(dpadCx - L, dpadCy);
                path.lineTo(dpadCx - B, dpadCy - W);
                path.lineTo(dpadCx - B, dpadCy + W);
                break;
            // The default branch draws SHAPE_DPAD_RIGHT, the only other shape draw passes here.
            default:
                path.moveTo(dpadCx + L, dpadCy);
                path.lineTo(dpadCx + B, dpadCy - W);
                path.lineTo(dpadCx + B, dpadCy + W);
                break;
        }
        path.close();
        fill.setColor(down ? 0xFF3D7BE0 : 0xFF8A93A6);
        g.drawPath(path, fill);
        // Pressed arrows also get a white outline, drawn with the edge paint's current stroke
        // width.
        if (down) { edge.setColor(0xFFFFFFFF); g.drawPath(path, edge); }
    }
}
