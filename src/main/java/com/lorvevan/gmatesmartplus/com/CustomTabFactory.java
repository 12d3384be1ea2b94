package com.lorvevan.gmatesmartplus.com;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * Tab content for a TabHost whose pages live in a ViewPager: each tab gets an empty view.
 */
public class CustomTabFactory implements TabHost.TabContentFactory {
    private final Context mContext;

    public CustomTabFactory(Context context) {
        mContext = context;
    }

    @Override
    public View createTabContent(String tag) {
        View v = new View(mContext);
        v.setMinimumWidth(0);
        v.setMinimumHeight(0);
        return v;
    }
}
