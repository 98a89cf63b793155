package jukebox;

import javax.microedition.midlet.MIDlet;

/**
 * MIDlet class for running the jukebox.
 */
public class CMIDlet extends MIDlet {

    public static CMIDlet instance;
    public static Engine engine;

    public CMIDlet() {
        instance = this;
        engine = new Engine();
    }

    public void startApp() {
        engine.start();
    }

    public void pauseApp() {
        engine.pause();
    }

    public void destroyApp(boolean unconditional) {
        // STATE_PLAYING only moves to STATE_STOPPED. STATE_STOPPED restarts the engine instead of
        // exiting. Any other state ends the MIDlet.
        switch (Engine.state) {
            case Engine.STATE_PLAYING:
                Engine.state = Engine.STATE_STOPPED;
                break;
            case Engine.STATE_STOPPED:
                Engine.running = false;
                Engine.reset();
                Engine.reload();
                engine.restart();
                startApp();
                break;
            default:
                notifyDestroyed();
                break;
        }
    }
}
