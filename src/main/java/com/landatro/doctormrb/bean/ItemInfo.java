package com.landatro.doctormrb.bean;

import android.widget.ImageView;

/**
 * 分组列表 拖动实体类
 */

public class ItemInfo {
    /**
     * Needed to build the drag shadow.
     */
    public ImageView dragImgView;// 设置shadowbuilder需要
    /**
     * Whatever the dragged item carries with it.
     */
    public Object obj;// 自身携带东西信息
}
