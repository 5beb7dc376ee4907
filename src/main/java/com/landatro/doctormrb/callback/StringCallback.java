package com.landatro.doctormrb.callback;

/**
 * Function:回调接口，回调一个字符串结果
 */

public interface StringCallback {
    /**
     * Receives the single string result.
     */
    public void onResult(String result);
}
