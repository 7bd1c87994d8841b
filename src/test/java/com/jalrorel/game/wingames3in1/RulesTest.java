/*
 * Checks helpers below the games directly: wrapping and formatting in TextFormat, numbered byte
 * records in RecordStore, and single-track playback in GameMode. Each test first creates the
 * AppCtrl activity. After each test the static wrapAnywhere flag is turned off again, so later
 * tests see it off.
 */
package com.jalrorel.game.wingames3in1;

import android.media.MediaPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The rules under the jobs, on the game activity created but not yet started. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
   @Before
   public void create() {
      Robolectric.buildActivity(AppCtrl.class).create();
   }

   @After
   public void reset() {
      TextFormat.wrapAnywhere = false;
   }

   @Test
   public void textWrapsAtSpacesAndLineBreaksOrBetweenAnyCharactersWithSwrap() {
      TextFormat font = TextFormat.loadFont("/font", 0, 2);
      // The limit is the width of "one two", so that pair fits on one line and "three" does not.
      // The empty line between the two line breaks is kept as an empty string, and a word wider
      // than the limit stays whole.
      int width = font.stringWidth("one two");
      assertEquals(Arrays.asList("one two", "three", "", "four"), font.wrapText("one two three\n\nfour", width));
      assertEquals(Arrays.asList("unbreakable"), font.wrapText("unbreakable", font.stringWidth("unb")));
      TextFormat.wrapAnywhere = true;
      // With wrapAnywhere the word is cut between characters into pieces no wider than "unbr", and
      // joining the pieces gives the word back.
      Vector lines = font.wrapText("unbreakable", font.stringWidth("unbr"));
      assertTrue(lines.size() > 2);
      for (Object line : lines) {
         assertTrue(font.stringWidth((String) line) <= font.stringWidth("unbr"));
      }
      assertEquals("unbreakable", String.join("", lines));
      // Each {n} takes the nth argument as text, here the number 3.
      assertEquals("Version 1.0 of 3", TextFormat.format("Version {0} of {1}", new Object[] {"1.0", 3}));
   }

   @Test
   public void recordStoresKeepNumberedRecordsInTheAppsFiles() throws IOException {
      assertFalse(RecordStore.exists("t"));
      try {
         RecordStore.openRecordStore("t", false);
         fail("an absent store opened");
      } catch (IOException expected) {
      }
      RecordStore store = RecordStore.openRecordStore("t", true);
      assertTrue(RecordStore.exists("t"));
      // addRecord copies length bytes from offset, so {1, 2} is stored, and returns ids counting
      // from 1; setRecord then replaces all of record 1.
      assertEquals(1, store.addRecord(new byte[] {9, 1, 2}, 1, 2));
      assertEquals(2, store.addRecord(new byte[] {3}, 0, 1));
      store.setRecord(1, new byte[] {4, 5}, 0, 2);
      // A second handle on the same name sees both records and the replaced bytes.
      RecordStore again = RecordStore.openRecordStore("t", false);
      assertEquals(2, again.getNumRecords());
      assertArrayEquals(new byte[] {4, 5}, again.getRecord(1));
      assertArrayEquals(new byte[] {3}, again.getRecord(2));
      RecordStore.deleteRecordStore("t");
      assertFalse(RecordStore.exists("t"));
   }

   @Test
   public void soundPlaysOneTrackAtATimeOnlyWhileOnAndStaysSilentWhenItCannot() {
      // Every source reports a 60 s duration with no preparation delay, so Robolectric players can
      // start at once.
      ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
      GameMode sound = new GameMode(new String[] {"/mainmenu", "/win", "/missing"}, 0);
      GameMode.soundOn = false;
      // With sound off nothing plays, and -1 as the current sound means no track.
      sound.play(0, -1);
      assertEquals(-1, GameMode.getCurrentSound());
      GameMode.soundOn = true;
      sound.play(0, -1);
      assertEquals(0, GameMode.getCurrentSound());
      MediaPlayer first = Host.get(GameMode.class, "player");
      sound.play(1, 1);
      assertEquals(1, GameMode.getCurrentSound());
      // Starting another track releases the previous player, which Robolectric reports as END.
      assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
      // The third name has no resource to open, so playing it leaves no current sound instead of
      // throwing.
      sound.play(2, 1);
      assertEquals(-1, GameMode.getCurrentSound());
   }
}
