package com.melvino.gmf.MyUI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * A LinearLayout row that keeps every touch for itself, so its touch listener also gets the taps
 * that land on the read-only fields inside it.
 */
public class MyLay extends LinearLayout {

	public MyLay(Context context) {
		super(context);
	}

	public MyLay(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyLay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}
}
