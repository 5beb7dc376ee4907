/*
 * Lets the user pick photos from one image folder at a time and returns their paths to the caller.
 * On creation it asks the media scanner to scan external storage and lists image folders through
 * BitmapLoader. It then picks a folder, either from the "data" extra or by defaulting to a
 * Camera/DCIM folder, and shows that folder's paths in a grid. Grid taps go through
 * photoSelectListener into selectedPhotos, and "确定" returns that list. "列表" opens
 * PhotosListActivity; the folder chosen there comes back through onActivityResult, which swaps the
 * grid and clears the selection.
 */
package com.landatro.doctormrb.activity.mine.photo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.landatro.doctormrb.R;
import com.landatro.doctormrb.View.TitleBarView;
import com.landatro.doctormrb.adapter.PhotoSelectGridAdapter;
import com.landatro.doctormrb.activity.mine.engine.BitmapLoader;
import com.landatro.doctormrb.activity.mine.engine.FileTraversal;
import com.landatro.doctormrb.base.BaseActivity;
import com.landatro.doctormrb.utils.AppConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择照片界面
 */
public class PhotosActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Class-wide mode flag read on each tap: false toggles paths in and out of the selection, true
	 * returns the first tapped path at once.
	 */
	public static boolean isSingleSelect = false;
	private TitleBarView titleBar;
	private BitmapLoader fileTraverser;
	/**
	 * Image folders found at creation; only consulted to choose the default folder when the
	 * launching intent carries no extras.
	 */
	private List<FileTraversal> folders;
	private FileTraversal currentFolder;
	private GridView gridView;
	private PhotoSelectGridAdapter adapter;
	/**
	 * Paths ticked in the currently shown folder, in tap order; both result paths put this list in
	 * the "photos" extra.
	 */
	private ArrayList<String> selectedPhotos;
	@Override
	protected int getLayoutId() {
		return R.layout.activity_medicine_photos;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medicine_photos);
		initWidget();
		// Asks the media scanner to scan the external storage root before folders are listed, so
		// recently added images can be found.
		sendBroadcast(new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"+ Environment.getExternalStorageDirectory())));
		fileTraverser=new BitmapLoader(PhotosActivity.this);
		// Must run before initSelection, which reads folders to choose the default folder.
		folders=fileTraverser.listImageFolders();
		initTitleBar();
		initSelection();
	}

	@Override
	public void initWidget() {
		titleBar=(TitleBarView) findViewById(R.id.title_bar);
		gridView=(GridView) findViewById(R.id.gv_photos);
	}

	private void initSelection() {
		selectedPhotos = new ArrayList<String>();
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Any extras bundle skips the default search; if it has no "data" folder, currentFolder
		// stays null and the grid gets no adapter.
		if (bundle != null) {
			FileTraversal data = (FileTraversal) bundle.get("data");
			if (data != null) {
				currentFolder = data;
			}
		} else if (folders != null) {
			// Default to the camera folder when no folder was passed in
			for (int i = 0; i < folders.size(); i++) {
				// There is no break, so the last folder named Camera or DCIM wins; e.g. with
				// [DCIM, Camera] the Camera folder is shown.
				if ("Camera".equals(folders.get(i).folderName)||"DCIM".equals(folders.get(i).folderName)) {
					currentFolder = folders.get(i);
				}
			}
		}

		if (currentFolder != null) {
			adapter = new PhotoSelectGridAdapter(this,
					currentFolder.filePaths, photoSelectListener);
			gridView.setAdapter(adapter);
		}
	}

	private void initTitleBar() {
		titleBar.setTitleText("选择图片");
		titleBar.setRightText("确定");
		titleBar.setLeftText("列表");
		titleBar.setTitleBarBackGroundColor(getResources().getColor(R.color.gray_bg_color));
		TextView leftText = titleBar.getLeftText();
		leftText.setOnClickListener(this);
		TextView rightText = titleBar.getRightText();
		rightText.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.title_tv_left:
			// Opens the folder list; its choice comes back through onActivityResult under
			// REQUEST_PHOTO_FOLDER.
			Intent intent = new Intent(this, PhotosListActivity.class);
			setResult(AppConstants.RESULT_PHOTOS_SELECTED, intent);
			startActivityForResult(intent,
					AppConstants.REQUEST_PHOTO_FOLDER);
			break;
		case R.id.title_tv_right:
			Intent intent_result = new Intent();
			// Callers read the chosen paths from the "photos" extra under result code RESULT_PHOTOS_SELECTED.
			intent_result.putStringArrayListExtra("photos", selectedPhotos);
			setResult(AppConstants.RESULT_PHOTOS_SELECTED,
					intent_result);
			finish();
			break;
		default:
			break;
		}
	}

	PhotoSelectGridAdapter.ItemSelectListener photoSelectListener = new PhotoSelectGridAdapter.ItemSelectListener() {
		@Override
		public void onItemSelected(View v, int Position, ImageButton ibSelect) {
			// Multi-select: a second tap on the same path unticks and removes it, so the list
			// never holds one path twice.
			if (!isSingleSelect) {
				String filapath = currentFolder.filePaths
						.get(Position);
				if (selectedPhotos.contains(filapath)) {
					ibSelect.setImageResource(R.drawable.checkbox);
					selectedPhotos.remove(filapath);
				} else {
					ibSelect.setImageResource(R.drawable.checkbox_selected);
					selectedPhotos.add(filapath);
				}
			} else {
				String filapath = currentFolder.filePaths
						.get(Position);
				ibSelect.setImageResource(R.drawable.checkbox_selected);
				selectedPhotos.add(filapath);
				// Starting from an empty selection, the first tap makes the size one, so the
				// activity returns that single path at once.
				if (selectedPhotos.size()==1) {
					Intent intent_result = new Intent();
					intent_result.putStringArrayListExtra("photos", selectedPhotos);
					setResult(AppConstants.RESULT_PHOTOS_SELECTED,
							intent_result);
					finish();
				}
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case AppConstants.REQUEST_PHOTO_FOLDER:
			// Leaving the folder list with its back arrow sets no result data, so the intent is
			// null and the current folder and selection are kept.
			if (intent != null) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					FileTraversal data = (FileTraversal) bundle.get("data");
					if (data != null) {
						currentFolder = data;
					}
					if (currentFolder != null) {
						// Ticks from the previous folder are dropped so the returned list only
						// holds paths from the newly shown grid.
						selectedPhotos.clear();
						adapter = new PhotoSelectGridAdapter(PhotosActivity.this,
								currentFolder.filePaths, photoSelectListener);
						gridView.setAdapter(adapter);
					}
				}
			}
			break;
		default:
			break;
		}
	}
}
