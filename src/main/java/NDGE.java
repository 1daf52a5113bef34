import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class NDGE extends MIDlet 
{
	public static NDGE 		m_midletNDGE;
	public static d 			m_MCd;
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
        // A new canvas is built on every start and shared through d.instance as well.
        d.instance = m_MCd = new d();        
        m_displayDisplay.setCurrent(m_MCd);        
    }
    
    public void pauseApp() {
    }    
    
    public void destroyApp(boolean unconditional) {
    	notifyDestroyed();
    }

}
