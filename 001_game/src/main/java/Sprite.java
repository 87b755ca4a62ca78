/*
 * Draws PNG images from /pic/, either whole or as a clipped cell of a larger sheet. Images are
 * shared through a static cache keyed by file name plus variant, so sprites built from the same
 * name and variant reuse one Image. A plain sprite draws its whole image shifted by an offset that
 * move and setAnchor change. A frame sprite keeps the sheet image, clips to its own cell, and
 * shifts the image so that cell lands at the draw point.
 */
import com.talrator.game.MidpHost;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    private int offsetX;
    private int offsetY;
    private int width;
    private int height;
    private int frameY;
    private int frameX;
    public Image image;
    private boolean clipped;
    /**
     * Used only by setAnchor: 1 swaps left and right anchors, 2 swaps top and bottom.
     */
    public int flipMode;
    
    public static Hashtable imageCache = new Hashtable();
    
    public Sprite(String imageFileName) throws Exception {
        clipped = false;
        // imageFileName + 1 gives the same key as the variant constructor with variant 1, for
        // example "hero1", so both share cached images.
        String imageKey = imageFileName + 1;
        image = (Image)imageCache.get(imageKey);
        if (image == null) {
             
            try {
                image = Image.createImage("/pic/" + imageFileName + ".png");
                imageCache.put(imageKey, image);
            } catch (Exception e) {
                System.out.println("b No pic /pic/"+ imageFileName +".png");
                throw e;
            }
        }
        width = image.getWidth();
        height = image.getHeight();
        clipped = false;
    }
    
    /**
     * Variant 1 loads /pic/<name>.png. Any other variant first tries the name with a T prefix and
     * falls back to the plain file if reading that fails. The result is cached under name plus
     * variant.
     */
    public Sprite(String imageFileName, int variant) throws Exception {
        clipped = false;
        String imageKey = imageFileName + variant;
        image = (Image)imageCache.get(imageKey);
        
        if (image == null) {
            try {
                byte[] imageBytes;
                
                try {
                    String resourcePath;
                    if (variant == 1) {
                        resourcePath = "/pic/" + imageFileName + ".png";
                    }
                    else {
                         resourcePath = "/pic/" + "T" + imageFileName + ".png";
                    }
                    imageBytes = readResource(resourcePath);
                } catch (Exception e) {
                    imageBytes = readResource("/pic/" + imageFileName + ".png");
                }
                image = Image.createImage(imageBytes, 0, imageBytes.length);
                imageCache.put(imageKey, image);
            } catch (Exception e) {
                // nothing is cached when the image could not be loaded
                throw e;
            }
        }
        width = image.getWidth();
        height = image.getHeight();
        clipped = false;
    }
    
    /**
     * Shares the source's image and geometry; only flipMode differs.
     */
    public Sprite(Sprite source, int flipMode) {
        image = source.image;
        width = source.width;
        height = source.height;
        offsetX = source.offsetX;
        offsetY = source.offsetY;
        frameX = source.frameX;
        frameY = source.frameY;
        clipped = source.clipped;
        this.flipMode = flipMode;
    }
    
    /**
     * frameX and frameY are cell indices. With clipW 16, clipH 16, frameX 2 and frameY 1, the cell
     * starts 32, 16 past the source's own cell origin. Offsets and flipMode start at 0 here.
     */
    public Sprite(Sprite source, int frameX, int frameY, int clipW, int clipH) {
        image = source.image;
        width = clipW;
        height = clipH;
        this.frameX = source.frameX + frameX * clipW;
        this.frameY = source.frameY + frameY * clipH;
        clipped = true;
    }
    
    /**
     * Reads the resource twice: the first pass only counts bytes to size the buffer, and the
     * second fills it with readFully.
     */
    private byte[] readResource(String path) throws IOException {
        InputStream inputStream = getClass().getResourceAsStream(path);
        int size = 0;
        
        while (inputStream.read() != -1) size++;
        inputStream.close();
          inputStream = getClass().getResourceAsStream(path);
            
        byte[] buffer = new byte[size];
        try {
            MidpHost.readFully(inputStream, buffer);
        } finally {
            inputStream.close();
        }
        System.gc();
        
        return buffer;
    }
    
    public final int getWidth() {
        return width;
    }
    
    public final void move(int deltaX, int deltaY) {
        offsetX += deltaX;
        offsetY += deltaY;
    }
    
    /**
     * Does nothing for frame sprites. RIGHT sets offsetX to containerWidth - width and HCENTER to
     * half of that, because >> binds looser than minus: a 100-wide container and 40-wide image
     * give 30. BOTTOM and VCENTER work the same way vertically. LEFT and TOP leave the existing
     * offset untouched.
     */
    public final void setAnchor(int anchor, int containerWidth, int containerHeight) {
        if (clipped) return;
        int horizontalAnchor = anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT);
        int verticalAnchor = anchor & (Graphics.VCENTER | Graphics.TOP | Graphics.BOTTOM);
        
        if (flipMode == 1) {
            int oldHorizontal = horizontalAnchor;
            // In Graphics, 4 is LEFT and 8 is RIGHT.
            if ((oldHorizontal & 4) != 0) horizontalAnchor = 8;
            else if ((oldHorizontal & 8) != 0) horizontalAnchor = 4;
        } else if (flipMode == 2) {
            int oldVertical = verticalAnchor;
            // In Graphics, 16 is TOP and 32 is BOTTOM.
            if ((oldVertical & 16) != 0) verticalAnchor = 32;
            else if ((oldVertical & 32) != 0) verticalAnchor = 16;
        }
        
        anchor = verticalAnchor | horizontalAnchor;
        
        if ((anchor & 8) != 0) offsetX = containerWidth - width;
        else if ((anchor & 1) != 0) offsetX = containerWidth - width >> 1;
        if ((anchor & 32) != 0) offsetY = containerHeight - height;
        else if ((anchor & 2) != 0) offsetY = containerHeight - height >> 1;
    }
    
    public final void draw(Graphics g, int x, int y) {
        // 20 is TOP | LEFT.
        drawAnchored(g, x, y, 20);
    }
    
    /**
     * A plain sprite passes anchor on to drawImage. A frame sprite resolves the anchor itself
     * against its cell size, then draws the whole sheet shifted by frameX, frameY with anchor 0,
     * which drawImage reads as TOP | LEFT.
     */
    public final void drawAnchored(Graphics g, int x, int y, int anchor) {
        if (!clipped) {
            if (image != null) g.drawImage(image, x + offsetX, y + offsetY, anchor);
            
            return;
        }
        
        if ((anchor & 8) != 0) x -= width;
        else if ((anchor & 1) != 0) x -= width >> 1;
        
        if ((anchor & 32) != 0) y -= height;
        else if ((anchor & 2) != 0) y -= height >> 1;
        
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();
        
        int drawX = x + offsetX;
        int drawY = y + offsetY;
        
        // clipRect intersects with the current clip, so the saved clip is restored afterwards.
        g.clipRect(drawX, drawY, width, height);
        if (image != null) g.drawImage(image, drawX - frameX, drawY - frameY, 0);
        
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }
    
    public final int getHeight() {
        return height;
    }
}
