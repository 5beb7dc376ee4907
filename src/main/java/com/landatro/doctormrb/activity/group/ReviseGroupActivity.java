/*
 * Lets the user create a new group or change an existing one, setting a name, an optional
 * description and one of nine colour swatches. onCreate reads the intent extras and sets the add
 * or edit flag. initTitleBar then wires the title bar, calls initColorViews to mark the starting
 * colour, and prefills the text fields in edit mode. Tapping a swatch runs onClick, which clears
 * every check mark and records the new colour name in groupColor. Tapping 保存 disables that button
 * and calls submitGroup, which validates the name and posts JSON; any failure re-enables the
 * button, and success sets a result and finishes.
 */
package com.landatro.doctormrb.activity.group;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.View.ContainsEmojiEditText;
import com.landatro.doctormrb.View.TitleBarView;
import com.landatro.doctormrb.base.BaseActivity;
import com.landatro.doctormrb.base.BaseEntry;
import com.landatro.doctormrb.base.TextWatcherAdapter;
import com.landatro.doctormrb.http.ApiJsonResponseHandler;
import com.landatro.doctormrb.http.ApiUrls;
import com.landatro.doctormrb.http.HttpRequester;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.AppUtils;
import com.landatro.doctormrb.utils.PreferenceUtils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.Random;

/**
 * Implements OnClickListener itself, so the nine swatch views share one handler that switches on
 * the view id.
 */
public class ReviseGroupActivity extends BaseActivity implements OnClickListener {

    private EditText groupNameEdit;
    private ContainsEmojiEditText describeEdit;
    private TitleBarView titleBar;
    private ImageView colorImage1, colorImage2, colorImage3,
            colorImage4, colorImage5, colorImage6, colorImage7, colorImage8, colorImage9;
    /**
     * Exactly one of these becomes true in onCreate: isAdd when the where extra equals add, and
     * isEdit for any other value, including a missing extra.
     */
    private boolean isAdd, isEdit;
    /**
     * Raw where extra. It is compared with the constant first, so a null value selects edit mode
     * instead of throwing.
     */
    String where;
    private String groupId;
    private String groupName;
    /**
     * Colour names sent to the server as ui_color. Index i matches swatch colorImage(i+1), so
     * index 0 is color1 on colorImage1.
     */
    private String[] colorNames = {"color1", "color2", "color3", "color4",
            "color5", "color6", "color7", "color8", "color9"};//分组颜色名称
    /**
     * The chosen colour name. It comes from the groupColor extra in edit mode and is picked at
     * random in add mode, and every swatch tap replaces it.
     */
    private String groupColor;
    private TitleWatcher titleWatcher;
    private String groupDescribe;

    /**
     * Warns when the name reaches exactly 20 characters. The test is equality, so a length above
     * 20 shows no toast.
     */
    public class TitleWatcher extends TextWatcherAdapter {
        @Override
        public void afterTextChanged(Editable s) {
            String str = s.toString();
            if (str.length() == 20) {
                AppUtils.showToast("分组名不能超过20个字");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_revise_group);
        where = getIntent().getStringExtra("where");
        groupId = getIntent().getStringExtra("groupId");
        groupName = getIntent().getStringExtra("groupName");
        groupDescribe = getIntent().getStringExtra("describe");
        // Any where value other than add, null included, is treated as an edit, and only the edit
        // path reads the incoming colour.
        if ("add".equals(where)) {//添加分组
            isAdd = true;
        } else {//修改分组
            isEdit = true;
            groupColor = getIntent().getStringExtra("groupColor");
        }
        // Must run after the flags are set, because the title text, the swatch setup and the field
        // prefill all branch on them.
        initTitleBar();
    }

    private void initTitleBar() {
        titleWatcher = new TitleWatcher();
        where = getIntent().getStringExtra("where");
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        if (isAdd) {
            titleBar.setTitleText("添加分组");
        } else {
            titleBar.setTitleText("修改分组");
        }
        titleBar.setBtnLeft(R.drawable.left_arrow);
        titleBar.setLeftText("分组");
        titleBar.setRightText("保存");
        // Disables and greys the save text before submitting, so a second tap cannot send a
        // duplicate request. submitGroup and its callbacks restore clickable true and blue_color
        // whenever the request is rejected or fails.
        titleBar.setTextRightOnclickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                //防止重复点击
                titleBar.getRightText().setClickable(false);
                titleBar.getRightText().setTextColor(getResources().getColor(R.color.no_click_text_color));
                submitGroup();
            }
        });
        titleBar.setRealativeLeftOnclickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ReviseGroupActivity.this.hideKeyboard();
                finish();
            }
        });
        titleBar.setTitleBarBackGroundColor(getResources().getColor(R.color.gray_bg_color));
        // Runs before the text fields are bound. initColorViews needs isEdit and, in edit mode,
        // groupColor to be set already.
        initColorViews();
        groupNameEdit = (EditText) findViewById(R.id.et_group_name);
        groupNameEdit.addTextChangedListener(titleWatcher);
        describeEdit = (ContainsEmojiEditText) findViewById(R.id.et_group_describe);
        if (isEdit) {
            // Prefills only non-empty values and puts the cursor at the end; for example, a
            // 5-character name leaves the selection at 5.
            if (groupName != null && !"".equals(groupName)) {
                groupNameEdit.setText(groupName);
                groupNameEdit.setSelection(groupName.length());
            }
            if (groupDescribe != null && !"".equals(groupDescribe)) {
                describeEdit.setText(groupDescribe);
                describeEdit.setSelection(groupDescribe.length());
            }
        }
    }

    private void initColorViews() {
        colorImage1 = (ImageView) findViewById(R.id.iv_group_color1);
        colorImage2 = (ImageView) findViewById(R.id.iv_group_color2);
        colorImage3 = (ImageView) findViewById(R.id.iv_group_color3);
        colorImage4 = (ImageView) findViewById(R.id.iv_group_color4);
        colorImage5 = (ImageView) findViewById(R.id.iv_group_color5);
        colorImage6 = (ImageView) findViewById(R.id.iv_group_color6);
        colorImage7 = (ImageView) findViewById(R.id.iv_group_color7);
        colorImage8 = (ImageView) findViewById(R.id.iv_group_color8);
        colorImage9 = (ImageView) findViewById(R.id.iv_group_color9);
        colorImage1.setOnClickListener(this);
        colorImage2.setOnClickListener(this);
        colorImage3.setOnClickListener(this);
        colorImage4.setOnClickListener(this);
        colorImage5.setOnClickListener(this);
        colorImage6.setOnClickListener(this);
        colorImage7.setOnClickListener(this);
        colorImage8.setOnClickListener(this);
        colorImage9.setOnClickListener(this);
        if (isEdit) {
            // Scans all nine names and checks the swatch whose name equals the incoming colour. No
            // swatch is checked if nothing matches. groupColor stays as received, so saving
            // without a tap resends the same value.
            for (int i = 0; i < 9; i++) {
                if (groupColor.equals(colorNames[i])) {
                    if (i == 0)
                        colorImage1.setImageResource(R.drawable.check);
                    else if (i == 1) colorImage2.setImageResource(R.drawable.check);

                    else if (i == 2) colorImage3.setImageResource(R.drawable.check);

                    else if (i == 3) colorImage4.setImageResource(R.drawable.check);

                    else if (i == 4) colorImage5.setImageResource(R.drawable.check);

                    else if (i == 5) colorImage6.setImageResource(R.drawable.check);

                    else if (i == 6)
                        colorImage7.setImageResource(R.drawable.check);
                    else if (i == 7) colorImage8.setImageResource(R.drawable.check);

                    else if (i == 8) colorImage9.setImageResource(R.drawable.check);

                    else
                        colorImage7.setImageResource(R.drawable.check);
                }
            }
        } else {
            //产生8以内随机整数
            int max = 8, min = 0;
            Random ran1 = new Random();
            // nextInt(8) returns 0 to 7, and any of those modulo 9 is unchanged, so the value
            // stays 0 to 7. For example, 5 stores colorNames[5], which is color6, and checks
            // colorImage6.
            int randomNum = ran1.nextInt(max) % (max - min + 1) + min;
            // Each numbered branch both checks a swatch and stores the matching name, so the
            // screen and the value sent to the server agree from the start.
            if (randomNum == 0) {
                colorImage1.setImageResource(R.drawable.check);
                groupColor = colorNames[0];
            } else if (randomNum == 1) {
                groupColor = colorNames[1];
                colorImage2.setImageResource(R.drawable.check);
            } else if (randomNum == 2) {
                groupColor = colorNames[2];
                colorImage3.setImageResource(R.drawable.check);
            } else if (randomNum == 3) {
                groupColor = colorNames[3];
                colorImage4.setImageResource(R.drawable.check);
            } else if (randomNum == 4) {
                groupColor = colorNames[4];
                colorImage5.setImageResource(R.drawable.check);
            } else if (randomNum == 5) {
                groupColor = colorNames[5];
                colorImage6.setImageResource(R.drawable.check);
            } else if (randomNum == 6) {
                groupColor = colorNames[6];
                colorImage7.setImageResource(R.drawable.check);
            } else if (randomNum == 7) {
                groupColor = colorNames[7];
                colorImage8.setImageResource(R.drawable.check);
            } else if (randomNum == 8) {
                groupColor = colorNames[8];
                colorImage9.setImageResource(R.drawable.check);
            } else {
                groupColor = colorNames[7];
                colorImage7.setImageResource(R.drawable.check);
            }
        }

    }

    @Override
    public void onClick(View v) {
        // Each case first clears all check marks, so at most one swatch shows a check after a tap.
        // The string set here matches colorNames for that swatch. Clicks from other views reach
        // default and change nothing.
        switch (v.getId()) {

            case R.id.iv_group_color1:
                clearColorSelection();
                colorImage1.setImageResource(R.drawable.check);
                groupColor = "color1";
                break;
            case R.id.iv_group_color2:
                clearColorSelection();
                colorImage2.setImageResource(R.drawable.check);
                groupColor = "color2";
                break;
            case R.id.iv_group_color3:
                clearColorSelection();
                colorImage3.setImageResource(R.drawable.check);
                groupColor = "color3";
                break;
            case R.id.iv_group_color4:
                clearColorSelection();
                colorImage4.setImageResource(R.drawable.check);
                groupColor = "color4";
                break;
            case R.id.iv_group_color5:
                clearColorSelection();
                colorImage5.setImageResource(R.drawable.check);
                groupColor = "color5";
                break;
            case R.id.iv_group_color6:
                clearColorSelection();
                colorImage6.setImageResource(R.drawable.check);
                groupColor = "color6";
                break;
            case R.id.iv_group_color7:
                clearColorSelection();
                colorImage7.setImageResource(R.drawable.check);
                groupColor = "color7";
                break;
            case R.id.iv_group_color8:
                clearColorSelection();
                colorImage8.setImageResource(R.drawable.check);
                groupColor = "color8";
                break;
            case R.id.iv_group_color9:
                clearColorSelection();
                colorImage9.setImageResource(R.drawable.check);
                groupColor = "color9";
                break;
            default:
        }
    }

    /**
     * 清除颜色选择
     */
    private void clearColorSelection() {
        // Removes the check from every swatch by setting a null bitmap. Callers set the check on
        // the new choice afterwards, so this must run first.
        colorImage1.setImageBitmap(null);
        colorImage2.setImageBitmap(null);
        colorImage3.setImageBitmap(null);
        colorImage4.setImageBitmap(null);
        colorImage5.setImageBitmap(null);
        colorImage6.setImageBitmap(null);
        colorImage7.setImageBitmap(null);
        colorImage8.setImageBitmap(null);
        colorImage9.setImageBitmap(null);
    }

    /**
     * 修改分组或添加分组
     */
    public void submitGroup() {
        // These locals shadow the fields of the same name, so the fields keep the values that came
        // with the intent.
        String groupName = groupNameEdit.getText().toString();
        String groupDescribe = describeEdit.getText().toString();
        // Each validation failure re-enables the save text and restores its blue colour, because
        // the click handler disabled it before calling here.
        if (TextUtils.isEmpty(groupName)) {
            AppUtils.showToast("分组名不能为空");
            titleBar.getRightText().setClickable(true);
            titleBar.getRightText().setTextColor(getResources().getColor(R.color.blue_color));

        } else if (!isValidGroupName(groupName)) {
            AppUtils.showToast("分组名只能包含中文、英文和数字");
            titleBar.getRightText().setClickable(true);
            titleBar.getRightText().setTextColor(getResources().getColor(R.color.blue_color));

        } else {
            // Edit and add post to the same endpoint. The edit body identifies the group by
            // groupid, while the add body carries the stored uid and no groupid.
            if (isEdit) {
                //修改分组
                JSONObject callToObj = new JSONObject();
                callToObj.put("groupid", groupId);
                callToObj.put("group_name", groupName);
                callToObj.put("describe_txt", groupDescribe);
                callToObj.put("ui_color", groupColor);
                // The JSON text is encoded with AppConstants.CHARSET_NAME and sent with the
                // application/json MIME type.
                StringEntity entity = new StringEntity(callToObj.toString(),
                        AppConstants.CHARSET_NAME);
                HttpRequester.postEntity(mContext,
                        ApiUrls.buildUrlWithParams("/api/group/edit##1.0.0##", new
                                        String[]{},
                                new String[]{}),
                        entity, ContentType.APPLICATION_JSON.getMimeType(), new ApiJsonResponseHandler() {
                            @Override

                            public void handleResponse(int statusCode, Header[] headers,
                                                       String rawJsonResponse, BaseEntry response) {
                                super.handleResponse(statusCode, headers, rawJsonResponse, response);

                                // A reply with a non-zero error_code re-enables the save text so
                                // the user can retry. When error_code is 0 the button stays
                                // disabled.
                                if (response.getError_code() != 0) {
                                    titleBar.getRightText().setClickable(true);
                                    titleBar.getRightText().setTextColor(getResources().getColor(R.color.blue_color));
                                }
                            }

                            @Override
                            public void onResponseReady(BaseEntry baseEntry) {
                                // isEdit is always true inside this branch, so the edited values
                                // are always set as the result before the activity closes.
                                if (isEdit) {
                                    returnEditedResult();
                                }

                                hideKeyboard();
                                finish();
                            }

                            @Override
                            public void handleError(int statusCode, Header[] headers,
                                                    Throwable throwable, String rawJsonData,
                                                    BaseEntry errorResponse) {
                                super.handleError(statusCode, headers, throwable, rawJsonData,
                                        errorResponse);
                                // A transport or server error also restores the save text.
                                titleBar.getRightText().setClickable(true);
                                titleBar.getRightText().setTextColor(getResources().getColor(R.color.blue_color));
                            }
                        });
            } else {
                // The uid is read from stored preferences and defaults to an empty string when
                // none is saved.
                String uid = (String) PreferenceUtils.get(mContext, AppConstants.UID_KEY, "");
                JSONObject callToObj = new JSONObject();
                callToObj.put("uid", uid);
                callToObj.put("group_name", groupName);
                callToObj.put("describe_txt", groupDescribe);
                callToObj.put("ui_color", groupColor);

                StringEntity entity = new StringEntity(callToObj.toString(),
                        AppConstants.CHARSET_NAME);
                HttpRequester.postEntity(mContext,
                        ApiUrls.buildUrlWithParams("/api/group/edit##1.0.0##", new
                                        String[]{},
                                new String[]{}),
                        entity, ContentType.APPLICATION_JSON.getMimeType(), new ApiJsonResponseHandler() {
                            @Override

                            public void handleResponse(int statusCode, Header[] headers,
                                                       String rawJsonResponse, BaseEntry response) {
                                super.handleResponse(statusCode, headers, rawJsonResponse, response);
                                if (response.getError_code() != 0) {
                                    titleBar.getRightText().setClickable(true);
                                    titleBar.getRightText().setTextColor(getResources().getColor(R.color.blue_color));
                                }
                            }

                            @Override
                            public void onResponseReady(BaseEntry baseEntry) {
                                hideKeyboard();
                                // A successful add reports only a true flag under data, not the
                                // new group's fields.
                                setResultChanged(true);
                                finish();
                            }

                            @Override
                            public void handleError(int statusCode, Header[] headers,
                                                    Throwable throwable, String rawJsonData,
                                                    BaseEntry errorResponse) {
                                super.handleError(statusCode, headers, throwable, rawJsonData,
                                        errorResponse);
                                titleBar.getRightText().setClickable(true);
                                titleBar.getRightText().setTextColor(getResources().getColor(R.color.blue_color));
                            }
                        });
            }
        }

    }

    /**
     * 标识了分组信息改变了
     */
    private void setResultChanged(boolean change) {
        // Sets RESULT_OK with a boolean data extra. Only the add path calls it, after a successful
        // request.
        Intent data = new Intent();
        data.putExtra("data", change);
        this.setResult(RESULT_OK, data);
    }

    /**
     * 返回修改后的结果
     */
    private void returnEditedResult() {
        // Builds the edit result from the field text as it reads when the response arrives, plus
        // groupColor and hasChange true, under RESULT_OK.
        Intent data = new Intent();
        data.putExtra("group_name", groupNameEdit.getText().toString());
        data.putExtra("group_describe", describeEdit.getText().toString());
        data.putExtra("group_color", groupColor);
        data.putExtra("hasChange", true);
        this.setResult(RESULT_OK, data);
    }

    public static boolean isValidGroupName(String name) {
        // Accepts one or more ASCII letters, digits or characters from U+4E00 to U+9FA5. matches
        // tests the whole string, so spaces and punctuation anywhere fail, and an empty string
        // fails because of the plus.
        String regex = "^[a-z0-9A-Z\u4e00-\u9fa5]+$";
        return name.matches(regex);
    }
}
