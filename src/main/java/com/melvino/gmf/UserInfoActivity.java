/*
 * Shows and edits the logged-in user's profile. onCreate binds the text fields and the round
 * avatar view, creates the ImageEngine that loads, picks and tracks the avatar image name, then
 * fills the fields from the MyApp singleton and wires the top bar. The save button runs initBtn,
 * which validates the fields, posts them to the server and then handles the reply through an event
 * listener: on success it copies them into MyApp, and on failure it restores the old nickname.
 * Avatar picks come back through onActivityResult to the same ImageEngine, so its image name is
 * the state shared by loading, picking and saving.
 */
package com.melvino.gmf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.melvino.gmf.MyEvent.CusEvent;
import com.melvino.gmf.MyEvent.CusEventListener;
import com.melvino.gmf.MyEvent.EventSourceObject;
import com.melvino.gmf.MyUI.MyRoundimage;
import com.melvino.gmf.common.CrashHandler;
import com.melvino.gmf.common.Validate;
import com.melvino.gmf.http.HttpCookieHelper;
import com.melvino.gmf.http.ImageEngine;

import java.text.ParseException;
import java.util.HashMap;

public class UserInfoActivity extends Activity {
	/**
	 * The texts of these views are read back with getText in initBtn, so whatever they hold is
	 * what gets validated and sent.
	 */
	TextView tvNickName, tvemail, tvId;
	ImageEngine imageEngine;
	private MyRoundimage faceImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		CrashHandler.getInstance().init(this);

		tvNickName = (TextView) findViewById(R.id.etxtNickName);
		tvemail = (TextView) findViewById(R.id.etxtEmail);
		tvId = (TextView) findViewById(R.id.etxtId);
		faceImage = (MyRoundimage) this.findViewById(R.id.etxtUserLogo);
		// The listener reads imageEngine only when tapped, so it sees the instance assigned a few
		// lines below.
		faceImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				imageEngine.dialogCamera(UserInfoActivity.this);
			}
		});
		// Must come before initInfo, which calls setImgName and startShowImage on this engine.
		imageEngine = new ImageEngine(faceImage);
		initInfo();
		initTopbar();
	}

	void initTopbar() {
		TextView TextViewTitle_topbar0 = (TextView) findViewById(R.id.TextViewTitle_topbar0);
		TextViewTitle_topbar0.setText("个人信息");

		ImageView imgMine = (ImageView) findViewById(R.id.ImageViewSave_topbar0);
		imgMine.setImageResource(R.mipmap.baocun);

		LinearLayout LinearLayoutback_topbar = (LinearLayout) findViewById(R.id.LinearLayoutback_topbar);
		LinearLayoutback_topbar.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		LinearLayout LinearLayout_menuAdd = (LinearLayout) findViewById(R.id.LinearLayout_menuAdd);
		LinearLayout_menuAdd.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				initBtn();
			}
		});

	}

	void initInfo() {
		// A null username counts as not logged in. Only a toast appears, and the fields and avatar
		// stay unfilled.
		if (MyApp.getInstance().getUsername() == null) {
			Toast.makeText(this, "请先登录！", Toast.LENGTH_SHORT).show();
		} else {
			tvId.setText(MyApp.getInstance().getidCard());
			tvNickName.setText(MyApp.getInstance().getnickName());
			tvemail.setText(MyApp.getInstance().getemail());
			imageEngine.setImgName(MyApp.getInstance().getheader());
			// Loads the avatar when the stored header is non-empty, or when the engine already
			// holds a non-empty name after setImgName.
			if ((MyApp.getInstance().getheader() != null && MyApp.getInstance()
					.getheader().length() > 0)
					|| imageEngine.getImgName().length() > 0) {
				imageEngine.startShowImage();
			}
		}
	}

	/**
	 * Each listener returns true for Enter key events, consuming them so Enter does nothing in
	 * that field. Other events return false and get the default handling.
	 */
	void disableEnterKey() {
		tvNickName.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView arg0, int actionId,
					KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					return true;
				}
				return false;
			}
		});

		tvId.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView arg0, int actionId,
					KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					return true;
				}
				return false;
			}
		});

		tvemail.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView arg0, int actionId,
					KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Focus is cleared from all three fields before asking whether to leave unsaved. "退出"
	 * dismisses and finishes the activity, and "取消" only dismisses.
	 */
	void dialog() {
		tvId.clearFocus();
		tvemail.clearFocus();
		tvNickName.clearFocus();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("您还未保存,确认退出吗？");
		builder.setTitle("温馨提示");
		builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Stops at the first failed check with a toast. The nickname must be non-blank, the ID number
	 * is checked only when given, and the email must be non-blank and pass Validate.isEmail.
	 */
	void initBtn() {

		String nickName = tvNickName.getText().toString();
		if (nickName.trim().equals("")) {
			Toast.makeText(this, "请输入昵称！", Toast.LENGTH_SHORT).show();
			return;
		}
		// 判断身份证号
		String id = tvId.getText().toString();
		if (!id.trim().equals("")) {
			try {

				// A result of the text "true" means valid. Any other string is the message shown
				// to the user.
				String isOK = Validate.IDCardValidate(id);
				if (!isOK.equals("true")) {
					Toast.makeText(this, isOK, Toast.LENGTH_SHORT).show();
					return;
				}
			} catch (ParseException exp) {
				Toast.makeText(this, exp.toString(), Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// 判断邮箱
		String email = tvemail.getText().toString();
		if (email.trim().equals("")) {
			Toast.makeText(this, "请输入邮箱！", Toast.LENGTH_SHORT).show();
			return;
		} else {
			if (!Validate.isEmail(email)) {
				Toast.makeText(this, "邮箱格式不正确！", Toast.LENGTH_SHORT).show();
				return;
			}
		}

		HashMap<String, String> mMap = new HashMap<String, String>();
		mMap.put("nickName", tvNickName.getText().toString());
		mMap.put("idCard", tvId.getText().toString());
		mMap.put("email", tvemail.getText().toString());
		// A newly picked image name is sent when non-empty. Otherwise the header already stored in
		// MyApp is sent again.
		if (imageEngine.getImgName().length() > 0) {
			mMap.put("header", imageEngine.getImgName());
		} else {
			mMap.put("header", MyApp.getInstance().getheader());
		}
		// The nickname is stored locally before the request result is known, stored again on
		// success, and put back on failure.
		final String oldNickName = MyApp.getInstance().getnickName();
		MyApp.getInstance().setnickName(tvNickName.getText().toString());
		String url = MyApp.getInstance().getMainUrl()
				+ "/User/supplementUser";
		HttpCookieHelper http = new HttpCookieHelper();
		http.HttpPost_bool(url, mMap);
		// Runs when the request reports back. The Boolean from the event source decides between
		// storing every field in MyApp and restoring oldNickName.
		http.GetResEvent.addCusListener(new CusEventListener() {

			@Override
			public void fireCusEvent(CusEvent e) {
				EventSourceObject eObject = (EventSourceObject) e.getSource();
				Boolean isOk = eObject.getBoolean();
				if (isOk) {
					Toast.makeText(UserInfoActivity.this, "保存成功！",
							Toast.LENGTH_SHORT).show();
					MyApp.getInstance().setnickName(
							tvNickName.getText().toString());
					MyApp.getInstance().setidCard(tvId.getText().toString());
					MyApp.getInstance().setemail(tvemail.getText().toString());
					// The stored header is replaced only by a non-null, non-empty engine name, so
					// an empty name leaves it unchanged.
					if (imageEngine.getImgName() != null && imageEngine.getImgName().length()>0) {

						MyApp.getInstance().setheader(imageEngine.getImgName());
					}
				} else {
					MyApp.getInstance().setnickName(oldNickName);
					Toast.makeText(UserInfoActivity.this, "保存不成功！",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean tag = false;
		// Back on key-down closes at once without the unsaved-changes dialog and
		// reports the key as unhandled; other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
		} else {
			tag = super.onKeyDown(keyCode, event);
		}
		return tag;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled camera or gallery is not handed on, so imageEngine only gets completed picks.
		if (resultCode != RESULT_CANCELED) {
			imageEngine.ImageAction(requestCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
