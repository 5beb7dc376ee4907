/*
 * Shows a doctor's whole patient list, fetched page by page from the patient get_all endpoint,
 * plus a search mode that queries the same endpoint with a keyword. onCreate reads the doctor,
 * user and service-status preferences, builds the pull-up list and the other views, and loads page
 * 1 only when the service status is "1"; otherwise the open-service layout is shown. Two parallel
 * sets of state, patientList/currentPage/patientAdapter and
 * searchResultList/searchPage/searchAdapter, are picked by the searchMode flag for paging, item
 * taps and detail-screen results. Attention flags changed in the detail screen or in search
 * results are written back into these lists. dataChanged, set by the adapters' state listeners, is
 * returned to the caller when the screen closes.
 */
package com.landatro.doctormrb.activity.group;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.landatro.doctormrb.MainApplication;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.View.CustomedDialog;
import com.landatro.doctormrb.View.TitleBarView;
import com.landatro.doctormrb.adapter.PatientGroupAdapter;
import com.landatro.doctormrb.activity.MainActivity;
import com.landatro.doctormrb.activity.OpenSickServiceActivity;
import com.landatro.doctormrb.base.BaseActivity;
import com.landatro.doctormrb.base.BaseEntry;
import com.landatro.doctormrb.bean.GroupDetail;
import com.landatro.doctormrb.bean.PatientItem;
import com.landatro.doctormrb.bean.SearchTemp;
import com.landatro.doctormrb.http.ApiJsonResponseHandler;
import com.landatro.doctormrb.http.HttpRequester;
import com.landatro.doctormrb.http.ApiUrls;
import com.landatro.doctormrb.utils.PreferenceUtils;
import com.landatro.doctormrb.utils.AppUtils;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.NetworkUtils;
import com.landatro.jhlibrary.refresh.PullToRefreshBase;
import com.landatro.jhlibrary.refresh.PullToRefreshListView;

import cz.msebera.android.httpclient.Header;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AllPatientActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener {

    private TitleBarView titleBar;
    private PullToRefreshListView listView;
    private PatientGroupAdapter patientAdapter;
    /**
     * 医生ID
     */
    private String doctorId;
    /**
     * 用户ID
     */
    private String userId;
    /**
     * A second inflated copy of activity_all_patient, separate from the one setContentView shows;
     * it is only handed to each PatientGroupAdapter constructor.
     */
    private View contentView;
    /**
     * 无数据布局
     */
    private LinearLayout noDataLayout;
    /**
     * 屏幕高度
     */
    private int screenHeight;
    /**
     * 没有服务布局
     */
    private LinearLayout noServiceLayout;
    /**
     * 开通服务按钮
     */
    private Button openServiceButton;
    /**
     * 服务状态
     */
    private String serviceStatus;
    /**
     * 等待框
     */
    private CustomedDialog waitDialog;
    /**
     * 当前页
     */
    private int currentPage = 1;
    /**
     * 搜索关键字
     */
    private String searchKeyword;
    private EditText searchEdit;
    private ImageView clearInputButton;
    private TextView cancelView;
    private RelativeLayout searchLayout;
    /**
     * 数据是否改变
     */
    private boolean dataChanged;
    /**
     * onCreate replaces this empty list with the intent's "list" extra; the result is passed to
     * every adapter and forwarded to the detail screen.
     */
    List<GroupDetail> groupList = new ArrayList<>();
    private String pushSource;

    /**
     * 搜索条
     */
    private LinearLayout searchLine;

    /**
     * Filled from searchAdapter when search is cancelled; each entry pairs a patient id with an
     * attention value that is copied into patientList.
     */
    private List<SearchTemp> searchTemps = new ArrayList<>();


    private FrameLayout contentFrame;


    /**
     * Next page to request for the current keyword; reset to 1 when search opens and on each new
     * search, and advanced after each successful search response.
     */
    private int searchPage = 1;
    private List<PatientItem> searchResultList;


    private List<PatientItem> patientList;
    /**
     * Chooses which list, adapter and page counter pull-up paging, item taps and detail results
     * use; set true by the search button and false by Cancel.
     */
    private boolean searchMode;
    private PatientGroupAdapter searchAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentView = View.inflate(this, R.layout.activity_all_patient, null);
        setContentView(R.layout.activity_all_patient);
        doctorId = (String) PreferenceUtils.get(mContext, AppConstants.DOCTOR_ID_KEY, "");
        userId = (String) PreferenceUtils.get(mContext, AppConstants.UID_KEY, "");
        patientList = new ArrayList<>();
        searchResultList = new ArrayList<>();
        // Only "1" counts as an opened service; the default "0" applies when the preference is
        // missing, which hides the search button and skips the first load.
        serviceStatus = (String) PreferenceUtils.get(mContext, AppConstants.OPEN_STATUS_KEY, "0");
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        groupList = (List<GroupDetail>) getIntent().getSerializableExtra("list");
        pushSource = getIntent().getStringExtra("push");
        // initListView must run before initViews, because initViews sets listView's visibility and
        // would otherwise find the field still null.
        initListView();
        initViews();
        if ("1".equals(serviceStatus)) {
            loadAllPatients();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    private void initListView() {
        listView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
        // Only pulling from the end is enabled, which is why the pull-down callback below is left
        // empty.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.getLoadingLayoutProxy(false, true).setLastUpdatedLabel("上拉加载");
        listView.getLoadingLayoutProxy(false, true).setPullLabel("");
        listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
        listView.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载");
        listView.setOnItemClickListener(this);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {


            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up pages whichever list is on screen: the keyword results or the full list.
                if (searchMode == true) {
                    loadMoreSearchResults();
                } else {
                    loadMorePatients();
                }
            }
        });

    }

    private void initViews() {
        noDataLayout = (LinearLayout) findViewById(R.id.line_no_data);
        noDataLayout.setOnClickListener(this);
        contentFrame = (FrameLayout) findViewById(R.id.frame_content_bg);
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setTitleText("全部患者");
        titleBar.setBtnLeft(R.drawable.left_arrow);
        titleBar.setBtnRight(R.drawable.serch);
        titleBar.setBtnRightOnclickListener(this);
        titleBar.setBtnLeftOnclickListener(this);
        titleBar.setTitleBarBackGroundColor(getResources().getColor(R.color.gray_bg_color));
        searchEdit = (EditText) findViewById(R.id.et_search2);
        searchEdit.setOnClickListener(this);
        clearInputButton = (ImageView) findViewById(R.id.iv_clear_input);
        cancelView = (TextView) findViewById(R.id.tv_cancel);
        clearInputButton.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        searchLayout = (RelativeLayout) findViewById(R.id.rel_search);
        searchLayout.setOnClickListener(this);
        searchLine = (LinearLayout) findViewById(R.id.line_search);

        searchEdit.setOnEditorActionListener(this);
        noServiceLayout = (LinearLayout) findViewById(R.id.line_no_open_service);
        openServiceButton = (Button) findViewById(R.id.btn_open);
        openServiceButton.setOnClickListener(this);
        // Picks the start layout: the list when the service is open, or the open-service layout
        // with the search button hidden.
        if ("1".equals(serviceStatus)) {
            noServiceLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            titleBar.getBtnRight().setVisibility(View.GONE);
            noServiceLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_clear_input:
                searchEdit.setText("");
                break;
            case R.id.tv_cancel:
                // Leaving search restores the title bar and clears the results, so the next search
                // starts from an empty list.
                searchMode = false;
                titleBar.setVisibility(View.VISIBLE);
                searchLine.setVisibility(View.GONE);

                if (searchResultList != null && searchResultList.size() > 0) {
                    searchResultList.removeAll(searchResultList);
                }
                // 将搜索结果中修改过的关注状态同步到全部患者列表
                searchTemps = searchAdapter.getSearchTemps();
                if (searchTemps != null && searchTemps.size() > 0) {
                    for (int i = 0; i < searchTemps.size(); i++) {
                        for (int j = 0; j < patientList.size(); j++) {
                            if (patientList.get(j).getPatient_id().equals(searchTemps.get(i).getPatinetId())) {
                                patientList.get(j).setAttention_flag(searchTemps.get(i).getType());
                            }
                        }
                    }

                }

                // patientAdapter stays null until a first page with at least one patient has
                // loaded; setting it on the list view again swaps the display back from
                // searchAdapter.
                if (patientAdapter != null) {
                    patientAdapter.notifyDataSetChanged();

                    listView.setAdapter(patientAdapter);
                }
                hideKeyboard();


                break;
            case R.id.line_no_data:
                // The no-data layout works as a retry: it repeats the last keyword search, or
                // reloads the full list from page 1.
                if (searchMode) {
                    searchPatients();
                } else {
                    currentPage = 1;
                    loadAllPatients();
                }
                break;
            case R.id.btn_open:
                Intent intent2 = new Intent(mContext, OpenSickServiceActivity.class);
                intent2.putExtra("sickService", "allpatient");
                startActivity(intent2);
                // This screen is finished, so it is not left behind the open-service screen.
                finish();
                break;
            case R.id.title_btn_left:
                // From a push this opens MainActivity on its "sick" fragment without setting a
                // result; otherwise it returns dataChanged to the caller.
                if ("push".equals(pushSource)) {
                    Intent intent = new Intent(mContext, MainActivity.class);
                    intent.putExtra("fragment", "sick");
                    startActivity(intent);
                    finish();


                } else {


                    setResultData();

                    finish();
                }
                break;
            case R.id.title_btn_right:
                // Enters search mode: the title bar is swapped for the search line, focus moves to
                // the input and toggleSoftInput flips the keyboard's state.
                searchPage = 1;
                titleBar.setVisibility(View.GONE);
                searchLine.setVisibility(View.VISIBLE);
                searchEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                if (searchResultList != null && searchResultList.size() > 0) {
                    searchResultList.removeAll(searchResultList);
                }
                searchMode = true;
                if (searchResultList == null) {
                    searchResultList = new ArrayList<>();
                }
                // Search starts on an empty list: a new searchAdapter over the cleared
                // searchResultList replaces the full list until a query returns; it gets an extra
                // true argument that the patientAdapter constructor call omits.
                searchAdapter = new PatientGroupAdapter(mContext, searchResultList, contentView, screenHeight, this, groupList, true);
                searchAdapter.setStateListener(new PatientGroupAdapter.StateChangeListener() {
                    @Override
                    public void onStateChanged(boolean ischange) {
                        // Each report overwrites dataChanged rather than adding to it.
                        dataChanged = ischange;

                    }
                });
                listView.setAdapter(searchAdapter);
                break;

        }
    }


    private void setResultData() {
        Intent intent1 = new Intent();
        // dataChanged holds only the latest listener report: a report of true followed by one of
        // false sends false.
        intent1.putExtra("data", dataChanged);
        setResult(RESULT_OK, intent1);
    }


    /**
     * 加载全部患者应口
     */
    private void loadAllPatients() {
        // An empty network type counts as offline; no request is made, and the no-data layout,
        // whose tap retries, is shown.
        String networkType = NetworkUtils.getNetworkType(MainApplication.getAppContext());
        if (TextUtils.isEmpty(networkType)) {
            AppUtils.showToast("网络连接超时，请稍后重试");
            showNoDataView();
        } else {
            // A new wait dialog is created on every call, and it is dismissed in both the success
            // and the error paths.
            waitDialog = CustomedDialog.getWaitInstance(mContext, "");
            waitDialog.show();
            // Sends the user id, doctor id and the page number as text; no keyword is sent, so the
            // full list comes back.
            HttpRequester.getJson(ApiUrls.buildUrlWithParams("/api/patient/get_all##1.0.0##", new String[]{"uid", "doctor_id", "current_page"},
                    new String[]{userId, doctorId, currentPage + ""}), new ApiJsonResponseHandler() {
                @Override
                public void onResponseReady(BaseEntry baseEntry) {
                    showListView();
                    waitDialog.dismiss();

                    JSONObject obj = JSON.parseObject(baseEntry.getData());
                    // The parsed page replaces patientList entirely, so a reload from page 1 drops
                    // any rows added by pull-up.
                    patientList = JSON.parseArray(obj.getString("content"), PatientItem.class);
                    // currentPage advances only on a non-empty page: starting at 1, a successful
                    // first load leaves it at 2 for the first pull-up. On an empty page the list
                    // view is shown but neither the list adapter nor the counter changes.
                    if (patientList != null && patientList.size() > 0) {
                        currentPage = currentPage + 1;
                        patientAdapter = new PatientGroupAdapter(mContext, patientList, contentView, screenHeight, AllPatientActivity.this, groupList);
                        patientAdapter.setStateListener(new PatientGroupAdapter.StateChangeListener() {
                            @Override
                            public void onStateChanged(boolean ischange) {
                                dataChanged = ischange;

                            }
                        });
                        listView.setAdapter(patientAdapter);

                    }
                }

                @Override
                public void handleResponse(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
                    super.handleResponse(statusCode, headers, rawJsonResponse, response);
                    waitDialog.dismiss();
                    // A non-zero error_code in the response body shows the no-data layout even
                    // though the HTTP call itself succeeded.
                    if (response.getError_code() != 0) {
                        showNoDataView();
                    }
                }

                @Override
                public void handleError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                    super.handleError(statusCode, headers, throwable, rawJsonData, errorResponse);
                    waitDialog.dismiss();
                    showNoDataView();

                }
            });
        }

    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Opens the patient detail screen for the tapped row, passing its fields, the whole item
        // and groupList.
        Intent intent = new Intent(mContext, MenberDetailActivity.class);

        Bundle bundle = new Bundle();
        if (!searchMode) {
            // Positions are read one lower than the row index, so tapping position 1 reads element
            // 0 of the list.
            bundle.putString("patientId", patientList.get(position - 1).getPatient_id());
            bundle.putString("name", patientList.get(position - 1).getName());
            bundle.putString("age", patientList.get(position - 1).getAge() + "");
            bundle.putInt("sex", patientList.get(position - 1).getSex());
            bundle.putString("from", "allPatient");
            bundle.putInt("attention_flag", patientList.get(position - 1).getAttention_flag());
            bundle.putString("pid", patientList.get(position - 1).getPid());
            bundle.putSerializable("menberDetail", patientList.get(position - 1));
            intent.putExtra("list", (Serializable) groupList);
            intent.putExtras(bundle);
        } else {
            bundle.putString("patientId", searchResultList.get(position - 1).getPatient_id());
            bundle.putString("name", searchResultList.get(position - 1).getName());
            bundle.putString("age", searchResultList.get(position - 1).getAge() + "");
            bundle.putInt("sex", searchResultList.get(position - 1).getSex());
            bundle.putString("from", "allPatient");
            bundle.putInt("attention_flag", searchResultList.get(position - 1).getAttention_flag());
            bundle.putString("pid", searchResultList.get(position - 1).getPid());
            bundle.putSerializable("menberDetail", searchResultList.get(position - 1));
            intent.putExtra("list", (Serializable) groupList);
            intent.putExtras(bundle);
        }
        // The request code is matched in onActivityResult to write the detail screen's attention
        // flag back.
        startActivityForResult(intent, 0x393);
    }


    /**
     * 上拉加载更多
     */
    private void loadMorePatients() {

        if (TextUtils.isEmpty(NetworkUtils.getNetworkType(mContext))) {
            // When offline, the pull-up indicator is closed after 500 ms instead of being left
            // spinning, and no request is made.
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {

                    listView.onRefreshComplete();
                }
            }, 500);

            AppUtils.showToastResourceDefault(R.string.tip_no_internet);
        }else {

            HttpRequester.getJson(ApiUrls.buildUrlWithParams("/api/patient/get_all##1.0.0##",

                    new String[]{"uid", "doctor_id", "current_page"},
                    new String[]{userId, doctorId, currentPage + ""}), new ApiJsonResponseHandler() {
                @Override
                public void onResponseReady(BaseEntry baseEntry) {

                    listView.onRefreshComplete();
                    // Unlike loadAllPatients, this advances on every successful response, even an
                    // empty one: with currentPage at 3 and no patients returned, the next pull-up
                    // asks for page 4.
                    currentPage = currentPage + 1;

                    JSONObject obj = JSON.parseObject(baseEntry.getData());
                    List<PatientItem> pageList = JSON.parseArray(obj.getString("content"), PatientItem.class);
                    if (pageList != null && pageList.size() > 0) {
                        // New rows are appended to patientList and patientAdapter is told to
                        // redraw; the adapter must already exist from loadAllPatients.
                        patientList.addAll(pageList);
                        patientAdapter.notifyDataSetChanged();
                    } else {
                        AppUtils.showToast("没有更多数据了");
                    }
                }

                @Override
                public void handleError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                    super.handleError(statusCode, headers, throwable, rawJsonData, errorResponse);

                    listView.onRefreshComplete();

                }
            });
        }
    }


    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {

        // Only the keyboard's search action is handled, and it is consumed whether or not a
        // keyword was entered; any other action goes to the default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            hideKeyboard();
            searchKeyword = searchEdit.getText().toString();
            // An empty keyword only shows a toast; no request is sent and the current results stay
            // as they are.
            if (TextUtils.isEmpty(searchKeyword)) {
                AppUtils.showToast("请输入搜索内容");

            } else {
                searchPatients();
            }
            return true;
        }


        return false;
    }

    private void searchPatients() {
        String networkType = NetworkUtils.getNetworkType(MainApplication.getAppContext());
        if (TextUtils.isEmpty(networkType)) {
            AppUtils.showToast("网络连接超时，请稍后重试");
            showNoDataView();
        }else {
            // Each new search restarts at page 1 and empties the old results before asking the
            // server.
            searchPage = 1;
            if (searchResultList != null && searchResultList.size() > 0) {
                searchResultList.removeAll(searchResultList);
            }

            // Unlike loadAllPatients, this reuses an existing wait dialog and only creates one if
            // none exists yet.
            if (waitDialog == null) {
                waitDialog = CustomedDialog.getWaitInstance(mContext, "");
            }
            waitDialog.show();
            // Same endpoint as the full list, with the keyword sent as the extra "content"
            // parameter.
            HttpRequester.getJson(ApiUrls.buildUrlWithParams("/api/patient/get_all##1.0.0##",
                    new String[]{"uid", "doctor_id", "content", "current_page"},
                    new String[]{userId, doctorId, searchKeyword, searchPage + ""}), new ApiJsonResponseHandler() {
                @Override
                public void onResponseReady(BaseEntry baseEntry) {
                    showListView();
                    searchPage = searchPage + 1;
                    JSONObject obj = JSON.parseObject(baseEntry.getData());
                    // searchResultList is replaced by the newly parsed list object, and a new
                    // adapter is built around it.
                    searchResultList = JSON.parseArray(obj.getString("content"), PatientItem.class);
                    if (searchResultList != null && searchResultList.size() > 0) {
                        searchAdapter = new PatientGroupAdapter(mContext, searchResultList, contentView, screenHeight, AllPatientActivity.this, groupList, true);
                        searchAdapter.setStateListener(new PatientGroupAdapter.StateChangeListener() {
                            @Override
                            public void onStateChanged(boolean ischange) {
                                dataChanged = ischange;
                            }
                        });
                        listView.setAdapter(searchAdapter);
                    } else {
                        // On no match, an adapter over a fresh empty list clears the screen; this
                        // adapter gets no state listener, so it never updates dataChanged.
                        searchAdapter = new PatientGroupAdapter(mContext, new ArrayList<PatientItem>(), contentView, screenHeight, AllPatientActivity.this, groupList, true);
                        listView.setAdapter(searchAdapter);
                        AppUtils.showToast("没有匹配到患者");
                    }
                }

                @Override
                public void handleResponse(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
                    super.handleResponse(statusCode, headers, rawJsonResponse, response);
                    waitDialog.dismiss();
                    if (response.getError_code() != 0) {
                        showNoDataView();
                    }
                }

                @Override
                public void handleError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                    super.handleError(statusCode, headers, throwable, rawJsonData, errorResponse);
                    waitDialog.dismiss();
                    showNoDataView();

                }
            });

        }
    }


    /**
     * 上拉加载更多 检索数据
     */
    private void loadMoreSearchResults() {
        if (TextUtils.isEmpty(NetworkUtils.getNetworkType(mContext))) {
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {

                    listView.onRefreshComplete();
                }
            }, 500);

            AppUtils.showToastResourceDefault(R.string.tip_no_internet);
        }else {

            HttpRequester.getJson(ApiUrls.buildUrlWithParams("/api/patient/get_all##1.0.0##",

                    new String[]{"uid", "doctor_id", "content", "current_page"},
                    new String[]{userId, doctorId, searchKeyword, searchPage + ""}), new ApiJsonResponseHandler() {
                @Override
                public void onResponseReady(BaseEntry baseEntry) {

                    // The pull-up indicator is closed before parsing, so it closes even if the
                    // page turns out empty.
                    listView.onRefreshComplete();
                    searchPage = searchPage + 1;

                    JSONObject obj = JSON.parseObject(baseEntry.getData());
                    List<PatientItem> pageList = JSON.parseArray(obj.getString("content"), PatientItem.class);
                    if (pageList != null && pageList.size() > 0) {
                        // Appends to searchResultList, the list built by searchPatients, and
                        // redraws searchAdapter.
                        searchResultList.addAll(pageList);
                        searchAdapter.notifyDataSetChanged();
                    } else {
                        AppUtils.showToast("没有更多数据");
                    }
                }

                @Override
                public void handleResponse(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
                    super.handleResponse(statusCode, headers, rawJsonResponse, response);
                    // handleResponse also closes the indicator, so a response with an error code
                    // does not leave it spinning.
                    listView.onRefreshComplete();
                }

                @Override
                public void handleError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                    super.handleError(statusCode, headers, throwable, rawJsonData, errorResponse);

                    listView.onRefreshComplete();

                }
            });
        }
    }


    /**
     * Public, unlike the other view helpers, and shows or hides the contentFrame layer.
     */
    public void showContentFrame() {
        contentFrame.setVisibility(View.VISIBLE);

    }


    public void hideContentFrame() {
        contentFrame.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the detail screen opened in onItemClick, and only with RESULT_OK, are
        // handled; anything else is ignored.
        switch (requestCode) {
            case 0x393:
                if (resultCode == RESULT_OK) {
                    // A missing "menber_flag" extra reads as 0.
                    int flag = data.getIntExtra("menber_flag", 0);
                    String patient_id = data.getStringExtra("patientId");
                    // The flag is written to whichever list is on screen, chosen by searchMode, so
                    // a change made during search does not reach patientList here.
                    if (searchMode) {
                        // Every row whose patient id matches is updated, and the adapter is
                        // redrawn once per match.
                        for (int i = 0; i < searchResultList.size(); i++) {
                            if (searchResultList.get(i).getPatient_id().equals(patient_id)) {
                                searchResultList.get(i).setAttention_flag(flag);
                                searchAdapter.notifyDataSetChanged();
                            }
                        }
                    } else {
                        for (int i = 0; i < patientList.size(); i++) {
                            if (patientList.get(i).getPatient_id().equals(patient_id)) {
                                patientList.get(i).setAttention_flag(flag);
                                patientAdapter.notifyDataSetChanged();
                            }
                        }

                    }


                }
                break;
        }
    }

    /**
     * 显示无数据布局
     */
    private void showNoDataView() {
        // Shows only the no-data layout; tapping it retries the load or search.
        listView.setVisibility(View.GONE);
        noServiceLayout.setVisibility(View.GONE);
        noDataLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 显示ListView
     */
    private void showListView() {
        // Shows only the list, hiding both the no-data and no-service layouts.
        listView.setVisibility(View.VISIBLE);
        noServiceLayout.setVisibility(View.GONE);
        noDataLayout.setVisibility(View.GONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {


        // Back does what the title-bar left button does: from a push it opens MainActivity on its
        // "sick" fragment, and both exits report dataChanged.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if ("push".equals(pushSource)) {
                Intent intent = new Intent(mContext, MainActivity.class);
                intent.putExtra("fragment", "sick");
                startActivity(intent);
            }

            // Unlike the title-bar button, this path also calls setResultData after opening
            // MainActivity from a push, so both exits set dataChanged as the result.
            setResultData();

            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


}
