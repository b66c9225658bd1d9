/*
 * Performs the update inside an undecorated progress window. The constructor reads the remote
 * version data through Main, shows the target version, prepares a dated download folder under
 * localPath, and starts a background thread. That thread downloads every file into the folder,
 * makes sure a Backup directory exists, and copies the downloads over localPath. Whatever the
 * outcome, it then restarts the program and exits the JVM. The static programName and settingsFile
 * set in the constructor are read by initComponents for the icon and by the thread for the restart
 * command.
 */
package NORDEREX.Forms;

import NORDEREX.Main;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.GroupLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import utils.DownloadEvent;
import utils.IDownloadListener;

public class UniUpdater extends JFrame {

    /**
     * Holds the lower-cased name used for both the icon path and the jar that is restarted.
     */
    private static String programName = null;
    /**
     * Passed as the only extra argument to the restarted program.
     */
    private static String settingsFile = "";
    private JPanel mainPanel;
    private JLabel picBackground;
    private JLabel picUnibase;
    private JLabel programIcon;
    private JLabel programText;
    private JProgressBar progressBar;
    private JLabel progressLabel;

    public UniUpdater(Frame parent, String progName, String remotePath, String localPath, String[] proxySettings, final String settingsxml) throws Exception {
        setTitle(progName);
        // Lower-casing happens before initComponents because the icon path is built from this
        // value.
        programName = progName.toLowerCase();
        settingsFile = settingsxml;

        initComponents();
        // If reading the remote data throws, the constructor exits before the folder is touched or
        // the thread started.
        Main.readXML(remotePath, proxySettings);
        // Replaces the placeholder text set in initComponents with the real target version.
        programText.setText("<html>Updating To...<br></br>" + progName + " " + Main.getLatestVersion() + "</html>");

        pack();
        center();



        //Temporary folder the updates are downloaded to
        File updatePath = new File(localPath + System.getProperty("file.separator") + "update_" + getDateTime() + System.getProperty("file.separator"));


        if (updatePath.exists()) {
            // an earlier update's files go first: only an empty folder can be deleted
            for (File old : updatePath.listFiles())
                old.delete();
            // Deleting a directory succeeds only when it is empty; if an entry such as a subfolder
            // remains, the folder stays and mkdirs keeps using it.
            updatePath.delete();
        }

        updatePath.mkdirs();

        // The path is handed on ending in a separator.
        performUpdate(localPath, remotePath, proxySettings, updatePath.getPath() + System.getProperty("file.separator"));
    }

    private void updateProgress(int prog, String progString) {
        progressBar.setValue(prog);
        progressLabel.setText(progString);
    }

    private void center() {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        Point center = ge.getCenterPoint();
        int x = center.x - getWidth() / 2,
                y = center.y - getHeight() / 2;
        setLocation(x, y);
        validate();
    }

    /**
     * The stamp has no time part, so the folder name changes only from day to day.
     */
    private String getDateTime() {
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        Date date = new Date();

        return dateFormat.format(date);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        mainPanel = new JPanel();
        progressBar = new JProgressBar();
        programIcon = new JLabel();
        programText = new JLabel();
        progressLabel = new JLabel();
        picUnibase = new JLabel();
        picBackground = new JLabel();

        setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
        setUndecorated(true);

        mainPanel.setBackground(Color.black);
        mainPanel.setLayout(null);

        // Opaque so the bar paints its own background over the picture behind it.
        progressBar.setOpaque(true);
        progressBar.setStringPainted(true);
        mainPanel.add(progressBar);
        progressBar.setBounds(10, 230, 360, 19);
        mainPanel.add(programIcon);
        programIcon.setBounds(10, 10, 150, 140);
        programIcon.setIcon(new javax.swing.ImageIcon(getClass().getResource("/NORDEREX/Images/" + programName + ".png"))); // NOI18N

        programText.setFont(new java.awt.Font("Arial", Font.BOLD | Font.ITALIC, 18)); // NOI18N
        programText.setForeground(Color.black);
        // Placeholder; the constructor overwrites it once the latest version is known.
        programText.setText("<html>Updating to...<br>Unijack v1.2</html>");
        mainPanel.add(programText);
        programText.setBounds(190, 20, 160, 140);

        progressLabel.setForeground(Color.black);
        progressLabel.setText("Starting update...");
        mainPanel.add(progressLabel);
        progressLabel.setBounds(10, 250, 360, 14);

        picUnibase.setBackground(Color.BLACK);
        picUnibase.setIcon(new javax.swing.ImageIcon(getClass().getResource("/NORDEREX/Images/unibase.png"))); // NOI18N
        mainPanel.add(picUnibase);
        // Added after the text and icon, so with the null layout it paints beneath them.
        picUnibase.setBounds(90, 50, 340, 250);

        picBackground.setIcon(new javax.swing.ImageIcon(getClass().getResource("/NORDEREX/Images/blueBackround.jpg"))); // NOI18N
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
     * updatePath arrives ending in a separator from the constructor.
     */
    private void performUpdate(final String localPath, final String remotePath, final String[] proxySettings, final String updatePath) {

        Thread thread = new Thread(new Runnable() {

            public void run() {
                try {
                    Main.addDownloadEventListener(new IDownloadListener() {

                        public void downloadEventOccured(DownloadEvent e) {
                            int type = e.getType();
                            if (type == DownloadEvent.START) {

                                progressLabel.setText("Downloading - " + e.getFileName());

                            } else if (type == DownloadEvent.RUNNING) {

                                double dprogress = e.getAlreadyDownloaded();
                                // Percentage of bytes received out of the total; 300 of 1200 gives
                                // 25.
                                double newprogress = (dprogress / e.getTotalSize()) * 100;

                                progressBar.setValue((int) newprogress);
                                progressBar.invalidate();

                            } else if (type == DownloadEvent.END) {
                                progressBar.setValue(100);
                                progressLabel.setText(progressLabel.getText() + " Complete");
                            }
                        }
                    });

                    // Everything is downloaded into the temporary folder first, so a failed
                    // download throws before copyFiles and leaves localPath untouched.
                    Main.getFiles(remotePath, updatePath, proxySettings);

                    //Install updates
                    updateProgress(0, "Installing Updates...");

                    // This immediately replaces the "Installing Updates..." text just set.
                    updateProgress(0, "Creating Directory...");

                    //Backup directory
                    String backupPath = localPath + "Backup" + System.getProperty("file.separator");

                    File backupDir = new File(backupPath);

                    // The directory is only created here; this method copies no files into it.
                    if (!backupDir.exists()) {
                        backupDir.mkdirs();
                    }
                    // Copies the downloaded files from the temporary folder over the installed
                    // program.
                    Main.copyFiles(updatePath, localPath);


                    updateProgress(100, "Update Complete.");
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    // The return still runs the finally block, so after an error the program is
                    // restarted and the JVM exits too.
                    return;
                } finally {
                    try {
                        // The comparison ignores case. Outside Linux, the jar named after the
                        // lower-cased program is started from the current working directory; on
                        // Linux, a start script is run from a fixed install folder named by the
                        // window title in its original case.
                        if (!System.getProperty("os.name").equalsIgnoreCase("Linux")) {
                            Runtime.getRuntime().exec("java -jar " + programName + ".jar" + " " + settingsFile);
                        } else {
                            String cmd = "/usr/local/UnibaseSolutions/" + getTitle() + "/start " + settingsFile;
                            Runtime.getRuntime().exec(cmd);
                        }
                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                    // Reached after success, failure or a failed restart, so the updater never
                    // stays running alongside the restarted program.
                    System.exit(0);
                }
            }
        });

        thread.start();
    }
}
