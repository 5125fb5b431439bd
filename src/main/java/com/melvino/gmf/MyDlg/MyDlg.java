/*
 * Shared base of the app's form dialogs. The constructor keeps the activity and title, init builds
 * and shows the AlertDialog, and subclasses then look their fields up in layout and call iDlgClick
 * after saving. layout and alertDialog are null until init runs, so subclass setup must come after
 * it.
 */
package com.melvino.gmf.MyDlg;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.melvino.gmf.R;

/**
 * Base of the form dialogs. init inflates the form layout, writes the title into mydlg_title,
 * lets btnCanel_dialog close the dialog and shows it; subclasses wire btnOk_dlg themselves.
 */
public abstract class MyDlg implements IMyDlg {
	protected View layout;
	protected AlertDialog alertDialog;
	protected IDlgClick iDlgClick;
	private Activity mActivity;
	private String mTitle;

	public MyDlg(Activity activity, String title) {
		mActivity = activity;
		mTitle = title;
	}

	/**
	 * Inflates and shows the dialog at once, so layout can be searched right after this call.
	 */
	public void init(int layoutId) {
		layout = LayoutInflater.from(mActivity).inflate(layoutId, null);
		TextView tvTitle = (TextView) layout.findViewById(R.id.mydlg_title);
		if (tvTitle != null) {
			tvTitle.setText(mTitle);
		}
		View btnCanel = layout.findViewById(R.id.btnCanel_dialog);
		if (btnCanel != null) {
			btnCanel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// alertDialog is assigned further down in init, before show, so it is set by
					// the time a click can arrive.
					alertDialog.dismiss();
				}
			});
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setView(layout);
		alertDialog = builder.create();
		alertDialog.show();
	}

	/** Forms without checks accept any input. */
	public boolean checkInput() {
		return true;
	}

	public void setOkBtnClick(IDlgClick iDlgClick) {
		// MyDlgIncome reads this field only when a save finishes, so setting it after init still
		// works.
		this.iDlgClick = iDlgClick;
	}

	/** Called with true after the dialog saved successfully. */
	public interface IDlgClick {
		public void OnClickBtn(Boolean isOK);
	}
}
