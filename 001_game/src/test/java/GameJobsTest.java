/*
 * Checks the game's main jobs end to end on the Robolectric host. Most tests launch MainActivity
 * through GameDriver, drive it with keys, touches or actions run inside a tick, and then read the
 * game's static state (Screen.canvas, ScreenPanel.game and the GameCanvas sound fields) to see the
 * result. The @After hook ends the game's threads so the next launch starts clean. The wrapping
 * and dial tests call static helpers directly. The key-state test uses a GameCanvas made without
 * its constructor, so no game thread runs.
 */
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.talrator.game.MidpHost;
import com.talrator.game.MidpTestRunner;


import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.*;

/** The game's jobs through MainActivity: start-up to the main menu, keypad taps, text wrapping, key state. */
@RunWith(MidpTestRunner.class)
public class GameJobsTest {
    /**
     * Runs after each test, failed ones included, so one test's game loop and host event thread
     * never keep ticking into the next.
     */
    @After
    public void stop() throws Exception {
        GameDriver.stop();
    }

    @Test
    public void leftSoftKeyAnswersSoundAndReachesMainMenuWithMusic() throws Exception {
        // Cleared first, so the assertion below proves that start()'s MENU press, its left soft
        // key, turned sound on rather than finding it already on.
        GameCanvas.soundEnabled[0] = false;
        GameDriver.start();
        assertTrue("answered yes", GameCanvas.soundEnabled[0]);
        // start() waits for the menu panel, so type 0 here is that panel. The host's current
        // displayable must also be the game canvas, with no error text set.
        assertEquals(0, ((ScreenPanel) Screen.canvas.currentScreen).type);
        assertSame(Screen.canvas, MidpHost.get().getCurrent());
        assertNull(MidpHost.get().getErrorText());
        // A yes answer leaves sound 0 active with a loop count of 0, which the messages read as
        // the main theme looping.
        assertEquals("main theme", 0, GameCanvas.activeSoundIndex);
        assertEquals("looping", 0, GameCanvas.activeSoundLoops);
    }

    @Test
    public void tapOnKeypadLeftSoftKeyAnswersSoundQuestion() throws Exception {
        // launch() stops at the unanswered sound question, so the tap below is what answers it.
        GameDriver.launch();
        GameCanvas.soundEnabled[0] = false;
        MidpHost host = MidpHost.get();
        Object keypad = host.getKeypad();
        RectF key = null;
        // Reads the keypad's private button list by reflection and keeps the rect of the button
        // with key code -6; if several match, the last one wins.
        for (Object b : (Object[]) GameDriver.field(keypad.getClass(), "buttons").get(keypad)) {
            if (GameDriver.field(b.getClass(), "keyCode").getInt(b) == -6) key = (RectF) GameDriver.field(b.getClass(), "rect").get(b);
        }
        // The button must lie in the left half of the 480-wide surface, below the game rectangle
        // and within the 800-high screen.
        assertTrue("left soft key in the bottom bar", key != null && key.left >= 0 && key.right < 240
                && key.top > host.getGameRect().bottom && key.bottom <= 800);
        long t = SystemClock.uptimeMillis();
        // The down event must be reported as handled, and the wait needs both the intro leaving
        // state 0 and sound on, since the tap answers yes.
        assertTrue(GameDriver.view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, key.centerX(), key.centerY(), 0)));
        GameDriver.waitFor(() -> Screen.canvas.introScreen.state != 0 && GameCanvas.soundEnabled[0]);
        // The up event comes only after the answer, so the key stays held while the intro paints,
        // as in start().
        GameDriver.view.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, key.centerX(), key.centerY(), 0));
        assertNull(host.getErrorText());
    }

    @Test
    public void lineThatATickPrintsStartsNoPaint() throws Exception {
        GameDriver.start();
        // paintCount is private to MidpHost. Its change across the action counts the screen paints
        // made while the tick is still running.
        java.lang.reflect.Field paints = GameDriver.field(MidpHost.class, "paintCount");
        int[] painted = new int[1];
        // The action runs inside a tick, so the printed line and the 300 ms sleep both fall before
        // the tick ends.
        GameDriver.run(() -> {
            int before = paints.getInt(MidpHost.get());
            System.out.println("a line printed in the middle of a tick");
            Thread.sleep(300);
            painted[0] = paints.getInt(MidpHost.get()) - before;
        });
        assertEquals("the game's screen is painted only after the tick", 0, painted[0]);
    }

    @Test
    public void wrapTextLinesFitTheWidth() {
        Font f = GameCanvas.boldFont;
        // Six copies of an unspaced Chinese sentence and six of an English one are wrapped to 150
        // px. Each must give more than three lines, every one non-empty and at most 150 px wide.
        StringBuilder zh = new StringBuilder(), en = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            zh.append("亚瑟王率领骑士们守护王国，击退来犯的敌军。");
            en.append("The knights of the round table ride out at dawn. ");
        }
        for (String s : new String[] {zh.toString(), en.toString().trim()}) {
            String[] lines = Screen.wrapText(s, 150, f);
            assertTrue(lines.length > 3);
            StringBuilder joined = new StringBuilder();
            for (String l : lines) {
                assertTrue(l + " is " + f.stringWidth(l), l.length() > 0 && f.stringWidth(l) <= 150);
                joined.append(l);
            }
            // With spaces removed, the joined lines must equal the input, so only the spaces at
            // breaks may be dropped.
            assertEquals(s.replace(" ", ""), joined.toString().replace(" ", ""));
        }
        assertArrayEquals("a blank text is one empty line", new String[] {""}, Screen.wrapText("", 150, f));
    }

    @Test
    public void introDialStaysInsideItsBox() {
        // A fresh ARGB_8888 bitmap starts with every pixel at 0, so any non-zero pixel is one the
        // dial drew.
        Bitmap bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        DialDrawer.drawDial(new Graphics(new Canvas(bmp), bmp), 40, 50, 40, 40, 30, 0xFFFFFF);
        int inside = 0, outside = 0;
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 100; x++) {
                if (bmp.getPixel(x, y) == 0) continue;
                // The inclusive bounds 40..80 and 50..90 are the box the test expects the dial to
                // stay in.
                if (x >= 40 && x <= 80 && y >= 50 && y <= 90) inside++;
                else outside++;
            }
        }
        assertTrue(inside + " pixels inside, " + outside + " outside", inside > 0 && outside == 0);
    }

    @Test
    public void pressIsReportedOnceWhileHeldLastsUntilRelease() throws Exception {
        // With no game thread running, the key calls below act on the canvas's key state directly
        // and at once.
        GameCanvas c = GameDriver.bareCanvas();
        // paused is static, so a value left by an earlier test would otherwise carry over into
        // this one.
        GameCanvas.paused = false;
        // The consumeKey calls show -5 setting action bit 16 and '0' setting bit 32. A consumed
        // press clears only its own bit, while the held state lasts until release.
        c.keyPressed(-5); // FIRE
        c.keyPressed('0');
        assertTrue(c.consumeKey(16));
        assertFalse("a press is reported once", c.consumeKey(16));
        assertTrue("still held", c.isHeld(16));
        assertTrue("other presses stay", c.consumeKey(32));
        c.keyReleased(-5);
        assertFalse(c.isHeld(16));
        // Pressing and releasing before any poll clears the held bit, but the press is kept, so
        // consumeKey still returns true for bit 1.
        c.keyPressed(-1); // UP, released before anyone polls
        c.keyReleased(-1);
        assertFalse(c.isHeld(1));
        assertTrue("a quick tap is still seen", c.consumeKey(1));
    }
}
