package com.melvino.gmf.MyUI;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvino.gmf.R;
import com.roamer.slidelistview.SlideBaseAdapter;

import java.util.List;
import java.util.Map;

/**
 * Adapter for the swipe lists: binds each row's text views from a map and puts one slide-menu
 * button per menu name in the row's right back view. A button click reports its 1-based place in
 * menuNames together with the clicked view, whose tag is the row's holder array.
 */
public class MySlideAdapter extends SlideBaseAdapter {
	/** Width of one slide-menu button, in dp. */
	private static final int MENU_WIDTH_DP = 72;

	List<Map<String, String>> mData;
	int resource;
	String[] from;
	int[] to;
	String[] menuNames;
	int rightMenuNum;
	String idField;
	IBtnClick iBtnClick;

	public MySlideAdapter(Context context, List<Map<String, String>> data,
			int resource, String[] from, int[] to, String[] menuNames,
			String idField) {
		super(context);
		this.mData = data;
		this.resource = resource;
		this.from = from;
		this.to = to;
		this.menuNames = menuNames == null ? new String[0] : menuNames;
		this.rightMenuNum = this.menuNames.length;
		this.idField = idField;
	}

	public void setOnBtnClick(IBtnClick iBtnClick) {
		this.iBtnClick = iBtnClick;
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = createConvertView(position);
			// to.length content slots, then one slot per menu button.
			View[] views = new View[to.length + rightMenuNum];
			for (int i = 0; i < to.length; i++) {
				views[i] = v.findViewById(to[i]);
			}
			setRightSlide(views, v);
			v.setTag(views);
		}
		View[] holders = (View[]) v.getTag();
		Map<String, String> row = mData.get(position);
		String id = valueOf(row.get(idField));
		for (int i = 0; i < to.length; i++) {
			TextView tv = (TextView) holders[i];
			tv.setText(valueOf(row.get(from[i])));
			tv.setTag(id);
		}
		setClickListener(holders);
		return v;
	}

	@Override
	public int getFrontViewId(int position) {
		return resource;
	}

	@Override
	public int getLeftBackViewId(int position) {
		return 0;
	}

	@Override
	public int getRightBackViewId(int position) {
		return rightMenuNum > 0 ? R.layout.slide_right_menu : 0;
	}

	/**
	 * Adds one button per menu name to the row's right back view and stores the k-th one in
	 * views[to.length + k].
	 */
	void setRightSlide(View[] views, View convertView) {
		ViewGroup menu = (ViewGroup) convertView
				.findViewById(com.example.swiplistview.R.id.slide_id_right_back_view);
		if (menu == null) {
			return;
		}
		menu.removeAllViews();
		int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				MENU_WIDTH_DP, mContext.getResources().getDisplayMetrics());
		for (int k = 0; k < rightMenuNum; k++) {
			TextView tv = new TextView(mContext);
			tv.setText(menuNames[k]);
			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			tv.setTextColor(mContext.getResources().getColor(R.color.slideMenuText));
			// The last button (delete, cancel, top-up ...) stands out from the others.
			int color = k == rightMenuNum - 1 ? R.color.slideMenuLast : R.color.menu;
			tv.setBackgroundColor(mContext.getResources().getColor(color));
			menu.addView(tv, new LinearLayout.LayoutParams(width,
					ViewGroup.LayoutParams.MATCH_PARENT));
			views[to.length + k] = tv;
		}
	}

	/**
	 * Tags every menu button with the holder array and reports its click as the button's 1-based
	 * place in menuNames.
	 */
	void setClickListener(View[] holders) {
		for (int k = 0; k < rightMenuNum; k++) {
			View btn = holders[to.length + k];
			if (btn == null) {
				continue;
			}
			final int ordernum = k + 1;
			btn.setTag(holders);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (iBtnClick != null) {
						iBtnClick.SetOnBtnClick(ordernum, v);
					}
				}
			});
		}
	}

	private static String valueOf(Object o) {
		return o == null ? "" : o.toString();
	}

	public interface IBtnClick {
		public void SetOnBtnClick(int ordernum, View v);
	}
}
