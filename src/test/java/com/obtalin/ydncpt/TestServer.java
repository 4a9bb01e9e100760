/*
 * Points the app at a fresh AppServer and lets tests wait on the main looper for background
 * results.
 */
package com.obtalin.ydncpt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obtalin.ydncpt.common.Configuration;

import java.io.IOException;
import java.util.concurrent.Callable;

import stub.AppServer;

/** Test helpers: the server stand-in on a free port with the app pointed at it; idling until a condition holds. */
public final class TestServer {

	public static AppServer start() throws IOException {
		// getPort() supplies the actual port for the URLs below.
		AppServer server = new AppServer(0);
		// All three URLs are reassigned, because the two derived ones were built from the old
		// BASIC_URL when the class loaded.
		Configuration.BASIC_URL = "http://localhost:" + server.getPort() + "/";
		Configuration.DEFAULT_BASEURL = Configuration.BASIC_URL + "wap/";
		Configuration.DEFAULT_BASIC_URL = Configuration.DEFAULT_BASEURL + "index.htm";
		return server;
	}

	/** Idles the main looper while background work goes on, until the condition holds (10 s at most). */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling before each check runs the main-thread callbacks posted by the background
			// work.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("condition not reached in time", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}
}
