// Stand-in for the commercial spreadsheet library com.aspose.cells, which no registry here serves:
// only the members that the product calls, handing on to Apache POI.
package com.aspose.cells;

import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;

public class Style {

	private final Workbook workbook;
	private final Font font = new Font();
	private String custom;
	private int number = -1;
	private int horizontalAlignment = -1;
	private boolean locked = true;

	Style(Workbook workbook) {
		this.workbook = workbook;
	}

	public Font getFont() {
		return font;
	}

	/** Alignment codes: 1 centre, 7 left, 8 right. */
	public void setHorizontalAlignment(int alignment) {
		horizontalAlignment = alignment;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	/** A custom number format such as "#,##0.00". */
	public void setCustom(String format, boolean builtinPreference) {
		custom = format;
	}

	/** A built-in number format by its index, such as 4 for "#,##0.00" or 49 for text. */
	public void setNumber(int number) {
		this.number = number;
	}

	XSSFCellStyle toPoi() {
		XSSFCellStyle style = workbook.poi.createCellStyle();
		if (custom != null)
			style.setDataFormat(workbook.poi.createDataFormat().getFormat(custom));
		else if (number >= 0)
			style.setDataFormat((short) number);
		if (horizontalAlignment == 1)
			style.setAlignment(HorizontalAlignment.CENTER);
		else if (horizontalAlignment == 7)
			style.setAlignment(HorizontalAlignment.LEFT);
		else if (horizontalAlignment == 8)
			style.setAlignment(HorizontalAlignment.RIGHT);
		style.setLocked(locked);
		if (font.bold) {
			XSSFFont bold = workbook.poi.createFont();
			bold.setBold(true);
			style.setFont(bold);
		}
		return style;
	}
}
