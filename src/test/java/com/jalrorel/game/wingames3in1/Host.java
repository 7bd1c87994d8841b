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
   private Thread gameThread;

   Host(int width, int height) {
      this.screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      this.canvas = new Canvas(this.screen);
   }

   /**
    * Starts the game activity as the launcher would, in a new process: Robolectric keeps the
    * app's statics between starts, so they go back to what class loading leaves.
    */
   static Host start() {
      return start(480, 800);
   }

   static Host start(int width, int height) {
      set(GameCanvas.class, "languagesLoaded", false);
      set(GameCanvas.class, "isFirstRun", false);
      java.util.Arrays.fill(GameCanvas.settings, 0);
      GameCanvas.settings[0] = 1;
      GameCanvas.settings[1] = -1;
      Card.animationEnabled = true;
      GameMode.soundOn = false;
      TouchRegionHandler.pendingAction = 999999;
      TouchRegionHandler.screenWidth = 0;
      Host host = new Host(width, height);
      host.startGame(launch());
      return host;
   }

   /** Ends the activity and waits for its game thread to run out. */
   void stop() {
      if (!this.controller.get().isDestroyed()) {
         this.controller.pause().stop().destroy();
      }
      try {
         this.gameThread.join(15000);
      } catch (InterruptedException e) {
         throw new AssertionError(e);
      }
      if (this.gameThread.isAlive()) {
         throw new AssertionError("the game thread goes on after the activity's end, " + at(this.gameThread));
      }
   }

   /** From the start to the main menu: the first run's language, then sound on. */
   void toMainMenu() {
      waitFor("the first question", () -> TouchRegionHandler.gameState == 3 && (menu() == 12 || menu() == 0));
      if (menu() == 12) {
         key(KeyEvent.KEYCODE_DPAD_CENTER);
      }
      waitFor("the sound question", () -> menu() == 0);
      key(KeyEvent.KEYCODE_DPAD_CENTER);
      waitFor("the main menu", () -> menu() == 1);
   }

   /** Picks the grid item of the main menu, then the row of the list menu that opens. */
   void open(int gridItem, int row) {
      for (int i = 0; i < gridItem; i++) {
         key(KeyEvent.KEYCODE_DPAD_RIGHT);
      }
      key(KeyEvent.KEYCODE_DPAD_CENTER);
      waitFor("the game's menu", () -> menu() == 4 + gridItem || menu() == 3);
      row(row);
   }

   /** Picks a row of the list menu shown. */
   void row(int row) {
      for (int i = 0; i < row; i++) {
         key(KeyEvent.KEYCODE_DPAD_DOWN);
      }
      key(KeyEvent.KEYCODE_DPAD_CENTER);
   }

   /** The menu shown (GameCanvas.menuId), or -1 while none is. */
   static int menu() {
      GameCanvas canvas = Card.canvas;
      return canvas == null || TouchRegionHandler.gameState != 3 ? -1 : canvas.menuId;
   }

   /** The menu's title and rows, or a text screen's title and lines, as one text. */
   static String shown() {
      return get(Card.canvas, "title") + "|" + android.text.TextUtils.join("|", (java.util.Vector) get(Card.canvas, "items"));
   }

   /** Puts a saved game in the store of a game whose menu is to offer Continue. */
   static void saveGame(String store, String savedFlag, byte[] record) {
      try {
         RecordStore.openRecordStore(store, true).addRecord(record, 0, record.length);
      } catch (java.io.IOException e) {
         throw new AssertionError(e);
      }
      set(GameCanvas.class, savedFlag, true);
   }

   /** Waits until no card has moved for a while, so moves that follow others have ended too. */
   static void cardsRest() {
      long end = System.currentTimeMillis() + 15000;
      for (long quiet = System.currentTimeMillis(); System.currentTimeMillis() - quiet < 400; pause(10)) {
         if (TouchRegionHandler.pendingAction != 999999 || !((java.util.Hashtable) get(Card.class, "animatingCards")).isEmpty()) {
            quiet = System.currentTimeMillis();
         }
         if (quiet > end) {
            throw new AssertionError("the cards keep moving");
         }
      }
   }

   static GameScreen game() {
      waitFor("a game", () -> TouchRegionHandler.gameState == 2 && Card.canvas.overlay != null);
      return Card.canvas.overlay;
   }

   /** A field of the app, private ones too. */
   @SuppressWarnings("unchecked")
   static <T> T get(Object target, String name) {
      try {
         return (T) field(target, name).get(target instanceof Class ? null : target);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   static void set(Object target, String name, Object value) {
      try {
         field(target, name).set(target instanceof Class ? null : target, value);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   private static java.lang.reflect.Field field(Object target, String name) throws NoSuchFieldException {
      for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); ; c = c.getSuperclass()) {
         try {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
         } catch (NoSuchFieldException e) {
            if (c.getSuperclass() == null) {
               throw e;
            }
         }
      }
   }

   void attach() {
      GameSurfaceView view = AppCtrl.midletview;
      view.layout(0, 0, this.screen.getWidth(), this.screen.getHeight());
      view.holder = this;
      view.surfaceCreated(this);
      view.surfaceChanged(this, 0, this.screen.getWidth(), this.screen.getHeight());
   }

   /**
    * Waits until the condition holds, then a moment more, as a hand reacts to what it sees: a key
    * pressed in the very frame that opens a menu can meet that frame's reset of the key.
    */
   static void waitFor(String what, BooleanSupplier condition) {
      long end = System.currentTimeMillis() + 15000;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what + " (menu " + menu() + ", state " + TouchRegionHandler.gameState
                  + ", key " + TouchRegionHandler.pendingAction + ", game thread " + at(get(GameCanvas.class, "thread")) + ")");
         }
         shadowOf(Looper.getMainLooper()).idle();
         SystemClock.sleep(10);
      }
      pause(100);
   }

   /** Where a game thread is, for a failure's message. */
   private static String at(Thread thread) {
      if (thread == null || !thread.isAlive()) {
         return "ended";
      }
      StringBuilder at = new StringBuilder("at");
      StackTraceElement[] stack = thread.getStackTrace();
      for (int i = 0; i < Math.min(6, stack.length); i++) {
         at.append(' ').append(stack[i]);
      }
      return at.toString();
   }

   static void pause(long ms) {
      long end = System.currentTimeMillis() + ms;
      while (System.currentTimeMillis() < end) {
         shadowOf(Looper.getMainLooper()).idle();
         SystemClock.sleep(10);
      }
   }

   /** A key press held until the game has read it (three seconds at most), as a hand does. */
   void key(int keyCode) {
      this.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
      handled();
      this.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
      pause(60);
   }

   void tap(int x, int y) {
      long now = SystemClock.uptimeMillis();
      AppCtrl.midletview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
      AppCtrl.midletview.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
      handled();
   }

   private static void handled() {
      long end = System.currentTimeMillis() + 3000;
      do {
         pause(70);
      } while (TouchRegionHandler.pendingAction != 999999 && System.currentTimeMillis() < end);
      pause(70);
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
      this.gameThread = get(GameCanvas.class, "thread");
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
