/*
 * A setter stores a reply and at once calls every listener added so far, and those listeners read
 * it back through the getters.
 */
package com.melvino.gmf.MyEvent;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds the last reply of a request and tells every registered listener when a new one is set.
 * The string is the error text, "" after a JSON or Boolean reply.
 */
public class EventSourceObject {
	private final List<CusEventListener> listeners = new ArrayList<CusEventListener>();
	private String string = "";
	private JSONObject jsonObject;
	private Boolean bool = Boolean.FALSE;

	public void addCusListener(CusEventListener listener) {
		listeners.add(listener);
	}

	public void setString(String s) {
		string = s;
		fire();
	}

	public void setJsonObject(JSONObject o) {
		// Clearing string marks a non-error reply; readers check getString for the error text
		// first, as MyDlgIncome does.
		string = "";
		jsonObject = o;
		fire();
	}

	public void setBoolean(Boolean b) {
		string = "";
		bool = b;
		fire();
	}

	public String getString() {
		return string;
	}

	public JSONObject getJsonObject() {
		return jsonObject;
	}

	public Boolean getBoolean() {
		return bool;
	}

	private void fire() {
		// Iterates a copy, so a listener may add listeners without breaking the loop; a listener's
		// exception is logged and the rest still run.
		for (CusEventListener listener : new ArrayList<CusEventListener>(listeners)) {
			try {
				listener.fireCusEvent(new CusEvent(this));
			} catch (Exception e) {
				Log.e("zph", "", e);
			}
		}
	}
}
