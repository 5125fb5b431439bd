/*
 * Shows a member list fetched from the server's /vip/query endpoint in a swipeable list, and opens
 * add, edit and top-up dialogs whose confirm callbacks reload that list. onCreate reads an
 * optional phone number from the "tel" extra. When one is present, initInfo's response goes
 * through changeSelect, which moves the matching member to the top and installs a one-shot draw
 * listener that highlights that row. setSoure builds a new adapter on every load. onActivityResult
 * writes results into the dialogs kept in the two dialog fields, so those dialogs must exist
 * before a result arrives.
 */
package com.melvino.gmf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvino.gmf.MyDlg.MyDlg;
import com.melvino.gmf.MyDlg.MyDlgLeaguerAdd;
import com.melvino.gmf.MyDlg.MyDlgLeaguerMoney;
import com.melvino.gmf.MyEvent.CusEvent;
import com.melvino.gmf.MyEvent.CusEventListener;
import com.melvino.gmf.MyEvent.EventSourceObject;
import com.melvino.gmf.MyUI.MyLay;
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

public class LeaguerActivity extends Activity {
	SlideListView mSlideListView;
	MySlideAdapter mAdapter;
	MyLay lay;
	/**
	 * Backs the adapter directly; initInfo clears and refills it, and changeSelect reorders it in
	 * place.
	 */
	ArrayList<Map<String, String>> datas;
	ViewTreeObserver.OnDrawListener drawListener;
	/**
	 * Phone number of the member to bring to the top and highlight; empty means the list keeps
	 * server order.
	 */
	String telChongzhi="";
	MyDlgLeaguerMoney myDlgLeaguerMoney;
	MyDlgLeaguerAdd myDlgLeaguerAdd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_leaguer);
		CrashHandler.getInstance().init(this);
		datas = new ArrayList<Map<String, String>>();		
		ArrayList<String> strList=getIntent().getStringArrayListExtra("tel");
		// Only the first element of the "tel" extra is used, and an empty first entry leaves
		// telChongzhi empty.
		if(strList!=null){
			if (strList.get(0).length()>0) {
				telChongzhi=strList.get(0);
			}
		}
		mSlideListView = (SlideListView) findViewById(R.id.list_view_leaguer);
		// mSlideListView must be set first, because the response handler started here hands the
		// data to the list.
		initInfo();
		initTopbar();
	}

	void initTopbar() {
		((TextView) findViewById(R.id.TextViewTitle_topbar0))
				.setText("会员管理");
		

		LinearLayout LinearLayoutback_topbar = (LinearLayout) this
				.findViewById(R.id.LinearLayoutback_topbar);
		LinearLayoutback_topbar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		LinearLayout LinearLayout_menuAdd = (LinearLayout) this
				.findViewById(R.id.LinearLayout_menuAdd);
		LinearLayout_menuAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Kept in a field because onActivityResult hands it the registration's result.
				myDlgLeaguerAdd = new MyDlgLeaguerAdd(
						LeaguerActivity.this, "添    加");
				myDlgLeaguerAdd.init(R.layout.activity_leagueradd);
				myDlgLeaguerAdd.initData(null,"");
				myDlgLeaguerAdd.setOkBtnClick(new MyDlg.IDlgClick() {

					@Override
					public void OnClickBtn(Boolean isOK) {
						// Reloading after confirm makes a newly added member appear.
						initInfo();
					}
				});
			}
		});
	}

	void initInfo() {	
		// The list is emptied up front and refilled by the response handler, so each reload starts
		// from nothing instead of appending.
		datas.clear();
		String url = MyApp.getInstance().getMainUrl() + "/vip/query";
		HttpCookieHelper http = new HttpCookieHelper();
		http.HttpPost_jsonobj(url);
		http.GetResEvent.addCusListener(new CusEventListener() {

			@Override
			public void fireCusEvent(CusEvent e) {
				EventSourceObject eObject = (EventSourceObject) e.getSource();
				// A response whose text contains HttpCookieHelper.errorTip counts as a network
				// failure and only shows the app's network-error toast.
				if (eObject.getString().indexOf(HttpCookieHelper.errorTip) > -1) {					
					Toast.makeText(LeaguerActivity.this,
							MyApp.getInstance().getNeterrorTip(),
							Toast.LENGTH_SHORT).show();
				} else {
					JSONObject jObj = eObject.getJsonObject();
					try{
					String strOk = jObj.getString("msg");
					int code = Integer.parseInt(jObj.getString("code"));
					// A code above zero means success; otherwise the server's msg is toasted. Any
					// JSON or number-format failure falls into the empty catch, so the list is not
					// rebuilt.
					if (code>0) {
						JSONArray dataArray = jObj.getJSONArray("data");
						int len = dataArray.length();
						for (int i = 0; i < len; i++) {
							Map<String, String> dataMap = new HashMap<String, String>();
							JSONObject dobj = dataArray.getJSONObject(i);
							// Each record becomes a string map; these keys must match the
							// from-keys in setSoure and the "id" key name handed to the adapter.
							String id = comm.getStringByJSONObject(dobj,
									"userId");
							String phoneNumber = comm.getStringByJSONObject(
									dobj, "phoneNumber");
							String balance = comm.getStringByJSONObject(dobj,
									"balance");
							String dengjiming = comm.getStringByJSONObject(
									dobj, "dengjiming");   
							String vipLevel = comm.getStringByJSONObject(dobj, "vipLevel");
							dataMap.put("id", id);
							dataMap.put("phoneNumber", phoneNumber);
							dataMap.put("balance", balance);
							dataMap.put("dengjiming", dengjiming);  
							dataMap.put("vipLevel", vipLevel); 
							datas.add(dataMap);
						}
						
						// With a target phone, changeSelect reorders the data and then calls
						// setSoure itself.
						if (telChongzhi.length()>0) {
							changeSelect();
						}else{
							setSoure(datas);
						}
					} else {
						Toast.makeText(LeaguerActivity.this,
								strOk, Toast.LENGTH_SHORT).show();
					}
					}catch(Exception e1){
					}
				}
			}
		});
	}

	void setSoure(final ArrayList<Map<String, String>> segList) {				
		final String[] menunames = new String[] { "编辑", "充值" };
		// The four text columns take phoneNumber, balance, vipLevel and dengjiming into the four
		// item TextViews in that order. menunames supplies the two swipe buttons, and "id" names
		// the map key that the adapter is given.
		mAdapter = new MySlideAdapter(this, segList,
				R.layout.activity_leagueritem, new String[] {
						"phoneNumber", "balance",  "vipLevel","dengjiming"},
				new int[] { R.id.txtdata1_leaguer, R.id.txtdata2_leaguer,
						R.id.txtdata3_leaguer,R.id.txtdata4_leaguer },
				menunames,"id");

		mAdapter.setOnBtnClick(new MySlideAdapter.IBtnClick() {

			@Override
			public void SetOnBtnClick(int ordernum, View v) {

				// The tag holds the row's views with the text views first, so views.length minus
				// menunames.length counts them; for example, 6 views and 2 buttons leave 4 texts.
				View[] views = (View[]) v.getTag();
				String id = "";
				int txtNum = views.length - menunames.length;
				String[] txts = new String[txtNum];
				for (int i = 0; i < txtNum; i++) {
					TextView tv = (TextView) views[i];
					txts[i] = tv.getText().toString();
					// The row id comes from the first text view's tag; the check skips later tags
					// once id is non-empty.
					if (id.length() < 1) {
						id = tv.getTag().toString();
					}
				}

				if (ordernum == 1) {
					// This local hides the field, so onActivityResult's 8888 branch still reaches
					// the dialog created from the top bar, not this edit dialog.
					MyDlgLeaguerAdd myDlgLeaguerAdd = new MyDlgLeaguerAdd(
							LeaguerActivity.this, "编    辑");
					myDlgLeaguerAdd.init(R.layout.activity_leagueradd);
					myDlgLeaguerAdd.initData(txts,id);
					myDlgLeaguerAdd.setOkBtnClick(new MyDlg.IDlgClick() {

						@Override
						public void OnClickBtn(Boolean isOK) {
							initInfo();
						}
					});
				}
				if (ordernum == 2) {
					 // Kept in a field because onActivityResult writes the chosen tier into this
					 // dialog.
					 myDlgLeaguerMoney = new MyDlgLeaguerMoney(
							LeaguerActivity.this, "充    值");
					 myDlgLeaguerMoney.init(R.layout.activity_leaguermoney);
					 myDlgLeaguerMoney.initData(txts,id);
					 myDlgLeaguerMoney.setOkBtnClick(new MyDlg.IDlgClick() {
						
						@Override
						public void OnClickBtn(Boolean isOK) {
							initInfo();
						}
					});
				}

			}

		});

		mSlideListView.setAdapter(mAdapter);
	}	
	
	/**
	 * Scans from the last entry down, so if several members share the number, the one nearest the
	 * end is moved. Example: with 5 members and a match at index 3, that map is removed and
	 * reinserted at 0, shifting entries 0–2 down by one. With no match the order is unchanged, but
	 * the list is still shown and the draw listener is still installed.
	 */
	void changeSelect(){
		if (telChongzhi.length()>0) {
			int myLen=datas.size();
			Map<String, String> data0= null;
			for(int j = myLen - 1; j > -1; j--) {					
				String phoneNumber=datas.get(j).get("phoneNumber");
				if (phoneNumber.equals(telChongzhi)) {
					data0=datas.get(j);												
					datas.remove(j);
					break;
				}
			}			
			if (data0 != null) {
				datas.add(0, data0);
			}
			setSoure(datas);
			// Each call installs a fresh listener, which removes itself after its first draw.
			drawListener=new myOndrawLst();
		
			mSlideListView .getViewTreeObserver()
			.addOnDrawListener(drawListener);																	
		}
	}
	
	/**
	 * Colours the rows after the list has drawn, since row views only exist once they are laid
	 * out.
	 */
	class myOndrawLst implements ViewTreeObserver.OnDrawListener {		
		@Override
		public void onDraw() {

			// getCount counts adapter items, while getChildAt indexes only the children currently
			// present. For any index without a child, view2 is null and the catch skips that row.
			for (int i = 0; i < mSlideListView.getCount(); i++) {
				try{
				View view2 = mSlideListView.getChildAt(i);
				TextView tv=(TextView)view2.findViewById(R.id.txtdata1_leaguer);
				String tel=tv.getText().toString();
				if(tel.equals( LeaguerActivity.this.getIntent().getStringArrayListExtra("tel").get(0))){
					view2.setBackgroundColor(getResources().getColor(R.color.listviewSelect));
					mSlideListView.setSelection(i);
				}else{
					view2.setBackgroundColor(getResources().getColor(R.color.contentBack));
				}
				}catch(Exception e){}
			}						
			// Removed after one pass, so the highlight and setSelection run once per changeSelect;
			// the removal is posted, as the platform refuses it while the draw runs.
			mSlideListView.post(new Runnable() {
				public void run() {
					mSlideListView .getViewTreeObserver()
							.removeOnDrawListener(myOndrawLst.this);
				}
			});
		}

	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any failure here, including a null data or an unset dialog field, is ignored.
		try {
			if (requestCode == 9764) {
				// the result comes back as the Intent action "name,id"
				String res = data.toString().split("=")[1].replace(" }", "").trim();
				String method=res.split(",")[0];
				// String.split drops trailing empty strings, so "200," gives one part and an empty
				// tag. "Gold(共600元),12" gives the name "Gold(共600元)" and the tag "12".
				if(res.split(",").length>1){ 
					myDlgLeaguerMoney.leaguer_txtdangci.setTag(res.split(",")[1]);
				}else{
					myDlgLeaguerMoney.leaguer_txtdangci.setTag("");
				}
				myDlgLeaguerMoney.leaguer_txtdangci.setText(method);								
			} else if (requestCode == 8888 && data != null) {
				// a phone registered from the add dialog: its lookup now finds the new user's id
				myDlgLeaguerAdd.setUserInfo();
			}		
		} catch (Exception ex) {

		}
	}
}
