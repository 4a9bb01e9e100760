/*
 * Launches the app once under Robolectric for manual inspection. It starts an AppServer on the
 * configured port, resolves the launcher activity through the package manager, reports a page load
 * and runs a timed idle loop. It then prints the view tree, any showing dialog and the tokens the
 * server received. The activity is torn down before the server stops.
 */
package com.obtalin.ydncpt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.obtalin.ydncpt.common.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;

import stub.AppServer;

/**
 * Starts the app: the server stand-in on Configuration.BASIC_URL's port, then the manifest's
 * MAIN/LAUNCHER activity under Robolectric; prints what the screen shows.
 * Not matched by surefire's default includes, so only runs as: mvn -q test -Dtest=Start [-Dapp.runSeconds=N]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		// Uses the port from Configuration.BASIC_URL rather than a free one, since Configuration
		// is left as it is here.
		AppServer server = new AppServer(new URL(Configuration.BASIC_URL).getPort());
		android.app.Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class is loaded by name, so it is whatever the manifest marks as the launcher.
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, launch).setup();
		Activity a = c.get();
		System.out.println("Started " + cls.getName() + " (resumed, title=" + a.getTitle() + ")");
		// Robolectric's WebView fetches nothing: play the engine's part, the page reports it has loaded.
		WebView webView = (WebView) a.findViewById(R.id.webView);
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
		// Defaults to 2 s; -Dapp.runSeconds=5 gives a 5000 ms window, idling the main looper about
		// every 50 ms.
		long end = System.currentTimeMillis() + 1000L * Long.getLong("app.runSeconds", 2L);
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		dump(a.getWindow().getDecorView(), "");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: \"" + shadowOf(dialog).getMessage() + "\" ["
					+ dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
					+ dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
		}
		System.out.println("Push tokens on the server: " + server.getTokens());
		c.pause().stop().destroy();
		server.stop();
	}

	private static void dump(View v, String indent) {
		// Resource ids whose top byte is 0x7f belong to the app's own package; only those are
		// looked up by name.
		boolean own = (v.getId() >>> 24) == 0x7f;
		String id = own ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		String url = v instanceof WebView ? " url=" + shadowOf((WebView) v).getLastLoadedUrl() : "";
		String shown = v.getVisibility() == View.VISIBLE ? "" : " (hidden)";
		// Only app-owned views and TextViews are printed; other framework wrappers are passed
		// through silently.
		if (own || v instanceof TextView) {
			System.out.println(indent + v.getClass().getSimpleName() + id + text + url + shown);
		}
		// A WebView's children are skipped; its content is shown by the url field instead.
		if (v instanceof ViewGroup && !(v instanceof WebView)) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				// Indentation grows by two spaces only below app-owned views, so unnamed wrappers
				// add no depth.
				dump(g.getChildAt(i), indent + (own ? "  " : ""));
			}
		}
	}
}
