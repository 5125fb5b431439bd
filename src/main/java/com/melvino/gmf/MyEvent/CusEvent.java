/*
 * Carries an EventSourceObject as its source when that object notifies its listeners.
 */
package com.melvino.gmf.MyEvent;

import java.util.EventObject;

/**
 * Fired by an EventSourceObject; listeners read the value back from the source.
 */
public class CusEvent extends EventObject {
	public CusEvent(Object source) {
		super(source);
	}
}
