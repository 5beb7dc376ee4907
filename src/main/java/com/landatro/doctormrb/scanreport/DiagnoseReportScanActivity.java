/*
 * Shows a patient's report documents as swipeable pages, starting at the page the caller chose.
 * onCreate reads the document list, total count, diagnosis name and start position from the
 * launching intent. It then sets up the header texts, the title bar, one fragment per document and
 * the page listener, in that order, because each step uses views or fields set up by an earlier
 * one. The page listener keeps currentPosition, the page counter and the title texts in step with
 * the visible page. docIndexes and the fragment list share indexes, so a page position picks its
 * DocIndex directly.
 */
package com.landatro.doctormrb.scanreport;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.landatro.doctormrb.R;
import com.landatro.doctormrb.View.CustomerViewPager;
import com.landatro.doctormrb.View.TitleBarView;
import com.landatro.doctormrb.base.BaseActivity;
import com.landatro.doctormrb.scanreport.adapter.ViewPagerWithStateFragmentAdpter;
import com.landatro.doctormrb.scanreport.bean.DocIndex;

import java.util.ArrayList;

public class DiagnoseReportScanActivity extends BaseActivity implements
        ViewPager.OnPageChangeListener, View.OnClickListener{
    TitleBarView titleBar;
    CustomerViewPager viewPager;
    private ArrayList<DocIndex> docIndexes;
    private String diagnoseName;
    private String totalCount;// 报告总数
    private String positionText;// 当前页码
    private String reportType;// 报告类别
    private String reportClass;// 报告类别名称
    private ArrayList<Fragment> fragments = null;
    private ViewPagerWithStateFragmentAdpter pagerAdapter;
    private TextView nameText, countText;
    private String from;
    private int position;
    private String patientId;// 患者Id
    private boolean isAboutMine;
    private int pageNumber;// 页数

    private String pid;// 个人ID
    private int currentPosition = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_diagnose_report_scan;
    }

    @Override
    public void initWidget() {
        // Views are looked up here, before the page listener exists, because its callbacks write
        // to titleBar, countText and nameText.
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        viewPager = (CustomerViewPager) findViewById(R.id.vp_diagnose_report_scan);
        // Keeps up to two pages on each side of the current one alive, so nearby documents keep
        // their loaded content while the user swipes.
        viewPager.setOffscreenPageLimit(2);
        nameText = (TextView) findViewById(R.id.tv_report_detail_name);
        // Only report types "1" and "2" append the report class; e.g. name "A" with class "B"
        // shows "A-B". docIndexes must be non-null and position inside its range here, or the get
        // call throws.
        if ("1".equals(docIndexes.get(position).getReport_type())
                || "2".equals(docIndexes.get(position).getReport_type())) {
            nameText.setText(diagnoseName
                    + "-" + docIndexes.get(position).getReport_class());
        } else {
            nameText.setText(diagnoseName);
        }
        countText = (TextView) findViewById(R.id.tv_count);
        // The denominator is the total_count extra as given, not the list size; e.g. position 2
        // and total "5" show "3/5".
        countText.setText((position + 1) + "/" + totalCount);
    }

    /**
     * Reads currentPosition, so callers must update it first; a null list leaves the text
     * unchanged.
     */
    private void updateCountText() {
        if (docIndexes != null) {
            int size = docIndexes.size();

            countText.setText((currentPosition + 1) + "/" + totalCount);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnose_report_scan);
        // getExtras and the docIndexes entry are expected to be present; the list arrives as a
        // Serializable and is cast without a check.
        Bundle bundle = getIntent().getExtras();
        docIndexes = (ArrayList<DocIndex>) bundle.getSerializable("docIndexes");
        totalCount = getIntent().getStringExtra("total_count");
        diagnoseName = getIntent().getStringExtra("diagnose_name");
        positionText = getIntent().getStringExtra("position");
        // parseInt throws NumberFormatException if the position extra is missing or not a whole
        // decimal number, so callers must pass it as a string such as "0".
        position = Integer.parseInt(positionText);
        // currentPosition starts at the chosen page, so the adapter opens on it and the counter
        // matches.
        currentPosition = position;//设置
        readIntentExtras();
        String reportType = bundle.getString("reportType");
        // 初始化界面数据
        initWidget();
        // 标题栏
        setupTitleBar();
        // Fragments are built only after initWidget has found the pager they attach to.
        setupFragments();
        setupPageListener();
    }

    private void readIntentExtras() {
        from = getIntent().getStringExtra("from");
        isAboutMine = getIntent().getBooleanExtra("isAboutMine", false);
        pageNumber = getIntent().getIntExtra("pageNumber", 0);
        pid = getIntent().getStringExtra("pid");
        patientId = getIntent().getStringExtra("patientId");
        reportType = getIntent().getStringExtra("report_type");
        reportClass = getIntent().getStringExtra("report_class");
    }

    // 初始化 fragment
    private void setupFragments() {
        // With a null list no adapter is set and the pager stays empty.
        if (docIndexes != null) {
            fragments = new ArrayList<>();
            // One fragment per entry, in list order, so pager position i shows docIndexes entry i.
            // An is_web of 1 picks the web page fragment and any other value the image fragment;
            // each gets its entry under the "docIndex" argument key that both fragments read back.
            for (DocIndex di : docIndexes) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("docIndex", di);
                if (di.getIs_web() == 1) {
                    DocumentWebPageFragment documentWebPageFragment = new DocumentWebPageFragment();
                    documentWebPageFragment.setArguments(bundle);
                    fragments.add(documentWebPageFragment);
                } else {
                    DocumentShowFragment documentShowFragment = new DocumentShowFragment();
                    documentShowFragment.setArguments(bundle);
                    fragments.add(documentShowFragment);
                }
            }

            pagerAdapter = new ViewPagerWithStateFragmentAdpter(
                    getSupportFragmentManager(), fragments, null);
            viewPager.setAdapter(pagerAdapter);
            // setCurrentItem comes after setAdapter, because before that the pager has no items to
            // move to.
            viewPager.setCurrentItem(currentPosition);
        }
    }

    private void setupPageListener() {
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // currentPosition is stored before the helpers run, since updateCountText reads it
                // rather than the parameter.
                currentPosition = position;
                updateCountText();
                updateReportTitle(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Maps report_type to a category label for both the title bar and the name line, replacing the
     * diagnosis name shown at start. "0" and any unlisted value, such as "3" or null, keep the
     * default label.
     */
    private void updateReportTitle(int position) {
        String diagName = "其他";
        DocIndex di = docIndexes.get(position);
        String type = di.getReport_type();
        if ("0".equals(type)) {
            diagName = "其他";
        } else if ("1".equals(type)) {
            diagName = "检验";
        } else if ("2".equals(type)) {
            diagName = "检查";
        } else if ("4".equals(type)) {
            diagName = "病理";
        } else if ("5".equals(type)) {
            diagName = "处方";
        } else if ("6".equals(type)) {
            diagName = "病历";
        } else if ("7".equals(type)) {
            diagName = "体检";
        }
        titleBar.setTitleText(diagName);
        // As in initWidget, types "1" and "2" add the report class; e.g. type "2" with class "X"
        // gives the examination label followed by "-X".
        if ("1".equals(di.getReport_type())
                || "2".equals(di.getReport_type())) {
            nameText.setText(diagName
                    + "-" + di.getReport_class());
        } else {
            nameText.setText(diagName);
        }
    }

    private void setupTitleBar() {
        titleBar.setTitleText(diagnoseName);
        titleBar.setTitleBarBackGroundColor(getResources().getColor(R.color.diagnose_title_bar));
        titleBar.setBtnLeft(R.drawable.left_arrow);
        // The left arrow closes the activity and returns to the caller.
        titleBar.getBtnLeft().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        countText.setText(position + 1 + "");
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {

    }
}
