/*
 * Lets a user pick hourly slots on venue sites for one of the next seven days, check them against
 * a member balance and book them. Picking a day tab or a site type reloads the grid in three
 * chained requests: initInfoChangdi builds one row per hour with a "price,id" value per site,
 * initInfoChangdiZhanyong marks booked cells by setting their id to -1, and initViews hands the
 * rows to ScrollAdapter. Tapping a free cell toggles it in three parallel lists (site ids, times,
 * prices), which gettotal sums and save submits. Typing an 11-character phone looks up the
 * member's balance and discount. The code button sends an SMS only when the balance covers the
 * total, and the add button books after a confirm dialog; every server call is a HttpCookieHelper
 * post answered through a listener on its GetResEvent.
 */
package com.melvino.gmf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melvino.gmf.MyEvent.CusEvent;
import com.melvino.gmf.MyEvent.CusEventListener;
import com.melvino.gmf.MyEvent.EventSourceObject;
import com.melvino.gmf.MyUI.CHScrollViewZuling;
import com.melvino.gmf.MyUI.MyDialog;
import com.melvino.gmf.common.CrashHandler;
import com.melvino.gmf.common.DateHelper;
import com.melvino.gmf.common.Validate;
import com.melvino.gmf.common.comm;
import com.melvino.gmf.entity.CItem;
import com.melvino.gmf.http.HttpCookieHelper;
import com.melvino.gmf.http.PhoneConformEngine;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below are shared by the click handlers, the network listeners and ScrollAdapter; the
 * selection lists and the row maps in datas are the state they all read and change.
 */
public class ZulingActivity extends Activity {
    Button zuling_btnTotal;
    EditText zuling_etxtmember;
    EditText zuling_etxtvalidatetxt;
    TextView zuling_etxtzhekou;
    TextView zuling_etxtMoney;
    TextView zuling_validatetxt;
    Spinner mSpinner;
    LinearLayout LinearLayoutTitle_zuling;
    /**
     * Rows are built for each whole hour from startTime to endTime inclusive, so 8 and 22 give 15
     * rows labelled 8:00 to 22:00.
     */
    int startTime = 8;
    int endTime = 22;
    /**
     * Width in dp of a date tab and of a header cell; a grid cell is itemWidth - 1 dp wide and is
     * followed by a 1 dp divider, so cell plus divider matches one header column.
     */
    int itemWidth = 70;
    /**
     * Filled by setUserId after a member lookup, cleared on every phone edit and sent as uid by
     * save, so it is empty until a lookup for the current phone has answered.
     */
    String currentUserId = "";
    /**
     * Day whose grid is shown: set to today by initDateChange and to the tapped day by a date tab,
     * in slash form; initInfoChangdiZhanyong later rewrites it with dashes.
     */
    String selectDate = "";
    PhoneConformEngine phoneConformEngine;
    /**
     * Holds the seven date tabs first, because initDateChange adds them before any header exists,
     * and then the header cells from getTitleLay; index 7 is where initInfoChangdi cuts when it
     * rebuilds the header.
     */
    List<TextView> txtList;
    /**
     * cdidList, timeList and danjiaList are parallel: index k in each holds the site id, the "date
     * H:00:00" time and the price of one selected cell. Every add, remove and clear touches all
     * three, and gettotal, save and getView rely on that.
     */
    List<String> cdidList;//场地数组
    List<String> timeList;//时间数组
    /**
     * getView reads titleList.get(i) for each column i of a row, so it needs at least as many
     * entries as a row map has keys.
     */
    List<String> titleList;//标题数组
    List<Double> danjiaList;//单价数组
    /**
     * One map per hour row: "title" maps to the hour label such as "9:00" and each siteNumber maps
     * to "price,id", where filterDatas turns the id into -1 for booked slots.
     */
    List<Map<String, Object>> datas;//场地使用信息数组
    List<Map<String, Object>> datasChangdi;//场地类型数组
    private ListView mListView;
    /**
     * onScrollChanged leaves the strip held here alone and moves all the others.
     */
    public HorizontalScrollView mTouchView; //当前触摸的HorizontalScrollView
    /**
     * Horizontal strips kept in step: initViews resets this to the header strip alone, and getView
     * appends one strip for each newly inflated row through addHViews.
     */
    protected List<CHScrollViewZuling> mHScrollViews = new ArrayList<CHScrollViewZuling>();
    List<String> listCdid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The type request's answer fills the spinner and the spinner's selection listener then
        // requests the sites, whose answer requests the occupancy, so the first grid appears only
        // after three chained answers. The listener is attached before the type request so that
        // first selection reaches it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zuling);
        CrashHandler.getInstance().init(this);
        listCdid = new ArrayList<String>();
        txtList = new ArrayList<TextView>();
        cdidList = new ArrayList<String>();
        timeList = new ArrayList<String>();
        titleList = new ArrayList<String>();
        danjiaList = new ArrayList<Double>();
        zuling_btnTotal = (Button) this.findViewById(R.id.zuling_btnTotal);
        //初始化下拉的场地类型列表
        mSpinner = (Spinner) this.findViewById(R.id.spinner_zuling);
        mSpinner
                .setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> Spinner, View view,
                                               int pos, long arg3) {
                        // Any selection, including the one Android reports when the adapter is
                        // first set, reloads the grid for that type id; the first item carries -1.
                        String type = ((CItem) mSpinner.getSelectedItem()).GetID();
                        initInfoChangdi(type);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {

                    }
                });
        //初始化日期列表
        initDateChange();
        //请求场地类型数据
        initChangditypeInfo();
        //显示表格标题
        LinearLayoutTitle_zuling = (LinearLayout) this.findViewById(R.id.LinearLayoutTitle_zuling);
        zuling_etxtmember = (EditText) this.findViewById(R.id.zuling_etxtmember);
        // 文本输入监听
        zuling_etxtmember.addTextChangedListener(new EditChangedListener());
        zuling_etxtMoney = (TextView) this.findViewById(R.id.zuling_etxtMoney);
        zuling_etxtvalidatetxt = (EditText) this.findViewById(R.id.zuling_etxtvalidatetxt);
        zuling_validatetxt = (TextView) this.findViewById(R.id.zuling_validate);
        zuling_etxtzhekou = (TextView) this.findViewById(R.id.zuling_etxtzhekou);
        // The engine receives the code label; SetMsg starts it after requesting an SMS and the
        // code field's watcher stops it once six characters are typed.
        phoneConformEngine = new PhoneConformEngine(zuling_validatetxt);
        //场地数据列表
        mListView = (ListView) this.findViewById(R.id.listview_zuling);
        //初始化
        initUi();
        //头部菜单初始化
        initTopbar();
    }

    /**
     * Sets the title and icon and wires two areas: the back area finishes the activity and the
     * menu area opens the type spinner's dropdown through performClick.
     */
    void initTopbar() {
        TextView titleTxt = (TextView) this.findViewById(R.id.TextViewTitle_topbar0);
        titleTxt.setText("场地租赁");
        ImageView imgSave = (ImageView) this.findViewById(R.id.ImageViewSave_topbar0);
        imgSave.setImageResource(R.mipmap.leixing);

        //左上角的返回按钮点击
        LinearLayout LinearLayoutback_topbar = (LinearLayout) this.findViewById(R.id.LinearLayoutback_topbar);
        LinearLayoutback_topbar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ZulingActivity.this.finish();
            }

        });

        LinearLayout LinearLayout_menuAdd = (LinearLayout) this.findViewById(R.id.LinearLayout_menuAdd);
        LinearLayout_menuAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSpinner.performClick();
            }
        });
    }

    /**
     * Requests an SMS code for the typed phone, sending msgType 2 and the amount as text (a total
     * of 96.0 goes as "96.0"). It starts phoneConformEngine right away, without waiting for the
     * answer. An answer with code 0 or less shows the server's msg; an answer without a readable
     * code is dropped by the catch.
     */
    void SetMsg(double money) {
        HashMap<String, String> mMap = new HashMap<String, String>();
        mMap.put("msgType", "2");
        mMap.put("phoneNumber", zuling_etxtmember.getText().toString());
        mMap.put("m", String.valueOf(money));
        String url = MyApp.getInstance().getMainUrl() + "/sms/send";
        HttpCookieHelper http = new HttpCookieHelper();
        http.HttpPost_jsonobj(url, mMap);
        http.GetResEvent.addCusListener(new CusEventListener() {
            @Override
            public void fireCusEvent(CusEvent e) {
                EventSourceObject eObject = (EventSourceObject) e.getSource();
                JSONObject jsonObject = eObject.getJsonObject();
                try {
                    if (Integer.parseInt(jsonObject.get("code").toString())<=0) {
                        Toast.makeText(ZulingActivity.this, jsonObject.get("msg").toString(), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e1) {
                    return;
                }

            }
        });
        phoneConformEngine.start();
    }

    //初始化日期列表
    void initDateChange() {
        LinearLayout HorizontalScrollView_zuling = (LinearLayout) this.findViewById(R.id.HorizontalScrollView_zuling);
        for (int i = 0; i < 7; i++) {
            String strdate = DateHelper.getNowDayAdddays(i);

            HorizontalScrollView_zuling.addView(getDateItemLay(strdate));
        }
        String year = DateHelper.GetCurrentYear();
        // The year here comes from GetCurrentYear, while a tab click takes it from
        // getNowDayPreMonth for that tab's index.
        selectDate = year + "/" + DateHelper.getNowDayAdddays(0).replace("月", "/").replace("日", "");
    }

    //表格头部标题
    LinearLayout getTitleLay(String title) {
        LinearLayout Lay1 = new LinearLayout(this);
        Lay1.setOrientation(LinearLayout.VERTICAL);
        Lay1.setGravity(Gravity.CENTER);
        Lay1.setBackground(getResources().getDrawable(R.drawable.table_frame_gray));
        LinearLayout.LayoutParams Lay1_layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        Lay1_layoutParams.weight = 1F;
        Lay1.setLayoutParams(Lay1_layoutParams);
        TextView tv1 = new TextView(this);
        LinearLayout.LayoutParams tv1_layoutParams = new LinearLayout.LayoutParams(comm.dipTopx(this, itemWidth), LinearLayout.LayoutParams.FILL_PARENT);
        tv1.setText(title);
        tv1.setGravity(Gravity.CENTER);
        int getcolor = getResources().getColor(R.color.contentTxt);
        tv1.setTextColor(getcolor);
        tv1.setLayoutParams(tv1_layoutParams);
        Lay1.addView(tv1);
        txtList.add(tv1);
        return Lay1;
    }

    //日期列表子项
    LinearLayout getDateItemLay(String title) {
        LinearLayout Lay1 = new LinearLayout(this);
        Lay1.setOrientation(LinearLayout.VERTICAL);
        Lay1.setGravity(Gravity.CENTER);
        Lay1.setBackground(getResources().getDrawable(R.drawable.table_frame_gray));
        LinearLayout.LayoutParams Lay1_layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        Lay1_layoutParams.weight = 1F;
        Lay1.setLayoutParams(Lay1_layoutParams);
        TextView tv1 = new TextView(this);
        LinearLayout.LayoutParams tv1_layoutParams = new LinearLayout.LayoutParams(comm.dipTopx(this, itemWidth), LinearLayout.LayoutParams.FILL_PARENT);
        tv1.setText(title);
        tv1.setGravity(Gravity.CENTER);
        int getcolor = getResources().getColor(R.color.contentTxt);
        tv1.setTextColor(getcolor);
        tv1.setLayoutParams(tv1_layoutParams);
        Lay1.addView(tv1);
        txtList.add(tv1);
        // No header cell exists yet when tabs are built, so a size of 1 means this is the first
        // tab, today's.
        if (txtList.size() == 1) {
            tv1.setTextColor(getResources().getColor(R.color.menu));
        }
        tv1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView tv = (TextView) v;
                int len = txtList.size();
                for (int i = 0; i < len; i++) {
                    TextView tv2 = txtList.get(i);
                    // Tabs are matched by their text rather than by identity, and the reload runs
                    // inside the loop for the matching entry.
                    if (tv2.getText().toString().equals(tv.getText().toString())) {
                        tv2.setTextColor(getResources().getColor(R.color.menu));
                        // Tab i is today plus i days, so a January tab in late December takes the
                        // next year.
                        String year = DateHelper.getNowDayPreMonth(txtList.indexOf(tv)).substring(0, 4);
                        selectDate = year + "/" + tv.getText().toString().replace("月", "/").replace("日", "");
                        // Until the types answer the spinner has no item; -1 is its first, all types.
                        String type = mSpinner.getSelectedItem() == null ? "-1" : ((CItem) mSpinner.getSelectedItem()).GetID();
                        initInfoChangdi(type);
                    } else {
                        tv2.setTextColor(getResources().getColor(R.color.contentTxt));
                    }
                }
            }
        });
        return Lay1;
    }

    //--------场地类型信息begin---------
    //请求场地类型数据
    void initChangditypeInfo() {
        String url = MyApp.getInstance().getMainUrl() + "/cdlx/query";
        HttpCookieHelper http = new HttpCookieHelper();
        http.HttpPost_jsonobj(url);
        http.GetResEvent.addCusListener(new CusEventListener() {
            @Override
            public void fireCusEvent(CusEvent e) throws JSONException {
                EventSourceObject eObject = (EventSourceObject) e.getSource();
                datasChangdi = new ArrayList<Map<String, Object>>();
                if (eObject.getString().indexOf(
                        HttpCookieHelper.errorTip) > -1) {
                    Toast.makeText(ZulingActivity.this,
                            MyApp.getInstance().getNeterrorTip(),
                            Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject jObj = eObject.getJsonObject();
                    String strOk = jObj.getString("msg");
                    // This handler tests msg for "OK", while the others test code > 0.
                    if (strOk.equals("OK")) {
                    JSONArray data = jObj.getJSONArray("data");
                    int len = data.length();
                    List<CItem> lst = new ArrayList<CItem>();
                    CItem item0 = new CItem("-1", "全部场地");
                    lst.add(item0);
                    for (int i = 0; i < len; i++) {
                        JSONObject dobj = data.getJSONObject(i);
                        String name = dobj.getString("changDiLeiXing");
                        String typeid = dobj.getString("id");

                        Map<String, Object> dataMap = new HashMap<String, Object>();
                        dataMap.put("id", typeid);
                        dataMap.put("changDiLeiXing", name);
                        datasChangdi.add(dataMap);

                        CItem item = new CItem(typeid, name);
                        lst.add(item);
                    }
                    ArrayAdapter<CItem> adapter = new ArrayAdapter<CItem>(
                            ZulingActivity.this,
                            android.R.layout.simple_spinner_item, lst);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    // Setting the adapter selects item 0, the all-types entry, and Android then
                    // reports that selection to the listener from onCreate, which loads the sites.
                    mSpinner.setAdapter(adapter);
                    } else {
                        Toast.makeText(ZulingActivity.this, strOk, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    //获取指定场地类型信息
    void initInfoChangdi(String leixingId) {
        String url = MyApp.getInstance().getMainUrl() + "/cd/query";
        HashMap<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("leixing", leixingId);
        final HttpCookieHelper http = new HttpCookieHelper();
        http.HttpPost_jsonobj(url, dataMap);
        http.GetResEvent.addCusListener(new CusEventListener() {
            @Override
            public void fireCusEvent(CusEvent e) {
                EventSourceObject eObject = (EventSourceObject) e.getSource();
                datas = new ArrayList<Map<String, Object>>();
                if (eObject.getString().indexOf(
                        HttpCookieHelper.errorTip) > -1) {
                    Toast.makeText(ZulingActivity.this,
                            MyApp.getInstance().getNeterrorTip(),
                            Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject jObj = eObject.getJsonObject();
                    try {
                        String strOk = jObj.getString("msg");
                        int code = Integer.parseInt(jObj.getString("code"));
                        if (code > 0) {
                            JSONArray dataArray = jObj.getJSONArray("data");
                            int len = dataArray.length();
                            // The header and titleList are rebuilt together. Entry 0 is "title"
                            // and entry i names the key of column i. getView reads each cell
                            // through that key, so cells follow the header order rather than
                            // HashMap order. The old header cells leave txtList (the 7 date tabs
                            // stay) and the old rows go with them, so no row reads the new keys
                            // while the occupancy request is pending or has failed.
                            LinearLayoutTitle_zuling.removeAllViews();
                            txtList.subList(7, txtList.size()).clear();
                            mListView.setAdapter(null);
                            titleList.clear();
                            titleList.add("title");
                            for (int i = 0; i < len; i++) {
                                JSONObject dobjtt = dataArray.getJSONObject(i);
                                // A site with an empty siteNumber gets neither a header cell nor a
                                // column. Two sites sharing a siteNumber add two header cells, but
                                // a row map keeps only the later site's value under that key.
                                String siteNumber = comm.getStringByJSONObject(dobjtt, "siteNumber");
                                if (siteNumber.length() > 0) {
                                    LinearLayout titleLay = getTitleLay(siteNumber);
                                    LinearLayoutTitle_zuling.addView(titleLay);
                                    titleList.add(siteNumber);
                                }
                            }
                            //循环指定时间间的数据 并添加到集合中去
                            for (int j = startTime; j < endTime + 1; j++) {
                                Map<String, Object> data = new HashMap<String, Object>();
                                data.put("title", String.valueOf(j) + ":00");//第一列
                                for (int k = 0; k < len; k++) {
                                    JSONObject dobj = dataArray.getJSONObject(k);
                                    String siteNumber = comm.getStringByJSONObject(dobj, "siteNumber");
                                    String id = comm.getStringByJSONObject(dobj, "id");
                                    // e.g. price "50" and id "12" give "50,12"; getView,
                                    // filterDatas and the click handler split this at the comma.
                                    String priceall = comm.getStringByJSONObject(dobj, "price") + "," + id;

                                    if (siteNumber.length() > 0) {
                                        data.put(siteNumber, priceall);
                                    }
                                }
                                datas.add(data);
                            }
                            //请求该场地类型信息场地占用信息
                            initInfoChangdiZhanyong("-1");
                        } else {
                            Toast.makeText(ZulingActivity.this, strOk, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                        return;
                    }
                }
            }
        });
    }

    //获取指定场地类型信息场地占用信息
    void initInfoChangdiZhanyong(String leixingId) {
        String url = MyApp.getInstance().getMainUrl() + "/cd/query2";
        HashMap<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("leixing", leixingId);
        // This rewrites the field itself, so a value like yyyy/3/5 becomes yyyy-3-5. getView and
        // the cell click listener both build their times from this dashed form, so strings from
        // both sides stay equal.
        selectDate = selectDate.replace("/", "-");
        // A date of ten characters or fewer gets " 00:00:00" appended; a longer value is sent as
        // it is.
        dataMap.put("day", selectDate.length() < 11 ? selectDate + " 00:00:00" : selectDate);
        final HttpCookieHelper http = new HttpCookieHelper();
        http.HttpPost_jsonobj(url, dataMap);
        http.GetResEvent.addCusListener(new CusEventListener() {
            @Override
            public void fireCusEvent(CusEvent e) {
                EventSourceObject eObject = (EventSourceObject) e.getSource();
                if (eObject.getString().indexOf(
                        HttpCookieHelper.errorTip) > -1) {
                    Toast.makeText(ZulingActivity.this,
                            MyApp.getInstance().getNeterrorTip(),
                            Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject jObj = eObject.getJsonObject();
                    try {
                        String strOk = jObj.getString("msg");
                        int code = Integer.parseInt(jObj.getString("code"));
                        if (code > 0) {
                            JSONArray dataArray = jObj.getJSONArray("data");
                            int len = dataArray.length();
                            //循环新场地占用信息，排除已经占用掉的场地
                            for (int i = 0; i < len; i++) {
                                JSONObject dobj = dataArray.getJSONObject(i);
                                String cdId = comm.getStringByJSONObject(dobj, "cdId");
                                String hours = comm.getStringByJSONObject(dobj, "hours");
                                //筛选占用的场地
                                filterDatas(cdId, hours);
                            }
                            //初始化场地列表
                            initViews(datas);
                        } else {
                            Toast.makeText(ZulingActivity.this, strOk, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                        return;
                    }
                }
            }
        });
    }
    //--------场地类型信息end---------

    void filterDatas(String id, String hours) {
        int len = datas.size();
        boolean isbreak = false;
        for (int i = 0; i < len; i++) {
            Map<String, Object> map = datas.get(i);
            String h = map.get("title").toString();
            h = h.replace(":00", "");
            Iterator iter = map.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next().toString();
                if (key.equals("title")) {
                    continue;
                }
                // Every cell is built as "price,id", so index 1 exists unless the id is empty.
                // Ids are compared as strings.
                String priceall = map.get(key).toString();
                String price = priceall.split(",")[0];
                String oldid = priceall.split(",")[1];
                if (h.equals(hours) && oldid.equals(id)) {
                    map.put(key, price + ",-1");
                    isbreak = true;
                    break;
                }
            }
            if (isbreak) {
                return;
            }
        }
    }

    //初始化
    void initViews(List<Map<String, Object>> datamaps) {
        CHScrollViewZuling headerScroll = (CHScrollViewZuling) this.findViewById(R.id.item_scroll_titlezuling);
        // The header strip joins the synced list, so the header scrolls together with the rows;
        // the old rows' strips leave it.
        mHScrollViews.clear();
        mHScrollViews.add(headerScroll);
        // len counts the keys of the first row: "title" plus one per distinct siteNumber, so three
        // sites give 4, and keys2 becomes "title" followed by the three keys in HashMap order.
        int len = datamaps.get(0).size();
        List<String> keys = new ArrayList<String>();
        Iterator iter = datamaps.get(0).keySet().iterator();
        while (iter.hasNext()) {
            Object key = iter.next();
            if (!key.toString().equals("title")) {
                keys.add(key.toString());
            }
        }
        String[] keys2 = new String[len];
        keys2[0] = "title";
        for (int k = 1; k < len; k++) {
            keys2[k] = keys.get(k - 1);
        }
        int[] ints = new int[len];
        ints[0] = R.id.item_title_zulingitem;
        // 生成适配器的Item和动态数组对应的元素
        ScrollAdapter adapter = new ScrollAdapter(this,
                datamaps, R.layout.activity_zulingitem,
                keys2,
                ints);
        mListView.setAdapter(adapter);
    }

    //计算应付费用
    double gettotal() {
        int len = danjiaList.size();
        double total0 = 0;
        for (int i = 0; i < len; i++) {
            total0 = total0 + danjiaList.get(i);
        }
        String zekou = zuling_etxtzhekou.getText().toString().replace("折", "");
        double total = 0;
        // An empty discount, as after clearInput or before any member lookup, charges the full
        // sum.
        if (zekou.length() < 1) {
            total = total0;
        } else {
            total = total0 * Double.parseDouble(zekou) / 10;
        }
        return total;
    }

    //初始化
    void initUi() {
        zuling_btnTotal.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three checks run in order: empty after trimming, untrimmed length other than 11,
                // then not numeric per Validate.isNumeric; only a phone passing all three gets the
                // total shown.
                if (zuling_etxtmember.getText().toString().trim().length() < 1) {
                    Toast.makeText(ZulingActivity.this, "请输入手机号！", Toast.LENGTH_SHORT).show();
                    zuling_etxtmember.setFocusable(true);
                } else if (zuling_etxtmember.getText().toString().length() != 11) {
                    Toast.makeText(ZulingActivity.this, "手机号格式不正确！", Toast.LENGTH_SHORT).show();
                    zuling_etxtmember.setFocusable(true);
                } else if (!Validate.isNumeric(zuling_etxtmember.getText().toString())) {
                    Toast.makeText(ZulingActivity.this, "手机号格式不正确！", Toast.LENGTH_SHORT).show();
                    zuling_etxtmember.setFocusable(true);
                } else {
                    String total = String.valueOf(gettotal());
                    zuling_btnTotal.setText("总费用：" + total);
                }
            }
        });

        Button zuling_btnAdd = (Button) this.findViewById(R.id.zuling_btnAdd);
        zuling_btnAdd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same phone checks as the total button, plus a non-empty code; only then does the
                // confirm dialog open.
                if (zuling_etxtmember.getText().toString().trim().length() < 1) {
                    Toast.makeText(ZulingActivity.this, "请输入手机号！", Toast.LENGTH_SHORT).show();
                    zuling_etxtmember.setFocusable(true);
                } else if (zuling_etxtmember.getText().toString().length() != 11) {
                    Toast.makeText(ZulingActivity.this, "手机号格式不正确！", Toast.LENGTH_SHORT).show();
                    zuling_etxtmember.setFocusable(true);
                } else if (!Validate.isNumeric(zuling_etxtmember.getText().toString())) {
                    Toast.makeText(ZulingActivity.this, "手机号格式不正确！", Toast.LENGTH_SHORT).show();
                    zuling_etxtmember.setFocusable(true);
                } else if (zuling_etxtvalidatetxt.getText().toString().trim().length() < 1) {
                    Toast.makeText(ZulingActivity.this, "请输入验证码！", Toast.LENGTH_SHORT).show();
                    zuling_etxtvalidatetxt.setFocusable(true);
                } else {
                    // The count is the number of selected cells, so two hours on one site count as
                    // two.
                    String title = "总共" + String.valueOf(cdidList.size()) + "个场地，总计" + gettotal() + "元，是否预定";
                    MyDialog myDialog = new MyDialog(ZulingActivity.this, title, "预定", "不预定");
                    myDialog.setOnClickBtn(new MyDialog.IClick() {
                        @Override
                        public void OnClickBtn(Boolean isOK) {
                            // Boolean.TRUE.equals treats a null answer like a refusal, so only an
                            // explicit yes calls save.
                            if (Boolean.TRUE.equals(isOK)) {
                                save();
                            }
                        }
                    });
                }
            }
        });

        zuling_validatetxt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only while the label reads "重新发送" or "验证"; any other label text gets a wait
                // toast.
                if (zuling_validatetxt.getText().equals("重新发送") || zuling_validatetxt.getText().equals("验证")) {
                    if (zuling_etxtmember.getText().toString().trim().length() < 1) {
                        Toast.makeText(ZulingActivity.this, "请输入手机号！", Toast.LENGTH_SHORT).show();
                        zuling_etxtmember.setFocusable(true);
                    } else {
                        // The pattern accepts exactly eleven ASCII digits from start to end, so
                        // find() succeeds only when the whole field matches.
                        String reg = "^[0-9]{11,11}$";
                        Pattern pattern = Pattern.compile(reg);
                        Matcher match = pattern.matcher(zuling_etxtmember.getText());
                        if (!match.find()) {
                            Toast.makeText(ZulingActivity.this, "手机号格式不正确！", Toast.LENGTH_SHORT).show();
                            zuling_etxtmember.setFocusable(true);
                        } else {
                            getMemberInfo();
                            // getMemberInfo is fired to refresh the balance, but the comparison
                            // below uses the values already on screen, including the discount
                            // inside gettotal.
                            double total = gettotal();
                            // getMemberInfo answers asynchronously, so this check uses the balance
                            // already on screen from an earlier lookup of this phone. Editing the
                            // phone empties it until that phone's member lookup answers.
                            if (zuling_etxtMoney.getText().length() < 1) {
                                Toast.makeText(ZulingActivity.this, "未查到会员余额！", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            Double yuE = Double.parseDouble(zuling_etxtMoney.getText().toString());
                            if (total > yuE) {
                                // The shortfall is rounded up: a total of 120.5 against a
                                // balance of 100 gives "21.0".
                                String shortfall = String.valueOf(Math.ceil(total - yuE));
                                // A shortfall offers a recharge; declining does nothing more, and
                                // no SMS is sent.
                                MyDialog myDialog = new MyDialog(ZulingActivity.this, "余额不足！请至少充值" + shortfall + "元,是否充值", "充值", "不充值");
                                //设置回调函数
                                myDialog.setOnClickBtn(new MyDialog.IClick() {
                                    @Override
                                    public void OnClickBtn(Boolean isOK) {
                                        if (isOK) {
                                            //to充值    按钮
                                            ArrayList<String> stringList = new ArrayList<String>();
                                            stringList.add(zuling_etxtmember.getText().toString());
                                            Intent intent = new Intent();
                                            intent.setClass(ZulingActivity.this,
                                                    LeaguerActivity.class);
                                            intent.putStringArrayListExtra("tel", stringList);
                                            // Request code 5642 is the one onActivityResult reacts
                                            // to, so returning from the recharge screen refreshes
                                            // the balance and discount.
                                            startActivityForResult(intent, 5642);
                                        }
                                    }
                                });
                            } else {
                                // The SMS request carries the same total that was just checked
                                // against the balance.
                                SetMsg(total);
                            }
                        }
                    }
                } else {
                    Toast.makeText(ZulingActivity.this, "请稍后再发送", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Reaching six trimmed characters stops the engine; the code's content is not checked
        // here.
        zuling_etxtvalidatetxt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String mystr = zuling_etxtvalidatetxt.getText().toString();
                if (mystr.trim().length() == 6) {
                    phoneConformEngine.stop();
                }
            }
        });
    }

    //list集合的字符串项转换为以逗号分隔的字符串
    String getStrsBylist(List<String> list) {
        String str = "";
        int len = list.size();
        for (int i = 0; i < len; i++) {
            if (i != len - 1) {
                str = str + list.get(i) + ",";
            } else {
                str = str + list.get(i);
            }
        }
        return str;
    }

    //提交预定信息
    void save() {
        String url = MyApp.getInstance().getMainUrl() + "/cd/zl?";
        HttpCookieHelper http = new HttpCookieHelper();
        HashMap<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("uid", currentUserId);
        dataMap.put("cdids",getStrsBylist(cdidList));
        for (int i = 0; i < timeList.size(); i++) {
            // Each selected time becomes its own times parameter, in the same order as cdids, so
            // time k and site k still come from one cell; two selections give
            // "/cd/zl?times=…&times=…&". URLEncoder.encode turns the space into "+" and each colon
            // into %3A.
            url = url + "times="+URLEncoder.encode(timeList.get(i)) + "&";
        }

        dataMap.put("code", zuling_etxtvalidatetxt.getText().toString());
        http.HttpPost_jsonobj(url, dataMap);
        http.GetResEvent.addCusListener(new CusEventListener() {
            @Override
            public void fireCusEvent(CusEvent e) throws JSONException {
                EventSourceObject eObject = (EventSourceObject) e.getSource();
                if (eObject.getString().indexOf(HttpCookieHelper.errorTip) > -1) {
                    Toast.makeText(ZulingActivity.this, MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject jObj = eObject.getJsonObject();
                    String strOk = jObj.getString("msg");
                    int code = Integer.parseInt(jObj.getString("code"));
                    if (code > 0) {
                        Toast.makeText(ZulingActivity.this, "预定成功！", Toast.LENGTH_SHORT).show();
                        // The lists are cleared before the reload so the new grid shows no
                        // highlight left from the booking.
                        cdidList.clear();
                        timeList.clear();
                        danjiaList.clear();
                        String type = mSpinner.getSelectedItem() == null ? "-1" : ((CItem) mSpinner.getSelectedItem()).GetID();
                        initInfoChangdi(type);
                        clearInput();
                    } else {
                        Toast.makeText(ZulingActivity.this, strOk, Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });
    }

    /**
     * Empties the phone, balance, code, discount and total label. Emptying the phone fires
     * EditChangedListener, which starts no lookup because the length is 0, and an empty discount
     * makes gettotal charge full price.
     */
    void clearInput() {
        zuling_etxtmember.setText("");
        zuling_etxtMoney.setText("");
        zuling_etxtvalidatetxt.setText("");
        zuling_etxtzhekou.setText("");
        zuling_btnTotal.setText("");
    }

    /**
     * Registers a row's strip for syncing. The new strip copies the horizontal offset of the last
     * registered one, header or earlier row; the scroll is posted to the list so it runs after the
     * new row is laid out, and an offset of 0 needs no scroll.
     */
    public void addHViews(final CHScrollViewZuling hScrollView) {
        if (!mHScrollViews.isEmpty()) {
            int size = mHScrollViews.size();
            CHScrollViewZuling scrollView = mHScrollViews.get(size - 1);
            final int scrollX = scrollView.getScrollX();
            if (scrollX != 0) {
                mListView.post(new Runnable() {
                    @Override
                    public void run() {
                        hScrollView.scrollTo(scrollX, 0);
                    }
                });
            }
        }
        mHScrollViews.add(hScrollView);
    }

    /**
     * Moves every registered strip to offset (l, t) with smoothScrollTo, so the header and all
     * visible rows show the same columns.
     */
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        for (CHScrollViewZuling scrollView : mHScrollViews) {
            // 跳过当前触摸的视图，防止重绘循环
            if (mTouchView != scrollView)
                scrollView.smoothScrollTo(l, t);
        }
    }

    /**
     * Draws the hour rows of the grid. It keeps its own references to the rows, layout and keys
     * because getView builds and binds each row itself instead of using SimpleAdapter's binding.
     */
    class ScrollAdapter extends SimpleAdapter {
        private Context context;
        private List<? extends Map<String, ?>> datas;
        private int res;
        private String[] from;
        private int[] to;

        public ScrollAdapter(Context context, List<? extends Map<String, ?>> data,
                             int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.context = context;
            this.datas = data;
            this.res = resource;
            this.from = from;
            this.to = to;
        }

        /**
         * A new row is inflated, its strip registered, and one view per column stored in an array
         * in the row's tag: column 0 is the hour label from the layout and each other column a new
         * clickable cell followed by a divider. Every call, new or recycled, then rebinds the
         * cells from the row map at position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = LayoutInflater.from(context).inflate(res, null);
                //给每个item行拖动块添加hScrollView
                addHViews((CHScrollViewZuling) v.findViewById(R.id.item_scroll_zulingitem));
                // Every row in one adapter has the same keys, so each inflated row gets the same
                // number of cells.
                int dataLen = datas.get(0).size();//datas.get(0)表示获取第一行的字符串信息集合
                View[] views = new View[dataLen];//存储每一行各列的view
                for (int i = 0; i < dataLen; i++) {
                    View tv;
                    if (i == 0) {//第一列为不滑动textview列
                        tv = v.findViewById(to[i]);
                    } else {
                        //其余列为动态生成的可点击价格单元格
                        tv = getTxt(context);
                        final LinearLayout lay_zulingItem = (LinearLayout) v.findViewById(R.id.lay_zulingItem);
                        lay_zulingItem.addView(tv);
                        lay_zulingItem.addView(getVerLine());
                        //设置点击事件
                        tv.setOnClickListener(clickListener);
                    }
                    views[i] = tv;
                }
                // A recycled row is found through this tag array, so it keeps its cells and
                // listeners and is only rebound below.
                v.setTag(views);
            }

            View[] holders = (View[]) v.getTag();
            //datas.get(position)从Map集合中取表示第几行项目数如0，1，2等
            int len = holders.length;
            for (int i = 0; i < len; i++) {
                TextView tv = (TextView) holders[i];
                String priceall = datas.get(position).get(titleList.get(i)).toString();
                if (i != 0) {
                    //非第一列为价格和场地id
                    String price = priceall.split(",")[0];
                    String id = priceall.split(",")[1];
                    tv.setTag(id);
                    // An id of -1 marks a booked slot: the cell shows no text, and clickListener
                    // ignores cells with empty text, so the slot cannot be selected.
                    if (id.equals("-1")) {
                        tv.setBackgroundColor(getResources().getColor(R.color.contentBack));
                        tv.setText("");
                    } else {
                        tv.setText(price);
                    }
                    // Child 0 of the row is the hour label, already set for this row at i = 0, so
                    // "9:00" gives dtime as selectDate + " 9:00:00", the same form clickListener
                    // stores in timeList.
                    String strtime = ((TextView) ((LinearLayout) v).getChildAt(0)).getText().toString();
                    String dtime = selectDate + " " + strtime + ":00";
                    int myLen = cdidList.size();
                    boolean isClk = false;
                    for (int k = 0; k < myLen; k++) {
                        // A cell is drawn as selected only if one index k holds both its id and
                        // this exact time, so the same site at another hour or on another day
                        // stays unmarked.
                        if (cdidList.get(k).equals(id) && timeList.get(k).equals(dtime)) {
                            isClk = true;
                            break;
                        }
                    }
                    //改变背景色
                    if (isClk) {
                        tv.setBackgroundColor(getResources().getColor(R.color.menu));
                    } else {
                        tv.setBackgroundColor(getResources().getColor(R.color.contentBack));
                    }
                } else {
                    tv.setText(priceall);
                }
            }
            return v;
        }

        /**
         * Toggles one free cell. The cell's id comes from its tag, the hour from the visible row
         * holding it and the price from its text; a cell already in the lists is removed,
         * otherwise it is added, and the total label is refreshed either way.
         */
        protected View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView tv = (TextView) v;
                if (tv.getText().toString().equals("")) {
                    return;
                }
                // The parent is the cell container inside the row's scroll strip; the loop finds
                // which visible row holds that container.
                View view = (View) v.getParent();
                String strtime = "";
                String strdtime2 = "";
                int count = mListView.getChildCount();
                for (int i = 0; i < count; i++) {
                    View view2 = mListView.getChildAt(i);
                    // This relies on each row having its hour label as child 0 and its scroll
                    // strip as child 2, with the cell container as the strip's first child.
                    View view3 = ((CHScrollViewZuling) ((LinearLayout) view2).getChildAt(2)).getChildAt(0);
                    TextView tv2 = (TextView) ((LinearLayout) view2).getChildAt(0);
                    strdtime2 = tv2.getText().toString();
                    if (view.equals(view3)) {
                        strtime = strdtime2;
                        break;
                    }
                }
                String id = tv.getTag().toString();
                String dtime = selectDate + " " + strtime + ":00";
                // The text is the server's price string, already checked to be non-empty above.
                double price = Double.parseDouble(tv.getText().toString());
                /* 如果已经有点过了的，再点击就移除*/
                int myLen = cdidList.size();
                boolean isClk = false;
                for (int k = 0; k < myLen; k++) {
                    if (cdidList.get(k).equals(id) && timeList.get(k).equals(dtime)) {
                        isClk = true;
                        tv.setBackgroundColor(getResources().getColor(R.color.contentBack));
                        // Index k is removed from all three lists together to keep them parallel.
                        cdidList.remove(k);
                        timeList.remove(k);
                        danjiaList.remove(k);
                        break;
                    }
                }
                //若无则添加到数组中
                if (!isClk) {
                    tv.setBackgroundColor(getResources().getColor(R.color.menu));
                    danjiaList.add(price);
                    cdidList.add(id);
                    timeList.add(dtime);
                }

                // The label is recomputed after every toggle, using whatever discount is currently
                // shown.
                String total = String.valueOf(gettotal());
                zuling_btnTotal.setText("总费用：" + total);
            }
        };

        //动态生成列表分割线
        View getVerLine() {
            View Lay1 = new View(context);
            Lay1.setBackgroundColor(getResources().getColor(R.color.verline));
            LinearLayout.LayoutParams Lay1_layoutParams = new LinearLayout.LayoutParams(comm.dipTopx(context, 1), LinearLayout.LayoutParams.FILL_PARENT);
            Lay1.setLayoutParams(Lay1_layoutParams);
            return Lay1;
        }

        //动态生成列表TextView
        TextView getTxt(Context con) {
            TextView tv1 = new TextView(con);
            LinearLayout.LayoutParams tv1_layoutParams = new LinearLayout.LayoutParams(comm.dipTopx(con, itemWidth - 1), LinearLayout.LayoutParams.FILL_PARENT);
            tv1.setGravity(Gravity.CENTER);
            tv1.setTextColor(Color.BLUE);
            tv1.setLayoutParams(tv1_layoutParams);
            return tv1;
        }
    }

    /*
   * 获取用户信息
   */
    void getMemberInfo() {
        String url = MyApp.getInstance().getMainUrl() + "/vip/queryByPhone";
        HashMap<String, String> mMap = new HashMap<String, String>();
        mMap.put("phoneNumber", zuling_etxtmember.getText().toString());
        HttpCookieHelper http = new HttpCookieHelper();
        http.HttpPost_jsonobj(url, mMap);
        http.GetResEvent.addCusListener(new CusEventListener() {
            @Override
            public void fireCusEvent(CusEvent e) {
                EventSourceObject eObject = (EventSourceObject) e.getSource();
                if (eObject.getString().indexOf(HttpCookieHelper.errorTip) > -1) {
                    Toast.makeText(ZulingActivity.this,
                            MyApp.getInstance().getNeterrorTip(),
                            Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject jObj = eObject.getJsonObject();
                    try {
                        String strOk = jObj.getString("msg");
                        int code = Integer.parseInt(jObj.getString("code"));
                        if (code > 0) {
                            JSONArray data = jObj.getJSONArray("data");
                            // A data array printing as "[null]", a single null element, means no
                            // member has this phone.
                            if (data.toString().equals("[null]")) {
                                String url = MyApp.getInstance().getMainUrl() + "/User/getStaffByPhone";
                                HashMap<String, String> mMap = new HashMap<String, String>();
                                mMap.put("phoneNumber", zuling_etxtmember.getText().toString());
                                HttpCookieHelper http = new HttpCookieHelper();
                                http.HttpPost_jsonobj(url, mMap);
                                http.GetResEvent.addCusListener(new CusEventListener() {
                                    @Override
                                    public void fireCusEvent(CusEvent e) {
                                        EventSourceObject eObject = (EventSourceObject) e.getSource();
                                        if (eObject.getString().indexOf(
                                                HttpCookieHelper.errorTip) > -1) {
                                            Toast.makeText(
                                                    ZulingActivity.this,
                                                    MyApp.getInstance()
                                                            .getNeterrorTip(),
                                                    Toast.LENGTH_SHORT).show();
                                        } else {
                                            JSONObject jObj = eObject.getJsonObject();
                                            try {
                                                // The staff answer's data compared as text: "[null]"
                                                // means the phone is unknown there as well.
                                                if (jObj.getString("data").equals("[null]")) {
                                                    String title = "手机号未注册，是否注册";
                                                    MyDialog myDialog = new MyDialog(ZulingActivity.this, title, "注册", "不注册");
                                                    myDialog.setOnClickBtn(new MyDialog.IClick() {
                                                        @Override
                                                        public void OnClickBtn(Boolean isOK) {
                                                            ArrayList<String> stringList = new ArrayList<String>();
                                                            stringList.add(zuling_etxtmember.getText().toString());
                                                            UUID uuid = UUID.randomUUID();
                                                            // UUID.toString starts with hex digits, so the
                                                            // generated password is six lowercase hex
                                                            // characters.
                                                            String pwd = uuid.toString().substring(0, 6);
                                                            stringList.add(pwd);
                                                            Intent intent = new Intent();
                                                            intent.putStringArrayListExtra("leaguer", stringList);
                                                            intent.setClass(ZulingActivity.this, RegActivity.class);
                                                            // onActivityResult only reacts to 5642, so returning
                                                            // from registration starts no lookup by itself.
                                                            startActivityForResult(intent, 8888);
                                                        }
                                                    });

                                                } else {
                                                    JSONArray data2 = jObj.getJSONArray("data");

                                                    JSONObject dobj = data2.getJSONObject(0);
                                                    String id = dobj.getString("iD");
                                                }

                                            } catch (Exception ex2) {

                                            }

                                        }
                                    }
                                });
                            } else {
                                //获取数据
                                JSONObject myJobj = data.getJSONObject(0);
                                // Missing fields come back as empty text; an empty balance keeps
                                // the code button from checking a balance.
                                String balance = comm.getStringByJSONObject(myJobj, "balance");
                                String zhe = comm.getStringByJSONObject(myJobj, "zhekou");
                                String zhekou = "";
                                if (zhe.length() > 0) {
                                    // The discount arrives as a fraction and is shown in tenths:
                                    // "0.8" becomes "8.0折", which gettotal reads back as 8.0.
                                    zhekou = String.valueOf(Double.parseDouble(zhe) * 10) + "折";
                                    zuling_etxtzhekou.setText(zhekou);
                                } else {
                                    zuling_etxtzhekou.setText("10");
                                }
                                zuling_etxtMoney.setText(balance);
                                // The user id arrives in a separate answer, so save sends an empty
                                // uid if it runs before setUserId's answer.
                                setUserId();
                                //重新计算应收
                                String strTotal = String.valueOf(gettotal());
                                zuling_btnTotal.setText("总费用：" + strTotal);
                            }
                        } else {
                            Toast.makeText(ZulingActivity.this, strOk, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                        return;
                    }

                }
            }
        });
    }

    //    获取userid
    void setUserId() {
        String url = MyApp.getInstance().getMainUrl() + "/User/getStaffByPhone";
        HashMap<String, String> mMap = new HashMap<String, String>();
        mMap.put("phoneNumber", zuling_etxtmember.getText().toString());
        HttpCookieHelper http = new HttpCookieHelper();
        http.HttpPost_jsonobj(url, mMap);
        http.GetResEvent.addCusListener(new CusEventListener() {
            @Override
            public void fireCusEvent(CusEvent e) {
                EventSourceObject eObject = (EventSourceObject) e.getSource();
                if (eObject.getString().indexOf(
                        HttpCookieHelper.errorTip) > -1) {
                    Toast.makeText(ZulingActivity.this,
                            MyApp.getInstance().getNeterrorTip(),
                            Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject jObj = eObject.getJsonObject();
                    try {
                        String strOk = jObj.getString("msg");
                        int code = Integer.parseInt(jObj.getString("code"));
                        if (code > 0) {
                            JSONArray data2 = jObj.getJSONArray("data");
                            JSONObject dobj = data2.getJSONObject(0);
                            currentUserId = dobj.getString("iD");
                        }

                    } catch (Exception ex4) {
                        return;
                    }
                }
            }
        });
    }

    /**
     * Only the recharge request (5642) triggers a new member lookup, picking up the new balance.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 5642) {
            getMemberInfo();
        }
    }

    //输入手机号监听
    class EditChangedListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String telNo = zuling_etxtmember.getText().toString();
            // An edit drops the balance and user id of the phone before it.
            zuling_etxtMoney.setText("");
            currentUserId = "";
            if (telNo.length() == 11) {
                getMemberInfo();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
