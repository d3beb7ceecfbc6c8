/*
 * Draws a textured button sprite with an optional text label, animates its fade, press scale and
 * removal on each update, and turns touch gestures into ButtonListener.onClick calls. onTouch sets
 * scaleSpeed and pressed, m then moves pressScale and alpha one step per update, and g draws with
 * those values, so the three share this state. Sizes come from a region array or the label through
 * updateSize and are scaled by scale and the AngleSurfaceView factors in getWidth and getHeight.
 */
package com.obnevo.qgame;

import android.view.MotionEvent;

import com.angle.AngleSurfaceView;

import javax.microedition.khronos.opengles.GL10;

import ui.BaseScreen;
import ui.ButtonListener;
import ui.SpriteRenderer;

public class Button extends BaseScreen {
    /**
     * updateSize reads each region as width = |region[2]| and height = |region[3]|, so
     * normalRegion gives a 127 by 128 button.
     */
    public static int[] normalRegion = { 0, 128, 127, -128 };
    public static int[] hoverRegion = { 128, 128, 128, -128 };
    public static int[] pressRegion = { 256, 128, 128, -128 };
    public static int[] disabledRegion = { 384, 128, 127, -127 };
    public static int[] mediumRegion = { 0, 687, 335, -95 };
    public static int[] wideRegion = { 0, 799, 335, -95 };
    
    /**
     * With a nonzero frames count the button starts at alpha 0 and fades in by 1/frames per
     * update, so frames 20 reaches full alpha after 20 updates.
     */
    public Button(int index, int id, String text, ButtonListener listener, boolean blend,
                  int frames, float spacing, com.angle.a_2 font, boolean scaleByScreen) {
        this.listener = listener;
        this.additiveBlend = blend;
        this.id = id;
        this.scaleByScreen = scaleByScreen;
        this.spacing = spacing;
        if (text != null)
            label = new b.e_2(font, text, 0, 0, 1);
        if (frames != 0) {
            alpha = 0;
            fadeSpeed = 1f / frames;
        }
        updateSize();
    }
    
    public Button(int[] region, int id, String text, int textAlign, ButtonListener listener) {
        this.listener = listener;
        this.additiveBlend = true;
        this.id = id;
        this.region = region;
        this.align = textAlign;
        if (text != null) {
            label = new b.e_2(Game.font, text, 0, 0, 1);
            label.o(0f, 0f, 0f, 0.8f);
            label.x(0.8f);
        }
        updateSize();
    }
    
    public Button(int[] region, int id, ButtonListener listener) {
        this.listener = listener;
        this.additiveBlend = true;
        this.id = id;
        this.region = region;
        updateSize();
    }
    
    /**
     * textureId 1 makes g bind Game.extraTexture, and 0, the default in the other constructors,
     * binds Game.mainTexture; any other value binds nothing.
     */
    public Button(int[] region, int id, ButtonListener listener, int textureId) {
        this.textureIndex = textureId;
        this.listener = listener;
        this.additiveBlend = true;
        this.id = id;
        this.region = region;
        updateSize();
    }
    
    int textureIndex;
    public boolean additiveBlend;
    ButtonListener listener;
    int id;
    public boolean scaleByScreen = false;

    /**
     * Returns the press and fade animation to rest: normal size, full alpha, no running fade and
     * no pending removal.
     */
    @Override
    public void c() {
        pressScale = 1;
        scaleSpeed = 0f;
        alpha = 1;
        fadeSpeed = 0f;
        removeDelay = 0;
        super.c();
    }
    
    @Override
    public void g(GL10 gl) {
        if (!isVisible()) {
            super.g(gl);
            return;
        }
        if (textureIndex == 0)
            SpriteRenderer.bindTexture(Game.mainTexture, gl, GL10.GL_LINEAR);
        else if (textureIndex == 1) {
            SpriteRenderer.bindTexture(Game.extraTexture, gl, GL10.GL_LINEAR);
        }
        // The drawn size is scaled by pressScale and shifted by half the difference, so the sprite
        // grows about its centre: width 100 at pressScale 1.1 draws 110 wide starting at posX - 5.
        float realWidth = getWidth() * pressScale;
        float realHeight = getHeight() * pressScale;
        float xOffset = getWidth() / 2 - realWidth / 2;
        float yOffset = getHeight() / 2 - realHeight / 2;
        gl.glColor4f(1, 1, 1, alpha * maxAlpha);
        // While fully opaque, an additiveBlend button draws its sprite and label with GL_ONE as
        // the source factor; the check after the label restores GL_SRC_ALPHA under the same
        // condition.
        if (additiveBlend && alpha == 1f)
            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        if (region != null)
            SpriteRenderer.drawRegion(gl, region,
                    posX + xOffset, posY + yOffset, realWidth, realHeight);
        if (label != null) {
            label.z = alpha * maxAlpha;
            label.t.a = posX + getWidth() / 2;
            // align 0 places the label at posY, 1 centres it vertically using half of q(), 2
            // places it at posY + getHeight(); any other value keeps its last vertical position.
            switch (align) {
                case 0:
                    label.t.b = posY;
                    break;
                case 1:
                    label.t.b = posY + getHeight() / 2 - label.q() / 2;
                    break;
                case 2:
                    label.t.b = posY + getHeight();
                    break;
            }
            label.g(gl);
        }
        if (additiveBlend & alpha == 1f)
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        
        j = false;
        super.g(gl);
    }
    
    @Override
    public void m(float dt) {
        if (!isVisible()) {
            super.m(dt);
            return;
        }
        // Size is recomputed while width is still 0, until a region or label supplies one.
        if (width == 0) {
            updateSize();
        }
        // fadeSpeed is added once per update regardless of dt. A negative speed removes the button
        // through h().l once alpha reaches 0 and it has a parent; a positive one stops at alpha 1.
        if (fadeSpeed != 0f) {
            alpha += fadeSpeed;
            if (alpha <= 0 && fadeSpeed < 0 && h() != null)
                h().l(this);
            else if (alpha >= 1 && alpha > 0) {
                alpha = 1;
                fadeSpeed = 0;
            }
            j = true;
        } else if (removeDelay > 0) {
            // removeDelay counts down in seconds of dt and then removes the button, but only while
            // no fade is running.
            removeDelay -= dt;
            if (removeDelay <= 0) {
                removeDelay = 0;
                h().l(this);
            }
        } else if (pulsing) {
            alpha += pulseSpeed;
            if (alpha > 1) {
                alpha = 1;
                pulseSpeed = -pulseSpeed;
            } else if (alpha < 0) {
                alpha = 0;
                pulseSpeed = -pulseSpeed;
            }
            j = true;
        }
        if (scaleSpeed == 0f) {
            super.m(dt);
            return;
        }
        pressScale += scaleSpeed;
        // pressScale is held between 1 and 1.1 and reaching either bound stops the animation, so a
        // press at speed 0.02 takes five updates to grow from 1 to 1.1.
        if (pressScale > 1.1) {
            scaleSpeed = 0;
            pressScale = 1.1f;
        }
        if (pressScale < 1) {
            scaleSpeed = 0;
            pressScale = 1f;
        }
        
        j = true;
        super.m(dt);
    }
    
    /**
     * A new button starts below normal size and grows at 0.2 per update until the clamps in m stop
     * it; c() sets it to 1 with no speed.
     */
    float pressScale = 0.8f;
    float scaleSpeed = 0.2f;
    float removeDelay = 0;
    float fadeSpeed;
    float alpha = 1;
    float pulseSpeed = 0.05f;
    float maxAlpha = 1;
    int[] colorMask = { 1, 1, 1, -1 };
    public int align = 1;
    b.e_2 label;
    
    @Override
    public float getHeight() {
        return height * scale * AngleSurfaceView.n;
    }
    
    float spacing = 1f;

    @Override
    public float getWidth() {
        return width * scale * AngleSurfaceView.m;
    }
    
    float scale = 1f;
    private long lastPressTime;
    
    @Override
    public boolean onTouch(MotionEvent event) {
        // Touches are ignored while hidden or at alpha 0, so a button created with a fade-in
        // cannot be pressed before its first update.
        if (!isVisible())
            return false;
        if (alpha == 0)
            return false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A down event claims the gesture only when a listener exists and the point lies
            // inside the scaled bounds; otherwise false lets other elements take it.
            if (listener != null && event.getX() >= posX && event.getX() <= posX + getWidth() &&
                    event.getY() >= posY && event.getY() <= posY + getHeight()) {
                scaleSpeed = 0.02f;
                pressed = true;
            } else
                return false;
        } else if (pressed & event.getAction() == MotionEvent.ACTION_UP) {
            scaleSpeed = -0.02f;
            pressed = false;
            // The click fires only for a release inside, more than 100 ms after the previous
            // inside release, while no fade or delayed removal is pending and the button still has
            // a parent. lastPressTime is updated even when the click is suppressed.
            if (listener != null && contains(event.getX(), event.getY())) {
                if (System.currentTimeMillis() - lastPressTime > 100 && 
                        fadeSpeed == 0 && removeDelay == 0 && h() != null) {
                    LevelAssets.extraInfo = "SButton Press: "+ (label != null ? label.m : this.id);
                    listener.onClick(id, this);
                }
                lastPressTime = System.currentTimeMillis();
            }
            return true;
        } else if (pressed & event.getAction() == MotionEvent.ACTION_MOVE) {
            // While held, dragging back inside regrows a button resting at normal size, and
            // dragging outside shrinks one resting at full press size.
            if (contains(event.getX(), event.getY()) && pressScale <= 1f
                    & scaleSpeed == 0)
                scaleSpeed = 0.02f;
            else if (!contains(event.getX(), event.getY())
                    && pressScale >= 1.1f & scaleSpeed == 0)
                scaleSpeed = -0.02f;
        }
        // Any other event is claimed only while this button holds the press.
        return pressed;
    }
    
    boolean pressed = false;
    
    public void updateSize() {
        if (region != null) {
            width = Math.abs(region[2]);
            height = Math.abs(region[3]);
        } else if (label != null) {
            // Dividing by AngleSurfaceView.m and n cancels the factors getWidth and getHeight
            // apply, so scaleByScreen labels keep their measured size. A region takes priority over
            // a label; with neither, the size is left as is.
            width = label.s() / (scaleByScreen ? AngleSurfaceView.m : 1f);
            height = label.q() / (scaleByScreen ? AngleSurfaceView.n : 1f);
        }
    }
    
    private boolean pulsing;
    int[] region;
}
