package com.calralia.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Vector;

/**
 * The pool of database connections, opened from the settings DBDRIVER,
 * DBURL, DBUSER and DBPASSWORD; DBPOOLSIZE connections are kept.
 */

public class DBPool {

	private static Vector pool = new Vector();

	/**
	 * @return a connection, or null when the database can't be reached.
	 */
	public static Connection pickup() {
		synchronized (pool) {
			if (!pool.isEmpty()) {
				// Hands back the most recently pushed connection without testing that it is still
				// open.
				return (Connection) pool.remove(pool.size() - 1);
			}
		}
		try {
			// An empty pool opens a new connection outside the lock, loading the driver class each
			// time.
			Class.forName(ComfireConfig.properties.getProperty("DBDRIVER").trim());
			return DriverManager.getConnection(ComfireConfig.properties.getProperty("DBURL").trim(),
			    ComfireConfig.properties.getProperty("DBUSER"), ComfireConfig.properties.getProperty("DBPASSWORD"));
		}
		catch (Exception e) {
			ComfireLogger.log("ERROR: No database connection: " + e, 1);
			// Callers must handle null.
			return null;
		}
	}

	/**
	 * @return true when the pool keeps the connection, false when it is full.
	 */
	public static boolean push(Connection con) {
		synchronized (pool) {
			// On false the connection stays with the caller, who must close it.
			if (pool.size() < Integer.parseInt(ComfireConfig.properties.getProperty("DBPOOLSIZE").trim())) {
				pool.add(con);
				return true;
			}
		}
		return false;
	}
}
