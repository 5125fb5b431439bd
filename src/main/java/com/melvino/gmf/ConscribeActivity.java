/*
 * Shows the activity_conscribe screen with a top bar titled for recruiting a home team.
 */
package com.melvino.gmf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ConscribeActivity extends Activity {
	 @Override
     protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.activity_conscribe);
         initTopbar();
       
	 }
	 /**
	  * The layout has to contain the shared top bar views; tapping the back area just finishes the
	  * activity.
	  */
	 void initTopbar(){
			((TextView) findViewById(R.id.TextViewTitle_topbar0)).setText("招募主队");
			LinearLayout LinearLayoutback_topbar = (LinearLayout) findViewById(R.id.LinearLayoutback_topbar);
			LinearLayoutback_topbar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
}
