// Stand-in for the commercial spreadsheet library com.aspose.cells, which no registry here serves:
// only the members that the product calls, handing on to Apache POI.
package com.aspose.cells;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class Workbook {

	/** The only save format written: Office Open XML (.xlsx). */
	public static final int XLSX = 6;

	final XSSFWorkbook poi;
	private final WorksheetCollection worksheets;

	/** A new workbook with one empty sheet. */
	public Workbook() {
		poi = new XSSFWorkbook();
		poi.createSheet("Sheet1");
		worksheets = new WorksheetCollection(this);
	}

	/** Opens an .xlsx file, such as a template. */
	public Workbook(String fileName) throws Exception {
		try (InputStream in = new FileInputStream(fileName)) {
			poi = new XSSFWorkbook(in);
		}
		worksheets = new WorksheetCollection(this);
	}

	public WorksheetCollection getWorksheets() {
		return worksheets;
	}

	public Style createStyle() {
		return new Style(this);
	}

	public void save(String fileName, int saveFormat) throws Exception {
		if (saveFormat != XLSX)
			throw new IllegalArgumentException("Only format " + XLSX + " (xlsx) is written");
		try (OutputStream out = new FileOutputStream(fileName)) {
			poi.write(out);
		}
	}
}
