// Stand-in for the commercial spreadsheet library com.aspose.cells, which no registry here serves:
// only the members that the product calls, handing on to Apache POI.
package com.aspose.cells;

public class Column {

	private final Worksheet sheet;
	private final int index;

	Column(Worksheet sheet, int index) {
		this.sheet = sheet;
		this.index = index;
	}

	/** Gives the column the style: cells made in it afterwards take it. */
	public void applyStyle(Style style, StyleFlag flag) {
		// The flag is ignored, unlike Aspose.Cells, which applies only the flagged parts.
		sheet.poi.setDefaultColumnStyle(index, style.toPoi());
	}
}
