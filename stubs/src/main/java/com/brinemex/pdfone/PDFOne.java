// Stand-in for the commercial PDF viewer library com.brinemex.pdfone, which no registry here serves:
// only the members that the product calls, rendering pages with Apache PDFBox.
// The activation always refuses: no key is valid, and the viewer still works unlicensed.
package com.brinemex.pdfone;

public class PDFOne {

	public static boolean activate(String licenseKey, String activationKey) {
		System.err.println("PDF viewer not activated: running unlicensed");
		return false;
	}
}
