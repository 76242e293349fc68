/*
 * Default IOProvider built on plain file streams, rooted in the app's private files directory.
 */
package harmon.ie.services.providers;

import harmon.ie.HarmonieMain;
import harmon.ie.services.IOProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class HarmonieIOProvider implements IOProvider {
	public String getRoot() {
		// Dereferences HarmonieMain's context, so that context must already be set; the result is
		// an absolute path.
		return HarmonieMain.getContext().getFilesDir().getAbsolutePath();
	}

	public FileInputStream getFileInputStream(File file) throws FileNotFoundException {
		return new FileInputStream(file);
	}

	public FileOutputStream getFileOutputStream(File file, boolean append) throws FileNotFoundException {
		// With append true, writes go after the existing content; with false, the file is
		// truncated first.
		return new FileOutputStream(file, append);
	}
}
