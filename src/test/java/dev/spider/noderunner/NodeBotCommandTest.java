/*
 * Drives the /nodebot command through the test server and checks its replies, colour codes
 * included, against the bots' states. The tests cover start, stop, restart and status with and
 * without a name, logs with its line count, install around a running or stopped bot, reload, help,
 * permission and tab completion.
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

class NodeBotCommandTest {

    /**
     * Without a name each command acts on alpha, the first bot listed, and leaves beta alone.
     */
    @Test
    void startStopRestartAndStatusOfANamedBotAndOfTheFirst() throws Exception {
        try (TestServer s = new TestServer(BASE + NO_DASHBOARD + bots("alpha", "beta"))
                .write("bots/alpha/index.js", ECHO_BOT).write("bots/beta/index.js", ECHO_BOT).start()) {
            s.awaitState("alpha", RUNNING);
            s.awaitState("beta", RUNNING);
            assertTrue(s.run("nodebot stop alpah").contains("Unknown bot: §falpah"));
            String status = s.run("nodebot status beta");
            // Status for beta must show it in green as RUNNING with a numeric PID and must not
            // mention alpha.
            assertTrue(status.matches("(?s).*beta  §aRUNNING .*PID: §f\\d+.*") && !status.contains("alpha"), status);
            s.run("nodebot stop beta");
            s.awaitState("beta", STOPPED);
            assertTrue(s.run("nodebot status beta").contains("beta  §7STOPPED"));
            assertEquals(RUNNING, s.bot("alpha").getState());
            s.run("nodebot start beta");
            s.awaitState("beta", RUNNING);

            // The old PID tells the restarted process apart, since the state alone reads RUNNING
            // before and after.
            int pid = s.bot("alpha").getPid();
            s.run("nodebot restart");
            await("alpha restarted", () -> s.bot("alpha").getState() == RUNNING && s.bot("alpha").getPid() != pid);
            s.run("nodebot stop");
            s.awaitState("alpha", STOPPED);
            assertEquals(RUNNING, s.bot("beta").getState());
            s.run("nodebot start");
            s.awaitState("alpha", RUNNING);
        }
    }

    @Test
    void logsShowsTheLastLinesColouredByTagAndHeldTo1To100() throws Exception {
        // Each bot prints 150 numbered lines, then a WARN and an ERROR line, 152 in all.
        String chatty = "for (let i = 1; i <= 150; i++) console.log('line ' + i);\n"
                + "console.log('[WARN] careful');\nconsole.log('[ERROR] oops');\nprocess.stdin.resume();\n";
        try (TestServer s = new TestServer(BASE + NO_DASHBOARD + bots("alpha", "beta"))
                .write("bots/alpha/index.js", chatty).write("bots/beta/index.js", chatty).start()) {
            await("the bots' output", () -> s.log("alpha").endsWith("oops") && s.log("beta").endsWith("oops"));
            // With no count the command shows 20 lines of the first bot.
            assertTrue(s.run("nodebot logs").contains("Last §f20§a lines for §falpha"));
            assertTrue(s.run("nodebot logs 5").contains("Last §f5§a lines for §falpha"));
            String three = s.run("nodebot logs beta 3");
            assertTrue(three.matches("(?s).*Last §f3§a lines for §fbeta.*\n  §7\\[[^\n]*line 150\n"
                    + "  §e\\[[^\n]*careful\n  §c\\[[^\n]*oops\n.*"), three);
            // Counts are clamped: 500 gives 100, and 0 gives 1.
            String all = s.run("nodebot logs beta 500");
            assertTrue(all.contains("Last §f100§a lines for §fbeta"));
            assertTrue(s.run("nodebot logs 0").contains("Last §f1§a lines for §falpha"));
            assertTrue(s.run("nodebot logs nosuchbot").contains("Unknown bot: §fnosuchbot"));
        }
    }

    @Test
    void installReinstallsTheDependenciesAndTheBotKeepsItsState() throws Exception {
        try (TestServer s = new TestServer(BASE + NO_DASHBOARD + NPM_QUIET)
                .write("bot/index.js", "require('dep');\n" + ECHO_BOT).write("bot/go", "")
                .write("bot/package.json", "{\"name\":\"bot\",\"version\":\"1.0.0\",\"dependencies\":{\"dep\":\"file:./dep\"}," + WAIT_FOR_GO + "}")
                .write("bot/dep/package.json", "{\"name\":\"dep\",\"version\":\"1.0.0\"}")
                .write("bot/dep/index.js", "module.exports = 1;\n").start()) {
            // The first start installs the dependencies, since node_modules isn't there.
            await("the bot to run", () -> s.log("default").contains("[stdout] ready"));
            assertTrue(s.log("default").contains("npm install completed successfully."));

            // The test holds npm install open while bot/go is missing and lets it finish once the
            // file exists again.
            File go = new File(s.data, "bot/go");
            go.delete();
            s.run("nodebot install");
            s.awaitState("default", INSTALLING);
            assertTrue(s.said().contains("Deleting node_modules"), s.said());
            // A start while the install runs is refused and logged as already running.
            s.run("nodebot start");
            await("the start to be refused", () -> s.log("default").contains("Bot is already running."));
            go.createNewFile();
            // Waits for either outcome so that a failed install shows up in the assertion below
            // rather than as a timeout.
            await("the install", () -> s.said().matches("(?s).*npm install (completed|failed) for.*"));
            assertTrue(s.said().contains("npm install completed for §fdefault"), s.said());
            // The local file:./dep dependency must now be in node_modules, and the bot, running
            // before the install, runs again.
            assertTrue(new File(s.data, "bot/node_modules/dep/package.json").exists());
            assertEquals(RUNNING, s.bot("default").getState());

            // A bot stopped during the install stays stopped.
            go.delete();
            // Second round: a stop during the install must outlast the end of the install.
            s.run("nodebot install");
            s.awaitState("default", INSTALLING);
            s.run("nodebot stop");
            s.awaitState("default", STOPPED);
            go.createNewFile();
            await("the install", () -> s.said().contains("npm install completed for"));
            assertEquals(STOPPED, s.bot("default").getState());
        }
    }

    @Test
    void reloadWarnsOnlyWhenTheListOfBotsChanged() throws Exception {
        try (TestServer s = new TestServer(BASE + NO_DASHBOARD + bots("alpha", "beta")).start()) {
            // Reloading an unchanged config gives no warning; replacing beta with gamma does.
            String same = s.run("nodebot reload");
            assertTrue(same.contains("Config reloaded.") && !same.contains("Bot list has changed"), same);
            s.write("config.yml", BASE + NO_DASHBOARD + bots("alpha", "gamma"));
            assertTrue(s.run("nodebot reload").contains("Bot list has changed"));
        }
    }

    @Test
    void helpPermissionAndTabCompletion() throws Exception {
        try (TestServer s = new TestServer(BASE + NO_DASHBOARD).start()) {
            // With one bot the help lists the commands without a name argument, and an unknown
            // subcommand also gets the help.
            assertTrue(s.run("nodebot").contains("/nodebot start    §7Start the bot"));
            assertTrue(s.run("nodebot nonsense").contains("/nodebot start    §7Start the bot"));
            // A trailing tab asks for completions: st matches three subcommands, logs offers the
            // bot name and reload offers nothing.
            assertEquals("start stop status", s.run("nodebot st\t"));
            assertEquals("default", s.run("nodebot logs \t"));
            assertEquals("", s.run("nodebot reload \t"));
            // Without the permission commands are refused and nothing is completed.
            s.admin = false;
            assertTrue(s.run("nodebot status").contains("You don't have permission"));
            assertEquals("", s.run("nodebot st\t"));
        }
        try (TestServer s = new TestServer(BASE + NO_DASHBOARD + bots("alpha", "beta")).start()) {
            String help = s.run("nodebot");
            // With several bots the help shows an optional name and completion lists the bots; B
            // matches beta regardless of case.
            assertTrue(help.contains("/nodebot start §8[§7name§8]") && !help.contains("Start the bot"), help);
            assertEquals("alpha beta", s.run("nodebot stop \t"));
            assertEquals("beta", s.run("nodebot restart B\t"));
        }
    }
}
