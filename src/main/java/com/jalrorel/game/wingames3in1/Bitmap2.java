/*
 * Wraps an Android bitmap as a J2ME-style image, either loaded from the assets or made blank and
 * mutable. The image can be measured and drawn into through a Graphics whose canvas targets the
 * bitmap. Graphics.drawImage reads the bitmap field directly.
 */
package com.jalrorel.game.wingames3in1;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.IOException;
import java.io.InputStream;

/**
 * A J2ME image over an Android bitmap.
 */
public final class Bitmap2 {
   final Bitmap bitmap;

   private Bitmap2(Bitmap bitmap) {
      this.bitmap = bitmap;
   }

   /**
    * Loads an image from the assets; "/bg.png" is the asset bg.png.
    */
   public static Bitmap2 createImage(String path) throws IOException {
      InputStream in = GameMidlet.getResourceAsStream(path);
      try {
         Bitmap bitmap = BitmapFactory.decodeStream(in);
         // decodeStream answers null for data it cannot decode; this turns that into an
         // IOException.
         if (bitmap == null) {
            throw new IOException("not an image: " + path);
         }

         return new Bitmap2(bitmap);
      } finally {
         // The stream is closed on success and on failure alike.
         in.close();
      }
   }

   /**
    * A mutable image, white as J2ME makes it.
    */
   public static Bitmap2 createImage(int width, int height) {
      // An ARGB_8888 bitmap made this way is mutable, so it can be drawn into through getGraphics.
      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      bitmap.eraseColor(0xFFFFFFFF);
      return new Bitmap2(bitmap);
   }

   public final Graphics getGraphics() {
      // Each call makes a fresh Graphics and Canvas, so a clip set through one does not carry over
      // to the next.
      Graphics graphics = new Graphics();
      graphics.canvas = new Canvas(this.bitmap);
      return graphics;
   }

   public final int getWidth() {
      return this.bitmap.getWidth();
   }

   public final int getHeight() {
      return this.bitmap.getHeight();
   }
}
