/*
 * Arranges child views in a grid of equal square cells, three to a row, each side a third of the
 * given width. setGridAdapter replaces all children from an adapter and re-applies the current
 * item click listener, so adapter and listener may be set in either order.
 */
package com.melvino.gmf.MyUI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays the adapter's views out in equal cells, three to a row.
 */
public class MyGridLayout extends ViewGroup {
	public interface GridAdapter {
		View getView(int index);

		int getCount();
	}

	public interface OnItemClickListener {
		void onItemClick(View v, int index);
	}

	private static final int COLUMNS = 3;
	private OnItemClickListener onItemClickListener;

	public MyGridLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyGridLayout(Context context) {
		super(context);
	}

	public void setGridAdapter(GridAdapter adapter) {
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			addView(adapter.getView(i));
		}
		setOnItemClickListener(onItemClickListener);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		onItemClickListener = listener;
		for (int i = 0; i < getChildCount(); i++) {
			final int index = i;
			getChildAt(i).setOnClickListener(listener == null ? null : new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the field at click time; index is the position the child had when it
					// was wired.
					onItemClickListener.onItemClick(v, index);
				}
			});
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int cell = width / COLUMNS;
		int spec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(spec, spec);
		}
		// Rounds up: with width 1080 the cell is 360, and 7 children give (7 + 2) / 3 = 3 rows,
		// 1080 pixels, before resolveSize applies the parent's limit.
		int rows = (getChildCount() + COLUMNS - 1) / COLUMNS;
		setMeasuredDimension(width, resolveSize(rows * cell, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int cell = (r - l) / COLUMNS;
		for (int i = 0; i < getChildCount(); i++) {
			// Child i goes to column i % 3 and row i / 3: with cell 360, child 4 lands at left
			// 360, top 360. The integer division leaves up to 2 pixels unused on the right.
			int left = (i % COLUMNS) * cell;
			int top = (i / COLUMNS) * cell;
			getChildAt(i).layout(left, top, left + cell, top + cell);
		}
	}
}
