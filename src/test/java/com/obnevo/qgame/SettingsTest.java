/*
 * Changes preferences in SettingsActivity and comes back to the game. openSettings presses MENU,
 * pauses the game's controller and starts the activity from the intent the game sent. backToGame
 * resumes the controller, so Game.onResume loads the preferences again. The tests cover sound off,
 * hiding buttons off, choosing a board from the LEVEL list, and the confirmed reset of progress.
 */
package com.obnevo.qgame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.view.KeyEvent;

import app.scene.PuzzleLevel;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends GameTestBase {

    /** Opens Settings with the MENU key, as the game pauses behind it. */
    private SettingsActivity openSettings() {
        key(KeyEvent.KEYCODE_MENU);
        // The game is paused as it would be with Settings on top, so Game.onPause runs before
        // Settings acts.
        controller.pause();
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    private void click(SettingsActivity settings, String key) {
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
    }

    private void backToGame() {
        controller.resume();
        // 100 ms of frames run after the resume, before anything is checked.
        idle(100);
    }

    @Test
    public void soundOffStopsPlayingSoundsAndKeepsThemSilent() {
        PuzzleLevel level = startBoard();
        level.startLevel(1);
        roll(1, 1, 1, 0);
        assertTrue(GameBoard.poolSound.isPlaying());
        SettingsActivity settings = openSettings();

        click(settings, "USE_SOUND");
        backToGame();

        // Turning sound off stops the pool sound that is already playing, and a later roll does
        // not start it.
        assertFalse(GameBoard.poolSound.isPlaying());
        roll(1, 2, 1, 0);
        assertFalse(GameBoard.poolSound.isPlaying());
    }

    @Test
    public void hideButtonsOffKeepsTheButtonsInPlace() {
        startBoard();
        click(openSettings(), "HIDE_BUTTONS");
        backToGame();

        idle(31000);

        // With hiding off, 31 s idle leaves the restart button at x 0.
        assertEquals(0, Game.mainScreen.restartButton.posX, 0);
    }

    @Test
    public void aBoardChosenInTheListStartsOnReturn() {
        PuzzleLevel level = startBoard();
        roll(1, 1, 1, 0);
        idle(2100);
        SettingsActivity settings = openSettings();
        ListPreference boards = (ListPreference) settings.findPreference("LEVEL");
        // Once the first board is won, the list has these three entries.
        assertEquals("[Ball Holes (1), Ball Holes (2), Ball Holes (61)]", Arrays.toString(boards.getEntries()));

        click(settings, "LEVEL");
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choices).clickOnItem(0);
        choices.dismiss(); // the dismissal that the list preference posts does not run here
        idle(10);

        assertTrue(settings.isFinishing());
        backToGame();
        assertEquals(5, level.viewWidth);
        // On return the chosen first board is loaded, five wide, and force_load is gone.
        assertEquals(-1, game.getPreferences(0).getInt("force_load", -1));
    }

    @Test
    public void resetProgressAsksFirstThenForgetsTheLevelsReached() {
        PuzzleLevel level = startBoard();
        level.startLevel(2);
        game.getPreferences(0).edit().putInt("142,17,2", 1).commit();
        SettingsActivity settings = openSettings();

        click(settings, "RESET");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling keeps the stored key and leaves Settings open; confirming removes the key and
        // finishes Settings.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(10);
        assertEquals(1, game.getPreferences(0).getInt("142,17,2", 0));
        assertFalse(settings.isFinishing());

        click(settings, "RESET");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);

        assertFalse(game.getPreferences(0).contains("142,17,2"));
        assertTrue(settings.isFinishing());
        backToGame();
        assertEquals(5, level.viewWidth);
    }

    @Test
    public void preferencesLoadBeforeTheMainScreenExists() {
        MainGameScreen screen = Game.mainScreen;
        Game.mainScreen = null;
        try {
            Settings.loadPreferences(game);
        } finally {
            // Restored in finally, so the screen is back even if loading throws.
            Game.mainScreen = screen;
        }
        // useSound comes out true when no preference has been stored.
        assertTrue(Settings.useSound);
    }
}
