// Stand-in for the com.roamer.slidelistview list widget, written from the app's calls.
package com.roamer.slidelistview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.example.swiplistview.R;

/**
 * Adapter base for SlideListView rows. A row is a FrameLayout holding the right back view, the
 * left back view and, on top, the front view; SlideListView slides the front view aside to show a
 * back view.
 */
public abstract class SlideBaseAdapter extends BaseAdapter {
	protected Context mContext;
	private LayoutInflater mInflater;

	public SlideBaseAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	/** Layout of the row content; must not be 0. */
	public abstract int getFrontViewId(int position);

	/** Layout shown when the front view slides right, or 0 for none. */
	public abstract int getLeftBackViewId(int position);

	/** Layout shown when the front view slides left, or 0 for none. */
	public abstract int getRightBackViewId(int position);

	/**
	 * Builds an empty row for the position. The back views start invisible, so a closed row
	 * passes its taps to the list.
	 */
	protected View createConvertView(int position) {
		FrameLayout row = new FrameLayout(mContext);
		row.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		int rightId = getRightBackViewId(position);
		if (rightId != 0) {
			addBackView(row, rightId, R.id.slide_id_right_back_view,
					Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		}
		int leftId = getLeftBackViewId(position);
		if (leftId != 0) {
			addBackView(row, leftId, R.id.slide_id_left_back_view,
					Gravity.LEFT | Gravity.CENTER_VERTICAL);
		}

		View front = mInflater.inflate(getFrontViewId(position), row, false);
		front.setId(R.id.slide_id_front_view);
		// The front view covers the back views, so it needs an opaque background.
		if (front.getBackground() == null) {
			front.setBackgroundColor(getWindowColor());
		}
		row.addView(front);
		return row;
	}

	private void addBackView(FrameLayout row, int layoutId, int viewId, int gravity) {
		View back = mInflater.inflate(layoutId, row, false);
		back.setId(viewId);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) back.getLayoutParams();
		lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.gravity = gravity;
		back.setVisibility(View.INVISIBLE);
		row.addView(back, lp);
	}

	private int getWindowColor() {
		TypedArray a = mContext.obtainStyledAttributes(new int[] { android.R.attr.colorBackground });
		int color = a.getColor(0, Color.WHITE);
		a.recycle();
		return Color.alpha(color) == 255 ? color : Color.WHITE;
	}
}
