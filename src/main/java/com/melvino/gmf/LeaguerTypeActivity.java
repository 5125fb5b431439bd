/*
 * Shows the membership levels fetched from the server as checkbox rows and returns the chosen
 * level to the caller. The caller passes the current level name and id in the "leaguerType" string
 * list, and initView reads them. initInfo posts to /viplevel/query and, on an "OK" reply, builds
 * one row per level with GetLinearLayout, then ticks the box whose tag matches the passed name.
 * Ticking a box makes the boxes act as a single choice and finishes with result code 0 and an
 * Intent whose action is "name,id". The back arrow and the Back key return the current pair
 * unchanged.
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

public class LeaguerTypeActivity  extends Activity {
	 
		LinearLayout root;
		ArrayList<CheckBox> listChk;
		String method="";
		String id="";
		/**
		 * Set when a current level was passed in, so the first check change (the programmatic
		 * preselection) does not close the screen.
		 */
		boolean isInitClk=false;
		@Override 
	    protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// initView must run first because it sets the layout, root, method and id, which
			// initInfo's callback reads.
			initView();
			initInfo();
			listChk=new ArrayList<CheckBox>();
			CrashHandler.getInstance().init(this);
			initTopbar();
		}
		
		void initTopbar(){
			TextView TextViewTitle=(TextView) findViewById(R.id.TextViewTitle_topbar0);
					 
		    TextViewTitle.setText("会员等级");
			LinearLayout LinearLayoutback_topbar=(LinearLayout) findViewById(R.id.LinearLayoutback_topbar);
			LinearLayoutback_topbar.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					// Returns whatever pair is current; if the user chose nothing, this echoes the
					// values passed in.
					setResult(0, new Intent().setAction(method+","+id));
					finish();
				}	
			});
		}
		void initView(){
			setContentView(R.layout.activity_leaguer_type);
	
			// Index 0 holds the level name and index 1 its id; an empty name means there is no
			// current level.
			method=getIntent().getStringArrayListExtra("leaguerType").get(0);
			id=getIntent().getStringArrayListExtra("leaguerType").get(1);
			if(method.length()>0){
				isInitClk=true;
			}
			 root=(LinearLayout) findViewById(R.id.leaguertype_root);
			
		}
		void initInfo(){
		    
			
			String url=MyApp.getInstance().getMainUrl()+"/viplevel/query";
			HttpCookieHelper http=new HttpCookieHelper();
		     http.HttpPost_jsonobj(url);
		     http.GetResEvent.addCusListener(new CusEventListener(){
				public void fireCusEvent(CusEvent e) throws JSONException  {
					EventSourceObject eObject = (EventSourceObject)e.getSource(); 
					// A reply containing the helper's error marker is treated as a network
					// failure.
					if(eObject.getString().indexOf(HttpCookieHelper.errorTip)>-1){
						Toast.makeText(LeaguerTypeActivity.this, MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
						
					}else{

					    
					 
				    	JSONObject jObj=eObject.getJsonObject();
						String  strOk=jObj.getString("msg");
						if(strOk.equals("OK")){
						        	JSONArray data=jObj.getJSONArray("data");
					        	int len=data.length();
					        	for(int i=0;i<len;i++){
						
									JSONObject dobj=data.getJSONObject(i);
									String typeName=dobj.getString("dengJiMing");
									String typeid=dobj.getString("id");
								        		// The "name,id" string becomes the checkbox tag and
								        		// is later split back into method and id.
								        		String tag=typeName+","+typeid;
					                final  LinearLayout lay;
					                // Only the first row gets a 40 dp top margin, which separates
					                // the list from the top bar.
					                if(i==0){
					                	 lay=GetLinearLayout(tag,40);
					                }else{
					                	lay=GetLinearLayout(tag);
					                }
							     
				    		         
						   
							root.addView(lay);
							
							root.addView(getHorLine());
							
							// Runs after each row is added, so the preselection happens as soon as
							// the matching row exists. The trailing comma in the prefix keeps a
							// name "A" from matching the tag "AB,7". Re-checking a box that is
							// already checked does not fire its listener again.
							int len2=listChk.size();
								for(int j=0;j<len2;j++){
									if(method.length()>0&&listChk.get(j).getTag().toString().startsWith(method+",")){
										listChk.get(j).setChecked(true);
										break;
									}
								}
				    }
						}else{
							// Any msg other than "OK" is shown to the user as-is.
							Toast.makeText(LeaguerTypeActivity.this, strOk, Toast.LENGTH_SHORT).show();
						}
				
					} 
				}
			});

		}
		/**
		 * Builds a 1 dp divider that spans the width minus 30 dp on each side.
		 */
		View getHorLine(){
			 View Lay1=new View(this);
			 Lay1.setBackgroundColor(getResources().getColor(R.color.lineColor));
		      LinearLayout.LayoutParams Lay1_layoutParams =
		    		  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,comm.dipTopx(this, 1));
		      Lay1_layoutParams.leftMargin=comm.dipTopx(this, 30);
		      Lay1_layoutParams.rightMargin=comm.dipTopx(this, 30);
			 Lay1.setLayoutParams(Lay1_layoutParams);
			
			 return Lay1;
		}
		 
			LinearLayout GetLinearLayout(String txt){
				return  GetLinearLayout(txt,0);
			}
			LinearLayout GetLinearLayout(String txt,int topMargin){
			// Only the text before the first comma is shown; the id stays in the tag.
			String typeName=	txt.split(",")[0];
				LinearLayout Lay1=new LinearLayout(this);
				Lay1.setOrientation( LinearLayout.HORIZONTAL);
				  LinearLayout.LayoutParams Lay1_layoutParams =
						  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				  Lay1_layoutParams.leftMargin=comm.dipTopx(this, 30);
				  Lay1_layoutParams.topMargin=comm.dipTopx(this, topMargin);
				Lay1.setLayoutParams(Lay1_layoutParams);
				
					TextView tv1=new TextView(this);
					  LinearLayout.LayoutParams tv1_layoutParams=new LinearLayout.LayoutParams(comm.dipTopx(this, 150),
					  LinearLayout.LayoutParams.WRAP_CONTENT);
					tv1.setText(typeName);
					tv1.setGravity(Gravity.RIGHT);
					int getcolor=getResources().getColor(R.color.controlText);
					tv1.setTextColor(getcolor);
					tv1.setTextSize(18);
					tv1.setGravity(Gravity.CENTER_VERTICAL);
					tv1.setLayoutParams(tv1_layoutParams);
					Lay1.addView(tv1);
					
					CheckBox cb1=new CheckBox(this);
					  LinearLayout.LayoutParams cb1_layoutParams=new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT,
					  LinearLayout.LayoutParams.WRAP_CONTENT);
					  // Weight 1 lets the checkbox take the width left over after the 150 dp
					  // label.
					  cb1_layoutParams.weight=1;
					  cb1.setGravity(Gravity.CENTER_VERTICAL);
						cb1.setLayoutParams( cb1_layoutParams);
				 
					 cb1.setTag(txt);
					 listChk.add(cb1);
					 cb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							public void onCheckedChanged(CompoundButton buttonView,
									boolean isChecked) {
								// Uncheck events are ignored. The loop below unchecks every other
								// box, which fires their listeners with false, so only a check
								// drives the selection.
								if(isChecked){
								int len= 	listChk.size();
								for(int i=0;i<len;i++){
									Object obj=listChk.get(i).getTag();
									if(buttonView.getTag().equals(obj)){
										listChk.get(i).setChecked(true);
										  method=obj.toString().split(",")[0];
											id=obj.toString().split(",")[1];
										
									}else{
										listChk.get(i).setChecked(false);
									}
								} 
								// The preselection check only clears the flag; any later check by
								// the user returns the new pair and closes the screen.
								if(isInitClk){
									isInitClk=false;
								}else{
									setResult(0, new Intent().setAction(method+","+id));
									finish();
								}
								}
							}
						});
						Lay1.addView(cb1);
						
			 
				
				return Lay1;
			}
	
		@Override // 重写此方法
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Acts only on the key-down of Back and returns the same result as the top-bar back
			// arrow.
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				setResult(0, new Intent().setAction(method+","+id));
    			finish();
				return true; // 事件已处理
			}
			return super.onKeyDown(keyCode, event);
		}
	
	}
