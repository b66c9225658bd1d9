/*
 * Drives the image server through ServerRun, started as workstation WS1 with "false" as its first
 * argument, and checks the replies to image messages and CLOSECHECK messages and the exit code.
 */
package imageServer;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ImageServerRulesTest {

	@Test
	void messagesAndSessionList(@TempDir Path dir) throws Exception {
		ServerRun.start("false", "WS1");
		// one image without a separator; a workstation that sends twice is kept once
		assertEquals("OK", ServerRun.send(dir.resolve("one.jpg") + "!WS2"));
		assertEquals(1, ((javax.swing.JList<?>) ((javax.swing.JScrollPane) ServerRun.viewer().getContentPane()
				.getComponent(1)).getViewport().getView()).getModel().getSize());
		assertEquals("OK", ServerRun.send(dir.resolve("two.jpg") + "!WS2"));
		// a new message replaces the window
		assertEquals(1, java.util.Arrays.stream(java.awt.Window.getWindows())
				.filter(w -> w instanceof ImageViewer && w.isDisplayable()).count());
		// An unknown workstation, or WS2 while WS1 is still listed, gets NOTOK; repeating WS2 does
		// not change that.
		assertEquals("NOTOK", ServerRun.send("CLOSECHECK!WS9"));
		assertEquals("NOTOK", ServerRun.send("CLOSECHECK!WS2"));
		assertEquals("NOTOK", ServerRun.send("CLOSECHECK!WS2"));
		assertEquals("CLOSEOK", ServerRun.send("CLOSECHECK!WS1"));
		assertEquals(0, ServerRun.waitExit());
		assertFalse(dir.resolve("ImageServer.log").toFile().exists());
	}
}
