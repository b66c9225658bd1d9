package galreno.ui;

import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.KeyStroke;
import javax.swing.Timer;

import galreno.interfaces.ITerminalDisplay;
import galreno.interfaces.ITerminalInput;
import galreno.utils.DrawFont;
import galreno.utils.UIUtilities;

/**
 * Draws a TerminalBuffer onto an offscreen image and forwards keys, clicks and wheel moves to the
 * buffer when it implements ITerminalInput. The component registers itself as its own key and
 * mouse listener.
 */
public class SwingTerminal extends Component implements ITerminalDisplay, KeyListener, MouseWheelListener, MouseListener, MouseMotionListener, ActionListener {

	private TerminalBuffer buffer;


	// Keep the screen insets in the sceen here.	    

	private Insets insets;
	private boolean raised;
	private JScrollBar scrollbar;

	private final static long	TERM_EVENTS = 
		AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK
		| AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.ACTION_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK;

	// Font characteristics... The fm object isn't used directly by this
	// widget. It's used to compute font-related stuff but isn't used
	// directly for anything.

	private java.awt.Font normalFont;
	private FontMetrics fm;
	private DrawFont sfFont = new DrawFont();

	/* Characteristics determining the way characters are drawn. */

	private Color fg, bg;
	private Font drawFont;

	private Image savedImage;
	private Point selectBegin, selectEnd;
	private String selection;
	private int charWidth, charHeight, charDescent;
	private int xoffset, yoffset;

	/**
	 * Set to <code>RESIZE_NONE</code>, this disables resizing the terminal 
	 * except through the {@link #setFont(Font)}. This is the default.
	 */
	public final static int RESIZE_NONE = 0;

	/**
	 * Set to<code>RESIZE_FONT</code> resize this terminal by finding the
	 * largest fixed pitch font to fill the given area.
	 */
	public final static int RESIZE_FONT = 1;

	/**
	 * Set to <code>RESIZE_SCREEN</code> resize the screen so that the
	 * default font fills up the given space.
	 */
	public final static int RESIZE_SCREEN = 2;

	private int resizeType = RESIZE_NONE;	//	Change to RESIZE_* to enable resizing of the terminal.

	/**
	 * The COLOR_* values index into this array.
	 */

	private Color[] color = {

			null,
			java.awt.Color.black,
			java.awt.Color.blue,
			java.awt.Color.green,
			java.awt.Color.cyan,
			java.awt.Color.red,
			java.awt.Color.magenta,
			java.awt.Color.yellow,
			java.awt.Color.white,
			java.awt.Color.lightGray,
			java.awt.Color.blue,
			java.awt.Color.green,
			java.awt.Color.cyan,
			java.awt.Color.red,
			java.awt.Color.magenta,
			new java.awt.Color (153,76,0),
			java.awt.Color.LIGHT_GRAY,
			java.awt.Color.white,
			java.awt.Color.blue,
			java.awt.Color.lightGray

	};

	/** Normal text against normal background. */

	public final static int COLOR_FG_STD = 17;
	public final static int COLOR_BG_STD = 18;

	/**
	 * ... there are really two background colors, but it's assumed both
	 * the same value.
	 */
	public final static int COLOR_BG_STD2 = 2;
	private final static int COLOR_INVERT = 19;	//	If the inverted colour is supported.
	private final static int COLOR_BG_DLG = 4;	//	Not really used
	private final static int COLOR_BG_GRID = 12;	//	Not really used.

	private Color cursorColorFG = null;
	private Color cursorColorBG = null;

	KeyListener keyListener;
	FocusListener focusListener;
	MouseWheelListener mouseWheelListener;
	MouseListener mouseListener;
	MouseMotionListener mouseMotionListener;

	private boolean mouseActive = false;

	JPopupMenu popup;
	JMenuItem copy, paste;
	// 	Timertask to toggle the cursor every 0.5s
	private javax.swing.Timer timer = null;
	private javax.swing.Timer blinkDelayTimer = null;

	private java.awt.Color blinkColor = null;

	public SwingTerminal(TerminalBuffer buffer, Hashtable properties) {
		super();
		// The buffer must be set before setFont, which reads both the buffer and its terminal.
		setTerminalBuffer(buffer);
		addKeyListener(this);
		// Keeps Tab from moving focus, so it reaches the key listener.
		setFocusTraversalKeysEnabled(false);
		enableEvents(TERM_EVENTS);

		// Overrides the RESIZE_NONE default, so setBounds scales the font.
		resizeType = RESIZE_FONT;
		setFont((java.awt.Font)properties.get("font"));
		setFocusable(true);
		Color[] colors = {
				(Color)properties.get("foreground"),
				(Color)properties.get("background"),
				(Color)properties.get("invert"),
				(Color)properties.get("dlgbackground"),
				(Color)properties.get("dlgbackground")
		};
		setColors(colors, false);
		clearSelection();
		// Add the new listeners
		addMouseListener(this);
		addMouseMotionListener(this);
		setupPopupMenu();

		// Setup timer to toggle cursor every 500ms
		timer = new Timer(500,updateCursorAction);
		// Restarts blinking 400 ms after a key release. startBlink stops this timer once it has
		// started the 500 ms one.
		blinkDelayTimer = new Timer(400,startBlink);
		timer.start();

	}

	public boolean isFocusable() {
		return true;
	}

	public void setTerminalBuffer(TerminalBuffer buffer) {
		this.buffer = buffer;
		buffer.setDisplay(this);
	}

	public TerminalBuffer getTerminalBuffer() {
		return buffer;
	}

	/**
	 * Set the border. Default this is off (0). Setting it to anything else
	 * turns it on using 3D rectangles.
	 */
	public void setBorder(int thickness, boolean raised) {
		if (thickness == 0) insets = null;
		else {
			// The insets are one pixel wider than the border, so thickness 2 gives 3 on each side.
			int size = thickness + 1;
			insets = new Insets(size, size, size, size);
		}
		this.raised = raised;
	}

	/**
	 * Setup the terminal colors. Setting <code>updateDisplay</code> to true will display
	 * the terminal immediately.
	 */
	public void setColors(Color[] colors, boolean updateDisplay) {
		// colors[0] is the foreground, [1] both backgrounds, [2] the invert color, and [3] the
		// dialog and grid background. The array needs at least four entries.
		color[COLOR_FG_STD] = colors[0];
		color[COLOR_BG_STD] = colors[1];
		color[COLOR_BG_STD2] = colors[1];
		color[COLOR_INVERT] = colors[2];
		color[COLOR_BG_DLG] = colors[3];
		color[COLOR_BG_GRID] = colors[3];
		setBackground(color[COLOR_BG_STD]);
		setForeground(color[COLOR_FG_STD]);
		// The cursor foreground is always yellow, and its XOR color follows the standard
		// background.
		cursorColorFG = Color.yellow;
		cursorColorBG = color[COLOR_BG_STD];	
		if (updateDisplay) {
			buffer.refreshScreen = true;
			redraw();
		}
	}

	/**
	 * Setup the popup menu
	 */
	private void setupPopupMenu() {
		popup = new JPopupMenu();
		copy = new JMenuItem("Copy");
		copy.setActionCommand("Copy");
		copy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK));
		copy.setEnabled(false);
		copy.addActionListener(this);
		popup.add(copy);
		paste = new JMenuItem("Paste");
		paste.setActionCommand("Paste");
		paste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_MASK));
		paste.setEnabled(false);
		paste.addActionListener(this);
		popup.add(paste);
	}

	/**
	 * Reset the font. This requires the <code>fm</code> metrics,
	 * <code>charWidth</code> etc to be recomputed.
	 */
	public void setFont(Font font) {
		normalFont = font;
		super.setFont(font);
		fm = getFontMetrics(font);
		if (fm != null) {
			// The cell width is measured on '@'.
			charWidth = fm.charWidth('@');
			charHeight = fm.getHeight();
			charDescent = fm.getDescent();
		}
		if (buffer.update != null) buffer.refreshScreen = true;		
		buffer.getTerminal().updateLocalEditFont(normalFont);	
		buffer.refreshScreen=true;
		redraw();
	}

	/**
	 * @param scrollbar The scrollbar which scrolls the display.
	 *
	 */
	public void setScrollbar (JScrollBar scrollbar) {
		//	We can work without a scrollbar.

		if (scrollbar==null) return;

		this.scrollbar = scrollbar;

		// The value is the window base and the visible amount is the screen height, over a range
		// of 0 to bufferSize minus height.
		this.scrollbar.setValues (buffer.windowBase, buffer.height, 0, buffer.bufferSize-buffer.height);

		this.scrollbar.addAdjustmentListener (	new AdjustmentListener ()	{
			public void adjustmentValueChanged(AdjustmentEvent evt) {
				buffer.setWindowBase(evt.getValue());
			}
		}
				);                      
	}

	/**
	 * Draw a run of characters in the terminal.
	 */
	public void drawNormalChar(Graphics g, int noChars, int x, int y,String[] Attr) {
		g = UIUtilities.setClearType(g);	
		g.setColor(bg);			
		g.fillRect((x*charWidth)+xoffset, y*charHeight+yoffset, noChars*charWidth, charHeight);		 			
		g.setColor(fg);	
		try{
			// A nonzero field 6 leaves only the background fill, hiding the text.
			if (Integer.parseInt(Attr[6])==0){	
				// The baseline is the bottom of the cell minus the descent, and the underline sits
				// half the descent below it. With height 16, descent 4 and row 2, the baseline is
				// at 44 and the underline at 46.
				g.drawChars(buffer.charArray[buffer.windowBase+y] , x, noChars,
						(x*charWidth)+xoffset, (y+1)*charHeight - charDescent+yoffset);	
				// underline
				if (Integer.parseInt(Attr[5])!=0) g.drawLine ((x*charWidth)+xoffset, (y+1)*charHeight -charDescent/2+yoffset, (x*charWidth+noChars*charWidth)+xoffset, (y+1)*charHeight -charDescent/2+yoffset);
			}
		}
		catch (Exception exc) {
			System.out.println("drawing exception occured");
		}    
	}

	public void drawSoftChar(Graphics g, char c, int x, int y,String[] Attr) {
		g = UIUtilities.setClearType(g);
		g.setColor(bg);			
		g.fillRect((x*charWidth)+xoffset, y*charHeight+yoffset, charWidth, charHeight);		 			
		g.setColor(fg);	
		if (Integer.parseInt(Attr[6])==0){	
			sfFont.drawChar(g, c, xoffset+x*charWidth,y*charHeight+yoffset, charWidth, charHeight);
			if (Integer.parseInt(Attr[5])!=0) g.drawLine (x*charWidth+xoffset, (y+1)*charHeight -charDescent/2+yoffset, x*charWidth+charWidth+xoffset, (y+1)*charHeight -charDescent/2+yoffset);
		}
	}

	/**
	 * Determine if the mouse is enabled.
	 */
	public boolean isMouseEnabled() {
		return mouseActive;
	}

	public void redraw() {
		if (savedImage != null) {
			redraw(savedImage.getGraphics());
		}
		repaint();
	}

	public void redrawNoRefresh() {
		if (savedImage != null) {
			redraw(savedImage.getGraphics());
		}
	}

	public void redraw(Graphics g) {

		// Timer-driven calls repaint only the cursor and skip the row pass.
		if (blinkRedraw ) {
			drawCursor(g);	
			return;
		}
		buffer.getTerminal().updateDebug("Begin Redraw",0);			         	
		g = UIUtilities.setClearType(g);
		// Centre the grid using the real component size. The overridden getSize returns the grid
		// size, so super.getSize is needed here. For example, 800 px wide with 80 columns of 9 px
		// gives (800 - 720) / 2 = 40.
		xoffset = (super.getSize().width - (buffer.width*charWidth))/ 2;
		yoffset = (super.getSize().height - (buffer.height*charHeight))/ 2;
		int selectStartLine=selectBegin.y-buffer.windowBase;
		int selectEndLine= selectEnd.y-buffer.windowBase;


		fg = color[COLOR_FG_STD];
		bg = color[COLOR_BG_STD];	
		g.setFont(normalFont);

		for (int rowloop=0;rowloop < buffer.height ; rowloop ++) {
			// A row is redrawn only when a full refresh is pending or its update flag is set. The
			// flag is cleared here so the row is drawn once.
			if (buffer.refreshScreen || buffer.update[rowloop]) {
				buffer.update[rowloop]=false;
				buffer.getTerminal().updateDebug("Redrawing row "+rowloop,0);

				for (int colloop=0; colloop < buffer.width; colloop++) {
					// Attributes are "~"-separated numeric fields: 1 is the foreground, 2 the
					// background, 3 invert, 5 underline, and a nonzero 6 hides the text. The
					// unsplit string is kept for comparing runs.
					String[] curAttr = buffer.charAttributes[buffer.windowBase+rowloop][colloop].split("~");
					String compAttr = buffer.charAttributes[buffer.windowBase+rowloop][colloop] ;
					getColorsFont(curAttr);  
					g.setFont(drawFont);
					char s = buffer.charArray[buffer.windowBase+rowloop][colloop];
					if (sfFont.inSoftFont(s)) drawSoftChar (g, s, colloop, rowloop, curAttr);
					else {
						// Consecutive cells with the same attribute string and no soft-font glyph
						// are drawn with one drawChars call. The first cell always matches itself,
						// so noChars is at least 1.
						int noChars=0;
						char nexts = buffer.charArray[buffer.windowBase+rowloop][colloop+noChars]; 
						String nextAttr = buffer.charAttributes[buffer.windowBase+rowloop][colloop+noChars];
						while ((colloop+noChars < buffer.width) && compAttr.equals(nextAttr) && !sfFont.inSoftFont(nexts) ) {
							noChars++;	
							if (colloop+noChars < buffer.width) {
								nexts = buffer.charArray[buffer.windowBase+rowloop][colloop+noChars];
								nextAttr = buffer.charAttributes[buffer.windowBase+rowloop][colloop+noChars];
							}
						}
						drawNormalChar (g, noChars, colloop,rowloop,curAttr); 
						// Skip past the run so that the loop's own increment lands on the first
						// cell not yet drawn.
						colloop=colloop+noChars-1;
					}
				}

				// Highlight the selection.
				if (! (rowloop < selectStartLine) && ! (rowloop > selectEndLine) ) {
					int selectStartColumn = 0, selectEndColumn;

					// If start of the selection line a check on column reference needed.  
					if (rowloop == selectStartLine ) {
						selectStartColumn = selectBegin.x;

					}

					// If end check again on column. This could be same line.
					if (rowloop == selectEndLine ) {
						// check if same line as start of select.
						if (rowloop == selectStartLine) {
							// get the selection end which has the delta count
							selectEndColumn = selectEnd.x - selectStartColumn ;
						}
						else {
							selectEndColumn = selectEnd.x;
						}

					}
					else
					{
						// selection spans more than 1 line and do whole line highlight.
						selectEndColumn = buffer.width;
					}

					// No check made if selectStaratColumn < x and y and the selectEndColumn < x and y.
					// On a one-line selection the end column is a delta, so only its zero check applies.
					boolean oneLine = (rowloop == selectStartLine && rowloop == selectEndLine);
					if ( ! (!oneLine && selectStartColumn == selectEndColumn) && ! (selectEndColumn == 0)) {
						// highlight lasoo
						g = UIUtilities.removeClearType(g);
						// The XOR fill is drawn without ClearType, which is restored afterwards.
						g.setXORMode(bg);
						// The width adds one cell so the end column is included. Start 3 and end 7
						// on one line give a delta of 4 and a fill of 5 cells.
						g.fillRect(selectStartColumn*charWidth+xoffset, rowloop*charHeight+yoffset, 
								(selectEndColumn*charWidth)+charWidth, charHeight);
						g.setPaintMode();
						g = UIUtilities.setClearType(g);
					}
				}
			}
		}

		drawCursor(g);

		// Draw the insets if any.
		if (insets != null) {
			g.setColor(getBackground());

			// Step out one pixel so the innermost 3D rectangle encloses the grid. Each further
			// ring grows by i pixels on every side.
			xoffset--;
			yoffset--;

			for (int i=insets.top-1;i >= 0;i--)
				g.draw3DRect(xoffset - i, yoffset - i, 
						charWidth * buffer.width + 1 + i*2,  charHeight * buffer.height + 1 + i*2 , raised);
		}
		// Only a complete pass ends a pending full refresh.
		buffer.refreshScreen=false;
	}

	/* Highlight cursor. */
	public void drawCursor(Graphics g) {
		if (!buffer.showCursor) return;	
		// Only draw when the cursor's absolute buffer row falls inside the visible window.
		if ((buffer.screenBase+buffer.cursorY>=buffer.windowBase) && (buffer.screenBase+buffer.cursorY< buffer.windowBase+buffer.height)) {
			// Redraw the character under the old cursor position
			char oldchar = buffer.getChar(buffer.oldcursorX, buffer.oldcursorY);
			String[] oldattr = buffer.getAttributes(buffer.oldcursorX, buffer.oldcursorY).split("~");
			getColorsFont(oldattr);  
			g.setFont(drawFont);
			if (sfFont.inSoftFont(oldchar)) drawSoftChar (g, oldchar,buffer.oldcursorX, buffer.oldcursorY, oldattr);
			else drawNormalChar (g, 1, buffer.oldcursorX, buffer.oldcursorY, oldattr);

			buffer.oldcursorX = buffer.cursorX; buffer.oldcursorY = buffer.cursorY;			

			// While the blink timer runs, blinkColor alternates between cursorColorBG and
			// cursorColorFG. Painting in XOR mode with the XOR color itself leaves the pixels
			// unchanged, which gives the off phase.
			if ((timer !=null) && timer.isRunning()) g.setColor(blinkColor);			
			else g.setColor(cursorColorFG);

			g.setXORMode(cursorColorBG);
			g.fillRect(buffer.cursorX*charWidth+xoffset, 
					(buffer.cursorY+buffer.screenBase-buffer.windowBase) * charHeight+yoffset, charWidth, charHeight);
			g.setPaintMode();
			g.setColor(color[COLOR_FG_STD]);

		}
	}

	/**
	 * Paint the terminal.
	 */
	public void paint(Graphics g) {

		// The redraw is done on an offscreen buffer. When
		// a new buffer is created the whole display needs to be updated.

		g = UIUtilities.setClearType(g);

		// The offscreen image is created lazily at the current size, and a new one needs a full
		// redraw.
		if (savedImage == null) {
			Dimension size = super.getSize();
			savedImage = createImage(size.width, size.height);
			buffer.refreshScreen = true;
			redrawNoRefresh();
		}
		g.drawImage(savedImage,0,0,this);
	}

	/**
	 * Resize the terminal. With <code>RESIZE_FONT</code> the font is scaled
	 * to fit the given area, with <code>RESIZE_SCREEN</code> the screen size is updated.
	 * The {@link #resizeType} setting controls resizing.
	 */
	public void setBounds(int x, int y, int w, int h) {

		// Calls with all-zero bounds are ignored.
		if (x==0 && y==0 && (w==0) & (h==0)) return; 	
		buffer.getTerminal().updateDebug("Resizing screen to co-ords - " + x + ',' +y+","+w+"," +h,0);
		if (insets != null) {
			w -= insets.left + insets.right;
			h -= insets.top + insets.bottom;
		}

		Font tmpFont = normalFont;
		String fontName = tmpFont.getName();
		int fontStyle = tmpFont.getStyle();
		fm = getFontMetrics(normalFont);
		if (fm != null) {
			charWidth = fm.charWidth('@');
			charHeight = fm.getHeight();
			charDescent = fm.getDescent();
		}

		switch (resizeType) {
		case RESIZE_FONT:
			buffer.getTerminal().updateDebug("Attempting to find font...",0);
			int height = h/buffer.height;
			int width = w/buffer.width;
			// The search starts with a point size equal to the current line height in pixels and
			// then steps by one.
			normalFont = new java.awt.Font(fontName, fontStyle, charHeight);
			fm = getFontMetrics(normalFont);
			// Grow until the line height and the '@' width both reach the target cell, then shrink
			// until both fit. For example, 800 by 480 for 80 by 24 gives a 10 by 20 cell.
			if (fm.getHeight() < height || 
					fm.charWidth('@') < width) {
				do {
					normalFont = new java.awt.Font(fontName, fontStyle, ++charHeight);
					fm = getFontMetrics(normalFont);
				} while (fm.getHeight() < height || 
						fm.charWidth('@') < width);
			}
			if (fm.getHeight() > height || 
					fm.charWidth('@') > width) {
				do {
					normalFont = new java.awt.Font(fontName, fontStyle, --charHeight);
					fm = getFontMetrics(normalFont);
				} while (charHeight > 1 && 
						(fm.getHeight() > height || fm.charWidth('@') > width));
			}

			// Shrinking reached size 1 without a fit, so the previous font is restored.
			if (charHeight <=1) {
				System.err.println("Cannot find matching font disabling resize");
				normalFont = tmpFont;
			}

			// Set the new font.
			setFont(normalFont);
			fm = getFontMetrics(normalFont);
			// calculate Character width and height only when resizing
			charWidth = fm.charWidth('@');
			charHeight = fm.getHeight();
			charDescent = fm.getDescent();
			// The component is sized to the exact grid, dropping leftover pixels.
			h = buffer.height * charHeight;
			w = buffer.width * charWidth;
			break;
		case RESIZE_SCREEN:
			// Update the new screen size.
			buffer.height = h/charHeight;
			buffer.setScreenSize(w/charWidth, buffer.height);
			break;
		}


		buffer.getTerminal().updateDebug("Display changed to charWidth= "+charWidth +", charHeight= "+charHeight  +", charDescent= "+charDescent, 0);
		super.setBounds(x, y, w, h);
		// The offscreen image still has the old size. Dropping it makes paint rebuild it and
		// redraw every row.
		savedImage = null;
		buffer.markRefresh(0, buffer.height);
		buffer.getTerminal().updateLocalEditPosition();
	}

	public void clearSelection(){
		selectBegin = new Point(0,0);
		selectEnd = new Point(0,0);
		selection = null;
	}


	/**
	 * Return the current font.
	 */
	public Font getFont() {
		return normalFont;
	}

	/**
	 * Extract the colors and fonts out of the attribute
	 */
	public void getColorsFont(String[] Attr) {
		fg=getForeground();
		bg=getBackground();
		// The parsed value is offset by the character code of '0' (48) before it indexes color, so
		// a field of 53 selects color[5]. A field of 0 keeps the component foreground.
		if (Integer.parseInt(Attr[1])!=0) fg=color[Integer.parseInt(Attr[1])-'0'];
		if (Integer.parseInt(Attr[2])!=0) bg=color[Integer.parseInt(Attr[2])-'0'];
		drawFont=normalFont;
		// Invert applies only without an explicit foreground. It uses the invert color if one is
		// set, and otherwise swaps foreground and background.
		if (Integer.parseInt(Attr[3])!=0) 
			if (Integer.parseInt(Attr[1])==0) {
				if (null!=color[COLOR_INVERT]) fg=color[COLOR_INVERT];
				else {
					Color swap=bg;
					bg=fg;
					fg=swap;
				}
			}
	}

	/**
	 * @return The selection, if any. Returns null if there is no selection.
	 */

	public String getSelection() {
		return selection;
	}

	/**
	 * Return the size of the drawing area.
	 */
	public Dimension getSize() {
		// This reports the grid size plus insets, not the component's actual bounds. Code that
		// needs real pixels calls super.getSize().
		int xborder = 0, yborder = 0;
		if (insets != null) {
			xborder += insets.left + insets.right;
			yborder += insets.top + insets.bottom;
		}
		return new Dimension(buffer.width * charWidth + xborder, buffer.height * charHeight + yborder);
	}

	/**
	 * Return the preferred size. Same as the normal size.
	 */
	public Dimension getPreferredSize() {
		return getSize();
	}

 	public Insets getInsets() { 
 		return insets; 
 	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseMoved(MouseEvent e) {
		if (e.getPoint().x > getWidth()){
		}
	}


	//	Mouse related methods

	/**
	 * @param evt The mouse event to be processed.
	 */
	public void mousePressed(MouseEvent evt){
		if (evt.isPopupTrigger()) showPopup(evt);
		int xoffset = (super.getSize().width - (buffer.width*charWidth))/ 2;
		int yoffset = (super.getSize().height - (buffer.height*charHeight))/ 2;
		// Only a plain left press with no modifier keys starts a selection. The row is absolute in
		// the buffer because windowBase is added.
		if (evt.getModifiers() == InputEvent.BUTTON1_MASK){
			//left mouse button
			clearSelection();
			selectBegin.x=(evt.getX()-xoffset) / charWidth;
			selectBegin.y=((evt.getY()-yoffset) / charHeight) + buffer.windowBase;
			selectEnd.x=selectBegin.x;
			selectEnd.y=selectBegin.y;
		}
	}

	public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger()) showPopup(e);
		int xoffset = (super.getSize().width - (buffer.width*charWidth))/ 2;
		int yoffset = (super.getSize().height - (buffer.height*charHeight))/ 2;

		if (e.getModifiers() == InputEvent.BUTTON1_MASK) {
			// Mouse was dragged to (re)select an area, just ensure the
			// mouseDragged for the last piece gets done and leave.
			mouseDragged (e);
			// Check we have actually selected some text		
			if (selectBegin.x == selectEnd.x && selectBegin.y == selectEnd.y) {    		        
				// Nothing selected, but the complete screen still needs
				// to be updated on left mouse button release.
				for( int t=0; t<buffer.update.length; t++)
				{
					buffer.update[t]=true;
				}
				redraw();
				return;
			}
			else {
				// make sure the values are within bounds.
				if (selectEnd.x < 0) selectEnd.x = 0;
				if (selectEnd.y < 0) selectEnd.y = 0;
				if (selectEnd.y >= buffer.charArray.length) selectEnd.y = (buffer.charArray.length-1);
				if (selectEnd.x > buffer.charArray[0].length) selectEnd.x = buffer.charArray[0].length;
			}
			readSelection();
			// A whitespace-only selection becomes null, which disables Copy in the popup.
			selection=selection.trim();
			if (selection.equals("")) selection=null;
		}
	}

	public void readSelection () {

		selection="";

		//	Analyse the selection

		int firstRow=0, lastRow=0;

		Point firstChar=new Point(0,0), lastChar=new Point(0,0), begin=selectBegin, end=selectEnd;

		// Equal rows are forced to numRows 1 so that they fall into the column comparison below.
		int numRows=Math.abs(begin.y-end.y);
		if (numRows==0) numRows=1;

		if (begin.y>end.y) {

			firstRow=end.y;
			lastRow=begin.y;

			firstChar=new Point(end.x,end.y);
			lastChar=new Point(begin.x,begin.y);
		}
		else if (begin.y<end.y) {

			firstRow=begin.y;
			lastRow=end.y;

			firstChar=new Point(begin.x,begin.y);
			lastChar=new Point(end.x,end.y);
		}
		else if (numRows==1) {

			firstRow=begin.y;
			lastRow=begin.y;

			if (begin.x>end.x) {

				firstChar=new Point(end.x,end.y);
				lastChar=new Point(begin.x,begin.y);
			}
			else if (begin.x<end.x) {

				firstChar=new Point(begin.x,begin.y);
				lastChar=new Point(end.x,end.y);	
			}
			// Single character selection
			else if (begin.x==end.x){
				selection=String.valueOf(
						buffer.getChar(begin.x, begin.y));
				return;
			}	
		}

		// Rows before the last are read through the last column. The last row stops at lastChar.x
		// inclusive.
		int endCol = buffer.width - 1;

		for (int row=firstRow;row<=lastRow;row++) {

			if (row!=firstRow) firstChar=new Point(0,row);
			if (row==lastRow) endCol = lastChar.x;

			for (int col=firstChar.x; col<=endCol; col++) {	
				selection+=String.valueOf(
						buffer.getChar(col, row));
			}
			if (row!=lastRow) selection+="\n";
		}
	}

	private void showPopup(MouseEvent e) {
		if (!e.isPopupTrigger()) return;
		if (selection==null) copy.setEnabled(false);
		else copy.setEnabled(true);
		paste.setEnabled(buffer.getTerminal().isPasteAvailable());
		popup.show(e.getComponent(), e.getX(), e.getY());
	}

	/**
	 * @param evt The mouse event to be processed.
	 */
	public void mouseDragged(MouseEvent evt) {
		if (evt.getModifiers() != InputEvent.BUTTON1_MASK) return;
		int xoffset = (super.getSize().width - (buffer.width*charWidth))/ 2;
		int yoffset = (super.getSize().height - (buffer.height*charHeight))/ 2;

		int x=(evt.getX()-xoffset) / charWidth;
		int y=((evt.getY()-yoffset) / charHeight) + buffer.windowBase;

		int oldx = selectEnd.x;
		int oldy = selectEnd.y;
		// A point at or above-left of the start moves the start instead of the end.
		if (x <= selectBegin.x && y <= selectBegin.y ) {
			selectBegin.x = x;
			selectBegin.y = y;
		}
		else {
			selectEnd.x=x;
			selectEnd.y=y;
		}

		// Check if anything has changed
		if (oldx != x || oldy!= y) {
			for( int t=0; t<buffer.update.length; t++){
				buffer.update[t]=true;
			}

			redraw();
		}			
	}

	// 	Timer handling methods

	Action updateCursorAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			blinkRedraw = true;
			// Toggles shouldDraw and tests the new value, so successive ticks alternate colors.
			if (shouldDraw = !shouldDraw) { blinkColor = cursorColorBG; redraw(); }
			else {blinkColor = cursorColorFG;redraw();}
			blinkRedraw = false;
		}
	};

	// Use to delay the start of cursor blinking 
	Action startBlink = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			timer.start();
			blinkDelayTimer.stop();
		}
	};

	boolean shouldDraw =false;
	boolean blinkRedraw =false;


	/***************************** Implement ActionListener **********************************************/

	/**
	 * Just an actionListener for the menu
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("Copy")) buffer.getTerminal().copyToClipBoard();
		if (e.getActionCommand().equals("Paste")) buffer.getTerminal().pasteFromClipBoard();
	}


	/***************************** Implement  MouseListener **********************************************/

	//	Make sure we have the focus
	public void mouseClicked(MouseEvent e) {
		this.requestFocusInWindow();
		this.requestFocus();	
		// Clicks are forwarded with screen-relative cell coordinates only while mouse reporting is
		// on.
		if (buffer != null && buffer instanceof ITerminalInput && mouseActive) ((ITerminalInput)buffer).mouseClicked(e.getButton(),e.getClickCount(),getCharPoint(e.getPoint()));
	}

	public void addMouseMotionListener(MouseMotionListener listener) {
		mouseMotionListener = AWTEventMulticaster.add(mouseMotionListener, listener);
		enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);
	}

	public void removeMouseMotionListener(MouseMotionListener listener) {
		mouseMotionListener = AWTEventMulticaster.remove(mouseMotionListener,listener);
	}

	public void addMouseWheelListener(MouseWheelListener listener) {
		mouseWheelListener = AWTEventMulticaster.add(mouseWheelListener, listener);
		enableEvents(AWTEvent.MOUSE_WHEEL_EVENT_MASK);	
	}

	public void removeMouseWheelListener(MouseWheelListener listener) {
		mouseWheelListener = AWTEventMulticaster.remove(mouseWheelListener,listener);
	}

	public void addKeyListener(KeyListener listener) {
		keyListener = AWTEventMulticaster.add(keyListener,listener);
		enableEvents(AWTEvent.KEY_EVENT_MASK);
	}

	public void removeKeyListener(KeyListener listener) {
		keyListener = AWTEventMulticaster.remove(keyListener,listener);
	}

	/**
	 * Invoke key listeners if there are any.
	 */
	public void processKeyEvent(KeyEvent evt) {
		if (keyListener != null) {
			switch(evt.getID()) {
			case KeyEvent.KEY_TYPED:
				keyListener.keyTyped(evt); break;
			case KeyEvent.KEY_PRESSED:
				keyListener.keyPressed(evt); break;
			case KeyEvent.KEY_RELEASED:
				keyListener.keyReleased(evt); break;
			}
		}
		super.processKeyEvent(evt);
	}

	/**
	 * Handle key typed events. Only needs to support ASCII characters.
	 */
	public void keyTyped(KeyEvent e) {

		// Delete, tab and escape aren't sent across here.
		if (e.getKeyChar()==127) return;	
		if (e.getKeyChar()==9) return;	
		if (e.getKeyChar()==27) return;
		if (buffer != null && buffer instanceof ITerminalInput) ((ITerminalInput)buffer).keyTyped(e);

	}

	public void keyPressed(KeyEvent e) {	
		// Stop the cursor blinking         	
		timer.stop();	
		// An active selection is cleared, and a synthetic plain left release is dispatched so that
		// the release handling runs with the cleared selection.
		if (selection != null) {
			clearSelection();
			java.awt.event.MouseEvent evt = new java.awt.event.MouseEvent( SwingTerminal.this, java.awt.event.MouseEvent.MOUSE_RELEASED, 0, java.awt.event.MouseEvent.BUTTON1_MASK, 0, 0, 1, false, java.awt.event.MouseEvent.BUTTON1);
			this.dispatchEvent(evt);    				
		}
		if (buffer != null && buffer instanceof ITerminalInput) ((ITerminalInput)buffer).keyPressed(e);

		// Trap Ctrl-C for copy 
		if ((e.getKeyCode() == KeyEvent.VK_C) && e.isControlDown())	e.consume();
	}

	/** When the key is released, we start the cursor blinking          */
	public void keyReleased(KeyEvent e) {
		blinkDelayTimer.start();
	}

	public void addFocusListener(FocusListener listener) {
		focusListener = AWTEventMulticaster.add(focusListener, listener);
	}

	public void removeFocusListener(FocusListener listener) {
		focusListener = AWTEventMulticaster.remove(focusListener,listener);
	}

	public void processFocusEvent(FocusEvent evt) {
		if (focusListener != null) {
			switch (evt.getID()) {
			case FocusEvent.FOCUS_GAINED:
				focusListener.focusGained(evt);
				break;
			case FocusEvent.FOCUS_LOST:
				focusListener.focusLost(evt);
				break;
			}
			super.processFocusEvent(evt);
		}
	}

	public void processMouseListener(MouseEvent evt) {

		if (getMouseListeners().length > 0) {	
			switch (evt.getID()) {
			case MouseEvent.MOUSE_CLICKED:             
				mouseClicked(evt);
				break;
			case MouseEvent.MOUSE_PRESSED:
				mousePressed(evt);
				break;

			case MouseEvent.MOUSE_RELEASED:
				mouseReleased(evt);
				break;
			case MouseEvent.MOUSE_ENTERED:
				mouseEntered(evt);
				break;
			case MouseEvent.MOUSE_EXITED:
				mouseExited(evt);
				break;
			}
		}
		super.processMouseEvent(evt);
	}

	public void processMouseWheelEvent(MouseWheelEvent evt) {
		if (mouseWheelListener != null) {		
			switch (evt.getID()) {
			case MouseEvent.MOUSE_WHEEL:
				mouseWheelListener.mouseWheelMoved(evt);
				break;
			}
		}
		super.processMouseWheelEvent(evt);
	}



	public void processMouseMotionEvent(MouseEvent evt) {
		if (mouseMotionListener != null) {

			switch (evt.getID()) {
			case MouseEvent.MOUSE_MOVED:          
				mouseMotionListener.mouseMoved(evt);
				break;
			case MouseEvent.MOUSE_DRAGGED: 
				mouseMotionListener.mouseDragged(evt);
				break;
			}
			super.processMouseMotionEvent(evt);
		}
	}

	/**
	 * Mouse wheel moved.	
	 */
	public void mouseWheelMoved(MouseWheelEvent e) {
		if (buffer != null && buffer instanceof ITerminalInput && mouseActive && e.getScrollType()==MouseWheelEvent.WHEEL_UNIT_SCROLL) {

			int direction = e.getWheelRotation();
			// Positive wheel rotation, toward the user, is passed as 2 and negative as 3, together
			// with the scroll amount.
			int passDirection = 2;
			if (direction < 0) {
				passDirection = 3;
			}
			((ITerminalInput) buffer).mouseWheelMoved(passDirection,e.getScrollAmount());
		}
	}

	/**
	 * Process the enable or disable of the mouse.
	 */
	public void updateMouse(String value){

		// "0" disables and "1" enables. Other values and repeated requests change nothing, since
		// mouseActive guards each branch.
		if ( mouseActive && value.equals("0")) {		// turn off mouse option.               		
			removeMouseWheelListener(mouseWheelListener);
			mouseActive = false;
		}
		if ( ! mouseActive && value.equals("1")) {		//	turn on mouse option.
			addMouseWheelListener(this);	
			mouseActive = true;
		}
	}

	/**
	 * Method to convert the event point into a character position on the screen
	 */
	public Point getCharPoint(Point evtpt ){
		Point charPos = new Point(0,0);
		int xoffset = (super.getSize().width - (buffer.width*charWidth))/ 2;
		int yoffset = (super.getSize().height - (buffer.height*charHeight))/ 2;
		// Rows here are relative to the screen, not the buffer, and both coordinates are clamped
		// to the grid.
		charPos.x = (evtpt.x-xoffset)  / charWidth;
		if (charPos.x <0) charPos.x =0;
		if (charPos.x >= buffer.width) charPos.x = buffer.width-1;
		charPos.y = (evtpt.y-yoffset) / charHeight;
		if (charPos.y<0) charPos.y =0;
		if (charPos.y >= buffer.height) charPos.y = buffer.height-1;   			
		return charPos;
	}

	public Point getScreenPoint(int x, int y) {
		Point screenPos = new Point(0,0);
		int xoffset = (super.getSize().width - (buffer.width*charWidth))/ 2;
		int yoffset = (super.getSize().height - (buffer.height*charHeight))/ 2;
		screenPos.x =x*charWidth+xoffset ;
		// Clamp to the component's pixel bounds.
		if (screenPos.x < 0) screenPos.x=0;
		if (screenPos.x>= super.getSize().width) screenPos.x =super.getSize().width -1;

		screenPos.y =y*charHeight+yoffset ;
		if (screenPos.y < 0) screenPos.y=0;
		if (screenPos.y>= super.getSize().height) screenPos.y =super.getSize().height -1;
		return screenPos;

	}
}
