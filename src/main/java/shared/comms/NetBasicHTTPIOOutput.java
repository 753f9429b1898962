/*
 * Sends length-prefixed text requests over HTTP and reads length-prefixed replies, using a session
 * id that it takes from the server at connect time. connect makes one request to the host, reads
 * the "Session" response header into sessionId, and closes. Each later writeBytes opens a new
 * connection whose URL carries that session id, posts the body, and leaves the response stream in
 * the shared field in, where readLength reads it. Callers must therefore call write before
 * readLength, or use writeLength, which does both. Listener callbacks are dispatched through the
 * array that the listener's getSocketListeners returns.
 */
package shared.comms;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class NetBasicHTTPIOOutput 
{
	private URL url;
  	private HttpURLConnection  connection;
	private URLConnection urlConnection;
	private BufferedInputStream        in;
	private BufferedOutputStream       out;
	public String sessionId=null;
	private String host;
	private String localip;
	private boolean isConnected;
	/**
	 * Byte count of the last readBytes call; readLength uses it to advance, because read returns a
	 * decoded string rather than a count.
	 */
	private int bytesRead;
	private Object source=new Object();
	public boolean isCommunicating=false;
	/**
	 * Formats the ten-digit zero-padded length prefix, so 42 becomes "0000000042".
	 */
	private NumberFormat formatter = new DecimalFormat("0000000000");
	

	/**
	 * One event object is shared by every send and receive callback; CalcPercentage overwrites its
	 * numbers before each one fires.
	 */
	private SocketDataEvent dataEvent;
    public static final String SERVER_ENCODING = "ISO-8859-1";

	public NetBasicHTTPIOOutput(String urlString) 
	{
		host = (urlString != null) ? urlString : "http://192.168.1.5/unique/ADM.uni";
		initialize(host);
	}
    
	private void initialize(String host)
	{
	
		dataEvent=new SocketDataEvent(source);
	}

	public String getLocalAddress() {
		return this.localip;
	}

	public String getHost() {
		return this.host;
	}

	/**
	 * Checks only that connection and in have been set, not the isConnected flag.
	 */
	public boolean IsConnected() 
	{
		if ((this.connection != null) && (this.in != null)) 
		{
			return true;
		} 
		else 
		{
			return false;
		}
	}	

  	

	public int available() throws IOException {
		return in.available();
	}

	/**
	 * Order matters: the connecting event fires first, then one request fetches the Session header
	 * and is closed, then the connect event fires; if any step throws, the connect event is not
	 * fired.
	 */
	public void connect(SocketDataEventListener socketObject) throws Exception {
		if (socketObject != null) {
			fireConnectingEvent(socketObject);
		}		
		// get local ip address
		InetAddress ownIP = InetAddress.getLocalHost();
		this.localip = ownIP.getHostAddress();		
		// open/close to be able to get Session Field from Header
		OpenConnection(null,null);
		// On the first connect sessionId is still null, so the request goes to the bare host URL.
		sessionId=connection.getHeaderField("Session");		
		CloseConnection();		
		if (socketObject != null) {
			fireConnectEvent(socketObject);
		}
	}

	private void OpenConnection(String data, byte[] body) throws Exception
	{		
		String urlString=host;
		if ((sessionId != null) && (data == null))
		{
			StringBuffer sb = new StringBuffer(urlString);
			sb.append("?Session=");
			sb.append(sessionId);
			sb.append("&RequestData=");
			urlString = sb.toString();
		}
		if (data != null)
		{
			StringBuffer sb = new StringBuffer(urlString);
			sb.append(data);
			urlString = sb.toString();
		}		
		url = new URL(urlString);
		urlConnection=url.openConnection();
		urlConnection.setDefaultUseCaches(false);	
		urlConnection.setUseCaches(false);	
		urlConnection.setRequestProperty("Cache-Control", "max-age=0,no-cache");    
		urlConnection.setRequestProperty("Pragma","no-cache");

		// Needed for getOutputStream below, which makes HttpURLConnection send the request as a
		// POST.
		urlConnection.setDoOutput(true);		
		urlConnection.connect();
		this.connection=(HttpURLConnection)urlConnection;	  
		// the request body goes out before the response is read
		this.out = new  BufferedOutputStream(connection.getOutputStream());
		if (body != null)
		{
			this.out.write(body);
			this.out.flush();
		}
		// getResponseCode commits the request, so the body must already be flushed. Only 401 is
		// turned into a ConnectException; other 4xx and 5xx codes make getInputStream throw an
		// IOException.
		if (connection.getResponseCode() == 401)
		{
			throw new ConnectException("HTTP Authorization failure");
		}			
		this.in = new  BufferedInputStream(connection.getInputStream());
		isConnected = true;
	}	

	/**
	 * Close failures are ignored and isConnected is cleared anyway; the fields keep their old
	 * objects.
	 */
	private void  CloseConnection()
	{
		try
		{
			if (this.in != null) {this.in.close();}	
			if (this.out != null) {this.out.close();}	
			if (this.connection != null) {this.connection.disconnect();}	
		}
		catch (Exception e)
		{
			// swallow exceptions on close
		}
		isConnected = false;
	}	


	public void disconnect(SocketDataEventListener  socketObject) throws IOException 
	{
		if (socketObject != null) 
		{
			fireDisconnectingEvent(socketObject);
		}
		try
		{
			// Logoff is sent as a separate request; its failure is swallowed so that the
			// disconnect event still fires.
			OpenConnection("?Logoff="+sessionId,null);
		}
		catch (Exception e)
		{
		}
		if (socketObject != null) 
		{
			fireDisconnectEvent(socketObject);
		}
	}


	// send/receive prebuilt string	
	public String writeLength(String requestData, SocketDataEventListener socketObject) throws Exception
	{
		// Prefixes the request with its length and returns the reply. For example, "ABC" is sent
		// as "0000000003ABC", and the send event reports CalcPercentage(3, 13), which gives 23.
		// Errors are printed and rethrown, and isCommunicating is reset either way.
		try
		{
			isCommunicating=true;
			int iLength=requestData.length();
			String sRet=formatter.format(iLength);
			StringBuffer sb = new StringBuffer(sRet);
			sb.append(requestData);
			sRet = sb.toString();
			if (socketObject != null) 
			{
				dataEvent.CalcPercentage(iLength,sRet.length());
				fireSendDataEvent(socketObject);
			}
			write(sRet,socketObject);
			sRet=readLength(socketObject);
			return sRet;
		}
		catch(Exception exc)
		{
			System.out.println("write error"+exc.getMessage());
			throw exc;
		}
		finally
		{
			isCommunicating=false;
		}
	}	
  
    /**
     * ISO-8859-1 yields one byte per character, so the character-count prefix matches the byte
     * count on the wire.
     */
    public void write(String data,SocketDataEventListener socketObject) throws Exception 
	{
		byte[] b = data.getBytes(SERVER_ENCODING);
		writeBytes(b,socketObject);
	}

    /**
     * The whole HTTP exchange happens in OpenConnection; only the response stream is left open,
     * for a following readLength.
     */
    public void writeBytes(byte[] buffer,SocketDataEventListener socketObject)  throws Exception 
	{
		try
		{
			// fire the write event, but only if a listener is given
			if (socketObject != null) 
			{
				String sockStr=new String(buffer,0,buffer.length,SERVER_ENCODING);
				fireWriteDataEvent(socketObject,sockStr);
			}
			OpenConnection(null,buffer);
		}
		catch(Exception exc)
		{
			throw exc; 
		}
    }

	/**
	 * Reads a ten-character length, then that many bytes of body in chunks of at most maxBuffer,
	 * and closes in when it finishes.
	 */
	public String readLength(SocketDataEventListener socketObject) throws Exception
	{
		String slenToRead="";
        try 
		{		
			isCommunicating=true;
			String returnStr="";
			slenToRead =read(10);
			// the length may arrive in more than one piece
			while ((slenToRead != null) && (slenToRead.length() < 10))
			{
				String rest=read(10-slenToRead.length());
				slenToRead = (rest == null) ? null : slenToRead+rest;
			}
			// A null from read means end of stream or a read failure, and that null is passed on
			// to the caller.
			if (slenToRead == null)
			{
				// reading the length failed
				return slenToRead;
			}
			int lenToRead=0;

			if (slenToRead != null)
			{
				// A prefix that is not numeric throws NumberFormatException, which the catch
				// prints and rethrows.
				lenToRead=Integer.parseInt(slenToRead);
			}
			int lenReadSoFar=0;
			int maxBuffer=10000;

			// Chunk sizes depend on how much data is available. A length of 25000 is read in
			// pieces of up to 10000 bytes until lenReadSoFar reaches 25000.
			while (lenReadSoFar < lenToRead)
			{
				String retString="";
				int readCount = lenToRead-lenReadSoFar;
				if (readCount >= maxBuffer)
				{
					readCount=maxBuffer;
				}		
				retString=read(readCount);
				lenReadSoFar = lenReadSoFar + bytesRead;
				if (socketObject != null) 
				{
					dataEvent.CalcPercentage(lenReadSoFar,lenToRead);
					fireReceiveDataEvent(socketObject);
				}
				if (retString == null)
				{
					setTimeOut(0);
					return retString;
				}
				returnStr=returnStr+retString;
			}
			setTimeOut(0);
			// A trailing Chars.TM character is removed from the reply.
			if (returnStr.endsWith(""+Chars.TM))
			{
				returnStr = returnStr.substring(0,returnStr.length()-1);
			}
			return returnStr;
        } 
        catch(Exception exc) 
		{
			System.out.print("read error"+exc.getMessage());
			throw exc; 
        } 
		finally
		{
			isCommunicating=false;
			if (in != null)
			{
				in.close();	
			}
		}
    }
 
	public void setTimeOut(int timeout) throws Exception
	{
		// not needed in http communication
	}
    /**
     * When readBytes returns -1, new String with a count of -1 throws, the catch swallows it, and
     * read returns null.
     */
    public String read(int bytelen) {
           
        try 
		{
			byte[] buffer = new byte[bytelen];
			int count=readBytes(buffer);
			String bufferstr=new String(buffer,0,count,SERVER_ENCODING);
			return bufferstr;
		}
		catch(Exception exc)
		{
		}
		return null;
	}

    /**
     * The single-byte read blocks until data arrives; after it, the method takes only what
     * available() reports, capped so the total fits the buffer. For example, with a 10-byte buffer
     * and 50 bytes available, count is 9, and 9 + 1 = 10 is returned. End of stream or any
     * exception returns -1.
     */
    public int readBytes(byte[] returnBuffer) 
	{
		try
		{
			int readStatus = in.read();
			if (readStatus < 0)
			{
				return -1;
			}
			byte first = (byte)readStatus;
			int count=in.available();
			if (count > returnBuffer.length-1)
			{
				count = returnBuffer.length-1;
			}
            byte[] readbuffer = new byte[count];
			count = in.read(readbuffer, 0, count);
			returnBuffer[0]=first;
			if (readbuffer != null)
			{
        	    System.arraycopy(readbuffer,0,returnBuffer,1,count);
			}
			// adjust byte count to include that byte that was read with the in.read() call
			count++;
			bytesRead = count;
			return count;
		}
		catch(Exception exc)
		{
		}
		return -1;
    }
  

	/**
	 * The listener interface's Class, loaded on first use by the fire methods and cached.
	 */
	private static Class listenerClass; 

	/**
	 * The listener array is searched as pairs, a Class entry followed by a listener. At the first
	 * entry equal to the interface Class, the next element gets the callback; the loop then stops,
	 * so at most one listener is notified. If the class cannot be loaded, NoClassDefFoundError is
	 * thrown.
	 */
	private void fireConnectEvent(SocketDataEventListener socketObject) 
 	{
		Object[] listeners =  socketObject.getSocketListeners();
		for (int i=0;i<listeners.length;i++) 
		{
			Object o = listeners[i];
			Class c = listenerClass;
			if (c == null) 
			{
				try 
				{
					c = Class.forName("shared.comms.SocketDataEventListener");
				} 
				catch(ClassNotFoundException e) 
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
				listenerClass =c;
			}
			if (o == c) 
			{
				((SocketDataEventListener)listeners[i+1]).connectOccured();
				break;
			}
		}
	}

	/**
	 * Uses the same pair search as fireConnectEvent, calling connectingOccured.
	 */
	private void fireConnectingEvent(SocketDataEventListener socketObject) 
 	{
		Object[] listeners =  socketObject.getSocketListeners();
		for (int i=0;i<listeners.length;i++) 
		{
			Object o = listeners[i];
			Class c = listenerClass;
			if (c == null) 
			{
				try 
				{
					c = Class.forName("shared.comms.SocketDataEventListener");
				} 
				catch(ClassNotFoundException e) 
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
				listenerClass =c;
			}
			if (o == c) 
			{
				((SocketDataEventListener)listeners[i+1]).connectingOccured();
				break;
			}
		}
	}

	/**
	 * Uses the same pair search, calling disconnectOccured.
	 */
	private void fireDisconnectEvent(SocketDataEventListener socketObject) 
 	{
		Object[] listeners =  socketObject.getSocketListeners();
		for (int i=0;i<listeners.length;i++) 
		{
			Object o = listeners[i];
			Class c = listenerClass;
			if (c == null) 
			{
				try 
				{
					c = Class.forName("shared.comms.SocketDataEventListener");
				} 
				catch(ClassNotFoundException e) 
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
				listenerClass =c;
			}
			if (o == c) 
			{
				((SocketDataEventListener)listeners[i+1]).disconnectOccured();
				break;
			}
		}
	}

	/**
	 * Uses the same pair search, calling disconnectingOccured.
	 */
	private void fireDisconnectingEvent(SocketDataEventListener socketObject) 
 	{
		Object[] listeners =  socketObject.getSocketListeners();
		for (int i=0;i<listeners.length;i++) 
		{
			Object o = listeners[i];
			Class c = listenerClass;
			if (c == null) 
			{
				try 
				{
					c = Class.forName("shared.comms.SocketDataEventListener");
				} 
				catch(ClassNotFoundException e) 
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
				listenerClass =c;
			}
			if (o == c) 
			{
				((SocketDataEventListener)listeners[i+1]).disconnectingOccured();
				break;
			}
		}
	}

	/**
	 * Uses the same pair search, passing the decoded request text to writeOccured.
	 */
	private void fireWriteDataEvent(SocketDataEventListener socketObject,String data) 
	{
		Object[] listeners =  socketObject.getSocketListeners();
		for (int i=0;i<listeners.length;i++) 
		{
			Object o = listeners[i];
			Class c = listenerClass;
			if (c == null) 
			{
				try 
				{
					c = Class.forName("shared.comms.SocketDataEventListener");
				} 
				catch(ClassNotFoundException e) 
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
				listenerClass =c;
			}
			if (o == c) 
			{
				((SocketDataEventListener)listeners[i+1]).writeOccured(data);
				break;
			}
		}
	}

	/**
	 * Uses the same pair search, passing the shared dataEvent with receive progress.
	 */
	private void fireReceiveDataEvent(SocketDataEventListener socketObject) 
 	{
		Object[] listeners =  socketObject.getSocketListeners();
		for (int i=0;i<listeners.length;i++) 
		{
			Object o = listeners[i];
			Class c = listenerClass;
			if (c == null) 
			{
				try 
				{
					c = Class.forName("shared.comms.SocketDataEventListener");
				} 
				catch(ClassNotFoundException e) 
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
				listenerClass =c;
			}
			if (o == c) 
			{
				((SocketDataEventListener)listeners[i+1]).receiveDataOccurred(dataEvent);
				break;
			}
		}
	}

	/**
	 * Uses the same pair search, passing the shared dataEvent with send progress.
	 */
	private void fireSendDataEvent(SocketDataEventListener socketObject) 
 	{
		Object[] listeners =  socketObject.getSocketListeners();
		for (int i=0;i<listeners.length;i++) 
		{
			Object o = listeners[i];
			Class c = listenerClass;
			if (c == null) 
			{
				try 
				{
					c = Class.forName("shared.comms.SocketDataEventListener");
				} 
				catch(ClassNotFoundException e) 
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
				listenerClass =c;
			}
			if (o == c) 
			{
				((SocketDataEventListener)listeners[i+1]).sendDataOccurred(dataEvent);
				break;
			}
		}
	}

	/**
	 * Uses the same pair search; the arguments go to progressOccurred in the order text first,
	 * then value.
	 */
	private void fireProgressEvent(SocketDataEventListener socketObject,int value,String data) 
 	{
		Object[] listeners =  socketObject.getSocketListeners();
		for (int i=0;i<listeners.length;i++) 
		{
			Object o = listeners[i];
			Class c = listenerClass;
			if (c == null) 
			{
				try 
				{
					c = Class.forName("shared.comms.SocketDataEventListener");
				} 
				catch(ClassNotFoundException e) 
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
				listenerClass =c;
			}
			if (o == c) 
			{
				((SocketDataEventListener)listeners[i+1]).progressOccurred(data,value);
				break;
			}
		}
	}

	/**
	 * Forwards only when a listener is given.
	 */
	private void UpdateProgress(int value,String data,SocketDataEventListener socketObject)
	{	
		if (socketObject != null) 
		{
		  fireProgressEvent(socketObject,value,data);
		}
	}
}
