/*
 * Lists patients with name, age, sex, last visit type, visit date and diagnosis, and lets the user
 * add a patient to the group given at construction. Rows whose attention flag is 1 show the added
 * label. Other rows show an operation button whose listener posts the patient to the
 * add-group-patient API, along with the uid stored in preferences. On success the listener calls
 * stateListener, sets the patient's flag, records a SearchTemp when in search mode, and redraws,
 * so the row switches to the added label. getSearchTemps exposes the patients added during a
 * search.
 */
package com.landatro.doctormrb.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.activity.group.AllPatientActivity;
import com.landatro.doctormrb.base.BaseEntry;
import com.landatro.doctormrb.bean.GroupDetail;
import com.landatro.doctormrb.bean.PatientItem;
import com.landatro.doctormrb.bean.SearchTemp;
import com.landatro.doctormrb.http.ApiJsonResponseHandler;
import com.landatro.doctormrb.http.ApiUrls;
import com.landatro.doctormrb.http.HttpRequester;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.AppUtils;
import com.landatro.doctormrb.utils.DateUtils;
import com.landatro.doctormrb.utils.PreferenceUtils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.List;

public class PatientListAdapter extends BaseAdapter {

    private List<PatientItem> patients;
    /**
     * The one group id sent in every add request, as a single-element groupids array.
     */
    private String groupId;
    private List<GroupDetail> groups;
    /**
     * Patients added while searchMode is true, each stored with type 1; only successful add
     * responses append to it.
     */
    private List<SearchTemp> searchTemps = new ArrayList<>();
    private AllPatientActivity activity;
    private int index;
    private boolean searchMode;
    private View placeholderView;
    private Context context;
    public PageChangeListener pageListener;
    /**
     * Called on each successful add without a null check, so it has to be set through
     * setStateListener before any add button is clicked.
     */
    private StateChangeListener stateListener;
    private String patientName;

    public PatientListAdapter(Context context, List<PatientItem> patients, String groupId) {
        this.patients = patients;
        this.context = context;
        this.groupId = groupId;
    }
    /**
     * searchMode decides whether successful adds are also recorded in searchTemps.
     */
    public PatientListAdapter(Context context, List<PatientItem> patients, String groupId,boolean searchMode) {
        this.patients = patients;
        this.context = context;
        this.groupId = groupId;
        this.searchMode = searchMode;
    }

    @Override
    public int getCount() {
        return patients.size();
    }

    @Override
    public Object getItem(int position) {
        return patients.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    /**
     * This holder is a field, not a local, and each getView call overwrites it with the holder of
     * the row being bound.
     */
    PatientViewHolder holder;
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
           holder = new PatientViewHolder();
            convertView = View.inflate(context, R.layout.adapter_add_patient_item, null);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_patient_name);
            holder.ageText = (TextView) convertView.findViewById(R.id.tv_patient_age);
            holder.sexIcon = (ImageView) convertView.findViewById(R.id.iv_sex);
            holder.visitTimeText = (TextView) convertView.findViewById(R.id.tv_visited_time);
            holder.visitAgeText = (TextView) convertView.findViewById(R.id.tv_visited_age);
            holder.typeText = (TextView) convertView.findViewById(R.id.tv_type);
            holder.diagnosisText = (TextView) convertView.findViewById(R.id.tv_describe);
            holder.operationText = (TextView) convertView.findViewById(R.id.tv_operation);
            holder.addedText = (TextView) convertView.findViewById(R.id.tv_added);

            holder.operationText = (TextView) convertView.findViewById(R.id.tv_operation);
            holder.addedText = (TextView) convertView.findViewById(R.id.tv_added);
            convertView.setTag(holder);
        } else {
            holder = (PatientViewHolder) convertView.getTag();
        }
        PatientItem patient = patients.get(position);
        if (patient.getName() != null) {
            holder.nameText.setText(patient.getName());
        }
        // getLast_visit() is read for every row, so each patient needs a last visit. A null or
        // empty diagnosis clears the text, so a recycled row does not keep the previous patient's
        // diagnosis.
        if (patient.getLast_visit().getDiagnosis() != null && !"".equals(patient.getLast_visit().getDiagnosis())) {
            holder.diagnosisText.setText(patient.getLast_visit().getDiagnosis());
        } else {
            holder.diagnosisText.setText("");
        }
        holder.ageText.setText(patient.getAge() + "岁");
        holder.visitAgeText.setText("(" + patient.getLast_visit().getVisit_age() + "岁)");
        // Sex 1 shows the male icon; any other value shows the other icon.
        if (patient.getSex() == 1)
            holder.sexIcon.setImageResource(R.drawable.male);
        else {
            holder.sexIcon.setImageResource(R.drawable.famale);
        }
        // Visit type codes "0", "1" and "2" map to outpatient, discharged and physical exam
        // labels. Any other value, null included, shows the emergency label. Calling equals on the
        // constant avoids a NullPointerException when the type is null.
        if ("0".equals(patient.getLast_visit().getVisit_type())) {
            holder.typeText.setText("门诊");
        } else if ("1".equals(patient.getLast_visit().getVisit_type())) {
            holder.typeText.setText("出院");
        } else if ("2".equals(patient.getLast_visit().getVisit_type())) {
            holder.typeText.setText("体检");
        } else {
            holder.typeText.setText("急诊");
        }
        patientName = patient.getName();
        // The start date time must be a numeric string; Long.parseLong throws
        // NumberFormatException on null, on an empty string or on other text.
        holder.visitTimeText.setText(DateUtils.formatDateSlash(Long.parseLong(patient.getLast_visit().getStart_date_time())));
        // Both branches set both visibilities, because a recycled row may come from a patient in
        // the other state.
        if (patient.getAttention_flag() == 1) {
            holder.operationText.setVisibility(View.GONE);
            holder.addedText.setVisibility(View.VISIBLE);
        } else {
            holder.operationText.setVisibility(View.VISIBLE);
            holder.addedText.setVisibility(View.GONE);
            holder.operationText.setTag(position);
            // A listener is attached only to rows not yet added, and it captures the position at
            // bind time.
            holder.operationText.setOnClickListener(new AddPatientClickListener(position));
        }


        return convertView;
    }

    class PatientViewHolder {
        private TextView nameText;
        private TextView ageText;
        private ImageView sexIcon;
        private TextView visitTimeText;
        private TextView visitAgeText;
        private TextView typeText;
        private TextView diagnosisText;
        private TextView operationText;
        private TextView addedText;
    }

    public void setPageListener(PageChangeListener pageListener) {

        this.pageListener = pageListener;
    }

    class AddPatientClickListener implements View.OnClickListener {

        private int position;

        public AddPatientClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Declared final so the response callback can set this same patient's flag once the
            // request returns.
            final PatientItem patientItem = patients.get(position);
            String uid = (String) PreferenceUtils.get(context, AppConstants.UID_KEY, "");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uid", uid);
            jsonObject.put("groupids", new String[]{groupId});
            // A non-empty pid is sent on its own as the patient key. Without one, the hospital
            // number, patient id, name, birthday, id number and insurance number are sent instead.
            if (patientItem.getPid() != null && !"".equals(patientItem.getPid())) {
                jsonObject.put("pid", patientItem.getPid());
            } else {
                jsonObject.put("hospital_no", patientItem.getHosptal_no());
                jsonObject.put("patient_id", patientItem.getPatient_id());
                jsonObject.put("patient_name", patientItem.getName());
                jsonObject.put("birthday", patientItem.getBirthday());
                jsonObject.put("id_no", patientItem.getId_no());
                jsonObject.put("medical_instruance_no", patientItem.getMedical_instruance_no());
            }
            // A non-empty hospital number is always included, so it also goes along with a pid.
            // Without a pid, this writes the same key with the same value again.
            if (patientItem.getHosptal_no() != null && !"".equals(patientItem.getHosptal_no())) {
                jsonObject.put("hospital_no", patientItem.getHosptal_no());
            }
            // The JSON body is encoded with the app charset and posted with the application/json
            // MIME type.
            StringEntity stringEntity = new StringEntity(jsonObject.toString(), AppConstants.CHARSET_NAME);
            HttpRequester.postEntity(context, ApiUrls.buildUrlWithParams("/api/group/add_group_patient##1.0.1##", new String[]{}, new String[]{}), stringEntity, ContentType.APPLICATION_JSON.getMimeType(), new ApiJsonResponseHandler() {
                @Override
                public void onResponseReady(BaseEntry response) {
                    stateListener.onStateChanged(true);
                    AppUtils.showToast("添加成功");
                    // Setting the flag locally and then calling notifyDataSetChanged switches this
                    // row to the added state without a reload. The added patient is updated even
                    // if the list was cleared meanwhile (the search closed).
                    patientItem.setAttention_flag(1);
                    if(searchMode) {
                        SearchTemp searchTemp = new SearchTemp();
                        searchTemp.setPatinetId(patientItem.getPatient_id());
                        searchTemp.setType(1);
                        searchTemps.add(searchTemp);
                    }
                    notifyDataSetChanged();
                }

                @Override
                public void handleError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                    // Errors go only to the base handler, so the row keeps its add button and
                    // stateListener is not called.
                    super.handleError(statusCode,headers, throwable, rawJsonData, errorResponse);
                }
            });
        }
    }

    public interface PageChangeListener {
        void onPageChanged(int pos);
    }

    /**
     * Returns the live list, so adds that complete later are still visible through a reference
     * taken earlier.
     */
    public List<SearchTemp> getSearchTemps() {
        return searchTemps;
    }


    public void setStateListener(StateChangeListener changeState) {
        this.stateListener = changeState;
    }

    /**
     * In the shown code it is only ever called with true, from the success path of an add.
     */
    public interface StateChangeListener {
        void onStateChanged(boolean success);
    }


}
