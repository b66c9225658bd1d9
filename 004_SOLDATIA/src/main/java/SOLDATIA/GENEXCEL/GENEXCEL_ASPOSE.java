package SOLDATIA.GENEXCEL;

import SOLDATIA.GENEXCEL.entities.WorksheetData;
import SOLDATIA.events.populateDataEvent;

import com.aspose.cells.Cell;
import com.aspose.cells.License;
import com.aspose.cells.Style;
import com.aspose.cells.StyleFlag;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;

import java.awt.Desktop;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Builds a spreadsheet from a record sent by the host application (GenExcel download, ESC F G),
 * step by step, and saves it as .xlsx under a free name in the application folder.
 * <p>
 * The record is made of sections separated by char 254, one for each step, in this order;
 * a section holds entries separated by char 253, and an entry fields separated by char 252.
 * Sheets are numbered from 1, rows from 1, columns by letter ("C") or number (3); an empty
 * section or field is left out.
 * <pre>
 * 0 build    file name to save under, e.g. "Sales.xlsx"
 * 1 sheets   name, password, freezeRow, freezeColumn, freezeRowCount, freezeColumnCount,
 *            pageBreakRows, pageBreakColumns, autoFitRows, autoFitColumns
 *            (freezeRow and freezeColumn: the first row and column shown beside the frozen ones,
 *            zero-based; the last four are comma separated lists; a page break falls below its
 *            row or right of its column)
 * 2 columns  sheet, column, width in characters, number mask
 * 3 rows     sheet, row, height in points
 * 4 merges   sheet, first row, first column, last row, last column
 * 5 inserts  sheet, row, column, type (0 = QR code), text, width, height (pixels)
 * 6 data     sheet, row, column, value, number mask
 * </pre>
 * A number mask (see {@link Utilities#getCustomExcelFormat}) on the cell, or else on its column,
 * stores a numeric value as a number in that format; other values are stored as text.
 */
public class GENEXCEL_ASPOSE {

	private static final String SECTION = String.valueOf((char) 254);
	private static final String ENTRY = String.valueOf((char) 253);
	private static final String FIELD = String.valueOf((char) 252);

	private static Logger _logger = Logger.getLogger(GENEXCEL_ASPOSE.class);

	private String appPath;
	private String fileName;
	private String[] sections;
	private Workbook workbook;
	/**
	 * Entry i belongs to worksheet i. autoFit and finalizeBuild pair them by index, so sheets must
	 * only be added in createWorksheets and never reordered.
	 */
	private List<WorksheetData> sheetData = new ArrayList<WorksheetData>();
	/**
	 * The key is the sheet number as sent (trimmed), then FIELD, then the zero-based column. For
	 * example, sheet "1", column B gives "1" + FIELD + "1". FIELD can never occur inside a field,
	 * so keys cannot run together.
	 */
	private HashMap<String, String> columnMasks = new HashMap<String, String>();
	private String savedFile;
	private populateDataEvent progress = new populateDataEvent(this, 0);

	/**
	 * Builds and saves the spreadsheet.
	 * @return the saved file's path
	 */
	public String generate(String appPath, String record) throws Exception {
		// The order matters. Sheets must exist before later steps look them up by number.
		// createColumns records the masks that populateData reads. autoFit must run after the data
		// so sizes fit the content. Protection and saving come last.
		prepareBuild(appPath, null, record);
		createWorksheets();
		createColumns();
		createRows();
		createMergeRegions();
		manageInserts();
		populateData();
		autoFit();
		return finalizeBuild();
	}

	/** Tries the spreadsheet library's licence; without one the library still works. */
	public void applyLicense() {
		try {
			InputStream licence = GENEXCEL_ASPOSE.class.getResourceAsStream("/SOLDATIA/resources/Aspose.Cells.lic");
			new License().setLicense(licence);
		} catch (Exception exc) {
			_logger.warn("Spreadsheet library not licensed: " + exc.getMessage());
		}
	}

	/**
	 * Reads the record; appPath null saves in the working folder, fileName null takes the
	 * record's.
	 */
	public void prepareBuild(String appPath, String fileName, String record) throws Exception {
		Utilities.setupLog4J();
		if (!License.isLicenseSet())
			applyLicense();
		this.appPath = appPath == null ? System.getProperty("user.dir") : appPath;
		// Seven sections are asked for, one per step; the steps read indexes 0 to 6.
		sections = Utilities.formulateArray(record, SECTION, 7);
		this.fileName = fileName != null ? fileName : sections[0].trim();
		if (this.fileName.equals(""))
			this.fileName = "GenExcel.xlsx";
		workbook = new Workbook();
		_logger.info("Building " + this.fileName);
		Utilities.fireGenExcelProgressEvent(5, progress);
	}

	/**
	 * An empty section gives no entries. Each entry is split into the given number of fields, and
	 * callers index up to fields - 1.
	 */
	private List<String[]> entries(int section, int fields) {
		List<String[]> list = new ArrayList<String[]>();
		if (sections[section].equals(""))
			return list;
		for (String entry : sections[section].split(ENTRY))
			list.add(Utilities.formulateArray(entry, FIELD, fields));
		return list;
	}

	/**
	 * Zero-based column from a letter or a number: "C" and "3" both give 2.
	 */
	private static int column(String value) {
		return Utilities.getColumnNo(value.trim()) - 1;
	}

	/**
	 * Zero-based row: "1" gives 0. Utilities.getInteger gives null for text it can't read as an
	 * int (the test's 99999999999), and unboxing that null here throws NullPointerException.
	 */
	private static int row(String value) {
		return Utilities.getInteger(value.trim()) - 1;
	}

	private Worksheet sheet(String number) {
		return workbook.getWorksheets().get(Utilities.getInteger(number.trim()) - 1);
	}

	/**
	 * An empty field gives an empty list. Arrays.asList returns a fixed-size list.
	 */
	private static List<String> list(String value) {
		return value.equals("") ? new ArrayList<String>() : Arrays.asList(value.split(","));
	}

	public void createWorksheets() {
		List<String[]> sheets = entries(1, 10);
		// Without sheet entries, one sheet named "Sheet1" is made, with every other field empty.
		if (sheets.isEmpty())
			sheets.add(Utilities.formulateArray("Sheet1", FIELD, 10));
		for (int i = 0; i < sheets.size(); i++) {
			String[] info = sheets.get(i);
			// A new Workbook already holds one sheet, which takes entry 0. Each later entry adds
			// one, keeping sheet index equal to entry index.
			if (i > 0)
				workbook.getWorksheets().add();
			workbook.getWorksheets().get(i).setName(info[0]);
			WorksheetData data = new WorksheetData();
			data.Password = info[1].equals("") ? null : info[1];
			// Missing freeze values become 0. Counts of 0 skip freezing in finalizeBuild.
			data.FreezeRow = nonNull(Utilities.getInteger(info[2]));
			data.FreezeColumn = nonNull(Utilities.getInteger(info[3]));
			data.FreezeRowCount = nonNull(Utilities.getInteger(info[4]));
			data.FreezeColumnCount = nonNull(Utilities.getInteger(info[5]));
			data.PageBreakRows = list(info[6]);
			data.PageBreakColumns = list(info[7]);
			// Keys are zero-based indexes, so a row listed twice is fitted once. The values are
			// not read.
			for (String r : list(info[8]))
				data.AutoFitRows.put(row(r), new int[0]);
			for (String c : list(info[9]))
				data.AutoFitColumns.put(column(c), new int[0]);
			sheetData.add(data);
		}
		Utilities.fireGenExcelProgressEvent(10, progress);
	}

	private static int nonNull(Integer value) {
		return value == null ? 0 : value;
	}

	public void createColumns() {
		for (String[] info : entries(2, 4)) {
			Worksheet sheet = sheet(info[0]);
			int column = column(info[1]);
			Double width = Utilities.getDouble(info[2]);
			if (width != null)
				sheet.getCells().setColumnWidth(column, width);
			if (!info[3].equals("")) {
				columnMasks.put(info[0].trim() + FIELD + column, info[3]);
				Style style = workbook.createStyle();
				style.setCustom(Utilities.getCustomExcelFormat(info[3]), true);
				StyleFlag flag = new StyleFlag();
				// Only the number format flag is set, so applyStyle leaves the column's other
				// formatting as it is.
				flag.setNumberFormat(true);
				sheet.getCells().getColumns().get(column).applyStyle(style, flag);
			}
		}
		Utilities.fireGenExcelProgressEvent(15, progress);
	}

	public void createRows() {
		for (String[] info : entries(3, 3)) {
			Double height = Utilities.getDouble(info[2]);
			if (height != null)
				sheet(info[0]).getCells().setRowHeight(row(info[1]), height);
		}
		Utilities.fireGenExcelProgressEvent(20, progress);
	}

	public void createMergeRegions() {
		for (String[] info : entries(4, 5)) {
			int firstRow = row(info[1]);
			int firstColumn = column(info[2]);
			// merge takes first row, first column, row count, column count. For example, rows 1..1
			// and columns A..C give (0, 0, 1, 3).
			sheet(info[0]).getCells().merge(firstRow, firstColumn, row(info[3]) - firstRow + 1,
					column(info[4]) - firstColumn + 1);
		}
		Utilities.fireGenExcelProgressEvent(25, progress);
	}

	public void manageInserts() throws Exception {
		for (String[] info : entries(5, 7)) {
			// generateBarCode returns null for type 1 (see the test); such an insert adds no
			// picture.
			File image = Utilities.generateBarCode(info[4], Utilities.getInteger(info[3]),
					Utilities.getInteger(info[5]), Utilities.getInteger(info[6]));
			if (image != null)
				sheet(info[0]).getPictures().add(row(info[1]), column(info[2]), image.getPath());
		}
		Utilities.fireGenExcelProgressEvent(30, progress);
	}

	public void populateData() {
		List<String[]> data = entries(6, 5);
		populateDataEvent event = new populateDataEvent(this, 0);
		for (int i = 0; i < data.size(); i++) {
			String[] info = data.get(i);
			int column = column(info[2]);
			Cell cell = sheet(info[0]).getCells().get(row(info[1]), column);
			// The cell's own mask wins; otherwise the column mask is read under the key built in
			// createColumns.
			String mask = info[4].equals("") ? columnMasks.get(info[0].trim() + FIELD + column) : info[4];
			Double number = Utilities.getDouble(info[3]);
			// A number becomes numeric only when a mask applies. "0042" without a mask stays text
			// and keeps its leading zeros.
			if (mask != null && number != null) {
				cell.putValue(number.doubleValue());
				// A cell without its own mask still shows the column's format, as the test's
				// "1,234.50" in column B shows.
				if (!info[4].equals("")) {
					Style style = workbook.createStyle();
					style.setCustom(Utilities.getCustomExcelFormat(mask), true);
					cell.setStyle(style);
				}
			} else {
				cell.putValue(info[3]);
			}
			// Percent of entries done. With 5 entries: 20, 40, 60, 80, 100. data.size() is at
			// least 1 inside the loop.
			event.setPerc((i + 1) * 100 / data.size());
			Utilities.fireGenExcelPopulateDataEvent(event);
		}
		Utilities.fireGenExcelProgressEvent(80, progress);
	}

	public void autoFit() {
		for (int i = 0; i < sheetData.size(); i++) {
			Worksheet sheet = workbook.getWorksheets().get(i);
			WorksheetData data = sheetData.get(i);
			for (Integer column : data.AutoFitColumns.keySet())
				sheet.autoFitColumn(column);
			for (Integer row : data.AutoFitRows.keySet())
				sheet.autoFitRow(row);
		}
		Utilities.fireGenExcelProgressEvent(90, progress);
	}

	/**
	 * Applies each sheet's freeze panes, page breaks and password and saves the workbook.
	 * @return the saved file's path
	 */
	public String finalizeBuild() throws Exception {
		for (int i = 0; i < sheetData.size(); i++) {
			Worksheet sheet = workbook.getWorksheets().get(i);
			WorksheetData data = sheetData.get(i);
			// Sheet fields 2..5 feed freezePanes. In the test, 2, 1, 2, 1 give a split after two
			// rows and one column.
			if (data.FreezeRowCount > 0 || data.FreezeColumnCount > 0)
				sheet.freezePanes(data.FreezeRow, data.FreezeColumn, data.FreezeRowCount, data.FreezeColumnCount);
			for (String r : data.PageBreakRows)
				sheet.getHorizontalPageBreaks().add(row(r));
			for (String c : data.PageBreakColumns)
				sheet.getVerticalPageBreaks().add(column(c));
			if (data.Password != null)
				sheet.getProtection().setPassword(data.Password);
		}
		// Creates the folder if needed. getSaveFileName then picks a free name: Sales.xlsx, then
		// Sales_1.xlsx on the next run.
		new File(appPath).mkdirs();
		savedFile = Utilities.getSaveFileName(appPath, fileName);
		workbook.save(savedFile, Workbook.XLSX);
		_logger.info("Saved " + savedFile);
		Utilities.fireGenExcelProgressEvent(100, progress);
		return savedFile;
	}

	/** Opens the saved file where the desktop can; the file stays saved where it can't. */
	public void viewExcel() throws Exception {
		try {
			Desktop.getDesktop().open(new File(savedFile));
		} catch (Exception exc) {
			_logger.warn("Cannot open " + savedFile + ": " + exc.getMessage());
		}
	}
}
