/*
 * Adds or edits a recharge tier with a name, a top-up amount and a bonus amount. initData fills
 * the three fields and keeps the record id as a tag on the name field. OK validates them, picks
 * edit or add by whether the dialog title contains 编, and save posts to the matching czdc
 * endpoint. A positive code in the reply reports success to the owner and closes the dialog;
 * otherwise the server message is shown.
 */
package com.melvino.gmf.MyDlg;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melvino.gmf.MyApp;
import com.melvino.gmf.MyEvent.CusEvent;
import com.melvino.gmf.MyEvent.CusEventListener;
import com.melvino.gmf.MyEvent.EventSourceObject;
import com.melvino.gmf.R;
import com.melvino.gmf.http.HttpCookieHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MyDlgPayment extends MyDlg {
	EditText payment_txtname;
	EditText payment_txtmoney;
	EditText payment_txtsetmoney;
	Activity activity;

	public MyDlgPayment(Activity _activity, String _title) {
		super(_activity, _title);

		activity = _activity;
	}

	/**
	 * 初始化数据
	 */
	public void initData(final String[] strs, String id) {
		initUI();// 初始化控件

		if (strs != null) {
			payment_txtname.setTag(id);
			payment_txtname.setText(strs[0]);
			payment_txtmoney.setText(strs[1]);
			payment_txtsetmoney.setText(strs[2]);
		}
	}

	/**
	 * 输入判断
	 */
	public boolean checkInput() {
		// Only emptiness is checked, in the order name, amount, bonus, stopping at the first empty
		// field. The amounts are sent exactly as typed, with no numeric check.
		boolean flag = false;
		String name = payment_txtname.getText().toString();
		String money = payment_txtmoney.getText().toString();
		String setmoney = payment_txtsetmoney.getText().toString();

		if (name.length() < 1) {
			Toast.makeText(activity, "请输入档次名称！", Toast.LENGTH_SHORT).show();
			payment_txtname.setFocusable(true);
		} else if (money.length() < 1) {
			Toast.makeText(activity, "请输入充值金额！", Toast.LENGTH_SHORT).show();
			payment_txtmoney.setFocusable(true);
		} else if (setmoney.length() < 1) {
			Toast.makeText(activity, "请输入附送金额！", Toast.LENGTH_SHORT).show();
			payment_txtsetmoney.setFocusable(true);
		} else {
			flag = true;
		}

		return flag;
	}

	/**
	 * 初始化控件
	 */
	void initUI() {
		payment_txtname = (EditText) layout.findViewById(R.id.payment_txtname);
		payment_txtmoney = (EditText) layout
				.findViewById(R.id.payment_txtmoney);
		payment_txtsetmoney = (EditText) layout
				.findViewById(R.id.payment_txtsetmoney);
		// 保存
		Button btnOk = (Button) layout.findViewById(R.id.btnOk_dlg);
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (checkInput()) {
					TextView tvTitle = (TextView) layout
							.findViewById(R.id.mydlg_title);
					if (tvTitle.getText().toString().indexOf("编") > -1) {
						save(true);
					} else {
						save(false);
					}
				}
			}
		});
	}

	void save(boolean isEdit) {
		String url = "";
		if (isEdit == true) {
			url = MyApp.getInstance().getMainUrl() + "/czdc/update";
		} else {
			url = MyApp.getInstance().getMainUrl() + "/czdc/add";
		}
		// 保存
		HttpCookieHelper http = new HttpCookieHelper();
		HashMap<String, String> dataMap = new HashMap<String, String>();
		// The fields sent are mingCheng for the name, chong for the amount and song for the bonus,
		// plus id from the name field's tag when editing.
		if (isEdit == true) {
			dataMap.put("id", payment_txtname.getTag().toString());
		}
		dataMap.put("mingCheng", payment_txtname.getText().toString());
		dataMap.put("chong", payment_txtmoney.getText().toString());
		dataMap.put("song", payment_txtsetmoney.getText().toString());

		http.HttpPost_jsonobj(url, dataMap);
		http.GetResEvent.addCusListener(new CusEventListener() {
			public void fireCusEvent(CusEvent e) throws JSONException {
				EventSourceObject eObject = (EventSourceObject) e.getSource();

				// A response containing the helper's errorTip marker is treated as a network
				// failure, and the generic network-error text is shown instead of parsing JSON.
				if (eObject.getString().indexOf(HttpCookieHelper.errorTip) > -1) {
					Toast.makeText(activity, MyApp.getInstance().getNeterrorTip(),
							Toast.LENGTH_SHORT).show();
				} else {
					JSONObject jObj = eObject.getJsonObject();
					String strOk = jObj.getString("msg");
					// Integer.parseInt throws NumberFormatException if code is not an integer
					// string. A code of zero or below leaves the dialog open.
					int code = Integer.parseInt(jObj.getString("code"));
					if (code > 0) {
						Toast.makeText(activity, "保存成功！", Toast.LENGTH_SHORT)
								.show();
						iDlgClick.OnClickBtn(true);
						alertDialog.dismiss();
					} else {
						Toast.makeText(activity, strOk, Toast.LENGTH_SHORT)
								.show();
					}
				}
			}
		});
	}
}
