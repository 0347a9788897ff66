package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Stand-in for Android-PullToRefresh's PullToRefreshListView, written from
 * SlidingRightMenuFragment's calls: a {@link PullToRefreshBase} over a ListView.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    private ListView listView;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context) {
        // The list gets no layout attributes, unlike the library, which passes the layout's
        // attributes to the list it makes.
        listView = new ListView(context);
        return listView;
    }

    /** The list is ready for a pull when it is empty or shows its first row whole. */
    @Override
    protected boolean isReadyForPull() {
        return listView.getChildCount() == 0
                || (listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() >= listView.getPaddingTop());
    }

    public void setAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);
    }
}
