/*
 * Value object for a proxy endpoint and its credentials. Missing values are normalized as they are
 * set: a null or empty host becomes AuthScope.ANY_HOST, and a missing port becomes -1.
 */
package harmon.ie.core.proxy;

import com.harmon.ie.internal.http.auth.AuthScope;

import org.json.JSONObject;

public class ProxyWithCreds {
    private String host;
    private int port;
    private String username;
    private String password;

    public ProxyWithCreds(String host, int port, String username, String password) {
        setHost(host);
        setPort(port);
        setUsername(username);
        setPassword(password);
    }

    public ProxyWithCreds(String host, String port, String username, String password) {
        setHost(host);
        setPort(port);
        setUsername(username);
        setPassword(password);
    }

    /**
     * A null port literal selects the String-port constructor, so this yields host ANY_HOST, port
     * -1 and null credentials.
     */
    public ProxyWithCreds() { this(null, null, null, null); }

    /**
     * optString gives an empty string for absent keys. An object without "port" therefore gets
     * port -1, and one without "username" gets an empty username.
     */
    public ProxyWithCreds(JSONObject obj) {
        this(obj.optString("host"),
                obj.optString("port"),
                obj.optString("username"),
                obj.optString("password"));
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        if (host == null || host.isEmpty()) host = AuthScope.ANY_HOST;
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        if (port <=0) port = -1;
        this.port = port;
    }

    /**
     * Zero or negative numbers are kept as parsed here. Non-numeric text makes Integer.parseInt
     * throw NumberFormatException.
     */
    public void setPort(String port) {
        this.port = ((port == null || port.isEmpty()) ? -1 : Integer.parseInt(port));
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
