/*
 * Stretches the bitmap over the block's whole box, as the line places and sizes it. A missing or
 * recycled bitmap draws nothing.
 */
package com.welvodor.breader.bookview.view.bookView.parser.element;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.welvodor.breader.commonlib.model.read.ChapterInfo;

/**
 * The "remove ads" bar under a chapter's last line.
 */
public class ChapterEndImage extends LayoutBlock {
    private Bitmap bitmap;
    private final ChapterInfo chapterInfo;

    public ChapterEndImage(Bitmap bitmap, ChapterInfo chapterInfo) {
        this.bitmap = bitmap;
        this.chapterInfo = chapterInfo;
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, null, new RectF(getX(), getY(), getX() + getWidth(), getY() + getHeight()), null);
        }
    }

    @Override
    public LayoutBlock copy() {
        // The copy shares the same bitmap and chapter. clear on one nulls only its own field, so
        // the other copy still draws.
        return new ChapterEndImage(bitmap, chapterInfo);
    }

    @Override
    public void clear() {
        bitmap = null;
    }
}
