/*
 * Shows one row per scanned document index, with the report name and its date. The stored date
 * string is read as a number and formatted by DateUtils.formatDateSlash. A view holder caches the
 * two text views so that recycled rows skip the layout lookups.
 */
package com.landatro.doctormrb.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.landatro.doctormrb.R;
import com.landatro.doctormrb.scanreport.bean.DocIndex;
import com.landatro.doctormrb.utils.DateUtils;

import java.util.List;

public class DocIndexAdapter extends BaseAdapter {

    private List<DocIndex> reports;
    private Context context;

    public DocIndexAdapter(Context context, List<DocIndex> reports) {
        this.reports = reports;
        this.context = context;
    }

    @Override
    public int getCount() {
        return reports.size();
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
        DocIndexViewHolder holder;
        // The layout is inflated only when no recycled row is available. Otherwise the cached
        // holder is taken from the row's tag.
        if (convertView == null) {
            holder = new DocIndexViewHolder();
            convertView = View.inflate(context, R.layout.adapter_check_item_detail, null);
            holder.timeText = (TextView) convertView.findViewById(R.id.tv_check_time);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
            convertView.setTag(holder);
        } else {
            holder = (DocIndexViewHolder) convertView.getTag();
        }

        holder.nameText.setText(reports.get(position).getReport_name());
        // report_date_time must be a decimal number string. Long.parseLong throws
        // NumberFormatException on null, on an empty string or on any non-numeric text.
        holder.timeText.setText(DateUtils.formatDateSlash(Long.parseLong(reports.get(position).getReport_date_time())));

        return convertView;
    }

    class DocIndexViewHolder {
        private TextView timeText;
        private TextView nameText;
    }
}
