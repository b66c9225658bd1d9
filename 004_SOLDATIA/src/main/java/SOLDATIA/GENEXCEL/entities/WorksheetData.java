package SOLDATIA.GENEXCEL.entities;

import java.util.HashMap;
import java.util.List;

/**
 * Per-worksheet layout options. Both AutoFit maps start empty; the list fields and Password stay
 * null until assigned.
 */
public class WorksheetData {

	public HashMap<Integer, int[]> AutoFitRows;
	
	public HashMap<Integer, int[]> AutoFitColumns = new HashMap<Integer, int[]>();
	
	public List<String> PageBreakRows;
	
	public List<String> PageBreakColumns;
	
	public List<String> NamedDeleteRanges;
	
	public String Password;
	
	public int FreezeColumn;//Number to Freeze On
	
	public int FreezeRow;//Number to Freeze On
	
	public int FreezeColumnCount;//Number of Columns to Include with Freeze
	
	public int FreezeRowCount;//Number of Rows to Include with Freeze
	
	public boolean AdjustHorizontalBreaks;
	
	public boolean AutoFitPDFRows;
	
	public WorksheetData() {
		
		AutoFitRows = new HashMap<Integer, int[]>();
		
	}
	
}
