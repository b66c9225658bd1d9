/*
 * Runs a loopback-only server on port 4546 that shows images in a viewer window when local
 * programs ask, and stops once every registered workstation has asked to close. main serves one
 * connection at a time. processClient reads a single message through SocketWrapper, processData
 * splits it on '!' into an image list and a workstation id, and any reply is written back before
 * the socket is closed. The static sessions list starts with args[1] and tracks the workstation
 * ids still open, and each image request replaces the viewer. Logging goes to ImageServer.log in
 * the working directory only when args[0] is "true".
 */
package imageServer;

import com.jidesoft.plaf.LookAndFeelFactory;
import com.jidesoft.utils.Lm;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import javax.swing.UIManager;

public class ImageServer
{
	/**
	 * Workstation ids that have not yet closed, held as a raw list of Strings; main seeds it and
	 * processData adds and removes ids.
	 */
	private static ArrayList sessions = new ArrayList();
	private static ImageViewer imageDialog = null;
	private static SocketWrapper socketWrapper = null;
	/**
	 * Cleared when a CLOSECHECK empties sessions or when accept throws, which ends the accept loop
	 * in main.
	 */
	private static boolean listening = true;
	private static FileOutputStream logFile = null;

	public static void main(String[] args)
	{
		Lm.verifyLicense("Example Company", "UV", "LICENSE_KEY_PLACEHOLDER");
		ServerSocket serverSocket = null;

		try
		{
		    setJIDELAF();
			// Both arguments are required: a missing args[0] or args[1] throws into the catch
			// below and exits with status 1 before any socket opens.
			if (args[0].equals("true"))
			{
				logFile = new FileOutputStream(System.getProperty("user.dir") + System.getProperty("file.separator") + "ImageServer.log");
				logFile.write("server starting...\n".getBytes());
			}
			sessions.add(args[1]);	//workstation id
			// only this machine's programs may send images and close requests
			serverSocket = new ServerSocket(4546, 50, InetAddress.getLoopbackAddress());
		}
		catch (Exception exc)
		{
			if (logFile != null)
			{
				try
				{

					logFile.write(("Unable to start Image Server." + exc.getMessage()).getBytes());
					logFile.close();
				}
				catch (Exception ex)
				{ }
			}
			System.exit(1);
		}

		Socket clientSocket = null;
		// Clients are served one after another on this thread, so a slow client holds up the next
		// accept.
		while (listening)
		{
			try
			{
				clientSocket = serverSocket.accept();
				String data = processClient(clientSocket);
				// processClient returns "CLOSE" only after it has sent CLOSEOK, which means the
				// last open session has closed.
				if ("CLOSE".equals(data))
				{
					listening = false;
				}
			}
			catch (Exception exc)
			{
				try
				{
					if (logFile != null)
					{
						logFile.write(("Unable to accept Image Server Connection Request" + exc.getMessage()).getBytes());
					}
				}
				catch (Exception ex)
				{ }
				listening = false;
			}
		}		//while

		try
		{
			if (logFile != null)
			{
				logFile.write("Stopping Server...".getBytes());
				logFile.close();
			}
			if (serverSocket != null)
			{
				serverSocket.close();
			}
			if (imageDialog != null)
			{
				imageDialog.dispose();
			}
		}
		catch (Exception exc)
		{ }

		System.exit(0);
	}		//main

    //============================================
    public static void setJIDELAF() throws Exception
    //============================================
    {
        try
        {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            if (System.getProperty("os.name").startsWith("Windows"))
            {
                LookAndFeelFactory.installJideExtension(LookAndFeelFactory.EXTENSION_STYLE_VSNET_WITHOUT_MENU);
            }
            else if (System.getProperty("os.name").toUpperCase().startsWith("MAC"))
            {
                LookAndFeelFactory.installJideExtension();
            }
            else
            {
                LookAndFeelFactory.installJideExtension(LookAndFeelFactory.EXTENSION_STYLE_XERTO);
            }
        }
        catch (Exception exc)
        {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            LookAndFeelFactory.installDefaultLookAndFeelAndExtension();
        }

    }		//setJIDELAF
	
	private static String processClient(Socket clientSocket)
	{
		String data = null;
		try
		{
			socketWrapper = new SocketWrapper(clientSocket);
			int readCount = 0;
			// Tries up to 21 reads 20 ms apart until one yields text; read returns null at end of
			// stream or on an error, so a client that disconnects without sending ends with data
			// null and gets no reply.
			while (readCount <= 20 && data == null)
			{
				data = socketWrapper.read(200);
				readCount++;
				if (data == null)
				{
					Thread.sleep(20L);
				}
			}

			String returnString = null;
			if (data != null)
			{
				returnString = processData(data);
				if (returnString != null)
				{
					socketWrapper.write(returnString);
					// Replacing the reply with "CLOSE" is the signal that main checks to stop
					// listening.
					if (returnString.equals("CLOSEOK"))
					{
						data = "CLOSE";
					}
				}
			}

			if (logFile != null)
			{
				logFile.write(("Terminating Client Socket..." + "data = " + data).getBytes());
			}

			socketWrapper.close();
			return data;
		}
		catch (Exception exc)
		{
			try
			{
				if (logFile != null)
				{
					logFile.write(("Error Occured in Client Comms " + exc.getMessage()).getBytes());
				}
				clientSocket.close();
			}
			catch (Exception ex)
			{ }
		}

		return null;
	}		//processClient

	private static String processData(String data)
	{
		try
		{
			if (logFile != null)
			{
				logFile.write(("Processing Received Data..." + data).getBytes());
			}
		}
		catch (Exception exc)
		{
		}
		//by this stage we have the data
		//only the last record sent will trigger the close operation
		String parms[] = data.split("!");
		// Messages take the form images!workstationId, e.g. "a.jpg|b.jpg!WS1" gives parms
		// {"a.jpg|b.jpg","WS1"}; a message without '!' makes parms[1] throw, and processClient
		// catches that and returns null.
		if (parms[0].startsWith("CLOSECHECK"))
		{
			// An unknown id leaves sessions unchanged and gets NOTOK; a known id is removed, and
			// CLOSEOK comes only when no ids remain, e.g. with {WS1,WS2}, CLOSECHECK!WS1 gives
			// NOTOK and then CLOSECHECK!WS2 gives CLOSEOK.
			if (sessions.contains(parms[1]))
			{
				sessions.remove(parms[1]);
				if (sessions.size() == 0)
				{
					return "CLOSEOK";
				}
			}
			return "NOTOK";
		}

		//reaching here means we need to process the inbound data
		if (imageDialog != null)
		{
			// Only one viewer stays open, and the old one is disposed even if building the new one
			// then fails.
			imageDialog.dispose();
		}
		try
		{
			// An image request registers its workstation, so that workstation must later send its
			// own CLOSECHECK before the server can stop.
			if (!sessions.contains(parms[1]))
			{
				sessions.add(parms[1]);
			}
			String images[] = null;
			if (parms[0].indexOf("|") >= 0)
			{
				// split takes a regular expression, so the pipe separator must be escaped.
				images = parms[0].split("\\|");
			}
			else
			{
				//1 image
				images = new String[1];
				images[0] = parms[0];
			}
			imageDialog = new ImageViewer(images);
			imageDialog.setVisible(true);
			imageDialog.toFront();
			return "OK";
		}
		catch (Exception exc)
		{
			try
			{
				if (logFile != null)
				{
					logFile.write(("There was an error Processing Image Viewer - " + exc.getMessage()).getBytes());
				}
			}
			catch (Exception ex)
			{ }
		}

		// Reached only when building or showing the viewer threw.
		return "NOTOK";
	}		//processData

}		//class ImageServer
