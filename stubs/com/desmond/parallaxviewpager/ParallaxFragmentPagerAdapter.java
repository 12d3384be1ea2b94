/*
 * Stand-in for ParallaxFragmentPagerAdapter of the parallax view pager library
 * (com.desmond.parallaxviewpager), which no package registry serves. Written from its caller
 * HomeActivity: a fragment pager adapter with a fixed number of pages; the subclass makes them.
 */
package com.desmond.parallaxviewpager;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public abstract class ParallaxFragmentPagerAdapter extends FragmentPagerAdapter {

    private final int mNumFragments;

    public ParallaxFragmentPagerAdapter(FragmentManager fm, int numFragments) {
        super(fm);
        mNumFragments = numFragments;
    }

    @Override
    public int getCount() {
        return mNumFragments;
    }
}
