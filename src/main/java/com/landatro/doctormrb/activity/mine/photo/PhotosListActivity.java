/*
 * Shows every image folder as a row with a thumbnail path, a name and a picture count, and returns
 * the tapped folder to its caller. loadFolderMaps scans storage, keeps the FileTraversal list, and
 * builds one row map per folder in the same order. A row tap sends that same-index FileTraversal
 * back as the "data" Parcelable with RESULT_OK.
 */
package com.landatro.doctormrb.activity.mine.photo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.landatro.doctormrb.R;
import com.landatro.doctormrb.View.TitleBarView;
import com.landatro.doctormrb.adapter.PhotoListAdapter;
import com.landatro.doctormrb.activity.mine.engine.BitmapLoader;
import com.landatro.doctormrb.activity.mine.engine.FileTraversal;
import com.landatro.doctormrb.base.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 选择照片列表界面
 */
public class PhotosListActivity extends BaseActivity implements View.OnClickListener{
	private TitleBarView titleBar;
	private ListView listView;
	/**
	 * Row data for PhotoListAdapter; entry i describes folders.get(i), since both are built in one
	 * loop in loadFolderMaps.
	 */
	private List<HashMap<String, String>> folderMaps;
	private List<FileTraversal> folders;
	@Override
	protected int getLayoutId() {
		return R.layout.activity_medicine_photos_list;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medicine_photos_list);
		// Must come before initListView, which hands folderMaps to the adapter and whose click
		// handler indexes folders.
		folderMaps=loadFolderMaps();
		initListView();
		// Relies on titleBar having been looked up inside initListView, so this call has to follow
		// it.
		initTitleBar();
		initData();
	}

	@Override
	public void initWidget() {
		
	}

	private void initListView() {
		titleBar=(TitleBarView) findViewById(R.id.title_bar);
		listView=(ListView) findViewById(R.id.lv_photos_list);
		PhotoListAdapter photosListAdapter=new PhotoListAdapter(this, folderMaps);
		listView.setAdapter(photosListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int i, long l) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// The row position doubles as the folder index; PhotosActivity reads this
				// Parcelable back from the "data" key.
				bundle.putParcelable("data", folders.get(i));
				intent.putExtras(bundle);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}

	private void initTitleBar() {
		titleBar.setTitleText("相册列表");
		titleBar.setBtnLeft(R.drawable.left_arrow);
		titleBar.setTitleBarBackGroundColor(getResources().getColor(R.color.gray_bg_color));
		titleBar.getBtnLeft().setOnClickListener(this);
	}

	private void initData() {
		
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.title_btn_left:
			finish();
			break;
		default:
			break;
		}
	}

	private List<HashMap<String, String>> loadFolderMaps() {
		sendBroadcast(new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"
						+ Environment.getExternalStorageDirectory())));
		BitmapLoader util = new BitmapLoader(
				PhotosListActivity.this);
		folders = util.listImageFolders();
		// Stays empty when listImageFolders returns null, leaving the list with no rows.
		List<HashMap<String, String>> listdata = new ArrayList<HashMap<String, String>>();
		if (folders != null) {
			Bitmap[] bitmaps = new Bitmap[folders.size()];
			for (int i = 0; i < folders.size(); i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				// Count label built from the number of paths, e.g. a folder with 12 paths gives
				// "共12张图片".
				map.put("filecount", "共" + folders.get(i).filePaths.size() + "张图片");
				// The folder's first path is stored under "imgpath" as the row's thumbnail.
				map.put("imgpath",
						folders.get(i).filePaths.get(0) == null ? null : folders.get(i).filePaths
								.get(0));
				map.put("filename", folders.get(i).folderName);
				listdata.add(map);
			}
		}
		return listdata;
	}

}
