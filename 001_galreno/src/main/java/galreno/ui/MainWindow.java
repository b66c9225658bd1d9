/*
 * Builds the application frame and fills it with a tabbed pane of terminal sessions, a status line
 * and menus whose items open the prompts. Each prompt gathers its fields through ask, writes the
 * answers into AppConfig, and either applies them to every open session or starts a connection or
 * FTP transfer on a worker thread. Sessions report back through the IUVTermContainer methods from
 * any thread, and each report is posted to the Swing event thread with invokeLater before it
 * touches a component. The progress dialog and its label and bar are built lazily on the event
 * thread and dropped by closeProgressDialog, so updateProgress builds one itself if none is open.
 */
package galreno.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import NORDEREX.Forms.UniAboutDialog;
import NORDEREX.Forms.UniSplash;
import galreno.config.AppConfig;
import galreno.config.ColorScheme;
import galreno.config.FTPSite;
import galreno.config.Machine;
import galreno.emulation.EnhancedWyseUtilities;
import galreno.interfaces.IUVTermContainer;
import galreno.utils.GalreNoIconsFactory;
import galreno.utils.ProgressEvent;
import galreno.utils.UIUtilities;
import imageServer.ImageViewer;

/**
 * The main window's content: a tab for each terminal session, the selected session's title and
 * status, and a progress dialog for long operations. It sits inside its frame, which is the
 * window ancestor that the sessions and services look up.
 */
public class MainWindow extends JPanel implements IUVTermContainer
{
  /**
   * Public and final so main can change its close operation; the panel becomes its content pane in
   * the constructor.
   */
  public final JFrame frame = new JFrame(UIUtilities.productName);
  protected JTabbedPane tabs = new JTabbedPane();
  protected JLabel status = new JLabel(" ");
  /**
   * Null whenever no progress dialog exists; progressText and progressBar are only set once it is
   * first built, so code must go through showProgressDialog before using them.
   */
  private JDialog progressDialog = null;
  private JLabel progressText;
  private JProgressBar progressBar;

  public MainWindow(){
    super(new BorderLayout());
    frame.setContentPane(this);
    frame.setIconImage(GalreNoIconsFactory.getImageIcon(GalreNoIconsFactory.Icons.LOGO).getImage());
    status.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
    add(tabs, BorderLayout.CENTER);
    add(status, BorderLayout.SOUTH);
    // Gives keyboard focus to the session whose tab was just selected; after the last tab is
    // removed there is no selection and nothing gets focus.
    tabs.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        Terminal terminal = getSelectedTerminal();
        if(terminal != null) terminal.requestFocus();
      }
    });
    // The main window replaces this with EXIT_ON_CLOSE; in either case the closing listener below
    // runs first, when the user asks to close.
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        AppConfig.removeSessionFiles();
      }
    });
    // Each menu item only calls a prompt, which runs on the event thread because menu actions are
    // delivered there.
    JMenu session = new JMenu("Session");
    JMenuItem newSession = new JMenuItem("New Session...");
    newSession.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        connectPrompt();
      }
    });
    session.add(newSession);
    JMenu transfer = new JMenu("Transfer");
    JMenuItem upload = new JMenuItem("FTP Upload...");
    upload.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        ftpPrompt(true);
      }
    });
    transfer.add(upload);
    JMenuItem download = new JMenuItem("FTP Download...");
    download.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        ftpPrompt(false);
      }
    });
    transfer.add(download);
    JMenu settings = new JMenu("Settings");
    JMenuItem colours = new JMenuItem("Colours...");
    colours.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        colourPrompt();
      }
    });
    settings.add(colours);
    JMenuItem font = new JMenuItem("Font...");
    font.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        fontPrompt();
      }
    });
    settings.add(font);
    JMenuItem proxy = new JMenuItem("Proxy...");
    proxy.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        proxyPrompt();
      }
    });
    settings.add(proxy);
    JMenu help = new JMenu("Help");
    JMenuItem about = new JMenuItem("About " + UIUtilities.productName);
    about.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        new UniAboutDialog(frame, UIUtilities.productName, UIUtilities.getVersion()).setVisible(true);
      }
    });
    help.add(about);
    JMenuBar menuBar = new JMenuBar();
    menuBar.add(session);
    menuBar.add(transfer);
    menuBar.add(settings);
    menuBar.add(help);
    frame.setJMenuBar(menuBar);
  }

  /**
   * Starts GalreNo: args[0] is the settings file under the settings folder. Checks for an update
   * when the autoUpdate setting is "true", then shows the window and asks for a host.
   */
  public static void main(String[] args) throws Exception {
    // The look and feel is set before any component is made, so every component is created with
    // it; the schemes come from a classpath resource beside AppConfig.
    UIUtilities.setJIDELAF();
    AppConfig.readSchemes(AppConfig.class.getResourceAsStream("schemes.xml"));
    AppConfig.readConfig(args);
    // A missing autoUpdate setting counts as "true"; the check runs on the main thread and blocks
    // until it is done, before the window exists.
    if(AppConfig.getProperty("autoUpdate", "true").equals("true"))
      checkForUpdate();
    // The window is built on the event thread, and EXIT_ON_CLOSE there means closing the first
    // window ends the program.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        MainWindow window = new MainWindow();
        window.frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        window.frame.setSize(800, 600);
        window.frame.setLocationRelativeTo(null);
        window.frame.setVisible(true);
        window.connectPrompt();
      }
    });
  }

  /** Runs the update check of NORDEREX's splash and waits until it is done; an update ends the program. */
  private static void checkForUpdate() throws Exception {
    // the autoupdater is started in, and updates, the current folder: the install folder for the start script
    String programFolder = System.getProperty("user.dir") + File.separator;
    // A one-element array serves both as the lock and as a flag the anonymous subclass can change
    // from its setVisible override.
    final boolean[] finished = {false};
    UniSplash splash = new UniSplash(null, UIUtilities.productName + "~Version " + UIUtilities.getVersion() + "~" + AppConfig.settingsFileName,
        AppConfig.getProperty("WebPath", UIUtilities.webPath), programFolder, AppConfig.getProxyParms(), UIUtilities.getVersion()) {
      // the check hides the splash when it is done, which may be before it is first shown
      public void setVisible(boolean visible) {
        // Holding the lock makes the flag test, the flag change and the show or hide one step,
        // whichever thread calls setVisible.
        synchronized(finished) {
          // Once the splash has been hidden, a later request to show it is ignored, so a check
          // that finishes early keeps it from appearing.
          if(visible && finished[0]) return;
          if(!visible){
            // Any hide counts as the end of the check and wakes the main thread waiting below.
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
    // Editable so that a host not yet in the list can be typed in.
    JComboBox hosts = new JComboBox(AppConfig.getHosts());
    hosts.setEditable(true);
    JTextField user = new JTextField(15);
    // Picking a known host whose machine has a user name fills that name in; an unknown host
    // leaves the field as it is.
    hosts.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Machine machine = AppConfig.getMachineforHost(String.valueOf(hosts.getSelectedItem()));
        if(machine != null && machine.getUser() != null) user.setText(machine.getUser());
      }
    });
    // Selecting an item fires the action listener, so the first host's user name is filled in
    // before the dialog appears.
    if(hosts.getItemCount() > 0) hosts.setSelectedIndex(0);
    boolean ok = ask("Connect to Host", new String[]{"Host", "User name"}, new Component[]{hosts, user});
    // String.valueOf turns a null selection into "null", which is why the null check below is
    // still needed before connecting.
    String host = String.valueOf(hosts.getSelectedItem()).trim();
    if(ok && !host.equals("") && hosts.getSelectedItem() != null)
      connect(host, user.getText().trim());
  }

  /** Shows the fields, each under its label, in an OK/Cancel dialog; true when OK is chosen. */
  private boolean ask(String title, String[] labels, Component[] inputs){
    // One column with a label row above each input row, for example two labels give four rows;
    // inputs must have at least as many entries as labels.
    JPanel fields = new JPanel(new GridLayout(labels.length * 2, 1));
    for(int i = 0; i < labels.length; i++){
      fields.add(new JLabel(labels[i]));
      fields.add(inputs[i]);
    }
    // Closing the dialog without choosing gives a result other than OK_OPTION, so it counts as
    // cancel.
    return JOptionPane.showConfirmDialog(this, fields, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION;
  }

  /**
   * Asks for an FTP site (known sites first, their user and password filled in), the local file
   * or folder and the remote folder or file, and runs the transfer, which saves the site.
   */
  public void ftpPrompt(final boolean upload){
    JComboBox sites = new JComboBox(AppConfig.getFTPHosts());
    sites.setEditable(true);
    JTextField user = new JTextField(20);
    JPasswordField password = new JPasswordField(20);
    // Choosing a known site fills in its saved user and password; an unknown site leaves both
    // fields unchanged.
    sites.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        FTPSite site = AppConfig.getFTPforHost(String.valueOf(sites.getSelectedItem()));
        if(site != null){
          user.setText(site.getUser());
          password.setText(site.getPassword());
        }
      }
    });
    if(sites.getItemCount() > 0) sites.setSelectedIndex(0);
    JTextField local = new JTextField(20);
    JButton browse = new JButton("...");
    browse.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        JFileChooser chooser = new JFileChooser();
        // A download asks for a folder to receive the file, while an upload asks for the file to
        // send.
        if(!upload) chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if(chooser.showOpenDialog(MainWindow.this) == JFileChooser.APPROVE_OPTION) local.setText(chooser.getSelectedFile().getPath());
      }
    });
    JPanel localPanel = new JPanel(new BorderLayout());
    localPanel.add(local, BorderLayout.CENTER);
    localPanel.add(browse, BorderLayout.EAST);
    JTextField remote = new JTextField(20);
    String[] labels = {"FTP site", "User", "Password", upload ? "Local file" : "Local folder", upload ? "Remote folder" : "Remote file"};
    if(!ask(upload ? "FTP Upload" : "FTP Download", labels, new Component[]{sites, user, password, localPanel, remote}))
      return;
    final String host = String.valueOf(sites.getSelectedItem()).trim();
    final String name = user.getText().trim();
    final String pass = new String(password.getPassword());
    String localPath = local.getText().trim();
    // A download's local path always ends with the separator, for example "/tmp" becomes "/tmp/".
    if(!upload && !localPath.endsWith(File.separator)) localPath += File.separator;
    final String localFinal = localPath;
    final String remotePath = remote.getText().trim();
    // The transfer runs on its own thread so the event thread stays free for progress updates;
    // note the argument order, local then remote for an upload but remote then local for a
    // download.
    new Thread(new Runnable() {
      public void run() {
        if(upload) UIUtilities.UploadFTP(MainWindow.this, host, name, pass, localFinal, remotePath);
        else UIUtilities.DownloadFTP(MainWindow.this, host, name, pass, remotePath, localFinal);
      }
    }).start();
  }

  /**
   * Asks for a colour scheme of schemes.xml by name, or Custom with a chosen foreground and
   * background, and applies it.
   */
  public void colourPrompt(){
    // Schemes are added in schemeProps order, so combo index i is schemeProps.get(i) and the final
    // Custom entry has index schemeProps.size().
    JComboBox schemes = new JComboBox();
    for(int i = 0; i < AppConfig.schemeProps.size(); i++)
      schemes.addItem(((ColorScheme)AppConfig.schemeProps.get(i)).getName());
    schemes.addItem("Custom");
    // A saved name not in this non-editable list leaves the selection where it was, so the first
    // entry stays selected.
    schemes.setSelectedItem(AppConfig.getProperty("activeScheme", "Custom"));
    if(JOptionPane.showConfirmDialog(this, schemes, "Colours", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
      return;
    // An index below the scheme count picks a named scheme; the one index equal to the count is
    // Custom.
    if(schemes.getSelectedIndex() < AppConfig.schemeProps.size()){
      AppConfig.setScheme((ColorScheme)AppConfig.schemeProps.get(schemes.getSelectedIndex()));
    }else{
      Color foreground = JColorChooser.showDialog(this, "Foreground", AppConfig.getColor("foreground", Color.white));
      // Cancelling the foreground chooser skips the background chooser, and cancelling either
      // leaves the settings untouched.
      Color background = foreground == null ? null : JColorChooser.showDialog(this, "Background", AppConfig.getColor("background", Color.blue));
      if(background == null) return;
      AppConfig.setColor("foreground", foreground);
      AppConfig.setColor("background", background);
      AppConfig.setProperty("activeScheme", "Custom");
    }
    applySettings();
  }

  /** Asks for a font of schemes.xml and a size, and applies them. */
  public void fontPrompt(){
    // The saved font name is upper-cased before it is matched against the listed names; a name
    // that matches none leaves the first font selected.
    JComboBox names = new JComboBox(AppConfig.fontProps.toArray());
    names.setSelectedItem(AppConfig.getProperty("fontName", "").toUpperCase());
    // The spinner runs from 6 to 72 in steps of 1; a saved size that is not a number, or that lies
    // outside that range, throws here before the dialog opens.
    JSpinner size = new JSpinner(new SpinnerNumberModel(Integer.parseInt(AppConfig.getProperty("fontSize", "12")), 6, 72, 1));
    if(!ask("Font", new String[]{"Font", "Size"}, new Component[]{names, size}))
      return;
    AppConfig.setProperty("fontName", String.valueOf(names.getSelectedItem()));
    AppConfig.setProperty("fontSize", String.valueOf(size.getValue()));
    applySettings();
  }

  /** Each open session takes the settings again, its screen sized to the font; settings.xml keeps them. */
  private void applySettings(){
    // Every tab holds a Terminal, since openSession is the only place tabs are added.
    for(int i = 0; i < tabs.getTabCount(); i++){
      Terminal terminal = (Terminal)tabs.getComponentAt(i);
      terminal.setColors();
      terminal.setFont();
      FontMetrics metrics = terminal.getFontMetrics((Font)terminal.properties.get("font"));
      terminal.displayObject.setSize(metrics.charWidth('@') * terminal.emulationObject.width, metrics.getHeight() * terminal.emulationObject.height);
    }
    // Packing lets the frame fit the new display sizes before the settings are saved.
    frame.pack();
    AppConfig.writeConfig();
  }

  /** Asks for the proxy's server, port, user and password, which the update check and web transfers use. */
  public void proxyPrompt(){
    String[] proxy = AppConfig.getProxyParms();
    // With no proxy saved, every field starts empty.
    if(proxy == null) proxy = new String[]{"", "", "", ""};
    JTextField server = new JTextField(proxy[0], 20);
    JTextField port = new JTextField(proxy[1], 20);
    JTextField user = new JTextField(proxy[2], 20);
    JPasswordField password = new JPasswordField(proxy[3], 20);
    if(!ask("Proxy", new String[]{"Server", "Port", "User", "Password"}, new Component[]{server, port, user, password}))
      return;
    // The four fields are joined with "~" in the order getProxyParms returns them, so server
    // "proxy" on port "8080" with no user gives "proxy~8080~~".
    AppConfig.updateProxy(server.getText().trim() + "~" + port.getText().trim() + "~" + user.getText().trim() + "~" + new String(password.getPassword()));
    AppConfig.writeConfig();
  }

  /** Opens a session: a controller socket, or telnet when the connecttype setting is "0". */
  public void connect(final String host, final String user){
    // Null for a host typed in for the first time, which the connection code below allows for.
    final Machine machine = AppConfig.getMachineforHost(host);
    final Terminal terminal = new Terminal(new Hashtable(), this);
    new Thread(new Runnable() {
      public void run() {
        // The connection type is read from the properties the new Terminal holds; a missing value
        // becomes "null" and takes the controller path.
        if(String.valueOf(terminal.properties.get("connectType")).equals("0"))
          terminal.online(host, 23, user, machine != null && machine.getAutoLogin());
        else
          terminal.online(host, machine != null ? machine.getPort() : 0, user);
      }
    }).start();
  }

  /**
   * Null when no tab is open.
   */
  public Terminal getSelectedTerminal(){
    return (Terminal)tabs.getSelectedComponent();
  }

  public void openSession(final Terminal terminal){
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // A terminal that already has a tab, as after a close with updateDisplay false, is only
        // selected again rather than added twice; its title is the "tab" client property, or
        // "null" if updateTab never ran.
        if(tabs.indexOfComponent(terminal) < 0)
          tabs.addTab(String.valueOf(terminal.getClientProperty("tab")), terminal);
        tabs.setSelectedComponent(terminal);
        frame.pack();
        terminal.requestFocus();
      }
    });
  }

  public void closeSession(final Terminal terminal, boolean updateDisplay){
    // Without updateDisplay the tab stays open, so openSession can select it again later.
    if(!updateDisplay) return;
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        tabs.remove(terminal);
        // With no sessions left, the frame title drops the session part.
        if(tabs.getTabCount() == 0) frame.setTitle(UIUtilities.productName);
      }
    });
  }

  public void reloadLayout(){
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        frame.pack();
        validate();
      }
    });
  }

  public void updateTab(final Terminal terminal, final String value){
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // kept for a tab that is not open yet
        terminal.putClientProperty("tab", value);
        int index = tabs.indexOfComponent(terminal);
        if(index >= 0) tabs.setTitleAt(index, value);
      }
    });
  }

  public void updateTitle(final Terminal terminal, final String value){
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // Only the selected session, or one that has no tab yet, may change the frame title; other
        // sessions' titles are dropped.
        if(tabs.getSelectedComponent() == terminal || tabs.indexOfComponent(terminal) < 0)
          frame.setTitle(UIUtilities.productName + " - " + value);
      }
    });
  }

  public void updateStatus(final Terminal terminal, final String value){
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // The status line follows the same rule as the title.
        if(tabs.getSelectedComponent() == terminal || tabs.indexOfComponent(terminal) < 0)
          status.setText(value);
      }
    });
  }

  public void updateDebug(String text, int type){
    // A missing debug setting counts as "0", which turns the output off.
    if(!AppConfig.getProperty("debug", "0").equals("0"))
      System.out.println("debug " + type + ": " + text);
  }

  public void openProgressDialog(final String title, final boolean showBar, final int progressLimit){
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        showProgressDialog(title, showBar, progressLimit);
      }
    });
  }

  // on the event thread, where the dialog is made and dropped
  private void showProgressDialog(String title, boolean showBar, int progressLimit){
    // The first call builds the dialog; later calls reuse it and only change its title, bar limit
    // and bar visibility.
    if(progressDialog == null){
      progressDialog = new JDialog(frame, title, false);
      progressText = new JLabel(" ");
      progressText.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
      progressBar = new JProgressBar();
      progressBar.setStringPainted(true);
      progressDialog.getContentPane().add(progressText, BorderLayout.NORTH);
      progressDialog.getContentPane().add(progressBar, BorderLayout.SOUTH);
      // Non-modal so the event thread keeps running, and the user cannot close it, so only
      // closeProgressDialog removes it.
      progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
      progressDialog.setSize(400, 100);
      progressDialog.setLocationRelativeTo(this);
    }
    progressDialog.setTitle(title);
    // A limit of zero or below falls back to 100.
    progressBar.setMaximum(progressLimit > 0 ? progressLimit : 100);
    progressBar.setVisible(showBar);
    progressDialog.setVisible(true);
  }

  // A progress without an open dialog opens one; it is checked on the event thread, after any open already asked for
  public void updateProgress(final ProgressEvent event){
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        if(progressDialog == null) showProgressDialog(UIUtilities.productName, false, 100);
        // An empty text keeps the message that is already shown.
        if(!event.getText().equals("")) progressText.setText(event.getText());
        progressBar.setIndeterminate(event.isIndeterminate());
        if(event.isIndeterminate()) progressBar.setVisible(true);
        // A negative progress leaves the bar's value unchanged.
        if(event.getProgress() >= 0){
          progressBar.setVisible(true);
          progressBar.setValue(event.getProgress());
        }
      }
    });
  }

  public void closeProgressDialog(){
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // Clearing the field makes the next open build a fresh dialog, and a second close does
        // nothing.
        if(progressDialog != null) progressDialog.dispose();
        progressDialog = null;
      }
    });
  }

  public void showHelp(String url){
    EnhancedWyseUtilities.webBrowse(url);
  }

  public void showImageViewer(final String[] files) throws Exception{
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // The viewer is built on the event thread, so no exception from it reaches the caller of
        // showImageViewer.
        new ImageViewer(files).setVisible(true);
      }
    });
  }
}
