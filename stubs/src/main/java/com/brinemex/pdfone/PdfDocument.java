// Stand-in for the commercial PDF viewer library com.brinemex.pdfone, which no registry here serves:
// only the members that the product calls, rendering pages with Apache PDFBox.
package com.brinemex.pdfone;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

public class PdfDocument {

	final PDDocument document;

	/** Reads the document; a file that is no PDF is an error. */
	public PdfDocument(PdfReader reader) throws PdfException {
		try {
			document = Loader.loadPDF(reader.file);
		} catch (Exception exc) {
			throw new PdfException("Not a PDF document: " + exc.getMessage());
		}
	}

	public int getPageCount() {
		return document.getNumberOfPages();
	}
}
