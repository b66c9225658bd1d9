/*
 * Self-updates an installed program and uploads files over HTTP. main opens a UniUpdater window.
 * checkVersion calls readXML, which fetches update.xml, keeps the parsed document in configDoc and
 * the server's version in latestVersion, so readXML must run before showChangeLog or getFiles read
 * configDoc. getFiles downloads each listed file that matches the current OS and architecture and
 * records its dest folder in fileDirs; copyFiles then backs up the installed copies into
 * backUpFiles, swaps the new files in, and restores the backups if any copy fails. Downloads and
 * uploads report progress to listeners registered through addDownloadEventListener.
 */
package NORDEREX;

import NORDEREX.Forms.ChangeLog;
import NORDEREX.Forms.UniProgress;
import NORDEREX.Forms.UniUpdater;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import utils.BrowserProxyInfo;
import utils.DownloadEvent;
import utils.IDownloadListener;
import utils.ProxyUtils;

/**
 * This is the main Class of the autoupdater.
 */
public class Main {

	/**
	 * Parsed update.xml from the last readXML call; null until then, so showChangeLog and getFiles
	 * need readXML to have run first.
	 */
	private static Document configDoc = null;
	/**
	 * Server base and local install folder read by downloadFile; getAutoUpdater and getFiles set
	 * them, so downloadFile uses whichever ran last. File names are appended directly, so
	 * remoteURL should end with a slash.
	 */
	private static String remoteURL = null;
	private static String localURL = null;
	/**
	 * Base64 of "user:password" for proxy Basic auth, rewritten by each checkProxy call that
	 * carries a user name.
	 */
	private static String encodedPassword = null;
	/**
	 * Maps each downloaded file name to its dest attribute; filled by getFiles and read by
	 * copyFiles. A repeated name keeps only the last dest.
	 */
	private static Hashtable fileDirs = new Hashtable();
	/**
	 * Version text from update.xml; keeps its earlier value when the version element is empty or
	 * blank.
	 */
	private static String latestVersion = null;
	/**
	 * Folder the file chooser last used; getUploadFile reopens the chooser there.
	 */
	public static File lastUploadPath = null;
	/**
	 * Maps each replaced file's absolute path to its backup's absolute path, or to "delete" when
	 * no file existed there before; recoverBackUp walks it to undo a failed copy.
	 */
	private static Hashtable backUpFiles = new Hashtable();

	/**
	 * Starts the autoupdater in the program's folder:
	 * remotePath programName versionID [proxyServer~proxyPort~proxyUser~proxyPass] [settings.xml]
	 */
	public static void main(String[] args) throws Exception {
		// Arguments from index 3 on are optional: one containing "~" is split into proxy settings,
		// any other is the settings file, and a later one of the same kind overwrites an earlier
		// one. The split limit -1 keeps empty trailing fields, so "host~8080~~" gives four entries
		// with empty user and password.
		String[] proxySettings = null;
		String settingsFile = "";
		for (int i = 3; i < args.length; i++) {
			if (args[i].contains("~"))
				proxySettings = args[i].split("~", -1);
			else
				settingsFile = args[i];
		}
		// Installs into the current working folder, with a trailing separator because later code
		// appends file names directly.
		String localPath = System.getProperty("user.dir") + File.separator;
		new UniUpdater(null, args[1], args[0], localPath, proxySettings, settingsFile).setVisible(true);
	}

	/**
	 * Shared by all callers, so every registered listener sees events from every download and
	 * upload.
	 */
	protected static EventListenerList listenerList = new EventListenerList();

	public static void addDownloadEventListener(IDownloadListener listener) {
		listenerList.add(IDownloadListener.class, listener);
	}

	public static void removeDownloadEventListener(IDownloadListener listener) {
		listenerList.remove(IDownloadListener.class, listener);
	}

	/**
	 * Listeners are called in turn on the calling thread, so each one runs inside the transfer
	 * loop that fired it.
	 */
	public static void fireDownloadEvent(DownloadEvent e) {

		Object[] listeners = listenerList.getListenerList();

		// es wird mit inkrement 2 durchlaufen, weil abwechselnd .class und das Listener
		// Object gespeichert sind.

		for (int i = 0; i < listeners.length; i = i + 2)
			if (listeners[i] == IDownloadListener.class)
				((IDownloadListener) listeners[i + 1]).downloadEventOccured(e);
	}

	/**
	 * Shows the changelog dialog
	 * @param frame the parent frame
	 * @return ChangeLog.response value
	 */
	public static int showChangeLog(JFrame frame) {
		// Takes the text of the first notes element; that element's first child must be a text
		// node.
		Element element = (Element) configDoc.getElementsByTagName("notes").item(0);
		String notes = ((org.w3c.dom.Text) element.getFirstChild()).getData().trim();

		ChangeLog dialog = new ChangeLog(frame, true, notes);

		// Closing the changelog window ends the whole program instead of returning a response.
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});

		dialog.setVisible(true);

		// The response is read from ChangeLog after setVisible returns.
		return ChangeLog.responce();
	}

	/**
	 * Checks the version.
	 * 
	 * @param versionId
	 * @return boolean value, true if versionId is older than the latest version on the server
	 * @throws Exception
	 */
	public static boolean checkVersion(String versionId, String remoteURL, String[] proxyParms)
			throws Exception {

		boolean result = false;

		System.out.println("checking version");
		// gets latest version from server
		readXML(remoteURL, proxyParms);
		// The first unequal part decides. For instance "1.2" against "1.10" compares 1 with 1,
		// then 2 with 10, and returns true; "1.2" against "1.2.0" fills the missing part with 0
		// and returns false.
		try {
			// compared part by part, a missing part counting as 0
			String[] versionParts = versionId.split("[.]");
			String[] latestParts = latestVersion.split("[.]");
			for (int i = 0; i < Math.max(versionParts.length, latestParts.length); i++) {
				long versionNum = i < versionParts.length ? Long.parseLong(versionParts[i]) : 0;
				long latestVersionNum = i < latestParts.length ? Long.parseLong(latestParts[i]) : 0;
				if (versionNum != latestVersionNum) {
					result = versionNum < latestVersionNum;
					break;
				}
			}
		} catch (Exception exc) {
			// A non-numeric part such as "1.2b" lands here, and then any textual difference counts
			// as outdated.
			if (!latestVersion.equals(versionId))
				result = true;
		}

		return result;
	}

	/**
	 * Reads the xml file.
	 * 
	 * @param String
	 * @return Nothing
	 * @throws Exception
	 */

	public static void readXML(String remoteURL, String[] proxyParms) throws Exception {
		// Fetches update.xml under remoteURL, so remoteURL must end with a slash.
		URL versionURL = new URL(remoteURL + "update.xml");

		URLConnection URLConn = versionURL.openConnection();

		// Caches are turned off and no-cache headers sent so an intermediate cache does not hand
		// back a stale update.xml.
		URLConn.setDefaultUseCaches(false);
		URLConn.setUseCaches(false);
		URLConn.setRequestProperty("Cache-Control", "max-age=0,no-cache");
		URLConn.setRequestProperty("Pragma", "no-cache");
		checkProxy(proxyParms, URLConn);
		URLConn.connect();

		// The cast limits URLs to HTTP or HTTPS; a 401 answer becomes a ConnectException before
		// any body is read.
		HttpURLConnection httpConnection = (HttpURLConnection) URLConn;

		if (httpConnection.getResponseCode() == 401)
			throw new ConnectException("HTTP Authorization failure");

		InputStream is = URLConn.getInputStream();

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		dbf.setValidating(false);

		dbf.setIgnoringElementContentWhitespace(true);

		// external entities and DTDs are not loaded
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		DocumentBuilder parser = dbf.newDocumentBuilder();

		parser.setErrorHandler(new ErrorHandler() {
			// report fatal errors and pass them on

			public void fatalError(SAXParseException exception) throws SAXException {
				System.err.println("FATAL ERROR: " + exception.getMessage());
				throw (exception);
			}

			// report errors only

			public void error(SAXParseException e) {
				System.err.println("ERROR: " + e.getMessage());
			}

			// dump warnings too

			public void warning(SAXParseException err) {
				System.err.println("WARNING: " + err.getMessage());
			}
		});

		// Parse the input

		configDoc = parser.parse(is);

		is.close();

		// gets latest version

		Element element = (Element) configDoc.getElementsByTagName("version").item(0);

		// Only the first version element counts; one with no children or only blank text leaves
		// latestVersion unchanged.
		if (element.hasChildNodes())

		{
			String version = ((org.w3c.dom.Text) element.getFirstChild()).getData().trim();

			if (!version.equalsIgnoreCase(""))
				latestVersion = version;
		}

	}

	/**
	 * Gets latest version.
	 * 
	 * @return String
	 */

	public static String getLatestVersion() {
		return latestVersion;
	}

	/**
	 * Checks the proxy settings
	 * @param proxyParms the proxy settings
	 * @param conn the connection
	 */
	private static void checkProxy(String[] proxyParms, URLConnection conn) {

		// Acts only when the server and port entries are non-null; the array must then hold at
		// least four entries because entries 2 and 3 are read. Null user or password entries are
		// replaced by empty strings in the caller's own array.
		if ((proxyParms != null) && (proxyParms[0] != null) && (proxyParms[1] != null)) {

			if (proxyParms[2] == null)
				proxyParms[2] = "";

			if (proxyParms[3] == null)
				proxyParms[3] = "";

			String proxyServer = proxyParms[0];
			String proxyPort = proxyParms[1];

			// An empty server or port falls back to the browser's proxy, used only when its type
			// is 1 and it has both host and port; otherwise no proxy is set at all.
			if (proxyServer.equals("") || proxyPort.equals("")) {
				BrowserProxyInfo browserInfo = ProxyUtils.getBrowserProxyInfo();
				if ((browserInfo.getType() == 1)
						&& browserInfo.getHttpHost() != null && browserInfo.getHttpPort() != -1) {
					proxyServer = browserInfo.getHttpHost();
					proxyPort = String.valueOf(browserInfo.getHttpPort());
				} else
					return;
			}

			// These are JVM-wide system properties, so the proxy stays in effect for later
			// connections in the process too.
			System.getProperties().put("http.proxyHost", proxyServer);
			System.getProperties().put("http.proxyPort", proxyPort);

			// An empty user name sends no Proxy-Authorization header; otherwise user "u" and
			// password "p" become "u:p", encoded as "dTpw".
			if (!proxyParms[2].equals("")) {
				String password = proxyParms[2] + ":" + proxyParms[3];
				encodedPassword = java.util.Base64.getEncoder().encodeToString(password.getBytes());
				conn.setRequestProperty("Proxy-Authorization", "Basic " + encodedPassword);
			}

		}
	}

	/**
	 * Downloads a file of given name.
	 * 
	 * @param String
	 * @return nothing
	 */

	private static void downloadFile(String fileName, String[] proxyParms) throws Exception {

		// Same request setup as readXML, but the file name is appended to the stored remoteURL.
		URL versionURL = new URL(remoteURL + fileName);

		URLConnection URLConn = versionURL.openConnection();

		URLConn.setDefaultUseCaches(false);
		URLConn.setUseCaches(false);
		URLConn.setRequestProperty("Cache-Control", "max-age=0,no-cache");
		URLConn.setRequestProperty("Pragma", "no-cache");
		checkProxy(proxyParms, URLConn);
		URLConn.connect();

		HttpURLConnection httpConnection = (HttpURLConnection) URLConn;

		if (httpConnection.getResponseCode() == 401)
			throw new ConnectException("HTTP Authorization failure");

		// getContentLength returns -1 when the server sends no length, and that value is then
		// passed as the total in every event.
		int totalLength = URLConn.getContentLength(); // gets file size
		InputStream is = URLConn.getInputStream();

		DownloadEvent e = new DownloadEvent(DownloadEvent.START, totalLength, 0,
				fileName, new URL(remoteURL));
		fireDownloadEvent(e);

		// fileInside rejects names that resolve outside localURL; with localURL "/app/" the name
		// "lib/a.jar" becomes "/app/lib/a.jar", whose folder must already exist for the stream to
		// open.
		FileOutputStream destFile = new FileOutputStream(fileInside(localURL, fileName));

		byte[] b = new byte[10 * 1024];

		int length = 0;
		int received = 0;

		// A RUNNING event carrying the running byte count is fired after every read, before the
		// bytes are written.
		while ((length = is.read(b)) > -1)

		{
			received += length;
			e = new DownloadEvent(DownloadEvent.RUNNING, totalLength, received,
					fileName, new URL(remoteURL));
			fireDownloadEvent(e);
			destFile.write(b, 0, length);
		}

		if (is != null)
			is.close();

		if (destFile != null)
			destFile.close();

		// END is fired only after both streams are closed.
		e = new DownloadEvent(DownloadEvent.END, totalLength, received,
				fileName, new URL(remoteURL));
		fireDownloadEvent(e);

	}

	/**
	 * Uploads a file to the given url
	 * 
	 * @param remoteURL
	 *            upload url
	 * @param filePrefix
	 *            file prefix
	 * @param deployURL
	 *            deployment url, may be null
	 * @param uploadFile
	 *            file to upload, may be null
	 * @param proxyParms
	 *            proxy settings
	 * @return first line of the server response
	 */
	private static String uploadFile(String remoteURL, String filePrefix, String deployURL,
			File uploadFile, String[] proxyParms) throws Exception {

		URL webURL = new URL(remoteURL);

		String boundary = MultiPartPost.createBoundary();

		// With no file the total stays 1, so the END event reports 1 of 1.
		int totalLength = 1; // cant divide by zero
		String name = "";
		if (uploadFile != null) {
			totalLength = (int) uploadFile.length();
			name = uploadFile.getName();
		}
		DownloadEvent e = new DownloadEvent(DownloadEvent.START, totalLength, 0,
				name, webURL);
		fireDownloadEvent(e);

		HttpURLConnection URLConn = MultiPartPost.createConnection(webURL);

		URLConn.setRequestProperty("Content-Type", MultiPartPost.getContentType(boundary));
		checkProxy(proxyParms, URLConn);

		// With no file, no form field is written before close.
		MultiPartPost out = new MultiPartPost(URLConn.getOutputStream(), boundary);
		if (uploadFile != null) {

			out.writeField("prefix", filePrefix);
			if (deployURL != null) {
				out.writeField("deployURL", deployURL);
			}
			out.writeFile("upload", null, uploadFile, true);

		}

		out.close();

		BufferedInputStream in = new BufferedInputStream(URLConn.getInputStream());

		String returnmsg;
		// Waits in 10 ms steps, at most 200 times (about two seconds), for reply bytes; reading
		// proceeds after the wait even if none arrived.
		int i = 0;
		while (in.available() == 0) {
			try {
				i++;
				Thread.sleep(10);
			} catch (Exception sleepEx) {
			}
			if (i == 200)
				break;
		}
		try {
			// the whole reply, however many packets it comes in
			byte[] readbuffer = in.readAllBytes();
			int count = readbuffer.length;

			// ISO-8859-1 maps every byte to one character, so no byte sequence fails to decode.
			String msg = new String(readbuffer, 0, count, "ISO-8859-1");

			try {
				// Keeps only the text before the first CRLF, so "OK\r\nname.txt" returns "OK";
				// with no CRLF indexOf gives -1, substring throws, and the whole reply is
				// returned.
				returnmsg = msg.substring(0, msg.indexOf("\r\n"));
			} catch (Exception exs) {
				returnmsg = msg;
			}
		} catch (Exception exs) {
			// A failed read yields an empty string instead of an exception.
			returnmsg = "";
		}

		in.close();
		// END reports the full length as sent; no RUNNING events are fired during an upload.
		e = new DownloadEvent(DownloadEvent.END, totalLength, totalLength, name,
				webURL);
		fireDownloadEvent(e);

		return returnmsg;
	}

	/**
	 * Download the url file
	 * 
	 * @param urlPath
	 *            String
	 * @param proxyParms
	 *            <code>String[]</code>
	 * @return the <code>File</code> which should be downloaded
	 * @exception Exception
	 */
	public static File downloadWebFile(String urlPath, String[] proxyParms) throws Exception {
		// Reads any URL into a temporary file, with the same request setup as downloadFile but
		// without progress events or stored state.
		URL versionURL = new URL(urlPath);

		URLConnection URLConn = versionURL.openConnection();

		URLConn.setDefaultUseCaches(false);
		URLConn.setUseCaches(false);
		URLConn.setRequestProperty("Cache-Control", "max-age=0,no-cache");
		URLConn.setRequestProperty("Pragma", "no-cache");
		checkProxy(proxyParms, URLConn);
		URLConn.connect();

		HttpURLConnection httpConnection = (HttpURLConnection) URLConn;

		if (httpConnection.getResponseCode() == 401)
			throw new ConnectException("HTTP Authorization failure");

		InputStream is = URLConn.getInputStream();
		File tempFile = File.createTempFile("Unibase", "." + getFileNameExt(urlPath));
		FileOutputStream destFile = new FileOutputStream(tempFile);

		byte[] b = new byte[20 * 1024];

		int length = 0;
		int received = 0;

		// Stops when a read returns 0 or -1.
		while ((length = is.read(b)) > 0) {
			received += length;
			destFile.write(b, 0, length);
		}

		if (is != null)
			is.close();

		if (destFile != null)
			destFile.close();

		return tempFile;
	}

	/**
	 * Canonical paths resolve ".." before comparing: base "/app/" with "../etc/x" becomes
	 * "/etc/x", which lacks the prefix "/app/", so IOException is thrown. An empty base stands for
	 * the current folder.
	 */
	private static File fileInside(String base, String fileName) throws IOException {
		File baseDir = new File(base.equals("") ? "." : base).getCanonicalFile();
		File target = new File(base + fileName).getCanonicalFile();
		String prefix = baseDir.getPath();
		// The separator is appended so that a base "/app" does not accept "/app2/x".
		if (!prefix.endsWith(File.separator))
			prefix = prefix + File.separator;
		if (!target.getPath().startsWith(prefix))
			throw new IOException("Invalid file name: " + fileName);
		return target;
	}

	/**
	 * Returns the part after the last dot, or the whole input when there is no dot.
	 */
	private static String getFileNameExt(String fileName) {
		String returnExt = "";
		int dotplace = fileName.lastIndexOf('.');

		if (dotplace >= 0)
			returnExt = fileName.substring(dotplace + 1, fileName.length());
		else
			returnExt = fileName;

		return returnExt;
	}

	/**
	 * A driver function which calls downloadFile to download autoupdater.jar
	 * 
	 * @param String
	 * @param String
	 * @return nothing
	 */

	public static void getAutoUpdater(String remotePath, String localPath, String[] proxyParms)
			throws Exception {

		// Sets the shared remote and local locations that downloadFile reads.
		remoteURL = remotePath;
		localURL = localPath;

		File file = new File(localURL + "autoupdater.jar");

		// Removes the old jar first; downloadFile then writes the new one in its place.
		if (file.exists())
			file.delete();

		downloadFile("autoupdater.jar", proxyParms);

	}

	/**
	 * A driver function which calls downloadFile for different files
	 * 
	 * @param String
	 * @param String
	 * @return nothing
	 */

	public static void getFiles(String remotePath, String localPath, String[] proxyParms)
			throws Exception {
		remoteURL = remotePath;
		localURL = localPath;

		// Each file element supplies a name attribute and may carry os, arch and dest.
		NodeList nodes = configDoc.getElementsByTagName("file");

		int count = nodes.getLength();

		if (count == 0)
			return;

		String name;
		String directory;

		for (int i = 0; i < count; i++)

		{
			Element node = (Element) nodes.item(i);

			// Check for system requirements

			if (node.hasAttribute("os")) {

				// The os check is a case-insensitive substring match, so os="win" matches "Windows
				// 10"; a file that does not match is skipped after printing the system name.
				String os = node.getAttribute("os").toUpperCase();

				if (System.getProperty("os.name").toUpperCase().contains(os))
					;
				// download it now

				else {
					System.out.println(System.getProperty("os.name"));
					System.out.println(System.getProperty("os.name").contains(os));
					continue; // not required, skip it
				}
			}

			// The arch check needs an exact case-insensitive match with os.arch, e.g. "amd64".
			if (node.hasAttribute("arch")) {
				String arch = node.getAttribute("arch").toUpperCase();

				if (System.getProperty("os.arch").toUpperCase().equalsIgnoreCase(arch))
					;
				else
					continue; // not required skip it...

			}

			// getAttribute gives "" for a missing attribute, so a file without dest goes straight
			// into the install folder in copyFiles.
			name = node.getAttribute("name");
			directory = node.getAttribute("dest");
			// Validates the name before it is recorded, so a name leading outside localURL stops
			// the loop with IOException and nothing is stored for it.
			fileInside(localURL, name);
			fileDirs.put(name, directory);
			downloadFile(name, proxyParms);

		}

	}

	/**
	 * Used for replacing the backlash with forward slash.
	 * 
	 * @param String
	 *            myStr
	 * @return the replaced String
	 */

	public static String backlashReplace(String myStr) {
		// Walks each character and writes "/" for every backslash, e.g. "C:\app\lib" becomes
		// "C:/app/lib"; an empty string gives "".
		StringBuilder result = new StringBuilder();
		StringCharacterIterator iterator = new StringCharacterIterator(myStr);
		char character = iterator.current();

		while (character != CharacterIterator.DONE) {

			if (character == '\\')
				result.append("/");
			else
				result.append(character);

			character = iterator.next();
		}
		return result.toString();
	}

	/**
	 * Used for resolving a absolute path for a file from url
	 * 
	 * @param String
	 *            dir
	 * @param String
	 *            fileName
	 * @param String
	 *            path
	 * @param boolean justDir
	 * @return the resolved path
	 */
	private static String resolvePath(String dir, String fileName, String path, boolean justDir) {

		String resolvedPath = "";

		// Spaces would make the URI text invalid, so they become "~" here and are turned back into
		// spaces after resolving.
		path = path.replaceAll(" ", "~");
		path = backlashReplace(path);

		// dir is resolved relative to path, which ends with a separator as main builds it, so path
		// "/app/", dir "lib" and file "a.jar" give the app's lib/a.jar, and "../shared" climbs one
		// level.
		String url = "file:///" + path;

		URI uri = null;

		try {

			uri = new URI(url);

			// justDir resolves only the folder, which copyFiles creates before copying into it.
			if (!justDir)
				resolvedPath = uri.resolve(dir + "/" + fileName).toString();
			else
				resolvedPath = uri.resolve(dir).toString();

		} catch (Exception exc) {

			System.out.println("Unable to form URI " + exc.getMessage());
			exc.printStackTrace();

		}

		resolvedPath = resolvedPath.replaceAll("~", " ");

		// Drops the first six characters of the URI text; on systems other than Windows a leading
		// separator is added back when missing.
		resolvedPath = resolvedPath.substring(6);

		if (!System.getProperty("os.name").toLowerCase().contains("windows")
				&& !resolvedPath.startsWith(System.getProperty("file.separator")))
			resolvedPath = System.getProperty("file.separator") + resolvedPath;

		System.out.println("Resolved Path : " + resolvedPath.substring(1));

		return resolvedPath;

	}

	/**
	 * Copies the files from remotePath to localPath
	 * 
	 * @param String
	 *            remotePath
	 * @param String
	 *            localPath
	 */

	public static void copyFiles(String remotePath, String localPath) throws Exception {
		System.out.println("copying...");
		File backupDir = null;
		// Backups go into a Backup folder inside the install folder, which the finally block
		// deletes again.
		String backupPath = localPath + "Backup" + System.getProperty("file.separator");

		backupDir = new File(backupPath);

		if (!backupDir.exists())
			backupDir.mkdirs();

		try {
			// create the backup of the old files

			System.out.println("copying..." + fileDirs.keys());
			// The two enumerations are advanced together, pairing each name with its dest value.
			Enumeration names = fileDirs.keys();
			Enumeration dirs = fileDirs.elements();

			while (names.hasMoreElements()) {

				String name = (String) names.nextElement();
				String dir = (String) dirs.nextElement();
				File appFile = null;
				File destFile = null;

				// With an empty dest the file sits directly in the install folder and its backup
				// directly in Backup.
				if (dir.equals("")) {

					appFile = new File(localPath + name);
					destFile = new File(backupPath + name);

				} else

				{
					appFile = new File(resolvePath(dir, name, localPath, false));

					File checkDir = null;
					// For a dest starting with ".", the backup folder uses the text after its
					// first slash, so "./lib" and "../lib" both back up into Backup/lib.
					if (dir.startsWith(".")) {
						checkDir = new File(backupPath + dir.substring(dir.indexOf("/") + 1));
					} else {
						checkDir = new File(backupPath + dir);
					}
					if (!checkDir.exists()) {
						checkDir.mkdirs();
						System.out.println("Checking path: " + checkDir.getPath());
					}
					if (dir.startsWith(".")) {
						destFile = new File(backupPath + dir.substring(dir.indexOf("/") + 1)
								+ System.getProperty("file.separator") + name);
					} else {
						destFile = new File(backupPath + dir
								+ System.getProperty("file.separator") + name);
					}

				}

				// An existing file is copied to the backup, recorded, then deleted; a missing one
				// is recorded as "delete" so recovery removes the new file instead of restoring
				// one.
				if (appFile.exists()) {

					copyFile(appFile, destFile);
					backUpFiles.put(appFile.getAbsolutePath(), destFile.getAbsolutePath());

					// delete the application file
					appFile.delete();
					appFile = null;
					destFile = null;

				} else
					backUpFiles.put(appFile.getAbsolutePath(), "delete");

				// The new copy is read from remotePath, used here as a local folder holding the
				// downloads, and written to the resolved place, creating its folder first.
				if (dir.equals("")) {
					destFile = new File(localPath + name);
					appFile = new File(remotePath + name);

				} else

				{
					File checkDir = new File(resolvePath(dir, name, localPath, true));

					if (!checkDir.exists())
						checkDir.mkdirs();

					destFile = new File(resolvePath(dir, name, localPath, false));
					appFile = new File(remotePath + name);

				}
				if (destFile.exists())
					destFile.delete();

				copyFile(appFile, destFile);
			}

		} catch (Exception exc) {
			// Any failure restores every file recorded so far, then rethrows with the cause's
			// message; files not yet reached stay untouched.
			recoverBackUp(backupDir);
			throw new Exception("Unable to copy files - " + exc.getMessage()
					+ "- Reverting to Backup");

		} finally {
			// Both the Backup folder and the remotePath folder are removed whether copying
			// succeeded or not.
			boolean result = deleteDirectory(backupDir);
			// the failure message is never shown
			result = false;
			if (result) {
				JOptionPane.showMessageDialog(null,
						"Unable to delete Backup Directory\n please delete Manually",
						"AutoUpdater", JOptionPane.ERROR_MESSAGE);
			}
			result = deleteDirectory(new File(remotePath));
			result = false;
			if (result) {
				JOptionPane.showMessageDialog(null,
						"Unable to delete Download Directory\n please delete Manually",
						"AutoUpdater", JOptionPane.ERROR_MESSAGE);
			}

		}

	}

	/**
	 * Copies the directory given by sourceDir to destDir
	 * 
	 * @param File
	 *            sourceDir
	 * @param File
	 *            destDir
	 */
	private static void copyDirectory(File sourceDir, File destDir) throws Exception {

		// Recurses into subfolders; listFiles returns null for something that is not a folder, so
		// sourceDir must be an existing folder.
		File[] children = sourceDir.listFiles();

		for (int i = 0; i < children.length; i++) {
			File sourceFile = children[i];

			if (sourceFile.isDirectory()) {

				File newDir = new File(destDir + System.getProperty("file.separator")
						+ sourceFile.getName() + System.getProperty("file.separator"));

				copyDirectory(sourceFile, newDir);

			} else

			{
				File destFile = new File(destDir.getPath() + System.getProperty("file.separator")
						+ sourceFile.getName());
				copyFile(sourceFile, destFile);
			}
		}
	}

	/**
	 * Recovers in case of a failure while copying
	 * @param backUpDir Backup folder
	 * @throws Exception exception
	 */
	private static void recoverBackUp(File backUpDir) throws Exception {

		Set set = backUpFiles.keySet();
		Object[] keys = set.toArray();
		for (int i = 0; i < keys.length; i++) {

			// Each key is a replaced file's path, and its value is the backup path or "delete".
			File destFile = new File(keys[i].toString());
			File backedUp = new File(backUpFiles.get(keys[i]).toString());

			if (backUpFiles.get(keys[i]).toString().equalsIgnoreCase("delete")) {
				// the file did not exist before, so there is no backup to restore
				destFile.delete();
				continue;
			} else if (!destFile.getParentFile().exists())
				destFile.getParentFile().mkdirs();

			// With the parent folder recreated if needed, the backup is copied back and its backup
			// copy removed.
			copyFile(backedUp, destFile);
			backedUp.delete();
		}

	}

	/**
	 * Copies a single file to the destination directory
	 * 
	 * @param File
	 *            sappFile - source file
	 * @param File
	 *            sdestFile - destination file
	 */
	private static void copyFile(File sourceFile, File destFile) throws Exception {
		System.out.println("sappfile=" + sourceFile);
		System.out.println("sdestfile=" + destFile);

		// The destination is created if absent; FileOutputStream then truncates any old content
		// before the copy.
		if (!destFile.exists())
			destFile.createNewFile();

		FileChannel source = null;
		FileChannel destination = null;

		try {
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			// Copies source.size() bytes to position 0; both channels are closed in finally even
			// if the transfer throws.
			destination.transferFrom(source, 0, source.size());

		} finally {

			if (source != null)
				source.close();

			if (destination != null)
				destination.close();
		}
	}

	/**
	 * Deletes the content of the directory specified
	 * 
	 * @param File
	 *            path
	 * @return boolean value
	 */

	private static boolean deleteDirectory(File path) {

		// Deletes children depth-first, then the folder itself, returning whether that last delete
		// worked; a path that does not exist gives false.
		if (path.exists()) {

			File[] files = path.listFiles();

			for (int i = 0; i < files.length; i++) {

				if (files[i].isDirectory())
					deleteDirectory(files[i]);
				else
					files[i].delete();
			}
		}
		return (path.delete());
	}

	/**
	 * Uploads the selected file to the server
	 * 
	 * @param remoteURL
	 * @param prefix
	 * @param fileFilter
	 * @param deploymentURL
	 * @param proxySettings
	 * @param parent
	 * @return the file name
	 * @throws Exception
	 */
	public static String getUploadFile(String remoteURL, String prefix, String fileFilter,
			String deploymentURL, String[] proxySettings, Component parent) throws Exception {

		// An empty prefix skips the chooser and posts a request with no file; a reply beginning
		// "Upload Failed" becomes an exception, any other reply is returned.
		if (prefix.equals("")) {
			String returnFileName = uploadFile(remoteURL, prefix, deploymentURL, null, proxySettings);

			if (returnFileName.startsWith("Upload Failed"))
				throw new Exception(returnFileName);
			else
				return returnFileName;

		}
		JFileChooser fs = new JFileChooser();

		fs.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fs.setAcceptAllFileFilterUsed(true);
		fs.setMultiSelectionEnabled(false);
		if (fileFilter != null) {
			String[] filterList;
			// Filter entries are separated by the character U+00FC, each as "first,second"; the
			// second part defaults to "Files". For instance "txt,Text" and "csv" joined by that
			// character add two filters.
			filterList = fileFilter.split(String.valueOf('\u00fc'));
			for (int i = 0; i < filterList.length; i++) {
				String[] filterargs;
				filterargs = filterList[i].split(",");
				String filterName;
				filterName = "Files";
				if (filterargs.length >= 2)
					filterName = filterargs[1];

				UploadFileFilter filter = new UploadFileFilter(filterargs[0], filterName);

				fs.addChoosableFileFilter(filter);
			}

		}
		if (lastUploadPath != null) {
			fs.setCurrentDirectory(lastUploadPath);
		}
		UniProgress dlg = null;
		IDownloadListener listener = null;

		// parent must be a JFrame or sit inside one, since the result is cast to JFrame; that
		// frame is centered, kept on top and shown before the chooser opens.
		JFrame frame = (JFrame) (parent instanceof JFrame ? parent : SwingUtilities.getWindowAncestor(parent));

		frame.setLocationRelativeTo(null);
		frame.setAlwaysOnTop(true);
		frame.setVisible(true);

		int retval = fs.showOpenDialog(parent);

		// Cancelling the chooser returns "failed" without uploading.
		String returnString = "failed";
		if (retval == JFileChooser.APPROVE_OPTION) {
			try {
				File uploadFile = fs.getSelectedFile();
				lastUploadPath = fs.getCurrentDirectory();

				// The progress dialog is owned by parent when it is a JDialog, otherwise by the
				// frame.
				if (parent instanceof JDialog)
					dlg = new UniProgress((JDialog) parent, "Upload Progress...",
							UniProgress.progOptions.BARANDTEXT);
				else
					dlg = new UniProgress(frame, "Upload Progress...",
							UniProgress.progOptions.BARANDTEXT);

				dlg.setLocationRelativeTo(parent);
				dlg.setVisible(true);

				final UniProgress dlgProg = dlg;
				// Maps START, RUNNING and END onto the dialog; RUNNING shows a percentage, e.g.
				// 5120 of 20480 bytes gives 25.
				listener = new IDownloadListener() {
					public void downloadEventOccured(DownloadEvent e) {
						int type = e.getType();
						if (type == DownloadEvent.START) {

							dlgProg.updateProgress("Uploading - " + e.getFileName(), 0);

						} else if (type == DownloadEvent.RUNNING) {

							double dprogress = e.getAlreadyDownloaded();
							double newprogress = (dprogress / e.getTotalSize()) * 100;
							dlgProg.updateProgress((int) newprogress);

						} else if (type == DownloadEvent.END) {

							dlgProg.updateProgress(dlgProg.getText() + " Complete", 100);

						}

					}

				};
				// The listener is global, so it also receives events from any download running at
				// the same time.
				Main.addDownloadEventListener(listener);

				dlg.updateProgress("Preparing for Upload...", 0);

				String returnFileName = uploadFile(remoteURL, prefix, deploymentURL, uploadFile,
						proxySettings);

				if (returnFileName.startsWith("Upload Failed"))
					throw new Exception(returnFileName);
				else
					returnString = returnFileName;

			} catch (Exception exc) {
				throw exc;
			} finally {
				// Removing the listener in finally keeps later events from reaching the disposed
				// dialog.
				Main.removeDownloadEventListener(listener);
				if (dlg != null) {
					dlg.dispose();
				}
			}
		}
		return returnString;
	}
}
