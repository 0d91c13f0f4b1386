package dev.spider.noderunner.node;

import dev.spider.noderunner.NodeRunnerPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.plugin.Plugin;

/**
 * Manages one bot process:
 * - Spawns a child Node.js process
 * - Streams stdout/stderr into LogManager
 * - Optionally auto-installs npm deps before launch
 * - Auto-downloads Node.js binary if not present
 * - Auto-restarts on crash (configurable) with crash-loop guard
 * - Sends webhook notifications via WebhookManager
 * - Supports stdin input to the bot process
 */
public class NodeManager {

    // ─── State ──────────────────────────────────────────────────

    public enum BotState {
        STOPPED, STARTING, RUNNING, STOPPING, CRASHED, INSTALLING
    }

    // ─── Fields ─────────────────────────────────────────────────

    private final NodeRunnerPlugin plugin;
    private final LogManager logManager;
    private final NodeDownloader downloader;
    private final String botName;
    private final String entryFilePath;
    private final Map<String, String> botEnv;

    /**
     * These fields are volatile because they are written by launch, stop-waiter and auto-restart
     * threads and read by getters.
     */
    private volatile Process botProcess;
    private volatile BotState state = BotState.STOPPED;
    private volatile long startTime  = -1;
    private volatile int  totalRestarts = 0;
    private volatile int  pid = -1;

    /** Thread handle for the auto-restart scheduler (cancelled on stop()). */
    private volatile Thread autoRestartThread;

    /** The launch thread of the latest start(); stop() clears it so a pending launch is dropped. */
    private volatile Thread launchThread;

    /** Crash timestamps for crash-loop detection. */
    private final ArrayDeque<Long> crashTimes = new ArrayDeque<>();

    /**
     * True while the current shutdown was requested through stop(); read by the launch and
     * auto-restart threads.
     */
    private final AtomicBoolean manualStop = new AtomicBoolean(false);

    // ─── Constructors ───────────────────────────────────────────

    /**
     * Default constructor — uses the primary bot file from the config.
     */
    public NodeManager(NodeRunnerPlugin plugin) {
        this(plugin, "default", plugin.getNodeConfig().getEntryFile(),
                new HashMap<>(), new NodeDownloader(plugin));
    }

    /**
     * Full constructor for multi-bot support.
     *
     * @param plugin         Plugin reference
     * @param botName        Human-readable bot name (used for logging/commands)
     * @param entryFilePath  Relative path to the bot's entry JS file (from plugin data folder)
     * @param botEnv         Extra environment variables for this specific bot
     * @param downloader     Shared downloader instance
     */
    public NodeManager(NodeRunnerPlugin plugin,
                       String botName,
                       String entryFilePath,
                       Map<String, String> botEnv,
                       NodeDownloader downloader) {
        this.plugin        = plugin;
        this.botName       = botName;
        this.entryFilePath = entryFilePath;
        this.botEnv        = botEnv;
        this.logManager    = new LogManager(plugin, botName);
        this.downloader    = downloader;
    }

    // ─── Public control API ─────────────────────────────────────

    /**
     * Start the bot. Runs in a background thread — non-blocking.
     * Ensures Node.js is available, optionally runs npm install, then launches.
     */
    public synchronized void start() {
        // RUNNING, STARTING, INSTALLING and STOPPING are rejected. A start during STOPPING must
        // wait until the stop waiter sets STOPPED.
        if (state == BotState.RUNNING || state == BotState.STARTING || state == BotState.INSTALLING
                || state == BotState.STOPPING) {
            log("Bot is already " + (state == BotState.STOPPING ? "stopping — wait for it to finish." : "running."));
            return;
        }
        // Cleared so the next exit of the new process counts as a crash rather than a manual stop.
        manualStop.set(false);
        state = BotState.STARTING;
        log("Starting bot...");
        // A daemon thread, so a pending launch does not keep the JVM alive.
        Thread t = new Thread(this::launchBotWithInstall, "NodeRunner-Launch-" + botName);
        t.setDaemon(true);
        launchThread = t;
        t.start();
    }

    /**
     * Stop the bot. Kills the process cleanly, then forcibly after 5s.
     */
    public synchronized void stop() {
        if (state == BotState.STOPPED || state == BotState.STOPPING) {
            log("Bot is already stopped.");
            return;
        }
        // Must be set before destroy(), so launchBot sees a manual stop when waitFor() returns.
        manualStop.set(true);
        // A launch still fetching Node.js or installing then does not start the process.
        launchThread = null;
        state = BotState.STOPPING;
        log("Stopping bot...");

        // The volatile field is read once, so the interrupt and the null check use the same
        // thread. Interrupting it ends the auto-restart sleep, whose thread then returns without
        // launching.
        Thread restartRef = autoRestartThread;
        if (restartRef != null) {
            restartRef.interrupt();
            autoRestartThread = null;
        }

        if (botProcess != null && botProcess.isAlive()) {
            botProcess.destroy();
            // Non-blocking: wait for exit in a daemon thread
            Thread t = new Thread(() -> {
                try {
                // destroy() asks the process to exit; if it is still alive after 5 s it is killed
                // forcibly.
                if (!botProcess.waitFor(5, TimeUnit.SECONDS)) {
                    botProcess.destroyForcibly();
                    }
                } catch (InterruptedException ignored) {}
                // STOPPED is set only after the process has exited or been killed, and restart()
                // polls for this state.
                state      = BotState.STOPPED;
                startTime  = -1;
                pid        = -1;
                log("Bot stopped.");
                plugin.getWebhookManager().send("bot-stop",
                        ":stop_button: Bot [" + botName + "] stopped.", 0xE74C3C);
            }, "NodeRunner-StopWaiter-" + botName);
            t.setDaemon(true);
            t.start();
        } else {
            state      = BotState.STOPPED;
            startTime  = -1;
            pid        = -1;
            log("Bot stopped.");
            plugin.getWebhookManager().send("bot-stop",
                    ":stop_button: Bot [" + botName + "] stopped.", 0xE74C3C);
        }
    }

    /**
     * Restart the bot: stop → wait → start (runs fully in a background thread).
     */
    public void restart() {
        log("Restarting bot...");
        // restart() is not synchronized itself; stop() and start() each take the lock separately.
        new Thread(() -> {
            stop();
            // Wait until stopped before starting
            long deadline = System.currentTimeMillis() + 10000;
            while (state != BotState.STOPPED && System.currentTimeMillis() < deadline) {
                try { Thread.sleep(200); } catch (InterruptedException ignored) { return; }
            }
            start();
        }, "NodeRunner-Restart-" + botName).start();
    }

    /**
     * Sends a line of text to the bot process's STDIN.
     *
     * @param input The text to send (a newline is appended automatically).
     * @return true if sent, false if the bot isn't running or the write failed.
     */
    public boolean sendStdin(String input) {
        // A newline is appended so each call reaches a line-reading bot as exactly one line.
        if (botProcess == null || !botProcess.isAlive()) return false;
        try {
            OutputStream stdin = botProcess.getOutputStream();
            stdin.write((input + "\n").getBytes(StandardCharsets.UTF_8));
            stdin.flush();
            return true;
        } catch (IOException e) {
            log("[WARN] Failed to write to bot stdin: " + e.getMessage());
            return false;
        }
    }

    /**
     * Installs npm dependencies manually.
     */
    public boolean installDeps() {
        // Runs npm on the calling thread and blocks until it finishes.
        if (!downloader.ensureNodeInstalled(msg -> logManager.log("Downloader", msg))) {
            log("[ERROR] Cannot install: Node.js is not available.");
            return false;
        }
        File botDir = new File(plugin.getDataFolder(), getBotDir());
        File packageJson = new File(botDir, "package.json");
        if (!packageJson.exists()) {
            log("[WARN] No package.json found in " + botDir.getAbsolutePath());
            return false;
        }
        // The bot keeps the state it had before the install, unless it was stopped, crashed or
        // started meanwhile.
        BotState before = state;
        boolean ok = runNpmInstall(botDir);
        if (state == BotState.INSTALLING) state = before;
        return ok;
    }

    // ─── Internal ───────────────────────────────────────────────

    private void launchBotWithInstall() {
        try {
            // 1. Ensure Node.js is downloaded
            boolean ready = downloader.ensureNodeInstalled(msg -> logManager.log("Downloader", msg));
            if (!ready) {
                state = BotState.STOPPED;
                log("[ERROR] Cannot start: Node.js is not available.");
                return;
            }

            // 2. Optionally install npm deps
            if (plugin.getNodeConfig().isAutoInstallDeps()) {
                File botDir = new File(plugin.getDataFolder(), getBotDir());
                File nodeModules = new File(botDir, "node_modules");
                File packageJson  = new File(botDir, "package.json");

                // Install runs only when node_modules is absent. Any existing node_modules, even
                // an incomplete one, skips it.
                if (packageJson.exists() && !nodeModules.exists()) {
                    boolean ok = runNpmInstall(botDir);
                    if (!ok) {
                        state = BotState.STOPPED;
                        log("[ERROR] npm install failed. Bot not started.");
                        return;
                    }
                }
            }

            // 3. Launch, unless stop() or a later start() has taken this launch's place
            Thread current = launchThread;
            if (current != Thread.currentThread()) {
                // After a stop() alone, STOPPED is set again, as runNpmInstall may have replaced it.
                if (current == null) state = BotState.STOPPED;
                return;
            }
            launchBot();

        } catch (Exception e) {
            state = BotState.STOPPED;
            log("[ERROR] Launch failed: " + e.getMessage());
        }
    }

    /**
     * Runs `npm install` as a blocking call in the calling thread.
     *
     * @param workDir Directory containing {@code package.json}.
     * @return {@code true} if npm completed with exit code 0.
     */
    boolean runNpmInstall(File workDir) {
        String npmBin  = downloader.getNpmBinary();
        String nodeBin = downloader.getNodeBinary();

        if (npmBin == null) {
            log("[ERROR] npm binary not found.");
            return false;
        }

        log("Running npm install in " + workDir.getAbsolutePath() + "...");
        // At start-up launchBot then sets RUNNING, or launchBotWithInstall STOPPED on failure;
        // installDeps puts back the state it found, unless another one was set meanwhile.
        state = BotState.INSTALLING;
        plugin.getWebhookManager().send("npm-install", ":package: Running npm install...", 0x9B59B6);

        try {
            // Build a cross-platform command: on Windows, .cmd files need cmd.exe /c;
            // on Linux/macOS npm is a JS script executed via `node npm install`.
            String os = System.getProperty("os.name", "").toLowerCase();
            List<String> cmd;
            if (os.contains("win")) {
                cmd = Arrays.asList("cmd.exe", "/c", npmBin, "install");
            } else {
                cmd = Arrays.asList(nodeBin, npmBin, "install");
            }
            ProcessBuilder pb = new ProcessBuilder(cmd);
            pb.directory(workDir);
            // stderr is merged into stdout so the single reader below drains both, and npm cannot
            // block on a full stderr pipe.
            pb.redirectErrorStream(true);

            // Prepend the Node bin dir to PATH so sub-processes can find node
            if (nodeBin != null) {
                String nodeBinDir = new File(nodeBin).getParent();
                Map<String, String> env = pb.environment();
                String currentPath = env.getOrDefault("PATH", "");
                env.put("PATH", nodeBinDir + File.pathSeparator + currentPath);
            }
            // Order matters: global env vars are applied first, then this bot's, so per-bot values
            // override global ones. Either can also replace PATH.
            pb.environment().putAll(plugin.getNodeConfig().getEnvVars());
            pb.environment().putAll(botEnv);

            Process p = pb.start();

            // Output is read to end of stream before waitFor(), so npm never stalls on a full
            // pipe.
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    logManager.log("npm", line);
                }
            }

            int exit = p.waitFor();
            if (exit == 0) {
                log("npm install completed successfully.");
                plugin.getWebhookManager().send("npm-install", ":white_check_mark: npm install completed.", 0x2ECC71);
                return true;
            } else {
                log("[ERROR] npm install exited with code " + exit);
                plugin.getWebhookManager().send("npm-install", ":x: npm install failed (exit code " + exit + ")", 0xE74C3C);
                return false;
            }

        } catch (Exception e) {
            log("[ERROR] npm install exception: " + e.getMessage());
            return false;
        }

    }

    private void launchBot() {
        String nodeBin = downloader.getNodeBinary();
        if (nodeBin == null) {
            log("[ERROR] Node binary path not found.");
            state = BotState.STOPPED;
            return;
        }

        File entryFile = new File(plugin.getDataFolder(), entryFilePath);
        if (!entryFile.exists()) {
            log("[ERROR] Entry file not found: " + entryFile.getAbsolutePath());
            log("  Place your bot code in: " + entryFile.getAbsolutePath());
            state = BotState.STOPPED;
            return;
        }

        // The bot runs in its entry file's folder, so relative paths inside it resolve there.
        File workDir = entryFile.getParentFile();

        try {
            ProcessBuilder pb = new ProcessBuilder(nodeBin, entryFile.getAbsolutePath());
            pb.directory(workDir);
            // The streams are kept separate so lines are tagged stdout or stderr. Each needs its
            // own reader thread below, or the bot can block on a full pipe.
            pb.redirectErrorStream(false);

            Map<String, String> env = pb.environment();
            String nodeBinDir = new File(nodeBin).getParent();
            String currentPath = env.getOrDefault("PATH", "");
            env.put("PATH", nodeBinDir + File.pathSeparator + currentPath);

            env.putAll(plugin.getNodeConfig().getEnvVars());
            env.putAll(botEnv);

            botProcess = pb.start();
            state      = BotState.RUNNING;
            startTime  = System.currentTimeMillis();
            pid        = (int) botProcess.pid();

            log("Bot started! PID: " + pid);
            plugin.getWebhookManager().send("bot-start",
                    ":green_circle: Bot [" + botName + "] started (PID " + pid + ")", 0x2ECC71);

            // ── TunnelMC suggestion ─────────────────────────────────────
            if (botName.equals("default") && plugin.getNodeConfig().isTunnelMCIntegrationEnabled()) {
                checkTunnelMCSuggestion();
            }

            // ── Pipe stdout ─────────────────────────────────────────────
            Thread stdoutThread = new Thread(() -> pipeStream(botProcess.getInputStream(), "stdout"),
                    "NodeRunner-stdout-" + botName);
            stdoutThread.setDaemon(true);
            stdoutThread.start();

            // ── Pipe stderr ─────────────────────────────────────────────
            Thread stderrThread = new Thread(() -> pipeStream(botProcess.getErrorStream(), "stderr"),
                    "NodeRunner-stderr-" + botName);
            stderrThread.setDaemon(true);
            stderrThread.start();

            // ── Wait for exit ───────────────────────────────────────────
            int exitCode = botProcess.waitFor();
            // Uptime is taken before startTime is reset to -1.
            long uptime  = System.currentTimeMillis() - startTime;
            startTime = -1;
            pid       = -1;

            // Set by stop() before the process is destroyed, so an exit caused by stop() lands
            // here: no crash webhook and no auto-restart. The stop waiter thread sends the
            // "bot-stop" webhook instead.
            if (manualStop.get()) {
                state = BotState.STOPPED;
                return;
            }

            state = BotState.CRASHED;
            log("[WARN] Bot exited with code " + exitCode + " (uptime: " + formatUptime(uptime) + ")");
            plugin.getWebhookManager().send("bot-crash",
                    ":red_circle: Bot [" + botName + "] crashed!" +
                    " Exit code: " + exitCode +
                    " | Uptime: " + formatUptime(uptime),
                    0xE74C3C);

            handleCrash(uptime);

        } catch (Exception e) {
            state = BotState.STOPPED;
            log("[ERROR] Bot process error: " + e.getMessage());
        }
    }

    /** Reads lines from a stream and feeds them to LogManager + optional webhook live stream. */
    private void pipeStream(InputStream is, String source) {
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                logManager.log(source, line);
                // The config is checked per line, so turning log-line webhooks on or off applies
                // to a running bot.
                if (plugin.getNodeConfig().isWebhookEventEnabled("log-lines")) {
                    plugin.getWebhookManager().sendRaw(
                            source.equals("stderr") ? ":warning: `" + line + "`" : "`" + line + "`");
                }
            }
        } catch (IOException ignored) {
            // Stream closed when process stops
        }
    }

    /** Handles a crash: decides whether to auto-restart based on crash-loop config. */
    private void handleCrash(long uptimeMs) {
        if (!plugin.getNodeConfig().isAutoRestart()) {
            state = BotState.STOPPED;
            return;
        }

        // Slide the crash-window buffer
        long now      = System.currentTimeMillis();
        // Converted to milliseconds; 60 s gives 60000.
        int windowMs  = plugin.getNodeConfig().getCrashWindowSeconds() * 1000;
        int maxRestarts = plugin.getNodeConfig().getMaxRestarts();

        // ArrayDeque is not thread-safe, and handleCrash runs on whichever thread ran launchBot,
        // which is either the launch thread or an auto-restart thread.
        synchronized (crashTimes) {
            crashTimes.addLast(now);
            // Remove crash timestamps outside the window
            while (!crashTimes.isEmpty() && (now - crashTimes.peekFirst()) > windowMs) {
                crashTimes.pollFirst();
            }

            // A maxRestarts of zero or less turns the crash-loop guard off, so restarts never end.
            if (maxRestarts > 0 && crashTimes.size() >= maxRestarts) {
                state = BotState.STOPPED;
                log("[ERROR] Crash loop detected! " + crashTimes.size() + " crashes in "
                        + plugin.getNodeConfig().getCrashWindowSeconds() + "s. Stopping auto-restart.");
                plugin.getWebhookManager().send("bot-crash",
                        ":skull: Crash loop detected for [" + botName + "]! Use `/nodebot start " + botName + "` to retry.",
                        0xE74C3C);
                return;
            }
        }

        int delay = plugin.getNodeConfig().getRestartDelaySeconds();
        // Counts only scheduled auto-restarts, not manual starts.
        totalRestarts++;
        log("Restarting in " + delay + "s... (restart #" + totalRestarts + ")");
        // STARTING during the delay makes start() reject a second launch, while stop() is still
        // accepted.
        state = BotState.STARTING;

        Thread t = new Thread(() -> {
            // The long literal keeps delay * 1000 from overflowing int for large delays.
            try { Thread.sleep(delay * 1000L); } catch (InterruptedException ignored) { return; }
            // From here this thread waits on the bot, which stop() must not interrupt.
            autoRestartThread = null;
            // Checked again after the sleep, because stop() can run after the sleep ends but
            // before the launch.
            if (!manualStop.get()) launchBot();
        }, "NodeRunner-AutoRestart-" + botName);
        t.setDaemon(true);
        // An auto-restart calls launchBot directly, skipping the Node.js check and npm install.
        autoRestartThread = t;
        t.start();
    }

    /** Derives the bot directory from the entry file path (strips filename). */
    public String getBotDir() {
        // Only '/' is treated as a separator. "bots/alpha/index.js" gives "bots/alpha", while
        // "index.js" or "/index.js" gives "bot".
        int slash = entryFilePath.lastIndexOf('/');
        return slash > 0 ? entryFilePath.substring(0, slash) : "bot";
    }

    // ─── TunnelMC integration ────────────────────────────────────────────────

    /**
     * Checks if TunnelMC is installed and already exposing this bot's dashboard port,
     * and logs the public URL if so. TunnelMC is inspected reflectively, which keeps
     * NodeRunner usable without TunnelMC as a hard dependency.
     */
    private void checkTunnelMCSuggestion() {
        try {
            Plugin tunnelMC =
                    plugin.getServer().getPluginManager().getPlugin("TunnelMC");
            if (tunnelMC == null || !tunnelMC.isEnabled()) return;

            // Reflectively find the TunnelManager via getTunnelManager()
            Object tunnelManager = tunnelMC.getClass()
                    .getMethod("getTunnelManager").invoke(tunnelMC);

            // TunnelManager has getAllTunnels() returning a collection of tunnels
            @SuppressWarnings("unchecked")
            Collection<Object> allTunnels = (Collection<Object>)
                    tunnelManager.getClass().getMethod("getAllTunnels").invoke(tunnelManager);

            int dashboardPort = plugin.getNodeConfig().getDashboardPort();
            for (Object tunnel : allTunnels) {
                // The cast unboxes an Integer. Any reflection or cast failure falls to the catch
                // and the check is skipped.
                int port = (int) tunnel.getClass().getMethod("getPort").invoke(tunnel);
                String url = (String) tunnel.getClass().getMethod("getPublicUrl").invoke(tunnel);
                if (port == dashboardPort && url != null) {
                    log("[TunnelMC] Dashboard is publicly accessible at: " + url);
                    return;
                }
            }
        } catch (Exception ignored) {
            // TunnelMC not present or API changed — silently skip
        }
    }

    private void log(String msg) {
        logManager.log("BotMgr", msg);
        plugin.getLogger().info("[" + botName + "] " + msg);
    }

    // ─── Helpers ────────────────────────────────────────────────

    public static String formatUptime(long ms) {
        // Example: 3725000 ms is 3725 s, which gives "1h 2m 5s". Anything under 1000 ms gives
        // "0s".
        long s = ms / 1000;
        if (s < 60) return s + "s";
        long m = s / 60; s %= 60;
        if (m < 60) return m + "m " + s + "s";
        long h = m / 60; m %= 60;
        return h + "h " + m + "m " + s + "s";
    }

    // ─── Getters ─────────────────────────────────────────────────

    public String getBotName() { return botName; }
    public BotState getState() { return state; }
    public long getStartTime()  { return startTime; }
    public int getTotalRestarts() { return totalRestarts; }
    public int  getPid()        { return pid; }
    public LogManager getLogManager() { return logManager; }
    public NodeDownloader getDownloader() { return downloader; }
    public String getEntryFilePath() { return entryFilePath; }

    public String getUptimeString() {
        // startTime is -1 whenever no process is running.
        if (startTime < 0) return "N/A";
        return formatUptime(System.currentTimeMillis() - startTime);
    }

    /**
     * stop() returns without waiting for the process to exit before the log is closed.
     */
    public void shutdown() {
        stop();
        logManager.close();
    }
}
