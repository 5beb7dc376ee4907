/*
 * Inflates a fixed layout into itself and keeps references to its five child views. Every setter
 * writes straight to one of those children. The text setters and button setters also make their
 * target visible, so the bar shows only the parts that have been set. The title text is never
 * hidden.
 */
package com.landatro.doctormrb.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landatro.doctormrb.R;

/**
 * The title bar at the top of most screens: a left image button and text, a centred title, and
 * a right text and image button. The side buttons and texts stay hidden until they are set.
 */
public class TitleBarView extends RelativeLayout {

    private ImageButton btnLeft;
    private ImageButton btnRight;
    private TextView leftText;
    private TextView rightText;
    private TextView titleText;

    public TitleBarView(Context context) {
        super(context);
        init(context);
    }

    public TitleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Passing this as the root attaches the inflated views directly to this layout, so
        // findViewById below finds them.
        inflate(context, R.layout.view_title_bar, this);
        btnLeft = (ImageButton) findViewById(R.id.title_btn_left);
        btnRight = (ImageButton) findViewById(R.id.title_btn_right);
        leftText = (TextView) findViewById(R.id.title_tv_left);
        rightText = (TextView) findViewById(R.id.title_tv_right);
        titleText = (TextView) findViewById(R.id.title_text);
        // Hidden with GONE rather than INVISIBLE, so unset parts take no room in the bar.
        btnLeft.setVisibility(View.GONE);
        btnRight.setVisibility(View.GONE);
        leftText.setVisibility(View.GONE);
        rightText.setVisibility(View.GONE);
    }

    public void setTitleText(String text) {
        // Only sets the text; the title view keeps whatever visibility the layout gives it.
        titleText.setText(text);
    }

    public void setLeftText(String text) {
        leftText.setText(text);
        leftText.setVisibility(View.VISIBLE);
    }

    public void setRightText(String text) {
        rightText.setText(text);
        rightText.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the left button with the given image.
     */
    public void setBtnLeft(int resId) {
        // The resource id goes to setImageResource unchecked, so an id that is not an image fails
        // there.
        btnLeft.setImageResource(resId);
        btnLeft.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the right button with the given image.
     */
    public void setBtnRight(int resId) {
        btnRight.setImageResource(resId);
        btnRight.setVisibility(View.VISIBLE);
    }

    public void setTitleBarBackGroundColor(int color) {
        setBackgroundColor(color);
    }

    public void setBtnLeftOnclickListener(View.OnClickListener listener) {
        // Each OnClickListener setter replaces the listener that view had before, including one
        // set through the combined left setter.
        btnLeft.setOnClickListener(listener);
    }

    public void setBtnRightOnclickListener(View.OnClickListener listener) {
        btnRight.setOnClickListener(listener);
    }

    public void setTextLeftOnclickListener(View.OnClickListener listener) {
        leftText.setOnClickListener(listener);
    }

    public void setTextRightOnclickListener(View.OnClickListener listener) {
        rightText.setOnClickListener(listener);
    }

    /**
     * One listener for the whole left area: the left button and the left text.
     */
    public void setRealativeLeftOnclickListener(View.OnClickListener listener) {
        // The same listener object goes to both views, so the handler cannot tell which of the two
        // was tapped by listener alone.
        btnLeft.setOnClickListener(listener);
        leftText.setOnClickListener(listener);
    }

    public ImageButton getBtnLeft() {
        // The getters hand out the live child views, so changes made through them show at once and
        // can override what the setters did.
        return btnLeft;
    }

    public ImageButton getBtnRight() {
        return btnRight;
    }

    public TextView getLeftText() {
        return leftText;
    }

    public TextView getRightText() {
        return rightText;
    }
}
