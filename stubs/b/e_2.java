// Stand-in for the 2D engine's text label: a text in the engine's bitmap font (com.angle.a_2),
// word-wrapped at a width and measured from the font's glyph size.
package b;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class e_2 {
    /** A position on the screen. */
    public static class Point {
        public float a;
        public float b;

        public void d(float x, float y) {
            a = x;
            b = y;
        }
    }

    /** The text. */
    public String m;
    /** Where it is drawn. */
    public final Point t = new Point();
    /** Alpha. */
    public float z = 1;
    /** Wrap width in pixels; 0 keeps each line whole. */
    public int A;
    private final com.angle.a_2 font;
    private final int align;
    private float scale = 1;
    private final float[] color = { 1, 1, 1, 1 };
    private String[] lines = new String[0];

    public e_2(com.angle.a_2 font, String text, int x, int y, int align) {
        this.font = font;
        this.align = align;
        t.d(x, y);
        w(text);
    }

    public void o(float r, float g, float b, float a) {
        color[0] = r;
        color[1] = g;
        color[2] = b;
        color[3] = a;
    }

    public void x(float scale) {
        this.scale = scale;
        w(m);
    }

    /** Sets the text and wraps it. */
    public void w(String text) {
        m = text;
        ArrayList<String> wrapped = new ArrayList<String>();
        for (String line : text.split("\n")) {
            String current = "";
            for (String word : line.split(" ")) {
                String longer = current.isEmpty() ? word : current + " " + word;
                if (A > 0 && !current.isEmpty() && longer.length() * glyphWidth() > A) {
                    wrapped.add(current);
                    current = word;
                } else
                    current = longer;
            }
            wrapped.add(current);
        }
        lines = text.isEmpty() ? new String[0] : wrapped.toArray(new String[0]);
    }

    private float glyphWidth() {
        return font.size * scale / 2;
    }

    /** Height of all lines. */
    public float q() {
        return lines.length * font.size * scale;
    }

    /** Space below the last line. */
    public float r() {
        return font.size * scale / 4;
    }

    /** Width of the widest line. */
    public float s() {
        int longest = 0;
        for (String line : lines)
            longest = Math.max(longest, line.length());
        return longest * glyphWidth();
    }

    /** Draws one glyph cell of the font texture per character; align 1 centres on t.a. */
    public void g(GL10 gl) {
        if (font.a.b < 0)
            font.a.b(gl);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, font.a.b);
        gl.glColor4f(color[0], color[1], color[2], color[3] * z);
        float y = t.b + q();
        for (String line : lines) {
            y -= font.size * scale;
            float x = align == 1 ? t.a - line.length() * glyphWidth() / 2 : t.a;
            for (char ch : line.toCharArray()) {
                int[] cell = { (ch % 16) * 16, (ch / 16 % 16 + 1) * 16, 16, -16 };
                ((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cell, 0);
                ((GL11Ext) gl).glDrawTexfOES(x, y, 0, glyphWidth(), font.size * scale);
                x += glyphWidth();
            }
        }
    }
}
