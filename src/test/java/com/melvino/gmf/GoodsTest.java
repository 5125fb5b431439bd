/*
 * Drives the goods screen, the goods sale screen and the CaptureActivity scanner under Robolectric
 * against the StubServer's Goods module. Barcodes are drawn with ZXing into NV21 preview frames
 * that ShadowCamera hands to the scanner. scan() connects the pieces: the caller starts the
 * scanner for a result, the test builds CaptureActivity from that intent, creates its surface,
 * feeds frames until it finishes and then returns its result to the caller. Gallery and crop
 * replies are answered by hand. Network failure is produced by stopping the shared server and
 * starting it again.
 */
package com.melvino.gmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.melvino.gmf.http.HttpCookieHelper;
import com.melvino.gmf.sqlite.SqlHelper;
import com.melvino.gmf.zxing.CaptureActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Accounts;
import stubserver.Goods;

/**
 * Goods entry with photo and barcode, paging, barcode scanning and the goods sale, plus
 * the scanner and the local barcode catalogue they rest on.
 */
public class GoodsTest extends ScreenTest {

	/**
	 * Looked up on each call, so it always reaches the current server.
	 */
	private Goods goods() {
		return server.module(Goods.class);
	}

	private static GoodsActivity openGoods(int rows) {
		GoodsActivity screen = openModule(login(OWNER, OWNER_PWD), 5, GoodsActivity.class);
		// Waits for the first page, so the screen has its rows before the test goes on.
		rows(screen.mSlideListView, rows);
		return screen;
	}

	/** The rows' names once the list holds n rows, laid out on a tall screen. */
	private static String rows(ListView list, int n) {
		// Waits for the adapter's count before layout, since rows are then read by index 0..n-1,
		// all of which must fit in the 1600-pixel frame.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == n);
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 1600);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < n; i++) {
			// The list's id selects the text view: goods rows use txtdata1_goods and sale rows use
			// txtdata1_goodssale.
			names.add(text(list.getChildAt(i), list.getId() == R.id.list_view_goods2
					? R.id.txtdata1_goods : R.id.txtdata1_goodssale));
		}
		// Returned in List.toString form, e.g. "[矿泉水, 面包]", so tests compare names and order in
		// one string.
		return names.toString();
	}

	private static EditText field(Dialog dlg, int id) {
		return (EditText) dlg.findViewById(id);
	}
	/** The camera shows the scanner one NV21 frame, its top half holding the code as Code 128 (null: none). */
	private static void show(Camera camera, String text) {
		int w = camera.getParameters().getPreviewSize().width, h = camera.getParameters().getPreviewSize().height;
		// NV21 holds w*h luma bytes followed by w*h/2 interleaved chroma bytes; a 640x480 preview
		// takes 460800 bytes.
		byte[] nv21 = new byte[w * h * 3 / 2];
		// 128 is neutral chroma, so the frame stays grey-scale, and the loop below rewrites only
		// the luma plane.
		Arrays.fill(nv21, (byte) 128);
		try {
			// For a null text, an empty matrix leaves the top half all white, a frame with no code
			// in it.
			BitMatrix m = text == null ? new BitMatrix(w, h / 2)
					: new MultiFormatWriter().encode(text, BarcodeFormat.CODE_128, w, h / 2);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// Bars become black (0) and everything else white (255). Rows from h/2 down
					// lie outside the matrix and stay white.
					nv21[y * w + x] = (byte) (y < m.getHeight() && m.get(x, y) ? 0 : 255);
				}
			}
		} catch (WriterException e) {
			throw new RuntimeException(e);
		}
		shadowOf(camera).invokePreviewCallback(nv21);
	}

	/** Opens the scanner the caller started, shows its camera the barcode and hands the result back. */
	private static void scan(Activity caller, String code) throws Exception {
		IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		// The caller must start the scanner with request code 6789.
		assertEquals(6789, started.requestCode);
		// Built from the caller's own intent, so whatever extras it carries reach the scanner.
		CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
		Camera camera = openPreview(scanner);
		// A new frame is shown on every poll because the scanner may not decode the first one it
		// receives.
		waitFor(() -> {
			show(camera, code);
			return scanner.isFinishing();
		});
		shadowOf(caller).receiveResult(started.intent, shadowOf(scanner).getResultCode(),
				shadowOf(scanner).getResultIntent());
	}

	/** The host, a phone with a back camera, creates the scanner's preview surface. */
	private static Camera openPreview(CaptureActivity scanner) throws Exception {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// A back camera must be registered before the surface callbacks run, since they open the
		// camera.
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		ViewGroup root = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
		SurfaceView sv = (SurfaceView) root.getChildAt(0);
		// Robolectric creates no real surface, so surfaceCreated is called by hand. This is what
		// opens the camera and starts the preview.
		for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(sv.getHolder());
		}
		// The scanner keeps its camera in a private field, which is read by reflection.
		Field f = CaptureActivity.class.getDeclaredField("camera");
		f.setAccessible(true);
		Camera camera = (Camera) f.get(scanner);
		assertTrue(shadowOf(camera).isPreviewing());
		return camera;
	}

	/** Picks a red picture in the photo dialog, as gallery and crop would hand it back. */
	private static void pickPhoto(Activity screen) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.tvgetImg).performClick();
		IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		// The gallery answers with a content URI. The screen then starts a crop, answered with a
		// 180x180 red bitmap in the "data" extra.
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
		Bitmap picked = Bitmap.createBitmap(180, 180, Bitmap.Config.ARGB_8888);
		picked.eraseColor(Color.RED);
		shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", picked));
		// The photo dialog has closed once the crop result arrives.
		assertFalse(dialog.isShowing());
	}

	/** Types the start of a name or barcode and taps the matching entry of the dropdown. */
	private static void pick(GoodsSaleActivity sale, String typed, String item) {
		AutoCompleteTextView field = sale.goodssale_txtname;
		field.setText(typed);
		ListAdapter dropdown = field.getAdapter();
		// Waits for the filtered dropdown, whose first entry starts with the typed text.
		waitFor(() -> dropdown.getCount() > 0 && dropdown.getItem(0).toString().startsWith(typed));
		for (int i = 0; i < dropdown.getCount(); i++) {
			if (dropdown.getItem(i).equals(item)) {
				// The popup is never shown, so the entry's view is built from the adapter and the
				// click listener is called directly.
				View v = dropdown.getView(i, null, (ViewGroup) field.getParent());
				field.getOnItemClickListener().onItemClick(null, v, i, i);
				return;
			}
		}
		throw new AssertionError("no entry " + item);
	}

	/** Slowly drags the list up by a finger, again until the button has the visibility. */
	private static boolean dragUntil(ListView list, Button more, int visibility) {
		// At most eight drags, stopping as soon as the button has the wanted visibility.
		for (int n = 0; n < 8 && more.getVisibility() != visibility; n++) {
			int h = list.getHeight();
			long t = SystemClock.uptimeMillis();
			for (int i = 0; i <= 11; i++) {
				int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
				// Twelve events one second apart: DOWN at h-10, MOVEs of (h-20)/10 upward, and UP
				// at the last MOVE's spot. With h = 1600 the finger goes from 1590 to 10 in steps
				// of 158.
				list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 1000, action, 100, h - 10 - Math.min(i, 10) * (h - 20) / 10, 0));
			}
			// An always-true wait just runs the main thread's pending work.
			waitFor(() -> true);
		}
		return more.getVisibility() == visibility;
	}

	/** A picture whose middle is red (after the JPEG round trip). */
	private static boolean isRed(Bitmap b) {
		int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		// Loose thresholds leave room for JPEG shifting the colour.
		return Color.red(p) > 200 && Color.blue(p) < 50;
	}
	@Test
	public void addWithScannedBarcodeAndPhotoThenEditAndDelete() throws Exception {
		GoodsActivity screen = openGoods(0);
		screen.findViewById(R.id.LinearLayout_menuAdd).performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		// A save with an empty name is refused with a toast, and the dialog stays open.
		dlg.findViewById(R.id.btnOk_dlg).performClick();
		assertEquals("请输入商品名称！", ShadowToast.getTextOfLatestToast());
		dlg.findViewById(R.id.goods_btnScan).performClick();
		scan(screen, "6901234567892");
		// The scanned barcode is not on the server, so the name stays for the user to type.
		waitForToast("未找到该商品");
		field(dlg, R.id.goods_txtname).setText("矿泉水");
		field(dlg, R.id.goods_etxtprice).setText("2.5");
		tap(dlg.findViewById(R.id.goodsadd_layPic));
		pickPhoto(screen);
		// A non-empty image name means the photo upload has answered, so the save below carries
		// it.
		waitFor(() -> screen.myDlgGoods.GetImageEngine().getImgName().length() > 0);
		dlg.findViewById(R.id.btnOk_dlg).performClick();
		waitForToast("保存成功！");
		assertFalse(dlg.isShowing());
		ListView list = screen.mSlideListView;
		assertEquals("[矿泉水]", rows(list, 1));
		Goods.Good water = goods().goods(Accounts.VENUE_ID).get(0);
		// The scanned barcode was saved with the good, along with the uploaded image name.
		assertEquals("6901234567892", water.barcode);
		assertEquals(screen.myDlgGoods.GetImageEngine().getImgName(), water.imgPath);
		// the row shows the photo served back by the server
		ImageView img = (ImageView) list.getChildAt(0).findViewById(R.id.imgdata3_goods);
		waitFor(() -> img.getBackground() instanceof BitmapDrawable
				&& isRed(((BitmapDrawable) img.getBackground()).getBitmap()));

		screen.findViewById(R.id.LinearLayout_menuAdd).performClick();
		Dialog second = ShadowDialog.getLatestDialog();
		field(second, R.id.goods_txtname).setText("面包");
		field(second, R.id.goods_etxtprice).setText("4");
		ShadowToast.reset();
		second.findViewById(R.id.btnOk_dlg).performClick();
		waitForToast("保存成功！");
		assertEquals("[矿泉水, 面包]", rows(list, 2));

		slide(list, 0, "编辑");
		Dialog edit = ShadowDialog.getLatestDialog();
		// The price field holds its label together with the number.
		assertEquals("价格：2.5", field(edit, R.id.goods_etxtprice).getText().toString());
		field(edit, R.id.goods_etxtprice).setText("3");
		ShadowToast.reset();
		edit.findViewById(R.id.btnOk_dlg).performClick();
		waitForToast("保存成功！");
		rows(list, 2);
		waitFor(() -> text(list.getChildAt(0), R.id.txtdata2_goods).equals("价格：3"));
		assertEquals("6901234567892", water.barcode);

		// Row 1 is 面包, the later good.
		slide(list, 1, "删除");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("删除成功！");
		assertEquals("[矿泉水]", rows(list, 1));
		assertEquals(1, goods().goods(Accounts.VENUE_ID).size());
	}

	@Test
	public void loadMoreAppendsTheNextPageUntilTheEnd() {
		for (int i = 1; i <= 13; i++) {
			goods().add(Accounts.VENUE_ID, "商品" + i, String.valueOf(i), "", "");
		}
		GoodsActivity screen = openGoods(10);
		Button more = (Button) screen.findViewById(R.id.goods_pageup);
		assertEquals("加载更多", more.getText().toString());
		more.performClick();
		ListView list = screen.mSlideListView;
		waitFor(() -> list.getAdapter().getCount() == 13);
		// The thirteenth row's map holds the name under c_name.
		assertEquals("商品13", ((Map<?, ?>) list.getAdapter().getItem(12)).get("c_name"));
		// The button is hidden until the list is dragged to its end.
		assertEquals(View.GONE, more.getVisibility());
		assertTrue(dragUntil(list, more, View.VISIBLE));
		// At the end the last of the 13 rows is in view, and the button reports the bottom,
		// disabled.
		assertEquals(12, list.getLastVisiblePosition());
		assertFalse(more.isEnabled());
		assertEquals("已经到达底部", more.getText().toString());
		assertTrue(dragUntil(list, more, View.GONE));
	}

	@Test
	public void scanningASavedBarcodeFillsNameAndPhoto() throws Exception {
		Bitmap blue = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		blue.eraseColor(Color.BLUE);
		// The blue bitmap is uploaded first. The first entry of the reply's data array is the
		// stored photo's name, which the seeded good points to.
		String photo = new JSONObject(HttpCookieHelper.Save(blue, MyApp.getInstance().getUpLoadUrl()))
				.getJSONArray("data").getString(0);
		goods().add(Accounts.VENUE_ID, "可乐", "3", "6920000000017", photo);
		GoodsActivity screen = openGoods(1);
		screen.findViewById(R.id.LinearLayout_menuAdd).performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		dlg.findViewById(R.id.goods_btnScan).performClick();
		scan(screen, "6920000000017");
		EditText name = field(dlg, R.id.goods_txtname);
		waitFor(() -> name.getText().toString().equals("可乐"));
		// The barcode is kept as the name field's tag.
		assertEquals("6920000000017", name.getTag());
		ImageView img = (ImageView) dlg.findViewById(R.id.goods_imgPicPro);
		// The served photo has arrived once its bitmap is 120 pixels wide.
		waitFor(() -> ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth() == 120);
		int p = ((BitmapDrawable) img.getDrawable()).getBitmap().getPixel(60, 60);
		assertTrue(Color.blue(p) > 200 && Color.red(p) < 50);
		// the photo is uploaded again for this good; the barcode enters the local catalogue
		waitFor(() -> !photo.equals(screen.myDlgGoods.GetImageEngine().getImgName()));
		assertEquals("可乐", screen.queryGoodsBySqlite("6920000000017").get("c_Name"));
	}

	@Test
	public void aBarcodeInTheLocalCatalogueNeedsNoServer() throws Exception {
		GoodsActivity screen = openGoods(0);
		ContentValues row = new ContentValues();
		row.put("c_Name", "本地饮料");
		row.put("imgPath", "");
		row.put("barcode", "LOCAL-42");
		// The barcode is written straight into the goodstb table of goodsDB before scanning.
		new SqlHelper(screen, "goodsDB").add("goodstb", row);
		screen.findViewById(R.id.LinearLayout_menuAdd).performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		dlg.findViewById(R.id.goods_btnScan).performClick();
		ShadowToast.reset();
		scan(screen, "LOCAL-42");
		assertEquals("本地饮料", field(dlg, R.id.goods_txtname).getText().toString());
		assertEquals("LOCAL-42", field(dlg, R.id.goods_txtname).getTag());
		// No toast at all shows the name came from the table, with no server answer to report.
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void scannerDecodesTheFirstFrameHoldingABarcode() throws Exception {
		// Built without a caller intent, so the scanner runs alone.
		CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		Camera camera = openPreview(scanner);
		show(camera, null);
		// The sleep and idle give the decoder time, so the next assert proves a blank frame does
		// not finish the scanner.
		Thread.sleep(300);
		waitFor(() -> true);
		assertFalse(scanner.isFinishing());
		waitFor(() -> {
			show(camera, "A-100");
			return scanner.isFinishing();
		});
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		assertEquals("A-100", shadowOf(scanner).getResultIntent().getStringExtra("result"));
		// Success releases the camera.
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void sellByNameAndScanChangeRemoveAndSettle() throws Exception {
		// water and cola are kept for their ids, which the recorded sale lines are checked
		// against.
		Goods.Good water = goods().add(Accounts.VENUE_ID, "矿泉水", "2.5", "", "");
		goods().add(Accounts.VENUE_ID, "面包", "4", "", "");
		Goods.Good cola = goods().add(Accounts.VENUE_ID, "可乐", "1.5", "6920000000017", "");
		GoodsSaleActivity sale = openModule(login(OWNER, OWNER_PWD), 0, GoodsSaleActivity.class);
		waitFor(() -> sale.goodssale_txtname.getAdapter() != null);
		Button total = (Button) sale.findViewById(R.id.goodssale_btnTotal);
		sale.findViewById(R.id.goodssale_btnBalance).performClick();
		// Settling an empty cart is refused.
		assertEquals("未添加任何商品！", ShadowToast.getTextOfLatestToast());

		pick(sale, "矿", "矿泉水");
		pick(sale, "面", "面包");
		sale.findViewById(R.id.goodssale_btnScan).performClick();
		scan(sale, "6920000000017");
		ListView list = sale.listview_goodssale;
		assertEquals("[矿泉水, 面包, 可乐]", rows(list, 3));
		// 2.5 + 4 + 1.5 = 8.0.
		assertEquals("总计:8.0¥", total.getText().toString());
		list.getChildAt(0).findViewById(R.id.txtadd_goodssale).performClick();
		assertEquals("2", text(list.getChildAt(0), R.id.txtdata3_goodssale));
		// 矿泉水 goes to count 2: 5 + 4 + 1.5 = 10.5.
		assertEquals("总计:10.5¥", total.getText().toString());
		slide(list, 1, "删除");
		assertEquals("[矿泉水, 可乐]", rows(list, 2));
		assertEquals("2", text(list.getChildAt(0), R.id.txtdata3_goodssale));
		// Removing 面包 takes 4 off: 6.5, and 矿泉水 keeps its count of 2.
		assertEquals("总计:6.5¥", total.getText().toString());
		View minus = list.getChildAt(1).findViewById(R.id.txtplus_goodssale);
		minus.performClick();
		minus.performClick();
		// The first click takes 可乐 to 0 (6.5 - 1.5 = 5.0). The second changes nothing, and the row
		// stays in the list.
		assertEquals("总计:5.0¥", total.getText().toString());
		list.getChildAt(1).findViewById(R.id.txtadd_goodssale).performClick();
		assertEquals("总计:6.5¥", total.getText().toString());

		sale.findViewById(R.id.goodssale_btnBalance).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Three items: 矿泉水 twice and 可乐 once.
		assertEquals("总共3个商品，总计6.5元，确认结算", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("结算成功！");
		rows(list, 0);
		// After settling, the cart empties and the total resets.
		assertEquals("总计:0 ¥", total.getText().toString());
		Goods.Sale recorded = goods().sales(Accounts.VENUE_ID).get(0);
		assertEquals("6.5", recorded.total.toPlainString());
		// Two lines because 面包 was removed; 矿泉水 has count 2 and 可乐 count 1.
		assertEquals(2, recorded.lines.size());
		for (Goods.SaleLine line : recorded.lines) {
			assertEquals(line.goodId == water.id ? 2 : 1, line.num);
			assertTrue(line.goodId == water.id || line.goodId == cola.id);
		}
	}

	private static GoodsSaleActivity openSale() {
		GoodsSaleActivity sale = openModule(login(OWNER, OWNER_PWD), 0, GoodsSaleActivity.class);
		// The dropdown's adapter holds the goods to pick, so the screen is ready once it is set.
		waitFor(() -> sale.goodssale_txtname.getAdapter() != null);
		return sale;
	}

	private static void settle(GoodsSaleActivity sale) {
		sale.findViewById(R.id.goodssale_btnBalance).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void aFailedSettlementKeepsTheCountsForTheNextTry() throws Exception {
		goods().add(Accounts.VENUE_ID, "矿泉水", "2.5", "", "");
		GoodsSaleActivity sale = openSale();
		pick(sale, "矿", "矿泉水");
		// Picking the same good twice makes one line with count 2.
		pick(sale, "矿", "矿泉水");
		// With the server stopped, the settlement fails with the network error toast. The
		// restarted server then receives the same count of 2.
		server.stop();
		settle(sale);
		waitForToast(MyApp.getInstance().getNeterrorTip());
		server.start();
		settle(sale);
		waitForToast("结算成功！");
		assertEquals(2, goods().sales(Accounts.VENUE_ID).get(0).lines.get(0).num);
	}

	@Test
	public void aScanFoundOnTheServerScansAgainTwoSecondsLaterWithoutBlocking() throws Exception {
		goods().add(Accounts.VENUE_ID, "可乐", "1.5", "6920000000017", "");
		GoodsSaleActivity sale = openSale();
		sale.findViewById(R.id.goodssale_btnScan).performClick();
		scan(sale, "6920000000017");
		// only what starts from here on counts
		shadowOf(sale).clearNextStartedActivities();
		assertEquals("[可乐]", rows(sale.listview_goodssale, 1));
		// Nothing restarts the scanner straight after the good is added.
		assertEquals(null, shadowOf(sale).getNextStartedActivityForResult());
		// Two seconds on the main looper reopen the scanner with the same request code.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(6789, shadowOf(sale).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void removingEveryLineLeavesNothingToSettle() {
		goods().add(Accounts.VENUE_ID, "矿泉水", "1.2", "", "");
		goods().add(Accounts.VENUE_ID, "面包", "1.5", "", "");
		GoodsSaleActivity sale = openSale();
		pick(sale, "矿", "矿泉水");
		pick(sale, "面", "面包");
		ListView list = sale.listview_goodssale;
		// 0 + 1.2 + 1.5 - 1.2 - 1.5 in doubles is just above 0
		slide(list, 0, "删除");
		slide(list, 0, "删除");
		assertEquals("[]", rows(list, 0));
		sale.findViewById(R.id.goodssale_btnBalance).performClick();
		// Once every line is removed, settling is refused just as for an empty cart.
		assertEquals("未添加任何商品！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loadMoreAfterAFailedOneAsksForThatPageAgain() throws Exception {
		for (int i = 1; i <= 13; i++) {
			goods().add(Accounts.VENUE_ID, "商品" + i, String.valueOf(i), "", "");
		}
		GoodsActivity screen = openGoods(10);
		Button more = (Button) screen.findViewById(R.id.goods_pageup);
		// The failed request leaves the next page unloaded. Once the server is back, the same
		// button fetches it and brings the list to 13.
		server.stop();
		more.performClick();
		waitForToast(MyApp.getInstance().getNeterrorTip());
		server.start();
		more.performClick();
		waitFor(() -> screen.mSlideListView.getAdapter().getCount() == 13);
	}
}
