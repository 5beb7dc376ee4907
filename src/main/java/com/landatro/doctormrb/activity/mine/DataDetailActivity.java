/*
 * Lets the user edit one text value and hands it back to the activity that started this one. The
 * caller passes the field label as the "name" extra, which is used as the title and in every error
 * toast. It passes the current value as "info", which pre-fills the editor. Tapping the right-hand
 * title text checks connectivity, hides the keyboard and validates, and only valid input is
 * returned as the "data" extra with RESULT_OK.
 */
package com.landatro.doctormrb.activity.mine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.landatro.doctormrb.R;
import com.landatro.doctormrb.View.TitleBarView;
import com.landatro.doctormrb.base.BaseActivity;
import com.landatro.doctormrb.base.TextWatcherAdapter;
import com.landatro.doctormrb.utils.AppUtils;
import com.landatro.doctormrb.utils.NetworkUtils;

public class DataDetailActivity extends BaseActivity {

    private TitleBarView titleBar;
    private Context context;
    private EditText editText;
    private InputTextWatcher textWatcher;
    private String info;
    private String name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_detail);
        addActivity(this);
        context = this;
        // info is null when the caller sends no such extra, and initViews then skips pre-filling.
        info = getIntent().getStringExtra("info");
        name = getIntent().getStringExtra("name");
        // initViews must run before addTextWatcher because initViews is what assigns editText.
        initViews();
        addTextWatcher();
    }

    /**
     * 检测编辑框数据格式,并提交
     */
    private void submit() {
        // Checks stop at the first failure: empty, then fewer than 2 characters, then a character
        // outside the allowed set. For example "a" fails the length check, "ab-1" fails the
        // pattern, and "ab1" is returned.
        String data = editText.getText().toString();
        if (TextUtils.isEmpty(data)) {
            AppUtils.showToast("请填写" + name);
        } else if (data.length() < 2) {
            AppUtils.showToast("请填写正确的" + name);
        } else if (!isValidText(data)) {
            AppUtils.showToast(name + "只能包含中文、英文和数字");
        } else {
            // The activity finishes only on this branch, so a rejected value keeps the screen open
            // for correction.
            Intent intent = new Intent();
            intent.putExtra("data", data);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }


    /**
     * 初始化控件
     */
    private void initViews() {
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setTitleText(name);
        titleBar.setBtnLeft(R.drawable.left_arrow);
        titleBar.setTitleBarBackGroundColor(getResources().getColor(R.color.regist_bar_color));
        titleBar.setRightText("保存");
        titleBar.setBtnLeftOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput(DataDetailActivity.this.context, editText);
                // No result is set here, so the caller receives the default RESULT_CANCELED.
                finish();
            }
        });
        titleBar.setTextRightOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty network type is treated as no connection, and the save is abandoned
                // before any validation.
                if (TextUtils.isEmpty(NetworkUtils.getNetworkType(mContext))) {
                    AppUtils.showToast("网络连接超时，请稍后重试");
                    return;
                }
                hideSoftInput(DataDetailActivity.this.context, editText);
                submit();
            }
        });
        editText = (EditText) findViewById(R.id.et_good_field);
        // Focuses the field and asks the input method to show the keyboard so typing can start at
        // once.
        editText.requestFocus();
        editText.performClick();
        final InputMethodManager inputManager = (InputMethodManager) editText.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(editText, 0);
        // The placeholder value is not copied into the field, so the user starts empty. Otherwise
        // the cursor goes after the pre-filled text.
        if ((info != null) && !"请填写".equals(info)) {
            editText.setText(info);
            editText.setSelection(info.length());
        }
    }

    /**
     * 添加editText文本监听
     */
    private void addTextWatcher() {
        textWatcher = new InputTextWatcher();
        editText.addTextChangedListener(textWatcher);
    }

    public class InputTextWatcher extends TextWatcherAdapter {
        @Override
        public void afterTextChanged(Editable s) {
            String pwd = s.toString();
        }
    }

    private void hideSoftInput(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view's window token, so the view passed in must be attached to a window.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * 正则表达式规则验证监测
     */
    public static boolean isValidText(String text) {
        // Allows letters, digits and the CJK unified ideograph range only, with at least one
        // character. matches() must cover the whole string, so a single space or punctuation mark
        // rejects it.
        String regExp = "^[a-z0-9A-Z\u4e00-\u9fa5]+$";
        return text.matches(regExp);

    }
}
