import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.talrator.game.GameSurfaceView;
import com.talrator.game.MainActivity;
import com.talrator.game.MidpHost;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does, on a fresh host, and drives it with keys or with actions
 * run on the game's own thread. Tests call stop() afterwards, which ends the game's threads.
 */
final class GameDriver {
    static ActivityController<MainActivity> controller;
    static MainActivity activity;
    static GameSurfaceView view;
    static SurfaceHolder holder;

    /** Builds MainActivity with a 480x800 surface and waits for the sound question. */
    static void launch() throws Exception {
        field(MidpHost.class, "instance").set(null, null);
        Screen.canvas = null;
        ScreenPanel.game = null;
        GameCanvas.paused = false;
        GameCanvas.activeSound = null;
        GameCanvas.activeSoundIndex = GameCanvas.pendingSoundIndex = -1;
        final Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        holder = (SurfaceHolder) Proxy.newProxyInstance(GameDriver.class.getClassLoader(),
                new Class[] {SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("lockCanvas") ? new Canvas(screen) : null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        show();
        waitFor(() -> Screen.canvas != null && Screen.canvas.introScreen != null && Screen.canvas.introScreen.state == 0);
    }

    /** Recreates MainActivity, as a configuration change does, and gives the new view the surface. */
    static void recreate() {
        controller.recreate();
        show();
    }

    private static void show() {
        activity = controller.get();
        view = (GameSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        view.surfaceChanged(holder, 0, 480, 800);
    }

    /** Launches, answers the sound question with the left soft key and waits for the main menu. */
    static BattleView start() throws Exception {
        launch();
        // The intro reads the held key when it paints, so the key stays down until it is answered.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        waitFor(() -> Screen.canvas.introScreen.state != 0);
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        // The menu drops the keys that come while it opens, so it is ready once its stage is 2.
        waitFor(() -> ScreenPanel.game != null && ScreenPanel.game.menuPanel != null
                && Screen.canvas.currentScreen == ScreenPanel.game.menuPanel && ScreenPanel.game.menuPanel.stage == 2);
        return ScreenPanel.game;
    }

    /** Ends the game loop, which ends the host's event thread, so the next test starts clean. */
    static void stop() throws Exception {
        MidpHost host = MidpHost.get();
        long end = System.currentTimeMillis() + 15000;
        while ((Boolean) field(MidpHost.class, "running").get(host) && System.currentTimeMillis() < end) {
            if (Screen.canvas != null) {
                Screen.canvas.stopRunning();
                Screen.canvas.gameState = 6;
            }
            Thread.sleep(50);
        }
        host.onDestroy();
    }

    /** Presses and releases a key through MainActivity's key handlers. */
    static void key(int code) throws InterruptedException {
        activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        Thread.sleep(100);
        activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        Thread.sleep(150);
    }

    /** Runs the action on the game's own thread, between two ticks, and waits for it. */
    static void run(final Action action) throws Exception {
        final Throwable[] failure = new Throwable[1];
        final boolean[] done = new boolean[1];
        Screen.canvas.currentScreen = new Screen() {
            public void init() {
                try {
                    Screen.canvas.currentScreen = ScreenPanel.game;
                    action.run();
                } catch (Throwable e) {
                    failure[0] = e;
                }
                done[0] = true;
            }
        };
        waitFor(() -> done[0]);
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    interface Action {
        void run() throws Exception;
    }

    /** Whether the screen shown is a ScreenPanel of the type. */
    static boolean shows(int type) {
        Screen s = Screen.canvas.currentScreen;
        return s instanceof ScreenPanel && ((ScreenPanel) s).type == type;
    }

    /** Waits for a ScreenPanel of the type to be shown and returns it. */
    static ScreenPanel panel(int type) throws Exception {
        waitFor(() -> shows(type));
        return (ScreenPanel) Screen.canvas.currentScreen;
    }

    /** A GameCanvas without its constructor, which would start the game's threads. */
    static GameCanvas bareCanvas() throws Exception {
        Field u = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        u.setAccessible(true);
        return (GameCanvas) ((sun.misc.Unsafe) u.get(null)).allocateInstance(GameCanvas.class);
    }

    /** Polls the condition for up to 30 s while the game's threads run; fails if it never holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out; error: " + MidpHost.get().getErrorText(), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
