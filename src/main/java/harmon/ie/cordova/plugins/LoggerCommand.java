/*
 * Routes log messages from JavaScript to the "js" logger at a matching level, whether they come
 * through onActionLog or as WebView console messages. It also lets the JavaScript side switch
 * debug logging on or off for the "js", "network" and "native" loggers.
 */
package harmon.ie.cordova.plugins;

import android.webkit.ConsoleMessage.MessageLevel;

import harmon.ie.cordova.BaseCommand;
import harmon.ie.core.Utils;
import harmon.ie.services.logger.Logger;
import harmon.ie.services.providers.HarmonieServices;

import org.json.JSONObject;

public class LoggerCommand extends BaseCommand {
  private static final Logger NATIVE_LOG = HarmonieServices.getLogger("native");
  private static final Logger JS_LOG = HarmonieServices.getLogger("js");
  
  static final int ERROR_LEVEL = 3;
  static final int WARNING_LEVEL = 4;
  static final int INFO_LEVEL = 6;
  static final int DEBUG_LEVEL = 7;
  
  public void onActionLog(String callbackId, JSONObject data) throws Exception {
    // A missing level defaults to debug. "message" is required, since getString throws if it is
    // absent.
    int level = data.optInt("level", DEBUG_LEVEL);
    writeJsLog(level, data.getString("message"));
  }
  
  public static void writeJsLog(MessageLevel level, String message) {
    writeJsLog(consoleLevelToInt(level), message);
  }
  
  public static void writeJsLog(int level, String message) {
    switch (level) {
    case INFO_LEVEL:
      JS_LOG.info(message);
      break;
    case DEBUG_LEVEL:
      JS_LOG.debug(message);
      break;
    case WARNING_LEVEL:
      JS_LOG.warn(message);
      break;
    case ERROR_LEVEL:
      JS_LOG.error(message);
      break;
    // An unrecognised number such as 5 lands here. The message is still logged to "js" at info,
    // and a warning is also written to the native log.
    default:
      // Log level was not recognized. Show it as info.
      NATIVE_LOG.warn("Unknown Log Level " + level + "! Showing as info:" + message);
      JS_LOG.info(message);
    }
  }
  
  private static int consoleLevelToInt(MessageLevel level) {
    switch (level) {
      case ERROR:
        return ERROR_LEVEL;
        
      case WARNING:
        return WARNING_LEVEL;
        
      case LOG:
        return INFO_LEVEL;
        
      case DEBUG:
        return DEBUG_LEVEL;
        
      // TIP and LOG messages, along with any other unmatched console level, are logged as info.
      case TIP:
      default:
        return INFO_LEVEL;
    }
  }

  /**
   * Turn on/off debug logging for various loggers
   * 
   * @param callbackId the cordova callback id
   * @param data The parameters for the command
   */
  public void onActionSetLoggingLevels(String callbackId, JSONObject data) throws Exception {
    // All three keys must be present, because get throws a JSONException for a missing key.
    boolean ui = Utils.isBoolOrIntTrue(data.get("ui"));
    boolean network = Utils.isBoolOrIntTrue(data.get("network"));
    boolean general = Utils.isBoolOrIntTrue(data.get("general"));
    
    // The "ui" flag controls the "js" logger, and the "general" flag controls the "native" logger.
    setLogLevel("js", ui);
    setLogLevel("network", network);
    setLogLevel("native", general);
  }
  
  private void setLogLevel(String logName, boolean enabled) {
    NATIVE_LOG.info("Set level \"{0}\" log to {1}", new Object[]{logName, Boolean.valueOf(enabled)});
    // Disabling a logger resets it to info, not off, so info and higher messages are still
    // written.
    Logger.Level level = enabled ? Logger.Level.DEBUG_LEVEL : Logger.Level.INFO_LEVEL;
    HarmonieServices.getLogger(logName).setLevel(level);
  }
}
