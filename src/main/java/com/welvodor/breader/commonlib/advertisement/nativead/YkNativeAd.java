/*
 * Constructs an API native ad for one ad position, passing the position item to the superclass
 * along with a null first argument.
 */
package com.welvodor.breader.commonlib.advertisement.nativead;

import com.welvodor.breader.commonlib.advertisement.config.AdConfigModel;
import com.welvodor.breader.commonlib.advertisement.model.YKAdBean;

/**
 * YK广告（adApiType 4）；标题、描述、链接与图片由AdCacheManager从YKAdBean填入，bean可为null。
 * 展示与点击同服务端素材的API广告
 */
public class YkNativeAd extends ApiNativeAd {

    public YkNativeAd(YKAdBean ykAdBean, AdConfigModel.AdPosItem adPosItem) {
        super(null, adPosItem);
    }
}
