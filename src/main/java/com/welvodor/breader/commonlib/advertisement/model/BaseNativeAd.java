/*
 * Base for native ad items. It holds the content shown for one ad (title, image, description,
 * link, button text) along with its position config. It wires click handling onto the host layout,
 * reports exposure and click events keyed by ad position, and picks where in a page list the ad is
 * inserted. Subclasses supply the exposure, click, availability and logo behaviour. Touch-based
 * insertion reads a static last-touch Y, which callers must set first through
 * setLastTouchPositionY.
 */
package com.welvodor.breader.commonlib.advertisement.model;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.welvodor.breader.commonlib.R;
import com.welvodor.breader.commonlib.advertisement.AdManager;
import com.welvodor.breader.commonlib.advertisement.config.AdConfigManager;
import com.welvodor.breader.commonlib.advertisement.config.AdConfigModel;

import java.util.List;

public abstract class BaseNativeAd {
    /**
     * Fallback returned by getBtnDesc when mBtnDesc is null or empty.
     */
    private static final String DEFAULT_BTN_DESC = "查看详情";

    /**
     * The constructor does not check this for null, yet bindView reads it without a guard, while
     * the insertion helpers and isSinglePageAd test it first.
     */
    public AdConfigModel.AdPosItem adPosItem;
    protected boolean mIsVideoAd;
    public String mTitle;
    public Bitmap mBitmap;
    public String mDesc;
    public String mLinkUrl;
    protected String mBtnDesc;
    public String mContentImg;
    public List<String> mMultiImg;

    protected BaseNativeAd(AdConfigModel.AdPosItem adPosItem) {
        this.adPosItem = adPosItem;
    }

    /**
     * 广告bindView
     * advertiserId为8时由自身处理点击，否则移除广点通容器并清除点击监听
     */
    public  void bindView(ViewGroup nativeAdLayout, int position) {
        if (nativeAdLayout == null) {
            return;
        }
        // Only for advertiser id 8 does the whole layout route its clicks to onNativeAdClick. For
        // any other id, the layout's click listener is cleared and a child with
        // id_gdt_ad_container, if present, is removed.
        if (adPosItem.advertiserId == 8) {
            nativeAdLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNativeAdClick(v);
                }
            });
        } else {
            View adContainer = nativeAdLayout.findViewById(R.id.id_gdt_ad_container);
            if (adContainer != null) {
                nativeAdLayout.removeView(adContainer);
            }
            nativeAdLayout.setOnClickListener(null);
        }
    }

    /**
     * 广告曝光时
     */
    public abstract void onNativeAdExposure(View nativeAdLayout);

    /**
     * 广告被点击时
     */
    public abstract void onNativeAdClick(View nativeAdLayout);

    /**
     * 判断广告是否可用
     *
     * @param context
     * @return 可用则返回true
     */
    public abstract boolean isAdAvailable(Context context);

    /**
     * 获取广告商的logo，不同的广告商可以返回不同的logo。
     */
    public abstract Bitmap getAdvertiserLogo();

    /**
     * 注销广告，一些广告控件可能需要把数据注销。
     */
    public void destory() {
        // Only the bitmap reference is released here; the text fields and adPosItem keep their
        // values.
        this.mBitmap = null;
    }

    public void resume() {

    }

    /**
     * Maps an ad position code to an exposure event name and reports it with adPosItem. Codes 2 to
     * 9 and 18 have names; any other code is sent as its decimal text, e.g. 11 reports "11".
     */
    protected void exposureStatistics(int adPos) {
        String statisticsName = "";
        switch (adPos) {
            case 2:
                statisticsName = "AD_DETAIL_EXPOSURE";
                break;
            case 3:
                statisticsName = "AD_CATALOG_EXPOSURE";
                break;
            case 4:
                statisticsName = "AD_RECOMMEND_EXPOSURE";
                break;
            case 5:
                statisticsName = "AD_BOOKVIEW_EXPOSURE";
                break;
            case 6:
                statisticsName = "AD_DISCOVER_EXPOSURE";
                break;
            case 7:
                statisticsName = "AD_SEARCH_EXPOSURE";
                break;
            case 8:
                statisticsName = "AD_SIGN_EXPOSURE";
                break;
            case 9:
                statisticsName = "AD_COMMENT_EXPOSURE";
                break;
            case 18:
                statisticsName = "AD_BOOKSHELF_EXPOSURE";
                break;
            default:
                statisticsName = String.valueOf(adPos);
                break;
        }
        AdManager.reportEvent(statisticsName, adPosItem);
    }

    /**
     * Same position codes as exposureStatistics but with click event names, so a new position
     * needs a case in both switches.
     */
    protected void clickStatistics(int adPos) {
        String statisticsName = "";
        switch (adPos) {
            case 2:
                statisticsName = "AD_DETAIL_CLICK";
                break;
            case 3:
                statisticsName = "AD_CATALOG_CLICK";
                break;
            case 4:
                statisticsName = "AD_RECOMMEND_CLICK";
                break;
            case 5:
                statisticsName = "AD_BOOKVIEW_CLICK";
                break;
            case 6:
                statisticsName = "AD_DISCOVER_CLICK";
                break;
            case 7:
                statisticsName = "AD_SEARCH_CLICK";
                break;
            case 8:
                statisticsName = "AD_SIGN_CLICK";
                break;
            case 9:
                statisticsName = "AD_COMMENT_CLICK";
                break;
            case 18:
                statisticsName = "AD_BOOKSHELF_CLICK";
                break;
            default:
                statisticsName = String.valueOf(adPos);
                break;
        }
        AdManager.reportEvent(statisticsName, adPosItem);
    }

    public String getBtnDesc() {
        if (!TextUtils.isEmpty(mBtnDesc)) {
            return mBtnDesc;
        } else {
            return DEFAULT_BTN_DESC;
        }
    }

    /**
     * Places the ad after the page picked by the fractional adOffset, which must lie in 0 to 1.
     * For example, 10 pages with offset 0.35 give (int)3.5 = 3, returned as 4. A missing or
     * out-of-range offset falls back to 4.
     */
    public int calculateInsertPosition(int insertAdPageNumber) {
        if (adPosItem != null && adPosItem.adOffset != null &&
                adPosItem.adOffset >= 0.f && adPosItem.adOffset <= 1.f) {
            int insertPage = (int)(insertAdPageNumber * adPosItem.adOffset);
            return Math.min(insertPage + 1, insertAdPageNumber + 1);
        }
        return 4;
    }

    public int calculateInsertPosition(int insertAdPageNumber, float viewVisibleTop, float viewVisibleHeight, float adHeight, float itemSpacing, float adSpaceHeight) {
        // Touch-based placement applies only when adOffsetByClient is 1 and adHeight is positive;
        // otherwise the offset overload decides. Results range from 1 to insertAdPageNumber + 1.
        if (adPosItem != null && adPosItem.adOffsetByClient == 1 && adHeight > 0) {
            if (sLastTouchPositionY <= viewVisibleTop) {
                return 1;
            }
            if (sLastTouchPositionY >= (viewVisibleTop + viewVisibleHeight)) {
                return insertAdPageNumber + 1;
            }

            // A touch within two thirds of the ad-space height below the visible top puts the ad
            // first; the next check does the same near the bottom for the last position.
            if (viewVisibleTop <= sLastTouchPositionY && sLastTouchPositionY <= viewVisibleTop + adSpaceHeight / 3 * 2) {
                return 1;
            }

            if (viewVisibleTop + viewVisibleHeight - adSpaceHeight / 3 * 2 <= sLastTouchPositionY &&
                    sLastTouchPositionY <= viewVisibleTop + viewVisibleHeight) {
                return insertAdPageNumber + 1;
            }

            // Steps down one item at a time and returns the count whose middle third of ad-space
            // height holds the touch. For example, with top 0, item 200, spacing 20 and ad space
            // 90, a touch at 480 misses 250–280 at count 1 and hits 470–500 at count 2, returning
            // 2. After insertAdPageNumber steps the loop returns the last position.
            int count = 0;
            float pageTop = viewVisibleTop;
            while (true) {
                count++;
                pageTop += (itemSpacing + adHeight);
                if (pageTop + adSpaceHeight / 3 <= sLastTouchPositionY &&
                        sLastTouchPositionY <= pageTop + adSpaceHeight / 3 * 2) {
                    return count;
                }
                if (count >= insertAdPageNumber) {
                    return insertAdPageNumber + 1;
                }
            }
        } else {
            return  calculateInsertPosition(insertAdPageNumber);
        }
    }

    public boolean isSinglePageAd() {
        return adPosItem != null && adPosItem.showType == 1;
    }

    public boolean isVideoAd() {
        return mIsVideoAd;
    }

    public View getVideoView(Activity activity) {
        return null;
    }

    /**
     * Shared by every ad instance and starting at 0, so the touch-based overload uses whichever Y
     * was set last.
     */
    private static float sLastTouchPositionY;

    public static void setLastTouchPositionY(float touchPositionY) {
        sLastTouchPositionY = touchPositionY;
    }

    public String getTitle() {
        // With ad debug info on, the ad code id prefixes the title, so adPosItem must be non-null here.
        if (AdConfigManager.isShowDebugInfo()) {
            return adPosItem.adCodeId + " " + mTitle;
        } else {
            return mTitle;
        }
    }

}
