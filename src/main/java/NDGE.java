import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class NDGE extends MIDlet 
{
	public static NDGE 		m_midletNDGE;
	public static MainCanvas 			m_mainCanvas;
	public static Display 		m_displayDisplay;
			
    /**
     * Publishes the running instance so loaders elsewhere can reach its class for
     * getResourceAsStream.
     */
    public NDGE() {
     	m_midletNDGE = this;		
    }
        
    public void startApp() {    	
    	m_displayDisplay = Display.getDisplay(this);
        // A new canvas is built on every start and shared through MainCanvas.instance as well.
        MainCanvas.instance = m_mainCanvas = new MainCanvas();        
        m_displayDisplay.setCurrent(m_mainCanvas);        
    }
    
    public void pauseApp() {
    }    
    
    public void destroyApp(boolean unconditional) {
    	notifyDestroyed();
    }

}
