/*
 * Shows one patient's detail screen. It has two tabs, medical records and classification, and each
 * tab hosts a fragment. A filter popup switches between "related to me" and "all" and rebuilds the
 * fragment of the current tab. parseIntent turns the caller's "from" value and the attention flag
 * into one of four mode booleans. updateButtons uses those booleans to pick the bottom action:
 * manage, follow, add or already added. Those actions post JSON or form requests through
 * HttpRequester, and each success callback flips the mode booleans. A group picker popup loads
 * either all of the user's groups or the patient's groups and lets the user create a group in
 * place. On confirm it either adds the patient to the ticked groups or sends a regroup diff
 * against the groups the patient had when the picker loaded. A result intent is stored for the
 * caller. On back, callers from allPatient or addPatient get a mode flag that replaces any earlier
 * result.
 */
package com.landatro.doctormrb.activity.group;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.View.CustomedDialog;
import com.landatro.doctormrb.adapter.AddGroupAdapter;
import com.landatro.doctormrb.base.BaseActivity;
import com.landatro.doctormrb.base.BaseEntry;
import com.landatro.doctormrb.bean.AddGroupData;
import com.landatro.doctormrb.bean.GroupDetail;
import com.landatro.doctormrb.bean.PatientItem;
import com.landatro.doctormrb.bean.ReGroup;
import com.landatro.doctormrb.fragment.MedicalRecoidFragment;
import com.landatro.doctormrb.fragment.MyClassfyFragment;
import com.landatro.doctormrb.http.ApiJsonResponseHandler;
import com.landatro.doctormrb.http.ApiUrls;
import com.landatro.doctormrb.http.HttpRequester;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.AppUtils;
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
 * 病历分类中病人详情页
 */


public class MenberDetailActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout medicalRecordLayout;
    private LinearLayout classifyLayout;
    ImageView backImage;
    private RelativeLayout rootLayout;
    private LinearLayout manageLayout;
    private TextView relatedText;
    private LinearLayout relatedLayout;
    View relatedPopupView;
    private PopupWindow relatedPopup;
    private LinearLayout addLayout;
    /**
     * Raw pixel size of the default display, read once in onCreate. The width sets the x offset of
     * the relation popup, and the height is the y value passed when the group picker is shown.
     */
    private int screenHeight;
    private int screenWidth;
    /**
     * One of four mode flags, with isGroupDetail, isAddPatientMode and isAddedFlag. parseIntent
     * sets at most one of them, and updateButtons checks them in a fixed priority order. Success
     * callbacks switch between them: removeAllAttention turns isGroupDetail off and this on, and
     * addPatientToGroups does the reverse.
     */
    private boolean isAllPatient;
    private List<GroupDetail> groupList;
    private PopupWindow managePopup;
    private View managePopupView;
    private TextView newGroupText;
    private TextView cancelText;
    /**
     * Group the patient is viewed from. It is read only for the groupDetail and addPatient
     * callers, and addPatientToGroup sends it as the single target group.
     */
    private String groupId;
    private PatientItem patientItem;
    /**
     * Extra "attention_flag". A value of 1 sends an allPatient caller into group-detail mode and
     * an addPatient caller into added mode. Any other value, including a missing extra read as 0,
     * gives the follow or add mode.
     */
    private int attentionFlag;
    private boolean isGroupDetail;
    private boolean isAddPatientMode;
    TextView aboutMineText;
    ImageView aboutMineIcon;
    TextView allText;
    private ImageView TopBackImage;
    private TextView nameText;
    private TextView ageText;
    private ImageView sexImage;
    private TextView medicalRecordText;
    private View medicalRecordLine;
    private TextView classifyText;
    private View classifyLine;
    private MedicalRecoidFragment medicalRecordFragment;
    private MyClassfyFragment classifyFragment;
    /**
     * True limits the fragments to records related to the current user. Each fragment receives it
     * through setAboutMine. onCreate sets it before initViews, so the first tab built by
     * performClick already has it.
     */
    private boolean relatedOnly;
    private String patientName;
    private String patientAge;
    private int patientSex;
    private PopupWindow addGroupPopup;
    private String patientId;
    /**
     * Tracks which tab is showing, so a choice in the relation popup rebuilds that same tab rather
     * than always the records tab.
     */
    private boolean medicalTabSelected;
    /**
     * Patient pid from the intent, read only when the caller is groupDetail. It is passed to the
     * fragments.
     */
    private String pid;
    private String fromPage;
    private LinearLayout attentionLayout;
    private PatientItem addPatientItem;
    /**
     * Patient pid used in server requests. It is set from the intent for groupDetail and
     * allPatient callers. addPatientToGroups replaces it with the pid the server returns after a
     * first follow.
     */
    private String patientPid;
    private boolean isAddedFlag;
    private LinearLayout addedLayout;
    /**
     * Dimming overlay. It is made visible whenever a popup opens, and every popup's dismiss
     * listener hides it again.
     */
    private FrameLayout bgFrame;
    View addGroupView;
    private ListView groupListView;
    private LinearLayout noGroupLayout;
    private ImageView okImage;
    EditText groupNameEdit;
    private LinearLayout addPatientLayout;
    private LinearLayout createGroupLayout;
    TextView confirmText;
    /**
     * Adapter of the group picker. The confirm, ok and back handlers read the ticked rows from it.
     * Both load methods assign it before their request starts, so those handlers find an adapter
     * even before the response arrives. Later responses replace it.
     */
    private AddGroupAdapter groupAdapter;
    /**
     * Groups listed in group-detail mode, with member_flag marking the patient's current groups.
     * createGroupForExisting inserts new groups at index 0.
     */
    private List<GroupDetail> patientGroups = new ArrayList<GroupDetail>();
    /**
     * Every group of the user, listed when the patient is not yet followed. createGroupForAdd
     * inserts new groups at index 0.
     */
    private List<GroupDetail> allGroups;
    private LinearLayout backLayout;
    private CustomedDialog waitDialog;
    /**
     * Updated by the keyboard observer registered in showAddGroupPopup. The back handler and the
     * create handlers hide the keyboard only when this is true.
     */
    private boolean softKeyboardVisible;
    /**
     * Group ids collected from the ticked rows on confirm. The list is cleared before each
     * collection because the field is reused every time the picker confirms.
     */
    private List<String> selectedGroupIds = new ArrayList<>();
    private CustomedDialog confirmDialog;
    /**
     * One entry per picker row holding its position and checked state. Several methods clear and
     * refill this same list and hand it to new adapters, so rows and entries must stay
     * index-aligned with the group list shown.
     */
    List<AddGroupData> checkedData = new ArrayList<>();
    /**
     * Ids of groups created during the current picker session in group-detail mode. Each listed id
     * forces its row to member, so a new group comes up ticked. The list is cleared each time the
     * picker opens.
     */
    List<String> memberGroupIds = new ArrayList<>();
    /**
     * Snapshot of the adapter's selected ids. It is taken when the user goes back from the create
     * view or presses ok. The create callbacks reapply it after rebuilding the list, so earlier
     * ticks survive the new adapter. The list is cleared after a successful add or regroup.
     */
    private List<String> checkedGroupIds = new ArrayList<>();

    /**
     * Same role as memberGroupIds, but for allGroups in follow mode.
     */
    List<String> allMemberGroupIds = new ArrayList<>();
    /**
     * Separate inflation of the screen layout, not the view set by setContentView. It is used only
     * as the parent view passed to showAtLocation for the group picker.
     */
    private View rootView;
    /**
     * Nine colour keys. One of them is sent as ui_color when a group is created.
     */
    private String[] groupColors = {"color1", "color2", "color3", "color4", "color5", "color6", "color7", "color8", "color9"};
    /**
     * Ids of the groups the patient belonged to when loadPatientGroups last completed.
     * regroupPatient compares the new selection against this baseline.
     */
    private List<String> originalGroupIds = new ArrayList<>();

    /**
     * parseIntent must run before initViews, because initViews reads the name, age and sex and
     * updateButtons reads the mode flags it sets. relatedOnly and medicalTabSelected are set next,
     * so the records fragment that performClick creates inside initViews gets the filter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = View.inflate(this, R.layout.activity_menber_detail, null);
        setContentView(R.layout.activity_menber_detail);
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        parseIntent();
        relatedOnly = true;
        medicalTabSelected = true;
        initViews();
        initManagePopup();
        initRelatedPopup();
    }

    /**
     * 初始化View
     */
    private void initViews() {
        // Binds the header and tabs, fills in the patient's name, age and sex, wires the click
        // listeners, opens the records tab and shows the bottom action for the current mode.
        bgFrame = (FrameLayout) findViewById(R.id.frame_content_bg);
        backLayout = (LinearLayout) findViewById(R.id.line_back);
        relatedText = (TextView) findViewById(R.id.tv_related_to_me);
        addedLayout = (LinearLayout) findViewById(R.id.line_is_added);
        addLayout = (LinearLayout) findViewById(R.id.line_add);
        attentionLayout = (LinearLayout) findViewById(R.id.line_attention);
        rootLayout = (RelativeLayout) findViewById(R.id.relativelayout);
        manageLayout = (LinearLayout) findViewById(R.id.line_manage);
        TopBackImage = (ImageView) findViewById(R.id.iv_back);
        nameText = (TextView) findViewById(R.id.tv_name);
        nameText.setText(patientName);
        ageText = (TextView) findViewById(R.id.tv_age);

        // patientAge must be a numeric string: Integer.parseInt throws NumberFormatException on
        // null or non-digit text. For example, "35" is shown as "35岁", while "0" or a negative
        // value leaves the age blank.
        if (Integer.parseInt(patientAge) > 0) {
            ageText.setText(patientAge + "岁");
        } else {
            ageText.setText("");
        }
        sexImage = (ImageView) findViewById(R.id.iv_sex);
        // A sex of 0 keeps the layout's default image, 1 shows the male drawable, and any other
        // value shows the female drawable.
        if (patientSex != 0) {
            if (patientSex == 1) {
                sexImage.setImageResource(R.drawable.male);
            } else {
                sexImage.setImageResource(R.drawable.famale);
            }

        }
        medicalRecordText = (TextView) findViewById(R.id.tv_medical_rewcord);
        medicalRecordLine = findViewById(R.id.view_medical_record_line);
        classifyText = (TextView) findViewById(R.id.tv_classify);
        classifyLine = findViewById(R.id.view_classify_line);
        relatedLayout = (LinearLayout) findViewById(R.id.line_related_to_me);

        medicalRecordLayout = (LinearLayout) findViewById(R.id.line_medical_record);
        classifyLayout = (LinearLayout) findViewById(R.id.line_classify);

        medicalRecordLayout.setOnClickListener(this);
        classifyLayout.setOnClickListener(this);
        // Runs onClick for the records tab, which highlights the tab and puts the first fragment
        // in place. The listener on the previous lines must be set first, or the click does
        // nothing.
        medicalRecordLayout.performClick();
        relatedLayout.setOnClickListener(this);
        manageLayout.setOnClickListener(this);
        attentionLayout.setOnClickListener(this);
        backLayout.setOnClickListener(this);
        updateButtons();
    }

    /**
     * 修改控件状态
     */
    private void updateButtons() {
        // Checks the flags in priority order: group detail shows manage, all-patient shows follow,
        // add mode shows add and added shows the added marker. Only the first true flag applies.
        // If none is true, every action keeps its layout visibility.
        addLayout.setOnClickListener(this);
        if (isGroupDetail) {
            manageLayout.setVisibility(View.VISIBLE);
            addLayout.setVisibility(View.GONE);
            attentionLayout.setVisibility(View.GONE);
            addedLayout.setVisibility(View.GONE);
        } else if (isAllPatient) {
            attentionLayout.setVisibility(View.VISIBLE);
            manageLayout.setVisibility(View.GONE);
            addedLayout.setVisibility(View.GONE);
            addLayout.setVisibility(View.GONE);
        } else if (isAddPatientMode) {
            attentionLayout.setVisibility(View.GONE);
            manageLayout.setVisibility(View.GONE);
            addedLayout.setVisibility(View.GONE);
            addLayout.setVisibility(View.VISIBLE);
        } else if (isAddedFlag) {
            attentionLayout.setVisibility(View.GONE);
            manageLayout.setVisibility(View.GONE);
            addedLayout.setVisibility(View.VISIBLE);
            addLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Handles only the first back press; held keys with a repeat count above zero and every other
     * key go to the superclass. The result is set before finish so the caller receives it. For
     * callers other than allPatient and addPatient, whatever setResultChanged last stored is left
     * as the result.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;

        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if ("allPatient".equals(fromPage)) {
                setResultForAllPatient();
            }

            if ("addPatient".equals(fromPage)) {
                setResultForAddPatient();
            }
            finish();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * 设置返回结果
     */
    private void setResultForAddPatient() {

        // Reports 0 while the patient can still be added and 1 once added. For example, after
        // addPatientToGroup succeeds, isAddedFlag is true and the caller gets 1. Calling setResult
        // replaces any intent stored earlier by setResultChanged.
        Intent intent = new Intent();
        int memeberFlag = 0;
        if (isAddPatientMode) {
            memeberFlag = 0;

        } else if (isAddedFlag) {
            memeberFlag = 1;
        }
        intent.putExtra("menber_flag", memeberFlag);
        intent.putExtra("patientId", patientId);
        // 设置结果，并进行传送
        this.setResult(RESULT_OK, intent);
    }

    /**
     * 设置返回结果
     */
    private void setResultForAllPatient() {

        // Reports 0 while the patient is not followed and 1 in group-detail mode. After
        // addPatientToGroups succeeds, the flags have flipped, so the caller gets 1. After
        // removeAllAttention succeeds, it gets 0.
        Intent intent = new Intent();
        int memeberFlag = 0;
        if (isAllPatient) {
            memeberFlag = 0;

        } else if (isGroupDetail) {
            memeberFlag = 1;
        }
        intent.putExtra("menber_flag", memeberFlag);
        intent.putExtra("patientId", patientId);
        // 设置结果，并进行传送
        this.setResult(RESULT_OK, intent);
    }

    @Override
    public void onClick(View v) {
        // Dispatches clicks on the back button, the two tabs, the relation filter and the bottom
        // actions. The manage and relation entries toggle their popup: a second click dismisses
        // it.
        switch (v.getId()) {
            case R.id.line_back:
                if ("allPatient".equals(fromPage)) {
                    setResultForAllPatient();
                }
                if ("addPatient".equals(fromPage)) {
                    setResultForAddPatient();
                }
                finish();
                break;
            // Reuses one cached records fragment and refreshes its ids and filter on every click
            // before replacing the container. showMedicalRecord builds a new instance instead.
            case R.id.line_medical_record:
                medicalTabSelected = true;
                medicalRecordText.setTextColor(getResources().getColor(R.color.blue_color));
                medicalRecordLine.setVisibility(View.VISIBLE);
                classifyText.setTextColor(getResources().getColor(R.color.menber_nomal_text_color));
                classifyLine.setVisibility(View.GONE);
                if (medicalRecordFragment == null) {
                    medicalRecordFragment = new MedicalRecoidFragment();

                }
                medicalRecordFragment.setPatientId(patientId);
                medicalRecordFragment.setPatientPid(pid);
                medicalRecordFragment.setAboutMine(relatedOnly);
                DensityUtils.replaceFragment(this,medicalRecordFragment, false);

                break;
            // Same flow as the records tab, using a cached classification fragment.
            case R.id.line_classify:
                medicalTabSelected = false;
                medicalRecordText.setTextColor(getResources().getColor(R.color.menber_nomal_text_color));
                medicalRecordLine.setVisibility(View.GONE);
                classifyText.setTextColor(getResources().getColor(R.color.blue_color));
                classifyLine.setVisibility(View.VISIBLE);
                if (classifyFragment == null) {
                    classifyFragment = new MyClassfyFragment();
                }

                classifyFragment.setPatientId(patientId);
                classifyFragment.setPatientPid(pid);
                classifyFragment.setAboutMine(relatedOnly);
               DensityUtils.replaceFragment(this, classifyFragment, false);
                break;
            case R.id.line_related_to_me:
                // The popup is 96 dp wide and is dropped 106 dp short of the right edge. For
                // example, a 1080 px wide screen at density 3 gives an x offset of 1080 - 318 =
                // 762 px.
                if (relatedPopup.isShowing()) {
                    relatedPopup.dismiss();
                } else {
                    int popwidth = DensityUtils.dp2px(mContext, 106);
                    relatedPopup.showAsDropDown(rootLayout, screenWidth - popwidth, 0);
                    bgFrame.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.line_manage:
                if (managePopup.isShowing()) {
                    managePopup.dismiss();
                } else {
                    // Measuring with 0, which is MeasureSpec.UNSPECIFIED, gives the content's
                    // natural size before it is shown. The height is needed to place the popup
                    // above the clicked view.
                    managePopupView.measure(0, 0);
                    managePopupView.getMeasuredWidth();
                    int apopHeight = managePopupView.getMeasuredHeight();

                    // 弹框显示在被点击控件的上方
                    int[] location = new int[2];
                    // Screen coordinates of the clicked view's top-left corner are needed because
                    // showAtLocation with NO_GRAVITY takes absolute positions.
                    v.getLocationOnScreen(location);
                    // NO_GRAVITY with absolute screen coordinates. x is the clicked view's centre
                    // minus 150 px, and y puts the popup's bottom 10 px above the view. Example:
                    // view at x 600, width 200, top 1800, popup height 300 gives (550, 1490).
                    managePopup.showAtLocation(v, Gravity.NO_GRAVITY, location[0] + v.getWidth() / 2 - 150,
                            location[1] - apopHeight - 10);
                    bgFrame.setVisibility(View.VISIBLE);
                }
                break;
            // Add mode: adds the patient to the group this screen was opened from.
            case R.id.line_add:
                addPatientToGroup();
                break;
            // Follow mode: opens the group picker titled with the patient's name.
            case R.id.line_attention:
                showAddGroupPopup(patientName);
                break;
            default:
                break;
        }

    }

    private void parseIntent() {
        // fromPage decides which extras are read. A groupDetail caller gives group-detail mode. An
        // allPatient caller gives group-detail or follow mode, and an addPatient caller gives
        // added or add mode, each chosen by attentionFlag. For example, from "allPatient" with an
        // attention flag of 0, isAllPatient becomes true and patientPid comes from "pid". Any
        // other "from" value leaves all four flags false.
        Bundle bundle = getIntent().getExtras();
        fromPage = bundle.getString("from");
        attentionFlag = bundle.getInt("attention_flag");
        if ("groupDetail".equals(fromPage)) {
            groupId = bundle.getString("groupId");
            pid = bundle.getString("pid");
            patientPid = pid;
            isGroupDetail = true;
        }
        patientName = bundle.getString("name");
        patientAge = bundle.getString("age");
        patientSex = bundle.getInt("sex");
        groupList = (List<GroupDetail>) getIntent().getSerializableExtra("list");
        if ("allPatient".equals(fromPage)) {
            patientItem = (PatientItem) getIntent().getSerializableExtra("menberDetail");
            // Defaults to an empty string, so patientPid is non-null for this caller.
            // addPatientToGroups then treats an empty pid as missing.
            patientPid = bundle.getString("pid", "");
            patientId = bundle.getString("patientId");
            if (attentionFlag == 1) {
                isGroupDetail = true;
            } else {
                isAllPatient = true;
            }

        } else if ("addPatient".equals(fromPage)) {
            groupId = bundle.getString("groupId");
            addPatientItem = (PatientItem) getIntent().getSerializableExtra("menberDetail");
            patientId = bundle.getString("patientId");
            if (attentionFlag == 1) {
                isAddedFlag = true;
            } else {
                isAddPatientMode = true;
            }
        }
    }

    /**
     * 管理联系人弹框
     */
    private void initManagePopup() {
        // Builds the manage popup. "New group" opens the group picker, and the cancel entry asks
        // for confirmation before removeAllAttention removes the patient from all of the user's
        // groups.
        managePopupView = LayoutInflater.from(this).inflate(R.layout.popupwindow_menber_managel, null);
        LinearLayout liner = (LinearLayout) managePopupView.findViewById(R.id.linearlayout);
        Drawable buttonLayerDrawable = getResources().getDrawable(R.drawable.button_layer);
        liner.setBackgroundDrawable(buttonLayerDrawable);
        newGroupText = (TextView) managePopupView.findViewById(R.id.tv_new_group);
        newGroupText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddGroupPopup(patientName);
            }
        });
        cancelText = (TextView) managePopupView.findViewById(R.id.tv_cancel);
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is kept in a field so both button handlers can dismiss it. The
                // removal starts only from the confirm button.
                confirmDialog = CustomedDialog.getInstance(mContext, CustomedDialog.MODE_ALERT, "操作提示", "将会从您的所有分组中移出该患者，确定不再关注该患者了吗？", "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        removeAllAttention();
                        confirmDialog.dismiss();
                    }
                }, "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        confirmDialog.dismiss();
                    }
                });
            }
        });
        // The last argument makes the popup focusable. Together with an outside-touchable flag and
        // a background drawable, a touch outside the popup or the back key dismisses it, and the
        // dismiss listener then hides the overlay.
        managePopup = new PopupWindow(managePopupView, ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams
                .WRAP_CONTENT, true);
        managePopup.setOutsideTouchable(true);
        managePopup.setBackgroundDrawable(new BitmapDrawable());

        managePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                bgFrame.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 与我相关popWindow
     */
    private void initRelatedPopup() {
        // Builds the relation filter popup. Each option updates the header label and the
        // highlight, sets relatedOnly, dismisses the popup and rebuilds whichever tab is current,
        // so the fragment reloads with the new filter.
        relatedPopupView = LayoutInflater.from(this).inflate(R.layout.popupwindow_about_mine, null);
        LinearLayout linear_about_mine = (LinearLayout) relatedPopupView.findViewById(R.id.linear_about_mine);
        LinearLayout linear_all = (LinearLayout) relatedPopupView.findViewById(R.id.linear_all);
        aboutMineText = (TextView) relatedPopupView.findViewById(R.id.tv_about_mine);
        aboutMineIcon = (ImageView) relatedPopupView.findViewById(R.id.iv_about_mine);
        allText = (TextView) relatedPopupView.findViewById(R.id.tv_all);
        allIcon = (ImageView) relatedPopupView.findViewById(R.id.iv_all);
        linear_about_mine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                relatedText.setText("与我相关");
                aboutMineText.setTextColor(getResources().getColor(R.color.blue_color));
                aboutMineIcon.setVisibility(View.VISIBLE);
                allText.setTextColor(getResources().getColor(R.color.menber_detail_all));
                allIcon.setVisibility(View.GONE);
                relatedPopup.dismiss();
                // Set before the rebuild below, so the new fragment receives the "related to me"
                // filter.
                relatedOnly = true;
                if (medicalTabSelected) {
                    showMedicalRecord();
                } else {
                    showClassify();
                }
            }

        });
        linear_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set first, so the rebuilt fragment lists all records.
                relatedOnly = false;
                relatedText.setText("全部");
                aboutMineText.setTextColor(getResources().getColor(R.color.menber_detail_all));
                aboutMineIcon.setVisibility(View.GONE);
                allText.setTextColor(getResources().getColor(R.color.blue_color));
                allIcon.setVisibility(View.VISIBLE);

                relatedPopup.dismiss();
                if (medicalTabSelected) {
                    showMedicalRecord();
                } else {
                    showClassify();
                }
            }
        });
        // Fixed popup size of 96 by 86 dp. The click handler's x offset depends on this width.
        int width = DensityUtils.dp2px(mContext, 96);
        int height = DensityUtils.dp2px(mContext, 86);
        relatedPopup = new PopupWindow(relatedPopupView, width, height, true);
        relatedPopup.setOutsideTouchable(true);
        relatedPopup.setBackgroundDrawable(new BitmapDrawable());
        relatedPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                bgFrame.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Check mark of the "all" option, assigned in initRelatedPopup.
     */
    ImageView allIcon;

    /**
     * 显示添加分组框
     */
    private void showAddGroupPopup(String name) {
        // Starts a fresh picker session. The ids of groups created in an earlier session are
        // cleared so they are no longer forced to member. A keyboard observer is registered on
        // every open, and the view is inflated again, so all picker fields point at the newest
        // popup's widgets.
        if (allMemberGroupIds != null && allMemberGroupIds.size() > 0) {
            allMemberGroupIds.removeAll(allMemberGroupIds);
        }
        if (memberGroupIds != null && memberGroupIds.size() > 0) {
            memberGroupIds.removeAll(memberGroupIds);
        }
        KeyboardUtils.observeSoftKeyboard(MenberDetailActivity.this, new KeyboardUtils.KeyboardListener() {
            @Override
            public void onSoftKeyboardChanged(int softKeybardHeight, boolean visible) {
                if (visible) {
                    softKeyboardVisible = true;
                } else {
                    softKeyboardVisible = false;
                }
            }
        });

        addGroupView = LayoutInflater.from(mContext).inflate(R.layout.popupwindow_all_patient_add, null);
        TextView tv_name = (TextView) addGroupView.findViewById(R.id.tv_name);
        TextView tv_shawanyi = (TextView) addGroupView.findViewById(R.id.tv_shawanyi);
        // The label before the patient's name reads "请为" in group-detail mode and "关注并为" in follow
        // mode. Other modes keep the layout text.
        if (isGroupDetail) {
            tv_shawanyi.setText("请为");

        } else if (isAllPatient) {
            tv_shawanyi.setText("关注并为");
        }
        tv_name.setText(name);
        noGroupLayout = (LinearLayout) addGroupView.findViewById(R.id.line_no_group);
        groupListView = (ListView) addGroupView.findViewById(R.id.listview);
        backImage = (ImageView) addGroupView.findViewById(R.id.iv_back);
        okImage = (ImageView) addGroupView.findViewById(R.id.iv_ok);
        groupNameEdit = (EditText) addGroupView.findViewById(R.id.et_group_name);
        TextView tv_add_group = (TextView) addGroupView.findViewById(R.id.tv_add_group);
        addPatientLayout = (LinearLayout) addGroupView.findViewById(R.id.line_add_patient);
        createGroupLayout = (LinearLayout) addGroupView.findViewById(R.id.line_create_group);
        confirmText = (TextView) addGroupView.findViewById(R.id.tv_confirm);
        // Follow mode lists every group of the user, and any other mode lists the patient's
        // groups. checkedData is cleared here because loadAllGroups appends to it without
        // clearing.
        if (isAllPatient) {
            if (checkedData != null && checkedData.size() > 0) {
                checkedData.removeAll(checkedData);
            }
            loadAllGroups();
        } else {
            loadPatientGroups();
        }
        // Returns from the create view to the list. The ticked ids are saved first, so a group
        // created later does not lose them. If the keyboard is open it is hidden, and the thread
        // waits 500 ms before the layouts switch.
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkedGroupIds = groupAdapter.getSelectedIds();
                if (softKeyboardVisible) {
                    final InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(mContext.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(backImage.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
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
        // Shows the create-group form in place of the list and hides the confirm button until the
        // user goes back.
        tv_add_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addPatientLayout.setVisibility(View.GONE);
                createGroupLayout.setVisibility(View.VISIBLE);
                confirmText.setVisibility(View.GONE);
            }
        });
        // An empty name only shows a toast. Otherwise the ok button is disabled and greyed until a
        // response arrives, so one name gives one request. Every create callback turns it back on
        // except a successful one with error code 0, which does so at the end of onResponseReady.
        // Group-detail mode adds to patientGroups; other modes add to allGroups.
        okImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkedGroupIds = groupAdapter.getSelectedIds();
                if (TextUtils.isEmpty(groupNameEdit.getText().toString())) {
                    AppUtils.showToast("请填写分组名");
                } else {
                    okImage.setClickable(false);
                    okImage.setImageResource(R.drawable.finish_disable);
                    if (isGroupDetail) {
                        createGroupForExisting(groupNameEdit.getText().toString());
                    } else {
                        createGroupForAdd(groupNameEdit.getText().toString());
                    }
                }
            }
        });
        // Closes both popups, then turns the ticked rows into group ids through the adapter. For
        // example, rows 0 and 2 ticked give the ids of items 0 and 2. Group-detail mode sends a
        // regroup diff; other modes add the patient to those groups.
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (managePopup.isShowing()) {
                    managePopup.dismiss();
                }
                if (selectedGroupIds != null && selectedGroupIds.size() > 0) {
                    selectedGroupIds.removeAll(selectedGroupIds);
                }
                addGroupPopup.dismiss();
                List<AddGroupData> cbs = groupAdapter.getAddGroupData();
                Log.e("总的chek++++", "" + cbs.size());
                for (int i = 0; i < cbs.size(); i++) {
                    Log.e("m每个item++++", "" + cbs.get(i).isChecked());
                    if (cbs.get(i).isChecked()) {
                        GroupDetail groupDetail = (GroupDetail) groupAdapter.getItem(cbs.get(i).getPosition());
                        selectedGroupIds.add(groupDetail.getGroupid());
                    }
                }
                if (isGroupDetail) {
                    regroupPatient(selectedGroupIds);

                } else {
                    addPatientToGroups(selectedGroupIds);
                }


            }
        });
        // The picker fills the screen width at 393 dp high and is shown with NO_GRAVITY at x 0 and
        // y equal to the screen height. It is then dimmed behind by the overlay.
        int height = DensityUtils.dp2px(mContext, 393);
        addGroupPopup = new PopupWindow(addGroupView, ActionBar.LayoutParams.MATCH_PARENT, height, true);
        addGroupPopup.setOutsideTouchable(true);
        addGroupPopup.setBackgroundDrawable(new BitmapDrawable());
        addGroupPopup.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, screenHeight);
        bgFrame.setVisibility(View.VISIBLE);
        addGroupPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                bgFrame.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Unlike the tab click, this always builds a new records fragment, so a filter change reloads
     * it. The cached medicalRecordFragment is left unchanged.
     */
    private void showMedicalRecord() {
        medicalTabSelected = true;
        medicalRecordText.setTextColor(getResources().getColor(R.color.blue_color));
        medicalRecordLine.setVisibility(View.VISIBLE);
        classifyText.setTextColor(getResources().getColor(R.color.menber_nomal_text_color));
        classifyLine.setVisibility(View.GONE);
        MedicalRecoidFragment medicalFragment = new MedicalRecoidFragment();
        medicalFragment.setPatientPid(pid);
        medicalFragment.setPatientId(patientId);
        medicalFragment.setAboutMine(relatedOnly);
       DensityUtils.replaceFragment(this, medicalFragment, false);
    }

    /**
     * The classification counterpart of showMedicalRecord, building a new fragment each time.
     */
    private void showClassify() {
        medicalTabSelected = false;
        medicalRecordText.setTextColor(getResources().getColor(R.color.menber_nomal_text_color));
        medicalRecordLine.setVisibility(View.GONE);
        classifyText.setTextColor(getResources().getColor(R.color.blue_color));
        classifyLine.setVisibility(View.VISIBLE);
        MyClassfyFragment classfyFragment = new MyClassfyFragment();
        classfyFragment.setPatientId(patientId);
        classfyFragment.setPatientPid(pid);
        classfyFragment.setAboutMine(relatedOnly);
       DensityUtils.replaceFragment(this, classfyFragment, false);
    }

    /**
     * 添加到单个分组
     */
    private void addPatientToGroup() {
        // Posts the patient record from the intent with the single groupId as the group list. The
        // uid is read from preferences and is an empty string if none is stored.
        String uid = (String) PreferenceUtils.get(mContext, AppConstants.UID_KEY, "");
        com.alibaba.fastjson.JSONObject json = new com.alibaba.fastjson.JSONObject();
        json.put("uid", uid);
        json.put("groupids", new String[]{groupId});
        json.put("hospital_no", addPatientItem.getHosptal_no());
        json.put("patient_id", addPatientItem.getPatient_id());
        json.put("patient_name", addPatientItem.getName());
        json.put("birthday", addPatientItem.getBirthday());
        json.put("id_no", addPatientItem.getId_no());
        json.put("medical_instruance_no", addPatientItem.getMedical_instruance_no());
        if (addPatientItem.getHosptal_no() != null && !"".equals(addPatientItem.getHosptal_no())) {
            json.put("hospital_no", addPatientItem.getHosptal_no());
        }

        StringEntity entity = new StringEntity(json.toString(), AppConstants.CHARSET_NAME);
        HttpRequester.postEntity(mContext, ApiUrls.buildUrlWithParams("/api/group/add_group_patient##1.0.1##", new String[]{}, new String[]{}), entity, ContentType.APPLICATION_JSON.getMimeType(), new ApiJsonResponseHandler() {
            // Success switches to added mode and swaps the add button for the added marker, so
            // going back reports a flag of 1. Errors go only to the base handler, and the add
            // button stays visible.
            @Override
            public void onResponseReady(BaseEntry baseEntry) {
                AppUtils.showToast("添加成功");
                isAddedFlag = true;
                isAddPatientMode = false;
                addLayout.setVisibility(View.GONE);
                addedLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void handleError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                super.handleError(statusCode, headers, throwable, rawJsonData, errorResponse);
            }
        });


    }

    /**
     * 移除所有关注
     */
    private void removeAllAttention() {

        // Sends pid and uid as request parameters. On success the result is marked changed and the
        // screen switches to follow mode, hiding manage and showing the follow button again.
        String uid = (String) PreferenceUtils.get(mContext, AppConstants.UID_KEY, "");
        RequestParams params = new RequestParams();
        params.put("pid", patientPid);
        params.put("uid", uid);

        HttpRequester.postJson(ApiUrls.buildUrlWithParams("/api/patient/remove_all_attention##1.0.0##", new String[]{}, new String[]{}), params, new ApiJsonResponseHandler() {
            @Override
            public void onResponseReady(BaseEntry baseEntry) {
                setResultChanged(true);
                managePopup.dismiss();
                AppUtils.showToast("操作成功");
                isGroupDetail = false;
                isAllPatient = true;
                manageLayout.setVisibility(View.GONE);
                attentionLayout.setVisibility(View.VISIBLE);

            }

            @Override
            public void handleError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                super.handleError(statusCode, headers, throwable, rawJsonData, errorResponse);
            }
        });

    }

    /**
     * 创建分组
     */
    private void createGroupForAdd(final String groupName) {

        // nextInt(8) returns 0 to 7, and taking that modulo 9 leaves the value unchanged, so s
        // indexes groupColors directly. For example, 5 selects "color6".
        Random random = new Random();
        int s = random.nextInt(8) % (8 - 0 + 1) + 0;
        String groupColor = null;
        if (s == 0) {
            groupColor = groupColors[0];
        } else if (s == 1) {
            groupColor = groupColors[1];
        } else if (s == 2) {
            groupColor = groupColors[2];
        } else if (s == 3) {
            groupColor = groupColors[3];
        } else if (s == 4) {
            groupColor = groupColors[4];
        } else if (s == 5) {
            groupColor = groupColors[5];
        } else if (s == 6) {
            groupColor = groupColors[6];
        } else if (s == 7) {
            groupColor = groupColors[7];
        } else if (s == 8) {
            groupColor = groupColors[8];
        } else {
            groupColor = groupColors[7];
        }


        // Creates the group with its name and colour. On success the server's data field holds the
        // new group id.
        String uid = (String) PreferenceUtils.get(mContext, AppConstants.UID_KEY, "");
        com.alibaba.fastjson.JSONObject json = new com.alibaba.fastjson.JSONObject();
        json.put("uid", uid);
        json.put("group_name", groupName);
        json.put("ui_color", groupColor);
        StringEntity entity = new StringEntity(json.toString(), AppConstants.CHARSET_NAME);
        HttpRequester.postEntity(mContext, ApiUrls.buildUrlWithParams("/api/group/edit##1.0.0##", new String[]{}, new String[]{}), entity, ContentType.APPLICATION_JSON.getMimeType(), new ApiJsonResponseHandler() {

            // Runs for every response. A non-zero error code turns the ok button back on so the
            // user can try again.
            @Override
            public void handleResponse(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
                super.handleResponse(statusCode, headers, rawJsonResponse, response);
                if (response.getError_code() != 0) {
                    okImage.setClickable(true);
                    okImage.setImageResource(R.drawable.finish_blue);
                }
            }

            // Inserts the new group at index 0 and records its id in allMemberGroupIds, so it is
            // marked as member. The saved ticks are then reapplied and checkedData is rebuilt from
            // the member flags. For example, with [A, B], B ticked and a new group C, the list
            // becomes [C, A, B]. If A has no member flag, the rows become C ticked, A unticked and
            // B ticked.
            @Override
            public void onResponseReady(BaseEntry baseEntry) {
                setResultChanged(true);
                noGroupLayout.setVisibility(View.GONE);
                groupListView.setVisibility(View.VISIBLE);
                groupNameEdit.setText("");
                AppUtils.showToast("添加分组成功");
                GroupDetail group = new GroupDetail();
                group.setGroup_name(groupName);
                group.setGroupid(baseEntry.getData());
                allGroups.add(0, group);
                // An alias of allGroups, not a copy, so flags set through list land in allGroups.
                List<GroupDetail> list = allGroups;
                allMemberGroupIds.add(baseEntry.getData());
                for (int i = 0; i < allMemberGroupIds.size(); i++) {
                    for (int j = 0; j < allGroups.size(); j++) {
                        if (allMemberGroupIds.get(i).equals(allGroups.get(j).getGroupid())) {
                            list.get(j).setMember_flag(1);
                        }
                    }
                }
                if (checkedGroupIds != null && checkedGroupIds.size() > 0) {
                    for (int i = 0; i < checkedGroupIds.size(); i++) {
                        for (int j = 0; j < allGroups.size(); j++) {
                            if (checkedGroupIds.get(i).equals(allGroups.get(j).getGroupid())
                                    ) {
                                allGroups.get(j).setMember_flag(1);
                            }
                        }
                    }
                }
                if (checkedData != null && checkedData.size() > 0) {
                    checkedData.removeAll(checkedData);
                }
                for (int i = 0; i < allGroups.size(); i++) {
                    if (allGroups.get(i).getMember_flag() == 1) {
                        AddGroupData data = new AddGroupData();
                        data.setPosition(i);
                        data.setIsChecked(true);
                        checkedData.add(data);
                    } else {
                        AddGroupData data = new AddGroupData();
                        data.setPosition(i);
                        data.setIsChecked(false);
                        checkedData.add(data);
                    }
                }

                // A new adapter is placed on the list, and the create view is then closed back to
                // the list.
                groupListView.setAdapter(new AddGroupAdapter(mContext, allGroups, allMemberGroupIds, checkedData));
                if (softKeyboardVisible) {
                    final InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(mContext.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(backImage.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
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
     * 根据Pid获取所有分组
     */
    private void loadPatientGroups() {

        // The lists and the adapter are reset before the request, so a failed load leaves an
        // empty baseline and picker rather than a stale or missing one.
        if (patientGroups != null && patientGroups.size() > 0) {
            // Also clears the diff baseline, so regroupPatient compares only against the latest
            // load.
            patientGroups.removeAll(patientGroups);
        }
        if (originalGroupIds != null && originalGroupIds.size() > 0) {
            originalGroupIds.removeAll(originalGroupIds);
        }
        if (checkedData != null && checkedData.size() > 0) {
            checkedData.removeAll(checkedData);
        }
        // The adapter is built on the current, empty patientGroups list. The response later
        // replaces patientGroups with a new list and assigns a new adapter.
        groupAdapter = new AddGroupAdapter(mContext, patientGroups, memberGroupIds, checkedData);
        String uid = (String) PreferenceUtils.get(mContext, AppConstants.UID_KEY, "");
        // Fetches the groups for this patient's pid, each carrying member_flag 1 when the patient
        // is in it.
        HttpRequester.getJson(ApiUrls.buildUrlWithParams("/api/patient/get_all_group##1.0.0##", new String[]{"pid", "uid"}, new String[]{patientPid, uid}), new ApiJsonResponseHandler() {
            @Override
            public void onResponseReady(BaseEntry baseEntry) {
                // The first returned entry is dropped before display. The remaining rows build
                // checkedData from member_flag, and the member rows become originalGroupIds. For
                // example, [X, G1 flag 1, G2 flag 0] shows G1 ticked and G2 unticked, with
                // originalGroupIds = [G1].
                patientGroups = JSON.parseArray(baseEntry.getData(), GroupDetail.class);
                if (patientGroups != null && patientGroups.size() > 0) {
                    patientGroups.remove(0);
                    // When only the dropped entry came back, the empty-state layout is shown in
                    // place of the list.
                    if (patientGroups.size() == 0) {
                        groupListView.setVisibility(View.GONE);
                        noGroupLayout.setVisibility(View.VISIBLE);
                        groupAdapter = new AddGroupAdapter(mContext, patientGroups, memberGroupIds, checkedData);
                    } else {
                        if (checkedData != null && checkedData.size() > 0) {
                            checkedData.removeAll(checkedData);
                        }
                        for (int i = 0; i < patientGroups.size(); i++) {
                            if (patientGroups.get(i).getMember_flag() == 1) {
                                AddGroupData data = new AddGroupData();
                                data.setPosition(i);
                                data.setIsChecked(true);
                                checkedData.add(data);
                            } else {
                                AddGroupData data = new AddGroupData();
                                data.setPosition(i);
                                data.setIsChecked(false);
                                checkedData.add(data);
                            }

                        }
                        groupAdapter = new AddGroupAdapter(mContext, patientGroups, memberGroupIds, checkedData);
                        groupListView.setAdapter(groupAdapter);
                        for (int i = 0; i < patientGroups.size(); i++) {
                            if (patientGroups.get(i).getMember_flag() == 1) {
                                originalGroupIds.add(patientGroups.get(i).getGroupid());
                            }
                        }

                    }
                } else {
                    // No data: a group created next goes into an empty list.
                    patientGroups = new ArrayList<GroupDetail>();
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
     * 添加该病人到所有关注病人分组
     */
    private void addPatientToGroups(List<String> selectedGroupIds) {
        // With no ticked groups, the group id stored under MY_ATTENTION_GROUP_ID_KEY is sent, so
        // confirming with no tick still adds the patient to that group.
        String[] array = null;
        if (selectedGroupIds != null && selectedGroupIds.size() > 0) {
            array = new String[selectedGroupIds.size()];
            for (int i = 0; i < selectedGroupIds.size(); i++) {
                String id = selectedGroupIds.get(i);
                array[i] = id;
            }
        } else {
            String id = (String) PreferenceUtils.get(mContext, AppConstants.MY_ATTENTION_GROUP_ID_KEY, "");
            array = new String[]{id};
        }
        String uid = (String) PreferenceUtils.get(mContext, AppConstants.UID_KEY, "");
        com.alibaba.fastjson.JSONObject json = new com.alibaba.fastjson.JSONObject();
        json.put("uid", uid);
        json.put("groupids", array);
        // The patient is identified by patientPid when it is non-empty, then by patientItem's pid.
        // Failing both, the full record fields are sent; birthday is included only when it is
        // non-null.
        if (patientPid != null && !"".equals(patientPid)) {
            json.put("pid", patientPid);
        } else if (patientItem != null && patientItem.getPid() != null && !"".equals(patientItem.getPid())) {
            json.put("pid", patientItem.getPid());
        } else {
            json.put("hospital_no", patientItem.getHosptal_no());
            json.put("patient_id", patientItem.getPatient_id());
            json.put("patient_name", patientItem.getName());
            if (patientItem.getBirthday() != null) {
                json.put("birthday", patientItem.getBirthday());
            }
            json.put("sex", patientItem.getSex());
            json.put("id_no", patientItem.getId_no());
            json.put("medical_instruance_no", patientItem.getMedical_instruance_no());
        }
        // Whenever patientItem has a non-empty hospital number, it is added even when a pid was
        // sent.
        if (patientItem != null && patientItem.getHosptal_no() != null && !"".equals(patientItem.getHosptal_no())) {
            json.put("hospital_no", patientItem.getHosptal_no());

        }

        StringEntity entity = new StringEntity(json.toString(), AppConstants.CHARSET_NAME);
        HttpRequester.postEntity(mContext, ApiUrls.buildUrlWithParams("/api/group/add_group_patient##1.0.1##", new String[]{}, new String[]{}), entity, ContentType.APPLICATION_JSON.getMimeType(), new ApiJsonResponseHandler() {

            // Runs for every response. A non-zero error code shows a retry toast.
            @Override
            public void handleResponse(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
                super.handleResponse(statusCode, headers, rawJsonResponse, response);
                if (response.getError_code() != 0) {
                    AppUtils.showToast("操作失败,请稍后重试");
                }

            }

            // The server returns the patient's pid, which is kept for later requests. The mode
            // then flips to group detail, so the manage button replaces follow and the next
            // confirm sends a regroup diff.
            @Override
            public void onResponseReady(BaseEntry baseEntry) {
                AppUtils.showToast("添加成功");
                attentionLayout.setVisibility(View.GONE);
                manageLayout.setVisibility(View.VISIBLE);
                patientPid = baseEntry.getData();
                isAllPatient = false;
                isGroupDetail = true;
                if (checkedGroupIds != null && checkedGroupIds.size() > 0) {
                    checkedGroupIds.removeAll(checkedGroupIds);
                }

            }

            @Override
            public void handleError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                super.handleError(statusCode, headers, throwable, rawJsonData, errorResponse);

            }
        });

    }

    /**
     * 重新给病人分组
     */
    private void regroupPatient(List<String> groupIds) {
        // Builds only the changes. A baseline group that is no longer ticked gets operate_type 3,
        // and a ticked group outside the baseline gets 1; unchanged groups are left out. For
        // example, a baseline of [a, b] and a selection of [b, c] send a with 3 and c with 1.
        List<ReGroup> reGroups = new ArrayList<ReGroup>();
        if (groupIds != null && groupIds.size() > 0) {
            for (int i = 0; i < originalGroupIds.size(); i++) {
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

        } else if (originalGroupIds != null && originalGroupIds.size() > 0) {
            for (int i = 0; i < originalGroupIds.size(); i++) {
                ReGroup reGroup = new ReGroup();
                reGroup.setGroupid(originalGroupIds.get(i));
                reGroup.setOperate_type(3);
                reGroups.add(reGroup);
            }
        }

        com.alibaba.fastjson.JSONObject json = new com.alibaba.fastjson.JSONObject();
        String uid = (String) PreferenceUtils.get(mContext, AppConstants.UID_KEY, "");
        json.put("uid", uid);
        json.put("pid", patientPid);
        json.put("operate_group", reGroups);

        StringEntity entity = new StringEntity(json.toString(), AppConstants.CHARSET_NAME);
        HttpRequester.postEntity(mContext, ApiUrls.buildUrlWithParams("/api/patient/regroup##1.0.0##", new String[]{}, new String[]{}), entity, ContentType.APPLICATION_JSON.getMimeType(), new ApiJsonResponseHandler() {
            // Success marks the result changed and clears the saved ticks. The baseline stays as
            // loaded until the picker is opened again.
            @Override
            public void onResponseReady(BaseEntry baseEntry) {
                setResultChanged(true);
                AppUtils.showToast("分组成功");
                if (checkedGroupIds != null && checkedGroupIds.size() > 0) {
                    checkedGroupIds.removeAll(checkedGroupIds);
                }

            }

            @Override
            public void handleError(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, BaseEntry errorResponse) {
                super.handleError(statusCode, headers, throwable, rawJsonData, errorResponse);
            }
        });

    }

    /**
     * 获取全部分组
     */
    private void loadAllGroups() {
        // A wait dialog covers the request. It is dismissed on any response and on error.
        waitDialog = CustomedDialog.getWaitInstance(mContext, "");
        waitDialog.show();
        // Until the groups load, confirm, ok and back work on an empty list.
        allGroups = new ArrayList<GroupDetail>();
        groupAdapter = new AddGroupAdapter(mContext, allGroups, allMemberGroupIds, checkedData);
        String uid = (String) PreferenceUtils.get(mContext, AppConstants.UID_KEY, "");
        HttpRequester.getJson(ApiUrls.buildUrlWithParams("/api/group/get_all##1.0.0##", new String[]{"uid"}, new String[]{uid}), new ApiJsonResponseHandler() {
            @Override
            public void handleResponse(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
                super.handleResponse(statusCode, headers, rawJsonResponse, response);
                waitDialog.dismiss();
            }

            @Override
            public void onResponseReady(BaseEntry baseEntry) {
                waitDialog.dismiss();
                // The first returned entry is dropped, and the rest append to checkedData one
                // entry per row from member_flag. checkedData must already be empty, which
                // showAddGroupPopup ensures before calling this.
                allGroups = JSON.parseArray(baseEntry.getData(), GroupDetail.class);
                if (allGroups != null) {
                    allGroups.remove(0);
                    // When only the dropped entry came back, the empty-state layout is shown and
                    // the adapter is kept on the empty list.
                    if (allGroups.size() == 0) {
                        groupListView.setVisibility(View.GONE);
                        noGroupLayout.setVisibility(View.VISIBLE);
                        groupAdapter = new AddGroupAdapter(mContext, allGroups, allMemberGroupIds, checkedData);
                    } else {
                        for (int i = 0; i < allGroups.size(); i++) {
                            if (allGroups.get(i).getMember_flag() == 1) {
                                AddGroupData data = new AddGroupData();
                                data.setPosition(i);
                                data.setIsChecked(true);
                                checkedData.add(data);
                            } else {
                                AddGroupData data = new AddGroupData();
                                data.setPosition(i);
                                data.setIsChecked(false);
                                checkedData.add(data);
                            }
                        }

                        groupAdapter = new AddGroupAdapter(mContext, allGroups, allMemberGroupIds, checkedData);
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
                    // If the data cannot be parsed into a list, an empty list with its own adapter
                    // is used, so a group created next has a list to go into.
                    groupAdapter = new AddGroupAdapter(mContext, allGroups, allMemberGroupIds, checkedData);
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
     * 创建分组
     */
    private void createGroupForExisting(final String groupName) {
        // Same request and colour choice as createGroupForAdd, but the success path updates
        // patientGroups and memberGroupIds for group-detail mode.
        Random random = new Random();
        int s = random.nextInt(8) % (8 - 0 + 1) + 0;
        String groupColor = null;
        if (s == 0) {
            groupColor = groupColors[0];
        } else if (s == 1) {
            groupColor = groupColors[1];
        } else if (s == 2) {
            groupColor = groupColors[2];
        } else if (s == 3) {
            groupColor = groupColors[3];
        } else if (s == 4) {
            groupColor = groupColors[4];
        } else if (s == 5) {
            groupColor = groupColors[5];
        } else if (s == 6) {
            groupColor = groupColors[6];
        } else if (s == 7) {
            groupColor = groupColors[7];
        } else if (s == 8) {
            groupColor = groupColors[8];
        } else {
            groupColor = groupColors[7];
        }


        String uid = (String) PreferenceUtils.get(mContext, AppConstants.UID_KEY, "");
        com.alibaba.fastjson.JSONObject json = new com.alibaba.fastjson.JSONObject();
        json.put("uid", uid);
        json.put("group_name", groupName);
        json.put("ui_color", groupColor);
        StringEntity entity = new StringEntity(json.toString(), AppConstants.CHARSET_NAME);
        HttpRequester.postEntity(mContext, ApiUrls.buildUrlWithParams("/api/group/edit##1.0.0##", new String[]{}, new String[]{}), entity, ContentType.APPLICATION_JSON.getMimeType(), new ApiJsonResponseHandler() {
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
                // Inserts the new group at index 0 and forces its id to member, so it comes up
                // ticked. Saved ticks are then reapplied, and the adapter's current ticks are
                // copied onto the shifted rows.
                setResultChanged(true);
                noGroupLayout.setVisibility(View.GONE);
                groupListView.setVisibility(View.VISIBLE);
                groupNameEdit.setText("");
                AppUtils.showToast("添加分组成功");
                GroupDetail group = new GroupDetail();
                group.setGroup_name(groupName);
                group.setGroupid(baseEntry.getData());
                patientGroups.add(0, group);
                List<GroupDetail> list = patientGroups;
                memberGroupIds.add(baseEntry.getData());
                for (int i = 0; i < memberGroupIds.size(); i++) {
                    for (int j = 0; j < patientGroups.size(); j++) {
                        if (memberGroupIds.get(i).equals(patientGroups.get(j).getGroupid())) {
                            list.get(j).setMember_flag(1);
                        }
                    }
                }
                if (checkedGroupIds != null && checkedGroupIds.size() > 0) {
                    for (int i = 0; i < checkedGroupIds.size(); i++) {
                        for (int j = 0; j < patientGroups.size(); j++) {
                            if (checkedGroupIds.get(i).equals(patientGroups.get(j).getGroupid())
                                    ) {
                                patientGroups.get(j).setMember_flag(1);
                            }
                        }
                    }
                }
                // 新分组插在首位，原有勾选位置后移一位
                List<AddGroupData> cbs = groupAdapter.getAddGroupData();
                // This pass runs after the saved-id pass and writes both states, so the adapter's
                // current ticks win for existing rows. For example, adapter rows [0 ticked, 1
                // unticked] set the flags of the new indexes 1 and 2 to 1 and 0, and index 0, the
                // new group, keeps its flag.
                if (cbs != null && cbs.size() > 0) {
                    for (int i = 0; i < cbs.size(); i++) {
                        if (cbs.get(i).isChecked()) {
                            patientGroups.get(cbs.get(i).getPosition() + 1).setMember_flag(1);
                        } else {
                            patientGroups.get(cbs.get(i).getPosition() + 1).setMember_flag(0);
                        }
                    }
                }
                // checkedData is rebuilt from the final flags, one entry per row in order.
                if (checkedData != null && checkedData.size() > 0) {
                    checkedData.removeAll(checkedData);
                }
                for (int i = 0; i < patientGroups.size(); i++) {
                    if (patientGroups.get(i).getMember_flag() == 1) {
                        AddGroupData data = new AddGroupData();
                        data.setPosition(i);
                        data.setIsChecked(true);
                        checkedData.add(data);
                    } else {
                        AddGroupData data = new AddGroupData();
                        data.setPosition(i);
                        data.setIsChecked(false);
                        checkedData.add(data);
                    }
                }

                // The field is replaced as well, so the next confirm reads the rows that include
                // the new group.
                groupAdapter = new AddGroupAdapter(mContext, patientGroups, memberGroupIds,checkedData);
                groupListView.setAdapter(groupAdapter);
                if (softKeyboardVisible) {
                    final InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(mContext.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(backImage.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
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
     * Stores a result with "data" set to true for the caller. A later setResult call, such as the
     * one on back for allPatient or addPatient callers, replaces it.
     */
    private void setResultChanged(boolean hasChange) {
        Intent intent = new Intent();
        intent.putExtra("data", hasChange);
        setResult(RESULT_OK, intent);
    }
}
