/*
 * Reads and writes app settings in a single private SharedPreferences file named by
 * PREFERENCE_NAME. put and get pick the typed editor method or getter from the runtime type of the
 * value or default passed in. Every write goes through EditorCompat, which prefers the
 * asynchronous apply and falls back to the synchronous commit.
 */
package com.landatro.doctormrb.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 *  从 {@link SharedPreferences} 中加载和保存应用配置
 *
 */
public class PreferenceUtils {
	/**
	 * Public but always throws, so the class is used only through its static methods.
	 */
	public PreferenceUtils() {
		throw new UnsupportedOperationException("cannot be instantiated");
	}

	public static final String PREFERENCE_NAME = "MOBILE_MEDICAL_PREFERENCE";

	public static final String KEY_TOKEN = "token";
	public static final String KEY_USER_IMAGE = "user_img"; //用户头像
	public static final String KEY_CERTIFICATE_STATUS = "certificate_status"; //电子证书状态

	public static final String KEY_OPEN_STATUS = "open_status";


	/**
	 * 根据存入的变量的类型 调用对应的 {@link SharedPreferences.Editor#putInt(String, int)} 、
	 * {@link SharedPreferences.Editor#putLong(String, long)} 、 {@link SharedPreferences.Editor#putFloat(String, float)} 、
	 * {@link SharedPreferences.Editor#putBoolean(String, boolean)} 方法来完成偏好持久等操作 。
	 *
	 * @param context
	 * @param key
	 * @param object
	 */
	public static void put(Context context, String key, Object object) {
		// A null value is ignored rather than removing the key; use remove for that.
		if (object == null) {
			return;
		}
		SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		if (object instanceof String) {
			editor.putString(key, (String) object);
		} else if (object instanceof Integer) {
			editor.putInt(key, (Integer) object);
		} else if (object instanceof Boolean) {
			editor.putBoolean(key, (Boolean) object);
		} else if (object instanceof Float) {
			editor.putFloat(key, (Float) object);
		} else if (object instanceof Long) {
			editor.putLong(key, (Long) object);
		} else {
			// Other types are saved as their toString text, e.g. a Double 1.5 becomes the String
			// "1.5", which get then returns only when given a String default.
			editor.putString(key, object.toString());
		}
		EditorCompat.apply(editor);
	}

	/**
	 * 根据传入的默认值的类型调用对应的get方法读取对应类型数据
	 *
	 * @param context
	 * @param key
	 * @param defaultObject
	 * @return
	 */
	public static Object get(Context context, String key, Object defaultObject) {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

		// The default's type must match how the key was stored; reading a String-stored key with
		// an Integer default throws ClassCastException.
		if (defaultObject instanceof String) {
			return sp.getString(key, (String) defaultObject);
		} else if (defaultObject instanceof Integer) {
			return sp.getInt(key, (Integer) defaultObject);
		} else if (defaultObject instanceof Boolean) {
			return sp.getBoolean(key, (Boolean) defaultObject);
		} else if (defaultObject instanceof Float) {
			return sp.getFloat(key, (Float) defaultObject);
		} else if (defaultObject instanceof Long) {
			return sp.getLong(key, (Long) defaultObject);
		} else {
			// A null default, or any type other than the five handled, returns null without
			// reading.
			return null;
		}

	}

	/**
	 * 从 SharedPreferrence 移除偏好
	 *
	 * @param context
	 * @param key
	 */
	public static void remove(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// As with put, the removal is saved through EditorCompat.apply.
		editor.remove(key);
		EditorCompat.apply(editor);
	}

	/**
	 * 清除SharedPreferrence
	 *
	 * @param context
	 */
	public static void clear(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.clear();
		EditorCompat.apply(editor);
	}

	/**
	 * Check if SharedPreferences contains a preference
	 */
	public static boolean contains(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		return sp.contains(key);
	}

	/**
	 * 返回所有配置项
	 *
	 * @param context
	 * @return
	 */
	public static Map<String, ?> getAll(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		// Returns every entry in this preference file keyed by name, with values in their stored
		// types.
		return sp.getAll();
	}

	/**
	 * SharedPreferences.Editor 兼容
	 */
	private static class EditorCompat {
		/**
		 * Looked up once when EditorCompat is first used and reused for every write.
		 */
		private static final Method APPLY_METHOD = findApplyMethod();

		/**
		 * Returns the method {@link SharedPreferences.Editor#apply()} ,
		 * if the method {@link SharedPreferences.Editor#apply()} is not exists ,
		 * return null.
		 */
		private static Method findApplyMethod() {
			try {
				Class<SharedPreferences.Editor> clz = SharedPreferences.Editor.class;
				// getMethod throws NoSuchMethodException when the method is absent, which leaves
				// the field null.
				return clz.getMethod("apply");
			} catch (NoSuchMethodException ignored) {
			}

			return null;
		}

		/**
		 * If the method {@link SharedPreferences.Editor#apply()} is invoke succeed ,
		 * return , otherwise invoke {@link SharedPreferences.Editor#commit()} .
		 */
		public static void apply(SharedPreferences.Editor editor) {
			try {
				if (APPLY_METHOD != null) {
					APPLY_METHOD.invoke(editor);
					return;
				}
			} catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException ignored) {
			}
			// Reached when apply is unavailable or its reflective call fails; commit writes
			// synchronously on the calling thread.
			editor.commit();
		}
	}

}
