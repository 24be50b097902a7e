package com.calralia.server;

import java.util.Hashtable;

/**
 * The data of one session: the global data that the later requests of the
 * session see.
 */

public class UserSession {

	private Hashtable global = new Hashtable();

	/** The time the session ends, in milliseconds. */
	private long expires;

	/**
	 * @param user
	 *            the request that began the session (not kept: the session holds the global data).
	 */
	public UserSession(Hashtable user, long timeout) {
		// The request table is not stored; the timeout starts counting now.
		refreshSession(timeout);
	}

	public void addGlobal(Hashtable global) {
		// Keys already present are overwritten by the new values.
		this.global.putAll(global);
	}

	/**
	 * Extends the life of the session.
	 *
	 * @param timeout
	 *            milliseconds from now.
	 */
	public void refreshSession(long timeout) {
		this.expires = System.currentTimeMillis() + timeout;
	}

	public boolean isExpired() {
		// Strictly greater, so the session is still live at exactly its end time.
		return System.currentTimeMillis() > this.expires;
	}

	public Hashtable getGlobalHash() {
		// The live table, so changes made through it stay in the session.
		return this.global;
	}
}
