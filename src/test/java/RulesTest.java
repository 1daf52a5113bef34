/*
 * Checks the static helpers the MIDlet's screens share, TextReader, ListMenu, BitmapFont,
 * ResourceImageLoader and MediaUtil, by setting their state directly and reading it back.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, checked while the MIDlet waits at its exit question. */
public class RulesTest {
    /**
     * startToMenu reuses a MIDlet already running in this JVM; the right soft key then brings up
     * the exit question from the main menu.
     */
    @BeforeClass
    public static void parkAtExitQuestion() throws Exception {
        Phone.startToMenu();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitUntilIn("confirm");
    }

    @Test
    public void textReaderMapsWindows1251AndSplitsOnCrOrLf() {
        // CR LF counts as one line break, while LF LF leaves an empty line that readLine skips;
        // the last line has no terminator.
        TextReader.setStream(new ByteArrayInputStream(new byte[] {
            (byte) 0xC0, (byte) 0xFF, (byte) 0xA8, (byte) 0xB8, 'a', 13, 10, 'b', 10, 10, 'c'}));
        assertEquals("\u0410\u044F\u0401\u0451a", TextReader.readLine());
        assertFalse(TextReader.isEndOfStream());
        assertEquals("b", TextReader.readLine());
        assertEquals("a blank line vanishes", "c", TextReader.readLine());
        assertTrue(TextReader.isEndOfStream());
    }

    @Test
    public void textReaderWithoutAStreamReportsTheEnd() {
        TextReader.setStream(null);
        assertEquals("", TextReader.readLine());
        assertTrue("a missing file ends its read loop", TextReader.isEndOfStream());
    }

    @Test
    public void listMenuWindowFollowsSelectionAndWraps() {
        ListMenu.reset();
        for (int i = 0; i < 10; i++) {
            ListMenu.addItem("item " + i);
        }
        // With an area 100 pixels high and rows of 20, five rows fit, so topIndex must move once
        // the selection passes index 4.
        ListMenu.setArea(5, 20, 100, 100);
        ListMenu.setItemHeight(20);
        for (int i = 0; i < 5; i++) {
            ListMenu.moveDown();
        }
        assertEquals(5, ListMenu.getSelectedIndex());
        assertEquals("the sixth row passes the 100 pixel area", 1, ListMenu.topIndex);
        ListMenu.selectIndex(0);
        ListMenu.moveUp();
        assertEquals(9, ListMenu.getSelectedIndex());
        // Wrapping up from 0 selects 9, and topIndex 5 shows rows 5 to 9 in the five visible rows.
        assertEquals("the last item is shown on the bottom row", 5, ListMenu.topIndex);
        ListMenu.moveDown();
        assertEquals(0, ListMenu.getSelectedIndex());
        assertEquals(0, ListMenu.topIndex);

        // With topIndex 0, y 70 is 50 pixels below the area top at 20, which falls in row 2 (40 to
        // 59).
        ListMenu.handlePointer(50, 70);
        assertEquals("a tap on another row selects it", 2, ListMenu.getSelectedIndex());
        assertEquals(0, ListMenu.isSelectionHit());
        ListMenu.handlePointer(50, 70);
        assertEquals("a second tap hits the selection", 1, ListMenu.isSelectionHit());

        ListMenu.selectIndex(0);
        ListMenu.moveUp();
        assertEquals(5, ListMenu.topIndex);
        // y 130 is 110 pixels into an area 100 high, so no row is hit and index 9 stays selected.
        ListMenu.handlePointer(50, 130);
        assertEquals("a tap below the last row selects nothing", 9, ListMenu.getSelectedIndex());
        ListMenu.setArea(60, 20, 100, 100);
        ListMenu.handlePointer(50, 50);
        assertEquals("a tap left of the area selects nothing", 9, ListMenu.getSelectedIndex());
    }

    @Test
    public void bitmapFontWrapsParagraphsWordsLongWordsAndReservesImageLines() {
        // m is the width of one m in the buffer's font, so 100 * m leaves room for short lines and
        // only the CR splits this text.
        int m = MainCanvas.bufferGraphics.getFont().stringWidth("m");
        Vector lines = BitmapFont.wrapText("aa bb\rcc", 100 * m);
        assertEquals(2, lines.size());
        assertEquals("aa bb", lines.elementAt(0));
        assertEquals("cc", lines.elementAt(1));

        // The width fits mmmm with its space exactly, so the second word starts a new line and the
        // space stays on the first.
        int width = MainCanvas.bufferGraphics.getFont().stringWidth("mmmm ");
        lines = BitmapFont.wrapText("mmmm mmmm", width);
        assertEquals("mmmm ", lines.elementAt(0));
        assertEquals("mmmm", lines.elementAt(1));
        lines = BitmapFont.wrapText("mmmmmmmmmm", width);
        assertTrue("an over-long word is cut", lines.size() > 1);
        assertEquals("mmmmmmmmmm", join(lines));

        // An image 2 * fontHeight + 1 high needs three text lines, so three lines are reserved
        // under the tag; the finally clears the image even if wrapText throws.
        int fontHeight = MainCanvas.bufferGraphics.getFont().getHeight();
        BitmapFont.addImage(Image.createImage(10, 2 * fontHeight + 1));
        try {
            lines = BitmapFont.wrapText("[IMG 0]\rx", 100 * m);
        } finally {
            BitmapFont.clearAll();
        }
        assertEquals("[IMG 0]", lines.elementAt(0));
        assertEquals("three blank lines below the tag", "x", lines.elementAt(4));
        assertEquals(" ", lines.elementAt(3));
    }

    @Test
    public void bitmapFontMeasuresAndDrawsACharacterWithoutAGlyphAsAQuestionMark() {
        // A dash with no glyph must measure like the question mark it is drawn as; the curly
        // quotes only have to draw without throwing.
        assertEquals(BitmapFont.measureString("a?b"), BitmapFont.measureString("a\u2014b"));
        BitmapFont.drawString("\u201Ca\u201D", 0, 0);
    }

    private static String join(Vector lines) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            text.append(lines.elementAt(i));
        }
        return text.toString();
    }

    @Test
    public void bitmapFontScrollIsClampedToTheText() {
        // The area is five lines high and the position is the scroll offset plus the area height,
        // so it starts at 5h.
        int h = MainCanvas.bufferGraphics.getFont().getHeight();
        BitmapFont.setArea(5, 20, 100, 5 * h);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 20; i++) {
            text.append("line\r");
        }
        assertEquals(20 * h, BitmapFont.layoutText(text.toString()));
        // Scrolling h + 3 from 5h gives 6h + 3; a huge scroll down stops at the text height 20h
        // and a huge scroll up at the area height 5h.
        BitmapFont.scrollDown(h + 3);
        assertEquals(6 * h + 3, BitmapFont.getTotalHeight());
        BitmapFont.scrollDown(1000 * h);
        assertEquals("the last line stays at the bottom", 20 * h, BitmapFont.getTotalHeight());
        BitmapFont.scrollUp(1000 * h);
        assertEquals(5 * h, BitmapFont.getTotalHeight());

        BitmapFont.layoutText("short\r");
        BitmapFont.scrollDown(3 * h);
        assertEquals("text shorter than the area does not move", 5 * h, BitmapFont.getTotalHeight());
    }

    @Test
    public void resourceImageLoaderReadsHeaderAndUndoesTheKey() {
        ResourceImageLoader.load("font/sys.dat", 0);
        // A one-byte key that does not match gives null instead of an image; the six-byte key
        // below gives the 100 by 60 first image.
        ResourceImageLoader.setKey(new byte[] {1}, 0);
        assertNull("a wrong key gives no image", ResourceImageLoader.getImage(0));
        ResourceImageLoader.setKey(new byte[] {112, 117, 98, 108, 105, 99}, 0);
        Image splash = ResourceImageLoader.getImage(0);
        assertEquals(100, splash.getWidth());
        assertEquals(60, splash.getHeight());

        ResourceImageLoader.load("two.dat", 0);
        ResourceImageLoader.setKey(null, 0);
        assertEquals("the second image of two", 5, ResourceImageLoader.getImage(1).getWidth());
        assertEquals(3, ResourceImageLoader.getImage(0).getWidth());
    }

    @Test
    public void mediaUtilScalesNearestNeighbourAndReplacesAlpha() {
        // Scaling 2 by 1 to 4 by 2 makes each source pixel a 2 by 2 block, so each row reads red,
        // red, blue, blue.
        Image source = Image.createRGBImage(new int[] {0xFFFF0000, 0xFF0000FF}, 2, 1, true);
        Image scaled = MediaUtil.scaleImage(source, 4, 2);
        int[] pixels = new int[8];
        scaled.getRGB(pixels, 0, 4, 0, 0, 4, 2);
        int red = 0xFFFF0000, blue = 0xFF0000FF;
        assertArrayEquals(new int[] {red, red, blue, blue, red, red, blue, blue}, pixels);

        int[] faded = new int[2];
        MediaUtil.withAlpha(source, 0x80).getRGB(faded, 0, 2, 0, 0, 2, 1);
        assertArrayEquals(new int[] {0x80FF0000, 0x800000FF}, faded);
    }
}
