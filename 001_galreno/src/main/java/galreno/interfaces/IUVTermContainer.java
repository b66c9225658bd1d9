package galreno.interfaces;

import galreno.ui.Terminal;
import galreno.utils.ProgressEvent;

/**
 * The window that holds the terminal sessions: their tabs, title, status, progress, debug output,
 * help and images.
 */
public interface IUVTermContainer
{
    public void openSession(Terminal terminal);

    // Called whenever a session goes off line; updateDisplay is false while it reconnects
    public void closeSession(Terminal terminal, boolean updateDisplay);

    public void reloadLayout();

    public void updateTab(Terminal terminal, String value);

    public void updateTitle(Terminal terminal, String value);

    public void updateStatus(Terminal terminal, String value);

    // type 0 is detail, 1 input sent, 2 connection
    public void updateDebug(String text, int type);

    /**
     * progressLimit is the bar's maximum; MainWindow uses 100 when it is 0 or less.
     */
    public void openProgressDialog(String title, boolean showBar, int progressLimit);

    /**
     * May come without an open dialog; MainWindow then opens one itself.
     */
    public void updateProgress(ProgressEvent event);

    public void closeProgressDialog();

    public void showHelp(String url);

    /**
     * files are the paths of the images to show.
     */
    public void showImageViewer(String[] files) throws Exception;
}
