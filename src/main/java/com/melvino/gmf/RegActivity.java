/*
 * Collects a phone number and password for registration, checks them locally and asks the server
 * whether the number is free. init may prefill both fields from the "leaguer" extra. When the
 * number is free, the pair goes to ConfirmphoneaAtivity with request code 44, and onActivityResult
 * turns that screen's reply into this activity's own result, with the action
 * "reg,phone@#password", before finishing.
 */
package com.melvino.gmf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvino.gmf.MyEvent.CusEvent;
import com.melvino.gmf.MyEvent.CusEventListener;
import com.melvino.gmf.MyEvent.EventSourceObject;
import com.melvino.gmf.common.CrashHandler;
import com.melvino.gmf.common.Validate;
import com.melvino.gmf.http.HttpCookieHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class RegActivity extends Activity implements View.OnClickListener {
	private EditText tel = null;
	private EditText upswd = null;
	private Button reg = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_reg);
		CrashHandler.getInstance().init(this);
		init();
		disableEnterKey();
		initTopbar();
	}

	void initTopbar() {

		TextView TextViewTitle_topbar = (TextView) findViewById(R.id.TextViewTitle_topbar0);
		TextViewTitle_topbar.setText("注   册");

		LinearLayout LinearLayoutback_topbar = (LinearLayout) this
				.findViewById(R.id.LinearLayoutback_topbar);
		LinearLayoutback_topbar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	void disableEnterKey() {
		tel.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView view, int actionId,
					KeyEvent event) {
				// Returns true, consuming the key, only for an Enter key event; editor actions
				// that come without an event return false and are handled normally.
				return event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
			}
		});
		upswd.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView view, int actionId,
					KeyEvent event) {
				return event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
			}
		});
	}

	public void init() {
		tel = (EditText) findViewById(R.id.regtelphone);
		upswd = (EditText) findViewById(R.id.regupswd);
		reg = (Button) findViewById(R.id.btnReg);
		reg.setOnClickListener(this);
		// A missing extra or a list with fewer than two entries throws; the exception is swallowed
		// and the fields keep their layout contents.
		try {

			tel.setText(getIntent().getStringArrayListExtra("leaguer").get(0));
			upswd.setText(getIntent().getStringArrayListExtra("leaguer").get(1));
		} catch (Exception e) {
		}

	}

	/**
	 * Passes the phone number and password as a two-item "nameList" extra and waits for the result
	 * under request code 44.
	 */
	void Validate(String telNo, String pwd) {

		ArrayList<String> stringList = new ArrayList<String>();
		stringList.add(telNo);
		stringList.add(pwd);
		Intent intent = new Intent();
		intent.setClass(this, ConfirmphoneaAtivity.class);
		intent.putStringArrayListExtra("nameList", stringList);
		startActivityForResult(intent, 44);

	}

	@Override
	public void onClick(View v) {
		if (v == reg) {
			final String telNo = tel.getText().toString();
			String pswd = upswd.getText().toString();

			// The checks run in order and the first failure shows its toast and stops; a blank
			// number is caught here before the 11-character length check.
			if (telNo.trim().equals("")) {
				Toast.makeText(this, "请输入手机号！", Toast.LENGTH_SHORT).show();
			} else if (telNo.length() != 11) {
				Toast.makeText(this, "手机号格式不正确！", Toast.LENGTH_SHORT).show();
				tel.setFocusable(true);
			} else if (!Validate.isNumeric(telNo)) {
				Toast.makeText(this, "手机号格式不正确！", Toast.LENGTH_SHORT).show();
				tel.setFocusable(true);

			} else if (pswd.trim().equals("")) {
				Toast.makeText(this, "请输入密码！", Toast.LENGTH_SHORT).show();
			} else if (pswd.trim().length() < 6) {
				Toast.makeText(this, "密码至少6位！", Toast.LENGTH_SHORT).show();
			} else if (pswd.trim().length() > 16) {
				Toast.makeText(this, "密码应在16个字符以内！", Toast.LENGTH_SHORT).show();
			} else {

				HashMap<String, String> mMap = new HashMap<String, String>();
				mMap.put("phoneNumber", telNo);
				// Final copies are needed because the response listener runs later, inside an
				// anonymous class.
				final String tele = telNo;
				final String pwd = pswd;
				String url = MyApp.getInstance().getMainUrl() +"/User/v_phone";
				HttpCookieHelper http = new HttpCookieHelper();
				http.HttpPost_bool(url, mMap);
				http.GetResEvent.addCusListener(new CusEventListener() {
					@Override
					public void fireCusEvent(CusEvent e) {
						EventSourceObject eObject = (EventSourceObject) e
								.getSource();
						if (eObject.getString().indexOf(
								HttpCookieHelper.errorTip) > -1) {
							Toast.makeText(RegActivity.this,
									MyApp.getInstance().getNeterrorTip(),
									Toast.LENGTH_SHORT).show();

						} else {
							// A true reply means the number is not registered yet.
							Boolean isOk = eObject.getBoolean();
							if (isOk) {
								Validate(tele, pwd);
							} else {
								Toast.makeText(RegActivity.this, "手机号码已经存在！",
										Toast.LENGTH_SHORT).show();
							}

						}

					}
				});
			}

		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only replies to the confirmation screen carrying data are read; any other result is
		// ignored.
		if (requestCode == 44 && data != null) {

			// Intent.toString prints an action-only Intent as "Intent {
			// act=reg,12345678901@#abc123 }", so the part after the comma, with " }" removed and
			// split on "@#", gives "12345678901" and "abc123".
			String res = data.toString();
			if (res.indexOf("reg") > -1) {
				String[] strs = res.split(",")[1].replace(" }", "")
						.trim().split("@#");
				
				String telNo = strs[0];
				String pwd = strs[1];
				// The number and password are handed on in the same "@#"-joined form, prefixed
				// with "reg,".
				setResult(0, new Intent().setAction("reg," + telNo + "@#"
						+ pwd));
				finish();

			}

		}

	}
}
