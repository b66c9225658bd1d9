// Stand-in for the commercial spreadsheet library com.aspose.cells, which no registry here serves:
// only the members that the product calls, handing on to Apache POI.
package com.aspose.cells;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;

public class Cells {

	private final Worksheet sheet;
	private final ColumnCollection columns;

	Cells(Worksheet sheet) {
		this.sheet = sheet;
		columns = new ColumnCollection(sheet);
	}

	/** The cell at a zero-based row and column; a new cell takes its column's style. */
	public Cell get(int row, int column) {
		Row r = sheet.poi.getRow(row);
		if (r == null)
			r = sheet.poi.createRow(row);
		org.apache.poi.ss.usermodel.Cell c = r.getCell(column);
		if (c == null) {
			c = r.createCell(column);
			CellStyle columnStyle = sheet.poi.getColumnStyle(column);
			if (columnStyle != null && columnStyle.getIndex() != 0)
				c.setCellStyle(columnStyle);
		}
		return new Cell(c);
	}

	public void merge(int firstRow, int firstColumn, int totalRows, int totalColumns) {
		sheet.poi.addMergedRegion(new CellRangeAddress(firstRow, firstRow + totalRows - 1, firstColumn,
				firstColumn + totalColumns - 1));
	}

	public ColumnCollection getColumns() {
		return columns;
	}

	/** Width in characters. */
	public void setColumnWidth(int column, double width) {
		sheet.poi.setColumnWidth(column, (int) Math.round(width * 256));
	}

	/** Height in points. */
	public void setRowHeight(int row, double height) {
		Row r = sheet.poi.getRow(row);
		if (r == null)
			r = sheet.poi.createRow(row);
		r.setHeightInPoints((float) height);
	}
}
