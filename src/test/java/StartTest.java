/*
 * Launches the MIDlet and follows it from the fading splash through the sound question and logo to
 * the main menu, then checks the menu's labels and colours on screen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    private static int green() {
        // The green byte of pixel 88,110 tracks the splash fading in.
        return Phone.pixel(88, 110) >> 8 & 0xFF;
    }

    @Test
    public void splashFadesInThenSoundQuestionLogoAndMainMenuInSettingsColours() throws Exception {
        Phone.start();
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return green() > 0;
            }
        });
        // The first nonzero sample must be below the final 0x99, proving an in-between step was
        // drawn.
        int firstGreen = green();
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return green() >= 0x99;
            }
        });
        assertTrue("the splash fades in", firstGreen < 0x99);

        Phone.waitUntilIn("confirm");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.pixel(88, 110) == 0x806040;
            }
        });
        // Да loads /snd/music.mp3: no "not found" message stops the start.
        Phone.waitUntilIn("openMenu");

        String[] labels = {"О программе", "Книга", "Выход"};
        assertEquals(labels.length, ListMenu.getItemCount());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], ListMenu.getSelectedItem());
            // next wraps to 0 after the last label, so the loop ends with the first entry selected
            // again.
            final int next = (i + 1) % labels.length;
            Phone.pressUntil(Phone.DOWN, new Phone.Condition() {
                public boolean holds() {
                    return ListMenu.getSelectedIndex() == next;
                }
            });
        }
        // The expected colours below follow from the numbers: 48, 80 and 112 less 60 give 0 after
        // clamping, 20 and 52, that is 0x001434; 20, 40, 110 is 0x14286E.
        Thread.sleep(300);
        // fon.png (48,80,112) darkened by the brightness 60, red clamped at 0
        assertEquals(0x001434, Phone.pixel(2, 40));
        // list fill colour "20,40,110" without alpha
        assertEquals(0x14286E, Phone.pixel(8, 80));
        // Rows start at 65 and 95 with 30 pixels each, and the first entry is selected after the
        // loop.
        assertTrue("selected label in the selected text colour", rowHas(65, 0xFFFF00));
        assertTrue("other labels in the text colour", rowHas(95, 0xFFFFFF));
    }

    private static boolean rowHas(int top, int colour) {
        for (int y = top; y < top + 30; y++) {
            for (int x = 5; x < 171; x++) {
                if (Phone.pixel(x, y) == colour) {
                    return true;
                }
            }
        }
        return false;
    }
}
