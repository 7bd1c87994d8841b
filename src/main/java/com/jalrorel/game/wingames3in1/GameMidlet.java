package com.jalrorel.game.wingames3in1;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * The game's MIDlet: starts, pauses and ends the one GameCanvas, and serves the resources, the
 * log and the random numbers.
 */
public final class GameMidlet {
   /** The version the About text shows: the manifest's versionName. */
   public static String version;
   static AppCtrl activity;
   private static GameCanvas canvas;
   private static final Random random = new Random();

   GameMidlet(AppCtrl activity) {
      GameMidlet.activity = activity;
      try {
         version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
      } catch (Exception e) {
      }
   }

   /**
    * The first start creates the canvas and starts its thread; showing it resumes it on later
    * starts.
    */
   final void startApp() {
      if (canvas == null) {
         canvas = new GameCanvas();
         canvas.setActive(true);
      }

      DisplayManager.setDisplayable(canvas);
   }

   final void pauseApp() {
      GameCanvas.suspend();
   }

   /**
    * Also forgets the shown canvas, so a later start does not notify a destroyed one.
    */
   final void destroyApp() {
      if (canvas != null) {
         canvas.destroy();
         canvas = null;
      }

      AppCtrl.currentCanvas = null;
      AppCtrl.currentDisplayable = null;
   }

   /**
    * Ends the game and closes the activity; may be called from the game thread.
    */
   static void exit() {
      if (canvas != null) {
         canvas.destroy();
      }

      final AppCtrl closing = activity;
      closing.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            closing.finish();
         }
      });
   }

   static void log(String message) {
      Log.d("GameMidlet", message);
   }

   /**
    * Both ends are included.
    */
   static int random(int min, int max) {
      return min + random.nextInt(max - min + 1);
   }

   /**
    * "/res.dat" is the asset res.dat.
    */
   public static InputStream getResourceAsStream(String path) throws IOException {
      return activity.getAssets().open(path.substring(1));
   }
}
