/*
 * Connects the Android surface to the MidpHost singleton. The view registers as its own holder
 * callback, hands each new surface and its size to the host and starts the midlet, and clears the
 * surface when it is destroyed. Each touch goes to the host's keypad, whose result becomes the
 * return value.
 */
package com.talrator.game;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/** Host SurfaceView — drives MidpHost & routes touch into the keypad. */
public final class GameSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    public GameSurfaceView(Context ctx) {
        super(ctx);
        SurfaceHolder h = getHolder();
        h.addCallback(this);
        h.setFormat(PixelFormat.RGBX_8888);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setKeepScreenOn(true);
    }

    @Override public void surfaceCreated(SurfaceHolder h) { }

    /**
     * Runs on every size or format change, not only the first.
     */
    @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int hgt) {
        MidpHost.get().setSurface(h, w, hgt);
        MidpHost.get().startMidlet();
    }

    @Override public void surfaceDestroyed(SurfaceHolder h) {
        MidpHost.get().clearSurface();
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        return MidpHost.get().getKeypad().onTouch(e);
    }
}
