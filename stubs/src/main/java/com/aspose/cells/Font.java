// Stand-in for the commercial spreadsheet library com.aspose.cells, which no registry here serves:
// only the members that the product calls, handing on to Apache POI.
package com.aspose.cells;

public class Font {

	boolean bold;

	public void setBold(boolean bold) {
		this.bold = bold;
	}
}
