/*
 * Runs the game in a full-screen portrait activity. onCreate configures the window, initialises
 * the MidpHost singleton and then installs a GameSurfaceView, whose callbacks drive that host.
 * Lifecycle callbacks are forwarded to the host, with held keys released before pausing. mapKey
 * translates hardware keys into keypad codes, which are posted as presses and releases; unmapped
 * keys go to the default handling.
 */
package com.talrator.game;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public final class MainActivity extends Activity {

    private GameSurfaceView view;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (Build.VERSION.SDK_INT >= 28) { // Android 9: render under the notch cutout
            WindowManager.LayoutParams wlp = getWindow().getAttributes();
            wlp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(wlp);
        }

        // The host is initialised before the view exists, because the view's surface and touch
        // callbacks call into it.
        MidpHost.get().init(this);
        view = new GameSurfaceView(this);
        setContentView(view);
        applyImmersive();
    }

    private void applyImmersive() {
        View dv = getWindow().getDecorView();
        dv.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_FULLSCREEN
              | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
              | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Sets the immersive flags again whenever the window regains focus, so the system bars are
     * hidden again after another window held focus.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) applyImmersive();
    }

    @Override protected void onResume() {
        super.onResume();
        MidpHost.get().onResume();
    }

    @Override protected void onPause() {
        super.onPause();
        // Drop all held keys and pause in the background.
        MidpHost.get().getKeypad().releaseAll();
        MidpHost.get().onPause();
    }

    @Override protected void onDestroy() {
        // The host shuts down before the activity's own teardown runs.
        MidpHost.get().onDestroy();
        super.onDestroy();
    }

    // ── Hardware keys → emulated MIDP keypad ──
    @Override public boolean onKeyDown(int code, KeyEvent e) {
        int k = mapKey(code);
        // A mapped key is consumed and never reaches super, so Back posts keypad code -7 instead
        // of the default back handling.
        if (k != Integer.MIN_VALUE) { MidpHost.get().postKeyPressed(k); return true; }
        return super.onKeyDown(code, e);
    }

    @Override public boolean onKeyUp(int code, KeyEvent e) {
        int k = mapKey(code);
        if (k != Integer.MIN_VALUE) { MidpHost.get().postKeyReleased(k); return true; }
        return super.onKeyUp(code, e);
    }

    /**
     * Navigation and soft keys get negative codes -1 to -7, '#' and '*' get their character codes,
     * and digits from the top row or the numeric pad get their characters, so KEYCODE_7 gives '7'
     * (55). Integer.MIN_VALUE marks an unmapped key.
     */
    private static int mapKey(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP:    return -1;
            case KeyEvent.KEYCODE_DPAD_DOWN:  return -2;
            case KeyEvent.KEYCODE_DPAD_LEFT:  return -3;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return -4;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:      return -5;
            case KeyEvent.KEYCODE_MENU:       return -6;
            case KeyEvent.KEYCODE_BACK:       return -7;
            case KeyEvent.KEYCODE_POUND:      return 35;  // '#'
            case KeyEvent.KEYCODE_STAR:       return 42;  // '*'
            default:
                if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9)
                    return '0' + (code - KeyEvent.KEYCODE_0);
                if (code >= KeyEvent.KEYCODE_NUMPAD_0 && code <= KeyEvent.KEYCODE_NUMPAD_9)
                    return '0' + (code - KeyEvent.KEYCODE_NUMPAD_0);
                return Integer.MIN_VALUE;
        }
    }
}
