/*
 * Base listener for custom events; callers override fireCusEvent to read the event's
 * EventSourceObject.
 */
package com.melvino.gmf.MyEvent;

import java.util.EventListener;

import org.json.JSONException;

public class CusEventListener implements EventListener {
	public void fireCusEvent(CusEvent e) throws JSONException{
		EventSourceObject eObject = (EventSourceObject)e.getSource();
	}
}
