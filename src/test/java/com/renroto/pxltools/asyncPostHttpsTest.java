/*
 * Tests asyncPostHttps against a local JDK HttpServer: each test sets the status and body the
 * server answers every request with, posts a JSON payload, then checks the code and JSON the
 * callback received and the request bodies the server recorded, whose count shows how many
 * attempts were made.
 */
package com.renroto.pxltools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class asyncPostHttpsTest {
	private HttpServer server;
	private final List<String> bodies = new ArrayList<>();
	private int status;
	private String reply;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which url() reads back after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private Object[] post(String url) throws Exception {
		return post(url, new JSONObject().put("player", "p1"));
	}

	private Object[] post(String url, JSONObject payload) throws Exception {
		// Slot 0 receives the status code, slot 1 the JSON reply or null.
		Object[] result = new Object[2];
		new asyncPostHttps(url, payload, (code, json) -> {
			result[0] = code;
			result[1] = json;
		}).execute().get();
		// get() only waits for the task's background work; idling the main looper then runs
		// whatever it posted to the main thread before result is read.
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}

	private String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/post";
	}

	@Test
	public void jsonIsPostedAndTheReplyReported() throws Exception {
		status = 200;
		reply = "{\"success\": true, \"coins\": 5}";
		Object[] result = post(url());
		assertEquals(200, result[0]);
		assertEquals(5, ((JSONObject) result[1]).getInt("coins"));
		assertEquals(1, bodies.size());
		assertEquals("p1", new JSONObject(bodies.get(0)).getString("player"));
	}

	@Test
	public void nonAsciiJsonIsPostedAsUtf8() throws Exception {
		status = 200;
		reply = "{\"success\": true}";
		post(url(), new JSONObject().put("player", "Zo\u00eb \u6771"));
		assertEquals("Zo\u00eb \u6771", new JSONObject(bodies.get(0)).getString("player"));
	}

	@Test
	public void anUnsuccessfulReplyIsRetriedThreeTimes() throws Exception {
		status = 200;
		reply = "{\"success\": false}";
		Object[] result = post(url());
		// A {"success": false} reply is retried until three requests have arrived, and the last
		// reply's code and JSON are still reported.
		assertEquals(3, bodies.size());
		assertEquals(200, result[0]);
		assertTrue(result[1] instanceof JSONObject);
	}

	@Test
	public void aNon200IsRetriedAndReportedWithoutJson() throws Exception {
		status = 500;
		reply = "oops";
		Object[] result = post(url());
		// A 500 is retried the same three times and reported with its code but null JSON.
		assertEquals(3, bodies.size());
		assertEquals(500, result[0]);
		assertNull(result[1]);
	}

	@Test
	public void anUnreachableServerGivesZeroAndNull() throws Exception {
		int port;
		// Closing the socket frees its port again, so nothing listens there and the connection
		// fails.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Object[] result = post("http://127.0.0.1:" + port + "/post");
		assertEquals(0, result[0]);
		assertNull(result[1]);
	}
}
