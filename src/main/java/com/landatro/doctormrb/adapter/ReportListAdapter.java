/*
 * Lists one visit's report types, and each row is rebuilt with one inflated line per DocIndex of
 * that type. A line's label comes from getDocName. A tap calls openDocument, which finds the
 * document's place in allDocs and starts the viewer with that list, its size and the index.
 * reports and allDocs are shared, not copied.
 */
package com.landatro.doctormrb.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landatro.doctormrb.R;
import com.landatro.doctormrb.bean.MedicalRecoidHasReportDetail;
import com.landatro.doctormrb.scanreport.DiagnoseReportScanActivity;
import com.landatro.doctormrb.scanreport.bean.DocIndex;

import java.util.ArrayList;
import java.util.List;

/**
 * 有报告单记录列表Adapter: one row per report type of a visit, with the type's name and one line
 * per document. A tap on a document opens the report viewer over all the visit's documents
 * (allDocs, every type's documents in row order), starting at the tapped one.
 */
public class ReportListAdapter extends BaseAdapter {

    private Context context;
    private List<MedicalRecoidHasReportDetail> reports;
    private List<DocIndex> allDocs;

    public ReportListAdapter(Context context, List<MedicalRecoidHasReportDetail> reports, List<DocIndex> allDocs) {
        this.context = context;
        this.reports = reports;
        this.allDocs = allDocs;
    }

    @Override
    public int getCount() {
        // reports must be non-null; rows appear in list order.
        return reports.size();
    }

    @Override
    public Object getItem(int position) {
        return reports.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReportViewHolder holder;
        if (convertView == null) {
            holder = new ReportViewHolder();
            convertView = View.inflate(context, R.layout.adapter_report_list, null);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_report_type_name);
            holder.docsLayout = (LinearLayout) convertView.findViewById(R.id.line_report_docs);
            convertView.setTag(holder);
        } else {
            holder = (ReportViewHolder) convertView.getTag();
        }
        final MedicalRecoidHasReportDetail report = reports.get(position);
        holder.nameText.setText(report.getReport_type_name());
        // Cleared first, because a recycled row still holds the document lines of its previous
        // type.
        holder.docsLayout.removeAllViews();
        List<DocIndex> docs = report.getDoc_indexs();
        // A type with no document list shows its name with no lines under it.
        if (docs != null) {
            for (final DocIndex doc : docs) {
                // Every document line is inflated anew on each bind; none is recycled.
                View docRow = View.inflate(context, R.layout.adapter_no_report_medica_record, null);
                TextView docName = (TextView) docRow.findViewById(R.id.tv_no_report_name);
                docName.setText(getDocName(doc));
                docRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openDocument(report, doc);
                    }
                });
                holder.docsLayout.addView(docRow);
            }
        }
        return convertView;
    }

    /**
     * Types "1" and "2" with a class show as "[class]name"; otherwise the name, or the class when
     * there is no name.
     */
    private String getDocName(DocIndex doc) {
        String type = doc.getReport_type();
        String reportClass = doc.getReport_class();
        String name = doc.getReport_name() == null ? "" : doc.getReport_name();
        // For example type "1" with class "A" and name "B" gives "[A]B"; with an empty class the
        // bracket part is skipped and "B" shows alone.
        if (("1".equals(type) || "2".equals(type)) && reportClass != null && !"".equals(reportClass)) {
            return "[" + reportClass + "]" + name;
        }
        // A null name was turned into "" above, so this test covers both null and empty names; the
        // class comes next, or "" if it is null too.
        if (!"".equals(name)) {
            return name;
        }
        return reportClass == null ? "" : reportClass;
    }

    private void openDocument(MedicalRecoidHasReportDetail report, DocIndex doc) {
        List<DocIndex> docs = allDocs;
        // indexOf matches by equals, so finding the tapped document depends on how DocIndex
        // compares with the entries in allDocs.
        int index = docs == null ? -1 : docs.indexOf(doc);
        if (index < 0) {
            // Not in the visit's list: page through this type's documents only.
            docs = report.getDoc_indexs();
            // doc was taken from this same list in getView, so indexOf finds it here.
            index = docs.indexOf(doc);
        }
        Intent intent = new Intent(context, DiagnoseReportScanActivity.class);
        // The viewer reads all of these as strings, and the list as an ArrayList.
        intent.putExtra("docIndexes", new ArrayList<>(docs));
        // With six documents in the list and a tap on the fourth, the viewer gets total_count "6"
        // and position "3", a zero-based index.
        intent.putExtra("total_count", "" + docs.size());
        intent.putExtra("position", "" + index);
        // The title is the tapped row's type name, even when the list spans every type of the
        // visit.
        intent.putExtra("diagnose_name", report.getReport_type_name());
        context.startActivity(intent);
    }

    class ReportViewHolder {
        private TextView nameText;
        private LinearLayout docsLayout;
    }
}
