// Stand-in for the commercial spreadsheet library com.aspose.cells, which no registry here serves:
// only the members that the product calls, handing on to Apache POI.
package com.aspose.cells;

public class ColumnCollection {

	private final Worksheet sheet;

	ColumnCollection(Worksheet sheet) {
		this.sheet = sheet;
	}

	public Column get(int column) {
		return new Column(sheet, column);
	}
}
