package galreno.ui;

import galreno.interfaces.ITerminalDisplay;

/**
 * The screen model: a character and an attribute string for every cell, the cursor, and the rows
 * that need redrawing. An attribute string has seven "~"-separated fields; field 1 is the
 * foreground colour, 2 the background colour, 3 invert (dim), 5 underline and 6 hidden, where
 * colours are the character codes that SwingTerminal maps ("65~66" is normal, "66~65" reversed)
 * and 0 means the default. The screen takes rows 0 to height-1 of the buffer; the rows that
 * scroll off the top are kept in the scroll-back arrays, newest last, from bufferCursor+1 on.
 */
public class TerminalBuffer
{
	public static final String DEFAULT_ATTRIBUTES = "0~0~0~0~0~0~0";

	public int width, height;
	public char[][] charArray;
	public String[][] charAttributes;
	public int cursorX = 0, cursorY = 0;
	public int oldcursorX = 0, oldcursorY = 0;
	public boolean showCursor = true;
	public int windowBase = 0;		// first buffer row shown
	public int screenBase = 0;		// first buffer row of the screen
	public int bufferSize;
	public boolean[] update;		// rows of the window to redraw
	public boolean refreshScreen = true;
	// Scroll-back: one screen of rows that scrolled off the top
	public char[][] bufferCharArray;
	public String[][] bufferAttributeArray;
	public int bufferCursor;
	// Attributes given to cells that grid operations clear
	public String GRID_ATTRIBUTES = DEFAULT_ATTRIBUTES;
	public Terminal container;
	private ITerminalDisplay display;

	public TerminalBuffer(int width, int height, Terminal parent)
	{
		container = parent;
		// The buffer starts one screen high, so setScreenSize's max gives height.
		bufferSize = height;
		setScreenSize(width, height);
	}

	public void setDisplay(ITerminalDisplay display) {this.display = display;}

	public Terminal getTerminal() {return container;}

	public int getColumns() {return width;}

	public int getRows() {return height;}

	/** Sets the screen size; the cells that fit keep their content, and the scroll-back starts empty. */
	public void setScreenSize(int w, int h)
	{
		width = w;
		height = h;
		// The buffer never shrinks below a size set earlier.
		bufferSize = Math.max(bufferSize, h);
		resize(bufferSize);
		update = new boolean[h];
		bufferCharArray = new char[h][w];
		bufferAttributeArray = new String[h][w];
		for(int i = 0; i < h; i++) clearRow(bufferCharArray[i], bufferAttributeArray[i], ' ', DEFAULT_ATTRIBUTES);
		// The scroll-back restarts blank, its cursor on its last row.
		bufferCursor = h - 1;
		// Unlike setCursorPosition, this keeps x below w.
		if(cursorX >= w) cursorX = w - 1;
		if(cursorY >= h) cursorY = h - 1;
		markRefresh(0, h);
	}

	/** Sets the number of buffer rows, at least the screen height. */
	public void setBufferSize(int size)
	{
		bufferSize = Math.max(size, height);
		resize(bufferSize);
		// Clamps the shown rows again to the new buffer size.
		setWindowBase(windowBase);
	}

	private void resize(int rows)
	{
		char[][] chars = new char[rows][width];
		String[][] attributes = new String[rows][width];
		// Cells that gain space start blank: widening 80 to 132 blanks columns 80 to 131.
		for(int row = 0; row < rows; row++)
		{
			clearRow(chars[row], attributes[row], ' ', DEFAULT_ATTRIBUTES);
			if(charArray != null && row < charArray.length)
				for(int col = 0; col < width && col < charArray[row].length; col++)
				{
					chars[row][col] = charArray[row][col];
					attributes[row][col] = charAttributes[row][col];
				}
		}
		charArray = chars;
		charAttributes = attributes;
	}

	private static void clearRow(char[] chars, String[] attributes, char c, String attr)
	{
		java.util.Arrays.fill(chars, c);
		java.util.Arrays.fill(attributes, attr);
	}

	/** Shows the buffer from the given row on. */
	public void setWindowBase(int base)
	{
		// Clamped into the buffer: 100 rows with a height of 24 allow 0 to 76.
		windowBase = Math.max(0, Math.min(base, bufferSize - height));
		markRefresh(0, height);
		redraw();
	}

	/**
	 * x and y are screen cells; screenBase maps them to buffer rows.
	 */
	private boolean inScreen(int x, int y) {return x >= 0 && x < width && y >= 0 && y < height;}

	public void putChar(int x, int y, char c, String attributes)
	{
		if(!inScreen(x, y)) return;
		charArray[screenBase + y][x] = c;
		charAttributes[screenBase + y][x] = attributes;
		markRefresh(y, 1);
	}

	public char getChar(int x, int y)
	{
		return inScreen(x, y) ? charArray[screenBase + y][x] : ' ';
	}

	public String getAttributes(int x, int y)
	{
		return inScreen(x, y) ? charAttributes[screenBase + y][x] : DEFAULT_ATTRIBUTES;
	}

	/** Inserts a character at the cell; the rest of the row moves right and its last cell is lost. */
	public void insertChar(int x, int y, char c, String attributes)
	{
		if(!inScreen(x, y)) return;
		int row = screenBase + y;
		// width-x-1 cells move: at width 80 and x 10, cells 10 to 78 go to 11 to 79; at the last
		// column none move.
		System.arraycopy(charArray[row], x, charArray[row], x + 1, width - x - 1);
		System.arraycopy(charAttributes[row], x, charAttributes[row], x + 1, width - x - 1);
		putChar(x, y, c, attributes);
	}

	/** Deletes the character at the cell; the rest of the row moves left and a blank comes in. */
	public void deleteChar(int x, int y)
	{
		if(!inScreen(x, y)) return;
		int row = screenBase + y;
		System.arraycopy(charArray[row], x + 1, charArray[row], x, width - x - 1);
		System.arraycopy(charAttributes[row], x + 1, charAttributes[row], x, width - x - 1);
		// The end of the row is blanked with default attributes, not GRID_ATTRIBUTES.
		putChar(width - 1, y, ' ', DEFAULT_ATTRIBUTES);
	}

	/** Inserts a blank row; the rows below move down and the last one is lost. */
	public void insertLine(int y)
	{
		if(y < 0 || y >= height) return;
		// From the bottom up, so each row is copied before it is overwritten.
		for(int row = height - 1; row > y; row--) copyRow(row - 1, row);
		clearRow(charArray[screenBase + y], charAttributes[screenBase + y], ' ', DEFAULT_ATTRIBUTES);
		markRefresh(y, height - y);
	}

	/** Deletes a row; the rows below move up and a blank row comes in at the bottom. */
	public void deleteLine(int y)
	{
		if(y < 0 || y >= height) return;
		// From the top down, so each row is copied before it is overwritten.
		for(int row = y; row < height - 1; row++) copyRow(row + 1, row);
		clearRow(charArray[screenBase + height - 1], charAttributes[screenBase + height - 1], ' ', DEFAULT_ATTRIBUTES);
		markRefresh(y, height - y);
	}

	private void copyRow(int from, int to)
	{
		System.arraycopy(charArray[screenBase + from], 0, charArray[screenBase + to], 0, width);
		System.arraycopy(charAttributes[screenBase + from], 0, charAttributes[screenBase + to], 0, width);
	}

	/** Fills w columns by h rows from the cell with the character and attributes. */
	public void deleteArea(int x, int y, int w, int h, char c, String attributes)
	{
		// The area is clipped to the screen; parts outside it are skipped.
		for(int row = Math.max(y, 0); row < y + h && row < height; row++)
			for(int col = Math.max(x, 0); col < x + w && col < width; col++)
			{
				charArray[screenBase + row][col] = c;
				charAttributes[screenBase + row][col] = attributes;
			}
		markRefresh(y, h);
	}

	/** Scrolls the screen up one row. */
	public void shuffleUp()
	{
		deleteLine(0);
	}

	/** Moves the cursor; column width is the place past the last column, where a wrap waits. */
	public void setCursorPosition(int x, int y)
	{
		// x may reach width: at 80 columns, 0 to 80 are allowed.
		cursorX = Math.max(0, Math.min(x, width));
		cursorY = Math.max(0, Math.min(y, height - 1));
	}

	/** Marks n rows from row y for redrawing. */
	public void markRefresh(int y, int n)
	{
		// Rows outside the screen are skipped, and n of 0 or less marks none.
		for(int row = Math.max(y, 0); row < y + n && row < height; row++) update[row] = true;
	}

	public void redraw()
	{
		// With no display set nothing is drawn and the marked rows stay marked.
		if(display != null) display.redraw();
	}
}
