/*
 * Drives the member-level screen and the payment-tier screen from the owner's login against the
 * stub server. The tests add, edit and delete rows, then check both the visible list and what the
 * server module stores. The helpers share one pattern: open a form dialog from the top bar or from
 * a row's slide button, fill its EditTexts in form order, tap 确定, then poll until the list or
 * toast settles. The last two tests build MySlideAdapter and MyDialog directly on a bare Activity.
 * They pin the rules the screens depend on: one-based button ordinals, row ids kept in view tags,
 * and a callback on OK only.
 */
package com.melvino.gmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvino.gmf.MyUI.MyDialog;
import com.melvino.gmf.MyUI.MySlideAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Accounts;
import stubserver.Levels;

/**
 * Member levels and payment tiers through their swipe lists and form dialogs, and the
 * rules of MySlideAdapter and MyDialog they rest on.
 */
public class LevelsTest extends ScreenTest {

	/** Taps the top bar's add area and fills the form dialog it opens, then taps 确定. */
	private static Dialog addWith(Activity screen, int[] ids, String... values) {
		screen.findViewById(R.id.LinearLayout_menuAdd).performClick();
		return fill(ids, values);
	}

	/**
	 * Works on the most recent dialog, which must already be showing. Values are paired with ids
	 * by position, so values needs at least ids.length entries or the loop throws. The dialog is
	 * returned so callers can check whether 确定 closed it.
	 */
	private static Dialog fill(int[] ids, String... values) {
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(dlg.isShowing());
		for (int i = 0; i < ids.length; i++) {
			((EditText) dlg.findViewById(ids[i])).setText(values[i]);
		}
		// Toasts are cleared first so that a later getTextOfLatestToast can only report a toast
		// raised by this 确定 click, or null if it raised none.
		ShadowToast.reset();
		dlg.findViewById(R.id.btnOk_dlg).performClick();
		return dlg;
	}

	/** Waits until the list shows these rows, each row's columns joined by "|". */
	private static void assertRows(ListView list, List<String> expected, int... ids) {
		// waitFor polls the predicate. When it times out, its AssertionError is replaced by an
		// assertEquals on a fresh read, so the failure shows the expected and actual lists side by
		// side.
		try {
			waitFor(() -> expected.equals(rows(list, ids)));
		} catch (AssertionError timedOut) {
			assertEquals(expected, rows(list, ids));
		}
	}

	private static List<String> rows(ListView list, int... ids) {
		List<String> out = new ArrayList<String>();
		// With no adapter yet there is nothing to lay out, so an empty list is returned and a
		// waiting caller simply keeps polling.
		if (list.getAdapter() == null) {
			return out;
		}
		// A ListView only creates child views during layout, so it is measured and laid out at a
		// fixed 720 by 1600 size. Only rows that fit that height are reported.
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 1600);
		for (int r = 0; r < list.getChildCount(); r++) {
			StringBuilder b = new StringBuilder();
			for (int id : ids) {
				// The separator depends on what is already written. Columns "金卡" and "8.5" give
				// "金卡|8.5", but an empty first column would leave no leading "|".
				b.append(b.length() > 0 ? "|" : "").append(
						((TextView) list.getChildAt(r).findViewById(id)).getText());
			}
			out.add(b.toString());
		}
		return out;
	}

	/**
	 * Answers the latest confirm alert with its positive or negative button and waits until it is
	 * gone, so the next step sees the list after the choice.
	 */
	private static void confirm(boolean ok) {
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		dlg.getButton(ok ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> !dlg.isShowing());
	}

	/**
	 * Field ids in the order fill pairs them with values: level name then discount; tier name,
	 * then the two amounts shown in the second and third list columns.
	 */
	private static final int[] LEVEL_FORM = { R.id.member_txtname, R.id.member_txtmoney };
	private static final int[] TIER_FORM = { R.id.payment_txtname, R.id.payment_txtmoney, R.id.payment_txtsetmoney };

	@Test
	public void memberLevelsAddEditDelete() {
		MemberClassActivity screen = openModule(login(OWNER, OWNER_PWD), 7, MemberClassActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.list_view_memberclass2);
		Levels levels = server.module(Levels.class);

		// The discount is typed and listed as 8.5, while the server stores it as 0.85, as checked
		// a few lines below.
		Dialog dlg = addWith(screen, LEVEL_FORM, "金卡", "8.5");
		waitForToast("保存成功！");
		assertFalse(dlg.isShowing());
		addWith(screen, LEVEL_FORM, "银卡", "5.7");
		assertRows(list, Arrays.asList("金卡|8.5", "银卡|5.7"), R.id.txtdata1_member, R.id.txtdata2_member);
		// Index 0 is taken to be 金卡, which relies on the server listing levels in the order they
		// were added.
		int goldId = (Integer) levels.levels(Accounts.VENUE_ID).get(0).get("id");
		assertEquals(0.85, (Double) levels.level(Accounts.VENUE_ID, goldId).get("zheKou"), 1e-9);

		// The edit dialog opens prefilled from row 1 (银卡's 5.7); fill then overwrites both fields
		// before saving.
		slide(list, 1, "编辑");
		Dialog edit = ShadowDialog.getLatestDialog();
		assertEquals("5.7", ((EditText) edit.findViewById(R.id.member_txtmoney)).getText().toString());
		fill(LEVEL_FORM, "铂金卡", "9");
		waitForToast("保存成功！");
		// The "9" typed for 铂金卡 comes back in the list as "9.0".
		assertRows(list, Arrays.asList("金卡|8.5", "铂金卡|9.0"), R.id.txtdata1_member, R.id.txtdata2_member);

		slide(list, 0, "删除");
		// Cancelling the delete leaves both levels on the server. Only the confirmed delete below
		// removes 金卡, after which its id looks up to null.
		confirm(false);
		assertEquals(2, levels.levels(Accounts.VENUE_ID).size());
		slide(list, 0, "删除");
		confirm(true);
		assertRows(list, Arrays.asList("铂金卡|9.0"), R.id.txtdata1_member, R.id.txtdata2_member);
		assertEquals(null, levels.level(Accounts.VENUE_ID, goldId));

		// An empty name is refused at once: the toast is read without waiting, and the dialog
		// stays open.
		Dialog empty = addWith(screen, LEVEL_FORM, "", "8");
		assertEquals("请输入会员等级！", ShadowToast.getTextOfLatestToast());
		assertTrue(empty.isShowing());
	}

	@Test
	public void discountWithASecondPointIsRefused() {
		MemberClassActivity screen = openModule(login(OWNER, OWNER_PWD), 7, MemberClassActivity.class);
		// A second decimal point is refused the same way, with an immediate toast and the dialog
		// left open for correction.
		Dialog dlg = addWith(screen, LEVEL_FORM, "金卡", "8.5.5");
		assertEquals("请输入正确的折扣数！", ShadowToast.getTextOfLatestToast());
		assertTrue(dlg.isShowing());
	}

	@Test
	public void paymentTiersAddEditDelete() {
		PaymentActivity screen = openModule(login(OWNER, OWNER_PWD), 9, PaymentActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.list_view_payment2);
		Levels levels = server.module(Levels.class);
		int[] cols = { R.id.txtdata1_payment, R.id.txtdata2_payment, R.id.txtdata3_payment };

		addWith(screen, TIER_FORM, "五百档", "500", "50");
		waitForToast("保存成功！");
		addWith(screen, TIER_FORM, "千元档", "1000", "150");
		assertRows(list, Arrays.asList("五百档|500|50", "千元档|1000|150"), cols);

		slide(list, 0, "编辑");
		// Only the third field changes, from 50 to 80. The server's "song" value for that tier
		// must then read 80.
		fill(TIER_FORM, "五百档", "500", "80");
		waitForToast("保存成功！");
		assertRows(list, Arrays.asList("五百档|500|80", "千元档|1000|150"), cols);
		assertEquals(80, levels.tier(Accounts.VENUE_ID, firstTierId(list)).get("song"));

		// Deleting row 1 removes 千元档 and leaves only the edited 五百档. Unlike the level screen, this
		// delete raises its own success toast.
		slide(list, 1, "删除");
		confirm(true);
		waitForToast("删除成功！");
		assertRows(list, Arrays.asList("五百档|500|80"), cols);

		// An empty charge amount is refused immediately, like an empty level name.
		Dialog empty = addWith(screen, TIER_FORM, "两千档", "", "300");
		assertEquals("请输入充值金额！", ShadowToast.getTextOfLatestToast());
		assertTrue(empty.isShowing());
	}

	/**
	 * The first column's view carries the row id as its tag, as
	 * slideMenuReportsOneBasedOrdinalAndRowId shows, so the first visible row's tag parses to its
	 * tier id.
	 */
	private static int firstTierId(ListView list) {
		return Integer.parseInt(list.getChildAt(0).findViewById(R.id.txtdata1_payment).getTag().toString());
	}

	@Test
	public void serverRefusesFractionalTierAmountAndDialogStaysOpen() {
		PaymentActivity screen = openModule(login(OWNER, OWNER_PWD), 9, PaymentActivity.class);
		// "99.5" passes the form, so its refusal arrives later as a toast that must be awaited.
		// Afterwards no tier with id 1 exists and the dialog is still open.
		Dialog dlg = addWith(screen, TIER_FORM, "零头档", "99.5", "0");
		waitForToast("充值金额须为不小于0的整数！");
		assertTrue(dlg.isShowing());
		assertEquals(null, server.module(Levels.class).tier(Accounts.VENUE_ID, 1));
	}

	@Test
	public void slideMenuReportsOneBasedOrdinalAndRowId() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		for (String id : new String[] { "7", "9" }) {
			Map<String, String> m = new HashMap<String, String>();
			m.put("id", id);
			m.put("name", "n" + id);
			m.put("money", "m" + id);
			data.add(m);
		}
		// Two columns, three slide buttons, and "id" as the key whose value is written into the
		// tags.
		MySlideAdapter adapter = new MySlideAdapter(activity, data, R.layout.activity_paymentitem,
				new String[] { "name", "money" }, new int[] { R.id.txtdata1_payment, R.id.txtdata2_payment },
				new String[] { "详细", "编辑", "删除" }, "id");
		final int[] ordinal = new int[1];
		final View[] clicked = new View[1];
		adapter.setOnBtnClick((ordernum, v) -> {
			ordinal[0] = ordernum;
			clicked[0] = v;
		});
		// Position 1 is the row whose id is "9".
		View row = adapter.getView(1, null, new ListView(activity));
		// The row's tag is a single array of views: the two column TextViews first, then the three
		// buttons. That gives 2 + 3 entries, with 删除 at index 4.
		View[] holders = (View[]) row.getTag();
		assertEquals(2 + 3, holders.length);
		assertEquals("删除", ((TextView) holders[4]).getText().toString());
		// holders[3] is the second button, 编辑, and the listener receives 2, so ordinals count
		// buttons from 1.
		holders[3].performClick();
		assertEquals(2, ordinal[0]);
		// The view passed to the listener carries the same holder array as its tag, which is how a
		// handler gets from a button back to its row.
		assertSame(holders, clicked[0].getTag());
		assertEquals("n9", ((TextView) holders[0]).getText().toString());
		// Both column views carry the row's "id" value, not its position, as their tag.
		assertEquals("9", holders[0].getTag().toString());
		assertEquals("9", holders[1].getTag().toString());
	}

	@Test
	public void confirmDialogCallsBackOnOkOnly() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<Boolean> calls = new ArrayList<Boolean>();
		// The three-argument form sets the message and both button labels. Cancel closes the
		// dialog without calling back.
		new MyDialog(activity, "是否撤销", "撤销", "不撤销").setOnClickBtn(calls::add);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("不撤销", dlg.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		confirm(false);
		assertTrue(calls.isEmpty());
		assertFalse(dlg.isShowing());
		// The one-argument form also calls back on OK, exactly once and with true.
		new MyDialog(activity).setOnClickBtn(calls::add);
		confirm(true);
		assertEquals(Arrays.asList(Boolean.TRUE), calls);
	}
}
