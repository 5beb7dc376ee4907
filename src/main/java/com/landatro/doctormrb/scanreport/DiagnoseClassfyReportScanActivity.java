/*
 * Shows report documents one per page in a swipeable pager, starting at the list and index passed
 * in the launching intent, and loads further documents from the server as the user pages. Each
 * DocIndex gets a web page fragment when is_web is 1 and a show fragment otherwise; fragments and
 * docIndexes are extended together, so page i always matches entry i. onCreate reads the extras
 * first because initWidget indexes docIndexes at startPosition, and createFragments needs the
 * pager that initWidget finds. A page change updates the "n/total" counter and the labels, and may
 * start loadMoreDocs; loadingDocs and noMoreDocs decide whether another request may start.
 */
package com.landatro.doctormrb.scanreport;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.View.CustomerViewPager;
import com.landatro.doctormrb.View.TitleBarView;
import com.landatro.doctormrb.base.BaseActivity;
import com.landatro.doctormrb.base.BaseEntry;
import com.landatro.doctormrb.http.ApiJsonResponseHandler;
import com.landatro.doctormrb.http.HttpRequester;
import com.landatro.doctormrb.http.ApiUrls;
import com.landatro.doctormrb.scanreport.adapter.ViewPagerWithStateFragmentAdpter;
import com.landatro.doctormrb.scanreport.bean.DocIndex;
import com.landatro.doctormrb.utils.PreferenceUtils;
import com.landatro.doctormrb.utils.AppConstants;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

public class DiagnoseClassfyReportScanActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
	TitleBarView titleBar;
	CustomerViewPager viewPager;
	/**
	 * Comes from the intent and grows in loadMoreDocs in the same order as fragments, so
	 * updateTitle can look up the selected page by position.
	 */
	private ArrayList<DocIndex> docIndexes;
	/**
	 * Shown after the slash in the counter and parsed with Integer.parseInt on page changes; the
	 * branch without doctor_id replaces it with the total_count from each response.
	 */
	private String totalCount;
	private String diagnoseName;
	private String positionArg; //第一个索引位置
	/**
	 * Used directly as an index into docIndexes in initWidget, so it must lie inside the received
	 * list.
	 */
	private int startPosition; //开始位置
	private String pid;
	private String from;//从哪里启动的
	/**
	 * Selects the request variant that also sends doctor_id.
	 */
	private boolean isAboutMine;
	/**
	 * Sent as current_page and incremented in onResponseReady, so a failed request leaves it as is
	 * and the next attempt asks for the same page.
	 */
	private int pageNumber; //分页计数
	private String patientId; //患者ID
	private String reportType; //一级分类
	private String reportClass; //二级分类
	private TextView nameText;//相应的类型
	private TextView countText;
	/**
	 * Stays null when no list was passed; otherwise it holds one fragment per DocIndex, in list
	 * order.
	 */
	private ArrayList<Fragment> fragments = null;
	private ViewPagerWithStateFragmentAdpter pagerAdapter;
	private int currentPosition = 0;
	private boolean noMoreDocs; //没有更多报告
	/**
	 * Set in loadMoreDocs before the request goes out and cleared in handleResponse or
	 * handleError.
	 */
	private boolean loadingDocs; //下一页正在加载

	@Override
	protected int getLayoutId() {
		return R.layout.activity_diagnose_report_scan;
	}

	@Override
	public void initWidget() {
		titleBar = (TitleBarView) findViewById(R.id.title_bar);
		viewPager = (CustomerViewPager) findViewById(R.id.vp_diagnose_report_scan);
		// Keeps two pages on each side of the current one alive, so nearby documents stay loaded
		// while swiping.
		viewPager.setOffscreenPageLimit(2);
		nameText = (TextView) findViewById(R.id.tv_report_detail_name);
		// Types "1" and "2" add the report class to the label: diagnoseName "A" with class "B"
		// shows "A-B".
		if ("1".equals(docIndexes.get(startPosition).getReport_type()) || "2".equals(docIndexes.get(startPosition).getReport_type())) {
			nameText.setText(diagnoseName + "-" + docIndexes.get(startPosition).getReport_class());
		} else {
			nameText.setText(diagnoseName);
		}
		//张数
		countText = (TextView) findViewById(R.id.tv_count);

		// For example, startPosition 0 and totalCount "35" show "1/35".
		countText.setText((startPosition + 1) + "/" + totalCount);
	}

	private void updatePageCount() {
		if (docIndexes != null) {
			docIndexes.size();
			// Reads currentPosition, so the page listener sets it before calling here.
			countText.setText((currentPosition + 1) + "/" + totalCount);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diagnose_report_scan);
		Bundle extras = getIntent().getExtras();
		docIndexes = (ArrayList<DocIndex>) extras.getSerializable("docIndexes");
		totalCount = getIntent().getStringExtra("total_count");
		diagnoseName = getIntent().getStringExtra("diagnose_name");

		positionArg = getIntent().getStringExtra("position");
		// A missing or non-numeric "position" extra throws NumberFormatException here.
		startPosition = Integer.parseInt(positionArg);
		currentPosition = startPosition;
		// pid, patientId, report_type and report_class must be read before createFragments, which
		// can call loadMoreDocs right away.
		readIntentExtras();

		extras.getString("reportType");
		// Runs after docIndexes and startPosition are set and before initTitleBar, which needs the
		// titleBar it finds.
		initWidget();

		initTitleBar();
		createFragments();
		setPageListener();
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

	private void createFragments() {
		if (docIndexes != null) {
			fragments = new ArrayList<Fragment>();
			for (DocIndex docIndex : docIndexes) {
				Bundle args = new Bundle();
				args.putSerializable("docIndex", docIndex);
				if (docIndex.getIs_web() == 1) {
					DocumentWebPageFragment webPageFragment = new DocumentWebPageFragment();
					webPageFragment.setArguments(args);
					fragments.add(webPageFragment);
				} else {
					DocumentShowFragment documentShowFragment = new DocumentShowFragment();
					documentShowFragment.setArguments(args);
					fragments.add(documentShowFragment);
				}
			}
			pagerAdapter = new ViewPagerWithStateFragmentAdpter(getSupportFragmentManager(), fragments, null);
			viewPager.setAdapter(pagerAdapter);
			viewPager.setCurrentItem(currentPosition);
			// Loads more at once when the start index is one below a multiple of 20: index 19
			// gives 20 % 20 == 0 and loads, while index 18 does not.
			if ((currentPosition + 1) % 20 == 0) {
				loadMoreDocs();
			}
		}
	}


	private void setPageListener() {
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset,
									   int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Set first because updatePageCount reads this field.
				currentPosition = position;
				//分页
				updatePageCount();
				updateTitle(position);
				// While this holds, a page change starts the next request once the one before has
				// been answered. totalCount must parse as an int here.
				if ((!noMoreDocs) && (!loadingDocs) && (position < fragments.size()) && (fragments.size() < Integer.parseInt(totalCount))) {
					loadMoreDocs();
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	private void updateTitle(int position) {
		// The position is valid here because loaded entries are appended to docIndexes in the same
		// order as their fragments.
		DocIndex docIndex = docIndexes.get(position);
		String reportType = docIndex.getReport_type();
		// Codes not matched below, such as "3", keep this default label.
		String reportName = "其他";
		if ("0".equals(reportType)) {
			reportName = "其他";
		} else if ("1".equals(reportType)) {
			reportName = "检验";
		} else if ("2".equals(reportType)) {
			reportName = "检查";
		} else if ("4".equals(reportType)) {
			reportName = "病理";
		} else if ("5".equals(reportType)) {
			reportName = "处方";
		} else if ("6".equals(reportType)) {
			reportName = "病历";
		} else if ("7".equals(reportType)) {
			reportName = "体检";
		}
		titleBar.setTitleText(reportName);
		// Same rule as initWidget, but the prefix is the type label instead of diagnoseName.
		if ("1".equals(docIndex.getReport_type()) || "2".equals(docIndex.getReport_type())) {
			nameText.setText(reportName + "-" + docIndex.getReport_class());
		} else {
			nameText.setText(reportName);
		}
	}

	private void initTitleBar() {
		titleBar.setTitleText(diagnoseName);
		titleBar.setTitleBarBackGroundColor(getResources().getColor(R.color.diagnose_title_bar));
		titleBar.setBtnLeft(R.drawable.left_arrow);
		titleBar.getBtnLeft().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DiagnoseClassfyReportScanActivity.this.finish();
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

	private void loadMoreDocs() {
		String patientIdOrPid;
		String patientIdOrPidValue;
		// Falls back to an empty string when no doctor id is stored.
		String doctorId = (String) PreferenceUtils.get(mContext, AppConstants.DOCTOR_ID_KEY, "");
		// Set before sending so that page changes during the request do not start a duplicate one.
		loadingDocs = true;
		// A non-empty pid is sent under "pid"; otherwise patientId is sent under "patient_id".
		if (pid != null && !"".equals(pid)) {
			patientIdOrPid = "pid";
			patientIdOrPidValue = pid;
		} else {
			patientIdOrPid = "patient_id";
			patientIdOrPidValue = patientId;
		}
		if (isAboutMine) {
			// Keys and values are paired by index, so both arrays must keep the same order and
			// length.
			HttpRequester.getJson(ApiUrls.buildUrlWithParams("/api/doc/get_docs_by_report_class##1.0.0##",
					new String[]{
							patientIdOrPid,
							"report_type",
							"report_class",
							"doctor_id",
							"current_page"},
					new String[]{
							patientIdOrPidValue,
							reportType,
							reportClass,
							doctorId,
							pageNumber + ""}
			), new ApiJsonResponseHandler() {
				@Override
				public void handleResponse(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
					super.handleResponse(statusCode, headers, rawJsonResponse, response);
					// Clears the flag so a later page selection can start the next request.
					loadingDocs = false;
				}

				@Override
				public void onResponseReady(BaseEntry result) {
					// Advanced before parsing, so a reply with empty content still moves the page
					// number on.
					pageNumber++;
					JSONObject data = JSON.parseObject(result.getData());
					if (data != null) {
						String content = data.getString("content");
						// This local list shadows the field. Loaded items go into fragments and
						// into the docIndexes field that updateTitle reads.
						List<DocIndex> docIndexes = JSON.parseArray(content, DocIndex.class);
						if (docIndexes != null && docIndexes.size() > 0) {
							for (DocIndex docIndex : docIndexes) {
								Bundle args = new Bundle();
								args.putSerializable("docIndex", docIndex);
								if (docIndex.getIs_web() == 1) {
									DocumentWebPageFragment webPageFragment = new DocumentWebPageFragment();
									webPageFragment.setArguments(args);
									fragments.add(webPageFragment);
								} else {
									DocumentShowFragment documentShowFragment = new DocumentShowFragment();
									documentShowFragment.setArguments(args);
									fragments.add(documentShowFragment);
								}
							}
							DiagnoseClassfyReportScanActivity.this.docIndexes.addAll(docIndexes);
							// Lets the pager pick up the pages just added to fragments.
							pagerAdapter.notifyDataSetChanged();
						} else {
							// An empty or missing content array stops all further loading in this
							// screen.
							noMoreDocs = true;
						}
					}
				}

				@Override
				public void handleError(int statusCode, Header[] headers, Throwable error, String rawJsonResponse, BaseEntry errorResponse) {
					super.handleError(statusCode, headers, error, rawJsonResponse, errorResponse);
					// Clearing the flag on failure lets a later page change retry with the same
					// pageNumber.
					loadingDocs = false;
				}
			});
		} else {
			HttpRequester.getJson(ApiUrls.buildUrlWithParams("/api/doc/get_docs_by_report_class##1.0.0##",
					new String[]{
							patientIdOrPid,
							"report_type",
							"report_class",
							"current_page"},
					new String[]{
							patientIdOrPidValue,
							reportType,
							reportClass,
							pageNumber + ""}
			), new ApiJsonResponseHandler() {
				@Override
				public void handleResponse(int statusCode, Header[] headers, String rawJsonResponse, BaseEntry response) {
					super.handleResponse(statusCode, headers, rawJsonResponse, response);
					loadingDocs = false;
				}

				@Override
				public void onResponseReady(BaseEntry result) {
					pageNumber++;
					JSONObject data = JSON.parseObject(result.getData());
					if (data != null) {
						// Keeps the counter total and the load condition in step with the server
						// count.
						totalCount = data.getString("total_count");
						String content = data.getString("content");
						List<DocIndex> docIndexes = JSON.parseArray(content, DocIndex.class);
						if (docIndexes != null && docIndexes.size() > 0) {
							for (DocIndex docIndex : docIndexes) {
								Bundle args = new Bundle();
								args.putSerializable("docIndex", docIndex);
								if (docIndex.getIs_web() == 1) {
									DocumentWebPageFragment webPageFragment = new DocumentWebPageFragment();
									webPageFragment.setArguments(args);
									fragments.add(webPageFragment);
								} else {
									DocumentShowFragment documentShowFragment = new DocumentShowFragment();
									documentShowFragment.setArguments(args);
									fragments.add(documentShowFragment);
								}
							}
							DiagnoseClassfyReportScanActivity.this.docIndexes.addAll(docIndexes);
							pagerAdapter.notifyDataSetChanged();
						} else {
							noMoreDocs = true;
						}
					}
				}

				@Override
				public void handleError(int statusCode, Header[] headers, Throwable error, String rawJsonResponse, BaseEntry errorResponse) {
					super.handleError(statusCode, headers, error, rawJsonResponse, errorResponse);
					loadingDocs = false;
				}
			});
		}
	}

	/**
	 * Builds the same pages and adapter as createFragments, but without its check for loading
	 * more.
	 */
	private void initPager() {
		if (docIndexes != null) {
			fragments = new ArrayList<Fragment>();
			for (DocIndex docIndex : docIndexes) {
				Bundle args = new Bundle();
				args.putSerializable("docIndex", docIndex);
				if (docIndex.getIs_web() == 1) {
					DocumentWebPageFragment webPageFragment = new DocumentWebPageFragment();
					webPageFragment.setArguments(args);
					fragments.add(webPageFragment);
				} else {
					DocumentShowFragment documentShowFragment = new DocumentShowFragment();
					documentShowFragment.setArguments(args);
					fragments.add(documentShowFragment);
				}
			}
			pagerAdapter = new ViewPagerWithStateFragmentAdpter(getSupportFragmentManager(), fragments, null);
			viewPager.setAdapter(pagerAdapter);
			viewPager.setCurrentItem(currentPosition);
		}
	}

}
