/*
 * Shows the members of one patient group, loaded from the server a page at a time into a ListView,
 * and offers actions on the group from a title-bar popup. From there the user can add patients,
 * edit the name and description, enter a selection mode to remove members, or delete the group
 * after retyping its name. Group details arrive as intent extras, and onCreate builds the views,
 * starts the first page request, then builds three popups whose views the response handlers also
 * update. Paging is driven by pageIndex and totalCount, which the first-page load, the load-more
 * path and the scroll listener share. Any change made here or in screens started for a result sets
 * hasChange, which every exit path hands back to the caller under the key "data".
 */
package com.landatro.doctormrb.activity.group;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.View.CustomedDialog;
import com.landatro.doctormrb.adapter.GroupMemberAdapter;
import com.landatro.doctormrb.activity.OpenSickServiceActivity;
import com.landatro.doctormrb.base.BaseActivity;
import com.landatro.doctormrb.base.BaseEntry;
import com.landatro.doctormrb.bean.GroupMenberDetail;
import com.landatro.doctormrb.http.ApiJsonResponseHandler;
import com.landatro.doctormrb.http.HttpRequester;
import com.landatro.doctormrb.http.ApiUrls;
import com.landatro.doctormrb.utils.PreferenceUtils;
import com.landatro.doctormrb.utils.AppUtils;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.NetworkUtils;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for title-bar views and popup buttons, dispatching on view id in
 * onClick. It is also the list's item-click listener and the adapter's check listener, which keeps
 * selectedMembers in step with each row's checked flag.
 */
public class GroupDetailActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, GroupMemberAdapter.OnMemberCheckListener {

    /**
     * Rows shown by the adapter. The first-page load replaces this list with a freshly parsed one
     * and builds a new adapter on it, while load-more appends to it and then notifies the adapter.
     */
    private List<GroupMenberDetail> members;

    /**
     * Display size read once in onCreate; screenWidth sizes the description popup and enters the
     * horizontal offset of the more popup.
     */
    int screenWidth;
    int screenHeight;
    PopupWindow describePopup;
    PopupWindow morePopup;

    private TextView describeView;
    private ImageView describeIcon;
    private ImageView moreIcon;
    private LinearLayout moreLayout;
    private LinearLayout addMoreLayout;
    private LinearLayout reviseLayout;
    private LinearLayout dissolveLayout;
    private LinearLayout removeMemberLayout;
    private TextView removeMemberLineView;
    private LinearLayout titleBarLayout;
    private FrameLayout contentBgLayout;
    private RelativeLayout contentLayout;
    private LinearLayout groupNameLayout;

    //解散分组相关组件
    PopupWindow dissolvePopup;
    /**
     * Field in the dissolve popup where the user must retype the group name exactly before
     * dissolveGroup sends the delete request.
     */
    EditText groupNameInput;
    Button okButton;
    Button cancelButton;

    //点击编辑按钮，进入编辑模式
    private boolean editMode;

    //移除患者
    private TextView removeMemberButton;

    //点击编辑状态下的取消，退出编辑模式
    private LinearLayout cancelDeleteLayout;
    /**
     * Add button in the main layout; it and the add entry in the more popup run the same
     * cloud-service check.
     */
    private Button addMemberButton;

    //无网络时展示到无数据页面
    private LinearLayout noDataLayout;
    //列表是否发生变化，返回时传给上一页面
    private boolean hasChange;

    //组详情
    private String groupName;
    /**
     * Read from the "groupId" extra; sent as groupid with every request and passed to the add,
     * edit and member-detail screens.
     */
    private String groupId;
    private String groupColor;
    private String describe;
    /**
     * Value 1 marks a default group, for which the more icon stays hidden both at start and after
     * leaving selection mode, so its popup actions cannot be reached from the title bar.
     */
    private int isDefaultGroup;
    private TextView groupNameView;
    private LinearLayout backGroupLayout;
    /**
     * Members checked in selection mode; filled only through onMemberChecked and emptied when
     * selection mode ends or a removal succeeds.
     */
    private List<GroupMenberDetail> selectedMembers;
    private LinearLayout nullDataLayout;
    private ListView memberListView;
    /**
     * Separately inflated copy of the layout, used only as the parent view handed to
     * showAtLocation for the more and dissolve popups.
     */
    private View rootView;
    /**
     * Loading row at the bottom of the list while a further page is requested; ScrollListener
     * attaches it and every load-more outcome detaches it.
     */
    private View footerView;
    /**
     * Next server page to request, starting at 1. Each successful reply adds one, and every full
     * reload resets it to 1 first.
     */
    private int pageIndex = 1;
    private CustomedDialog waitDialog;
    private GroupMemberAdapter memberAdapter;
    /**
     * firstVisibleItem plus visibleItemCount from the last onScroll, compared with totalCount to
     * detect that the end of the list is on screen.
     */
    private int lastVisibleIndex;
    /**
     * Number of rows held in members, set after each successful load that returns rows; it is zero
     * until the first page arrives.
     */
    private int totalCount;
    /**
     * Holds the alert currently shown so its button listeners can dismiss it; each new alert
     * overwrites it.
     */
    private CustomedDialog confirmDialog;
    private boolean hasPatient;
    /**
     * Cloud service status from preferences, "1" meaning open; any other value, including the
     * default "0", routes add requests to the prompt for OpenSickServiceActivity.
     */
    private String cloudOpened;
    private boolean initialized;

    /**
     * Reads the launch extras before building views because initViews needs isDefaultGroup and
     * groupName. initViews and initListView must run before loadGroupDetails, since with no
     * network it calls showNoData at once, which uses memberListView and noDataLayout. The popups
     * are built afterwards, and the first-page handlers touch removeMemberLayout from the more
     * popup, so they rely on the reply arriving after onCreate returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = View.inflate(this, R.layout.activity_group_detail, null);
        setContentView(R.layout.activity_group_detail);

        // Defaults to "0" when nothing is stored, so the add actions start out showing the prompt
        // to open the service.
        cloudOpened = (String) PreferenceUtils.get(mContext, AppConstants.OPEN_STATUS_KEY, "0");

        members = new ArrayList<>();
        selectedMembers = new ArrayList<GroupMenberDetail>();

        describe = getIntent().getStringExtra("decrise");
        groupColor = getIntent().getStringExtra("groupColor");
        hasPatient = getIntent().getBooleanExtra("isHasPatient", false);
        groupId = getIntent().getStringExtra("groupId");
        groupName = getIntent().getStringExtra("groupName");
        isDefaultGroup = getIntent().getIntExtra("is_default", 0);
        initialized = true;
        screenWidth =  getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        initViews();
        initListView();
        loadGroupDetails();
        initDescribePopup();
        initMorePopup();
        initDissolvePopup();
    }

    private void initListView() {
        memberListView = (ListView) findViewById(R.id.pull_to_refresh_listview);
        // The footer starts out detached; ScrollListener attaches it only while a further page is
        // being requested.
        footerView = View.inflate(this, R.layout.footer, null);

        // 先添加脚部视图
        memberListView.addFooterView(footerView);
        // 移除脚部视图
        memberListView.removeFooterView(footerView);

        // 滑动到底部时加载更多
        memberListView.setOnScrollListener(new ScrollListener());

        //点击事件
        memberListView.setOnItemClickListener(this);
        // Long-pressing any row enters selection mode once: each member's canShow flag is set for
        // the adapter, the title bar switches to the remove and cancel controls, and long-clicks
        // stay off until selection mode ends. Returning true only on entering consumes that press
        // so it is not also handled as a tap; in selection mode false is returned.
        memberListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean isLongClick = false;
                if (!editMode) {
                    isLongClick = true;
                    editMode = true;
                    for (GroupMenberDetail bean : members) {
                        bean.setCanShow(true);
                    }
                    memberAdapter.notifyDataSetChanged();

                    showEditMode();
                    memberListView.setLongClickable(false);
                }
                return isLongClick;
            }
        });
    }

    /**
     * Title bar in selection mode: remove and cancel shown, back hidden; the more icon becomes
     * INVISIBLE rather than GONE, so it keeps its space.
     */
    private void showEditMode() {
        removeMemberButton.setVisibility(View.VISIBLE);
        moreLayout.setVisibility(View.INVISIBLE);
        backGroupLayout.setVisibility(View.GONE);
        cancelDeleteLayout.setVisibility(View.VISIBLE);
    }

    /**
     * In selection mode back only leaves that mode, with the same steps as the cancel control in
     * onClick; otherwise it sets the result and closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (editMode) {
            selectedMembers.clear();
            for (GroupMenberDetail bean : members) {
                bean.setIsChecked(false);
                bean.setCanShow(false);
            }
            memberAdapter.notifyDataSetChanged();
            editMode = false;
            memberListView.setLongClickable(true);
            exitEditMode();
        }else{
            finishWithResult();
            finish();
        }
    }

    /**
     * Undoes showEditMode, except the more icon comes back only for groups that are not the
     * default, matching initViews.
     */
    private void exitEditMode() {
        removeMemberButton.setVisibility(View.GONE);
        if (isDefaultGroup != 1) {
            //非默认分组才显示更多图标
            moreLayout.setVisibility(View.VISIBLE);
        }
        cancelDeleteLayout.setVisibility(View.GONE);
        backGroupLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Requests page pageIndex and, on success, replaces the whole list and adapter; callers
     * wanting a fresh list set pageIndex to 1 first. An empty network type is taken as offline, so
     * the no-data view is shown and no request is made. Any failure, or a reply whose error_code
     * is not 0, shows the no-data view, and tapping that view retries from page 1.
     */
    private void loadGroupDetails() {
        if(TextUtils.isEmpty(NetworkUtils.getNetworkType(mContext))){
            AppUtils.showToastResourceDefault(R.string.tip_no_internet);
            showNoData();
        }else {
            waitDialog = CustomedDialog.getWaitInstance(mContext, "");
            waitDialog.show();
            // Reads the id again from the launching intent, the same value onCreate stored in the
            // field.
            String groupId = getIntent().getStringExtra("groupId");
            HttpRequester.getJson(ApiUrls.buildUrlWithParams("/api/group/get_group_details##1.0.0##", new String[]{"groupid", "current_page"}, new String[]{groupId, "" + pageIndex}), new ApiJsonResponseHandler() {

                @Override
                public void handleResponse(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
                    super.handleResponse(statusCode, headers, rawJsonResponse, response);
                    // The wait dialog is dismissed in each handler so it closes whichever of them
                    // the reply reaches.
                    waitDialog.dismiss();
                    if (response.getError_code() != 0) {
                        showNoData();
                    }
                }

                @Override
                public void onResponseReady(BaseEntry baseEntry) {
                    hideNoData();
                    waitDialog.dismiss();
                    // Advances past the page just received, so after a first page of 20 rows
                    // totalCount is 20 and the next load-more asks for page 2.
                    pageIndex++;
                    JSONObject obj = JSON.parseObject(baseEntry.getData());
                    // The reply's data holds a JSON object whose "content" string is the array of
                    // members for this page.
                    members = JSON.parseArray(obj.getString("content"), GroupMenberDetail.class);
                    if (members != null && members.size() > 0) {
                        // A reload during selection mode keeps the new rows showing their
                        // selection state.
                        if (editMode) {
                            for (GroupMenberDetail bean : members) {
                                bean.setCanShow(true);
                            }
                        }
                        totalCount = members.size();
                        // The remove entry in the more popup appears only while the group has
                        // members.
                        removeMemberLayout.setVisibility(View.VISIBLE);
                        removeMemberLineView.setVisibility(View.VISIBLE);
                        nullDataLayout.setVisibility(View.GONE);
                        memberListView.setVisibility(View.VISIBLE);
                        memberAdapter = new GroupMemberAdapter(mContext, members);
                        memberAdapter.setOnMemberCheckListener(GroupDetailActivity.this);
                        memberListView.setAdapter(memberAdapter);
                    } else {
                        //成员个数为0时，没有移除患者按钮
                        removeMemberLineView.setVisibility(View.GONE);
                        removeMemberLayout.setVisibility(View.GONE);
                        nullDataLayout.setVisibility(View.VISIBLE);
                        memberListView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void handleError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                    super.handleError(statusCode, headers, throwable, rawJsonData, errorResponse);
                    waitDialog.dismiss();
                    showNoData();
                }
            });
        }
    }

    /**
     * Binds the title-bar and list-area views and routes their clicks to onClick; it reads
     * isDefaultGroup and groupName, so the extras must be read before it runs.
     */
    private void initViews() {
        noDataLayout = (LinearLayout) findViewById(R.id.line_no_data);
        noDataLayout.setOnClickListener(this);
        cancelDeleteLayout = (LinearLayout) findViewById(R.id.line_cancel_delete);
        cancelDeleteLayout.setOnClickListener(this);
        removeMemberButton = (TextView) findViewById(R.id.tv_remove_menber);
        removeMemberButton.setOnClickListener(this);
        nullDataLayout = (LinearLayout) findViewById(R.id.line_null_data);
        moreLayout = (LinearLayout) findViewById(R.id.line_more);
        if (isDefaultGroup == 1) {
            //默认分组不显示更多图标
            moreLayout.setVisibility(View.INVISIBLE);
        }
        contentBgLayout = (FrameLayout) findViewById(R.id.frame_content_bg);
        contentLayout = (RelativeLayout) findViewById(R.id.rel_content);
        groupNameLayout = (LinearLayout) findViewById(R.id.line_group_name);
        titleBarLayout = (LinearLayout)findViewById(R.id.rel_titlebar);
        backGroupLayout = (LinearLayout) findViewById(R.id.line_back_group);
        describeIcon = (ImageView) findViewById(R.id.iv_describe);
        moreIcon = (ImageView) findViewById(R.id.iv_more);
        addMemberButton = (Button) findViewById(R.id.btn_add_menber);
        addMemberButton.setOnClickListener(this);

        backGroupLayout.setOnClickListener(this);
        describeIcon.setOnClickListener(this);
        groupNameLayout.setOnClickListener(this);
        moreLayout.setOnClickListener(this);
        groupNameView = (TextView) findViewById(R.id.tv_group_name);
        groupNameView.setText(groupName);
    }

    /**
     * Single dispatcher for clicks on the main layout and on buttons inside the popups, chosen by
     * view id; the popup ids reach it because initMorePopup and initDissolvePopup register this
     * activity on those views.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the no-data view retries from the first page.
            case R.id.line_no_data:
                pageIndex = 1;
                loadGroupDetails();
                break;
            case R.id.line_back_group:
                finishWithResult();
                finish();
                break;
            // Leaving selection mode clears the selection and every row's check and canShow flags,
            // then restores long-press and the normal title bar.
            case R.id.line_cancel_delete:
                //1.移除成员选中列表，membersAdapter.members(遍历设置成员isChecked = false，isCanShow = false)
                selectedMembers.clear();
                for (GroupMenberDetail bean : members) {
                    bean.setIsChecked(false);
                    bean.setCanShow(false);
                }
                memberAdapter.notifyDataSetChanged();
                editMode = false;           //改变编辑模式
                memberListView.setLongClickable(true);
                exitEditMode();
                break;
            // Tapping the group name toggles the description popup below the title bar, with the
            // dim layer shown while it is open; the popup's dismiss listener restores icon and
            // background however it closes.
            case R.id.line_group_name:
                if (describePopup.isShowing()) {
                    describePopup.dismiss();
                    describeIcon.setImageResource(R.drawable.describe);
                    contentBgLayout.setVisibility(View.GONE);
                    contentLayout.setBackgroundColor(getResources().getColor(R.color.white_bg));
                } else {
                    describeIcon.setImageResource(R.drawable.describe_select);
                    describePopup.showAsDropDown(titleBarLayout);
                    contentBgLayout.setVisibility(View.VISIBLE);
                }
                break;
            // Opens the more popup at the icon's height, placed from the top right of the window.
            // Its x offset is the icon's left edge plus 135 minus the screen width: on a
            // 1080-pixel-wide screen with the icon at x 1000 it is 1000 + 135 - 1080 = 55.
            case R.id.line_more:
                int []mLocation = new int[2];
                moreIcon.getLocationOnScreen(mLocation);
                Rect mRect = new Rect();
                mRect.set(mLocation[0], mLocation[1], mLocation[0] + moreIcon.getWidth(), mLocation[1] + moreIcon.getHeight());
                morePopup.showAtLocation(rootView, Gravity.TOP | Gravity.RIGHT, mLocation[0] + 135 - screenWidth, mLocation[1]);
                contentBgLayout.setVisibility(View.VISIBLE);
                titleBarLayout.setBackgroundColor(getResources().getColor(R.color.pop_bg));
                break;
            case R.id.btn_add_menber:
                // Adding patients needs the cloud service open. Otherwise the user is offered
                // OpenSickServiceActivity. Its result triggers a reload in onActivityResult.
                if ("1".equals(cloudOpened)) {
                    Intent intentAdd2 = new Intent(mContext, AddPatientActivity.class);
                    intentAdd2.putExtra("groupId", groupId);
                    startActivityForResult(intentAdd2, AppConstants.REQUEST_ADD_PATIENTS);
                } else {
                    //是否开通云服务
                    confirmDialog = CustomedDialog.getInstance(mContext, CustomedDialog.MODE_ALERT, "操作提示", "您还未开通云病历服务，请开通后继续", "立即开通", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(mContext, OpenSickServiceActivity.class);
                            intent.putExtra("sickService", "groupDetail");
                            startActivity(intent);
                            confirmDialog.dismiss();
                        }
                    }, "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            confirmDialog.dismiss();
                        }
                    });
                }
                break;
            // Removal needs at least one checked member, and the request is sent through
            // removeSelectedMembers only after the user confirms.
            case R.id.tv_remove_menber:
                //判断是否选中了要移除的成员
                if (selectedMembers != null && selectedMembers.size() != 0) {
                    confirmDialog = CustomedDialog.getInstance(mContext, CustomedDialog.MODE_ALERT, null, "确定要移出选中的患者吗?", "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeSelectedMembers();
                            confirmDialog.dismiss();
                        }
                    }, "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            confirmDialog.dismiss();
                        }
                    });
                } else {
                    AppUtils.showToast("请选择要移出的患者");
                }
                break;
            // Cancel in the dissolve popup closes it and hides the keyboard opened for the name
            // field.
            case R.id.cancel:
                dissolvePopup.dismiss();
                InputMethodManager inputManager2 = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager2.hideSoftInputFromWindow(groupNameInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
                break;
            // OK in the dissolve popup: empty input only shows a toast; otherwise the keyboard is
            // hidden and dissolveGroup checks the name and sends the request.
            case R.id.ok:
                if (TextUtils.isEmpty(groupNameInput.getText().toString())) {
                    AppUtils.showToast("请输入分组名");
                } else {
                    InputMethodManager inputManager = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(groupNameInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
                    dissolveGroup();
                }
                break;
            //更多对话框内部按钮的点事事件
            case R.id.add_more:
                // The more popup's add entry closes the popup and then runs the same cloud-service
                // check as the add button.
                morePopup.dismiss();
                if ("1".equals(cloudOpened)) {
                    Intent intentAdd = new Intent(mContext, AddPatientActivity.class);
                    intentAdd.putExtra("groupId", groupId);
                    startActivityForResult(intentAdd, AppConstants.REQUEST_ADD_PATIENTS);
                } else {
                    //是否开通云服务
                    confirmDialog = CustomedDialog.getInstance(mContext, CustomedDialog.MODE_ALERT, "操作提示", "您还未开通云病历服务，请开通后继续", "立即开通", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(mContext, OpenSickServiceActivity.class);
                            intent.putExtra("sickService", "groupDetail");
                            startActivity(intent);
                            confirmDialog.dismiss();
                        }
                    }, "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            confirmDialog.dismiss();
                        }
                    });
                }
                break;
            // Entering selection mode from the more popup runs the same steps as a long-press; if
            // already in that mode the popup only closes.
            case R.id.remove_menber:
                //移除患者
                if (editMode) {
                    morePopup.dismiss();
                } else {
                    morePopup.dismiss();
                    editMode = true;
                    for (GroupMenberDetail bean : members) {
                        bean.setCanShow(true);
                    }
                    memberAdapter.notifyDataSetChanged();
                    showEditMode();
                    memberListView.setLongClickable(false);
                }
                break;
            // Opens the edit screen with the current name, description and color; request code 112
            // is the case onActivityResult handles to take the edited values back.
            case R.id.revise:
                morePopup.dismiss();
                Intent intent1 = new Intent(mContext, ReviseGroupActivity.class);
                intent1.putExtra("groupColor", groupColor);
                intent1.putExtra("where", "edit");
                intent1.putExtra("groupId", groupId);
                intent1.putExtra("groupName", groupName);
                intent1.putExtra("describe", describe);
                startActivityForResult(intent1, 112);
                break;
            // The dissolve popup is shown centred, and the content and title bar stay dimmed until
            // its dismiss listener restores them.
            case R.id.dissolve:
                if (morePopup.isShowing()) {
                    morePopup.dismiss();
                }
                dissolvePopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
                contentBgLayout.setVisibility(View.VISIBLE);
                titleBarLayout.setBackgroundColor(getResources().getColor(R.color.pop_bg));
                break;
            default:
                break;
        }
    }

    //小组描述的pop
    private void initDescribePopup(){
        // Builds the description popup once, full screen width, showing the description or a
        // placeholder text when it is null or empty; onActivityResult later updates describeView
        // directly after an edit. A background drawable together with setOutsideTouchable lets a
        // touch outside close it, and the dismiss listener then resets the background color, dim
        // layer and icon.
        View popupWindow = LayoutInflater.from(this).inflate(R.layout.popupwindow_group_detail,null);
        describeView = (TextView) popupWindow.findViewById(R.id.tv_describe_detail);
        if(describe == null || "".equals(describe)){
            describeView.setText("暂无分组描述");
        }else{
            describeView.setText(describe);
        }
        describePopup = new PopupWindow(popupWindow, screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT,true);
        describePopup.setOutsideTouchable(true);
        describePopup.setBackgroundDrawable(new BitmapDrawable());
        describePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
				contentLayout.setBackgroundColor(getResources().getColor(R.color.group_detail_bg));
                contentBgLayout.setVisibility(View.GONE);
				describeIcon.setImageResource(R.drawable.describe);
            }
        });
    }

    //更多的popup
    private void initMorePopup(){
        // Builds the more popup with its four entries wired to onClick. When this runs in
        // onCreate, members is the empty list from onCreate unless a reply has already replaced
        // it, so the remove entry normally starts hidden until the first-page handler shows it.
        // Closing the popup by any route hides the dim layer and restores the title-bar color.
        View popupWindow = LayoutInflater.from(this).inflate(R.layout.popupwindow_group_more,null);
        addMoreLayout = (LinearLayout) popupWindow.findViewById(R.id.add_more);
        reviseLayout = (LinearLayout) popupWindow.findViewById(R.id.revise);
        dissolveLayout = (LinearLayout) popupWindow.findViewById(R.id.dissolve);
        removeMemberLayout = (LinearLayout) popupWindow.findViewById(R.id.remove_menber);
        removeMemberLineView = (TextView) popupWindow.findViewById(R.id.tv_remove_menber_line);
        if (members == null || members.size() == 0) {
            //成员个数为0时，不显示移除患者模块
            removeMemberLayout.setVisibility(View.GONE);
            removeMemberLineView.setVisibility(View.GONE);
        } else {
            removeMemberLayout.setVisibility(View.VISIBLE);
            removeMemberLineView.setVisibility(View.VISIBLE);
        }
        removeMemberLayout.setOnClickListener(this);
        addMoreLayout.setOnClickListener(this);
        reviseLayout.setOnClickListener(this);
        dissolveLayout.setOnClickListener(this);
        morePopup = new PopupWindow(popupWindow, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        morePopup.setOutsideTouchable(true);
        morePopup.setBackgroundDrawable(new BitmapDrawable());
        morePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                contentBgLayout.setVisibility(View.GONE);
                titleBarLayout.setBackgroundColor(getResources().getColor(R.color.gray_bg_color));
            }
        });
    }

    //解散分组的对话框
    public void initDissolvePopup() {
        // Builds the dissolve popup, whose OK and Cancel buttons are handled in onClick under
        // R.id.ok and R.id.cancel. It is created focusable so the name field can take keyboard
        // input; of the two setSoftInputMode calls the later one is in effect.
        View popupWindow = LayoutInflater.from(this).inflate(R.layout.dialog_dissolve_group_layout,null);

        groupNameInput = (EditText) popupWindow.findViewById(R.id.et_name);
        groupNameInput.setEnabled(true);
        groupNameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        groupNameInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        okButton = (Button) popupWindow.findViewById(R.id.ok);
        cancelButton = (Button) popupWindow.findViewById(R.id.cancel);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        dissolvePopup = new PopupWindow(popupWindow,  LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        dissolvePopup.setOutsideTouchable(true);
        dissolvePopup.setBackgroundDrawable(new BitmapDrawable());
        dissolvePopup.setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
        dissolvePopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dissolvePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                contentBgLayout.setVisibility(View.GONE);
                titleBarLayout.setBackgroundColor(getResources().getColor(R.color.group_detail_bg));
            }
        });
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In edit mode a tap toggles the row's check mark. Otherwise it opens the member's details
        // under REQUEST_MEMBER_DETAIL.
        if (editMode) {
            // position indexes members directly, as the list has no header rows.
            GroupMenberDetail bean = members.get(position);
            boolean isChecked = bean.isChecked();
            if (isChecked) {
                members.get(position).setIsChecked(false);
            } else {
                members.get(position).setIsChecked(true);
            }
            memberAdapter.notifyDataSetChanged();
        } else {
            // The detail screen gets the member's pid, name, age as text, sex and this group's id;
            // a true "data" extra in its result triggers a reload.
            Intent intent = new Intent(mContext, MenberDetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("pid", members.get(position).getPid());
            bundle.putString("name", members.get(position).getName());
            bundle.putString("age", "" + members.get(position).getAge());
            bundle.putInt("sex", members.get(position).getSex());
            bundle.putString("from", "groupDetail");
            bundle.putInt("attention_flag", 1);
            bundle.putString("groupId", groupId);
            intent.putExtras(bundle);
            startActivityForResult(intent, AppConstants.REQUEST_MEMBER_DETAIL);
        }
    }

    /**
     * Refreshes cloudOpened on each return, so opening the service in OpenSickServiceActivity
     * takes effect for the next add tap.
     */
    @Override
    protected void onResume() {
        super.onResume();
        cloudOpened = (String) PreferenceUtils.get(mContext, AppConstants.OPEN_STATUS_KEY, "0");
    }

    /**
     * Sends the delete request only when the typed name equals groupName exactly, case and spaces
     * included; for a group named "Cardio", typing "cardio" shows the wrong-name toast. On success
     * the popup closes, hasChange is set and the screen finishes with that result; on error the
     * popup stays open.
     */
    public void dissolveGroup() {

        String dissovleGroupName = groupNameInput.getText().toString();

        if (TextUtils.isEmpty(dissovleGroupName)) {
            AppUtils.showToast("请输入解除分组名");
        } else if (!dissovleGroupName.equals(groupName)) {
            AppUtils.showToast("请填写正确的小组名称");
        } else {
            RequestParams params = new RequestParams();
            params.put("groupid", groupId);
            // The group id goes as the groupid request parameter, and the URL carries no query
            // parameters.
            HttpRequester.postJson(ApiUrls.buildUrlWithParams("/api/group/remove##1.0.0##",new String[]{},new String[]{}), params, new ApiJsonResponseHandler() {
                @Override
                public void onResponseReady(BaseEntry baseEntry) {
                    super.onResponseReady(baseEntry);
                    dissolvePopup.dismiss();
                    hasChange = true;
                    AppUtils.showToast("解除分组成功");
                    finishWithResult();
                    finish();
                }

                @Override
                public void handleError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                    super.handleError(statusCode, headers, throwable, rawJsonData, errorResponse);
                }
            });
        }
    }

    /**
     * Handles the three screens started for a result, and each case reads the returned intent only
     * when the result is RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 112:
                if (resultCode == Activity.RESULT_OK) {
                    // The edited name, description and color replace the local copies, so the
                    // title, the description popup and a later edit all show the new values.
                    String group_name = data.getStringExtra("group_name");
                    String group_describe = data.getStringExtra("group_describe");
                    // A change stays reported even when a later edit changes nothing.
                    hasChange |= data.getBooleanExtra("hasChange", false);
                    describe = group_describe;
                    groupColor = data.getStringExtra("group_color");
                    groupNameView.setText(group_name);
                    if (group_describe == null || "".equals(group_describe)) {
                        describeView.setText("暂无分组描述");
                    } else {
                        describeView.setText(group_describe);
                    }
                    groupName = group_name;
                }
                break;

            // After adding patients, a true "data" extra marks the group changed and reloads from
            // page 1, showing the list again in case the no-data view was up.
            case AppConstants.REQUEST_ADD_PATIENTS:
                //从添加患者界面返回刷新数据
                if (resultCode == Activity.RESULT_OK) {
                    //内部操作的是否更改列表
                    if (data.getBooleanExtra("data", false)) {
                        hasChange = true;
                        pageIndex = 1;
                        memberListView.setVisibility(View.VISIBLE);
                        noDataLayout.setVisibility(View.GONE);
                        loadGroupDetails();
                    }
                }
                break;
            // Same reload as after adding, for a change made on the member's detail screen.
            case AppConstants.REQUEST_MEMBER_DETAIL:
                //从患者详情界面返回后刷新
                if (resultCode == Activity.RESULT_OK) {
                    //内部操作的是否更改列表
                    if (data.getBooleanExtra("data", false)) {
                        hasChange = true;
                        pageIndex = 1;
                        loadGroupDetails();
                    }
                }
                break;
            default:
                break;
        }
    }

    //返回数据到前一页面
    private void finishWithResult() {
        // Sets the result only, and each caller then calls finish. The key "data" carries
        // hasChange, and the result code is RESULT_OK even when nothing changed.
        Intent intent = new Intent();
        intent.putExtra("data", hasChange);
        setResult(Activity.RESULT_OK, intent);
    }

    //加载下一页数据
    private void loadMoreMembers() {
        // Fetches the next page and appends it to members. With no network the footer is removed
        // at once and pageIndex stays, so scrolling back to the end tries the same page again.
        // Every reply path removes the footer, and removing a footer that is already detached does
        // nothing.
        if(TextUtils.isEmpty(NetworkUtils.getNetworkType(mContext))){
            AppUtils.showToastResourceDefault(R.string.tip_no_internet);
            memberListView.removeFooterView(footerView);
        }else {
            String groupId = getIntent().getStringExtra("groupId");
            HttpRequester.getJson(ApiUrls.buildUrlWithParams("/api/group/get_group_details##1.0.0##",new String[] { "groupid", "current_page"}, new String[] { groupId, "" + pageIndex}), new ApiJsonResponseHandler() {

                @Override
                public void handleResponse(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
                    super.handleResponse(statusCode, headers, rawJsonResponse, response);
                    memberListView.removeFooterView(footerView);
                }

                @Override
                public void onResponseReady(BaseEntry baseEntry) {
                    memberListView.removeFooterView(footerView);
                    // Advances on every successful reply, empty or not; a failure leaves it as is,
                    // so the same page is asked for on the next scroll to the end.
                    pageIndex++;
                    JSONObject obj = JSON.parseObject(baseEntry.getData());
                    List<GroupMenberDetail> myMembers = JSON.parseArray(obj.getString("content"), GroupMenberDetail.class);
                    if (myMembers != null && myMembers.size() > 0) {
                        if (editMode) {
                            for (GroupMenberDetail bean : myMembers) {
                                bean.setCanShow(true);
                            }
                        }
                        members.addAll(myMembers);
                        totalCount = members.size();
                        if (memberAdapter != null) {
                            memberAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // Because pageIndex was already advanced, each further scroll to the end
                        // asks for a higher page number and lands here again while the server has
                        // no more rows.
                        AppUtils.showToast("没有更多数据");
                    }
                }

                @Override
                public void handleError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                    super.handleError(statusCode, headers, throwable, rawJsonData, errorResponse);
                    memberListView.removeFooterView(footerView);
                }
            });
        }
    }

    /**
     * Called by the adapter when a row's check changes; the contains checks keep each member in
     * selectedMembers at most once and make a repeated call with the same state do nothing.
     */
    @Override
    public void onMemberChecked(GroupMenberDetail bean) {
        if (bean.isChecked() && !selectedMembers.contains(bean)) {
            selectedMembers.add(bean);
        } else if (!bean.isChecked() && selectedMembers.contains(bean)) {
            selectedMembers.remove(bean);
        }
    }

    /**
     * Triggers load-more from the scroll position: onScroll records how far down the list is
     * visible, and onScrollStateChanged compares that with totalCount once scrolling stops.
     */
    private final class ScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            Log.i("i", " scrollState " + scrollState);
            // A page is requested only after scrolling
            // stops with the last row in view. lastVisibleIndex counts rows on screen, so with 20
            // members and rows 12 to 19 showing it is 12 + 8 = 20, equal to totalCount. While the
            // footer is attached it adds one row, so the index can pass totalCount and a second
            // request does not start until the footer is removed. The footer is no item, so a tap
            // on it opens nothing.
            if (lastVisibleIndex == totalCount && scrollState == SCROLL_STATE_IDLE) {
                memberListView.addFooterView(footerView, null, false);
                loadMoreMembers();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            lastVisibleIndex = firstVisibleItem + visibleItemCount;
        }
    }

    /**
     * 移除已选成员
     */
    private void removeSelectedMembers() {
        // The request body is {"groupid": groupId, "pids": [...]}, built from the pid of each
        // selected member and sent as application/json in AppConstants.CHARSET.
        if (selectedMembers != null && selectedMembers.size() > 0) {
            List<String> menberUids = new ArrayList<>();
            for (GroupMenberDetail bean : selectedMembers) {
                menberUids.add(bean.getPid());
            }
            JSONObject json = new JSONObject();
            json.put("groupid", groupId);
            json.put("pids", menberUids);

            String params = json.toString();
            StringEntity stringEntity = new StringEntity(json.toString(), AppConstants.CHARSET_NAME);

            HttpRequester.postEntity(mContext, ApiUrls.buildUrlWithParams("/api/group/remove_patients##1.0.1##",new String[] {},new String[] {}), stringEntity, ContentType.APPLICATION_JSON.getMimeType(), new ApiJsonResponseHandler() {
                @Override
                public void handleResponse(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
                    super.handleResponse(statusCode, headers, rawJsonResponse, response);
                }

                @Override
                public void onResponseReady(BaseEntry baseEntry) {
                    // The local list is updated first so the removed rows disappear at once;
                    // removeAll must run before selectedMembers.clear, since clearing first would
                    // leave nothing to remove. Every remaining row's flags are then reset and
                    // selection mode ends.
                    hasChange = true;
                    members.removeAll(selectedMembers);
                    memberAdapter.notifyDataSetChanged();
                    selectedMembers.clear();
                    for (GroupMenberDetail bean : members) {
                        bean.setIsChecked(false);
                        bean.setCanShow(false);
                    }
                    memberAdapter.notifyDataSetChanged();
                    //成员个数为0时，没有移除患者按钮
                    if (members.size() == 0) {
                        removeMemberLayout.setVisibility(View.GONE);
                        removeMemberLineView.setVisibility(View.GONE);
                        nullDataLayout.setVisibility(View.VISIBLE);
                        memberListView.setVisibility(View.GONE);
                    }
                    editMode = false;
                    memberListView.setLongClickable(true);
                    exitEditMode();
                    // The server's pages moved up by the removed rows, so paging starts again at
                    // page 1; the reload also sets totalCount to the new size.
                    pageIndex = 1;
                    loadGroupDetails();
                }

                @Override
                public void handleError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                    super.handleError(statusCode, headers, throwable, rawJsonData, errorResponse);
                }
            });
        }
    }

    /**
     * 无数据处理界面
     */
    private void showNoData(){
        // Used for offline, failed and error replies; the empty-group view nullDataLayout is
        // separate and is set by the response handlers.
        memberListView.setVisibility(View.GONE);
        noDataLayout.setVisibility(View.VISIBLE);
    }
    /**
     * 有数据
     */
    private void hideNoData(){
        // Called on each successful first-page reply, before the handler chooses between the list
        // and the empty-group view.
        memberListView.setVisibility(View.VISIBLE);
        noDataLayout.setVisibility(View.GONE);
    }
}
