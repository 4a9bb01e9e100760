/*
 * Robolectric tests for the launcher screen MainWebViewActivity. Each test runs against a fresh
 * AppServer on a free port that TestServer points Configuration at. start() builds the activity
 * and idles until Global holds both the save-token and update-version responses, so every test
 * begins after those background requests are done. The tests drive the screen through the shadow
 * WebView's clients and through key events: page progress, load errors and retry, the back-key
 * sequence, the file-chooser dialog, the push token sent to the server, and the update download
 * with its signature check. The static answer and chooseFile are shared with WebViewActivityTest.
 */
package com.obtalin.ydncpt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obtalin.ydncpt.common.Configuration;
import com.obtalin.ydncpt.core.request.Global;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.Permission;
import java.util.concurrent.Callable;

import stub.AppServer;

@RunWith(RobolectricTestRunner.class)
public class MainWebViewActivityTest {
	private AppServer server;
	private MainWebViewActivity activity;
	private WebView webView;

	@Before
	public void setUp() throws Exception {
		// The server starts before the activity, so the screen's first requests reach it.
		server = TestServer.start();
		new Global();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Starts the launcher screen as the app does and waits for its push registration and update check. */
	private void start() throws Exception {
		activity = Robolectric.buildActivity(MainWebViewActivity.class).setup().get();
		webView = (WebView) activity.findViewById(R.id.webView);
		TestServer.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return Global.instance().getSaveTokenResponse() != null
						&& Global.instance().getUpdateversionResponse() != null;
			}
		});
	}

	private WebViewClient client() {
		return shadowOf(webView).getWebViewClient();
	}

	static void tap(View view) {
		// A down followed by an up at the same point is a complete tap, which fires the view's
		// click handling.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	@Test
	public void opensTheHomePageWithProgressUntilItHasLoaded() throws Exception {
		start();
		assertEquals(Configuration.DEFAULT_BASIC_URL, shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		View progressBar = activity.findViewById(R.id.progressBar);
		assertEquals(View.VISIBLE, progressBar.getVisibility());
		// At 60 the page still counts as loading, so the WebView must stay hidden; only 100 swaps
		// the bar for the page.
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 60);
		assertFalse(webView.getVisibility() == View.VISIBLE);
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
		assertEquals(View.GONE, progressBar.getVisibility());
		assertEquals(View.VISIBLE, webView.getVisibility());
	}

	@Test
	public void aTappedLinkLoadsInPlaceAndBecomesTheRetryUrl() throws Exception {
		start();
		String link = Configuration.DEFAULT_BASEURL + "my/index.htm";
		// A return value of true means the client took over the link and loaded it in the same
		// WebView.
		assertTrue(client().shouldOverrideUrlLoading(webView, link));
		assertEquals(link, shadowOf(webView).getLastLoadedUrl());
		client().onReceivedError(webView, -1, "", link);
		// Loading about:blank first makes sure the later last-loaded URL comes from the retry and
		// not from the earlier load.
		webView.loadUrl("about:blank");
		tap(activity.findViewById(R.id.retry));
		assertEquals(link, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void loadErrorsShowTheirMessageAndRetryReloads() throws Exception {
		start();
		View network = activity.findViewById(R.id.network);
		TextView description = (TextView) activity.findViewById(R.id.descriptionContent);
		String url = Configuration.DEFAULT_BASIC_URL;
		// Each error code picks its own text: host lookup, timeout and connect failures map to the
		// three string resources asserted below.
		client().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "", url);
		assertEquals(View.VISIBLE, network.getVisibility());
		assertEquals(View.GONE, webView.getVisibility());
		assertEquals(activity.getString(R.string.ERR_INTERNET_DISCONNECTED), description.getText().toString());
		client().onReceivedError(webView, WebViewClient.ERROR_TIMEOUT, "", url);
		assertEquals(activity.getString(R.string.ERR_CONNECTION_TIMED_OUT), description.getText().toString());
		client().onReceivedError(webView, WebViewClient.ERROR_CONNECT, "", url);
		assertEquals(activity.getString(R.string.ERR_INTERNET), description.getText().toString());
		// The error page stays hidden when the failed load reports 100.
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
		assertEquals(View.GONE, webView.getVisibility());

		webView.loadUrl("about:blank");
		tap(activity.findViewById(R.id.retry));
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());
		// Retry hides the error panel at once; the page is shown again only when progress reaches
		// 100.
		assertEquals(View.GONE, network.getVisibility());
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
		assertEquals(View.VISIBLE, webView.getVisibility());
	}

	@Test
	public void backGoesBackThenWarnsThenExits() throws Exception {
		start();
		// With history behind the page, back calls goBack once and does nothing else.
		shadowOf(webView).setCanGoBack(true);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		shadowOf(webView).setCanGoBack(false);
		// Without history, the first back only shows the toast and leaves the activity running.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		SecurityManager before = System.getSecurityManager();
		// The third back ends in System.exit(0). This manager turns the exit into a
		// SecurityException carrying the status and allows every other permission. The previous
		// manager is restored in finally.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			throw new AssertionError("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(before);
		}
		// finish runs before the exit call, which is why the activity is finishing even though the
		// exit was stopped.
		assertTrue(activity.isFinishing());
	}

	/**
	 * One slot is shared by both test classes. chooseFile seeds it with {Uri.EMPTY}, so a later
	 * null proves the page was answered with null rather than left unanswered.
	 */
	static final Uri[][] answer = new Uri[1][];

	/** Asks for a file as a page would, through the chrome client the screen set; the answer lands in answer[0]. */
	static AlertDialog chooseFile(WebView webView) {
		answer[0] = new Uri[] { Uri.EMPTY };
		assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, new ValueCallback<Uri[]>() {
			@Override
			public void onReceiveValue(Uri[] value) {
				answer[0] = value;
			}
		}, null));
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		// Two choices are expected: item 0 starts the camera and item 1 the gallery pick, as the
		// tests' clicks show.
		assertEquals(2, options.getListView().getCount());
		return options;
	}

	@Test
	public void fileUploadSendsThePickedPictureOrNull() throws Exception {
		start();
		shadowOf(chooseFile(webView)).clickOnItem(1);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File picture = File.createTempFile("picked", ".jpg");
		// A file Uri of an existing file comes back to the page as a one-element array.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		assertArrayEquals(new Uri[] { Uri.fromFile(picture) }, answer[0]);

		// A picked file that is gone is answered with null too.
		shadowOf(chooseFile(webView)).clickOnItem(1);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(picture.getPath() + ".gone"))));
		assertNull(answer[0]);

		chooseFile(webView).cancel();
		// Idling lets the dialog's cancel handling run before answer is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(answer[0]);

		shadowOf(chooseFile(webView)).clickOnItem(1);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
				Activity.RESULT_CANCELED, null);
		assertNull(answer[0]);
	}

	@Test
	public void thePushTokenIsSentToTheServer() throws Exception {
		start();
		assertEquals(1, server.getTokens().size());
		// Exactly one token reached the server, and it is 32 characters long.
		assertEquals(32, server.getTokens().get(0).length());
	}

	/** Answers the update prompt with "立即更新"; returns the downloaded file before the app checks it. */
	private File downloadUpdate() throws Exception {
		// Mounted storage is needed for the download; the server offers version 1.0.1 with a
		// 3000-byte file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server.setVersion("1.0.1", "2026-12-01", new byte[3000]);
		start();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("检测到新版本", shadowOf(prompt).getMessage().toString());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs one queued main-looper task so that the download dialog is showing before it is
		// read.
		shadowOf(Looper.getMainLooper()).runOneTask();
		AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("取消下载", download.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		File folder = new File(Environment.getExternalStorageDirectory(), "download");
		long end = System.currentTimeMillis() + 10000;
		File[] files;
		// Polls every 10 ms until the first file in the download folder holds all 3000 bytes, and
		// fails after 10 s.
		while ((files = folder.listFiles()) == null || files.length == 0 || files[0].length() < 3000) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		return files[0];
	}

	private void finishDownload() throws Exception {
		final AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
		TestServer.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waiting for the dialog to close lets the app finish handling the file before the
				// checks run.
				return !download.isShowing();
			}
		});
	}

	@Test
	public void aNewerVersionSignedLikeThisAppIsInstalled() throws Exception {
		File apk = downloadUpdate();
		Signature signature = new Signature(new byte[] { 1, 2, 3 });
		// The installed package and the archive get the same signature, so the download counts as
		// signed like this app.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
				new Signature[] { signature };
		PackageInfo archive = new PackageInfo();
		archive.packageName = activity.getPackageName();
		archive.signatures = new Signature[] { signature };
		shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
		finishDownload();
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		// The install intent opens the downloaded file with the Android package MIME type.
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void aDownloadNotSignedLikeThisAppIsDeleted() throws Exception {
		File apk = downloadUpdate();
		finishDownload();
		// With no matching signature, the file is deleted and no install is started.
		assertFalse(apk.exists());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void versionsAreComparedPartByPart() throws Exception {
		// Offering "1.1" must bring up the update prompt, while "1.0.0" in the next test must
		// bring up no dialog at all.
		server.setVersion("1.1", "2026-12-01", new byte[0]);
		start();
		assertEquals("检测到新版本", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void aVersionNotAboveTheInstalledOneShowsNothing() throws Exception {
		server.setVersion("1.0.0", "2026-12-01", new byte[0]);
		start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
