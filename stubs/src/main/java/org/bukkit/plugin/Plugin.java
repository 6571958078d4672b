package org.bukkit.plugin;

/**
 * Stand-in for the game server's API: a loaded plug-in.
 */
public interface Plugin {
}
