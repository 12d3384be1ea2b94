/*
 * Stand-in for ParallaxViewPagerBaseActivity of the parallax view pager library
 * (com.desmond.parallaxviewpager), which no package registry serves. Written from its caller
 * HomeActivity: a header view above a ViewPager of list pages; the pages' lists report how far
 * they have scrolled (ListViewFragment) and the subclass moves the header up by scrollHeader.
 */
package com.desmond.parallaxviewpager;

import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public abstract class ParallaxViewPagerBaseActivity extends AppCompatActivity {

    /** The header drawn over the top of the pages; it slides up as the current page's list scrolls. */
    protected View mHeader;
    protected ViewPager mViewPager;
    protected ParallaxFragmentPagerAdapter mAdapter;
    protected int mNumFragments;
    /** Full height of the header; the lists leave this much room above their first row. */
    protected int mHeaderHeight;
    protected int mMinHeaderHeight;
    /** The furthest (negative) translation of the header. */
    protected int mMinHeaderTranslation;

    protected abstract void initValues();

    protected abstract void setupAdapter();

    /** Called with the list's scroll distance in pixels from its top. */
    protected abstract void scrollHeader(int scrollY);
}
