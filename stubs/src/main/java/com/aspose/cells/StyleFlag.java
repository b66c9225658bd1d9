// Stand-in for the commercial spreadsheet library com.aspose.cells, which no registry here serves:
// only the members that the product calls, handing on to Apache POI.
package com.aspose.cells;

/** Which parts of a style a column takes; this stand-in applies the whole style. */
public class StyleFlag {

	public void setNumberFormat(boolean value) {
	}

	public void setHorizontalAlignment(boolean value) {
	}
}
