/*
 * Gives every screen test a fresh StubServer on the port taken from the app's main URL, stopped
 * after each test, plus static steps that drive the app as a user would. Almost every step ends in
 * waitFor. It pumps the main looper until Volley's in-flight request set is empty and a condition
 * holds, so server replies are handled before the next assertion. Screens are chained through
 * next, which consumes the intent the last screen started and builds the target from it. post
 * calls the server directly with the app's session cookie to set up data outside the screen under
 * test.
 */
package com.melvino.gmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Base of the screen tests: a fresh stand-in server per test, on the port of the app's setting,
 * and the steps a person takes from the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
	public static final String OWNER = "13800000000";
	public static final String OWNER_PWD = "123456";
	/**
	 * Replaced in every test by startServer; subclasses reach its accounts and modules directly to
	 * seed state before the screens run and to inspect it afterwards.
	 */
	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		// the server listens where the app's setting points; one test JVM at a time holds that port
		int port = URI.create(MyApp.getInstance().getMainUrl()).getPort();
		// A lock file named after the port makes test JVMs that share that port wait for each
		// other, because channel.lock() blocks while another process holds it. On success the
		// channel is never closed, so the lock lasts for the rest of this JVM.
		FileChannel channel = FileChannel.open(new File(System.getProperty("java.io.tmpdir"),
				"gmf-stand-in-" + port + ".lock").toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
		try {
			channel.lock();
		} catch (OverlappingFileLockException heldByThisJvm) {
			// A later test in the same JVM already holds the lock through the earlier, still-open
			// channel, so the new channel is only closed and the test goes on.
			channel.close();
		}
		// spinners report a selection only when it changes, as on a device
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		JsonObject settings = StubServer.load("stubs/server/settings.json");
		// The port in the loaded settings is overwritten with the app's, so the app's requests
		// always reach this server whatever the file says.
		settings.addProperty("port", port);
		server = new StubServer(settings);
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Runs the main looper until every request the app has sent is answered and handled, and the
	 * condition holds; fails after ten seconds.
	 */
	public static void waitFor(BooleanSupplier condition) {
		// The ten-second deadline is wall time and is checked before each further pass, so a
		// condition that never holds fails the test with "timed out" instead of hanging.
		long end = System.currentTimeMillis() + 10000;
		// The && short-circuits, so the condition is only evaluated once no request is pending and
		// never reads a screen that a reply is about to change.
		while (!(repliesHandled() && condition.getAsBoolean())) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The sleep gives the server and Volley's network threads time to answer between
				// passes; idling alone would spin without letting replies arrive.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// A last idle runs whatever the final check or the handled replies posted, so the caller
		// always sees a settled screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until every request the app has sent is answered and its reply handled. */
	public static void waitForReplies() {
		waitFor(() -> true);
	}

	/**
	 * Idles first so replies already delivered get handled, then reads Volley's private
	 * mCurrentRequests set by reflection; it is empty once every request the queue was given has
	 * finished. A reflection failure becomes an AssertionError, so the test fails rather than
	 * waiting on an answer it cannot read.
	 */
	private static boolean repliesHandled() {
		shadowOf(Looper.getMainLooper()).idle();
		try {
			Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
			current.setAccessible(true);
			return ((Set<?>) current.get(MyApp.getInstance().requestQueue)).isEmpty();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for a toast with this text. */
	public static void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Builds LoginActivity with no intent and runs it through create, start and resume, so its
	 * views are ready to be typed into.
	 */
	public static LoginActivity openLogin() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/** Types the phone and password into the login screen and taps 登录. */
	public static void typeLogin(LoginActivity login, String phone, String pwd) {
		((EditText) login.findViewById(R.id.uname)).setText(phone);
		((EditText) login.findViewById(R.id.upswd)).setText(pwd);
		login.findViewById(R.id.login).performClick();
	}

	/** Logs in from the login screen and opens the module grid, its 12 tiles shown. */
	public static ManagerActivity login(String phone, String pwd) {
		LoginActivity login = openLogin();
		typeLogin(login, phone, pwd);
		ManagerActivity grid = next(login, ManagerActivity.class);
		// The grid field is null until the grid is built and its tiles come from a reply, so both
		// are checked before a tile can be tapped.
		waitFor(() -> grid.grid != null && grid.grid.getChildCount() == 12);
		return grid;
	}

	/** Opens the screen that the activity started last, which must be of the given class. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		// peek leaves the intent in place while waiting; getNextStartedActivity then consumes it,
		// so a later call sees the following start. Building the target from that intent lets its
		// extras reach the new screen.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Taps the grid tile of the given index and opens the module it starts. */
	public static <T extends Activity> T openModule(ManagerActivity grid, int index, Class<T> type) {
		// The index counts the grid's current child views, one per tile.
		View tile = grid.grid.getChildAt(index);
		tile.performClick();
		return next(grid, type);
	}

	/**
	 * Posts a form to the stand-in with the app's session cookie, as the app does; used to set up
	 * what other modules' screens make. Returns the body.
	 */
	public static String post(String path, String... kv) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(MyApp.getInstance().getMainUrl() + path).openConnection();
			// With output enabled and a body written, HttpURLConnection sends the request as a
			// POST.
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.setRequestProperty("Cookie", MyApp.getInstance().getCookie());
			StringBuilder body = new StringBuilder();
			// kv holds key, value, key, value, and only the values are URL-encoded: post("/p",
			// "a", "1", "b", "x y") sends a=1&b=x+y. An odd count throws
			// ArrayIndexOutOfBoundsException, which is wrapped below.
			for (int i = 0; i < kv.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
			}
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			ByteArrayOutputStream res = new ByteArrayOutputStream();
			// getInputStream throws an IOException on an error status, so a failed post surfaces
			// as a RuntimeException rather than returning an error body.
			try (InputStream in = c.getInputStream()) {
				in.transferTo(res);
			}
			return res.toString("UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	public static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** Taps the slide-menu button (编辑 / 充值 ...) of the row. */
	public static void slide(ListView list, int row, String menu) {
		// getView with no convertView inflates a fresh row, so the click reaches that row's menu
		// listeners and not the row on screen. Every child whose text matches is clicked, and
		// nothing happens if none matches.
		View v = list.getAdapter().getView(row, null, list);
		ViewGroup back = v.findViewById(com.example.swiplistview.R.id.slide_id_right_back_view);
		for (int i = 0; i < back.getChildCount(); i++) {
			if (((TextView) back.getChildAt(i)).getText().toString().equals(menu)) {
				back.getChildAt(i).performClick();
			}
		}
	}

	/** Taps the row that opens a spinner's list and picks the entry at the position. */
	public static void pick(View row, int position) {
		tap(row);
		// The row opens the spinner's choices as an AlertDialog; clicking the item and idling
		// delivers the selection, which fires only when the position actually changes.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger press and release on the view. */
	public static void tap(View v) {
		// Both events share the same down time, so they form one gesture; the release comes 50 ms
		// later at the same point (1, 1), far short of a long press.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}
}
