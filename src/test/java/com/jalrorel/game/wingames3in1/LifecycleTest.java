/*
 * Checks how the app survives leaving and pausing. One test quits through the main menu's question
 * and starts again as a new process, finding the language, the games-played count and FreeCell's
 * saved game kept. The other pauses and resumes the activity during Minesweeper and expects the
 * same game screen with the same mines.
 */
package com.jalrorel.game.wingames3in1;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
   private Host host;

   @After
   public void tearDown() {
      host.stop();
   }

   @Test
   public void quittingAfterItsQuestionEndsTheAppAndTheNextStartKeepsSettingsStatisticsAndGames() {
      host = Host.start();
      host.toMainMenu();
      host.open(1, 0);
      Host.game();
      Host.cardsRest();
      host.key(KeyEvent.KEYCODE_MENU);
      Host.waitFor("the game menu", () -> Host.menu() == 7);
      host.row(5);
      Host.waitFor("the FreeCell menu", () -> Host.menu() == 5);
      host.key(KeyEvent.KEYCODE_BACK);
      Host.waitFor("the main menu", () -> Host.menu() == 1);
      host.key(KeyEvent.KEYCODE_BACK);
      Host.waitFor("the quit question", () -> Host.menu() == 2);
      assertEquals("null|Quit the game?", Host.shown());
      host.key(KeyEvent.KEYCODE_DPAD_CENTER);
      // The quit confirmation finishes the activity; stop then destroys it and waits for the game
      // thread.
      Host.waitFor("the end", () -> host.controller.get().isFinishing());
      host.stop();
      host = Host.start();
      Host.waitFor("the first question", () -> Host.menu() == 0 || Host.menu() == 12);
      // With a language already chosen, the first question is the sound one, menu 0, rather than
      // the language menu 12.
      assertEquals("the language is kept", 0, Host.menu());
      host.toMainMenu();
      assertEquals(1, GameCanvas.settings[11]);
      host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
      host.key(KeyEvent.KEYCODE_DPAD_CENTER);
      Host.waitFor("the FreeCell menu", () -> Host.menu() == 5);
      assertTrue(Host.shown().startsWith("FreeCell|Continue|"));
   }

   @Test
   public void pauseStopsTheGameAndItsSoundAndResumeGoesOnWhereItWas() {
      // Every media source reports a length of 60000 ms, so the music can start under Robolectric
      // and getCurrentSound reaches 8.
      ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
      host = Host.start();
      host.toMainMenu();
      host.open(0, 0);
      GameScreen game = Host.game();
      Host.waitFor("the music", () -> GameMode.getCurrentSound() == 8);
      String mines = java.util.Arrays.deepToString((boolean[][]) Host.get(game, "mines"));
      host.controller.pause();
      // Pausing alone sets gameState and the current sound to -1; resuming shows the game menu,
      // whose row 0 continues the very same screen object.
      assertEquals(-1, TouchRegionHandler.gameState);
      assertEquals(-1, GameMode.getCurrentSound());
      host.controller.resume();
      Host.waitFor("the game menu", () -> Host.menu() == 7);
      host.row(0);
      Host.waitFor("the game", () -> TouchRegionHandler.gameState == 2);
      assertTrue(Host.game() == game);
      assertEquals(mines, java.util.Arrays.deepToString((boolean[][]) Host.get(game, "mines")));
   }
}
