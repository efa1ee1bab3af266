/*
 * Tests the Forward program end to end over HTTP. A local HttpServer plays the upstream that
 * forward targets point at. The allowed-user and forward-list files are written first, then
 * Forward.main starts the proxy once for every test. Tests register forwards through
 * /api/update_forward and then send requests carrying a token. They share one running proxy and
 * one forward_list.txt, so each test uses its own tokens (t1, t2, t3) and does not depend on test
 * order.
 */
package com.ralmefen.zyt;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

// Runs in surefire's working directory under target/, with the program started once as it starts: Forward.main.
class ForwardTest {

    /**
     * The proxy is reached on this fixed local port, so the port must be free when the tests run.
     */
    private static final String BASE = "http://127.0.0.1:60022";
    private static final Path FORWARD_LIST = Path.of("forward_list.txt");
    /**
     * Pinning HTTP/1.1 stops the client from adding HTTP/2 upgrade headers to these plain-http
     * requests.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    private static String upstream;

    @BeforeAll
    static void start() throws Exception {
        // the upstream answers 201 (404 under /missing) with a header of its own and what it received
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String received = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Client")
                    + " " + new String(exchange.getRequestBody().readAllBytes());
            byte[] body = received.getBytes();
            exchange.getResponseHeaders().add("X-Upstream", "yes");
            // The upstream picks the status from the path it receives, so a 404 back at the client
            // shows which upstream path the proxy used.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("/missing") ? 404 : 201, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Port 0 made the system pick a free port, so the upstream address is only known here,
        // after start.
        upstream = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
        Files.write(Path.of("allow_user.txt"), List.of("alice", "carol"));
        // replaces a forward_list.txt left by an earlier run with one token for start to load, a comma in its address
        Files.write(FORWARD_LIST, List.of("bob,t0," + upstream + "?ids=1,2"));
        // The proxy must start after both files are written, because it reads them at start.
        Forward.main(new String[0]);
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> get(String pathAndQuery) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(BASE + pathAndQuery)));
    }

    @Test
    void startLoadsForwardList() throws Exception {
        // t0 was never registered through the API, so a 201 here can only come from the line in
        // forward_list.txt.
        assertEquals(201, get("/?token=t0").statusCode());
    }

    @Test
    void updateForwardSavesAllowedUsersOnly() throws Exception {
        HttpResponse<String> response = get("/api/update_forward?user=alice&token=t1&forward=http://127.0.0.1:8000/");
        assertEquals(200, response.statusCode());
        assertEquals("success", response.body());
        assertTrue(Files.readAllLines(FORWARD_LIST).contains("alice,t1,http://127.0.0.1:8000/"));

        assertEquals("success", get("/api/update_forward?user=alice&token=t1&forward=http://127.0.0.1:8001/").body());
        // A second update with the same token replaces alice's t1 line rather than adding a second
        // one.
        assertEquals(List.of("alice,t1,http://127.0.0.1:8001/"),
                Files.readAllLines(FORWARD_LIST).stream().filter(line -> line.contains(",t1,")).toList());

        // The refused calls below are checked against this snapshot to show that none of them
        // writes to the file.
        String saved = Files.readString(FORWARD_LIST);
        assertEquals(401, get("/api/update_forward?user=mallory&token=t1&forward=http://127.0.0.1:9/").statusCode());
        assertEquals(401, get("/api/update_forward?token=t1&forward=http://127.0.0.1:9/").statusCode());
        // carol is an allowed user, but t1 is already alice's, so she is refused as well.
        assertEquals(401, get("/api/update_forward?user=carol&token=t1&forward=http://127.0.0.1:9/").statusCode());
        assertEquals(401, get("/api/update_forward?user=alice&forward=http://127.0.0.1:9/").statusCode());
        assertEquals(saved, Files.readString(FORWARD_LIST));
    }

    @Test
    void forwardRelaysGetAndPost() throws Exception {
        assertEquals("success", get("/api/update_forward?user=alice&token=t2&forward=" + upstream).body());

        HttpResponse<String> response = get("/x?token=t2");
        assertEquals(201, response.statusCode());
        assertEquals("yes", response.headers().firstValue("X-Upstream").orElse(null));
        // The body is "GET null " because getFirst returns null for the missing X-Client header
        // and the GET body is empty.
        assertEquals("GET null ", response.body());

        response = send(HttpRequest.newBuilder(URI.create(BASE + "/x?token=t2")).header("X-Client", "c1")
                .POST(HttpRequest.BodyPublishers.ofString("hello")));
        assertEquals(201, response.statusCode());
        assertEquals("POST c1 hello", response.body());

        // The 404 only happens if the upstream path still ends in /missing, so the client path /x
        // must not be appended to the target.
        assertEquals("success", get("/api/update_forward?user=alice&token=t3&forward=" + upstream + "/missing").body());
        response = get("/x?token=t3");
        assertEquals(404, response.statusCode());
        assertEquals("GET null ", response.body());
    }

    @Test
    void forwardRefusesUnknownTokenAndOtherMethods() throws Exception {
        assertEquals(401, get("/x?token=unknown").statusCode());
        // t0 is a valid token here, so the 405 comes from the PUT method and not from the token.
        assertEquals(405, send(HttpRequest.newBuilder(URI.create(BASE + "/x?token=t0"))
                .PUT(HttpRequest.BodyPublishers.ofString("x"))).statusCode());
    }
}
