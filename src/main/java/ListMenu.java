/**
 * Keeps one process-wide list menu in static fields. Items are appended, and a selected index
 * moves together with a first-visible index (topIndex) so that the selected row stays inside the
 * area. Rows are drawn as text into MainCanvas.bufferGraphics, with the selected row inside a
 * rounded highlight. reset must run before addItem or any other call that touches items, because
 * it creates the empty array and reads the font height. paintItems records the selected row's text
 * when it is wider than the area minus 8 pixels, and later updateScrolling calls slide that text
 * back and forth. Pointer taps either change the selection or set the hit flag that isSelectionHit
 * returns.
 */
public final class ListMenu {
  private static int areaX, areaY, areaWidth, areaHeight;
  private static int itemHeight;

  private static int borderColor, fillColor;
  private static int selectedTextColor, textColor;
  
  private static int fontHeight;
  /**
   * Index of the row drawn at the top of the area; row i is drawn at areaY - scrollOffset + (i -
   * topIndex) * itemHeight.
   */
  public static int topIndex;

  private static String[] items;
  private static int selectedIndex;


  private static String scrollText = new String();
  /**
   * Horizontal scroll state for the selected row's text: scrollingIndex is the row it belongs to
   * (-1 after reset, so nothing scrolls), a nonzero isScrolling means paused at an end,
   * scrollStartTime is when that pause began in milliseconds cast to int, and the direction moves
   * the text by +1 or -1 pixel per step.
   */
  private static int
		textScrollX = 0, textScrollY = 0,
		textScrollWidth = 0,
		textScrollDirection = 0,
		scrollStartTime = 0, isScrolling = 0,
		scrollingIndex = 0;  
  
  public static int scrollOffset;
  
  public static void setItemHeight(int Height){itemHeight=Height;}
 
  /**
   * Everything except the colours, area and item height is cleared, including selectionHit and
   * scrollingIndex, so a stale tap or scroll does not carry over to the new list.
   */
  public static void reset() {
      items = new String[0];
      scrollOffset = 0;
      selectionHit = 0;
      topIndex = selectedIndex = 0;
      scrollingIndex = -1;
      fontHeight = BitmapFont.getImageHeight();
  }
 
  public static void setArea(int x, int y, int width, int height) {
      areaX = x;
      areaY = y;
      areaWidth = width;
      areaHeight = height;
  }
  
  public static void setColors(int brd, int fill) {
      borderColor = brd;
      fillColor = fill;
  }

  public static void setTextColors(int text, int textSelected) {
      textColor = text;
      selectedTextColor = textSelected;
  }
  
  /**
   * The array is reallocated on every call, so adding n items one by one costs copying that grows
   * with the square of n.
   */
  public static void addItem(String item) {
      String[] tmpItems = new String[items.length + 1];
      System.arraycopy(items, 0, tmpItems, 0, items.length);

      tmpItems[tmpItems.length - 1] = item;

      items = new String[tmpItems.length];
      System.arraycopy(tmpItems, 0, items, 0, tmpItems.length);
      System.gc();
  }
  
  /**
   * Moving past the last item wraps to the first one and scrolls back to the top; on an empty list
   * lastIndex is -1, so the else branch keeps both indexes at 0.
   */
  public static void moveDown() {
	  int lastIndex = items.length - 1;
      if (selectedIndex < lastIndex) {
          selectedIndex++;
          // Scrolls one row once the selected row's bottom edge passes areaHeight; e.g. itemHeight
          // 20, areaHeight 100, topIndex 0: selecting index 5 gives 5*20+20 = 120 > 100, so
          // topIndex becomes 1.
          if ((selectedIndex - topIndex) * itemHeight + itemHeight > areaHeight) {
              if (topIndex < lastIndex) {
                  topIndex++;
              }
          }
      } else {
        	selectedIndex = 0;
        	topIndex = 0;
      }       
  }

  /**
   * Moving above the first item wraps to the last one.
   */
  public static void moveUp() {
	  int lastIndex = items.length - 1;
      if (selectedIndex > 0) {
          selectedIndex--;

          // Scrolls up only when the selection lands one row above topIndex, that is, just above
          // the visible area.
          if (selectedIndex == topIndex - 1) {
            if (topIndex > 0) {
                topIndex--;
            }
        }
      } else {
    	  selectedIndex = lastIndex;
    	  // When the whole list is taller than the area, the last item becomes the bottom full
    	  // row; e.g. 10 items, itemHeight 20, areaHeight 100: topIndex = 9 - (5 - 1) = 5, showing
    	  // items 5 to 9.
    	  if ((lastIndex + 1) * itemHeight > areaHeight)
    		  topIndex = lastIndex - (areaHeight / itemHeight - 1);
      }
  }

  public static int getSelectedIndex(){return selectedIndex;}
  
  /**
   * Needs at least one item; on an empty list items[0] throws ArrayIndexOutOfBoundsException.
   */
  public static String getSelectedItem(){return items[selectedIndex];}

  public static int getItemCount(){return items.length;}
  
  public static int getContentHeight() {return (items.length)*itemHeight;}

  /**
   * Reaches index by calling moveDown repeatedly from the top, so topIndex ends where user
   * scrolling would leave it; an index at or past the item count wraps through 0 along the way.
   */
  public static void selectIndex(int index) {
      topIndex = selectedIndex = 0;
      for (int i = 0; i < index; i++)
    	  moveDown();
  }
  
  /**
   * Does nothing unless the selected row is the one whose too-wide text paintItems recorded. On
   * each call outside a pause it moves that text one pixel, paints it over a fresh highlight and
   * refreshes the canvas.
   */
  public static void updateScrolling()
  {
	  if (scrollingIndex == selectedIndex) {
		  int oldClipX = MainCanvas.bufferGraphics.getClipX();
		  int oldClipY = MainCanvas.bufferGraphics.getClipY();
		  int oldClipWidth = MainCanvas.bufferGraphics.getClipWidth();
		  int oldClipHeight = MainCanvas.bufferGraphics.getClipHeight();
		  // The clip keeps the sliding text inside a 4-pixel margin on each side.
		  MainCanvas.bufferGraphics.setClip(areaX + 4, areaY, areaWidth - 8, areaHeight);
          // Resume scrolling after an 800 ms pause
          if (isScrolling != 0  & (int) (System.currentTimeMillis()) - scrollStartTime > 800) {
              isScrolling=0;
          }

          if (isScrolling == 0) {
              // Reverse direction and pause once the text reaches either end
              if (textScrollX + textScrollWidth < areaX + areaWidth - 4) {
            	  isScrolling = 1;
                  textScrollDirection = 1;
                  scrollStartTime = (int) (System.currentTimeMillis());
              } else if (textScrollX > areaX + 4) {
            	  isScrolling = 1;
                  textScrollDirection = -1;
                  scrollStartTime = (int) (System.currentTimeMillis());
              }
           // Calculate next animation position
              textScrollX += textScrollDirection;
              // The highlight is repainted first so that it erases the text at its previous
              // position.
              drawSelection();
          	  BitmapFont.setFontColor(selectedTextColor);
              BitmapFont.drawString(scrollText, textScrollX, textScrollY);
              BitmapFont.setFontColor(textColor);
              MainCanvas.instance.refresh();
          }
          MainCanvas.bufferGraphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	  }
  }

  /**
   * Fills and then outlines the selected row; the outline is one pixel smaller so it stays inside
   * the filled rectangle.
   */
  public static void drawSelection() {
	    MainCanvas.bufferGraphics.setColor(fillColor);
	    MainCanvas.bufferGraphics.fillRoundRect(areaX, areaY - scrollOffset + (selectedIndex - topIndex) * itemHeight, areaWidth, itemHeight, 10, 10);
	    MainCanvas.bufferGraphics.setColor(borderColor);
	    MainCanvas.bufferGraphics.drawRoundRect(areaX, areaY - scrollOffset + 	(selectedIndex - topIndex) * itemHeight,areaWidth-1, itemHeight-1,10, 10);
	  }
  
  /**
   * Draws rows from topIndex downward until the next row's top passes the bottom of the area. When
   * topIndex is above 0, the row before it is also drawn one row above, where the clip hides it
   * unless scrollOffset shifts rows down.
   */
  public static void paintItems() 
  {
      int prevScrollX = 0;
      int prevScrollY = 0;

      int oldClipX = MainCanvas.bufferGraphics.getClipX();
      int oldClipY = MainCanvas.bufferGraphics.getClipY();
      int oldClipWidth = MainCanvas.bufferGraphics.getClipWidth();
      int oldClipHeight = MainCanvas.bufferGraphics.getClipHeight();
      MainCanvas.bufferGraphics.setClip(areaX, areaY, areaWidth, areaHeight);
      int i = 0;
      int maxItems = 0;
      if ((maxItems = items.length) >0)
      {
	      int x = 0;
	      int y = 0;
	      i = topIndex;
	      if (topIndex > 0) {
	          y -= itemHeight;
	          i -= 1;
	      }
	      // Top of the first drawn row
	      y +=areaY- scrollOffset;
	      // Vertical offset that centres the text in a row
	      int textOffsetY = itemHeight / 2 - fontHeight / 2;
	      for (; i < maxItems; i++) {
	          int stringWidth = BitmapFont.measureString(items[i]);
	          if (i == selectedIndex) {
		          BitmapFont.setFontColor(selectedTextColor);
		          // Because this runs on every repaint, each repaint restarts the scroll from the
		          // left margin in its paused state.
		          if (stringWidth > areaWidth - 8) {
		              scrollText = items[selectedIndex];
		              scrollingIndex = selectedIndex;
		              textScrollWidth = stringWidth;
		              textScrollX =areaX + 4;
		              textScrollY = y;
		              textScrollY += itemHeight / 2 - fontHeight / 2;
		              textScrollDirection = -1;
		              isScrolling=1;
		              scrollStartTime = (int) (System.currentTimeMillis());
		          }
	          }
	          
	          // Wide text starts at the left margin under a narrower clip, while narrow text is
	          // centred; e.g. areaX 0, areaWidth 100 and width 40 give x = 50 - 20 = 30.
	          if (stringWidth > areaWidth - 8) {
	              x = areaX + 4;
	              MainCanvas.bufferGraphics.setClip(areaX + 4, areaY, areaWidth - 8,areaHeight);
	          } else {
	              x = areaX + (areaWidth / 2  - stringWidth / 2);
	          }
	          BitmapFont.drawString(items[i],x,y + textOffsetY);
	          if (i == selectedIndex) {
	        	  BitmapFont.setFontColor(textColor);
	          }
	          if (stringWidth > areaWidth - 8)
	        	  MainCanvas.bufferGraphics.setClip(areaX, areaY, areaWidth, areaHeight);
	          y += itemHeight;
	
	          // Checked after y advances, so the loop stops once the next row would start below
	          // the area.
	          if (y > areaY + areaHeight)  break;
	      }
      }
      MainCanvas.bufferGraphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
      System.gc();
  }
  
  private static int selectionHit;
  public static int isSelectionHit() {return selectionHit;}
  /**
   * A tap on the selected row sets selectionHit to 1; a tap on another row only selects it, so
   * that row needs a second tap. The vertical test ends at the last item's row, not at areaHeight.
   */
  public static void handlePointer(int x, int y) {
      selectionHit = 0;
      // The tap must lie strictly inside the horizontal bounds and below areaY. Its vertical limit
      // is computed from areaY - scrollOffset, the same origin used for drawing.
      if ((x > areaX) & (x < areaX + areaWidth)
              & (y > areaY) & (y < areaY - scrollOffset + (items.length - topIndex) * itemHeight)) {
          // Check if the currently selected item was hit
    	  int selectedAreaY = areaY-scrollOffset + (selectedIndex - topIndex) * itemHeight;
          // Any other row is found by integer division of the tap offset; e.g. areaY 0,
          // scrollOffset 0, topIndex 2, itemHeight 20 and y 45 give 2 + 45/20 = 4.
          if ((y >selectedAreaY) & (y <selectedAreaY+itemHeight))selectionHit = 1;
          else selectedIndex = topIndex +((y-(areaY-scrollOffset)) / itemHeight);
      }
  }
  
}
