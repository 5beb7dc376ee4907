/*
 * Lets the user page through a group's patients from the server, search them by keyword, open a
 * patient's detail screen, and report back whether anything changed. One pull-to-refresh list is
 * fed by two sets of state: patientList, adapter and pageIndex for the full list, and
 * searchPatientList, searchAdapter, searchPageIndex and searchKeyword for search. The searching
 * flag picks which set pull-up paging, item clicks and detail results use. Both modes call the
 * same get_all endpoint, search adding a content parameter, and each successful page advances its
 * own counter. resultChanged gathers change signals from the adapters and the detail screen and
 * goes back to the caller in the "data" extra.
 */
package com.landatro.doctormrb.activity.group;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.landatro.doctormrb.MainApplication;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.View.CustomedDialog;
import com.landatro.doctormrb.View.TitleBarView;
import com.landatro.doctormrb.adapter.PatientListAdapter;
import com.landatro.doctormrb.base.BaseActivity;
import com.landatro.doctormrb.base.BaseEntry;
import com.landatro.doctormrb.bean.PatientItem;
import com.landatro.doctormrb.bean.SearchTemp;
import com.landatro.doctormrb.http.ApiJsonResponseHandler;
import com.landatro.doctormrb.http.ApiUrls;
import com.landatro.doctormrb.http.HttpRequester;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.AppUtils;
import com.landatro.doctormrb.utils.NetworkUtils;
import com.landatro.doctormrb.utils.PreferenceUtils;
import com.landatro.jhlibrary.refresh.PullToRefreshBase;
import com.landatro.jhlibrary.refresh.PullToRefreshListView;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click, item click, editor action and page-change listener, so every view
 * callback lands in this one instance.
 */
public class AddPatientActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		TextView.OnEditorActionListener, PatientListAdapter.PageChangeListener {

	private PullToRefreshListView listView;
	private PatientListAdapter adapter;
	private TitleBarView titleBar;
	/**
	 * Next page of the full list to request. It starts at 1, rises after each page that arrives,
	 * and is reset to 1 only when the no-data view is tapped outside search mode. For example, the
	 * first load asks for page 1 and leaves 2, and the first pull-up asks for 2 and leaves 3.
	 */
	private int pageIndex = 1;
	private List<PatientItem> patientList = new ArrayList<PatientItem>();
	private EditText searchEdit;
	private ImageView clearInputView;
	private RelativeLayout searchContainer;
	private LinearLayout searchLayout;
	private LinearLayout noDataLayout;
	private TextView cancelView;
	private String userId;
	private String doctorId;
	private String groupId;
	private String searchKeyword;
	/**
	 * Change records taken from the search adapter when search is cancelled; each one gives a
	 * patient id and a type, which is copied into the attention flag of the full-list item with
	 * that id.
	 */
	private List<SearchTemp> searchTemps = new ArrayList<SearchTemp>();
	private List<PatientItem> searchPatientList;
	/**
	 * True from the tap on the search button until the tap on cancel; it picks which list, adapter
	 * and page counter the shared list view callbacks use.
	 */
	private boolean searching;
	private int searchPageIndex = 1;
	private PatientListAdapter searchAdapter;
	/**
	 * Consumes only the first back-key event (repeat count 0), so a dialog given this listener is
	 * not dismissed by that press; every other key is left to default handling.
	 */
	DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {
				// 按下“返回键”后的操作
				return true;
			}
			return false;
		}
	};
	private CustomedDialog waitDialog;
	/**
	 * Set by either adapter's state listener to the last value it reports, and forced to true
	 * whenever a detail screen returns; saveResult sends it back to the caller.
	 */
	private boolean resultChanged;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_patient);
		// The preference values default to the empty string when absent, and groupId is null if
		// the starting intent has no "groupId" extra; all three are passed to every request.
		doctorId = (String) PreferenceUtils.get(mContext,
				AppConstants.DOCTOR_ID_KEY, "");
		userId = (String) PreferenceUtils.get(mContext, AppConstants.UID_KEY,
				"");
		groupId = getIntent().getStringExtra("groupId");
		// Order matters: initViews creates the wait dialog and the no-data view that loadPatients
		// uses, and initPullToRefresh finds the list view that the load's callbacks fill.
		initViews();
		initPullToRefresh();
		loadPatients();
	}

	private void initViews() {
		noDataLayout = (LinearLayout) findViewById(R.id.line_no_data);
		noDataLayout.setOnClickListener(this);
		// The wait dialog is shown before the first load starts; loadPatients shows it again and
		// closes it when the load ends or with no network.
		waitDialog = CustomedDialog.getWaitInstance(mContext, "");
		waitDialog.show();
		titleBar = (TitleBarView) findViewById(R.id.title_bar);
		titleBar.setTitleText("添加患者");
		titleBar.setBtnLeft(R.drawable.left_arrow);
		titleBar.setBtnRight(R.drawable.serch);
		titleBar.setBtnRightOnclickListener(this);
		titleBar.setBtnLeftOnclickListener(this);
		titleBar.setTitleBarBackGroundColor(getResources().getColor(
				R.color.gray_bg_color));
		searchEdit = (EditText) findViewById(R.id.et_search2);
		searchEdit.setOnClickListener(this);
		clearInputView = (ImageView) findViewById(R.id.iv_clear_input);
		cancelView = (TextView) findViewById(R.id.tv_cancel);
		clearInputView.setOnClickListener(this);
		cancelView.setOnClickListener(this);
		searchContainer = (RelativeLayout) findViewById(R.id.rel_search);
		searchContainer.setOnClickListener(this);
		searchLayout = (LinearLayout) findViewById(R.id.line_search);
		// Search runs from the keyboard's action key through onEditorAction; there is no separate
		// search button.
		searchEdit.setOnEditorActionListener(this);
	}

	/**
	 * 初始化上拉加载更多
	 */
	private void initPullToRefresh() {
		listView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
		// Only pulling from the bottom is enabled, so the empty pull-down callback is not reached
		// by a pull; a pull-up means "next page".
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		listView.getLoadingLayoutProxy(false, true).setLastUpdatedLabel("上拉加载");
		listView.getLoadingLayoutProxy(false, true).setPullLabel("");
		listView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
		listView.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载");
		listView.setOnItemClickListener(this);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-up goes to whichever mode is active, and each mode keeps its own page
				// counter.
				if (searching) {
					loadMoreSearchResults();
				} else {
					loadMorePatients();
				}

			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_btn_right:
			// 进入患者搜索页面
			searchPageIndex = 1;
			titleBar.setVisibility(View.GONE);
			searchLayout.setVisibility(View.VISIBLE);
			searchEdit.requestFocus();
			InputMethodManager inputMethodManager = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// With these flags, toggleSoftInput shows the keyboard for the focused search box.
			inputMethodManager.toggleSoftInput(0,
					InputMethodManager.HIDE_NOT_ALWAYS);
			if (searchPatientList != null && searchPatientList.size() > 0) {
				searchPatientList.removeAll(searchPatientList);
			}
			searching = true;
			if (searchPatientList == null) {
				searchPatientList = new ArrayList<PatientItem>();
			}
			// The search adapter replaces the full-list adapter on the list view, while adapter
			// itself is left untouched so cancel can put it back.
			searchAdapter = new PatientListAdapter(mContext, searchPatientList,
					groupId, true);
			searchAdapter.setStateListener(new PatientListAdapter.StateChangeListener() {

				@Override
				public void onStateChanged(boolean ischange) {
					resultChanged = ischange;
				}
			});

			listView.setAdapter(searchAdapter);
			break;
		case R.id.iv_clear_input:
			searchEdit.setText("");
			break;
		case R.id.tv_cancel:
			// 取消搜索，回到患者列表
			searching = false;
			titleBar.setVisibility(View.VISIBLE);
			searchLayout.setVisibility(View.GONE);
			// Before returning to the full list, each change the search adapter recorded is copied
			// into every full-list item with the same patient id, so the restored rows show the
			// attention state set during search. For example, a record with id "p7" and type 1
			// sets attention_flag 1 on the item whose id is "p7".
			searchTemps = searchAdapter.getSearchTemps();
			if (searchTemps != null && searchTemps.size() > 0) {
				for (int i = 0; i < searchTemps.size(); i++) {
					for (int j = 0; j < patientList.size(); j++) {
						if (patientList
								.get(j)
								.getPatient_id()
								.equals(searchTemps.get(i).getPatinetId())) {
							patientList.get(j).setAttention_flag(
									searchTemps.get(i).getType());
						}
					}
				}
			}
			// The search results are emptied in place, so the list searchAdapter holds is left
			// with no rows.
			if (searchPatientList != null && searchPatientList.size()>0) {
				searchPatientList.removeAll(searchPatientList);
			}
			// adapter is null until a first load returns a non-empty page; in that case the list
			// view keeps showing the search adapter.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
				listView.setAdapter(adapter);
			}
			
			hideKeyboard();
			break;
		case R.id.title_btn_left:
			saveResult();
			finish();
			break;
		// The no-data view doubles as a retry button: in search mode it reruns the current
		// keyword, otherwise it reloads the full list from page 1.
		case R.id.line_no_data:
			if (searching) {
				searchPatients();
			} else {
				pageIndex = 1;
				loadPatients();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 设置返回结果
	 */
	private void saveResult(){
		// The result code is always RESULT_OK; the "data" boolean tells the caller whether
		// anything changed.
		Intent intent = new Intent();
		intent.putExtra("data", resultChanged);
		setResult(RESULT_OK, intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back is handled on key down. The result is set before finishing, and true is returned so
		// the default back handling is skipped.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			saveResult();
			finish();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}

		return flag;

	}

	/**
	 * 加载患者列表数据
	 */
	private void loadPatients() {
		String netNtype = NetworkUtils.getNetworkType(MainApplication
				.getAppContext());
		// An empty network type means there is no connection: the request is skipped and the retry
		// view is shown.
		if (TextUtils.isEmpty(netNtype)) {
			AppUtils.showToast("网络连接超时，请稍后重试");
			if (waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			showNoData();
		} else {
			waitDialog.show();
			// Asks for page pageIndex of the full list; both a first load and a retry ask for page
			// 1.
			HttpRequester.getJson(ApiUrls.buildUrlWithParams(
					"/api/patient/get_all##1.0.0##", new String[] { "uid",
							"doctor_id", "groupid", "current_page" },
					new String[] { userId, doctorId, groupId, pageIndex + "" }),
					new ApiJsonResponseHandler() {

						@Override
						public void handleResponse(int statusCode,
								Header[] headers, String rawJsonResponse,
								BaseEntry response) {
							super.handleResponse(statusCode, headers,
									rawJsonResponse, response);
							int errorCode = response.getError_code();
							// A non-zero error code closes the wait dialog and shows the retry view;
							// the list data is not touched.
							if (errorCode != 0) {
								waitDialog.dismiss();
								showNoData();
							}
						}

						@Override
						public void onResponseReady(BaseEntry baseEntry) {
							hideNoData();
							waitDialog.dismiss();
							// The counter moves on as soon as a page arrives, even when that page
							// is empty.
							pageIndex++;
							JSONObject obj = JSON.parseObject(baseEntry
									.getData());
							// The full list is replaced, not appended to, and a new adapter is
							// built over it. When the page is empty, the old adapter stays on the
							// list view.
							patientList = JSON.parseArray(
									obj.getString("content"), PatientItem.class);
							if (patientList != null && patientList.size() > 0) {
								adapter = new PatientListAdapter(mContext,
										patientList, groupId);
								adapter.setStateListener(new PatientListAdapter.StateChangeListener() {
									@Override
									public void onStateChanged(boolean ischange) {
										resultChanged = ischange;
									}
								});
								// Only the full-list adapter gets this activity as its page
								// listener, so onPageChanged acts on full-list rows.
								adapter.setPageListener(AddPatientActivity.this);
								listView.setAdapter(adapter);
							}
						}

						@Override
						public void handleError(int statusCode,
								Header[] headers, Throwable throwable,
								String rawJsonData, BaseEntry errorResponse) {
							super.handleError(statusCode, headers, throwable,
									rawJsonData, errorResponse);
							// A failed request closes the dialog and shows the retry view, and
							// pageIndex is left as it was.
							waitDialog.dismiss();
							showNoData();
						}

					});
		}

	}

	/**
	 * 加载更多患者列表数据
	 */
	private void loadMorePatients() {

		String networkType = NetworkUtils.getNetworkType(mContext);
		if (TextUtils.isEmpty(networkType)) {
			// With no network no request is made, and the pull indicator is closed after a 500 ms
			// delay instead of at once.
			listView.postDelayed(new Runnable() {

				@Override
				public void run() {
					listView.onRefreshComplete();
				}
			}, 500);

			AppUtils.showToastResourceDefault(R.string.tip_no_internet);
		} else {

			HttpRequester.getJson(ApiUrls.buildUrlWithParams(
					"/api/patient/get_all##1.0.0##", new String[] { "uid",
							"doctor_id", "groupid", "current_page" },
					new String[] { userId, doctorId, groupId, pageIndex + "" }),
					new ApiJsonResponseHandler() {

						@Override
						public void onResponseReady(BaseEntry baseEntry) {
							listView.onRefreshComplete();
							// pageIndex rises even when the page comes back empty, so after an
							// empty page 3 the next pull-up asks for page 4.
							pageIndex++;
							JSONObject obj = JSON.parseObject(baseEntry
									.getData());
							List<PatientItem> resultList = JSON.parseArray(
									obj.getString("content"), PatientItem.class);
							if (resultList != null && resultList.size() > 0) {
								// New rows are appended to the list the adapter already holds, so
								// notifying the adapter is enough to show them.
								patientList.addAll(resultList);
								adapter.notifyDataSetChanged();
							} else {
								AppUtils.showToast("没有更多数据了");
							}
						}

						@Override
						public void handleError(int statusCode,
								Header[] headers, Throwable throwable,
								String rawJsonData, BaseEntry errorResponse) {
							super.handleError(statusCode, headers, throwable,
									rawJsonData, errorResponse);
							// On error the counter is unchanged, so the next pull-up asks for the
							// same page again.
							listView.onRefreshComplete();

						}

					});

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 进入患者的具体的信息
		Intent intent = new Intent(mContext, MenberDetailActivity.class);
		Bundle bundle = new Bundle();
		// The code treats position 0 as the list view's header row, so the data index is position
		// - 1; tapping the first patient gives position 1 and index 0. The bundle is filled from
		// whichever list the current mode shows.
		if (!searching) {
			bundle.putString("patientId", patientList.get(position - 1)
					.getPatient_id());
			bundle.putString("name", patientList.get(position - 1).getName());
			bundle.putString("age", patientList.get(position - 1).getAge() + "");
			bundle.putInt("sex", patientList.get(position - 1).getSex());
			bundle.putString("from", "addPatient");
			bundle.putString("groupId", groupId);
			bundle.putInt("attention_flag", patientList.get(position - 1)
					.getAttention_flag());
			bundle.putSerializable("menberDetail", patientList
					.get(position - 1));
		} else {
			bundle.putString("patientId", searchPatientList.get(position - 1)
					.getPatient_id());
			bundle.putString("name", searchPatientList.get(position - 1)
					.getName());
			bundle.putString("age", searchPatientList.get(position - 1)
					.getAge() + "");
			bundle.putInt("sex", searchPatientList.get(position - 1).getSex());
			bundle.putString("from", "addPatient");
			bundle.putString("groupId", groupId);
			bundle.putInt("attention_flag", searchPatientList
					.get(position - 1).getAttention_flag());
			bundle.putSerializable("menberDetail", searchPatientList
					.get(position - 1));

		}
		intent.putExtras(bundle);
		// onActivityResult matches request code 10001 to update the tapped patient's attention
		// flag.
		startActivityForResult(intent, 10001);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the keyboard's search action is handled and consumed; other actions return false
		// and get default handling.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {

			hideKeyboard();
			searchKeyword = searchEdit.getText().toString();
			// An empty keyword only shows a toast, and the results already on screen stay.
			if (TextUtils.isEmpty(searchKeyword)) {
				AppUtils.showToast("请输入搜索内容");
			} else {
				searchPatients();
			}
			return true;
		}

		return false;
	}

	/**
	 * 根据关键字搜索患者
	 */
	private void searchPatients() {
		String netNetwork = NetworkUtils.getNetworkType(MainApplication
				.getAppContext());
		// With no network the request is skipped and the retry view is shown; tapping it reruns
		// this search.
		if (TextUtils.isEmpty(netNetwork)) {
			AppUtils.showToast("网络连接超时，请稍后重试");
			showNoData();
		} else {
			// Every new search starts from page 1, with the old results emptied first.
			searchPageIndex = 1;
			if (searchPatientList != null && searchPatientList.size() > 0) {
				searchPatientList.removeAll(searchPatientList);
			}
			waitDialog.show();
			HttpRequester.getJson(ApiUrls.buildUrlWithParams(
					"/api/patient/get_all##1.0.0##", new String[] { "uid",
							"doctor_id", "groupid", "content", "current_page" },
					new String[] { userId, doctorId, groupId, searchKeyword,
							searchPageIndex + "" }),
					new ApiJsonResponseHandler() {

						@Override
						public void handleResponse(int statusCode,
								Header[] headers, String rawJsonResponse,
								BaseEntry response) {
							super.handleResponse(statusCode, headers,
									rawJsonResponse, response);
							// The wait dialog is closed on every response here, before the error
							// code is checked; a non-zero code shows the retry view.
							waitDialog.dismiss();
							int errorCode = response.getError_code();
							if (errorCode != 0) {
								showNoData();
							}

						}

						@Override
						public void onResponseReady(BaseEntry baseEntry) {
							hideNoData();
							searchPageIndex++;
							waitDialog.dismiss();
							JSONObject obj = JSON.parseObject(baseEntry
									.getData());
							// The parsed page replaces searchPatientList, and a new search adapter
							// is built on it. When nothing matches, the adapter gets its own empty
							// list and a toast reports it.
							searchPatientList = JSON.parseArray(
									obj.getString("content"), PatientItem.class);
							if (searchPatientList != null
									&& searchPatientList.size() > 0) {
								searchAdapter = new PatientListAdapter(
										mContext, searchPatientList, groupId,
										true);
								searchAdapter
										.setStateListener(new PatientListAdapter.StateChangeListener() {

											@Override
											public void onStateChanged(boolean ischange) {
												resultChanged = ischange;
											}
										});
								listView.setAdapter(searchAdapter);
							} else {
								searchAdapter = new PatientListAdapter(
										mContext, new ArrayList<PatientItem>(),
										groupId, true);
								listView.setAdapter(searchAdapter);
								AppUtils.showToast("没有匹配到患者");
							}

						}

						@Override
						public void handleError(int statusCode,
								Header[] headers, Throwable throwable,
								String rawJsonData, BaseEntry errorResponse) {
							super.handleError(statusCode, headers, throwable,
									rawJsonData, errorResponse);
							waitDialog.dismiss();
							showNoData();
						}

					});

		}

	}

	/**
	 * pos is the adapter position of a patient; its row among the list view's current rows, if
	 * shown, has its operation button switched to the "added" look.
	 */
	@Override
	public void onPageChanged(int pos) {
		ListView rows = listView.getRefreshableView();
		// Converts the adapter position to a child index, since the visible children start at
		// firstVisiblePosition and include header rows. For example, pos 5 with one header and
		// first visible position 3 gives child 3. A row scrolled off screen gives null, and
		// nothing changes.
		View row = rows.getChildAt(pos + rows.getHeaderViewsCount() - rows.getFirstVisiblePosition());
		if (row == null) {
			return;
		}
		TextView tv = (TextView) row.findViewById(
				R.id.tv_operation);
		tv.setBackgroundResource(R.drawable.linebutton);
		tv.setText("已添加");
		tv.setTextColor(getResources().getColor(R.color.added_patient_color));
	}

	/**
	 * 加载更多搜索结果
	 */
	private void loadMoreSearchResults() {
		// Same no-network handling as loadMorePatients: no request, and the indicator closes after
		// 500 ms.
		if (TextUtils.isEmpty(NetworkUtils.getNetworkType(mContext))) {
			listView.postDelayed(new Runnable() {

				@Override
				public void run() {
					listView.onRefreshComplete();
				}
			}, 500);
			AppUtils.showToastResourceDefault(R.string.tip_no_internet);
		} else {
			HttpRequester.getJson(ApiUrls.buildUrlWithParams(
					"/api/patient/get_all##1.0.0##", new String[] { "uid",
							"doctor_id", "groupid", "content", "current_page" },
					new String[] { userId, doctorId, groupId, searchKeyword,
							searchPageIndex + "" }),
					new ApiJsonResponseHandler() {

						@Override
						public void handleResponse(int statusCode,
								Header[] headers, String rawJsonResponse,
								BaseEntry response) {
							super.handleResponse(statusCode, headers,
									rawJsonResponse, response);
							// The pull indicator is closed here and again in onResponseReady, so
							// it also closes on responses that do not reach onResponseReady.
							listView.onRefreshComplete();
						}

						@Override
						public void onResponseReady(BaseEntry baseEntry) {
							listView.onRefreshComplete();
							// After the first search page this counter is 2, so the first pull-up
							// asks for page 2; it also rises on empty pages.
							searchPageIndex++;
							JSONObject obj = JSON.parseObject(baseEntry
									.getData());
							List<PatientItem> resultList = JSON.parseArray(
									obj.getString("content"), PatientItem.class);
							if (resultList != null && resultList.size() > 0) {
								searchPatientList.addAll(resultList);
								searchAdapter.notifyDataSetChanged();
							} else {
								AppUtils.showToast("没有更多数据");
							}
						}

						@Override
						public void handleError(int statusCode,
								Header[] headers, Throwable throwable,
								String rawJsonData, BaseEntry errorResponse) {
							super.handleError(statusCode, headers, throwable,
									rawJsonData, errorResponse);
							listView.onRefreshComplete();
						}

					});
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The list and the retry view are shown one at a time, and this method and hideNoData switch
	 * between the two.
	 */
	private void showNoData() {
		listView.setVisibility(View.GONE);
		noDataLayout.setVisibility(View.VISIBLE);
	}

	private void hideNoData() {
		listView.setVisibility(View.VISIBLE);
		noDataLayout.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 10001:
			// Any return from the detail screen marks the result as changed, whatever its result
			// code.
			resultChanged = true;
			if (resultCode == RESULT_OK) {
				// On RESULT_OK, the detail screen's "menber_flag" (0 when absent) becomes the
				// attention flag of each item in the current mode's list whose id equals the
				// returned "patientId".
				int flag = data.getIntExtra("menber_flag", 0);
				String patient_id = data.getStringExtra("patientId");
				if (searching) {
					for (int i = 0; i < searchPatientList.size(); i++) {
						if (searchPatientList.get(i).getPatient_id()
								.equals(patient_id)) {
							searchPatientList.get(i).setAttention_flag(flag);
							searchAdapter.notifyDataSetChanged();
						}
					}
				} else {
					for (int i = 0; i < patientList.size(); i++) {
						if (patientList.get(i).getPatient_id()
								.equals(patient_id)) {
							patientList.get(i).setAttention_flag(flag);
							adapter.notifyDataSetChanged();
						}

					}
				}

			}
			break;

		default:
			break;
		}
	}

}
