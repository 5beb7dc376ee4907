/*
 * Builds the wheel as a ScrollView holding a vertical LinearLayout of equal-height TextViews.
 * Padding of offset rows at the top and bottom lets item i sit in the middle row exactly when the
 * scroll position is i times itemHeight. That mapping is used everywhere: onScrollChanged colours
 * the nearest item, settle rounds to it after the finger lifts, and onLayout applies a pending
 * selection. Changes to items, offset or text size rebuild all rows through refresh and defer the
 * scroll to the next layout.
 */
package com.landatro.doctormrb.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of text items. It shows offset items above and below the middle row, and the
 * item in the middle row (between the two lines) is the selected one.
 * <p>
 * After a drag or fling the wheel settles on the nearest item; tapping an item scrolls it into
 * the middle. Either way the listener hears the new selection. setSeletion and setItems do not
 * call the listener.
 */
public class WheelView extends ScrollView {

    public interface OnWheelViewListener {
        void onSelected(int selectedIndex, String item);
    }

    private static final int SELECTED_COLOR = Color.parseColor("#0288ce");
    private static final int NORMAL_COLOR = Color.parseColor("#bbbbbb");
    private static final int LINE_COLOR = Color.parseColor("#83cde6");

    private LinearLayout container;
    private List<String> items = new ArrayList<>();
    /**
     * With the default 1 the wheel is three rows tall.
     */
    private int offset = 1;
    private int selectedIndex;
    private int textSize = 16;
    /**
     * Pixel height of every row, derived from textSize by computeItemHeight; the measured height
     * and all scroll positions are multiples of it.
     */
    private int itemHeight;
    private OnWheelViewListener listener;
    private final Paint linePaint = new Paint();
    /**
     * Set when the wheel must be put on selectedIndex at the next layout.
     */
    private boolean scrollPending;
    /**
     * The scroll position seen at the previous poll; scrollCheck treats the scroll as stopped when
     * two polls 50 ms apart agree.
     */
    private int lastScrollY;

    /**
     * Polls the scroll position after the finger is lifted; once it stops changing, the wheel
     * settles on the nearest item.
     */
    private final Runnable scrollCheck = new Runnable() {
        @Override
        public void run() {
            // Polling is needed because a fling keeps moving after ACTION_UP, and ScrollView gives
            // no callback when it stops.
            int y = getScrollY();
            if (y != lastScrollY) {
                lastScrollY = y;
                postDelayed(this, 50);
            } else {
                settle();
            }
        }
    };

    public WheelView(Context context) {
        super(context);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        linePaint.setColor(LINE_COLOR);
        // Rounded to at least 1 px, so low-density screens still show the lines.
        linePaint.setStrokeWidth(Math.max(1, dp(1)));
        itemHeight = computeItemHeight();
    }

    /**
     * The number of items shown above and below the selected one.
     */
    public void setOffset(int offset) {
        // A negative offset becomes 0, which makes the wheel a single row tall.
        this.offset = Math.max(0, offset);
        refresh();
    }

    /**
     * Selects the item at position, and scrolls it into the middle row.
     */
    public void setSeletion(int position) {
        selectedIndex = Math.max(0, position);
        // Clamped only when items exist; with an empty list the index is kept and applies once
        // items are set.
        if (!items.isEmpty() && selectedIndex >= items.size()) {
            selectedIndex = items.size() - 1;
        }
        // The scroll waits for layout because ScrollView clamps scrollTo to the current content
        // height, which may not fit the new rows yet.
        scrollPending = true;
        updateColors(selectedIndex);
        requestLayout();
    }

    public void setItems(List<String> list) {
        // Copies the list, so later changes to the caller's list do not reach the wheel.
        items = new ArrayList<>(list);
        // An index past the new list falls back to the first item instead of the last.
        if (selectedIndex >= items.size()) {
            selectedIndex = 0;
        }
        refresh();
    }

    /**
     * Text size of the items, in sp.
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
        itemHeight = computeItemHeight();
        refresh();
    }

    public void setOnWheelViewListener(OnWheelViewListener listener) {
        this.listener = listener;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * The selected item, or null when there are no items.
     */
    public String getSelectedItem() {
        return items.isEmpty() ? null : items.get(selectedIndex);
    }

    private void refresh() {
        container.removeAllViews();
        // Example: offset 2 and itemHeight 40 give 80 px top and bottom, so scroll 0 puts item 0
        // in the middle of five rows.
        container.setPadding(0, offset * itemHeight, 0, offset * itemHeight);
        for (int i = 0; i < items.size(); i++) {
            final int index = i;
            TextView textView = new TextView(getContext());
            textView.setText(items.get(i));
            textView.setGravity(Gravity.CENTER);
            textView.setSingleLine(true);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selects at once; the scroll check started by the same tap later finds this
                    // index already selected and does not call the listener a second time.
                    select(index);
                    smoothScrollTo(0, index * itemHeight);
                }
            });
            container.addView(textView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));
        }
        updateColors(selectedIndex);
        scrollPending = true;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Forces the height to whole rows: offset 1 and itemHeight 40 give exactly 120 px.
        int height = itemHeight * (offset * 2 + 1);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (scrollPending) {
            scrollPending = false;
            // Runs only once per pending request, so a normal relayout does not jump back to
            // selectedIndex while the user scrolls.
            scrollTo(0, selectedIndex * itemHeight);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Only recolours the item nearest the middle while moving; selectedIndex and the listener
        // change only in settle or on a tap.
        updateColors(Math.round(t / (float) itemHeight));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Polling starts from the position at lift, and any check still queued from an earlier
            // gesture is dropped first.
            lastScrollY = getScrollY();
            removeCallbacks(scrollCheck);
            postDelayed(scrollCheck, 50);
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Scrolls to the item nearest to the middle row; once the wheel rests on it, selects it.
     */
    private void settle() {
        if (items.isEmpty()) {
            return;
        }
        int y = getScrollY();
        // Example: itemHeight 40 and scroll 95 give round(2.375) = 2, so the wheel moves to 80.
        int index = Math.round(y / (float) itemHeight);
        index = Math.max(0, Math.min(index, items.size() - 1));
        int targetY = index * itemHeight;
        if (targetY != y) {
            smoothScrollTo(0, targetY);
            // Starts a new round of polling, so settle runs again after the smooth scroll ends and
            // the exact position is confirmed.
            lastScrollY = y;
            postDelayed(scrollCheck, 50);
        } else if (index != selectedIndex) {
            select(index);
        }
    }

    private void select(int index) {
        selectedIndex = index;
        updateColors(index);
        if (listener != null) {
            // The index comes from a clamped scroll position or from a row's own index, so it is
            // inside items here.
            listener.onSelected(index, items.get(index));
        }
    }

    private void updateColors(int middle) {
        for (int i = 0; i < container.getChildCount(); i++) {
            TextView textView = (TextView) container.getChildAt(i);
            // A middle index outside the rows leaves every item in the normal colour.
            textView.setTextColor(i == middle ? SELECTED_COLOR : NORMAL_COLOR);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The canvas is in content coordinates, so the lines follow the scroll position.
        float top = getScrollY() + offset * itemHeight;
        float bottom = top + itemHeight;
        canvas.drawLine(0, top, getWidth(), top, linePaint);
        canvas.drawLine(0, bottom, getWidth(), bottom, linePaint);
    }

    private int computeItemHeight() {
        float textPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize,
                getResources().getDisplayMetrics());
        // Rows are 2.5 times the text size in pixels: 16 sp at a scale of 2 gives 32 px text and
        // 80 px rows; the floor of 1 keeps divisions by itemHeight defined.
        return Math.max(1, (int) (textPx * 2.5f));
    }

    private int dp(float value) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 1 dp at density 1.5 gives 2 px.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
