package com.calralia.server;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The settings of the server, read from the settings file.
 *
 * Per page (the name upper-cased): PAGE.TYPE (AUTH, PW or FREE),
 * PAGE.PRIV (the privilege a protected page needs) and PAGE.NOCONNECTION.
 */

public class ComfireConfig {

	/**
	 * Stays null until load succeeds, so every getter here throws NullPointerException if called
	 * first.
	 */
	public static Properties properties;

	/** The pages in memory, when CACHE is on. */
	private static Hashtable cache = new Hashtable();

	private static LicenseHandler licenseHandler = new LicenseHandler();

	/**
	 * Loads the settings file.
	 *
	 * @param file
	 *            the path of the settings file.
	 */
	public static void load(String file) throws IOException {
		// Fills a fresh table and swaps it in only after reading succeeds, so a failed load keeps
		// the previous settings.
		Properties p = new Properties();
		try (FileInputStream fis = new FileInputStream(file)) {
			p.load(fis);
		}
		properties = p;
	}

	/**
	 * @return the session timeout in milliseconds.
	 */
	public static long getTimeout() {
		// TIMEOUT is required: a missing key throws NullPointerException, a non-number
		// NumberFormatException.
		return Long.parseLong(properties.getProperty("TIMEOUT").trim());
	}

	/**
	 * @return AUTH (login page), PW (protected page) or FREE.
	 */
	public static String getSiteType(String SITE) {
		// A page with no TYPE entry counts as FREE.
		return properties.getProperty(SITE + ".TYPE", "FREE").trim();
	}

	/**
	 * @return the privilege the page needs, or null.
	 */
	public static String getPriv(String SITE) {
		return properties.getProperty(SITE + ".PRIV");
	}

	public static boolean needsConnection(String SITE) {
		// Only "true", exactly and in lower case, drops the connection; "TRUE" or "yes" still
		// needs one.
		return !"true".equals(properties.getProperty(SITE + ".NOCONNECTION", "false").trim());
	}

	/**
	 * @return the page from memory when CACHE is on, else null.
	 */
	public static InputStream getCachedInputStream(String site) throws IOException {
		// CACHE is read on every call, so it can be switched while running.
		if (!"true".equals(properties.getProperty("CACHE", "false").trim())) {
			return null;
		}
		// A page read once is kept for good; later changes to its file are not seen while CACHE is
		// on.
		byte[] page = (byte[]) cache.get(site);
		if (page == null) {
			page = Files.readAllBytes(Paths.get(properties.getProperty("HTMLPATH"), site + ".htm"));
			cache.put(site, page);
		}
		// A new stream per call, so callers never share a read position.
		return new ByteArrayInputStream(page);
	}

	/**
	 * @return the upload folder, ending in "/".
	 */
	public static String getUploadDir() {
		String dir = properties.getProperty("UPLOADDIR").trim();
		// For example "/tmp/up" becomes "/tmp/up/", and "/tmp/up/" stays as it is.
		return dir.endsWith("/") ? dir : dir + "/";
	}

	public static LicenseHandler getLicenseHandler() {
		return licenseHandler;
	}
}
