/*
 * Lists records fetched from the server for a date range, a page at a time, and lets each row be
 * edited or deleted from a slide menu. Changing either date field to an 11-character value, or
 * adding, editing or deleting a record, reloads from page 0 through initInfo. The load-more button
 * asks for the next page instead. initInfo appends parsed rows to the shared datas list and sets
 * isbottom when a page comes back short. setSoure then binds the whole list to a new adapter, and
 * the scroll listener reads isbottom and the button text to show, disable or hide the load-more
 * button.
 */
package com.melvino.gmf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvino.gmf.MyDlg.MyDlg;
import com.melvino.gmf.MyDlg.MyDlgIncome;
import com.melvino.gmf.MyEvent.CusEvent;
import com.melvino.gmf.MyEvent.CusEventListener;
import com.melvino.gmf.MyEvent.EventSourceObject;
import com.melvino.gmf.MyUI.DateTimePickDialogUtilDay;
import com.melvino.gmf.MyUI.MyDialog;
import com.melvino.gmf.MyUI.MyDialog.IClick;
import com.melvino.gmf.MyUI.MyLay;
import com.melvino.gmf.MyUI.MySlideAdapter;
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

public class IncomeActivity extends Activity {

	SlideListView mSlideListView;
	MySlideAdapter mAdapter;
	
	/**
	 * Page size sent with every query, and used to detect the last page and to place the scroll
	 * position after a load.
	 */
	int pagesize = MyApp.getInstance().getPagesize();
	/**
	 * Index of the last page asked for; initInfo resets it to 0 on a reload, and failed page loads
	 * step it back.
	 */
	int currentPageIndex = 0;
	
	/**
	 * Rows shown by the list, one map per record keyed by the response field names; pages are
	 * appended, and a page-0 load clears it first.
	 */
	List<Map<String,String>>  datas;
	
	Button income_pageup;	
	
	
	MyDlgIncome myDlgIncome;
	
	EditText edit_lay_incomedate1;
	EditText edit_lay_incomedate2;
	 
	/**
	 * Set by each successful load when fewer than pagesize rows came back; the scroll listener
	 * then stops offering more pages.
	 */
	Boolean isbottom = false;
	String bottomtip = "已经到达底部";
	String moreLoadTip = "加载更多";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_income);

		CrashHandler.getInstance().init(this);
		
		mSlideListView = (SlideListView)findViewById(R.id.list_view_income2);	
		
		income_pageup = (Button)findViewById(R.id.income_pageup);
		
		edit_lay_incomedate1 = (EditText)findViewById(R.id.edit_lay_incomedate1);
		// Both fields are filled before initDateUI attaches the text watchers, so these preset
		// values start no query; datas is still null here, and a watcher-triggered initInfo would
		// fail on datas.clear().
		edit_lay_incomedate1.setText(DateHelper.getNowDayPreMonth(-30));
		edit_lay_incomedate2 = (EditText)findViewById(R.id.edit_lay_incomedate2);
		
		edit_lay_incomedate2.setText(DateHelper.getNowDayStr());		
		
		initDateUI();
		
		income_pageup.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The index moves before the request; initInfo steps it back if that page fails,
				// so the next press asks for the same page again.
				currentPageIndex += 1;
				initInfo(pagesize,currentPageIndex);				
			}
		});
		
		mSlideListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE){ 
					// Only once the list is idle with its last row visible is the button shown.
					if(view.getLastVisiblePosition()==view.getCount()-1){
						income_pageup.setVisibility(View.VISIBLE);
						if(!isbottom){
							income_pageup.setEnabled(true);
						}
						else{
							// The first idle stop at the bottom after the last page turns the
							// button into the bottom tip; the next one hides it.
							if(income_pageup.getText().toString().equals(bottomtip)){
								income_pageup.setVisibility(View.GONE);
							}
							else{
								income_pageup.setEnabled(false);
								income_pageup.setText(bottomtip);	
							}
						}
					}
				} 
			}

		});
		
		// Must exist before the first initInfo, which clears it and appends to it.
		datas = new ArrayList<Map<String,String>>();
		initInfo(pagesize,0);
		
		initTopbar();
	}
	
	void initTopbar(){
		TextView TextViewTitle_topbar = (TextView)findViewById(R.id.TextViewTitle_topbar0);
		TextViewTitle_topbar.setText("营业支出");
		LinearLayout LinearLayoutback_topbar = (LinearLayout)findViewById(R.id.LinearLayoutback_topbar);
		LinearLayoutback_topbar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		
		LinearLayout LinearLayout_menuAdd = (LinearLayout)findViewById(R.id.LinearLayout_menuAdd);
		LinearLayout_menuAdd.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The editor opens empty with an empty id; a confirmed save reloads from page 0.
				myDlgIncome = new MyDlgIncome(IncomeActivity.this,"添    加");
				myDlgIncome.init(R.layout.activity_incomeadd);
				myDlgIncome.initData(null,"");
				myDlgIncome.setOkBtnClick(new MyDlg.IDlgClick() {
					@Override
					public void OnClickBtn(Boolean isOK) {
						initInfo(pagesize, 0);
					}
				});
			}
		});
	}
	
	
	
	void initDateUI(){
		final MyLay laydate1_income = (MyLay)findViewById(R.id.laydate1_income);
		laydate1_income.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true for every event keeps the DOWN/UP pair coming to this listener.
				// DOWN highlights the row and UP restores it, then opens a day picker that writes
				// into the first date field.
				switch (event.getAction()){
        		case MotionEvent.ACTION_DOWN:
        			laydate1_income.setBackgroundColor(getResources().getColor(R.color.listviewSelect));
            		break;
        		case MotionEvent.ACTION_UP:
        			laydate1_income.setBackgroundColor(getResources().getColor(R.color.contentBack));
        			String strdate;
				 	 // The picker opens on the field's current text, or on the DateHelper day
				 	 // string when the field is empty.
				 	 if(edit_lay_incomedate1.getText().toString().length()>0){
				 		strdate = edit_lay_incomedate1.getText().toString();
				 	 }
				 	 else{
				 		strdate = DateHelper.getNowDayStr();
				 	 }
        		     DateTimePickDialogUtilDay dateTimePicKDialog=new DateTimePickDialogUtilDay (IncomeActivity.this,strdate);
        		     dateTimePicKDialog.dateTimePicKDialogJustDay(edit_lay_incomedate1); 	 
            		break;
        		}
            	return true;
			}
		});		
		edit_lay_incomedate1.addTextChangedListener(textWatcher1);
		
		final MyLay laydate2_income = (MyLay)findViewById(R.id.laydate2_income);
		laydate2_income.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()){
        		case MotionEvent.ACTION_DOWN:
        			laydate2_income.setBackgroundColor(getResources().getColor(R.color.listviewSelect));
            		break;
        		case MotionEvent.ACTION_UP:
        			laydate2_income.setBackgroundColor(getResources().getColor(R.color.contentBack));
        			
        			String strdate;
				 	 if(edit_lay_incomedate2.getText().toString().length()>0){
				 		strdate = edit_lay_incomedate2.getText().toString();
				 	 }
				 	 else{
				 		strdate = DateHelper.getNowDayStr();
				 	 }
        		     DateTimePickDialogUtilDay dateTimePicKDialog=new DateTimePickDialogUtilDay (IncomeActivity.this,strdate);
        		     dateTimePicKDialog.dateTimePicKDialogJustDay(edit_lay_incomedate2); 	 
        			
            		break;
        		}
            	return true;
			}
		});		
		edit_lay_incomedate2.addTextChangedListener(textWatcher2);
	}
	
	private TextWatcher textWatcher1 = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
			String mydate = edit_lay_incomedate1.getText().toString();
			// Only text of exactly 11 characters after trimming reloads, so edits that leave
			// another length send no query.
			if(mydate.trim().length()==11){
				initInfo(pagesize,0);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	private TextWatcher textWatcher2 = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
			String mydate = edit_lay_incomedate2.getText().toString();
			if(mydate.trim().length()==11){
				initInfo(pagesize,0);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	void initInfo(int pagesize,int pageindex0){
		// Page 0 means a fresh load: the index resets and old rows are dropped before the request.
		if(pageindex0==0){
			currentPageIndex = 0;
			datas.clear();
		}
		
		String url =  MyApp.getInstance().getMainUrl() + "/zc/query";
		HashMap<String, String> dataMap = new HashMap<String,String>();
		
		// The year and month markers become slashes and the day marker is removed before the dates
		// go to the server.
		String start = edit_lay_incomedate1.getText().toString().replace("年", "/").replace("月", "/").replace("日", "");
    	String end = edit_lay_incomedate2.getText().toString().replace("年", "/").replace("月", "/").replace("日", "");
		// With either date empty no request is sent.
		if(start.length()<1||end.length()<1){
	    	return;
		}
		dataMap.put("start", start);
		dataMap.put("end", end);
		dataMap.put("pageIndex", String.valueOf(pageindex0));
		dataMap.put("pageSize", String.valueOf(pagesize));
		
		HttpCookieHelper http = new HttpCookieHelper();
		http.HttpPost_jsonobj(url,dataMap);
		http.GetResEvent.addCusListener(new CusEventListener() {
			@Override
			public void fireCusEvent(CusEvent e) {
				EventSourceObject eObject = (EventSourceObject)e.getSource();
				if(eObject.getString().indexOf(HttpCookieHelper.errorTip)>-1){
	    			Toast.makeText(IncomeActivity.this, MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
	    			// a failed page is asked for again by the next load-more
	    			if(pageindex0>0) currentPageIndex = pageindex0-1;
				}
				else{					
					final JSONObject jObj = eObject.getJsonObject();
					
					try {
						String strOk = jObj.getString("msg");
						Integer code = Integer.parseInt(jObj.getString("code"));
						if(code>0){
							JSONArray dataArray0 = jObj.getJSONArray("data");
							JSONObject obj = dataArray0.getJSONObject(0);
							
							JSONArray dataArray = obj.getJSONArray("list");
							int len = dataArray.length();	
							// A short page ends paging, e.g. with pagesize 10, a page of 7 rows
							// sets isbottom, while a full 10 clears it.
							if(len<pagesize){
								isbottom = true;
							}
							else{
								isbottom = false;
							}							
							for(int i=0;i<len;i++){								
								Map<String, String> dataMap = new HashMap<String, String>();
								JSONObject dobj = dataArray.getJSONObject(i);
								String id = comm.getStringByJSONObject(dobj, "id");
								// The date arrives as a value that comm.getDateByLong2 turns into
								// the text shown in the list.
								String faShengRiQi = comm.getDateByLong2(comm.getStringByJSONObject(dobj, "faShengRiQi"));
								String other = comm.getStringByJSONObject(dobj, "other");
								String zcLeiBie = comm.getStringByJSONObject(dobj, "zcLeiBie");
								String zhiChuLieBie = comm.getStringByJSONObject(dobj, "zhiChuLieBie");
								String jine = comm.getStringByJSONObject(dobj, "jine");
								
								dataMap.put("id", id);
								dataMap.put("faShengRiQi", faShengRiQi);
								dataMap.put("other", other);
								dataMap.put("zcLeiBie", zcLeiBie);
								dataMap.put("zhiChuLieBie", zhiChuLieBie);
								dataMap.put("jine", jine);
								datas.add(dataMap);
							}
							
							// Rebinds the whole accumulated list, not just the new page.
							setSoure(datas);	
							
							// After a fresh load the button text goes back to the load-more tip;
							// after a later page the button hides until the list is scrolled to
							// the bottom again.
							if(pageindex0==0){
								income_pageup.setText(moreLoadTip);
							}
							else{
								income_pageup.setVisibility(View.GONE);
							}
						}
						else{
							Toast.makeText(IncomeActivity.this, strOk, Toast.LENGTH_SHORT).show();
							// A refused page is rolled back like a network failure, so load-more
							// retries it.
							if(pageindex0>0) currentPageIndex = pageindex0-1;
						}						
					} catch (Exception e1) {
					}
				}	
			}
		});		

	}
	
	
	void setSoure(List<Map<String,String>> datas) {			
		final String[] menunames = {"编辑","删除"};	
		
		 // Each row shows zcLeiBie, jine and faShengRiQi in three text views, with two menu
		 // entries, and the adapter is given "id" as its key name.
		 mAdapter = new MySlideAdapter(this, datas,
				R.layout.activity_incomeitem, new String[] { "zcLeiBie","jine","faShengRiQi"},new int[] { R.id.txtdata1_income,R.id.txtdata2_income,R.id.txtdata3_income}, menunames,"id");
	
		 mAdapter.setOnBtnClick(new MySlideAdapter.IBtnClick() {
				
				@Override
				public void SetOnBtnClick(int ordernum, View v) {
					// The tag holds the row's text views followed by one view per menu entry. With
					// three text views and two entries the array has 5 views, so txtNum is 3.
					View[] views = (View[]) v.getTag();
					String id = "";
					int txtNum = views.length - menunames.length;
					String[] txts = new String[txtNum];
					
					for(int i=0;i<txtNum;i++){
						TextView tv = (TextView)views[i];
						txts[i] = tv.getText().toString();
						// The id is read from the tag of the first text view.
						if(id.length()<1){
							id = tv.getTag().toString();
						}
					}
					// ordernum 1 opens the editor on the row's texts and id; ordernum 2 deletes
					// only after the confirmation dialog reports back.
					if(ordernum == 1){
						myDlgIncome = new MyDlgIncome(IncomeActivity.this,"编    辑");
						myDlgIncome.init(R.layout.activity_incomeadd);
						myDlgIncome.initData(txts,id);
						
						myDlgIncome.setOkBtnClick(new MyDlg.IDlgClick() {
							@Override
							public void OnClickBtn(Boolean isOK) {
								initInfo(pagesize, 0);
							}
						});
					}
					if(ordernum == 2){
						final String delId = id;
						MyDialog dlg=new MyDialog(IncomeActivity.this);
		       		     dlg.setOnClickBtn(new IClick() {
			       		     @Override
			       		     public void OnClickBtn(Boolean isOK) {
			       			    	del(delId);
			       		     }
		       		     });	
					}
		       		     
		       		     
				}
			});
		
		mSlideListView.setAdapter(mAdapter);
		
		// A new adapter starts at the top, so after a later page the list jumps to the last row of
		// the previous page. With pagesize 10 and currentPageIndex 2 that is position 19, just
		// above the 10 new rows.
		if(currentPageIndex>0){
			mSlideListView.setSelection(pagesize*currentPageIndex - 1);
		}
	}
	
	
	/**
	 * Sends a delete for one record id. On success it clears the rows, restores the button text
	 * and reloads page 0; a refusal or network error only shows a toast.
	 */
	void del(String id){
		  String url =  MyApp.getInstance().getMainUrl() + "/zc/del";
		  HttpCookieHelper http = new HttpCookieHelper();
		  
		  HashMap<String, String> dataMap = new HashMap<String,String>();
		  dataMap.put("id", id);
		  http.HttpPost_jsonobj(url,dataMap);
		  
		  http.GetResEvent.addCusListener(new CusEventListener() {
					@Override
					public void fireCusEvent(CusEvent e) {
						EventSourceObject eObject = (EventSourceObject)e.getSource();
						
	        			if(eObject.getString().indexOf(HttpCookieHelper.errorTip)>-1){
	            			Toast.makeText(IncomeActivity.this, MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
	            		}
	        			else{
		        			final JSONObject jObj = eObject.getJsonObject();
							try {
								String strOk = jObj.getString("msg");
								int code = Integer.parseInt(jObj.getString("code"));
								if(code>0){
									datas.clear();
									income_pageup.setText(moreLoadTip);
									initInfo(pagesize,0);										
									Toast.makeText(IncomeActivity.this, "删除成功！", Toast.LENGTH_SHORT).show();
									
								}
								else{
									Toast.makeText(IncomeActivity.this, strOk, Toast.LENGTH_SHORT).show();
								}
								
							} catch (Exception e1) {
							}
	        			}
					}
		  });		  
	}
	

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The category picker answers with the action "name,id"; the open dialog takes it.
		if (requestCode == MyDlgIncome.REQUEST_INCOME_TYPE && myDlgIncome != null && data != null) {
			myDlgIncome.setIncomeType(data.getAction());
		}
	}
}
