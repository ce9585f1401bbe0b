/*
 * Represents one run of text, set from a single char or a string, laid out as a block and drawn on
 * an Android canvas with optional bold, extra size, highlight, underline and link styling. The
 * parsers create one element per decoded character. copy duplicates the styling and layout
 * metadata, and clear drops the text and link.
 */
package com.welvodor.breader.bookview.view.bookView.parser.element;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.colossus.common.utils.DeviceUtils;

public class CharElement extends LayoutBlock {
    private String text = "";
    private boolean bold = false;
    private boolean underline = false;
    private boolean emphasized = false;
    private float extraTextSize;

    private int highlightColor = 0x33f64344;//高亮背景颜色
    private int linkColor = 0xff9e9898;//链接颜色

    /**
     * Order matters: isPunctuation scans this table from the front and stops at the first match.
     */
    private char[] punctuation = new char[]{' ', 0x22, 0x201d, 0x3b, 0xff1b, 0x2e, 0x3002, 0x3f, 0xff1f, 0x21, 0xff01, 0x2026};

    @Override
    public void draw(Canvas canvas, Paint paint) {
        // Styles go on a copy, so the caller's paint keeps its size, typeface and colour for later
        // elements.
        Paint w_paint = new Paint(paint);
        // extraTextSize is added to the inherited size, not used in place of it, so zero means
        // "same size".
        if (0 != extraTextSize) {
            w_paint.setTextSize(w_paint.getTextSize() + extraTextSize);
        }

        if (bold) {
            w_paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        }

        // The box is drawn before the text so the glyph sits on top. It reaches textSize/5 below
        // the element (5 px for 25 px text) and adds spacing on the right so neighbouring boxes
        // join. The colour is restored afterwards so the text keeps the paint colour.
        if (highlighted) {
            int temp_color = w_paint.getColor();
            w_paint.setColor(highlightColor);
            canvas.drawRect(getX(), getY(),
                    getX() + getWidth() + spacing,
                    getY() + getHeight() + w_paint.getTextSize() / 5f, w_paint);
            w_paint.setColor(temp_color);
        }

        // Uses the same textSize/5 drop as the highlight's bottom edge; it is drawn before the
        // link colour is set, so it keeps the original colour.
        if (underline) {
            float y = getY() + getHeight() + w_paint.getTextSize() / 5f;
            w_paint.setStrokeWidth(DeviceUtils.dipToPixel(1.5f));
            canvas.drawLine(getX(), y,
                    getX() + getWidth() + spacing, y, w_paint);
        }

        if (hasLink()) {
            w_paint.setColor(linkColor);
        }

        // getY()+getHeight() is the baseline. Text set to null by clear() is skipped here, though
        // highlight and underline still draw.
        if (text != null && text.length() > 0) {
            canvas.drawText(text, getX(), getY() + getHeight(), w_paint);
        }
    }

    @Override
    public LayoutBlock copy() {
        // The copy carries text, extra size, index, styles, height, link and line index; nothing
        // here sets its position or width.
        CharElement charElement = new CharElement();
        charElement.setText(this.text);
        charElement.setExtraTextSize(this.extraTextSize);
        charElement.setIndex(this.getIndex());
        charElement.setBold(this.bold);
        charElement.setUnderline(this.underline);
        charElement.setHighlighted(this.highlighted);
        charElement.setEmphasized(this.emphasized);
        charElement.setHeight(getHeight());
        charElement.setLink(getLink());
        charElement.setLineIndex(getLineIndex());

        return charElement;
    }

    public boolean hasLink() {
        String link = getLink();
        return link != null && link.length() > 0;
    }

    @Override
    public void clear() {
        text = null;
        setLink(null);
    }

    /**
     * 首字符是否为标点, 在标点表中遇到ch时停止查找
     */
    public boolean isPunctuation(char ch) {
        // Walks the table in order and returns false on meeting ch, true on meeting the first
        // character, and false if neither appears. When ch equals the first character the ch test
        // comes first, so the result is false; passing ' ', the first entry, makes every call
        // return false.
        for (int i = 0; i < punctuation.length; i++) {
            if (ch == punctuation[i]) {
                return false;
            }

            if (getFirstChar() == punctuation[i]) {
                return true;
            }
        }

        return false;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isBold() {
        return this.bold;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public boolean isUnderline() {
        return this.underline;
    }

    public void setExtraTextSize(float extraTextSize) {
        this.extraTextSize = extraTextSize;
    }

    public float getExtraTextSize() {
        return this.extraTextSize;
    }

    /**
     * Requires non-empty text; null text after clear() or an empty string fails here.
     */
    public char getFirstChar() {
        return this.text.toCharArray()[0];
    }

    public void setText(char ch) {
        this.text = String.valueOf(ch);
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void setHighlighted(boolean isHighlighted) {
        this.highlighted = isHighlighted;
    }

    public void setEmphasized(boolean emphasized) {
        this.emphasized = emphasized;
    }

    public boolean isEmphasized() {
        return emphasized;
    }
}
