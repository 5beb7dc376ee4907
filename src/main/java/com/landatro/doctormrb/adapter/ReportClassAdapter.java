/*
 * Lists report types with their counts. Each row holds a LinearLayout filled with one view per
 * report class, built through CheckItemAdapter.getView. Expansion state lives in expanded, indexed
 * by position. It is written only when a row view is recycled, by reading the visibility that view
 * had for its previous position, and read at the end of getView. Class rows open the detail screen
 * with the ids and flags given to the constructor.
 */
package com.landatro.doctormrb.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landatro.doctormrb.R;
import com.landatro.doctormrb.activity.group.CheckItemDetailActivity;
import com.landatro.doctormrb.activity.group.MenberDetailActivity;
import com.landatro.doctormrb.bean.CheckItem;
import com.landatro.doctormrb.bean.MyClassfyDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * 分类报告Adapter: one row per report type with its count. Below it sits the nested list
 * (id listview, hidden at first; MyClassfyFragment shows and hides it on a row click) of the
 * type's report classes, drawn by CheckItemAdapter. Tapping a class opens its documents in
 * CheckItemDetailActivity.
 */
public class ReportClassAdapter extends BaseAdapter {

    private Context context;
    private List<MyClassfyDetail> reportTypes;
    private String pid;
    private String patientId;
    private MenberDetailActivity activity;
    /**
     * Passed on as isAboutMine to the detail screen; nothing else in this adapter reads it.
     */
    private boolean aboutMine;
    /**
     * Which rows the user has opened, so a recycled row view does not carry another row's state.
     */
    private SparseBooleanArray expanded = new SparseBooleanArray();

    /**
     * activity may be null; openReportClass then starts the detail screen from context instead.
     */
    public ReportClassAdapter(Context context, List<MyClassfyDetail> reportTypes, String pid, String patientId,
                              MenberDetailActivity activity, boolean aboutMine) {
        this.context = context;
        this.reportTypes = reportTypes;
        this.pid = pid;
        this.patientId = patientId;
        this.activity = activity;
        this.aboutMine = aboutMine;
    }

    @Override
    public int getCount() {
        // reportTypes must be non-null; it is not copied, so later changes to it show after
        // notifyDataSetChanged.
        return reportTypes.size();
    }

    @Override
    public Object getItem(int position) {
        return reportTypes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReportClassViewHolder holder;
        if (convertView == null) {
            holder = new ReportClassViewHolder();
            convertView = View.inflate(context, R.layout.adapter_report_class, null);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_report_type_name);
            holder.countText = (TextView) convertView.findViewById(R.id.tv_report_type_count);
            holder.classList = (LinearLayout) convertView.findViewById(R.id.listview);
            convertView.setTag(holder);
        } else {
            holder = (ReportClassViewHolder) convertView.getTag();
            // Remember what the fragment did to the row this view showed before.
            expanded.put(holder.position, holder.classList.getVisibility() == View.VISIBLE);
        }
        // Stored only after the old position's state was saved above; the next recycle of this
        // view saves its state under this position.
        holder.position = position;
        final MyClassfyDetail reportType = reportTypes.get(position);
        holder.nameText.setText(reportType.getReport_type_name());
        holder.countText.setText(reportType.getReport_type_count() + "");

        // Cleared before rebuilding, because a recycled view still holds the class rows of its
        // previous type.
        holder.classList.removeAllViews();
        // A type with no classes gets an empty list, so its nested list has no rows.
        final List<CheckItem> classes = reportType.getReport_classes() == null
                ? new ArrayList<CheckItem>() : reportType.getReport_classes();
        // Used only to build row views and never attached to a list view, so the class rows are
        // rebuilt on every getView.
        CheckItemAdapter classAdapter = new CheckItemAdapter(context, classes);
        for (int i = 0; i < classAdapter.getCount(); i++) {
            // A null convertView makes a new row each time, which is needed because each row is
            // added to the layout and kept there.
            View classRow = classAdapter.getView(i, null, holder.classList);
            // The final copy lets the click handler keep this row's class after the loop moves on.
            final CheckItem item = classes.get(i);
            classRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openReportClass(reportType, item);
                }
            });
            holder.classList.addView(classRow);
        }
        // SparseBooleanArray returns false for a position never saved, so a row starts collapsed;
        // row 4 bound for the first time is GONE even if the view was open for row 0, whose state
        // was saved under 0.
        holder.classList.setVisibility(expanded.get(position) ? View.VISIBLE : View.GONE);
        return convertView;
    }

    private void openReportClass(MyClassfyDetail reportType, CheckItem item) {
        Context starter = activity != null ? activity : context;
        String reportName = item.getReport_name();
        // A null or empty report name falls back to the class, so a class "A" with no name opens
        // with the title "A".
        if (reportName == null || "".equals(reportName)) {
            reportName = item.getReport_class();
        }
        Intent intent = new Intent(starter, CheckItemDetailActivity.class);
        intent.putExtra("isAboutMine", aboutMine);
        intent.putExtra("report_class", item.getReport_class());
        intent.putExtra("pid", pid);
        intent.putExtra("patientId", patientId);
        intent.putExtra("report_name", reportName);
        intent.putExtra("report_type", reportType.getReport_type());
        // The count is sent as a String, not an int, so the detail screen has to read it as a
        // string extra.
        intent.putExtra("report_count", "" + item.getReport_class_count());
        starter.startActivity(intent);
    }

    class ReportClassViewHolder {
        /**
         * The position this view was last bound to, needed to save its expanded state when the
         * view is reused for another row.
         */
        private int position;
        private TextView nameText;
        private TextView countText;
        private LinearLayout classList;
    }
}
