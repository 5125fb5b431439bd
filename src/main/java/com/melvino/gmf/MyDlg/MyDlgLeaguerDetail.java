/*
 * Shows a read-only member record in the shared dialog frame: initData binds eight text views from
 * the inherited layout and fills them from a string array, and the OK button is relabelled to
 * close the dialog while the cancel button is hidden.
 */
package com.melvino.gmf.MyDlg;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.melvino.gmf.R;

/***
 * 会员资料对话框
 */
public class MyDlgLeaguerDetail extends MyDlg {
	TextView exercisesignup_txt1;
	TextView exercisesignup_txt2;
	TextView exercisesignup_txt3;
	TextView exercisesignup_txt4;
	TextView exercisesignup_txt5;
	TextView exercisesignup_txt6;
	TextView exercisesignup_txt7;
	TextView exercisesignup_txt8;

	EditText leaguer_txttel;
	EditText leaguer_txtmerberclass;
	Spinner mSpinner;
	Activity activity;

	public MyDlgLeaguerDetail(Activity _activity, String _title) {
		super(_activity, _title);

		activity = _activity;
	}

	/**
	 * 初始化数据
	 */
	public void initData(final String[] strs, String id) {
		initUI();// 初始化控件

		exercisesignup_txt1.setText(strs[0]);
		exercisesignup_txt2.setText(strs[1]);
		exercisesignup_txt3.setText(strs[4]);
		exercisesignup_txt4.setText(strs[5]);
		exercisesignup_txt5.setText(strs[3]);
		exercisesignup_txt6.setText(strs[6]);
		exercisesignup_txt7.setText(strs[7]);
		exercisesignup_txt8.setText(strs[8]);

	}

	int typeChangeNum = 0;

	/**
	 * 初始化控件
	 */
	void initUI() {
		exercisesignup_txt1 = (TextView) layout
				.findViewById(R.id.exercisesignup_txt1);
		exercisesignup_txt2 = (TextView) layout
				.findViewById(R.id.exercisesignup_txt2);
		exercisesignup_txt3 = (TextView) layout
				.findViewById(R.id.exercisesignup_txt3);
		exercisesignup_txt4 = (TextView) layout
				.findViewById(R.id.exercisesignup_txt4);
		exercisesignup_txt5 = (TextView) layout
				.findViewById(R.id.exercisesignup_txt5);
		exercisesignup_txt6 = (TextView) layout
				.findViewById(R.id.exercisesignup_txt6);
		exercisesignup_txt7 = (TextView) layout
				.findViewById(R.id.exercisesignup_txt7);
		exercisesignup_txt8 = (TextView) layout
				.findViewById(R.id.exercisesignup_txt8);
		// 关闭对话框
		Button btnOk = (Button) layout.findViewById(R.id.btnOk_dlg);
		btnOk.setText("关闭");
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
		Button btnCanel = (Button) layout.findViewById(R.id.btnCanel_dialog);
		// GONE rather than INVISIBLE, so the hidden button frees its layout space and only the
		// close button remains.
		btnCanel.setVisibility(View.GONE);
	}

}
