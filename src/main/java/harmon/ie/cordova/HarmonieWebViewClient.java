/*
 * Customizes web view navigation and resource loading: tel: links open the phone dialer, and
 * http(s) requests whose host falls under a registered domain are fetched natively with stored
 * credentials and the default proxy instead of by the web view. Credentials live in a static map
 * keyed by the last two host labels; addCredential fills it and shouldInterceptRequest reads it.
 * Anything unmatched or failing falls back to the superclass behavior.
 */
package harmon.ie.cordova;

import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.harmon.ie.internal.http.HttpEntity;
import com.harmon.ie.internal.http.HttpResponse;
import com.harmon.ie.internal.http.StatusLine;
import com.harmon.ie.internal.http.client.methods.HttpGet;
import com.harmon.ie.internal.http.entity.ContentType;
import com.harmon.ie.internal.http.impl.client.DefaultHttpClient;

import harmon.ie.HarmonieMain;
import harmon.ie.core.httpCredentials.HttpCredentials;
import harmon.ie.core.proxy.ProxyUtils;
import harmon.ie.services.logger.Logger;
import harmon.ie.services.providers.HarmonieServices;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class HarmonieWebViewClient extends SystemWebViewClient {

    private static final Logger LOG = HarmonieServices.getLogger("network");
    /**
     * Shared by all instances; maps a main host such as example.com to a username/password pair,
     * and a later addCredential for the same main host replaces the earlier pair.
     */
    private static HashMap<String, Pair<String, String>> credentialMap = new HashMap<String, Pair<String, String>>();

    public static void addCredential(String host, String username, String password) {
        try {
            host = mainHostFromUrl(host);
            credentialMap.put(host, new Pair<>(username, password));
            LOG.debug("added credential " + host + " for username: " + username);
        } catch (Exception e) {
            LOG.warn("wasn't able to add credential for url: " + host);
        }
    }

    private static String mainHostFromUrl(String host) throws Exception {
        URL url = new URL(host);
        String[] parts = url.getHost().split("\\.");
        // Keeps the last two host labels, so mail.example.com gives example.com, while a
        // single-label host such as localhost is kept as is.
        if (parts.length > 1)
            host = parts[parts.length - 2] + "." + parts[parts.length - 1];
        else
            host = parts[0];
        return host;
    }

    public HarmonieWebViewClient(SystemWebViewEngine parentEngine) {
        super(parentEngine);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        LOG.debug("shouldOverrideUrlLoading " + url);

        try {
            if (url.startsWith("tel:")) {
                // Spaces are removed before parsing, so tel:+1 555 0100 becomes tel:+15550100.
                url = url.replaceAll(" ", "");
                LOG.debug("parsing " + url);
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                // Starting an activity from a context that is not an activity requires
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                HarmonieMain.getMainContext().startActivity(intent);
                return true;
            }

        } catch (Exception e) {
            //just log the error
            LOG.error("couldn't open " + url, e);
        }

        // Non-tel URLs, and tel URLs whose dialer launch threw, go to the default Cordova
        // handling.
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

        if ((url.startsWith("http"))) {
            Pair<String, String> credentials = null;

            /**
             * Match the host of the url against the stored main host names
             * (host + 1 suffix, e.g. google.com).
             */
            try {
                URL _url = new URL(url);
                String domain = _url.getHost();
                for (String key : credentialMap.keySet()) {
                    // Matches the main host itself or any subdomain of it: for key example.com,
                    // mail.example.com matches but notexample.com does not, because of the leading
                    // dot; the first matching key wins.
                    if (domain.equals(key) || domain.endsWith("." + key)) {
                        credentials = credentialMap.get(key);
                        String username = credentials.first;
                        String password = credentials.second;
                        LOG.debug("loading " + url + " with credentials.");
                        return getWithNTLM(url, username, password);
                    }
                }
            } catch (Exception e) {
                // A bad URL or a failed fetch is only logged, and the request falls through to the
                // web view's own loading without credentials.
                LOG.error("url recieved couldn't be loaded with credentials: " + url);
            }

            LOG.debug("loading " + url + " without credentials");


        }
        return super.shouldInterceptRequest(view, url);
    }

    private WebResourceResponse getWithNTLM(String url, String username, String password) throws Exception {
        WebResourceResponse response = null;


        // A new client per request, so each response owns its connection manager, which is shut
        // down when the content stream closes or when no entity arrives.
        final DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);

        HttpCredentials.setCredentials(httpclient, username, password);
        ProxyUtils.setDefaultHttpClientProxy(httpclient);

        HttpResponse httpResponse = httpclient.execute(httpGet);
        HttpEntity entity = httpResponse.getEntity();
        if (entity == null) {
            httpclient.getConnectionManager().shutdown();
            throw new Exception("no resourse recieved");
        }
        // the client's connections are released once the web view has read and closed the content
        InputStream content = new FilterInputStream(entity.getContent()) {
            @Override
            public void close() throws IOException {
                super.close();
                httpclient.getConnectionManager().shutdown();
            }
        };
        // A missing content type falls back to the library default, and a null charset is passed
        // to the web view as null.
        ContentType type = ContentType.getOrDefault(entity);
        response = new WebResourceResponse(type.getMimeType(), type.getCharset() == null ? null : type.getCharset().name(), content);
        StatusLine status = httpResponse.getStatusLine();
        // Copies the upstream status, so an error status such as 401 reaches the page rather than
        // being reported as success.
        response.setStatusCodeAndReasonPhrase(status.getStatusCode(), status.getReasonPhrase());

        return response;
    }
}
