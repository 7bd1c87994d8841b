package com.jalrorel.game.wingames3in1;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;

/**
 * J2ME drawing over an Android canvas. Anchors: HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16,
 * BOTTOM 32.
 */
public final class Graphics {
   public Canvas canvas;
   private final Paint paint = new Paint();

   /**
    * The left edge of something width wide placed at x with the anchor.
    */
   static int anchorX(int x, int width, int anchor) {
      if ((anchor & 1) != 0) {
         return x - (width >> 1);
      }

      return (anchor & 8) != 0 ? x - width : x;
   }

   public final void setColor(int rgb) {
      this.paint.setColor(0xFF000000 | rgb);
   }

   public final void setColor(int red, int green, int blue) {
      this.setColor(red << 16 | green << 8 | blue);
   }

   public final void fillRect(int x, int y, int width, int height) {
      this.paint.setStyle(Paint.Style.FILL);
      this.canvas.drawRect(x, y, x + width, y + height, this.paint);
   }

   public final void drawRect(int x, int y, int width, int height) {
      this.paint.setStyle(Paint.Style.STROKE);
      this.canvas.drawRect(x, y, x + width, y + height, this.paint);
   }

   /**
    * Both ends are drawn, so a line from a point to itself sets that pixel.
    */
   public final void drawLine(int x1, int y1, int x2, int y2) {
      if (x1 == x2 && y1 == y2) {
         this.fillRect(x1, y1, 1, 1);
      } else {
         this.paint.setStyle(Paint.Style.STROKE);
         this.canvas.drawLine(x1, y1, x2, y2, this.paint);
      }
   }

   public final void drawImage(Bitmap2 image, int x, int y, int anchor) {
      int top = y;
      if ((anchor & 2) != 0) {
         top -= image.getHeight() >> 1;
      } else if ((anchor & 32) != 0) {
         top -= image.getHeight();
      }

      this.canvas.drawBitmap(image.bitmap, anchorX(x, image.getWidth(), anchor), top, null);
   }

   /**
    * Replaces the clip.
    */
   public final void setClip(int x, int y, int width, int height) {
      this.canvas.clipRect(x, y, x + width, y + height, Region.Op.REPLACE);
   }

   /**
    * Narrows the clip.
    */
   public final void clipRect(int x, int y, int width, int height) {
      this.canvas.clipRect((float)x, (float)y, (float)(x + width), (float)(y + height));
   }
}
