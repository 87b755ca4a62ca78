/*
 * Checks the MIDP Graphics, Font, Image and RecordStore classes against real Android pixels and
 * files. Each test draws into one 60x60 bitmap, which setUp wraps in a new Graphics and fills
 * white. ink() returns the bounding box of all non-white pixels, so a test compares where the
 * drawing landed with an expected Rect. image() builds small two-colour images through PNG bytes.
 * The error-screen test paints a MidpHost frame directly, and the record store test uses a store
 * named afresh on each run.
 */
package com.talrator.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static javax.microedition.lcdui.Graphics.*;
import static org.junit.Assert.*;

/** The MIDP layer's rules that the game relies on, checked on real pixels and files. */
@RunWith(MidpTestRunner.class)
public class MidpLayerTest {
    /**
     * Opaque white; ink() treats any other pixel value as drawn.
     */
    private static final int W = 0xFFFFFFFF;
    private final Bitmap bmp = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
    private Graphics g;

    @Before
    public void setUp() {
        // A new Graphics for each test starts with no translation and the full clip, and clear()
        // erases the bitmap to white.
        g = new Graphics(new Canvas(bmp), bmp);
        clear();
    }

    @Test
    public void anchorsPlaceStringsAndImages() throws Exception {
        Font f = Font.getFont(0, 1, 8);
        g.setFont(f);
        String s = "Hd亚";
        int w = f.stringWidth(s), h = f.getHeight(), b = f.getBaselinePosition();
        g.drawString(s, 10, 10, TOP | LEFT);
        Rect ref = ink();
        // Top-left text drawn at (10, 10) is the reference. Its ink may start up to two pixels
        // right of x and must fit within the width plus one and the font height.
        assertTrue(ref.left >= 10 && ref.left < 13 && ref.top >= 10 && ref.right <= 10 + w + 1 && ref.bottom <= 10 + h);
        // Each point is chosen so the text lands on the reference box. HCENTER adds half the
        // width, RIGHT the full width, BOTTOM the height and BASELINE (64) the baseline; anchor 0
        // acts as top-left.
        int[][] same = {{10 + w / 2, 10, TOP | HCENTER}, {10 + w, 10, TOP | RIGHT}, {10, 10 + h, BOTTOM | LEFT},
                {10, 10 + b, 64 /* BASELINE */}, {10 + w, 10 + h, BOTTOM | RIGHT}, {10, 10, 0}};
        for (int[] c : same) {
            clear();
            g.drawString(s, c[0], c[1], c[2]);
            assertEquals("anchor " + c[2], ref, ink());
        }
        clear();
        g.drawString(s, 30, 30, VCENTER | HCENTER); // invalid for text in MIDP: drawn, not thrown
        assertTrue(ink().top < 30 && ink().bottom > 30);

        // A 10x6 red image drawn at (30, 30) must have its top-left at (25, 27) when centred, (20,
        // 24) for right-bottom, (30, 30) for anchor 0 and (20, 27) for right with vertical centre.
        Image img = image(10, 6, 0xFFFF0000, 0xFFFF0000);
        int[][] boxes = {{HCENTER | VCENTER, 25, 27}, {RIGHT | BOTTOM, 20, 24}, {0, 30, 30}, {RIGHT | VCENTER, 20, 27}};
        for (int[] c : boxes) {
            clear();
            g.drawImage(img, 30, 30, c[0]);
            assertEquals("anchor " + c[0], new Rect(c[1], c[2], c[1] + 10, c[2] + 6), ink());
        }
        g.drawImage(null, 0, 0, 0); // a failed load leaves null: no throw
    }

    @Test
    public void drawRegionMirrorsAndAnchorsTheRegion() throws Exception {
        Image img = image(4, 2, 0xFFFF0000, 0xFF0000FF); // column 0 red, 1..3 blue
        g.drawRegion(img, 0, 0, 4, 2, 2, 20, 20, BOTTOM | RIGHT); // as the fight scene draws
        // Transform 2 mirrors the 4x2 region. Anchored bottom-right at (20, 20), it covers x
        // 16..19 and y 18..19, and red column 0 ends up at the right edge.
        assertEquals(new Rect(16, 18, 20, 20), ink());
        assertEquals(0xFFFF0000, bmp.getPixel(19, 18));
        assertEquals(0xFF0000FF, bmp.getPixel(16, 19));
        clear();
        // With the origin at (5, 5), the 2x2 region drawn at (5, 5) lands at (10, 10). Mirrored,
        // it shows blue at x 10 and red at x 11.
        g.translate(5, 5);
        g.drawRegion(img, 0, 0, 2, 2, 2, 5, 5, 0); // red, blue mirrored to blue, red
        assertEquals(new Rect(10, 10, 12, 12), ink());
        assertEquals(0xFF0000FF, bmp.getPixel(10, 11));
        assertEquals(0xFFFF0000, bmp.getPixel(11, 11));
    }

    @Test
    public void clipRoundTripsAndStaysAbsoluteUnderTranslate() {
        g.translate(3, 4);
        g.translate(2, 1); // cumulative: (5,5)
        // setClip takes translated coordinates, so (0, 0, 40, 40) covers bitmap pixels 5..44, and
        // the getters report it back in translated terms.
        g.setClip(0, 0, 40, 40);
        int x = g.getClipX(), y = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        assertArrayEquals(new int[] {0, 0, 40, 40}, new int[] {x, y, cw, ch});
        // clipRect intersects, so (10, 10, 100, 100) with (0, 0, 40, 40) gives (10, 10, 30, 30).
        // An oversized fill then inks only bitmap pixels 15..44.
        g.clipRect(10, 10, 100, 100);
        assertArrayEquals(new int[] {10, 10, 30, 30}, clip());
        g.fillRect(-50, -50, 200, 200);
        assertEquals(new Rect(15, 15, 45, 45), ink());
        g.clipRect(-20, -20, 5, 5); // disjoint: empty clip, nothing drawn
        assertEquals(0, g.getClipWidth());
        assertEquals(0, g.getClipHeight());
        clear();
        g.fillRect(-50, -50, 200, 200);
        assertNull(ink());
        g.setClip(x, y, cw, ch); // restore must widen the clip again
        assertArrayEquals(new int[] {0, 0, 40, 40}, clip());
        g.fillRect(-50, -50, 200, 200);
        assertEquals(new Rect(5, 5, 45, 45), ink());
        clear();
        g.translate(10, 20); // the clip does not move with the origin
        // After a further translate by (10, 20), the same absolute clip reads (-10, -20, 40, 40),
        // and a 1x1 fill at that point lands on bitmap pixel (5, 5).
        assertArrayEquals(new int[] {-10, -20, 40, 40}, clip());
        g.fillRect(-10, -20, 1, 1);
        assertEquals(new Rect(5, 5, 6, 6), ink());
        // reset() brings back the full 60x60 clip.
        g.reset();
        assertArrayEquals(new int[] {0, 0, 60, 60}, clip());
    }

    @Test
    public void fillRectAndDrawLineCoverExactPixels() {
        g.setColor(0x00123456); // the top byte is ignored: opaque
        g.fillRect(10, 10, 0, 5);
        g.fillRect(10, 10, -3, 5);
        g.fillRect(10, 10, 5, -2);
        assertNull("w<=0 or h<=0 draws nothing", ink());
        // A 3x2 fill at (10, 10) covers exactly x 10..12 and y 10..11, so the exclusive Rect ends
        // at (13, 12).
        g.fillRect(10, 10, 3, 2);
        assertEquals(new Rect(10, 10, 13, 12), ink());
        assertEquals(0xFF123456, bmp.getPixel(10, 10));
        // Horizontal, reversed, vertical and diagonal lines, in both directions, must ink both end
        // points and nothing outside their bounding box.
        int[][] lines = {{2, 30, 12, 30}, {12, 40, 2, 40}, {20, 35, 20, 45}, {30, 30, 40, 40}, {50, 50, 40, 40}};
        for (int[] l : lines) {
            clear();
            g.drawLine(l[0], l[1], l[2], l[3]);
            Rect r = ink();
            assertEquals(new Rect(Math.min(l[0], l[2]), Math.min(l[1], l[3]), Math.max(l[0], l[2]) + 1, Math.max(l[1], l[3]) + 1), r);
            assertNotEquals(W, bmp.getPixel(l[0], l[1]));
            assertNotEquals(W, bmp.getPixel(l[2], l[3]));
        }
    }

    @Test
    public void errorScreenShowsTheTraceAndTheLastOutputUnderTheError() throws Exception {
        MidpHost host = MidpHost.get();
        // The host is bound to a plain Activity. The two printed lines are the output the test
        // expects to see under the error text.
        host.init(org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get());
        System.err.println("java.lang.IllegalStateException: boom");
        System.out.println("last line");
        host.setError("one line");
        // paintFrame and frame are private, so reflection paints the error screen once and then
        // reads the bitmap.
        java.lang.reflect.Method paint = MidpHost.class.getDeclaredMethod("paintFrame");
        paint.setAccessible(true);
        paint.invoke(host);
        java.lang.reflect.Field f = MidpHost.class.getDeclaredField("frame");
        f.setAccessible(true);
        Bitmap frame = (Bitmap) f.get(host);
        // Error text on line 26, then the diagnostics in grey, 15 px apart, on the red screen.
        for (int y = 41; y < 41 + 3 * 15; y += 15) {
            // Each of the three 15-pixel bands starting at y 41, 56 and 71 must hold at least one
            // 0xC0C0C0 grey pixel within the first 240 columns.
            boolean grey = false;
            for (int x = 0; x < 240; x++) {
                for (int dy = 0; dy < 15; dy++) grey |= frame.getPixel(x, y + dy) == 0xFFC0C0C0;
            }
            assertTrue("diagnostic line at " + y, grey);
        }
    }

    @Test
    public void recordStoreKeepsRecordsAndReportsMissingOnes() throws Exception {
        // A name built from nanoTime keeps this store apart from files left by other runs.
        String name = "t" + System.nanoTime();
        try {
            RecordStore.openRecordStore(name, false);
            fail("missing store opened");
        } catch (RecordStoreNotFoundException expected) { }
        RecordStore rs = RecordStore.openRecordStore(name, true);
        assertEquals(0, rs.getNumRecords());
        // Record ids start at 1 and count up. The first add stores bytes 1 and 2, taken from
        // offset 1 with length 2, and the second add gets id 2.
        assertEquals(1, rs.addRecord(new byte[] {9, 1, 2, 9}, 1, 2));
        assertEquals(2, rs.addRecord(new byte[] {3}, 0, 1));
        rs.setRecord(1, new byte[] {4, 5, 6}, 0, 3);
        rs.getRecord(1)[0] = 99; // a copy
        // With only records 1 and 2, ids 0 and 3 must both throw InvalidRecordIDException.
        for (int bad : new int[] {0, 3}) {
            try {
                rs.getRecord(bad);
                fail("record " + bad);
            } catch (InvalidRecordIDException expected) { }
        }
        // A store that is still open may not be deleted.
        try {
            RecordStore.deleteRecordStore(name);
            fail("deleted an open store");
        } catch (RecordStoreException expected) { }
        rs.closeRecordStore();
        rs = RecordStore.openRecordStore(name, false); // read back from the file
        // After reopening, record 1 holds the setRecord bytes, not the 99 written into a returned
        // copy.
        assertEquals(2, rs.getNumRecords());
        assertArrayEquals(new byte[] {4, 5, 6}, rs.getRecord(1));
        assertArrayEquals(new byte[] {3}, rs.getRecord(2));
        rs.closeRecordStore();
        RecordStore.deleteRecordStore(name);
        // Once deleted, the store cannot be opened without create.
        try {
            RecordStore.openRecordStore(name, false);
            fail("deleted store opened");
        } catch (RecordStoreNotFoundException expected) { }
    }

    /**
     * The clip as the getters report it, in the current translated coordinates.
     */
    private int[] clip() {
        return new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
    }

    private void clear() {
        bmp.eraseColor(W);
    }

    /** Bounding box of every pixel that is not white, or null. */
    private Rect ink() {
        Rect r = null;
        for (int y = 0; y < bmp.getHeight(); y++)
            for (int x = 0; x < bmp.getWidth(); x++)
                if (bmp.getPixel(x, y) != W) {
                    // Each pixel adds a 1x1 box, so the union is exclusive on its right and bottom
                    // edges.
                    if (r == null) r = new Rect(x, y, x + 1, y + 1);
                    else r.union(x, y, x + 1, y + 1);
                }
        return r;
    }

    /** A w x h PNG image: column 0 in one colour, the rest in another. */
    private static Image image(int w, int h, int first, int rest) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(rest);
        for (int y = 0; y < h; y++) b.setPixel(0, y, first);
        // The image goes through PNG bytes and Image.createImage, the same path as an image
        // decoded from data.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Image.createImage(out.toByteArray(), 0, out.size());
    }
}
