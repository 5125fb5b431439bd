/*
 * Shows a single-choice list of place types fetched from the server and hands the chosen one back
 * to the caller. initView reads the incoming name and id from the "placeType" extra, and initInfo
 * posts a query whose JSON reply is turned into one row per type by GetLinearLayout, each followed
 * by a divider from getHorLine. The row checkboxes share listChk and behave as radio buttons:
 * checking one copies its name and id into method and id. The selection leaves as the result
 * Intent's action text "name,id", sent on a tap, on the top-bar back button or on the hardware
 * back key.
 */
package com.melvino.gmf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvino.gmf.MyEvent.CusEvent;
import com.melvino.gmf.MyEvent.CusEventListener;
import com.melvino.gmf.MyEvent.EventSourceObject;
import com.melvino.gmf.common.CrashHandler;
import com.melvino.gmf.common.comm;
import com.melvino.gmf.http.HttpCookieHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceTypeActivity extends Activity {
	/**
	 * Every row checkbox in build order, each tagged "name,id"; the change listener finds the
	 * other boxes only through this list.
	 */
	ArrayList<CheckBox> listChk;
	protected LinearLayout root;
	/**
	 * Name of the selected type, and id below it its id; both start from the extra and are
	 * overwritten on each selection.
	 */
	String method = "";
	String id="";
	/**
	 * True while the preselection from the incoming name is still pending, so that the first
	 * programmatic check does not close the screen.
	 */
	boolean isInitClk=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initInfo();
		// initInfo has already started the request, but rows are only built when the reply is
		// handled, and GetLinearLayout appends to this list, so it must exist by then.
		listChk = new ArrayList<CheckBox>();
		CrashHandler.getInstance().init(this);
		initTopbar();
	}

	void initTopbar() {
	
		TextView TextViewTitle_topbar = (TextView) findViewById(R.id.TextViewTitle_topbar0);
		TextViewTitle_topbar.setText("场地类型");

		LinearLayout LinearLayoutback_topbar = (LinearLayout) this
				.findViewById(R.id.LinearLayoutback_topbar);
		LinearLayoutback_topbar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no new selection this returns the incoming name and id, or "," when both are empty.
				setResult(0, new Intent().setAction(method+","+id));
				finish();
			}
		});
	}

	void initView() {
		this.setContentView(R.layout.activity_placetype);
		// The extra must hold at least two strings, the name at index 0 and the id at index 1; an
		// empty name means nothing is preselected.
		method = getIntent().getStringArrayListExtra("placeType").get(0);
		id = getIntent().getStringArrayListExtra("placeType").get(1);
		if (method.length()>0)
		{isInitClk=true;}
		root = (LinearLayout) this.findViewById(R.id.placetype_root);
	}

	void initInfo() {
		String url=MyApp.getInstance().getMainUrl()+"/cdlx/query";
		HttpCookieHelper http=new HttpCookieHelper();
		http.HttpPost_jsonobj(url);
		http.GetResEvent.addCusListener(new CusEventListener() {
	
			public void fireCusEvent(CusEvent e) throws JSONException {
				EventSourceObject eObject=(EventSourceObject) e.getSource();
				// A reply containing the helper's error marker is treated as a network failure and
				// no rows are built.
				if (eObject.getString().indexOf(HttpCookieHelper.errorTip)>-1)
				{
					Toast.makeText(PlaceTypeActivity.this, MyApp.getInstance().getNeterrorTip(), Toast.LENGTH_SHORT).show();
					
				}else
				{
					JSONObject jObj=eObject.getJsonObject();
					String strOk=jObj.getString("msg");
					// Any other msg value is shown to the user as it stands.
					if (strOk.equals("OK"))
					{	JSONArray data = jObj.getJSONArray("data");
						int len = data.length();
						for (int i = 0; i < len; i++) {
							JSONObject dobj = data.getJSONObject(i);
							
							String name = dobj.getString("changDiLeiXing");
							String typeid = dobj.getString("id");
							// A type named "Grass" with id "3" gives the tag "Grass,3", which
							// later splits back into name and id.
							String tag=name+","+typeid;
							LinearLayout lay = GetLinearLayout(tag);
			
							root.addView(lay);
			
							// 添加横线
							root.addView(getHorLine());
		
									// Checks the first row whose name is the incoming name.
									// setChecked fires the row listener, which clears isInitClk
									// instead of finishing.
									int len2=listChk.size();
									// Once a box is checked, later passes find it already checked,
									// and setChecked fires no listener when the state does not
									// change, so only the first match runs the listener.
									for (int j = 0; j < len2; j++) {
										if (method.length() > 0
												&& listChk.get(j).getTag().toString()
														.startsWith(method + ",")) {
											listChk.get(j).setChecked(
													true);
											break;
										}
									}
							
						}
					}else
					{
						Toast.makeText(PlaceTypeActivity.this, strOk, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
	
	}


	/**
	 * Builds a 1dip-high divider that fills the width minus 30dip on each side.
	 */
	View getHorLine() {
		View Lay1 = new View(this);
		Lay1.setBackgroundColor(this.getResources().getColor(R.color.lineColor));
		LinearLayout.LayoutParams Lay1_layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, comm.dipTopx(this, 1));
		Lay1_layoutParams.leftMargin = comm.dipTopx(this, 30);
		Lay1_layoutParams.rightMargin = comm.dipTopx(this, 30);
		Lay1.setLayoutParams(Lay1_layoutParams);

		return Lay1;

	}

	LinearLayout GetLinearLayout(String txt) {
		return GetLinearLayout(txt, 0);
	}

	/**
	 * Builds one row: a 150dip-wide label with the name and a checkbox taking the remaining width.
	 */
	LinearLayout GetLinearLayout(String txt, int topMargin) {
		String typeName=txt.split(",")[0];
		LinearLayout Lay1 = new LinearLayout(this);

		Lay1.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams Lay1_layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		Lay1_layoutParams.leftMargin = comm.dipTopx(this, 30);
		Lay1_layoutParams.topMargin = comm.dipTopx(this, topMargin);
		Lay1.setLayoutParams(Lay1_layoutParams);
		TextView tv1 = new TextView(this);
		LinearLayout.LayoutParams tv1_layoutParams = new LinearLayout.LayoutParams(
				comm.dipTopx(this, 150), LinearLayout.LayoutParams.WRAP_CONTENT);
		tv1.setText(typeName);
		tv1.setGravity(Gravity.RIGHT);
		int getcolor = this.getResources().getColor(R.color.contentTxt);
		tv1.setTextColor(getcolor);
		tv1.setTextSize(18);

		tv1.setGravity(Gravity.CENTER_VERTICAL);
		tv1.setLayoutParams(tv1_layoutParams);

		Lay1.addView(tv1);

		CheckBox cb1 = new CheckBox(this);
		// The label shows only the name, while the tag keeps the full "name,id" for the listener.
		cb1.setTag(txt);
		LinearLayout.LayoutParams cb1_layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		cb1_layoutParams.weight = 1;

		cb1.setGravity(Gravity.CENTER_VERTICAL);
		cb1.setLayoutParams(cb1_layoutParams);
		listChk.add(cb1);
		cb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Unchecking the other boxes calls this listener again with false, which does
				// nothing.
				if (isChecked) {
					int len = listChk.size();
					for (int i = 0; i < len; i++) {
						Object obj = listChk.get(i).getTag();
						// Boxes are matched by tag equality, so the tapped box stays checked and
						// every other one is cleared.
						if (buttonView.getTag().equals(obj)) {
							listChk.get(i).setChecked(true);
							// For the tag "Grass,3" this sets method to "Grass" and id to "3".
							method = obj.toString().split(",")[0];
							id = obj.toString().split(",")[1];
						} else {
							listChk.get(i).setChecked(false);
						}
					}
					// A real tap returns the choice at once; the preselection only clears the flag
					// and keeps the screen open.
					if (!isInitClk)
					{
					setResult(0, new Intent().setAction(method+","+id));
					finish();
					}else
					{
						isInitClk=false;
					}
				}
			}

		});
		Lay1.addView(cb1);

		return Lay1;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// A back key press returns the current selection and consumes the event; every other key
		// goes to the default handling.
		boolean onkey = false;
		// 当物理键返回
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			setResult(0, new Intent().setAction(method+","+id));
			finish();
			onkey = true;
		} else {
			onkey = super.onKeyDown(keyCode, event);
		}
		return onkey;
	}

}
