package dev.spider.noderunner;

import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Test-only plug-in named TunnelMC. It is its own tunnel manager and, once a test sets publicUrl,
 * its one tunnel, on the given port.
 */
public class TunnelMC extends JavaPlugin {

    static volatile int port;
    static volatile String publicUrl;

    public TunnelMC getTunnelManager() { return this; }
    public List<TunnelMC> getAllTunnels() { return publicUrl == null ? List.of() : List.of(this); }
    public int getPort() { return port; }
    public String getPublicUrl() { return publicUrl; }
}
