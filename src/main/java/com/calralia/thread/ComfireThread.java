/*
 * Serves one client request per cycle on a pooled worker thread. run reads String[] name/value
 * pairs from the socket and sorts them into per-request user values and session-wide global
 * values. validateSession then finds or creates the session, takes a database connection, lets the
 * ManagementContext handlers choose and guard the site, and streams that site's .htm template back
 * line by line. checkVars expands **name** placeholders and the database, SQL, repeat and
 * value-object blocks through helpers that share the nasObject no, the def table and the
 * dbo/slo/reo flags. registerManagement must run before the first request, and closeall releases
 * everything before the thread parks on mutex for its next socket.
 */
package com.calralia.thread;

import com.calralia.server.ComfireConfig;
import com.calralia.server.ComfireListener;
import com.calralia.server.ComfireLogger;
import com.calralia.server.DBPool;
import com.calralia.server.UploadRegistry;
import com.calralia.server.UserSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Thread, to handle the client request.
 *
 */

public class ComfireThread implements Runnable {

	// Basics for the HandlerThread
	private static int threadcount = 0;

	/**
	 * Lock held by run for its whole loop; run waits on it between requests, and work and quit
	 * notify it to wake a parked thread.
	 */
	private final Object mutex = new Object();

	/**
	 * Monitor handed to UploadRegistry; uploadFile blocks on it until other code notifies it.
	 */
	private final Object registerobject = new Object();
	
	/**
	 * Listener that holds the sessions and decides in run whether this thread goes back to the
	 * pool or ends.
	 */
	private ComfireListener comfirelistener;

	/**
	 * Loop flag for run; cleared by quit and just before the thread parks, and set again by work
	 * before it notifies.
	 */
	private boolean running;

	/**
	 * Thread whose target is this object; created in the constructor and started only by the first
	 * call to work.
	 */
	private Thread thread;

	/** Socket from the ComfireListener. */
	private Socket s;

	/** InputStream. */
	private InputStream in;

	/** OutputStream. */
	private OutputStream out;

	/** The objet to handle the data. */
	private nasObject no;

	/** The current session id. */
	private String sessionID;

	/** The Eventhandler for nas (ManagementContext) */
	private ManagementContext m;
	
	/**
	 * Prototype handler shared by all instances; run calls getInstance on it for every request, so
	 * if it has not been set, each request fails with a NullPointerException that the generic
	 * handler in run prints.
	 */
	private static ManagementContext registeredManagement;
	
	/** The path to the *.htm files. */
	private String html_path = ComfireConfig.properties.getProperty("HTMLPATH");

	/** Database object. */
	private Hashtable DB_Objects;

	/** Database object type. */
	private Hashtable DB_Objects_Type;

	/** Database primary key. */
	private Hashtable DB_Pkeys;

	/** SQL objects. */
	private Hashtable SQL_Objects;

	/** The autodefinition module. */
	private Hashtable def;

	/**
	 * True while checkVars is inside a **NAS_DB_OBJECTS** block; each marker line flips it.
	 */
	private boolean dbo = false;

	/**
	 * True while checkVars is collecting the lines of a SQL object block; the closing NAME= line
	 * clears it.
	 */
	private boolean slo = false;

	/**
	 * True while lines are being buffered for a repeat; only the closing marker with the same name
	 * clears it.
	 */
	private boolean reo = false;

	/** the name of the actual repeat. */
	private String repeatName;

	/** To hold the information of the repeats. */
	private HashMap repeatVec;

	private int lc = 0;

	/** The statements to free after the request. */
	private HashSet free_stmt;

	/** The stream of the current html file. */
	private FileInputStream is;

	/**
	 * Reader chain over the template being sent; validateSession closes it after a page, and
	 * closeall closes whatever is still open.
	 */
	private InputStreamReader isr;
	
	private BufferedReader br;
	
	/**
	 * Put between html_path and the site name to build the template path, e.g. HTMLPATH + "/" +
	 * "EN/logout" + ".htm".
	 */
	private static final String file_separator = "/";
	
	/**
	 * The run method to handle the request.
	 */
	public void run() {
		// The lock is held for the entire loop; mutex.wait at the end of a cycle releases it so
		// work can store a new socket and notify.
		synchronized (mutex) {
			try {
				running = true;
				while (running) {
					ComfireLogger.log("DEBUG: Run ComfireThread " + getName(), 10);
					try {
						
						// Class.forName loads and initialises the class named by the MDT property;
						// if it cannot be found, this request ends in the ClassNotFoundException
						// handler.
						Class.forName(ComfireConfig.properties.getProperty("MDT"));
						// A fresh handler per request; validateSession later swaps it for the one
						// returned by getEventHandler.
						m = registeredManagement.getInstance();

						in = s.getInputStream();
						out = s.getOutputStream();
						// Reset per request so fillVars never resolves a placeholder through a
						// result-set row left over from the previous request.
						def = new Hashtable();

						// Only the String and String[] class descriptions resolve; any other
						// class, and any dynamic proxy, makes readObject throw
						// InvalidClassException, which is an IOException and ends the request in
						// that handler.
						ObjectInputStream ois = new ObjectInputStream(s.getInputStream()) {
							protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
								String name = desc.getName();
								if (!name.equals(String[].class.getName()) && !name.equals(String.class.getName())) {
									throw new InvalidClassException(name, "unexpected class in request stream");
								}
								return super.resolveClass(desc);
							}

							protected Class resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
								throw new InvalidClassException("proxy", "unexpected class in request stream");
							}
						};
						// Suffix counter shared by all keys: the pairs a=1, a=2, b=3, b=4 are
						// stored as a, a0, b and b1.
						int mc = 0;
						Object temp = null;
						String[] sv;
						// temp_user gathers the request's own values and temp_global the SPO_
						// values with their prefix removed; both are passed to validateSession.
						Hashtable temp_user = new Hashtable();
						Hashtable temp_global = new Hashtable();

						// A NAS_CGI_END pair triggers the whole response and ends reading; a null
						// object also ends it, while end of stream makes readObject throw
						// EOFException into the IOException handler. An object that is not a
						// String[] fails the cast and lands in the generic handler.
						while ((temp = ois.readObject()) != null) {
							sv = (String[]) temp;
							if (sv[0].equals("NAS_CGI_END")) {
								validateSession(temp_user, temp_global);
								break;
							} else if (sv[0].equals("incom_get")) {
								// incom_get is stored even when empty and replaces any earlier
								// value instead of getting a counter suffix.
								temp_user.put(sv[0], sv[1]);

								// for fast debugging only
								int s_id = sv[1].indexOf("sessionID");

								// Only prints a debug line; the value is not examined any further.
								if (s_id > -1) {
									System.out.println("DEBUG: " + sv[0] + " contains a sessionID");
								}
							} else if (sv[0].startsWith("SPO_")) {
								// SPO_NAS_USER is skipped, so this path never writes NAS_USER into
								// the global values; e.g. SPO_color=red is stored as color=red.
								if (!sv[0].equals("SPO_NAS_USER")) {
									temp_global.put(sv[0].substring(4, sv[0].length()), sv[1]);
								}
							} else if (sv[0].equals("ACTIVATE_NAS_UPLOAD")) {
								// Blocks this thread until the upload is signalled; NAS_FILE_IDENT
								// should already have arrived in an earlier pair, because
								// uploadFile reads it from temp_user.
								uploadFile(temp_user);
							} else if (sv[1] != null && sv[1].length() > 0) {
								if (!temp_user.containsKey(sv[0])) {
									temp_user.put(sv[0], sv[1]);
								} else {
									temp_user.put(sv[0] + mc, sv[1]);
									mc++;
								}
							}
						}
					}
					catch (ClassNotFoundException cnfe) {
						cnfe.printStackTrace();
					}
					catch (IOException ioe) {
						ioe.printStackTrace();
					}
					catch (Exception e) {
						e.printStackTrace();
					}

					// Runs after success and after every caught failure, so streams, statements
					// and the connection are released before the thread is offered back.
					closeall();

					// If the listener takes the thread back, it parks in mutex.wait until work
					// stores a new socket and notifies, and the loop then serves that socket;
					// otherwise quit ends the loop.
					if (comfirelistener.returnComfireThread(this)) {
						ComfireLogger.log("DEBUG: Release ComfireThread " + getName(), 10);
						running = false;
						mutex.wait();
					} else {
						ComfireLogger.log("DEBUG: Destroy ComfireThread " + getName(), 10);
						// quit clears running, so the while loop stops and the finally block runs.
						quit();
					}
				}
			}
			catch (InterruptedException ie) {
				ie.printStackTrace();
			}
			finally {
				// Second cleanup when the loop ends or is interrupted; closeall skips fields that
				// are already null.
				closeall();
				quit();
			}
		}
	}

	/**
	 * Sets the ComfireListener object to contact.
	 *
	 * @param comfirelistener
	 *            ComfireListener
	 */
	public void setComfireListener(ComfireListener comfirelistener) {
		this.comfirelistener = comfirelistener;
	}

	/**
	 * Starts the work. If the work on the server is done --> go sleep.
	 *
	 * @param s
	 *            the socket.
	 */
	public void work(Socket s) {
		// running is set before taking the lock so run's loop condition holds as soon as the
		// parked thread wakes.
		running = true;
		synchronized (mutex) {
			// A live thread is taken to be parked in mutex.wait; it only wakes after this block
			// releases the lock, by which time s holds the new socket. The first call starts the
			// thread instead.
			if (this.thread.isAlive()) {
				this.s = s;
				mutex.notify();
			} else {
				this.s = s;
				this.thread.start();
			}
		}
	}

	/**
	 * Quits the thread.
	 */
	public void quit() {
		synchronized (mutex) {
			// Clears the flag and wakes a parked run so its loop exits; when run calls this
			// itself, nothing is waiting and the notify has no effect.
			running = false;
			mutex.notify();
		}
	}

	/**
	 * Is the Thread alive.
	 *
	 * @return true or false
	 */
	public boolean isAlive() {
		return this.thread.isAlive();
	}

	/**
	 * Returns the thread name.
	 *
	 * @return the ComfireRunner name
	 */
	public String getName() {
		return this.thread.getName();
	}

	/**
	 * Returns the interal InputStream
	 *
	 * @return InputStream in
	 */
	public InputStream getInputStream() {
		// Between requests this is null, because closeall clears it.
		return this.in;
	}

	/**
	 * Close all objects.
	 */
	private void closeall() {
		// Order of release: readers, then statements before the connection goes back to the pool,
		// then output stream and socket. If one close throws, the remaining closes in this block
		// are skipped, but the finally block still clears the fields.
		try {
			this.DB_Objects = null;
			this.DB_Objects_Type = null;
			this.DB_Pkeys = null;
			this.SQL_Objects = null;
			this.def = null;
			this.repeatVec = null;

			if (this.br != null) this.br.close();
			if (this.isr != null) this.isr.close();
			if (this.is != null) this.is.close();
			// Statements are cancelled and closed while the connection is still held, so the next
			// user of the pooled connection does not inherit them.
			if (this.free_stmt != null) freeStmt();
			if (this.out != null) this.out.close();
			if (this.s != null) this.s.close();
			this.in = null;
			this.out = null;
			this.m = null;

			// Only the references are dropped here; the tables themselves are left untouched.
			if (this.no != null) {
				this.no.user = null;
				this.no.global = null;

				if (this.no.con != null) {
					// The connection is closed here only when DBPool.push returns false; otherwise
					// it stays open inside the pool.
					if (!DBPool.push(this.no.con)) {
						ComfireLogger.log("DEBUG: CLose database connection " + this.no.con, 10);
						this.no.con.close();
					}
				}
				this.no = null;
			}
		}
		catch (Exception e) {
			// Any failure while releasing is printed and not rethrown, so run always continues to
			// returnComfireThread.
			e.printStackTrace();
		} finally {
			this.br = null;
			this.is = null;
			this.isr = null;
			this.s = null;
			this.in = null;
			this.out = null;
			this.m = null;
			this.no = null;
		}
	}

	/**
	 * Cancels and closes all open sql statements.
	 */
	private void freeStmt() {
		// Each statement is cancelled and then closed; close runs even when cancel throws, and an
		// SQLException from either is swallowed so the remaining statements are still handled.
		Iterator it = this.free_stmt.iterator();
		while (it.hasNext()) {
			try {
				Statement stmt = (Statement) it.next();
				try {
					stmt.cancel();
				} finally {
					stmt.close();
				}
			} catch (SQLException sqle) {
			}
		}

		// Cleared so the next request's fireUpSQL starts a new set.
		this.free_stmt = null;
	}

	/**
	 * Just init a new user session.
	 *
	 * @param temp_user
	 * @param temp_global
	 * @param sessionID
	 */
	private UserSession initSession(Hashtable temp_user, Hashtable temp_global, String sessionID) {
		// The new session is built from the request values with the configured timeout, its
		// globals get language EN, and it is registered under the given id.
		UserSession us = new UserSession(temp_user, ComfireConfig.getTimeout());
		temp_global.put("language", "EN");
		us.addGlobal(temp_global);
		comfirelistener.addSession(sessionID, us);
		return us;
	}

	/**
	 * Authenfication from nas service user.
	 *
	 * @param site
	 *            the name of the site.
	 * @return the name of the site.
	 */
	public String Auth(String site) {
		// onCheckSessiond is expected to fill theUser, thePassword and site on no; any exception,
		// including a NullPointerException from missing data, switches the site to logout.
		try {
			Sdc sdc = new Sdc();
			this.m.onCheckSessiond(sessionID, sdc, this.no);
			this.no.user.put("NAS_USER", this.no.theUser);
			this.no.user.put("NAS_PWD", this.no.thePassword);
			this.no.global.put("NAS_USER", this.no.theUser);
			this.no.global.put("NAS_PWD", this.no.thePassword);

			// map servletNAME to servletURL in the global data
			this.no.global.put(this.no.user.get("servletNAME"), this.no.user.get("servletURL"));
			// Logs the servletNAME/servletURL pair that was just copied into the globals.
			ComfireLogger.log("DEBUG: Using " + this.no.user.get("servletNAME") + " <-> "
			    + this.no.user.get("servletURL"), 10);

			// The parameter is replaced by whatever site the handler left on no.
			site = this.no.site;
		}
		catch (Exception auth_err) {
			site = "logout";
		}

		// The request's language is copied into the globals; when it is missing, toString throws
		// NullPointerException and EN is used instead.
		try {
			String lang = this.no.user.get("language").toString();
			this.no.global.put("language", lang);
		}
		catch (NullPointerException l_e) {
			ComfireLogger.log("ERROR: No language found - Using \"EN\" as default.", 1);
			this.no.global.put("language", "EN");
		}

		// The site is both stored and returned; validateSession assigns the return value back to
		// no.site as well.
		this.no.site = site;
		return site;
	}

	/**
	 * Validates the session about nas_validation.
	 *
	 * @param temp_user
	 * @param temp_global
	 * @throws Exception
	 */
	private void validateSession(Hashtable temp_user, Hashtable temp_global) throws Exception {
		// Only requests that carry a sessionID get an answer; without one the connection is closed
		// and nothing is written.
		if (temp_user.containsKey("sessionID")) {
			// Holds the result of the license check; true selects the too-many-users page below.
			boolean tmc = false;
			this.sessionID = (String) temp_user.get("sessionID");
			temp_user.put("NAS_ID", this.sessionID);
			temp_global.put("NAS_ID", this.sessionID);

			// For a known session, the new globals are merged in and the timeout is refreshed; us
			// stays non-null, so the page is served.
			UserSession us = comfirelistener.getSession(this.sessionID);
			if (us != null) {
				us.addGlobal(temp_global);
				us.refreshSession(ComfireConfig.getTimeout());
			} else {
				// For an unknown session, the request must carry SITE. Only a site whose
				// configured type is AUTH may open a session; any other is rewritten to logout
				// and, with us still null, gets the logout page.
				String cs = (String) temp_user.get("SITE");

				if (!ComfireConfig.getSiteType(cs.toUpperCase()).equals("AUTH")) {
					temp_user.put("SITE", "logout");
				} else {
					// validateLicenses receives the number of sessions in use; false means a
					// session may be created, and true leaves us null with tmc set.
					if (!(tmc = ComfireConfig.getLicenseHandler().validateLicenses(comfirelistener.usedSessions()))) {
						us = initSession(temp_user, temp_global, this.sessionID);
					}
				}
			}

			if (us != null) {
				// no carries this request's state through every handler callback and through the
				// template expansion.
				this.no = new nasObject();
				this.no.user = temp_user;
				this.no.global = us.getGlobalHash();
				this.no.site = (String) temp_user.get("SITE");

				// A connection is only taken for sites that need one; if the pool gives none, the
				// site switches to noAuth.
				if (ComfireConfig.needsConnection(this.no.site.toUpperCase())) {
					this.no.con = DBPool.pickup();
					if (this.no.con == null) {
						ComfireLogger.log("ERROR: There is no connection to the database!", 0);
						this.no.site = "noAuth";
					}
				}
				// the event handler gets the Output Stream to the client.
				this.no.out = out;

				// getEventHandler may return a different handler; every later callback in this
				// request goes to the returned one.
				this.m = this.m.getEventHandler(this.no);

				// AUTH sites run the login check, PW sites the protection and privilege checks,
				// and any other type skips both.
				String stype = ComfireConfig.getSiteType(this.no.site.toUpperCase());
				if (stype.equals("AUTH")) {
					// Site_Auth[0] --> site
					this.no.site = Auth(this.no.site);

					// Site_Auth[1] --> NAS_AUTH_BOOLEAN_STRING
					// Site_Auth[2] --> NAS_USER_PRIVILEGIEN
					this.no.Site_Auth[0] = this.no.site;
					// Defaults before onCheckUserAuth: slot 0 is the site, slot 1 says not
					// authenticated and slot 2 gives no privileges; the handler may overwrite all
					// three, and slots 0 and 1 are read back next.
					this.no.Site_Auth[1] = "false";
					this.no.Site_Auth[2] = "none";

					this.m.onCheckUserAuth(this.no);
					this.no.site = this.no.Site_Auth[0];
					this.no.nas_auth = this.no.Site_Auth[1];
					// the auth data is only set once per session
					if (!this.no.global.containsKey("NAS_AUTH_BOOLEAN_STRING")) {
						this.no.global.put("NAS_AUTH_BOOLEAN_STRING", this.no.nas_auth);
						this.no.global.put("NAS_USER_PRIVILEGIEN", this.no.Site_Auth[2]);
					}
				} else if (stype.equals("PW")) {
					// A PW site reads the auth flag stored in the session globals at login; it is
					// null when no login has stored it yet.
					this.no.nas_auth = (String) this.no.global.get("NAS_AUTH_BOOLEAN_STRING");

					this.m.onBeforeProtectedSiteLoad(this.no);

					// Privileges are only checked when the configuration lists some for the site;
					// then NAS_USER_PRIVILEGIEN must be in the globals, or the
					// NullPointerException leaves validateSession and ends the request in run's
					// generic handler.
					this.no.site_privilegien = ComfireConfig.getPriv(this.no.site.toUpperCase());
					if (this.no.site_privilegien != null) {
						this.no.user_privilegien = this.no.global.get("NAS_USER_PRIVILEGIEN").toString();
						this.m.onCheckUserPrivilegien(this.no);
					}
				}

				// Exceptions from loadHtml are only printed; whether a page follows depends on the
				// loadHtml flag the handlers leave on no.
				this.m.onBeforeHtmlLoad(this.no);
				try {
					this.m.loadHtml(this.no);
				}
				catch (Exception e) {
					e.printStackTrace();
				}

				if (this.no.loadHtml) {
					// The first line written is a content type line built from the type set on no.
					write("Content-type: " + this.no.contentType);
					this.out.flush();

					File f = new File(this.html_path + file_separator + this.no.site + ".htm");
					// Existence is checked on disk before the cache is asked, so a site with no
					// file on disk is always replaced by EN/logout.
					if (!f.exists()) {
						ComfireLogger.log("ERROR: The site \"" + this.no.site + "\" does not exists!", 0);
						this.no.site = "EN/logout";
					}

					try {
						//get the file from the cache, or read it from disk if it is not cached
						InputStream in_stream = ComfireConfig.getCachedInputStream(this.no.site);
						
						// A null from the cache means the file is opened from disk; only that path
						// sets is, which is why the close below checks it.
						if (in_stream == null) 
						{
							ComfireLogger.log("DEBUG: Using non-cached version " + this.no.site, 10);
							this.is = new FileInputStream(this.html_path + file_separator + this.no.site + ".htm");
							this.isr = new InputStreamReader(this.is, "UTF-8");
							this.br = new BufferedReader(this.isr);
						} 
						else
						{
							ComfireLogger.log("DEBUG: Using cached version " + this.no.site, 10);
							this.isr = new InputStreamReader(in_stream, "UTF-8");
							this.br = new BufferedReader(this.isr);
						}
						
						
						String s;
						// readLine strips line ends and write adds one back; lines that checkVars
						// turns into an empty string, such as those inside blocks, and empty
						// template lines are not written at all.
						while ((s = this.br.readLine()) != null) {
							write(checkVars(s));
						}

						this.out.flush();
						this.br.close();
						this.isr.close();
						if (this.is != null) this.is.close();

						this.br = null;
						this.isr = null;
						this.is = null;
					}
					catch (UnsupportedEncodingException uce) {
						System.out.println("UnsupportedEncodingException at " + this.html_path + file_separator + this.no.site + ".htm"
						    + " (file is not UTF-8 encoded!)");
					}

					// A request carrying NAS_END_SESSION has its session removed only after the
					// page has been sent.
					if (this.no.user.containsKey("NAS_END_SESSION")) {
						comfirelistener.removeSession(this.sessionID);
					}
				}
			} else {
				// With no session, a plain nasObject supplies the default content type for the
				// header.
				this.no = new nasObject();
				write("Content-type: " + this.no.contentType);
				this.out.flush();

				// tmc false means the session was refused and the logout page is sent; true sends
				// a short inline too-many-users page.
				if (!tmc) {
					try {
						this.is = new FileInputStream(this.html_path + file_separator + "EN/logout.htm");
						this.isr = new InputStreamReader(this.is, "UTF-8");
						this.br = new BufferedReader(this.isr);
						String s;
						while ((s = this.br.readLine()) != null) {
							// A newline is appended before checkVars and write adds another, so
							// each line of this page is followed by an empty line in the output.
							write(checkVars(s + "\n"));
						}

						this.br.close();
						this.isr.close();
						this.is.close();
					}
					catch (UnsupportedEncodingException uce) {
						System.out.println("UnsupportedEncodingException at " + this.html_path + file_separator + "EN/logout.htm"
						    + " (file is not UTF-8 encoded!)");
					}
				} else {
					write("<html>\n<head><title>To many users</title>\n<body><h1>Too many users</h1></html>");
				}

				this.out.flush();
			}
		} else {
			// No id: nothing is sent and the socket is closed at once.
			System.out.println("Fatal: no given ID! We will not accept this connection!");
			closeall();
		}
	}

	/**
	 * Handles the *.htm files.
	 *
	 * @param line
	 *            the line to check.
	 * @return the checked line.
	 */
	private String checkVars(String line) {
		// Order of checks matters: a line without ** is copied while no block is open, otherwise
		// an open repeat takes the line ahead of any DB or SQL block. Lines handled by the block
		// parsers (except a repeat's end) return an empty string, which write skips.
		StringBuffer sb = new StringBuffer(512);
		int start = line.indexOf("**");

		if (start == -1 && !this.dbo && !this.reo) {
			sb.append(line);
		} else if ((line.indexOf("**NAS_DB_OBJECTS**") != -1 || this.dbo) && !this.reo) {
			parseDBObjects(line);
		} else if ((line.indexOf("**NAS_SQL_OBJECTS") != -1 || this.slo) && !this.reo) {
			parseSQLObjects(line);
		} else if (line.indexOf("**NAS-REPEAT NAME=") != -1 || this.reo) {
			sb.append(parseRepeat(line));
		} else if (line.indexOf("**NAS_VO") != -1) {
			parseVOObject(line);
		} else {
			// Each ** pair is replaced by its value: in "Hi **name**!" start is 3 and ende 9, so
			// var is "name"; no further ** is found, and "!" is appended after the value.
			sb.append(line.substring(0, start));
			int ende = -1;
			// An unpaired ** is left as it is: in "a **b" no closing ** exists, the loop never
			// runs and "**b" is appended literally below.
			while ((ende = line.indexOf("**", start + 2)) != -1) {
				String var = line.substring(start + 2, ende);
				String value = fillVars(var);
				// Plain values are HTML-escaped, with & first so the entities added afterwards are
				// not escaped again; value-object references are inserted unescaped because
				// fillVars returns generated select or input markup for them.
				if (!this.no.user.containsKey("VO_REFERENZ" + var)) {
					value = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
				}
				sb.append(value);
				start = line.indexOf("**", ende + 2);

				if (start == -1) {
					sb.append(line.substring(ende + 2));
					break;
				} else {
					sb.append(line.substring(ende + 2, start));
				}
			}

			if (start != -1) {
				sb.append(line.substring(start, line.length()));
			}
		}

		return sb.toString();
	}

	/**
	 * Fills the Variables into the *.htm pages.
	 *
	 * @param var
	 *            the variable name.
	 * @return the value of the variable.
	 */
	private String fillVars(String var) {
		// The handler may rename the variable first. Names in def come from a result-set row,
		// value-object references render a control, and anything else is looked up in user and
		// then in global. value starts as the name, and if it still equals the name at the end it
		// becomes an empty string, so unresolved placeholders, and values equal to their own name,
		// print nothing.
		this.no.name = var;
		this.m.onBeforeNASGetObject(this.no);
		this.no.value = this.no.name;

		if (!this.def.containsKey(this.no.name)) {
			try {
				if (!this.no.user.containsKey("VO_REFERENZ" + this.no.name)) {
					// A missing user key makes toString throw NullPointerException, which sends
					// the lookup to the global values below.
					this.no.value = this.no.user.get(var).toString();
				} else {
					String type = this.no.user.get("VO_REFERENZ_TYP" + this.no.name).toString();
					if (type.equals("NAS_CHOICE_OBJECT") || type.equals("NAS_LIST_OBJECT")) {
						Vector v = (Vector) this.no.user.get(this.no.name);
						String javascript = this.no.user.get("VO_REFERENZ_JAVASCRIPT" + this.no.name).toString();
						// Size stays "0" when no VO_SIZE entry was stored for this reference.
						String size = "0";
						try {
							size = this.no.user.get("VO_SIZE" + this.no.name).toString();
						}
						catch (NullPointerException npe) {
						}
						this.no.value = makeChoiceObject(v, javascript, size);
						// makeChoiceObject calls fillVars itself, which overwrites no.name, so the
						// name is restored for the end-of-method check.
						this.no.name = var;
					} else if (type.equals("NAS_CHOICE_OBJECT_SQL") || type.equals("NAS_LIST_OBJECT_SQL")) {
						Vector v = (Vector) this.no.user.get(this.no.name);
						String javascript = this.no.user.get("VO_REFERENZ_JAVASCRIPT" + this.no.name).toString();
						String size = "0";
						try {
							size = this.no.user.get("VO_SIZE" + this.no.name).toString();
						}
						catch (NullPointerException npe) {

						}
						this.no.value = makeChoiceObjectSQL(v, javascript, size);
						this.no.name = var;
					} else if (type.equals("NAS_RACK_OBJECT")) {
						Vector v = (Vector) this.no.user.get(this.no.name);
						String javascript = this.no.user.get("VO_REFERENZ_JAVASCRIPT" + this.no.name).toString();
						this.no.value = makeSpecialObject(v, javascript);
						this.no.name = var;
					}
				}
			}
			catch (NullPointerException npe_user) {
				try {
					this.no.value = this.no.global.get(this.no.name).toString();
				}
				catch (NullPointerException npe_global) {
				}
			}
		} else {
			try {
				// def maps a column reference such as rs1.city to rs1, and makeOwnResultSet stores
				// that row's Hashtable under rs1 in user.
				String ref = (String) this.def.get(this.no.name);
				Hashtable urs = (Hashtable) this.no.user.get(ref);
				this.no.value = urs.get(this.no.name).toString();
			}
			catch (NullPointerException npe_urs) {
			}
		}

		try {
			// The handler may change the value after lookup; exceptions are only printed.
			this.m.onAfterNASGetObject(this.no);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		if (this.no.name.equals(this.no.value)) {
			this.no.value = "";
		}

		return this.no.value;
	}

	/**
	 * Write a line to the OutputStream.
	 *
	 * @param line
	 * @throw IOException
	 */
	private void write(String line) throws IOException {
		// Empty strings are never written; every other string goes out as UTF-8 with one newline
		// added.
		if (line.length() > 0) {
			this.out.write((line + "\n").getBytes("UTF-8"));
		}
	}

	/**
	 * Parses the database objects --> the objects within NAS_DB_OBJECTS.
	 *
	 * @param line
	 *            the line to check.
	 */
	private void parseDBObjects(String line) {
		// The tables are created on first use and kept until closeall clears them after the
		// request.
		if (this.DB_Objects == null) {
			this.DB_Objects = new Hashtable();
		}
		if (this.DB_Objects_Type == null) {
			this.DB_Objects_Type = new Hashtable();
		}
		if (this.DB_Pkeys == null) {
			this.DB_Pkeys = new Hashtable();
		}

		// The marker line flips the flag, so the first marker opens the block and the second
		// closes it.
		if (line.indexOf("**NAS_DB_OBJECTS**") != -1) {
			if (this.dbo) {
				this.dbo = false;
			} else {
				this.dbo = true;
			}
		}

		// Lines with more than two tokens, split on commas and spaces, define an entry: "rs1.city,
		// 3, x" maps rs1.city to column 3. Names containing NAS_PKEY go to DB_Pkeys, and lines
		// with two or fewer tokens, the marker included, are ignored.
		StringTokenizer st = new StringTokenizer(line, ", ");
		if (st.countTokens() > 2) {
			String name = st.nextToken();
			String rowid = st.nextToken();

			if (name.indexOf("NAS_PKEY") == -1) {
				this.DB_Objects.put(name, rowid);
			} else {
				this.DB_Pkeys.put(name, rowid);
			}
		}
	}

	/**
	 * Parses the SQL objects.
	 *
	 * @param line
	 *            the line to check.
	 */
	private void parseSQLObjects(String line) {
		// The closing line ends the block; the name runs from after NAME= up to the last two
		// characters, so "**NAS_SQL_OBJECTS NAME=rs1**" gives rs1.
		if (line.indexOf("**NAS_SQL_OBJECTS NAME=") != -1) {
			this.slo = false;

			int startOfName = line.indexOf("NAME=") + 5;
			int endOfName = line.length() - 2;
			String resultSetName = line.substring(startOfName, endOfName).trim();
			// The collected table is stored before the query runs, because fireUpSQL reads it back
			// from user under NAS_SQL_ plus the name.
			this.no.user.put("NAS_SQL_" + resultSetName, this.SQL_Objects);
			fireUpSQL(resultSetName);
		} else {
			// The first line after a closed block starts a new table; every later line until the
			// NAME= line is read into it.
			if (!this.slo) {
				this.slo = true;
				this.SQL_Objects = new Hashtable();
			}

			if (line.indexOf("**NAS_SELECT =") != -1) {
				int start = line.indexOf("**NAS_SELECT =");
				// 14 is the length of "**NAS_SELECT =", and the last two characters are the
				// closing **, so "**NAS_SELECT =SELECT a FROM t**" stores "SELECT a FROM t".
				String select = line.substring(start + 14, line.length() - 2);
				this.SQL_Objects.put("NAS_SELECT", select);

			} else if (line.indexOf("**NAS_WHERE =") != -1) {
				int start = line.indexOf("**NAS_WHERE =");
				String where = line.substring(start + 13, line.length() - 2);
				this.SQL_Objects.put("NAS_WHERE", where);

			} else if (line.indexOf("**NAS_ORDER =") != -1) {
				int start = line.indexOf("**NAS_ORDER =");
				String order = line.substring(start + 13, line.length() - 2);
				this.SQL_Objects.put("NAS_ORDER", order);

			} else if (line.indexOf("**NAS_MR =") != -1) {
				int start = line.indexOf("**NAS_MR =");
				String mr = line.substring(start + 10, line.length() - 2);
				this.SQL_Objects.put("NAS_MR", mr);

			} else if (line.indexOf("**NAS_NFC =") != -1) {
				// The page size is first looked up as a global name; only when no such global
				// exists is the literal text kept, e.g. "**NAS_NFC = 10**" stores 10.
				int start = line.indexOf("**NAS_NFC =");
				String nfc = line.substring(start + 11, line.length() - 2);
				nfc = nfc.trim();
				try {
					String result = this.no.global.get(nfc).toString();
					this.SQL_Objects.put("NAS_NFC", result);
				}
				catch (NullPointerException npe) {
					this.SQL_Objects.put("NAS_NFC", nfc);
				}
			}
		}
	}

	/**
	 * Does some checks about **NAS-REPEAT**.
	 *
	 * @param line
	 *            the line to check
	 * @return the text to insert for {@code line}; lines inside the repeat
	 *         are collected and written out when the repeat ends
	 */
	private String parseRepeat(String line) {
		// An opening line takes its name from after NAME= up to the last two characters and starts
		// an empty buffer; nothing is output for it.
		if (!this.reo) {
			this.reo = true;

			int startOfName = line.indexOf("NAME=") + 5;

			int endOfName = line.length() - 2;
			this.repeatName = line.substring(startOfName, endOfName);

			if (this.repeatVec == null) {
				this.repeatVec = new HashMap();
			}

			Vector v = new Vector();
			this.repeatVec.put(this.repeatName, v);
			return "";
		} else if (line.indexOf("**NAS-REPEAT NAME=" + this.repeatName) != -1) {
			this.reo = false;
			String nowRepeat = this.repeatName;
			Vector v = (Vector) this.repeatVec.get(nowRepeat);

			try {
				// The page size comes from the SQL block of the same name, and 0 means no limit; a
				// missing block or key leaves 0, while unparsable text ends in the outer handler
				// with empty output.
				int nfc = 0;
				try {
					Hashtable Aktuelles_SQL_Object = (Hashtable) this.no.user.get("NAS_SQL_" + nowRepeat);
					String nfcs = Aktuelles_SQL_Object.get("NAS_NFC").toString().trim();
					nfc = Integer.parseInt(nfcs);
				}
				catch (NullPointerException npe) {
				}

				// The result set exists only when fireUpSQL found at least one row; otherwise the
				// text supplied by onFirstRepeatIsNull is returned instead.
				ResultSet rs_own = (ResultSet) this.no.user.get("ResultSet_" + nowRepeat);
				if (rs_own != null) {
					int c = 0;
					// The body is written for the row already loaded, then once per further row.
					// With a page size of 3, rows 1, 2 and 3 are written and the loop stops when c
					// reaches 3. Each buffered line passes through checkVars again, so it reads
					// the row makeOwnResultSet just loaded.
					for (;;) {
						for (int a = 0; a < v.size(); a++) {
							write(checkVars((String) v.elementAt(a)));
						}

						if (rs_own.next()) {
							makeOwnResultSet(nowRepeat);
							c++;
							if (nfc == 0 || c <= nfc - 1) {
								continue;
							}
						}
						break;
					}
				} else {
					this.no.resultSetName = nowRepeat;
					this.m.onFirstRepeatIsNull(this.no);
					return this.no.onFirstRepeatIsNull;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				return "";
			}
			return "";
		} else {
			// Lines inside an open repeat are buffered unchanged and produce no output yet.
			Vector v = (Vector) this.repeatVec.get(this.repeatName);
			v.add(line);

			return "";
		}
	}

	/**
	 * Parse the **VO_OBJECTS**
	 *
	 * @param wert
	 *            the line to check.
	 */

	private void parseVOObject(String wert) {
		// Initialisierung der Objekte
		int start = wert.indexOf("**NAS_VO") + 8;
		// Keeps only the text between "**NAS_VO" and the next **, which holds the attributes.
		int end = wert.indexOf("**", start);
		wert = wert.substring(start, end);

		// V feeds the make methods: element 0 is the TYPE token and element 1 the NAME token. For
		// static lists, the DB values and then the HTML values follow, so DB_VALUE=1|2 and
		// HTML_VALUE=a|b give [type, name, 1, 2, a, b].
		Vector V = new Vector();
		Vector DB_VALUE = new Vector();
		Vector HTML_VALUE = new Vector();

		String javascript = "";

		// alle keys owner values
		String v_typ = "";
		String v_name = "";

		// Defaultwert
		String first_value = "";
		String first_name = "";
		boolean is_Default_value = false;

		// informationen fuer die prozedu
		String Referenz = "";
		String Referenz_Typ = "";

		// fuer die groesse des Objektes
		int size = 0;
		// On any parse failure the usage text is printed and whatever V holds by then is still
		// stored below.
		try {
			// ueber NAS_SQL_REF
			if (wert.toUpperCase().indexOf("NAS_SQL_REF") != -1) {
				// Everything after JAVASCRIPT= is taken as raw attribute text and cut off so later
				// parsing does not see it.
				if (wert.indexOf("JAVASCRIPT=") != -1) {
					try {
						int startOfJavascript = wert.indexOf("JAVASCRIPT=");
						javascript = wert.substring(startOfJavascript + 11, wert.length());
						wert = wert.substring(0, startOfJavascript);
					}
					catch (Exception ejs) {
						ejs.printStackTrace();
					}
				}

				// FIRST_NAME= is 11 characters and FIRST_VALUE= is 12; whichever appears later
				// runs to the end of the text, and both are cut off before tokenising.
				if (wert.indexOf("FIRST_VALUE") != -1) {
					int fv_start = wert.indexOf("FIRST_VALUE");
					int fn_start = wert.indexOf("FIRST_NAME");
					is_Default_value = true;
					if (fv_start > fn_start) {
						first_name = wert.substring(fn_start, fv_start);
						first_name = first_name.substring(11, first_name.length());
						first_value = wert.substring(fv_start, wert.length());
						first_value = first_value.substring(12, first_value.length());
						wert = wert.substring(0, fn_start);
					} else {
						first_value = wert.substring(fv_start, fn_start);
						first_value = first_value.substring(12, first_value.length());
						first_name = wert.substring(fn_start, wert.length());
						first_name = first_name.substring(11, first_name.length());
						wert = wert.substring(0, fv_start);
					}
				}

				StringTokenizer ST = new StringTokenizer(wert);
				while (ST.hasMoreTokens()) {
					String token = ST.nextToken();
					// 9 is the length of "REFERENZ="; the control type picks the reference type,
					// and if no known type is present the token keeps its prefix.
					if (token.indexOf("REFERENZ") != -1) {
						Referenz = token;

						if ((wert.indexOf("TYPE=\"RADIO\"") != -1) || (wert.indexOf("TYPE=\"CHECKBOX\"") != -1)) {
							Referenz = Referenz.substring(9, Referenz.length());
							Referenz_Typ = "NAS_RACK_OBJECT";
						} else if (wert.indexOf("TYPE=\"CHOICE\"") != -1) {
							Referenz = Referenz.substring(9, Referenz.length());
							Referenz_Typ = "NAS_CHOICE_OBJECT_SQL";
						} else if (wert.indexOf("TYPE=\"LIST\"") != -1) {
							Referenz = Referenz.substring(9, Referenz.length());
							Referenz_Typ = "NAS_LIST_OBJECT_SQL";
						}
					} else if (token.startsWith("TYPE=")) {
						V.addElement(token);
					} else if (token.startsWith("NAME=")) {
						v_name = token;
					} else if (token.startsWith("SIZE=")) {
						// The number between the first pair of quotes is used, so SIZE="10" gives
						// 10.
						int s = token.indexOf("\"") + 1;
						int e = token.indexOf("\"", s);
						size = Integer.parseInt(token.substring(s, e));
					} else if (token.indexOf("NAS_SQL_REF") != -1) {
						if (Referenz_Typ.equals("NAS_LIST_OBJECT")) {
							Referenz_Typ = "NAS_LIST_OBJECT_SQL";
						} else if (Referenz_Typ.equals("NAS_CHOICE_OBJECT")) {
							Referenz_Typ = "NAS_CHOICE_OBJECT_SQL";
						}

						// The text between NAS_SQL_REF= and the last | must split into exactly
						// three parts: the html column, the db column and the standard reference.
						int start_sql_ref = wert.indexOf("NAS_SQL_REF=") + 12;
						int end_sql_ref = wert.lastIndexOf("|");
						String NAS_SQL_REF = wert.substring(start_sql_ref, end_sql_ref);

						StringTokenizer st_sql_ref = new StringTokenizer(NAS_SQL_REF, "|");
						if (st_sql_ref.countTokens() == 3) {

							String html_value = st_sql_ref.nextToken();
							String db_value = st_sql_ref.nextToken();
							String standard = st_sql_ref.nextToken();

							try {
								// The first entries come from the row already loaded; the result
								// set used is named by the text before the first dot of the html
								// part.
								HTML_VALUE.addElement(fillVars(html_value));
								DB_VALUE.addElement(fillVars(db_value));

								// Welcher Resultset wird hier benutzt
								StringTokenizer st_which_resultSet = new StringTokenizer(html_value, ".");
								String which_resultSet = st_which_resultSet.nextToken();

								// mit welchem value suche ich nach db_value und
								// dabei wird das resultset geholt
								ResultSet repeated_result_set = (ResultSet) this.no.user.get("ResultSet_"
								    + which_resultSet);
								// Each further row is loaded into user and its values appended;
								// this advances the shared cursor past the last row of that result
								// set.
								while (repeated_result_set.next()) {
									// werte komme nach hier in den user und
									// global
									makeOwnResultSet(which_resultSet);
									HTML_VALUE.addElement(fillVars(html_value));
									DB_VALUE.addElement(fillVars(db_value));
								}

								// Typ und Name sind im Vektor
								// jetzt kommen schluessel und wert
								V.addElement(v_name);
								V.addElement(standard);
								if (is_Default_value) {
									V.addElement(first_value.trim());
								}
								for (int a = 0; a < HTML_VALUE.size(); a++) {
									V.addElement(HTML_VALUE.elementAt(a));
								}

								if (is_Default_value) {
									V.addElement(first_name.trim());
								}

								for (int a = 0; a < DB_VALUE.size(); a++) {
									V.addElement(DB_VALUE.elementAt(a));
								}
							}
							catch (Exception e_sql_ref) {
								// When the lookup fails, e.g. because no result set was stored,
								// and V holds only the type, the name, standard and defaults are
								// still added so the control can render without rows.
								if (V.size() == 1) {
									V.addElement(v_name);
									V.addElement(standard);
									if (is_Default_value) {
										V.addElement(first_value.trim());
									}
									if (is_Default_value) {
										V.addElement(first_name.trim());
									}
								}
							}
						} else {
							HTML_VALUE.addElement("");
							DB_VALUE.addElement("");
						}
					}
				}
			}
			// Ueber die statischenWerte
			else {
				String first = "";
				String second = "";
				String third = "";
				String fourth = "";
				String rest = "";
				// UMFORMATIEREN IN STRING TOKEN
				// DB_VALUE= / HTML_VALUE= // REFERENZ=
				int start_second = wert.indexOf("DB_VALUE");
				int start_third = wert.indexOf("HTML_VALUE");
				int start_fourth = wert.indexOf("REFERENZ");
				int start_rest = wert.indexOf("JAVASCRIPT");

				first = wert.substring(0, start_second);
				second = wert.substring(start_second, start_third);
				third = wert.substring(start_third, start_fourth);
				fourth = wert.substring(start_fourth, wert.length());
				if (start_rest != -1) {
					fourth = wert.substring(start_fourth, start_rest).trim();
					rest = wert.substring(start_rest, wert.length());
				} else {
					fourth = wert.substring(start_fourth, wert.length()).trim();
				}

				StringTokenizer st1 = new StringTokenizer(first);
				while (st1.hasMoreTokens()) {
					String token = st1.nextToken();
				              // The size is read from the quoted number; Referenz set here is
				              // overwritten by the REFERENZ segment later.
				              if (token.indexOf("SIZE") != -1) 
				                  {
				                      Referenz = token;
				                      int s = token.indexOf("\"") + 1;
				                      int e = token.indexOf("\"", s);
				                      size = Integer.parseInt(token.substring(s, e));
				                 }
				              else 
				                  {
					       if (token.indexOf("TYPE=\"RADIO\"") != -1
				                              || token.indexOf("TYPE=\"CHECKBOX\"") != -1) 
					      {
					          v_typ = token;
					          Referenz_Typ = "NAS_RACK_OBJECT";
					      }
				              else if (token.indexOf("TYPE=\"CHOICE\"") != -1) 
					      {
					          v_typ = token;
					          Referenz_Typ = "NAS_CHOICE_OBJECT";
					      } 
				              else if (token.indexOf("TYPE=\"LIST\"") != -1) 
					      {
					          v_typ = token;
					          Referenz_Typ = "NAS_LIST_OBJECT";
					      } 
				              else 
					      {
					          if (token.indexOf("NAME=\"") != -1) 
					          {v_name = token;}
				              }
	                          }
				}
				// Typ und Name sind im Vektor
				// jetzt kommen schluessel und wert
				V.addElement(v_typ);
				V.addElement(v_name);

				// 9 is the length of "DB_VALUE="; each |-separated value is trimmed and appended
				// after the type and name.
				StringTokenizer ST2 = new StringTokenizer(second.substring(9, second.length()), "|");
				while (ST2.hasMoreTokens()) {
					String token2 = ST2.nextToken().trim();
					V.addElement(token2);
				}
				// 12 characters are dropped, the length of "HTML_VALUES=" as written in the usage
				// text.
				StringTokenizer ST3 = new StringTokenizer(third.substring(12, third.length()), "|");
				while (ST3.hasMoreTokens()) {
					String token2 = ST3.nextToken().trim();
					V.addElement(token2);
				}

				// 9 strips "REFERENZ=" and 11 strips "JAVASCRIPT="; javascript is only set when
				// text follows that keyword.
				Referenz = fourth.substring(9, fourth.length());
				if (rest.length() > 11) javascript = rest.substring(11, rest.length());
			}
		}
		// Fehler auswerten
		catch (Exception voe) {
			System.out.println("VObjectErr " + voe);
			System.out.println("Dynamic use: **NAS_VO TYPE=\"LIST\" SIZE=\"10\" NAME=\"name\" NAS_SQL_REF=rsx.value|rsx.show|rsx.Referenz| REFERENZ=C2**");
			System.out.println("Static use: **NAS_VO TYPE=\"CHOICE\" NAME=\"test\" DB_VALUE=1|2|3 HTML_VALUES=1|2|3 REFERENZ=C1**");
		}

		// in user abspeichern
		this.no.user.put(Referenz, V);
		this.no.user.put("VO_REFERENZ" + Referenz, Referenz);
		this.no.user.put("VO_REFERENZ_TYP" + Referenz, Referenz_Typ);
		this.no.user.put("VO_VECTOR_LENGTH" + Referenz, "" + V.size());
		this.no.user.put("VO_REFERENZ_JAVASCRIPT" + Referenz, javascript);
		if (size > 0) {
			this.no.user.put("VO_SIZE" + Referenz, "" + size);
		}
	}

	/**
	 * The name token NAME="x" gives refname x, whose current value marks the selected option.
	 * Elements after the first two split in half into values and labels: for [type, name, 1, 2, a,
	 * b] the half is 2, so the options are 1/a and 2/b.
	 */
	public String makeChoiceObject(Vector v, String javascript, String size) {
		StringBuffer sb = new StringBuffer();

		try {
			String name = v.elementAt(1).toString();
			int start = name.indexOf("\"") + 1;
			String refname = name.substring(start, name.length() - 1);
			String db_value = fillVars(refname);
			sb.append("<select " + name + " size=" + size + " " + javascript + ">\n");
			for (int a = 2; a < (v.size() - 2) / 2 + 2; a++) {
				String v_value = v.elementAt(a).toString();
				sb.append("<OPTION VALUE=\"" + v_value + "\" ");
				if (v_value.equals(db_value)) {
					sb.append("selected");
				}
				sb.append(">" + v.elementAt(a + ((v.size() - 2) / 2)).toString() + " </option>\n");
			}
			sb.append("</select>\n");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * Element 2 holds the standard reference; its resolved value selects an option when it is not
	 * empty, otherwise the literal text is compared.
	 */
	public String makeChoiceObjectSQL(Vector v, String javascript, String size) {
		StringBuffer sb = new StringBuffer();
		try {
			String name = v.elementAt(1).toString();
			int start = name.indexOf("\"") + 1;

			String refname = name.substring(start, name.length() - 1);

			String db_value = v.elementAt(2).toString();
			String check_db_value = fillVars(db_value);
			if (check_db_value.length() > 0) {
				db_value = check_db_value;
			}

			sb.append("<select " + name + " " + javascript + ">\n");

			// With n entries V has 3 + 2n elements, so the half is n: options take their value
			// from elements 3 to n+2 and their label from n places later.
			for (int a = 3; a < (v.size() - 2) / 2 + 3; a++) {
				String v_value = v.elementAt(a).toString();
				sb.append("<OPTION VALUE=\"" + v_value + "\" ");
				if (v_value.equals(db_value)) {
					sb.append("selected");
				}
				sb.append(">" + v.elementAt(a + ((v.size() - 2) / 2)).toString() + " </option>\n");
			}
			sb.append("</select>\n");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}


	/**
	 * Writes one INPUT per entry with the type token from element 0, marking it checked when its
	 * value equals the current value of the named field.
	 */
	private String makeSpecialObject(Vector v, String javascript) {
		StringBuffer sb = new StringBuffer();
		try {
			String name = v.elementAt(1).toString();
			int start = name.indexOf("\"") + 1;
			String refname = name.substring(start, name.length() - 1);
			String db_value = fillVars(refname);

			for (int a = 2; a < (v.size() - 2) / 2 + 2; a++) {
				sb.append("<INPUT " + v.elementAt(0).toString() + " " + name + " ");
				String v_value = v.elementAt(a).toString();
				sb.append(" VALUE=\"" + v_value + "\"");
				if (v_value.equals(db_value)) {
					sb.append(" checked");
				}
				sb.append(" " + javascript + ">" + v.elementAt(a + ((v.size() - 2) / 2)).toString() + " \n");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * Runs the query of a NAS_SQL_OBJECTS block, stores the ResultSet as
	 * "ResultSet_$RESULTSETNAME$" and the current row as a Hashtable named
	 * after the result set.
	 *
	 * @param resultSetName
	 *            the name of the current resultSet.
	 */
	private void fireUpSQL(String resultSetName) {
		// SELECT, WHERE and ORDER are joined with no separator, so the template parts must carry
		// their own spaces.
		StringBuffer sql = new StringBuffer(512);
		Hashtable Aktuelles_SQL_Object = (Hashtable) this.no.user.get("NAS_SQL_" + resultSetName);

		sql.append(Aktuelles_SQL_Object.get("NAS_SELECT").toString());
		if (Aktuelles_SQL_Object.containsKey("NAS_WHERE")) sql.append(Aktuelles_SQL_Object.get("NAS_WHERE"));
		if (Aktuelles_SQL_Object.containsKey("NAS_ORDER")) sql.append(Aktuelles_SQL_Object.get("NAS_ORDER"));

		boolean prev_next = false;
		boolean prev = false;
		boolean next = false;
		int nfc = 0;

		// Paging flags are set only when a request asks for NAS_NEXT or NAS_PREV and a query for
		// this result set and site is already stored in the globals; a missing entry throws
		// NullPointerException and leaves paging off.
		if (Aktuelles_SQL_Object.containsKey("NAS_NFC")) {
			try {
				String nfcs = Aktuelles_SQL_Object.get("NAS_NFC").toString().trim();
				nfc = Integer.parseInt(nfcs);

				// Naechste Seite in der Datenbank wird gesucht
				if (this.no.user.containsKey("NAS_NEXT")) {
					this.no.SQLstring = this.no.global.get("ResultSet_SQL" + resultSetName + this.no.site).toString();
					prev_next = true;
					next = true;
				}
				// Vorherige Seite des Treffers wird gesucht
				else if (this.no.user.containsKey("NAS_PREV")) {
					this.no.SQLstring = this.no.global.get("ResultSet_SQL" + resultSetName + this.no.site).toString();
					prev_next = true;
					prev = true;
				}
			}
			// Dieses Resultset wird zum ersten mal aufgerufen
			catch (NullPointerException enullx) {
			}
		}

		this.no.resultSetName = resultSetName;
		this.no.SQLstring = sql.toString();
		try {
			// The handler may rewrite SQLstring before placeholders are bound.
			this.m.onBeforeSQLExecute(this.no);
		}
		catch (Exception e_f1) {
			e_f1.printStackTrace();
		}

		sql = new StringBuffer();
		Vector values = new Vector();
		// Parts between | that contain ** become bound parameters: "SELECT * FROM t WHERE
		// id=|**uid**|" becomes "SELECT * FROM t WHERE id=?" with uid's value bound as a string.
		StringTokenizer st = new StringTokenizer(this.no.SQLstring, "|");
		while (st.hasMoreTokens()) {
			String check = st.nextToken();

			if (check.indexOf("**") != -1) {
				String value = "";
				try {
					value = fillVars(check.substring(2, check.length() - 2));
				}
				catch (StringIndexOutOfBoundsException siobe) {
					siobe.printStackTrace();
				}
				values.add(value);
				sql.append("?");
			} else {
				sql.append(check);
			}
		}

		this.no.SQLstring = sql.toString();
		// Hier waere die Moeglichkeit noch einmal nachzubessern...
		try {
			// Last chance for the handler to change the final SQL text with its ? markers.
			this.m.onAfterSQLFormat(this.no);

		}
		catch (Exception e_f2) {
			e_f2.printStackTrace();
		}
		int mri = 0;
		try {
			if (this.free_stmt == null) this.free_stmt = new HashSet();
			// A scrollable result set lets absolute jump to a page; the statement is registered so
			// freeStmt closes it after the request.
			PreparedStatement stmt = this.no.con.prepareStatement(this.no.SQLstring, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			this.free_stmt.add(stmt);
			for (int p = 0; p < values.size(); p++) {
				stmt.setString(p + 1, (String) values.elementAt(p));
			}

			try {
				// NAS_MR caps the row count; without it setMaxRows(0) means no limit.
				String mr = Aktuelles_SQL_Object.get("NAS_MR").toString().trim();
				mri = Integer.parseInt(mr);
				stmt.setMaxRows(mri);
				this.no.maxRows = mri;
			}
			catch (NullPointerException npemr) {
				stmt.setMaxRows(0);
				this.no.maxRows = mri;
			}

			int actc = 0;
			boolean jump = false;
			ResultSet rs = stmt.executeQuery();
			// The result set is stored only when it has at least one row, and its first row, or
			// the page's first row, is loaded at once.
			if (rs.next()) {
				if (prev_next) {
					if (next) {
						String temp = this.no.user.get("NAS_NEXT").toString();
						if (temp.equals(resultSetName)) {
							String nextc = this.no.global.get("ResultSet_Counter" + resultSetName + this.no.site).toString();
							actc = Integer.parseInt(nextc);

							// Next page: with a counter of 0 and a page size of 10, actc becomes
							// 10 and the cursor jumps to row 11; the counter is only saved when
							// that row exists.
							actc = actc + nfc;
							jump = rs.absolute(actc + 1);

							if (jump) {
								this.no.global.put("ResultSet_Counter" + resultSetName + this.no.site, "" + actc);
							}
						}
					} else if (prev) {
						String temp = this.no.user.get("NAS_PREV").toString();

						if (temp.equals(resultSetName)) {
							String nextc = this.no.global.get("ResultSet_Counter" + resultSetName + this.no.site).toString();
							actc = Integer.parseInt(nextc);

							// Previous page: a counter of 20 with a page size of 10 gives row 11,
							// while a counter of 10 or less resets it to 0 and stays on the first
							// row.
							if (actc > nfc) {
								actc = actc - nfc;
								jump = rs.absolute(actc + 1);

								if (jump) {
									this.no.global.put("ResultSet_Counter" + resultSetName + this.no.site, "" + actc);
								}
							} else {
								actc = 0;
								this.no.global.put("ResultSet_Counter" + resultSetName + this.no.site, "0");
							}
						}
					}
				}

				this.no.user.put("ResultSet_" + resultSetName, rs);
				makeOwnResultSet(resultSetName);
			}
			// Auch ohne gueltiges ResultSet muss der Name initialisiert werden,
			// sonst landet jeder Zugriff im Errorhandling
			else {
				this.no.user.put(resultSetName, new Hashtable());
			}

			// Wenn noch Result Chunks erzeugt werden muessen
			if (nfc > 0 && !jump) {
				this.no.global.put("ResultSet_Counter" + resultSetName + this.no.site, "" + actc);
				this.no.global.put("ResultSet_SQL" + resultSetName + this.no.site, sql);
			}

			// Paging figures are handed to the handler, whose totalResults is stored under
			// NumberOfResults_ plus the name.
			this.no.maxRows = mri;
			this.no.maxOnSite = nfc;
			this.no.act = actc;
			this.no.totalResults = "";

			try {
				this.m.onGetNumberOfResults(this.no);
				this.no.user.put("NumberOfResults_" + resultSetName, this.no.totalResults);

			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		catch (Exception sqle) {
			// Any failure is printed and logged with the SQL text; the page goes on without this
			// result set.
			sqle.printStackTrace();
			ComfireLogger.log("ERROR: SQL failed:\n" + this.no.SQLstring + "\n", 1);
		}
	}

	/**
	 * Turns the current row into a Hashtable: for each DB object whose prefix before the dot
	 * equals the result set name, the column number is read. For rs1.city mapped to 3 and the
	 * value Bonn, the row holds 3rs1=Bonn and rs1.city=Bonn, with SQL NULL stored as empty. A
	 * NAS_DB_OBJECTS block must come first, and every key needs a dot.
	 */
	private void makeOwnResultSet(String resultSetName) throws Exception {
		Hashtable userResultSet = new Hashtable();
		ResultSet rs_own = (ResultSet) this.no.user.get("ResultSet_" + resultSetName);

		Enumeration e = this.DB_Objects.keys();
		while (e.hasMoreElements()) {
			String referenz = (String) e.nextElement();

			String checkResultSetName = referenz.substring(0, referenz.indexOf("."));
			if (checkResultSetName.equals(resultSetName)) {
				int row = Integer.parseInt(this.DB_Objects.get(referenz).toString());

				String resultValue = rs_own.getString(row);

				if (rs_own.wasNull()) {
					userResultSet.put("" + row + resultSetName, "");
					userResultSet.put(referenz, "");

					this.def.put(referenz, checkResultSetName);
				} else {
					userResultSet.put("" + row + resultSetName, resultValue);
					userResultSet.put(referenz, resultValue);

					this.def.put(referenz, checkResultSetName);
				}
			}
		}

		try {
			this.no.resultSet = userResultSet;
			// The handler may replace the row table before it is stored in user under the result
			// set name.
			this.m.onAfterCreateResultSet(this.no);
			userResultSet = this.no.resultSet;
		}
		catch (Exception e1) {
			e1.printStackTrace();
		}

		this.no.user.put(resultSetName, userResultSet);
	}

	/** Handles the file upload from the user. */
	public void uploadFile(Hashtable temp_user) {
		// The monitor is registered under NAS_FILE_IDENT inside the lock, so a notifier that also
		// locks it cannot notify before wait has begun; the wait has no timeout, and an interrupt
		// just continues.
		String fileIdent = (String) temp_user.get("NAS_FILE_IDENT");

		// register the thread and its file_ident
		try {
			synchronized (this.registerobject) {
				UploadRegistry.setComfireThread(fileIdent, this.registerobject);
				this.registerobject.wait();
			}
		}
		catch (InterruptedException ie) {
			ie.printStackTrace();
		}

		// removes from the register
		UploadRegistry.removeComfireThread(fileIdent);
		// Records where the uploaded file is expected: the upload dir plus NAS_UPLOAD_FILE plus
		// the ident.
		temp_user.put("NAS_FILE_UPLOAD_NAME", ComfireConfig.getUploadDir() + "NAS_UPLOAD_FILE" + fileIdent);
	}
	
	public static void registerManagement(ManagementContext registered_m)
	{
		// Sets the prototype that run asks for a handler instance on every request in every
		// instance.
		registeredManagement = registered_m;
	}

	public ComfireThread() {
		// The name uses the counter before it is incremented; the counter wraps to
		// Integer.MIN_VALUE when it reaches Integer.MAX_VALUE.
		this.thread = new Thread(this, "ComfireThread " + threadcount);
		threadcount++;

		ComfireLogger.log("DEBUG: Create new ComfireThread " + getName(), 10);

		if (threadcount == Integer.MAX_VALUE) {
			threadcount = Integer.MIN_VALUE;
		}

		// As a daemon, the thread does not keep the JVM alive; it is not started until the first
		// call to work.
		this.thread.setDaemon(true);

	}
}
