/*
 * Shows the user's saved settlement accounts as cards loaded from the server, and lets the user
 * add an account through a form, delete a highlighted card, or tick one card as the default. The
 * method for a new account is picked in BalanceActivity's companion BalanceMethodActivity, whose
 * reply fills the method field and methodId. Ticking a card fills the form, posts it as the
 * default and stores "method,id" in result, which is handed back as the intent action when the
 * screen closes. listChk, listMethod, selectLinearLayout and isInitClk are shared by the card
 * builder, the server callbacks and the click handlers, so all of them must change together when a
 * card is added or removed.
 */
package com.melvino.gmf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvino.gmf.MyEvent.CusEvent;
import com.melvino.gmf.MyEvent.CusEventListener;
import com.melvino.gmf.MyEvent.EventSourceObject;
import com.melvino.gmf.MyUI.MyDialog;
import com.melvino.gmf.MyUI.MyDialog.IClick;
import com.melvino.gmf.common.CrashHandler;
import com.melvino.gmf.common.comm;
import com.melvino.gmf.http.HttpCookieHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceActivity  extends Activity {
	EditText balance_etvMethod;
	EditText balance_etvName;
	EditText balance_etvNumber;
	EditText balance_etvBank;
	LinearLayout root;
	LinearLayout selectLinearLayout;
	/**
	 * Holds "method,id" of the last ticked card that has an id, for example "X,12"; it stays empty
	 * until such a tick, and the back paths only return it when it is non-empty.
	 */
	String result="";
	/**
	 * One checkbox per card, in creation order; each tag is the five-item list built in
	 * GetLinearLayout.
	 */
	ArrayList<CheckBox> listChk;
	/**
	 * Account numbers of the cards on screen, used to refuse adding a number that is already
	 * shown.
	 */
	ArrayList<String> listMethod;
	/**
	 * Id of the method chosen in BalanceMethodActivity, sent as qinSuan when adding.
	 */
	String methodId="";
	String defbalanceId="";
	/**
	 * True while the automatic tick of the default card is expected, so that tick doesn't close
	 * the screen the way a user's tick does.
	 */
	boolean isInitClk=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CrashHandler.getInstance().init(this);
		setContentView(R.layout.activity_balance);
		root=(LinearLayout) findViewById(R.id.balance_root);
		// The caller's default account id is the first element of the "blance" list extra; an
		// empty string means no default card should be ticked.
		defbalanceId=getIntent().getStringArrayListExtra("blance").get(0);
		if(defbalanceId.length()> 0){
			isInitClk=true;	
		}
		balance_etvMethod= (EditText) findViewById(R.id.balance_etvMethod);
		balance_etvName= (EditText) findViewById(R.id.balance_etvName);
		balance_etvNumber= (EditText) findViewById(R.id.balance_etvNumber);
		balance_etvBank= (EditText) findViewById(R.id.balance_etvBank);
		listChk=new ArrayList<CheckBox>();
		listMethod=new ArrayList<String>();
		TextView TextViewTitle_topbar = (TextView) findViewById(R.id.TextViewTitle_topbar0);
		TextViewTitle_topbar.setText("结算方式");
		LinearLayout LinearLayoutback_topbar = (LinearLayout) findViewById(R.id.LinearLayoutback_topbar);
		LinearLayoutback_topbar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { 
				// Without a ticked card the activity finishes without setting a result, so the
				// caller gets Activity's default RESULT_CANCELED with no data.
				if(result.length()>0){
					setResult(RESULT_CANCELED,  new Intent().setAction(result)); 
				}
				finish();
			}
		});
		
		LinearLayout balance_imgMethod =(LinearLayout) findViewById(R.id.balance_imgMethod);
		balance_imgMethod.setOnClickListener(new OnClickListener() {
			 
			public void onClick(View v) {
				// Passes the current method text and its id so the picker receives the present
				// choice; request code 4547 is matched in onActivityResult.
				ArrayList<String> stringList = new ArrayList<String>();
				stringList.add(balance_etvMethod.getText().toString());
				stringList.add(methodId);
                Intent intent = new Intent();
                intent.putStringArrayListExtra("balanceMethod", stringList);
                intent.setClass(BalanceActivity.this,BalanceMethodActivity.class);
                BalanceActivity.this.startActivityForResult(intent, 4547);
            
			}
		});
		initInfo();
		initBtn();
	}
	void initBtn(){
		Button balance_btnAdd= (Button) findViewById(R.id.balance_btnAdd);
		balance_btnAdd.setOnClickListener(new OnClickListener() {
			 
			public void onClick(View v) { 
				// Checks run in a fixed order (method, name, number, then the bank branch only
				// when the method is the bank one), and the first failure shows a toast and stops
				// the add.
				String method=balance_etvMethod.getText().toString();
				if(method.equals("")){
					Toast.makeText(BalanceActivity.this, "请选择结算方式!", Toast.LENGTH_SHORT).show();
					balance_etvMethod.setFocusable(true);
					return;
				}
				if(balance_etvName.getText().toString().equals("")){
					Toast.makeText(BalanceActivity.this, "请输入户名!", Toast.LENGTH_SHORT).show();
					balance_etvName.setFocusable(true);
					return;
				}
				String number=balance_etvNumber.getText().toString();
				if(number.equals("")){
					Toast.makeText(BalanceActivity.this, "请输入账号!", Toast.LENGTH_SHORT).show();
					balance_etvNumber.setFocusable(true);
					return;
				}
				if(method.equals("银行")){
					if(balance_etvBank.getText().toString().equals("")){
						Toast.makeText(BalanceActivity.this, "请输入开户行!", Toast.LENGTH_SHORT).show();
						balance_etvBank.setFocusable(true);
						return;
					}
				}
				// The duplicate check compares the account number alone, so the same number under
				// a different method is refused too.
				if(listMethod.contains(number)){
					Toast.makeText(BalanceActivity.this, "支付方法已经存在!", Toast.LENGTH_SHORT).show();
					balance_etvMethod.setFocusable(true);
					return;
				}
				String url=MyApp.getInstance().getMainUrl()+"/cgd/addChangGuanQingSuan"; 
				HashMap<String, String> dataMap=new HashMap<String, String>();
				// bankAddress is sent for every method, empty when the bank field was left blank.
				dataMap.put("qinSuan", methodId);
				dataMap.put("uname", balance_etvName.getText().toString());
				dataMap.put("payNumber", balance_etvNumber.getText().toString());
				dataMap.put("bankAddress", balance_etvBank.getText().toString());
				HttpCookieHelper http=new HttpCookieHelper();
				http.HttpPost_jsonobj(url,dataMap);
				http.GetResEvent.addCusListener(new CusEventListener() {
					
					@Override
					public void fireCusEvent(CusEvent e)throws JSONException {

						EventSourceObject eObject = (EventSourceObject)e.getSource(); 
						if(eObject.getString().indexOf(HttpCookieHelper.errorTip)>-1){
							Toast.makeText(BalanceActivity.this, MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
						}else{
							JSONObject jObj = eObject.getJsonObject();
							String strOk=jObj.getString("msg");
							int code=Integer.parseInt(jObj.getString("code")); 
							// A positive code means success; the first element of data describes
							// the new account, and its card is inserted at index 0 so it appears
							// on top with a fixed unverified status and the bank text taken from
							// the form.
							if(code>0){ 
								JSONArray jData=jObj.getJSONArray("data");
								JSONObject data=jData.getJSONObject(0);
								String method= data.getString("type");
								boolean isbank=false;
								if(method.equals("银行")){
									isbank=true;
								}
								listMethod.add(data.getString("payNumber"));
								LinearLayout lay1= GetLinearLayout(data.getString("id"), data.getString("type"),"未认证",data.getString("uname"),data.getString("payNumber"), 11, isbank,balance_etvBank.getText().toString());
								root.addView(lay1, 0);
								// The card's tag is the server id that del() sends as cgqsid.
								lay1.setTag(data.getString("id"));
								Toast.makeText(BalanceActivity.this, "添加成功!", Toast.LENGTH_SHORT).show();
							}else{
								Toast.makeText(BalanceActivity.this, strOk, Toast.LENGTH_SHORT).show(); 
							}
						} 
					}
				});	
			}
		});
		
		Button balance_btnDel= (Button) findViewById(R.id.balance_btnDel);
		balance_btnDel.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				MyDialog dlg=new MyDialog(BalanceActivity.this);
				// The dialog's button callback is what starts the deletion of the highlighted
				// card.
				dlg.setOnClickBtn(new IClick() {
					
					@Override
					public void OnClickBtn(Boolean isOK) {
						del(); 
					}
				});
				
			}
		});
	}
	void del(){
		// Nothing is sent unless a card was highlighted by tapping it first.
		if(selectLinearLayout!=null){
			String url=MyApp.getInstance().getMainUrl()+"/cgd/delChangGuanQingSuan"; 
			HashMap<String, String> dataMap=new HashMap<String, String>();
			dataMap.put("cgqsid", selectLinearLayout.getTag().toString());

			HttpCookieHelper http=new HttpCookieHelper();
			http.HttpPost_jsonobj(url,dataMap);
			http.GetResEvent.addCusListener(new CusEventListener() {
				
				@Override
				public void fireCusEvent(CusEvent e)throws JSONException {

					EventSourceObject eObject = (EventSourceObject)e.getSource(); 
					if(eObject.getString().indexOf(HttpCookieHelper.errorTip)>-1){ 
						Toast.makeText(BalanceActivity.this, MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
					}else{
						JSONObject jObj = eObject.getJsonObject();
						String strOk=jObj.getString("msg");
						// Deletion counts as done only when msg is exactly "OK"; any other reply
						// leaves the card and lists unchanged.
						if(strOk.equals("OK")){
							root.removeView(selectLinearLayout);
							// the removed card's number, checkbox and selection go with it
							CheckBox cb=(CheckBox) selectLinearLayout.getChildAt(1);
							listMethod.remove(((ArrayList<String>) cb.getTag()).get(2));
							listChk.remove(cb);
							selectLinearLayout=null;
							Toast.makeText(BalanceActivity.this, "删除成功!", Toast.LENGTH_SHORT).show();
						} 
					} 
				}
			});	
		}
		
	}
	 
	void initInfo(){
		// The reply's data holds an array whose first element is itself the array of account
		// objects.
		String url=MyApp.getInstance().getMainUrl()+"/cgd/getBankDetial"; 
		HttpCookieHelper http=new HttpCookieHelper();
		http.HttpPost_jsonobj(url);
		http.GetResEvent.addCusListener(new CusEventListener() {
			
			@Override
			public void fireCusEvent(CusEvent e) {

				EventSourceObject eObject = (EventSourceObject)e.getSource(); 
				if(eObject.getString().indexOf(HttpCookieHelper.errorTip)>-1){ 
					Toast.makeText(BalanceActivity.this, MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
				}else{
					JSONObject jObj = eObject.getJsonObject();
					try{
						String strOk=jObj.getString("msg");
						int code=Integer.parseInt(jObj.getString("code")); 
						if(code>0){
							JSONArray jData=jObj.getJSONArray("data");
							JSONArray jData1=(JSONArray) jData.get(0);
							int len=jData1.length();
							// Each card is inserted at index 0, so the screen shows the server
							// order reversed: accounts A, B, C appear as C, B, A.
							for(int i=0;i<len;i++){
								JSONObject dobj=jData1.getJSONObject(i);
								String name = comm.getStringByJSONObject(dobj, "uname");
								String bankAddress =comm.getStringByJSONObject(dobj, "bankAddress");
								String payNumber =comm.getStringByJSONObject(dobj, "payNumber");
								String method= comm.getStringByJSONObject(dobj, "type");
								boolean isbank=false;
								if(method.equals("银行")){
									isbank=true;
								}
								String status= comm.getStringByJSONObject(dobj, "status");
								String id= comm.getStringByJSONObject(dobj, "id"); 
								listMethod.add(payNumber);
								LinearLayout lay1= GetLinearLayout(id, method,status,name,payNumber, 11, isbank,bankAddress);
								root.addView(lay1, 0);
								lay1.setTag(id);
								
							}
							
							// Ticks the first checkbox whose id (tag item 4) equals defbalanceId;
							// setChecked fires the checkbox listener at once, which sees isInitClk
							// true and only clears it instead of finishing.
							int len2=listChk.size();
							for(int i=0;i<len2;i++){
								 CheckBox cb=listChk.get(i);
								 ArrayList<String> tags=(ArrayList<String>) cb.getTag();
								 if(defbalanceId.length()>0 && tags.get(4).equals(defbalanceId) ){
									 listChk.get(i).setChecked(true);
									 break;
								 }
							} 
						}else{
							Toast.makeText(BalanceActivity.this, strOk, Toast.LENGTH_SHORT).show();
						}
					}catch(Exception ex){
						
					}
					
				} 
				// the flag covers only the tick above; with no default card found, the user's first
				// choice counts
				isInitClk=false;
			}
		});		
	}
	 
	/**
	 * Builds one account card: a horizontal row holding a weighted text column (method and status,
	 * name and number, and a bank line for bank accounts) and a checkbox; topMargin is in dp and
	 * converted to pixels.
	 */
	LinearLayout  GetLinearLayout(String  id,String method,String isIden,String name,String number,int topMargin,boolean isBank,String bank  ){
		LinearLayout Lay1=new LinearLayout(this); 
		Lay1.setOrientation(LinearLayout.HORIZONTAL); 
		Lay1.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams Lay1_layoutParams = new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
		Lay1_layoutParams.leftMargin=comm.dipTopx(BalanceActivity.this, 10);
		Lay1_layoutParams.rightMargin=comm.dipTopx(BalanceActivity.this, 10);
		Lay1_layoutParams.bottomMargin=comm.dipTopx(BalanceActivity.this, 10);
		Lay1_layoutParams.topMargin=comm.dipTopx(BalanceActivity.this, topMargin);
		 
		Lay1.setLayoutParams(Lay1_layoutParams);
		Lay1.setBackground(getResources().getDrawable(R.drawable.lineboder));
		
		LinearLayout Lay2=new LinearLayout(this);
		Lay2.setOrientation(LinearLayout.VERTICAL); 
		LinearLayout.LayoutParams Lay2_layoutParams = new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		int margin=comm.dipTopx(BalanceActivity.this, 10);
		Lay2_layoutParams.setMargins(margin, margin, margin, margin);
		Lay2_layoutParams.weight=1;
		Lay2.setLayoutParams(Lay2_layoutParams);
		Lay1.addView(Lay2);
		 
		LinearLayout Lay3_1=new LinearLayout(this);
		Lay3_1.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams Lay3_layoutParams = new LinearLayout.LayoutParams
					(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); 
		Lay3_1.setLayoutParams(Lay3_layoutParams);
		Lay2.addView(Lay3_1);
		
		TextView tv1= getTv("结算方式："+method);
		Lay3_1.addView(tv1);
		
		TextView tv2= getTv("认证:"+isIden);
		Lay3_1.addView(tv2);
		
		LinearLayout Lay3_2=new LinearLayout(this);
		Lay3_2.setGravity(Gravity.CENTER_VERTICAL);
		Lay3_2.setOrientation(LinearLayout.HORIZONTAL);
		Lay3_2.setLayoutParams(Lay3_layoutParams);
		Lay2.addView(Lay3_2);
		
		TextView tv3= getTv("姓名:"+name);
		Lay3_2.addView(tv3);
		 
		TextView tv4=getTv("账号:"+number);
		Lay3_2.addView(tv4);
		// The bank line is added only for the bank method, so non-bank cards have two text rows.
		if(isBank){
			LinearLayout Lay3_3=new LinearLayout(this);
			Lay3_3.setGravity(Gravity.CENTER_VERTICAL);
			Lay3_3.setOrientation(LinearLayout.HORIZONTAL);
			Lay3_3.setLayoutParams(Lay3_layoutParams);
			Lay2.addView(Lay3_3);
			
			TextView tv5=getTv("开户行:"+bank);
			Lay3_3.addView(tv5); 
		}
		 
		CheckBox cb1=new CheckBox(this);
		// The tag order is fixed at method, name, number, bank, id; del(), initInfo and the check
		// listener read these items by position.
		ArrayList<String> tagList=new ArrayList<String>();
		tagList.add(method);
		tagList.add(name);
		tagList.add(number);
		tagList.add(bank);
		tagList.add(id); 
		cb1.setTag(tagList);
		LinearLayout.LayoutParams cb1_layoutParams = new LinearLayout.LayoutParams
				(comm.dipTopx(BalanceActivity.this, 80),comm.dipTopx(BalanceActivity.this, 30));
		cb1_layoutParams.weight=1;
		cb1.setGravity(Gravity.CENTER_VERTICAL);
		cb1.setLayoutParams(cb1_layoutParams);
		Lay1.addView(cb1);
		listChk.add(cb1);
		cb1.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking does nothing; when one box is checked, every other box is cleared,
				// and those cleared boxes call back with false, which is ignored.
				if(isChecked){
					int len=listChk.size();
					ArrayList<String> obj0= (ArrayList<String>) buttonView.getTag();
					for(int i=0;i<len;i++){ 
						ArrayList<String> obj=(ArrayList<String>)listChk.get(i).getTag();
						// Tags are compared by content, so two cards with identical details would
						// both count as the ticked card and both fill the form.
						if(obj0.equals(obj)){
							listChk.get(i).setChecked(true); 
							balance_etvMethod.setText(obj.get(0));
							balance_etvName.setText(obj.get(1));
							balance_etvNumber.setText(obj.get(2));
							balance_etvBank.setText(obj.get(3));	 
							String myId=obj.get(4);
							// Only a card with a non-empty id sets result and posts the default to
							// the server; the reply is checked only to show a toast when msg isn't
							// "OK".
							if(myId.length()>0){
								result=obj.get(0)+","+obj.get(4);	
								
								String url=MyApp.getInstance().getMainUrl()+"/cgd/defaultqs"; 
								HashMap<String, String> dataMap=new HashMap<String, String>();
								dataMap.put("cgqsid", obj.get(4));

								HttpCookieHelper http=new HttpCookieHelper();
								http.HttpPost_jsonobj(url,dataMap);
								http.GetResEvent.addCusListener(new CusEventListener() {
									
									@Override
									public void fireCusEvent(CusEvent e)throws JSONException {

										EventSourceObject eObject = (EventSourceObject)e.getSource(); 
										if(eObject.getString().indexOf(HttpCookieHelper.errorTip)>-1){
											Toast.makeText(BalanceActivity.this, MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
										}else{
											JSONObject jObj = eObject.getJsonObject();
											String strOk=jObj.getString("msg"); 
											if(!strOk.equals("OK")){
												Toast.makeText(BalanceActivity.this, strOk, Toast.LENGTH_SHORT).show();
											}  
										} 
									}
								});	 
								
							}
						}else{
							listChk.get(i).setChecked(false);
						}
					}
					// A user's tick closes the screen and returns result, while the automatic tick
					// from initInfo only clears the flag and keeps the screen open.
					if(isInitClk==false){
						setResult(RESULT_CANCELED,  new Intent().setAction(result)); 
						finish(); 
					}else{
						isInitClk=false;
					}  
				}  
			}
		});
		// Tapping a card gives it the selected border and stores it for del(); every other child
		// of root gets the plain border back.
		Lay1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int count=root.getChildCount();
				for(int i=0;i<count;i++){
					View v2=root.getChildAt(i);
					if(v.equals(v2)){
						v.setBackground(getResources().getDrawable(R.drawable.lineboderselect));
						selectLinearLayout=(LinearLayout) v;
					}else{
						v2.setBackground(getResources().getDrawable(R.drawable.lineboder));
					}
				} 
			}
		});
		return Lay1;
	}
	
	/**
	 * Weight 1 lets the texts in a row share its width; the second setGravity replaces the first,
	 * leaving CENTER_VERTICAL.
	 */
	TextView getTv(String txt){
		TextView tv2=new TextView(this);
		LinearLayout.LayoutParams tv2_layoutParams = new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		tv2_layoutParams.weight=1;
		tv2.setLayoutParams(tv2_layoutParams);
		tv2.setText(txt);
		tv2.setGravity(Gravity.RIGHT);
		int getcolor = getResources().getColor(R.color.controlText);
		tv2.setTextColor(getcolor);
		tv2.setTextSize(18);
		tv2.setGravity(Gravity.CENTER_VERTICAL);
		return tv2;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Takes the text after "=" in the intent's string form and drops " }": for example "Intent
		// { act=X,5 }" gives "X,5", so the method is X and methodId is 5; a null intent or a
		// missing "=" or "," throws before setText and leaves the earlier method and id.
		if(requestCode==4547){
			String method="";
			String res="";
			try{
				// the chosen method comes back in the intent's action as "method,id"
				res=data.toString().split("=")[1].replace(" }", "").trim();
				method=res.split(",")[0];
				methodId=res.split(",")[1];
				balance_etvMethod.setText(method);
			}catch(Exception ex){
				
			}
		}

	} 
	 
	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event){  
	  boolean back=false;
	  // Mirrors the top-bar back button and returns true so the key counts as handled; all other
	  // keys go to the default handling.
	  if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
			if(result.length()>0){
				setResult(RESULT_CANCELED,  new Intent().setAction(result)); 
			}  
			finish();
	    back=true;
	  }else  
	    back=super.onKeyDown(keyCode, event);
	  return back;
	 }

}
