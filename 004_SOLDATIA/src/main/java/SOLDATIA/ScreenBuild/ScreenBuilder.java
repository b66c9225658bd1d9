/*
 * Modal dialog that shows a form built from an encoded string and returns the entered values.
 * buildString is split on char 253; the second segment, split on char 252, gives the title and an
 * optional maximize flag. On OK, the form's components are read in panel order and joined into
 * result, separated by char 252. Cancel or closing the window clears result. Each path only hides
 * the dialog, so a modal show call returns and result can still be read on the instance.
 */
package SOLDATIA.ScreenBuild;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;

public class ScreenBuilder extends javax.swing.JDialog {

    /**
     * Stays empty unless OK was pressed.
     */
    public  String result = "";
    
    private JPanel componentPanel;
    private JPanel borderPanel;
    private JButton cancelButton;
    private JPanel confirmPanel;
    private JPanel jPanel1;
    private JPanel mainPanel;
    private JButton okButton;

    public ScreenBuilder(java.awt.Frame parent, boolean modal, String buildString) throws Exception {
        
    	super(parent, modal);
        
        // The frame with the OK and Cancel row must exist before the generated panel goes into the
        // centre of mainPanel.
        initComponents();
        
        try {
            componentPanel = new panelBuilder(buildString);
        } catch (Exception e) {
            throw e;
        }
        
        mainPanel.add(componentPanel, BorderLayout.CENTER);
        
        getContentPane().add(Box.createVerticalStrut(10), BorderLayout.NORTH);
        getContentPane().add(Box.createHorizontalStrut(10), BorderLayout.WEST);
        getContentPane().add(Box.createHorizontalStrut(10), BorderLayout.EAST);
        
        setResizable(false);
        
        pack();
        
        // Positioning happens after pack, so the dialog is centred on its final size.
        setLocationRelativeTo(parent);
        
        String[] screenDetails = buildString.split(String.valueOf((char)253));
        
        // Field 0 of the screen info is the title, and field 6 equal to "1" maximizes the dialog.
        // The length check means shorter info arrays are allowed.
        String[] screen_info = screenDetails[1].split(String.valueOf((char)252));
        
                
        setTitle( screen_info[0] );
        
        if (screen_info.length >= 7) {
        	
	        if (screen_info[6].equals("1")) 
	        	maximizeScreen();
	        
        }
        
        addWindowListener(new WindowAdapter() {
        	
            public void windowClosing(WindowEvent e) {
            	
                result = "";
                
                setVisible(false);
                
            }
            
        });
        
    }

    /**
     * Lays out mainPanel with the OK and Cancel buttons at the bottom, below a 10-pixel strut. The
     * constructor fills the centre later.
     */
    private void initComponents() {

        borderPanel = new JPanel();
            mainPanel = new JPanel();
                confirmPanel = new JPanel();
                    jPanel1 = new JPanel();
                        okButton = new JButton();
                        cancelButton = new JButton();
        
        borderPanel.setLayout(new BorderLayout(5, 5));
        borderPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        
        mainPanel.setLayout(new BorderLayout());
        
        okButton.setText("OK");
        okButton.addActionListener(new java.awt.event.ActionListener() {
        	
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
            
        });
        
        jPanel1.add(okButton);

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
        	
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
            
        });
        
        jPanel1.add(cancelButton);
        
        confirmPanel.setLayout(new BorderLayout());
        
        confirmPanel.add(Box.createVerticalStrut(10), BorderLayout.NORTH);
        confirmPanel.add(jPanel1, BorderLayout.CENTER);
        
        mainPanel.add(confirmPanel, BorderLayout.SOUTH);
        
        getContentPane().add(mainPanel, BorderLayout.CENTER);

        pack();
    }

    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
    	
        result = "";
        
        setVisible(false);
        
    }

    /**
     * Each supported component adds one field, so the field positions match the order of
     * components in the panel.
     */
    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {

        Object[] object = componentPanel.getComponents();
        
        result = "";
        int fields = 0;
        
        for(int i = 0; i < object.length; i++) {

            Object obj = object[i];

            // a list sits in its scroll pane: the list's value is taken
            if (obj instanceof JScrollPane && ((JScrollPane) obj).getViewport().getView() instanceof JList)
                obj = ((JScrollPane) obj).getViewport().getView();

            if (obj instanceof JTextField) {

                JTextField txt = (JTextField)obj;

                // Separators go between fields, empty ones included, so positions stay fixed.
                if (fields++ > 0) 
                	result += (char)252;
                
                result += txt.getText();

            }

            if (obj instanceof JComboBox) {

                JComboBox combo = (JComboBox)obj;

                if (fields++ > 0) 
                	result += (char)252;
                
                result += combo.getSelectedItem().toString();
                
            }

            if (obj instanceof JList) {

    	    	JList list = (JList)obj;
    	    	
    	    	if (fields++ > 0) 
                	result += (char)252;
                
    	    	// Only the single selected list value is taken, followed by a trailing comma; with
    	    	// no selection the field stays empty.
    	    	if (list.getSelectedValue() != null)
    	    		result += list.getSelectedValue().toString()+",";
    	    	
    	    }
    	    
    	    // A scroll pane holding a list was already replaced by its list above, so this branch
    	    // expects a text area inside the viewport.
    	    if (obj instanceof JScrollPane) {
    	    	
    	    	JScrollPane scrollpane = (JScrollPane)obj;
    	    	
    	    	JViewport port = (JViewport) scrollpane.getComponent(0);
    	    	
    	    	JTextArea area = (JTextArea) port.getComponent(0);
    	    	
    	    	if (fields++ > 0) 
                	result += (char)252;
    	    	
    	    	result += area.getText();
    	    	
    	    }

        }

        // The dialog is hidden rather than disposed, so result is still available to whoever
        // opened it.
        setVisible(false);
        
    }
    
    private void maximizeScreen() {

		setBounds(getMaxBounds());
	}

    /**
     * Uses the screen bounds minus the insets, for example a taskbar. A 1920x1080 screen with a
     * 40-pixel bottom inset gives (0, 0, 1920, 1040).
     */
    private Rectangle getMaxBounds() {
    	
		Insets screenInsets = this.getToolkit().getScreenInsets(this.getGraphicsConfiguration());

		Rectangle screenSize = this.getGraphicsConfiguration().getBounds();

		Rectangle maxBounds = new Rectangle(screenInsets.left, screenInsets.top, screenSize.width
				- screenInsets.right - screenInsets.left, screenSize.height - screenInsets.bottom - screenInsets.top);

		return maxBounds;
	}
    
}
