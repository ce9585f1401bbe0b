package com.welvodor.breader.bookview.view.bookView.pageView;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * One page of the turn as a GL texture. The page bitmap is uploaded on the GL thread the first
 * time it is drawn; parts of it are drawn as textured quads, the back of a turning page in the
 * sheet's colour, and a shadow band of `padding` pixels along a fold.
 */
public class PageSheet {

    private final int padding;
    private int color = Color.WHITE;
    private Bitmap bitmap;
    private boolean dirty;
    private int[] texture = null;
    private int texWidth, texHeight;

    private final FloatBuffer vertices = floats(8);
    private final FloatBuffer texCoords = floats(8);

    public PageSheet(int padding) {
        this.padding = padding;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public synchronized void setBitmap(Bitmap bitmap) {
        if (this.bitmap != bitmap) {
            this.bitmap = bitmap;
            dirty = true;
        }
    }

    public int getPadding() {
        return padding;
    }

    /**
     * Drops the texture, for a new or lost GL context; the bitmap is uploaded again on the next draw.
     */
    public synchronized void resetTextures(GL10 gl) {
        if (texture != null) {
            gl.glDeleteTextures(1, texture, 0);
            texture = null;
        }
        dirty = true;
    }

    private synchronized boolean bindTexture(GL10 gl) {
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        if (texture == null) {
            texture = new int[1];
            gl.glGenTextures(1, texture, 0);
            dirty = true;
        }
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
        if (dirty) {
            // Power-of-two storage; the page fills its top-left part.
            texWidth = Integer.highestOneBit(bitmap.getWidth() - 1) << 1;
            texHeight = Integer.highestOneBit(bitmap.getHeight() - 1) << 1;
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            int format = GLUtils.getInternalFormat(bitmap);
            gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, format, texWidth, texHeight, 0, format, GLUtils.getType(bitmap), null);
            GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, bitmap);
            dirty = false;
        }
        return true;
    }

    /**
     * Draws the part of the page between page x `from` and `to` (pixels) with its left edge at
     * screen x `at`.
     */
    public void drawStrip(GL10 gl, int w, int h, float from, float to, float at) {
        if (to <= from || !bindTexture(gl)) {
            return;
        }
        float u0 = from / texWidth, u1 = to / texWidth, v1 = (float) bitmap.getHeight() / texHeight;
        setQuad(w, h, at, at + (to - from));
        texCoords.clear();
        texCoords.put(new float[]{u0, v1, u1, v1, u0, 0, u1, 0}).position(0);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glColor4f(1f, 1f, 1f, 1f);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }

    /**
     * A plain quad between screen x `left` and `right` in the sheet's colour, darkened by `shade`
     * (0 to 1) and drawn with `alpha`.
     */
    public void drawColor(GL10 gl, int w, int h, float left, float right, float shade, float alpha) {
        if (right <= left) {
            return;
        }
        setQuad(w, h, left, right);
        float k = 1f - shade;
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glColor4f(Color.red(color) / 255f * k, Color.green(color) / 255f * k, Color.blue(color) / 255f * k, alpha);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisable(GL10.GL_BLEND);
    }

    /**
     * Screen pixels to the view's projection: x from -aspect to aspect, y from 1 (top) to -1.
     */
    private void setQuad(int w, int h, float left, float right) {
        float aspect = (float) w / h;
        float x0 = (left / w * 2f - 1f) * aspect, x1 = (right / w * 2f - 1f) * aspect;
        vertices.clear();
        vertices.put(new float[]{x0, -1f, x1, -1f, x0, 1f, x1, 1f}).position(0);
    }

    private static FloatBuffer floats(int n) {
        return ByteBuffer.allocateDirect(n * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }
}
