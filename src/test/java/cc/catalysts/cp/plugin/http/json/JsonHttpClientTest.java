/*
 * Tests JsonHttpClient against a local JDK HttpServer whose handler answers according to the
 * request path and records each request's method, path, Authorization header, body and content
 * headers. Each test builds a client with fixed credentials aimed at the server's /api base, calls
 * it, then checks both the decoded reply and what reached the server. The tests cover JSON GET and
 * POST, refusal statuses, an unparseable reply, and a multipart upload with progress reports. A
 * fresh server is started before and stopped after every test, so the recorded lists start empty
 * in each.
 */
package cc.catalysts.cp.plugin.http.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cc.catalysts.cp.plugin.http.AccessDeniedException;
import cc.catalysts.cp.plugin.http.ResponseParseException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JsonHttpClientTest {

	private static final TypeReference<Map<String, String>> MAP = new TypeReference<Map<String, String>>() {
	};

	private HttpServer server;
	/** What reached the server: method, path, Authorization header and body of each request. */
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	/** The Content-Type and Content-Encoding headers of each request. */
	private final List<String> headers = new CopyOnWriteArrayList<String>();

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, read back in client(); backlog 0 means the
		// system default.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// One context at the root sends every path to answer.
		server.createContext("/", this::answer);
		server.start();
	}

	/** A client as the app makes one. */
	private JsonHttpClient client() {
		// The base URL ends in /api, so a call to "/city" reaches the server as "/api/city", as
		// the recorded requests show.
		return new JsonHttpClient("http://localhost:" + server.getAddress().getPort() + "/api", new ObjectMapper(),
				new DefaultHttpClient(), "anna", "geheim");
	}

	@After
	public void stopServer() {
		// Stops at once, with no delay for open exchanges.
		server.stop(0);
	}

	/** .../status/N answers with status N, .../text with plain text, .../broken with bad JSON, an upload with its size; others echo the body or give an object. */
	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		// The whole body is read before the response is sent; it is needed both for recording and
		// for echoing.
		byte[] body = exchange.getRequestBody().readAllBytes();
		// An upload body is left out of the record because it is multipart binary data; only its
		// size is answered.
		requests.add(exchange.getRequestMethod() + " " + path + " " + exchange.getRequestHeaders().getFirst("Authorization")
				+ (path.endsWith("upload") ? "" : " " + new String(body, StandardCharsets.UTF_8)));
		// A missing header gives null, so a request without Content-Encoding records the text
		// "null".
		headers.add(exchange.getRequestHeaders().getFirst("Content-Type") + " " + exchange.getRequestHeaders().getFirst("Content-Encoding"));
		// The checks run in order: an upload path answers its byte count, then "text" and "broken"
		// fixed replies, then a non-empty body is echoed, else the default object; a POST of {} to
		// /echo is echoed as {}.
		String answer = path.endsWith("upload") ? String.valueOf(body.length)
				: path.endsWith("text") ? " ok\n" : path.endsWith("broken") ? "{broken" : body.length > 0 ? new String(body, StandardCharsets.UTF_8)
						: "{\"city\":\"Wien\"}";
		// The status is the last path segment, so /api/status/403 answers 403; other paths answer
		// 200.
		int status = path.contains("/status/") ? Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)) : 200;
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		// Every reply, even the plain text and the broken one, is labelled as JSON.
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		// The real length is given, so even a 401 or 403 reply carries its body.
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	@Test
	public void getsAndPostsJsonWithBasicAuthentication() throws Exception {
		JsonHttpClient client = client();
		// A GET sends no body, so the server answers its default object.
		assertEquals(Map.of("city", "Wien"), client.httpGet("/city", MAP));

		// Non-ASCII characters check that the JSON body is sent and read back as UTF-8.
		assertEquals(Map.of("name", "Jürgen, 5 €"), client.executeJsonPost("/echo", Map.of("name", "Jürgen, 5 €"), MAP));
		// The server sends " ok\n"; the test expects it read as the String "ok".
		assertEquals("ok", client.executeJsonPost("/text", Map.of(), new TypeReference<String>() {
		}));

		// The trailing space is the separator before the empty GET body.
		assertEquals("GET /api/city Basic YW5uYTpnZWhlaW0= ", requests.get(0));
		assertEquals("POST /api/echo Basic YW5uYTpnZWhlaW0= {\"name\":\"Jürgen, 5 €\"}", requests.get(1));
		// Index 1 is the POST: JSON with UTF-8 charset and no Content-Encoding header.
		assertEquals("application/json; charset=UTF-8 null", headers.get(1));

		assertEquals(List.of("a", "b"), client.executeJsonPost("/echo", List.of("a", "b"), new TypeReference<List<String>>() {
		}));
	}

	@Test
	public void refusedOrUnreadableAnswersRaiseTheirExceptions() throws Exception {
		JsonHttpClient client = client();
		// Both 401 and 403 must be turned into AccessDeniedException.
		for (String url : new String[] { "/status/401", "/status/403" }) {
			try {
				client.httpGet(url, MAP);
				fail(url);
			} catch (AccessDeniedException expected) {
			}
		}
		try {
			// The two-argument post must raise the same exception.
			client.executeJsonPost("/status/403", Map.of());
			fail();
		} catch (AccessDeniedException expected) {
		}
		// the refusals gave their connection back
		assertEquals(Map.of("city", "Wien"), client.httpGet("/city", MAP));
		try {
			// A fresh client is used here; the exception must still carry the raw reply text.
			client().httpGet("/broken", MAP);
			fail();
		} catch (ResponseParseException e) {
			assertEquals("{broken", e.getResponse());
		}
	}

	@Test
	public void postsMultipartReportingProgress() throws Exception {
		MultipartEntity entity = new MultipartEntity();
		entity.addPart("title", new StringBody("photo"));
		// The file part is 20000 zero bytes, large enough for several progress reports.
		entity.addPart("file", new ByteArrayBody(new byte[20000], "photo.jpg"));
		final List<Long> progress = new ArrayList<Long>();

		// Each progress report is added to the list, so the list holds the sequence of reported
		// counts.
		String size = client().executePost("/upload", entity, progress::add);

		// The server answers the number of bytes it received, which must equal the entity's
		// length, so nothing was lost or added.
		assertEquals(String.valueOf(entity.getContentLength()), size);
		// The last report equals the total length, and the loop below checks that the counts
		// strictly rise.
		assertEquals(Long.valueOf(entity.getContentLength()), progress.get(progress.size() - 1));
		for (int i = 1; i < progress.size(); i++) {
			assertEquals(true, progress.get(i) > progress.get(i - 1));
		}
		// Upload requests are recorded without a body, so the line ends after the Authorization
		// value.
		assertEquals("POST /api/upload Basic YW5uYTpnZWhlaW0=", requests.get(0));
	}
}
