/*
 * Runs a full-screen text-browsing app on a MIDP canvas. It reads settings, shows a splash and
 * logo, then walks menus built from /sys index files and shows text pages loaded from /text or
 * from http addresses. Every screen is drawn into an off-screen buffer through bufferGraphics, and
 * refresh() pushes that buffer to the display via paint. A thread started in the constructor runs
 * run(), which ends by calling openMenu. openMenu recurses for submenus and calls openText for
 * pages, and each of these polling loops reads input fields that the key and pointer callbacks
 * write from the event thread. ListMenu, BitmapFont and GradientBar hold the list, text layout and
 * scrollbar state that these loops share, so each screen rebuilds that state when it takes over.
 */
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class MainCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Graphics of bufferImage, the target of every draw call in this class; it is also handed to
     * GradientBar.create so the scrollbar draws into the same buffer.
     */
    public static Graphics bufferGraphics;
    private static Image bufferImage;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Set to 1 only after run() has loaded and tinted /img/fon.png; drawBackground draws that
     * image over the fill colour only when this is 1.
     */
    private static int hasBackground;
    /**
     * Holds the answer to the sound question in run(), 1 for yes and 0 for no.
     */
    private static int soundEnabled;
    private static int backgroundColor;
    private static int textColor;
    private static int clockColor;
    private static int clockShadowColor;
    private static int listColor;
    private static int listTextColor;
    /**
     * Both bar heights are taken from the bar images after any scaling in run(), and the content
     * area everywhere is screenHeight - (topBarHeight + bottomBarHeight).
     */
    private static int topBarHeight;
    private static int bottomBarHeight;
    private static int lineHeight;
    /**
     * Height of the bitmap font's glyph image, used to centre labels vertically in the bars and to
     * size list rows.
     */
    private static int textHeight;
    /**
     * Pixels moved by one UP or DOWN press on a page when auto-scroll is off.
     */
    private static int scrollStep;
    /**
     * Pixels moved per pass while a page auto-scrolls; UP, DOWN and drags only change it inside
     * 1..10, though the starting value comes straight from settings.
     */
    private static int scrollSpeed;
    /**
     * Key codes of the soft keys as reported by SoftKeys.detect() in run().
     */
    private static int rightSoftKey;
    private static int leftSoftKey;
    /**
     * Written by the event thread in keyPressed and keyReleased and read by the polling loops on
     * the worker thread, so it is volatile to make each write visible across threads.
     */
    private static volatile int heldKeyCode;
    /**
     * Unlike heldKeyCode, keyReleased leaves this set, so a press that ends before a loop polls is
     * still seen; loops clear it once they have handled it.
     */
    private static int lastKeyCode;
    /**
     * Game action from keyRepeated; the loops copy it into gameAction so holding an arrow keeps
     * moving the selection or the text.
     */
    private static int repeatAction;
    private static int gameAction;
    /**
     * Height in pixels of one list row, fixed in run() before the first menu opens.
     */
    private static int rowHeight;
    /**
     * Toggled by KEY_NUM0 during auto-scroll and passed to drawPage as its scrollable flag, so 0
     * keeps the scrollbar hidden while the page scrolls itself.
     */
    private static int autoScroll;
    private static Font font;
    private static Image backgroundImage;
    private static Image logoImage;
    private static Image topImage;
    private static Image bottomImage;
    private static Calendar calendar;
    /**
     * Remembers the selected index for each menu depth so reopening a menu restores its cursor; 51
     * slots cover depths 0 to 50.
     */
    private static int[] menuSelections = new int[51];
    private static int menuDepth;
    /**
     * Shown again by commandAction when the link text box is dismissed with its back command.
     */
    public static MainCanvas instance;
    private static volatile int pointerX;
    private static volatile int pointerY;
    /**
     * Latest y from pointerDragged; loops copy it into pointerY after applying a drag so the next
     * delta starts from there.
     */
    private static int dragY;
    /**
     * 1 when the finger last moved up, 2 when it moved down, 0 when not dragging.
     */
    private static int dragDirection;
    private static volatile boolean pointerActive;
    private static Command okCommand;
    private static Command backCommand;
    private static TextBox textBox;

    public MainCanvas() {
        // Full-screen mode is set before getWidth and getHeight are read, so the buffer covers the
        // whole display rather than the area left by a title or command bar.
        this.setFullScreenMode(true);
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();

        // The buffer starts black so that anything drawn before the settings load sits on a known
        // background.
        bufferImage = Image.createImage(screenWidth, screenHeight);
        bufferGraphics = bufferImage.getGraphics();
        bufferGraphics.setColor(0, 0, 0);
        bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        bufferGraphics.setFont(font);
        lineHeight = font.getHeight();
        dragDirection = 0;
        dragY = 0;
        pointerY = 0;
        pointerX = 0;
        // Slot 0 loaded here is fetched later by ResourceImageLoader.getImage(0) in run(), after
        // setKey has been called for the same slot, and becomes the splash image.
        ResourceImageLoader.load("font/sys.dat", 0);

        // These commands are attached only to the link text box; the canvas itself has no commands
        // because it runs full screen and handles the soft keys directly, and the worker thread is
        // then started to run run().
        okCommand = new Command("Перейти", Command.OK, 1);
        backCommand = new Command("Назад", Command.BACK, 0);

        (new Thread(this)).start();
    }

    // Parses "r,g,b" or "a,r,g,b" into a packed ARGB value
    private static int parseColor(String str) {
        // Splits the string at each comma into the vector and then packs the parts; for example
        // "10,20,30" gives 0x000A141E and "128,255,0,0" gives 0x80FF0000.
        Vector vector = new Vector();
        int alpha = 0;
        byte componentOffset = 0;

        try {
            do {
                // A trailing comma leaves an empty remainder, which the length check below skips,
                // so "1,2,3," still yields three parts.
                int commaIndex = str.indexOf(',');
                if(commaIndex != -1) {
                    vector.addElement(str.substring(0, commaIndex));
                    str = str.substring(commaIndex + 1, str.length());
                    continue;
                }

                if(str.length() != 0) {
                    vector.addElement(str);
                }
                break;
            } while(true);
        } catch(final Exception ignored) {

        }

        // Four or more parts mean the first is alpha and the colour parts shift by one; with three
        // parts alpha stays 0, which Graphics.setColor ignores because it uses only the low 24
        // bits.
        if(vector.size() > 3) {
            alpha = Integer.parseInt((String) vector.elementAt(0)) << 24;
            componentOffset = 1;
        }

        // Parts are not trimmed, so " 20" or fewer than three parts makes parseInt or elementAt
        // throw, and the exception goes up to the caller.
        return alpha + ((Integer.parseInt((String) vector.elementAt(componentOffset)) << 16) + ((Integer.parseInt((String) vector.elementAt(componentOffset + 1)) << 8) + Integer.parseInt((String) vector.elementAt(componentOffset + 2))));
    }

    private static void drawBackground() {
        // The fill runs first so screen areas the background image does not cover, or transparent
        // pixels in it, still show backgroundColor.
        bufferGraphics.setColor(backgroundColor);
        bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
        if(hasBackground == 1)
                bufferGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawBars() {
        bufferGraphics.drawImage(topImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.drawImage(bottomImage, 0, screenHeight - bottomBarHeight, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawClock() {
        // A fresh Calendar is taken on every draw so the clock shows the current time on each
        // redraw.
        calendar = Calendar.getInstance();
        String hours = "" + calendar.get(Calendar.HOUR_OF_DAY);
        String minutes = "" + calendar.get(Calendar.MINUTE);

        // Pads single digits, so 9 hours 5 minutes becomes "09:05".
        if(hours.length() == 1) {
            hours = '0' + hours;
        }

        if(minutes.length() == 1) {
            minutes = '0' + minutes;
        }

        String clockText = hours + ":" + minutes;
        int clockWidth = BitmapFont.measureString(clockText);
        int clockX = screenWidth / 2 - clockWidth / 2;
        // Centres the clock horizontally and vertically inside the bottom bar, between the two
        // soft key labels.
        int clockY = screenHeight - (bottomBarHeight / 2 + textHeight / 2);
        // outline first, then the clock text on top
        BitmapFont.setFontColor(clockShadowColor);
        // Four copies offset by one pixel, two sideways, one down-right and one up-right, form the
        // outline behind the main text.
        BitmapFont.drawString(clockText, clockX + 1, clockY);
        BitmapFont.drawString(clockText, clockX - 1, clockY);
        BitmapFont.drawString(clockText, clockX + 1, clockY + 1);
        BitmapFont.drawString(clockText, clockX + 1, clockY - 1);
        BitmapFont.setFontColor(clockColor);
        BitmapFont.drawString(clockText, clockX, clockY);
        // Restores the normal text colour, because BitmapFont keeps the last colour set and later
        // labels would otherwise use the clock colour.
        BitmapFont.setFontColor(textColor);
    }

    public final void refresh() {
        // serviceRepaints blocks until paint has run, so the buffer is on screen before the caller
        // goes on to wait or poll.
        repaint();
        serviceRepaints();
    }

    private static void drawTitleBar(final String title, final String leftLabel, final String rightLabel) {
        // Title is centred in the top bar; the left label sits 3 pixels from the left edge and the
        // right label ends 3 pixels from the right edge, both centred in the bottom bar.
        BitmapFont.drawString(title, screenWidth / 2 - BitmapFont.measureString(title) / 2, topBarHeight / 2 - textHeight / 2);
        BitmapFont.drawString(leftLabel, 3, screenHeight - (bottomBarHeight / 2 + textHeight / 2));
        BitmapFont.drawString(rightLabel, screenWidth - BitmapFont.measureString(rightLabel) - 3, screenHeight - (bottomBarHeight / 2 + textHeight / 2));
    }

    // 1 = left soft key area, 2 = right soft key area, 3 = title bar, 0 = none
    private static int getPointerAction() {
        int action;
        // The bottom bar splits at the screen middle: on a 240 wide screen x 119 gives 1, x 121
        // gives 2, and x exactly 120 or 0 gives 0.
        if(pointerY > screenHeight - bottomBarHeight) {
            int softKey = 0;
            if(pointerX > 0 && pointerX < screenWidth / 2) {
                softKey = 1;
            } else if(pointerX < screenWidth && pointerX > screenWidth / 2) {
                softKey = 2;
            }
            action = softKey;
        } else {
            // A press above the bottom bar counts only inside the top bar; y 0 is excluded, which
            // matches the reset value used when no tap is pending.
            action = (pointerY > 0 && pointerY < topBarHeight) ? 3 : 0;
        }

        if(action != 0) {
            // Clearing the coordinates consumes the tap, so the next poll does not report the same
            // action again.
            pointerY = pointerX = 0;
        }
        return action;
    }

    private void drawPage(final String title, final int linkMode, final int scrollPos, final int contentHeight, final int scrollable) {
        // The left label is shown only when the page has links, matching the link key that
        // openText accepts only when hasLinks is set.
        String leftLabel = new String();
        if(linkMode == 1) {
            leftLabel = "Ссылки";
        }

        drawBackground();
        // Clipping to the content area keeps the laid-out text from drawing over the bars; the
        // clip is then reset so the bars, clock and labels can draw.
        bufferGraphics.setClip(0, topBarHeight, screenWidth, screenHeight - (topBarHeight + bottomBarHeight));
        BitmapFont.draw();
        bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
        drawBars();
        drawClock();
        // The scrollbar is drawn only when the text is taller than the content area and the
        // scrollable flag is set, so passing 0 hides it on idle redraws.
        if(contentHeight > screenHeight - (topBarHeight + bottomBarHeight) && scrollable != 0) {
            GradientBar.setPosition(scrollPos);
            GradientBar.draw();
        }

        drawTitleBar(title, leftLabel, "Назад");
        refresh();
    }

    private void drawMenu(final String title, final String rightLabel, final int contentHeight, final int viewHeight, final int rowCount, int fullRedraw) {
        // a partial redraw only refreshes the scrollbar strip
        if(fullRedraw == 0) {
                // With fullRedraw 0 the scrollbar is not redrawn, so the background painted inside
                // this 4 pixel strip covers it; an idle redraw therefore hides the scrollbar until
                // the next full redraw.
                bufferGraphics.setClip(screenWidth - 4, 0, 4, screenHeight);
        }

        drawBackground();
        if(fullRedraw != 0) {
            // The selection highlight is drawn before the items so item text stays on top of it.
            ListMenu.drawSelection();
            ListMenu.paintItems();
        }

        if(contentHeight > viewHeight && fullRedraw != 0) {
            // Position is the index of the row just below the visible area: topIndex 4, a partly
            // scrolled first row and rowCount 6 give 11.
            GradientBar.setPosition(ListMenu.topIndex + (ListMenu.scrollOffset == 0 ? 0 : 1) + rowCount);
            GradientBar.draw();
        }

        drawBars();
        drawClock();
        drawTitleBar(title, "", rightLabel);
        refresh();
        // The full clip must be restored here, because every other draw call assumes it.
        if(fullRedraw == 0) {
                bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    private static String truncateTitle(final String title) {
        String result = title;
        // When the title is too wide, the loop finds the first prefix wider than screenWidth - 10,
        // keeps one character less and appends "..."; if a 30-character prefix is the first to
        // exceed the limit, 29 characters are kept.
        if(BitmapFont.measureString(result) >= screenWidth) {
            for(int i = 0; i < result.length(); i++) {
                if(BitmapFont.measureString(result.substring(0, i)) <= screenWidth - 10) {
                    continue;
                }
                result = result.substring(0, i - 1) + "...";
                break;
            }
        }
        return result;
    }

    /**
     * Builds a list from an index file of title and target pairs, then polls input forever. It
     * leaves only by returning when going back from a depth above 0, by reopening itself after a
     * child screen, or by exiting the app.
     */
    private void openMenu(String title, final String indexFile) throws Exception {
        // A submenu that goes back, or a page, returns here, and this menu is built again in the
        // same call.
        reopen: while(true) {
        // Stays 0 when no scrollbar exists, which makes the idle check below true on every pass.
        long lastActivity = 0L;
        Vector vector = new Vector();
        int lineCount = 0;

        title = truncateTitle(title);
        // Only displays with full alpha support get the dimming overlay over the previous screen
        // while the index loads.
        if(NDGE.m_displayDisplay.numAlphaLevels() >= 256) {
            // translucent black overlay
            MediaUtil.drawColorStrip(bufferGraphics, 0, topBarHeight, screenWidth, screenHeight - (topBarHeight + bottomBarHeight), 0x7F000000);
        }

        final String exitQuestion = "Выйти из программы?";
        // Clears input left over from the previous screen so the key that opened this menu is not
        // handled again.
        dragY = pointerY = heldKeyCode = repeatAction = gameAction = lastKeyCode = 0;
        pointerActive = false;
        String newTitle = new String();
        String url = new String();

        // At the root the right soft key offers exit, and deeper it goes back.
        String rightLabel = (menuDepth == 0 ? "Выход" : "Назад");

        ListMenu.reset();
        TextReader.open("/sys/" + indexFile);

        // the index file holds pairs of lines: item title, target
        do {
            newTitle = TextReader.readLine().trim();
            // A stream ending on an empty title line stops the read, and a title with no target
            // line is dropped by the second check, so item and target lists always stay the same
            // length.
            if(TextReader.isEndOfStream() && newTitle.length() == 0) {
                break;
            }
            url = TextReader.readLine().trim();
            if(TextReader.isEndOfStream() && url.length() == 0) {
                break;
            }
            ListMenu.addItem(newTitle);
            vector.addElement(url);
        } while(true);

        TextReader.close();
        lineCount = ListMenu.getItemCount();
        final int contentHeight = ListMenu.getContentHeight();
        int viewY, viewHeight;
        // A list at least as tall as the content area fills it from under the top bar; a shorter
        // one is centred: screen 320, bars 20 each and content 100 give viewY 110 and viewHeight
        // 190, which reaches down to the bottom bar.
        if(contentHeight >= screenHeight - (topBarHeight + bottomBarHeight)) {
            viewY = topBarHeight;
            viewHeight = screenHeight - (topBarHeight + bottomBarHeight);
        } else {
            viewY = screenHeight / 2 - contentHeight / 2;
            viewHeight = screenHeight - (screenHeight / 2 - contentHeight / 2 + bottomBarHeight);
        }

        // Number of whole rows that fit; it sizes the scrollbar thumb and the position passed to
        // it.
        final int rowCount = viewHeight / rowHeight;
        ListMenu.setArea(5, viewY, screenWidth - 10, viewHeight);
        // Restores the cursor remembered for this depth, which is 0 on first entry or after going
        // back from it.
        ListMenu.selectIndex(menuSelections[menuDepth]);
        if(contentHeight > viewHeight) {
            GradientBar.create(screenWidth - 4, viewY, viewHeight, rowCount, rowCount, ListMenu.getItemCount(), bufferGraphics);
            lastActivity = System.currentTimeMillis();
        }

        drawMenu(title, rightLabel, contentHeight, viewHeight, rowCount, 1);
        do {
            final int pointerAction = getPointerAction();
            // Drag scrolling works in pixels, with position = topIndex * rowHeight + scrollOffset,
            // and then splits the new position back into a row index and remainder.
            if(dragDirection != 0 && contentHeight > viewHeight) {
                int scrollOffset;
                switch(dragDirection) {
                    default:
                        break;
                    case 1:
                        // Finger moved up: the delta is added. With rowHeight 20, topIndex 2,
                        // offset 5 and a 30 pixel drag, the position is 75, giving topIndex 3 and
                        // offset 15.
                        if((scrollOffset = ListMenu.topIndex * rowHeight + ListMenu.scrollOffset + (pointerY - dragY)) + viewHeight < contentHeight) {
                            ListMenu.topIndex = scrollOffset / rowHeight;
                            ListMenu.scrollOffset = scrollOffset - ListMenu.topIndex * rowHeight;
                        } else if(contentHeight > viewHeight) {
                            // Past the end the list is pinned to its bottom: 20 items, viewHeight
                            // 150 and rowHeight 20 give topIndex 12 and offset 10, and
                            // 12*20+10+150 equals 20*20.
                            ListMenu.topIndex = lineCount - viewHeight / rowHeight - 1;
                            ListMenu.scrollOffset = (lineCount - ListMenu.topIndex) * rowHeight - viewHeight;
                        }
                        break;
                    case 2:
                        // Finger moved down: the delta is subtracted, and any result at or below 0
                        // pins the list to its top.
                        if((scrollOffset = ListMenu.topIndex * rowHeight + ListMenu.scrollOffset - (dragY - pointerY)) > 0) {
                            ListMenu.topIndex = scrollOffset / rowHeight;
                            ListMenu.scrollOffset = scrollOffset - ListMenu.topIndex * rowHeight;
                        } else {
                            ListMenu.scrollOffset = 0;
                            ListMenu.topIndex = 0;
                        }
                        break;
                }

                // Consumes the applied delta, so the next pointerDragged measures only new
                // movement.
                pointerY = dragY;
                lastActivity = System.currentTimeMillis();
                drawMenu(title, rightLabel, contentHeight, viewHeight, rowCount, 1);
            } else if(heldKeyCode != 0 || lastKeyCode != 0 || repeatAction != 0 || pointerAction != 0 || pointerActive) {
                lastActivity = System.currentTimeMillis();
                if(repeatAction != 0) {
                    gameAction = repeatAction;
                }

                if(pointerActive) {
                    ListMenu.handlePointer(pointerX, pointerY);
                }

                if(gameAction == UP) {
                    ListMenu.moveUp();
                } else if(gameAction == DOWN) {
                    ListMenu.moveDown();
                } else if(gameAction == FIRE || ListMenu.isSelectionHit() == 1) {
                    final int selectedIndex = ListMenu.getSelectedIndex();
                    final String selectedText = ListMenu.getSelectedItem();
                    menuSelections[menuDepth] = selectedIndex;
                    if(((String)vector.elementAt(selectedIndex)).toLowerCase().trim().equals("[exit]")) {
                        if(confirm(exitQuestion, 1) != 0) {
                            NDGE.m_midletNDGE.destroyApp(true);
                        }
                    } else if(((String)vector.elementAt(selectedIndex)).endsWith(".mnu")) {
                        menuDepth++;
                        // Each submenu is opened by a nested call that returns when it goes back.
                        openMenu(selectedText, (String)vector.elementAt(selectedIndex));
                        // Reopening rebuilds this menu from its file, since the child screen has
                        // replaced the ListMenu items and GradientBar state.
                        continue reopen;
                    } else {
                        openText(selectedText, vector.elementAt(selectedIndex).toString());
                        continue reopen;
                    }
                } else if(lastKeyCode == rightSoftKey || lastKeyCode == KEY_POUND || pointerAction == 2) {
                    lastKeyCode = heldKeyCode = repeatAction = gameAction = 0;
                    pointerActive = false;
                    if(menuDepth == 0) {
                        if(confirm(exitQuestion, 1) != 0) {
                            NDGE.m_midletNDGE.destroyApp(true);
                        }
                    } else {
                        // Forgets the cursor for the depth being left, so entering this menu again
                        // starts at its first item.
                        menuSelections[menuDepth] = 0;
                        // The depth is clamped back into 0..50 so menuSelections is never read out
                        // of range.
                        if(--menuDepth < 0 || menuDepth > 50) {
                            menuDepth = 0;
                        }
                        return;
                    }
                }

                // After handling, the menu is redrawn and the input cleared, unless a key repeat
                // is active; this way a single press acts once but a held arrow keeps moving.
                drawMenu(title, rightLabel, contentHeight, viewHeight, rowCount, 1);
                if(repeatAction == 0) {
                    lastKeyCode = heldKeyCode = repeatAction = gameAction = 0;
                    pointerActive = false;
                }
            }
            // One idle second triggers the partial redraw, which hides the scrollbar and keeps the
            // clock current.
            if(System.currentTimeMillis() - lastActivity >= 1000L) {
                drawMenu(title, rightLabel, contentHeight, viewHeight, rowCount, 0);
            }
            Thread.sleep(1L);
            ListMenu.updateScrolling();
        } while(true);
        }
    }

    /**
     * Draws a message with the system font in white over whatever the buffer holds, then blocks
     * until back is requested. Text wider than the screen, or containing '\r', is wrapped to
     * screenWidth - 20 and drawn from x 10, stopping before the bottom bar; shorter text is
     * centred.
     */
    public final void showMessage(final String text) {
        bufferGraphics.setColor(255, 255, 255);
        if(font.stringWidth(text) >= screenWidth || text.indexOf('\r') != -1) {
            int textY = topBarHeight;

            Vector lineVector;
            String lines[] = new String[(lineVector = BitmapFont.wrapText(text, screenWidth - 20)).size()];
            lineVector.copyInto(lines);
            System.gc();
            for(int i = 0; i < lines.length; i++) {
                bufferGraphics.drawString(lines[i], 10, textY, Graphics.TOP | Graphics.LEFT);
                if((textY = textY + lineHeight) >= screenHeight - bottomBarHeight) {
                    break;
                }
            }

        } else {
            bufferGraphics.drawString(text, screenWidth / 2 - font.stringWidth(text) / 2, screenHeight / 2 - lineHeight / 2, Graphics.TOP | Graphics.LEFT);
        }

        refresh();
        int actionResult = 0;

        try {
            do {
                // The exit test reads heldKeyCode, so the right soft key or '#' must still be down
                // when polled; a tap on the right of the bottom bar also ends the wait.
                actionResult = getPointerAction();
            } while(heldKeyCode != rightSoftKey && heldKeyCode != KEY_POUND && actionResult != 2);

            // Clears input so the dismissing key does not also act on the screen that follows.
            repeatAction = gameAction = heldKeyCode = lastKeyCode = 0;
            pointerActive = false;
            return;
        } catch(Exception e) {
            return;
        }
    }

    /**
     * Loads a page, turning [img] lines into image placeholders and collecting the [url] section
     * as links, lays it out with BitmapFont and then polls input. It returns to the calling menu
     * on back or on a load error.
     */
    private void openText(String title, final String resource) throws Exception {
        String pageContent = new String();
        int hasLinks = 0;
        int imageCount = 0;
        int scrollable = 0;
        int scrollPosition = 0;
        int contentHeight = 0;
        // Remains 0 for a page that fits on screen, so the idle redraw below runs on every pass.
        long lastActivity = 0L;

        title = truncateTitle(title);
        BitmapFont.clearAll();
        System.gc();
        Vector linkTexts = new Vector();
        Vector urlList = new Vector();
        if(NDGE.m_displayDisplay.numAlphaLevels() >= 256) {
            // translucent black overlay
            MediaUtil.drawColorStrip(bufferGraphics, 0, topBarHeight, screenWidth, screenHeight - (topBarHeight + bottomBarHeight), 0x7F000000);
            refresh();
        }

        if(!resource.startsWith("http://")) {
            TextReader.open("/text/" + resource);
        } else {
            TextReader.open(resource);
            // wait until the download finishes or fails
            do {
                    // readState stays 0 while loading; -1 and -2 show the matching error and
                    // return, and any other nonzero value is treated as ready.
                    if(TextReader.readState != 0) {
                        break;
                    }
                    Thread.sleep(1L);
            } while(true);
            switch(TextReader.readState) {
                default:
                    break;
                case -1:
                    showMessage("Ошибка подключения");
                    // On error this method returns and the menu builds itself again.
                    return;
                case -2:
                    showMessage("Ошибка загрузки");
                    return;
            }
        }

        do {
            String line = TextReader.readLine().trim();
            if(TextReader.isEndOfStream() && line.length() == 0) {
                break;
            }
            boolean appendLine = true;
            // An "[img]" line takes the next line as a file under /img, adds that image to
            // BitmapFont and replaces the marker with a numbered placeholder; the second image on
            // a page becomes "[IMG 1]".
            if(line.toLowerCase().equals("[img]")) {
                BitmapFont.addImage(MediaUtil.loadImage("/img/" + TextReader.readLine()));
                line = "[IMG " + Integer.toString(imageCount) + "]";
                imageCount++;
                appendLine = true;
            }

            // everything after [url] is a list of link title / address pairs
            if(line.toLowerCase().equals("[url]")) {
                line = TextReader.readLine().trim();
                if(TextReader.isEndOfStream() && line.length() == 0) {
                    break;
                }
                appendLine = false;
                linkTexts.addElement(line);
                urlList.addElement(TextReader.readLine().trim());
                // Setting this enables the left soft key label and the link list below.
                hasLinks = 1;
                do {
                    String linkLabel = TextReader.readLine().trim();
                    if(TextReader.isEndOfStream() && linkLabel.length() == 0) {
                        break;
                    }
                    String linkAddress = TextReader.readLine().trim();
                    if(TextReader.isEndOfStream() && linkAddress.length() == 0) {
                        break;
                    }
                    linkTexts.addElement(linkLabel);
                    urlList.addElement(linkAddress);
                } while(true);
            }
            if(appendLine) {
                // Each kept line ends with '\r', which marks line breaks in the text passed to the
                // layout.
                pageContent = pageContent + line + String.valueOf('\r');
            }
        } while(true);

        TextReader.close();
        drawBackground();
        // The text area is inset 5 pixels on the left and leaves a 4 pixel strip on the right for
        // the scrollbar.
        BitmapFont.setArea(5, topBarHeight, screenWidth - 4 - 5, screenHeight - (topBarHeight + bottomBarHeight));
        // layoutText returns the laid-out height, and a scrollbar is created only when that height
        // exceeds the content area.
        if((contentHeight = BitmapFont.layoutText(pageContent)) > screenHeight - (topBarHeight + bottomBarHeight)) {
            scrollPosition = BitmapFont.getTotalHeight();
            GradientBar.create(screenWidth - 4, topBarHeight, screenHeight - (topBarHeight + bottomBarHeight), screenHeight - (topBarHeight + bottomBarHeight), scrollPosition, contentHeight, bufferGraphics);
            lastActivity = System.currentTimeMillis();
        }

        System.gc();
        drawPage(title, hasLinks, BitmapFont.getTotalHeight(), contentHeight, 1);
        final int viewHeight = screenHeight - (topBarHeight + bottomBarHeight);
        pointerActive = false;
        gameAction = heldKeyCode = lastKeyCode = 0;
        do {
            // scrollable here means auto-scroll is on; each pass moves down by scrollSpeed until
            // getTotalHeight reaches contentHeight, and then auto-scroll turns itself off.
            if(scrollable != 0 || dragDirection != 0) {
                if(scrollable != 0) {
                    if(BitmapFont.getTotalHeight() == contentHeight) {
                        scrollable = 0;
                    } else
                        BitmapFont.scrollDown(scrollSpeed);
                }
                switch(dragDirection) {
                    default:
                        break;
                    case 1:
                        // While auto-scrolling, a drag changes speed instead of position: each
                        // upward drag event adds 1 up to 10 and each downward one takes 1 down to
                        // 1.
                        if(scrollable != 0) {
                            if(scrollSpeed < 10) {
                                scrollSpeed++;
                            }
                            dragDirection = 0;
                        } else
                            BitmapFont.scrollDown(pointerY - dragY);
                        // Consumes the drag so the next event measures only new movement.
                        pointerY = dragY;
                        break;
                    case 2:
                        if(scrollable != 0) {
                            if(scrollSpeed > 1) {
                                scrollSpeed--;
                            }
                            dragDirection = 0;
                        } else
                            BitmapFont.scrollUp(dragY - pointerY);
                        pointerY = dragY;
                        break;
                }
                lastActivity = System.currentTimeMillis();
                // During auto-scroll the scrollbar follows the autoScroll toggle; otherwise it is
                // always drawn when the page is tall enough.
                drawPage(title, hasLinks, BitmapFont.getTotalHeight(), contentHeight, scrollable != 0 ? autoScroll : 1);
            }

            int pointerAction = getPointerAction();
            if(heldKeyCode != 0 || lastKeyCode != 0 || pointerAction != 0) {
                // UP and DOWN change the speed during auto-scroll and otherwise move by
                // scrollStep; RIGHT and LEFT move a whole view height and then pause 100 ms so one
                // press does not skip several screens.
                if(gameAction == UP) {
                        if(scrollable != 0) {
                                if(scrollSpeed > 1) {
                                        scrollSpeed--;
                                }
                        } else {
                                lastActivity = System.currentTimeMillis();
                                BitmapFont.scrollUp(scrollStep);
                        }
                } else if(gameAction == DOWN) {
                        if(scrollable != 0) {
                                if(scrollSpeed < 10) {
                                        scrollSpeed++;
                                }
                        } else {
                                lastActivity = System.currentTimeMillis();
                                BitmapFont.scrollDown(scrollStep);
                        }
                } else if(gameAction == RIGHT) {
                        lastActivity = System.currentTimeMillis();
                        BitmapFont.scrollDown(viewHeight);
                        Thread.sleep(100L);
                } else if(gameAction == LEFT) {
                        lastActivity = System.currentTimeMillis();
                        BitmapFont.scrollUp(viewHeight);
                        Thread.sleep(100L);
                } else if(lastKeyCode == KEY_NUM3) {
                        // Keys 3 and 9 jump by the whole content height toward the top or bottom,
                        // but only when auto-scroll is off.
                        if(scrollable == 0) {
                                lastActivity = System.currentTimeMillis();
                                BitmapFont.scrollUp(contentHeight);
                        }
                } else if(lastKeyCode == KEY_NUM9) {
                        if(scrollable == 0) {
                                lastActivity = System.currentTimeMillis();
                                BitmapFont.scrollDown(contentHeight);
                        }
                } else if(lastKeyCode == KEY_NUM0 && scrollable != 0) {
                        autoScroll = ((autoScroll != 0) ? 0 : 1);
                } else if(gameAction == FIRE) {
                        // FIRE toggles auto-scroll directly, while a tap on the title bar asks for
                        // confirmation first.
                        gameAction = heldKeyCode = 0;
                        if(scrollable == 0) {
                                scrollable = 1;
                        } else
                                scrollable = 0;
                } else if(pointerAction == 3) {
                        if(scrollable == 0) {
                                if(confirm("Включить автоскролл?", 1) != 0) {
                                        scrollable = 1;
                                }
                        } else if(confirm("Отключить автоскролл?", 1) != 0) {
                                scrollable = 0;
                        }
                } else if(heldKeyCode == rightSoftKey || heldKeyCode == KEY_POUND || pointerAction == 2) {
                        // Clears input and the laid-out page before returning, so the menu starts
                        // with no leftover keys or text.
                        repeatAction = gameAction = lastKeyCode = heldKeyCode = 0;
                        pointerActive = false;
                        BitmapFont.clearAll();
                        System.gc();
                        // The menu that opened the page builds itself again, since the link list
                        // may have replaced its items.
                        return;
                } else if((lastKeyCode == leftSoftKey || heldKeyCode == KEY_STAR || pointerAction == 1) && hasLinks != 0) {
                        // show the page's links as a menu
                        lastKeyCode = 0;
                        // The link list reuses ListMenu and always fills the whole content area
                        // from under the top bar.
                        ListMenu.reset();
                        for(int i = 0; i < linkTexts.size(); i++) {
                            ListMenu.addItem(linkTexts.elementAt(i).toString());
                        }

                        int linkContentHeight = ListMenu.getContentHeight();
                        int linkViewY = topBarHeight;
                        int linkViewHeight = screenHeight - (topBarHeight + bottomBarHeight);
                        // Row count uses the full content height because the link list is never
                        // centred.
                        int linkRowCount = (screenHeight - (topBarHeight + bottomBarHeight)) / rowHeight;
                        long linkLastActivity = 0L;
                        String rightLabel = "Назад";
                        ListMenu.setArea(5, linkViewY, screenWidth - 10, linkViewHeight);
                        if(ListMenu.getContentHeight() > linkViewHeight) {
                            GradientBar.create(screenWidth - 4, linkViewY, linkViewHeight, linkRowCount, linkRowCount, ListMenu.getItemCount(), bufferGraphics);
                            linkLastActivity = System.currentTimeMillis();
                        }

                        drawMenu(title, rightLabel, linkContentHeight, linkViewHeight, linkRowCount, 1);
                        do {
                            pointerAction = getPointerAction();
                            // Drag scrolling uses the same pixel arithmetic as openMenu, applied
                            // to the link list.
                            if(dragDirection != 0 && linkContentHeight > linkViewHeight) {
                                int newPosition;
                                switch(dragDirection) {
                                    default:
                                        break;
                                    case 1:
                                        if((newPosition = ListMenu.topIndex * rowHeight + ListMenu.scrollOffset + (pointerY - dragY)) + linkViewHeight < linkContentHeight) {
                                            ListMenu.topIndex = newPosition / rowHeight;
                                            ListMenu.scrollOffset = newPosition - ListMenu.topIndex * rowHeight;
                                        } else if(linkContentHeight > linkViewHeight) {
                                            ListMenu.topIndex = ListMenu.getItemCount() - linkViewHeight / rowHeight - 1;
                                            ListMenu.scrollOffset = (ListMenu.getItemCount() - ListMenu.topIndex) * rowHeight - linkViewHeight;
                                        }
                                        break;
                                    case 2:
                                        if((newPosition = ListMenu.topIndex * rowHeight + ListMenu.scrollOffset - (dragY - pointerY)) > 0) {
                                            ListMenu.topIndex = newPosition / rowHeight;
                                            ListMenu.scrollOffset = newPosition - ListMenu.topIndex * rowHeight;
                                        } else {
                                            ListMenu.scrollOffset = 0;
                                            ListMenu.topIndex = 0;
                                        }
                                        break;
                                }
                                pointerY = dragY;
                                linkLastActivity = System.currentTimeMillis();
                                drawMenu(title, rightLabel, linkContentHeight, linkViewHeight, linkRowCount, 1);
                            } else if(heldKeyCode != 0 | repeatAction != 0 | pointerAction != 0 | pointerActive) {
                                linkLastActivity = System.currentTimeMillis();
                                if(repeatAction != 0) {
                                    gameAction = repeatAction;
                                }
                                if(pointerActive) {
                                        ListMenu.handlePointer(pointerX, pointerY);
                                }
                                if (gameAction == UP) {
                                    ListMenu.moveUp();
                                } else if (gameAction == DOWN) {
                                    ListMenu.moveDown();
                                }

                                // FIRE or a tap on the selected link shows a TextBox holding the
                                // address, with a 1000 character limit. commandAction handles its
                                // OK and back commands while this loop keeps running, and an
                                // address over the limit makes the constructor throw, which is
                                // ignored here.
                                if(gameAction == FIRE || ListMenu.isSelectionHit() == 1) {
                                    // let the user review or edit the address before opening it
                                    try {
                                        textBox = new TextBox(null, urlList.elementAt(ListMenu.getSelectedIndex()).toString().trim(), 1000, TextField.ANY);
                                        textBox.setCommandListener(this);
                                        textBox.addCommand(okCommand);
                                        textBox.addCommand(backCommand);
                                        NDGE.m_displayDisplay.setCurrent(textBox);
                                    } catch(Exception exc) {
                                    }
                                }
                                // Leaving the link list recreates the page scrollbar, because the
                                // list replaced it, and the break returns to the page loop.
                                if(lastKeyCode == rightSoftKey || lastKeyCode == KEY_POUND || pointerAction == 2) {
                                    repeatAction = gameAction = lastKeyCode = heldKeyCode = 0;
                                    pointerActive = false;
                                    if(contentHeight > screenHeight - (topBarHeight + bottomBarHeight)) {
                                        GradientBar.create(screenWidth - 4, topBarHeight, screenHeight - (topBarHeight + bottomBarHeight), screenHeight - (topBarHeight + bottomBarHeight), scrollPosition, contentHeight, bufferGraphics);
                                        lastActivity = System.currentTimeMillis();
                                    }
                                    break;
                                }
                                drawMenu(title, rightLabel, linkContentHeight, linkViewHeight, linkRowCount, 1);
                                // Input is cleared after each handled event unless a key repeat is
                                // active, as in openMenu.
                                if(repeatAction == 0) {
                                    gameAction = repeatAction = lastKeyCode = heldKeyCode = 0;
                                    pointerActive = false;
                                }
                                refresh();
                            }

                            if(System.currentTimeMillis() - linkLastActivity >= 1000L) {
                                    drawMenu(title, rightLabel, linkContentHeight, linkViewHeight, linkRowCount, 0);
                            }
                            Thread.sleep(5L);
                            ListMenu.updateScrolling();
                        } while(true);
                }

                // With auto-scroll off, the page is redrawn at once; with it on, the auto-scroll
                // branch redraws on the next pass, so only the action keys are cleared.
                if(scrollable == 0) {
                        drawPage(title, hasLinks, BitmapFont.getTotalHeight(), contentHeight, 1);
                } else {
                        gameAction = heldKeyCode = 0;
                }
                lastKeyCode = 0;
            }
            // The idle redraw passes 0 as scrollable, which hides the scrollbar after one second
            // without input.
            if(System.currentTimeMillis() - lastActivity >= 1000L) {
                    drawPage(title, hasLinks, BitmapFont.getTotalHeight(), contentHeight, 0);
            }
            Thread.sleep(1L);
        } while(true);
    }

    public final void paint(final Graphics g) {
        // Only copies the buffer; all drawing happens earlier into bufferImage.
        g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        // Only the link text box has commands, so events from any other displayable are ignored.
        if (displayable == textBox) {
            if (command == okCommand) {
                try {
                    // OK hands the edited address to platformRequest and ignores any failure; the
                    // text box stays current afterwards.
                    NDGE.m_midletNDGE.platformRequest(textBox.getString());
                } catch(Exception e) {
                }

            } else if (command == backCommand) {
                // Back shows the canvas again and drops the text box so later events no longer
                // match it.
                NDGE.m_displayDisplay.setCurrent(instance);
                textBox = null;
            }
        }
    }

    public final void keyPressed(final int i) {
        lastKeyCode = i;
        heldKeyCode = i;
        try {
            // getGameAction throws IllegalArgumentException for key codes that are not valid, and
            // that case maps to no action.
            gameAction = getGameAction(i);
        } catch(Exception e) {
            gameAction = 0;
        }
    }

    public final void keyReleased(final int i) {
        // lastKeyCode is left set so a press that ended before the loop polled is still handled.
        gameAction = heldKeyCode = repeatAction = 0;
    }

    public final void keyRepeated(final int i) {
        try {
            repeatAction = getGameAction(i);
            return;
        } catch(Exception e) {
        }
        // Reached only when getGameAction threw, so an invalid repeat cancels any repeat in
        // progress.
        repeatAction = 0;
    }

    public final void pointerPressed(final int px, final int py) {
        // pointerActive tells the list loops to hit-test ListMenu at this point, while the
        // coordinates also feed getPointerAction.
        pointerActive = true;
        pointerX = px;
        pointerY = py;
    }

    public final void pointerReleased(final int i, final int j) {
        // Clearing the coordinates and direction stops drag scrolling and leaves no pending tap.
        dragDirection = dragY = 0;
        pointerY = pointerX = 0;
        pointerActive = false;
    }

    public final void pointerDragged(final int i, final int j) {
        dragDirection = 0;
        dragY = j;
        // The new y is compared with pointerY, which is the press point or the last drag point a
        // loop consumed: pressing at 200 and dragging to 180 gives direction 1 and a 20 pixel
        // scroll toward the end.
        if(j < pointerY) {
            dragDirection = 1;
        } else if(dragY > pointerY) {
            dragDirection = 2;
        }
    }

    // waits until the time passes, a key is held or the screen is touched
    private static void waitMillis(final long millis) {
        // Returns at once if a key is already held, which lets input cut the splash waits short.
        final long start = System.currentTimeMillis();
        while(heldKeyCode == 0 && !pointerActive && System.currentTimeMillis() - start < millis) {
        }
    }

    /**
     * Shows a yes/no question and blocks until it gets an answer: the left soft key or a tap on
     * the left of the bottom bar returns 1, and the right soft key or a tap on the right returns
     * 0. withBackground picks the themed background over plain black.
     */
    private int confirm(final String str, final int withBackground) {
        int result;

        // Input is cleared before and after, so the key that opened the dialog cannot answer it
        // and the answering key does not reach the caller.
        pointerY = pointerX = gameAction = lastKeyCode = heldKeyCode = 0;
        pointerActive = false;
        result = 0;
        if(withBackground != 0) {
            drawBackground();
        } else {
            bufferGraphics.setColor(0, 0, 0);
            bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
        }

        drawBars();
        BitmapFont.drawString(str, screenWidth / 2 - BitmapFont.measureString(str) / 2, screenHeight / 2 - lineHeight);
        drawTitleBar("", "Да", "Нет");
        refresh();

        try {
             do {
                 int pointerAction = getPointerAction();
                 // This test reads lastKeyCode, so even a brief press that ended before the poll
                 // still counts.
                 if(lastKeyCode != 0 || pointerAction != 0) {
                     if(lastKeyCode == leftSoftKey || pointerAction == 1) {
                         result = 1;
                         break;
                     }

                     if(lastKeyCode == rightSoftKey || pointerAction == 2) {
                         result = 0;
                         break;
                     }
                 }
                 Thread.sleep(5L);
             } while(true);

        } catch(Exception e) {
        }

        pointerY = pointerX = gameAction = lastKeyCode = heldKeyCode = 0;
        pointerActive = false;
        return result;
    }

    /**
     * Loads the theme, shows the splash, logo and optional sound prompt, then opens the root menu.
     * Any exception ends the method silently through the catch at its end.
     */
    public final void run() {
        try {
            final byte bytes[] = {112, 117, 98, 108, 105, 99};
            final String delim = "-";

            // The settings file is read in a fixed order; most lines keep only the text before the
            // first '-', so a line missing '-' makes substring throw and stops start-up.
            TextReader.open("/sys/settings.txt");
            // each settings line holds its value before a '-' separator
            String backgroundColorStr, foregroundColorStr,
                    alternativeColorStr, fontColorStr,
                    scrollAreaColorStr, scrollThumbColorStr,
                    listColorStr, listLabelColorStr,
                    clockForegroundColorStr, clockBackgroundColorStr,
                    brightnessStr, scrollStepStr,
                    scrollSpeedStr, line;
            char backgroundImageSetting, soundSetting;

            line = TextReader.readLine();
            backgroundColorStr = line.substring(0, line.indexOf(delim));
            line = TextReader.readLine();
            foregroundColorStr = line.substring(0, line.indexOf(delim));
            line = TextReader.readLine();
            alternativeColorStr = line.substring(0, line.indexOf(delim));
            line = TextReader.readLine();
            fontColorStr = line.substring(0, line.indexOf(delim));
            line = TextReader.readLine();
            scrollAreaColorStr = line.substring(0, line.indexOf(delim));
            line = TextReader.readLine();
            scrollThumbColorStr = line.substring(0, line.indexOf(delim));
            line = TextReader.readLine();
            listColorStr = line.substring(0, line.indexOf(delim));
            line = TextReader.readLine();
            listLabelColorStr = line.substring(0, line.indexOf(delim));
            line = TextReader.readLine();
            clockForegroundColorStr = line.substring(0, line.indexOf(delim));
            line = TextReader.readLine();
            clockBackgroundColorStr = line.substring(0, line.indexOf(delim));
            line = TextReader.readLine();
            brightnessStr = line.substring(0, line.indexOf(delim));
            // The background image and sound lines are read by their first character only, and
            // only 'y' enables each of them.
            backgroundImageSetting = TextReader.readLine().charAt(0);
            soundSetting = TextReader.readLine().charAt(0);
            line = TextReader.readLine();
            scrollStepStr = line.substring(0, line.indexOf(delim));
            line = TextReader.readLine();
            scrollSpeedStr = line.substring(0, line.indexOf(delim));
            // setKey is called for slot 0 before getImage(0) below reads the splash from that
            // slot.
            ResourceImageLoader.setKey(bytes, 0);
            TextReader.close();
            // Numbers are parsed only after the file is closed, and a value that is not a number
            // throws into the outer catch.
            scrollStep = Integer.parseInt(scrollStepStr);
            scrollSpeed = Integer.parseInt(scrollSpeedStr);
            final int brightness = Integer.parseInt(brightnessStr);
            backgroundColor = parseColor(backgroundColorStr);
            textColor = parseColor(foregroundColorStr);
            clockColor = parseColor(clockForegroundColorStr);
            clockShadowColor = parseColor(clockBackgroundColorStr);
            listColor = parseColor(listColorStr);
            listTextColor = parseColor(listLabelColorStr);
            // Scrollbar track and thumb colours come from the fifth and sixth settings lines.
            GradientBar.setColors(parseColor(scrollAreaColorStr), parseColor(scrollThumbColorStr));
            SoftKeys.detect();
            rightSoftKey = SoftKeys.getRight();
            leftSoftKey = SoftKeys.getLeft();
            Image splashImage = ResourceImageLoader.getImage(0);
            if(backgroundImageSetting == 'y') {
                backgroundImage = MediaUtil.loadImage("/img/fon.png");
                // The background is scaled whenever its size differs from the screen, so it always
                // covers the screen exactly.
                if(backgroundImage.getWidth() != screenWidth || backgroundImage.getHeight() != screenHeight) {
                    backgroundImage = MediaUtil.scaleImage(backgroundImage, screenWidth, screenHeight);
                }
                // darken the background image by the configured amount
                // Each colour channel drops by the brightness value and is clamped to 0..255, so a
                // negative value brightens; alpha is kept.
                final int[] pixelArray = new int[backgroundImage.getWidth() * backgroundImage.getHeight()];
                backgroundImage.getRGB(pixelArray, 0, backgroundImage.getWidth(), 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight());
                for(int i = 0; i < pixelArray.length; i++) {
                    final int alpha = pixelArray[i] >>> 24;
                    int red = pixelArray[i] >> 16 & 0xff;
                    final int green = pixelArray[i] >> 8 & 0xff;
                    final int blue = pixelArray[i] & 0xff;

                    // With brightness 40 a red of 200 becomes 160, and with brightness -40 a red
                    // of 230 becomes 270 and is clamped to 255.
                    red = red - brightness;
                    if(red > 255) {
                        red = 255;
                    }
                    if(red < 0) {
                        red = 0;
                    }

                    int newGreen = green - brightness;
                    if(newGreen > 255) {
                        newGreen = 255;
                    }
                    if(newGreen < 0) {
                        newGreen = 0;
                    }

                    int newBlue = blue - brightness;
                    if(newBlue > 255) {
                        newBlue = 255;
                    }
                    if(newBlue < 0) {
                        newBlue = 0;
                    }

                    pixelArray[i] = alpha << 24 | red << 16 | newGreen << 8 | newBlue;

                }
                // Passing true keeps the alpha channel, so transparent pixels of the source stay
                // transparent.
                backgroundImage = Image.createRGBImage(pixelArray, backgroundImage.getWidth(), backgroundImage.getHeight(), true);
                hasBackground = 1;
            }
            bufferGraphics.setColor(0, 0, 0);
            bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
            topImage = MediaUtil.loadImage("/img/soft_1.png");
            // Bar images narrower than the screen are stretched to its width, and wider ones are
            // left as they are.
            if(topImage.getWidth() < screenWidth) {
                topImage = MediaUtil.scaleImage(topImage, screenWidth, topImage.getHeight());
            }
            bottomImage = MediaUtil.loadImage("/img/soft_2.png");
            if(bottomImage.getWidth() < screenWidth) {
                bottomImage = MediaUtil.scaleImage(bottomImage, screenWidth, bottomImage.getHeight());
            }
            // Screens taller than 320 pixels get double-height bars; the bar heights are read only
            // after this scaling.
            if(screenHeight > 320) {
                topImage = MediaUtil.scaleImage(topImage, screenWidth, topImage.getHeight() << 1);
                bottomImage = MediaUtil.scaleImage(bottomImage, screenWidth, bottomImage.getHeight() << 1);
            }
            topBarHeight = topImage.getHeight();
            bottomBarHeight = bottomImage.getHeight();
            logoImage = MediaUtil.loadImage("/img/logo.png");
            if(logoImage.getWidth() != screenWidth || logoImage.getHeight() != screenHeight) {
                    logoImage = MediaUtil.scaleImage(logoImage, screenWidth, screenHeight);
            }
            // A splash wider than the screen is scaled to a square screenWidth on each side.
            if(splashImage.getWidth() > screenWidth) {
                splashImage = MediaUtil.scaleImage(splashImage, screenWidth, screenWidth);
            }
            // The bitmap font has to be loaded before getImageHeight gives the text height used
            // for bars and rows.
            BitmapFont.init(1);
            BitmapFont.selectFont(0);
            BitmapFont.loadFont("/font/font");
            BitmapFont.setFontColor(textColor);
            ListMenu.setTextColors(textColor, parseColor(alternativeColorStr));
            BitmapFont.setColor(parseColor(fontColorStr));
            textHeight = BitmapFont.getImageHeight();
            ListMenu.setColors(listColor, listTextColor);
            final int splashWidth = splashImage.getWidth();
            final int splashHeight = splashImage.getHeight();
            if(NDGE.m_displayDisplay.numAlphaLevels() >= 256) {
                // fade the splash in until a key or touch interrupts
                splashImage = MediaUtil.withAlpha(splashImage, 0);
                // Alpha steps through 30, 35, and so on up to 245, which is 44 frames about 30 ms
                // apart, and stops early if a key is held or the screen is touched.
                for(int i = 30; i < 250 && !(heldKeyCode != 0 | pointerActive);  i += 5) {
                    splashImage = MediaUtil.withAlpha(splashImage, i);
                    bufferGraphics.setColor(0);
                    bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    bufferGraphics.drawImage(splashImage, screenWidth / 2 - splashWidth / 2, screenHeight / 2 - splashHeight / 2, Graphics.TOP | Graphics.LEFT);
                    refresh();
                    waitMillis(30L);
                }
            } else {
                // Displays without full alpha get the splash drawn once, with a fixed 1.5 second
                // pause.
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
                bufferGraphics.drawImage(splashImage, screenWidth / 2 - splashWidth / 2, screenHeight / 2 - splashHeight / 2, Graphics.TOP | Graphics.LEFT);
                refresh();
                Thread.sleep(1500L);
            }
            // Holds the splash up to two more seconds unless input arrives.
            waitMillis(2000L);
            System.gc();
            // The question is asked only when the sound setting is 'y', and the answer is stored
            // in soundEnabled; the dialog uses a black background because the theme colours are
            // not yet on screen.
            if(soundSetting == 'y' && (soundEnabled = confirm("Включить звук?", 0)) != 0) {
                MediaUtil.loadSound("music.mp3");
                MediaUtil.startSound();
            }
            bufferGraphics.setColor(0, 0, 0);
            bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
            bufferGraphics.drawImage(logoImage, screenWidth / 2 - logoImage.getWidth() / 2, screenHeight / 2 - logoImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            refresh();
            Thread.sleep(1500L);
            if(hasPointerEvents()) {
                // Touch screens get rows twice the text height for easier tapping: a text height
                // of 12 gives 24, and keypad devices get 14.
                rowHeight = textHeight << 1;
            } else {
                    rowHeight = textHeight + 2;
            }
            ListMenu.setItemHeight(rowHeight);
            autoScroll = 0;
            System.gc();
            // The root call runs at menuDepth 0, where back asks to exit instead of returning, so
            // it does not return in normal use.
            openMenu("Меню", "main.mnu");
            return;
        } catch(Exception e) {
        }
    }
}
