/*
 * Declares a dialog contract: fill from existing values, validate input, set up from a layout id,
 * and take an OK-button callback.
 */
package com.melvino.gmf.MyDlg;

public interface IMyDlg {
	
	public void initData(final String[] strs,String id);
	public boolean checkInput();
	public void init(int layoutId);
	public void setOkBtnClick(MyDlg.IDlgClick iDlgClick);
}
