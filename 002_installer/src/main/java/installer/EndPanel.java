/*
 * Shows the read-only install summary, and later the final status, in a borderless text pane
 * inside a scroll pane; MainScreen replaces the text each time before it shows this panel.
 */
package installer;

public class EndPanel extends javax.swing.JPanel {

    /** Creates new form EndPanel */
    public EndPanel() {
        initComponents();
    }


    private void initComponents() {
        jScrollPane1 = new javax.swing.JScrollPane();
        textPane = new javax.swing.JTextPane();

        setLayout(new java.awt.BorderLayout());

        textPane.setBorder(null);
        textPane.setEditable(false);
        textPane.setText("\n\n\t" + "Setup will install " + Main.ProductName + "into the following directory:\n\n");
        jScrollPane1.setViewportView(textPane);

        add(jScrollPane1, java.awt.BorderLayout.CENTER);
    }
    // Variables declaration - do not modify
    private javax.swing.JScrollPane jScrollPane1;
    /**
     * Public so MainScreen can set the text directly.
     */
    public javax.swing.JTextPane textPane;
    // End of variables declaration
}
