/*
 * Hosts the game as an Android activity: onCreate builds the surface view and the MIDlet, and each
 * resume, pause and destroy is passed on to the MIDlet's startApp, pauseApp and destroyApp. The
 * static fields are shared state that other classes read to reach the view and the canvas being
 * shown.
 */
package com.jalrorel.game.wingames3in1;

import android.app.Activity;
import android.os.Bundle;

/**
 * The game's activity: its content is the game's surface view, and its lifecycle drives the
 * MIDlet.
 */
public class AppCtrl extends Activity {
   public static GameSurfaceView midletview;
   public static ViewSize currentDisplayable;
   public static BaseCanvas currentCanvas;
   /**
    * Set false just before each startApp and true just before each pauseApp, so other code can
    * tell whether the activity is paused.
    */
   public static boolean bStatePause;
   private GameMidlet midlet;

   public static BaseCanvas getCurrentCanvas() {
      return currentCanvas;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      midletview = new GameSurfaceView(this);
      this.setContentView(midletview);
      // Takes focus so the view's onKeyDown and onKeyUp receive the keys.
      midletview.requestFocus();
      this.midlet = new GameMidlet(this);
   }

   @Override
   protected void onResume() {
      super.onResume();
      bStatePause = false;
      this.midlet.startApp();
   }

   @Override
   protected void onPause() {
      bStatePause = true;
      this.midlet.pauseApp();
      super.onPause();
   }

   @Override
   protected void onDestroy() {
      this.midlet.destroyApp();
      super.onDestroy();
   }
}
