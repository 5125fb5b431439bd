/*
 * Password-reset screen that checks a phone number, asks the server for an SMS code, fills that
 * code in from the inbox and posts code, phone and new password to the reset endpoint. SetMsg
 * posts to /sms/send and starts a one-second countdown on the resend label. When the server
 * answers "OK", it stamps currentTime and schedules a 3-second inbox poll. The poll reads
 * currentTime, and when it finds a code it stops both loops through handler2. The counters
 * haveTime and waitTime are shared between the countdown runnable and the handler that draws the
 * label.
 */
package com.melvino.gmf;

import android.app.Activity;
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
import com.melvino.gmf.common.Validate;
import com.melvino.gmf.common.comm;
import com.melvino.gmf.http.HttpCookieHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 重置密码
 */
public class ResetPasswordActivity extends Activity {
	/**
	 * tip is both the label restored when a countdown ends and one of the two labels that make
	 * tvResetChangePwd react to taps.
	 */
	String tip="重发送验证码";
	String tip2="短信验证码发送到";
	EditText et;
	EditText etphone;
	Date currentTime;
	TextView tvResetChangePwd;
	/**
	 * Read from the "nameList" extra, and size() is called on it without a null check, so the
	 * starting intent must carry this list; only its first entry is used, as a prefilled phone.
	 */
	ArrayList<String> stringList ; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.actions_resetpwd);
        CrashHandler.getInstance().init(this);
        stringList = getIntent().getStringArrayListExtra("nameList");
        et =(EditText) findViewById(R.id.uconfirmNoChangePwd);
        etphone=(EditText) findViewById(R.id.etrepwdPhone);
        if(stringList.size()>0){
        	String phone = stringList.get(0);
        	if(phone.length()>0){
        		etphone.setText(phone);
        	}
        	
        }
        tvResetChangePwd=(TextView) findViewById(R.id.tvResetChangePwd);
        tvResetChangePwd.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) {
				// While the countdown shows a number, the label matches neither text, so repeated
				// taps cannot send a second code request.
				if(tvResetChangePwd.getText().toString().equals(tip)||tvResetChangePwd.getText().toString().equals("获取验证码"))//重发送短信验证码
				{
					//获取电话号码
					String phone=etphone.getText().toString();
					// Phone rules, checked in order, with the first failure showing a toast: not
					// blank after trimming, exactly 11 characters, and numeric by
					// Validate.isNumeric.
					if (phone.trim().equals("")) {
						Toast.makeText(ResetPasswordActivity.this, "请输入手机号！", Toast.LENGTH_SHORT).show();
					}else if(phone.length()!=11){
						Toast.makeText(ResetPasswordActivity.this, "手机号格式不正确！", Toast.LENGTH_SHORT).show();
						etphone.setFocusable(true);
					}else if(!Validate.isNumeric(phone)) {
						Toast.makeText(ResetPasswordActivity.this, "手机号格式不正确！", Toast.LENGTH_SHORT).show();
						etphone.setFocusable(true);
					}else{
						SetMsg();//发送短信验证码
					}
					
				}
				
				
			}
		});
        Button btnChangePwd=(Button) findViewById(R.id.btnChangePwd);
    	btnChangePwd.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			//获取手机号和密码
				String name=etphone.getText().toString();
				// The password is measured after trimming, so "  abc12 " counts as 5 and is
				// rejected; changePwd still sends the untrimmed field text.
				EditText etPwd=(EditText) findViewById(R.id.etrepwd);
				String pswd=etPwd.getText().toString();
				if (name.trim().equals("")) {
					Toast.makeText(ResetPasswordActivity.this, "请输入手机号！", Toast.LENGTH_SHORT).show();
				}else if(name.length()!=11){
					Toast.makeText(ResetPasswordActivity.this, "手机号格式不正确！", Toast.LENGTH_SHORT).show();
					etphone.setFocusable(true);
				}else if(!Validate.isNumeric(name)) {
					Toast.makeText(ResetPasswordActivity.this, "手机号格式不正确！", Toast.LENGTH_SHORT).show();
					etphone.setFocusable(true);
				}else if(pswd.trim().equals("")){
    				Toast.makeText(ResetPasswordActivity.this, "请输入密码！", Toast.LENGTH_SHORT).show();
    			}else if(pswd.trim().length()<6){
    				Toast.makeText(ResetPasswordActivity.this, "密码至少6位！", Toast.LENGTH_SHORT).show();
    			}else if(pswd.trim().length()>16){
    				Toast.makeText(ResetPasswordActivity.this, "密码应在16个字符以内！", Toast.LENGTH_SHORT).show();
    			}else if(et.getText().toString().trim().equals("")){//确认码
    				Toast.makeText(ResetPasswordActivity.this, "请输入验证码！", Toast.LENGTH_SHORT).show();
    			}else{
    				
    				changePwd(et.getText().toString());
    			}
    		}
    	});//重置密码
    	// A prefilled phone triggers a code request straight away, without the format checks the
    	// tap handler applies.
    	if(etphone.getText().length()>0){//直接带过来值
    		SetMsg();
    	}
    	initTopbar();
		
	}
	
	//-----TopBar-----
	void initTopbar()
	{
		TextView TextViewTitle_topbar0 = (TextView)findViewById(R.id.TextViewTitle_topbar0);
		TextViewTitle_topbar0.setText("密码重置");

		LinearLayout LinearLayoutback_topbar = (LinearLayout)findViewById(R.id.LinearLayoutback_topbar);
		LinearLayoutback_topbar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});


	}
	//-----------------------------------------------------------------------------
	void changePwd(String code)
	{
		HashMap<String,String> mMap = new HashMap<String,String>();
		mMap.put("code", code);///手机验证码
		
		mMap.put("phoneNumber", etphone.getText().toString());//手机号
	    mMap.put("newPwd", ((EditText) findViewById(R.id.etrepwd)).getText().toString());
	 
	    String url = MyApp.getInstance().getMainUrl()+"/User/resetPwd";
	    HttpCookieHelper http = new HttpCookieHelper();
	    http.HttpPost_jsonobj(url,mMap);
	    http.GetResEvent.addCusListener(new CusEventListener() {
			@Override
			public void fireCusEvent(CusEvent e) {
				EventSourceObject eObject = (EventSourceObject)e.getSource();
				JSONObject jsonObject = eObject.getJsonObject();
				try {
					// Success requires msg to equal this exact text; any other msg shows the
					// failure toast, and an exception, such as a missing msg key, is caught with
					// no message shown.
					if (jsonObject.get("msg").equals("设置成功!")) {
						Toast.makeText(ResetPasswordActivity.this, "修改成功！", Toast.LENGTH_SHORT).show();
						finish();
					}else{
						Toast.makeText(ResetPasswordActivity.this, "修改不成功！", Toast.LENGTH_SHORT).show();
				    	
					}					
				} catch (Exception ee) {
				}
				
			}
		});		
	}
	/**
	 * The countdown length in ticks; haveTime counts ticks done, and TIME is the tick length in
	 * milliseconds.
	 */
	int waitTime=62;
	int haveTime=0;
	private int TIME=1000; //设置延迟时间 
	
	void SetMsg() //发送短信验证获取验证码
	{
		// This restarts the countdown length. haveTime returns to zero when a countdown ends or a
		// filled-in code stops it.
		this.waitTime = 62;
		HashMap<String,String> mMap = new HashMap<String,String>();
		mMap.put("msgType", "0");
		mMap.put("phoneNumber", etphone.getText().toString());	    
	    String url = MyApp.getInstance().getMainUrl()+"/sms/send";          
	    HttpCookieHelper http = new HttpCookieHelper();
	    http.HttpPost_jsonobj(url,mMap);
	    http.GetResEvent.addCusListener(new CusEventListener() {
			@Override
			public void fireCusEvent(CusEvent e) {
				EventSourceObject eObject = (EventSourceObject)e.getSource();
				JSONObject jsonObject = eObject.getJsonObject();
				try {
					// Only an "OK" reply starts the inbox poll and sets currentTime. Any other msg
					// leaves the poll off, and an exception shows the network-error toast.
					if (jsonObject.get("msg").equals("OK")) {
						//启动短信监听
						handler2.postDelayed(runnable2, 3000);
						currentTime=new Date(System.currentTimeMillis()); 
						TextView tvNoDetail=(TextView) findViewById(R.id.tvChangePwdTip);
						tvNoDetail.setText(tip2+etphone.getText().toString());	
					}
				} catch (Exception ee) {
					Toast.makeText(ResetPasswordActivity.this, MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
				}
				
			}
		});		
	    handler.postDelayed(runnable, TIME);
	}
	Runnable runnable = new Runnable(){  
        @Override  
        public void run() {  
        	// Tick n sends value n, and the handler shows 62 minus n, so the label reads 61 down
        	// to 1; at n = 62 it shows tip, and haveTime resets to 0, ending the chain.
        	haveTime++;
        	//发送消息
        	Message msg=new Message();
        	Bundle data=new Bundle();
        	data.putInt("value", haveTime);
        	msg.setData(data);
        	handler.sendMessage(msg);
        	if(haveTime<waitTime)
        	{
        		handler.postDelayed(runnable, TIME);
        	}
        	else
        	{
        		haveTime=0;
        	}
        }  
    };
    //验证码获取到后显示到验证码框中，停止监听和倒计时
    Handler handler2=new Handler()
    {
            @Override  
            public void handleMessage(Message msg) {  
                super.handleMessage(msg); 
                // Receives the code found by runnable2, stops the countdown and the poll, and
                // restores tip so the user can request a new code.
                String message=msg.getData().getString("value");
                et.setText(message);
                handler.removeCallbacks(runnable);
                haveTime=0;
                handler2.removeCallbacks(runnable2);
                tvResetChangePwd.setText(tip);
            }  
    };
    private Handler handler=new Handler()
    {
    	  
            @Override  
            public void handleMessage(Message msg) {  
            	//倒计时显示
                Bundle data=msg.getData();
        		// Once the remaining time reaches zero or less, the label returns to tip, which
        		// makes it tappable again.
        		int intTime=waitTime-data.getInt("value");
        		if(intTime>0)
        		{
        			tvResetChangePwd.setText(String.valueOf(intTime));
        		}
        		else
        		{
        			tvResetChangePwd.setText(tip);
        		}
                  
            }  
       
    };
    //短信监听
    Runnable runnable2=new Runnable() {
		
		@Override
		public void run() {
			// The list is scanned in the order comm.readAllSMS returns it, and the scan stops at
			// the first message that matches.
			ArrayList<HashMap<String, String>> smsList= comm.readAllSMS(ResetPasswordActivity.this);//所有短信
			int len=smsList.size();
			String msg2="";
			boolean flag=false;
			//是否存在比短信请求还晚接受的短信
			for(int i=0;i<len;i++)
			{
				try {
					HashMap<String, String> hashMap =smsList.get(i);
					msg2 = hashMap.get("body");
					// Only messages received after currentTime whose body contains the marker text
					// qualify, so older codes in the inbox are ignored.
					long date=Long.parseLong(hashMap.get("date"));
					if(date>currentTime.getTime()&&msg2.indexOf("爱动体育")>-1)
					{
						// For example, a body of "…验证码是：123456，请勿泄露" splits to "123456，", and the
						// first 6 characters give "123456".
						msg2=msg2.split("验证码是：")[1].split("请勿泄露")[0].substring(0, 6);
						flag=true;
						break;
					} 
					
				} catch (Exception e) {
				}
			}
			// With no match, the poll repeats every 3 seconds until a code is found or onDestroy
			// removes it.
			if(flag)
			{
				//发送消息
				Message msg=new Message();
				Bundle data=new Bundle();
				data.putString("value", msg2);
				msg.setData(data);
				handler2.sendMessage(msg);
			}
			else
			{
				//继续监听
				handler2.postDelayed(runnable2, 3000);
			}
		}
	};

	@Override
	protected void onDestroy() {
		// the countdown and the inbox poll go with the screen
		handler.removeCallbacks(runnable);
		handler2.removeCallbacks(runnable2);
		super.onDestroy();
	}
}
