/*
 * Drives sign-in through the handler events. onCheckSessiond takes user and password from the
 * request parameters and throws when no user is given. onCheckUserAuth grants read, write for the
 * password secret. The two result events supply the texts that the template tests expect.
 */
package com.calralia;

import com.calralia.thread.ComfireThread;
import com.calralia.thread.ManagementContext;
import com.calralia.thread.Sdc;
import com.calralia.thread.nasObject;

/**
 * The application's handler in the tests: signs in any user whose password
 * is "secret", with the privileges "read, write".
 */
public class TestManagement extends ManagementContext {

	static {
		ComfireThread.registerManagement(new TestManagement());
	}

	public void onCheckSessiond(String sessionID, Sdc sdc, nasObject no) throws Exception {
		if (!no.user.containsKey("user")) throw new Exception("no user given");
		no.theUser = (String) no.user.get("user");
		no.thePassword = (String) no.user.get("password");
	}

	public void onCheckUserAuth(nasObject no) {
		if ("secret".equals(no.thePassword)) {
			no.Site_Auth[1] = "true";
			no.Site_Auth[2] = "read, write";
		}
	}

	public void onGetNumberOfResults(nasObject no) {
		no.totalResults = "page of " + no.maxOnSite;
	}

	public void onFirstRepeatIsNull(nasObject no) {
		no.onFirstRepeatIsNull = "no rows in " + no.resultSetName;
	}
}
