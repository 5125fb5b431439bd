/*
 * Dialog form for adding or editing a goods item with a name, price, picture and optional barcode.
 * initData wires the views and, when given values, fills them and keeps the record id on the price
 * field's tag. The picture row hands off to ImageEngine, and the scan button starts
 * CaptureActivity. The OK button runs checkInput and then save, which posts the fields and closes
 * the dialog when the server returns a positive code. save reads the barcode from the name field's
 * tag, which this class does not set itself; the getters expose the name field, image view and
 * engine to outside code.
 */
package com.melvino.gmf.MyDlg;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.melvino.gmf.MyApp;
import com.melvino.gmf.MyEvent.CusEvent;
import com.melvino.gmf.MyEvent.CusEventListener;
import com.melvino.gmf.MyEvent.EventSourceObject;
import com.melvino.gmf.MyUI.MyLay;
import com.melvino.gmf.R;
import com.melvino.gmf.http.HttpCookieHelper;
import com.melvino.gmf.http.ImageEngine;
import com.melvino.gmf.zxing.CaptureActivity;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MyDlgGoods extends MyDlg {

	Activity activity;
	EditText goods_txtname;
	EditText goods_etxtprice;
	ImageEngine imageEngine;
	ImageView goods_imgPicPro;

	public MyDlgGoods(Activity a, String viewName) {
		super(a, viewName);
		activity = a;
	}

	public ImageEngine GetImageEngine() {
		return imageEngine;
	}

	public EditText GetTxtName() {
		return goods_txtname;
	}

	public ImageView getImageView() {
		return goods_imgPicPro;
	}

	@Override
	public void initData(final String[] strs, String id) {
		initUI();
		if (strs != null) {
			goods_txtname.setText(strs[0]);
			goods_etxtprice.setText(strs[1]);
			goods_etxtprice.setTag(id);
			showImg(strs[2]);
		}
	}

	void showImg(String img) {
		// An empty name shows the bundled placeholder picture; a null name throws here.
		if (img.length() > 0) {
			imageEngine.setImgName(img);
			imageEngine.startShowImage();
		} else
			setImageNull();
	}

	public void setImageNull() {
		Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.image);
		goods_imgPicPro.setImageBitmap(bitmap);
	}

	@Override
	public boolean checkInput() {
		boolean ret = false;
		String name = goods_txtname.getText().toString();
		String price = goods_etxtprice.getText().toString();

		if (name.length() < 1) {
			Toast.makeText(activity, "请输入商品名称！", Toast.LENGTH_SHORT).show();
			goods_txtname.setFocusable(true);
		} else if (price.length() < 1) {
			Toast.makeText(activity, "请输入价格！", Toast.LENGTH_SHORT).show();
			goods_etxtprice.setFocusable(true);
		} else
			ret = true;
		return ret;
	}

	void initUI() {
		goods_txtname = (EditText) layout.findViewById(R.id.goods_txtname);
		goods_etxtprice = (EditText) layout.findViewById(R.id.goods_etxtprice);
		goods_imgPicPro = (ImageView) layout.findViewById(R.id.goods_imgPicPro);
		// The engine is bound to the image view here, so GetImageEngine returns null until
		// initData has run.
		imageEngine = new ImageEngine(goods_imgPicPro);

		Button btnOk = (Button) layout.findViewById(R.id.btnOk_dlg);
		btnOk.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (checkInput())
					save();
			}
		});

		initChangeViews();
	}

	void initChangeViews() {

		MyLay goodsadd_layPic = (MyLay) layout.findViewById(R.id.goodsadd_layPic);
		goodsadd_layPic.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				int action = ev.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN: {
					v.setBackgroundColor(activity.getResources().getColor(R.color.listviewSelect));
					break;
				}
				case MotionEvent.ACTION_UP: {
					v.setBackgroundColor(activity.getResources().getColor(R.color.contentBack));
					imageEngine.dialogCamera(activity);
					break;
				}
				}
				return true;
			}
		});

		Button goods_btnScan = (Button) layout.findViewById(R.id.goods_btnScan);
		goods_btnScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(activity, CaptureActivity.class);
				// The scan result returns to the activity under request code 6789, not to this
				// dialog.
				activity.startActivityForResult(intent, 6789);// 开始二维码扫描
			}
		});
	}

	void save() {
		String url = MyApp.getInstance().getMainUrl() + "/cgCommod/addOrUpdate";
		HttpCookieHelper http = new HttpCookieHelper();
		HashMap<String, String> dataMap = new HashMap<String, String>();
		dataMap.put("c_name", goods_txtname.getText().toString());
		// Stores an empty name back into the engine so imgPath is never sent as null.
		if (imageEngine.getImgName() == null)
			imageEngine.setImgName("");
		dataMap.put("imgPath", imageEngine.getImgName());
		// Keeps the first number with up to 11 integer digits and two decimals: "12.345元" matches
		// 12, then ".", then 34, and 12.34 is sent. Text with no digit at all is sent unchanged.
		Pattern ps = Pattern.compile("([0-9]{1,11}\\.{0,1}[0-9]{0,2})");
		String priceStr = goods_etxtprice.getText().toString();
		Matcher ms = ps.matcher(priceStr);
		if (ms.find())
			priceStr = ms.group();
		dataMap.put("price", priceStr);

		String barcode = "";
		if (goods_txtname.getTag() != null && goods_txtname.getTag().toString().length() > 0)
			barcode = goods_txtname.getTag().toString();
		dataMap.put("barcode", barcode);

		String id = "";
		if (goods_etxtprice.getTag() != null)
			id = goods_etxtprice.getTag().toString();
		// -1 is sent whenever initData supplied no id or an empty one.
		if (id.length() < 1)
			id = "-1";
		dataMap.put("id", id);

		http.HttpPost_jsonobj(url, dataMap);
		http.GetResEvent.addCusListener(new CusEventListener() {
			@Override
			public void fireCusEvent(CusEvent e) throws JSONException {
				EventSourceObject eObject = (EventSourceObject) e.getSource();
				if (eObject.getString().indexOf(HttpCookieHelper.errorTip) > -1)
					Toast.makeText(activity, MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
				else {
					JSONObject jObj = eObject.getJsonObject();
					String strOk = jObj.getString("msg");
					// Success is judged by any code above zero, not by the msg text. Otherwise msg
					// is shown and the dialog stays open.
					int code = Integer.parseInt(jObj.getString("code"));
					if (code > 0) {
						Toast.makeText(activity, "保存成功！", Toast.LENGTH_SHORT).show();
						iDlgClick.OnClickBtn(true);
						alertDialog.dismiss();
					} else
						Toast.makeText(activity, strOk, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
