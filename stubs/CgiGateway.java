/*
 * STAND-IN for the web server's CGI gateway, which forwards each request to
 * the page server. Run it as the CGI program:
 *
 *   java stubs/CgiGateway.java HOST PORT [UPLOADPORT FILE]
 *
 * It reads the request from the CGI variables (QUERY_STRING, SCRIPT_NAME,
 * REMOTE_ADDR, and for REQUEST_METHOD=POST the form body on standard input),
 * sends it to the server as String[2] pairs, and prints the answer as a CGI
 * response. Given UPLOADPORT and FILE, it sends the file to the upload port.
 */

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

public class CgiGateway {

	public static void main(String[] args) throws Exception {
		String query = System.getenv("QUERY_STRING") == null ? "" : System.getenv("QUERY_STRING");
		String form = "";
		if ("POST".equalsIgnoreCase(System.getenv("REQUEST_METHOD"))) {
			form = new String(System.in.readAllBytes(), StandardCharsets.UTF_8);
		}

		Socket s = new Socket(args[0], Integer.parseInt(args[1]));
		ObjectOutputStream oos = new ObjectOutputStream(s.getOutputStream());
		oos.writeObject(new String[] { "incom_get", query });

		String script = System.getenv("SCRIPT_NAME");
		if (script != null) {
			oos.writeObject(new String[] { "servletNAME", script.substring(script.lastIndexOf('/') + 1) });
			oos.writeObject(new String[] { "servletURL", script });
		}
		if (System.getenv("REMOTE_ADDR") != null) {
			oos.writeObject(new String[] { "SPO_REMOTE_ADDR", System.getenv("REMOTE_ADDR") });
		}

		if (args.length > 3) {
			String ident = UUID.randomUUID().toString();
			oos.writeObject(new String[] { "NAS_FILE_IDENT", ident });
			oos.writeObject(new String[] { "ACTIVATE_NAS_UPLOAD", "" });
			oos.flush();

			Socket u = new Socket(args[0], Integer.parseInt(args[2]));
			OutputStream uos = u.getOutputStream();
			uos.write((ident + "\n").getBytes(StandardCharsets.UTF_8));
			uos.write(Files.readAllBytes(Paths.get(args[3])));
			u.close();
		}

		for (String pair : (query + "&" + form).split("&")) {
			if (pair.length() > 0) {
				int eq = pair.indexOf('=');
				String name = eq == -1 ? pair : pair.substring(0, eq);
				String value = eq == -1 ? "" : pair.substring(eq + 1);
				oos.writeObject(new String[] { URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8) });
			}
		}
		oos.writeObject(new String[] { "NAS_CGI_END", "" });
		oos.flush();

		// the Content-type line, a blank line, the page
		InputStream in = s.getInputStream();
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			header.write(c);
		}
		if (header.size() > 0) {
			System.out.write(header.toByteArray());
			System.out.write("\n\n".getBytes(StandardCharsets.UTF_8));
			in.transferTo(System.out);
		}
		System.out.flush();
		s.close();
	}
}
