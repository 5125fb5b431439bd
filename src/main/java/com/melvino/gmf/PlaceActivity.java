/*
 * Manages venues through a slide list that can be filtered by venue type. initInfo posts the type
 * id to "/cd/query" and passes the parsed rows to setSoure, which binds them and connects the edit
 * and delete menu buttons. initInfoCHangdi loads the venue types into a spinner and puts a
 * synthetic "全部场地" entry with id "-1" first; "-1" is the same id that initInfo uses to request
 * every venue. Choosing a spinner item shows its name in edit_PlaceType, stores its id in that
 * field's tag and reloads with that id. Add, edit and delete all reload with "-1" afterwards.
 */
package com.melvino.gmf;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melvino.gmf.MyDlg.IMyDlg;
import com.melvino.gmf.MyDlg.MyDlg;
import com.melvino.gmf.MyDlg.MyDlgPlace;
import com.melvino.gmf.MyEvent.CusEvent;
import com.melvino.gmf.MyEvent.CusEventListener;
import com.melvino.gmf.MyEvent.EventSourceObject;
import com.melvino.gmf.MyUI.MyDialog;
import com.melvino.gmf.MyUI.MyLay;
import com.melvino.gmf.MyUI.MySlideAdapter;
import com.melvino.gmf.common.CrashHandler;
import com.melvino.gmf.common.comm;
import com.melvino.gmf.entity.CItem;
import com.melvino.gmf.http.HttpCookieHelper;
import com.roamer.slidelistview.SlideListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

//场地管理
public class PlaceActivity extends Activity {
	/**
	 * Assigned in onCreate before the first initInfo call; setSoure attaches a new adapter to it
	 * on every reload.
	 */
	SlideListView mSlideListView;
	/**
	 * Layout that covers the type selector, and touching it opens the spinner.
	 */
	MyLay lay;
 	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_place);
		CrashHandler.getInstance().init(this);
 		// Starts empty so the field is non-null until initInfoCHangdi replaces it with the loaded
 		// types.
 		datasChangdi =new ArrayList<Map <String, String>>();
 		
		mSlideListView = (SlideListView) findViewById(R.id.list_view);

		//获取场地数据
		initInfo("-1");
		// Unfiltered first load; the spinner listener is registered after this request is sent.
		initTopbar();
		edit_PlaceType=(EditText)findViewById(R.id.edit_PlaceType);
		mSpinner = (Spinner) findViewById(R.id.spinner_place);
 		// The spinner gets its adapter later, in initInfoCHangdi, with the "-1" entry at position
 		// 0.
 		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {  
            @Override  
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {  
            	// Counts selection callbacks. Only the first is skipped, which is the one
            	// Android's Spinner fires on its own for the initial selection once the adapter is
            	// set, so only later choices made by the user filter the list.
            	typeChangeNum++;
            	if (typeChangeNum != 1) {
            		 String typeid=((CItem)mSpinner.getSelectedItem()).GetID();
                     String name = ((CItem)mSpinner.getSelectedItem()).GetValue();  
                     // The type name is shown in the text field and the type id is kept in its
                     // tag.
                     edit_PlaceType.setText(name);
                     edit_PlaceType.setTag(typeid);
                     
                     // Choosing "全部场地" passes "-1" and reloads every venue.
                     initInfo(typeid);
				}
              
            }  
  
            @Override  
            public void onNothingSelected(AdapterView<?> arg0) {  
  
            }  
        });  

 		//模拟一个点击
 		lay=(MyLay)findViewById(R.id.layselect_palace);
 		lay.setOnTouchListener(new View.OnTouchListener() {
 			@Override
 			public boolean onTouch(View v, MotionEvent event) {
 				// Forwards the touch so that the spinner's drop-down opens; returning true
 				// consumes the event.
 				mSpinner.performClick();
 				return true;
 			}
 		});
 		
 		// An empty id matches no loaded type id unless the server returns an empty one, so
 		// edit_PlaceType stays unset at startup.
 		initInfoCHangdi("");
	}

	/**
	 * Sets the title, makes the back area close the activity, and makes the add area open a venue
	 * dialog.
	 */
	void initTopbar() {
		TextView txt_topbar0 = (TextView) findViewById(R.id.TextViewTitle_topbar0);
		txt_topbar0.setText("场地管理");
		LinearLayout LinearLayoutback_topbar = (LinearLayout) findViewById(R.id.LinearLayoutback_topbar);
		LinearLayoutback_topbar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		LinearLayout LinearLayout_menuAdd = (LinearLayout) findViewById(R.id.LinearLayout_menuAdd);
		LinearLayout_menuAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//添加
                IMyDlg myDlg = new MyDlgPlace(PlaceActivity.this, "添    加");
                myDlg.init(R.layout.activity_placeadd);
                // Null texts and an empty id are the add case, while setSoure passes the row's
                // texts and id for editing.
                myDlg.initData(null, "");
                myDlg.setOkBtnClick(new MyDlg.IDlgClick() {
                    @Override
                    public void OnClickBtn(Boolean isOK) {
                        // Reloads with "-1", so the list shows all venues even if a type was
                        // selected in the spinner.
                        initInfo("-1");
                    }
                });

			}

		}); 
	}

	 /**
	  * Posts leixingId as "leixing" and binds each returned record's id, siteNumber, guiGe, price
	  * and leiXing; a non-positive code shows the server's msg.
	  */
	 void initInfo(String leixingId) {
			String url = MyApp.getInstance().getMainUrl()+ "/cd/query";
	        HashMap<String, String> dataMap = new HashMap<String, String>();
			dataMap.put("leixing", leixingId);  
			HttpCookieHelper http = new HttpCookieHelper();
			http.HttpPost_jsonobj(url, dataMap);

	        http.GetResEvent.addCusListener(new CusEventListener() {
	            @Override
	            public void fireCusEvent(CusEvent e) {
	                EventSourceObject eObject = (EventSourceObject) e.getSource();
	                // A response containing errorTip counts as a network failure, and only other
	                // responses are parsed.
	                if (eObject.getString().indexOf(HttpCookieHelper.errorTip) > -1) {
	                    Toast.makeText(PlaceActivity.this, MyApp.getInstance().getNeterrorTip(),Toast.LENGTH_SHORT).show();
	                } else {
	                    JSONObject jObj = eObject.getJsonObject();
	                    try {
	                        String strOk = jObj.getString("msg");
	                        // The code string is parsed to an int, and a value greater than 0
	                        // means success.
	                        int code = Integer.parseInt(jObj.getString("code"));
	                        if (code>0) {
	                        	// Unlike the payment query, the records here are the "data" array
	                        	// itself.
	                        	JSONArray dataArray=jObj.getJSONArray("data");
	                            int len = dataArray.length();
	                        	ArrayList<Map<String, String>> datas = new ArrayList<Map<String, String>>();
	                            for (int i = 0; i < len; i++) {
	                                Map<String, String> dataMap = new HashMap<String, String>();
	                                JSONObject dobj = dataArray.getJSONObject(i);
	                                String price = comm.getStringByJSONObject(dobj, "price");
	                                String guiGe = comm.getStringByJSONObject(dobj, "guiGe");
	                                String siteNumber = comm.getStringByJSONObject(dobj, "siteNumber");
	                                String leiXing = comm.getStringByJSONObject(dobj, "leiXing");
	                                String id = comm.getStringByJSONObject(dobj, "id");

	                                // Map keys keep the server's field names, and setSoure binds
	                                // them to the item layout by those same names.
	                                dataMap.put("id", id);
	                                dataMap.put("siteNumber", siteNumber);
	                                dataMap.put("guiGe", guiGe);
	                                dataMap.put("price", price);
	                                dataMap.put("leiXing", leiXing);
	                                
	                                datas.add(dataMap);
	                             }
	                        	setSoure(datas);
	                        } else {
	                        		Toast.makeText(PlaceActivity.this, strOk, Toast.LENGTH_SHORT).show();
	                        	}
	                     	} catch (Exception ee) {  }
	                } }
	            });
	 }
	
	 /**
	  * Replaced by a new instance on each call to setSoure.
	  */
	 MySlideAdapter mAdapter;
	 /**
	  * Binds siteNumber, guiGe, price and leiXing to txtdata1_place through txtdata4_place in that
	  * order, and adds edit and delete menu entries.
	  */
	 void setSoure( ArrayList<Map<String, String>> datas){
	 		// The handler checks ordernum 1 for edit and 2 for delete, matching this order.
	 		String[] menunames = new String[] {"编辑","删除"};
	 		mAdapter = new MySlideAdapter(this, datas,
	  				R.layout.activity_placeitem, new String[] { "siteNumber", "guiGe","price", "leiXing"},
	  				new int[] { R.id.txtdata1_place,R.id.txtdata2_place,
	  						R.id.txtdata3_place, R.id.txtdata4_place  },menunames, "id");
	 
	 		//编辑、删除按钮
	 		mAdapter.setOnBtnClick(new MySlideAdapter.IBtnClick() {
	 			@Override
	 			public void SetOnBtnClick(int ordernum,View v) {
	 				 // The tag is read as a View[] whose leading entries are the row's TextViews,
	 				 // followed by one view per menu name.
	 				 View [] views=(View []) v.getTag();
	 				 String id="";
	 				 // For example, four text views plus the two menu buttons give 6 minus 2, so
	 				 // txtNum is 4.
	 				 int txtNum=views.length-menunames.length;
	 				String [] txts=new String[txtNum];
	 				 for (int i = 0; i < txtNum; i++) {
	 					TextView tv=(TextView)views[i];
	 					txts[i] = tv.getText().toString();
	 					// The record id is taken from the tag of the first text view whose tag
	 					// string is non-empty.
	 					if (id.length()<1) {
	 						id=tv.getTag().toString();
						}
	 				}

	 				if (ordernum==1) {
	                    IMyDlg myDlg = new MyDlgPlace(PlaceActivity.this, "编    辑");
	                    myDlg.init(R.layout.activity_placeadd);
	                    // Texts go in display order (siteNumber, guiGe, price, leiXing) together
	                    // with the record id.
	                    myDlg.initData(txts, id);
	                    myDlg.setOkBtnClick(new MyDlg.IDlgClick() {
	                        @Override
	                        public void OnClickBtn(Boolean isOK) {
	                            // After an edit, reloads all venues with "-1" instead of the
	                            // current filter.
	                            initInfo("-1");
	                        }
	                    });

					}

	                if (ordernum==2) {
	                    // This copy is final so the dialog callback can capture it.
	                    final String delId=id;
	                    MyDialog dlg=new MyDialog(PlaceActivity.this);
	                    dlg.setOnClickBtn(new MyDialog.IClick() {
	                        @Override
	                        public void OnClickBtn(Boolean isOK) {
	                            // The delete request is sent only from the confirmation dialog's
	                            // callback.
	                            del(delId);
	                        }
	                    });

	                }
	  			 }
			});
	 		mSlideListView.setAdapter(mAdapter);

	 		mSlideListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	 			@Override
	 			public void onItemClick(AdapterView<?> parent, View view,
	 					int position, long id) {
	 			}
	 		});
	 	}

	    /**
	     * Posts the id to "/cd/del"; on success it shows a toast and reloads every venue, and
	     * otherwise it shows the server's msg.
	     */
	    void del(String id){
	        String url = MyApp.getInstance().getMainUrl()+ "/cd/del";
	        HttpCookieHelper http = new HttpCookieHelper();
	        HashMap<String,String> dataMap=new HashMap<String, String>();
	        dataMap.put("id", id);
	        http.HttpPost_jsonobj(url,dataMap);

	        http.GetResEvent.addCusListener(new CusEventListener() {
	            @Override
	            public void fireCusEvent(CusEvent e) {
	                EventSourceObject eObject = (EventSourceObject) e.getSource();
	                if (eObject.getString().indexOf(HttpCookieHelper.errorTip) > -1) {
	                    Toast.makeText(PlaceActivity.this, MyApp.getInstance().getNeterrorTip(),Toast.LENGTH_SHORT).show();
	                } else {
	                    JSONObject jObj = eObject.getJsonObject();
	                    try {
	                        String strOk = jObj.getString("msg");
	                        int code = Integer.parseInt(jObj.getString("code"));
	                        if (code>0) {
	                            Toast.makeText(PlaceActivity.this, "删除成功！", Toast.LENGTH_SHORT).show();
	                            initInfo("-1");
	                        } else {
	                            Toast.makeText(PlaceActivity.this, strOk, Toast.LENGTH_SHORT).show();
	                        }
	                    } catch (Exception ee) {   }
	                } } });
	    }

            
	/**
	 * Counts spinner selection callbacks so the first one can be skipped.
	 */
	int typeChangeNum=0;
	/**
	 * Shows the selected type's name and keeps that type's id in its tag.
	 */
	EditText edit_PlaceType;
	Spinner mSpinner;
	/**
	 * Holds the loaded types as maps with "id" and "changDiLeiXing", without the synthetic "-1"
	 * entry.
	 */
	List <Map <String, String>> datasChangdi;
	 
	/**
	 * Loads the venue types from "/cdlx/query", fills the spinner, and fills edit_PlaceType with
	 * the type whose id equals the given id.
	 */
	void initInfoCHangdi(String id){
	        String url = MyApp.getInstance().getMainUrl()+ "/cdlx/query";
	        HttpCookieHelper http = new HttpCookieHelper();
	        http.HttpPost_jsonobj(url);

	        http.GetResEvent.addCusListener(new CusEventListener() {
	            @Override
	            public void fireCusEvent(CusEvent e) {
	                EventSourceObject eObject = (EventSourceObject) e.getSource();
	                if (eObject.getString().indexOf(HttpCookieHelper.errorTip) > -1) {
	                    Toast.makeText(PlaceActivity.this, MyApp.getInstance().getNeterrorTip(),Toast.LENGTH_SHORT).show();
	                } else {
		                    JSONObject jObj = eObject.getJsonObject();
	                    try {
		                        String strOk = jObj.getString("msg");
		                        int code = Integer.parseInt(jObj.getString("code"));
		                        if (code>0) {
		                        	JSONArray dataArray=jObj.getJSONArray("data");
		                            int len = dataArray.length();
		                            // A fresh list is built for each response, so an earlier load
		                            // is discarded rather than appended to.
		                            datasChangdi = new ArrayList<Map<String, String>>();
 		                            ArrayList<CItem> lst = new ArrayList<CItem>();

	                                // Added first, so spinner position 0 is "全部场地" with id "-1",
	                                // and server type k sits at position k+1.
	                                CItem item0=new CItem("-1","全部场地");
		                            lst.add(item0);

		                            for (int i = 0; i < len; i++) {
		                                Map<String, String> dataMap = new HashMap<String, String>();
		                                JSONObject dobj = dataArray.getJSONObject(i);
		                                String changDiLeiXing = comm.getStringByJSONObject(dobj, "changDiLeiXing");
		                                String id = comm.getStringByJSONObject(dobj, "id");

		                                dataMap.put("id", id);
		                                dataMap.put("changDiLeiXing", changDiLeiXing);
		                                datasChangdi.add(dataMap);

		                                // The spinner shows each item through ArrayAdapter, which
		                                // uses CItem's toString.
		                                CItem item= new CItem(id,changDiLeiXing); 	
		                                lst.add(item);

		                             }
		                            
	                             	ArrayAdapter<CItem> adapter=new ArrayAdapter<CItem>(PlaceActivity.this, android.R.layout.simple_spinner_item, lst);
	                    		    adapter.setDropDownViewResource(android  
	                 	                    .R.layout.simple_spinner_dropdown_item);  
	                    		    // Setting the adapter is what leads Android to fire the
	                    		    // initial onItemSelected that typeChangeNum skips.
	                    		    mSpinner.setAdapter(adapter); 
 
	                    		    // Loops over only the len server types, so "-1" can never be
	                    		    // matched here; the first match wins.
	                    		    for (int k= 0; k< len; k++) {
	                    		    	// This id is the method parameter, not the per-record id
	                    		    	// declared inside the loop above.
	                    		    	if (id .equals(datasChangdi.get(k).get("id"))) {
	                    		    		edit_PlaceType.setText(datasChangdi.get(k).get("changDiLeiXing"));
	                    		    		edit_PlaceType.setTag(id);
											break;
										}
									}
		                        } else {
		                        		Toast.makeText(PlaceActivity.this, strOk, Toast.LENGTH_SHORT).show();
		                        	}
	                     	} catch (Exception ee) {   }
	                } }
	            });
	 }
	 
	 
	 
	 
	 
	
}
