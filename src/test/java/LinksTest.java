/*
 * Opens a chapter page, lists its links with the left soft key and fires the second one to get a
 * TextBox holding its address. It then sends that TextBox's back command to the canvas and leaves
 * the page back to the chapter submenu.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class LinksTest {
    @Test
    public void leftSoftKeyListsLinksFireShowsAddressBackReturns() throws Exception {
        PageTest.openChapter();
        Phone.pressUntil(Phone.LEFT_SOFT, new Phone.Condition() {
            public boolean holds() {
                return ListMenu.getItemCount() == 2;
            }
        });
        assertEquals("Сайт книги", ListMenu.getSelectedItem());
        Phone.pressUntil(Phone.DOWN, new Phone.Condition() {
            public boolean holds() {
                return ListMenu.getSelectedIndex() == 1;
            }
        });
        Phone.pressUntil(Phone.FIRE, new Phone.Condition() {
            public boolean holds() {
                return NDGE.m_displayDisplay.getCurrent() instanceof TextBox;
            }
        });
        TextBox textBox = (TextBox) NDGE.m_displayDisplay.getCurrent();
        assertEquals("http://example.org/author", textBox.getString());

        // MicroEmulator hands the chosen command to the listener, as here
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        Vector commands = (Vector) getCommands.invoke(textBox);
        Command back = null;
        // If several BACK commands exist the last one wins; with none, back stays null and
        // commandAction receives null.
        for (int i = 0; i < commands.size(); i++) {
            if (((Command) commands.elementAt(i)).getCommandType() == Command.BACK) {
                back = (Command) commands.elementAt(i);
            }
        }
        // The command goes straight to the canvas with the TextBox as its source.
        MainCanvas.instance.commandAction(back, textBox);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return NDGE.m_displayDisplay.getCurrent() == MainCanvas.instance;
            }
        });

        // One right soft key press is sent outright, then more until the chapter submenu with its
        // nine entries runs again.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.pressUntil(Phone.RIGHT_SOFT, new Phone.Condition() {
            public boolean holds() {
                return Phone.where().equals("openMenu") && ListMenu.getItemCount() == 9;
            }
        });
        assertEquals("Глава 1", ListMenu.getSelectedItem());
        assertEquals("leaving the page unwinds to the submenu's call", 2, Phone.menuFrames());
    }
}
