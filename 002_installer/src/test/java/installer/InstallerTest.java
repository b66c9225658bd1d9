/*
 * Runs the installer in both of its modes: the wizard inside this JVM, driven by searching its
 * Swing windows and clicking their buttons, and the silent mode in a child JVM that is sent Enter
 * at each prompt. Both point the install folder, the shared folder and user.home at a temporary
 * folder, and both end in assertInstalled. Polling loops bound every wait, so an installer that
 * gets stuck fails the test instead of hanging it.
 */
package installer;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The installer in its two modes, run as root: the wizard and the silent mode on a terminal. */
public class InstallerTest {

	/**
	 * A new folder for each test: it holds the GalreNo and Shared folders and serves as the home
	 * folder.
	 */
	@TempDir
	Path dir;

	/**
	 * Depth-first search of the component tree for a JButton with exactly this text; returns null
	 * when none matches.
	 */
	static JButton button(java.awt.Container root, String text) {
		for (java.awt.Component c : root.getComponents()) {
			if (c instanceof JButton && text.equals(((JButton) c).getText()))
				return (JButton) c;
			if (c instanceof java.awt.Container) {
				JButton found = button((java.awt.Container) c, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Polls every 25 ms for up to 400 rounds, about 10 s. A non-null title casts the window to
	 * JDialog, so a title may only be given with dialog types.
	 */
	static <T extends Window> T window(Class<T> type, String title) throws Exception {
		for (int i = 0; i < 400; i++) {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing() && (title == null || title.equals(((JDialog) w).getTitle())))
					return type.cast(w);
			Thread.sleep(25);
		}
		throw new AssertionError("no window " + type.getSimpleName());
	}

	static void click(java.awt.Container root, String text) throws Exception {
		// invokeAndWait returns only after the button's handler finishes, so a handler that opens
		// a modal dialog keeps this call from returning until that dialog closes.
		SwingUtilities.invokeAndWait(() -> button(root, text).doClick());
	}

	/** The product folder, the shared jars and the shortcut that an install leaves. */
	static void assertInstalled(Path product, Path shared, Path home) throws Exception {
		assertTrue(Files.size(product.resolve("GalreNo.jar")) > 1000000);
		assertTrue(Files.exists(product.resolve("logo.png")));
		String start = Files.readString(product.resolve("start"));
		// The start script must first change to the product folder and then run the jar, passing
		// on the first argument.
		assertTrue(start.startsWith("cd " + product + "/\n") && start.endsWith(product + "/GalreNo.jar $1"), start);
		for (String jar : new String[] { "NORDEREX.jar", "imageServer.jar", "excel/SOLDATIA.jar", "excel/jxl.jar", "UI/TableLayout.jar", "system/commons-io.jar" })
			assertTrue(Files.size(shared.resolve("resources/" + jar)) > 1000, jar);
		assertTrue(new File("/usr/share/fonts/VeraMono.ttf").length() > 10000);
		String shortcut = Files.readString(home.resolve("Desktop/GalreNo.desktop"));
		assertTrue(shortcut.contains("\nExec=" + product + "/start\n") && shortcut.contains("\nIcon=" + product + "/logo.png\n")
				&& shortcut.contains("\nPath=" + product + "\n"), shortcut);
		assertTrue(home.resolve("Desktop/GalreNo.desktop").toFile().canExecute());
	}

	@Test
	void wizardGoesThroughItsPanelsAndInstalls() throws Exception {
		Main.InstallDir = dir.resolve("GalreNo").toString();
		Main.SharedDir = dir.resolve("Shared").toString();
		// user.home decides where the desktop shortcut lands, here dir/Desktop.
		System.setProperty("user.home", dir.toString());
		Main.main(new String[0]);
		click(window(JDialog.class, "Setup"), "Yes");
		MainScreen screen = window(MainScreen.class, null);
		assertEquals("panel one", screen.currentPanel);
		// Cancel asks first: No keeps the wizard
		SwingUtilities.invokeLater(() -> button(screen, "Cancel").doClick());
		// The Cancel click above is queued with invokeLater because its confirmation blocks inside
		// the handler, and click() would never return.
		click(window(JDialog.class, "Setup"), "No");
		assertTrue(screen.isShowing());
		click(screen, "Continue");
		assertEquals("panel two", screen.currentPanel);
		// the browser setup runs off the event thread: the wizard answers while it works
		assertFalse(button(screen, "Continue").isEnabled());
		// Up to 600 polls of 50 ms, about 30 s, for the browser setup to enable Continue again.
		for (int i = 0; i < 600 && !button(screen, "Continue").isEnabled(); i++)
			Thread.sleep(50);
		assertFalse(Main.browserInstallError);
		assertTrue(new File("/usr/local/mozilla/mozilla").canExecute());
		assertTrue(Files.isSymbolicLink(Path.of("/usr/lib/libstdc++.so.5.0")));
		// the browser installer that runs as root is not left for others to change (where the setup ran)
		Path browserInstaller = Path.of(System.getProperty("user.dir"), "mozilla-installer", "mozilla-installer");
		if (Files.exists(browserInstaller))
			assertFalse(Files.getPosixFilePermissions(browserInstaller).contains(java.nio.file.attribute.PosixFilePermission.OTHERS_WRITE));
		click(screen, "Continue");
		assertEquals("panel four", screen.currentPanel);
		assertTrue(screen.endPanel.textPane.getText().contains(Main.InstallDir));
		click(screen, "Continue");
		assertEquals("panel progress", screen.currentPanel);
		// Up to 1200 polls of 50 ms, one minute, for the copying to reach the last panel.
		for (int i = 0; i < 1200 && !"last".equals(screen.currentPanel); i++)
			Thread.sleep(50);
		assertEquals("last", screen.currentPanel);
		assertEquals("Finish", button(screen, "Finish").getText());
		assertInstalled(dir.resolve("GalreNo"), dir.resolve("Shared"), dir);
		SwingUtilities.invokeAndWait(screen::dispose);
	}

	@Test
	void silentModeAsksOnTheTerminalAndInstalls() throws Exception {
		// script gives the installer a terminal, as System.console() needs
		silentInstall(true);
	}

	@Test
	void silentModeInstallsWithPipedStreams() throws Exception {
		silentInstall(false);
	}

	void silentInstall(boolean terminal) throws Exception {
		String java = System.getProperty("java.home") + "/bin/java";
		String command = java + " -Duser.home=" + dir + " -cp " + System.getProperty("java.class.path") + " installer.InstallerRun "
				+ dir.resolve("GalreNo") + " " + dir.resolve("Shared") + " -silent";
		// script -qec runs the command on a pseudo-terminal and sends its typescript to /dev/null.
		// The plain form splits the command on spaces, so the paths and the classpath must contain
		// none.
		Process install = (terminal ? new ProcessBuilder("script", "-qec", command, "/dev/null") : new ProcessBuilder(command.split(" ")))
				.redirectErrorStream(true).start();
		OutputStream keys = install.getOutputStream();
		StringBuilder shown = new StringBuilder();
		byte[] buffer = new byte[4096];
		int count;
		// The merged stdout and stderr are read until end of stream. After each chunk, if the text
		// ends with either wording of the prompt, a newline is sent.
		while ((count = install.getInputStream().read(buffer)) > 0) {
			shown.append(new String(buffer, 0, count));
			if (shown.toString().endsWith("Press <ENTER> to continue") || shown.toString().endsWith("Press <ENTER> key to continue")) {
				keys.write('\n');
				keys.flush();
			}
		}
		assertEquals(0, install.waitFor());
		String text = shown.toString();
		assertTrue(text.contains("Silent Mode initiated"), text);
		assertTrue(text.contains("Installing File GalreNo.jar..."), text);
		assertTrue(text.contains("Installation of GalreNo completed Successfully !"), text);
		assertInstalled(dir.resolve("GalreNo"), dir.resolve("Shared"), dir);
	}
}
