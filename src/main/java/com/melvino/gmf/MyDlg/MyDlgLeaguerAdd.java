/*
 * A dialog for adding or updating a member: the user enters a phone number and picks a membership
 * level, and OK posts both ids to the server. The fields are null until initUI binds them, which
 * initData does first, before it fetches the level list into the spinner. When the phone text
 * reaches 11 characters, getVipInfo looks the number up, copies any level found into the level
 * field and spinner, and then setUserInfo looks up the user and stores the user's id, or offers
 * registration when none exists. The two fields carry shown text for checkInput and ids in their
 * tags for save. Each server call creates its own HttpCookieHelper, registers a listener on it and
 * handles the reply there, with a toast on a network error.
 */
package com.melvino.gmf.MyDlg;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.melvino.gmf.MyApp;
import com.melvino.gmf.MyEvent.CusEvent;
import com.melvino.gmf.MyEvent.CusEventListener;
import com.melvino.gmf.MyEvent.EventSourceObject;
import com.melvino.gmf.MyUI.MyDialog;
import com.melvino.gmf.MyUI.MyLay;
import com.melvino.gmf.R;
import com.melvino.gmf.RegActivity;
import com.melvino.gmf.common.comm;
import com.melvino.gmf.controlHelp.MyEditChangeListener;
import com.melvino.gmf.entity.CItem;
import com.melvino.gmf.http.HttpCookieHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyDlgLeaguerAdd extends MyDlg {
    public MyDlgLeaguerAdd(Activity activity, String title) {
        super(activity, title);
        this.activity = activity;
    }


    /**
     * Counts spinner selection callbacks. The first one is ignored so that the selection the
     * spinner reports on its own after getting its adapter does not overwrite the level text and
     * tag, such as a level given by initData. It is never reset, so only the first callback in the
     * dialog's life is skipped.
     */
    int typeChangeNum = 0;
    @Override
    public void initData(String[] strs,String id) {
        // Must come first: every field used below is assigned in initUI.
        initUI();
        if (strs != null) {
            // The tag, not the text, is the user id that save sends.
            leaguer_txttel.setTag(id);
            leaguer_txttel.setText(strs[0]);
            leaguer_txtmerberclass.setText(strs[3]);
            // Loads the level list into the spinner and sets the level field's tag to the id whose
            // name matches strs[3].
            initInfoVip(strs[3], true);
        }else {
            // With no row, "" only matches a level whose name is empty, so the level field
            // normally gets no tag here and save would send vipLevel 0 until a level is picked.
            initInfoVip("",true);
        }
    }
    @Override
    public boolean checkInput(){
        boolean checkOK=false;
        String tel = leaguer_txttel.getText().toString();
        String memclass = leaguer_txtmerberclass.getText().toString();
        if(tel.length()<1){
            Toast.makeText(activity, "请输入手机号！", Toast.LENGTH_SHORT).show();
            leaguer_txttel.setFocusable(true);
        }else if(memclass.length()<1){
            Toast.makeText(activity, "请选择会员等级！", Toast.LENGTH_SHORT).show();
            leaguer_txtmerberclass.setFocusable(true);
        }else{
            checkOK=true;
        }
        return checkOK;
    }

    Activity activity;
    Spinner mSpinner;
    /**
     * Text is the phone shown. The tag holds the user id.
     */
    EditText leaguer_txttel;
    /**
     * Text is the level name that checkInput tests. The tag holds the level id sent as vipLevel.
     */
    EditText leaguer_txtmerberclass;

    void initUI(){

        mSpinner=(Spinner) layout.findViewById(R.id.spinner_leagueradd);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            // After the first call, copies the chosen CItem's value into the level text and its id
            // into the tag, keeping both in step with the spinner.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
                typeChangeNum++;
                if (typeChangeNum != 1) {
                    String typeid = ((CItem) mSpinner.getSelectedItem()).GetID();
                    String name = ((CItem) mSpinner.getSelectedItem()).GetValue();
                    leaguer_txtmerberclass.setText(name);
                    leaguer_txtmerberclass.setTag(typeid);
                }
            }
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        leaguer_txttel=(EditText) layout.findViewById(R.id.leaguer_txttel);
        MyEditChangeListener myEditChangeListener = new MyEditChangeListener();
        leaguer_txttel.addTextChangedListener(myEditChangeListener);
        myEditChangeListener.setTextChanged(new MyEditChangeListener.ITextChanged() {
            @Override
            public void onTextChanged() {
                //判断手机号展示
                String tel=leaguer_txttel.getText().toString();
                // The lookup runs only when the text is exactly 11 characters at the callback. For
                // example, a 10- or 12-character entry never queries, while deleting back to 11
                // does query again.
                if(tel.length()==11){
                    getVipInfo();
                }
            }
        });

        leaguer_txtmerberclass=(EditText) layout.findViewById(R.id.leaguer_txtmerberclass);

        Button btnOk = (Button) layout.findViewById(R.id.btnOk_dlg);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // save reads the tags, so it relies on earlier lookups having stored the ids.
                if(checkInput()==true){
                    save();
                }

            }
        });


        MyLay exercise_layclass = (MyLay) layout.findViewById(R.id.exercise_layclassadd);
        exercise_layclass.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e1) {
                // Returning true consumes every touch, so the row's own click handling never runs.
                // The dropdown is opened by performClick on ACTION_UP instead.
                switch (e1.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundColor(activity.getResources().getColor(R.color.listviewSelect));

                        break;
                    case MotionEvent.ACTION_UP:
                        v.setBackgroundColor(activity.getResources().getColor(R.color.contentBack));
                        // Picking the level the spinner already holds reports no selection, so an
                        // empty field takes that level as the dropdown opens on it.
                        if (leaguer_txtmerberclass.getText().length() < 1 && mSpinner.getSelectedItem() != null) {
                            leaguer_txtmerberclass.setText(((CItem) mSpinner.getSelectedItem()).GetValue());
                            leaguer_txtmerberclass.setTag(((CItem) mSpinner.getSelectedItem()).GetID());
                        }
                        mSpinner.performClick();
                        break;
                }
                return true;
            }

        });

    }



    /**
     * Sends the phone field's tag as "uid". That tag is set by initData or by setUserInfo, not by
     * typing; a phone with no user found sends "", which the server refuses.
     */
    void save(){
        String url = MyApp.getInstance().getMainUrl() + "/vip/addOrUpdate";
        HttpCookieHelper http=new HttpCookieHelper();
        HashMap<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("uid", (leaguer_txttel.getTag()==null?"":leaguer_txttel.getTag().toString()));
        // "0" goes out when no level id is stored, e.g. a level name from initData that matched no
        // name in the level list.
        dataMap.put("vipLevel", (leaguer_txtmerberclass.getTag()==null?"0":leaguer_txtmerberclass.getTag().toString()));

        http.HttpPost_jsonobj(url, dataMap);
        CusEventListener cusEventListener=new CusEventListener() {
            @Override
            public void fireCusEvent(CusEvent e) throws JSONException {
                EventSourceObject eObject = (EventSourceObject) e.getSource();
                // Any reply text containing errorTip is treated as a network failure, and nothing
                // else is done.
                if (eObject.getString().indexOf(HttpCookieHelper.errorTip)>-1) {
                    Toast.makeText(activity, MyApp.getInstance().getNeterrorTip() ,Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject jObj = eObject.getJsonObject();
                    String strOk = jObj.getString("msg");
                    if (strOk.equals("OK")) {
                        Toast.makeText(activity, "保存成功！", Toast.LENGTH_SHORT).show();
                        // Tells the dialog's caller that the save succeeded before the dialog
                        // closes.
                        iDlgClick.OnClickBtn(true);
                        alertDialog.dismiss();

                    } else {
                        Toast.makeText(activity, strOk, Toast.LENGTH_SHORT).show();
                    }

                }

            }
        };
        http.GetResEvent.addCusListener(cusEventListener);
    }

    /**
     * vipName is matched against each level name to set the level field's tag and the spinner's
     * position. fillSpinner false skips rebuilding the spinner.
     */
    void initInfoVip(final String vipName,final boolean fillSpinner) {

        String url = MyApp.getInstance().getMainUrl() + "/viplevel/query";
        HttpCookieHelper http=new HttpCookieHelper();
        http.HttpPost_jsonobj(url);

        CusEventListener cusEventListener=new CusEventListener() {
            @Override
            public void fireCusEvent(CusEvent e) throws JSONException {
                EventSourceObject eObject = (EventSourceObject) e.getSource();
                if (eObject.getString().indexOf(HttpCookieHelper.errorTip)>-1) {
                    Toast.makeText(activity, MyApp.getInstance().getNeterrorTip() ,Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject jObj = eObject.getJsonObject();
                    String strOk = jObj.getString("msg");
                    if (strOk.equals("OK")) {
                        JSONArray data = jObj.getJSONArray("data");
                        int len = data.length();
                        CItem item;
                        // Stays -1 when no name matches. When names repeat, the last match sets
                        // both the tag and the position.
                        int selected = -1;
                        ArrayList<CItem> lst = new ArrayList<CItem>();
                        for(int i=0;i<len;i++){
                            JSONObject dobj=data.getJSONObject(i);
                            String name = dobj.getString("dengJiMing");
                            String typeid = dobj.getString("id");
                            item = new CItem(typeid,name);
                            lst.add(item);

                            // Exact, case-sensitive comparison of the level name.
                            if(vipName.equals(name)){
                                leaguer_txtmerberclass.setTag(typeid);
                                selected = i;
                            }
                        }
                        // getVipInfo passes false, so the adapter built when the dialog opened is
                        // kept and selected is applied to that existing list.
                        if(fillSpinner==true){
                            ArrayAdapter<CItem> adapter = new ArrayAdapter<CItem>(activity, android.R.layout.simple_spinner_item, lst);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            mSpinner.setAdapter(adapter);
                        }
                        // The spinner moves to the level shown, so picking any other reports it.
                        if (selected > -1) {
                            mSpinner.setSelection(selected);
                        }

                    } else {
                        Toast.makeText(activity, strOk, Toast.LENGTH_SHORT).show();
                    }

                }

            }
        };
        http.GetResEvent.addCusListener(cusEventListener);
    }

    void getVipInfo() {
        // The result arrives through the listener below. The lookup chain continues there with
        // setUserInfo.
        String url = MyApp.getInstance().getMainUrl() + "/vip/queryByPhone";
        HashMap<String,String> mMap=new HashMap<String,String>();
        mMap.put("phoneNumber",leaguer_txttel.getText().toString());
        HttpCookieHelper http=new HttpCookieHelper();
        http.HttpPost_jsonobj(url,mMap);
        CusEventListener cusEventListener=new CusEventListener() {
            @Override
            public void fireCusEvent(CusEvent e) {
                EventSourceObject eObject = (EventSourceObject) e.getSource();
                if (eObject.getString().indexOf(HttpCookieHelper.errorTip)>-1) {
                    Toast.makeText(activity, MyApp.getInstance().getNeterrorTip() ,Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject jObj = eObject.getJsonObject();
                    try {
                        String strOk = jObj.getString("msg");
                        // code arrives as a string and is parsed. A value above 0 counts as
                        // success. A non-numeric code throws into the outer catch, which drops the
                        // reply without a message.
                        int code=Integer.parseInt(jObj.getString("code"));
                        if ( code>0) {
                            JSONArray data = jObj.getJSONArray("data");
                            // A data array holding only null means there is no member record. The
                            // level field is left as it is, but the user lookup below still runs.
                            if(!data.toString().equals("[null]")){
                                try {
                                    JSONObject dobj=data.getJSONObject(0);
                                    // This reply spells the level key in lower case, unlike the
                                    // level list read in initInfoVip.
                                    String dengjiming=comm.getStringByJSONObject(dobj,"dengjiming");
                                    leaguer_txtmerberclass.setText(dengjiming);//获取到数据后自动设置会员名称
                                    // Matches the name against a freshly fetched level list to set
                                    // the level tag and spinner position, without rebuilding the
                                    // adapter.
                                    initInfoVip(dengjiming,false);
                                }catch (Exception ex){

                                }

                            }
                            // Called whenever code is above 0, whether a member record was found
                            // or not. It is also called when reading that record throws.
                            setUserInfo();
                        } else {
                            Toast.makeText(activity, strOk, Toast.LENGTH_SHORT).show();
                        }
                    }catch (Exception ex){

                    }
                }

            }
        };
        http.GetResEvent.addCusListener(cusEventListener);
    }
    public void setUserInfo() {
        String url = MyApp.getInstance().getMainUrl() + "/User/getStaffByPhone";
        HashMap<String,String> mMap=new HashMap<String,String>();
        mMap.put("phoneNumber",leaguer_txttel.getText().toString());
        HttpCookieHelper http=new HttpCookieHelper();
        http.HttpPost_jsonobj(url, mMap);
        CusEventListener cusEventListener=new CusEventListener() {
            @Override
            public void fireCusEvent(CusEvent e) {
                EventSourceObject eObject = (EventSourceObject) e.getSource();
                if (eObject.getString().indexOf(HttpCookieHelper.errorTip)>-1) {
                    Toast.makeText(activity, MyApp.getInstance().getNeterrorTip() ,Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject jObj = eObject.getJsonObject();
                    try {
                        // data is read as a string first. "[null]" means no user has this phone,
                        // which leads to the registration offer.
                        if(!jObj.getString("data").equals("[null]")){

                            JSONArray data = jObj.getJSONArray("data");
                            JSONObject dobj=data.getJSONObject(0);
                            // This is the id that save later sends as uid.
                            leaguer_txttel.setTag(comm.getStringByJSONObject(dobj,"iD"));

                        }else{
                            // The prompt offers to register the typed phone number as a new user.
                            MyDialog dlg=new MyDialog(activity,"是否注册","注册","不注册");
                            dlg.setOnClickBtn(new MyDialog.IClick() {
                                @Override
                                public void OnClickBtn(Boolean isOK) {
                                    ArrayList<String> stringList=new ArrayList<>();
                                    stringList.add(leaguer_txttel.getText().toString());

                                    UUID uuid = UUID.randomUUID();
                                    // Takes the first six characters of a random UUID, which are
                                    // hex digits. For example, 3f2a9c01-… gives 3f2a9c.
                                    String pwd = uuid.toString().substring(0, 6);
                                    stringList.add(pwd);

                                    Intent intent = new Intent();
                                    // RegActivity receives the list under "leaguer", with the
                                    // phone at index 0 and the password at index 1.
                                    intent.putStringArrayListExtra("leaguer",stringList);
                                    intent.setClass(activity, RegActivity.class);
                                    // The result goes to the host activity's onActivityResult with
                                    // request code 8888, not to this dialog.
                                    activity.startActivityForResult(intent, 8888);

                                }
                            });
                        }
                    }catch (Exception ex){

                    }
                }

            }
        };

        http.GetResEvent.addCusListener(cusEventListener);
    }

}
