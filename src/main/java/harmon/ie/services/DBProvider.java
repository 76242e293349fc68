/*
 * Opens or creates a database for the given file and returns an untyped handle.
 */
package harmon.ie.services;

import java.io.File;

public interface DBProvider {
    Object openOrCreateDatabase(File f);
}
