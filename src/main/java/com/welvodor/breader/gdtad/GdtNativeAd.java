/*
 * Wraps one loaded native ad from the SDK as the app's BaseNativeAd, copying its text and image
 * fields at construction. bindView draws the ad inside a container that it adds to the host
 * layout. Clicks and exposures come back through a weakly held AdEventListener, which forwards
 * them with the bound position to the base class's statistics methods. For video ads, getVideoView
 * supplies a MediaView that is bound shortly after it is returned. The advertiser logo bitmap is
 * decoded once in the background and shared by every instance, and destory releases the SDK data
 * so that later SDK calls from this object are skipped.
 */
package com.welvodor.breader.gdtad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.colossus.common.CommonLib;
import com.colossus.common.utils.DeviceUtils;
import com.welvodor.breader.commonlib.advertisement.config.AdConfigModel;
import com.welvodor.breader.commonlib.advertisement.model.BaseNativeAd;
import com.welvodor.breader.commonlib.external.CommonConfig;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GdtNativeAd extends BaseNativeAd {
    private NativeUnifiedADData nativeAdData;
    private ViewGroup hostView;
    private MediaView mediaView;

    /**
     * Shared by all instances: logoLoading stops a second decode from starting while one runs, and
     * logoBitmap is never cleared once set.
     */
    private static boolean logoLoading;
    private static Bitmap logoBitmap;

    public GdtNativeAd(NativeUnifiedADData ad, AdConfigModel.AdPosItem adPosItem) {
        super(adPosItem);
        this.nativeAdData = ad;
        mTitle = ad.getTitle();
        mDesc = ad.getDesc();
        mContentImg = ad.getImgUrl();
        mMultiImg = ad.getImgList();
        if (TextUtils.isEmpty(mContentImg) && mMultiImg != null && !mMultiImg.isEmpty()) {
            // With two or more images the second one is used as the cover, so a list of 3 gives
            // index 1 and a list of 1 gives index 0.
            int pos = mMultiImg.size() >= 2 ? 1 : 0;
            mContentImg = mMultiImg.get(pos);
        }
        if (nativeAdData.isAppAd()) {
            // App-install ads get a fixed download label for the action button, while other ads
            // keep whatever the base class set.
            mBtnDesc = "立即下载";
        }
        // The ad counts as video only when the app prefix is "1" and the SDK pattern type equals
        // 2; otherwise getVideoView returns null.
        mIsVideoAd = "1".equals(CommonConfig.getAppPrefix()) && nativeAdData.getAdPatternType() == 2;

        // The first instance starts the shared decode, and later instances find it loading or
        // finished and skip it.
        loadLogo();
    }


    @Override
    public void onNativeAdClick(View clickView) {
        // Needs hostView from an earlier bindView, and clicks the container's first child, which
        // is the clickable stub added there when the container was created.
        NativeAdContainer container = hostView.findViewById(R.id.id_gdt_ad_container);
        container.getChildAt(0).performClick();
    }

    @Override
    public boolean isAdAvailable(Context context) {
        // The constructor has already copied an image from the list into mContentImg when it
        // could, so this is true when either source has an image.
        return !TextUtils.isEmpty(mContentImg) || (mMultiImg != null && !mMultiImg.isEmpty());
    }

    @Override
    public void bindView(ViewGroup parent, int position) {
        super.bindView(parent, position);
        if (parent == null || nativeAdData == null) {
            return;
        }
        hostView = parent;
        NativeAdContainer container = parent.findViewById(R.id.id_gdt_ad_container);
        // The container is created once per parent and found by id on later binds, so rebinding
        // the same parent reuses it.
        if (container == null) {
            // 第一次绑定时创建容器
            container = new NativeAdContainer(parent.getContext());
            container.setId(R.id.id_gdt_ad_container);
            // 容器高度为宽度的 9/16
            int width = DeviceUtils.getScreenWidth() - DeviceUtils.dipToPixel(20.0f) * 2;
            int height = (int) (width * 0.5625f);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            parent.addView(container, params);

            // An empty child the full size of the container serves as the click target that is
            // handed to the SDK.
            LinearLayout clickableStub = new LinearLayout(parent.getContext());
            clickableStub.setId(R.id.id_gdt_float_page_clickable_stub);
            container.addView(clickableStub, width, height);
        }

        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(container.findViewById(R.id.id_gdt_float_page_clickable_stub));

        // A new listener on each bind carries this bind's position into the statistics calls.
        nativeAdData.setNativeAdEventListener(new AdEventListener(this, position));
        // The stub is the only view registered for clicks.
        nativeAdData.bindAdToView(parent.getContext(), container, null, clickableViews);
    }

    @Override
    public View getVideoView(Activity activity) {
        if (mIsVideoAd) {
            // A new MediaView is made on each call and stored in the field that the delayed task
            // binds.
            mediaView = new MediaView(activity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mediaView.setLayoutParams(params);

            // 延时 50ms 绑定视频视图
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If destory ran during the 50 ms gap, the data is null and binding is
                    // skipped.
                    if (nativeAdData == null) {
                        return;
                    }
                    nativeAdData.bindMediaView(mediaView, new VideoOption.Builder()
                            .setAutoPlayMuted(true)
                            .setAutoPlayPolicy(VideoOption.AutoPlayPolicy.ALWAYS).build(), null);
                }
            }, 50);
            return mediaView;
        }
        return null;
    }

    @Override
    public Bitmap getAdvertiserLogo() {
        // Null until the background decode has finished.
        return logoBitmap;
    }


    @Override
    public void resume() {
        super.resume();
        if (nativeAdData != null) {
            nativeAdData.resume();
        }
    }

    @Override
    public void destory() {
        super.destory();
        if (nativeAdData != null) {
            nativeAdData.destroy();
            // Clearing the field makes later bindView, resume and the delayed video binding return
            // without touching the SDK.
            nativeAdData = null;
        }
    }

    /**
     * The decode runs on an AsyncTask, and logoLoading is cleared only in onPostExecute, after the
     * bitmap has been stored.
     */
    private static void loadLogo() {
        if (!logoLoading && logoBitmap == null) {
            logoLoading = true;
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {
                    logoBitmap = BitmapFactory.decodeResource(CommonLib.appContext.getResources(), R.mipmap.ad_logo_gdt);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    logoLoading = false;
                }
            }.execute();
        }
    }

    @Override
    public void onNativeAdExposure(View exposedView) {
    }

    /**
     * Static and holding only a weak reference, so the listener given to the SDK does not keep the
     * ad object alive; once the ad is collected, events are ignored.
     */
    private static class AdEventListener implements NativeADEventListener {
        private WeakReference<GdtNativeAd> adRef;
        private int position;

        AdEventListener(GdtNativeAd instance, int position) {
            this.adRef = new WeakReference<GdtNativeAd>(instance);
            this.position = position;
        }

        @Override
        public void onADExposed() {
            GdtNativeAd ad = adRef.get();
            if (ad == null) {
                return;
            }
            // Passes on the list position captured when the ad was bound.
            ad.exposureStatistics(position);
        }

        @Override
        public void onADClicked() {
            GdtNativeAd ad = adRef.get();
            if (ad == null) {
                return;
            }
            ad.clickStatistics(position);
        }

        @Override
        public void onADError(AdError adError) {

        }

        @Override
        public void onADStatusChanged() {

        }
    }
}
