package SETT;

/**
 * Sound settings read by SoundManager, set for MicroEmulator's MIDI player.
 */
final class Config {

    /** When cleared, every SoundManager call does nothing. */
    static boolean soundEnabled = true;
    /** Players are made when a clip is loaded instead of when it is prepared. */
    static boolean preloadPlayers = false;
    /** A preloaded player is realized at load time. */
    static boolean realizeOnLoad = false;
    /** A preloaded player is prefetched at load time. */
    static boolean prefetchOnLoad = false;
    /** The end of a clip is read from its duration instead of from the player's state. */
    static boolean useTimedPlayback = false;
    /** A worker thread drives the queue; when cleared, update() does. */
    static boolean useSoundThread = true;
    /** A clip restarts from its beginning instead of playing on from where it stopped. */
    static boolean resetMediaTime = false;
    /** A stopped player is closed. */
    static boolean closeOnStop = false;
    /** Queue polls per second of the worker thread. */
    static int updateRate = 10;
}
