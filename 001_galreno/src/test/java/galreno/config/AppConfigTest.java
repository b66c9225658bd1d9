/*
 * Round-trips the settings store. It loads schemes and a config file, changes machines, an FTP
 * site, the proxy, properties and a colour, and writes the file. It then checks the raw XML, reads
 * the file back and compares each value, and finally reads a hand-written older file.
 */
package galreno.config;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

public class AppConfigTest {

	@Test
	void settingsWrittenReadBackTheSame() throws Exception {
		AppConfig.readSchemes(AppConfig.class.getResourceAsStream("schemes.xml"));
		AppConfig.readConfig(new String[] { "roundtrip.xml" });
		// the default scheme's colours come first
		assertEquals(new Color(0, 0, 255), AppConfig.getColor("background", Color.BLACK));
		// The port goes in as the text 2300 and comes back as the int 2300; hostb has no port and
		// logs in by itself.
		AppConfig.addMachine("hosta", "anne", "2300", false);
		AppConfig.addMachine("hostb", "bob", null, true);
		// Quote, ampersand and angle brackets here, and in the proxy and web path, check that
		// values survive XML escaping.
		AppConfig.addFTPSite("ftp.local", "carl", "s\"e&c<r>t");
		// One text split at each ~ into host, port, user and password, the four values
		// getProxyParms gives back.
		AppConfig.updateProxy("proxy.local~8080~d&ra~p@ss");
		AppConfig.setProperty("WebPath", "http://site/?a=1&b=<2>");
		AppConfig.setColor("foreground", new Color(1, 2, 3));
		AppConfig.setProperty("fontName", "Monospaced");
		AppConfig.setProperty("fontSize", "14");
		AppConfig.setProperty("connecttype", "0");
		AppConfig.writeConfig();
		String xml = new String(Files.readAllBytes(Paths.get(AppConfig.getPath(), "roundtrip.xml")), "ISO-8859-1");
		// Pins the exact text the proxy password is written as, which is not the password as
		// given.
		assertTrue(xml.contains("<proxyPass>cEBzcw==</proxyPass>"));
		assertTrue(xml.endsWith("</GalreNo>"));

		AppConfig.readConfig(new String[] { "roundtrip.xml" });
		// Hosts come back upper-cased with the one added last first: HOSTB, then HOSTA.
		assertEquals("HOSTB", AppConfig.getHosts().get(0));
		assertEquals("HOSTA", AppConfig.getHosts().get(1));
		assertTrue(AppConfig.getMachineforHost("hostb").getAutoLogin());
		assertEquals(2300, AppConfig.getMachineforHost("hosta").getPort());
		assertEquals("anne", AppConfig.getMachineforHost("hosta").getUser());
		assertEquals("carl", AppConfig.getFTPforHost("ftp.local").getUser());
		assertEquals("s\"e&c<r>t", AppConfig.getFTPforHost("ftp.local").getPassword());
		assertArrayEquals(new String[] { "proxy.local", "8080", "d&ra", "p@ss" }, AppConfig.getProxyParms());
		assertEquals("http://site/?a=1&b=<2>", AppConfig.getProperty("WebPath", ""));
		assertEquals(new Color(1, 2, 3), AppConfig.getColor("foreground", Color.BLACK));
		assertEquals("Monospaced", AppConfig.getProperty("fontName", ""));
		assertEquals("14", AppConfig.getProperty("fontSize", ""));
		assertEquals("0", AppConfig.getProperty("connecttype", ""));

		// an older file: an empty path and missing settings keep their defaults, the rest is read
		Files.writeString(Paths.get(AppConfig.getPath(), "older.xml"), "<GalreNo><imagePath></imagePath>"
				+ "<colors><foreground>4,5,6</foreground></colors><WebPath>http://older/</WebPath></GalreNo>");
		AppConfig.readConfig(new String[] { "older.xml" });
		assertEquals("http://older/", AppConfig.getProperty("WebPath", ""));
		assertEquals(new Color(4, 5, 6), AppConfig.getColor("foreground", Color.BLACK));
	}
}
