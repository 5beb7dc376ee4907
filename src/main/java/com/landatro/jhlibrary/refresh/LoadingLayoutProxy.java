/*
 * Holds the label rows chosen by PullToRefreshBase and passes each label change to every one of
 * them, so one call can relabel the start row, the end row or both.
 */
package com.landatro.jhlibrary.refresh;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets the labels of one or both label rows of a pull-to-refresh view at once; see
 * PullToRefreshBase.getLoadingLayoutProxy.
 */
public class LoadingLayoutProxy {

    /**
     * These are the view's own row objects, so changes reach the live rows; the list is filled
     * only through the package-private addLayout.
     */
    private final List<LoadingLayout> layouts = new ArrayList<>();

    void addLayout(LoadingLayout layout) {
        layouts.add(layout);
    }

    /**
     * The small label under the state label, shown while pulling; empty hides it.
     */
    public void setLastUpdatedLabel(CharSequence label) {
        // With no rows added, every setter does nothing.
        for (LoadingLayout layout : layouts) {
            layout.setLastUpdatedLabel(label);
        }
    }

    /**
     * The label shown while pulling, before the pull is far enough to refresh.
     */
    public void setPullLabel(CharSequence label) {
        for (LoadingLayout layout : layouts) {
            layout.setPullLabel(label);
        }
    }

    /**
     * The label shown while refreshing.
     */
    public void setRefreshingLabel(CharSequence label) {
        for (LoadingLayout layout : layouts) {
            layout.setRefreshingLabel(label);
        }
    }

    /**
     * The label shown once the pull is far enough that releasing refreshes.
     */
    public void setReleaseLabel(CharSequence label) {
        for (LoadingLayout layout : layouts) {
            layout.setReleaseLabel(label);
        }
    }
}
