package org.bukkit.command;

/**
 * Stand-in for the game server's API: a command that plugin.yml declares.
 */
public class Command {
    private final String name;
    private final String permission;

    public Command(final String name, final String permission) {
	this.name = name;
	this.permission = permission;
    }

    public String getName() {
	return name;
    }

    public String getPermission() {
	return permission;
    }
}
