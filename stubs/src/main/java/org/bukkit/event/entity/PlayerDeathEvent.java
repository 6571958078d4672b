package org.bukkit.event.entity;

import org.bukkit.entity.Player;

/**
 * Stand-in for the game server's API: a player has died.
 */
public class PlayerDeathEvent {
    private final Player player;

    public PlayerDeathEvent(final Player player) {
	this.player = player;
    }

    public Player getEntity() {
	return player;
    }
}
