/*
 * Frames request/reply exchanges over one TCP socket, and starts telnet binary negotiation when
 * the port is 23. connect opens the socket and the streams that write, writeBytes, read and
 * readBytes share. writeLength sends the text after a 10-digit zero-padded length and then calls
 * readLength, which reads a reply framed the same way. readBytes records its count in bytesRead,
 * which readLength uses to track progress, so the two must run on the same instance without
 * interleaving. Listener notifications go through the fire methods, and isCommunicating is true
 * only while a framed exchange is in progress.
 */
package galreno.comms;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class CombinedSocketIO {
	/**
	 * Character the peer may append to a framed reply; readLength strips one trailing occurrence.
	 */
	private static final char TM = 251;
	private Socket socket;
	public BufferedInputStream in;
	public BufferedOutputStream out;
	private String host;
	private String localip;
	/**
	 * True for every port except 23; when false, connect starts telnet negotiation and
	 * ProtocolHandler adds telnet option handling.
	 */
	public boolean socketConn = false;
	private int port;
	/**
	 * Port reported by getPort; the two-argument constructor makes it equal to the connected port.
	 */
	private int controllerport;
	/**
	 * Byte count of the latest successful readBytes call; readLength adds it to its running total.
	 */
	private int bytesRead;
	private SocketDataEvent receiveEvent = null;
	private SocketDataEvent sendEvent = null;
	private Object source = new Object();
	public boolean isCommunicating = false;
	
	public static final String SERVER_ENCODING = "ISO-8859-1";

	
	public CombinedSocketIO(String host,int port)
	{
		this.host = host;
		this.port = port;
		this.controllerport = port;
		
		socket = null;
		if (port != 23)
		{
			socketConn = true;
		}
		
	}
	public CombinedSocketIO(String host,int port, int controllerport)
	{
		this.host = host;
		this.port = port;
		this.controllerport = controllerport;
		
		socket = null;
		if (port != 23)
		{
			socketConn = true;
		}
		
	}
	public String getLocalAddress()
	{
		return this.localip;
	}
	public String getHost()
	{
		return this.host;
	}
	public int getPort()
	{
		return this.controllerport;
	}
	public boolean IsConnected()
	{
		if (socket != null)
			return socket.isConnected();
		else
			return false;
    }

    public int available() throws IOException {
        return in.available();
    }
	/**
	 * Listeners are told of the connect before the socket is opened, so they hear of it even if
	 * the 5000 ms connect timeout then throws.
	 */
	public void connect(SocketDataEventListener socketObject) throws Exception
	 {
		 if (socketObject != null)
			 fireConnectEvent(socketObject);
		 
		 socket = new Socket();
		 socket.connect(new InetSocketAddress(host,port),5000);
		 in = new BufferedInputStream(socket.getInputStream());
		 out = new BufferedOutputStream(socket.getOutputStream());

		 socket.setKeepAlive(true);

		 // InetAddress text has the form name/address, and with no name it starts with a slash,
		 // which substring(1) drops to leave the bare address.
		 localip = socket.getLocalAddress().toString().substring(1);
		 // plain telnet connection: send IAC DO TRANSMIT-BINARY
		if (!socketConn)
		 {
			 byte[] sendbytes = {(byte) TelnetProtocolHandler.IAC,(byte) TelnetProtocolHandler.DO,TelnetProtocolHandler.OPT_BINARY};
			 writeBytes(sendbytes,null);
	     }
		
		 
	 }
	public void disconnect(SocketDataEventListener socketObject) throws IOException
	{
		if (socketObject != null) 
			fireDisconnectEvent(socketObject);

		if (socket != null)
		{
			if (in != null)
			    in.close();
			
			if (out != null)
			    out.close();
			
			socket.close();
			in = null;
			out = null;
		}
		
	}
	public String writeLength(String requestData,SocketDataEventListener socketObject ) throws IOException
	{
		
	    try
	    {
	       isCommunicating = true;
	       // The prefix is the character count padded to ten digits, e.g. "hello" is sent as
	       // "0000000005hello"; under ISO-8859-1 each character is one byte.
	       int iLength = requestData.length();
	     
	       NumberFormat formatter = new DecimalFormat("0000000000");  
	       String requestLength = formatter.format(iLength); 
	       String sendString = requestLength + requestData;
	       if (socketObject != null)
	       {
		       sendEvent = new SocketDataEvent(
					source,  
					iLength,
					sendString.length()  );
		       fireSendDataEvent(socketObject);
	       }
	       
	       debugConsole("Write Attempt " + requestData);
	       //send the length-prefixed request
	       write(sendString,socketObject);
	       return readLength(socketObject);
	    
	      
	        
	    } catch (Exception exc)
	    {
	    	System.out.println("write error" + exc.getMessage());
	    	// Any failure in the send or the reply read comes back as null rather than an
	    	// exception, and finally still clears isCommunicating.
	    	return null;
	    } finally
	    {
	    	isCommunicating = false;
	    }
	    
	}
	public String readLength(SocketDataEventListener socketObject) throws Exception
	{
		try
		{
			isCommunicating = true;
			String returnStr = "";
			debugConsole("Reading Length...");
			
			 // Up to five attempts to obtain the header, with a 500 ms sleep after each of the
			 // first four failures; the fifth failure returns null.
			 int noAttempts = 0;
			 String slenToRead = null;
			 while (noAttempts < 5) 
			 {
			 	noAttempts = noAttempts + 1;
			 	debugConsole("Read Length Attempt " + noAttempts);
			 	// readBytes may return fewer than 10 bytes, so a header split across packets is
			 	// read on to its tenth char.
			 	slenToRead = read(10);
			 	while (slenToRead != null && slenToRead.length() < 10)
			 	{
			 		String rest = read(10 - slenToRead.length());
			 		if (rest == null)
			 			throw new Exception("Length header cut short: " + slenToRead);
			 		slenToRead = slenToRead + rest;
			 	}
			 	if (slenToRead != null)
			 		break;
			 	if((noAttempts+1) > 5 ) 
				{
			 		debugConsole("no Length to read");
				    return slenToRead;
				} 
			 	else 
				{
			 		Thread.sleep(500);
				}
			}
			
			 debugConsole ("Length to read " + slenToRead);
			 // Header "0000000012" parses to 12; a non-numeric header throws
			 // NumberFormatException, which the catch below logs and rethrows.
			 int lenToRead = Integer.parseInt(slenToRead);
			 int lenReadSoFar = 0;
			
			 debugConsole("Reading Data...");
			 
			 // Long read timeout while the body arrives, set back to 0 (no timeout) on both exits
			 // below.
			 setTimeOut(6000000);
			 while(lenReadSoFar < lenToRead)
			 {
			 	String retString = "";
				// Asks only for the bytes still missing, e.g. 12 expected and 8 already read gives
				// a 4-byte read.
				int readCount = (lenToRead - lenReadSoFar);
			 	retString  = read(readCount );
			 	// Progress comes from bytesRead, set inside readBytes, not from the length of
			 	// retString.
			 	lenReadSoFar = lenReadSoFar + bytesRead;
			 	debugConsole("received " + retString);
			 	
		    	if (socketObject != null)
		    	{
		    		receiveEvent = new SocketDataEvent(
		    				source,  
		    				lenReadSoFar,
		    				lenToRead  );
					 fireReceiveDataEvent(socketObject);
		    	}
			 	// A failed read ends the body with null, after listeners have already received the
			 	// progress event.
			 	if (retString == null)
			 	{
			 		setTimeOut(0);
				    return retString;
			 	}
			 	returnStr = returnStr + retString;
			 }
			 
			 setTimeOut(0);
			 
			 if (returnStr.endsWith(String.valueOf(TM)) )
			 {
			 	returnStr = returnStr.substring(0,returnStr.length() - 1 );
			 	
			 }
			 debugConsole("sending " +  returnStr);
			 return returnStr;
		}
		catch(Exception exc)
		{
			debugConsole("read Failed " + exc.getMessage());
			
			throw exc;
		}
		finally
		{
			isCommunicating = false;
		}
	}
	public void write(String data,SocketDataEventListener socketObject) throws Exception
	{
		
		byte[] bytes = data.getBytes(SERVER_ENCODING);
		 
		writeBytes(bytes,socketObject);
	}
	 public void setTimeOut(int timeout) throws Exception
	 {
		 socket.setSoTimeout(timeout);
	 }
	/**
	 * Returns the decoded bytes actually read, at most bytelen, or null on end of stream or any
	 * error.
	 */
	public String read(int bytelen)
	{
		try
		{
			byte[] buffer = new byte[bytelen];
			int count = readBytes(buffer);
			if (count == -1)
				throw new Exception("Count = -1");
			
			return new String(buffer,0,count,SERVER_ENCODING);
			
		}catch(Exception exc)
		{
			debugConsole("Read Error " + exc.getMessage());
			return null;
			
		}
	}
	public void writeBytes(byte[] buffer,SocketDataEventListener socketObject) throws Exception
	{
		try
		{
             if (socketObject != null)
             {
				String sockStr = new String(buffer,0,buffer.length,SERVER_ENCODING);
                fireWriteDataEvent(socketObject,sockStr);
             }
			out.write(buffer);
			out.flush();
		}
		catch(Exception exc)
		{
			throw exc;
		}
	}
	
	/**
	 * Blocks for one byte, then takes whatever is already buffered without blocking, capped so the
	 * total fits returnBuffer. Example: buffer length 10 with 20 bytes available returns 1 + 9 =
	 * 10. Returns -1 on end of stream or an exception.
	 */
	public int readBytes(byte[] returnBuffer)
    {
    	try
    	{
    		//blocking
    		int readStatus = in.read();
    		if (readStatus < 0)
    		{
    			return -1;
    		}
    		byte first = (byte) readStatus;
    		int count = in.available();
    		if (count > returnBuffer.length - 1)
    			count = returnBuffer.length - 1;
    		byte[] readbuffer = new byte[count];
    		count = in.read(readbuffer,0,count);
    		returnBuffer[0] = first;
    		if (readbuffer != null)
			{
				System.arraycopy(readbuffer,0,returnBuffer,1,count);
			}
    		count = count + 1;
    		bytesRead = count;
    		return count;
    		
    	}
    	catch(Exception exc)
    	{
    		return -1;
    	}
    	
    }
	

/**
 * The listener array is scanned as class/listener pairs; the listener after the first
 * SocketDataEventListener.class entry is notified and the scan stops. The four methods below
 * follow the same pattern.
 */
private void fireConnectEvent(SocketDataEventListener socketObject)
{
	Object[] listeners =  socketObject.getSocketListeners();
	for(int i = 0;i < listeners.length;i++) 
	{
		if(listeners[i] == SocketDataEventListener.class)
		{
			((SocketDataEventListener)listeners[i + 1]).connectOccured();
		    break;
		}
	}
	
}
private void fireDisconnectEvent(SocketDataEventListener socketObject)
{
	
	Object[] listeners = socketObject.getSocketListeners();
	for(int i = 0;i < listeners.length;i++) 
	{
		if(listeners[i] == SocketDataEventListener.class) 
		{
			((SocketDataEventListener)listeners[i+1]).disconnectOccured();
		    break;
		}
	}
	
}
private void fireWriteDataEvent(SocketDataEventListener socketObject,String data)
{
	Object[] listeners = socketObject.getSocketListeners();
	for(int i = 0;i < listeners.length;i++) 
	{
		if(listeners[i] == SocketDataEventListener.class) 
		{
			((SocketDataEventListener)listeners[i+1]).writeOccured(data);
		    break;
		}
	}
	
	
}
private void fireReceiveDataEvent(SocketDataEventListener socketObject)
{
	Object[] listeners = socketObject.getSocketListeners();
	for(int i = 0;i < listeners.length;i++) 
	{
		if(listeners[i] == SocketDataEventListener.class) 
		{
			((SocketDataEventListener)listeners[i+1]).receiveDataOccurred(receiveEvent);
			break;
		}
	}
	
}
private void fireSendDataEvent(SocketDataEventListener socketObject)
{
	Object[] listeners = socketObject.getSocketListeners();
	for(int i = 0;i < listeners.length;i++) 
	{
		if(listeners[i] == SocketDataEventListener.class) 
		{
			((SocketDataEventListener)listeners[i+1]).sendDataOccurred(sendEvent);
			break;
		}
	}
	
	
}
  /**
   * Debug text goes to standard output only when the system property mqaDebug is set.
   */
  private void debugConsole(String value)
  {
		if (System.getProperty("mqaDebug")!= null)
		{
			System.out.println(value);
		}
  }

}
