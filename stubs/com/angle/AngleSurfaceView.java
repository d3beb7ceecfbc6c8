// Stand-in for the 2D engine's GL surface view. It runs the screen tree on the main looper, one
// frame every 16 ms: m(dt) first, then n() when the surface has a new size, then g(gl) when the
// tree asks for a redraw. The GL it hands out draws nothing (no renderer is part of this project).
// Touches go to the root's v(event) (the view keeps every gesture), keys to its o(event).
package com.angle;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class AngleSurfaceView extends View {
    /** Surface width and height in pixels. */
    public static int k, l;
    /** Scale of the width and of the height against the 1024 x 600 design size. */
    public static float m, n;

    /** A GL whose every call does nothing and returns 0, false or null. */
    public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] { GL10.class, GL11.class, GL11Ext.class },
            (proxy, method, args) -> method.getReturnType().isPrimitive() && method.getReturnType() != void.class
                    ? Array.get(Array.newInstance(method.getReturnType(), 1), 0) : null);

    /** Loads drawables as textures. */
    public static class TextureEngine {
        public b.f_2 loadTexture(int drawableId) {
            return new b.f_2(drawableId);
        }

        public void unloadTexture(b.f_2 texture) {
            texture.b = -1;
        }
    }

    private final TextureEngine textureEngine = new TextureEngine();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private b.g_2 root;
    private boolean resized;
    private long lastFrame;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            root.m((now - lastFrame) / 1000f);
            lastFrame = now;
            if (resized) {
                resized = false;
                root.n();
            }
            if (root.i())
                root.g(GL);
            handler.postDelayed(this, 16);
        }
    };

    public AngleSurfaceView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public TextureEngine getTextureEngine() {
        return textureEngine;
    }

    /** Starts running the tree. */
    public void setRoot(b.g_2 root) {
        this.root = root;
        lastFrame = SystemClock.uptimeMillis();
        handler.post(frame);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        k = w;
        l = h;
        m = k / 1024f;
        n = l / 600f;
        resized = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (root != null)
            root.v(event);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return root != null && root.o(event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return root != null && root.o(event) || super.onKeyUp(keyCode, event);
    }
}
