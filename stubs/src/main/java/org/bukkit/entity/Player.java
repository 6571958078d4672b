package org.bukkit.entity;

import org.bukkit.command.CommandSender;

/**
 * Stand-in for the game server's API: a player and the experience the plug-in ranks.
 */
public interface Player extends CommandSender {
    String getName();

    int getLevel();

    int getTotalExperience();
}
