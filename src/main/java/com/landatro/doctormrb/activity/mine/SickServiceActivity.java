/*
 * Shows the stored hospital name for the cloud record service, falling back to a fixed sample
 * label when none is stored, and opens OpenHospitslDetailActivity when that name is tapped. The
 * title bar's left text and left arrow both finish the screen.
 */
package com.landatro.doctormrb.activity.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.landatro.doctormrb.R;
import com.landatro.doctormrb.View.TitleBarView;
import com.landatro.doctormrb.base.BaseActivity;
import com.landatro.doctormrb.utils.PreferenceUtils;
import com.landatro.doctormrb.utils.AppConstants;

/**
 * 云病历服务
 */
public class SickServiceActivity extends BaseActivity implements View.OnClickListener {

    private TitleBarView titleBar;

    private TextView hospitalText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sick_service);
        initViews();
    }

    private void initViews() {
        hospitalText = (TextView) findViewById(R.id.tv_hospital);
        // The third argument is the value returned when HOSPITAL_NAME_KEY has nothing stored.
        hospitalText.setText((String) PreferenceUtils.get(mContext,
                AppConstants.HOSPITAL_NAME_KEY, "示例机构"));
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setTitleText("云病历服务");
        titleBar.setBtnLeft(R.drawable.left_arrow);
        titleBar.setLeftText("我");
        // The left text and the left arrow each get their own listener with the same effect.
        titleBar.setTextLeftOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setTitleBarBackGroundColor(getResources().getColor(R.color.regist_bar_color));
        titleBar.setBtnLeftOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The activity handles the click itself; onClick dispatches on the view id.
        hospitalText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Starts the detail screen without finishing this one, so pressing back from the
            // detail screen returns here.
            case R.id.tv_hospital:
                startActivity(new Intent(mContext, OpenHospitslDetailActivity.class));
                break;
            default:
                break;
        }
    }
}
