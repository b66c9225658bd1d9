package galreno.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import galreno.config.AppConfig;
import stubs.HostStub;
import stubs.WebServer;

/** GalreNo from its main: update check, connect prompt, session on the stand-in host, settings kept. */
public class StartTest {

	static <T> T find(java.awt.Container root, Class<T> type) {
		return find(root, type, x -> true);
	}

	/**
	 * Searches depth first, testing each child before its own children, so the first match in
	 * component order wins; it returns null when nothing in the tree matches.
	 */
	static <T> T find(java.awt.Container root, Class<T> type, java.util.function.Predicate<T> test) {
		for (java.awt.Component c : root.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c)))
				return type.cast(c);
			if (c instanceof java.awt.Container) {
				T found = find((java.awt.Container) c, type, test);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Checks all open windows every 25 ms, up to 400 times (about ten seconds), for a showing
	 * dialog with exactly this title, and throws an AssertionError if none appears.
	 */
	static JDialog dialog(String title) throws Exception {
		for (int i = 0; i < 400; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().equals(title))
					return (JDialog) w;
			Thread.sleep(25);
		}
		throw new AssertionError("no dialog " + title);
	}

	static void answerPrompt(String host, String user) throws Exception {
		JDialog prompt = dialog("Connect to Host");
		SwingUtilities.invokeAndWait(() -> {
			find(prompt, JComboBox.class).setSelectedItem(host);
			// An editable combo box holds a text field of its own, so the predicate skips any
			// field inside a combo box and the user name goes to the separate field.
			find(prompt, JTextField.class, f -> SwingUtilities.getAncestorOfClass(JComboBox.class, f) == null).setText(user);
			find(prompt, JButton.class, b -> "OK".equals(b.getText())).doClick();
		});
	}

	/**
	 * Binding a ServerSocket is the probe. The first port from 2300 to 2309 that binds is
	 * returned, and the socket closes when the try block ends, so the caller can bind that port
	 * again.
	 */
	static int freeDiscoveryPort() {
		for (int port = 2300; port <= 2309; port++)
			try (ServerSocket probe = new ServerSocket(port)) {
				return port;
			} catch (Exception used) {
			}
		throw new AssertionError("no free port in 2300-2309");
	}

	@Test
	void startsChecksForUpdateConnectsAndKeepsTheHost(@org.junit.jupiter.api.io.TempDir Path site) throws Exception {
		Files.writeString(site.resolve("update.xml"), "<update><version>04.00.29</version><notes>n</notes></update>");
		HttpServer web = WebServer.start(0, site.toFile());
		Path script = site.resolve("screen.txt");
		Files.writeString(script, "\u001b*Stand-in host ready");
		// a port before the host's that closes without a reply is passed over
		ServerSocket closer = new ServerSocket(freeDiscoveryPort(), 50, java.net.InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try {
				while (true)
					closer.accept().close();
			} catch (Exception closed) {
			}
		}).start();
		// Called while the closer still holds its port, so the host gets a different free port
		// from the same range.
		HostStub host = new HostStub(freeDiscoveryPort(), 0, script.toFile());
		// Points update checks at the local web server and replaces the demo machine with one
		// named OLDHOST, so the saved host order can be checked after connecting.
		String settings = new String(Files.readAllBytes(Paths.get("../stubs/scripts/settings.xml")), "ISO-8859-1")
				.replace("http://127.0.0.1:8080/", "http://127.0.0.1:" + web.getAddress().getPort() + "/")
				.replace("<machine name=\"127.0.0.1\" user=\"demo\" autoLogin=\"0\"/>", "<machine name=\"OLDHOST\" autoLogin=\"0\"/>");
		File settingsFile = new File(System.getProperty("user.home"), "GalreNo/start.xml");
		settingsFile.getParentFile().mkdirs();
		Files.writeString(settingsFile.toPath(), settings);
		try {
			MainWindow.main(new String[] { "start.xml" });
			// a host that refuses gives an error and no session
			answerPrompt("127.0.0.2", "nobody");
			JDialog error = dialog("Message");
			assertTrue(find(error, JOptionPane.class).getMessage().toString().startsWith("Unable to connect to host"));
			SwingUtilities.invokeAndWait(() -> find(error, JButton.class, b -> "OK".equals(b.getText())).doClick());
			MainWindow window = null;
			for (Window w : Window.getWindows())
				if (w instanceof javax.swing.JFrame && w.isShowing() && ((javax.swing.JFrame) w).getContentPane() instanceof MainWindow)
					window = (MainWindow) ((javax.swing.JFrame) w).getContentPane();
			assertEquals(0, window.tabs.getTabCount());

			// Uses invokeLater so that this thread stays free to find and answer the prompt.
			SwingUtilities.invokeLater(window::connectPrompt);
			answerPrompt("127.0.0.1", "clerk");
			MainWindow shown = window;
			TerminalTest.waitFor(() -> shown.tabs.getTabCount() == 1);
			Terminal terminal = (Terminal) window.tabs.getComponentAt(0);
			TerminalTest.waitFor(() -> terminal.emulationObject.getChar(0, 0) == 'S');
			assertEquals("127.0.0.1", window.tabs.getTitleAt(0));

			// The file is checked repeatedly until the user appears, because it is written after
			// the session starts; a failed read counts as not yet written.
			TerminalTest.waitFor(() -> {
				try {
					return Files.readString(settingsFile.toPath()).contains("user=\"clerk\"");
				} catch (Exception e) {
					return false;
				}
			});
			AppConfig.readConfig(new String[] { "start.xml" });
			assertEquals("127.0.0.1", AppConfig.getHosts().get(0));
			assertEquals("OLDHOST", AppConfig.getHosts().get(1));
			assertEquals("clerk", AppConfig.getMachineforHost("127.0.0.1").getUser());
			terminal.offLine(true);
			SwingUtilities.invokeAndWait(shown.frame::dispose);
		} finally {
			closer.close();
			host.close();
			web.stop(0);
		}
	}
}
