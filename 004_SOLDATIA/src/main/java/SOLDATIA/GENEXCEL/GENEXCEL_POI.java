/*
 * Runs one GENEXCEL_ASPOSE build one step at a time, through static calls. prepareBuild must come
 * first, because it creates the build kept in the single static field; each later call forwards to
 * that build, so callers keep the builder's step order. A second prepareBuild replaces a build
 * that is still in progress, and any step called before prepareBuild dereferences a null build.
 */
package SOLDATIA.GENEXCEL;

/**
 * The step-by-step form of the generator that GENEXCEL.oldGenerate drives: each step runs the
 * same step of one GENEXCEL_ASPOSE build.
 */
public class GENEXCEL_POI {

	private static GENEXCEL_ASPOSE build;

	public static void prepareBuild(String appPath, String fileName, String record) throws Exception {
		build = new GENEXCEL_ASPOSE();
		build.prepareBuild(appPath, fileName, record);
	}

	public static void createWorksheets() {
		build.createWorksheets();
	}

	public static void createColumns() {
		build.createColumns();
	}

	public static void createRows() {
		build.createRows();
	}

	public static void createMergeRegions() {
		build.createMergeRegions();
	}

	public static void manageInserts() throws Exception {
		build.manageInserts();
	}

	public static void populateData() {
		build.populateData();
	}

	public static void autoFit() {
		build.autoFit();
	}

	public static String finalizeBuild() throws Exception {
		return build.finalizeBuild();
	}

	public static void viewExcel() throws Exception {
		build.viewExcel();
	}
}
