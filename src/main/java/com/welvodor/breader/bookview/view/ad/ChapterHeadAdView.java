/*
 * Shows a full-screen ad page over the reader and slides it in and out horizontally. The page
 * holds either a chapter-head ad taken from configured ad position 13 or a native ad passed in by
 * the caller. showChapterHead and showNativeAd both lead to showAdItem, which inflates the
 * ViewStub once, themes the page, binds content and then starts slideIn. The animating flag is
 * shared by touches, clicks and both dismiss methods, so no second slide can start while one is
 * running. Dismissing toward the side the page entered from reports onPrevious or onNext to the
 * listener.
 */
package com.welvodor.breader.bookview.view.ad;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.colossus.common.CommonLib;
import com.colossus.common.utils.DeviceUtils;
import com.colossus.common.utils.PreferenceUtils;
import com.welvodor.breader.bookview.R;
import com.welvodor.breader.bookview.view.menuView.BookViewTheme;
import com.welvodor.breader.commonlib.advertisement.AdManager;
import com.welvodor.breader.commonlib.advertisement.AdStatsCollector;
import com.welvodor.breader.commonlib.advertisement.callback.NativeAdCallback;
import com.welvodor.breader.commonlib.advertisement.callback.TemplateAdCallback;
import com.welvodor.breader.commonlib.advertisement.config.AdConfigManager;
import com.welvodor.breader.commonlib.advertisement.config.AdConfigModel;
import com.welvodor.breader.commonlib.advertisement.model.BaseNativeAd;
import com.welvodor.breader.commonlib.tracking.PageTracker;

import java.util.ArrayList;
import java.util.List;

public class ChapterHeadAdView {

    /**
     * Set when either slide starts. It is cleared when a slide-out ends, or one second after a
     * slide-in ends. While it is true, touches are swallowed and the dismiss methods report the
     * event as handled without acting.
     */
    private boolean animating;

    public interface ChapterHeadAdListener {
        void onPrevious();
        void onNext();
    }

    private Activity activity;
    private View chapterHeadView;
    private RelativeLayout nativeTemplateContainer;
    private ViewGroup nativeAdContainer;
    private TextView singlePageButton;
    private View forceClickView;
    /**
     * True for pages from showChapterHead. It shows the chapter button, blocks swipe and tap
     * dismissal, keeps the single-page button hidden and binds with slot 13 instead of 5.
     */
    private boolean isChapterHeadAd;
    /**
     * Direction of the last slide-in. slideOut compares it with its own direction to choose the
     * listener callback.
     */
    private boolean forward;

    /**
     * The ad currently bound to the page. It is cleared when a slide-out finishes and is read by
     * resume and by the button clicks.
     */
    private BaseNativeAd nativeAd;
    private ChapterHeadAdListener listener;

    public ChapterHeadAdView(Activity activity, ChapterHeadAdListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Always enters with forward true. If AdConfigManager has no item for position 13, showAdItem
     * returns and nothing appears.
     */
    public void showChapterHead(String chapterTitle) {
        isChapterHeadAd = true;
        showAdItem(chapterTitle, true, null, AdConfigManager.getAvailableAdPosItemAndSupplement
                (13));
    }

    /**
     * nativeAd must not be null, because its adPosItem is read before any check.
     */
    public void showNativeAd(BaseNativeAd nativeAd, boolean forward) {
        isChapterHeadAd = false;
        showAdItem("", forward, nativeAd, nativeAd.adPosItem);
    }

    private void showAdItem(String chapterTitle, boolean forward, BaseNativeAd nativeAd, AdConfigModel
            .AdPosItem adPosItem) {
        // Returns silently after release, or when no ad position item is available.
        if (activity == null || adPosItem == null)
            return;
        // Type 4 items are handed to AdManager as a reward video, so the page is never inflated or
        // slid in.
        if (adPosItem.adType == 4) {
            AdManager.getInstance().showRewardVideoAd(activity, adPosItem, 0, null);
            AdManager.reportEvent("AD_CHAPTER_HEAD_SHOW", adPosItem);
            return;
        }

        // Stored before slideIn, which reads it to choose the side the page enters from.
        this.forward = forward;

        inflateView();

        // A value of -1 means the theme has no background drawable, so a plain color is used
        // instead.
        int resId = BookViewTheme.getBackgroundResId();
        if (resId != - 1) {
            chapterHeadView.setBackgroundResource(resId);
        }else {
            chapterHeadView.setBackgroundColor(BookViewTheme.getBackgroundColor());
        }
        // In night mode the mask is shown and the texts turn white instead of using the theme's
        // text color.
        boolean isDarkMode = PreferenceUtils.getBoolean("SettingThemeNight", false);
        chapterHeadView.findViewById(R.id.night_mask).setVisibility(isDarkMode ? View.VISIBLE : View.GONE);


        TextView chapterNameView = chapterHeadView.findViewById(R.id.chapter_name);
        chapterNameView.setText(chapterTitle);
        chapterNameView.setTextColor(isDarkMode ? Color.WHITE : BookViewTheme.getTextColor());
        TextView btnChapterHead = chapterHeadView.findViewById(R.id.btn_chapter_head);
        if (isChapterHeadAd) {
            btnChapterHead.setVisibility(View.VISIBLE);
            int textColor = isDarkMode ? Color.WHITE : BookViewTheme.getTextColor();
            btnChapterHead.setTextColor(textColor);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setStroke(DeviceUtils.dipToPixel(1f), textColor);
            drawable.setCornerRadius(DeviceUtils.dipToPixel(25f));
            btnChapterHead.setBackground(drawable);
            btnChapterHead.setOnClickListener(clickListener);
        } else {
            btnChapterHead.setVisibility(View.INVISIBLE);
        }
        // Hidden on every show; bindNativeAd makes it visible again only for pages that are not
        // chapter-head pages.
        singlePageButton.setVisibility(View.GONE);

        TextView bottomDesc = chapterHeadView.findViewById(R.id.bottom_desc);
        bottomDesc.setTextColor(isDarkMode ? Color.WHITE: BookViewTheme.getTextColor());
        bottomDesc.setAlpha(0.3f);

        // A passed-in ad is bound at once. The config path may fetch asynchronously, so slideIn
        // can start before the ad content arrives.
        if (nativeAd != null) {
            bindNativeAd(nativeAd);
        } else {
            bindAdItem(adPosItem);
        }

        slideIn();
    }

    /**
     * After this, showAdItem and inflateView return early because activity is null, and a pending
     * fetch's result is dropped. nativeAd is kept.
     */
    public void release() {
        // Pending animator and handler callbacks are not cancelled. A slide-out that ends after
        // this finds chapterHeadView null and skips the view reset.
        activity = null;
        chapterHeadView = null;
        nativeTemplateContainer = null;
        nativeAdContainer = null;
        listener = null;
        forceClickView =null;
    }

    /**
     * Returns true when the call is consumed, either because a slide is running or because the
     * visible page starts sliding out to the right (positive translation). Returns false only when
     * no page is visible.
     */
    public boolean dismissForward() {
        if (animating)
            return true;

        if (chapterHeadView != null && chapterHeadView.getVisibility() == View.VISIBLE) {
            slideOut(true);
            return true;
        }

        return false;
    }

    /**
     * Same as dismissForward, except the page leaves to the left, toward negative translation.
     */
    public boolean dismissBackward() {
        if (animating)
            return true;

        if (chapterHeadView != null && chapterHeadView.getVisibility() == View.VISIBLE) {
            slideOut(false);
            return true;
        }

        return false;
    }

    /**
     * Does nothing once a finished slide-out has cleared nativeAd.
     */
    public void resume() {
        if (nativeAd != null) {
            nativeAd.resume();
        }
    }

    private void inflateView() {
        // The ViewStub is replaced by its layout on inflate, so the inflated view is kept and
        // reused by later shows. Inflation is also skipped after release.
        if (activity == null || chapterHeadView != null) {
            return;
        }
        ViewStub stub = activity.findViewById(R.id.chapter_head_ad_container_layout);
        chapterHeadView = stub.inflate();
        nativeTemplateContainer = chapterHeadView.findViewById(R.id.native_template_ad_container);
        nativeAdContainer = chapterHeadView.findViewById(R.id.native_ad_container);
        singlePageButton  = chapterHeadView.findViewById(R.id.btn_single_page);
        forceClickView = chapterHeadView.findViewById(R.id.force_click_view);
        chapterHeadView.setOnTouchListener(new View.OnTouchListener() {
            private float downX;
            private float downY;
            private boolean moved;
            private boolean isDown;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Chapter-head pages ignore gestures and can be left only through the button or
                // the dismiss methods. Every event is consumed, so touches do not reach the reader
                // underneath.
                if (animating || isChapterHeadAd)
                    return true;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isDown = true;
                        moved = false;
                        downX = event.getX();
                        downY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // Example: down at x=300, a move, then up at x=400 gives deltaX 100, which
                        // is over 50, so the page slides right. A move of only 30 px is treated as
                        // a tap and judged by screen half.
                        float deltaX = event.getX() - downX;
                        if (moved && Math.abs(deltaX) > 50) {
                            if(deltaX > 0) {
                                slideOut(true);
                            } else {
                                slideOut(false);
                            }
                        } else {
                            // a tap on the left half dismisses to the right
                            if(event.getX() < DeviceUtils.getScreenWidth() / 2) {
                                slideOut(true);
                            } else {
                                slideOut(false);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Any move event makes the gesture a swipe candidate; the distance is
                        // judged only on ACTION_UP.
                        isDown = false;
                        moved = true;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        isDown = false;
                        moved = false;
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Runs the delayed clear of animating on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private void slideIn() {
        if (chapterHeadView == null || animating)
            return;

        // Example with width 1080: entering forward starts at translationX 1080, off the right
        // edge, and eases to 0 over 100 ms; entering backward starts at -1080.
        int width = DeviceUtils.getScreenWidth();
        ObjectAnimator translateAnimator = ObjectAnimator.ofFloat(chapterHeadView, "translationX",
                forward ? width : -width, 0);
        translateAnimator.setDuration(100);
        translateAnimator.setInterpolator(new DecelerateInterpolator());
        translateAnimator.start();
        chapterHeadView.setVisibility(View.VISIBLE);
        animating = true;

        // The listener is added after start but still gets the end callback, because the animation
        // ends on a later frame.
        translateAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // animating stays true for one second after the slide-in ends. In total, taps,
                // dismiss calls and the chapter button are ignored for about 1.1 s after the page
                // appears.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animating = false;
                    }
                }, 1000);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * true moves the page to +screen width and false to -screen width, over 200 ms. The listener
     * is called before the animation runs: both directions forward gives onPrevious, both backward
     * gives onNext, and opposite directions call nothing.
     */
    private void slideOut(boolean forward) {
        if (chapterHeadView == null || animating)
            return;

        if (listener != null) {
            if (this.forward && forward) {
                listener.onPrevious();
            } else if (!this.forward && !forward) {
                listener.onNext();
            }
        }

        ObjectAnimator translateAnimator = ObjectAnimator.ofFloat(chapterHeadView, "translationX",
                0, forward ? DeviceUtils.getScreenWidth() : -DeviceUtils.getScreenWidth());
        translateAnimator.setDuration(200);
        translateAnimator.setInterpolator(new AccelerateInterpolator());
        translateAnimator.start();
        animating = true;

        translateAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The null check covers release during the animation. Hiding the view and
                // resetting translation to 0 lets the next slideIn start from a clean state.
                if (chapterHeadView != null) {
                    chapterHeadView.setVisibility(View.GONE);
                    chapterHeadView.setTranslationX(0);
                }
                animating = false;
                // Drops the ad, so resume and the ad buttons do nothing until another ad is bound.
                nativeAd = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * Type 5 renders a template ad. Type 2 fetches a native ad and, on each failure, tries
     * nextNodeLocal until a fetch succeeds or the chain reaches null. Any other type leaves the
     * page without ad content.
     */
    private void bindAdItem(AdConfigModel.AdPosItem adPosItem) {
        forceClickView.setVisibility(View.GONE);
        if (adPosItem == null)
            return;
        if (adPosItem.adType == 5) {
            bindTemplateAd(adPosItem);
        } else if (adPosItem.adType == 2) {
            nativeTemplateContainer.setVisibility(View.GONE);
            AdManager.getInstance().fetchNativeAd(activity, adPosItem, new NativeAdCallback(){

                @Override
                public void onFetchSuccess(BaseNativeAd result) {
                    // The result is dropped if release ran while the fetch was pending.
                    if (activity != null) {
                        bindNativeAd(result);
                    }
                }

                @Override
                public void onFetchFail() {
                    // fall back to the next configured ad position
                    if (activity != null) {
                        bindAdItem(adPosItem.nextNodeLocal);
                    }
                }
            });
        }
    }

    /**
     * Shared by the chapter button, the single-page button and the ad button.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_chapter_head) {
                // slideOut checks animating too, but this early return also keeps the tracking
                // event from being sent. showChapterHead always enters forward, so the
                // slideOut(false) below calls neither listener method.
                if (animating) {
                    return;
                }
                slideOut(false);
                PageTracker.onEvent(CommonLib.appContext, "AD_CHAPTER_HEAD_BTN_CLICK");
            } else if (id == R.id.btn_single_page || id == R.id.ad_btn) {
                // Both buttons forward the click to the bound ad. The event is tracked even when
                // no ad is bound.
                if (nativeAd != null) {
                    nativeAd.onNativeAdClick(v);
                }
                PageTracker.onEvent(v.getContext(), "AD_SINGLE_PAGE_BTN_CLICK");
            }
        }
    };

    private void bindNativeAd(BaseNativeAd ad) {
        if (ad == null) {
            return;
        }
        nativeAd = ad;
        // A value of 1 shows an overlay. Its first tap clicks the single-page button, then sets
        // the flag to 0 on the shared adPosItem, so later binds of the same item skip the overlay.
        if (nativeAd.adPosItem.isFullScreenAd == 1){
            forceClickView.setVisibility(View.VISIBLE);
            forceClickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    singlePageButton.performClick();
                    nativeAd.adPosItem.isFullScreenAd = 0;
                    forceClickView.setVisibility(View.GONE);
                }
            });
        } else {
            forceClickView.setVisibility(View.GONE);
        }
        nativeTemplateContainer.setVisibility(View.GONE);
        nativeAdContainer.setVisibility(View.VISIBLE);
        TextView adButton = nativeAdContainer.findViewById(R.id.ad_btn);
        adButton.setOnClickListener(clickListener);
        // Chapter-head pages keep the single-page button hidden, although it is still added to the
        // clickable list below.
        if (!isChapterHeadAd) {
            singlePageButton.setVisibility(View.VISIBLE);
            singlePageButton.setText(ad.getBtnDesc());
            singlePageButton.setOnClickListener(clickListener);
        }

        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(singlePageButton);
        clickableViews.add(adButton);
        // The clickable views are attached as a tag on the container before bindView receives that
        // container.
        nativeAdContainer.setTag(R.id.id_csj_btn_list, clickableViews);
        ad.bindView(nativeAdContainer, isChapterHeadAd ? 13 : 5);

        // The container is reused across binds, so the previous ad's video views and image are
        // cleared first.
        RelativeLayout adImageVideo = nativeAdContainer.findViewById(R.id.ad_video);
        adImageVideo.removeAllViews();
        ImageView adImage = nativeAdContainer.findViewById(R.id.ad_img);
        adImage.setImageResource(0);
        // When this container is absent from the layout, the video view goes into adImageVideo
        // instead.
        FrameLayout gdtAdContainer = nativeAdContainer.findViewById(R.id.id_gdt_ad_container);
        if (gdtAdContainer != null) {
            View videoAdLayout = gdtAdContainer.findViewById(R.id.id_gdt_float_page_video_ad);
            if (videoAdLayout != null) {
                gdtAdContainer.removeView(videoAdLayout);
            }
        }
        // A video ad that returns no video view falls back to the content image, as non-video ads
        // do.
        if (ad.isVideoAd()) {
            View videoView = ad.getVideoView(activity);
            if (videoView != null) {
                adImageVideo.setVisibility(View.VISIBLE);
                adImage.setVisibility(View.GONE);
                sizeVideoView(adImageVideo);
                // The fixed id lets the next bind find and remove this view.
                videoView.setId(R.id.id_gdt_float_page_video_ad);
                if (gdtAdContainer != null) {
                    gdtAdContainer.addView(videoView);
                } else {
                    adImageVideo.addView(videoView);
                }
            } else {
                adImageVideo.setVisibility(View.GONE);
                adImage.setVisibility(View.VISIBLE);
                sizeVideoView(adImage);
                Glide.with(activity).load(ad.mContentImg).into(adImage);
            }
        } else {
            adImageVideo.setVisibility(View.GONE);
            adImage.setVisibility(View.VISIBLE);
            sizeVideoView(adImage);
            Glide.with(activity).load(ad.mContentImg).into(adImage);
        }

        View adLogo = nativeAdContainer.findViewById(R.id.ad_logo);
        // The logo background is replaced only when the ad provides a logo.
        if (ad.getAdvertiserLogo() != null) {
            adLogo.setBackground(new BitmapDrawable(activity.getResources(), ad.getAdvertiserLogo()));
        }
        TextView adName = nativeAdContainer.findViewById(R.id.ad_title);
        adName.setText(ad.mDesc);

        TextView adDesc = nativeAdContainer.findViewById(R.id.ad_desc);
        // An empty title shows a placeholder string at 13 dp in grey. Otherwise the title is shown
        // at 15 dp in a darker color.
        if (TextUtils.isEmpty(ad.getTitle())) {
            adDesc.setText(R.string.book_view_ad_desc);
            adDesc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            adDesc.setTextColor(Color.parseColor("#999999"));
        } else {
            adDesc.setText(ad.getTitle());
            adDesc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            adDesc.setTextColor(Color.parseColor("#333333"));
        }

        adButton.setText(ad.getBtnDesc());

        AdStatsCollector.getInstance().addShowItem(ad.adPosItem);
    }

    /**
     * Width is the screen width minus 40 dp, and height keeps 16:9. Example: a 1080 px screen at
     * density 3 gives 1080 - 120 = 960 wide and 540 high. Only the LayoutParams fields change; no
     * requestLayout is called here.
     */
    private static void sizeVideoView(View videoView) {
        int width = DeviceUtils.getScreenWidth() - DeviceUtils.dipToPixel(40f);
        videoView.getLayoutParams().width = width;
        videoView.getLayoutParams().height = (int) (width * (9f / 16));
    }

    /**
     * Shows the template container, hides the native one, clears old template views and lets
     * AdManager render into the container. The callbacks only report events, and a failure
     * triggers no fallback, unlike the native fetch path.
     */
    private void bindTemplateAd(final AdConfigModel.AdPosItem adPosItem) {
        nativeTemplateContainer.setVisibility(View.VISIBLE);
        nativeAdContainer.setVisibility(View.GONE);
        nativeTemplateContainer.removeAllViews();
        AdManager.getInstance().showNativeTemplateAd(activity, adPosItem, nativeTemplateContainer, new TemplateAdCallback() {

            @Override
            public void onAdClose() {
                AdManager.reportEvent("AD_CHAPTER_HEAD_CLOSE", adPosItem);
            }

            @Override
            public void onAdExposure() {
                AdManager.reportEvent("AD_CHAPTER_HEAD_SHOW", adPosItem);
            }

            @Override
            public void onAdClick() {
                AdManager.reportEvent("AD_CHAPTER_HEAD_CLICK", adPosItem);
            }

            @Override
            public void onAdFail() {

            }
        });
    }
}
