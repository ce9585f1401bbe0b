/*
 * Draws an outlined rounded box over the element's bounds with the text centred in it at 16dp. It
 * works on a copy of the caller's paint, so the line's paint keeps its style, size and alignment.
 */
package com.welvodor.breader.bookview.view.bookView.parser.element;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;

import com.colossus.common.utils.DeviceUtils;
import com.welvodor.breader.commonlib.model.read.ChapterInfo;

/**
 * The invitation line under the chapter-end bar: its text in a framed box. Without text it draws
 * nothing.
 */
public class InvitationElement extends LayoutBlock {
    private String text;
    private final ChapterInfo chapterInfo;

    public InvitationElement(String text, ChapterInfo chapterInfo) {
        this.text = text;
        this.chapterInfo = chapterInfo;
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        // This also skips a block the line gave no height, and an element after clear, whose text
        // is null.
        if (TextUtils.isEmpty(text) || getHeight() <= 0) {
            return;
        }
        Paint p = new Paint(paint);
        p.setStyle(Paint.Style.STROKE);
        float radius = DeviceUtils.dipToPixel(22f);
        canvas.drawRoundRect(new RectF(getX(), getY(), getX() + getWidth(), getY() + getHeight()), radius, radius, p);
        p.setStyle(Paint.Style.FILL);
        p.setTextSize(DeviceUtils.dipToPixel(16f));
        p.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics metrics = p.getFontMetrics();
        // This centres the glyphs vertically. Ascent is negative, so with height 60, ascent -15
        // and descent 4 the baseline is y + (60 + 15 - 4) / 2 = y + 35.5.
        float baseline = getY() + (getHeight() - metrics.ascent - metrics.descent) / 2;
        canvas.drawText(text, getX() + getWidth() / 2, baseline, p);
    }

    @Override
    public LayoutBlock copy() {
        return new InvitationElement(text, chapterInfo);
    }

    @Override
    public void clear() {
        text = null;
    }
}
