/*
 * Shows one patient's clinic visits in a list that pages forward when pulled up from the bottom,
 * and opens a visit's details when a row is tapped. The aboutMine flag picks one of two parallel
 * sets of list, adapter and page counter; the doctor set also sends the stored doctor id with each
 * request. A first load resets its counter to 1, replaces the list and builds a new adapter. A
 * load-more asks for the current counter, appends to that same list and notifies that adapter, so
 * it depends on a first load having succeeded. An offline device or a failed request swaps the
 * list for a no-data layout, and tapping that layout starts the first load again.
 */
package com.landatro.doctormrb.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.landatro.doctormrb.MainApplication;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.View.CustomedDialog;
import com.landatro.doctormrb.activity.group.VisitDetailActivity;
import com.landatro.doctormrb.adapter.VisitRecordAdapter;
import com.landatro.doctormrb.base.BaseEntry;
import com.landatro.doctormrb.bean.MedicalRecordDetail;
import com.landatro.doctormrb.http.ApiJsonResponseHandler;
import com.landatro.doctormrb.http.ApiUrls;
import com.landatro.doctormrb.http.HttpRequester;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.AppUtils;
import com.landatro.doctormrb.utils.NetworkUtils;
import com.landatro.doctormrb.utils.PreferenceUtils;
import com.landatro.jhlibrary.refresh.PullToRefreshBase;
import com.landatro.jhlibrary.refresh.PullToRefreshListView;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

public class MedicalRecoidFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private View rootView;
    private String patientId;//病人id
    /**
     * When true, the doctor-side set is used: doctorVisits, doctorVisitAdapter, doctorPage and the
     * doctor_id parameter. It is read at creation, on each pull, on item click and on an
     * empty-view tap, and it is also passed to every adapter.
     */
    private boolean aboutMine;
    /**
     * Read from preferences in onCreateView with "" as the default, so it is empty rather than
     * null when no doctor id has been stored. It is sent as doctor_id only in the aboutMine
     * requests.
     */
    private String doctorId;
    private String patientPid;//patient id 号
    private PullToRefreshListView visitList;//listview
    VisitRecordAdapter patientVisitAdapter;//病人adapter
    VisitRecordAdapter doctorVisitAdapter;//医生adapter
    /**
     * Each first load replaces this field with the freshly parsed list, and the code allows for
     * that list being null. A load-more appends to whatever list the field holds at that time.
     */
    private List<MedicalRecordDetail> patientVisits;//病人数据
    private List<MedicalRecordDetail> doctorVisits;//医生数据
    private TextView noDataText;
    private LinearLayout noDataLayout;
    /**
     * A new dialog is created and shown for each first load and is dismissed from that request's
     * handlers. Load-more shows no dialog; the list footer's loading state takes its place.
     */
    private CustomedDialog waitDialog;
    /**
     * Next page to request in patient mode. Trace: loadVisits sets it to 1 and asks for page 1,
     * and success moves it to 2. A pull then asks for page 2, and success moves it to 3.
     */
    private int patientPage = 1;//病人当前页
    /**
     * Kept apart from patientPage and advanced in the same way, by loadDoctorVisits and
     * loadMoreDoctorVisits.
     */
    private int doctorPage = 1;//医生当前页
    public MedicalRecoidFragment() {
    }

    public String getPatientId() {
        return patientId;
    }


    public void setPatientId(String patient_id) {
        this.patientId = patient_id;
    }

    public boolean isAboutMine() {
        return aboutMine;
    }

    /**
     * This and both id setters must be called before the view is created, because initViews
     * picks the mode and starts loading at once.
     */
    public void setAboutMine(boolean isAboutMine) {
        this.aboutMine = isAboutMine;
    }

    public String getPatientPid() {
        return patientPid;
    }

    public void setPatientPid(String patient_pid) {
        this.patientPid = patient_pid;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so no container layout params are applied; this view is
        // returned as the fragment's content.
        rootView = View.inflate(context, R.layout.fragment_medical_record, null);
        // Both lists exist before initViews starts the first request whose callbacks and
        // item clicks use them.
        doctorVisits = new ArrayList<>();
        patientVisits = new ArrayList<>();
        doctorId = (String) PreferenceUtils.get(context, AppConstants.DOCTOR_ID_KEY, "");
        initViews();
        return rootView;
    }

    private void initViews() {
        noDataLayout = (LinearLayout) rootView.findViewById(R.id.line_no_data);
        // The no-data layout doubles as a retry button: onClick restarts the first load of the
        // current mode.
        noDataLayout.setOnClickListener(this);
        noDataText = (TextView) rootView.findViewById(R.id.tv_no_data);
        visitList = (PullToRefreshListView) rootView.findViewById(R.id.pull_to_refresh_listview);
        visitList.setOnItemClickListener(this);
        setupRefresh();


        if (aboutMine) {
            loadDoctorVisits();
        } else {
            loadVisits();
        }
    }

    private void setupRefresh() {
        // Only pulling up from the bottom is enabled, because this list pages forward and never
        // reloads from the top.
        visitList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        // getLoadingLayoutProxy(false, true) targets only the end (footer) loading layout, which
        // matches the PULL_FROM_END mode. The pull label is set to empty below.
        visitList.getLoadingLayoutProxy(false, true).setLastUpdatedLabel("上拉加载");
        visitList.getLoadingLayoutProxy(false, true).setPullLabel("");
        visitList.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        visitList.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载");
        // Set a listener to be invoked when the list should be refreshed.
        visitList.setOnRefreshListener(new PullToRefreshBase.OnPullRefreshListener<ListView>() {
            @Override
            public void onPullFromStart(PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullFromEnd(PullToRefreshBase<ListView> refreshView) {
                // Picks the load-more of the active set, so new pages are appended to the list
                // that the first load built.
                if (aboutMine) {
                    loadMoreDoctorVisits();
                } else {
                    loadMoreVisits();
                }
            }
        });
    }

    private void loadVisits() {
        // An empty network type is treated as offline. A toast asks the user to retry later, and
        // the tappable no-data layout is shown.
        String networkType = NetworkUtils.getNetworkType(MainApplication.getAppContext());
        if (TextUtils.isEmpty(networkType)) {
            AppUtils.showToast("网络连接超时，请稍后重试");
            showEmptyView();
        } else {
            // Reset so that a reload from the empty view starts again at the first page; the
            // request below sends this value.
            patientPage = 1;
            waitDialog = CustomedDialog.getWaitInstance(context, "");
            waitDialog.show();
            String idParam;
            String idValue;
            // pid is used whenever it is non-empty. Example: patientPid "" with patientId "42"
            // sends patient_id=42, while patientPid "P7" sends pid=P7 and patientId is ignored.
            if (patientPid == null || "".equals(patientPid)) {
                idParam = "patient_id";
                idValue = patientId;
            } else {
                idParam = "pid";
                idValue = patientPid;
            }
            // Parameter names and values are passed as two arrays in the same order, and the page
            // number is sent as a decimal string.
            HttpRequester.getJson(ApiUrls.buildUrlWithParams("/api/clinic_visit/get_patient_visits##1.0.0##", new String[]{idParam, "current_page"}, new String[]{idValue, "" + patientPage}), new ApiJsonResponseHandler() {
                @Override
                public void handleResponse(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
                    super.handleResponse(statusCode, headers, rawJsonResponse, response);

                    // A non-zero error_code in the response envelope closes the dialog and shows
                    // the empty view.
                    waitDialog.dismiss();
                    if (response.getError_code() != 0) {
                        showEmptyView();
                    }
                }

                @Override
                public void onResponseReady(BaseEntry baseEntry) {
                    showListView();
                    waitDialog.dismiss();
                    // Bumped before parsing, so the next pull asks for the page after the one just
                    // received.
                    patientPage++;
                    // The payload is an object, and its content field holds the array of visits.
                    JSONObject obj = JSON.parseObject(baseEntry.getData());
                    // The list is replaced rather than appended to, since this is the first page.
                    // onItemClick and loadMoreVisits then work on the list stored here.
                    patientVisits = JSON.parseArray(obj.getString("content"), MedicalRecordDetail.class);
                    if (patientVisits != null && patientVisits.size() > 0) {
                        noDataText.setVisibility(View.GONE);
                        visitList.setVisibility(View.VISIBLE);
                        // A new adapter is built over the new list. loadMoreVisits later appends
                        // to this list and calls notifyDataSetChanged on this adapter.
                        patientVisitAdapter = new VisitRecordAdapter(context, patientVisits, aboutMine);
                        visitList.setAdapter(patientVisitAdapter);
                    } else {
                        noDataText.setVisibility(View.VISIBLE);
                        visitList.setVisibility(View.GONE);
                    }
                }

                @Override
                public void handleError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                    super.handleError(statusCode, headers, throwable, rawJsonData, errorResponse);
                    // On a transport or parse failure the dialog is closed and the tappable
                    // no-data layout is shown.
                    waitDialog.dismiss();
                    showEmptyView();
                }
            });
        }
    }

    /**
     * Works like loadVisits but uses doctorPage, doctorVisits and doctorVisitAdapter, and also
     * sends the stored doctor id as doctor_id.
     */
    private void loadDoctorVisits() {
        String networkType = NetworkUtils.getNetworkType(MainApplication.getAppContext());
        if (TextUtils.isEmpty(networkType)) {
            AppUtils.showToast("网络连接超时，请稍后重试");
            showEmptyView();
        } else {
            doctorPage = 1;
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
            HttpRequester.getJson(ApiUrls.buildUrlWithParams("/api/clinic_visit/get_patient_visits##1.0.0##", new String[]{idParam, "current_page", "doctor_id"}, new String[]{idValue, "" + doctorPage, doctorId}), new ApiJsonResponseHandler() {
                @Override
                public void handleResponse(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
                    super.handleResponse(statusCode, headers, rawJsonResponse, response);
                    // error_code is read from the raw JSON text, not from the parsed response.
                    // fastjson's getIntValue gives 0 for a missing key, so only an explicit
                    // non-zero code empties the screen.
                    int code = JSON.parseObject(rawJsonResponse).getIntValue("error_code");
                    waitDialog.dismiss();
                    if (code != 0) {
                        showEmptyView();
                    }

                }

                @Override
                public void onResponseReady(BaseEntry baseEntry) {
                    waitDialog.dismiss();
                    showListView();
                    // Moves to 2 after the first page, ready for loadMoreDoctorVisits.
                    doctorPage++;
                    JSONObject obj = JSON.parseObject(baseEntry.getData());
                    doctorVisits = JSON.parseArray(obj.getString("content"), MedicalRecordDetail.class);
                    if (doctorVisits != null && doctorVisits.size() > 0) {
                        noDataText.setVisibility(View.GONE);
                        visitList.setVisibility(View.VISIBLE);
                        doctorVisitAdapter = new VisitRecordAdapter(context, doctorVisits, aboutMine);
                        visitList.setAdapter(doctorVisitAdapter);
                    } else {
                        noDataText.setVisibility(View.VISIBLE);
                        visitList.setVisibility(View.GONE);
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


    /**
     * position - 1 indexes the list of the current mode: the pull-to-refresh list has a header
     * row at position 0.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(context, VisitDetailActivity.class);
        Bundle bundle = new Bundle();
        if (aboutMine) {
            // The visit is sent as a Serializable extra under the key visitDetail; putSerializable
            // only compiles because MedicalRecordDetail is Serializable.
            bundle.putSerializable("visitDetail", doctorVisits.get(position - 1));
        } else {
            bundle.putSerializable("visitDetail", patientVisits.get(position - 1));
        }
        intent.putExtras(bundle);
        // Started from the fragment's context with startActivity, so no result comes back.
        context.startActivity(intent);
    }

    /**
     * Appends the page numbered doctorPage to doctorVisits. The footer's refreshing state replaces
     * the wait dialog here, and every path below ends that state with onRefreshComplete.
     */
    private void loadMoreDoctorVisits() {
        String networkType = NetworkUtils.getNetworkType(context);
        if (TextUtils.isEmpty(networkType)) {
            // When offline, the footer is closed half a second later through the list's message
            // queue, not at once. A no-internet toast is shown, and the page counter is left as it
            // was.
            visitList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    visitList.onRefreshComplete();
                }
            }, 500L);
            AppUtils.showToastResourceDefault(R.string.tip_no_internet);
        } else {
            String idParam;
            String idValue;
            if (patientPid == null || "".equals(patientPid)) {
                idParam = "patient_id";
                idValue = patientId;
            } else {
                idParam = "pid";
                idValue = patientPid;
            }
            HttpRequester.getJson(ApiUrls.buildUrlWithParams("/api/clinic_visit/get_patient_visits##1.0.0##", new String[]{idParam, "current_page", "doctor_id"}, new String[]{idValue, "" + doctorPage, doctorId}), new ApiJsonResponseHandler() {
                @Override
                public void handleResponse(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
                    super.handleResponse(statusCode, headers, rawJsonResponse, response);
                    // The footer is closed for every response, whatever its error_code.
                    visitList.onRefreshComplete();
                }

                @Override
                public void onResponseReady(BaseEntry baseEntry) {
                    visitList.onRefreshComplete();
                    // The counter is advanced before the content is checked, so an empty page
                    // still moves it on. Example: after pages 1 and 2 it is 3, and an empty page 3
                    // leaves it at 4.
                    doctorPage++;
                    JSONObject object = JSON.parseObject(baseEntry.getData());
                    List<MedicalRecordDetail> data = JSON.parseArray(object.getString("content"), MedicalRecordDetail.class);
                    if (data != null && data.size() > 0) {
                        // New rows are appended to the list given to doctorVisitAdapter, which
                        // keeps row positions in step with doctorVisits for onItemClick.
                        doctorVisits.addAll(data);
                        doctorVisitAdapter.notifyDataSetChanged();
                    } else {
                        // An empty page only shows a no-more-data toast, and the list stays as it
                        // was.
                        AppUtils.showToast("没有更多数据");
                    }
                }

                @Override
                public void handleError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                    super.handleError(statusCode, headers, throwable, rawJsonData, errorResponse);
                    // An error only closes the footer. The counter is not advanced, so the next
                    // pull asks for the same page again.
                    visitList.onRefreshComplete();
                }
            });
        }
    }

    /**
     * Patient-mode twin of loadMoreDoctorVisits: it uses patientPage and patientVisits and sends
     * no doctor_id.
     */
    private void loadMoreVisits() {
        String networkType = NetworkUtils.getNetworkType(context);
        if (TextUtils.isEmpty(networkType)) {
            visitList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    visitList.onRefreshComplete();
                }
            }, 500L);
            AppUtils.showToastResourceDefault(R.string.tip_no_internet);
        } else {
            String idParam;
            String idValue;
            if (patientPid == null || "".equals(patientPid)) {
                idParam = "patient_id";
                idValue = patientId;
            } else {
                idParam = "pid";
                idValue = patientPid;
            }
            HttpRequester.getJson(ApiUrls.buildUrlWithParams("/api/clinic_visit/get_patient_visits##1.0.0##", new String[]{idParam, "current_page"}, new String[]{idValue, "" + patientPage}), new ApiJsonResponseHandler() {
                @Override
                public void handleResponse(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
                    super.handleResponse(statusCode, headers, rawJsonResponse, response);
                    visitList.onRefreshComplete();
                }

                @Override
                public void onResponseReady(BaseEntry baseEntry) {
                    visitList.onRefreshComplete();
                    // Advanced before the content check, in the same way as doctorPage.
                    patientPage++;
                    JSONObject object = JSON.parseObject(baseEntry.getData());
                    List<MedicalRecordDetail> data = JSON.parseArray(object.getString("content"), MedicalRecordDetail.class);
                    if (data != null && data.size() > 0) {
                        // Rows are appended to the list that loadVisits gave patientVisitAdapter,
                        // which keeps onItemClick's indices in step.
                        patientVisits.addAll(data);
                        patientVisitAdapter.notifyDataSetChanged();
                    } else {
                        AppUtils.showToast("没有更多数据");
                    }
                }

                @Override
                public void handleError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                    super.handleError(statusCode, headers, throwable, rawJsonData, errorResponse);
                    // The next pull asks for the same patientPage again.
                    visitList.onRefreshComplete();
                }
            });
        }
    }


    @Override
    public void onClick(View v) {
        // Only the no-data layout is registered with this listener. A tap there runs the first
        // load of the current mode again, which resets its page counter to 1.
        switch (v.getId()) {
            case R.id.line_no_data:
                if (aboutMine) {
                    loadDoctorVisits();
                } else {
                    loadVisits();
                }
                break;
            default:
                break;
        }
    }

    private void showEmptyView() {
        // This and showListView are exact opposites: only one of the list and the no-data layout
        // is visible at a time.
        visitList.setVisibility(View.GONE);
        noDataLayout.setVisibility(View.VISIBLE);
    }

    private void showListView() {
        visitList.setVisibility(View.VISIBLE);
        noDataLayout.setVisibility(View.GONE);
    }
}
