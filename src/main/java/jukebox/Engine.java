package jukebox;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import SETT.SoundManager;

/**
 * Jukebox engine: plays the tracks of the sound pack in turn and draws the jukebox's screen.
 */
public class Engine extends JukeboxBase implements Runnable {

    /** The jukebox plays; a destroy request moves it to STATE_STOPPED. */
    static final int STATE_PLAYING = 15;
    /** A destroy request has stopped the jukebox; a second one restarts it. */
    static final int STATE_STOPPED = 16;

    private static final String SOUND_PACK = "/sound.pak";
    /** Play time of each track in milliseconds; track n is clip n of the pack. */
    static final int[] TRACK_TIMES = { 4000, 3000, 5000 };

    private static final int CHANNEL = 0;
    private static final int VOLUME = 100;
    private static final int PRIORITY = 1;
    private static final int FRAME_TIME = 100;

    static int state;
    static volatile boolean running;
    static int track;
    /** Whether the sound plays: cleared by pause and by a destroy request. */
    static boolean playing;
    /** Milliseconds the current track has played, by the engine's own clock. */
    static long played;
    /** Whether the MIDlet is shown: set by start, cleared by pause. */
    static boolean shown;

    /**
     * Guards state, track, playing, played and shown between the lifecycle calls and the engine
     * thread.
     */
    private static final Object lock = new Object();
    static Thread thread;

    public Engine() {
        reload();
    }

    /**
     * Sets SoundManager up for the pack's clips, with the play time of each track.
     */
    static void reload() {
        try {
            // One clip slot per track, so clip ids run 0 to TRACK_TIMES.length - 1.
            SoundManager.init(TRACK_TIMES.length);
            for (int i = 0; i < TRACK_TIMES.length; i++) {
                SoundManager.load(SOUND_PACK, i);
                SoundManager.setDuration(i, TRACK_TIMES[i]);
            }
        } catch (Exception _e) {
            _e.printStackTrace();
        }
    }

    static void reset() {
        try {
            SoundManager.release();
        } catch (Exception _e) {
            _e.printStackTrace();
        }
    }

    /**
     * The first time, and after restart, shows the canvas, starts the engine thread and plays the
     * first track; after pause, plays on.
     */
    public void start() {
        synchronized (lock) {
            // Null only on the first start and after restart(), so a start after pause keeps the
            // running thread.
            if (thread == null) {
                if (DisplayCanvas.instance == null) {
                    DisplayCanvas.instance = new DisplayCanvas();
                }
                DisplayCanvas.setRunning(DisplayCanvas.instance.getWidth(), DisplayCanvas.instance.getHeight());
                state = STATE_PLAYING;
                track = 0;
                played = 0;
                running = true;
                thread = new Thread(this);
                thread.start();
            }
            shown = true;
            DisplayCanvas.setVisible(DisplayCanvas.display.getCurrent(), shown);
            // After a destroy request the screen is shown again, but the sound stays off.
            if (state == STATE_PLAYING) {
                playing = true;
                // A loop count of 0 makes the track loop forever, so only the engine's own clock
                // ends it.
                SoundManager.play(CHANNEL, track, 0, VOLUME, PRIORITY);
            }
        }
    }

    public void pause() {
        synchronized (lock) {
            playing = false;
            SoundManager.stopAll();
            shown = false;
            DisplayCanvas.setVisible(DisplayCanvas.display.getCurrent(), shown);
        }
    }

    /**
     * Waits for the engine thread that was told to stop, so that start() begins anew without a
     * second thread beside it.
     */
    public void restart() {
        try {
            if (thread != null) {
                // Blocks until run() returns, so running must already be cleared.
                thread.join();
            }
        } catch (InterruptedException _e) {
        }
        // Lets the next start() create a fresh thread.
        thread = null;
    }

    public void run() {
        // Taken before the loop, so the first pass adds almost nothing to played.
        long last = System.currentTimeMillis();
        while (running) {
            // With Config.useSoundThread cleared, this call is what carries out queued commands.
            SoundManager.update();
            synchronized (lock) {
                long now = System.currentTimeMillis();
                // A destroy request has stopped the jukebox: its sound stops once.
                if (state == STATE_STOPPED && playing) {
                    playing = false;
                    SoundManager.stopAll();
                }
                // Tracks loop forever, so each is replaced by the next once it has played its
                // time; after the last, the first plays again.
                if (playing) {
                    // For example, track 0 (4000 ms) moves on after about 40 passes of FRAME_TIME
                    // 100.
                    played += now - last;
                    if (played >= TRACK_TIMES[track]) {
                        // For example, after track 2 comes (2 + 1) % 3 = 0.
                        track = (track + 1) % TRACK_TIMES.length;
                        played = 0;
                        SoundManager.play(CHANNEL, track, 0, VOLUME, PRIORITY);
                    }
                }
                // Advanced even while paused, so paused time is not counted once play resumes.
                last = now;
            }
            // MicroEmulator's showNotify and hideNotify come before the screen is current, so the
            // engine reports whether the MIDlet is shown; this also wakes the display thread's
            // waits for a screen change.
            Displayable current = DisplayCanvas.display.getCurrent();
            DisplayCanvas.setVisible(current, shown);
            // The canvas shown may be one whose display thread ended in portrait.
            if (current instanceof DisplayCanvas) {
                ((DisplayCanvas) current).repaint();
            }
            try {
                Thread.sleep(FRAME_TIME);
            } catch (InterruptedException _e) {
            }
        }
    }

    /**
     * Draws which track plays, n of N, and whether the jukebox plays or is stopped, centred in
     * the clip; clear fills the clip first.
     */
    static void paint(Graphics g, boolean clear) {
        int x = g.getClipX() + g.getClipWidth() / 2;
        int line = g.getFont().getHeight();
        // For example, a clip 240 high with 20-pixel lines starts at (240 - 60) / 2 = 90.
        int y = g.getClipY() + (g.getClipHeight() - 3 * line) / 2;
        if (clear) {
            g.setColor(0x000000);
            g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        }
        g.setColor(0xFFFFFF);
        g.drawString("Jukebox", x, y, Graphics.HCENTER | Graphics.TOP);
        g.drawString("Track " + (track + 1) + " of " + TRACK_TIMES.length, x, y + line, Graphics.HCENTER | Graphics.TOP);
        g.drawString(playing ? "Playing" : "Stopped", x, y + 2 * line, Graphics.HCENTER | Graphics.TOP);
    }
}
