/*
 * Tests the bot process lifecycle: the environment and folder a bot runs in, automatic restarts
 * after crashes up to the crash-loop limit, stops and restarts during npm install, and starts that
 * cannot proceed.
 */
package dev.spider.noderunner;

import static dev.spider.noderunner.TestServer.*;
import static dev.spider.noderunner.node.NodeManager.BotState.INSTALLING;
import static dev.spider.noderunner.node.NodeManager.BotState.RUNNING;
import static dev.spider.noderunner.node.NodeManager.BotState.STOPPED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class NodeManagerTest {

    @Test
    void theBotRunsInItsFolderWithTheGlobalEnvAndItsOwnWinning() throws Exception {
        // alpha's own env block sets OWN again, and its value must win over the global one while
        // SHARED comes through.
        String config = BASE + NO_DASHBOARD + "env:\n  SHARED: global\n  OWN: global\n"
                + bots("alpha") + "    env:\n      OWN: alpha\n";
        String bot = "console.log([process.env.SHARED, process.env.OWN, process.cwd(), process.env.PATH.split(':')[0]].join(' '));\n"
                + "process.stdin.resume();\n";
        try (TestServer s = new TestServer(config).write("bots/alpha/index.js", bot).start()) {
            // Expected: the shared value, alpha's own value, the bot's canonical folder as working
            // directory and the Node binary's folder first on PATH.
            String expected = "[stdout] global alpha " + new File(s.data, "bots/alpha").getCanonicalPath()
                    + " " + new File(NODE).getParent();
            await("the bot's env", () -> s.log("alpha").contains(expected));
        }
    }

    @Test
    void aCrashRestartsTheBotUntilTheCrashLoopLimitButAStopDoesNot() throws Exception {
        // crasher exits at once every time: three launches make three crashes within 60 seconds,
        // which hits max-restarts 3, so there are two restarts and then a stop.
        String config = BASE + NO_DASHBOARD + "max-restarts: 3\ncrash-window-seconds: 60\n" + bots("crasher", "steady", "once");
        // Exits 1 on the first run after leaving a crashed file in the working directory; the run
        // after the restart finds the file and goes on as an echo bot.
        String crashOnce = "if (!require('fs').existsSync('crashed')) { require('fs').writeFileSync('crashed', ''); process.exit(1); }\n";
        try (TestServer s = new TestServer(config).write("bots/crasher/index.js", "process.exit(1);\n")
                .write("bots/steady/index.js", ECHO_BOT).write("bots/once/index.js", crashOnce + ECHO_BOT).start()) {
            await("the crash loop", () -> s.log("crasher").contains("Crash loop detected! 3 crashes in 60s"));
            assertEquals(STOPPED, s.bot("crasher").getState());
            assertEquals(2, s.bot("crasher").getTotalRestarts());
            // split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
            // number of occurrences.
            assertEquals(3, s.log("crasher").split("Bot started!", -1).length - 1);

            s.awaitState("steady", RUNNING);
            s.run("nodebot stop steady");
            s.awaitState("steady", STOPPED);
            // Longer than restart-delay-seconds: a restart would have come by then.
            long until = System.currentTimeMillis() + 2500;
            while (System.currentTimeMillis() < until) {
                assertEquals(STOPPED, s.bot("steady").getState());
                Thread.sleep(100);
            }
            assertFalse(s.log("steady").contains("Restarting in"));

            // A bot that the auto-restart brought back stops like any other.
            await("the restarted bot", () -> s.log("once").endsWith("[stdout] ready"));
            s.run("nodebot stop once");
            await("the stop", () -> s.log("once").endsWith("Bot stopped."));
            // The stop must not be logged as an error.
            assertFalse(s.log("once").contains("[ERROR]"), s.log("once"));
        }
    }

    @Test
    void aStopOrRestartDuringTheInstallLeavesNoOtherLaunch() throws Exception {
        try (TestServer s = new TestServer(BASE + NO_DASHBOARD + NPM_QUIET).write("bot/index.js", ECHO_BOT)
                .write("bot/package.json", "{\"name\":\"bot\",\"version\":\"1.0.0\"," + WAIT_FOR_GO + "}").start()) {
            File go = new File(s.data, "bot/go");
            // Stop while the install waits for bot/go; once released, the install finishes but no
            // launch follows.
            s.awaitState("default", INSTALLING);
            s.run("nodebot stop");
            s.awaitState("default", STOPPED);
            go.createNewFile();
            await("the install", () -> s.log("default").contains("npm install completed successfully."));
            go.delete();

            // start runs a second install and restart a third; a split length of 4 means three
            // Running npm install lines in the log.
            s.run("nodebot start");
            s.awaitState("default", INSTALLING);
            s.run("nodebot restart");
            await("the restart's install", () -> s.log("default").split("Running npm install", -1).length == 4);
            go.createNewFile();
            // Three completions in all, the first from the stopped round; only one launch may come
            // of the two later installs.
            await("both installs", () -> s.log("default").split("npm install completed successfully.", -1).length == 4);
            s.awaitState("default", RUNNING);
            assertEquals(1, s.log("default").split("Bot started!", -1).length - 1);
        }
    }

    @Test
    void aBotThatCannotStartStaysStoppedAndItsLogSaysWhy() throws Exception {
        // No bot file is written, so the start fails on the missing entry file.
        try (TestServer s = new TestServer(BASE + NO_DASHBOARD).start()) {
            await("the failed start", () -> s.log("default").contains("Entry file not found"));
            assertEquals(STOPPED, s.bot("default").getState());
        }
        // A node-executable path that does not exist must stop the start with both messages
        // logged.
        try (TestServer s = new TestServer("node-executable: /nonexistent/node\n" + NO_DASHBOARD)
                .write("bot/index.js", ECHO_BOT).start()) {
            await("the failed start", () -> s.log("default").contains("Cannot start: Node.js is not available."));
            assertTrue(s.log("default").contains("Custom node-executable not found or not executable: /nonexistent/node"));
            assertEquals(STOPPED, s.bot("default").getState());
        }
    }
}
