/*
 * Keeps relative paths to icon images as constants and loads them as Swing icons through the JIDE
 * IconsFactory, with this class as the anchor for finding the resource.
 */
package imageServer;

import com.jidesoft.icons.IconsFactory;

import javax.swing.ImageIcon;

public class ImageServerIconsFactory {

	public static final String NO_IMAGE = "icons/noimage.jpg";
	
	public static final String VIEWS = "icons/views.png";
	public static final String MANIP = "icons/manip.png";
	public static final String ZOOM_IN = "icons/zoomin.png";
	public static final String ZOOM_OUT = "icons/zoomout.png";
	public static final String ZOOM = "icons/zoom.png";
	public static final String LENS = "icons/lens.png";
	
	public static ImageIcon getImageIcon(String name) {
		// A null name returns null without calling IconsFactory. Any other name, such as one of
		// the constants above, is passed through unchanged.
		if(name!=null)
			return IconsFactory.getImageIcon(ImageServerIconsFactory.class, name);
		else return null;
	}
}
