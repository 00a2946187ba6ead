/*
 * LectureStub: a small working stand-in for the campus lecture site, for local runs and tests.
 *
 * It answers the list pages the app asks for (com.cx.http.Mylecture), GET
 * /ajaxs/lecture/all/{all,main,xiangan,xiamen}/N/ with N the 1-based page, in the HTML that
 * ContentLectureView.exactDataFromHtml reads. The lectures come from the plain text file
 * stubs/data/lectures.txt (its header comment gives the format), read again on every request.
 * Pure JDK.
 */
package com.cx.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LectureStub {
	/** The data file, relative to the working directory (the project root). */
	public static File dataFile = new File("stubs/data/lectures.txt");
	/** Lectures on one page. */
	public static final int PAGE_SIZE = 4;
	/** The list pages are PREFIX + campus + "/" + page + "/". */
	public static final String PREFIX = "/ajaxs/lecture/all/";

	/** The campus keys of the URLs, and the names shown for them, in the app's menu order. */
	static final String[] CAMPUS_KEYS = { "all", "main", "xiangan", "xiamen" };
	static final String[] CAMPUS_NAMES = { "所有", "本部", "翔安校区", "厦门市" };

	private static HttpServer server;
	private static String baseUrl;

	/**
	 * Starts the stub on 127.0.0.1 at a free port, once; every call returns the same base URL,
	 * http://127.0.0.1:PORT without a trailing slash. The server's threads are daemon threads, so
	 * they do not keep a JVM running by themselves.
	 */
	public static synchronized String start() throws IOException {
		if (baseUrl == null) {
			server = Stubs.startDaemonServer(new Handler());
			baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
		}
		return baseUrl;
	}

	public static void main(String[] args) throws Exception {
		System.out.println(start());
		// the server's threads are daemons: keep this one alive
		Thread.currentThread().join();
	}

	/** One lecture of the data file. */
	static class Lecture {
		String title, time, place, speaker, campus;
		List<String> headings = new ArrayList<String>();
		List<String> texts = new ArrayList<String>();
		List<String> tags = new ArrayList<String>();
		int line;
	}

	/** Reads the data file. A mistake in it throws an IOException that names file and line. */
	static List<Lecture> load(File file) throws IOException {
		List<Lecture> lectures = new ArrayList<Lecture>();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file),
				StandardCharsets.UTF_8));
		try {
			Lecture cur = null;
			String line;
			int n = 0;
			while (true) {
				line = in.readLine();
				n++;
				if (line != null && n == 1 && line.startsWith("\uFEFF")) {
					line = line.substring(1);
				}
				if (line == null || line.trim().length() == 0) {
					if (cur != null) {
						check(file, cur);
						lectures.add(cur);
						cur = null;
					}
					if (line == null) {
						break;
					}
					continue;
				}
				if (line.trim().startsWith("#")) {
					continue;
				}
				int colon = line.indexOf(':');
				if (colon < 0) {
					throw new IOException(file + ":" + n + ": expected \"key: value\"");
				}
				String key = line.substring(0, colon).trim();
				String value = line.substring(colon + 1).trim();
				if (cur == null) {
					cur = new Lecture();
					cur.line = n;
				}
				if (key.equals("title")) {
					cur.title = once(file, n, key, cur.title, value);
				} else if (key.equals("time")) {
					cur.time = once(file, n, key, cur.time, value);
				} else if (key.equals("place")) {
					cur.place = once(file, n, key, cur.place, value);
				} else if (key.equals("speaker")) {
					cur.speaker = once(file, n, key, cur.speaker, value);
				} else if (key.equals("campus")) {
					if (campusIndex(value) < 1) {
						throw new IOException(file + ":" + n
								+ ": campus must be main, xiangan or xiamen, not \"" + value + "\"");
					}
					cur.campus = once(file, n, key, cur.campus, value);
				} else if (key.equals("heading")) {
					if (cur.headings.size() != cur.texts.size()) {
						throw new IOException(file + ":" + n + ": heading without text before it");
					}
					cur.headings.add(value);
				} else if (key.equals("text")) {
					if (cur.headings.size() != cur.texts.size() + 1) {
						throw new IOException(file + ":" + n + ": text without a heading before it");
					}
					cur.texts.add(value);
				} else if (key.equals("tags")) {
					for (String tag : value.split("[,，]")) {
						if (tag.trim().length() > 0) {
							cur.tags.add(tag.trim());
						}
					}
				} else {
					throw new IOException(file + ":" + n + ": unknown key \"" + key + "\"");
				}
			}
		} finally {
			in.close();
		}
		return lectures;
	}

	private static String once(File file, int n, String key, String old, String value)
			throws IOException {
		if (old != null) {
			throw new IOException(file + ":" + n + ": second \"" + key + "\" in one lecture");
		}
		return value;
	}

	private static void check(File file, Lecture l) throws IOException {
		String where = file + ":" + l.line + ": the lecture starting here ";
		if (l.title == null || l.time == null || l.place == null || l.speaker == null
				|| l.campus == null) {
			throw new IOException(where + "needs title, time, place, speaker and campus");
		}
		if (l.headings.size() < 1 || l.headings.size() > 2 || l.texts.size() != l.headings.size()) {
			throw new IOException(where + "needs one or two heading/text pairs");
		}
	}

	static int campusIndex(String key) {
		for (int i = 0; i < CAMPUS_KEYS.length; i++) {
			if (CAMPUS_KEYS[i].equals(key)) {
				return i;
			}
		}
		return -1;
	}

	static class Handler implements HttpHandler {
		public void handle(HttpExchange ex) throws IOException {
			try {
				String method = ex.getRequestMethod();
				if (!method.equals("GET") && !method.equals("HEAD")) {
					ex.getResponseHeaders().set("Allow", "GET, HEAD");
					Stubs.send(ex, 405, "text/plain; charset=UTF-8", "GET or HEAD only\n");
					return;
				}
				String path = ex.getRequestURI().getPath();
				// PREFIX + campus + "/" + page, the trailing slash optional
				String[] parts = path.startsWith(PREFIX)
						? path.substring(PREFIX.length()).split("/", -1) : new String[0];
				int campus = parts.length >= 2 ? campusIndex(parts[0]) : -1;
				boolean shape = parts.length == 2 || (parts.length == 3 && parts[2].length() == 0);
				int page = shape && parts[1].matches("[1-9][0-9]{0,8}") ? Integer.parseInt(parts[1]) : 0;
				if (campus < 0 || page < 1) {
					Stubs.send(ex, 404, "text/html; charset=UTF-8", errorPage("页面不存在",
							"没有这个页面：" + path, "所有", null));
					return;
				}
				List<Lecture> shown = new ArrayList<Lecture>();
				for (Lecture l : load(dataFile)) {
					if (campus == 0 || l.campus.equals(CAMPUS_KEYS[campus])) {
						shown.add(l);
					}
				}
				String name = CAMPUS_NAMES[campus];
				int pages = (shown.size() + PAGE_SIZE - 1) / PAGE_SIZE;
				if (shown.isEmpty()) {
					Stubs.send(ex, 200, "text/html; charset=UTF-8", errorPage("暂无讲座",
							name + "暂时没有讲座。", name, null));
				} else if (page > pages) {
					Stubs.send(ex, 404, "text/html; charset=UTF-8", errorPage("没有更多讲座",
							name + "：共 " + pages + " 页，没有第 " + page + " 页。", name,
							PREFIX + CAMPUS_KEYS[campus] + "/1/"));
				} else {
					int from = (page - 1) * PAGE_SIZE;
					int to = Math.min(from + PAGE_SIZE, shown.size());
					Stubs.send(ex, 200, "text/html; charset=UTF-8",
							listPage(shown.subList(from, to), CAMPUS_KEYS[campus], name, page, pages));
				}
			} catch (IOException e) {
				// most likely a mistake in the data file: say which
				Stubs.send(ex, 500, "text/plain; charset=UTF-8", "lecture stub: " + e.getMessage() + "\n");
			} catch (RuntimeException e) {
				Stubs.send(ex, 500, "text/plain; charset=UTF-8", "lecture stub: " + e + "\n");
			} finally {
				ex.close();
			}
		}
	}

	/** A list page: per lecture a div.post, then the page count in span.total. */
	static String listPage(List<Lecture> lectures, String key, String name, int page, int pages) {
		StringBuilder b = new StringBuilder();
		head(b, "讲座 - " + name + " - 第 " + page + " 页");
		b.append("<div class=\"lecture-list\">\n");
		for (Lecture l : lectures) {
			b.append("<div class=\"post\">\n");
			b.append("\t<h2>").append(Stubs.esc(l.title)).append("</h2>\n");
			b.append("\t<span class=\"campus\">").append(Stubs.esc(CAMPUS_NAMES[campusIndex(l.campus)]))
					.append("</span>\n");
			b.append("\t<ul class=\"info\">\n");
			b.append("\t\t<li>").append(Stubs.esc(l.time)).append("</li>\n");
			b.append("\t\t<li>").append(Stubs.esc(l.place)).append("</li>\n");
			b.append("\t\t<li>").append(Stubs.esc(l.speaker)).append("</li>\n");
			b.append("\t</ul>\n");
			b.append("\t<div class=\"detail\">\n");
			for (int i = 0; i < l.headings.size(); i++) {
				b.append("\t\t<h3>").append(Stubs.esc(l.headings.get(i))).append("</h3>\n");
				b.append("\t\t<p>").append(Stubs.esc(l.texts.get(i))).append("</p>\n");
			}
			b.append("\t</div>\n");
			b.append("\t<div class=\"meta\">");
			for (int i = 0; i < l.tags.size(); i++) {
				if (i > 0) {
					b.append(' ');
				}
				b.append("<a href=\"#tag-").append(Stubs.esc(l.tags.get(i))).append("\">")
						.append(Stubs.esc(l.tags.get(i))).append("</a>");
			}
			b.append("</div>\n");
			b.append("</div>\n");
		}
		b.append("<div class=\"pager\">\n");
		// the app reads the page count as the one character at index 2 of this text
		b.append("\t<span class=\"total\">共 ").append(pages).append(" 页</span>\n");
		b.append("\t<span class=\"current\">第 ").append(page).append(" 页</span>\n");
		if (page > 1) {
			b.append("\t<a class=\"prev\" href=\"").append(PREFIX).append(key).append('/')
					.append(page - 1).append("/\">上一页</a>\n");
		}
		if (page < pages) {
			b.append("\t<a class=\"next\" href=\"").append(PREFIX).append(key).append('/')
					.append(page + 1).append("/\">下一页</a>\n");
		}
		b.append("</div>\n</div>\n</body>\n</html>\n");
		return b.toString();
	}

	/** A page without lectures: an element of class error-title and no div.post. */
	static String errorPage(String title, String text, String name, String back) {
		StringBuilder b = new StringBuilder();
		head(b, "讲座 - " + name + " - " + title);
		b.append("<div class=\"error\">\n");
		b.append("\t<h1 class=\"error-title\">").append(Stubs.esc(title)).append("</h1>\n");
		b.append("\t<div class=\"error-text\">").append(Stubs.esc(text)).append("</div>\n");
		if (back != null) {
			b.append("\t<a href=\"").append(Stubs.esc(back)).append("\">第一页</a>\n");
		}
		b.append("</div>\n</body>\n</html>\n");
		return b.toString();
	}

	private static void head(StringBuilder b, String title) {
		b.append("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<title>")
				.append(Stubs.esc(title)).append("</title>\n</head>\n<body>\n");
	}

}
