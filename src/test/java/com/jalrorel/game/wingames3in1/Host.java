package com.jalrorel.game.wingames3in1;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ListView;

import gc.tanla.GameSplashL;
import gc.tanla.LMGFlow;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run under Robolectric, which has no surface: a surface holder that draws
 * into a bitmap, and a user's keys and touches. Everything else is the app's own code.
 */
final class Host implements SurfaceHolder {
   final Bitmap screen;
   private final Canvas canvas;
   ActivityController<AppCtrl> controller;

   Host(int width, int height) {
      this.screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      this.canvas = new Canvas(this.screen);
   }

   /** Starts the game activity as the launcher would, and gives it this surface. */
   static Host start() {
      Host host = new Host(480, 800);
      host.startGame(launch());
      return host;
   }

   void attach() {
      GameSurfaceView view = AppCtrl.midletview;
      view.layout(0, 0, this.screen.getWidth(), this.screen.getHeight());
      view.holder = this;
      view.surfaceCreated(this);
      view.surfaceChanged(this, 0, this.screen.getWidth(), this.screen.getHeight());
   }

   static void waitFor(String what, BooleanSupplier condition) {
      long end = System.currentTimeMillis() + 15000;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }
         shadowOf(Looper.getMainLooper()).idle();
         SystemClock.sleep(10);
      }
   }

   static void pause(long ms) {
      long end = System.currentTimeMillis() + ms;
      while (System.currentTimeMillis() < end) {
         shadowOf(Looper.getMainLooper()).idle();
         SystemClock.sleep(10);
      }
   }

   /** A key press held for a few frames, as a hand does. */
   void key(int keyCode) {
      this.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
      pause(200);
      this.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
      pause(100);
   }

   void tap(int x, int y) {
      long now = SystemClock.uptimeMillis();
      AppCtrl.midletview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
      AppCtrl.midletview.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
      pause(250);
   }

   void save(String path) throws Exception {
      synchronized (this) {
         FileOutputStream out = new FileOutputStream(path);
         this.screen.compress(Bitmap.CompressFormat.PNG, 100, out);
         out.close();
      }
   }

   /** Starts the app at its launcher and returns the licence manager's menu that it opens. */
   static LMGFlow launch() {
      LMGFlow.licOptions = null; // a new process, as each run's files are new
      Robolectric.buildActivity(GameSplashL.class).setup();
      return Robolectric.buildActivity(LMGFlow.class, nextStarted()).setup().get();
   }

   /** Chooses "start game" in the menu, and gives the game activity it opens this surface. */
   void startGame(LMGFlow menu) {
      ListView options = menu.findViewById(1);
      options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
      this.controller = Robolectric.buildActivity(AppCtrl.class, nextStarted()).setup();
      attach();
   }

   static Intent nextStarted() {
      return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
   }

   /** Draws an activity's window, such as the menu, on the screen. */
   void draw(Activity activity) {
      View root = activity.getWindow().getDecorView();
      root.measure(View.MeasureSpec.makeMeasureSpec(this.screen.getWidth(), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(this.screen.getHeight(), View.MeasureSpec.EXACTLY));
      root.layout(0, 0, this.screen.getWidth(), this.screen.getHeight());
      root.draw(this.canvas);
   }

   @Override
   public Canvas lockCanvas() {
      return this.canvas;
   }

   @Override
   public Canvas lockCanvas(Rect dirty) {
      return this.canvas;
   }

   @Override
   public void unlockCanvasAndPost(Canvas canvas) {
   }

   @Override
   public Rect getSurfaceFrame() {
      return new Rect(0, 0, this.screen.getWidth(), this.screen.getHeight());
   }

   @Override
   public void addCallback(Callback callback) {
   }

   @Override
   public void removeCallback(Callback callback) {
   }

   @Override
   public boolean isCreating() {
      return false;
   }

   @Override
   public void setType(int type) {
   }

   @Override
   public void setFixedSize(int width, int height) {
   }

   @Override
   public void setSizeFromLayout() {
   }

   @Override
   public void setFormat(int format) {
   }

   @Override
   public void setKeepScreenOn(boolean screenOn) {
   }

   @Override
   public Surface getSurface() {
      return null;
   }
}
