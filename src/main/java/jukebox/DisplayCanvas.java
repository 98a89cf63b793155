/*
 * A full-screen canvas that, while the screen is wider than tall, runs a thread that makes itself
 * the current screen. Once landscape ends and it is visible, the thread switches to nextScreen if
 * one is set. Size changes start or stop this through setRunning, show and hide update the visible
 * flag, and both wake the thread through lock. Painting goes to Engine.paint.
 */
package jukebox;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Helper class for dealing with specific MIDP behaviour.
 */
public final class DisplayCanvas extends Canvas implements Runnable {

    /**
     * Guards visible, running and the thread handoff; every change to them calls notifyAll on it.
     */
    static Object lock = new Object();
    static DisplayCanvas instance = null;
    static Display display = null;
    static Displayable nextScreen = null;
    static Thread thread = null;
    static boolean visible = false;
    static boolean running = false;

    static int state;
    

    public DisplayCanvas() {
        setFullScreenMode(true);
    }

    static {
        // Runs on class load, so CMIDlet must already have been constructed and have set its
        // instance.
        display = Display.getDisplay(CMIDlet.instance);
    }

    protected final void hideNotify() {
        try {
            setVisible(this, false);
        } catch (Throwable _e) {
        }
    }

    protected final void showNotify() {
        try {
            setVisible(this, true);
            repaint();
        } catch (Throwable _e) {
        }
    }

    protected final void sizeChanged(int width, int height) {
        try {
            setRunning(width, height);
        } catch (Throwable _e) {
        }
    }

    protected final void paint(Graphics g) {
        try {
            Engine.paint(g, true);
        } catch (Throwable _e) {
        }
    }

    /**
     * Each wait sits in a loop because notifyAll wakes the thread on any change, not only the one
     * it waits for.
     */
    public final void run() {
        synchronized (lock) {
            do {
                while (running) {
                    while (!visible) {
                        waitFor(lock, 0);
                    }
                    if (!running) {
                        break;
                    }
                    display.setCurrent(instance);
                    setFullScreenMode(true);

                    while (display.getCurrent() != this) {
                        waitFor(lock, 0);
                    }
                    // Waits until the canvas is both visible and no longer running, that is, until
                    // the screen has left landscape.
                    while (running || !visible) {
                        waitFor(lock, 0);
                    }
                    if (nextScreen != null) {
                        display.setCurrent(nextScreen);
                        while (display.getCurrent() != nextScreen) {
                            waitFor(lock, 0);
                        }
                    }
                    do {
                            waitFor(lock, 2000);
                    } while (!visible);
                }
                // After running is cleared, the thread drops its reference to itself and to the
                // canvas, so a later landscape size change builds new ones.
                instance = null;
                thread = null;
                state = -1;
                return;
            } while (true);
        }
    }

    /**
     * If wait fails, for example when interrupted, the thread sleeps instead, 5 ms for an
     * unbounded wait, and the caller's loop checks again.
     */
    private static void waitFor(Object monitor, long timeout) {
        try {
            if (timeout <= 0) {
                monitor.wait();
            } else {
                monitor.wait(timeout);
            }
        } catch (Throwable _e) {
            try {
                if (timeout <= 0) {
                    timeout = 5;
                }
                Thread.sleep(timeout);
            } catch (Throwable _e2) {
            }
        }
    }

    public static void setNextScreen(Displayable d) {
        DisplayCanvas.nextScreen = d;
    }

    /**
     * Ignores displayables that are not current, so notifications from a screen being left change
     * nothing.
     */
    public static void setVisible(Displayable d, boolean visible) {
        if (display.getCurrent() != d) {
            return;
        }
        synchronized (lock) {
            DisplayCanvas.visible = visible;
            lock.notifyAll();
        }
    }

    /**
     * A landscape size such as 320 by 240 sets running and starts the thread if none exists; any
     * other size clears running.
     */
    public static void setRunning(int width, int height) {
        try {
            synchronized (lock) {
                if (width > height) {
                    running = true;
                    if (thread == null) {
                        if (instance == null) {
                            instance = new DisplayCanvas();
                        }
                        thread = new Thread(instance);
                        thread.start();
                    }
                } else {
                    running = false;
                }
                lock.notifyAll();
            }
        } catch (Exception _e) {
        }
    }
}
