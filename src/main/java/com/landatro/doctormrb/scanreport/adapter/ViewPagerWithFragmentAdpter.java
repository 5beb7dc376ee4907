/*
 * Serves a fixed, caller-supplied list of fragments to a ViewPager, with an optional parallel list
 * of tab titles. Returning POSITION_NONE makes every notifyDataSetChanged treat each existing page
 * as gone, so the pager re-adds them all.
 */
package com.landatro.doctormrb.scanreport.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class ViewPagerWithFragmentAdpter extends FragmentPagerAdapter {
    ArrayList<Fragment> fragments;
    ArrayList<String> titles;

    public ViewPagerWithFragmentAdpter(FragmentManager fm, ArrayList<Fragment> fragmentList, ArrayList<String> titleList) {
        super(fm);
        this.fragments = fragmentList;
        this.titles = titleList;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions past the end wrap around: with 3 fragments, position 4 maps to index 1.
        return (fragments.get(position % fragments.size()));
    }

    @Override
    public int getItemPosition(Object object) {

        return POSITION_NONE;

    }

    @Override
    public int getCount() {
        return fragments != null ? fragments.size() : 0;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return (titles != null && titles.size() > position ? titles.get(position) : "");

    }

}
