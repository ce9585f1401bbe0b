/*
 * Gson-mapped shape of the ad configuration response, plus bookkeeping done on the client.
 * AdConfigModel looks up positions by number through a map that is built lazily from its list.
 * AdPosInfo hands out items in one of two ways: in mode 1 it peeks at the list head and chains
 * items through nextNodeLocal; in other modes it removes the head. Fields ending in Local are
 * filled in by client code: the position an item belongs to, the next item in the chain, the
 * expiry time and the creation time.
 */
package com.welvodor.breader.commonlib.advertisement.config;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdConfigModel {
    public List<Advertiser> advertiserList = new ArrayList<>();
    public List<AdPosInfo> adInfoList = new ArrayList<>();
    public RewardVideoConfig rewardVideoConfig;

    /**
     * Built once, from adInfoList, on the first lookup; later changes to adInfoList are not seen,
     * and a later entry with the same position overwrites an earlier one.
     */
    public Map<Integer, AdPosInfo> adInfoMap;

    /**
     * Returns null for a position the response did not include.
     */
    @SuppressLint("UseSparseArrays")
    public AdPosInfo getAdPosInfo(int adPos) {
        ensureAdInfoMap();
        return adInfoMap.get(adPos);
    }

    /**
     * Changes only the map, so adInfoList still holds the old object.
     */
    public void setAdPosInfo(int adPos, AdPosInfo adPosInfo) {
        ensureAdInfoMap();
        adInfoMap.put(adPos, adPosInfo);
    }

    private void ensureAdInfoMap() {
        if (adInfoMap == null) {// 建立map
            adInfoMap = new HashMap<>();
            for (AdPosInfo adPosInfo : adInfoList) {
                adInfoMap.put(adPosInfo.adPos, adPosInfo);
            }
        }
    }

    public static class Advertiser {
        public String appId;
        public int advertiserId;
    }

    public static class AdPosInfo {
        public int adPos;
        public int hasData;
        public AdAlgInfo adAlgInfo;
        public List<AdPosItem> adList = new ArrayList<>();
        /**
         * Set when the object is constructed; mode 1 measures its refill interval from this time.
         */
        private long createTimeLocal = System.currentTimeMillis();

        public int getAdAlgMode() {
            return adAlgInfo == null ? 0 : adAlgInfo.adAlgMode;
        }

        /**
         * Example: created at time T with an interval of 30 seconds, a refill is allowed once the
         * current time exceeds T + 30000 ms.
         */
        public boolean needSupplement() {
            if (getAdAlgMode() == 1) {// 动态调整模式下，超过调整间隔才补充
                return createTimeLocal + adAlgInfo.adAlgIntervalTime * 1000 < System.currentTimeMillis();
            }
            return getAdAlgMode() == 0;
        }

        /**
         * Mode 1 returns the same head item on every call and links the list when the head has no
         * link yet; other modes remove the head, so the list shrinks by one per call. The returned
         * item is stamped with this position.
         */
        public AdPosItem getFirstAdPosItem() {
            AdPosItem adPosItem = null;
            if (!adList.isEmpty()) {
                if (getAdAlgMode() == 1) {
                    adPosItem = adList.get(0);// 获取第一个，不移除
                    if (adPosItem != null && adPosItem.nextNodeLocal == null) {// 下一个没有链接，需要链接
                        link(adPos);
                    }
                } else {
                    adPosItem = adList.remove(0);// 非动态调整模式，获取第一个并移除
                }
            }
            if (adPosItem != null) {
                adPosItem.adPosLocal = adPos;
            }
            return adPosItem;
        }

        /**
         * Points each item at the one after it and stamps each successor with the position, then
         * clears the last item's link; items A, B and C give A to B, B to C and C to null.
         */
        private void link(int adPos) {
            AdPosItem lastItem;
            for (int i = 0; i < adList.size() - 1; i++) {// 链接下一个广告位
                lastItem = adList.get(i);
                lastItem.nextNodeLocal = adList.get(i + 1);
                adList.get(i).nextNodeLocal.adPosLocal = adPos;// 设置广告位置
            }
            lastItem = adList.get(adList.size() - 1);
            lastItem.nextNodeLocal = null;
        }
    }

    public static class AdAlgInfo {
        public int adAlgMode;// 广告投放策略： 1:动态调整， 其他：循环补充
        public int adOffsetInterval;
        public int fullScreenAdInterval;//全屏广告的间隔
        public int adAlgIntervalTime;// 动态调整的间隔时间，单位秒
    }

    public static class AdPosItem implements Cloneable {
        public int adType;
        public int adCount = 1;
        public Float adOffset;
        public int adInterval = 1;
        public String adCodeId;
        public String appId;
        public int advertiserId;
        public String verifyId;
        public String adTemplate;
        public String proportion;
        public int picCount;
        public int isFullScreenAd;//是否是全屏广告样式
        public int adPosLocal;
        public long expireLocal;//失效时间
        public int expire;//失效时长，单位分钟
        public int isStub;
        /**
         * api广告包含
         */
        public int adApiType;
        public AdApiResult adApiResult;
        public AdPosItem nextNodeLocal;//下一个要展示的广告位
        public int showType;
        public int adOffsetByClient;

        @Override
        public AdPosItem clone() {
            try {
                return (AdPosItem) super.clone();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    public static class AdApiResult{
        public String src;
        public String link;
        public String title;
        public String desc;
        public String dpUrl;
        public String action;
        public String icon;
        public String logoUrl;
        public String packageName;
        public int showTime;//展示时间
        public List<DisplayReport> displayReport;
        public List<ClickReport> clickReport;
        public List<Trackingevents> trackingEvents;
    }

    public static class ClickReport{
        public List<String> url;
    }


    public static class DisplayReport{
        public List<String> url;
        public int reportTime;
    }

    public static class Trackingevents{

        public List<String> url;
        public int trackingType;
    }

    public static class RewardVideoConfig {//激励视频配置
        public int isFirstChapter;
        public int intervalChapterCount;
        public int intervalCount;
        public int chapterNumCounter;//章节数量计数器
    }
}
