/*
 * UpdateStub: a small working stand-in for the app's update page, for local runs and tests.
 *
 * At PAGE it serves the page that com.cx.http.MyThread.checkForUpdate and manageUpdate read:
 * the p elements of id="content" hold, in order, the app name, the latest version code, the
 * notice flag ("0" shows the notice), the update text, the update file's address, the notice
 * title and the notice text. At the path given as the file's address it serves the update file:
 * the file in stubs/data named as the last part of that path.
 * Everything comes from dataFile (stubs/data/update.properties, whose header comment gives the
 * keys), read again on every request, so the published version can change without a restart.
 * Pure JDK.
 */
package com.cx.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

public class UpdateStub {
	/** The data, relative to the working directory (the project root); read on every request. */
	public static File dataFile = new File("stubs/data/update.properties");
	/** The folder of the stub's own data, relative to the working directory. */
	static final File OWN_DATA = new File("stubs/data");
	/** The path of the update page on the stub. */
	public static final String PAGE = "/item/50814a39c9c3c2129dc65ee4";

	/** The keys of the p elements of id="content", in page order. */
	static final String[] KEYS = { "appName", "versionCode", "notify", "updateInfo", "file",
			"notifyTitle", "notifyText" };

	static Properties load(File file) throws IOException {
		Properties p = new Properties();
		Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
		try {
			p.load(in);
		} finally {
			in.close();
		}
		return p;
	}

	/** The "file" value as a path on this stub. */
	static String localPath(Properties p) {
		String file = p.getProperty("file", "").trim();
		return file.startsWith("/") ? file : "/" + file;
	}

	static class Handler implements HttpHandler {
		public void handle(HttpExchange ex) throws IOException {
			try {
				String path = ex.getRequestURI().getPath();
				Properties p = load(dataFile);
				String filePath = localPath(p);
				if (path.equals(PAGE) || path.equals(PAGE + "/")) {
					Stubs.send(ex, 200, "text/html; charset=UTF-8", page(p, base(ex), filePath));
				} else if (path.equals(filePath)) {
					sendFile(ex, new File(OWN_DATA, filePath.substring(filePath.lastIndexOf('/') + 1)));
				} else {
					Stubs.send(ex, 404, "text/plain; charset=UTF-8", "not found: " + path + "\n");
				}
			} catch (IOException | RuntimeException e) {
				// most likely the data file is missing or unreadable: say so
				Stubs.send(ex, 500, "text/plain; charset=UTF-8", "update stub: " + e + "\n");
			} finally {
				ex.close();
			}
		}
	}

	/** The base URL the request came to: the one Stubs.startAll set. */
	private static String base(HttpExchange ex) {
		return "http://127.0.0.1:" + ex.getLocalAddress().getPort();
	}

	static String page(Properties p, String base, String filePath) {
		StringBuilder b = new StringBuilder();
		b.append("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n</head>\n<body>\n");
		b.append("<div id=\"content\">\n");
		for (String key : KEYS) {
			String value = p.getProperty(key, "").trim();
			if (key.equals("file")) {
				value = base + filePath;
			}
			b.append("\t<p class=\"").append(key).append("\">").append(Stubs.esc(value)).append("</p>\n");
		}
		b.append("</div>\n</body>\n</html>\n");
		return b.toString();
	}

	private static void sendFile(HttpExchange ex, File file) throws IOException {
		if (!file.isFile()) {
			Stubs.send(ex, 404, "text/plain; charset=UTF-8", "update stub: no file " + file + "\n");
			return;
		}
		Stubs.send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(file.toPath()));
	}
}
