// Stand-in for the commercial PDF viewer library com.brinemex.pdfone, which no registry here serves:
// only the members that the product calls, rendering pages with Apache PDFBox.
package com.brinemex.pdfone;

public class PdfException extends Exception {

	public PdfException(String message) {
		super(message);
	}
}
