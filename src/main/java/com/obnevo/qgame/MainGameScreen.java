/*
 * Runs the game's main screen: it creates the game board, menu, level-select and overlay elements,
 * adds four corner buttons while no level is loaded, and routes their clicks, keys and touches.
 * Drawing and updates forward to the base class with MessageOverlay.instance drawn on top, while m
 * also runs an idle slide that moves the buttons partly off screen when Settings.hideButtons is
 * set. Touch and key handling stop at the first child that claims an event, and the first draw
 * finishes font setup and chooses Game.lowQuality.
 */
package com.obnevo.qgame;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.angle.AngleSurfaceView;

import app.scene.PuzzleLevel;

import javax.microedition.khronos.opengles.GL10;

import ui.BaseScreen;
import ui.ButtonListener;

/**
 * Hosts the level scene, four buttons and a message overlay. Level loads are requested through
 * pendingAction and carried out in the next update pass, under lock.
 */
public class MainGameScreen extends b.g_2 implements ButtonListener {
    
    // Sub-screens managed by this screen
    GameBoard gameScene = null;
    MessageOverlay pauseScene = null;
    MainMenuScene menuScene = null;
    LevelSelectScreen levelSelectScreen = null;
    
    public boolean firstFrame = true;
    private float idleTimer = -1;
    /**
     * Both setPendingAction and m read or write this only inside synchronized (lock).
     */
    private PendingAction pendingAction = PendingAction.None;
    public final Object lock = new Object();
    boolean fontsLoaded = false;
    
    int[] pauseRegion = { 0, 162, 320, -30 };
    int[] exitRegion = { 0, 228, 320, -30 };
    int[] infoRegion = { 0, 576, 208, -48 };
    
    Button restartButton;
    Button menuButton;
    Button infoButton;
    Button backButton;
    AngleSurfaceView view;
    private android.media.AudioManager mAudioManager;
    
    public static enum PendingAction {
        None(0),
        LoadLevel(1),
        CloseLevel(2);
        
        public int code;
        
        private PendingAction(int code) {
            this.code = code;
        }
    }
    
    /**
     * slideOffset runs from 0, buttons in place, to slideRange, a negative distance set in n;
     * slideTime counts each slide down from 1 to 0, and slideReturning says whether it heads back
     * to 0.
     */
    private float slideOffset;
    private float slideRange;
    private float slideTime;
    private long lastInputTime;
    private boolean slideReturning;
    
    @Override
    public com.angle.c_2 b(com.angle.c_2 element) {
        element.j = true;
        return super.b(element);
    }
    
    /**
     * Starts the return slide only when the buttons are moved out and no slide is running, and
     * resets the idle clock so they stay shown for another 30 seconds.
     */
    public void triggerSlideBack() {
        if (!Settings.hideButtons)
            return;
        if (slideOffset < 0 && slideTime <= 0) {
            slideTime = 1;
            slideReturning = true;
            lastInputTime = System.currentTimeMillis();
        }
    }
    
    long lastTapTime;
    int tapCount;
    float fadeTimer;
    boolean transitioning;
    
    /**
     * fadeTimer is counted down by dt in m, setting j on each pass until it reaches 0; stopFade
     * clears it at once.
     */
    public void setTransitioning(boolean value) {
        transitioning = value;
        fadeTimer = 1;
    }
    
    @Override
    public void onClick(int id, Button sender) {
        lastInputTime = System.currentTimeMillis();
        // Ids below 5 are the corner buttons; while they are slid out and at rest, a tap only
        // starts their return and its action is skipped.
        if (id < 5 && slideOffset < 0 && slideTime <= 0) {
            slideTime = 1;
            slideReturning = true;
            return;
        }
        switch (id) {
            case 1:
                gameScene.refreshLevel();
                // Taps less than 500 ms apart raise tapCount and a slower tap resets it to 0, so
                // the 51st tap of an unbroken quick run reaches 50.
                if (System.currentTimeMillis() - lastTapTime < 500)
                    tapCount++;
                else
                    tapCount = 0;
                lastTapTime = System.currentTimeMillis();
                // A long series of quick taps skips to the next level
                if (tapCount >= 50) {
                    tapCount = 0;
                    ((PuzzleLevel) gameScene.currentLevel).nextLevel();
                }
                break;
                
            // The menu and level-select elements are passed to b only when their buttons are
            // clicked, and the back key passes them to l.
            case 2:
                b(menuScene);
                break;
                
            case 4:
                b(levelSelectScreen);
                break;
                
            // Id 5 comes from outside the four corner buttons; it cancels the fade timer before
            // moving to the next level.
            case 5:
                stopFade();
                gameScene.loadNextLevel();
                break;
                
            case 3:
                if (gameScene.currentLevel != null)
                    gameScene.currentLevel.showName();
                break;
        }
    }
    
    public void pauseGame() {
        gameScene.commitPrefs();
    }
    
    /**
     * MessageOverlay.create runs first because g and i use MessageOverlay.instance on every frame.
     * Only gameScene is passed to b here; menuScene and levelSelectScreen are passed to b on click.
     */
    public MainGameScreen(AngleSurfaceView view, b.a_2 gameInstance) {
        super(gameInstance);
        this.view = view;
        MessageOverlay.create(view, gameInstance, this);
        j = false;
        mAudioManager = (android.media.AudioManager) m
                .getSystemService(Context.AUDIO_SERVICE);
        this.gameScene = new GameBoard();
        pauseScene = new MessageOverlay(view, m, this);
        menuScene = new MainMenuScene(view, m);
        levelSelectScreen = new LevelSelectScreen(view, m);
        // Locks the activity to landscape before any level is loaded.
        Game.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        lastInputTime = System.currentTimeMillis();
        b(gameScene);
    }
    
    public void setPendingAction(PendingAction action) {
        synchronized (this.lock) {
            this.pendingAction = action;
        }
    }
    
    public void loadScene() {
        gameScene.reloadPreferences();
    }
    
    @Override
    public void g(GL10 gl) {
        j = false;
        // Runs once, on the first draw: fontTexture.b(gl) is called repeatedly until the texture's
        // b field is no longer negative, and the time taken is logged.
        if (!fontsLoaded) {
            long start = SystemClock.uptimeMillis();
            b.f_2 fontTexture = Game.font.a;
            while (fontTexture.b < 0)
                fontTexture.b(gl);
            Log.d(Game.TAG, "Load Fonts : " + (SystemClock.uptimeMillis() - start));
            fontsLoaded = true;
            int[] maxTextureSize = new int[1];
            gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
            // Low quality on small screens or when large textures are unsupported
            if (maxTextureSize[0] > 1024) {
                // For example a maximum texture size of 2048 with AngleSurfaceView.k of 480 gives
                // low quality, while k of 0 does not.
                Game.lowQuality = AngleSurfaceView.k <= 480 && AngleSurfaceView.k > 0;
            } else {
                Game.lowQuality = true;
            }
        }
        super.g(gl);
        // The overlay is drawn after the children, so it covers them.
        MessageOverlay.instance.g(gl);
    }
    
    @Override
    public boolean i() {
        // True while this screen's own j is set, the overlay is visible, or the base class reports
        // true.
        return j || MessageOverlay.instance.i() || super.i();
    }
    
    @Override
    public void m(float dt) {
        if (fadeTimer > 0) {
            fadeTimer -= dt;
            if (fadeTimer < 0)
                fadeTimer = 0;
            j = true;
        }
        if (Settings.hideButtons) {
            // Slide the buttons away after 30 seconds without input
            if (slideOffset == 0 && slideTime <= 0 && System.currentTimeMillis() - lastInputTime > 30000) {
                slideReturning = false;
                slideTime = 1;
            }
            // slideTime drops by 2 per second, so a slide lasts half a second; hiding at slideTime
            // 0.25 with slideRange -80 gives an offset of 0.75 × -80 = -60, and the final pass
            // snaps to the exact end value.
            if (slideTime > 0) {
                slideTime -= dt * 2;
                slideOffset = slideReturning ? slideRange * slideTime :
                        (1 - slideTime) * slideRange;
                if (slideTime <= 0)
                    slideOffset = slideReturning ? 0 : slideRange;
                updateButtons();
            }
        }
        synchronized (lock) {
            // idleTimer starts at -1 and falls by dt; below -120 it jumps to 10 and sets j, which
            // happens about 119 seconds in and then about every 130 seconds.
            idleTimer -= dt;
            if (idleTimer < -12f * 10) {
                idleTimer = 10;
                j = true;
            }
            if (pendingAction == null) {
                pendingAction = PendingAction.None;
                super.m(dt);
                return;
            }
            // The first update only shows an empty overlay and returns without clearing
            // pendingAction, so an action set before it runs on the next update.
            if (firstFrame) {
                firstFrame = false;
                MessageOverlay.showEmpty();
                super.m(dt);
                return;
            }
            
            // While Game.active is false, any pending action is dropped, not deferred.
            if (!Game.active) {
                pendingAction = PendingAction.None;
                super.m(dt);
                return;
            }
            switch (pendingAction) {
                case LoadLevel:
                    loadScene();
                    final SharedPreferences prefs = Game.instance.getPreferences(Context.MODE_PRIVATE);
                    // A force_load value is consumed once: it is reset to -1 and committed before
                    // the level loads, and without one the board loads with -1.
                    int forceLoad = prefs.getInt("force_load", -1);
                    if (forceLoad > -1) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("force_load", -1);
                        editor.commit();
                        gameScene.loadLevelAt(0, forceLoad);
                        MessageOverlay.hide();
                    } else {
                        gameScene.loadLevelAt(0, -1);
                        MessageOverlay.hide();
                    }
                    break;
                
                case CloseLevel:
                    // Preferences are committed before the board is destroyed and level 0 is
                    // loaded.
                    pauseGame();
                    gameScene.onDestroy();
                    gameScene.loadLevel(0);
                    MessageOverlay.hide();
                    break;
            }
            // Cleared after the switch, so each request runs once.
            pendingAction = PendingAction.None;
        }
        
        super.m(dt);
    }
    
    @Override
    public void n() {
        // The corner buttons and start message are created only while the board has no current
        // level.
        if (gameScene != null && gameScene.currentLevel == null) {
            restartButton = new Button(Button.normalRegion, 1, this);
            // slideRange is the restart button's scaled width divided by 1.5 and negated; a width
            // of 127 at unit scale gives about -84.7.
            slideRange = -restartButton.getWidth() / 1.5f;
            
            menuButton = new Button(Button.hoverRegion, 2, this);
            infoButton = new Button(Button.pressRegion, 3, this);
            backButton = new Button(Button.disabledRegion, 4, this);
            
            updateButtons();
            b(restartButton);
            b(menuButton);
            b(infoButton);
            b(backButton);
            
            // The overlay calls back on a tap or after 10 seconds, and either way requests
            // LoadLevel, which m then performs and which hides the overlay.
            MessageOverlay.show(Game.instance.getString(R.string.start_game),
                    null, 10, new ButtonListener() {
                        @Override
                        public void onClick(int button, Button target) {
                            setPendingAction(PendingAction.LoadLevel);
                        }
                    });
        }
        super.n();
    }
    
    private void updateButtons() {
        // The four buttons are created together, so one null check covers them all. The offset is
        // added on the near sides and subtracted on the far sides, so a negative value moves each
        // button outward by the same amount on both axes.
        if (restartButton != null) {
            // With slideOffset -60 the restart button sits at (-60, -60), and each other button
            // sits 60 beyond its own corner.
            restartButton.setPosition(slideOffset, slideOffset);
            menuButton.setPosition(slideOffset, AngleSurfaceView.l - menuButton.getHeight() - slideOffset);
            infoButton.setPosition(AngleSurfaceView.k - infoButton.getWidth() - slideOffset, slideOffset);
            backButton.setPosition(AngleSurfaceView.k - backButton.getWidth() - slideOffset,
                    AngleSurfaceView.l - backButton.getHeight() - slideOffset);
        }
    }
    
    @Override
    public boolean o(KeyEvent event) {
        // Keys are handled here only while the board has a parent; otherwise they go straight to
        // the first BaseScreen child.
        if (gameScene.h() != null) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // Volume keys act on key-up, adjusting the music stream with the system volume UI,
                // and consume the event.
                if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
                    mAudioManager.adjustStreamVolume(
                            android.media.AudioManager.STREAM_MUSIC,
                            android.media.AudioManager.ADJUST_RAISE,
                            android.media.AudioManager.FLAG_SHOW_UI);
                    return true;
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    mAudioManager.adjustStreamVolume(
                            android.media.AudioManager.STREAM_MUSIC,
                            android.media.AudioManager.ADJUST_LOWER,
                            android.media.AudioManager.FLAG_SHOW_UI);
                    return true;
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    // Back closes menuScene first, then levelSelectScreen, and otherwise calls init
                    // on the current level. It then starts a slide in whichever direction applies,
                    // if no slide is running.
                    if (menuScene.h() != null) {
                        l(menuScene);
                    } else if (levelSelectScreen.h() != null) {
                        l(levelSelectScreen);
                    } else if (gameScene != null && gameScene.currentLevel != null) {
                        gameScene.currentLevel.init();
                    }
                    if (Settings.hideButtons)
                        if (slideOffset < 0 && slideTime <= 0) {
                            slideTime = 1;
                            slideReturning = true;
                            lastInputTime = System.currentTimeMillis();
                        } else if (slideOffset == 0 && slideTime <= 0) {
                            slideTime = 1;
                            slideReturning = false;
                        }
                }
            }
            
            // Back key-up events are consumed here after the handling above; menu key-up sets
            // Game.settingsOpened and opens SettingsActivity.
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                if (event.getAction() == KeyEvent.ACTION_UP
                        && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                
                if (event.getAction() == KeyEvent.ACTION_UP
                        && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                    Game.settingsOpened = true;
                    Intent prefsIntent = new Intent(Game.instance, SettingsActivity.class);
                    Game.instance.startActivity(prefsIntent);
                    return true;
                }
            }
        }
        
        // Only the first BaseScreen found in c is asked, and its answer is returned even when
        // false.
        for (com.angle.c_2 inst : this.c) {
            if (inst instanceof BaseScreen)
                return ((BaseScreen) inst).onKey(event);
        }
        
        return false;
    }
    
    @Override
    public boolean v(MotionEvent event) {
        // Element l, when set, gets the touch first; then children are tried from the end of c
        // toward the start, stopping at the first that returns true.
        if (l != null && ((BaseScreen) l).onTouch(event))
            return true;
            
        for (int i = c.length - 1; i >= 0; i--) {
            com.angle.c_2 object = c[i];
            if (object != null) {
                if (object instanceof BaseScreen) {
                    boolean result = ((BaseScreen) object).onTouch(event);
                    if (result)
                        return result;
                }
            }
        }
        return false;
    }
    
    public void resetScene() {
        gameScene.resetCurrentLevel();
    }
    
    public void stopFade() {
        fadeTimer = 0;
    }
}
