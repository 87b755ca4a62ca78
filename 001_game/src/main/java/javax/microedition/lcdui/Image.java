/*
 * Decodes images from named resources or byte ranges into Android bitmaps and reports their size.
 * Both factories use one options set, ARGB_8888 pixels with density scaling off, so width and
 * height equal the encoded pixel size.
 */
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talrator.game.MidpHost;

import java.io.IOException;
import java.io.InputStream;

/** Immutable image backed by a Bitmap. */
public class Image {
    final Bitmap hostBitmap;

    private Image(Bitmap b) { hostBitmap = b; }

    /**
     * A missing resource or undecodable data becomes an IOException, and the finally block closes
     * the stream on both paths.
     */
    public static Image createImage(String name) throws IOException {
        InputStream in = MidpHost.openResource(name);
        if (in == null) throw new IOException("resource not found: " + name);
        try {
            Bitmap b = BitmapFactory.decodeStream(in, null, options());
            if (b == null) throw new IOException("cannot decode: " + name);
            return new Image(b);
        } finally {
            in.close();
        }
    }

    /**
     * Failure here is unchecked: an IllegalArgumentException, not an IOException.
     */
    public static Image createImage(byte[] data, int off, int len) {
        Bitmap b = BitmapFactory.decodeByteArray(data, off, len, options());
        if (b == null) throw new IllegalArgumentException("cannot decode image data");
        return new Image(b);
    }

    private static BitmapFactory.Options options() {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inPreferredConfig = Bitmap.Config.ARGB_8888;
        o.inScaled = false;
        return o;
    }

    public int getWidth() { return hostBitmap.getWidth(); }

    public int getHeight() { return hostBitmap.getHeight(); }
}
