/*
 * Opens the main menu over a started board and checks its buttons. Settings starts
 * SettingsActivity and closes the menu, exit finishes the activity, and purchase records nothing
 * and leaves the board as it was. A release outside the buttons closes the menu.
 */
package com.obnevo.qgame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import app.scene.Scene;

import org.junit.Test;

public class MenuTest extends GameTestBase {

    private MainMenuScene openMenu() {
        startBoard();
        tap(Game.mainScreen.menuButton);
        return Game.mainScreen.menuScene;
    }

    @Test
    public void settingsClosesTheMenuAndOpensSettings() {
        MainMenuScene menu = openMenu();

        tap(menu.settingsButton);

        assertNull(menu.h());
        assertTrue(Game.settingsOpened);
        assertEquals(SettingsActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exitFinishesTheGame() {
        MainMenuScene menu = openMenu();

        tap(menu.exitButton);

        assertTrue(game.isFinishing());
    }

    @Test
    public void purchaseStaysUnpaidAndChangesNothing() {
        MainMenuScene menu = openMenu();
        Scene level = Game.mainScreen.gameScene.currentLevel;
        assertSame(menu, menu.purchaseButton.h());
        // From top to bottom the buttons run purchase, settings, exit.
        assertTrue(menu.purchaseButton.posY < menu.settingsButton.posY);
        assertTrue(menu.settingsButton.posY < menu.exitButton.posY);

        tap(menu.purchaseButton);
        // A second passes before billingManager, the current level and last_qgame are checked as
        // unchanged.
        idle(1000);

        assertTrue(Game.billingManager.purchasedSkus.isEmpty());
        assertSame(level, Game.mainScreen.gameScene.currentLevel);
        assertEquals(0, game.getPreferences(0).getInt("last_qgame", 0));
        assertFalse(game.isFinishing());
    }

    @Test
    public void aReleaseOutsideTheButtonsClosesTheMenu() {
        MainMenuScene menu = openMenu();

        // This is near the bottom right corner of the 800 x 480 screen, away from the menu
        // buttons.
        tap(700, 460);

        assertNull(menu.h());
        assertFalse(game.isFinishing());
    }
}
