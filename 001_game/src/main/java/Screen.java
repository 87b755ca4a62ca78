/*
 * Base screen plus shared text and math helpers. Instances read the canvas size; update, onKey,
 * render and init have empty bodies here. The static side keeps the loaded string table, expands
 * key-name placeholders in it, and wraps text to a pixel width. loadStrings must run before
 * getText, and canvas must be set before any Screen is built or any %K placeholder is expanded.
 * initSineTable fills a separate full-circle table that sineAt reads.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Screen {
    public int width;
    public int height;
    public int centerX;
    public int centerY;
    /**
     * Shared by every Screen and by the text helpers, which ask it for key names.
     */
    public static GameCanvas canvas;
    public static String[] strings;
    public static short[] fullSineTable = null;
    /**
     * initSineTable sizes fullSineTable from this and derives the half and quarter counts from it.
     */
    public static int angleCount = 360;
    public static int halfAngleCount = 0;
    public static int quarterAngleCount = 0; 
    
    public Screen() {
        width = canvas.getWidth();
        height = canvas.getHeight();
        centerX = width >> 1;
        centerY = height >> 1;
    }
    
    /**
     * Returns the end of the segment that begins at start. A wide character stands alone.
     * Otherwise the segment runs through the next space or stops before a wide character. From 0
     * in "ab cd" it returns 3. At the end of s, as for an empty text, it returns start.
     */
    private static int nextBreak(String s, int start) {
        if (start == s.length()) return start;
        if (isWideChar(s.charAt(start))) {
           return start + 1;
        } else {
            int end;
            // The loop repeats only while the space found is at index 0. That happens only when
            // start is 0 and s opens with a space; start then moves to 1 and the search goes on
            // from there.
            for(; (end = s.indexOf(32, start)) == 0; start++);
            
            // end includes the space itself; with no space left, the segment runs to the end of s.
            if (end == -1)  
              end = s.length();
            else 
              end++;
            // start was already checked above, so the scan for a wide character begins one past
            // it.
            start++;
            for(; start < end; start++) {
              if (isWideChar(s.charAt(start))) return start;
            }
            return end;
        }
    }
    
    /**
     * Replaces only the first %U of text id with arg.
     */
    public static String formatWithArg(int id, String arg) {
        String s = getPlainText(id);
        s = replaceAll(s, "%U", arg, false);
        return s;
    }
    
    /**
     * With flag set, %K5, %K0, %K7 and %K9 become the names of key codes 16, 32, 256 and 512, with
     * %K5 wrapped in text 20. %KM becomes text 17 filled with the names of codes 1, 2, 4 and 8,
     * then '/', then text 18. An id past the table gives "?: " and the id, for example "?: 99".
     */
    public static String getText(int id, boolean flag) {
        if (id < strings.length) {
            String s1 = strings[id];
            if (flag) {
                s1 = replaceAll(s1, "%K5", formatWithArg(20, canvas.keyNameOf(16)), true);
                s1 = replaceAll(s1, "%K0", canvas.keyNameOf(32), true);
                s1 = replaceAll(s1, "%K7", canvas.keyNameOf(256), true);
                s1 = replaceAll(s1, "%K9", canvas.keyNameOf(512), true);
                if (s1.indexOf("%KM") != -1) {
                    StringBuffer stringbuffer = new StringBuffer();
                   String s3 = formatWithArgs(17, new String[] { canvas.keyNameOf(1), canvas.keyNameOf(2), canvas.keyNameOf(4), canvas.keyNameOf(8)});
                    stringbuffer.append(s3);
                    // The slash is added only when text 17 expanded to something.
                    if (stringbuffer.length() > 0) stringbuffer.append('/');
                    s3 = getPlainText(18);
                    stringbuffer.append(s3);
                    s1 = replaceAll(s1, "%KM", stringbuffer.toString(), true);
                }
            }
            return s1;
        } else
          return (new StringBuffer()).append("?: ").append(id).toString();
    }
    
    /**
     * Each argument replaces the first %U still left, so arguments fill placeholders in order: "%U
     * or %U" with {"a", "b"} gives "a or b". Extra arguments change nothing, and unfilled
     * placeholders stay.
     */
    public static String formatWithArgs(int id, String[] args) {
        String s = new String(getPlainText(id));
        for(int i = 0; i < args.length; i++) s = replaceAll(s, "%U", args[i], false);
        
        return s;
    }
    
    /**
     * all false stops after the first match; otherwise each pass rebuilds s and searches again
     * from index 0.
     */
    public static String replaceAll(String s, String target, String replacement, boolean all) {
        for(;;) {
           int i = s.indexOf(target);
            if (i == -1) break;
            
            s = (new StringBuffer()).append(s.substring(0, i)).append(replacement).append(s.substring(i + target.length())).toString();
            if (!all) break;
           }
        return s;
    }
    
    /**
     * Segments from nextBreak are added while the trimmed text from the line start still fits
     * maxWidth. A newline ends the line and is consumed. An empty s gives one empty line.
     */
    public static String[] wrapText(String s, int maxWidth, Font font) {
        Vector lines = new Vector();
        int length = s.length();
        int index = 0;
        String currentLine = null;
        
        do {
            int newlineIndex = s.indexOf('\n', index);
            
            int breakIndex = index;
            while (true) {
                int segmentEnd = nextBreak(s, breakIndex);
                if (newlineIndex > -1 && newlineIndex < segmentEnd)
                    segmentEnd = newlineIndex;
                
                String trimmedLine = s.substring(index, segmentEnd).trim();
                wholeSegment: {
                    // On overflow the line ends at breakIndex, the end of the last segment that
                    // fitted. If the first word alone overflows, it is cut at its longest fitting
                    // prefix. A word with no fitting prefix of one character or more is kept
                    // whole.
                    if (font.stringWidth(trimmedLine) > maxWidth) {
                        if (breakIndex == index) {
                            // a single word is too wide: cut it at the longest prefix that fits
                            int j = trimmedLine.length() - 1;
                            while (true) {
                                if (j <= 0) break wholeSegment;
                                currentLine = trimmedLine.substring(0, j);
                                if (font.stringWidth(currentLine) <= maxWidth) {
                                    breakIndex += j;
                                    break;
                                }
                                j--;
                            }
                        }
                        index = breakIndex;
                        break;
                    }
                    // segmentEnd++ makes the next line start after the newline.
                    if (segmentEnd == newlineIndex) segmentEnd++;
                    else if (segmentEnd < length) {
                        // It fits and more text follows, so the line extends to the next segment.
                        breakIndex = segmentEnd;
                        currentLine = trimmedLine;
                        continue;
                    }
                }
                index = segmentEnd;
                currentLine = trimmedLine;
                break;
            }
            lines.addElement(currentLine);
        } while (index < length);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
    
     public static String getPlainText(int id) {
        return getText(id, false);
    }
    
    public void update() {
    }
    
    public void onKey(int key) {
    }
    
    public void render(Graphics g) {
    }
    
    public void init() throws Exception {
    }
      
     /**
      * Needs initSineTable first and an angle of 0 or more, since % keeps the sign of angle.
      */
     public static short sineAt(int angle) {
        int index = angle % 360;
        return fullSineTable[index];
     }
    
    /**
     * Replaces the shared table with a new StringLoader's strings and returns how many there are.
     */
    public static int loadStrings() throws Exception {
        strings = (new StringLoader()).strings;
        return strings.length;
    }
    
    /**
     * True for U+2E80 up to U+AC00, U+F900 up to U+FB00 and U+FF00 up to U+FFE0, each exclusive at
     * the top. nextBreak gives any such character a segment of its own.
     */
    private static boolean isWideChar(int ch) {
       return (ch >= '\u2E80' && ch < '\uAC00') || (ch >= '\uF900' && ch < '\uFB00') || (ch >= '\uFF00' && ch < '\uFFE0');
    }
    
    /**
     * Builds the table by a running recurrence instead of calling a sine function. With 360
     * entries, step is 57 and errorStep starts at 58368. The first entries come out 0, 17, 35, 53,
     * as error grows by 1024, then 1023, then 1023.
     */
    public static void initSineTable() {
        halfAngleCount = angleCount >> 1;
        quarterAngleCount = halfAngleCount >> 1;
        fullSineTable = new short[angleCount];
       int step = (10000 * angleCount / 2) / 31415;
        int error = 0;
        int errorStep = step * 1024;
        
        for(int i = 0; i < angleCount; i++) {
            int value = error / step;
            fullSineTable[i] = (short) value;
            errorStep -= value;
            error += errorStep / step;
        }
        
        // These two fixed indices override what the recurrence gave there and need angleCount
        // above 270.
        fullSineTable[180] = 0;
        fullSineTable[270] = -1024;
    }
}
