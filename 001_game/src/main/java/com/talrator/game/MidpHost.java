/*
 * Hosts a MIDP-style MIDlet inside an Android Activity through a lazily created singleton that
 * outlives Activity recreation. The MIDlet draws into a fixed 240x320 bitmap through a Graphics
 * wrapper. A single "midp-event" thread handles work in a fixed order: queued Runnables first,
 * then a pending repaint, then a pending blit. A blit scales the bitmap into the upper part of the
 * surface and draws the virtual keypad below it. Lifecycle calls, key input and MIDlet startup are
 * posted to that queue, so MIDlet code runs serially. init must run first, because it sets the
 * application context that resources, storage and vibration read, and creates the frame bitmap.
 */
package com.talrator.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

/**
 * 宿主：在 Android 上承载 MIDlet，提供事件队列、显示、资源加载、存储与属性等服务。
 * <p>
 * 事件模型尽量贴近 MIDP：单一的 EDT 事件线程串行执行 {@code callSerially} 队列与
 * 绘制；输入事件由 EDT 经同一队列派发。
 */
public final class MidpHost {

	/**
	 * Created on first get() under the class lock and never reset, so every later Activity shares
	 * the same host, frame and MIDlet.
	 */
	private static MidpHost instance;

	public static final int VIRTUAL_W = 240;  // 逻辑画布宽
	public static final int VIRTUAL_H = 320;  // 逻辑画布高
	public static final String TAG = "Arthur"; // logcat 过滤用

	/**
	 * Guards queue, repaintPending, blitPending and painting; every change calls notifyAll so both
	 * the event loop and serviceRepaints waiters recheck their conditions.
	 */
	private final Object lock = new Object();
	private final LinkedList queue = new LinkedList();
	private Thread edt;

	private volatile boolean running;
	private volatile boolean foreground;
	private boolean repaintPending;
	private boolean blitPending;
	/**
	 * Set under lock when the loop takes a repaint and cleared in a finally block, so a waiter
	 * also blocks while the paint is in progress, not only while it is pending.
	 */
	private boolean painting;       // 绘制中：serviceRepaints 据此等待
	private volatile int paintCount;
	private int hudCount;
	private MIDlet midlet;
	private Displayable current;

	private Context appContext;
	private Activity activity;
	private final Hashtable appProps = new Hashtable(); // MIDlet 属性
	private volatile boolean soundAllowed = true;

	private SurfaceHolder holder;
	private int surfaceW, surfaceH;

	private Bitmap frame;
	private Canvas frameCanvas;
	private Graphics graphics;
	private final Paint blitPaint = new Paint();
	private final Rect srcRect = new Rect(0, 0, VIRTUAL_W, VIRTUAL_H);
	private final Rect gameRect = new Rect();
	private final VirtualKeypad keypad = new VirtualKeypad();

	/**
	 * When non-null, paintFrame draws the error screen instead of the current Displayable, and
	 * each new stdout/stderr line triggers a repaint so the diagnostics stay current.
	 */
	private volatile String errorText;

	// ===== 屏幕诊断：System.out/err 最近几行的环形缓冲 =====
	private final String[] hud = new String[8];
	/**
	 * hud is a ring of 8 slots: hudCount counts every line ever added, and line k lands in slot k
	 * % 8.
	 */
	private boolean hudEnabled = true;
	private long lastTick = System.currentTimeMillis();

	// ===== 闪退现场：记录 System.err 上第一段连续的异常 stack trace =====
	// 首行之后，续行（at/... 开头）与 Caused by 行继续收集；
	// 一旦来了新的独立首行就封口，保留已收的内容，之后只计数。
	private final Object crashLock = new Object();
	private final ArrayList crashLines = new ArrayList();
	private boolean crashSealed;   // 已封口，不再收行
	private int crashRepeat;       // 封口后遇到的非续行数

	/**
	 * Returns a snapshot copy taken under crashLock, or null when nothing was captured, which
	 * makes drawError skip that block.
	 */
	private String[] getCrashLines() {
		synchronized (crashLock) {
			if (crashLines.isEmpty()) return null;
			String[] lines = new String[crashLines.size()];
			for (int i = 0; i < lines.length; i++) lines[i] = (String) crashLines.get(i);
			return lines;
		}
	}

	/**
	 * Returns the newest lines oldest-first; for example, with hudCount 10, n is 8 and start is 2,
	 * so slots 2..7 then 0 and 1 are read.
	 */
	private String[] getHudLines() {
		synchronized (hud) {
			int n = Math.min(hudCount, hud.length);
			String[] out = new String[n];
			int start = hudCount - n;
			for (int i = 0; i < n; i++) out[i] = hud[(start + i) % hud.length];
			return out;
		}
	}

	public static synchronized MidpHost get() {
		if (instance == null) instance = new MidpHost();
		return instance;
	}

	private MidpHost() {
		appProps.put("MIDlet-Name", "亚瑟大帝");
		appProps.put("MIDlet-Vendor", "示例工作室");
		appProps.put("MIDlet-Version", "1.0");
		appProps.put("MIDlet-1", "亚瑟大帝, /icon.png, GameMidlet");
		appProps.put("MicroEdition-Configuration", "CLDC-1.0");
		appProps.put("MicroEdition-Profile", "MIDP-2.0");
		// 放大画面时开启过滤与抗锯齿
		blitPaint.setFilterBitmap(true);
		blitPaint.setAntiAlias(true);
		blitPaint.setDither(true);
	}

	/**
	 * appContext must be set before patchStringClassLoader, which reads its class loader. The
	 * frame is created only once, so a recreated Activity keeps drawing into the same bitmap and
	 * Graphics.
	 */
	public void init(Activity activity) {
		this.activity = activity;
		// 静态单例持有 Application Context 而非 Activity
		this.appContext = activity.getApplicationContext();
		patchStringClassLoader();
		installLogRedirect(); // 接管 System.out/err
		if (frame == null) {
			frame = Bitmap.createBitmap(VIRTUAL_W, VIRTUAL_H, Bitmap.Config.ARGB_8888);
			frameCanvas = new Canvas(frame);
			graphics = new Graphics(frameCanvas, frame);
		}
	}

	/**
	 * 把 System.out 按行镜像进 HUD，System.err 按行记入闪退现场区。
	 * 直接包一层 OutputStream + 自行 UTF-8 解码，确保中文不乱码。
	 */
	private void installLogRedirect() {
		// A failure here is only logged, leaving the platform streams in place.
		try {
			System.setOut(newLineStream(false));
			System.setErr(newLineStream(true));
			addHud("System.out/err 已重定向到屏幕");
		} catch (Throwable t) {
			Log.w(TAG, "无法重定向 System.out", t);
		}
	}

	/**
	 * Bytes are buffered until '\n' and decoded as one UTF-8 line, so multi-byte characters split
	 * across writes are never cut. '\r' is dropped, and a trailing line without '\n' stays
	 * buffered.
	 */
	private PrintStream newLineStream(final boolean isErr) throws UnsupportedEncodingException {
		OutputStream os = new OutputStream() {
			private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
			@Override
			public void write(int b) {
				if (b == '\n') {
					flushLine();
				} else if (b != '\r') {
					buf.write(b);
				}
			}
			@Override
			public void write(byte[] b, int off, int len) {
				// Routes every byte through write(int) so bulk writes split lines exactly like
				// single-byte writes.
				for (int i = 0; i < len; i++) write(b[off + i]);
			}
			private void flushLine() {
				String line = new String(buf.toByteArray(), StandardCharsets.UTF_8);
				buf.reset();
				if (isErr) onErrLine(line);
				else addHud(line);
			}
		};
		// autoflush=true，按 UTF-8 编码
		return new PrintStream(os, true, "UTF-8");
	}

	/** System.err 的一行 → 记入现场区。
	 *  续行（以 "at " / "... " 开头）与 "Caused by:" 行接着当前记录收集；
	 *  已有记录时来了新的独立首行即封口，之后的行只计数。 */
	private void onErrLine(String line) {
		if (line == null) return;
		String t = line.trim();
		if (t.length() == 0) return;
		Log.e(TAG, "STDERR " + t);
		// Trace: "java.lang.NullPointerException" is stored as the first line, "at A.b(A.java)"
		// continues it, and "Caused by: X" continues it too. Then "Hello" is neither, so the
		// record seals and crashRepeat becomes 1. Any non-blank line can open the record.
		final boolean contLine = t.startsWith("at ") || t.startsWith("... ");
		synchronized (crashLock) {
			if (crashSealed) {
				if (!contLine) crashRepeat++;
				return;
			}
			if (!contLine && !crashLines.isEmpty() && !t.startsWith("Caused by:")) {
				crashSealed = true;
				crashRepeat++;
				return;
			}
			crashLines.add(t);
			// Capture stops after 7 lines even mid-trace; later non-continuation lines are only
			// counted.
			if (crashLines.size() >= 7) crashSealed = true; // 最多收 7 行
		}
		if (errorText != null) requestRepaint(); // 诊断只在错误屏上显示
	}

	private void addHud(String s) {
		if (s == null) return;
		synchronized (hud) {
			hud[hudCount % hud.length] = s;
			hudCount++;
		}
		if (errorText != null) requestRepaint(); // 诊断只在错误屏上显示
	}

	/**
	 * 通过反射把 java.lang.String.class 的 classLoader 字段改为 app classloader。
	 */
	private void patchStringClassLoader() {
		// Uses reflection to set the classLoader field of String.class to the app loader when they
		// differ. Any failure, such as the field not existing, is only logged.
		try {
			ClassLoader loader = appContext.getClassLoader();
			Field f = Class.class.getDeclaredField("classLoader");
			f.setAccessible(true);
			if (String.class.getClassLoader() != loader) {
				f.set(String.class, loader);
				Log.i(TAG, "已重定向 String.class.classLoader -> app classloader");
			}
		} catch (Throwable e) {
			Log.w(TAG, "无法重定向 String.class.classLoader", e);
		}
	}

	// ---- 生命周期 ----

	private static final String MIDLET_CLASS = "GameMidlet";

	/**
	 * running guards against a second event thread. started guards MIDlet creation, so after
	 * onDestroy a new thread starts but the existing MIDlet is kept.
	 */
	public void startMidlet() {
		// The event thread starts again after onDestroy, for a recreated Activity; the MIDlet is
		// created only once.
		if (running) return;
		running = true;
		edt = new Thread(new Runnable() { public void run() { eventLoop(); } }, "midp-event");
		edt.setPriority(Thread.NORM_PRIORITY + 1);
		edt.start();
		if (started) return;
		started = true;
		// GameMidlet is loaded by name in the default package and started on the event thread; any
		// failure switches the display to the error screen.
		callSerially(new Runnable() { public void run() {
			try {
				addHud("MIDlet newInstance...");
				Class cls = Class.forName(MIDLET_CLASS);
				midlet = (MIDlet) cls.newInstance();
				addHud("hostStartApp...");
				midlet.hostStartApp();
				addHud("hostStartApp OK");
			} catch (Throwable t) {
				Log.e(TAG, "启动 MIDlet 失败", t);
				setError(t);
			}
		} });
	}

	private boolean started;

	public void onResume() {
		foreground = true;
		Manager.hostResumeAll();	// 恢复后台时暂停的播放器
		if (current != null) current.hostShowNotify();
		requestRepaint();
	}

	/**
	 * Audio pause and hide notification happen at once on the caller's thread. hostPauseApp is
	 * queued, so it runs after events already posted.
	 */
	public void onPause() {
		foreground = false;
		// 后台时暂停所有音频
		Manager.hostPauseAll();
		if (current != null) current.hostHideNotify();
		final MIDlet m = midlet;
		if (m != null) callSerially(new Runnable() { public void run() { m.hostPauseApp(); } });
	}

	/** Activity 销毁：停止事件线程并释放对 Activity 的引用（静态单例会活过重建）。 */
	public void onDestroy() {
		Manager.hostCloseAll(); // 释放全部音频
		// Once running is false the loop exits at its next check. Tasks still queued stay in the
		// queue and run on the thread started by the next startMidlet.
		running = false;
		synchronized (lock) { lock.notifyAll(); }
		holder = null;          // 绘制目标失效
		activity = null;        // 不让静态单例持有 Activity
		// appContext 保留给下一次 Activity 复用
	}

	/** 游戏主动 notifyDestroyed：停止事件线程 + 结束 Activity。 */
	public void notifyDestroyed() {
		final Activity a = activity;
		Manager.hostCloseAll();
		running = false;
		// finish must run on the UI thread; with no attached Activity only the event loop and
		// audio stop.
		if (a != null) a.runOnUiThread(new Runnable() { public void run() { a.finish(); } });
	}

	// ---- 事件线程：对标 MIDP 事件派发线程 ----

	private void eventLoop() {
		// Queued tasks always win over painting. With a steady stream of callSerially, repaints
		// and blits wait until the queue drains.
		while (running) {
			Runnable task = null;
			boolean doPaint = false;
			boolean doBlit = false;
			synchronized (lock) {
				if (!queue.isEmpty()) {
					task = (Runnable) queue.removeFirst();	// 队列事件最优先
				} else if (repaintPending) {
					repaintPending = false;
					doPaint = true;
					painting = true;    // serviceRepaints 等待期间的标记
				} else if (blitPending) {
					blitPending = false;
					doBlit = true;
				} else {
					// The 60ms timeout lets the loop notice running=false even if a notify is
					// missed.
					try {
						// 空闲时最多等待 60ms
						lock.wait(60);
					} catch (InterruptedException ignored) {}
					continue;
				}
			}
			try {
				if (task != null) {
					task.run();
				} else if (doPaint) {
					try {
						paintFrame();
					} catch (Throwable t) {
						Log.e(TAG, "绘制异常", t);
					} finally {
						synchronized (lock) {   // 绘制结束，唤醒 serviceRepaints 的等待者
							painting = false;
							lock.notifyAll();
						}
					}
					// painting is cleared before blit, so serviceRepaints returns once the bitmap
					// is drawn, possibly before it reaches the screen.
					blit();
				} else if (doBlit) {
					blit();
				}
			} catch (Throwable t) {
				Log.e(TAG, "事件处理异常", t);
				setError(t);
			}
		}
	}

	/** 向事件线程投递一次回调（等价 callSerially）。 */
	public void callSerially(Runnable r) {
		if (r == null) return;
		synchronized (lock) {
			queue.addLast(r);
			lock.notifyAll();
		}
	}

	/** 请求一次重绘。 */
	public void requestRepaint() {
		synchronized (lock) {
			repaintPending = true;
			lock.notifyAll();
		}
	}

	/** 请求把已绘好的画面贴到屏幕。 */
	public void requestBlit() {
		synchronized (lock) {
			blitPending = true;
			lock.notifyAll();
		}
	}

	/**
	 * 对标 MIDP serviceRepaints：在调用线程上等待挂起的重绘完成，最多等待 500ms。
	 */
	public void serviceRepaints() {
		// On the event thread, waiting would deadlock because only this thread clears the flags.
		if (Thread.currentThread() == edt) return; // EDT 自调用直接返回
		long deadline = System.currentTimeMillis() + 500L;
		synchronized (lock) {
			// Waits in slices of at most 20ms, woken early by notifyAll. It gives up after 500ms,
			// when the host stops, or on interrupt.
			while (running && (repaintPending || painting)) {
				long rem = deadline - System.currentTimeMillis();
				if (rem <= 0L) break;
				try {
					lock.wait(Math.min(20L, rem));
				} catch (InterruptedException ignored) {
					break;
				}
			}
		}
	}

	// ---- 绘制 ----

	private void paintFrame() {
		if (frame == null) return;
		// Graphics state is reset every frame so clips or colors left by the previous paint do not
		// leak.
		graphics.reset();
		if (errorText != null) {
			drawError(graphics);
			return;
		}
		final Displayable d = current;
		if (d == null) return;
		paintCount++;
		try {
			d.hostPaint(graphics);
		} catch (Throwable t) {
			Log.e(TAG, "绘制异常", t);
			// If the error screen is already up, the first error text is kept.
			if (errorText == null) setError(t); // 只记录第一次错误
		}
	}

	private void blit() {
		SurfaceHolder h = holder;
		if (h == null || frame == null) return;
		Canvas c = null;
		try {
			c = h.lockCanvas();
			if (c == null) return;
			// The bars around gameRect are cleared to black, since the scaled frame does not cover
			// the whole surface.
			c.drawColor(0xFF000000);
			c.drawBitmap(frame, srcRect, gameRect, blitPaint);
			keypad.draw(c);
		} catch (Throwable t) {
			Log.e(TAG, "刷新画面失败", t);
		} finally {
			// unlockCanvasAndPost runs only when lockCanvas returned a canvas, including when
			// drawing threw.
			if (c != null) try { h.unlockCanvasAndPost(c); } catch (Throwable ignored) {}
		}
	}

	// ---- 表面与自适应布局 ----

	public void setSurface(SurfaceHolder h, int w, int ih) {
		holder = h;
		surfaceW = w;
		surfaceH = ih;
		layout();
		foreground = true;
		requestRepaint();
	}

	public void clearSurface() { holder = null; }

	/**
	 * Example: a 1080x1920 surface gives areaH 1267, sx 4.5 and sy 3.959, so s is 3.959. That
	 * makes dw 950 and dh 1267, ox 65 and oy 0, and the keypad gets rows 1267 to 1920.
	 */
	private void layout() {
		if (surfaceW <= 0 || surfaceH <= 0) return;
		// 画面在上方 66% 区域内等比缩放、水平居中
		int areaH = (int) (surfaceH * 0.66f);
		float sx = surfaceW / (float) VIRTUAL_W;
		float sy = areaH / (float) VIRTUAL_H;
		float s = Math.min(sx, sy);
		int dw = Math.round(VIRTUAL_W * s);
		int dh = Math.round(VIRTUAL_H * s);
		int ox = (surfaceW - dw) / 2;
		int oy = Math.max(0, (areaH - dh) / 2);
		gameRect.set(ox, oy, ox + dw, oy + dh);

		// 虚拟键盘占画面下方到底部的区域
		keypad.layout(0, oy + dh, surfaceW, surfaceH);
	}

	// ---- 输入：投递到事件线程（MIDP 风格）----

	public void postKeyPressed(final int keyCode) {
		// current is captured when the key arrives, so the event goes to the Displayable shown
		// then even if setCurrent runs before the task.
		final Displayable d = current;
		if (d == null) return;
		callSerially(new Runnable() { public void run() {
			if (d instanceof javax.microedition.lcdui.Canvas) {
				((javax.microedition.lcdui.Canvas) d).hostKeyPressed(keyCode);
			} else {
				// For non-Canvas screens only presses act; postKeyReleased ignores them.
				d.hostFireCommand(0); // 非 Canvas：触发第 0 个命令
			}
		} });
	}

	public void postKeyReleased(final int keyCode) {
		final Displayable d = current;
		if (d == null) return;
		callSerially(new Runnable() { public void run() {
			if (d instanceof javax.microedition.lcdui.Canvas) {
				((javax.microedition.lcdui.Canvas) d).hostKeyReleased(keyCode);
			}
		} });
	}

	public VirtualKeypad getKeypad() { return keypad; }
	public Rect getGameRect() { return gameRect; }

	/** 短震动反馈；静音时不震。 */
	public void vibrateShort() {
		if (!soundAllowed) return;
		// Vibration shares the sound switch, so muting also silences haptics.
		vibrate(12);
	}

	/** 震动指定毫秒数；成功返回 true，无震动器或失败返回 false。 */
	public boolean vibrate(int millis) {
		try {
			if (appContext == null) return false;
			Vibrator v = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
			if (v == null || !v.hasVibrator()) return false;
			v.vibrate(millis);
			return true;
		} catch (Throwable ignored) {
			return false;
		}
	}

	// ---- Display ----

	public void setCurrent(Displayable d) {
		if (d == null) {
			addHud("setCurrent(null) 被忽略");
			return;
		}
		final Displayable old = current;
		current = d;
		addHud("setCurrent -> " + d.getClass().getSimpleName() + " hash="
				+ Integer.toHexString(System.identityHashCode(d)));
		// The old screen is hidden only when it differs. The new one is notified even when re-set,
		// and a repaint is requested.
		if (old != null && old != d) old.hostHideNotify();
		d.hostShowNotify();
		requestRepaint();
	}

	public Displayable getCurrent() { return current; }

	/** 当前屏是否正在显示（应用在前台且该 Displayable 仍是 current）。 */
	public boolean isShown(Displayable d) {
		return d == current && foreground;
	}

	// ---- 错误显示 ----

	public void setError(Throwable t) {
		if (t == null) return;
		// Keeps class name, message and at most 6 stack frames, matching what the error screen has
		// room for.
		StringBuilder sb = new StringBuilder();
		sb.append(t.getClass().getName());
		if (t.getMessage() != null) sb.append(": ").append(t.getMessage());
		sb.append("\n");
		StackTraceElement[] st = t.getStackTrace();
		if (st != null) {
			int n = Math.min(st.length, 6);
			for (int i = 0; i < n; i++) sb.append("  at ").append(st[i].toString()).append("\n");
		}
		setError(sb.toString());
	}

	public synchronized void setError(String msg) {
		errorText = msg;
		// Newlines become '|' so the whole error fits in one HUD slot. The file is overwritten
		// each time, so it holds only the latest error.
		addHud("ERR " + (msg == null ? "null" : msg.replace('\n', '|')));
		saveError(msg);
		requestRepaint();
	}

	public String getErrorText() { return errorText; }

	private void saveError(String msg) {
		try (FileWriter fw = new FileWriter(new File(getFilesDir(), "midp_error.txt"))) {
			fw.write(msg == null ? "" : msg);
		} catch (Throwable t) {
			Log.w(TAG, "无法保存错误文件", t);
		}
	}

	private void drawError(Graphics g) {
		g.setColor(0xFF551111);
		g.fillRect(0, 0, VIRTUAL_W, VIRTUAL_H);
		g.setColor(0xFFFFFF00);
		g.drawString("运行出错 / Runtime Error", 4, 4, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xFFFFFFFF);
		String txt = errorText != null ? errorText : "未知错误";
		String[] lines = txt.split("\n");
		int y = 26;
		// Lines start at y=26 every 15px and stop before y reaches 305, so at most 19 lines show,
		// the diagnostics below included.
		for (int i = 0; i < lines.length && y < VIRTUAL_H - 15; i++) {
			g.drawString(lines[i], 4, y, Graphics.TOP | Graphics.LEFT);
			y += 15;
		}
		// 错误下方：先是 System.err 的闪退现场，再是 System.out 最近几行（hudEnabled 时）
		String[][] diagnostics = { getCrashLines(), hudEnabled ? getHudLines() : null };
		g.setColor(0xFFC0C0C0);
		for (int k = 0; k < diagnostics.length; k++) {
			for (int i = 0; diagnostics[k] != null && i < diagnostics[k].length && y < VIRTUAL_H - 15; i++) {
				g.drawString(diagnostics[k][i], 4, y, Graphics.TOP | Graphics.LEFT);
				y += 15;
			}
		}
	}

	// ---- 资源访问 ----

	public static InputStream openResource(String name) {
		if (name == null) return null;
		// Every leading '/' is stripped, since both the class loader and the asset manager take
		// relative paths.
		String path = name;
		while (path.startsWith("/")) path = path.substring(1);

		// 1. 先从 ClassLoader 读取
		ClassLoader loader = MidpHost.class.getClassLoader();
		InputStream is = loader.getResourceAsStream(path);
		if (is != null) return is;

		// 2. 再从 Android assets 读取
		MidpHost host = get();
		if (host != null && host.appContext != null) {
			try {
				return host.appContext.getAssets().open(path);
			} catch (IOException ignored) {}
		}

		Log.w(TAG, "资源未找到: " + name);
		return null;
	}

	/** 对标 DataInputStream.readFully。 */
	public static void readFully(InputStream in, byte[] b) throws IOException {
		if (in == null) throw new IOException("null stream");
		int off = 0;
		// read may return fewer bytes than asked, so it loops. For example, a 10-byte buffer on a
		// stream ending after 4 bytes throws "EOF after 4 of 10".
		while (off < b.length) {
			int n = in.read(b, off, b.length - off);
			if (n < 0) throw new IOException("EOF after " + off + " of " + b.length);
			off += n;
		}
	}

	// ---- 存储 ----

	public File getFilesDir() {
		// The fixed fallback path is used only before init has set appContext.
		return appContext != null ? appContext.getFilesDir() : new File("/data/local/tmp");
	}

	public File getCacheDir() {
		return appContext != null ? appContext.getCacheDir() : new File("/data/local/tmp");
	}

	public String getAppProperty(String key) {
		return (String) appProps.get(key);
	}

	public boolean isSoundAllowed() {
		return soundAllowed;
	}

	public void setSoundAllowed(boolean allowed) {
		soundAllowed = allowed;
	}

	public boolean platformRequest(String url) {
		try {
			// Opens the URL with ACTION_VIEW when an Activity is attached. In MIDP, false means
			// the MIDlet need not exit before the request is handled.
			if (activity != null && url != null) {
				activity.startActivity(new Intent(
						Intent.ACTION_VIEW, Uri.parse(url)));
			}
		} catch (Throwable t) {
			Log.w(TAG, "platformRequest 失败: " + url);
		}
		// 始终返回 false
		return false;
	}
}
