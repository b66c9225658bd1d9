// Stand-in for the commercial spreadsheet library com.aspose.cells, which no registry here serves:
// only the members that the product calls, handing on to Apache POI.
package com.aspose.cells;

import org.apache.poi.xssf.usermodel.XSSFSheet;

public class HorizontalPageBreakCollection {

	private final XSSFSheet sheet;

	HorizontalPageBreakCollection(XSSFSheet sheet) {
		this.sheet = sheet;
	}

	/** A page break below the zero-based row. */
	public void add(int row) {
		sheet.setRowBreak(row);
	}
}
