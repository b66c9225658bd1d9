/*
 * Static helpers shared by the application's windows: rendering hints, version and platform tags,
 * splitting delimited strings into padded arrays, opening a serial port, installing the JIDE look
 * and feel, and FTP transfers. PrepareFTP connects and logs in, then UploadFTP and DownloadFTP
 * change to the remote directory, move one file, save the site to AppConfig on success, and close
 * the progress dialog and connection in a finally block. Progress goes to the given
 * IUVTermContainer, and transfer results and errors are shown in modal dialogs.
 */
package galreno.utils;

import com.fazecast.jSerialComm.SerialPort;
import com.jidesoft.plaf.LookAndFeelFactory;
import com.jidesoft.plaf.UIDefaultsLookup;
import com.jidesoft.plaf.basic.ThemePainter;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;
import org.apache.log4j.Logger;

import galreno.config.AppConfig;
import galreno.interfaces.IUVTermContainer;

public class UIUtilities
{
    /**
     * Returned by getVersion and appended to the platform letter by getOSType.
     */
    private static String versionNo = "04.00.29";
    public static String productName = "GalreNo";
    
    public static String webPath = "http://www.vendor.example/software/GalreNo/update/";
    
    
    private static Logger _logger = Logger.getLogger(UIUtilities.class);
    
    /**
     * Turns on shape and text antialiasing on the given object itself and returns it; a
     * non-Graphics2D is returned unchanged. removeClearType switches the same two hints off.
     */
    public static Graphics setClearType(Graphics g)
    {
        if (g instanceof Graphics2D)
        {
            Graphics2D g2d = (Graphics2D) g;
            g2d.addRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));
            g2d.addRenderingHints(new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON));
            g = g2d;
        }
        return g;
    }
    
    public static Graphics removeClearType(Graphics g)
    {
        if (g instanceof Graphics2D)
        {
            Graphics2D g2d = (Graphics2D) g;
            g2d.addRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF));
            g2d.addRenderingHints(new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF));
            g = g2d;
        }
        return g;
    }
    
    public static String getVersion()
    {
        return versionNo;
    }

    /**
     * Builds a platform letter plus the version: on Linux the result is "o04.00.29", on any other
     * os.name, Windows and Mac included, it is "m04.00.29".
     */
    public static String getOSType()
    {
        String returnString = "";
        if (System.getProperty("os.name").equalsIgnoreCase("Linux"))
        {
            returnString = "o";
        }
        else
        {
            returnString = "m";
        }
        returnString = returnString + getVersion();
        return returnString;
    }

    /**
     * Splits processString on delimiter and returns at least length elements, padding missing
     * fields with empty strings. Example: "a,b,," with ',' and length 6 splits to ["a","b","",""]
     * and is padded to ["a","b","","","",""]; with length 2 all four are kept, since the array is
     * never truncated.
     */
    public static String[] formulateArray(String processString, char delimiter, int length)
    {
        // The limit -1 keeps trailing empty fields. The delimiter is read as a regular expression,
        // so characters such as '.' or '|' do not split on themselves.
        String[] processArray = processString.split(String.valueOf(delimiter), -1);

        if (processArray.length > length)
            length = processArray.length;

        String[] returnArray = new String[length];
        System.arraycopy(processArray, 0, returnArray, 0, processArray.length);

        // Only the slots past the split fields are filled; they start as null in the new array.
        for (int i = processArray.length; i < returnArray.length; i++)
        {
            if (returnArray[i] == null)
                returnArray[i] = "";
        }
        return returnArray;
    }

    
    /**
     * Initializes connection to given portName
     * @param portName
     * @param baudRate
     * @return The Initialized Serial Port
     * @throws Exception
     */
    public static SerialPort initializeSerialPort(String portName, int baudRate) throws Exception
    {
       // With no break, the last port whose system name matches is the one used; no match at all
       // throws below.
       SerialPort serialPort = null;
       SerialPort[] ports = SerialPort.getCommPorts();
       for (SerialPort port : ports )
       {
           if (port.getSystemPortName().equals(portName))
           {
               serialPort = port;
           }
       }
        
       if (serialPort == null)
       {
           throw new Exception("Invalid Port - " + portName + " - Please check your Settings");
       }
       
        _logger.debug("Establishing Connection to Port " + portName + "...");
        
        // 8 data bits, 1 stop bit and no parity, set before the port is opened.
        serialPort.setComPortParameters(baudRate, 8, 1, SerialPort.NO_PARITY); 
        _logger.debug("Connection Parameters Initialized...");
        
        boolean portOpen = serialPort.openPort(); 

        if (!portOpen)
        {
           throw new Exception("Unable to Open Port " + portName);
        }
        
        // Semi-blocking with a zero read timeout: a read waits without limit until at least one
        // byte is available, then returns what is there.
        serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0); 
        
        return serialPort;
    }


    /**
     * Installs the system look and feel with a JIDE extension chosen by os.name, falls back to
     * JIDE's default look and feel if that throws, then writes option pane banner and status bar
     * settings straight into the current UIDefaults.
     */
    public static void setJIDELAF() throws Exception
    {
        try
        {
            // Set the System look and feel first...
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    
            // Pick the JIDE extension style depending on the platform
            if (System.getProperty("os.name").startsWith("Windows"))
            {
                // The Windows check is a case-sensitive prefix match, the Mac check upper-cases
                // os.name first, and Linux and all others get the Xerto style.
                LookAndFeelFactory.installJideExtension(LookAndFeelFactory.EXTENSION_STYLE_VSNET_WITHOUT_MENU);
            }
            // now try to load the JIDE look and feel extensions
            else if (System.getProperty("os.name").toUpperCase().startsWith("MAC"))
            {
                LookAndFeelFactory.installJideExtension();
            }
            else
                // Any other system use this...
                LookAndFeelFactory.installJideExtension(LookAndFeelFactory.EXTENSION_STYLE_XERTO_WITHOUT_MENU);
        }
        catch (Exception exc)
        {
            // something went wrong, just add the default JIDE theme.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            // This fallback runs outside any try, so if it throws too the exception leaves the
            // method.
            LookAndFeelFactory.installDefaultLookAndFeelAndExtension();
        }
    
        // Customize JIDE Defaults...
        LookAndFeelFactory.UIDefaultsCustomizer uiDefaultsCustomizer = new LookAndFeelFactory.UIDefaultsCustomizer()
        {
    
            @Override
            public void customize(final UIDefaults defaults)
            {
                // The theme painter may be absent; the three banner colours are then stored as
                // null.
                ThemePainter painter = (ThemePainter) UIDefaultsLookup.get("Theme.painter");
                defaults.put("OptionPaneUI", "com.jidesoft.plaf.basic.BasicJideOptionPaneUI");
                defaults.put("OptionPane.showBanner", Boolean.TRUE);
                defaults.put("OptionPane.bannerIcon", GalreNoIconsFactory.getImageIcon(GalreNoIconsFactory.Icons.LOGO));
                defaults.put("OptionPane.bannerFontSize", 13);
                defaults.put("OptionPane.bannerFontStyle", Font.BOLD);
                defaults.put("OptionPane.bannerMaxCharsPerLine", 60);
    
                defaults.put("OptionPane.bannerForeground", painter != null ? painter.getOptionPaneBannerForeground() : null);
                defaults.put("OptionPane.bannerBorder", null);
                defaults.put("OptionPane.bannerBackgroundDk", painter != null ? painter.getOptionPaneBannerDk() : null);
                defaults.put("OptionPane.bannerBackgroundLt", painter != null ? painter.getOptionPaneBannerLt() : null);
                defaults.put("OptionPane.bannerBackgroundDirection", Boolean.TRUE);
                defaults.put("OptionPane.bannerBackgroundPaint", null);
                defaults.put("OptionPane.buttonAreaBorder", BorderFactory.createEmptyBorder(6, 6, 6, 6));
                defaults.put("OptionPane.buttonOrientation", SwingConstants.RIGHT);
    
                // Make the StatusBar children non opaque
                defaults.put("StatusBar.childrenOpaque", Boolean.FALSE);
            }
    
        };
        // The customizer is a local object applied once here to the current defaults; it is not
        // registered with LookAndFeelFactory.
        uiDefaultsCustomizer.customize(UIManager.getDefaults());
        
    }
    
    /**
     * Connects, checks the greeting reply, logs in, switches to binary and local passive mode and
     * returns the open, logged-in client; the caller must disconnect it when done.
     */
    public static FTPClient PrepareFTP(final IUVTermContainer container,String host, String username, String password, String src, String dest) throws Exception
    {

        FTPClient client;
        client = new FTPClient();
    
        // Turns each copied block into a progress message built from the running total and the
        // stream size the event carries.
        CopyStreamListener cpListener = new CopyStreamListener() {
            public void bytesTransferred(CopyStreamEvent event)
            {
                bytesTransferred(event.getTotalBytesTransferred(),
                event.getBytesTransferred(), event.getStreamSize());
            }
            public void bytesTransferred(long totalBytesTransferred,
                int bytesTransferred, long streamSize)
            {
                container.updateProgress(new ProgressEvent(container, "Transferred " + String.valueOf(totalBytesTransferred) + " bytes of " + String.valueOf(streamSize), -1));
                
            }
        };
        // Registered before any transfer so that storeFile and retrieveFile report progress
        // through it.
        client.setCopyStreamListener(cpListener);
    
        System.out.println("connecting to " + host);
        client.connect(host);
    
        // After connection attempt, you should check the reply code to verify
        // success.
        int returnCode = client.getReplyCode();
        // A reply outside the 2xx range means the server refused, so the socket is closed here and
        // the client is never returned.
        if (!FTPReply.isPositiveCompletion(returnCode))
        {
            client.disconnect();
            throw new Exception("FTP - Server Refused Connection.");
        }
    
        System.out.println("Login with " + username);
        // On a failed login the socket is closed here: the caller never gets the client.
        if (!client.login(username, password))
        {
            client.logout();
            client.disconnect();
            throw new Exception("FTP - Unable to login to Server");
        }
        System.out.println("Logged in");
        // Binary type keeps file bytes unchanged; the ASCII default would convert line endings.
        client.setFileType(FTP.BINARY_FILE_TYPE);
    
        // Use passive mode as default.
        client.enterLocalPassiveMode();
        
        return client;
        
    }
    
    /**
     * Uploads local file src into remote directory dest with progress shown in the container's
     * dialog. Exceptions from the transfer are caught and shown in a dialog, not thrown to the
     * caller.
     */
    public static void UploadFTP(IUVTermContainer container, String host, String username, String password, String src, String dest)
    {
        container.openProgressDialog("Uploading File...", false, 0);
        FTPClient client = null;
        try
        {
            
            client = PrepareFTP(container, host, username, password, src, dest);
    
            // Logs each FTP command and reply to upload.log in the config directory; the file is
            // overwritten on every upload.
            client.addProtocolCommandListener(new PrintCommandListener(new PrintStream(AppConfig.getPath() + System.getProperty("file.separator") + "upload.log"), true));
    
            // Windows-style separators become FTP forward slashes, e.g. "\pub\in" becomes
            // "/pub/in".
            String destPath = dest.replace('\\', '/');
            boolean result = client.changeWorkingDirectory(destPath);
            if (!result)
                throw new Exception("FTP - Unable to find directory " + destPath + " on Server");
    
            InputStream input = null;
    
            try 
            {
                input = new FileInputStream(src);
                File sourcef = new File(src);
                String sourceFile = sourcef.getName();
                // The upload uses only the file's base name inside destPath. Credentials are saved
                // to the config only after the server stored it.
                if (!client.storeFile(sourceFile, input))
                    throw new Exception("FTP - Unable to store file " + sourceFile + " on Server");
                AppConfig.addFTPSite(host, username, password);
                AppConfig.writeConfig();
                JOptionPane.showMessageDialog(null, "Upload File Completed Successfully", "Upload File", JOptionPane.INFORMATION_MESSAGE);
            } 
            finally
            {
                if (input != null)
                {
                    input.close();
                }
            }
    
        }
        catch (IOException e) 
        {
            // The connection is closed here already, so the finally block finds it disconnected
            // and skips it.
            if (client != null && client.isConnected())
            {
                try {
                    client.disconnect();
                } catch (IOException f) {
                    // do nothing
                }
            }
            // I/O failures are shown like the others.
            JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        } 
        catch (Exception excp)
        {
            System.err.println(excp.getMessage());
            JOptionPane.showMessageDialog(null, excp.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
        finally
        {
            // Runs on success and on every caught failure, so the progress dialog opened above is
            // closed.
            container.closeProgressDialog();
            if (client != null)
            {
                if (client.isConnected())
                {
                    try {
                        client.disconnect();
                    } catch (IOException f) {
                        // do nothing
                    }
                } 
            }

        }
    
    }

    /**
     * Downloads remote file src into local directory dest, which must end with a separator because
     * the file name is appended to it directly. Like UploadFTP, it catches and shows failures and
     * saves the site only after a successful transfer.
     */
    public static void DownloadFTP(IUVTermContainer container, String host, String username, String password, String src, String dest)
    {
        container.openProgressDialog("Downloading File...", false, 0);
        FTPClient client = null;
        
    
        try 
        {
            File sourcef = new File(src);
            // Example: src "/pub/data/log.txt" gives remote directory "/pub/data/" after the slash
            // conversion below and file name "log.txt"; with dest "C:\tmp\" the local file is
            // "C:\tmp\log.txt".
            String sourcePath = sourcef.getParent() + System.getProperty("file.separator");
            String sourceFile = sourcef.getName();
            
            client = PrepareFTP(container, host, username, password, src, dest);
    
            // Overwrites download.log in the config directory with this session's commands and
            // replies.
            client.addProtocolCommandListener(new PrintCommandListener(new PrintStream(AppConfig.getPath() + System.getProperty("file.separator") + "download.log"), true));
    
            sourcePath = sourcePath.replace('\\', '/');
            boolean result = client.changeWorkingDirectory(sourcePath);
            if (!result)
                throw new Exception("FTP - Unable to find directory " + sourcePath + " on Server");
    
            System.out.println("Looking for file " + sourceFile);
            // An empty listing, whether the file is absent or the server lists nothing, is treated
            // as not found.
            FTPFile[] files = client.listFiles(sourceFile);
            if (files.length == 0)
            {
                throw new Exception("FTP - Unable to find file - " + sourceFile + " on Server");
            }
    
            System.out.println("Retrieving file " + sourceFile);
            OutputStream output;
            // If retrieveFile throws, close is skipped and the local stream stays open. A refused
            // transfer leaves no local file.
            output = new FileOutputStream(dest + sourceFile);
            boolean retrieved = client.retrieveFile(sourceFile, output);
            output.close();
            if (!retrieved)
            {
                new File(dest + sourceFile).delete();
                throw new Exception("FTP - Unable to retrieve file " + sourceFile + " from Server");
            }
            // writeConfig stores the list that addFTPSite just changed; if writing fails, the
            // error dialog appears even though the file has already been saved locally.
            AppConfig.addFTPSite(host, username, password);
            AppConfig.writeConfig();
            JOptionPane.showMessageDialog(null, "Download File Completed Successfully", "Download File", JOptionPane.INFORMATION_MESSAGE);
        }
        catch (IOException e) 
        {
        	e.printStackTrace();
            if (client != null && client.isConnected())
            {
                try {
                    client.disconnect();
                } catch (IOException f) {
                    // do nothing
                }
            }
            // As in UploadFTP, the IOException is shown after its stack trace is printed.
            JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        } 
        catch (Exception excp)
        {
        	excp.printStackTrace();
            System.err.println(excp.getMessage());
            JOptionPane.showMessageDialog(null, excp.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
        finally
        {
            container.closeProgressDialog();
            if (client != null)
            {
                if (client.isConnected())
                {
                    try {
                        client.disconnect();
                    } catch (IOException f) {
                        // do nothing
                    }
                } 
            }
        }
    
    }
    
}
