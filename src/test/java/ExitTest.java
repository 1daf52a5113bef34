/*
 * Drives the exit question from the main menu: the right soft key asks, a second right soft key
 * keeps the same MIDlet in the menu, and the left soft key ends with MicroEmulator reporting
 * another current MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void rightSoftKeyAsksNoStaysYesDestroys() throws Exception {
        Phone.startToMenu();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitUntilIn("confirm");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitUntilIn("openMenu");
        assertSame(NDGE.m_midletNDGE, MIDletBridge.getCurrentMIDlet());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitUntilIn("confirm");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != NDGE.m_midletNDGE;
            }
        });
    }
}
