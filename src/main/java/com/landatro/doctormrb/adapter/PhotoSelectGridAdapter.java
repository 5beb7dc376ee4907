/*
 * Binds a grid of local image paths, each cell with a thumbnail and a selection box. Its own set
 * of checked paths only decides which box image a cell shows when it is bound or recycled. The
 * listener is called after each toggle and must set the image for the tap itself. The cell and its
 * button share one click handler, so either one toggles exactly once.
 */
package com.landatro.doctormrb.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.landatro.doctormrb.R;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 选择照片Adapter: one cell per image path, with a selection button in the corner. A tap on the
 * cell or the button is passed to the ItemSelectListener, which keeps the selection and sets the
 * button's image. The adapter toggles its own copy of the checked paths on each tap too, so
 * recycled cells show the right box.
 */
public class PhotoSelectGridAdapter extends BaseAdapter {

    /**
     * view is the clicked cell or button, position is the cell's index in paths, and button is the
     * selection button to update.
     */
    public interface ItemSelectListener {
        void onItemSelected(View view, int position, ImageButton button);
    }

    private Context context;
    private List<String> paths;
    private ItemSelectListener listener;
    /**
     * Keyed by path, not position; a path listed twice shares one entry, so both of its cells show
     * the same box.
     */
    private Set<String> checkedPaths = new HashSet<>();

    public PhotoSelectGridAdapter(Context context, List<String> paths, ItemSelectListener listener) {
        this.context = context;
        this.paths = paths;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // A null list shows as an empty grid.
        return paths == null ? 0 : paths.size();
    }

    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final PhotoViewHolder holder;
        if (convertView == null) {
            holder = new PhotoViewHolder();
            convertView = View.inflate(context, R.layout.adapter_photo_grid2, null);
            holder.imageView = (ImageView) convertView.findViewById(R.id.iv_photo_grid);
            holder.selectButton = (ImageButton) convertView.findViewById(R.id.ib_photo_select);
            convertView.setTag(holder);
        } else {
            holder = (PhotoViewHolder) convertView.getTag();
        }
        final String path = paths.get(position);
        Glide.with(context).load(new File(path)).centerCrop().placeholder(R.drawable.start2).into(holder.imageView);
        // Set on every bind, because a recycled view still shows the box of the cell it held
        // before.
        holder.selectButton.setImageResource(checkedPaths.contains(path)
                ? R.drawable.checkbox_selected : R.drawable.checkbox);
        // A new handler per bind captures this cell's path and position, replacing the one left
        // from the view's previous cell.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // remove returns true only if the path was checked, so one call both unchecks and
                // decides whether to check: a checked path is removed, an unchecked one is added.
                if (!checkedPaths.remove(path)) {
                    checkedPaths.add(path);
                }
                if (listener != null) {
                    // Runs after the set has changed, so the next bind already shows the new
                    // state, while the button image for this tap is left to the listener.
                    listener.onItemSelected(v, position, holder.selectButton);
                }
            }
        };
        convertView.setOnClickListener(clickListener);
        holder.selectButton.setOnClickListener(clickListener);
        return convertView;
    }

    class PhotoViewHolder {
        private ImageView imageView;
        private ImageButton selectButton;
    }
}
