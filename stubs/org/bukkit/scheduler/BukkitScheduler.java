// Stand-in for Bukkit's scheduler, not the real one: asynchronous tasks run on background threads.
package org.bukkit.scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private final ExecutorService pool = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "Server-Async");
        thread.setDaemon(true);
        return thread;
    });

    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        pool.execute(task);
    }
}
