/*
 * Drives Minesweeper through Host as a player would, by taps on cells and on the toolbar and by
 * keys, then reads the game's private fields to check cell states, game state and stored settings.
 * Most tests open a level from the main menu and replace the random mines with the fixed layout
 * from layMines, so every outcome is known ahead. Cell taps and most key presses are followed by
 * settle, so reveals and animations have finished before anything is read. The Lucky test builds
 * its screen directly and only checks that dealing mines ends.
 */
package com.jalrorel.game.wingames3in1;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MinesweeperTest {
   private Host host;
   private MinesweeperScreen game;

   @After
   public void tearDown() {
      // Each test assigns host before anything else, so teardown stops the Host that test started.
      host.stop();
   }

   private void startLevel(int level) {
      host = Host.start();
      host.toMainMenu();
      // Opens entry 0 of the main menu at the given level row; level 0 gives the 10 by 10 board
      // the tests index, and level 2 a board wider than the screen.
      host.open(0, level);
      game = (MinesweeperScreen) Host.game();
   }

   /** Mines in rows 8 and 9 from column 4 but for the corner (9,9) they enclose, and at (0,9). */
   private void layMines() {
      // Host.get returns the game's own array, so filling it changes the live board. The layout
      // has 12 mines: six in row 8, five in row 9 and one at (0,9). That leaves (9,9) walled in by
      // (8,8), (8,9) and (9,8).
      boolean[][] mines = Host.get(game, "mines");
      for (boolean[] row : mines) {
         Arrays.fill(row, false);
      }
      for (int col = 4; col < 10; col++) {
         mines[8][col] = true;
         mines[9][col] = true;
      }
      mines[9][9] = false;
      mines[0][9] = true;
   }

   private void settle() {
      // Polls until pendingAction holds 999999, revealQueue is empty and animating is false, so a
      // flood fill has fully opened before the next assertion.
      Host.waitFor("the board to settle", () -> TouchRegionHandler.pendingAction == 999999
            && ((Vector) Host.get(game, "revealQueue")).isEmpty() && !(Boolean) Host.get(game, "animating"));
   }

   private void tapCell(int row, int col) {
      // Cells are 32 pixels square and the tap lands on a cell's centre. For example, row 0,
      // column 9 is tapped at boardX + 304, boardY + 16.
      host.tap((Integer) Host.get(game, "boardX") + col * 32 + 16, (Integer) Host.get(game, "boardY") + row * 32 + 16);
      settle();
   }

   /** 1 opens, 2 marks a question, 3 flags. */
   private void tapTool(int tool) {
      // The toolbar is 160 pixels wide, centred, with tools 64 pixels apart and 32 pixels above
      // the board, so tool 3 is tapped at (screenWidth - 160) / 2 + 144.
      host.tap((TouchRegionHandler.screenWidth - 160) / 2 + (tool - 1) * 64 + 16, (Integer) Host.get(game, "boardY") - 32);
   }

   private byte state(int row, int col) {
      // The values the tests rely on are 0 unmarked and closed, 1 opened, 2 question mark, 3 flag
      // and 5 a mine shown after a loss.
      return ((byte[][]) Host.get(game, "cellState"))[row][col];
   }

   @Test
   public void beginnerMarksOpensFloodsAndWinsWithItsTime() {
      startLevel(0);
      layMines();
      // The star key cycles the cursor cell, which starts at (0,0), through flag 3, question mark
      // 2 and back to 0.
      for (int mark : new int[] {3, 2, 0}) {
         host.key(KeyEvent.KEYCODE_STAR);
         settle();
         assertEquals(mark, state(0, 0));
      }
      tapTool(3);
      tapCell(0, 9);
      assertEquals(3, state(0, 9));
      tapTool(1);
      // Opening the enclosed cell first shows its number, state 1, without starting a flood.
      tapCell(9, 9);
      assertEquals(1, state(9, 9));
      // Lets more than a second of play pass, so the value in settings[8] after the win is at
      // least 1.
      Host.pause(1200);
      // The flood from (0,0) opens every safe cell; (7,9) touches (8,8) and (8,9), so it is opened
      // as a border cell. Only mines stay closed, which wins.
      tapCell(0, 0);
      assertEquals(1, state(7, 9));
      Host.waitFor("the win dialog", () -> Host.menu() == 8);
      assertEquals("null|You won!", Host.shown());
      assertEquals(1, GameCanvas.settings[5]);
      assertTrue(GameCanvas.settings[8] >= 1);
   }

   @Test
   public void aMineEndsTheGameAndShowsEveryMine() {
      startLevel(0);
      layMines();
      tapCell(8, 4);
      // Stepping on (8,4) sets gameState to 1 and marks every mine cell, and no other cell, with
      // 5.
      assertEquals(1, (byte) (Byte) Host.get(game, "gameState"));
      boolean[][] mines = Host.get(game, "mines");
      for (int row = 0; row < 10; row++) {
         for (int col = 0; col < 10; col++) {
            assertEquals(mines[row][col], state(row, col) == 5);
         }
      }
      // After the loss a tap no longer opens cells.
      tapCell(0, 0);
      assertEquals(0, state(0, 0));
   }

   @Test
   public void toolMarksOnMinesCountAsKeyMarks() {
      startLevel(0);
      layMines();
      tapTool(3);
      tapCell(0, 9);
      // A second flag-tool tap on the same cell clears the flag back to 0.
      tapCell(0, 9);
      assertEquals(0, state(0, 9));
      tapTool(1);
      tapCell(0, 0);
      // (9,9) is still closed, so 400 ms after the flood the handler's gameState must still read
      // 2.
      Host.pause(400);
      assertEquals("the enclosed cell is still closed", 2, TouchRegionHandler.gameState);
      tapTool(2);
      // A question mark on the mine at (8,4), with (0,9) left unflagged, does not stop the win
      // once (9,9) is opened.
      tapCell(8, 4);
      assertEquals(2, state(8, 4));
      tapTool(1);
      tapCell(9, 9);
      Host.waitFor("the win dialog", () -> Host.menu() == 8);
   }

   @Test
   public void aTappedCellInTheBottomRowKeepsTheCursorKeysOnTheBoard() {
      startLevel(0);
      layMines();
      tapTool(2);
      tapCell(9, 0);
      // Down from (9,0) must leave the cursor on the bottom row, so the star then cycles (9,0)
      // from question mark 2 on to 0.
      host.key(KeyEvent.KEYCODE_DPAD_DOWN);
      host.key(KeyEvent.KEYCODE_STAR);
      settle();
      assertEquals(0, state(9, 0));
   }

   @Test
   public void aBoardWiderThanTheScreenScrollsByTouchAndKeys() {
      startLevel(2);
      // A point eight pixels past the board's right edge; tapping it scrolls the view one column,
      // and DPAD_LEFT scrolls it back.
      int right = (Integer) Host.get(game, "boardX") + (Integer) Host.get(game, "boardWidth") + 8;
      host.tap(right, (Integer) Host.get(game, "boardY") + 40);
      assertEquals(1, (int) (Integer) Host.get(game, "viewCol"));
      host.key(KeyEvent.KEYCODE_DPAD_LEFT);
      assertEquals(0, (int) (Integer) Host.get(game, "viewCol"));
   }

   @Test
   public void theLuckyLevelNeverAsksForMoreMinesThanCells() throws Exception {
      host = Host.start();
      host.toMainMenu();
      game = new MinesweeperScreen(Card.canvas, "Lucky");
      game.startLevel(0);
      // Difficulty 3 on a 9 by 9 board; each per-cell array is replaced with one of that size so
      // resetLevel works on 81 cells.
      Host.set(game, "difficulty", 3);
      Host.set(game, "rows", 9);
      Host.set(game, "cols", 9);
      Host.set(game, "mines", new boolean[9][9]);
      Host.set(game, "cellState", new byte[9][9]);
      Host.set(game, "cellAge", new byte[9][9]);
      Host.set(game, "neighbours", new byte[9][9]);
      // Dealing runs on its own thread, so a placement loop that never ends fails the test after
      // 10 s instead of hanging the run.
      Thread deals = new Thread(() -> {
         for (int i = 0; i < 50; i++) {
            game.resetLevel(0);
         }
      });
      deals.start();
      deals.join(10000);
      assertFalse("placing the mines hangs", deals.isAlive());
   }
}
