/*
 * Checks that AbstractAppClient opens a stream through the JsonHttpClient it is given, against a
 * local server whose handler echoes the request path as the body. An empty anonymous subclass is
 * enough to build the client here.
 */
package cc.catalysts.cp.shared.client.android;

import static org.junit.Assert.assertEquals;

import cc.catalysts.cp.plugin.http.json.JsonHttpClient;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.http.impl.client.DefaultHttpClient;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

public class AbstractAppClientTest {

	@Test
	public void opensAStreamThroughTheSuppliedJsonClient() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			// Echoing the path lets the test see exactly which URL the client requested.
			byte[] bytes = exchange.getRequestURI().getPath().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		try {
			String url = "http://localhost:" + server.getAddress().getPort();
			// This JsonHttpClient is built without credentials; the same URL serves as both its
			// base and the app client's.
			AbstractAppClient client = new AbstractAppClient(new JsonHttpClient(url, new ObjectMapper(), new DefaultHttpClient()), url) {
			};
			try (InputStream in = client.openHttpStream("/news/1.png")) {
				assertEquals("/news/1.png", new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		} finally {
			// The server is stopped in finally, so a failed assertion does not leave the port
			// bound.
			server.stop(0);
		}
	}
}
