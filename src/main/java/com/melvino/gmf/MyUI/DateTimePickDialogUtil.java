/*
 * Builds a date-and-time dialog from a DatePicker and a 24-hour TimePicker stacked in a
 * ScrollView. dateTimePicKDialog seeds one Calendar from the initial text. Every picker change
 * copies both pickers into that Calendar through readPickers and shows it in the title, and the
 * positive button copies once more and writes the formatted value. Each call replaces the pickers
 * and ad, so one instance serves one dialog at a time.
 */
package com.melvino.gmf.MyUI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time picker dialog built in code. "设置" writes the choice into the given EditText as
 * "yyyy年MM月dd日 HH:mm"; "取消" leaves it unchanged. The initial value in that same pattern seeds
 * the pickers, anything else starts at now.
 */
public class DateTimePickDialogUtil implements DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {

	static final String PATTERN = "yyyy年MM月dd日 HH:mm";

	private final Activity activity;
	private final String initDateTime;
	private DatePicker datePicker;
	private TimePicker timePicker;
	private AlertDialog ad;
	private final Calendar calendar = Calendar.getInstance();

	public DateTimePickDialogUtil(Activity activity, String initDateTime) {
		this.activity = activity;
		this.initDateTime = initDateTime;
	}

	/** Shows the dialog; the positive button fills inputDate. */
	@SuppressWarnings("deprecation")
	public AlertDialog dateTimePicKDialog(final EditText inputDate) {
		Date init = parse(initDateTime);
		// Text that fails parse, such as an empty field, starts the pickers at the current time.
		calendar.setTime(init != null ? init : new Date());

		LinearLayout lay = new LinearLayout(activity);
		lay.setOrientation(LinearLayout.VERTICAL);

		datePicker = new DatePicker(activity);
		datePicker.setCalendarViewShown(false);
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), this);
		lay.addView(datePicker, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		timePicker = new TimePicker(activity);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		timePicker.setOnTimeChangedListener(this);
		lay.addView(timePicker, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		ScrollView scroll = new ScrollView(activity);
		// The ScrollView lets both pickers be reached on screens too short to show them together.
		scroll.addView(lay);

		ad = new AlertDialog.Builder(activity)
				.setTitle(format(calendar))
				.setView(scroll)
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Reading the pickers again here picks up a value typed into a field that
						// has not yet fired a change.
						readPickers();
						inputDate.setText(format(calendar));
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
		return ad;
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		readPickers();
		// ad is assigned only once show() returns, so an earlier change just updates calendar.
		if (ad != null) {
			ad.setTitle(format(calendar));
		}
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// The arguments are unused: onDateChanged reads both pickers itself, so one path serves
		// both date and time changes.
		onDateChanged(null, 0, 0, 0);
	}

	@SuppressWarnings("deprecation")
	private void readPickers() {
		// clearFocus commits text still being typed in a picker field before its value is read.
		datePicker.clearFocus();
		timePicker.clearFocus();
		calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
				timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
	}

	/** "yyyy年MM月dd日 HH:mm", zero-padded (17 characters). */
	static String format(Calendar c) {
		// Calendar months start at 0, hence the + 1; Locale.US keeps the digits in ASCII.
		return String.format(Locale.US, "%04d年%02d月%02d日 %02d:%02d", c.get(Calendar.YEAR),
				c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY),
				c.get(Calendar.MINUTE));
	}

	/** The text read with PATTERN, or null when it is empty or not in that form. */
	static Date parse(String text) {
		if (text == null || text.trim().length() < 1) {
			return null;
		}
		SimpleDateFormat df = new SimpleDateFormat(PATTERN, Locale.US);
		// Non-lenient parsing rejects impossible values such as month 02 day 30 instead of rolling
		// them over. With a ParsePosition, a failure returns null rather than throwing, and any
		// text after the minutes is ignored.
		df.setLenient(false);
		return df.parse(text.trim(), new ParsePosition(0));
	}
}
