package com.garleria.vpn.scviewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * ViewPager that drives registered SCViewAnimation instances while paging.
 */
public class SCViewPager extends ViewPager {

	/**
	 * Every animation receives each scroll update, in the order it was added.
	 */
	private ArrayList<SCViewAnimation> mViewAnimation = new ArrayList<SCViewAnimation>();

	public SCViewPager(Context context) {
		super(context);
		setListener();
	}

	public SCViewPager(Context context, AttributeSet attr) {
		super(context, attr);
		setListener();
	}

	// When scrolling settles, reset every page's animation and then mark
	// the pages before the current one as fully passed.
	private void setListener() {
		addOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// 0 is ViewPager.SCROLL_STATE_IDLE.
				if (state == 0) {
					// First every index, from getChildCount() down to 0, is reset to offset 0. The
					// next loop must come after this, or the reset would overwrite it.
					for (int i = getChildCount(); i >= 0; i--) {
						for (int j = 0; j < mViewAnimation.size(); j++) {
							mViewAnimation.get(j).applyAnimation(i, 0);
						}
					}
					// Pages before the current item get offset 1, the fully passed state.
					for (int i = 0; i < getCurrentItem(); i++) {
						for (int j = 0; j < mViewAnimation.size(); j++) {
							mViewAnimation.get(j).applyAnimation(i, 1);
						}
					}
				}
			}
		});
	}

	/**
	 * Animations are never removed, and adding the same one twice applies it twice per update.
	 */
	public void addAnimation(SCViewAnimation inViewAnimation) {
		mViewAnimation.add(inViewAnimation);
	}

	/**
	 * Forwards the current position and offset to every registered animation.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Calls super first, so ViewPager's own scroll handling runs before the animations.
		super.onPageScrolled(position, positionOffset, positionOffsetPixels);
		for (int j = 0; j < mViewAnimation.size(); j++) {
			mViewAnimation.get(j).applyAnimation(position, positionOffset);
		}
	}
}
