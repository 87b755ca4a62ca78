/*
 * Turns MIDI streams into players backed by android.media.MediaPlayer, each playing a temp-file
 * copy of its stream. createPlayer writes the file, closes players that are not started, and adds
 * the new one to a shared list that the host hooks walk to pause, resume or close players. Each
 * player moves through UNREALIZED, REALIZED, PREFETCHED and STARTED under its own lock. Because
 * start calls prefetch, which calls realize, any of these can be called first. After a MediaPlayer
 * failure the player's mp is null, and its state changes still happen without sound.
 */
package javax.microedition.media;

import android.media.MediaPlayer;

import com.talrator.game.MidpHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * MIDI players on android.media.MediaPlayer. Every MediaPlayer fault degrades the player to a
 * silent one whose MIDP state machine still advances (no codec, or Robolectric's fake).
 */
public final class Manager {
    /**
     * Holds players created and not yet closed. Its own monitor guards it, and it is read through
     * snapshot copies, so no player lock is taken while it is held.
     */
    private static final ArrayList<MidiPlayer> PLAYERS = new ArrayList<>();

    private Manager() {}

    /**
     * The type check sits inside the try so the stream is closed even for an unsupported type. A
     * failed copy deletes the half-written temp file before rethrowing.
     */
    public static Player createPlayer(InputStream in, String type) throws IOException, MediaException {
        if (in == null) throw new IllegalArgumentException("stream is null");
        File f;
        try {
            if (!"audio/midi".equals(type) && !"audio/x-midi".equals(type)) {
                throw new MediaException("unsupported type: " + type);
            }
            File dir = MidpHost.get().getCacheDir();
            dir.mkdirs();
            // Falls back to the JVM temp directory when the cache directory cannot be created.
            if (!dir.isDirectory()) dir = new File(System.getProperty("java.io.tmpdir"));
            f = File.createTempFile("midp", ".mid", dir);
            try (OutputStream out = new FileOutputStream(f)) {
                byte[] buf = new byte[4096];
                // Copies until read returns a count of 0 or less; end of stream is -1.
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            } catch (IOException e) {
                f.delete();
                throw e;
            }
        } finally {
            in.close();
        }
        // The game drops players without closing them; idle ones are unreachable, so free them.
        for (MidiPlayer p : snapshot()) p.close(true);
        // Starts UNREALIZED, with no MediaPlayer until realize.
        MidiPlayer p = new MidiPlayer(f);
        synchronized (PLAYERS) { PLAYERS.add(p); }
        return p;
    }

    /** Android UI thread, onPause: pause started players but keep them logically STARTED. */
    public static void hostPauseAll() {
        for (MidiPlayer p : snapshot()) p.hostPause();
    }

    /** Android UI thread, onResume: resume only players still paused by hostPauseAll. */
    public static void hostResumeAll() {
        for (MidiPlayer p : snapshot()) p.hostResume();
    }

    /**
     * Unlike the sweep in createPlayer, this also closes STARTED players and deletes their temp
     * files.
     */
    public static void hostCloseAll() {
        for (MidiPlayer p : snapshot()) p.close();
    }

    /**
     * Copies the list under its lock so callers can iterate while close removes entries.
     */
    private static MidiPlayer[] snapshot() {
        synchronized (PLAYERS) { return PLAYERS.toArray(new MidiPlayer[0]); }
    }

    private static final class MidiPlayer implements Player {
        private final File file;
        private MediaPlayer mp; // null once silent or closed
        /**
         * loopCount is the requested count, where -1 means forever. remaining counts the plays
         * left in the current run and is reset when a run ends.
         */
        private int state = UNREALIZED, loopCount = 1, remaining = 1;
        /**
         * Only hostPause sets this, so hostResume restarts only what the host paused.
         */
        private boolean pausedByHost;

        MidiPlayer(File file) { this.file = file; }

        private void checkOpen() {
            if (state == CLOSED) throw new IllegalStateException("closed");
        }

        /**
         * Becomes REALIZED even when MediaPlayer setup fails; mp is then null and later steps skip
         * the audio calls.
         */
        public synchronized void realize() throws MediaException {
            checkOpen();
            if (state != UNREALIZED) return;
            try {
                mp = new MediaPlayer();
                mp.setDataSource(file.getPath());
                mp.setOnCompletionListener(m -> completed());
            } catch (RuntimeException | IOException e) {
                release(); // never prepare() after a failed setDataSource
            }
            state = REALIZED;
        }

        /**
         * Only 0 is rejected. A count of -1 hands looping to MediaPlayer, and a count of 3 plays
         * three times through completed.
         */
        public synchronized void setLoopCount(int count) {
            checkOpen();
            if (state == STARTED) throw new IllegalStateException("started");
            if (count == 0) throw new IllegalArgumentException("loop count 0");
            loopCount = remaining = count;
        }

        /**
         * Does nothing past REALIZED. A failing prepare releases the MediaPlayer, and the state
         * still becomes PREFETCHED.
         */
        public synchronized void prefetch() throws MediaException {
            realize();
            if (state != REALIZED) return;
            if (mp != null) {
                try {
                    mp.prepare();
                } catch (RuntimeException | IOException e) {
                    release();
                }
            }
            state = PREFETCHED;
        }

        /**
         * A silent start still sets STARTED. With nothing playing there is no completion callback,
         * so the state stays STARTED until stop, and createPlayer's idle sweep skips this player.
         */
        public synchronized void start() throws MediaException {
            prefetch();
            if (state == STARTED) return;
            if (mp != null && MidpHost.get().isSoundAllowed()) {
                try {
                    // Only endless looping is left to MediaPlayer; finite counts are replayed in
                    // completed.
                    mp.setLooping(loopCount == -1);
                    mp.start();
                } catch (RuntimeException ignored) {}
            }
            state = STARTED;
        }

        /** Also clears pausedByHost, so hostResumeAll does not restart a track the game stopped. */
        public synchronized void stop() throws MediaException {
            checkOpen();
            pausedByHost = false;
            if (state != STARTED) return;
            pauseMp();
            state = PREFETCHED;
        }

        public void close() { close(false); }

        /**
         * idleOnly spares STARTED players. The MediaPlayer is released before its data file is
         * deleted. PLAYERS is updated after leaving this lock, so the two locks are never held
         * together.
         */
        private void close(boolean idleOnly) {
            synchronized (this) {
                if (state == CLOSED || idleOnly && state == STARTED) return;
                release();
                file.delete();
                state = CLOSED;
            }
            synchronized (PLAYERS) { PLAYERS.remove(this); }
        }

        /**
         * Only STARTED players are paused, and their state stays STARTED, so the game sees no
         * change.
         */
        synchronized void hostPause() {
            if (state != STARTED) return;
            pauseMp();
            pausedByHost = true;
        }

        synchronized void hostResume() {
            if (!pausedByHost || state != STARTED) return;
            pausedByHost = false;
            if (mp != null && MidpHost.get().isSoundAllowed()) {
                try {
                    mp.start();
                } catch (RuntimeException ignored) {}
            }
        }

        /** Runs on the main looper; plays the remaining loops for a count > 1. */
        private synchronized void completed() {
            // Ignores callbacks after stop, close or a failed setup.
            if (state != STARTED || mp == null) return;
            // With loopCount 3, remaining starts at 3. The first two completions drop it to 2 and
            // then 1 and replay; the third reaches 0 and ends the run. With loopCount -1 the else
            // branch runs.
            if (loopCount > 0 && --remaining > 0) {
                try {
                    mp.seekTo(0);
                    mp.start();
                } catch (RuntimeException ignored) {}
            } else {
                // Restores remaining so a later start plays the full count again.
                remaining = loopCount;
                state = PREFETCHED;
            }
        }

        // pause() is only valid on a playing MediaPlayer (e.g. not when sound was off at start).
        private void pauseMp() {
            try {
                if (mp != null && mp.isPlaying()) mp.pause();
            } catch (RuntimeException ignored) {}
        }

        /**
         * Release errors are swallowed, and mp is nulled either way, so the player goes silent.
         */
        private void release() {
            if (mp == null) return;
            try {
                mp.release();
            } catch (RuntimeException ignored) {}
            mp = null;
        }
    }
}
