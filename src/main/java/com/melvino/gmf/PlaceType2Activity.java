/*
 * Keeps PlaceTypeActivity's behavior and, once its onCreate has run, inserts a "全部类型" row with id
 * -1 and a separator line at the top of root.
 */
package com.melvino.gmf;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.LinearLayout;

public class PlaceType2Activity extends PlaceTypeActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addAllType();


	}
	  @Override   
	    public boolean onKeyDown(int keyCode, KeyEvent event){     
	        return super.onKeyDown(keyCode, event);    
	    }   


	public void addAllType(){
		String tag0="全部类型,-1";
 		LinearLayout lay0=GetLinearLayout(tag0);
 		// Index 0 puts the row above the inherited rows, and index 1 puts the line just below it.
 		root.addView(lay0,0);
 		root.addView(getHorLine(),1);
 	}


}
