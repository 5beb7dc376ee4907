/*
 * Shows the groups passed in the intent as a draggable list and saves a new order by posting each
 * group id with its position to the resort API. onCreate turns the intent's GroupDetail list into
 * DataBean rows for DragListAdapter. Leaving through the back button or back key asks for
 * confirmation when the adapter holds backup items, and the result extra "data" tells the caller
 * whether the order was saved. A two-step guide runs once per install: the first popup appears
 * when the window gains focus, closing it opens the second, and closing the second hides the
 * overlay and stores a preference marker.
 */
package com.landatro.doctormrb.activity.group;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.View.CustomedDialog;
import com.landatro.doctormrb.View.DragListView;
import com.landatro.doctormrb.adapter.DragListAdapter;
import com.landatro.doctormrb.base.BaseActivity;
import com.landatro.doctormrb.base.BaseEntry;
import com.landatro.doctormrb.bean.DataBean;
import com.landatro.doctormrb.bean.GroupDetail;
import com.landatro.doctormrb.bean.SortBean;
import com.landatro.doctormrb.http.ApiJsonResponseHandler;
import com.landatro.doctormrb.http.ApiUrls;
import com.landatro.doctormrb.http.HttpRequester;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.AppUtils;
import com.landatro.doctormrb.utils.DensityUtils;
import com.landatro.doctormrb.utils.PreferenceUtils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述: 分组管理排序
 */
public class GroupSortActivity extends BaseActivity implements View.OnClickListener {

    private DragListView dragListView;
    private LinearLayout backLayout;// 返回
    private PopupWindow firstGuidePopup;// 新手引导1
    private PopupWindow secondGuidePopup;// 新手引导2
    /**
     * Rows built from groupList in intent order; saving uses this order when the adapter has no
     * backup items.
     */
    private List<DataBean> dataList;
    /**
     * Read from the intent extra "list"; stays null when the extra is absent.
     */
    private List<GroupDetail> groupList;
    private View rootView;
    private DragListAdapter adapter;
    /**
     * Dim overlay shown with the first guide and hidden only when the second guide is dismissed.
     */
    private FrameLayout contentBgFrame;
    private FrameLayout nullStateFrame;  // 空状态
    ImageView nextGuideButton;
    ImageView knowButton;
    ImageView dragItemImage;
    private LinearLayout saveLayout;// 保存排序
    private TextView saveText;
    private CustomedDialog confirmDialog;
    private int screenWidth;
    /**
     * Set in onCreate from the stored preference and read only by onWindowFocusChanged.
     */
    private boolean shouldShowGuide;// 是否需要显示引导，本地判断
    /**
     * Cleared once the first guide is closed, so later focus changes do not show it again.
     */
    private boolean guideVisible = true; // 第一条引导尚未关闭
    /**
     * True only for more than one group; it gates both the guide and the save request.
     */
    private boolean hasMultipleGroups;  // 有多个分组

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inflated root is kept because both guide popups use it as their anchor.
        rootView = View.inflate(this, R.layout.activity_group_sort, null);
        setContentView(rootView);
        // The default value is used when the key was never stored, which leaves the guide on; only
        // the marker written by the second guide's dismiss listener turns it off.
        String user_guide = (String) PreferenceUtils.get(mContext, AppConstants.USER_GUIDE_KEY, "");

        if ("User_Guide".equals(user_guide)) {
            shouldShowGuide = false;
        } else {
            shouldShowGuide = true;
        }

        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        // The unchecked cast needs the extra to be a serialized List of GroupDetail, or a
        // ClassCastException follows.
        groupList = (List<GroupDetail>) getIntent().getSerializableExtra("list");


        // Null, empty or single-group input leaves hasMultipleGroups false.
        if (groupList != null && groupList.size() > 1) {
            hasMultipleGroups = true;
        }


        // dataList keeps the order received in the intent, and stays empty without the list.
        // patient_count must be a decimal integer string, or parseInt throws NumberFormatException.
        dataList = new ArrayList<>();
        for (int i = 0; groupList != null && i < groupList.size(); i++) {
            DataBean bean = new DataBean();
            bean.setGroup_id(groupList.get(i).getGroupid());
            bean.setCount(Integer.parseInt(groupList.get(i).getPatient_count()));
            bean.setGroup_color(groupList.get(i).getUi_color());
            bean.setTitle(groupList.get(i).getGroup_name());
            dataList.add(bean);
        }

        // The adapter must exist before initViews, which attaches it to the list view.
        adapter = new DragListAdapter(this, dataList);
        initViews();
        // The first guide's dismiss listener shows secondGuidePopup, so that popup must be built
        // before the first guide can be closed.
        initSecondGuide();


    }

    private void initViews() {
        nullStateFrame = (FrameLayout) findViewById(R.id.frame_null_state);
        dragListView = (DragListView) findViewById(R.id.listview);
        // A null or empty list shows the empty-state frame and hides the list.
        if (groupList == null || groupList.size() == 0) {
            nullStateFrame.setVisibility(View.VISIBLE);
            dragListView.setVisibility(View.GONE);
        } else {
            nullStateFrame.setVisibility(View.GONE);
            dragListView.setVisibility(View.VISIBLE);
        }
        contentBgFrame=(FrameLayout)findViewById(R.id.frame_content_bg);
        backLayout = (LinearLayout) findViewById(R.id.line_back_group);// 返回
        saveLayout = (LinearLayout) findViewById(R.id.line_save);// 保存排序
        saveText = (TextView) findViewById(R.id.tv_save);
        dragListView.setAdapter(adapter);
        backLayout.setOnClickListener(this);
        saveLayout.setOnClickListener(this);
        // 初始化新手引导
        initFirstGuide();
    }





    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus arrives after layout, so the drag icon has its size and position. Focus also
        // returns after each dialog or popup closes, which is why guideVisible is checked.
        if (hasFocus) {
            //该Window获取到了焦点
            if (guideVisible && shouldShowGuide && hasMultipleGroups) {
                showFirstGuide();
            }
        }
    }

    private void showFirstGuide() {
        // Uses the row at position 1. hasMultipleGroups guarantees that row exists. getItemView
        // returns the on-screen child, or a new unattached view when that row is scrolled off.
        dragItemImage = (ImageView) getItemView(1, dragListView).findViewById(R.id.drag_list_item_image);
        // 获取拖动图标的大小以及y轴的位置
        int h = dragItemImage.getMeasuredHeight();
        int w = dragItemImage.getMeasuredWidth();
        int[] mLocation = new int[2];
        int px = DensityUtils.dp2px(mContext, 16);
        dragItemImage.getLocationOnScreen(mLocation);//获取在屏幕上的绝对坐标
        Rect mRect = new Rect();//Rect封闭类
        mRect.set(mLocation[0], mLocation[1], mLocation[0] + dragItemImage.getWidth(),
                mLocation[1] + dragItemImage.getHeight());

        // With TOP|RIGHT gravity, x is measured from the root's right edge. For example, with a
        // 48px icon and 16dp = 48px, x = 48 - 24 = 24. If the icon's top is at 600, y = 600 - 24 =
        // 576.
        firstGuidePopup.showAtLocation(rootView, Gravity.TOP | Gravity.RIGHT, px - w / 2, mLocation[1] - h / 2);
        contentBgFrame.setVisibility(View.VISIBLE);
    }


    @Override
    public void onClick(View v) {
        // Handles the back button, the save button and the two guide buttons, which are registered
        // with this activity as their listener.
        switch (v.getId()) {
            case R.id.line_back_group:
                List<DataBean> list1 = adapter.getBackupItems();
                // The back button asks for confirmation only when the backup list has more than
                // one item; otherwise it leaves at once.
                if (list1 != null && list1.size() > 1) {
                    confirmDialog = CustomedDialog
                            .getInstance(mContext, CustomedDialog.MODE_ALERT,
                                    "",
                                    "您刚调整的分组顺序还没有保存，确定要返回吗？",
                                    "确定",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            confirmDialog.dismiss();
                                            // The result is set before finish so the caller reads
                                            // "data" as false.
                                            setChangeResult(false);
                                            finish();
                                        }
                                    },
                                    "取消",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            confirmDialog.dismiss();
                                        }
                                    });
                } else {
                    setChangeResult(false);
                    finish();
                }
                break;
            case R.id.line_save:
                // With zero or one group there is nothing to reorder, so the activity finishes
                // without setting a result.
                if (!hasMultipleGroups) {  // 如果不是多个群组
                    finish();
                } else {
                    List<SortBean> sortBeans = new ArrayList<>();
                    List<DataBean> list = adapter.getBackupItems();
                    if (list != null && list.size() > 0) {
                        // Each group's list index becomes its group_order, starting at 0. For
                        // example, backup rows [B, A, C] give B→0, A→1, C→2.
                        for (int i = 0; i < list.size(); i++) {
                            SortBean sortBean = new SortBean();
                            sortBean.setGroupid(list.get(i).getGroup_id());
                            sortBean.setGroup_order(i);
                            sortBeans.add(sortBean);
                        }
                    } else {
                        // Without backup items, the original intent order is sent.
                        for (int i = 0; i < dataList.size(); i++) {
                            SortBean sortBean = new SortBean();
                            sortBean.setGroupid(dataList.get(i).getGroup_id());
                            sortBean.setGroup_order(i);
                            sortBeans.add(sortBean);
                        }
                    }
                    JSONArray array = new JSONArray();
                    array.addAll(sortBeans);
                    array.toString();
                    StringEntity stringEntity = new StringEntity(
                            array.toString(),
                            AppConstants.CHARSET_NAME);
                    // The JSON array is the request body. Nothing changes locally until the server
                    // responds.
                    HttpRequester.postEntity(mContext,
                            ApiUrls.buildUrlWithParams("/api/group/resort##1.0.1##",
                                    new String[]{}, new String[]{}),
                            stringEntity,
                            ContentType.APPLICATION_JSON.getMimeType(),
                            new ApiJsonResponseHandler() {
                                @Override
                                public void onResponseReady(BaseEntry baseEntry) {
                                    // Only a successful response reports "data" as true and closes
                                    // the screen.
                                    setChangeResult(true);
                                    AppUtils.showToast("分组排序成功");
                                    finish();
                                }

                                @Override
                                public void handleError(int statusCode,
                                                        Header[] headers,
                                                        Throwable throwable,
                                                        String rawJsonData,
                                                        BaseEntry errorResponse) {
                                    // Errors go to the base handler, and the activity stays open,
                                    // so the user can try saving again.
                                    super.handleError(statusCode, headers, throwable, rawJsonData, errorResponse);
                                }
                            });
                }

                break;
            case R.id.iv_next:
                // Dismissing runs the popup's dismiss listener, which opens the second guide.
                firstGuidePopup.dismiss();
                guideVisible = false;
                break;
            case R.id.iv_know:
                // Dismissing runs the second popup's dismiss listener, which hides the overlay and
                // stores the marker.
                secondGuidePopup.dismiss();
                break;
        }
    }

    public void initFirstGuide() {
        View contentView = LayoutInflater.from(this).inflate(
                R.layout.popupwindow_user_guide01, null);
        nextGuideButton = (ImageView) contentView.findViewById(R.id.iv_next);
        nextGuideButton.setOnClickListener(this);
        // 60 × 2.4 gives a popup width of 144dp.
        int wodth = DensityUtils.dp2px(mContext, 60 * 2.4f);

        firstGuidePopup = new PopupWindow(contentView, wodth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        firstGuidePopup.setFocusable(true);
        firstGuidePopup.setTouchable(true);
        firstGuidePopup.setOutsideTouchable(true);
        // A background drawable lets an outside tap or the back key also dismiss the popup. Any of
        // these dismissals runs the listener below and moves on to the second guide.
        firstGuidePopup.setBackgroundDrawable(new BitmapDrawable());
        firstGuidePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // 第一条引导关闭之后，显示第二条引导
                guideVisible = false;
                // Places the second guide 16dp in from the right edge and half the save text's
                // height above its top.
                int h = saveText.getMeasuredHeight();
                saveText.getMeasuredWidth();
                int[] mLocation = new int[2];
                saveText.getLocationOnScreen(mLocation);//获取在屏幕上的绝对坐标
                Rect mRect = new Rect();//Rect封闭类
                int dip = DensityUtils.dp2px(mContext, 16);
                mRect.set(mLocation[0], mLocation[1], mLocation[0] + saveText.getWidth(),
                        mLocation[1] + saveText.getHeight());
                secondGuidePopup.showAtLocation(rootView, Gravity.TOP | Gravity.RIGHT, dip, mLocation[1] - h / 2);
            }
        });
    }

    /**
     * 分组信息设置是否变化
     *
     * @param change
     */
    private void setChangeResult(boolean change) {
        // The result code is always RESULT_OK; only the boolean under "data" tells the caller
        // whether the order was saved.
        Intent intent = new Intent();
        intent.putExtra("data", change);
        setResult(Activity.RESULT_OK, intent);
    }

    public void initSecondGuide() {
        View contentView = LayoutInflater.from(this).inflate(
                R.layout.popupwindow_user_guide02, null);
        knowButton = (ImageView) contentView.findViewById(R.id.iv_know);
        knowButton.setOnClickListener(this);
        // The second guide is a fixed 208dp wide and as tall as its content.
        int wodth = DensityUtils.dp2px(mContext, 208.0F);
        secondGuidePopup = new PopupWindow(contentView, wodth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        secondGuidePopup.setFocusable(true);
        secondGuidePopup.setTouchable(true);
        secondGuidePopup.setOutsideTouchable(true);
        secondGuidePopup.setBackgroundDrawable(new BitmapDrawable());
        // 引导结束后隐藏遮罩，并记录引导已显示
        secondGuidePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Hiding the overlay and storing the marker here ends the guide on any dismissal
                // of the second popup, by button, outside tap or back key.
                contentBgFrame.setVisibility(View.GONE);
                PreferenceUtils.put(mContext, AppConstants.USER_GUIDE_KEY,
                        "User_Guide");
            }
        });
    }

    public View getItemView(int pos, ListView listView) {
        // Maps a list position to a view. For example, with first visible position 3 and 5
        // children, the visible range is 3–7, and position 5 is child index 2.
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition =
                firstListItemPosition + listView.getChildCount() - 1;
        View view;
        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            // A row outside the visible range is built fresh from the adapter with no recycled
            // view, so it is not attached to the window.
            view = listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            view = listView.getChildAt(childIndex);
        }
        return view;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is handled on ACTION_DOWN and returns true, so the default finish never
        // runs without this check.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            List<DataBean> list = adapter.getBackupItems();
            // Unlike the back button, the back key asks for confirmation when the backup list has
            // any items at all.
            if (list != null && list.size() > 0) {
                confirmDialog = CustomedDialog
                        .getInstance(mContext, CustomedDialog.MODE_ALERT,
                                "",
                                "您刚调整的分组顺序还没有保存，确定要返回吗？",
                                "确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        confirmDialog.dismiss();
                                        setChangeResult(false);
                                        finish();
                                    }
                                },
                                "取消",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        confirmDialog.dismiss();
                                    }
                                });
            } else {
                setChangeResult(false);
                finish();
            }
            return true;
        }
        // Other keys keep their default handling.
        return super.onKeyDown(keyCode, event);
    }
}
