import static org.junit.Assert.*;

import org.junit.Test;

public class MissingFileTest {
    @Test
    public void messageShowsAndRightSoftKeyDismissesIt() throws Exception {
        Phone.start();
        Phone.waitUntilIn("confirm");
        Phone.press(Phone.RIGHT_SOFT);
        // the logo stays for 1.5 s, while the MIDlet's thread reads no key
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.pixel(88, 110) == 0x806040;
            }
        });
        // open runs on its own thread because it keeps running while the message is shown. It must
        // still be alive here and end after the key.
        Thread reader = new Thread() {
            public void run() {
                TextReader.open("/text/missing.txt");
            }
        };
        reader.start();
        // The message counts as drawn once the logo colour at the centre goes or a white pixel
        // appears.
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.pixel(88, 110) != 0x806040 || hasWhite();
            }
        });
        assertTrue("the message is drawn", hasWhite());
        assertTrue(reader.isAlive());
        // a reader takes some seconds over the message; by then the JVM has compiled the key loop
        Thread.sleep(4000);
        Phone.press(Phone.RIGHT_SOFT);
        // join waits at most 2 seconds.
        reader.join(2000);
        assertFalse("the right soft key dismisses the message", reader.isAlive());
    }

    /**
     * Scans rows 20 to 199 of the 176-pixel-wide screen for a white pixel.
     */
    private static boolean hasWhite() {
        for (int y = 20; y < 200; y++) {
            for (int x = 0; x < 176; x++) {
                if (Phone.pixel(x, y) == 0xFFFFFF) {
                    return true;
                }
            }
        }
        return false;
    }
}
