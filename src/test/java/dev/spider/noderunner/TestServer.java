package dev.spider.noderunner;

import static org.junit.jupiter.api.Assertions.fail;

import dev.spider.noderunner.node.NodeManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

/** NodeRunner in the stand-in server, in a folder of its own, with what its console is told. */
class TestServer implements AutoCloseable {

    /** The machine's node, found on PATH. */
    static final String NODE = Stream.of(System.getenv("PATH").split(File.pathSeparator))
            .map(dir -> new File(dir, "node")).filter(File::canExecute)
            .findFirst().orElseThrow().getAbsolutePath();
    static final String BASE = "node-executable: \"" + NODE + "\"\nrestart-delay-seconds: 1\n";
    static final String NO_DASHBOARD = "dashboard:\n  enabled: false\n";
    static final String NPM_QUIET = "env:\n  npm_config_audit: \"false\"\n  npm_config_fund: \"false\"\n  npm_config_update_notifier: \"false\"\n";
    /** package.json scripts with which npm install waits until the bot's folder holds a file named "go". */
    static final String WAIT_FOR_GO = "\"scripts\":{\"preinstall\":"
            + "\"node -e \\\"const t = setInterval(() => require('fs').existsSync('go') && clearInterval(t), 50)\\\"\"}";
    /** A bot that stays up, says it is ready and echoes its standard input. */
    static final String ECHO_BOT = "console.log('ready');\n"
            + "process.stdin.on('data', d => console.log('echo: ' + d.toString().trim()));\n";

    final File folder;
    final File data;
    Server server;
    NodeRunnerPlugin plugin;
    boolean admin = true;
    private final List<String> said = new CopyOnWriteArrayList<>();
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) { said.add(message); }
        public boolean hasPermission(String permission) { return admin; }
    };

    TestServer(String config) throws IOException {
        folder = Files.createTempDirectory("noderunner").toFile();
        data = new File(folder, "plugins/NodeRunner");
        write("config.yml", config);
    }

    /** A bots: list, each bot's entry file at bots/<name>/index.js. */
    static String bots(String... names) {
        StringBuilder yml = new StringBuilder("bots:\n");
        for (String name : names) yml.append("  - name: ").append(name)
                .append("\n    entry-file: bots/").append(name).append("/index.js\n");
        return yml.toString();
    }

    /** Writes a file under plugins/NodeRunner/. */
    TestServer write(String path, String text) throws IOException {
        File file = new File(data, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return this;
    }

    TestServer start() throws Exception {
        server = new Server(folder);
        plugin = (NodeRunnerPlugin) server.getPluginManager().getPlugin("NodeRunner");
        return this;
    }

    /** Runs a console line; returns what the console was told at once. */
    String run(String line) {
        said.clear();
        server.dispatch(console, line);
        return said();
    }

    /** What the console was told since the last run, answers from background tasks included. */
    String said() { return String.join("\n", said); }

    NodeManager bot(String name) { return plugin.getNodeManager(name); }

    String log(String name) { return String.join("\n", bot(name).getLogManager().getRecentLines(500)); }

    void awaitState(String name, NodeManager.BotState state) throws InterruptedException {
        await(name + " " + state, () -> bot(name).getState() == state);
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    @Override
    public void close() {
        if (server != null) server.shutdown();
    }
}
