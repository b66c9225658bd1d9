/*
 * Starts a fake FTP server on port 21 with user carl, whose home holds a folder named in and a
 * file old.txt. It then loads ftp.xml and builds one main window shared by every test; the
 * server's files and the window persist between tests. Tests post clicks to the event thread and
 * find dialogs by title through StartTest helpers.
 */
package galreno.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import galreno.config.AppConfig;
import galreno.utils.UIUtilities;

/** FTP transfers and the about box from the main window, against an FTP server on port 21 of this machine. */
public class FtpTest {

	static FakeFtpServer server;
	/**
	 * Kept as a field so tests can check and add entries while the server runs.
	 */
	static UnixFakeFileSystem files = new UnixFakeFileSystem();
	static MainWindow window;

	@BeforeAll
	static void start() throws Exception {
		files.add(new DirectoryEntry("/home/carl/in"));
		files.add(new FileEntry("/home/carl/old.txt", "old"));
		server = new FakeFtpServer();
		server.setServerControlPort(21);
		server.setSystemName("UNIX");
		server.addUserAccount(new UserAccount("carl", "secret", "/home/carl"));
		server.setFileSystem(files);
		server.start();
		AppConfig.readSchemes(AppConfig.class.getResourceAsStream("schemes.xml"));
		AppConfig.readConfig(new String[] { "ftp.xml" });
		SwingUtilities.invokeAndWait(() -> window = new MainWindow());
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
		SwingUtilities.invokeAndWait(window.frame::dispose);
	}

	/**
	 * Waits for the dialog with this title, keeps its option pane message and closes it with OK.
	 */
	static String answer(String title) throws Exception {
		JDialog d = StartTest.dialog(title);
		String message = StartTest.find(d, JOptionPane.class).getMessage().toString();
		SwingUtilities.invokeAndWait(() -> StartTest.find(d, JButton.class, b -> "OK".equals(b.getText())).doClick());
		return message;
	}

	/** Fills the transfer prompt; empty user and password keep what the prompt filled in. */
	static List<JTextField> prompt(boolean upload, String site, String user, String password, String local, String remote) throws Exception {
		// invokeLater lets this thread go on to find the dialog without waiting for ftpPrompt to
		// return.
		SwingUtilities.invokeLater(() -> window.ftpPrompt(upload));
		JDialog d = StartTest.dialog(upload ? "FTP Upload" : "FTP Download");
		List<JTextField> fields = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			collect(d, fields);
			// A null site keeps the site the prompt chose; a null user keeps both user and
			// password as filled in.
			if (site != null)
				StartTest.find(d, JComboBox.class).setSelectedItem(site);
			if (user != null) {
				fields.get(0).setText(user);
				fields.get(1).setText(password);
			}
		});
		// Copies the texts before the paths are typed and OK is pressed, so a caller sees what the
		// prompt filled in.
		List<JTextField> shown = new ArrayList<>();
		for (JTextField f : fields)
			shown.add(new JTextField(f.getText()));
		SwingUtilities.invokeAndWait(() -> {
			fields.get(2).setText(local);
			fields.get(3).setText(remote);
			StartTest.find(d, JButton.class, b -> "OK".equals(b.getText())).doClick();
		});
		return shown;
	}

	/**
	 * Gathers text fields depth-first in component order, skipping the combo box's editor field.
	 * prompt relies on indexes 0 to 3 being user, password, local path and remote path.
	 */
	static void collect(java.awt.Container root, List<JTextField> fields) {
		for (java.awt.Component c : root.getComponents()) {
			if (c instanceof JTextField && SwingUtilities.getAncestorOfClass(JComboBox.class, c) == null)
				fields.add((JTextField) c);
			else if (c instanceof java.awt.Container)
				collect((java.awt.Container) c, fields);
		}
	}

	@Test
	void uploadsAndDownloadsBackUnchangedAndKeepsTheSite(@TempDir Path dir) throws Exception {
		Path report = dir.resolve("report.txt");
		// Holds CR LF, a 0xff byte and a zero byte, so the byte compare fails if the transfer
		// changes line ends or high or zero bytes.
		Files.write(report, new byte[] { 'a', 13, 10, (byte) 0xff, 0 });
		prompt(true, "127.0.0.1", "carl", "secret", report.toString(), "/home/carl/in");
		assertEquals("Upload File Completed Successfully", answer("Upload File"));
		assertTrue(files.exists("/home/carl/in/report.txt"));

		Path back = Files.createDirectories(dir.resolve("back"));
		// the saved site comes first, with its user and password
		List<JTextField> shown = prompt(false, null, null, null, back.toString(), "/home/carl/in/report.txt");
		assertEquals("carl", shown.get(0).getText());
		assertEquals("secret", shown.get(1).getText());
		assertEquals("Download File Completed Successfully", answer("Download File"));
		// Downloading into a folder names the local file after the remote one.
		assertArrayEquals(Files.readAllBytes(report), Files.readAllBytes(back.resolve("report.txt")));
		assertEquals("127.0.0.1", AppConfig.getFTPHosts().get(0));
		assertTrue(Files.readString(Path.of(AppConfig.getPath(), "ftp.xml")).contains("127.0.0.1"));
	}

	@Test
	void errorsOfLoginFolderAndFile(@TempDir Path dir) throws Exception {
		Path report = Files.writeString(dir.resolve("r.txt"), "r");
		// Each call runs on its own thread so this thread can answer the error dialog it opens.
		new Thread(() -> UIUtilities.UploadFTP(window, "127.0.0.1", "carl", "wrong", report.toString(), "/home/carl/in")).start();
		assertEquals("FTP - Unable to login to Server", answer("Error"));
		new Thread(() -> UIUtilities.UploadFTP(window, "127.0.0.1", "carl", "secret", report.toString(), "/home/carl/none")).start();
		assertEquals("FTP - Unable to find directory /home/carl/none on Server", answer("Error"));
		new Thread(() -> UIUtilities.DownloadFTP(window, "127.0.0.1", "carl", "secret", "/home/carl/missing.txt", dir + "/")).start();
		assertEquals("FTP - Unable to find file - missing.txt on Server", answer("Error"));

		// transfers the server refuses, and local files that can't be read or written
		DirectoryEntry locked = new DirectoryEntry("/home/carl/locked");
		// A read-only folder, so the server refuses the store.
		locked.setPermissionsFromString("r-xr-xr-x");
		files.add(locked);
		new Thread(() -> UIUtilities.UploadFTP(window, "127.0.0.1", "carl", "secret", report.toString(), "/home/carl/locked")).start();
		assertEquals("FTP - Unable to store file r.txt on Server", answer("Error"));
		org.mockftpserver.core.command.CommandHandler retr = server.getCommandHandler("RETR");
		// Every RETR gets 550 until the finally puts back the saved handler, so later downloads
		// work.
		server.setCommandHandler("RETR", new org.mockftpserver.core.command.StaticReplyCommandHandler(550, "refused"));
		try {
			new Thread(() -> UIUtilities.DownloadFTP(window, "127.0.0.1", "carl", "secret", "/home/carl/old.txt", dir + "/")).start();
			assertEquals("FTP - Unable to retrieve file old.txt from Server", answer("Error"));
			// A refused download leaves no local file behind.
			assertFalse(Files.exists(dir.resolve("old.txt")));
		} finally {
			server.setCommandHandler("RETR", retr);
		}
		// A local file that does not exist, then a download into a local folder that does not
		// exist.
		new Thread(() -> UIUtilities.UploadFTP(window, "127.0.0.1", "carl", "secret", dir + "/none.txt", "/home/carl/in")).start();
		assertTrue(answer("Error").contains("none.txt"));
		new Thread(() -> UIUtilities.DownloadFTP(window, "127.0.0.1", "carl", "secret", "/home/carl/old.txt", dir + "/no/")).start();
		assertTrue(answer("Error").contains("old.txt"));
	}

	@Test
	void aboutBoxShowsNameAndVersion() throws Exception {
		// Clicks the first item of the fourth menu; invokeLater lets this thread go on polling.
		SwingUtilities.invokeLater(() -> window.frame.getJMenuBar().getMenu(3).getItem(0).doClick());
		NORDEREX.Forms.UniAboutDialog about = null;
		// Polls up to 200 times, 25 ms apart, about five seconds, for a shown about dialog.
		for (int i = 0; i < 200 && about == null; i++) {
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof NORDEREX.Forms.UniAboutDialog && w.isShowing())
					about = (NORDEREX.Forms.UniAboutDialog) w;
			Thread.sleep(25);
		}
		assertNotNull(StartTest.find(about, JLabel.class, l -> l.getText() != null && l.getText().contains("GalreNo")
				&& l.getText().contains(UIUtilities.getVersion())));
		// A final copy, since the lambda can't use the reassigned about.
		NORDEREX.Forms.UniAboutDialog shown = about;
		SwingUtilities.invokeAndWait(() -> StartTest.find(shown, JButton.class, b -> "OK".equals(b.getText())).doClick());
		assertFalse(about.isShowing());
	}
}
