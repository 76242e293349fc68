/*
 * Routes the web view's JavaScript console output into the native JavaScript log, with a shortened
 * source path and the line number in front of each message.
 */
package harmon.ie.cordova;

import android.webkit.ConsoleMessage;

import harmon.ie.cordova.plugins.LoggerCommand;

import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class HarmonieChromeClient extends SystemWebChromeClient {

	@SuppressWarnings("deprecation")
	public HarmonieChromeClient(SystemWebViewEngine parentEngine) {
		super(parentEngine);
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage)
	{
		String sourceId = consoleMessage.sourceId();
		if (sourceId != null)
		{
			//local asset files
			sourceId = sourceId.replace("file:///android_asset/www/", "");
			//files debuged by JSHybugger
			sourceId = sourceId.replace("content://jsHybugger.org/", "");
		}
		
		String msg =  sourceId + "(" + consoleMessage.lineNumber() +"): " + consoleMessage.message();
		LoggerCommand.writeJsLog(consoleMessage.messageLevel(),msg);
		// Returning true marks the message as handled, so the default console handling is skipped.
		return true;
	}
}
