/*
 * Plays in-memory audio clips on two channels through MIDP Players, driven by a command queue for
 * each channel. Callers store clip bytes with load, then issue play and stop requests that only
 * append records to a fixed circular queue. processQueue later drains each queue in order and
 * drives the Players, either on a worker thread started by init or through update on the caller's
 * thread. Shared static arrays hold channel state (player, clip, priority, state) and clip data.
 * init must run first and release tears everything down; many steps switch on Config flags.
 */
package SETT;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound manager class (for playing sound clips).
 */
public final class SoundManager implements Runnable {

    /**
     * Percentage applied to each clip volume when playback starts; init sets it to 100, which
     * leaves volumes unchanged.
     */
    static int volumeScale;

    private static final int SOUND_CHANNELS = 2;

    /**
     * Each channel owns a circular queue of this many records, each record SOUND_QUEUE_ELEM_SIZE
     * ints long.
     */
    private static final int SOUND_QUEUE_SIZE = 7;
    private static final int SOUND_QUEUE_ELEM_SIZE = 5;

    /**
     * NONE marks a queued record cancelled by a later duplicate; processQueue matches no case for
     * it and only dequeues it.
     */
    private static final int SOUND_CMD_NONE = 0;
    private static final int SOUND_CMD_PREPARE = 1;
    private static final int SOUND_CMD_CLOSE = 2;
    private static final int SOUND_CMD_PLAY = 3;
    private static final int SOUND_CMD_STOP = 4;
    private static final int SOUND_CMD_PAUSE = 5;
    private static final int SOUND_CMD_RESUME = 6;

    private static final int SOUND_STATE_NODATA = 0;
    private static final int SOUND_STATE_STOP = 1;
    private static final int SOUND_STATE_PLAY = 2;
    private static final int SOUND_STATE_PAUSE = 3;

    /**
     * True only between init and release; most entry points return early while it is false.
     */
    private static boolean active = false;

    /**
     * Indexed by channel slot; an entry is null when that channel has no player.
     */
    private static Player[] players;
    static int clipCount;
    /**
     * Raw clip bytes and their type codes, indexed by clip id and filled by setClip.
     */
    private static byte[][] clips;
    private static int[] clipTypes;
    /**
     * Clip durations in milliseconds and channel start times exist only with timed playback;
     * isStillPlaying compares the two.
     */
    private static int[] durations;
    private static Player[] preloadedPlayers;
    private static long[] startTimes;

    private static int[] currentClip;
    /**
     * A lower value means a higher priority; prepare compares it against the value of a new
     * request.
     */
    private static int[] priorities;
    private static int[] states;
    private static int[] volumes;
    private static int[] loopCounts;

    private static Thread worker;
    private static SoundManager runner;
    
    /**
     * The queues of all channels share one flat array of SOUND_CHANNELS times SOUND_QUEUE_SIZE
     * times SOUND_QUEUE_ELEM_SIZE ints, 70 in all. queueHead and queueSize give each channel's
     * head index and record count.
     */
    private static int[] commands;
    private static int[] queueHead;
    private static int[] queueSize;

    /**
     * Folds any index into 0..SOUND_QUEUE_SIZE-1 so queue positions wrap; for example 9 becomes 2
     * and -1 becomes 6.
     */
    private static int wrapIndex(int n) {
        while (n >= SOUND_QUEUE_SIZE)
            n -= SOUND_QUEUE_SIZE;
        while (n < 0)
            n += SOUND_QUEUE_SIZE;
        return n;
    }

    /**
     * Start of a record in commands: slot 1, index 2 gives 1*35 + 2*5 = 45.
     */
    private static int slotOffset(int slot, int index) {
        return (slot * (SOUND_QUEUE_SIZE * SOUND_QUEUE_ELEM_SIZE)) + (index * SOUND_QUEUE_ELEM_SIZE);
    }

    /**
     * Reads one field of the channel's head record, the one processQueue is currently handling.
     */
    private static int readCommand(int slot, int field) {
        return commands[slotOffset(slot, queueHead[slot]) + field];
    }

    /**
     * Records are laid out as command, clip, priority, volume, loops at offsets 0 to 4. Calls made
     * before init or after release are ignored. The game thread enqueues while the worker
     * dequeues, so both hold the class lock.
     */
    private static synchronized void enqueue(int slot, int command, int clip, int priority, int volume, int loops) {
        if (!active) {
            return;
        }
        int head = queueHead[slot];
        int size = queueSize[slot];
        // Tail is the first free position after the live records; head 5 with size 4 gives 2.
        int tail = wrapIndex(head + size);

        // remove redundant command
        for (int k = 0; k < size; k++) {
            // Walks backwards from the newest record; tail - k - 1 can drop below zero, and
            // wrapIndex folds it back.
            int prev = slotOffset(slot, wrapIndex(tail - k - 1));
            // Matching records are cancelled in place, not removed, so the count still grows. For
            // PLAY and PREPARE, a record is cancelled only when its priority value is equal or
            // larger. A queued PLAY at 3 is cleared by a new PLAY at 1 but kept for a new PLAY at
            // 5.
            if (commands[prev] == command && ((command != SOUND_CMD_PLAY && command != SOUND_CMD_PREPARE) || commands[prev + 2] >= priority)) {
                commands[prev] = SOUND_CMD_NONE;
            }
        }

        // The new record always goes at the tail, after any cancelled ones.
        int base = slotOffset(slot, tail);
        commands[base] = command;
        commands[base + 1] = clip;
        commands[base + 2] = priority;
        commands[base + 3] = volume;
        commands[base + 4] = loops;
        queueSize[slot]++;
    }

    /**
     * Queues a command with every data field set to -1; stopChannel uses it for STOP, whose
     * handler reads none of them.
     */
    private static void enqueueCommand(int slot, int command) {
        enqueue(slot, command, -1, -1, -1, -1);
    }

    /**
     * Drops the head record; processQueue calls it after each command, even one that threw.
     */
    private static synchronized void dequeue(int slot) {
        queueHead[slot] = wrapIndex(queueHead[slot] + 1);
        queueSize[slot]--;
    }

    /**
     * Allocates all channel and clip arrays, marks the manager active and, when the sound thread
     * is enabled, starts the worker. Does nothing when sound is disabled in Config.
     */
    public static void init(int clipCount) throws Exception {
        if (!Config.soundEnabled) {
            return;
        }
        players = new Player[SOUND_CHANNELS];
        if (Config.preloadPlayers) {
            preloadedPlayers = new Player[clipCount];
        }
        
        currentClip = new int[SOUND_CHANNELS];
        priorities = new int[SOUND_CHANNELS];
        states = new int[SOUND_CHANNELS];
        volumes = new int[SOUND_CHANNELS];
        loopCounts = new int[SOUND_CHANNELS];
        commands = new int[SOUND_CHANNELS * SOUND_QUEUE_SIZE * SOUND_QUEUE_ELEM_SIZE];
        queueHead = new int[SOUND_CHANNELS];
        queueSize = new int[SOUND_CHANNELS];
        
        for (int slot=0; slot < SOUND_CHANNELS; slot++) {
            currentClip[slot] = -1;
            queueHead[slot] = 0;
            queueSize[slot] = 0;
        }

        SoundManager.clipCount = clipCount;
        clips = new byte[clipCount][];
        clipTypes = new int[clipCount];
        if (Config.useTimedPlayback) {
            durations = new int[clipCount];
            startTimes = new long[SOUND_CHANNELS];
        }
        volumeScale = 100;
        // Active is set before the worker starts, so the worker's first processQueue pass does not
        // return early.
        active = true;

        if (Config.useSoundThread) {
            runner = new SoundManager();
            worker = new Thread(runner);
            worker.start();
        }
    }

    /**
     * Stops the worker, closes every player and clears all arrays; afterwards most calls return
     * early until init runs again.
     */
    public static void release() throws Exception {
        if (!Config.soundEnabled) {
            return;
        }

        // The worker ends first, so that it reads nothing released below.
        Thread old = worker;
        worker = null;
        if (old != null) {
            old.join();
        }

        stopAll();

        // Players are closed before active is cleared, because closePlayer returns early once
        // active is false.
        for (int slot=0; slot < SOUND_CHANNELS; slot++) {
            closePlayer(slot);
        }
        players = null;
        active = false;

        for (int i=0; i < clipCount; i++) {
            clips[i] = null;
        }
        clips = null;
        clipTypes = null;
        if (Config.useTimedPlayback) {
            durations = null;
            startTimes = null;
        }

        // Preloaded players are closed here, because closePlayer leaves them open when players are
        // preloaded.
        if (Config.preloadPlayers) {
            for (int i=0; i < clipCount; i++) {
                if (preloadedPlayers[i] != null) {
                    preloadedPlayers[i].close();
                }
                preloadedPlayers[i] = null;
            }
        }

        currentClip = null;
        priorities = null;
        states = null;
        volumes = null;
        loopCounts = null;
        commands = null;
        queueHead = null;
        queueSize = null;
        System.gc();
    }

    /**
     * Opens the resource pack at resourcePath and stores the resource whose id doubles as the clip
     * id; a negative id is ignored.
     */
    public static void load(String resourcePath, int resourceId) throws Exception {
        if (!Config.soundEnabled) {
            return;
        }
        if (!active) {
            return;
        }
        if (resourceId < 0) {
            return;
        }
        ResourceLoader.openPack(resourcePath);
        setClip(ResourceLoader.readResource(resourceId), ResourceLoader.lastResourceType, resourceId);
    }

    /**
     * Stores the clip bytes and type for clipId. With preloading enabled it also builds that
     * clip's Player now, realizing and optionally prefetching it so prepare can skip those steps.
     */
    private static void setClip(byte[] clipData, int clipType, int clipId) throws Exception {
        if (!Config.soundEnabled) {
            return;
        }
        if (!active) {
            return;
        }
        clips[clipId] = clipData;
        clipTypes[clipId] = clipType;

        if (Config.preloadPlayers) {
            preloadedPlayers[clipId] = Manager.createPlayer(new ByteArrayInputStream(clips[clipId]), ResourceLoader.getContentType(clipTypes[clipId]));
            if (Config.realizeOnLoad) {
                preloadedPlayers[clipId].realize();
                if (Config.prefetchOnLoad) {
                    preloadedPlayers[clipId].prefetch();
                }
            }
        }
    }

    /**
     * Drops the clip bytes and, with preloading, closes and forgets that clip's Player; negative
     * ids are ignored.
     */
    static void unload(int clipId) throws Exception {
        if (!Config.soundEnabled) {
            return;
        }
        if (!active) {
            return;
        }
        if (clipId < 0) {
            return;
        }
        clips[clipId] = null;

        if (Config.preloadPlayers) {
            if (preloadedPlayers[clipId] != null) {
                preloadedPlayers[clipId].close();
            }
            preloadedPlayers[clipId] = null;
        }
        System.gc();
    }

    /**
     * Only queues the request, and playback starts when processQueue reaches it. A negative clip
     * id or zero volume is dropped, and a loop count of 0 means loop forever.
     */
    public static void play(int slot, int clipId, int loopCount, int volume, int priority) {
        if (!Config.soundEnabled) {
            return;
        }
        if (clipId < 0 || volume == 0) {
            return;
        }
        enqueue(slot, SOUND_CMD_PLAY, clipId, priority, volume, loopCount);
    }

    /**
     * Queues a stop for the channel; earlier queued stops on it are cancelled as duplicates.
     */
    static final void stopChannel(int slot) {
        if (!Config.soundEnabled) {
            return;
        }
        enqueueCommand(slot, SOUND_CMD_STOP);
    }

    /**
     * Reads the clip and priority from the head record, so it must only run while that record is
     * still queued, before dequeue. A channel already playing with a lower priority value keeps
     * its clip. The same clip already loaded is reused without recreating the player.
     */
    private static void prepare(int slot) throws Exception {
        if (!Config.soundEnabled) {
            return;
        }
        int clipId = readCommand(slot, 1);
        int priority = readCommand(slot, 2);

        switch (states[slot]) {
            case SOUND_STATE_PLAY:
                // A smaller value means higher priority here: a new request whose priority
                // value is above the current one cannot interrupt it.
                if (priorities[slot] < priority) {
                    return;
                }
                break;
            default:
                break;
        }
        if (currentClip[slot] == clipId && states[slot] != SOUND_STATE_NODATA) {
            return;
        }
        // The old player is stopped and released before the new clip's player takes the slot.
        closePlayer(slot);

        // With preloading the slot borrows the clip's existing Player; otherwise a fresh Player is
        // built from the stored bytes and content type.
        if (Config.preloadPlayers) {
            players[slot] = preloadedPlayers[clipId];
        } else {
            players[slot] = Manager.createPlayer(new ByteArrayInputStream(clips[clipId]), ResourceLoader.getContentType(clipTypes[clipId]));
        }
        if (players[slot] == null) {
            return;
        }

        // Realize and prefetch run here only when setClip did not already do them at load time.
        if (!Config.realizeOnLoad) {
            players[slot].realize();
        }
        if (!Config.prefetchOnLoad) {
            players[slot].prefetch();
        }
        states[slot] = SOUND_STATE_STOP;
        currentClip[slot] = clipId;
    }

    /**
     * Runs prepare first, then starts the channel only if prepare left it in STOP with a player. A
     * request that prepare refused leaves the state at PLAY, so it is dropped. A clip that is
     * already playing is not restarted either.
     */
    private static void startPlayback(int slot) throws Exception {
        if (!Config.soundEnabled) {
            return;
        }
        prepare(slot);
        switch (states[slot]) {
            case SOUND_STATE_STOP:
                if (players[slot] != null) {
                    int clipId = readCommand(slot, 1);
                    int priority = readCommand(slot, 2);
                    int loopCount = readCommand(slot, 4);
                    // This volume is later scaled as volume * volumeScale / 100: volume 80 at
                    // scale 50 gives level 40.
                    int volume = readCommand(slot, 3);

                    // A queued loop count of 0 becomes -1, which a MIDP Player treats as looping
                    // indefinitely.
                    if (loopCount == 0) {
                        players[slot].setLoopCount(-1);
                    } else {
                        players[slot].setLoopCount(loopCount);
                    }
                    ((VolumeControl) players[slot].getControl("VolumeControl")).setLevel((volume * volumeScale) * 100 / 10000);
                    // With resetMediaTime the clip restarts from its beginning instead of where a
                    // stopped player left off.
                    if (Config.resetMediaTime) {
                        players[slot].setMediaTime(0);
                    }
                    players[slot].start();
                    // The values of the running request are kept so that prepare and
                    // isStillPlaying can judge later requests.
                    states[slot] = SOUND_STATE_PLAY;
                    volumes[slot] = volume;
                    loopCounts[slot] = loopCount;
                    priorities[slot] = priority;
                    currentClip[slot] = clipId;
                    if (Config.useTimedPlayback) {
                        startTimes[slot] = System.currentTimeMillis();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stops the channel's player and marks it STOP. With closeOnStop the player is also closed,
     * which leaves the state at NODATA so the next play builds a new player.
     */
    private static void stopPlayer(int slot) throws Exception {
        if (players[slot] == null) {
            return;
        }
        players[slot].stop();
        states[slot] = SOUND_STATE_STOP;
        if (Config.closeOnStop) {
            closePlayer(slot);
        }
        if (Config.useTimedPlayback) {
            startTimes[slot] = 0;
        }
    }

    /**
     * Only a PLAY channel can pause and only a PAUSE channel can resume; other states ignore these
     * commands.
     */
    private static void pausePlayer(int slot) throws Exception {
        switch (states[slot]) {
            case SOUND_STATE_PLAY:
                if (players[slot] != null) {
                    players[slot].stop();
                    states[slot] = SOUND_STATE_PAUSE;
                }
                break;
            default:
                break;
        }
    }

    private static void resumePlayer(int slot) throws Exception {
        switch (states[slot]) {
            case SOUND_STATE_PAUSE:
                if (players[slot] != null) {
                    players[slot].start();
                    states[slot] = SOUND_STATE_PLAY;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Without the sound thread this drives the queue on each call. With it, this replaces a worker
     * that has died, and once release has cleared worker it does nothing.
     */
    public static void update() {
        if (Config.useSoundThread) {
            if (worker != null && !worker.isAlive()) {
                // A thread that has ended can't be started again, so a new one takes the queue.
                worker = new Thread(runner);
                worker.start();
            }
        } else {
            processQueue();
        }
    }

    /**
     * Drains each channel's queue in order, one command at a time, on whichever thread calls it.
     */
    private static void processQueue() {
        if (!Config.soundEnabled) {
            return;
        }
        if (!active) {
            return;
        }
        for (int slot=0; slot < SOUND_CHANNELS; slot++) {
            // A channel marked PLAY whose clip has ended is set to STOP first, so prepare's
            // priority check doesn't block new requests for it. A check that throws counts as
            // ended.
            if (queueSize[slot] > 0 && states[slot] == SOUND_STATE_PLAY) {
                boolean playing;
                try {
                    playing = isStillPlaying(slot);
                } catch (Exception _e) {
                    playing = false;
                }
                if (!playing) {
                    states[slot] = SOUND_STATE_STOP;
                }
            }
            // Errors from a command are swallowed and its record is still dequeued, so one failing
            // command can't block the rest of the queue.
            while (queueSize[slot] > 0) {
                try {
                    int command = readCommand(slot, 0);
                    switch (command) {
                        case SOUND_CMD_PREPARE:
                            prepare(slot);
                                break;
                        case SOUND_CMD_PLAY:
                            startPlayback(slot);
                                break;
                        case SOUND_CMD_STOP:
                            stopPlayer(slot);
                                break;
                        case SOUND_CMD_PAUSE:
                            pausePlayer(slot);
                                break;
                        case SOUND_CMD_RESUME:
                            resumePlayer(slot);
                                break;
                        case SOUND_CMD_CLOSE:
                            closePlayer(slot);
                    }
                } catch (Exception _e) {
                }
                dequeue(slot);
            }
        }
    }

    public final void run() {
        while (worker == Thread.currentThread()) {
            processQueue();
            try {
                // Polls the queue updateRate times per second until release clears worker or a
                // later init replaces it.
                Thread.sleep(1000/Config.updateRate);
            } catch (Exception _e) {
            }
        }
    }

    /**
     * Reports whether the channel still sounds, using the Player's STARTED state or, with timed
     * playback, the elapsed clock time.
     */
    private static boolean isStillPlaying(int slot) throws Exception {
        if (!Config.soundEnabled) {
            return false;
        }
        if (!active) {
            return false;
        }
        if (players[slot] == null) {
            return false;
        }
        if (Config.useTimedPlayback) {
            int clipId;
            if ((clipId = currentClipOf(slot)) < 0) {
                return false;
            }
            // With timed playback, a clip counts as ended once elapsed time exceeds duration times
            // loop count. A loop count of 0 loops forever, so such a clip never reads as ended.
            if (loopCounts[slot] > 0 && System.currentTimeMillis() - startTimes[slot] > durations[clipId] * loopCounts[slot]) {
                return false;
            }
        } else {
            if (players[slot].getState() != Player.STARTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Records a clip's length in milliseconds for timed playback; it is ignored otherwise, since
     * durations only exists then.
     */
    public static void setDuration(int clipId, int duration) throws Exception {
        if (!Config.soundEnabled) {
            return;
        }
        if (!Config.useTimedPlayback) {
            return;
        }
        if (!active) {
            return;
        }
        if (clipId < 0) {
            return;
        }
        durations[clipId] = duration;
    }

    /**
     * Stops and releases the channel's player and marks the channel NODATA, which makes prepare
     * build a player on the next request.
     */
    private static void closePlayer(int slot) throws Exception {
        if (!Config.soundEnabled) {
            return;
        }
        if (!active) {
            return;
        }
        if (players[slot] != null) {
            players[slot].stop();
            // Deallocates only when resources were not prefetched at load, and closes only players
            // that are not preloaded, since release closes those.
            if (!Config.prefetchOnLoad) {
                players[slot].deallocate();
            }
            if (!Config.preloadPlayers) {
                players[slot].close();
            }
            players[slot] = null;
            System.gc();
        }
        states[slot] = SOUND_STATE_NODATA;
    }

    /**
     * Queues a stop on every channel; nothing stops until the queue is processed.
     */
    public static void stopAll() {
        for (int slot=0; slot < SOUND_CHANNELS; slot++) {
            stopChannel(slot);
        }
    }

    /**
     * Returns -1 when the manager is inactive or before the arrays exist.
     */
    private static int currentClipOf(int slot) {
        if (!active) {
            return -1;
        }
        if (currentClip != null) {
            return currentClip[slot];
        }
        return -1;
    }
}
