/*
 * Records one bot's output in three places at once: an appended UTF-8 file under the plugin's logs
 * folder, an in-memory tail of the most recent lines, and every registered server-sent-events
 * stream. log is the single entry point. It timestamps the line, writes and flushes it, rotates
 * the file once the file reaches the size limit, then updates the tail and pushes the event to
 * every stream. Callers add and remove streams, and a stream whose write fails is dropped
 * automatically. close ends the file writer and forgets all streams.
 */
package dev.spider.noderunner.node;

import dev.spider.noderunner.NodeRunnerPlugin;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LogManager {

    /**
     * 5 MiB, checked after each write, so the file can exceed it by the last line written.
     */
    private static final long MAX_LOG_SIZE = 5 * 1024 * 1024;
    private static final int MAX_ROTATIONS = 3;
    /**
     * Caps what getRecentLines can ever return, whatever max is passed.
     */
    private static final int RING_BUFFER_SIZE = 500;

    private final NodeRunnerPlugin plugin;
    private final File logFile;
    private final String logBaseName;
    /**
     * Null after a failed open or rotation; log then skips the file but still updates the tail and
     * the streams.
     */
    private BufferedWriter writer;
    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final ArrayDeque<String> recentLines = new ArrayDeque<>();
    /**
     * Copy-on-write, so broadcasts can iterate while other threads add or remove subscribers
     * without sharing the log lock.
     */
    private final CopyOnWriteArrayList<OutputStream> sseSubscribers = new CopyOnWriteArrayList<>();

    public LogManager(NodeRunnerPlugin plugin) {
        this(plugin, "default");
    }

    public LogManager(NodeRunnerPlugin plugin, String botName) {
        this.plugin = plugin;
        // "default" maps to bot.log and any other name to bot-<name>.log, e.g. "alpha" gives
        // bot-alpha.log, base name bot-alpha, and backups bot-alpha.log.1 to .3.
        String fileName = botName.equals("default") ? "bot.log" : "bot-" + botName + ".log";
        this.logBaseName = fileName.replace(".log", "");
        this.logFile = new File(plugin.getDataFolder(), "logs/" + fileName);
        try {
            logFile.getParentFile().mkdirs();
            openWriter();
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to open log file: " + e.getMessage());
        }
    }

    private void openWriter() throws IOException {
        // Opened in append mode, so lines from earlier runs stay in the file.
        writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(logFile, true), StandardCharsets.UTF_8));
    }

    /**
     * Synchronized so that lines from concurrent callers appear in the same order in the file, the
     * tail and the streams.
     */
    public synchronized void log(String source, String line) {
        String timestamp = LocalTime.now().format(TIME_FMT);
        String entry = "[" + timestamp + "][" + source + "] " + line;
        try {
            if (writer != null) {
                writer.write(entry);
                writer.newLine();
                // Flushing each line lets the size check below see the bytes on disk and makes
                // every line visible to file readers at once.
                writer.flush();
                rotateIfNeeded();
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Log write error: " + e.getMessage());
        }
        // Runs even when the file write failed, so the dashboard still gets the line.
        recentLines.addLast(entry);
        if (recentLines.size() > RING_BUFFER_SIZE) {
            recentLines.removeFirst();
        }
        broadcastSSE(entry);
    }

    /** One server-sent event carrying the line, for the live streams and the dashboard's history. */
    public static byte[] sseEvent(String line) {
        // A blank line ends an SSE event, so embedded line breaks would split it: "a\nb" becomes
        // "data: a b\n\n".
        String escaped = line.replace("\n", " ").replace("\r", "");
        return ("data: " + escaped + "\n\n").getBytes(StandardCharsets.UTF_8);
    }

    private void broadcastSSE(String line) {
        byte[] payload = sseEvent(line);
        // Failed streams are collected and removed after the loop rather than during it.
        List<OutputStream> dead = new ArrayList<>();
        for (OutputStream os : sseSubscribers) {
            try {
                os.write(payload);
                os.flush();
            } catch (IOException e) {
                dead.add(os);
            }
        }
        sseSubscribers.removeAll(dead);
    }

    private void rotateIfNeeded() throws IOException {
        if (logFile.length() < MAX_LOG_SIZE) return;
        if (writer != null) { writer.close(); writer = null; }
        // Works from the oldest backup down: .3 is deleted, .2 becomes .3 and .1 becomes .2.
        // Moving in that order means no backup is overwritten before it has been shifted.
        for (int i = MAX_ROTATIONS; i >= 1; i--) {
            File f = new File(logFile.getParent(), logBaseName + ".log." + i);
            if (f.exists()) {
                if (i == MAX_ROTATIONS) {
                    f.delete();
                } else {
                    f.renameTo(new File(logFile.getParent(), logBaseName + ".log." + (i + 1)));
                }
            }
        }
        logFile.renameTo(new File(logFile.getParent(), logBaseName + ".log.1"));
        // Reopening creates a fresh, empty file at the original path.
        openWriter();
    }

    public synchronized List<String> getRecentLines(int max) {
        // Copies under the lock, so the returned sublist is a view of that copy and does not
        // change with later logging; a max at or above the size returns everything.
        List<String> list = new ArrayList<>(recentLines);
        if (list.size() > max) {
            return list.subList(list.size() - max, list.size());
        }
        return list;
    }

    public void addSseSubscriber(OutputStream os) {
        sseSubscribers.add(os);
    }

    public void removeSseSubscriber(OutputStream os) {
        sseSubscribers.remove(os);
    }

    public void close() {
        try {
            if (writer != null) writer.close();
        } catch (IOException ignored) {}
        // Pending writes to streams are not attempted after this; the streams themselves are not
        // closed here.
        sseSubscribers.clear();
    }

    public File getLogFile() {
        return logFile;
    }
}
