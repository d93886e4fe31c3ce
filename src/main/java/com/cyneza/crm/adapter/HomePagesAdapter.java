/*
 * Supplies a ViewPager with pages taken from a list of BaseFragment instances handed in at
 * construction. The count and each item come straight from that list, so position N is list
 * element N. instantiateItem only logs before deferring to FragmentPagerAdapter, which reuses a
 * fragment already added to the FragmentManager and calls getItem only when none exists.
 */
package com.cyneza.crm.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import com.cyneza.crm.fragments.BaseFragment;

import java.util.List;

public class HomePagesAdapter extends FragmentPagerAdapter {
    private final String TAG = "HomePagesAdapter";
    Context context;
    /**
     * Held by reference, so adding to or removing from the caller's list changes getCount.
     */
    List<BaseFragment> fragments;
    FragmentManager mFragmentManager;

    public HomePagesAdapter(FragmentManager fragmentManager, List<BaseFragment> fragments) {
        super(fragmentManager);
        this.fragments = fragments;
        this.mFragmentManager = fragmentManager;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the same instance on every call; a position outside the list throws
        // IndexOutOfBoundsException.
        return fragments.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Log.d(TAG, "enter instantiateItem " + position);
        return super.instantiateItem(container, position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }
}
