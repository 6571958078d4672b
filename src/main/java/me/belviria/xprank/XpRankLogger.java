/*
 * Prefixes messages with "[name] vversion: " from plugin.yml and sends them to the "Minecraft"
 * java.util.logging logger. Debug lines pass only while debugOn is true; it starts false and
 * toggleDebug flips it. prefix and log are protected so XpRank can hand them to the SQLite
 * constructor.
 */
package me.belviria.xprank;

import java.util.logging.Logger;

import org.bukkit.plugin.PluginDescriptionFile;

public class XpRankLogger {
    private XpRank plugin;
    protected String prefix;
    protected Logger log;
    private boolean debugOn;

    public XpRankLogger(final XpRank plugin) {
	this.plugin = plugin;
	log = Logger.getLogger("Minecraft");

	final PluginDescriptionFile pdFile = this.plugin.getDescription();
	prefix = "[" + pdFile.getName() + "] v" + pdFile.getVersion() + ": ";
	setDebug(false);
    }

    public String getFormatedString(final String msg) {
	return prefix + msg;
    }

    public void info(final String msg) {
	log.info(getFormatedString(msg));
    }

    public void warning(final String msg) {
	log.warning(getFormatedString(msg));
    }

    public void severe(final String msg) {
	log.severe(getFormatedString(msg));
    }

    /**
     * Debug lines go out at INFO level, tagged "[DEBUG]", so they show without changing logger
     * levels.
     */
    public void debug(final String msg) {
	if (debugOn) {
	    log.info("[DEBUG] " + getFormatedString(msg));
	}
    }

    /**
     * Returns the new state so the caller can report whether debug was enabled or disabled.
     */
    public boolean toggleDebug() {
	debugOn = !debugOn;
	return debugOn;
    }

    public void setDebug(final boolean on) {
	debugOn = on;
    }
}
