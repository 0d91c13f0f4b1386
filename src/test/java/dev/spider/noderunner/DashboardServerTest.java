/*
 * Starts a test server with the dashboard on and calls it over HTTP with a real client. One test
 * covers the password check, the 404 for an unknown bot, the status list and a stdin line echoed
 * into the live log. The others check that a busy port leaves the plugin enabled and that, without
 * a bind address, the dashboard takes loopback connections only.
 */
package dev.spider.noderunner;

import static dev.spider.noderunner.TestServer.*;
import static dev.spider.noderunner.node.NodeManager.BotState.RUNNING;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class DashboardServerTest {

    private final HttpClient client = HttpClient.newHttpClient();
    private String base;

    /**
     * Every request carries HTTP Basic credentials with the user name admin; the server compares
     * only the password, so the name is arbitrary. base must be set before the first call.
     */
    private HttpRequest.Builder request(String path, String password) {
        return HttpRequest.newBuilder(URI.create(base + path)).header("Authorization", "Basic "
                + Base64.getEncoder().encodeToString(("admin:" + password).getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void theDashboardNeedsThePasswordListsTheBotsAndSendsStdinToTheLiveLog() throws Exception {
        int port = freePort();
        base = "http://127.0.0.1:" + port;
        // log-history: 1 keeps the history replayed when a live log opens to a single line.
        String dashboard = "dashboard:\n  port: " + port + "\n  bind-address: 127.0.0.1\n  password: secret\n  log-history: 1\n";
        try (TestServer s = new TestServer(BASE + dashboard + bots("alpha", "beta"))
                .write("bots/alpha/index.js", ECHO_BOT).write("bots/beta/index.js", ECHO_BOT).start()) {
            assertEquals(401, client.send(request("/api/status", "wrong").build(), HttpResponse.BodyHandlers.discarding()).statusCode());
            // /api/stop/nosuchbot splits into four parts, so the bot name is looked up, comes back
            // absent and the answer is 404 even with the right password.
            assertEquals(404, client.send(request("/api/stop/nosuchbot", "secret").POST(HttpRequest.BodyPublishers.noBody()).build(),
                    HttpResponse.BodyHandlers.discarding()).statusCode());

            s.awaitState("alpha", RUNNING);
            // The list is expected in config order, alpha before beta.
            JsonArray bots = JsonParser.parseString(client.send(request("/api/status", "secret").build(),
                    HttpResponse.BodyHandlers.ofString()).body()).getAsJsonArray();
            assertEquals("alpha", bots.get(0).getAsJsonObject().get("name").getAsString());
            assertEquals("RUNNING", bots.get(0).getAsJsonObject().get("state").getAsString());
            assertEquals("beta", bots.get(1).getAsJsonObject().get("name").getAsString());

            // Waits for ready so that it is the newest line when the stream opens, and so the one
            // history line replayed.
            await("alpha ready", () -> s.log("alpha").endsWith("[stdout] ready"));
            // Only data: lines are kept, which skips the keep-alive comment lines and the blank
            // lines between events.
            Iterator<String> live = client.send(request("/api/logs/alpha", "secret").build(), HttpResponse.BodyHandlers.ofLines())
                    .body().filter(line -> line.startsWith("data: ")).iterator();
            // next() blocks until an event arrives, so it runs on another thread and get bounds
            // the wait at 60 seconds.
            CompletableFuture<String> history = CompletableFuture.supplyAsync(live::next);
            assertTrue(history.get(60, SECONDS).endsWith("[stdout] ready"));
            String sent = client.send(request("/api/stdin/alpha", "secret").POST(HttpRequest.BodyPublishers.ofString("hello dashboard")).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
            assertEquals("{\"sent\":true}", sent);
            // The echo must reach the stream already open; history and subscription happen under
            // the same lock as logging, so no line falls between them.
            assertTrue(CompletableFuture.supplyAsync(live::next).get(60, SECONDS).endsWith("[stdout] echo: hello dashboard"));
        }
    }

    @Test
    void aDashboardPortInUseIsLoggedAndThePluginStillEnables() throws Exception {
        // The socket holds the dashboard port on loopback, so the dashboard cannot bind; its start
        // logs the failure and returns while the bot still comes up.
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             TestServer s = new TestServer(BASE + "dashboard:\n  port: " + taken.getLocalPort() + "\n  bind-address: 127.0.0.1\n")
                     .write("bot/index.js", ECHO_BOT).start()) {
            assertTrue(s.plugin.isEnabled());
            s.awaitState("default", RUNNING);
        }
    }

    @Test
    void byDefaultTheDashboardListensOnThisMachineOnly() throws Exception {
        // First non-loopback IPv4 address of this machine; the test is skipped when there is none.
        InetAddress outside = NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
                .filter(address -> address instanceof Inet4Address && !address.isLoopbackAddress()).findFirst().orElse(null);
        assumeTrue(outside != null, "no address but loopback");
        int port = freePort();
        // No bind-address in the config: a connection on loopback must succeed, while the same
        // port on the outside address must be refused.
        try (TestServer s = new TestServer(BASE + "dashboard:\n  port: " + port + "\n").start()) {
            new Socket(InetAddress.getLoopbackAddress(), port).close();
            assertThrows(ConnectException.class, () -> new Socket(outside, port).close());
        }
    }
}
