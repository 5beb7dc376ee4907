/*
 * Shows one report document as a zoomable image that Glide fetches from a stream URL built from
 * its DocIndex. The DocIndex comes from saved state when restoreState found one, and otherwise
 * from the fragment arguments. initData then marks the data as ready and calls lazyLoad, which
 * loads only after initData has run and while userVisible is set. Each load first checks the
 * network and shows either the image or a no-data layout, and tapping that layout retries the
 * download. onDestroyView clears drawable callbacks and dismisses the wait dialog.
 */
package com.landatro.doctormrb.scanreport;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.landatro.doctormrb.R;
import com.landatro.doctormrb.View.CustomedDialog;
import com.landatro.doctormrb.fragment.BaseFragment;
import com.landatro.doctormrb.http.ApiUrls;
import com.landatro.doctormrb.scanreport.bean.DocIndex;
import com.landatro.doctormrb.utils.AppUtils;
import com.landatro.doctormrb.utils.NetworkUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.orhanobut.logger.Logger;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class DocumentShowFragment extends BaseFragment implements View.OnClickListener {
    PhotoView photoView;
    private View rootView;
    @Override
    public View creatView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so any layout parameters on the root of the layout are not
        // applied from a container.
        rootView=inflater.inflate(R.layout.fragment_document_show, null);
        return  rootView;
    }
    private LinearLayout noDataLayout;
    @Override
    public void initWidget(View view) {
        photoView = (PhotoView) view.findViewById(R.id.document_show);
        // The no-data layout works as the retry button; its taps reach onClick.
        noDataLayout= (LinearLayout) view.findViewById(R.id.line_no_data);
        noDataLayout.setOnClickListener(this);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        // A restored entry takes precedence over the arguments, since initData reads the arguments
        // only while docIndex is still null.
        if (savedInstanceState != null) {
            docIndex= (DocIndex) savedInstanceState.getSerializable("docIndex");
        }
    }

    @Override
    protected void saveState(Bundle outState) {
        super.saveState(outState);
        // Nothing is saved while docIndex is null; restoreState then leaves it null and initData
        // falls back to the arguments.
        if (docIndex != null) {
            outState.putSerializable("docIndex", docIndex);
        }
    }

    private DocIndex docIndex = null;
    @Override
    public void initData(Bundle savedInstanceState) {
        if (docIndex == null) {
            docIndex = (DocIndex) getArguments().getSerializable("docIndex");
        }
        // Must be set before lazyLoad runs, or its guard returns and no load starts from here.
        dataInitialized = true;
        lazyLoad();

    }



    @Override
    public void setListener() {
    }
    private boolean dataInitialized;
    @Override
    public void onDestroyView() {
        super.onDestroyView();
            Logger.i("=================onDestroyView");
            // Clearing a drawable's callback stops it from calling back into a view that is being
            // destroyed.
            if(photoView!=null){
                if(photoView.getDrawable()!=null){
                    photoView.getDrawable();
                    photoView.getDrawable().setCallback(null);
                }
            }

            // glideDrawable holds the last resource passed to a success listener, so its callback
            // is cleared as well.
            if(glideDrawable!=null){
                Logger.i("==========================glide");
                glideDrawable.setCallback(null);
            }
            // A load still under way is cancelled with the view and calls back no more.
            if (dialog != null) {
                dialog.dismiss();
            }
        // releaseViews is given the content view found under rootView, so rootView must have been
        // set by creatView.
        releaseViews(rootView.findViewById(R.id.content));
    }






    @Override
    public void onDetach() {
        super.onDetach();
    }

    private GlideDrawable glideDrawable=null;
    @Override
    public void onClick(View view) {
        // Only the no-data layout is registered with this listener.
        switch (view.getId()){
            case R.id.line_no_data:
                //先检查网络是否连接
                String errorMsgCode = NetworkUtils.isNetworkAvailable(context);
                // A non-empty result from isNetworkAvailable means there is no usable connection;
                // an empty or null result lets the retry go ahead.
                if (!TextUtils.isEmpty(errorMsgCode)) {
                    photoView.setVisibility(View.GONE);
                    noDataLayout.setVisibility(View.VISIBLE);
                    AppUtils.showToast("网络连接超时，请稍后重试");
                    return;
                }
                photoView.setVisibility(View.VISIBLE);
                noDataLayout.setVisibility(View.GONE);
                // Retries with the same URL and fitCenter as loadImage, but shows no wait dialog
                // and keeps the existing attacher.
                Glide.with(selfFragment)
                        .load(ApiUrls.buildDocStreamUrl(docIndex))
                        .fitCenter()
                        .listener(new RequestListener() {
                            @Override
                            public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
                                // The casts are needed because the listener is raw; model is the
                                // String URL passed to load.
                                return loadFailed(e,(String)model,target,isFirstResource);
                            }

                        @Override
                        public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache,
                            boolean isFirstResource) {
                        return resourceReady((GlideDrawable)resource,(String)model,target,isFromMemoryCache,isFirstResource);
                        }
                        public boolean loadFailed(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                photoView.setVisibility(View.GONE);
                                noDataLayout.setVisibility(View.VISIBLE);
                                // Returning false lets Glide carry on with its own failure
                                // handling for the target.
                                return false;
                        }

                            public boolean resourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                                                         boolean isFromMemoryCache, boolean isFirstResource) {
                                // Kept so onDestroyView can clear its callback later.
                                glideDrawable=resource;
                                photoView.setVisibility(View.VISIBLE);
                                noDataLayout.setVisibility(View.GONE);
                                // Returning false lets Glide set the drawable into photoView
                                // itself.
                                return false;
                            }
                        })
                        .into(photoView);
                break;
        }
    }

    @Override
    protected void lazyLoad() {
        // Both flags must be true. Any call before initData, or while userVisible is false,
        // returns without loading.
        if (!dataInitialized || !userVisible) {
            return;
        }
        loadImage();
    }
    private CustomedDialog dialog;
    private PhotoViewAttacher attacher;
    private void loadImage(){
        //先检查网络是否连接
        String errorMsgCode = NetworkUtils.isNetworkAvailable(context);
        // A failed check shows the no-data layout and a toast, and no request is made.
        if (!TextUtils.isEmpty(errorMsgCode)) {
            photoView.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
            AppUtils.showToast("网络连接超时，请稍后重试");
        }else{
            photoView.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);
            // The dialog is created once per fragment and reused on later loads.
            if (dialog == null) {
                dialog = CustomedDialog.getWaitInstance(context, "正在加载...");
            }
            dialog.show();
            String url= ApiUrls.buildDocStreamUrl(docIndex);
            Glide.with(selfFragment)
                    .load(ApiUrls.buildDocStreamUrl(docIndex))
                    .fitCenter()
                    .listener(new RequestListener() {
                        @Override
                        public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
                            return loadFailed(e,(String)model,target,isFirstResource);
                        }

                        @Override
                        public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache,
                            boolean isFirstResource) {
                            return resourceReady((GlideDrawable)resource,(String)model,target,isFromMemoryCache,isFirstResource);
                        }
                        public boolean loadFailed(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            // Both outcomes dismiss the dialog shown above before switching
                            // between the image and the no-data layout.
                            dialog.dismiss();
                            photoView.setVisibility(View.GONE);
                            noDataLayout.setVisibility(View.VISIBLE);
                            return false;
                        }
                        public boolean resourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                                                     boolean isFromMemoryCache, boolean isFirstResource) {
                            // Stored for onDestroyView, as on the retry path.
                            glideDrawable=resource;
                            dialog.dismiss();
                            photoView.setVisibility(View.VISIBLE);
                            noDataLayout.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(photoView);
        }

        // Runs whether or not the load started, so zoom is always configured. Its FIT_CENTER
        // matches the fitCenter request. The attacher of an earlier load lets go of the view first.
        if (attacher != null) {
            attacher.cleanup();
        }
        // A new attacher is bound to the view, and update makes it recompute its display for the
        // drawable currently in photoView.
        attacher = new PhotoViewAttacher(photoView);
        attacher.setZoomable(true);
        // The tap listener is empty, so a tap on the image does nothing beyond the zoom gestures.
        attacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {}
        });
        attacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
        attacher.update();

        photoView.invalidate();


    }


}
