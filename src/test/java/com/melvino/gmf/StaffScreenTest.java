/*
 * Drives the staff module as the owner: it picks a user by phone, ticks module boxes, then saves,
 * changes or deletes them. Each test checks the server's account record and what the staff member
 * can open after logging in. Waits count finished Volley requests rather than polling views,
 * because the screen sends a fixed number of lookups per action: two for a registered phone, one
 * for an unknown one. Menu box i is stored as module id i + 1, as the saved lists show.
 */
package com.melvino.gmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Accounts;

/**
 * Staff (员工管理): adding a registered user as staff with chosen modules, changing them and
 * removing them, from the login screen against the stand-in server.
 */
public class StaffScreenTest extends ScreenTest {
	private static final String STAFF = "13900000009";
	private static final String STAFF_PWD = "pw1234";
	/**
	 * A one-element array, so the listener lambda can increase it; it counts every Volley request
	 * that finishes during the test, whether it succeeded or failed.
	 */
	private final int[] finished = { 0 };

	@Before
	public void countRequests() {
		// JUnit runs superclass @Before methods first, so the server is already listening when
		// counting starts.
		MyApp.getInstance().requestQueue.addRequestFinishedListener(r -> finished[0]++);
	}

	/** Opens 员工管理 as the owner and waits for its staff list and menus. */
	private StaffActivity openStaff() {
		ManagerActivity grid = login(OWNER, OWNER_PWD);
		// Requests finished before opening are discounted; the module sends at least two when it
		// opens, and the menu list shows more than two rows once loaded.
		int before = finished[0];
		StaffActivity staff = openModule(grid, 10, StaffActivity.class);
		ListView menus = staff.findViewById(R.id.staffscroll_list);
		waitFor(() -> finished[0] >= before + 2 && menus.getChildCount() > 2);
		return staff;
	}

	/** Types the phone and waits for the screen's lookups (user, then their menus) to answer. */
	private void typePhone(StaffActivity staff, String phone, int requests) {
		// Setting the text alone triggers the lookups; callers pass 2 for a registered phone and 1
		// for an unknown one, and a wrong count either returns early or times out.
		int before = finished[0];
		((EditText) staff.findViewById(R.id.staff_etxttelphone)).setText(phone);
		waitFor(() -> finished[0] >= before + requests);
	}

	private static CheckBox box(StaffActivity staff, int row) {
		ListView menus = staff.findViewById(R.id.staffscroll_list);
		// The row index counts the list's current child views; the check box is looked up inside
		// that row.
		return (CheckBox) menus.getChildAt(row).findViewById(R.id.staff_item_data1);
	}

	private static List<String> listed(StaffActivity staff) {
		ListView list = staff.findViewById(R.id.Listview1_staff);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Reads the title shown on each visible row, in list order, so tests can compare names
			// and find a row's index.
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.staff_useritem_title)).getText().toString());
		}
		return names;
	}

	/** Taps the staff row showing that name; the screen then looks them up and ticks their menus. */
	private void tapRow(StaffActivity staff, String name) {
		ListView list = staff.findViewById(R.id.Listview1_staff);
		waitFor(() -> listed(staff).contains(name));
		int row = listed(staff).indexOf(name);
		int before = finished[0];
		// Passing the row's own view, position and id mirrors a user's tap; the screen then loads
		// the user and their menus, two requests.
		list.performItemClick(list.getChildAt(row), row, row);
		waitFor(() -> finished[0] >= before + 2);
	}

	/**
	 * Seeds an existing staff member of the owner's venue straight into the server's accounts,
	 * listed as 小李 and holding the given module ids.
	 */
	private Accounts.User staffMember(Integer... menus) {
		Accounts.User u = server.accounts.addUser(STAFF, STAFF_PWD);
		u.nickName = "小李";
		u.role = Accounts.ROLE_STAFF;
		u.venueId = Accounts.VENUE_ID;
		u.menus.addAll(Arrays.asList(menus));
		return u;
	}

	private static String tapTile(ManagerActivity grid, int index) {
		grid.grid.getChildAt(index).performClick();
		android.content.Intent started = shadowOf(grid).getNextStartedActivity();
		// A tile either starts a module or shows a refusal toast; the short class name is relative
		// to the app package, as in ".GoodsSaleActivity".
		return started == null ? ShadowToast.getTextOfLatestToast() : started.getComponent().getShortClassName();
	}

	@Test
	public void addRegisteredUserWithTwoModules() {
		Accounts.User user = server.accounts.addUser(STAFF, STAFF_PWD);
		StaffActivity staff = openStaff();
		typePhone(staff, STAFF, 2);
		// Ticking boxes 0 and 1 is saved as module ids 1 and 2, as the assertion on user.menus
		// shows.
		box(staff, 0).performClick();
		box(staff, 1).performClick();
		// LinearLayout_menuAdd adds a newly typed phone; changes to an existing member go through
		// staff_btnAdd instead.
		staff.findViewById(R.id.LinearLayout_menuAdd).performClick();
		waitForToast("保存成功！");
		waitFor(() -> listed(staff).contains(STAFF));
		assertEquals(Integer.valueOf(Accounts.ROLE_STAFF), user.role);
		assertEquals(Arrays.asList(1, 2), user.menus);
		// Logging in as the new member proves the modules reached the account: tiles 0 and 1 open,
		// and the others refuse with the module's name in the toast.
		ManagerActivity grid = login(STAFF, STAFF_PWD);
		assertEquals(".GoodsSaleActivity", tapTile(grid, 0));
		assertEquals(".ZulingActivity", tapTile(grid, 1));
		assertEquals("您没有【活动报名】权限！", tapTile(grid, 2));
		assertEquals("您没有【员工管理】权限！", tapTile(grid, 10));
	}

	@Test
	public void changeModulesReplacesThem() {
		Accounts.User user = staffMember(1, 2);
		StaffActivity staff = openStaff();
		tapRow(staff, "小李");
		assertEquals(STAFF, ((TextView) staff.findViewById(R.id.staff_etxttelphone)).getText().toString());
		assertTrue(box(staff, 0).isChecked() && box(staff, 1).isChecked() && !box(staff, 2).isChecked());
		// Unticking box 1 and ticking box 2 replaces the stored list, [1, 2] becoming [1, 3],
		// rather than adding to it.
		box(staff, 1).performClick();
		box(staff, 2).performClick();
		staff.findViewById(R.id.staff_btnAdd).performClick();
		waitForToast("保存成功！");
		assertEquals(Arrays.asList(1, 3), user.menus);
		ManagerActivity grid = login(STAFF, STAFF_PWD);
		assertEquals("您没有【场地租赁】权限！", tapTile(grid, 1));
		assertEquals(".exercise.ExerciseSignupActivity", tapTile(grid, 2));
	}

	@Test
	public void removeStaffAfterConfirming() {
		Accounts.User user = staffMember(1, 2);
		StaffActivity staff = openStaff();
		tapRow(staff, "小李");
		staff.findViewById(R.id.staff_btnDel).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deleting sets role to null, empties the menus and zeroes venueId, and the list is
		// emptied; the member can then no longer log in, for lack of menus.
		waitFor(() -> listed(staff).isEmpty() && user.role == null);
		assertTrue(user.menus.isEmpty());
		assertEquals(0, user.venueId);
		assertEquals("", ((TextView) staff.findViewById(R.id.staff_etxttelphone)).getText().toString());
		LoginActivity login = openLogin();
		typeLogin(login, STAFF, STAFF_PWD);
		waitForToast("该用户没有菜单权限！");
	}

	@Test
	public void cancellingTheConfirmationKeepsTheStaffMember() {
		Accounts.User user = staffMember(1);
		StaffActivity staff = openStaff();
		tapRow(staff, "小李");
		staff.findViewById(R.id.staff_btnDel).performClick();
		// Asserted straight away with no wait: cancelling must leave the account and the list as
		// they were.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(Integer.valueOf(Accounts.ROLE_STAFF), user.role);
		assertEquals(Arrays.asList("小李"), listed(staff));
	}

	@Test
	public void unknownOrMissingPhoneIsRefused() {
		server.accounts.addUser(STAFF, STAFF_PWD);
		StaffActivity staff = openStaff();
		// An unknown phone gives one lookup and a toast, and the add button then refuses with the
		// same text.
		typePhone(staff, "13911112222", 1);
		assertEquals("手机号不存在！", ShadowToast.getTextOfLatestToast());
		staff.findViewById(R.id.LinearLayout_menuAdd).performClick();
		assertEquals("手机号不存在！", ShadowToast.getTextOfLatestToast());
		typePhone(staff, STAFF, 2);
		((EditText) staff.findViewById(R.id.staff_etxttelphone)).setText("");
		staff.findViewById(R.id.LinearLayout_menuAdd).performClick();
		assertEquals("请先输入员工手机号！", ShadowToast.getTextOfLatestToast());
		assertNull(server.accounts.byPhone(STAFF).role);
	}

	@Test
	public void addButtonsKeepNewAndExistingStaffApart() {
		staffMember(1);
		server.accounts.addUser("13900000010", STAFF_PWD);
		StaffActivity staff = openStaff();
		typePhone(staff, STAFF, 2);
		// A phone that is already staff cannot be added again through the new-member button.
		staff.findViewById(R.id.LinearLayout_menuAdd).performClick();
		assertEquals("员工已经存在！", ShadowToast.getTextOfLatestToast());
		typePhone(staff, "13900000010", 2);
		// A phone that isn't staff yet cannot use the change button; no box comes ticked for it
		// and its role stays null.
		staff.findViewById(R.id.staff_btnAdd).performClick();
		assertEquals("新输入的号码只能添加！", ShadowToast.getTextOfLatestToast());
		assertFalse(box(staff, 0).isChecked());
		assertNull(server.accounts.byPhone("13900000010").role);
	}
}
