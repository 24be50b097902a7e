/*
 * Sends a file through the gateway's upload port and checks that the page names the stored file
 * and that its bytes match.
 */
package com.calralia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.calralia.server.ComfireConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

public class UploadTest extends ServerTestCase {

	@Test
	public void uploadedFileIsStoredAndNamedOnThePage() throws Exception {
		page("upload", "**NAS_FILE_UPLOAD_NAME**");
		// The bytes include 0, 255, CR and LF, which any text handling would alter; the page gives
		// the stored path, trimmed of its line end.
		byte[] bytes = { 0, 1, 2, 10, (byte) 255, 13, 10 };
		Path file = Files.createTempFile("upload", ".bin");
		Files.write(file, bytes);
		String answer = gateway(new String[] { ComfireConfig.properties.getProperty("UPLOADPORT"), file.toString() },
		    "sessionID=" + session() + "&SITE=upload");
		assertTrue(answer, answer.startsWith(ComfireConfig.getUploadDir() + "NAS_UPLOAD_FILE"));
		assertArrayEquals(bytes, Files.readAllBytes(Paths.get(answer.trim())));
	}
}
