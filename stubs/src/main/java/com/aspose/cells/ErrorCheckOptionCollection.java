// Stand-in for the commercial spreadsheet library com.aspose.cells, which no registry here serves:
// only the members that the product calls, handing on to Apache POI.
package com.aspose.cells;

import java.util.ArrayList;
import java.util.List;

public class ErrorCheckOptionCollection {

	private final Worksheet sheet;
	private final List<ErrorCheckOption> options = new ArrayList<ErrorCheckOption>();

	ErrorCheckOptionCollection(Worksheet sheet) {
		this.sheet = sheet;
	}

	public int add() {
		options.add(new ErrorCheckOption(sheet));
		return options.size() - 1;
	}

	public ErrorCheckOption get(int index) {
		return options.get(index);
	}
}
