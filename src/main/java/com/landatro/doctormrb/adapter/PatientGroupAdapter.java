/*
 * Binds a list of patients to rows showing name, age, sex, last visit and a follow or manage
 * action, and drives the group popups those actions open. The follow action loads the doctor's
 * groups (loadAllGroups), lets the doctor tick groups or create one (createGroup), and on confirm
 * posts the patient into the ticked groups (addPatientToGroups). The manage action opens a small
 * menu that can regroup the patient, diffing the ticked groups against the ones the patient was
 * already in (loadPatientGroups, createGroupFromPatient, regroupPatient), or unfollow the patient
 * everywhere (removeAttention). The popup handlers share state through fields: isManageMode picks
 * the branch, groupAdapter and groupCheckStates hold the list and its ticks, and patientGroupIds
 * carries ticks across a group creation. Each successful request updates the patient in place,
 * refreshes the list, tells the StateChangeListener, and can log a SearchTemp.
 */
package com.landatro.doctormrb.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.View.ContainsEmojiEditText;
import com.landatro.doctormrb.View.CustomedDialog;
import com.landatro.doctormrb.activity.group.AllPatientActivity;
import com.landatro.doctormrb.base.BaseEntry;
import com.landatro.doctormrb.bean.AddGroupData;
import com.landatro.doctormrb.bean.GroupDetail;
import com.landatro.doctormrb.bean.PatientItem;
import com.landatro.doctormrb.bean.ReGroup;
import com.landatro.doctormrb.bean.SearchTemp;
import com.landatro.doctormrb.http.ApiJsonResponseHandler;
import com.landatro.doctormrb.http.ApiUrls;
import com.landatro.doctormrb.http.HttpRequester;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.AppUtils;
import com.landatro.doctormrb.utils.DateUtils;
import com.landatro.doctormrb.utils.DensityUtils;
import com.landatro.doctormrb.utils.KeyboardUtils;
import com.landatro.doctormrb.utils.PreferenceUtils;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The adapter owns its popups and their views as fields, so only one add popup and one manage
 * popup are live at a time; each show call inflates a new view and overwrites the fields that
 * point to the previous one.
 */
public class PatientGroupAdapter extends BaseAdapter {

    /**
     * Backing rows; listeners index into it by position, and successful requests change
     * attention_flag and pid on these same objects before notifyDataSetChanged redraws them.
     */
    private List<PatientItem> patients;
    private Context context;
    /**
     * Both popups are shown at x 0 and y yOffset against this view's window, with no gravity.
     */
    private View anchorView;
    private int yOffset;
    /**
     * Used to observe the soft keyboard and to show the content frame while a popup is open and
     * hide it on dismiss.
     */
    private AllPatientActivity activity;
    private PopupWindow addPopup;
    View addPopupView;
    private PopupWindow managePopup;
    private View managePopupView;
    private LinearLayout noGroupLayout;
    private ListView groupListView;
    ImageView backImage;
    private ImageView okImage;
    ContainsEmojiEditText groupNameEdit;
    private LinearLayout addPatientLayout;
    private LinearLayout createGroupLayout;
    TextView confirmText;
    /**
     * Set by the row listeners just before a popup opens; it chooses the popup heading, which
     * loader runs, which create method the ok button calls and whether confirm regroups or adds.
     */
    private boolean isManageMode;

    /**
     * Follow-mode group list, replaced by loadAllGroups; createGroup inserts new groups at index 0
     * of this list.
     */
    private List<GroupDetail> allGroups;
    /**
     * Emptied and refilled with the ticked group ids on every confirm, then passed to
     * addPatientToGroups or regroupPatient.
     */
    private List<String> selectedGroupIds;
    private CustomedDialog waitDialog;


    private TextView newGroupText;
    private TextView cancelText;

    private CustomedDialog confirmDialog;
    private PatientItem currentPatient;

    /**
     * Follow (type 1) and unfollow (type 0) records by patient id, appended only when recordSearch
     * is true; nothing in this class empties it.
     */
    private List<SearchTemp> searchTemps = new ArrayList<SearchTemp>();


    /**
     * 是否需要记录搜索标记
     */
    private boolean recordSearch;

    /**
     * 软键盘是否显示
     */
    private boolean isKeyboardVisible;

    /**
     * Ids of groups created in follow mode while the current popup is open; emptied when a popup
     * opens and marked as member groups after each creation.
     */
    List<String> addGroupIds = new ArrayList<String>();
    /**
     * Manage-mode counterpart of addGroupIds, filled by createGroupFromPatient and emptied when a
     * popup opens.
     */
    List<String> memberGroupIds = new ArrayList<String>();


    /**
     * Manage-mode group list for one patient, with member_flag 1 on groups the patient is in.
     */
    private List<GroupDetail> groupDetails;

    private int selectedPosition;

    /**
     * Position of the patient being unfollowed, read by the async success callback.
     */
    private int removeIndex;

    /**
     * Position of the patient being regrouped, read by the async success callback.
     */
    private int regroupIndex;

    /**
     * Must be set before any request succeeds, because every success handler calls it without a
     * null check.
     */
    private StateChangeListener stateListener;

    /**
     * One entry per group-list index with its tick state; the same list object is handed to every
     * AddGroupAdapter and is emptied and refilled in place, so all those adapters see the current
     * ticks.
     */
    List<AddGroupData> groupCheckStates = new ArrayList<AddGroupData>();

    /**
     * Adapter that confirm and the back and ok buttons read selections from; the loaders and
     * createGroupFromPatient replace it.
     */
    private AddGroupAdapter groupAdapter;

    /**
     * Position of the patient being added, read by the async success callback.
     */
    private int patientIndex;

    /**
     * 原组成员的分组
     */
    private List<String> originalGroupIds = new ArrayList<String>();

    /**
     * 当前病患选择分组Id
     */
    private List<String> patientGroupIds = new ArrayList<String>();

    private String currentPatientName;

    /**
     * Color keys sent as ui_color when a group is created; the create methods pick one by index.
     */
    private String[] groupColors = {
            "color1", "color2",
            "color3",
            "color4",
            "color5", "color6",
            "color7",
            "color8", "color9"};

    /**
     * recordSearch stays false here, so follows and unfollows are not logged as SearchTemp
     * entries.
     */
    public PatientGroupAdapter(Context context, List<PatientItem> ps, View anchorView, int yOffset, AllPatientActivity activity, List<GroupDetail> list) {
        this.patients = ps;
        this.context = context;
        this.anchorView = anchorView;
        this.yOffset = yOffset;
        this.activity = activity;
        this.selectedGroupIds = new ArrayList<String>();
    }

    /**
     * Same as the other constructor, but recordSearch true makes successful follows and unfollows
     * append SearchTemp records.
     */
    public PatientGroupAdapter(Context context, List<PatientItem> ps, View anchorView, int yOffset, AllPatientActivity activity, List<GroupDetail> list, boolean recordSearch) {
        this.patients = ps;
        this.context = context;
        this.anchorView = anchorView;
        this.yOffset = yOffset;
        this.activity = activity;
        this.selectedGroupIds = new ArrayList<String>();
        this.recordSearch = recordSearch;
    }

    @Override
    public int getCount() {
        return patients.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Reuses the recycled row through its tagged ViewHolder; on a new row the views are looked up
     * once and stored in the holder.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.adapter_patient_item, null);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_patient_name);
            holder.ageText = (TextView) convertView.findViewById(R.id.tv_patient_age);
            holder.sexImage = (ImageView) convertView.findViewById(R.id.iv_sex);
            holder.visitTimeText = (TextView) convertView.findViewById(R.id.tv_visited_time);
            holder.visitAgeText = (TextView) convertView.findViewById(R.id.tv_visited_age);
            holder.typeText = (TextView) convertView.findViewById(R.id.tv_type);
            holder.describeText = (TextView) convertView.findViewById(R.id.tv_describe);
            holder.operationText = (TextView) convertView.findViewById(R.id.tv_operation);
            holder.manageText = (TextView) convertView.findViewById(R.id.tv_manange);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        PatientItem ps = patients.get(position);
        if (ps.getName() != null) {
            holder.nameText.setText(ps.getName());
        }
        // attention_flag 1 means the patient is already followed, so the row offers manage instead
        // of follow; any other value offers follow.
        if (patients.get(position).getAttention_flag() == 1) {

            holder.operationText.setVisibility(View.GONE);
            holder.manageText.setVisibility(View.VISIBLE);

        } else {

            holder.operationText.setVisibility(View.VISIBLE);
            holder.manageText.setVisibility(View.GONE);
        }

        holder.ageText.setText(ps.getAge() + "岁");
        // getLast_visit must be non-null here and in the lines below, or the row throws.
        holder.visitAgeText.setText("(" + ps.getLast_visit().getVisit_age() + "岁)");
        if (ps.getSex() == 1) {
            holder.sexImage.setImageResource(R.drawable.male);
        } else {
            holder.sexImage.setImageResource(R.drawable.famale);
        }
        // Visit type codes: "0" outpatient (门诊), "1" discharge (出院), "2" physical exam (体检); any
        // other value, null included, shows emergency (急诊).
        if ("0".equals(ps.getLast_visit().getVisit_type())) {
            holder.typeText.setText("门诊");
        } else if ("1".equals(ps.getLast_visit().getVisit_type())) {
            holder.typeText.setText("出院");
        } else if ("2".equals(ps.getLast_visit().getVisit_type())) {
            holder.typeText.setText("体检");
        } else {
            holder.typeText.setText("急诊");
        }
        // An empty or null diagnosis is set to "" explicitly so a recycled row does not keep the
        // previous patient's text.
        if (ps.getLast_visit().getDiagnosis() != null && !"".equals(ps.getLast_visit().getDiagnosis())) {
            holder.describeText.setText(ps.getLast_visit().getDiagnosis());
        } else {
            holder.describeText.setText("");
        }

        currentPatientName = ps.getName();

        // start_date_time is a decimal string; a null or non-numeric value makes Long.parseLong
        // throw NumberFormatException.
        holder.visitTimeText.setText(DateUtils.formatDateSlash(Long.parseLong(ps.getLast_visit().getStart_date_time())));
        // New listeners are attached on every bind so each captures the row's current position
        // rather than the position the recycled view first had.
        holder.operationText.setOnClickListener(new AttentionClickListener(position));
        holder.manageText.setOnClickListener(new ManageClickListener(position));
        return convertView;
    }


    /**
     * Enters manage mode and opens the small manage menu rather than the group popup.
     */
    private class ManageClickListener implements View.OnClickListener {

        private int position;

        public ManageClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            isManageMode = true;
            showManagePopup(position);

        }
    }

    /**
     * Enters follow mode and opens the group popup directly.
     */
    private class AttentionClickListener implements View.OnClickListener {

        private int position;

        public AttentionClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            isManageMode = false;
            showAddPopup(position);

        }
    }

    class ViewHolder {
        private TextView nameText;
        private TextView ageText;
        private ImageView sexImage;
        private TextView visitTimeText;
        private TextView visitAgeText;
        private TextView typeText;
        private TextView describeText;
        private TextView operationText;
        private TextView manageText;
    }


    /**
     * Builds a fresh group popup for the patient at position, with two panes: a tickable group
     * list with a confirm button, and a create-group form; the back and add buttons swap between
     * them.
     */
    private void showAddPopup(final int position) {

        // removeAll with the list itself empties it, dropping ids of groups created during an
        // earlier popup.
        if (addGroupIds != null && addGroupIds.size() > 0) {
            addGroupIds.removeAll(addGroupIds);
        }
        if (memberGroupIds != null && memberGroupIds.size() > 0) {
            memberGroupIds.removeAll(memberGroupIds);
        }
        // Only tracks whether the keyboard is showing, so the back and create paths know whether
        // they must hide it first.
        KeyboardUtils.observeSoftKeyboard(activity, new KeyboardUtils.KeyboardListener() {
            @Override
            public void onSoftKeyboardChanged(int softKeybardHeight, boolean visible) {
                if (visible) {
                    isKeyboardVisible = true;
                } else {
                    isKeyboardVisible = false;
                }
            }
        });

        addPopupView = LayoutInflater.from(context).inflate(R.layout.popupwindow_all_patient_add, null);
        TextView tv_name = (TextView) addPopupView.findViewById(R.id.tv_name);
        TextView tv_shawanyi = (TextView) addPopupView.findViewById(R.id.tv_shawanyi);
        // Heading prefix: "请为" (for) in manage mode, "关注并为" (follow and for) in follow mode.
        if (isManageMode) {
            tv_shawanyi.setText("请为");
        } else {
            tv_shawanyi.setText("关注并为");
        }
        tv_name.setText(patients.get(position).getName());
        noGroupLayout = (LinearLayout) addPopupView.findViewById(R.id.line_no_group);
        groupListView = (ListView) addPopupView.findViewById(R.id.listview);
        backImage = (ImageView) addPopupView.findViewById(R.id.iv_back);
        okImage = (ImageView) addPopupView.findViewById(R.id.iv_ok);
        groupNameEdit = (ContainsEmojiEditText) addPopupView.findViewById(R.id.et_group_name);
        TextView tv_add_group = (TextView) addPopupView.findViewById(R.id.tv_add_group);
        addPatientLayout = (LinearLayout) addPopupView.findViewById(R.id.line_add_patient);
        createGroupLayout = (LinearLayout) addPopupView.findViewById(R.id.line_create_group);
        confirmText = (TextView) addPopupView.findViewById(R.id.tv_confirm);

        // Manage mode loads this patient's groups; follow mode first empties the tick states
        // because loadAllGroups appends to them without clearing.
        if (isManageMode) {
            loadPatientGroups(position);
        } else {
            if (groupCheckStates != null && groupCheckStates.size() > 0) {
                groupCheckStates.removeAll(groupCheckStates);
            }
            loadAllGroups();
        }
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the current ticks before returning to the list pane, so a later group
                // creation can re-tick them.
                patientGroupIds = groupAdapter.getSelectedIds();

                // When the keyboard is open it is hidden and the thread sleeps 500 ms before the
                // panes are swapped.
                if (isKeyboardVisible) {
                    InputMethodManager inputManager = (InputMethodManager)
                            context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(
                            backImage.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                addPatientLayout.setVisibility(View.VISIBLE);
                confirmText.setVisibility(View.VISIBLE);
                createGroupLayout.setVisibility(View.GONE);

            }
        });
        // Switches to the create-group form and hides the confirm button, which belongs to the
        // list pane.
        tv_add_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPatientLayout.setVisibility(View.GONE);
                createGroupLayout.setVisibility(View.VISIBLE);
                confirmText.setVisibility(View.GONE);
            }
        });

        okImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the current ticks so the rebuilt list after creation keeps them checked.
                if (groupAdapter != null) {
                    patientGroupIds = groupAdapter.getSelectedIds();
                }
                if (TextUtils.isEmpty(groupNameEdit.getText().toString())) {
                    AppUtils.showToast("请填写分组名");
                } else {
                    // The ok button stays disabled until the request ends; a non-zero error code,
                    // a success or an error each turn it back on.
                    okImage.setClickable(false);
                    okImage.setImageResource(R.drawable.finish_disable);
                    if(isManageMode){
                        createGroupFromPatient(groupNameEdit.getText().toString());
                    }else{
                        createGroup(groupNameEdit.getText().toString());
                    }

                }
            }
        });


        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collects the ticked groups: each AddGroupData position is mapped back to its
                // group through groupAdapter. Example: states (0,false),(1,true),(2,true) over
                // groups A, B, C yield the ids of B and C.
                if (selectedGroupIds != null && selectedGroupIds.size() > 0) {
                    selectedGroupIds.removeAll(selectedGroupIds);
                }
                addPopup.dismiss();
                List<AddGroupData> cbs = groupAdapter.getAddGroupData();
                Log.e("总的chek++++", cbs.size() + "");
                for (int i = 0; i < cbs.size(); i++) {
                    Log.e("m每个item++++", cbs.get(i).isChecked() + "");
                    if (cbs.get(i).isChecked()) {
                        GroupDetail groupDetail = (GroupDetail) groupAdapter.getItem(cbs.get(i).getPosition());
                        selectedGroupIds.add(groupDetail.getGroupid());
                    }
                }
                // Manage mode sends a diff against the patient's original groups; follow mode adds
                // the patient to the ticked groups.
                if (isManageMode) {
                    regroupPatient(selectedGroupIds, position);
                } else {
                    addPatientToGroups(selectedGroupIds, position);
                }
            }
        });
        // 393 dp tall, full width and focusable so the group-name field can take input.
        int popupHeight = DensityUtils.dp2px(context, 393);
        addPopup = new PopupWindow(addPopupView, LinearLayout.LayoutParams.MATCH_PARENT,
                popupHeight, true);
        addPopup.setOutsideTouchable(true);
        // A background drawable is set together with setOutsideTouchable so a touch outside the
        // popup dismisses it.
        addPopup.setBackgroundDrawable(new BitmapDrawable());
        addPopup.showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, yOffset);
        // The content frame is shown while the popup is open; the dismiss listener below hides it
        // again.
        activity.showContentFrame();
        addPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        addPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                activity.hideContentFrame();
            }
        });
    }

    /**
     * 创建组
     *
     * @param groupName 组名
     */
    private void createGroup(final String groupName) {

        // Picks a color, posts the new group, and on success rebuilds the follow-mode list with
        // the new group first and the saved ticks restored.
        String groupColor;

        Random random = new Random();

        // nextInt(8) gives 0 to 7 and rd % 9 leaves it unchanged, so the value indexes groupColors
        // directly; for example 5 selects "color6".
        int result = random.nextInt(8);

        int rd = result + 0;
        int randomNum = rd % 9 + 0;

        if (randomNum == 0) {
            groupColor = groupColors[0];
        } else if (randomNum == 1) {
            groupColor = groupColors[1];
        } else if (randomNum == 2) {
            groupColor = groupColors[2];
        } else if (randomNum == 3) {
            groupColor = groupColors[3];
        } else if (randomNum == 4) {
            groupColor = groupColors[4];
        } else if (randomNum == 5) {
            groupColor = groupColors[5];
        } else if (randomNum == 6) {
            groupColor = groupColors[6];
        } else if (randomNum == 7) {
            groupColor = groupColors[7];
        } else if (randomNum == 8) {
            groupColor = groupColors[8];
        } else {
            groupColor = groupColors[7];
        }

        // The uid comes from preferences and falls back to an empty string.
        String uid = (String) PreferenceUtils.get(context, AppConstants.UID_KEY, "");
        JSONObject json = new JSONObject();
        json.put("uid", uid);
        json.put("group_name", groupName);
        json.put("ui_color", groupColor);
        StringEntity entity = new StringEntity(json.toString(), AppConstants.CHARSET_NAME);
        String url = ApiUrls.buildUrlWithParams("/api/group/edit##1.0.0##", new String[]{}, new String[]{});
        HttpRequester.postEntity(context, url, entity, ContentType.APPLICATION_JSON.getMimeType(), new ApiJsonResponseHandler() {

            @Override
            public void handleResponse(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
                super.handleResponse(statusCode, headers, rawJsonResponse, response);

                // handleResponse runs whatever the error code is; only a failure code re-enables
                // the ok button here, since success re-enables it in onResponseReady.
                if (response.getError_code() != 0) {
                    okImage.setClickable(true);
                    okImage.setImageResource(R.drawable.finish_blue);
                }

            }

            @Override
            public void onResponseReady(BaseEntry baseEntry) {
                // The response data is the new group's id.
                stateListener.onStateChanged(true);
                noGroupLayout.setVisibility(View.GONE);
                groupListView.setVisibility(View.VISIBLE);
                groupNameEdit.setText("");
                AppUtils.showToast("添加分组成功");
                GroupDetail groupDetail = new GroupDetail();
                groupDetail.setGroup_name(groupName);
                groupDetail.setGroupid(baseEntry.getData());
                // Inserting at index 0 shifts every existing group's index by one.
                allGroups.add(0, groupDetail);

                List<GroupDetail> groups = allGroups;
                // Every group created during this popup, plus the ticks saved at the ok click,
                // gets member_flag 1. Example: [X, Y] with Y ticked, then Z created, gives [Z, X,
                // Y] with Z and Y flagged, if the saved ticks hold Y's id.
                addGroupIds.add(baseEntry.getData());
                for (int i = 0; i < addGroupIds.size(); i++) {
                    for (int j = 0; j < groups.size(); j++) {
                        if (addGroupIds.get(i).equals(groups.get(j).getGroupid())) {
                            groups.get(j).setMember_flag(1);
                        }
                    }
                }

                if (patientGroupIds != null && patientGroupIds.size() > 0) {
                    for (int i = 0; i < patientGroupIds.size(); i++) {
                        for (int j = 0; j < allGroups.size(); j++) {

                            if (patientGroupIds.get(i).equals(allGroups.get(j).getGroupid())) {
                                allGroups.get(j).setMember_flag(1);
                            }
                        }
                    }
                }

                // Tick states are rebuilt from member_flag, one per index; for [Z, X, Y] above
                // that is (0,true),(1,false),(2,true).
                if (groupCheckStates != null && groupCheckStates.size() > 0) {
                    groupCheckStates.removeAll(groupCheckStates);
                }
                for (int i = 0; i < allGroups.size(); i++) {
                    if (allGroups.get(i).getMember_flag() == 1) {
                        AddGroupData data = new AddGroupData();
                        data.setPosition(i);
                        data.setIsChecked(true);
                        groupCheckStates.add(data);
                    } else {
                        AddGroupData data = new AddGroupData();
                        data.setPosition(i);
                        data.setIsChecked(false);
                        groupCheckStates.add(data);
                    }
                }
                groupListView.setAdapter(new AddGroupAdapter(context, allGroups, addGroupIds, groupCheckStates));
                // Same keyboard handling as the back button, then the list pane is shown again and
                // the ok button is turned back on.
                if (isKeyboardVisible) {
                    InputMethodManager inputManager = (InputMethodManager)
                            context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(
                            backImage.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                addPatientLayout.setVisibility(View.VISIBLE);
                confirmText.setVisibility(View.VISIBLE);
                createGroupLayout.setVisibility(View.GONE);
                okImage.setClickable(true);
                okImage.setImageResource(R.drawable.finish_blue);
            }

            @Override
            public void handleError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                super.handleError(statusCode, headers, throwable, rawJsonData, errorResponse);

                okImage.setClickable(true);
                okImage.setImageResource(R.drawable.finish_blue);
            }
        });

    }

    /**
     * 管理病患时，创建组
     *
     * @param groupName 组名
     */
    private void createGroupFromPatient(final String groupName) {

        // Manage-mode version of createGroup: posts the new group, inserts it at index 0 of
        // groupDetails, then re-ticks groups and replaces groupAdapter.
        String groupColor;

        Random random = new Random();

        // Same color pick as createGroup: a value from 0 to 7 indexes groupColors directly.
        int result = random.nextInt(8);

        int rd = result + 0;
        int randomNum = rd % 9 + 0;

        if (randomNum == 0) {
            groupColor = groupColors[0];
        } else if (randomNum == 1) {
            groupColor = groupColors[1];
        } else if (randomNum == 2) {
            groupColor = groupColors[2];
        } else if (randomNum == 3) {
            groupColor = groupColors[3];
        } else if (randomNum == 4) {
            groupColor = groupColors[4];
        } else if (randomNum == 5) {
            groupColor = groupColors[5];
        } else if (randomNum == 6) {
            groupColor = groupColors[6];
        } else if (randomNum == 7) {
            groupColor = groupColors[7];
        } else if (randomNum == 8) {
            groupColor = groupColors[8];
        } else {
            groupColor = groupColors[7];
        }

        String uid = (String) PreferenceUtils.get(context, AppConstants.UID_KEY, "");
        JSONObject json = new JSONObject();
        json.put("uid", uid);
        json.put("group_name", groupName);
        json.put("ui_color", groupColor);
        StringEntity entity = new StringEntity(json.toString(), AppConstants.CHARSET_NAME);
        String url = ApiUrls.buildUrlWithParams("/api/group/edit##1.0.0##", new String[]{}, new String[]{});
        HttpRequester.postEntity(context, url, entity, ContentType.APPLICATION_JSON.getMimeType(), new ApiJsonResponseHandler() {

            @Override
            public void handleResponse(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
                super.handleResponse(statusCode, headers, rawJsonResponse, response);

                if (response.getError_code() != 0) {
                    okImage.setClickable(true);
                    okImage.setImageResource(R.drawable.finish_blue);
                }

            }

            @Override
            public void onResponseReady(BaseEntry baseEntry) {
                stateListener.onStateChanged(true);
                noGroupLayout.setVisibility(View.GONE);
                groupListView.setVisibility(View.VISIBLE);
                groupNameEdit.setText("");
                AppUtils.showToast("添加分组成功");
                GroupDetail groupDetail = new GroupDetail();
                groupDetail.setGroup_name(groupName);
                groupDetail.setGroupid(baseEntry.getData());
                // The new group takes index 0, so every previous group moves up by one.
                groupDetails.add(0, groupDetail);

                List<GroupDetail> groups = groupDetails;
                // Groups created during this popup and the saved ticks are flagged as members, as
                // in createGroup.
                memberGroupIds.add(baseEntry.getData());
                for (int i = 0; i < memberGroupIds.size(); i++) {
                    for (int j = 0; j < groups.size(); j++) {
                        if (memberGroupIds.get(i).equals(groups.get(j).getGroupid())) {
                            groups.get(j).setMember_flag(1);
                        }
                    }
                }

                if (patientGroupIds != null && patientGroupIds.size() > 0) {
                    for (int i = 0; i < patientGroupIds.size(); i++) {
                        for (int j = 0; j < groupDetails.size(); j++) {

                            if (patientGroupIds.get(i).equals(groupDetails.get(j).getGroupid())) {
                                groupDetails.get(j).setMember_flag(1);
                            }
                        }
                    }
                }

                // These tick states still describe the list before the insert, so each position is
                // shifted by one to reach the same group. Example: a tick at old position 1 (group
                // B) sets the flag at index 2, where B now sits. This pass also clears flags the
                // user unticked.
                List<AddGroupData> cbs = groupAdapter.getAddGroupData();
                if (cbs != null && cbs.size() > 0) {
                    for (int i = 0; i < cbs.size(); i++) {
                        if (cbs.get(i).isChecked()) {
                            groupDetails.get(cbs.get(i).getPosition() + 1).setMember_flag(1);
                        } else {
                            groupDetails.get(cbs.get(i).getPosition() + 1).setMember_flag(0);
                        }
                    }
                }


                if (groupCheckStates != null && groupCheckStates.size() > 0) {
                    groupCheckStates.removeAll(groupCheckStates);
                }
                // Tick states are rebuilt from the final flags, one per index of groupDetails.
                for (int i = 0; i < groupDetails.size(); i++) {
                    if (groupDetails.get(i).getMember_flag() == 1) {
                        AddGroupData data = new AddGroupData();
                        data.setPosition(i);
                        data.setIsChecked(true);
                        groupCheckStates.add(data);
                    } else {
                        AddGroupData data = new AddGroupData();
                        data.setPosition(i);
                        data.setIsChecked(false);
                        groupCheckStates.add(data);
                    }
                }

                // groupAdapter is replaced here, so a later confirm reads the ticks of the rebuilt
                // list.
                groupAdapter = new AddGroupAdapter(context, groupDetails, memberGroupIds, groupCheckStates);
                groupListView.setAdapter(groupAdapter);

                // Hides the keyboard when it is showing, then returns to the list pane and turns
                // the ok button back on.
                if (isKeyboardVisible) {
                    InputMethodManager inputManager = (InputMethodManager)
                            context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(
                            backImage.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                addPatientLayout.setVisibility(View.VISIBLE);
                confirmText.setVisibility(View.VISIBLE);
                createGroupLayout.setVisibility(View.GONE);
                okImage.setClickable(true);
                okImage.setImageResource(R.drawable.finish_blue);
            }

            @Override
            public void handleError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                super.handleError(statusCode, headers, throwable, rawJsonData, errorResponse);

                okImage.setClickable(true);
                okImage.setImageResource(R.drawable.finish_blue);
            }
        });

    }

    /**
     * 显示管理添加的菜单
     *
     * @param position 病患位置
     */
    private void showManagePopup(final int position) {

        // Three actions: one dismisses the menu, one dismisses it and opens the group popup, one
        // asks before unfollowing.
        managePopupView = LayoutInflater.from(context).inflate(R.layout.popupwindow_all_patient_manage, null);
        newGroupText = (TextView) managePopupView.findViewById(R.id.tv_new_group);
        cancelText = (TextView) managePopupView.findViewById(R.id.tv_cancel);
        TextView tv_quxiao = (TextView) managePopupView.findViewById(R.id.tv_quxiao);
        tv_quxiao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                managePopup.dismiss();
            }
        });
        // isManageMode is still true here, so the group popup it opens loads this patient's groups
        // and its confirm regroups.
        newGroupText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                managePopup.dismiss();
                showAddPopup(position);
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog warns that the patient will be removed from all of the doctor's
                // groups; only the confirm button runs removeAttention.
                confirmDialog = CustomedDialog.getInstance(context, CustomedDialog.MODE_ALERT, "操作提示", "将会从您的所有分组中移出该患者，确定不再关注该患者了吗？", "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeAttention(position);
                        confirmDialog.dismiss();
                    }
                }, "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmDialog.dismiss();
                    }
                });
            }
        });

        // 140 dp tall, shown at the same anchor and offset as the group popup.
        int popupHeight = DensityUtils.dp2px(context, 140);
        managePopup = new PopupWindow(managePopupView, LinearLayout.LayoutParams.MATCH_PARENT,
                popupHeight, true);
        managePopup.setOutsideTouchable(true);
        managePopup.setBackgroundDrawable(new BitmapDrawable());
        managePopup.showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, yOffset);
        activity.showContentFrame();
        managePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                activity.hideContentFrame();
            }
        });

    }

    /**
     * 添加病患到某个分组
     *
     * @param groupIds 分组id集合
     */
    private void addPatientToGroups(List<String> groupIds, int position) {

        // The position is saved in a field because the async callback reads it after this method
        // returns.
        patientIndex = position;
        selectedPosition = position;
        String[] groups;
        //复制
        if (groupIds != null && groupIds.size() > 0) {
            groups = new String[groupIds.size()];
            for (int i = 0; i < groupIds.size(); i++) {
                groups[i] = groupIds.get(i);
            }
        } else {
            String id = (String) PreferenceUtils.get(context, AppConstants.MY_ATTENTION_GROUP_ID_KEY, "");
            groups = new String[]{id};
        }
        currentPatient = patients.get(position);
        String uid = (String) PreferenceUtils.get(context, AppConstants.UID_KEY, "");
        JSONObject json = new JSONObject();
        json.put("uid", uid);
        json.put("groupids", groups);
        String pid = currentPatient.getPid();
        String patientId = currentPatient.getPatient_id();

        // A patient with a pid is identified by pid alone; otherwise the identifying details are
        // sent instead.
        if (currentPatient.getPid() != null && !"".equals(currentPatient.getPid())) {
            json.put("pid", currentPatient.getPid());
        } else {
            json.put("hospital_no", currentPatient.getHosptal_no());
            json.put("patient_id", currentPatient.getPatient_id());
            json.put("patient_name", currentPatient.getName());
            json.put("birthday", currentPatient.getBirthday());
            json.put("sex", currentPatient.getSex());
            json.put("id_no", currentPatient.getId_no());
            json.put("medical_instruance_no", currentPatient.getMedical_instruance_no());
        }

        // hospital_no is also added when present, which covers the pid branch; in the other branch
        // it overwrites the same key with the same value.
        if (currentPatient.getHosptal_no() != null && !"".equals(currentPatient.getHosptal_no())) {
            json.put("hospital_no", currentPatient.getHosptal_no());
        }


        StringEntity entity = new StringEntity(json.toString(), AppConstants.CHARSET_NAME);
        String url = ApiUrls.buildUrlWithParams("/api/group/add_group_patient##1.0.1##", new String[]{}, new String[]{});
        HttpRequester.postEntity(context, url, entity, ContentType.APPLICATION_JSON.getMimeType(), new ApiJsonResponseHandler() {

            @Override
            public void handleResponse(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
                super.handleResponse(statusCode, headers, rawJsonResponse, response);

                // A non-zero error code shows a retry toast; onResponseReady runs only on success.
                if (response.getError_code() != 0) {
                    AppUtils.showToast("操作失败,请稍后重试");
                }

            }

            @Override
            public void onResponseReady(BaseEntry baseEntry) {
                // On success the row flips to followed and takes the pid returned in the data,
                // which later unfollow and regroup requests send.
                stateListener.onStateChanged(true);
                AppUtils.showToast("添加成功");
                patients.get(patientIndex).setAttention_flag(1);
                patients.get(patientIndex).setPid(baseEntry.getData());

                if (recordSearch) {
                    SearchTemp searchTemp = new SearchTemp();
                    searchTemp.setPatinetId(patients.get(patientIndex).getPatient_id());
                    searchTemp.setType(1);
                    searchTemps.add(searchTemp);
                }

                notifyDataSetChanged();
                // Saved ticks are emptied so they do not carry into the next patient's group
                // creation.
                if (patientGroupIds != null && patientGroupIds.size() > 0) {
                    patientGroupIds.removeAll(patientGroupIds);
                }
            }

            @Override
            public void handleError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                super.handleError(statusCode, headers, throwable, rawJsonData, errorResponse);
            }
        });


    }

    /**
     * 取消关注
     *
     * @param position item位置
     */
    private void removeAttention(final int position) {

        // Sends pid and uid as request params; the server removes the patient from every group.
        removeIndex = position;
        String url = "/api/patient/remove_all_attention##1.0.0##";
        String uid = (String) PreferenceUtils.get(context, AppConstants.UID_KEY, "");
        RequestParams requestParams = new RequestParams();
        requestParams.put("pid", patients.get(position).getPid());
        requestParams.put("uid", uid);
        HttpRequester.postJson(ApiUrls.buildUrlWithParams(url, new String[]{}, new String[]{}), requestParams, new ApiJsonResponseHandler() {
            @Override
            public void onResponseReady(BaseEntry baseEntry) {
                // On success the row flips back to follow, an unfollow record is added when
                // recordSearch is on, and the manage menu closes, which also hides the content
                // frame.
                stateListener.onStateChanged(true);
                patients.get(removeIndex).setAttention_flag(0);

                if (recordSearch) {
                    SearchTemp searchTemp = new SearchTemp();
                    searchTemp.setPatinetId(patients.get(removeIndex).getPatient_id());
                    searchTemp.setType(0);
                    searchTemps.add(searchTemp);
                }

                notifyDataSetChanged();
                managePopup.dismiss();
            }

            @Override
            public void handleError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                super.handleError(statusCode, headers, throwable, rawJsonData, errorResponse);

            }
        });

    }

    /**
     * 加载某个病患的分组信息
     *
     * @param position 病患位置
     */
    private void loadPatientGroups(final int position) {

        // Resets the original-group baseline and empties the list before the request so confirm
        // and create work on this patient's data only.
        if (originalGroupIds != null && originalGroupIds.size() > 0) {
            originalGroupIds.removeAll(originalGroupIds);
        }
        groupDetails = new ArrayList<GroupDetail>();
        // Until this patient's groups load, confirm and create work on this empty list, with no
        // check states left from an earlier patient.
        if (groupCheckStates != null && groupCheckStates.size() > 0) {
            groupCheckStates.removeAll(groupCheckStates);
        }
        // Placeholder adapter over the empty list, replaced when the response arrives.
        groupAdapter = new AddGroupAdapter(context, groupDetails, memberGroupIds, groupCheckStates);
        String uid = (String) PreferenceUtils.get(context, AppConstants.UID_KEY, "");
        String pid = patients.get(position).getPid();
        // Asks for every group with this patient's membership flags.
        HttpRequester.getJson(ApiUrls.buildUrlWithParams("/api/patient/get_all_group##1.0.0##", new String[]{"pid", "uid"}, new String[]{patients.get(position).getPid(), uid}), new ApiJsonResponseHandler() {
            @Override
            public void onResponseReady(BaseEntry baseEntry) {
                groupDetails = JSON.parseArray(baseEntry.getData(), GroupDetail.class);
                if (groupDetails != null && groupDetails.size() > 0) {
                    // The first element of the response is removed before anything is shown or
                    // ticked.
                    groupDetails.remove(0);


                    // If nothing is left after that removal, the empty-state layout is shown
                    // instead of the list.
                    if (groupDetails.size() == 0) {
                        groupListView.setVisibility(View.GONE);
                        noGroupLayout.setVisibility(View.VISIBLE);
                        groupAdapter = new AddGroupAdapter(context, groupDetails, memberGroupIds, groupCheckStates);
                    } else {
                        if (groupCheckStates != null && groupCheckStates.size() > 0) {
                            groupCheckStates.removeAll(groupCheckStates);
                        }
                        // One tick state per index, checked where the patient is already a member.
                        for (int i = 0; i < groupDetails.size(); i++) {
                            if (groupDetails.get(i).getMember_flag() == 1) {
                                AddGroupData data = new AddGroupData();
                                data.setPosition(i);
                                data.setIsChecked(true);
                                groupCheckStates.add(data);
                            } else {
                                AddGroupData data = new AddGroupData();
                                data.setPosition(i);
                                data.setIsChecked(false);
                                groupCheckStates.add(data);
                            }
                        }
                        groupAdapter = new AddGroupAdapter(context, groupDetails, memberGroupIds, groupCheckStates);
                        groupListView.setAdapter(groupAdapter);

                        // The groups the patient is in now become the baseline that regroupPatient
                        // diffs against.
                        for (int i = 0; i < groupDetails.size(); i++) {
                            if (groupDetails.get(i).getMember_flag() == 1) {
                                originalGroupIds.add(groupDetails.get(i).getGroupid());
                            }
                        }
                    }

                } else {
                    // No data: a group created next goes into an empty list.
                    groupDetails = new ArrayList<GroupDetail>();
                    groupListView.setVisibility(View.GONE);
                    noGroupLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void handleError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                super.handleError(statusCode, headers, throwable, rawJsonData, errorResponse);

            }
        });
    }

    /**
     * 给病患重分组
     *
     * @param groupIds 选中的分组id集合
     */
    private void regroupPatient(List<String> groupIds, int position) {

        // Builds operate_group entries: operate_type 3 removes the patient from a group and 1 adds
        // them; groups both before and after are left out.
        regroupIndex = position;
        List<ReGroup> reGroups = new ArrayList<ReGroup>();
        String newIds = groupIds.toString();
        String originalIds = originalGroupIds.toString();

        if (groupIds != null && groupIds.size() > 0) {

            //原分组中未被选中的分组，标记为移出
            for (int i = 0; i < originalGroupIds.size(); i++) {
                // Example: original [A, B] and ticked [B, C] give A with type 3 and C with type 1;
                // B is unchanged.
                if (!groupIds.contains(originalGroupIds.get(i))) {
                    ReGroup reGroup = new ReGroup();
                    reGroup.setGroupid(originalGroupIds.get(i));
                    reGroup.setOperate_type(3);
                    reGroups.add(reGroup);
                }
            }

            for (int i = 0; i < groupIds.size(); i++) {
                if (!originalGroupIds.contains(groupIds.get(i))) {
                    ReGroup reGroup = new ReGroup();
                    reGroup.setGroupid(groupIds.get(i));
                    reGroup.setOperate_type(1);
                    reGroups.add(reGroup);
                }
            }
        }

        // With nothing ticked every original group gets type 3; if the patient had no groups
        // either, operate_group is sent empty.
        if (groupIds == null || groupIds.size() == 0) {
            if (originalGroupIds != null && originalGroupIds.size() > 0) {
                for (int i = 0; i < originalGroupIds.size(); i++) {
                    ReGroup reGroup = new ReGroup();
                    reGroup.setGroupid(originalGroupIds.get(i));
                    reGroup.setOperate_type(3);
                    reGroups.add(reGroup);
                }

            }
        }

        JSONObject json = new JSONObject();
        String uid = (String) PreferenceUtils.get(context, AppConstants.UID_KEY, "");
        json.put("uid", uid);
        json.put("pid", patients.get(position).getPid());
        json.put("operate_group", reGroups);

        String res = json.toString();
        Log.e("dfghjksdashfurehgerg", res);

        StringEntity entity = new StringEntity(json.toString(), AppConstants.CHARSET_NAME);
        String url = ApiUrls.buildUrlWithParams("/api/patient/regroup##1.0.0##", new String[]{}, new String[]{});
        HttpRequester.postEntity(context, url, entity, ContentType.APPLICATION_JSON.getMimeType(), new ApiJsonResponseHandler() {

            @Override
            public void onResponseReady(BaseEntry baseEntry) {
                // On success the row is marked followed, the list redrawn and the saved ticks
                // emptied.
                stateListener.onStateChanged(true);
                AppUtils.showToast("分组成功");
                patients.get(regroupIndex).setAttention_flag(1);

                notifyDataSetChanged();
                if (patientGroupIds != null && patientGroupIds.size() > 0) {
                    patientGroupIds.removeAll(patientGroupIds);
                }
            }

            @Override
            public void handleError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                super.handleError(statusCode, headers, throwable, rawJsonData, errorResponse);
            }
        });

    }


    /**
     * 加载所有分组
     */
    private void loadAllGroups() {
        // A wait dialog covers the load; handleResponse and the handlers below each dismiss it, so
        // it closes on any outcome.
        waitDialog = CustomedDialog.getWaitInstance(context, "");
        waitDialog.show();
        // Until the groups load, confirm and create work on an empty list.
        allGroups = new ArrayList<GroupDetail>();
        groupAdapter = new AddGroupAdapter(context, allGroups, addGroupIds, groupCheckStates);
        String uid = (String) PreferenceUtils.get(context, AppConstants.UID_KEY, "");
        // Fetches every group of the current uid, each with its member_flag.
        HttpRequester.getJson(ApiUrls.buildUrlWithParams("/api/group/get_all##1.0.0##", new String[]{"uid"}, new String[]{uid}), new ApiJsonResponseHandler() {
            @Override
            public void handleResponse(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
                super.handleResponse(statusCode, headers, rawJsonResponse, response);
                waitDialog.dismiss();
            }

            @Override
            public void onResponseReady(BaseEntry baseEntry) {
                waitDialog.dismiss();
                // Replaces allGroups with the parsed response; the first element is removed before
                // display.
                allGroups = JSON.parseArray(baseEntry.getData(), GroupDetail.class);
                if (allGroups != null) {
                    allGroups.remove(0);

                    // If nothing is left after that removal, the empty-state layout is shown and
                    // the adapter is not attached.
                    if (allGroups.size() == 0) {
                        groupListView.setVisibility(View.GONE);
                        noGroupLayout.setVisibility(View.VISIBLE);
                        groupAdapter = new AddGroupAdapter(context, allGroups, addGroupIds, groupCheckStates);
                    } else {

                        // Tick states are appended without clearing here; showAddPopup empties
                        // them before calling this method.
                        for (int i = 0; i < allGroups.size(); i++) {
                            if (allGroups.get(i).getMember_flag() == 1) {
                                AddGroupData data = new AddGroupData();
                                data.setPosition(i);
                                data.setIsChecked(true);
                                groupCheckStates.add(data);
                            } else {
                                AddGroupData data = new AddGroupData();
                                data.setPosition(i);
                                data.setIsChecked(false);
                                groupCheckStates.add(data);
                            }
                        }

                        groupAdapter = new AddGroupAdapter(context, allGroups, addGroupIds, groupCheckStates);
                        if (allGroups != null && allGroups.size() > 0) {
                            groupListView.setAdapter(groupAdapter);
                        } else {
                            groupListView.setVisibility(View.GONE);
                            noGroupLayout.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // No data: a group created next goes into an empty list.
                    allGroups = new ArrayList<GroupDetail>();
                    groupAdapter = new AddGroupAdapter(context, allGroups, addGroupIds, groupCheckStates);
                }
            }

            @Override
            public void handleError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                super.handleError(statusCode, headers, throwable, rawJsonData, errorResponse);
                waitDialog.dismiss();
            }
        });
    }


    /**
     * Returns the live list, so callers see records added after the call.
     */
    public List<SearchTemp> getSearchTemps() {
        return searchTemps;
    }

    public void setStateListener(StateChangeListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * Receives true after every successful group creation, add, regroup or unfollow.
     */
    public interface StateChangeListener {

        public void onStateChanged(boolean needRefresh);

    }
}
