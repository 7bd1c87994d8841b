/*
 * Walks the app's menus with keys and taps: Minesweeper's in-game menu, a scrolled list on a short
 * screen, each game's statistics and help, and the system menu. Each test starts the host and
 * reaches the main menu itself. It reads menu ids and shown texts through Host and compares board
 * state read by reflection, and tearDown stops the activity after each test.
 */
package com.jalrorel.game.wingames3in1;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
   private Host host;

   @After
   public void tearDown() {
      host.stop();
   }

   private void start() {
      host = Host.start();
      host.toMainMenu();
   }

   private void gameMenuRow(int row) {
      host.key(KeyEvent.KEYCODE_MENU);
      Host.waitFor("the game menu", () -> Host.menu() == 7);
      host.row(row);
   }

   /**
    * Copies each row, so a snapshot keeps its values while the game goes on changing its own
    * arrays.
    */
   private static byte[][] board(GameScreen game) {
      byte[][] cells = Host.get(game, "cellState");
      return Arrays.stream(cells).map(byte[]::clone).toArray(byte[][]::new);
   }

   @Test
   public void theGameMenuContinuesRestartsStartsAnewTogglesSoundHelpsLeavesAndQuits() {
      start();
      host.open(0, 0);
      GameScreen game = Host.game();
      // A tap 16 pixels inside the board's corner opens cell 0, 0; the mines are copied once it is
      // open and no animation runs.
      host.tap((Integer) Host.get(game, "boardX") + 16, (Integer) Host.get(game, "boardY") + 16);
      Host.waitFor("an open cell", () -> board(game)[0][0] != 0 && !(Boolean) Host.get(game, "animating"));
      boolean[][] mines = Arrays.stream((boolean[][]) Host.get(game, "mines")).map(boolean[]::clone).toArray(boolean[][]::new);
      // Region 4 is the on-screen menu key, and the tap lands 2 pixels inside its entries 0 and 3.
      int[] regionOfMenuKey = TouchRegionHandler.hitRegions[4];
      host.tap(regionOfMenuKey[0] + 2, regionOfMenuKey[3] - 2);
      Host.waitFor("the game menu", () -> Host.menu() == 7);
      assertEquals("Minesweeper|Continue|New game|Restart|Sound on|Help|Main menu|Quit", Host.shown());
      host.row(0);
      Host.waitFor("the game", () -> TouchRegionHandler.gameState == 2);
      assertTrue(board(game)[0][0] != 0);
      gameMenuRow(2);
      Host.waitFor("the game", () -> TouchRegionHandler.gameState == 2);
      // Restart, row 2, clears all 10 by 10 cells and keeps the mines; New game, row 1, then
      // places different ones.
      assertArrayEquals(new byte[10][10], board(game));
      assertArrayEquals(mines, (boolean[][]) Host.get(game, "mines"));
      gameMenuRow(1);
      Host.waitFor("the game", () -> TouchRegionHandler.gameState == 2);
      assertFalse(Arrays.deepEquals(mines, (boolean[][]) Host.get(game, "mines")));
      gameMenuRow(3);
      assertEquals("Minesweeper|Continue|New game|Restart|Sound off|Help|Main menu|Quit", Host.shown());
      assertFalse(GameMode.soundOn);
      // The cursor stays on row 3 after the toggle, so one step down opens Help, menu 11.
      host.row(1);
      Host.waitFor("the help", () -> Host.menu() == 11);
      assertTrue(Host.shown().startsWith("Minesweeper|Open every cell"));
      host.key(KeyEvent.KEYCODE_DPAD_CENTER);
      Host.waitFor("the game", () -> TouchRegionHandler.gameState == 2);
      // Row 5 leads to the Minesweeper menu, whose row 0 returns to a game; row 6 then asks before
      // quitting.
      gameMenuRow(5);
      Host.waitFor("the Minesweeper menu", () -> Host.menu() == 4);
      host.row(0);
      Host.game();
      gameMenuRow(6);
      Host.waitFor("the quit question", () -> Host.menu() == 2);
      assertEquals("null|Quit the game?", Host.shown());
      host.key(KeyEvent.KEYCODE_DPAD_CENTER);
      Host.waitFor("the end", () -> host.controller.get().isFinishing());
   }

   @Test
   public void aRowTappedTwiceInAScrolledMenuIsTheRowPicked() {
      // At 180 pixels high the Minesweeper menu shows fewer rows than it has, so visibleRows + 2
      // downs scroll it until scrollTop is 3.
      host = Host.start(480, 180);
      host.toMainMenu();
      host.key(KeyEvent.KEYCODE_DPAD_CENTER);
      Host.waitFor("the Minesweeper menu", () -> Host.menu() == 4);
      GameCanvas canvas = Card.canvas;
      int rows = Host.get(canvas, "visibleRows");
      for (int i = 0; i < rows + 2; i++) {
         host.key(KeyEvent.KEYCODE_DPAD_DOWN);
      }
      assertEquals(3, (int) (Integer) Host.get(canvas, "scrollTop"));
      int lineHeight = GameCanvas.font.getHeight() + (Integer) Host.get(canvas, "touchOffset");
      // listTop plus one and a half line heights is the middle of the second visible line, which
      // with scrollTop 3 is row 4, the statistics row; the second tap opens menu 10.
      int recordsY = (Integer) Host.get(canvas, "listTop") + lineHeight + lineHeight / 2;
      host.tap(240, recordsY);
      host.tap(240, recordsY);
      Host.waitFor("the records", () -> Host.menu() == 10);
      assertTrue(Host.shown().startsWith("Minesweeper|Beginner: played"));
   }

   @Test
   public void eachGameShowsItsStatisticsAndHelp() {
      start();
      host.open(0, 0);
      Host.game();
      gameMenuRow(5);
      Host.waitFor("the Minesweeper menu", () -> Host.menu() == 4);
      // Each pair holds a game's statistics row and help row in that game's menu, whose id is 4
      // plus the game's index.
      int[][] rows = {{4, 6}, {1, 3}, {3, 5}};
      // Minesweeper already counts one game played, the one opened at the test's start.
      String[] statistics = {"Minesweeper|Beginner: played 1, won 0, best time 0 s|",
         "FreeCell|Games played: 0|Games won: 0", "Spider|One suit: played 0, won 0, best score 0|"};
      String[] help = {"Minesweeper|Open every", "FreeCell|Move all cards", "Spider|Build runs"};
      for (int game = 0; game < 3; game++) {
         // Minesweeper's menu is already shown; the other games are reached through the main menu
         // at grid item game and its statistics row.
         if (game > 0) {
            host.key(KeyEvent.KEYCODE_BACK);
            Host.waitFor("the main menu", () -> Host.menu() == 1);
            host.open(game, rows[game][0]);
         } else {
            host.row(rows[game][0]);
         }
         Host.waitFor("the statistics", () -> Host.menu() == 10);
         assertTrue(Host.shown(), Host.shown().startsWith(statistics[game]));
         int menu = 4 + game;
         host.key(KeyEvent.KEYCODE_DPAD_CENTER);
         Host.waitFor("the game's menu", () -> Host.menu() == menu);
         host.row(rows[game][1]);
         Host.waitFor("the help", () -> Host.menu() == 11);
         assertTrue(Host.shown(), Host.shown().startsWith(help[game]));
         host.key(KeyEvent.KEYCODE_DPAD_CENTER);
         Host.waitFor("the game's menu", () -> Host.menu() == menu);
      }
   }

   @Test
   public void theSystemMenuSetsSoundAnimationLanguageShowsAboutAndOpensMoreGames() {
      start();
      // Row 0 of the system menu toggles the sound that toMainMenu turned on; each row(1) then
      // steps down from the cursor's row, first to animation, then to About.
      host.open(3, 0);
      Host.waitFor("sound off", () -> !GameMode.soundOn);
      assertEquals("System|Sound off|Card animation on|About|Language|More games", Host.shown());
      host.row(1);
      assertEquals("System|Sound off|Card animation off|About|Language|More games", Host.shown());
      host.row(1);
      Host.waitFor("the about text", () -> Host.menu() == 9);
      assertEquals("About|Minesweeper, FreeCell and Spider.|Version 1.0", Host.shown());
      host.key(KeyEvent.KEYCODE_DPAD_CENTER);
      Host.waitFor("the system menu", () -> Host.menu() == 3);
      host.stop();
      host = Host.start();
      host.toMainMenu();
      // Host.start sets Card.animationEnabled back to true, so false here means the choice was
      // kept across starts.
      assertFalse(Card.animationEnabled);
      host.open(3, 3);
      Host.waitFor("the language menu", () -> Host.menu() == 12);
      assertEquals("Language|English|Deutsch", Host.shown());
      // Row 1 picks Deutsch and returns to the main menu with the German texts in use.
      host.row(1);
      Host.waitFor("the main menu", () -> Host.menu() == 1);
      assertEquals("Neues Spiel", GameCanvas.localize("MENU_NEW"));
      // More games finishes the activity and starts a VIEW intent, checked below.
      host.open(3, 4);
      Host.waitFor("the end", () -> host.controller.get().isFinishing());
      Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, browser.getAction());
      assertEquals("http://localhost:8080/moregames", browser.getDataString());
   }
}
