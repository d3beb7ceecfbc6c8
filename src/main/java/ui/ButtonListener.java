package ui;

import com.obnevo.qgame.Button;

public interface ButtonListener {
    /** sender is null when the click does not come from a button. */
    void onClick(int id, Button sender);
}
