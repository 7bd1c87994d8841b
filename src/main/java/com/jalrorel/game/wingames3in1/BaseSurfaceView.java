/*
 * Turns the surface's key and touch events into J2ME calls on whichever canvas AppCtrl holds as
 * current. Keys are mapped through BaseCanvas.toJ2meKey, and touches become a press, a drag or a
 * release. Subclasses do the drawing through drawFrame.
 */
package com.jalrorel.game.wingames3in1;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The surface the game draws on; hands its keys and touches to the current canvas.
 */
public abstract class BaseSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
   protected SurfaceHolder holder;
   /**
    * Cleared by surfaceDestroyed; nothing in this class sets it true.
    */
   protected boolean surfaceReady = false;
   public int surfaceWidth;
   public int surfaceHeight;

   public BaseSurfaceView(Context context) {
      super(context);
      this.holder = this.getHolder();
      // Registers this view for the holder's surface callbacks, surfaceDestroyed among them.
      this.holder.addCallback(this);
      this.setFocusable(true);
      // Focusable in touch mode too, so keys still reach onKeyDown after the screen has been
      // touched.
      this.setFocusableInTouchMode(true);
   }

   public abstract void drawFrame(BaseCanvas screen);

   @Override
   public void surfaceDestroyed(SurfaceHolder holder) {
      this.surfaceReady = false;
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      BaseCanvas canvas = AppCtrl.getCurrentCanvas();
      int key = BaseCanvas.toJ2meKey(keyCode);
      // Keys with no J2ME code, or arriving while no canvas is shown, get the default handling;
      // the volume keys, for example, map to 0 and so keep their normal effect.
      if (canvas == null || key == 0) {
         return super.onKeyDown(keyCode, event);
      }

      canvas.setAction(key);
      return true;
   }

   @Override
   public boolean onKeyUp(int keyCode, KeyEvent event) {
      BaseCanvas canvas = AppCtrl.getCurrentCanvas();
      if (canvas == null || BaseCanvas.toJ2meKey(keyCode) == 0) {
         return super.onKeyUp(keyCode, event);
      }

      // The release of any mapped key clears the canvas's action, whichever key was pressed.
      canvas.clearAction();
      return true;
   }

   /**
    * Down is a press, move a drag and up ends the drag.
    */
   @Override
   public boolean onTouchEvent(MotionEvent event) {
      BaseCanvas canvas = AppCtrl.getCurrentCanvas();
      if (canvas == null) {
         // Returning false declines the gesture, so the later moves and the release of that
         // gesture are not delivered here.
         return false;
      }

      // Coordinates are truncated to whole pixels.
      int x = (int)event.getX();
      int y = (int)event.getY();
      switch(event.getAction()) {
      case MotionEvent.ACTION_DOWN:
         canvas.pointerPressed(x, y);
         break;
      case MotionEvent.ACTION_MOVE:
         canvas.pointerDragged(x, y);
         break;
      case MotionEvent.ACTION_UP:
         canvas.pointerReleased();
         break;
      default:
         break;
      }

      return true;
   }
}
