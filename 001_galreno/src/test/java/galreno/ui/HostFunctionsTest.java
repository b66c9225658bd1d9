package galreno.ui;

import static galreno.ui.StartTest.dialog;
import static galreno.ui.StartTest.find;
import static galreno.ui.TerminalTest.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import galreno.comms.ProtocolHandler;
import galreno.config.AppConfig;
import stubs.HostStub;
import stubs.WebServer;

/** Host functions of part two, run from the stand-in host's scripts in a connected session. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class HostFunctionsTest {

	static final String ESC = "\u001b", SUB = "\u001a";
	static final File HOME = new File(System.getProperty("user.home"), "GalreNo");
	@TempDir
	static Path dir;
	static RecordingWindow window;
	static Terminal terminal;
	static FakeHost host;

	/** The parts of a host script in stubs/scripts, split where the host waits for input. */
	static String[] script(String name) throws Exception {
		return new String(Files.readAllBytes(Path.of("../stubs/scripts", name)), StandardCharsets.ISO_8859_1).split("\u0000");
	}

	@BeforeAll
	static void start() throws Exception {
		HOME.mkdirs();
		host = new FakeHost(0, ESC + "*ready");
		Hashtable props = new Hashtable();
		props.put("localEdit", "1");
		terminal = TerminalTest.session(RecordingWindow::new, props, host);
		window = (RecordingWindow) terminal.container;
		waitFor(() -> window.tabs.getTabCount() == 1 && terminal.emulationObject.getChar(0, 0) == 'r');
	}

	@AfterAll
	static void stop() throws Exception {
		host.close();
		SwingUtilities.invokeAndWait(window.frame::dispose);
	}

	@BeforeEach
	void clear() {
		host.clear();
		window.progress.clear();
	}

	static String row(int y) {
		return TerminalTest.row(terminal, y).trim();
	}

	/** Closes the message dialog with this title and gives its message. */
	static String dismiss(String title) throws Exception {
		JDialog d = dialog(title);
		JOptionPane pane = find(d, JOptionPane.class);
		SwingUtilities.invokeAndWait(() -> find(d, JButton.class).doClick());
		return String.valueOf(pane.getMessage());
	}

	static void choose(File file) throws Exception {
		for (int i = 0; i < 400; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && find((JDialog) w, JFileChooser.class) != null) {
					JFileChooser chooser = find((JDialog) w, JFileChooser.class);
					SwingUtilities.invokeAndWait(() -> {
						chooser.setSelectedFile(file);
						chooser.approveSelection();
					});
					return;
				}
			Thread.sleep(25);
		}
		throw new AssertionError("no file chooser");
	}

	@Test
	void genExcelDownloadSavesTheSpreadsheet() throws Exception {
		File saved = new File(HOME, "Orders.xlsx");
		saved.delete();
		host.send(script("genexcel.txt")[0]);
		waitFor(saved::exists);
		dismiss("Error");
		try (XSSFWorkbook book = new XSSFWorkbook(saved)) {
			assertEquals("Order 42", book.getSheet("Orders").getRow(0).getCell(0).getStringCellValue());
		}
		List<String> seen = window.progress;
		assertTrue(seen.indexOf("open File Download...") < seen.indexOf("update 100") && seen.indexOf("update 100") < seen.lastIndexOf("close"), seen.toString());
		waitFor(() -> window.progress.contains("open Exporting to Spreadsheet..."));
	}

	@Test
	void downloadInBlocksEndsAtItsLengthAndMark() throws Exception {
		String record = script("genexcel.txt")[0].split(ESC + "FG")[1];
		String data = record.substring(10, record.length() - 1);
		File saved = new File(HOME, "Orders.xlsx");
		saved.delete();
		host.send(ESC + "*" + ESC + "FG" + record.substring(0, 10) + data.substring(0, data.length() / 2));
		waitFor(() -> window.progress.contains("update " + (data.length() / 2) * 100 / data.length()));
		assertEquals(100, window.limit);
		host.send(data.substring(data.length() / 2) + SUB + "after");
		waitFor(saved::exists);
		dismiss("Error");
		waitFor(() -> row(0).equals("after"));
		File[] downloads = HOME.listFiles((d, name) -> name.startsWith("download_"));
		java.util.Arrays.sort(downloads, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
		assertEquals(data, Files.readString(downloads[downloads.length - 1].toPath(), StandardCharsets.ISO_8859_1));
	}

	@Test
	void exportWritesTitlesFormatsAndAlignment() throws Exception {
		host.send(script("export.txt")[0]);
		waitFor(() -> row(3).equals("Exported"));
		dismiss("Error");
		waitFor(() -> window.progress.contains("close"));
		File export = null;
		for (File f : HOME.listFiles((d, name) -> name.startsWith("excel_") && name.endsWith(".xlsx")))
			if (export == null || f.lastModified() > export.lastModified())
				export = f;
		try (XSSFWorkbook book = new XSSFWorkbook(export)) {
			Sheet sheet = book.getSheetAt(0);
			assertEquals("Stock report", sheet.getRow(0).getCell(0).getStringCellValue());
			assertEquals("A1:C1", sheet.getMergedRegion(0).formatAsString());
			assertEquals("Bolts", sheet.getRow(3).getCell(0).getStringCellValue());
			assertEquals(1.5, sheet.getRow(3).getCell(1).getNumericCellValue());
			assertEquals("#,##0.00", sheet.getRow(3).getCell(1).getCellStyle().getDataFormatString());
			assertEquals(org.apache.poi.ss.usermodel.HorizontalAlignment.CENTER, sheet.getRow(3).getCell(2).getCellStyle().getAlignment());
		}
		assertTrue(window.progress.contains("open Exporting to Spreadsheet..."));
	}

	@Test
	void exportWithoutAlignmentsAndToATemplateWithoutPassword() throws Exception {
		Path template = dir.resolve("template.xlsx");
		try (XSSFWorkbook book = new XSSFWorkbook(); java.io.OutputStream out = Files.newOutputStream(template)) {
			book.createSheet("T");
			book.write(out);
		}
		for (String header : new String[] { "0\n0\n1\n1\n0", "0\n0\n1\n1\n0\u0019" + template + "," }) {
			java.util.Set<String> before = java.util.Set.of(HOME.list());
			host.send(ESC + "FE" + header + SUB + "a\bb\nc\bd" + SUB + "x");
			dismiss("Error");
			File[] made = HOME.listFiles((d, name) -> name.startsWith("excel_") && name.endsWith(".xlsx") && !before.contains(name));
			assertEquals(1, made.length, header);
			try (XSSFWorkbook book = new XSSFWorkbook(made[0])) {
				assertEquals("d", book.getSheetAt(0).getRow(1).getCell(1).getStringCellValue());
			}
		}
	}

	@Test
	void uploadSendsBlocksEachAcknowledged() throws Exception {
		File file = dir.resolve("up.txt").toFile();
		String text = "0123456789".repeat(15);
		Files.writeString(file.toPath(), text);
		host.send(script("upload.txt")[1]);
		choose(file);
		for (int block = 1; block <= 2; block++) {
			int n = block;
			waitFor(() -> host.received().chars().filter(c -> c == 1).count() == n);
			host.send("C");
		}
		waitFor(() -> host.received().endsWith("\u0002"));
		assertEquals(text.substring(0, 64) + "\u0001" + text.substring(64, 128) + "\u0001" + text.substring(128) + "\u0002", host.received());
		List<String> seen = window.progress;
		// an earlier test's export may close its dialog late
		assertEquals(List.of("open File Upload...", "update 64", "update 128", "update 150", "close"), seen.subList(seen.indexOf("open File Upload..."), seen.size()));
	}

	@Test
	void uploadOfASpreadsheetGoesAsCsvAndAnythingButCCancels() throws Exception {
		File xls = dir.resolve("stock.xls").toFile();
		jxl.write.WritableWorkbook book = jxl.Workbook.createWorkbook(xls);
		jxl.write.WritableSheet sheet = book.createSheet("Stock", 0);
		for (int r = 0; r < 20; r++) {
			sheet.addCell(new jxl.write.Label(0, r, "item" + r));
			sheet.addCell(new jxl.write.Number(1, r, r * 10));
		}
		book.write();
		book.close();
		host.send(ESC + "FU32" + SUB);
		choose(xls);
		waitFor(() -> host.received().endsWith("\u0001"));
		assertTrue(host.received().startsWith("*** Stock ****\nitem0,0\n"), host.received());
		host.send("N");
		assertEquals("File Upload was cancelled", dismiss("File Upload"));
		assertTrue(host.received().endsWith("\u0001\u0002"));
	}

	@Test
	void webSaveStoresTheFileAndTellsTheHost() throws Exception {
		HttpServer web = WebServer.start(0, dir.toFile());
		try {
			File file = dir.resolve("note.txt").toFile();
			Files.writeString(file.toPath(), "remember");
			host.send(script("websave.txt")[1].replace(":8080/", ":" + web.getAddress().getPort() + "/"));
			choose(file);
			waitFor(() -> host.received().endsWith("\u0002"));
			assertEquals("UrlSaveDone\u00fd\u00fdsaved_note.txt\u0002", host.received());
			assertEquals("remember", Files.readString(dir.resolve("saved_note.txt")));
		} finally {
			web.stop(0);
		}
	}

	@Test
	void imagesOpenInTheViewerAndANameOutsideTheFolderIsRefused() throws Exception {
		Path images = Files.createDirectories(dir.resolve("images"));
		AppConfig.setProperty("imagePath", images.toString());
		String[] parts = script("images.txt");
		host.send(parts[0]);
		JDialog[] viewer = new JDialog[1];
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof imageServer.ImageViewer && w.isShowing())
					viewer[0] = (JDialog) w;
			return viewer[0] != null;
		});
		assertEquals(2, find(viewer[0], JList.class).getModel().getSize());
		assertEquals(new File(images.toFile(), "a.jpg").getPath(), new File(viewer[0].getTitle()).getCanonicalPath());
		SwingUtilities.invokeAndWait(viewer[0]::dispose);
		host.send(parts[1]);
		assertTrue(dismiss("Error").startsWith("Image is outside the image folder"));
	}

	@Test
	void subSessionTakesOverTheScreenAndReturns() throws Exception {
		host.send(ESC + "*" + ESC + "FLRMOFF" + SUB + ESC + "FLBUT;Menu" + SUB);
		waitFor(() -> terminal.getButtonPanel() != null && find(terminal.getButtonPanel(), JButton.class, b -> b.getText().equals("Menu")) != null);
		javax.swing.JPanel buttons = terminal.getButtonPanel();
		Path second = dir.resolve("second.txt");
		String[] sub = script("second.txt");
		// the second host: EXIT on the first key, OFF when it is opened again
		Files.write(second, (sub[0] + "\u0000" + sub[1] + "\u0000" + ESC + "FSOFF" + SUB).getBytes(StandardCharsets.ISO_8859_1));
		HostStub secondHost = new HostStub("127.0.0.2", StartTest.freeDiscoveryPort(), 0, second.toFile());
		try {
			String open = script("subsession.txt")[0];
			host.send(open);
			waitFor(() -> row(1).startsWith("Second host"));
			assertEquals(1, terminal.activeHandle);
			SwingUtilities.invokeAndWait(() -> terminal.displayObject.dispatchEvent(new KeyEvent(terminal.displayObject,
					KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, 'k')));
			waitFor(() -> terminal.activeHandle == 0 && host.received().equals("\u0001"));
			waitFor(() -> terminal.getButtonPanel() == buttons);
			ProtocolHandler kept = terminal.handler[1];
			assertTrue(kept.IsConnected());
			host.send(open.substring(open.indexOf(ESC + "FS")));
			waitFor(() -> terminal.activeHandle == 0 && host.received().equals("\u0001\u0001"));
			assertNull(terminal.handler[1]);
		} finally {
			secondHost.close();
		}
	}

	@Test
	@Order(Integer.MAX_VALUE) // the session leaves the test host
	void portChangeReconnectsOnTheNewPort() throws Exception {
		try (ServerSocket newPort = new ServerSocket(0)) {
			Thread hostOnNewPort = new Thread(() -> {
				try (Socket s = newPort.accept()) {
					OutputStream out = s.getOutputStream();
					out.write(script("newport.txt")[0].getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
					s.getInputStream().read();
				} catch (Exception closed) {
				}
			});
			hostOnNewPort.start();
			host.send(ESC + "FP" + newPort.getLocalPort() + SUB);
			waitFor(() -> row(1).equals("Connected on the new port"));
			assertEquals(newPort.getLocalPort(), terminal.getComms().getPort());
		}
	}

	@Test
	void localEditFieldButtonsAndModes() throws Exception {
		host.send(script("localedit.txt")[0]);
		waitFor(() -> terminal.txtLocal.isVisible() && terminal.getButtonPanel() != null);
		assertEquals("Smith", String.valueOf(terminal.txtLocal.getPassword()));
		// the whole screen above the button panel, the field on its cell
		SwingTerminal display = terminal.displayObject;
		waitFor(() -> display.isShowing() && display.getLocationOnScreen().y + display.getHeight() <= terminal.getButtonPanel().getLocationOnScreen().y);
		// the layout places the field after it sizes the screen: let it finish
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals(SwingUtilities.convertPoint(display, display.getScreenPoint(8, 1), terminal.txtLocal.getParent()), terminal.txtLocal.getLocation());
		SwingUtilities.invokeAndWait(() -> {
			terminal.txtLocal.setText("Jones");
			terminal.txtLocal.dispatchEvent(new KeyEvent(terminal.txtLocal, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
		});
		waitFor(() -> host.received().equals("\r\u0001Jones\u0001"));
		host.clear();
		SwingUtilities.invokeAndWait(() -> find(terminal.getButtonPanel(), JButton.class, b -> b.getText().equals("Exit")).doClick());
		waitFor(() -> host.received().equals("\u007f9Exit\u007f"));
		// a new panel replaces the old one
		host.send(ESC + "FLBUT;One" + SUB);
		waitFor(() -> find(terminal.getButtonPanel(), JButton.class).getText().equals("One"));
		host.clear();
		SwingUtilities.invokeAndWait(() -> find(find(terminal, ButtonPanel.class), JButton.class).doClick());
		waitFor(() -> host.received().equals("\u007f9One\u007f"));
	}

	@Test
	void localEditFieldStringAndSwitches() throws Exception {
		// masked field whose default text holds the separator
		host.send(ESC + "FLRMON" + SUB + ESC + "FL12;2;3;0p;a;b" + SUB);
		waitFor(() -> terminal.txtLocal.isVisible());
		assertEquals("a;b", String.valueOf(terminal.txtLocal.getPassword()));
		assertEquals('*', terminal.txtLocal.getEchoChar());
		assertEquals(12, terminal.txtLocal.getColumns());
		// "b" shows the screen text under the field, read-only
		host.send(ESC + "*" + ESC + "=\"$" + "ABCDEFGHIJ" + ESC + "FL4;4;2;b" + SUB);
		// the field turns read-only before its text is filled in, so both are waited for
		waitFor(() -> !terminal.txtLocal.isEditable() && String.valueOf(terminal.txtLocal.getPassword()).startsWith("ABCD"));
		assertTrue(String.valueOf(terminal.txtLocal.getPassword()).startsWith("ABCD"), String.valueOf(terminal.txtLocal.getPassword()));
		host.send(ESC + "FLRMOFF" + SUB);
		waitFor(() -> !terminal.txtLocal.isVisible());
		host.clear();
		host.send(ESC + "FLMSG" + SUB);
		waitFor(() -> host.received().equals("0\u00010\u0001"));
		// with the setting off, RMON is ignored
		terminal.properties.put("localEdit", "0");
		host.clear();
		host.send(ESC + "FLRMON" + SUB + ESC + "FLMSG" + SUB);
		waitFor(() -> host.received().equals("0\u00010\u0001"));
		terminal.properties.put("localEdit", "1");
	}
}
