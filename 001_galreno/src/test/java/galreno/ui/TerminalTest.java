package galreno.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import galreno.config.AppConfig;

/** A real Terminal in the main window, connected to a host on a loopback port. */
public class TerminalTest {

	static final String ESC = "\u001b";
	static MainWindow window;
	static Terminal terminal;
	static FakeHost host;

	static void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(25);
		assertTrue(condition.getAsBoolean(), "condition not met in time");
	}

	static String row(int y) {
		return row(terminal, y);
	}

	/** A screen row of the session, without its trailing blanks. */
	static String row(Terminal session, int y) {
		StringBuilder s = new StringBuilder();
		for (int x = 0; x < session.emulationObject.width; x++)
			s.append(session.emulationObject.getChar(x, y));
		return s.toString().replaceAll("\\s+$", "");
	}

	/** Shows a new main window with a session of these settings, connected to the host. */
	static Terminal session(java.util.function.Supplier<MainWindow> newWindow, Hashtable props, FakeHost host) throws Exception {
		Terminal[] session = new Terminal[1];
		SwingUtilities.invokeAndWait(() -> {
			MainWindow window = newWindow.get();
			session[0] = new Terminal(props, window);
			window.frame.setVisible(true);
		});
		session[0].online("127.0.0.1", host.port(), "tester");
		return session[0];
	}

	/** Sends host data and waits until the screen shows the marker at the end of it. */
	static void screen(String data) throws Exception {
		host.send(data + ESC + "=" + (char) (32 + 23) + (char) (32 + 70) + "#END#");
		waitFor(() -> row(23).endsWith("#END#"));
		host.send(ESC + "=" + (char) (32 + 23) + (char) (32 + 70) + ESC + "T");
		waitFor(() -> !row(23).endsWith("#END#"));
	}

	@BeforeAll
	static void connect() throws Exception {
		host = new FakeHost(0, ESC + "*Welcome");
		Hashtable props = new Hashtable();
		props.put("mouse", "1");
		terminal = session(MainWindow::new, props, host);
		window = (MainWindow) terminal.container;
		waitFor(() -> window.tabs.getTabCount() == 1 && row(0).equals("Welcome"));
		assertTrue(host.loginLine.matches("127\\.0\\.0\\.1~tester~[om]04\\.00\\.29~\r\n"), host.loginLine);
	}

	@AfterAll
	static void disconnect() throws Exception {
		host.close();
		SwingUtilities.invokeAndWait(() -> window.frame.dispose());
	}

	@BeforeEach
	void clear() throws Exception {
		screen(ESC + "*");
		host.clear();
	}

	static String at(int row, int col) {
		return ESC + "=" + (char) (32 + row) + (char) (32 + col);
	}

	@Test
	void cursorClearsInsertAndDelete() throws Exception {
		screen(at(2, 5) + "Hello" + at(3, 0) + "second" + at(4, 0) + "third" + at(5, 0) + "abcdefgh");
		assertEquals("     Hello", row(2));
		screen(at(2, 5) + ESC + "Q");
		assertEquals("      Hello", row(2));
		screen(at(2, 5) + ESC + "W" + ESC + "W");
		assertEquals("     ello", row(2));
		screen(at(3, 0) + ESC + "E");
		assertEquals("", row(3));
		assertEquals("second", row(4));
		screen(at(3, 0) + ESC + "R" + ESC + "R");
		assertEquals("third", row(3));
		screen(at(4, 3) + ESC + "T");
		assertEquals("abc", row(4));
		screen(at(3, 2) + ESC + "Y");
		assertEquals("th", row(3));
		assertEquals("", row(4));
		screen(ESC + "*");
		assertEquals("", row(3));
		// cursor up, from the top row to the bottom one
		screen(at(5, 0) + "\u000bU" + at(0, 0) + "\u000bB");
		assertEquals("U", row(4));
		assertEquals("B", row(23));
	}

	static char n(int value) {
		return (char) (32 + value);
	}

	@Test
	void copiedCellsStayInTheirRegion() throws Exception {
		screen(at(1, 0) + "abcd" + at(2, 0) + "abcd" + at(3, 0) + "abcd" + at(5, 0) + "r5" + at(6, 0) + "r6" + at(7, 0) + "r7");
		// rows 1 and 2 one column to the right, the sequence split after its eighth character
		host.send(ESC + "h" + n(0) + n(1) + n(4) + n(2) + "1" + n(1));
		Thread.sleep(200);
		screen("0");
		assertEquals(" abc", row(1));
		assertEquals(" abc", row(2));
		assertEquals("abcd", row(3));
		// rows 5 to 7 up one row: the bottom row is left empty
		screen(ESC + "g" + n(0) + n(5) + n(4) + n(3) + "00");
		assertEquals("r6", row(5));
		assertEquals("r7", row(6));
		assertEquals("", row(7));
	}

	@Test
	void attributesColoursAndGraphics() throws Exception {
		screen(at(1, 0) + "a" + ESC + "G4" + "b" + ESC + "G0" + ESC + ")" + "c" + ESC + "(" + "d");
		assertEquals("0~0~0~0~0~0~0", terminal.emulationObject.getAttributes(0, 1));
		assertEquals("0~66~65~0~0~0~0", terminal.emulationObject.getAttributes(1, 1));
		assertEquals("0~65~66~1~0~0~0", terminal.emulationObject.getAttributes(2, 1));
		assertEquals("0~65~66~0~0~0~0", terminal.emulationObject.getAttributes(3, 1));
		screen(ESC + "f");

		// line graphics, extended characters and a box
		screen(at(2, 0) + ESC + "H\u0002" + ":6" + ESC + "H\u0003" + ":" + "\u00c9\u00cd\u00bb");
		assertEquals("\u2500\u2502:\u2554\u2550\u2557", row(2));
		screen(ESC + "Z" + (char) (32 + 10) + (char) (32 + 5) + (char) (33 + 4) + (char) (33 + 2) + "00000000");
		assertEquals("          \u250c\u2500\u2500\u2500\u2510", row(5));
		assertEquals("          \u2502   \u2502", row(6));
		assertEquals("          \u2514\u2500\u2500\u2500\u2518", row(7));
	}

	@Test
	void savedScreensAndSplitSequences() throws Exception {
		screen(at(0, 0) + "kept screen");
		screen(ESC + "s0" + ESC + "*" + "other");
		assertEquals("other", row(0));
		screen(ESC + "s1");
		assertEquals("kept screen", row(0));

		// an escape sequence split across two reads
		host.send(ESC + "=");
		Thread.sleep(200);
		screen("" + (char) (32 + 6) + (char) (32 + 4) + "split");
		assertEquals("    split", row(6));
	}

	@Test
	void titleStatusAndTabFollowTheHost() throws Exception {
		screen(ESC + "FTStock Room\u001a");
		waitFor(() -> window.frame.getTitle().equals("GalreNo - Stock Room"));
		waitFor(() -> window.status.getText().equals("Connected to Stock Room"));
		// the tab's title is set by the next event-thread action
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals("Stock Room", window.tabs.getTitleAt(0));
		// the function split across two reads before its end
		host.send(ESC + "FTBack");
		Thread.sleep(200);
		screen(" Office\u001a");
		waitFor(() -> window.frame.getTitle().equals("GalreNo - Back Office"));
	}

	static void key(int id, int code, char c, int modifiers) throws Exception {
		SwingUtilities.invokeAndWait(() -> terminal.displayObject.dispatchEvent(
				new KeyEvent(terminal.displayObject, id, System.currentTimeMillis(), modifiers, code, c)));
	}

	@Test
	void keysReachTheHost() throws Exception {
		screen(ESC + "z@run\u007f");
		key(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, 'x', 0);
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_F1, KeyEvent.CHAR_UNDEFINED, 0);
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED, 0);
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER, '\n', 0);
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED, 0);
		waitFor(() -> host.received().equals("xrun\u000b\r\n\u001b"));
	}

	static void mouse(int id, int col, int row) throws Exception {
		Point p = terminal.displayObject.getScreenPoint(col, row);
		SwingUtilities.invokeAndWait(() -> terminal.displayObject.dispatchEvent(new MouseEvent(terminal.displayObject, id,
				System.currentTimeMillis(), InputEvent.BUTTON1_MASK, p.x + 2, p.y + 2, 1, false, MouseEvent.BUTTON1)));
	}

	/** A right-click whose press is the popup trigger, as on Linux, then the popup's item. */
	static void popup(int item) throws Exception {
		SwingUtilities.invokeAndWait(() -> terminal.displayObject.dispatchEvent(new MouseEvent(terminal.displayObject, MouseEvent.MOUSE_PRESSED,
				System.currentTimeMillis(), InputEvent.BUTTON3_MASK, 20, 20, 1, true, MouseEvent.BUTTON3)));
		assertTrue(terminal.displayObject.popup.isVisible());
		SwingUtilities.invokeAndWait(() -> {
			((javax.swing.JMenuItem) terminal.displayObject.popup.getComponent(item)).doClick();
			terminal.displayObject.popup.setVisible(false);
		});
	}

	@Test
	void copyAndPasteOfASelection() throws Exception {
		screen(at(3, 0) + "Order 4711 shipped");
		mouse(MouseEvent.MOUSE_PRESSED, 6, 3);
		mouse(MouseEvent.MOUSE_DRAGGED, 9, 3);
		mouse(MouseEvent.MOUSE_RELEASED, 9, 3);
		assertEquals("4711", terminal.displayObject.getSelection());
		popup(0);
		assertEquals("4711", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));

		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("pasted"), null);
		popup(1);
		waitFor(() -> host.received().equals("pasted"));
		assertNull(terminal.displayObject.getSelection());
	}

	@Test
	void mouseClicksAndWheelReachTheHostOnceEnabled() throws Exception {
		mouse(MouseEvent.MOUSE_CLICKED, 10, 5);
		screen(ESC + "m1");
		mouse(MouseEvent.MOUSE_CLICKED, 10, 5);
		SwingUtilities.invokeAndWait(() -> terminal.displayObject.dispatchEvent(new java.awt.event.MouseWheelEvent(
				terminal.displayObject, MouseEvent.MOUSE_WHEEL, 0, 0, 5, 5, 0, false,
				java.awt.event.MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, -1)));
		waitFor(() -> host.received().equals("\u007f1" + (char) (32 + 10) + (char) (32 + 5) + "\u007f33"));
		screen(ESC + "m0");
	}

	@Test
	void linesScrolledOffTheTopAreKept() throws Exception {
		StringBuilder lines = new StringBuilder(at(0, 0));
		for (int i = 0; i < 30; i++)
			lines.append("line ").append(i).append("\r\n");
		host.send(lines.toString());
		waitFor(() -> row(22).equals("line 29"));
		assertEquals("line 7", row(0));
		TerminalBuffer buffer = terminal.emulationObject;
		assertEquals("line 6", new String(buffer.bufferCharArray[23]).trim());
		assertEquals("line 0", new String(buffer.bufferCharArray[buffer.bufferCursor + 1]).trim());
	}

	@Test
	void aColourSchemeFromTheSettingsMenuShowsAndIsKept() throws Exception {
		JMenu settings = window.frame.getJMenuBar().getMenu(2);
		SwingUtilities.invokeLater(settings.getItem(0)::doClick);
		JDialog dialog = StartTest.dialog("Colours");
		SwingUtilities.invokeAndWait(() -> {
			StartTest.find(dialog, JComboBox.class).setSelectedItem("Green Screen");
			StartTest.find(dialog, JButton.class, b -> "OK".equals(b.getText())).doClick();
		});
		waitFor(() -> terminal.displayObject.getBackground().equals(Color.BLACK));
		// the menu's action goes on to pack the frame and write the settings: let it finish
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals(Color.GREEN, terminal.displayObject.getForeground());
		String xml = Files.readString(Path.of(AppConfig.getPath(), AppConfig.settingsFileName), StandardCharsets.ISO_8859_1);
		assertTrue(xml.contains("<colors schemename=\"Green Screen\" schemecolor=\"0,0,0\">"), xml);
		assertTrue(xml.contains("<foreground>0,255,0</foreground>"), xml);
	}

	@Test
	void closingTheWindowRemovesTheSessionFiles() throws Exception {
		File print = new File(AppConfig.createSessionFile("print", ".txt"));
		Files.writeString(print.toPath(), "INVOICE 42");
		SwingUtilities.invokeAndWait(() -> {
			MainWindow closing = new MainWindow();
			closing.frame.dispatchEvent(new WindowEvent(closing.frame, WindowEvent.WINDOW_CLOSING));
		});
		assertFalse(print.exists());
	}
}
