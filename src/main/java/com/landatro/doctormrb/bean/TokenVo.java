/*
 * Serializable wrapper for the single token string returned by the server.
 */
package com.landatro.doctormrb.bean;

import java.io.Serializable;

/**
 * 接口授权码
 */
public class TokenVo implements Serializable {
    private String token;//授权码

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
