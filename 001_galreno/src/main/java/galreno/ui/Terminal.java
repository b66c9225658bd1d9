/*
 * Hosts an 80 by 24 emulated terminal in a Swing panel and manages the connections that feed it.
 * Keystrokes, clicks and wheel moves on an overlay text field go to the emulation, which also
 * draws into a SwingTerminal display. Up to ten ProtocolHandler slots hold connections: slot 0 is
 * the main session, other slots are sub-sessions, and activeHandle chooses the one used for
 * reading and sending. Each online overload first calls offLine, fills slot 0 and starts a reader
 * thread running run(), which reads from the active slot and passes each string to
 * processReadData. The volatile reader field is the stop signal: the loop runs only while reader
 * still names the running thread. Status, progress, debug and session events are all forwarded to
 * the container passed in at construction.
 */
package galreno.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import galreno.comms.CombinedSocketIO;
import galreno.comms.ProtocolHandler;
import galreno.comms.SocketDataEvent;
import galreno.comms.SocketDataEventListener;
import galreno.config.AppConfig;
import galreno.emulation.EnhancedWyse50;
import galreno.interfaces.ITerminalInput;
import galreno.interfaces.IUVTermContainer;
import galreno.utils.ProgressEvent;
import galreno.utils.UIUtilities;

/**
 * Runnable supplies the reader thread body, ClipboardOwner lets the display drop its highlight
 * when another owner takes the clipboard, and the panel registers itself as its own socket data
 * listener.
 */
public class Terminal extends JPanel implements Runnable, ClipboardOwner,SocketDataEventListener{

  //Data Elements

  //Objects
  protected SwingTerminal    displayObject;      //Real Terminal Display
  /**
   * The emulation is built with 80 columns and 24 rows and is handed to the display, so both share
   * one screen model.
   */
  protected EnhancedWyse50   emulationObject;    //Terminal Emulation object
  public IUVTermContainer    container  = null;  //Container
  /**
   * Null whenever no ButtonPanel is installed; size, bounds and background code all test it before
   * use.
   */
  private volatile ButtonPanel buttonObject = null; //Button Object

  /**
   * Overlay field for local editing, placed on the modal layer above the display and positioned by
   * character cell through pntLastLocal.
   */
  public JPasswordField     txtLocal = null;
  /**
   * Column and row of the local edit field in character cells. It stays null until updateLocalEdit
   * runs, and until then updateLocalEditPosition does nothing.
   */
  private Point              pntLastLocal = null;
  private JLayeredPane       layeredPane;
  /**
   * Ten slots in all: slot 0 is the main connection and the rest hold sub-sessions from
   * openRemoteSession. An empty slot is null, so getComms can return null.
   */
  protected ProtocolHandler    [] handler = new ProtocolHandler[10];
  /**
   * Host, port as text, and user name, with an empty user name when a socket was passed in. It is
   * null before the first connect, so reConnectLastSession would then throw a
   * NullPointerException.
   */
  private String             [] lastConnectInfo = null;

  //Data Elements
  public  int                activeHandle =0;
  /**
   * The run loop continues only while this equals the running thread, so setting it to null or to
   * a newer thread ends the old loop once its current read returns.
   */
  private volatile Thread    reader;      //Read-Data Thread
  private String             host;        //Currently connected host
  private int                port;        //Currently connected port
  private EventListenerList listenerList = new EventListenerList();
  /**
   * Stays null if the lookup in the constructor fails, and then copyToClipBoard returns at once;
   * paste and isPasteAvailable fetch the clipboard again on each call.
   */
  public Clipboard clipboard = null;
  private JScrollBar         scrollBar;
  private KeyListener keyListener  = null;

  //Configuration stuff
  public Hashtable          properties = null;

  //Constructor
  public Terminal(Hashtable props, IUVTermContainer parent){
    // Defaults are loaded only when no settings file has been read yet, and any failure is
    // swallowed, so construction goes on with whatever configuration is present.
    if (AppConfig.settingsFileName==null)
      try{
        AppConfig.readSchemes(AppConfig.class.getResourceAsStream("schemes.xml"));
        AppConfig.readConfig(new String[]{});
      }catch(Exception e){}
    // setPreferences must run before the display is built and before the final setBackground,
    // which casts the "background" entry to Color.
    properties = props;
    setPreferences();
    container = parent;
    this.txtLocal = new JPasswordField(30);
    emulationObject = new EnhancedWyse50(80, 24, this);
    displayObject = new SwingTerminal(emulationObject,properties);
    displayObject.addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent evt) {
        updateDebug("Setting cursor", 0);
        displayObject.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
      public void focusLost(FocusEvent evt) {
        updateDebug("Destroying cursor", 0);
        displayObject.setCursor(Cursor.getDefaultCursor());
      }
    });
    txtLocal.setVisible(false);
    txtLocal.setBorder(BorderFactory.createLineBorder(Color.BLACK));
    // Echo character 0 shows the typed text; updateLocalEdit switches to '*' for mode "0p".
    txtLocal.setEchoChar((char)0);
    // With traversal keys off, Tab reaches the key listener instead of moving focus out of the
    // field.
    txtLocal.setFocusTraversalKeysEnabled(false);
    // Kept in a field so updateLocalEditKey can detach and reattach this same instance. Only key
    // presses are forwarded, with false as the second argument.
    keyListener = new KeyListener() {
      public void keyReleased(KeyEvent e) {
      }

      public void keyTyped(KeyEvent e) {
      }

      public void keyPressed(KeyEvent e) {
        if(emulationObject != null && emulationObject instanceof ITerminalInput)
          emulationObject.processKeyStroke(e,false);
      }
    };
    txtLocal.addKeyListener(keyListener);
    txtLocal.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        // Clicks reach the emulation only in browse mode (field read-only) with mouse support on;
        // the point is converted from field to display pixels, then to a character cell.
        if (txtLocal.isEditable() == false && displayObject.isMouseEnabled()){
          if(emulationObject != null && emulationObject instanceof ITerminalInput){
            Point calcPoint = SwingUtilities.convertPoint(txtLocal,e.getPoint(),displayObject);
            emulationObject.mouseClicked(e.getButton(), e.getClickCount(),
                                            displayObject.getCharPoint(calcPoint));
          }
        }
      }
    });
    txtLocal.addMouseWheelListener(new MouseWheelListener() {
      public void mouseWheelMoved(MouseWheelEvent e) {
        if (txtLocal.isEditable() == false && displayObject.isMouseEnabled()){
          if(emulationObject != null && emulationObject instanceof ITerminalInput){
            emulationObject.mouseWheelMoved(e.getScrollType(),e.getScrollAmount());
          }
        }
      }
    });
    // A failed lookup is only printed, which leaves clipboard null.
    try{
      clipboard = getToolkit().getSystemClipboard();
    }catch(Exception ex){
      System.out.println("Error getting clipboard reference");
    }
    addSocketDataEventListener(this);
    // The display sits on the default layer and the local field on the modal layer, so the field
    // paints over the screen text. A layered pane has no layout manager, so getPreferredSize and
    // setBounds set the display bounds by hand.
    layeredPane = new JLayeredPane();
    layeredPane.add(displayObject,JLayeredPane.DEFAULT_LAYER);
    layeredPane.add(txtLocal,JLayeredPane.MODAL_LAYER);
    this.setLayout(new BorderLayout());
    // Starts hidden; it is given to the display at the end of the constructor.
    scrollBar = new JScrollBar();
    scrollBar.setVisible(false);
    this.add (scrollBar,BorderLayout.EAST);
    this.add(layeredPane,BorderLayout.CENTER);
    displayObject.setScrollbar(scrollBar);
    setBackground((Color)properties.get("background"));
  }

  /**
   * Fills in only keys that are missing and keeps any values the caller supplied. With no font
   * settings the defaults give Monospaced, Font.PLAIN, size 11; a non-numeric size or style throws
   * NumberFormatException here.
   */
  public void setPreferences(){
  if(properties.containsKey("connectType") == false)
    properties.put("connectType",AppConfig.getProperty("connecttype","0"));

  if(properties.containsKey("font") == false){
    String fontName = AppConfig.getProperty("fontName", "Monospaced");
    int fontSize = Integer.parseInt(AppConfig.getProperty("fontSize", "11"));
    int fontStyle = Integer.parseInt(AppConfig.getProperty("fontStyle", String.valueOf(Font.PLAIN)));
    properties.put("font",new Font(fontName,fontStyle,fontSize));
  }

  if(properties.containsKey("background") == false)
    properties.put("background",AppConfig.getColor("background", Color.BLUE));
  if(properties.containsKey("foreground") == false)
    properties.put("foreground",AppConfig.getColor("foreground", Color.white));
  if(properties.containsKey("invert") == false)
    properties.put("invert",AppConfig.getColor("invert", Color.black));
  if(properties.containsKey("dlgbackground") == false)
    properties.put("dlgbackground",AppConfig.getColor("dlgbackground", Color.GREEN));
  if(properties.containsKey("mouse") == false)
    properties.put("mouse",AppConfig.getProperty("mouse","0"));
  if(properties.containsKey("localEdit") == false)
    properties.put("localEdit",AppConfig.getProperty("localEdit","0"));
  if(properties.containsKey("pole") == false)
    properties.put("pole",AppConfig.getProperty("pole","0"));
  if(properties.containsKey("eftDevice") == false)
    properties.put("eftDevice",AppConfig.getProperty("eftDevice","0"));
  }

  public boolean processReadData(String readString) throws Exception{
    // The closed marker is matched case-insensitively. On the main session it takes the terminal
    // offline and returns true so run() stops. On a sub-session it closes that session, which
    // moves activeHandle back to the creating slot, and reading continues.
    if(readString.equalsIgnoreCase("socketclosed")){
      if (activeHandle == 0){
        offLine(true);
        return true;
      }else{
        this.closeRemoteSession(true);
        JOptionPane.showMessageDialog(null,"Sub-Session Connection lost","Information",
                                JOptionPane.INFORMATION_MESSAGE);
      }
    }if(readString.length() > 0 && !(readString.equals("socketclosed"))){
      // Text other than the marker goes straight to the emulation, including the first reply read
      // during login.
      emulationObject.putString(readString);
    }
    // Covers the slot that became active after a sub-session closed: if that slot is empty, the
    // whole terminal goes offline and the loop is told to stop.
    if(handler[activeHandle] == null){
      offLine(true);
      return true;
    }
    return false;
  }

  public void updateMouse(String flag){
    displayObject.updateMouse(flag);
  }

  /**
   * Any current panel is removed first. Only a ButtonPanel is added, at the bottom edge, so null
   * or any other JPanel leaves the terminal with no panel and no layout reload.
   */
  public void updateButtonPanel(JPanel panel){
    if(buttonObject != null)
      remove(buttonObject);
    this.buttonObject = null;
    if(panel != null && panel instanceof ButtonPanel){
      buttonObject = (ButtonPanel)panel;
      add(panel,BorderLayout.PAGE_END);
      container.reloadLayout();
      invalidate();
    }
  }

  public JPanel getButtonPanel(){
    return buttonObject;
  }

  public void sendButtonString(String buttonString) {
    emulationObject.sendButtonString(buttonString);
  }

  /**
   * offLine(false) first disconnects and clears every slot and the reader, and then slot 0 wraps
   * the given socket. The user name is stored as empty, and a single character with code 1 is sent
   * before the reader thread starts.
   */
  public void online(CombinedSocketIO socketObject) {
    offLine(false);
    host = socketObject.getHost();
    port = socketObject.getPort();
    updateDebug("System switch to online-mode - passed socket", 2);
    try{
      activeHandle = 0;
      this.handler[activeHandle] =  new ProtocolHandler(socketObject,this);
      lastConnectInfo= new String[]{handler[activeHandle].getHost(),String.valueOf(handler[activeHandle].getPort()),""};
      handler[activeHandle].setTimeOut(0);
      if(reader == null){
          getComms().sendData(String.valueOf((char)1));
          reader = new Thread(this);
          reader.start();
      }
    }catch(Exception exc){
      updateStatus("Connection failed");
      updateTitle("Connection failed");
      JOptionPane.showMessageDialog (getParent(), "Unable to pass Socket - "+exc.getMessage());
      reader=null;
      handler[activeHandle]=null;
    }
  }
  /**
   * Tries the given port first, after a one-second pause. If that fails, port becomes 0 and the
   * code falls back to asking the host for a list of ports.
   */
  public void online(String chost, int cport,String userName){
    offLine(false);
    host = chost;
    port = cport;
    updateDebug("System switching to online-mode - socket", 2);
    try{
      activeHandle = 0;
      this.handler[activeHandle] =  new ProtocolHandler(this);
      if(port != 0){
        try{
          Thread.sleep(1000);
          this.updateProgress(new ProgressEvent(this,"Attempting connection on port "+String.valueOf(port)+"..."));
          handler[activeHandle].connect(host,port);
        }catch (Exception exc){
          port = 0;
        }
      }
      if(port == 0){
        try{
          String connectPorts;
          updateProgress(new ProgressEvent(this,"Attempting to retrieve available connection ports...",true));
          // A reply of "0" means no ports. Otherwise the ports are split on character 253 and
          // tried in order until one connects, so with two ports listed, the second is tried only
          // if the first throws.
          connectPorts = this.handler[activeHandle].getConnectPorts(host);
          if (connectPorts.equals("0"))
          throw new Exception("Unable to determine connection ports - Please try again later");
          String ports[] = connectPorts.split(String.valueOf((char)253));
          for (int i = 0;i< ports.length; ++i){
            try{
              port = Integer.parseInt(ports[i]);
              this.updateProgress(new ProgressEvent(this,"Attempting connection on port "+String.valueOf(port)+"...",true));
              handler[activeHandle].connect(host,port);
              break;
            }catch (Exception exc){
              continue;
            }
          }
          if(handler[activeHandle].IsConnected() == false)
            throw new Exception("Unable to establish a connection, please try again later.");
        }catch (Exception exc){
          // Only the message is kept, so any discovery failure reaches the outer catch, which
          // reports it in a dialog.
          throw new Exception(exc.getMessage());
        }
      }
      updateProgress (new ProgressEvent(this,"Sending Login Information..."));
      // The login line is the part of the local address before the first colon, the user name and
      // the OS type, each followed by "~", and then CR LF.
      String socketini =this.handler[activeHandle].getLocalAddress().split(":")[0]+"~"+userName+"~";
      socketini+=UIUtilities.getOSType()+"~";
      socketini +=String.valueOf((char)13)+String.valueOf((char)10);
      this.handler[activeHandle].sendData(socketini);
      // Waits up to 15 seconds for the first reply. If it reads the closed marker twice, 500 ms
      // apart, the whole method restarts with port 0 so that port discovery is used.
      handler[activeHandle].setTimeOut(15000);
      Thread.sleep(500);
      String readString =this.handler[activeHandle].readData();
      if (readString.equalsIgnoreCase("socketclosed")){
        Thread.sleep(500);
        readString =this.handler[activeHandle].readData();
        if (readString.equals("socketclosed")){
          online(chost,0,userName);
          return;
        }
      }
      lastConnectInfo = new String[]{handler[activeHandle].getHost(),String.valueOf(handler[activeHandle].getPort()),userName};
      updateProgress (new ProgressEvent(this,"Controller Connection Successful"));
      // The first reply is handled before the reader starts. The machine, with its host in upper
      // case and the port that worked, is saved to config only when a new reader is started.
      handler[activeHandle].setTimeOut(0);
      processReadData(readString);
      if(reader == null){
          AppConfig.addMachine(chost.toUpperCase(), userName, String.valueOf(port),false);
          AppConfig.writeConfig();
          reader = new Thread(this);
          reader.start();
      }
    }catch(Exception exc){
      updateStatus("Connection failed");
      updateTitle("Connection failed");
      JOptionPane.showMessageDialog (getParent(), "Unable to connect to host - "+exc.getMessage());
      reader=null;
      // On failure the slot is disconnected, with errors ignored, and cleared, so getComms returns
      // null. The finally block closes the progress dialog on every path, including the early
      // return after the restart.
      try{
        if(handler[activeHandle] != null)
          handler[activeHandle].disconnect();
      }catch(Exception e){}
      handler[activeHandle]=null;
      updateProgress (new ProgressEvent(this,"Connection Failed - "+exc.getMessage()));
    }finally{
      closeProgressDialog();
    }
  }

  /**
   * Connects straight to the upper-cased host with no login line or port discovery. It saves the
   * machine with a null port and the autoLogin flag, and always starts a new reader thread.
   */
  public void online(String chost,int cport,String name,boolean autoLogin){
    offLine(false);
    //open the socket
    host = chost.toUpperCase();
    port=cport;
    updateStatus("Connecting to "+host+" on port "+String.valueOf(port));
    updateDebug("System switching to online-mode", 2);
    try{
      activeHandle = 0;
      this.handler[activeHandle] =  new ProtocolHandler(this);
      handler[activeHandle].connect(host,port);
      AppConfig.addMachine(chost,name,null,autoLogin);
      AppConfig.writeConfig();
      reader = new Thread(this);
      reader.start();
    }
    catch(Exception exc){
      updateStatus("Connection failed");
      updateTitle("Connection failed");
      JOptionPane.showMessageDialog (getParent(), "Unable to connect to host - telnet error");
      reader=null;
      handler[activeHandle]=null;
    }
  }

  public void offLine(boolean updateDisplay){
    // Clearing reader does not interrupt a blocked read: the old loop ends the next time it checks
    // the field.
    if(txtLocal != null)
      emulationObject.offline();
    if(reader != null){
        reader = null;
    }
    updateDebug("System switching to offline-mode", 2);
    if(updateDisplay)
      updateStatus("Disconnecting from host " + host);
    try {
      // Every connected slot is disconnected with its errors ignored, and every slot is cleared,
      // so after this getComms returns null until online fills slot 0 again.
      for(int i = 0; i< handler.length; i++){
        if(handler[i] !=null){
          if (handler[i].IsConnected()){
            try{
              handler[i].disconnect();
            }catch(Exception e){}
          }
        }
        handler[i] = null;
      }
      activeHandle = 0;
      emulationObject.disconnect();
      updateButtonPanel(null);
      if(updateDisplay){
        updateStatus("Disconnected from host " + host);
        updateTitle(host + " - Disconnected");
      }
      // Runs even with updateDisplay false, which is how each online call begins.
      container.closeSession(this,updateDisplay);
    }
    catch (Exception exc) {
      // If any step throws, the user is told and all slots are still cleared, but closeSession is
      // not called.
      JOptionPane.showMessageDialog (getParent(), "Unable to disconnect from host");
      updateStatus("Disconnect attempt failed");
      updateTitle("Disconnect attempt failed");
      for(int i = 0; i< handler.length; i++)
        handler[i] = null;
      activeHandle = 0;
    }
  }

  public void reConnectLastSession() throws Exception {
    // Reuses the three-argument online with the stored user name, so the stored port is tried
    // first and discovery is the fallback.
    this.online(lastConnectInfo[0],Integer.parseInt(lastConnectInfo[1]),lastConnectInfo[2]);
  }

  public void closeRemoteSession(boolean disconnect) throws Exception{
    if(activeHandle > 0){
      // The creator's slot index is read before the slot can be cleared. With disconnect false the
      // handler stays in its slot, so openRemoteSession can find it again by host.
      int saveActiveHandle = handler[activeHandle].createdHandle;
      if (disconnect){
        handler[activeHandle].disconnect();
        handler[activeHandle] = null;
      }
      emulationObject.disconnect();
      activeHandle= saveActiveHandle;
      // Control returns to the creating session: a character with code 1 is sent there and that
      // handler's button panel is installed again.
      getComms().sendData(String.valueOf((char)1));
      updateButtonPanel(getComms().currentButtPanel);
    }else
      handler[activeHandle] = null;
  }

  /**
   * remoteParms[1] is the host, and [2] and [3] go into the login line. A connected handler for
   * the same host, compared case-insensitively, is reused and is sent only the emulation's remote
   * menu string.
   */
  public void openRemoteSession(String remoteParms[]) throws Exception{
    int position;
    updateButtonPanel(null);
    int foundHandle =-1;
    for (int i = 0; i < handler.length; i++){
      if(handler[i] !=null){
        if (handler[i].IsConnected() && handler[i].getHost().equalsIgnoreCase(remoteParms[1])){
          foundHandle= i;
          break;
        }
      }
    };
    String socketini = "";
    if (foundHandle == -1){
      position =-1;
      // Takes the first empty slot; with all ten in use no session is opened.
      for (int i = 0; i < handler.length; i++){
        if(handler[i] ==null){
          position =i;
          break;
        }
      };
      if (position == -1)
        throw new Exception("All sessions are in use");
      // The slot is taken only once the new handler is connected.
      ProtocolHandler newHandler = new ProtocolHandler(this);
      // Records the session that was active, which closeRemoteSession returns to when this one
      // ends.
      newHandler.createdHandle= activeHandle;
      String connectPorts =newHandler.getConnectPorts(remoteParms[1]);
      if (connectPorts.equals("0"))
        throw new Exception("Unable to determine connection ports - Please try again later");
      String ports[] = connectPorts.split(String.valueOf((char)253));
      for (int i = 0;i< ports.length; ++i){
        try{
          // This loop writes to the shared port field, so afterwards port holds the sub-session's
          // port.
          port = Integer.parseInt(ports[i]);
          newHandler.connect(remoteParms[1],port);
          break;
        }catch (Exception exc){
          continue;
        }
      }
      if(newHandler.IsConnected()== false)
          throw new Exception("Unable to establish a connection, please try again later.");
      handler[position] = newHandler;
      // The sub-session login line is address~parms[2]~OS~~parms[3]~ with the remote menu string
      // added at the end, and no CR LF.
      socketini =handler[position].getLocalAddress().split(":")[0]+"~"+remoteParms[2]+"~";
      socketini+=UIUtilities.getOSType()+"~~"+remoteParms[3]+"~";
      foundHandle = position;
    }
    socketini += emulationObject.getRemoteMenuString();
    activeHandle= foundHandle;
    handler[activeHandle].sendData(socketini);
  }

  public ProtocolHandler getComms(){
    // Returns null when the active slot is empty, for example after offLine or a failed connect.
    return handler[activeHandle];
  }

  public Dimension getWindowSize(){
    // In character cells rather than pixels, for example 80 by 24.
    return new Dimension(emulationObject.getColumns(), emulationObject.getRows());
  }

  public Dimension getPreferredSize(){
    // Also sets the display bounds, since the layered pane lays nothing out. For example, a 640 by
    // 384 display with a 40-pixel button panel reports 640 by 424.
    Dimension terminalSize = displayObject.getPreferredSize();
    displayObject.setBounds(0, 0, terminalSize.width, terminalSize.height);
    if(getButtonPanel() != null)
      terminalSize.height += getButtonPanel().getPreferredSize().height;
    return terminalSize;
  }

  public void lostOwnership(Clipboard clipboard, Transferable contents) {
    displayObject.clearSelection();
  }

  public void setBounds(int x, int y, int w, int h){
    // For example, a height of 424 with a 40-pixel panel leaves the display 384 pixels high.
    super.setBounds(x,y,w,h);
    // The display fills the layered pane, which sits above the button panel.
    if(getButtonPanel()!=null)
      h -= getButtonPanel().getPreferredSize().height;
    displayObject.setBounds(0, 0, w, h);
  }

  public void setBackground(Color color){
    super.setBackground(color);
    if(getButtonPanel() != null)
      getButtonPanel().setBackground(color);
  }

  public void requestFocus(){
    super.requestFocus();
    displayObject.requestFocus();
  }

  public void update(Graphics g){
    // Paints without first clearing the background, as the display fills the area.
    paint(g);
  }

  /**
   * Unlike setPreferences, this always overwrites the "font" entry, and it reads configuration
   * rather than existing properties.
   */
  public void setFont() {
    //Configuration stuff
    String fontName = AppConfig.getProperty("fontName", "Monospaced");
    int fontSize = Integer.parseInt(AppConfig.getProperty("fontSize", "11"));
    int fontStyle = Integer.parseInt(AppConfig.getProperty("fontStyle", String.valueOf(Font.PLAIN)));
    Font font = new Font(fontName, fontStyle, fontSize);
    properties.put("font",font);
    displayObject.setFont(font);
  }

  public void setColors(){
    this.setBackground(AppConfig.getColor("background", Color.BLUE));
    properties.put("background",AppConfig.getColor("background", Color.BLUE));
    properties.put("foreground",AppConfig.getColor("foreground", Color.white));
    properties.put("invert",AppConfig.getColor("invert", Color.black));
    properties.put("dlgbackground",AppConfig.getColor("dlgbackground", Color.GREEN));
    // The order is foreground, background, invert, and the dialog background twice.
    Color colors[] = {(Color)properties.get("foreground"),(Color)properties.get("background"),(Color)properties.get("invert"),
                      (Color)properties.get("dlgbackground"),(Color)properties.get("dlgbackground") };
    displayObject.setColors(colors,true);
  }

  public void copyToClipBoard(){
    if (clipboard == null) return;
    String data=displayObject.getSelection();
    // Null or whitespace-only selections are not copied. Passing this as the owner means
    // lostOwnership clears the highlight when another program takes the clipboard.
    if(data != null && data.trim().length() >0){
      StringSelection selection = new StringSelection(data);
      clipboard.setContents (selection, this);
    }
  }

  public void pasteFromClipBoard(){
    clipboard = getToolkit().getSystemClipboard();
    if (clipboard == null) return;
    Transferable data = clipboard.getContents(this);
    try{
      String buffer = (String) data.getTransferData(DataFlavor.stringFlavor);
      try{
        // The clipboard text is sent as is to the active session.
        this.getComms().sendData(buffer);
        displayObject.clearSelection();
        // Synthetic button release so the display ends its selection drag
        MouseEvent evt = new MouseEvent(displayObject,MouseEvent.MOUSE_RELEASED,0,InputEvent.BUTTON1_MASK,0,0,1,false,MouseEvent.BUTTON1);
        displayObject.dispatchEvent(evt);
      }catch (IOException e) {
        // A failed send clears reader, which stops the run loop. Other failures, such as non-text
        // contents or an empty active slot, are only logged to debug.
        reader = null;
      }
    }catch(Exception exc){
      updateDebug("Unable to process Paste Event - "+exc.getMessage(),0);
    }
  }

  public boolean isPasteAvailable(){
    clipboard = getToolkit().getSystemClipboard();
    if (clipboard == null) return false;
    Transferable data = clipboard.getContents(this);
    try{
      // Reads the whole content as text just to test whether it is text; null contents throw and
      // give false.
      String buffer = (String) data.getTransferData(DataFlavor.stringFlavor);
      return true;
    }catch(Exception exc){
      return false;
    }
  }

  public boolean isCopyAvailable(){
    // True even for a whitespace-only selection, which copyToClipBoard then skips.
    return displayObject.getSelection() != null;
  }

  public void updateLocalEdit(String value){
    // Fields are separated by ";": width in columns, column, row, mode, and default text. At least
    // four fields are needed, since parms[3] is read.
    String [] parms = value.split(";");
    txtLocal.setColumns(Integer.parseInt(parms[0]));
    if (parms.length >=5){
      // The default text is cut by offset, so semicolons inside it survive. For "10;5;3;1;a;b" the
      // offset is 2+1+1+1+4 = 9, giving "a;b". For "10;5;3;1;" split drops the empty tail, so the
      // text is cleared.
      int lastPos = parms[0].length()+parms[1].length()+parms[2].length()+parms[3].length()+4;
      String defaultString = value.substring(lastPos,value.length());
      emulationObject.setLocalText(defaultString);
      txtLocal.setText(defaultString);
    }else{
      emulationObject.setLocalText("");
      txtLocal.setText("");
    }
    // Mode "1" preselects the text, "0p" masks it with '*', and "b" (below) makes the field
    // read-only and fills it from the screen.
    if(parms[3].equals("1"))
      txtLocal.selectAll();
    if (parms[3].equalsIgnoreCase("0p"))
      txtLocal.setEchoChar('*');
    else
      txtLocal.setEchoChar((char)0);
    this.pntLastLocal = new Point(Integer.parseInt(parms[1]),Integer.parseInt(parms[2]));
    // Size and position must be set before browse mode reads the field's bounds.
    txtLocal.setSize(txtLocal.getPreferredSize());
    updateLocalEditPosition();
    if(parms[3].equals("b")){
      txtLocal.setEditable(false);
      Rectangle rec = txtLocal.getBounds();
      // The field's left and right pixel edges are turned into cells, and the characters on that
      // row are read from begin.x up to but not including end.x.
      Point begin = displayObject.getCharPoint(new Point(rec.x,rec.y));
      Point end = displayObject.getCharPoint(new Point(rec.x+rec.width,rec.y));
      String selection = "";
      for(int i = begin.x; i < end.x; i++){
        selection += String.valueOf(emulationObject.getChar(i,begin.y));
      }
      emulationObject.setLocalText(selection);
      txtLocal.setText(selection);
    }else
      txtLocal.setEditable(true);
    updateLocalEditVisibility(true);
  }

  public void updateLocalEditFont(Font font){
    txtLocal.setFont(font);
    txtLocal.setSize(txtLocal.getPreferredSize());
  }

  public void updateLocalEditKey(ArrayList mimicArray){
    updateLocalEditVisibility(true);
    txtLocal.requestFocusInWindow();
    try{
      // The emulation listener is removed while the Robot replays keys, so the replayed strokes go
      // only into the text field. It is restored in finally, once the replayed keys are handled,
      // but only if no listener is attached, which avoids adding it twice.
      txtLocal.removeKeyListener(keyListener);
      // Each saved KeyEvent is replayed by pressing its Alt, Shift and Control modifiers, then
      // pressing and releasing the key, then releasing the modifiers. waitForIdle lets the
      // replayed events be handled before finally reattaches the listener.
      Robot r = new Robot();
      for(int i = 0; i < mimicArray.size(); i++){
        KeyEvent e = (KeyEvent)mimicArray.get(i);
        if(e.isAltDown())
          r.keyPress(KeyEvent.VK_ALT);
        if(e.isShiftDown())
          r.keyPress(KeyEvent.VK_SHIFT);
        if(e.isControlDown())
          r.keyPress(KeyEvent.VK_CONTROL);
        int keycode = e.getKeyCode();
        r.keyPress(keycode);
        r.keyRelease(keycode);
        if(e.isAltDown())
          r.keyRelease(KeyEvent.VK_ALT);
        if(e.isShiftDown())
          r.keyRelease(KeyEvent.VK_SHIFT);
        if(e.isControlDown())
          r.keyRelease(KeyEvent.VK_CONTROL);
      }
      r.waitForIdle();
    }catch (Exception exc){
      // Any failure, such as a Robot that cannot be created, is dropped; the finally block still
      // restores the listener.
      exc.getMessage();
    }finally{
      if(txtLocal.getKeyListeners().length==0)
        txtLocal.addKeyListener(keyListener);
    }
  }

  public void updateLocalEditPosition(){
    if(pntLastLocal != null){
      // The stored cell is turned into display pixels, so calling this after a font or size change
      // keeps the field over the same cell.
      Point screenPoint=displayObject.getScreenPoint(pntLastLocal.x,pntLastLocal.y);
      txtLocal.setLocation(screenPoint);
    }
  }

  public void updateLocalEditVisibility(boolean isVisible){
    // Focus follows visibility: a shown field takes focus, and hiding it returns focus to the
    // display.
    if(isVisible){
      txtLocal.setVisible(true);
      txtLocal.requestFocus();
    }else{
      txtLocal.setVisible(false);
      displayObject.requestFocus();
    }
  }

  public void openProgressDialog(String title, boolean showBar, int progressLimit){
    // The methods below only forward to the container, which must be non-null from construction
    // on.
    container.openProgressDialog(title,showBar,progressLimit);
  }

  public void updateProgress(ProgressEvent arg){
    container.updateProgress(arg);
  }

  public void closeProgressDialog(){
    container.closeProgressDialog();
  }

  public void showImageViewer(String[] files) throws Exception{
    container.showImageViewer(files);
  }

  public void showHelp(String url){
    container.showHelp(url);
  }

  public void updateStatus(String value){
    container.updateStatus(Terminal.this,value);
  }

  public void updateTitle(String value){
    container.updateTitle(Terminal.this,value);
  }

  public void updateTab(String value){
    container.updateTab(Terminal.this,value);
  }

  public void updateDebug(String text,int type){
    container.updateDebug(text,type);
  }

  public void addSocketDataEventListener(SocketDataEventListener listener){
     listenerList.add (SocketDataEventListener.class, listener);
  }

  public void removeSocketDataEventListener(SocketDataEventListener listener){
     listenerList.remove (SocketDataEventListener.class, listener);
  }

  public Object[] getSocketListeners(){
    return listenerList.getListenerList();
  }

  /**
   * The socket callbacks for receive, send and progress are left empty.
   */
  public void receiveDataOccurred(SocketDataEvent e){}
  public void sendDataOccurred(SocketDataEvent e){}
  public void progressOccurred(String progDesc,int progValue){}

  public void connectOccured(){
    // Dereferences getComms, so it expects a filled active slot.
    this.updateDebug ("Connecting to host "+this.getComms().getHost()+" on port "+this.getComms().getPort(),0);
  }

  public void disconnectOccured(){
    this.updateDebug ("Closing Socket Connection",0);
  }

  public void writeOccured(String data){
    this.updateDebug ("Sending data to Server "+data,0);
  }

    public void run() {
    // The container gets the session only once reading starts, and offLine later calls
    // closeSession.
    updateStatus("Connected to host "+host+" on port "+port);
    updateTitle(host);
    updateTab(host);
    container.openSession(this);
  try {
    while(reader == Thread.currentThread()){
      String readString = handler[activeHandle].readData();
      // a reader left from an earlier connection ends without touching the new one
      if(reader != Thread.currentThread())
            break;
      // A true result means the terminal went offline, so the loop stops. Between reads the thread
      // sleeps 20 ms.
      boolean breakLoop = processReadData(readString);
      if(breakLoop)
            break;
      Thread.sleep(20);
    }
  }
  catch (Exception exc) {
    // Clears reader only if it still names this thread, so a failing old reader cannot cancel a
    // newer connection's reader.
    if(reader == Thread.currentThread())
      reader = null;
  }
  }

}
