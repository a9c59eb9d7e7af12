/*
 * Base for remote service clients: builds a pooled Apache HttpClient with http and https schemes,
 * a Jackson mapper that ignores unknown properties, and a JsonHttpClient bound to the server URL.
 * Subclasses make typed calls through json, fetch raw content through openHttpStream and parse
 * strings with map. The constructor taking a JsonHttpClient skips building a client and reuses
 * that client's HttpClient.
 */
package cc.catalysts.cp.shared.client.android;

import cc.catalysts.cp.plugin.http.AccessDeniedException;
import cc.catalysts.cp.plugin.http.json.JsonHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Abstract class that must be extended to define all webservice related business.
 * The extending classes implement access to remote services with defined business features.
 *
 */
public abstract class AbstractAppClient {

	protected String serverUrl;
	protected JsonHttpClient json;
	protected HttpClient client;
	protected final ObjectMapper mapper;

	/**
	 * Milliseconds, so 5 seconds to connect and 5 seconds of socket inactivity.
	 */
	protected static final int CONNECTION_TIMEOUT = 5000;
	protected static final int SO_TIMEOUT = 5000;

	public AbstractAppClient(final String serverUrl, final boolean ignoreServerCertificates) {
		this(serverUrl, null, null, ignoreServerCertificates);
	}

	public AbstractAppClient(final String serverUrl, final String userName, final String password, final boolean ignoreServerCertificates) {
		this.serverUrl = serverUrl;

		// Must run before JsonHttpClient is created, since it assigns client, which is passed on
		// at the next step.
		initClient(ignoreServerCertificates);

		mapper = initMapper();
		json = new JsonHttpClient(serverUrl, mapper, client, userName, password);
	}

	private ObjectMapper initMapper() {
		final ObjectMapper mapper = new ObjectMapper();
		// Unknown JSON fields are skipped, so extra server-side properties do not make parsing
		// fail.
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		return mapper;
	}

	private void initClient(final boolean ignoreServerCertificates) {
		SchemeRegistry reg = new SchemeRegistry();

		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
		// 30 connections per route and 30 in total, so requests to a single server host can use
		// the whole pool.
		params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(30));
		params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);
		// Disables Expect: 100-continue, so POST bodies are sent without waiting for an interim
		// reply.
		params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);


		// The manager gets the same SchemeRegistry instance that is filled with schemes right
		// after.
		ThreadSafeClientConnManager thManager = new ThreadSafeClientConnManager(params, reg);
		reg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

		// With the flag set, https uses the factory from getDummySSLFactory; otherwise the
		// library's default SSL factory is used.
		reg.register(new Scheme("https", ignoreServerCertificates ? getDummySSLFactory(reg) : SSLSocketFactory.getSocketFactory(), 443));

		client = new DefaultHttpClient(thManager, params);
	}

	private SSLSocketFactory getDummySSLFactory(final SchemeRegistry reg) {
		SSLSocketFactory factory;

		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null stream and password creates an empty keystore.
			trustStore.load(null, null);

			factory = new DummySSLSocketFactory(trustStore);
			// This verifier accepts any host name in the server certificate.
			factory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
		} catch (Exception e) {
			// Any failure yields null, which is then passed as the https socket factory.
			factory = null;
		}

		return factory;
	}

	/**
	 * A constructor which allows supplying a preconfigured <strong><code>JsonHttpClient</code></strong>.
	 * @param jsonClient A client thats makes the remote calls in the expected manner.
	 */
	public AbstractAppClient(final JsonHttpClient jsonClient, final String serverUrl) {
		// A fresh mapper with the same settings, separate from the one inside jsonClient, so map
		// behaves the same with either constructor.
		this.mapper = initMapper();
		this.serverUrl = serverUrl;
		this.json = jsonClient;
		this.client = jsonClient.getHttpClient();
	}

	public InputStream openHttpStream(final String resourceUrl) {
		return openHttpStream(resourceUrl, Collections.<String, String>emptyMap());
	}

	public InputStream openHttpStream(final String resourceUrl, final Map<String, String> headers) {
		// No credentials are applied here; any authorization must come in headers.
		final HttpGet get = new HttpGet(serverUrl + resourceUrl);

		for (Map.Entry<String, String> entry : headers.entrySet()) {
			// setHeader replaces an earlier header with the same name.
			get.setHeader(entry.getKey(), entry.getValue());
		}

		try {
			final HttpResponse httpResponse = client.execute(get);
			final int statusCode = httpResponse.getStatusLine().getStatusCode();

			if (statusCode == 403 || statusCode == 401) {
				httpResponse.getEntity().consumeContent();
				throw new AccessDeniedException();
			}

			// The caller owns the returned stream and must close it so the connection is released.
			return httpResponse.getEntity().getContent();
		} catch (IOException e) {
			throw new IllegalArgumentException("Error at doing remote call", e);
		}
	}

	protected <T> T map(final String result, final Class<T> type) {
		Object o = null;

		try {
			o = mapper.readValue(result, type);
		} catch (IOException e) {
			/* ignore */
		}

		// Returns null when parsing fails, because read errors are swallowed.
		return (T) o;
	}
}
