// Stand-in for the 2D engine's screen-tree node (the engine itself is not part of this project).
// Children are kept in an array that is replaced on every change, so a child may add or remove
// nodes while its parent walks the old array.
package com.angle;

import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

public class c_2 {
    /** The parent, or null while detached. */
    public c_2 b;
    /** The children, first added first. */
    public c_2[] c = new c_2[0];
    /** Set when this node needs to be drawn again. */
    public boolean j;

    /** Adds a child (detaching it from any parent first), runs its c() and returns it. */
    public c_2 b(c_2 child) {
        if (child.b != null)
            child.b.l(child);
        c = Arrays.copyOf(c, c.length + 1);
        c[c.length - 1] = child;
        child.b = this;
        child.c();
        return child;
    }

    /** Removes a child. */
    public void l(c_2 child) {
        ArrayList<c_2> children = new ArrayList<c_2>(Arrays.asList(c));
        if (children.remove(child)) {
            c = children.toArray(new c_2[0]);
            child.b = null;
            j = true;
        }
    }

    public c_2 h() {
        return b;
    }

    /** Runs after this node is added to a parent. */
    public void c() {
    }

    public void g(GL10 gl) {
        for (c_2 child : c)
            child.g(gl);
    }

    public void m(float secs) {
        for (c_2 child : c)
            child.m(secs);
    }

    public boolean i() {
        if (j)
            return true;
        for (c_2 child : c)
            if (child.i())
                return true;
        return false;
    }

    /** Runs when the surface has a (new) size. */
    public void n() {
        for (c_2 child : c)
            child.n();
    }
}
