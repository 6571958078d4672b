package org.bukkit;

/**
 * Stand-in for the game server's chat colours: only those the plug-in uses. Each prints as the
 * colour code the client reads, the section sign and the colour's character.
 */
public enum ChatColor {
    RED('c'), BLUE('9'), GREEN('a'), DARK_GREEN('2'), YELLOW('e'), RESET('r');

    private final char code;

    ChatColor(final char code) {
	this.code = code;
    }

    @Override
    public String toString() {
	return "\u00a7" + code;
    }
}
