/*
 * Opens a window that shows one PDF file with the PDFOne library: the library is activated when
 * the class loads, the viewer component is added and packed, then the file at the given path is
 * read, loaded into the viewer and named in the title.
 */
package galreno.utils;

import com.brinemex.pdfone.PDFOne;
import com.brinemex.pdfone.PdfDocument;
import com.brinemex.pdfone.PdfException;
import com.brinemex.pdfone.PdfReader;
import com.brinemex.pdfone.PdfViewer;

import java.awt.Color;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class PDFViewer extends JFrame
{

    private PdfDocument _document;
    private PdfReader   _reader;
    private PdfViewer   _viewer;

    private static String productName = "Sample Vendor - PDF Viewer";
    
    // PDF One Library - Initialize PDF one library.
    static
    {
        // Runs once when the class loads, before any constructor touches the library.
        PDFOne.activate("YOUR_PDFONE_LICENSE_KEY", "YOUR_PDFONE_ACTIVATION_KEY");
    }
    
    public PDFViewer(String path)
    {
        super(productName );
        
        setIconImage(GalreNoIconsFactory.getImageIcon(GalreNoIconsFactory.Icons.PDF).getImage());
        
        _viewer = new PdfViewer();
        _viewer.setBackgroundColor(new Color(205, 204, 197));
        getContentPane().add(_viewer);
        pack();

        // A read or parse failure is shown in an error dialog and leaves an empty viewer under the
        // plain product title; the frame is still constructed.
        try {
            _reader = PdfReader.fileReader(path);
            _document = new PdfDocument(_reader);
            setTitle(path + " - " + productName);
            _viewer.loadDocument(_document);
        } catch (PdfException pdfEx) {
            JOptionPane.showMessageDialog(this, pdfEx.getMessage(), PDFViewer.productName, JOptionPane.ERROR_MESSAGE);
        } catch (IOException ioEx) {
            JOptionPane.showMessageDialog(this, ioEx.getMessage(), PDFViewer.productName, JOptionPane.ERROR_MESSAGE);
        }
        
    }
}
