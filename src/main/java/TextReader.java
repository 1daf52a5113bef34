import java.io.InputStream;

import javax.microedition.io.HttpConnection;

public final class TextReader 
  {	
  private static InputStream stream;
  private static HttpConnection connection;
  private static boolean endOfStream;
  
  public static int readState = -1;

  public static String readLine() {
	  StringBuffer resultBuffer = new StringBuffer();
	  
	  int ch = 0;
	  endOfStream = false;

	  try 
		  {
		  while (true) 
			  {
			  // A null stream throws here, and the catch block then marks the end of the stream.
			  if ((ch = stream.read()) == -1)
				  {
				  endOfStream = true;
				  break;
				  }
			  boolean skip = false;
		    
			  // CR ends a line. The LF after it becomes the first byte of the next call and is
			  // skipped because the buffer is empty, so blank lines in LF-only text are skipped as
			  // well.
			  if (ch == 0x0D)  break;
		    
			  // Skip abandoned LF when handling CR LF
			  if (ch == 0x0A)
				  {
				  if (resultBuffer.length() != 0)  break;
				  skip = true;
				  }

			  if (!skip)
			  {
			  // Windows-1251 Cyrillic letters to Unicode
			  if (ch >= 0xC0 && ch <= 0xFF)  
				  	{
				  	// Maps the upper half of the single-byte code page onto Cyrillic letters; e.g.
				  	// 0xC0 becomes 0x410 and 0xFF becomes 0x44F.
				  	ch = ch + 0x350;
				  	}
		    
			  if (ch == 0xA8) // Ё
				   	ch = 0xA8 + 0x359;
		    
			  else if (ch == 0xB8) // ё
					ch = 0xB8 + 0x399;	    
		    
			  resultBuffer.append((char) ch);
			  }
			  }
		  }
	  catch (Exception e) 
	  	{
		endOfStream = true;
		}
	  return resultBuffer.toString();
	  }


  
  public static void open(String aUrl){
	  endOfStream=false;
		  
	  if (aUrl.toLowerCase().startsWith("http://"))
	  {
		  // open returns without waiting for the thread, so the stream may not be set yet when
		  // readLine is first called.
		  Thread t = new Thread(new HttpFetcher(aUrl));
		  t.start();
	  }
	  else
	  try 
	  	{
	  	Class curClass = NDGE.m_midletNDGE.getClass();
		if ((stream = curClass.getResourceAsStream(aUrl))==null) 
			MainCanvas.instance.showMessage("Файл " + aUrl + " не найден");				
	  	
	  	}
	  catch (Exception e) 
	  	{
		MainCanvas.instance.showMessage(e.toString()+'\r'+"При загрузке " + aUrl);				
	  	}
	}

  

  public static void close() 
  	{
	try 
		{
		endOfStream=false;
	    readState=0;
		// If closing the stream throws, the connection is not closed.
		stream.close();
		connection.close();
		} 
	catch (Exception e){} 
  	}

  public static boolean isEndOfStream(){ return endOfStream;}	

  static HttpConnection setConnection(HttpConnection connection) 
  	{
	TextReader.connection = connection;
	return TextReader.connection;
  	} 
  
  static InputStream setStream(InputStream stream) 
  	{
	TextReader.stream = stream;
	return TextReader.stream;
  	}
  
  static HttpConnection getConnection(){return connection;}

}
