package com.jalrorel.game.wingames3in1;

public abstract class ViewSize {
   /**
    * Returns 0 until the view exists.
    */
   public static int getViewWidth() {
      int width;
      if (AppCtrl.midletview == null) {
         width = 0;
      } else {
         width = AppCtrl.midletview.surfaceWidth;
      }

      return width;
   }

   public static int getViewHeight() {
      int height;
      if (AppCtrl.midletview == null) {
         height = 0;
      } else {
         height = AppCtrl.midletview.surfaceHeight;
      }

      return height;
   }
}
