/*
 * Runs ImageServer.main on its own thread in this JVM, under a security manager that allows
 * everything but turns System.exit into a SecurityException and records the status. Call start
 * first: it returns once a probe on port 4546 gets a reply. send then acts as a client, and
 * waitExit collects the exit status.
 */
package imageServer;

import java.awt.Window;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.Permission;

/** Test helper: runs ImageServer.main with System.exit trapped, and talks to it as a client. */
public class ServerRun {

	/**
	 * Set on the server's thread; volatile so waitExit's polling sees it.
	 */
	public static volatile Integer exitStatus;

	public static void start(String... args) throws Exception {
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				exitStatus = status;
				throw new SecurityException("exit " + status);
			}
		});
		new Thread(() -> ImageServer.main(args)).start();
		// Up to 100 tries, 100 ms apart; start returns even if the server never answers.
		for (int i = 0; i < 100; i++) {
			try (Socket probe = new Socket("127.0.0.1", 4546)) {
				probe.getOutputStream().write("CLOSECHECK!none".getBytes());
				probe.getInputStream().read(new byte[10]);
				return;
			} catch (Exception notYet) {
				Thread.sleep(100);
			}
		}
	}

	/** Waits for the server to end and hands System.exit back. */
	public static Integer waitExit() throws Exception {
		for (int i = 0; i < 50 && exitStatus == null; i++)
			Thread.sleep(100);
		System.setSecurityManager(null);
		return exitStatus;
	}

	public static String send(String message) throws Exception {
		try (Socket s = new Socket("127.0.0.1", 4546)) {
			s.getOutputStream().write(message.getBytes(StandardCharsets.ISO_8859_1));
			InputStream in = s.getInputStream();
			// Reads until the server closes the connection.
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	public static ImageViewer viewer() {
		for (Window w : Window.getWindows())
			if (w instanceof ImageViewer && w.isDisplayable())
				return (ImageViewer) w;
		return null;
	}
}
