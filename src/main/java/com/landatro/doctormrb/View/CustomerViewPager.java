/*
 * Hands touch interception to ViewPager unchanged. The result differs only when ViewPager throws
 * IllegalArgumentException for a stray pointer.
 */
package com.landatro.doctormrb.View;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The ViewPager of the report viewers, whose pages hold zoomable PhotoViews. A pinch that ends
 * while one finger is still down can make ViewPager look up a pointer that is gone and throw
 * IllegalArgumentException; such an event is ignored instead of crashing the screen.
 */
public class CustomerViewPager extends ViewPager {

    public CustomerViewPager(Context context) {
        super(context);
    }

    public CustomerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Answering false means the pager does not take over the gesture on this event, so the
            // pages keep receiving it.
            return false;
        }
    }
}
