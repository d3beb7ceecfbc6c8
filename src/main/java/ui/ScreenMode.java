package ui;

public enum ScreenMode {
    /** The board pans and zooms. */
    Default,
    /** The board is fitted to the screen and stays there. */
    FixedScreen
}
