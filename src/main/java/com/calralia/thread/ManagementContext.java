package com.calralia.thread;

import java.util.Arrays;

/**
 * The event handler that an application extends. The class named by the
 * setting MDT is loaded by the ComfireThread and registers its instance with
 * ComfireThread.registerManagement when loaded, as this class does for
 * itself:
 *
 * static { ComfireThread.registerManagement(new MyManagement()); }
 *
 * The events do nothing here, except the two checks of a protected page.
 * Nobody is signed in here: signing in is the application's
 * (onCheckSessiond fills theUser and thePassword, onCheckUserAuth sets
 * Site_Auth[1] to "true" and Site_Auth[2] to the privileges).
 */

public class ManagementContext {

	static {
		// Loading a subclass runs this block first, so this base instance is registered before the
		// subclass registers its own.
		ComfireThread.registerManagement(new ManagementContext());
	}

	/**
	 * @return a handler for one request, of the registered class.
	 */
	public ManagementContext getInstance() throws Exception {
		// The registered class needs a no-argument constructor reachable from here, or this
		// throws; each request gets its own instance.
		return getClass().getDeclaredConstructor().newInstance();
	}

	public ManagementContext getEventHandler(nasObject no) throws Exception {
		return this;
	}

	public void onCheckSessiond(String sessionID, Sdc sdc, nasObject no) throws Exception {
	}

	public void onCheckUserAuth(nasObject no) throws Exception {
	}

	/** Not signed in: the logout page. */
	public void onBeforeProtectedSiteLoad(nasObject no) throws Exception {
		// Only the exact string "true" counts as signed in; null sends the user to logout.
		if (!"true".equals(no.nas_auth)) {
			no.site = "logout";
		}
	}

	/** The user's privileges lack the page's: the noAuth page. */
	public void onCheckUserPrivilegien(nasObject no) throws Exception {
		// For example the user privileges "read, write" are split into "read" and "write", so a
		// page needing "write" passes and one needing "admin" goes to noAuth. A null value on
		// either side throws.
		if (!Arrays.asList(no.user_privilegien.split("\\s*,\\s*")).contains(no.site_privilegien.trim())) {
			no.site = "noAuth";
		}
	}

	public void onBeforeHtmlLoad(nasObject no) throws Exception {
	}

	public void loadHtml(nasObject no) throws Exception {
	}

	public void onBeforeNASGetObject(nasObject no) {
	}

	public void onAfterNASGetObject(nasObject no) throws Exception {
	}

	public void onBeforeSQLExecute(nasObject no) throws Exception {
	}

	public void onAfterSQLFormat(nasObject no) throws Exception {
	}

	public void onGetNumberOfResults(nasObject no) throws Exception {
	}

	public void onAfterCreateResultSet(nasObject no) throws Exception {
	}

	public void onFirstRepeatIsNull(nasObject no) throws Exception {
	}
}
