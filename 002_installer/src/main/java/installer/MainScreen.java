/*
 * Wizard window for the graphical install. The four panels are built once and swapped into
 * MainPanel by updatePanel, which also records a state name. The Continue handler reads that name
 * to step from the welcome page to browser setup, then the install summary, the install itself,
 * and finally exit. Browser setup and Main.InstallFiles run on worker threads, and button changes
 * go back to the event thread through invokeLater. As the IConsoleOutput given to InstallFiles,
 * the frame turns progress messages into progress panel updates and errors into dialogs.
 */
package installer;

import base.IConsoleOutput;
import base.InstallObject;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class MainScreen extends javax.swing.JFrame implements IConsoleOutput {

    /**
     * Counted up by DisplayOutput for each progress message.
     */
    private int currentStep = 1;
    /**
     * State name set by updatePanel: panel one, panel two, panel four, panel progress or last; it
     * is null until the constructor shows the first panel.
     */
    String currentPanel = null;
    Panel_One pane1 = null;
    Panel_Two pane2 = null;
    EndPanel endPanel = null;
    ProgressPanel progress = null;
    
    public MainScreen() {
        setResizable(false);
        try
        {
            // Runs before any window shows; a failure is fatal and exits.
            InstallObject.CheckJava();

        }
        catch (Exception exc)
        {
            ShowError(exc.getMessage(), true);
        }
        
        // Only an explicit No exits; Yes or closing the dialog continues.
        if (JOptionPane.showConfirmDialog(this, "Warning:\nYou must be logged on as \"root\" in order to proceed.\nAre you logged on as root?", "Setup", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
            System.exit(0);
        
        
        
        initComponents();
        pane1 = new Panel_One();
        pane2 = new Panel_Two();
        endPanel = new EndPanel();
        progress = new ProgressPanel();
        
        // Must come after the panels are built, because nextButton compares currentPanel against
        // these names.
        updatePanel(pane1, "panel one");
        Dimension dimention = new Dimension(538, 400);
        setPreferredSize(dimention);
        try
        {
            Image img = ImageIO.read(getClass().getResource("/install_files/unibase.png"));
            // Scales to the label size set in initComponents, 130 by 330, so initComponents must
            // run first; a missing image resource makes read throw, and the icons are skipped.
            Image simg = img.getScaledInstance(logoLabel.getWidth(), logoLabel.getHeight(), java.awt.Image.SCALE_SMOOTH);
            logoLabel.setIcon(new ImageIcon(simg));
            
            Image img2 = ImageIO.read(getClass().getResource("/install_files/installer.png"));
            this.setIconImage(img2);
        }
        catch (Exception exc)
        {

        }
        
        this.pack();
       
    }
    
    private void initComponents() {

        jLabel2 = new javax.swing.JLabel();
        jPanel2 = new javax.swing.JPanel();
        jSeparator1 = new javax.swing.JSeparator();
        cancelButton = new javax.swing.JButton();
        nextButton = new javax.swing.JButton();
        jPanel1 = new javax.swing.JPanel();
        logoLabel = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        MainPanel = new javax.swing.JPanel();

        jLabel2.setText("jLabel2");

        // Closing the window ends the process, just as a confirmed Cancel does.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Setup");
        setLocationByPlatform(true);
        jPanel2.setPreferredSize(new java.awt.Dimension(100, 50));
        jPanel2.setLayout(null);

        jPanel2.add(jSeparator1);
        jSeparator1.setBounds(0, 0, 530, 10);

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        jPanel2.add(cancelButton);
        cancelButton.setBounds(380, 10, 90, 23);

        nextButton.setText("Continue");
        nextButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                nextButtonActionPerformed(evt);
            }
        });

        jPanel2.add(nextButton);
        nextButton.setBounds(260, 10, 100, 23);

        getContentPane().add(jPanel2, java.awt.BorderLayout.PAGE_END);

        jPanel1.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jPanel1.setMinimumSize(new java.awt.Dimension(100, 100));
        jPanel1.setPreferredSize(new java.awt.Dimension(100, 100));
        jPanel1.setLayout(null);

        jPanel1.add(logoLabel);
        // Negative offsets place the images partly outside the left panel, which uses absolute
        // positioning, so only part of each shows.
        logoLabel.setBounds(-20, -10, 130, 330);

        jLabel1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/install_files/background.jpg"))); // NOI18N
        jPanel1.add(jLabel1);
        jLabel1.setBounds(-240, -120, 560, 470);

        getContentPane().add(jPanel1, java.awt.BorderLayout.LINE_START);

        MainPanel.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        MainPanel.setLayout(new java.awt.BorderLayout());
        getContentPane().add(MainPanel, java.awt.BorderLayout.CENTER);

        pack();
    }
    
    private void nextButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Welcome to browser page: both buttons stay disabled until browser setup ends on the
        // worker thread.
        if (currentPanel.equals("panel one")){
            updatePanel(pane2, "panel two");
            nextButton.setEnabled(false);
            cancelButton.setEnabled(false);
            this.requestFocus();
            this.invalidate();
            // The pause and the Mozilla setup run on their own thread, so the newly shown panel
            // repaints while they work.
            new Thread(new Runnable() {
                public void run() {
            try
            {
                Thread.sleep(500);
            }
            catch (Exception e)
            {
                
            }
            
            try
            {
                InstallObject.RunMozillaSetup(MainScreen.this);
            }
            catch (Exception exc)
            {
                // A setup failure is not fatal; the flag makes GetCompleteStatus ask for a manual
                // browser install.
                Main.browserInstallError = true;
                ShowError(InstallObject.StackTrace2String("Unable to Install Mozilla - Continuing", exc), false);
            }
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
            nextButton.setEnabled(true);
            cancelButton.setEnabled(true);
                }
            });
                }
            }).start();
            return;
        }
        if (currentPanel.equals("panel two"))
        {
            // The end panel first serves as the summary page showing InstallDir, under the state
            // name panel four.
            updatePanel(endPanel, "panel four");
            endPanel.textPane.setText("\n\t" + "Setup will install " + Main.ProductName + " into the following directory:  \n\n\t" + Main.InstallDir);
            return;
        }
        
        if (currentPanel.equals("panel four")) {
            // Continue stays disabled until the install finishes, so the panel progress state
            // never reaches a branch here.
            updatePanel(progress, "panel progress");
            nextButton.setEnabled(false);
            // The install runs on its own thread, so the progress panel repaints during it.
            new Thread(new Runnable() {
                public void run() {
            try
            {
               // Passes this frame as the console, so DisplayOutput and ShowError run on this
               // worker thread.
               Main.InstallFiles(MainScreen.this);
            }
            catch (Exception exc)
            {
                // A fatal error exits inside ShowError, so the finish step below is not reached.
                ShowError(InstallObject.StackTrace2String("There was an error Installing", exc), true);
            }
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
            
            // endPanel is reused as the final panel; the "last" name makes the next click exit.
            updatePanel(endPanel, "last");
            nextButton.setText("Finish");
            nextButton.setEnabled(true);
            cancelButton.setEnabled(false);
            
            endPanel.textPane.setText(Main.GetCompleteStatus());
                }
            });
                }
            }).start();
            return;
        }
        
        if (currentPanel.equals("last"))
        {
            System.exit(0);
        }
    }
    
    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        if (JOptionPane.showConfirmDialog(this, "Are you sure you want to quit?\nSetup may not be complete.", "Setup", JOptionPane.YES_NO_CANCEL_OPTION) == JOptionPane.YES_OPTION)
        {
            System.exit(0);
        }
    }
    
    public void updatePanel(JPanel panel, String current){
        // Removes the old panel before adding the new one, so MainPanel holds exactly one; pack
        // then resizes the frame to fit.
        MainPanel.removeAll();
        MainPanel.add(panel, BorderLayout.CENTER);
        this.pack();
        currentPanel = current;
    }
    
    public void DisplayOutput(String value)
    {
        currentStep++;
        // Sets the bar to 50 on every call and shows the message as the label text.
        progress.updateProgress(50, value);
    }
    
    public void ShowError(String value, boolean fatal)
    {
        JOptionPane.showMessageDialog(this, value, Main.ProductName, JOptionPane.ERROR_MESSAGE);
        
        // A fatal error exits with status 0 once the dialog is closed.
        if (fatal)
            System.exit(0);
    }
    
    // Variables declaration - do not modify
    public javax.swing.JPanel MainPanel;
    private javax.swing.JButton cancelButton;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JLabel logoLabel;
    private javax.swing.JButton nextButton;
    // End of variables declaration
}
