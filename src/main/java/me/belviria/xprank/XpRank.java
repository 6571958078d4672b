/*
 * Bukkit plugin main class that ranks players by total experience kept in a SQLite "players"
 * table. onEnable creates the logger, registers the listener, builds one SQLite object and hands
 * it to the database handler, which creates the table if it is missing. The listener collects the
 * names of players whose stored row is stale in playerWithXpChange. updateChangedPlayerData writes
 * those rows and empties the set before every command that reads rankings, and again on disable.
 * onCommand dispatches /xpRank subcommands by their first argument, checking a permission for
 * each. Any argument it does not recognise is treated as a player name.
 */
package me.belviria.xprank;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import lib.PatPeter.SQLite;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class XpRank extends JavaPlugin {
    public XpRankLogger log;
    public File pFolder;
    private SQLite sqlite;
    public XpRankDatabaseHandler databaseHandler;
    /**
     * Exact-case names from Player.getName() whose xp or level may differ from the database; the
     * listener adds to it and updateChangedPlayerData consumes and clears it.
     */
    public Set<String> playerWithXpChange;
    /**
     * Upper bound accepted for the optional count argument of "top" and "online".
     */
    private static final int MAX_TOP_LIST_LENGTH = 100;

    private static final String NO_PERMISSION = ChatColor.RED
	    + "You don't have permission to do that.";

    public void onEnable() {
	log = new XpRankLogger(this);
	// The logger must exist before the SQLite constructor below, which takes its logger and
	// prefix.
	final PluginManager manager = this.getServer().getPluginManager();
	manager.registerEvents(new XpRankListener(this), this);
	pFolder = this.getDataFolder();
	playerWithXpChange = new HashSet<String>();
	// One SQLite object serves the handler and the console's generate.
	sqlite = new SQLite(log.log, log.prefix, "XpRankPlayers",
		pFolder.getPath());
	databaseHandler = new XpRankDatabaseHandler(sqlite, this);
	databaseHandler.init();
    }

    /**
     * Pending changes are flushed before the connection is closed, so online players' latest xp is
     * saved; the null check covers an onEnable that stopped before sqlite was assigned.
     */
    public void onDisable() {
	updateChangedPlayerData();
	if (sqlite != null) {
	    sqlite.close();
	}
    }

    /**
     * Returns false only for other command names or for a console sender with no arguments,
     * letting Bukkit show the usage text; every other xpRank path returns true.
     */
    public boolean onCommand(final CommandSender sender, final Command cmd,
	    final String label, final String[] args) {
	if (cmd.getName().equalsIgnoreCase("xpRank")) {
	    if (args.length == 0) {
		// Player only
		if (!(sender instanceof Player)) {
		    sender.sendMessage(ChatColor.RED
			    + "This command can only be used in game.");
		    return false;
		}

		final Player player = (Player) sender;
		if (!player.hasPermission(cmd.getPermission())) {
		    player.sendMessage(NO_PERMISSION);
		    return true;
		}

		// Flush first so the sender's own rank reflects xp gained since the last write.
		updateChangedPlayerData();
		if (!printPlayerData(player.getName(), sender)) {
		    player.sendMessage(ChatColor.RED
			    + "You need to earn some xp to get a rank");
		}
	    } else if (args.length >= 1) {
		if (args[0].equalsIgnoreCase("top")) {
		    if (!sender.hasPermission("xprank.top")) {
			sender.sendMessage(NO_PERMISSION);
			return true;
		    }

		    // The count is parsed only when there are exactly two arguments; with three or more it
		    // silently stays 10.
		    int listLength = 10;
		    if (args.length == 2) {
			// Argument is our list length
			try {
			    listLength = Integer.parseInt(args[1]);
			} catch (final NumberFormatException e) {
			    sender.sendMessage(ChatColor.RED + args[1]
				    + " is not a valid number");
			    return true;
			}

			if (listLength > MAX_TOP_LIST_LENGTH) {
			    sender.sendMessage(ChatColor.RED
				    + "That number is too large. Maximum: "
				    + MAX_TOP_LIST_LENGTH);
			    return true;
			} else if (listLength < 1) {
			    sender.sendMessage(ChatColor.RED
				    + "The number must be a positive value");
			    return true;
			}
		    }

		    updateChangedPlayerData();
		    final int size = databaseHandler.getSize();

		    // Clamp to the row count, e.g. "top 50" with 12 rows prints "Top 12/12 players:" and
		    // asks for 12 rows.
		    if (listLength > size) {
			listLength = size;
		    }

		    sender.sendMessage(ChatColor.BLUE + "Top " + listLength
			    + "/" + size + " players:");
		    databaseHandler.printPlayerList(sender, listLength);
		} else if (args[0].equalsIgnoreCase("online")) {
		    if (!sender.hasPermission("xprank.online")) {
			sender.sendMessage(NO_PERMISSION);
			return true;
		    }

		    int listLength = 10;
		    if (args.length == 2) {
			// Argument is our list length
			try {
			    listLength = Integer.parseInt(args[1]);
			} catch (final NumberFormatException e) {
			    sender.sendMessage(ChatColor.RED + args[1]
				    + " is not a valid number");
			    return true;
			}

			if (listLength > MAX_TOP_LIST_LENGTH) {
			    sender.sendMessage(ChatColor.RED
				    + "That number is too large. Maximum: "
				    + MAX_TOP_LIST_LENGTH);
			    return true;
			} else if (listLength < 1) {
			    sender.sendMessage(ChatColor.RED
				    + "The number must be a positive value");
			    return true;
			}
		    }

		    updateChangedPlayerData();
		    // getOnlinePlayers returns an array in this Bukkit API, hence length.
		    final int nOnline = getServer().getOnlinePlayers().length;

		    if (nOnline == 0) {
			sender.sendMessage(ChatColor.RED
				+ "There is no players online");
			return true;
		    } else if (nOnline < listLength) {
			listLength = nOnline;
		    }

		    sender.sendMessage(ChatColor.BLUE + "Top " + listLength
			    + "/" + nOnline + ChatColor.GREEN + " online"
			    + ChatColor.BLUE + " players:");
		    // Online mode filters offline rows after the query, so the handler walks the whole
		    // table rather than using an SQL LIMIT.
		    databaseHandler.printPlayerList(sender, listLength, true);
		} else if (args[0].equalsIgnoreCase("help")) {
		    if (!sender.hasPermission("xprank.help")) {
			sender.sendMessage(NO_PERMISSION);
			return true;
		    }
		    printHelp(sender);
		} else if (args[0].equalsIgnoreCase("destroyDatabase")) {
		    if (!sender.hasPermission("xprank.destroy")) {
			sender.sendMessage(NO_PERMISSION);
			return true;
		    }

		    databaseHandler.wipeData(sender);

		    // since database has been destroyed all players needs to be
		    // remember
		    for (final Player player : getServer().getOnlinePlayers()) {
			playerWithXpChange.add(player.getName());

		    }

		    return true;
		} else if (args[0].equalsIgnoreCase("generate") && args.length == 2) {
		    int nNewDatapoints = 0;
		    if (sender instanceof Player) {
			sender.sendMessage(ChatColor.RED
				+ "This is a console ONLY command!");
			return true;
		    }
		    try {
			nNewDatapoints = Integer.parseInt(args[1]); 
		    } catch (final NumberFormatException e) {
			sender.sendMessage(ChatColor.RED + args[1]
				+ " is not a valid number");
			return true;
		    }
		    // make up to nNewDatapoints new datapoints in the database,
		    // ten rows per batch
		    nNewDatapoints /= 10; 
		    for (int i = 0; i < nNewDatapoints; i++) {
			// If the G row of batch i exists, that batch was inserted earlier and is skipped, so
			// repeating the same count adds nothing.
			if (!databaseHandler.containsPlayer("testuserg" + i)) {
			    // The name column is lowercase to match the lowercased lookups, while realName
			    // keeps mixed case for display.
			    sqlite.query("INSERT INTO players(realName, name, level, xp) VALUES ('testusera" + i + "','testusera"+ i + "', 3, "+ 7 + ")");
			    sqlite.query("INSERT INTO players(realName, name, level, xp) VALUES ('TestUserB" + i + "', 'testuserb" + i + "', 2, " + 5 + ")");
			    sqlite.query("INSERT INTO players(realName, name, level, xp) VALUES ('TestUserC" + i + "', 'testuserc" + i + "', 16, " + 1 + ")");
			    sqlite.query("INSERT INTO players(realName, name, level, xp) VALUES ('_TestUserD" + i + "', '_testuserd" + i + "', 7, " + 0 + ")");
			    sqlite.query("INSERT INTO players(realName, name, level, xp) VALUES ('TestUserE" + i + "', 'testusere" + i + "', 0, " + 2 + ")");
			    sqlite.query("INSERT INTO players(realName, name, level, xp) VALUES ('testuserf"+ i + "', 'testuserf"+ i + "', 13, " + 3 + ")");
			    sqlite.query("INSERT INTO players(realName, name, level, xp) VALUES ('TestUserG" + i + "', 'testuserg" + i + "', 16, " + 4 + ")");
			    sqlite.query("INSERT INTO players(realName, name, level, xp) VALUES ('TestUserH" + i + "', 'testuserh" + i + "', 17, " + 6 + ")");
			    sqlite.query("INSERT INTO players(realName, name, level, xp) VALUES ('TestUserI" + i + "', 'testuseri"+ i + "', 10, " + 6 + ")");
			    sqlite.query("INSERT INTO players(realName, name, level, xp) VALUES ('TestUserJ"+ i + "', 'testuserj" + i + "', 20, " + 6 +")");
			}
		    }
		    sender.sendMessage("New data has been added to the database");
		    return true;
		} else if (args[0].equalsIgnoreCase("debug")) {
		    if (!sender.hasPermission("xprank.debug")) {
			sender.sendMessage(NO_PERMISSION);
			return true;
		    }

		    String msg;
		    // toggleDebug returns the new state, so true means debug output was just turned on.
		    if (log.toggleDebug()) {
			// Added on
			msg = ChatColor.GREEN + "Debug output has been"
				+ ChatColor.DARK_GREEN + " enabled "
				+ ChatColor.GREEN + "in the console.";
		    } else {
			// Removed
			msg = ChatColor.GREEN + "Debug output has been"
				+ ChatColor.RED + " disabled " + ChatColor.GREEN
				+ "in the console.";
		    }
		    sender.sendMessage(ChatColor.GREEN + msg);
		} else {
		    // Lastly check that the person used a name as a parameter if
		    // nothing else matched.
		    if (!sender.hasPermission("xprank.others")) {
			sender.sendMessage(NO_PERMISSION);
			return true;
		    }
		    updateChangedPlayerData();

		    // getPlayerData lowercases the name, so the lookup ignores case.
		    if (!printPlayerData(args[0], sender)) {
			sender.sendMessage(ChatColor.YELLOW + args[0]
				+ ChatColor.RED + " is not in the database.");
		    }
		}
	    }
	    return true;
	}

	return false;
    }

    /**
     * Sends the formatted rank line and returns true, or returns false without sending anything
     * when getPlayerData returns null because the name has no row.
     */
    boolean printPlayerData(String name, final CommandSender sender) {
	String data = databaseHandler.getPlayerData(name);
	if (data != null) {
	    sender.sendMessage(data);

	    return true;
	}
	return false;
    }

    /**
     * Only players still online are written; every other name is dropped by clear(), which is why
     * the quit handler saves a player before they leave.
     */
    private void updateChangedPlayerData() {
	// Update all online players that has changed xp
	for (final Player player : getServer().getOnlinePlayers()) {
	    if (playerWithXpChange.contains(player.getName())) {
		databaseHandler.updatePlayer(player);
	    }
	}

	playerWithXpChange.clear();
    }

    /**
     * Lists only the subcommands whose permission the sender holds, after a title built from the
     * plugin.yml name and version.
     */
    private void printHelp(final CommandSender sender) {
	sender.sendMessage("\n \n \n");
	sender.sendMessage(ChatColor.BLUE + "========== " + ChatColor.DARK_GREEN
		+ this.getDescription().getName() + " v"
		+ this.getDescription().getVersion() + ChatColor.BLUE
		+ " ==========");
	sender.sendMessage(ChatColor.DARK_GREEN
		+ "Parameters in [ ] are optional.");
	if (sender.hasPermission("xprank.help")) {
	    sender.sendMessage(ChatColor.BLUE + "/xpRank help:"
		    + ChatColor.RESET + "\n Shows this help menu");
	}
	if (sender.hasPermission("xprank.me")) {
	    sender.sendMessage(ChatColor.BLUE + "/xpRank:" + ChatColor.RESET
		    + "\n Show you your xp, level and rank");
	}
	if (sender.hasPermission("xprank.others")) {
	    sender.sendMessage(ChatColor.BLUE
		    + "/xpRank [player]: "
		    + ChatColor.RESET
		    + "\n Show you the xp, level and rank of another player");
	}
	if (sender.hasPermission("xprank.top")) {
	    sender.sendMessage(ChatColor.BLUE + "/xpRank top [n players]: "
		    + ChatColor.RESET + "\n Show list of top players");
	}
	if (sender.hasPermission("xprank.online")) {
	    sender.sendMessage(ChatColor.BLUE
		    + "/xpRank online [n players]: " + ChatColor.RESET
		    + "\n Show list of top online players");
	}
	if (sender.hasPermission("xprank.debug")) {
	    sender.sendMessage(ChatColor.BLUE
		    + "/xpRank debug: "
		    + ChatColor.RESET
		    + "\n Toggles debug output in the console on or off (off by default)");
	}
	if (sender.hasPermission("xprank.destroy")) {
	    sender.sendMessage(ChatColor.BLUE
		    + "/xpRank destroyDatabase: "
		    + ChatColor.RESET
		    + "\n Create a new database and makes a backup of the current database in the plugin folder");
	}

    }
}
