/*
 * Serves a fake Node.js distribution from a local HTTP server and points node-dist-url at it. The
 * first run must pick the newest LTS from index.json, unpack it and run the bot with it; the
 * second pins a major that the index lacks, so the start fails and the bot stays stopped.
 */
package dev.spider.noderunner;

import static dev.spider.noderunner.TestServer.*;
import static dev.spider.noderunner.node.NodeManager.BotState.RUNNING;
import static dev.spider.noderunner.node.NodeManager.BotState.STOPPED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NodeDownloaderTest {

    @Test
    void startDownloadsTheLatestLtsAndAMissingPinnedMajorStopsTheStart(@TempDir Path dist) throws Exception {
        // Archive folder name for this machine's CPU, arm64 or x64.
        String name = "node-v22.1.0-linux-" + (System.getProperty("os.arch").matches("aarch64|arm64") ? "arm64" : "x64");
        Path bin = Files.createDirectories(dist.resolve("tree/" + name + "/bin"));
        // Both node and npm in the archive are a shell script that sets FROM_ARCHIVE and runs the
        // real Node, so the bot's output proves which binary launched it.
        String node = "#!/bin/sh\nexport FROM_ARCHIVE=yes\nexec \"" + NODE + "\" \"$@\"\n";
        Files.writeString(bin.resolve("node"), node);
        Files.writeString(bin.resolve("npm"), node);
        Files.createDirectories(dist.resolve("v22.1.0"));
        assertEquals(0, new ProcessBuilder("tar", "czf", dist.resolve("v22.1.0/" + name + ".tar.gz").toString(),
                "-C", dist.resolve("tree").toString(), name).inheritIO().start().waitFor());
        // Only v22.1.0 has lts set to something other than false, so it must be chosen over the
        // newer v23.0.0.
        Files.writeString(dist.resolve("index.json"),
                "[{\"version\":\"v23.0.0\",\"lts\":false},{\"version\":\"v22.1.0\",\"lts\":\"Jod\"},{\"version\":\"v21.0.0\",\"lts\":false}]");

        HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.createContext("/dist/", ex -> {
            Path file = dist.resolve(ex.getRequestURI().getPath().substring("/dist/".length()));
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            // A missing file gets 404 with length -1, which means no body.
            ex.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            ex.getResponseBody().write(body);
            ex.close();
        });
        site.start();
        String config = NO_DASHBOARD + "node-dist-url: \"http://127.0.0.1:" + site.getAddress().getPort() + "/dist/\"\n";
        String bot = "console.log('archive node: ' + process.env.FROM_ARCHIVE);\nprocess.stdin.resume();\n";
        try {
            try (TestServer s = new TestServer(config).write("bot/index.js", bot).start()) {
                s.awaitState("default", RUNNING);
                await("the bot's output", () -> s.log("default").contains("[stdout] archive node: yes"));
                assertTrue(s.log("default").contains("Selected version: v22.1.0"));
                // node.properties must record the path of the extracted binary.
                String props = Files.readString(new File(s.data, "nodejs/node.properties").toPath());
                assertTrue(props.contains(name + "/bin/node"), props);
            }
            // 19 is not in the index, so resolution fails and the start is refused.
            try (TestServer s = new TestServer(config + "node-version: \"19\"\n").write("bot/index.js", bot).start()) {
                await("the start to fail", () -> s.log("default").contains("Cannot start: Node.js is not available."));
                assertTrue(s.log("default").contains("Could not find Node.js version matching major: 19"));
                assertEquals(STOPPED, s.bot("default").getState());
            }
        } finally {
            // Stops the local site even when an assertion fails.
            site.stop(0);
        }
    }
}
