package com.calralia.thread;

import java.io.OutputStream;
import java.sql.Connection;
import java.util.Hashtable;

/**
 * The data of one request, handed to every event of the ManagementContext.
 */

public class nasObject {

	/** The request parameters. */
	public Hashtable user;

	/** The global data of the session. */
	public Hashtable global;

	public Connection con;

	/** The stream to the client. */
	public OutputStream out;

	/** The page to load. */
	public String site;

	/**
	 * theUser and thePassword are filled by onCheckSessiond.
	 */
	public String theUser;

	public String thePassword;

	/** "true" when the user is signed in. */
	public String nas_auth;

	/**
	 * The privilege the page needs; it is trimmed before being compared with the user's
	 * privileges.
	 */
	public String site_privilegien;

	/** The privileges of the user, comma-separated. */
	public String user_privilegien;

	/**
	 * Pages are sent as HTML unless a handler changes this.
	 */
	public String contentType = "text/html";

	/** The variable being filled, and its value. */
	public String name;

	public String value;

	public String SQLstring;

	public String resultSetName;

	/**
	 * The text set by onGetNumberOfResults; a NumberOfResults_<name> placeholder on the page shows
	 * it.
	 */
	public String totalResults;

	/** The text shown for a repeat without rows. */
	public String onFirstRepeatIsNull = "";

	/** [0] site, [1] NAS_AUTH_BOOLEAN_STRING, [2] NAS_USER_PRIVILEGIEN. */
	public String[] Site_Auth = new String[3];

	/** false when the event handler writes the answer itself. */
	public boolean loadHtml = true;

	public int maxRows;

	public int maxOnSite;

	public int act;

	/** The current row of the result set. */
	public Hashtable resultSet;
}
