/*
 * Runs a sales checkout screen. On start it loads the server's product catalogue into a lookup
 * keyed by both name and barcode, and into the name field's suggestions. Items are added by
 * picking a suggestion or by scanning a barcode; a scan is matched against the local SQLite table
 * first and the server second. Each add, removal or count change must update three shared pieces
 * of state together: the cart rows in datas, the id-to-count map map_save, and the running total,
 * which lives only as the text of goodssale_btnTotal and is parsed back from it each time.
 * Settlement posts the ids and counts and, on success, resets all three.
 */
package com.melvino.gmf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvino.gmf.MyEvent.CusEvent;
import com.melvino.gmf.MyEvent.CusEventListener;
import com.melvino.gmf.MyEvent.EventSourceObject;
import com.melvino.gmf.MyUI.MyDialog;
import com.melvino.gmf.MyUI.MySlideAdapter;
import com.melvino.gmf.MyUI.MySlideAdapterGoodssale;
import com.melvino.gmf.common.CrashHandler;
import com.melvino.gmf.common.comm;
import com.melvino.gmf.http.HttpCookieHelper;
import com.melvino.gmf.sqlite.SqlHelper;
import com.melvino.gmf.zxing.CaptureActivity;
import com.roamer.slidelistview.SlideListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsSaleActivity extends Activity {
    EditText goodssale_etxtprice;
    AutoCompleteTextView goodssale_txtname;
    /**
     * Cart rows for the list, each a map with the keys id, price, c_name and num, all held as
     * strings.
     */
    List<Map<String, String>> datas;
    SlideListView listview_goodssale;
    /**
     * Product lookup filled from the server. Each product is stored twice, under its barcode and
     * under its name, and both keys point to the same priceObj.
     */
    Map<String, priceObj> priceHashmap;
    /**
     * Product id to quantity in the cart. save sends it, and the settle button sums it.
     */
    Map<String, Integer> map_save;
    Button goodssale_btnTotal;
    SqlHelper sql;
    String dbName = "goodsDB";
    String tbName = "goodstb";
    /**
     * Used only for products found in the local table. Its thread is named after the product, so
     * the name travels in the thread name. After a 2-second sleep off the UI thread it hands that
     * name to handler, which adds the item and then reopens the scanner with no further delay.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                String c_Name = Thread.currentThread().getName();
                Thread.sleep(2000);
                Bundle bundle = new Bundle();
                bundle.putString("name", c_Name);
                Message msg = new Message();
                msg.setData(bundle);
                handler.sendMessage(msg);
            } catch (Exception e) {
            }
        }
    };
    /**
     * Created along with the activity on the main thread, so handleMessage runs there and may
     * change views and cart state.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String c_Name = msg.getData().getString("name");
            dealgoods(c_Name, 0);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // map_save and sql must exist before any add or lookup can run. SetAutoTip creates
        // priceHashmap itself, and its reply only fills that map and the suggestion adapter.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goodssale);
        CrashHandler.getInstance().init(this);
        goodssale_txtname = (AutoCompleteTextView) findViewById(R.id.goodssale_txtname);
        goodssale_etxtprice = (EditText) findViewById(R.id.goodssale_etxtprice);
        goodssale_btnTotal = (Button) this.findViewById(R.id.goodssale_btnTotal);
        map_save = new HashMap<String, Integer>();
        sql = new SqlHelper(this, dbName);
        SetAutoTip();
        datas = new ArrayList<Map<String, String>>();
        listview_goodssale = (SlideListView) this.findViewById(R.id.list_view_goodssale);
        initView();
        initTopbar();
    }

    /**
     * Sets the title, and makes the back area close the screen.
     */
    void initTopbar() {
        TextView t = (TextView) this.findViewById(R.id.TextViewTitle_topbar0);
        t.setText("商品销售");
        LinearLayout LinearLayoutback_topbar = (LinearLayout) this.findViewById(R.id.LinearLayoutback_topbar);
        LinearLayoutback_topbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Fetches one page of up to 10000 products (pageSize 10000, pageIndex 0) from
     * cgCommod/queryPage. The list is read from data[0].list of the reply.
     */
    void SetAutoTip() {
        priceHashmap = new HashMap<String, priceObj>();
        final String url = MyApp.getInstance().getMainUrl() + "/cgCommod/queryPage";
        HashMap<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("pageSize", String.valueOf(10000));
        dataMap.put("pageIndex", String.valueOf(0));
        final HttpCookieHelper http = new HttpCookieHelper();
        http.HttpPost_jsonobj(url, dataMap);
        http.GetResEvent.addCusListener(new CusEventListener() {

            @Override
            public void fireCusEvent(CusEvent e) {
                EventSourceObject eObject = (EventSourceObject) e.getSource();
                // A reply whose raw text contains HttpCookieHelper.errorTip counts as a network
                // failure.
                if (eObject.getString().indexOf(HttpCookieHelper.errorTip) > -1) {
                    Toast.makeText(GoodsSaleActivity.this, MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject jObj = eObject.getJsonObject();
                    try {
                        String strOk = jObj.getString("msg");
                        Integer code = Integer.parseInt(jObj.getString("code"));
                        // A positive code means success. Otherwise the server's msg is shown.
                        if (code > 0) {
                            JSONArray dataArray0 = jObj.getJSONArray("data");
                            JSONObject obj = dataArray0.getJSONObject(0);
                            JSONArray dataArray = obj.getJSONArray("list");
                            int len = dataArray.length();
                            // Suggestions hold all names in the first half and the matching
                            // barcodes in the second half. For example, 3 products give 6 entries:
                            // names at indexes 0 to 2 and barcodes at 3 to 5. A missing barcode
                            // leaves an empty entry.
                            String[] tips = new String[len * 2];
                            for (int i = 0; i < len; i++) {
                                JSONObject dobj = dataArray.getJSONObject(i);
                                String barcode = comm.getStringByJSONObject(dobj, "barcode");
                                String c_name = comm.getStringByJSONObject(dobj, "c_Name");
                                String price = comm.getStringByJSONObject(dobj, "price");
                                String id = comm.getStringByJSONObject(dobj, "id");
                                priceObj priceO = new priceObj();
                                priceO.price = price;
                                priceO.id = id;
                                priceO.name = c_name;
                                priceO.code = barcode;
                                priceHashmap.put(barcode, priceO);
                                priceHashmap.put(c_name, priceO);
                                tips[i] = c_name;
                                if (barcode.length() > 0) {
                                    tips[len + i] = barcode;
                                } else {
                                    tips[len + i] = "";
                                }
                            }
                            ArrayAdapter<String> adapt = new ArrayAdapter<String>(GoodsSaleActivity.this, android.R.layout.simple_dropdown_item_1line, tips);
                            goodssale_txtname.setAdapter(adapt);
                        } else {
                            Toast.makeText(GoodsSaleActivity.this, strOk, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        });
    }

    /**
     * Linear search over datas. Returns the first row whose id matches, or null if no row matches.
     */
    Map<String, String> getcurrentmap(String id) {
        Map<String, String> datamap = null;
        int len = datas.size();
        for (int i = 0; i < len; i++) {
            if (datas.get(i).get("id").equals(id)) {
                datamap = datas.get(i);
                break;
            }
        }
        return datamap;
    }

    void clearInput() {
        goodssale_txtname.setText("");
        goodssale_etxtprice.setText("");
    }

    /**
     * Opens the scanner. Request code 6789 is what onActivityResult checks to pick up the scanned
     * text.
     */
    void scan() {
        Intent intent = new Intent();
        intent.setClass(this, CaptureActivity.class);
        startActivityForResult(intent, 6789);
    }

    void initView() {
        // A chosen suggestion can be a name or a barcode. Both are keys in priceHashmap, so either
        // one adds the same product.
        goodssale_txtname.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView v = (TextView) view;
                String nameOrCode = v.getText().toString();
                addGoods(nameOrCode);
            }
        });
        Button goodssale_btnScan = (Button) findViewById(R.id.goodssale_btnScan);
        goodssale_btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scan();
            }
        });
        Button goodssale_btnBalance = (Button) findViewById(R.id.goodssale_btnBalance);
        goodssale_btnBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sums every quantity in map_save. For example, {7:2, 9:1} gives 3 goods for the
                // dialog text.
                Integer goodsNum = 0;
                for (Iterator iterator = map_save.keySet().iterator(); iterator
                        .hasNext(); ) {
                    String key = iterator.next().toString();
                    goodsNum += map_save.get(key);
                }
                // The total is read back from the button text by stripping the label and currency
                // sign, the same way getTotal does. A total of 0 shows the nothing-added message
                // instead of a dialog.
                String strtotal = goodssale_btnTotal.getText().toString();
                strtotal = strtotal.replace("总计:", "").trim();
                strtotal = strtotal.replace("¥", "").trim();
                if (Double.parseDouble(strtotal) > 0) {
                    String title = "总共" + goodsNum + "个商品，总计" + strtotal + "元，确认结算";
                    MyDialog my = new MyDialog(GoodsSaleActivity.this, title, "结算", "不结算");
                    my.setOnClickBtn(new MyDialog.IClick() {
                        @Override
                        public void OnClickBtn(Boolean isOK) {
                            save();
                        }
                    });
                } else {
                    Toast.makeText(GoodsSaleActivity.this, "未添加任何商品！", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Looks the text up in priceHashmap and returns false with a message if it is not found. On a
     * match it either adds a new row with num "1" or increments the existing row. It then rebuilds
     * the list, clears the inputs, adds 1 to the id's count in map_save, and adds one unit price
     * to the total. It returns true only on a match.
     */
    boolean addGoods(String nameOrCode) {
        boolean isok = false;
        priceObj priceo = priceHashmap.get(nameOrCode);
        if (priceo == null) {
            Toast.makeText(GoodsSaleActivity.this, "该商品不存在，请先在【商品录入】中录入！", Toast.LENGTH_SHORT).show();
        } else {
            goodssale_etxtprice.setText(priceo.price);
            Map<String, String> dataMap = new HashMap<String, String>();
            dataMap.put("id", priceo.id);
            dataMap.put("price", priceo.price);
            dataMap.put("c_name", priceo.name);
            dataMap.put("num", "1");
            // The existing-row test is by product name, since isHaveKey and addMapNum compare the
            // name against every value in each row.
            if (isHaveKey(datas, priceo.name)) {
                addMapNum(datas, priceo.name);
            } else {
                datas.add(dataMap);
            }
            setSoure(datas);
            clearInput();
            // map_save counts by product id, so it keeps the cart quantity for settlement
            // separately from the displayed rows.
            if (map_save.containsKey(priceo.id)) {
                map_save.put(priceo.id, map_save.get(priceo.id) + 1);
            } else {
                map_save.put(priceo.id, 1);
            }
            getTotal(priceo.price, true);
            isok = true;
        }
        return isok;
    }

    /**
     * Finds the first row that holds the given string under any key, and adds 1 to that row's num.
     * For example, "2" becomes "3". The flag exits both loops after the first match, so only one
     * row is changed.
     */
    void addMapNum(List<Map<String, String>> datamap, String id) {
        int len = datamap.size();
        boolean isBreak = false;
        for (int i = 0; i < len; i++) {
            Map<String, String> dataMap = datamap.get(i);
            for (Iterator iterator = dataMap.keySet().iterator(); iterator
                    .hasNext(); ) {
                String key = iterator.next().toString();
                String idneed = datamap.get(i).get(key);
                if (idneed.equals(id)) {
                    int num = Integer.parseInt(datamap.get(i).get("num"));
                    num += 1;
                    datamap.get(i).put("num", String.valueOf(num));
                    isBreak = true;
                    break;
                }
            }
            if (isBreak) {
                break;
            }
        }
    }

    /**
     * Returns true as soon as any value in any row equals the given string. addGoods passes a
     * product name, which matches a row's c_name entry.
     */
    boolean isHaveKey(List<Map<String, String>> datamap, String id) {
        int len = datamap.size();
        boolean isHave = false;
        for (int i = 0; i < len; i++) {
            Map<String, String> dataMap = datamap.get(i);
            for (Iterator iterator = dataMap.keySet().iterator(); iterator
                    .hasNext(); ) {
                String key = iterator.next().toString();
                String idneed = datamap.get(i).get(key);
                if (idneed.equals(id)) {
                    isHave = true;
                    break;
                }
            }
            if (isHave) {
                break;
            }
        }
        return isHave;
    }

    /**
     * Strips the label and currency sign, then adds or subtracts one price and writes the text
     * back, rounded to the cent. For example, "总计:0 ¥" plus "3.5" becomes "总计:3.5¥". Both trims
     * are needed because the reset text has a space before ¥. price must parse as a double.
     */
    void getTotal(String price, boolean isadd) {
        String strtotal = goodssale_btnTotal.getText().toString();
        strtotal = strtotal.replace("总计:", "").trim();
        strtotal = strtotal.replace("¥", "").trim();
        double dbTotal = Double.parseDouble(strtotal);
        if (isadd) {
            dbTotal += Double.parseDouble(price);
        } else {
            dbTotal -= Double.parseDouble(price);
        }
        dbTotal = Math.round(dbTotal * 100) / 100.0;
        strtotal = "总计:" + String.valueOf(dbTotal) + "¥";
        goodssale_btnTotal.setText(strtotal);
    }

    /**
     * Posts the cart to cgCommod/sell as two comma-joined lists built in the same iteration order,
     * so positions line up. For example, {7:2, 9:1} is sent as ids "7,9" and nums "2,1".
     */
    void save() {
        String url = MyApp.getInstance().getMainUrl() + "/cgCommod/sell";
        HttpCookieHelper http = new HttpCookieHelper();
        HashMap<String, String> dataMap = new HashMap<String, String>();
        Iterator iterator = map_save.keySet().iterator();
        String ids = "";
        String nums = "";
        while (iterator.hasNext()) {
            String key = iterator.next().toString();
            ids += key + ",";
            nums += map_save.get(key).toString() + ",";
        }
        // map_save, datas and the total are reset only on a success reply, so a failed settlement
        // can be tried again with the same counts.
        // Drops the trailing comma. This requires at least one key, since an empty string would
        // give substring(0, -1).
        dataMap.put("ids", ids.substring(0, ids.length() - 1));
        dataMap.put("nums", nums.substring(0, nums.length() - 1));
        http.HttpPost_jsonobj(url, dataMap);
        http.GetResEvent.addCusListener(new CusEventListener() {

            @Override
            public void fireCusEvent(CusEvent e) throws JSONException {
                EventSourceObject eObject = (EventSourceObject) e.getSource();
                if (eObject.getString().indexOf(HttpCookieHelper.errorTip) > -1) {
                    Toast.makeText(GoodsSaleActivity.this, MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject jObj = eObject.getJsonObject();
                    String strOk = jObj.getString("msg");
                    Integer code = Integer.parseInt(jObj.getString("code"));
                    // On success, the cart map, the rows, the inputs and the total text all go
                    // back to their empty state, and the list is rebuilt from the now-empty datas.
                    if (code > 0) {
                        Toast.makeText(GoodsSaleActivity.this, "结算成功！", Toast.LENGTH_SHORT).show();
                        map_save.clear();
                        datas.clear();
                        clearInput();
                        setSoure(datas);
                        goodssale_btnTotal.setText("总计:0 ¥");
                    } else {
                        Toast.makeText(GoodsSaleActivity.this, strOk, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Builds a new slide adapter over datas each time it is called, binding c_name, price and num
     * to the three row text views. It has one slide button, delete, and the id key is passed to
     * the adapter.
     */
    void setSoure(List<Map<String, String>> datas) {
        String[] menunames = new String[]{"删除"};
        MySlideAdapterGoodssale mAdapter = new MySlideAdapterGoodssale(this, datas, R.layout.activity_goodssaleitem, new String[]{
                "c_name", "price", "num"}, new int[]{R.id.txtdata1_goodssale, R.id.txtdata2_goodssale, R.id.txtdata3_goodssale}, menunames, "id");
        mAdapter.setOnBtnClick(new MySlideAdapter.IBtnClick() {

            @Override
            public void SetOnBtnClick(int ordernum, View v) {
                // The tag holds the row's text views first and the menu buttons after them. So
                // views.length minus the menu count gives the number of text views: 3 here, in the
                // order name, price, num. The id is read from the first text view's tag.
                View[] views = (View[]) v.getTag();
                String id = "";
                int txtNum = views.length - menunames.length;
                String[] txts = new String[txtNum];
                for (int i = 0; i < txtNum; i++) {
                    TextView tv = (TextView) views[i];
                    txts[i] = tv.getText().toString();
                    if (id.length() < 1) {
                        id = tv.getTag().toString();
                    }
                }
                if (ordernum == 1)//删除
                {
                    // Searches datas from the end for the row with this id. It takes the price and
                    // count from the shown texts, for example 3.5 x 2 = 7.0 off the total. It then
                    // removes the row, drops the id from map_save and rebuilds the list.
                    int len = datas.size();
                    for (int i = len - 1; i > -1; i--) {
                        Map<String, String> data = datas.get(i);
                        String id2 = data.get("id");
                        if (id2.equals(id)) {
                            // the line's amount (price x its count) comes off the total too
                            getTotal(String.valueOf(Double.parseDouble(txts[1]) * Integer.parseInt(txts[2])), false);
                            datas.remove(i);
                            break;
                        }
                    }
                    map_save.remove(id);
                    setSoure(datas);
                }
            }

        });
        mAdapter.setOnAddPlusClick(new MySlideAdapterGoodssale.IAddPlusClick() {

            @Override
            public void OnAddPlusClick(int num, View v) {
                // num 1 means minus and num 2 means plus. The button's tag is the row map, and the
                // count view is child 1 of the button's parent layout.
                if (num == 1)//减
                {
                    HashMap<String, String> hashMap = (HashMap<String, String>) v.getTag();
                    LinearLayout lay = (LinearLayout) v.getParent();
                    TextView tvNum = (TextView) lay.getChildAt(1);
                    int currentNum = Integer.parseInt(tvNum.getText().toString());
                    int nowNum = currentNum - 1;
                    // The count is floored at 0, and the id stays in map_save with 0 rather than
                    // being removed; a count already at 0 takes nothing more off the total.
                    if (nowNum <= 0) {
                        nowNum = 0;
                    }
                    tvNum.setText(String.valueOf(nowNum));
                    if (currentNum > 0)
                        getTotal(hashMap.get("price"), false);
                    map_save.put(hashMap.get("id"), nowNum);
                    // Writes the new count into the datas row as well, so a later rebuild of the
                    // list shows the same number.
                    getcurrentmap(hashMap.get("id")).put("num", String.valueOf(nowNum));
                } else if (num == 2)//加
                {
                    HashMap<String, String> hashMap = (HashMap<String, String>) v.getTag();
                    LinearLayout lay = (LinearLayout) v.getParent();
                    TextView tvNum = (TextView) lay.getChildAt(1);
                    int currentNum = Integer.parseInt(tvNum.getText().toString());
                    // For example, a count of 2 becomes 3, and one unit price is added to the
                    // total. map_save and the row both get 3.
                    int nowNum = currentNum + 1;
                    tvNum.setText(String.valueOf(nowNum));
                    getTotal(hashMap.get("price"), true);
                    map_save.put(hashMap.get("id"), nowNum);
                    getcurrentmap(hashMap.get("id")).put("num", String.valueOf(nowNum));
                }
            }

        });
        listview_goodssale.setAdapter(mAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Matches the request code sent by scan(). A result with no extras key "result" or
                // an empty value shows the rescan message.
                case 6789:
                    Bundle bundle = data.getExtras();
                    String result = bundle.getString("result");
                    if (TextUtils.isEmpty(result)) {
                        Toast.makeText(this, "二维码扫描出错啦,请重新扫描", Toast.LENGTH_SHORT).show();
                    } else {
                        // Checks the local table first. A miss falls back to the server query. A
                        // hit waits 2 seconds on a worker thread before adding the item.
                        ContentValues vs = queryGoodsBySqlite(result);
                        if (vs == null) {
                            this.querygoodssale(result);
                        } else {
                            final String c_Name = vs.get("c_Name").toString();
                            new Thread(runnable, c_Name).start();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Doubling each single quote keeps the scanned text inside the literal. For example, ab'c
     * becomes 'ab''c'.
     */
    ContentValues queryGoodsBySqlite(String code) {
        ContentValues vs = null;
        // escape quotes so the scanned text stays inside the string literal
        String safeCode = code == null ? null : code.replace("'", "''");
        String sqlstr = "select * from " + tbName + " where barcode in ( '" + safeCode + "')";
        Cursor cursor = sql.query(sqlstr);
        // If several rows share the barcode, each row overwrites the same keys, so the last row
        // read wins. No rows leaves vs null.
        while (cursor.moveToNext()) {
            if (vs == null) {
                vs = new ContentValues();
            }
            String name = cursor.getString(cursor.getColumnIndex("c_Name"));
            String imgPath = cursor.getString(cursor.getColumnIndex("imgPath"));
            String barcode = cursor.getString(cursor.getColumnIndex("barcode"));
            vs.put("c_Name", name);
            vs.put("imgPath", imgPath);
            vs.put("barcode", barcode);
        }
        cursor.close();
        return vs;
    }

    /**
     * Asks commod/query for the barcode, and reads the name from data[0] of the reply.
     */
    void querygoodssale(String barcode) {
        String url = MyApp.getInstance().getMainUrl() + "/commod/query";
        HashMap<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("barcode", barcode);
        final HttpCookieHelper http = new HttpCookieHelper();
        http.HttpPost_jsonobj(url, dataMap);
        http.GetResEvent.addCusListener(new CusEventListener() {

            @Override
            public void fireCusEvent(CusEvent e) {
                EventSourceObject eObject = (EventSourceObject) e.getSource();
                if (eObject.getString().indexOf(HttpCookieHelper.errorTip) > -1) {
                    Toast.makeText(GoodsSaleActivity.this, MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject jObj = eObject.getJsonObject();
                    try {
                        String strOk = jObj.getString("msg");
                        Integer code = Integer.parseInt(jObj.getString("code"));
                        if (code > 0) {
                            JSONArray dataArray = jObj.getJSONArray("data");
                            JSONObject obj = dataArray.getJSONObject(0);
                            String c_Name = comm.getStringByJSONObject(obj, "c_Name");
                            // The server path waits 2 seconds through dealgoods' delayed post
                            // rather than on a worker thread. Exceptions from a malformed reply
                            // are swallowed.
                            dealgoods(c_Name, 2000);
                        } else {
                            Toast.makeText(GoodsSaleActivity.this, strOk, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        });
    }

    /**
     * Shows the name, adds the item, and only after a successful add reopens the scanner miliTime
     * ms later, without holding up the UI thread. An unknown item ends the scan loop. Exceptions are
     * swallowed.
     */
    void dealgoods(String c_Name, int miliTime) {
        try {
            goodssale_txtname.setText(c_Name);
            boolean isok = addGoods(c_Name);
            if (isok) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scan();
                    }
                }, miliTime);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Plain list adapter using the view-holder pattern. Each row view is inflated once with a
     * minimum height of 48 dp. Later binds reuse the holder stored in the view's tag.
     */
    class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        List<Map<String, String>> datas;

        public MyAdapter(List<Map<String, String>> datas, Context context) {

            this.mInflater = LayoutInflater.from(context);
            this.datas = datas;
        }

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object getItem(int position) {
            return datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            myholder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.activity_goodssaleitem, null);
                convertView.setMinimumHeight(comm.dipTopx(GoodsSaleActivity.this, 48.0F));
                holder = new myholder();
                holder.txtdata1_goodssale = (TextView) convertView.findViewById(R.id.txtdata1_goodssale);
                holder.txtdata2_goodssale = (TextView) convertView.findViewById(R.id.txtdata2_goodssale);
                holder.txtdata3_goodssale = (TextView) convertView.findViewById(R.id.txtdata3_goodssale);
                holder.txtplus_goodssale = (TextView) convertView.findViewById(R.id.txtplus_goodssale);
                holder.txtadd_goodssale = (TextView) convertView.findViewById(R.id.txtadd_goodssale);
                // The holder is stored as the tag, so recycled views skip the findViewById calls.
                convertView.setTag(holder);
            } else {
                holder = (myholder) convertView.getTag();
            }
            holder.txtdata1_goodssale.setText(datas.get(position).get("c_name"));
            holder.txtdata2_goodssale.setText(datas.get(position).get("price"));
            holder.txtdata3_goodssale.setText(datas.get(position).get("num"));
            // Each bind gives the buttons a fresh tag carrying the row's id and price. Listeners
            // are replaced on every bind because recycled views may have belonged to another row.
            priceObj pri = new priceObj();
            pri.id = datas.get(position).get("id");
            pri.price = datas.get(position).get("price");
            holder.txtadd_goodssale.setTag(pri);
            holder.txtadd_goodssale.setOnClickListener(null);
            holder.txtadd_goodssale.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    priceObj pric = (priceObj) v.getTag();
                    LinearLayout lay = (LinearLayout) v.getParent();
                    // The count is child 1 of the button's parent layout. The new count goes to
                    // map_save along with one unit price added to the total.
                    TextView tvNum = (TextView) lay.getChildAt(1);
                    int currentNum = Integer.parseInt(tvNum.getText().toString());
                    int nowNum = currentNum + 1;
                    tvNum.setText(String.valueOf(nowNum));
                    getTotal(pric.price, true);
                    map_save.put(pric.id, nowNum);
                }
            });
            holder.txtplus_goodssale.setTag(pri);
            holder.txtplus_goodssale.setOnClickListener(null);
            holder.txtplus_goodssale.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    priceObj pric = (priceObj) v.getTag();
                    LinearLayout lay = (LinearLayout) v.getParent();
                    TextView tvNum = (TextView) lay.getChildAt(1);
                    int currentNum = Integer.parseInt(tvNum.getText().toString());
                    int nowNum = currentNum - 1;
                    if (nowNum <= 0) {
                        nowNum = 0;
                    }
                    tvNum.setText(String.valueOf(nowNum));
                    getTotal(pric.price, false);
                    map_save.put(pric.id, nowNum);
                }
            });
            holder.txtdata4_goodssale.setTag(pri);
            holder.txtdata4_goodssale.setOnClickListener(null);
            holder.txtdata4_goodssale.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final View myV = v;
                    LinearLayout lay0 = (LinearLayout) (myV.getParent());
                    LinearLayout lay = (LinearLayout) (lay0.getParent());
                    LinearLayout lay1 = (LinearLayout) (lay.getChildAt(4));
                    TextView tv = (TextView) (lay1.getChildAt(1));
                    int num = Integer.parseInt(tv.getText().toString());
                    priceObj pric = (priceObj) myV.getTag();
                    double tnum = Double.parseDouble(pric.price) * num;
                    getTotal(String.valueOf(tnum), false);
                    int len = datas.size();
                    for (int i = len - 1; i > -1; i--) {
                        Map<String, String> data = datas.get(i);
                        String id = data.get("id");
                        if (id.equals(pric.id)) {
                            datas.remove(i);
                            break;
                        }
                    }
                    map_save.remove(pric.id);
                    MyAdapter adapter = new MyAdapter(datas, GoodsSaleActivity.this);
                    listview_goodssale.setAdapter(adapter);
                }
            });
            return convertView;
        }

        public class myholder {
            public TextView txtdata1_goodssale;
            public TextView txtdata2_goodssale;
            public TextView txtdata3_goodssale;
            public TextView txtplus_goodssale;
            public TextView txtadd_goodssale;
            public TextView txtdata4_goodssale;
        }
    }

    /**
     * One catalogue product's values as strings, with code holding the barcode. Every field
     * defaults to an empty string.
     */
    class priceObj {
        public String id = "";
        public String price = "";
        public String name = "";
        public String code = "";
    }
}
