/*
 * Overrides the Cordova splash screen plugin so that pausing does nothing.
 */
package harmon.ie.cordova.plugins;

import org.apache.cordova.splashscreen.SplashScreen;

public class SplashScreenCommand extends SplashScreen {
    @Override
    public void onPause(boolean multitasking) {
    }
}
