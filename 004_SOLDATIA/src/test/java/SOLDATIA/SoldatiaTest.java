/*
 * Tests the spreadsheet generator, the screen dialog builder, the xls-to-CSV converter, QR code
 * output and the utility helpers. The spreadsheet tests pack a record with the generator's three
 * separators, generate it into a temporary folder and read the .xlsx back with POI to check
 * values, formats, layout, protection and pictures; a second test checks that the step-by-step
 * path gives the same cells. The screen test builds a dialog from a packed description on the
 * Swing thread, works its widgets and reads the result string.
 */
package SOLDATIA;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import SOLDATIA.GENEXCEL.GENEXCEL;
import SOLDATIA.GENEXCEL.Utilities;
import SOLDATIA.ScreenBuild.ScreenBuilder;
import SOLDATIA.events.populateDataEvent;
import SOLDATIA.events.progressEventListener;

public class SoldatiaTest {

	/**
	 * The generator's section, entry and field separators, chars 254, 253 and 252.
	 */
	static final String S = "\u00fe", E = "\u00fd", F = "\u00fc";

	/**
	 * Sheet Totals: password pw1, freeze at row 2 and column 1 with 2 rows and 1 column frozen,
	 * page breaks at row 10 and column C, column A auto-fitted; sheet Notes gives only a name, so
	 * every other field is empty. Column B gets width 20 and mask N2,, row 1 is 30 points high,
	 * A1:C1 is merged, and sheet 2 gets a 60 by 60 QR picture at B2, followed by five data cells.
	 */
	static String record() {
		return "Sales.xlsx" + S
				+ "Totals" + F + "pw1" + F + "2" + F + "1" + F + "2" + F + "1" + F + "10" + F + "C" + F + "" + F + "A" + E + "Notes" + S
				+ "1" + F + "B" + F + "20" + F + "N2," + S
				+ "1" + F + "1" + F + "30" + S
				+ "1" + F + "1" + F + "A" + F + "1" + F + "C" + S
				+ "2" + F + "2" + F + "B" + F + "0" + F + "http://qr.example/1" + F + "60" + F + "60" + S
				+ "1" + F + "1" + F + "A" + F + "Sales report" + F + E
				+ "1" + F + "2" + F + "B" + F + "1234.5" + F + E
				+ "1" + F + "3" + F + "C" + F + "7" + F + "N5%" + E
				+ "1" + F + "3" + F + "A" + F + "0042" + F + E
				+ "2" + F + "1" + F + "1" + F + "see picture" + F;
	}

	@Test
	void generateBuildsTheRecordsSpreadsheetWithProgress(@TempDir Path app) throws Exception {
		List<Integer> populate = new ArrayList<>(), progress = new ArrayList<>();
		progressEventListener listener = new progressEventListener() {
			public void populateDataOccurred(populateDataEvent evt) {
				populate.add(evt.getPerc());
			}

			public void progressOccured(populateDataEvent evt) {
				progress.add(evt.getPerc());
			}
		};
		GENEXCEL.addListener(listener);
		String file;
		try {
			file = GENEXCEL.generate(app.toString(), record());
		} finally {
			GENEXCEL.removeListener(listener);
		}
		assertEquals(app.resolve("Sales.xlsx").toString(), file);
		// Five data entries give (i + 1) * 100 / 5, that is 20, 40, 60, 80 and 100.
		assertEquals(List.of(20, 40, 60, 80, 100), populate);
		assertEquals(100, (int) progress.get(progress.size() - 1));

		try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(file))) {
			assertEquals(2, wb.getNumberOfSheets());
			XSSFSheet totals = wb.getSheet("Totals"), notes = wb.getSheet("Notes");
			DataFormatter shown = new DataFormatter();
			assertEquals("Sales report", totals.getRow(0).getCell(0).getStringCellValue());
			// The cell has no mask, so column B's mask N2, ("#,##0.00") makes 1234.5 a number,
			// shown as 1,234.50.
			assertEquals("1,234.50", shown.formatCellValue(totals.getRow(1).getCell(1)));
			// The cell's own mask N5% formats 7 as "00007".
			assertEquals("00007", shown.formatCellValue(totals.getRow(2).getCell(2)));
			// Neither the cell nor column A has a mask, so "0042" is stored as text and keeps its
			// leading zeros.
			assertEquals("0042", totals.getRow(2).getCell(0).getStringCellValue());
			// First row 1, column A and last row 1, column C become zero-based rows 0..0 and
			// columns 0..2.
			assertEquals(new CellRangeAddress(0, 0, 0, 2).formatAsString(), totals.getMergedRegion(0).formatAsString());
			// POI gives widths in 1/256 of a character, so 20 characters is 5120.
			assertEquals(20 * 256, totals.getColumnWidth(1));
			assertEquals(30f, totals.getRow(0).getHeightInPoints());
			assertEquals(2, totals.getPaneInformation().getHorizontalSplitPosition());
			assertEquals(1, totals.getPaneInformation().getVerticalSplitPosition());
			// A break "10" becomes zero-based row 9 and column "C" becomes index 2.
			assertArrayEquals(new int[] { 9 }, totals.getRowBreaks());
			assertArrayEquals(new int[] { 2 }, totals.getColumnBreaks());
			assertTrue(totals.getProtect());
			assertTrue(totals.validateSheetPassword("pw1"));
			assertFalse(notes.getProtect());
			assertEquals("see picture", notes.getRow(0).getCell(0).getStringCellValue());
			// The QR insert on sheet 2 is the workbook's only picture.
			assertEquals(1, notes.getDrawingPatriarch().getShapes().size());
			assertEquals(1, wb.getAllPictures().size());
		}

		// the same record again is saved under the next free name
		assertEquals(app.resolve("Sales_1.xlsx").toString(), GENEXCEL.generate(app.toString(), record()));
	}

	@Test
	void oldGenerateGivesTheSameFile(@TempDir Path app) throws Exception {
		// generate saves in app itself. oldGenerate gets a null appPath and so saves in user.dir,
		// which is pointed at a subfolder so that both files can keep the name Sales.xlsx.
		String newFile = GENEXCEL.generate(app.toString(), record());
		Path old = Files.createDirectories(app.resolve("old"));
		String userDir = System.getProperty("user.dir");
		System.setProperty("user.dir", old.toString());
		String oldFile;
		try {
			oldFile = GENEXCEL.oldGenerate(null, record());
		} finally {
			// user.dir is a JVM-wide property, so it is put back even when the build fails.
			System.setProperty("user.dir", userDir);
		}
		assertEquals(old.resolve("Sales.xlsx").toString(), oldFile);
		try (XSSFWorkbook a = new XSSFWorkbook(new FileInputStream(newFile));
				XSSFWorkbook b = new XSSFWorkbook(new FileInputStream(oldFile))) {
			DataFormatter shown = new DataFormatter();
			// The shown text of the first 3 by 3 cells of each sheet must match, and a row absent
			// from one file must be absent from the other.
			for (int s = 0; s < 2; s++)
				for (int r = 0; r < 3; r++)
					for (int c = 0; c < 3; c++) {
						var ra = a.getSheetAt(s).getRow(r);
						var rb = b.getSheetAt(s).getRow(r);
						assertEquals(ra == null, rb == null);
						if (ra != null)
							assertEquals(shown.formatCellValue(ra.getCell(c)), shown.formatCellValue(rb.getCell(c)));
					}
		}
	}

	/**
	 * A dialog titled Customer with a label, a text field, a combo box, a text area and a button;
	 * each one fills the shared tag with its column, row, spans, name, items and selected value.
	 */
	static String screen() {
		// type, column, row, column span, row span, name, help, flags, font, -, -, items, selected, -, -
		String tag = "ü%sü%sü%sü%sü%süü&&&&&&&&&&&&&&&üüüü%sü%süü";
		return "ý" + "Customerü20ü8" // title, width, height
				+ "ý" + String.format("t" + tag, 1, 1, 2, 1, "Name", "", "")
				+ "ý" + String.format("i" + tag, 3, 1, 10, 1, "name", "", "")
				+ "ý" + String.format("s" + tag, 3, 2, 5, 1, "type", "Aöcash\u00f8Böcard", "B")
				+ "ý" + String.format("a" + tag, 3, 3, 10, 2, "notes", "", "")
				+ "ý" + String.format("b" + tag, 3, 5, 2, 1, "Find&F2", "", "");
	}

	/**
	 * Searches depth-first in component order, so get(0) is the first match in that order.
	 */
	static <T extends Component> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(all((Container) c, type));
		}
		return found;
	}

	@Test
	void screenBuilderShowsWidgetsAndReturnsValues() throws Exception {
		ScreenBuilder[] dialog = new ScreenBuilder[1];
		// Building and showing run on the event thread while the test thread waits; the checked
		// exception is wrapped because the Runnable can't throw it.
		SwingUtilities.invokeAndWait(() -> {
			try {
				dialog[0] = new ScreenBuilder(null, false, screen());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			dialog[0].setVisible(true);
		});
		ScreenBuilder d = dialog[0];
		assertEquals("Customer", d.getTitle());
		assertEquals("Name", all(d, JLabel.class).get(0).getText());
		JComboBox<?> combo = all(d, JComboBox.class).get(0);
		assertEquals("card", combo.getSelectedItem().toString());
		assertEquals(1, all(d, JButton.class).stream().filter(b -> "F2".equals(b.getActionCommand())).count());
		// Empties the text field, types into the area, picks the first combo item (cash), then
		// presses OK.
		SwingUtilities.invokeAndWait(() -> {
			all(d, JTextField.class).get(0).setText("");
			all(d, JTextArea.class).get(0).setText("call back");
			combo.setSelectedIndex(0);
			all(d, JButton.class).stream().filter(b -> b.getText().equals("OK")).findFirst().get().doClick();
		});
		// Char 252 comes before each input's value in order: the emptied field, the combo's label,
		// then the area.
		assertEquals("\u00fccash\u00fccall back", d.result);
		assertFalse(d.isVisible());

		// Cancel, like closing the window below, must leave the result empty.
		SwingUtilities.invokeAndWait(() -> {
			d.setVisible(true);
			all(d, JButton.class).stream().filter(b -> b.getText().equals("Cancel")).findFirst().get().doClick();
		});
		assertEquals("", d.result);
		SwingUtilities.invokeAndWait(() -> {
			d.setVisible(true);
			d.dispatchEvent(new java.awt.event.WindowEvent(d, java.awt.event.WindowEvent.WINDOW_CLOSING));
		});
		assertEquals("", d.result);
		d.dispose();

		// a widget spans as many columns as it says
		JLabel name = all(d, JLabel.class).get(0);
		// The label starts at column 1 and spans 2, so its last column, col2, is 2.
		assertEquals(2, ((info.clearthought.layout.TableLayout) name.getParent().getLayout()).getConstraints(name).col2);

		// A selection widget spanning two rows is expected to show as a JList with its two items.
		String withList = screen() + "ý" + "sü3ü6ü5ü2ücodesüü&&&&&&&&&&&&&&&üüüüXöoneøYötwoüüüü";
		ScreenBuilder listScreen = new ScreenBuilder(null, false, withList);
		JList<?> list = all(listScreen, JList.class).get(0);
		assertEquals(2, list.getModel().getSize());
		JButton ok = all(listScreen, JButton.class).stream().filter(b -> b.getText().equals("OK")).findFirst().get();
		SwingUtilities.invokeAndWait(ok::doClick);
		// With nothing picked, the area and the list each add an empty value after card.
		assertTrue(listScreen.result.endsWith("\u00fccard\u00fc\u00fc"), listScreen.result);
		SwingUtilities.invokeAndWait(() -> {
			list.setSelectedIndex(1);
			ok.doClick();
		});
		// The picked entry gives its label followed by a comma.
		assertTrue(listScreen.result.endsWith("\u00fctwo,"), listScreen.result);
		listScreen.dispose();
	}

	@Test
	void xlsConvertsToCsv(@TempDir Path dir) throws Exception {
		// Writes a small .xls with a header row and one row holding a number and a label; the CSV
		// is expected to hold a sheet heading line, then comma-joined rows with 12 printed without
		// decimals.
		File xls = dir.resolve("in.xls").toFile();
		jxl.write.WritableWorkbook wb = jxl.Workbook.createWorkbook(xls);
		jxl.write.WritableSheet sheet = wb.createSheet("one", 0);
		sheet.addCell(new jxl.write.Label(0, 0, "code"));
		sheet.addCell(new jxl.write.Label(1, 0, "name"));
		sheet.addCell(new jxl.write.Number(0, 1, 12));
		sheet.addCell(new jxl.write.Label(1, 1, "bolt"));
		wb.write();
		wb.close();
		File csv = Utilities.JXLConvertToCSV(xls, dir.toString());
		assertEquals(List.of("*** one ****", "code,name", "12,bolt"), Files.readAllLines(csv.toPath()));
	}

	@Test
	void qrCodeDecodesToItsText() throws Exception {
		// Type 0 makes a 120 by 120 QR image, which is decoded back to check its text; type 1 with
		// no sizes gives null.
		File png = Utilities.generateBarCode("ORDER-42", 0, 120, 120);
		var image = ImageIO.read(png);
		assertEquals(120, image.getWidth());
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new BufferedImageLuminanceSource(image)))).getText();
		assertEquals("ORDER-42", text);
		assertNull(Utilities.generateBarCode("x", 1, null, null));
	}

	@Test
	void masksColumnsNumbersAndSaveNames(@TempDir Path dir) throws Exception {
		// Masks map to formats, as these four examples show.
		assertEquals("#,##0.00", Utilities.getCustomExcelFormat("N2,"));
		assertEquals("$#,##0.0", Utilities.getCustomExcelFormat("N1,$"));
		assertEquals("###0", Utilities.getCustomExcelFormat("N"));
		assertEquals("00000", Utilities.getCustomExcelFormat("N5%"));
		assertEquals(3, Utilities.getColumnNo("C"));
		// Letters count in base 26: AB is 1 * 26 + 2 = 28; a plain number is taken as it stands.
		assertEquals(28, Utilities.getColumnNo("AB"));
		assertEquals(7, Utilities.getColumnNo("7"));
		assertNull(Utilities.getDouble("abc"));
		// A value beyond the int range gives null.
		assertNull(Utilities.getInteger("99999999999"));
		assertEquals(dir.resolve("r.xlsx").toString(), Utilities.getSaveFileName(dir.toString(), "r.xlsx"));
		Files.createFile(dir.resolve("r.xlsx"));
		Files.createFile(dir.resolve("r_1.xlsx"));
		// With r.xlsx and r_1.xlsx taken, the first free name is r_2.xlsx.
		assertEquals(dir.resolve("r_2.xlsx").toString(), Utilities.getSaveFileName(dir.toString(), "r.xlsx"));
	}
}
