/*
 * Lists the doctor's patient groups fetched from the server, and lets the user open a group, add
 * patients, create a group or reorder groups. onCreateView binds the views, builds the popup menu
 * once, and then requests all groups for the stored uid. A successful response replaces groupList
 * and the list adapter together; errors, a non-zero error_code or no network switch to the no-data
 * layout. The "add" button shows the popup and dims the window, and the popup's dismiss listener
 * undoes the dimming. Child screens are started for result and report through a boolean "data"
 * extra whether something changed; true triggers a reload behind a loading dialog.
 */
package com.landatro.doctormrb.fragment;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSON;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.View.CustomedDialog;
import com.landatro.doctormrb.View.TitleBarView;
import com.landatro.doctormrb.adapter.GroupAdapter;
import com.landatro.doctormrb.activity.group.AllPatientActivity;
import com.landatro.doctormrb.activity.group.GroupDetailActivity;
import com.landatro.doctormrb.activity.group.GroupSortActivity;
import com.landatro.doctormrb.activity.group.ReviseGroupActivity;
import com.landatro.doctormrb.base.BaseEntry;
import com.landatro.doctormrb.bean.GroupDetail;
import com.landatro.doctormrb.http.ApiJsonResponseHandler;
import com.landatro.doctormrb.http.ApiUrls;
import com.landatro.doctormrb.http.HttpRequester;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.AppUtils;
import com.landatro.doctormrb.utils.DensityUtils;
import com.landatro.doctormrb.utils.NetworkUtils;
import com.landatro.doctormrb.utils.PreferenceUtils;

import cz.msebera.android.httpclient.Header;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 患者分组列表
 * @ClassName: SickFragment
 */
public class SickFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Inflated once; it is also the anchor view passed to showAtLocation for the popup.
     */
    private View rootView;
    private TitleBarView titleBar;

    // 无数据布局
    private LinearLayout noDataLayout;

    // 添加患者、添加按钮布局
    private LinearLayout addPatientLayout, addLayout;

    /**
     * addIcon supplies the on-screen position used to place the popup.
     */
    private ImageView addPatientIcon, addIcon;

    // 弹框显示时的背景遮罩
    private FrameLayout dimmingLayout;

    // 创建分组布局
    private LinearLayout addGroupLayout;

    // 分组排序布局
    private LinearLayout groupOrderLayout;

    /**
     * Starts as an empty list so the copy loops in onClick have something to scan before any
     * response; a response can set it to null, which those loops check for.
     */
    private List<GroupDetail> groupList;

    // 列表控件
    private ListView listView;

    // 弹出框
    private PopupWindow popupWindow;

    /**
     * Read in onCreateView but not used anywhere.
     */
    private String serviceFlag; // 检测医疗服务是否打开的标志

    /**
     * A new wait dialog is created on each loadGroups call.
     */
    private CustomedDialog loadingDialog;

    GroupAdapter groupAdapter;

    private int screenWidth; // 屏幕的宽度

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters. initViews binds the list and no-data views and builds the popup
        // before loadGroups starts a request whose callbacks use them.
        rootView = View.inflate(context, R.layout.fragment_sick, null);
        serviceFlag =
                (String) PreferenceUtils.get(context, AppConstants.OPEN_STATUS_KEY, "0");
        screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        // Non-null and empty until the first successful response replaces it.
        groupList = new ArrayList<>();
        initViews();
        loadGroups();
        return rootView;
    }

    private void initViews() {
        noDataLayout = (LinearLayout) rootView.findViewById(R.id.line_no_data);
        // Tapping the no-data layout retries the full load.
        noDataLayout.setOnClickListener(this);
        dimmingLayout = (FrameLayout) rootView.findViewById(R.id.frame_content_bg);

        addPatientLayout = (LinearLayout) rootView.findViewById(R.id.line_add_patient);
        addLayout = (LinearLayout) rootView.findViewById(R.id.line_add);

        addPatientIcon = (ImageView) rootView.findViewById(R.id.iv_add_patient);
        addIcon = (ImageView) rootView.findViewById(R.id.iv_add);

        addPatientLayout.setOnClickListener(this);
        addLayout.setOnClickListener(this);

        listView = (ListView) rootView.findViewById(R.id.listview);
        listView.setOnItemClickListener(this);

        // The popup is built once here and reused for every tap on the add button.
        initPopupWindow();
    }

    private void loadGroups() {
        // An empty network type is treated as offline: it shows a toast and the no-data layout and
        // sends no request.
        if (TextUtils.isEmpty(NetworkUtils.getNetworkType(context))) {
            AppUtils.showToastResourceDefault(R.string.tip_no_internet);
            showNoData();
        } else {
            // The dialog is dismissed in handleResponse, onResponseReady and handleError, so every
            // path that reaches a callback closes it.
            loadingDialog = CustomedDialog.getWaitInstance(context, "");
            loadingDialog.show();
            String uid = (String) PreferenceUtils.get(context, AppConstants.UID_KEY, "");
            HttpRequester.getJson(ApiUrls.buildUrlWithParams("/api/group/get_all##1.0.0##", new String[]{"uid"},
                    new String[]{uid}), new ApiJsonResponseHandler() {
                @Override
                public void handleResponse(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
                    super.handleResponse(statusCode, headers, rawJsonResponse, response);
                    loadingDialog.dismiss();
                    // The server's error_code is checked here; any non-zero value shows the
                    // no-data layout.
                    final int error_code = response.getError_code();
                    if (error_code != 0) {
                        showNoData();
                    }
                }

                @Override
                public void onResponseReady(BaseEntry baseEntry) {
                    // showData runs before parsing, so a "[]" payload gives an adapter with zero
                    // rows on a visible list rather than the no-data layout.
                    showData();
                    loadingDialog.dismiss();
                    // Replaces groupList. onItemClick indexes it directly, so it must match the
                    // adapter's list. That holds because both are set here together, and no data
                    // leaves no adapter.
                    groupList = JSON.parseArray(baseEntry.getData(), GroupDetail.class);
                    if (groupList != null) {
                        groupAdapter = new GroupAdapter(context, groupList);
                        listView.setAdapter(groupAdapter);
                    } else {
                        // When parsing yields null, the adapter is cleared but the list stays
                        // visible.
                        listView.setAdapter(null);
                    }
                }

                @Override
                public void handleError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                    super.handleError(statusCode, headers, throwable, rawJsonData, errorResponse);
                    loadingDialog.dismiss();
                    // Transport or parse failures end on the no-data layout.
                    showNoData();
                }
            });
        }
    }

    /**
     * Same request as loadGroups but without the loading dialog. Used to refresh quietly
     * after a child screen reports no change.
     */
    private void refreshGroups() {
        // Applies the same offline rule as loadGroups, without a dialog to dismiss.
        if (TextUtils.isEmpty(NetworkUtils.getNetworkType(context))) {
            AppUtils.showToastResourceDefault(R.string.tip_no_internet);
            showNoData();
        } else {
            String uid = (String) PreferenceUtils.get(context, AppConstants.UID_KEY, "");
            HttpRequester.getJson(ApiUrls.buildUrlWithParams("/api/group/get_all##1.0.0##", new String[]{"uid"},
                    new String[]{uid}), new ApiJsonResponseHandler() {
                @Override
                public void handleResponse(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
                    super.handleResponse(statusCode, headers, rawJsonResponse, response);
                    final int error_code = response.getError_code();
                    if (error_code != 0) {
                        showNoData();
                    }
                }

                @Override
                public void onResponseReady(BaseEntry baseEntry) {
                    showData();
                    groupList = JSON.parseArray(baseEntry.getData(), GroupDetail.class);
                    if (groupList != null) {
                        groupAdapter = new GroupAdapter(context, groupList);
                        listView.setAdapter(groupAdapter);
                    } else {
                        listView.setAdapter(null);
                    }
                }

                @Override
                public void handleError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                    super.handleError(statusCode, headers, throwable, rawJsonData, errorResponse);
                    showNoData();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Views inside the popup also use this listener, so their ids appear in the same switch.
        switch (v.getId()) {
            case R.id.line_no_data:
                loadGroups();
                break;
            case R.id.line_add:
                int[] mLocation = new int[2];

                // Fills mLocation with the icon's x and y in screen coordinates.
                addIcon.getLocationOnScreen(mLocation);

                Rect mRect = new Rect();

                mRect.set(mLocation[0], mLocation[1], mLocation[0] + addIcon.getWidth(),
                        mLocation[1] + addIcon.getHeight());

                ViewGroup.LayoutParams params = addIcon.getLayoutParams();
                int width = params.width;

                // The popup's right edge sits 12dp in from the screen's right (TOP|RIGHT gravity),
                // and its top is at the icon's screen y; for example, an icon top at y=150 puts
                // the popup top at 150.
                int px = DensityUtils.dp2px(context, 12.0f);

                // 展示PopupWindow
                popupWindow.showAtLocation(rootView,
                        Gravity.TOP | Gravity.RIGHT,
                        px, mLocation[1]);
                // Both the overlay and the 0.5 window alpha are undone by the dismiss listener set
                // in initPopupWindow, including when the user touches outside the popup.
                dimmingLayout.setVisibility(View.VISIBLE);
                WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                lp.alpha = 0.5f;
                getActivity().getWindow().setAttributes(lp);
                break;
            case R.id.line_add_patient:
                Intent intent1 = new Intent(context, AllPatientActivity.class);
                // Built fresh on each tap; for example, three groups with one marked is_default ==
                // 1 sends two.
                List<GroupDetail> groups = new ArrayList<>();
                if (groupList != null && groupList.size() > 0) {

                    // 复制非默认分组，不改动当前列表
                    for (int i = 0; i < groupList.size(); i++) {
                        if (groupList.get(i).getIs_default() != 1) {
                            groups.add(groupList.get(i));
                        }
                    }
                }
                // ArrayList is Serializable; the extra can only be written if GroupDetail is
                // serializable too.
                intent1.putExtra("list", (Serializable) groups);
                startActivityForResult(intent1, AppConstants.REQUEST_ALL_PATIENTS);
                break;
            case R.id.add_new_group:
                // Dismissing first fires the dismiss listener, so the dimming is lifted before the
                // next screen opens.
                popupWindow.dismiss();
                Intent intent = new Intent(context, ReviseGroupActivity.class);
                // "where" set to "add" tells ReviseGroupActivity to create a group.
                intent.putExtra("where", "add");
                startActivityForResult(intent, AppConstants.REQUEST_ADD_GROUP);
                break;
            case R.id.group_order:
                popupWindow.dismiss();

                // Uses the same non-default filter as the add-patient case, so default groups are
                // never offered for sorting.
                List<GroupDetail> groups1 = new ArrayList<>();
                if (groupList != null && groupList.size() > 0) {
                    for (int i = 0; i < groupList.size(); i++) {
                        if (groupList.get(i).getIs_default() != 1) {
                            groups1.add(groupList.get(i));
                        }
                    }
                }
                Intent intent2 = new Intent(context, GroupSortActivity.class);
                intent2.putExtra("list", (Serializable) groups1);
                startActivityForResult(intent2, AppConstants.REQUEST_SORT_GROUPS);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Position i indexes groupList directly, which matches the adapter because both come from
        // the same response.
        Intent intent = new Intent(context, GroupDetailActivity.class);
        intent.putExtra("groupId", groupList.get(i).getGroupid());
        intent.putExtra("decrise", groupList.get(i).getDescribe_txt());
        intent.putExtra("groupColor", groupList.get(i).getUi_color());
        intent.putExtra("groupId", groupList.get(i).getGroupid());
        intent.putExtra("groupName", groupList.get(i).getGroup_name());
        intent.putExtra("is_default", groupList.get(i).getIs_default());
        // patient_count is a string parsed as an int; for example, "3" adds "isHasPatient" true,
        // while "0" or null leaves the extra out, and a non-numeric value makes Integer.parseInt
        // throw.
        if (groupList.get(i) != null && groupList.get(i).getPatient_count() != null && Integer.parseInt(
                groupList.get(i).getPatient_count()) > 0) {
            intent.putExtra("isHasPatient", true);
        }
        startActivityForResult(intent, AppConstants.REQUEST_GROUP_DETAIL);
    }

    @Override
    public void onResume() {
        // Only calls super; the list is refreshed through onActivityResult, not on resume.
        super.onResume();
    }

    private void initPopupWindow() {
        View popupView = LayoutInflater.from(context).inflate(R.layout.popupwindow_create_group, null);
        addGroupLayout = (LinearLayout) popupView.findViewById(R.id.add_new_group);
        groupOrderLayout = (LinearLayout) popupView.findViewById(R.id.group_order);
        addGroupLayout.setOnClickListener(this);
        groupOrderLayout.setOnClickListener(this);

        // A focusable popup takes touches itself; together with outside-touchable and a background
        // drawable, a touch outside dismisses it.
        popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Restores what the add-button case set: it hides the overlay and returns the
                // window alpha to 1.
                dimmingLayout.setVisibility(View.GONE);
                WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                lp.alpha = 1f;
                getActivity().getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * Only one of the list and the no-data layout is visible at a time; showData is the reverse.
     */
    private void showNoData() {
        listView.setVisibility(View.GONE);
        noDataLayout.setVisibility(View.VISIBLE);
    }

    private void showData() {
        listView.setVisibility(View.VISIBLE);
        noDataLayout.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case AppConstants.REQUEST_ALL_PATIENTS:
                // Cancelled returns do nothing; on RESULT_OK the intent is read without a null
                // check, so the child screen must send one.
                if (resultCode == getActivity().RESULT_OK) {
                    // A missing "data" extra reads as false and so takes the quiet refreshGroups
                    // path.
                    boolean ischeng = data.getBooleanExtra("data", false);
                    if (ischeng) {
                        loadGroups();
                    } else {
                        refreshGroups();
                    }
                }
                break;
            // A new group or a group detail reloads only when a change is reported;
            // otherwise the list is left as it is.
            case AppConstants.REQUEST_ADD_GROUP:
                if (resultCode == getActivity().RESULT_OK) {
                    boolean ischeng = data.getBooleanExtra("data", false);
                    if (ischeng) {
                        loadGroups();
                    }
                }
                break;
            // Sorting follows the same rule as adding patients: a reported change reloads with the
            // dialog, and no change refreshes quietly.
            case AppConstants.REQUEST_SORT_GROUPS:
                if (resultCode == getActivity().RESULT_OK) {
                    boolean ischeng = data.getBooleanExtra("data", false);
                    if (ischeng) {
                        loadGroups();
                    } else {
                        refreshGroups();
                    }
                }
                break;
            case AppConstants.REQUEST_GROUP_DETAIL:
                if (resultCode == getActivity().RESULT_OK) {
                    boolean ischeng = data.getBooleanExtra("data", false);
                    if (ischeng) {
                        loadGroups();
                    }
                }
                break;
        }
    }

}
