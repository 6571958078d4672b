package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Stand-in for the game server's API: the player is about to gain experience.
 */
public class PlayerExpChangeEvent extends PlayerEvent {
    public PlayerExpChangeEvent(final Player player) {
	super(player);
    }
}
