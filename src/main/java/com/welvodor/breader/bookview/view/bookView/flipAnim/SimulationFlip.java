package com.welvodor.breader.bookview.view.bookView.flipAnim;

import com.welvodor.breader.bookview.view.bookView.pageView.PageSheet;

import javax.microedition.khronos.opengles.GL10;

/**
 * Turns the page as a plain vertical fold: the page's outer edge follows the finger, the fold
 * line lies half-way between that edge and the page side, the part beyond the fold shows its back
 * (the sheet's colour, partly see-through) over the page underneath, and a shadow lies along the
 * fold.
 */
public class SimulationFlip extends FlipPage {

    public SimulationFlip(int pageWidth, int pageHeight, PageSheet left, PageSheet right, PageSheet bottom) {
        super(pageWidth, pageHeight, left, right, bottom);
    }

    @Override
    protected void drawTurn(GL10 gl, PageSheet top, PageSheet under, float edge) {
        float fold = (edge + width) / 2f;
        under.drawStrip(gl, width, height, 0, width, 0);
        under.drawColor(gl, width, height, fold, fold + under.getPadding(), 1f, 0.25f);
        top.drawStrip(gl, width, height, 0, fold, 0);
        top.drawColor(gl, width, height, edge, fold, 0.12f, 0.7f);
    }
}
