/*
 * Adapter for sale rows, each with a minus button and a plus button. getView builds or reuses the
 * view array stored in the tag. It fills every content TextView from the row's map and tags each
 * one with the id field. It then tags both buttons with a single map holding the row's id and
 * price. Clicks go to the IAddPlusClick callback registered with setOnAddPlusClick, which gets the
 * order number and the clicked view and can read the id and price from the view's tag.
 */
package com.melvino.gmf.MyUI;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvino.gmf.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MySlideAdapterGoodssale extends MySlideAdapter {

	public MySlideAdapterGoodssale(Context context,
			List<Map<String, String>> data, int resource, String[] from,
			int[] to, String[] menuNames, String idField) {
		super(context, data, resource, from, to, menuNames, idField);
	}

	/**
	 * Set through setOnAddPlusClick and read only when a button is clicked, not when a row is
	 * bound.
	 */
	IAddPlusClick iAddPlusClick;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if(v == null){
			v = createConvertView(position);
			// Sized for the content, the menu and two button slots. The buttons are stored after
			// the menu, at to.length+rightMenuNum and to.length+rightMenuNum+1.
			View[] views = new View[to.length + rightMenuNum+2];
			for(int i=0;i<to.length;i++){
				views[i] = v.findViewById(to[i]);
			}
			setRightSlide(views, v);
			views[to.length + rightMenuNum] = v.findViewById(R.id.txtplus_goodssale);
			views[to.length + rightMenuNum + 1] = v.findViewById(R.id.txtadd_goodssale);
			v.setTag(views);
		}

		View[] holders = (View[]) v.getTag();
		int len = holders.length;

		// The bound leaves out the menu views and the two buttons, so only the to.length content
		// views are cast to TextView.
		for(int i=0;i<len - rightMenuNum-2;i++){
			((TextView) holders[i]).setText(mData.get(position).get(from[i]));
			((TextView) holders[i]).setTag(mData.get(position).get(idField));
		}
		// A new map is built for each bind and shared by both buttons, so a recycled view carries
		// the current row's id and price.
		HashMap<String,String> hashMap = new HashMap<>();
		hashMap.put("id",mData.get(position).get("id"));
		hashMap.put("price",mData.get(position).get("price"));
		TextView tvplus = (TextView) holders[to.length + rightMenuNum];
		tvplus.setTag(hashMap);
		TextView tvadd = (TextView) holders[to.length + rightMenuNum + 1];
		tvadd.setTag(hashMap);
		// Listeners are replaced on every bind. The ordernum is 1 for the minus button (txtplus) and 2
		// for the plus button (txtadd).
		tvplus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				iAddPlusClick.OnAddPlusClick(1,v);
			}
		});
		tvadd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				iAddPlusClick.OnAddPlusClick(2,v);
			}
		});

		setClickListener(holders);

		return v;
	}
	public  void setOnAddPlusClick(IAddPlusClick iAddPlusClick){
		this.iAddPlusClick = iAddPlusClick;
	}
	/**
	 * Contract for button clicks; getView passes an ordernum of 1 or 2.
	 */
	public interface IAddPlusClick{
		public void OnAddPlusClick(int ordernum,View v);
	}
}
