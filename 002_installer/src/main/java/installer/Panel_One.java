/*
 * Welcome page of the wizard: a white panel with absolute layout, holding an HTML welcome label
 * built from Main.ProductName and the logo image loaded from the classpath.
 */
package installer;

public class Panel_One extends javax.swing.JPanel {

    /** Creates new form Panel_One */
    public Panel_One() {
        initComponents();
    }

    private void initComponents() {
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();

        setBackground(new java.awt.Color(255, 255, 255));
        setLayout(null);

        // HTML lets the label break the text onto two lines at the br tag.
        jLabel1.setText("<html>Welcome to the " +  Main.ProductName + " Installer.<br>This will install " +  Main.ProductName + " on your system.</html>");
        add(jLabel1);
        jLabel1.setBounds(30, 30, 320, 50);

        jLabel2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/install_files/logo.png"))); // NOI18N
        add(jLabel2);
        jLabel2.setBounds(20, 100, 180, 180);
    }


     private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    // End of variables declaration

}
