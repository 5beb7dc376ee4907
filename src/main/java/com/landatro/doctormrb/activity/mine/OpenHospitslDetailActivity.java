/*
 * Shows the hospital, doctor name and profession stored in preferences under AppConstants keys,
 * each read with "" as its default. The back arrow only finishes.
 */
package com.landatro.doctormrb.activity.mine;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landatro.doctormrb.R;
import com.landatro.doctormrb.View.TitleBarView;
import com.landatro.doctormrb.base.BaseActivity;
import com.landatro.doctormrb.utils.PreferenceUtils;
import com.landatro.doctormrb.utils.AppConstants;

/**
 * 已开通医院详情
 */
public class OpenHospitslDetailActivity extends BaseActivity {

    private TitleBarView titleBar;

    private TextView hospitalNameText;

    private TextView doctorNameText;

    private LinearLayout professionLayout;

    private TextView professionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hospital_detail);
        initViews();
    }

    private void initViews() {
        // The values are read only when the screen is created, so changes stored later appear only
        // when the screen is opened again.
        String hospitalName = (String) PreferenceUtils.get(mContext, AppConstants.HOSPITAL_NAME_KEY, "");
        String realName = (String) PreferenceUtils.get(mContext, AppConstants.REAL_NAME_KEY, "");
        String profession = (String) PreferenceUtils.get(mContext, AppConstants.PROFESSION_KEY, "");

        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setTitleText("已开通医院");
        titleBar.setBtnLeft(R.drawable.left_arrow);
        titleBar.setTitleBarBackGroundColor(getResources().getColor(R.color.regist_bar_color));
        titleBar.setBtnLeftOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        hospitalNameText = (TextView) findViewById(R.id.tv_hospital_name);
        // An empty stored name leaves the view's layout text in place instead of blanking it.
        if (!TextUtils.isEmpty(hospitalName)) {
            hospitalNameText.setText(hospitalName);
        }

        doctorNameText = (TextView) findViewById(R.id.tv_doctor_name);
        // Doctor name and profession are set without a check, so an empty stored value shows as
        // blank text.
        doctorNameText.setText(realName);

        professionLayout = (LinearLayout) findViewById(R.id.line_profession);
        professionText = (TextView) findViewById(R.id.tv_profession);
        professionText.setText(profession);
    }
}
