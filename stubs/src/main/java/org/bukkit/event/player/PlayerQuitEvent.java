package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Stand-in for the game server's API: the player goes offline.
 */
public class PlayerQuitEvent extends PlayerEvent {
    public PlayerQuitEvent(final Player player) {
	super(player);
    }
}
