package harmon.ie.cordova.plugins.httpRequest;

import android.net.SSLCertificateSocketFactory;
import android.os.Build;

import com.harmon.ie.internal.http.conn.scheme.LayeredSocketFactory;
import com.harmon.ie.internal.http.conn.ssl.StrictHostnameVerifier;
import com.harmon.ie.internal.http.params.HttpParams;

import harmon.ie.services.logger.Logger;
import harmon.ie.services.providers.HarmonieServices;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * This socket factory will create ssl socket that supports Server Name Indication (SNI).
 *
 * On API 17 and up it sets the hostname through the socket factory. On older versions
 * it tries to set the hostname on the socket using reflection.
 */
public class TlsSniSocketFactory implements LayeredSocketFactory
{
	private static final String TAG = "davdroid.SNISocketFactory";

	private static final Logger Log = HarmonieServices.getLogger("native");

	static final HostnameVerifier hostnameVerifier = new StrictHostnameVerifier();

	@Override
	public Socket createSocket() throws IOException
	{
		return new Socket();
	}

	@Override
	public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int localPort,
	                            HttpParams params) throws IOException
	{
		return createSocket(socket, host, port, true);
	}

	@Override
	public boolean isSecure(Socket socket) throws IllegalArgumentException
	{
		if (socket instanceof SSLSocket)
		{
			return ((SSLSocket)socket).isConnected();
		}
		return false;
	}

	/**
	 * @see com.harmon.ie.internal.http.conn.scheme.LayeredSocketFactory#createSocket
	 */
	@Override
	public Socket createSocket(Socket plainSocket, String host, int port, boolean autoClose) throws IOException, UnknownHostException
	{
		if (autoClose)
			// we don't need the plainSocket
			plainSocket.close();

		// create and connect SSL socket, but don't verify the hostname yet
		SSLCertificateSocketFactory sslSocketFactory = (SSLCertificateSocketFactory)SSLCertificateSocketFactory.getDefault(60000);
		SSLSocket ssl = (SSLSocket)sslSocketFactory.createSocket(InetAddress.getByName(host), port);

		// enable all supported protocols
		ssl.setEnabledProtocols(ssl.getSupportedProtocols());

		// set up SNI before the handshake
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			Log.info("Setting SNI hostname");
			sslSocketFactory.setHostname(ssl, host);
		}
		else
		{
			Log.debug("No documented SNI support on Android <4.2, trying with reflection");
			try
			{
				java.lang.reflect.Method setHostnameMethod = ssl.getClass().getMethod("setHostname", String.class);
				setHostnameMethod.invoke(ssl, host);
			}
			catch(Exception e)
			{
				Log.warn("SNI not useable", e);
			}
		}

		// verify hostname and certificate
		SSLSession session = ssl.getSession();

		if (!hostnameVerifier.verify(host, session))
			throw new SSLPeerUnverifiedException("Cannot verify hostname: " + host);

		Log.info("Established " + session.getProtocol() + " connection with " + session.getPeerHost() +
				" using " + session.getCipherSuite());

		return ssl;
	}
}
