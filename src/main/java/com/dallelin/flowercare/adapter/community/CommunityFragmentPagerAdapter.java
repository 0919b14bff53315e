/*
 * Supplies a two-tab fragment pager. Tab labels come from string resources, and pages come from a
 * caller-supplied fragment list, matched by index.
 */
package com.dallelin.flowercare.adapter.community;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dallelin.flowercare.R;

import java.util.List;

import com.dallelin.flowercare.utils.ResourceUtils;

/**
 * 社区适配器
 */

public class CommunityFragmentPagerAdapter extends FragmentPagerAdapter {

    //Titles
    public String[] titles = new String[]{ResourceUtils.getString(R.string.community_tab_recommend), ResourceUtils.getString(R.string.community_tab_channel)};


    /**
     * Must hold at least as many fragments as there are titles, since position n shows
     * fragments.get(n) under titles[n].
     */
    public List<Fragment> fragments;

    public CommunityFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public int getCount() {

        // The page count follows the titles array, not the fragment list, so it is always two
        // whatever list is passed in.
        return titles.length;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
