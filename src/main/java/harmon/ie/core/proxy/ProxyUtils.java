/*
 * Applies the proxy configuration from GlobalProxyFactory to two kinds of client. An HTTP client
 * gets its default-proxy route parameter and credentials set, or cleared. A WebView is reached
 * through hidden framework fields with reflection, and proxy properties are pushed into the web
 * engine's Java bridge. Each entry point builds a fresh ProxyWithCreds, so a later
 * setProxySettings call takes effect on the next apply. getSystemProxySettings reads the JVM
 * properties used by the "system" mode.
 */
package harmon.ie.core.proxy;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Pair;
import android.webkit.WebView;

import com.harmon.ie.internal.http.HttpHost;
import com.harmon.ie.internal.http.auth.AuthScope;
import com.harmon.ie.internal.http.impl.client.DefaultHttpClient;

import harmon.ie.core.httpCredentials.HttpCredentials;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ProxyUtils {    
    public static Pair<String, String> getSystemProxySettings() {
        String host = System.getProperty("http.proxyHost");
        String port = System.getProperty("http.proxyPort");
        
        // HTTPS properties are used only when no HTTP host is set, and host and port always come
        // from the same scheme. So with http.proxyHost=p1 and only https.proxyPort=8443 set, the
        // result is (p1, null).
        if (host == null || host.isEmpty()){
            host = System.getProperty("https.proxyHost");
            port = System.getProperty("https.proxyPort");
        }
        
        return new Pair<String, String>(host, port);
    }
    
    public static void setDefaultHttpClientProxy(DefaultHttpClient httpClient) throws Exception
    {
        ProxyWithCreds proxy = GlobalProxyFactory.createProxy();
        
        String host = proxy.getHost();
        int port = proxy.getPort();
        String username = proxy.getUsername();
        String password = proxy.getPassword();

        // An empty host means no proxy, so any route parameters left from an earlier call are
        // cleared and the client connects directly.
        if (host == null || host.isEmpty()) {
            setNoProxy(httpClient);
            return;
        }

        // The credentials are scoped to this proxy's host and port, so they apply only to that
        // endpoint.
        httpClient.getParams().setParameter("http.route.default-proxy", new HttpHost(host, port));

        if (!username.isEmpty())
        {
            HttpCredentials.setCredentials(httpClient, username, password, new AuthScope(host, port));
        }
    }

    private static void setNoProxy(DefaultHttpClient defaultHttpClient)
    {
        // All three route parameters are removed so that no route set earlier overrides the direct
        // connection.
        defaultHttpClient.getParams().removeParameter("http.route.default-proxy");
        defaultHttpClient.getParams().removeParameter("http.route.forced-route");
        defaultHttpClient.getParams().removeParameter("http.route.local-address");
    }
    
    @SuppressLint("NewApi")
	public static void setWebViewProxy(WebView webview) throws Exception {
        ProxyWithCreds proxy = GlobalProxyFactory.createProxy();
        // Only host and port reach the WebView. The credentials are not passed on, and the
        // exclusion list is null.
        setWebViewProxy(webview, proxy.getHost(), proxy.getPort(), null);
    }

    @SuppressLint("NewApi")
    private static void setWebViewProxy(WebView webview, String host, int port, String excludeList) throws Exception {
        // On 4.1 and later the WebView is first unwrapped to its WebViewClassic, which holds the
        // core. On 4.0 the core field sits on WebView itself. Both branches then walk from core to
        // browser frame to Java bridge and call updateProxy with a ProxyProperties(host, port,
        // excludeList). Below 4.0 neither branch runs and nothing changes.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
            // 4.1+
            Class webViewClassicClass = Class.forName("android.webkit.WebViewClassic");
            Method webViewClassicFromWebViewMethod = webViewClassicClass.getDeclaredMethod("fromWebView", Class.forName("android.webkit.WebView"));
            Object webViewClassic = webViewClassicFromWebViewMethod.invoke(null, webview);

            Field webViewCoreField = webViewClassicClass.getDeclaredField("mWebViewCore");
            
            Object mWebViewCore = getFieldValueSafely(webViewClassic, webViewCoreField);

            Field browserFrameField = Class.forName("android.webkit.WebViewCore").getDeclaredField("mBrowserFrame");
            
            Object mBrowserFrame = getFieldValueSafely(mWebViewCore, browserFrameField);
            Field sJavaBridgeField = Class.forName("android.webkit.BrowserFrame").getDeclaredField("sJavaBridge");
            
            Object sJavaBridge = getFieldValueSafely(mBrowserFrame, sJavaBridgeField);
            Constructor<?> proxyPropertiesCtor = Class.forName("android.net.ProxyProperties").getConstructor(String.class, int.class, String.class);

            Method updateProxyInstanceMethod = Class.forName("android.webkit.JWebCoreJavaBridge").getDeclaredMethod("updateProxy", Class.forName("android.net.ProxyProperties"));
            updateProxyInstanceMethod.invoke(sJavaBridge, proxyPropertiesCtor.newInstance(host, port, excludeList));

        } 
        else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // 4.0
            Field webViewCoreField = Class.forName("android.webkit.WebView").getDeclaredField("mWebViewCore");

            Object mWebViewCore = getFieldValueSafely(webview, webViewCoreField);

            Field browserFrameField = Class.forName("android.webkit.WebViewCore").getDeclaredField("mBrowserFrame");

            Object mBrowserFrame = getFieldValueSafely(mWebViewCore, browserFrameField);

            Field sJavaBridgeField = Class.forName("android.webkit.BrowserFrame").getDeclaredField("sJavaBridge");

            Object sJavaBridge = getFieldValueSafely(mBrowserFrame, sJavaBridgeField);

            Constructor<?> proxyPropertiesCtor = Class.forName("android.net.ProxyProperties").getConstructor(String.class, int.class, String.class);

            Method updateProxyInstanceMethod = Class.forName("android.webkit.JWebCoreJavaBridge").getDeclaredMethod("updateProxy", Class.forName("android.net.ProxyProperties"));
            updateProxyInstanceMethod.invoke(sJavaBridge, proxyPropertiesCtor.newInstance(host, port, excludeList));

        } 
    }
    
    /**
     * Reads a private field by enabling access for that one read, then restores the earlier
     * accessibility flag. If get throws, the restoring line is not reached.
     */
    private static Object getFieldValueSafely(Object instance, Field field) throws Exception{
        boolean oldAccessibleValue = field.isAccessible();
        field.setAccessible(true);

        Object result = field.get(instance);
        field.setAccessible(oldAccessibleValue);

        return result;
    }
}
