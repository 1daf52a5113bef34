/*
 * Walks the main menu with keys and taps, opens the second entry's submenu, drags it, and goes
 * back with the right soft key.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
    @Test
    public void keysWrapTapsOpenSubmenuDragScrollsAndBackKeepsSelection() throws Exception {
        Phone.startToMenu();
        // With three entries, index 2 reached by UP and index 0 reached by DOWN show the list
        // wrapping at both ends.
        Phone.pressUntil(Phone.UP, new Phone.Condition() {
            public boolean holds() {
                return ListMenu.getSelectedIndex() == 2;
            }
        });
        Phone.pressUntil(Phone.DOWN, new Phone.Condition() {
            public boolean holds() {
                return ListMenu.getSelectedIndex() == 0;
            }
        });

        // main menu rows start at y 65, 30 pixels each: the first tap selects "Книга", the second opens it
        Phone.tap(88, 110);
        // 110 less 65 is 45, inside the second row (95 to 124), so this tap only selects index 1
        // and opens nothing.
        assertEquals(1, ListMenu.getSelectedIndex());
        assertEquals(1, Phone.menuFrames());
        Phone.tap(88, 110);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return ListMenu.getItemCount() == 9;
            }
        });
        assertEquals(2, Phone.menuFrames());

        // The drag moves from y 150 to y 110, 40 pixels up; the check turns the submenu's position
        // into pixels as topIndex rows of 30 plus scrollOffset.
        MainCanvas.instance.pointerPressed(88, 150);
        Thread.sleep(120);
        MainCanvas.instance.pointerDragged(88, 110);
        Thread.sleep(120);
        MainCanvas.instance.pointerReleased(88, 110);
        assertEquals("dragged up by 40 pixels", 40, ListMenu.topIndex * 30 + ListMenu.scrollOffset);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return ListMenu.getItemCount() == 3;
            }
        });
        assertEquals("Книга", ListMenu.getSelectedItem());
        assertEquals("going back unwinds the submenu's call", 1, Phone.menuFrames());
    }
}
