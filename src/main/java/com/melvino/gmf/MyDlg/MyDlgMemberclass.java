/*
 * Adds or edits a membership level with a name and a discount. initData fills the fields and keeps
 * the record id as a tag on the name field. OK runs checkInput, then chooses edit or add by
 * whether the dialog title contains 编, and save posts the fields to the matching viplevel
 * endpoint. The reply handler treats a positive code as success, reports to the owner and closes.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 会员等级对话框
 */
public class MyDlgMemberclass extends MyDlg {
	EditText member_txtname;
	EditText member_txtmoney;

	Activity activity;

	public MyDlgMemberclass(Activity _activity, String _title) {
		super(_activity, _title);

		activity = _activity;
	}

	/**
	 * 初始化数据
	 */
	public void initData(final String[] strs, String id) {
		initUI();// 初始化控件

		if (strs != null) {
			member_txtname.setTag(id);
			member_txtname.setText(strs[0]);
			member_txtmoney.setText(strs[1]);
		}
	}

	/**
	 * 输入判断
	 */
	public boolean checkInput() {
		// The checks run in order and stop at the first failure, each one showing a toast: empty
		// name, empty discount, pattern mismatch, then a value outside 0 to 10.
		boolean flag = false;
		String name = member_txtname.getText().toString();
		String money = member_txtmoney.getText().toString();

		if (name.length() < 1) {
			Toast.makeText(activity, "请输入会员等级！", Toast.LENGTH_SHORT).show();
			member_txtname.setFocusable(true);
		} else if (money.length() == 0) {
			Toast.makeText(activity, "请输入享受折扣！", Toast.LENGTH_SHORT).show();
			member_txtmoney.setFocusable(true);
		} else {
			// The pattern describes one or two digits, optionally a point and up to two decimals,
			// for example 8.5 or 9.25. matches() needs it to be the whole text.
			String reg = "[0-9]{1,2}(\\.{0,1}[0-9]{0,2})";
			Pattern p = null;
			Matcher m = null;
			p = Pattern.compile(reg);
			m = p.matcher(money);
			if (m.matches() == false) {
				Toast.makeText(activity, "请输入正确的折扣数！", Toast.LENGTH_SHORT).show();
			} else {
				// The pattern already keeps the value below 100, so this range check is what
				// rejects entries such as 12 or 10.5. An entry such as 9. also passes the pattern
				// and parses as 9.0.
				double mon = Double.parseDouble(money);
				if (mon > 10 || mon < 0) {
					Toast.makeText(activity, "享受折扣在0和10之间！", Toast.LENGTH_SHORT)
							.show();
					member_txtmoney.setFocusable(true);
				} else {
					flag = true;
				}
			}
		}
		return flag;
	}

	/**
	 * 初始化控件
	 */
	void initUI() {
		member_txtname = (EditText) layout.findViewById(R.id.member_txtname);
		member_txtmoney = (EditText) layout.findViewById(R.id.member_txtmoney);
		// 保存
		Button btnOk = (Button) layout.findViewById(R.id.btnOk_dlg);
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (checkInput()) {
					TextView tvTitle = (TextView) layout
							.findViewById(R.id.mydlg_title);
					// The mode comes only from the displayed title text, so a title without 编
					// always saves as a new level.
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
			url = MyApp.getInstance().getMainUrl() + "/viplevel/update";
		} else {
			url = MyApp.getInstance().getMainUrl() + "/viplevel/add";
		}
		// 保存
		HttpCookieHelper http = new HttpCookieHelper();
		HashMap<String, String> dataMap = new HashMap<String, String>();
		if (isEdit == true) {
			// Only the edit path sends id, read from the tag that initData set. Adding sends name
			// and zheKou alone.
			dataMap.put("id", member_txtname.getTag().toString());
		}
		dataMap.put("name", member_txtname.getText().toString());
		dataMap.put("zheKou", member_txtmoney.getText().toString());

		http.HttpPost_jsonobj(url, dataMap);
		http.GetResEvent.addCusListener(new CusEventListener() {
			public void fireCusEvent(CusEvent e) throws JSONException {
				EventSourceObject eObject = (EventSourceObject) e.getSource();

				if (eObject.getString().indexOf(HttpCookieHelper.errorTip) > -1) {
					Toast.makeText(activity, MyApp.getInstance().getNeterrorTip(),
							Toast.LENGTH_SHORT).show();
				} else {
					JSONObject jObj = eObject.getJsonObject();
					String strOk = jObj.getString("msg");
					// code arrives as a string and is parsed here. A value of zero or below counts
					// as failure, so the server msg is shown and the dialog stays open.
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
