// Stand-in for the commercial PDF viewer library com.brinemex.pdfone, which no registry here serves:
// only the members that the product calls, rendering pages with Apache PDFBox.
package com.brinemex.pdfone;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PdfReader {

	final File file;

	private PdfReader(File file) {
		this.file = file;
	}

	/** A reader of the file; a missing file is an error. */
	public static PdfReader fileReader(String path) throws IOException {
		File file = new File(path);
		if (!file.isFile())
			throw new FileNotFoundException("Cannot find " + path);
		return new PdfReader(file);
	}
}
