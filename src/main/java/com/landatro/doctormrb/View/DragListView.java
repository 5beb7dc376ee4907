/*
 * Turns a press on a row handle into a drag. onInterceptTouchEvent claims the gesture at
 * ACTION_DOWN through startDrag, and onTouchEvent then sends moves to dragTo and the finger lift
 * to stopDrag. dispatchDraw paints the row snapshot over the rows. dragPosition, dragAdapter and
 * the snapshot are shared across these steps, and dragPosition alone tells whether a drag is under
 * way.
 */
package com.landatro.doctormrb.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.landatro.doctormrb.R;
import com.landatro.doctormrb.adapter.DragListAdapter;

/**
 * A ListView whose rows can be reordered by dragging them by their handle
 * (drag_list_item_image) when its adapter is a DragListAdapter.
 * <p>
 * Pressing on a row's handle picks the row up: the adapter holds that position (the row is
 * drawn empty) and a snapshot of the row follows the finger. Whenever the finger enters another
 * row, the held row is moved there at once, through DragListAdapter.moveItem for the shown list
 * and moveBackupItem for the sorted copy that getBackupItems returns (backupItems() fills that
 * copy when a drag first moves a row). Lifting the finger drops the row where it is.
 */
public class DragListView extends ListView {

    private DragListAdapter dragAdapter;
    /**
     * The position of the row being dragged, or INVALID_POSITION when no drag is under way.
     */
    private int dragPosition = INVALID_POSITION;
    /**
     * False until the held row first changes position in a drag, so backupItems runs at most once
     * per drag.
     */
    private boolean moved;
    /**
     * A snapshot of the row taken at pickup. It stays null when the row had no size, and then no
     * floating image is drawn.
     */
    private Bitmap dragImage;
    private int dragImageLeft;
    /**
     * The distance from the top of the dragged row to the finger.
     */
    private int dragOffset;
    /**
     * The finger's current y; dispatchDraw subtracts dragOffset from it to place the snapshot top.
     */
    private int dragY;
    private final Paint dragPaint = new Paint();

    public DragListView(Context context) {
        super(context);
        // Alpha 200 out of 255 makes the floating snapshot slightly see-through.
        dragPaint.setAlpha(200);
    }

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragPaint.setAlpha(200);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN
                && startDrag((int) ev.getX(), (int) ev.getY())) {
            // Claiming ACTION_DOWN sends the rest of the gesture to this view's onTouchEvent, so
            // children do not get a click or long press.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no drag under way, normal ListView scrolling and clicks apply.
        if (dragPosition == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                dragTo((int) ev.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                break;
            default:
                break;
        }
        // Consumed even for actions that are ignored, so the list does not scroll while a row is
        // held.
        return true;
    }

    /**
     * Starts a drag when (x, y) lies on the handle of a row.
     */
    private boolean startDrag(int x, int y) {
        ListAdapter adapter = getAdapter();
        if (!(adapter instanceof DragListAdapter)) {
            return false;
        }
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION) {
            return false;
        }
        // pointToPosition gives an adapter position, while getChildAt takes an index among the
        // visible children, so the first visible position is subtracted.
        View row = getChildAt(position - getFirstVisiblePosition());
        View handle = row == null ? null : row.findViewById(R.id.drag_list_item_image);
        if (handle == null || handle.getVisibility() != View.VISIBLE) {
            return false;
        }
        Rect handleRect = new Rect(0, 0, handle.getWidth(), handle.getHeight());
        // Converts the handle's own bounds into this list's coordinates, which is where x and y
        // come from.
        offsetDescendantRectToMyCoords(handle, handleRect);
        if (!handleRect.contains(x, y)) {
            return false;
        }

        dragAdapter = (DragListAdapter) adapter;
        dragPosition = position;
        moved = false;
        // Keeps the grab point under the finger: pressing 30 px below the row top draws the
        // snapshot top 30 px above the finger.
        dragOffset = y - row.getTop();
        dragY = y;
        dragImageLeft = row.getLeft();
        dragImage = null;
        if (row.getWidth() > 0 && row.getHeight() > 0) {
            dragImage = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
            row.draw(new Canvas(dragImage));
        }
        // Rebinding the rows lets the adapter show the held position in its dragging state.
        dragAdapter.setHoldPosition(position);
        dragAdapter.notifyDataSetChanged();
        if (getParent() != null) {
            // Stops a scrolling parent from taking the vertical drag away from the list.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        invalidate();
        return true;
    }

    /**
     * Follows the finger to y and moves the held row into the row under it.
     */
    private void dragTo(int y) {
        dragY = y;
        int target = pointToPosition(getWidth() / 2, y);
        // A finger above the first or below the last visible row still has a target, so the row
        // can be moved to the visible ends.
        if (target == INVALID_POSITION && getChildCount() > 0) {
            if (y < getChildAt(0).getTop()) {
                target = getFirstVisiblePosition();
            } else if (y >= getChildAt(getChildCount() - 1).getBottom()) {
                target = getLastVisiblePosition();
            }
        }
        // Keeps the target inside the adapter's own rows, for example when the last visible
        // position is past them.
        if (target >= dragAdapter.getCount()) {
            target = dragAdapter.getCount() - 1;
        }
        // A finger over a divider or gap gives INVALID_POSITION, and the row then stays where it
        // is.
        if (target != INVALID_POSITION && target != dragPosition) {
            if (!moved) {
                dragAdapter.backupItems();
                moved = true;
            }
            dragAdapter.moveItem(dragPosition, target);
            dragAdapter.moveBackupItem(dragPosition, target);
            // The held position follows the row, so the next move starts from where the row now
            // is.
            dragPosition = target;
            dragAdapter.setHoldPosition(target);
            dragAdapter.notifyDataSetChanged();
        }

        // Near the top or bottom edge the list scrolls, so rows out of sight can be reached.
        int edge = getHeight() / 6;
        // Scrolls half a row per move inside the edge band: a 600 px list has 100 px bands, and a
        // 120 px row scrolls 60 px.
        int step = dragImage != null ? dragImage.getHeight() / 2 : edge / 2;
        if (y < edge) {
            smoothScrollBy(-step, 100);
        } else if (y > getHeight() - edge) {
            smoothScrollBy(step, 100);
        }
        invalidate();
    }

    private void stopDrag() {
        // Rebinding with no held position draws the dropped row normally again; the moves already
        // made stay.
        dragAdapter.setHoldPosition(INVALID_POSITION);
        dragAdapter.notifyDataSetChanged();
        dragPosition = INVALID_POSITION;
        moved = false;
        dragImage = null;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragPosition != INVALID_POSITION && dragImage != null) {
            int top = dragY - dragOffset;
            // Keeps the snapshot inside the list: a top of -20 becomes 0, and an image taller than
            // the list is pinned to the top.
            top = Math.max(0, Math.min(top, getHeight() - dragImage.getHeight()));
            canvas.drawBitmap(dragImage, dragImageLeft, top, dragPaint);
        }
    }
}
