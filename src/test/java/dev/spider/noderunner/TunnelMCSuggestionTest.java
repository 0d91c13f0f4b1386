/*
 * Checks that starting a bot logs TunnelMC's public URL when a tunnel runs on the dashboard port,
 * and that the integrations switch silences it. The tunnel is faked through TunnelMC's static
 * fields, which both servers in turn read.
 */
package dev.spider.noderunner;

import static dev.spider.noderunner.TestServer.*;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TunnelMCSuggestionTest {

    @Test
    void startingTheDefaultBotLogsTheTunnelOnTheDashboardPort() throws Exception {
        String config = BASE + "dashboard:\n  enabled: false\n  port: 25580\n";
        // Set to the configured dashboard port, 25580, so the test's one tunnel is on the
        // dashboard's port.
        TunnelMC.port = 25580;
        TunnelMC.publicUrl = "https://bots.example.test";
        try (TestServer s = new TestServer(config).write("bot/index.js", ECHO_BOT).start()) {
            await("the suggestion", () -> s.log("default").contains(
                    "[TunnelMC] Dashboard is publicly accessible at: https://bots.example.test"));
        }
        try (TestServer s = new TestServer(config + "integrations:\n  tunnelmc-suggestion: false\n")
                .write("bot/index.js", ECHO_BOT).start()) {
            // The suggestion would be logged before the bot's first output line.
            await("the bot", () -> s.log("default").contains("[stdout] ready"));
            assertFalse(s.log("default").contains("[TunnelMC]"));
        } finally {
            TunnelMC.publicUrl = null;
        }
    }
}
