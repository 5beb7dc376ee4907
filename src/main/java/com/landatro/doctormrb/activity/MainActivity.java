/*
 * Hosts three tab fragments above a bottom bar and switches between them by hiding and showing,
 * not by replacing. A tab click calls selectTab to recolour icons and labels, creates that tab's
 * fragment on first use, and passes it to switchFragment, which tracks currentFragment. onCreate
 * chooses the first tab from the "fragment" extra by simulating a click; LoginActivity passes
 * "sick". Pressing back twice within three seconds ends the process.
 */
package com.landatro.doctormrb.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landatro.doctormrb.MainApplication;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.base.BaseActivity;
import com.landatro.doctormrb.fragment.InformationFragment;
import com.landatro.doctormrb.fragment.PersonSetFragment;
import com.landatro.doctormrb.fragment.SickFragment;
import com.landatro.doctormrb.utils.AppUtils;
import com.landatro.doctormrb.utils.DensityUtils;
import com.umeng.message.UmengRegistrar;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout sickTab, informationTab, mineTab;
    private TextView sickTabText, informationTabText, mineTabText;
    private SickFragment sickFragment;
    private InformationFragment informationFragment;
    private PersonSetFragment personSetFragment;
    private ImageView sickTabIcon, informationTabIcon, mineTabIcon;
    private LinearLayout bottomBar;
    /**
     * The visible fragment. It stays null until the first switchFragment call, which is why that
     * first call adds instead of hiding.
     */
    private Fragment currentFragment;
    /**
     * Starts at 0, so the first back press always shows the toast.
     */
    private long lastBackPressTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        UmengRegistrar.getRegistrationId(mContext);
        addActivity(this);
        initViews();
        // A missing or unknown value clicks no tab, so no fragment is added and the container
        // stays empty.
        String fragment = getIntent().getStringExtra("fragment");
        if ("sick".equals(fragment)) {
            // performClick runs onClick at once, through the same path as a user tap.
            sickTab.performClick();
        } else if ("information".equals(fragment)) {
            informationTab.performClick();
        } else if ("mine".equals(fragment)) {
            mineTab.performClick();
        }
    }

    private void initViews() {
        bottomBar = (LinearLayout) findViewById(R.id.bottom_bar);
        sickTab = (RelativeLayout) findViewById(R.id.tab1_layout);
        informationTab = (RelativeLayout) findViewById(R.id.tab2_layout);
        mineTab = (RelativeLayout) findViewById(R.id.tab3_layout);

        sickTabIcon = (ImageView) findViewById(R.id.tab1_img);
        informationTabIcon = (ImageView) findViewById(R.id.tab2_img);
        mineTabIcon = (ImageView) findViewById(R.id.tab3_img);

        sickTabText = (TextView) findViewById(R.id.tab1_text);
        informationTabText = (TextView) findViewById(R.id.tab2_text);
        mineTabText = (TextView) findViewById(R.id.tab3_text);

        sickTab.setOnClickListener(this);
        informationTab.setOnClickListener(this);
        mineTab.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.tab1_layout:
                selectTab(1);
                // Created once and kept in the field, so returning to a tab reuses the same
                // instance and its state.
                if (sickFragment == null) {
                    sickFragment = new SickFragment();
                }

                switchFragment(sickFragment);
                break;
            case R.id.tab2_layout:
                selectTab(2);
                if (informationFragment == null) {
                    informationFragment = new InformationFragment();
                }
                switchFragment(informationFragment);
                break;
            case R.id.tab3_layout:
                selectTab(3);
                if (personSetFragment == null) {
                    personSetFragment = new PersonSetFragment();
                }
                switchFragment(personSetFragment);
                break;
        }
    }

    /**
     * 选中某个选项卡
     *
     * @param pageIndex
     */
    private void selectTab(int pageIndex) {
        // resetTabIcons runs first so only one tab is highlighted. Values outside 1 to 3 change
        // nothing.
        switch (pageIndex) {
            case 1:
                resetTabIcons();

                sickTabIcon.setImageResource(R.drawable.patient_select);
                sickTabText.setTextColor(getResources().getColor(R.color.blue_color));
                break;
            case 2:
                resetTabIcons();

                informationTabIcon.setImageResource(R.drawable.service_select);
                informationTabText.setTextColor(getResources().getColor(R.color.blue_color));
                break;
            case 3:
                resetTabIcons();

                mineTabIcon.setImageResource(R.drawable.my_select);
                mineTabText.setTextColor(getResources().getColor(R.color.blue_color));
                break;
        }
    }

    private void resetTabIcons() {
        sickTabIcon.setImageResource(R.drawable.patient);
        informationTabIcon.setImageResource(R.drawable.service);
        mineTabIcon.setImageResource(R.drawable.my);
        sickTabText.setTextColor(getResources().getColor(R.color.main_bottom_text_color));
        informationTabText.setTextColor(getResources().getColor(R.color.main_bottom_text_color));
        mineTabText.setTextColor(getResources().getColor(R.color.main_bottom_text_color));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            long now = System.currentTimeMillis();
            // Example: a press at 10,000 ms shows the toast; a second press at 12,000 ms is 2,000
            // ≤ 3,000 apart and exits. A press at 14,000 ms or later instead restarts the window.
            if (now - lastBackPressTime > 3 * 1000) {
                AppUtils.showToast(getString(R.string.exit_once_more));
                lastBackPressTime = now;
            } else {
                // Clears the global login flag before finishing; System.exit(0) then ends the
                // whole process.
                MainApplication.loggedIn = false;
                finish();
                System.exit(0);
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Calls no super, so the activity does not write its view or fragment state into outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    public void hideBottomBar() {
        // GONE rather than INVISIBLE, so the bar takes no layout space until showBottomBar
        // restores it.
        bottomBar.setVisibility(View.GONE);
    }

    public void showBottomBar() {
        bottomBar.setVisibility(View.VISIBLE);
    }

    public void switchFragment(Fragment to) {
        if (currentFragment == null) {
            // The first fragment goes through DensityUtils.addFragment; later switches build their
            // own transaction.
            DensityUtils.addFragment(this, to, false);
            currentFragment = to;
        } else {
            // Choosing the tab already visible does nothing.
            if (currentFragment != to) {//切换Fragment
                FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
                // The current fragment is hidden, not removed, so it keeps its state. The target
                // is added to fragment_container on first use and only shown after that.
                if (!to.isAdded()) {
                    transaction.hide(currentFragment).add(R.id.fragment_container, to).commit();
                } else {
                    transaction.hide(currentFragment).show(to).commit();
                }
                currentFragment = to;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        transaction.remove(sickFragment);
        transaction.remove(informationFragment);
        transaction.remove(personSetFragment);
        // Drops this activity's references to the three tab fragments.
        if (sickFragment != null) {
            sickFragment = null;
        }
        if (informationFragment != null) {
            informationFragment = null;
        }
        if (personSetFragment != null) {
            personSetFragment = null;
        }
    }
}
