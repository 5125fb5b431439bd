/*
 * Shows the first page of the venue-management menu as a 12-tile grid, and opens a module only
 * when the staff member's permission list names it. onCreate takes that list from the "menus"
 * intent extra. initMenus then fetches every menu name from the server and hands up to 12 of them
 * to initGridLayout. initGridLayout draws the tiles, greys those not permitted and routes taps
 * through startMyActivity. A right fling passes the same list on to ManagerActivity2 for the next
 * twelve entries, and a double back press logs out and closes the app.
 */
package com.melvino.gmf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvino.gmf.MyEvent.CusEvent;
import com.melvino.gmf.MyEvent.CusEventListener;
import com.melvino.gmf.MyEvent.EventSourceObject;
import com.melvino.gmf.MyUI.MyGridLayout;
import com.melvino.gmf.MyUI.MyGridLayout2;
import com.melvino.gmf.common.CrashHandler;
import com.melvino.gmf.common.SysApplication;
import com.melvino.gmf.common.comm;
import com.melvino.gmf.exercise.ExerciseActivity;
import com.melvino.gmf.exercise.ExerciseSignupActivity;
import com.melvino.gmf.http.HttpCookieHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagerActivity extends Activity {
	/**
	 * Assigned only once the menu reply has arrived in initGridLayout, so it is null before that.
	 */
	MyGridLayout2 grid;
	
	public ManagerActivity(){
	}
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mainmanager);
		// Holds the names of the modules this user may open. Every permission check and the
		// greying in getView compare against it by exact string, and an "all" entry in first place
		// is expanded in initMenus.
		arrayListMenus = getIntent().getStringArrayListExtra("menus");
		// The grid is built from the asynchronous server reply, so no tiles exist until that reply
		// fires the listener below.
		initMenus();//先核对权限后，加载模块!!
		CrashHandler.getInstance().init(this);
		
		initTopbar();
	}

	void initTopbar(){
		TextView TextViewTitle_topbar0 = (TextView)findViewById(R.id.TextViewTitle_topbar0);
		TextViewTitle_topbar0.setText("场馆管理");
		LinearLayout LinearLayoutback_topbar = (LinearLayout)findViewById(
				R.id.LinearLayoutback_topbar);
		LinearLayoutback_topbar.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent();
				intent.setClass(ManagerActivity.this, UserInfoActivity.class);
				ManagerActivity.this.startActivity(intent);
			}
			
		});
	}

	
	ArrayList<String> arrayListMenus;
	void initMenus(){
		String url = MyApp.getInstance().getMainUrl() + "/staff/getALLMenus";	  		
		HttpCookieHelper http = new HttpCookieHelper(); 	
		http.HttpPost_jsonobj(url);
		http.GetResEvent.addCusListener(new CusEventListener(){

			@Override
			public void fireCusEvent(CusEvent e) {
				EventSourceObject eObject = (EventSourceObject) e.getSource();
				JSONObject jObj = eObject.getJsonObject();
				String strOk;
				try {
					strOk = jObj.getString("msg");
					int code = Integer.parseInt(jObj.getString("code"));
					if(code > 0){
						JSONArray data = jObj.getJSONArray("data");							
						int len = data.length();	
						String[] titles = new String[12];
														
						// Slot i takes the menu name at position i of the server list. That order
						// must match srcs and the index switch in onItemClick. With fewer than 12
						// entries, the slots past them stay null and are greyed.
						for(int i=0;i<12&&i<len;i++){
							JSONObject JSONObjectdata = data.getJSONObject(i);	
							String menuName=comm.getStringByJSONObject(JSONObjectdata, "menuName");	
							titles[i]=menuName;
						}
						// When the first permission is "all", the list is replaced by every server
						// menu name, not just the 12 shown. The list later passed to
						// ManagerActivity2 therefore unlocks its tiles too. An empty list makes
						// get(0) throw, and the catch below then shows the network error tip.
						if(arrayListMenus.get(0).equals("all")){
							arrayListMenus.clear();
							for(int j=0;j<len;j++){
								JSONObject JSONObjectdata = data.getJSONObject(j);	
								String menuName=comm.getStringByJSONObject(JSONObjectdata, "menuName");	
								arrayListMenus.add(menuName);
							}
						}
						
						if(titles.length>0){
							initGridLayout(titles);
						}
					}else{
						Toast.makeText(getApplicationContext(), strOk, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e1) {
					// Any JSON, number-format or index failure in the handler ends here with the
					// generic network tip instead of the server msg.
					Toast.makeText(getApplicationContext(), MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
				}
				
			}});
	}

	   
    void initGridLayout(final String[] titles){
    	grid = (MyGridLayout2)findViewById(R.id.MyGridLayoutlist);
		
		// A right fling moves to the second page with the current permission list, and a left
		// fling does nothing on this first page.
		grid.setMyonFling(new MyGridLayout2.IMyonFling(){

			@Override
			public void onFlingRight() {
				Intent intent = new Intent();
				intent.putStringArrayListExtra("menus", arrayListMenus);	//传权限列表		
				intent.setClass(ManagerActivity.this, ManagerActivity2.class);
				ManagerActivity.this.startActivity(intent);
			}

			@Override
			public void onFlingLeft() {
				
				
			}
    		
    	});
		grid.setGridAdapter(new MyGridLayout.GridAdapter() {
			
			@Override
			public View getView(int index) {
				// A fresh item view is inflated for each index. The icon comes from srcs and the
				// label from the server title, so both arrays must stay aligned index by index.
				View view = getLayoutInflater().inflate(R.layout.actions_item, null);
				ImageView iv = (ImageView) view.findViewById(R.id.iv);
				TextView tv = (TextView) view.findViewById(R.id.tv);
				
				iv.setImageResource(srcs[index]);
				tv.setText(titles[index]);
				
				if(!arrayListMenus.contains(titles[index])){
					tv.setTextColor(getResources().getColor(R.color.backColor));
				}
				return view;
			}
			
			@Override
			public int getCount() {
				// Always 12, because titles is allocated with 12 slots whatever len is.
				return titles.length;
			}
		});
		grid.setOnItemClickListener(new MyGridLayout.OnItemClickListener() {
			
			@Override
			public void onItemClick(View v, int index) {
				// Each index maps to a fixed module name and target. The permission check uses
				// these literals, not the tile's title, so a server name that differs from its
				// literal blocks the module even when the tile looks enabled.
				if(index==0){
					startMyActivity("商品销售", GoodsSaleActivity.class);
					
				}else if(index==1){					
					startMyActivity("场地租赁", ZulingActivity.class);
				}else if(index==2){					
					startMyActivity("活动报名", ExerciseSignupActivity.class);
				}else if(index==3){					
					startMyActivity("会员管理", LeaguerActivity.class);
				}else if(index==4){					
					startMyActivity("营业支出", IncomeActivity.class);
				}else if(index==5){					
					startMyActivity("商品录入", GoodsActivity.class);
				}else if(index==6){					
					startMyActivity("活动管理", ExerciseActivity.class);
				}else if(index==7){					
					startMyActivity("会员等级", MemberClassActivity.class);
				}else if(index==8){					
					startMyActivity("场地管理", PlaceActivity.class);
				}else if(index==9){					
					startMyActivity("缴费档次", PaymentActivity.class);
					
				}else if(index==10){					
					startMyActivity("员工管理", StaffActivity.class);
				}else if(index==11){					
					startMyActivity("场馆资料", EditActivity.class);
				}
				
				

			}
		});
    }
    
    /**
     * Icons for the 12 tiles in display order. Entry i must match the server menu at position i
     * and the target chosen for index i in onItemClick.
     */
    int[] srcs = new int[]{
        		R.mipmap.goodssale,  R.mipmap.rent,  R.mipmap.baoming, R.mipmap.huiyuanguanli, 
        		R.mipmap.shouzhimingxi,R.mipmap.shangpin, R.mipmap.huodongguanli,R.mipmap.huiyuandengji, 
        		R.mipmap.changdiguihua,R.mipmap.jiaofei,R.mipmap.yuangongdangan, R.drawable.actions_feedback
        		};
    
    
    /**
     * Opens cls only when activityName is in the permission list, and otherwise shows a toast
     * naming the missing permission. Every module is started with request code 0.
     */
    void startMyActivity(String activityName,Class<?> cls){
    	if(arrayListMenus.contains(activityName)){
			Intent intent = new Intent();
			intent.setClass(this, cls);
			this.startActivityForResult(intent, 0);
			
    	}else{
    		Toast.makeText(this, "您没有【"+activityName+"】权限！", Toast.LENGTH_SHORT).show();
    	}
    }
    
	/**
	 * Time of the last back press that did not exit. Starting at 0 makes the first press always
	 * show the prompt.
	 */
	long exitTime = 0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// For example, a press at time t shows the prompt and sets exitTime=t. A second press
			// at t+1500 exits, while one at t+2500 prompts again and restarts the window.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				// Logout is started before finish and SysApplication's exit close the activities.
				Exit();
				finish();
				SysApplication.getInstance().exit();
			}
			// Back is consumed in both branches, so the default back handling never runs, and
			// other keys return false.
			return true;
		}
		return false;
	}
    
	@Override
    public void onDestroy() {
		super.onDestroy();
    }
	
   
   
    void Exit(){
        String url = MyApp.getInstance().getMainUrl() + "/User/userLogout";	  //用户登出		
        
        HttpCookieHelper http = new HttpCookieHelper(); 		    			
        			
		http.HttpPost_bool(url);
			
		// User info is cleared only when the logout reply fires, while the stored cookie is
		// blanked below right away, before any reply.
		http.GetResEvent.addCusListener(new CusEventListener(){
				@Override
				public void fireCusEvent(CusEvent e) {
					
					MyApp.getInstance().clearUserInfo();						
				}});		
		
        MyApp.getInstance().setCookie("");
    }
    
}
