/*
 * Shows the second page of the venue-management menu, filled from server menu entries 12 through
 * 23 and gated by the same permission rules as ManagerActivity. onCreate reads the permission list
 * passed by ManagerActivity's right fling. initMenus fetches all menu names and fills the twelve
 * slots, and initGridLayout draws them and wires taps. Only the first tile opens a module, and a
 * left fling closes this page.
 */
package com.melvino.gmf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
import com.melvino.gmf.common.comm;
import com.melvino.gmf.http.HttpCookieHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagerActivity2 extends Activity {
	MyGridLayout2 grid;
	
	public ManagerActivity2(){
	}
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mainmanager2);
		// The list arrives as ManagerActivity left it, already expanded if the user had "all", and
		// this page does no expansion of its own.
		arrayListMenus = getIntent().getStringArrayListExtra("menus");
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
				intent.setClass(ManagerActivity2.this, UserInfoActivity.class);
				ManagerActivity2.this.startActivity(intent);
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
						int pageSize = 12;
						String[] titles = new String[pageSize];
												
						// Server entry i lands in slot i-12. For example, len=15 fills
						// titles[0..2]. Entries past the 24th have no slot on this page.
						for(int i=pageSize;i<len&&i<pageSize*2;i++){			//从第12个开始取
							JSONObject JSONObjectdata = data.getJSONObject(i);	
							String menuName=comm.getStringByJSONObject(JSONObjectdata, "menuName");	
							titles[i-pageSize]=menuName;
						}
						// Blanks the slots that have no server entry, starting at k=len-12. For
						// example, len=15 blanks titles[3..11] and len=5 blanks all 12, while with
						// len of 24 or more k starts at 12 or higher and nothing is blanked.
						for(int k=Math.max(len-pageSize,0);k<pageSize;k++){						
							titles[k]="";						
						}	
						
						if(titles.length>0){
							initGridLayout(titles);
						}
					}else{
						Toast.makeText(getApplicationContext(), strOk, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e1) {
					Toast.makeText(getApplicationContext(), MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
				}
				
			}});
	}

	   
    void initGridLayout(final String[] titles){
    	grid = (MyGridLayout2)findViewById(R.id.MyGridLayoutlist2);
		
		// Only the left fling acts here: finishing returns to the activity that started this page.
		grid.setMyonFling(new MyGridLayout2.IMyonFling(){

			@Override
			public void onFlingRight() {

			}
			@Override
			public void onFlingLeft() {
				
				ManagerActivity2.this.finish();				
			}
    		
    	});
		grid.setGridAdapter(new MyGridLayout.GridAdapter() {
			
			@Override
			public View getView(int index) {
				View view = getLayoutInflater().inflate(R.layout.actions_item, null);
				ImageView iv = (ImageView) view.findViewById(R.id.iv);
				TextView tv = (TextView) view.findViewById(R.id.tv);
				
				// srcs and titles both have 12 entries, so every index below getCount is valid for
				// both.
				iv.setImageResource(srcs[index]);
				tv.setText(titles[index]);
				
				// Unfilled slots hold "". contains("") is false, so they are greyed.
				if(!arrayListMenus.contains(titles[index])){					
					tv.setTextColor(getResources().getColor(R.color.backColor));
				}
				return view;
			}
			
			@Override
			public int getCount() {
				return titles.length;
			}
		});
		grid.setOnItemClickListener(new MyGridLayout.OnItemClickListener() {
			
			@Override
			public void onItemClick(View v, int index) {
				// Only index 0 is handled, so taps on the other tiles do nothing, whatever their
				// title or permission.
				if(index==0){
					startMyActivity("招募主队", ConscribeActivity.class);					
				}						
			}
		});
    }
    
    
    /**
     * Gives the first tile its own icon and the remaining eleven a shared icon.
     */
    int[] srcs = new int[]{
        		R.mipmap.zhaomuzhudui,  R.mipmap.jiahao,  R.mipmap.jiahao, R.mipmap.jiahao, 
        		R.mipmap.jiahao,R.mipmap.jiahao, R.mipmap.jiahao,R.mipmap.jiahao, 
        		R.mipmap.jiahao,R.mipmap.jiahao,R.mipmap.jiahao, R.mipmap.jiahao//加号
        		};
    
    
    /**
     * Uses the same permission gate as ManagerActivity: cls opens only if its literal name is in
     * the list, otherwise a toast names the missing permission.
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
    
}
