package com.welvodor.breader.bookview.view.bookView.parser.element;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * One line of a page. width is the room for the line, contentWidth the width of its elements
 * without the indent. align: 0 a full line (justified), 1 left (a paragraph's last line), 2
 * centred, 3 right.
 */
public class LayoutLine {
    private float x;
    private float y;
    private float width;
    private float height;
    private float contentWidth;
    private float contentHeight;
    private float letterSpacing;
    private boolean indent;
    private float indentWidth;
    private int align;
    private int charCount;
    private boolean empty;
    private boolean chapterEnd;
    private final List<LayoutBlock> elements = new ArrayList<>();

    /**
     * Places the elements from left to right on the line's y, each as high as the line, so they
     * share one baseline. The gap between elements is letterSpacing, or less when the line would
     * not fit; a full line spreads its free room evenly over the gaps.
     */
    public void arrangeElements() {
        int count = elements.size();
        if (count == 0) {
            return;
        }
        float room = width - (indent ? indentWidth : 0);
        float gap = 0;
        if (count > 1) {
            gap = (room - contentWidth) / (count - 1);
            if (align != 0 || chapterEnd) {
                gap = Math.min(gap, letterSpacing);
            }
        }
        float used = contentWidth + gap * (count - 1);
        float left = x + (indent ? indentWidth : 0);
        if (align == 2) {
            left += (room - used) / 2;
        } else if (align == 3) {
            left += room - used;
        }
        for (int i = 0; i < count; i++) {
            LayoutBlock element = elements.get(i);
            element.setX(left);
            element.setY(y);
            element.setHeight(height);
            element.spacing = i < count - 1 ? gap : 0;
            left += element.getWidth() + gap;
        }
    }

    /**
     * Moves the elements to the line's current y.
     */
    public void updateElementPositions() {
        for (LayoutBlock element : elements) {
            element.setY(y);
        }
    }

    public void draw(Canvas canvas, Paint paint) {
        for (LayoutBlock element : elements) {
            element.draw(canvas, paint);
        }
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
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

    public void setContentHeight(float contentHeight) {
        this.contentHeight = contentHeight;
    }

    public void setContentWidth(float contentWidth) {
        this.contentWidth = contentWidth;
    }

    public void addElement(LayoutBlock element) {
        elements.add(element);
    }

    public int getElementCount() {
        return elements.size();
    }

    public LayoutBlock getElement(int index) {
        return elements.get(index);
    }

    public void removeElement(int index) {
        elements.remove(index);
    }

    public List<LayoutBlock> getElements() {
        return elements;
    }

    public int getCharCount() {
        return charCount;
    }

    public void setCharCount(int charCount) {
        this.charCount = charCount;
    }

    public boolean isEmpty() {
        return empty;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }

    public boolean isChapterEnd() {
        return chapterEnd;
    }

    public void setChapterEnd(boolean chapterEnd) {
        this.chapterEnd = chapterEnd;
    }

    public void setLetterSpacing(float letterSpacing) {
        this.letterSpacing = letterSpacing;
    }

    public void setIndent(boolean indent) {
        this.indent = indent;
    }

    public boolean hasIndent() {
        return indent;
    }

    public void setIndentWidth(float indentWidth) {
        this.indentWidth = indentWidth;
    }

    public float getIndentWidth() {
        return indentWidth;
    }

    public int getAlign() {
        return align;
    }

    public void setAlign(int align) {
        this.align = align;
    }
}
