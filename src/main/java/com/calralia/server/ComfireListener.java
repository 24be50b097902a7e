package com.calralia.server;

import com.calralia.thread.ComfireThread;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The server: hands each request from the gateway to a pooled
 * ComfireThread, receives the uploads and holds the sessions.
 */

public class ComfireListener implements Runnable {

	/** The socket for the requests (PORT). */
	private ServerSocket server;

	/** The socket for the uploads (UPLOADPORT). */
	private ServerSocket uploadServer;

	/** The threads waiting for work. */
	private Vector pool = new Vector();

	/** The sessions by id. */
	private Hashtable sessions = new Hashtable();

	/**
	 * Starts the server.
	 *
	 * @param args
	 *            the settings file, comfire.properties by default.
	 */
	public static void main(String[] args) throws Exception {
		// The first argument, when given, replaces the default settings file.
		ComfireConfig.load(args.length > 0 ? args[0] : "comfire.properties");
		ComfireListener listener = new ComfireListener();
		System.out.println("Listening on port " + ComfireConfig.properties.getProperty("PORT").trim());
		listener.run();
	}

	/**
	 * Opens the ports of the settings and starts receiving uploads.
	 */
	public ComfireListener() throws IOException {
		// Both ports must be set and numeric; they are bound before the upload thread starts.
		this.server = new ServerSocket(Integer.parseInt(ComfireConfig.properties.getProperty("PORT").trim()));
		this.uploadServer = new ServerSocket(Integer.parseInt(ComfireConfig.properties.getProperty("UPLOADPORT").trim()));
		Thread uploads = new Thread(this::receiveUploads, "ComfireUploads");
		// Daemon, so it does not keep the JVM alive once the request loop ends.
		uploads.setDaemon(true);
		uploads.start();
	}

	/**
	 * Accepts the requests.
	 */
	public void run() {
		while (!this.server.isClosed()) {
			try {
				Socket s = this.server.accept();
				ComfireThread ct;
				synchronized (this.pool) {
					// Takes the most recently returned thread; an empty pool makes a new one, so
					// THREADS does not limit how many requests run at once.
					ct = this.pool.isEmpty() ? new ComfireThread() : (ComfireThread) this.pool.remove(this.pool.size() - 1);
				}
				ct.setComfireListener(this);
				ct.work(s);
			}
			catch (IOException ioe) {
				// A failed accept is printed and the loop goes on until the socket is closed.
				ioe.printStackTrace();
			}
		}
	}

	/**
	 * Takes a finished thread back into the pool.
	 *
	 * @return false when the pool is full.
	 */
	public boolean returnComfireThread(ComfireThread ct) {
		synchronized (this.pool) {
			// THREADS caps only the idle threads kept; it is read on each call, and a refused
			// thread is not pooled.
			if (this.pool.size() < Integer.parseInt(ComfireConfig.properties.getProperty("THREADS").trim())) {
				this.pool.add(ct);
				return true;
			}
		}
		return false;
	}

	public void addSession(String id, UserSession us) {
		this.sessions.put(id, us);
	}

	/**
	 * @return the session, or null when it is unknown or timed out.
	 */
	public UserSession getSession(String id) {
		UserSession us = (UserSession) this.sessions.get(id);
		// Expired sessions are removed lazily, when they are looked up.
		if (us != null && us.isExpired()) {
			removeSession(id);
			return null;
		}
		return us;
	}

	public void removeSession(String id) {
		this.sessions.remove(id);
	}

	/**
	 * @return the number of live sessions.
	 */
	public int usedSessions() {
		Enumeration e = this.sessions.keys();
		while (e.hasMoreElements()) {
			// Looking up each session drops the expired ones, so the count below covers only live
			// sessions.
			getSession((String) e.nextElement());
		}
		return this.sessions.size();
	}

	/**
	 * Receives the uploads: the ident on the first line, then the file. The
	 * file is stored as NAS_UPLOAD_FILE<ident> in the upload folder, then the
	 * thread waiting for it is woken.
	 */
	private void receiveUploads() {
		while (!this.uploadServer.isClosed()) {
			try {
				Socket s = this.uploadServer.accept();
				// One thread per upload, so a slow sender does not hold up the next accept.
				new Thread(() -> receiveUpload(s), "ComfireUpload").start();
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	private void receiveUpload(Socket s) {
		try {
			InputStream in = s.getInputStream();
			StringBuffer sb = new StringBuffer();
			int c;
			// The ident is every byte up to the first newline, each byte taken as one char; trim
			// drops a trailing carriage return.
			while ((c = in.read()) != -1 && c != '\n') {
				sb.append((char) c);
			}
			String ident = sb.toString().trim();
			OutputStream fos = new FileOutputStream(ComfireConfig.getUploadDir() + "NAS_UPLOAD_FILE" + ident);
			// Everything after the ident line, up to end of stream, is copied byte for byte.
			in.transferTo(fos);
			fos.close();
			s.close();

			// the thread may register after the file has come, and waits only after it has registered:
			// wake it until it has left the registry
			long end = System.currentTimeMillis() + ComfireConfig.getTimeout();
			Object lock;
			// Polls every 50 ms for up to TIMEOUT; if nobody registers in time, the file stays and
			// nobody is woken.
			while ((lock = UploadRegistry.getComfireThread(ident)) == null && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			while (lock != null && UploadRegistry.getComfireThread(ident) == lock) {
				synchronized (lock) {
					lock.notify();
				}
				Thread.sleep(50);
			}
		}
		catch (Exception e) {
			// Any failure is printed and only this upload is given up.
			e.printStackTrace();
		}
	}
}
