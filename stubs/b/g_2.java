// Stand-in for the 2D engine's root screen, which the surface view runs.
package b;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class g_2 extends com.angle.c_2 {
    /** The activity that owns the view. */
    public Context m;
    /** When set, sees touches before the children. */
    public com.angle.c_2 l;

    public g_2(a_2 activity) {
        this.m = activity;
    }

    /** A key event from the view; true when taken. */
    public boolean o(KeyEvent event) {
        return false;
    }

    /** A touch event from the view; true when taken. */
    public boolean v(MotionEvent event) {
        return false;
    }
}
