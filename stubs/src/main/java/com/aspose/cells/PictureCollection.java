// Stand-in for the commercial spreadsheet library com.aspose.cells, which no registry here serves:
// only the members that the product calls, handing on to Apache POI.
package com.aspose.cells;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;

public class PictureCollection {

	private final XSSFSheet sheet;

	PictureCollection(XSSFSheet sheet) {
		this.sheet = sheet;
	}

	/** Places a PNG image file at its own size with its top left corner in the zero-based cell. */
	public int add(int row, int column, String fileName) throws Exception {
		Workbook workbook = sheet.getWorkbook();
		// Stores every file as PNG; Aspose.Cells detects the image format.
		int index = workbook.addPicture(Files.readAllBytes(Paths.get(fileName)), Workbook.PICTURE_TYPE_PNG);
		Drawing<?> drawing = sheet.createDrawingPatriarch();
		ClientAnchor anchor = workbook.getCreationHelper().createClientAnchor();
		anchor.setRow1(row);
		anchor.setCol1(column);
		drawing.createPicture(anchor, index).resize();
		return index;
	}
}
