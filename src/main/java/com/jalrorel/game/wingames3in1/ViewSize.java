/*
 * Reports the surface size stored on AppCtrl.midletview, or 0 for each dimension until that view
 * exists.
 */
package com.jalrorel.game.wingames3in1;

public abstract class ViewSize {
   public static int getViewWidth() {
      return AppCtrl.midletview == null ? 0 : AppCtrl.midletview.surfaceWidth;
   }

   public static int getViewHeight() {
      return AppCtrl.midletview == null ? 0 : AppCtrl.midletview.surfaceHeight;
   }
}
