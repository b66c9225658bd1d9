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
		AppConfig.addMachine("hosta", "anne", "2300", false);
		AppConfig.addMachine("hostb", "bob", null, true);
		AppConfig.addFTPSite("ftp.local", "carl", "secret");
		AppConfig.updateProxy("proxy.local~8080~dora~p@ss");
		AppConfig.setColor("foreground", new Color(1, 2, 3));
		AppConfig.setProperty("fontName", "Monospaced");
		AppConfig.setProperty("fontSize", "14");
		AppConfig.setProperty("connecttype", "0");
		AppConfig.writeConfig();
		String xml = new String(Files.readAllBytes(Paths.get(AppConfig.getPath(), "roundtrip.xml")), "ISO-8859-1");
		assertTrue(xml.contains("<proxyPass>cEBzcw==</proxyPass>"));
		assertTrue(xml.endsWith("</GalreNo>"));

		AppConfig.readConfig(new String[] { "roundtrip.xml" });
		assertEquals("HOSTB", AppConfig.getHosts().get(0));
		assertEquals("HOSTA", AppConfig.getHosts().get(1));
		assertTrue(AppConfig.getMachineforHost("hostb").getAutoLogin());
		assertEquals(2300, AppConfig.getMachineforHost("hosta").getPort());
		assertEquals("anne", AppConfig.getMachineforHost("hosta").getUser());
		assertEquals("carl", AppConfig.getFTPforHost("ftp.local").getUser());
		assertArrayEquals(new String[] { "proxy.local", "8080", "dora", "p@ss" }, AppConfig.getProxyParms());
		assertEquals(new Color(1, 2, 3), AppConfig.getColor("foreground", Color.BLACK));
		assertEquals("Monospaced", AppConfig.getProperty("fontName", ""));
		assertEquals("14", AppConfig.getProperty("fontSize", ""));
		assertEquals("0", AppConfig.getProperty("connecttype", ""));
	}
}
