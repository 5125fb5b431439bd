/*
 * Drives a sign-up dialog for an event. initData() stores the event id on the phone field's tag
 * and the per-person price, then initUI() wires the views. Typing an 11-digit phone triggers
 * getMemberInfo(), which fills balance and rate, recomputes the total through setTotal() and calls
 * setUserId() to fill currentUserId; if no member is found it checks registration and can open
 * RegActivity. Tapping the code view compares balance with total and either opens LeaguerActivity
 * or calls SetMsg() to request an SMS code. The OK button runs checkInput() then save(); every
 * server call is an HttpCookieHelper POST answered through a GetResEvent listener.
 */
package com.melvino.gmf.MyDlg;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melvino.gmf.LeaguerActivity;
import com.melvino.gmf.MyApp;
import com.melvino.gmf.MyEvent.CusEvent;
import com.melvino.gmf.MyEvent.CusEventListener;
import com.melvino.gmf.MyEvent.EventSourceObject;
import com.melvino.gmf.MyUI.MyDialog;
import com.melvino.gmf.R;
import com.melvino.gmf.RegActivity;
import com.melvino.gmf.common.Validate;
import com.melvino.gmf.common.comm;
import com.melvino.gmf.controlHelp.MyEditChangeListener;
import com.melvino.gmf.http.HttpCookieHelper;
import com.melvino.gmf.http.PhoneConformEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses layout, alertDialog and iDlgClick inherited from MyDlg; initData() must run before anything
 * else, because it calls initUI(), which assigns every view field.
 */
public class MyDlgSignupAdd extends MyDlg {
    /**
     * Created in initUI() around the code view; SetMsg() starts it after sending the SMS request,
     * and the code field's listener stops it once six characters are typed.
     */
    PhoneConformEngine phoneConformEngine;
    /**
     * Disabled in initUI() and written only by setTotal(), as a floored double such as "72.0".
     */
    EditText exercisesignup_btnTotal;//总金额
    EditText exercisesignup_etxtvalidatetxt;
    TextView exercisesignup_validate;
    EditText exercisesignup_etxtmember;
    EditText exercisesignup_txtPeople;
    Activity activity;
    /**
     * Balance text set by getMemberInfo() for an existing member; it stays empty otherwise, which
     * the code-view click checks before parsing it.
     */
    TextView exercisesignup_etxtMoney;
    /**
     * Rate as tenths with a 折 suffix, e.g. "8.0折"; setTotal() and the code-view click strip the
     * suffix and divide by 10 to get the multiplier.
     */
    TextView exercisesignup_etxtzhekou;
    /**
     * Shows hdinfos[2] as passed to initData(); nothing else reads it.
     */
    TextView exercisesignup_xiandingreshu;
    /**
     * Bound to the same view id as exercisesignup_validate; the click handler that requests the
     * code is attached through this reference.
     */
    TextView exercisesignup_validatetxt;
    /**
     * Cleared by each member lookup and filled asynchronously by setUserId() once it succeeds;
     * save() sends whatever it holds at click time, so it can still be empty.
     */
    String currentUserId = "";
    /**
     * Parsed from hdinfos[3]; stays 0 when initData() receives null, so every computed total is
     * then 0.
     */
    double danjia = 0;//单价
    public MyDlgSignupAdd(Activity _activity,String title) {
        super(_activity,title);
        this.activity=_activity;
    }
    @Override
    public void initData(String[] hdinfos,String hdId){
        initUI();
        if(hdinfos!=null) {
            exercisesignup_etxtmember.setTag(hdId);
            exercisesignup_xiandingreshu.setText(hdinfos[2]);
            danjia=Double.parseDouble(hdinfos[3]);
        }
    }
    @Override
    public boolean checkInput(){
        boolean btrue=false;
        if (exercisesignup_etxtmember.getText().toString().trim().length()<1){
            Toast.makeText(activity,"请输入手机号！", Toast.LENGTH_SHORT).show();
            exercisesignup_etxtmember.setFocusable(true);
        }
        else if (exercisesignup_etxtmember.getText().toString().length()!=11){
            Toast.makeText(activity,"手机号格式不正确！", Toast.LENGTH_SHORT).show();
            exercisesignup_etxtmember.setFocusable(true);
        }
        else if (!Validate.isNumeric(exercisesignup_etxtmember.getText().toString())){
            Toast.makeText(activity,"手机号格式不正确！", Toast.LENGTH_SHORT).show();
            exercisesignup_etxtmember.setFocusable(true);
        }
        else {
            String peoNum=exercisesignup_txtPeople.getText().toString();
            if (peoNum.length() < 1||peoNum.equals("0")) {
                Toast.makeText(activity, "请输入人数！", Toast.LENGTH_SHORT).show();
                exercisesignup_txtPeople.setFocusable(true);
            }
            else{
                if (exercisesignup_etxtvalidatetxt.getText().toString().length()<1||peoNum.equals("0")){
                    Toast.makeText(activity,"请输入验证码！",Toast.LENGTH_SHORT).show();
                    exercisesignup_etxtvalidatetxt.setFocusable(true);
                }
                else {
                    btrue=true;
                }
            }
        }
        return btrue;
    }
    /**
     * Every view field starts null, so this must run before any handler or method that touches
     * them.
     */
    void initUI(){
        exercisesignup_btnTotal=(EditText)layout.findViewById(R.id.exercisesignup_etxttotal);
        exercisesignup_btnTotal.setEnabled(false);
        exercisesignup_etxtvalidatetxt=(EditText)layout.findViewById(R.id.exercisesignup_etxtvalidatetxt);
        exercisesignup_validate=(TextView)layout.findViewById(R.id.exercisesignup_validate);
        exercisesignup_etxtmember=(EditText)layout.findViewById(R.id.exercisesignup_etxtmember);
        exercisesignup_txtPeople=(EditText)layout.findViewById(R.id.exercisesignup_txtPeople);
        exercisesignup_etxtMoney=(TextView)layout.findViewById(R.id.exercisesignup_etxtMoney);
        exercisesignup_etxtzhekou=(TextView)layout.findViewById(R.id.exercisesignup_etxtzhekou);
        exercisesignup_xiandingreshu=(TextView)layout.findViewById(R.id.exercisesignup_xiandingreshu);
        phoneConformEngine=new PhoneConformEngine(exercisesignup_validate);
        Button btnOk=(Button)layout.findViewById(R.id.btnOk_dlg);
        btnOk.setText("报名");
        // save() is reached only after checkInput() passes; otherwise the check's toast is the
        // only feedback.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkInput()) {
                    save();
                }
            }
        });
        exercisesignup_validatetxt=(TextView)layout.findViewById(R.id.exercisesignup_validate);
        // Repeats the phone and head-count checks of checkInput() but not the code check, since
        // this click is what requests the code.
        exercisesignup_validatetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (exercisesignup_etxtmember.getText().toString().trim().length()<1){
                    Toast.makeText(activity,"请输入手机号！", Toast.LENGTH_SHORT).show();
                    exercisesignup_etxtmember.setFocusable(true);
                }
                else if (exercisesignup_etxtmember.getText().toString().length()!=11){
                    Toast.makeText(activity,"手机号格式不正确！", Toast.LENGTH_SHORT).show();
                    exercisesignup_etxtmember.setFocusable(true);
                }
                else if (!Validate.isNumeric(exercisesignup_etxtmember.getText().toString())){
                    Toast.makeText(activity,"手机号格式不正确！", Toast.LENGTH_SHORT).show();
                    exercisesignup_etxtmember.setFocusable(true);
                }
                else {
                    String peoNum=exercisesignup_txtPeople.getText().toString();
                    if (peoNum.length() < 1||peoNum.equals("0")) {
                        Toast.makeText(activity, "请输入人数！", Toast.LENGTH_SHORT).show();
                        exercisesignup_txtPeople.setFocusable(true);
                    }
                    else if (exercisesignup_etxtMoney.getText().toString().length() < 1) {
                        // Balance and discount are empty until the lookup finds a member.
                        Toast.makeText(activity, "未查到会员信息！", Toast.LENGTH_SHORT).show();
                    }
                    else{
                        int renshu = Integer.parseInt(exercisesignup_txtPeople.getText().toString());
                        // Example: price 30, 3 people, rate "8.0折" gives 30*3*8.0/10 = 72.0, and
                        // the floor turns a value such as 76.5 into 76.0. This matches setTotal()
                        // but has no branch for an empty rate; getMemberInfo() sets and clears
                        // balance and rate together.
                        double total = danjia* renshu * Double.parseDouble(exercisesignup_etxtzhekou.getText().toString().replace("折", ""))/10;
                        total = Math.floor(total);
                        // A balance of zero asks for a recharge too, or sends the code for a free
                        // event.
                        if (Double.parseDouble(exercisesignup_etxtMoney.getText().toString()) >= 0) {
                            double yuE = Double.parseDouble(exercisesignup_etxtMoney.getText().toString());
                            // Shortfall example: total 100 against balance 60 asks for at least
                            // 40.0; the dialog's handler opens LeaguerActivity with the phone in
                            // the "tel" list under request code 5642.
                            if (total > yuE) {
                                String title = "余额不足！请至少充值"+String.valueOf(total - yuE)+"元,是否充值";
                                MyDialog myDlg = new MyDialog(activity,  title, "充值","不充值");
                                myDlg.setOnClickBtn(new MyDialog.IClick() {
                                    @Override
                                    public void OnClickBtn(Boolean isOK) {
                                        ArrayList<String> params2Fanhui = new ArrayList<String>();
                                        params2Fanhui.add(exercisesignup_etxtmember.getText().toString());
                                        Intent intent = new Intent();
                                        intent.setClass(activity,  LeaguerActivity.class);
                                        intent.putStringArrayListExtra("tel", params2Fanhui);
                                        activity.startActivityForResult(intent, 5642);
                                    }
                                });
                            } else {
                                // With enough balance, the floored total is sent as the m
                                // parameter of the SMS request.
                                SetMsg(total);
                            }
                        }
                    }
                }
            }
        });

        // Looks up the same code field as exercisesignup_etxtvalidatetxt; once it holds six
        // characters, phoneConformEngine is stopped.
        EditText exercisesignup_etxtvalidateCode=(EditText)layout.findViewById(R.id.exercisesignup_etxtvalidatetxt) ;
        MyEditChangeListener myEditChangeListenerValidate=new MyEditChangeListener();
        exercisesignup_etxtvalidateCode.addTextChangedListener(myEditChangeListenerValidate);
        myEditChangeListenerValidate.setTextChanged(new MyEditChangeListener.ITextChanged() {
            @Override
            public void onTextChanged() {
                if(exercisesignup_etxtvalidateCode.getText().toString().length()==6){
                    phoneConformEngine.stop();
                }
            }
        });
        MyEditChangeListener myEditChangeListener=new MyEditChangeListener();
        // Each edit of the head count recomputes the total; setTotal() swallows the parse error
        // while the field is empty.
        exercisesignup_txtPeople.addTextChangedListener(myEditChangeListener);
        myEditChangeListener.setTextChanged(new MyEditChangeListener.ITextChanged() {
            @Override
            public void onTextChanged() {
                setTotal();
            }
        });
        MyEditChangeListener myEditChangeListener1=new MyEditChangeListener();
        exercisesignup_etxtmember.addTextChangedListener(myEditChangeListener1);
        myEditChangeListener1.setTextChanged(new MyEditChangeListener.ITextChanged() {
            @Override
            public void onTextChanged() {
                String telNo=exercisesignup_etxtmember.getText().toString();
                // Any change that leaves 11 characters starts a new lookup, so replacing one digit
                // in place clears the previous member's data and queries again.
                if(telNo.length()==11){
                    getMemberInfo();
                }
            }
        });
    }
    /**
     * Posts msgType 2, the phone and the amount to /sms/send, then starts phoneConformEngine at
     * once without waiting for the reply. The listener only reports failures: a numeric code of 0
     * or below shows the server's msg, and any parse error is ignored.
     */
    void SetMsg(double money){
        HashMap<String, String> mMap = new HashMap<>();
        mMap.put("msgType","2");
        mMap.put("phoneNumber",exercisesignup_etxtmember.getText().toString());
        mMap.put("m", String.valueOf(money));
        String url= MyApp.getInstance().getMainUrl()+"/sms/send";
        HttpCookieHelper http=new HttpCookieHelper();
        http.HttpPost_jsonobj(url,mMap);
        http.GetResEvent.addCusListener(new CusEventListener() {
            @Override
            public void fireCusEvent(CusEvent e) {
                EventSourceObject eObject=(EventSourceObject)e.getSource();
                JSONObject jsonObject=eObject.getJsonObject();
                try{
                    if(Integer.parseInt(jsonObject.get("code").toString())<=0){
                        Toast.makeText(activity,jsonObject.get("msg").toString(),Toast.LENGTH_SHORT).show();
                    }
                }
                catch(Exception e1){
                }
            }
        });
        phoneConformEngine.start();
    }
    /**
     * Multiplies price by head count and, when a rate is loaded, by rate/10, then floors. Example:
     * price 25 and 2 people give 50.0 with no rate and 40.0 with "8.0折". Any exception, such as an
     * empty or non-integer head count, leaves the total field unchanged.
     */
    void setTotal(){
        try {
            int renshu = Integer.parseInt(exercisesignup_txtPeople.getText().toString());
            String zhekou=  exercisesignup_etxtzhekou.getText().toString();

            double total = 0;
            if(zhekou.length()>0) {
                total = danjia * renshu * Double.parseDouble(zhekou.replace("折", "")) / 10;
            }else{
                total = danjia * renshu  ;
            }
            total = Math.floor(total);
            exercisesignup_btnTotal.setText(String.valueOf(total));
        }catch (Exception e){

        }
    }
    /**
     * Clears the previous member's id, balance and discount, then loads balance and discount for
     * the typed phone number. If no member exists, it checks whether the phone is registered and
     * offers registration.
     */
    public void getMemberInfo(){
        currentUserId = "";
        exercisesignup_etxtMoney.setText("");
        exercisesignup_etxtzhekou.setText("");
        String url= MyApp.getInstance().getMainUrl()+"/vip/queryByPhone";
        HashMap<String,String> mMap=new HashMap<>();
        mMap.put("phoneNumber", exercisesignup_etxtmember.getText().toString());
        HttpCookieHelper http=new HttpCookieHelper();
        http.HttpPost_jsonobj(url,mMap);
        http.GetResEvent.addCusListener(new CusEventListener(){
            @Override
            public void fireCusEvent(CusEvent e){
                EventSourceObject eObject=(EventSourceObject)e.getSource();
                // A reply containing HttpCookieHelper.errorTip counts as a network failure and
                // shows only the generic tip.
                if(eObject.getString().indexOf(HttpCookieHelper.errorTip)>-1){
                    Toast.makeText(activity, MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
                }
                else {
                    JSONObject jObj=eObject.getJsonObject();
                    try {
                        String strOk=jObj.getString("msg");
                        if(strOk.equals("OK")){
                            JSONArray data=jObj.getJSONArray("data");
                            String strData=data.toString();
                            // The server reports no member as a data array holding one null, which
                            // serializes as "[null]".
                            if(strData.equals("[null]")){
                                //会员不存在，查询是否已注册
                                String url= MyApp.getInstance().getMainUrl()+"/User/getStaffByPhone";
                                HashMap<String,String> mMap=new HashMap<>();
                                mMap.put("phoneNumber", exercisesignup_etxtmember.getText().toString());
                                HttpCookieHelper http=new HttpCookieHelper();
                                http.HttpPost_jsonobj(url,mMap);
                                http.GetResEvent.addCusListener(new CusEventListener() {
                                    @Override
                                    public void fireCusEvent(CusEvent e) {
                                        EventSourceObject eObject=(EventSourceObject)e.getSource();
                                        if(eObject.getString().indexOf(HttpCookieHelper.errorTip)>-1){
                                            Toast.makeText(activity, MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
                                        }
                                        else {
                                            JSONObject jObj=eObject.getJsonObject();
                                            String stateData = null;
                                            try {
                                                stateData = jObj.getString("data");
                                                if (!stateData.equals("[null]")) {
                                                    jObj.getJSONArray("data").getJSONObject(0).getString("iD");
                                                } else {
                                                    String title = "手机号未注册，是否注册";
                                                    MyDialog myDlg = new MyDialog(activity, title, "注册","不注册");
                                                    myDlg.setOnClickBtn(new MyDialog.IClick() {
                                                        @Override
                                                        public void OnClickBtn(Boolean isOK) {
                                                            ArrayList<String> params2Fanhui = new ArrayList<String>();
                                                            params2Fanhui.add(exercisesignup_etxtmember.getText().toString());
                                                            // The registration screen receives the phone plus
                                                            // the first six characters of a random UUID in the
                                                            // "leaguer" list, under request code 8888.
                                                            UUID uuid = UUID.randomUUID();
                                                            String pwd = uuid.toString().substring(0, 6);
                                                            params2Fanhui.add(pwd);
                                                            Intent intent = new Intent();
                                                            intent.putStringArrayListExtra("leaguer", params2Fanhui);
                                                            intent.setClass(activity, RegActivity.class);
                                                            activity.startActivityForResult(intent, 8888);
                                                        }
                                                    });
                                                }
                                            } catch (Exception e1) {
                                            }
                                        }
                                    }});
                            }
                            else{//会员存在
                                JSONObject myJobj=data.getJSONObject(0);
                                String balance = comm.getStringByJSONObject(myJobj, "balance");
                                // The server's rate is multiplied by 10 for display, e.g. 0.8
                                // becomes "8.0折"; setTotal() divides it back by 10.
                                String zhekou=String.valueOf(Double.parseDouble(comm.getStringByJSONObject(myJobj,"zhekou"))*10)+"折";
                                exercisesignup_etxtMoney.setText(balance);
                                exercisesignup_etxtzhekou.setText(zhekou);
                                setTotal();

                                // setUserId() is reached only on this branch, so currentUserId
                                // stays cleared for a phone with no member.
                                setUserId();
                            }
                        }
                        else{
                            // Any msg other than "OK" is shown as-is; JSON errors in this handler
                            // are swallowed, leaving balance and rate empty.
                            Toast.makeText(activity, strOk, Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch(Exception e1){
                    }
                }
            }
        });
    }
    /**
     * Queries /User/getStaffByPhone and, on msg "OK", takes iD from the first array element. A
     * network error shows the tip; any other failure leaves currentUserId as it was.
     */
    void setUserId(){
        String url= MyApp.getInstance().getMainUrl()+"/User/getStaffByPhone";
        HashMap<String,String> mMap=new HashMap<>();
        mMap.put("phoneNumber", exercisesignup_etxtmember.getText().toString());
        HttpCookieHelper http=new HttpCookieHelper();
        http.HttpPost_jsonobj(url,mMap);
        http.GetResEvent.addCusListener(new CusEventListener() {
            @Override
            public void fireCusEvent(CusEvent e) {
                EventSourceObject eObject=(EventSourceObject)e.getSource();
                if(eObject.getString().indexOf(HttpCookieHelper.errorTip)>-1){
                    Toast.makeText(activity, MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
                }
                else {
                    JSONObject jObj=eObject.getJsonObject();
                    try {
                        String strOk=jObj.getString("msg");
                        if(strOk.equals("OK")){
                            JSONArray data=jObj.getJSONArray("data");
                            JSONObject dobj=data.getJSONObject(0);
                            currentUserId=dobj.getString("iD");
                        }
                    } catch (Exception e1) {
                    }
                }
            }});
    }
    /**
     * Posts uid, event id (the phone field's tag), head count and code to /hd/bm. On msg "OK" it
     * notifies the inherited iDlgClick with true before dismissing the dialog; any other msg is
     * shown as a toast, and the dialog stays open for another try.
     */
    void save(){
        String url= MyApp.getInstance().getMainUrl()+"/hd/bm";
        HttpCookieHelper http=new HttpCookieHelper();
        HashMap<String, String> dataMap = new HashMap<>();
        dataMap.put("uid",currentUserId);
        dataMap.put("hdId", exercisesignup_etxtmember.getTag().toString());
        dataMap.put("renShu", exercisesignup_txtPeople.getText().toString());
        dataMap.put("code", exercisesignup_etxtvalidatetxt.getText().toString());
        http.HttpPost_jsonobj(url,dataMap);
        http.GetResEvent.addCusListener(new CusEventListener() {
            @Override
            public void fireCusEvent(CusEvent e) throws JSONException {
                EventSourceObject eObject=(EventSourceObject)e.getSource();
                if(eObject.getString().indexOf(HttpCookieHelper.errorTip)>-1){
                    Toast.makeText(activity, MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
                }
                else {
                    JSONObject jObj=eObject.getJsonObject();
                    String strOk=jObj.getString("msg");
                    if(strOk.equals("OK")){
                        iDlgClick.OnClickBtn(true);
                        alertDialog.dismiss();
                        Toast.makeText(activity, "报名成功！", Toast.LENGTH_SHORT).show();
                    }
                    else{
                        Toast.makeText(activity, strOk, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }
}
