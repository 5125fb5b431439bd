package com.melvino.gmf.common;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Small helpers shared by the screens.
 */
public class comm {
	public static int dipTopx(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/** The value as text, "" when the key is missing or null. */
	public static String getStringByJSONObject(JSONObject obj, String key) {
		if (obj == null || !obj.has(key) || obj.isNull(key)) {
			return "";
		}
		return obj.optString(key, "");
	}

	/** Epoch milliseconds as "yyyy-MM-dd HH:mm". */
	public static String getDateByLong(String millis) {
		return formatMillis("yyyy-MM-dd HH:mm", millis);
	}

	/** Epoch milliseconds as "yyyy年MM月dd日". */
	public static String getDateByLong2(String millis) {
		return formatMillis("yyyy年MM月dd日", millis);
	}

	private static String formatMillis(String pattern, String millis) {
		try {
			return new SimpleDateFormat(pattern).format(new Date(Long.parseLong(millis.trim())));
		} catch (Exception e) {
			return millis;
		}
	}

	/** The date read with pattern and written back with it, "" when it can't be read. */
	public static String getDateFormat(String pattern, String date) {
		try {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			return format.format(format.parse(date));
		} catch (Exception e) {
			return "";
		}
	}

	public static boolean hasSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The SMS inbox, each message's "body" and "date"; empty when it can't be read. */
	public static ArrayList<HashMap<String, String>> readAllSMS(Context context) {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(Uri.parse("content://sms/inbox"),
					new String[] { "body", "date" }, null, null, "date desc");
			while (cursor != null && cursor.moveToNext()) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("body", cursor.getString(0));
				map.put("date", cursor.getString(1));
				list.add(map);
			}
		} catch (Exception e) {
			list.clear();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}
}
