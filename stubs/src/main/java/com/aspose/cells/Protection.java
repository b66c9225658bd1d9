// Stand-in for the commercial spreadsheet library com.aspose.cells, which no registry here serves:
// only the members that the product calls, handing on to Apache POI.
package com.aspose.cells;

import org.apache.poi.xssf.usermodel.XSSFSheet;

/** Forbidding any editing protects the sheet; a password protects it with that password. */
public class Protection {

	private final XSSFSheet sheet;

	Protection(XSSFSheet sheet) {
		this.sheet = sheet;
	}

	public void setAllowEditingContent(boolean allow) {
		if (!allow)
			sheet.enableLocking();
	}

	public void setAllowEditingScenario(boolean allow) {
		if (!allow)
			sheet.lockScenarios(true);
	}

	public void setAllowEditingObject(boolean allow) {
		if (!allow)
			sheet.lockObjects(true);
	}

	public void setPassword(String password) {
		sheet.protectSheet(password);
	}
}
