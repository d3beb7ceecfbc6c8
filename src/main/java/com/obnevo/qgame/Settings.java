/*
 * Loads the app's option flags from the package's default shared-preferences file, with a default
 * for each missing key, then applies two effects to the running game.
 */
package com.obnevo.qgame;

import android.content.Context;
import android.content.SharedPreferences;

import app.scene.PuzzleLevel;

public abstract class Settings {
    public static boolean useVibro;
    public static boolean useSound;
    public static boolean useOldAdd;
    public static boolean useTapJoy;
    public static boolean hideButtons;
    public static boolean useLowRes;
    
    public static void loadPreferences(Context context) {
        SharedPreferences prefs = context.
                getSharedPreferences(
                        context.getPackageName() + "_preferences",
                        Context.MODE_PRIVATE);
        useVibro = prefs.getBoolean("USE_VIBRO", true);
        useSound = prefs.getBoolean("USE_SOUND", true);
        useOldAdd = prefs.getBoolean("USE_OLD_ADD", false);
        useTapJoy = prefs.getBoolean("USE_TAP_JOY", true);
        hideButtons = prefs.getBoolean("HIDE_BUTTONS", true);
        useLowRes = prefs.getBoolean("USE_LOWRES", true);
        // Any exception from the sound update, for example while mainScreen is still null, is
        // ignored.
        try {
            if(!useSound)
                Game.mainScreen.gameScene.updateSounds();
        } catch(Exception e) {}
        
        // A pending force_load is consumed here only while a level is loaded; otherwise it stays
        // for MainGameScreen's LoadLevel handling.
        if(Game.instance != null && Game.mainScreen != null && Game.mainScreen.gameScene.currentLevel != null) {
        	SharedPreferences lPrefs = Game.instance.getPreferences(Context.MODE_PRIVATE);
        	int forceLoad = lPrefs.getInt("force_load", -1);
        	if(forceLoad > -1) {
        		SharedPreferences.Editor edit = lPrefs.edit();
        		edit.putInt("force_load", -1);
        		edit.commit();
                ((PuzzleLevel) Game.mainScreen.gameScene.currentLevel).startLevel(forceLoad);
        	}
        }
        
    }
}
