/*
 * A progress dialog that does not block its owner: a label above a percentage bar, both changed
 * through updateProgress, with getText reading the label back. One constructor takes a frame as
 * owner and the other a dialog.
 */
package NORDEREX.Forms;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * A small, non-modal dialog with a progress bar and a line of text.
 */
public class UniProgress extends JDialog {

    public enum progOptions {
        BARANDTEXT
    }

    private JLabel progressLabel = new JLabel(" ");
    private JProgressBar progressBar = new JProgressBar(0, 100);

    public UniProgress(JFrame owner, String title, progOptions options) {
        super((Frame) owner, title, false);
        initComponents();
    }

    public UniProgress(JDialog owner, String title, progOptions options) {
        super((Dialog) owner, title, false);
        initComponents();
    }

    private void initComponents() {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        progressBar.setStringPainted(true);
        panel.add(progressLabel, BorderLayout.NORTH);
        panel.add(progressBar, BorderLayout.CENTER);
        setContentPane(panel);
        // The close button does nothing, so the dialog stays open until the code that opened it
        // hides or disposes it.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setSize(400, 100);
    }

    /**
     * Sets the text line first and then the bar; a null progress fails with NullPointerException
     * at intValue.
     */
    public void updateProgress(String text, Integer progress) {
        progressLabel.setText(text);
        updateProgress(progress);
    }

    public void updateProgress(Integer progress) {
        progressBar.setValue(progress.intValue());
    }

    public String getText() {
        return progressLabel.getText();
    }
}
