/*
 * Its data list holds one YKAdBean per ad returned.
 */
package com.welvodor.breader.commonlib.advertisement.model;

import java.util.List;

/**
 * YK广告接口返回
 */
public class YKAdModel {
    public List<YKAdBean> data;
}
