/*
 * Starts CMIDlet once in headless MicroEmulator on a 320x240 screen and waits until the engine's
 * sound channel plays. The tests then share that running MIDlet and the static state of Engine,
 * DisplayCanvas and SoundManager, so each must leave it playing for whichever test runs next. The
 * engine thread and the sound queue act on their own schedule, so every check polls through
 * waitUntil. player() reads SoundManager's private players array by reflection to see the
 * channel's player.
 */
package jukebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

import SETT.SoundManager;

/**
 * The jukebox started in MicroEmulator on a 320x240 screen; each test leaves it playing.
 */
public class EngineTest {

    interface Condition {
        boolean holds() throws Exception;
    }

    @BeforeClass
    public static void startMIDlet() throws Exception {
        // The width and height, 320 and 240, give the landscape screen that the engine's canvas
        // runs on.
        org.microemu.app.Headless.main(new String[] {
                "--usesystemclassloader", "--resizableDevice", "320", "240", "jukebox.CMIDlet" });
        waitUntil(new Condition() {
            public boolean holds() throws Exception {
                return playerState() == Player.STARTED;
            }
        });
    }

    static void waitUntil(Condition condition) throws Exception {
        // 200 polls 50 ms apart, about ten seconds.
        for (int i = 0; i < 200; i++) {
            if (condition.holds()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** The player of the engine's sound channel. */
    static Player player() throws Exception {
        Field players = SoundManager.class.getDeclaredField("players");
        players.setAccessible(true);
        // Slot 0 is the channel the engine plays on.
        return ((Player[]) players.get(null))[0];
    }

    static int playerState() throws Exception {
        Player player = player();
        // -1 matches none of Player's state constants, so no player yet reads as not started.
        return player == null ? -1 : player.getState();
    }

    @Test
    public void startShowsTheCanvasAndPlays() throws Exception {
        waitUntil(new Condition() {
            public boolean holds() {
                return DisplayCanvas.display.getCurrent() instanceof DisplayCanvas;
            }
        });
        assertEquals(Engine.STATE_PLAYING, Engine.state);
        assertEquals(Player.STARTED, playerState());
    }

    @Test
    public void pauseStopsTheSoundAndStartPlaysOn() throws Exception {
        // Kept to show that start plays on with the same player and track rather than starting
        // over.
        Player playing = player();
        int track = Engine.track;
        CMIDlet.instance.pauseApp();
        waitUntil(new Condition() {
            public boolean holds() throws Exception {
                // Pause both stops the sound and reports the MIDlet hidden through
                // DisplayCanvas.setVisible.
                return playerState() == Player.PREFETCHED && !DisplayCanvas.visible;
            }
        });
        CMIDlet.instance.startApp();
        waitUntil(new Condition() {
            public boolean holds() throws Exception {
                return playerState() == Player.STARTED && DisplayCanvas.visible;
            }
        });
        assertSame(playing, player());
        assertEquals(track, Engine.track);
    }

    @Test
    public void destroyStopsThenRestartsFromTheFirstTrack() throws Exception {
        CMIDlet.instance.destroyApp(false);
        // The first destroy request only moves the jukebox to STATE_STOPPED; the engine thread
        // then stops the sound on its next pass.
        assertEquals(Engine.STATE_STOPPED, Engine.state);
        waitUntil(new Condition() {
            public boolean holds() throws Exception {
                return playerState() == Player.PREFETCHED;
            }
        });
        assertFalse(Engine.playing);

        // The second request must have ended this thread and started a new one at track 0.
        Thread old = Engine.thread;
        CMIDlet.instance.destroyApp(false);
        assertFalse(old.isAlive());
        assertTrue(Engine.thread.isAlive());
        assertEquals(Engine.STATE_PLAYING, Engine.state);
        assertEquals(0, Engine.track);
        waitUntil(new Condition() {
            public boolean holds() throws Exception {
                return playerState() == Player.STARTED;
            }
        });
    }

    @Test
    public void tracksPlayInTurnAndTheFirstFollowsTheLast() throws Exception {
        // One switch per track, so the last one wraps back to track 0. Each switch waits at most
        // one track time, the longest being 5000 ms, within waitUntil's ten seconds.
        for (int k = 1; k <= Engine.TRACK_TIMES.length; k++) {
            final Player before = player();
            final int next = (Engine.track + 1) % Engine.TRACK_TIMES.length;
            waitUntil(new Condition() {
                public boolean holds() throws Exception {
                    // A new player object shows that the next clip took over the channel.
                    return Engine.track == next && player() != before && playerState() == Player.STARTED;
                }
            });
        }
    }

    @Test
    public void portraitHandsOnTheDisplayAndLandscapeShowsTheCanvasAgain() throws Exception {
        final Form next = new Form("next");
        // The screen that is expected to become current while the device is in portrait.
        DisplayCanvas.setNextScreen(next);
        final Thread landscape = DisplayCanvas.thread;
        // A height greater than the width makes portrait, and the landscape display thread is
        // expected to end and leave thread null.
        DisplayCanvas.setRunning(240, 320);
        waitUntil(new Condition() {
            public boolean holds() {
                return DisplayCanvas.display.getCurrent() == next && !landscape.isAlive();
            }
        });
        assertNull(DisplayCanvas.thread);

        // Back in landscape, a fresh display thread starts and the canvas becomes current again.
        DisplayCanvas.setRunning(320, 240);
        assertNotSame(landscape, DisplayCanvas.thread);
        waitUntil(new Condition() {
            public boolean holds() {
                return DisplayCanvas.display.getCurrent() == DisplayCanvas.instance;
            }
        });
        // Clears the pending screen so later tests meet no leftover portrait screen.
        DisplayCanvas.setNextScreen(null);
    }
}
