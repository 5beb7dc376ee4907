/*
 * Drives a photo grid in which each file in photoFiles gets a thumbnail cell, and one extra last
 * cell acts as an add button. When storage or camera permission is missing, the add cell asks for
 * it; otherwise it opens PhotoSelectPopup anchored at rootView. Photo cells open PhotoScanActivity
 * on tap, and a long press puts the whole adapter into delete mode, where each cell shows a button
 * that removes its file from the list. The host supplies the list with setPhotoFiles and the
 * anchor with setRootView, and reads the edited list back through getPhotoFiles.
 */
package com.landatro.doctormrb.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.landatro.doctormrb.R;
import com.landatro.doctormrb.activity.mine.photo.PhotoScanActivity;
import com.landatro.doctormrb.popup.PhotoSelectPopup;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.AppUtils;
import com.landatro.doctormrb.utils.PermissionChecker;
import com.bumptech.glide.Glide;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.util.ArrayList;

/**
 * 拍照Adapter
 */

public class PhotoGridAdapter extends BaseAdapter {

    // 是否处于删除模式
    private boolean isDeleteMode = false;
    // 照片文件集合
    private ArrayList<File> photoFiles;
    // 跟布局View
    private View rootView;
    // Activity Context
    private Activity activity;
    // Inflater
    private final LayoutInflater inflater;
    // 权限判断类
    PermissionChecker permissionChecker;

    /**
     * The add cell checks these two permissions on every tap and requests both together under
     * request code 50.
     */
    static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA};

    // 构造函数
    public PhotoGridAdapter(Activity context) {
        // The activity is needed to request permissions, start PhotoScanActivity for a result, and
        // give Glide its lifecycle.
        this.activity = context;
        this.inflater = LayoutInflater.from(context);
        this.permissionChecker = new PermissionChecker(context);
    }

    public void setPhotoFiles(ArrayList<File> files) {
        // The list is kept by reference, and delete taps remove from it directly, so the caller's
        // list changes too.
        this.photoFiles = files;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One cell more than the number of files, for the add button; 3 files give 4 cells, with
        // index 3 as the add button, and a null list gives only the add cell.
        return photoFiles == null ? 1 : photoFiles.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Valid only for file positions; the add-button position is one past the end of the list.
        return photoFiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call and convertView is ignored, so no listener or
        // delete-button state is carried over from another cell.
        final PhotoViewHolder viewHolder = new PhotoViewHolder();
        View view = inflater.inflate(R.layout.view_medicine_deleteable_photo_view, null);
        viewHolder.imageView = (ImageView) view.findViewById(R.id.iv_scale_preview);
        viewHolder.deleteButton = (ImageButton) view.findViewById(R.id.iv_delete_preview);
        view.setTag(viewHolder);

        Logger.i("=================position: " + position + "====getCount() - 1: " + (getCount() - 1));

        // 拍照按钮
        if (position == getCount() - 1) {
            // The last position is always the add button, whatever the delete mode.
            viewHolder.deleteButton.setVisibility(View.GONE);
            viewHolder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            viewHolder.imageView.setImageResource(R.drawable.add);
            viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While either permission is missing this tap only asks for it, and the user
                    // taps again once the activity has received the result.
                    if (permissionChecker.isAnyPermissionDenied(REQUIRED_PERMISSIONS)) {
                        // 动态申请读取存储和拍照权限
                        ActivityCompat.requestPermissions(activity, REQUIRED_PERMISSIONS, 50);
                    } else {
                        // 隐藏键盘
                        AppUtils.hideKeyboard(v);
                        // 弹出选择框
                        PhotoSelectPopup photoSelectPermisionPopup = new PhotoSelectPopup(activity);
                        // rootView must have been set through setRootView first, because the popup
                        // is anchored to it.
                        photoSelectPermisionPopup.showAtBottom(rootView);
                    }
                }
            });
        } else { // 填充预览图
            if (photoFiles != null && photoFiles.size() > 0) {
                Logger.i("==============fileList.size:" + photoFiles.size());
                File file = photoFiles.get(position);
                final int pos = position;
                // The mode is shared by the whole adapter, so every photo cell shows or hides its
                // delete button together.
                if (isDeleteMode) {
                    viewHolder.deleteButton.setVisibility(View.VISIBLE);
                    viewHolder.deleteButton.setClickable(true);
                    viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 隐藏键盘
                            AppUtils.hideKeyboard(v);
                            // The file is looked up by its bound position and removed as an
                            // object; when the list becomes empty, delete mode ends before the
                            // grid is redrawn.
                            File needDelFile = (File) getItem(pos);
                            photoFiles.remove(needDelFile);
                            if (photoFiles.size() == 0)
                                setDeleteMode(false);
                            notifyDataSetChanged();
                        }
                    });
                } else {
                    // INVISIBLE, unlike GONE, keeps the button's space, so cells keep the same
                    // layout in both modes.
                    viewHolder.deleteButton.setVisibility(View.INVISIBLE);
                    viewHolder.deleteButton.setClickable(false);
                }

                // Glide loads the file asynchronously and centre-crops it to fill the thumbnail.
                Glide.with(activity).load(file).centerCrop().into(viewHolder.imageView);

                viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 隐藏键盘
                        AppUtils.hideKeyboard(v);
                        // Every path is sent with the tapped index, so the viewer can page through
                        // all photos. Its result reaches the host activity under request code
                        // REQUEST_PHOTO_PREVIEW.
                        ArrayList<String> pathList = new ArrayList<>();
                        for (int i = 0; i < photoFiles.size(); i++) {
                            File file = photoFiles.get(i);
                            String absolutePath = file.getAbsolutePath();
                            pathList.add(absolutePath);
                        }
                        Intent intent = new Intent(activity, PhotoScanActivity.class);
                        intent.putStringArrayListExtra("images", pathList);
                        intent.putExtra("position", pos);
                        intent.putExtra("isdel", true);
                        activity.startActivityForResult(intent, AppConstants.REQUEST_PHOTO_PREVIEW);
                    }
                });

                viewHolder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Consuming the long press stops a normal click from also firing, and the
                        // refresh shows delete buttons on all photo cells.
                        isDeleteMode = true;
                        notifyDataSetChanged();
                        return true;
                    }
                });
            }
        }
        return view;
    }

    private boolean hasCamera(Context context){
        PackageManager pm = context.getPackageManager();
        // Reports whether the device declares a camera feature.
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public void setDeleteMode(boolean flag) {
        // Does not refresh the grid, so a caller must call notifyDataSetChanged to see the change.
        isDeleteMode = flag;
    }

    public boolean isDeleteMode() {
        return isDeleteMode;
    }

    public ArrayList<File> getPhotoFiles() {
        // Returns the live list, including removals made by delete taps.
        return photoFiles;
    }

    public void setRootView(View rootView) {
        this.rootView = rootView;
    }

    class PhotoViewHolder {
        private ImageView imageView;
        private ImageButton deleteButton;
    }

    //动态在运行处请求存储权限
    private void checkAndRequestPermissions() {
        // Below Android 6.0 these permissions are granted at install, so no runtime request is
        // made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestRuntimePermissions();
        } else {
            onPermissionsGranted();
        }
    }

    // android 6.0及以上系统动态申请存储和拍照权限
    private void requestRuntimePermissions() {
        // Asks for one permission at a time, storage first under code 122 and then camera under
        // code 123; the camera request is only reached on a later call, once storage has been
        // granted.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    122);
        } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.CAMERA},
                    123);
        } else {
            onPermissionsGranted();
        }
    }

    private void onPermissionsGranted() {}
}
