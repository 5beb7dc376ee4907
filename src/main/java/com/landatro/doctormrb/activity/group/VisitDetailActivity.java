/*
 * Shows one medical visit, passed in as the serializable visitDetail extra, and loads the
 * documents filed under it. onCreate reads the extra, then initViews binds the views and calls
 * fillViews to show the date, type, diagnosis, hospital and doctor. loadVisitDocs requests the
 * documents by visit, patient and hospital number. Its callback splits the reply into reports with
 * indexes and records without reports, fills two list views and stretches each to its full content
 * height. A header row toggles a hidden detail block with a height animation, and the close icon
 * or close row finishes the activity.
 */
package com.landatro.doctormrb.activity.group;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.adapter.NoReportRecordAdapter;
import com.landatro.doctormrb.adapter.ReportListAdapter;
import com.landatro.doctormrb.base.BaseActivity;
import com.landatro.doctormrb.base.BaseEntry;
import com.landatro.doctormrb.bean.MedicaRecordNoReportDetail;
import com.landatro.doctormrb.bean.MedicalRecoidHasReportDetail;
import com.landatro.doctormrb.bean.MedicalRecordDetail;
import com.landatro.doctormrb.http.ApiJsonResponseHandler;
import com.landatro.doctormrb.http.ApiUrls;
import com.landatro.doctormrb.http.HttpRequester;
import com.landatro.doctormrb.scanreport.bean.DocIndex;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VisitDetailActivity extends BaseActivity implements OnClickListener {

    private TextView timeText, typeNameText, diagnosisText
            , visitTypeText, visitTimeText, hospitalText, doctorNameText
            ;
    private LinearLayout showHideLayout, hideLayout, closeLayout;
    private ImageView closeIcon, showHideIcon;
    private TextView visitCallText, doctorCallText;
    private ListView reportListView, noReportListView;
    /**
     * Source of every displayed field and of the request parameters. It is read before initViews,
     * and fillViews and loadVisitDocs both dereference it.
     */
    private MedicalRecordDetail visitDetail;
    private TextView noDataText;
    /**
     * Slide-in and slide-out translations built by initAnimations.
     */
    private TranslateAnimation showAnimation, hideAnimation;
    /**
     * True while the detail block is open. Each tap on the toggle row flips it as soon as the
     * animation starts.
     */
    private boolean isExpanded;
    private Animation sizeAnimation;
    private List<MedicalRecoidHasReportDetail> reportList;
    private List<MedicaRecordNoReportDetail> noReportList;
    /**
     * Doc indexes from every report, flattened in report order and handed to ReportListAdapter
     * together with the report list.
     */
    private List<DocIndex> docIndexList=new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visit_detail);
        visitDetail = (MedicalRecordDetail) getIntent().getSerializableExtra("visitDetail");
        noReportList = new ArrayList<>();
        reportList = new ArrayList<>();
        // initViews runs before loadVisitDocs, because the response callback writes into the list
        // views and noDataText that initViews binds.
        initViews();
        loadVisitDocs();
        initAnimations();
    }

    private void initAnimations() {
        // Y moves from one full own height below up to rest over 500 ms. hideAnimation below runs
        // the reverse path.
        showAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
        showAnimation.setDuration(500);

        hideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
        hideAnimation.setDuration(500);

    }

    private void initViews() {
        visitCallText = (TextView) findViewById(R.id.tv_visit_call);
        noDataText = (TextView) findViewById(R.id.tv_no_data);
        noReportListView = (ListView) findViewById(R.id.listview_no_report);
        reportListView = (ListView) findViewById(R.id.listview);
        showHideLayout = (LinearLayout) findViewById(R.id.line_show_hide);
        showHideLayout.setOnClickListener(this);
        closeLayout = (LinearLayout) findViewById(R.id.line_close);
        closeLayout.setOnClickListener(this);
        hideLayout = (LinearLayout) findViewById(R.id.line_hide);
        // The detail block starts hidden, which matches isExpanded starting false.
        hideLayout.setVisibility(View.GONE);
        closeIcon = (ImageView) findViewById(R.id.iv_close);
        timeText = (TextView) findViewById(R.id.tv_medical_record_time);
        typeNameText = (TextView) findViewById(R.id.tv_medical_record_type_name);
        diagnosisText = (TextView) findViewById(R.id.tv_diagnosis);

        visitTypeText = (TextView) findViewById(R.id.tv_visit_type_name);
        visitTimeText = (TextView) findViewById(R.id.tv_visit_time);
        hospitalText = (TextView) findViewById(R.id.tv_visit_hospital);
        doctorNameText = (TextView) findViewById(R.id.tv_visit_doctor_name);
        doctorCallText = (TextView) findViewById(R.id.tv_visit_doctor_call);
        showHideIcon = (ImageView) findViewById(R.id.iv_show_hide);

        closeIcon.setOnClickListener(this);
        fillViews();
    }

    private void fillViews() {
        //显示时间

        timeText.setText(formatDate(Long.parseLong(visitDetail.getStart_date_time())));
        //显示类型
        typeNameText.setText(visitDetail.getVisit_type_name());
        //显示诊断信息
        diagnosisText.setText(visitDetail.getDiagnosis());

        // start_date_time must be a decimal string of epoch milliseconds, because parseLong throws
        // on anything else. The same date fills both the header time and the visit time.
        visitTimeText.setText(formatDate(Long.parseLong(visitDetail.getStart_date_time())));
        hospitalText.setText(visitDetail.getHospital_name());
        doctorNameText.setText(visitDetail.getDoctor_name());
        // The visit_type code overrides the visit_type_name text set above: 0 is outpatient, 1 is
        // discharge, 2 is physical exam, and any other value, null included, is emergency.
        if ("0".equals(visitDetail.getVisit_type())) {
            typeNameText.setText("门诊");
            visitTypeText.setText("门诊");
        } else if ("1".equals(visitDetail.getVisit_type())) {
            typeNameText.setText("出院");
            visitTypeText.setText("出院");
        } else if ("2".equals(visitDetail.getVisit_type())) {
            typeNameText.setText("体检");
            visitTypeText.setText("体检");
        } else {
            typeNameText.setText("急诊");
            visitTypeText.setText("急诊");
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Both the close icon and the close row end the activity.
            case R.id.iv_close:
            case R.id.line_close:
                finish();
                break;
            case R.id.line_show_hide:

                // Decides from isExpanded before flipping it, so consecutive taps alternate
                // between the two animations.
                if (isExpanded) {
                    collapseView(hideLayout);
                } else {
                    expandView(hideLayout);
                }
                isExpanded = !isExpanded;

                break;
            default:
                break;
        }
    }

    private String formatDate(long time) {
        Date date = new Date(time);
        // A new formatter is built on each call and formats as year/month/day in the default time
        // zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        return sdf.format(date);
    }

    /**
     * 获得就诊数据
     */
    private void loadVisitDocs() {
        // Sends visit_id, patient_id and hospital_no from visitDetail as parameters, with the
        // values given in the same order as the names.
        HttpRequester.getJson(ApiUrls.buildUrlWithParams("/api/doc/get_docs_by_visit##1.0.0##", new
                        String[]{"visit_id", "patient_id", "hospital_no"},
                new String[]{visitDetail.getVisit_id(), visitDetail.getPatient_id(),
                        visitDetail.getHospital_no()}), new ApiJsonResponseHandler() {

            @Override
            public void onResponseReady(BaseEntry baseEntry) {
                // data is a JSON object whose hava_reports and no_hava_reports keys each hold an
                // array.
                JSONObject root = JSON.parseObject(baseEntry.getData());
                reportList = JSON.parseArray(root.getString("hava_reports"), MedicalRecoidHasReportDetail.class);
                if(reportList==null){
                }else{
                    // Collects every doc index of every report before creating the adapter; for
                    // example, two reports with 3 and 2 indexes give five entries.
                    if (reportList.size() > 0) {
                        for (int i = 0; i < reportList.size(); i++) {
                            for (int j = 0; j < reportList.get(i).getDoc_indexs().size(); j++) {
                                docIndexList.add(reportList.get(i).getDoc_indexs().get(j));
                            }
                        }
                        // The height is fixed only after the adapter is set, because
                        // setListViewHeight measures the adapter's rows.
                        reportListView.setAdapter(new ReportListAdapter(mContext, reportList,docIndexList));
                        setListViewHeight(reportListView);
                    }
                }


                noReportList = JSON.parseArray(root.getString("no_hava_reports"), MedicaRecordNoReportDetail.class);
                if(noReportList==null){
                    // noDataText is shown only when the no-report list has at least one entry, and
                    // hidden when that list is null or empty.
                    noDataText.setVisibility(View.GONE);
                }else{
                    if(noReportList.size()>0) {

                        noDataText.setVisibility(View.VISIBLE);
                        noReportListView.setAdapter(new NoReportRecordAdapter(mContext, noReportList));
                        setListViewHeight(noReportListView);
                    }else{
                        noDataText.setVisibility(View.GONE);
                    }
                }


            }

            @Override
            public void handleError(int statusCode, Header[] headers, Throwable throwable, String
                    rawJsonData, BaseEntry errorResponse) {
                // Errors go only to the base handler, so the lists stay unfilled.
                super.handleError(statusCode, headers, throwable, rawJsonData, errorResponse);
            }
        });
    }

    /**
     * Sums each row's unconstrained measured height, then adds one divider between each pair of
     * rows. For example, three rows of 100 px with a 2 px divider give 300 + 2 × 2 = 304 px. It
     * returns early without an adapter, and is called here only after a non-empty list is set.
     */
    public void setListViewHeight(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) { //listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0); //计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); //统计所有子项的总高度
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        //listView.getDividerHeight()获取子项间分隔符占用的高度
        //params.height最后得到整个ListView完整显示需要的高度
        params.height = totalHeight + listView.getDividerHeight() * (listAdapter.getCount() - 1);
        listView.setLayoutParams(params);
    }


    private void collapseView(final View v) {
        // Starts from the last measured height, which for an open block is its displayed height.
        final int initialHeight = v.getMeasuredHeight();

        sizeAnimation = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the block leaves the layout and the arrow turns down. Before
                // that the height shrinks linearly, for example from 300 px to 150 at time 0.5.
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                    showHideIcon.setImageResource(R.drawable.arrow_down);
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        sizeAnimation.setDuration(200);
        v.startAnimation(sizeAnimation);
    }

    private void expandView(final View v) {
        // Measures at the parent's exact width with unlimited height to learn the block's natural
        // height. It then starts from height 0, so the block grows from nothing once visible.
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();

        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        sizeAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    showHideIcon.setImageResource(R.drawable.arrow_up);
                }

                // Ends at WRAP_CONTENT instead of the measured pixel count, so the block can still
                // resize later. The arrow turns up on the last frame.
                v.getLayoutParams().height = interpolatedTime == 1 ? LinearLayout.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        sizeAnimation.setDuration(200);
        v.startAnimation(sizeAnimation);
    }


}
