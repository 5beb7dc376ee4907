/*
 * Serializable holder for the newest release as the server reports it, read when deciding whether
 * to offer an update.
 */
package com.landatro.doctormrb.bean;

import java.io.Serializable;

/**
 * 服务器上的最新版本信息
 */
public class VersionEntity implements Serializable {
    /**
     * A string, so comparing it with the installed version needs parsing rather than a direct
     * numeric comparison.
     */
    private String version;//版本号
    private String update_msg;//更新说明
    private String url;//安装包下载地址
    /**
     * An Integer, not an int, so it is null when the reply leaves it out, and unboxing it straight
     * into an int would then throw.
     */
    private Integer force_update;//1 表示强制更新

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUpdate_msg() {
        return update_msg;
    }

    public void setUpdate_msg(String update_msg) {
        this.update_msg = update_msg;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Integer getForce_update() {
        return force_update;
    }

    public void setForce_update(Integer force_update) {
        this.force_update = force_update;
    }
}
