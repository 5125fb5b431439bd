/*
 * Dialog for adding or editing a place record. initData looks up the layout's fields through
 * initUI, fills them when editing, and requests the place types from the server to fill the
 * spinner. The type field's text and tag are set together, either by that type lookup or by a
 * spinner pick, and save reads the tag as the type id. The OK button runs checkInput and then
 * save, which posts to the update or add endpoint depending on the dialog title. On a positive
 * code, save notifies iDlgClick and closes the dialog.
 */
package com.melvino.gmf.MyDlg;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melvino.gmf.MyApp;
import com.melvino.gmf.MyEvent.CusEvent;
import com.melvino.gmf.MyEvent.CusEventListener;
import com.melvino.gmf.MyEvent.EventSourceObject;
import com.melvino.gmf.MyUI.MyLay;
import com.melvino.gmf.R;
import com.melvino.gmf.common.comm;
import com.melvino.gmf.entity.CItem;
import com.melvino.gmf.http.HttpCookieHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyDlgPlace extends MyDlg {

    Spinner mSpinner;
    EditText place_txtname,place_txttype,place_etxtguige,place_etxtprice;
    /**
     * Rows from the type query, each holding id and changDiLeiXing; row k matches spinner position
     * k because both lists are built in the same loop.
     */
    List<Map<String, Object>>  datasChangdi;//查询到的数据源
    /**
     * Counts spinner selection callbacks so onItemSelected can skip the first one; it is never
     * reset, so only the first callback of the dialog's life is skipped.
     */
    int typeChangeNum=0;
    Activity activity;
	
    public MyDlgPlace(Activity activity,String title) {
		super(activity,title);
        this.activity=activity;
	}
	
    @Override
    public void initData(String[] strs,String id) {
	    initUI();
        if(strs==null) {
            initInfoCHangdi("");////初始化场地类型选择的下拉框
        }else{//如果是修改
            place_txtname.setTag(id);
            place_txtname.setText(strs[0]);
            place_etxtguige.setText(strs[1]);
            place_etxtprice.setText(strs[2]);
            initInfoCHangdi(strs[3]);////初始化场地类型选择的下拉框
        }
    }

    @Override
    public boolean checkInput() {
	    boolean bo=false;
        //验证数据
        String txt1=place_txtname.getText().toString();
        String txt2=place_txttype.getText().toString();
        String txt3=place_etxtguige.getText().toString();
        String txt4=place_etxtprice.getText().toString();
        if(txt1.length()<1){
            Toast.makeText(activity,"请输入场地名称！", Toast.LENGTH_SHORT).show();
            place_txtname.setFocusable(true);
        }else if(txt2.length()<1) {
            Toast.makeText(activity,"请选择场地类型！", Toast.LENGTH_SHORT).show();
            place_txttype.setFocusable(true);
        }else if(txt3.length()<1) {
            Toast.makeText(activity,"请输入场地规格！", Toast.LENGTH_SHORT).show();
            place_etxtguige.setFocusable(true);
        }else if(txt4.length()<1) {
            Toast.makeText(activity,"请输入价格！", Toast.LENGTH_SHORT).show();
            place_etxtprice.setFocusable(true);
        }else{
            bo=true;
        }
        return bo;
    }

    //初始化控件
    void initUI(){
        place_txtname=(EditText)layout.findViewById(R.id.place_txtname);
        place_txttype=(EditText)layout.findViewById(R.id.place_txttype);
        place_etxtguige=(EditText)layout.findViewById(R.id.place_etxtguige);
        place_etxtprice=(EditText)layout.findViewById(R.id.place_etxtprice);

        Button btnOk=(Button)layout.findViewById(R.id.btnOk_dlg);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkInput()) {
                    TextView tvTitle=(TextView)layout.findViewById(R.id.mydlg_title);
                    // A title containing 编 sends an update of the record whose id is in the name
                    // field's tag; any other title adds a new record.
                    if(tvTitle.getText().toString().indexOf("编")>-1) {
                        save(true);
                    }else{
                        save(false);
                    }
                }
            }
        });

        mSpinner =(Spinner)layout.findViewById(R.id.spinner_placeadd);
        mSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                typeChangeNum++;
                // The first reported selection is ignored, so the type field keeps what
                // initInfoCHangdi set (or stays empty for a new place) and is changed only by
                // later picks.
                if (typeChangeNum != 1) {
                    String typeid = ((CItem) mSpinner.getSelectedItem()).GetID();
                    String name = ((CItem) mSpinner.getSelectedItem()).GetValue();
                    place_txttype.setText(name);
                    place_txttype.setTag(typeid);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        
        MyLay place_txttype_imgPlace=(MyLay)layout.findViewById(R.id.place_txttype_imgPlace);
        place_txttype_imgPlace.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // onTouch runs for every event of a gesture (down, move, up), so the dropdown may
                // be asked to open more than once per touch. Returning true consumes the events.
                // Picking the entry the spinner already holds reports no selection, so an empty
                // field takes that entry as the dropdown opens on it.
                if (place_txttype.getText().length() < 1 && mSpinner.getSelectedItem() != null) {
                    place_txttype.setText(((CItem) mSpinner.getSelectedItem()).GetValue());
                    place_txttype.setTag(((CItem) mSpinner.getSelectedItem()).GetID());
                }
                mSpinner.performClick();//调用选择的点击方法
                return true;
            }
        });
    }
    
    //保存场地
    void save(boolean isEdit){
        String url="";
        // The same form data goes to /cd/update when editing and to /cd/add otherwise; only the
        // edit request carries an id.
        if(isEdit) {
            url= MyApp.getInstance().getMainUrl()+ "/cd/update";
        }else{
            url=MyApp.getInstance().getMainUrl()+"/cd/add";
        }
        HttpCookieHelper http=new HttpCookieHelper();
        HashMap<String,String> dataMap=new HashMap<>();
        if(isEdit){
            // Record id stored in the name field's tag by initData.
            dataMap.put("id",place_txtname.getTag().toString());
        }
        // Type id from the tag set by initInfoCHangdi or by a spinner pick.
        dataMap.put("leiXing",place_txttype.getTag().toString());
        dataMap.put("siteNumber",place_txtname.getText().toString());
        dataMap.put("guiGe",place_etxtguige.getText().toString());
        dataMap.put("price",place_etxtprice.getText().toString());
        http.HttpPost_jsonobj(url,dataMap);
        http.GetResEvent.addCusListener(new CusEventListener() {
            @Override
            public void fireCusEvent(CusEvent e) throws JSONException {
                EventSourceObject eObject = (EventSourceObject)e.getSource();
                // A response string containing errorTip means the request failed, so a generic
                // network message is shown and no JSON is read.
                if(eObject.getString().indexOf(HttpCookieHelper.errorTip)>-1){
                    Toast.makeText(activity, MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
                }else{
                    JSONObject jObj=eObject.getJsonObject();
                    String strOk=jObj.getString("msg");
                    // code arrives as a string and is parsed as an int. A missing msg or code key
                    // throws JSONException out of fireCusEvent, and a non-numeric code throws
                    // NumberFormatException.
                    int code=Integer.parseInt(jObj.getString("code"));
                    // A positive code means saved: the caller is told through iDlgClick with true
                    // and the dialog closes. Otherwise the server's msg is shown and the dialog
                    // stays open for another try.
                    if(code>0){
                        Toast.makeText(activity,"保存成功！", Toast.LENGTH_SHORT).show();
                        iDlgClick.OnClickBtn(true);
                        alertDialog.dismiss();
                    }else{
                        Toast.makeText(activity,strOk, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }
    
    //查询场地类型数据，用于下拉框 添加或者更换场地类型
    void initInfoCHangdi(final String id){
        String url=MyApp.getInstance().getMainUrl()+"/cdlx/query";
        HttpCookieHelper http=new HttpCookieHelper();
        http.HttpPost_jsonobj(url);
        http.GetResEvent.addCusListener(new CusEventListener() {
            @Override
            public void fireCusEvent(CusEvent e) {
                EventSourceObject eObject = (EventSourceObject)e.getSource();
                if(eObject.getString().indexOf(HttpCookieHelper.errorTip)>-1){
                    Toast.makeText(activity, MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
                }else {
                    JSONObject jObj = eObject.getJsonObject();
                    try {
                        String strOk = jObj.getString("msg");
                        int code = Integer.parseInt(jObj.getString("code"));
                        if(code>0){
                            JSONArray dataArray=jObj.getJSONArray("data");
                            int len=dataArray.length();
                            // Rebuilt on every response, so it only ever holds the latest type
                            // list.
                            datasChangdi =new ArrayList<Map<String, Object>>();

                            ArrayList<CItem> lst = new ArrayList<>();
                            for (int i = 0; i < len; i++) {
                                Map<String, Object> dataMap = new HashMap<String, Object>();
                                JSONObject dobj = dataArray.getJSONObject(i);
                                // Inside this loop, id is the row's id and shadows the method
                                // argument; after the loop, id again means the argument passed to
                                // initInfoCHangdi.
                                String changDiLeiXing=comm.getStringByJSONObject(dobj,"changDiLeiXing");
                                String id=comm.getStringByJSONObject(dobj,"id");
                                dataMap.put("id", id);
                                dataMap.put("changDiLeiXing", changDiLeiXing);
                                datasChangdi.add(dataMap);

                                CItem item=new CItem(id,changDiLeiXing);
                                lst.add(item);
                            }
                            //创建数组适配器
                            ArrayAdapter<CItem> adapter = new ArrayAdapter<CItem>(activity,
                                    android.R.layout.simple_spinner_item,lst);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            // Setting the adapter leads the spinner to report an initial
                            // selection, which is the callback that typeChangeNum skips.
                            mSpinner.setAdapter(adapter);

                            //选中对应的场地类型
                            for (int k = 0; k < len; k++) {
                                // Finds the row whose id equals the argument. For example, rows
                                // [{id 3, A}, {id 7, B}] with argument 7 stop at k = 1, so the
                                // field shows B with tag 7 and the spinner sits at position 1.
                                // With the empty argument of a new place, nothing matches unless a
                                // row has an empty id, so the field stays empty until the user
                                // picks.
                                if(id.equals(datasChangdi.get(k).get("id").toString())) {
                                    place_txttype.setText(datasChangdi.get(k).get("changDiLeiXing").toString());
                                    // The type id lives in the field's tag and is what save()
                                    // sends as leiXing. Only the text is checked in checkInput, so
                                    // the tag must be set here or by a spinner pick. The spinner
                                    // moves to this type too, so picking any other reports it.
                                    place_txttype.setTag(id);
                                    mSpinner.setSelection(k);
                                    break;
                                }
                            }
                        }else{
                            // A non-positive code shows the server's msg, and the spinner gets no
                            // adapter from this response.
                            Toast.makeText(activity, strOk, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e1) {

                    }
                }
            }
        });
    }
    
}
