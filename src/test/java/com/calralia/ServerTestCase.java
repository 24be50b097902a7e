/*
 * Starts one shared listener for all the test classes and sends each request as a separate gateway
 * process. The listener uses temporary template and upload folders and free ports. The process
 * output is trimmed to the page body. Each subclass's @BeforeClass runs startServer, so the static
 * listener makes later calls return at once. Session ids come from one static counter, so they
 * don't repeat within the JVM.
 */
package com.calralia;

import com.calralia.server.ComfireConfig;
import com.calralia.server.ComfireListener;
import com.calralia.server.UserSession;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.BeforeClass;

/**
 * Starts the listener once, with the shipped settings and pages, on free
 * ports, with TestManagement as the application's handler; requests go
 * through the gateway stand-in.
 */
public abstract class ServerTestCase {

	protected static ComfireListener listener;

	private static Path html;

	private static int sessions = 0;

	@BeforeClass
	public static void startServer() throws Exception {
		// Only the first test class starts the listener; the later ones reuse it and its settings.
		if (listener != null) return;
		ComfireConfig.load("comfire.properties");
		html = Files.createTempDirectory("html");
		Files.createDirectory(html.resolve("EN"));
		Files.copy(Paths.get("html/EN/logout.htm"), html.resolve("EN/logout.htm"));
		Files.copy(Paths.get("html/noAuth.htm"), html.resolve("noAuth.htm"));
		// The settings are changed after loading and before the listener is built, because its
		// constructor reads PORT and UPLOADPORT.
		ComfireConfig.properties.setProperty("HTMLPATH", html.toString());
		ComfireConfig.properties.setProperty("UPLOADDIR", Files.createTempDirectory("upload").toString());
		ComfireConfig.properties.setProperty("PORT", freePort());
		ComfireConfig.properties.setProperty("UPLOADPORT", freePort());
		ComfireConfig.properties.setProperty("MDT", TestManagement.class.getName());
		listener = new ComfireListener();
		Thread t = new Thread(listener);
		t.setDaemon(true);
		t.start();
	}

	private static String freePort() throws Exception {
		// Port 0 lets the system choose an unused port, which is released on close for the
		// listener to bind.
		try (ServerSocket ss = new ServerSocket(0)) {
			return "" + ss.getLocalPort();
		}
	}

	/** Writes the template NAME.htm. */
	protected static void page(String name, String text) throws Exception {
		Files.write(html.resolve(name + ".htm"), text.getBytes(StandardCharsets.UTF_8));
	}

	/** A session the listener holds (the licence refuses new ones). */
	protected static String session(long timeout) {
		// Because of the pre-increment, ids start at S1.
		String id = "S" + (++sessions);
		listener.addSession(id, new UserSession(new Hashtable(), timeout));
		return id;
	}

	protected static String session() {
		return session(ComfireConfig.getTimeout());
	}

	/** The body of the answer, after "Content-type: text/html" and the blank line, without blank lines; null for no answer. */
	protected static String request(String query, String... env) throws Exception {
		return gateway(new String[0], query, env);
	}

	protected static String gateway(String[] args, String query, String... env) throws Exception {
		// Runs the gateway source file with the test's own Java runtime, against localhost and the
		// listener's port; extra args such as an upload port and a file follow.
		List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
		    "stubs/CgiGateway.java", "localhost", ComfireConfig.properties.getProperty("PORT")));
		command.addAll(List.of(args));
		ProcessBuilder pb = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT);
		pb.environment().put("QUERY_STRING", query);
		// env must hold name and value pairs, one after the other.
		for (int i = 0; i < env.length; i += 2) {
			pb.environment().put(env[i], env[i + 1]);
		}
		Process p = pb.start();
		// The whole output is read before waitFor, so the child can't block on a full pipe.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		if (out.isEmpty()) return null;
		String head = "Content-type: text/html\n\n";
		if (!out.startsWith(head)) throw new AssertionError("not a page: " + out);
		// Collapsing runs of newlines keeps the expected pages free of the blank lines that
		// templates leave.
		return out.substring(head.length()).replaceAll("\n+", "\n");
	}

	protected static final String LOGOUT = "<html>\n<head><title>Logged out</title></head>\n<body><h1>You are logged out</h1></body>\n</html>\n";

	protected static final String NOAUTH = "<html>\n<head><title>No access</title></head>\n<body><h1>No access</h1></body>\n</html>\n";
}
