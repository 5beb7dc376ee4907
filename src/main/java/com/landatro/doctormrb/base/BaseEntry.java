/*
 * Plain mutable holder with no logic of its own; checking the code and parsing data into a
 * concrete type are left to each caller.
 */
package com.landatro.doctormrb.base;

/**
 * 接口返回的统一外层结构：{"error_code":int, "error_msg":str, "data":…}。
 * data 保存为 JSON 文本（对象或数组也一样），由调用方再解析成具体类型
 */
public class BaseEntry {
    private int error_code;//错误码，0 表示成功
    private String error_msg;//错误信息
    private String data;//业务数据的 JSON 文本

    /**
     * Returns 0 when the value was never set, the same as the success code, so a reply without
     * error_code reads as success.
     */
    public int getError_code() {
        return error_code;
    }

    public void setError_code(int error_code) {
        this.error_code = error_code;
    }

    public String getError_msg() {
        return error_msg;
    }

    public void setError_msg(String error_msg) {
        this.error_msg = error_msg;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
