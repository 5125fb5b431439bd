/*
 * Shows settlement methods fetched from the server as rows of a label and a checkbox, and returns
 * the chosen one to the caller. The caller passes a current name and id in the "balanceMethod"
 * string list. The page then requests the list and builds one row per returned entry, ticking the
 * row whose name matches. The fields method and id hold the current choice. Ticking, the top-bar
 * back button and the Back key each set RESULT_CANCELED with an intent whose action is
 * "method,id".
 */
package com.melvino.gmf;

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

public class BalanceMethodActivity extends Activity {
	/**
	 * Both start as the caller's values and only a tick overwrites them, so leaving without a tick
	 * returns what came in.
	 */
	String method="";
	String id = "";
	LinearLayout root;
	// set when a method is preselected, so its initial check does not close the page
	boolean isInitClk =  false;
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
		TextView TextViewTitle = (TextView)findViewById(R.id.TextViewTitle_topbar0);
		TextViewTitle.setText("结算方式");
		LinearLayout LinearLayoutback_topbar =(LinearLayout)findViewById(R.id.LinearLayoutback_topbar);
		LinearLayoutback_topbar.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
		    	setResult(RESULT_CANCELED,new Intent().setAction(method+","+id));
        		BalanceMethodActivity.this.finish();
	        }
	    });
	}
	void initView(){
		setContentView(R.layout.activity_balance_method);
		// Index 0 is the preselected name and index 1 its id; an empty name means nothing is
		// preselected, so isInitClk stays false.
		method = getIntent().getStringArrayListExtra("balanceMethod").get(0);
		id = getIntent().getStringArrayListExtra("balanceMethod").get(1);
		if(method.length()>0){
			isInitClk = true;
		}
   		root = (LinearLayout)findViewById(R.id.balanceMethod_root);
	}
	void initInfo(){
		String url = MyApp.getInstance().getMainUrl()+"/cgd/getQingSuanFangShi";
		HttpCookieHelper http = new HttpCookieHelper();
		http.HttpPost_jsonobj(url);
		// The reply comes through GetResEvent. Text containing the error marker shows the network
		// tip; otherwise "msg" must equal "OK", and any other msg is shown as a toast.
		http.GetResEvent.addCusListener(new CusEventListener() {			
			@Override
			public void fireCusEvent(CusEvent e) throws JSONException {
				EventSourceObject eObject = (EventSourceObject)e.getSource();
				if(eObject.getString().indexOf(HttpCookieHelper.errorTip)>-1)
				{
					Toast.makeText(BalanceMethodActivity.this, MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
				}
				else
				{
					JSONObject jObj = eObject.getJsonObject();
					String strOk = jObj.getString("msg");
					if(strOk.equals("OK")){
						// The first element of "data" is itself the array of entries, each read
						// for its "type" label and "id".
						JSONArray data = (JSONArray) jObj.getJSONArray("data").get(0);
						int len=data.length();
						for(int i=0;i<len;i++){
							JSONObject dobj = data.getJSONObject(i);
							String name = dobj.getString("type");
							String typeid = dobj.getString("id");
							// The tag keeps both parts, e.g. type "A" with id "7" gives "A,7",
							// which the checkbox listener later splits back into method and id.
							String tag = name+","+typeid;
							LinearLayout lay =null;
							// Only the first row gets a 40dip top gap; later rows get 0.
							if(i==0){
								lay = GetLinearLayout(tag,40);
							}else{
								lay = GetLinearLayout(tag);
							}
							root.addView(lay);
							root.addView(getHorLine());
							int len2=listChk.size();
							for(int j=0;j<len2;j++){
								if(method.length()>0){
									// A row is checked when its name is the preselected name.
									// That check fires the row's listener, and isInitClk keeps it
									// from closing the page.
									if(listChk.get(i).getTag().toString().startsWith(method+",")){
										listChk.get(i).setChecked(true);
									}
								}
							}
						}
					}else{
						Toast.makeText(BalanceMethodActivity.this, strOk, Toast.LENGTH_SHORT).show();
					}
				}
				// the flag covers only the preselection's tick; with no row of that name, the
				// user's first pick counts
				isInitClk = false;
			}
		});
	}
	View getHorLine(){
		//水平分割线
   		View Lay1 = new View(this);
   		Lay1.setBackgroundColor(getResources().getColor(R.color.lineColor));
   		LinearLayout.LayoutParams Lay1_layoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,comm.dipTopx(this,1));
   		Lay1_layoutParams.leftMargin=comm.dipTopx(this,30);
   		Lay1_layoutParams.rightMargin=comm.dipTopx(this,30);
   		Lay1.setLayoutParams(Lay1_layoutParams);
   		return Lay1;
	}
	/**
	 * Holds one checkbox per row, in the order GetLinearLayout builds them.
	 */
	ArrayList<CheckBox> listChk;
	LinearLayout GetLinearLayout(String txt){
		return GetLinearLayout(txt,0);
	}
	LinearLayout GetLinearLayout(String txt,int topMargin) {
		String typeName = txt.split(",")[0];
		LinearLayout Lay1 = new LinearLayout(this);
   		Lay1.setOrientation(LinearLayout.HORIZONTAL);
   		LinearLayout.LayoutParams Lay1_layoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
   		Lay1_layoutParams.leftMargin=comm.dipTopx(this,30);
   		Lay1_layoutParams.topMargin=comm.dipTopx(this,topMargin);
   		Lay1.setLayoutParams(Lay1_layoutParams);
   		
   		TextView tv1 = new TextView(this);
   		// The label column is fixed at 150dip, and the checkbox with weight 1 takes the rest of
   		// the row.
   		LinearLayout.LayoutParams tv1_layoutParams=new LinearLayout.LayoutParams(comm.dipTopx(this,150),LinearLayout.LayoutParams.WRAP_CONTENT);
   		tv1.setText(typeName);
   		tv1.setGravity(Gravity.RIGHT);
   		int getcolor = getResources().getColor(R.color.controlText);
   		tv1.setTextColor(getcolor);
   		tv1.setTextSize(18);
   		// This call replaces the RIGHT gravity set above, so the label ends up only vertically
   		// centred.
   		tv1.setGravity(Gravity.CENTER_VERTICAL);
   		tv1.setLayoutParams(tv1_layoutParams);
   		Lay1.addView(tv1);
   		
   		CheckBox cb1 = new CheckBox(this);
   		cb1.setTag(txt);
   		LinearLayout.LayoutParams cb1_layoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		cb1_layoutParams.weight=1;
		cb1.setGravity(Gravity.CENTER_VERTICAL);
   		cb1.setLayoutParams(cb1_layoutParams);
   		listChk.add(cb1);
   		cb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Keeps a single box ticked: the box whose tag equals the one just ticked stays
				// set and every other box is cleared. Clearing a box calls this listener with
				// isChecked false, which does nothing.
				if(isChecked){
					int len=listChk.size();
			   		for(int i=0;i<len;i++){
			   			Object obj = listChk.get(i).getTag();
			   			if(buttonView.getTag().equals(obj)){
			   				listChk.get(i).setChecked(true);
			   				String tag = obj.toString();
			   				// For tag "A,7", method becomes "A" and id becomes "7".
			   				method = tag.split(",")[0];
			   				id = tag.split(",")[1];
			   			}else{
			   				listChk.get(i).setChecked(false);
			   			}
			   		}
			   		// A tick made while isInitClk is set is the preselection's, so it only clears
			   		// the flag and the page stays open. Any later tick ends the page with the
			   		// choice.
			   		if(!isInitClk){
			   			setResult(RESULT_CANCELED,new Intent().setAction(method+","+id));
                		BalanceMethodActivity.this.finish();
		   			}else{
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
        boolean consumed = false;
        // Only the down action of Back is handled here; every other key goes to the default
        // handling.
        if (keyCode==KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_DOWN){//返回事件
        	setResult(RESULT_CANCELED,new Intent().setAction(method+","+id));
			this.finish();
        	consumed = true;
        }else{
        	consumed =  super.onKeyDown(keyCode, event);
        }
        return consumed;
    }
}
