/*
 * Stubs: starts the small working stand-ins for the outside sites the app talks to (the library,
 * the lecture site and the update page), for local runs and tests, and points the app at them
 * through the Java system properties it reads:
 *   xmulib.library  LibraryStub's base URL
 *   xmulib.lecture  LectureStub's base URL
 *   xmulib.update   UpdateStub's base URL + UpdateStub.PAGE
 * It also holds what the three share: the server start, HTML escaping and sending a page.
 * Pure JDK.
 */
package com.cx.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Stubs {
	private static boolean started;

	/**
	 * Starts the three stubs once, on free ports of 127.0.0.1, and sets the system properties to
	 * their base URLs (http://127.0.0.1:PORT, without a trailing slash).
	 */
	public static synchronized void startAll() throws IOException {
		if (started) {
			return;
		}
		LibraryStub.reset();
		System.setProperty("xmulib.library", startDaemonServer(new LibraryStub()));
		System.setProperty("xmulib.lecture", startDaemonServer(new LectureStub.Handler()));
		System.setProperty("xmulib.update", startDaemonServer(new UpdateStub.Handler()) + UpdateStub.PAGE);
		started = true;
	}

	public static void main(String[] args) throws Exception {
		startAll();
		System.out.println("xmulib.library=" + System.getProperty("xmulib.library"));
		System.out.println("xmulib.lecture=" + System.getProperty("xmulib.lecture"));
		System.out.println("xmulib.update=" + System.getProperty("xmulib.update"));
		// the stubs' threads are daemons: keep this one alive
		Thread.currentThread().join();
	}

	/**
	 * Creates and starts the server from a daemon thread: the server's dispatcher thread takes
	 * its daemon flag from the thread that starts it. Gives the server's base URL.
	 */
	static String startDaemonServer(final HttpHandler handler) throws IOException {
		final HttpServer[] made = new HttpServer[1];
		final IOException[] failed = new IOException[1];
		Thread starter = new Thread(new Runnable() {
			public void run() {
				try {
					HttpServer s = HttpServer.create(
							new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
					s.createContext("/", handler);
					ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
						public Thread newThread(Runnable r) {
							Thread t = new Thread(r, "stub");
							t.setDaemon(true);
							return t;
						}
					});
					s.setExecutor(pool);
					s.start();
					made[0] = s;
				} catch (IOException e) {
					failed[0] = e;
				}
			}
		}, "stub-start");
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("interrupted while starting a stub");
		}
		if (failed[0] != null) {
			throw failed[0];
		}
		if (made[0] == null) {
			throw new IOException("a stub did not start");
		}
		return "http://127.0.0.1:" + made[0].getAddress().getPort();
	}

	/** Escapes text for HTML. */
	static String esc(String s) {
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '"': b.append("&quot;"); break;
			case '\'': b.append("&#39;"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}

	static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// for the JDK server a length of 0 means chunked; -1 sends Content-Length: 0
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
