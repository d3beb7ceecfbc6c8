/*
 * Drives the main screen's on-screen buttons and hardware keys: restart, the info overlay, and the
 * menu and level list. It also covers the buttons that slide away when idle, MENU opening
 * Settings, and the volume keys changing the music stream.
 */
package com.obnevo.qgame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;

import app.scene.PuzzleLevel;
import app.scene.Sprite;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

public class ButtonsAndKeysTest extends GameTestBase {

    @Test
    public void restartPutsEveryBallBackHome() {
        PuzzleLevel level = startBoard();
        level.startLevel(1);
        roll(1, 1, 1, 0);
        // Once the red ball has rolled, nothing is within 0.3 of its home point; after restart it
        // is found there again at posX 0.95.
        assertNull(level.pickSprite(1.45f, 1.5f, 0.3f));

        tap(Game.mainScreen.restartButton);

        Sprite red = level.pickSprite(1.45f, 1.5f, 0.3f);
        assertEquals(0.95f, red.posX, 0.001f);
    }

    @Test
    public void fiftyOneQuickRestartsSkipTheBoard() {
        startBoard();
        idle(500); // so that the first tap finds the last one more than 500 ms back
        // Fifty restarts 100 ms apart leave last_qgame at 0; the fifty-first moves play on to the
        // board with index 1, titled Ball Holes 2.
        for (int i = 0; i < 50; i++) {
            tap(Game.mainScreen.restartButton);
            idle(100);
        }
        assertEquals(0, game.getPreferences(0).getInt("last_qgame", 0));

        tap(Game.mainScreen.restartButton);

        assertEquals(1, game.getPreferences(0).getInt("last_qgame", 0));
        assertEquals("Ball Holes 2", level().getTitle());
    }

    @Test
    public void infoShowsTheBoardNameUntilATap() {
        startBoard();

        tap(Game.mainScreen.infoButton);

        assertTrue(MessageOverlay.instance.isVisible());
        assertEquals("Roll each ball into the hole of its colour.", MessageOverlay.instance.messageText.m);
        assertEquals("Ball Holes 1", MessageOverlay.instance.hintText.m);
        // This is the centre of the 800 x 480 screen; a tap there closes the overlay.
        tap(400, 240);
        assertFalse(MessageOverlay.instance.isVisible());
    }

    @Test
    public void menuAndLevelListButtonsOpenTheirScreens() {
        startBoard();

        tap(Game.mainScreen.menuButton);
        assertSame(Game.mainScreen, Game.mainScreen.menuScene.h());
        key(KeyEvent.KEYCODE_BACK);
        assertNull(Game.mainScreen.menuScene.h());

        tap(Game.mainScreen.backButton);
        assertSame(Game.mainScreen, Game.mainScreen.levelSelectScreen.h());
        key(KeyEvent.KEYCODE_BACK);
        assertNull(Game.mainScreen.levelSelectScreen.h());

        // BACK with nothing open over the board does not finish the activity.
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(game.isFinishing());
    }

    @Test
    public void idleButtonsSlideAwayAndATapBringsThemBack() {
        startBoard();
        Button info = Game.mainScreen.infoButton;
        float home = info.posX;

        idle(31000);
        // After 31 s idle, the info button has moved right by two thirds of a button width: a
        // button 90 px wide would move 60 px.
        assertEquals(home + Game.mainScreen.restartButton.getWidth() / 1.5f, info.posX, 0.01f); // two thirds of a button
        tap(info);
        idle(1000);

        // The tap on the slid-away button only brings the buttons home; it does not open the info
        // overlay.
        assertEquals(home, info.posX, 0.001f);
        assertFalse(MessageOverlay.instance.isVisible());
    }

    @Test
    public void menuKeyOpensSettings() {
        key(KeyEvent.KEYCODE_MENU);

        assertEquals(SettingsActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        // settingsOpened makes Game.onResume load the preferences again on return.
        assertTrue(Game.settingsOpened);
    }

    /** Robolectric's audio manager keeps volumes but does not adjust them: this one does. */
    @Implements(AudioManager.class)
    public static class AdjustingAudioManager extends ShadowAudioManager {
        @Implementation
        protected void adjustStreamVolume(int streamType, int direction, int flags) {
            // AudioManager.ADJUST_RAISE is 1 and ADJUST_LOWER is -1, so adding direction moves the
            // volume one step.
            setStreamVolume(streamType, getStreamVolume(streamType) + direction, flags);
        }
    }

    @Test
    @Config(shadows = AdjustingAudioManager.class)
    public void volumeKeysChangeTheMusicVolume() {
        AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        int volume = 5;

        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        // From 5, one press up gives 6, and two presses down then give 4.
        assertEquals(volume - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
