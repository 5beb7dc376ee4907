/*
 * Runs a small state machine driven by touch events, going from RESET to PULL_TO_REFRESH or
 * RELEASE_TO_REFRESH, then REFRESHING, and back to RESET. onInterceptTouchEvent decides whether a
 * pull starts and at which end, and stores the end in fromStart. onTouchEvent then measures the
 * pull and moves the state. setState alone updates the rows, and it reads fromStart to pick the
 * row. The listener is only ever called from a posted task.
 */
package com.landatro.jhlibrary.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * A vertical container around a scrollable view (the refreshable view) that refreshes when the
 * user pulls past its start or its end.
 * <p>
 * When the refreshable view is scrolled to its start (or end) and the user keeps dragging down
 * (or up), a label row appears with the pull label, then the release label once the pull is long
 * enough. Releasing there enters the refreshing state: the row shows the refreshing label and the
 * listener is told (posted to the UI thread) to refresh from the start or from the end. The row
 * stays until onRefreshComplete() is called. Subclasses may also start a refresh themselves, see
 * startRefreshing.
 * <p>
 * The end label row sits below the refreshable view. The start label row is given to the subclass
 * (getHeaderLayout), which places it at the top of the refreshable view's content.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * Which ends of the view may be pulled to refresh.
     */
    public enum Mode {
        /**
         * DISABLED allows neither end and BOTH allows both; touch handling and subclasses test the
         * mode only through the two helpers.
         */
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean allowsStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean allowsEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener2<V extends View> {
        /**
         * The view was pulled down at its start.
         */
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        /**
         * The view was pulled up at its end, or scrolled to its end.
         */
        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnPullRefreshListener<V extends View> {
        void onPullFromStart(PullToRefreshBase<V> refreshView);

        void onPullFromEnd(PullToRefreshBase<V> refreshView);
    }

    private enum State {
        RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
    }

    /**
     * The finger moves this many times farther than the pull counts.
     */
    private static final float FRICTION = 2.0f;

    private final T refreshableView;
    private final LoadingLayout headerLayout;
    private final LoadingLayout footerLayout;
    /**
     * The smallest finger travel, in pixels, that counts as a drag and not a tap, taken from the
     * system's scaled value.
     */
    private final int touchSlop;
    /**
     * How far a pull must go for a release to refresh.
     */
    private final int releaseDistance;
    private Mode mode = Mode.PULL_FROM_START;
    private State state = State.RESET;
    /**
     * Whether the current pull or refresh is at the start (otherwise at the end).
     */
    private boolean fromStart;
    /**
     * Set once a move passes the slop toward an allowed end that is ready. While it is true,
     * onTouchEvent handles the gesture instead of the wrapped view.
     */
    private boolean beingDragged;
    /**
     * The Y of the last ACTION_DOWN. Pulls are measured from here, so the slop distance also
     * counts toward the pull.
     */
    private float initialY;
    private OnRefreshListener2<T> refreshListener2;
    private OnPullRefreshListener<T> pullRefreshListener;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 60dp rounded to pixels; at density 2 this is 120, so with FRICTION 2 the finger must
        // travel 240 pixels.
        releaseDistance = (int) (60 * getResources().getDisplayMetrics().density + 0.5f);
        // Both rows exist before createRefreshableView runs, so a subclass can place the header
        // there; both start hidden.
        headerLayout = new LoadingLayout(context, true);
        footerLayout = new LoadingLayout(context, false);
        headerLayout.setVisibility(View.GONE);
        footerLayout.setVisibility(View.GONE);
        refreshableView = createRefreshableView(context, attrs);
        // Height 0 with weight 1 gives the wrapped view all the height that the end row leaves.
        // That row shows only while pulling or refreshing at the end.
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(footerLayout, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
    }

    /**
     * Creates the wrapped view. Called from the constructor, before subclass fields are set;
     * getHeaderLayout() is already available.
     */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * Whether the refreshable view is at its start, so a pull down may begin.
     */
    protected abstract boolean isReadyForPullStart();

    /**
     * Whether the refreshable view is at its end, so a pull up may begin.
     */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return refreshableView;
    }

    LoadingLayout getHeaderLayout() {
        return headerLayout;
    }

    public final Mode getMode() {
        return mode;
    }

    /**
     * Changing the mode does not end a refresh already under way; it only affects what can start
     * next.
     */
    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    /**
     * Only one listener kind is kept at a time: setting either kind clears the other, so passing
     * null clears both.
     */
    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        refreshListener2 = listener;
        pullRefreshListener = null;
    }

    public final void setOnRefreshListener(OnPullRefreshListener<T> listener) {
        pullRefreshListener = listener;
        refreshListener2 = null;
    }

    /**
     * Returns an object that sets the labels of the start row, the end row, or both.
     */
    public final LoadingLayoutProxy getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
        LoadingLayoutProxy proxy = new LoadingLayoutProxy();
        if (includeStart) {
            proxy.addLayout(headerLayout);
        }
        if (includeEnd) {
            proxy.addLayout(footerLayout);
        }
        return proxy;
    }

    public final boolean isRefreshing() {
        return state == State.REFRESHING;
    }

    /**
     * Ends the refresh (or an unfinished pull) and hides the label rows.
     */
    public final void onRefreshComplete() {
        // Does nothing in RESET; from any other state it hides both rows and restores their pull
        // look.
        if (state != State.RESET) {
            setState(State.RESET);
        }
    }

    /**
     * Enters the refreshing state at the start or the end and tells the listener, unless a
     * refresh is already under way.
     */
    protected final void startRefreshing(boolean atStart) {
        // A second call while refreshing is ignored, so the listener is told once per refresh.
        if (state == State.REFRESHING) {
            return;
        }
        // fromStart must be set before setState, which reads it to choose the row to show.
        fromStart = atStart;
        setState(State.REFRESHING);
        // The posted task uses this copy because fromStart can change before the task runs.
        final boolean start = atStart;
        post(new Runnable() {
            @Override
            public void run() {
                // If onRefreshComplete ran before the task, the state is no longer REFRESHING and
                // the listener is not called.
                if (state == State.REFRESHING) {
                    callRefreshListener(start);
                }
            }
        });
    }

    private void callRefreshListener(boolean start) {
        // With no listener set, nobody is told, and the row keeps its refreshing look until
        // onRefreshComplete is called.
        if (refreshListener2 != null) {
            if (start) {
                refreshListener2.onPullDownToRefresh(this);
            } else {
                refreshListener2.onPullUpToRefresh(this);
            }
        } else if (pullRefreshListener != null) {
            if (start) {
                pullRefreshListener.onPullFromStart(this);
            } else {
                pullRefreshListener.onPullFromEnd(this);
            }
        }
    }

    private void setState(State newState) {
        state = newState;
        // In the three active states only the row at the current end changes. RESET touches both
        // rows, so it also clears a row left over from an earlier pull at the other end.
        LoadingLayout active = fromStart ? headerLayout : footerLayout;
        switch (newState) {
            case PULL_TO_REFRESH:
                active.pullToRefresh();
                active.setVisibility(View.VISIBLE);
                break;
            case RELEASE_TO_REFRESH:
                active.releaseToRefresh();
                active.setVisibility(View.VISIBLE);
                break;
            case REFRESHING:
                active.refreshing();
                active.setVisibility(View.VISIBLE);
                break;
            case RESET:
            default:
                headerLayout.pullToRefresh();
                footerLayout.pullToRefresh();
                headerLayout.setVisibility(View.GONE);
                footerLayout.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Up and cancel are handled first so the drag flag is always cleared, even when the mode
        // is DISABLED or a refresh is running.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            beingDragged = false;
            return false;
        }
        // While the view is disabled or refreshing, touches are never taken from the wrapped view,
        // so that view scrolls normally.
        if (mode == Mode.DISABLED || state == State.REFRESHING) {
            return false;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            initialY = event.getY();
            beingDragged = false;
        } else if (action == MotionEvent.ACTION_MOVE && !beingDragged) {
            float dy = event.getY() - initialY;
            // A finger moving down (positive dy) past the slop pulls the start, and one moving up
            // pulls the end. Each needs the mode to allow that end and the view to be scrolled all
            // the way there. Example: with a slop of 16, moving 20 pixels down at the top starts a
            // pull at the start.
            if (dy > touchSlop && mode.allowsStart() && isReadyForPullStart()) {
                fromStart = true;
                beingDragged = true;
            } else if (dy < -touchSlop && mode.allowsEnd() && isReadyForPullEnd()) {
                fromStart = false;
                beingDragged = true;
            }
        }
        // Returning true takes the rest of the gesture from the wrapped view, and later events
        // arrive in onTouchEvent.
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!beingDragged) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - initialY;
                // The sign is flipped for pulls at the end so that both directions are positive,
                // and FRICTION halves the distance. Example: at density 2 the finger must be 240
                // pixels past initialY for RELEASE_TO_REFRESH, and moving back under that returns
                // to PULL_TO_REFRESH.
                float pulled = (fromStart ? dy : -dy) / FRICTION;
                State pullState = pulled >= releaseDistance
                        ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH;
                // setState runs only on a change, so the row is not relabelled on every move.
                if (pullState != state) {
                    setState(pullState);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                // Only a real finger lift past the release distance refreshes; a cancel, or a lift
                // that comes too early, resets and hides the rows.
                if (state == State.RELEASE_TO_REFRESH
                        && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    startRefreshing(fromStart);
                } else {
                    setState(State.RESET);
                }
                break;
            default:
                break;
        }
        return true;
    }
}
