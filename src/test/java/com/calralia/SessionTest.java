/*
 * Checks sign-in, privileges, ending and expiry of sessions, with TestManagement deciding who may
 * sign in. The @BeforeClass makes login the AUTH page and secure, admin and writer PW pages. Admin
 * needs the privilege admin and writer needs write.
 */
package com.calralia;

import static org.junit.Assert.assertEquals;

import com.calralia.server.ComfireConfig;

import org.junit.BeforeClass;
import org.junit.Test;

public class SessionTest extends ServerTestCase {

	/**
	 * Gives the script path, which the gateway sends as servletNAME and servletURL.
	 */
	private static final String[] GATEWAY = { "SCRIPT_NAME", "/cgi-bin/shop" };

	@BeforeClass
	public static void pages() throws Exception {
		ComfireConfig.properties.setProperty("LOGIN.TYPE", "AUTH");
		ComfireConfig.properties.setProperty("SECURE.TYPE", "PW");
		ComfireConfig.properties.setProperty("ADMIN.TYPE", "PW");
		ComfireConfig.properties.setProperty("ADMIN.PRIV", "admin");
		ComfireConfig.properties.setProperty("WRITER.TYPE", "PW");
		ComfireConfig.properties.setProperty("WRITER.PRIV", "write");
		page("login", "Welcome **NAS_USER**");
		page("secure", "**NAS_USER** in **language** via **shop** from **REMOTE_ADDR**");
		page("admin", "admin");
		page("writer", "writer");
	}

	@Test
	public void signedInUserSeesProtectedPagesWithinPrivileges() throws Exception {
		String id = session();
		// Signing in with the password secret grants read, write, so later requests of this
		// session see writer but are sent to noAuth on admin.
		assertEquals("Welcome anna\n", request("sessionID=" + id + "&SITE=login&user=anna&password=secret", "SCRIPT_NAME",
		    "/cgi-bin/shop", "REMOTE_ADDR", "127.0.0.1"));
		// This request passes no gateway variables, so the user, shop and address must come from
		// what the session kept at sign-in.
		assertEquals("anna in EN via /cgi-bin/shop from 127.0.0.1\n", request("sessionID=" + id + "&SITE=secure"));
		assertEquals("writer\n", request("sessionID=" + id + "&SITE=writer"));
		assertEquals(NOAUTH, request("sessionID=" + id + "&SITE=admin"));
	}

	@Test
	public void failedSignInLeavesProtectedPagesClosed() throws Exception {
		String id = session();
		assertEquals(LOGOUT, request("sessionID=" + id + "&SITE=secure"));
		assertEquals("Welcome anna\n", request("sessionID=" + id + "&SITE=login&user=anna&password=wrong", GATEWAY));
		assertEquals(LOGOUT, request("sessionID=" + id + "&SITE=secure"));
		// the handler throws without a user; without the gateway's name the sign-in fails too
		assertEquals(LOGOUT, request("sessionID=" + session() + "&SITE=login", GATEWAY));
		assertEquals(LOGOUT, request("sessionID=" + session() + "&SITE=login&user=anna&password=secret"));
	}

	@Test
	public void endedOrExpiredSessionIsGone() throws Exception {
		String id = session();
		page("bye", "bye");
		assertEquals("bye\n", request("sessionID=" + id + "&SITE=bye&NAS_END_SESSION=1"));
		assertEquals(LOGOUT, request("sessionID=" + id + "&SITE=bye"));

		int used = listener.usedSessions();
		// A 100 ms session has expired after 300 ms, so usedSessions drops it while counting and
		// the count returns to its earlier value.
		id = session(100);
		Thread.sleep(300);
		assertEquals(used, listener.usedSessions());
		assertEquals(LOGOUT, request("sessionID=" + id + "&SITE=bye"));
	}
}
