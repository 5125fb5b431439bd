/*
 * Lists the ongoing activities the user can sign up for, lets them filter the list by a start day,
 * and opens a sign-up or detail dialog from each row's slide menu. initInfo loads every ongoing
 * activity in a single request into datas and calls setSoure to build the list. The day field's
 * text watcher filters datas through getDataByDate, or restores the full list when the field is
 * cleared. A sign-up confirmed in its dialog reloads the list through initInfo. onActivityResult
 * passes one request code back to that dialog.
 */
package com.melvino.gmf.exercise;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvino.gmf.MyApp;
import com.melvino.gmf.MyDlg.MyDlg;
import com.melvino.gmf.MyDlg.MyDlgLeaguerDetail;
import com.melvino.gmf.MyDlg.MyDlgSignupAdd;
import com.melvino.gmf.MyEvent.CusEvent;
import com.melvino.gmf.MyEvent.CusEventListener;
import com.melvino.gmf.MyEvent.EventSourceObject;
import com.melvino.gmf.MyUI.DateTimePickDialogUtilDay;
import com.melvino.gmf.MyUI.MyLay;
import com.melvino.gmf.MyUI.MySlideAdapter;
import com.melvino.gmf.R;
import com.melvino.gmf.common.CrashHandler;
import com.melvino.gmf.common.DateHelper;
import com.melvino.gmf.common.comm;
import com.melvino.gmf.http.HttpCookieHelper;
import com.roamer.slidelistview.SlideListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExerciseSignupActivity extends Activity {
	/**
	 * Full result of the last load; filtering builds separate lists, so this one is always the
	 * source for a new filter.
	 */
	List<Map<String, String>> datas;
	SlideListView mSlideListView;
	ArrayList<String> idlist;
	MyDlgLeaguerDetail myDlgLeaguerDetail;
	MyDlgSignupAdd myDlgSignupAdd;
	private EditText startDateTime;
	private String initStartDateTime = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exercise_signup);
		CrashHandler.getInstance().init(this);
		
		datas = new ArrayList<Map<String, String>>();
		startDateTime = (EditText) findViewById(R.id.exercisesignup_etxtdatetime1);
		mSlideListView = (SlideListView) findViewById(R.id.listview_exercisesignup2);
		initInfo("进行中");
		initChangeViews();
		initTopbar();
				
	}

	void initTopbar() {
		TextView txttopbar = (TextView) findViewById(R.id.TextViewTitle_topbar0);
		txttopbar.setText("活动报名");
		LinearLayout LinearLayoutback_topbar = (LinearLayout) findViewById(R.id.LinearLayoutback_topbar);
		LinearLayoutback_topbar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	//变化的点击事件及焦点改变;
	void initChangeViews() {
		initStartDateTime = DateHelper.getNowDayStr();
		MyLay exercise_startTime = (MyLay) findViewById(R.id.exercisesignup_startTime);
		// Touch down and up change the row colour; on up, a day picker opens on the field's
		// current text or today, with " 00:00" added as the time.
		exercise_startTime.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundColor(getResources().getColor(R.color.listviewSelect));
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundColor(getResources().getColor(R.color.contentBack));
					String strdate;
					if(startDateTime.getText().toString().length()>0){strdate=startDateTime.getText().toString();}
					else{strdate = DateHelper.getNowDayStr();}
					DateTimePickDialogUtilDay dateTimePicKDialog = new DateTimePickDialogUtilDay(ExerciseSignupActivity.this,strdate+" 00:00");
					dateTimePicKDialog.setCancelEmpty(true);
					dateTimePicKDialog.dateTimePicKDialogJustDay(startDateTime);
					break;
				}
				// Returning true consumes every touch event on this row.
				return true;
			}
		});

		//设置EditText组件绑定监听器，当文本发生改变时就调用该监听器的方法
		startDateTime.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Empty or blank text shows all rows; otherwise year, month and day marks are
				// turned into "-" so the text can be compared with the yyyy-MM-dd start dates.
				String mydate = startDateTime.getText().toString();
				if (mydate.trim().length() < 1) { setSoure(datas);} 
				else {		
						mydate = mydate.replace("年", "-")
								       .replace("月", "-")
								       .replace("日", "");
						getDataByDate(mydate);
					}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});	
	}

	/**
	 * Filters datas by start day and shows the result. Only text of exactly 10 characters can
	 * match; any other length gives an empty list.
	 */
	void getDataByDate(String mydate){
		int len = datas.size();
		List<Map<String, String>> datas2 = new ArrayList<Map<String, String>>();
		if(mydate.length()==10){
			// Scanning runs from the end, so matching rows appear in reverse load order.
			for(int i=len-1;i>-1;i--){
				String pDate1 = comm.getDateFormat("yyyy-MM-dd", datas.get(i).get("data_1").replace("/", "-"));
				if (pDate1.equals(mydate)){			
					datas2.add(datas.get(i));
				}
		    }
		}
		setSoure(datas2);
	}

	/**
	 * Clears datas before the request is sent, so a reload replaces rows instead of appending.
	 * Page 0 with size 10000 asks for the whole list at once. Parse errors stop the handler
	 * quietly, and nothing is shown in that case.
	 */
	void initInfo(String status) {
		datas.clear();
		String url = MyApp.getInstance().getMainUrl() + "/hd/query";
		HashMap<String, String> dataMap = new HashMap<String, String>();
		dataMap.put("status", status);	
		dataMap.put("pageIndex", "0");
		dataMap.put("pageSize", "10000");
		
		HttpCookieHelper http = new HttpCookieHelper();
		http.HttpPost_jsonobj(url, dataMap);
		http.GetResEvent.addCusListener(new CusEventListener() {

			public void fireCusEvent(CusEvent e) {
				EventSourceObject eObject = (EventSourceObject) e.getSource();
				// 判断是否有错误提示，有错误提示，则没有网络;
				if (eObject.getString().indexOf(HttpCookieHelper.errorTip) > -1) { Toast.makeText(ExerciseSignupActivity.this, MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show(); }
				else {
					JSONObject jObj = eObject.getJsonObject();

					try {
										
						String strOk = jObj.getString("msg");
						if (strOk.equals("OK")) {
							JSONArray dataArray0 = jObj.getJSONArray("data");
							JSONObject obj = dataArray0.getJSONObject(0);
							JSONArray dataArray = obj.getJSONArray("list");
							int len = dataArray.length();
							for (int i = 0; i < len; i++) {
								Map<String, String> dataMap = new HashMap<String, String>();
								JSONObject dobj = dataArray.getJSONObject(i);
								String id = comm.getStringByJSONObject(dobj,"id");
								String jiaGe = comm.getStringByJSONObject(dobj,"jiaGe");//价格;
								String mingCheng = comm.getStringByJSONObject(dobj,"mingCheng");//活动名称;	
								String longdate = comm.getStringByJSONObject(dobj,"kaiShi");
								String kaiShi = comm.getDateByLong(longdate);//开始日期;
								String longdate2 = comm.getStringByJSONObject(dobj,"jieShu");
								String jieShu = comm.getDateByLong(longdate2);//结束日期;
								String huoDongRenShu = comm.getStringByJSONObject(dobj,"huoDongRenShu");//人数;
								String bmRenShu = comm.getStringByJSONObject(dobj,"bmRenShu");//报名人数;	
								String huoDongJieShao = comm.getStringByJSONObject(dobj,"huoDongJieShao");//活动介绍;
								JSONArray siteNumberarray = dobj.getJSONArray("cdList");
								int len3 = siteNumberarray.length();
								String siteNumber = "";
								for (int j = 0; j < len3; j++) {
									JSONObject siteNumberObj = siteNumberarray.getJSONObject(j);
									String str = comm.getStringByJSONObject(siteNumberObj,"siteNumber");
									// Only site numbers longer than two characters are kept, each
									// followed by ";".
									if(str.length()>2){siteNumber += str + ";";}
								}
								// Removes the trailing ";" when any site was kept.
								if (siteNumber.length()>3){siteNumber = siteNumber.substring(0, siteNumber.length() - 1);}
								dataMap.put("id", id);
								dataMap.put("title", mingCheng);
								dataMap.put("data_1", kaiShi);
								dataMap.put("data_2", jieShu);
								dataMap.put("data_3", siteNumber);
								dataMap.put("data_4", jiaGe);
								dataMap.put("data_5", huoDongRenShu);								
								dataMap.put("data_6", bmRenShu);
								// Signed-up count over capacity, for example "3/20".
								dataMap.put("renshu", bmRenShu+"/"+huoDongRenShu);
								dataMap.put("huoDongJieShao", huoDongJieShao);
								datas.add(dataMap);
							}

							setSoure(datas);
						} else { Toast.makeText(ExerciseSignupActivity.this, strOk, Toast.LENGTH_SHORT).show(); }						
					} catch (Exception eer) {}
				}
			}
		});
	}

	/**
	 * The parameter hides the field, so a filtered list can be shown while datas keeps every row.
	 * Each call builds a new adapter and click handler.
	 */
	void setSoure(List<Map<String, String>> datas) {
		String[] menunames = { "报名","详细"};
		// 自定义适配器
		MySlideAdapter mAdapter = new MySlideAdapter(this,
				datas,
				R.layout.activity_exercise_signupitem,
				new String[] { "title", "data_1","renshu","data_4", "data_2","data_3","data_5", "data_6","huoDongJieShao"}, 
				new int[] {R.id.item_data1_exercisesignup, R.id.item_data2_exercisesignup,
						R.id.item_data3_exercisesignup, R.id.item_data4_exercisesignup,
						R.id.item_data5_exercisesignup, R.id.item_data6_exercisesignup,R.id.item_data7_exercisesignup,
						R.id.item_data8_exercisesignup,R.id.item_data9_exercisesignup},
				menunames, "id");
		// ordernum 1 is the first menu button and 2 the second, in menunames order.
		mAdapter.setOnBtnClick(new MySlideAdapter.IBtnClick() {

			@Override
			public void SetOnBtnClick(int ordernum, View v) {
				View[] views = (View[]) v.getTag();
				String id = "";
				// The last menunames.length entries of the tag are taken to be the buttons; the
				// rest are read as TextViews.
				int txtNum = views.length-menunames.length;
				String[] txts = new String[txtNum];
				for (int i = 0; i < txtNum; i++) {
					TextView tv = (TextView) views[i];
					txts[i] = tv.getText().toString();
					// The id is taken from the tag of the first text view.
					if(id.length()<1){
						id = tv.getTag().toString();
					}
				}
				if (ordernum == 1) {
					myDlgSignupAdd = new MyDlgSignupAdd(ExerciseSignupActivity.this, "活动报名");
					myDlgSignupAdd.init(R.layout.activity_exercise_signupadd);
					myDlgSignupAdd.initData(txts,id);
					myDlgSignupAdd.setOkBtnClick(new MyDlg.IDlgClick() {
						// A confirmed sign-up reloads the list so that the counts are current.
						@Override
						public void OnClickBtn(Boolean isOK) { initInfo("进行中"); }
					});
				}
				if (ordernum == 2) {					
					myDlgLeaguerDetail = new MyDlgLeaguerDetail(ExerciseSignupActivity.this, "详细信息");
					myDlgLeaguerDetail.init(R.layout.activity_exercise_signupdetail);
					myDlgLeaguerDetail.initData(txts,id);
					myDlgLeaguerDetail.setOkBtnClick(new MyDlg.IDlgClick() {
						@Override
						public void OnClickBtn(Boolean isOK) { }
					});
				}
			}

		});
		// 装配适配器
		mSlideListView.setAdapter(mAdapter);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Relies on a sign-up dialog having been opened first, since myDlgSignupAdd is set only by
		// an ordernum 1 click.
		if(requestCode==5642){
			myDlgSignupAdd.getMemberInfo();
		}
    }

}
