/*
 * Runs requests through the gateway to check that a free page is filled from request parameters
 * and gateway variables, and that requests without a known session, or opening a new one, are
 * refused.
 */
package com.calralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calralia.server.ComfireConfig;

import org.junit.Test;

public class RequestTest extends ServerTestCase {

	@Test
	public void freePageIsFilledFromRequestAndGateway() throws Exception {
		// The marker **missing** matches nothing and is expected to vanish; Anna+%26+B decodes to
		// "Anna & B", and its & comes back escaped as &amp;.
		page("hello", "<p>Hello **name**, from **REMOTE_ADDR****missing**</p>");
		assertEquals("<p>Hello Anna &amp; B, from 127.0.0.1</p>\n",
		    request("sessionID=" + session() + "&SITE=hello&name=Anna+%26+B", "REMOTE_ADDR", "127.0.0.1"));
	}

	@Test
	public void requestsWithoutValidSessionAreRefused() throws Exception {
		page("hello", "Hello");
		// With no sessionID the gateway prints nothing, which request turns into null.
		assertNull(request("SITE=hello"));
		assertEquals(LOGOUT, request("sessionID=unknown&SITE=hello"));

		ComfireConfig.properties.setProperty("LOGIN.TYPE", "AUTH");
		int used = listener.usedSessions();
		// Opening a new session on the AUTH page is refused, so the count of sessions stays the
		// same.
		assertEquals("<html>\n<head><title>To many users</title>\n<body><h1>Too many users</h1></html>\n",
		    request("sessionID=new&SITE=login"));
		assertEquals(used, listener.usedSessions());
	}
}
