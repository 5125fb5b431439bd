package com.melvino.gmf.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Today's date, and days from it, as the screens show them.
 */
public class DateHelper {
	public static String getNowDayStr() {
		return getNowDayPreMonth(0);
	}

	/** Today moved by the given days, "yyyy年MM月dd日". */
	public static String getNowDayPreMonth(int days) {
		return format("yyyy年MM月dd日", days);
	}

	/** Today plus the given days, "M月d日". */
	public static String getNowDayAdddays(int days) {
		return format("M月d日", days);
	}

	public static String GetCurrentYear() {
		return format("yyyy", 0);
	}

	private static String format(String pattern, int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, days);
		return new SimpleDateFormat(pattern).format(calendar.getTime());
	}
}
