/*
 * Plays the puzzle boards under Robolectric through GameTestBase's drag and idle helpers. A ball
 * rolls until something stops it, and a board with no balls left is won, with the next board
 * loading after a pause. Play wraps after the last board, composite sprites are read from level
 * properties, and pausing the board releases the level's textures.
 */
package app.scene;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.obnevo.qgame.Game;
import com.obnevo.qgame.GameBoard;
import com.obnevo.qgame.GameTestBase;
import com.obnevo.qgame.LevelAssets;
import com.obnevo.qgame.R;

import java.util.Properties;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PlayTest extends GameTestBase {

    private PuzzleLevel.Ball ballAt(PuzzleLevel level, int col, int row) {
        // Looks for a ball in the given cell and passes over sprites whose slot is 0; returns null
        // when no such ball is there.
        for (Sprite sprite : level.sprites)
            if (sprite instanceof PuzzleLevel.Ball && sprite.slot != 0 && ((PuzzleLevel.Ball) sprite).gridX == col
                    && ((PuzzleLevel.Ball) sprite).gridY == row)
                return (PuzzleLevel.Ball) sprite;
        return null;
    }

    @Test
    public void rollingTheBallIntoItsHoleWinsAndLoadsTheNextBoard() {
        PuzzleLevel level = startBoard();
        assertEquals(1, level.ballsRemaining);

        roll(1, 1, 1, 0);

        assertEquals(0, level.ballsRemaining);
        assertNull(ballAt(level, 3, 1));
        assertTrue(GameBoard.poolDoneSound.isPlaying());
        assertTrue(GameBoard.ouchSound.isPlaying());
        // The 2100 ms cover the wait before the next board. Afterwards last_qgame is 1, l_0 is
        // saved as true, and the second board is loaded, six wide with two balls.
        idle(2100);
        assertEquals(1, game.getPreferences(0).getInt("last_qgame", -1));
        assertTrue(game.getPreferences(0).getBoolean("l_0", false));
        assertEquals(2, level.ballsRemaining);
        assertEquals(6, level.viewWidth);
    }

    @Test
    public void aBallStopsAtWallsBallsAndHolesOfAnotherColour() {
        PuzzleLevel level = startBoard();
        level.startLevel(1);
        PuzzleLevel.Ball red = ballAt(level, 1, 1);

        roll(1, 1, 0, -1); // a wall
        roll(1, 1, 0, 1); // the blue ball
        // A drag that ends on the ball's own cell must not move it; the silent poolSound confirms
        // that none of the three attempts rolled.
        drag(ballX(1), ballY(1), ballX(1), ballY(1)); // its own cell
        idle(400);
        assertSame(red, ballAt(level, 1, 1));
        assertFalse(GameBoard.poolSound.isPlaying());

        roll(1, 1, 1, 0); // stops short of the blue hole
        assertSame(red, ballAt(level, 2, 1));
        assertTrue(GameBoard.poolSound.isPlaying());
        assertEquals(2, level.ballsRemaining);
    }

    @Test
    public void twoBallsEachIntoTheirOwnHole() {
        PuzzleLevel level = startBoard();
        level.startLevel(1);

        // Blue leaves cell (1, 2) first, because red is later rolled down into that cell.
        roll(1, 2, 1, 0); // blue stops before the red hole
        assertNotNull(ballAt(level, 3, 2));
        roll(3, 2, 0, -1); // into the blue hole
        roll(1, 1, 0, 1); // red down, stopped by the wall
        assertNotNull(ballAt(level, 1, 2));
        roll(1, 2, 1, 0); // into the red hole

        assertEquals(0, level.ballsRemaining);
    }

    @Test
    public void afterTheLastBoardAMessageShowsAndPlayWrapsToTheFirst() {
        PuzzleLevel level = startBoard();
        level.startLevel(2);

        roll(1, 1, 1, 0);
        // After the last board, no_more_levels is shown and last_qgame goes back to 0. The first
        // board, five wide with one ball, is loaded again.
        idle(2100);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Game.resources.getString(R.string.no_more_levels), shadowOf(dialog).getMessage().toString());
        assertEquals(0, game.getPreferences(0).getInt("last_qgame", -1));
        assertEquals(5, level.viewWidth);
        assertEquals(1, level.ballsRemaining);
    }

    @Test
    public void aCompositeFindsPartsNamedAfterASpace() {
        GameBoard board = startBoard().camera;
        Properties config = new Properties();
        LevelAssets.loadLevelProperties(config, 17, 0);
        // The properties for type 17, index 0 are loaded, and one more entry is added whose second
        // part follows a comma and a space; the composite is expected to get scaleX 2.
        config.setProperty("sc:pair", "balls,0,0, holes,1,0");
        PuzzleLevel level = new PuzzleLevel(17, 0, board, config);

        assertTrue(level.loadProperties());
        assertEquals(2, level.findSprite("pair").scaleX, 0);
    }

    @Test
    public void pausingTheBoardUnloadsTheLevelsTextures() {
        PuzzleLevel level = startBoard();
        b.f_2 atlas = level.atlas, background = level.background;
        assertEquals(0, background.b);

        level.camera.onPause();

        assertEquals(-1, atlas.b);
        assertEquals(-1, background.b);
        assertNull(level.background);
    }
}
