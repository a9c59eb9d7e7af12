/*
 * Sends GET and POST requests to a base URL, turning JSON responses into typed objects and
 * JSON-serializing request bodies with the given Jackson ObjectMapper. Each request URL is the
 * base URL with the given path appended, and each request first passes through secure, which adds
 * a Basic authorization header when credentials were set. Both POST variants end in
 * executeHttpPost, which returns the trimmed response text. A 403 reply on either path has its
 * body consumed and becomes an AccessDeniedException.
 */
package cc.catalysts.cp.plugin.http.json;

import cc.catalysts.cp.plugin.http.AccessDeniedException;
import cc.catalysts.cp.plugin.http.CountingMultipartRequestEntity;
import cc.catalysts.cp.plugin.http.IProgressListener;
import cc.catalysts.cp.plugin.http.ResponseParseException;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * This class is a http client based on the apache http components client library which serves json and POSTs type safe
 * structured information to remote webservices.
 */
public final class JsonHttpClient {
	private final HttpClient httpClient;
	/**
	 * Set only when a user name is given and the client is a DefaultHttpClient; otherwise requests
	 * go out without an authorization header.
	 */
	private Credentials credentials;
	private final ObjectMapper mapper;
	private final String webserviceUrl;

	public JsonHttpClient(final String webserviceUrl, final ObjectMapper mapper, final HttpClient httpClient) {
		this(webserviceUrl, mapper, httpClient, null, null);
	}

	public JsonHttpClient(final String webserviceUrl, final ObjectMapper mapper, final HttpClient httpClient, final String userName, final String password) {
		this.httpClient = httpClient;
		// Changes the parameters of the passed client itself, so every use of that client switches
		// to HTTP/1.1.
		this.httpClient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);

		if (userName != null && httpClient instanceof DefaultHttpClient) {
				credentials = new UsernamePasswordCredentials(userName, password);
		}

		this.mapper = mapper;
		this.webserviceUrl = webserviceUrl;

	}

	public HttpClient getHttpClient() {
		return httpClient;
	}

	public <T> T httpGet(final String resourceUrl, final TypeReference<T> typeReference) throws ResponseParseException {
		final HttpGet httpGet = new HttpGet(webserviceUrl + resourceUrl);
		secure(httpGet);

		try {
			final HttpResponse httpResponse = httpClient.execute(httpGet);
			final int statusCode = httpResponse.getStatusLine().getStatusCode();

			if (statusCode == 403 || statusCode == 401) {
				// Consuming the body releases the pooled connection before the exception leaves
				// the method.
				httpResponse.getEntity().consumeContent();
				throw new AccessDeniedException();
			}

			final String result = EntityUtils.toString(httpResponse.getEntity());

			Object o = null;

			// A null or empty body yields null instead of a parse error.
			if (result != null && result.length() != 0) {
				try {
					o = mapper.readValue(result, typeReference);
				} catch (JsonProcessingException e) {
					throw new ResponseParseException(result, e);
				}
			}

			// Unchecked cast; the actual type comes from typeReference.
			return (T) o;
		} catch (IOException e) {
			// I/O failures surface as unchecked IllegalArgumentException, so callers only handle
			// ResponseParseException.
			throw new IllegalArgumentException("Error at doing remote call", e);
		}
	}

	public String executePost(final String url, final MultipartEntity mpEntity, final IProgressListener listener) throws IOException, ClientProtocolException {
		HttpPost httpPost = new HttpPost(webserviceUrl + url);
		secure(httpPost);

		if (listener != null) {
			// With a listener, the multipart entity is wrapped together with that listener;
			// without one it is sent as is.
			httpPost.setEntity(new CountingMultipartRequestEntity(mpEntity, listener));
		} else {
			httpPost.setEntity(mpEntity);
		}

		return executeHttpPost(httpPost);
	}

	public <T> T executeJsonPost(final String url, final Object content, final TypeReference<T> ref) throws IOException {
		final String result = executeJsonPost(url, content);

		// plain text responses are wrapped as json string literals
		final String inJson = result.startsWith("{") || result.startsWith("[") || result.startsWith("\"") ? result : "\"" + result + "\"";
		// For example, a reply ok becomes "ok" before parsing, while {...}, [...] and "..." pass
		// unchanged; numbers and true/false are quoted too.
		return mapper.readValue(inJson, ref);
	}

	public String executeJsonPost(final String url, final Object content) throws IOException {
		final HttpPost httpPost = new HttpPost(webserviceUrl + url);
		secure(httpPost);

		// The body is written by the same mapper used for responses and encoded as UTF-8, matching
		// the charset declared in the content type.
		StringEntity entity = new StringEntity(mapper.writeValueAsString(content), "UTF-8");
		entity.setContentType("application/json; charset=UTF-8");
		httpPost.setEntity(entity);

		return executeHttpPost(httpPost);
	}

	private String executeHttpPost(HttpPost httpPost) throws IOException, ClientProtocolException {
		final HttpResponse response = httpClient.execute(httpPost);

		// Only 403 is mapped to AccessDeniedException here; any other status, 401 included,
		// returns its body text.
		if (response.getStatusLine().getStatusCode() == 403) {
			response.getEntity().consumeContent();
			throw new AccessDeniedException();
		}

		final HttpEntity resEntity = response.getEntity();

		// A response without an entity, such as 204, yields an empty string.
		String result = "";
		if (resEntity != null) {
			result = EntityUtils.toString(resEntity).trim();
		}

		return result.trim();
	}

	/**
	 * The header is computed and added before sending, so the server gets credentials without a
	 * 401 challenge round trip; a failure to build it is rethrown as AccessDeniedException.
	 */
	private void secure(final HttpRequest httpMessage) {
		try {
			if (credentials != null) {
				BasicScheme scheme = new BasicScheme();
				Header authenticateHeader = scheme.authenticate(credentials, httpMessage);
				httpMessage.addHeader(authenticateHeader);
			}
		} catch (AuthenticationException e1) {
			throw new AccessDeniedException(e1);
		}
	}
}
