package ui;

import com.angle.AngleSurfaceView;

import app.scene.Scene;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * Draws texture regions. A region is {u, v, width, -height} in texels, the form
 * GL_TEXTURE_CROP_RECT_OES takes. Positions are screen pixels from the top left.
 */
public class SpriteRenderer {

    /** Links the texture on first use. */
    public static void bindTexture(b.f_2 texture, GL10 gl, int filter) {
        if (texture.b < 0)
            texture.b(gl);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.b);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, filter);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, filter);
    }

    public static void drawRegion(GL10 gl, int[] region, float x, float y, float w, float h) {
        ((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, region, 0);
        // GL counts y from the bottom.
        ((GL11Ext) gl).glDrawTexfOES(x, AngleSurfaceView.l - y - h, 0, w, h);
    }

    /**
     * x, y, w and h are in the scene's board units: the board offset and the scene's view origin
     * are added to units times scene.getZoomScale(), the inverse of GameBoard.hitTest.
     */
    public static void drawRegion(GL10 gl, Scene scene, int[] region, float x, float y, float w, float h) {
        float scale = scene.getZoomScale();
        drawRegion(gl, region, scene.camera.offsetX + scene.viewX + x * scale,
                scene.camera.offsetY + scene.viewY + y * scale, w * scale, h * scale);
    }
}
