package com.jalrorel.game.wingames3in1;

/**
 * A game shown over the GameCanvas while the canvas is in game state 2.
 */
public abstract class GameScreen {
   protected GameCanvas canvas;
   /** 0 Minesweeper, 1 FreeCell, 2 Spider: picks the help, statistics and menu of the game. */
   public int gameType;
   public String title;
   protected boolean needsRepaint;

   public GameScreen(GameCanvas canvas, String title) {
      this.canvas = canvas;
      this.title = title;
   }

   public abstract void release();

   public abstract void startLevel(int level);

   public abstract void paint(Graphics graphics);

   public abstract void update();

   public abstract void resetLevel(int level);

   public abstract void refreshCursor();

   public abstract void clearSave();

   public abstract void onResume();

   /**
    * A touch on the MENU soft key (hit region 4) queues the left soft key and answers true.
    */
   public boolean pointerPressed(int x, int y) {
      int[] region = TouchRegionHandler.hitRegions[4];
      if (x > region[0] && x < region[1] && y > region[2] && y < region[3]) {
         this.canvas.setAction(TouchRegionHandler.keySoftLeft);
         return true;
      }

      return false;
   }
}
