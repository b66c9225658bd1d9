package galreno.ui;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * The host's buttons (ESC F L BUT): one button for each name, and a click sends the name to the
 * host through the terminal.
 */
public class ButtonPanel extends JPanel
{
  public ButtonPanel(String[] names, final Terminal terminal){
    super(new FlowLayout(FlowLayout.CENTER));
    for(int i = 0; i < names.length; i++){
      // An empty name makes no button; the other names keep their order.
      if(names[i].equals("")) continue;
      // A final copy per loop pass, so each listener sends its own name.
      final String name = names[i];
      JButton button = new JButton(name);
      // The button takes no focus, so after a click keys still go to the terminal.
      button.setFocusable(false);
      button.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          terminal.sendButtonString(name);
        }
      });
      add(button);
    }
  }
}
