package harmon.ie.cordova.plugins.httpRequest;

import harmon.ie.HarmonieMain;
import harmon.ie.R;
import harmon.ie.core.IOUtils;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Constructor will create response JSONObject with status and status text.
 * getResponse returns this object which can be found in JS side.
 */
class ResponseBuilder
{
	RequestArgs connArgs;
	JSONObject response;

	/**
	 * Constructor will create response JSONObject with status and status text.
	 * @param connArgs Request args; its response file is used for the body.
	 * @param statusCode Status code that is returned from server.
	 * @param statusText Status text that is returned from server.
	 * @throws JSONException
	 */
	public ResponseBuilder(RequestArgs connArgs, int statusCode, String statusText) throws JSONException
	{
		this.connArgs = connArgs;

		// create response object
		response = new JSONObject();
		response.put("status", statusCode);
		response.put("statusText", statusText);
	}

	/**
	 * saves response body stream to file or read as string and add response to JSONObject
	 *
	 * @param responseBodyStream Response body stream
	 * @throws Exception
	 */
	public void setResponseBody(InputStream responseBodyStream) throws Exception
	{
		File file = connArgs.getResponseFile();
		if (file != null)
		{
			try
			{
				IOUtils.ensurePathExists(file);
				IOUtils.writeToFile(responseBodyStream, file, true);
			}
			catch (Exception ex)
			{
				throw new Exception(HarmonieMain.getMainContext().getString(R.string.cannot_save_response_to_path_) + file.getAbsolutePath(), ex);
			}
			response.put("responseFilePath", file.getAbsolutePath());
		}
		else
		{
			response.put("responseText", IOUtils.readAsString(responseBodyStream));
		}
	}

	/**
	 * Creates JSONObject from headers and adds it to final result object.
	 *
	 * @param headerMap header values
	 */
	public void setHeaders(Map<String, List<String>> headerMap) throws JSONException
	{
		JSONObject headerObj = new JSONObject();
		for (Map.Entry<String, List<String>> entry : headerMap.entrySet())
		{
			String key = entry.getKey();
			if (key != null)
			{
				for (String value : entry.getValue())
				{
					// a repeated header keeps every value, joined as HTTP joins them
					headerObj.put(key, headerObj.has(key) ? headerObj.getString(key) + ", " + value : value);
				}
			}
		}
		response.put("headers", headerObj);
	}

	/**
	 * Returns JSONObject which is final result that will be returned to JS side.
	 */
	public JSONObject getResponse()
	{
		return response;
	}

}
