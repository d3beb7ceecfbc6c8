/*
 * Opens the level list from the back button and checks its tiles: their titles, scrolling with
 * bounds and a flick, and tapping a tile or the title button to load a level. It also checks taps
 * in the panel that miss the tiles, the locked-level notice, and closing the list by a press
 * outside the panel.
 */
package com.obnevo.qgame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;

import app.scene.PuzzleLevel;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LevelListTest extends GameTestBase {
    /** The row of tiles, as LevelSelectScreen draws it at 800 x 480. */
    private static final float TILE_Y = 340;

    private LevelSelectScreen openList() {
        idle(150); // a button drops a release within 100 ms of its last one
        tap(Game.mainScreen.backButton);
        return Game.mainScreen.levelSelectScreen;
    }

    private void tapTile(LevelSelectScreen list, int index) {
        LevelSelectScreen.LevelButton tile = list.levelButtons[index];
        // Taps the horizontal centre of the tile, on the tile row.
        tap(tile.screenX + tile.width / 2, TILE_Y);
    }

    @Test
    public void listsTheEntriesOfLevelsTxt() {
        startBoard();
        LevelSelectScreen list = openList();

        assertEquals(6, list.levelButtons.length);
        assertEquals("Ball Holes 1", list.levelButtons[0].toString());
        assertEquals("Ball Holes 6", list.levelButtons[5].toString());
    }

    @Test
    public void aDragOrAFlickScrollsWithinTheBounds() {
        startBoard();
        LevelSelectScreen list = openList();
        float last = list.levelButtons[5].screenX;

        touch(MotionEvent.ACTION_DOWN, 400, TILE_Y);
        touch(MotionEvent.ACTION_MOVE, 200, TILE_Y);
        idle(600);
        touch(MotionEvent.ACTION_UP, 200, TILE_Y);
        idle(50);
        // The finger drags 200 px left and holds for 600 ms before release, but the list stops at
        // its bound: the last tile ends 87 px left of where it began.
        assertEquals(last - 87, list.levelButtons[5].screenX, 0.01f); // one tile, in whole pixels: the bound

        touch(MotionEvent.ACTION_DOWN, 300, TILE_Y);
        idle(100);
        touch(MotionEvent.ACTION_MOVE, 320, TILE_Y);
        touch(MotionEvent.ACTION_UP, 320, TILE_Y);
        idle(50);
        float gliding = list.levelButtons[5].screenX;
        // A 20 px move released at once keeps gliding beyond the finger's 20 px. After two seconds
        // it settles back where the list began, and the list is still open.
        assertTrue(gliding > last - 87 + 20);
        idle(2000);
        assertEquals(last, list.levelButtons[5].screenX, 0.01f);
        assertSame(Game.mainScreen, list.h());
    }

    @Test
    public void aTapOpensTheLevelAsAPlayableBoard() {
        startBoard();
        LevelSelectScreen list = openList();

        tapTile(list, 2);

        assertNull(list.h());
        PuzzleLevel level = level();
        assertEquals(2, level.levelIndex);
        assertEquals("A hole of another colour stops a ball like a wall.", level.getName());
        // Opening tile 2 stores 1 under the key "142,17,2".
        assertEquals(1, game.getPreferences(0).getInt("142,17,2", 0));
        roll(1, 1, 1, 0);
        assertNull(level.pickSprite(1.45f, 1.5f, 0.3f));
        tap(Game.mainScreen.restartButton);
        assertNotNull(level.pickSprite(1.45f, 1.5f, 0.3f));

        list = openList();
        // After that play, tile 2 has tintR 0.5 and tile 3, not yet opened, has 0.1.
        assertEquals(0.5f, list.levelButtons[2].tintR, 0);
        assertEquals(0.1f, list.levelButtons[3].tintR, 0);
    }

    @Test
    public void aTapInThePanelBesideTheTilesOpensNothing() {
        startBoard();
        LevelSelectScreen list = openList();
        LevelSelectScreen.LevelButton tile = list.levelButtons[2];

        // y 260 and y 400 lie inside the panel, above and below the tile row at 340.
        tap(tile.screenX + tile.width / 2, 260);
        tap(tile.screenX + tile.width / 2, 400);

        assertSame(Game.mainScreen, list.h());
        assertEquals(0, level().levelIndex);
    }

    @Test
    public void aSecondLockedLevelTheSameDayShowsTheNotice() {
        startBoard();
        tapTile(openList(), 2);
        LevelSelectScreen list = openList();

        // Tile 2 was opened already, so tile 3 is refused. The list stays open, level 2 stays
        // loaded and the dialog shows R.string.level_locked.
        tapTile(list, 3);

        assertSame(Game.mainScreen, list.h());
        assertEquals(2, level().levelIndex);
        ShadowAlertDialog notice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(game.getString(R.string.level_locked), notice.getMessage().toString());
    }

    @Test
    public void aPressOutsideThePanelClosesTheList() {
        startBoard();
        LevelSelectScreen list = openList();

        // A press alone, with no release, already closes the list.
        touch(MotionEvent.ACTION_DOWN, 60, 240);

        assertNull(list.h());
    }

    @Test
    public void theTitleButtonLoadsTheLevelOfType144() {
        startBoard();
        LevelSelectScreen list = openList();

        tap(list.titleButton);

        assertNull(list.h());
        assertEquals(4, level().levelIndex);
    }
}
