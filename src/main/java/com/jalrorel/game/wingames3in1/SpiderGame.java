/*
 * Runs a solitaire on a table of ten columns built from 104 cards: sixty wait in a six-row deal
 * pile and the other 44 are dealt face down into the columns. Input arrives either as canvas
 * actions read in update or as taps in pointerPressed. Both lead to pickUpOrDrop, resizeSelection
 * and moveColumnCursor, which mark the picked run through sourceColumn and sourceIndex and flag
 * refused drop targets on the cards. update drives three states (dealing a row, sending a finished
 * same-variant run off the table, and playing), and it settles each move only after
 * Card.animateAll reports the animations done. saveGame writes the whole table to record 1 of a
 * record store, and startLevel with level 0 reads it back.
 */
package com.jalrorel.game.wingames3in1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class SpiderGame
   extends GameScreen
{
   private static final int COLS = 10;
   private static final int DECK_ROWS = 6;
   private static final int SETS = 8;
   /**
    * Bounds for the vertical pixel step that spreadColumn chooses between face-up cards.
    */
   private static final int MAX_SPREAD_STEP = 25;
   private static final int MIN_SPREAD_STEP = 8;
   
   /**
    * Values of state, saved and restored as a byte; update treats any value other than the first
    * two as playing.
    */
   private static final byte STATE_DEALING = 0;
   private static final byte STATE_PAYOUT = 1;
   private static final byte STATE_PLAYING = 2;
   
   /**
    * Name of the record store that holds the single saved game.
    */
   public static String saveName = "Spider";
   
   /**
    * Every card, indexed by its id 0..103; the save record stores only ids, so initCards must
    * rebuild this array before any saved id is resolved.
    */
   private Card[] cards;

   /**
    * Cards still to be dealt, by row then column; rows below rowsDealt have already gone out and
    * are skipped by paint and by the tap hit test.
    */
   private Card dealPile[][];
   /**
    * Each column is a Vector of Card running from the deepest card at index 0 to the exposed card
    * at the end; picking, dropping and dealing all work on the tail.
    */
   private Vector columns[];
   /**
    * Holds, in completion order, the last card sent off for each finished run; entries fill from
    * index 0 with no gaps, so paint stops at the first null and a win needs all eight filled.
    */
   private Card completedSets[];
   /**
    * cardGapY separates stacked cards in a column, and cardGapX offsets the fanned deal-pile rows
    * and the finished-set stack.
    */
   private int cardGapX = 8, cardGapY = 6;
   
   // number of completed sets moved off the table
   private int setsCompleted;
   
   // selection cursor
   private byte selectedColumn;
   /**
    * Has two uses: while dealing it holds the cursor column to restore afterwards, and during
    * payout it is the index of the next card to send off.
    */
   private byte selectedIndex;
   private int columnWidth;
   
   private int columnTop = cardGapY;
   /**
    * Column flashed when a deal is refused; blinkCount counts down once per update tick, and input
    * waits until it reaches zero.
    */
   private int blinkColumn;
   private int blinkCount;
   
   // stuff to remember about selected (source) column
   private byte sourceColumn;
   /**
    * sourceColumn is -1 while nothing is picked; otherwise the picked run is that column's cards
    * from sourceIndex to the end.
    */
   private byte sourceIndex;
   
   // game progression
   private int rowsDealt;
   /**
    * score starts at 500 for a new deal, loses one per move and gains 100 per finished run.
    */
   private int score, moves;
   /**
    * Set while card animations run; the first update without animation then settles the last move,
    * and several input actions are refused meanwhile.
    */
   private boolean endPending = false;
   
   // animation control
   private byte state;
   /**
    * Counts update ticks during dealing and payout so that a card moves only on every fourth tick.
    */
   private int tick = 0;
   /**
    * Left edge of column 0; column c starts at originX + columnWidth * c.
    */
   private int originX;
   
   // text
   private String scoreText, movesText;
   private Bitmap2 scoreLabel;
   private int labelX, labelY;
   private int labelLineHeight;
   
   /**
    * Difficulty 1 to 3, which chooses the variant sequence in initCards.
    */
   private int level;
   
   /**
    * Only allocates empty containers and lays out the labels; the cards are created by initCards
    * inside startLevel, so startLevel has to run before update or paint.
    */
   public SpiderGame( GameCanvas canvas, String name )
   {
      super( canvas, name );
      
      Card.loadResources();
      
      gameType = 2;
      
      cards = new Card[8*13];
      columns = new Vector[COLS];
      for( int i = 0; i < COLS; i++ )
         columns[i] = new Vector();
      dealPile = new Card[DECK_ROWS][COLS];
      completedSets = new Card[SETS];
      
      scoreText = canvas.localize( "LBL_SCORE" ) + ": ";
      movesText = canvas.localize( "LBL_MOVES" ) + ": ";
      
      scoreLabel = canvas.loadImage( "score" );
      labelX = canvas.screenWidth >> 1;
      // canvas.bounds is read as x, y, width, height throughout; the score label sits one pixel
      // above the bottom of that area, and labelY also limits how far spreadColumn lets a column
      // grow.
      labelY = canvas.bounds[1] + canvas.bounds[3] - scoreLabel.getHeight() - 1;
      // The gap between the score and moves lines follows the font height with the system font,
      // and otherwise half the label image height.
      labelLineHeight = TextFormat.systemFont ? canvas.font.getHeight() + 1 : scoreLabel.getHeight() >> 1;
   }
   
   /**
    * Applies the current pick to card flags: the picked run gets compact equal to selected, and in
    * every other non-empty column with a face-up end card the trailing face-up cards get selected
    * set when a drop there would be refused. card is the top of the picked run and is null only
    * when selected is false. Does nothing while sourceColumn is -1.
    */
   private void updateSelection( boolean selected, Card card )
   {
      if( sourceColumn >= 0 )
      {
          Vector column = columns[sourceColumn];
          // select/unselect the picked cards
          int size = column.size();
          for( int i = sourceIndex; i < size; i++ )
          {
              Card c = (Card) column.elementAt( i );
              c.compact = selected;
          }
          
          for( int j = 0; j < COLS; j++ )
          {
              column = columns[j];
              if( column.size() == 0 )  continue;
              if( j == sourceColumn )  continue;
              // valid column
              Card lastCard = (Card) column.lastElement();
              // Empty columns and columns ending face down are never marked.
              if( !lastCard.visible )  continue;
              // visible and not empty
              boolean highlight;
              if( selected ) // mark the columns the selection can't be dropped on
                  highlight = lastCard.rank - card.rank != 1;
              else highlight = false;
              // Example: for a run whose top card has rank 4, a column ending in rank 5 stays
              // unmarked and one ending in rank 8 is marked; only ranks count, not variants.
              for( int i = column.size() - 1; i >= 0; i-- )
              {
                  Card runCard = (Card)column.elementAt(i);
                  if( !runCard.visible )  break;
                  runCard.selected = highlight;
              }
          }
      }
   }

   /**
    * Builds the 104 cards with ids equal to their index, ranks cycling 0 to 12 in blocks of
    * thirteen, while the level decides the variant sequence; any level outside 1 to 3 leaves cards
    * untouched.
    */
   private void initCards( int level )
   {
      int rank = 0;
      int variant = 0;
      
      switch( level )
      {
      case 1:
         // one suit
         for( int i = 0; i < cards.length; i++ )
         {
            cards[i] = new Card();
            cards[i].setCard( 0, rank, i );
            rank++;
            if( rank > 12 )  rank = 0;
         }
         break;
      // The variant switches between 0 and 3 after each block, giving four blocks of each.
      case 2:
         // two suits
         for( int i = 0; i < cards.length; i++ )
         {
            cards[i] = new Card();
            cards[i].setCard( variant, rank, i );
            rank++;
            if( rank > 12 )
            {
                rank = 0;
                variant = variant == 0 ? 3 : 0;
            }
         }
         break;
      // The variant steps 0, 1, 2, 3 after each block and wraps after 3, so each of the four
      // variants gets exactly two of the eight blocks.
      case 3:
         // four suits
         for( int i = 0; i < cards.length; i++ )
         {
            cards[i] = new Card();
            cards[i].setCard( variant, rank, i );
            rank++;
            if( rank > 12 )
            {
                rank = 0;
                variant++;
                if( variant > 3 ) { variant = 0; rank = 0; }
            }
         }
         break;
      }
   }
   
   /**
    * Repositions the face-up tail of a column to fill the space down to labelY. Face-down cards
    * keep their positions, and the first face-up card goes cardGapY below the last face-down one,
    * or to columnTop when the column has no face-down card.
    */
   private void spreadColumn( int colNum )
   {
      final Vector column = columns[colNum];
      if( column.size() == 0 )  return; // nothing to spread
      int posY = columnTop;
      int firstVisible = 0; // first visible card
      for( firstVisible = 0; firstVisible < column.size(); firstVisible++ )
      {
         Card card = (Card) column.elementAt( firstVisible );
         if( !card.visible )
         {
            posY = card.posY;   
            continue;
         }
         if( firstVisible > 0 ) posY += cardGapY;
         break;
      }
      
      // A column of only face-down cards is left as it is.
      if( column.size() - firstVisible < 1 )  return;
      // Example: with labelY 300, a start of 100 and five face-up cards the step is 40, clamped to
      // 25; thirty face-up cards give 6, raised to 8, so the tail may pass labelY.
      int step = (labelY - posY) / (column.size() - firstVisible);
      if( step > MAX_SPREAD_STEP )  step = MAX_SPREAD_STEP;
      if( step < MIN_SPREAD_STEP )  step = MIN_SPREAD_STEP;
      // expand to filling the entire space
      for( int ci = firstVisible; ci < column.size(); ci++ )
      {
         Card card = (Card) column.elementAt( ci );
         card.posY = posY;
         posY += step;
      }
   }
   
   /**
    * Moves the cursor left for 2 and right for 3 to the nearest column it may stop on. With
    * nothing picked it skips empty columns and stops on a column whose end card is face down, or
    * face up and unmarked. With a pick it also stops on empty columns but skips marked columns and
    * those ending face down. At the edge it restarts from the far side by recursing with
    * selectedColumn just outside the range.
    */
   private void moveColumnCursor( int dir )
   {
      switch( dir )
      {
      case 2:
         boolean found = false;
         if( selectedColumn > 0 )
         {
            for( int i = selectedColumn - 1; i >= 0; i-- )
            {
               Vector col = columns[i];
               if( col.size() == 0 )
               {
            	  if( sourceColumn != -1 )
            	  {  // cursor able to move only if there is a column picked
                     selectedColumn = (byte) i;
                     focusCursor();
                     found = true; break;
                  }
                  else continue;
               }
               Card lastCard = (Card) col.lastElement(); 
               // The source column stays reachable during a pick, since updateSelection marks its
               // cards compact rather than selected, which lets the player pick it again to
               // cancel.
               if( (!lastCard.selected && lastCard.visible) || (sourceColumn == -1 && !lastCard.visible) )
               {
                  selectedColumn = (byte) i;
                  focusCursor();
                  found = true; break;
               }
            }
         }
         if( !found )
         {
            // COLS makes the recursive call scan down from column 9; this also runs when the
            // cursor was already at column 0.
            selectedColumn = COLS;
            moveColumnCursor( 2 );
         }
         break;
      case 3:
         found = false;
         if( selectedColumn < COLS - 1 )
         {
            for( int i = selectedColumn + 1; i < COLS; i++ )
            {
               Vector col = columns[i];
               if( col.size() == 0 )
               {
            	  if( sourceColumn != -1 )
            	  {  // cursor able to move only if there is a column picked
                     selectedColumn = (byte) i;
                     focusCursor();
                     found = true; break;
                  }
                  else continue;
               }
               Card lastCard = (Card) col.lastElement(); 
               if( (!lastCard.selected && lastCard.visible) || (sourceColumn == -1 && !lastCard.visible) )
               {
                  selectedColumn = (byte) i;
                  focusCursor();
                  found = true; break;
               }
            }
         }
         if( !found )
         {
            // -1 makes the recursive call scan up from column 0.
            selectedColumn = -1;
            moveColumnCursor( 3 );
         }
         break;
      }
   }
   
   /**
    * Serializes the whole table into one byte array and stores it as record 1, creating the store
    * if needed; any exception is swallowed and play goes on.
    */
   private void saveGame()
   {
      ByteArrayOutputStream b = null; DataOutputStream os = null; RecordStore rs = null;
      try
      {
         rs = RecordStore.openRecordStore( saveName, true );
         b = new ByteArrayOutputStream();
         os = new DataOutputStream( b );
         // Field order here must match the read order in startLevel exactly: five ints, five
         // bytes, eight completed-set ids, sixty deal-pile ids, then per column a count byte and
         // four fields per card.
         os.writeInt( level );
         os.writeInt( score );
         os.writeInt( moves );
         os.writeInt( rowsDealt );
         os.writeInt( setsCompleted );
         
         // Bytes are signed, so a sourceColumn of -1 survives writeByte and readByte unchanged.
         os.writeByte( selectedColumn );
         os.writeByte( sourceColumn );
         os.writeByte( state );
         os.writeByte( sourceIndex );
         os.writeByte( selectedIndex );
         
         // save data for complete cards
         int size = completedSets.length;
         // An unfinished set is written as -1; card ids 0..103 fit in a signed byte.
         for( int i = 0; i < size; i++ )
         {
            if( completedSets[i] == null )
         	  os.writeByte( -1 );
            else os.writeByte( (byte) completedSets[i].id );
         }
         
         // save the deal pile
         for( int i = 0; i < DECK_ROWS; i++ )
            for( int j = 0; j < COLS; j++ )
               os.writeByte( (byte) dealPile[i][j].id );
         
         for( int i = 0; i < COLS; i++ )
         {
            // save data for cards
            Vector column = columns[i];
            // The card count goes before the cards of each column so that the reader knows how
            // many to take.
            int maxCards = column.size(); os.writeByte( maxCards );
            for( int j = 0; j < maxCards; j++ )
            {
            	Card card = (Card) column.elementAt( j );
               os.writeByte( (byte) card.id );
               os.writeBoolean( card.visible );
               os.writeBoolean( card.selected );
               os.writeBoolean( card.compact );
            }
         }

         byte data[] = b.toByteArray();
         // The store is used for this one record only, so an existing store is overwritten at id
         // 1.
         if( rs.getNumRecords() != 0 )
            rs.setRecord( 1, data, 0, data.length );
         else rs.addRecord( data, 0, data.length );
      }
      catch (Exception e)
      {
      }
      finally
      {
         // The streams are closed only if the store opened, because before that they are still
         // null.
         if( rs != null )
            try
            {
               os.close();
               b.close();
            }
            catch (Exception e) 
            {}
        
         os = null; b = null; rs = null;
         System.gc();
      }
   }
   
   /**
    * Grows (0) or shrinks (1) the picked run by moving sourceIndex one card. It then reruns
    * updateSelection so the drop marks match the new top card, and puts the cursor back on the
    * source column. sourceColumn must be set.
    */
   private void resizeSelection( int dir )
   {
      Vector column = columns[sourceColumn];
       // 0 = up
       // 1 = down
       switch( dir )
       {
       case 0: // up
          if( sourceIndex != 0 )
          {
             Card cur = (Card) column.elementAt(sourceIndex);
        	  sourceIndex--;
        	  Card card = (Card) column.elementAt(sourceIndex);
        	  // Growing needs the card above to be face up and exactly one rank higher, of any
        	  // variant; otherwise sourceIndex is restored. Example: a run topped by rank 6 grows
        	  // over a face-up rank 7 but not over a rank 9.
        	  if( card.visible && card.rank - cur.rank == 1 )
        	  {
                 updateSelection( true, card );
              	 needsRepaint = true;
 		         selectedColumn = sourceColumn;
 		         focusCursor();
        	  }
        	  else sourceIndex++;
          }             
          break;
       case 1: // down
          // Shrinking stops at the column's last card, so at least one card stays picked; the card
          // left behind loses its compact flag.
          if( sourceIndex != column.size() - 1 )
          {
             ( (Card) column.elementAt(sourceIndex) ).compact = false;
             sourceIndex++;
             updateSelection( true, (Card)column.elementAt(sourceIndex) );
    	     needsRepaint = true;
      	  	 selectedColumn = sourceColumn;
              focusCursor();
          }
          break;
      }
   }
   
   /**
    * Puts the canvas cursor at offset (17, 25) from the exposed card of selectedColumn, or from
    * the empty slot at columnTop; selectedColumn must be a valid column index.
    */
   private void focusCursor()
   {
      final Vector column = columns[selectedColumn];
      // move the cursor to the last card on the column
      if( column.size() == 0 )
      {
         canvas.setCursor( originX + columnWidth * selectedColumn + 17, columnTop + 25 );
      }
      else
      {
         final Card lastCard = (Card) column.lastElement();
         canvas.setCursor( lastCard.posX + 17, lastCard.posY + 25 );
      }
   }
   
   /**
    * With nothing picked it picks up the trailing run of the cursor column; with a pick it cancels
    * on the same column or moves the run to the cursor column. A move here checks no ranks,
    * because cursor and tap handling avoid columns marked by updateSelection, and update settles
    * the move after the animation.
    */
   private void pickUpOrDrop()
   {
      final Vector column = columns[selectedColumn];
      if( sourceColumn == -1 ) 
      {
         // can be empty when having a deal command
         int maxCards = column.size();
         if( maxCards == 0 ) return;
         Card parent = (Card) column.lastElement();
         
         if( maxCards == 1 )
         {
            parent.compact = true;
            sourceIndex = 0;
         }
         else
         {
            // pick up the whole descending run of visible cards
            int i;
            // Walks up from the second-to-last card while each card is face up and one rank above
            // the card below, of any variant. Example: a column ending face-down, 7, 6, 5 takes
            // the 6 and then the 7 and stops at the face-down card, so sourceIndex points at the
            // 7.
            for( i = column.size() - 2; i >= 0; i-- )
            {
               Card childCard = (Card) column.elementAt(i);
               if( childCard.rank - parent.rank == 1 && childCard.visible )
                  parent = childCard;
               else break;
            }
            // i stops one above the run, or at -1 when the whole column qualifies, so i + 1 is
            // always the run's first index.
            sourceIndex = (byte)( i + 1 );
         }
       
         sourceColumn = selectedColumn;
         updateSelection( true, parent );
         needsRepaint = true;
      }
      else
      {
         // picking the same column cancels the move
         if( selectedColumn == sourceColumn )
         {
            updateSelection( false, null );
            sourceColumn = -1;
            needsRepaint = true;
         }
         else // different column, send them away
         {
        	// The field sourceColumn is left set so update can settle the move once the animations
        	// finish.
        	Vector sourceCards = columns[sourceColumn];
            // The run lands 25 pixels below the target's exposed card, or at columnTop in an empty
            // column; spreadColumn recomputes the spacing when the move settles.
            int baseY = columnTop;
            int baseX = originX + columnWidth*selectedColumn;
            if( column.size() > 0 )
                baseY = (( (Card) column.lastElement()).posY) + 25;
            int delay = 0;
            // Each card is appended to the target at once, but its animation delay is three more
            // than the previous card's, so the run slides over in order; compact is cleared
            // because the cards are no longer picked.
            for( int i = sourceIndex; i < sourceCards.size(); i++ )
            {
               Card card = (Card) sourceCards.elementAt(i);
               card.compact = false;
               card.startMove( baseX, baseY, 0, delay );
               column.addElement( card );
               delay += 3;
               baseY += 25;
            }
            // Cutting the source back to sourceIndex removes exactly the cards appended above.
            sourceCards.setSize( sourceIndex );
            // Every move costs one point.
            moves++;
            score--;
         }
      }
   }
   
   /**
    * Saves the game first, then drops every table reference and releases the shared card
    * resources.
    */
   @Override
   public final void release()
   {
      saveGame(); int i;
      for( i = 0; i < 8 * 13; i++ )
         cards[i] = null;
      cards = null;
      for( i = 0; i < COLS; i++ )
      {
         columns[i].removeAllElements();
         columns[i] = null;
      }
      columns = null;
      dealPile = null;
      completedSets = null;
      scoreLabel = null;
      Card.releaseResources();
      System.gc();
   }
   
   /**
    * Level 0 restores the saved table, levels 1 to 3 build a fresh deck of that difficulty and
    * deal it, and level 4 reshuffles the existing cards at the current level. Each path then lays
    * out the deal pile and the columns, and a new deal is saved at once.
    */
   @Override
   public final void startLevel( int levelNumber )
   {
      if( levelNumber == 0 ) // retrieving data from saved session
      {
         RecordStore rs = null;
         DataInputStream is = null;
         ByteArrayInputStream b = null;
         try
         {
            rs = RecordStore.openRecordStore( saveName, false );
            b = new ByteArrayInputStream( rs.getRecord( 1 ) );
            is = new DataInputStream( b );
            
            // initCards has to run before any card id is read, since ids are resolved through
            // cards.
            level = is.readInt();
            initCards( level );
            score = is.readInt();
            moves = is.readInt();
            rowsDealt = is.readInt();
            setsCompleted = is.readInt();
            
            selectedColumn = is.readByte();
            sourceColumn = is.readByte();
   
            state = is.readByte();
            sourceIndex = is.readByte();
            selectedIndex = is.readByte();
  	        int maxCards = completedSets.length;
  	       
             // bring back the data of the complete cards
  	        for( int i = 0; i < maxCards; i++ )
  	        {
  	           byte cardId = is.readByte();
  	           if( cardId != -1 )
  	           {
  	        	  // Finished sets count as face up.
  	        	  completedSets[i] = cards[cardId];
  	        	  completedSets[i].visible = true;
  	           }
  	           else completedSets[i] = null;
  	        }
  	       
  	        for( int j = 0; j < DECK_ROWS; j++ )
		       for( int i = 0; i < COLS; i++ )
		       {
		          byte cardId = is.readByte();
		          dealPile[j][i] = cards[cardId];
		       }
            
  	        // Cards are appended to whatever the columns already hold, so they must be empty
  	        // beforehand, as resetLevel leaves them.
  	        for( int i = 0; i < COLS; i++ )
  	        {
  	           Vector column = columns[i];
  	           byte count = is.readByte();
  	           for( int j = 0; j < count; j++ )
  	           {
  	              byte cardId = is.readByte();
  	              column.addElement( cards[cardId] );
  	              cards[cardId].visible = is.readBoolean();
  	              cards[cardId].selected = is.readBoolean();
  	              cards[cardId].compact = is.readBoolean();
  	           }
  	        }
         }
         catch (Exception e)
         {
        	// On a missing store or a short record the trace is printed and the table keeps
        	// whatever was read so far.
        	e.printStackTrace();
         }
         finally
         {
            if( rs != null )
               try
               {
                  is.close();
                  b.close();
               }
               catch (Exception e2) 
               {}
          
             is = null; b = null; rs = null;
             System.gc();
         }
      }
      else if( levelNumber < 4 )
      {
         level = levelNumber;
         initCards( level );
         canvas.incrementSetting( level + 13 - 1 );
      }
      
      // shuffle and deal a new game
      if( levelNumber > 0 )
      {
         score = 500;
         moves = 0;
         // Fills the deal pile from row 5 down to row 0 with random unused cards, face down, using
         // the selected flag as the mark for cards already taken.
         for( byte i = DECK_ROWS - 1; i >= 0; i-- )
            for( byte col = 0; col < COLS; col++ )
            {
               int index = GameMidlet.random( 0, 8 * 13 - 1 );
               // A taken index probes upward to the next free card and wraps to 0 at the end; with
               // only 60 of 104 taken, a free card always exists.
               if( cards[index].selected )
               {
         	      while( index < 8 * 13 && cards[index].selected ) index++;
         	      if( index == 8 * 13 )
         	      {
         	         index = 0;
         	         while( index < 8 * 13 && cards[index].selected) index++;
         	      }
               }
               dealPile[i][col] = cards[index];
               cards[index].selected = true;
               cards[index].visible = false;
            }
          
         // The 44 cards left go face down into the columns in turn, so columns 0 to 3 get five
         // cards and 4 to 9 get four. Every card's selected flag is cleared here, including the
         // pile marks set above.
         for( int i = 0, k = 0; i < 8 * 13; i++ )
         {
        	Card c = cards[i];
            if( !c.selected )
            {
         	  columns[k].addElement( c );
               c.visible = false;
         	  k++; if( k > COLS - 1 ) k = 0;
            }
            c.selected = false;
         }
          
         for( int i = 0; i < SETS; i++ )
            completedSets[i] = null;
         rowsDealt = 0;
         setsCompleted = 0;
         selectedColumn = 0;
         sourceColumn = -1;
         // The cursor column restored after the opening deal is 0.
         selectedIndex = selectedColumn;
         canvas.soundPlayer.play( 0, -1 );
         // update deals the first row from here, one card per column, before play starts.
         state = STATE_DEALING;
      }
       
      // place the deal pile
      int dealpileX = canvas.bounds[0] + canvas.bounds[2] - cardGapX - 34;
      int dealpileY = canvas.bounds[1] + canvas.bounds[3] - cardGapY - 50;
      // Only rows not yet dealt (rowsDealt and above) go back on the pile, each row shifted left by
      // cardGapX so the remaining rows show as a fanned stack.
      for( int i = DECK_ROWS - 1; i >= rowsDealt; i-- )
      {
         for( int j = 0; j < COLS; j++ )
         {
        	Card card = dealPile[i][j];
            card.visible = false;
            card.setPosition( dealpileX, dealpileY );
         }
         dealpileX -= cardGapX;
      }
      
      // add already completed game cards
      if( levelNumber == 0 )
      {
         // A restored game puts each finished set at its slot, cardGapX apart, matching the payout
         // target in update.
         for( int i = 0; i < setsCompleted; i++ )
         {
            int posX = canvas.bounds[0] + cardGapX * ( i + 1 );
            dealpileY = canvas.bounds[1] + canvas.bounds[3] - cardGapY - 50;
            completedSets[i].setPosition( posX, dealpileY );
         }
      }
      
      // Ten 34-pixel slots take 340 pixels, so the slack is split over nine gaps and the slot
      // width is added back. Example: a width of 400 leaves 60, gives 6 per gap and a columnWidth
      // of 40.
      columnWidth = canvas.bounds[2] - 340;
      columnWidth /= COLS - 1;
      originX = canvas.bounds[0];
      // On screens narrower than 128 pixels the columns start at the screen edge rather than at
      // the bounds.
      if( canvas.screenWidth < 128 ) originX = 0;
      columnWidth += 34;
      
      columnTop = cardGapY + canvas.bounds[1];
      int cardX = originX;
      for( byte col = 0; col < COLS; col++ )
      {
         int posY = columnTop;
         Vector column = columns[col];
         // Every card is first stacked cardGapY apart, which is the final layout for face-down
         // cards; spreadColumn then fans out any face-up tail.
         byte colSize = (byte) column.size();
         if( colSize != 0 )
         {
            for( byte i = 0; i < colSize; i++ )
            {
               final Card card = (Card) column.elementAt(i);
               card.setPosition( cardX, posY );
               posY += cardGapY;
            }
            if( levelNumber == 0 || levelNumber == 4 )
              spreadColumn(col);
         }

         cardX += columnWidth;
      }
       
      // Only new deals are saved here; a restored game is already in the store.
      if( levelNumber > 0 ) saveGame();
      // During dealing the cursor is left alone, because the deal uses selectedColumn as its
      // column counter.
      if( state == STATE_PLAYING ) focusCursor();
   
      needsRepaint = true;
   }
   
   /**
    * Composes the table into canvas.splashImage only when needsRepaint is set, then copies that
    * image to the screen on every call and draws the blink frame and the cursor or touch title on
    * top.
    */
   @Override
   public final void paint( Graphics g )
   {
      if( needsRepaint )
      {
    	 needsRepaint = false;
    	 Graphics bGraph = canvas.splashImage.getGraphics();
         bGraph.drawImage( canvas.backBuffer, 0, 0, 20 );
         canvas.font.drawString( bGraph, title, canvas.screenWidth>>1, 0, 17 );
   		
         if( !TextFormat.systemFont )
            bGraph.drawImage( scoreLabel, labelX, labelY, 17 );
         canvas.font.drawString( bGraph, scoreText + score, labelX, labelY + 4, 17 );
         canvas.font.drawString( bGraph, movesText + moves, labelX, labelY + labelLineHeight + 1, 17 );
   		
         // Each undealt row is drawn by its first card only; rows sit cardGapX apart, so the stack
         // shows how many deals remain.
         for( int d = dealPile.length - 1; d >= rowsDealt; d-- )
            dealPile[d][0].draw( bGraph );
    		
         for( int d = 0; d < completedSets.length; d++ )
         {
            // completedSets fills without gaps, so the first null ends the list.
            if( completedSets[d] == null ) break;
            if( !completedSets[d].isMoving() )
            	completedSets[d].draw( bGraph );
         }
	     
         for( int i = 0; i < COLS; i++ )
         {
            int size = columns[i].size();
            if( size == 0 )
        	   continue;
        	Vector column = columns[i];
        	for( int j = 0; j < size; j++ )
        	{
        	   final Card card = (Card)column.elementAt(j);
     	      // Moving cards are skipped here, and Card.drawAll is called after all still cards.
     	      if( !card.isMoving() )
           	card.draw( bGraph );
            }
        }
        Card.drawAll( bGraph );
      }
     
      g.drawImage( canvas.splashImage, 0, 0, 20 );
     
      // blink an empty column when dealing is refused
      if( blinkCount > 0 )
      {
    	  // Odd counts draw red and even counts white, so the frame flashes while blinkCount falls
    	  // from 7.
    	  g.setColor( (blinkCount % 2 == 1 ) ? 0xFF0000 : 0xFFFFFF );
          g.drawRect( originX + columnWidth*blinkColumn, columnTop, 34, 50 );
      }
      
      if( canvas.touchMode )
         canvas.paintTitle( g, canvas.localize( "MENU" ) );
      else canvas.paintCursor( g );
   }
   
   /**
    * Maps a tap to the deal pile, to an empty column or to a column's exposed card, and returns
    * true when the tap was used. In touch mode a tap on a column picks up or drops at once.
    * Otherwise the first tap moves the cursor and a second tap on the same column raises an
    * action, while a tap above or below a picked column's end grows or shrinks the pick.
    */
   @Override
   public final boolean pointerPressed( final int x, final int y )
   {
        // Half the space between two column slots, so each column's hit area widens into the gap
        // on both sides.
        int offX = (columnWidth-34) / 2;
	    if( super.pointerPressed( x, y ) )
	       return true;
        
        // tap on the deal pile
        if( rowsDealt < DECK_ROWS )
        {
          // The pile's hit box runs from the next row to be dealt, which is drawn leftmost, to the
          // right edge of the last row.
          int ox = dealPile[rowsDealt][0].posX;
          int oy = dealPile[rowsDealt][0].posY;
          int fx = dealPile[DECK_ROWS - 1][0].posX + 34;
          int fy = dealPile[DECK_ROWS - 1][0].posY + 50;
          if( x > ox && x < fx && y > oy && y < fy )
          {
             canvas.setAction( 35 );
             return true;
          }
        }
        for( byte col = 0; col < COLS; col++ )
        {
           Vector column = columns[col];
           if( column.size() == 0 )
           {
              // An empty column's hit area reaches down only to half of labelY.
              if( x >= originX + (columnWidth * col) - offX
                  && x <= originX + (columnWidth * col) + 34 + offX
                  && y >= columnTop && y <= labelY / 2 )
              {
                  if( canvas.touchMode )
                  {
                     selectedColumn = col;
                     canvas.setAction( 53 );
                  }
                  else if( selectedColumn == col )
                  {
                     canvas.setAction( 53 );
                  }
                  else
                  {
                     selectedColumn = col;
                     focusCursor();
                  }
                  return true;
              }
           }
           else
           {
              Card lastCard = (Card) column.lastElement();
              if( x >= lastCard.posX - offX
                  && x <= lastCard.posX + 34 + offX )
              {
                  if( canvas.touchMode )
                  {
                     // Touch taps count anywhere from columnTop down to 75 pixels below the top
                     // edge of the exposed card.
                     if( y > columnTop && y <= (lastCard.posY + 50 + 25) )
                     {
                     	// A marked column refuses a drop, so the tap is not used.
                     	if( lastCard.selected )
                        	return false;
                    	selectedColumn = col;
                        pickUpOrDrop();
                        // If this tap just picked up the column, adjacent card pairs are walked
                        // from the top until the tap's y lies between upper and lower. Each step
                        // whose upper card is still picked shrinks the pick by one, so the run
                        // ends up starting near the tapped card.
                        if( selectedColumn == sourceColumn && column.size() > 1 )
                        {
                           // extend the selection down to the tapped card
                           int nextIndex = 2;
                           Card upper = (Card)column.elementAt(0);
                           Card lower = (Card)column.elementAt(1);
                           while( y < upper.posY || y > lower.posY )
                           {
                              Card next;
                              if( upper.compact ) resizeSelection(1);
                              if( nextIndex < column.size() )  next = (Card)column.elementAt(nextIndex++); else break;
                              upper = lower; lower = next;
                           }
                        }
                        return true;
                     }
                     return false;
                  }
                  // Without touch mode the tap must land within 25 pixels above or below the
                  // exposed card.
                  if( y >= lastCard.posY - 25 && y <= lastCard.posY + 50 + 25 )
                  {
                     if( !lastCard.selected )
                     {
                        if( selectedColumn == col )
                        {
                           canvas.setAction( 53 );
                        }
                        else
                        {
                           selectedColumn = col;
                           focusCursor();
                        }
                        return true;
                     }
                     else return false;
                  }
                  else if( lastCard.compact )
                  {
                     // Missing that band on a column whose end is picked resizes the pick: above
                     // grows it, below shrinks it.
                     if( y <= lastCard.posY - 25 )
                        resizeSelection( 0 );
                     else resizeSelection( 1 );
                  }
              }
           }
        }
        return false;
   }
   
   /**
    * Runs once per tick. It first settles a finished move once animations stop, then advances the
    * current state. A settle spreads the two affected columns, clears the marks, turns up the
    * source column's new end card and looks for a finished run; a settle with no source column, as
    * after a deal, only respreads all columns.
    */
   @Override
   public final void update()
   {
      // wait for the card animations before settling the move
      if( Card.animateAll() )
      {
          // endPending stays set across animation ticks so that the settle below runs once after
          // they stop.
          endPending = true;
          needsRepaint = true;
      }
      else if( endPending )
      {      
      	 canvas.soundPlayer.stop();

         if( sourceColumn >= 0 )
         {
              boolean allSetsComplete = true;
              // A win shows on the settle after the eighth payout, since payout leaves
              // sourceColumn set to the column it emptied.
              for( int i = 0; i < SETS; i++ )
                   if( completedSets[i] == null )
                   {
                       allSetsComplete = false;
                       break;
                   }
                 
              if( allSetsComplete )
              {
            	  // One settings slot per level keeps the highest score and another is counted up
            	  // per win; the second message is used only when an earlier best existed and was
            	  // beaten.
            	  int oldScore = canvas.settings[level + 19 - 1]; 
                 if( oldScore == 0 || oldScore < score )
              	    canvas.settings[level + 19 - 1] = score;
              	 canvas.settings[level + 16 - 1]++;
              	 canvas.saveSettings();
                  String msg;
                  if( oldScore != 0 && oldScore < score )
                      msg = "WIN_MSG_MS";
                  else msg = "WIN_MSG";
                  canvas.soundPlayer.play( 13, 1 );
                  canvas.showItems( 8, null, canvas.font.wrapText( canvas.localize( msg ), canvas.bounds[2] ), new String[]{ canvas.localize( "OK" ) } );
                  return;
              }
              
              spreadColumn( sourceColumn );
              spreadColumn( selectedColumn );
              updateSelection( false, null );
              // turn up the card left on top of the source column
              Vector col = columns[sourceColumn];
              // The card exposed by the move is turned up only now, after the move animation.
              if( col.size() > 0 )
              {
                 Card c = (Card)col.lastElement();
                 if( !c.visible )
                 {
                    c.visible = true;
                    c.animateInPlace( 4 );
                 }
              }
              sourceColumn = -1;
              
              boolean runFound = false;
              // check columns for a complete King..Ace run of one suit
              for( byte col2 = 0; col2 < COLS; col2++ )
              {
                 Vector column = columns[col2];
                 int size = column.size();
                 // A finished run needs at least 13 cards ending in rank 0. The scan goes upward
                 // while each card is face up, of the same variant and one rank higher, and
                 // succeeds on reaching rank 12; only the first such column is taken per settle.
                 if( size == 0 || size < 13 )  continue;
                 Card lastCard = (Card)column.lastElement();
                 if( lastCard.rank != 0 )
                    continue;
                 // Ace first
                 int variant = lastCard.variant, rank = lastCard.rank;
                 for( int i = size - 2; i >= 0; i-- )
                 {
                    lastCard = (Card)column.elementAt(i);
                    if( !lastCard.visible || lastCard.variant != variant || lastCard.rank - rank != 1 )
                       break;
                    if( lastCard.rank == 12 )
                    {
            	       selectedColumn = col2;
            	       runFound = true; break;
                    }
                    rank = lastCard.rank;
                 }
                 if( runFound )  break;
              }
               
              if( runFound )
              {
                 canvas.soundPlayer.play( 0, -1 );
                 state = STATE_PAYOUT;
                 // Payout sends cards off from the exposed end of the run upward.
                 selectedIndex = (byte) ( columns[selectedColumn].size()-1 );
                 tick = 0;
              }
         }
         else for(int k = 0; k < COLS; k++ ) spreadColumn( k );
         // The cursor is placed again because spreading moved the exposed cards.
         focusCursor();
          endPending = false;
          needsRepaint = true;
      }
      
      switch( state )
      {
      case STATE_DEALING:   // dealing in progress
         // Both animated states act only on every fourth tick, so the ten cards of a row go out
         // four ticks apart.
         if( tick % 4 != 0 )
         {
            tick++;
        	break;
         }
         tick++;
         Card dealt = dealPile[rowsDealt][selectedColumn];
         // The target is cardGapY below the column's current end card, or cardGapY from the top
         // for an empty column, and each dealt card turns face up.
         int moveY = (columns[selectedColumn].size() == 0) ? cardGapY : (( (Card)columns[selectedColumn].lastElement()).posY+cardGapY);
         columns[selectedColumn].addElement( dealt );
         dealt.moveTo( originX + selectedColumn * columnWidth, moveY, 2 );
         dealt.visible = true;
         // After column 9 the cursor goes back to the column kept in selectedIndex and the next
         // row becomes current; the sound restarts after the first card of a row.
         selectedColumn++;
         if( selectedColumn == COLS )
         {
            tick = 0;
            selectedColumn = selectedIndex;
            state = STATE_PLAYING;
            rowsDealt++;
            canvas.soundPlayer.stop();
         }
         else if( selectedColumn == 1 )
            canvas.soundPlayer.play( 0, -1 );
         needsRepaint = true;
         break;
      case STATE_PAYOUT: // moving a completed run off the table
         if( tick % 4 != 0 )
         {
            tick++;
        	break;
         }
         tick++;
         Card sent = (Card)columns[selectedColumn].elementAt(selectedIndex);
         sent.moveTo( canvas.bounds[0] + cardGapX * ( setsCompleted + 1 ), canvas.bounds[1] + canvas.bounds[3] - cardGapY - 50, 3 );
         // Example: with a 20-card column ending in a full run, payout starts at index 19;
         // sentCount reaches 13 once index 7, the rank 12 card, is sent, and the column is cut to
         // 7 cards.
         int sentCount = columns[selectedColumn].size() - selectedIndex;
         if( sentCount == 13 )
         {
        	tick = 0;
        	completedSets[setsCompleted] = sent;
        	setsCompleted++;
        	// Setting sourceColumn makes the next settle spread this column, turn up its new end
        	// card and check for a win.
        	sourceColumn = selectedColumn;
        	columns[selectedColumn].setSize( selectedIndex );
        	score += 100;
        	state = STATE_PLAYING;
         }
         else
         {
            selectedIndex--;
            canvas.soundPlayer.play( 0, 1 );
         }
         break;
       
      default:
   		 // While a refused deal is flashing, pendingAction is kept and handled once the count
   		 // reaches zero.
   		 if( blinkCount > 0 )
   		 {
   		    blinkCount--;
   			break;
   		 }
   		 
        	switch( canvas.mapKeyToAction( canvas.pendingAction ) )
        	{
        	case 1: // deal a new row
        	   // Dealing is refused while a move is settling or once all six rows are out, and an
        	   // empty column refuses it by flashing that column.
        	   if( endPending || rowsDealt >= DECK_ROWS ) break;
        	   // dealing needs a card in every column
        	   boolean canDeal = true;
        	   for( int j = 0; j < COLS; j++ )
        	   {
        	   	  if( columns[j].size() == 0 )
        		  {
        			blinkCount = 7; blinkColumn = j;
         			canDeal = false;
             		break;
              	  }
        	   }
        	   
        	   if( canDeal )
        	   {
        		 // The cursor column is kept for after the deal, and a pending pick is cancelled
        		 // by picking its own column again; dealing then starts at column 0.
        		 selectedIndex = selectedColumn;
        		 if( sourceColumn != -1 )
        		 {
        		    // drop the current selection back on its column
        		    selectedColumn = sourceColumn;
        		    pickUpOrDrop();
        		 }
        		 canvas.soundPlayer.play( 0, -1 );
        		 selectedColumn = 0;
        		 state = STATE_DEALING;
        	   }
        	   break;
        	case 2:
        	   if( !endPending && sourceColumn >= 0 )
           		  this.resizeSelection( 0 );
        	   break;
        	case 3:
        	   if( !endPending && sourceColumn >= 0 )
        		  this.resizeSelection( 1 );
        	   break;
        	case 4:
   		       this.moveColumnCursor( 2 );
        	   break;
        	case 5:
        	   this.moveColumnCursor( 3 );
        	   break;
        	case 10:
        	   if( !endPending )
        	      pickUpOrDrop();
        	   break;
            case 12:
            case 13:
               if( !endPending )
            	   canvas.showExitMenu();
               break;
        	}
        	// The action is overwritten after each pass so it is handled only once.
        	canvas.pendingAction = 999999;
        	break;
      }
   }
   
   /**
    * Empties the deal pile, the columns and the finished sets. Level 0 then reshuffles the current
    * cards through startLevel 4; any other value drops the cards and reloads the saved game
    * through startLevel 0.
    */
   @Override
   public final void resetLevel( int levelNumber )
   {
      for( int i = DECK_ROWS - 1; i >= 0; i-- )
         for( int j = 0; j < COLS; j++ )
        	dealPile[i][j] = null;
	  
      for( int i = 0; i < COLS; i++ )
         columns[i].removeAllElements();
   
      for( int i = 0; i < SETS; i++ )
         completedSets[i] = null;
       
      if( levelNumber == 0 )
      {
       	 // The shuffle in startLevel uses selected as its taken mark, so every flag must start
       	 // false.
       	 for( int i = 0; i < 8 * 13; i++ )
       	    cards[i].selected = false;
     	 System.gc();
     	 startLevel( 4 );
      }
      else
      {
     	 for( int i = 0; i < 8 * 13; i++ )
     	    cards[i] = null;
      	 System.gc();
      	 startLevel( 0 );
      }	
      canvas.incrementSetting( level + 13 - 1 );
   }
   
   @Override
   public final void refreshCursor()
   {
      focusCursor();
   }
   
   /**
    * Deletes the saved game; if there is no store, the resulting exception is ignored.
    */
   @Override
   public final void clearSave()
   {
      try
      {
         RecordStore.deleteRecordStore( saveName );
      }
      catch (Exception e) 
      {}
   }
   
   @Override
   public final void onResume() {}
}
