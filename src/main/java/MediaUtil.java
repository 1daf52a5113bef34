/*
 * Plays looping sounds from the /snd/ resource folder through one shared MMAPI Player, and offers
 * image helpers that work through ARGB pixel arrays. The image helpers cover nearest-neighbour
 * scaling, replacing the alpha of every pixel, filling a strip, and loading an image with a 1×1
 * fallback. loadSound must succeed before startSound does anything. Failures are shown through
 * MainCanvas.instance.showMessage instead of being thrown.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MediaUtil 
{
	private static Player player;
	private static VolumeControl volumeControl;
	
	public static void loadSound(String sound)
	{
	try
		{
		String type = "";
		// The MIME subtype comes from the extension; an unknown extension leaves the type as
		// "audio/" with an empty subtype.
		if (sound.trim().endsWith(".mid"))  type = "midi";
		if (sound.trim().endsWith(".wav"))  type = "x-wav";
		if (sound.trim().endsWith(".amr"))  type = "amr";
		if (sound.trim().endsWith(".mp3"))  type = "mpeg";
					
		// The player of an earlier sound is closed, so its stream and audio are released.
		if (player != null) player.close();
		Class curClass = NDGE.m_midletNDGE.getClass();
		InputStream is;		
		
		if ((is = curClass.getResourceAsStream("/snd/" + sound))==null) 
				{
				MainCanvas.instance.showMessage("Файл " + sound + " не найден");
				return;				
				}		
		
		player = Manager.createPlayer(is, "audio/" + type);
		// realize comes before getControl so the volume control is available. prefetch and a loop
		// count of -1, which loops forever, prepare playback for startSound.
		player.realize();
		volumeControl = (VolumeControl) player.getControl("VolumeControl");		
		if (volumeControl != null) volumeControl.setLevel(100);		
		player.prefetch();		
		player.setLoopCount(-1);
		}
	catch (Exception e){MainCanvas.instance.showMessage(e.toString()+'\r'+"При загрузке " + sound);}
	}
  
	public static void startSound()
	{
	// Errors are ignored, including the null player left when no sound has loaded.
	try{player.start();}
	catch (Exception e){}
	}
  
	/**
	 * Destination row i reads source row i*originalHeight/newHeight, so 4 rows scaled to 2 read
	 * rows 0 and 2. If an index error occurs, the remaining pixels stay 0, which is fully
	 * transparent.
	 */
	private static int[] scalePixels(int[] by, int originalWidth, int originalHeight, int newWidth, int newHeight) 
	{
	int[] res = new int[newWidth * newHeight];
	int x, y;
	
	try 
		{
		// Nearest-neighbour sampling
		for (int i = 0; i < newHeight; i++) 
			{
			y = i * originalHeight / newHeight; 
			for (int j = 0; j < newWidth; j++) 
				{
				x = (j * originalWidth / newWidth);
				res[(i * newWidth) + j] = by[(y * originalWidth) + x];
				}
			}
		} 
	catch (Exception e){}
	return res;
	}


	public static Image scaleImage(Image source, int newWidth, int newHeight)	
	{
	Image scaled;
	
	int[] srcImageArr = new int[source.getWidth() * source.getHeight()];
	
	source.getRGB(srcImageArr, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
	scaled = Image.createRGBImage(scalePixels(srcImageArr,source.getWidth(),	source.getHeight(), newWidth, newHeight), newWidth, newHeight, true);

	System.gc();  
	
	return scaled;	
	}

  
	//By alpha
  
	public static Image withAlpha(Image source, int alpha)	
	{	  
	int[] pixels  = new int[source.getWidth() * source.getHeight()];
	source.getRGB(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());

	// Keeps each pixel's RGB and replaces its alpha byte; only the low 8 bits of alpha survive the
	// shift, so 256 acts as 0.
	for (int pos = 0; pos < pixels.length; pos++) pixels[pos] = (alpha<<24)|(((pixels[pos]>>16)&0xff)<<16)|(((pixels[pos]>>8)&0xff)<<8)|(pixels[pos]&0xff);

	return Image.createRGBImage(pixels, source.getWidth(), source.getHeight(), true);
	}
  

	// Always drawn from the left edge
	public static void drawColorStrip(Graphics g, int x, int y, int width, int height, int color) 
	{
	int[] rgb = new int[width * height];
	
	for (int i = 0; i < rgb.length; i++)	rgb[i] = color;
	
	g.drawRGB(rgb, 0, width, 0, y, width, height, true);
	}

public static Image loadImage(String name)
	{
	Image img;
	
	try 
		{
		img = Image.createImage(name);
		} 
	catch (Exception e) 
		{
		// The 1×1 mutable image lets callers draw the result without checking for null.
		img = Image.createImage(1, 1);
		MainCanvas.instance.showMessage(e.toString()+'\r'+"При загрузке " + name);
		}
	return img;
	}
}
