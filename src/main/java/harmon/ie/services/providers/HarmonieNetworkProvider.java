/*
 * Performs HTTP requests for the app on an internal HTTP client and shares cookies with the
 * WebView's cookie jar. send configures a client with the timeout, the SSL validation choice,
 * credentials and proxy. It then builds the method-specific request through createRequest, adds
 * the caller's headers and the WebView cookie, and executes it. Any Set-Cookie headers are stored
 * under the URL where redirects ended. CustomRedirectHandler records every redirect target so that
 * this final URL is known, and it can switch redirects off. The reply is wrapped as ResponseData,
 * with its headers converted to pairs.
 */
package harmon.ie.services.providers;

import android.util.Pair;
import android.webkit.CookieManager;

import com.harmon.ie.internal.http.Header;
import com.harmon.ie.internal.http.HttpEntity;
import com.harmon.ie.internal.http.HttpResponse;
import com.harmon.ie.internal.http.ProtocolException;
import com.harmon.ie.internal.http.client.methods.HttpEntityEnclosingRequestBase;
import com.harmon.ie.internal.http.client.methods.HttpGet;
import com.harmon.ie.internal.http.client.methods.HttpUriRequest;
import com.harmon.ie.internal.http.impl.client.DefaultHttpClient;
import com.harmon.ie.internal.http.impl.client.DefaultRedirectHandler;
import com.harmon.ie.internal.http.params.HttpConnectionParams;
import com.harmon.ie.internal.http.params.HttpParams;
import com.harmon.ie.internal.http.protocol.HttpContext;

import harmon.ie.cordova.plugins.httpRequest.RequestArgs;
import harmon.ie.cordova.plugins.httpRequest.ResponseData;
import harmon.ie.core.HttpClientFactory;
import harmon.ie.core.Utils;
import harmon.ie.core.httpCredentials.HttpCredentials;
import harmon.ie.core.proxy.ProxyUtils;
import harmon.ie.services.network.NetworkProvider;
import harmon.ie.services.network.Request;
import harmon.ie.services.network.Response;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

public class HarmonieNetworkProvider implements NetworkProvider {

	/**
	 * Copies each header's name and value into a Pair in the same order, keeping duplicates such
	 * as repeated Set-Cookie headers; an empty array gives an empty result.
	 */
	private static Pair<String, String>[] mapHeaders(Header[] headers) {
		@SuppressWarnings("unchecked")
		Pair<String, String>[] result = (Pair<String, String>[]) new Pair[headers.length];

		for (int i = 0; i < result.length; i++) {
			result[i] = new Pair<String, String>(headers[i].getName(), headers[i].getValue());
		}

		return result;
	}

	public Response send(Request request) throws Exception {
        // Only RequestArgs is accepted, because username, password, SSL validation and the entity
        // are not part of the Request interface; any other Request fails this cast with
        // ClassCastException.
        RequestArgs requestImpl = (RequestArgs) request;
        URL url = new URL(requestImpl.getUrl().toString());
		int timeout = requestImpl.getTimeoutMilliSec();
		DefaultHttpClient client = HttpClientFactory.createHttpClient(requestImpl.isValidateSSL());
        HttpParams params = client.getParams();
        // One timeout value bounds both connecting and each wait for data on the socket.
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        HttpConnectionParams.setSoTimeout(params, timeout);

        // Add redirector
        CustomRedirectHandler crh = new CustomRedirectHandler(requestImpl.isAutoRedirect(), url);
        // The handler is installed before execute so that every redirect target is recorded for
        // the cookie step below.
        client.setRedirectHandler(crh);

        HttpCredentials.setCredentials(client, requestImpl.getUsername(), requestImpl.getPassword());

        ProxyUtils.setDefaultHttpClientProxy(client);

        // create the http request and set headers
		HttpUriRequest clientRequest = createRequest(requestImpl.getMethod(), url, requestImpl.getHttpEntity());

        // Caller headers are added rather than replaced, so several headers with the same name are
        // all sent.
        if (requestImpl.getHeaders() != null) {
			for (Pair<String, String> header : requestImpl.getHeaders()) {
				clientRequest.addHeader(header.first, header.second);
			}
		}

        // get cookie from WebView's cookie jar
	    String cookie = CookieManager.getInstance().getCookie(url.toString());
	    // setHeader replaces any Cookie header the caller supplied, so the WebView's cookies take
	    // precedence; when the jar has none, the caller's Cookie header is kept.
	    if (cookie != null) {
	      clientRequest.setHeader("Cookie", cookie);
	    }

        // now lets make the request
	    HttpResponse response = client.execute(clientRequest);

        // Cookies are stored under the last URL reached: a request to host A that redirects to
        // host B stores B's Set-Cookie values under B. Without redirects, this is the request URL.
        setCookies(crh.getLastLocation(), response.getAllHeaders());

        // The body stream is not closed here and is passed on to the caller; it is null when the
        // response has no entity.
        InputStream inputStream = response.getEntity() == null ? null : response.getEntity().getContent();
		return new ResponseData(response.getStatusLine().getStatusCode(),
                response.getStatusLine().getReasonPhrase(),
                mapHeaders(response.getAllHeaders()),
                inputStream);
	}

	public HarmonieNetworkProvider() {

	}

	/**
	 * Each Set-Cookie header is passed separately to the shared CookieManager under the given URL;
	 * all other headers are ignored.
	 */
	private void setCookies(URL url, Header[] headers) {
		// lets now iterate through the headers, find cookies and set to our WebView's cookie jar
	    for (Header header : headers) {
	      if (header.getName().equalsIgnoreCase("Set-Cookie")) {
	        CookieManager cm = CookieManager.getInstance();
	        cm.setCookie(url.toString(), header.getValue());
	      }
	    }
	}

	/**
	 * PROPFIND and DELETE use the nested classes. Any other method maps to the client class whose
	 * name has Get replaced by the method, so post becomes HttpPost, and that class is
	 * instantiated reflectively with the URI.
	 */
	private HttpUriRequest createRequest(String method, URL url, HttpEntity httpEntity) throws Exception {
        URI uri = url.toURI();
		HttpUriRequest result = null;

        if (method.equalsIgnoreCase(HttpPropfind.METHOD_NAME)) {
        	result = new HttpPropfind(uri);
        } else {
            // Case is normalised first, so PATCH, patch and Patch all produce the same class name.
            String className = HttpGet.class.getName()
                    .replace("Get", method.substring(0, 1).toUpperCase() + method.substring(1).toLowerCase());

            // DELETE uses its own entity-enclosing class so that a body can be attached below.
            if(method.equalsIgnoreCase(HttpDeleteWithBody.METHOD_NAME)) {
                result = new HttpDeleteWithBody(uri);
            } else {
                result = (HttpUriRequest) Utils.createClassForName(className, new Object[]{uri});
            }
		}

        // A body requires the request class to extend HttpEntityEnclosingRequestBase; otherwise
        // this cast throws ClassCastException.
        if (httpEntity != null) {
			((HttpEntityEnclosingRequestBase) result).setEntity(httpEntity);
		}

    	return result;
	}

    /**
     * Tracks the chain of URLs that a request passes through, and can turn redirects off for a
     * single request.
     */
    public class CustomRedirectHandler extends DefaultRedirectHandler {
        /**
         * Starts with the original URL, and each redirect target is appended, so the list is never
         * empty.
         */
        private ArrayList<URI> locations = new ArrayList<URI>();
        private boolean shouldRedirect;

        public CustomRedirectHandler(boolean shouldRedirect, URL url) throws URISyntaxException {
            super();

            this.shouldRedirect = shouldRedirect;

            locations.add(url.toURI());
        }

        @Override
        public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
            // With redirects off, the 3xx response itself is returned to the caller.
            if (!shouldRedirect) {
                return false;
            }

            return super.isRedirectRequested(response, context);
        }

        /**
         * Throws when the Location header is missing, and escapes spaces in it as %20 before the
         * parent resolves it, because java.net.URI rejects raw spaces.
         */
        public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
            //get the location header to find out where to redirect to
            Header locationHeader = response.getFirstHeader("location");
            if (locationHeader == null) {
                // got a redirect response, but no location header
                throw new ProtocolException("Received redirect response " + response.getStatusLine() + " but no location header");
            }

            // Replace the spaces before trying to get the URI location
            response.setHeader("Location", locationHeader.getValue().replace(" ", "%20"));

            URI result = super.getLocationURI(response, context);
            // Records the resolved target so that getLastLocation can report it.
            locations.add(result);

            return result;
        }

        public URL getLastLocation() throws MalformedURLException {
            // Returns the original URL when no redirect occurred.
            return locations.get(locations.size() - 1).toURL();
        }
    }

    /**
     * A DELETE request that can carry an entity body.
     */
    public class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {
        public static final String METHOD_NAME = "DELETE";

        public HttpDeleteWithBody(final String uri) {
            super();
            // URI.create throws IllegalArgumentException for a malformed string.
            setURI(URI.create(uri));
        }

        public HttpDeleteWithBody(final URI uri) {
            super();
            setURI(uri);
        }

        public HttpDeleteWithBody() {
            super();
        }

        @Override
        public String getMethod() {
            return METHOD_NAME;
        }
    }

	/**
	 * WebDAV PROPFIND request that by default sends Depth 1, asking for the target and its
	 * immediate members.
	 */
	public class HttpPropfind extends HttpEntityEnclosingRequestBase {
		public static final String METHOD_NAME = "PROPFIND";

		public HttpPropfind(String uri) {
			this(URI.create(uri));
		}

		public HttpPropfind(URI uri) {
			super();

			setDepth("1");
			setURI(uri);
		}

		public void setDepth(String value) {
			// Replaces rather than adds the Depth header, so a caller can override the default of
			// 1.
			setHeader("Depth", value);
		}

		@Override
		public String getMethod() {
			return METHOD_NAME;
		}
	}
}
