/*
 * Static helpers for an Android app: applying and saving the UI language, reflective object
 * creation, content-type guessing, file copy/move/delete/read/write, and screen size and
 * orientation queries. Every string path goes through getFilePath, which hands it to
 * IOUtils.getFile. copyFile is the core of the file helpers: moveFile reuses it and then deletes
 * the source, and it does the byte transfer through copyAction. setLocale and the screen helpers
 * need an Android context, and the orientation helpers cast theirs to Activity.
 */
package harmon.ie.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

import harmon.ie.HarmonieMain;
import harmon.ie.services.logger.Logger;
import harmon.ie.services.providers.HarmonieServices;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.util.Locale;

public class Utils {
	
	/**
	 * One logger under the name "native", shared by the file helpers and getRawResource.
	 */
	private static final Logger NATIVE_LOG = HarmonieServices.getLogger("native");

	/**
	 * A null or empty lang falls back to the system configuration's language. The resources of the
	 * main context's base context are updated before the preference is written, and commit writes
	 * synchronously. HarmonieMain.getMainContext must already be available.
	 */
	public static void setLocale(String lang){
		String language = lang;
		if (language == null || language.isEmpty())
		{
			//Set to default language
			language = Resources.getSystem().getConfiguration().locale.getLanguage();
		}
		// The locale is built from a language code only, with no country or variant.
		Locale locale = new Locale(language);
		Configuration config = new Configuration();
		config.locale = locale;
		Context appContext = HarmonieMain.getMainContext().getBaseContext();
		Resources resources = appContext.getResources();
		resources.updateConfiguration(config, resources.getDisplayMetrics());
		// The requested value is stored as given, so an empty value keeps following the system language
		SharedPreferences.Editor settings = HarmonieMain.getMainContext().getSharedPreferences("general_settings", Context.MODE_PRIVATE).edit();
		settings.putString("language", lang);
		settings.commit();
	}



	/**
	 * A null args uses the no-argument constructor. Otherwise the constructor is matched on the
	 * exact runtime classes of the arguments, so an Integer argument matches only an Integer
	 * parameter, not int or Number. A null element in args fails at getClass.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object createClassForName(String className, Object[] args) throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException{
		Class myClass = Class.forName(className);
		if(args == null)
		    return myClass.newInstance();
		Class parameterTypes[] = new Class[args.length];
		for (int i = 0 ; i < parameterTypes.length ; i++)
		{
			parameterTypes[i] = args[i].getClass();
		}
		java.lang.reflect.Constructor constructor = myClass.getConstructor(parameterTypes);
		return constructor.newInstance(args);
	}
	
	/**
	 * The suffix checks run only when the JDK mapping gives null. They are case-insensitive, so
	 * "Mail.MSG" gives "application/vnd.ms-outlook". Any other unknown extension still returns
	 * null.
	 */
	public static String guessContentTypeFromName(String uri) {
	    String contentType = URLConnection.guessContentTypeFromName(uri);
	    if(contentType == null) {
	        String lowerUri = uri.toLowerCase();
	        if(lowerUri.endsWith(".msg"))
	            contentType = "application/vnd.ms-outlook";
	        else if(lowerUri.endsWith(".eml"))
	            contentType = "application/eml";
	    }
	    return contentType;
	}
	
	private static File getFilePath(String filePath)
	{
		return IOUtils.getFile(filePath);
	}
	
	public static long getSize(String filePath){
		return dirSize(getFilePath(filePath));
	}
	
	/**
	 * A missing path counts as 0 and a plain file as its length, and directories recurse. A folder
	 * holding 10- and 20-byte files plus a subfolder with a 5-byte file gives 35. Directory
	 * entries themselves add nothing.
	 */
	public static long dirSize(File dir) {

	    if (!dir.exists())
	        return 0;

	    long result = 0;
	    if (!dir.isDirectory()) {
	        return dir.length();
	    }

	    // Iterate all files and directories
	    File[] fileList = dir.listFiles();
	    for (File file : fileList) {
	        // Recursive call if its a directory
	        result += dirSize(file);
	    }
	    // Return the result
	    return result;
	}

	
	/**
	 * The destination name defaults to the source's own name. Returns the new absolute path, or
	 * null when the source is missing, the destination folder can't be created, or the copy
	 * throws.
	 */
	public static String copyFile(String sourceFilePath, String destPath, String destinationFileName) {
		NATIVE_LOG.debug("Copy file, from: " + sourceFilePath + ", to:" + destPath);
		File sourceFile = getFilePath(sourceFilePath);
		String sourcePath = sourceFile.getName();
		String destinationFile = sourcePath;
		if(destinationFileName != null)
			destinationFile = destinationFileName;
			
		if (!sourceFile.exists()) {
			NATIVE_LOG.error("Copy file: source file does not exist: " + sourceFile.getAbsolutePath());
			return null;
		}
		NATIVE_LOG.debug("Copy file: source file exists");
		File destinationFilePath = getFilePath(destPath);
		// mkdirs runs only when the folder is absent, and its failure stops the copy before any
		// file is opened.
		if(!destinationFilePath.exists() && !destinationFilePath.mkdirs()) {
			NATIVE_LOG.error("Copy file: failed creating destination folder " + destinationFilePath.getAbsolutePath());
			return null;
		}
		destinationFilePath = new File(destinationFilePath.getAbsoluteFile(), destinationFile);
		
		String destinationFileAbsolutePath = destinationFilePath.getAbsolutePath();
		NATIVE_LOG.debug("Copy file, destPath: " + destinationFileAbsolutePath);
		try {
			copyAction(sourceFile, destinationFilePath);
			NATIVE_LOG.debug("Copy file: performing copy to path: " + destinationFileAbsolutePath);
			return destinationFilePath.getAbsolutePath();
		} catch (Exception e) {
			NATIVE_LOG.error("Copy file: failed to copy file to path:" + destinationFileAbsolutePath);
			return null;
		}
	}
	
	/**
	 * The source is deleted only after copyFile returns a path. The delete result is ignored, so a
	 * path can be returned while the source still exists.
	 */
	public static String moveFile(String sourceFilePath, String destPath, String destinationFile) 
	{
		String result = copyFile(sourceFilePath, destPath, destinationFile);
		if (result != null)
			getFilePath(sourceFilePath).delete();
		return result;
	}

	public static String copyFile(String sourceFilePath, String destPath) 
	{
		return copyFile(sourceFilePath, destPath, null);
	}
	

	/**
	 * If opening the output stream fails, the already opened input stream is closed before the
	 * exception is rethrown. The finally block closes both streams and both channels.
	 */
	public static void copyAction(File sourcePath, File destinationPath)throws FileNotFoundException, IOException {
		FileInputStream sourceStream = IOUtils.getFileInputStream(sourcePath);
		FileOutputStream destinationStream;
		try {
			destinationStream = IOUtils.getFileOutputStream(destinationPath);
		} catch (FileNotFoundException e) {
			sourceStream.close();
			throw e;
		}
		FileChannel source = sourceStream.getChannel();
		FileChannel destination = destinationStream.getChannel();
		try {
			// One transferTo call from position 0 covers source.size() bytes, and the count it
			// returns is not checked.
			source.transferTo(0, source.size(), destination);
		} finally {
			sourceStream.close();
			destinationStream.close();
			source.close();
			destination.close();
		}
	}
	
	public static boolean isExists(String fileName){
		return getFilePath(fileName).exists();
	}
	
	public static String readFile(String fileName) {
		return readFile(fileName, 0);
	}

	/**
	 * Deletion is depth-first and stops at the first child that fails, returning false with
	 * earlier children already gone. A path that does not exist returns true.
	 */
	public static boolean removeFile(String fileName) {
		File file = getFilePath(fileName);
		if(file.isDirectory()) {
			File[] children = file.listFiles();
			for(File childFile: children) {
				if(!removeFile(childFile.getAbsolutePath())) 
					return false;
			}
		}
		return file.exists() ? file.delete() : true;
	}

	/**
	 * Parent folders are created first, and the mkdirs result is ignored. An IOException while
	 * writing gives false rather than propagating.
	 */
	public static boolean writeFile(String fileName, String content) {
		File file = getFilePath(fileName);
		file.getParentFile().mkdirs();
		try {
			IOUtils.writeAsString(content, file);
			return true;
		}catch(IOException e) {
			return false;
		}
	}

	/**
	 * A Boolean is returned as is. An Integer is true only when it is exactly 1, so 2 gives false.
	 * Any other type, including null, throws.
	 */
	public static boolean isBoolOrIntTrue(Object value) throws Exception
	{
		if (value instanceof Boolean)
			return (Boolean)value;
		else if (value instanceof Integer)
			return (Integer) value == 1;
		else
			throw new Exception("Not and integer or boolean");
	}

	/**
	 * HTML unescaping runs before URL decoding, so a percent sequence that appears only after
	 * unescaping is also decoded as UTF-8.
	 */
	public static String decodeUrlAndHtmlEscapes(String value) throws UnsupportedEncodingException
	{
		return URLDecoder.decode(HTMLEncoder.unescapeHTML(value), "UTF-8");
	}

	/**
	 * Landscape needs both a diagonal over 9 inches and more than 750 height pixels. The Activity
	 * cast happens only when the size test passes.
	 */
	public static boolean isLandscapeAllowed(Context application) 
	{
		double screenSizeInches = GetScreenSize(application);
		if (screenSizeInches > 9)
		{
			DisplayMetrics metrics = new DisplayMetrics ();
			((Activity)application).getWindowManager().getDefaultDisplay().getMetrics(metrics);
			if (metrics.heightPixels > 750)
			{
				return true;
			}
		}
		return false;	
	}

	/**
	 * Diagonal in inches: dividing pixels by density × 160 gives inches per side. For 1600×2560
	 * pixels at density 2.0, the sides are 5 and 8 inches, giving sqrt(89) ≈ 9.43.
	 */
	public static double GetScreenSize(Context context)
	{
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return Math.sqrt(Math.pow((double)dm.widthPixels / (dm.density * DisplayMetrics.DENSITY_DEFAULT), 2) + Math.pow((double)dm.heightPixels / (dm.density * DisplayMetrics.DENSITY_DEFAULT), 2));
	}

	/**
	 * The natural orientation is inferred from the current rotation and pixel sizes, and the
	 * rotation is then mapped to an ActivityInfo constant. For example, rotation 90 with width
	 * 1280 and height 800 means a portrait-natural device, so the result is LANDSCAPE. Square
	 * screens take the landscape-natural branch.
	 */
	public static int getScreenOrientation(Context application) 
	{

		Display display = ((Activity)application).getWindowManager().getDefaultDisplay();          
		int rotation = display.getRotation();
		DisplayMetrics metrics = new DisplayMetrics ();
		((Activity)application).getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int width = metrics.widthPixels;
		int height = metrics.heightPixels;

		// if the device's natural orientation is portrait:
		if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width || (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height) 
		{
			switch(rotation) 
			{ 
			case Surface.ROTATION_0: 
				return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; 
			case Surface.ROTATION_90: 
				return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;                    
			case Surface.ROTATION_180: 
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;                    
			case Surface.ROTATION_270: 
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE; 
			default:
				return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;             
			} 
		}                    
		// if the device's natural orientation is landscape or if the device
		// is square:
		else 
		{ 
			switch(rotation)
			{ 
			case Surface.ROTATION_0: 
				return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;                    
			case Surface.ROTATION_90: 
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;                    
			case Surface.ROTATION_180: 
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;                    
			case Surface.ROTATION_270: 
				return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; 
			default:
				return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;     
			} 
		} 
	}
	
	/**
	 * Returns null when the resource id is unknown or reading fails. The stream is closed once it
	 * has been opened, whatever the read outcome.
	 */
	public static String getRawResource(Context context, int resource) {
		InputStream is = null;
		try {
			is = context.getResources().openRawResource(resource);
		}catch(Resources.NotFoundException e) {
			NATIVE_LOG.warn("Resource not found");
			return null;
		}
		try {
			return IOUtils.readAsString(is);
		}catch (IOException e) {
			NATIVE_LOG.error("Resource read failed", e);
		}finally {
			try {
				is.close();
			} catch(IOException e) {/*ignore*/}
		}
		return null;
	}

	/**
	 * Any read error gives null. maxLength is passed straight to IOUtils, and the one-argument
	 * overload uses 0.
	 */
	public static String readFile(String fileName, long maxLength) {
		try {
			return IOUtils.readAsString(getFilePath(fileName), maxLength);
		} catch (IOException e) {
			return null;
		}
	}


	
}
