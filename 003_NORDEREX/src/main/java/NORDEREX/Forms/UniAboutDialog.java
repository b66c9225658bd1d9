/*
 * Shows a modal, undecorated about box over a parent frame. The constructor stores the program
 * name in a static field, builds the absolutely positioned components, and then fills the name and
 * version label, adds a raised bevel border, and sizes and places the dialog. The program name
 * selects the logo image resource, so it has to be set before initComponents runs. Clicking the
 * large image label opens a web address in the system browser, and the OK button disposes the
 * dialog.
 */
package NORDEREX.Forms;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class UniAboutDialog extends JDialog {

    /**
     * Static, so every instance shares it; initComponents reads it to build the logo resource
     * path, which is why the constructor assigns it first.
     */
    private static String programName = null;
    private JButton jButton1;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel5;
    private JPanel mainPanel;
    private JLabel picBackground;

    public UniAboutDialog(Frame parent, String progName, String version) {

        // Passing true makes the dialog modal, so while it is shown the parent frame gets no input
        // until dispose is called.
        super(parent, true);
        programName = progName;
        initComponents();
        // HTML puts the name in bold on one line and the version on the next; for example "Editor"
        // and "1.0" show a bold "Editor" above "1.0".
        jLabel5.setText("<html><b>" + progName + "</b><br>" + version + "</html>");
        getRootPane().setBorder(BorderFactory.createRaisedBevelBorder());

        // Placement uses the size from the pack inside initComponents; the pack after it resizes
        // for the new label text but does not move the dialog.
        setLocationRelativeTo(parent);
        pack();

    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        mainPanel = new JPanel();
        jButton1 = new JButton();
        jLabel5 = new JLabel();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        jLabel1 = new JLabel();
        picBackground = new JLabel();

        // This is the JFrame constant, which has the same value as the window constant JDialog
        // accepts.
        setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
        // Without a title bar there is no close box, so the OK button is the only control shown
        // for closing.
        setUndecorated(true);

        mainPanel.setBackground(Color.black);
        // With a null layout each child sits where its setBounds puts it, and children added
        // earlier paint above later ones, so the background added last ends up underneath.
        mainPanel.setLayout(null);

        jButton1.setText("OK");
        jButton1.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        mainPanel.add(jButton1);
        jButton1.setBounds(145, 300, 70, 20);

        jLabel5.setFont(new Font("Arial", Font.BOLD | Font.ITALIC, 18)); // NOI18N
        jLabel5.setForeground(Color.black);
        mainPanel.add(jLabel5);
        jLabel5.setBounds(185, 30, 190, 100);

        // The resource name is the lower-cased program name plus ".png"; for example "Editor"
        // loads /NORDEREX/Images/editor.png.
        jLabel2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/NORDEREX/Images/" + programName.toLowerCase() + ".png"))); // NOI18N
        mainPanel.add(jLabel2);
        jLabel2.setBounds(30, 20, 150, 150);

        jLabel3.setForeground(Color.black);
        jLabel3.setText("<html>\ufffd Copyright Acme Software\ufffd</html>");
        mainPanel.add(jLabel3);
        jLabel3.setBounds(50, 270, 250, 30);

        jLabel1.setBackground(Color.black);
        jLabel1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/NORDEREX/Images/unibase.png"))); // NOI18N
        jLabel1.setText("jLabel1");
        jLabel1.setFocusable(false);
        jLabel1.setToolTipText("click here to navigate to our website...");
        // The cursor turns to a hand on enter and back to the default on exit, to show that the
        // image can be clicked.
        jLabel1.addMouseListener(new MouseAdapter() {

            public void mouseEntered(MouseEvent me) {
                jLabel1.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            }

            public void mouseExited(MouseEvent me) {
                jLabel1.setCursor(Cursor.getDefaultCursor());

            }

            // Any failure while building the URI or opening the browser is caught and printed to
            // standard output, so the dialog stays open.
            public void mouseClicked(MouseEvent me) {
                try {

                    URI url;

                    url = new URI("http://www.acme-software.example");
                    if (!Desktop.isDesktopSupported()) {
                        System.out.println("Desktop not supported");
                    }
                    Desktop.getDesktop().browse(url);
                } catch (Exception exc) {
                    System.out.println("Unable to browse..." + exc.getMessage());
                }
            }
        });
        mainPanel.add(jLabel1);
        jLabel1.setBounds(20, 110, 300, 220);

        picBackground.setIcon(new ImageIcon(getClass().getResource("/NORDEREX/Images/blueBackround.jpg"))); // NOI18N
        picBackground.setText("jLabel2");
        mainPanel.add(picBackground);
        // The negative origin shifts the 640x540 image so that its middle part fills the panel.
        picBackground.setBounds(-100, -150, 640, 540);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The panel's preferred width is 362 and it may stretch horizontally; vertically it keeps
        // its preferred height of 332.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(mainPanel, GroupLayout.DEFAULT_SIZE, 362, Short.MAX_VALUE));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(mainPanel, GroupLayout.PREFERRED_SIZE, 332, GroupLayout.PREFERRED_SIZE));

        pack();
    }

    /**
     * Closing releases the dialog's resources and ends the modal block on the parent.
     */
    private void jButton1ActionPerformed(ActionEvent evt) {
        dispose();
    }
}
