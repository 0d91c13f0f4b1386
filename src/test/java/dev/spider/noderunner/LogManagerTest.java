/*
 * Checks that a bot's output goes to logs/bot-<name>.log and that the file rolls over to a .1 file
 * once it passes 5 MiB.
 */
package dev.spider.noderunner;

import static dev.spider.noderunner.TestServer.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class LogManagerTest {

    @Test
    void aBotsLinesLandInItsOwnFileWhichRollsPast5MiB() throws Exception {
        // 5500 lines of 1000 characters plus newlines come to 5,505,500 bytes, above 5 MiB
        // (5,242,880), so one roll must happen before done is written.
        String bot = "const line = 'x'.repeat(1000);\nfor (let i = 0; i < 5500; i++) console.log(line);\n"
                + "console.log('done');\nprocess.stdin.resume();\n";
        try (TestServer s = new TestServer(BASE + NO_DASHBOARD + bots("big")).write("bots/big/index.js", bot).start()) {
            File log = new File(s.data, "logs/bot-big.log");
            File rolled = new File(s.data, "logs/bot-big.log.1");
            await("the last line", () -> s.log("big").endsWith("[stdout] done"));
            assertTrue(rolled.length() >= 5 * 1024 * 1024, "rolled: " + rolled.length());
            assertTrue(Files.readString(log.toPath()).endsWith("[stdout] done\n"));
        }
    }
}
