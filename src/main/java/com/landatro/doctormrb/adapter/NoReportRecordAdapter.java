/*
 * Shows one text line for each record that has no report sheet, building the label from the
 * record's report type, class and name. Types "1" and "2" that have a class show the class in
 * brackets before the name. Other records fall back to the plain name and, when that is empty, to
 * the class followed by a suffix chosen by type.
 */
package com.landatro.doctormrb.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.landatro.doctormrb.R;
import com.landatro.doctormrb.bean.MedicaRecordNoReportDetail;

import java.util.List;

/**
 * 无报告单记录列表Adapter
 */

public class NoReportRecordAdapter extends BaseAdapter {

    /**
     * Held by reference; the caller changes it and refreshes the adapter.
     */
    private List<MedicaRecordNoReportDetail> reports;
    private Context context;

    public NoReportRecordAdapter(Context context, List<MedicaRecordNoReportDetail> reports) {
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        NoReportViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new NoReportViewHolder();
            convertView = View.inflate(context, R.layout.adapter_no_report_medica_record, null);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_no_report_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (NoReportViewHolder) convertView.getTag();
        }
        String type = reports.get(position).getReport_type();
        // Both a type of "1" or "2" and a non-empty class are required; for example, class "A" and
        // name "B" show "[A]B".
        if (("1".equals(type) || "2".equals(type)) && reports.get(position).getReport_class() != null && !"".equals(reports.get(position).getReport_class())) {
            viewHolder.nameView.setText("[" + reports.get(position).getReport_class() + "]" + reports.get(position).getReport_name());
        } else {
            // Reached for every other type, and also for types "1" and "2" when the class is
            // missing or empty.
            if (reports.get(position).getReport_name() != null && !"".equals(reports.get(position).getReport_name())) {
                viewHolder.nameView.setText(reports.get(position).getReport_name());
            } else {
                // With no name, types "4" to "7" show the class plus a fixed suffix. Other types
                // show no text.
                if ("4".equals(type)) {
                    // String concatenation writes a null class as "null" before the suffix.
                    viewHolder.nameView.setText(reports.get(position).getReport_class() + "病理");
                } else if ("5".equals(type)) {
                    viewHolder.nameView.setText(reports.get(position).getReport_class() + "处方");
                } else if ("6".equals(type)) {
                    viewHolder.nameView.setText(reports.get(position).getReport_class() + "病历");
                } else if ("7".equals(type)) {
                    viewHolder.nameView.setText(reports.get(position).getReport_class() + "体检");
                } else {
                    // Clearing the text keeps a recycled row from showing the previous record's
                    // label.
                    viewHolder.nameView.setText("");
                }
            }
        }
        return convertView;
    }

    class NoReportViewHolder {
        private TextView nameView;
    }
}
