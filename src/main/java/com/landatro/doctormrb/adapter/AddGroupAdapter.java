/*
 * Shows a list of groups with a checkbox on each row and records which groups the user ticks or
 * unticks. getView builds or reuses a row and sets its checkbox from the group's member flag, then
 * from any click already made at that position, and gives the row a click listener. The listener
 * flips the checkbox and records the new state in three places: checkedStates by position,
 * addGroupData as position/checked entries, and selectedIds as group ids. Callers read the results
 * through getAddGroupData and getSelectedIds.
 */
package com.landatro.doctormrb.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.landatro.doctormrb.R;
import com.landatro.doctormrb.bean.AddGroupData;
import com.landatro.doctormrb.bean.GroupDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddGroupAdapter extends BaseAdapter {

    /**
     * Row data indexed by list position; getView and the click listener both read it, so the
     * positions stored in checkedStates and addGroupData refer to this order.
     */
    private List<GroupDetail> groups;
    private Context context;
    /**
     * Clicked choices keyed by row position; when a row is drawn again, an entry here overrides
     * the member flag, so a tick survives view recycling.
     */
    private Map<Integer, Boolean> checkedStates = new HashMap<Integer, Boolean>();

    /**
     * Starts empty, so a group shown checked only because of its member flag is not listed here
     * unless it is clicked.
     */
    private List<String> selectedIds = new ArrayList<String>();
    List<String> groupIds = new ArrayList<>();
    public AddGroupAdapter(Context context, List<GroupDetail> groups, List<String> groupIds,List<AddGroupData> choosePatientPostions) {
        this.groups = groups;
        this.context = context;
        this.groupIds = groupIds;
        this.addGroupData = choosePatientPostions;
    }

    /**
     * Field initializers run before the constructor body, so this empty list is replaced by the
     * constructor's argument.
     */
    List<AddGroupData> addGroupData = new ArrayList<>();

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        GroupViewHolder holder;
        if (convertView == null) {
            holder = new GroupViewHolder();
            convertView = View.inflate(context, R.layout.adapter_add_patient, null);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_isagree);
            holder.groupNameView = (TextView) convertView.findViewById(R.id.tv_group_name);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }
        if(groupIds != null && groupIds.size()>0){
            for(int i= 0;i<groupIds.size();i++){
                if(groups.get(position).getGroupid().equals(groupIds.get(i))){
                    holder.checkBox.setChecked(true);
                }else {
                    holder.checkBox.setChecked(false);
                }
            }

        }
        // Member flag 1 shows the box checked; any other value shows it unchecked.
        if(groups.get(position).getMember_flag()==1){
            holder.checkBox.setChecked(true);
        }else{
            holder.checkBox.setChecked(false);
        }
        // Example: a group with flag 1 that was clicked off has false stored here, so it is drawn
        // unchecked.
        if (checkedStates.containsKey(position)) {
            holder.checkBox.setChecked(checkedStates.get(position));
        }
        holder.groupNameView.setText(groups.get(position).getGroup_name());
        // A new listener is set on every bind so that a recycled row reports its current position
        // and checkbox; the whole row is the click target.
        convertView.setOnClickListener(new CheckClickListener(position,holder.checkBox));

        return convertView;
    }

    class GroupViewHolder {
        private CheckBox checkBox;
        private TextView groupNameView;
    }

    class CheckClickListener implements View.OnClickListener {

        private CheckBox checkBox;
        int position;

        public CheckClickListener(int position,CheckBox checkBox) {
            this.position = position;
            this.checkBox = checkBox;
        }

        @Override
        public void onClick(View v) {
            // Tells whether addGroupData already has an entry for this position, and at which
            // index, so a second click updates it instead of adding another.
            boolean ishas = false;
            int index = 0;
            for(int i= 0;i<addGroupData.size();i++){
                if(addGroupData.get(i).getPosition() == position){
                    ishas = true;
                    index = i;
                }
            }

            // The box's current state sets the direction of the toggle, and the new state is
            // written to the box, checkedStates and addGroupData alike.
            if (checkBox.isChecked()) {
                checkBox.setChecked(false);
                if(!ishas) {
                    AddGroupData data = new AddGroupData();
                    data.setPosition(position);
                    data.setIsChecked(false);
                   addGroupData .add(data);
                }else {
                    addGroupData.get(index).setIsChecked(false);
                }
                checkedStates.put(position, false);
                // Removing an id that was never added does nothing.
                selectedIds.remove(groups.get(position).getGroupid());
            } else {
                checkBox.setChecked(true);
                checkedStates.put(position, true);
                if(!ishas){
                    AddGroupData data = new AddGroupData();
                    data.setPosition(position);
                    data.setIsChecked(true);
                    addGroupData .add(data);
                }else{
                   addGroupData.get(index).setIsChecked(true);
                }
                // Ids are appended here, once, on checking, and removed again on unchecking.
                if (!selectedIds.contains(groups.get(position).getGroupid())) {
                    selectedIds.add(groups.get(position).getGroupid());
                }
            }


        }
    }

    /**
     * Returns the live list; each entry holds the last state clicked for one row position.
     */
    public   List<AddGroupData> getAddGroupData(){
        return addGroupData;
    }
    public List<String> getSelectedIds() {
        return selectedIds;
    }
}
