/*
 * Starts the game: onCreate puts an AngleSurfaceView on the screen, loads the font and three
 * textures through its texture engine, builds the main screen and the billing manager, loads the
 * preferences, and only then makes the main screen the root of the view. Everything is kept in
 * static fields, so screens and helpers reach the activity, resources and textures through Game
 * without a reference being passed. onResume and onPause keep the active flag, reload the
 * preferences after a Settings visit and pause the game. onDestroy releases the game scene's
 * sounds.
 */
package com.obnevo.qgame;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.angle.AngleSurfaceView;

import java.util.Locale;

/**
 * The start: makes the view, the font, the textures, the main screen and billing, and sets the
 * screen tree going.
 */
public class Game extends b.a_2 {
    public static final String TAG = "qgame";
    /**
     * Assigned in onCreate; showMessage(String) and getAppVersion read it, so they need onCreate
     * to have run first.
     */
    public static Game instance;
    public static Resources resources;
    /**
     * Read once in onCreate from the default locale; isRussian compares it with "ru".
     */
    public static String language;
    public static MainGameScreen mainScreen;
    public static com.angle.a_2 font;
    public static b.f_2 mainTexture;
    public static b.f_2 extraTexture;
    public static b.f_2 menuTexture;
    public static boolean lowQuality;
    /** True while the activity is resumed. */
    public static boolean active;
    /** Set before Settings opens; on return the preferences are loaded again. */
    public static boolean settingsOpened;
    public static BillingManager billingManager;
    public static String buildInfo = Build.DISPLAY;

    public AngleSurfaceView surfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        resources = getResources();
        language = Locale.getDefault().getLanguage();
        surfaceView = new AngleSurfaceView(this);
        setContentView(surfaceView);
        surfaceView.requestFocus();
        AngleSurfaceView.TextureEngine textures = surfaceView.getTextureEngine();
        font = new com.angle.a_2(textures.loadTexture(R.drawable.font), 24);
        mainTexture = textures.loadTexture(R.drawable.main);
        extraTexture = textures.loadTexture(R.drawable.extra);
        menuTexture = textures.loadTexture(R.drawable.menu);
        // Built after the font and textures are assigned, so those static fields are already set
        // while its constructor runs.
        mainScreen = new MainGameScreen(surfaceView, this);
        billingManager = new BillingManager(this);
        Settings.loadPreferences(this);
        // The root is set last, once the preferences are loaded.
        surfaceView.setRoot(mainScreen);
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        if (settingsOpened) {
            // Cleared first, so a later resume without a Settings visit does not load the
            // preferences again.
            settingsOpened = false;
            Settings.loadPreferences(this);
        }
    }

    @Override
    protected void onPause() {
        active = false;
        mainScreen.pauseGame();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mainScreen.gameScene.releaseSounds();
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        // Only id 100 gets a dialog, the level-locked notice; any other id returns null.
        switch (id) {
            case 100:
                return new AlertDialog.Builder(this).setTitle(R.string.info)
                        .setMessage(R.string.level_locked).setPositiveButton(android.R.string.ok, null).create();
        }
        return null;
    }

    /** A dialog with one button; listener may be null. */
    public void showMessage(int id, String title, String text, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(text)
                .setPositiveButton(android.R.string.ok, listener).show();
    }

    public static void showMessage(final String text) {
        // Posted to the UI thread, so a toast can be asked for from any thread.
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(instance, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static boolean isRussian() {
        return "ru".equals(language);
    }

    public static boolean useFirstIconSet() {
        return true;
    }

    public static void logEvent(String category, String name, int value, String label) {
        Log.i(TAG, category + ": " + name + " " + value + " " + label);
    }

    public static String getAppVersion() {
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** No report server is named: the report goes to the log. */
    public static void sendErrorReport(String message, Exception error) {
        Log.e(TAG, message, error);
    }
}
