/*
 * Supplies the main screen's pages to a ViewPager, with the page count and titles given by the
 * caller and a new fragment built on each getItem call.
 */
package com.ellevel.gui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Pages of the main screen: the Backup tab (position 0) and the Restore tab (position 1).
 */
public class ViewPagerAdapter extends FragmentStatePagerAdapter {

	CharSequence titles[];
	int numbOfTabs;
	MainActivity activity;

	public ViewPagerAdapter(FragmentManager fm, CharSequence titles[], int numbOfTabs, MainActivity activity) {
		super(fm);
		this.titles = titles;
		this.numbOfTabs = numbOfTabs;
		this.activity = activity;
	}

	@Override
	public Fragment getItem(int position) {
		// Position 0 gives the backup page; every other position gives the restore page.
		if (position == 0) {
			return new BackupFragment();
		}
		return new RestoreFragment();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}

	@Override
	public int getCount() {
		return numbOfTabs;
	}
}
