/*
 * Screen that lists events fetched from the server and lets the user add, view or cancel them.
 * initInfo posts a status query and turns each returned item into a flat map of display strings in
 * the shared datas list. It then hands the list to setSoure, which builds a MySlideAdapter with a
 * details entry and a cancel entry. Cancelling calls del, which posts the id and reloads the list
 * on success; adding goes through a dialog whose OK also reloads. The top-bar menu opens a popup
 * with add and history buttons, and onActivityResult passes a chosen type back into the add
 * dialog.
 */
package com.melvino.gmf.exercise;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.melvino.gmf.MyApp;
import com.melvino.gmf.MyDlg.MyDlg;
import com.melvino.gmf.MyDlg.MyDlgExerciseAdd;
import com.melvino.gmf.MyDlg.MyDlgLeaguerDetail;
import com.melvino.gmf.MyEvent.CusEvent;
import com.melvino.gmf.MyEvent.CusEventListener;
import com.melvino.gmf.MyEvent.EventSourceObject;
import com.melvino.gmf.MyUI.MyDialog;
import com.melvino.gmf.MyUI.MySlideAdapter;
import com.melvino.gmf.R;
import com.melvino.gmf.common.CrashHandler;
import com.melvino.gmf.common.comm;
import com.melvino.gmf.http.HttpCookieHelper;
import com.roamer.slidelistview.SlideListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExerciseActivity extends Activity {
    SlideListView mSlideListView;
    /**
     * Rows shown by the list; initInfo clears and refills this list, and setSoure passes it to the
     * adapter.
     */
    List<Map<String,String>> datas;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exercise);
        CrashHandler.getInstance().init(this);
        datas = new ArrayList<Map<String,String>>();
        mSlideListView = (SlideListView)findViewById(R.id.listview_exercise2);
        initInfo("进行中");
        initTopbar();
    }
    /**
     * A new dialog is created on each add click and kept here so onActivityResult can fill in the
     * chosen type; it is null until the add button is first pressed.
     */
    MyDlgExerciseAdd myDlgExerciseAdd;
    /**
     * The popup is rebuilt on every menu click. The add button opens a new add dialog whose OK
     * reloads the in-progress list, and the history button starts ExerciseHistoryActivity with
     * request code 0.
     */
    void showPopupWindow(View view){
        //一个自定义的布局，作为显示的内容
        View contentView = getLayoutInflater().inflate(R.layout.activity_popupwindow_left, null,false);
        Button add_pop = (Button)contentView.findViewById(R.id.add_pop);
        add_pop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDlgExerciseAdd=new MyDlgExerciseAdd(ExerciseActivity.this,"添    加");
                myDlgExerciseAdd.init(R.layout.activity_exerciseadd);
                myDlgExerciseAdd.initData(null,"");
                myDlgExerciseAdd.setOkBtnClick(new MyDlg.IDlgClick() {
                    @Override
                    public void OnClickBtn(Boolean isOK) {
                        initInfo("进行中");
                    }
                });
            }
        });
        Button add_his = (Button)contentView.findViewById(R.id.add_his);
        add_his.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(ExerciseActivity.this, ExerciseHistoryActivity.class);
                startActivityForResult(intent,0);
            }
        });
        // The last argument makes the popup focusable, so it takes input away from the screen
        // while it is shown.
        PopupWindow popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,true);
        popupWindow.setTouchable(true);

        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
                // 这里如果返回true的话，touch事件将被拦截
                // 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
            }
        });
        // A non-null background lets the popup close on touches outside it; this one draws
        // nothing, so the popup content shows without a frame.
        popupWindow.setBackgroundDrawable(new Drawable() {
            @Override
            public void draw(Canvas canvas) {

            }

            @Override
            public void setAlpha(int alpha) {

            }

            @Override
            public void setColorFilter(ColorFilter cf) {

            }

            @Override
            public int getOpacity() {
                return PixelFormat.UNKNOWN;
            }
        });
        // Anchored below the view that was clicked, which is the top-bar menu area.
        popupWindow.showAsDropDown(view);
    }
    /**
     * Sets the title and menu icon, opens the popup from the menu area and closes the screen from
     * the back area.
     */
    void initTopbar(){
        TextView TextViewTitle_topbar0 = (TextView)findViewById(R.id.TextViewTitle_topbar0);
        TextViewTitle_topbar0.setText("活动管理");
        ImageView ImageViewSave_topbar0 = (ImageView)findViewById(R.id.ImageViewSave_topbar0);
        ImageViewSave_topbar0.setImageResource(R.mipmap.menu);
        LinearLayout LinearLayout_menuAdd = (LinearLayout)findViewById(R.id.LinearLayout_menuAdd);
        LinearLayout_menuAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupWindow(v);
            }
        });
        LinearLayout LinearLayoutback_topbar = (LinearLayout)findViewById(R.id.LinearLayoutback_topbar);
        LinearLayoutback_topbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Reloads the list for one status. pageIndex 0 with pageSize 10000 asks for every row in a
     * single page. The response must hold msg plus a data array whose first element has a list
     * array. An empty data array, a missing field or any parse error lands in the empty catch, so
     * datas keeps only the rows added before the failure and setSoure is not called.
     */
    void initInfo(String status){
        // Cleared before each request so that rows from the previous load are not added again.
        datas.clear();
        String url= MyApp.getInstance().getMainUrl()+"/hd/query";
        HashMap<String,String> dataMap = new HashMap<>();
        dataMap.put("status", status);
        dataMap.put("pageIndex","0");
        dataMap.put("pageSize","10000");
        HttpCookieHelper http = new HttpCookieHelper();
        http.HttpPost_jsonobj(url,dataMap);
        http.GetResEvent.addCusListener(new CusEventListener() {

            @Override
            public void fireCusEvent(CusEvent e) {
                EventSourceObject eObject = (EventSourceObject) e.getSource();
                // A response that contains HttpCookieHelper.errorTip counts as a network failure:
                // only a toast is shown and datas stays empty.
                if(eObject.getString().indexOf(HttpCookieHelper.errorTip)>-1){
                    Toast.makeText(ExerciseActivity.this, MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
                }
                else{
                    JSONObject jObj = eObject.getJsonObject();
                    try {
                        String strOk = jObj.getString("msg");
                        // Any msg other than OK is shown to the user unchanged.
                        if(strOk.equals("OK")){
                            JSONArray dataArray0 = jObj.getJSONArray("data");
                            // Only the first element of data is read, and its list array holds the
                            // rows.
                            JSONObject obj = dataArray0.getJSONObject(0);
                            JSONArray dataArray = obj.getJSONArray("list");
                            int len = dataArray.length();
                            for(int i=0;i<len;i++){
                                Map<String,String> dataMap = new HashMap<>();
                                JSONObject dobj = dataArray.getJSONObject(i);
                                String id=comm.getStringByJSONObject( dobj, "id");
                                String jiaGe=comm.getStringByJSONObject( dobj, "jiaGe");
                                String mingCheng=comm.getStringByJSONObject( dobj, "mingCheng");
                                // kaiShi and jieShu are passed to comm.getDateByLong before being
                                // stored, and the formatted text is what is displayed.
                                String longdate=comm.getStringByJSONObject( dobj, "kaiShi");
                                String kaiShi=comm.getDateByLong(longdate);
                                String longdate2=comm.getStringByJSONObject( dobj, "jieShu");
                                String jieShu=comm.getDateByLong(longdate2);
                                String huoDongRenShu=comm.getStringByJSONObject( dobj, "huoDongRenShu");
                                String bmRenShu=comm.getStringByJSONObject( dobj, "bmRenShu");
                                String huoDongJieShao=comm.getStringByJSONObject( dobj, "huoDongJieShao");

                                // Every row must have cdList; without it getJSONArray throws and
                                // the whole parse stops.
                                JSONArray siteNumberarray = dobj.getJSONArray("cdList");
                                int len3 = siteNumberarray.length();
                                String siteNumber="";
                                for(int j=0;j<len3;j++) {
                                    JSONObject siteNumberObj = siteNumberarray.getJSONObject(j);
                                    String str = comm.getStringByJSONObject( siteNumberObj, "siteNumber");
                                    // Site numbers of two characters or fewer are skipped, and
                                    // each one kept is followed by a semicolon.
                                    if(str.length() >2) {
                                        siteNumber = siteNumber +str+";";
                                    }
                                }
                                // Removes the trailing semicolon: 123 and 456 build 123;456;,
                                // which becomes 123;456. Each kept entry adds at least four
                                // characters, so the trim happens whenever any site was kept.
                                if(siteNumber.length()>3){
                                    siteNumber = siteNumber.substring(0,siteNumber.length()-1);
                                }



                                // The keys match the from array in setSoure; data_5 and data_6 are
                                // also combined into renshu.
                                dataMap.put("id",id);
                                dataMap.put("title",mingCheng);
                                dataMap.put("data_1",kaiShi);
                                dataMap.put("data_2",jieShu);
                                dataMap.put("data_3",siteNumber);

                                dataMap.put("data_4",jiaGe);
                                dataMap.put("data_5",huoDongRenShu);
                                dataMap.put("data_6",bmRenShu);

                                // renshu is bmRenShu, a slash, then huoDongRenShu; e.g. 3 and 20
                                // give 3/20.
                                dataMap.put("renshu",bmRenShu+"/"+huoDongRenShu);
                                dataMap.put("huoDongJieShao",huoDongJieShao);
                                datas.add(dataMap);

                            }
                            // A new adapter is built on every successful load.
                            setSoure(datas);

                        }
                        else{
                            Toast.makeText(ExerciseActivity.this, strOk, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e1) {
                    }

                }
            }
        });
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Parses the text of Intent.toString(). It takes the part after the first "=", drops " }",
        // and splits on ";". Each of the first two parts loses its final character, if any, so no
        // place ticked empties both. The first becomes the type label and the second becomes
        // currentTypeId. Any failure is swallowed, including when myDlgExerciseAdd was never
        // created.
        if(requestCode== 9754)
        {
            // Only request code 9754 is handled here; the history screen is started with code 0,
            // so its result is ignored.
            try{
                String res=data.toString().split("=")[1].replace(" }","").trim();
                String method= res.split(";",-1)[0];
                method= method.substring(0,Math.max(method.length()-1,0));

                myDlgExerciseAdd.exercise_txttype.setText(method);
                // With the remainder AB;CD the label becomes A and currentTypeId becomes C. A
                // remainder with no semicolon makes index 1 throw after the label has already been
                // set.
                myDlgExerciseAdd.currentTypeId= res.split(";",-1)[1];
                myDlgExerciseAdd.currentTypeId= myDlgExerciseAdd.currentTypeId.substring(0,Math.max(myDlgExerciseAdd.currentTypeId.length()-1,0));
            }
            catch (Exception e){

            }
        }
    }
    /**
     * Binds the rows to a new MySlideAdapter, where nine map keys feed nine item views in order.
     * The click callback treats ordernum 1 as details and 2 as cancel, which match the two menu
     * names.
     */
    void setSoure(List<Map<String, String>> datas){
        String[] menunames = { "详细", "撤销"};
        MySlideAdapter mAdapter = new  MySlideAdapter(ExerciseActivity.this, datas,
                R.layout.activity_exercise_signupitem,
        new String[] { "title", "data_1", "renshu", "data_4", "data_2", "data_3","data_5", "data_6","huoDongJieShao"},
        new int[] { R.id.item_data1_exercisesignup, R.id.item_data2_exercisesignup, R.id.item_data3_exercisesignup,
                R.id.item_data4_exercisesignup, R.id.item_data5_exercisesignup,R.id.item_data6_exercisesignup,
        R.id.item_data7_exercisesignup,R.id.item_data8_exercisesignup,R.id.item_data9_exercisesignup},menunames,"id");

        mAdapter.setOnBtnClick(new MySlideAdapter.IBtnClick() {
            @Override
            public void SetOnBtnClick(final int ordernum, final View v) {
                // The clicked view's tag is the row's view array; its first views.length minus
                // menunames.length entries are read as the content TextViews.
                View[] views =(View[])v.getTag();
                final String[] txts;
                String id="";
                int txtNum= views.length-menunames.length;
                txts = new String[txtNum];
                for(int i=0;i<txtNum;i++){
                    TextView tv = (TextView) views[i];
                    txts[i] = tv.getText().toString();
                    // id comes from the first content view's tag, and later tags are read only
                    // while id is still empty.
                    if(id.length()<1){
                        id=tv.getTag().toString();
                    }
                }
                // Copied into a final local so the confirm dialog's callback can use it.
                final String myid=id;
                if(ordernum==1) {
                    MyDlgLeaguerDetail myDlgLeaguerDetail = new MyDlgLeaguerDetail(ExerciseActivity.this, "详细信息");
                    myDlgLeaguerDetail.init(R.layout.activity_exercise_signupdetail);
                    myDlgLeaguerDetail.initData(txts,id);
                    myDlgLeaguerDetail.setOkBtnClick(new MyDlg.IDlgClick() {
                        @Override
                        public void OnClickBtn(Boolean isOK) {

                        }
                    });
                }
                if(ordernum==2) {

                    // del is called from the dialog's callback, not directly from the menu click.
                    MyDialog dlg= new MyDialog(ExerciseActivity.this, "是否撤销", "撤销", "不撤销");
                    dlg.setOnClickBtn(new MyDialog.IClick() {
                        @Override
                        public void OnClickBtn(Boolean isOK) {
                            //着在这里执行删除
                            del(myid);

                        }
                    });
                }
            }
        });

        // Replaces any adapter set by an earlier load.
        mSlideListView.setAdapter(mAdapter);
    }
    /**
     * Posts the event id to the delete endpoint. On msg OK it shows a success toast and reloads
     * the in-progress list; otherwise it shows the server message or the network error text. Parse
     * errors are swallowed and change nothing.
     */
    void del(String id){
        String url= MyApp.getInstance().getMainUrl()+"/hd/del";
        HttpCookieHelper http = new HttpCookieHelper();
        HashMap<String,String> dataMap = new HashMap<>();
        dataMap.put("id", id);
        http.HttpPost_jsonobj(url,dataMap);
        http.GetResEvent.addCusListener(new CusEventListener() {

            @Override
            public void fireCusEvent(CusEvent e) {
                EventSourceObject eObject = (EventSourceObject) e.getSource();
                if(eObject.getString().indexOf(HttpCookieHelper.errorTip)>-1){
                    Toast.makeText(ExerciseActivity.this,MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
                }
                else{
                    JSONObject jsonObject = eObject.getJsonObject();
                    try {
                        String strOk = jsonObject.getString("msg");
                        if(strOk.equals("OK")){
                            Toast.makeText(ExerciseActivity.this, "撤销成功！", Toast.LENGTH_SHORT).show();
                            initInfo("进行中");
                        }
                        else{
                            Toast.makeText(ExerciseActivity.this, strOk, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e1) {
                    }

                }
            }
        });
    }
}
