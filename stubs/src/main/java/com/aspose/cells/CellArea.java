// Stand-in for the commercial spreadsheet library com.aspose.cells, which no registry here serves:
// only the members that the product calls, handing on to Apache POI.
package com.aspose.cells;

/** A zero-based block of cells, both ends included. */
public class CellArea {
	public int StartRow;
	public int StartColumn;
	public int EndRow;
	public int EndColumn;
}
