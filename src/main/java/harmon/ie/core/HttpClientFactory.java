/*
 * Builds HTTP/1.1 clients that share pooled connections. createHttpClient asks
 * getClientConnectionManager for the manager matching isSSL, which builds it on first use through
 * createClientConnectionManager. It then wraps that manager with per-client UTF-8 parameters. At
 * most two managers exist, one per flag value. Each registers plain sockets for http on port 80
 * and a flag-dependent socket factory for https on port 443. Clients built with the same flag
 * therefore share one thread-safe connection pool.
 */
package harmon.ie.core;

import com.harmon.ie.internal.http.HttpVersion;
import com.harmon.ie.internal.http.conn.ClientConnectionManager;
import com.harmon.ie.internal.http.conn.scheme.PlainSocketFactory;
import com.harmon.ie.internal.http.conn.scheme.Scheme;
import com.harmon.ie.internal.http.conn.scheme.SchemeRegistry;
import com.harmon.ie.internal.http.conn.scheme.SocketFactory;
import com.harmon.ie.internal.http.conn.ssl.SSLSocketFactory;
import com.harmon.ie.internal.http.impl.client.DefaultHttpClient;
import com.harmon.ie.internal.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import com.harmon.ie.internal.http.params.BasicHttpParams;
import com.harmon.ie.internal.http.params.HttpProtocolParams;

import harmon.ie.cordova.plugins.httpRequest.TlsSniSocketFactory;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HttpClientFactory {
	private static ClientConnectionManager sslEnabledConnectionManager;
	private static ClientConnectionManager sslDisabledConnectionManager;
	
	/**
	 * The class-level lock makes the null check and the creation one step, so concurrent first
	 * calls with the same flag cannot build two managers. Once built, a manager stays cached for
	 * the life of the class.
	 */
	private static synchronized ClientConnectionManager getClientConnectionManager(boolean isSSL) throws Exception{
		if (isSSL) {
			if(sslEnabledConnectionManager==null){
				sslEnabledConnectionManager = createClientConnectionManager(true);	
			}
			return sslEnabledConnectionManager;
		} else {
			if(sslDisabledConnectionManager==null){
				sslDisabledConnectionManager = createClientConnectionManager(false);
			}
			return sslDisabledConnectionManager;
		}
	}
	
	private static ClientConnectionManager createClientConnectionManager(boolean isSSL) throws Exception{
			SchemeRegistry schemeRegistry = new SchemeRegistry(); 
			SocketFactory sslSocketFactory = null;
			if(isSSL){
				sslSocketFactory = new TlsSniSocketFactory();
			} else {
				KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
				// load(null, null) initializes an empty keystore; a KeyStore must be loaded before
				// use, or its methods throw KeyStoreException.
				trustStore.load(null, null);
				sslSocketFactory = new MySSLSocketFactory(trustStore);
			}
			
			schemeRegistry.register(new Scheme("http", PlainSocketFactory .getSocketFactory(), 80)); 
			schemeRegistry.register(new Scheme("https", sslSocketFactory, 443)); 
			
			// The manager gets its own empty parameters; protocol version and charset are set on
			// each client in createHttpClient instead.
			return new ThreadSafeClientConnManager(new BasicHttpParams(), schemeRegistry);
	}
	
	public static DefaultHttpClient createHttpClient(boolean isSSL) throws Exception{
		ClientConnectionManager ccm = getClientConnectionManager(isSSL);
		// Fresh parameters on every call, so settings on one client leave other clients on the
		// shared manager unaffected.
		BasicHttpParams params = new BasicHttpParams(); 
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1); 
		HttpProtocolParams.setContentCharset(params, "UTF-8"); 
		return new DefaultHttpClient(ccm, params);
	}
	
	 /**
	  * Both socket-creating overrides bypass the superclass's own setup and take sockets from
	  * sslContext, which the constructor configures.
	  */
	 private static class MySSLSocketFactory extends SSLSocketFactory { 
		    /**
		     * Field initializers run right after super(truststore) returns, so sslContext already
		     * exists when the constructor body calls init on it.
		     */
		    SSLContext sslContext = SSLContext.getInstance("TLS"); 
		 
		    public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, 
		        KeyStoreException, UnrecoverableKeyException { 
		        super(truststore); 
		 
		        // Accepts every certificate: this factory backs the SSL-validation-disabled client
		        TrustManager tm = new X509TrustManager() { 
		            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException { 
		            } 
	 
		            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException { 
		            } 
	 
		            public X509Certificate[] getAcceptedIssuers() { 
		                return null; 
		            } 
		        }; 
		 
		        // Null key managers mean no client certificate is offered; a null SecureRandom
		        // lets the provider use its default source.
		        sslContext.init(null, new TrustManager[] { tm }, null); 
		    } 
	 
		    @Override 
		    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException { 
		        // Layers TLS over an already connected socket; autoClose decides whether closing
		        // the TLS socket also closes the underlying one.
		        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose); 
		    } 
	 
		    @Override 
		    public Socket createSocket() throws IOException { 
		        // Returns an unconnected socket, which the connection manager connects later.
		        return sslContext.getSocketFactory().createSocket(); 
		    } 
	} 
}
