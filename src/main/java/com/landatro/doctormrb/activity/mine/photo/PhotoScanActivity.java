/*
 * Shows a swipeable full-screen preview of local image files and lets the user drop entries from
 * the list before handing it back. onCreate reads the extras, wires the back and delete controls,
 * and gives the shared images list to PhotoPagerAdapter, which reads it on every page request.
 * deleteCurrent edits that same list and then asks the pager to rebuild. updateCountText compares
 * the pager's current item with the list size, so it must run after any change to images. The
 * overridden finish is the single exit point that packs the list into the result.
 */
package com.landatro.doctormrb.activity.mine.photo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.base.BaseActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * 照片预览界面: pages through the "images" paths starting at "position". When "isdel" is true the
 * current photo can be removed from the list. However it closes, the remaining paths go back to the
 * caller as the "M_LIST" extra (an ArrayList of paths) with RESULT_OK. Files on disk are never
 * deleted.
 */
public class PhotoScanActivity extends BaseActivity implements View.OnClickListener {

    private ViewPager viewPager;
    private TextView countText;
    private PhotoPagerAdapter pagerAdapter;
    /**
     * Shared by the adapter, the delete action and finish; this same list object is what goes back
     * in the result, so the removals made here are what the caller receives.
     */
    private ArrayList<String> images;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_photo_scan;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_scan);
        Intent intent = getIntent();
        images = intent.getStringArrayListExtra("images");
        // A missing extra becomes an empty list, so the adapter, the counter and the result never
        // see null; the screen then shows 0/0.
        if (images == null) {
            images = new ArrayList<>();
        }
        int position = intent.getIntExtra("position", 0);
        boolean isDel = intent.getBooleanExtra("isdel", false);

        viewPager = (ViewPager) findViewById(R.id.vp_photo_scan);
        countText = (TextView) findViewById(R.id.tv_photo_scan_count);
        findViewById(R.id.iv_photo_scan_back).setOnClickListener(this);
        View deleteView = findViewById(R.id.tv_photo_scan_delete);
        deleteView.setVisibility(isDel ? View.VISIBLE : View.GONE);
        deleteView.setOnClickListener(this);

        pagerAdapter = new PhotoPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateCountText();
            }
        });
        // An out-of-range start position is ignored and the pager stays on the first page; for
        // example position 7 with three images leaves item 0 shown as 1/3.
        if (position >= 0 && position < images.size()) {
            // false skips the scroll animation, so the screen opens directly on the chosen photo.
            viewPager.setCurrentItem(position, false);
        }
        // Sets the counter for the starting page, because the page listener is not called when the
        // start is item 0 or when no setCurrentItem call was made.
        updateCountText();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_photo_scan_back:
                finish();
                break;
            case R.id.tv_photo_scan_delete:
                deleteCurrent();
                break;
            default:
                break;
        }
    }

    /**
     * Removes the shown photo from the list. Removing the last one closes the screen.
     */
    private void deleteCurrent() {
        // Guards remove() on an empty list, where getCurrentItem would still be 0 and remove(0)
        // would throw.
        if (images.isEmpty()) {
            finish();
            return;
        }
        // The pager's current item is an index into images, because the adapter maps page i to
        // images.get(i).
        images.remove(viewPager.getCurrentItem());
        // Deleting the only photo ends the screen; finish still returns the list, now empty.
        if (images.isEmpty()) {
            finish();
            return;
        }
        // Together with getItemPosition returning POSITION_NONE, this drops and rebuilds every
        // page; the pager keeps its index clamped to the new size, so deleting page 3 of 3 leaves
        // index 1 shown as 2/2.
        pagerAdapter.notifyDataSetChanged();
        // Called directly because the rebuild may keep the same index, and then onPageSelected
        // does not fire; after deleting photo 2 of 5 the index stays 1 and the text becomes 2/4.
        updateCountText();
    }

    /**
     * For example the second of five photos shows "2/5".
     */
    private void updateCountText() {
        if (images.isEmpty()) {
            countText.setText("0/0");
        } else {
            countText.setText((viewPager.getCurrentItem() + 1) + "/" + images.size());
        }
    }

    /**
     * Every way out (back key, back arrow, deleting the last photo) returns the remaining list.
     */
    @Override
    public void finish() {
        Intent data = new Intent();
        // images is non-null once onCreate has run, so the caller always gets a list, possibly
        // empty.
        data.putStringArrayListExtra("M_LIST", images);
        // RESULT_OK is set even when nothing was deleted, so the result code alone does not tell a
        // plain close from an edit.
        setResult(RESULT_OK, data);
        super.finish();
    }

    class PhotoPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page gets a new ImageView; none is reused, since destroyItem removes it from
            // the pager.
            ImageView imageView = new ImageView(PhotoScanActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Loads from the local path, with the request bound to this activity's lifecycle
            // through Glide.with.
            Glide.with(PhotoScanActivity.this).load(new File(images.get(position))).into(imageView);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The page key is the view itself, which is why isViewFromObject can compare by
            // identity.
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Makes the pager rebuild its pages after a deletion, so no page keeps a removed photo.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
