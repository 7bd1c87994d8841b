/*
 * Models one playing card that draws itself either at rest (its back, or its face with corner
 * glyphs cut from shared sprite sheets) or mid-flight as a motion animation. loadResources must
 * run before any draw, since draw reads the shared images and the sizes derived from them.
 * startMove sets a target, picks a motion and step sizes, and registers the card in a shared table
 * keyed by id. animateAll then advances every registered card one frame and drops those that have
 * arrived, while drawAll paints whatever is still registered. Motion state is per card; images,
 * frame tables and the registry are static and shared.
 */
package com.jalrorel.game.wingames3in1;

import java.util.Enumeration;
import java.util.Hashtable;

public final class Card {
   /**
    * One row of the variant sheet (images[3]), a quarter of its height; rows 0 and 1 hold the
    * plain top and bottom glyphs, rows 2 and 3 the selected ones.
    */
   private static int suitHeight;
   /**
    * Width of one of the 13 columns of the rank sheet (images[4]); the column is chosen by rank.
    */
   private static int pipWidth;
   /**
    * One eighth of the rank sheet height, used as the clip height of a rank glyph.
    */
   private static int pipStepY;
   private static int suitHalfHeight;
   private static int pipHalfHeight;
   /**
    * Added to the rank sheet offset for variants 0 and 1, so they read the second quarter band
    * instead of the first.
    */
   private static int pipQuarterHeight;
   private static int movesHalfWidth;
   private static int movesHalfHeight;
   private static int teleportHalfHeight;
   private static int jumpHalfHeight;
   private static int jumpHalfWidth;
   public static GameCanvas canvas;
   /**
    * Sheets in the order of imageNames; indices 0 to 2 are drawn whole, 3 to 8 are cut by
    * clipping.
    */
   private static Bitmap2[] images;
   private static int suitWidth;
   private static String[] imageNames = new String[]{"card_back", "card", "card_d", "masti", "nominal", "moves", "rotation", "jumping", "teleport"};
   /**
    * Each value is a column index into the matching sprite strip, so movesFrames plays columns 0
    * to 3 and back.
    */
   private static int[] movesFrames = new int[]{0, 1, 2, 3, 2, 1};
   private static int[] rotationFrames = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
   private static int[] jumpingFrames = new int[]{0, 1, 2, 1, 0};
   private static int[] teleportFrames = new int[]{0, 1, 2, 3};
   /**
    * Cards being animated, keyed by an Integer of the card id; putting a second card with the same
    * id replaces the first.
    */
   private static Hashtable animatingCards = new Hashtable();
   /**
    * When false, moves snap to their targets and animateAll clears every card in one pass.
    */
   public static boolean animationEnabled = true;
   /**
    * Selects the right half of the jump sheet; set in startMove from the signs of the steps.
    */
   private boolean flipped;
   /**
    * True when the vertical step is not positive: a jump then plays first and hands over to the
    * rotating move; otherwise the rotating move ends with a jump.
    */
   private boolean returning;
   /**
    * Column in the variant sheet; variants 2 and 3 also read the lower half of each motion sheet.
    */
   public int variant;
   public int rank;
   public int id;
   public boolean visible;
   public boolean selected;
   /**
    * Shifts the at-rest face drawing 4 pixels left and 6 up; motion sprites ignore it.
    */
   public boolean compact;
   int posX;
   int posY;
   private int targetX;
   private int targetY;
   /**
    * Per-frame movement set in startMove, carrying the sign of the distance.
    */
   private int stepX;
   private int stepY;
   /**
    * Frames to wait before the animation starts; counted down in stepAnimation.
    */
   private int delay;
   /**
    * A card is at rest only when both flags are true, and draw uses that to choose the static
    * image.
    */
   private boolean arrivedX;
   private boolean arrivedY;
   // 1 slide, 2 jump, 3 rotate while moving, 4 rotate in place, 5 teleport.
   private int motion;
   /**
    * Index into the frame table of the current motion; draw reads it while the card is moving.
    */
   private int frameIndex;

   /**
    * Rounds to the nearest whole number, a half up; e.g. 7/2 gives 4 and 5/3 gives 2.
    */
   public static int divideRounded(int dividend, int divisor) {
      int quotient = dividend / divisor;
      // The threshold is half the divisor for odd divisors and half minus one for even ones, so an
      // exact half rounds up; a negative remainder never passes it, so -7/2 gives -3. A zero
      // divisor throws ArithmeticException.
      return dividend % divisor > (divisor >> 1) - (divisor + 1) % 2 ? quotient + 1 : quotient;
   }

   public static void loadResources() {
      // Runs only while images is null, so repeated calls keep the loaded sheets; after
      // releaseResources the next call reloads them.
      if (images == null) {
         int count = imageNames.length;
         images = new Bitmap2[count];

         for(int i = 0; i < count; ++i) {
            images[i] = GameCanvas.loadImage(imageNames[i]);
         }

         // The variant sheet has four columns and the rank sheet thirteen; every later clip size
         // comes from these divisions.
         suitWidth = images[3].getWidth() / 4;
         pipWidth = images[4].getWidth() / 13;
         suitHalfHeight = images[3].getHeight() / 2;
         pipHalfHeight = images[4].getHeight() / 2;
         pipQuarterHeight = images[4].getHeight() / 4;
         suitHeight = images[3].getHeight() / 4;
         pipStepY = images[4].getHeight() / 8;
         movesHalfWidth = images[5].getWidth() / 2;
         movesHalfHeight = images[5].getHeight() / 2;
         jumpHalfWidth = images[7].getWidth() / 2;
         jumpHalfHeight = images[7].getHeight() / 2;
         teleportHalfHeight = images[8].getHeight() / 2;
      }

   }

   public static void drawAll(Graphics graphics) {
      // Hashtable enumeration order is unspecified, so overlapping moving cards may stack in any
      // order.
      Enumeration keys = animatingCards.keys();

      while(keys.hasMoreElements()) {
         Object key = keys.nextElement();
         ((Card)animatingCards.get(key)).draw(graphics);
      }

   }

   // Halves the rounded step until it is no larger than the limit.
   private static int clampStep(int distance, int parts, int limit) {
      int step;
      // Example: distance 100 in 6 parts gives 17, halved to 9, then to 5, which is within a limit
      // of 8.
      for(step = divideRounded(distance, parts); Math.abs(step) > limit; step = divideRounded(step, 2)) {
      }

      return step;
   }

   public static void releaseResources() {
      if (images != null) {
         int count = images.length;

         for(int i = 0; i < count; ++i) {
            images[i] = null;
         }

         // Dropping the array lets loadResources load fresh copies; System.gc only requests a
         // collection.
         images = null;
         System.gc();
      }

   }

   public static boolean animateAll() {
      Enumeration keys = animatingCards.keys();
      boolean hadCards = false;

      while(keys.hasMoreElements()) {
         Object key = keys.nextElement();
         // stepAnimation reports arrival from before its step, so a card stays registered one
         // frame after reaching its target and is drawn there at rest.
         if (((Card)animatingCards.get(key)).stepAnimation()) {
            animatingCards.remove(key);
         }

         hadCards = true;
      }

      // With animation off every card is removed in this pass, yet true is still returned if any
      // card was present; otherwise the result says whether any card remains.
      return hadCards && !animationEnabled ? true : animatingCards.size() > 0;
   }

   // Advances the animation by one frame; returns true if the card had already arrived before this step.
   private boolean stepAnimation() {
      boolean finished;
      // Disabled animation reports finished at once, so animateAll removes the card.
      if (!animationEnabled) {
         finished = true;
      } else if (this.delay > 0) {
         --this.delay;
         finished = false;
      } else {
         // Captured before moving, so an arrival on this call is reported on the next.
         finished = this.arrivedX && this.arrivedY;
         switch(this.motion) {
         case 1:
            if (!this.arrivedX) {
               // Snapping when within one step keeps the card from overshooting; each axis
               // finishes on its own.
               if (Math.abs(this.targetX - this.posX) <= Math.abs(this.stepX)) {
                  this.posX = this.targetX;
                  this.arrivedX = true;
               } else {
                  this.posX += this.stepX;
               }
            }

            if (!this.arrivedY) {
               if (Math.abs(this.targetY - this.posY) <= Math.abs(this.stepY)) {
                  this.posY = this.targetY;
                  this.arrivedY = true;
               } else {
                  this.posY += this.stepY;
               }
            }

            ++this.frameIndex;
            if (this.frameIndex >= movesFrames.length) {
               this.frameIndex = 0;
            }
            break;
         case 2:
            // The jump plays at the current position; only after its last frame does the card
            // appear at the target, unless it hands over to the rotating move.
            ++this.frameIndex;
            if (this.frameIndex >= jumpingFrames.length) {
               // A returning card switches to the rotating move and steps once right away, so no
               // frame is spent idle.
               if (this.returning) {
                  this.motion = 3;
                  this.frameIndex = 0;
                  this.stepAnimation();
                  break;
               }

               this.arrivedX = true;
               this.arrivedY = true;
               this.posX = this.targetX;
               this.posY = this.targetY;
            }
            break;
         case 3:
            if (!this.arrivedX) {
               if (Math.abs(this.targetX - this.posX) <= Math.abs(this.stepX)) {
                  this.posX = this.targetX;
                  this.arrivedX = true;
               } else {
                  this.posX += this.stepX;
               }
            }

            if (!this.arrivedY) {
               if (Math.abs(this.targetY - this.posY) <= Math.abs(this.stepY)) {
                  this.posY = this.targetY;
                  this.arrivedY = true;
               } else {
                  this.posY += this.stepY;
               }
            }

            ++this.frameIndex;
            if (this.frameIndex >= rotationFrames.length) {
               this.frameIndex = 0;
            }

            // A non-returning card ends with a jump played at the target, so both arrival flags
            // are cleared again.
            if (this.arrivedX && this.arrivedY && !this.returning) {
               this.frameIndex = 0;
               this.motion = 2;
               this.arrivedX = false;
               this.arrivedY = false;
            }
            break;
         case 4:
            ++this.frameIndex;
            // Ends after four steps, half of the eight rotation frames, since 8 / 2 - 1 is 3.
            if (this.frameIndex > rotationFrames.length / 2 - 1) {
               this.arrivedX = true;
               this.arrivedY = true;
            }
            break;
         case 5:
            ++this.frameIndex;
            // After the four teleport frames the card is placed at the target.
            if (this.frameIndex >= teleportFrames.length) {
               this.arrivedX = true;
               this.arrivedY = true;
               this.posX = this.targetX;
               this.posY = this.targetY;
            }
            break;
         default:
            break;
         }
      }

      return finished;
   }

   public final void reset() {
      this.visible = false;
      this.selected = false;
      // Both axes marked arrived make isMoving false and send draw down the static path; a
      // registered card stays in the registry.
      this.arrivedX = true;
      this.arrivedY = true;
   }

   public final void animateInPlace(int ignored) {
      // The argument is not used; motion 4 spins at the current position with no delay.
      this.startMove(this.posX, this.posY, 4, 0);
   }

   public final void setPosition(int x, int y) {
      this.posX = x;
      this.posY = y;
   }

   public final void setCard(int variant, int rank, int id) {
      this.variant = variant;
      this.rank = rank;
      this.id = id;
      this.reset();
   }

   public final void startMove(int x, int y, int motionType, int delay) {
      this.targetX = x;
      this.targetY = y;
      this.delay = delay;
      if (!animationEnabled) {
         this.posX = x;
         this.posY = y;
         this.arrivedX = true;
         this.arrivedY = true;
         // Even a snapped move is registered, so animateAll reports it once and then removes it.
         animatingCards.put(new Integer(this.id), this);
      } else {
         if (motionType != 0) {
            this.motion = motionType;
         } else if (Math.abs(x - this.posX) <= 136 && Math.abs(y - this.posY) <= 50) {
            this.motion = 1;
         } else {
            this.motion = 5;
         }

         this.arrivedX = false;
         this.arrivedY = false;
         switch(this.motion) {
         case 1:
            // Sound 6 is skipped when GameMode already reports it as current.
            if (GameMode.getCurrentSound() != 6) {
               GameCanvas.soundPlayer.play(6, -1);
            }

            // Example: a slide of 100 across and 40 down gives stepX 5, so 100 / 5 = 20 steps and
            // stepY 40 / 20 = 2.
            this.stepX = clampStep(x - this.posX, 6, 8);
            // With no horizontal step the whole slide completes at once on both axes, whatever the
            // vertical distance.
            if (this.stepX == 0) {
               this.arrivedX = true;
               this.posX = x;
               this.arrivedY = true;
               this.posY = y;
               break;
            }

            this.stepY = divideRounded(y - this.posY, divideRounded(x - this.posX, this.stepX));
            if (this.stepY == 0) {
               this.arrivedY = true;
               this.posY = y;
            }
            break;
         case 2:
         case 3:
            if (GameMode.getCurrentSound() != 0 && GameMode.getCurrentSound() != 1) {
               GameCanvas.soundPlayer.play(1, 1);
            }

            // Jumps and rotating moves use eight parts and a limit of 30; with no horizontal step
            // the vertical step is clamped on its own.
            this.stepX = clampStep(x - this.posX, 8, 30);
            if (this.stepX == 0) {
               this.arrivedX = true;
               this.posX = x;
            }

            if (this.stepX == 0) {
               this.stepY = clampStep(y - this.posY, 8, 30);
            } else {
               this.stepY = divideRounded(y - this.posY, divideRounded(x - this.posX, this.stepX));
            }

            if (this.stepY == 0) {
               this.arrivedY = true;
               this.posY = y;
            }

            // Moving down sets returning false and flips for rightward moves; moving up or not at
            // all vertically sets returning true and flips for leftward moves.
            if (this.stepY > 0) {
               this.flipped = this.stepX > 0;
               this.returning = false;
            } else {
               this.flipped = this.stepX < 0;
               this.returning = true;
            }
            break;
         case 4:
         case 5:
            if (GameMode.getCurrentSound() != 7) {
               GameCanvas.soundPlayer.play(7, 1);
            }
            break;
         default:
            break;
         }

         // Restarting the frame and putting the card under its id replaces any earlier entry for
         // it.
         this.frameIndex = 0;
         animatingCards.put(new Integer(this.id), this);
      }

   }

   public final void draw(Graphics graphics) {
      int x;
      int y;
      int offset;
      int extra;
      // At rest the card shows its back, or its face with a rank and a variant glyph at the
      // top-left and again, variant first, near the bottom-left.
      if (this.arrivedX && this.arrivedY) {
         if (this.visible) {
            int left = this.posX;
            int top = this.posY;
            if (this.compact) {
               left -= 4;
               top -= 6;
            }

            byte face;
            // Selected faces use images[2] and the selected rows of both glyph sheets.
            if (this.selected) {
               face = 2;
            } else {
               face = 1;
            }

            graphics.drawImage(images[face], left, top, 20);
            x = left + 2;
            y = top + 4;
            // Each glyph is cut by clipping to one cell and shifting the sheet left so the column
            // for rank or variant lands in the clip.
            graphics.setClip(x, y, pipWidth, pipStepY);
            offset = 0;
            if (this.selected) {
               offset = pipHalfHeight;
            }

            // Rank sheet bands are a quarter high: variants 2 and 3 read the first band, 0 and 1
            // the second, and selection adds half the sheet.
            if (this.variant != 0 && this.variant != 1) {
               extra = 0;
            } else {
               extra = pipQuarterHeight;
            }

            graphics.drawImage(images[4], x - pipWidth * this.rank, y - offset - extra, 20);
            offset = 0;
            if (this.selected) {
               offset = suitHalfHeight;
            }

            int suitX = x + pipWidth;
            graphics.setClip(suitX, y, suitWidth, suitHeight);
            graphics.drawImage(images[3], suitX - suitWidth * this.variant, y - offset, 20);
            x = this.posX + 2;
            // The lower glyphs are placed upward from 44 pixels below the card top and use the
            // second cell of each band.
            y = this.posY + 50 - 6;
            if (this.compact) {
               x -= 4;
               y -= 6;
            }

            graphics.setClip(x, y - suitHeight, suitWidth, suitHeight);
            offset = suitHeight;
            if (this.selected) {
               offset = suitHeight + suitHalfHeight;
            }

            graphics.drawImage(images[3], x - suitWidth * this.variant, y - offset - suitHeight, 20);
            x += suitWidth;
            graphics.setClip(x, y - pipStepY, pipWidth, pipStepY);
            offset = pipStepY;
            if (this.selected) {
               offset = pipStepY + pipHalfHeight;
            }

            extra = 0;
            if (this.variant == 0 || this.variant == 1) {
               extra = pipQuarterHeight;
            }

            graphics.drawImage(images[4], x - pipWidth * this.rank, y - offset - extra - pipStepY, 20);
            // Clip goes back to the whole screen so later drawing isn't cut.
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         } else {
            graphics.drawImage(images[0], this.posX, this.posY, 20);
         }
      } else {
         switch(this.motion) {
         case 1:
            // Rightward slides take their frames from the right half of the strip; frames are 34
            // pixels wide.
            if (this.stepX > 0) {
               x = movesHalfWidth;
            } else {
               x = 0;
            }

            x = this.posX - x - movesFrames[this.frameIndex] * 34;
            if (this.variant != 2 && this.variant != 3) {
               offset = 0;
            } else {
               offset = movesHalfHeight;
            }

            y = this.posY;
            graphics.setClip(this.posX, this.posY, 34, 64);
            graphics.drawImage(images[5], x, y - offset, 20);
            break;
         case 2:
            // Variants 2 and 3 read the lower half of the motion sheet.
            if (this.variant != 2 && this.variant != 3) {
               offset = 0;
            } else {
               offset = jumpHalfHeight;
            }

            x = this.posX - jumpingFrames[this.frameIndex] * 46;
            int frameX;
            if (this.flipped) {
               frameX = x - jumpHalfWidth;
            } else {
               frameX = x;
            }

            y = this.posY;
            graphics.setClip(this.posX, this.posY, 46, 42);
            graphics.drawImage(images[7], frameX, y - offset, 20);
            break;
         case 3:
         case 4:
            x = this.posX - rotationFrames[this.frameIndex] * 34;
            if (this.variant != 2 && this.variant != 3) {
               offset = 0;
            } else {
               offset = movesHalfHeight;
            }

            y = this.posY;
            graphics.setClip(this.posX, this.posY, 34, 64);
            graphics.drawImage(images[6], x, y - offset, 20);
            break;
         case 5:
            if (this.variant != 2 && this.variant != 3) {
               offset = 0;
            } else {
               offset = teleportHalfHeight;
            }

            x = this.posX - teleportFrames[this.frameIndex] * 38;
            graphics.setClip(this.posX, this.posY, 38, 50);
            graphics.drawImage(images[8], x, this.posY - offset, 20);
            // The target copy plays the frames in reverse, so at frameIndex 0 the origin shows
            // frame 0 and the target frame 3.
            x = this.targetX - teleportFrames[teleportFrames.length - this.frameIndex - 1] * 38;
            graphics.setClip(this.targetX, this.targetY, 38, 50);
            graphics.drawImage(images[8], x, this.targetY - offset, 20);
            break;
         default:
            break;
         }

         graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      }

   }

   public final void moveTo(int x, int y, int motionType) {
      this.startMove(x, y, motionType, 0);
   }

   public final boolean isMoving() {
      // True while either axis has yet to reach its target.
      return !this.arrivedX || !this.arrivedY;
   }
}
