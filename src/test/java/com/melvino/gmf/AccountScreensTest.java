/*
 * Drives the account screens end to end: each test taps views, waits for the asynchronous replies,
 * then checks both the screen and the server's account records. A screen started for a result does
 * not report back by itself, so handBack passes a finished screen's result to its caller, and
 * started does the same bookkeeping for pickers. SMS codes are read from the server's records, so
 * a test can type the right code, a wrong one or an old one. The last two tests check that
 * finished screens leave nothing scheduled on the main looper.
 */
package com.melvino.gmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.melvino.gmf.http.ImageEngine;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import stubserver.Accounts;

/**
 * Registering with an SMS code, resetting the password, and editing the profile and avatar,
 * driven from the login screen against the stand-in server.
 */
public class AccountScreensTest extends ScreenTest {
	/**
	 * Not registered at the start of each test; registration with it succeeds, while OWNER already
	 * exists.
	 */
	private static final String PHONE = "13912345678";

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}
	/** Hands the finished screen's result back to the screen that started it, as the host would. */
	private static void handBack(Activity caller, Activity done) {
		// Fails the test if the screen never called finish, since a real host would return no
		// result then.
		assertTrue(done.isFinishing());
		// Passes the finished screen's own intent so that the caller's onActivityResult receives
		// the request code it was started with.
		shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(),
				shadowOf(done).getResultIntent());
	}

	/** Opens 快速注册 from the login screen, types the phone and password and taps 注册. */
	private static RegActivity register(LoginActivity login, String phone, String pwd) {
		login.findViewById(R.id.btnQuickReg).performClick();
		RegActivity reg = next(login, RegActivity.class);
		type(reg, R.id.regtelphone, phone);
		type(reg, R.id.regupswd, pwd);
		reg.findViewById(R.id.btnReg).performClick();
		return reg;
	}

	private ConfirmphoneaAtivity confirmScreen(RegActivity reg, String phone) {
		ConfirmphoneaAtivity confirm = next(reg, ConfirmphoneaAtivity.class);
		// Waits until the server has issued a code before checking the label that names the phone.
		waitFor(() -> server.accounts.smsCode(phone) != null);
		assertEquals("短信验证码发送到" + phone, text(confirm, R.id.tvconfirmname));
		return confirm;
	}

	private static UserInfoActivity openUserInfo(ManagerActivity grid) {
		grid.findViewById(R.id.LinearLayoutback_topbar).performClick();
		return next(grid, UserInfoActivity.class);
	}

	/** A code of the same length that is not the one sent. */
	private static String wrong(String code) {
		// Swaps a leading 1 for 2 and any other first digit for 1, so the result always differs:
		// "123456" becomes "223456" and "456789" becomes "156789".
		return (code.charAt(0) == '1' ? "2" : "1") + code.substring(1);
	}

	@Test
	public void registerWithSmsCodeFillsTheLoginScreen() {
		LoginActivity login = openLogin();
		RegActivity reg = register(login, PHONE, "abc123");
		ConfirmphoneaAtivity confirm = confirmScreen(reg, PHONE);
		type(confirm, R.id.uconfirmNo, server.accounts.smsCode(PHONE));
		confirm.findViewById(R.id.submit).performClick();
		// The account is stored with the password typed on the registration screen.
		waitForToast("注册成功!");
		assertEquals("abc123", server.accounts.byPhone(PHONE).password);
		// Hands back in stack order: first the confirm screen to the registration screen, then the
		// registration screen to login, whose fields are filled from that result.
		handBack(reg, confirm);
		handBack(login, reg);
		assertEquals(PHONE, text(login, R.id.uname));
		assertEquals("abc123", text(login, R.id.upswd));
		login.findViewById(R.id.login).performClick();
		// The new account has no menus, so logging in with the filled-in fields is refused with
		// this toast.
		waitForToast("该用户没有菜单权限！");
	}

	@Test
	public void registeredPhoneIsRefused() {
		// An existing phone is refused before any code is sent, so the server records none.
		register(openLogin(), OWNER, "abc123");
		waitForToast("手机号码已经存在！");
		assertNull(server.accounts.smsCode(OWNER));
	}

	@Test
	public void wrongCodeCreatesNoUserAndResendGivesAFreshCode() {
		RegActivity reg = register(openLogin(), PHONE, "abc123");
		ConfirmphoneaAtivity confirm = confirmScreen(reg, PHONE);
		String first = server.accounts.smsCode(PHONE);
		type(confirm, R.id.uconfirmNo, wrong(first));
		confirm.findViewById(R.id.submit).performClick();
		waitForToast("验证码错误");
		assertNull(server.accounts.byPhone(PHONE));
		// the countdown ends on the resend link, which sends a new code; the old one no longer counts
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		confirm.findViewById(R.id.tvRepeat).performClick();
		// Waits until the server holds a code different from the first one.
		waitFor(() -> !first.equals(server.accounts.smsCode(PHONE)));
		// The replaced code is now refused; only the latest code registers the user.
		type(confirm, R.id.uconfirmNo, first);
		confirm.findViewById(R.id.submit).performClick();
		waitForToast("验证码错误");
		type(confirm, R.id.uconfirmNo, server.accounts.smsCode(PHONE));
		confirm.findViewById(R.id.submit).performClick();
		waitForToast("注册成功!");
	}

	@Test
	public void resetPasswordWithSmsCode() {
		LoginActivity login = openLogin();
		login.findViewById(R.id.btnResetPWD).performClick();
		ResetPasswordActivity reset = next(login, ResetPasswordActivity.class);
		// Opening the reset screen with an empty login name sends nothing.
		assertNull(server.accounts.smsCode(OWNER));
		type(reset, R.id.etrepwdPhone, OWNER);
		reset.findViewById(R.id.tvResetChangePwd).performClick();
		// Tapping tvResetChangePwd sends the code, and the tip then names the phone.
		waitFor(() -> ("短信验证码发送到" + OWNER).equals(text(reset, R.id.tvChangePwdTip)));
		type(reset, R.id.etrepwd, "newpw1");
		type(reset, R.id.uconfirmNoChangePwd, server.accounts.smsCode(OWNER));
		reset.findViewById(R.id.btnChangePwd).performClick();
		waitForToast("修改成功！");
		assertTrue(reset.isFinishing());
		// The old password is refused and the new one is accepted.
		typeLogin(login, OWNER, OWNER_PWD);
		waitForToast("用户名或密码错误");
		login(OWNER, "newpw1");
	}

	@Test
	public void usedCodeCannotResetAgain() {
		LoginActivity login = openLogin();
		// With the phone already typed on the login screen, opening the reset screen sends a code
		// without any tap.
		type(login, R.id.uname, OWNER);
		login.findViewById(R.id.btnResetPWD).performClick();
		ResetPasswordActivity reset = next(login, ResetPasswordActivity.class);
		waitFor(() -> server.accounts.smsCode(OWNER) != null);
		String code = server.accounts.smsCode(OWNER);
		type(reset, R.id.etrepwd, "newpw1");
		type(reset, R.id.uconfirmNoChangePwd, code);
		reset.findViewById(R.id.btnChangePwd).performClick();
		waitForToast("修改成功！");
		// Cleared so that the second reset screen starts empty and sends nothing by itself.
		type(login, R.id.uname, "");
		login.findViewById(R.id.btnResetPWD).performClick();
		ResetPasswordActivity again = next(login, ResetPasswordActivity.class);
		type(again, R.id.etrepwdPhone, OWNER);
		type(again, R.id.etrepwd, "other1");
		// The code already used for the first change is refused, and the password stays unchanged.
		type(again, R.id.uconfirmNoChangePwd, code);
		again.findViewById(R.id.btnChangePwd).performClick();
		waitForToast("修改不成功！");
		assertEquals("newpw1", server.accounts.byPhone(OWNER).password);
	}

	@Test
	public void editProfileAndSeeItAfterLoggingInAgain() {
		UserInfoActivity info = openUserInfo(login(OWNER, OWNER_PWD));
		assertEquals("馆主", text(info, R.id.etxtNickName));
		type(info, R.id.etxtNickName, "老王");
		type(info, R.id.etxtId, "110105800101123");
		type(info, R.id.etxtEmail, "wang@example");
		// A malformed email is refused at once, before anything is sent, so the toast is checked
		// without waiting.
		info.findViewById(R.id.LinearLayout_menuAdd).performClick();
		assertEquals("邮箱格式不正确！", ShadowToast.getTextOfLatestToast());
		type(info, R.id.etxtEmail, "wang@example.com");
		info.findViewById(R.id.LinearLayout_menuAdd).performClick();
		waitForToast("保存成功！");
		Accounts.User owner = server.accounts.byPhone(OWNER);
		assertEquals("老王", owner.nickName);
		assertEquals("wang@example.com", owner.email);
		// Logging in again proves the fields are loaded from the server and not left over on the
		// screen.
		UserInfoActivity again = openUserInfo(login(OWNER, OWNER_PWD));
		assertEquals("老王", text(again, R.id.etxtNickName));
		assertEquals("110105800101123", text(again, R.id.etxtId));
		assertEquals("wang@example.com", text(again, R.id.etxtEmail));
	}

	@Test
	public void changeAvatarUploadsSavesAndShowsItAgain() {
		UserInfoActivity info = openUserInfo(login(OWNER, OWNER_PWD));
		info.findViewById(R.id.etxtUserLogo).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.tvgetImg).performClick();
		IntentForResult pick = started(info);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		// The gallery result carries a content URI; the screen answers by starting a crop for a
		// result.
		shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		IntentForResult crop = started(info);
		assertEquals(ImageEngine.RESULT_REQUEST_CODE, crop.requestCode);
		// A 180×180 red bitmap is returned as the crop's "data" extra.
		Bitmap picked = Bitmap.createBitmap(180, 180, Bitmap.Config.ARGB_8888);
		picked.eraseColor(Color.RED);
		shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", picked));
		assertTrue(!dialog.isShowing());
		// The upload is done once the image engine reports a non-empty name.
		waitFor(() -> info.imageEngine.getImgName().length() > 0);
		String name = info.imageEngine.getImgName();
		// A valid email is required here too, or the save would be refused.
		type(info, R.id.etxtEmail, "wang@example.com");
		info.findViewById(R.id.LinearLayout_menuAdd).performClick();
		waitForToast("保存成功！");
		assertEquals(name, server.accounts.byPhone(OWNER).header);
		UserInfoActivity again = openUserInfo(login(OWNER, OWNER_PWD));
		// The width of 180 shows that the uploaded image, not a default, was downloaded again; the
		// centre pixel must carry red.
		waitFor(() -> shown(again).getWidth() == 180);
		assertNotEquals(0, Color.red(shown(again).getPixel(90, 90)));
	}

	/** The picker the screen started last, taken off the host's list as the host would. */
	private static IntentForResult started(Activity a) {
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		// The same start is also removed from the plain started list, so later lookups of started
		// screens begin after the picker.
		shadowOf(a).getNextStartedActivity();
		return r;
	}

	private static Bitmap shown(UserInfoActivity info) {
		// Expects an ImageView that holds a BitmapDrawable; the cast fails otherwise.
		Drawable d = ((android.widget.ImageView) info.findViewById(R.id.etxtUserLogo)).getDrawable();
		return ((BitmapDrawable) d).getBitmap();
	}

	/** The host destroys the finished screen; nothing of it may stay scheduled on the main thread. */
	private static void destroyedLeavesNothingScheduled(Activity done) {
		assertTrue(done.isFinishing());
		// Destroys the screen directly, then runs everything now due; a task that is still pending
		// would give a non-zero next time.
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(done);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void leavingTheCodeScreenStopsItsInboxPollAndCountdown() {
		ConfirmphoneaAtivity confirm = confirmScreen(register(openLogin(), PHONE, "abc123"), PHONE);
		// Back on the top bar finishes the confirm screen while its countdown and inbox poll are
		// still running.
		confirm.findViewById(R.id.LinearLayoutback_topbar).performClick();
		destroyedLeavesNothingScheduled(confirm);
	}

	@Test
	public void finishingTheResetScreenStopsItsInboxPoll() {
		LoginActivity login = openLogin();
		type(login, R.id.uname, OWNER);
		login.findViewById(R.id.btnResetPWD).performClick();
		ResetPasswordActivity reset = next(login, ResetPasswordActivity.class);
		waitFor(() -> server.accounts.smsCode(OWNER) != null);
		type(reset, R.id.etrepwd, "newpw1");
		type(reset, R.id.uconfirmNoChangePwd, server.accounts.smsCode(OWNER));
		reset.findViewById(R.id.btnChangePwd).performClick();
		waitForToast("修改成功！");
		// A successful change finishes the reset screen by itself, which the helper asserts.
		destroyedLeavesNothingScheduled(reset);
	}
}
