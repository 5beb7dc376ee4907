/*
 * Edits one free-text field passed in through the "info" extra and hands the edited text back to
 * the caller. The title bar's save text first checks that a network type is reported, then hides
 * the keyboard and, if the text is non-empty, returns it as the "data" extra with RESULT_OK. The
 * back arrow hides the keyboard and finishes without setting a result. A TextCountWatcher keeps a
 * "length/400" counter in step with the input.
 */
package com.landatro.doctormrb.activity.mine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.landatro.doctormrb.R;
import com.landatro.doctormrb.View.ContainsEmojiEditText;
import com.landatro.doctormrb.View.TitleBarView;
import com.landatro.doctormrb.base.BaseActivity;
import com.landatro.doctormrb.base.TextWatcherAdapter;
import com.landatro.doctormrb.utils.AppUtils;
import com.landatro.doctormrb.utils.NetworkUtils;

/**
 * 修改擅长领域
 */
public class GoodAtFieldActivity extends BaseActivity {

    private TitleBarView titleBar;
    private ContainsEmojiEditText inputEdit;
    private TextCountWatcher textWatcher;

    private TextView countText;

    /**
     * Initial text from the caller; the placeholder value "请填写" means the field is not prefilled.
     */
    private String info;

    /**
     * Same object as this; used to reach the input method service when hiding the keyboard.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_good_field);
        context = this;
        info = getIntent().getStringExtra("info");
        initViews();
        initTextWatcher();
    }

    /**
     * An empty field shows a toast and keeps the screen open; otherwise the typed text becomes the
     * result and the activity finishes.
     */
    private void submit() {
        String data = inputEdit.getText().toString();
        if (TextUtils.isEmpty(data)) {
            AppUtils.showToast("请填写擅长领域");
        } else {
            Intent intent = new Intent();
            intent.putExtra("data", data);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void initViews() {
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setTitleText("擅长领域");
        titleBar.setBtnLeft(R.drawable.left_arrow);
        titleBar.setTitleBarBackGroundColor(getResources().getColor(R.color.regist_bar_color));
        titleBar.setRightText("保存");

        titleBar.setBtnLeftOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput(context, inputEdit);
                finish();
            }
        });

        titleBar.setTextRightOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty network type is treated as no connection: a toast is shown and submit
                // is not called.
                String netClass = NetworkUtils.getNetworkType(mContext);
                if (TextUtils.isEmpty(netClass)) {
                    AppUtils.showToast("网络连接超时，请稍后重试");
                } else {
                    hideSoftInput(context, inputEdit);
                    submit();
                }
            }
        });

        inputEdit = (ContainsEmojiEditText) findViewById(R.id.et_good_field);
        // Focusing the field and asking the input method to show the keyboard leaves the screen
        // ready for typing as it appears.
        inputEdit.requestFocus();
        inputEdit.performClick();
        InputMethodManager inputManager = (InputMethodManager) inputEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(inputEdit, 0);
        countText = (TextView) findViewById(R.id.tv_count);
        // Prefilled text moves the cursor to its end and sets the counter; for example, a
        // 12-character value shows "12/400". The placeholder skips all three steps.
        if (!"请填写".equals(info)) {
            inputEdit.setText(info);
            inputEdit.setSelection(info.length());
            countText.setText(info.length() + "/400");
        }
    }

    /**
     * Attached after initViews has set any prefilled text, so that setText does not reach the
     * watcher; initViews sets the counter for the prefilled text directly.
     */
    private void initTextWatcher() {
        textWatcher = new TextCountWatcher();
        inputEdit.addTextChangedListener(textWatcher);
    }

    private void hideSoftInput(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Recomputes the counter from the whole text after every edit, so typing, deleting and pasting
     * all keep it current.
     */
    public class TextCountWatcher extends TextWatcherAdapter {

        @Override
        public void afterTextChanged(Editable s) {
            String input = s.toString();
            if (input != null) {
                countText.setText(input.length() + "/400");
            }
        }
    }
}
