/*
 * Plays Spider through Host by keys and menus, then checks the columns, counters and settings the
 * game keeps. Two tests start from the menu. The others write a fixed one-suit position with saved
 * and store it under SpiderGame.saveName before the game opens, so play resumes at a known table.
 * dealt is called whenever a game appears or deals, so cards have stopped moving before column or
 * table reads the live Vectors of Card objects.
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
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SpiderTest {
   private Host host;
   private SpiderGame game;

   @After
   public void tearDown() {
      host.stop();
   }

   /**
    * A one-suit game in SpiderGame's save format; card ids are ranks (0 ace to 12 king) plus
    * 13 for each other set, and a negative id is a face-down card.
    */
   private static byte[] saved(int score, int rowsDealt, int[] completed, int[][] columns) throws IOException {
      // Fields come in the order the game reads them: an int 1, the score, an int 0, rows dealt,
      // the count of completed sets and five fixed bytes. Next come eight completed-set bytes
      // padded with -1, sixty bytes counting up from 40, and then, for each column, a length byte
      // and four bytes per card: id, 1 if face up, and two zeros.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(1);
      out.writeInt(score);
      out.writeInt(0);
      out.writeInt(rowsDealt);
      out.writeInt(completed.length);
      out.write(new byte[] {0, -1, 2, 0, 0});
      for (int i = 0; i < 8; i++) {
         out.writeByte(i < completed.length ? completed[i] : -1);
      }
      for (int i = 0; i < 60; i++) {
         out.writeByte(40 + i);
      }
      for (int[] column : columns) {
         out.writeByte(column.length);
         for (int id : column) {
            // Math.abs drops only the sign, and -0 equals 0, so an ace of the first set is always
            // written face up.
            out.write(new byte[] {(byte) Math.abs(id), (byte) (id < 0 ? 0 : 1), 0, 0});
         }
      }
      return bytes.toByteArray();
   }

   private void resume(byte[] record) {
      host = Host.start();
      host.toMainMenu();
      // Stored before the game opens, so Spider menu row 0 resumes this position.
      Host.saveGame(SpiderGame.saveName, "spiderSaved", record);
      host.open(2, 0);
      dealt();
   }

   /** Waits for the game and for its dealing to end. */
   private void dealt() {
      game = (SpiderGame) Host.game();
      // State 2 is awaited as the end of the deal, then cardsRest waits for moving cards.
      Host.waitFor("the deal", () -> (Byte) Host.get(game, "state") == 2);
      Host.cardsRest();
   }

   private Vector column(int index) {
      return ((Vector[]) Host.get(game, "columns"))[index];
   }

   private String table() {
      StringBuilder text = new StringBuilder();
      for (int i = 0; i < 10; i++) {
         for (Object card : column(i)) {
            // Each card is written as its id, then "+ " if face up or "- " if face down, one line
            // per column.
            text.append(((Card) card).id).append(((Card) card).visible ? "+ " : "- ");
         }
         text.append('\n');
      }
      return text.toString();
   }

   private void newGameOf(int suits) {
      // A new deal holds 54 cards in ten columns, each column ending face up, with as many card
      // variants as suits chosen.
      int cards = 0;
      Set<Integer> variants = new HashSet<>();
      for (int i = 0; i < 10; i++) {
         for (Object card : column(i)) {
            variants.add(((Card) card).variant);
            cards++;
         }
         assertTrue(((Card) column(i).lastElement()).visible);
      }
      assertEquals(54, cards);
      assertEquals(suits, variants.size());
   }

   @Test
   public void eachSuitCountDealsAndContinueResumesTheGameLeft() {
      host = Host.start();
      host.toMainMenu();
      int row = 0;
      for (int suits : new int[] {1, 2, 4}) {
         host.open(2, row++);
         dealt();
         newGameOf(suits);
         // Each game is left through the game menu's row 5 and then back to the main menu.
         host.key(KeyEvent.KEYCODE_MENU);
         Host.waitFor("the game menu", () -> Host.menu() == 7);
         host.row(5);
         Host.waitFor("the Spider menu", () -> Host.menu() == 6);
         host.key(KeyEvent.KEYCODE_BACK);
         Host.waitFor("the main menu", () -> Host.menu() == 1);
         // row steps 0, 1, then 2 after this extra step, then 3, so the loop opens rows 0, 2 and 3
         // for 1, 2 and 4 suits.
         row += row == 1 ? 1 : 0;
      }
      // Row 0 now brings back the four-suit game left last, not a new one-suit deal.
      host.open(2, 0);
      dealt();
      newGameOf(4);
      String table = table();
      // The pound key deals one more row: rowsDealt then reads 2 and the table grows from 54 to 64
      // cards.
      host.key(KeyEvent.KEYCODE_POUND);
      dealt();
      assertEquals(2, (int) (Integer) Host.get(game, "rowsDealt"));
      // Splitting on every + or - marker gives one piece more than there are cards, hence the
      // minus one.
      assertEquals(64, table().split("[+-]").length - 1);
      // The old first column must still start the new one, so the deal only adds cards on top.
      assertTrue(table().startsWith(table.substring(0, table.indexOf('\n'))));
   }

   @Test
   public void aRunMovedOntoItsKingsCompletesTheLastSetAndWins() throws IOException {
      int[][] columns = new int[10][];
      // Column 0 runs from the king down to the 3 of the first set, and column 1 holds a face-down
      // 14 under its 2 and ace. The seven completed kings, 25 to 103, are 12 plus 13 times 1 to 7,
      // so this run makes the eighth set.
      columns[0] = new int[] {12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2};
      columns[1] = new int[] {-14, 1, 0};
      for (int i = 2; i < 10; i++) {
         columns[i] = new int[] {13 + i};
      }
      resume(saved(400, 6, new int[] {25, 38, 51, 64, 77, 90, 103}, columns));
      // Right then 5 picks up the 2 and ace from column 1, which marks the 2 compact; left then 5
      // drops them onto the 3, completing king to ace.
      host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
      host.key(KeyEvent.KEYCODE_5);
      assertTrue(((Card) column(1).elementAt(1)).compact);
      host.key(KeyEvent.KEYCODE_DPAD_LEFT);
      host.key(KeyEvent.KEYCODE_5);
      Host.waitFor("the win dialog", () -> Host.menu() == 8);
      // One move: the finished set empties column 0 and turns column 1's hidden card face up.
      // settings[16] becomes 1 and settings[19] holds 499, from a saved score of 400.
      assertEquals(1, (int) (Integer) Host.get(game, "moves"));
      assertTrue(((Card) column(1).lastElement()).visible);
      assertEquals(0, column(0).size());
      assertEquals(1, GameCanvas.settings[16]);
      assertEquals(499, GameCanvas.settings[19]);
   }

   @Test
   public void dealingIsRefusedWithABlinkWhileAColumnIsEmpty() throws IOException {
      int[][] columns = new int[10][];
      for (int i = 0; i < 9; i++) {
         columns[i] = new int[] {i};
      }
      columns[9] = new int[0];
      // Nine columns hold one card each and column 9 holds none, with five rows dealt.
      resume(saved(500, 5, new int[0], columns));
      host.key(KeyEvent.KEYCODE_POUND);
      // The deal is refused by blinking the empty column 9; 600 ms later rowsDealt is still 5 and
      // no column has grown.
      assertEquals(9, (int) (Integer) Host.get(game, "blinkColumn"));
      assertTrue((Integer) Host.get(game, "blinkCount") > 0);
      Host.pause(600);
      assertEquals(5, (int) (Integer) Host.get(game, "rowsDealt"));
      assertFalse(column(0).size() > 1);
   }

   @Test
   public void aRunPickedUpWhenTheGameIsLeftMovesAloneAfterContinue() throws IOException {
      int[][] columns = new int[10][];
      // Column 0 has a face-down 20 under a run of 5 and 4, and column 1 has a 19, one rank above
      // the run's top card. The other columns hold single cards that do not fit.
      columns[0] = new int[] {-20, 5, 4};
      columns[1] = new int[] {19};
      for (int i = 2; i < 10; i++) {
         columns[i] = new int[] {26 + i};
      }
      resume(saved(500, 6, new int[0], columns));
      // 5 picks up the run at the cursor in column 0. The game is then left through the menu while
      // the run is held, and row 0 of the Spider menu continues it.
      host.key(KeyEvent.KEYCODE_5);
      host.key(KeyEvent.KEYCODE_MENU);
      Host.waitFor("the game menu", () -> Host.menu() == 7);
      host.row(5);
      Host.waitFor("the Spider menu", () -> Host.menu() == 6);
      host.row(0);
      dealt();
      // Right and 5 drop the held run on column 1: only its two cards move, so column 0 keeps just
      // the face-down card and column 1 reaches three cards.
      host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
      host.key(KeyEvent.KEYCODE_5);
      Host.cardsRest();
      assertEquals(1, column(0).size());
      assertEquals(3, column(1).size());
   }
}
