/*
 * Robolectric tests for ZulingActivity, the place rental screen, run against the local server.
 * Each test seeds places, a discount level and a member's balance through form posts sent under
 * the test's own owner session. It then opens the screen through the login and checks the grid's
 * header and cells, the member lookup, the SMS code and the confirm dialog. It compares the toasts
 * with the server's bookings and balance. seed must run first, because it sets uid and its login
 * post fills cookie for every later post.
 */
package com.melvino.gmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Accounts;
import stubserver.Members;
import stubserver.Places;
import stubserver.Rental;
import stubserver.StubServer;

import com.melvino.gmf.common.DateHelper;

/**
 * Place rental (场地租赁): the day's grid, the member's balance and discount, the SMS code and the
 * booking, driven from the login.
 */
@Config(qualifiers = "w400dp-h900dp")
public class ZulingTest extends ScreenTest {
	private static final String VIP = "13900000011";
	private static final int V = Accounts.VENUE_ID;
	/**
	 * The session cookie is taken from the reply to the first post. Because seed posts the login
	 * first, every later post runs as OWNER.
	 */
	private String cookie;
	/**
	 * The member's user id, set by seed and used by bookElsewhere and balance().
	 */
	private int uid;

	/** A form POST to the stand-in (as another staff member at the venue would send it). */
	private String postWithOwnSession(String path, String... kv) throws Exception {
		// Builds "k1=v1&k2=v2&". Only the values are URL-encoded, a trailing '&' is left, and kv
		// must hold key/value pairs, or kv[i + 1] runs past the end.
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			body.append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8")).append('&');
		}
		// Uses the same base URL as the app, so the app and these posts reach one server.
		HttpURLConnection c = (HttpURLConnection) new URL(MyApp.getInstance().getMainUrl() + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// The first call must be one whose reply sets a cookie. Only the name=value part is kept,
		// e.g. "JSESSIONID=ab; Path=/" gives "JSESSIONID=ab".
		if (cookie == null) {
			cookie = c.getHeaderField("Set-Cookie").split(";")[0];
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// HttpURLConnection throws here on an HTTP error status, so such a reply fails the test.
		try (InputStream in = c.getInputStream()) {
			in.transferTo(buf);
		}
		return buf.toString("UTF-8");
	}

	/** Places A01 (type 1, 50), A02 (type 1, 40), B01 (type 2, 30); member VIP at 8.5折 with a balance. */
	private void seed(String balance) throws Exception {
		Places places = server.module(Places.class);
		places.add(V, "A01", 1, "标准", "50");
		places.add(V, "A02", 1, "标准", "40");
		places.add(V, "B01", 2, "双打", "30");
		uid = server.accounts.addUser(VIP, "pw1234").id;
		postWithOwnSession("/User/userLogin", "userName", OWNER, "userPwd", OWNER_PWD);
		postWithOwnSession("/viplevel/add", "name", "金卡", "zheKou", "8.5");
		// Ties the member to level 1, the 8.5 discount added just before, so prices show at 85%.
		postWithOwnSession("/vip/addOrUpdate", "uid", String.valueOf(uid), "vipLevel", "1");
		postWithOwnSession("/vip/cz2", "uid", String.valueOf(uid), "money", balance);
	}

	/** Books place id at the hour of the day for VIP, as another staff member would. */
	private String bookElsewhere(int cdId, LocalDate day, int hour) throws Exception {
		// Sends a fresh code and reads it straight from the server's accounts. The booking uses
		// that code up, so a later code the app asks for is a new one.
		postWithOwnSession("/sms/send", "msgType", "2", "phoneNumber", VIP, "m", "1");
		// Month, day and hour are not zero-padded, so hour 9 ends in " 9:00:00". The time goes in
		// the query string and the rest in the form body.
		String t = day.getYear() + "-" + day.getMonthValue() + "-" + day.getDayOfMonth() + " " + hour + ":00:00";
		return postWithOwnSession("/cd/zl?times=" + URLEncoder.encode(t, "UTF-8"), "uid", String.valueOf(uid),
				"cdids", String.valueOf(cdId), "code", server.accounts.smsCode(VIP));
	}

	private static ZulingActivity open(int columns) {
		ZulingActivity act = openModule(login(OWNER, OWNER_PWD), 1, ZulingActivity.class);
		waitGrid(act, columns);
		return act;
	}

	private static void waitGrid(ZulingActivity act, int columns) {
		ListView list = act.findViewById(R.id.listview_zuling);
		// There are 15 rows, hours 8 to 22. columns * 4 - 1 fits three-letter names joined by
		// spaces: 3 columns give "A01 A02 B01", 11 characters. Waiting on the header length makes
		// a test wait until the header shows the expected type's places.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 15
				&& list.getChildCount() > 2 && header(act).length() == columns * 4 - 1);
	}

	/** The header's place names, e.g. "A01 A02 B01". */
	private static String header(ZulingActivity act) {
		LinearLayout title = act.findViewById(R.id.LinearLayoutTitle_zuling);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < title.getChildCount(); i++) {
			s.append(i > 0 ? " " : "").append(((TextView) ((ViewGroup) title.getChildAt(i)).getChildAt(0)).getText());
		}
		return s.toString();
	}

	/** The shown cell of the hour's row (8, 9, ...) and the column (0 = first place). */
	private static TextView cell(ZulingActivity act, int hour, int column) {
		ListView list = act.findViewById(R.id.listview_zuling);
		// getChildAt counts only the rows on screen, so hour - 8 holds only while the list is
		// unscrolled. The assertion on the row's first text catches a shifted list.
		LinearLayout row = (LinearLayout) list.getChildAt(hour - 8);
		assertEquals(hour + ":00", ((TextView) row.getChildAt(0)).getText().toString());
		LinearLayout cells = row.findViewById(R.id.lay_zulingItem);
		// Cells alternate with other children of the row, so column c is child 2c. A free cell
		// shows the hourly price and a booked one is empty.
		return (TextView) cells.getChildAt(column * 2);
	}

	private static String cells(ZulingActivity act, int hour) {
		StringBuilder s = new StringBuilder();
		int n = ((LinearLayout) act.findViewById(R.id.LinearLayoutTitle_zuling)).getChildCount();
		for (int i = 0; i < n; i++) {
			s.append(i > 0 ? "|" : "").append(cell(act, hour, i).getText());
		}
		return s.toString();
	}
	/** Types the member's phone and waits for the lookup. */
	private static void member(ZulingActivity act, String balance) {
		((EditText) act.findViewById(R.id.zuling_etxtmember)).setText(VIP);
		// Waits for both the balance text and currentUserId, since the lookup fills them. The
		// discount field then shows the member's level.
		waitFor(() -> text(act, R.id.zuling_etxtMoney).equals(balance) && act.currentUserId.length() > 0);
		assertEquals("8.5折", text(act, R.id.zuling_etxtzhekou));
	}

	/** Types the code, taps 预定 and confirms. */
	private static void confirm(ZulingActivity act, String code, String title) {
		((EditText) act.findViewById(R.id.zuling_etxtvalidatetxt)).setText(code);
		// A tap on 预定 shows the dialog synchronously. The positive button sends the booking.
		act.findViewById(R.id.zuling_btnAdd).performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dlg).getMessage().toString());
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private double balance() {
		return server.module(Members.class).member(V, uid).balance;
	}

	@Test
	public void gridForAllTypesAndOneType() throws Exception {
		seed("200");
		// Place id 1 is A01, as the empty first cell of the 9 o'clock row shows. It is booked
		// before the screen opens, so the first load already sees it.
		assertTrue(bookElsewhere(1, LocalDate.now(), 9).contains("\"code\":1"));
		ZulingActivity act = open(3);
		assertEquals("场地租赁", text(act, R.id.TextViewTitle_topbar0));
		assertEquals("A01 A02 B01", header(act));
		assertEquals("50|40|30", cells(act, 8));
		assertEquals("|40|30", cells(act, 9));
		// tomorrow the booked hour is free again
		ViewGroup tabs = act.findViewById(R.id.HorizontalScrollView_zuling);
		// Seven date tabs, starting with today, so tab 1 is tomorrow.
		assertEquals(7, tabs.getChildCount());
		((ViewGroup) tabs.getChildAt(1)).getChildAt(0).performClick();
		waitFor(() -> cells(act, 9).equals("50|40|30"));
		((Spinner) act.findViewById(R.id.spinner_zuling)).setSelection(2);
		// Spinner position 2 is the second type, so only B01 remains.
		waitGrid(act, 1);
		assertEquals("B01", header(act));
		waitFor(() -> cells(act, 8).equals("30"));
	}

	@Test
	public void bookTwoSlotsWithTheCode() throws Exception {
		seed("200");
		ZulingActivity act = open(3);
		member(act, "200");
		cell(act, 8, 0).performClick();
		cell(act, 8, 2).performClick();
		// A01 and B01 at 8 cost (50 + 30) × 0.85 = 68.0.
		assertEquals("总费用：68.0", text(act, R.id.zuling_btnTotal));
		act.findViewById(R.id.zuling_validate).performClick();
		waitFor(() -> server.accounts.smsCode(VIP) != null);
		String code = server.accounts.smsCode(VIP);

		// Picks a code sure to differ from the one sent. The refusal must book nothing and charge
		// nothing.
		confirm(act, code.equals("000000") ? "111111" : "000000", "总共2个场地，总计68.0元，是否预定");
		waitForToast("验证码错误");
		assertEquals(0, server.module(Rental.class).bookings(V).size());
		assertEquals(200, balance(), 0.001);

		// a second tap on 预定 before the first answer sends the used code again: charged once
		int toasts = ShadowToast.shownToastCount();
		// Both taps carry the same code. The server consumes it on the first, so only one booking
		// goes through, and two toasts follow, the success and the refusal.
		confirm(act, code, "总共2个场地，总计68.0元，是否预定");
		confirm(act, code, "总共2个场地，总计68.0元，是否预定");
		waitFor(() -> ShadowToast.shownToastCount() == toasts + 2);
		assertTrue(ShadowToast.showedToast("预定成功！"));
		waitFor(() -> cells(act, 8).equals("|40|"));
		assertEquals(2, server.module(Rental.class).bookings(V).size());
		// 200 - 68 = 132, charged once.
		assertEquals(132, balance(), 0.001);
		// A successful booking clears the member field.
		assertEquals("", text(act, R.id.zuling_etxtmember));
	}

	@Test
	public void lowBalanceOffersRechargeAndLooksUpAgain() throws Exception {
		seed("10");
		ZulingActivity act = open(3);
		// With no phone typed, the send-code tap is refused at once.
		act.findViewById(R.id.zuling_validate).performClick();
		assertEquals("请输入手机号！", ShadowToast.getTextOfLatestToast());
		member(act, "10");
		cell(act, 8, 0).performClick();
		act.findViewById(R.id.zuling_validate).performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		// A01 at 8 costs 50 × 0.85 = 42.5 against a balance of 10, so the dialog offers a recharge
		// instead of sending a code.
		assertEquals("余额不足！请至少充值33.0元,是否充值", shadowOf(dlg).getMessage().toString());
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult started;
		// Skips any other activities started for a result until the member screen,
		// LeaguerActivity.
		do {
			started = shadowOf(act).getNextStartedActivityForResult();
		} while (!started.intent.getComponent().getClassName().equals(LeaguerActivity.class.getName()));
		assertEquals(5642, started.requestCode);
		assertEquals(VIP, started.intent.getStringArrayListExtra("tel").get(0));
		// The top-up goes in before the result is delivered, so the lookup the result triggers
		// reads 10 + 100 = 110.
		postWithOwnSession("/vip/cz2", "uid", String.valueOf(uid), "money", "100");
		shadowOf(act).receiveResult(started.intent, Activity.RESULT_OK, null);
		waitFor(() -> text(act, R.id.zuling_etxtMoney).equals("110"));
		// The recharge path never sent a code.
		assertEquals(null, server.accounts.smsCode(VIP));
	}

	@Test
	public void slotBookedMeanwhileIsRefused() throws Exception {
		seed("200");
		ZulingActivity act = open(3);
		member(act, "200");
		cell(act, 8, 1).performClick();
		// A02 (id 2) is booked elsewhere after the app selected it, so the app still shows the
		// slot as free.
		assertTrue(bookElsewhere(2, LocalDate.now(), 8).contains("\"code\":1"));
		act.findViewById(R.id.zuling_validate).performClick();
		waitFor(() -> server.accounts.smsCode(VIP) != null);
		confirm(act, server.accounts.smsCode(VIP), "总共1个场地，总计34.0元，是否预定");
		waitForToast("场地已被预定");
		assertEquals(1, server.module(Rental.class).bookings(V).size());
		// Only the other booking charged, 40 × 0.85 = 34. The app's refused attempt left the
		// balance alone.
		assertEquals(200 - 34, balance(), 0.001);
	}

	@Test
	public void sendCodeWaitsForTheMembersBalance() throws Exception {
		seed("200");
		server.accounts.addUser("13900000012", "pw1234");
		ZulingActivity act = open(3);
		cell(act, 8, 0).performClick();
		// tapped before the lookup answers, then for a registered user who is no member
		((EditText) act.findViewById(R.id.zuling_etxtmember)).setText(VIP);
		// Tapped right after typing, before the lookup answers, so no balance is known yet.
		act.findViewById(R.id.zuling_validate).performClick();
		assertEquals("未查到会员余额！", ShadowToast.getTextOfLatestToast());
		waitFor(() -> text(act, R.id.zuling_etxtMoney).equals("200"));
		((EditText) act.findViewById(R.id.zuling_etxtmember)).setText("13900000012");
		waitForReplies();
		// Clears the toasts so the next assertion sees only the second tap's toast.
		ShadowToast.reset();
		act.findViewById(R.id.zuling_validate).performClick();
		waitForReplies();
		assertEquals("未查到会员余额！", ShadowToast.getTextOfLatestToast());
		// A registered user who is no member gets no code.
		assertEquals(null, server.accounts.smsCode("13900000012"));
	}

	/** The app's today is 2026-12-28, so its fifth date tab is 1月1日 of 2027. */
	@Implements(DateHelper.class)
	public static class LateDecember {
		@Implementation
		protected static String format(String pattern, int days) {
			// Calendar is lenient by default, so a day of the month past the month's end rolls
			// into the next month and year. days 4 therefore lands on the first day of the next
			// year.
			Calendar c = Calendar.getInstance();
			c.set(2026, Calendar.DECEMBER, 28 + days);
			return new SimpleDateFormat(pattern).format(c.getTime());
		}
	}

	@Test
	@Config(instrumentedPackages = "com.melvino.gmf.common", shadows = LateDecember.class)
	public void dateTabInJanuaryShowsTheNextYear() throws Exception {
		seed("200");
		// The booking is in the next year, so the 9 o'clock cell is empty only if the tab's query
		// carries that year.
		assertTrue(bookElsewhere(1, LocalDate.of(2027, 1, 1), 9).contains("\"code\":1"));
		ZulingActivity act = open(3);
		ViewGroup tab = (ViewGroup) ((ViewGroup) act.findViewById(R.id.HorizontalScrollView_zuling)).getChildAt(4);
		assertEquals("1月1日", ((TextView) tab.getChildAt(0)).getText().toString());
		tab.getChildAt(0).performClick();
		waitFor(() -> cells(act, 9).equals("|40|30"));
	}

	@Test
	public void dateTabBeforeTheTypesAnswer() throws Exception {
		seed("200");
		ManagerActivity grid = login(OWNER, OWNER_PWD);
		// The types query fails before the screen opens, so the date tab is tapped with no types
		// loaded.
		server.on("/cdlx/query", req -> StubServer.reply(0, "类型查询失败"));
		ZulingActivity act = openModule(grid, 1, ZulingActivity.class);
		waitForToast("类型查询失败");
		((ViewGroup) ((ViewGroup) act.findViewById(R.id.HorizontalScrollView_zuling)).getChildAt(1)).getChildAt(0).performClick();
		// The grid still loads all three places.
		waitGrid(act, 3);
	}

	@Test
	public void typeWhoseOccupancyFailsLeavesNoStaleRows() throws Exception {
		seed("200");
		ZulingActivity act = open(3);
		// From here the occupancy query fails, so switching types gets the new header but no
		// occupancy.
		server.on("/cd/query2", req -> StubServer.reply(0, "占用查询失败"));
		((Spinner) act.findViewById(R.id.spinner_zuling)).setSelection(2);
		waitForToast("占用查询失败");
		assertEquals("B01", header(act));
		ListView list = act.findViewById(R.id.listview_zuling);
		// Scrolls to the last row, 14, which forces the list to lay out rows again. A list still
		// holding rows from the earlier type would show children here.
		list.setSelection(14);
		waitForReplies();
		assertEquals(0, list.getChildCount());
	}
}
