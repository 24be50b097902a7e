package com.calralia.server;

import java.util.Hashtable;

/**
 * The threads that wait for an upload, by the upload's ident.
 */

public class UploadRegistry {

	private static Hashtable threads = new Hashtable();

	public static void setComfireThread(String ident, Object lock) {
		// A second registration under the same ident replaces the first lock.
		threads.put(ident, lock);
	}

	public static void removeComfireThread(String ident) {
		threads.remove(ident);
	}

	/**
	 * @return the lock the thread waits on, or null.
	 */
	public static Object getComfireThread(String ident) {
		return threads.get(ident);
	}
}
