/*
 * Tests Global's request missions end to end against a local AppServer. Each test calls a request
 * method, then idles the main looper until the mission number reaches the UICallback installed in
 * setUp, and reads the matching response getter or the shared statics. The calls list is the
 * shared state: the callback appends each mission number, and await clears the list once the
 * awaited number shows up. Some tests point Configuration.DEFAULT_BASEURL at a server of their own
 * through serve, to stall a request or to answer with something that is not JSON. Dialogs and
 * toasts are checked through Robolectric's shadows.
 */
package com.obtalin.ydncpt.core.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;

import com.obtalin.ydncpt.TestServer;
import com.obtalin.ydncpt.WelcomeActivity;
import com.obtalin.ydncpt.common.Configuration;
import com.obtalin.ydncpt.common.LocalData;
import com.obtalin.ydncpt.model.RegisterUser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stub.AppServer;

@RunWith(RobolectricTestRunner.class)
public class GlobalTest {
	/**
	 * Any fixed phone works, since AppServer keys both accounts and codes by the phone number.
	 */
	private static final String PHONE = "13800000001";

	private AppServer server;
	private Activity activity;
	private Global global;
	/**
	 * Mission numbers in the order the callback received them; Short because UICallback.call takes
	 * a short.
	 */
	private final List<Short> calls = new ArrayList<Short>();

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		global = new Global();
		global.init(activity, new Global.UICallback() {
			@Override
			public void call(short mission) {
				calls.add(mission);
			}
		});
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Takes an int so callers can pass plain literals. The cast to short is needed because a boxed
	 * Integer 106 never equals a Short 106 in contains.
	 */
	private void await(final int mission) throws Exception {
		TestServer.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return calls.contains((short) mission);
			}
		});
		// Clearing makes a later await for the same mission, as with the two register attempts,
		// wait for a new answer rather than match the old one.
		calls.clear();
	}

	private void awaitToast(final String text) throws Exception {
		TestServer.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// getTextOfLatestToast is null before any toast, and equals simply returns false
				// on null.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/**
	 * AppServer keeps only the latest code for a phone, so the code request must finish before
	 * register reads the code back.
	 */
	private void register(String password) throws Exception {
		global.requestCodeGet(PHONE);
		await(106);
		global.requestRegister(new RegisterUser("1", "110101199001011234", "张三", PHONE, "110000", password,
				server.codeSentTo(PHONE)));
		await(102);
		assertEquals(1, global.getRegisterResponse().getCode());
	}

	@Test
	public void registerNeedsTheCodeSentToThePhone() throws Exception {
		global.requestCodeGet(PHONE);
		await(106);
		assertEquals(1, global.getCodeGetResponse().getCode());
		String code = server.codeSentTo(PHONE);
		// Prefixing "x" guarantees a wrong code. AppServer removes a code only when it matches, so
		// the correct code still works on the next attempt.
		global.requestRegister(new RegisterUser("1", "110101199001011234", "张三", PHONE, "110000", "pw", "x" + code));
		await(102);
		// webService.do answers 1 for success and 0 for failure.
		assertEquals(0, global.getRegisterResponse().getCode());
		global.requestRegister(new RegisterUser("1", "110101199001011234", "张三", PHONE, "110000", "pw", code));
		await(102);
		assertEquals(1, global.getRegisterResponse().getCode());
	}

	@Test
	public void loginShowsProgressAndSetsTheTokenOnlyOnSuccess() throws Exception {
		register("secret");
		// The token is a static shared across tests, so it is reset here; otherwise a leftover
		// value could pass the check.
		Global.ACCESSTOKEN = "";
		global.requestLogin(PHONE, "wrong");
		// The dialog is already showing right after requestLogin returns, before any answer
		// arrives.
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		await(101);
		assertFalse(dialog.isShowing());
		assertEquals(0, global.getUserResponse().getCode());
		assertEquals("", Global.ACCESSTOKEN);

		global.requestLogin(PHONE, "secret");
		await(101);
		assertEquals(1, global.getUserResponse().getCode());
		// On success the token is the userId AppServer returned, for example 1001 for the first
		// account it registers.
		assertEquals(global.getUserResponse().getData().getUserId(), Global.ACCESSTOKEN);
		assertFalse(Global.ACCESSTOKEN.isEmpty());
	}

	@Test
	public void loginFromTheWelcomeScreenShowsNoProgress() throws Exception {
		// Clears dialogs left over from earlier tests, so a null latest dialog proves that none
		// was shown here.
		ShadowDialog.reset();
		// Re-initialising with the current callback keeps calls fed, so await still sees mission
		// 101.
		global.init(Robolectric.buildActivity(WelcomeActivity.class).setup().get(), global.getCurCallBack());
		global.requestLogin(PHONE, "secret");
		assertNull(ShadowDialog.getLatestDialog());
		await(101);
	}

	@Test
	public void cancelOnTheProgressDialogStopsTheMission() throws Exception {
		CountDownLatch received = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		// This server records that the request arrived, then holds its answer until release, so
		// the login is still in flight when the dialog is cancelled.
		HttpServer slow = serve("{\"code\":1,\"data\":{\"userId\":\"7\"}}", received, release);
		Global.ACCESSTOKEN = "";
		global.requestLogin(PHONE, "secret");
		// Waiting for arrival makes sure the cancel hits a mission that is already running. await
		// returns false after five seconds, which fails the test.
		assertTrue(received.await(5, TimeUnit.SECONDS));
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The progress dialog's positive button is the one that cancels the mission here.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// Releasing the stalled answer now checks that a reply arriving after the cancel is
		// dropped.
		release.countDown();
		// The next mission still runs, and the cancelled one never calls back.
		TestServer.start();
		global.requestTitle();
		await(10003);
		assertFalse(calls.contains((short) 101));
		// The token and the toast stay untouched, so the late success is not applied and the
		// cancel is not reported as an error.
		assertEquals("", Global.ACCESSTOKEN);
		assertNull(ShadowToast.getTextOfLatestToast());
		slow.stop(0);
	}

	@Test
	public void pwdUpdateNeedsTheOldPassword() throws Exception {
		register("old");
		global.requestLogin(PHONE, "old");
		await(101);
		// pwdUpdate identifies the account by the userId from login, not by phone.
		String userId = global.getUserResponse().getData().getUserId();
		global.requestPwdUpdate(userId, "bad", "new");
		await(104);
		assertEquals(0, global.getPwdUpdateResponse().getCode());
		global.requestPwdUpdate(userId, "old", "new");
		await(104);
		assertEquals(1, global.getPwdUpdateResponse().getCode());
		global.requestLogin(PHONE, "new");
		await(101);
		assertEquals(1, global.getUserResponse().getCode());
	}

	@Test
	public void retrievePasswordWithTheCodeSentToTheAccount() throws Exception {
		register("forgotten");
		global.requestPhoneCode(PHONE);
		await(107);
		assertEquals(1, global.getPhoneCodeResponse().getCode());
		// Picks a code that is sure to differ from the real one: if AppServer sent 000000 the test
		// sends 1, otherwise it sends 000000.
		global.requestRetrievePassword(PHONE, "000000".equals(server.codeSentTo(PHONE)) ? "1" : "000000", "new");
		await(108);
		assertEquals(0, global.getRetrievePasswordResponse().getCode());
		global.requestRetrievePassword(PHONE, server.codeSentTo(PHONE), "new");
		await(108);
		assertEquals(1, global.getRetrievePasswordResponse().getCode());
		global.requestLogin(PHONE, "new");
		await(101);
		assertEquals(1, global.getUserResponse().getCode());
	}

	@Test
	public void updateVersionReadsTheServersRecord() throws Exception {
		global.requestUpdateVersion();
		await(10001);
		// api/app.do uses 0 for success, unlike webService.do.
		assertEquals(0, global.getUpdateversionResponse().getCode());
		assertEquals("1.0.1", global.getUpdateversionResponse().getData().getVersion());
		// AppServer builds downloadurl from the request's Host header, so this holds only while
		// BASIC_URL points at the test server.
		assertTrue(global.getUpdateversionResponse().getData().getDownloadurl().startsWith(Configuration.BASIC_URL));
	}

	@Test
	public void saveTokenReachesTheServer() throws Exception {
		global.requestSaveToken("device-token");
		await(10002);
		// AppServer records every saved token in arrival order.
		assertEquals("[device-token]", server.getTokens().toString());
	}

	@Test
	public void titleMapIsKeptAndSaved() throws Exception {
		global.requestTitle();
		await(10003);
		assertEquals("我的钱包", global.getTitleResponse().getData().get("my/wmoney.htm"));
		// The title map is also written to the "ydncpt" preferences under LocalData.TITLE, as text
		// that contains its keys.
		String saved = activity.getSharedPreferences("ydncpt", Context.MODE_PRIVATE).getString(LocalData.TITLE, "");
		assertTrue(saved.contains("my/wmoney.htm"));
	}

	@Test
	public void noAnswerIsANetworkErrorToast() throws Exception {
		// With nothing listening, the connection itself fails, which Global reports as
		// NETWORKERROR rather than REQUESTERROR.
		server.stop();
		global.requestTitle();
		awaitToast(Configuration.NETWORKERROR);
		// Idling once more lets any callback posted after the toast run before the check that none
		// came.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(calls.isEmpty());
	}

	@Test
	public void unreadableAnswerIsARequestErrorToast() throws Exception {
		// An answer arrives but cannot be read as the expected JSON, which gives REQUESTERROR.
		HttpServer html = serve("<html>busy</html>", null, null);
		global.requestTitle();
		awaitToast(Configuration.REQUESTERROR);
		assertTrue(calls.isEmpty());
		html.stop(0);
	}

	@Test
	public void aFailureDoesNotTakeTheQueuedSuccessesPlace() throws Exception {
		// Only the title request follows DEFAULT_BASEURL to this server; both saveToken calls
		// still reach AppServer, as the token count below shows.
		HttpServer html = serve("<html>busy</html>", null, null);
		global.requestSaveToken("t1");
		global.requestTitle();
		global.requestSaveToken("t2");
		// The failure is sent before the screen handles the first success.
		long end = System.currentTimeMillis() + 10000;
		// Polls in real time without idling the main looper, so both successes and the failure are
		// pending before the UI handles any of them; gives up after ten seconds.
		while (server.getTokens().size() < 2) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		TestServer.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return calls.size() == 2;
			}
		});
		// Both successes are delivered even though the failure came between them.
		assertEquals("[10002, 10002]", calls.toString());
		assertEquals(Configuration.REQUESTERROR, ShadowToast.getTextOfLatestToast());
		html.stop(0);
	}

	@Test
	public void aMissionsOwnNotifierIsCalledBesideTheCurrentOne() throws Exception {
		final List<Short> own = new ArrayList<Short>();
		// The three-argument init ties this callback to mission 10002; the callback from setUp
		// stays the current one.
		global.init(activity, new Global.UICallback() {
			@Override
			public void call(short mission) {
				own.add(mission);
			}
		}, (short) 10002);
		global.requestSaveToken("t");
		// await watches the setUp callback, so passing shows it still receives 10002 alongside
		// own.
		await(10002);
		assertEquals("[10002]", own.toString());
	}

	/** A server of the test's own at the app's site URL: answers body to every request, after release if given. */
	private HttpServer serve(final String body, final CountDownLatch received, final CountDownLatch release)
			throws IOException {
		// Port 0 lets the system pick a free port, which is read back below.
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// received and release are given together. With them, the answer waits up to five
				// seconds for release and is then sent either way.
				if (received != null) {
					received.countDown();
					try {
						release.await(5, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						// If the thread is interrupted, the exchange is left unanswered.
						return;
					}
				}
				byte[] bytes = body.getBytes("UTF-8");
				exchange.sendResponseHeaders(200, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		http.start();
		// Points the app's base URL here, so requests built from it reach this server until the
		// URL is changed again.
		Configuration.DEFAULT_BASEURL = "http://localhost:" + http.getAddress().getPort() + "/";
		return http;
	}
}
