package com.lorvevan.gmatesmartplus.util;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A ListView whose rows fall into sections (the records of one day) and which keeps the current
 * section's header pinned at its top; the next section's first row pushes it up and out.
 */
public class PinnedHeaderListView extends ListView {

    /** The adapter side: the header view, and for a row its section state and header content. */
    public interface PinnedHeaderInterface {
        int PINNED_HEADER_GONE = 0;
        int PINNED_HEADER_VISIBLE = 1;
        int PINNED_HEADER_PUSHED_UP = 2;

        View getPinnedHeaderView(ViewGroup parent);

        /** GONE with no rows, PUSHED_UP when the row after this one starts a new section, else VISIBLE. */
        int getPinnedHeaderState(int position);

        /** Shows the header of the section that holds the given row. */
        void configurePinnedHeader(View header, int position);
    }

    private PinnedHeaderInterface mPinnedHeader;
    private View mHeaderView;
    private boolean mHeaderVisible;

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPinnedHeaderInterface(PinnedHeaderInterface pinnedHeader) {
        mPinnedHeader = pinnedHeader;
        mHeaderView = pinnedHeader.getPinnedHeaderView(this);
        requestLayout();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHeaderView == null || getChildCount() == 0) return;
        configureHeaderView(getFirstVisiblePosition());
        if (mHeaderVisible) {
            drawChild(canvas, mHeaderView, getDrawingTime());
        }
    }

    private void configureHeaderView(int position) {
        int state = mPinnedHeader.getPinnedHeaderState(position);
        if (state == PinnedHeaderInterface.PINNED_HEADER_GONE) {
            mHeaderVisible = false;
            return;
        }
        mPinnedHeader.configurePinnedHeader(mHeaderView, position);
        mHeaderView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = mHeaderView.getMeasuredHeight();
        int top = 0;
        if (state == PinnedHeaderInterface.PINNED_HEADER_PUSHED_UP) {
            int bottom = getChildAt(0).getBottom();
            if (bottom < height) {
                top = bottom - height;
            }
        }
        mHeaderView.layout(0, top, getWidth(), top + mHeaderView.getMeasuredHeight());
        mHeaderVisible = true;
    }
}
