/*
 * Stubs: starts the small working stand-ins for the outside sites the app talks to (the library,
 * the lecture site and the update page), for local runs and tests, and points the app at them
 * through the Java system properties it reads:
 *   xmulib.library  LibraryStub's base URL
 *   xmulib.lecture  LectureStub's base URL
 *   xmulib.update   UpdateStub's base URL + UpdateStub.PAGE
 * Pure JDK.
 */
package com.cx.stub;

import java.io.IOException;

public class Stubs {
	/** Starts the three stubs (each only once) and sets the system properties. */
	public static void startAll() throws IOException {
		System.setProperty("xmulib.library", LibraryStub.start());
		System.setProperty("xmulib.lecture", LectureStub.start());
		System.setProperty("xmulib.update", UpdateStub.start() + UpdateStub.PAGE);
	}

	public static void main(String[] args) throws Exception {
		startAll();
		System.out.println("xmulib.library=" + System.getProperty("xmulib.library"));
		System.out.println("xmulib.lecture=" + System.getProperty("xmulib.lecture"));
		System.out.println("xmulib.update=" + System.getProperty("xmulib.update"));
		// the stubs' threads are daemons: keep this one alive
		Thread.currentThread().join();
	}
}
