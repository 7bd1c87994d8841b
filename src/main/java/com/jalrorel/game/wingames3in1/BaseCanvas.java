package com.jalrorel.game.wingames3in1;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

/**
 * A J2ME canvas on the game's surface view: it draws through AppCtrl.midletview and gets the
 * view's keys and touches.
 */
public abstract class BaseCanvas extends ViewSize {
   protected abstract void clearAction();

   protected abstract void setAction(int action);

   protected abstract void pointerDragged(int x, int y);

   protected abstract void pointerPressed(int x, int y);

   protected abstract void pointerReleased();

   protected abstract void hideNotify();

   protected abstract void showNotify();

   public abstract void render(Graphics graphics);

   /**
    * Draws one frame now.
    */
   public void repaint() {
      if (AppCtrl.midletview != null) {
         AppCtrl.midletview.drawFrame(this);
      }
   }

   /**
    * Answers true when the browser was started.
    */
   public boolean openUrl(String url) {
      try {
         GameMidlet.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * The J2ME code of an Android key: the d-pad as up 1, down 6, left 2, right 5 and fire 8,
    * digits 48 to 57, star 42, pound 35, MENU and BACK as the left and right soft keys; 0 for any
    * other key.
    */
   static int toJ2meKey(int keyCode) {
      if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
         return 48 + keyCode - KeyEvent.KEYCODE_0;
      }

      switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_UP:
         return 1;
      case KeyEvent.KEYCODE_DPAD_DOWN:
         return 6;
      case KeyEvent.KEYCODE_DPAD_LEFT:
         return 2;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
         return 5;
      case KeyEvent.KEYCODE_DPAD_CENTER:
         return 8;
      case KeyEvent.KEYCODE_STAR:
         return 42;
      case KeyEvent.KEYCODE_POUND:
         return 35;
      case KeyEvent.KEYCODE_MENU:
         return TouchRegionHandler.keySoftLeft;
      case KeyEvent.KEYCODE_BACK:
         return TouchRegionHandler.keySoftRight;
      default:
         return 0;
      }
   }
}
