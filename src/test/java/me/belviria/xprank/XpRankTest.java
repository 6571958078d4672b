/*
 * Each test drives the plug-in by typing command lines into the server harness and then checks two
 * things: the text it printed, and the rows left in the players table of XpRankPlayers.db. The run
 * helper builds a new server for every call but points it at the same temporary root, so a second
 * call in one test sees the first call's database. The expected levels follow the harness's
 * experience curve. Passing levels 0 to 3 costs 7, 9, 11 and 13 points, so 40 experience reaches
 * level 4, and 55 reaches level 5 because the next step costs 15.
 */
package me.belviria.xprank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandInServer;

/**
 * Each test types its lines into the stand-in server, which loads the plug-in from plugin.yml, and
 * reads what it printed and what landed in the database.
 */
public class XpRankTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The output is captured through an auto-flushing UTF-8 PrintStream and decoded the same way.
     * Output only reaches the returned text once the server's run has returned.
     */
    private String run(final String... lines) throws Exception {
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	new StandInServer(new PrintStream(out, true, "UTF-8")).run(
		new StringReader(String.join("\n", lines)), folder.getRoot());
	return out.toString("UTF-8");
    }

    private File pluginFolder() {
	return new File(folder.getRoot(), "plugins/XpRank");
    }

    /**
     * Returns "realName:xp" for each row of the given database file, by xp then name.
     */
    private List<String> rows(final File database) throws Exception {
	// Rows are sorted by xp and then by name, so the list's toString is a stable string to compare
	// against.
	final List<String> rows = new ArrayList<String>();
	try (Connection connection = DriverManager.getConnection("jdbc:sqlite:"
		+ database)) {
	    final ResultSet set = connection.createStatement().executeQuery(
		    "SELECT realName, xp FROM players ORDER BY xp DESC, realName");
	    while (set.next()) {
		rows.add(set.getString(1) + ":" + set.getInt(2));
	    }
	}
	return rows;
    }

    private List<String> rows() throws Exception {
	return rows(new File(pluginFolder(), "XpRankPlayers.db"));
    }

    @Test
    public void enableMakesTheDatabaseAndASecondStartKeepsItsRows() throws Exception {
	assertTrue(run("join Alice", "xp Alice 40", "xpRank top").contains(
		"Creating database table: players"));
	// A second server starts on the database the first one left behind. The absence of the
	// creation message shows that the existing table was found.
	final String second = run("xpRank Alice");
	assertFalse(second.contains("Creating database table"));
	assertTrue(second.contains("[1] Alice Level: 4 - Total Xp: 40"));
    }

    @Test
    public void aNewPlayerIsStoredWithNoXpAtTheNextFlush() throws Exception {
	// The database is read only after run returns, which is after onDisable. A player who never
	// gained experience must still appear, with 0.
	run("join Alice", "xpRank top", "stop");
	assertEquals("[Alice:0]", rows().toString());
    }

    @Test
    public void ownRankShowsTheXpWrittenJustBefore() throws Exception {
	final String out = run("join Alice", "xp Alice 40", "as Alice xpRank",
		"xp Alice 15", "as Alice xpRank");
	assertTrue(out.contains("[Alice] [1] Alice Level: 4 - Total Xp: 40"));
	assertTrue(out.contains("[Alice] [1] Alice Level: 5 - Total Xp: 55"));
    }

    @Test
    public void theXpLeftAfterDeathIsStored() throws Exception {
	// The die line zeroes the player's total after the death event fires, so a flush after death
	// stores 0 rather than 40.
	run("join Alice", "xp Alice 40", "xpRank top", "die Alice", "xpRank top",
		"stop");
	assertEquals("[Alice:0]", rows().toString());
    }

    @Test
    public void quitSavesAMarkedPlayer() throws Exception {
	// Alice is offline when the console looks her up, so the line can only come from what was
	// saved at quit.
	assertTrue(run("join Alice", "xp Alice 40", "quit Alice", "xpRank Alice")
		.contains("[1] Alice Level: 4 - Total Xp: 40"));
    }

    @Test
    public void lookupIgnoresCaseAndReportsUnknownNamesAndTheConsole()
	    throws Exception {
	final String out = run("join Alice", "xp Alice 40", "xpRank ALICE",
		"xpRank nobody", "xpRank");
	assertTrue(out.contains("[1] Alice Level: 4 - Total Xp: 40"));
	assertTrue(out.contains("nobody is not in the database."));
	// A bare xpRank from the console is refused. The refusal is followed on the next line by the
	// usage text, which the server prints only when onCommand returns false.
	assertTrue(out.contains("This command can only be used in game.\n/xpRank "));
    }

    @Test
    public void topSharesRanksClampsItsHeaderAndRefusesBadNumbers()
	    throws Exception {
	// Alice and Bob tie at 100 (level 7, since 91 ≤ 100 < 112), so both show rank [1]. Carol, at
	// 90, is level 6 (72 ≤ 90 < 91) and takes rank [3], not [2].
	final String out = run("join Alice", "join Bob", "join Carol",
		"xp Alice 100", "xp Bob 100", "xp Carol 90", "xpRank top",
		"xpRank top 2", "xpRank top many", "xpRank top 101", "xpRank top 0");
	assertTrue(out.contains("Top 3/3 players:"));
	assertTrue(out.contains("[1] Alice Level: 7 - Total Xp: 100"));
	assertTrue(out.contains("[1] Bob Level: 7 - Total Xp: 100"));
	assertTrue(out.contains("[3] Carol Level: 6 - Total Xp: 90"));
	// Everything after the "Top 2/3" header is checked, including the later refusals. None of
	// those name Carol.
	final String two = out.substring(out.indexOf("Top 2/3 players:"));
	assertFalse(two.contains("Carol"));
	assertTrue(out.contains("many is not a valid number"));
	assertTrue(out.contains("That number is too large. Maximum: 100"));
	assertTrue(out.contains("The number must be a positive value"));
    }

    @Test
    public void onlineListsOnlyOnlinePlayersWithTheirRanksInTheWholeTable()
	    throws Exception {
	// Bob is offline but still holds 95 in the table. Carol's online rank is therefore [3] in the
	// whole table, and the list header counts only the two players who are online.
	final String out = run("join Alice", "join Bob", "join Carol",
		"xp Alice 100", "xp Bob 95", "xp Carol 90", "quit Bob",
		"xpRank online", "quit Alice", "quit Carol", "xpRank online");
	assertTrue(out.contains("Top 2/2 online players:\n[1] Alice"));
	assertTrue(out.contains("[3] Carol"));
	assertFalse(out.contains("Bob Level"));
	assertTrue(out.contains("There is no players online"));
    }

    @Test
    public void helpShowsOnlyTheLinesTheSenderMayUse() throws Exception {
	// Console messages carry no name prefix, so a line that starts with "/xpRank debug" right
	// after a newline can only be console output.
	final String out = run("join Bob", "as Bob xpRank help", "xpRank help");
	assertTrue(out.contains("[Bob] ========== XpRank v1.0 =========="));
	assertTrue(out.contains("[Bob] /xpRank top [n players]"));
	assertFalse(out.contains("[Bob] /xpRank debug"));
	assertFalse(out.contains("[Bob] /xpRank destroyDatabase"));
	assertTrue(out.contains("\n/xpRank debug"));
	assertTrue(out.contains("\n/xpRank destroyDatabase"));
    }

    @Test
    public void destroyDatabaseKeepsABackupAndStoresOnlinePlayersAgain()
	    throws Exception {
	// Bob joined and quit before the wipe, so the backup holds both players. Only Alice is online
	// afterwards, so only she is stored again by the stop.
	run("join Alice", "xp Alice 40", "join Bob", "quit Bob", "xpRank top",
		"xpRank destroyDatabase", "xpRank top", "stop");
	final File[] backups = pluginFolder().listFiles(
		(dir, name) -> name.startsWith("XpRankPlayers-backup-"));
	assertEquals(1, backups.length);
	assertEquals("[Alice:40, Bob:0]", rows(backups[0]).toString());
	assertEquals("[Alice:40]", rows().toString());
    }

    @Test
    public void generateAddsBatchesOfTenOnceAndOnlyFromTheConsole()
	    throws Exception {
	// Two requests for 25 are expected to leave 20 rows in total: two batches of ten from the
	// first request and nothing from the repeat. The top list then shows 10 of those 20.
	final String out = run("xpRank generate 25", "xpRank generate 25",
		"xpRank generate some", "xpRank top", "join Alice",
		"as Alice xpRank generate 10");
	assertTrue(out.contains("Top 10/20 players:"));
	assertTrue(out.contains("some is not a valid number"));
	assertTrue(out.contains("[Alice] This is a console ONLY command!"));
    }

    @Test
    public void debugTurnsDebugLinesOnAndOff() throws Exception {
	final String out = run("xpRank debug", "join Alice", "xpRank top",
		"xpRank debug", "xp Alice 5", "xpRank top");
	// The output is split at the message that turns debug off. Debug lines must appear before that
	// point and never after it.
	final int off = out.indexOf("Debug output has been disabled");
	assertTrue(out.substring(0, off).contains("[DEBUG]"));
	assertFalse(out.substring(off).contains("[DEBUG]"));
    }

    @Test
    public void stopWritesPendingXp() throws Exception {
	// The harness stops reading at "stop", so the later xp line is never played and the stored
	// total stays 40.
	run("join Alice", "xp Alice 40", "stop", "xp Alice 5");
	assertEquals("[Alice:40]", rows().toString());
    }

    @Test
    public void onlyOperatorsMayDestroyOrDebug() throws Exception {
	final String out = run("join Bob", "as Bob xpRank destroyDatabase",
		"as Bob xpRank debug", "op Bob", "as Bob xpRank debug",
		"as Bob xpRank destroyDatabase");
	// Splitting on the refusal text gives one more piece than the number of occurrences. Exactly
	// the two attempts made before "op Bob" are refused.
	assertEquals(2, out.split("You don't have permission to do that.").length - 1);
	assertTrue(out.contains("[Bob] Debug output has been enabled"));
	assertTrue(out.contains("[Bob] New database created."));
    }
}
