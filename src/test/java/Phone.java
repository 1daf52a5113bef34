import java.awt.image.BufferedImage;

import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: starts the MIDlet once per test JVM in MicroEmulator's headless host with the stub
 * device, sends keys and taps to MainCanvas.instance and reads the screen MainCanvas draws on.
 */
final class Phone {
    /**
     * These match the soft-key codes SoftKeys.detect gives when microedition.platform names no
     * known family, as SoftKeysTest checks.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    private static Thread midletThread;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet and answers the sound question; returns once the main menu runs. */
    static synchronized void startToMenu() throws Exception {
        // Only the first call starts the MIDlet; later test classes in the same JVM share it and
        // its static state.
        if (midletThread != null) {
            return;
        }
        start();
        waitUntilIn("confirm");
        // The right soft key gives the other answer to the one StartTest takes with the left key.
        press(RIGHT_SOFT);
        waitFor(new Condition() {
            public boolean holds() {
                // The item count is checked too, because openMenu can be running before its list
                // holds the three main-menu items.
                return where().equals("openMenu") && ListMenu.getItemCount() == 3;
            }
        });
    }

    static void start() throws Exception {
        // With the system class loader, the MIDlet's classes are the same ones whose statics the
        // tests read.
        Headless.main(new String[] {"--usesystemclassloader", "--device", "ClippedRGBDevice", "NDGE"});
        waitFor(new Condition() {
            public boolean holds() {
                // Stays null until some thread runs MainCanvas.run, so the wait keeps retrying.
                return (midletThread = findMidletThread()) != null;
            }
        });
    }

    private static Thread findMidletThread() {
        // Ten spare slots, because threads may start between activeCount and enumerate, which
        // drops any that do not fit.
        Thread[] threads = new Thread[Thread.activeCount() + 10];
        int count = Thread.enumerate(threads);
        for (int i = 0; i < count; i++) {
            StackTraceElement[] trace = threads[i].getStackTrace();
            for (int j = 0; j < trace.length; j++) {
                if (trace[j].getClassName().equals("MainCanvas") && trace[j].getMethodName().equals("run")) {
                    return threads[i];
                }
            }
        }
        return null;
    }

    /** The innermost method of MainCanvas that the MIDlet's thread is running. */
    static String where() {
        StackTraceElement[] trace = midletThread.getStackTrace();
        for (int i = 0; i < trace.length; i++) {
            // trace[0] is the innermost frame, so the first match is the innermost MainCanvas
            // method; "" when none is on the stack.
            if (trace[i].getClassName().equals("MainCanvas")) {
                return trace[i].getMethodName();
            }
        }
        return "";
    }

    /** How many openMenu frames the MIDlet's thread holds: the menu depth plus one. */
    static int menuFrames() {
        int frames = 0;
        StackTraceElement[] trace = midletThread.getStackTrace();
        for (int i = 0; i < trace.length; i++) {
            if (trace[i].getClassName().equals("MainCanvas") && trace[i].getMethodName().equals("openMenu")) {
                frames++;
            }
        }
        return frames;
    }

    /** Waits until the MIDlet's thread sleeps in the input loop of d's method. */
    static void waitUntilIn(final String method) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                StackTraceElement[] trace = midletThread.getStackTrace();
                // Covers both sleep and a native sleep variant; the state is checked as well
                // because the trace is only a snapshot.
                return trace.length > 0 && trace[0].getMethodName().startsWith("sleep")
                        && midletThread.getState() == Thread.State.TIMED_WAITING && where().equals(method);
            }
        });
    }

    static void waitFor(Condition condition) throws Exception {
        waitFor(condition, 15000);
    }

    /**
     * Presses the key again while it shows no effect: a press that comes before the MIDlet's loop
     * starts is cleared by it.
     */
    static void pressUntil(int key, Condition effect) throws Exception {
        for (int i = 0; i < 5; i++) {
            press(key);
            try {
                waitFor(effect, 1500);
                return;
            } catch (AssertionError e) {
            }
        }
        // After five misses of 1.5 s each, one last check throws the usual timeout error with
        // where().
        waitFor(effect, 0);
    }

    static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) {
                // midletThread is still null while start() looks for it.
                throw new AssertionError("timed out; the MIDlet is in MainCanvas." + (midletThread == null ? "?" : where()));
            }
            Thread.sleep(1);
        }
    }

    /** A state the MIDlet is still building, such as a list not yet made, does not hold yet. */
    private static boolean holds(Condition condition) throws Exception {
        try {
            return condition.holds();
        } catch (RuntimeException e) {
            return false;
        }
    }

    static void press(int key) throws InterruptedException {
        MainCanvas.instance.keyPressed(key);
        Thread.sleep(200);
        MainCanvas.instance.keyReleased(key);
        Thread.sleep(60);
    }

    static void tap(int x, int y) throws InterruptedException {
        MainCanvas.instance.pointerPressed(x, y);
        Thread.sleep(120);
        MainCanvas.instance.pointerReleased(x, y);
        Thread.sleep(60);
    }

    static int pixel(int x, int y) {
        J2SEMutableImage image = (J2SEMutableImage) ((J2SEDisplayGraphics) MainCanvas.bufferGraphics).getImage();
        // The alpha byte is dropped, so callers compare plain 0xRRGGBB values.
        return ((BufferedImage) image.getImage()).getRGB(x, y) & 0xFFFFFF;
    }
}
