/*
 * Runs one sliding-ball puzzle level: each ball slides along its row or column until something
 * blocks it, and it drops into a hole whose code is one more than its own. loadLevel parses two
 * digit strings into the tiles and actions grids and builds the sprites. onTouch turns a drag into
 * a one-cell ghost preview, and on release calls traceMove, updates actions and starts a slide.
 * Ball.onReached removes a ball that reached its hole, and scheduleWin arms resetTimer, which
 * update counts down to nextLevel. The level index is saved in SharedPreferences under
 * "last_qgame", so startLevel and nextLevel rely on the same key.
 */
package app.scene;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.MotionEvent;

import engine.PointerTracker;

import com.obnevo.qgame.Game;
import com.obnevo.qgame.GameBoard;
import com.obnevo.qgame.LevelAssets;
import com.obnevo.qgame.R;

import java.util.ArrayList;
import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

import ui.ScreenMode;
import ui.SpriteRenderer;

public class PuzzleLevel extends Scene {
    /**
     * Every sprite that loadLevel creates, so the next load can remove them all and reset can find
     * the balls among them.
     */
    ArrayList boardSprites = new ArrayList();
    /**
     * One shared result object for traceMove; each call overwrites it, so read its values before
     * calling again.
     */
    PointerTracker scratchPoint = new PointerTracker();
    private Ball selectedBall;
    /**
     * Semi-transparent copy of the selected ball that previews the drag direction; it is added on
     * touch down and removed on touch up.
     */
    private Ball dragSprite;
    private PointerTracker dragOffset = new PointerTracker();
    private long lastTouchTime;
    /**
     * Blocks touch handling while a ball slides; Ball.onReached clears it, and so does any touch
     * more than 1000 ms after the last move.
     */
    private boolean busy;
    private float touchY2;
    private float touchX2;
    /**
     * The ball whose current slide ends in a matching hole; onReached removes it from the scene on
     * arrival and counts it as solved.
     */
    private Ball holeBall;
    private int levelNumber;
    private String[] levelData;
    private Sprite partTemplate;
    private Sprite holeTemplate;
    private Sprite ballTemplate;
    private Sprite shadowTemplate;
    /**
     * Balls not yet sunk; when it reaches 0, scheduleWin starts the level-advance countdown.
     */
    int ballsRemaining;
    /**
     * Seconds left before nextLevel runs; while it is positive, touch-up moves are ignored.
     */
    private float resetTimer;
    // floor layout of the level
    int[][] tiles;
    // balls and holes currently on the board
    int[][] actions;
    // balls and holes as loaded, used to restart the level
    int[][] initialActions;
    private boolean levelLoaded;
    private int cooldown;

    public PuzzleLevel(int sceneType, int levelIndex, GameBoard board, Properties properties) {
        super(sceneType, levelIndex, 17, board, properties);
    }

    /**
     * A ball that knows its logical grid cell (gridX/gridY) and its starting cell (homeX/homeY),
     * because its drawn position is offset and interpolated during slides.
     */
    class Ball extends Sprite {

        /**
         * Logical cell, which onTouch updates as soon as a move starts, before the slide animation
         * ends.
         */
        int gridX;
        int gridY;

        /**
         * Starting cell from the level data, which reset copies back into gridX/gridY.
         */
        int homeX;
        int homeY;

        public Ball(Sprite copyFrom, Scene s, int type, float x, float y, int hx, int hy) {
            super(copyFrom.rect, copyFrom.name, copyFrom.rows, copyFrom.cols, copyFrom.scaleX, copyFrom.scaleY, type, s);
            posX = x;
            posY = y;
            homeX = hx;
            homeY = hy;
            gridX = hx;
            gridY = hy;
        }

        @Override
        public void onReached() {
            // Arrival re-enables touch; a ball bound for a hole leaves the scene and lowers
            // ballsRemaining.
            busy = false;
            if (holeBall != null) {
                scene.removeSprite(holeBall);
                GameBoard.playIfEnabled(GameBoard.poolDoneSound);
                holeBall = null;
                ballsRemaining--;
                scheduleWin();
            } else {
                GameBoard.playIfEnabled(GameBoard.poolSound);
            }
        }

        @Override
        public Ball copy(int type) {
            // Keeps the current grid cell and position; the frame has to be set separately because
            // the Sprite constructor starts at frame 0.
            Ball b = new Ball(this, scene, type, posX, posY, gridX, gridY);
            b.setFrame(frame);
            return b;
        }

    }

    /**
     * Called both after a ball sinks and after each move; it only acts once ballsRemaining is
     * exactly 0, giving a two-second pause before update advances the level.
     */
    private void scheduleWin() {
        if (ballsRemaining == 0) {
            GameBoard.playIfEnabled(GameBoard.ouchSound);
            resetTimer = 2.f;
        }
    }

    // Follows the drag along the ball's row or column over empty floor (tile 5)
    // and steps into a matching hole where the way ends.
    private PointerTracker traceMove(int ballX, int ballY, int x, int y, int type) {
        // Starts at the ball's own cell, so an equal target or a blocked first step returns no
        // movement.
        PointerTracker tp = scratchPoint;
        tp.x = ballX;
        tp.y = ballY;
        if (ballX == x && ballY == y) return tp;

        // Only the axis with the larger difference is followed; on a tie the vertical branch is
        // taken.
        if (Math.abs(x - ballX) > Math.abs(y - ballY)) {
            int dir = 0;
            if (x > ballX) dir = 1;
            if (x < ballX) dir = -1;

            if (dir == 1) {
                x = ballX + 1;
                while (x < viewWidth) {
                    // The ball moves only over cells with no ball or hole and with floor tile 5;
                    // the first other cell stops it, and it steps into that cell only if it holds
                    // this ball's hole (type + 1). Example: ball at (2,1), cells 3 and 4 are empty
                    // floor and cell 5 is its hole, so tp.x ends at 5; if cell 5 were a wall it
                    // would end at 4.
                    if (actions[x][ballY] != 0 || tiles[x][ballY] != 5) {
                        if (actions[x][ballY] == type + 1) tp.x++;
                        break;
                    }
                    tp.x++;
                    x++;
                }
            } else if (dir == -1) {
                x = ballX - 1;
                while (x >= 0) {
                    if (actions[x][ballY] != 0 || tiles[x][ballY] != 5) {
                        if (actions[x][ballY] == type + 1) tp.x--;
                        break;
                    }
                    tp.x--;
                    x--;
                }
            }

        } else {
            int dir = 0;
            if (y > ballY) dir = 1;
            if (y < ballY) dir = -1;

            if (dir == 1) {
                y = ballY + 1;
                while (y < viewHeight) {
                    if (actions[ballX][y] != 0 || tiles[ballX][y] != 5) {
                        if (actions[ballX][y] == type + 1) tp.y++;
                        break;
                    }
                    tp.y++;
                    y++;
                }
            } else if (dir == -1) {
                y = ballY - 1;
                while (y >= 0) {
                    if (actions[ballX][y] != 0 || tiles[ballX][y] != 5) {
                        if (actions[ballX][y] == type + 1) tp.y--;
                        break;
                    }
                    tp.y--;
                    y--;
                }
            }
        }

        return tp;
    }

    /**
     * The strings are decimal digits: the first four give width and height as two digits each, and
     * then come two digits per cell, row by row. Example: "0302" followed by 12 digits is a 3x2
     * board; shapes[0] holds floor tiles and shapes[1] holds balls and holes.
     */
    private void loadLevel(String[] shapes) {
        ballsRemaining = 0;
        // Clears the previous level's sprites first, since this method may run again on the same
        // scene.
        for (Sprite s : (ArrayList<Sprite>) boardSprites) {
            removeSprite(s);
        }
        boardSprites.clear();
        viewWidth = Integer.parseInt(shapes[0].substring(0, 2));
        viewHeight = Integer.parseInt(shapes[0].substring(2, 4));
        // Grids are indexed [column][row] and sized from the header, so traceMove bounds checks
        // use viewWidth and viewHeight.
        tiles = new int[viewWidth][viewHeight];
        actions = new int[viewWidth][viewHeight];
        initialActions = new int[viewWidth][viewHeight];

        Sprite s;
        int col = 0;
        int row = 0;
        // First pass: a shadow under each non-zero floor tile, shifted 0.3 cells; it is added
        // before the tiles so it is drawn underneath them.
        for (int i = 0; i < viewWidth * viewHeight; i++) {
            if (Integer.parseInt(shapes[0].substring(i * 2 + 4, i * 2 + 6)) != 0) {
                s = shadowTemplate.copyWith(0, col + .3f, row + .3f, false);
                addSprite(s);
                boardSprites.add(s);
            }
            col++;
            if (col == viewWidth) {
                row++;
                col = 0;
            }
        }
        col = 0;
        row = 0;
        for (int i = 0; i < viewWidth * viewHeight; i++) {
            int tile = Integer.parseInt(shapes[0].substring(i * 2 + 4, i * 2 + 6));
            int level = Integer.parseInt(shapes[1].substring(i * 2 + 4, i * 2 + 6));
            if (tile != 0) {
                s = partTemplate.copyWith(0, col, row, false);
                // Tile codes start at 1 and frames at 0, so tile 3 shows frame 2; tile 0 leaves
                // the cell empty.
                s.setFrame(tile - 1);
                addSprite(s);
                boardSprites.add(s);
            }
            tiles[col][row] = tile;
            actions[col][row] = level;
            // A copy of the action grid kept so reset can restore the board without parsing again.
            initialActions[col][row] = level;
            col++;
            if (col == viewWidth) {
                row++;
                col = 0;
            }
        }

        col = 0;
        row = 0;
        for (int i = 0; i < viewWidth * viewHeight; i++) {
            int t = Integer.parseInt(shapes[1].substring(i * 2 + 4, i * 2 + 6));
            if (t != 0) {
                switch (t) {

                    // Odd codes 3 to 13 are holes, with frame (t-1)/2 - 1, so 3 gives frame 0 and
                    // 13 gives frame 5; hole t accepts the ball with code t - 1.
                    case 3:
                    case 5:
                    case 7:
                    case 9:
                    case 11:
                    case 13:
                        s = holeTemplate.copyWith(t, col, row, false);
                        boardSprites.add(s);
                        s.setFrame((t - 1) / 2 - 1);
                        addSprite(s);
                        break;
                    // Even codes 2 to 12 are balls, with frame t/2 - 1, drawn 0.05 cells left of
                    // their cell, the same offset used by slides and reset. Each ball is counted
                    // in ballsRemaining.
                    case 2:
                    case 4:
                    case 6:
                    case 8:
                    case 10:
                    case 12:
                        s = new Ball(ballTemplate, this, t, col - .05f, row, col, row);
                        boardSprites.add(s);
                        s.setFrame(t / 2 - 1);
                        addSprite(s);
                        ballsRemaining++;
                        break;
                }
            }
            col++;
            if (col == viewWidth) {
                row++;
                col = 0;
            }
        }


    }

    /**
     * An index of -1 resumes the saved level, and any other non-negative index overrides it.
     */
    public void startLevel(int index) {
        SharedPreferences sp = Game.instance.getPreferences(Activity.MODE_PRIVATE);
        levelNumber = sp.getInt("last_qgame", 0);


        String[] request;

        if (index > -1) levelNumber = index;

        request = LevelAssets.getQgameEntry(levelNumber);
        // Past the last level, the player sees a message on the UI thread, and play wraps to level
        // 0, which is saved at once with commit.
        if (levelNumber > 0 && request == null) {
            Game.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Game.instance.showMessage(101, Game.resources.getString(R.string.info), Game.resources.getString(R.string.no_more_levels), null);
                }
            });
            levelNumber = 0;
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("last_qgame", levelNumber);
            editor.commit();
            request = LevelAssets.getQgameEntry(levelNumber);
        }


        // Set before loading so update may call nextLevel once the countdown ends.
        levelLoaded = true;

        loadLevel(request);
        // reset recounts balls and copies initialActions into actions after loadLevel has built
        // them.
        reset();
        camera.fitToScreen();
        needsRedraw = true;
    }

    /**
     * Saves the next index and marks the finished one as "l_<index>". apply updates the in-memory
     * preferences right away, so startLevel(-1) reads the new index back.
     */
    public void nextLevel() {
        levelNumber++;
        SharedPreferences.Editor editor = Game.instance.getPreferences(Activity.MODE_PRIVATE).edit();
        editor.putInt("last_qgame", levelNumber);
        editor.putBoolean("l_" + (levelNumber-1), true);
        editor.apply();
        startLevel(-1);
    }

    @Override
    public void init() {
        if (cooldown > 0) cooldown--;
    }


    @Override
    public void draw(GL10 gl) {
        SpriteRenderer.bindTexture(atlas, gl, GL10.GL_LINEAR);
        gl.glColor4f(1, 1, 1, 1);
        super.draw(gl);
    }

    @Override
    public String getTitle() {
        // Level numbers are 0-based internally and shown 1-based.
        return Game.resources.getStringArray(R.array.level_names)[nameIndex] + " " +(levelNumber+1);
    }

    @Override
    public boolean loadProperties() {
        atlas = surfaceView.getTextureEngine().loadTexture(R.drawable.data_17);
        background = surfaceView.getTextureEngine().loadTexture(R.drawable.bg_17);
        backgroundRegion = new int[]{0, 256, 256, -256};
        // Uses the description for the current language if config has one, and otherwise falls
        // back to Russian or English.
        name = config.containsKey("description_" + Game.language) ? config.getProperty("description_" + Game.language) : Game.isRussian() ? config.getProperty("description_ru") : config.getProperty("description_en");
        // The template lookups below need the base class to have loaded the sprite definitions
        // first, so a failure there aborts.
        if (!super.loadProperties()) return false;
        partTemplate = findSprite("parts");
        holeTemplate = findSprite("holes");
        ballTemplate = findSprite("balls");
        shadowTemplate = findSprite("shadow");

        try {
            Game.instance.getPackageManager().getApplicationInfo("com.obnevo.worldpuzzle", 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Level strings come from config, with an empty string when absent; startLevel fetches its
        // own entry from LevelAssets.
        levelData = new String[]{config.getProperty("qwall", ""), config.getProperty("qaction", "")};
        offsetX = -8;
        tiltX = -8;
        extentX = -8;
        extentY = -8;
        offsetY = viewWidth + 8;
        rotation = viewHeight+8;
        layer = 1;
        renderScale = 0.9f;
        touchY = -0.25f;
        scale = 1.0f;
        fitMode = 0;

        camera.setScreenMode(ScreenMode.FixedScreen);

        return true;
    }

    @Override
    public boolean onTouch(int action, float x, float y, float x2, float y2, int pointerCount) {
        long currTime = System.currentTimeMillis();
        // A safety timeout: if no onReached has cleared busy within a second of the last move,
        // touches are accepted again.
        if (currTime - lastTouchTime > 1000) {
            busy = false;
        }

        if (busy) return false;
        Sprite s;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                selectedBall = null;
                // Only sprites on layer 2 can be picked, and only a Ball starts a drag.
                hitTest(x, y, null);
                s = pickSprite(x, y, 2);
                if (s != null && s instanceof Ball) {
                    selectedBall = (Ball) s;
                    // Copy 0 is the drag ghost; it starts fully transparent and only becomes
                    // visible once the finger moves.
                    dragSprite = selectedBall.copy(0);
                    dragSprite.setColor(1, 1, 1, 0);
                    addSprite(dragSprite);
                    insertSprite(selectedBall);
                    needsRedraw = true;
                    // Records the ball's resting position so each move event can put it back there
                    // before placing the ghost.
                    selectedBall.start.set(selectedBall.posX, selectedBall.posY);
                    touchX2 = x;
                    touchY2 = y;
                    dragOffset.set(x - selectedBall.posX, y - selectedBall.posY);
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                if (selectedBall == null) {
                    break;
                }

                // Ignores jitter under 0.1 units. Otherwise the dominant axis of the drag places
                // the ghost exactly one sprite width or height before or after the ball, never
                // further, which encodes only a direction.
                if (PointerTracker.distance(touchX2, touchY2, x, y) > 0.1f) {
                    if (Math.abs(touchX2 - x) > Math.abs(touchY2 - y)) {
                        selectedBall.setPosition(selectedBall.start.x, selectedBall.start.y);
                        dragSprite.setPosition(selectedBall.posX, selectedBall.posY);

                        dragSprite.posX = x - dragOffset.x;
                        if (dragSprite.posX < selectedBall.posX) {
                            dragSprite.posX = selectedBall.posX - selectedBall.scaleX;
                        }
                        if (dragSprite.posX > selectedBall.posX) {
                            dragSprite.posX = selectedBall.posX + selectedBall.scaleX;
                        }
                    } else {
                        selectedBall.setPosition(selectedBall.start.x, selectedBall.start.y);
                        dragSprite.setPosition(selectedBall.posX, selectedBall.posY);
                        dragSprite.posY = y - dragOffset.y;
                        if (dragSprite.posY < selectedBall.posY) {
                            dragSprite.posY = selectedBall.posY - selectedBall.scaleY;
                        }
                        if (dragSprite.posY > selectedBall.posY) {
                            dragSprite.posY = selectedBall.posY + selectedBall.scaleY;
                        }
                    }

                    dragSprite.alpha = 0.4f;
                }

                needsRedraw = true;
                break;

            case MotionEvent.ACTION_UP:
                needsRedraw = true;
                if (dragSprite != null) {
                    removeSprite(dragSprite);
                }
                if (resetTimer > 0) {
                    return true;
                }


                Ball b = selectedBall;
                if (b == null) {
                    return true;
                }


                int bx = b.gridX;
                int by = b.gridY;

                // Rounds the ghost to a cell. Example: ball at cell 3 is drawn at 2.95; a ghost
                // one cell right sits at 3.95, and 3.95 + 0.5 truncates to 4.
                int px = (int) (dragSprite.posX + 0.5f);
                int py = (int) (dragSprite.posY + 0.5f);


                // Only the direction toward (px, py) matters, since traceMove slides as far as the
                // board allows.
                PointerTracker newLoc = traceMove(bx, by, px, py, b.type);
                px = (int) newLoc.x;
                py = (int) newLoc.y;
                // A blocked move changes nothing and leaves busy unset.
                if (px == bx && py == by) {
                    break;
                }

                holeBall = null;
                if (actions[px][py] != 0 && actions[px][py] == (b.type + 1)) {
                    holeBall = b;
                }


                // The old cell is emptied, and the new one gets the ball code unless it is a hole,
                // which keeps its hole code so the grid still shows it.
                actions[bx][by] = 0;
                float distance = newLoc.distanceTo(bx, by);
                b.gridX = px;
                b.gridY = py;
                if (actions[b.gridX][b.gridY] == 0) {
                    actions[b.gridX][b.gridY] = b.type;
                }

                busy = true;
                lastTouchTime = currTime;
                // The slide time grows with distance, 0.04 s per cell, so 3 cells take 0.12 s; the
                // target repeats the -0.05 drawing offset.
                b.slideTo(b.gridX - 0.05f, b.gridY, distance * .04f);

                scheduleWin();

                break;
        }
        return false;
    }

    /**
     * pause drops the atlas and the background; resume loads the same two textures back.
     */
    @Override
    public void pause() {

        Game.instance.surfaceView.getTextureEngine().unloadTexture(atlas);
        Game.instance.surfaceView.getTextureEngine().unloadTexture(background);
        background = null;

    }

    @Override
    public void resume() {
        atlas = surfaceView.getTextureEngine().loadTexture(R.drawable.data_17);
        background = surfaceView.getTextureEngine().loadTexture(R.drawable.bg_17);

    }


    @Override
    public void reset() {
        ballsRemaining = 0;
        // Puts every ball back on its home cell at once without sliding; balls whose slot is 0 are
        // added to the scene again.
        for (Sprite s : (ArrayList<Sprite>) boardSprites) {
            if (s instanceof Ball) {
                Ball b = (Ball) s;
                ballsRemaining++;
                if (b.slot == 0) {
                    addSprite(b);
                }
                b.gridX = b.homeX;
                b.gridY = b.homeY;

                b.posX = b.gridX - 0.05f;
                b.posY = b.gridY;
            }
        }
        for (int y = 0; y < viewHeight; y++) {
            for (int x = 0; x < viewWidth; x++) {
                actions[x][y] = initialActions[x][y];
            }
        }
        needsRedraw = true;
    }
    @Override
    public void update(float frameTime) {
        // Advances the level once when the countdown crosses zero after a board is cleared.
        if (resetTimer > 0) {
            resetTimer -= frameTime;
            if (resetTimer <= 0 && levelLoaded) {
                nextLevel();
            }
        }
        super.update(frameTime);
    }




}
