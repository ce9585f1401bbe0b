/*
 * Wraps the interaction ad entries in the adInfoList list.
 */
package com.welvodor.breader.commonlib.advertisement.model;

import java.util.List;

/**
 * 互动广告配置
 */
public class InteractModel {
    public List<InteractBean> adInfoList;
}
