/*
 * Sets or clears microedition.platform before each detect() and checks both codes for Motorola,
 * Siemens, other and absent platforms.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SoftKeysTest {
    private static void assertKeys(String platform, int left, int right) {
        if (platform == null) {
            System.clearProperty("microedition.platform");
        } else {
            System.setProperty("microedition.platform", platform);
        }
        SoftKeys.detect();
        assertEquals(platform, left, SoftKeys.getLeft());
        assertEquals(platform, right, SoftKeys.getRight());
    }

    @Test
    public void codesForEachPlatformFamilyAndTheDefault() {
        assertKeys("motorola-V3", -21, -22);
        // SIE-S65 lower-cases to sie-s65, which starts with sie-, giving -1 and -4.
        assertKeys("SIE-S65", -1, -4);
        assertKeys("Nokia6300/07.21", -6, -7);
        assertKeys(null, -6, -7);
    }
}
