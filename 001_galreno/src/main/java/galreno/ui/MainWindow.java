package galreno.ui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import galreno.config.AppConfig;
import galreno.emulation.EnhancedWyseUtilities;
import galreno.interfaces.IUVTermContainer;
import galreno.utils.GalreNoIconsFactory;
import galreno.utils.ProgressEvent;
import galreno.utils.UIUtilities;
import imageServer.ImageViewer;

/**
 * The main window: a tab for each terminal session, the selected session's title and status, and
 * a progress dialog for long operations.
 */
public class MainWindow extends JFrame implements IUVTermContainer
{
  protected JTabbedPane tabs = new JTabbedPane();
  protected JLabel status = new JLabel(" ");
  private JDialog progressDialog = null;
  private JLabel progressText;
  private JProgressBar progressBar;

  public MainWindow(){
    super(UIUtilities.productName);
    setIconImage(GalreNoIconsFactory.getImageIcon(GalreNoIconsFactory.Icons.LOGO).getImage());
    status.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
    getContentPane().add(tabs, BorderLayout.CENTER);
    getContentPane().add(status, BorderLayout.SOUTH);
    tabs.addChangeListener(e -> {
      Terminal terminal = getSelectedTerminal();
      if(terminal != null) terminal.requestFocus();
    });
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
  }

  public Terminal getSelectedTerminal(){
    return (Terminal)tabs.getSelectedComponent();
  }

  public void openSession(final Terminal terminal){
    SwingUtilities.invokeLater(() -> {
      if(tabs.indexOfComponent(terminal) < 0)
        tabs.addTab(UIUtilities.productName, terminal);
      tabs.setSelectedComponent(terminal);
      pack();
      terminal.requestFocus();
    });
  }

  public void closeSession(final Terminal terminal, boolean updateDisplay){
    if(!updateDisplay) return;
    SwingUtilities.invokeLater(() -> {
      tabs.remove(terminal);
      if(tabs.getTabCount() == 0) setTitle(UIUtilities.productName);
    });
  }

  public void reloadLayout(){
    SwingUtilities.invokeLater(() -> {
      pack();
      validate();
    });
  }

  public void updateTab(final Terminal terminal, final String value){
    SwingUtilities.invokeLater(() -> {
      int index = tabs.indexOfComponent(terminal);
      if(index >= 0) tabs.setTitleAt(index, value);
    });
  }

  public void updateTitle(final Terminal terminal, final String value){
    SwingUtilities.invokeLater(() -> {
      if(tabs.getSelectedComponent() == terminal || tabs.indexOfComponent(terminal) < 0)
        setTitle(UIUtilities.productName + " - " + value);
    });
  }

  public void updateStatus(final Terminal terminal, final String value){
    SwingUtilities.invokeLater(() -> {
      if(tabs.getSelectedComponent() == terminal || tabs.indexOfComponent(terminal) < 0)
        status.setText(value);
    });
  }

  public void updateDebug(String text, int type){
    if(!AppConfig.getProperty("debug", "0").equals("0"))
      System.out.println("debug " + type + ": " + text);
  }

  public void openProgressDialog(final String title, final boolean showBar, final int progressLimit){
    SwingUtilities.invokeLater(() -> {
      if(progressDialog == null){
        progressDialog = new JDialog(this, title, false);
        progressText = new JLabel(" ");
        progressText.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
        progressBar = new JProgressBar();
        progressBar.setStringPainted(true);
        progressDialog.getContentPane().add(progressText, BorderLayout.NORTH);
        progressDialog.getContentPane().add(progressBar, BorderLayout.SOUTH);
        progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        progressDialog.setSize(400, 100);
        progressDialog.setLocationRelativeTo(this);
      }
      progressDialog.setTitle(title);
      progressBar.setMaximum(progressLimit > 0 ? progressLimit : 100);
      progressBar.setVisible(showBar);
      progressDialog.setVisible(true);
    });
  }

  // A progress without an open dialog opens one
  public void updateProgress(final ProgressEvent event){
    if(progressDialog == null) openProgressDialog(UIUtilities.productName, false, 100);
    SwingUtilities.invokeLater(() -> {
      if(progressDialog == null) return;
      if(!event.getText().equals("")) progressText.setText(event.getText());
      progressBar.setIndeterminate(event.isIndeterminate());
      if(event.isIndeterminate()) progressBar.setVisible(true);
      if(event.getProgress() >= 0){
        progressBar.setVisible(true);
        progressBar.setValue(event.getProgress());
      }
    });
  }

  public void closeProgressDialog(){
    SwingUtilities.invokeLater(() -> {
      if(progressDialog != null) progressDialog.dispose();
      progressDialog = null;
    });
  }

  public void showHelp(String url){
    EnhancedWyseUtilities.webBrowse(url);
  }

  public void showImageViewer(final String[] files) throws Exception{
    SwingUtilities.invokeLater(() -> new ImageViewer(files).setVisible(true));
  }
}
