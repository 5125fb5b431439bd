/*
 * Lets the user pick a top-up tier or type a custom amount, and returns the choice to the caller
 * as the result Intent's action string. onCreate reads the "leaguerType2" extra, which holds the
 * current tier name and id. initInfo then fetches the tiers from /czdc/query and builds one
 * checkbox row per tier plus a final custom-amount row. Checking a tier returns "name,id",
 * checking the custom row returns "amount,", and leaving through back or the top bar returns
 * whichever of those the current state gives. All checkboxes share listChk, and isInitClk keeps
 * the programmatic check that restores the earlier tier from closing the screen.
 */
package com.melvino.gmf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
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

public class LeaguerType2Activity extends Activity {
	LinearLayout root;
	EditText tvZidingyi;
	/**
	 * Holds every checkbox built, tier boxes first and the custom row's box last; it is used to
	 * keep one box checked at a time.
	 */
	ArrayList<CheckBox> listChk;
	/**
	 * Name and id of the chosen tier, seeded from the extra and updated whenever a tier box is
	 * checked.
	 */
	String method="";
	String id="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
		initView();
		initInfo();
		// initInfo only starts the request; the rows that fill this list are built later, in its
		// response handler.
		listChk=new ArrayList<CheckBox>();
		CrashHandler.getInstance().init(this);
		initTopbar();
	}
	void initTopbar(){
		 ((TextView)findViewById(R.id.TextViewTitle_topbar0)).setText("充值档次");
		 
		 LinearLayout LinearLayoutback_topbar=(LinearLayout)this.findViewById(R.id.LinearLayoutback_topbar);		  
		 LinearLayoutback_topbar.setOnClickListener(new View.OnClickListener() {
											
							@Override
							public void onClick(View v) {
								// The top-bar back returns the current selection the same way the
								// hardware back key does.
								setMyResult();
							}
		});	
	}
	void initView() {		
		setContentView(R.layout.activity_leaguer_type2);
		// The extra must hold at least two entries: index 0 is the current tier name and index 1
		// its id. A non-empty name arms isInitClk, so the check that restores it does not close
		// the screen.
		method=getIntent().getStringArrayListExtra("leaguerType2").get(0);
		id=getIntent().getStringArrayListExtra("leaguerType2").get(1);
		if (method.length() > 0) {
			isInitClk = true;
		}
		root = (LinearLayout) findViewById(R.id.leaguertype2_root);
	}

	void initInfo() {
		String url = MyApp.getInstance().getMainUrl() + "/czdc/query";
		HttpCookieHelper http = new HttpCookieHelper();
		http.HttpPost_jsonobj(url);
		http.GetResEvent.addCusListener(new CusEventListener() {
			@Override
			public void fireCusEvent(CusEvent e) throws JSONException {
				EventSourceObject eObject = (EventSourceObject) e.getSource();
				if (eObject.getString().indexOf(HttpCookieHelper.errorTip) > -1) {			        
					Toast.makeText(LeaguerType2Activity.this,
							MyApp.getInstance().getNeterrorTip(),
							Toast.LENGTH_SHORT).show();
				} else {
					JSONObject jObj = eObject.getJsonObject();
					String strOk = jObj.getString("msg");
					// Here success means msg equals "OK"; JSON failures propagate as the declared
					// JSONException.
					if (strOk.equals("OK")) {												
						JSONArray dataArray = jObj.getJSONArray("data");
						// Only the "list" array of the first data element is read.
						JSONArray data=dataArray.getJSONObject(0).getJSONArray("list");
						int len = data.length();
						for(int i = 0; i<len; i++){
							 JSONObject dobj = data.getJSONObject(i);
							 String name=comm.getStringByJSONObject(dobj, "mingCheng");
							 String typeid=comm.getStringByJSONObject(dobj, "id");
							 String song=comm.getStringByJSONObject(dobj, "song");
							 String chong=comm.getStringByJSONObject(dobj, "chong");
							 int total=0;
							 try{
							 // A non-numeric song or chong leaves total at 0. For example, song
							 // "100" and chong "500" give "(共600元)", while "abc" gives "(共0元)".
							 total=Integer.parseInt(song)+Integer.parseInt(chong);
							 }catch(Exception e1){}
							 String fullName=name+"(共"+total+"元)";
							 // The tag carries the display text and the id, separated by a comma,
							 // for example "Gold(共600元),12". The checkbox handler splits it back
							 // apart.
							 String tag=fullName+","+typeid;
							 LinearLayout lay;
							 // Only the first tier row gets a 40 dp top margin.
							 if(i==0){
								 lay=GetLinearLayout(tag, 40);
							 }else{
								 lay=GetLinearLayout(tag);
							 }
							 root.addView(lay);
							 root.addView(getHorLine());
							 
							 int len2=listChk.size();		
								for(int j = 0; j<len2; j++){
									// A box whose tag contains the passed-in name gets checked,
									// which fires its listener; with isInitClk set, that listener
									// only clears the flag.
									if(method .length()>0&&listChk.get(i).getTag().toString().indexOf(method)>-1){		
										listChk.get(i).setChecked(true);
										break;
									}
								}
						} 
						// The custom-amount row always comes after all tiers.
						root.addView(GetLinearLayoutZidingyi("自定义：", 40));
						root.addView(getHorLine());
					} else {
						 Toast.makeText(LeaguerType2Activity.this, strOk,
						 Toast.LENGTH_SHORT).show();
					}
				}

			}
		});
	}
	
	View getHorLine(){
		 View Lay1=new View(this);		  
		 Lay1.setBackgroundColor(getResources().getColor(R.color.lineColor));		  
		 // A 1 dp tall divider, inset 30 dp on each side.
		 LinearLayout.LayoutParams Lay1_layoutParams=new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,comm.dipTopx(this,1));
		 Lay1_layoutParams.leftMargin=comm.dipTopx(this,30);
		 Lay1_layoutParams.rightMargin=comm.dipTopx(this,30);
		 Lay1.setLayoutParams(Lay1_layoutParams);	
		 return Lay1;
	}
	
   LinearLayout GetLinearLayout(String txt){
	   return GetLinearLayout(txt, 0);
   }
   
   LinearLayout GetLinearLayout(String txt,int topMargin){
	  // Only the text before the first comma is shown, so the id stays hidden.
	  final String typeName=txt.split(",")[0];
	 
	  LinearLayout Lay1=new LinearLayout(this);		  
	  Lay1.setOrientation(LinearLayout.HORIZONTAL);
	  LinearLayout.LayoutParams Lay1_layoutParams=new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	  Lay1_layoutParams.leftMargin=comm.dipTopx(this,30);
	  Lay1_layoutParams.topMargin=comm.dipTopx(this,topMargin);
	  Lay1.setLayoutParams(Lay1_layoutParams);	  
	  
	  TextView tv1=new TextView(this);
	  // A fixed 250 dp label width keeps the checkboxes in one column.
	  LinearLayout.LayoutParams tv1_layoutParams=new  LinearLayout.LayoutParams(comm.dipTopx(this,250),LinearLayout.LayoutParams.WRAP_CONTENT);	 		 
	  tv1.setText(typeName);
	  tv1.setGravity(Gravity.RIGHT);
	  int getcolor= getResources().getColor(R.color.controlText);		 
	  tv1.setTextColor(getcolor);
	  tv1.setTextSize(18); 
	  // This replaces the RIGHT gravity set a few lines above.
	  tv1.setGravity(Gravity.CENTER_VERTICAL);
	  tv1.setLayoutParams(tv1_layoutParams);					  
	  Lay1.addView(tv1);				 
		  
	  CheckBox cb1 = new CheckBox(this);	
	  cb1.setTag(txt);
	  LinearLayout.LayoutParams cb1_layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	  cb1_layoutParams.weight=1;
	  cb1.setGravity(Gravity.CENTER_VERTICAL);
	  cb1.setLayoutParams(cb1_layoutParams);
	  listChk.add(cb1);
	 
	  cb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

		
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Checking one box unchecks all the others. Uncheck events, including those caused by
			// this loop, do nothing.
			if(isChecked){															
				int len2 = listChk.size();					
				for (int i = 0; i < len2; i++) {
					Object obj=listChk.get(i).getTag();
					if(buttonView.getTag().equals(obj)){	
						listChk.get(i).setChecked(true);
						method=obj.toString().split(",")[0];
						id=obj.toString().split(",")[1];
					}else{
						listChk.get(i).setChecked(false);
					}
				}					
				// A user's check returns "name,id" with result code 0 and closes the screen. The
				// first check after a restore instead clears isInitClk and stays.
				if(!isInitClk){
				setResult(0, new Intent().setAction(method+","+id));	
				finish(); 	
			}
			else{
				isInitClk=false;
			}
			}
			}
	  });	
	  
	  Lay1.addView(cb1);		  	 	 
	  
	 return Lay1;
  }	 
   
   /**
    * True only between restoring the earlier tier and that restore's check event.
    */
   boolean isInitClk=false;
   LinearLayout GetLinearLayoutZidingyi(String txt,int topMargin){
	   final String typeName=txt.split(",")[0];
	  
	   LinearLayout Lay1=new LinearLayout(this);		  
	   Lay1.setOrientation(LinearLayout.HORIZONTAL);
       LinearLayout.LayoutParams Lay1_layoutParams=new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
       Lay1_layoutParams.leftMargin=comm.dipTopx(this,30);
       Lay1_layoutParams.rightMargin=comm.dipTopx(this,40);
  	   Lay1.setLayoutParams(Lay1_layoutParams);	
  	  
       TextView tv1=new TextView(this);
  	   LinearLayout.LayoutParams tv1_layoutParams=new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);	 		 
  	   tv1.setText(typeName);
  	   tv1.setGravity(Gravity.RIGHT);
  	   int getcolor= getResources().getColor(R.color.controlText);		 
  	   tv1.setTextColor(getcolor);
  	   tv1.setTextSize(18);  
  	   tv1.setGravity(Gravity.CENTER_VERTICAL);
  	   tv1.setLayoutParams(tv1_layoutParams);					  
  	   Lay1.addView(tv1);
  	   
  	  tvZidingyi = new EditText(this);
	   // Typing unchecks every box, so no earlier check survives an edited amount.
	   tvZidingyi.addTextChangedListener(new EditChangedListener());
	   tvZidingyi.setTag(txt);
	   tvZidingyi.setHint("输入整数的金额");
	   tvZidingyi.setTextColor(getResources().getColor(R.color.contentTxt));
	   
	   LinearLayout.LayoutParams cb1_layoutParams = new LinearLayout.LayoutParams(
			   LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	   cb1_layoutParams.weight=1;
	   tvZidingyi.setGravity(Gravity.CENTER_VERTICAL);
	   tvZidingyi.setBackground(null);
	   tvZidingyi.setLayoutParams(cb1_layoutParams);
	   Lay1.addView(tvZidingyi);
  	                   
	   CheckBox cb1 = new CheckBox(this);	
	   cb1.setTag(txt);
	   LinearLayout.LayoutParams cb2_layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	   cb1.setGravity(Gravity.CENTER_VERTICAL);
	   cb1.setLayoutParams(cb2_layoutParams);
	   listChk.add(cb1);	   
	   
	   cb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if(isChecked){					
				String txt=tvZidingyi.getText().toString();
				// An empty amount keeps the screen open with a toast. Otherwise the amount is
				// returned followed by a comma and no id.
				if(txt.length()<1){
					Toast.makeText(LeaguerType2Activity.this, "请输入金额！",
							Toast.LENGTH_SHORT).show();
					tvZidingyi.setFocusable(true);
				}else{
				setResult(0, new Intent().setAction(tvZidingyi.getText().toString()+","));	
				finish();
				}
		       }			
		     }
	   });
	    Lay1.addView(cb1);
	 
  	 return Lay1;
   }
   
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {   	   	
   	boolean res=false;
   	// Back key-down returns the selection instead of the default back behaviour; other keys go to
   	// the superclass.
   	if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)){
   		setMyResult();
   		res=true;
       }else{   	    	
	     res=super.onKeyDown(keyCode, event);   						     
       }   	
   	return res;
   }
   
   /**
    * With no box checked, the typed amount is returned with an empty id; otherwise the stored tier
    * name and id are returned.
    */
   void setMyResult(){
	   boolean ischk=false;
	   int len2 = listChk.size();					
		for (int j = 0; j < len2; j++) {
			if(listChk.get(j).isChecked()){
				ischk=true;
				break;
			}
		}
		
		if(!ischk){
			// Before the tiers answer there is no custom field, and so no amount.
			setResult(0, new Intent().setAction((tvZidingyi == null ? "" : tvZidingyi.getText().toString())+","));
		}else{
			setResult(0, new Intent().setAction(method+","+id));
		}		
			finish();
   }
   
   /**
    * Only onTextChanged acts; the other two callbacks are empty.
    */
   class EditChangedListener implements TextWatcher {
		
			
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			int len2 = listChk.size();					
			for (int j = 0; j < len2; j++) {									
				listChk.get(j).setChecked(false);					
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			
		}

	   }
}
