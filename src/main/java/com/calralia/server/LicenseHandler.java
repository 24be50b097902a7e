package com.calralia.server;

/**
 * STAND-IN for the licence check: no licence can be issued here, so it
 * refuses every new session. Sessions that the listener already holds
 * (ComfireListener.addSession) are not checked.
 */

public class LicenseHandler {

	/**
	 * @param usedSessions
	 *            the live sessions.
	 * @return true when a new session would exceed the licence: always.
	 */
	public boolean validateLicenses(int usedSessions) {
		// The count is ignored; true means refusal, so no new session ever passes.
		return true;
	}
}
