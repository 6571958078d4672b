package org.bukkit.plugin.java;

import java.io.File;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Stand-in for the game server's API: the base class of a plug-in, holding what the server hands
 * it.
 */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;

    /**
     * Called by the server that loads the plug-in, before onEnable.
     */
    public final void init(final Server server,
	    final PluginDescriptionFile description, final File dataFolder) {
	this.server = server;
	this.description = description;
	this.dataFolder = dataFolder;
    }

    public Server getServer() {
	return server;
    }

    public File getDataFolder() {
	return dataFolder;
    }

    public PluginDescriptionFile getDescription() {
	return description;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /**
     * Returns false to have the server send the command's usage.
     */
    public boolean onCommand(final CommandSender sender, final Command command,
	    final String label, final String[] args) {
	return false;
    }
}
