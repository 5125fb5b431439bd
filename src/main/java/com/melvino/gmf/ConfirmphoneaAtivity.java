/*
 * Verifies a phone number by SMS and then registers an account with it. The phone number and
 * password come from the "nameList" string list in the starting intent, at indexes 0 and 1. SetMsg
 * asks the server to send a code. On an "OK" reply it starts runnable2, which scans the inbox
 * every 3 seconds for a newer matching message and passes the code to handler2 to fill the input.
 * Submitting posts the typed code for checking, and reg then creates the user, returns
 * "reg,<phone>@#<password>" as the result action and finishes.
 */
package com.melvino.gmf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvino.gmf.MyEvent.CusEvent;
import com.melvino.gmf.MyEvent.CusEventListener;
import com.melvino.gmf.MyEvent.EventSourceObject;
import com.melvino.gmf.common.CrashHandler;
import com.melvino.gmf.common.comm;
import com.melvino.gmf.entity.HttpReuslts;
import com.melvino.gmf.http.HttpCookieHelper;
import com.melvino.gmf.http.PhoneConformEngine;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class ConfirmphoneaAtivity extends Activity {
	PhoneConformEngine phoneConformEngine;
	Button btnSubmit;
	ArrayList<String> stringList;
    private int TIME = 1000;
    int haveTime = 0;
    /**
     * Idle text of the resend link; the click handler resends only while the link shows exactly
     * this string.
     */
    String tip=PhoneConformEngine.tip;
    String tip2="短信验证码发送到";
   
    // 验证码发送成功的时间，只读取此后收到的短信
	Date currentTime;

    int waitTime = MyApp.getInstance().getMsgWaittime();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	   super.onCreate(savedInstanceState);
	   setContentView(R.layout.activity_confirmphonea_ativity);
	   CrashHandler.getInstance().init(this);
	   TextView tvconfirmname=(TextView)findViewById(R.id.tvconfirmname);
	   tvconfirmname.setText(tip2);
	   tvRepeat=(TextView)findViewById(R.id.tvRepeat);
	   // The engine is given the resend link so its countdown can write to it; it has to exist
	   // before SetMsg calls start below.
	   phoneConformEngine=new PhoneConformEngine(tvRepeat);
	   tvRepeat.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The resend link acts only when its text equals tip, which the countdown shows when it
			// ends and the handler sets once a code has been filled in.
			if(tvRepeat.getText().toString().equals(tip))
			     SetMsg();
		}
	   });
	   
	   btnSubmit=(Button)findViewById(R.id.submit);
	   btnSubmit.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Confirm();
		}
	});

		// Sends the first code as soon as the screen opens; this call also fills stringList, which
		// Confirm and reg read later.
		SetMsg();
	   initTopbar();
	}
    
    
    void initTopbar(){
		((TextView) findViewById(R.id.TextViewTitle_topbar0)).setText("手机验证");
		LinearLayout LinearLayoutback_topbar = (LinearLayout) findViewById(R.id.LinearLayoutback_topbar);
		LinearLayoutback_topbar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
    void SetMsg()
    {
    	// Reread on each send. Index 0 is the phone number and reg later uses index 1 as the
    	// password, so the list needs two entries by the time reg runs.
    	stringList=getIntent().getStringArrayListExtra("nameList");
    	String telno=stringList.get(0);
    	TextView tvNoDetail=(TextView)findViewById(R.id.tvconfirmname);
    	tvNoDetail.setText(tip2+telno);
    	HashMap<String, String> mMap = new HashMap<String, String>(); 
        mMap.put("msgType", "0");
        mMap.put("phoneNumber", stringList.get(0));

    	String url=MyApp.getInstance().getMainUrl() + "/sms/send";
    	HttpCookieHelper http = new HttpCookieHelper();  
    	http.HttpPost_jsonobj(url,mMap);
    	http.GetResEvent.addCusListener(new CusEventListener() {
    		 @Override
   			public void fireCusEvent(CusEvent e) {
    				 EventSourceObject eObject=(EventSourceObject)e.getSource();
    				 JSONObject jsonObject=eObject.getJsonObject();
    				 try {
						String errorAll=jsonObject.get("msg").toString();
						
						// Only the exact message "OK" starts polling the inbox; any other message
						// is shown as a toast. A failed request or a response without "msg" shows
						// the network error.
						if(errorAll.equals("OK"))
						{
							// 3秒后开始读取短信中的验证码
							handler2.postDelayed(runnable2, 3000);
							// The first scan runs 3 seconds after this line, so the time is
							// already set when runnable2 compares message dates against it.
							currentTime = new  Date(System.currentTimeMillis());
						}
						else
						{
							Toast.makeText(ConfirmphoneaAtivity.this, jsonObject.get("msg").toString(), Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e1) {
						Toast.makeText(ConfirmphoneaAtivity.this, MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
					}
    		 }});
    	// This is started on every send, including resends. handler2 stops it once a code is
    	// filled in, and onDestroy when the screen goes.
    	phoneConformEngine.start();
    }
    void Confirm()
    {
    	EditText txtNo=(EditText)findViewById(R.id.uconfirmNo);
    	String validateNo=txtNo.getText().toString();
    	if(validateNo.trim().equals(""))
    	    Toast.makeText(ConfirmphoneaAtivity.this, "请输入验证码！", Toast.LENGTH_SHORT).show();
    	else
    	{
			HashMap<String, String> mMap = new HashMap<String, String>(); 
	        mMap.put("code", validateNo);
	        mMap.put("phoneNumber", stringList.get(0));

	    	String url=MyApp.getInstance().getMainUrl() + "/sms/vc";
	    	HttpCookieHelper http = new HttpCookieHelper(); 
	    	http.HttpPost_jsonobj(url,mMap);
	    	http.GetResEvent.addCusListener(new CusEventListener() {
	    		public void fireCusEvent(CusEvent e) {
	    			EventSourceObject eObject = (EventSourceObject) e.getSource();
	    			JSONObject jsonObject = eObject.getJsonObject();
	    			try {
						String code = jsonObject.get("code").toString();
						String msg = jsonObject.getString("msg");
						// Any code other than "-1" counts as verified and starts registration.
						// "msg" is read first, so a reply without it lands in the catch and shows
						// the exception text even on success.
						if (!code.equals("-1")) {
							reg(stringList.get(0),stringList.get(1));
						} else {
							Toast.makeText(ConfirmphoneaAtivity.this, msg, Toast.LENGTH_SHORT).show();
						}
	    			} catch (Exception exp) {
	    				Toast.makeText(ConfirmphoneaAtivity.this,exp.toString(), Toast.LENGTH_SHORT).show();
	    			}

	    		}
	    	});
		}
    } 
    
  //注册
  	void reg(final String telNo,final String pswd)
  	{
  		HashMap<String, String> mMap = new HashMap<String,String>(); 
  		mMap.put("userName", telNo);
  		mMap.put("userPwd", pswd);
  	    final String tele=telNo;final String pwd=pswd;
  	    String url_reg = MyApp.getInstance().getMainUrl() +"/User/regUser";
    	HttpCookieHelper http = new HttpCookieHelper();  
    	http.HttpPost_jsonobj(url_reg,mMap);
    	
    	http.GetResEvent.addCusListener(new CusEventListener() {
    		 @Override
   			public void fireCusEvent(CusEvent e) {
    				EventSourceObject eObject = (EventSourceObject) e.getSource();
    				JSONObject jsonObject=eObject.getJsonObject();
    				// A raw response containing the helper's error marker means the request
    				// failed; otherwise the body is parsed.
    				if(eObject.getString().indexOf(HttpCookieHelper.errorTip)>-1)
    				 {
    					 Toast.makeText(ConfirmphoneaAtivity.this,MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
    				 }
    				 else
    				 {
    					 Type type = new TypeToken<HttpReuslts<Boolean>>() {}.getType(); 
    					 // Gson parses the body as a result wrapper of Booleans; the first data
    					 // element decides success, so data has to hold at least one.
    					 HttpReuslts<Boolean> main = MyApp.getInstance().gson.fromJson(jsonObject.toString(), type);
    					 ArrayList<Boolean> userList = main.getdata();
    					 boolean isOk=userList.get(0);
    					 if(isOk)
    					 {
    						 Toast.makeText(ConfirmphoneaAtivity.this,"注册成功!", Toast.LENGTH_SHORT).show(); 
    						 // Result code 0 with the action "reg," + phone + "@#" + password; for
    						 // example phone 123 and password abc give "reg,123@#abc" for the
    						 // caller to split.
    						 setResult(0,new Intent().setAction("reg," + tele+"@#"+pwd));
    						 finish();
    					 }
    					 else
    					 {
    						 Toast.makeText(ConfirmphoneaAtivity.this, main.getmsg(), Toast.LENGTH_SHORT).show();
    					 }
    				 }}});
    	       
          }

	TextView tvRepeat;
    /**
     * Created with no Looper argument, so it is bound to the thread that builds the activity, the
     * main thread; runnable2 posted here also runs there, so each inbox scan happens on the UI
     * thread.
     */
    Handler handler2 = new Handler() {  
        public void handleMessage(Message msg) {  
            super.handleMessage(msg);  
            Bundle data = msg.getData();  
            EditText et = (EditText) findViewById(R.id.uconfirmNo);  
            // Fills the code input with the value runnable2 put under "value".
            et.setText(data.getString("value"));
	        // Drops any pending scan and stops the countdown before switching the link to tip, so
	        // the user can request another code at once.
	        handler2.removeCallbacks(runnable2);
	        phoneConformEngine.stop();
	        tvRepeat.setText(tip);
        }  
       
    }; 

    // 从短信中查找验证码，未找到则3秒后再查
    Runnable runnable2 = new Runnable() {  
       public void run() {
    	   // Reads the whole inbox on each pass; each entry is a map read below by its "body" and
    	   // "date" keys.
    	   ArrayList<HashMap<String, String>> smsList=comm.readAllSMS(ConfirmphoneaAtivity.this);
   		   HashMap<String, String> newSMSMap;
   		   int len=smsList.size();
   		   boolean isset=false;
   		   String str="";
   		   for(int i=0;i<len;i++)
   		   {
				try {
					newSMSMap = smsList.get(i);
					String msg= newSMSMap.get("body");
					// The date is compared as epoch milliseconds; an entry whose date or body is
					// missing or malformed throws and is skipped by the empty catch.
					long msgDate=Long.parseLong(newSMSMap.get("date"));
			    	if(msgDate>currentTime.getTime())
			    	{
			    		// Only messages containing a fixed sender text are considered, and the
			    		// first such newer message in list order is used.
			    		if(msg.indexOf("爱动体育")>-1)
				    	{
			    	       // Example: a body "...验证码是：123456请勿泄露..." splits to "123456请勿泄露...",
			    	       // then to "123456", and the first 6 characters give "123456"; fewer
			    	       // than 6 characters there throws and the message is skipped.
			    	       str=msg.split("验证码是：")[1].split("请勿泄露")[0].substring(0, 6);
				    	   isset=true;
				    	   break;
				    	}
			    	}
					
				} catch (Exception e) {
				}
   		   }
       	// A found code goes out as a Message so handler2 fills the field and stops polling.
       	if (isset) {
           	Message msg = new Message();  
               Bundle data = new Bundle();  
               data.putString("value", str);  
               msg.setData(data);  
               handler2.sendMessage(msg); 
           } else {
        	   // With no match, this pass schedules itself again 3 seconds later, with no limit,
        	   // until a code is found or the screen is destroyed.
        	   handler2.postDelayed(runnable2, 3000);
           }
       }
    };

    @Override
    protected void onDestroy() {
		// Removes the pending scan and stops the countdown so neither runs against this activity
		// after it is gone.
		handler2.removeCallbacks(runnable2);
		phoneConformEngine.stop();
		super.onDestroy();
    }
}
