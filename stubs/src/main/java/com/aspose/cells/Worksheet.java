// Stand-in for the commercial spreadsheet library com.aspose.cells, which no registry here serves:
// only the members that the product calls, handing on to Apache POI.
package com.aspose.cells;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;

public class Worksheet {

	final Workbook workbook;
	final XSSFSheet poi;
	private final Cells cells;
	private final ErrorCheckOptionCollection errorCheckOptions;

	Worksheet(Workbook workbook, XSSFSheet poi) {
		this.workbook = workbook;
		this.poi = poi;
		cells = new Cells(this);
		errorCheckOptions = new ErrorCheckOptionCollection(this);
	}

	public void setName(String name) {
		workbook.poi.setSheetName(workbook.poi.getSheetIndex(poi), name);
	}

	public Cells getCells() {
		return cells;
	}

	public Protection getProtection() {
		return new Protection(poi);
	}

	public ErrorCheckOptionCollection getErrorCheckOptions() {
		return errorCheckOptions;
	}

	/** Fits every used column to its content. */
	public void autoFitColumns() {
		int last = 0;
		for (Row row : poi)
			last = Math.max(last, row.getLastCellNum());
		for (int column = 0; column < last; column++)
			poi.autoSizeColumn(column, true);
	}

	public void autoFitColumn(int column) {
		poi.autoSizeColumn(column, true);
	}

	/** Lets the row take the height of its content. */
	public void autoFitRow(int row) {
		Row r = poi.getRow(row);
		if (r != null)
			r.setHeight((short) -1);
	}

	/** Freezes freezedRows rows and freezedColumns columns; row and column are the first shown below and right of them. */
	public void freezePanes(int row, int column, int freezedRows, int freezedColumns) {
		poi.createFreezePane(freezedColumns, freezedRows, column, row);
	}

	public HorizontalPageBreakCollection getHorizontalPageBreaks() {
		return new HorizontalPageBreakCollection(poi);
	}

	public VerticalPageBreakCollection getVerticalPageBreaks() {
		return new VerticalPageBreakCollection(poi);
	}

	public PictureCollection getPictures() {
		return new PictureCollection(poi);
	}
}
