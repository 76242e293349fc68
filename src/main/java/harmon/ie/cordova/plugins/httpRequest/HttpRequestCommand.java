/*
 * Sends a parsed request through the shared network provider and turns its Response into the JSON
 * object handed back to the JS side. sendRequest logs the request and copies the status, reason
 * phrase and headers into a ResponseBuilder. It then attaches the body when one exists and logs
 * the result. An unverified SSL peer or an unknown host is caught and reported as status 0 with a
 * localized message; any other exception leaves the method.
 */
package harmon.ie.cordova.plugins.httpRequest;

import android.util.Pair;

import harmon.ie.R;
import harmon.ie.services.logger.Logger;
import harmon.ie.services.network.Response;
import harmon.ie.services.providers.HarmonieServices;

import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONObject;

public class HttpRequestCommand extends BaseHttpRequestCommand
{
	private static final Logger NETWORK_LOG = HarmonieServices.getLogger("network");

	@Override
	protected JSONObject sendRequest(RequestArgs args) throws Exception
	{
		JSONObject result;
		try
		{
			NETWORK_LOG.debug(args.toString());

			// RequestArgs implements Request interface
			Response res = HarmonieServices.getNetworkProvider().send(args);

			// Add response
			ResponseBuilder respBuilder = new ResponseBuilder(args, res.getStatusCode(), res.getReasonPhrase());
			respBuilder.setHeaders(mapHeaders(res.getHeaders()));
			InputStream content = res.getContent();
			// With no content stream the result carries neither responseText nor responseFilePath.
			if(content != null)
			{
				respBuilder.setResponseBody(content);

			}
			result = respBuilder.getResponse();

			NETWORK_LOG.debug(result.toString());
		}
		catch(SSLPeerUnverifiedException sslEx)
		{
			result = new ResponseBuilder(args, 0, getString(R.string.ssl_certificate_validation_error)).getResponse();
			getLog().debug("status code 0 "+sslEx.getMessage());
		}
		catch(UnknownHostException e)
		{
			result = new ResponseBuilder(args, 0, getString(R.string.the_operation_couldn_t_be_completed_a_connection_failure_occurred_error_0_)).getResponse();
			getLog().debug("status code 0 "+e.getMessage());
		}
		return result;
	}

	/**
	 * Groups repeated names into one list and keeps the order of their values, e.g.
	 * (Set-Cookie,a),(Set-Cookie,b),(Date,x) gives {Set-Cookie=[a,b], Date=[x]}; names are matched
	 * case-sensitively.
	 */
	private Map<String,List<String>> mapHeaders(Pair<String,String>[] headers) {
		Map<String,List<String>> result = new HashMap<>();

		for (Pair<String, String> header: headers) {
			String headerName = header.first;

			if (result.containsKey(headerName)) {
				result.get(headerName).add(header.second);
			} else {
				List<String> list = new ArrayList<>();
				list.add(header.second);

				result.put(headerName, list);
			}
		}

		return result;
	}
}
