/*
 * A non-modal dialog that reads a file path with ImageIO when it is picked in the list, keeps that
 * one picture in image and draws it scaled by zoom in a panel inside a scroll pane. Every zoom
 * change goes through setZoom, which resets the panel's preferred size so the scroll bars follow.
 * Mouse listeners keep lensAt up to date, and paint draws the lens over the picture only while its
 * toggle is on. The constructor selects the first entry last, so the first image loads once all
 * widgets exist.
 */
package imageServer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Shows a list of images, one at a time: the views list picks the image, the tool bar zooms in,
 * zooms out, zooms to fit and turns on a lens that magnifies the part under the mouse. A path
 * that can't be read shows the "no image" picture.
 */
public class ImageViewer extends JDialog
{

	/**
	 * Zoom in multiplies by 1.25 and zoom out divides: 1.0 goes to 1.25 and then 1.5625, and one
	 * step out returns 1.25 to 1.0.
	 */
	private static final double ZOOM_STEP = 1.25;
	/**
	 * Side of the square lens, in pixels.
	 */
	private static final int LENS_SIZE = 150;

	private final String[] files;
	private final JList views;
	private final ImagePanel imagePanel = new ImagePanel();
	private final JScrollPane imageScroll = new JScrollPane(imagePanel);
	private final JToggleButton lensButton;
	private Image image;
	private double zoom = 1.0;
	/**
	 * Mouse position in panel coordinates; null while the mouse is outside the panel, which hides
	 * the lens.
	 */
	private Point lensAt = null;

	public ImageViewer(String[] files)
	{
		super((java.awt.Frame) null, "Images", false);
		this.files = files;

		// The list shows only file names; the full path sits in files at the same index, for
		// loading and for the title.
		DefaultListModel names = new DefaultListModel();
		for (String file : files)
			names.addElement(new File(file).getName());
		views = new JList(names);
		views.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		views.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				showImage(views.getSelectedIndex());
			}
		});
		final JScrollPane viewsScroll = new JScrollPane(views);
		viewsScroll.setPreferredSize(new Dimension(150, 100));

		JToolBar tools = new JToolBar();
		tools.setFloatable(false);
		// Starts selected because the list starts visible; validate lays the content pane out
		// again after the list is hidden or shown.
		final JToggleButton viewsButton = new JToggleButton(ImageServerIconsFactory.getImageIcon(ImageServerIconsFactory.VIEWS), true);
		viewsButton.setToolTipText("Views");
		viewsButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				viewsScroll.setVisible(viewsButton.isSelected());
				getContentPane().validate();
			}
		});
		tools.add(viewsButton);
		tools.add(button(ImageServerIconsFactory.ZOOM_IN, "Zoom in", new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setZoom(zoom * ZOOM_STEP);
			}
		}));
		tools.add(button(ImageServerIconsFactory.ZOOM_OUT, "Zoom out", new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setZoom(zoom / ZOOM_STEP);
			}
		}));
		tools.add(button(ImageServerIconsFactory.ZOOM, "Zoom to fit", new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				zoomToFit();
			}
		}));
		lensButton = new JToggleButton(ImageServerIconsFactory.getImageIcon(ImageServerIconsFactory.LENS));
		lensButton.setToolTipText("Lens");
		// The toggle only repaints; paint reads its state.
		lensButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				imagePanel.repaint();
			}
		});
		tools.add(lensButton);

		// Panel coordinates match the picture's, since the picture is drawn at 0,0.
		MouseAdapter lens = new MouseAdapter()
		{
			public void mouseMoved(MouseEvent e)
			{
				lensAt = e.getPoint();
				imagePanel.repaint();
			}

			public void mouseExited(MouseEvent e)
			{
				lensAt = null;
				imagePanel.repaint();
			}
		};
		imagePanel.addMouseListener(lens);
		imagePanel.addMouseMotionListener(lens);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(tools, BorderLayout.NORTH);
		getContentPane().add(viewsScroll, BorderLayout.WEST);
		getContentPane().add(imageScroll, BorderLayout.CENTER);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(800, 600);
		setLocationRelativeTo(null);
		// Fires the selection listener, which loads the first image.
		views.setSelectedIndex(0);
	}

	private JButton button(String icon, String tip, ActionListener action)
	{
		JButton button = new JButton(ImageServerIconsFactory.getImageIcon(icon));
		button.setToolTipText(tip);
		button.addActionListener(action);
		return button;
	}

	/** Shows the image at the index of the list; one that can't be read shows the placeholder. */
	private void showImage(int index)
	{
		// A cleared selection gives -1.
		if (index < 0)
			return;
		try
		{
			image = ImageIO.read(new File(files[index]));
		}
		catch (Exception exc)
		{
			image = null;
		}
		// ImageIO.read returns null for a format it can't read, and a bad path throws; both end
		// with the placeholder.
		if (image == null)
			image = ImageServerIconsFactory.getImageIcon(ImageServerIconsFactory.NO_IMAGE).getImage();
		setTitle(files[index]);
		// Each newly picked image starts at 100%.
		setZoom(1.0);
	}

	private void setZoom(double newZoom)
	{
		zoom = newZoom;
		// For example, 300 by 200 at 1.25 gives a 375 by 250 panel.
		imagePanel.setPreferredSize(new Dimension((int) (image.getWidth(null) * zoom), (int) (image.getHeight(null) * zoom)));
		imagePanel.revalidate();
		imagePanel.repaint();
	}

	private void zoomToFit()
	{
		Dimension view = imageScroll.getViewport().getExtentSize();
		// The smaller ratio keeps the whole picture in view: 300 by 200 in a 600 by 300 view gives
		// min(2, 1.5) = 1.5.
		setZoom(Math.min((double) view.width / image.getWidth(null), (double) view.height / image.getHeight(null)));
	}

	private class ImagePanel extends JPanel
	{
		protected void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			if (image == null)
				return;
			int w = (int) (image.getWidth(null) * zoom), h = (int) (image.getHeight(null) * zoom);
			g.drawImage(image, 0, 0, w, h, this);
			if (lensButton.isSelected() && lensAt != null)
			{
				// the lens shows the part under the mouse at twice the size
				int x = lensAt.x - LENS_SIZE / 2, y = lensAt.y - LENS_SIZE / 2;
				Graphics lens = g.create(x, y, LENS_SIZE, LENS_SIZE);
				// Draws the picture at twice the panel's scale, shifted so the point under the
				// mouse lands at the lens centre: with the mouse at 100,80, the origin goes to
				// -125,-85 and panel point 100,80 falls at 75,75.
				lens.drawImage(image, -2 * lensAt.x + LENS_SIZE / 2, -2 * lensAt.y + LENS_SIZE / 2, 2 * w, 2 * h, this);
				lens.dispose();
				g.setColor(Color.DARK_GRAY);
				g.drawRect(x, y, LENS_SIZE, LENS_SIZE);
			}
		}
	}
}
