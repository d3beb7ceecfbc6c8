package ui;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * A rectangle in the screen tree with a position, a size, an offset and a visibility. Touches are
 * offered to its BaseScreen children, last added first.
 */
public class BaseScreen extends com.angle.c_2 {
    public float posX;
    public float posY;
    public float width;
    public float height;
    public float offsetX;
    public float offsetY;
    public boolean destroyed;
    private boolean visible = true;

    public void setPosition(float x, float y) {
        posX = x;
        posY = y;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public boolean contains(float x, float y) {
        return x >= posX && x <= posX + getWidth() && y >= posY && y <= posY + getHeight();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setOffset(float x, float y) {
        offsetX = x;
        offsetY = y;
    }

    /** True when a child takes the event. */
    public boolean onTouch(MotionEvent event) {
        for (int i = c.length - 1; i >= 0; i--)
            if (c[i] instanceof BaseScreen && ((BaseScreen) c[i]).onTouch(event))
                return true;
        return false;
    }

    public boolean onKey(KeyEvent event) {
        return false;
    }
}
