/*
 * Shows one row per check item, with its report class as the title and the count for that class
 * beside it. A view holder caches both text views, so a recycled row skips the layout lookups.
 */
package com.landatro.doctormrb.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.landatro.doctormrb.R;
import com.landatro.doctormrb.bean.CheckItem;

import java.util.List;

public class CheckItemAdapter extends BaseAdapter {

    private List<CheckItem> items;
    private Context context;

    /**
     * The list is kept as given, so getCount follows any later change to it.
     */
    public CheckItemAdapter(Context context, List<CheckItem> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckItemViewHolder holder;
        // A null convertView means no recycled row is available. The layout is inflated once and
        // its views are cached in the tag; recycled rows take them back from the tag.
        if (convertView == null) {
            holder = new CheckItemViewHolder();
            convertView = View.inflate(context, R.layout.adapter_check_item, null);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_check_item_name);
            holder.countText = (TextView) convertView.findViewById(R.id.tv_check_item_count);
            convertView.setTag(holder);
        } else {
            holder = (CheckItemViewHolder) convertView.getTag();
        }
        String reportName = items.get(position).getReport_name();
        // The row title is the report class, not the report name.
        holder.nameText.setText(items.get(position).getReport_class());
        // Concatenating with an empty string turns the count into text. A numeric count is then
        // shown as digits rather than passed to the setText overload that looks up a string
        // resource id.
        holder.countText.setText(items.get(position).getReport_class_count()+"");
        return convertView;
    }

    class CheckItemViewHolder {
        private TextView nameText;
        private TextView countText;
    }

}
