/*
 * Manages a venue's staff on one screen: it loads the staff list and the full menu list from the
 * server, lets the user pick a staff member by tapping a row or typing an 11-digit phone number,
 * and then saves that staff member's checked menus or deletes them. Each request goes through
 * HttpCookieHelper, and its reply is handled in a listener on GetResEvent that checks "code" and
 * then updates the views and fields. The screen's state is shared through fields: currentStaffId
 * is what save and del send, isCheckMap holds the checked menu positions, and isExist and isAdd
 * gate the buttons. initViews must run before initMenus, because it assigns mListView.
 */
package com.melvino.gmf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.melvino.gmf.MyEvent.CusEvent;
import com.melvino.gmf.MyEvent.CusEventListener;
import com.melvino.gmf.MyEvent.EventSourceObject;
import com.melvino.gmf.MyUI.MyDialog;
import com.melvino.gmf.common.CrashHandler;
import com.melvino.gmf.common.Validate;
import com.melvino.gmf.controlHelp.MyEditChangeListener;
import com.melvino.gmf.http.HttpCookieHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//员工
public class StaffActivity extends Activity{

	/**
	 * Menu checkbox list. It is assigned only in initViews, so initMenus, setMenu and clearMenu
	 * depend on initViews having run first.
	 */
	private ListView mListView;
	/**
	 * Staff id sent by save and del; an empty string means no staff member is chosen. It is set by
	 * a row tap or by a successful phone lookup in textChanged.
	 */
	String currentStaffId="";
	/**
	 * Id of the highlighted staff row, taken from idlist; comparing against it lets a second tap
	 * on the same row be recognised as a toggle.
	 */
	String currentUserId="";
	
	/**
	 * Set by textChanged: true when the typed number is not found in any loaded staff row, which
	 * makes the edit button refuse to save.
	 */
	boolean isAdd=false;
	boolean isSelect=false;
	/**
	 * True only after the last phone lookup returned a staff record; both the add and the edit
	 * buttons require it.
	 */
	boolean isExist=false;
	EditText staff_etxttelphone;
	
	/**
	 * Staff ids in server order, rebuilt by initUser; an entry is added only for rows that carry
	 * "iD", and onItemClick reads it at the tapped row's position.
	 */
	ArrayList<String> idlist;
	ArrayList<String> menuNames;
	/**
	 * menuIds[i] holds the id of the i-th menu from getALLMenus; save turns checked list positions
	 * into ids through this array.
	 */
	int[] menuIds;
	List<Map<String, Object>> userDatas;
	 
	/**
	 * Keys are menu list positions and are present only while checked (every put stores true), so
	 * positions that are off screen keep their state when rows are recycled.
	 */
	Map<Integer,Boolean> isCheckMap=null;
	
	ListView lv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_staff );
		CrashHandler.getInstance().init(this);	
		
		idlist=new ArrayList<String>();
		menuNames=new ArrayList<String>();
		isCheckMap=new HashMap<Integer, Boolean>();
		lv=(ListView) findViewById(R.id.Listview1_staff);		
		staff_etxttelphone=(EditText) findViewById(R.id.staff_etxttelphone);
		
		// initViews assigns mListView and attaches the phone text watcher; initMenus later uses
		// mListView when its reply arrives.
		initViews();		
		initUser();
		
		
		initClickUser();
		initMenus();
		initTopbar();
	}
	
	//界面初始化
	void initTopbar(){
		// Title text and back button; the "menuAdd" button below adds a new staff member by phone
		// number.
		TextView TextViewTitle_topbar0=(TextView) findViewById(R.id.TextViewTitle_topbar0);
		TextViewTitle_topbar0.setText("员工管理");
		
		LinearLayout LinearLayoutback_topbar=(LinearLayout) findViewById(R.id.LinearLayoutback_topbar);
		LinearLayoutback_topbar.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		LinearLayout LinearLayout_menuAdd=(LinearLayout) findViewById(R.id.LinearLayout_menuAdd);
		LinearLayout_menuAdd.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// Adding requires a successful phone lookup, a number that is not already a loaded
				// staff member's userName, a length of exactly 11 and numeric content. For
				// example, a 10-character entry stops at the length check and nothing is sent.
				if(isExist){
					//先判断输入的号码是否已经存在.
					String name=staff_etxttelphone.getText().toString();
					boolean isIn=false;
					int len=userDatas.size();
					for (int i=0;i<len;i++){
						String name2=StaffActivity.this.userDatas.get(i).get("userName").toString();
						if(name2.equals(name)) {
							
							isIn=true;
							break;
						}
					}
					if(isIn){
						Toast.makeText(StaffActivity.this, "员工已经存在！", Toast.LENGTH_SHORT).show();	
						return ;
					}
					
					
					if(name.length()<1){
						Toast.makeText(StaffActivity.this, "请先输入员工手机号！", Toast.LENGTH_SHORT).show();
						staff_etxttelphone.setFocusable(true);
						return;
						}
					if(name.length()!=11){
						Toast.makeText(StaffActivity.this, "手机号格式不正确！", Toast.LENGTH_SHORT).show();
						staff_etxttelphone.setFocusable(true);
						return;
					}
					if(!Validate.isNumeric(name)){
						Toast.makeText(StaffActivity.this, "手机号格式不正确！", Toast.LENGTH_SHORT).show();
						staff_etxttelphone.setFocusable(true);
						return;
					}					
					save();
				}else{
					Toast.makeText(StaffActivity.this, "手机号不存在！", Toast.LENGTH_SHORT).show();	
				}
			}
		});
	}
	
	/**
	 * Sends the chosen staff id plus the checked menus as comma-separated ids. For example,
	 * isCheckMap keys {0,2} with menuIds {5,7,9} produce "5,9" (order follows the map's
	 * iteration). On success it reloads the staff list.
	 */
	void save() {
		String intString = "";
		if (currentStaffId.length() < 1) {
			Toast.makeText(StaffActivity.this, "请先选择一个员工！", Toast.LENGTH_SHORT).show();
		} else {
			Iterator<Integer> iter = isCheckMap.keySet().iterator();
			while (iter.hasNext()) {
				Integer key = iter.next();
				intString = intString + menuIds[key] + ",";
			}
			// Strips the trailing comma; when nothing is checked the loop adds nothing, so "menus"
			// is sent as an empty string.
			if (intString.length() > 0)
				intString = intString.substring(0, intString.length() - 1);
		
			String url = MyApp.getInstance().getMainUrl() + "/staff/changGuanAddStaff";
			HttpCookieHelper http = new HttpCookieHelper();
			// 创建请求
			HashMap<String, String> dataMap = new HashMap<String, String>();
			dataMap.put("staffId", currentStaffId);
			dataMap.put("menus", intString);
			
			http.HttpPost_jsonobj(url, dataMap);
			http.GetResEvent.addCusListener(new CusEventListener() {
				@Override
				public void fireCusEvent(CusEvent e) throws JSONException {
					EventSourceObject eObject = (EventSourceObject) (e.getSource());
					// A transport failure is recognised by the helper's errorTip text appearing
					// anywhere in the raw response string.
					if (eObject.getString().indexOf(HttpCookieHelper.errorTip) > -1) {
						Toast.makeText(StaffActivity.this, MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
					} else {
						JSONObject jObj = eObject.getJsonObject();
												
						String strOk = jObj.getString("msg");
						// "code" arrives as a string; any positive value means success, and
						// otherwise the server's "msg" is shown.
						if (Integer.parseInt(jObj.getString("code")) > 0) {
							Toast.makeText(StaffActivity.this, "保存成功！", Toast.LENGTH_SHORT).show();
							initUser();
						} else {
							Toast.makeText(StaffActivity.this, strOk, Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		}
	}

	//清除员工列表色块
	void clearUserBack(){
		// Resets only the rows currently on screen, since getChildCount and getChildAt cover
		// visible children only.
		for(int i=0;i<lv.getChildCount();i++){
			View lineview=lv.getChildAt(i);
			TextView tv_user=(TextView) lineview.findViewById(R.id.staff_useritem_title);
			tv_user.setBackground(getResources().getDrawable(R.drawable.table_frame_gray));
		}
		
	}	
	//选择用户
	void initClickUser(){
		// Tapping a row highlights it and greys the other visible rows. Tapping the same row again
		// toggles it, and the deselect path clears the phone field, the menus and both ids.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				TextView tv_user=(TextView) view.findViewById(R.id.staff_useritem_title);
					//string 是比较值的比较，而object ==比较的是比较他们的内存地址，
					boolean iscancel=false;		
					// getChildAt indexes visible children; idlist is read at the row's position.
					for(int i=0;i<lv.getChildCount();i++){
						View lineview=lv.getChildAt(i);
						// Every visible row other than the tapped one is greyed; only the tapped
						// row goes through the select and toggle logic.
						if(!view.equals(lineview)){
							TextView tv_user__=(TextView) lineview.findViewById(R.id.staff_useritem_title);
							tv_user__.setBackground(getResources().getDrawable(R.drawable.table_frame_gray));
						}
						else{
								// A different staff id means a fresh selection. With the same id,
								// isSelect decides whether this tap unselects the row or selects
								// it again.
								if(!currentUserId.equals(idlist.get(position))){
									currentUserId=idlist.get(position);
									tv_user.setBackgroundColor(getResources().getColor(R.color.listviewSelect));
									isSelect=true;
								}
								else{
									if(isSelect){
										tv_user.setBackground(getResources().getDrawable(R.drawable.table_frame_gray));
										isSelect=false;
										
										clearMenu();
										staff_etxttelphone.setText(  "");
										currentUserId="";
										currentStaffId="";
										iscancel = true;
									}else{
										tv_user.setBackgroundColor(getResources().getColor(R.color.listviewSelect));
										isSelect=true;
									}
								}
						}
					}					

						// After a selection, the staff record is found by comparing the row's
						// displayed nickname with userDatas; the first match wins, so duplicate
						// nicknames resolve to the earliest row. Writing userName into the phone
						// field feeds the text watcher set up in initViews.
						if(!iscancel){
							//选择其中的某一个员工就把他的id记录吓来
							 String nickname =tv_user.getText().toString();
							 int len = userDatas.size();
							 for( int i = 0; i < len; i++ ) {
					    	       
								 	String nick = userDatas.get(i).get("nickName").toString();
								 	if(nickname.equals(nick)) {
								 		//找到就输出值
						    	    	 String userName = userDatas.get(i).get("userName").toString();
						    	    	 String staffId = userDatas.get(i).get("iD").toString();		    	    	 
						    	    	 currentStaffId = staffId;	
						    	    	 staff_etxttelphone.setText(  userName);
										return;
						    	     }
								 }
						}				
				} 
		});
	}
	
	/**
	 * Fetches the menus already granted to this staff member. Matching is by menu name: visible
	 * checkboxes are set from it, and isCheckMap gains the matching positions. The map is never
	 * cleared here, so callers reset it with clearMenu.
	 */
	void setMenu(String staffId) {
		HashMap<String, String> datamap = new HashMap<String, String>();
		datamap.put("staffId", staffId);

		String url = MyApp.getInstance().getMainUrl() + "/staff/getMenus";
		HttpCookieHelper http = new HttpCookieHelper();
		// 创建请求
		http.HttpPost_jsonobj(url, datamap);
		http.GetResEvent.addCusListener(new CusEventListener() {
			@Override
			public void fireCusEvent(CusEvent e) {
				EventSourceObject eObject = (EventSourceObject) (e.getSource());
				if (eObject.getString().indexOf(HttpCookieHelper.errorTip) > -1) {
					Toast.makeText(StaffActivity.this, MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
				} else {
					JSONObject jObj = eObject.getJsonObject();
					try {
						String strOk = jObj.getString("msg");
						int code = Integer.parseInt(jObj.getString("code"));
						if (code > 0) {											
							JSONArray data = jObj.getJSONArray("data");
							int len = data.length();
							
							ArrayList<String> menuNamesList =new ArrayList<String>();
							for (int i = 0; i < len; i++) {
								JSONObject dobj = data.getJSONObject(i);
								try {
									String menuName=dobj.getString("menuName");
									
									menuNamesList.add(menuName);
								} catch (Exception e2) {
								}
							}
							
							//先通过界面直接选上
							int siz1=mListView.getChildCount();
							for(int i=0;i<siz1;i++){
								View ve= mListView.getChildAt(i);						
								TextView txt=(TextView) ve.findViewById(R.id.staff_item_title);
								String title=txt.getText().toString();
								CheckBox cb=(CheckBox) ve.findViewById(R.id.staff_item_data1);
								if(menuNamesList.contains(title) )
									cb.setChecked(true);
								else cb.setChecked(false);
								
							}
							
							//同时也确保checkmap中的值保存是正确的
							int siz=menuNames.size();
							for(int k=0;k<siz;k++){
								if(menuNamesList.contains(menuNames.get(k))){
									isCheckMap.put(k, true);
								}
							}							
							
						} 
					} catch (Exception e2) {

					}
				}
			}
		});
	}
	
	//初始化用户名
	void initUser(){				
		// userDatas is replaced before the request, so until the reply arrives, lookups in
		// textChanged and in the add handler see an empty list.
		userDatas = new ArrayList<Map<String, Object>>();
		String url = MyApp.getInstance().getMainUrl() + "/staff/getChangGuanStaffs";
		HttpCookieHelper http = new HttpCookieHelper();
		http.HttpPost_jsonobj(url);
		http.GetResEvent.addCusListener(new CusEventListener() {
			@Override
			public void fireCusEvent(CusEvent e) {
				EventSourceObject eObject = (EventSourceObject) (e.getSource());
				// idlist is emptied on every reply, including network errors, so after a failed
				// reload row taps have no ids to read.
				idlist.clear();
				if (eObject.getString().indexOf(HttpCookieHelper.errorTip) > -1) {
					Toast.makeText(StaffActivity.this, MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
				} else {

					JSONObject jObj = eObject.getJsonObject();

					try {
						String strOk = jObj.getString("msg");
						int code = Integer.parseInt(jObj.getString("code"));
						if (code > 0) {
							JSONArray data = jObj.getJSONArray("data");
							int len = data.length();
							for (int i = 0; i < len; i++) {
								Map<String, Object> dataMap = new HashMap<String, Object>();
								JSONObject dobj = data.getJSONObject(i);
								String nickName = "";
								// A missing nickName falls back to userName, so the row then shows
								// the phone number instead.
								try {
									nickName = dobj.getString("nickName");
								} catch (Exception ex) {
									nickName = dobj.getString("userName");
								}
								String userName = "";
								try {
									userName = dobj.getString("userName");
								} catch (Exception ex) {								
								}
								
								String iD = "";
								try {
									iD = dobj.getString("iD");
									idlist.add(iD);
								} catch (Exception ex) {
								}

								dataMap.put("nickName", nickName);
								dataMap.put("userName", userName);
								dataMap.put("iD", iD);
								userDatas.add(dataMap);
							}
							// Only nickName is bound to the row title; onItemClick later maps that
							// text back to the record.
							SimpleAdapter adapter = new SimpleAdapter(StaffActivity.this, userDatas, R.layout.activity_staffuseritem,
									new String[] { "nickName" }, new int[] { R.id.staff_useritem_title });
							lv.setAdapter(adapter);
						} else {
							Toast.makeText(StaffActivity.this, strOk, Toast.LENGTH_SHORT).show();
						}
					} catch (Exception ex) {

					}
				}
			}
		});

	}
	
	
	/**
	 * Loads every assignable menu once. menuNames is appended to and never cleared, so calling
	 * this a second time would duplicate entries; a menu whose id fails to parse keeps 0 in
	 * menuIds.
	 */
	void initMenus() {
		String url = MyApp.getInstance().getMainUrl() + "/staff/getALLMenus";
		HttpCookieHelper http = new HttpCookieHelper();
		http.HttpPost_jsonobj(url);
		http.GetResEvent.addCusListener(new CusEventListener() {
			@Override
			public void fireCusEvent(CusEvent e) {
				EventSourceObject eObject = (EventSourceObject) (e.getSource());
				if (eObject.getString().indexOf(HttpCookieHelper.errorTip) > -1) {
					Toast.makeText(StaffActivity.this, MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
				} else {
					JSONObject jObj = eObject.getJsonObject();

					try {
						String strOk = jObj.getString("msg");
						int code = Integer.parseInt(jObj.getString("code"));
						if (code > 0) {
							JSONArray data = jObj.getJSONArray("data");
							int len = data.length();
							menuIds=new int[len];
							for (int i = 0; i < len; i++) {
								JSONObject dobj = data.getJSONObject(i);
								try {
									String menuName = dobj.getString("menuName");
									menuNames.add(menuName);
								} catch (Exception ex) {

								}

								try {
									String menuId = dobj.getString("id");
									menuIds[i]=Integer.parseInt(menuId);
								} catch (Exception ex) {

								}
							}
							// Adapter rows need only "title"; the checkbox state comes from
							// isCheckMap in getView rather than from "data_1".
							List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
							int len2 = menuNames.size();
							for (int i = 0; i < len2; i++) {
								Map<String, Object> dataMap = new HashMap<String, Object>();
								dataMap.put("title", menuNames.get(i));
								dataMap.put("data_1", false);								
								datas.add(dataMap);
							}

							MyAdapter adapter = new MyAdapter(datas, StaffActivity.this);
							mListView.setAdapter(adapter);
						}
					} catch (Exception ex) {

					}
				}
			}
		});
	}
	
	

	/**
	 * Called on every edit of the phone field, but only an input of exactly 11 characters does
	 * anything. It first checks the loaded staff, then asks the server whether a staff account
	 * exists for the number.
	 */
	void textChanged(){

		//还需要判断号码是否存在
		String telNo=staff_etxttelphone.getText().toString();
		// isAdd stays true unless an 11-character number is found in a loaded staff row.
		isAdd=true;
		if(telNo.length()==11){
			//进入此判断表示是添加新的员工。否则就只能是修改员工
			int len = userDatas.size();
			  for( int i = 0; i < len; i++ ) {
				  
				            // Each entry's toString is "key=value", so a match can come from any
				            // field (nickName, userName or iD) that contains the typed number.
				            Iterator iterator = userDatas.get(i).entrySet().iterator();
				            boolean isbrk=false;
				            while (iterator.hasNext()) {
				            	String currentEntry = iterator.next().toString();
				             if(currentEntry.indexOf(telNo)>-1)
				             {
				            	 isbrk=true;
				            	 isAdd=false;
				            	 break;
				             }
				            }
				            if(isbrk) break;
			  }
			  // A number that is not among the loaded staff removes the row highlight, since no
			  // listed staff member is being edited.
			  if(isAdd) clearUserBack();
			String url= MyApp.getInstance().getMainUrl()+"/User/getStaffByPhone";		
			 
			  HashMap<String, String> mMap=new HashMap<String, String>();
			  mMap.put("phoneNumber", telNo);
			  HttpCookieHelper http=new HttpCookieHelper();	
			  http.HttpPost_jsonobj(url, mMap);				
				http.GetResEvent.addCusListener(new CusEventListener() {
				@Override
				public void fireCusEvent(CusEvent e) {
					EventSourceObject eObject=(EventSourceObject) (e.getSource());
					if (eObject.getString().indexOf(HttpCookieHelper.errorTip)>-1){
						Toast.makeText(StaffActivity.this , MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
					}else{
						JSONObject jObj=eObject.getJsonObject();
						
						try {
							String strOk =jObj.getString("msg");
							int code=Integer.parseInt(jObj.getString("code"));
						  
									
								if(code>0){
									JSONArray jsonArray =jObj.getJSONArray("data");							
									JSONObject dobj=null;
									try {
										// An empty "data" array makes getJSONObject(0) throw; that
										// exception is how "number not registered" is detected and
										// the selection reset.
										dobj = jsonArray.getJSONObject(0);												
									} catch (Exception e2) {
										Toast.makeText(StaffActivity.this, "手机号不存在！", Toast.LENGTH_SHORT).show();
										isExist=false;
										currentStaffId = "";
										clearMenu();
										return;
									}
										 String iD="";
										 try {
											 iD=dobj.getString("iD");	
											 currentStaffId=iD;
											 // The granted menus are requested here, and clearMenu
											 // runs right after the request is issued, which
											 // resets the checkboxes on this side before the reply
											 // is applied.
											 setMenu(currentStaffId);
											isExist=true;
											clearMenu();
										} catch (Exception e2) {
										}
									

								}else{
									Toast.makeText(StaffActivity.this, strOk, Toast.LENGTH_SHORT).show();
									currentStaffId = "";
									isExist=false;
									clearMenu();
								}
							
						} catch (Exception e2) {
						}					
					}				
				}
			}); 		
		}	
	}	
	
	void initViews(){	
		MyEditChangeListener myEditChangeListener =new MyEditChangeListener() ;	
		// The watcher is attached before its callback is set; edits made in between would have no
		// callback to reach textChanged.
		staff_etxttelphone.addTextChangedListener(myEditChangeListener);		
		myEditChangeListener.setTextChanged(new MyEditChangeListener.ITextChanged() {			
			@Override
			public void onTextChanged() {		
				textChanged();
			}
		});		
		
		//添加按钮点击事件
		Button btnadd=(Button) findViewById(R.id.staff_btnAdd);
		btnadd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Editing an existing staff member needs a found account (isExist) that is also
				// among the loaded staff (isAdd false); a new number must go through the add
				// button instead.
				if(!isExist){
					Toast.makeText(StaffActivity.this, "手机号不存在！", Toast.LENGTH_SHORT).show();
					return;
				}
				
				if(isAdd)
				Toast.makeText(StaffActivity.this, "新输入的号码只能添加！", Toast.LENGTH_SHORT).show();
				else
				{
					save();
				}
			}
		});
		//删除员工
		Button btnDel=(Button) findViewById(R.id.staff_btnDel);
		btnDel.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(currentStaffId.length()<1){
					Toast.makeText(StaffActivity.this, "请先选择一个员工！", Toast.LENGTH_SHORT).show();					
				}else{
					// Deletion runs from the dialog callback and uses currentStaffId as it stands
					// when the confirmation fires.
					MyDialog dlg = new MyDialog(StaffActivity.this);
					dlg.setOnClickBtn(new MyDialog.IClick(){
						@Override
						public void OnClickBtn(Boolean isOK) {
							del();
						}					
					});
				}
			}
		});
		
		
		mListView = (ListView) findViewById(R.id.staffscroll_list);
	}
	
	
	/**
	 * Removes the current staff member. On success it clears the phone field, reloads the list and
	 * resets the menus and the id; a failed delete leaves the selection as it was.
	 */
	void del() {
		String url = MyApp.getInstance().getMainUrl() + "/staff/changGuanDelStaff";
		HttpCookieHelper http = new HttpCookieHelper();
		// 创建请求
		HashMap<String, String> dataMap = new HashMap<String, String>();
		dataMap.put("staffId", currentStaffId);
		http.HttpPost_jsonobj(url, dataMap);
		http.GetResEvent.addCusListener(new CusEventListener() {
			@Override
			public void fireCusEvent(CusEvent e) {
				EventSourceObject eObject = (EventSourceObject) (e.getSource());
				if (eObject.getString().indexOf(HttpCookieHelper.errorTip) > -1) {
					Toast.makeText(StaffActivity.this, MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
				} else {
					JSONObject jObj = eObject.getJsonObject();
					try {
						String strOk = jObj.getString("msg");
						int code = Integer.parseInt(jObj.getString("code"));
						if (code > 0) {
							staff_etxttelphone.setText(  "");
							initUser();
							clearMenu();
							currentStaffId="";
						} else {
							Toast.makeText(StaffActivity.this, "删除失败！", Toast.LENGTH_SHORT).show();							
						}
					} catch (Exception e2) {

					}
				}
			}
		});
	}
	
 
	
	/**
	 * Unchecking the visible boxes fires their listeners, which remove those positions; clearing
	 * the map afterwards also drops checked positions that are off screen.
	 */
	void clearMenu(){
		int len=mListView.getChildCount();
		for(int i=0;i<len;i++){		
			View ve=mListView.getChildAt(i);	
			CheckBox chk=(CheckBox) ve.findViewById(R.id.staff_item_data1);			
			chk.setChecked(false);
		}
		isCheckMap.clear();
	}
	
	
	
	//实现adapter来控制listview------------
	public class MyAdapter extends BaseAdapter {
		/**
		 * Renders menu rows with a recycled holder. Each checkbox's checked state is read from,
		 * and written back to, the activity's isCheckMap by position.
		 */
		private LayoutInflater mInflater;
		List<Map<String, Object>> datas;
		public MyAdapter(List<Map<String, Object>> datas, Context context) {
			this.mInflater = LayoutInflater.from(context);
			this.datas = datas;
		}
		@Override
		public int getCount() {
			return datas.size();
		}
		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}		
	 
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			myholder holder;
 
			//单元格设置
			if (convertView == null) {				  
				convertView = mInflater.inflate(R.layout.activity_staffitem, null);
				holder = new myholder();
				holder.title = (TextView) convertView.findViewById(R.id.staff_item_title);			
				holder.chk=(CheckBox) convertView.findViewById(R.id.staff_item_data1);
				convertView.setTag(holder);
			} else {
				holder = (myholder) convertView.getTag();
			}
 		
			String title=datas.get(position).get("title").toString();
			holder.title.setText(title);
			
			// The tag carries the row position for the listener, because convertView may be reused
			// for another position.
			holder.chk.setTag(position);
			// setChecked runs while the previous listener is still attached, but that listener
			// reads the tag just updated, so it only puts or removes what isCheckMap already holds
			// for this position.
			if(isCheckMap!=null&&isCheckMap.containsKey(position)){	
				holder.chk.setChecked(isCheckMap.get(position));
		        }
			else{
				holder.chk.setChecked(false);
			}
			// Clearing first means each recycled checkbox ends up with exactly one listener, bound
			// through the tag to its current position.
			holder.chk.setOnCheckedChangeListener(null);
			holder.chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Integer pos=Integer.parseInt(buttonView.getTag().toString());
					if(isChecked){					
						isCheckMap.put(pos, true);	
					}else{
						isCheckMap.remove(pos);
					}					
				}
			});
			
								
			return convertView;
		}
 
		/**
		 * Caches the row's title and checkbox views so recycled rows skip findViewById.
		 */
		public class myholder {
			public TextView title;			 	 	
			public CheckBox chk;
		}
 
    }
	
}
