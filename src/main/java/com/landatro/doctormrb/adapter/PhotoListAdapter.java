/*
 * Feeds a list of image folders, showing each row's preview path, name and count text exactly as
 * given in a list of string maps that is not copied. getView inflates adapter_photo_list once per
 * row view, keeps its three child views in FolderViewHolder through the view tag, and rebinds them
 * on every call.
 */
package com.landatro.doctormrb.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.landatro.doctormrb.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * 相册列表Adapter: one row per image folder, from maps with the keys "imgpath" (preview image),
 * "filename" (folder name) and "filecount" (ready-made count text).
 */
public class PhotoListAdapter extends BaseAdapter {

    private Context context;
    private List<HashMap<String, String>> folders;

    public PhotoListAdapter(Context context, List<HashMap<String, String>> folders) {
        this.context = context;
        this.folders = folders;
    }

    @Override
    public int getCount() {
        // A null list shows as empty, so getItem and getView are only reached for positions below
        // a real size.
        return folders == null ? 0 : folders.size();
    }

    @Override
    public Object getItem(int position) {
        return folders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FolderViewHolder holder;
        if (convertView == null) {
            holder = new FolderViewHolder();
            convertView = View.inflate(context, R.layout.adapter_photo_list, null);
            holder.previewImage = (ImageView) convertView.findViewById(R.id.iv_folder_preview);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_folder_name);
            holder.countText = (TextView) convertView.findViewById(R.id.tv_folder_count);
            // The tag carries the holder, so a recycled row skips the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (FolderViewHolder) convertView.getTag();
        }
        HashMap<String, String> folder = folders.get(position);
        String imgPath = folder.get("imgpath");
        // A folder with no preview path shows the placeholder drawable directly and starts no
        // load.
        if (imgPath != null) {
            // centerCrop fills the preview view and crops the overflow; the placeholder shows
            // until the file is decoded.
            Glide.with(context).load(new File(imgPath)).centerCrop().placeholder(R.drawable.start2).into(holder.previewImage);
        } else {
            holder.previewImage.setImageResource(R.drawable.start2);
        }
        holder.nameText.setText(folder.get("filename"));
        // filecount is shown as stored, so any wording around the number comes from whoever builds
        // the map.
        holder.countText.setText(folder.get("filecount"));
        return convertView;
    }

    class FolderViewHolder {
        private ImageView previewImage;
        private TextView nameText;
        private TextView countText;
    }
}
