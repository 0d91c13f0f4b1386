package dev.spider.noderunner.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.spider.noderunner.NodeRunnerPlugin;
import dev.spider.noderunner.node.LogManager;
import dev.spider.noderunner.node.NodeManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The web dashboard, behind the dashboard password (HTTP Basic, any user name):
 * GET / is the page, GET /api/status the bots as JSON, POST /api/start|stop|restart/<bot> controls
 * a bot, POST /api/stdin/<bot> sends the request body as a line to its stdin, and
 * GET /api/logs/<bot> streams its log as server-sent events.
 */
public class DashboardServer {

    private final NodeRunnerPlugin plugin;
    private HttpServer server;
    private ExecutorService pool;

    public DashboardServer(NodeRunnerPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        String bind = plugin.getNodeConfig().getDashboardBindAddress();
        int port = plugin.getNodeConfig().getDashboardPort();
        try {
            server = HttpServer.create(new InetSocketAddress(bind, port), 0);
        } catch (IOException e) {
            plugin.getLogger().severe("Dashboard could not listen on " + bind + ":" + port + ": " + e.getMessage());
            return;
        }
        server.createContext("/", this::handle).setAuthenticator(new BasicAuthenticator("NodeRunner") {
            @Override
            public boolean checkCredentials(String user, String password) {
                return password.equals(plugin.getNodeConfig().getDashboardPassword());
            }
        });
        // Each open live log holds a thread, so the pool grows with them.
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.start();
        plugin.getLogger().info("Dashboard listening on http://" + bind + ":" + port);
    }

    public void stop() {
        if (server == null) return;
        server.stop(0);
        // Interrupts the live logs still open.
        pool.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        if (parts.length <= 1) {
            try (InputStream page = getClass().getResourceAsStream("/dashboard.html")) {
                respond(ex, 200, "text/html", new String(page.readAllBytes(), StandardCharsets.UTF_8));
            }
            return;
        }
        if (parts.length == 3 && parts[2].equals("status")) {
            JsonArray bots = new JsonArray();
            for (NodeManager mgr : plugin.getAllNodeManagers().values()) {
                JsonObject bot = new JsonObject();
                bot.addProperty("name", mgr.getBotName());
                bot.addProperty("state", mgr.getState().name());
                bot.addProperty("uptime", mgr.getUptimeString());
                bot.addProperty("pid", mgr.getPid());
                bot.addProperty("restarts", mgr.getTotalRestarts());
                bots.add(bot);
            }
            respond(ex, 200, "application/json", bots.toString());
            return;
        }
        NodeManager mgr = parts.length == 4 ? plugin.getNodeManager(parts[3]) : null;
        if (mgr == null) {
            respond(ex, 404, "text/plain", "Not found");
            return;
        }
        switch (parts[2]) {
            case "start", "stop", "restart" -> {
                // Process control runs off the request thread, as the command does it.
                Runnable action = parts[2].equals("start") ? mgr::start
                        : parts[2].equals("stop") ? mgr::stop : mgr::restart;
                plugin.getServer().getScheduler().runTaskAsynchronously(plugin, action);
                respond(ex, 202, "application/json", "{\"ok\":true}");
            }
            case "stdin" -> {
                String line = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                boolean sent = mgr.sendStdin(line);
                respond(ex, 200, "application/json", "{\"sent\":" + sent + "}");
            }
            case "logs" -> streamLog(ex, mgr.getLogManager());
            default -> respond(ex, 404, "text/plain", "Not found");
        }
    }

    /** Sends the recent history, then every new line, until the client goes away. */
    private void streamLog(HttpExchange ex, LogManager logs) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        OutputStream os = ex.getResponseBody();
        // LogManager.log holds the same lock, so no line falls between the history and the stream,
        // and the keep-alive below never writes into a line being broadcast.
        synchronized (logs) {
            for (String line : logs.getRecentLines(plugin.getNodeConfig().getDashboardLogHistory())) {
                os.write(LogManager.sseEvent(line));
            }
            os.flush();
            logs.addSseSubscriber(os);
        }
        try {
            // A comment line every 15 s finds out when the client has gone.
            while (true) {
                Thread.sleep(15000);
                synchronized (logs) {
                    os.write(":\n\n".getBytes(StandardCharsets.UTF_8));
                    os.flush();
                }
            }
        } catch (IOException | InterruptedException ignored) {
            // The client went away or the dashboard stopped.
        } finally {
            logs.removeSseSubscriber(os);
            ex.close();
        }
    }

    private void respond(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
