package com.jalrorel.game.wingames3in1;

public final class DisplayManager {
   private static DisplayManager instance;

   public static DisplayManager getInstance() {
      DisplayManager manager;
      if (instance == null) {
         manager = new DisplayManager();
         instance = manager;
      } else {
         manager = instance;
      }

      return manager;
   }

   /**
    * Notifies the old canvas that it is hidden before switching. A non-canvas displayable leaves
    * currentCanvas unchanged, so that canvas is shown again.
    */
   public static void setDisplayable(ViewSize currentDisplayable) {
      BaseCanvas canvas = AppCtrl.getCurrentCanvas();
      if (canvas != null) {
         canvas.hideNotify();
      }

      AppCtrl.currentDisplayable = currentDisplayable;
      if (currentDisplayable != null && currentDisplayable instanceof BaseCanvas) {
         AppCtrl.currentCanvas = (BaseCanvas)currentDisplayable;
      }

      canvas = AppCtrl.getCurrentCanvas();
      if (canvas != null) {
         canvas.showNotify();
      }

   }
}
