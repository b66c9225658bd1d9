/*
 * Describes groups of library files to be copied out of the installer's class path into
 * directories on disk, and provides static helpers for the surrounding Unix installation steps.
 * Each instance holds one group: a description, file names, a target directory and the class-path
 * prefix the files are read from. GetSharedObjects builds the fixed list of groups under one
 * resource directory, and InstallFiles copies one group through WriteResource while reporting
 * progress to an IConsoleOutput. The static helpers check the Java version, query the host through
 * shell commands, write a start script and a desktop shortcut, and install a bundled Mozilla,
 * running external commands through RunProcess.
 */
package base;

import org.apache.commons.io.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;

public class InstallObject {

	public String description;
	/**
	 * Holds file names only; each is joined to installPath for the target, and its plain name is
	 * appended to jarPath for the resource.
	 */
	public ArrayList<String> installFiles;
	public String installPath;
	/**
	 * Class-path prefix that must end with a slash, because InstallFiles appends the file name
	 * directly to it.
	 */
	public String jarPath;

	/**
	 * Platform path separator, used to join every target path built in this class.
	 */
	public static String sep = System.getProperty("file.separator");

	public static String JAVA_HOME = System.getProperty("java.home") + sep + "lib" + sep + "i386";

	/**
	 * Charset used to encode the desktop entry file written by CreateDesktopShortcut.
	 */
	public static final String SERVER_ENCODING = "ISO-8859-1";
	
	/**
	 * Creates the directory with any missing parents when it is absent, and returns it either way;
	 * if creation fails, the returned path still does not exist and the first file write in
	 * InstallFiles fails instead.
	 */
	public File CheckInstallPath() {
		File file = new File(this.installPath);
		if (!file.exists())
			file.mkdirs();
		return file;
	}

	/**
	 * Reduces java.version to its major number: old-style "1.8.0_201" keeps the single character
	 * at index 2, giving 8; "11.0.2" keeps the text before the first dot, giving 11; and "17",
	 * with no dot, is parsed whole.
	 */
	public static int getJavaVersion() {
		String version = System.getProperty("java.version");
		if (version.startsWith("1.")) {
			version = version.substring(2, 3);
		} else {
			int dot = version.indexOf(".");
			if (dot != -1) {
				version = version.substring(0, dot);
			}
		}
		return Integer.parseInt(version);
	}

	/**
	 * Checks that the Java version is 1.6 or later.
	 * 
	 * @throws Exception
	 *             Exception if the Java version does not meet the requirements.
	 */
	public static void CheckJava() throws Exception {
		// A major version of 5 or lower stops setup with an exception carrying the user-facing
		// message.
		int version = getJavaVersion();
		if (version < 6) {
			throw new Exception("Setup needs Java Runtime 1.6 or later to run. Setup will now exit.");
		}

	}

	/**
	 * Installs the listed files to the install path. Each file is copied from
	 * the bundled resources under jarPath.
	 * <p>Calls WriteResource for copying the internal files.
	 * 
	 * @throws Exception
	 */
	public void InstallFiles(IConsoleOutput console) throws Exception {
		// The target directory is created before any file is written, so every copy below lands in
		// an existing directory.
		File installPath = this.CheckInstallPath();
		File file;
		
		console.DisplayOutput("Verifying Destination Path " + installPath.getPath() + "...");
		for (int i = 0; i < installFiles.size(); i++) {
			console.DisplayOutput("Installing File " + installFiles.get(i) + "...");
			file = new File(installPath.getPath() + sep + installFiles.get(i));
			// The resource name uses only the file's plain name, so for the Excel group "jxl.jar"
			// is read from "install_files/resources/excel/jxl.jar" and written to
			// installPath/jxl.jar.
			WriteResource(this.jarPath + file.getName(), file);
		}
	}

	/**
	 * Writes the starter shell script for initializing the application.
	 * 
	 * @return File Shell script to be used to initialize application.
	 */
	public static File CreateStartScript(String javaPath, String homePath, String jarName) throws Exception {
		FileOutputStream fos;
		File start = new File(homePath + sep + "start");
		try {
			fos = new FileOutputStream(start);
			// The script is two lines: a cd into homePath, then the java launch, with the script's
			// first argument passed on as $1.
			String write = "";
			write = write + "cd " + homePath + "\n";

			// jarName is appended to homePath with no separator, so one of them must supply it:
			// homePath "/opt/app" with jarName "/app.jar" runs "/opt/app/app.jar".
			write = write + javaPath + " -jar " + homePath + jarName + " $1";
			// Encoded with the platform default charset; the file is not made executable here.
			fos.write(write.getBytes());
			fos.close();
		} catch (Exception e) {
			// a script that could not be written is reported to the caller
			throw e;
		}
		return start;
	}

	/**
	 * Frames the message and the full stack trace of e between dashed lines with CRLF line ends;
	 * any failure while formatting yields a fixed fallback text instead.
	 */
	public static String StackTrace2String(String preString, Exception e) {
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			return "------\r\n" + preString + "\r\n" + sw.toString() + "------\r\n";
		} catch (Exception e2) {
			return "bad stack2string";
		}
	}

	/**
	 * Lists the user names of /etc/passwd entries whose line contains /home, taking the first
	 * colon-separated field of each line.
	 */
	public static String[] GetUserNames() throws Exception {
		String[] usernames = null;
		Runtime rt = Runtime.getRuntime();

		// executes unix command
		Process proc = rt.exec("grep /home /etc/passwd");

		// output from grep command
		InputStream stdout = proc.getInputStream();
		InputStreamReader isr = new InputStreamReader(stdout);
		BufferedReader br = new BufferedReader(isr);

		InputStream stderr = proc.getErrorStream();
		InputStreamReader isr1 = new InputStreamReader(stderr);
		BufferedReader br1 = new BufferedReader(isr1);

		String line = null;
		String names = "";
		String temp[] = null;
		// read any output

		while ((line = br.readLine()) != null) {
			temp = line.split(":");
			names = names + temp[0] + ":";
		}

		// read any errors
		while ((line = br1.readLine()) != null) {
			System.out.println("Error: " + line);
		}

		// Names are collected as "a:b:"; the split drops the trailing empty field, giving [a, b],
		// while no matching lines give an array holding one empty string.
		usernames = names.split(":");

		proc.waitFor();

		return usernames;
	}

	/**
	 * Returns the last line printed by "which java", or an empty string when it prints nothing;
	 * the error output of the command is not read.
	 */
	public static String GetJavaPath() throws Exception {
		String javap = "";
		Runtime rt = Runtime.getRuntime();

		// executes unix command
		Process proc = rt.exec("which java");

		// output from which command
		InputStream stdout = proc.getInputStream();
		InputStreamReader isr = new InputStreamReader(stdout);
		BufferedReader br = new BufferedReader(isr);

		String line = null;
		// read any output; the last line is kept
		while ((line = br.readLine()) != null) {
			javap = line;
		}

		proc.waitFor();

		return javap;
	}

	/**
	 * Checks for Presence of Mozilla, Installs appropriate files and creates
	 * symbolic links per requirements.
	 * 
	 * @throws Exception
	 */
	public static void RunMozillaSetup(IConsoleOutput console) throws Exception {
		File mzla;
		File clibrary = null;
		File zipFile = null;

		// Setup stops early if either /usr/local/mozilla or /usr/lib/mozilla exists. Otherwise the
		// steps below must run in order, since the link needs the library written first, and the
		// installer must be unzipped and made executable before it runs.
		console.DisplayOutput("Checking for mozilla....");
		mzla = new File("/usr/local/mozilla");
		if (mzla.exists()) {
			console.DisplayOutput("Mozilla already Installed - Continuing...");
			return;
		}

		mzla = new File("/usr/lib/mozilla");
		if (mzla.exists()) {
			console.DisplayOutput("Mozilla already Installed - Continuing...");
			return;
		}

		console.DisplayOutput("Unzipping Mozilla Installation...");

		// The archive is extracted into the current working directory, which is also where the
		// installer and the final link end up.
		zipFile = new File(System.getProperty("user.dir") + sep + "mozilla-installer.zip");
		WriteResource("mozilla/mozilla-installer.zip", zipFile);

		// Writing into /usr/lib needs write access there; a failure throws from WriteResource, and
		// the remaining steps are skipped.
		clibrary = new File("/usr/lib/libstdc++.so.5.0.6");
		WriteResource("mozilla/libstdc++.so.5.0.6", clibrary);

		// The link is created inside /usr/lib, where the loader looks for it.
		RunProcess("ln -s /usr/lib/libstdc++.so.5.0.6 /usr/lib/libstdc++.so.5.0");
		Unzip.unzipFile(zipFile.getAbsolutePath(), System.getProperty("user.dir") + sep);

		RunProcess("chmod -R 755 " + System.getProperty("user.dir") + sep + "mozilla-installer");

		// The archive and the extracted installer directory are only marked for removal when the
		// JVM exits; they are not deleted now.
		zipFile.deleteOnExit();

		console.DisplayOutput("Installing Mozilla - Please wait....");
		RunProcess(System.getProperty("user.dir") + sep + "mozilla-installer" + sep + "mozilla-installer");
		// Because the link name is relative, the mozilla link is created in the working directory
		// inherited from this JVM, pointing at the installed binary.
		RunProcess("ln -s /usr/local/mozilla/mozilla mozilla");

		new File(System.getProperty("user.dir") + sep + "mozilla-installer").deleteOnExit();
	}

	/**
	 * Copies a resource from the class path to the given output file.
	 * 
	 * @param resource
	 *            Class path location of the resource, including the filename.
	 * @param outputFile
	 *            File
	 * @throws Exception
	 */
	public static void WriteResource(String resource, File outputFile) throws Exception {
		FileOutputStream fos = null;
		InputStream copyFrom = null;
		try {
			// The output file is opened first, so it is created or truncated even when the
			// resource cannot be read; the finally block closes whichever streams were opened.
			fos = new FileOutputStream(outputFile);
			// The resource is looked up from the class path root through this class's loader, so
			// its name carries no leading slash.
			copyFrom = InstallObject.class.getClassLoader().getResourceAsStream(resource);

			IOUtils.copy(copyFrom, fos);
		} finally {
			if (fos != null) {
				fos.close();
			}
			if (copyFrom != null) {
				copyFrom.close();
			}
		}
	}

	/**
	 * Runs the given command as a process on the host system. The output
	 * and error streams of the process are printed to standard output between
	 * &lt;OUTPUT&gt; tags, followed by the exit value of the process.
	 * 
	 * @param cmdString
	 *            Desired command to run on process.
	 * @throws Exception
	 */
	public static void RunProcess(String cmdString) throws Exception {
		// executes unix command, split at white space as Runtime.exec splits it
		Process proc = new ProcessBuilder(cmdString.trim().split("\\s+")).redirectErrorStream(true).start();

		// output and error output from the command
		InputStream stdout = proc.getInputStream();
		// Arguments come from splitting at white space with no quoting, so a path containing a
		// space, such as a Desktop file named "My App.desktop", reaches the command as two
		// arguments.
		InputStreamReader isr = new InputStreamReader(stdout);
		BufferedReader br = new BufferedReader(isr);

		String line = null;
		// read any output

		System.out.println("<OUTPUT>");
		// stdout and stderr are drained together, so neither pipe fills and blocks the command.
		while ((line = br.readLine()) != null) {
			System.out.println(line);
		}
		System.out.println("</OUTPUT>");

		// show exit value
		int exitVal = proc.waitFor();
		// A nonzero exit value is only printed, never thrown, so callers such as RunMozillaSetup
		// continue after a failed command.
		System.out.println("Process exitValue: " + exitVal);
	}

	/**
	 * Creates a desktop launcher in userhome/Desktop, creating that folder if needed, and opens
	 * its permissions with chmod 777. Exactly one of the two OS branches below runs, so shortcut
	 * is set before the final step.
	 */
	public static void CreateDesktopShortcut(String comment, String exec, String iconPath, String name, String appPath,
			String userhome) throws Exception {
		File desktop = new File(userhome + sep + "Desktop");

		if (!desktop.exists()) {
			desktop.mkdirs();
		}

		File shortcut = null;
		// On any OS whose name does not start with "mac", a .desktop entry named after name is
		// written, with its lines joined by the platform line separator.
		if (!System.getProperty("os.name").toLowerCase().startsWith("mac")) {
			shortcut = new File(userhome + sep + "Desktop" + sep + name + ".desktop");

			String lnsep = System.getProperty("line.separator");

			String output = "";
			output = output + "[Desktop Entry]";
			output = output + lnsep + "Comment=" + comment;
			output = output + lnsep + "Comment[en_US]=" + comment;
			output = output + lnsep + "Encoding=UTF-8";
			output = output + lnsep + "Exec=" + exec;
			output = output + lnsep + "GenericName=Unique";
			output = output + lnsep + "GenericName[en_US]=Unique";
			output = output + lnsep + "Icon=" + iconPath;
			output = output + lnsep + "MimeType=";
			output = output + lnsep + "Name=" + name;
			output = output + lnsep + "Name[en_US]=" + name;
			output = output + lnsep + "Path=" + appPath;
			output = output + lnsep + "StartupNotify=true";
			output = output + lnsep + "Terminal=false";
			output = output + lnsep + "TerminalOptions=";
			output = output + lnsep + "Type=Application";
			output = output + lnsep + "X-DCOP-ServiceType=";
			output = output + lnsep + "X-KDE-SubstituteUID=false";
			output = output + lnsep + "X-KDE-Username=";

			FileOutputStream stream = new FileOutputStream(shortcut);
			stream.write(output.getBytes(SERVER_ENCODING));
			stream.close();
		}

		// On macOS the shortcut is a symbolic link named name that points at the absolute appPath,
		// and a nonzero exit from ln throws with the exit code.
		if (System.getProperty("os.name").toLowerCase().startsWith("mac")) {
			shortcut = new File(userhome + sep + "Desktop" + sep + name);

			String cmd[] = new String[4];

			cmd[0] = "ln";
			cmd[1] = "-s";
			cmd[2] = new File(appPath).getAbsolutePath();
			cmd[3] = shortcut.getAbsolutePath();

			int exitCode = Runtime.getRuntime().exec(cmd).waitFor();
			if (exitCode != 0) {
				throw new Exception("Unable to create shortcut error with exit code " + exitCode);
			}
		}

		if (shortcut != null) {
			RunProcess("chmod 777 " + shortcut.getAbsolutePath());
		}
	}

	/**
	 * Builds the eight fixed groups of jars to install: the first goes directly into resourcePath,
	 * and each of the rest goes into a subdirectory named like the last segment of its jarPath.
	 * Nothing is copied until InstallFiles is called on each group.
	 */
	public static ArrayList<InstallObject> GetSharedObjects(String resourcePath) {
		ArrayList<InstallObject> returnList = new ArrayList<InstallObject>();
		InstallObject installObject;

		installObject = new InstallObject();
		installObject.description = "Resource Objects";
		installObject.installPath = resourcePath;
		installObject.jarPath = "install_files/resources/";

		installObject.installFiles = new ArrayList<String>();
		Collections.addAll(installObject.installFiles, new String[] { 
				"NORDEREX.jar", 
				"GalreNoComp.jar", 
				"sharedlibs.jar", 
				"imageServer.jar" });
		
		returnList.add(installObject);

		installObject = new InstallObject();
		installObject.description = "Excel Objects";
		installObject.installPath = resourcePath + InstallObject.sep + "excel";
		installObject.jarPath = "install_files/resources/excel/";

		installObject.installFiles = new ArrayList<String>();
		Collections.addAll(installObject.installFiles, new String[] { 
				"SOLDATIA.jar",
				"jxl.jar", 
				"FontBox-0.1.0.jar", 
				"PDFBox-0.7.3.jar", 
				"bcmail-jdk14-132.jar", 
				"bcprov-jdk14-132.jar", 
				"junit.jar", 
				"lucene-core-2.0.0.jar" });
		
		returnList.add(installObject);

		installObject = new InstallObject();
		installObject.description = "JDIC Objects";
		installObject.installPath = resourcePath + InstallObject.sep + "JDIC";
		installObject.jarPath = "install_files/resources/JDIC/";

		installObject.installFiles = new ArrayList<String>();
		Collections.addAll(installObject.installFiles, new String[] {
				"jdic.jar", "jdic_native.jar", "jdic_stub.jar" });
		
		returnList.add(installObject);

		installObject = new InstallObject();
		installObject.description = "UI Files";
		installObject.installPath = resourcePath + InstallObject.sep + "UI";
		installObject.jarPath = "install_files/resources/UI/";

		installObject.installFiles = new ArrayList<String>();
		// A name repeated in a list, as jide-common.jar is here, is copied each time it appears,
		// overwriting the same target file.
		Collections.addAll(installObject.installFiles, new String[] { 
				"2dviewer.jar",
				"forms-1.1.0.jar", 
				"jdom.jar", 
				"jide-action.jar", 
				"jide-beaninfo.jar",
				"jide-common.jar", 
				"jide-common.jar", 
				"jide-components.jar", 
				"jide-dashboard.jar",
				"jide-designer.jar", 
				"jide-dialogs.jar", 
				"jide-dock.jar", 
				"jide-editor.jar",
				"jide-grids.jar", 
				"jide-pivot.jar", 
				"jide-properties.jar", 
				"jide-rss.jar",
				"jide-shortcut.jar", 
				"swingx.jar", 
				"TableLayout.jar", 
				"velocity-dep-1.4.jar",
				"xerces.jar" });

		returnList.add(installObject);

		installObject = new InstallObject();
		installObject.description = "System Resources";
		installObject.installPath = resourcePath + InstallObject.sep + "system";
		installObject.jarPath = "install_files/resources/system/";

		installObject.installFiles = new ArrayList<String>();
		Collections.addAll(installObject.installFiles, new String[] {
				"RXTXcomm.jar", 
				"commons-logging-1.1.jar",
				"registry.jar", 
				"xerces.jar", 
				"commons-httpclient.jar",
				"commons-httpcore.jar", 
				"commons-io.jar", 
				"commons-net.jar", 
				"Piccolo.jar",
				"commons-codec.jar", 
				"commons-csv.jar", 
				"commons-email.jar", 
				"commons-compress.jar",
				"commons-exec.jar" });
		
		returnList.add(installObject);

		installObject = new InstallObject();
		installObject.description = "Word Export Files";
		installObject.installPath = resourcePath + InstallObject.sep + "word";
		installObject.jarPath = "install_files/resources/word/";

		installObject.installFiles = new ArrayList<String>();
		Collections.addAll(installObject.installFiles, new String[] {
				"iText-2.1.7.jar",
				"iText-rtf-2.1.7.jar" });
		
		returnList.add(installObject);

		installObject = new InstallObject();
		installObject.description = "PDF Export Files";
		installObject.installPath = resourcePath + InstallObject.sep + "printing";
		installObject.jarPath = "install_files/resources/printing/";

		installObject.installFiles = new ArrayList<String>();
		Collections.addAll(installObject.installFiles, new String[] { "PDFOne.jar" });

		returnList.add(installObject);

		installObject = new InstallObject();
		installObject.description = "FTP Files";
		installObject.installPath = resourcePath + InstallObject.sep + "ftp";
		installObject.jarPath = "install_files/resources/ftp/";

		installObject.installFiles = new ArrayList<String>();
		Collections.addAll(installObject.installFiles, new String[] { "javaftpapi.jar" });

		returnList.add(installObject);

		return returnList;
	}
}
