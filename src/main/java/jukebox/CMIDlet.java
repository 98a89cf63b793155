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
        // State 15 only moves to 16. State 16 restarts the engine instead of exiting. Any other
        // state ends the MIDlet.
        switch (Engine.state) {
            case 15:
                Engine.state = 16;
                break;
            case 16:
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
