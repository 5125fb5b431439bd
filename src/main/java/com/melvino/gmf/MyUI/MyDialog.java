/*
 * Builds and shows a two-button AlertDialog inside the constructor, so callers attach the OK
 * callback with setOnClickBtn afterwards. The positive button calls the callback, if one is set,
 * and then dismisses.
 */
package com.melvino.gmf.MyUI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Yes/no confirmation that shows itself when created. Only the OK button calls back (with true);
 * the cancel button just closes it.
 */
public class MyDialog {
	private AlertDialog alertDialog;
	private IClick iClick;

	/** Delete confirmation. */
	public MyDialog(Activity activity) {
		// Only the texts differ; it behaves the same as the four-argument constructor.
		this(activity, "是否删除", "删除", "不删除");
	}

	public MyDialog(Activity activity, String title, String okText, String cancelText) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(title);
		builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The listener is read now, because callers set it after the constructor.
				if (iClick != null) {
					iClick.OnClickBtn(Boolean.TRUE);
				}
				// Dismiss comes after the callback, so the callback runs while the dialog is still
				// up.
				alertDialog.dismiss();
			}
		});
		builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel never calls iClick, so callers only ever receive true.
				alertDialog.dismiss();
			}
		});
		alertDialog = builder.create();
		alertDialog.show();
	}

	public void setOnClickBtn(IClick iClick) {
		this.iClick = iClick;
	}

	public interface IClick {
		public void OnClickBtn(Boolean isOK);
	}
}
