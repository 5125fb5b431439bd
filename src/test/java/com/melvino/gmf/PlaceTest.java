/*
 * Drives the place screen from the owner's login against the stub server. It covers the add/edit
 * dialog, the type filter above the list, deletes with their confirm alert, and the two place-type
 * pickers started directly with an intent. The dialog's type spinner holds four types and the
 * screen's filter five, its position 0 showing every type. Tests choose by position and read back
 * the numeric type id in each row. Every action is followed by waitForReplies and a row-count
 * wait, since the list changes only after the server answers.
 */
package com.melvino.gmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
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

import stubserver.Accounts;
import stubserver.Places;

/**
 * Places (场地管理 with its add/edit dialog) and the place-type pickers, driven from the login.
 */
public class PlaceTest extends ScreenTest {
	/** Logs in as the owner and opens 场地管理, its type filter loaded. */
	private static PlaceActivity openPlaces() {
		PlaceActivity act = openModule(login(OWNER, OWNER_PWD), 8, PlaceActivity.class);
		Spinner spinner = act.findViewById(R.id.spinner_place);
		// The filter is ready once it holds five entries; tests wait for it so later positions
		// exist.
		waitFor(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == 5);
		return act;
	}

	/** The list rows as "name|spec|price|type". */
	private static List<String> rows(PlaceActivity act) {
		List<String> rows = new ArrayList<String>();
		ViewGroup list = act.findViewById(R.id.list_view);
		ListAdapter adapter = ((android.widget.ListView) list).getAdapter();
		// Rows come from getView per position, so off-screen rows count and a missing adapter
		// gives none.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			rows.add(text(row, R.id.txtdata1_place) + "|" + text(row, R.id.txtdata2_place) + "|"
					+ text(row, R.id.txtdata3_place) + "|" + text(row, R.id.txtdata4_place));
		}
		return rows;
	}
	/** Fills the open place dialog (type = spinner position) and taps 确定. */
	private static void fill(String name, int type, String spec, String price) {
		Dialog dlg = ShadowDialog.getLatestDialog();
		Spinner spinner = dlg.findViewById(R.id.spinner_placeadd);
		// Dialog position p stores type id p + 1: position 0 lists as "1" and position 2 as "3".
		waitFor(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == 4);
		pick(dlg.findViewById(R.id.place_txttype_imgPlace), type);
		((EditText) dlg.findViewById(R.id.place_txtname)).setText(name);
		((EditText) dlg.findViewById(R.id.place_etxtguige)).setText(spec);
		((EditText) dlg.findViewById(R.id.place_etxtprice)).setText(price);
		dlg.findViewById(R.id.btnOk_dlg).performClick();
	}

	private static void add(PlaceActivity act, String name, int type, String spec, String price, int count) {
		act.findViewById(R.id.LinearLayout_menuAdd).performClick();
		fill(name, type, spec, price);
		// Waits for outstanding server replies, then for the list to reach the expected count.
		waitForReplies();
		waitFor(() -> rows(act).size() == count);
	}

	private static void pickType(PlaceActivity act, int pos, int count) {
		((Spinner) act.findViewById(R.id.spinner_place)).setSelection(pos);
		// Filter position p shows type id p only; for example, position 2 keeps just type-2 rows.
		// Position 0 shows all.
		waitForReplies();
		waitFor(() -> rows(act).size() == count);
	}

	@Test
	public void addEditAndDeletePlaces() {
		PlaceActivity act = openPlaces();
		assertEquals("场地管理", text(act.getWindow().getDecorView(), R.id.TextViewTitle_topbar0));
		act.findViewById(R.id.LinearLayout_menuAdd).performClick();
		// A place with an empty name is refused, and the dialog, which stays open, is dismissed by
		// hand.
		fill("", 1, "标准", "50");
		waitForToast("请输入场地名称！");
		ShadowDialog.getLatestDialog().dismiss();

		add(act, "A01", 0, "标准", "50", 1);
		add(act, "B01", 2, "双打", "30", 2);
		assertEquals(Arrays.asList("A01|标准|50|1", "B01|双打|30|3"), rows(act));

		slide((ListView) act.findViewById(R.id.list_view), 1, "编辑");
		Dialog edit = ShadowDialog.getLatestDialog();
		// The edit dialog fills its type label after loading. B01 has type 3, shown as 乒乓球台.
		waitFor(() -> text(edit.findViewById(R.id.place_txttype_imgPlace), R.id.place_txttype).equals("乒乓球台"));
		assertEquals("B01", ((EditText) edit.findViewById(R.id.place_txtname)).getText().toString());
		// Position 0 changes B's type from 3 to 1 and its price from 30 to 40.
		fill("B02", 0, "双打", "40");
		waitFor(() -> rows(act).contains("B02|双打|40|1"));

		slide((ListView) act.findViewById(R.id.list_view), 0, "删除");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("删除成功！");
		waitFor(() -> rows(act).equals(Arrays.asList("B02|双打|40|1")));
		assertEquals(1, server.module(Places.class).places(Accounts.VENUE_ID).size());
	}

	@Test
	public void filterByTypeAlsoAfterAnAdd() {
		PlaceActivity act = openPlaces();
		add(act, "A01", 1, "标准", "50", 1);
		add(act, "B01", 2, "双打", "30", 2);
		// Position 2 keeps only A01, and the filter's text field shows that type's name, 羽毛球场.
		pickType(act, 2, 1);
		assertEquals(Arrays.asList("A01|标准|50|2"), rows(act));
		assertEquals("羽毛球场", ((EditText) act.findViewById(R.id.edit_PlaceType)).getText().toString());
		// an add reloads every type; choosing a type again filters the new place in
		add(act, "A02", 1, "标准", "60", 3);
		pickType(act, 3, 1);
		assertEquals(Arrays.asList("B01|双打|30|3"), rows(act));
		pickType(act, 2, 2);
		assertEquals(Arrays.asList("A01|标准|50|2", "A02|标准|60|2"), rows(act));
		pickType(act, 0, 3);
	}

	/** Starts the picker as its caller would, with the current [name, id]. */
	private static <T extends PlaceTypeActivity> T picker(Class<T> type, String name, String id, int rows) {
		Intent intent = new Intent(MyApp.getInstance(), type);
		// The picker receives the current choice as [name, id] under "placeType" and is awaited
		// until its boxes exist.
		intent.putStringArrayListExtra("placeType", new ArrayList<String>(Arrays.asList(name, id)));
		T act = Robolectric.buildActivity(type, intent).setup().get();
		waitFor(() -> act.listChk.size() == rows);
		return act;
	}

	private static CheckBox box(PlaceTypeActivity act, String name) {
		LinearLayout root = act.findViewById(R.id.placetype_root);
		for (CheckBox cb : act.listChk) {
			// Box tags hold "name,id". Matching the name plus its comma stops a name from matching
			// a longer one it prefixes. A match's parent must sit directly in placetype_root, and
			// no match fails with the name.
			if (cb.getTag().toString().startsWith(name + ",")) {
				assertTrue(root.indexOfChild((View) cb.getParent()) >= 0);
				return cb;
			}
		}
		throw new AssertionError(name);
	}

	@Test
	public void pickTypeInBothPickers() {
		login(OWNER, OWNER_PWD);
		// Four types: the current one starts checked, and opening alone does not finish the
		// picker.
		PlaceTypeActivity one = picker(PlaceTypeActivity.class, "羽毛球场", "2", 4);
		assertTrue(box(one, "羽毛球场").isChecked());
		assertFalse(one.isFinishing());
		box(one, "网球场").performClick();
		assertTrue(one.isFinishing());
		// A tap finishes the picker and returns "name,id", here "网球场,4".
		assertEquals("网球场,4", shadowOf(one).getResultIntent().getAction());

		// the last type, which the all-types row ahead of it makes the last box
		PlaceType2Activity two = picker(PlaceType2Activity.class, "网球场", "4", 5);
		assertTrue(box(two, "网球场").isChecked());
		assertFalse(box(two, "羽毛球场").isChecked());
		// The all-types row returns id -1.
		box(two, "全部类型").performClick();
		assertEquals("全部类型,-1", shadowOf(two).getResultIntent().getAction());

		PlaceType2Activity all = picker(PlaceType2Activity.class, "全部类型", "-1", 5);
		assertTrue(box(all, "全部类型").isChecked());
		box(all, "篮球场").performClick();
		assertEquals("篮球场,1", shadowOf(all).getResultIntent().getAction());
	}

	@Test
	public void duplicateNameRefusedAndCancelKeepsPlace() {
		PlaceActivity act = openPlaces();
		add(act, "A01", 1, "标准", "50", 1);
		act.findViewById(R.id.LinearLayout_menuAdd).performClick();
		fill("A01", 2, "双打", "30");
		// The second A01 is refused with a toast that must be awaited, and the open dialog is
		// dismissed by hand.
		waitForToast("场地名称已存在");
		ShadowDialog.getLatestDialog().dismiss();
		slide((ListView) act.findViewById(R.id.list_view), 0, "删除");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs anything the cancel posted, so the checks see its full
		// effect: the place kept both on the server and in the list.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, server.module(Places.class).places(Accounts.VENUE_ID).size());
		assertEquals(Arrays.asList("A01|标准|50|2"), rows(act));
	}
}
