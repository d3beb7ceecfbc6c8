package com.obnevo.qgame;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.scene.PuzzleLevel;

import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Starts Game under Robolectric (800 x 480 px, see robolectric.properties) and gives it input. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    protected ActivityController<Game> controller;
    protected Game game;

    @Before
    public void startGame() {
        // Robolectric's media player needs to be told how long a sound lasts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller = Robolectric.buildActivity(Game.class).setup();
        game = controller.get();
        idle(100);
    }

    /** Lets the frames of ms milliseconds run. */
    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        game.dispatchTouchEvent(event);
        event.recycle();
    }

    protected void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        idle(50);
    }

    /** Taps the middle of the part of a button that is on the screen. */
    protected void tap(Button button) {
        float left = Math.max(button.posX, 0), right = Math.min(button.posX + button.getWidth(), 800);
        float top = Math.max(button.posY, 0), bottom = Math.min(button.posY + button.getHeight(), 480);
        tap((left + right) / 2, (top + bottom) / 2);
    }

    protected void drag(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        idle(20);
        touch(MotionEvent.ACTION_MOVE, x2, y2);
        idle(20);
        touch(MotionEvent.ACTION_UP, x2, y2);
    }

    protected void key(int keyCode) {
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle(50);
    }

    /** Taps the start message and waits for the board. */
    protected PuzzleLevel startBoard() {
        tap(400, 240);
        idle(100);
        return level();
    }

    protected static PuzzleLevel level() {
        return (PuzzleLevel) Game.mainScreen.gameScene.currentLevel;
    }

    /** Screen x of the centre of a ball in a column, as SpriteRenderer draws it. */
    protected static float ballX(int col) {
        return Game.mainScreen.gameScene.offsetX + (col + 0.45f) * level().getZoomScale();
    }

    protected static float ballY(int row) {
        return Game.mainScreen.gameScene.offsetY + (row + 0.5f) * level().getZoomScale();
    }

    /** Drags the ball at (col, row) one cell by (dcol, drow) and lets it roll. */
    protected void roll(int col, int row, int dcol, int drow) {
        drag(ballX(col), ballY(row), ballX(col + dcol), ballY(row + drow));
        idle(400);
    }
}
