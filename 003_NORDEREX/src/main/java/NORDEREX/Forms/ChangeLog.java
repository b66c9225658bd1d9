/*
 * A dialog that shows update notes in a read-only, word-wrapped area, with two buttons. Each
 * button stores its choice in a static field and disposes the dialog, and callers then read the
 * choice through responce(). Because the field is static, only the answer from the most recent
 * dialog is kept.
 */
package NORDEREX.Forms;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows the release notes of an update and asks whether to update now.
 */
public class ChangeLog extends JDialog {

    // JOptionPane.YES_OPTION or NO_OPTION once a button was pressed, -1 before
    private static int response = -1;

    public ChangeLog(JFrame parent, boolean modal, String notes) {
        super(parent, "Update found", modal);
        // Resetting here means a dialog closed by its window button reports -1, not the answer
        // left by an earlier dialog.
        response = -1;

        JTextArea notesArea = new JTextArea(notes, 15, 50);
        notesArea.setEditable(false);
        notesArea.setLineWrap(true);
        notesArea.setWrapStyleWord(true);

        JButton yesButton = new JButton("Update now");
        JButton noButton = new JButton("Not now");
        yesButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                answer(JOptionPane.YES_OPTION);
            }
        });
        noButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                answer(JOptionPane.NO_OPTION);
            }
        });

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(yesButton);
        buttons.add(noButton);

        getContentPane().setLayout(new BorderLayout(5, 5));
        getContentPane().add(new JLabel("An update is available. What's new:"), BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(notesArea), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(parent);
    }

    private void answer(int value) {
        response = value;
        dispose();
    }

    /**
     * Returns -1 until a button of the current dialog is pressed. For a modal dialog, reading this
     * after setVisible(true) returns gives the final answer.
     */
    public static int responce() {
        return response;
    }
}
