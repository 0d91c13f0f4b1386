/*
 * Resolves a usable Node.js binary and records its path, with the matching npm path, in
 * nodejs/node.properties; getNodeBinary and getNpmBinary later return those paths without checking
 * that they exist. A download picks a version from the dist index.json: the first entry with the
 * pinned major, or else the first LTS entry. It builds the platform archive URL, streams the
 * archive to disk and unpacks it, with Java's zip reader on Windows and the system tar elsewhere,
 * then saves the paths. Progress goes to an optional per-call callback and to the plugin logger,
 * and webhook messages mark the main stages. The callback field is shared state that is valid only
 * during one synchronized ensureNodeInstalled call.
 */
package dev.spider.noderunner.node;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.spider.noderunner.NodeRunnerPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Finds a Node.js binary in this order: configured node-executable, the path recorded in
 * node.properties, then a fresh download from node-dist-url.
 */
public class NodeDownloader {

    private final NodeRunnerPlugin plugin;
    private final File nodejsDir;
    private final File propsFile;
    /**
     * Set only for the duration of ensureNodeInstalled; both overloads are synchronized, so
     * concurrent calls cannot swap each other's callback.
     */
    private Consumer<String> logger;

    public NodeDownloader(NodeRunnerPlugin plugin) {
        this.plugin = plugin;
        this.nodejsDir = new File(plugin.getDataFolder(), "nodejs");
        this.propsFile = new File(nodejsDir, "node.properties");
    }

    public synchronized boolean ensureNodeInstalled(Consumer<String> logger) {
        this.logger = logger;
        try {
            return doEnsureNodeInstalled();
        } finally {
            // Cleared even when an exception escapes, so later log calls never reach a stale
            // callback.
            this.logger = null;
        }
    }

    public synchronized boolean ensureNodeInstalled() {
        return ensureNodeInstalled(null);
    }

    private boolean doEnsureNodeInstalled() {
        String custom = plugin.getNodeConfig().getNodeExecutable();
        // A configured binary takes priority; if it is missing or not executable the method
        // returns false instead of falling back to a download.
        if (custom != null && !custom.isBlank()) {
            File f = new File(custom);
            if (f.exists() && f.canExecute()) {
                log("Using custom Node.js binary: " + custom);
                // Records the custom node next to the npm expected in the same directory.
                saveProps(custom, resolveNpmFromNode(custom));
                return true;
            }
            log("[ERROR] Custom node-executable not found or not executable: " + custom);
            return false;
        }

        if (propsFile.exists()) {
            Properties p = loadProps();
            String nodePath = p.getProperty("node");
            // Only the node path is verified; a recorded npm path is trusted as it is.
            if (nodePath != null && new File(nodePath).exists()) {
                log("Node.js already installed: " + nodePath);
                return true;
            }
        }

        return downloadNode();
    }

    public String getNodeBinary() {
        String custom = plugin.getNodeConfig().getNodeExecutable();
        // Returns null when no custom binary is set and node.properties is absent, unreadable or
        // has no "node" key.
        if (custom != null && !custom.isBlank()) return custom;

        Properties p = loadProps();
        return p.getProperty("node");
    }

    public String getNpmBinary() {
        String custom = plugin.getNodeConfig().getNodeExecutable();
        if (custom != null && !custom.isBlank()) {
            return resolveNpmFromNode(custom);
        }

        Properties p = loadProps();
        return p.getProperty("npm");
    }

    private boolean downloadNode() {
        try {
            nodejsDir.mkdirs();

            String version;
            // Trimmed, so " 20 " still matches major 20.
            String pinned = plugin.getNodeConfig().getNodeVersion().trim();
            if (!pinned.isEmpty()) {
                log("Node.js version pinned to major: " + pinned);
                plugin.getWebhookManager().send("node-download", ":arrow_down: Fetching Node.js v" + pinned + ".x version info...", 0x3498db);
                version = fetchPinnedVersion(pinned);
                if (version == null) {
                    log("[ERROR] Could not find Node.js version matching major: " + pinned);
                    return false;
                }
            } else {
                log("Fetching Node.js LTS version info...");
                plugin.getWebhookManager().send("node-download", ":arrow_down: Fetching Node.js LTS version info...", 0x3498db);
                version = fetchLatestLTSVersion();
                if (version == null) {
                    log("[ERROR] Could not fetch Node.js version list from nodejs.org");
                    return false;
                }
            }

            log("Selected version: " + version);

            String os = detectOS();
            String arch = detectArch();
            log("Detected platform: " + os + "-" + arch);

            String filename;
            String downloadUrl;
            String distBase = plugin.getNodeConfig().getNodeDistUrl();
            // Windows gets a .zip, other platforms a .tar.gz, e.g. version v20.11.0 on linux x64
            // gives <node-dist-url>v20.11.0/node-v20.11.0-linux-x64.tar.gz.
            if (os.equals("win")) {
                filename = "node-" + version + "-win-" + arch + ".zip";
                downloadUrl = distBase + version + "/" + filename;
            } else {
                filename = "node-" + version + "-" + os + "-" + arch + ".tar.gz";
                downloadUrl = distBase + version + "/" + filename;
            }

            File archiveFile = new File(nodejsDir, filename);

            log("Downloading: " + downloadUrl);
            plugin.getWebhookManager().send("node-download", ":arrow_down: Downloading Node.js " + version + " (" + os + "-" + arch + ")...", 0x3498db);
            // Writes over any leftover archive of the same name.
            downloadFile(downloadUrl, archiveFile);

            log("Download complete. Extracting...");

            String extractedDir;
            if (os.equals("win")) {
                extractedDir = extractZip(archiveFile, nodejsDir);
            } else {
                extractedDir = extractTar(archiveFile, nodejsDir);
            }

            // extractZip yields null when no entry name contains a slash; extractTar falls back to
            // a name derived from the archive instead.
            if (extractedDir == null) {
                log("[ERROR] Extraction failed.");
                return false;
            }

            // Deleted only after a successful extraction; on failure the archive stays in the
            // nodejs folder.
            archiveFile.delete();

            String nodeBin, npmBin;
            if (os.equals("win")) {
                nodeBin = new File(nodejsDir, extractedDir + "/node.exe").getAbsolutePath();
                npmBin = new File(nodejsDir, extractedDir + "/npm.cmd").getAbsolutePath();
            } else {
                File extractedPath = new File(nodejsDir, extractedDir);
                nodeBin = new File(extractedPath, "bin/node").getAbsolutePath();
                npmBin = new File(extractedPath, "bin/npm").getAbsolutePath();
                // Sets the execute bit on both files so they can be launched directly.
                new File(nodeBin).setExecutable(true);
                new File(npmBin).setExecutable(true);
            }

            saveProps(nodeBin, npmBin);

            log("Node.js installed successfully!");
            log("  node: " + nodeBin);
            log("  npm:  " + npmBin);
            plugin.getWebhookManager().send("node-download", ":white_check_mark: Node.js " + version + " installed successfully!", 0x2ecc71);
            return true;

        } catch (Exception e) {
            log("[ERROR] Node.js download failed: " + e.getMessage());
            plugin.getLogger().severe("Node.js download failed: " + e.getMessage());
            return false;
        }
    }

    private String fetchPinnedVersion(String major) throws Exception {
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .build();

        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(plugin.getNodeConfig().getNodeDistUrl() + "index.json"))
                .timeout(Duration.ofSeconds(30))
                .GET()
                .build();

        HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
        JsonArray arr = JsonParser.parseString(resp.body()).getAsJsonArray();

        // Returns the first entry whose major matches, so the order of the index decides which
        // release is chosen.
        for (JsonElement elem : arr) {
            JsonObject obj = elem.getAsJsonObject();
            String version = obj.get("version").getAsString();
            String noV = version.startsWith("v") ? version.substring(1) : version;
            // "v20.11.0" becomes "20.11.0" and then "20"; the comparison is textual, so a pin of
            // "020" never matches.
            String vMajor = noV.split("\\.")[0];
            if (vMajor.equals(major)) return version;
        }
        return null;
    }

    private String fetchLatestLTSVersion() throws Exception {
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .build();

        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(plugin.getNodeConfig().getNodeDistUrl() + "index.json"))
                .timeout(Duration.ofSeconds(30))
                .GET()
                .build();

        HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
        JsonArray arr = JsonParser.parseString(resp.body()).getAsJsonArray();

        for (JsonElement elem : arr) {
            JsonObject obj = elem.getAsJsonObject();
            JsonElement lts = obj.get("lts");
            // In the index, "lts" is false for non-LTS releases and a codename string for LTS
            // ones; only a string value selects an entry.
            if (lts.isJsonPrimitive() && lts.getAsJsonPrimitive().isBoolean() && !lts.getAsBoolean()) continue;
            if (lts.isJsonPrimitive() && lts.getAsJsonPrimitive().isString()) {
                return obj.get("version").getAsString();
            }
        }
        return null;
    }

    private void downloadFile(String url, File dest) throws Exception {
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(30))
                .followRedirects(HttpClient.Redirect.ALWAYS)
                .build();

        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofMinutes(10))
                .GET()
                .build();

        HttpResponse<InputStream> resp = client.send(req, HttpResponse.BodyHandlers.ofInputStream());
        // -1 when the header is missing, in which case no progress is logged.
        long total = resp.headers().firstValueAsLong("Content-Length").orElse(-1);

        try (InputStream in = resp.body();
             FileOutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            long downloaded = 0;
            int n;
            int lastPct = -1;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                downloaded += n;
                if (total > 0) {
                    // E.g. 5,000,000 of 25,000,000 bytes gives 20; progress is logged only at
                    // multiples of 10, and lastPct stops the many chunks that share a percentage
                    // from repeating it.
                    int pct = (int) (downloaded * 100 / total);
                    if (pct != lastPct && pct % 10 == 0) {
                        log("  Download progress: " + pct + "%");
                        lastPct = pct;
                    }
                }
            }
        }
    }

    private String extractZip(File archive, File destDir) throws IOException {
        String firstDir = null;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                // The top folder comes from the first name containing a slash, e.g.
                // "node-v20.11.0-win-x64/node.exe" gives "node-v20.11.0-win-x64".
                if (firstDir == null && name.contains("/")) {
                    firstDir = name.substring(0, name.indexOf('/'));
                }
                File out = new File(destDir, name);
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    out.getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(out)) {
                        byte[] buf = new byte[8192];
                        int n;
                        // Reading stops at -1 at the end of the current entry, not at the end of
                        // the archive.
                        while ((n = zip.read(buf)) != -1) {
                            fos.write(buf, 0, n);
                        }
                    }
                }
                zip.closeEntry();
            }
        }
        return firstDir;
    }

    private String extractTar(File archive, File destDir) throws IOException, InterruptedException {
        // No compression flag is passed, so tar detects the archive format itself.
        ProcessBuilder pb = new ProcessBuilder("tar", "xf", archive.getAbsolutePath(), "-C", destDir.getAbsolutePath());
        pb.redirectErrorStream(true);
        Process p = pb.start();

        // Tar's output is drained before waitFor so the process cannot block on a full pipe.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line;
            while ((line = br.readLine()) != null) {
                log("  tar: " + line);
            }
        }

        int exit = p.waitFor();
        if (exit != 0) {
            log("[ERROR] tar exited with code " + exit);
            return null;
        }

        String dirName = null;
        // A second tar pass lists the archive to learn its top-level folder name.
        ProcessBuilder listPb = new ProcessBuilder("tar", "tf", archive.getAbsolutePath());
        listPb.redirectErrorStream(true);
        Process listP = listPb.start();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(listP.getInputStream()))) {
            String firstEntry = br.readLine();
            if (firstEntry != null && firstEntry.contains("/")) {
                dirName = firstEntry.substring(0, firstEntry.indexOf('/'));
            }
            // drain the rest of the listing so the process can exit
            while (br.readLine() != null) {
            }
        }
        listP.waitFor();

        if (dirName == null || dirName.isBlank()) {
            String archiveName = archive.getName();
            // E.g. node-v20.11.0-linux-x64.tar.gz gives node-v20.11.0-linux-x64.
            dirName = archiveName.replace(".tar.gz", "").replace(".tar.xz", "");
        }
        return dirName;
    }

    private String detectOS() {
        String os = System.getProperty("os.name", "").toLowerCase();
        // Windows is checked first, then macOS; any other system is treated as Linux.
        if (os.contains("win")) return "win";
        if (os.contains("mac") || os.contains("darwin")) return "darwin";
        return "linux";
    }

    private String detectArch() {
        String arch = System.getProperty("os.arch", "").toLowerCase();
        if (arch.equals("aarch64") || arch.equals("arm64")) return "arm64";
        // Every architecture other than the two ARM64 names, including 32-bit ones, is reported as
        // x64.
        return "x64";
    }

    private String resolveNpmFromNode(String nodePath) {
        File nodeFile = new File(nodePath);
        // npm is assumed to sit in the same directory as the node binary.
        File binDir = nodeFile.getParentFile();
        String os = detectOS();
        if (os.equals("win")) {
            return new File(binDir, "npm.cmd").getAbsolutePath();
        }
        return new File(binDir, "npm").getAbsolutePath();
    }

    private Properties loadProps() {
        Properties p = new Properties();
        if (propsFile.exists()) {
            try (FileInputStream fis = new FileInputStream(propsFile)) {
                // A read error is ignored and yields empty properties, so callers see null paths
                // and ensureNodeInstalled downloads again.
                p.load(fis);
            } catch (IOException ignored) {
            }
        }
        return p;
    }

    private void saveProps(String nodeBin, String npmBin) {
        Properties p = new Properties();
        p.setProperty("node", nodeBin);
        // The npm key is omitted when it is null, and storing replaces the whole file.
        if (npmBin != null) p.setProperty("npm", npmBin);
        try (FileOutputStream fos = new FileOutputStream(propsFile)) {
            p.store(fos, "NodeRunner binary paths");
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save node.properties: " + e.getMessage());
        }
    }

    private void log(String msg) {
        // Every message also goes to the plugin logger, whether or not a callback is set.
        if (logger != null) logger.accept(msg);
        plugin.getLogger().info(msg);
    }
}
