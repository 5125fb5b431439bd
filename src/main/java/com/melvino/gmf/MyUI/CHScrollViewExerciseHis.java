/*
 * Keeps the horizontal offset of every row of a table in step. Each view finds its
 * ExerciseHistoryActivity once, at construction. Touching a view makes it the activity's
 * mTouchView, and only that view forwards its scroll changes, which the activity applies to the
 * other rows. Without the owning activity the view scrolls on its own and forwards nothing.
 */
package com.melvino.gmf.MyUI;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.melvino.gmf.exercise.ExerciseHistoryActivity;

/**
 * Horizontal scroll view of one row (or the header) of the table in
 * ExerciseHistoryActivity (历史记录).
 * The row the user touches becomes the activity's mTouchView, and its scrolling is passed to the
 * activity, which moves all other rows to the same offset.
 */
public class CHScrollViewExerciseHis extends HorizontalScrollView {

	ExerciseHistoryActivity activity;

	public CHScrollViewExerciseHis(Context context) {
		super(context);
		activity = findActivity(context);
	}

	public CHScrollViewExerciseHis(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = findActivity(context);
	}

	public CHScrollViewExerciseHis(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		activity = findActivity(context);
	}

	/** The owning ExerciseHistoryActivity, unwrapping context wrappers; null elsewhere (e.g. in a layout preview). */
	static ExerciseHistoryActivity findActivity(Context context) {
		while (context != null) {
			if (context instanceof ExerciseHistoryActivity) {
				return (ExerciseHistoryActivity) context;
			}
			if (!(context instanceof ContextWrapper)) {
				break;
			}
			// An activity can sit under wrapper contexts, so the chain of base contexts is
			// followed; a non-wrapper, or a wrapper whose base is itself, ends the search.
			Context base = ((ContextWrapper) context).getBaseContext();
			if (base == context) {
				break;
			}
			context = base;
		}
		return null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (activity != null) {
			// Set before super, so the scroll that super causes is already attributed to this row.
			// It stays set after the finger lifts, so a fling keeps driving the other rows.
			activity.mTouchView = this;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// only the touched view drives the others; the ones it moves do not echo back
		if (activity != null && activity.mTouchView == this) {
			activity.onScrollChanged(l, t, oldl, oldt);
		}
	}
}
