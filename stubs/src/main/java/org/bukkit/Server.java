package org.bukkit;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

/**
 * Stand-in for the game server's API: the server members the plug-in calls.
 */
public interface Server {
    PluginManager getPluginManager();

    Player[] getOnlinePlayers();

    /**
     * Returns the online player of that name, or null.
     */
    Player getPlayer(String name);
}
