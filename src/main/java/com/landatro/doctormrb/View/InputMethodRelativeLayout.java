/*
 * Adds nothing to RelativeLayout; both constructors only pass their arguments on.
 */
package com.landatro.doctormrb.View;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The root layout of the login screen.
 */
public class InputMethodRelativeLayout extends RelativeLayout {

    public InputMethodRelativeLayout(Context context) {
        super(context);
    }

    public InputMethodRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
