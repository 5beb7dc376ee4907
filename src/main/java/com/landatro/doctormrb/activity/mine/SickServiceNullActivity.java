/*
 * Offers one open button that starts OpenSickServiceActivity; the title bar's left text and left
 * arrow both just finish the screen.
 */
package com.landatro.doctormrb.activity.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.landatro.doctormrb.R;
import com.landatro.doctormrb.View.TitleBarView;
import com.landatro.doctormrb.activity.OpenSickServiceActivity;
import com.landatro.doctormrb.base.BaseActivity;

/**
 * 未开通云病历服务
 */
public class SickServiceNullActivity extends BaseActivity implements View.OnClickListener {

    private TitleBarView titleBar;

    private Button openButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_null_sick_service);
        initViews();
    }

    /**
     * The left text and the left arrow get separate listeners with the same effect, so tapping
     * either one closes the screen.
     */
    private void initViews() {
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        titleBar.setTitleText("云病历服务");
        titleBar.setBtnLeft(R.drawable.left_arrow);
        titleBar.setLeftText("我");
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

        // The click goes through this activity's onClick, which matches on R.id.btn_open; any
        // other id falls to the default branch and does nothing.
        openButton = (Button) findViewById(R.id.btn_open);
        openButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_open:
                // Passes "sickService" = "mine" to OpenSickServiceActivity. This screen then
                // finishes, so backing out of the next screen does not return here.
                Intent intent = new Intent(this, OpenSickServiceActivity.class);
                intent.putExtra("sickService", "mine");
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }
}
