package com.welvodor.breader.bookview.view.bookView.flipAnim;

import com.welvodor.breader.bookview.view.bookView.pageView.PageSheet;

import javax.microedition.khronos.opengles.GL10;

/**
 * Turns the page by sliding it sideways over the page underneath, with a shadow at its edge.
 */
public class HorizontalFlip extends FlipPage {

    public HorizontalFlip(int pageWidth, int pageHeight, PageSheet left, PageSheet right, PageSheet bottom) {
        super(pageWidth, pageHeight, left, right, bottom);
    }

    @Override
    protected void drawTurn(GL10 gl, PageSheet top, PageSheet under, float edge) {
        under.drawStrip(gl, width, height, 0, width, 0);
        under.drawColor(gl, width, height, edge, edge + under.getPadding(), 1f, 0.2f);
        top.drawStrip(gl, width, height, 0, width, edge - width);
    }
}
