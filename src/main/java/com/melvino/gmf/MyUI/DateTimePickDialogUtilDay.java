/*
 * Date-only counterpart of DateTimePickDialogUtil. A single DatePicker is the dialog view, its
 * changes are copied into a Calendar and shown in the title, and the positive button writes the
 * formatted day. setCancelEmpty lets the cancel button also serve to clear the field.
 */
package com.melvino.gmf.MyUI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date-only picker dialog built in code. "设置" writes the day into the given EditText as
 * "yyyy年MM月dd日"; "取消" leaves it unchanged, or clears it after setCancelEmpty(true). The initial
 * value is "yyyy年MM月dd日", optionally followed by " HH:mm"; anything else starts at today.
 */
public class DateTimePickDialogUtilDay implements DatePicker.OnDateChangedListener {

	static final String PATTERN = "yyyy年MM月dd日";

	private final Activity activity;
	private final String initDate;
	private boolean cancelEmpty = false;
	private DatePicker datePicker;
	private AlertDialog ad;
	private final Calendar calendar = Calendar.getInstance();

	public DateTimePickDialogUtilDay(Activity activity, String initDate) {
		this.activity = activity;
		this.initDate = initDate;
	}

	/** When true, the cancel button empties the EditText. */
	public void setCancelEmpty(boolean cancelEmpty) {
		this.cancelEmpty = cancelEmpty;
	}

	/** Shows the dialog; the positive button fills inputDate. */
	@SuppressWarnings("deprecation")
	public AlertDialog dateTimePicKDialogJustDay(final EditText inputDate) {
		Date init = parse(initDate);
		// Unparseable text falls back to today; only the day part matters, since format never
		// shows the time.
		calendar.setTime(init != null ? init : new Date());

		datePicker = new DatePicker(activity);
		datePicker.setCalendarViewShown(false);
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), this);

		ad = new AlertDialog.Builder(activity)
				.setTitle(format(calendar))
				.setView(datePicker)
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						readPicker();
						// Reading the picker again picks up a value still being typed that has not
						// fired onDateChanged.
						inputDate.setText(format(calendar));
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// checked when the button is pressed, so a later setCancelEmpty still counts
						if (cancelEmpty) {
							inputDate.setText("");
						}
					}
				}).show();
		return ad;
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		readPicker();
		// ad is null until show() returns, so a change before that only updates calendar.
		if (ad != null) {
			ad.setTitle(format(calendar));
		}
	}

	private void readPicker() {
		datePicker.clearFocus();
		// Only the date fields change; the time of day left over from initialization never reaches
		// the text.
		calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
	}

	/** "yyyy年MM月dd日", zero-padded (11 characters). */
	static String format(Calendar c) {
		// Month + 1 because Calendar months start at 0; 11 characters is the length the expense
		// form checks for.
		return String.format(Locale.US, "%04d年%02d月%02d日", c.get(Calendar.YEAR),
				c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
	}

	/** The leading date part read with PATTERN, or null when there is none. */
	static Date parse(String text) {
		if (text == null || text.trim().length() < 1) {
			return null;
		}
		SimpleDateFormat df = new SimpleDateFormat(PATTERN, Locale.US);
		// Non-lenient, so an impossible day such as month 02 day 30 yields null, not a rolled-over
		// date.
		df.setLenient(false);
		return df.parse(text.trim(), new ParsePosition(0));
	}
}
