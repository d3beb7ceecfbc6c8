/*
 * A textured quad cut from an atlas into a grid of frames, with color, optional additive blending
 * and a timed straight-line move. The constructor precomputes one atlas rectangle per frame. draw
 * renders the current frame at posX + offsetX and posY + offsetY. slideTo arms a move that update
 * advances each tick, and update calls onReached when the move ends. Subclasses override
 * onReached, hitTest and copy.
 */
package app.scene;

import android.util.Log;

import engine.PointerTracker;

import com.obnevo.qgame.Game;

import javax.microedition.khronos.opengles.GL10;

import ui.SpriteRenderer;

public class Sprite {

    public int type;
    public float scale = 1.f;

    public float posX;
    public float posY;
    public float scaleX = 1;
    public float scaleY = 1;
    public float offsetX;
    public float offsetY;
    float red = 1, green = 1, blue = 1, alpha = 1;
    public float extraX;
    public float extraY;
    boolean flipped = false;


    String name;
    int[][] frameRects;
    Scene scene;
    private boolean touchable = true;
    /**
     * Compared with 0 by the scene code that re-adds removed balls.
     */
    int slot;

    int[] rect = null;
    int frame = 0;
    int lastFrame;
    int rows;
    int cols;
    boolean additive = false;
    boolean moving = false;
    PointerTracker target = new PointerTracker();
    PointerTracker start = new PointerTracker();
    float moveDuration = 0;
    float frameTimer;
    float moveTimeLeft;
    float frameDelay;
    int frameDirection;

    /**
     * rect is {x, y, width, height} in the atlas. Frames are cut as `cols` across and `rows` down
     * and numbered row by row.
     */
    public Sprite(int[] rect, String name, int rows, int cols, float originalW, float originalH, int type, Scene scene) {
        this.rect = rect;
        this.name = name;
        this.rows = rows;
        this.cols = cols;
        this.type = type;
        this.scene = scene;
        scaleX = originalW;
        scaleY = originalH;
        // Example: rect {0, 0, 64, 32} with 2 rows and 2 cols gives stepX 32 and stepY -16, so
        // frame 0 is {0, 16, 32, 16}, frame 1 is {32, 16, 32, 16}, and frame 2 is {0, 0, 32, 16}.
        int stepX = rect[2] / cols;
        int stepY = -rect[3] / rows;
        frameRects = new int[rows * cols][4];
        for (int iy = 0; iy < rows; iy++) {
            int x = 0;
            for (int ix = 0; ix < cols; ix++) {
                frameRects[iy * cols + ix] = new int[]{rect[0] + x, rect[1] + rect[3] + (iy + 1) * stepY, stepX, -stepY};
                x += stepX;
            }
        }

    }

    public Sprite copy(int type) {
        return copyAt(type, posX, posY);
    }

    public Sprite copyAt(int type, float posX, float posY) {
        return copyWith(type, posX, posY, true);
    }

    public Sprite copyWith(int type, float posX, float posY, boolean touchable) {
        // Color, alpha, extra offsets and blending are carried over, but frame and motion state
        // are not, so copies start at frame 0.
        Sprite result = new Sprite(rect, name, rows, cols, scaleX, scaleY, type, scene);
        result.setTouchable(touchable);
        result.posX = posX;
        result.posY = posY;
        result.alpha = alpha;
        result.red = red;
        result.green = green;
        result.extraX = extraX;
        result.extraY = extraY;
        result.blue = blue;
        result.additive = additive;
        return result;
    }


    public void setColor(float red, float green, float blue, float alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }


    public boolean hitTest(float x, float y) {
        return true;
    }

    public void draw(GL10 gl) {

        // Additive sprites draw with GL_ONE and then restore the standard alpha blend, so later
        // sprites are unaffected.
        if (additive) gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glColor4f(red, green, blue, alpha);
        try {
            SpriteRenderer.drawRegion(gl, scene, frameRects[frame], posX + offsetX, posY + offsetY, scaleX, scaleY);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (additive) gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
    }

    public boolean isTouchable() {
        return touchable;
    }

    public void onReached() {
    }

    /**
     * Records the current position as the start; update interpolates from it to the target over
     * the given duration.
     */
    public void slideTo(float x, float y, float duration) {
        moving = true;
        target.set(x, y);
        start.set(posX, posY);
        moveDuration = duration;
        moveTimeLeft = duration;
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    /**
     * Setting both values keeps the frame animation in update idle until lastFrame is changed.
     */
    public void setFrame(int t) {
        frame = t;
        lastFrame = t;
    }

    public void setPosition(float posX, float posY) {
        this.posX = posX;
        this.posY = posY;
    }

    @Override
    public String toString() {
        return name;
    }

    public boolean update(float f) {
        if (moving) {
            moveTimeLeft -= f;
            // The final step lands exactly on the target before onReached runs, so callbacks see
            // the end position.
            if (moveTimeLeft <= 0) {
                posX = target.x;
                posY = target.y;
                moving = false;
                onReached();
                return true;
            } else {
                // Linear interpolation. Example: start 2, target 5, duration 0.12, with 0.06 s
                // left, gives 2 + 3 * 0.5 = 3.5.
                posX = start.x + (target.x - start.x) * (1 - moveTimeLeft / moveDuration);
                posY = start.y + (target.y - start.y) * (1 - moveTimeLeft / moveDuration);
                Log.v(Game.TAG, posX + " , " + posY);
            }
            return true;
        }

        if (frame != lastFrame) {
            frameTimer -= f;
            if (frameTimer <= 0) {

                // Steps one frame per frameDelay, and falls back to lastFrame upon reaching either
                // end of the sheet or lastFrame itself.
                frame += frameDirection > lastFrame ? -1 : 1;
                frameTimer = frameDelay;
                if (frame == cols * rows || frame == 0 || frame == lastFrame) {
                    frame = lastFrame;

                }
                return true;
            }
        }
        return false;
    }

}
