/*
 * Runs a mine-clearing game on a scrollable grid of 32-pixel cells, with a minimap above it that
 * uses one pixel per cell. startLevel picks a board size and initBoard lays out the screen, then
 * calls resetLevel to clear the cells and place the mines. The host then drives update, which
 * advances the timer, steps animations and handles the pending key action. It also drives paint,
 * which draws a cached image that is rebuilt only when needsRepaint is set. Each cell holds a byte
 * state in cellState; a cell whose animation is running sits in revealQueue with its frame in
 * cellAge, and a cellAge of 100 marks it settled. pointerPressed turns taps into cursor moves,
 * scrolling, or posted key actions that update then carries out.
 */
package com.jalrorel.game.wingames3in1;

import java.util.Vector;

public final class MinesweeperScreen extends GameScreen {
    
    /**
     * Frame strips into colorImg, indexed by cellAge while a cell in state 3 animates; update()
     * ends the animation at flagFrames.length.
     */
    private static int []flagFrames = {0, 1, 2, 3, 4, 5, 6, 7, 8 };
    /**
     * Frame strip used while a cell in state 2 animates, ended at questionFrames.length.
     */
    private static int []questionFrames = {7, 6, 5, 4, 9, 10, 11, 12 };
    
    // board
    private int boardX, boardY, boardWidth, boardHeight;
    /**
     * Numbers of cell rows and columns shown at once; each equals rows or cols when the board
     * fits, otherwise it is smaller to leave room for the scroll margins.
     */
    private int visibleRows, visibleCols;
    
    /**
     * Is 0 while playing and becomes 1 when a mine is opened; 1 blocks further marking and
     * opening, and it triggers the loss sound once the mine animation ends.
     */
    private byte gameState;
    /**
     * Starts at rows*cols and drops once per opened cell and once per state-3 mark placed on a
     * mine; update declares a win when it equals flagsLeft.
     */
    private int safeCellsLeft;
    /**
     * The level passed to startLevel: 0 to 2 are fixed sizes that keep statistics, and 3 is a
     * random size.
     */
    private int difficulty;
    
    
    // minimap
    private Bitmap2 minimapImg;
    /**
     * Drawing context on minimapImg, kept so that paint and resetLevel can redraw the cell pixels
     * without rebuilding the frame.
     */
    private Graphics minimapGraphics;
    /**
     * Half the corner image size; the minimap's cell area starts this far in from its left and top
     * edges.
     */
    private int borderX, borderY;
    
    
    /**
     * Stays false until the first open action, so the clock does not run while the player only
     * moves or marks.
     */
    private boolean timerStarted;
    /**
     * Touch tool 1 to 3, equal to the button index plus one in paint and pointerPressed.
     */
    private int selectedTool;
    
    /**
     * True where a mine lies, indexed [row][col]; only resetLevel with mode 0 rewrites it.
     */
    private boolean mines[][];
    /**
     * Animation frame of a queued cell, raised by one per update; 100 means settled, paint caches
     * only cells at 100, and drawBoard draws the others every frame.
     */
    private byte cellAge[][];
    /**
     * Mine count around each opened cell, filled by floodReveal and read by paint to choose the
     * digit frame.
     */
    private byte neighbours[][];
    /**
     * Per-cell state: 0 closed, 1 opened, 3 marked and counted against flagsLeft, 2 the step after
     * 3 in the mark cycle, 5 a shown mine, and 4 a state-3 mark on a safe cell after a loss.
     */
    private byte cellState[][];
    /**
     * Marks the player may still place; marking does not check it, so it can fall below zero.
     */
    private int flagsLeft;
    private int mineCount;
    /**
     * Board cell under the cursor, in absolute board coordinates rather than relative to the view.
     */
    private int cursorRow, cursorCol;
    /**
     * Top-left board cell of the visible window; scrolling changes it together with the cursor, so
     * the cursor keeps its screen position.
     */
    private int viewRow, viewCol;
    
    private int rows;
    private int cols;
    
    /**
     * Whole seconds shown by the timer, stored as the best time after a win.
     */
    private int seconds;
    /**
     * elapsedMs holds milliseconds not yet counted into seconds; lastTimeMs is the clock reading
     * at the previous update and is reset on resume so that paused time is skipped.
     */
    private long elapsedMs, lastTimeMs;
    
    /**
     * Animating cells, each stored as a Short of (row << 8) + col; row 3, col 5 gives 773, which
     * decodes as 773 & 0xff = 5 and 773 >> 8 = 3, so col must stay below 256.
     */
    private Vector revealQueue = new Vector();

    /**
     * Frame strip for a cell turning back to state 0, ended at unmarkFrames.length.
     */
    private final int unmarkFrames[] = {11, 10, 9, 4, 3, 2, 1, 0 };
    
    // board is animating
    private boolean animating = false;
    /**
     * Set on the update where animations end with a winning count; the win message then waits for
     * the next update, which gives one update with needsRepaint set before the dialog opens.
     */
    private boolean winPending = false;
    
    
    private Bitmap2 textImg;
    private int textHalfWidth;
    private int textWidth;
    private Bitmap2 tilesImg;
    /**
     * Strip of eight equal opening-animation frames, each rotWidth wide.
     */
    private Bitmap2 rotImg;
    private int rotWidth, rotHeight;
    /**
     * Offsets that centre one rotImg frame inside a 32-pixel cell.
     */
    private int rotOffsetY, rotOffsetX;

    private Bitmap2 bombImg;
    /**
     * Shifts the 38-pixel mine frames up and left by 3, which centres them over a 32-pixel cell
     * since (38 - 32) / 2 = 3.
     */
    private int bombOffset;
    
    private Bitmap2 numImg;
    /**
     * numImg is split into eight digit frames, one for each neighbour count from 1 to 8.
     */
    private int numWidth, numHeight;
    private int numOffsetX, numOffsetY;
    
    private Bitmap2 horizImg;
    /**
     * horizImg stacks two strips of this height; paint shows the upper one above the board and the
     * lower one below it.
     */
    private int horizHeight;
    private Bitmap2 vertImg;
    /**
     * vertImg holds two side-by-side strips of this width; the left one is used for the left
     * margin and the right one for the right margin.
     */
    private int vertWidth;
    private Bitmap2 colorImg;

    /**
     * Loads every image once and derives frame sizes and centring offsets from them; the
     * board-dependent state waits for startLevel.
     */
    public MinesweeperScreen(GameCanvas canvas, String title) {
        super(canvas, title);
        gameType = 0;
        
        textImg = canvas.loadImage("ms_text");
        textHalfWidth = textImg.getWidth() >> 1;
        textWidth = textImg.getWidth();
        tilesImg = canvas.loadImage("ms_tiles");
        rotImg = canvas.loadImage("ms_rot");
        rotWidth = rotImg.getWidth() / 8;
        rotHeight = rotImg.getHeight();
        // Centres a frame in a cell; for example, a 24-pixel frame gets (32 - 24) >> 1 = 4.
        rotOffsetX = (32 - rotWidth) >> 1;
        rotOffsetY = (32 - rotHeight) >> 1;
        
        bombImg = canvas.loadImage("bomb");
        bombOffset = -3;
        
        numImg = canvas.loadImage("ms_num");
        numWidth = numImg.getWidth() >> 3;
        numHeight = numImg.getHeight();
        numOffsetX = (32 - numWidth) >> 1;
        numOffsetY = (32 - numHeight) >> 1;
        
        horizImg = canvas.loadImage("horiz");
        horizHeight = horizImg.getHeight() >> 1;
        vertImg = canvas.loadImage("vert");
        vertWidth = vertImg.getWidth() >> 1;
        
        colorImg = canvas.loadImage("coloring");
    }
    
    
    /**
     * Opens a closed cell, counts the mines among its eight neighbours and, when there are none,
     * recurses into all eight. Out-of-range cells and cells not in state 0 end the recursion, and
     * state 1 is set before recursing so that no cell is visited twice. Only cells inside the
     * visible window are queued at frame anim; the rest keep cellAge 100 and appear settled when
     * scrolled into view.
     */
    private void floodReveal(int row, int col, byte anim) {
        if (row < 0 ||
            row >= rows ||
            col < 0 ||
            col >= cols)
            return;
        
        // Marked, opened and mine cells are left alone, so a flood stops at marks.
        if (cellState[row][col] != 0)
            return;
        
        byte count = 0;
        
        // Each test checks the edge first so the neighbour index stays in range; a corner cell
        // therefore tests only three neighbours.
        if (row > 0 && col > 0 && mines[row-1][col-1]) count++;
        if (row > 0 && mines[row-1][col]) count++;
        if (row > 0 && col < cols - 1 && mines[row-1][col+1]) count++;
        if (col > 0 && mines[row][col-1]) count++;
        if (col < cols - 1 && mines[row][col+1]) count++;
        if (row < rows - 1 && col > 0 && mines[row+1][col-1]) count++;
        if (row < rows - 1 && mines[row+1][col]) count++;
        if (row < rows - 1 && col < cols - 1 && mines[row+1][col+1]) count++;
        
        cellState[row][col] = 1;
        neighbours[row][col] = count;
        if (row >= viewRow && 
            row < viewRow + visibleRows &&
            col >= viewCol &&
            col < viewCol + visibleCols) {
            cellAge[row][col] = anim;
            revealQueue.addElement( new Short((short) ((row << 8) + col)) );
        }
        
        // Counted for every opened cell, including those outside the view.
        safeCellsLeft--;
        
        // Example: a cell with one mine diagonally below gets count 1 and stops here; a count of 0
        // spreads to all neighbours, and the spread stops at numbered cells.
        if (count == 0) {
            floodReveal(row - 1, col - 1, anim);
            floodReveal(row - 1, col, anim);
            floodReveal(row - 1, col + 1, anim);
            
            floodReveal(row, col - 1, anim);
            floodReveal(row, col + 1, anim);
            
            floodReveal(row + 1, col - 1, anim);
            floodReveal(row + 1, col, anim);
            floodReveal(row + 1, col + 1, anim);
        }
    }

    
    /**
     * Stores the board size, builds the framed minimap image, sizes and centres the visible
     * window, then calls resetLevel(0) to clear the cells and place mines. paint and update both
     * rely on the arrays, minimap and layout made here.
     */
    private void initBoard(int rows, int cols, int mineTotal) {
        this.rows = rows;
        this.cols = cols;
        mineCount = mineTotal;
        flagsLeft = mineTotal;
        
        selectedTool = 1;
        
        Bitmap2 cornerImg = canvas.loadImage("fr_corn");
        Bitmap2 topImg = canvas.loadImage("fr_top");
        Bitmap2 sideImg = canvas.loadImage("fr_side");
        int pieceWidth, pieceHeight;
        // The corner image covers both borders, so its half sizes give the border thickness.
        borderX = cornerImg.getWidth() >> 1;
        borderY = cornerImg.getHeight() >> 1;
        int mapWidth, mapHeight;
        // One minimap pixel per cell, plus a border on each side.
        mapWidth = this.cols + borderX + borderX;
        mapHeight = this.rows + borderY + borderY;
        
        minimapImg = Bitmap2.createImage(mapWidth, mapHeight);
        minimapGraphics = minimapImg.getGraphics();
        
        minimapGraphics.setColor(0x00771500);
        minimapGraphics.fillRect(borderX, borderY, this.cols, this.rows);
        
        pieceWidth = topImg.getWidth(); 
        pieceHeight = topImg.getHeight();
        
        // Tiles the top and bottom edges from borderX onward; the extra piece drawn from the right
        // edge covers the gap the tiling leaves.
        for (int i = borderX; i < mapWidth - borderX - borderX; i += pieceWidth) {
            minimapGraphics.drawImage(topImg, i, 0, 20);
            minimapGraphics.drawImage(topImg, i, mapHeight - pieceHeight, 20);
        }
        int x = mapWidth - borderX;
        minimapGraphics.drawImage(topImg, x, 0, 24);
        minimapGraphics.drawImage(topImg, x, mapHeight - pieceHeight, 24);
        
        pieceHeight = sideImg.getHeight();
        
        pieceWidth = sideImg.getWidth();
        for (int i = borderY; i < mapHeight - borderY - borderY; i += pieceHeight) {
            minimapGraphics.drawImage(sideImg, 0, i, 20);
            minimapGraphics.drawImage(sideImg, mapWidth - pieceWidth, i, 20);
        }
        int y = mapHeight - borderY;
        minimapGraphics.drawImage(sideImg, 0, y, 36);
        minimapGraphics.drawImage(sideImg, mapWidth - pieceWidth, y, 36);
        
        // Each corner is clipped to its borderX-by-borderY box and drawn against the matching
        // corner of the map, so only the part of cornerImg that belongs to that corner shows.
        minimapGraphics.setClip(0, 0, borderX, borderY);
        minimapGraphics.drawImage(cornerImg, 0, 0, 20);
        minimapGraphics.setClip(0, mapHeight - borderY, borderX, borderY);
        minimapGraphics.drawImage(cornerImg, 0, mapHeight, 36);
        minimapGraphics.setClip(mapWidth - borderX, 0, borderX, borderY);
        minimapGraphics.drawImage(cornerImg, mapWidth, 0, 24);
        minimapGraphics.setClip(mapWidth - borderX, mapHeight - borderY, borderX, borderY);
        minimapGraphics.drawImage(cornerImg, mapWidth, mapHeight, 40);
        
        minimapGraphics.setClip(0, 0, mapWidth, mapHeight);
        
        System.gc();
        
        safeCellsLeft = rows * cols;
        
        this.mines = new boolean[rows][cols];
        cellState = new byte[rows][cols];
        cellAge = new byte[rows][cols];
        neighbours = new byte[rows][cols];
        
        visibleCols = canvas.bounds[2] / 32;
        // Height left for the board after the minimap, which is 2*borderY + rows pixels tall;
        // touch mode also reserves 64 pixels for the tool buttons.
        int freeHeight = canvas.bounds[3] - borderY - borderY - rows;
        if (canvas.touchMode)
            freeHeight -= 64;
        
        visibleRows = freeHeight / 32;
        
        // If the board does not fit, a column is taken off each side to leave room for the scroll
        // margins drawn in paint().
        if (visibleCols >= cols) {
            visibleCols = cols;
        } else {
            visibleCols -= 2;
        }
        
        // Example: a bounds width of 240 gives 7 columns; a 10-column board then shows 5, so
        // boardWidth is 160 and boardX sits 40 pixels in.
        boardWidth = visibleCols << 5;
        boardX = canvas.bounds[0] + ((canvas.bounds[2] - boardWidth) >> 1);
        
        // When the rows do not fit, one row is dropped. Example: a freeHeight of 230 gives 7 rows,
        // so a 16-row board shows 6, which is 192 pixels, offset (230 - 192) >> 1 = 19 below the
        // minimap.
        if (visibleRows >= rows) {
            visibleRows = rows;
        } else {
            visibleRows--;
        }
        
        boardHeight = visibleRows << 5;
        
        // The board starts below the minimap, which paint draws at bounds[1].
        boardY = canvas.bounds[1] + borderY + borderY + rows;
        boardY += (freeHeight - boardHeight) >> 1;
        
        // Pushes the board below the 64-pixel tool row that was taken out of freeHeight; paint
        // draws the buttons 48 pixels above boardY.
        if (canvas.touchMode)
            boardY += 64;
        
        resetLevel(0);
    }
    
    
    /**
     * Stops any sound in progress, then starts sfx with a play count argument of 1.
     */
    private void playSfx(int sfx, int count) {
        canvas.soundPlayer.stop();
        canvas.soundPlayer.play(sfx, 1);
    }
    
    /**
     * Draws every queued cell at its current frame over the cached board. Each case clips to one
     * frame of a horizontal strip and shifts the image left by frame index times frame width; for
     * example, colorImg frame 2 is drawn 64 pixels left of the cell. The clip is reset after each
     * cell because clipRect only narrows it.
     */
    private void drawBoard(Graphics g) {
        int x, y, x0, y0;
        
        // The clip reaches 16 pixels past the board on every side, which is the room the
        // half-shown margin cells use.
        g.setClip(boardX - 16, boardY - 16, boardWidth+32, boardHeight+32);
    
        int col;
        short val;
        
        for (int i=revealQueue.size()-1; i>=0; i--) {
            val = ((Short)(revealQueue.elementAt(i))).shortValue();
            
            col = val & 0xff;
            int row = val >> 8;
    
            if (cellAge[row][col] < 0)
                continue;
    
            x = boardX + ((col - viewCol) << 5);
            y = boardY + ((row - viewRow) << 5);
            switch(cellState[row][col]) {
                case 0:
                    g.clipRect(x, y, 32, 32);
                    // State 0 in the queue is a state-2 cell returning to closed; unmarkFrames
                    // maps its frame count to a colorImg column.
                    g.drawImage(colorImg, x - (unmarkFrames[cellAge[row][col]] << 5), y, 20);
                    break;
                    
                case 1: 
                    x0 = x + rotOffsetX;
                    y0 = y + rotOffsetY;
                    g.clipRect(x0, y0, rotWidth, rotHeight);
                    // rotImg frames are rotWidth apart, so the age is used directly as the frame
                    // index.
                    g.drawImage(rotImg, x0 - rotWidth * cellAge[row][col], y0, 20);
                    
                    break;
                    
                case 2: 
                    g.clipRect(x, y, 32, 32);
                    g.drawImage(colorImg, x - (questionFrames[cellAge[row][col]] << 5), y, 20);
                    break;
                    
                case 3: 
                    g.clipRect(x, y, 32, 32);
                    g.drawImage(colorImg, x - (flagFrames[cellAge[row][col]] << 5), y, 20);
                    break;
                    
                case 4: break;
                    
                case 5: 
                    x0 = x + bombOffset;
                    y0 = y + bombOffset;
                    g.clipRect(x0, y0, 38, 38);
                    // Mine frames are 38 pixels wide; frames 0 to 6 play before update settles the
                    // cell at age 7.
                    g.drawImage(bombImg, x0 - 38*cellAge[row][col], y0, 20 );
                    break; 
               
            }
            g.setClip(boardX - 16, boardY - 16, boardWidth+32, boardHeight+32);
        }
    }

    /**
     * Places the canvas cursor at the pixel centre of cell (cursorRow, cursorCol) under the
     * current view; the +16 makes the 32-pixel steps in update land on cell centres.
     */
    private void scrollToCursor() {
        canvas.setCursor(
                boardX + ((cursorCol - viewCol) << 5) + 16, 
                boardY + ((cursorRow - viewRow) << 5) + 16);
    }
    
    /**
     * Drops the loaded images and board arrays so the collector can reclaim them.
     */
    @Override
    public final void release() {
        textImg  = null;
        tilesImg = null;
        rotImg   = null;
        bombImg  = null;
        numImg   = null;
        horizImg = null;
        vertImg  = null;
        colorImg = null;
        
        mines = null;
        cellState = null;
        cellAge = null;
        neighbours = null;
        
        System.gc();
        
    }
    
    
    /**
     * Sets difficulty before calling initBoard because resetLevel, which initBoard calls, reads
     * it. Levels 0 to 2 use a fixed row count, column count and mine count; level 3 draws a random
     * size, and resetLevel then replaces the mine count passed here.
     */
    @Override
    public final void startLevel(int level) {
        difficulty = level;
        switch (level) {
            case 0: initBoard(10, 10,  12); break;
            case 1: initBoard(16, 16,  40); break;
            case 2: initBoard(16, 30,  99); break;
            case 3: initBoard(GameMidlet.random(9, 20),
                             GameMidlet.random(9, 30),
                             GameMidlet.random(10, 100)); break;
        }
    }
    
    
    /**
     * When needsRepaint, rebuilds the cached splash image with the background, counters, buttons, settled
     * cells, scroll margins and minimap. Each frame then draws that image, the animating cells and
     * the timer.
     */
    @Override
    public final void paint(Graphics g) {
        int x, y, x0;
        boolean marginLeft = false;
        boolean marginRight = false;
        boolean marginUp = false;
        boolean marginDown = false;
        
        if (needsRepaint) {
            needsRepaint = false;
            Graphics splashGraphics = canvas.splashImage.getGraphics();
            // screen
            splashGraphics.drawImage(canvas.backBuffer, 0, 0, 20);
            
            canvas.font.drawString(splashGraphics, title, canvas.screenWidth >> 1, 0, 17);
            
            // With the system font, the counter boxes are black rectangles with an outline;
            // otherwise textImg supplies them. The left box holds flagsLeft, and the right one
            // holds the timer, which is drawn every frame further down.
            if (TextFormat.systemFont) {
                splashGraphics.setColor(0);
                splashGraphics.fillRect(canvas.bounds[0] + (canvas.bounds[2] >> 2) - 6 - textHalfWidth, canvas.bounds[1] - 8, textWidth, canvas.font.getHeight()+2);
                splashGraphics.fillRect(canvas.bounds[0] + canvas.bounds[2] - (canvas.bounds[2] >> 2) + 6 - textHalfWidth, canvas.bounds[1] - 8, textWidth, canvas.font.getHeight()+2);
                splashGraphics.setColor(0x00e8a24e);
                splashGraphics.drawRect(canvas.bounds[0] + (canvas.bounds[2] >> 2) - 6 - textHalfWidth, canvas.bounds[1] - 8, textWidth, canvas.font.getHeight()+2);
                splashGraphics.drawRect(canvas.bounds[0] + canvas.bounds[2] - (canvas.bounds[2] >> 2) + 6 - textHalfWidth, canvas.bounds[1] - 8, textWidth, canvas.font.getHeight()+2);
                canvas.font.drawString(splashGraphics, ""+flagsLeft, canvas.bounds[0] + (canvas.bounds[2] >> 2) - 6, canvas.bounds[1] - 6, 17);
            } else {
                splashGraphics.drawImage(textImg, canvas.bounds[0] + (canvas.bounds[2] >> 2) - 6, canvas.bounds[1], 17);
                splashGraphics.drawImage(textImg, canvas.bounds[0] + canvas.bounds[2] - (canvas.bounds[2] >> 2) + 6, canvas.bounds[1], 17);
                canvas.font.drawString(splashGraphics, ""+flagsLeft, canvas.bounds[0] + (canvas.bounds[2] >> 2) - 6, canvas.bounds[1] + 2, 17);
            }

            if (canvas.touchMode) {
                // Three 32-pixel buttons 64 pixels apart span 32 + 64 + 64 = 160 pixels, so this
                // centres them; they sit 48 pixels above the board.
                x = (canvas.screenWidth - 160) >> 1;
                y = boardY - 32 - 16;
                for (int i=0; i<3; i++) {
                    if (i == (selectedTool - 1)) {
                        splashGraphics.setColor(0);
                        splashGraphics.fillRect(x - 3, y - 3, 32 + 3, 32 + 3);
                    }
                    splashGraphics.setClip(x, y, 32, 32);
                    // Button i shows tile frame i + 1, the same picture as cell state i + 1.
                    splashGraphics.drawImage(tilesImg, x - ((i + 1) << 5), y, 20);
                    splashGraphics.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
                    x += 32 + 16 + 16;
                }
            }
            
            x = boardX;
            y = boardY;
            
            int firstRow, firstCol, endRow, endCol;
            firstRow = 0;
            firstCol = 0;
            endRow = visibleRows;
            endCol = visibleCols;

            // When the view is not at an edge, an extra row or column of cells is drawn just
            // outside it, half visible inside the 16-pixel clip border. These tests are what keep
            // the indexes viewRow - 1, viewCol - 1, viewRow + visibleRows and viewCol +
            // visibleCols in range.
            if (viewRow > 0) {
                y -= 32;
                firstRow = -1;
                marginUp = true;
            }
            
            if (viewCol > 0) {
                x -= 32;
                firstCol = -1;
                marginLeft = true;
            }
            
            if (viewRow + visibleRows < rows) {
                endRow++;
                marginDown = true;
            }
            
            if (viewCol + visibleCols < cols) {
                endCol++;
                marginRight = true;
            }
            splashGraphics.setClip(boardX - 16, boardY - 16, boardWidth+32, boardHeight+32);
            for (int row=firstRow; row<endRow; row++) {
                x0 = x;
                for (int col=firstCol; col<endCol; col++, x0 += 32) {
                    byte hint;
                    // corners between two scroll margins stay empty
                    if (marginUp && marginLeft && row == firstRow && col == firstCol)
                        continue;
                    
                    if (marginUp && marginRight && row == firstRow && col == endCol-1) 
                        continue;
                    
                    if (marginDown && marginLeft && row == endRow - 1 && col == firstCol)
                        continue;
                    
                    if (marginDown && marginRight && row == endRow - 1 && col == endCol-1)
                        continue;
                    
                    // Cells still animating are left out of the cache; drawBoard paints them each
                    // frame, and the rebuild that follows the end of their animation adds them.
                    if (cellAge[viewRow + row][viewCol + col] != 100) 
                        continue;
                    
                    // hint stays -1 for any cell that is not opened, so no digit is drawn on
                    // closed or marked cells.
                    hint = -1;
                    if (cellState[viewRow + row][viewCol + col] == 1)
                        hint = neighbours[viewRow + row][viewCol + col];
                    
                    if (cellState[viewRow + row][viewCol + col] == 5) {
                        splashGraphics.clipRect(bombOffset + x0, bombOffset + y, 38, 38);
                        // A settled mine uses frame 6, the last frame drawBoard shows before it
                        // settles.
                        splashGraphics.drawImage(bombImg, bombOffset + x0 - (38 * 6), bombOffset + y, 20);
                    } else {
                        splashGraphics.clipRect(x0, y, 32, 32);
                        // tilesImg is a strip indexed by cell state, with 32 pixels per state.
                        splashGraphics.drawImage(tilesImg, x0 - (cellState[viewRow + row][viewCol + col] << 5), y, 20);
                        
                        if (hint > 0) {
                            splashGraphics.clipRect(numOffsetX + x0, numOffsetY + y, numWidth, numHeight);
                            // Count n uses digit frame n - 1; a count of 0 draws no digit.
                            splashGraphics.drawImage(numImg, (numOffsetX + x0) - ((hint - 1) * numWidth), numOffsetY + y, 20);
                        }
                    }
                    
                     splashGraphics.setClip(boardX - 16, boardY - 16, boardWidth+32, boardHeight+32);
                }
                
                y += 32;
            }
        
            splashGraphics.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
            
            if (marginUp) {
                splashGraphics.setClip(boardX, boardY - 16, boardWidth, horizHeight);
                splashGraphics.drawImage(horizImg, canvas.screenWidth >> 1, boardY - 16, 17);
            }
            
            if (marginDown) {
                splashGraphics.setClip(boardX, boardY + boardHeight + 16 - horizHeight, boardWidth, horizHeight);
                splashGraphics.drawImage(horizImg, canvas.screenWidth >> 1, (boardY + boardHeight + 16 - horizHeight) - horizHeight, 17);
            }
            
            if (marginLeft) {
                splashGraphics.setClip(boardX - 16, boardY, vertWidth, boardHeight);
                splashGraphics.drawImage(vertImg, boardX - 16, boardY, 20);
            }
            
            if (marginRight) {
                splashGraphics.setClip(((boardX + boardWidth) + 16) - vertWidth, boardY, vertWidth, boardHeight);
                splashGraphics.drawImage(vertImg, (((boardX + boardWidth) + 16) - vertWidth) - vertWidth, boardY, 20);
            }
            
            splashGraphics.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
            
            // minimap
            minimapGraphics.setColor(0x00771500);
            // Repainted from scratch on every cache rebuild: closed cells keep the background
            // colour, mines are black and every other state is orange.
            minimapGraphics.fillRect(borderX, borderY, cols, rows);
            for (int row=0; row<rows; row++) {
                for (int col=0; col<cols; col++) {
                    int clr = 0;
                    if (cellState[row][col] == 5) {
                        clr = 0x00000000;
                    } else if (cellState[row][col] == 0) {
                        continue;
                    } else {
                        clr = 0x00D46A00;
                    }
                    minimapGraphics.setColor(clr);
                    // A line from a point to itself sets one pixel.
                    minimapGraphics.drawLine(borderX + col, borderY + row, borderX + col, borderY + row);
                }
            }
            // The view rectangle is drawn only when part of the board is hidden.
            if ((visibleRows < rows)   ||
                (visibleCols < cols)) {
                minimapGraphics.setColor(0);
                minimapGraphics.drawRect(borderX + viewCol, borderY + viewRow, visibleCols, visibleRows);
            }
            
            splashGraphics.drawImage(minimapImg, canvas.screenWidth >> 1, canvas.bounds[1], 17);
        }
        
        // The cached image is drawn every frame, whether or not it was rebuilt this time.
        g.drawImage(canvas.splashImage, 0, 0, 20);
        
        if (canvas.touchMode) {
            canvas.paintTitle(g, canvas.localize("MENU"));
        }
    
        drawBoard(g);
    
        // drawBoard leaves the board clip, which would hide the timer.
        g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
        if (TextFormat.systemFont) {
            canvas.font.drawString(g, ""+seconds, canvas.bounds[0] + canvas.bounds[2] - (canvas.bounds[2] >> 2) + 6, canvas.bounds[1] - 6, 17);
        } else {
            canvas.font.drawString(g, ""+seconds, canvas.bounds[0] + canvas.bounds[2] - (canvas.bounds[2] >> 2) + 6, canvas.bounds[1] + 2, 17);
        }
        
        if (!canvas.touchMode) {
            canvas.paintCursor(g);
            // In key mode, registers region 10 over the left counter box.
            canvas.setRegion(10, canvas.bounds[0] + (canvas.bounds[2] >> 2) - 6 - textHalfWidth, canvas.bounds[1], (textHalfWidth << 1), textImg.getHeight() );
        }
    }
    
    /**
     * Returns true when the tap is handled, trying the base class first, then the touch tool
     * buttons, then the board, then the scroll margins. Each tool button accepts taps up to 16
     * pixels outside its 32-pixel icon, which makes 64-pixel zones that meet the next button's
     * zone. A board tap maps to a cell by dividing the pixel offset by 32; for example, x = boardX
     * + 70 gives view column 2.
     */
    @Override
    public final boolean pointerPressed(int x, int y) {
        int 
            sx, sy;
        
        if (super.pointerPressed(x, y)) {
            return true;
        }
        
        
        if (canvas.touchMode) {
            sx = (canvas.screenWidth - 160) >> 1;
            sy = boardY - 32 - 16;
            for (int i=0; i<3; i++) {
                if ((x >= sx - 16) &&
                    (x <= sx + 32 + 16) &&
                    (y >= sy - 16) &&
                    (y <= sy + 32 + 16)) 
                {
                    selectedTool = i + 1;
                    needsRepaint = true;
                    return true;
                }
                
                sx += 32 + 16 + 16;
            }
        }
    
        if (x > boardX && 
            x < boardX + (visibleCols << 5) &&
            y > boardY &&
            y < boardY + (visibleRows << 5)) 
        {
            sx = viewCol + ((x - boardX) / 32);
            sy = viewRow + ((y - boardY) / 32);
            
            // In touch mode, the tap selects the cell and applies the selected tool at once, then
            // posts a key code for update to act on.
            if (canvas.touchMode) {
                cursorCol = sx;
                cursorRow = sy;
                scrollToCursor();
                switch (selectedTool) {
                    case 1:
                        // The first tool turns a state-2 cell back to closed before posting the
                        // '5' key.
                        if (cellState[cursorRow][cursorCol] == 2) {
                            cellState[cursorRow][cursorCol] = 0;
                        }
                        // key '5'
                        canvas.setAction(53);
                        break;
                        
                    case 2:
                        // Opened and state-2 cells are left alone; a closed cell becomes state 3
                        // with the same counter changes as the key path in update, but no
                        // animation is queued.
                        if (cellState[cursorRow][cursorCol] == 2 ||
                            cellState[cursorRow][cursorCol] == 1) {
                            break;
                        } 
                        
                        if (cellState[cursorRow][cursorCol] == 0) {
                            cellState[cursorRow][cursorCol] = 3;
                            flagsLeft--;
                            if (mines[cursorRow][cursorCol]) {
                                safeCellsLeft--;
                            }
                        } 
                        
                        // key '*'
                        canvas.setAction(42);
                        
                        break;
                        
                    case 3:
                        // The third tool steps the mark cycle backwards, from 3 to 2 and from 2 to
                        // 0, undoing the counter changes that state 3 made.
                        if (cellState[cursorRow][cursorCol] == 3) {
                            cellState[cursorRow][cursorCol] = 2;
                            flagsLeft++;
                            if (mines[cursorRow][cursorCol]) {
                                safeCellsLeft++;
                            }
                        } else if (cellState[cursorRow][cursorCol] == 2) {
                            cellState[cursorRow][cursorCol] = 0;
                        }
                        
                        canvas.setAction(42);
                        
                        break;
                }
            } else if (sx == cursorCol && sy == cursorRow) {
                canvas.setAction(53);
            } else {
                cursorCol = sx;
                cursorRow = sy;
                scrollToCursor();
            }
            return true;
        } else if (x < boardX && viewCol > 0) {
            viewCol--;
            cursorCol--;
            needsRepaint = true;
            return true;
        } else {
          if (y < boardY && viewRow > 0) {
            viewRow--;
            cursorRow--;
            needsRepaint = true;
          }
          
          if (x > boardX + boardWidth && viewCol + visibleCols < cols) {
            viewCol++;
            cursorCol++;
            needsRepaint = true;
          }
          
          if (y > boardY + boardHeight && viewRow + visibleRows < rows) {
            viewRow++;
            cursorRow++;
            needsRepaint = true;
          }
        }
        
        return false;
    }
    
    /**
     * Runs once per frame: advances the timer, steps the animations and drops finished cells from
     * revealQueue, resolves a win or loss once the queue empties, then handles the pending action.
     * Opening and marking are refused while animating or after a loss, so nothing is added to a
     * running animation.
     */
    @Override
    public final void update() {
        long time;
        int x0, y0;
        int row, col, i;
        
        // timer
        if (gameState == 0 && timerStarted) {
            time = System.currentTimeMillis();
            elapsedMs += time - lastTimeMs;
            // Adds at most one second per update; a longer gap, such as 2500 ms, is worked off
            // over the following updates.
            if (elapsedMs > 1000) {
                seconds++;
                elapsedMs -= 1000;
            }
            lastTimeMs = time;
        }
        
        
        // update animation
        
        for (i=revealQueue.size()-1; i>=0; i--) {
            short val = ((Short)(revealQueue.elementAt(i))).shortValue();
            col = val & 0xff;
            row = val >> 8;
            cellAge[row][col]++;
            
            // Each state ends at the length of its strip: 8 opening frames, 7 mine frames, and the
            // marking strips' own array lengths.
            if ((cellState[row][col] == 1 && 
                cellAge[row][col] >= 8)       ||
                (cellState[row][col] == 5 && 
                cellAge[row][col] >= 7)       ||
                (cellState[row][col] == 2 && 
                cellAge[row][col] >= questionFrames.length) ||
                (cellState[row][col] == 3 && 
                cellAge[row][col] >= flagFrames.length) ||
                (cellState[row][col] == 0 && 
                cellAge[row][col] >= unmarkFrames.length)
            ) {
                // finalize animation
                cellAge[row][col] = 100;
                // drop from queue
                revealQueue.removeElementAt(i);
            } 
        }
        
        // Check if board is animating
        if (revealQueue.size() > 0) {
            animating = true;
        } else {
            if (animating) {
                needsRepaint = true;

                // Example: with 12 mines and no marks, opening the last of 88 safe cells leaves
                // safeCellsLeft at 12 and flagsLeft at 12, so the win is flagged here and acted on
                // in the next update.
                if (safeCellsLeft == flagsLeft && !winPending) {
                    winPending = true;
                    return;
                } 
                
                animating = false;
                if (winPending) {
                    boolean newRecord = false;
                    String msgID;
                    
                    // Only the fixed levels keep statistics: setting 8+difficulty holds the best
                    // time, with 0 meaning none, and setting 5+difficulty counts wins.
                    if (difficulty <= 2) {
                        // check if is new record
                        int oldRecord = canvas.settings[8 + difficulty];
                        if (oldRecord == 0 || oldRecord > seconds) {
                            canvas.settings[8 + difficulty] = seconds;
                        } 
                        
                        canvas.settings[5 + difficulty]++;
                        canvas.saveSettings();
                        
                        // A first win stores its time without counting as a record; with an old
                        // best of 120 and a time of 95, 95 is stored and newRecord is true.
                        newRecord = oldRecord != 0 && oldRecord > seconds;
                    }
                    
                    msgID = newRecord ? "WIN_MSG_MS" : "WIN_MSG";
                    
                    playSfx(13, 1);
                
                    canvas.showItems(8,
                        null, 
                        canvas.font.wrapText(canvas.localize(msgID), canvas.bounds[2]),
                        new String[] {
                            canvas.localize("OK"),
                        }
                    );
                }
                // After a loss, this sound plays once the mine animation has ended.
                if (gameState == 1) {
                    playSfx(11, 1);
                }
            } 
        }
    
        switch (canvas.mapKeyToAction(canvas.pendingAction)) {
            case 2: { // up
                // Cursor steps are in pixels. Moving past the board edge scrolls the view one cell
                // instead, if more board lies that way, and the cursor stays where it is on
                // screen. Example: with boardY at 100 and the cursor centre at 116, up gives 84,
                // which is below boardY, so the view scrolls.
                y0 = canvas.cursorY - 32;
                if (y0 < boardY) {
                    if (viewRow > 0) {
                        viewRow--;
                        cursorRow--;
                        needsRepaint = true;
                    }
                } else {
                    canvas.cursorY = y0;
                    cursorRow--;
                }
            } break;
                    
            case 3: { // down
                y0 = canvas.cursorY + 32;
                if (y0 > boardY + boardHeight) {
                    if (viewRow + visibleRows < rows) {
                            viewRow++;
                            cursorRow++;
                            needsRepaint = true;
                    }
                } else {
                    canvas.cursorY = y0;
                    cursorRow++;
                }
            } break;
               
            
            case 4: { // left
                x0 = canvas.cursorX - 32;
                if (x0 < boardX) {
                    if (viewCol > 0) {
                        viewCol--;
                        cursorCol--;
                        needsRepaint = true;
                    }
                } else {
                    canvas.cursorX = x0;
                    cursorCol--;
                }
            } break;
                
            
            case 5: { // right
                x0 = canvas.cursorX + 32;
                if (x0 > boardX + boardWidth) {
                    if (viewCol + visibleCols < cols) {
                        viewCol++;
                        cursorCol++;
                        needsRepaint = true;
                    }
                } else {
                    canvas.cursorX = x0;
                    cursorCol++;
                }
            } break;
                
            case 12:
            case 13: { // back
                // The exit menu waits until all animations have finished.
                if (!animating) {
                    canvas.showExitMenu();
                }
            }    break;
            
            case 0:
            case 6: { // cycle mark
                if (gameState == 1 || animating)
                    break;

                // Only states 0, 2 and 3 take part in the cycle, so only they play the sound.
                if (
                    cellState[cursorRow][cursorCol] == 0 ||
                    cellState[cursorRow][cursorCol] == 2 ||
                    cellState[cursorRow][cursorCol] == 3
                ) {
                    playSfx(2, 1);
                }
                
                // Cycles from 0 to 3 to 2 and back to 0, queueing each step so its colorImg strip
                // plays. Entering state 3 uses up a mark and, on a mine, counts as a cleared cell;
                // leaving state 3 undoes both.
                switch (cellState[cursorRow][cursorCol]) {
                    case 0: 
                        cellState[cursorRow][cursorCol] = 3;
                        cellAge[cursorRow][cursorCol] = 0;    
                        revealQueue.addElement( new Short((short) ((cursorRow << 8) + cursorCol)) );
                        needsRepaint = true;
                        flagsLeft--;
                        
                        if (mines[cursorRow][cursorCol]) {
                            safeCellsLeft--;
                        }
                            
                        break;
                        
                    case 2: 
                        cellState[cursorRow][cursorCol] = 0;
                        cellAge[cursorRow][cursorCol] = 0;
                        revealQueue.addElement( new Short((short) ((cursorRow << 8) + cursorCol)) );
                        needsRepaint = true;
                        break;
                        
                    case 3: 
                        cellState[cursorRow][cursorCol] = 2;
                        cellAge[cursorRow][cursorCol] = 0;
                        revealQueue.addElement( new Short((short) ((cursorRow << 8) + cursorCol)) );
                        needsRepaint = true;
                        flagsLeft++;
                        if (mines[cursorRow][cursorCol]) {
                            safeCellsLeft++;
                        }
                        break;
                }
            } break;
            
            case 10: // open cell
                if (gameState == 1 || animating)
                    break;
                
                // The clock starts on the first open attempt, even when that cell then refuses to
                // open.
                if (!timerStarted) {
                    timerStarted = true;
                    lastTimeMs = System.currentTimeMillis();
                } 
                
                // Only closed cells (state 0) and state-2 cells can be opened.
                if (cellState[cursorRow][cursorCol] != 0) {
                    if (cellState[cursorRow][cursorCol] != 2) {
                        break;
                    }
                }
                
                // Opening a mine ends the game: every mine is queued to animate, and state-3 marks
                // on safe cells turn into state 4 without animation.
                if (mines[cursorRow][cursorCol]) {
                    playSfx(4, 1);
                    gameState = 1;
                    
                    // uncover mines
                    for (row=0; row<rows; row++) {
                        for (col=0; col<cols; col++) {
                            if (mines[row][col]) {
                                cellState[row][col] = 5;                               
                                cellAge[row][col] = 0;
                                revealQueue.addElement( new Short((short) ((row << 8) + col)) );
                            } else if (cellState[row][col] == 3) {
                                cellState[row][col] = 4;
                            }
                        }
                    }
                } else {
                    // A state-2 cell opens as a closed one; floodReveal opens state 0 only.
                    cellState[cursorRow][cursorCol] = 0;
                    floodReveal(cursorRow, cursorCol, (byte) 0);
                    // A single queued cell plays one sound and a larger reveal plays another; the
                    // count includes only cells inside the view.
                    if (revealQueue.size() == 1)
                        playSfx(3, 1);
                    else 
                        playSfx(5, 1);
                }
            
                needsRepaint = true;
                break;
              
        }
    
        // Clears the action so each action is handled only once.
        canvas.pendingAction = 999999;
    }
    
    /**
     * Clears every cell to closed and settled and resets the cursor, view, timer and counters;
     * when mode is 0 it also places a fresh set of mines, and any other mode keeps the current
     * layout. For the fixed levels it also increments setting 2+difficulty. scrollToCursor needs
     * the board position, so initBoard sets that up before calling this.
     */
    @Override
    public final void resetLevel(int mode) {          
        // Clears the minimap cell area; the next cache rebuild redraws its pixels from cellState.
        minimapGraphics.setColor(0x00771500);
        minimapGraphics.fillRect(borderX, borderY, cols, rows);
        
        for (int row=0; row<rows; row++) {
            for (int col=0; col<cols; col++) {
                cellState[row][col] = 0;
                // 100 marks each cell as settled, so paint caches it straight away.
                cellAge[row][col] = 100;
                neighbours[row][col] = 0;
            }
        }
        
        int x, y;
        if (mode == 0) {
            // The random level keeps at least one cell free of mines, so the placing loop ends.
            if (difficulty == 3)
                mineCount = GameMidlet.random(10, Math.min(100, rows * cols - 1));
                
            for (int row=0; row<rows; row++) {
                for (int col=0; col<cols; col++) {
                    mines[row][col] = false;
                }
            }
            
            int placed = 0;
            // Retries until mineCount distinct cells are mined.
            while (placed < mineCount) {
                x = GameMidlet.random(0, cols-1);
                y = GameMidlet.random(0, rows-1);
                if (!mines[y][x]) {
                    mines[y][x] = true;
                    placed++;
                }
            }
        }
        
            
        cursorRow = 0;
        cursorCol = 0;
        viewRow = 0;
        viewCol = 0;
        scrollToCursor();

        seconds = 0;
        elapsedMs = 0;
        // Uses mineCount as it may have been changed above.
        flagsLeft = mineCount;
        safeCellsLeft = rows * cols;
        
        gameState = 0;

        needsRepaint = true;
        winPending = false;
        
        if (difficulty < 3) {
            canvas.incrementSetting(2 + difficulty);
        }
    
        timerStarted = false;
    }
    
    /**
     * Restarts the time base so the gap since the last update is not counted, and puts the canvas
     * cursor back on the cursor cell.
     */
    @Override
    public final void refreshCursor() {
        lastTimeMs = System.currentTimeMillis();
        scrollToCursor();
    }
    
    @Override
    public final void clearSave() {
    }
    
    @Override
    public final void onResume() {
        // Restarts the time base so time spent paused is not added to the clock.
        lastTimeMs = System.currentTimeMillis();
    }
}
