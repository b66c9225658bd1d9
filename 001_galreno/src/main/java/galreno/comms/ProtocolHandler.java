/*
 * Drives a terminal session over CombinedSocketIO, adding telnet option negotiation when the
 * connection is a telnet one. connect creates the socket and, for port 23, installs a
 * TelnetProtocolHandler that identifies as wy50 with an 80x24 window and sends its replies through
 * the same socket. readData pulls bytes through read, which routes them through that handler so
 * only payload reaches the caller. getConnectPorts separately probes a fixed port range with a
 * short request and returns the first line of the first reply.
 */
package galreno.comms;

import java.awt.Dimension;
import java.io.IOException;

import javax.swing.JPanel;

import galreno.ui.Terminal;

public class ProtocolHandler {
	private TelnetProtocolHandler handler;
	private CombinedSocketIO sock = null;
	public boolean graphicsOn = false, dimOn = false;
	public boolean useColor = false, clearAttr = true, nextChar = true;
	public boolean printerOn = false, uploadingFile = false, downloadingFile = false;
	public String colorFlag = "", printClose = null;
	public String screen_saves[] = new String[10];
	public String screena_saves[] = new String[10];
	public JPanel button_saves[] = new JPanel[10];
	public JPanel currentButtPanel = null;
	public String row_save[] = new String[80];
	public String fkeys[] = new String[12];
	public String data[] = null;
	public int createdHandle = 0;
	/**
	 * -1 for a non-telnet socket; connect sets 0 when a telnet handler is installed.
	 */
	public int loginState = -1;

    private Terminal term;

    public ProtocolHandler(CombinedSocketIO socketIO, Terminal terminal) {
			sock = socketIO;
            term = terminal;
	}

    public ProtocolHandler(Terminal terminal) {
        term = terminal;
    }

	public void connect(String host, int port) throws Exception {
		sock = new CombinedSocketIO(host, port);
		// The terminal receives the socket's listener notifications.
		sock.connect(term);

		loginState = -1;
		if (!sock.socketConn) {
		    loginState = 0;
			handler = new TelnetProtocolHandler() {

				@Override
				public void setLocalEcho(boolean echo) {
				}

				@Override
				public String getTerminalType() {
					return "wy50";
				}

				@Override
				public Dimension getWindowSize() {
					Dimension screenSize = new Dimension();
					screenSize.height = 24;
					screenSize.width = 80;
					return screenSize;
				}

				@Override
				public void write(byte[] b) throws Exception {
					ProtocolHandler.this.sock.writeBytes(b, ProtocolHandler.this.term);
				}

				@Override
				public void notifyEndOfRecord() {
				}
			};

			// Reset before any received bytes are fed into the handler.
			handler.reset();
		}
	}

	public void disconnect() throws IOException {
		sock.disconnect(term);
		// The handler is dropped so that a later connect on a non-telnet port reads raw bytes
		// again.
		if (handler != null) {
			handler.reset();
			handler = null;
		}
	}
    public String getConnectPorts(String host)  throws Exception
    {
      byte[] buffer = null;
      char[]  readChar = null;
      int count = 0;
      // Ports are tried in order, and the first that replies with at least one byte is used.
      int[] connectPorts = { 2300,2301,2302,2303,2304,2305,2306,2307,2308,2309};
      CombinedSocketIO probe = null;
      try
      {
      for(int i = 0;i < connectPorts.length;i++)
      {
      	int port = connectPorts[i];
      	try
      	{
      		probe = new CombinedSocketIO(host, port);
          	probe.connect(null);
          	String data = "Wws2" + String.valueOf((char) 10);
         	buffer = data.getBytes("iso-8859-1");
         	term.updateDebug("Sending data to Server " + data,2 );
         	probe.writeBytes(buffer,term);
        	buffer = new byte[3072];
        	// A single readBytes call: one blocking byte plus whatever is already buffered, so a
        	// reply split across packets may arrive only in part.
        	count = probe.readBytes(buffer);
        	// A port that closes without a reply is passed over; only the bytes read are decoded,
        	// and the loop below stops at the first newline.
        	if (count <= 0)
        		throw new Exception("No reply on port " + port);
        	readChar = new String(buffer, 0, count, "iso-8859-1").toCharArray();
        	break;
      	}catch(Exception exc)
      	{
      		// the failed probe's socket is closed before the next port is tried
      		try
      		{
      			if (probe != null)
      				probe.disconnect(null);
      		}catch(Exception closeExc)
      		{
      		}
      		probe = null;
      		continue;
      	}
      }
      	// probe is null here only when every port failed.
      	if (probe == null)
      	{
      		throw new Exception("Unable to determine available ports");
      	}
        	String returnPorts = "";
        	for (int k = 0; k < readChar.length; k++) {
          	if (readChar[k] == (char) 10)
          		break;
          	returnPorts = returnPorts + String.valueOf(readChar[k]);
        	}
        	if (count > 0)
        		term.updateDebug(count + " bytes read from Socket - Content - "
            + returnPorts,2);
        	return returnPorts;

      }catch(Exception exc)
      {
      	// Rethrown with the message only; finally closes the probe that succeeded.
      	throw new Exception(exc.getMessage());
      }
      finally
      {
      	if (probe != null)
      		probe.disconnect(null);
      }
      
     
} 

   /**
    * Without a telnet handler the bytes pass straight through. With one, raw bytes are fed in and
    * negotiate is called until it yields payload (count > 0) or -1; a result of 0 means every byte
    * read was negotiation.
    */
   private int read(byte[] buf) throws Exception {

		if (handler == null) {
		    return sock.readBytes(buf);
        }

		int n = sock.readBytes(buf);
		term.updateDebug("count read " + n, 2);

		if (n <= 0) {
		    return n; // could be zero (no data) or less (not open)
        }
		handler.inputfeed(buf, n);

		n = 0;
		do {
			// negotiate for options and return once we have data
			n = handler.negotiate(buf);

			if (n > 0) {
			    return n;
            }

		} while (n != -1);

		return 0;
	}
    /**
     * End of stream or any failure comes back as the text "socketclosed" instead of an exception,
     * so callers compare against that value.
     */
    public String readData() {
        try {
            String returnStr = "";

            byte[] buffer = new byte[16384];
            int count = read(buffer);

            if(count < 0) {
                return "socketclosed";
            }

            returnStr = new String(buffer, 0, count, "iso-8859-1");
            if(count > 0) {
                term.updateDebug(count + " bytes read from Socket - Content - " + returnStr, 2);
            }

             return returnStr;
        }catch(Exception exc) {
            return "socketclosed";
        }

    }
	public void sendData(String data) throws Exception {
		sock.write(data, term);
	}

	public void setTimeOut(int milliseconds) throws Exception {
		sock.setTimeOut(milliseconds);
	}

	public String getLocalAddress() {
		return sock.getLocalAddress();
	}

	public String getHost() {
		return sock.getHost();
	}

	public int getPort() {
		return sock.getPort();
	}

	public boolean IsConnected() {
		if (sock == null)
			return false;
		else
			return sock.IsConnected();
	}

	public boolean IsSocketConn() {
		// True unless the session was opened on port 23.
		return sock.socketConn;
	}
}
