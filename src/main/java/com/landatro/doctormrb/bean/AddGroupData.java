/*
 * Serializable pair of a list index and a check flag, so the state can travel in an Intent or a
 * Bundle.
 */
package com.landatro.doctormrb.bean;

import java.io.Serializable;

/**
 * 分组弹窗中一行的勾选状态
 */
public class AddGroupData implements Serializable {
    /**
     * An index, not a group id, so it only matches the right group while the list order stays the
     * same.
     */
    private int position;//分组在列表中的位置
    private boolean isChecked;//是否勾选

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }
}
