// Stand-in for the commercial PDF viewer library com.brinemex.pdfone, which no registry here serves:
// only the members that the product calls, rendering pages with Apache PDFBox.
package com.brinemex.pdfone;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.pdfbox.rendering.PDFRenderer;

/** Shows every page of a document, one under the other, in a scroll pane. */
public class PdfViewer extends JPanel {

	private final JPanel pages = new JPanel();

	public PdfViewer() {
		super(new BorderLayout());
		pages.setLayout(new BoxLayout(pages, BoxLayout.Y_AXIS));
		JScrollPane scroll = new JScrollPane(pages);
		scroll.getVerticalScrollBar().setUnitIncrement(20);
		add(scroll, BorderLayout.CENTER);
		// a frame packed before the document loads still shows a page's width
		setPreferredSize(new java.awt.Dimension(850, 650));
	}

	public void setBackgroundColor(Color color) {
		pages.setBackground(color);
	}

	public void loadDocument(PdfDocument document) throws PdfException {
		pages.removeAll();
		try {
			PDFRenderer renderer = new PDFRenderer(document.document);
			for (int i = 0; i < document.getPageCount(); i++) {
				BufferedImage image = renderer.renderImageWithDPI(i, 96);
				JLabel page = new JLabel(new ImageIcon(image));
				page.setAlignmentX(CENTER_ALIGNMENT);
				page.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
				pages.add(Box.createVerticalStrut(10));
				pages.add(page);
			}
		} catch (Exception exc) {
			throw new PdfException("Cannot show the document: " + exc.getMessage());
		}
		revalidate();
		repaint();
	}
}
