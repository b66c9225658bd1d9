/*
 * Tests how InstallObject reads the java.version property, its minimum-Java check, that running a
 * command with much output returns, and that each shared file group names existing classpath
 * resources under the shared folder.
 */
package base;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The installer's rules: the Java check and the shared file lists. */
public class InstallObjectTest {

	/**
	 * Swaps java.version for one call and restores it in finally, so a failed parse leaves no fake
	 * version for later tests.
	 */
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
		// Old 1.x versions count by their second number and newer ones by their first: 1.6.0_45
		// gives 6 and 11.0.2 gives 11.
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
	void aCommandWritingMuchToItsOutputEnds() {
		java.io.PrintStream out = System.out;
		System.setOut(new java.io.PrintStream(java.io.OutputStream.nullOutputStream()));
		try {
			// seq 100000 prints about 589 000 bytes, far more than a pipe buffer holds, so the
			// call can only end if that output is read.
			assertTimeoutPreemptively(java.time.Duration.ofSeconds(30), () -> InstallObject.RunProcess("seq 100000"));
		} finally {
			System.setOut(out);
		}
	}

	@Test
	void everySharedFileIsCarriedUnderItsFolder() {
		for (InstallObject group : InstallObject.GetSharedObjects("/shared")) {
			// The trailing slash lets jarPath plus a file name form the resource path checked
			// below.
			assertTrue(group.jarPath.endsWith("/"));
			assertTrue(group.installPath.startsWith("/shared"));
			for (String name : group.installFiles)
				assertNotNull(InstallObject.class.getClassLoader().getResource(group.jarPath + name), group.jarPath + name);
		}
		assertEquals(8, InstallObject.GetSharedObjects("/shared").size());
	}
}
