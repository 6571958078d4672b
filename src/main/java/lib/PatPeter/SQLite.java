package lib.PatPeter;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

/**
 * One SQLite file, location/name.db, over JDBC and the SQLite driver that the server ships.
 */
public class SQLite {
    public String name;
    private final Logger log;
    private final String prefix;
    private final File file;
    private Connection connection;

    public SQLite(final Logger log, final String prefix, final String name,
	    final String location) {
	this.log = log;
	this.prefix = prefix;
	this.name = name;
	final File folder = new File(location);
	folder.mkdirs();
	file = new File(folder, name + ".db");
    }

    /**
     * Does nothing while a connection is open.
     */
    public void open() {
	try {
	    if (connection == null || connection.isClosed()) {
		connection = DriverManager.getConnection("jdbc:sqlite:"
			+ file.getPath());
	    }
	} catch (final SQLException e) {
	    log.severe(prefix + "Could not open " + file + ": " + e.getMessage());
	}
    }

    public void close() {
	try {
	    if (connection != null) {
		connection.close();
	    }
	} catch (final SQLException e) {
	    log.warning(prefix + "Could not close " + file + ": " + e.getMessage());
	}
    }

    /**
     * Opens the connection when it is closed, since callers may have closed it in between. Returns
     * the rows, or null for a statement without rows or one that failed.
     */
    public ResultSet query(final String query) {
	open();
	try {
	    final Statement statement = connection.createStatement();
	    if (statement.execute(query)) {
		return statement.getResultSet();
	    }
	    statement.close();
	} catch (final SQLException e) {
	    log.warning(prefix + "Query failed: " + query + ": " + e.getMessage());
	}
	return null;
    }

    public boolean checkTable(final String table) {
	open();
	try {
	    final PreparedStatement statement = connection
		    .prepareStatement("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?");
	    statement.setString(1, table);
	    final boolean exists = statement.executeQuery().next();
	    statement.close();
	    return exists;
	} catch (final SQLException e) {
	    log.warning(prefix + "Could not check table " + table + ": "
		    + e.getMessage());
	}
	return false;
    }

    public void createTable(final String query) {
	query(query);
    }
}
