package harmon.ie.cordova;

import harmon.ie.core.ContextManager;
import harmon.ie.services.logger.Logger;
import harmon.ie.services.providers.HarmonieServices;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseCommand extends CordovaPlugin {

	private static final Logger NATIVE_LOG = HarmonieServices.getLogger("native");

	private ContextManager callbacks = new ContextManager();

	protected String getString(int id) {
		return cordova.getActivity().getResources().getString(id);
	}

	protected Logger getLog() {
		return NATIVE_LOG;
	}

	protected Integer push(String callbackId) {
		return callbacks.push(callbackId);
	}

	protected String pop(int id) {
		return (String) callbacks.pop(id);
	}

	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		// need to execute on worker thread as we use get/set for mapping callback-id->obj
		// if we execute on main thread we would have a deadlock as a handler in the main thread
		// of this storage (harmonie-app) might want to call to a webview  API which can happen async
		cordova.getThreadPool().execute(new Runnable() {

			@Override
			public void run() {
				PluginResult result = execPlugin(action, args, callbackContext.getCallbackId());
				callbackContext.sendPluginResult(result);
			}
		});
		// we always return true, meaning that the command was accepted.
		// any errors during execute will be conveyed with PluginResult
		return true;
	}

	/**
	 * convert a command to java call.
	 * The action's first letter is capitalized and prefixed with 'onAction', for example 'close' becomes 'onActionClose'.
	 * For multi word action we will use camal case. for example 'onActionInitiateSession'
	 * To validate the method exists and is command the following is checked:
	 *  - method name starts with 'onAction'
	 *  - method's first parameter is 'String' (which denotes the callback id)
	 *  - method's second parameter is JSONObject (which are the action parameters)
	 *  
	 * Note: if method returns anything but PluginResult we will convert to JSON appropriately.
	 * Note: if method threw an exception we will convert the exception message to JSON message
	 * 
	 * @param  action the java method name, will be invoked as 'onAction' + action
	 * @param args the arguments passed to command
	 * @param callbackId the cordova callback id
	 * @return the result to set for the callback
	 */
	public final PluginResult execPlugin(String action, JSONArray args, String callbackId)
	{

		if(!action.equals("log"))
			getLog().debug("execute: " + action + ",  args: " + args + ", callbackId: " + callbackId);
		PluginResult result;
		try {
			String methodName = String.format("onAction%s%s",
					// convert action into camel casing by capitalizing its first letter
					action.substring(0, 1).toUpperCase(),
					action.substring(1));
			Method method = getClass().getMethod(methodName, String.class, JSONObject.class);

			if (method == null) {
				return new PluginResult(PluginResult.Status.INVALID_ACTION);
			} else {
				Object x = args.get(0);
				JSONObject jsonargs = null;
				if ( x instanceof JSONObject)
				    jsonargs = (JSONObject)x;
				else {
				    jsonargs = new JSONObject();
				    jsonargs.put("raw", x.toString());
				}

				result = buildPluginResultFromMethodResult(method.invoke(this, callbackId, jsonargs));
			}

		} catch (Throwable  e) {
			Throwable ex = e;
			if (e instanceof InvocationTargetException) {
				// if the exception was thrown by the java method then we look
				// at the inner target exception instead of the wrapper
				ex = ((InvocationTargetException) e).getTargetException();
			}
			getLog().error("Failed to excuete " + action + " with args " + args, ex);
			// convert the exception to json result
			try {
				JSONObject jsonError = new JSONObject();
				jsonError.put("message", ex.getMessage());
				result = new PluginResult(PluginResult.Status.ERROR, jsonError);
			} catch (JSONException e1) {
				getLog().error("Failed to set error message for " + action, e1);
				result = new PluginResult(PluginResult.Status.ERROR);
			}
		}
		getLog().debug(result.getJSONString());
		return result;
	}

	/**
	 * A simple interface that support asynchronic execution with the return value as the JSON result
	 * 
	 * NOTE: unlike the underlying API we throw Exception so the execute method has full freedom 
	 *       to mix sync and async code without changing signature
	 */
	public interface AsyncCommnad {
		/**
		 * Execute a command with the given cordova data and return the result.  result can be either
		 * JSON object or any other JSON type (Array, Boolean, String) or a PluginResult.
		 * 
		 * @param callbackId the cordova callback id
		 * @param parameters JSON payload for the command
		 * @return JSON result for callback.  can be simple type or PluginResult
		 * @throws Exception failure or exception occurred
		 */
		Object execute(String callbackId, JSONObject parameters) throws Exception;
	}
	
	/**
	 * This is a helper method to execute a command on the UI thread. it will send the returned
	 * result as a callback response.
	 * 
	 * NOTE: Don't Use this method (simple) for progress result or result that does not return at once.  
	 * 
	 * @param callbackId the cordova callback id
	 * @param parameters JSON payload for the command
	 * @param command the command to execute
	 * @return a delayed result that keeps the callback until the command finishes
	 */
	protected PluginResult executeOnUIThread(final String callbackId, final JSONObject parameters, final AsyncCommnad command) {

		Runnable runnable = new Runnable() {
			@Override
			public void run() {

				CallbackContext ctx = new CallbackContext(callbackId, webView);
				try {
					Object result  = command.execute(callbackId, parameters);
					ctx.sendPluginResult(buildPluginResultFromMethodResult(result));
				}
				catch(Exception e) {
					getLog().error("Failed to excuete AsyncCommnad with args " + parameters, e);
					ctx.error(e.getMessage());
				}
			}
		};
		cordova.getActivity().runOnUiThread(runnable);
		return createDelayedResult();
	}

	/**
	 * Convert a result to PluginResult.  Used to make it easy to implement a method that returns
	 * result directly without going through the plugin implementation
	 * 
	 * @param result the result as returned by a java implementation
	 * @return a PluginResult object that is derived from the result object
	 */
	protected PluginResult buildPluginResultFromMethodResult(Object result) {
		PluginResult cmdResult;
		if ( result == null)
			cmdResult =  new PluginResult(PluginResult.Status.OK, "");
		else if (result instanceof PluginResult) {
			cmdResult = (PluginResult) result;
		} else if (result instanceof JSONObject) {
			cmdResult = new PluginResult(PluginResult.Status.OK, (JSONObject) result);
		} else if (result instanceof JSONArray) {
			cmdResult = new PluginResult(PluginResult.Status.OK, (JSONArray) result);
		} else if (result instanceof Boolean) {
			cmdResult = new PluginResult(PluginResult.Status.OK, (boolean) result);
		} else {
			cmdResult = new PluginResult(PluginResult.Status.OK, result.toString());
		}
		return cmdResult;
	}

	protected PluginResult createDelayedResult() {
		PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
		result.setKeepCallback(true);
		return result;
	}

	protected PluginResult createProgressResult(JSONObject progress) {
		PluginResult result = new PluginResult(PluginResult.Status.OK, progress);
		result.setKeepCallback(true);
		return result;
	}
}
