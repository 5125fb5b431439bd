/*
 * Shows a waterfall image screen: after loading its layout it builds a waterFallActivity helper
 * with the key "image1" and the scroll, container, progress bar and text view ids, then runs
 * initView and initImage.
 */
package com.melvino.gmf;

import android.app.Activity;
import android.os.Bundle;

import com.melvino.gmf.common.CrashHandler;
import com.melvino.gmf.waterFall.waterFallActivity;

public class WaterfallActivity extends Activity {
	waterFallActivity water1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_waterfall);
		CrashHandler.getInstance().init(this);

		water1 = new waterFallActivity(this, "image1", R.id.waterfall_scroll,
				R.id.waterfall_container, R.id.progressbar, R.id.loadtext);
		water1.initView();
		water1.initImage();

	}

}
