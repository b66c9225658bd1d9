// Stand-in for the commercial spreadsheet library com.aspose.cells, which no registry here serves:
// only the members that the product calls, handing on to Apache POI.
// The licence check always refuses: no key is valid, and the workbook still works unlicensed.
package com.aspose.cells;

import java.io.InputStream;

public class License {

	public static boolean isLicenseSet() {
		return false;
	}

	public void setLicense(InputStream licenseStream) throws Exception {
		throw new Exception("The licence is not valid");
	}
}
