/*
 * Drives the expenses screen, an IncomeActivity, under Robolectric against a StubServer whose
 * Expenses module holds the rows. Tests either seed rows on the server before opening the screen
 * or enter them through the add dialog, then compare what the ListView shows with what the server
 * stored. pickDay, pickCategory and add do by hand what a person does in the date dialog, the
 * category picker and the add dialog. rows lays the list out on a fixed frame so its row views
 * exist, and assertRows waits for them. The inherited server field is shared by every helper, and
 * addCategory replaces it.
 */
package com.melvino.gmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Accounts;
import stubserver.Expenses;
import stubserver.StubServer;

/**
 * Expenses (营业支出) added and edited with a category and a date, deleted, narrowed by
 * the date range and paged, against the stand-in's /zc/* and /zclb/query.
 */
public class ExpensesTest extends ScreenTest {
	/**
	 * Computed once when the class loads, so every seeded date and every day() label counts back
	 * from the same reference day.
	 */
	private static final LocalDate TODAY = LocalDate.now();

	private static String day(LocalDate d) {
		// Month and day are zero-padded to two digits, matching the text the rows and the date
		// fields show.
		return d.format(DateTimeFormatter.ofPattern("yyyy年MM月dd日"));
	}

	private static IncomeActivity open() {
		// Each call logs in anew, so every test reaches the screen from a fresh login.
		return openModule(login(OWNER, OWNER_PWD), 4, IncomeActivity.class);
	}

	/** Taps the date row and sets this day in the day picker it opens. */
	private static void pickDay(View row, LocalDate d) {
		// as a person does, the list has answered before the next pick
		waitForReplies();
		tap(row);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		DatePicker picker = find(dlg.getWindow().getDecorView(), DatePicker.class);
		// DatePicker months run from zero, so the one-based month is lowered by one: month 3 is
		// passed as 2.
		picker.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Only once the dialog has closed does the second waitForReplies let the query started by
		// the new date answer before the caller reads the list.
		waitFor(() -> !dlg.isShowing());
		waitForReplies();
	}

	/**
	 * Depth-first search in child order that counts the view itself and returns the first match,
	 * or null when the tree holds none.
	 */
	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** In the open expense dialog: picks the category in IncomeTypeActivity and hands its reply back. */
	private static void pickCategory(IncomeActivity screen, Dialog dlg, String name) {
		tap(dlg.findViewById(R.id.income_laytype));
		// peek leaves the request queued so that next() can still reach the started picker, and
		// its intent is kept as the key for handing the reply back.
		Intent request = shadowOf(screen).peekNextStartedActivityForResult().intent;
		IncomeTypeActivity picker = next(screen, IncomeTypeActivity.class);
		LinearLayout root = (LinearLayout) picker.findViewById(R.id.incometype_root);
		// Ticking only starts once the picker's root holds its eight children, that is, once the
		// categories have arrived.
		waitFor(() -> root.getChildCount() == 8);
		for (CheckBox box : picker.listChk) {
			// Tags begin with the category name followed by a comma, so "水电," can never match the
			// tag of "水电费".
			if (box.getTag().toString().startsWith(name + ",")) {
				box.performClick();
			}
		}
		// A single tick is enough for the picker to finish itself.
		assertTrue(picker.isFinishing());
		// Delivers the picker's result code and intent to the screen, as the platform would, so
		// the open dialog takes the category.
		shadowOf(screen).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** Adds an expense through the top bar's add dialog; returns the dialog. */
	private static Dialog add(IncomeActivity screen, String category, String jine, LocalDate d, String other) {
		screen.findViewById(R.id.LinearLayout_menuAdd).performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		// With a null category no picker is opened and the dialog keeps its default category.
		if (category != null) {
			pickCategory(screen, dlg, category);
		}
		((EditText) dlg.findViewById(R.id.income_etxtjine)).setText(jine);
		pickDay(dlg.findViewById(R.id.income_laydate), d);
		((EditText) dlg.findViewById(R.id.income_etxtother)).setText(other);
		// Clears earlier toasts, so a caller reading the latest toast sees only what this save
		// showed.
		ShadowToast.reset();
		dlg.findViewById(R.id.btnOk_dlg).performClick();
		return dlg;
	}

	/** Waits until the list shows these rows, "category|amount|date" each. */
	private static void assertRows(ListView list, List<String> expected) {
		try {
			waitFor(() -> expected.equals(rows(list)));
		} catch (AssertionError timedOut) {
			assertEquals(expected, rows(list));
		}
	}

	private static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		// No adapter yet means the first query has not answered, which reads as an empty list.
		if (list.getAdapter() == null) {
			return out;
		}
		// A ListView creates row views only during layout, and only for rows inside the frame, so
		// rows lower than 2000 pixels are never read.
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 2000);
		for (int r = 0; r < list.getChildCount(); r++) {
			View row = list.getChildAt(r);
			out.add(((TextView) row.findViewById(R.id.txtdata1_income)).getText() + "|"
					+ ((TextView) row.findViewById(R.id.txtdata2_income)).getText() + "|"
					+ ((TextView) row.findViewById(R.id.txtdata3_income)).getText());
		}
		return out;
	}
	@Test
	public void addEditAndDeleteExpenses() {
		IncomeActivity screen = open();
		ListView list = (ListView) screen.findViewById(R.id.list_view_income2);
		Expenses expenses = server.module(Expenses.class);
		LocalDate d1 = TODAY.minusDays(2);
		LocalDate d2 = TODAY.minusDays(1);

		Dialog first = add(screen, "房租", "3000", d1, "");
		waitForToast("保存成功！");
		assertFalse(first.isShowing());
		add(screen, "水电费", "260.50", d2, "三月电费");
		// Newest date comes first, and "260.50" is shown as 260.5.
		assertRows(list, Arrays.asList("水电费|260.5|" + day(d2), "房租|3000|" + day(d1)));

		slide(list, 0, "编辑");
		Dialog edit = ShadowDialog.getLatestDialog();
		EditText type = (EditText) edit.findViewById(R.id.income_txttype);
		assertEquals("水电费", type.getText().toString());
		// The edit dialog sets the category tag after it opens; saving before the tag reads "1"
		// could send the wrong category.
		waitFor(() -> "1".equals(String.valueOf(type.getTag())));
		((EditText) edit.findViewById(R.id.income_etxtjine)).setText("280");
		edit.findViewById(R.id.btnOk_dlg).performClick();
		assertRows(list, Arrays.asList("水电费|280|" + day(d2), "房租|3000|" + day(d1)));
		// Index 1 is the second expense added. Its other text and zhiChuLieBie 1 survive an edit
		// that changed only the amount.
		Map<String, Object> water = expenses.rows(Accounts.VENUE_ID).get(1);
		assertEquals("三月电费", water.get("other"));
		assertEquals(1, water.get("zhiChuLieBie"));

		// Row 1 holds the older entry, 房租, which is the one deleted.
		slide(list, 1, "删除");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("删除成功！");
		assertRows(list, Arrays.asList("水电费|280|" + day(d2)));
		assertEquals(1, expenses.rows(Accounts.VENUE_ID).size());

		// An empty amount is refused with a toast, and the dialog stays open.
		Dialog empty = add(screen, "工资", "", TODAY, "");
		assertEquals("请输入金额！", ShadowToast.getTextOfLatestToast());
		assertTrue(empty.isShowing());
	}

	@Test
	public void narrowedDateRangeShowsOnlyExpensesInIt() {
		Expenses expenses = server.module(Expenses.class);
		// Category ids 1 and 4 are seeded before the screen opens, so the first query already
		// returns them.
		expenses.add(Accounts.VENUE_ID, 1, new BigDecimal("120"), TODAY.minusDays(10), "");
		expenses.add(Accounts.VENUE_ID, 4, new BigDecimal("800"), TODAY.minusDays(3), "");
		IncomeActivity screen = open();
		ListView list = (ListView) screen.findViewById(R.id.list_view_income2);
		assertRows(list, Arrays.asList("器材采购|800|" + day(TODAY.minusDays(3)),
				"水电费|120|" + day(TODAY.minusDays(10))));

		// Setting the first date field to five days back drops the ten-day-old row and keeps the
		// three-day-old one.
		pickDay(screen.findViewById(R.id.laydate1_income), TODAY.minusDays(5));
		assertRows(list, Arrays.asList("器材采购|800|" + day(TODAY.minusDays(3))));
	}

	@Test
	public void rangeEndsAreIncluded() {
		server.module(Expenses.class).add(Accounts.VENUE_ID, 2, new BigDecimal("5000"), TODAY.minusDays(7), "");
		IncomeActivity screen = open();
		ListView list = (ListView) screen.findViewById(R.id.list_view_income2);
		pickDay(screen.findViewById(R.id.laydate2_income), TODAY.minusDays(7));
		pickDay(screen.findViewById(R.id.laydate1_income), TODAY.minusDays(7));
		assertEquals(day(TODAY.minusDays(7)), ((EditText) screen.findViewById(R.id.edit_lay_incomedate1)).getText().toString());
		// Both ends equal the row's date and the row is still shown, so a range includes its ends.
		assertRows(list, Arrays.asList("房租|5000|" + day(TODAY.minusDays(7))));
		// With the second end one day earlier, the range [day-7, day-8] holds nothing and the list
		// empties.
		pickDay(screen.findViewById(R.id.laydate2_income), TODAY.minusDays(8));
		assertRows(list, new ArrayList<String>());
	}

	@Test
	public void loadMoreAppendsNextPageUntilTheEnd() throws Exception {
		Expenses expenses = server.module(Expenses.class);
		// Twelve rows: amount 100+i on the day i days back, so the newest has the smallest amount.
		for (int i = 0; i < 12; i++) {
			expenses.add(Accounts.VENUE_ID, 3, new BigDecimal(100 + i), TODAY.minusDays(i), "");
		}
		IncomeActivity screen = open();
		ListView list = (ListView) screen.findViewById(R.id.list_view_income2);
		Button more = (Button) screen.findViewById(R.id.income_pageup);
		waitFor(() -> rows(list).size() == 10);
		assertEquals("工资|100|" + day(TODAY), rows(list).get(0));
		assertEquals("加载更多", more.getText().toString());

		more.performClick();
		waitFor(() -> rows(list).size() == 12);
		// The twelfth row is i = 11: amount 111, eleven days back.
		assertEquals("工资|111|" + day(TODAY.minusDays(11)), rows(list).get(11));
		// The button's end state changes only once the list reports an idle scroll, so the test
		// must scroll.
		scrolledToEnd(list);
		assertEquals("已经到达底部", more.getText().toString());
		assertFalse(more.isEnabled());
	}

	/** The list comes to rest on its last row, as after a person's scroll. */
	private static void scrolledToEnd(ListView list) throws Exception {
		// setSelection followed by the layout in rows() brings the last row into view.
		list.setSelection(list.getCount() - 1);
		rows(list);
		// The screen's scroll listener sits in a private AbsListView field. Calling it with
		// SCROLL_STATE_IDLE does what the end of a person's scroll does.
		java.lang.reflect.Field f = android.widget.AbsListView.class.getDeclaredField("mOnScrollListener");
		f.setAccessible(true);
		((android.widget.AbsListView.OnScrollListener) f.get(list)).onScrollStateChanged(list,
				android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Restarts the stand-in with one more expense category, id 5. */
	private void addCategory(String name) throws Exception {
		// The server is stopped before its settings change. The new one is stored in the field, so
		// later server.module calls reach it.
		server.stop();
		server.settings.getAsJsonArray("expenseCategories").add(name);
		server = new StubServer(server.settings);
		server.start();
	}

	@Test
	public void aPresetCategoryInsideAnotherNameStaysTheOnlyOneTicked() throws Exception {
		addCategory("电费");
		server.module(Expenses.class).add(Accounts.VENUE_ID, 5, new BigDecimal("90"), TODAY, "");
		IncomeActivity screen = open();
		ListView list = (ListView) screen.findViewById(R.id.list_view_income2);
		assertRows(list, Arrays.asList("电费|90|" + day(TODAY)));
		slide(list, 0, "编辑");
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.income_laytype));
		IncomeTypeActivity picker = next(screen, IncomeTypeActivity.class);
		// Five boxes: the four preset categories plus the new one.
		waitFor(() -> picker.listChk.size() == 5);
		assertFalse(picker.isFinishing());
		for (CheckBox box : picker.listChk) {
			// Only the box whose tag begins "电费," is ticked. The box for 水电费 stays unticked even
			// though its name contains 电费.
			assertEquals(box.getTag().toString().startsWith("电费,"), box.isChecked());
		}
	}
}
