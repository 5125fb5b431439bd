/*
 * Shows the payment levels as a slide list and lets the user add, edit or delete them. initInfo
 * posts to the "/czdc/query" endpoint and turns each returned record into a string map. setSoure
 * then builds a MySlideAdapter over those maps and attaches it to the list view. The add and edit
 * dialogs call initInfo again when confirmed, and del calls it after a successful delete, so the
 * whole list is rebuilt from the server each time. Each request gets its own HttpCookieHelper and
 * its own response listener.
 */
package com.melvino.gmf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvino.gmf.MyDlg.IMyDlg;
import com.melvino.gmf.MyDlg.MyDlg;
import com.melvino.gmf.MyDlg.MyDlgPayment;
import com.melvino.gmf.MyEvent.CusEvent;
import com.melvino.gmf.MyEvent.CusEventListener;
import com.melvino.gmf.MyEvent.EventSourceObject;
import com.melvino.gmf.MyUI.MyDialog;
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

//缴费档次
public class PaymentActivity extends Activity {
	/**
	 * Assigned once in onCreate; every reload replaces its adapter rather than updating the old
	 * one.
	 */
	SlideListView mSlideListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment);
		CrashHandler.getInstance().init(this);
		// Looked up before initInfo runs, because setSoure, which handles that request's response,
		// calls setAdapter on this field.
		mSlideListView = (SlideListView) findViewById(R.id.list_view_payment2);

		//获取数据
		initInfo();
		initTopbar();
	}

	/**
	 * Sets the title, makes the back area close the activity, and makes the add area open a
	 * payment dialog.
	 */
	void initTopbar() {
		TextView txt_topbar0 = (TextView) findViewById(R.id.TextViewTitle_topbar0);
		txt_topbar0.setText("缴费档次");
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
                IMyDlg myDlg = new MyDlgPayment(PaymentActivity.this, "添    加");
                myDlg.init(R.layout.activity_paymentadd);
                // The add path passes null texts and an empty id, while the edit path in setSoure
                // passes the row's displayed texts and its id.
                myDlg.initData(null, "");
                myDlg.setOkBtnClick(new MyDlg.IDlgClick() {
                    @Override
                    public void OnClickBtn(Boolean isOK) {
                        // Reloads the full list so that a newly added level appears.
                        initInfo();
                    }
                });

			}

		}); 
	}

	 /**
	  * Fetches every payment level with no filter parameters and hands the parsed rows to
	  * setSoure; on a server error it shows the server's msg instead.
	  */
	 void initInfo() {
        String url = MyApp.getInstance().getMainUrl()+ "/czdc/query";
        HttpCookieHelper http = new HttpCookieHelper();
        http.HttpPost_jsonobj(url);

        http.GetResEvent.addCusListener(new CusEventListener() {
            @Override
            public void fireCusEvent(CusEvent e) {
                EventSourceObject eObject = (EventSourceObject) e.getSource();
                // A response whose text contains errorTip is treated as a network failure, and
                // only other responses are read as JSON.
                if (eObject.getString().indexOf(HttpCookieHelper.errorTip) > -1) {
                    Toast.makeText(PaymentActivity.this, MyApp.getInstance().getNeterrorTip(),Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject jObj = eObject.getJsonObject();
                    try {
                        String strOk = jObj.getString("msg");
                        // The code arrives as a string and is parsed to an int; only a positive
                        // value counts as success, so 0 or a negative value shows msg.
                        int code = Integer.parseInt(jObj.getString("code"));
                        if (code>0) {
                        	JSONArray data=jObj.getJSONArray("data");
                        	// Records sit one level down, in the "list" array of the first element
                        	// of "data", shaped as {"data":[{"list":[...]}]}.
                        	JSONArray dataArray=data.getJSONObject(0).getJSONArray("list");
                            int len = dataArray.length();
                        	ArrayList<Map<String, String>> datas = new ArrayList<Map<String, String>>();
                            for (int i = 0; i < len; i++) {
                                Map<String, String> dataMap = new HashMap<String, String>();
                                JSONObject dobj = dataArray.getJSONObject(i);
                                String id = comm.getStringByJSONObject(dobj, "id");
                                String mingCheng = comm.getStringByJSONObject(dobj, "mingCheng");
                                String song = comm.getStringByJSONObject(dobj, "song");
                                String chong = comm.getStringByJSONObject(dobj, "chong");

                                dataMap.put("id", id);
                                dataMap.put("name", mingCheng);
                                // chong is stored as data_2 and song as data_3, so the adapter
                                // arrays bind name to txtdata1_payment, chong to txtdata2_payment
                                // and song to txtdata3_payment.
                                dataMap.put("data_2", chong);
                                dataMap.put("data_3", song);
                               datas.add(dataMap);
                             }
                        	setSoure(datas);
                        } else {
                        		Toast.makeText(PaymentActivity.this, strOk, Toast.LENGTH_SHORT).show();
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
	 * Binds the rows to the list and routes the two slide-menu buttons to the edit dialog or to
	 * deletion.
	 */
	void setSoure( ArrayList<Map<String, String>> datas){
 		// The handler below treats ordernum 1 as edit and 2 as delete, matching the order of these
 		// names.
 		String[] menunames = new String[] {"编辑","删除"};
 		mAdapter = new MySlideAdapter(this, datas,
  				R.layout.activity_paymentitem, new String[] { "name", "data_2","data_3" }, new int[] { R.id.txtdata1_payment,
  						   R.id.txtdata2_payment,  R.id.txtdata3_payment  },menunames, "id");
 
 		//编辑、删除按钮
 		mAdapter.setOnBtnClick(new MySlideAdapter.IBtnClick() {
 			@Override
 			public void SetOnBtnClick(int ordernum,View v) {
 				 // The handler expects the tag to be a View[] whose first views.length minus
 				 // menunames.length entries are the row's TextViews.
 				 View [] views=(View []) v.getTag();

 				 String id="";
 				 // For example, with three text views and the two menu buttons, views.length is 5,
 				 // so txtNum is 5 minus 2, which is 3.
 				 int txtNum=views.length-menunames.length;
 				String [] txts=new String[txtNum];
 				 for (int i = 0; i < txtNum; i++) {
 					TextView tv=(TextView)views[i];
 					txts[i] = tv.getText().toString();
 					// The id comes from the first text view whose tag string is non-empty, and
 					// later tags are ignored.
 					if (id.length()<1) {
 						id=tv.getTag().toString();
					}
				}

 				if (ordernum==1) {
                    IMyDlg myDlg = new MyDlgPayment(PaymentActivity.this, "编    辑");
                    myDlg.init(R.layout.activity_paymentadd);
                    // Texts are passed in display order (name, chong, song) together with the
                    // record id.
                    myDlg.initData(txts, id);
                    myDlg.setOkBtnClick(new MyDlg.IDlgClick() {
                        @Override
                        public void OnClickBtn(Boolean isOK) {
                            initInfo();
                        }
                    });
				}

                if (ordernum==2) {
                    // This copy is final so that the anonymous listener can capture it.
                    final String delId=id;
                    // The delete request is sent only from this dialog's button callback, not
                    // directly on the menu click.
                    MyDialog dlg=new MyDialog(PaymentActivity.this);
                    dlg.setOnClickBtn(new MyDialog.IClick() {
                        @Override
                        public void OnClickBtn(Boolean isOK) {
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
     * Posts the id to "/czdc/del"; after a success response it shows a toast and reloads the list,
     * and otherwise it shows the server's msg.
     */
    void del(String id){
        String url = MyApp.getInstance().getMainUrl()+ "/czdc/del";
        HttpCookieHelper http = new HttpCookieHelper();
        HashMap<String,String> dataMap=new HashMap<String, String>();
        dataMap.put("id", id);
        http.HttpPost_jsonobj(url,dataMap);

        http.GetResEvent.addCusListener(new CusEventListener() {
            @Override
            public void fireCusEvent(CusEvent e) {
                EventSourceObject eObject = (EventSourceObject) e.getSource();
                if (eObject.getString().indexOf(HttpCookieHelper.errorTip) > -1) {
                    Toast.makeText(PaymentActivity.this, MyApp.getInstance().getNeterrorTip(),Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject jObj = eObject.getJsonObject();
                    try {
                        String strOk = jObj.getString("msg");
                        int code = Integer.parseInt(jObj.getString("code"));
                        if (code>0) {
                            Toast.makeText(PaymentActivity.this, "删除成功！", Toast.LENGTH_SHORT).show();
                            // Reloads the list so that the deleted row disappears.
                            initInfo();
                        } else {
                            Toast.makeText(PaymentActivity.this, strOk, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ee) {   }
                } } });
    }


    
}
