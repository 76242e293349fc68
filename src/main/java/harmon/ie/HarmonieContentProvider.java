/*
 * Builds content URIs whose path is a file's absolute path, and serves them read-only to other
 * apps. getContentUri makes the URI and openFile opens that same path. query reports the file's
 * name and size, and getType guesses the MIME type from the last segment. Each of insert, delete
 * and update throws.
 */
package harmon.ie;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import harmon.ie.core.IOUtils;
import harmon.ie.core.Utils;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lets other apps read the app's own files that are opened, shared or mailed.
 */
public class HarmonieContentProvider extends ContentProvider {

	public static final String AUTHORITY = "harmon.ie.files";

	public static Uri getContentUri(String path) throws FileNotFoundException {
		File file = IOUtils.getFile(path);
		if (!file.exists())
			throw new FileNotFoundException(file.getAbsolutePath());
		return new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getAbsolutePath()).build();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The mode argument is not read, so the descriptor is read-only whatever mode the caller
		// asks for.
		return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The projection, selection and order are not used: the cursor always holds one row with
		// the two OpenableColumns. For a file that does not exist, File.length() gives 0.
		File file = new File(uri.getPath());
		MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
		cursor.addRow(new Object[] { file.getName(), file.length() });
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		// Only the name counts here, so report.pdf gives the application/pdf that FilesTest
		// expects.
		return Utils.guessContentTypeFromName(uri.getLastPathSegment());
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("read only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read only");
	}
}
