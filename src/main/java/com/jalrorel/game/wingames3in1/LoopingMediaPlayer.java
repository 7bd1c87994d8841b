/*
 * MediaPlayer that plays one asset section and replays it: the constructor sets the data source
 * and prepares synchronously, completion seeks back to the start while plays remain, and each
 * finished seek starts playback again. Setting stopped ends the chain at the next completion or
 * seek.
 */
package com.jalrorel.game.wingames3in1;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

final class LoopingMediaPlayer extends MediaPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {
   // Remaining plays; -1 loops forever.
   public int loopCount = 1;
   public boolean prepared = false;
   public boolean stopped = false;

   public LoopingMediaPlayer(GameMode mode, AssetFileDescriptor descriptor) throws IOException {
      this.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
      this.setOnSeekCompleteListener(this);
      this.setOnCompletionListener(this);
      this.setOnPreparedListener(this);
      this.prepare();
   }

   @Override
   public final void onCompletion(MediaPlayer player) {
      // Example: loopCount 3 gives three plays in all; 1 or 0 ends after the current play.
      if ((this.loopCount > 1 || this.loopCount == -1) && !this.stopped) {
         if (this.loopCount > 1) {
            --this.loopCount;
         }

         player.seekTo(0);
      }

   }

   @Override
   public final void onPrepared(MediaPlayer player) {
      this.prepared = true;
   }

   @Override
   public final void onSeekComplete(MediaPlayer player) {
      if (!this.stopped) {
         try {
            // Waits 10 ms before restarting; an interrupted sleep is ignored.
            Thread.sleep(10L);
         } catch (Exception e) {
         }

         player.start();
      }

   }

   @Override
   public final void release() {
      // prepared is cleared before the release so the player no longer reports itself usable.
      this.prepared = false;
      super.release();
   }
}
