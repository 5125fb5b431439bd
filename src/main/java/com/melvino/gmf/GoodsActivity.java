/*
 * Shows a paged, swipe-menu list of goods fetched from the server and lets the user add, edit or
 * delete entries through a dialog. onCreate wires the list and its load-more button, then initInfo
 * posts a page request whose callback appends rows to the shared datas list and rebuilds the
 * adapter in setSoure. The row menu opens the edit dialog or asks before calling del, which
 * reloads from page zero on success. Barcode scan results come back through onActivityResult, are
 * looked up first in a local SQLite table and otherwise on the server by queryGoods, which caches
 * each hit locally for the next scan.
 */
package com.melvino.gmf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvino.gmf.MyDlg.MyDlg;
import com.melvino.gmf.MyDlg.MyDlgGoods;
import com.melvino.gmf.MyEvent.CusEvent;
import com.melvino.gmf.MyEvent.CusEventListener;
import com.melvino.gmf.MyEvent.EventSourceObject;
import com.melvino.gmf.MyUI.MyDialog;
import com.melvino.gmf.MyUI.MySlideAdapter;
import com.melvino.gmf.MyUI.MySlideAdapterGoods;
import com.melvino.gmf.common.CrashHandler;
import com.melvino.gmf.common.comm;
import com.melvino.gmf.http.HttpCookieHelper;
import com.melvino.gmf.sqlite.SqlHelper;
import com.roamer.slidelistview.SlideListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

//商品录入
public class GoodsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods);
        // The crash handler is set up right after the layout, before any view is touched or any
        // request is sent.
        CrashHandler.getInstance().init(this);
        mSlideListView = (SlideListView) findViewById(R.id.list_view_goods2);
        goods_pageup=(Button)findViewById(R.id.goods_pageup);
        // The helper is built from the dbName field, which is already assigned because field
        // initializers run before onCreate.
        sql=new SqlHelper(GoodsActivity.this,dbName);
        goods_pageup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The counter is advanced before the request, so initInfo receives the next
                // zero-based page; a failed load moves it back.
                currentPageIndex+=1;
                initInfo(pagesize,currentPageIndex);
            }
        });
        mSlideListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Reaching the last row while idle shows the button; once isbottom is set, the
                // first such scroll disables it and shows the bottom tip, and the next one hides
                // it.
                if(scrollState == SCROLL_STATE_IDLE) {
                    //到了最底部看
                    if(view.getLastVisiblePosition() == view.getCount() - 1) {
                        goods_pageup.setVisibility(View.VISIBLE);
                        if(!isbottom){
                            goods_pageup.setEnabled(true);
                        }else{
                            if(goods_pageup.getText().toString().equals(bottomtip)) {
                                goods_pageup.setVisibility(View.GONE);
                            }else {
                                goods_pageup.setEnabled(false);
                                goods_pageup.setText(bottomtip);
                            }
                        }
                    }
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }});
        // datas must exist before the first initInfo call, because page zero clears it and every
        // response appends to it.
        datas=new ArrayList<>();
        initInfo(pagesize,0);
        initTopbar();
    }
    void initTopbar()
    {
        TextView TextViewTitle_topbar= (TextView)findViewById(R.id.TextViewTitle_topbar0);
        TextViewTitle_topbar.setText("商品录入");
        LinearLayout LinearLayoutback_topbar=(LinearLayout)findViewById(R.id.LinearLayoutback_topbar) ;
        LinearLayoutback_topbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        LinearLayout LinearLayout_menuAdd=(LinearLayout)findViewById(R.id.LinearLayout_menuAdd) ;
        LinearLayout_menuAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add dialog starts with no field values and an empty id; on OK the list is
                // reloaded from page zero.
                myDlgGoods=new MyDlgGoods(GoodsActivity.this,"添    加");
                myDlgGoods.init( R.layout.activity_goodsadd);
                myDlgGoods.initData(null,"");
                myDlgGoods.setOkBtnClick(new MyDlg.IDlgClick() {
                    @Override
                    public void OnClickBtn(Boolean isOK) {
                        initInfo(pagesize,0);
                    }
                });
            }
        });
    }
    /**
     * Read once when the activity is constructed; the same value sizes every request and the
     * scroll position restored in setSoure.
     */
    int pagesize=MyApp.getInstance().getPagesize();
    int currentPageIndex=0;
    Button goods_pageup;//加载更多
    /**
     * Set by each successful page response when it returns fewer rows than pagesize, and read by
     * the scroll listener to decide how the button behaves.
     */
    Boolean isbottom=false;
    String bottomtip="已经到达底部";
    String moreLoadTip="加载更多";
    /**
     * Holds every row loaded so far across pages; each row is a map with the keys id, barcode,
     * c_name, price and imgPath.
     */
    List<Map<String, String>> datas=null;
    MySlideAdapterGoods mAdapter;
    SlideListView mSlideListView;
    /**
     * Page zero resets the counter and empties datas, so it acts as a full refresh; any other
     * index appends to the rows already shown.
     */
    void initInfo(int pagesize,int pageIndex)   {
        if(pageIndex==0){
            currentPageIndex=0;
            datas.clear();
        }
        String url=MyApp.getInstance().getMainUrl()+"/cgCommod/queryPage";
        HashMap<String, String> dataMap=new HashMap<String, String>();
        dataMap.put("pageSize",String.valueOf(pagesize));
        dataMap.put("pageIndex",String.valueOf(pageIndex));
        HttpCookieHelper http=new HttpCookieHelper();
        http.HttpPost_jsonobj(url,dataMap);
        http.GetResEvent.addCusListener(new CusEventListener() {
            @Override
            public void fireCusEvent(CusEvent e) {
                EventSourceObject eObject=(EventSourceObject) e.getSource();
                // A transport failure is detected by the error marker inside the raw response text
                // and not by the JSON code.
                if(eObject.getString().indexOf(HttpCookieHelper.errorTip)>-1){
                    Toast.makeText(GoodsActivity.this,MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
                    // a failed page is asked for again by the next load-more
                    if(pageIndex>0) currentPageIndex=pageIndex-1;
                }else {
                    JSONObject jObj = eObject.getJsonObject();
                    try {
                        String strOk=jObj.getString("msg");
                        Integer code=Integer.parseInt(jObj.getString("code"));
                        if(code>0) {
                            JSONArray pageData=jObj.getJSONArray("data");
                            // The rows sit in the list field of the first element of the data
                            // array, and only that element is read.
                            JSONObject obj=pageData.getJSONObject(0);
                            JSONArray dataArray = obj.getJSONArray("list");
                            int len=dataArray.length();
                            // A short page marks the end; for example, with pagesize 10 a page of
                            // 7 rows sets isbottom, while exactly 10 rows leaves it false even
                            // when nothing more follows.
                            if(len<pagesize){
                                isbottom=true;
                            }else{
                                isbottom= false;
                            }
                            for(int i=0;i<len;i++){
                                Map<String, String> dataMap=new HashMap<String, String>();
                                JSONObject dobj=dataArray.getJSONObject(i);
                                String id= comm.getStringByJSONObject(dobj,"id");
                                String price= comm.getStringByJSONObject(dobj,"price");
                                String barcode= comm.getStringByJSONObject(dobj,"barcode");
                                String c_name= comm.getStringByJSONObject(dobj,"c_Name");
                                String imgPath= comm.getStringByJSONObject(dobj,"imgPath");
                                dataMap.put("id",id);
                                dataMap.put("barcode",barcode);
                                dataMap.put("c_name",c_name);
                                dataMap.put("price",price);
                                dataMap.put("imgPath",imgPath);
                                datas.add(dataMap);
                            }
                            // The adapter is rebuilt over the whole accumulated list instead of
                            // being told about the new rows only.
                            setSoure(datas);
                            // After a first page the button gets its load-more text back; after a
                            // later page it is hidden until the scroll listener shows it again at
                            // the bottom.
                            if(pageIndex==0) {
                                goods_pageup.setText(moreLoadTip);
                            }else{
                                goods_pageup.setVisibility(View.GONE);
                            }
                        }else {
                            Toast.makeText(GoodsActivity.this, strOk, Toast.LENGTH_SHORT).show();
                            // A negative or zero code shows the server's message and rolls the
                            // page counter back just as a network error does.
                            if(pageIndex>0) currentPageIndex=pageIndex-1;
                        }
                    } catch (Exception e1) {

                    }
                }
            }
        });

    }
    /**
     * Each call replaces the adapter; the keys and view ids pair up by position, so imgPath feeds
     * both a text view and the image view.
     */
    void setSoure(List<Map<String, String>> datas)
    {
        // Menu entries are numbered from 1 in the click callback, so 1 is edit and 2 is delete.
        final String[] menunames={"编辑","删除"};
        mAdapter = new MySlideAdapterGoods(this,datas,
                R.layout.activity_goodsitem,
                new String[] { "c_name","price", "imgPath", "imgPath"},
                new int[] { R.id.txtdata1_goods,R.id.txtdata2_goods,R.id.txtdata3_goods,R.id.imgdata3_goods},
                menunames,"id");
        mAdapter.setOnBtnClick(new MySlideAdapter.IBtnClick() {
            @Override
            public void SetOnBtnClick(int ordernum,View v) {
                // The clicked view's tag holds the row's views with the menu buttons last, so
                // subtracting menunames.length leaves the data views; for example, six views leave
                // txtNum at 4.
                View[] views = ((View[]) v.getTag());
                View tv = null;
                String id="";
                int txtNum=views.length-menunames.length;
                String[] txts=new String[txtNum];
                for (int i = 0; i < txtNum; i++) {
                    // Image views are skipped by class name, leaving a null slot in txts at their
                    // position.
                    if(views[i].getClass().toString().indexOf("ImageView")>-1){
                        continue;
                    }
                    tv = views[i];
                    TextView tv2=(TextView)tv;
                   String value= tv2.getText().toString();
                    txts[i]=value;
                    // The row id is read from the tag of the first text view found; later text
                    // views do not overwrite it.
                    if(id.length()<1) {
                        id = tv2.getTag().toString();
                    }
                }
                if(ordernum==1){
                    myDlgGoods=new MyDlgGoods(GoodsActivity.this,"编    辑");
                    myDlgGoods.init(R.layout.activity_goodsadd);
                    // The edit dialog is filled from the texts currently shown in the row and, on
                    // OK, reloads the list from page zero.
                    myDlgGoods.initData(txts,id);
                    myDlgGoods.setOkBtnClick(new MyDlg.IDlgClick() {
                        @Override
                        public void OnClickBtn(Boolean isOK) {
                            initInfo(pagesize,0);
                        }
                    });
                }else if(ordernum==2) {
                    // The id is copied into a final local so the confirm dialog's callback can
                    // pass it to del.
                    final String delId=id;
                    MyDialog dlg = new MyDialog(GoodsActivity.this);
                    dlg.setOnClickBtn(new MyDialog.IClick() {
                        @Override
                        public void OnClickBtn(Boolean isOK) {
                            del(delId);
                        }
                    });
                }
            }});
        mSlideListView.setAdapter(mAdapter);
        // Setting the adapter scrolls back to the top, so after a later page the selection goes to
        // the last row of the earlier pages; with pagesize 10 and currentPageIndex 2 that is
        // position 19.
        if(currentPageIndex>0) {
            mSlideListView.setSelection(pagesize * currentPageIndex - 1);
        }
        mSlideListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }});
    }
    /**
     * Sends the id to the delete endpoint; only a positive code clears the list, restores the
     * button text and reloads page zero.
     */
    void del(String id){
            String url=MyApp.getInstance().getMainUrl()+"/cgCommod/del";
            HttpCookieHelper http=new HttpCookieHelper();
            HashMap<String, String> dataMap=new HashMap<String, String>();
            dataMap.put("id",id);
            http.HttpPost_jsonobj(url,dataMap);
            http.GetResEvent.addCusListener(new CusEventListener() {
                @Override
                public void fireCusEvent(CusEvent e) {
                    EventSourceObject eObject=(EventSourceObject) e.getSource();
                    if(eObject.getString().indexOf(HttpCookieHelper.errorTip)>-1){
                        Toast.makeText(GoodsActivity.this,MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
                    }else {
                        JSONObject jObj = eObject.getJsonObject();
                        try {
                            String strOk=jObj.getString("msg");
                            Integer code=Integer.parseInt(jObj.getString("code"));
                            if(code>0) {
                                // initInfo with page zero clears datas as well; clearing here also
                                // empties the list before the reload's response arrives.
                                datas.clear();
                                goods_pageup.setText(moreLoadTip);
                                initInfo(pagesize,0);
                                Toast.makeText(GoodsActivity.this, "删除成功！", Toast.LENGTH_SHORT).show();
                            }else {
                                Toast.makeText(GoodsActivity.this, strOk, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e1) {

                        }
                    }
                }
            });

    }
    private static final String IMAGE_FILE_NAME = "stadioImage.jpg";
    static final int IMAGE_REQUEST_CODE = 0;
    static final int CAMERA_REQUEST_CODE = 1;
    static final int RESULT_REQUEST_CODE = 2;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 6789 carries a scan whose text is in the result extra; the edit dialog must
        // already exist, because every branch below writes into myDlgGoods.
        if(resultCode == RESULT_OK && requestCode==6789) {
            Bundle bundle = data.getExtras();
            String result = bundle.getString("result");
            // An empty scan shows a message and returns before the super call.
            if (TextUtils.isEmpty(result)) {
                Toast.makeText(this, "二维码扫描出错啦,请重新扫描", Toast.LENGTH_SHORT).show();
                return;
            }
            // The previous image is cleared first so a lookup that finds no image does not leave
            // the old product's picture.
            myDlgGoods.setImageNull();
            // The local cache is tried first; the server is asked only when no row matches the
            // scanned code.
            ContentValues vs=queryGoodsBySqlite(result);
            if(vs==null) {
                // keep the scanned code for save even when the catalogue does not know it yet
                myDlgGoods.GetTxtName().setTag(result);
                queryGoods(result);
            }else{
                String scanImgPath=vs.get("imgPath").toString();
                String  scanResult =vs.get("c_Name").toString();
                myDlgGoods.GetTxtName().setText(scanResult);
                // The dialog keeps the scanned barcode in the name field's tag, separate from the
                // shown name.
                myDlgGoods.GetTxtName().setTag(result);
                if (scanImgPath !=null &&scanImgPath.length()>0){
                    myDlgGoods.GetImageEngine().setIsUp(true);
                    myDlgGoods.GetImageEngine().setImgName(scanImgPath);
                    myDlgGoods.GetImageEngine().startShowImage();
                }
            }
        }else if(resultCode!=RESULT_CANCELED){
            // Any other result that was not cancelled, such as an image pick, goes to the dialog's
            // image engine with its request code.
            myDlgGoods.GetImageEngine().ImageAction(requestCode,data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
   MyDlgGoods myDlgGoods;
    SqlHelper sql;
    /**
     * Names of the local SQLite database and table that cache server barcode lookups for later
     * scans.
     */
    String dbName="goodsDB";
    String tbName="goodstb";
    /**
     * Asks the server for a barcode; each returned item fills the dialog, so with several items
     * the last one is shown, and each is also added to the local table.
     */
    void queryGoods(String barcode){
        String url=MyApp.getInstance().getMainUrl()+"/commod/query";
        HashMap<String, String> dataMap=new HashMap<String, String>();
        dataMap.put("barcode",barcode);
        HttpCookieHelper http=new HttpCookieHelper();
        http.HttpPost_jsonobj(url,dataMap);
        http.GetResEvent.addCusListener(new CusEventListener() {
            @Override
            public void fireCusEvent(CusEvent e) {
                EventSourceObject eObject=(EventSourceObject) e.getSource();
                if(eObject.getString().indexOf(HttpCookieHelper.errorTip)>-1){
                    Toast.makeText(GoodsActivity.this,MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
                }else {
                    JSONObject jObj = eObject.getJsonObject();
                    try {
                        String strOk=jObj.getString("msg");
                        Integer code=Integer.parseInt(jObj.getString("code"));
                        if(code>0) {
                            JSONArray dataArray = jObj.getJSONArray("data");
                            int len=dataArray.length();
                            for(int i=0;i<len;i++){
                                JSONObject dobj=dataArray.getJSONObject(i);
                                String  scanImgPath= comm.getStringByJSONObject(dobj,"imgPath");
                                String  c_Name= comm.getStringByJSONObject(dobj,"c_Name");
                                String  barcode=comm.getStringByJSONObject(dobj,"barcode");
                                myDlgGoods.GetTxtName().setText(c_Name);//barcode放到txtname的tag里
                                myDlgGoods.GetTxtName().setTag(barcode);
                                if (scanImgPath !=null &&scanImgPath.length()>0){
                                    myDlgGoods.GetImageEngine().setIsUp(true);
                                    myDlgGoods.GetImageEngine().setImgName(scanImgPath);
                                    myDlgGoods.GetImageEngine().startShowImage();
                                }
                                ContentValues vs=new ContentValues();
                                vs.put("imgPath",scanImgPath);
                                vs.put("c_Name",c_Name);
                                vs.put("barcode",barcode);
                                // Storing the hit makes the next scan of the same code resolve
                                // through queryGoodsBySqlite without a request.
                                sql.add(tbName,vs);
                            }
                        }else {
                            Toast.makeText(GoodsActivity.this, strOk, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception exp) {
                        // Parse failures are only logged, leaving whatever the dialog already
                        // shows.
                        Log.d("bug", "GoodsActivity  queryGoods"+exp.getMessage());
                    }
                }
            }
        });

    }
    /**
     * Returns null when no row matches, so callers can tell a cache miss; with several matches
     * each row overwrites the values and the last one is returned.
     */
    ContentValues queryGoodsBySqlite(String code){
        ContentValues vs=null;
        // escape quotes so the scanned code cannot break out of the SQL literal
        String safeCode = code.replace("'", "''");
        Cursor cursor2 = sql.query("select * from " + tbName + " where barcode in ( '" + safeCode + "')");
        while (cursor2.moveToNext()) {
            if(vs==null){
                vs=new ContentValues();
            }
            String name = cursor2.getString(cursor2.getColumnIndex("c_Name"));
            String imgPath = cursor2.getString(cursor2.getColumnIndex("imgPath"));
            String barcode = cursor2.getString(cursor2.getColumnIndex("barcode"));
            vs.put("c_Name",name);
            vs.put("imgPath",imgPath);
            vs.put("barcode",barcode);
        }
        // The cursor is closed before returning, since only the copied values leave this method.
        cursor2.close();
        return vs;
    }
}
