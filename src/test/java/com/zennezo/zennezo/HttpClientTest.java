/*
 * Checks HttpClient.sendRequest against a local HttpServer and against a port with nothing
 * listening. The first test reads back what the server saw (method, a custom header, user agent
 * and body) and what the client returned (code, body and content type). The second pins the
 * distinct codes returned for a bad header array, a malformed URL and a refused connection.
 */
package com.zennezo.zennezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    /**
     * Empty header array, for requests that send no extra headers.
     */
    private static final String[] NONE = {};

    @Test
    public void requestsGiveCodeBodyAndContentType() throws Exception {
        // The handler runs on the server's own threads, so a concurrent list holds what it saw.
        List<String> seen = new CopyOnWriteArrayList<>();
        // Port 0 asks for any free port; the port chosen is read back below to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            seen.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("X-A") + " "
                    + ex.getRequestHeaders().getFirst("User-Agent") + " " + new String(ex.getRequestBody().readAllBytes()));
            // /missing answers 404 with the body "gone"; any other path answers 200 with "ok".
            boolean missing = ex.getRequestURI().getPath().equals("/missing");
            byte[] body = (missing ? "gone" : "ok").getBytes();
            ex.getResponseHeaders().set("Content-Type", "text/x-test");
            ex.sendResponseHeaders(missing ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // Extra headers are given as a flat array of name, value pairs.
            HttpClientResponse get = HttpClient.sendRequest(base + "/a", "GET", "ZTest", null, new String[] { "X-A", "1" });
            assertEquals(200, get.code);
            assertArrayEquals("ok".getBytes(), get.data);
            assertEquals("text/x-test", get.contentType);
            // The agent arrives as the given name followed by a space and a parenthesised suffix.
            assertTrue(seen.get(0), seen.get(0).startsWith("GET 1 ZTest ("));

            HttpClientResponse post = HttpClient.sendRequest(base + "/a", "POST", "ZTest", "payload".getBytes(), NONE);
            assertEquals(200, post.code);
            // With no headers, X-A is absent and prints as null; the POST body follows the closing
            // parenthesis of the agent.
            assertTrue(seen.get(1), seen.get(1).startsWith("POST null ZTest (") && seen.get(1).endsWith(") payload"));

            HttpClientResponse missing = HttpClient.sendRequest(base + "/missing", "GET", "ZTest", null, NONE);
            // A 404 still comes back as an ordinary response, with its body included.
            assertEquals(404, missing.code);
            assertArrayEquals("gone".getBytes(), missing.data);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failuresGiveTheirOwnCodes() throws Exception {
        // Binding a free port and closing it again leaves a port with, in practice, nothing
        // listening, so connections to it are refused.
        ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int closedPort = socket.getLocalPort();
        socket.close();

        // An odd-length header array gives 10002 even though the port is closed, while the same
        // request with no headers gives 10004. The malformed array is therefore reported ahead of
        // the connection failure.
        assertEquals(10002, HttpClient.sendRequest("http://127.0.0.1:" + closedPort + "/", "GET", "ZTest", null, new String[] { "X-A" }).code);
        // A string that is not a URL gives 10003.
        assertEquals(10003, HttpClient.sendRequest("nope", "GET", "ZTest", null, NONE).code);
        HttpClientResponse closed = HttpClient.sendRequest("http://127.0.0.1:" + closedPort + "/", "GET", "ZTest", null, NONE);
        assertEquals(10004, closed.code);
        // A failed request still has a non-null, empty body.
        assertEquals(0, closed.data.length);
    }
}
