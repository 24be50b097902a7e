package com.calralia.server;

/**
 * Logs the messages at or below the level LOGLEVEL: 0 and 1 are errors, 10
 * is debug.
 */

public class ComfireLogger {

	public static void log(String message, int level) {
		// LOGLEVEL defaults to 1, so unless it is set only levels 0 and 1 print.
		if (level <= Integer.parseInt(ComfireConfig.properties.getProperty("LOGLEVEL", "1").trim())) {
			System.out.println(message);
		}
	}
}
