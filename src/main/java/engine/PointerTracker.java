/*
 * Holds a mutable point and measures straight-line distance with Math.hypot: from (0, 0) to (3, 4)
 * the result is 5.
 */
package engine;

/** A point in board or screen units. */
public class PointerTracker {
    public float x;
    public float y;

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float distanceTo(float x, float y) {
        return distance(this.x, this.y, x, y);
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }
}
