/*
 * Opens the first chapter through the menus and checks the page's position under step, page, end
 * and auto-scroll keys. BitmapFont.getTotalHeight reports that position as the scroll offset plus
 * the 180-pixel view, so the top of the page reads 180.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PageTest {
    /**
     * Selects the second main entry, opens its nine-entry submenu and fires the selected entry,
     * waiting until openText runs with the position at the top, 220 - 40 = 180.
     */
    static void openChapter() throws Exception {
        Phone.startToMenu();
        Phone.pressUntil(Phone.DOWN, new Phone.Condition() {
            public boolean holds() {
                return ListMenu.getSelectedIndex() == 1;
            }
        });
        Phone.pressUntil(Phone.FIRE, new Phone.Condition() {
            public boolean holds() {
                return ListMenu.getItemCount() == 9;
            }
        });
        Phone.pressUntil(Phone.FIRE, new Phone.Condition() {
            public boolean holds() {
                return Phone.where().equals("openText") && BitmapFont.getTotalHeight() == 220 - 40;
            }
        });
        Thread.sleep(300);
    }

    /**
     * Holds the key until the position moves, then releases it and waits 200 ms, so one change may
     * span several steps; the tests therefore check multiples, such as a DOWN change of 20
     * counting as two 10-pixel steps.
     */
    private static int changeAfter(int key, final int before) throws Exception {
        MainCanvas.instance.keyPressed(key);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return BitmapFont.getTotalHeight() != before;
            }
        });
        MainCanvas.instance.keyReleased(key);
        Thread.sleep(200);
        return BitmapFont.getTotalHeight() - before;
    }

    @Test
    public void scrollsByStepPageAndEndsAndAutoScrollStopsAtTheEnd() throws Exception {
        openChapter();
        final int view = 220 - 40;
        assertEquals("at the top the position is the view height", view, BitmapFont.getTotalHeight());
        // the [img] picture (80x48, #c08020) sits centred under the first line
        assertEquals(0xC08020, Phone.pixel(88, 50));

        // Each move back is measured from where the move forward ended, view + down, so it must
        // undo that move exactly.
        int down = changeAfter(Phone.DOWN, view);
        assertTrue(down > 0 && down % 10 == 0);
        int up = changeAfter(Phone.UP, view + down);
        assertEquals(-down, up);
        int page = changeAfter(Phone.RIGHT, view);
        assertTrue(page > 0 && page % view == 0);
        assertEquals(-page, changeAfter(Phone.LEFT, view + page));

        Phone.press('9');
        final int end = BitmapFont.getTotalHeight();
        assertTrue("the page is longer than the screen", end > 3 * view);
        Phone.press(Phone.DOWN);
        assertEquals("scrolling stops at the end", end, BitmapFont.getTotalHeight());
        Phone.press('3');
        assertEquals(view, BitmapFont.getTotalHeight());

        // From the end, LEFT scrolls back a page, and FIRE then auto-scrolls until the position
        // returns to end.
        Phone.press('9');
        Phone.press(Phone.LEFT);
        assertTrue(BitmapFont.getTotalHeight() < end);
        Phone.press(Phone.FIRE);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return BitmapFont.getTotalHeight() == end;
            }
        });
        Thread.sleep(300);
        // auto-scroll has stopped by itself: the up key scrolls again instead of slowing it
        assertTrue(changeAfter(Phone.UP, end) < 0);
    }
}
