/*
 * Logs in through the real login screen against the stub server and checks what the module grid
 * offers each kind of account. The owner gets every module, a staff user only granted menus, and a
 * user without a role is stopped at login. It also covers form refusals, swiping between the two
 * grid pages, and the double back press that ends the session on both the app and the server.
 */
package com.melvino.gmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.Accounts;

public class LoginTest extends ScreenTest {
	private static String title(ManagerActivity grid, int index) {
		// Reads one cell's label; the cell must already be a child of the grid.
		return ((TextView) grid.grid.getChildAt(index).findViewById(R.id.tv)).getText().toString();
	}

	@Test
	public void ownerSeesAllTwelveModules() {
		ManagerActivity grid = login(OWNER, OWNER_PWD);
		assertEquals("商品销售", title(grid, 0));
		// Index 11 is the twelfth and last cell of the first page.
		assertEquals("场馆资料", title(grid, 11));
		PlaceActivity places = openModule(grid, 8, PlaceActivity.class);
		assertTrue(places != null);
	}

	@Test
	public void wrongPasswordShowsServerMessage() {
		LoginActivity login = openLogin();
		typeLogin(login, OWNER, "wrong");
		waitForToast("用户名或密码错误");
		// The failed login starts no activity.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void badPhoneIsRefusedBeforeSending() {
		LoginActivity login = openLogin();
		typeLogin(login, "", OWNER_PWD);
		// Both refusals are read without waiting, so they are raised before any request is sent.
		// The login button keeps its "登   录" label throughout.
		assertEquals("请输入手机号！", ShadowToast.getTextOfLatestToast());
		typeLogin(login, "1380000000", OWNER_PWD);
		assertEquals("手机号格式不正确！", ShadowToast.getTextOfLatestToast());
		assertEquals("登   录", ((TextView) login.findViewById(R.id.login)).getText().toString());
	}

	@Test
	public void staffSeesOnlyGrantedModules() {
		Accounts.User staff = server.accounts.addUser("13900000001", "pw1234");
		staff.role = Accounts.ROLE_STAFF;
		staff.venueId = Accounts.VENUE_ID;
		// Only menu 2 is granted. Position 0 is refused with a toast naming the module, while
		// position 1 opens ZulingActivity.
		staff.menus.add(2);
		ManagerActivity grid = login("13900000001", "pw1234");
		grid.grid.getChildAt(0).performClick();
		assertEquals("您没有【商品销售】权限！", ShadowToast.getTextOfLatestToast());
		assertEquals(ZulingActivity.class.getName(), nextModule(grid, 1));
	}

	@Test
	public void userWithoutRoleHasNoMenus() {
		server.accounts.addUser("13900000002", "pw1234");
		LoginActivity login = openLogin();
		typeLogin(login, "13900000002", "pw1234");
		waitForToast("该用户没有菜单权限！");
	}

	private static String nextModule(ManagerActivity grid, int index) {
		grid.grid.getChildAt(index).performClick();
		// getNextStartedActivity takes the intent off Robolectric's queue, so each started
		// activity is seen once.
		return shadowOf(grid).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void swipeToSecondPageAndOpenConscribe() {
		ManagerActivity grid = login(OWNER, OWNER_PWD);
		grid.grid.iMyonFling.onFlingRight();
		ManagerActivity2 page2 = next(grid, ManagerActivity2.class);
		// The second page fills its grid after loading, so the test waits for cells before tapping
		// one.
		waitFor(() -> page2.grid != null && page2.grid.getChildCount() > 0);
		ConscribeActivity conscribe = openModule2(page2);
		conscribe.findViewById(R.id.LinearLayoutback_topbar).performClick();
		assertTrue(conscribe.isFinishing());
		// A left fling on the second page finishes it, which returns to the first page.
		page2.grid.iMyonFling.onFlingLeft();
		assertTrue(page2.isFinishing());
	}

	/** With more than 24 menus the second page still shows its twelve. */
	@Test
	public void secondPageShowsTwelveOfMoreThan24Menus() {
		// Appends twelve names, 模块14 to 模块25, to the server's menu list.
		for (int i = 14; i <= 25; i++) {
			server.accounts.menuNames().add("模块" + i);
		}
		ManagerActivity grid = login(OWNER, OWNER_PWD);
		grid.grid.iMyonFling.onFlingRight();
		ManagerActivity2 page2 = next(grid, ManagerActivity2.class);
		waitFor(() -> page2.grid != null);
		// The twelfth cell of page two shows 模块24 rather than the final 模块25, so the page stops at
		// twelve.
		assertEquals("模块24", ((TextView) page2.grid.getChildAt(11).findViewById(R.id.tv)).getText().toString());
		assertTrue(openModule2(page2) != null);
	}

	private static ConscribeActivity openModule2(ManagerActivity2 page2) {
		page2.grid.getChildAt(0).performClick();
		return next(page2, ConscribeActivity.class);
	}

	@Test
	public void backTwiceLogsOutAndCloses() {
		ManagerActivity grid = login(OWNER, OWNER_PWD);
		assertEquals(OWNER, MyApp.getInstance().getUsername());
		String cookie = MyApp.getInstance().getCookie();
		// The cookie is kept so the server session can still be looked up after logout.
		assertTrue(cookie.startsWith("JSESSIONID="));
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		grid.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// The first press only warns. The second finishes the grid and clears the cookie at once,
		// while the username clears after a reply and the server drops the session.
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		grid.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(grid.isFinishing());
		assertEquals("", MyApp.getInstance().getCookie());
		waitFor(() -> MyApp.getInstance().getUsername() == null);
		assertNull(server.accounts.sessionUser(cookie));
	}
}
