/*
 * Logs a user in by phone number and password and opens the management screen with the menu names
 * the user may use. onClick checks connectivity and the input, saves or clears the remembered
 * credentials, then calls longon to post them to /User/userLogin. The reply sets the session
 * cookie and user details on MyApp and picks menus by role. A network-error reply triggers a plain
 * request to the same URL and then one more longon attempt, counted by longinNum. Links open
 * password reset and registration, and a registration result refills the fields.
 */
package com.melvino.gmf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melvino.gmf.MyEvent.CusEvent;
import com.melvino.gmf.MyEvent.CusEventListener;
import com.melvino.gmf.MyEvent.EventSourceObject;
import com.melvino.gmf.common.CrashHandler;
import com.melvino.gmf.common.SysApplication;
import com.melvino.gmf.common.Validate;
import com.melvino.gmf.common.comm;
import com.melvino.gmf.http.HttpCookieHelper;
import com.melvino.gmf.http.httpHelper;
import com.melvino.gmf.http.networkCheck;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity  implements View.OnClickListener{
    private EditText uname=null;
	private EditText upswd=null;
	private CheckBox auto=null;
	private Button login=null;
	private Button btnReg;
	/**
	 * Counts login posts for one button press. It is reset to 0 before the first post, so at most
	 * two posts are made (1 on the first call, 2 on the retry, after which 2<2 stops).
	 */
	int longinNum=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_longin);
		CrashHandler.getInstance().init(this);
		init();
	
		 
		SysApplication.getInstance().addActivity(this); 
		// Must follow init, which assigns uname and upswd.
		disableEnterKey();
		CrashHandler.getInstance().init(this);
	}
	void disableEnterKey(){
		uname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
		        // Returning true consumes a hardware Enter press so it does nothing; IME action
		        // buttons arrive with a null event and fall through to default handling.
		        return event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
		    }
		});
		upswd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
		        return event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
		    }
		});
		
		
	}
	public void init(){
		   DisplayMetrics dm = new DisplayMetrics();     
	        //取得窗口属性      
	        getWindowManager().getDefaultDisplay().getMetrics(dm);      
		// Screen width in pixels is stored on MyApp for other screens to lay out by.
		MyApp.getInstance().setScreenWidth(dm.widthPixels);
		TextView txtReset=(TextView) this.findViewById(R.id.btnResetPWD);
		txtReset.setText(Html.fromHtml("<u>忘记密码</u>"));
		txtReset.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// This listener reads uname, which is assigned further down in init; that works
				// because it runs only on click.
				if(isConnect()){
					ArrayList<String> stringList=new ArrayList<String>();
					stringList.add(uname.getText().toString());
					 Intent intent=new Intent();
				        intent.setClass(LoginActivity.this, ResetPasswordActivity.class);
				        // Passes the typed phone number to the reset screen; request code 55 gets
				        // no handling in onActivityResult.
				        intent.putStringArrayListExtra("nameList",stringList);//将ArrayList以序列化的形式存储到Intent中
				        startActivityForResult(intent,55);
				}
			}});
		 uname=(EditText) this.findViewById(R.id.uname);
		 upswd=(EditText) this.findViewById(R.id.upswd);
		 auto=(CheckBox) this.findViewById(R.id.auto);
		 login=(Button) this.findViewById(R.id.login);
		 
		 // With remembered login on, the saved phone number and password are put back into the
		 // fields and the box stays ticked.
		 if(MyApp.getInstance().sp.getBoolean("auto", false)){//判断是否为自动登录状态
			    uname.setText(MyApp.getInstance().sp.getString("uname", null));
			    upswd.setText(MyApp.getInstance().sp.getString("upswd", null));
				auto.setChecked(true);
		  }
		 login.setOnClickListener(this);
	 

			
			btnReg=(Button)findViewById(R.id.btnQuickReg);
			btnReg.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					if(isConnect()){
					 Intent intent=new Intent();
				        intent.setClass(LoginActivity.this, RegActivity.class);
				        startActivityForResult(intent,3);
					}
				}	
			});
			 
			
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the registration result (request code 3) is handled.
		if(requestCode==3){
			if (data == null) {
				return;
			}
			String res= data.toString();
			if(res.indexOf("reg")>-1){
				// Parses the Intent's text form. For example, with action "reg,13800000000@#pw",
				// the text after the first comma is "13800000000@#pw }"; dropping " }" and
				// splitting on "@#" gives the phone "13800000000" and the password "pw".
				String []strs=res.split(",")[1].replace(" }", "").trim().split("@#");
				String telNo=strs[0];
				String pwd=strs[1];
				
				uname.setText(telNo);
				upswd.setText(pwd);
			}
		}
	}
	@Override
	public void onClick(View v) {
	  if(v==login){ 
		  // Clears the stored cookie so that only the new session's cookie from the reply is used.
		  MyApp.getInstance().setCookie("");
		  
		   //登录按钮
		   if(isConnect()){
		   String name=uname.getText().toString();
		   String pswd=upswd.getText().toString();
		   
		   // The phone checks run in order: not blank, exactly 11 characters, numeric. The first
		   // failure shows a message and stops.
		   if(name.trim().equals("")){
			   Toast.makeText(LoginActivity.this, "请输入手机号！", Toast.LENGTH_SHORT).show();
			   uname.setFocusable(true);
		   }else if(name.length()!=11){
			   Toast.makeText(LoginActivity.this, "手机号格式不正确！", Toast.LENGTH_SHORT).show();
			   uname.setFocusable(true);
		   }else if(!Validate.isNumeric(name)){
			   Toast.makeText(LoginActivity.this, "手机号格式不正确！", Toast.LENGTH_SHORT).show();
			   uname.setFocusable(true);
		   }else if(pswd.trim().equals("")){
			   Toast.makeText(LoginActivity.this, "请输入密码！", Toast.LENGTH_SHORT).show();
		   }else{
			   // The button stays disabled until longon's reply handling re-enables it, which
			   // blocks repeated submissions.
			   login.setText("正在登录...");
			   login.setEnabled(false);
		   boolean autoLogin = auto.isChecked();//判断是否是自动登录
		   // When ticked, the phone, password and flag are saved for prefill next time; when
		   // unticked, all three are cleared.
		   if(autoLogin){//状态保存
		    SharedPreferences.Editor editor =  MyApp.getInstance().sp.edit();
		    editor.putString("uname", name);
		    editor.putString("upswd", pswd);
		    editor.putBoolean("auto", true);
		    editor.commit();
		   }else{
			SharedPreferences.Editor editor = MyApp.getInstance().sp.edit();
			editor.putString("uname", null);
			editor.putString("upswd", null);
			editor.putBoolean("auto", false);
			editor.commit();
		   }
		    
		   longinNum=0;//每次点击重新计数
		   longon();
		   }
	  }
	  }
	}
	/**
	 * Each call bumps longinNum and sends a fresh post with the current field values.
	 */
	void longon(){
		longinNum++;
		 
		 HashMap<String, String>  mMap= new HashMap<String, String>();
		 mMap.put("userName", uname.getText().toString());
		 mMap.put("userPwd", upswd.getText().toString());
		
		 HttpCookieHelper http=new HttpCookieHelper();
		 String url_login =  MyApp.getInstance().getMainUrl()+"/User/userLogin";
		 http.HttpPost_jsonobj(url_login,mMap);
		 http.GetResEvent.addCusListener(new CusEventListener(){
				public void fireCusEvent(CusEvent e) throws JSONException  {
					EventSourceObject eObject = (EventSourceObject)e.getSource(); 
					// On a network error, a plain request to the login URL is sent first. Its
					// callback retries longon while fewer than two posts were made, and otherwise
					// shows the network error tip.
					if(eObject.getString().indexOf(HttpCookieHelper.errorTip)>-1){

						httpHelper http=new httpHelper();
						http.StringHttp(MyApp.getInstance().requestQueue,MyApp.getInstance().getMainUrl()+"/User/userLogin");
						http.GetResEvent.addCusListener(new CusEventListener(){
							public void fireCusEvent(CusEvent e) {
								if(longinNum<2){
									longon();
								}else{
									Toast.makeText(LoginActivity.this, MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
						  		}
							}
						});
					
				    }else{
				        	JSONObject jObj=eObject.getJsonObject();
				        	// The reply carries the session cookie in a "Cookie" field; an empty
				        	// value leaves the cleared cookie in place.
				        	if(!jObj.getString("Cookie").equals("")){
				        		MyApp.getInstance().setCookie(jObj.getString("Cookie"));
				        	}
							String  strOk=jObj.getString("msg");
							// A positive code means success; otherwise the server's msg is shown.
							if(Integer.parseInt(jObj.getString("code"))>0){
								try{
									// data is an array: element 0 holds the profile, element 1 the
									// roleId, and element 2 the menu list used for role "3".
									JSONArray arr =(JSONArray) jObj.get("data");
									
									JSONObject oj=arr.getJSONObject(0);
									
									String nickName=comm.getStringByJSONObject(oj,"nickName");
									MyApp.getInstance().setnickName(nickName);
									
									String idCard=comm.getStringByJSONObject(oj,"idCard");
									MyApp.getInstance().setidCard(idCard);
								 
									String userId=comm.getStringByJSONObject(oj,"id");
									MyApp.getInstance().setUserid(userId);
 								
									  String email=comm.getStringByJSONObject(oj,"email");
										MyApp.getInstance().setemail(email);
										
										
									 String phoneNumber=comm.getStringByJSONObject(oj,"phoneNumber");
										MyApp.getInstance().setUsername(phoneNumber);
										
										
										String header=comm.getStringByJSONObject(oj,"header");
										MyApp.getInstance().setheader(header);
										
										
										 
										String roleId="";
								// roleId stays "" when the array has only one element, which leads
								// to the no-permission branch below.
								if(arr.length()>1){
								try{
									JSONObject oj2=arr.getJSONObject(1); 
									  roleId=oj2.getString("roleId");
								 
									MyApp.getInstance().setRoleId(roleId);
								} catch(Exception exp){
									Log.e("zph","",exp);
								}
								}
										ArrayList<String> arrayList=new ArrayList<String>();
									// Role "3" gets the menuName of each menu entry, role "2" gets
									// the single entry "all", and any other role is refused.
									if(roleId.equals("3")){
										JSONArray ojMenuArr=arr.getJSONArray(2);
									int arrLen=ojMenuArr.length();
								 	for(int k=0;k<arrLen;k++){
								 		JSONObject myobj=(JSONObject) ojMenuArr.get(k);
								 		if(myobj.has("menuName")){
								 			arrayList.add(myobj.getString("menuName"));
								 		}
								 		
							 	}
									}else if(roleId.equals("2")){
										arrayList.add("all");
									}else {
										Toast.makeText(LoginActivity.this, "该用户没有菜单权限！", Toast.LENGTH_SHORT).show();
										
										login.setText("登   录");
										 login.setEnabled(true);
										 return;
									}
									// Role "3" with no named menus is refused in the same way.
									if(arrayList.size()<1){
										Toast.makeText(LoginActivity.this, "该用户没有菜单权限！", Toast.LENGTH_SHORT).show();
										
										login.setText("登   录");
										 login.setEnabled(true);
										 return;
									}
						
								    Intent intent=new Intent();
							        intent.setClass(LoginActivity.this, ManagerActivity.class);
							        intent.putStringArrayListExtra("menus",arrayList);//将ArrayList以序列化的形式存储到Intent中
							        startActivity(intent);
						
								}catch(Exception e1){
									// Any parse failure in the success branch, such as a missing
									// array element, ends with a generic login-failed message.
									Log.e("zph", "", e1);
									Toast.makeText(LoginActivity.this, "登录不成功！", Toast.LENGTH_SHORT).show();
								}
								
							}else{
								Toast.makeText(LoginActivity.this, strOk, Toast.LENGTH_SHORT).show();
							}
					    }
				        // Reached after error replies, failure replies and after starting the
				        // manager screen; only the permission refusals return early, and they
				        // restore the button themselves.
				        login.setText("登   录");
						 login.setEnabled(true);
					
				}
			});
	}
	
	boolean isConnect(){
		   boolean connected=false;
		   // networkCheck returns an int. Below 1 is treated as no network and above 1 as Wi-Fi
		   // without outside access; both cases open the wireless settings. Only exactly 1 counts
		   // as connected.
		   int intCon =networkCheck.isNetworkAvailable(this);
		   if(intCon< 1){
			    Toast.makeText(LoginActivity.this, "请设置网络连接！", Toast.LENGTH_SHORT).show();
		    	 Intent intent= new Intent( android.provider.Settings.ACTION_WIRELESS_SETTINGS);
		    	 startActivityForResult(intent, 0);
		     
		   }else if(intCon>1){
			    Toast.makeText(LoginActivity.this, "WIFI网络未能连接外网,请设置网络连接！", Toast.LENGTH_SHORT).show();
		    	 Intent intent= new Intent( android.provider.Settings.ACTION_WIRELESS_SETTINGS);
		    	 startActivityForResult(intent, 0);
		     
		   }else{
			   connected=true;
		   }
		   return connected;
		  
	  }
}
