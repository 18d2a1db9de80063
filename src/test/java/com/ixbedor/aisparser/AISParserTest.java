/*
 * Tests AISParser under Robolectric. A loopback HTTP server started before each test echoes what
 * it received, so the HTTP cases compare exact strings for GET, a form POST, a main-thread call
 * and a closed port. The XML and plist cases read inline text and asset files. Network calls run
 * on a one-thread executor because the parser refuses a call made on the test's own thread.
 */
package com.ixbedor.aisparser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class AISParserTest {
	AISParser parser = new AISParser(RuntimeEnvironment.getApplication());
	HttpServer server;
	String url;

	/** A loopback server that answers with the method and the request body it got. */
	@Before
	public void echoServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// The reply is the method, the URI and the body joined by spaces, so a GET with no
			// body ends in a space.
			byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api?q=1";
	}

	@After
	public void stop() {
		server.stop(0);
	}

	static <T> T offMainThread(Callable<T> call) throws Exception {
		return Executors.newSingleThreadExecutor().submit(call).get();
	}

	@Test
	public void getAndPostReturnTheBody() throws Exception {
		assertEquals("GET /api?q=1 ", offMainThread(() -> parser.callHTTPRequest(url, AISParser.HTTPGET, null)));
		ArrayList<BasicNameValuePair> form = new ArrayList<BasicNameValuePair>(Arrays.asList(
				new BasicNameValuePair("name", "Sélnevia"), new BasicNameValuePair("page", "2")));
		// The form is URL-encoded as UTF-8, so é becomes %C3%A9, and the pairs are joined with &.
		assertEquals("POST /api?q=1 name=S%C3%A9lnevia&page=2",
				offMainThread(() -> parser.callHTTPRequest(url, AISParser.HTTPPOST, form)));
	}

	@Test
	public void mainThreadAndUnreachableUrlGiveNullAndAMessage() throws Exception {
		// Called on the test's own thread, the request is refused: it returns null and leaves the
		// reason in the static message.
		assertNull(parser.callHTTPRequest(url, AISParser.HTTPGET, null));
		assertEquals("This operation can't perform on main thread. Try on background thread.", AISParser.message);

		int closedPort;
		// try-with-resources closes the socket before it is used, so the port is free and nothing
		// listens on it.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		assertNull(offMainThread(() -> parser.callHTTPRequest("http://127.0.0.1:" + closedPort + "/",
				AISParser.HTTPGET, null)));
		assertEquals("Unreachable url. Please check internet conncetion.", AISParser.message);
	}

	@Test
	public void xmlTextToDomAndElementValues() {
		Document document = parser.getDomElement("<menu><item><id>1</id><name>Home</name></item>"
				+ "<item><id>2</id><name>Help <b>me</b></name></item><item><id>3</id></item></menu>");
		NodeList items = document.getElementsByTagName("item");
		assertEquals(3, items.getLength());
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < items.getLength(); i++)
			names.add(parser.getValue((Element) items.item(i), "id") + ":"
					+ parser.getValue((Element) items.item(i), "name"));
		// getValue returns the whole text content, so nested markup flattens to "Help me", and a
		// missing element gives an empty string.
		assertEquals(Arrays.asList("1:Home", "2:Help me", "3:"), names);
		// An unclosed element gives null instead of an exception.
		assertNull(parser.getDomElement("<menu><item></menu>"));
	}

	@Test
	public void plistFromAssetsToAMap() {
		HashMap<?, ?> plist = parser.getDataFromPlist("sample.plist");
		assertEquals("Selnevia", plist.get("name"));
		assertEquals(3, plist.get("columns"));
		// The value is too big for int, so it comes back as Long.
		assertEquals(4294967296L, plist.get("big"));
		assertEquals(0.5625, plist.get("ratio"));
		assertEquals(Boolean.TRUE, plist.get("enabled"));
		assertEquals(Boolean.FALSE, plist.get("hidden"));
		assertEquals(new Date(1433161800000L), plist.get("since"));
		assertArrayEquals(new byte[] { 1, 2, 3, (byte) 0xFF }, (byte[]) plist.get("icon"));
		List<?> tabs = (List<?>) plist.get("tabs");
		assertEquals("Home", tabs.get(0));
		assertEquals(2, ((HashMap<?, ?>) tabs.get(1)).get("id"));
		assertEquals(9, plist.size());

		// A plist that fails to parse gives null.
		assertNull(parser.getDataFromPlist("broken.plist"));
	}
}
