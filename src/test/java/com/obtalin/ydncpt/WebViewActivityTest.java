/*
 * Robolectric tests for WebViewActivity, which opens the page given in the "url" extra. Each test
 * gets a fresh AppServer, a Global initialised with the application, and the token T1. The tests
 * check that the screen appends or replaces the accesstoken query parameter, takes titles from the
 * server's title map and obeys its markers, and passes a login token back to the opening screen.
 * They also cover back, load errors and camera uploads. loadTitles fetches the map up front; tests
 * that skip it see the map fetched on demand.
 */
package com.obtalin.ydncpt;

import static com.obtalin.ydncpt.MainWebViewActivityTest.answer;
import static com.obtalin.ydncpt.MainWebViewActivityTest.chooseFile;
import static com.obtalin.ydncpt.MainWebViewActivityTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obtalin.ydncpt.common.Configuration;
import com.obtalin.ydncpt.common.LocalData;
import com.obtalin.ydncpt.core.request.Global;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import stub.AppServer;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
	private AppServer server;
	private WebViewActivity activity;
	private WebView webView;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
		new Global().init(RuntimeEnvironment.getApplication(), null);
		// Every in-site URL the screen loads should carry this token as accesstoken.
		Global.ACCESSTOKEN = "T1";
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void loadTitles() throws Exception {
		Global.instance().requestTitle();
		awaitTitles();
	}

	private void awaitTitles() throws Exception {
		TestServer.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return Global.instance().getTitleResponse() != null;
			}
		});
	}

	private void start(String page) {
		// The page goes in the url extra, and the screen adds the token itself.
		Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("url", Configuration.DEFAULT_BASEURL + page);
		activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		webView = (WebView) activity.findViewById(R.id.webView);
	}

	private String title() {
		return ((TextView) activity.findViewById(R.id.topTitle)).getText().toString();
	}

	private String loaded() {
		return shadowOf(webView).getLastLoadedUrl();
	}

	/**
	 * Simulates a tap on an in-site link by asking the client whether to override it.
	 */
	private void tapLink(String page) {
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, Configuration.DEFAULT_BASEURL + page);
	}

	@Test
	public void loadsThePageWithTheTokenUnderTheMapsTitle() throws Exception {
		loadTitles();
		start("my/sqykOne.htm?id=3&accesstoken=OLD");
		// An existing accesstoken=OLD is replaced, and the other parameters stay.
		assertEquals(Configuration.DEFAULT_BASEURL + "my/sqykOne.htm?id=3&accesstoken=T1", loaded());
		assertEquals("申请", title());
		tapLink("my/wmoney.htm");
		// When there is no query, ?accesstoken=T1 is appended.
		assertEquals(Configuration.DEFAULT_BASEURL + "my/wmoney.htm?accesstoken=T1", loaded());
		assertEquals("我的钱包", title());
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://elsewhere.test/a.htm");
		// Off-site links load unchanged, with no token.
		assertEquals("http://elsewhere.test/a.htm", loaded());
	}

	@Test
	public void withoutTheMapTheTitlesAreFetched() throws Exception {
		start("my/wmoney.htm");
		// Before the map arrives the title is empty; the first link tapped after it arrives gets
		// its title.
		assertEquals("", title());
		awaitTitles();
		tapLink("my/index.htm");
		assertEquals("我的", title());
	}

	@Test
	public void titleMarkersDecideWhereALinkOpens() throws Exception {
		loadTitles();
		start("my/index.htm");
		tapLink("my/login.htm");
		// Each path carries its own marker in the server's title map: login hides back, detail
		// opens a new WebViewActivity, service goes to an outside VIEW intent, and close finishes
		// the screen.
		assertEquals(View.GONE, activity.findViewById(R.id.back).getVisibility());
		assertEquals("登录", title());

		tapLink("news/detail.htm");
		Intent blank = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), blank.getComponent().getClassName());
		// The extra carries the URL without a token.
		assertEquals(Configuration.DEFAULT_BASEURL + "news/detail.htm", blank.getStringExtra("url"));

		tapLink("help/service.htm");
		Intent external = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, external.getAction());
		assertEquals(Uri.parse(Configuration.DEFAULT_BASEURL + "help/service.htm"), external.getData());
		assertFalse(activity.isFinishing());

		tapLink("my/close.htm");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void loginSucceededStoresTheTokenAndTheOpenerReloads() throws Exception {
		loadTitles();
		start("my/index.htm");
		// start() replaces activity and webView, so the opener is kept here.
		WebViewActivity opener = activity;
		tapLink("news/detail.htm");
		Intent login = shadowOf(opener).getNextStartedActivityForResult().intent;
		start("news/detail.htm");
		// Login success stores T9 in Global and in the ydncpt preferences, sets result 9997 and
		// closes the screen.
		tapLink("my/loginSucceed.htm?from=login&accesstoken=T9");
		assertEquals("T9", Global.ACCESSTOKEN);
		assertEquals("T9", activity.getSharedPreferences("ydncpt", Context.MODE_PRIVATE)
				.getString(LocalData.ACCESSTOKEN, null));
		assertEquals(9997, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());

		WebView openerView = (WebView) opener.findViewById(R.id.webView);
		// Blanking first shows that the reload comes from the result, not from the earlier load.
		openerView.loadUrl("about:blank");
		shadowOf(opener).receiveResult(login, 9997, null);
		// It reloads its last requested URL, with the new token.
		assertEquals(Configuration.DEFAULT_BASEURL + "news/detail.htm?accesstoken=T9",
				shadowOf(openerView).getLastLoadedUrl());
	}

	@Test
	public void addShowsOnlyOnTheWalletAndOpensTheApplication() throws Exception {
		start("my/index.htm");
		assertEquals(View.GONE, activity.findViewById(R.id.add).getVisibility());
		start("my/wmoney.htm");
		View add = activity.findViewById(R.id.add);
		assertEquals(View.VISIBLE, add.getVisibility());
		tap(add);
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The page behind add is requested for a result, with no token in the extra.
		assertEquals(Configuration.DEFAULT_BASEURL + "my/sqykOne.htm", intent.getStringExtra("url"));
	}

	@Test
	public void backGoesBackWithTheTitleOrCloses() throws Exception {
		loadTitles();
		start("my/wmoney.htm");
		// pushEntryToHistory gives the shadow WebView a history, which canGoBack and the back
		// button rely on.
		shadowOf(webView).pushEntryToHistory(loaded());
		tapLink("my/index.htm");
		shadowOf(webView).pushEntryToHistory(loaded());
		assertEquals("我的", title());
		tap(activity.findViewById(R.id.back));
		// Going back restores the previous page's title; the second back, with nothing behind it,
		// closes the screen.
		assertEquals("我的钱包", title());
		assertFalse(activity.isFinishing());
		tap(activity.findViewById(R.id.back));
		assertTrue(activity.isFinishing());

		// An ###onlyClose page closes even with history behind it.
		start("my/index.htm");
		shadowOf(webView).pushEntryToHistory(loaded());
		tapLink("my/sqykOne.htm");
		shadowOf(webView).pushEntryToHistory(loaded());
		assertTrue(webView.canGoBack());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void loadErrorsShowTheirMessageAndRetryReloads() throws Exception {
		start("my/index.htm");
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// Fails the current page the way WebView would, with the timeout code.
		client.onReceivedError(webView, WebViewClient.ERROR_TIMEOUT, "", loaded());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.network).getVisibility());
		assertEquals(activity.getString(R.string.ERR_CONNECTION_TIMED_OUT),
				((TextView) activity.findViewById(R.id.descriptionContent)).getText().toString());
		webView.loadUrl("about:blank");
		tap(activity.findViewById(R.id.retry));
		// Retry reloads the page with the token still appended.
		assertEquals(Configuration.DEFAULT_BASEURL + "my/index.htm?accesstoken=T1", loaded());
		assertEquals(View.GONE, activity.findViewById(R.id.network).getVisibility());
	}

	@Test
	public void fileUploadSendsTheTakenPhoto() throws Exception {
		start("my/index.htm");
		// A photo that was never written is answered with null.
		shadowOf(chooseFile(webView)).clickOnItem(0);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, null);
		assertNull(answer[0]);

		shadowOf(chooseFile(webView)).clickOnItem(0);
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertNotNull(photo);
		// Creating the file makes the camera result count, even though the reply intent is null.
		new FileOutputStream(new File(photo.getPath())).close();
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		assertArrayEquals(new Uri[] { photo }, answer[0]);
	}
}
