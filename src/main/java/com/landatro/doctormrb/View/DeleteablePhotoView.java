/*
 * A compound view that shows a photo preview with a delete button on top. It inflates its own
 * layout and exposes both child views, so callers can set the image and decide what delete does.
 */
package com.landatro.doctormrb.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.landatro.doctormrb.R;

/**
 * Photo image view for preview. It contains a image view for preview and a
 * delete button for delete.
 */
public class DeleteablePhotoView extends RelativeLayout {

    private ImageView scalePreview;
    private ImageButton deletePreview;

    public DeleteablePhotoView(Context context) {
        super(context);
        init(context);
    }

    public DeleteablePhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // With a null root, the inflated layout's root layout params are dropped, and addView
        // gives it this RelativeLayout's default params.
        View inflate = LayoutInflater.from(context).inflate(R.layout.view_medicine_deleteable_photo_view, null);
        addView(inflate);
        // findViewById searches the subtree that was just added, so both lookups must run after
        // addView.
        scalePreview = (ImageView) findViewById(R.id.iv_scale_preview);
        deletePreview = (ImageButton) findViewById(R.id.iv_delete_preview);
    }

    public ImageView getScalePreview() {
        return scalePreview;
    }

    public ImageButton getDeletePreview() {
        return deletePreview;
    }
}
