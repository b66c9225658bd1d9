/*
 * Builds a spreadsheet from delimited text and opens it. excelExport parses a header of layout
 * numbers and optional template details. It then either builds a new sheet with title rows and
 * per-column number and alignment styles, or loads a template and locks its first sheet. Next it
 * writes the cell rows, turns off a sheet-wide error check, saves to a session .xlsx file and
 * opens it. The workbook and worksheet fields carry that state into setAlignment,
 * removeNumberCheck and saveDocument, so those helpers depend on excelExport having set them.
 * genExcel passes a whole request string to GENEXCEL and opens the file it returns.
 */
package services;

import SOLDATIA.GENEXCEL.GENEXCEL;
import SOLDATIA.GENEXCEL.GENEXCEL_ASPOSE;
import SOLDATIA.GENEXCEL.Utilities;
import SOLDATIA.events.populateDataEvent;
import SOLDATIA.events.progressEventListener;

import com.aspose.cells.Cell;
import com.aspose.cells.CellArea;
import com.aspose.cells.Column;
import com.aspose.cells.ErrorCheckOption;
import com.aspose.cells.ErrorCheckOptionCollection;
import com.aspose.cells.Font;
import com.aspose.cells.License;
import com.aspose.cells.Protection;
import com.aspose.cells.Style;
import com.aspose.cells.StyleFlag;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;

import java.awt.Desktop;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;

import galreno.config.AppConfig;
import galreno.ui.Terminal;
import galreno.utils.ProgressEvent;

public class ExcelService {

	private Workbook _workbook;
	private Worksheet _worksheet;

	/**
	 * data[0] is the header and data[1] holds the rows. Progress goes 10, 20, 30, then 30 toward
	 * 90 across the rows. Any exception, a malformed header included, ends in one error dialog,
	 * and finally closes the progress dialog in every case.
	 */
	public void excelExport(String[] data, final Terminal container) {

		try {

			boolean useTemplate = false;

			container.openProgressDialog("Exporting to Spreadsheet...", true, 100);
			container.updateProgress(new ProgressEvent(container, "", 10));

			// The license is applied only when none is set yet, so later exports skip this.
			if (!License.isLicenseSet()) {
				GENEXCEL_ASPOSE apose = new GENEXCEL_ASPOSE();
				apose.applyLicense();
			}

			// The header splits on character code 25: part 0 is the layout and an optional part 1
			// is the template. The layout loses its first three characters and splits on line
			// feeds into startRow, startCol, endRow and endCol. From index 5 come comma-separated
			// alignment codes, decimal counts and formats.
			String[] hData = data[0].split(String.valueOf((char) 25));
			hData[0] = hData[0].substring(3);
			String[] fmts = hData[0].split(String.valueOf((char) 10));
			int startRow = Integer.parseInt(fmts[0]);
			int startCol = Integer.parseInt(fmts[1]);
			int endRow = Integer.parseInt(fmts[2]);
			int endCol = Integer.parseInt(fmts[3]);
			String[] alignment = null;
			String[] decimal = null;
			String[] fmt = null;
			String[] templateInfo = null;

			// The count is inclusive: startCol 1 and endCol 5 give 5 columns.
			short noColumns = Short.parseShort(String.valueOf(endCol - startCol + 1));

			if (fmts.length > 5) {
				alignment = Utilities.formulateArray(fmts[5], ",", noColumns);
			}

			if (fmts.length > 6) {
				decimal = Utilities.formulateArray(fmts[6], ",", noColumns);
			}

			if (fmts.length > 7) {
				fmt = fmts[7].split(",");
			}

			if (hData.length > 1) {
				// an empty password is kept as an empty last field
				templateInfo = hData[1].split(",", -1);
				useTemplate = true;
			}

			String[] cdata = data[1].split(String.valueOf((char) 10));

			container.updateProgress(new ProgressEvent(container, "", 20));

			if (!useTemplate) {

				_workbook = new Workbook();
				_worksheet = _workbook.getWorksheets().get(0);
				_worksheet.setName("Sheet1");

				// Create a bold title style
				Style titleFormat = _workbook.createStyle();
				Font font = titleFormat.getFont();
				font.setBold(true);
				titleFormat.setHorizontalAlignment(7);
				// Lock the cell when protected
				titleFormat.setLocked(true);

				// Rows before startRow become single-cell titles, bold and merged across all
				// columns. A later row with more than one cell is taken as the first data row:
				// startRow becomes its index, which ends this loop. For example, with startRow 3
				// and row 2 holding two cells, rows 0 and 1 are titles and data starts at row 2.
				// Row 0 is always a title.
				for (int i = 0; i < startRow; i++) {

					String[] cinfo = getRowInfo(cdata[i]);

					boolean flag_colcount_gt_one = cinfo.length > 1 ? true : false;
					boolean flag_firstRow = i != 0 ? true : false;

					if (flag_colcount_gt_one & flag_firstRow) {
						startRow = i;
					} else {
						// Create a cell in the beginning row and apply the style
						Cell cell = _worksheet.getCells().get(i, 0);
						cell.putValue(cinfo[0]);
						cell.setStyle(titleFormat);

						_worksheet.getCells().merge(i, 0, 1, noColumns);
					}
				}

				for (int i = 0; i < noColumns; i++) {
					Style columnStyle = null;

					// A decimal count becomes a thousands-grouped custom format, so "2" gives
					// "#,##0.00". Only without a count does the alignment code pick a built-in
					// number format.
					if (decimal != null && decimal.length > 0 && !decimal[i].equals("")) {
						char[] zeros = new char[Integer.parseInt(decimal[i])];
						Arrays.fill(zeros, '0');
						columnStyle = _workbook.createStyle();
						columnStyle.setCustom("#,##0." + String.valueOf(zeros), true);

					} else {

						if (alignment != null && alignment.length > 0) {

							if (alignment[i].equals("R")) {
								columnStyle = _workbook.createStyle();
								columnStyle.setNumber(4);
							}
							if (alignment[i].equals("L")) {
								columnStyle = _workbook.createStyle();
								columnStyle.setNumber(49);
							}
						}
					}

					// The alignment is applied on top of whichever number style was chosen, and a
					// style is created if none was.
					if (alignment != null && alignment.length > 0 && !alignment[i].equals("")) {
						columnStyle = setAlignment(columnStyle, alignment[i]);
					}

					if (columnStyle != null) {

						StyleFlag flag = new StyleFlag();
						flag.setNumberFormat(true);
						flag.setHorizontalAlignment(true);
						Column column = _worksheet.getCells().getColumns().get(i);
						column.applyStyle(columnStyle, flag);

					}
				}
			} else {
				// Load Selected Template

				_workbook = new Workbook(templateInfo[0]);
				_worksheet = _workbook.getWorksheets().get(0);

				// The password, the second template field, is set only when it is non-empty.
				Protection protection = _worksheet.getProtection();
				protection.setAllowEditingContent(false);
				protection.setAllowEditingScenario(false);
				protection.setAllowEditingObject(false);

				if (!templateInfo[1].equals("")) {
					protection.setPassword(templateInfo[1]);
				}
			}

			container.updateProgress(new ProgressEvent(container, "", 30));

			for (int rowloop = startRow; rowloop <= endRow; rowloop++) {

				// Progress rises from 30 toward 90 with the row: row 50 of endRow 100 gives 30 +
				// 60 * 0.5 = 60.
				int prgperc = (int) (30.0f + (60.0f * ((float) rowloop / (float) endRow)));
				container.updateProgress(new ProgressEvent(container, "", prgperc));

				// Rows beyond the supplied lines are skipped, so endRow may exceed the data.
				if (rowloop <= cdata.length - 1) {
					String[] cinfo = getRowInfo(cdata[rowloop]);

					for (int colloop = startCol; (colloop - startCol) < cinfo.length; colloop++) {

						// Cells are written from column 0 whatever startCol is; startCol only
						// offsets the loop counter.
						int columnNo = colloop - startCol;

						String value = cinfo[columnNo];
						Cell c = _worksheet.getCells().get(rowloop, columnNo);

						if (value.length() > 255) {
							value = value.substring(0, 255);
						}

						// Without an alignment for the column the value is put as text.
						String alignmentType = (alignment != null && columnNo < alignment.length) ? alignment[columnNo] : "";

						try {

							if (alignmentType.equals("R")) {
								// For right-aligned columns, the two true flags ask the library to
								// convert numeric text to a value and style it.
								c.putValue(value, true, true);
							} else {
								c.putValue(value);
							}

						} catch (Exception exc) {
							value.length();
						}

					}

				}
			}

			// A template keeps its own column widths.
			if (!useTemplate) {
				_worksheet.autoFitColumns();
			}

			removeNumberCheck(_worksheet);

			saveDocument(true);

		} catch (Exception exc) {
			System.err.println(exc.getMessage());
			JOptionPane.showMessageDialog(null, "Could not export to Spreadsheet", "Error", JOptionPane.ERROR_MESSAGE);
		} finally {
			container.closeProgressDialog();
		}

	}

	public void genExcel(String processString, final Terminal terminal) {

		try {
			// Output folder "GalreNo" under the user's home directory, passed to GENEXCEL.generate.
			String appPath = System.getProperty("user.home") + System.getProperty("file.separator") + "GalreNo";

			FileOutputStream fileOutputStream = new FileOutputStream(AppConfig.createSessionFile("genexcel", ".txt"));
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fileOutputStream));
			writer.write(processString);
			writer.close();
			fileOutputStream.close();

			// The listener is added only while none is registered, so progress goes to the
			// terminal passed on the first call.
			if (GENEXCEL.listenerList.getListenerCount() == 0) {

				GENEXCEL.addListener(new progressEventListener() {

					public void populateDataOccurred(populateDataEvent evt) {
						terminal.updateProgress(new ProgressEvent(terminal, "", evt.getPerc()));
					}

					public void progressOccured(populateDataEvent evt) {
						terminal.updateProgress(new ProgressEvent(terminal, "", evt.getPerc()));
					}

				});

			}

			// When the debug system property is set, the request is also copied to a fixed local
			// file.
			if (System.getProperty("debug") != null) {
				FileUtils.writeStringToFile(new File("/usr/local/AcmeSoft/data/poc/input.txt"), processString);
			}

			String fileName = GENEXCEL.generate(appPath, processString);

			if (fileName != null)
				Desktop.getDesktop().open(new File(fileName));

		} catch (Exception exc) {
			JOptionPane.showMessageDialog(null, "Error - " + exc.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			exc.printStackTrace();
		}

	}

	/**
	 * Maps L, C and R to the library values 7, 1 and 8. Any other code returns the style
	 * unchanged, and a null style is replaced by a new one from the current workbook.
	 */
	private Style setAlignment(Style style, String alignment) {

		if (style == null) {
			style = _workbook.createStyle();
		}

		if (alignment.equals("L")) {
			style.setHorizontalAlignment(7);
		}
		if (alignment.equals("C")) {
			style.setHorizontalAlignment(1);
		}
		if (alignment.equals("R")) {
			style.setHorizontalAlignment(8);
		}
		return style;
	}

	/**
	 * Saves with format code 6 under a session file name, then hands the file to the desktop's
	 * default handler when openFile is true.
	 */
	private void saveDocument(boolean openFile) throws Exception {

		String saveFileName = AppConfig.getSessionFileName("excel", ".xlsx");
		_workbook.save(saveFileName, 6);

		if (openFile) {
			File file = new File(saveFileName);
			Desktop.getDesktop().open(file);
		}
	}

	// Turn off the number error check over the whole sheet
	private void removeNumberCheck(Worksheet worksheet) {

		ErrorCheckOptionCollection errorCheckOptions = worksheet.getErrorCheckOptions();
		int index = errorCheckOptions.add();
		ErrorCheckOption errorCheckOption = errorCheckOptions.get(index);
		errorCheckOption.setErrorCheck(4, false);
		// The range covers rows 0 to 65535 and columns 0 to 255, inclusive.
		CellArea cellArea = new CellArea();

		cellArea.StartRow = 0;
		cellArea.StartColumn = 0;

		cellArea.EndRow = 65535;
		cellArea.EndColumn = 255;

		errorCheckOption.addRange(cellArea);
	}

	private String[] getRowInfo(String rowData) {

		// Cells are separated by character code 8, and split drops trailing empty cells.
		return rowData.split(String.valueOf((char) 8));

	}

}
