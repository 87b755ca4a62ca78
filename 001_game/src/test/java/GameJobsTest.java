import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.talrator.game.GameSurfaceView;
import com.talrator.game.MainActivity;
import com.talrator.game.MidpHost;
import com.talrator.game.MidpTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static org.junit.Assert.*;

/** The game's jobs through MainActivity: start-up to the main menu, keypad taps, text wrapping, key state. */
@RunWith(MidpTestRunner.class)
public class GameJobsTest {
    private MainActivity activity;
    private GameSurfaceView view;
    private MidpHost host;

    /** Starts the app on a fresh host with a 480x800 surface and waits for the sound question. */
    private void launch() throws Exception {
        field(MidpHost.class, "instance").set(null, null); // the host is a static singleton
        GameCanvas.paused = false;
        GameCanvas.activeSound = null;
        GameCanvas.activeSoundIndex = GameCanvas.pendingSoundIndex = -1;
        Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {SurfaceHolder.class},
                (p, m, a) -> m.getName().equals("lockCanvas") ? new Canvas(screen) : null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = (GameSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        view.surfaceChanged(holder, 0, 480, 800);
        host = MidpHost.get();
        await("sound question", () -> canvas() != null && canvas().introScreen != null && canvas().introScreen.state == 0);
        GameCanvas.soundEnabled[0] = false;
    }

    /** Ends the game loop (which ends the host's event thread) so the next test starts clean. */
    @After
    public void stop() throws Exception {
        if (host == null) return;
        long end = System.currentTimeMillis() + 15000;
        while ((Boolean) field(MidpHost.class, "running").get(host) && System.currentTimeMillis() < end) {
            GameCanvas c = canvas();
            if (c != null) { c.stopRunning(); c.gameState = 6; }
            Thread.sleep(50);
        }
        host.onDestroy();
    }

    @Test
    public void leftSoftKeyAnswersSoundAndReachesMainMenuWithMusic() throws Exception {
        launch();
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        await("answered yes (sound on)", () -> canvas().introScreen.state != 0 && GameCanvas.soundEnabled[0]);
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        await("main menu", () -> canvas().currentScreen instanceof ScreenPanel && ((ScreenPanel) canvas().currentScreen).type == 0);
        assertSame(canvas(), host.getCurrent());
        assertNull(host.getErrorText());
        assertEquals("main theme", 0, GameCanvas.activeSoundIndex);
        assertEquals("looping", 0, GameCanvas.activeSoundArg);
    }

    @Test
    public void tapOnKeypadLeftSoftKeyAnswersSoundQuestion() throws Exception {
        launch();
        Object keypad = host.getKeypad();
        RectF key = null;
        for (Object b : (Object[]) field(keypad.getClass(), "buttons").get(keypad)) {
            if (field(b.getClass(), "keyCode").getInt(b) == -6) key = (RectF) field(b.getClass(), "rect").get(b);
        }
        assertTrue("left soft key in the bottom bar", key != null && key.left >= 0 && key.right < 240
                && key.top > host.getGameRect().bottom && key.bottom <= 800);
        long t = SystemClock.uptimeMillis();
        assertTrue(view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, key.centerX(), key.centerY(), 0)));
        await("tap answered yes (sound on)", () -> canvas().introScreen.state != 0 && GameCanvas.soundEnabled[0]);
        view.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, key.centerX(), key.centerY(), 0));
        assertNull(host.getErrorText());
    }

    @Test
    public void wrapTextLinesFitTheWidth() {
        Font f = GameCanvas.boldFont;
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
            assertEquals(s.replace(" ", ""), joined.toString().replace(" ", ""));
        }
    }

    @Test
    public void pressIsReportedOnceWhileHeldLastsUntilRelease() throws Exception {
        Field u = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        u.setAccessible(true);
        // A canvas without its constructor, which would start the game's threads.
        GameCanvas c = (GameCanvas) ((sun.misc.Unsafe) u.get(null)).allocateInstance(GameCanvas.class);
        GameCanvas.paused = false;
        c.keyPressed(-5); // FIRE
        c.keyPressed('0');
        assertTrue(c.isPressed(16));
        assertFalse("a press is reported once", c.isPressed(16));
        assertTrue("still held", c.isHeld(16));
        assertTrue("other presses stay", c.isPressed(32));
        c.keyReleased(-5);
        assertFalse(c.isHeld(16));
        c.keyPressed(-1); // UP, released before anyone polls
        c.keyReleased(-1);
        assertFalse(c.isHeld(1));
        assertTrue("a quick tap is still seen", c.isPressed(1));
    }

    private GameCanvas canvas() {
        Object d = MidpHost.get().getCurrent();
        return d instanceof GameCanvas ? (GameCanvas) d : null;
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void await(String what, BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            assertTrue("no " + what + "; host error: " + MidpHost.get().getErrorText(), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
