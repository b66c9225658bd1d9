// Stand-in for the commercial spreadsheet library com.aspose.cells, which no registry here serves:
// only the members that the product calls, handing on to Apache POI.
package com.aspose.cells;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.usermodel.IgnoredErrorType;

/** Error checks turned off over ranges; check type 4 is "number stored as text". */
public class ErrorCheckOption {

	public static final int NUMBER_STORED_AS_TEXT = 4;

	private final Worksheet sheet;
	private final List<IgnoredErrorType> ignored = new ArrayList<IgnoredErrorType>();

	ErrorCheckOption(Worksheet sheet) {
		this.sheet = sheet;
	}

	public void setErrorCheck(int type, boolean check) {
		if (type == NUMBER_STORED_AS_TEXT && !check)
			ignored.add(IgnoredErrorType.NUMBER_STORED_AS_TEXT);
	}

	/**
	 * Ranges added before setErrorCheck stay checked, unlike in Aspose.Cells.
	 */
	public void addRange(CellArea area) {
		if (!ignored.isEmpty())
			sheet.poi.addIgnoredErrors(new CellRangeAddress(area.StartRow, area.EndRow, area.StartColumn,
					area.EndColumn), ignored.toArray(new IgnoredErrorType[0]));
	}
}
