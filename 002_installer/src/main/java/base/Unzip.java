/*
 * Reads a zip archive entry by entry and writes each one below the destination folder, creating
 * folders for directory entries.
 */
package base;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Extracts a zip file into a folder, keeping the folders of its entries.
 */
public class Unzip {

	public static void unzipFile(String zipPath, String destination) throws IOException {
		File root = new File(destination);
		ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath));
		try {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File file = new File(root, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Parents are made first because an archive may hold a file without an entry for
				// its folder.
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				try {
					// ZipInputStream reports end of stream at the end of the current entry, so the
					// copy stops there.
					IOUtils.copy(zip, out);
				} finally {
					out.close();
				}
			}
		} finally {
			zip.close();
		}
	}
}
