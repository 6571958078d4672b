package org.bukkit.event;

/**
 * Stand-in for the game server's API: a class whose EventHandler methods get registered.
 */
public interface Listener {
}
