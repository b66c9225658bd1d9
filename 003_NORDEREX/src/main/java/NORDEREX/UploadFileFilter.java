/*
 * Accepts folders, so the chooser can still browse into them, and files whose names end in a dot
 * plus one of the extensions, ignoring case.
 */
package NORDEREX;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for one or several file extensions, with a description.
 */
public class UploadFileFilter extends FileFilter {

	private String[] extensions;
	private String description;

	public UploadFileFilter(String extension, String description) {
		this(new String[] { extension }, description);
	}

	public UploadFileFilter(String[] extensions, String description) {
		this.extensions = extensions;
		this.description = description;
	}

	public boolean accept(File file) {
		if (file.isDirectory())
			return true;
		String name = file.getName().toLowerCase();
		for (int i = 0; i < extensions.length; i++) {
			// Extensions are given without the dot: "txt" matches "Report.TXT".
			if (name.endsWith("." + extensions[i].toLowerCase()))
				return true;
		}
		return false;
	}

	public String getDescription() {
		return description;
	}
}
