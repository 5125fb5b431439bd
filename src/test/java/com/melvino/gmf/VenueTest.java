/*
 * Tests the venue details screen opened from grid tile 11 and the screens it launches: the
 * location picker, the settlement account list and its method picker, plus the standalone image
 * waterfall. Each screen is built on its own, so results don't travel back by themselves. handBack
 * delivers each finished child's result to its caller, and the picture flow is driven by answering
 * the gallery and crop intents by hand. Assertions read both the screens and the server's stored
 * venue and Venue accounts, which some tests also seed directly.
 */
package com.melvino.gmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Accounts;
import stubserver.StubServer;
import stubserver.Venue;

/**
 * The venue's details (场馆资料), its settlement accounts and methods, and the image waterfall.
 */
public class VenueTest extends ScreenTest {
	@Test
	public void changeDetailsPictureAndLocationThenSave() {
		ManagerActivity grid = login(OWNER, OWNER_PWD);
		EditActivity edit = openEdit(grid);
		type(edit, R.id.edit_etxtName, "东湖体育中心");
		type(edit, R.id.edit_etxtAddr, "东湖路8号");
		type(edit, R.id.edit_etxtDetail, "羽毛球与篮球");

		// the picture: choose from the gallery, crop, and it uploads
		tap(edit.findViewById(R.id.edit_imgPic));
		// Tapping the picture opens a dialog; tvgetImg starts a gallery request, and answering it
		// with a content URI makes the screen start a crop.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.tvgetImg).performClick();
		Intent gallery = shadowOf(edit).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/1")));
		Intent crop = shadowOf(edit).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The 180x180 bitmap in the crop's "data" extra is what gets uploaded; imageEngine holds
		// the name the server returns once the reply is handled.
		shadowOf(edit).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(180, 180, Bitmap.Config.ARGB_8888)));
		waitFor(() -> edit.imageEngine.getImgName().length() > 0);
		String picture = edit.imageEngine.getImgName();

		// the location, typed into the picker and confirmed
		tap(edit.findViewById(R.id.edit_imgPosition));
		// The picker takes x and y in separate fields; confirming finishes it, and the edit field
		// shows them joined as "x,y".
		BaiduActivity map = next(edit, BaiduActivity.class);
		type(map, R.id.baidu_etxtx, "114.36");
		type(map, R.id.baidu_etxty, "30.55");
		map.findViewById(R.id.baidu_btnok).performClick();
		handBack(edit, map);
		assertEquals("114.36,30.55", text(edit, R.id.edit_etxtPosition));

		edit.findViewById(R.id.LinearLayout_menuAdd).performClick();
		waitForToast("保存成功！");
		// The stored venue holds the saved fields, with tuPian equal to the uploaded picture's
		// name.
		JsonObject venue = server.accounts.venue;
		assertEquals("东湖体育中心", venue.get("name").getAsString());
		assertEquals("114.36", venue.get("x").getAsString());
		assertEquals("30.55", venue.get("y").getAsString());
		assertEquals(picture, venue.get("tuPian").getAsString());

		// Reopening loads the venue again, so these fields prove the save reached the server and
		// did not just stay on the old screen.
		EditActivity again = openEdit(grid);
		assertEquals("东湖体育中心", text(again, R.id.edit_etxtName));
		assertEquals("东湖路8号", text(again, R.id.edit_etxtAddr));
		assertEquals("羽毛球与篮球", text(again, R.id.edit_etxtDetail));
		assertEquals("114.36,30.55", text(again, R.id.edit_etxtPosition));
		ImageView image = (ImageView) again.findViewById(R.id.edit_imgPicPro);
		// the uploaded 180x180 picture replaces the 48x48 placeholder
		waitFor(() -> image.getDrawable().getIntrinsicWidth() == 180);
	}

	@Test
	public void addTwoAccountsDeleteOneAndSetTheOtherAsDefault() {
		ManagerActivity grid = login(OWNER, OWNER_PWD);
		EditActivity edit = openEdit(grid);
		tap(edit.findViewById(R.id.edit_imgBalance));
		BalanceActivity balance = next(edit, BalanceActivity.class);
		LinearLayout cards = (LinearLayout) balance.findViewById(R.id.balance_root);

		pickMethod(balance, "银行");
		type(balance, R.id.balance_etvName, "张三");
		type(balance, R.id.balance_etvBank, "工行东湖支行");
		balance.findViewById(R.id.balance_btnAdd).performClick();
		// A missing account number is refused with a toast, read straight away without waiting.
		assertEquals("请输入账号!", ShadowToast.getTextOfLatestToast());
		type(balance, R.id.balance_etvNumber, "6222000011112222");
		balance.findViewById(R.id.balance_btnAdd).performClick();
		waitFor(() -> cards.getChildCount() == 1);
		// cardText flattens the card's nested texts so one contains check finds a label anywhere
		// in the card.
		assertTrue(cardText(cards.getChildAt(0)).contains("开户行:工行东湖支行"));

		pickMethod(balance, "微信");
		type(balance, R.id.balance_etvName, "李四");
		type(balance, R.id.balance_etvNumber, "wx_lisi");
		balance.findViewById(R.id.balance_btnAdd).performClick();
		waitFor(() -> cards.getChildCount() == 2);
		// The newest card comes first: after 微信 is added it sits at index 0, and the bank card
		// moves to index 1.
		assertTrue(cardText(cards.getChildAt(0)).contains("结算方式：微信"));

		// delete the bank account, after confirming
		cards.getChildAt(1).performClick();
		balance.findViewById(R.id.balance_btnDel).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("删除成功!");
		assertEquals(1, cards.getChildCount());
		List<Venue.Account> held = server.module(Venue.class).accounts(Accounts.VENUE_ID);
		assertEquals(1, held.size());
		assertEquals("wx_lisi", held.get(0).payNumber);

		// tick the other as default: the screen closes and the venue screen shows its method
		checkBox(cards.getChildAt(0)).performClick();
		assertTrue(balance.isFinishing());
		handBack(edit, balance);
		assertEquals("微信", text(edit, R.id.edit_Balance));
		// balanceId holds the chosen account's id as a string.
		assertEquals(String.valueOf(held.get(0).id), edit.balanceId);
		waitFor(() -> held.get(0).def);
	}

	@Test
	public void waterfallLaysTheImagesOutInColumns() {
		WaterfallActivity waterfall = Robolectric.buildActivity(WaterfallActivity.class).setup().get();
		LinearLayout container = (LinearLayout) waterfall.findViewById(R.id.waterfall_container);
		assertEquals(3, container.getChildCount());
		// The three columns exist as soon as the screen is set up; the six images arrive later, so
		// only their total is waited for.
		waitFor(() -> images(container) == 6);
		for (int i = 0; i < 3; i++) {
			LinearLayout column = (LinearLayout) container.getChildAt(i);
			assertEquals(2, column.getChildCount());
			assertNotNull(((ImageView) column.getChildAt(0)).getDrawable());
		}
		assertEquals(View.GONE, waterfall.findViewById(R.id.progressbar).getVisibility());
	}

	/** Deleting the default account hands the default on: there is always exactly one. */
	@Test
	public void deletingTheDefaultAccountMakesTheOtherTheDefault() {
		Venue venue = server.module(Venue.class);
		// Cards list newest first, so the bank account, added first, becomes card 1, and it is the
		// one the edit screen reports as current.
		Venue.Account bank = venue.add(Accounts.VENUE_ID, 1, "张三", "6222000011112222", "工行东湖支行");
		Venue.Account alipay = venue.add(Accounts.VENUE_ID, 2, "张三", "zs@alipay", "");
		ManagerActivity grid = login(OWNER, OWNER_PWD);
		EditActivity edit = openEdit(grid);
		waitFor(() -> "银行".equals(text(edit, R.id.edit_Balance)));

		tap(edit.findViewById(R.id.edit_imgBalance));
		BalanceActivity balance = next(edit, BalanceActivity.class);
		LinearLayout cards = (LinearLayout) balance.findViewById(R.id.balance_root);
		waitFor(() -> cards.getChildCount() == 2);
		// the current default comes ticked and the screen stays open
		assertTrue(checkBox(cards.getChildAt(1)).isChecked());
		assertFalse(checkBox(cards.getChildAt(0)).isChecked());
		assertFalse(balance.isFinishing());

		cards.getChildAt(1).performClick();
		balance.findViewById(R.id.balance_btnDel).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("删除成功!");
		// Removing the default hands the flag to the remaining account on the server, and a
		// reopened edit screen shows that account's method and id.
		assertFalse(venue.accounts(Accounts.VENUE_ID).contains(bank));
		assertTrue(alipay.def);

		EditActivity again = openEdit(grid);
		waitFor(() -> "支付宝".equals(text(again, R.id.edit_Balance)));
		assertEquals(String.valueOf(alipay.id), again.balanceId);
	}

	/** The location goes to the picker as "x,y", comes back from it by Back, and is saved. */
	@Test
	public void locationRoundTripsThroughThePickerAndBack() {
		ManagerActivity grid = login(OWNER, OWNER_PWD);
		EditActivity edit = openEdit(grid);
		// The position shown on first load comes from the server's venue as "x,y", and the picker
		// receives it split at the comma.
		assertEquals("120.15,30.28", text(edit, R.id.edit_etxtPosition));
		tap(edit.findViewById(R.id.edit_imgPosition));
		BaiduActivity map = next(edit, BaiduActivity.class);
		assertEquals("120.15", text(map, R.id.baidu_etxtx));
		assertEquals("30.28", text(map, R.id.baidu_etxty));
		type(map, R.id.baidu_etxty, "31.5");
		// Leaving with Back rather than the OK button still returns the edited values.
		map.onBackPressed();
		handBack(edit, map);
		assertEquals("120.15,31.5", text(edit, R.id.edit_etxtPosition));

		// saved with no picture chosen: the picture is left as it was
		edit.findViewById(R.id.LinearLayout_menuAdd).performClick();
		waitForToast("保存成功！");
		assertEquals("31.5", server.accounts.venue.get("y").getAsString());
		assertEquals("", server.accounts.venue.get("tuPian").getAsString());
		assertEquals("120.15,31.5", text(openEdit(grid), R.id.edit_etxtPosition));
	}

	/** The location picker closed without a result (no data) leaves the location as it was. */
	@Test
	public void locationPickerClosedWithoutAResultKeepsTheLocation() {
		EditActivity edit = openEdit(login(OWNER, OWNER_PWD));
		tap(edit.findViewById(R.id.edit_imgPosition));
		BaiduActivity map = next(edit, BaiduActivity.class);
		// finish() without setResult hands back a cancelled result with no intent, which must
		// leave the field unchanged.
		map.finish();
		handBack(edit, map);
		assertEquals("120.15,30.28", text(edit, R.id.edit_etxtPosition));
	}

	@Test
	public void pictureUploadThatFailsIsReported() {
		EditActivity edit = openEdit(login(OWNER, OWNER_PWD));
		// Stopping the server before the crop makes the upload fail; the toast reports it and no
		// picture name is kept.
		server.stop();
		crop(edit, new Intent().putExtra("data", Bitmap.createBitmap(180, 180, Bitmap.Config.ARGB_8888)));
		waitForToast("图片上传不成功！");
		assertEquals("", edit.imageEngine.getImgName());
	}

	/** A crop that hands back no picture uploads nothing, not the picture chosen before. */
	@Test
	public void cropWithoutAPictureUploadsNothing() throws InterruptedException {
		EditActivity edit = openEdit(login(OWNER, OWNER_PWD));
		crop(edit, new Intent().putExtra("data", Bitmap.createBitmap(180, 180, Bitmap.Config.ARGB_8888)));
		waitFor(() -> edit.imageEngine.getImgName().length() > 0);
		// This crop result carries no "data" bitmap; the name from the first upload must be
		// cleared, not sent again.
		crop(edit, new Intent().putExtra("return-data", true));
		// About a second of sleeping and settling gives any upload started by mistake time to be
		// sent and answered before the check.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			waitForReplies();
		}
		assertEquals("", edit.imageEngine.getImgName());
	}

	/** Chooses a picture from the gallery and hands the crop's result back. */
	private static void crop(EditActivity edit, Intent result) {
		tap(edit.findViewById(R.id.edit_imgPic));
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvgetImg).performClick();
		Intent gallery = shadowOf(edit).getNextStartedActivity();
		shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/1")));
		// The second started activity is the crop request that the gallery result triggers.
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK, result);
	}

	private static EditActivity openEdit(ManagerActivity grid) {
		EditActivity edit = openModule(grid, 11, EditActivity.class);
		// A non-empty name means the venue details reply has been shown, so callers can read the
		// fields.
		waitFor(() -> text(edit, R.id.edit_etxtName).length() > 0);
		return edit;
	}

	/** Picks the method in the picker the method row opens, and hands its answer back. */
	private static void pickMethod(BalanceActivity balance, String name) {
		balance.findViewById(R.id.balance_imgMethod).performClick();
		BalanceMethodActivity picker = next(balance, BalanceMethodActivity.class);
		LinearLayout rows = (LinearLayout) picker.findViewById(R.id.balanceMethod_root);
		// Six children hold three methods: only the even children are read as method rows, with
		// the name at child 0 and the tap target at child 1.
		waitFor(() -> rows.getChildCount() == 6);
		for (int i = 0; i < rows.getChildCount(); i += 2) {
			LinearLayout row = (LinearLayout) rows.getChildAt(i);
			if (((TextView) row.getChildAt(0)).getText().toString().equals(name)) {
				row.getChildAt(1).performClick();
			}
		}
		handBack(balance, picker);
		assertEquals(name, text(balance, R.id.balance_etvMethod));
	}

	/** Gives the caller the result the finished screen set, as the system would. */
	private static void handBack(Activity caller, Activity screen) {
		assertTrue(screen.isFinishing());
		// The request intent is the one the screen was started with, which lets Robolectric match
		// the result to the caller's pending request.
		shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}
	private static CheckBox checkBox(View card) {
		// Assumes the card is a LinearLayout whose second child is its default check box.
		return (CheckBox) ((LinearLayout) card).getChildAt(1);
	}

	/** All the texts of a card, one after another. */
	private static String cardText(View view) {
		// TextViews give their text plus a space, LinearLayouts join their children depth first,
		// and other views give nothing; a layout holding "结算方式：微信" and a nested layout with
		// "开户行:工行东湖支行" yields "结算方式：微信 开户行:工行东湖支行 ".
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString() + " ";
		}
		StringBuilder s = new StringBuilder();
		if (view instanceof LinearLayout) {
			for (int i = 0; i < ((LinearLayout) view).getChildCount(); i++) {
				s.append(cardText(((LinearLayout) view).getChildAt(i)));
			}
		}
		return s.toString();
	}

	private static int images(LinearLayout container) {
		// Adds up the children of every column; the cast assumes each column is a LinearLayout.
		int n = 0;
		for (int i = 0; i < container.getChildCount(); i++) {
			n += ((LinearLayout) container.getChildAt(i)).getChildCount();
		}
		return n;
	}

	@Test
	public void aDeletedAccountNumberCanBeAddedAgain() {
		// Seeds two accounts; the second, wx_lisi, is newest and so shows as card 0.
		server.module(Venue.class).add(Accounts.VENUE_ID, 2, "张三", "zs@alipay", "");
		server.module(Venue.class).add(Accounts.VENUE_ID, 3, "李四", "wx_lisi", "");
		EditActivity edit = openEdit(login(OWNER, OWNER_PWD));
		tap(edit.findViewById(R.id.edit_imgBalance));
		BalanceActivity balance = next(edit, BalanceActivity.class);
		LinearLayout cards = (LinearLayout) balance.findViewById(R.id.balance_root);
		waitFor(() -> cards.getChildCount() == 2);
		// Deleting card 0 removes the wx_lisi account, so its number should be free to add again.
		cards.getChildAt(0).performClick();
		balance.findViewById(R.id.balance_btnDel).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("删除成功!");
		pickMethod(balance, "微信");
		type(balance, R.id.balance_etvName, "李四");
		type(balance, R.id.balance_etvNumber, "wx_lisi");
		balance.findViewById(R.id.balance_btnAdd).performClick();
		// The same method, name and number are accepted again, bringing the list back to two
		// cards.
		waitForToast("添加成功!");
		assertEquals(2, cards.getChildCount());
	}

	/** A chosen method whose name lies inside another's (微信, 微信支付) comes back ticked alone. */
	@Test
	public void aPreselectedMethodInsideAnotherNameStaysTheOnlyOneTicked() throws Exception {
		// Settings are read when the server starts, so it is stopped, given a fourth method and
		// restarted; the new server replaces the field, so @After stops this one.
		server.stop();
		server.settings.getAsJsonArray("settlementMethods").add("微信支付");
		server = new StubServer(server.settings);
		server.start();
		EditActivity edit = openEdit(login(OWNER, OWNER_PWD));
		tap(edit.findViewById(R.id.edit_imgBalance));
		BalanceActivity balance = next(edit, BalanceActivity.class);
		balance.findViewById(R.id.balance_imgMethod).performClick();
		BalanceMethodActivity first = next(balance, BalanceMethodActivity.class);
		// Four check boxes: the three methods the other tests see, plus the appended one at index
		// 3.
		waitFor(() -> first.listChk.size() == 4);
		// Ticking entry 2 finishes the picker and returns it to the balance screen as the chosen
		// method.
		first.listChk.get(2).performClick();
		handBack(balance, first);
		balance.findViewById(R.id.balance_imgMethod).performClick();
		BalanceMethodActivity again = next(balance, BalanceMethodActivity.class);
		waitFor(() -> again.listChk.size() == 4);
		// Opened with a method already chosen, the picker stays open and ticks only that entry,
		// not the appended one whose name contains it.
		assertFalse(again.isFinishing());
		assertTrue(again.listChk.get(2).isChecked());
		assertFalse(again.listChk.get(3).isChecked());
	}
}
