package jukebox;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * A destroy request in a state other than 15 or 16 ends the MIDlet; it gets a JVM of its own.
 */
public class CMIDletTest {

    @Test
    public void destroyInAnotherStateEndsTheMIDlet() throws Exception {
        // The system class loader lets CMIDlet.instance here be the instance the emulator runs.
        org.microemu.app.Headless.main(new String[] {
                "--usesystemclassloader", "--resizableDevice", "320", "240", "jukebox.CMIDlet" });
        assertNotNull(MIDletBridge.getMIDletContext(CMIDlet.instance));
        // The state before the first start.
        Engine.state = 0;
        CMIDlet.instance.destroyApp(true);
        // A null MIDlet context shows the MIDlet has ended.
        assertNull(MIDletBridge.getMIDletContext(CMIDlet.instance));
    }
}
