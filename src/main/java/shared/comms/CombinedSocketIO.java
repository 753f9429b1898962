/*
 * Opens a TCP socket to a host and exchanges requests and replies, each framed by a ten-digit,
 * zero-padded decimal length. writeLength prefixes the request and sends it through write and
 * writeBytes, then readLength collects the length header and the body in chunks through read and
 * readBytes. A listener passed to most methods is told of connect, disconnect, write, send,
 * receive and progress steps. GetConnectionPort tries the configured port, then falls back to a
 * port list fetched by GetConnectPorts from ports 2300-2309, while ConnectSubPort moves to another
 * port and checks it with a "Login" exchange. connect must succeed before any read or write,
 * because it creates socket, in and out.
 */
package shared.comms;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/*
 * Host communications using a length-prefixed request/response protocol.
 */

public class CombinedSocketIO {
	private Socket socket;
	public BufferedInputStream in;
	public BufferedOutputStream out;
	private String host;
	/**
	 * Filled by connect from the socket's local InetAddress text with its first character dropped,
	 * the slash shown before the address.
	 */
	private String localip;
	// True unless connecting on the telnet port (23)
	public boolean socketConn=false;
	/**
	 * The port connect actually dials; setPort and GetConnectionPort change it without touching
	 * controllerport.
	 */
	private int port;
	/**
	 * Keeps the port last passed to initialize, and is what getPort reports.
	 */
	private int controllerport;
	/**
	 * Byte count of the most recent successful readBytes call, which readLength adds to its
	 * running total.
	 */
	private int bytesRead;
	private Object source=new Object();
	// Set while a request/response is in progress
	public boolean isCommunicating=false;
	/**
	 * Pads a length to ten digits, so 42 becomes "0000000042".
	 */
	private NumberFormat formatter = new DecimalFormat("0000000000");
	private SocketDataEvent dataEvent;
	/**
	 * ISO-8859-1 maps each byte 0-255 to the char of the same value, so string lengths equal byte
	 * counts and marks such as Chars.TM travel as single bytes.
	 */
	public static final String SERVER_ENCODING="ISO-8859-1";
	
	public CombinedSocketIO(String host, int port) {
		initialize(host,port);
	}

	/**
	 * Drops the socket reference without closing it, so callers disconnect first when a socket is
	 * open.
	 */
	private void initialize(String host, int port) {
		this.host = host;
		this.port = port;
		this.controllerport=port;
		socket = null;
		if (port != 23) {
			socketConn=true;
		}
		dataEvent=new SocketDataEvent(source);
	}
	public String getLocalAddress() {
		return localip;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return controllerport;
	}

	public void setPort(int port) {
		this.port=port;
	}
	/**
	 * isClosed reflects only a local close, so a peer that hung up still reads as connected here.
	 */
	public boolean IsConnected() {
		if (socket!= null) {
			return !(socket.isClosed());
		} else {
			return false;
		}
	}
	public int available() throws IOException
	{
		return in.available();
	}
	public void connect(SocketDataEventListener socketObject) throws Exception {
		if (socketObject != null) {
			fireConnectingEvent(socketObject);
		}
		socket = new Socket();
		// Gives up after 5000 ms if the host does not accept.
		socket.connect(new InetSocketAddress(host, port), 5000);
		in = new BufferedInputStream(socket.getInputStream());
		out = new BufferedOutputStream(socket.getOutputStream());
		localip=socket.getLocalAddress().toString().substring(1);
		if (!socketConn) {
			// Three-byte handshake sent only on the telnet port, before any framed data.
			byte[] sendbytes={(byte)255,(byte)253,0};
			// Since this is handshaking, don't bother writel events
			writeBytes(sendbytes,null);
		}
		if (socketObject != null) {
			fireConnectEvent(socketObject);
		}
	}
	public void disconnect(SocketDataEventListener socketObject) throws IOException
	{
		if (socketObject != null) {
			fireDisconnectingEvent(socketObject);
		}
		if (socket != null)
		{
			if (in!=null)
			{
				in.close();
			}
			if (out!=null)
			{
				out.close();
			}
			// The socket reference is kept, so IsConnected returns false afterwards because the
			// socket is closed.
			socket.close();
			in=null;
			out=null;
		}
		if (socketObject != null) {
			fireDisconnectEvent(socketObject);
		}
	}
	public String writeLength(String requestData, SocketDataEventListener socketObject) throws Exception 
	{
		try
		{
			isCommunicating=true;
			int iLength=requestData.length();
			// The length counts chars, e.g. "Login" goes out as "0000000005Login".
			String requestLength = formatter.format(iLength);
			String sendString=(requestLength+requestData);
			if (socketObject != null) {
				dataEvent.CalcPercentage(iLength, sendString.length());
				fireSendDataEvent(socketObject);
			}
			write(sendString,socketObject);
			// The reply is read on the same thread, so this call blocks until the whole body
			// arrives or a read fails.
			String returnString = readLength(socketObject);
			return (returnString);
		} catch (Exception exc) {
			System.out.println("write error"+exc.getMessage());
			throw exc;
		} finally {
			isCommunicating = false;
		}
	}
	public String readLength(SocketDataEventListener socketObject) throws Exception
	{
		try {
			isCommunicating=true;
			String returnStr="";
			String slenToRead=read(10);
			// the length may arrive in more than one piece
			while (slenToRead!=null && slenToRead.length()<10) {
				String rest=read(10-slenToRead.length());
				slenToRead=(rest==null) ? null : slenToRead+rest;
			}
			// A null here means the header could not be read, e.g. end of stream or a timeout.
			if (slenToRead==null) {
				return slenToRead;
			}
			// A header that is not all digits throws NumberFormatException, which the catch below
			// rethrows.
			int lenToRead=Integer.parseInt(slenToRead);
			int lenReadSoFar=0;
			// The body gets a 6,000,000 ms limit; any shorter limit set by the caller covers only
			// the header.
			setTimeOut(6000000);
			socket.setReceiveBufferSize(200000);
			while ( lenReadSoFar < lenToRead)
			{
				String retString = "";
				int readCount=lenToRead-lenReadSoFar;
				// Chunks are capped at 10,000 bytes, so a 25,000-byte body takes at least three
				// reads; readBytes may return less, and the loop just continues.
				if (readCount>(10*1000)) readCount=(10*1000);
				retString=read(readCount);
				lenReadSoFar+=bytesRead;
				if (socketObject != null) {
					dataEvent.CalcPercentage(lenReadSoFar, lenToRead);
					// Progress is reported before the null check, so listeners see a last update
					// even when the read fails.
					fireReceiveDataEvent(socketObject);
				}
				if (retString == null) {
					setTimeOut(0);
					return retString;
				}
				returnStr+=retString;
			}
			setTimeOut(0);
			// At most one trailing Chars.TM is stripped from the body.
			if (returnStr.endsWith(Chars.TM+""))
			{
				returnStr=returnStr.substring(0,returnStr.length()-1);
			}
			return (returnStr);
		}
		catch (Exception exc) {
			System.out.print("read error"+exc.getMessage());
			throw exc;		
		} finally {
			isCommunicating=false;
		}
	}
	public void write(String data, SocketDataEventListener socketObject) throws Exception
	{
		byte[] b=data.getBytes(SERVER_ENCODING);
		writeBytes(b,socketObject);
	}
	public void setTimeOut(int timeout) throws Exception
	{
		socket.setSoTimeout(timeout);
	}
	/**
	 * Returns between one and bytelen chars, or null on any failure; at end of stream readBytes
	 * gives -1 and the String constructor throws, which lands in the catch.
	 */
	public String read(int bytelen)
	{
		try
		{
			byte[] buffer=new byte[bytelen];
			int count=readBytes(buffer);
			String bufferstr=new String(buffer,0,count,SERVER_ENCODING);
			return bufferstr;
		}
		catch (Exception exc)
		{
			return null;
		}
	}
	public void writeBytes(byte[] buffer, SocketDataEventListener socketObject) throws Exception
	{
		try {
			if (socketObject != null) {
				String sockStr = new String(buffer, 0, buffer.length, 
						SERVER_ENCODING);
				fireWriteDataEvent(socketObject,sockStr);
			}
			out.write(buffer);
			out.flush();
		}
		catch (Exception exc) {
			throw exc;
		}
	}
	/**
	 * Blocks only for the first byte, then takes whatever is already buffered, up to the rest of
	 * the array; with a 10-byte array and 3 bytes available it returns 4.
	 */
	public int readBytes(byte[] returnBuffer)
	{
		try
		{
			int readStatus=in.read();
			if (readStatus < 0) {// <0= read past end of stream
				return -1;
			}
			byte first=(byte)readStatus;
			// Limiting to available() keeps the second read from blocking.
			int count=in.available();
			if(count>returnBuffer.length - 1){
				count = returnBuffer.length - 1;
			}
			byte[] readbuffer=new byte[count];
			count = in.read(readbuffer,0,count);
			returnBuffer[0]=first;
			if (readbuffer!=null)
				System.arraycopy(readbuffer,0,returnBuffer,1,count);
			count++;
			bytesRead=count;
			return count;
		}
		catch( Exception exc)
		{
			return -1;
		}
	}
	/**
	 * The listener array holds class and listener pairs, so a match at i means the listener sits
	 * at i+1; only the first matching pair is notified.
	 */
	private void fireConnectEvent(SocketDataEventListener socketObject) {
		Object[] listeners = socketObject.getSocketListeners();
		for(int i = 0; i < listeners.length; i++) {
			if (listeners[i] != SocketDataEventListener.class) {
				continue;
			}
			((SocketDataEventListener) listeners[i + 1]).connectOccured();
			break;
		}
	}
	private void fireConnectingEvent(SocketDataEventListener socketObject) {
		Object[] listeners = socketObject.getSocketListeners();
		for(int i = 0; i < listeners.length; i++) {
			if (listeners[i] != SocketDataEventListener.class) {
				continue;
			}
			((SocketDataEventListener) listeners[i + 1]).connectingOccured();
			break;
		}
	}
	private void fireDisconnectEvent(SocketDataEventListener socketObject) {
		Object[] listeners = socketObject.getSocketListeners();
		for(int i = 0; i < listeners.length; i++) {
			if (listeners[i] != SocketDataEventListener.class) {
				continue;
			}
			((SocketDataEventListener) listeners[i + 1]).disconnectOccured();
			break;
		}
	}
	private void fireDisconnectingEvent(SocketDataEventListener socketObject) {
		Object[] listeners = socketObject.getSocketListeners();
		for(int i = 0; i < listeners.length; i++) {
			if (listeners[i] != SocketDataEventListener.class) {
				continue;
			}
			((SocketDataEventListener) listeners[i + 1]).disconnectingOccured();
			break;
		}
	}
	private void fireWriteDataEvent(SocketDataEventListener socketObject, String data) {
		Object[] listeners = socketObject.getSocketListeners();
		for(int i = 0; i < listeners.length; i++) {
			if (listeners[i] != SocketDataEventListener.class) {
				continue;
			}
			((SocketDataEventListener) listeners[i + 1]).writeOccured(data);
			break;
		}
	}
	private void fireReceiveDataEvent(SocketDataEventListener socketObject) {
		Object[] listeners = socketObject.getSocketListeners();
		for(int i = 0; i < listeners.length; i++) {
			if (listeners[i] != SocketDataEventListener.class) {
				continue;
			}
			((SocketDataEventListener) listeners[i + 1]).receiveDataOccurred(dataEvent);
			break;
		}
	}
	private void fireSendDataEvent(SocketDataEventListener socketObject) {
		Object[] listeners = socketObject.getSocketListeners();
		for(int i = 0; i < listeners.length; i++) {
			if (listeners[i] != SocketDataEventListener.class) {
				continue;
			}
			((SocketDataEventListener) listeners[i + 1]).sendDataOccurred(dataEvent);
			break;
		}
	}
	private void fireProgressEvent(SocketDataEventListener socketObject, int value, String data) {
		Object[] listeners = socketObject.getSocketListeners();
		for(int i = 0; i < listeners.length; i++) {
			if (listeners[i] != SocketDataEventListener.class) {
				continue;
			}
			((SocketDataEventListener) listeners[i + 1]).progressOccurred(data,value);
			break;
		}
	}
	// Asks the port server on ports 2300-2309 for the available connection ports
	public String GetConnectPorts(String appName) throws Exception {
		int[] connectPorts={2300,2301,2302,2303,2304,2305,2306,2307,2308,2309};
		// Connect SocketIO
		CombinedSocketIO sl=null;
		try {
			// Stops at the first port that accepts both the connection and the write; sl is a
			// separate instance, so this object's socket is untouched.
			for (int i=0;i<connectPorts.length;i++) {
				int port=connectPorts[i];
				try {
					sl=new CombinedSocketIO(host,port);
					sl.connect(null);
					String data=appName+ '\n';
					sl.write(data,null);
					break;
				} catch (Exception exc) {
					sl=null;
				}
			}
			if (sl==null) {
				throw new Exception("Unable to determine available ports");
			}
			// Receive the newline-terminated port list
			String returnPorts=""; byte[] b=new byte[16384]; int noTimes=0; int count=0;
			while (true){
				// if noTimes>200 then break
				// each read adds to what came before
				count+=Math.max(0,sl.in.read(b,count,b.length-count));
				int endChar=(new String(b,0,count,SERVER_ENCODING).indexOf('\n'));
				// A newline at index 0 does not end the loop; otherwise it ends after 202 reads
				// without a newline.
				if ((endChar > 0) || (noTimes>200)) {
					break;
				}
				noTimes++;
			}
			char[] readChar=(new String(b,0,count,SERVER_ENCODING)).toCharArray();
			// Keeps only the text before the first newline.
			for (int i=0;i<readChar.length;i++) {
				if (readChar[i]=='\n') {
					break;
				}
				returnPorts+=readChar[i];
			}
			return returnPorts;
		} catch (Exception exc) {
			throw new Exception(exc.getMessage());
		} finally {
			// The temporary connection is closed whether or not a port list was received.
			if (sl !=null) {
				sl.disconnect(null);
			}
		}
	}
	/*
	 * A new method to be used by external classes - this should standardize
	 * Connection and Port retrieval in a single method.
	 */
	public void GetConnectionPort(String appName, SocketDataEventListener socketObject) throws Exception {
		// Attempt Original Port
		if (port != 0) {
			// A failed connect sets port to 0, which triggers the port-list fallback below.
			try {
				UpdateProgress(30,"Attempting Connection\non Port "+port+"...",socketObject);
				connect(null);
			} catch (Exception exc) {
				port=0;
			}
		}
		if (port==0) {
			UpdateProgress(10,"Attempting to retrieve\navailable connection ports...",socketObject);
			String connectPorts=GetConnectPorts(appName);
			// A reply of "0" means the server offered no ports.
			if (connectPorts.equals("0")) {
				throw new Exception("Unable to determine connection ports - Please try again later");
			}
			// Ports are separated by Chars.VM; an entry that fails to parse or connect is skipped.
			String[] ports=connectPorts.split(Chars.VM+"");
			for (int i=0;i<ports.length;i++) {
				try {
					port=Integer.parseInt(ports[i]);
					UpdateProgress(20,"Attempting connection \non port "+String.valueOf(port)+"...",socketObject);
					initialize(host,port);
					connect(null);
					// Connection went well...
					break;
				} catch (Exception exc) {
					// Connection failed, keep trying...
				}
			}
		}
		// Reached with no connection when every listed port failed.
		if (!IsConnected()) {
			throw new Exception("Unable to establish a connection - please try again later.");
		}
	}
	/**
	 * Returns "reconnect" instead of throwing when the port never answers or the Login reply times
	 * out; otherwise returns that reply.
	 */
	public String ConnectSubPort(int newPort, SocketDataEventListener socketObject) throws Exception {
		// Subport Connects take more than one attempt
		String returnStr="";
		int attempts=0;
		boolean connected=false;
		// up to ten tries for a subport to answer
		while (attempts<10) {
			UpdateProgress(10,"Attempt "+String.valueOf(attempts+1)+"\n on port "+newPort+"...",socketObject);
			attempts++;
			try {
				disconnect(null);
				initialize(host,newPort);
				// Unlike GetConnectionPort, this connect fires the listener's connecting and
				// connect events.
				connect(socketObject);
				connected=true;
				break;
			} catch (Exception excInner) {
				// half second pause to give it time to come up
				Thread.sleep(500);
			}
		}
		if (!connected) {
			UpdateProgress(10,	"Attempt Timeout...",socketObject);
			return "reconnect";
		}
		// Make sure the subport is established properly
		setTimeOut(5000);
		returnStr=writeLength("Login",null);
		if (returnStr == null) {
			UpdateProgress(20,"Timeout receiving\nResponse from Sub-Port...",socketObject);
			return "reconnect";
		} 
		setTimeOut(0);
		port=newPort;
		return returnStr;
	}

	/**
	 * Does nothing without a listener, so callers may pass null.
	 */
	private void UpdateProgress(int value, String data, SocketDataEventListener socketObject) {
		if (socketObject != null) {
			fireProgressEvent(socketObject,value,data);
		}
	}
}
