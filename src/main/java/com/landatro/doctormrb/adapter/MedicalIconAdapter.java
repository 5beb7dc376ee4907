/*
 * Lists the report-type icons of one visit record as labels made of a name plus a count. Tapping a
 * label sends a JSON request for that visit's documents of the tapped report type, parses the
 * paged reply and opens DiagnoseReportScanActivity with the documents and paging values. The
 * visit, patient and hospital identifiers for every request come from the MedicalRecordDetail
 * given to the constructor.
 */
package com.landatro.doctormrb.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.base.BaseEntry;
import com.landatro.doctormrb.bean.MedicalRecordDetail;
import com.landatro.doctormrb.bean.MedicalRecordIcon;
import com.landatro.doctormrb.http.ApiJsonResponseHandler;
import com.landatro.doctormrb.http.ApiUrls;
import com.landatro.doctormrb.http.HttpRequester;
import com.landatro.doctormrb.scanreport.DiagnoseReportScanActivity;
import com.landatro.doctormrb.scanreport.bean.DocIndex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 就诊记录内图标Adapter
 */

public class MedicalIconAdapter extends BaseAdapter {

    private List<MedicalRecordIcon> icons;
    private Context context;
    /**
     * Supplies the visit_id, patient_id and hospital_no parameters for every request made from
     * this adapter's icons.
     */
    private MedicalRecordDetail detail;
    /**
     * Replaced by each successful response, so it holds the documents of the icon tapped last.
     */
    private List<DocIndex> docIndexes = new ArrayList<>();

    public MedicalIconAdapter(Context context, List<MedicalRecordIcon> icons, MedicalRecordDetail detail) {
        this.icons = icons;
        this.context = context;
        this.detail = detail;
    }

    @Override
    public int getCount() {
        return icons.size();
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
        IconViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new IconViewHolder();
            convertView = View.inflate(context, R.layout.adapter_medical_icon, null);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_icon_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (IconViewHolder) convertView.getTag();
        }
        String name = icons.get(position).getReport_type_name();
        // Name and count are joined with no separator, so a name "X" with count 3 shows "X3".
        viewHolder.nameView.setText(name + icons.get(position).getReport_type_count());
        // A fresh listener on each bind keeps a recycled label tied to its current position.
        viewHolder.nameView.setOnClickListener(new IconClickListener(position));
        return convertView;
    }

    class IconViewHolder {
        private TextView nameView;
    }

    /**
     * Captures the position at bind time and uses it both for the request's report_type and for
     * the title passed to the next screen.
     */
    class IconClickListener implements View.OnClickListener {

        int position;

        public IconClickListener(int p) {
            this.position = p;
        }

        @Override
        public void onClick(View v) {
            // Three of the four query values describe the visit and the fourth is the tapped
            // icon's report_type, so each icon fetches only its own documents.
            HttpRequester.getJson(ApiUrls.buildUrlWithParams("/api/doc/get_docs_by_report_type##1.0.0##", new String[]{"visit_id", "patient_id", "hospital_no", "report_type"},
                    new String[]{detail.getVisit_id(), detail.getPatient_id(), detail.getHospital_no(), icons.get(position).getReport_type()}), new ApiJsonResponseHandler() {
                @Override
                public void onResponseReady(BaseEntry baseEntry) {
                    JSONObject jsonObject = JSON.parseObject(baseEntry.getData());
                    // A null or unparsable data body starts nothing, so the tap has no visible
                    // effect.
                    if (jsonObject != null) {
                        String page_count = jsonObject.getString("page_count");
                        String current_page = jsonObject.getString("current_page");
                        // The content array becomes the DocIndex list that is handed to the next
                        // screen as a Serializable extra.
                        docIndexes = JSON.parseArray(jsonObject.getString("content"), DocIndex.class);
                        String total_count = jsonObject.getString("total_count");
                        Intent intent = new Intent(context, DiagnoseReportScanActivity.class);
                        intent.putExtra("total_count", total_count);
                        intent.putExtra("current_page", current_page);
                        intent.putExtra("docIndexes", (Serializable) docIndexes);
                        // The next screen always opens at index "0", and all paging values are
                        // passed as strings.
                        intent.putExtra("position", "0");
                        intent.putExtra("diagnose_name", icons.get(position).getReport_type_name());
                        context.startActivity(intent);

                    }
                }

                @Override
                public void handleError(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                    // Errors go only to the base handler, and no screen is opened.
                    super.handleError(statusCode, headers, throwable, rawJsonData, errorResponse);

                }
            });
        }
    }

}
