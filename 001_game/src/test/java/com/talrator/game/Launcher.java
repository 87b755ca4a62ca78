package com.talrator.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): Robolectric hosts the app, and this launcher does the host's
 * surface part. It builds MainActivity, hands GameSurfaceView a 480x800 surface that draws into a
 * bitmap, plays the steps of -Dkeys (key names such as DPAD_UP, DPAD_CENTER, MENU, BACK, STAR, 5;
 * tap:x,y; wait or wait:ms) and writes the screen as target/screens/NN-step.png after each step,
 * and the error screen's text, if any, as target/screens/error.txt.
 */
@RunWith(MidpTestRunner.class)
public class Launcher {
    @Test
    public void run() throws Exception {
        final Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // The host draws between lockCanvas and unlockCanvasAndPost; a screen is written only outside that.
        final ReentrantLock drawing = new ReentrantLock();
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {SurfaceHolder.class}, (proxy, method, args) -> {
                    if (method.getName().equals("lockCanvas")) {
                        drawing.lock();
                        return new Canvas(screen);
                    }
                    if (method.getName().equals("unlockCanvasAndPost")) {
                        drawing.unlock();
                    }
                    return null;
                });
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GameSurfaceView view = (GameSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        view.surfaceChanged(holder, 0, screen.getWidth(), screen.getHeight());
        File dir = new File("target/screens");
        dir.mkdirs();
        for (File old : dir.listFiles()) {
            old.delete();
        }
        String keys = System.getProperty("keys", "").trim();
        String[] steps = ("wait:6000 " + keys).trim().split("\\s+");
        for (int i = 0; i < steps.length; i++) {
            String step = steps[i];
            if (step.startsWith("wait")) {
                Thread.sleep(step.length() > 5 ? Long.parseLong(step.substring(5)) : 1000);
            } else if (step.startsWith("tap:")) {
                String[] xy = step.substring(4).split(",");
                float x = Float.parseFloat(xy[0]);
                float y = Float.parseFloat(xy[1]);
                long now = SystemClock.uptimeMillis();
                view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                Thread.sleep(150);
                view.onTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, x, y, 0));
            } else {
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + step);
                activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
                Thread.sleep(150);
                activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
            }
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", i, step.replace(':', '_').replace(',', '_'))));
            drawing.lock();
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            drawing.unlock();
            out.close();
        }
        if (MidpHost.get().getErrorText() != null) {
            FileOutputStream out = new FileOutputStream(new File(dir, "error.txt"));
            out.write(MidpHost.get().getErrorText().getBytes("UTF-8"));
            out.close();
        }
    }
}
