/*
 * Resolves app file paths against a root directory and wraps file and stream input/output.
 * Relative paths go under getRoot, which is the IO provider's root or else the app files
 * directory. getDir creates folders such as temp, logs, uploads and DB beneath it on demand. File
 * streams here are opened through the IO provider, and the read, write and copy helpers close
 * streams according to their flags. saveFileFromIntent and saveFileFromUri copy shared content
 * into the temp folder and return its absolute path.
 */
package harmon.ie.core;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import harmon.ie.HarmonieMain;
import harmon.ie.services.providers.HarmonieServices;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {

	private static final String dbSuffix = ".db";
	
	public static File getFile(String path) {
		boolean isFull = path.startsWith(HarmonieMain.getContext().getApplicationInfo().dataDir);
		
		if(path.startsWith("file://")){
			path=path.substring(5);
			isFull = true;
		}
		
		return getFile(isFull ? null: getRoot(), path);
	}
	
	public static File getRoot() {
		String s = HarmonieServices.getIOProvider().getRoot();
		return s != null ? new File(s) : HarmonieMain.getMainContext().getFilesDir();
	}
	
	public static File getDatabasePath(String name) {
		if(name==null){
			return null;
		}
		
		// The legacy location is looked up with the name as given, before the suffix is added. For
		// example, name cache is found as cache in the platform database folder and moved to
		// DB/cache.db under the root. The copy runs before the delete.
		File oldDb = HarmonieMain.getMainContext().getDatabasePath(name);
		if(!name.endsWith(dbSuffix)){
			name=name+dbSuffix;
		}
	
		File newDirectory = getDir("DB");
		File newDb = getFile(newDirectory, name);
		
		if(oldDb.exists()){
			//copy db to new location and remove old
			Utils.copyFile(oldDb.getAbsolutePath(), newDirectory.getAbsolutePath(), newDb.getName());
			oldDb.delete();
		}
		
		return newDb;
	}
	
	public static File getLogsPath() {
		return getDir("logs");
	}

	public static File getFile(File parent, String name) {
		// A null parent makes new File(null, name) behave like new File(name), which is how
		// getFile(String) keeps full paths unchanged.
		return new File(parent, name);
	}
	
	public static File getUploadsDir() {
		return getDir("uploads");
	}
	
	public static File getTemporaryDir() {
		return getDir("temp");
	}
	
	public static String getExtension(File file) {
		if(file==null){
			return null;
		}
		String path = file.getName();
		// Only the last dot of the name counts: archive.tar.gz gives gz, .profile gives profile,
		// and README gives an empty string.
		int dot = path.lastIndexOf(".");
		return dot < 0 ? "" : path.substring(dot+1);
	}
	
	public static File getDir(String dirName) {
		File dir = getFile(dirName);
		if(!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
	
	public static FileInputStream getFileInputStream(File inputFile) throws FileNotFoundException {
		return HarmonieServices.getIOProvider().getFileInputStream(inputFile);
	}
	
	public static FileOutputStream getFileOutputStream(File file) throws FileNotFoundException {
		return getFileOutputStream(file,false);
	}
	
	public static FileOutputStream getFileOutputStream(File file, boolean append) throws FileNotFoundException {
		return HarmonieServices.getIOProvider().getFileOutputStream(file, append);
	}
	
	public static FileOutputStream getFileOutputStream(String path, boolean append) throws FileNotFoundException {
		return HarmonieServices.getIOProvider().getFileOutputStream(getFile(path), append);
	}
	
	public static byte[] readAsBinary(File file) throws IOException {
		InputStream is = getFileInputStream(file);
		return readAsBinary(is, true);
	}
	
	public static String readAsString(File file) throws IOException{
		return readAsString(file, 0);
	}
	
	public static String readAsString(File file, long maxLength) throws IOException{
		FileInputStream is = getFileInputStream(file);
		
		long length = file.length();
		// A positive maxLength keeps only the tail: a 10,000-byte file read with maxLength 4,096
		// skips the first 5,904 bytes. Zero or a negative value reads everything.
		if(maxLength > 0 && length > maxLength){
			is.skip(length - maxLength);
		}

		return readAsString(is);
	}
	
	public static String readAsString(InputStream is) throws IOException {
		return readAsString(is,true);
	}
	
	public static String readAsString(InputStream is, boolean closeIs) throws IOException {
		return read(is,closeIs).toString("UTF-8");
	}
	
	//read stream content as a byte[] 
	public static byte[] readAsBinary(InputStream is, boolean closeIs) throws IOException{
		return read(is,closeIs).toByteArray();
	}
	
	private static ByteArrayOutputStream read(InputStream is, boolean closeIs) throws IOException{
		// copyStreams is told to close the ByteArrayOutputStream, which leaves its contents
		// intact, so toByteArray and toString still work afterwards. The input is closed only when
		// closeIs is true, even if the copy throws.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			copyStreams(is, os, true);
		} finally {
			if(closeIs){
				is.close();
			}
		}
		
		return os;
	}
	
	public static void copyStreams(InputStream is, OutputStream os, boolean closeOs) throws IOException{
		// Copies in 1 KB reads and flushes once more than 1 MB has passed since the last flush.
		// With full reads, the counter is 1,049,600 after the 1,025th chunk, which exceeds
		// 1,048,576. The final -1 read is added but ends the loop, and the input stream is never
		// closed here.
		final int largeFileSizeLimit = 1024 * 1024;
		byte[] tmp = new byte[1024];
		
		BufferedInputStream bis = new BufferedInputStream(is); 
		BufferedOutputStream bos = new BufferedOutputStream(os);

    	int count = bis.read(tmp);
    	int sizeReadSinceLastFlush = count;
    	while(count != -1) {
    		bos.write(tmp, 0, count);
    		
    		if(sizeReadSinceLastFlush > largeFileSizeLimit) {
    			bos.flush();
    			sizeReadSinceLastFlush = 0;
    		}
    		count = bis.read(tmp);
    		sizeReadSinceLastFlush += count;
    	}
    	bos.flush();
    	if(closeOs) {
    		// Closing the buffered wrapper closes os as well.
    		bos.close();
    	}
	}
	
	//write bytes to stream
	public static void write(byte[] data, OutputStream os, boolean closeOs) throws IOException{
    	os.write(data);
    	os.flush();
    	
    	if(closeOs) {
    		os.close();
    	}
	}

	public static void write(byte[] data, File file) throws IOException {
		write(data,getFileOutputStream(file),true);
	}
	
	//write string to stream
	public static void writeAsBinary(String data, OutputStream os, boolean closeOs) throws IOException{
    	DataOutputStream dataOutputStream = new DataOutputStream(os);
    	// writeBytes keeps only the low byte of each char: é (U+00E9) becomes the single byte
    	// 0xE9. writeAsString writes UTF-8 instead, so é becomes C3 A9 there.
    	dataOutputStream.writeBytes(data);
    	dataOutputStream.flush();
    	
    	if(closeOs) {
    		dataOutputStream.close();
    	}
	}

	//write string to file
	public static void writeAsString(String data, File file) throws IOException {
		writeAsString(data,getFileOutputStream(file),true);
	}

	public static void writeAsString(String data, FileOutputStream fos, boolean closeOs) throws IOException {
	    fos.write(data.getBytes("UTF-8"));
	    fos.flush();
	    if(closeOs) {
	    	fos.close();
	    }
	}
	
	//write stream to file
    public static void writeToFile(InputStream is, File file, Boolean closeStreams) throws IOException {
        // copyStreams always closes the output file; the input is closed only when closeStreams is
        // true.
        copyStreams(is,getFileOutputStream(file),true);
        if (closeStreams)
        	is.close();
    }
    
    private static Uri getIntentUri(Intent intent) throws Exception {
		String action = intent.getAction();
		// SEND intents carry the file in EXTRA_STREAM and VIEW intents in their data; any other
		// action throws UnsupportedOperationException.
		if(Intent.ACTION_SEND.equals(action)) {
			return intent.getParcelableExtra(Intent.EXTRA_STREAM);
		}
		if(Intent.ACTION_VIEW.equals(action)) {
			return intent.getData();
		}
		throw new UnsupportedOperationException("Action is not supported "+action);
    }

    private static FileInfo getContentFileInfo(Uri uri, ContentResolver cr) {
    	int fileDataColumnIdx;
    	String[] projection = { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME };
    	Cursor cursor;

		try {
    		cursor = cr.query(uri, projection, null, null, null);
    		// A null cursor yields a FileInfo with neither path nor name, so getDecodedName later
    		// returns an empty string.
    		if (cursor == null) {
    			return new FileInfo(null, null);
    		}
    		cursor.moveToFirst();
        	fileDataColumnIdx = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
		} catch(UnsupportedOperationException e) {
			// When the data column is not supported, query the display name only
    		projection = new String[] { OpenableColumns.DISPLAY_NAME };
    		cursor = cr.query(uri, projection, null, null,null);
    		cursor.moveToFirst();
        	fileDataColumnIdx = -1;
		}
    	
    	// MediaColumns.DISPLAY_NAME and OpenableColumns.DISPLAY_NAME are both _display_name, so
    	// this lookup works with either projection.
    	int fileNameColumnIdx = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
    	
    	// This might return a local path. If this is not a local path, path will be null.
    	String path = fileDataColumnIdx < 0 ? null : cursor.getString(fileDataColumnIdx);
    	String name = fileNameColumnIdx >= 0 ? cursor.getString(fileNameColumnIdx) : null;
    	cursor.close();

    	return new FileInfo(path, name);
    }
    
	public static String saveFileFromUri(Uri uri, ContentResolver cr) throws Exception {
		FileInfo info;
		
		if(uri.getScheme().equals("file")) {
			info = new FileInfo(uri.getPath());
		} else {
			info = getContentFileInfo(uri, cr);
		}

		String path = info.getPath();
		InputStream is;
		// A file is opened directly through the IO provider only for a non-content URI with a
		// known path that does not start with content. Every other case reads through the content
		// resolver.
		if (path == null || path.startsWith("content") || uri.getScheme().equals("content")) {
			is = cr.openInputStream(uri);
		} else {
			File inputFile = getFile(null, path);
			is = getFileInputStream(inputFile);
		}
		
		try {
			// Keeps only the last segment of the name and replaces % with _. For example, display
			// name reports/Q1%20plan.pdf becomes temp/Q1_20plan.pdf. An existing file with that
			// name is overwritten, since the stream opens without append.
			File dstFile = getFile(getTemporaryDir(), new File(info.getDecodedName()).getName());
			ensurePathExists(dstFile);
			OutputStream os = getFileOutputStream(dstFile);
			copyStreams(is, os, true);
			return dstFile.getAbsolutePath();
		} finally {
			// The source stream is closed even when the copy fails.
			is.close();
		}
	}
	
	public static String saveFileFromIntent(Intent intent, ContentResolver cr) throws Exception {
		Uri uri = getIntentUri(intent);
		return saveFileFromUri(uri, cr);
	}
	  
	private static class FileInfo {
		private String _name;
		private String _path;
		
		public FileInfo(String path) {
			_name = getFile(path).getName();
			_path = path;
		}
		
		public FileInfo(String path, String name) {
			_name = name;
			_path = path;
		}
		
		public String getDecodedName() {
			// Falls back to the path when no display name was found, and to an empty string when
			// both are null.
			String name = _name != null ? _name : _path;
			return name == null ? "" : name.replace('%', '_');
		}
		
		public String getPath() {
			return _path;
		}
	}

	public static void ensurePathExists(File path) {
		File directory = path.getParentFile();

		if (!directory.exists()){
			directory.mkdirs();
		}
	}
	
	private static final FileFilter TRUE_FOR_ALL_FILTER = new FileFilter() {
		@Override 
		public boolean accept(File file) { return true; }
	};
	
	/*
	 * If filter returns true, file or directory will be deleted.
	 */
	public static void deleteRecurse(File f, FileFilter filter) throws IOException {
		// A missing file returns quietly. Deletion is depth-first, so a directory's children go
		// before the directory itself.
		if(!f.exists()) {
            return;
		}

		if (f.isDirectory()) {
			for(File child : f.listFiles()){
				deleteRecurse(child, filter);
			}
		}
		
		if (filter.accept(f)) {
	        // A failed delete throws only when the entry has no children. A directory kept
	        // non-empty because the filter spared some children is left in place without error.
	        if (!f.delete()) {
			    String[] children = f.list();
			    if(children == null || children.length == 0) {
				throw new FileNotFoundException("Failed to delete file: " + f);
			    }
			}
		}
	}
	
	public static  void deleteRecurse(File f) throws IOException {
		deleteRecurse(f, TRUE_FOR_ALL_FILTER);
	}
	
	public static File getTemporaryLocation(String subfolderName) {
		// Returns a path inside temp without creating the subfolder; only temp itself is created.
		return new File(getTemporaryLocation(), subfolderName);
	}

	public static File getTemporaryLocation() {
		return getDir("temp");
	}
}
