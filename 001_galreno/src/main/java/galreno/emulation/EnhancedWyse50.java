package galreno.emulation;

import SOLDATIA.GENEXCEL.Utilities;

import NORDEREX.UploadFileFilter;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import galreno.config.AppConfig;
import galreno.config.Machine;
import galreno.interfaces.ITerminalInput;
import galreno.ui.ButtonPanel;
import galreno.ui.Terminal;
import galreno.ui.TerminalBuffer;
import galreno.utils.ProgressEvent;
import galreno.utils.UIUtilities;

/**
 * The EnhancedWyse50 class is used to extend the base TerminalBuffer to provide Wyse50 emulation
 */

public class EnhancedWyse50 extends TerminalBuffer implements ITerminalInput
{
	// Internal constants (delimiter characters)
	private final char sm = (char)255;
	private final char tm = (char)252;
	private final char svm = (char)251;
	private final char vm = (char)253;				// Value Mark
	// Internal class variables
	private char replaceChar = (char)32;		// Replacement char for graphics chars
	private char nullChar = (char)0;				// Char to replace with null output ( no.printing)
	/**
	 * Returned by putChar only after a failed port switch and never displayed.
	 */
	private char connectChar = (char)65526;	// Special char to denote failed connection
	/**
	 * Auto login gives up after this many loginState steps without a password prompt.
	 */
	private int checkedForLogin=11;					// Limit of login state checks for auto login
	private String[] remoteParms;						// Remote session parameters
	// Printer Specific Variables
	private String txt_encoding = "UTF-16";						// Used for printing
	private static final int PRINT_BUFFER_SIZE = 16834;			// Print buffer size, and the step it grows by
	private ByteBuffer fileBuffer = ByteBuffer.allocate(PRINT_BUFFER_SIZE);	// File buffer for storing print data
	private int charIndex = 0;												// Current Char Index pulled from incoming data stream
	private StringBuffer socketString = new StringBuffer();				// Holding buffer for incoming data stream
	private EnhancedWyseUtilities utils;								// Utility class to perform all the extended functionality
	// Local Edit Specific Variables
	private boolean localEdit=false;										// Boolean to store local edit status
	private boolean localEditFirstEvent = false;						// Boolean to store first event status
	private boolean waitForLocalEdit = false;							// Boolean stored whilst local edit is locked
	private volatile ArrayList localEditBuffer = new ArrayList<>();	// Buffer Array used to store all local edit operations
	private String localText = "";											// String to store text prior to edit for comparison purposes
	/**
	 * Holds key codes as decimal strings, compared with String.valueOf(getKeyCode()).
	 */
	private List duplicateKeyCodes = null;									// List of duplicate objects to reduce
	private volatile Thread typeAheadThread = null;						// Thread object holding type ahead thread
	private volatile boolean processAhead = false;						// Boolean to control type ahead thread
	private volatile ArrayList mimicArray = new ArrayList();			// Array to control mimic of type ahead keys post local edit complete
	/**
	 * The class constructor creates a new instance of the terminal buffer
	 */
	public EnhancedWyse50(int width,int height,Terminal parent)
	{
		super(width,height,parent);			// Creates and instance of the base terminal buffer
		setBufferSize(100);					// Sets the default buffer size (for scrolling)
		// Adding Keys that should be removed from list of local edit keys
		String[] duplicateArray = {String.valueOf(KeyEvent.VK_ENTER),String.valueOf(KeyEvent.VK_UP),String.valueOf(KeyEvent.VK_DOWN)};
		duplicateKeyCodes = Arrays.asList(duplicateArray);
		utils = new EnhancedWyseUtilities(container);		// Creates an instance of EnhancedWyseUtilities to perform desired actions
	}
	/**
	 * The putString method is called whenever a data stream is detected on the open terminal session
	 * @param s - Incoming String
	 */
	public void putString(String s)
	{
		// Auto login sees each chunk before it is parsed.
		checkForAutoLogin(s);
		char displaystr = nullChar;					// default char to nullChar
		socketString.append(s);						// Adds incoming data to string buffer
		try {
			for(charIndex=0;charIndex < socketString.length();charIndex++)	// Loops through stringbuffer
			{
				// Call putChar and return the relevant adjusted character after any special operations have been performed
				displaystr = putChar(socketString.charAt(charIndex));
				// nextChar false means putChar stopped mid-sequence or handed the stream to a
				// transfer. The characters from charIndex on are kept, so the next call parses
				// them again together with the new data.
				if(container.getComms() == null || !container.getComms().nextChar)		// Keep unprocessed data if waiting for further data (nextchar = false)
				{
					socketString.delete(0,charIndex);
					return;
				}
				// The rest of the data is dropped and the last session reconnected.
				if(displaystr == connectChar)														// If CONNECT special char, delete remaining data
				{
					socketString.delete(0,socketString.length());
					container.updateProgress(new ProgressEvent(this,"Connection Failed - Contacting Controller..."));
					container.reConnectLastSession();		// Perform auto Re-Connection of terminal
					redraw();
					return;
				}
				if(displaystr != nullChar) updateBuffer(displaystr);						// Update buffer if not a NULL Char
			} 
		}
		catch(Exception exc) {System.out.println("Exception - " + exc.getMessage());}

		// Every character was used, so nothing carries over to the next call.
		socketString.delete(0,socketString.length());			// Reset string buffer if all characters processed
		if (showCursor) setCursorPosition(cursorX,cursorY);		// Re-position cursor
		redraw();												// instruct terminal to update screen
	}
	// Method where all the control sequence emulation is performed
	private int wyseEmulation(String messagestr) throws Exception
	{
		int returnint = -1;
		char[] bits = messagestr.toCharArray();
		if(bits.length > 1 && bits[0]==(char)0x1b)
		{
			returnint = 0;
			switch( bits[1] )
			{
				case '=':									// Move cursor to row,col
					returnint = -1;
					if(messagestr.length() > 3)
					{
						// Row comes first, then column, each offset by 32: ESC = '#' '%' puts the
						// cursor on row 3, column 5.
						setCursorPosition(bits[3] - 32, bits[2] - 32);
						returnint = 4;
					}
					break;
				case '*':									// clear all screen
					clearScreen();
					returnint = 2;
					break;
				case '+':									// clear all screen + home
					clearScreen();
					returnint = 2;
					break;
				case ' ':									// Terminal ID
					String sendData = UIUtilities.getOSType();
					container.getComms().sendData(sendData);
					returnint = 2;
					break;			
				case '3':									// No action required
					returnint = 2;
					break;			
				case '$':									// Start Printing
					container.getComms().printerOn = true;
					// Each job starts with an empty buffer and ends at SUB (26).
					fileBuffer.clear();
					container.getComms().printClose = String.valueOf((char)26);
					returnint = 2;
					break;			
				case ')':									// Dim text on
					container.getComms().dimOn = true;
					returnint = 2;
					break;			
				case '(':									// Dim text off
					container.getComms().dimOn = false;
					returnint = 2;
					break;			
				case 'Q':									// Insert character
					insertChar(cursorX,cursorY,(char)32,DEFAULT_ATTRIBUTES);
					returnint = 2;
					break;			
				case 'W':									// Delete character
					deleteChar(cursorX,cursorY);
					returnint = 2;
					break;			
				case 'R':									// Delete line
					deleteLine(cursorY);
					returnint = 2;
					break;			
				case 'E':									// Insert line
					insertLine(cursorY);
					returnint = 2;
					break;			
				case 't':									// clear to end of line
					returnint=clearEOL();
					break;
				case 'T':									// clear to end of line
					returnint=clearEOL();
					break;
				case 'Y':									// clear to end of page
					// Clears the rest of the cursor row and every row below; the cursor keeps its
					// row.
					deleteArea(cursorX,cursorY,width-cursorX,1,(char)32,DEFAULT_ATTRIBUTES);
					deleteArea(0,cursorY+1,width,height-cursorY-1,(char)32,DEFAULT_ATTRIBUTES);
					cursorX=0;
					returnint = 2;
					break;			
				case 'C':									// Insert blank characters
					returnint = -1;
					if(messagestr.length() > 2)
					{
						// The count is offset by 32, e.g. '#' writes three spaces. Each cell keeps
						// its attributes, and the cursor ends after them.
						int noInsert = bits[2] - 32;
						char newchar = ' ';
						for(int i=0;i<noInsert;i++)
						{
							String attr = getAttributes(cursorX,cursorY);
							putChar(cursorX,cursorY,newchar,attr);
							cursorX++;
						}
						setCursorPosition(cursorX,cursorY);
						returnint = 3;
					}
					break;			
				case 's':									// Save screen
					returnint = -1;
					if(messagestr.length() > 2)
					{
						returnint = 3;
						// Even digits 0 to 8 save into slot digit-48 and any other character
						// restores. getScreen subtracts one more, so ESC s 3 restores the screen
						// saved by ESC s 2.
						if(bits[2] == (char)48 || bits[2] == (char)50 || bits[2] == (char)52 || bits[2] == (char)54 || bits[2] == (char)56)
						{
							try { saveScreen(bits[2]);}
							catch (Exception exc) {System.out.println("Unable to save screen information");}
						}
						else
						{
							try { getScreen(bits[2]);}
							catch (Exception exc) {System.out.println("Unable to retrieve screen information");}
						}
					}
					break;			
				case 'u':									// save attributes
					returnint = -1;
					if(messagestr.length() > 3)
					{
						returnint = 4;
						// The column count is offset by 32. '0' saves the attributes from the
						// cursor on, and any other character restores them.
						int clen = bits[2] - 32;
						if(bits[3]==(char)48)
						{
							try { saveAttributes(clen);}
							catch (Exception exc) {System.out.println("Unable to save screen attribute information");}
						}
						else
						{
							try { getAttributes(clen);}
							catch (Exception exc) {System.out.println("Unable to retrieve screen attribute information");}
						}
					}
					break;			
				case '/':									// Toggle Half Intensity
					returnint = -1;
					if(messagestr.length() > 2)
					{
						// '1' dims; any other character undims.
						if(bits[2] == (char)49) container.getComms().dimOn = true;
						else container.getComms().dimOn = false;
						returnint = 3;
					}
					break;
				case '`':									// Turn cursor off/on
					returnint=-1;
					if(messagestr.length() > 2)
					{
						// '0' also turns color off and '1' shows the cursor. Any other character
						// is just consumed.
						if(bits[2]==(char)48)
						{
							container.getComms().useColor=false;
							showCursor=false;
						}
						if(bits[2]==(char)49) showCursor=true;
						returnint=3;
					}
					break;
				case 'G':									// Aseries AIX/AT386 toggle color and dim
					returnint=-1;
					if(messagestr.length() > 2)
					{
						container.getComms().useColor=true;
						// colorFlag holds two attribute fields; String.valueOf(65) gives the text
						// "65".
						container.getComms().colorFlag = String.valueOf(65) + "~" + String.valueOf(66);
						if(bits[2]==(char)('p')) container.getComms().dimOn=true;
						if(bits[2]==(char)('4')) container.getComms().colorFlag = String.valueOf(66) + "~" + String.valueOf(65);
						if(bits[2]==(char)('0')) container.getComms().dimOn=false;
						returnint=3;
					}
					break;
				case 'H':									// Toggle graphics set
					returnint=-1;
					if(messagestr.length() > 2)
					{
						returnint=3;
						switch(bits[2])
						{
							case 0x02:
								container.getComms().graphicsOn=true;
								break;
							case 0x03:
								container.getComms().graphicsOn=false;
								break;
							default:
								// Any other character is one graphics character to display; -2
								// tells putChar to show replaceChar.
								replaceChar = getGraphicsChar(bits[2]);
								returnint=-2;
								break;
						}
					}
					break;
				case 'c':									// Aseries AT386 color cells
					returnint = -1;
					if(messagestr.length() >= 9) returnint = colorCells(bits);
					break;			
				case 'f':									// turn color off
					container.getComms().useColor=false;
					returnint=2;
					break;
				case 'g':									// Aseries AT386 copy cells vertically
					returnint = -1;
					if(messagestr.length() >= 8) returnint = copyCellsVert(bits);
					break;			
				case 'h':									// Aseries AT386 copy cells horizontally
					returnint = -1;
					if(messagestr.length() >= 9) returnint = copyCellsHoriz(bits);
					break;			
				case 'Z':									// DrawBox
					returnint = -1;
					if(messagestr.length() >= 13) returnint = drawBox(bits);
					break;			
				case 'm':									// turn on mouse
					returnint=-1;
					if(messagestr.length() > 2)
					{
						// The mode character is forwarded only when the "mouse" property is "1",
						// but is used up either way.
						if((String.valueOf(container.properties.get("mouse"))).equalsIgnoreCase("1")) container.updateMouse(String.valueOf(bits[2]));
						returnint = 3;
					}
					break;			
		 		case 'z':									// re-program function key
					returnint = -1;
					if(messagestr.length() > 4)
					{
						// The key number is the character minus 63, so '@' (64) programs slot 1,
						// the slot getKeyPressed reads for F1.
						int keyno = bits[2] - 63;
						int kstart = 3;
						container.getComms().fkeys[keyno]="";
						while(bits[kstart] != (char) 127)
						{
							container.getComms().fkeys[keyno] += String.valueOf(bits[kstart]);
							kstart++;
						}
						returnint = kstart + 1;
					}
					break;
				case 'F':									// Special functions
					returnint = specialFunctions(bits);
					break;
				default:
					returnint = 1;
					break;
			}
			return returnint;
		}
		return returnint;
	}
	/*
	 * Method to process special Terminal Control Functions
	 */
	private int specialFunctions(char[] bits) throws Exception
	{
		int returnint = 0;
		int x = 0;
		if(bits.length < 3) return -1;			// the function letter is still to come
		// Now we process the special function commands and launch new window of the pertinent information
		switch(bits[2])
		{
			case('B'):
			case('I'):
			case('L'):
			case('M'):
			case('R'):
			case('S'):
			case('T'):
				x=3;
				String dataString = "";
				// The data runs to the next SUB (26). Returning -1 keeps the whole sequence for
				// the next call.
				while(x < bits.length && bits[x] != (char)26)
				{
					dataString += String.valueOf(bits[x]);
					x++;
				}
				if(x == bits.length) return -1;		// the terminator is still to come
				if(bits[2] == 'R') EnhancedWyseUtilities.webBrowse(dataString);
				if(bits[2] == 'B') utils.webSave(dataString);
				if(bits[2] == 'L') localEditBegin(dataString);
				if(bits[2] == 'S') remoteSession(dataString);
				if(bits[2] == 'I') utils.displayImage(dataString);
				if(bits[2] == 'T' && !dataString.equals(""))
				{
					container.updateTitle(dataString);
					container.updateStatus("Connected to " + dataString);
					container.updateTab(dataString);
				}
				if(bits[2] == 'M' && !dataString.equals("")) utils.invokeService(dataString);
				// Counts the ESC, F, letter, data and SUB, so ESC F T abc SUB uses seven
				// characters.
				returnint = x+1;
				break;
			case('G'):
				// BeginDownload gets the rest of the buffer. While it runs, nextChar stays false
				// so putChar passes later data to the download.
				container.getComms().downloadingFile = utils.BeginDownload(socketString.substring(charIndex),"GenExcel");
				if(!container.getComms().downloadingFile)
				{
					container.getComms().data = (socketString.substring(charIndex)).split(String.valueOf((char)26));
					returnint = container.getComms().data[0].length()+1;
				}
				else returnint = socketString.substring(charIndex).length()+1;
				container.getComms().nextChar = !container.getComms().downloadingFile;
				break;
			case('U'):
				container.getComms().data = (socketString.substring(charIndex)).split(String.valueOf((char)26));
				if(container.getComms().data.length < 1)
				{
					returnint = -1;
					return returnint;
				}
				// data[0] starts with ESC F U, so the size follows those three characters.
				int uploadSize = Integer.parseInt(container.getComms().data[0].substring(3));
				JFileChooser fileChooser = new JFileChooser();
				UploadFileFilter txtFilter = new UploadFileFilter("txt","Text Files");
				UploadFileFilter excelFilter = new UploadFileFilter(new String[]{"csv","xls"},"Spreadsheet Files");
				fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				fileChooser.setAcceptAllFileFilterUsed(false);
				fileChooser.setMultiSelectionEnabled(false);
				fileChooser.addChoosableFileFilter(txtFilter);
				fileChooser.addChoosableFileFilter(excelFilter);
				JFrame frame = (JFrame)SwingUtilities.getWindowAncestor(container);
				frame.setLocationRelativeTo(null);
				frame.setAlwaysOnTop(true);
				frame.setVisible(true);
				int retval = fileChooser.showOpenDialog(frame);
				
				if (retval == JFileChooser.APPROVE_OPTION) 
				{
					File uploadFile = fileChooser.getSelectedFile();
					if(uploadFile.getName().toUpperCase().endsWith(".XLS"))
					{
						String appPath = System.getProperty("user.home") + System.getProperty("file.separator") + "GalreNo";
						try
						{
							uploadFile = Utilities.JXLConvertToCSV(uploadFile,appPath);
							uploadFile.deleteOnExit();
						}
						catch(Exception exc) 
						{
							JOptionPane.showMessageDialog(null, "Could not convert to CSV - " + exc.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
							returnint = (socketString.substring(charIndex)).length();
							break;
						}
					}
					container.getComms().uploadingFile = this.utils.BeginUpload(uploadFile, uploadSize);
					container.getComms().nextChar = !container.getComms().uploadingFile;
				}

				// The whole rest of the buffer counts as used. During an upload it is also
				// removed, so only the host's acknowledgements follow.
				returnint = (socketString.substring(charIndex)).length();
				if(container.getComms().uploadingFile)
					socketString = socketString.delete(charIndex, socketString.length());
				break;
			case('P'):
				x=3;
				String newPort = "";
				while(x < bits.length && bits[x] != (char)26)
				{
					newPort += String.valueOf(bits[x]);
					x++;
				}
				if(x == bits.length) return -1;		// the terminator is still to come
				if(newPort != "" && container.getComms() != null)
				{
					String host = container.getComms().getHost();
					try
					{
						container.openProgressDialog("Connection Progress",false,0);
						container.updateProgress(new ProgressEvent(container,"Attempting connection on new Port " + String.valueOf(newPort) + "...",-1));
						container.getComms().disconnect();
						int attempts=0;
						// Up to 10 attempts, 500 ms apart. No success throws, which returns -3
						// below.
						while(attempts < 10)
						{
							container.updateProgress(new ProgressEvent(container,"Attempt " + String.valueOf(attempts+1) + " on port " + newPort + "...",-1));
							try
							{
								container.getComms().connect(host, Integer.parseInt(newPort));
								break;
							}
							catch(Exception excInner) {attempts++; Thread.sleep(500);}
						}
						if(attempts == 10)
						{
							throw new Exception("Timeout");
						}
						else
						{
							// With an active handle the remote menu string is sent. Otherwise the
							// first reply is awaited with a 15-second timeout and retried once
							// after 500 ms. It is then appended to socketString so the loop in
							// putString goes on to process it.
							if(container.activeHandle > 0) container.getComms().sendData(getRemoteMenuString());
							else
							{
								container.updateProgress(new ProgressEvent(container,"Validating Connection...",-1));
								container.getComms().setTimeOut(15000);
								String readString = container.getComms().readData();
								if(readString.equalsIgnoreCase("socketclosed"))
								{
									Thread.sleep(500);
									container.updateProgress(new ProgressEvent(container,"Re-Validating Connection...",-1));
									readString = container.getComms().readData();
									if(readString.equals("socketclosed"))
									{
										throw new Exception("Unable to connect");
									}
								}
								container.getComms().setTimeOut(0);
								socketString.append(readString);
							}
						}
					}
					catch(Exception exc)
					{
						// -3 makes putChar report a failed connection.
						return -3;
					}
				}
				returnint = x+1;
				break;
			case('E'):
				container.getComms().data = (socketString.substring(charIndex)).split(String.valueOf((char)26));
				// Fewer than three SUB-separated pieces returns -1 to wait for more data.
				if(container.getComms().data.length < 3)
				{
					returnint = -1;
					return returnint;
				}
				try
				{
					// The whole remaining text is written to a session file in UTF-16. Write
					// errors are ignored and the export still starts.
					FileOutputStream fileOutput = new FileOutputStream(AppConfig.createSessionFile("excel", ".txt"));
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fileOutput,txt_encoding));
					writer.write((socketString.substring(charIndex)));
					writer.close();
					fileOutput.close();
				}
				catch(Exception e){}
				new Thread(new Runnable(){public void run() {utils.excelExport(container.getComms().data);}}).start();
				// Uses the first two pieces and their two SUB separators.
				returnint = container.getComms().data[0].length() + container.getComms().data[1].length() + 2;
				break;
			case('p'):
				x=3;
				String messageStr = "";
				// The message runs to '~' (126).
				while(bits[x] != (char)126)
				{
					messageStr += String.valueOf(bits[x]);
					x++;
				}
				if(messageStr.length() >0) utils.PoleDisplay(messageStr, String.valueOf(container.properties.get("pole")));
				returnint = x+1;
				break;
			default:
				returnint = 2;
				break;
		}
		return returnint;
	}
	// Method where main character operations take place
	private char putChar(char c) throws Exception
	{
		char returnstr = c;
		container.getComms().nextChar=true;
		// Printing redirection
		if(container.getComms().printerOn)
		{
			// While printing, every character including ESC is diverted to the print buffer and
			// nothing is displayed.
			returnstr = nullChar;
			try { updatePrintBuffer(c);}
			catch (Exception exc){ System.out.println("Unable to update print buffer");}
			return returnstr;
		}
		// File upload operation active
		if(container.getComms().uploadingFile)
		{
			// During an upload each chunk must be acknowledged with a single 'C' (case ignored);
			// anything else cancels the upload. nextChar false keeps putString from reading
			// further while the upload runs.
			container.getComms().nextChar=false;
			returnstr = nullChar;
			if(!String.valueOf(c).equalsIgnoreCase("C"))
			{
				System.out.println("Un-expected data found during upload process - cancelling");
				this.utils.CancelUploadFile();
				container.getComms().uploadingFile = false;
			}
			else 
			{
				container.getComms().uploadingFile = this.utils.ContinueUpload();
				if(!container.getComms().uploadingFile)
				{
					if(socketString.length() > 1) charIndex++;
					else charIndex=0;
				}
				else charIndex=0;
				if(charIndex == 0) socketString.delete(0,socketString.length());
			}
			return returnstr;
		}
		// File download operation active
		if(container.getComms().downloadingFile)
		{
			container.getComms().nextChar=false;
			returnstr = nullChar;
			// Everything up to the next SUB goes to the download. When it finishes, reading goes
			// on only if a later SUB-separated piece exists.
			String data = (socketString.substring(charIndex)).split(String.valueOf((char)26))[0];
			container.getComms().downloadingFile = this.utils.ContinueDownload(data);
			if(!container.getComms().downloadingFile)
			{
				String[] datas = (socketString.substring(charIndex)).split(String.valueOf((char)26));
				if(datas.length > 0) charIndex+= datas[0].length();
				else charIndex = 0;
				if(datas.length > 1) container.getComms().nextChar = true;
				if(charIndex == 0) socketString.delete(0,socketString.length());
			}
			else charIndex=0;
			if(charIndex == 0) socketString.delete(0,socketString.length());
			return returnstr;
		}
		// Characters other than cursor control characters
		if(c != (char)0x08 && c != (char)0x0c && c != (char)0x00 && c != (char)0x0d && c != (char)0x0a && c!= (char)0x0b && c != (char)0x1e) 
		{
			// clear screen
			if (c == (char)0x1a)
			{
				clearScreen();
				returnstr = nullChar;
			}
			if(c == (char)0xff)
			{
				StringBuffer sendStr = new StringBuffer();
				sendStr.append((char)0xff);
				sendStr.append((char)0xfc);
				// An 0xff starts a three-character sequence. The reply is 0xff 0xfc plus the
				// sequence's third character, and charIndex skips the other two.
				sendStr.append(socketString.charAt(charIndex+2));
				container.getComms().sendData(sendStr.toString());
				returnstr = nullChar;
				charIndex+=2;
			}
			// Map extended characters to box drawing characters
			if(c > 0x7f)
			{
				// Characters without a mapping come back as nullChar and are displayed unchanged.
				char ret = getSpecialChars(c);
				if(ret != nullChar) returnstr = ret;
			}
			if ((c == (char)0x12) || (c==(char)0x18))
			{
				// These start a print job ending at 0x14.
				container.getComms().printerOn = true;
				fileBuffer.clear();
				container.getComms().printClose = String.valueOf((char)0x14);
				returnstr = nullChar;
			}
			if (c == (char)0x19)
			{
				String IPAddress = container.getComms().getLocalAddress();							
				// Answers with the local address followed by CR.
				container.getComms().sendData(IPAddress + '\r');			

				returnstr = nullChar;
			}
			// Cursor left is handled as a backspace
			if (c == (char)0x15) return (char)0x08;
			else if (c == (char)0x1b)
			{
				// wyseEmulation reports how many characters the sequence used, counting the ESC.
				// -1 means the sequence is not complete yet. -2 means one graphics character to
				// display, using three characters. -3 skips seven further characters and signals a
				// failed port switch. Any other count N moves charIndex by N-1, because the loop
				// in putString adds the last one.
				int advancechar = wyseEmulation(socketString.substring(charIndex));
				if(advancechar == -1)
				{
					container.getComms().nextChar = false;
					return returnstr;
				}
				else if(advancechar == -3)
				{
					charIndex+=7;
					return connectChar;
				}
				else
				{
					returnstr = nullChar;
					if(advancechar == -2)
					{
						charIndex+=2;
						returnstr = replaceChar;
					}
					else charIndex += (advancechar - 1);
				}
			}
			// Adjusting attributes for any graphics characters that may be writted to the cursorX position
			else if((cursorX + 1 < width))
			{
				// The cell right of the cursor gets its fourth attribute field reset to 0 when it
				// has all seven fields; otherwise it gets default attributes.
				String[] currattr = (getAttributes(cursorX+1,cursorY)).split("~");
				String newattr = DEFAULT_ATTRIBUTES;
				if(currattr.length == 7)
				{
					newattr = currattr[0] + "~" + currattr[1] + "~" + currattr[2];
					newattr += "~0~" + currattr[4] + "~" + currattr[5] + "~" + currattr[6];
				}
				charAttributes[cursorY][cursorX+1] = newattr;
			}
		}
		else returnstr = c;
		return returnstr;
	}
	// Method to map the extended character list to boxdrawing characters
	private char getSpecialChars(char c)
	{
		char chr = nullChar;
		switch (c)
		{
			case 0xb1: chr=(char)0x2592;
				break;
			case 0xb3: chr=(char)0x2502;
				break;
			case 0xb4: chr=(char)0x2524;
				break;
			case 0xb6: chr=(char)0x2562;
				break;
			case 0xb9: chr=(char)0x2563;
				break;
			case 0xba: chr=(char)0x2551;
				break;
			case 0xbb: chr=(char)0x2557;
				break;
			case 0xbc: chr=(char)0x255d;
				break;
			case 0xbf: chr=(char)0x2510;
				break;
			case 0xc0: chr=(char)0x2514;
				break;
			case 0xc1: chr=(char)0x2534;
				break;
			case 0xc2: chr=(char)0x252c;
				break;
			case 0xc3: chr=(char)0x251c;
				break;
			case 0xc4: chr=(char)0x2500;
				break;
			case 0xc5: chr=(char)0x253c;
				break;
			case 0xc7: chr=(char)0x255f;
				break;
			case 0xc8: chr=(char)0x255a;
				break;
			case 0xc9: chr=(char)0x2554;
				break;
			case 0xca: chr=(char)0x2569;
				break;
			case 0xcb: chr=(char)0x2566;
				break;
			case 0xcc: chr=(char)0x2560;
				break;
			case 0xcd: chr=(char)0x2550;
				break;
			case 0xce: chr=(char)0x256c;
				break;
			case 0xcf: chr=(char)0x2567;
				break;
			case 0xd1: chr=(char)0x2564;
				break;
			case 0xd7: chr=(char)0x256b;
				break;
			case 0xd8: chr=(char)0x256a;
				break;
			case 0xd9: chr=(char)0x2518;
				break;
			case 0xda: chr=(char)0x250c;
				break;
			case 0xdb: chr=(char)0x2588;
				break;
			case 0xde: chr=(char)0x258c;
				break;
			case 0xfb: chr=(char)0x221a;
				break;
			case 0xfc: chr=(char)179;
				break;
			case 0xfd: chr=(char)178;
				break;
			default:
				break;
		}
		return chr;
	}
	// Method to return graphics array equivalent
	private char getGraphicsChar(char bit)
	{
		
		// Sets replaceChar as a side effect. 0x02 and 0x03 only switch graphics mode and return
		// the previous replaceChar; unmapped characters return themselves.
		switch(bit)
		{
			case 0x02:
				container.getComms().graphicsOn=true;
				break;
				case 0x03:
					container.getComms().graphicsOn=false;
					break;
			case 0x31:
				replaceChar = getSpecialChars((char)0xC0);
				break;
			case 0x32:
				replaceChar = getSpecialChars((char)0xDA);
				break;
			case 0x33:
				replaceChar = getSpecialChars((char)0xBF);
				break;
			case 0x34:
				replaceChar = getSpecialChars((char)0xC3);
				break;
			case 0x35:
				replaceChar = getSpecialChars((char)0xD9);
				break;
			case 0x36:
				replaceChar = getSpecialChars((char)0xB3);
				break;
			case 0x38:
				replaceChar = getSpecialChars((char)0xC5);
				break;
			case 0x39:
				replaceChar = getSpecialChars((char)0xB4);
				break;
			case 0x3D:
				replaceChar = getSpecialChars((char)0xC1);
				break;
			case 0x3A:
				replaceChar = getSpecialChars((char)0xC4);
				break;
			case 0x30:
				replaceChar = getSpecialChars((char)0xC2);
				break;
			default:
				replaceChar = bit;
				break;
		}
		return replaceChar;
						  
	}
	// Method to copy buffer data to buffer when scrolling
	private void copyToBuffer()
	{
		// Attributes are copied first because both copies use bufferCursor before it is
		// decremented below.
		copyAttributesToBuffer();
		// Scrollback rows 0 to 23 of 80 columns fill from row 23 upward. bufferCursor counts the
		// free rows down to 0; after that each new row pushes row 0, the oldest, out.
		if(bufferCursor == 23)
		{
			System.arraycopy(charArray[0],0,bufferCharArray[23],0,80);
			bufferCursor--;
		}
		else if (bufferCursor < 23)
		{
			for(int i=bufferCursor+1;i<=23;i++) System.arraycopy(bufferCharArray[i],0,bufferCharArray[i-1],0,80);
			System.arraycopy(charArray[0],0,bufferCharArray[23],0,80);
			if(bufferCursor != 0) bufferCursor--;
		}
	}
	// Method to copy attribute data to buffer when scrolling
	private void copyAttributesToBuffer()
	{
		if(bufferCursor == 23) System.arraycopy(charAttributes[0],0,bufferAttributeArray[23],0,80);
		else if (bufferCursor < 23)
		{
			for(int i=bufferCursor+1;i<=23;i++) System.arraycopy(bufferAttributeArray[i],0,bufferAttributeArray[i-1],0,80);
			System.arraycopy(charAttributes[0],0,bufferAttributeArray[23],0,80);
		}
	}
	// Method to update printer
	private char updatePrintBuffer(char c) throws IOException
	{
		if(fileBuffer == null) return nullChar;
		// The job ends at printClose: SUB for ESC $, or 0x14 for 0x12 and 0x18. Everything before
		// it is printed, written to a session file and passed to a print thread.
		if(socketString.indexOf(container.getComms().printClose,charIndex) != -1)
		{
			String data = socketString.substring(charIndex,socketString.indexOf(container.getComms().printClose,charIndex));
			putPrintData(data);
			fileBuffer.flip();
			File printFile = new File(AppConfig.createSessionFile("print", ".txt"));
			FileChannel wChannel = new FileOutputStream(printFile).getChannel();
			wChannel.write(fileBuffer);
			wChannel.close();
			// The print thread gets its own copy of the job, since fileBuffer is cleared when the
			// next print job starts.
			final ByteBuffer printData = ByteBuffer.allocate(fileBuffer.limit()).put(fileBuffer.array(), 0, fileBuffer.limit());
			new Thread(new Runnable(){public void run() {utils.Print(printData);}}).start();
			socketString = socketString.delete(0,socketString.indexOf(container.getComms().printClose,charIndex));
			// After the delete the buffer starts with the close marker. With charIndex at 0, the
			// loop in putString steps past that one-character marker, so it is never displayed.
			charIndex=0;
			container.getComms().printerOn=false;
		}
		else
		{
			String data = socketString.substring(charIndex,socketString.length());
			socketString = socketString.delete(charIndex,socketString.length());
			putPrintData(data);
			// All remaining data went to the printer. nextChar false makes putString drop the now
			// empty buffer and wait for the rest of the job.
			container.getComms().nextChar=false;
		}
		return nullChar;
	}
	// Method to add print data, growing the print buffer when the job outgrows it
	private void putPrintData(String data)
	{
		// getBytes uses the platform default charset, not txt_encoding.
		byte[] bytes = data.getBytes();
		if(fileBuffer.remaining() < bytes.length)
		{
			fileBuffer.flip();
			// The new buffer holds the bytes so far, the new bytes and one more step. For example,
			// a full 16834-byte buffer plus 100 bytes grows to 33768.
			fileBuffer = ByteBuffer.allocate(fileBuffer.limit() + bytes.length + PRINT_BUFFER_SIZE).put(fileBuffer);
		}
		fileBuffer.put(bytes);
	}
	// Method to update buffer array according to any special text received
	private void updateBuffer(char c)
	{
		if(c == (char)0x08)
		{
			cursorX--;
			if(cursorX < 0) cursorX = 0;
		}
		else if(c == (char)0x07)
		{
			// Bell - no action
		}
		else if(c == (char)0x0c)
		{
			cursorX++;
			// The cursor wraps only once it passes width, not on reaching it.
			if(cursorX > width)
			{
				cursorX = 0;
				cursorY++;
			}
		}
		// carriage return control
		else if ((c == (char)0x0d) || (c == (char)0x00) || (c == (char)0x1e))
		{
			// A carriage return on row 23 copies the top row to scrollback.
			if(cursorY == 23) copyToBuffer();
			cursorX = 0;
		}
		// cursor up, from the top row to the bottom row
		else if (c == (char)0x0b)
		{
			if (cursorY - 1 < 0) cursorY = height - 1;
			else cursorY--;
		}
		// line feed control
		else if (c == (char)0x0a)
		{
			nextRow();
		}
		// Print the character returned from putChar Call
		else
		{
			// In graphics mode each printed character goes through the graphics table and also
			// becomes replaceChar.
			if(container.getComms().graphicsOn) c = getGraphicsChar(c);
			// Attributes are seven fields joined by '~'. Field 0 is kept, fields 1 and 2 take
			// colorFlag when color is on, field 3 is the dim flag, and fields 4 to 6 are kept.
			String currattr[] = (getAttributes(cursorX,cursorY)).split("~");
			String newattr = currattr[0] + "~";
			if(container.getComms().useColor) newattr+=container.getComms().colorFlag;
			else newattr += currattr[1] + "~" + currattr[2];
			if(container.getComms().dimOn) newattr += "~1";
			else newattr += "~0";
			newattr += "~" + currattr[4] + "~" + currattr[5] + "~" + currattr[6];
			putChar(cursorX,cursorY,c,newattr);
			cursorX++;
		}
		// Additional check to handle line wrapping
		if (cursorX > width)
		{
			cursorX = 0;
			nextRow();
		}
	}
	// Aseries color cells procedure to utilise ability to pass highlight attributes natively
	private int colorCells(char[] bits)
	{
		// Width and height are offset by 32, and cells outside the screen are skipped. Foreground
		// and background are stored as raw character codes.
		int w = bits[7] - 32;
		int h = bits[8] - 32;
		int fcolor = bits[2];
		int bcolor = bits[3];
		int intensity = bits[5];
		// Intensity '2' (50) adds 8 to the foreground code, e.g. '1' (49) becomes 57.
		if(intensity==50) fcolor+=8;
		container.getComms().colorFlag = Integer.toString(fcolor) + "~" + Integer.toString(bcolor);
		// A width of zero colors all later output instead of any cells. A height of -5 (bits[8] of
		// 27) also resets GRID_ATTRIBUTES to this color.
		if(w==0) container.getComms().useColor=true;
		// added to assist with row or col reset
		if(h==-5) GRID_ATTRIBUTES="0" + "~" + container.getComms().colorFlag + "~0~0~0~0";

		String newattr = "";
		for (int rowloop = cursorY;rowloop < cursorY + h;rowloop++)
		{
			if(rowloop >= height) break;
			for(int colloop = cursorX; colloop < cursorX + w; colloop++)
			{
				if(colloop >= width) break;
				String[] currattr = (getAttributes(colloop,rowloop)).split("~");
				newattr = currattr[0] + "~";
				newattr += container.getComms().colorFlag;
				newattr += "~" + currattr[3] + "~" + currattr[4] + "~" + currattr[5];
				newattr += "~" + currattr[6];
				charAttributes[rowloop][colloop] = newattr;
			}
		}
		markRefresh(cursorY,h);
		// Always reports nine characters used.
		return 9;
	}
	// Aseries AT386 copy cells horizontal
	private int copyCellsHoriz(char[] bits)
	{
		int x = bits[2] - 32;
		int y = bits[3] - 32;
		int w = bits[4] - 32;
		int h = bits[5] - 32;
		int noColumns = bits[7] - 32;
		// Move right or left multiple times
		for(int moveloop=0;moveloop<noColumns;moveloop++)
		{
			// Each pass copies every cell from its right neighbour, left to right, so no source is
			// overwritten before it is read. It then blanks the rightmost column, and noColumns
			// passes move the block that many columns.
			if(bits[6]=='0')					// Horizontal copy right
			{
				for(int rowloop=0;rowloop<h;rowloop++)
				{
					for(int colloop=0;colloop<w-1;colloop++)
					{
						char c = getChar(colloop+x+1,rowloop+y);
						
						String attr = getAttributes(colloop+x,rowloop+y);
						// Flag '1' or '2' moves attributes with the characters; otherwise each
						// cell keeps its own.
						if(bits[8]=='1' ||bits[8]=='2') attr = getAttributes(colloop+x+1,rowloop+y);
						putChar(colloop+x,rowloop+y,c,attr);
					}				
				}
				for(int rowloop=0;rowloop<h;rowloop++)
				{
						String attr = getAttributes(x+w-1,rowloop+y);
						// Flag '2' blanks with GRID_ATTRIBUTES.
						if(bits[8]=='2') attr = GRID_ATTRIBUTES;
						putChar(x+w-1,rowloop+y,(char) 32,attr);
				}
			}
			else									// Horizontal copy left
			{
				// Right to left here, for the same reason: each cell takes its left neighbour,
				// then column x is blanked.
				for(int rowloop=h-1;rowloop >-1;rowloop--)
				{
					for(int colloop=w-1;colloop >0; colloop--)
					{
						char c = getChar(colloop+x-1,rowloop+y);
						String attr = getAttributes(colloop+x,rowloop+y);
						if(bits[8]=='1' ||bits[8]=='2') attr = getAttributes(colloop+x-1,rowloop+y);
						putChar(colloop+x,rowloop+y,c,attr);
					}				
				}
				for(int rowloop=0;rowloop<h;rowloop++)
				{
					String attr = getAttributes(x,rowloop+y);
					if(bits[8]=='2') attr = GRID_ATTRIBUTES;
					putChar(x,rowloop+y,(char) 32,attr);
				}
			}
		}
		return 9;
	}
	// Aseries AT386 copy cells vertical
	private int copyCellsVert(char[] bits)
	{
		int x = bits[2] - 32;
		int y = bits[3] - 32;
		int w = bits[4] - 32;
		int h = bits[5] - 32;
		// A block starting on row 0 is left alone, but the eight characters are still used.
		if(y == 0) return 8;

		// '0' copies each row from the one below, top to bottom; '2' blanks the rows instead.
		if (bits[6] == '0' || bits[6] == '2') // vertical copy up
		{
			for (int rowloop=0; rowloop < h-1;rowloop++)
			{
				for (int colloop=0;colloop < w;colloop++)
				{
					if(bits[6] == '2')			// DELETE
					{
						String attr = getAttributes(colloop +x,rowloop + y);
						if(bits[7] == '2') attr = GRID_ATTRIBUTES;
						putChar(colloop+x,rowloop + y, (char) 32,attr);
					}
					else 						// NO Delete
					{
						String attr = getAttributes(colloop +x,rowloop + y);
						if(bits[7] == '1' || bits[7] == '2') attr = getAttributes(colloop+x,rowloop+y + 1);
						char c = getChar(colloop+x,rowloop+y+1);
						putChar(colloop+x,rowloop + y, c,attr);
					}
				}
			}
			// the bottom row is left empty by the copy (a delete keeps blanking the top row)
			int blankRow = (bits[6] == '2') ? y : y + h - 1;
			for(int colloop=0;colloop < w;colloop++)
			{
				String attr = getAttributes(colloop+x,blankRow);
				if(bits[7] == '2') attr = GRID_ATTRIBUTES;
				putChar(colloop+x, blankRow, (char) 32,attr);
			}
		}
		else														// vertical copy down
		{
			// Bottom to top, each row takes the one above, so no source row is overwritten before
			// it is read.
			for(int rowloop=h-1; rowloop >0;rowloop--)
			{
				for(int colloop=w-1;colloop > -1; colloop--)
				{
					if(bits[6] == '2')			// DELETE
					{
						String attr = getAttributes(colloop + x,rowloop +y);
						putChar(colloop+x,rowloop + y, (char) 32,attr);
					}
					else 					// NO Delete
					{
						String attr = getAttributes(colloop+x,rowloop + y);
						if(bits[7] == '1' || bits[7] == '2') attr = getAttributes(colloop+x,rowloop + y - 1);
						char c = getChar(colloop+x,rowloop + y - 1);
						putChar(colloop+x,rowloop + y,c,attr);
					}
				}
			}
			// the top row is left empty by the copy
			for(int colloop=0; colloop < w; colloop++)
			{
				String attr = getAttributes(colloop+x,y);
				if(bits[7] == '2') attr = GRID_ATTRIBUTES;
				putChar(colloop+x, y, (char) 32,attr);
			}
		}
		return 8;
	}
	// Method to save attributes
	private void saveAttributes(int colLen) throws IOException
	{
		int colloop;
		// Unsaved columns are emptied so an earlier, longer save does not remain.
		for(colloop=0;colloop<width;colloop++) container.getComms().row_save[colloop] = "";
		for(colloop=0;colloop<colLen;colloop++) container.getComms().row_save[colloop] = charAttributes[cursorY][cursorX + colloop];
	}
	// Method to retrieve attributes
	private void getAttributes(int colLen) throws IOException
	{
		for(int colloop=0;colloop < colLen;colloop++) charAttributes[cursorY][cursorX+colloop] = container.getComms().row_save[colloop];
		markRefresh(cursorY,1);
	}	
	// Method to save an entire screen
	private void saveScreen(int charNo) throws IOException
	{
		// Saves width*height characters row by row, e.g. 1920 for 80 by 24, and the same number of
		// attributes, each followed by '|'.
		int screenNo = charNo - 48;
		container.getComms().screen_saves[screenNo] = "";
		container.getComms().screena_saves[screenNo] = "";
		container.getComms().button_saves[screenNo] = null;
		for(int rowloop=0;rowloop < height ;rowloop++)
		{
			for(int colloop=0;colloop < width;colloop++)
			{
				container.getComms().screen_saves[screenNo] += charArray[rowloop][colloop];
				container.getComms().screena_saves[screenNo] += String.valueOf(charAttributes[rowloop][colloop] + "|");
			}
		}
		container.getComms().button_saves[screenNo] = container.getButtonPanel();
	}
	// Method to retrieve a save screen
	private void getScreen(int charNo) throws IOException
	{
		int screenNo = charNo - 48;
		// The slot is one below the digit: '3' (51) reads slot 2, the slot saveScreen filled for
		// '2'.
		screenNo--;
		int charcount = 0;
		String[] screen_a = container.getComms().screena_saves[screenNo].split("\\|");
		for(int rowloop=0; rowloop < height; rowloop++)
		{
			for(int colloop=0;colloop < width; colloop++)
			{
				charArray[rowloop][colloop] = container.getComms().screen_saves[screenNo].charAt(charcount);
				charAttributes[rowloop][colloop] = screen_a[charcount];
				charcount++;
			}	
		}
		markRefresh(0,height);
		container.updateButtonPanel(container.getComms().button_saves[screenNo]);
	}
	// Method to advance row
	private void nextRow()
	{
		markRefresh(cursorY,1);
		cursorY++;
		// Scrolls until the cursor is back on the last row.
		while (cursorY > height - 1)
		{
			shuffleUp();
			cursorY--;
		}
		markRefresh(cursorY,1);
	}
	// Method to clear screen
	private void clearScreen()
	{
		deleteArea(0,0,width,height,(char)32,DEFAULT_ATTRIBUTES);
		cursorX = 0;
		cursorY = 0;
	}
	// Method to clear to end of line
	private int clearEOL()
	{
		deleteArea(cursorX,cursorY,width - cursorX,1,(char)32,DEFAULT_ATTRIBUTES);
		return 2;
	}
	// Method to draw a box on screen
	private int drawBox(char[] bits)
	{
		int x = bits[2] - 32;
		int y = bits[3] - 32;
		// Width and height are offset by 33, so the far edge lies at x+w. A width character of '+'
		// (43) gives w 10 and corners at x and x+10.
		int w = bits[4] - 33;
		int h = bits[5] - 33;
		for(int colloop=x+1;colloop < x+w;colloop++)	// Top & Bottom Line
		{
			// getGraphicsChar also stores its result in replaceChar.
			charArray[y][colloop] = getGraphicsChar(':');
			charArray[y+h][colloop] = getGraphicsChar(':');
		}
		markRefresh(y,1);
		markRefresh(y+h,1);
		for(int rowloop=y+1; rowloop < y+h;rowloop++)	// Left & Right side
		{
			charArray[rowloop][x] = getGraphicsChar('6');
			charArray[rowloop][x+w] = getGraphicsChar('6');
		}
		markRefresh(y+1,h-1);
		charArray[y][x] = getGraphicsChar('2');			// Corners
		charArray[y][x+w] = getGraphicsChar('3');
		charArray[y+h][x] = getGraphicsChar('1');
		charArray[y+h][x+w] = getGraphicsChar('5');
		return 14;
	}
	// Method to process offline instruction from remote computer
	public void offline()
	{
		localEdit=false;
		localEditFirstEvent = false;
		waitForLocalEdit = false;
		localText = "";
		processAhead = false;
		// Clearing the thread field stops the type-ahead loop, as RMOFF does.
		typeAheadThread = null;
		container.updateLocalEditVisibility(false);
	}
	// Method called from main terminal to perform any Wyse50 dependent disconnect operations
	public void disconnect()
	{
		clearScreen();
		redraw();
	}
	/**
	 * loginState 0 waits for the first login prompt. 1 to 10 count data chunks while waiting for
	 * the password prompt, and -1 ends auto login. It applies only without an active handle and
	 * when IsSocketConn() is false.
	 */
	private void checkForAutoLogin(String s)
	{
		if(this.container.activeHandle > 0) return;
		if(this.container.getComms().loginState < 0) return;
		if(this.container.getComms().IsSocketConn()) return;
		if(this.container.getComms().loginState == 0) 
		{
			Machine objMachine = AppConfig.getMachineforHost(container.getComms().getHost());
			if(!objMachine.getAutoLogin()) return;
			// The first chunk decides: without "login:" auto login is abandoned.
			if(s.toLowerCase().contains("login:"))
			{
				// The state moves on even when sending fails, so the user name is sent at most
				// once.
				try {this.container.getComms().sendData(objMachine.getUser() + String.valueOf((char)13) + String.valueOf((char)10));}
				catch(Exception e) {return;}
				finally {this.container.getComms().loginState = 1;}
				return;
			}
			else this.container.getComms().loginState = -1;
		}
		if(this.container.getComms().loginState > 0 && this.container.getComms().loginState < checkedForLogin)
		{
			if(s.toLowerCase().contains("password:"))
			{
				// Only an empty line is sent at the password prompt, and auto login then ends.
				try {this.container.getComms().sendData(String.valueOf((char)13) + String.valueOf((char)10));}
				catch(Exception e) {return;}
				finally {this.container.getComms().loginState = -1;}
				return;
			}
			else this.container.getComms().loginState+=1;
		}
		// After 10 chunks without "password:" the state reaches 11 and auto login stops.
		if(this.container.getComms().loginState >= checkedForLogin) this.container.getComms().loginState = -1;
	}
	// Method to open or close a remote session
	private void remoteSession(String dataString) throws Exception
	{
		try
		{
			if(dataString.equalsIgnoreCase("OFF") || dataString.equalsIgnoreCase("EXIT"))
			{
				// SOH goes to the host before the session closes; "OFF" passes true, "EXIT" false.
				container.getComms().sendData(String.valueOf((char)1));
				container.closeRemoteSession(dataString.equalsIgnoreCase("OFF"));
			}
			else
			{
				// Parameters are split on the value mark; getRemoteMenuString sends the fifth one
				// with CR LF.
				remoteParms = dataString.split(String.valueOf(vm));
				container.openRemoteSession(remoteParms);
			}
		}
		catch(Exception exc){JOptionPane.showMessageDialog(container, "Could not Process Remote Session Command - " + exc.getMessage(),"Error", JOptionPane.ERROR_MESSAGE);}
	}
	// Method to return the remote menu string
	public String getRemoteMenuString() {return remoteParms[4] + String.valueOf((char)13) + String.valueOf((char)10);}
	// Method to send button string
	public void sendButtonString(String buttonName)
	{
		// String.valueOf(9) is the digit '9', so the result is DEL, '9', the name and DEL.
		String sendStr = String.valueOf((char)0x7f) + String.valueOf(9) + buttonName + String.valueOf((char)0x7f);
		container.updateDebug("Sending Button Pane" + sendStr, 1);
		localEditTerminate(sendStr);
	}

	@Override
	public void keyPressed(KeyEvent e) {processKeyStroke(e,true);}

	public synchronized void processKeyStroke(KeyEvent e,boolean mimicKey)
	{
		if(container.getComms()==null) return;
		if(!container.getComms().IsConnected()) return;
		// Modifier keys alone send nothing.
		if(e.getKeyCode() == KeyEvent.VK_CONTROL || e.getKeyCode() == KeyEvent.VK_ALT || e.getKeyCode() == KeyEvent.VK_SHIFT) return;
		String keyvalue = getKeyPressed(e);
		if(localEdit)
		{
			if(waitForLocalEdit)
			{
				// The key that arrives while a MSG waits completes the edit, with CR as terminator
				// and the key's value as text.
				waitForLocalEdit = false;
				String sendStr = getLocalEditComplete(e);
				localEditComplete(String.valueOf((char) 13),sendStr);
			}
			else
			{
				// Otherwise the key and its mimic flag are queued for processTypeAhead.
				localEditBuffer.add(new EditBufferObject(EditBufferObject.Type.KEY,new Object[]{e,mimicKey}));
			}
		}
		else
		{
			if(waitForLocalEdit)
			{
				waitForLocalEdit = false;
				String sendStr = getLocalEditComplete(e);
				localEditComplete(String.valueOf((char) 13),sendStr);
			}
			else
			{
				if(keyvalue != null) 
				{
					try {container.getComms().sendData(keyvalue);}
					catch (Exception e1) {}
				}
			}
			
		}
	}

	public String getKeyPressed(KeyEvent e)
	{
	// Detect AND Send Function and extended key codes
		String returnValue = null;
		// VK_F1 is 112, so F1 reads fkeys[1] and F12 reads fkeys[12]. A programmed key is used
		// only if its slot is not null, and the switch below never overrides it because it lists
		// no F keys.
		if((e.getKeyCode() >= KeyEvent.VK_F1) && (e.getKeyCode() <= KeyEvent.VK_F12) && container.getComms().fkeys[e.getKeyCode()-111] != null) returnValue = container.getComms().fkeys[e.getKeyCode() - 111];
		switch(e.getKeyCode())
		{
			case(KeyEvent.VK_ESCAPE):
				returnValue = String.valueOf((char)0x1b);
				break;
			case(KeyEvent.VK_LEFT):
				returnValue = String.valueOf((char)0x15);
				break;
			case(KeyEvent.VK_UP):
				returnValue = String.valueOf((char)0x0b);
				break;
			case(KeyEvent.VK_RIGHT):
				returnValue = String.valueOf((char)0x0c);
				break;
			case(KeyEvent.VK_DOWN):
				returnValue = String.valueOf((char)0x0a);
				break;
			case(KeyEvent.VK_HOME):
				returnValue = String.valueOf((char)0x1e);
				break;
			case(KeyEvent.VK_END):
				returnValue = String.valueOf((char)0x17);
				break;
			case(KeyEvent.VK_PAGE_UP):
				returnValue = String.valueOf((char)0x1c);
				break;
			case(KeyEvent.VK_PAGE_DOWN):
				returnValue = String.valueOf((char)0x1d);
				break;
			case(KeyEvent.VK_INSERT):			
				returnValue = String.valueOf((char)0x0e);
				break;
			case(KeyEvent.VK_DELETE):
				returnValue = String.valueOf((char)0x0f);
				break;
			case(KeyEvent.VK_TAB):
				returnValue = String.valueOf((char)0x09);
				break;
			case(KeyEvent.VK_ENTER):
				returnValue = String.valueOf((char)0x0d) + String.valueOf((char)0x0a);
				break;
		}
		return returnValue;
	}
	
	@Override
	public void keyTyped(KeyEvent e)
	{
		if(container.getComms() == null) return;
		if(!container.getComms().IsConnected()) return;
		if(e.getKeyCode() == KeyEvent.VK_ENTER && container.getComms().IsSocketConn()) return;
		String s = String.valueOf(e.getKeyChar());
		// Enter already sent CR LF from keyPressed. Its typed line feed is dropped so it is not
		// sent twice.
		if(e.getKeyChar()==(char)10) return;
		if(!localEdit)
		{
			try{container.getComms().sendData(s);}
			catch (Exception e1){}
		}
	}

	// Method to handle mouse clicks and adapt to the wyse false button concept
	@Override
	public void mouseClicked(int button, int clickCount, Point position)
	{
		// Only left button clicks are processed
		if(button != MouseEvent.BUTTON1) return;
		// Store the click in the EditBuffer Array if local edit is waiting
		if(localEdit && !localEditFirstEvent)
		{
			// Queued for the type-ahead thread. Right after a MSG shows the window, the first
			// click skips the queue and ends the edit.
			localEditBuffer.add(new EditBufferObject(EditBufferObject.Type.MOUSE,new Object[]{button,clickCount,position}));
			return;
		}
		String sendStr = getMouseEvent(button,clickCount,position);
		container.updateDebug("Sending mouse click - " + sendStr, 1);
		if(sendStr != null) localEditTerminate(sendStr);
	}

	private String getMouseEvent(int button, int clickCount, Point position)
	{
		localEditFirstEvent = false;
		if(button==MouseEvent.BUTTON1)
		{
			// Columns and rows are offset by 32: position (5,2) sends DEL '1' '%' '"'.
			String xPos = String.valueOf((char) (32 + position.x));
			String yPos = String.valueOf((char) (32 + position.y));
			return String.valueOf((char) 0x7f) + "1" + xPos + yPos;
		}
		return null;
	}

	// Method to handle mouse scrolls
	@Override
	public void mouseWheelMoved(int scrollType, int noUnits)
	{
		if(localEdit && !localEditFirstEvent)
		{
			localEditBuffer.add(new EditBufferObject(EditBufferObject.Type.SCROLL,new Object[]{scrollType,noUnits}));
			return;
		}
		localEditFirstEvent = false;
		String sendStr = getWheelEvent(scrollType,noUnits);
		container.updateDebug("Sending mouse wheel" + sendStr, 1);
		localEditTerminate(sendStr);
	}

	private String getWheelEvent(int scrollType, int noUnits)
	{
		// Type and unit count are sent as decimal text, e.g. type 0 and -3 units give DEL "0-3".
		return String.valueOf((char) 0x7f) + String.valueOf(scrollType) + String.valueOf(noUnits);
	}

	// The following section provides local editing of incoming keys. The RMON command activates the local edit feature and RMOFF deactivates it.
	// The MSG Command is called whenever the remote side needs some display information.
	private synchronized void localEditBegin(String localParms)
	{
		if(localParms.length() == 0) return;		// Return if there is nothing in the parameter string
		localEditFirstEvent = false;
		String[] parms = localParms.split(";");		// Create array by dividing on the semi-colon character
		if(parms.length >= 1)						// Check to see if we have a parameter
		{
			if(parms[0].equals("RMON"))				// Activate the local edit feature
			{
				// RMON has effect only when the "localEdit" property is "1".
				if((String.valueOf(container.properties.get("localEdit"))).equalsIgnoreCase("1"))
				{
					localEdit=true;
					// Only one type-ahead thread runs; a live one is reused.
					if(typeAheadThread == null || !typeAheadThread.isAlive())
					{
						typeAheadThread = new Thread(new Runnable(){public void run() {processTypeAhead();}});
						typeAheadThread.start();
					}
				}
				return;
			}
			else if(parms[0].equals("RMOFF"))		// De-Activate the local edit feature
			{
				localEdit=false;
				localEditBuffer.clear();
				// Clearing the field ends processTypeAhead's loop.
				typeAheadThread = null;
				container.updateLocalEditVisibility(false);
				return;
			}
			else if(parms[0].equals("MSG"))			// Open (or update the window) of the local edit
			{
				// Outside local edit the host still gets an answer: "0" SOH "0" SOH.
				if(!localEdit)
				{
					localEditComplete("0","0");
					return;
				}
				localEditFirstEvent = true;
				waitForLocalEdit = false;
				// With nothing buffered, the next key completes the edit in processKeyStroke.
				// Otherwise the oldest buffered event answers at once.
				if(localEditBuffer.size() <= 0) waitForLocalEdit = true;		// Wait for user to detect key event to fill new screen
				else													// We have key events stored from type ahead so process pull the char string to send
				{
					EditBufferObject bufferObject = (EditBufferObject)localEditBuffer.get(0);
					String sendStr = getBufferString(bufferObject);
					localEditBuffer.remove(0);
					typeAheadTerminate(sendStr,true);
				}
				return;
			}
			else if(parms[0].equals("BUT"))				// Open new button panel
			{
				// Buttons in parms[1] are separated by the value mark.
				String[] array = parms[1].split(String.valueOf(vm));
				ButtonPanel newPanel = null;
				if(parms.length > 0) newPanel = new ButtonPanel(array,container);
				container.updateButtonPanel(newPanel);
				container.getComms().currentButtPanel = newPanel;
				return;
			}
			else if(parms[0].equals("URL"))				// Open new browser window to display HELP
			{
				container.showHelp(parms[1]);
				return;
			}
		}
		if(!localEdit)
		{
			localEditComplete("0","0");
			return;
		}
		localEditFirstEvent = true;
		// Any other command shows the local edit window with the whole parameter string. It also
		// lets the type-ahead thread drain buffered events.
		container.updateLocalEdit(localParms);
		processAhead = true;
	}
	// This method is called from UI Terminal to process a local edit completion and send the requisite data to the host
	@Override
	public synchronized void localEditComplete(String terminateStr, String sendStr)
	{
		if(sendStr == localText && localText != null  && localEdit) sendStr = String.valueOf((char)0x02); 	// prior to any edit so send STX
		// Sent as terminator, SOH, text, SOH: CR SOH abc SOH for Enter on "abc".
		sendStr = terminateStr + String.valueOf((char)1) + sendStr + String.valueOf((char)1);
		container.updateDebug("Sending local edit complete - " + sendStr, 1);
		try {container.getComms().sendData(sendStr);}
		catch (Exception e) {}
	}
	// Method to return correct character to send to the host on local edit completion
	private String getLocalEditComplete(KeyEvent e)
	{
		String keyValue = null;
		if(e.getKeyCode() == KeyEvent.VK_ESCAPE) keyValue = String.valueOf((char)0x1b);
		if(e.getKeyCode() == KeyEvent.VK_ENTER) keyValue = String.valueOf((char)13);
		if(e.getKeyCode() != KeyEvent.VK_ESCAPE && e.getKeyCode() != KeyEvent.VK_ENTER) keyValue = getKeyPressed(e);
		if(keyValue == null)keyValue = String.valueOf(e.getKeyChar());
		return keyValue;
	}
	// Method called to terminate any local edit either as a result of a mouse click, key stroke or scroll
	private synchronized void localEditTerminate(String sendStr)
	{
		if(container.txtLocal != null && container.txtLocal.isVisible())	// Event detected whilst local edit window is open so terminate
			typeAheadTerminate(sendStr, true);
		else try {container.getComms().sendData(sendStr);}
		catch (Exception e){}
	}

	private synchronized void typeAheadTerminate(String sendStr, boolean keepRunning)
	{
		// STX tells the host the text was left unchanged.
		String completeStr = String.valueOf((char)2);			// assume no change in text req'd (STX)
		if(mimicArray.size() > 0)					// Type Ahead Thread has detected keys that we need to mimic once returns from local edit
		{
			// Keys typed while the window was hidden are handed to the field before its text is
			// read.
			container.updateLocalEditKey(mimicArray);
			mimicArray.clear();
		}
		if(!String.valueOf(container.txtLocal.getPassword()).equals(localText)) completeStr = String.valueOf(container.txtLocal.getPassword());
		localEditComplete(sendStr, completeStr);		// Send the saved key events to our local edit completion algorithm
		container.updateLocalEditVisibility(false);
		// The one-argument form stops draining the buffer until the next local edit sets
		// processAhead again.
		processAhead = keepRunning;
	}
	private synchronized void typeAheadTerminate(String sendStr)
	{
		typeAheadTerminate(sendStr,false);
	}

	private void processTypeAhead()
	{
		Thread thisThread = Thread.currentThread();
		mimicArray.clear();
		String keycode = "";
		// The thread runs only while typeAheadThread still points at it. RMOFF and offline() stop
		// it by setting the field to null, and a later RMON starts a fresh thread.
		while(typeAheadThread == thisThread)
		{
			while(localEditBuffer.size() > 0 && processAhead)
			{
				EditBufferObject editBufferObject = (EditBufferObject)localEditBuffer.get(0);
				localEditBuffer.remove(0);
				keycode = "";
				if(editBufferObject.getType() == EditBufferObject.Type.KEY)
				{
					KeyEvent e =(KeyEvent)editBufferObject.getData()[0];
					keycode = String.valueOf(e.getKeyCode());
					if(keycode.equals(String.valueOf(KeyEvent.VK_ESCAPE)))
					{
						// Escape with the window hidden ends the edit at once.
						if(!container.txtLocal.isVisible())
						{
							typeAheadTerminate(String.valueOf((char)0x1b));
							continue;
						}
						else if(container.txtLocal.isEditable())
						{
							// Escape first restores the original text; only an Escape on unchanged
							// text ends the edit.
							if(!String.valueOf(container.txtLocal.getPassword()).equals(localText)) container.txtLocal.setText(localText);
							else typeAheadTerminate(String.valueOf((char)0x1b));
							continue;
						}
					}
				}
				// Keys other than Enter, Up and Down are handled against the window. Those three,
				// and mouse and wheel events, go to the merge branch below.
				if(!duplicateKeyCodes.contains(keycode) && (editBufferObject.getType()==EditBufferObject.Type.KEY))
				{
					String keyValue = null;
					KeyEvent e =(KeyEvent)editBufferObject.getData()[0];
					int ikeycode = Integer.parseInt(keycode);
					if(container.txtLocal.isEditable() && container.txtLocal.isVisible())
					{
						// Cursor and editing keys stay in the field; any other key with a mapped
						// value ends the edit.
						if(ikeycode != KeyEvent.VK_LEFT && ikeycode != KeyEvent.VK_RIGHT && ikeycode != KeyEvent.VK_INSERT && ikeycode != KeyEvent.VK_DELETE 
						&& ikeycode != KeyEvent.VK_HOME && ikeycode != KeyEvent.VK_END) keyValue = getKeyPressed(e);
						if(keyValue != null)
						{
							typeAheadTerminate(keyValue);
							continue;
						}
					}
					if(!container.txtLocal.isEditable() && container.txtLocal.isVisible())
					{	
						// Ctrl+A is ignored while the field is read-only.
						if(e.isControlDown() && e.getKeyCode() == KeyEvent.VK_A) continue;
						// Local edit window is shown but not editable so the key terminates it
						keyValue = getKeyPressed(e);
						// localText takes the read-only field's text, so the completion reports it
						// unchanged (STX).
						localText = String.valueOf(container.txtLocal.getPassword());
						if(keyValue != null)
						{
							typeAheadTerminate(keyValue);
							continue;
						}
						else
						{
							// Caps lock must not be sent back as a character
							if(ikeycode != KeyEvent.VK_CAPS_LOCK) typeAheadTerminate(String.valueOf(e.getKeyChar()));
							continue;
						}
					}
					else
					{
						// With the window hidden, keys whose mimic flag is set are kept for replay
						// into the field.
						if(!keycode.equals("") && (boolean)editBufferObject.getData()[1]) mimicArray.add(e);
					}
				}
				else
				{
					String sendStr = getBufferString(editBufferObject);
					// Merge following duplicate events into the data to send
					boolean foundduplicate = false;
					// Following events equal to this one, Enter, Up or Down keys, and any mouse or
					// wheel event are joined with STX and sent as one completion.
					while(localEditBuffer.size() > 0)
					{
						EditBufferObject nextBufferObject = (EditBufferObject)localEditBuffer.get(0);
						foundduplicate = nextBufferObject.equals(editBufferObject);					
						if(!foundduplicate)
						{
							if(nextBufferObject.getType() == EditBufferObject.Type.KEY)
							{
								KeyEvent ne = (KeyEvent)nextBufferObject.getData()[0];
								String dupkeycode = String.valueOf(ne.getKeyCode());
								foundduplicate = duplicateKeyCodes.contains(dupkeycode);
							}
							else foundduplicate = true;
						}
						if(!foundduplicate) break;
						sendStr += String.valueOf((char) 2) + getBufferString(nextBufferObject);
						localEditBuffer.remove(0);
					}
					typeAheadTerminate(sendStr);
				}
			}
			if(mimicArray.size() > 0)
			{
				container.updateLocalEditKey(mimicArray);
				mimicArray.clear();
			}
			// Polls every 20 ms.
			try	{Thread.sleep(20);}
			catch(Exception e) {}
		}
	}
	public synchronized void setLocalText(String text)
	{
		localText = text;
	}
	private String getBufferString(EditBufferObject bufferObject)
	{
		String returnStr = null;
		Object[] data = bufferObject.getData();
		if(bufferObject.getType() == EditBufferObject.Type.MOUSE)
			returnStr = getMouseEvent((int)data[0],(int)data[1],(Point) data[2]);
		if(bufferObject.getType() == EditBufferObject.Type.SCROLL)
			returnStr = getWheelEvent((int)data[0],(int)data[1]);
		if(bufferObject.getType() == EditBufferObject.Type.KEY)
			returnStr = getLocalEditComplete((KeyEvent) data[0]);
		return returnStr;
	}
}
