package com.garleria.vpn.scviewpager;

import android.view.View;

/**
 * Super class for every animation of this view pager.
 */
public abstract class SCPageAnimation {
	public int page;

	/**
	 * Subclasses apply their effect to the given page view at the given position.
	 */
	public abstract void applyTransformation(View page, float position);
}
