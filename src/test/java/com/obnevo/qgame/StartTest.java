/*
 * Checks the start message and how level loading copes. The first tap loads the board saved under
 * last_qgame, and a level whose properties file cannot be read is logged and skipped while play
 * goes on.
 */
package com.obnevo.qgame;

import static org.junit.Assert.*;

import app.scene.PuzzleLevel;
import app.scene.Scene;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends GameTestBase {

    @Test
    public void startMessageTapLoadsTheSavedBoard() {
        assertTrue(MessageOverlay.instance.isVisible());
        assertEquals(game.getString(R.string.start_game), MessageOverlay.instance.messageText.m);
        assertNull(Game.mainScreen.gameScene.currentLevel);
        // Saved before the tap, so the tap loads the third board, titled Ball Holes 3 and four
        // wide.
        game.getPreferences(0).edit().putInt("last_qgame", 2).commit();

        PuzzleLevel level = startBoard();

        assertFalse(MessageOverlay.instance.isVisible());
        assertEquals("Ball Holes 3", level.getTitle());
        assertEquals(4, level.viewWidth);
        assertEquals("balls", level.hitTestSprites(1.45f, 1.5f, null, true).toString());
        assertEquals("holes", level.hitTestSprites(2.5f, 1.5f, null, true).toString());
    }

    @Test
    public void unreadableLevelFileIsReportedAndPlayGoesOn() {
        // Index 99 of type 17 has no readable properties, so startBoard finds no PuzzleLevel and
        // the path is logged under Game.TAG.
        Game.mainScreen.gameScene.levelTable[0] = new int[] { 140, 17, 99 };

        assertNull(startBoard());

        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Game.TAG))
            reported |= item.msg.contains("Error load property: levels/17/99.properties");
        assertTrue(reported);
        // With the entry restored, picking the second tile from the list still loads a
        // PuzzleLevel.
        Game.mainScreen.gameScene.levelTable[0] = new int[] { 140, 17, 0 };
        tap(Game.mainScreen.backButton);
        tap(Game.mainScreen.levelSelectScreen.levelButtons[1].screenX + 10, 340);
        Scene level = Game.mainScreen.gameScene.currentLevel;
        assertTrue(level instanceof PuzzleLevel);
    }

    @Test
    public void anUnreadableNextLevelIsPassedOver() {
        startBoard();
        GameBoard board = Game.mainScreen.gameScene;
        board.levelTable[0] = new int[] { 140, 17, 99 };

        board.loadNextLevel();

        // loadNextLevel ends on index 1, both for the board and for its level.
        assertEquals(1, board.levelIndex);
        assertEquals(1, ((PuzzleLevel) board.currentLevel).levelIndex);
    }
}
