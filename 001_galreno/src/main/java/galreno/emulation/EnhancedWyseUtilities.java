package galreno.emulation;

import NORDEREX.Main;

import com.fazecast.jSerialComm.SerialPort;

import java.awt.Component;
import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.ByteBuffer;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUI;
import javax.print.SimpleDoc;
import javax.print.attribute.DocAttributeSet;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.event.PrintJobAdapter;
import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;
import javax.swing.JOptionPane;

import services.ExcelService;
import services.FPOS_Serial;
import services.NEXO_Serial;
import services.OpenURL;

import galreno.config.AppConfig;
import galreno.interfaces.IEmulationService;
import galreno.ui.Terminal;
import galreno.utils.ProgressEvent;
import galreno.utils.UIUtilities;

/**
 * Enhanced Wyse Service Utilities Class
 * 
 * 
 */
public class EnhancedWyseUtilities {
	// FileInputStream used to upload files
	private FileInputStream uploadStream = null;

	private int uploadBlockSize = 0;

	// ByteArrayOutputStream used to download files
	private ByteArrayOutputStream downloadStream = null;

	private int downloadSize = 0;

	private int downloadCount = 0;

	private String downloadType = null;

	// Parent container
	private Terminal container;

	private ExcelService excelService;

	/**
	 * Constructor for EnhancedWyseUtilities
	 * 
	 * @param Terminal
	 *            parent The terminal these utilities work for
	 */
	public EnhancedWyseUtilities(Terminal parent) {
		super();
		container = parent;
		this.excelService = new ExcelService();
	}
	
	public synchronized void excelExport(String[] data) {
		excelService.excelExport(data, container);
	}

	/**
	 * Send data to the connected pole display
	 * 
	 * @param String messageStr
	 *            The data to send
	 * @param String pole
	 *            The pole display to send the data to
	 */
	public synchronized void PoleDisplay(String messageStr, String pole) {
		// "Off" in any case disables the pole display with no port opened.
		if (pole.equalsIgnoreCase("Off"))
			return;
		OutputStream poleStream = null;
		SerialPort serialPort = null;
		try {
			int baud = 9600;

			// intialize the port
			serialPort = UIUtilities.initializeSerialPort(pole, baud);
			if (serialPort == null)
				throw new Exception("Unable to connect to Pole Display - "
						+ pole);
			poleStream = serialPort.getOutputStream();

			// send the data to the Pole display
			byte[] bptr = messageStr.getBytes();
			poleStream.write(bptr);
			// closePort flushes the port: wait until the message is on the line (8N1, 10 bits a byte)
			Thread.sleep(100 + bptr.length * 10000L / baud);
		} catch (Exception exc) {
			exc.printStackTrace();
			JOptionPane.showMessageDialog(null,
					"Error Updating Pole Display\n" + exc.getMessage(),
					"Error", JOptionPane.ERROR_MESSAGE);
		} finally {
			// Stream and port are closed on every path so the serial port is released for the next
			// call.
			try {
				if (poleStream != null)
					poleStream.close();
				if (serialPort != null)
					serialPort.closePort();
			} catch (Exception exc) {
			}
		}
	}

	/**
	 * Service to send data to the printer
	 * 
	 * @param ByteBuffer
	 *            data The data to send to the printer
	 */
	public synchronized void Print(ByteBuffer data) {
		try {
			container.openProgressDialog("Printing...", false, 0);
			// The buffer is expected in write mode; flip makes the bytes written so far readable,
			// and calling Print again on the same buffer without refilling it would send nothing.
			data.flip();
			byte[] bdata = new byte[data.remaining()];
			data.get(bdata, 0, bdata.length);
			InputStream is = new BufferedInputStream(new ByteArrayInputStream(
					bdata));
			PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
			DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
			PrintService[] printService = PrintServiceLookup
					.lookupPrintServices(flavor, pras);
			PrintService defaultService = PrintServiceLookup
					.lookupDefaultPrintService();
			// Shows the printer chooser; a null result means the user cancelled and nothing is
			// printed.
			PrintService service = ServiceUI.printDialog(null, 200, 200,
					printService, defaultService, flavor, pras);

			if (service != null) {
				DocPrintJob job = service.createPrintJob();
				PrintJobListener pjListener = new PrintJobAdapter() {
					public void printDataTransferCompleted(
							PrintJobEvent pje) {
						// Progress is fixed at 80 when data is handed over and 100 when the job
						// finishes.
						container.updateProgress(new ProgressEvent(
								container, "", 80));
					}

					public void printJobCompleted(PrintJobEvent pje) {
						container.updateProgress(new ProgressEvent(
								container, "", 100));
					}

					public void printJobRequiresAttention(
							PrintJobEvent e) {
						JOptionPane
								.showMessageDialog(
										null,
										"Error Printing - The printer requires attention",
										"Error",
										JOptionPane.ERROR_MESSAGE);
					}

					public void printJobFailed(PrintJobEvent e) {
						System.out.println(e.toString());
						JOptionPane.showMessageDialog(null,
								"Print Job Failed", "Error",
								JOptionPane.ERROR_MESSAGE);
					}
				};
				job.addPrintJobListener(pjListener);
				DocAttributeSet das = new HashDocAttributeSet();
				Doc doc = new SimpleDoc(is, flavor, das);
				job.print(doc, pras);
			}

		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null,
					"Could not print Document", "Error",
					JOptionPane.ERROR_MESSAGE);
		} finally {
			// The progress dialog is closed on every exit, including a cancelled chooser or an
			// error.
			container.closeProgressDialog();
		}
	}

	/**
	 * Service used to cancel an in progress file upload
	 * 
	 * 
	 */
	public synchronized void CancelUploadFile() {
		try {
			// Byte 0x02 ends the transfer, the same marker the last upload block carries.
			String bufferstr = String.valueOf((char) 0x02);
			container.getComms().sendData(bufferstr);
			container.closeProgressDialog();
			// Throws if no upload was started, and the catch only logs the message.
			uploadStream.close();
			JOptionPane.showMessageDialog(null, "File Upload was cancelled",
					"File Upload", JOptionPane.ERROR_MESSAGE);
		} catch (Exception exc) {
			System.out.println("Unable to cancel file upload operation");
		}
	}

	/**
	 * Continues the file upload operation to the host
	 * 
	 * @return boolean true - if another block is to be uploaded otherwise
	 *         return - false
	 */
	public synchronized boolean ContinueUpload() {
		if (this.uploadStream == null)
			return false;
		try {
			return this.UploadFile();
		} catch (Exception e) {
			// a block that can't be sent ends the upload: its file and progress go
			try {
				uploadStream.close();
			} catch (Exception closeExc) {
			}
			container.closeProgressDialog();
			return false;
		}
	}

	/**
	 * Starts the file upload operation to the host
	 * 
	 * @param File
	 *            uFile The file to be uploaded to the host
	 * @param int blockSize The maximum block size to upload in bytes
	 * @return boolean true - if another block is to be uploaded otherwise
	 *         return - false
	 */
	public synchronized boolean BeginUpload(File uFile, int blockSize) {
		try {
			this.uploadStream = new FileInputStream(uFile.getAbsolutePath());
			// The cast assumes the file is shorter than 2 GB.
			int fileLen = (int) this.uploadStream.getChannel().size();
			this.uploadBlockSize = blockSize;
			container.openProgressDialog("File Upload...", true, fileLen);
			return this.UploadFile();
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "Could not Upload File",
					"Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	/**
	 * Method to upload a file to the host For the Enhanced Wyse Utilities
	 * protocol
	 * 
	 * @return boolean true - if another block is to be uploaded otherwise
	 *         return - false
	 */
	private synchronized boolean UploadFile() throws Exception {
		byte[] buffer = new byte[this.uploadBlockSize];
		int count = this.uploadStream.read(buffer);

		// Progress is the byte offset in the file, matching the file length given to the dialog.
		int perc = (int) this.uploadStream.getChannel().position();
		container.updateProgress(new ProgressEvent(container, "", perc));
		// available() is used as the end-of-file test.
		boolean isComplete = (this.uploadStream.available() <= 0);
		String bufferstr = null;
		if (count>-1)
			bufferstr = new String(buffer, 0, count, "iso-8859-1");
		if (bufferstr != null)
			bufferstr = bufferstr + ((isComplete) ? String.valueOf((char) 0x02)
					: String.valueOf((char) 0x01));
		if (bufferstr != null)
			container.getComms().sendData(bufferstr);
		if (isComplete) {
			container.closeProgressDialog();
			uploadStream.close();
			return false;
		} else
			return true;
	}

	/**
	 * Begins the download of a file from the host. Determines if the download
	 * is to be saved or used as a spread sheet
	 * 
	 * @param String
	 *            data The data buffer to write to the file
	 * @param String
	 *            type The method with which the data is to be handled with
	 * @return boolean Returns true - if a download progressbar is required
	 *         otherwise false
	 */
	public synchronized boolean BeginDownload(String data, String type) {
		try {
			int blockSize = 0;
			if (type.equals("GenExcel")) {
				// For GenExcel, characters 3 to 12 hold a 10-digit total length and the data
				// starts at 13. Anything after a 0x1A in this first block is dropped.
				String len = data.substring(3, 13);
				blockSize = Integer.parseInt(len);
				data = data.substring(13);
				// For other types blockSize stays 0, so the first DownloadFile call always
				// completes the download.
				data = data.split(String.valueOf((char) 0x1A))[0];
			}

			this.downloadSize = blockSize;
			this.downloadStream = new ByteArrayOutputStream(blockSize);
			this.downloadCount = 0;
			this.downloadType = type;
			container.openProgressDialog("File Download...", true,
					100);
			return this.DownloadFile(data);
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "Could not Download File",
					"Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	/**
	 * Continues the file download operation from the host
	 * 
	 * @param String
	 *            data Continues the download from where it left off adding
	 *            this data
	 * @return boolean true - if another block is to be downloaded otherwise
	 *         return - false
	 */
	public synchronized boolean ContinueDownload(String data) {
		if (this.downloadStream == null)
			return false;
		try {
			return this.DownloadFile(data);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Method to download a file from the host Using the Enhanced Wyse Utilities
	 * protocol
	 * 
	 * @return boolean true - if another block is to be downloaded otherwise
	 *         return - false
	 */
	private synchronized boolean DownloadFile(String readData)
			throws IOException {
		this.downloadCount += readData.length();
		int perc = (int) ((this.downloadCount * 100L) / this.downloadSize);
		container.updateProgress(new ProgressEvent(container, "", perc));
		this.downloadStream.write(readData.getBytes("iso-8859-1"));
		// Completion is judged by character count. Any excess in the final block is logged but
		// still written to the file.
		if (this.downloadCount >= this.downloadSize) {
			if (this.downloadCount > this.downloadSize) {
				int remaining = this.downloadCount - this.downloadSize;
				String additionalData = readData.substring(readData.length()
						- remaining);
				System.out.println("Additional Excel Data - "
						+ additionalData);
			}
			this.downloadStream.close();

			FileOutputStream downloadFile = new FileOutputStream(
					AppConfig.createSessionFile("download", ".txt"));
			downloadFile.write(this.downloadStream.toByteArray());
			downloadFile.close();
			container.closeProgressDialog();
			if (this.downloadType.equals("GenExcel")) {
				// Spreadsheet generation runs on its own thread so this synchronized call returns
				// without waiting for it.
				new Thread(new Runnable() {
					public void run() {
						container.openProgressDialog(
								"Exporting to Spreadsheet...", true, 100);
						try {
							excelService.genExcel(
											downloadStream.toString("iso-8859-1"),
											container);
						} catch (Exception exc) {
							JOptionPane
									.showMessageDialog(null,
													exc.getMessage(), "Error",
													JOptionPane.ERROR_MESSAGE);
						}
						container.closeProgressDialog();
					}
				}).start();
			} else
				JOptionPane.showMessageDialog(null,
						"File Download Complete", "File Download",
						JOptionPane.ERROR_MESSAGE);
			return false;
		} else
			return true;
	}

	/**
	 * Method to display a web page
	 * 
	 */
	public static void webBrowse(String urlString) {
		try {
			if (!urlString.startsWith("http://") && !urlString.startsWith("https://"))
				urlString = "http://" + urlString;
			// Only spaces are escaped, so any other character that is not allowed in a URI makes
			// the URI constructor throw, which shows the error dialog.
			urlString = urlString.replaceAll(" ", "%20");

			URI url = new URI(urlString);
			Desktop.getDesktop().browse(url);
		} catch (Exception exc) {
			JOptionPane.showMessageDialog(null,
					"Unable to Display Web Document - " + exc.getMessage(),
					"Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Invoke a client services request
	 * 
	 * @param String
	 *            serviceData
	 */
	public void invokeService(String serviceData) throws Exception {
		// split up the received parms
		String[] serviceInfo = serviceData.split(String.valueOf((char) 0xFE));
		// first field is the service name
		IEmulationService service = null;
		try {
			if (serviceInfo[0].equals("FPOS_Serial"))
				service = new FPOS_Serial(this.container);
			if (serviceInfo[0].equals("NEXO_Serial"))
				service = new NEXO_Serial(this.container);
			if (serviceInfo[0].equals("OpenURL"))
				service = new OpenURL(this.container);
			if (service == null)
				throw new Exception("No Service Manager for the Service "
						+ serviceInfo[0] + " can be found");
			if (service != null) {
				service.sendData(serviceInfo[1]);
				service.waitData();
				String data = service.getData();
				if (data != null && !data.equals(""))
					container.getComms().sendData(
							 (char) 0x03 + data + (char) 0x02);
			}
		} catch (Exception exc) {
			container.getComms().sendData(exc.getMessage() + (char) 0x02);
		} finally {
			// The service is destroyed even when sending or waiting fails.
			if (service != null)
				service.destroy();
		}
	}

	/**
	 * Store file on the web/network to the server from the clients machine
	 * 
	 */
	public void webSave(String saveString) {
		// split the data into its relevant sections
		String[] parms = saveString.split(String.valueOf((char) 0xFD));
		// url to the remote folder-> permissions will determine whether files can
		// be written
		// to the folder
		final String remoteURL = parms[0];
		// source file name to upload to the remote folder
		final String remoteFile = parms[1];
		// allow filtering of source files
		String uploadFilter = null;
		// run the local copy of the application- string containing the url to
		// it.
		String deployURL = null;
		if (parms.length >= 3)
			uploadFilter = parms[2];
		if (parms.length >= 4)
			deployURL = parms[3];
		final String[] proxySettings = AppConfig.getProxyParms();
		final String fuploadFilter = uploadFilter;
		final String fdeployURL = deployURL;
		// The upload runs on a separate thread. On success the host gets "UrlSaveDone" with the
		// result; on failure only a local dialog is shown and the host gets no reply.
		new Thread(new Runnable() {
			public void run() {
				try {
					String result = Main.getUploadFile(remoteURL, remoteFile,
							fuploadFilter, fdeployURL, proxySettings,
							(Component) container.container);
					container.getComms().sendData(
							"UrlSaveDone" + (char) 0xFD + (char) 0xFD 
									+ result + (char) 0x02);
				} catch (Exception exc) {
					JOptionPane.showMessageDialog(null, exc.getMessage(),
							"Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		}).start();
	}
	
	/**
	 * Used to display images in the image viewer
	 * 
	 *
	 * @param String fileName
	 */
	public void displayImage(String fileName) {
		// multiple file names may be sent, delimited by 0xFD
		String[] files = fileName.split(String.valueOf((char) 0xFD));
		// each name is prefixed with the configured image path and given the .jpg extension
		try {
			// With no imagePath configured, the folder string begins with "null".
			String imageFolder = AppConfig.getProperty("imagePath",null) + System.getProperty("file.separator");
			for (int i = 0; i < files.length; i++) {
				String imagePath = imageFolder + files[i] +  ".jpg";
				// Every name must resolve inside the image folder before any image is shown; a
				// name that climbs out with ".." throws and stops the whole list.
				checkInsideFolder(imageFolder, imagePath);
				files[i] = imagePath;
			}
			container.showImageViewer(files);
		} catch (Exception exc) {
			JOptionPane.showMessageDialog(null, exc.getMessage(), "Error",JOptionPane.ERROR_MESSAGE);
		}
	}

	private static void checkInsideFolder(String folder, String path) throws IOException {
		String separator = System.getProperty("file.separator");
		String root = new File(folder).getCanonicalPath();
		// The trailing separator stops a sibling folder whose name begins with the same text from
		// passing the prefix test.
		if (!root.endsWith(separator))
			root = root + separator;
		if (!new File(path).getCanonicalPath().startsWith(root))
			throw new IOException("Image is outside the image folder - " + path);
	}

}
