/*
 * Shows an undecorated splash window while a background thread checks for a newer version; the
 * thread then either launches a separate updater jar and exits the JVM, or just hides the splash.
 * The constructor parses the "~"-separated program string and removes an autoupdater.jar left in
 * the local folder. It starts the check thread before pack and center, so the thread can already
 * be running while the window is laid out. Download progress arrives through a listener registered
 * with Main, which updates the bar and label. The static programName and settingsFile feed both
 * the icon path and the updater command line.
 */
package NORDEREX.Forms;

import NORDEREX.Main;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.io.File;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import utils.DownloadEvent;
import utils.IDownloadListener;

public class UniSplash extends JFrame {

    /**
     * Static and shared by all instances; the check thread reads it, together with settingsFile,
     * when it builds the updater command.
     */
    private static String programName = null;
    private static String settingsFile = "";
    private JLabel jLabel1;
    private JPanel mainPanel;
    private JLabel picBackground;
    private JLabel programIcon;
    private JLabel programText;
    private JProgressBar progressBar;
    private JLabel progressLabel;

    public UniSplash(Frame parent, String progName, String remotePath, String localPath, String proxySettings[], String versionID) {
        // The first "~" field is the program name; for example "Editor~v2~cfg.xml" gives "Editor".
        programName = (progName.split("~"))[0];
        // A value ending in ".xml" needs at least three "~" fields. The third field is stored as
        // the settings file and then cut off together with its leading "~", so "Editor~v2~cfg.xml"
        // becomes "Editor~v2" and settingsFile becomes "cfg.xml".
        if (progName.endsWith(".xml")) {
            settingsFile = (progName.split("~"))[2];
            progName = progName.substring(0, progName.indexOf("~" + settingsFile));
        }

        setTitle(programName);
        initComponents();
        // Each remaining "~" becomes an HTML line break, so "Editor~v2" shows as two lines.
        progName = progName.replaceAll("~", "<br>");

        programText.setText("<html>" + progName + "</html>");

        //Removes an autoupdater left over from a previous run
        File file = new File(localPath + "//autoupdater.jar");

        if (file.exists()) {
            file.delete();
        }

        // Returns as soon as the thread has started; the window is sized and centered afterwards.
        autoUpdate(this, remotePath, localPath, proxySettings, versionID);

        pack();
        center();
    }

    private void updateProgress(int prog, String progString) {
        progressBar.setValue(prog);
        progressLabel.setText(progString);
    }

    /**
     * Centers on the point the graphics environment reports for centering windows; a 383x285
     * window around (960,540) lands at (769,398), since integer halves are 191 and 142.
     */
    private void center() {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        Point center = ge.getCenterPoint();
        int x = center.x - getWidth() / 2,
                y = center.y - getHeight() / 2;
        setLocation(x, y);
        validate();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        mainPanel = new JPanel();
        progressBar = new JProgressBar();
        programIcon = new JLabel();
        jLabel1 = new JLabel();
        programText = new JLabel();
        progressLabel = new JLabel();
        picBackground = new JLabel();

        setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
        setIconImage(null);
        setUndecorated(true);

        mainPanel.setBackground(Color.black);
        mainPanel.setLayout(null);

        progressBar.setStringPainted(true);
        mainPanel.add(progressBar);
        progressBar.setBounds(10, 230, 360, 21);
        mainPanel.add(programIcon);
        programIcon.setBounds(20, 20, 150, 140);
        // Like the about dialog, the icon comes from the lower-cased program name plus ".png".
        programIcon.setIcon(new ImageIcon(getClass().getResource("/NORDEREX/Images/" + programName.toLowerCase() + ".png")));

        jLabel1.setBackground(Color.black);
        jLabel1.setIcon(new ImageIcon(getClass().getResource("/NORDEREX/Images/unibase.png"))); // NOI18N
        jLabel1.setText("jLabel1");
        jLabel1.setFocusable(false);
        mainPanel.add(jLabel1);
        jLabel1.setBounds(80, 70, 310, 220);

        programText.setFont(new Font("Arial", Font.BOLD | Font.ITALIC, 15)); // NOI18N
        programText.setForeground(Color.black);
        mainPanel.add(programText);
        programText.setBounds(180, 20, 190, 100);

        progressLabel.setForeground(Color.black);
        progressLabel.setText("Starting update...");
        mainPanel.add(progressLabel);
        progressLabel.setBounds(10, 250, 360, 14);

        picBackground.setIcon(new ImageIcon(getClass().getResource("/NORDEREX/Images/blueBackround.jpg"))); // NOI18N
        picBackground.setText("jLabel2");
        mainPanel.add(picBackground);
        picBackground.setBounds(-3, 0, 390, 290);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(mainPanel, GroupLayout.DEFAULT_SIZE, 383, Short.MAX_VALUE));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(mainPanel, GroupLayout.DEFAULT_SIZE, 285, Short.MAX_VALUE));

        pack();
    }

    /**
     * The constructor passes this splash as parent, so parent and frame are the same window: frame
     * owns the change-log dialog and parent is hidden at the end.
     */
    private void autoUpdate(final JFrame parent, final String remotePath, final String localPath, final String[] proxySettings, final String versionID) {
        final JFrame frame = this;

        Thread thread = new Thread(new Runnable() {

            public void run() {

                try {
                    // The listener turns each download event into bar and label updates for the
                    // downloads Main performs afterwards.
                    Main.addDownloadEventListener(new IDownloadListener() {

                        public void downloadEventOccured(DownloadEvent e) {
                            int type = e.getType();
                            if (type == DownloadEvent.START) {

                                progressLabel.setText("Downloading - " + e.getFileName());

                            } else if (type == DownloadEvent.RUNNING) {

                                // Bytes so far divided by the total size as a double, times 100;
                                // 512 of 2048 gives 25. Integer division would give 0 until the
                                // last byte.
                                int progress = (int) ((double) e.getAlreadyDownloaded() / e.getTotalSize() * 100.0);
                                progressBar.setValue(progress);

                            } else if (type == DownloadEvent.END) {
                                progressBar.setValue(100);
                                // Appends to the text set by the last START, for example
                                // "Downloading - app.jar Complete".
                                progressLabel.setText(progressLabel.getText() + " Complete");
                            }
                        }
                    });

                    updateProgress(0, "Checking for Updates...");
                    boolean update = Main.checkVersion(versionID, remotePath, proxySettings);
                    updateProgress(100, "Check complete.");

                    if (update) {
                        // The change log's answer is used when it is not -1; -1 falls back to a
                        // plain yes/no question, and only YES_OPTION goes on to update.
                        int doUpdate = Main.showChangeLog(frame);
                        if (doUpdate == -1) {
                            doUpdate = JOptionPane.showConfirmDialog(null, "Update found, do you want to update now?", "Acme Updater", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                        }
                        if (doUpdate == JOptionPane.YES_OPTION) {

                            updateProgress(0, "Retrieving Program Updater...");
                            // The updater jar is fetched into localPath before it is launched; the
                            // constructor deletes that jar on the next start.
                            Main.getAutoUpdater(remotePath, localPath, proxySettings);

                            // Arguments: remote path, program name and version, then optionally
                            // the proxy fields joined with "~" as one argument, and finally the
                            // settings file.
                            String commandString = "java -jar autoupdater.jar " + remotePath + " " + programName + " " + versionID;

                            if (proxySettings != null) {
                                // A non-null proxySettings must hold at least four entries.
                                commandString = commandString + " " + proxySettings[0] + "~" + proxySettings[1] + "~" + proxySettings[2] + "~" + proxySettings[3];
                            }

                            if (!settingsFile.isEmpty()) {
                                commandString = commandString + " " + settingsFile;

                            }


                            System.out.println("command=" + commandString);

                            Runtime.getRuntime().exec(commandString);

                            // Exits right after launching, so the updater runs in its own process
                            // while this program is gone.
                            System.exit(0);
                        }
                    }
                    // Reached when no update was found or the user declined; the splash is hidden
                    // rather than the program exited.
                    parent.setVisible(false);
                } catch (Exception e) {
                    // Any failure in the check or download is reported and then the splash is
                    // hidden, as on the no-update path.
                    JOptionPane.showMessageDialog(parent, e.getMessage(), "error", JOptionPane.ERROR_MESSAGE);
                    parent.setVisible(false);
                }
            }
        });

        thread.start();
    }
}
