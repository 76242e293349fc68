/*
 * Handles the web layer's app-launched call. It first prunes old files from the temporary
 * directory, then lets the app show and removes the splash screen. Last, it passes the launch
 * intent on as the file or URL to open.
 */
package harmon.ie.cordova.plugins;

import android.app.Activity;

import harmon.ie.HarmonieMain;
import harmon.ie.cordova.BaseCommand;
import harmon.ie.core.IOUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import org.json.JSONObject;

public class StartupCommand extends BaseCommand {
    @SuppressWarnings("unused")
    public void onActionAppLaunched(String callbackId, JSONObject args) throws Exception {
        try {
            clearTempFolder();
        } catch (Exception e) {
            getLog().warn("Failed to clear temp folder", e);
        }

        HarmonieMain.setAppCanShow();
        HarmonieMain.getMainContext().removeSplashScreen();
        HarmonieMain.setFileOrUrl(cordova.getActivity().getIntent());
    }

    private void clearTempFolder() throws IOException {
        Activity activity = cordova.getActivity();
        // The path of the file the launch intent opens is read before deletion so the filter can
        // spare it.
        final String fileToOpenPath = HarmonieMain.getOpenedFile(activity.getIntent());

        File tempDirectory = IOUtils.getTemporaryDir();
        final String tempDirPath = tempDirectory.getAbsolutePath();

        IOUtils.deleteRecurse(tempDirectory, new FileFilter() {
            @Override
            public boolean accept(File file) {
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, so a file modified 25 hours ago gives a
                // sum below the current time and the filter returns true for it.
                String filePath = file.getAbsolutePath();
                // Keep the temp dir itself, the file being opened and anything younger than a day
                return !(
                    filePath.equals(tempDirPath) ||
                        filePath.equals(fileToOpenPath) ||
                        file.lastModified() + 24 * 60 * 60 * 1000 >= System.currentTimeMillis()
                );
            }
        });
    }
}
