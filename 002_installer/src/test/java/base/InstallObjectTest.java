package base;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The installer's rules: the Java check, the shared file lists, the start script, the shortcut, unzipping. */
public class InstallObjectTest {

	@TempDir
	Path dir;

	static int versionOf(String version) {
		String real = System.getProperty("java.version");
		try {
			System.setProperty("java.version", version);
			return InstallObject.getJavaVersion();
		} finally {
			System.setProperty("java.version", real);
		}
	}

	@Test
	void javaVersionCheck() throws Exception {
		assertEquals(6, versionOf("1.6.0_45"));
		assertEquals(11, versionOf("11.0.2"));
		assertEquals(17, versionOf("17"));
		assertThrows(NumberFormatException.class, () -> versionOf("9-ea"));
		InstallObject.CheckJava();
		String real = System.getProperty("java.version");
		try {
			System.setProperty("java.version", "1.5.0");
			assertThrows(Exception.class, InstallObject::CheckJava);
		} finally {
			System.setProperty("java.version", real);
		}
	}

	@Test
	void everySharedFileIsCarriedUnderItsFolder() {
		for (InstallObject group : InstallObject.GetSharedObjects("/shared")) {
			assertTrue(group.jarPath.endsWith("/"));
			assertTrue(group.installPath.startsWith("/shared"));
			for (String name : group.installFiles)
				assertNotNull(InstallObject.class.getClassLoader().getResource(group.jarPath + name), group.jarPath + name);
		}
		assertEquals(8, InstallObject.GetSharedObjects("/shared").size());
	}

	@Test
	void startScriptAndShortcut() throws Exception {
		File start = InstallObject.CreateStartScript("/usr/bin/java", dir + "/", "GalreNo.jar");
		assertEquals("cd " + dir + "/\n/usr/bin/java -jar " + dir + "/GalreNo.jar $1", Files.readString(start.toPath()));
		InstallObject.CreateDesktopShortcut("Terminal", start.getPath(), "/icons/logo.png", "GalreNo", dir.toString(), dir.toString());
		File shortcut = dir.resolve("Desktop/GalreNo.desktop").toFile();
		String text = Files.readString(shortcut.toPath());
		assertTrue(text.startsWith("[Desktop Entry]\nComment=Terminal\n"), text);
		assertTrue(text.contains("\nExec=" + start.getPath() + "\nGenericName=Unique\n"));
		assertTrue(text.contains("\nIcon=/icons/logo.png\n"));
		assertTrue(text.contains("\nPath=" + dir + "\n"));
		assertTrue(shortcut.canExecute());
	}

	@Test
	void unzipKeepsFoldersAndContent() throws Exception {
		File zip = dir.resolve("setup.zip").toFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("setup/"));
			out.putNextEntry(new ZipEntry("setup/bin/run"));
			out.write("#!/bin/sh\n".getBytes());
			out.putNextEntry(new ZipEntry("readme.txt"));
			out.write("hello".getBytes());
		}
		Unzip.unzipFile(zip.getPath(), dir.resolve("out").toString() + File.separator);
		assertEquals("#!/bin/sh\n", Files.readString(dir.resolve("out/setup/bin/run")));
		assertEquals("hello", Files.readString(dir.resolve("out/readme.txt")));
	}
}
