/*
 * Groups child sprites into one sprite that draws them together and answers touches for their
 * combined area. setChildren sizes the composite from each child's extraX/extraY offset plus its
 * size, and marks every covered cell in a grid. hitTest converts a point into a cell and reads
 * that grid. draw paints every child in layered passes relative to the composite's position, and
 * copyWith builds a composite whose children are fresh copies.
 */
package app.scene;

import javax.microedition.khronos.opengles.GL10;

import ui.SpriteRenderer;

public class CompositeSprite extends Sprite {

    /**
     * Indexed [x][y] in cells; a cell holds 1 when some child's rectangle covers it, so gaps
     * between children register no hit.
     */
    int hitMask[][];
    public boolean drawOutline = false;
    /**
     * Kept as the array passed to setChildren; each child's posX/posY is its draw offset from the
     * composite.
     */
    private Sprite children[];

    public CompositeSprite(String name, int type, Scene scene, Sprite[] sprites) {
        super(new int[]{0, 0, 0, 0}, name, 1, 1, 0f, 0f, type, scene);
        // setChildren replaces the scaleX and scaleY passed to the superclass with the children's
        // combined bounds.
        setChildren(sprites);
    }

    @Override
    public boolean hitTest(float x, float y) {
        // Maps the point to mask cells. With pos (10,10), scale 2 and a touch at (13,11), the cell
        // is (1,0).
        float xr = (x - posX) / scale;
        float yr = (y - posY) / scale;
        // The mask is (int) scaleX by (int) scaleY, so testing against the truncated sizes keeps
        // both indexes in range.
        if (xr < 0 || xr >= (int) scaleX) return false;
        if (yr < 0 || yr >= (int) scaleY) return false;
        if (hitMask[(int) xr][(int) yr] != 0) return true;

        return false;
    }


    @Override
    public void draw(GL10 gl) {
        try {
            // The optional shadow is offset by 0.3 on both axes and drawn before the blend
            // function is switched.
            if (drawOutline) {
                gl.glColor4f(0.1f, 0.1f, 0.1f, 0.3f);
                for (Sprite child : children) {
                    SpriteRenderer.drawRegion(gl, scene, child.frameRects[frame], posX + child.posX + offsetX + 0.3f, posY + child.posY + offsetY + 0.3f, child.scaleX * child.scale, child.scaleY * child.scale);
                }
            }
            // A light pass at -0.02, then a dark pass at +0.02, then the real colour at the exact
            // spot. Each child draws the region of this composite's frame, not its own.
            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
            gl.glColor4f(1.0f, 1.0f, 1.0f, 0.4f);
            for (Sprite child : children) {
                SpriteRenderer.drawRegion(gl, scene, child.frameRects[frame], posX + child.posX + offsetX - 0.02f, posY + child.posY + offsetY - 0.02f, child.scaleX * child.scale, child.scaleY * child.scale);
            }
            gl.glColor4f(0.3f, 0.3f, 0.3f, 1f);
            for (Sprite child : children) {
                SpriteRenderer.drawRegion(gl, scene, child.frameRects[frame], posX + child.posX + offsetX + 0.02f, posY + child.posY + offsetY + 0.02f, child.scaleX * child.scale, child.scaleY * child.scale);
            }
            gl.glColor4f(this.red, this.green, this.blue, alpha);
            for (Sprite child : children) {
                SpriteRenderer.drawRegion(gl, scene, child.frameRects[frame], posX + child.posX + offsetX, posY + child.posY + offsetY, child.scaleX * child.scale, child.scaleY * child.scale);
            }
            // restore standard alpha blending
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public CompositeSprite copy(int newType) {
        return copyAt(newType, this.posX, this.posY);
    }

    @Override
    public CompositeSprite copyAt(int newType, float x, float y) {
        return copyWith(newType, x, y, true);
    }

    @Override
    public CompositeSprite copyWith(int newType, float x, float y, boolean touchable) {
        // The bounds and mask are computed from this composite's children, and each child is then
        // replaced by its own copy carrying newType. drawOutline is not carried over.
        CompositeSprite sprite = new CompositeSprite(name, newType, scene, children);
        sprite.setTouchable(touchable);
        sprite.posX = x;
        sprite.posY = y;
        sprite.alpha = this.alpha;
        sprite.red = this.red;
        sprite.green = this.green;
        sprite.blue = this.blue;
        sprite.additive = this.additive;

        sprite.children = new Sprite[children.length];
        for (int i = 0; i < this.children.length; i++)
            sprite.children[i] = this.children[i].copy(newType);
        return sprite;
    }

    /**
     * The bounds become the furthest edges over all children. With child A at extra (0,0) sized
     * 2x1 and B at (1,1) sized 2x1, the bounds are 3x2. A marks cells [0][0] and [1][0], and B
     * marks [1][1] and [2][1], so [2][0] and [0][1] stay empty. An empty array gives a 0x0 mask,
     * and hitTest then never succeeds.
     */
    public void setChildren(Sprite[] sprites) {
        this.children = sprites;
        scaleX = 0;
        scaleY = 0;
        for (Sprite sprite : children) {
            if (sprite.extraX + sprite.scaleX > scaleX)
                scaleX = sprite.extraX + sprite.scaleX;
            if (sprite.extraY + sprite.scaleY > scaleY)
                scaleY = sprite.extraY + sprite.scaleY;
        }
        hitMask = new int[(int) scaleX][(int) scaleY];
        for (Sprite sprite : children) {
            for (int i = (int) sprite.extraY; i < (int) (sprite.extraY + sprite.scaleY); i++)
                for (int j = (int) sprite.extraX; j < (int) (sprite.extraX + sprite.scaleX); j++)
                    hitMask[j][i] = 1;
        }
    }
}
