/*
 * Drives the member screen for a logged-in owner against the stub server. setUp posts two levels
 * and registers two phone users, and addMembers turns them into members through the add dialog.
 * The tests then change levels, recharge balances and open the level and tier pickers. Rows are
 * read straight from the adapter, so every member counts, not only those on screen. Robolectric
 * does not deliver results from started activities, so each test hands the result intent back to
 * its caller. Some tests post directly to the stub server to set up state or check rules without
 * the screen.
 */
package com.melvino.gmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubserver.Accounts;
import stubserver.Members;
import stubserver.StubServer;

/**
 * Members (会员管理): add with a level, change the level, recharge by tier or amount, the list
 * opened for one phone, and the level picker; driven from the login.
 */
public class MemberTest extends ScreenTest {
	/**
	 * Two registered phones: addMembers gives A the level 银卡 and B the level 金卡.
	 */
	static final String A = "13911110001";
	static final String B = "13911110002";

	/** Logs in, adds levels 金卡 8.5 (id 1) and 银卡 9.5 (id 2) and registers A and B. */
	static ManagerActivity setUp(ScreenTest t) {
		ManagerActivity grid = login(OWNER, OWNER_PWD);
		post("/viplevel/add", "name", "金卡", "zheKou", "8.5");
		post("/viplevel/add", "name", "银卡", "zheKou", "9.5");
		// setUp is static, so the server is reached through the passed test. Here A and B become
		// users, not yet members.
		t.server.accounts.addUser(A, "pw1234");
		t.server.accounts.addUser(B, "pw1234");
		return grid;
	}

	/** The list rows as "phone|balance|level id|level name". */
	static List<String> rows(LeaguerActivity act) {
		ListView list = act.findViewById(R.id.list_view_leaguer);
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		// Each row is built by getView on a fresh view rather than read from the laid-out list.
		// Off-screen rows are therefore included, and a missing adapter gives an empty list.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			rows.add(text(row, R.id.txtdata1_leaguer) + "|" + text(row, R.id.txtdata2_leaguer) + "|"
					+ text(row, R.id.txtdata3_leaguer) + "|" + text(row, R.id.txtdata4_leaguer));
		}
		return rows;
	}

	/** Types the phone into the open member dialog, waits for its user and picks the level. */
	static void fillMember(String phone, int level) {
		Dialog dlg = ShadowDialog.getLatestDialog();
		EditText tel = dlg.findViewById(R.id.leaguer_txttel);
		Spinner spinner = dlg.findViewById(R.id.spinner_leagueradd);
		// The spinner lists the two levels. Position 0 is 金卡 (id 1) and position 1 is 银卡 (id 2),
		// as the rows in addMembersWithLevels show.
		waitFor(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == 2);
		tel.setText(phone);
		// Typing a phone starts a lookup whose result lands in the field's tag. Waiting for a
		// non-empty tag keeps 确定 from being tapped before the user is known.
		waitFor(() -> tel.getTag() != null && !tel.getTag().toString().isEmpty());
		pick(dlg.findViewById(R.id.exercise_layclassadd), level);
		dlg.findViewById(R.id.btnOk_dlg).performClick();
	}

	static LeaguerActivity addMembers(ManagerActivity grid) {
		LeaguerActivity act = openModule(grid, 3, LeaguerActivity.class);
		act.findViewById(R.id.LinearLayout_menuAdd).performClick();
		// A takes position 1. The toast and one-row waits make B's add start only after A is
		// saved.
		fillMember(A, 1);
		waitForToast("保存成功！");
		waitFor(() -> rows(act).size() == 1);
		act.findViewById(R.id.LinearLayout_menuAdd).performClick();
		fillMember(B, 0);
		waitFor(() -> rows(act).size() == 2);
		return act;
	}

	@Test
	public void addMembersWithLevels() {
		LeaguerActivity act = addMembers(setUp(this));
		// A has level id 2 (银卡) and B has level id 1 (金卡), both with balance 0.
		assertEquals(Arrays.asList(A + "|0|2|银卡", B + "|0|1|金卡"), rows(act));

		act.findViewById(R.id.LinearLayout_menuAdd).performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		dlg.findViewById(R.id.btnOk_dlg).performClick();
		assertEquals("请输入手机号！", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		((EditText) dlg.findViewById(R.id.leaguer_txttel)).setText("13911119999");
		// An unknown phone raises a 是否注册 alert instead of filling the tag. Waiting for an alert
		// other than the open dialog catches it.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dlg);
		assertEquals("是否注册", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		RegActivity reg = next(act, RegActivity.class);
		assertEquals("13911119999", text(reg, R.id.regtelphone));
		reg.findViewById(R.id.btnReg).performClick();
		ConfirmphoneaAtivity confirm = next(reg, ConfirmphoneaAtivity.class);
		// The SMS code is read from the stub server once issued and typed into the confirm screen.
		waitFor(() -> server.accounts.smsCode("13911119999") != null);
		((EditText) confirm.findViewById(R.id.uconfirmNo)).setText(server.accounts.smsCode("13911119999"));
		confirm.findViewById(R.id.submit).performClick();
		waitForToast("注册成功!");
		// Results go back by hand, from confirm to reg and from reg to the member screen. That
		// return fills the tag in the add dialog, which is still open.
		shadowOf(reg).receiveResult(confirm.getIntent(), 0, shadowOf(confirm).getResultIntent());
		shadowOf(act).receiveResult(reg.getIntent(), 0, shadowOf(reg).getResultIntent());
		View tel = dlg.findViewById(R.id.leaguer_txttel);
		waitFor(() -> tel.getTag() != null);
		pick(dlg.findViewById(R.id.exercise_layclassadd), 1);
		dlg.findViewById(R.id.btnOk_dlg).performClick();
		waitForToast("保存成功！");
		waitFor(() -> rows(act).contains("13911119999|0|2|银卡"));
		// B's 金卡, entered as 8.5, is stored as discount 0.85.
		assertEquals(0.85, server.module(Members.class).member(Accounts.VENUE_ID, B).discount, 1e-9);
	}

	@Test
	public void changeLevel() {
		LeaguerActivity act = addMembers(setUp(this));
		// Row 0 is A. The edit dialog opens with A's phone and its current level name, 银卡.
		slide(act.findViewById(R.id.list_view_leaguer), 0, "编辑");
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertEquals(A, ((EditText) dlg.findViewById(R.id.leaguer_txttel)).getText().toString());
		assertEquals("银卡", ((EditText) dlg.findViewById(R.id.leaguer_txtmerberclass)).getText().toString());
		fillMember(A, 0);
		// Position 0 moves A to 金卡 (id 1), so its stored discount becomes 0.85.
		waitFor(() -> rows(act).contains(A + "|0|1|金卡"));
		assertEquals(0.85, server.module(Members.class).member(Accounts.VENUE_ID, A).discount, 1e-9);
	}

	/** Opens the tier picker from the recharge dialog and hands its result back. */
	static void pickTier(LeaguerActivity act, java.util.function.Consumer<LeaguerType2Activity> choose) {
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.exercise_laydangci));
		LeaguerType2Activity picker = next(act, LeaguerType2Activity.class);
		// Exactly two boxes are expected. With the single tier posted in
		// rechargeByTierAndByAmount, index 0 is that tier and index 1 is the box used with the
		// tvZidingyi amount.
		waitFor(() -> picker.listChk.size() == 2);
		choose.accept(picker);
		// A choice must finish the picker; its result intent is then delivered to the member
		// screen by hand.
		assertTrue(picker.isFinishing());
		shadowOf(act).receiveResult(picker.getIntent(), 0, shadowOf(picker).getResultIntent());
	}

	@Test
	public void rechargeByTierAndByAmount() {
		ManagerActivity grid = setUp(this);
		post("/czdc/add", "mingCheng", "充500送50", "chong", "500", "song", "50");
		LeaguerActivity act = addMembers(grid);
		ListView list = act.findViewById(R.id.list_view_leaguer);

		// Row 1 is B, starting at balance 0.
		slide(list, 1, "充值");
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertEquals("0", text(dlg.getWindow().getDecorView(), R.id.leaguer_txtleftmoney));
		pickTier(act, p -> p.listChk.get(0).performClick());
		// The label adds charge and bonus, so 500 + 50 shows as 共550元, and B's balance becomes
		// 550.
		assertEquals("充500送50(共550元)", text(dlg.getWindow().getDecorView(), R.id.leaguer_txtdangci));
		dlg.findViewById(R.id.btnOk_dlg).performClick();
		waitForToast("充值成功！");
		waitFor(() -> rows(act).contains(B + "|550|1|金卡"));

		slide(list, 1, "充值");
		Dialog dlg2 = ShadowDialog.getLatestDialog();
		pickTier(act, p -> {
			// A custom 200 on top of 550 gives the 750 checked in both the list and the server.
			p.tvZidingyi.setText("200");
			p.listChk.get(1).performClick();
		});
		dlg2.findViewById(R.id.btnOk_dlg).performClick();
		waitFor(() -> rows(act).contains(B + "|750|1|金卡"));
		assertEquals(750, server.module(Members.class).member(Accounts.VENUE_ID, B).balance, 1e-9);
	}

	@Test
	public void openedForOnePhoneShowsItFirstAndHighlighted() {
		setUp(this);
		// Both members are created by posting to the server, A at level 1 and B at level 2,
		// without using the dialog.
		post("/vip/addOrUpdate", "uid", String.valueOf(server.accounts.byPhone(A).id), "vipLevel", "1");
		post("/vip/addOrUpdate", "uid", String.valueOf(server.accounts.byPhone(B).id), "vipLevel", "2");
		Intent intent = new Intent(MyApp.getInstance(), LeaguerActivity.class);
		// The "tel" extra names B. The list still shows both members, but puts B first.
		intent.putStringArrayListExtra("tel", new ArrayList<String>(Arrays.asList(B)));
		LeaguerActivity act = Robolectric.buildActivity(LeaguerActivity.class, intent).setup().get();
		waitFor(() -> rows(act).size() == 2);
		assertEquals(B + "|0|2|银卡", rows(act).get(0));
		ListView list = act.findViewById(R.id.list_view_leaguer);
		// Measuring, laying out and dispatching a draw runs the screen's draw listener. It colours
		// the first row with listviewSelect and leaves the second row a different colour.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		list.getViewTreeObserver().dispatchOnDraw();
		int selected = act.getResources().getColor(R.color.listviewSelect);
		assertEquals(selected, ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
		assertTrue(selected != ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
		// the draw listener is not removed while the draw runs, which the platform refuses
		assertTrue(ShadowLog.getLogsForTag("ViewTreeObserver").isEmpty());
	}

	@Test
	public void levelPickerReturnsNameAndId() {
		setUp(this);
		Intent intent = new Intent(MyApp.getInstance(), LeaguerTypeActivity.class);
		// The extra carries the current level as [name, id], so 金卡's box starts checked.
		intent.putStringArrayListExtra("leaguerType", new ArrayList<String>(Arrays.asList("金卡", "1")));
		LeaguerTypeActivity picker = Robolectric.buildActivity(LeaguerTypeActivity.class, intent).setup().get();
		waitFor(() -> picker.listChk.size() == 2);
		assertTrue(picker.listChk.get(0).isChecked());
		CheckBox silver = picker.listChk.get(1);
		silver.performClick();
		assertTrue(picker.isFinishing());
		// A tap finishes the picker at once, returning "name,id" as the result intent's action.
		assertEquals("银卡,2", shadowOf(picker).getResultIntent().getAction());
	}

	@Test
	public void unknownPhoneIsNullAndRechargeRules() {
		setUp(this);
		int a = server.accounts.byPhone(A).id;
		// A is a registered user but not yet a member, so the query answers with a single null in
		// data.
		assertEquals("{\"code\":1,\"msg\":\"OK\",\"data\":[null]}", post("/vip/queryByPhone", "phoneNumber", A));
		// Level 0 counts as no level chosen and is refused.
		assertTrue(post("/vip/addOrUpdate", "uid", String.valueOf(a), "vipLevel", "0").contains("请选择会员等级！"));
		post("/vip/addOrUpdate", "uid", String.valueOf(a), "vipLevel", "1");
		post("/czdc/add", "mingCheng", "充100送20", "chong", "100", "song", "20");
		// a tier credits its amount and its bonus, a custom amount just itself
		assertTrue(post("/vip/cz", "uid", String.valueOf(a), "czdcId", "3").contains("\"msg\":\"充值成功\""));
		assertTrue(post("/vip/cz2", "uid", String.valueOf(a), "money", "30").contains("\"msg\":\"充值成功\""));
		assertTrue(post("/vip/cz2", "uid", String.valueOf(a), "money", "-5").contains("请输入正确的金额！"));
		assertTrue(post("/vip/cz", "uid", String.valueOf(a), "czdcId", "99").contains("充值档次不存在"));
		// czdcId 3 is the tier just posted: 100 + 20 = 120, plus the custom 30, gives 150. The
		// refused -5 and the unknown tier 99 add nothing.
		assertEquals(150, server.module(Members.class).member(Accounts.VENUE_ID, A).balance, 1e-9);
		// The query reports the balance as a string, the level id with its name, and the 8.5
		// discount as 0.85.
		assertTrue(post("/vip/queryByPhone", "phoneNumber", A).contains("\"balance\":\"150\",\"vipLevel\":1,\"dengjiming\":\"金卡\",\"zhekou\":0.85"));
	}

	@Test
	public void tierPickerLeftAfterItsQueryFailed() {
		ManagerActivity grid = setUp(this);
		post("/vip/addOrUpdate", "uid", String.valueOf(server.accounts.byPhone(A).id), "vipLevel", "1");
		LeaguerActivity act = openModule(grid, 3, LeaguerActivity.class);
		waitFor(() -> rows(act).size() == 1);
		// From here every tier query answers code 0 with a message. The picker must show it as a
		// toast and still close through its back button.
		server.on("/czdc/query", req -> StubServer.reply(0, "档次查询失败"));
		slide(act.findViewById(R.id.list_view_leaguer), 0, "充值");
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.exercise_laydangci));
		LeaguerType2Activity picker = next(act, LeaguerType2Activity.class);
		waitForToast("档次查询失败");
		picker.findViewById(R.id.LinearLayoutback_topbar).performClick();
		assertTrue(picker.isFinishing());
	}

	@Test
	public void addWithAShortPhoneIsRefused() {
		LeaguerActivity act = openModule(setUp(this), 3, LeaguerActivity.class);
		act.findViewById(R.id.LinearLayout_menuAdd).performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		Spinner spinner = dlg.findViewById(R.id.spinner_leagueradd);
		waitFor(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == 2);
		((EditText) dlg.findViewById(R.id.leaguer_txttel)).setText("1391111");
		pick(dlg.findViewById(R.id.exercise_layclassadd), 0);
		dlg.findViewById(R.id.btnOk_dlg).performClick();
		// A seven-digit phone finds no user, so the save is refused with this toast and the dialog
		// stays open.
		waitForToast("用户不存在，请先注册");
		assertTrue(dlg.isShowing());
	}
}
