/*
 * Stand-in for ListViewFragment of the parallax view pager library
 * (com.desmond.parallaxviewpager), which no package registry serves. Written from its caller
 * HomeFragment: a page holding a list; while the host's header shows, the list leaves the
 * header's height free above its first row, and its scrolling moves the header up
 * (ParallaxViewPagerBaseActivity.scrollHeader) before the page's own listener hears of it.
 */
package com.desmond.parallaxviewpager;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListView;

public class ListViewFragment extends Fragment {

    protected ListView mListView;
    /** This page's index in the host's ViewPager. */
    protected int mPosition;
    private listenerOnListviewScroll mScrollListener;

    public interface listenerOnListviewScroll {
        void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    public void setListenerOnListviewScroll(listenerOnListviewScroll listener) {
        mScrollListener = listener;
    }

    protected void setListViewOnScrollListener() {
        mListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ParallaxViewPagerBaseActivity host = (ParallaxViewPagerBaseActivity) getActivity();
                if (host == null || host.mHeader == null) return;
                int top = host.mHeader.getVisibility() == View.VISIBLE ? host.mHeaderHeight : 0;
                if (mListView.getPaddingTop() != top) {
                    mListView.setPadding(mListView.getPaddingLeft(), top, mListView.getPaddingRight(), mListView.getPaddingBottom());
                    // Once laid out with the new padding, keep the first row just below the header.
                    final int first = mListView.getFirstVisiblePosition();
                    mListView.post(new Runnable() {
                        @Override
                        public void run() {
                            mListView.setSelection(first);
                        }
                    });
                }
            }
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                ParallaxViewPagerBaseActivity host = (ParallaxViewPagerBaseActivity) getActivity();
                if (host != null && host.mHeader != null && host.mViewPager != null
                        && host.mViewPager.getCurrentItem() == mPosition) {
                    host.scrollHeader(getScrollY(view));
                }
                if (mScrollListener != null) {
                    mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    /** Pixels the list has scrolled from its top, assuming rows of the first visible row's height. */
    private static int getScrollY(AbsListView view) {
        View first = view.getChildAt(0);
        if (first == null) return 0;
        return view.getPaddingTop() - first.getTop() + view.getFirstVisiblePosition() * first.getHeight();
    }
}
