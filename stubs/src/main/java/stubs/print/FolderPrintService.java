// Stand-in for a printer: a javax.print service that writes each job it gets to a folder (the
// printer.folder system property, by default the folder "printer" in the temporary folder).
package stubs.print;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintJobAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.PrinterName;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

/**
 * Writes each job's print data, given as bytes or a stream, to a new file in folder(), named from
 * a shared job counter and the time, then signals completion to the job's listener; it offers two
 * flavors and no attributes.
 */
public class FolderPrintService implements PrintService {

	private static final DocFlavor[] FLAVORS = { DocFlavor.INPUT_STREAM.AUTOSENSE, DocFlavor.BYTE_ARRAY.AUTOSENSE };
	private static int jobs = 0;

	public static File folder() {
		return new File(System.getProperty("printer.folder", System.getProperty("java.io.tmpdir") + File.separator + "printer"));
	}

	public String getName() {
		return "Folder Printer";
	}

	public DocPrintJob createPrintJob() {
		final PrintService service = this;
		return new DocPrintJob() {
			private PrintJobListener listener;

			public PrintService getPrintService() {
				return service;
			}

			public PrintJobAttributeSet getAttributes() {
				return new HashPrintJobAttributeSet();
			}

			public void addPrintJobListener(PrintJobListener l) {
				listener = l;
			}

			// This job keeps only one listener, so adding replaces the last one, and removing
			// clears it whatever listener is passed, where the interface removes just the given
			// one.
			public void removePrintJobListener(PrintJobListener l) {
				listener = null;
			}

			public void addPrintJobAttributeListener(PrintJobAttributeListener l, PrintJobAttributeSet attributes) {
			}

			public void removePrintJobAttributeListener(PrintJobAttributeListener l) {
			}

			public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException {
				try {
					folder().mkdirs();
					File file;
					synchronized (FolderPrintService.class) {
						file = new File(folder(), "job-" + (++jobs) + "-" + System.currentTimeMillis() + ".prn");
					}
					Object data = doc.getPrintData();
					try (OutputStream out = new FileOutputStream(file)) {
						if (data instanceof byte[])
							out.write((byte[]) data);
						else
							((InputStream) data).transferTo(out);
					}
					System.out.println("printed " + file);
					if (listener != null) {
						listener.printDataTransferCompleted(new PrintJobEvent(this, PrintJobEvent.DATA_TRANSFER_COMPLETE));
						listener.printJobCompleted(new PrintJobEvent(this, PrintJobEvent.JOB_COMPLETE));
					}
				} catch (Exception exc) {
					throw new PrintException(exc);
				}
			}
		};
	}

	public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
	}

	public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {
	}

	public PrintServiceAttributeSet getAttributes() {
		PrintServiceAttributeSet set = new HashPrintServiceAttributeSet();
		set.add(new PrinterName(getName(), null));
		return set;
	}

	public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
		return category == PrinterName.class ? category.cast(new PrinterName(getName(), null)) : null;
	}

	public DocFlavor[] getSupportedDocFlavors() {
		return FLAVORS.clone();
	}

	public boolean isDocFlavorSupported(DocFlavor flavor) {
		for (DocFlavor f : FLAVORS)
			if (f.equals(flavor))
				return true;
		return false;
	}

	public Class<?>[] getSupportedAttributeCategories() {
		return new Class<?>[0];
	}

	public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
		return false;
	}

	public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
		return null;
	}

	public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes) {
		return null;
	}

	public boolean isAttributeValueSupported(Attribute attrval, DocFlavor flavor, AttributeSet attributes) {
		return false;
	}

	public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
		return null;
	}

	public ServiceUIFactory getServiceUIFactory() {
		return null;
	}

	public boolean equals(Object other) {
		return other instanceof FolderPrintService;
	}

	public int hashCode() {
		return getName().hashCode();
	}
}
