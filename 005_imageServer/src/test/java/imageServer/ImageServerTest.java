/*
 * Starts the server as WS1 with "true", sends two paths joined by "|" from WS2, and checks that
 * the viewer lists both and takes the selected path as its title, even for a missing file. After
 * both workstations send CLOSECHECK, the server exits with 0 and writes a log with the expected
 * first and last lines.
 */
package imageServer;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ImageServerTest {

	@Test
	void showsSentImagesAndClosesAfterTheLastWorkstation(@TempDir Path dir) throws Exception {
		File png = dir.resolve("a.png").toFile();
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", png);
		// The log is expected in user.dir, so it is pointed at the temporary folder.
		System.setProperty("user.dir", dir.toString());
		ServerRun.start("true", "WS1");

		assertEquals("OK", ServerRun.send(png + "|" + dir.resolve("missing.jpg") + "!WS2"));
		ImageViewer viewer = ServerRun.viewer();
		assertTrue(viewer.isShowing());
		assertEquals(png.getPath(), viewer.getTitle());
		JList<?> views = (JList<?>) ((javax.swing.JScrollPane) viewer.getContentPane().getComponent(1)).getViewport().getView();
		assertEquals(2, views.getModel().getSize());
		SwingUtilities.invokeAndWait(() -> views.setSelectedIndex(1));
		assertEquals(dir.resolve("missing.jpg").toString(), viewer.getTitle());

		assertEquals("NOTOK", ServerRun.send("CLOSECHECK!WS1"));
		assertEquals("CLOSEOK", ServerRun.send("CLOSECHECK!WS2"));
		assertEquals(0, ServerRun.waitExit());
		String log = Files.readString(dir.resolve("ImageServer.log"));
		assertTrue(log.startsWith("server starting..."));
		assertTrue(log.endsWith("Stopping Server..."));
	}
}
