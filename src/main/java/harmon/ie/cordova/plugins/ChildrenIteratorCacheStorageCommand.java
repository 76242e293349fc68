package harmon.ie.cordova.plugins;

import harmon.ie.cordova.BaseCommand;
import harmon.ie.core.IOUtils;
import harmon.ie.services.logger.Logger;
import harmon.ie.services.providers.HarmonieServices;

import java.io.File;
import java.io.IOException;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is inefficient implementation that assumes the data being stored is not too big in terms of kbytes.
 *
 * <pre>
 * This implementation uses files in app-private directory.
 *
 *         baseDir + File.sepapartor + key =&gt; key is name the storage is called.
 *                 + File.sepapartor + '' + pageIndex =&gt; each page indicated using its index
 *
 * </pre>
 *
 */
public class ChildrenIteratorCacheStorageCommand extends BaseCommand {

    private static final Logger NETWORK_LOG = HarmonieServices.getLogger("network");
    private File cacheDir = null;

    @Override
    protected Logger getLog() {
        return NETWORK_LOG;
    }


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        cacheDir = IOUtils.getFile("cache");
        try {
            IOUtils.deleteRecurse(cacheDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        cacheDir.mkdirs();
    }


    /**
     * Given key index to read data from.
     *
     * @param callbackId the cordova callback id
     * @param args   {key:name, page : page-index &gt;=1 }
     * @return data - the stored data as UTF-8
     * @throws Exception data missing or read failure
     */
    public String onActionReadPage(String callbackId, JSONObject args)
            throws Exception {
        File keyDir = getKeyDir(args);
        int index = args.getInt("page");
        File f = IOUtils.getFile(keyDir, "" + index);
        return IOUtils.readAsString(f);
    }

    /**
     * Given key indexof page to read data from. if key directoryt does not exist
     * create it
     *
     * @param callbackId the cordova callback id
     * @param args   platform style optimized structure,
     *               {key:name, page : page-index, data: UTF-8 STRING}
     * @throws Exception write failure
     */
    public void onActionWritePage(String callbackId, JSONObject args)
            throws Exception {
        File keyDir = getKeyDir(args);
        int index = args.getInt("page");
        if (!keyDir.exists()) {
            if (index == 1)
                keyDir.mkdirs();
            else
                throw new Exception("chache dir " + keyDir.getAbsolutePath()
                        + " missing and index is " + index);
        }
        File f = IOUtils.getFile(keyDir, "" + index);
        IOUtils.writeAsString(args.getString("data"), IOUtils.getFileOutputStream(f), true);
    }

    /**
     * Prepare the cache to be written to. if no cache exists the functionality
     * is same as init... if cache exists we will delete and start new if
     * 'reset' flag is true OR cache.lastModified() is earlier than expirationUnixEpocTime
     * 
     * Note: expired also means it was never written to... so startup is unique
     * case of expired...
     * 
     * @param callbackId the cordova callback id
     * @param args platform optimized JSON: {key:name, reset, expirationUnixEpocTime}
     * @return data platform style optimized {totalPageCount}
     * @throws Exception read failure
     */
    public JSONObject onActionInit(String callbackId, JSONObject args)
            throws Exception {
        JSONObject result;
        File keyDir = getKeyDir(args);
        File[] files = null;

        // initialize by fetching status...
        if (keyDir.exists()) {
            files = keyDir.listFiles();
            long expirationTime = args.optLong("expirationUnixEpocTime", -1);
            long lastModified = keyDir.lastModified();
            // expired OR reset requested => init new
            if (args.optBoolean("reset", false) || lastModified < expirationTime) {
                IOUtils.deleteRecurse(keyDir);
                files = null;
            }
        }
        result = new JSONObject();
        result.put("totalPageCount", files != null ? files.length : 0);

        return result;
    }

    /**
     * Get file that represents the key this command is working on.
     *
     * @param args options JSON with key value
     * @return file pointer (might not exist if no data stored)
     * @throws JSONException key is missing from options or does not name an entry inside the cache
     */
    private File getKeyDir(JSONObject args) throws JSONException {
        // get the key the user is interested in
        String key = args.getString("key");
        File keyDir = IOUtils.getFile(cacheDir, key);
        if (!isInsideCacheDir(keyDir))
            throw new JSONException("key " + key + " does not name an entry inside the cache directory");
        return keyDir;
    }

    /**
     * Check that the given file resolves to a location below the cache directory.
     *
     * @param file the file to check
     * @return true if the canonical location of file is inside cacheDir
     */
    private boolean isInsideCacheDir(File file) {
        try {
            String basePath = cacheDir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
