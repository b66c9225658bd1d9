/*
 * Builds a workbook from a record string and keeps a static registry of progress listeners.
 * generate creates a new GENEXCEL_ASPOSE for each call. oldGenerate runs GENEXCEL_POI through a
 * fixed series of static steps. The Utilities fire methods notify the listeners registered here.
 */
package SOLDATIA.GENEXCEL;

import SOLDATIA.events.progressEventListener;

import javax.swing.event.EventListenerList;

public class GENEXCEL {
	
	/**
	 * This list is static and shared, so a listener stays registered across every build until it
	 * is removed.
	 */
	public static EventListenerList listenerList = new EventListenerList();

    public static void addListener(progressEventListener listener) {
        listenerList.add(progressEventListener.class, listener);
    }

    public static void removeListener(progressEventListener listener) {
        listenerList.remove(progressEventListener.class, listener);
    }
    
	public static String generate(String appPath, String record) throws Exception {
		
		GENEXCEL_ASPOSE aspose = new GENEXCEL_ASPOSE();
		
		return aspose.generate(appPath, record);
		
	}
	
	public static String oldGenerate(String appPath, String processString) throws Exception {
		
		String type = "POI";
		
		String fileName = null;
		
		// type is always "POI", so this branch always runs; the steps run in build order, and
		// finalizeBuild supplies the returned name.
		if (!type.equals("JXL")) {
			GENEXCEL_POI.prepareBuild(null, null, processString);
		    GENEXCEL_POI.createWorksheets();
		    GENEXCEL_POI.createColumns();
		    GENEXCEL_POI.createRows();
		    GENEXCEL_POI.createMergeRegions();
		    GENEXCEL_POI.manageInserts();
		    GENEXCEL_POI.populateData();
		    GENEXCEL_POI.autoFit();
			fileName = GENEXCEL_POI.finalizeBuild();		
			GENEXCEL_POI.viewExcel();
		}

		return fileName;
		
	}
	
}
