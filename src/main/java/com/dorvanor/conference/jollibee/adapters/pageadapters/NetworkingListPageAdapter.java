/*
 * Supplies the networking screen's pager with fragments and tab titles held in two parallel lists,
 * filled through addFragment.
 */
package com.dorvanor.conference.jollibee.adapters.pageadapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The tabs of the networking screen: each page is a fragment with the title its tab shows.
 */
public class NetworkingListPageAdapter extends FragmentPagerAdapter {

    private final List<Fragment> mFragmentList = new ArrayList<>();
    private final List<String> mFragmentTitleList = new ArrayList<>();

    public NetworkingListPageAdapter(FragmentManager fragmentManager) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    /**
     * Both lists grow together, so index i of each belongs to the same page, and getItem,
     * getPageTitle and getCount stay in step.
     */
    public void addFragment(Fragment fragment, String title) {
        mFragmentList.add(fragment);
        mFragmentTitleList.add(title);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles come from the parallel list by position: the second fragment added shows the
        // second title on its tab.
        return mFragmentTitleList.get(position);
    }
}
