package com.renrevan.apps.lockscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * The horizontal scroll view of the thumbnail strip. setScrollXY keeps the strip at the given
 * scroll position through the next layout, which a re-laid thumbnail would otherwise reset.
 */
public class MyScrollView extends HorizontalScrollView {
	private int keptScrollX = -1;

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollXY(int x) {
		keptScrollX = x;
		scrollTo(x, getScrollY());
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (keptScrollX >= 0) {
			scrollTo(keptScrollX, getScrollY());
			keptScrollX = -1;
		}
	}
}
