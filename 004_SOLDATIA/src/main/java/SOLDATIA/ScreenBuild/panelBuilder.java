package SOLDATIA.ScreenBuild;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * Builds a Swing panel from one delimited build string: fields split on 'ý', attributes on 'ü',
 * flags on '&'. Index 1 holds screen size and optional font; every later field describes one
 * widget.
 */
public class panelBuilder extends JPanel {


    /**
     * Tag arrays shorter than this are padded with empty strings so that fixed indexes up to 14
     * never go out of bounds.
     */
    private final int numTagAttributes = 15;// number of tag attributes required for each widget
    /**
     * Flag arrays are padded to this length so that indexes such as 9, 10 and 12 are always
     * readable.
     */
    private final int numFlagAttributes = 16;// number of flag attributes required for each widget
    private Color clrForeground = Color.black;

    /**
     * Widget state is held in fields set per widget in initPanel and read by the build methods, so
     * it must be assigned before any build call.
     */
    private TableLayoutConstraints tblCon = null;// holds the table's row and column constraints
    private String strName = null;// holds the widget's name
    private String strHelp = null;// holds the widget's context sensitive help text
    private boolean bDisabled = true;// is this widget disabled?
    private Font panelFont = new Font("Tahoma", Font.PLAIN, 11);
    private Font compFont = null;// holds the widget's font setting otherwise uses default
    public static final Font FONT_LBL = new Font("Tahoma", Font.PLAIN, 11);
    public static final Font FONT_FLD = new Font("Tahoma", Font.PLAIN, 11);
    public static final Font FONT_BTN = new Font("Tahoma", Font.BOLD, 11);
    
    /**
     * Constructor
     * @param buildString String specifying how screen should be built
     * @throws Exception If there is a build error
     */
    public panelBuilder(String buildString) throws Exception {

        try {
                    initPanel(buildString);
        } catch (Exception exc) {
            // Rethrows unchanged; initPanel has already prefixed the message with "Cannot build
            // panel".
            throw exc;
        }

    }
    /**
     * This method expands array used elsewhere for easy looping
     * @param array Array to be expanded by one element
     * @param element element to fill in gap in the expanded array
     * @return expanded array
     */
    private String[] addElements(String[] array, String element) {

        // Copies into an array one longer, e.g. length 3 becomes 4 with element at index 3; the
        // caller loops until the target length is reached.
        String[] temp = new String[array.length + 1];
        System.arraycopy(array, 0, temp, 0, array.length);
        temp[temp.length - 1] = element;
        return temp;

    }
    /**
     * This method builds the screen
     * @param buildString String specifying how screen should be built
     * @throws Exception
     */
    private void initPanel(String buildString) throws Exception {

        try {
            String tagType = "";// what is the widget's type - e.g. combo box. button, text field etc.
            String[] flagString;// array that hold widget's flag attributes
            int nWidth, nHeight;
            double cellCols[], cellRows[];
            String[] tagString;// tag attributes
            // Index 0 is never read; an input with fewer than two fields fails here and is
            // rethrown as a build error.
            String[] screenDetails = buildString.split(String.valueOf('ý'));

            String[] screen_info = screenDetails[1].split(String.valueOf('ü'));

            // The column count is one less than the given width; for example, "10" yields 9
            // columns of preferred size (-1).
            nWidth = Integer.parseInt(screen_info[1]) - 1;
            nHeight = Integer.parseInt(screen_info[2]);



            cellCols = new double[nWidth];// defines width of panel
            cellRows = new double[nHeight];// defines height of panel
            Arrays.fill(cellCols, -1.0);
            Arrays.fill(cellRows, -1.0);
            double size[][] = {cellCols, cellRows};
            setLayout(new TableLayout(size));

            // The panel font is optional and appears only when the screen info has at least nine
            // fields.
            if (screen_info.length >= 9) {//we have panel fonts
                String strFont = screen_info[8];
                String[] vecFonts = strFont.split(String.valueOf('&'));
                if (vecFonts.length > 2) {//we are receiving font details

                    String fontName = vecFonts[0];
                    String fontStyle = vecFonts[1];
                    String fontSize = vecFonts[2];
                    // An empty font name becomes null, which lets Font fall back to its default
                    // family.
                    if (fontName.equals("")) {
                        fontName = null;
                    }
                    // Any style other than "bold" or "italic", including a capitalised one, maps
                    // to plain, since no lower-casing is done here, unlike getFont.
                    int nFontStyle = fontStyle.equals("bold") ? Font.BOLD : fontStyle.equals("italic") ? Font.ITALIC : Font.PLAIN;
                    int nFontSize = Integer.parseInt(fontSize);
                    panelFont = new Font(fontName, nFontStyle, nFontSize);

                }

            }
            // The panel font is set before widgets are built, because getFont falls back to
            // panelFont.
            setFont(panelFont);
            // Now build other objects in the screen
            for (int i = 2; i < screenDetails.length; i++) {
                tagString = screenDetails[i].split(String.valueOf('ü'));

                while (tagString.length < numTagAttributes) {
                    tagString = addElements(tagString, "");
                }
                // Flags are split on the '&' literal; split treats it as a regex, but '&' has no
                // special meaning there.
                flagString = tagString[7].split("&");
                while (flagString.length < numFlagAttributes) {

                    flagString = addElements(flagString, "");
                }

                tagType = tagString[0];
                strName = tagString[5];

                strHelp = tagString[6];
                // Only flag "1" disables the widget.
                bDisabled = flagString[9].equals("1");

                // figure out font to use
                compFont = getFont(tagString);

                // Layout must be calculated before the type dispatch, since every builder adds
                // itself using tblCon.
                tblCon = setLayout(tagString);//calculate component's layout

                // An unrecognised type code builds nothing, but its font and layout are still
                // parsed and can throw.
                if (tagType.equals("b")) {//we are creating a a button
                    buildButton(tagString, flagString);
                }

                if (tagType.equals("t")) {//we are creating a a label
                    buildLabel(tagString, flagString);
                }
                if (tagType.equals("i")) {//we are creating a a TextField
                    buildTextField(tagString, flagString);
                }
                if (tagType.equals("s")) {//we are creating a select statement
                    buildCombo(tagString, flagString);
                }
                if (tagType.equals("a")) {//we are creating a TextArea
                    buildTextArea(tagString, flagString);
                }

                if (tagType.equals("r")) {//we are creating a separator
                    buildSeparator(tagString, flagString);
                }
            }

        } catch (Exception exc) {

            // The original exception is wrapped with only its message, so the stack trace and
            // cause are lost.
            throw new Exception("Cannot build panel " + exc.getMessage());
        }
    }
    /**
     * This method retrieves and sets row and column constraints for current widget
     * @param tagString Array elements specifying attributes od current element
     * @return TableLayoutConstraints holding row and column constraints
     */
    private TableLayoutConstraints setLayout(String[] tagString) {

        // figure out how many rows and columns the widget spans and fill it in
        // the table layout
        int nCol = Integer.parseInt(tagString[1]);
        // Rows are shifted to zero-based but columns are not; each span counts the widget's own
        // cell. For example, col 2, row 3, spans 1 and 2 give cells (2,2) through (2,3).
        int nRow = Integer.parseInt(tagString[2]) - 1;
        int nColWgt = Integer.parseInt(tagString[3]);
        int nRowWgt = Integer.parseInt(tagString[4]);
        return new TableLayoutConstraints(nCol, nRow, nCol + nColWgt - 1, nRow + nRowWgt - 1, 2, 2);
    }
    /**
     * This method determines and returns style for current element
     * @param tagString Array elements specifying attributes od current element
     * @return Font with required attributes
     */
    private Font getFont(String[] tagString) {

        Font fontTag = panelFont;

        String strFont = tagString[8];
        // An empty font field keeps the panel font; a non-empty field must contain three '&' parts
        // or indexing throws.
        if (strFont.length() > 0) {
            String[] vecFont = strFont.split(String.valueOf('&'));
            String strFontName = vecFont[0];
            String strFontStyle = vecFont[1].toLowerCase();
            int nFontStyle = strFontStyle.equals("bold") ? Font.BOLD : strFontStyle.equals("italic") ? Font.ITALIC : Font.PLAIN;
            int nFontSize = Integer.parseInt(vecFont[2]);

            fontTag = new Font(strFontName, nFontStyle, nFontSize);
        }

        return fontTag;
    }
    /**
     * This method creates a JSeparator in current form
     * @param tagInfo Array elements specifying attributes od current element
     * @param flagInfo Array holding flag attributes
     */
    private void buildSeparator(String[] tagInfo, String[] flagInfo) {

        JSeparator sep = new JSeparator();
        sep.setName(strName);
        JPanel sepPnl = new JPanel(new BorderLayout());

        sepPnl.add(Box.createVerticalStrut(10), BorderLayout.NORTH);
        sepPnl.add(sep, BorderLayout.CENTER);

        // Sets vertical alignment to value 1 so that the strut-plus-line panel sits in its cell
        // and does not stretch.
        tblCon.vAlign = 1;
        add(sepPnl, tblCon);


    }
    
   /**
     * This method creates a JComboBox in current form
     * @param tagInfo Array elements specifying attributes od current element
     * @param flagInfo Array holding flag attributes
     */
    private void buildCombo(String[] tagInfo, String[] flagInfo) {

        // A row span above 1 makes a list instead of a drop-down, with the same items.
        if (Integer.parseInt(tagInfo[4]) > 1) { // create a JList object

            DefaultListModel lstModel = new DefaultListModel();
            for (String strItem : tagInfo[11].split(String.valueOf('ø'))) {
                String[] pair = strItem.split(String.valueOf('ö'));
                lstModel.addElement(new ComboBoxItem(pair[0], pair.length > 1 ? pair[1] : pair[0]));
            }
            JList lst = new JList(lstModel);
            String strIsMultiple = flagInfo[12];
            if (strIsMultiple.equals("1")) {
                lst.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            } else {
                lst.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            }
            lst.setName(strName);
            lst.setEnabled(!bDisabled);
            lst.setToolTipText(strHelp);
            if (compFont != null) {
                lst.setFont(compFont);
            }
            JScrollPane scrollPane = new JScrollPane(lst);
            scrollPane.setPreferredSize(lst.getPreferredSize());
            scrollPane.setName(strName);
            add(scrollPane, tblCon);
        } else {// create a JComboBox object

            JComboBox chc = new JComboBox();
            chc.setName(strName);
            chc.setEnabled(!bDisabled);
            if (compFont != null) {
                chc.setFont(compFont);
            }
            add(chc, tblCon);

            // Items are separated by 'ø' and each item's value and label by 'ö'; a lone part is
            // used as both.
            String[] cmbItems = tagInfo[11].split(String.valueOf('ø'));
            String[] pair;
            ComboBoxItem cmbitem;
            String selectedItem = tagInfo[12];
            int selectedIndex = 0;
            chc.removeAllItems();

            for (int j = 0; j < cmbItems.length; j++) {
                String strItem = cmbItems[j];
                pair = strItem.split(String.valueOf('ö'));
                if (pair.length > 1) {
                    cmbitem = new ComboBoxItem(pair[0], pair[1]);
                } else {
                    cmbitem = new ComboBoxItem(pair[0], pair[0]);
                }

                // If several items match, the last one wins; with no match, index 0 is selected.
                if (pair[0].equals(selectedItem)) {
                    selectedIndex = j;
                }
                chc.addItem(cmbitem);
            }
            Dimension d = chc.getPreferredSize();
            chc.setSize(d);
            String cWidth = tagInfo[13];
            String cDepth = tagInfo[14];
            // Width and depth are optional; an empty string leaves the preferred width and the
            // default row count.
            if (!cWidth.equals("")) {
                chc.setSize(Integer.parseInt(cWidth), d.height);
            }
            if (!cDepth.equals("")) {
                chc.setMaximumRowCount(Integer.parseInt(cDepth));
            }
            // adding the first item auto-selects it, so apply the requested selection explicitly
            if (selectedIndex < chc.getItemCount()) {
                chc.setSelectedIndex(selectedIndex);
            }

            chc.setName(strName);

        }
    }
    /**
     * This method creates a JTextField in current form
     * @param tagInfo Array elements specifying attributes od current element
     * @param flagString Array holding flag attributes
     */
    private void buildTextField(String[] tagInfo, String[] flagString) {

        JTextField txt = null;

        // The column span doubles as the text field's character width.
        txt = new JTextField(Integer.parseInt(tagInfo[3]));


        txt.setMinimumSize(txt.getPreferredSize());
        add(txt, tblCon);

        txt.setName(strName);
        // Read-only flag "2" disables the field, which shows its own name as text, has no border,
        // and uses the foreground colour for disabled text.
        if (flagString[9].equals("2")) {// this field is read-only

            bDisabled = true;
            txt.setBackground(getBackground());
            txt.setText(strName);
            txt.setBorder(null);
            txt.setDisabledTextColor(clrForeground);
        }

        txt.setEnabled(!bDisabled);
        txt.setForeground(clrForeground);
        txt.setToolTipText(strHelp);

        String strAlign = flagString[10];
        // Alignment is applied only when given; any code other than "r" or "c" means left.
        int ialign = 0;
        if (!strAlign.equals("")) {

            ialign = JLabel.LEFT;
            if (strAlign.equals("r")) {
                ialign = JLabel.RIGHT;
            }
            if (strAlign.equals("c")) {
                ialign = JLabel.CENTER;
            }

            txt.setHorizontalAlignment(ialign);

        }

        if (compFont != null) {
            txt.setFont(compFont);
        }


    }
    /**
     * This method creates a JTextArea in current form
     * @param tagInfo Array elements specifying attributes od current element
     * @param flagString Array holding flag attributes
     */
    private void buildTextArea(String[] tagInfo, String[] flagString) {

        // The text area's rows and columns come from the row and column spans.
        JTextArea ta = new JTextArea(Integer.parseInt(tagInfo[4]), Integer.parseInt(tagInfo[3]));
        ta.setMinimumSize(new Dimension(ta.getPreferredSize()));
        ta.setName(strName);
        ta.setEnabled(!bDisabled);
        ta.setToolTipText(strHelp);
        if (compFont != null) {
            ta.setFont(compFont);
        }
        JScrollPane scrollPane = new JScrollPane(ta);
        scrollPane.setName(strName);

        add(scrollPane, tblCon);


    }
    /**
     * This method creates a JButton in current form
     * @param tagInfo Array elements specifying attributes od current element
     * @param flagInfo Array holding flag attributes
     */
    private void buildButton(String[] tagInfo, String[] flagInfo) {

        // Button names use "text&command", and the part after '&' becomes the action command.
        String[] vecNames = strName.split(String.valueOf('&'));
        String strBtnName = vecNames[0];
        JButton btn = new JButton(strBtnName);
        btn.setToolTipText(strHelp);

        // The "÷" name is shown as a down-arrow glyph; a component font set later replaces the
        // Serif font.
        if (strBtnName.equals("÷")) {
            btn.setFont(new Font("Serif", Font.PLAIN, 10));
            btn.setText("▼");
        }
        if (vecNames.length > 1) {
            btn.setActionCommand(vecNames[1]);
        }
        btn.setName(strName);
        btn.setEnabled(!bDisabled);

        if (compFont != null) {

            btn.setFont(compFont);
        }

        add(btn, tblCon);


    }
    /**
     * This method creates a label in current form
     * @param tagString Array elements specifying attributes od current element
     * @param flagString Array holding flag attributes
     */
    private void buildLabel(String[] tagString, String[] flagString) {

        String[] vecNames = strName.split(String.valueOf('&'));
        String strAlign = flagString[10];
        // Labels default to right alignment unless the code is "l" or "c", unlike text fields,
        // which default to left.
        int nAlign = strAlign.equals("l") ? JLabel.LEFT : strAlign.equals("c") ? JLabel.CENTER : JLabel.RIGHT;
        JLabel lbl = new JLabel(vecNames[0], nAlign);
        // A third '&' part, when present, is used as the component name instead of the display
        // text.
        if (vecNames.length > 2) {
            lbl.setName(vecNames[2]);
        } else {
            lbl.setName(vecNames[0]);
        }
        lbl.setEnabled(!bDisabled);

        if (compFont != null) {
            lbl.setFont(compFont);
        }
        add(lbl, tblCon);


    }
}
