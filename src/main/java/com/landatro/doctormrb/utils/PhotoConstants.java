/*
 * Holds photo-handling string constants. PhotoIntent names the camera and gallery actions and the
 * image-path extra, and PickSource names where a photo was chosen from.
 */
package com.landatro.doctormrb.utils;

/**
 * 照片、图片常数设置
 */
public class PhotoConstants {
	
	/**
	 * 照片意图设置接口
	 *
	 */
	public interface PhotoIntent{
		/**
		 * 打开相机操作
		 */
		public static final String ACTION_CAMERA = "action-camera";
		/**
		 * 打开相册操作
		 */
		public static final String ACTION_GALLERY = "action-gallery";
		/**
		 * 返回照片的存储路径(含文件名)
		 */
		public static final String IMAGE_PATH_EXTRA = "image-path";
	}
	
	public interface PickSource{
		/**
		 * 从相机选择
		 */
		public static final String SOURCE_CAMERA = "Camera";
		/**
		 * 从相册选择
		 */
		public static final String SOURCE_GALLERY = "Gallery";
	}
}
