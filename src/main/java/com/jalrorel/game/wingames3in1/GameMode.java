package com.jalrorel.game.wingames3in1;

import android.content.res.AssetFileDescriptor;

/**
 * The game's sound player: one track at a time, from the assets. A sound that cannot play stays
 * silent.
 */
public final class GameMode {
   /** Sound on; while off, nothing plays. */
   public static boolean soundOn;
   // The sound file formats, by the SMTYPE setting.
   private static final String[] FORMATS = {".wav", ".mid", ".mp3"};
   private static LoopingMediaPlayer player;
   private static int currentTrack = -1;
   private final String[] paths;
   private final String format;

   public GameMode(String[] paths, int type) {
      this.paths = paths;
      this.format = FORMATS[type];
   }

   /**
    * The track now playing, or -1.
    */
   public static int getCurrentSound() {
      LoopingMediaPlayer playing = player;
      return playing != null && playing.isPlaying() ? currentTrack : -1;
   }

   /**
    * Stops what was playing, then plays the track loops times; -1 loops for ever.
    */
   public final synchronized void play(int track, int loops) {
      this.stop();
      if (soundOn) {
         try {
            AssetFileDescriptor descriptor = GameMidlet.activity.getAssets().openFd(this.paths[track].substring(1) + this.format);
            try {
               player = new LoopingMediaPlayer(this, descriptor);
            } finally {
               descriptor.close();
            }

            player.loopCount = loops;
            currentTrack = track;
            player.start();
         } catch (Exception e) {
            this.stop();
         }
      }
   }

   public final synchronized void stop() {
      if (player != null) {
         player.stopped = true;
         try {
            player.stop();
         } catch (Exception e) {
         }

         player.release();
         player = null;
      }

      currentTrack = -1;
   }

   public final void release() {
      this.stop();
   }
}
