/*
 * Default DBProvider that opens SQLite databases directly through the Android platform.
 */
package harmon.ie.services.providers;

import android.database.sqlite.SQLiteDatabase;

import harmon.ie.services.DBProvider;

import java.io.File;

public class HarmonieDBProvider implements DBProvider {

	@Override
	public SQLiteDatabase openOrCreateDatabase(File file) {
		// Creates the file when it is absent; the null cursor factory selects the default cursors.
		return SQLiteDatabase.openOrCreateDatabase(file, null);
	}

}
