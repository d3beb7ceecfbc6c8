/*
 * Level picker: c places the title button and calls populateLevels, which builds one tile per line
 * of levels.txt and sets the starting scroll. g draws the shadow, the panel and the visible tiles,
 * and records each tile's on-screen rectangle. onTouch hit-tests against those rectangles.
 * scrollOffset is shared by g, m, onTouch and clampScroll, and clampScroll keeps it within bounds
 * after every change. levelButtons exists only after c has run, so c must come before g, onTouch
 * or m with a live flick.
 */
package com.obnevo.qgame;

import android.content.Context;
import android.view.MotionEvent;

import com.angle.AngleSurfaceView;

import java.util.Calendar;

import javax.microedition.khronos.opengles.GL10;

import ui.BaseScreen;

/**
 * Shows the levels as a horizontal strip of 112 x 96 tiles inside a centred panel, five tiles
 * wide. A short tap on a tile opens that level, a drag scrolls the strip and a quick flick keeps
 * it gliding in m.
 */
public class LevelSelectScreen extends BaseScreen implements ui.ButtonListener {
    Context context;
    AngleSurfaceView surfaceView;
    /**
     * Each region is {x, y, width, negative height}, and the fourth entry is negated wherever it
     * is used as a height.
     */
    int[] panelBounds = new int[]{512, 384, 512, -384};
    int[] shadowBounds = new int[]{0, 582, 135, -87};

    Button titleButton;

    /**
     * A strip of rows x cols equal cells cut from rect, and frame selects which cell is drawn. The
     * same class serves the digit strip numberLabel.
     */
    class LevelButton
    {
        int[] rect;
        String label;
        int rows;
        int cols;
        public int levelType;
        public float screenX;
        public float screenY;
        public float width;
        public float height;
        b.e_2 preview;
        boolean unlocked;
        int[][] cellRects;
        int frame = 0;
        boolean locked = false;
        public float scale = 1;
        int stage;
        private int levelId;

        float tintR = 1f, tintG = 1f, tintB = 1f, tintA = 1f;

        public void setTint(float r, float g, float b, float a)
        {
            tintR = r;
            tintG = g;
            tintB = b;
            tintA = a;
        }
        public void setFrame(int frame)
        {
            this.frame = frame;
        }

        public LevelButton(int[] rect, String label, int rows, int cols, float width, float height, int levelType, int stage, boolean unlocked, boolean withPreview, int levelId) {
            this.rect = rect;
            this.label = label;
            this.rows = rows;
            this.cols = cols;
            this.levelType = levelType;
            this.width = width;
            this.height = height;
            this.unlocked = unlocked;
            this.stage = stage;
            this.levelId = levelId;

            if(withPreview)
            {
                preview = new b.e_2(Game.font, label, 0, 0, 1);
                preview.o(0,0,0,0.8f);
            }

            // For {512, 784, 448, -384} in 4 x 4, cells are 112 x 96 and cell 0 is {512, 784 - 384
            // + 96 = 496, 112, -96}. Row 3 starts back at y 784.
            int cellWidth = rect[2]/cols;
            int cellHeight = -rect[3]/rows;

            cellRects = new int[rows*cols][4];
            for (int row = 0; row < rows; ++row)
                for (int col = 0; col < cols; ++col)
                    cellRects[row*cols + col] = new int[]
                    {
                            rect[0] + col*cellWidth,
                            rect[1] + rect[3] + (row + 1) * cellHeight,
                            cellWidth,
                            -cellHeight};

            // Locked tiles start dark and faint, but populateLevels can replace this tint with
            // setTint for the current level.
            if(!unlocked)
            {
                tintA = 0.3f;
                tintR = 0.1f;
                tintG = 0.1f;
                tintB = 0.1f;
            }
        }

        @Override
        public String toString() {
            return label;
        }
    }
    LevelButton[] levelButtons;

    private void populateLevels()
    {
        int[][] levelGrids;
        // Each line holds three integers: the level type, an index into R.array.level_names and a
        // stage. The label is the name plus stage + 1.
        String lines[] = LevelAssets.loadLevelLines();
        levelGrids = new int[lines.length][3];
        int i = 0;
        for (String s : lines)
        {
            String[] values = s.split(",");
            levelGrids[i++] = new int[] { Integer.parseInt(values[0]), Integer.parseInt(values[1]), Integer.parseInt(values[2]) };
        }

        this.levelButtons = new LevelButton[levelGrids.length];
        android.content.SharedPreferences preferences = Game.instance.getPreferences(Context.MODE_PRIVATE);
        for (int ii = 0; ii < levelGrids.length; ii++)
        {
            int[] levelGrid = levelGrids[ii];
            // For a line "7,2,0" the tile is type 7, stage 0 and labelled with name 2 and " 1". It
            // is unlocked only when preference "7,2,0" equals 1.
            levelButtons[ii] = new LevelButton(new int[] { 512, 784, 448, -384 }, Game.resources.getStringArray(R.array.level_names)[levelGrid[1]] + " " + (levelGrid[2] + 1), 4, 4, 112, 96, levelGrid[0], levelGrid[2], preferences.getInt(levelGrid[0] + "," + levelGrid[1] + "," + levelGrid[2], 0) == 1, false, ii);
            // The tile at the current levelIndex is tinted green, and this overrides the locked
            // tint.
            if (ii == Game.mainScreen.gameScene.levelIndex)
            {
                levelButtons[ii].setTint(0.5f, 1f, 0.5f, 0.8f);
            }

            // The frame is chosen by the name index, and any index not listed, including 9, uses
            // frame 3.
            switch (levelGrid[1])
            {
                case 0: levelButtons[ii].setFrame(3); break;
                case 15: levelButtons[ii].setFrame(13); break;
                case 13:
                case 14: levelButtons[ii].setFrame(0); break;
                case 12: levelButtons[ii].setFrame(11); break;
                case 1: levelButtons[ii].setFrame(2); break;
                case 11: levelButtons[ii].setFrame(1); break;
                case 2: levelButtons[ii].setFrame(6); break;
                case 3: levelButtons[ii].setFrame(4); break;
                case 4: levelButtons[ii].setFrame(5); break;
                case 5: levelButtons[ii].setFrame(7); break;
                case 6: levelButtons[ii].setFrame(8); break;
                case 7: levelButtons[ii].setFrame(9); break;
                case 8: levelButtons[ii].setFrame(10); break;
                case 10: levelButtons[ii].setFrame(12); break;
                default:
                    levelButtons[ii].setFrame(3);
                    break;
            }
        }

        float panelWidth = panelBounds[2]* AngleSurfaceView.m*1.2f;
        // Shifts the strip left by levelIndex tiles plus panelWidth/2 - 56m. For levelIndex 0 that
        // is 251.2m, which clampScroll cuts to 0.
        scrollOffset = -Game.mainScreen.gameScene.levelIndex*112*AngleSurfaceView.m + panelWidth/2 - 56*AngleSurfaceView.m;
        clampScroll();
    }

    @Override
    public void c()
    {
        width = AngleSurfaceView.k;
        height = AngleSurfaceView.l;

        // The panel is centred on the screen. g and onTouch recompute the same geometry,
        // so all three must change together.
        float panelWidth = panelBounds[2] * AngleSurfaceView.m * 1.2f;
        float panelHeight = -panelBounds[3]*AngleSurfaceView.m * 1.2f;
        float panelLeft = AngleSurfaceView.k / 2.0f - panelWidth / 2;
        float panelTop = AngleSurfaceView.l / 2.0f - panelHeight / 2;
        // Puts the title button 30m and 50m in from the panel's top-left corner.
        titleButton.setPosition(panelLeft + 30*AngleSurfaceView.m,
                panelTop + 50*AngleSurfaceView.m);

        // This is where levelButtons is created, and g, onTouch and clampScroll all read it.
        populateLevels();
    }

    /**
     * Holds the ACTION_DOWN point, and ACTION_MOVE and ACTION_UP measure finger travel from its x.
     */
    private engine.PointerTracker tracker = new engine.PointerTracker();
    private float scrollOffset;
    /**
     * Velocity is in offset units per m call, not per second.
     */
    private float scrollVelocity;
    private boolean dragging;
    /**
     * The scrollOffset at ACTION_DOWN, which MOVE adds the finger's travel to.
     */
    private float scrollStartX;
    private long touchDownTime;

    @Override
    public void g(GL10 gl)
    {
        float panelWidth = panelBounds[2] * AngleSurfaceView.m * 1.2f;
        float panelHeight = -panelBounds[3] * AngleSurfaceView.m * 1.2f;
        float panelLeft = AngleSurfaceView.k / 2.0f - panelWidth / 2;
        float panelTop = AngleSurfaceView.l / 2.0f - panelHeight / 2;

        // The shadow is drawn first, offset by a twentieth of the width and a tenth of the height,
        // so the panel covers most of it.
        ui.SpriteRenderer.drawRegion(gl, shadowBounds, panelLeft + panelWidth/20, panelTop + panelHeight/10, panelWidth, panelHeight);
        ui.SpriteRenderer.drawRegion(gl, panelBounds, panelLeft, panelTop, panelWidth, panelHeight);

        LevelButton number;
        float buttonWidth = 112 * AngleSurfaceView.m;
        float buttonHeight = 96 * AngleSurfaceView.m;

        // five buttons fit into the panel; the list is centered on them
        float left = panelLeft + panelWidth / 2 - 5 * buttonWidth / 2 + scrollOffset;
        for (int i = 0; i < levelButtons.length; ++i) {
            // The screenX and width set in this loop are what onTouch hit-tests against.
            float levelLeft = left + i*buttonWidth;
            LevelButton levelButton = levelButtons[i];
            levelButton.screenX = left;
            // Width is reset every frame because the clipping branches below shrink it.
            levelButton.width = buttonWidth;
            levelButton.height = buttonHeight;

            float levelRight = levelLeft + buttonWidth;
            // Tiles wholly outside the panel are not drawn or given a screenY.
            if ((levelRight < panelLeft) || (levelLeft > (panelLeft + panelWidth)))
                continue;

            gl.glColor4f(levelButton.tintR, levelButton.tintG, levelButton.tintB, levelButton.tintA);
            levelButton.screenY = panelTop + panelHeight -150*AngleSurfaceView.m;

            // A tile overhanging the left edge is drawn from panelLeft, and its hit width shrinks
            // by the overhang, so a 20m overhang leaves 92m.
            if(levelLeft < panelLeft)
            {
                levelButton.screenX = panelLeft;
                levelButton.width = buttonWidth - (panelLeft - levelLeft);
                ui.SpriteRenderer.drawRegion(gl, levelButton.cellRects[levelButton.frame],
                        panelLeft, panelTop + panelHeight -150*AngleSurfaceView.m, levelButton.width, buttonHeight);
            }
            else if(levelRight > panelLeft + panelWidth) {
                levelButton.screenX = levelLeft;
                levelButton.width = buttonWidth - (levelRight - (panelLeft + panelWidth));
                ui.SpriteRenderer.drawRegion(gl, levelButton.cellRects[levelButton.frame],
                        levelLeft, panelTop + panelHeight -150*AngleSurfaceView.m, levelButton.width, buttonHeight);
            }
            else
            {
                // Only fully visible tiles show a number. numberLabel's cellRects[d] is the glyph
                // for digit d, so stage 12 draws "1" left of centre and "3" at centre, and numbers
                // of 100 or more draw none.
                int levelNumber = levelButton.stage + 1;
                number = numberLabel;
                number.screenY = panelTop + panelHeight - 40*AngleSurfaceView.m;
                if (levelNumber < 10)
                {
                    // Centres one 16-wide glyph by moving 8m left of the tile's middle.
                    number.screenX = levelLeft + buttonWidth / 2 - number.width * 0.5f*AngleSurfaceView.m;
                    ui.SpriteRenderer.drawRegion(gl, number.cellRects[levelNumber],
                            number.screenX, number.screenY,
                            number.width * AngleSurfaceView.m,
                            number.height * AngleSurfaceView.m);
                }
                else if (levelNumber < 100)
                {
                    int number10 = levelNumber/10;
                    number.screenX = levelLeft + buttonWidth / 2 - number.width*AngleSurfaceView.m;
                    ui.SpriteRenderer.drawRegion(gl, number.cellRects[number10], number.screenX, number.screenY, number.width * AngleSurfaceView.m, number.height * AngleSurfaceView.m);

                    number.screenX = levelLeft + buttonWidth / 2;
                    ui.SpriteRenderer.drawRegion(gl,
                            number.cellRects[levelNumber - number10*10],
                            levelLeft + buttonWidth / 2,
                            number.screenY,
                            number.width * AngleSurfaceView.m,
                            number.height*AngleSurfaceView.m);
                }

                levelButton.screenX = levelLeft;
                ui.SpriteRenderer.drawRegion(gl, levelButton.cellRects[levelButton.frame],
                        levelLeft,
                        levelButton.screenY,
                        buttonWidth,
                        buttonHeight);
            }
        }

        super.g(gl);
    }
    @Override
    public void m(float delta)
    {
        // Each call adds the velocity after multiplying it by 0.94, and this stops once its size
        // is 0.2 or less. A flick of 10 glides for about 64 calls, whatever delta is.
        if (!dragging && Math.abs(scrollVelocity) > 0.2f) {
            scrollOffset += (scrollVelocity *= 0.94f);
            clampScroll();
            j = true;
        }

        super.m(delta);
    }

    @Override
    public void onClick(int id, Button sender) {
        // Only id 0 is handled. It loads the level that findLevelIndex(144) returns at -1.
        if(id == 0)
        {
            Game.mainScreen.gameScene.loadLevelAt(
                    Game.mainScreen.gameScene.findLevelIndex(144), -1);
            h().l(this);
        }
    }

    @Override
    public boolean onTouch (MotionEvent event){
        // Touches are handled here only when super.onTouch returns false.
        if (!super.onTouch(event)) {
            j = true;
            float panelWidth = panelBounds[2] * AngleSurfaceView.m * 1.2f;
            float panelHeight = -panelBounds[3] * AngleSurfaceView.m * 1.2f;
            float panelLeft = AngleSurfaceView.k / 2.0f - panelWidth / 2;
            float panelTop = AngleSurfaceView.l / 2.0f - panelHeight / 2;

            // touch on the background closes the screen
            if(event.getX() < panelLeft || event.getX() > (panelLeft + panelWidth)
                    || event.getY() < panelTop || event.getY() > (panelTop + panelHeight))
            {
                // Outside the panel only ACTION_DOWN is consumed. Other actions there fall through
                // to the drag handling below.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    if(h() != null)
                        h().l(this);
                    return true;
                }
            }

            // Releases whose y is not beyond panelTop + panelHeight - 160m end the drag without a
            // flick or a tap.
            boolean droppedInDrawer = event.getY() > (panelTop + panelHeight - 160*AngleSurfaceView.m);

            if (event.getAction() == MotionEvent.ACTION_UP) {
                // dragging is cleared before the position check, so even an early-return release
                // ends the drag, and scrollVelocity stays 0 from ACTION_DOWN.
                dragging = false;
                if (!droppedInDrawer) return true;
                long duration = android.os.SystemClock.uptimeMillis() - touchDownTime;
                float distance = event.getX() - tracker.x;
                // A quick swipe becomes a flick, so 60 px in 200 ms gives 60 / 200 * 40 = 12 per m
                // call. A release after 500 ms or more neither flicks nor taps.
                if (duration < 500 && Math.abs(distance) > 5)
                    scrollVelocity = distance / duration * 40;
                else if (Math.abs(distance) <= 5 && duration < 500) {
                    for (LevelButton levelButton : levelButtons) {
                        // Hit-testing uses the screenX, width, screenY and height that the last g
                        // call recorded.
                        if (event.getX() > levelButton.screenX && event.getX() < levelButton.screenX + levelButton.width
                                && event.getY() > levelButton.screenY && event.getY() < levelButton.screenY + levelButton.height) {
                            android.content.SharedPreferences preferences = Game.instance.getPreferences(Context.MODE_PRIVATE);
                            // An unlocked tile, or the tile whose index equals preference
                            // "current_level", opens without touching the daily counter.
                            if (levelButton.unlocked || preferences.getInt("current_level", 0) == levelButton.levelId) {

                            } else {
                                // a locked level may be opened only once per day
                                Calendar cal = Calendar.getInstance();
                                // Calendar.MONTH counts from 0. The key is per day, not per level,
                                // so all locked tiles share one open.
                                String key = "open_" + cal.get(Calendar.DAY_OF_MONTH) + "_" + cal.get(Calendar.MONTH) + "_" + cal.get(Calendar.YEAR);
                                int opens = preferences.getInt(key, 0);
                                if (opens > 0) {
                                    // A second locked open on the same day shows dialog 100 and
                                    // loads nothing.
                                    Game.instance.showDialog(100);
                                    return true;
                                } else {
                                    android.content.SharedPreferences.Editor e = preferences.edit();
                                    e.putInt(key, ++opens);
                                    e.commit();
                                }
                            }
                            if (h() != null)
                                h().l(this);
                            // The level is found by levelType through findLevelIndex, not by the
                            // tile's index.
                            Game.mainScreen.gameScene.loadLevel(Game.mainScreen.gameScene.findLevelIndex(levelButton.levelType));
                            return true;
                        }
                    }
                }

                return true;
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                dragging = true;
                // A new touch stops any flick that is still gliding.
                scrollVelocity = 0;
                touchDownTime = android.os.SystemClock.uptimeMillis();
                tracker.set(event.getX(), event.getY());
                scrollStartX = scrollOffset;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // The strip follows the finger's horizontal travel since ACTION_DOWN, then is
                // clamped.
                scrollOffset = scrollStartX + event.getX() - tracker.x;
                clampScroll();
            }
        }
        return true;
    }

    private void clampScroll()
    {
        if(scrollOffset > 0) scrollOffset = 0;
        // With 12 tiles and m = 1, minBound is -784, which shows tiles 7 to 11. With fewer than 5
        // tiles minBound is positive and this check sets the offset to (5 - n) * 112m.
        float minBound = -((int)((levelButtons.length - 5)*(112 * AngleSurfaceView.m)));
        if(scrollOffset < minBound) scrollOffset = minBound;
    }

    public LevelSelectScreen(AngleSurfaceView surfaceView, Context context)
    {
        this.context = context;
        this.surfaceView = surfaceView;
        // Ten 16 x 32 digit glyphs in one row, indexed 0 to 9. g draws from its cellRects,
        // width and height.
        numberLabel = new LevelButton(new int[] { 144, 528, 160, -32 } , "digits", 1, 10, 16, 32, 0, 0, true, false, 0);
        // Its region equals cell 0 of the 4 x 4 tile layout computed in LevelButton.
        titleButton = new Button(new int[]{512, 496, 112, -96},0,"500+ Sudoku", 2, this);
        b(titleButton);
    }

    private LevelButton numberLabel;
}
