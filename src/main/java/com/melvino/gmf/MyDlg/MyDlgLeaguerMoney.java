/*
 * Records a member top-up. initData binds the amount and tier fields and stores the member id as a
 * tag on the amount field. Touching the tier row opens LeaguerType2Activity, and OK checks that
 * tier text exists, then posts to one of two server endpoints depending on whether the tier field
 * carries a tag. A reply containing the helper's error marker shows the network-error toast, and
 * the dialog closes only when the reply message equals the success text.
 */
package com.melvino.gmf.MyDlg;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.melvino.gmf.LeaguerType2Activity;
import com.melvino.gmf.MyApp;
import com.melvino.gmf.MyEvent.CusEvent;
import com.melvino.gmf.MyEvent.CusEventListener;
import com.melvino.gmf.MyEvent.EventSourceObject;
import com.melvino.gmf.MyUI.MyLay;
import com.melvino.gmf.R;
import com.melvino.gmf.http.HttpCookieHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

/***
 * 会员充值 dialog
 */
public class MyDlgLeaguerMoney extends MyDlg {
	EditText leaguer_txtmoney;
	public EditText leaguer_txtdangci;
	Spinner mSpinner;
	Activity activity;

	public MyDlgLeaguerMoney(Activity _activity, String _title) {
		super(_activity, _title);

		activity = _activity;
	}

	/**
	 * 初始化数据
	 */
	public void initData(final String[] strs, String id) {
		initUI();// 初始化控件

		if (strs != null) {
			// The id is kept as the amount field's tag, and save later sends it as uid.
			leaguer_txtmoney.setTag(id);
			leaguer_txtmoney.setText(strs[1]);
		}
	}

	/**
	 * 输入判断
	 */
	public boolean checkInput() {
		boolean flag = false;
		String dangci = leaguer_txtdangci.getText().toString();

		if (dangci.length() < 1) {
			Toast.makeText(activity, "请选择充值档次！", Toast.LENGTH_SHORT).show();
			// setFocusable(true) lets the field take focus but does not move focus to it.
			leaguer_txtdangci.setFocusable(true);
		} else {
			flag = true;
		}
		return flag;
	}

	int typeChangeNum = 0;

	/**
	 * 初始化控件
	 */
	void initUI() {
		leaguer_txtmoney = (EditText) layout
				.findViewById(R.id.leaguer_txtleftmoney);
		leaguer_txtdangci = (EditText) layout
				.findViewById(R.id.leaguer_txtdangci);
		// 保存
		Button btnOk = (Button) layout.findViewById(R.id.btnOk_dlg);
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (checkInput()) {
					save();
				}
			}
		});

		MyLay exercise_layclass = (MyLay) layout
				.findViewById(R.id.exercise_laydangci);
		exercise_layclass.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(final View v, MotionEvent event) {
				switch (event.getAction()) {
				// Press and release give touch feedback by swapping the row background. Returning
				// true consumes the whole gesture, which is what lets ACTION_UP reach this
				// listener.
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundColor(activity.getResources().getColor(
							R.color.listviewSelect));
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundColor(activity.getResources().getColor(
							R.color.contentBack));

					// The picker receives a two-item list as the leaguerType2 extra: the current
					// tier text, then its tag, or an empty string when there is no tag.
					ArrayList<String> list = new ArrayList<String>();
					list.add(leaguer_txtdangci.getText().toString());
					if (leaguer_txtdangci.getTag() != null) {
						list.add(leaguer_txtdangci.getTag().toString());
					} else {
						list.add("");
					}
					Intent intent = new Intent();
					intent.putStringArrayListExtra("leaguerType2", list);
					intent.setClass(activity, LeaguerType2Activity.class);
					// The picked result returns to the host activity's onActivityResult under
					// request code 9764, not to this dialog.
					activity.startActivityForResult(intent, 9764);
					break;
				default:
					break;
				}
				return true;
			}
		});
	}

	void save() {
		String url = "";
		// 充值
		HttpCookieHelper http = new HttpCookieHelper();
		HashMap<String, String> dataMap = new HashMap<String, String>();
		// A non-empty tag means a preset tier was chosen, and /vip/cz gets its id as czdcId. An
		// empty or missing tag sends the typed text as a free amount to /vip/cz2.
		if (leaguer_txtdangci.getTag() != null && leaguer_txtdangci.getTag().toString().length() > 0) {
			url = MyApp.getInstance().getMainUrl() + "/vip/cz";
			dataMap.put("uid", leaguer_txtmoney.getTag().toString());
			dataMap.put("czdcId", leaguer_txtdangci.getTag().toString());
		} else {
			url = MyApp.getInstance().getMainUrl() + "/vip/cz2";
			dataMap.put("uid", leaguer_txtmoney.getTag().toString());
			dataMap.put("money", leaguer_txtdangci.getText().toString());
		}
		http.HttpPost_jsonobj(url, dataMap);
		http.GetResEvent.addCusListener(new CusEventListener() {
			public void fireCusEvent(CusEvent e) throws JSONException {
				EventSourceObject eObject = (EventSourceObject) e.getSource();
				if (eObject.getString().indexOf(HttpCookieHelper.errorTip) > -1) {
					Toast.makeText(activity, MyApp.getInstance().getNeterrorTip(),
							Toast.LENGTH_SHORT).show();
				} else {
					// Success is recognised by the exact msg text, not by a code field. Any other
					// message is shown as it is, and the dialog stays open.
					String strOk = eObject.getJsonObject().getString("msg");

					if (strOk.equals("充值成功")) {
						Toast.makeText(activity, "充值成功！", Toast.LENGTH_SHORT)
								.show();
						// Reports success to the dialog's owner through the inherited callback,
						// then closes.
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
