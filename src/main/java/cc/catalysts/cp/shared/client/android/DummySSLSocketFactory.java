/*
 * Builds its own TLS socket factory from an SSLContext whose single trust manager rejects no
 * chain, and overrides the socket-creating methods shown to return sockets from that factory. The
 * truststore given to the constructor only reaches the superclass.
 */
package cc.catalysts.cp.shared.client.android;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.protocol.HttpContext;

/**
 * SSL socket factory that trusts every server certificate. Used only when the client is asked to
 * ignore server certificates.
 */
public class DummySSLSocketFactory extends SSLSocketFactory {

	private final javax.net.ssl.SSLSocketFactory trustAll;

	public DummySSLSocketFactory(final KeyStore truststore) throws NoSuchAlgorithmException,
			KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(truststore);
		// Both check methods return without throwing, which is how a trust manager accepts a
		// chain, and no issuers are listed.
		TrustManager tm = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		SSLContext context = SSLContext.getInstance(TLS);
		// Null key managers and random source let the platform pick its defaults; no client
		// certificate is configured.
		context.init(null, new TrustManager[] { tm }, null);
		trustAll = context.getSocketFactory();
	}

	@Override
	public Socket createSocket() throws IOException {
		return trustAll.createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return trustAll.createSocket(socket, host, port, autoClose);
	}

	/** The layering step of httpclient 4.x connections. */
	public Socket createLayeredSocket(Socket socket, String host, int port, HttpContext context) throws IOException {
		// Passes autoClose true, so closing the TLS socket also closes the wrapped one.
		return trustAll.createSocket(socket, host, port, true);
	}
}
