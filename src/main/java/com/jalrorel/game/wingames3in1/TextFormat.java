package com.jalrorel.game.wingames3in1;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.Vector;

/**
 * The game's font: measures, draws and wraps text.
 */
public final class TextFormat {
   /** DF: plain boxes instead of image chrome, and the default typeface. */
   public static boolean systemFont;
   /** SWRAP: a line may break between any two characters, not only at spaces. */
   public static boolean wrapAnywhere;
   private static final int TEXT_SIZE = 16;
   private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
   private final int height;

   private TextFormat(Typeface typeface, int lineGap) {
      this.paint.setTypeface(typeface);
      this.paint.setTextSize(TEXT_SIZE);
      this.paint.setColor(0xFFFFFFFF);
      Paint.FontMetricsInt metrics = this.paint.getFontMetricsInt();
      this.height = metrics.descent - metrics.ascent + lineGap;
   }

   /**
    * Loads the font file at path (an asset) in the given typeface style, with lineGap pixels
    * between lines; with systemFont the default typeface stands in.
    */
   public static TextFormat loadFont(String path, int style, int lineGap) {
      Typeface typeface = systemFont ? Typeface.DEFAULT : Typeface.createFromAsset(GameMidlet.activity.getAssets(), path.substring(1));
      return new TextFormat(Typeface.create(typeface, style), lineGap);
   }

   /**
    * Fills the places {0}, {1} ... of the template with the arguments.
    */
   public static String format(String template, Object[] args) {
      String text = template;
      for(int i = 0; i < args.length; ++i) {
         text = text.replace("{" + i + "}", String.valueOf(args[i]));
      }

      return text;
   }

   public final int getHeight() {
      return this.height;
   }

   public final int stringWidth(String text) {
      return (int)Math.ceil(this.paint.measureText(text));
   }

   public final void drawString(Graphics g, String text, int x, int y, int anchor) {
      Paint.FontMetricsInt metrics = this.paint.getFontMetricsInt();
      int baseline = y - metrics.ascent;
      if ((anchor & 2) != 0) {
         baseline -= this.height >> 1;
      } else if ((anchor & 32) != 0) {
         baseline = y - metrics.descent;
      }

      g.canvas.drawText(text, Graphics.anchorX(x, this.stringWidth(text), anchor), baseline, this.paint);
   }

   /**
    * Lines no wider than width: breaks at the text's line breaks and at spaces, or between any
    * two characters with wrapAnywhere. A word wider than a line stays whole without it.
    */
   public final Vector wrapText(String text, int width) {
      Vector lines = new Vector();
      int start = 0;
      while(start <= text.length()) {
         int end = text.indexOf('\n', start);
         if (end < 0) {
            end = text.length();
         }

         String line = "";
         String[] parts = wrapAnywhere ? text.substring(start, end).split("") : text.substring(start, end).split(" ");
         for(int i = 0; i < parts.length; ++i) {
            String joined = line.length() == 0 ? parts[i] : (wrapAnywhere ? line + parts[i] : line + " " + parts[i]);
            if (line.length() > 0 && this.stringWidth(joined) > width) {
               lines.addElement(line);
               joined = parts[i];
            }

            line = joined;
         }

         lines.addElement(line);
         start = end + 1;
      }

      return lines;
   }
}
