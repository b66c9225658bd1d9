/*
 * Maps names to icon resource paths and turns them into icons: getImageIcon loads a path relative
 * to this class through JIDE's IconsFactory, and getSystemIcon picks the look-and-feel option pane
 * icon for a JOptionPane message type.
 */
package galreno.utils;

import com.jidesoft.icons.IconsFactory;
import com.jidesoft.plaf.UIDefaultsLookup;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class GalreNoIconsFactory
{

    /**
     * Resource paths, relative to this class's package, for the application's general icons; pass
     * them to getImageIcon.
     */
    public static class Icons
    {
        public static final String HELP = "icons/help.png";
        public static final String DEBUG = "icons/debug.png";
        public static final String TAB_NEW = "icons/tab_new.png";
        public static final String LOGO = "icons/galreno.png";
        public static final String PDF = "icons/pdf.png";
    }
    
    /**
     * Resource paths for the browser navigation buttons, used the same way.
     */
    public static class Browser
    {
        public static final String STOP = "icons/Stop.png";
        public static final String REFRESH = "icons/Reload.png";
        public static final String FORWARD = "icons/Forward.png";
        public static final String BACKWARD = "icons/Back.png";
    }
    
    public static ImageIcon getImageIcon(String name)
    {
        // A null name yields null without calling IconsFactory, so a caller that chains getImage
        // must pass a non-null name.
        if (name != null)
            return IconsFactory.getImageIcon(GalreNoIconsFactory.class, name);
        return null;
    }

    /**
     * Gets the system icon.
     *
     * @param iconType the icon type.
     * @return the matching option pane icon, or null for an unknown type
     */
    public static Icon getSystemIcon(int iconType)
    {
        // Example: JOptionPane.WARNING_MESSAGE returns the current OptionPane.warningIcon default,
        // while PLAIN_MESSAGE or any other value falls through to null.
        switch (iconType)
        {
            case JOptionPane.ERROR_MESSAGE:
                return UIDefaultsLookup.getIcon("OptionPane.errorIcon");
            case JOptionPane.INFORMATION_MESSAGE:
                return UIDefaultsLookup.getIcon("OptionPane.informationIcon");
            case JOptionPane.WARNING_MESSAGE:
                return UIDefaultsLookup.getIcon("OptionPane.warningIcon");
            case JOptionPane.QUESTION_MESSAGE:
                return UIDefaultsLookup.getIcon("OptionPane.questionIcon");
        }
        return null;
    }

}
