/*
 * Turns touch input into key codes: each of 14 rectangles in hitRegions stands for the code at the
 * same index in keyCodes, and a press inside one writes that code to the shared pendingAction,
 * where 999999 means none. In game state 3 a press is first checked against the bottom soft-key
 * strip, the quadrant menu, row taps and vertical drags; in state 2 an overlay screen may take it.
 * Regions, codes, pendingAction and game state are static and shared by every instance, while
 * input mode, menu and selection are per instance. Subclasses supply paint and handleRowTap.
 */
package com.jalrorel.game.wingames3in1;

public abstract class TouchRegionHandler extends BaseCanvas {
   public static int screenHeight;
   static GameMidlet midlet;
   /**
    * Soft key codes; setRegion copies them into keyCodes slots 4 and 5.
    */
   static int keySoftLeft = -6;
   static int keySoftRight = -7;
   /**
    * Extra codes mapKeyToAction treats as soft keys; while 0, a key code of 0 maps to 12.
    */
   static int keySoftLeft2 = 0;
   static int keySoftRight2 = 0;
   static boolean debugLog = false;
   /**
    * 999999 marks that no action is pending; clearAction restores it.
    */
   static int pendingAction = 999999;
   static LockObject lockA = new LockObject();
   static LockObject lockB = new LockObject();
   public static int screenWidth = 0;
   public static int gameState = -1;
   // Each region is stored as {left, right, top, bottom}.
   public static final int[][] hitRegions = new int[14][4];
   // Key code reported when the region with the same index is touched.
   private static int[] keyCodes = new int[]{42, 35, 48, 53, keySoftLeft, keySoftRight, 50, 56, 52, 54, 49, 51, 55, 57};
   /**
    * In state 3, 0 sends presses to handleRowTap, 1 reads vertical drags, any other value matches
    * hit regions.
    */
   protected int inputMode;
   int selectedIndex;
   protected int menuId = -1;
   /**
    * Set after menu-quadrant and row taps.
    */
   boolean needsRedraw = false;
   protected GameScreen overlay = null;
   /**
    * Y of the previous press in drag mode; 0 means no drag has started.
    */
   private int lastDragY = 0;

   /**
    * Example: top 40, width 200 and height 100 give region 3 x 0 to 200, y 40 to 140, and region 6
    * x 0 to 200, y 0 to 40. Regions 0, 1, 4 and 5 are left as they were.
    */
   static void layoutRegions(int left, int top, int width, int height) {
      setRegion(2, 0, 0, 0, 0);
      setRegion(3, 0, top, width, height);
      setRegion(6, 0, 0, width, top);
      setRegion(7, 0, top + height, width, screenHeight);
      setRegion(8, 0, top, 0, height);
      setRegion(9, width, top, screenWidth, height);
      setRegion(10, 0, 0, 0, top);
      setRegion(11, width, 0, screenWidth, top);
      setRegion(12, 0, top + height, 0, screenHeight);
      setRegion(13, width, top + height, screenWidth, screenHeight);
   }

   public static void setRegion(int index, int x, int y, int width, int height) {
      // Setting either soft-key region reloads both soft-key codes, so a changed keySoftLeft or
      // keySoftRight takes effect here.
      if (index == 4 || index == 5) {
         keyCodes[4] = keySoftLeft;
         keyCodes[5] = keySoftRight;
      }

      // Stored as edges: x 10 with width 30 gives left 10 and right 40.
      hitRegions[index][0] = x;
      hitRegions[index][1] = x + width;
      hitRegions[index][2] = y;
      hitRegions[index][3] = y + height;
   }

   static final boolean debugPrint(String message) {
      // Logs only when debugLog is set, swallows any logging failure and always returns false.
      if (debugLog) {
         try {
            GameMidlet.log(message);
         } catch (Exception e) {
         }
      }

      return false;
   }

   static void clearRegions() {
      for(int region = 0; region < 14; ++region) {
         for(int edge = 0; edge < 4; ++edge) {
            // A zeroed region has no interior under the strict hit tests, so no press matches it.
            hitRegions[region][edge] = 0;
         }
      }

   }

   @Override
   protected final void clearAction() {
      pendingAction = 999999;
   }

   @Override
   protected final void setAction(int action) {
      pendingAction = action;
   }

   @Override
   protected final void pointerDragged(int x, int y) {
      // In drag mode each drag point is handled as a press, feeding the up or down comparison.
      if (gameState == 3 && this.inputMode == 1) {
         this.pointerPressed(x, y);
      }

   }

   @Override
   public final void render(Graphics graphics) {
      this.paint(graphics);
   }

   @Override
   protected final void pointerReleased() {
      if (gameState == 3 && this.inputMode == 1) {
         // Clearing the last Y makes the next press start a new drag.
         this.lastDragY = 0;
      }

   }

   /**
    * Touch handling in state 3 runs in a fixed order: the soft-key strip, then menu 1 quadrant
    * taps, then mode 0 row taps, then the region or drag handling. Each earlier branch returns
    * before the later ones are tried.
    */
   @Override
   protected final void pointerPressed(int x, int y) {
      if (gameState == 3) {
         // The bottom strip of the screen acts as the two soft keys.
         if (y > screenHeight - 30) {
            if (x < screenWidth >> 1) {
               pendingAction = keyCodes[4];
            } else {
               pendingAction = keyCodes[5];
            }

            return;
         }

         // Menu 1 splits the screen into quadrants 0 top-left, 1 top-right, 2 bottom-left, 3
         // bottom-right; tapping the already selected quadrant sends keyCodes[3]. On a 240 by 320
         // screen a tap at 200, 100 selects 1.
         if (this.menuId == 1) {
            int previousIndex = this.selectedIndex;
            if (x < screenWidth >> 1) {
               if (y < screenHeight >> 1) {
                  this.selectedIndex = 0;
               } else {
                  this.selectedIndex = 2;
               }
            } else if (y < screenHeight >> 1) {
               this.selectedIndex = 1;
            } else {
               this.selectedIndex = 3;
            }

            if (previousIndex == this.selectedIndex) {
               pendingAction = keyCodes[3];
            }

            this.needsRedraw = true;
            return;
         }

         if (this.inputMode == 0) {
            this.handleRowTap(y);
            this.needsRedraw = true;
            return;
         }

         // A press in no region falls through to the scan below, which finds nothing either.
         if (this.inputMode != 1) {
            for(int region = 0; region < 14; ++region) {
               if (x > hitRegions[region][0] && x < hitRegions[region][1] && y > hitRegions[region][2] && y < hitRegions[region][3]) {
                  pendingAction = keyCodes[region];
                  return;
               }
            }
         } else if (this.lastDragY == 0) {
            this.lastDragY = y;
         } else {
            if (y < this.lastDragY) {
               pendingAction = 50;
            } else if (y > this.lastDragY) {
               pendingAction = 56;
            }

            this.lastDragY = y;
         }
      } else if (gameState == 2 && this.overlay != null && this.overlay.pointerPressed(x, y)) {
         return;
      }

      // Reached by drag presses, by presses outside state 3, and in state 2 when the overlay
      // declines; the first region in index order that holds the point wins, edges excluded, and
      // in drag mode a hit replaces the drag result.
      for(int region = 0; region < 14; ++region) {
         if (x > hitRegions[region][0] && x < hitRegions[region][1] && y > hitRegions[region][2] && y < hitRegions[region][3]) {
            pendingAction = keyCodes[region];
            break;
         }
      }

   }

   public abstract void paint(Graphics graphics);

   /**
    * Called with the press Y in state 3 when inputMode is 0; a redraw is flagged afterwards.
    */
   public abstract void handleRowTap(int y);

   /**
    * Maps key codes to region indices: soft keys and the alternate soft keys to 12 and 13, keypad
    * characters to their region, codes 1, 2, 5, 6 and 8 to the direction regions, and anything
    * else to 999999.
    */
   public final int mapKeyToAction(int keyCode) {
      int action;
      if (keyCode == keySoftLeft || keyCode == keySoftLeft2) {
         action = 12;
      } else if (keyCode == keySoftRight || keyCode == keySoftRight2) {
         action = 13;
      } else {
         action = 999999;
         if (keyCode == 42) {
            action = 0;
         } else if (keyCode == 35) {
            action = 1;
         } else if (keyCode == 48) {
            action = 11;
         } else if (keyCode == 49) {
            action = 6;
         } else if (keyCode == 50) {
            action = 2;
         } else if (keyCode == 51) {
            action = 7;
         } else if (keyCode == 52) {
            action = 4;
         } else if (keyCode == 53) {
            action = 10;
         } else if (keyCode == 54) {
            action = 5;
         } else if (keyCode == 55) {
            action = 8;
         } else if (keyCode == 56) {
            action = 3;
         } else if (keyCode == 57) {
            action = 9;
         } else if (keyCode == 1) {
            action = 2;
         } else if (keyCode == 2) {
            action = 4;
         } else if (keyCode == 8) {
            action = 10;
         } else if (keyCode == 5) {
            action = 5;
         } else if (keyCode == 6) {
            action = 3;
         }
      }

      return action;
   }

   public final void refresh() {
      this.repaint();
   }
}
