/*
 * Supplies file input and output streams, with append control for output, plus a root path. Either
 * stream call may throw FileNotFoundException.
 */
package harmon.ie.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public interface IOProvider {
    FileInputStream getFileInputStream(File f) throws FileNotFoundException;
    FileOutputStream getFileOutputStream(File f, boolean append) throws FileNotFoundException;
    String getRoot();
}
