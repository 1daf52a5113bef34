/*
 * Reads images packed into one resource file. The header is a 16-bit little-endian count followed
 * by one 32-bit little-endian size per image, and the image bytes follow back to back. load reads
 * the header into static fields. getImage reopens the file, skips to one image and decodes it,
 * XOR-ing each byte with a repeating key whenever setKey set a non-empty one. load must run before
 * getImage.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceImageLoader 
{	
	private static InputStream stream;

	private static int[] imageSizes;    
	private static int imageCount, headerSize, imageLength, baseOffset;
	private static String resourcePath;
  
	private static int keyPos;

	private static byte[] key;
	private static int shift;

	public ResourceImageLoader()
	{
	keyPos = 0;
	headerSize = 0;
	imageCount = 0;
	shift = 0;
	resourcePath = "";
	key = null;
	}

private static byte readByte()
	{
	byte[] b = new byte[1];
	
	if (key != null && key.length != 0) 
			{
			try
				{
				stream.read(b, 0, 1);			
				key[keyPos] <<= shift;		
				
				b[0] ^= key[keyPos];
		
				if (++keyPos == key.length)	 keyPos = 0;
				}
			catch (Exception e){}
			} 
	else    
			{
			try 
				{
				stream.read(b, 0, 1);
				}
			catch (Exception e){}  
    		}
	return b[0];
	}
  
	private static int toUnsigned(byte signed)
	{
	return  (signed < 0 ? (signed + 256) : signed);
	}

	public static void setKey(byte[] new_key, int new_shift)
	{
	key = new_key;
	shift = 0;
	}

public static void load(String file_name, int index)
{
  resourcePath = file_name;
  try 
	  {
	  resourcePath = "/"+resourcePath;
	  baseOffset = 0;
	
	  Class curClass = NDGE.m_midletNDGE.getClass();
	  stream = curClass.getResourceAsStream(resourcePath);
	
	  
	  stream.skip(baseOffset);
	  byte[] b = new byte[4];

	  stream.read(b, 0, 2);

	  imageCount = toUnsigned(b[0]) |((toUnsigned(b[1])<<8));
	  
	  // Two count bytes plus four size bytes per image; e.g. 3 images give 14.
	  headerSize = 2 + (imageCount << 2);

	  imageSizes = new int[imageCount];
	  
	  for (int i = 0; i < imageCount; i++) 
		{
		stream.read(b, 0, 4);
		imageSizes[i] = toUnsigned(b[0]) |((toUnsigned(b[1])<<8)|((toUnsigned(b[2])<<16)|((toUnsigned(b[3])<<24))));
		}
	  stream.close();
	  } 
  catch (Exception e){}
  }

	public static Image getImage(int index) 
	{
	try 
		{
		// The key position restarts so each image is decoded from the key's first byte.
		keyPos = 0;
		
		Class curClass = NDGE.m_midletNDGE.getClass();
		stream = curClass.getResourceAsStream(resourcePath);
		
		int offset = 0;   	
		// An image's offset is the sum of the sizes of all earlier images.
		for (int i = 0; i < index; i++)   offset += imageSizes[i];
	
		stream.skip(baseOffset + headerSize + offset);
	
		imageLength = imageSizes[index];
	
		byte[] b = new byte[imageLength];
	
	  	for (int i = 0; i < b.length; i++)   b[i] = readByte();
    
	  	stream.close();
	
	  	return Image.createImage(b, 0, b.length);
		}
	catch (Exception e){}
	// Any failure, including an unloaded header or a bad index, yields null.
	return null;
	}
}
