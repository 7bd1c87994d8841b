/*
 * Android surface view that renders the current game screen: drawFrame locks the surface canvas,
 * points one reused Graphics wrapper at it and calls the screen's render. Surface callbacks
 * refresh the cached width and height and ask the current canvas to repaint.
 */
package com.jalrorel.game.wingames3in1;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Region;
import android.view.SurfaceHolder;

public final class GameSurfaceView extends BaseSurfaceView {
   private Graphics graphics = null;

   public GameSurfaceView(Context context) {
      super(context);
      this.holder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
      this.graphics = new Graphics();
   }

   private void updateSize() {
      this.surfaceWidth = this.getWidth();
      this.surfaceHeight = this.getHeight();
      BaseCanvas canvas = AppCtrl.getCurrentCanvas();
      if (canvas != null) {
         canvas.repaint();
      }

   }

   @Override
   public final void drawFrame(BaseCanvas screen) {
      // Skips the frame until the surface exists, when there is no screen, or while the app is
      // paused.
      if (this.surfaceReady && screen != null && !AppCtrl.bStatePause) {
         Canvas canvas = this.holder.lockCanvas();
         // lockCanvas returns null when the surface is unavailable; the frame is then dropped.
         if (canvas == null) {
            return;
         }

         try {
            synchronized(this.holder) {
               canvas.save(Canvas.ALL_SAVE_FLAG);
               // Replacing the clip with the full surface keeps clips from earlier frames from
               // cutting this one.
               canvas.clipRect(0.0F, 0.0F, this.surfaceWidth, this.surfaceHeight, Region.Op.REPLACE);
               this.graphics.canvas = canvas;
               screen.render(this.graphics);
               canvas.restore();
            }
         } catch (Throwable e) {
            // The canvas is posted before rethrowing so the surface doesn't stay locked.
            this.holder.unlockCanvasAndPost(canvas);
            throw e;
         }

         this.holder.unlockCanvasAndPost(canvas);
      }
   }

   @Override
   public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      this.updateSize();
   }

   @Override
   public final void surfaceCreated(SurfaceHolder holder) {
      // drawFrame is held off while the size is refreshed.
      this.surfaceReady = false;
      this.updateSize();
      this.surfaceReady = true;
   }
}
