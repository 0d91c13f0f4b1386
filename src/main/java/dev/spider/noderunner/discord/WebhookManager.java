package dev.spider.noderunner.discord;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.spider.noderunner.NodeRunnerPlugin;
import dev.spider.noderunner.config.PluginConfig;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Posts Discord webhook messages. The switches and the URL are read from the config at each send,
 * and posts go out one by one on a single background thread, so no bot or server thread waits on
 * Discord.
 */
public class WebhookManager {

    private final NodeRunnerPlugin plugin;
    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();
    private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "NodeRunner-Webhook");
        t.setDaemon(true);
        return t;
    });

    public WebhookManager(NodeRunnerPlugin plugin) {
        this.plugin = plugin;
    }

    /** Posts one embed when the webhook, its URL and this event are all enabled. */
    public void send(String event, String message, int color) {
        if (!plugin.getNodeConfig().isWebhookEventEnabled(event)) return;
        JsonObject embed = new JsonObject();
        embed.addProperty("description", message);
        embed.addProperty("color", color);
        JsonArray embeds = new JsonArray();
        embeds.add(embed);
        JsonObject body = new JsonObject();
        body.add("embeds", embeds);
        post(body);
    }

    /** Posts a plain text message when the webhook and its URL are set. */
    public void sendRaw(String text) {
        JsonObject body = new JsonObject();
        body.addProperty("content", text);
        post(body);
    }

    private void post(JsonObject body) {
        PluginConfig cfg = plugin.getNodeConfig();
        String url = cfg.getWebhookUrl();
        if (!cfg.isWebhookEnabled() || url.isBlank()) return;
        try {
            sender.execute(() -> {
                try {
                    HttpRequest req = HttpRequest.newBuilder()
                            .uri(URI.create(url))
                            .timeout(Duration.ofSeconds(30))
                            .header("Content-Type", "application/json")
                            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                            .build();
                    int status = client.send(req, HttpResponse.BodyHandlers.discarding()).statusCode();
                    if (status >= 300) plugin.getLogger().warning("Discord webhook answered HTTP " + status);
                } catch (Exception e) {
                    plugin.getLogger().warning("Discord webhook failed: " + e.getMessage());
                }
            });
        } catch (RejectedExecutionException ignored) {
            // Sent after shutdown(): dropped.
        }
    }

    public void shutdown() {
        sender.shutdown();
    }
}
