/*
 * Static helpers for the workbook builders: CSV conversion, log4j setup, unique save names,
 * number-format masks, padded splitting, QR images, column numbers, lenient parsing, and event
 * dispatch. The two fire methods walk the listener list that GENEXCEL keeps.
 */
package SOLDATIA.GENEXCEL;

import SOLDATIA.events.populateDataEvent;
import SOLDATIA.events.progressEventListener;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageConfig;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.EnumMap;
import java.util.Map;

import jxl.Workbook;
import jxl.demo.CSV;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.xml.DOMConfigurator;

public class Utilities {
    
    /**
     * Writes tmp.csv into filePath, replacing any earlier copy. The finally block closes the
     * stream and the workbook even if the conversion throws.
     */
    public static File JXLConvertToCSV(File file, String filePath) throws Exception {
        
        Workbook csvBook = Workbook.getWorkbook(file);
			  
        File csvFile = new File(filePath, "tmp.csv");
        
        FileOutputStream csvout = new FileOutputStream(csvFile);
					
        try {
            new CSV(csvBook, csvout, null, false);
        } finally {
            csvout.close();
            csvBook.close();
        }
        
        return csvFile;
                     
    }
    
	public static String[] formulateArray(String processString, char delimiter, int length) {

		return formulateArray(processString, String.valueOf(delimiter), length);
	}
    
    /**
     * If the property names a file that does not end in .xml, nothing is configured here.
     */
    public static void setupLog4J() {
    	
	    // First look for a system property pointing at the log4j config file
	    String log4jConfig = System.getProperty("log4j.configurationFile");
	
	    if (log4jConfig == null) {
		    DOMConfigurator.configure(Utilities.class.getResource("/SOLDATIA/resources/log4j.xml"));
	    } else if (log4jConfig.toLowerCase().endsWith(".xml")) {
	    	DOMConfigurator.configure(log4jConfig);
	    }
	    
    }
    
    /**
     * Tries the plain name first and then numbered names. For example, if "report.xlsx" exists, it
     * checks report_1.xlsx, then report_2.xlsx, and so on, and returns the first path that does
     * not exist.
     */
    public static String getSaveFileName(String path, String fileName) {
    	
    	String baseFileName = FilenameUtils.getBaseName(fileName);
    	
    	String extension = FilenameUtils.getExtension(fileName);
    	
    	int fileNum = 0;
    	
    	boolean found = false;
    	
    	String saveName = FilenameUtils.concat(path, String.format("%s.%s", baseFileName, extension));
    	
    	while(!found) {
    		
    		if (new File(saveName).exists()) {
    			fileNum++;
    			saveName = FilenameUtils.concat(path, String.format("%s_%s.%s", baseFileName, fileNum, extension));
    		}
    		else
    			found = true;
    		
    	}
    	
    	return saveName;
    	
    }
    
    /**
     * Flags ',', '$' and '%', strips them, drops the first character, and reads the rest as the
     * decimal count. For example, ",$X2" gives "$#,##0.00", and "%X5" gives "00000". A mask of one
     * character, or a tail that is not a number, gives 0 decimals.
     */
    public static String getCustomExcelFormat(String mask) {
    	
		boolean commaActive = (mask.indexOf(",") > -1);
		
		boolean currencyActive = (mask.indexOf("$") > -1);
		
		boolean fillActive = (mask.indexOf("%") > -1);
		
		mask = mask.replaceAll(",", "");
		
		// Uses literal replace here because '$' is special in regular expressions.
		mask = mask.replace("$", "");
		
		mask = mask.replaceAll("%", "");
		
		int digitCount = 0;
		
		if (mask.length() > 1) {
			
			try {
				digitCount = Integer.parseInt(mask.substring(1));
			} catch (Exception exc) {
				digitCount = 0;
			}
			
		}
		
		StringBuffer customString = new StringBuffer();
    	
    	if (fillActive) {
    		
    		for(int i = 0; i < digitCount; i++) 
    			customString.append("0");
    		
    	}
    	else {
    		
			if (currencyActive) customString.append("$");
			
			customString.append("#");
			
			if (commaActive) customString.append(",");
			
			customString.append("##0");
			
			if (digitCount > 0) {
				customString.append(".");
				for(int i = 0; i < digitCount; i++)
					customString.append("0");
			}
			
    	}
    	
	    return customString.toString();
	    
    }
	
	/**
	 * The delimiter is a regular expression. The -1 limit keeps trailing empty fields, and the
	 * result is padded with "" up to length but never cut down. For example, "a;b" with length 4
	 * gives ["a","b","",""].
	 */
	public static String[] formulateArray(String processString, String delimiter, int length) {

		String[] processArray = processString.split(delimiter, -1);

		if (processArray.length > length) length = processArray.length;

		String[] returnArray = new String[length];

		System.arraycopy(processArray, 0, returnArray, 0, processArray.length);

		for(int i = processArray.length; i < returnArray.length; i++) {

			if (returnArray[i] == null) returnArray[i] = "";

		}

		return returnArray;
	}
	
	/**
	 * 
	 * @param barText
	 * @param barType
	 * - QR CODE => 0 
	 * @param width
	 * @param height
	 * @throws Exception
	 */
	public static File generateBarCode(String barText, int barType, Integer width, Integer height) throws Exception {

		// The temp file is created before the type check, so an unsupported type still leaves a
		// file marked for deletion when the program exits.
		File tempFile = File.createTempFile("barCode","png");
		
		tempFile.deleteOnExit();
		
		if (width == null) width = 90;
		
		if (height == null) height = 90;
		
		BarcodeFormat barcodeFormat = null;

		switch (barType) {
			case 0 :
				barcodeFormat = BarcodeFormat.QR_CODE;
			break;
		}
		
		// Only type 0 (QR) is supported; any other value returns null.
		if (barcodeFormat == null) return null;


		Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
		
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
		hints.put(EncodeHintType.MARGIN, 0);

		// The code encodes with a UTF-8 character set, level H error correction and no margin.
		// Black modules are drawn on white.
		BitMatrix matrix = new MultiFormatWriter().encode(barText, BarcodeFormat.QR_CODE, width, height, hints);
		
		MatrixToImageConfig matrixToImageConfig = new MatrixToImageConfig(0xFF000000, 0xFFFFFFFF);
		
		MatrixToImageWriter.writeToFile(matrix, "png", tempFile, matrixToImageConfig);
		
		return tempFile;
	}

	/**
	 * Accepts either a number or column letters, read as base 26 with A=1. For example, "AB" gives
	 * 1*26+2 = 28.
	 */
	public static int getColumnNo(String parmStr) {

		try {
		return Integer.parseInt(parmStr);
		}

		catch (Exception exc) {

		int result = 0;

	        for (int i = 0; i < parmStr.length(); i++) {

	            char c = parmStr.charAt(i);

	            int column = c - 'A' + 1;

	            result = (result * 26) + column;

	        }

	  return result;
		}
	}
	
	/**
	 * Returns null for null, empty, or text that cannot be parsed, so callers can tell "no value"
	 * from zero.
	 */
	public static Double getDouble(String value) {
		
		if (value != null && !value.equals("")) {
			
			try {
				
				return Double.parseDouble(value);
				
			} catch (Exception exc) {
				return null;
			}
			
		}	
		
		return null;
		
	}
	
	public static Integer getInteger(String value) {
		
		if (value != null && !value.equals("")) {
			
			try {
				
				return Integer.parseInt(value);
			} catch (Exception exc) {
				return null;
			}

		}	
		
		return null;
		
	}
	
	/**
	 * getListenerList returns pairs of class and listener, so the loop steps by 2 and calls only
	 * progressEventListener entries.
	 */
	public static void fireGenExcelPopulateDataEvent(populateDataEvent e) {
		
		Object[] listeners = GENEXCEL.listenerList.getListenerList();
		
		for (int i = 0; i < listeners.length; i += 2) {
			
			if (listeners[i] == progressEventListener.class) {
				
				((progressEventListener)listeners[i + 1]).populateDataOccurred(e);
				
			}
			
		}
		
	}

	public static void fireGenExcelProgressEvent(int perc, populateDataEvent e) {
	    
		// The percentage is stored on the shared event before dispatch, so every listener sees the
		// same value.
		e.setPerc(perc);
		
		Object[] listeners = GENEXCEL.listenerList.getListenerList();
		
        for (int i = 0; i < listeners.length; i += 2) {
              
              if (listeners[i] == progressEventListener.class) {
                    
            	  ((progressEventListener)listeners[i + 1]).progressOccured(e);
                    
              }
              
        }
  
	}
	
}
