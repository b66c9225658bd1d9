// Stand-in for the commercial spreadsheet library com.aspose.cells, which no registry here serves:
// only the members that the product calls, handing on to Apache POI.
package com.aspose.cells;

import java.util.ArrayList;
import java.util.List;

public class WorksheetCollection {

	private final Workbook workbook;
	private final List<Worksheet> sheets = new ArrayList<Worksheet>();

	WorksheetCollection(Workbook workbook) {
		this.workbook = workbook;
		for (int i = 0; i < workbook.poi.getNumberOfSheets(); i++)
			sheets.add(new Worksheet(workbook, workbook.poi.getSheetAt(i)));
	}

	public Worksheet get(int index) {
		return sheets.get(index);
	}

	/** Adds a sheet at the end and returns its index. */
	public int add() {
		sheets.add(new Worksheet(workbook, workbook.poi.createSheet("Sheet" + (sheets.size() + 1))));
		return sheets.size() - 1;
	}
}
