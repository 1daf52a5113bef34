/*
 * Draws a 4-pixel-wide vertical thumb that slides along a track of m_length pixels on a stored
 * Graphics. setColors must come before create, because create bakes the colours into an RGB image
 * whose height is the visible share of the track; setPosition then records the current value and
 * draw places the thumb in proportion to it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *
 * Полоса прогрессы и прокрутки текста.
 *
 * Данная реализация:
 * - не имеет функции перемещения окна по оси X
 */
public final class GradientBar {

  private static int m_x = 0;
  private static int m_y;
  private static int m_length;
  private static int m_visible;
  /**
   * m_start is the lowest value, m_scrollRange is total minus m_start, and m_scroll is the value
   * relative to m_start.
   */
  private static int m_start;
  private static int m_scrollRange;

  private static int m_scroll;
  
  private static int m_edgeColor;
  private static int m_innerColor;

  private static Graphics m_graphics;

  private static Image m_gradientBar;


  public static void create( int x, int y, int length, int visible, int start, int total, Graphics g ) {
    m_x             = x;
    m_y             = y;
    m_length        = length;
    m_visible       = visible;
    m_graphics      = g;
    m_start         = start;
    m_scrollRange   = total - m_start;
    
    m_scroll        = m_start;

    int[] rgbData;

    // The thumb length is the track length scaled by the visible amount over the total.
    // Example: length 200, visible 50, range plus start 400 gives 25 rows.
    rgbData = new int[4 * ((m_visible * m_length)/(m_scrollRange + m_start))];

    int len = rgbData.length;

    // Each row is edge, inner, inner, edge colour.
    for ( int i = 0; i < len; i += 4 ) {
      rgbData[i]  = rgbData[i+1] = rgbData[i+2] = rgbData[i+3] = m_edgeColor;
      rgbData[i+1] = rgbData[i+2] = m_innerColor;
    }

    // The first and last rows get outer pixels of 0, transparent under alpha processing, and
    // edge-coloured middle pixels, rounding both thumb ends.
    rgbData[len - 1] = rgbData[ len - 4] = rgbData[3] = rgbData[0] = 0;

    rgbData[len - 2] = rgbData[ len - 3] = rgbData[1] = rgbData[2] = m_edgeColor;

    m_gradientBar = Image.createRGBImage( rgbData, 4, (m_visible * m_length)/(m_scrollRange + m_start), true );
    
    System.gc();
  }


  public static void setColors( int innerColor, int edgeColor ) {
    m_edgeColor = edgeColor;
    m_innerColor = innerColor;
  }
  
  public static void setPosition( int progress ) {
    m_scroll   = progress - m_start;
  }

  public static void draw() {
    // The offset spreads m_scroll over the free track length; length 200, thumb 25, range 400 and
    // scroll 200 give 175 × 200 / 400 = 87 px.
    int offset = (m_length - (m_visible * m_length)/(m_scrollRange + m_start)) * m_scroll/(m_scrollRange);
    m_graphics.drawImage( m_gradientBar, m_x, m_y + offset, Graphics.TOP | Graphics.LEFT );    
  }
}
