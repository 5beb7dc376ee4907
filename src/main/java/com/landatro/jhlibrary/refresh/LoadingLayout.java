/*
 * Builds, in code, a centred horizontal row with a small spinner and a column of two texts, and
 * switches it between three looks: pulling, ready to release and refreshing. Its three state
 * labels depend on whether the row sits at the start or the end, and the setters can replace them.
 * The owner decides when to call each state method.
 */
package com.landatro.jhlibrary.refresh;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The label row shown at the start or the end of a pull-to-refresh view while it is pulled or
 * refreshing: a spinner (while refreshing), the state label, and the optional "last updated"
 * label under it.
 */
class LoadingLayout extends LinearLayout {

    private final ProgressBar progressBar;
    private final TextView label;
    private final TextView subLabel;
    private CharSequence pullLabel;
    private CharSequence releaseLabel;
    private CharSequence refreshingLabel;

    LoadingLayout(Context context, boolean atStart) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        int padding = dp(10);
        setPadding(padding, padding, padding, padding);

        // The small progress style keeps the spinner about the height of the label text.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        LayoutParams progressParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        progressParams.rightMargin = dp(8);
        addView(progressBar, progressParams);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setGravity(Gravity.CENTER_HORIZONTAL);
        label = new TextView(context);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        label.setTextColor(Color.parseColor("#666666"));
        subLabel = new TextView(context);
        subLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        subLabel.setTextColor(Color.parseColor("#999999"));
        texts.addView(label);
        texts.addView(subLabel);
        addView(texts);

        if (atStart) {
            pullLabel = "下拉刷新";
            releaseLabel = "松开刷新";
            refreshingLabel = "正在刷新...";
        } else {
            pullLabel = "上拉加载更多";
            releaseLabel = "松开加载更多";
            refreshingLabel = "正在加载...";
        }
        // Calling pullToRefresh last puts the pull label into the text and hides the still-empty
        // sub label, so a new row starts in the pulling look.
        pullToRefresh();
    }

    /**
     * The three label setters only store the text. The shown label changes at the next state call,
     * so a row that is already in that state keeps its old text until then.
     */
    void setPullLabel(CharSequence text) {
        pullLabel = text;
    }

    void setReleaseLabel(CharSequence text) {
        releaseLabel = text;
    }

    void setRefreshingLabel(CharSequence text) {
        refreshingLabel = text;
    }

    /**
     * Unlike the other setters, this one updates the text and its visibility at once; an empty or
     * null text hides the sub label.
     */
    void setLastUpdatedLabel(CharSequence text) {
        subLabel.setText(text);
        subLabel.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * Pulled, but not far enough to refresh when released.
     */
    void pullToRefresh() {
        progressBar.setVisibility(View.GONE);
        label.setText(pullLabel);
        showSubLabel();
    }

    /**
     * Pulled far enough: releasing now refreshes.
     */
    void releaseToRefresh() {
        progressBar.setVisibility(View.GONE);
        label.setText(releaseLabel);
        showSubLabel();
    }

    /**
     * The sub label is always hidden while refreshing. The next pullToRefresh or releaseToRefresh
     * shows it again if it has text.
     */
    void refreshing() {
        progressBar.setVisibility(View.VISIBLE);
        label.setText(refreshingLabel);
        subLabel.setVisibility(View.GONE);
    }

    private void showSubLabel() {
        subLabel.setVisibility(TextUtils.isEmpty(subLabel.getText()) ? View.GONE : View.VISIBLE);
    }

    private int dp(float value) {
        // Value times density plus 0.5, cast down, rounds to the nearest pixel; 10dp at density 3
        // gives 30.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
