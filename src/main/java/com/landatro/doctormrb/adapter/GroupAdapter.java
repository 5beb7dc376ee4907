/*
 * Binds a list of GroupDetail rows to a list widget, each row showing a colour swatch, the group
 * name and its patient count. getView reuses a recycled row through a GroupViewHolder kept in the
 * view's tag, then picks the swatch colour from ui_color by matching it against colorNames for
 * non-default groups. For the default group it also writes that group's id to preferences while
 * the row is drawn, so rendering the list has a storage side effect.
 */
package com.landatro.doctormrb.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.landatro.doctormrb.R;
import com.landatro.doctormrb.bean.GroupDetail;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.PreferenceUtils;

import java.util.List;

/**
 * 分组列表
 */

public class GroupAdapter extends BaseAdapter {

    /**
     * Held by reference, so a caller that changes this list must call notifyDataSetChanged for
     * rows to follow; every getView call reads its row straight from here.
     */
    private List<GroupDetail> groups;
    private Context context;

    public GroupAdapter(Context context, List<GroupDetail> groups) {
        this.groups = groups;
        this.context = context;
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        // Always null, so item lookups through the list widget get nothing back; row data comes
        // only from groups.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupViewHolder viewHolder;
        // A new row is inflated only when there is nothing to recycle; otherwise the cached holder
        // saves three findViewById calls per bind.
        if (convertView == null) {
            viewHolder = new GroupViewHolder();
            convertView = View.inflate(context, R.layout.adapter_group_item, null);
            viewHolder.colorView = (TextView) convertView.findViewById(R.id.tv_group_color);
            viewHolder.groupNameView = (TextView) convertView.findViewById(R.id.tv_group_name);
            viewHolder.patientCountView = (TextView) convertView.findViewById(R.id.tv_patient_count);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GroupViewHolder) convertView.getTag();
        }

        // ui_color is matched against colorNames. Index i selects R.color.color(i+1), e.g.
        // "color3" is index 2 and gives R.color.color3. A null or unmatched name shows the
        // layout's blue.
        String color = groups.get(position).getUi_color();
        if (groups.get(position).getIs_default() == 0) {
            // Blue is set first so that a recycled row whose ui_color matches no name does not
            // keep the previous row's colour.
            viewHolder.colorView.setBackgroundColor(context.getResources().getColor(R.color.blue_color));
            for (int i = 0; i < colorNames.length; i++) {
                if (colorNames[i].equals(color)) {
                    if (i == 0) {
                        viewHolder.colorView.setBackgroundColor(context.getResources().getColor(R.color.color1));
                    } else if (i == 1) {
                        viewHolder.colorView.setBackgroundColor(context.getResources().getColor(R.color.color2));
                    } else if (i == 2) {
                        viewHolder.colorView.setBackgroundColor(context.getResources().getColor(R.color.color3));
                    } else if (i == 3) {
                        viewHolder.colorView.setBackgroundColor(context.getResources().getColor(R.color.color4));
                    } else if (i == 4) {
                        viewHolder.colorView.setBackgroundColor(context.getResources().getColor(R.color.color5));
                    } else if (i == 5) {
                        viewHolder.colorView.setBackgroundColor(context.getResources().getColor(R.color.color6));
                    } else if (i == 6) {
                        viewHolder.colorView.setBackgroundColor(context.getResources().getColor(R.color.color7));
                    } else if (i == 7) {
                        viewHolder.colorView.setBackgroundColor(context.getResources().getColor(R.color.color8));
                    } else if (i == 8) {
                        viewHolder.colorView.setBackgroundColor(context.getResources().getColor(R.color.color9));
                    }
                }
            }
        } else {
            // Runs on every bind of a default row, so the stored id is that of the default group
            // drawn most recently.
            PreferenceUtils.put(context, AppConstants.MY_ATTENTION_GROUP_ID_KEY, groups.get(position).getGroupid());
            viewHolder.colorView.setBackgroundColor(context.getResources().getColor(R.color.blue_color));
        }
        viewHolder.groupNameView.setText(groups.get(position).getGroup_name());
        // A null count shows "0" rather than leaving a recycled row's old count on screen.
        if (groups.get(position).getPatient_count() != null) {
            viewHolder.patientCountView.setText(groups.get(position).getPatient_count());
        } else {
            viewHolder.patientCountView.setText("0");
        }

        return convertView;
    }

    class GroupViewHolder {
        private TextView colorView;
        private TextView groupNameView;
        private TextView patientCountView;
    }

    /**
     * The position of each name in this array decides which R.color entry the if-chain in getView
     * applies.
     */
    private String[] colorNames = new String[]{"color1","color2","color3","color4","color5","color6","color7","color8","color9"};
}
