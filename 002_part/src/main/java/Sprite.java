import com.talrator.game.MidpHost;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
    public static Hashtable imageCache = new Hashtable();
    
    private int frameX, frameY, width, height, offsetX, offsetY;
    private boolean clipped = false;
    public Image image;
    public int flipMode;

    public Sprite(Sprite source, int flip)
    {
        image = source.image;
        width = source.width;
        height = source.height;
        offsetX = source.offsetX;
        offsetY = source.offsetY;
        frameX = source.frameX;
        frameY = source.frameY;
        clipped = source.clipped;
        flipMode = flip;
    }
    public Sprite(String id) throws Exception
    {
        // The key is id plus "1", so this shares a cache entry with Sprite(id, 1). Both load
        // /pic/id.png; "hero" gives key "hero1".
        String imageKey = id + 1;
        image = (Image) imageCache.get(imageKey);
        if (image == null)
        {
            try
            {
                image = Image.createImage("/pic/" + id + ".png");
                imageCache.put(imageKey, image);
            }
            catch (Exception e)
            {
                System.out.println("b No pic /pic/" + id + ".png");
            }
        }

        width = (short) image.getWidth();
        height =(short) image.getHeight();
        clipped = false;

    }
    public Sprite(String id, int trans) throws Exception
    {
        // Each trans value gets its own entry. Any trans other than 1 tries /pic/T<id>.png first.
        String imageKey = id + trans;
        image = (Image) imageCache.get(imageKey);
        if (image == null)
        {
            try
            {
                byte[] temp = null;
                try
                {
                    if (trans == 1)
                    {
                        temp = readResource("/pic/" + id + ".png", null);
                    }
                    else
                    {
                        temp = readResource("/pic/T" + id + ".png", null);
                    }
                }
                catch (Exception e)
                {
                    // If the T-prefixed resource cannot be read, the plain picture is read and
                    // cached under this trans key.
                    temp = readResource("/pic/" + id + ".png", null);
                }
                
                try {
                    image = Image.createImage(temp, 0, temp.length);

                } catch (Exception e) {
                }

                imageCache.put(imageKey, image);
            }
            catch (Exception e)
            {
            }
        }

        width = (short) image.getWidth();
        height = (short) image.getHeight();
        clipped = false;

        width = image.getWidth();
        height = image.getHeight();
    }
    private byte[] readResource(String str, InputStream in)
    throws IOException
{
    
    // count the bytes first, then reopen the resource and read it fully
    InputStream degDataInput = this.getClass().getResourceAsStream(str);
    // The resource length is not known up front, so the bytes are counted first. The second open
    // starts again from byte 0 for the real read.
    int len = 0;
    while (degDataInput.read() != -1) {
        len++;
    }
        degDataInput = this.getClass().getResourceAsStream(str);

    byte[] temp = new byte[len];
    MidpHost.readFully(degDataInput, temp);
    degDataInput.close();
    System.gc();
    return temp;
}
    
    public Sprite(Sprite source, int x, int y, int width, int height)
    {
        
        this.image = source.image;
        this.width = width;
        this.height = height;
        // x and y pick a cell in a grid of width by height frames. With x=2 and width=16, frameX =
        // source.frameX + 32.
        this.frameX = source.frameX + x * width;
        this.frameY = source.frameY + y * height;
        clipped = true;
    }

    public final void setAnchor(int anchor, int refX, int refY)
    {
        // Clipped sprites keep no anchor offset; drawAnchored applies the anchor on every draw.
        if (clipped)
        {
            return;
        }
        // 0x0D keeps the horizontal bits (HCENTER, LEFT, RIGHT), and 0x32 keeps the vertical bits
        // (VCENTER, TOP, BOTTOM).
        int pposition = anchor & 0x0D;
        int upposition = anchor & 0x32;

        // flipMode 1 mirrors horizontally, so LEFT and RIGHT anchors swap.
        if (flipMode == 1)
        {
            if ((pposition & Graphics.LEFT) != 0)
            {
                pposition = Graphics.RIGHT;
            }
            else if ((pposition & Graphics.RIGHT) != 0)
            {
                pposition = Graphics.LEFT;
            }
        }
        else if (flipMode == 2)
        {
            if ((upposition & Graphics.TOP) != 0)
            {
                pposition = Graphics.BOTTOM;
            }
            else if ((pposition & Graphics.BOTTOM) != 0)
            {
                pposition = Graphics.TOP;
            }
        }
        
        anchor = pposition | upposition;


        // LEFT and TOP leave the earlier offset unchanged. With refX=40 and width=16, RIGHT gives
        // 24 and HCENTER gives 12.
        if ((anchor & Graphics.RIGHT) != 0)
        {
            offsetX = refX - width;
        }
        else if ((anchor & Graphics.HCENTER) != 0)
        {
            offsetX = (refX - width) >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0)
        {
            offsetY = refY - height;
        }
        else if ((anchor & Graphics.VCENTER) != 0)
        {
            offsetY = (refY - height) >> 1;
        }
    }

    public final void move(int dx, int dy)
    {
        offsetX += dx;
        offsetY += dy;
    }

    public final int getWidth()
    {
        return width;
    }

    public final int getHeight()
    {
        return height;
    }
    public final void draw(Graphics g, int x, int y)
    {
        drawAnchored(g, x, y, Graphics.LEFT | Graphics.TOP);
    }

    public final void drawAnchored(Graphics g, int x, int y, int anchor)
    {
        if (!clipped)
        {
            if (image != null)
            {
                g.drawImage(image, x + offsetX, y + offsetY, anchor);
            }
            return;
        }

        if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= width;
        }
        else if ((anchor & Graphics.HCENTER) != 0)
        {
            x -= width >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= height;
        }
        else if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= height >> 1;
        }
        // clipRect only narrows the clip, so the caller's clip is saved here and restored after
        // drawing.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        x += offsetX;
        y += offsetY;
        g.clipRect(x, y, width, height);
        if (image != null)
        {
            // The whole image is shifted back by the frame origin, so only the chosen cell falls
            // inside the clip.
            g.drawImage(image, x - frameX, y - frameY, 0);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
