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

	/** One lecture of the data file. */
	static class Lecture {
		String title, time, place, speaker, campus;
		List<String> headings = new ArrayList<String>();
		List<String> texts = new ArrayList<String>();
		List<String> tags = new ArrayList<String>();
	}

	/** Reads the data file: blocks of "key: value" lines, lines starting with # left out. */
	static List<Lecture> load(File file) throws IOException {
		List<Lecture> lectures = new ArrayList<Lecture>();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file),
				StandardCharsets.UTF_8));
		try {
			Lecture cur = null;
			String line;
			while ((line = in.readLine()) != null) {
				int colon = line.indexOf(':');
				if (line.trim().startsWith("#")) {
					continue;
				}
				if (colon < 0) {
					cur = null;
					continue;
				}
				if (cur == null) {
					cur = new Lecture();
					lectures.add(cur);
				}
				String key = line.substring(0, colon).trim();
				String value = line.substring(colon + 1).trim();
				if (key.equals("title")) {
					cur.title = value;
				} else if (key.equals("time")) {
					cur.time = value;
				} else if (key.equals("place")) {
					cur.place = value;
				} else if (key.equals("speaker")) {
					cur.speaker = value;
				} else if (key.equals("campus")) {
					cur.campus = value;
				} else if (key.equals("heading")) {
					cur.headings.add(value);
				} else if (key.equals("text")) {
					cur.texts.add(value);
				} else if (key.equals("tags")) {
					for (String tag : value.split("[,，]")) {
						if (tag.trim().length() > 0) {
							cur.tags.add(tag.trim());
						}
					}
				}
			}
		} finally {
			in.close();
		}
		return lectures;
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
				String path = ex.getRequestURI().getPath();
				// PREFIX + campus + "/" + page, the trailing slash optional
				String[] parts = path.startsWith(PREFIX)
						? path.substring(PREFIX.length()).split("/", -1) : new String[0];
				int campus = parts.length >= 2 ? campusIndex(parts[0]) : -1;
				boolean shape = parts.length == 2 || (parts.length == 3 && parts[2].length() == 0);
				int page = shape && parts[1].matches("[1-9][0-9]{0,8}") ? Integer.parseInt(parts[1]) : 0;
				if (campus < 0 || page < 1) {
					Stubs.send(ex, 404, "text/html; charset=UTF-8", errorPage("页面不存在"));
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
				if (page > pages) {
					Stubs.send(ex, 200, "text/html; charset=UTF-8", errorPage(name + "暂无讲座"));
				} else {
					int from = (page - 1) * PAGE_SIZE;
					int to = Math.min(from + PAGE_SIZE, shown.size());
					Stubs.send(ex, 200, "text/html; charset=UTF-8",
							listPage(shown.subList(from, to), name, page, pages));
				}
			} catch (IOException | RuntimeException e) {
				Stubs.send(ex, 500, "text/plain; charset=UTF-8", "lecture stub: " + e + "\n");
			} finally {
				ex.close();
			}
		}
	}

	/** A list page: per lecture a div.post, then the page count in span.total. */
	static String listPage(List<Lecture> lectures, String name, int page, int pages) {
		StringBuilder b = new StringBuilder();
		head(b, "讲座 - " + name + " - 第 " + page + " 页");
		b.append("<div class=\"lecture-list\">\n");
		for (Lecture l : lectures) {
			b.append("<div class=\"post\">\n");
			b.append("\t<h2>").append(Stubs.esc(l.title)).append("</h2>\n");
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
		// the app reads the page count as the first number of this text
		b.append("\t<span class=\"total\">共 ").append(pages).append(" 页</span>\n");
		b.append("</div>\n</div>\n</body>\n</html>\n");
		return b.toString();
	}

	/** A page without lectures: an element of class error-title and no div.post. */
	static String errorPage(String title) {
		StringBuilder b = new StringBuilder();
		head(b, "讲座 - " + title);
		b.append("<h1 class=\"error-title\">").append(Stubs.esc(title)).append("</h1>\n</body>\n</html>\n");
		return b.toString();
	}

	private static void head(StringBuilder b, String title) {
		b.append("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<title>")
				.append(Stubs.esc(title)).append("</title>\n</head>\n<body>\n");
	}

}
