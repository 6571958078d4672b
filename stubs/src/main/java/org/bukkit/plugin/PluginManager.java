package org.bukkit.plugin;

import org.bukkit.event.Listener;

/**
 * Stand-in for the game server's API: where plug-ins register their listeners.
 */
public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);
}
