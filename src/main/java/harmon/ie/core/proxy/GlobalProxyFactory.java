/*
 * Holds one process-wide proxy configuration in static fields and turns it into a ProxyWithCreds
 * on demand. setProxySettings must run before createProxy, which picks where host and port come
 * from by the stored type.
 */
package harmon.ie.core.proxy;

import android.util.Pair;

public class GlobalProxyFactory {
    static String type;
    static String username;
    static String password;
    static String host;
    static String port;

    public static void setProxySettings(String type, String username, String password, String host, String port) {
        GlobalProxyFactory.type = type;
        GlobalProxyFactory.username = username;
        GlobalProxyFactory.password = password;
        GlobalProxyFactory.host = host;
        GlobalProxyFactory.port = port;
    }

    public static ProxyWithCreds createProxy() throws Exception {

        // type is compared case-sensitively. For "system" the host and port come from JVM
        // properties, but the stored credentials are still used.
        if (type.equals("system")) {
        // Get the system proxy
            Pair<String, String> proxy = ProxyUtils.getSystemProxySettings();

            return new ProxyWithCreds(proxy.first, proxy.second, username, password);
        }

        else if (type.equals("manual")) {
            return new ProxyWithCreds(host, port, username, password);
        }
        else {// any other type: no proxy
            return new ProxyWithCreds();
        }
    }
}
