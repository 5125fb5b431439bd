/*
 * Builds the expense form on top of MyDlg and posts it to the server. The category field shows the
 * name, and its tag holds the category id, which checkInput requires and save sends. That tag
 * comes from the picker reply through setIncomeType or, when editing, from findTypeId's lookup. In
 * edit mode the amount field's tag holds the record id. The OK button runs checkInput and then
 * save, whose asynchronous reply shows a toast, notifies iDlgClick and dismisses the dialog on
 * success.
 */
package com.melvino.gmf.MyDlg;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melvino.gmf.IncomeTypeActivity;
import com.melvino.gmf.MyApp;
import com.melvino.gmf.MyEvent.CusEvent;
import com.melvino.gmf.MyEvent.CusEventListener;
import com.melvino.gmf.MyEvent.EventSourceObject;
import com.melvino.gmf.MyUI.DateTimePickDialogUtilDay;
import com.melvino.gmf.MyUI.MyLay;
import com.melvino.gmf.R;
import com.melvino.gmf.common.DateHelper;
import com.melvino.gmf.common.comm;
import com.melvino.gmf.http.HttpCookieHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog to add or edit an expense (支出): category, amount, date and remark, posted to /zc/add or
 * /zc/update. The category is picked with IncomeTypeActivity, whose reply reaches the host
 * activity, which passes it on with setIncomeType.
 */
public class MyDlgIncome extends MyDlg {

	/** Request code of the category picker; the host's onActivityResult answers it. */
	public static final int REQUEST_INCOME_TYPE = 9744;

	EditText income_txttype;
	EditText income_etxtjine;
	EditText income_txtdate;
	EditText income_etxtother;
	Activity activity;

	public MyDlgIncome(Activity _activity, String _title) {
		super(_activity, _title);
		activity = _activity;
	}

	/**
	 * strs is null for a new expense, else the row's texts: category name, amount and date
	 * ("yyyy年MM月dd日"); id is the record id, kept in the amount field's tag for the update.
	 */
	@Override
	public void initData(final String[] strs, String id) {
		// initUI searches layout, so init(layoutId) must have run first, or layout is still null.
		initUI();
		if (strs != null) {
			// save(true) reads this tag as the record id.
			income_etxtjine.setTag(id);
			if (strs.length > 0) {
				income_txttype.setText(strs[0]);
				// the row shows only the category name: look its id up
				findTypeId(strs[0]);
			}
			if (strs.length > 1) {
				income_etxtjine.setText(strs[1]);
			}
			// 11 is the length of "yyyy年MM月dd日" (4 + 1 + 2 + 1 + 2 + 1); any other length, such as
			// an empty cell, falls back to today.
			if (strs.length > 2 && strs[2].trim().length() == 11) {
				income_txtdate.setText(strs[2].trim());
			} else {
				income_txtdate.setText(DateHelper.getNowDayStr());
			}
		} else {
			income_txtdate.setText(DateHelper.getNowDayStr());
		}
	}

	@Override
	public boolean checkInput() {
		// The checks run in order and stop at the first failure, so only one toast shows per
		// press.
		boolean flag = false;
		String type = income_txttype.getText().toString().trim();
		Object typeId = income_txttype.getTag();
		String jine = income_etxtjine.getText().toString().trim();
		String date = income_txtdate.getText().toString().trim();

		// A typed name without an id is rejected: the tag stays empty until the picker reply or
		// findTypeId fills it.
		if (type.length() < 1 || typeId == null || typeId.toString().length() < 1) {
			Toast.makeText(activity, "请选择类别！", Toast.LENGTH_SHORT).show();
			income_txttype.setFocusable(true);
		} else if (jine.length() < 1) {
			Toast.makeText(activity, "请输入金额！", Toast.LENGTH_SHORT).show();
			income_etxtjine.setFocusable(true);
		} else if (!isAmount(jine)) {
			Toast.makeText(activity, "金额格式不正确！", Toast.LENGTH_SHORT).show();
			income_etxtjine.setFocusable(true);
		} else if (date.length() != 11) {
			Toast.makeText(activity, "请选择日期！", Toast.LENGTH_SHORT).show();
			income_txtdate.setFocusable(true);
		} else {
			flag = true;
		}
		return flag;
	}

	static boolean isAmount(String s) {
		try {
			// Accepts any text Double.parseDouble takes, but only positive finite values: "12.5"
			// passes, "0" and "-3" fail, "1e400" parses to infinity and fails, and "abc" throws
			// and returns false.
			double d = Double.parseDouble(s);
			return d > 0 && !Double.isInfinite(d) && !Double.isNaN(d);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Takes the picker's reply "name,id" (the result Intent's action) into the category field.
	 */
	public void setIncomeType(String res) {
		// A null reply, or a call before initUI has run, is ignored.
		if (res == null || income_txttype == null) {
			return;
		}
		// lastIndexOf keeps commas inside the name: "a,b,7" gives name "a,b" and id "7". With no
		// comma the id is "", which checkInput then rejects.
		int comma = res.lastIndexOf(',');
		String name = comma > -1 ? res.substring(0, comma) : res;
		String id = comma > -1 ? res.substring(comma + 1) : "";
		income_txttype.setText(name.trim());
		income_txttype.setTag(id.trim());
	}

	void initUI() {
		income_txttype = (EditText) layout.findViewById(R.id.income_txttype);
		income_etxtjine = (EditText) layout.findViewById(R.id.income_etxtjine);
		income_txtdate = (EditText) layout.findViewById(R.id.income_txtdate);
		income_etxtother = (EditText) layout.findViewById(R.id.income_etxtother);

		Button btnOk = (Button) layout.findViewById(R.id.btnOk_dlg);
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (checkInput()) {
					TextView tvTitle = (TextView) layout.findViewById(R.id.mydlg_title);
					// a title containing 编 saves as an update
					if (tvTitle.getText().toString().indexOf("编") > -1) {
						save(true);
					} else {
						save(false);
					}
				}
			}
		});

		final MyLay income_laytype = (MyLay) layout.findViewById(R.id.income_laytype);
		income_laytype.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// The listener returns true for every event, so it keeps the whole gesture: DOWN
				// highlights the row, UP restores it and opens the picker, and CANCEL only
				// restores it.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundColor(activity.getResources().getColor(R.color.listviewSelect));
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundColor(activity.getResources().getColor(R.color.contentBack));
					// the picker wants [current name, current id]; its reply goes to the host
					// activity under REQUEST_INCOME_TYPE
					ArrayList<String> list = new ArrayList<String>();
					list.add(income_txttype.getText().toString());
					list.add(income_txttype.getTag() != null ? income_txttype.getTag().toString() : "");
					Intent intent = new Intent();
					intent.putStringArrayListExtra("incomeType", list);
					intent.setClass(activity, IncomeTypeActivity.class);
					activity.startActivityForResult(intent, REQUEST_INCOME_TYPE);
					break;
				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundColor(activity.getResources().getColor(R.color.contentBack));
					break;
				default:
					break;
				}
				return true;
			}
		});

		final MyLay income_laydate = (MyLay) layout.findViewById(R.id.income_laydate);
		income_laydate.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundColor(activity.getResources().getColor(R.color.listviewSelect));
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundColor(activity.getResources().getColor(R.color.contentBack));
					// An empty field seeds the picker with today; the picker writes its choice
					// straight into income_txtdate.
					String strdate = income_txtdate.getText().toString();
					if (strdate.length() < 1) {
						strdate = DateHelper.getNowDayStr();
					}
					new DateTimePickDialogUtilDay(activity, strdate).dateTimePicKDialogJustDay(income_txtdate);
					break;
				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundColor(activity.getResources().getColor(R.color.contentBack));
					break;
				default:
					break;
				}
				return true;
			}
		});
	}

	void save(boolean isEdit) {
		String url;
		if (isEdit) {
			url = MyApp.getInstance().getMainUrl() + "/zc/update";
		} else {
			url = MyApp.getInstance().getMainUrl() + "/zc/add";
		}
		HttpCookieHelper http = new HttpCookieHelper();
		HashMap<String, String> dataMap = new HashMap<String, String>();
		// The tag was set in initData; a new record sends no id.
		if (isEdit) {
			dataMap.put("id", income_etxtjine.getTag().toString());
		}
		// The id from the tag is sent, not the displayed name.
		dataMap.put("zhiChuLieBie", income_txttype.getTag().toString());
		dataMap.put("jine", income_etxtjine.getText().toString().trim());
		// "yyyy年MM月dd日" is sent as "yyyy-MM-dd"
		dataMap.put("faShengRiQi", income_txtdate.getText().toString().trim()
				.replace("年", "-").replace("月", "-").replace("日", ""));
		String other = income_etxtother.getText().toString().trim();
		// the list does not hand the remark to the edit dialog, so an empty one is not sent on
		// update, where it would wipe the stored remark
		if (!isEdit || other.length() > 0) {
			dataMap.put("other", other);
		}

		http.HttpPost_jsonobj(url, dataMap);
		http.GetResEvent.addCusListener(new CusEventListener() {
			public void fireCusEvent(CusEvent e) throws JSONException {
				EventSourceObject eObject = (EventSourceObject) e.getSource();
				// Network failures arrive as a string containing HttpCookieHelper.errorTip;
				// anything else is read as the JSON reply.
				if (eObject.getString().indexOf(HttpCookieHelper.errorTip) > -1) {
					Toast.makeText(activity, MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
				} else {
					JSONObject jObj = eObject.getJsonObject();
					String strOk = jObj.getString("msg");
					// code arrives as a string, and a positive value means saved. A non-numeric
					// code throws, which EventSourceObject catches and logs, so no toast appears.
					int code = Integer.parseInt(jObj.getString("code"));
					if (code > 0) {
						Toast.makeText(activity, "保存成功！", Toast.LENGTH_SHORT).show();
						if (iDlgClick != null) {
							// The callback runs before dismiss, while the dialog is still showing.
							iDlgClick.OnClickBtn(true);
						}
						alertDialog.dismiss();
					} else {
						// On failure the server's msg is shown and the dialog stays open for
						// correction.
						Toast.makeText(activity, strOk, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	/** Finds the id of the category called name (from /zclb/query) and keeps it as the field's tag. */
	void findTypeId(final String name) {
		// The whole category list is fetched, and its leiBie values are compared with name.
		String url = MyApp.getInstance().getMainUrl() + "/zclb/query";
		HttpCookieHelper http = new HttpCookieHelper();
		http.HttpPost_jsonobj(url);
		http.GetResEvent.addCusListener(new CusEventListener() {
			public void fireCusEvent(CusEvent e) {
				EventSourceObject eObject = (EventSourceObject) e.getSource();
				// Network errors, a msg other than "OK" and any JSON failure are all ignored,
				// which leaves the tag empty so checkInput asks for a category.
				if (eObject.getString().indexOf(HttpCookieHelper.errorTip) > -1) {
					return;
				}
				try {
					JSONObject jObj = eObject.getJsonObject();
					if (!"OK".equals(jObj.getString("msg"))) {
						return;
					}
					JSONArray data = jObj.getJSONArray("data");
					for (int i = 0; i < data.length(); i++) {
						JSONObject dobj = data.getJSONObject(i);
						// a pick made meanwhile wins
						Object tag = income_txttype.getTag();
						if ((tag == null || tag.toString().length() < 1)
								&& name.equals(comm.getStringByJSONObject(dobj, "leiBie"))
								&& income_txttype.getText().toString().equals(name)) {
							income_txttype.setTag(comm.getStringByJSONObject(dobj, "id"));
							// The first matching name wins, so duplicate category names resolve to
							// the earliest one in the list.
							break;
						}
					}
				} catch (Exception e1) {
				}
			}
		});
	}
}
