/*
 * Progress page of the wizard: a fixed message, a label for the current step and a green progress
 * bar, all at absolute positions. updateProgress sets the bar value and the step text together.
 */
package installer;

public class ProgressPanel extends javax.swing.JPanel {

    /** Creates new form ProgressPanel */
    public ProgressPanel() {
        initComponents();
    }

    public void updateProgress(int progress, String info) {
        // The bar keeps JProgressBar's default range of 0 to 100, so 50 shows as half full with
        // 50% painted on it.
        progressBar.setValue(progress);
        progressBar.invalidate();
        progressLabel.setText(info);
        this.invalidate();
    }



    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        progressBar = new javax.swing.JProgressBar();
        progressLabel = new javax.swing.JLabel();

        setBackground(new java.awt.Color(255, 255, 255));
        setLayout(null);

        jLabel1.setText("<html>Setup is installing the necesary files." + "<br>" + "This may take a few minutes.</html>");
        add(jLabel1);
        jLabel1.setBounds(30, 40, 330, 50);

        progressBar.setForeground(new java.awt.Color(102, 255, 102));
        progressBar.setStringPainted(true);
        add(progressBar);
        progressBar.setBounds(30, 160, 330, 21);

        progressLabel.setText("Installing files...");
        add(progressLabel);
        progressLabel.setBounds(30, 134, 330, 20);
    }

    // Variables declaration - do not modify
    private javax.swing.JLabel jLabel1;
    private javax.swing.JProgressBar progressBar;
    private javax.swing.JLabel progressLabel;
    // End of variables declaration
}
