// Stand-in for the 2D engine's texture: a drawable resource that gets a GL texture name when it
// is first bound. The stand-in renderer draws nothing, so no pixels are uploaded.
package b;

import javax.microedition.khronos.opengles.GL10;

public class f_2 {
    /** The GL texture name; below 0 until b(GL10) links the texture. */
    public int b = -1;
    public final int resourceId;

    public f_2(int resourceId) {
        this.resourceId = resourceId;
    }

    public void b(GL10 gl) {
        int[] names = new int[1];
        gl.glGenTextures(1, names, 0);
        b = names[0];
    }
}
