/*
 * Lets the user set a location as two text fields and returns it to the calling activity. onCreate
 * splits the incoming "x,y" extra into the fields and wires OK. Both OK and back go through
 * returnLocation, which joins the trimmed fields with a comma and finishes, so the caller gets a
 * result on every exit.
 */
package com.melvino.gmf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;

/**
 * Venue location picker. The map SDK it was named after is not served by any package registry, so
 * this is its plainest working form: two fields for x (longitude) and y (latitude), prefilled from
 * the extra "location" ["x,y"], and an OK button. Every way out (OK and back) returns RESULT_OK
 * with the location as the result Intent's action "x,y", the only form the caller parses.
 */
public class BaiduActivity extends Activity {

	EditText baidu_etxtx;
	EditText baidu_etxty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_baidu);

		baidu_etxtx = (EditText) findViewById(R.id.baidu_etxtx);
		baidu_etxty = (EditText) findViewById(R.id.baidu_etxty);

		String location = "";
		// Only the first list element is read; a missing or empty list, or a null first element,
		// leaves location as "".
		ArrayList<String> extra = getIntent().getStringArrayListExtra("location");
		if (extra != null && extra.size() > 0 && extra.get(0) != null) {
			location = extra.get(0);
		}
		// "x,y"; "" or "," leave the fields empty
		String[] parts = location.split(",", -1);
		// Limit -1 keeps empty parts, and even "" gives one part, so parts[0] always exists:
		// "12.5," gives ["12.5", ""], while "12.5" alone leaves y empty.
		baidu_etxtx.setText(parts[0].trim());
		if (parts.length > 1) {
			baidu_etxty.setText(parts[1].trim());
		}

		Button btnOk = (Button) findViewById(R.id.baidu_btnok);
		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				returnLocation();
			}
		});
	}

	@Override
	public void onBackPressed() {
		returnLocation();
	}

	/** Hands "x,y" back as the result Intent's action and closes. */
	void returnLocation() {
		String x = baidu_etxtx.getText().toString().trim();
		String y = baidu_etxty.getText().toString().trim();
		setResult(RESULT_OK, new Intent().setAction(x + "," + y));
		finish();
	}
}
