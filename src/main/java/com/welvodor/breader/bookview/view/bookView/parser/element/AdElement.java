package com.welvodor.breader.bookview.view.bookView.parser.element;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.colossus.common.utils.DeviceUtils;
import com.welvodor.breader.commonlib.advertisement.AdStatsCollector;
import com.welvodor.breader.commonlib.advertisement.model.BaseNativeAd;

/**
 * A native ad on a page: a 16:9 image over a bar with the title and the button text. The page
 * bitmap gets a drawing of it; showAd puts the live ad view over the page.
 */
public class AdElement extends LayoutBlock {
    /**
     * The ad position reported for ads inside the reader's pages.
     */
    private static final int POSITION_BOOK_VIEW = 5;
    private final BaseNativeAd nativeAd;
    private RelativeLayout adView;

    public AdElement(BaseNativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        Paint p = new Paint(paint);
        RectF image = new RectF(getX(), getY(), getX() + getWidth(), getY() + getWidth() * 0.5625f);
        if (nativeAd.mBitmap != null && !nativeAd.mBitmap.isRecycled()) {
            canvas.drawBitmap(nativeAd.mBitmap, null, image, null);
        } else {
            p.setStyle(Paint.Style.STROKE);
            canvas.drawRect(image, p);
            p.setStyle(Paint.Style.FILL);
        }
        float baseline = getY() + getHeight() - DeviceUtils.dipToPixel(20f);
        if (!TextUtils.isEmpty(nativeAd.mTitle)) {
            canvas.drawText(nativeAd.mTitle, getX(), baseline, p);
        }
        p.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(nativeAd.getBtnDesc(), getX() + getWidth(), baseline, p);
    }

    /**
     * Replaces the container's views with this ad's view at the element's place on the page, and
     * binds the ad to it.
     */
    public void showAd(ViewGroup adContainer) {
        if (adContainer == null) {
            return;
        }
        Context context = adContainer.getContext();
        int width = (int) getWidth();
        int imageHeight = (int) (getWidth() * 0.5625f);
        adContainer.removeAllViews();
        adView = new RelativeLayout(context);

        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        if (nativeAd.mBitmap != null && !nativeAd.mBitmap.isRecycled()) {
            image.setImageBitmap(nativeAd.mBitmap);
        } else if (!TextUtils.isEmpty(nativeAd.mContentImg)) {
            Glide.with(context).load(nativeAd.mContentImg).into(image);
        }
        adView.addView(image, new RelativeLayout.LayoutParams(width, imageHeight));

        TextView title = new TextView(context);
        title.setText(nativeAd.getTitle());
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        adView.addView(title, titleParams);

        TextView button = new TextView(context);
        button.setText(nativeAd.getBtnDesc());
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        adView.addView(button, buttonParams);

        adView.setTranslationX(getX());
        adView.setTranslationY(getY());
        adContainer.addView(adView, new ViewGroup.LayoutParams(width, (int) getHeight()));
        nativeAd.bindView(adView, POSITION_BOOK_VIEW);
        nativeAd.onNativeAdExposure(adView);
        AdStatsCollector.getInstance().addShowItem(nativeAd.adPosItem);
    }

    /**
     * A tap on the page's drawing of the ad: shown first if it is not, then clicked.
     */
    void click(ViewGroup adContainer) {
        if (adView == null) {
            showAd(adContainer);
        }
        if (adView != null) {
            nativeAd.onNativeAdClick(adView);
        }
    }

    @Override
    public LayoutBlock copy() {
        return new AdElement(nativeAd);
    }

    @Override
    public void clear() {
        adView = null;
    }
}
