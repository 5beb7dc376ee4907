/*
 * Fetches a patient's report categories in a single request, with no paging, and shows them in a
 * list. Each row holds a nested list that a tap shows or hides. aboutMine decides whether the
 * stored doctor id is sent, and the patient is identified by pid when patientPid is non-empty,
 * otherwise by patient_id. The returned array is reversed and handed to a new adapter, together
 * with both ids, the host activity and the mode. An offline device or a failed request shows a
 * no-data layout, and tapping it repeats the request.
 */
package com.landatro.doctormrb.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.landatro.doctormrb.MainApplication;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.View.CustomedDialog;
import com.landatro.doctormrb.activity.group.MenberDetailActivity;
import com.landatro.doctormrb.adapter.ReportClassAdapter;
import com.landatro.doctormrb.base.BaseEntry;
import com.landatro.doctormrb.bean.MyClassfyDetail;
import com.landatro.doctormrb.http.ApiJsonResponseHandler;
import com.landatro.doctormrb.http.ApiUrls;
import com.landatro.doctormrb.http.HttpRequester;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.AppUtils;
import com.landatro.doctormrb.utils.NetworkUtils;
import com.landatro.doctormrb.utils.PreferenceUtils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyClassfyFragment extends BaseFragment implements View.OnClickListener,AdapterView.OnItemClickListener{
    private ListView listView;
    private TextView noDataText;
    private LinearLayout noDataLayout;
    private View rootView;
    private String patientId;
    private boolean aboutMine;
    private String doctorId;
    private String patientPid;
    private CustomedDialog waitDialog;
    private MenberDetailActivity detailActivity;
    private List<MyClassfyDetail> reportTypes;
    public MyClassfyFragment() {
    }


    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public boolean isAboutMine() {
        return aboutMine;
    }

    public void setAboutMine(boolean isAboutMine) {
        aboutMine = isAboutMine;
    }

    public String getPatientPid() {
        return patientPid;
    }

    public void setPatientPid(String patient_pid) {
        this.patientPid = patient_pid;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews starts the request straight away, so setPatientId, setPatientPid and
        // setAboutMine must be called before this view is created.
        rootView = View.inflate(context, R.layout.fragment_my_class, null);
        reportTypes = new ArrayList<>();
        // Defaults to "" when no doctor id is stored, and is sent only in doctor mode.
        doctorId = (String) PreferenceUtils.get(context, AppConstants.DOCTOR_ID_KEY, "");
        initViews();
        return rootView;
    }

    private void initViews() {
        noDataLayout = (LinearLayout) rootView.findViewById(R.id.line_no_data);
        noDataLayout.setOnClickListener(this);
        noDataText = (TextView) rootView.findViewById(R.id.tv_no_data);
        listView = (ListView) rootView.findViewById(R.id.pull_to_refresh_listview);
        // A single request fills this list; no footer or pull handling is set up for it.
        listView.setOnItemClickListener(this);
        if (aboutMine) {
            loadDoctorReportTypes();
        } else {
            loadReportTypes();
        }

    }

    private void loadDoctorReportTypes() {
        String networkType = NetworkUtils.getNetworkType(MainApplication.getAppContext());
        // An empty network type is treated as offline. A toast asks the user to retry later, and
        // the tappable no-data layout appears.
        if (TextUtils.isEmpty(networkType)) {
            AppUtils.showToast("网络连接超时，请稍后重试");
            showEmptyView();
        } else {
            waitDialog = CustomedDialog.getWaitInstance(context, "");
            waitDialog.show();
            String idParam;
            String idValue;
            // Example: patientPid "P7" sends pid=P7, while a null or "" patientPid sends
            // patient_id with patientId's value.
            if (patientPid == null || "".equals(patientPid)) {
                idParam = "patient_id";
                idValue = patientId;
            } else {
                idParam = "pid";
                idValue = patientPid;
            }
            // Doctor mode sends doctor_id alongside the patient id; loadReportTypes sends only the
            // patient id.
            HttpRequester.getJson(ApiUrls.buildUrlWithParams("/api/doc/get_patient_report_types##1.0.0##", new String[]{idParam, "doctor_id"}, new String[]{idValue, doctorId}), new ApiJsonResponseHandler() {
                @Override
                public void handleResponse(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
                    super.handleResponse(statusCode, headers, rawJsonResponse, response);
                    waitDialog.dismiss();
                    // A non-zero error_code closes the dialog and shows the empty view.
                    if (response.getError_code() != 0) {
                        showEmptyView();
                    }
                }

                @Override
                public void onResponseReady(BaseEntry baseEntry) {
                    showListView();
                    waitDialog.dismiss();
                    // The host is cast to MenberDetailActivity, so this fragment must be attached
                    // to that activity; any other host throws ClassCastException here.
                    MenberDetailActivity activity = (MenberDetailActivity) getActivity();
                    // Unlike the visit list, the payload is the array itself, not an object with a
                    // content field.
                    List<MyClassfyDetail> data = JSON.parseArray(baseEntry.getData(), MyClassfyDetail.class);
                    if (data != null && data.size() > 0) {
                        noDataText.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        // The server's order is reversed in place before display: [A, B, C] is
                        // shown as C, B, A.
                        Collections.reverse(data);
                        // Each load builds a new adapter, which replaces any earlier one; the
                        // adapter gets both ids, the host activity and the mode.
                        ReportClassAdapter adapter = new ReportClassAdapter(context, data, patientPid, patientId, activity,aboutMine);
                        listView.setAdapter(adapter);
                    } else {
                        noDataText.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void handleError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                    super.handleError(statusCode, headers, throwable, rawJsonData, errorResponse);
                    waitDialog.dismiss();
                    // After a failure the empty view is shown, and tapping it runs this request
                    // again.
                    showEmptyView();
                }
            });
        }
    }

    /**
     * Patient-mode request: the same as loadDoctorReportTypes except that no doctor_id is sent.
     */
    private void loadReportTypes() {
        String networkType = NetworkUtils.getNetworkType(MainApplication.getAppContext());
        if (TextUtils.isEmpty(networkType)) {
            AppUtils.showToast("网络连接超时，请稍后重试");
            showEmptyView();
        } else {
            waitDialog = CustomedDialog.getWaitInstance(context, "");
            waitDialog.show();
            String idParam;
            String idValue;
            if (patientPid == null || "".equals(patientPid)) {
                idParam = "patient_id";
                idValue = patientId;
            } else {
                idParam = "pid";
                idValue = patientPid;
            }
            HttpRequester.getJson(ApiUrls.buildUrlWithParams("/api/doc/get_patient_report_types##1.0.0##", new String[]{idParam}, new String[]{idValue}), new ApiJsonResponseHandler() {
                @Override
                public void handleResponse(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
                    super.handleResponse(statusCode, headers, rawJsonResponse, response);
                    waitDialog.dismiss();
                    if (response.getError_code() != 0) {
                        showEmptyView();
                    }
                }

                @Override
                public void onResponseReady(BaseEntry baseEntry) {
                    showListView();
                    waitDialog.dismiss();
                    List<MyClassfyDetail> data = JSON.parseArray(baseEntry.getData(), MyClassfyDetail.class);
                    // The cast has the same precondition as in doctor mode: the host must be a
                    // MenberDetailActivity.
                    MenberDetailActivity activity = (MenberDetailActivity) getActivity();
                    if (data != null && data.size() > 0) {
                        noDataText.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        Collections.reverse(data);
                        ReportClassAdapter adapter = new ReportClassAdapter(context, data, patientPid, patientId, activity,aboutMine);
                        listView.setAdapter(adapter);
                    } else {
                        noDataText.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void handleError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                    super.handleError(statusCode, headers, throwable, rawJsonData, errorResponse);
                    waitDialog.dismiss();
                    showEmptyView();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // The no-data layout is the only click source registered here; a tap repeats the request
        // of the current mode.
        switch (v.getId()) {
            case R.id.line_no_data:
                if (aboutMine) {
                    loadDoctorReportTypes();
                } else {
                    loadReportTypes();
                }

                break;
            default:
                break;
        }
    }

    private void showEmptyView() {
        // This and showListView are exact opposites, so the list and the no-data layout never show
        // together.
        listView.setVisibility(View.GONE);
        noDataLayout.setVisibility(View.VISIBLE);
    }

    private void showListView() {
        listView.setVisibility(View.VISIBLE);
        noDataLayout.setVisibility(View.GONE);
    }

    /**
     * Each row's layout must contain a view with the id listview. Otherwise findViewById returns
     * null and the getVisibility call throws.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // toggle the nested list of the clicked row
        if(view.findViewById(R.id.listview).getVisibility()== View.VISIBLE){
            view.findViewById(R.id.listview).setVisibility(View.GONE);
        }else{
            // Both GONE and INVISIBLE end up here, and either becomes VISIBLE.
            view.findViewById(R.id.listview).setVisibility(View.VISIBLE);
        }
    }
}
