/*
 * Streams a multipart/form-data body to an output stream. A caller creates a boundary, sends
 * getContentType of it as the request's Content-Type, and wraps the connection's output in a
 * MultiPartPost with the same boundary. It then writes fields and files in any order and finally
 * calls close, which adds the closing boundary line and closes the stream.
 */
package NORDEREX;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import utils.DownloadEvent;

/**
 * Writes a multipart/form-data request body: text fields and files, each part behind the boundary.
 */
public class MultiPartPost {

	private static final String NEWLINE = "\r\n";
	private static final String PREFIX = "--";

	private OutputStream out;
	private String boundary;

	public MultiPartPost(OutputStream out, String boundary) {
		this.out = out;
		this.boundary = boundary;
	}

	public static String createBoundary() {
		// Twenty dashes followed by the current time in milliseconds as hex; two bodies started in
		// the same millisecond get the same boundary.
		return "--------------------" + Long.toString(System.currentTimeMillis(), 16);
	}

	public static String getContentType(String boundary) {
		return "multipart/form-data; boundary=" + boundary;
	}

	public static HttpURLConnection createConnection(URL url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("POST");
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setDefaultUseCaches(false);
		return conn;
	}

	private void write(String text) throws IOException {
		// Headers and values are encoded as UTF-8, whatever the platform charset is.
		out.write(text.getBytes("UTF-8"));
	}

	public void writeField(String name, String value) throws IOException {
		write(PREFIX + boundary + NEWLINE);
		write("Content-Disposition: form-data; name=\"" + name + "\"" + NEWLINE + NEWLINE);
		write(value + NEWLINE);
	}

	/**
	 * Writes a file part; with fireProgress the bytes written go to Main's download listeners.
	 */
	public void writeFile(String name, String mimeType, File file, boolean fireProgress)
			throws IOException {
		if (mimeType == null)
			mimeType = "application/octet-stream";
		write(PREFIX + boundary + NEWLINE);
		write("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName()
				+ "\"" + NEWLINE);
		write("Content-Type: " + mimeType + NEWLINE + NEWLINE);
		int total = (int) file.length();
		int written = 0;
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8 * 1024];
			int length;
			// Fires one progress event per buffer read. When reads fill the buffer, a 20 000-byte
			// file gives events at 8192, 16 384 and 20 000 bytes written, each with a total of 20
			// 000.
			while ((length = in.read(buffer)) > -1) {
				out.write(buffer, 0, length);
				written += length;
				if (fireProgress)
					Main.fireDownloadEvent(new DownloadEvent(DownloadEvent.RUNNING, total, written,
							file.getName(), null));
			}
		} finally {
			in.close();
		}
		// This CRLF ends the file data, so the next boundary line starts on a line of its own.
		write(NEWLINE);
	}

	public void close() throws IOException {
		write(PREFIX + boundary + PREFIX + NEWLINE);
		out.flush();
		out.close();
	}
}
