/*
 * Shows one full-screen message at a time through a static instance: show fills the message and
 * hint text, sets an optional countdown and ButtonListener, makes the overlay visible and passes
 * it to the host scene's b, while hide reverses that with l. While visible it draws a stretched
 * backdrop and its texts, claims every touch, and calls the listener once, with 0 on a touch
 * release or 1 when the countdown ends.
 */
package com.obnevo.qgame;

import android.content.Context;
import android.view.MotionEvent;

import com.angle.AngleSurfaceView;

import javax.microedition.khronos.opengles.GL10;

import ui.BaseScreen;
import ui.ButtonListener;
import ui.SpriteRenderer;

public class MessageOverlay extends BaseScreen {
    int[] blinkRegion = { 32, 544, 16, -16 };
    int blinkFrame = 0;
    float timeLeft = 0;
    float blinkInterval = 0.05f;
    private float blinkTimer;
    Context context;
    com.angle.c_2 scene;
    AngleSurfaceView surfaceView;
    
    b.e_2 titleText;
    b.e_2 subtitleText;
    b.e_2 messageText;
    b.e_2 hintText;
    
    /**
     * Set by create; show, hide and showEmpty all use it, so create must run before them.
     */
    static MessageOverlay instance;
    
    public static void hide() {
        instance.setVisible(false);
        instance.scene.l(instance);
    }
    
    public static void create(AngleSurfaceView view, Context context, com.angle.c_2 scene) {
        instance = new MessageOverlay(view, context, scene);
    }
    
    public static void showEmpty() {
        show(null, null, 0, null);
    }
    
    public static void show(String message, String hint, float timeLeft, ButtonListener listener) {
        try {
            instance.timeLeft = timeLeft;
            // When AngleSurfaceView.k is 0 the display width is used and the scale taken against
            // 1024, so a 1280-pixel display gives scale 1.25 and a text width of 1280 - 100 =
            // 1180.
            int width = AngleSurfaceView.k;
            float scale = AngleSurfaceView.m;
            if (width == 0) {
                width = Game.instance.getWindowManager().getDefaultDisplay().getWidth();
                scale = width / 1024f;
            }
            instance.messageText.A = (int) (width - scale * 80);
            instance.messageText.w(message == null ? "" : message.trim());
            instance.callback = listener;
            instance.hintText.w(hint != null ? hint : "");
            instance.setVisible(true);
            instance.scene.b(instance);
        } catch (Exception e) {
            // Any exception is reported together with the message and hint joined by a comma.
            LevelAssets.reportError(e, message + "," + hint);
        }
    }
    
    ButtonListener callback;
    
    /**
     * Empty, so the base class c() is not run for the overlay.
     */
    @Override
    public void c() {
    }
    
    public MessageOverlay(AngleSurfaceView view, Context context, com.angle.c_2 scene) {
        this.context = context;
        this.surfaceView = view;
        this.scene = scene;
        
        titleText = new b.e_2(Game.font, "",
                0, 0, 0);
        titleText.o(1f, 1f, 1f, 1f);
        
        subtitleText = new b.e_2(Game.font, "",
                0, 0, 0);
        subtitleText.o(0.6f, 0.6f, 0.6f, 1f);
        
        messageText = new b.e_2(Game.font, "",
                0, 0, 0);
        messageText.o(0.8f, 0.8f, 0.9f, 1f);
        
        hintText = new b.e_2(Game.font, "",
                0, 0, 0);
        hintText.o(0.9f, 0.9f, 1.0f, 1f);
        
        setVisible(false);
    }
    
    @Override
    public void g(GL10 gl) {
        if (!isVisible())
            return;
        SpriteRenderer.bindTexture(Game.mainTexture, gl, GL10.GL_LINEAR);
        gl.glColor4f(1, 1, 1, 1);
        
        // The blink region is stretched over the whole surface as a backdrop.
        SpriteRenderer.drawRegion(gl, blinkRegion, 0, 0,
                AngleSurfaceView.k, AngleSurfaceView.l);
        
        // Title and subtitle are drawn only when they hold text, each placed in from the far edge
        // by 40 and 10 AngleSurfaceView.m units respectively.
        if (titleText.m != null && titleText.m.length() > 0) {
            titleText.t.b = AngleSurfaceView.l
                    - titleText.q() - titleText.r();
            titleText.t.a = AngleSurfaceView.k -
                    titleText.s() - AngleSurfaceView.m * 40;
            titleText.g(gl);
        }
        
        if (subtitleText.m != null && subtitleText.m.length() > 0) {
            subtitleText.t.a = AngleSurfaceView.k -
                    subtitleText.s() - AngleSurfaceView.m * 10;
            subtitleText.t.b = AngleSurfaceView.l - subtitleText.q() * 1.2f;
            subtitleText.g(gl);
        }
        
        if (hintText != null) {
            hintText.t.d(
                    AngleSurfaceView.k / 2f - hintText.s() / 2, hintText.q());
            hintText.g(gl);
        }
        messageText.t.a = AngleSurfaceView.k / 2f
                - messageText.s() / 2;
        // On surfaces where k is 800 or less, the message sits at a fixed 130 m units; wider ones
        // centre it vertically.
        if (AngleSurfaceView.k <= 800)
            messageText.t.b = 130 * AngleSurfaceView.m;
        else
            messageText.t.b = AngleSurfaceView.l / 2f
                    - messageText.q() / 2;
        messageText.g(gl);
        j = false;
        super.g(gl);
    }
    
    @Override
    public boolean i() {
        return isVisible();
    }
    
    @Override
    public void m(float dt) {
        if (isVisible()) {
            blinkTimer -= dt;
            if (blinkTimer <= 0) {
                // blinkFrame cycles from 0 to 30, advancing once per blinkInterval of 0.05
                // seconds.
                blinkFrame++;
                if (blinkFrame == 31)
                    blinkFrame = 0;
                blinkTimer = blinkInterval;
            }
            if (timeLeft > 0) {
                timeLeft -= dt;
                // The callback is cleared after it runs, so a timeout fires it at most once before
                // the overlay hides.
                if (timeLeft <= 0) {
                    if (callback != null) {
                        callback.onClick(1, null);
                        callback = null;
                    }
                    hide();
                }
            }
        }
        super.m(dt);
    }
    
    @Override
    public boolean onTouch(MotionEvent event) {
        // Every touch is claimed while visible; a release calls the callback with 0 and clears it,
        // but the overlay stays shown until something calls hide.
        boolean result = isVisible();
        if (callback != null) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                callback.onClick(0, null);
                callback = null;
            }
        }
        return result;
    }
}
