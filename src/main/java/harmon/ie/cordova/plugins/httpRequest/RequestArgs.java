/*
 * Turns the JSON options sent from the JS side into a Request for the network provider. The
 * constructor does all the parsing once: it requires a url and fills defaults for method,
 * redirects, timeout and SSL validation. It also picks the response file and the body source, and
 * builds the header array with a default User-Agent first unless the caller supplied one. The
 * getters only return these fields, while the body is exposed either as a fresh stream or as an
 * HttpEntity.
 */
package harmon.ie.cordova.plugins.httpRequest;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Pair;

import com.harmon.ie.internal.http.HttpEntity;
import com.harmon.ie.internal.http.entity.BufferedHttpEntity;
import com.harmon.ie.internal.http.entity.ByteArrayEntity;
import com.harmon.ie.internal.http.entity.FileEntity;
import com.harmon.ie.internal.http.entity.InputStreamEntity;

import harmon.ie.HarmonieMain;
import harmon.ie.core.IOUtils;
import harmon.ie.core.Utils;
import harmon.ie.services.network.Request;
import harmon.ie.services.providers.HarmonieIOProvider;
import harmon.ie.services.providers.HarmonieServices;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestArgs implements Request
{
	static private String userAgentKey = "User-Agent";
	/**
	 * Built once for the class; if the package lookup fails it stays null, and the prepended
	 * User-Agent header then carries a null value.
	 */
	static private String defaultUserAgent;

	static
	{
		try{
			defaultUserAgent = String.format("harmon.ie %s, android sdk %d, Build.MANUFACTURER %s, Build.MODEL %s, Build.DEVICE %s, Build.DISPLAY %s, Build.PRODUCT %s",
					HarmonieMain.getMainContext().getPackageManager()
							.getPackageInfo(HarmonieMain.getMainContext().getPackageName(), 0).versionName,
					android.os.Build.VERSION.SDK_INT, android.os.Build.MANUFACTURER,
					android.os.Build.MODEL, android.os.Build.DEVICE,
					android.os.Build.DISPLAY, android.os.Build.PRODUCT);
		}
		catch (PackageManager.NameNotFoundException ex)
		{
			HarmonieServices.getLogger("native").error("User-Agent was not defined",ex);
		}
	}

	private Uri url;
	private String method;
	private String username;
	private String password;
	private File responseFile;
	private byte [] body;
	private File bodyFile;
	private boolean validateSSL;
	private boolean autoRedirect;
	private int timeoutMilliSec;
	private Pair<String,String>[] headers;

	@SuppressWarnings("unchecked")
	public RequestArgs(JSONObject jsonOptions) throws Exception
	{
		try
		{
			url = Uri.parse(jsonOptions.getString("url"));
		}
		catch (JSONException ex)
		{
			// Only a missing url fails here; Uri.parse accepts any string.
			throw new Exception("A request must have a url.", ex);
		}

		// E.g. "post" becomes "POST", and a missing method gives "GET".
		method = jsonOptions.optString("method", "GET").toUpperCase();

		username = jsonOptions.optString("user", null);
		password = jsonOptions.optString("password", null);

		if (jsonOptions.optBoolean("saveResponseToFile", false))
		{
			String filePath = jsonOptions.optString("targetPath", null);
			if (filePath == null)
			{
				// With split limit -1 a trailing slash yields an empty last element:
				// /docs/report.pdf gives report.pdf, while /docs/ gives an empty name that the
				// check below rejects.
				String[] elements = url.getPath().split("/", -1);
				String tempDirPath = IOUtils.getTemporaryDir().getAbsolutePath();
				// the path is already decoded: takes its last segment as the file name
				String fileName = elements[elements.length - 1];
				fileName = new File(fileName).getName();
				File tempDir = new File(tempDirPath);
				// Keeps the file directly inside the temp dir: a name such as ".." or an empty
				// name resolves to the dir or its parent, which lacks the separator-terminated
				// prefix, so it is rejected.
				if (!new File(tempDir, fileName).getCanonicalPath().startsWith(tempDir.getCanonicalPath() + File.separator))
				{
					throw new Exception("Invalid response file name: " + fileName);
				}
				// creates path to /tmp/folder/... equivalent
				filePath = tempDirPath + "/" + fileName;
			}
			responseFile = IOUtils.getFile(filePath);
		}

		String bodyFileStr = jsonOptions.optString("bodyFilePath", null);
		String bodyStr = jsonOptions.optString("body", null);
		// bodyFilePath wins over body when both are given; with neither, no body is sent.
		if (bodyFileStr != null)
		{
			bodyFile = IOUtils.getFile(bodyFileStr);
		}
		else if (bodyStr != null)
		{
			// Encodes with the platform default charset.
			body = bodyStr.getBytes();
		}
		else
		{
			body = null;
		}

		// validates SSL unless explicitly disabled
		validateSSL = Utils.isBoolOrIntTrue(jsonOptions.has("validateSSL") ? jsonOptions.get("validateSSL") : true);

		autoRedirect = jsonOptions.optBoolean("autoRedirect", true);
		// Defaults are to follow redirects and use a 3000 ms timeout.
		timeoutMilliSec = jsonOptions.optInt("timeoutMilliSec", 3000);

		// Without a headers key only the default User-Agent is sent; a headers value that is not
		// an array leaves headers null.
		JSONArray jsonHeaders = jsonOptions.has("headers") ? jsonOptions.optJSONArray("headers") : new JSONArray();
		if (jsonHeaders != null)
		{
			int length = jsonHeaders.length();
			Pair<String,String>[] pairs = new Pair[length];
			boolean isUserAgentSet = false;
			for(int i = 0 ; i < jsonHeaders.length() ; i++)
			{
				JSONObject jsonObject = jsonHeaders.getJSONObject(i);
				// Each entry needs a string name and value, else getString throws and construction
				// fails; User-Agent is matched case-insensitively.
				String headerName = jsonObject.getString("name");
				String headerValue = jsonObject.getString("value");
				pairs[i] = new Pair<String, String>(headerName,headerValue);
				if(headerName != null && headerName.equalsIgnoreCase(userAgentKey)){
					isUserAgentSet = true;
				}
			}

			if(isUserAgentSet)
			{
				headers = pairs;
			}
			else
			{
				// E.g. two caller headers without a User-Agent give three slots: User-Agent at
				// index 0 and the caller's headers at 1 and 2.
				headers = new Pair[length +1];
				headers[0] = new Pair<>(userAgentKey,defaultUserAgent);
				for (int i=0 ; i< pairs.length ; i++)
				{
					headers[i+1] = pairs[i];
				}
			}
		}
	}

	@Override
	public Uri getUrl()
	{
		return url;
	}

	@Override
	public String getMethod()
	{
		return method;
	}

	public String getUsername()
	{
		return username;
	}

	public String getPassword()
	{
		return password;
	}

	@Override
	public InputStream createBodyStream() throws FileNotFoundException
	{
		// The file is preferred, matching the constructor's precedence; each call opens a new
		// stream, and null means there is no body.
		if (bodyFile != null)
		{
			return IOUtils.getFileInputStream(bodyFile);
		}
		else if(body != null)
		{
			return new ByteArrayInputStream(body);
		}
		return null;
	}

	/**
	 * Returns constructed HttpEntity based on body file or body bytes
	 *
	 * @return HttpEntity
	 */
	public HttpEntity getHttpEntity() throws IOException
	{
		if (bodyFile != null)
		{
			// With HarmonieIOProvider the file is sent as a FileEntity; otherwise it is read
			// through IOUtils as a stream of unknown length (-1).
			if (HarmonieServices.getIOProvider() instanceof HarmonieIOProvider)
			{
				return new FileEntity(bodyFile, "/");
			}
			// other IO providers: buffers the file stream
			return new BufferedHttpEntity(new InputStreamEntity(IOUtils.getFileInputStream(bodyFile), -1));
		}
		else if(body != null)
		{
			return new ByteArrayEntity(body);
		}
		return null;
	}

	public File getResponseFile()
	{
		return responseFile;
	}

	public boolean isValidateSSL()
	{
		return validateSSL;
	}

	@Override
	public boolean isAutoRedirect()
	{
		return autoRedirect;
	}

	@Override
	public int getTimeoutMilliSec()
	{
		return timeoutMilliSec;
	}

	@Override
	public Pair<String, String>[] getHeaders()
	{
		return headers;
	}

	@Override
	public String toString()
	{
		StringBuilder headerTxtBuilder = new StringBuilder("Headers: {\n");
		if(headers != null)
		{
			for (int i = 0; i < headers.length; i++)
			{
				headerTxtBuilder.append( "\t" + headers[i].first + ": " + headers[i].second + "\n");
			}
		}
		headerTxtBuilder.append("}\n");

		// Used for debug logging; a null user prints <empty>, and the password is never included.
		return String.format("Http REQUEST %s %s \nuser: %s, validateSSL:%b, autoRedirect:%b, timeout:%d,\nbodyFile: %s\n%s",method,url,(username == null)?  "<empty>" : username,validateSSL,autoRedirect,timeoutMilliSec,(bodyFile != null)? bodyFile.getAbsoluteFile() : "<no body file>",headerTxtBuilder.toString(),(body != null)?new String(body) : "<empty body>");
	}
}
