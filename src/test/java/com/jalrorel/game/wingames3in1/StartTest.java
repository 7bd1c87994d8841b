/*
 * Follows the first start through logo, language choice, sound question and main menu. At each
 * step it checks the text that Host.shown gives: the title first, then the entries, joined by |.
 */
package com.jalrorel.game.wingames3in1;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
   private Host host;

   @After
   public void tearDown() {
      host.stop();
   }

   @Test
   public void firstStartShowsLogoSplashLanguageSoundQuestionAndMainMenu() {
      host = Host.start();
      Host.waitFor("the logo", () -> TouchRegionHandler.gameState == 1 && GameCanvas.splashImage != null);
      Host.waitFor("the language menu", () -> Host.menu() == 12);
      assertEquals("Language|English|Deutsch", Host.shown());
      // Center takes the highlighted first entry, English, and at the sound question yes, so sound
      // ends up on.
      host.key(android.view.KeyEvent.KEYCODE_DPAD_CENTER);
      Host.waitFor("the sound question", () -> Host.menu() == 0);
      assertEquals("Sound|Turn the sound on?", Host.shown());
      host.key(android.view.KeyEvent.KEYCODE_DPAD_CENTER);
      Host.waitFor("the main menu", () -> Host.menu() == 1);
      assertEquals("Minesweeper|Minesweeper|FreeCell|Spider|System", Host.shown());
      assertTrue(GameMode.soundOn);
   }
}
