/*
 * Checks WebViewFragment under Robolectric against a local AppServer. Each test hosts the fragment
 * in a bare FragmentActivity with a "url" argument. It then drives the fragment by calling the
 * callbacks of the WebViewClient the fragment set on its WebView, instead of loading real pages.
 * Assertions read what the WebView shadow recorded (last loaded URL, cache clearing), the
 * activities the host started, and the Global statics ACCESSTOKEN and VERSION, which the tests set
 * themselves. setUp must run before host, so that Global is initialised before the fragment is
 * created.
 */
package com.obtalin.ydncpt;

import static com.obtalin.ydncpt.MainWebViewActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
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
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

import stub.AppServer;

@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {
	private AppServer server;
	private FragmentActivity host;
	private WebViewFragment fragment;
	private WebView webView;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
		// Global is initialised with the application context and no UI callback; these tests only
		// read its responses and statics.
		new Global().init(RuntimeEnvironment.getApplication(), null);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void host(String page) {
		// setup() takes the activity through create, start and resume, so the fragment added below
		// goes straight into a resumed host.
		host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		fragment = new WebViewFragment();
		Bundle arguments = new Bundle();
		arguments.putString("url", Configuration.DEFAULT_BASEURL + page);
		fragment.setArguments(arguments);
		// android.R.id.content is the activity's root container, so the bare activity needs no
		// layout of its own.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		// commit() only schedules the transaction, and idling the main looper runs it. Without
		// this, the fragment's view would not exist yet and getView() below would return null.
		shadowOf(Looper.getMainLooper()).idle();
		webView = (WebView) fragment.getView().findViewById(R.id.webView);
	}

	/**
	 * The shadow keeps the client the fragment passed to setWebViewClient, so tests can fire page
	 * events on it by hand.
	 */
	private WebViewClient client() {
		return shadowOf(webView).getWebViewClient();
	}

	@Test
	public void loadsItsPageAndClearsTheCacheForANewPublication() throws Exception {
		// The version record is fetched and awaited first, so the fragment finds a response
		// already there when it compares VERSION.
		Global.instance().requestUpdateVersion();
		TestServer.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return Global.instance().getUpdateversionResponse() != null;
			}
		});
		// With VERSION different from the publishtime AppServer reports, the fragment is expected
		// to clear the WebView cache when it loads.
		Global.VERSION = "2026-01-01";
		host("my/index.htm");
		assertEquals(Configuration.DEFAULT_BASEURL + "my/index.htm", shadowOf(webView).getLastLoadedUrl());
		assertTrue(shadowOf(webView).wasClearCacheCalled());

		// This value equals AppServer's default publishtime, so the freshly hosted fragment, on a
		// new WebView, must leave the cache alone.
		Global.VERSION = "2026-12-01";
		host("my/index.htm");
		assertFalse(shadowOf(webView).wasClearCacheCalled());
	}

	@Test
	public void aTappedLinkOpensASubPage() throws Exception {
		host("index.htm");
		String link = Configuration.DEFAULT_BASEURL + "news/detail.htm";
		// A true return means the fragment handles the link itself instead of letting the WebView
		// navigate.
		assertTrue(client().shouldOverrideUrlLoading(webView, link));
		ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(WebViewActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(link, started.intent.getStringExtra("url"));
		// The support library packs the fragment's index into the upper 16 bits of a request code
		// started from a fragment. Masking with 0xffff leaves the fragment's own code, 12.
		assertEquals(12, started.requestCode & 0xffff);
	}

	@Test
	public void reLoginClearsTheTokenAndReloadsMyPage() throws Exception {
		host("my/index.htm");
		Global.ACCESSTOKEN = "T1";
		LocalData.saveAccesstoken(host, "T1");
		// The Url parameter names the page to reload once the stored token has been removed.
		client().shouldOverrideUrlLoading(webView, Configuration.DEFAULT_BASEURL + "my/reLogin.htm?Url=my/index.htm");
		assertEquals("", Global.ACCESSTOKEN);
		assertNull(host.getSharedPreferences("ydncpt", Context.MODE_PRIVATE).getString(LocalData.ACCESSTOKEN, null));
		assertEquals(Configuration.DEFAULT_BASEURL + "my/index.htm", shadowOf(webView).getLastLoadedUrl());
		// The reload happens in place in the same WebView, so no activity is started.
		assertNull(shadowOf(host).getNextStartedActivity());
	}

	@Test
	public void loadErrorsShowTheirMessageAndRetryReloads() throws Exception {
		host("index.htm");
		View network = fragment.getView().findViewById(R.id.network);
		// The description argument is empty, so the text checked below must come from the
		// fragment's own string resource for this error code.
		client().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "", shadowOf(webView).getLastLoadedUrl());
		assertEquals(View.VISIBLE, network.getVisibility());
		assertEquals(View.GONE, webView.getVisibility());
		assertEquals(host.getString(R.string.ERR_INTERNET_DISCONNECTED),
				((TextView) fragment.getView().findViewById(R.id.descriptionContent)).getText().toString());
		// Retry must reload the page the fragment was given, hide the error panel and show the
		// WebView again.
		tap(fragment.getView().findViewById(R.id.retry));
		assertEquals(Configuration.DEFAULT_BASEURL + "index.htm", shadowOf(webView).getLastLoadedUrl());
		assertEquals(View.GONE, network.getVisibility());
		assertEquals(View.VISIBLE, webView.getVisibility());
	}
}
