/*
 * Lists visit records, each row showing the visit type label and icon, the date, the age at the
 * visit, the diagnosis and a nested grid of report-type icons. The nested grid gets its own
 * MedicalIconAdapter bound to that row's record, so icon taps query documents for the right visit.
 * Tapping the row itself opens VisitDetailActivity with the record passed as a Serializable extra.
 */
package com.landatro.doctormrb.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.landatro.doctormrb.R;
import com.landatro.doctormrb.activity.group.VisitDetailActivity;
import com.landatro.doctormrb.bean.MedicalRecordDetail;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 就诊记录列表Adapter
 */

public class VisitRecordAdapter extends BaseAdapter {

    private List<MedicalRecordDetail> records;
    private Context context;
    /**
     * Stored from the constructor and read only by VisitClickListener.
     */
    private boolean isAbout;

    public VisitRecordAdapter(Context context, List<MedicalRecordDetail> records, boolean isAbout) {
        this.records = records;
        this.context = context;
        this.isAbout = isAbout;
    }

    @Override
    public int getCount() {
        return records.size();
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
        VisitViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new VisitViewHolder();
            convertView = View.inflate(context, R.layout.adapter_medical_record_item, null);
            viewHolder.typeNameView = (TextView) convertView.findViewById(R.id.tv_medical_record_type_name);
            viewHolder.typeIconView = (ImageView) convertView.findViewById(R.id.iv_medical_record_type);
            viewHolder.visitTimeView = (TextView) convertView.findViewById(R.id.tv_visited_time);
            viewHolder.visitAgeView = (TextView) convertView.findViewById(R.id.tv_visited_age);
            viewHolder.describeView = (TextView) convertView.findViewById(R.id.tv_visited_decribe);
            viewHolder.typesGrid = (GridView) convertView.findViewById(R.id.gv_types);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (VisitViewHolder) convertView.getTag();
        }

        // A null or empty diagnosis clears the text, so a recycled row does not keep an old
        // diagnosis.
        if (records.get(position).getDiagnosis() != null && !"".equals(records.get(position).getDiagnosis())){
            viewHolder.describeView.setText(records.get(position).getDiagnosis());
        }else{
            viewHolder.describeView.setText("");
        }

        // The age is shown in brackets with the 岁 unit, so 30 becomes "(30岁)".
        viewHolder.visitAgeView.setText("(" + records.get(position).getVisit_age() + "岁)");
        // "0" is outpatient, "1" is discharge and "2" is a physical exam; any other value, null
        // included, shows emergency.
        if ("0".equals(records.get(position).getVisit_type())) {
            viewHolder.typeNameView.setText("门诊");
            viewHolder.typeIconView.setImageResource(R.drawable.clinic);
        } else if ("1".equals(records.get(position).getVisit_type())) {
            viewHolder.typeNameView.setText("出院");
            viewHolder.typeIconView.setImageResource(R.drawable.hospitalization);
        } else if ("2".equals(records.get(position).getVisit_type())) {
            viewHolder.typeNameView.setText("体检");
            // Physical exams reuse the outpatient icon, so only the label tells them apart.
            viewHolder.typeIconView.setImageResource(R.drawable.clinic);
        } else {
            viewHolder.typeNameView.setText("急诊");
            viewHolder.typeIconView.setImageResource(R.drawable.emergency);
        }
        // start_date_time must be an epoch-millisecond string; a non-numeric value throws while
        // the row is bound.
        viewHolder.visitTimeView.setText(formatDate(Long.parseLong(records.get(position).getStart_date_time())));

        // A new icon adapter is built on each bind, so a recycled row's grid always shows and
        // queries this record's icons.
        viewHolder.typesGrid.setAdapter(new MedicalIconAdapter(context, records.get(position).getIcons(), records.get(position)));

        // Replaced on each bind, so a recycled row opens the record now at this position.
        convertView.setOnClickListener(new VisitClickListener(position));

        return convertView;
    }

    class VisitViewHolder {
        private TextView typeNameView;
        private ImageView typeIconView;
        private TextView visitTimeView;
        private TextView visitAgeView;
        private TextView describeView;
        private GridView typesGrid;
    }

    /**
     * The record goes into the bundle under "visitDetail", which requires MedicalRecordDetail to
     * be Serializable.
     */
    class VisitClickListener implements View.OnClickListener {

        int position;

        public VisitClickListener(int p) {
            this.position = p;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context,VisitDetailActivity.class);
            Bundle bundle = new Bundle();
            if (isAbout){
                bundle.putSerializable("visitDetail",records.get(position));
            }else{
                bundle.putSerializable("visitDetail",records.get(position));
            }
            intent.putExtras(bundle);
            context.startActivity(intent);
        }
    }

    private String formatDate(long time) {
        Date d = new Date(time);
        // A new formatter is made on each call and uses the device's default time zone; for
        // example, time 0 gives 1970/01/01 in a UTC zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        return sdf.format(d);
    }
}
