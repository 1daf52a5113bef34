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
  private static int m_maxProgress;
  private static int m_h;
  private static int m_pad;
  private static int m_scrollRange;

  private static int m_prevScroll;
  
  private static int m_midColor;
  private static int m_midBlendColor;

  private static Graphics m_graphics;

  private static Image m_gradientBar;


  public static void create( int x, int y, int w, int h, int xPad, int yPad, Graphics g ) {
    m_x             = x;
    m_y             = y;
    m_maxProgress   = w;
    m_h             = h;
    m_graphics      = g;
    m_pad           = xPad;
    m_scrollRange   = yPad - m_pad;
    
    m_prevScroll    = m_pad;

    int[] rgbData;

    // The thumb length is the track length scaled by the bar height over the scroll range.
    // Example: w 200, h 50, range plus pad 400 gives 25 rows.
    rgbData = new int[4 * ((m_h * m_maxProgress)/(m_scrollRange + m_pad))];

    int len = rgbData.length;

    for ( int i = 0; i < len; i += 4 ) {
      rgbData[i]  = rgbData[i+1] = rgbData[i+2] = rgbData[i+3] = m_midColor;
      rgbData[i+1] = rgbData[i+2] = m_midBlendColor;
    }

    // The outer columns are transparent in the first and last rows, which rounds the corners.
    rgbData[len - 1] = rgbData[ len - 4] = rgbData[3] = rgbData[0] = 0;

    rgbData[len - 2] = rgbData[ len - 3] = rgbData[1] = rgbData[2] = m_midColor;

    m_gradientBar = Image.createRGBImage( rgbData, 4, (m_h * m_maxProgress)/(m_scrollRange + m_pad), true );
    
    System.gc();
  }


  public static void setColors( int midBlendColor, int midColor ) {
    m_midColor = midColor;
    m_midBlendColor = midBlendColor;
  }
  
  public static void setPosition( int progress ) {
    m_prevScroll   = progress - m_pad;
  }

  public static void draw() {
    // Maps the position in [0, m_scrollRange] to an offset from 0 to the track length minus the
    // thumb length.
    int offset = (m_maxProgress - (m_h * m_maxProgress)/(m_scrollRange + m_pad)) * m_prevScroll/(m_scrollRange);
    m_graphics.drawImage( m_gradientBar, m_x, m_y + offset, Graphics.TOP | Graphics.LEFT );    
  }
}
