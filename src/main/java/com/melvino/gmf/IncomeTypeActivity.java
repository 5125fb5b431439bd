/*
 * Offers the categories returned by the server as a column of checkboxes and hands the picked one
 * back to the caller as the intent action "name,id". The caller passes the current name and id
 * under "incomeType". A non-empty name sets isInitClk, so the preset row can be ticked on load
 * without closing the screen. Picking any other row stores its name and id in method and id, then
 * finishes at once. The top-bar back button and the hardware back key finish with whatever method
 * and id hold.
 */
package com.melvino.gmf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvino.gmf.MyEvent.CusEvent;
import com.melvino.gmf.MyEvent.CusEventListener;
import com.melvino.gmf.MyEvent.EventSourceObject;
import com.melvino.gmf.common.CrashHandler;
import com.melvino.gmf.common.comm;
import com.melvino.gmf.http.HttpCookieHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncomeTypeActivity extends Activity {
	 
	/**
	 * Every row's checkbox in display order; each checkbox's tag is its "name,id" string.
	 */
	ArrayList<CheckBox> listChk;
	LinearLayout root;	
	String method = "";
	String id = "";
	/**
	 * While set, the next checked-change event only clears the flag instead of returning a result
	 * and closing.
	 */
	boolean isInitClk = false;  
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		CrashHandler.getInstance().init(this);
		
		initView();
		
		initInfo();
		
		listChk = new ArrayList<CheckBox>();
		
		
		initTopbar();
	}
	
	void initTopbar(){
		TextView TextViewTitle_topbar = (TextView)findViewById(R.id.TextViewTitle_topbar0);
		TextViewTitle_topbar.setText("项目类别");
		
		LinearLayout LinearLayoutback_topbar = (LinearLayout)findViewById(R.id.LinearLayoutback_topbar);
		LinearLayoutback_topbar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				// Result code 0 is sent on every exit; the caller reads only the action string.
				IncomeTypeActivity.this.setResult(0, new Intent().setAction(method+","+id));
				finish();
			}
		});
	}
	
	void initView(){
	
		setContentView(R.layout.activity_incometype);
		
		// Element 0 is the preset name and element 1 its id; both may be empty.
		method = getIntent().getStringArrayListExtra("incomeType").get(0);
		id = getIntent().getStringArrayListExtra("incomeType").get(1);
		
		if(method.length()>0){
			isInitClk = true;
		}
		
		
		root = (LinearLayout)findViewById(R.id.incometype_root);		
		
	}
	
	void initInfo(){	
		String url =  MyApp.getInstance().getMainUrl() + "/zclb/query";
		HttpCookieHelper http = new HttpCookieHelper();
		http.HttpPost_jsonobj(url);
		http.GetResEvent.addCusListener(new CusEventListener() {
			@Override
			public void fireCusEvent(CusEvent e) throws JSONException {
				EventSourceObject eObject = (EventSourceObject)e.getSource();
				if(eObject.getString().indexOf(HttpCookieHelper.errorTip)>-1){
	    			Toast.makeText(IncomeTypeActivity.this, MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
				}
				else{					
					final JSONObject jObj = eObject.getJsonObject();
					
					String strOk = jObj.getString("msg");
					// Only a "msg" of "OK" builds the list; any other message is shown as a toast.
					if(strOk.equals("OK")){					
						final JSONArray data = jObj.getJSONArray("data");
						int len = data.length();
						
						JSONArray data2 = new JSONArray();
						// Copies the array back to front, so the last category the server sent is
						// shown first.
						for(int k=len-1;k>-1;k--){
							data2.put(data.get(k));
						}
						
						for(int i=0;i<len;i++){
							JSONObject dobj = data2.getJSONObject(i);
							String name = dobj.getString("leiBie");
							String typeid = dobj.getString("id");
							String tag = name+","+typeid;
							
							
							LinearLayout lay;
							
							// The first row gets a 40 dp top margin and later rows none.
							if(i == 0){
								lay = GetLinearLayout(tag,40);
							}
							else{
								lay = GetLinearLayout(tag);
							}							
							root.addView(lay);							
							root.addView(getHorLine());	
							
							
							// Checks the row just added when its name is the preset name.
							// That check goes through onCheckedChanged with isInitClk set, so the
							// screen stays open.
							int len2 =listChk.size();
							for(int j=0;j<len2;j++){
								// The comma in the prefix keeps a name from matching a longer one,
								// e.g. preset "A" matches "A,3" but not "AB,4".
								if(method.length()>0&&listChk.get(i).getTag().toString().startsWith(method+",")){
									listChk.get(i).setChecked(true);
									break;
								}
							}
						}
					}
					else{
						Toast.makeText(IncomeTypeActivity.this, strOk, Toast.LENGTH_SHORT).show();
					}
				}	
				// the flag covers only the preset's tick; with no row of that name, the user's
				// first pick counts
				isInitClk = false;
			}
		});		
		
		
	}

	View getHorLine(){
		View Lay1 = new View(this);	
		Lay1.setBackgroundColor(getResources().getColor(R.color.lineColor));
		// A 1 dp high divider inset 30 dp on both sides.
		LinearLayout.LayoutParams Lay1_layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,comm.dipTopx(this,1));
		Lay1_layoutParams.leftMargin = comm.dipTopx(this,30);
		Lay1_layoutParams.rightMargin = comm.dipTopx(this,30);		
		Lay1.setLayoutParams(Lay1_layoutParams);
		return Lay1;
	}
	LinearLayout GetLinearLayout(final String txt){
		return GetLinearLayout(txt,0);
	}
	LinearLayout GetLinearLayout(final String txt,int topMargin){
		// The label is the text before the first comma of the "name,id" tag.
		String typeName = txt.split(",")[0];
		
		LinearLayout Lay1 = new LinearLayout(this);	
		Lay1.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams Lay1_layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		Lay1_layoutParams.leftMargin = comm.dipTopx(this,30);
		Lay1_layoutParams.topMargin = comm.dipTopx(this,topMargin);
		Lay1.setLayoutParams(Lay1_layoutParams);
		
		TextView tv1 = new TextView(this);
		LinearLayout.LayoutParams tv1_layoutParams = new LinearLayout.LayoutParams(comm.dipTopx(this,150),LayoutParams.WRAP_CONTENT);		
		tv1.setText(typeName);
		tv1.setGravity(Gravity.RIGHT);
		int getcolor = getResources().getColor(R.color.contentTxt);
		tv1.setTextColor(getcolor);		
		tv1.setTextSize(18);		
		tv1.setGravity(Gravity.CENTER_VERTICAL);
		tv1.setLayoutParams(tv1_layoutParams);
		Lay1.addView(tv1);
		
		CheckBox cb1 = new CheckBox(this);
		cb1.setTag(txt);		
		LinearLayout.LayoutParams cb1_layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);		
		cb1_layoutParams.weight = 1;		
		cb1.setGravity(Gravity.CENTER_VERTICAL);
		cb1.setLayoutParams(cb1_layoutParams);
		// Registering the checkbox is what lets the checked-change handler below find and untick
		// it.
		listChk.add(cb1);
		cb1.setOnCheckedChangeListener(new OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking is ignored, so the untick calls made inside this loop do nothing.
				// Rows whose tag equals the clicked one's are ticked and the rest cleared, which
				// keeps a single choice, and method and id take the clicked row's two parts.
				if(isChecked){
					int len = listChk.size();
					for(int i=0;i<len;i++){
						Object obj = listChk.get(i).getTag();
						if(buttonView.getTag().equals(obj)){
							listChk.get(i).setChecked(true);		
							method = obj.toString().split(",")[0];
							id = obj.toString().split(",")[1];
						}	
						else{
							listChk.get(i).setChecked(false);
						}
					}					
					
					 
					// A user pick returns the choice and closes; the preset tick made during
					// loading only clears the flag.
					if(!isInitClk){
						IncomeTypeActivity.this.setResult(0, new Intent().setAction(method+","+id));
						finish();	

					}
					else{
						isInitClk = false;
					}
				}
				
			}
		});
		Lay1.addView(cb1);		
		
		return Lay1;
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean handled = false;
    	// Back returns the current choice exactly as the top-bar back button does; other keys keep
    	// their default handling.
    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
    		setResult(0, new Intent().setAction(method+","+id));
    		finish();
		    handled = true;
       }else{
           handled = super.onKeyDown(keyCode, event);
       }
        return handled;
    }
}
