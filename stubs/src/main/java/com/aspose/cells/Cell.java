// Stand-in for the commercial spreadsheet library com.aspose.cells, which no registry here serves:
// only the members that the product calls, handing on to Apache POI.
package com.aspose.cells;

public class Cell {

	private final org.apache.poi.ss.usermodel.Cell poi;

	Cell(org.apache.poi.ss.usermodel.Cell poi) {
		this.poi = poi;
	}

	public void putValue(String value) {
		poi.setCellValue(value);
	}

	public void putValue(double value) {
		poi.setCellValue(value);
	}

	/** With isConverted, text that reads as a number is stored as that number. */
	public void putValue(String value, boolean isConverted, boolean setStyle) {
		if (isConverted) {
			try {
				poi.setCellValue(Double.parseDouble(value.trim()));
				return;
			} catch (NumberFormatException notNumber) {
			}
		}
		poi.setCellValue(value);
	}

	public void setStyle(Style style) {
		poi.setCellStyle(style.toPoi());
	}
}
