package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Stand-in for the game server's API: the player comes online.
 */
public class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(final Player player) {
	super(player);
    }
}
