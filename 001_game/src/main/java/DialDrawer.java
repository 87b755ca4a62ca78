/*
 * Draws a circular dial ornament with MIDP Graphics using integer trigonometry. sine and cosine
 * read a quarter-wave table, and every product with them is shifted right by 14. drawDial centres
 * everything on the box it is given and works inward: an outer circle, a ring of four arcs bridged
 * by small half-circles, a six-pointed star, four small circles, then a needle shape. Each layer's
 * radius is derived from the one before. The angle argument turns the rings by angle degrees and
 * the needle by twice that.
 */
import javax.microedition.lcdui.Graphics;

public final class DialDrawer {
    /**
     * Quarter-wave table of 91 entries for whole degrees 0 to 90. The entry at 90 is 16384, which
     * is 1 << 14, so a lookup times a length, shifted right by 14, scales that length by the sine.
     */
    public static final short[] sineTable = {0, 286, 571, 858, 1143, 1428, 1712, 1997, 2280, 2562, 2844, 3126, 3406, 3684, 3963, 4240, 4515, 4790, 5062, 5332, 5603, 5872, 6137, 6401, 6663, 6923, 7182, 7438, 7692, 7942, 8192, 8437, 8681, 8922, 9161, 9397, 9630, 9859, 10085, 10310, 10531, 10749, 10962, 11173, 11381, 11585, 11785, 11983, 12174, 12365, 12550, 12732, 12910, 13084, 13254, 13421, 13582, 13741, 13893, 14044, 14188, 14329, 14465, 14598, 14725, 14848, 14966, 15081, 15191, 15296, 15396, 15491, 15582, 15668, 15748, 15825, 15897, 15964, 16025, 16082, 16134, 16182, 16223, 16261, 16293, 16321, 16344, 16361, 16374, 16380, 16384};
    
    public DialDrawer() {
    }

    private static int min(int a, int b) {
        return a > b ? b : a;
    }
    
    /**
     * Folds any degree value into 0..360 and then into the first quadrant: 100 reads
     * sineTable[80], 200 reads -sineTable[20], 300 reads -sineTable[60]. A negative index such as
     * -30 becomes 330 first. 360 itself reaches the last branch and reads -sineTable[0], which is
     * 0.
     */
    private static short sine(int index) {
        short result = 0;
        int indexOperation;
        if (index > 360) indexOperation = index % 360;
        else indexOperation = index < 0 ? 360-((-index) % 360) : index;
        
        if (indexOperation < 180) {
          if (indexOperation < 90)
            result = sineTable[indexOperation];
          else result = sineTable[180-indexOperation];
        } else {
          if (indexOperation < 270)
            result = (short)(-sineTable[indexOperation - 180]);
          else result = (short)(-sineTable[360-indexOperation]);
        }
        
        return result;
    }

    /**
     * Turns a centre and radius into the bounding square Graphics.drawArc expects; r<<1 is the
     * diameter. Angles are degrees counter-clockwise from three o'clock, as drawArc defines them.
     */
    private static void drawArc(Graphics g, int x, int y, int r,  int start, int offset) {
        g.drawArc(x-r, y-r, r<<1, r<<1, start, offset);
    }
    
    /**
     * The dial uses the smaller side of the box. A 100 by 80 box gives a centre 50, 40 in from x,
     * y and an outer radius of 40.
     */
    public static void drawDial(Graphics g, int x, int y, int width, int height, int angle, int color) {
        int angleOperation = angle;
        int ox = x + (width >> 1);
        int oy = y + (height >> 1);
        int radius = min(width, height) >> 1;
        g.setColor(color);
        drawArc(g, ox, oy, radius, 0, 360);
        // The arc ring sits 5 pixels inside the outer circle.
        radius -= 5;
        int radiusOperation = radius;
        // r is half the chord across a 20-degree arc of the ring, the gap each 70-degree arc
        // leaves before the next starts 90 degrees on. With radiusOperation 35 it is 35 * 2844 >>
        // 14 = 6.
        int r = (radiusOperation * sine(10)) >> 14;
        
        int arcAngle = 180 - angleOperation - 10;
        int t = 0;
        
        // Arcs start at t - angle and run 70 degrees counter-clockwise, leaving gaps centred on
        // 80, 170, 260 and 350 minus angle. The small centres add cosine and sine to screen
        // coordinates, where y grows downward, so d lands at 360 - d counter-clockwise. With angle
        // 0 the centres fall at 350, 260, 170 and 80, one per gap, in reverse order.
        for (int i = 0; i < 4; i++) {
            drawArc(g, ox, oy, radiusOperation, t - angleOperation, 70);
            int d = t + angleOperation + 10;
            int xx = ((radiusOperation * cosine(d)) >> 14) + ox;
            int yy = ((radiusOperation * sine(d)) >> 14) + oy;
            // arcAngle is lowered before use, so the half-circles start at 80, 350, 260 and 170
            // minus angle, and each sweeps 180 degrees.
            arcAngle -= 90;
            drawArc(g, xx, yy, r, arcAngle, 180);
            t += 90;
        }
        
        radiusOperation = radiusOperation - (r+5);
        drawArc(g, ox, oy, radiusOperation, 0, 360);
        // From here angleOperation is the current chord start angle; after the loop it is reused
        // as the needle length.
        angleOperation = -angleOperation + 10;
        
        // Six passes of five chords. Each chord joins points 120 degrees apart, and the start
        // steps 60 degrees per chord, so chord j of pass i starts at step (j - i) mod 6. Each of
        // the star's six chords is thus drawn once at every length from radiusOperation down to
        // radiusOperation - 4.
        int i = 0;
        while (true) {
            if (i >= 6) {
                // Four circles of radius r - 5 sit inside the star, at dotAngle degrees clockwise
                // on screen. With the r = 6 example they have radius 1.
                int smallRadius = r - 5;
                radiusOperation -= smallRadius;
                for (int k = 0; k < 4; k++) {
                    int dotAngle = -angle + 45 + k * 90 + 10;
                    drawArc(g, ((cosine(dotAngle) * radiusOperation) >> 14) + ox, ((sine(dotAngle) * radiusOperation) >> 14) + oy, smallRadius, 0, 360);
                }
                r += 15;
                // angleOperation now holds the needle length: the current radius less r + 15.
                angleOperation = radiusOperation - r;
                // The needle turns twice as fast as the rings.
                int needleAngle = angle << 1;
                int tipAngle = needleAngle + 90;
                int baseX1 = ox + ((cosine(needleAngle) * 3)>>14);
                int tipX1 = ox + ((cosine(tipAngle) * angleOperation) >> 14);
                int baseY1 = oy + ((sine(needleAngle) * 3) >> 14);
                int tipY1 = oy + ((sine(tipAngle) * angleOperation) >> 14);
                int baseAngle = needleAngle + 180;
                int baseX2 = ox + ((cosine(baseAngle)*3) >> 14);
                int baseY2 = oy + ((sine(baseAngle) * 3)>>14);
                int backTipAngle = needleAngle + 270;
                int tipX2 = ox + ((cosine(backTipAngle) * angleOperation) >> 14);
                int tipY2 = oy + ((angleOperation * sine(backTipAngle))>>14);
                // Four lines join the two tips, 90 and 270 degrees from needleAngle, to base points
                // 3 pixels either side of the centre.
                g.drawLine(tipX1, tipY1, baseX1, baseY1);
                g.drawLine(tipX1, tipY1, baseX2, baseY2);
                g.drawLine(tipX2, tipY2, baseX1, baseY1);
                g.drawLine(tipX2, tipY2, baseX2, baseY2);
                int halfRadius = angleOperation >> 1;
                drawArc(g, ox, oy, angleOperation, 0, 360);
                // Arc of 270 degrees inside the needle circle, its centre nudged 5 pixels toward
                // needleAngle. Its 90-degree opening is centred on needleAngle + 180 in the
                // clockwise screen sense, the same side as the half-size circle below.
                drawArc(g, ox + ((cosine(needleAngle) * 5) >> 14), oy + ((sine(needleAngle) * 5) >> 14), angleOperation - 10, -needleAngle - 180 + 45, 270);
                // Circle of half that length, centred on the side opposite needleAngle.
                drawArc(g, ox - ((cosine(needleAngle) * halfRadius) >> 14), oy - ((halfRadius * sine(needleAngle)) >> 14), halfRadius, 0, 360);
                return;
            }
            for (int j = 0; j < 5; j++) {
                int length = radiusOperation - j;
                int chordX = ((cosine(angleOperation)*length) >> 14) + ox;
                int chordY = ((sine(angleOperation)*length) >> 14) + oy;
                int angleOperation2 = angleOperation + 120;
                g.drawLine(chordX, chordY, ((cosine(angleOperation2)* length) >> 14) + ox, ((length * sine(angleOperation2)) >> 14) + oy);
                angleOperation += 60;
            }
            i++;
        }
    }

    /**
     * Same folding as sine, but reads the table a quarter turn on: 0 gives sineTable[90] = 16384,
     * 120 gives -sineTable[30], and 300 gives sineTable[30].
     */
    private static short cosine(int index) {
        short result = (short) index;
        if (index > 360) result = (short)(index % 360);
        else if (index < 0) result = (short)(360 - ((-index) % 360));
        
        if (result < 180)
          if (result < 90) result = sineTable[90 - result];
          else result = (short)(-sineTable[result - 90]);
        else if (result < 270)
          result = (short)(-sineTable[270 - result]);
        else
          result = sineTable[result - 270];
        
        return result;
    }
}
