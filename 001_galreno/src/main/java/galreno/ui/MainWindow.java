package galreno.ui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import NORDEREX.Forms.UniSplash;
import galreno.config.AppConfig;
import galreno.config.Machine;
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
    JMenu session = new JMenu("Session");
    JMenuItem newSession = new JMenuItem("New Session...");
    newSession.addActionListener(e -> connectPrompt());
    session.add(newSession);
    JMenuBar menuBar = new JMenuBar();
    menuBar.add(session);
    setJMenuBar(menuBar);
  }

  /**
   * Starts GalreNo: args[0] is the settings file under the settings folder. Checks for an update
   * when the autoUpdate setting is "true", then shows the window and asks for a host.
   */
  public static void main(String[] args) throws Exception {
    UIUtilities.setJIDELAF();
    AppConfig.readSchemes(AppConfig.class.getResourceAsStream("schemes.xml"));
    AppConfig.readConfig(args);
    if(AppConfig.getProperty("autoUpdate", "true").equals("true"))
      checkForUpdate();
    SwingUtilities.invokeLater(() -> {
      MainWindow window = new MainWindow();
      window.setDefaultCloseOperation(EXIT_ON_CLOSE);
      window.setSize(800, 600);
      window.setLocationRelativeTo(null);
      window.setVisible(true);
      window.connectPrompt();
    });
  }

  /** Runs the update check of NORDEREX's splash and waits until it is done; an update ends the program. */
  private static void checkForUpdate() throws Exception {
    File jar = new File(MainWindow.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    String programFolder = jar.getParentFile().getPath() + File.separator;
    final boolean[] finished = {false};
    UniSplash splash = new UniSplash(null, UIUtilities.productName + "~Version " + UIUtilities.getVersion() + "~" + AppConfig.settingsFileName,
        AppConfig.getProperty("WebPath", UIUtilities.webPath), programFolder, AppConfig.getProxyParms(), UIUtilities.getVersion()) {
      // the check hides the splash when it is done, which may be before it is first shown
      public void setVisible(boolean visible) {
        synchronized(finished) {
          if(visible && finished[0]) return;
          if(!visible){
            finished[0] = true;
            finished.notifyAll();
          }
          super.setVisible(visible);
        }
      }
    };
    splash.setVisible(true);
    synchronized(finished) {
      while(!finished[0]) finished.wait();
    }
    splash.dispose();
  }

  /** Asks for a host, last used first, and a user name, and opens a session on it. */
  public void connectPrompt(){
    JComboBox hosts = new JComboBox(AppConfig.getHosts());
    hosts.setEditable(true);
    JTextField user = new JTextField(15);
    hosts.addActionListener(e -> {
      Machine machine = AppConfig.getMachineforHost(String.valueOf(hosts.getSelectedItem()));
      if(machine != null && machine.getUser() != null) user.setText(machine.getUser());
    });
    if(hosts.getItemCount() > 0) hosts.setSelectedIndex(0);
    JPanel fields = new JPanel(new GridLayout(4, 1));
    fields.add(new JLabel("Host"));
    fields.add(hosts);
    fields.add(new JLabel("User name"));
    fields.add(user);
    int answer = JOptionPane.showConfirmDialog(this, fields, "Connect to Host", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
    String host = String.valueOf(hosts.getSelectedItem()).trim();
    if(answer == JOptionPane.OK_OPTION && !host.equals("") && hosts.getSelectedItem() != null)
      connect(host, user.getText().trim());
  }

  /** Opens a session: a controller socket, or telnet when the connecttype setting is "0". */
  public void connect(final String host, final String user){
    final Machine machine = AppConfig.getMachineforHost(host);
    final Terminal terminal = new Terminal(new Hashtable(), this);
    new Thread(() -> {
      if(String.valueOf(terminal.properties.get("connectType")).equals("0"))
        terminal.online(host, 23, user, machine != null && machine.getAutoLogin());
      else
        terminal.online(host, machine != null ? machine.getPort() : 0, user);
    }).start();
  }

  public Terminal getSelectedTerminal(){
    return (Terminal)tabs.getSelectedComponent();
  }

  public void openSession(final Terminal terminal){
    SwingUtilities.invokeLater(() -> {
      if(tabs.indexOfComponent(terminal) < 0)
        tabs.addTab(String.valueOf(terminal.getClientProperty("tab")), terminal);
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
      // kept for a tab that is not open yet
      terminal.putClientProperty("tab", value);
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
