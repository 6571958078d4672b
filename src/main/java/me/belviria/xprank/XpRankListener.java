/*
 * Bukkit listener that keeps the plugin's shared playerWithXpChange set up to date. XP changes and
 * deaths add the player's name. A join adds the name only when the player has no row yet, so
 * newcomers get a rank even with 0 xp. A quit writes the row immediately and removes the name,
 * since the plugin's flush handles only online players.
 */
package me.belviria.xprank;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class XpRankListener implements Listener {
    XpRank plugin;

    public XpRankListener(final XpRank plugin) {
	this.plugin = plugin;
    }

    @EventHandler
    public void onXpChange(final PlayerExpChangeEvent event) {
	final Player player = event.getPlayer();
	plugin.playerWithXpChange.add(player.getName());
    }

    @EventHandler
    public void onPlayerJoin(final PlayerJoinEvent event) {
	final String playerName = event.getPlayer().getName();

	// Mark new players as changed so they get stored even if their xp
	// never changes
	// Ensures that we have a rank for them even with 0 xp
	if (!plugin.databaseHandler.containsPlayer(playerName.toLowerCase())) {
	    plugin.playerWithXpChange.add(playerName);
	}
    }

    @EventHandler
    public void onPlayerQuit(final PlayerQuitEvent event) {
	final String name = event.getPlayer().getName();
	// Saved here because updateChangedPlayerData skips players who are no longer online.
	if (plugin.playerWithXpChange.contains(name)) {
	    plugin.databaseHandler.updatePlayer(event.getPlayer());
	    plugin.log.debug(event.getPlayer().getName() + " quit - Xp status has been saved to database");
	    plugin.playerWithXpChange.remove(name);
	}
    }
    /**
     * Death changes level and xp, so the player is marked to save the new values on the next
     * flush.
     */
    @EventHandler
    public void onPlayerDeath(final PlayerDeathEvent event) {
	final Player player = event.getEntity();
	plugin.playerWithXpChange.add(player.getName());

    }
}
