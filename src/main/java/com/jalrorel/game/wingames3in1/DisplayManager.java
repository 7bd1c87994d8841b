/*
 * Switches the current displayable: the old canvas gets hideNotify, AppCtrl's displayable and
 * canvas are updated, and the current canvas then gets showNotify.
 */
package com.jalrorel.game.wingames3in1;

public final class DisplayManager {
   private static DisplayManager instance;

   public static DisplayManager getInstance() {
      if (instance == null) {
         instance = new DisplayManager();
      }

      return instance;
   }

   public static void setDisplayable(ViewSize displayable) {
      BaseCanvas canvas = AppCtrl.getCurrentCanvas();
      if (canvas != null) {
         canvas.hideNotify();
      }

      AppCtrl.currentDisplayable = displayable;
      // A displayable that is not a BaseCanvas leaves currentCanvas unchanged.
      if (displayable != null && displayable instanceof BaseCanvas) {
         AppCtrl.currentCanvas = (BaseCanvas)displayable;
      }

      canvas = AppCtrl.getCurrentCanvas();
      if (canvas != null) {
         canvas.showNotify();
      }

   }
}
