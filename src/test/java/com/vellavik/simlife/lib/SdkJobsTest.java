/*
 * Checks QHPlatform's SDK jobs (login, account switch, quit, anti-addiction and real-name
 * registration) and the back key. Each test calls the platform and runs the main looper so Matrix
 * records the SDK screen. It checks that screen's function code, then answers through Matrix's
 * stored callback as the SDK screen would. Results show in log messages under the tag game, in
 * toasts, in the activity's state or in private fields read by reflection.
 */
package com.vellavik.simlife.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.vellavik.simlife.sanguocn.qh.SanguoActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {

	/**
	 * The session the game receives after a successful login answer carrying the token T.
	 */
	static final String SESSION = "{\"type\":\"qh\",\"token\":\"T\"}";
	/**
	 * A login answer with errno 0 and access token T, which the platform accepts and turns into
	 * SESSION.
	 */
	static final String LOGGED_IN = "{\"errno\":0,\"data\":{\"access_token\":\"T\"}}";

	ActivityController<SanguoActivity> controller;
	SanguoActivity activity;
	QHPlatform platform;

	@Before
	public void launch() {
		controller = Robolectric.buildActivity(SanguoActivity.class).setup();
		activity = controller.get();
		platform = (QHPlatform) QHPlatform.getInstance();
	}

	/** Lets the platform's handler run, and returns the SDK screen it opened. */
	static Intent sdkScreen(int functionCode) {
		// Idles first because the platform opens the screen from its handler, so Matrix.lastIntent
		// is set only after the looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(functionCode, Matrix.lastIntent.getIntExtra("function_code", 0));
		return Matrix.lastIntent;
	}

	static void answer(String data) {
		// Idles afterwards so that work the callback posts to the main thread finishes before the
		// checks.
		Matrix.lastCallback.onFinished(data);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Reads a private field of the app's own state, where no member shows it. */
	static Object field(Object target, String name) {
		try {
			// getDeclaredField searches only the runtime class itself and not its superclasses, so
			// the field must be declared there.
			Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static List<String> gameLog() {
		List<String> messages = new ArrayList<>();
		// Collects only the messages under the tag game, where the platform hands the session
		// over.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("game")) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void startCreatesThePlatformAndShowsTheEngineLayout() {
		assertEquals("三国", field(platform, "mAppName"));
		assertEquals("1.0", field(platform, "mGVersion"));
		assertNotNull("a device id, here the wifi address", field(platform, "mIMEI"));
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof FrameLayout);
		assertFalse(platform.isLogined());
	}

	@Test
	public void loginHandsTheSessionToTheGame() {
		platform.login();
		assertTrue(sdkScreen(257).getExtras().getBoolean("screen_orientation"));
		answer(LOGGED_IN);
		assertEquals(List.of(SESSION), gameLog());
		assertEquals(SESSION, platform.getToken());
	}

	@Test
	public void loginAnswersOtherThanSuccessLogInNothing() {
		platform.login();
		sdkScreen(257);
		// An errno other than 0 and a body that is no JSON both log nothing; the body that is no
		// JSON is shown as a toast.
		answer("{\"errno\":4009911,\"data\":{}}");
		answer("not json");
		assertEquals("not json", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(), gameLog());
	}

	@Test
	public void reLoginWaitsUntilTheActivityResumes() {
		platform.login();
		sdkScreen(257);
		// While the activity is paused, the session is held back; resume hands it over once, and a
		// later pause and resume does not repeat it.
		controller.pause();
		answer(LOGGED_IN);
		assertEquals(List.of(), gameLog());
		controller.resume();
		assertEquals(List.of(SESSION), gameLog());
		controller.pause().resume();
		assertEquals(List.of(SESSION), gameLog());
	}

	@Test
	public void switchAccountLogsInTheNewAccount() {
		Purchase.SwitchUser();
		sdkScreen(258);
		answer(LOGGED_IN);
		assertEquals(List.of(SESSION), gameLog());
		// Code holds the access token from the login answer.
		assertEquals("T", platform.Code);
	}

	@Test
	public void backKeyClosesTheOverlayFirstThenAsksToQuit() {
		View overlay = new View(activity);
		// The first back press removes a view with this id from the engine layout and opens no
		// quit screen.
		overlay.setId(11111);
		((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).addView(overlay);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(activity.findViewById(11111));
		assertNull(Matrix.lastIntent);

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		sdkScreen(2050);
		// which 0 keeps the activity running; which 2, like which 1 below, finishes it, and
		// Matrix's callback is cleared.
		answer("{\"which\":0}");
		assertFalse(activity.isFinishing());
		answer("{\"which\":2}");
		assertTrue(activity.isFinishing());
		assertNull("the platform frees the SDK", Matrix.lastCallback);
	}

	@Test
	public void quitFinishesOnlyWhenThePlayerLeaves() {
		Purchase.Quit();
		sdkScreen(2050);
		answer("{\"which\":1}");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void antiAddictionReadsTheStatusOrShowsTheError() {
		platform.antiAddiction();
		sdkScreen(2052);
		// An error_code of 0 stores the status of the first entry in ret, here 2.
		answer("{\"error_code\":0,\"content\":{\"ret\":[{\"status\":2}]}}");
		assertEquals(2, field(platform, "mAntiAddictionStatus"));
		// An error_code other than 0 shows error_msg as a toast and resets the status to -1.
		answer("{\"error_code\":1,\"error_msg\":\"busy\"}");
		assertEquals("busy", ShadowToast.getTextOfLatestToast());
		assertEquals(-1, field(platform, "mAntiAddictionStatus"));
	}

	@Test
	public void realNameRegisterSetsTheStatus() {
		platform.realNameRegister();
		sdkScreen(260);
		// Even an empty object sets the status to 1 and marks it as changed.
		answer("{}");
		assertEquals(1, field(platform, "mRealNameRegisterStatus"));
		assertEquals(true, field(platform, "mRealNameRegisterStatusChanged"));
	}
}
