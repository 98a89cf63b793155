/*
 * Runs SoundManager through its static API the way the engine does, with the pack's clips, and
 * checks results by reading its private static fields through reflection. Commands are queued and
 * carried out later, by the worker thread or by update(). For that reason most checks poll with
 * waitFor for the player to appear in the expected state. SoundManager and Config are static and
 * shared, so tearDown releases the manager and resets the Config flags that tests change before
 * the next test runs.
 */
package SETT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/**
 * SoundManager as the engine calls it, on the sound pack and MicroEmulator's MIDI players.
 */
public class SoundManagerTest {

    private static final String PACK = "/sound.pak";

    /** Sets SoundManager up with the pack's three clips, as the engine does. */
    private static void initPack() throws Exception {
        SoundManager.init(3);
        for (int i = 0; i < 3; i++) {
            SoundManager.load(PACK, i);
        }
    }

    /**
     * The fields are static, so get(null) reads them without an instance.
     */
    private static Object field(String name) throws Exception {
        Field field = SoundManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** The channels' players; null before init and after release. */
    private static Player[] players() throws Exception {
        return (Player[]) field("players");
    }

    private static Player player(int slot) throws Exception {
        return players()[slot];
    }

    /** Waits for the worker thread to give the channel a player other than old in the state. */
    private static Player waitFor(int slot, int state, Player old) throws Exception {
        // Up to 100 polls 50 ms apart, about five seconds, before the test fails.
        for (int i = 0; i < 100; i++) {
            Player p = player(slot);
            // Passing an old player makes the wait skip it and hold out for a replacement; passing
            // null accepts any player.
            if (p != null && p != old && p.getState() == state) {
                return p;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("channel " + slot + " never reached player state " + state);
    }

    @After
    public void tearDown() throws Exception {
        // A null array means init was never called or the test already released, so release is
        // skipped then.
        if (players() != null) {
            SoundManager.release();
        }
        // These are the defaults declared in Config; restoring them keeps one test's settings from
        // reaching the next.
        Config.useTimedPlayback = false;
        Config.useSoundThread = true;
        Config.preloadPlayers = false;
        Config.updateRate = 10;
    }

    @Test
    public void loadedClipPlays() throws Exception {
        initPack();
        SoundManager.play(0, 0, 0, 100, 1);
        assertEquals("audio/midi", waitFor(0, Player.STARTED, null).getContentType());
    }

    @Test
    public void stopChannelStopsOneAndStopAllStopsBoth() throws Exception {
        initPack();
        SoundManager.play(0, 0, 0, 100, 1);
        SoundManager.play(1, 1, 0, 100, 1);
        Player second = waitFor(1, Player.STARTED, null);
        waitFor(0, Player.STARTED, null);
        SoundManager.stopChannel(0);
        // With closeOnStop left cleared, the stopped player is expected to drop back to PREFETCHED
        // rather than close.
        waitFor(0, Player.PREFETCHED, null);
        // stopChannel(0) must leave channel 1's player running.
        assertEquals(Player.STARTED, second.getState());
        SoundManager.stopAll();
        waitFor(1, Player.PREFETCHED, null);
    }

    @Test
    public void lowerPriorityWaitsUntilTheClipHasEnded() throws Exception {
        // With timed playback the clip's end comes from its duration, here 500 ms.
        Config.useTimedPlayback = true;
        initPack();
        SoundManager.setDuration(0, 500);
        SoundManager.play(0, 0, 1, 100, 1);
        Player first = waitFor(0, Player.STARTED, null);
        // This request comes right away, well inside the 500 ms, and is expected to be refused
        // rather than held.
        SoundManager.play(0, 1, 0, 100, 5);
        Thread.sleep(300);
        // After 300 ms of 500, the first player must still hold the channel.
        assertSame(first, player(0));
        Thread.sleep(300);
        // By now about 600 ms have passed, more than 500, so the repeated request must replace the
        // player.
        SoundManager.play(0, 1, 0, 100, 5);
        waitFor(0, Player.STARTED, first);
    }

    @Test
    public void foreverLoopingClipKeepsPlayingUnderTimedPlayback() throws Exception {
        Config.useTimedPlayback = true;
        initPack();
        SoundManager.setDuration(0, 100);
        SoundManager.play(0, 0, 0, 100, 1);
        Player first = waitFor(0, Player.STARTED, null);
        // At 300 ms, three times the 100 ms duration, the channel would be free if the duration
        // alone ended the clip.
        Thread.sleep(300);
        SoundManager.play(0, 1, 0, 100, 5);
        Thread.sleep(300);
        // Unlike the previous test, the priority-5 request is refused even after the duration has
        // passed.
        assertSame(first, player(0));
        assertEquals(Player.STARTED, first.getState());
    }

    @Test
    public void sameClipAfterStopReusesItsPlayer() throws Exception {
        initPack();
        SoundManager.play(0, 2, 0, 100, 1);
        Player first = waitFor(0, Player.STARTED, null);
        SoundManager.stopChannel(0);
        waitFor(0, Player.PREFETCHED, null);
        SoundManager.play(0, 2, 0, 100, 1);
        // Identity, not just state: the stopped player of the same clip is started again instead
        // of a new one being made.
        assertSame(first, waitFor(0, Player.STARTED, null));
    }

    @Test
    public void updateDrivesTheQueueWithoutTheSoundThread() throws Exception {
        Config.useSoundThread = false;
        initPack();
        SoundManager.play(0, 0, 0, 100, 1);
        // Long enough for two polls at updateRate 10 if a worker existed; none does, so nothing is
        // taken.
        Thread.sleep(200);
        assertNull(player(0));
        SoundManager.update();
        // A single update() call takes the queued play and starts the player before returning.
        assertEquals(Player.STARTED, player(0).getState());
    }

    @Test
    public void releaseClosesThePlayersAndEndsTheWorker() throws Exception {
        initPack();
        SoundManager.play(0, 0, 0, 100, 1);
        Player first = waitFor(0, Player.STARTED, null);
        Thread worker = (Thread) field("worker");
        SoundManager.release();
        assertEquals(Player.CLOSED, first.getState());
        assertNull(players());
        // A reload follows at once; the old worker must still end, not poll beside the new one.
        initPack();
        worker.join(1000);
        assertFalse(worker.isAlive());
    }

    @Test
    public void harmlessMistakesAreIgnored() throws Exception {
        // Before init, these calls are expected to return without throwing.
        SoundManager.play(0, 0, 0, 100, 1);
        SoundManager.stopAll();
        SoundManager.load(PACK, 0);
        Config.useSoundThread = false;
        initPack();
        // Neither clip -1 nor volume 0 may give a channel a player.
        SoundManager.play(0, -1, 0, 100, 1);
        SoundManager.play(1, 0, 0, 0, 1);
        SoundManager.update();
        assertNull(player(0));
        assertNull(player(1));
        SoundManager.play(0, 0, 0, 100, 1);
        SoundManager.update();
        assertTrue(player(0) != null);
    }

    @Test
    public void commandsQueuedWhileTheWorkerRunsAreEachTakenOnce() throws Exception {
        // 1000 polls per second keeps the worker dequeuing while the game thread queues, so both
        // touch the queue at the same time.
        Config.updateRate = 1000;
        initPack();
        final int[] count = new int[1];
        Thread game = new Thread() {
            public void run() {
                long end = System.currentTimeMillis() + 300;
                while (System.currentTimeMillis() < end) {
                    SoundManager.stopChannel(0);
                    count[0]++;
                }
            }
        };
        game.start();
        game.join();
        // Gives the worker time to take what the game thread left queued.
        Thread.sleep(100);
        // Every record queued is dequeued once, none lost or taken twice, so the head has moved
        // on by the count around a channel's 7 records.
        assertEquals(0, ((int[]) field("queueSize"))[0]);
        // For example, 10 stops would move the head 10 places around 7, leaving it at 3.
        assertEquals(count[0] % 7, ((int[]) field("queueHead"))[0]);
    }

    @Test
    public void unloadClosesThePreloadedPlayer() throws Exception {
        Config.preloadPlayers = true;
        initPack();
        // With preloading, players exist once clips are loaded; slot 1 holds clip 1's player.
        Player preloaded = ((Player[]) field("preloadedPlayers"))[1];
        SoundManager.unload(1);
        assertEquals(Player.CLOSED, preloaded.getState());
    }
}
