// Stand-in for the commercial spreadsheet library com.aspose.cells, which no registry here serves:
// only the members that the product calls, handing on to Apache POI.
package com.aspose.cells;

import org.apache.poi.xssf.usermodel.XSSFSheet;

public class VerticalPageBreakCollection {

	private final XSSFSheet sheet;

	VerticalPageBreakCollection(XSSFSheet sheet) {
		this.sheet = sheet;
	}

	/** A page break right of the zero-based column. */
	public void add(int column) {
		sheet.setColumnBreak(column);
	}
}
