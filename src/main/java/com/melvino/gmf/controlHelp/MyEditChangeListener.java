package com.melvino.gmf.controlHelp;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * TextWatcher that reports each finished text change through ITextChanged.
 */
public class MyEditChangeListener implements TextWatcher {
	private ITextChanged iTextChanged;

	public MyEditChangeListener() {
	}

	public void setTextChanged(ITextChanged iTextChanged) {
		this.iTextChanged = iTextChanged;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/** Called here rather than in onTextChanged, so the callback may set the text again. */
	@Override
	public void afterTextChanged(Editable s) {
		if (iTextChanged != null) {
			iTextChanged.onTextChanged();
		}
	}

	public interface ITextChanged {
		public void onTextChanged();
	}
}
