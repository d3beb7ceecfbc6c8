// Stand-in for the 2D engine's bitmap font: a texture of glyph cells of one size.
package com.angle;

public class a_2 {
    /** The glyph texture. */
    public b.f_2 a;
    /** Glyph height in pixels; a glyph is half as wide. */
    public final float size;

    public a_2(b.f_2 texture, float size) {
        this.a = texture;
        this.size = size;
    }
}
