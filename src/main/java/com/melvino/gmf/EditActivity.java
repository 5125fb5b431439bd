/*
 * Edits a venue's profile: name, map location, address, picture, description and the default
 * payout account. On open it requests the venue details and the bank accounts and fills the fields
 * from the replies, keeping the default account's id in balanceId. Touching the picture area opens
 * the image engine's camera dialog. The location and account areas start other screens under
 * request codes 333 and 1256, and onActivityResult parses their replies back into the fields. The
 * save button in the top bar posts the current field values and reports whether the server
 * answered "OK".
 */
package com.melvino.gmf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvino.gmf.MyEvent.CusEvent;
import com.melvino.gmf.MyEvent.CusEventListener;
import com.melvino.gmf.MyEvent.EventSourceObject;
import com.melvino.gmf.MyUI.MyLay;
import com.melvino.gmf.common.CrashHandler;
import com.melvino.gmf.http.HttpCookieHelper;
import com.melvino.gmf.http.ImageEngine;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditActivity extends Activity {
	EditText edit_etxtName,etxtLocation,edit_etxtAddr,edit_detail,edit_Balance;//名字 位置 地址 简介 账户
    ImageView studioImage;
    ImageEngine imageEngine;
    /**
     * Id of the chosen payout account; set by the account request and by the 1256 reply, and
     * passed to the account screen.
     */
    String balanceId="";
	 @Override
     protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.activity_edit);
     	 CrashHandler.getInstance().init(this);
         etxtLocation=(EditText)findViewById(R.id.edit_etxtPosition);
         edit_etxtName=(EditText)findViewById(R.id.edit_etxtName);
         edit_etxtAddr=(EditText)findViewById(R.id.edit_etxtAddr);
         edit_detail=(EditText)findViewById(R.id.edit_etxtDetail);
         edit_Balance=(EditText)findViewById(R.id.edit_Balance);
         studioImage=(ImageView)findViewById(R.id.edit_imgPicPro);
         // The engine drives the picture view; its image name is what save sends as the picture
         // key.
         imageEngine=new ImageEngine(studioImage);
         initInfo();
         initInfoBalance();
         MyLay edit_imgPic=(MyLay)findViewById(R.id.edit_imgPic);
         // Pressing highlights the area, and releasing restores it and acts. Returning true
         // consumes every event so the release still reaches this listener; the other two areas
         // follow the same pattern.
         edit_imgPic.setOnTouchListener(new View.OnTouchListener() {
     		@Override
     		public boolean onTouch(View v, MotionEvent event) {
     			switch (event.getAction()) {
     			case MotionEvent.ACTION_DOWN:
     				v.setBackgroundColor(getResources().getColor(R.color.listviewSelect));
     				break;
     			case MotionEvent.ACTION_UP:
     				
     				v.setBackgroundColor(getResources().getColor(R.color.contentBack));	
     				imageEngine.dialogCamera(EditActivity.this);
     				break;
     		
     			}
     			return true;
     		}
     	    });
         
         MyLay edit_imgPosition=(MyLay)findViewById(R.id.edit_imgPosition);
         edit_imgPosition.setOnTouchListener(new View.OnTouchListener() {
      		@Override
      		public boolean onTouch(View v, MotionEvent event) {
      			switch (event.getAction()) {
      			case MotionEvent.ACTION_DOWN:
      				v.setBackgroundColor(getResources().getColor(R.color.listviewSelect));
      				break;
      			case MotionEvent.ACTION_UP:
      				
      				v.setBackgroundColor(getResources().getColor(R.color.contentBack));	
      				// The current "x,y" text is passed so the map screen can start from it; its
      				// reply comes back under 333.
      				final ArrayList<String> stringList=new ArrayList<String>();
      				stringList.add(etxtLocation.getText().toString());
      			    Intent intent = new Intent();
      			    intent.putStringArrayListExtra("location",stringList);
      			    intent.setClass(EditActivity.this,BaiduActivity.class);
                    startActivityForResult(intent,333);
      				break;
      			}
      			return true;
      		}
      	    });
         MyLay edit_imgBalance=(MyLay)findViewById(R.id.edit_imgBalance);
         edit_imgBalance.setOnTouchListener(new View.OnTouchListener() {
       		@Override
       		public boolean onTouch(View v, MotionEvent event) {
       			switch (event.getAction()) {
       			case MotionEvent.ACTION_DOWN:
       				v.setBackgroundColor(getResources().getColor(R.color.listviewSelect));
       				break;
       			case MotionEvent.ACTION_UP:
       				
       				v.setBackgroundColor(getResources().getColor(R.color.contentBack));	
       				final ArrayList<String> stringList=new ArrayList<String>();
       				// balanceId is still "" (no default) if the account request has not answered or
       				// found no default. The reply arrives under request code 1256.
       				stringList.add(balanceId);
       			    Intent intent = new Intent();
       			    intent.putStringArrayListExtra("blance",stringList);
       			    intent.setClass(EditActivity.this,BalanceActivity.class);
                    startActivityForResult(intent,1256);
       				break;
       			}
       			return true;
       		}
       	    });
         initTopbar();
	 }
	 void initTopbar(){
			((TextView) findViewById(R.id.TextViewTitle_topbar0)).setText("场馆资料");
			((ImageView) findViewById(R.id.ImageViewSave_topbar0)).setImageResource(R.mipmap.baocun);
			LinearLayout LinearLayoutback_topbar = (LinearLayout) findViewById(R.id.LinearLayoutback_topbar);
			LinearLayoutback_topbar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			
			
			//保存
			LinearLayout LinearLayout_menuAdd = (LinearLayout) findViewById(R.id.LinearLayout_menuAdd);
			LinearLayout_menuAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String url=MyApp.getInstance().getMainUrl() + "/cgd/updatecg";
					HttpCookieHelper http = new HttpCookieHelper();
					HashMap<String, String> dataMap = new HashMap<String, String>();
					dataMap.put("name", edit_etxtName.getText().toString());
					dataMap.put("diZhi", edit_etxtAddr.getText().toString());
					
					// Location text is "x,y": "116.4,39.9" gives x "116.4" and y "39.9". Without a
					// comma the [1] index throws, and both keys are reset to "0", including the x
					// already put.
					String loc=etxtLocation.getText().toString();
					try {
						dataMap.put("x", loc.split(",")[0]);
						dataMap.put("y", loc.split(",")[1]);
					} catch (Exception e) {
						dataMap.put("x", "0");
						dataMap.put("y", "0");
					}
					
					// The picture key is left out when no image name is set (null or "").
					if(imageEngine.getImgName()!=null && imageEngine.getImgName().length()>0)
						dataMap.put("tuPian", imageEngine.getImgName());
					dataMap.put("jieShao", edit_detail.getText().toString());
					http.HttpPost_jsonobj(url, dataMap);
					http.GetResEvent.addCusListener(new CusEventListener() {
						@Override
						public void fireCusEvent(CusEvent e) throws JSONException {
							EventSourceObject eObject = (EventSourceObject) e.getSource();
							if (eObject.getString().indexOf(HttpCookieHelper.errorTip) > -1) {
								Toast.makeText(EditActivity.this,MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
							} else {
								JSONObject jObj = eObject.getJsonObject();
								// A reply without "msg" throws JSONException, which this listener
								// declares instead of catching.
								if(jObj.getString("msg").equals("OK"))
													Toast.makeText(EditActivity.this, "保存成功！", Toast.LENGTH_SHORT).show();
								else
									Toast.makeText(EditActivity.this, "保存不成功！", Toast.LENGTH_SHORT).show();
							}
						}
					});
				
				}
			});
	}
	 
	 void initInfo()
	 {
		 String url = MyApp.getInstance().getMainUrl() + "/cgd/getChangGuanDetial";
		 HttpCookieHelper http = new HttpCookieHelper(); 
		 http.HttpPost_jsonobj(url);
		 http.GetResEvent.addCusListener(new CusEventListener() 
		 {
			@Override
			public void fireCusEvent(CusEvent e) {
				EventSourceObject eObject = (EventSourceObject) e.getSource();
				if (eObject.getString().indexOf(HttpCookieHelper.errorTip) > -1) {
					Toast.makeText(EditActivity.this,MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
				} else {
					JSONObject jObj = eObject.getJsonObject();
					JSONObject dobj;
					try {
						String strOk = jObj.getString("msg");
						// A non-numeric or missing code, or a missing data array, lands in the
						// catch and leaves the form unfilled with no message; a code of 0 or less
						// shows the server's msg.
						int code = Integer.parseInt(jObj.getString("code"));
						if (code > 0) 
						{
						    JSONArray data = jObj.getJSONArray("data");
						    // Only the first record in data is used.
						    dobj=data.getJSONObject(0);
						}
						else//获取信息失败
						{
							Toast.makeText(EditActivity.this, strOk, Toast.LENGTH_SHORT).show();
							return;
						}
					} catch (Exception e1) {
						return;
					}
					// Each field is read in its own try, so a missing key leaves just that field
					// unchanged and the rest still fill.
					try {
						edit_etxtName.setText(dobj.getString("name"));
					} catch (Exception e1) {
					}
					try {
						
						String x=dobj.getString("x");
						String y=dobj.getString("y");
						// Shown as "x,y", the same form save splits back into x and y.
						etxtLocation.setText(x+","+y);
					} catch (Exception e1) {
					}
					try {
						edit_etxtAddr.setText(dobj.getString("diZhi"));
					} catch (Exception e1) {
					}
					try {
						String imgName=dobj.getString("tuPian");
						// An empty name skips loading; otherwise the engine keeps the name for
						// save and loads the picture.
						if(imgName.length()>0){
							imageEngine.setImgName(imgName);
							imageEngine.startShowImage();
						}
					} catch (Exception e1) {
					}
					try {
						edit_detail.setText(dobj.getString("jieShao"));
					} catch (Exception e1) {
					}
				}
		}});
	}
	 
	 void initInfoBalance()
	 {
		 String url = MyApp.getInstance().getMainUrl() + "/cgd/getBankDetial";
		 HttpCookieHelper http = new HttpCookieHelper(); 
		 http.HttpPost_jsonobj(url);
		 http.GetResEvent.addCusListener(new CusEventListener() 
		 {
			@Override
			public void fireCusEvent(CusEvent e) {
				EventSourceObject eObject = (EventSourceObject) e.getSource();
				if (eObject.getString().indexOf(HttpCookieHelper.errorTip) > -1) {
					Toast.makeText(EditActivity.this,MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
				} else {
					JSONObject jObj = eObject.getJsonObject();
					try {
						String strOk = jObj.getString("msg");
						int code = Integer.parseInt(jObj.getString("code"));
						if (code > 0) 
						{
							// Here the first element of data is itself the array of accounts.
							JSONArray data = (JSONArray)jObj.getJSONArray("data").get(0);
							int len=data.length();
							// 显示默认账户
							for(int i=0;i<len;i++) {
								JSONObject dobj = data.getJSONObject(i);
								String type="";
								try {
									type=dobj.getString("type");
								} catch (Exception e1) {
								}
								String def="";
								try {
									def=dobj.getString("def");
								} catch (Exception e1) {
								}
								// Only a "def" value of exactly "true" marks the default. If
								// several match, the last one sets the text and id, and a missing
								// type shows as empty.
								if(def.equals("true"))
								{
									try {
										balanceId=dobj.getString("id");
									} catch (Exception e1) {
									}
									edit_Balance.setText(type);
								}
							}
						}
					} catch (Exception e1) {
					}
				}
		}});
	}
	 
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // Only RESULT_OK reaches the image engine. Requests 333 and 1256 are handled whatever the
		 // result code; 333 only when data came back.
		 if(resultCode==RESULT_OK) {
			 // Every RESULT_OK reply goes to the image engine, including codes 333 and 1256.
			 imageEngine.ImageAction(requestCode,data);
		 }
		if (requestCode == 333 && data != null) {
			// The reply is read from the intent's string form: the text after the first "=" with "
			// }" removed. If the string were "Intent { act=116.4,39.9 }" this gives "116.4,39.9";
			// any further "=" cuts the text short.
			String res= data.toString().split("=")[1].replace(" }", "").trim();
			etxtLocation.setText(res);
		}
		else if (requestCode == 1256) {
	 		String name="";
			try {
	 			String res= data.toString();
	 			// The same parse, split on a comma: "a,b" gives the shown name "a" and balanceId
	 			// "b". A null data or a value without a comma throws, and the catch keeps the
	 			// earlier name and id.
	 			name= res.split("=")[1].replace(" }", "").trim().split(",")[0];
	 			balanceId= data.toString().split("=")[1].replace(" }", "").trim().split(",")[1];
				edit_Balance.setText(name);
				} catch (Exception e) {
				}
			}

		 super.onActivityResult(requestCode, resultCode, data);
	 }
}
