/*
 * Supplies a set number of identical pages, each a bare View filled with the colour the adapter
 * holds when that page is created. The colour travels in the fragment arguments, so a page the
 * FragmentManager rebuilds after a state restore keeps it. Set the count and colour before the
 * pager first asks for pages.
 */
package com.garleria.vpn.scviewpager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * Pages of plain fragments filled with one background colour; what a page shows is drawn over
 * the pager by its host.
 */
public class SCViewPagerAdapter extends FragmentStatePagerAdapter {

	private static final String BACKGROUND_COLOR = "background_color";

	private int numberOfPage = 0;
	private int fragmentBackgroundColor = 0;

	public SCViewPagerAdapter(FragmentManager fragmentManager) {
		// Only the current page is resumed; the others stay started.
		super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
	}

	/**
	 * The pager sees a new count only after notifyDataSetChanged.
	 */
	public void setNumberOfPage(int numberOfPage) {
		this.numberOfPage = numberOfPage;
	}

	public void setFragmentBackgroundColor(int color) {
		this.fragmentBackgroundColor = color;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = new PageFragment();
		Bundle args = new Bundle();
		args.putInt(BACKGROUND_COLOR, fragmentBackgroundColor);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public int getCount() {
		return numberOfPage;
	}

	public static class PageFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View page = new View(inflater.getContext());
			// Reads the colour getItem stored, which also survives recreation of the fragment.
			page.setBackgroundColor(requireArguments().getInt(BACKGROUND_COLOR));
			return page;
		}
	}
}
