/*
 * Lays out, scrolls and draws a block of text with inline images inside a rectangle of
 * MainCanvas.bufferGraphics, and separately draws strings with a glyph strip loaded from a PNG
 * plus a metrics table. All state is static and shared: init must run first, loadFont fills the
 * glyph slot, and setArea and addImage must precede layoutText, which wraps with the canvas's
 * system font and reserves blank lines under each "[IMGn]" line. scrollDown and scrollUp move a
 * pixel position that draw reads on each paint, while measureString and drawString use only the
 * bitmap glyphs.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

  /// Параметры изображения шрифта.
  /// Массив изображений шрифтов.
  private static Image[] fontImages = null;

  /// Параметры шрифта.
  /// Доп.массив с координатами символов и шириной шрифта.
  private static short[][] glyphMetrics;

  /**
   * Scratch buffer for one glyph, sized glyphHeight squared, so it holds a glyph up to glyphHeight
   * pixels wide.
   */
  private static int pixelRow[];
  /**
   * Colour per font slot that drawString paints onto the black pixels of each glyph.
   */
  private static int fontColors[];

  /// Количество строк разбитого текста.
  private static int lineCount;

  private static int reserved;
  /**
   * Top-left corner and size of the text rectangle; layoutText wraps to areaWidth and draw stops
   * rows below areaHeight.
   */
  private static int originX;
  private static int originY;
  private static int areaWidth;
  private static int areaHeight;
  /**
   * Colour used by draw for wrapped text; drawString uses fontColors instead.
   */
  private static int color;
  /**
   * The scroll position in pixels is topLine times the system font height plus topOffset, with
   * topOffset kept below one line height.
   */
  private static int topLine;
  private static int topOffset;

  private static int glyphHeight;
  /**
   * Extra pixels added to every glyph width; loadFont sets it to a quarter of glyphHeight when the
   * metric table's second byte is 1, and nothing here resets it.
   */
  private static int italicOffset;

  /**
   * Slot in fontImages, fontColors and glyphMetrics' second dimension; each assignment shown sets
   * it to 0, matching the one-slot arrays from init.
   */
  private static int fontIndex = 0;

  private static String lines[];    
  /**
   * Images referenced by "[IMGn]" lines, where n is the position in this vector, so the order of
   * addImage calls defines the numbers.
   */
  private static Vector images;  
  /**
   * Tallest image added, which draw turns into how many lines above the view it revisits.
   */
  private static int maxImageHeight;

//---------------------------------------------- PUBLIC STATIC FUNCTIONS ------------------------------------------------------/*

  /// Функция: установка нового поля для отрисовки строк.
  /// Задача: задает "квадратик", в котором текст будет отображаться при помощи BitmapFont.draw().
  /// Аргументы: кооринаты и размеры отрисовочного прямоугольника.
  public static void setArea(int x, int y, int width, int height) {
    originX = x;
    originY = y;

    areaWidth = width;
    areaHeight = height;
  }

  public static void addImage(Image image) {
    images.addElement(image); 
    int newMaxImageHeight = image.getHeight();
    if(newMaxImageHeight > maxImageHeight) {
      maxImageHeight = newMaxImageHeight;
    }
  }
  
  /**
   * Drops the wrapped lines and images; lineCount and the scroll position are not reset, but draw
   * bounds its reads by lines.length.
   */
  public static void clearAll() {
    lines = new String[]{};
    images.removeAllElements();
    maxImageHeight = 0;
    System.gc();
  }
  
  public static int getImageHeight() {
    return fontImages[fontIndex].getHeight();
  }
  
  /**
   * Recomputes glyphHeight and reallocates pixelRow from the image in slot 0 when one is loaded.
   */
  public static void selectFont(int nIndex) {
    fontIndex = 0;

    if ( fontImages[fontIndex]!= null ) {
      glyphHeight = fontImages[fontIndex].getHeight();
      pixelRow = new int[glyphHeight * glyphHeight];
    }
  }

  /**
   * Returns the content y of the view's bottom edge, the scroll position plus areaHeight, not the
   * height of all lines.
   */
  public static int getTotalHeight() {
    return topLine * MainCanvas.bufferGraphics.getFont().getHeight() + areaHeight + topOffset;
  }

  public static void scrollDown(int height) {
    int text_height = MainCanvas.bufferGraphics.getFont().getHeight();

    int h = topLine * text_height + topOffset + height;

    // Moves only while the view bottom stays above the end of the text; otherwise it clamps to the
    // last position.
    if (h + areaHeight < lineCount * text_height) {
      topLine   = h / text_height;
      topOffset = h - topLine * text_height;
    }
	    else {
              // Example: 10 px lines, 20 lines and areaHeight 55 give topLine 14 and topOffset 5,
              // a position of 145 = 200 - 55. Text no taller than the area leaves the position
              // unchanged.
              if (lineCount * text_height > areaHeight) {
                topLine   = lineCount - areaHeight / text_height - 1;
                topOffset = (lineCount - topLine) * text_height - areaHeight;
              }
            }
  }

  public static void scrollUp(int height) {
    int h = topLine * MainCanvas.bufferGraphics.getFont().getHeight() + topOffset - height;

    if (h > 0) {
      topLine   = h / MainCanvas.bufferGraphics.getFont().getHeight();
      topOffset = h - topLine * MainCanvas.bufferGraphics.getFont().getHeight();
    }
	    else {
              topOffset = 0;
              topLine   = 0;
            }
  }

  /**
   * Sums bitmap glyph widths, taken from the third metric entry of each code, plus italicOffset
   * per glyph; codes below 32 after mapChar add nothing.
   */
  public static int measureString( String text ) {
    int charIndex, width;
    width = 0;

    for ( int i = 0; i < text.length(); i ++ ) {
      charIndex = (text.charAt( i ));

      charIndex = mapChar( charIndex );

      if ( charIndex == 32 ) charIndex = 48; // пробел измеряется по ширине символа "0"
      if ( charIndex >= 32 ) width += (glyphMetrics[ (charIndex - 32) * 3 + 2 ][ fontIndex ] + italicOffset);
    }

    return width;
  }
  
  public static void setColor( int color ) {
    BitmapFont.color = color;
  }
  
  /**
   * Resets scroll to the top, wraps text to areaWidth and stores the lines; returns their total
   * height, lineCount times the system font height.
   */
  public static int layoutText(String text) {
    lines = new String[]{};
    lineCount = 0;
    
    topOffset = 0;
    topLine = 0;
    
    Vector lines = wrapText( text, areaWidth );

    BitmapFont.lines = new String[lines.size()];
    lines.copyInto(BitmapFont.lines);
    lines.removeAllElements(); 
    lineCount = BitmapFont.lines.length;
    
    System.gc();
    
    return lineCount*MainCanvas.bufferGraphics.getFont().getHeight();
  }
  
  /**
   * Greedy word wrap measured with the system font. wrappedWordInByChar holds the current word,
   * wrappedWordInByWord the finished words of the current line and stringWidth their width. Only
   * code 13 ends a paragraph and only code 32 separates words; the Vector holds one String per
   * line.
   */
  public static Vector wrapText( String text, int maxWidth ) {
    Font font = MainCanvas.bufferGraphics.getFont();

    Vector wrapped = new Vector();
    StringBuffer wrappedWordInByChar = new StringBuffer();
    StringBuffer wrappedWordInByWord = new StringBuffer();

    int charIndex = 0;
    int charWidth = 0;
    int stringWidth = 0;

    int tempCharIndex = 0;
    int tempStringWidth = 0;
    char tempChar = 0;
    char scanChar = 0;

    int textLength = text.length( );
    char separatorWord = 32;
    char separatorParagraph = 13;

    for ( int i = 0; i < textLength; i++ ) {
      charIndex = i;
      tempChar = text.charAt( charIndex );

      wrappedWordInByChar.append( tempChar );

      charWidth = font.stringWidth( wrappedWordInByChar.toString( ) );

      // A word that alone overflows is cut: all but its last character becomes a line, and i--
      // retries that character in a fresh word.
      if ( charWidth > maxWidth ) {
        stringWidth = 0;
        wrapped.addElement( wrappedWordInByChar.toString( ).substring( 0, wrappedWordInByChar.length( ) - 1 ) );
        i--;
        wrappedWordInByChar = new StringBuffer( );
        continue;
      } else if ( (stringWidth + charWidth) > maxWidth ) { // проверка на разрыв между символами

        // The line plus this word overflows, so the whole word up to the next separator is
        // measured to choose between moving it to a new line and splitting it.
        charIndex = i;
        tempCharIndex = charIndex;
        tempStringWidth = charWidth;
        scanChar = text.charAt( tempCharIndex );

        // ширина до ближайшего пробела или перевода строки
        while ( (tempCharIndex < textLength) & (scanChar != separatorWord) & (scanChar != separatorParagraph) ) {
          tempCharIndex++;
          if ( tempCharIndex >= textLength ) break;
          tempStringWidth += font.charWidth( text.charAt( tempCharIndex ) );
          scanChar = text.charAt( tempCharIndex );
        }

        // If the whole word fits a line of its own, the finished words are emitted and the word
        // keeps growing on the new line; otherwise the line goes out with the word's fitting part
        // and the current character is retried.
        if ( tempStringWidth < maxWidth ) {
          stringWidth = 0;
          wrapped.addElement( wrappedWordInByWord.toString( ) );
          wrappedWordInByWord = new StringBuffer( );
        } else {
          stringWidth = 0;
          wrapped.addElement( wrappedWordInByWord.toString( ) + wrappedWordInByChar.toString( ).substring( 0, wrappedWordInByChar.length( ) - 1 ) );
          i--;
          wrappedWordInByWord = new StringBuffer( );
          wrappedWordInByChar = new StringBuffer( );
        }
      }

      if ( tempChar == separatorParagraph ) { // обработка символов перевода строки
        wrappedWordInByWord.append( wrappedWordInByChar.toString( ) );
        // deleteCharAt removes the trailing code 13 and returns the same buffer, so
        // wrappedWordInByChar now holds the whole line.
        wrappedWordInByChar = wrappedWordInByWord.deleteCharAt( wrappedWordInByWord.length( ) - 1 );
        wrappedWordInByWord = new StringBuffer( );
        stringWidth = 0;
        wrapped.addElement( wrappedWordInByChar.toString( ) );

        // An "[IMGn]" line is followed by image height / font height + 1 blank lines to leave
        // room; a 45 px image with a 12 px font reserves 4. n must already index images.
        if ( wrappedWordInByChar.toString( ).startsWith( "[IMG" ) ) {
          String s = wrappedWordInByChar.toString( );
          int fontHeight = font.getHeight();          
          int imgHeight = ((Image)images.elementAt(Integer.parseInt(s.substring(4,s.indexOf("]")).trim()))).getHeight();
          imgHeight = (imgHeight / fontHeight) + 1;                    
          for(int j = 0; j<imgHeight; j++) {
             wrapped.addElement(" ");
          }
        }

        wrappedWordInByChar = new StringBuffer( );
      }

      if ( tempChar == separatorWord ) { // обработка символа "пробел"
        // The space stays at the end of the word it follows, and the word's width joins
        // stringWidth.
        wrappedWordInByWord.append( wrappedWordInByChar.toString( ) );
        stringWidth += charWidth;
        wrappedWordInByChar = new StringBuffer( );
      }
    }

    // Flushes the last word and line, which had no trailing separator.
    if ( wrappedWordInByChar.length( ) > 0 ) {
      wrappedWordInByWord.append( wrappedWordInByChar.toString( ) );
    }

    if ( wrappedWordInByWord.length( ) > 0 ) {
      wrapped.addElement( wrappedWordInByWord.toString( ) );
    }

    return wrapped;
  }

  /**
   * Paints visible lines with the system font in the colour from setColor, then restores the
   * previous colour. It starts imageHeight lines above topLine so an image whose marker line has
   * scrolled off still shows its lower part.
   */
  public static void draw(){
    int oldColor = MainCanvas.bufferGraphics.getColor();

    int fontHeight = MainCanvas.bufferGraphics.getFont( ).getHeight( );
    int visibleArea = (areaHeight/fontHeight)+1;
    
    // Lines spanned by the tallest image, or 8 when there is none; a 45 px image with a 12 px font
    // gives 4.
    int imageHeight = (maxImageHeight==0?8:((maxImageHeight/fontHeight)+1));

    // Stop index is one past the remaining lines, capped at visibleArea + 2 so a partly shown
    // bottom row is included.
    int visibleAreaEnd = ((lineCount - topLine) < (visibleArea + 1))?((lineCount - topLine) + 1):visibleArea + 2;

    int y = originY - imageHeight * fontHeight - topOffset;

    MainCanvas.bufferGraphics.setColor(BitmapFont.color);

    for (int i = -imageHeight; i < visibleAreaEnd; i++) {
      // Indexes before the first or past the last line still advance y, keeping rows aligned.
      if((i + topLine) < (lines.length)&&(i + topLine) >=0) {
        String line = lines[i + topLine];
        if(line.trim().startsWith("[IMG")&line.trim().endsWith("]")) {            
           int imageIndex = Integer.parseInt(line.substring(4,line.indexOf("]")).trim());
           // The image is centred in areaWidth one line below its marker, and skipped only while
           // its bottom is above y 0.
           if((y + ((Image)images.elementAt(imageIndex)).getHeight()) >= 0) {
             MainCanvas.bufferGraphics.drawImage((Image)images.elementAt(imageIndex), 
             originX + ((areaWidth/2) - (((Image)images.elementAt(imageIndex)).getWidth()/2)), y + fontHeight, Graphics.TOP | Graphics.LEFT);                            
           }
           y += fontHeight;
        } else {
          // Text stops once a row starts below the area; rows more than 16 px above originY are
          // skipped but still advance y.
          if(y > (originY + areaHeight)) {
            break;
          } 
          if(y > (originY - 16)) {            
            MainCanvas.bufferGraphics.drawString( line, originX, y, Graphics.TOP | Graphics.LEFT );
          }
            y += fontHeight;
        }  
      } else {
      y += fontHeight;
      }
    }

    MainCanvas.bufferGraphics.setColor(oldColor);
  }

  public static void setFontColor( int aColor ) {
    fontColors[fontIndex] = aColor;
  }

  /**
   * Converts a UTF-16 code to the glyph table's single-byte code: Ё, Є, І, Ї, Ґ and their
   * lowercase forms get their Windows-1251 positions, and the general rule below handles the rest.
   */
  private static int mapChar( int aChar ) {
    switch ( aChar ) {
      case 0x0401:	//YO
        aChar = 168;
        break;

      case 0x0404:	//Ye
        aChar = 170;
        break;

      case 0x0406:	//Ii
        aChar = 178;
        break;

      case 0x0407:	//Yi
        aChar = 175;
        break;

      case 0x0451:	//yo
        aChar = 184;
        break;

      case 0x0454:	//ye
        aChar = 186;
        break;

      case 0x0456:	//ii
        aChar = 179;
        break;

      case 0x0457:	//yi
        aChar = 191;
        break;

      case 0x0490:	//G
        aChar = 165;
        break;

      case 0x0491:	//g
        aChar = 180;
        break;
    } // switch

    // Maps Cyrillic code points to one-byte positions. Example: 0x0410 (1040) becomes 192. A code
    // point with no place among the metrics' codes 32 to 287, such as a typographic dash, becomes "?".
    if ( aChar > 255 ) aChar = ( aChar - 848 < 32 || aChar - 848 > 287 ) ? '?' : aChar - 848;

    return aChar;
  }

  /**
   * Draws text with the bitmap font at x, y, advancing by each glyph's width; characters below 32,
   * and all text when fontImages is null, add no width.
   */
  public static void drawString( String text, int x, int y ) {
    MainCanvas.bufferGraphics.setColor( fontColors[fontIndex] );

    int letterWidth;
    int newX = x;
    for ( int i = 0; i < text.length(); i++ ) {
      char chr = text.charAt( i );
      letterWidth = 0;

      if ( chr >= 32 ) {
        if ( fontImages != null ) {

          int fCharIndex = mapChar( chr );

          // A space draws nothing and advances by the width of "0", as in measureString.
          if ( fCharIndex == 32 ) letterWidth = measureString( "0" );
	          else {
                    fCharIndex -= 32;
                    fCharIndex *= 3;
                    // Each code has three metric entries: low byte and high byte of the glyph's x
                    // in the strip, then its width. The mask undoes sign extension from storing
                    // bytes in shorts; bytes 0x2C and 0x01 give x 300.
                    int rectXlo = glyphMetrics[ fCharIndex + 1 ][ fontIndex ] & 0xFF;
                    rectXlo = ( rectXlo << 8 ) + ( glyphMetrics[ fCharIndex ][ fontIndex ] & 0xFF );
                    letterWidth = glyphMetrics[ fCharIndex + 2 ][ fontIndex ];

                    letterWidth += italicOffset;

                    // Copies the glyph, starting two pixels left of the stored x, letterWidth wide
                    // and glyphHeight tall, into pixelRow with scanlength letterWidth.
                    fontImages[fontIndex].getRGB( pixelRow, 0, letterWidth, rectXlo - 2, 0, letterWidth, glyphHeight );

                    // Black pixels, whatever their alpha, take the font colour; every other pixel
                    // keeps its RGB without alpha, so drawRGB with alpha processing draws it fully
                    // transparent.
                    for ( int k = 0; k < pixelRow.length; k++ ) {
                      int val = pixelRow[ k ] & 0xFFFFFF;

                      pixelRow[ k ] = ( val == 0 ) ? fontColors[fontIndex] : val;
                    }

                    MainCanvas.bufferGraphics.drawRGB( pixelRow, 0, letterWidth, newX, y, letterWidth, glyphHeight, true );

                    if ( chr == 32 ) letterWidth = glyphHeight >> 2;
                  }
        }
      }

      newX += letterWidth;
    }


  }    

  /**
   * Must run before any other method: resets scroll and origin and allocates the one-slot font
   * arrays, 768 metric entries (three per code 32 to 287), an empty line array and the image
   * vector.
   */
  public static void init( int param ) {
    reserved = 0;
    topOffset    = 0;
    topLine = 0;
    originY      = 0;
    originX      = 0;
    // The text area starts as the whole MainCanvas.screenWidth by MainCanvas.screenHeight region at (0, 0).
    areaWidth       = MainCanvas.screenWidth;
    areaHeight      = MainCanvas.screenHeight;

    glyphMetrics    = new short[768][1];
    fontImages     = new Image[1];
    fontColors     = new int[1];
    lines = new String[]{};    
    images = new Vector();
  }

  /**
   * Loads name.png as the glyph strip and name.dat as the metric table into the current slot. Any
   * exception while loading is swallowed, leaving earlier values; glyphHeight and pixelRow are
   * then recomputed from the slot's image.
   */
  public static void loadFont( String newName ) {
    try {
      fontImages[fontIndex] = MediaUtil.loadImage( newName + ".png" );

      InputStream is = NDGE.m_midletNDGE.getClass().getResourceAsStream( newName + ".dat" );
      byte[]  psSize = new byte[ 768 ];

      // Reads the .dat file into a 768-byte table, three bytes for each of 256 codes from 32; a
      // stream may hand it over in several chunks.
      int readTotal = 0, readCount;
      while ( readTotal < psSize.length && ( readCount = is.read( psSize, readTotal, psSize.length - readTotal ) ) > -1 ) readTotal += readCount;
      is.close();

      for ( int i = 0; i < 768; i ++ ) {
        glyphMetrics[i][fontIndex] = psSize[i];
      }

      glyphHeight = fontImages[fontIndex].getHeight();

      // Byte 1 set to 1 widens every glyph by a quarter of glyphHeight, e.g. 3 px for a 12 px
      // strip.
      if ( glyphMetrics[1][fontIndex] == 1 )
        italicOffset = glyphHeight >> 2;

    } catch ( Exception e ) {}

    glyphHeight = fontImages[fontIndex].getHeight();
    pixelRow = new int[glyphHeight * glyphHeight];
  }
}
