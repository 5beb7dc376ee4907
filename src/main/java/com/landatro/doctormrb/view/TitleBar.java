/*
 * Wraps a title-bar layout whose root must be a RelativeLayout. The left button, title and right
 * button are looked up only in setup, so setLeftText, setClickListeners and getRightButton need
 * setup to have run first. Views missing from the layout are skipped rather than failing.
 */
package com.landatro.doctormrb.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landatro.doctormrb.R;

public class TitleBar {
    private RelativeLayout container;
    private TextView leftButton;
    public TextView title;
    private ImageView rightButton;
    private Context context;

    public TitleBar(Context context, View contentView) {
        this.context = context;
        // The cast throws ClassCastException if the given root is not a RelativeLayout.
        this.container = (RelativeLayout) contentView;
    }

    /**
     * leftButton is null until setup runs, so calling this earlier throws a NullPointerException.
     */
    public void setLeftText(String string) {
        leftButton.setText(string);
    }

    public void setup(int leftVisibility, String text_title, int rightVisibility) {
        leftButton = (TextView) container.findViewById(R.id.left_btn);
        title = (TextView) container.findViewById(R.id.title);
        rightButton = (ImageView) container.findViewById(R.id.right_btn);

        // A visibility is applied only if it is GONE, INVISIBLE or VISIBLE; any other value, e.g.
        // -1, leaves the button as it is.
        if (leftButton != null && (leftVisibility == View.GONE || leftVisibility == View.INVISIBLE || leftVisibility == View.VISIBLE)) {
            leftButton.setVisibility(leftVisibility);
        }
        if (title != null) {
            title.setText(text_title);
        }
        if (rightButton != null && (rightVisibility == View.GONE || rightVisibility == View.INVISIBLE || rightVisibility == View.VISIBLE)) {
            rightButton.setVisibility(rightVisibility);
        }
    }

    /**
     * Buttons are found only in setup, so before setup neither listener is attached.
     */
    public void setClickListeners(View.OnClickListener leftListener, View.OnClickListener rightListener) {
        if (leftButton != null) {
            leftButton.setOnClickListener(leftListener);
        }
        if (rightButton != null) {
            rightButton.setOnClickListener(rightListener);
        }
    }

    public ImageView getRightButton() {
        return rightButton;
    }
}
