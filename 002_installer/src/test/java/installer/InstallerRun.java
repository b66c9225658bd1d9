package installer;

/** Test helper: starts the installer with its folders moved to the first two arguments. */
public class InstallerRun {
	public static void main(String[] args) {
		// These are set before main so the install goes into the given folders.
		Main.InstallDir = args[0];
		Main.SharedDir = args[1];
		Main.main(new String[] { args[2] });
	}
}
