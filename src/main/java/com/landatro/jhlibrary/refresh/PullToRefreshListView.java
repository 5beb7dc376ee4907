/*
 * Wraps a ListView whose first header holds the start row, and adds loading from the end while
 * scrolling. The scroll listener keeps endArmed and lastItemCount up to date, and onListScroll
 * posts startRefreshing(false) when the end is reached. Pulls are handled by PullToRefreshBase
 * through the two canScrollVertically checks.
 */
package com.landatro.jhlibrary.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A pull-to-refresh ListView.
 * <p>
 * The list always has one header row, at position 0, holding the start label row (empty and
 * zero-high unless pulling down or refreshing from the start), so adapter item i is list
 * position i + 1 in item click callbacks.
 * <p>
 * Besides the pull gestures of PullToRefreshBase, scrolling the list to its end starts a refresh
 * from the end, when the mode allows one: as soon as the last row is visible while the list is
 * scrolled away from its start (so a list that fits on the screen does not load on its own).
 * This happens once per arrival at the end: it is armed again when the number of rows changes or
 * the user scrolls the list.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    /**
     * Field initializers run after the base constructor, which is where createRefreshableView
     * attaches the scroll listener, so these are the values the first onScroll sees; -1 makes that
     * first call count as a change in the row count.
     */
    private boolean endArmed = true;
    private int lastItemCount = -1;

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context);
        // While the label row is GONE, this frame is zero high, so the header takes no space.
        FrameLayout headerFrame = new FrameLayout(context);
        headerFrame.addView(getHeaderLayout(), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // The header is not selectable and has no divider, so the hidden row ignores clicks and
        // draws no line.
        listView.addHeaderView(headerFrame, null, false);
        listView.setHeaderDividersEnabled(false);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any touch scroll or fling arms loading from the end again.
                if (scrollState != SCROLL_STATE_IDLE) {
                    endArmed = true;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                onListScroll((ListView) view, firstVisibleItem, visibleItemCount,
                        totalItemCount);
            }
        });
        return listView;
    }

    private void onListScroll(ListView listView, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        if (totalItemCount != lastItemCount) {
            lastItemCount = totalItemCount;
            endArmed = true;
        }
        // totalItemCount also counts the header, so at least one more row is needed. Example:
        // first visible 10 with 5 visible and 15 in total gives 15 >= 15, which is the end.
        boolean hasRows = totalItemCount > listView.getHeaderViewsCount();
        boolean atEnd = firstVisibleItem + visibleItemCount >= totalItemCount;
        if (endArmed && hasRows && atEnd && getMode().allowsEnd() && !isRefreshing()
                && listView.canScrollVertically(-1)) {
            // Disarming before posting stops the many onScroll calls at the same end from posting
            // more tasks.
            endArmed = false;
            // This runs inside the list's layout pass; showing the end label row changes the
            // layout, so it waits until the pass is over.
            post(new Runnable() {
                @Override
                public void run() {
                    // The mode is checked again because it can change before the task runs;
                    // startRefreshing itself ignores the call if a refresh is already running.
                    if (getMode().allowsEnd()) {
                        startRefreshing(false);
                    }
                }
            });
        }
    }

    @Override
    protected boolean isReadyForPullStart() {
        // Ready only when the list cannot scroll any further up.
        return !getRefreshableView().canScrollVertically(-1);
    }

    @Override
    protected boolean isReadyForPullEnd() {
        return !getRefreshableView().canScrollVertically(1);
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }
}
