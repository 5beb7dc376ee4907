/*
 * Same pager adapter over a fragment list and a title list, but built on FragmentStatePagerAdapter
 * and with an optional page count passed in as a string.
 */
package com.landatro.doctormrb.scanreport.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class ViewPagerWithStateFragmentAdpter extends FragmentStatePagerAdapter {
    ArrayList<Fragment> fragments;
    ArrayList<String> titles;
    private String totalCount;

    public ViewPagerWithStateFragmentAdpter(FragmentManager fm, ArrayList<Fragment> fragmentList, ArrayList<String> titleList) {
        super(fm);
        this.fragments = fragmentList;
        this.titles = titleList;
    }

    /**
     * When total_count is non-empty, it replaces the list size as the page count; see getCount.
     */
    public ViewPagerWithStateFragmentAdpter(FragmentManager fm, ArrayList<Fragment> fragmentList, ArrayList<String> titleList,String total_count) {
        super(fm);
        this.fragments = fragmentList;
        this.titles = titleList;
        this.totalCount = total_count;
    }

    @Override
    public Fragment getItem(int position) {
        return (fragments.get(position % fragments.size()));
    }

    @Override
    public int getItemPosition(Object object) {

        return POSITION_NONE;

    }

    @Override
    public int getCount() {
        // A numeric totalCount wins even when it exceeds the list, e.g. "10" over 4 fragments
        // gives 10 pages that getItem wraps by modulo. Text that is not a number throws
        // NumberFormatException.
        return totalCount != null && !"".equals(totalCount) ? Integer.parseInt(totalCount) : fragments != null ? fragments.size() : 0;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return (titles != null && titles.size() > position ? titles.get(position) : "");

    }

}
