/*
 * Drives QHPlatform's purchase flow against a local PayServer, which the JVM's HTTP proxy
 * properties route http requests to, so the app's pay URL on payserver.example reaches it. Each
 * test launches SanguoActivity afresh, orders through Purchase.pay, and runs the main looper until
 * Matrix records the pay screen. It then reads the platform's private order tables by reflection.
 * The server and the proxy settings are shared by the whole class; one test points the proxy at a
 * closed port and restores it in a finally block.
 */
package com.vellavik.simlife.lib;

import static com.vellavik.simlife.lib.SdkJobsTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.sun.net.httpserver.HttpServer;
import com.vellavik.simlife.sanguocn.qh.SanguoActivity;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import payserver.PayServer;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

	/**
	 * One server serves every test; its public orders map lets a test read and set order statuses
	 * directly.
	 */
	static PayServer server;
	QHPlatform platform;

	@BeforeClass
	public static void startPayServer() throws Exception {
		// Port 0 lets the system pick a free port, which port() reads back for the proxy setting.
		server = new PayServer(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	@AfterClass
	public static void stopPayServer() {
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Before
	public void launch() {
		Robolectric.buildActivity(SanguoActivity.class).setup();
		platform = (QHPlatform) QHPlatform.getInstance();
	}

	/**
	 * Polls for up to 10 seconds: each round runs every due main-looper task, so UI-thread
	 * callbacks posted by worker threads get delivered, then sleeps 10 ms and fails with timed out
	 * once the deadline passes.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		for (shadowOf(Looper.getMainLooper()).idle(); !condition.getAsBoolean(); shadowOf(Looper.getMainLooper()).idle()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	static void pay(String price) {
		// Only the price varies; user7, role7, Gold, qihoo42 and token42 come back in the pay
		// screen's extras checked below.
		Purchase.pay("game", "area", "server", "user7", "role7", price, "memo", "http://cb", "qh", "item3", "0", "Gold", "qihoo42", "token42");
	}

	/** Pays and returns the SDK pay screen the order opened. */
	static Intent payScreen(String price) throws InterruptedException {
		// Cleared first so the wait below ends on this order's screen and not on one left from an
		// earlier order.
		Matrix.lastIntent = null;
		pay(price);
		await(() -> Matrix.lastIntent != null);
		assertEquals(1025, Matrix.lastIntent.getIntExtra("function_code", 0));
		return Matrix.lastIntent;
	}

	Hashtable<String, ?> payments() {
		// Uses SdkJobsTest.field, which reads a private field by reflection.
		return (Hashtable<String, ?>) field(platform, "mPayments");
	}

	Vector<?> notifyList() {
		return (Vector<?>) field(platform, "mNotifyList");
	}

	/**
	 * True while any order-status request is outstanding, judged by mRequestStatusList being
	 * non-empty.
	 */
	boolean querying() {
		return !((Hashtable<?, ?>) field(platform, "mRequestStatusList")).isEmpty();
	}

	@Test
	public void payOpensThePayScreenForTheServersOrder() throws Exception {
		pay("6.5");
		// Runs only the first posted task, so the loading dialog is already showing before the
		// server's answer is delivered.
		shadowOf(Looper.getMainLooper()).runOneTask();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		await(() -> Matrix.lastIntent != null);
		assertFalse(loading.isShowing());

		Bundle extras = Matrix.lastIntent.getExtras();
		assertEquals(1025, extras.getInt("function_code"));
		// A price of 6.5 arrives as the amount 650, the price in hundredths.
		assertEquals("650", extras.getString("amount"));
		// The order id is one the server handed out and still holds at status 0, unpaid.
		assertEquals(Integer.valueOf(0), server.orders.get(extras.getString("app_order_id")));
		assertEquals("Gold", extras.getString("product_name"));
		// The notify URI is the pay path with cb appended: /pay/qihu plus cb gives /pay/qihucb on
		// the same host.
		assertEquals("http://payserver.example/pay/qihucb", extras.getString("notify_uri"));
		assertEquals("三国", extras.getString("app_name"));
		assertEquals("user7", extras.getString("app_user_id"));
		assertEquals("role7", extras.getString("app_user_name"));
		assertEquals("qihoo42", extras.getString("qihoo_user_id"));
		assertEquals("token42", extras.getString("access_token"));
		assertTrue(payments().containsKey(extras.getString("app_order_id")));
	}

	@Test
	public void payFailsWithoutTheServerOrWithAPriceThatIsNoNumber() throws Exception {
		int closedPort;
		// Opening and closing a socket yields a port that nothing listens on right afterwards, so
		// the proxy connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		System.setProperty("http.proxyPort", String.valueOf(closedPort));
		try {
			pay("6");
			await(() -> ShadowToast.getTextOfLatestToast() != null);
		} finally {
			// Restored even on a timeout so that later tests reach the server again.
			System.setProperty("http.proxyPort", String.valueOf(server.port()));
		}
		assertEquals("网络错误，请重试。", ShadowToast.getTextOfLatestToast());
		assertEquals(1, notifyList().size());
		// The order that failed for lack of the server is queued for notification with status 0.
		assertEquals(0, field(notifyList().get(0), "mStatus"));

		// A price that is no number opens no pay screen, yet still queues a second notification
		// with status 0.
		pay("six");
		await(() -> notifyList().size() == 2);
		assertNull(Matrix.lastIntent);
		assertEquals(0, field(notifyList().get(1), "mStatus"));
	}

	@Test
	public void orderStatusesFromTheServerSettleTheOrders() throws Exception {
		String paid = payScreen("1").getStringExtra("app_order_id");
		String failed = payScreen("1").getStringExtra("app_order_id");
		String dropped = payScreen("1").getStringExtra("app_order_id");
		String unknown = payScreen("1").getStringExtra("app_order_id");
		// The statuses 1, 2, 4 and 3 are set by hand; the checks below show the platform keeping 1
		// as paid, marking 2 failed, dropping 4 and asking again about 3.
		server.orders.put(paid, 1);
		server.orders.put(failed, 2);
		server.orders.put(dropped, 4);
		server.orders.put(unknown, 3);

		platform.startPurchase();
		await(() -> !querying());
		assertEquals(1, field(payments().get(paid), "mStatus"));
		assertEquals(0, field(payments().get(failed), "mStatus"));
		// Only the paid and the failed order join the notify list.
		assertEquals(2, notifyList().size());
		assertFalse(payments().containsKey(dropped));
		assertEquals("asked again", 0, field(payments().get(unknown), "mServerStatus"));

		// update empties the notify list, and finishPurchase then removes the settled order from
		// the table.
		platform.update();
		assertTrue(notifyList().isEmpty());
		platform.finishPurchase(paid);
		assertFalse(payments().containsKey(paid));
	}

	@Test
	public void pendingOrdersAreAskedForAtMostTheTryCount() throws Exception {
		String order = payScreen("1").getStringExtra("app_order_id");
		Field interval = QHPlatform.class.getDeclaredField("mRequestInterval");
		interval.setAccessible(true);
		// Sets mRequestInterval to 5 so the rounds of status requests follow one another closely.
		interval.set(platform, 5);
		platform.startPurchase();
		// The wait ends once mRequestCount has reached 0 and no status request is out.
		await(() -> (int) field(payments().get(order), "mRequestCount") == 0 && !querying());
		// Leaves time for any further round to start; the count staying 0 and no new query show
		// that none did.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, field(payments().get(order), "mRequestCount"));
		assertFalse(querying());
		platform.stopPurchase();
	}

	@Test
	public void jsonHttpRequestTellsTheListenerOnceHowItEnded() throws Exception {
		// Answers 200 with the body oops, which is no JSON, for the text case.
		HttpServer notJson = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		notJson.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 4);
			exchange.getResponseBody().write("oops".getBytes());
			exchange.close();
		});
		notJson.start();
		List<String> heard = new ArrayList<>();
		JSONHttpRequestListener listener = new JSONHttpRequestListener() {
			public void OnJSONRequestDone(JSONHttpRequestStub stub) {
				heard.add(stub.mUserData + " done " + (stub.mJSONObject != null ? stub.mJSONObject : stub.mJSONArray));
			}
			public void OnJSONRequestError(JSONHttpRequestStub stub, int status) {
				heard.add(stub.mUserData + " error " + status);
			}
			public void OnJSONRequestCancel(JSONHttpRequestStub stub) {
				heard.add(stub.mUserData + " cancel");
			}
		};
		// A bare Activity is enough, since the request uses it only for runOnUiThread.
		JSONHttpRequest request = new JSONHttpRequest(Robolectric.buildActivity(Activity.class).setup().get());
		String payUrl = "http://payserver.example" + PayServer.PATH;
		request.request(payUrl, List.of(new BasicNameValuePair("model", "1")), listener, "order");
		await(() -> heard.size() == 1);
		// Strips every non-digit from the first report, such as order done {"payId":"5"}, which
		// leaves the order id 5.
		String order = heard.get(0).replaceAll("\\D", "");
		// Asks for the new order and for an id the server never made; only the known order comes
		// back in the array.
		request.request(payUrl, List.<NameValuePair>of(new BasicNameValuePair("model", "2"), new BasicNameValuePair("payIds", order + ",nope")), listener, "status");
		// A null value sends model without a value, which the server answers with 400.
		request.request(payUrl, List.of(new BasicNameValuePair("model", null)), listener, "bad");
		request.request("http://127.0.0.1:" + notJson.getAddress().getPort() + "/", List.of(), listener, "text");
		// These three run at once, so their order in heard is not fixed and the check below uses
		// containsAll.
		await(() -> heard.size() == 4);
		JSONHttpRequestStub cancelled = request.request(payUrl, List.of(new BasicNameValuePair("model", "1")), listener, "gone");
		request.cancel(cancelled);
		// The second cancel finds no entry and reports nothing, so only one cancel line is heard.
		request.cancel(cancelled);
		// Gives the cancelled request's own answer time to arrive; it is dropped, so heard ends
		// with the cancel alone.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		notJson.stop(0);

		assertEquals("order done {\"payId\":\"" + order + "\"}", heard.get(0));
		assertTrue(heard.subList(1, 4).containsAll(List.of("status done [{\"payId\":\"" + order + "\",\"status\":0}]", "bad error 400", "text error 200")));
		assertEquals(List.of("gone cancel"), heard.subList(4, heard.size()));
	}
}
