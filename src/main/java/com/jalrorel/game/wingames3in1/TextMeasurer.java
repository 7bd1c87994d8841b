/*
 * Measures text width and reports text size with one shared anti-aliased Paint; create and
 * createCopy return new instances that hold no state.
 */
package com.jalrorel.game.wingames3in1;

import android.graphics.Paint;

public final class TextMeasurer {
   private static Paint textPaint = new Paint(1);

   private TextMeasurer() {
   }

   public static int measureWidth(String text) {
      return (int)textPaint.measureText(text);
   }

   public static TextMeasurer create() {
      return new TextMeasurer();
   }

   public static TextMeasurer createCopy() {
      return new TextMeasurer();
   }

   public static int getTextSize() {
      return (int)textPaint.getTextSize();
   }
}
