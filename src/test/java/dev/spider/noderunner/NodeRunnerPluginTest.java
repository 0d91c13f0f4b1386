/*
 * Checks that enabling the plugin creates its data folders and starts every configured bot, and
 * that closing the server ends their processes.
 */
package dev.spider.noderunner;

import static dev.spider.noderunner.TestServer.*;
import static dev.spider.noderunner.node.NodeManager.BotState.RUNNING;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

class NodeRunnerPluginTest {

    @Test
    void enableRunsEveryConfiguredBotAndDisableStopsThem() throws Exception {
        TestServer s = new TestServer(BASE + NO_DASHBOARD + bots("alpha", "beta"))
                .write("bots/alpha/index.js", ECHO_BOT).write("bots/beta/index.js", ECHO_BOT).start();
        List<Long> pids;
        try {
            for (String dir : List.of("bot", "logs", "nodejs")) assertTrue(new File(s.data, dir).isDirectory());
            s.awaitState("alpha", RUNNING);
            s.awaitState("beta", RUNNING);
            String status = s.run("nodebot status");
            assertTrue(status.contains("alpha  §aRUNNING") && status.contains("beta  §aRUNNING"), status);
            // The PIDs are taken before close, as they are needed to watch the processes after the
            // plugin is gone.
            pids = List.of((long) s.bot("alpha").getPid(), (long) s.bot("beta").getPid());
        } finally {
            s.close();
        }
        for (long pid : pids) {
            // Each process must end, or no longer be found, after the server closes.
            await("bot process " + pid + " to end", () -> ProcessHandle.of(pid).filter(ProcessHandle::isAlive).isEmpty());
        }
    }
}
