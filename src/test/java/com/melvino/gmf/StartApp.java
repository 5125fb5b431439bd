/*
 * Manual run that logs into a server that is already running, using -Dphone and -Dpwd or the
 * owner's login, and prints the label of each of the 12 module tiles. If the grid never opens,
 * next or waitFor throws an AssertionError, and the login screen's last toast is printed instead.
 */
package com.melvino.gmf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host, Robolectric, at LoginActivity against the stand-in server that is
 * already running (see README), logs in with -Dphone and -Dpwd and prints what the grid shows.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void run() {
		LoginActivity login = ScreenTest.openLogin();
		ScreenTest.typeLogin(login, System.getProperty("phone", ScreenTest.OWNER),
				System.getProperty("pwd", ScreenTest.OWNER_PWD));
		try {
			ManagerActivity grid = ScreenTest.next(login, ManagerActivity.class);
			ScreenTest.waitFor(() -> grid.grid != null && grid.grid.getChildCount() == 12);
			for (int i = 0; i < 12; i++) {
				System.out.println("module " + i + ": "
						+ ((TextView) grid.grid.getChildAt(i).findViewById(R.id.tv)).getText());
			}
		} catch (AssertionError e) {
			System.out.println("login screen says: " + ShadowToast.getTextOfLatestToast());
		}
	}
}
