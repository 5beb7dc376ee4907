/*
 * Shows a paged list of documents for one report type and class, loaded from the
 * get_docs_by_report_class endpoint, and opens a scan view of the document the user taps. The
 * intent extras read in initData set the header texts and feed the query of every request.
 * loadData fetches the first page into a new list and adapter. Pulling up at the end of the list
 * calls loadMoreData, which appends the next page to that same list. pageNumber is the shared page
 * cursor, and a tap hands the list, the row index, the cursor and the total count to
 * DiagnoseClassfyReportScanActivity.
 */
package com.landatro.doctormrb.activity.group;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.landatro.doctormrb.MainApplication;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.View.CustomedDialog;
import com.landatro.doctormrb.adapter.DocIndexAdapter;
import com.landatro.doctormrb.base.BaseActivity;
import com.landatro.doctormrb.base.BaseEntry;
import com.landatro.doctormrb.http.ApiJsonResponseHandler;
import com.landatro.doctormrb.http.ApiUrls;
import com.landatro.doctormrb.http.HttpRequester;
import com.landatro.doctormrb.scanreport.DiagnoseClassfyReportScanActivity;
import com.landatro.doctormrb.scanreport.bean.DocIndex;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.AppUtils;
import com.landatro.doctormrb.utils.NetworkUtils;
import com.landatro.doctormrb.utils.PreferenceUtils;
import com.landatro.jhlibrary.refresh.PullToRefreshBase;
import com.landatro.jhlibrary.refresh.PullToRefreshListView;

import cz.msebera.android.httpclient.Header;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements both click interfaces itself, so the no-data panel, the close layout and the list
 * rows all route back into this activity.
 */
public class CheckItemDetailActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private PullToRefreshListView refreshListView;
    private DocIndexAdapter docIndexAdapter;
    /**
     * When true, every request also sends the stored doctor id as doctor_id.
     */
    boolean aboutMine;
    /**
     * Holds the rows of every loaded page. loadData replaces this instance and builds a new
     * adapter around it. loadMoreData adds to the same instance, because the adapter only sees
     * changes to the list it was built with.
     */
    private List<DocIndex> docIndexes;
    /**
     * pid takes precedence in each query; patientId is sent only when pid is null or empty.
     */
    private String pid;
    String patientId;
    private ImageView closeImage;
    private String reportType;
    private String reportClass;
    private String reportName;
    private String reportCount;
    private String diagnoseName;
    private TextView itemNameText;
    private TextView countText;
    private LinearLayout closeLayout;
    private LinearLayout noDataLayout;
    /**
     * Created on each loadData call and dismissed from its callbacks; pull-up loads do not use it.
     */
    private CustomedDialog waitDialog;
    /**
     * The next page to request, starting at 1. Each successful response increments it, so it is 2
     * after the first load and 3 after one pull-up. Tapping the no-data panel resets it to 1.
     */
    private int pageNumber = 1;
    /**
     * Set only from the first page's total_count and forwarded unchanged to the scan screen.
     */
    private String totalCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_item);
        docIndexes = new ArrayList<>();
        // initData must run before initViews, which reads the report type, name and count from the
        // extras. The list must be set up before loadData, whose callbacks show, hide and fill it.
        initData();
        initViews();
        initPullToRefresh();
        loadData();
    }

    private void initViews() {
        noDataLayout = (LinearLayout) findViewById(R.id.line_no_data);
        noDataLayout.setOnClickListener(this);
        closeLayout = (LinearLayout) findViewById(R.id.line_close);
        closeImage = (ImageView) findViewById(R.id.iv_close);
        itemNameText = (TextView) findViewById(R.id.tv_check_item_name);
        // Report type "5" shows a fixed heading instead of the report_name extra.
        if("5".equals(reportType)){
            itemNameText.setText("处方");
        }else {
            itemNameText.setText(reportName);
        }
        countText = (TextView) findViewById(R.id.tv_check_item_count);
        countText.setText("" + reportCount);
        closeImage.setOnClickListener(this);
        closeLayout.setOnClickListener(this);
    }

    private void initData() {
        Intent intent = getIntent();
        aboutMine = intent.getBooleanExtra("isAboutMine", false);
        reportClass = intent.getStringExtra("report_class");
        pid = intent.getStringExtra("pid");
        patientId = intent.getStringExtra("patientId");
        reportName = intent.getStringExtra("report_name");
        reportType = intent.getStringExtra("report_type");
        reportCount = intent.getStringExtra("report_count");
    }

    private void initPullToRefresh() {
        refreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
        refreshListView.setOnItemClickListener(this);
        // Only the end of the list is set up for pulling, and the (false, true) arguments below
        // pick the loading layout at that end for the labels.
        refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        refreshListView.getLoadingLayoutProxy(false, true).setLastUpdatedLabel("上拉加载");
        refreshListView.getLoadingLayoutProxy(false, true).setPullLabel("");
        refreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        refreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载");
        refreshListView.setOnItemClickListener(this);
        // A pull-up calls loadMoreData, whose callbacks close the spinner with onRefreshComplete.
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadMoreData();
            }
        });

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions are offset by one for the list's header row
        String type = docIndexes.get(position - 1).getReport_type();
        // Maps the tapped document's own report type code to a category label. Codes not listed
        // here leave diagnoseName with whatever value it already held.
        if ("0".equals(type)) {
            diagnoseName = "其他";
        } else if ("1".equals(type)) {
            diagnoseName = "检验";
        } else if ("2".equals(type)) {
            diagnoseName = "检查";
        } else if ("4".equals(type)) {
            diagnoseName = "病理";
        } else if ("5".equals(type)) {
            diagnoseName = "处方";
        } else if ("6".equals(type)) {
            diagnoseName = "病历";
        } else if ("7".equals(type)) {
            diagnoseName = "体检";
        }
        // Passes the whole loaded list together with the tapped index as a string, so tapping row
        // position 3 sends "2". pageNumber here is the next page to fetch, not the last one
        // loaded.
        Intent intent = new Intent(mContext, DiagnoseClassfyReportScanActivity.class);
        intent.putExtra("total_count",totalCount);
        intent.putExtra("docIndexes", (Serializable) docIndexes);
        intent.putExtra("position", "" + (position - 1));
        intent.putExtra("diagnose_name", diagnoseName);
        intent.putExtra("from", "myclassfy");
        intent.putExtra("isAboutMine",aboutMine);
        intent.putExtra("pageNumber",pageNumber);
        intent.putExtra("pid", pid);
        intent.putExtra("patientId", patientId);
        intent.putExtra("report_type", reportType);
        intent.putExtra("report_class", reportClass);
        mContext.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Tapping the no-data panel restarts loading from page one.
        switch (v.getId()) {
            case R.id.line_no_data:
                pageNumber = 1;
                loadData();
                break;
            case R.id.line_close:
                finish();
                // Called right after finish so the activity_close animation replaces the default
                // exit animation.
                overridePendingTransition(R.anim.activity_close, 0);
                break;
        }
    }

    private void loadData() {
        // An empty network type is treated as no connection: no request is sent and the empty view
        // is shown.
        String networkType = NetworkUtils.getNetworkType(MainApplication.getAppContext());
        if (TextUtils.isEmpty(networkType)) {
            AppUtils.showToast("网络连接超时，请稍后重试");
            showEmptyView();
        } else {
            waitDialog = CustomedDialog.getWaitInstance(mContext, "");
            waitDialog.show();
            // Falls back to an empty string when no doctor id is stored; the value is sent only in
            // the aboutMine branch.
            final String doctorId = (String) PreferenceUtils.get(mContext, AppConstants.DOCTOR_ID_KEY, "");
            // Query by pid when present, otherwise by patient id
            String idParam;
            String idValue;
            if (pid == null || "".equals(pid)) {
                idParam = "patient_id";
                idValue = patientId;
            } else {
                idParam = "pid";
                idValue = pid;
            }
            // Both branches call the same endpoint, and this one adds doctor_id. For example, with
            // pid "" and patientId "p1", the first load queries patient_id=p1 with current_page=1.
            if (aboutMine) {
                HttpRequester.getJson(ApiUrls.buildUrlWithParams("/api/doc/get_docs_by_report_class##1.0.0##",
                        new String[]{idParam, "report_type", "report_class", "doctor_id", "current_page"},
                        new String[]{idValue, reportType, reportClass, doctorId, "" + pageNumber}), new ApiJsonResponseHandler() {
                    @Override
                    public void handleResponse(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
                        super.handleResponse(statusCode, headers, rawJsonResponse, response);
                        waitDialog.dismiss();
                        // Any reply with a non-zero error code switches to the empty view after
                        // the dialog is closed.
                        if (response.getError_code() != 0) {
                            showEmptyView();
                        }
                    }

                    @Override
                    public void onResponseReady(BaseEntry baseEntry) {

                        // A good first page shows the list and moves pageNumber from 1 to 2 before
                        // parsing, so the next pull-up asks for page 2.
                        showListView();
                        waitDialog.dismiss();
                        pageNumber++;
                        JSONObject object = JSON.parseObject(baseEntry.getData());
                        if (object != null) {
                            // content is a JSON array string that is parsed into DocIndex items.
                            // If data does not parse to an object, the previous list and adapter
                            // stay in place.
                            totalCount = object.getString("total_count");
                            docIndexes = JSON.parseArray(object.getString("content"), DocIndex.class);
                            // Missing content counts as an empty page.
                            if (docIndexes == null) {
                                docIndexes = new ArrayList<>();
                            }
                            docIndexAdapter = new DocIndexAdapter(mContext, docIndexes);
                            // The adapter is attached even when the page is empty, so that later
                            // pages show and clicks index the list shown.
                            refreshListView.setAdapter(docIndexAdapter);
                        }
                    }

                    @Override
                    public void handleError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                        // Failures close the dialog and show the empty panel, and tapping that
                        // panel retries from page one.
                        super.handleError(statusCode, headers, throwable, rawJsonData, errorResponse);
                        waitDialog.dismiss();
                        showEmptyView();
                    }
                });
            } else {
                // Same request and handling as the aboutMine branch but without doctor_id, so a
                // change to one branch has to be repeated in the other.
                HttpRequester.getJson(ApiUrls.buildUrlWithParams("/api/doc/get_docs_by_report_class##1.0.0##",
                        new String[]{idParam, "report_type", "report_class","current_page"},
                        new String[]{idValue, reportType, reportClass,""+pageNumber}), new ApiJsonResponseHandler() {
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
                        // Advanced before parsing, as in the other branch, so the counter moves on
                        // even if data is not an object.
                        pageNumber++;
                        JSONObject object = JSON.parseObject(baseEntry.getData());
                        if (object != null) {
                            totalCount = object.getString("total_count");
                            docIndexes = JSON.parseArray(object.getString("content"), DocIndex.class);
                            // Empty or missing content gets an empty list and adapter too, which
                            // later pages append to.
                            if (docIndexes == null) {
                                docIndexes = new ArrayList<>();
                            }
                            docIndexAdapter = new DocIndexAdapter(mContext, docIndexes);
                            refreshListView.setAdapter(docIndexAdapter);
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
    }

    /**
     * Unlike loadData, this does no network check and shows no wait dialog. The pull spinner is
     * the only progress feedback, and each callback closes it.
     */
    private void loadMoreData() {
        final String doctorId = (String) PreferenceUtils.get(mContext, AppConstants.DOCTOR_ID_KEY, "");
        String idParam;
        String idValue;
        if (pid == null || "".equals(pid)) {
            idParam = "patient_id";
            idValue = patientId;
        } else {
            idParam = "pid";
            idValue = pid;
        }
        if (aboutMine) {
            HttpRequester.getJson(ApiUrls.buildUrlWithParams("/api/doc/get_docs_by_report_class##1.0.0##",
                    new String[]{idParam, "report_type", "report_class", "doctor_id", "current_page"},
                    new String[]{idValue, reportType, reportClass, doctorId, "" + pageNumber}), new ApiJsonResponseHandler() {
                @Override
                public void handleResponse(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
                    super.handleResponse(statusCode, headers, rawJsonResponse, response);
                    // Closes the spinner on every reply, error codes included, so the list does
                    // not stay in its loading state.
                    refreshListView.onRefreshComplete();
                }

                @Override
                public void onResponseReady(BaseEntry baseEntry) {
                    refreshListView.onRefreshComplete();
                    // pageNumber advances even when the page comes back empty, so a second pull-up
                    // after "no more data" asks for the page after that one.
                    pageNumber++;
                    JSONObject object = JSON.parseObject(baseEntry.getData());
                    if (object != null) {
                        List<DocIndex> list = JSON.parseArray(object.getString("content"), DocIndex.class);
                        // New rows are appended to the list the adapter holds, and
                        // notifyDataSetChanged redraws it. An empty or missing page only shows a
                        // toast, and the rows already loaded stay as they are.
                        if (list != null && list.size() > 0) {
                            docIndexes.addAll(list);
                            docIndexAdapter.notifyDataSetChanged();
                        }else {
                            AppUtils.showToast("没有更多数据");
                        }
                    }else {
                        AppUtils.showToast("没有更多数据");
                    }
                }

                @Override
                public void handleError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                    super.handleError(statusCode, headers, throwable, rawJsonData, errorResponse);
                    // Errors only close the spinner, so the loaded rows and pageNumber stay
                    // unchanged.
                    refreshListView.onRefreshComplete();
                }
            });
        } else {
            // Mirrors the aboutMine branch without doctor_id, and appends to the same list in the
            // same way.
            HttpRequester.getJson(ApiUrls.buildUrlWithParams("/api/doc/get_docs_by_report_class##1.0.0##",
                    new String[]{idParam, "report_type", "report_class","current_page"},
                    new String[]{idValue, reportType, reportClass,""+pageNumber}), new ApiJsonResponseHandler() {
                @Override
                public void handleResponse(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
                    super.handleResponse(statusCode, headers, rawJsonResponse, response);
                    refreshListView.onRefreshComplete();
                }

                @Override
                public void onResponseReady(BaseEntry baseEntry) {
                    refreshListView.onRefreshComplete();
                    // Incremented on every successful reply, whatever the page size.
                    pageNumber++;
                    JSONObject object = JSON.parseObject(baseEntry.getData());
                    if (object != null) {
                        List<DocIndex> list = JSON.parseArray(object.getString("content"), DocIndex.class);
                        if (list != null && list.size() > 0) {
                            docIndexes.addAll(list);
                            docIndexAdapter.notifyDataSetChanged();
                        }else {
                            AppUtils.showToast("没有更多数据");
                        }
                    }else {
                        // Reached when data does not parse to a JSON object; it is treated the
                        // same as an empty page.
                        AppUtils.showToast("没有更多数据");
                    }
                }

                @Override
                public void handleError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                    super.handleError(statusCode, headers, throwable, rawJsonData, errorResponse);
                    refreshListView.onRefreshComplete();
                }
            });
        }
    }

    /**
     * Hides the list and shows the no-data panel, so only one of the two is visible at a time.
     */
    private void showEmptyView() {
        refreshListView.setVisibility(View.GONE);
        noDataLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The reverse of showEmptyView; it is called at the start of a good first-page reply.
     */
    private void showListView() {
        refreshListView.setVisibility(View.VISIBLE);
        noDataLayout.setVisibility(View.GONE);
    }
}
