/*
 * Lists membership levels with their discounts and lets the user add, edit or delete them,
 * reloading from the server after each change. initInfo queries the level list and turns each
 * record into a row map. setSoure binds those rows to a slide list with edit and delete buttons.
 * Add and edit go through a MyDlgMemberclass dialog whose OK callback calls initInfo, while delete
 * confirms through MyDialog before del posts the id and reloads on success. A network failure
 * shows a toast, but a malformed reply is dropped silently and leaves the list as it was.
 */
package com.melvino.gmf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvino.gmf.MyDlg.IMyDlg;
import com.melvino.gmf.MyDlg.MyDlg;
import com.melvino.gmf.MyDlg.MyDlgMemberclass;
import com.melvino.gmf.MyEvent.CusEvent;
import com.melvino.gmf.MyEvent.CusEventListener;
import com.melvino.gmf.MyEvent.EventSourceObject;
import com.melvino.gmf.MyUI.MyDialog;
import com.melvino.gmf.MyUI.MySlideAdapter;
import com.melvino.gmf.common.CrashHandler;
import com.melvino.gmf.common.comm;
import com.melvino.gmf.http.HttpCookieHelper;
import com.roamer.slidelistview.SlideListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberClassActivity extends Activity {
	SlideListView mSlideListView;		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_memberclass);
		CrashHandler.getInstance().init(this);
		
		// Set before initInfo so that setSoure, called later from the reply, has a list to attach
		// the adapter to.
		mSlideListView = (SlideListView) findViewById(R.id.list_view_memberclass2);
	    
		initInfo();
		initTopbar();	
		
		
	}
	
	void initTopbar(){
		TextView TextViewTitle_topbar0 = (TextView)findViewById(R.id.TextViewTitle_topbar0);
		TextViewTitle_topbar0.setText("会员等级");
		LinearLayout LinearLayoutback_topbar = (LinearLayout)findViewById(
				R.id.LinearLayoutback_topbar);
		LinearLayoutback_topbar.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {							
				MemberClassActivity.this.finish();				
			}		
		});

		LinearLayout LinearLayout_menuAdd = (LinearLayout)
				findViewById(R.id.LinearLayout_menuAdd);	
		LinearLayout_menuAdd.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// On the add path no row texts are passed and the id is empty, unlike the edit
				// path in setSoure. The OK callback reloads the list whatever isOK holds.
				IMyDlg myDlg =new MyDlgMemberclass(MemberClassActivity.this,"添    加");//对话框标题
				myDlg.init(R.layout.activity_memberclassadd);
				myDlg.initData(null,"");
				myDlg.setOkBtnClick(new MyDlg.IDlgClick() {					
					@Override
					public void OnClickBtn(Boolean isOK) {
						initInfo();
					}
				});				
			}		
		});
	}
	
	
	void initInfo(){	  
		String url = MyApp.getInstance().getMainUrl() + "/viplevel/query";	  	
		HttpCookieHelper http = new HttpCookieHelper(); 	
		http.HttpPost_jsonobj(url);
		
		http.GetResEvent.addCusListener(new CusEventListener(){
			@Override
			public void fireCusEvent(CusEvent e) {
				EventSourceObject eObject = (EventSourceObject) e.getSource();
				
				String str1 = eObject.getString();	
				// A reply text containing HttpCookieHelper.errorTip is treated as a network
				// failure and is never parsed.
				if(str1.indexOf(HttpCookieHelper.errorTip)>-1){
					Toast.makeText(MemberClassActivity.this, MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
				}else{		
					JSONObject jObj = eObject.getJsonObject();
					String strOk;
					try {
						strOk = jObj.getString("msg");
						int code = Integer.parseInt(jObj.getString("code"));
						if(code > 0){
							JSONArray dataArray = jObj.getJSONArray("data");							
							int len = dataArray.length();		
																					
							ArrayList<Map<String, String>> datas = new ArrayList<Map<String, String>>();
							Map<String, String> dataMap;
							
							for(int i=0;i<len;i++){
								dataMap = new HashMap<String, String>();
								JSONObject dobj = dataArray.getJSONObject(i);
								
								String name=comm.getStringByJSONObject(dobj,"dengJiMing");
								String zheKou=comm.getStringByJSONObject(dobj,"zheKou");
								String id=comm.getStringByJSONObject(dobj,"id");//用于后面操作数据用
								dataMap.put("id", id);
								dataMap.put("name", name);		
								// The discount arrives as a fraction and is truncated to one
								// decimal, for example "0.885" → 88.5 → 88 → 8.8 (the 1e-9 keeps "0.57"
								// from flooring to 5.6). A non-numeric value throws, and the catch drops
								// the whole update.
								double zekouDb = Math.floor(Double.parseDouble(zheKou)*100+1e-9)/10;//得到2位小数再求得8.8形式
								zheKou = String.valueOf(zekouDb);
								dataMap.put("zheKou", zheKou);								
								datas.add(dataMap);
							}
							// Each call builds a new adapter, so a reload replaces the whole list
							// rather than merging rows.
							setSoure(datas);		
						}			
					} catch (Exception e1) {
					}
				}				
			}});
	}
	
	
    MySlideAdapter mAdapter;
    
    void setSoure(ArrayList<Map<String, String>> datas){
    	// Labels of the slide buttons. Their count also tells the click handler how many trailing
    	// views in the tag are buttons rather than text.
    	final String[] menunames={"编辑","删除",};
		
		// Binds the map key name to txtdata1_member and zheKou to txtdata2_member, and names "id"
		// as the key column for each row.
		mAdapter = new MySlideAdapter(this, datas, 
	                R.layout.activity_memberitemclass, 
	                new String[]{"name", "zheKou"},
	                new int[]{R.id.txtdata1_member, R.id.txtdata2_member},menunames,"id");
		
		mAdapter.setOnBtnClick(new MySlideAdapter.IBtnClick() {
			
			@Override
			public void SetOnBtnClick(int ordernum,View v) {
				View []views= (View[]) v.getTag();							
				String id="";
				// The tag holds the row's text views followed by one view per menu name. For
				// example, 4 views minus 2 names gives txtNum=2.
				final int txtNum = views.length-menunames.length;
				final String[] txts=new String[txtNum];	
											
				for(int i=0;i<txtNum;i++){
					TextView tv=(TextView) views[i];
					txts[i]=tv.getText().toString();	//得到传递的数据						
					// The id comes from the first text view's tag, and once it is non-empty later
					// tags are ignored.
					if(id.length()<1){
						id=tv.getTag().toString();
					}
				}	
				if(ordernum==1){	//点击编辑	
					IMyDlg myDlg =new MyDlgMemberclass(MemberClassActivity.this,"编    辑");//对话框标题
					myDlg.init(R.layout.activity_memberclassadd);
					// txts carries the displayed texts, so the discount reaches the dialog in its
					// converted form, such as 8.8, not the server fraction.
					myDlg.initData(txts,id);
					myDlg.setOkBtnClick(new MyDlg.IDlgClick() {					
						@Override
						public void OnClickBtn(Boolean isOK) {
							initInfo();							
						}
					});		
				} 
				if(ordernum==2){	//点击删除	
					final String delId = id;
					// Deletion runs from the confirmation dialog's callback. delId is a final copy
					// because the anonymous class cannot capture the reassigned id.
					MyDialog.IClick infoClick = new MyDialog.IClick() {
						
						@Override
						public void OnClickBtn(Boolean isOK) {
							
							del(delId);
						}
					};
				
					MyDialog dlg=new MyDialog(MemberClassActivity.this);		
					dlg.setOnClickBtn(infoClick);	
				}
			}
		});
	    mSlideListView.setAdapter(mAdapter);
	    
		// Row taps are ignored, and every action goes through the slide buttons.
		mSlideListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			 
	            @Override
	            public void onItemClick(AdapterView<?> parent, View view,
	                    int position, long id) {
	            }
	        });
    }
    
    /**
     * Posts the level id to the delete endpoint, then reloads the list on a positive code or shows
     * the server msg otherwise. Parse failures are ignored with no message.
     */
    void del(String id){	  
		String url = MyApp.getInstance().getMainUrl() + "/viplevel/del";	  	
		HttpCookieHelper http = new HttpCookieHelper(); 	
		
		HashMap<String, String> dataMap=new HashMap<String, String>();
		dataMap.put("id", id);
		http.HttpPost_jsonobj(url,dataMap);
		
		http.GetResEvent.addCusListener(new CusEventListener(){
			@Override
			public void fireCusEvent(CusEvent e) {
				EventSourceObject eObject = (EventSourceObject) e.getSource();
				
				String str1 = eObject.getString();	
				if(str1.indexOf(HttpCookieHelper.errorTip)>-1){
					Toast.makeText(MemberClassActivity.this, MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
				}else{		
					JSONObject jObj = eObject.getJsonObject();
					String strOk;
					try {
						strOk = jObj.getString("msg");
						int code = Integer.parseInt(jObj.getString("code"));
						if(code > 0){
							initInfo();
						}else{
							Toast.makeText(MemberClassActivity.this, strOk, Toast.LENGTH_SHORT).show();
						}			
					} catch (Exception e1) {
					}
				}				
			}});
	}

}
