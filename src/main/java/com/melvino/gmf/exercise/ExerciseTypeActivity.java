/*
 * Lets the user tick sites from a list fetched from the server and returns the ticked names and
 * ids to the caller. initView seeds the selection lists method and id from the "placeType" extra.
 * initInfo posts a query, and when the reply event arrives it adds one checkbox row per site,
 * pre-ticking each row whose name is already in method. Checkbox listeners keep method and id in
 * step with the ticks, and myexit, reached from the back key or the top bar, packs both lists into
 * the result.
 */
package com.melvino.gmf.exercise;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvino.gmf.MyApp;
import com.melvino.gmf.MyEvent.CusEvent;
import com.melvino.gmf.MyEvent.CusEventListener;
import com.melvino.gmf.MyEvent.EventSourceObject;
import com.melvino.gmf.R;
import com.melvino.gmf.common.CrashHandler;
import com.melvino.gmf.common.comm;
import com.melvino.gmf.http.HttpCookieHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExerciseTypeActivity extends Activity {
	LinearLayout root;
	ArrayList<CheckBox> listChk;
	/**
	 * Selected site names, appended in step with id; after initView only the checkbox listener
	 * changes this list or id, and myexit reads them.
	 */
	ArrayList<String> method;
	ArrayList<String> id;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CrashHandler.getInstance().init(this);
		// initView must run before initInfo: it sets the content view and root, which the reply
		// handler adds rows to, and it fills method, which decides which rows start ticked.
		initView();
		initInfo();
		listChk = new ArrayList<CheckBox>();
		initTopbar();
	}

	void initTopbar(){
		TextView tv = (TextView) findViewById(R.id.TextViewTitle_topbar0);
		tv.setText("场地选择");
		LinearLayout LinearLayoutback_topbar = (LinearLayout) findViewById(R.id.LinearLayoutback_topbar);

		LinearLayoutback_topbar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				myexit();
			}
		});
	}
	void initView(){
		setContentView(R.layout.activity_placetype);
		method = new ArrayList<String>();
		id = new ArrayList<String>();
		// The "placeType" extra must hold two elements. Element 0 is the comma-separated name list
		// and element 1 the id list, e.g. "3,7," gives ids "3" and "7", since split drops trailing
		// empty strings.
		ArrayList<String> liststr = getIntent().getStringArrayListExtra("placeType");
		String strId = liststr.get(1);
		// 对id进行分割
		String[] strids = strId.split(",");
		int i = 0;
		for (; i < strids.length; i++) {
			id.add(strids[i]);
		}

		String[] strmethods = liststr.get(0).split(",");
		for (i = 0; i < strmethods.length; i++) {
			method.add(strmethods[i]);
		}
		root = (LinearLayout)findViewById(R.id.placetype_root);
	}
	void initInfo(){
		// Asks the server for sites with leixing "-1"; the reply arrives through http.GetResEvent,
		// whose listener is registered just after the post.
		String url = MyApp.getInstance().getMainUrl() +"/cd/query";
		HttpCookieHelper http = new HttpCookieHelper();
	 
		HashMap<String, String>dataMap = new HashMap<String,String>();
		dataMap.put("leixing", "-1"); 
		http.HttpPost_jsonobj(url, dataMap);
		http.GetResEvent.addCusListener(
			new CusEventListener(){
				public void fireCusEvent(CusEvent e) throws JSONException {
					EventSourceObject eObject = (EventSourceObject) e.getSource();
					String strError = eObject.getString();
					// The helper's error listener publishes a string starting with errorTip, such
					// as "error:" followed by the Volley error, so a match means the request
					// failed rather than returned JSON.
					if(strError.indexOf(HttpCookieHelper.errorTip)>-1){
						Toast.makeText(ExerciseTypeActivity.this, MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
					}
					else{
						JSONObject jObj = eObject.getJsonObject();
						String strOk = jObj.getString("msg");
						// Only a msg of exactly "OK" builds rows; any other msg is shown to the
						// user as a toast.
						if (strOk.equals("OK")){
							JSONArray data = jObj.getJSONArray("data");
							int len = data.length();
							for(int i = 0 ; i<len;i++){
								JSONObject dobj = data.getJSONObject(i);
								String name = dobj.getString("siteNumber"); 
								String typeid = dobj.getString("id");
								// The tag packs "siteNumber,id", e.g. "A1,15". The row builder and
								// the checkbox listener split it at every comma, so a
								// siteNumber that contains a comma would shift both fields.
								String tag = name+","+typeid;
								LinearLayout lay;
								// Only the first row gets a 10 dp top margin; later rows use 0.
								if (i==0)
									lay = GetLinearLayout(tag,10);
								else
									lay = GetLinearLayout(tag);
								root.addView(lay);
								// A divider follows every row, the last one included.
								root.addView(getHorLine());
							}				
						}
						else{
							Toast.makeText(ExerciseTypeActivity.this, strOk, Toast.LENGTH_SHORT).show();
						}
					}
				}});
	}
	
	
	View getHorLine(){
		View Lay1 = new View(this);
		Lay1.setBackgroundColor(getResources().getColor(R.color.lineColor));
		LinearLayout.LayoutParams Lay1_layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, comm.dipTopx(this,1));
		Lay1_layoutParams.leftMargin = comm.dipTopx(this,30);
		Lay1_layoutParams.rightMargin = comm.dipTopx(this,30);
		Lay1.setLayoutParams(Lay1_layoutParams);
		return Lay1;
	}
	
	LinearLayout GetLinearLayout(String txt){
		return GetLinearLayout(txt,0);
	}
	
	LinearLayout GetLinearLayout(String txt,int topMargin){
		// txt is the "siteNumber,id" tag; element 0, the name, labels the row and is looked up in
		// method to pre-tick it.
		String typeName = txt.split(",")[0];
		LinearLayout Lay1 = new LinearLayout(this);
		Lay1.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams Lay1_layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        Lay1_layoutParams.leftMargin = comm.dipTopx(this,50);
        Lay1_layoutParams.topMargin = comm.dipTopx(this,topMargin);
		Lay1.setLayoutParams(Lay1_layoutParams);
			
			TextView tv1 = new TextView(this);
			// The label is fixed at 150 dp wide, and the checkbox's weight of 1 gives it the rest
			// of the row.
			LinearLayout.LayoutParams tv1_layoutParams = new LinearLayout.LayoutParams(comm.dipTopx(this,150), LinearLayout.LayoutParams.WRAP_CONTENT);
			tv1.setText(typeName);
			int getcolor = getResources().getColor(R.color.controlText);
			tv1.setTextColor(getcolor);
			tv1.setTextSize(18);
			tv1.setGravity(Gravity.CENTER_VERTICAL);
			tv1.setLayoutParams(tv1_layoutParams);
			Lay1.addView(tv1);
			
			CheckBox cb1 = new CheckBox(this); 
			cb1.setTag(txt);
			// setChecked runs before the change listener is attached, so pre-ticking fires nothing
			// and does not add the name and id a second time.
			if(method.indexOf(typeName)>-1)
				cb1.setChecked(true);
			LinearLayout.LayoutParams cb1_layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			cb1_layoutParams.weight = 1;
			cb1.setGravity( Gravity.CENTER_VERTICAL);
			cb1.setLayoutParams(cb1_layoutParams);
			listChk.add(cb1);
			
			cb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// For tag "A1,15", ticking appends "A1" to method and "15" to id, and
					// unticking removes the first equal entry from each list.
					Object obj = buttonView.getTag();
					if (isChecked) {
						method.add(obj.toString().split(",")[0]);
						id.add(obj.toString().split(",")[1]);
					} else {
						method.remove(obj.toString().split(",")[0]);
						id.remove(obj.toString().split(",")[1]);
					}
				}});
			Lay1.addView(cb1);
			
		return Lay1;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rtn = false;
		// Only the down action of the back key ends the screen through myexit and returns true to
		// consume it; other keys keep the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)&& event.getAction() == KeyEvent.ACTION_DOWN) {
			myexit();
			rtn = true;
		}else
		{
			rtn = super.onKeyDown(keyCode, event);
		}
		return rtn;
	}

	void myexit(){
		
		// Joins each non-empty entry with a trailing comma; empty entries, such as the single ""
		// that splitting an empty extra gives, are skipped.
		String methods = "";
		for(int i=0;i<method.size();i++){
			if(method.get(i).length()>0)
				methods += method.get(i)+",";
		}
		String ids="";
		for(int i=0;i<id.size();i++){
			if(id.get(i).length()>0)
				ids += id.get(i)+",";
		}
		// The result travels as the intent's action string "names;ids" with result code 0, e.g.
		// method ["A1","B2"] and id ["15","16"] give "A1,B2,;15,16,".
		setResult(0, new Intent().setAction(methods + ";" + ids));
		finish();
	}
}
