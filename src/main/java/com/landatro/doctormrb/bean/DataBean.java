/*
 * Holds one group as shown in the sortable list: its id, title, colour and member count, all
 * Serializable so the row can be passed between screens.
 */
package com.landatro.doctormrb.bean;

import java.io.Serializable;

/**
 * 分组排序页的一行
 */
public class DataBean implements Serializable {
    private String group_id;//分组编号
    private String title;//分组名称
    /**
     * Kept as the raw string from the data source; turning it into a colour is left to the view
     * that draws it.
     */
    private String group_color;//分组颜色
    /**
     * Defaults to 0 when the source leaves it out.
     */
    private int count;//分组人数

    public String getGroup_id() {
        return group_id;
    }

    public void setGroup_id(String group_id) {
        this.group_id = group_id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getGroup_color() {
        return group_color;
    }

    public void setGroup_color(String group_color) {
        this.group_color = group_color;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
