// Stand-in for a printer: registers the folder printer with javax.print (see FolderPrintService).
package stubs.print;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.AttributeSet;

/**
 * Offers one shared folder printer as every service and the default, with no multi-document
 * services.
 */
public class FolderPrintServiceLookup extends PrintServiceLookup {

	private static final PrintService PRINTER = new FolderPrintService();

	public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
		return flavor == null || PRINTER.isDocFlavorSupported(flavor) ? new PrintService[] { PRINTER } : new PrintService[0];
	}

	public PrintService[] getPrintServices() {
		return new PrintService[] { PRINTER };
	}

	public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
		return new MultiDocPrintService[0];
	}

	public PrintService getDefaultPrintService() {
		return PRINTER;
	}
}
