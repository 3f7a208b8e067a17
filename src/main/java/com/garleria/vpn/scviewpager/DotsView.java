/*
 * Builds one ImageView per page in a centred horizontal row and marks the current page by swapping
 * drawables. setDotRessource must come before setNumberOfPage, because dots take their drawables
 * only when selectDot runs.
 */
package com.garleria.vpn.scviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of page dots; the dot of the current page shows the selected drawable.
 */
public class DotsView extends LinearLayout {

	private int selectedRes;
	private int unselectedRes;

	public DotsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
	}

	public void setDotRessource(int selectedRes, int unselectedRes) {
		this.selectedRes = selectedRes;
		this.unselectedRes = unselectedRes;
	}

	public void setNumberOfPage(int pages) {
		removeAllViews();
		// 4 dp in pixels; at density 2.0 each side gets 8 px, so neighbouring dots sit 16 px
		// apart.
		int margin = (int) (4 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < pages; i++) {
			ImageView dot = new ImageView(getContext());
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(margin, 0, margin, 0);
			addView(dot, params);
		}
		selectDot(0);
	}

	/**
	 * A position outside 0 to count-1 leaves every dot unselected.
	 */
	public void selectDot(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			((ImageView) getChildAt(i)).setImageResource(i == position ? selectedRes : unselectedRes);
		}
	}
}
