/*
 * Wraps the SQLite "players" table, whose rows hold a lowercased name used as the lookup key, a
 * display realName, xp and level. The public methods open the connection, run their queries and
 * close it again. containsPlayer does its own open and close, even when it is called inside
 * another method. A rank comes from walking the rows in descending xp order and counting them,
 * with handleTies letting equal xp share a rank. wipeData renames the database file to a
 * timestamped backup and calls init to create an empty table.
 */
package me.belviria.xprank;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import lib.PatPeter.SQLite;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class XpRankDatabaseHandler {
    private SQLite database;
    private XpRank plugin;
    /**
     * When true, equal xp shares the first holder's rank: xp 50, 40, 40, 30 gives ranks 1, 2, 2,
     * 4; when false it gives 1, 2, 3, 4.
     */
    boolean handleTies;

    public XpRankDatabaseHandler(final SQLite database, final XpRank plugin) {
	this.database = database;
	this.plugin = plugin;
	handleTies = true;
    }

    /**
     * Creates the table only when checkTable reports it absent, then closes, since every other
     * method reopens for its own work.
     */
    public void init() {
	// Opens or creates the database file handed to the constructor.
	database.open();

	if (!database.checkTable("players")) {
	    plugin.log.info("Creating database table: players");
	    final String query = "CREATE TABLE players (" + "id INTEGER"
		    + " AUTO_INCREMENT PRIMARY_KEY, " + "name VARCHAR(255), "
		    + "realName VARCHAR(255) , " + "xp INT, "
		    + "level INT);";
	    database.createTable(query);
	}

	database.close();
    }

    public void wipeData(final CommandSender sender) {
	// Closed first so the file can be renamed while nothing holds it.
	database.close();

	final File oldDatabase = new File(plugin.getDataFolder().getPath()
		+ File.separator + database.name + ".db");

	final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	final Date date = new Date();

	final String dateString = dateFormat.format(date);

	// e.g. database name XpRankPlayers becomes XpRankPlayers-backup-<yyyy-MM-dd HH:mm:ss>.db in
	// the data folder.
	final String newName = plugin.getDataFolder().getPath() + File.separator
		+ database.name + "-backup-" + dateString + ".db";

	if (oldDatabase.exists()) {
	    if (oldDatabase.renameTo(new File(newName))) {
		// Backup has been made, make a new database
		init();
		final String msg = "New database created. Backup of the old database was saved in the folder: "
			+ plugin.getDataFolder();
		plugin.log.info(msg);
		// A console sender gets only the log line; a player also gets the chat message.
		if (sender instanceof Player) {
		    sender.sendMessage(ChatColor.GREEN + msg);
		}

	    } else {
		sender.sendMessage(ChatColor.RED
			+ "A backup could NOT be created. The database did not get deleted.");
		sender.sendMessage(ChatColor.RED
			+ "You will have to delete in manually and restart the server if you want a fresh database");
	    }
	} else {
	    // No existing file means there is nothing to back up; init just creates a new database.
	    init();
	}

    }

    /**
     * Insert or update keyed on the lowercased name; realName is written only on insert, and an
     * update changes only xp and level. Single quotes are doubled so names stay one SQL literal.
     */
    public void updatePlayer(final String realName, final int level, final int xp) {
	final long start = System.currentTimeMillis();

	database.open();

	final String name = realName.toLowerCase();
	if (!containsPlayer(name)) {

	    final String query = "INSERT INTO players(name, realName, xp, level) "
		    + "VALUES ('"
		    + name.replace("'", "''")
		    + "', '"
		    + realName.replace("'", "''")
		    + "', "
		    + xp
		    + ", " + level + ")";

	    query(query);
	    plugin.log.debug("Insert new player into the database");
	} else {
	    final String query = "UPDATE players SET " + "xp=" + xp
		    + ", level=" + level
		    + " WHERE name='" + name.replace("'", "''") + "'";

	    query(query);
	    plugin.log.debug("Updated existing player to the database");
	}

	database.close();

	plugin.log.debug("update player took "
		+ (System.currentTimeMillis() - start) + " ms");

    }

    /**
     * Takes level from the player but xp from the caller instead of getTotalExperience.
     */
    public void updatePlayer(final Player player, final int xp) {
	updatePlayer(player.getName(), player.getLevel(), xp);
    }

    /**
     * Stores getTotalExperience as xp, the value that orders the rankings.
     */
    public void updatePlayer(final Player player) {
	updatePlayer(player.getName(), player.getLevel(),
		player.getTotalExperience());
    }

    /**
     * Matches name exactly, so callers pass a lowercased name. Returns false when the query yields
     * null, no row or an SQLException.
     */
    protected boolean containsPlayer(final String playerName) {
	// Quotes are doubled so the name stays a plain SQL string literal
	final String query = "SELECT * FROM players WHERE name = '"
		+ playerName.replace("'", "''") + "';";

	database.open();

	final ResultSet result = query(query);

	database.close();

	try {
	    boolean returnVal;
	    if (result != null && result.next()) {
		returnVal = true;
	    } else {
		returnVal = false;
	    }
	    if (result != null) {
		result.close();
	    }
	    return returnVal;
	} catch (final SQLException e) {
	    plugin.log.warning("(containsPlayer)Unhandled resultSetException");
	    e.printStackTrace();
	}

	return false;
    }

    /**
     * Walks all rows in descending xp order until the one whose name matches, counting ranks on
     * the way; the cursor stays on that row so getFormatedRow reads it. Example: xp 90, 70, 70
     * with the target third gives rank 2 under handleTies. Returns null when the name has no row.
     */
    public String getPlayerData(String playerName) {
	final long start = System.currentTimeMillis();

	String result = null;
	playerName = playerName.toLowerCase();

	database.open();

	if (containsPlayer(playerName)) {
	    final String query = "SELECT * FROM players ORDER BY xp DESC;";
	    final ResultSet set = query(query);
	    int rank = 0;
	    int count = 1;
	    String foundName;
	    int lastXp = -1;
	    int newXp;
	    try {
		do {
		    if (!set.next()) {
			break;
		    }
		    newXp = set.getInt("xp");

		    // lastXp starts at -1, so the first row always gets rank 1 unless its xp is -1.
		    if (!handleTies || (handleTies && (newXp != lastXp))) {
			rank = count;
		    }
		    lastXp = newXp;
		    foundName = set.getString("name");
		    count++;
		} while (!foundName.equals(playerName));
	    } catch (final SQLException e) {
		plugin.log.warning("(GetPlayerData)Unhandled resultSetException");
		e.printStackTrace();
	    }
	    result = formatRank(rank) + getFormatedRow(set);
	    database.close();

	}
	final long end = System.currentTimeMillis();
	plugin.log.debug("Normal player look up took: " + (end - start) + " ms");

	return result;
    }

    /**
     * A negative limit means no limit. In online mode the rows for offline players are skipped,
     * but count still advances, so printed ranks stay global: an online player in the fifth row
     * shows [5] even when printed first.
     */
    public void printPlayerList(final CommandSender sender, int limit,
	    final boolean onlineOnly) {

	database.open();

	String query = "SELECT * FROM players ORDER BY xp DESC ";
	// The SQL LIMIT applies only to the full list; online mode must read past offline rows.
	if (!onlineOnly && limit >= 0) {
	    query += "LIMIT " + (limit);
	}
	query = query + ";";

	final ResultSet set = query(query);

	if (onlineOnly) {
	    // Trim our list to only include players that are actually online
	    // Won't display players that have left the server
	    final int playersOnline = plugin.getServer().getOnlinePlayers().length;

	    // Only show MAX players online, if the number of limit is higher
	    // than our list
	    limit = playersOnline < limit ? playersOnline : limit;
	}

	int rank = 0;
	int count = 1;
	String name;
	int printCount = 0;
	int newXp = 0;
	int lastXp = -1;

	final long start = System.currentTimeMillis();
	try {
	    while (set.next() && (printCount < limit || limit < 0)) {
		newXp = set.getInt("xp");

		if (!handleTies || (handleTies && (newXp != lastXp))) {
		    rank = count;
		}
		lastXp = newXp;

		if (onlineOnly) {
		    name = set.getString("realName");
		    // Online status is checked by realName through getPlayer.
		    if (plugin.getServer().getPlayer(name) == null) {
			count++;
			continue;
		    }
		}
		sender.sendMessage(formatRank(rank) + getFormatedRow(set));
		printCount++;
		count++;
	    }
	    set.close();
	} catch (final SQLException e) {
	    plugin.log.warning("(printEntireDatabase)Unhandled resultSetException");
	    e.printStackTrace();
	}
	database.close();

	final long end = System.currentTimeMillis();
	plugin.log.debug("Top list took: " + (end - start) + " ms");
    }

    public void printPlayerList(final CommandSender sender, final int limit) {
	printPlayerList(sender, limit, false);
    }

    public void printPlayerList(final CommandSender sender) {
	printPlayerList(sender, -1, false);
    }

    private String formatRank(final int rank) {
	return "[" + ChatColor.DARK_GREEN + rank + ChatColor.RESET + "] ";
    }

    /**
     * Returns the row count from COUNT(*), or -1 when the query result is null or the read fails.
     */
    public int getSize() {
	database.open();

	final ResultSet set = query("SELECT COUNT(*) FROM players;");
	int size = -1;

	if (set != null) {
	    try {
		size = set.getInt(1);
	    } catch (final SQLException e) {
		e.printStackTrace();
	    }
	}

	try {
	    if (set != null) {
		set.close();
	    }
	} catch (final SQLException e) {
	    e.printStackTrace();
	}
	database.close();
	return size;
    }

    /**
     * Builds "realName Level: n - Total Xp: n" from the current row; returns an empty string if a
     * column read throws.
     */
    private String getFormatedRow(final ResultSet set) {
	String result = "";
	try {
	    result = ChatColor.YELLOW + set.getString("realName") + " "
		    + ChatColor.DARK_GREEN + "Level: " + ChatColor.YELLOW
		    + set.getInt("level") + ChatColor.DARK_GREEN
		    + " - Total Xp: " + ChatColor.YELLOW
		    + set.getInt("xp");

	} catch (final SQLException e) {
	    plugin.log.warning("(getFormatedRow)Unhandled resultSetException");
	    e.printStackTrace();
	}
	return result;
    }

    /**
     * Thin pass-through to the SQLite object, so the SQL strings above go through one place.
     */
    private ResultSet query(final String query) {
	return database.query(query);
    }
}
