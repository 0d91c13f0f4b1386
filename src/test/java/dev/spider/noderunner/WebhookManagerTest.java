/*
 * Points the webhook URL at a local HTTP endpoint and runs two servers against it. The first
 * checks the bot-start embed's text and colour and the log-line post after it. The second turns
 * bot-start and log-lines off and checks that the first post seen is the stop embed. Each request
 * body is parsed as JSON into a queue that the test polls, waiting up to 60 seconds.
 */
package dev.spider.noderunner;

import static dev.spider.noderunner.TestServer.*;
import static dev.spider.noderunner.node.NodeManager.BotState.STOPPED;
import static dev.spider.noderunner.node.NodeManager.BotState.RUNNING;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

class WebhookManagerTest {

    @Test
    void startingABotPostsABotStartEmbedUnlessThatEventIsOff() throws Exception {
        BlockingQueue<JsonObject> posts = new LinkedBlockingQueue<>();
        // Port 0 asks the OS for a free port, which the webhook URL below reads back after
        // binding.
        HttpServer receiver = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        receiver.createContext("/hook", ex -> {
            posts.add(JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject());
            // A length of -1 means no response body, as a 204 No Content reply needs.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        receiver.start();
        // The events: key is left open so each server appends its own event switches under it, six
        // spaces deep.
        String webhook = "discord:\n  webhook:\n    enabled: true\n    url: \"http://127.0.0.1:"
                + receiver.getAddress().getPort() + "/hook\"\n    events:\n";
        try {
            try (TestServer s = new TestServer(BASE + NO_DASHBOARD + webhook + "      bot-start: true\n")
                    .write("bot/index.js", ECHO_BOT).start()) {
                // poll gives null on timeout, so a post that never comes fails here with an
                // exception rather than an assertion.
                JsonObject embed = posts.poll(60, SECONDS).getAsJsonArray("embeds").get(0).getAsJsonObject();
                assertEquals(":green_circle: Bot [default] started (PID " + s.bot("default").getPid() + ")",
                        embed.get("description").getAsString());
                assertEquals(3066993, embed.get("color").getAsInt());
                // log-lines is on unless switched off: the bot's output line follows as plain content.
                assertEquals("`ready`", posts.poll(60, SECONDS).get("content").getAsString());
            }
            // Drops posts from the first server that may still be queued, so the second run sees
            // only its own.
            posts.clear();
            try (TestServer s = new TestServer(BASE + NO_DASHBOARD + webhook + "      bot-start: false\n      log-lines: false\n")
                    .write("bot/index.js", ECHO_BOT).start()) {
                s.awaitState("default", RUNNING);
                s.run("nodebot stop");
                s.awaitState("default", STOPPED);
                // Posts go out in order, so a bot-start post would come before this one.
                String first = posts.poll(60, SECONDS).getAsJsonArray("embeds").get(0).getAsJsonObject().get("description").getAsString();
                assertEquals(":stop_button: Bot [default] stopped.", first);
            }
        } finally {
            receiver.stop(0);
        }
    }
}
