/*
 * Drives FreeCell through the app's own keys and taps under Robolectric. Each test either deals a
 * new game, or writes a prepared position in the game's save format into its store and continues
 * it. It then presses keys, waits for every card to rest, and reads the board back by reflection.
 * The saved helper builds those positions from card ids, column lists and counts it derives. Every
 * test sets host, which tearDown needs to stop the activity and its game thread.
 */
package com.jalrorel.game.wingames3in1;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FreeCellTest {
   /**
    * Marks an empty cell in the cells argument of saved; written as a byte it is that cell's whole
    * entry, without the three bytes an occupied cell gets.
    */
   private static final int EMPTY = -1;
   private Host host;
   private FreeCellGame game;

   /**
    * Runs after each test and waits for the game thread to end, so the next test's start finds
    * none running.
    */
   @After
   public void tearDown() {
      host.stop();
   }

   /**
    * Ids run 13 to a suit, so ranks are 0 to 12 and suits 0 to 3: card(3, 12) is 51 and card(1, 0)
    * is 13.
    */
   private static int card(int suit, int rank) {
      return suit * 13 + rank;
   }

   /** A game in FreeCellGame's save format: cells 0-3 free, 4-7 foundations, then 8 columns. */
   private static byte[] saved(int[] cells, int[][] columns, int collectRank) throws IOException {
      int freeCells = 0;
      int emptyColumns = 0;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.write(new byte[] {0, 0, 0, 0, -1, 0, 0, 0, 0, 0});
      for (int i = 0; i < 4; i++) {
         // Only cells 0 to 3 are counted, since 4 to 7 are foundations, so a card there never
         // lowers the count.
         freeCells += cells[i] == EMPTY ? 1 : 0;
      }
      for (int[] column : columns) {
         emptyColumns += column.length == 0 ? 1 : 0;
      }
      // Worked numbers: in the won-game test four cells and four columns are empty, giving 5 * 4 =
      // 20 and 5 * 5 = 25; in the run test none are, giving 0 and 1.
      out.writeInt((freeCells + 1) * emptyColumns);
      out.writeInt((freeCells + 1) * (emptyColumns + 1));
      out.writeInt(collectRank);
      out.writeBoolean(false);
      // All eight entries are written in order, free cells first; every id fits a byte, as the
      // largest is 51.
      for (int cell : cells) {
         out.writeByte(cell);
         if (cell != EMPTY) {
            out.write(new byte[] {1, 0, 0});
         }
      }
      out.write(new byte[] {1, 1, 1, 1, 1, 1, 1, 1});
      for (int[] column : columns) {
         out.writeByte(column.length);
         for (int id : column) {
            // The column's length byte comes first, so an empty column is a lone 0, and each card
            // is its id followed by three bytes.
            out.write(new byte[] {(byte) id, 1, 0, 0});
         }
      }
      return bytes.toByteArray();
   }

   /**
    * The record and the saved flag must be in place before the FreeCell menu opens, so that its
    * row 0 is Continue, which open(1, 0) then picks.
    */
   private void resume(byte[] record) {
      host = Host.start();
      host.toMainMenu();
      Host.saveGame(FreeCellGame.saveName, "freeCellSaved", record);
      host.open(1, 0);
      game = (FreeCellGame) Host.game();
      Host.cardsRest();
   }

   /**
    * Same path without a saved game, so row 0 of the FreeCell menu starts a deal and settings[11]
    * becomes 1.
    */
   private void newDeal() {
      host = Host.start();
      host.toMainMenu();
      host.open(1, 0);
      game = (FreeCellGame) Host.game();
      Host.cardsRest();
   }

   /**
    * Reads the private stacks array afresh on each call, so a test sees the columns as they are
    * after its last keys.
    */
   private Vector column(int index) {
      return ((Vector[]) Host.get(game, "stacks"))[index];
   }

   /** Every column's and cell's card ids. */
   private String layout() {
      // Line i holds column i's ids, then free-cell entry i, which for 4 to 7 is a foundation; two
      // layouts are equal only if every card is where it was.
      StringBuilder text = new StringBuilder();
      for (int i = 0; i < 8; i++) {
         for (Object card : column(i)) {
            text.append(((Card) card).id).append(' ');
         }
         Card cell = ((Card[]) Host.get(game, "freeCells"))[i];
         text.append("| ").append(cell == null ? "-" : cell.id).append('\n');
      }
      return text.toString();
   }

   /**
    * Each key is held until the game reads it; cardsRest then waits out moves that start after
    * others end, before the caller asserts.
    */
   private void keys(int... keyCodes) {
      for (int keyCode : keyCodes) {
         host.key(keyCode);
      }
      Host.cardsRest();
   }

   @Test
   public void aNewDealIsSavedOnLeavingAndContinueResumesIt() {
      newDeal();
      String deal = layout();
      // Splitting on digit runs gives one piece more than there are ids, because a leading empty
      // piece is kept and each line ends in text, so 52 means every card is placed.
      assertEquals(52, deal.split("\\d+").length - 1);
      host.key(KeyEvent.KEYCODE_MENU);
      Host.waitFor("the game menu", () -> Host.menu() == 7);
      // Row 5 of the game menu leaves to FreeCell's own menu, id 5, which now offers Continue;
      // after row 0 the layout must match the deal exactly.
      host.row(5);
      Host.waitFor("the FreeCell menu", () -> Host.menu() == 5);
      assertTrue(Host.shown().startsWith("FreeCell|Continue|"));
      host.row(0);
      game = (FreeCellGame) Host.game();
      Host.cardsRest();
      assertEquals(deal, layout());
   }

   @Test
   public void aNewGameFromTheGameMenuCountsOnceAndARestartCountsToo() {
      newDeal();
      assertEquals(1, GameCanvas.settings[11]);
      // Rows 1 and 2 of the game menu each add one to settings[11]: 2 after the first pass, 3
      // after the second.
      for (int row = 1; row <= 2; row++) {
         host.key(KeyEvent.KEYCODE_MENU);
         Host.waitFor("the game menu", () -> Host.menu() == 7);
         host.row(row);
         Host.game();
         Host.cardsRest();
         assertEquals(1 + row, GameCanvas.settings[11]);
      }
   }

   @Test
   public void kingsMovedToEmptyColumnsAndACellFreeTheQueensAndTheGameIsWon() throws IOException {
      int[][] columns = {
         {card(0, 11), card(2, 12)}, {card(2, 11), card(0, 12)}, {card(1, 11), card(3, 12)}, {card(3, 11), card(1, 12)},
         {}, {}, {}, {}};
      // The four free cells and the last four columns are empty, the foundations hold rank 10 of
      // each suit, and 11 is passed as the collect rank.
      resume(saved(new int[] {EMPTY, EMPTY, EMPTY, EMPTY, card(0, 10), card(1, 10), card(2, 10), card(3, 10)}, columns, 11));
      // 5 takes from the cursor's place and 5 again drops after moving right; column 0 ends empty,
      // with its rank 11 card on foundation 4 without another key.
      keys(KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_5);
      assertEquals(0, column(0).size());
      assertEquals(card(0, 11), ((Card[]) Host.get(game, "freeCells"))[4].id);
      keys(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_5);
      assertEquals(card(3, 11), ((Card[]) Host.get(game, "freeCells"))[7].id);
      // After UP the drop lands in free cell 0, as the check on card(3, 12) shows.
      keys(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_5,
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_5);
      assertEquals(card(3, 12), ((Card[]) Host.get(game, "freeCells"))[0].id);
      keys(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_DPAD_RIGHT,
            KeyEvent.KEYCODE_5);
      // After the last drop the win dialog, menu 8, opens with no further key, and settings[12]
      // becomes 1.
      Host.waitFor("the win dialog", () -> Host.menu() == 8);
      assertEquals("null|You won!", Host.shown());
      assertEquals(1, GameCanvas.settings[12]);
   }

   @Test
   public void aRunMovesOnlyAsFarAsTheFreeCellsAllow() throws IOException {
      int[][] columns = {
         {card(3, 9), card(0, 5), card(2, 4)}, {card(2, 6)}, {card(3, 10)}, {card(3, 11)},
         {card(3, 12)}, {card(2, 10)}, {card(2, 11)}, {card(2, 12)}};
      // Cells 0 to 3 are full and no column is empty, so saved writes 0 and 1 from the counts.
      resume(saved(new int[] {card(1, 1), card(1, 2), card(1, 3), card(0, 9), EMPTY, EMPTY, EMPTY, EMPTY}, columns, 0));
      keys(KeyEvent.KEYCODE_5);
      // With no free place, selecting column 0 marks the top card of column 1 compact, and the
      // drop leaves column 1 at one card.
      assertTrue("no room for a run of two", ((Card) column(1).lastElement()).compact);
      keys(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_5);
      assertEquals(1, column(1).size());
      // These keys move card(0, 9) from free cell 3 onto column 2, freeing one cell; the same
      // two-card move then succeeds, leaving three cards in column 1 and one in column 0.
      keys(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT,
            KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_5);
      assertEquals(card(0, 9), ((Card) column(2).lastElement()).id);
      keys(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_DPAD_RIGHT,
            KeyEvent.KEYCODE_5);
      assertEquals(3, column(1).size());
      assertEquals(1, column(0).size());
   }

   @Test
   public void aFreeCellCardTakenDownToTheColumnsSelectsNoColumnCardsAndDropsThere() throws IOException {
      int[][] columns = {
         {card(1, 9), card(3, 8), card(2, 4)}, {card(0, 12)}, {card(1, 12)}, {card(2, 12)},
         {card(3, 12)}, {card(0, 11)}, {card(1, 11)}, {card(2, 11)}};
      resume(saved(new int[] {card(0, 3), EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY}, columns, 0));
      // Taking free cell 0 down to the columns and pressing 7 must leave every column 0 card
      // unselected, so the next 5 drops only the cell card there.
      keys(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_7);
      for (Object card : column(0)) {
         assertFalse(((Card) card).selected);
      }
      keys(KeyEvent.KEYCODE_5);
      assertEquals(4, column(0).size());
      assertEquals(card(0, 3), ((Card) column(0).lastElement()).id);
   }

   @Test
   public void aTapOnAnEmptyColumnTakesOnlyARunThatTheFreeCellsAllow() throws IOException {
      int[][] columns = {
         {card(3, 9), card(0, 5), card(2, 4)}, {}, {card(3, 10)}, {card(3, 11)},
         {card(3, 12)}, {card(2, 10)}, {card(2, 11)}, {card(2, 12)}};
      resume(saved(new int[] {card(1, 1), card(1, 2), card(1, 3), card(0, 9), EMPTY, EMPTY, EMPTY, EMPTY}, columns, 0));
      // touchMode is set off before the taps; x is 17 pixels into the second column and y is 25
      // below the column tops, a point on the empty column 1.
      Host.set(Card.canvas, "touchMode", false);
      int x = (Integer) Host.get(game, "originX") + (Integer) Host.get(game, "columnWidth") + 17;
      int y = (Integer) Host.get(game, "columnTop") + 25;
      // 5 selects column 0's two cards; with no free cell and the target as the only empty column,
      // the two taps leave column 1 empty.
      keys(KeyEvent.KEYCODE_5);
      host.tap(x, y);
      host.tap(x, y);
      Host.cardsRest();
      assertEquals("a run of two, one free place", 0, column(1).size());
      // After 7 the same two taps move only card(2, 4), so column 0 keeps two cards.
      keys(KeyEvent.KEYCODE_7);
      host.tap(x, y);
      host.tap(x, y);
      Host.cardsRest();
      assertEquals(card(2, 4), ((Card) column(1).lastElement()).id);
      assertEquals(2, column(0).size());
   }
}
