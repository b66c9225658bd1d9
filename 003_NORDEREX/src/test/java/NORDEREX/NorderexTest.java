/*
 * Tests NORDEREX's update, upload, download and proxy code against a local HTTP server that serves
 * a temporary folder. startSite writes an update.xml that describes version 2.10 and four files
 * with os and arch filters, and writes the files themselves; all tests share that folder and
 * server. Tests that call System.exit trap it through Gui, and tests that change user.dir,
 * user.home or proxy properties restore them in finally.
 */
package NORDEREX;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import NORDEREX.Forms.ChangeLog;
import NORDEREX.Forms.UniSplash;
import utils.BrowserProxyInfo;
import utils.NetParms;
import utils.ProxyUtils;

public class NorderexTest {

	@TempDir
	static Path site;
	static HttpServer server;
	static String remote;

	@BeforeAll
	static void startSite() throws Exception {
		// Port 0 lets the system pick a free port, and remote is built from the port it got.
		server = stubs.WebServer.start(0, site.toFile());
		remote = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// native.so carries this JVM's os.arch, so its filter matches here; other.so names an arch
		// that never matches, and win.dll matches only on Windows.
		write(site.resolve("update.xml"), "<update><version>2.10</version><notes>Faster screens</notes>"
				+ "<file name=\"app.jar\" dest=\"\"/>"
				+ "<file name=\"win.dll\" dest=\"\" os=\"Windows\"/>"
				+ "<file name=\"native.so\" dest=\"lib\" arch=\"" + System.getProperty("os.arch") + "\"/>"
				+ "<file name=\"other.so\" dest=\"\" arch=\"no-such-arch\"/></update>");
		write(site.resolve("app.jar"), "new app");
		write(site.resolve("native.so"), "native");
		write(site.resolve("autoupdater.jar"), "updater");
	}

	@AfterAll
	static void stopSite() {
		server.stop(0);
	}

	static void write(Path p, String text) throws Exception {
		// ISO-8859-1 maps each byte to one char, so contents compare byte for byte.
		Files.write(p, text.getBytes(StandardCharsets.ISO_8859_1));
	}

	static String read(Path p) throws Exception {
		return new String(Files.readAllBytes(p), StandardCharsets.ISO_8859_1);
	}

	@Test
	void updateCheckShowsNotesFetchesUpdaterAndExits(@TempDir Path program) throws Exception {
		Gui.trapExit();
		try {
			// Version 1.2 is older than the served 2.10, so the splash finds an update and opens
			// ChangeLog with its notes.
			SwingUtilities.invokeAndWait(() -> new UniSplash(null, "GalreNo", remote,
					program.toString() + "/", null, "1.2").setVisible(true));
			ChangeLog log = Gui.waitWindow(ChangeLog.class, d -> true);
			assertNotNull(Gui.find(log, javax.swing.JTextArea.class, t -> t.getText().equals("Faster screens")));
			Gui.click(log, "Update now");
			Gui.waitFor(() -> Gui.exitStatus != null);
			// Choosing Update now must fetch autoupdater.jar into the program folder and then exit
			// with status 0.
			assertEquals(0, Gui.exitStatus);
			assertEquals("updater", read(program.resolve("autoupdater.jar")));
		} finally {
			Gui.releaseExit();
		}
	}

	@Test
	void versionComparison() throws Exception {
		// Version parts compare as numbers, so 10.1 is newer than 2.10 although it sorts first as
		// text; a version that is not a number, such as beta, counts as older.
		assertTrue(Main.checkVersion("1.9", remote, null));
		assertFalse(Main.checkVersion("2.10", remote, null));
		assertFalse(Main.checkVersion("3.1.0", remote, null));
		assertFalse(Main.checkVersion("10.1", remote, null));
		assertTrue(Main.checkVersion("beta", remote, null));
	}

	@Test
	void autoupdaterReplacesFilesByFiltersAndRestarts(@TempDir Path program) throws Exception {
		org.junit.jupiter.api.Assumptions.assumeFalse(Files.exists(Path.of("/usr/local/UnibaseSolutions/GalreNo/start")),
				"GalreNo is installed here: the restart would start it");
		write(program.resolve("app.jar"), "old app");
		String userDir = System.getProperty("user.dir");
		// The updater works in user.dir, which points here at the temporary program folder.
		System.setProperty("user.dir", program.toString());
		Gui.trapExit();
		try {
			SwingUtilities.invokeAndWait(() -> {
				try {
					Main.main(new String[] { remote, "GalreNo", "1.2" });
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			// restarting through the installed start script fails here: its error is shown
			JDialog error = Gui.waitWindow(JDialog.class, d -> d.getTitle().equals("Error"));
			assertTrue(Gui.find(error, javax.swing.JOptionPane.class, o -> true).getMessage().toString()
					.contains("/usr/local/UnibaseSolutions/GalreNo/start"));
			Gui.click(error, "OK");
			Gui.waitFor(() -> Gui.exitStatus != null);
		} finally {
			Gui.releaseExit();
			System.setProperty("user.dir", userDir);
		}
		// Only the files whose filters match this host are installed, with native.so placed under
		// its dest folder lib, and no Backup folder remains after success.
		assertEquals("new app", read(program.resolve("app.jar")));
		assertEquals("native", read(program.resolve("lib/native.so")));
		assertFalse(Files.exists(program.resolve("win.dll")));
		assertFalse(Files.exists(program.resolve("other.so")));
		assertFalse(Files.exists(program.resolve("Backup")));
	}

	@Test
	void failedCopyRestoresBackupAndNamesStayInsideFolder(@TempDir Path program) throws Exception {
		write(program.resolve("app.jar"), "old app");
		Path update = Files.createDirectories(program.resolve("update"));
		// readXML loads the description and getFiles downloads its files into update; deleting
		// app.jar there makes copyFiles fail.
		Main.readXML(remote, null);
		Main.getFiles(remote, update + "/", null);
		Files.delete(update.resolve("app.jar"));
		Exception e = assertThrows(Exception.class, () -> Main.copyFiles(update + "/", program + "/"));
		assertTrue(e.getMessage().contains("Reverting to Backup"));
		// After the failure, the old app.jar must be back from the backup.
		assertEquals("old app", read(program.resolve("app.jar")));

		// A file name that climbs out of the download folder must raise IOException and write
		// nothing outside that folder.
		write(site.resolve("update.xml"), "<update><version>3</version><notes>n</notes>"
				+ "<file name=\"../evil.jar\" dest=\"\"/></update>");
		try {
			Main.readXML(remote, null);
			assertThrows(java.io.IOException.class, () -> Main.getFiles(remote, update + "/", null));
			assertFalse(Files.exists(program.resolve("evil.jar")));
		} finally {
			// startSite writes the original update.xml again and starts a new server at a new
			// remote, so later tests see the first description.
			startSite();
		}
	}

	@Test
	void uploadSendsChosenFileAndFailedAnswerIsError(@TempDir Path local) throws Exception {
		Path file = local.resolve("report.txt");
		// The CRLF inside the file checks that the upload keeps its bytes unchanged.
		write(file, "line one\r\nline two");
		JFrame frame = new JFrame("host");
		JPanel parent = new JPanel();
		SwingUtilities.invokeAndWait(() -> {
			frame.add(parent);
			frame.setSize(200, 100);
		});
		String[] result = new String[1];
		// getUploadFile blocks in the file chooser, so it runs on its own thread while this thread
		// finds the chooser and answers it.
		Thread upload = new Thread(() -> {
			try {
				result[0] = Main.getUploadFile(remote, "pre_", "txt,Text Files\u00fccsv", null, null, parent);
			} catch (Exception e) {
				result[0] = e.toString();
			}
		});
		upload.start();
		JDialog dialog = Gui.waitWindow(JDialog.class, d -> Gui.find(d, JFileChooser.class, c -> true) != null);
		JFileChooser chooser = Gui.find(dialog, JFileChooser.class, c -> true);
		assertEquals(3, chooser.getChoosableFileFilters().length);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(file.toFile());
			chooser.approveSelection();
		});
		upload.join(20000);
		// The prefix goes in front of the file's name, and the server stores the upload under that
		// name in the site folder.
		assertEquals("pre_report.txt", result[0]);
		assertEquals("line one\r\nline two", read(site.resolve("pre_report.txt")));

		Exception e = assertThrows(Exception.class, () -> Main.getUploadFile(remote, "", null, null, null, parent));
		assertTrue(e.getMessage().startsWith("Upload Failed"));

		// the main window itself as parent, and a server whose answer comes in two packets
		try (ServerSocket slow = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket s = slow.accept()) {
					StringBuilder request = new StringBuilder();
					// The request is read byte by byte up to the closing boundary line, which
					// MultiPartPost.close writes as the last line of the body.
					while (!request.toString().endsWith("--\r\n"))
						request.append((char) s.getInputStream().read());
					OutputStream out = s.getOutputStream();
					// The reply has no Content-Length and says Connection: close, so it ends only
					// when the socket closes. Sending it in two writes 300 ms apart checks that
					// the client reads past the first one.
					out.write("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\nslow_".getBytes());
					out.flush();
					Thread.sleep(300);
					out.write("report.txt\r\n".getBytes());
				} catch (Exception ignored) {
				}
			}).start();
			upload = new Thread(() -> {
				try {
					result[0] = Main.getUploadFile("http://127.0.0.1:" + slow.getLocalPort() + "/", "slow_", null, null, null, frame);
				} catch (Exception ex) {
					result[0] = ex.toString();
				}
			});
			upload.start();
			JFileChooser second = Gui.find(Gui.waitWindow(JDialog.class, d -> Gui.find(d, JFileChooser.class, c -> true) != null),
					JFileChooser.class, c -> true);
			SwingUtilities.invokeAndWait(() -> {
				second.setSelectedFile(file.toFile());
				second.approveSelection();
			});
			upload.join(20000);
			// The two pieces are joined, without the trailing CRLF.
			assertEquals("slow_report.txt", result[0]);
		}
		frame.dispose();
	}

	@Test
	void firefoxProxyComesFromTheFirstProfile(@TempDir Path home) throws Exception {
		Path firefox = Files.createDirectories(home.resolve("first"));
		Files.createDirectories(home.resolve(".mozilla/firefox"));
		// Profile0 uses an absolute path outside .mozilla and Profile1 a relative one that does
		// not exist, so the host can only come from the first profile.
		write(home.resolve(".mozilla/firefox/profiles.ini"), "[Profile0]\nIsRelative=0\nPath=" + firefox
				+ "\n[Profile1]\nIsRelative=1\nPath=missing.default\n");
		write(firefox.resolve("prefs.js"), "user_pref(\"network.proxy.http\", \"127.0.0.9\");\n"
				+ "user_pref(\"network.proxy.http_port\", 3128);\nuser_pref(\"network.proxy.type\", 1);\n");
		String oldHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		try {
			assertEquals("127.0.0.9", ProxyUtils.getBrowserProxyInfo().getHttpHost());
		} finally {
			System.setProperty("user.home", oldHome);
		}
	}

	@Test
	void downloadWebFile() throws Exception {
		File f = Main.downloadWebFile(remote + "native.so", null);
		assertEquals("native", read(f.toPath()));
		// The temporary file keeps the extension of the downloaded name.
		assertTrue(f.getName().endsWith(".so"));
	}

	@Test
	void proxyFromFirefoxProfileWithBasicAuthorisation(@TempDir Path home) throws Exception {
		// Acts as the HTTP proxy: prefs.js points the Firefox profile at its port with proxy type
		// 1.
		ServerSocket proxy = new ServerSocket(0);
		Path firefox = Files.createDirectories(home.resolve(".mozilla/firefox/abc.default"));
		write(home.resolve(".mozilla/firefox/profiles.ini"), "[General]\n[Profile0]\nName=default\nIsRelative=1\nPath=abc.default\n");
		write(firefox.resolve("prefs.js"), "user_pref(\"network.proxy.http\", \"127.0.0.1\");\n"
				+ "user_pref(\"network.proxy.http_port\", " + proxy.getLocalPort() + ");\n"
				+ "user_pref(\"network.proxy.type\", 1);\n");
		String oldHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		System.setProperty("http.nonProxyHosts", "");
		StringBuilder request = new StringBuilder();
		// Reads the request headers up to the blank line and answers with an update.xml of version
		// 9. An error is appended to request so the assertions show it.
		Thread answer = new Thread(() -> {
			try (Socket s = proxy.accept()) {
				InputStream in = s.getInputStream();
				while (!request.toString().endsWith("\r\n\r\n"))
					request.append((char) in.read());
				String xml = "<update><version>9</version><notes>n</notes></update>";
				OutputStream out = s.getOutputStream();
				out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + xml.length() + "\r\nConnection: close\r\n\r\n" + xml).getBytes());
				out.flush();
			} catch (Exception e) {
				request.append(e);
			}
		});
		answer.start();
		try {
			BrowserProxyInfo info = ProxyUtils.getBrowserProxyInfo();
			assertEquals(1, info.getType());
			assertEquals("127.0.0.1", info.getHttpHost());
			assertEquals(proxy.getLocalPort(), info.getHttpPort());
			// .invalid names never resolve, so the request can only succeed through the proxy. The
			// last two entries of the array supply the credentials for the Basic
			// Proxy-Authorization header checked below.
			Main.readXML("http://updates.invalid/", new String[] { "", "", "user", "secret" });
			answer.join(5000);
			assertEquals("9", Main.getLatestVersion());
			// Through a proxy, the request line carries the absolute URL, here update.xml under
			// the given address.
			assertTrue(request.toString().startsWith("GET http://updates.invalid/update.xml"));
			assertTrue(request.toString().contains("Proxy-Authorization: Basic dXNlcjpzZWNyZXQ="));
		} finally {
			System.setProperty("user.home", oldHome);
			// The proxy is left in system properties, and clearing them lets later tests connect
			// directly.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			System.clearProperty("http.nonProxyHosts");
			proxy.close();
		}
	}

	@Test
	void networkInfo() throws Exception {
		String[] info = NetParms.getNetworkInfo();
		assertNotNull(info[0]);
		// getNetworkInfo returns four entries, and the first must be set.
		assertEquals(4, info.length);
	}
}
