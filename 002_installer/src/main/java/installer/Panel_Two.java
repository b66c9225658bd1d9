/*
 * Prerequisite page shown before browser setup: a white panel with the HTML notice in the centre
 * and a browser icon on the east edge of a BorderLayout.
 */
package installer;

public class Panel_Two extends javax.swing.JPanel {

    /** Creates new form Panel_Two */
    public Panel_Two() {
        initComponents();
    }

    private void initComponents() {
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();

        setBackground(new java.awt.Color(255, 255, 255));
        setLayout(new java.awt.BorderLayout());

        // Built from Main.ProductName when the panel is constructed; the HTML list names the
        // required package.
        jLabel1.setText("<html>For " + Main.ProductName + " to run correctly, " +
                "the a browser" + "<br>" + "must be installed on your system." +
                "<br>" + "<br>" + "Please ensure that the following Pre-Reqs installed on your system" + "<br></br>" +
                "<ul><li>libgnome2-0</li></ul>" + "</</html>");

        add(jLabel1, java.awt.BorderLayout.CENTER);

        jLabel2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/install_files/mozilla.png"))); // NOI18N
        add(jLabel2, java.awt.BorderLayout.EAST);
    }

    // Variables declaration - do not modify
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    // End of variables declaration
}
