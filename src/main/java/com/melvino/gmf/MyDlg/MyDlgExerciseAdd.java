/*
 * Dialog form for creating an event. initData looks up the fields in the inherited layout and
 * wires the OK button, which runs checkInput and calls save only if it passes. The type row opens
 * ExerciseTypeActivity, and the start and end rows open a date-time picker aimed at the matching
 * text field. Text-change listeners then check the two times against the current time and against
 * each other, clearing a rejected field. save reformats the dates, posts the form and, when the
 * reply's msg is OK, notifies the inherited callback and dismisses the dialog.
 */
package com.melvino.gmf.MyDlg;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melvino.gmf.MyApp;
import com.melvino.gmf.MyEvent.CusEvent;
import com.melvino.gmf.MyEvent.CusEventListener;
import com.melvino.gmf.MyEvent.EventSourceObject;
import com.melvino.gmf.MyUI.DateTimePickDialogUtil;
import com.melvino.gmf.MyUI.MyLay;
import com.melvino.gmf.R;
import com.melvino.gmf.controlHelp.MyEditChangeListener;
import com.melvino.gmf.exercise.ExerciseTypeActivity;
import com.melvino.gmf.http.HttpCookieHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MyDlgExerciseAdd extends MyDlg {
	
	Activity activity;
	EditText exercise_txtname;
	/**
	 * Public, like currentTypeId, so code outside this class can write the chosen type name and
	 * its id; save sends currentTypeId, not the displayed text.
	 */
	public EditText exercise_txttype;
	EditText exercise_etxtpeoNum;
	EditText exercise_money;
	EditText exercise_etxtDetail;
	EditText startDateTime, endDateTime;
	/**
	 * Used both as the field's starting text and as the picker's starting value.
	 */
	String initStartDateTime = ""; // 初始化开始时间
	String initEndDateTime = ""; // 初始化结束时间
	public String currentTypeId = "";
	
	public MyDlgExerciseAdd(Activity a,String viewName) {
		super(a,viewName);
		activity = a;
	}
	
	@Override
	public void initData(final String[] strs,String id) {
		initUI();
	}
	
	@Override
	public boolean checkInput() {
		boolean ret = false;
		String name = exercise_txtname.getText().toString();
		String type = exercise_txttype.getText().toString();
		String peoNum = exercise_etxtpeoNum.getText().toString();
		String money = exercise_money.getText().toString();
		String startDate = startDateTime.getText().toString();
		String endDate = endDateTime.getText().toString();
		String Detail = exercise_etxtDetail.getText().toString();
		if(name.length() < 1) {
			Toast.makeText(activity, "请输入活动名称！", Toast.LENGTH_SHORT).show();
			exercise_txtname.setFocusable(true);
		}
		else if(startDate.length() < 1) {
			Toast.makeText(activity, "请选择开始时间！", Toast.LENGTH_SHORT).show();
			startDateTime.setFocusable(true);
		}
		else if(endDate.length() < 1) {
			Toast.makeText(activity, "请选择结束时间！", Toast.LENGTH_SHORT).show();
			endDateTime.setFocusable(true);
		}
		else if(type.length() < 1) {
			Toast.makeText(activity, "请输入场地类型！", Toast.LENGTH_SHORT).show();
			exercise_txttype.setFocusable(true);
		}
		else if(money.length() < 1) {
			Toast.makeText(activity, "请输入收费标准！", Toast.LENGTH_SHORT).show();
			exercise_money.setFocusable(true);
		}
		else if(peoNum.length() < 1) {
			Toast.makeText(activity, "请输入人数！", Toast.LENGTH_SHORT).show();
			exercise_etxtpeoNum.setFocusable(true);
		}
		else if(Detail.length() < 1) {
			Toast.makeText(activity, "请输入活动介绍！", Toast.LENGTH_SHORT).show();
			exercise_etxtDetail.setFocusable(true);
		}
		else
			ret = true;
		return ret;
	}
		
	/**
	 * Must run before checkInput or save, which read the fields assigned here. initChangeViews
	 * comes last because its listeners use startDateTime and endDateTime.
	 */
	void initUI() {
		exercise_txtname = (EditText) layout.findViewById(R.id.exercise_etxtname);
		exercise_txttype = (EditText) layout.findViewById(R.id.exercise_txttype);
		exercise_etxtpeoNum = (EditText) layout.findViewById(R.id.exercise_etxtpeoNum);
		exercise_money = (EditText) layout.findViewById(R.id.exercise_etxtmoney);
		exercise_etxtDetail = (EditText) layout.findViewById(R.id.exercise_etxtDetail);
		startDateTime = (EditText) layout.findViewById(R.id.exercise_etxtdatetime1);
		endDateTime = (EditText) layout.findViewById(R.id.exercise_etxtdatetime2);
		
		Button btnOk = (Button) layout.findViewById(R.id.btnOk_dlg);
		btnOk.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(checkInput())
					save();
			}
		});
		
		initChangeViews();
	}
	
	void initChangeViews() {
		
		MyLay exercise_change = (MyLay)layout.findViewById(R.id.exercise_change);
		// Each touchable row highlights on ACTION_DOWN, then restores its color and acts on
		// ACTION_UP. Returning true consumes ACTION_DOWN, which is what lets the view receive the
		// matching ACTION_UP.
		exercise_change.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				int action = ev.getAction();
				switch(action) {
					case MotionEvent.ACTION_DOWN: {
						v.setBackgroundColor(activity.getResources().getColor(R.color.listviewSelect));			
						break;
					}
					case MotionEvent.ACTION_UP: {
						v.setBackgroundColor(activity.getResources().getColor(R.color.contentBack));
						// Sends the current type text at index 0 and its id at index 1 under
						// placeType. The choice comes back to the activity's onActivityResult with
						// request code 9754, not to this dialog.
						ArrayList<String> stringList = new ArrayList<String>();
						stringList.add(exercise_txttype.getText().toString());
						stringList.add(currentTypeId);
						Intent intent = new Intent();
						intent.putStringArrayListExtra("placeType", stringList);
						intent.setClass(activity, ExerciseTypeActivity.class);
						activity.startActivityForResult(intent, 9754);
						break;
					}
				}
				return true;
			}
		});
		
		MyLay exercise_startTime = (MyLay)layout.findViewById(R.id.exercise_startTime);
		// The text is seeded before the listener is attached, so this initial setText does not
		// trigger validation.
		startDateTime.setText(initStartDateTime);
		MyEditChangeListener myEditChangeListener = new MyEditChangeListener();
		startDateTime.addTextChangedListener(myEditChangeListener);
		myEditChangeListener.setTextChanged(new MyEditChangeListener.ITextChanged() {
			@Override
			public void onTextChanged() {
				String txt = startDateTime.getText().toString();
				// Gives a one-minute grace period. The parsed time has no seconds, so a time
				// picked within the current minute can be up to 59 seconds before now and must
				// still pass.
				long dis = 1*60*1000;
				// 17 is the length of a complete value in the pattern below (4+1+2+1+2+1+1+2+1+2).
				// Partial or cleared text is therefore never parsed.
				if(txt.length() == 17) {
					try {
						DateFormat df = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
						Date myDate = df.parse(txt);  
						Date nowd = new Date();
						
						if(myDate.getTime() < (nowd.getTime() - dis)) {
							Toast.makeText(activity, "开始时间不能小于当前时间", Toast.LENGTH_SHORT).show();
							// Clearing the field re-enters this listener with a shorter text,
							// which the length check skips. The end comparison below still runs
							// with the value already parsed.
							startDateTime.setText("");
						}

						// If the end field is empty, parse throws and the check against it is
						// skipped.
						Date myDate1 = df.parse(endDateTime.getText().toString());
						if(myDate1.getTime() < myDate.getTime()) {
							Toast.makeText(activity, "结算时间不能小于开始时间", Toast.LENGTH_SHORT).show();
							startDateTime.setText("");
						}
					}
					catch(Exception ex) {
					}
				}
			}
		});
		exercise_startTime.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				int action = ev.getAction();
				switch(action) {
					case MotionEvent.ACTION_DOWN: {
						v.setBackgroundColor(activity.getResources().getColor(R.color.listviewSelect));			
						break;
					}
					case MotionEvent.ACTION_UP: {
						v.setBackgroundColor(activity.getResources().getColor(R.color.contentBack));
						// Creates a new picker on every tap. It starts from initStartDateTime
						// rather than the field's current text and is handed startDateTime as its
						// target.
						DateTimePickDialogUtil dateTimePicKDialog=new DateTimePickDialogUtil(activity,initStartDateTime);
						dateTimePicKDialog.dateTimePicKDialog(startDateTime);
						break;
					}
				}
				return true;
			}
		});
		
		MyLay exercise_endTime = (MyLay)layout.findViewById(R.id.exercise_endTime);
		endDateTime.setText(initEndDateTime);
		MyEditChangeListener myEditChangeListener1 = new MyEditChangeListener();
		endDateTime.addTextChangedListener(myEditChangeListener1);
		myEditChangeListener1.setTextChanged(new MyEditChangeListener.ITextChanged() {
			@Override
			public void onTextChanged() {
				// Mirrors the start check, but the other field is parsed second here. An empty or
				// partial start makes parse throw, so only the check against the current time
				// applies.
				String txt = endDateTime.getText().toString();
				long dis = 1*60*1000;
				if(txt.length() == 17) {
					try {
						DateFormat df = new SimpleDateFormat("yyyy年MM月dd日 HH:mm"); 
						Date myDate = df.parse(txt);  
						Date nowd = new Date();
						
						if(myDate.getTime() < (nowd.getTime() - dis)) {
							Toast.makeText(activity, "结算时间不能小于当前时间", Toast.LENGTH_SHORT).show();
							endDateTime.setText("");
						}
						
						String txt0 = startDateTime.getText().toString();
						Date myDate0 = df.parse(txt0);
						
						// Equal times pass, both here and in the start listener, so an event may
						// start and end in the same minute.
						if(myDate.getTime() < myDate0.getTime()) {
							Toast.makeText(activity, "结算时间不能小于开始时间", Toast.LENGTH_SHORT).show();
							endDateTime.setText("");
						}
					}
					catch(Exception ex) {
					}
				}
			}
		});
		exercise_endTime.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				int action = ev.getAction();
				switch(action) {
					case MotionEvent.ACTION_DOWN: {
						v.setBackgroundColor(activity.getResources().getColor(R.color.listviewSelect));			
						break;
					}
					case MotionEvent.ACTION_UP: {
						v.setBackgroundColor(activity.getResources().getColor(R.color.contentBack));
						DateTimePickDialogUtil dateTimePicKDialog=new DateTimePickDialogUtil(activity,initEndDateTime);
						dateTimePicKDialog.dateTimePicKDialog(endDateTime);
						break;
					}
				}
				return true;
			}
		});
		
	}
	
	/**
	 * Assumes checkInput has passed. Every field is sent as typed, except the two dates, which are
	 * reformatted.
	 */
	void save() {
		String url = MyApp.getInstance().getMainUrl() + "/hd/add";
		HttpCookieHelper http = new HttpCookieHelper();
		HashMap<String, String> dataMap = new HashMap<String, String>();
		// 活动名称
		dataMap.put("mingCheng", exercise_txtname.getText().toString());
		// 开始时间
		String startDate = startDateTime.getText().toString().replace("年", "-").replace("月", "-").replace("日", "") + ":00";
		// 结束时间
		String endDate = endDateTime.getText().toString().replace("年", "-").replace("月", "-").replace("日", "") + ":00";
		dataMap.put("kaiShi", startDate);
		dataMap.put("jieShu", endDate);
		// 价格标准
		dataMap.put("jiaGe", exercise_money.getText().toString());
		// 场地类型
		dataMap.put("cdIds", currentTypeId);
		// 活动人数
		dataMap.put("huoDongRenShu", exercise_etxtpeoNum.getText().toString());
		// 介绍
		dataMap.put("huoDongJieShao", exercise_etxtDetail.getText().toString());

		// The outcome is handled only in the GetResEvent listener below; save itself returns
		// nothing.
		http.HttpPost_jsonobj(url, dataMap);
		http.GetResEvent.addCusListener(new CusEventListener() {
			@Override
			public void fireCusEvent(CusEvent e) throws JSONException {
				EventSourceObject eObject = (EventSourceObject)e.getSource();
				// A response text containing errorTip counts as a network failure. It shows the
				// app-wide network message and no JSON is read.
				if(eObject.getString().indexOf(HttpCookieHelper.errorTip) > -1)
					Toast.makeText(activity, MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
				else {
					JSONObject jObj = eObject.getJsonObject();
					String strOk = jObj.getString("msg");
					// Only an exact msg of OK counts as saved, and the callback gets true before
					// the dialog closes. Any other msg is shown as is, and the dialog stays open.
					if(strOk.equals("OK")) {
						Toast.makeText(activity, "保存成功！", Toast.LENGTH_SHORT).show();
						iDlgClick.OnClickBtn(true);
						alertDialog.dismiss();
					}
					else
						Toast.makeText(activity, strOk, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	

}
