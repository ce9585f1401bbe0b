package com.welvodor.breader.bookview.view.bookView.pageView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;

import com.colossus.common.utils.DeviceUtils;

/**
 * The page's geometry and paints. From the top: the title line, the text area (content*), the
 * footer with page info and battery. Sizes are pixels; setFontLine takes the text size in dp.
 */
public class BookPageView {
    private static final float DEFAULT_FONT_SIZE = 18f;
    private static final float DEFAULT_LINE_SCALE = 0.6f;

    public int pageWidth;
    public int pageHeight;
    public int bgColor = 0xFFF4ECD8;

    public Paint textPaint;
    public Paint titlePaint;
    public Paint footerPaint;
    public Paint batteryPaint;

    public int titleSize;
    public int marginLeft;
    public int marginTop;
    public int marginRight;
    public int marginBottom;
    public int batteryOffset;

    public float contentLeft;
    public float contentTop;
    public float contentWidth;
    public float contentHeight;
    public float lineHeight;
    public float lineSpacing;
    public float letterSpacing;
    public float maxLineWidth;
    /**
     * How many chars before its end a page composed backward starts looking for its paragraph. It
     * must exceed what a page holds, or that page overlaps the one after it.
     */
    public int lookBackLength;

    private Bitmap bgBitmap;
    private int bgBitmapColor;

    public BookPageView(Context context) {
        pageWidth = DeviceUtils.getScreenWidth();
        pageHeight = DeviceUtils.getScreenHeight();
        titleSize = DeviceUtils.dipToPixel(12f);
        marginLeft = DeviceUtils.dipToPixel(20f);
        marginRight = marginLeft;
        marginTop = DeviceUtils.dipToPixel(12f);
        marginBottom = DeviceUtils.dipToPixel(14f);
        batteryOffset = DeviceUtils.dipToPixel(10f);
        letterSpacing = DeviceUtils.dipToPixel(1f);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setTextSize(titleSize);
        footerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        footerPaint.setTextSize(titleSize);
        batteryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        setTheme(bgColor, 0xFF333333, 0xFF8C8273);
        setFontLine(DEFAULT_LINE_SCALE, DEFAULT_FONT_SIZE);
    }

    public void setTheme(int bg, int fg, int line) {
        bgColor = bg;
        textPaint.setColor(fg);
        titlePaint.setColor(line);
        footerPaint.setColor(line);
        batteryPaint.setColor(line);
    }

    /**
     * Sets the text size (dp) and the gap between lines as a fraction of it, and lays the text
     * area out again for the current page size.
     */
    public void setFontLine(float hScale, float fontSize) {
        float textSize = DeviceUtils.dipToPixel(fontSize);
        textPaint.setTextSize(textSize);
        lineHeight = textSize;
        lineSpacing = textSize * hScale;
        contentLeft = marginLeft;
        contentTop = marginTop + titleSize + DeviceUtils.dipToPixel(16f);
        contentWidth = pageWidth - marginLeft - marginRight;
        contentHeight = pageHeight - marginBottom - titleSize - DeviceUtils.dipToPixel(16f) - contentTop;
        maxLineWidth = contentWidth;
        // twice as many chars as a page of one-em chars holds, so narrow Latin text fits too
        lookBackLength = (int) (2 * contentWidth * contentHeight / (textSize * textSize));
    }

    /**
     * The plain page background: a page-sized bitmap of bgColor, made again when the page size
     * or the colour has changed.
     */
    public Bitmap getBgBitmap() {
        if (pageWidth <= 0 || pageHeight <= 0) {
            return null;
        }
        if (bgBitmap == null || bgBitmap.isRecycled() || bgBitmap.getWidth() != pageWidth
                || bgBitmap.getHeight() != pageHeight || bgBitmapColor != bgColor) {
            bgBitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.RGB_565);
            bgBitmap.eraseColor(bgColor);
            bgBitmapColor = bgColor;
        }
        return bgBitmap;
    }

    public void release() {
        if (bgBitmap != null && !bgBitmap.isRecycled()) {
            bgBitmap.recycle();
        }
        bgBitmap = null;
    }

}
