/*
 * Holds a screen's sprites and runs drawing, updating and touch lookups over them. loadProperties
 * turns config keys into named templates and composites, kept apart from the drawn slots.
 * Subclasses place sprites with addSprite, which fills the lowest gap, or with insertSprite, which
 * appends after spriteCount and compacts when the array nears full. update, draw and the hit tests
 * scan slots 0 through spriteCount; update raises needsRedraw when a sprite reports a change and
 * draw lowers it.
 */
package app.scene;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import engine.PointerTracker;

import com.angle.AngleSurfaceView;
import com.obnevo.qgame.Game;
import com.obnevo.qgame.Button;
import com.obnevo.qgame.GameBoard;
import com.obnevo.qgame.MessageOverlay;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeMap;

import javax.microedition.khronos.opengles.GL10;

import ui.ButtonListener;

/**
 * Base for a screen. Sprites live in a fixed 1500-slot array, and a sprite's slot field holds its
 * index there. Slot 0 means the sprite is not placed, since adding and compacting never use slot 0.
 */
public abstract class Scene {

    /**
     * These hold until loadProperties reads width and height, which there default to 800 and 480.
     */
    public int viewWidth = 20;
    public int viewHeight = 20;

    public float viewX;
    public float viewY;
    public float offsetX = 0;
    public float offsetY = 0;
    public float extentX = 0f;
    public float rotation = 0f;
    public float tiltX = 0f;
    public float tiltY = 0f;
    public float extentY = 0f;
    public float pitch = 0f;
    protected PointerTracker math = new PointerTracker();
    public boolean loaded = false;
    public boolean active = false;
    public b.f_2 background;
    public int layer;
    String name;
    /**
     * Templates by config name; they sit outside sprites and are drawn only if placed.
     */
    TreeMap spritesByName = new TreeMap();
    Sprite[] sprites = new Sprite[1500];
    /**
     * Highest slot the scans visit, inclusive; removeSprite never lowers it, and only
     * compactSprites can.
     */
    int spriteCount = 0;
    public int[] backgroundRegion = null;
    public float scale = 1f;
    public final Object lock = new Object();
    public int fitMode = 0;
    public float renderScale = 1;
    public float touchX = 0;
    public float touchY = 0;
    public int sceneType;
    public int nameIndex;
    public int levelIndex;
    b.f_2 atlas;
    Context context;
    AngleSurfaceView surfaceView;
    public GameBoard camera;
    public boolean needsRedraw;
    protected Properties config;
    InputMethodManager inputManager;


    /**
     * Game.instance must already exist, because its context and surfaceView are read here.
     */
    public Scene(int sceneType, int levelIndex, int nameIndex, GameBoard camera, Properties config) {
        this.sceneType = sceneType;
        this.nameIndex = nameIndex;
        this.levelIndex = levelIndex;
        this.context = Game.instance;
        this.surfaceView = Game.instance.surfaceView;
        this.camera = camera;
        this.needsRedraw = true;
        this.config = config;
        inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public abstract void reset();

    /**
     * The float cast keeps the aspect ratio fractional: a view of 800x480 and a smaller screen
     * side of 480 give 480 / 1.667 = 288.
     */
    public float getScreenScale() {
        return getMinScreenSize() / ((float) viewWidth / viewHeight);
    }

    public float getMinScreenSize() {
        // Returns the smaller of k and l; l is cut to an int when it is the one returned.
        return (AngleSurfaceView.k < AngleSurfaceView.l) ? AngleSurfaceView.k : (int) AngleSurfaceView.l;
    }

    public float getZoomScale() {
        // For example 480 / 800 * 2 = 1.2; the division is float because getMinScreenSize returns
        // float.
        return getMinScreenSize() / this.viewWidth * camera.zoom;
    }

    private void compactSprites() {
        // Slides each sprite down by the number of empty slots seen before it, leaving slot 0
        // alone. Slots 1-5 holding A, empty, B, empty, C become A, B, C in slots 1-3, with
        // spriteCount set to 4, the first empty slot.
        int offset = 0;
        for (int i = 1; i < sprites.length; i++) {
            Sprite sprite = sprites[i];
            if (sprite == null) {
                offset++;
                continue;
            }
            if (offset > 0) {
                sprites[i - offset] = sprite;
                sprites[i] = null;
            }
        }
        // reindex the packed sprites; the count is only updated when a free slot remains
        for (int i = 1; i < sprites.length; i++) {
            Sprite sprite = sprites[i];
            if (sprite == null) {
                spriteCount = i;
                return;
            }
            sprite.slot = i;
        }
    }

    /**
     * Fills the first free slot from 1. When no slot is free, the sprite is not stored and its
     * slot stays as it was.
     */
    protected void addSprite(Sprite sprite) {
        for (int i = 1; i < sprites.length; i++) {
            if (sprites[i] == null) {
                sprites[i] = sprite;
                sprite.slot = i;
                // Only raises spriteCount, so filling a gap below it leaves the scan range as it
                // was.
                spriteCount = (spriteCount < i) ? i : spriteCount;
                return;
            }
        }
    }

    public String getName() {
        return name;
    }

    public abstract void init();

    public void draw(GL10 gl) {
        needsRedraw = false;
        // In rising slot order, later slots paint over earlier ones.
        for (int i = 0; i <= spriteCount; i++) {
            if (sprites[i] == null) continue;
            sprites[i].draw(gl);
        }
    }

    /**
     * The point is never checked against bounds. A lone touchable sprite is returned wherever it
     * lies; among several, the one whose centre is nearest within range wins, or null if none is
     * in range.
     */
    public Sprite pickSprite(float px, float py, float range) {
        ArrayList<Sprite> markedSprites = new ArrayList<Sprite>();
        for (int i = spriteCount; i >= 0; i--) {
            if (sprites[i] == null) continue;
            if (!sprites[i].isTouchable()) continue;
            markedSprites.add(sprites[i]);
        }
        if (markedSprites.size() == 1) return markedSprites.get(0);
        if (markedSprites.size() > 1) {
            // Starting at 1000 means no sprite 1000 or more away can win.
            float minDistance = 1000;
            Sprite spriteClose = null;
            for (Sprite sprite : markedSprites) {
                // scaleX * scale is the drawn width, so this is the sprite's centre.
                float spx = sprite.posX + sprite.scaleX * sprite.scale / 2;
                float spy = sprite.posY + sprite.scaleY * sprite.scale / 2;
                float distance = PointerTracker.distance(px, py, spx, spy);
                if (distance <= range) {
                    if (minDistance > distance) {
                        minDistance = distance;
                        spriteClose = sprite;
                    }
                }
            }
            return spriteClose;
        }
        return null;
    }

    protected Sprite findSprite(String name) {
        return (Sprite) spritesByName.get(name);
    }

    public Sprite hitTest(float x, float y, Sprite exclude) {
        return hitTestSprites(x, y, exclude, false);
    }

    public Sprite hitTestSprites(float x, float y, Sprite exclude, boolean noTouch) {
        ArrayList<Sprite> markedSprites = new ArrayList<Sprite>();
        for (int i = spriteCount; i >= 0; i--) {
            if (sprites[i] == null) continue;
            if (exclude != null && sprites[i] == exclude) continue;
            Sprite sprite = sprites[i];
            // Flipped sprites get a box of scaled size centred where the unscaled box is centred,
            // and Sprite.hitTest is not called. With posX 10, scaleX 4 and scale 0.5, x2 is 10 + 2
            // - 1 = 11, so the box spans 11 to 13 around 12.
            if (sprite.flipped) {
                // transform the point into camera space before testing the scaled bounds
                float zoom = getZoomScale();
                float x3 = x + camera.scrollX / zoom;
                float y3 = y + camera.scrollY / zoom;
                x3 *= camera.zoom;
                y3 *= camera.zoom;
                float x2 = sprite.posX + sprite.scaleX / 2 - sprite.scaleX * sprite.scale / 2;
                float y2 = sprite.posY + sprite.scaleY / 2 - sprite.scaleY * sprite.scale / 2;
                if ((sprite.isTouchable() || noTouch) && (x3 >= x2 && x3 <= x2 + sprite.scaleX * sprite.scale) && (y3 >= y2 && y3 <= y2 + sprite.scaleY * sprite.scale)) {
                    markedSprites.add(sprite);
                }
            } else {
                float x2 = sprite.posX;
                float y2 = sprite.posY;
                if ((sprite.isTouchable() || noTouch) && (x >= x2 && x <= x2 + sprite.scaleX * sprite.scale) && (y >= y2 && y <= y2 + sprite.scaleY * sprite.scale)) {
                    // The box test comes first and the sprite's own hitTest then refines it; a
                    // CompositeSprite reads its mask there.
                    if (sprite.hitTest(x, y)) {
                        markedSprites.add(sprite);
                    }
                }
            }
        }
        if (markedSprites.size() == 1) return markedSprites.get(0);
        if (markedSprites.size() > 1) {
            // Among several hits, the centre nearest the point as passed wins, with no range
            // limit.
            float minDistance = 1000;
            Sprite spriteClose = null;
            for (Sprite sprite : markedSprites) {
                float px = sprite.posX + sprite.scaleX * sprite.scale / 2;
                float py = sprite.posY + sprite.scaleY * sprite.scale / 2;
                float distance = PointerTracker.distance(x, y, px, py);
                if (minDistance > distance) {
                    minDistance = distance;
                    spriteClose = sprite;
                }
            }
            return spriteClose;
        }
        return null;
    }

    public boolean onKey(KeyEvent keyEvent, ArrayList keys) {
        // Forwards with keyCode -1, and the base onKeyEvent returns true.
        return onKeyEvent(keyEvent, keys, -1);
    }

    public boolean onKeyEvent(KeyEvent keyEvent, ArrayList keys, int keyCode) {
        return true;
    }

    public abstract boolean onTouch(int action, float x, float y, float x2, float y2, int pointerCount);

    public boolean loadProperties() {
        viewWidth = Integer.parseInt(config.getProperty("width", "800"));
        viewHeight = Integer.parseInt(config.getProperty("height", "480"));
        viewX = Float.parseFloat(config.getProperty("x", "0"));
        viewY = Float.parseFloat(config.getProperty("y", "0"));
        // First pass: each key starting with sp:, in any case, becomes a Sprite built from nine
        // comma-separated values. The name is the text between the first and second colon, and
        // fewer than nine values throw.
        for (Enumeration e = config.keys(); e.hasMoreElements(); ) {
            String s = e.nextElement().toString();
            if (s.toLowerCase().startsWith("sp:")) {
                String value = config.get(s).toString();
                String params[] = value.split(",");
                String name = s.split(":")[1];
                Sprite sprite = new Sprite(new int[]{Integer.parseInt(params[4].trim()), Integer.parseInt(params[5].trim()), Integer.parseInt(params[6].trim()), Integer.parseInt(params[7].trim())}, name, Integer.parseInt(params[1].trim()), Integer.parseInt(params[0].trim()), Float.parseFloat(params[2].trim()), Float.parseFloat(params[3].trim()), Integer.parseInt(params[8].trim()), this);
                spritesByName.put(name, sprite);
            }
        }
        // Runs after all sp: templates exist because composites copy them by name. Values come as
        // name, x, y triples: brick,0,0,brick,1,0 makes two brick copies at x 0 and 1. A count not
        // divisible by three throws.
        for (Enumeration e = config.keys(); e.hasMoreElements(); ) {
            String s = e.nextElement().toString();
            if (s.toLowerCase().startsWith("sc:")) {
                String value = config.get(s).toString();
                String params[] = value.split(",");
                String name = s.split(":")[1];
                ArrayList<Sprite> sprites = new ArrayList<Sprite>();
                for (int i = 0; i < params.length; i += 3) {
                    // The name is trimmed like the numbers. An unknown name makes findSprite
                    // return null, and the copy call then throws.
                    Sprite sp = findSprite(params[i].trim()).copyAt(0, Float.parseFloat(params[i + 1].trim()), Float.parseFloat(params[i + 2].trim()));
                    // setChildren reads extraX/extraY to place this child in the composite's
                    // bounds and mask.
                    sp.extraX = sp.posX;
                    sp.extraY = sp.posY;
                    sprites.add(sp);
                }
                CompositeSprite composite = new CompositeSprite(name, 0, this, sprites.toArray(new Sprite[sprites.size()]));
                spritesByName.put(name, composite);
            }
        }
        // A parse failure throws out of the method, so true is the only value returned.
        return true;
    }

    public abstract void resume();

    public abstract void pause();

    public void onStart() {
    }

    protected void removeSprite(Sprite sprite) {
        // spriteCount is unchanged; the scans skip the emptied slot.
        sprites[sprite.slot] = null;
        sprite.slot = 0;
    }

    public abstract String getTitle();

    public boolean isRedrawNeeded() {
        return needsRedraw;
    }

    public void showName() {
        if (this.getName() != null)
            MessageOverlay.show(this.getName(), this.getTitle(), 60f, new ButtonListener() {
                @Override
                public void onClick(int dialogId, Button button) {
                    MessageOverlay.hide();
                }
            });
    }

    public void update(float time) {
        for (int i = 0; i <= spriteCount; i++) {
            if (sprites[i] == null) continue;
            if (sprites[i].update(time)) {
                needsRedraw = true;
            }
        }
    }

    public Sprite insertSprite(Sprite sprite) {
        // Compaction starts once spriteCount reaches 1490, ten slots from the end.
        if (spriteCount >= sprites.length - 10) {
            compactSprites();
        }
        // Clears the sprite's old slot so it is not held twice. A sprite with slot 0 clears slot
        // 0.
        sprites[sprite.slot] = null;
        // Appends after spriteCount and leaves gaps below it empty, unlike addSprite.
        sprite.slot = ++spriteCount;
        sprites[spriteCount] = sprite;
        return null;
    }
}
