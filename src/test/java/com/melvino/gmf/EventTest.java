/*
 * Exercises the event screens and the server's event endpoints. Most tests first build state
 * through the server: setUp adds two places, which get ids 1 and 2, and member adds a level and a
 * member with a balance. They then drive forms, pickers and dialogs as a user would and read the
 * results from list rows, dialog fields and server balances. rows flattens each list row into one
 * pipe-joined string, so a whole list can be compared at once. Some tests post straight to the
 * endpoints to check server rules such as the status split, paging, capacity and charge rounding.
 * Dates are relative to today at 10:00, so events stay in the future.
 */
package com.melvino.gmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.melvino.gmf.exercise.ExerciseActivity;
import com.melvino.gmf.exercise.ExerciseHistoryActivity;
import com.melvino.gmf.exercise.ExerciseSignupActivity;
import com.melvino.gmf.exercise.ExerciseTypeActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Accounts;
import stubserver.Members;

/**
 * Events (活动管理, 活动报名): add with places and times, details, revoke and history, sign a
 * member up with the SMS code, filter by day; driven from the login.
 */
public class EventTest extends ScreenTest {
	/**
	 * Reuses MemberTest's phone, so both test classes refer to the same member.
	 */
	static final String A = MemberTest.A;

	/** Logs in and adds the places A01 and B01. */
	private static ManagerActivity setUp() {
		ManagerActivity grid = login(OWNER, OWNER_PWD);
		// Both places cost 50; events refer to them by ids 1 and 2 in the order added, which
		// statusSplitPagingCapacityAndCharge checks through cdList.
		post("/cd/add", "leiXing", "1", "siteNumber", "A01", "guiGe", "标准", "price", "50");
		post("/cd/add", "leiXing", "1", "siteNumber", "B01", "guiGe", "标准", "price", "50");
		return grid;
	}

	private static void idle() {
		// Runs every main-looper task that is already due, without advancing the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Today moved by days, at 10:00. */
	private static Calendar day(int days) {
		// Seconds and milliseconds keep the current time's values, but shown formats only to the
		// minute, so they never show.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		c.set(Calendar.HOUR_OF_DAY, 10);
		c.set(Calendar.MINUTE, 0);
		return c;
	}

	/** The first view of the type under v, or null. */
	private static <T extends View> T find(View v, Class<T> type) {
		// Depth-first in child order, so the first match in a pre-order walk wins.
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		// The instanceof check sits in the loop condition, so a leaf view ends the search at once.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T d = find(((ViewGroup) v).getChildAt(i), type);
			if (d != null) {
				return d;
			}
		}
		return null;
	}

	/** Taps the row, sets the day (and 10:00) in the picker it opens and taps 设置 (or 取消). */
	private static void pickDay(View row, Calendar c, boolean set) {
		tap(row);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// The picker may offer a date alone or a date and a time, so the time is set only when a
		// TimePicker is present.
		TimePicker time = find(picker.getWindow().getDecorView(), TimePicker.class);
		if (time != null) {
			time.setHour(10);
			time.setMinute(0);
		}
		// A DatePicker must be present in the picker.
		find(picker.getWindow().getDecorView(), DatePicker.class).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));
		// The positive button is 设置 and the negative 取消; idle then lets the button's listener
		// update the form.
		picker.getButton(set ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
	}

	/** The list rows as "name|start|signed/capacity|price|end|places". */
	private static List<String> rows(Activity act, int listId) {
		ListView list = act.findViewById(listId);
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		// A missing adapter yields an empty list; each row is built fresh with a null convertView.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View r = adapter.getView(i, null, list);
			rows.add(text(r, R.id.item_data1_exercisesignup) + "|" + text(r, R.id.item_data2_exercisesignup) + "|"
					+ text(r, R.id.item_data3_exercisesignup) + "|" + text(r, R.id.item_data4_exercisesignup) + "|"
					+ text(r, R.id.item_data5_exercisesignup) + "|" + text(r, R.id.item_data6_exercisesignup));
		}
		return rows;
	}

	private static String shown(Calendar c) {
		// Uses the minute format the screens display; day(1) shows as tomorrow's date followed by
		// 10:00.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(c.getTime());
	}

	private static void popup(String button) {
		// Any label other than 添加 taps the history entry.
		View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((TextView) content.findViewById(button.equals("添加") ? R.id.add_pop : R.id.add_his)).performClick();
	}

	/** Opens 添加 and fills in the name and the start and end, days ahead. */
	private static View openForm(ExerciseActivity act, String name, int start, int end) {
		act.findViewById(R.id.LinearLayout_menuAdd).performClick();
		popup("添加");
		// Start is picked before end, so the end-before-start check never fires while the form is
		// filled.
		View form = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((EditText) form.findViewById(R.id.exercise_etxtname)).setText(name);
		pickDay(form.findViewById(R.id.exercise_startTime), day(start), true);
		pickDay(form.findViewById(R.id.exercise_endTime), day(end), true);
		return form;
	}

	/** Opens the place picker, taps the boxes of the places named and goes back. */
	private static void togglePlaces(ExerciseActivity act, View form, String... places) {
		tap(form.findViewById(R.id.exercise_change));
		ExerciseTypeActivity picker = next(act, ExerciseTypeActivity.class);
		LinearLayout root = picker.findViewById(R.id.placetype_root);
		// Two places give four children; rows sit at even indexes, and the odd children are
		// skipped.
		waitFor(() -> root.getChildCount() == 4);
		for (int i = 0; i < root.getChildCount(); i += 2) {
			ViewGroup r = (ViewGroup) root.getChildAt(i);
			// Each tap toggles a box, so naming a place on two visits unticks it again.
			if (Arrays.asList(places).contains(((TextView) r.getChildAt(0)).getText().toString())) {
				((CheckBox) r.getChildAt(1)).performClick();
			}
		}
		picker.findViewById(R.id.LinearLayoutback_topbar).performClick();
		// Back finishes the picker, and its result intent is handed to the event screen with
		// result code 0.
		shadowOf(act).receiveResult(picker.getIntent(), 0, shadowOf(picker).getResultIntent());
	}

	/** Fills in 30 a head and the capacity and taps 确定. */
	private static void save(View form, int capacity) {
		((EditText) form.findViewById(R.id.exercise_etxtmoney)).setText("30");
		((EditText) form.findViewById(R.id.exercise_etxtpeoNum)).setText(String.valueOf(capacity));
		((EditText) form.findViewById(R.id.exercise_etxtDetail)).setText("周末比赛");
		// The price of 30 and the detail 周末比赛 are what the row and detail checks expect.
		form.findViewById(R.id.btnOk_dlg).performClick();
	}

	/** Adds an event through 添加: from start to end days ahead, on the places ticked, 30 a head. */
	private static void addEvent(ExerciseActivity act, String name, int start, int end, int capacity, String... places) {
		View form = openForm(act, name, start, end);
		togglePlaces(act, form, places);
		save(form, capacity);
	}

	private static ExerciseActivity twoEvents(ManagerActivity grid) {
		ExerciseActivity act = openModule(grid, 6, ExerciseActivity.class);
		// Runs from day 1 to day 2 with capacity 5 on both places; the next event runs from day 2
		// to day 3 with capacity 10 on B01 only.
		addEvent(act, "羽毛球赛", 1, 2, 5, "A01", "B01");
		waitForToast("保存成功！");
		waitFor(() -> rows(act, R.id.listview_exercise2).size() == 1);
		addEvent(act, "篮球赛", 2, 3, 10, "B01");
		waitFor(() -> rows(act, R.id.listview_exercise2).size() == 2);
		return act;
	}

	@Test
	public void addTwoEventsWithPlaces() {
		ExerciseActivity act = twoEvents(setUp());
		// With nobody signed up yet, each row reads name|start|0/capacity|30|end|places, with the
		// places joined by ';'.
		assertEquals(Arrays.asList("羽毛球赛|" + shown(day(1)) + "|0/5|30|" + shown(day(2)) + "|A01;B01",
				"篮球赛|" + shown(day(2)) + "|0/10|30|" + shown(day(3)) + "|B01"), rows(act, R.id.listview_exercise2));

		act.findViewById(R.id.LinearLayout_menuAdd).performClick();
		popup("添加");
		View form = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// An empty form is refused at once with a toast, before any request is made.
		form.findViewById(R.id.btnOk_dlg).performClick();
		assertEquals("请输入活动名称！", ShadowToast.getTextOfLatestToast());
		pickDay(form.findViewById(R.id.exercise_startTime), day(2), true);
		// An end before the start is refused, and the end field stays empty.
		pickDay(form.findViewById(R.id.exercise_endTime), day(1), true);
		assertEquals("结算时间不能小于开始时间", ShadowToast.getTextOfLatestToast());
		assertEquals("", ((EditText) form.findViewById(R.id.exercise_etxtdatetime2)).getText().toString());
	}

	@Test
	public void placeUntickedOnReopeningIsNotSaved() {
		ExerciseActivity act = openModule(setUp(), 6, ExerciseActivity.class);
		View form = openForm(act, "网球赛", 1, 2);
		togglePlaces(act, form, "A01", "B01");
		// The picker opens with the form's current ticks, so unticking A01 leaves only B01.
		togglePlaces(act, form, "A01");
		assertEquals("B01", text(form, R.id.exercise_txttype));
		save(form, 4);
		waitForToast("保存成功！");
		waitFor(() -> rows(act, R.id.listview_exercise2).size() == 1);
		assertTrue(rows(act, R.id.listview_exercise2).get(0).endsWith("|B01"));
		slide(act.findViewById(R.id.listview_exercise2), 0, "详细");
		assertEquals("B01", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.exercisesignup_txt4));
	}

	@Test
	public void viewDetails() {
		ExerciseActivity act = twoEvents(setUp());
		slide(act.findViewById(R.id.listview_exercise2), 0, "详细");
		View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("羽毛球赛", text(d, R.id.exercisesignup_txt1));
		// The third field shows the end time, day 2 at 10:00; the sixth shows the capacity.
		assertEquals(shown(day(2)), text(d, R.id.exercisesignup_txt3));
		assertEquals("A01;B01", text(d, R.id.exercisesignup_txt4));
		assertEquals("5", text(d, R.id.exercisesignup_txt6));
		assertEquals("周末比赛", text(d, R.id.exercisesignup_txt8));
		assertEquals("关闭", text(d, R.id.btnOk_dlg));
	}

	@Test
	public void revokeMovesToHistory() {
		ExerciseActivity act = twoEvents(setUp());
		slide(act.findViewById(R.id.listview_exercise2), 0, "撤销");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("撤销成功！");
		// The revoked event leaves the active list and then appears in the history.
		waitFor(() -> rows(act, R.id.listview_exercise2).size() == 1);
		assertTrue(rows(act, R.id.listview_exercise2).get(0).startsWith("篮球赛|"));

		act.findViewById(R.id.LinearLayout_menuAdd).performClick();
		popup("历史");
		ExerciseHistoryActivity his = next(act, ExerciseHistoryActivity.class);
		ListView list = his.findViewById(R.id.listview_exercisehistory);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		View r = list.getAdapter().getView(0, null, list);
		assertEquals("羽毛球赛", text(r, R.id.item_title_exercisehis));
		assertEquals("A01;B01", text(r, R.id.item_data3_exercisehis));
	}

	/** Member A at level 8.5折 with 100 on the balance. */
	private void member() {
		// Creates level 1 at 8.5折, then a member A on that level whose balance is topped up to
		// 100.
		post("/viplevel/add", "name", "金卡", "zheKou", "8.5");
		int a = server.accounts.addUser(A, "pw1234").id;
		post("/vip/addOrUpdate", "uid", String.valueOf(a), "vipLevel", "1");
		post("/vip/cz2", "uid", String.valueOf(a), "money", "100");
	}

	@Test
	public void signUpTwoWithTheSmsCode() {
		ManagerActivity grid = setUp();
		member();
		// Dated far in the future, so the event stays open for sign-up.
		post("/hd/add", "mingCheng", "羽毛球赛", "kaiShi", "2099-01-01 09:00:00", "jieShu", "2099-01-01 11:00:00",
				"jiaGe", "30", "cdIds", "1", "huoDongRenShu", "5", "huoDongJieShao", "x");
		ExerciseSignupActivity act = openModule(grid, 2, ExerciseSignupActivity.class);
		waitFor(() -> rows(act, R.id.listview_exercisesignup2).size() == 1);
		slide(act.findViewById(R.id.listview_exercisesignup2), 0, "报名");
		View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("0/5", text(d, R.id.exercisesignup_xiandingreshu));
		((EditText) d.findViewById(R.id.exercisesignup_etxtmember)).setText(A);
		// Typing the phone looks the member up, and the balance field fills with 100.
		waitFor(() -> text(d, R.id.exercisesignup_etxtMoney).equals("100"));
		assertEquals("8.5折", text(d, R.id.exercisesignup_etxtzhekou));
		((EditText) d.findViewById(R.id.exercisesignup_txtPeople)).setText("2");
		// 30 a head × 2 people × 0.85 = 51.0.
		assertEquals("51.0", text(d, R.id.exercisesignup_etxttotal));
		d.findViewById(R.id.exercisesignup_validate).performClick();
		waitFor(() -> server.accounts.smsCode(A) != null);
		waitForReplies();
		EditText code = d.findViewById(R.id.exercisesignup_etxtvalidatetxt);
		// Picks whichever of 000000 and 111111 is not the issued code, so the typed code is always
		// wrong.
		code.setText(server.accounts.smsCode(A).equals("000000") ? "111111" : "000000");
		d.findViewById(R.id.btnOk_dlg).performClick();
		waitForToast("验证码错误");
		// A wrong code charges nothing.
		assertEquals(100, server.module(Members.class).member(Accounts.VENUE_ID, A).balance, 1e-9);
		code.setText(server.accounts.smsCode(A));
		d.findViewById(R.id.btnOk_dlg).performClick();
		waitForToast("报名成功！");
		waitFor(() -> rows(act, R.id.listview_exercisesignup2).toString().contains("|2/5|"));
		// 100 − 51 = 49, and the row now shows 2 of 5 places taken.
		assertEquals(49, server.module(Members.class).member(Accounts.VENUE_ID, A).balance, 1e-9);
	}

	@Test
	public void filterByStartDay() {
		ManagerActivity grid = setUp();
		ExerciseActivity events = twoEvents(grid);
		events.finish();
		ExerciseSignupActivity act = openModule(grid, 2, ExerciseSignupActivity.class);
		waitFor(() -> rows(act, R.id.listview_exercisesignup2).size() == 2);
		View row = act.findViewById(R.id.exercisesignup_startTime);
		// Filtering on day 2 keeps only 篮球赛, which starts that day; 羽毛球赛 starts on day 1.
		pickDay(row, day(2), true);
		assertEquals(1, rows(act, R.id.listview_exercisesignup2).size());
		assertTrue(rows(act, R.id.listview_exercisesignup2).get(0).startsWith("篮球赛|"));
		// Cancelling the picker clears the filter, and both rows come back.
		pickDay(row, day(2), false);
		assertEquals("", ((EditText) act.findViewById(R.id.exercisesignup_etxtdatetime1)).getText().toString());
		assertEquals(2, rows(act, R.id.listview_exercisesignup2).size());
	}

	@Test
	public void statusSplitPagingCapacityAndCharge() {
		setUp();
		member();
		// Of the three events, the first ended long ago and the third is revoked by /hd/del, which
		// leaves only the second open.
		post("/hd/add", "mingCheng", "早已结束", "kaiShi", "2000-01-01 09:00:00", "jieShu", "2000-01-01 11:00:00",
				"jiaGe", "10", "cdIds", "1", "huoDongRenShu", "5", "huoDongJieShao", "x");
		post("/hd/add", "mingCheng", "将来", "kaiShi", "2099-01-01 09:00:00", "jieShu", "2099-01-01 11:00:00",
				"jiaGe", "15", "cdIds", "1,2", "huoDongRenShu", "3", "huoDongJieShao", "x");
		post("/hd/add", "mingCheng", "撤销的", "kaiShi", "2099-01-02 09:00:00", "jieShu", "2099-01-02 11:00:00",
				"jiaGe", "10", "cdIds", "2", "huoDongRenShu", "5", "huoDongJieShao", "x");
		post("/hd/del", "id", "3");
		String open = post("/hd/query", "status", "进行中", "pageIndex", "0", "pageSize", "10");
		assertTrue(open.contains("\"mingCheng\":\"将来\"") && !open.contains("早已结束") && !open.contains("撤销的"));
		// The event's places come back as id and number pairs, in id order.
		assertTrue(open.contains("\"cdList\":[{\"id\":1,\"siteNumber\":\"A01\"},{\"id\":2,\"siteNumber\":\"B01\"}]"));
		// With a page size of 1, page index 1 holds the second of the two closed events, which is
		// the revoked one.
		String page2 = post("/hd/query", "status", "结束或取消", "pageIndex", "1", "pageSize", "1");
		assertTrue(page2.contains("撤销的") && !page2.contains("早已结束"));
		assertTrue(post("/hd/add", "mingCheng", "反了", "kaiShi", "2099-01-02 09:00:00", "jieShu",
				"2099-01-01 11:00:00", "jiaGe", "10", "cdIds", "1", "huoDongRenShu", "5", "huoDongJieShao", "x")
				.contains("结算时间不能小于开始时间"));
		// A place given by its number instead of its id is refused.
		assertTrue(post("/hd/add", "mingCheng", "按名", "kaiShi", "2099-01-02 09:00:00", "jieShu",
				"2099-01-02 11:00:00", "jiaGe", "10", "cdIds", "1,B01", "huoDongRenShu", "5", "huoDongJieShao", "x")
				.contains("请选择场地！"));

		String uid = String.valueOf(server.accounts.byPhone(A).id);
		post("/sms/send", "msgType", "2", "phoneNumber", A, "m", "38");
		// The capacity is 3, so asking for 4 is refused with 3 left; the same issued code is then
		// accepted for 3.
		assertTrue(post("/hd/bm", "uid", uid, "hdId", "2", "renShu", "4", "code", server.accounts.smsCode(A))
				.contains("名额不足，仅剩3人"));
		// 15 × 3 × 8.5折 = 38.25, taken as 38
		assertTrue(post("/hd/bm", "uid", uid, "hdId", "2", "renShu", "3", "code", server.accounts.smsCode(A))
				.contains("\"msg\":\"OK\""));
		// 100 − 38 = 62.
		assertEquals(62, server.module(Members.class).member(Accounts.VENUE_ID, A).balance, 1e-9);
		// The event is now full, so any further sign-up reports 0 left.
		assertTrue(post("/hd/bm", "uid", uid, "hdId", "2", "renShu", "1", "code", "123456").contains("名额不足，仅剩0人"));
	}

	@Test
	public void startPickedAfterTheEndIsRefused() {
		ExerciseActivity act = openModule(setUp(), 6, ExerciseActivity.class);
		act.findViewById(R.id.LinearLayout_menuAdd).performClick();
		popup("添加");
		View form = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		pickDay(form.findViewById(R.id.exercise_endTime), day(1), true);
		// Picking a start after an end that is already set is refused, and the start field stays
		// empty.
		pickDay(form.findViewById(R.id.exercise_startTime), day(2), true);
		assertEquals("结算时间不能小于开始时间", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(form, R.id.exercise_etxtdatetime1));
	}

	@Test
	public void placesAllUntickedLeaveNone() {
		ExerciseActivity act = openModule(setUp(), 6, ExerciseActivity.class);
		View form = openForm(act, "网球赛", 1, 2);
		togglePlaces(act, form, "A01");
		// The second visit unticks A01, so no place is left and saving is refused at once.
		togglePlaces(act, form, "A01");
		assertEquals("", text(form, R.id.exercise_txttype));
		save(form, 4);
		assertEquals("请输入场地类型！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void historyPageLostOnTheNetworkIsAskedAgain() throws Exception {
		ManagerActivity grid = setUp();
		// Twelve past events fill more than one history page; the first page shows 10.
		for (int i = 0; i < 12; i++) {
			post("/hd/add", "mingCheng", "赛" + i, "kaiShi", "2000-01-01 09:00:00", "jieShu", "2000-01-01 11:00:00",
					"jiaGe", "10", "cdIds", "1", "huoDongRenShu", "5", "huoDongJieShao", "x");
		}
		ExerciseActivity act = openModule(grid, 6, ExerciseActivity.class);
		act.findViewById(R.id.LinearLayout_menuAdd).performClick();
		popup("历史");
		ExerciseHistoryActivity his = next(act, ExerciseHistoryActivity.class);
		ListView list = his.findViewById(R.id.listview_exercisehistory);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
		// With the server stopped, the next page fails with the network toast; after a restart the
		// same tap loads it again.
		server.stop();
		his.findViewById(R.id.exercisehistory_pageup).performClick();
		waitForToast(MyApp.getInstance().getNeterrorTip());
		server.start();
		his.findViewById(R.id.exercisehistory_pageup).performClick();
		// A count of 12 shows that the second page is added to the first rather than replacing it.
		waitFor(() -> list.getAdapter().getCount() == 12);
	}

	/** Adds an event at 30 a head and opens its 报名 dialog in 活动报名. */
	private static View signUp(ManagerActivity grid) {
		post("/hd/add", "mingCheng", "羽毛球赛", "kaiShi", "2099-01-01 09:00:00", "jieShu", "2099-01-01 11:00:00",
				"jiaGe", "30", "cdIds", "1", "huoDongRenShu", "5", "huoDongJieShao", "x");
		ExerciseSignupActivity act = openModule(grid, 2, ExerciseSignupActivity.class);
		waitFor(() -> rows(act, R.id.listview_exercisesignup2).size() == 1);
		slide(act.findViewById(R.id.listview_exercisesignup2), 0, "报名");
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	private static void type(View d, int id, String s) {
		((EditText) d.findViewById(id)).setText(s);
		// Typing can start a member lookup, so this waits for the replies before the test goes on.
		waitForReplies();
	}

	@Test
	public void otherPhoneDropsTheMemberBefore() {
		ManagerActivity grid = setUp();
		member();
		server.accounts.addUser(MemberTest.B, "pw1234");
		View d = signUp(grid);
		type(d, R.id.exercisesignup_txtPeople, "1");
		type(d, R.id.exercisesignup_etxtmember, A);
		d.findViewById(R.id.exercisesignup_validate).performClick();
		waitFor(() -> server.accounts.smsCode(A) != null);
		// Switching the phone to B clears A's balance; A's code submitted under B is refused, and
		// A is not charged.
		type(d, R.id.exercisesignup_etxtmember, MemberTest.B);
		assertEquals("", text(d, R.id.exercisesignup_etxtMoney));
		type(d, R.id.exercisesignup_etxtvalidatetxt, server.accounts.smsCode(A));
		d.findViewById(R.id.btnOk_dlg).performClick();
		waitForToast("该用户不是会员");
		assertEquals(100, server.module(Members.class).member(Accounts.VENUE_ID, A).balance, 1e-9);
	}

	@Test
	public void codeForANonMemberIsNotAsked() {
		ManagerActivity grid = setUp();
		server.accounts.addUser(MemberTest.B, "pw1234");
		View d = signUp(grid);
		type(d, R.id.exercisesignup_etxtmember, MemberTest.B);
		type(d, R.id.exercisesignup_txtPeople, "1");
		// B has no membership, so the request is refused on the screen and no code is sent.
		d.findViewById(R.id.exercisesignup_validate).performClick();
		assertEquals("未查到会员信息！", ShadowToast.getTextOfLatestToast());
		assertEquals(null, server.accounts.smsCode(MemberTest.B));
	}

	@Test
	public void zeroBalanceIsAskedToRecharge() {
		ManagerActivity grid = setUp();
		member();
		int b = server.accounts.addUser(MemberTest.B, "pw1234").id;
		post("/vip/addOrUpdate", "uid", String.valueOf(b), "vipLevel", "1");
		View d = signUp(grid);
		type(d, R.id.exercisesignup_etxtmember, MemberTest.B);
		type(d, R.id.exercisesignup_txtPeople, "1");
		d.findViewById(R.id.exercisesignup_validate).performClick();
		// B is on the discount level with a balance of 0, so asking for a code opens the recharge
		// question instead.
		assertEquals("余额不足！请至少充值25.0元,是否充值",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void countTypedFirstTakesTheDiscount() {
		ManagerActivity grid = setUp();
		member();
		View d = signUp(grid);
		// The count is typed before the member, yet the total still applies the 8.5折 once the
		// member is found: 30 × 2 × 0.85 = 51.0.
		type(d, R.id.exercisesignup_txtPeople, "2");
		type(d, R.id.exercisesignup_etxtmember, A);
		assertEquals("51.0", text(d, R.id.exercisesignup_etxttotal));
	}
}
