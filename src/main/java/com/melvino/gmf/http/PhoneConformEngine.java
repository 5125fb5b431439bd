/*
 * Counts down on tvTip in one-second ticks: start schedules the runnable, and each tick raises
 * haveTime and has the handler show waitTime minus it, rescheduling until haveTime reaches
 * waitTime. For a waitTime of 60 the first tick shows 59, and the sixtieth shows tip and resets
 * the count.
 */
package com.melvino.gmf.http;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.melvino.gmf.MyApp;

public class PhoneConformEngine {
	int TIME = 1000;
	int haveTime = 0;
	int waitTime = MyApp.getInstance().getMsgWaittime();
	TextView tvTip;
	public final static String tip = "重新发送";
	public final static String tip2 = "验证";
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			haveTime++;
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putInt("value", haveTime);
			msg.setData(data);
			handler.sendMessage(msg);
			if (haveTime < waitTime) {
				handler.postDelayed(runnable, TIME);
			} else {
				haveTime = 0;
			}
		}
	};
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			int intTime = waitTime - data.getInt("value");
			if (intTime > 0) {
				tvTip.setText(String.valueOf(intTime));
			} else {
				tvTip.setText(tip);
			}
		}

	};

	public PhoneConformEngine(TextView tvTip) {
		this.tvTip = tvTip;
	}

	public void start() {
		handler.postDelayed(runnable, TIME);
	}

	/**
	 * Removes the pending tick and resets the count, so a later start() counts down in full.
	 */
	public void stop() {
		handler.removeCallbacks(runnable);
		haveTime = 0;
		tvTip.setText(tip2);
	}
}
