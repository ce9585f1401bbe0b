package com.welvodor.breader.bookview.view.bookView.parser.element;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * One placed item of a line: a character, a Latin word, an ad, the chapter-end bar or the
 * invitation. The line sets its position; spacing is the gap after it.
 */
public abstract class LayoutBlock {
    private float x;
    private float y;
    private float width;
    private float height;
    private int index;
    private int lineIndex;
    private String link;
    private String highlight = "";
    protected boolean highlighted;
    protected float spacing;

    public abstract void draw(Canvas canvas, Paint paint);

    public abstract LayoutBlock copy();

    public abstract void clear();

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getLineIndex() {
        return lineIndex;
    }

    public void setLineIndex(int lineIndex) {
        this.lineIndex = lineIndex;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public String getHighlight() {
        return highlight;
    }

    public void setHighlight(String highlight) {
        this.highlight = highlight;
    }

    /**
     * 0 left, 1 right, 2 centre. Plain text carries no alignment of its own: -1.
     */
    public int getAlignType() {
        return -1;
    }

    /**
     * Whether (px, py) falls inside the block.
     */
    boolean contains(float px, float py) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }
}
