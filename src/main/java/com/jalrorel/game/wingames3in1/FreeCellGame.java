/*
 * Runs a FreeCell solitaire table: 52 cards dealt into eight column Vectors, plus an eight-slot
 * array whose first four slots are free cells and whose last four are foundations, where suit v
 * lands in slot v + 4. Keys or touches move a cursor between the cell row and the column row. A
 * first select picks up a run or a cell card, and markSelection then flags every other target as
 * allowed or not; a second select drops it. Card moves are animated; update waits for them to end,
 * commits queued foundation cards, auto-collects more cards through collectCompleted, then clears
 * the selection and re-lays the columns. saveGame writes the whole table state to a record store,
 * and startLevel(0) reads it back in the same field order.
 */
package com.jalrorel.game.wingames3in1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * 34 and 50 are the width and height of the card box used in hit tests, clips and slot spacing; 17
 * and 25, their halves, centre the cursor on a card or slot.
 */
public final class FreeCellGame extends GameScreen {

    /**
     * Name of the record store shared by saveGame, startLevel and clearSave.
     */
    public static String saveName = "Solitaire";

    /* control states */
    private boolean onFreeCells, multiDrag;
    /* cards on free cells */
    private Card[] freeCells;
    /**
     * Per slot: whether an empty slot may take the cursor. markSelection closes every empty slot
     * while more than one card is held, and paint draws closed free cells with a different frame
     * while multiDrag is set.
     */
    private boolean[] cellOpen;
    /**
     * cursorCol is the focused column and cellIndex the focused slot in the cell row; onFreeCells
     * says which row is active. selectedColumn is -1 when nothing is held; otherwise it is a
     * column index when fromStack is true, or a free-cell index when fromStack is false.
     * stackStart is the index of the top held card in that column.
     */
    private byte cursorCol, cellIndex, stackStart, selectedColumn = -1;
    /* cards in columns */
    private Vector[] stacks;
    /* all cards */
    private Card[] cards;
    /**
     * animating is set while any card moves and triggers the end-of-move work in update; won stops
     * input handling; fromStack tells how to read selectedColumn.
     */
    private boolean animating, won, fromStack;
    /**
     * Cards on their way to a foundation. They stay out of freeCells while they fly, and update
     * writes each one into slot variant + 4 once all motion stops.
     */
    private Vector foundationQueue = new Vector();
    /**
     * selectedCount is the size of the held run; stepY is the vertical card spacing set by
     * layoutColumns; the two limits come from updateCapacity and cap the run that may be dropped
     * on an empty or a non-empty column.
     */
    private int selectedCount, stepY, emptyColumnMoveLimit, columnMoveLimit;
    private Bitmap2 freeCellImage;
    /**
     * Left x of each of the eight top-row slots, fixed in the constructor.
     */
    private int[] cellLeft;
    /**
     * columnWidth is the pitch of one column (card width 34 plus the gap); originX is the left
     * edge of column 0.
     */
    private int columnWidth, originX;
    /**
     * columnTop is the y of the first card in every column; collectRank is the rank that
     * collectCompleted currently sends to foundations.
     */
    private int columnTop, collectRank;

    /*
     *  Constructor
     * */
    public FreeCellGame(GameCanvas canvas, String title) {
        super(canvas, title);
        Card.loadResources();
        freeCellImage = GameCanvas.loadImage("free_cell");
        gameType = 1;

        /* cards presetup */
        cards = new Card[52];
        int rank = 0;
        int variant = 0;
        // This assigns cards in blocks of 13. Card i gets variant = i / 13 and rank = i % 13, so
        // card 27 gets variant = 2 and rank = 1. Save data stores this index.
        for (int i = 0; i < 52; i++) {
            cards[i] = new Card();
            cards[i].setCard(variant, rank, i);
            rank++;
            if (rank > 12) {
                variant++;
                rank = 0;
            }
        }

        // Both arrays keep their length for the life of the screen; a new deal only empties them.
        freeCells = new Card[8];
        stacks = new Vector[8];
        for (int i = 0; i < 8; i++) {
            stacks[i] = new Vector();
        }

        // 544 is twice the 272 pixels that eight 34-wide cards take. On a wider screen the gap
        // comes from 272 spread over eight columns and the table is centred; otherwise the width
        // beyond 272 is split into the eight gaps.
        if (544 < GameCanvas.bounds[2]) {
            columnWidth = 272;
            columnWidth = Card.divideRounded(columnWidth, 8);
            // originX is the left edge of column 0. It is shifted by half a gap, so the outer
            // margins match the gaps between columns.
            originX = (GameCanvas.bounds[2] - 544) / 2 + (columnWidth >> 1);
            columnWidth += 34;
        } else {
            columnWidth = GameCanvas.bounds[2] - 272;
            columnWidth = Card.divideRounded(columnWidth, 8);
            originX = GameCanvas.bounds[0] + (columnWidth >> 1);
            columnWidth += 34;
        }
        // The top row of slots is 50 high from bounds[1]; the columns begin 8 pixels below it.
        columnTop = GameCanvas.bounds[1] + 50 + 8;


        cellLeft = new int[8];
        cellOpen = new boolean[8];

        // Free cells run rightwards from column 0's left edge, 36 apart: a 34-wide card plus 2.
        int cellX = originX;
        for (int i = 0; i < 4; i++) {
            cellLeft[i] = cellX;
            cellX += 36;
        }
        /* foundation cells are laid out leftwards from the last column */
        cellX = originX + columnWidth * 7;
        for (int i = 7; i > 3; i--) {
            cellLeft[i] = cellX;
            cellX -= 36;
        }

        GameCanvas.soundPlayer.stop();
    }

    /*
     *  Moving cursor with keys procedure.
     * */
    private void moveCursor(int direction, boolean noWrap) {
        // Direction 2 scans leftwards and 3 rightwards from the current slot for the next legal
        // stop. In the cell row a stop is an open, empty free cell among 0 to 3, or any slot whose
        // card is not compact; the first test can never pass for k of 4 or more, so empty
        // foundations are skipped. In the column row a stop is an empty column when the held run
        // fits emptyColumnMoveLimit, or a column whose bottom card is not compact. If nothing
        // matches, the focus stays put.
        switch (direction) {
            case 2: // left

                boolean found = false;
                if (onFreeCells) { // cards on cells
                    for (int k = cellIndex - 1; k >= 0; k--) {
                        if ((k < 4 || k >= 4 && freeCells[k] != null) && freeCells[k] == null && cellOpen[k]) {
                            cellIndex = (byte) k;
                            found = true;
                            // The cursor goes to the slot centre: 17 and 25 are half the 34 by 50
                            // card box.
                            GameCanvas.setCursor(cellLeft[k] + 17, GameCanvas.bounds[1] + 25);
                            break;
                        } else if (freeCells[k] != null && freeCells[k].compact == false) {
                            cellIndex = (byte) k;
                            found = true;
                            GameCanvas.setCursor(cellLeft[k] + 17, GameCanvas.bounds[1] + 25);
                            break;
                        }
                    }
                } else if (cursorCol > 0) { // cards on stacks
                    for (int k = cursorCol - 1; k >= 0; k--) {
                        if (stacks[k].size() == 0) {
                            if (selectedColumn == -1 || (selectedCount <= emptyColumnMoveLimit)) {
                                found = true;
                                cursorCol = (byte) k;
                                focusCursor();
                                break;
                            }
                        } else {
                            if (((Card) stacks[k].lastElement()).compact == false) {
                                found = true;
                                cursorCol = (byte) k;
                                focusCursor();
                                break;
                            }
                        }
                    }
                }
                // go to rightest
                if (!found && !noWrap) {
                    // The wrap restarts the scan from just past the far end, so index 8 makes the
                    // loop begin at 7. noWrap is passed as true, so the recursion runs only once.
                    if (onFreeCells) {
                        cellIndex = 8;
                    } else {
                        cursorCol = 8;
                    }
                    moveCursor(2, true);
                }
                break;

            case 3: // right

                found = false;
                if (onFreeCells) { // move cursor on free cells
                    for (int k = cellIndex + 1; k < 8; k++) {
                        if ((k < 4 || k >= 4 && freeCells[k] != null) && freeCells[k] == null && cellOpen[k]) {
                            cellIndex = (byte) k;
                            found = true;
                            GameCanvas.setCursor(cellLeft[k] + 17, GameCanvas.bounds[1] + 25);
                            break;
                        } else if (freeCells[k] != null && freeCells[k].compact == false) {
                            cellIndex = (byte) k;
                            found = true;
                            GameCanvas.setCursor(cellLeft[k] + 17, GameCanvas.bounds[1] + 25);
                            break;
                        }
                    }
                } else if (cursorCol < 7) { // move cursor on stacks
                    for (int k = cursorCol + 1; k < 8; k++) {
                        if (stacks[k].size() == 0) {
                            if (selectedColumn == -1 || (selectedCount <= emptyColumnMoveLimit)) {
                                found = true;
                                cursorCol = (byte) k;
                                focusCursor();
                                break;
                            }
                        } else {
                            if (((Card) stacks[k].lastElement()).compact == false) {
                                found = true;
                                cursorCol = (byte) k;
                                focusCursor();
                                break;
                            }
                        }
                    }
                }
                // go to leftest
                if (!found && !noWrap) {
                    // -1 makes the rescan begin at index 0.
                    if (onFreeCells) {
                        cellIndex = -1;
                    } else {
                        cursorCol = -1;
                    }
                    moveCursor(3, true);
                }
                break;
        }
    }

    /**
     * Recomputes the selection marks and each target's compact flag. With selecting true, card
     * must be the top card of the held run, since targets are tested against it with canStack;
     * with selecting false, card may be null because no test runs. On the column row it marks the
     * cards from stackStart to the bottom of selectedColumn as selected and counts them into
     * selectedCount; from the cell row one card is assumed. It returns early when the column row
     * is active but no column is held.
     */
    private void markSelection(boolean selecting, Card card) {
        int i, k;
        if (onFreeCells) {
            selectedCount = 1;
        } else {
            if (selectedColumn < 0) {
                return;
            }

            Vector column = stacks[selectedColumn];
            k = column.size();
            selectedCount = k - stackStart;
            for (int j = stackStart; j < k; j++) {
                ((Card) column.elementAt(j)).selected = selecting;
            }
        }

        // Only a run of two or more closes empty slots, since a slot holds one card; multiDrag
        // records the same fact for switchRow, pointerPressed and paint.
        boolean disable = selecting ? selectedCount > 1 : false;
        multiDrag = selecting ? selectedCount > 1 : false;
        for (i = 0; i < 8; i++) {
            if (freeCells[i] == null) {
                cellOpen[i] = !disable;
            } else if (selecting && i >= 4) {
                /* foundation cells accept only the next card of the same suit */
                freeCells[i].compact = selectedCount > 1 || card.variant != freeCells[i].variant || card.rank != freeCells[i].rank + 1;
            } else if (!freeCells[i].selected) {
                // Occupied free cells, and foundations on deselect, are disabled during any
                // selection and re-enabled on deselect; the held card itself is skipped through
                // its selected flag.
                freeCells[i].compact = selecting ? true : disable;
            }
        }

        Card bottom;
        for (k = 0; k < 8; k++) {
            Vector column = stacks[k];

            // The source column is skipped when the run comes from it, but every column is tested
            // when a free-cell card is held.
            if (column.size() != 0 && (k != selectedColumn || onFreeCells)) {
                bottom = (Card) column.lastElement();
                // When deselecting, this gives false. When selecting, a column is disabled if its
                // bottom card cannot take the moving card. It is also disabled if the selection is
                // larger than columnMoveLimit.
                disable = selecting ? !canStack(bottom, card) ? selecting : selectedCount > columnMoveLimit : false;
                // Every visible card of the column gets the same flag, walking up from the bottom
                // and stopping at the first card not yet marked visible.
                for (i = column.size() - 1; i >= 0; i--) {
                    Card runCard = (Card) column.elementAt(i);
                    if (!runCard.visible) {
                        break;
                    }

                    runCard.compact = disable;
                }
            }
        }

    }

    /**
     * This tests whether moving can go directly onto target.
     */
    private static boolean canStack(Card target, Card moving) {
        if (!target.visible) {
            return false;
        }

        // Suits 0,1 and 2,3 form the two colour groups. The lower card must be one rank below the
        // card it rests on, and the target must be visible.
        return (target.variant < 2 && moving.variant >= 2 || target.variant >= 2 && moving.variant < 2) && target.rank - moving.rank == 1;
    }

    /**
     * Moves focus between rows: 0 to the cell row, 1 to the column row. If the slot or column kept
     * in cellIndex or cursorCol is no longer a legal stop, the row is rescanned from its left end.
     * When no stop is found the cursor has not moved, so the old index and row are restored. The
     * rows lie at different heights, so any stop that is found changes the cursor position, which
     * makes this comparison a reliable test.
     */
    private void switchRow(int direction) {
        int oldY;
        switch (direction) {
            default:
                break;

            case 0:
                // A run of several cards cannot go to a slot, so the cell row cannot be entered
                // while multiDrag is set.
                if (!onFreeCells && !multiDrag) {
                    onFreeCells = true;
                    if (freeCells[cellIndex] == null && !cellOpen[cellIndex] || freeCells[cellIndex] != null && freeCells[cellIndex].compact) {
                        int oldX = GameCanvas.cursorX;
                        oldY = GameCanvas.cursorY;
                        byte oldCell = cellIndex;
                        cellIndex = -1;
                        moveCursor(3, true);
                        if (oldX == GameCanvas.cursorX && oldY == GameCanvas.cursorY) {
                            cellIndex = oldCell;
                            onFreeCells = false;
                        }
                    } else {
                        GameCanvas.setCursor(cellLeft[cellIndex] + 17, GameCanvas.bounds[1] + 25);
                    }
                }
                break;

            case 1:
                if (onFreeCells) {
                    onFreeCells = false;
                    // Same stop rule that moveCursor uses for columns: an empty column only if the
                    // held run fits, otherwise a bottom card that is not compact.
                    if (stacks[cursorCol].size() == 0 ? selectedColumn == -1 || selectedCount <= emptyColumnMoveLimit : !((Card) stacks[cursorCol].lastElement()).compact) {
                        focusCursor();
                    } else {
                        int oldX = GameCanvas.cursorX;
                        oldY = GameCanvas.cursorY;
                        byte oldCol = cursorCol;
                        cursorCol = -1;
                        moveCursor(3, true);
                        if (oldX == GameCanvas.cursorX && oldY == GameCanvas.cursorY) {
                            cursorCol = oldCol;
                            onFreeCells = true;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Grows (0) or shrinks (1) the held column run by one card and refocuses the cursor. It needs
     * a column run to be held, so selectedColumn must be a valid column index.
     */
    private void moveStackCursor(int direction) {
        Vector column = stacks[selectedColumn];
        switch (direction) {
            default: {
                break;
            }
            case 0: { // up
                if (stackStart != 0) {
                    Card top = (Card) column.elementAt(stackStart);
                    stackStart--;
                    Card above = (Card) column.elementAt(stackStart);
                    // Growth is allowed only if the new top card can carry the old top, so the run
                    // stays a valid sequence; otherwise stackStart is restored.
                    if (canStack(above, top)) {
                        markSelection(true, above);
                        needsRepaint = true;
                        cursorCol = selectedColumn;
                        focusCursor();
                    } else {
                        stackStart++;
                    }
                }
                break;
            }

            case 1: { // down
                // The bottom card cannot be released this way, so at least one card stays held.
                // The old top's selected flag is cleared here because markSelection only sets
                // flags from stackStart down.
                if (stackStart != column.size() - 1) {
                    Card card = (Card) column.elementAt(stackStart);
                    card.selected = false;
                    stackStart++;
                    card = (Card) column.elementAt(stackStart);
                    markSelection(true, card);
                    needsRepaint = true;
                    cursorCol = selectedColumn;
                    focusCursor();
                }
                break;
            }
        }
    }

    /**
     * Places every column card at its resting position and marks it visible. The row step fits the
     * tallest column into the space between columnTop and bounds[3], clamped to 8..25. For
     * example, a space of 300 and a tallest column of 14 cards give 21; 7 cards would give 42, cut
     * to 25.
     */
    private void layoutColumns() {
        int maxCards = 0;
        for (int i = 0; i < 8; i++) {
            if (maxCards < stacks[i].size()) {
                maxCards = stacks[i].size();
            }
        }

        if (maxCards > 0) {
            stepY = (GameCanvas.bounds[3] - columnTop) / maxCards;
        } else {
            stepY = 25;
        }
        if (stepY > 25) {
            stepY = 25;
        }
        if (stepY < 8) {
            stepY = 8;
        }

        int x = originX;
        for (int col = 0; col < 8; col++) {
            int count = stacks[col].size();
            if (count != 0) {
                Vector stack = stacks[col];
                int y = columnTop;
                for (int i = 0; i < count; i++) {
                    Card card = (Card) stack.elementAt(i);
                    card.setPosition(x, y);
                    // visible marks a card as settled in a column. markSelection and canStack
                    // ignore cards not yet visible.
                    card.visible = true;
                    y += stepY;
                }
            }
            x += columnWidth;
        }
    }

    /**
     * Puts the cursor on the focused column: on the centre of its bottom card, or on the first
     * card slot of an empty column. It does nothing while the cell row is active.
     */
    private void focusCursor() {
        if (!onFreeCells) {
            if (stacks[cursorCol].size() == 0) {
                GameCanvas.setCursor(originX + (columnWidth * cursorCol) + 17, columnTop + 25);
            } else {
                Card card = (Card) stacks[cursorCol].lastElement();
                GameCanvas.setCursor(card.posX + 17, card.posY + 25);
            }
        }
    }

    /**
     * Writes the whole table into record 1 of the record store named saveName, creating the store
     * if needed. The order of fields here must match the reads in startLevel(0) exactly. Cards are
     * written by id, their index in cards, with three flags each. An empty slot is the byte -1,
     * and each column starts with its card count, which fits a byte with 52 cards. Exceptions are
     * caught and discarded.
     */
    private void saveGame() {

        RecordStore record = null;
        // streamsOpen records whether the streams were created, so the finally block closes only
        // what exists.
        boolean streamsOpen = false;
        DataOutputStream out = null;
        ByteArrayOutputStream bytes = null;
        try {

            byte data[];
            record = RecordStore.openRecordStore(saveName, true);

            streamsOpen = true;
            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);

            out.writeBoolean(multiDrag);
            out.writeBoolean(onFreeCells);

            out.writeByte(cursorCol);
            out.writeByte(cellIndex);
            out.writeByte(selectedColumn);
            out.writeByte(stackStart);
            out.writeInt(selectedCount);
            out.writeInt(emptyColumnMoveLimit);
            out.writeInt(columnMoveLimit);
            out.writeInt(collectRank);
            out.writeBoolean(fromStack);

            for (int i = 0; i < 8; i++) {
                if (freeCells[i] == null) {
                    out.writeByte(-1);
                } else {
                    out.writeByte(freeCells[i].id);
                    out.writeBoolean(freeCells[i].visible);
                    out.writeBoolean(freeCells[i].compact);
                    out.writeBoolean(freeCells[i].selected);
                }
            }
            for (int i = 0; i < 8; i++) {
                out.writeBoolean(cellOpen[i]);
            }


            //save stacked cards
            for (int col = 0; col < 8; col++) {
                Vector column = stacks[col];
                int count = column.size();
                out.writeByte(count);
                for (int i = 0; i < count; i++) {
                    Card card = (Card) column.elementAt(i);
                    out.writeByte(card.id);
                    out.writeBoolean(card.visible);
                    out.writeBoolean(card.compact);
                    out.writeBoolean(card.selected);
                }

            }

            data = bytes.toByteArray();
            // The first save adds the record, which gets id 1 in a new store; later saves
            // overwrite it.
            if (record.getNumRecords() == 0) {
                record.addRecord(data, 0, data.length);
            } else {
                record.setRecord(1, data, 0, data.length);
            }


        } catch (Exception exception) {
        } finally {
            if (record != null) {
                try {
                    if (streamsOpen) {
                        out.close();
                        bytes.close();
                    }

                } catch (Exception ignored) {
                }
            }

            System.gc();
        }
    }

    /**
     * Acts on the focused column. With nothing held it picks up the longest run at the bottom in
     * which each card can rest on the one above, walking upward with canStack. With something held
     * it cancels on the same column, or else drops the held run or free-cell card here with an
     * animation. No rule is checked on drop; the compact flags and move limits from markSelection
     * keep the cursor and touches off illegal columns.
     */
    private void pickUpOrDropColumn() {
        Vector column = stacks[cursorCol];
        if (selectedColumn == -1) {
            int count = column.size();
            if (count != 0) {
                Card card = (Card) column.lastElement();
                if (count != 1) {
                    int i;
                    Card above;

                    // For example, if the last four cards are rank 8, 7, 6, 5 in alternating
                    // colours and the card above the 8 cannot carry it, stackStart becomes the 8's
                    // index and four cards are held.
                    for (i = column.size() - 2; i >= 0; i--) {
                        if (!canStack(above = (Card) column.elementAt(i), card)) {
                            break;
                        }

                        card = above;
                    }

                    stackStart = (byte) (i + 1);
                } else {
                    card.selected = true;
                    stackStart = 0;
                }
                selectedColumn = cursorCol;
                fromStack = true;
                markSelection(true, card);

                needsRepaint = true;
            }
        } else {
            int targetX;
            Card card;
            int targetY;
            if (fromStack) {
                // Choosing the source column again cancels the pick-up.
                if (cursorCol == selectedColumn) {
                    markSelection(false, null);
                    selectedColumn = -1;
                } else {
                    Vector source = stacks[selectedColumn];
                    targetX = originX + columnWidth * cursorCol;
                    targetY = column.size() > 0 ? ((Card) column.lastElement()).posY + 25 : columnTop;
                    int delay = 0;
                    // Each moved card aims 25 pixels below the previous one and its delay grows by
                    // 3, giving a staggered slide; layoutColumns in update later re-spaces them by
                    // stepY.
                    for (int k = stackStart; k < source.size(); k++) {
                        card = (Card) source.elementAt(k);
                        card.selected = false;
                        card.startMove(targetX, targetY, 0, delay);
                        stacks[cursorCol].addElement(card);
                        delay += 3;
                        targetY += 25;
                    }

                    // setSize cuts the source at stackStart, removing exactly the cards just
                    // appended to the target.
                    stacks[selectedColumn].setSize(stackStart);
                }
                // selectedColumn is left set after a drop; update resets it, and the marks, at the
                // end of an animation run.
                needsRepaint = true;
            } else {
                targetX = originX + columnWidth * cursorCol;
                targetY = column.size() > 0 ? ((Card) column.lastElement()).posY + 25 : columnTop;
                (card = freeCells[selectedColumn]).selected = false;
                freeCells[selectedColumn] = null;
                column.addElement(card);
                card.moveTo(targetX, targetY, 3);
                needsRepaint = true;
            }
        }
    }

    /**
     * Counts empty free cells (slots 0 to 3 only; foundations are not counted) and empty columns.
     * It runs after a new deal and at the end of every animation run, so the limits follow the
     * table between moves.
     */
    private void updateCapacity() {
        int emptyCells = 0;
        for (int i = 0; i < 4; i++) {
            if (freeCells[i] == null) {
                emptyCells++;
            }
        }
        int emptyStacks = 0;
        for (int k = 0; k < 8; k++) {
            if (stacks[k].size() == 0) {
                emptyStacks++;
            }
        }
        // Moves are limited by spare resources: (empty free cells + 1) × empty columns.
        // columnMoveLimit counts one more column. For example, 2 empty cells and 1 empty column
        // give 3 and 6.
        emptyColumnMoveLimit = (emptyCells + 1) * emptyStacks;
        columnMoveLimit = (emptyCells + 1) * (emptyStacks + 1);
    }

    /**
     * collectRank becomes the lowest rank from 1 to 12 that some foundation lacks, or 0 while any
     * foundation is empty. Free-cell and column-bottom cards of that rank are sent to their suit's
     * foundation (suit + 4).
     */
    private boolean collectCompleted() {
        boolean allCleared = true;
        // For example, foundation ranks 3, 5, 4 and 3 stop the loop at i = 4, one above the lowest
        // rank, so rank 4 cards are collected. When all four reach 12 no i matches and collectRank
        // keeps its last value.
        if (freeCells[4] != null && freeCells[5] != null && freeCells[6] != null && freeCells[7] != null) {
            for (int i = 1; i <= 12; i++) {
                if (freeCells[4].rank < i || freeCells[5].rank < i || freeCells[6].rank < i || freeCells[7].rank < i) {
                    collectRank = i;
                    break;
                }
            }
        } else {
            collectRank = 0;
        }
        // Only the four free cells are scanned, and only the bottom card of each column, so one
        // call moves at most one card per column. update calls this again after each animation, so
        // collection continues in waves.
        for (int j = 0; j < 4; j++) {
            if (freeCells[j] != null) {
                if (freeCells[j].rank == collectRank) {
                    freeCells[j].moveTo(cellLeft[freeCells[j].variant + 4], GameCanvas.bounds[1], 0);
                    // The card is queued in foundationQueue rather than written to its foundation
                    // cell. update commits it once every animation has finished.
                    foundationQueue.addElement(freeCells[j]);
                    freeCells[j] = null;
                }
                // allCleared turns false for every occupied cell or non-empty column, even one
                // whose card was just collected, so true means the cells and columns were already
                // empty when the call began.
                allCleared = false;
            }
        }

        for (int k = 0; k < 8; k++) {
            if (stacks[k].size() > 0) {
                Card card = (Card) stacks[k].lastElement();
                if (card.rank == collectRank) {
                    card.moveTo(cellLeft[card.variant + 4], GameCanvas.bounds[1], 2);
                    foundationQueue.addElement(card);
                    stacks[k].removeElementAt(stacks[k].size() - 1);
                }
                allCleared = false;
            }
        }

        return allCleared;
    }

    /* release all */
    @Override
    public final void release() {
        // The game is saved before the state is dropped, so a later resume can rebuild it.
        saveGame();
        for (int i = 0; i < 8; i++) {
            stacks[i].removeAllElements();
            stacks[i] = null;
        }
        stacks = null;
        freeCells = null;
        cellOpen = null;
        cards = null;
        Card.releaseResources();

        freeCellImage = null;

        System.gc();
    }

    /* new game starter */
    @Override
    public final void startLevel(int type) {
        // Type 0 rebuilds the saved game and type 1 deals a new one; any other value runs only the
        // shared tail at the end.
        if (type == 0) { // resume
            for (byte j = 0; j < 8; j++) {
                stacks[j].removeAllElements();
            }

            DataInputStream in = null;
            RecordStore record = null;
            ByteArrayInputStream bytes = null;
            try {
                // Opening with false does not create the store, so with no save the exception path
                // is taken and the cleared columns stay empty.
                record = RecordStore.openRecordStore(saveName, false);
                bytes = new ByteArrayInputStream(record.getRecord(1));
                in = new DataInputStream(bytes);

                // Read back in exactly the order that saveGame writes.
                multiDrag = in.readBoolean();
                onFreeCells = in.readBoolean();

                cursorCol = in.readByte();
                cellIndex = in.readByte();
                selectedColumn = in.readByte();
                stackStart = in.readByte();
                selectedCount = in.readInt();
                emptyColumnMoveLimit = in.readInt();
                columnMoveLimit = in.readInt();
                collectRank = in.readInt();
                fromStack = in.readBoolean();

                byte cardId;

                for (int cell = 0; cell < 8; cell++) {
                    cardId = in.readByte();
                    if (cardId == -1) {
                        freeCells[cell] = null;
                    } else {
                        // Slot cards are placed at once; column cards get their positions later
                        // from layoutColumns.
                        freeCells[cell] = cards[cardId];
                        freeCells[cell].setPosition(cellLeft[cell], GameCanvas.bounds[1]);
                        freeCells[cell].visible = in.readBoolean();
                        freeCells[cell].compact = in.readBoolean();
                        freeCells[cell].selected = in.readBoolean();
                    }
                }

                for (int i = 0; i < 8; i++) {
                    cellOpen[i] = in.readBoolean();
                }

                for (int col = 0; col < 8; col++) {
                    Vector column = stacks[col];
                    int count = in.readByte();
                    for (int i = 0; i < count; i++) {
                        cardId = in.readByte();
                        column.addElement(cards[cardId]);
                        cards[cardId].visible = in.readBoolean();
                        cards[cardId].compact = in.readBoolean();
                        cards[cardId].selected = in.readBoolean();
                    }

                }


            } catch (Exception e) {
            } finally {
                if (record != null) {
                    try {
                        in.close();
                        bytes.close();

                    } catch (Exception ignored) {
                    }
                }
                System.gc();
            }

            layoutColumns();

            // The row flag is inverted first because switchRow only acts when changing rows; it
            // then also checks that the saved slot or column is still a legal stop.
            if (onFreeCells) {
                onFreeCells = false;
                switchRow(0);
            } else {
                onFreeCells = true;
                switchRow(1);
            }
        } else if (type == 1) { // new
            for (byte j = 0; j < 8; j++) {
                freeCells[j] = null;
                cellOpen[j] = true;
            }
            multiDrag = false;

            for (byte col = 0; col < 8; col++) {
                stacks[col].removeAllElements();
            }


            for (byte i = 0; i < 52; i++) {
                cards[i].reset();
                cards[i].selected = false;
            }
            // Six rounds over eight columns deal 48 random cards; the 4 left over are placed
            // below.
            int perColumn = 6;

            System.gc();

            for (byte col = 0; col < 8; col++) {
                for (byte row = 0; row < perColumn; row++) {
                    // Pick a random card. If it is already dealt, step forward to the next undealt
                    // one, wrapping to 0. compact temporarily means dealt.
                    byte pick = (byte) GameMidlet.random(0, 51);
                    // At most 47 cards are dealt before any pick, so the forward scan or the
                    // wrapped scan always finds an undealt card.
                    if (cards[pick].compact) {
                        while (pick < 52 && cards[pick].compact) {
                            pick++;
                        }
                        if (pick == 52) {
                            pick = 0;
                            while (pick < 52 && cards[pick].compact) {
                                pick++;
                            }
                        }
                    }

                    stacks[col].addElement(cards[pick]);
                    cards[pick].compact = true;
                }
            }

            // The four undealt cards go in id order to columns 0 to 3, giving those columns 7
            // cards and the rest 6, 52 in all. The same pass clears compact on every card, ending
            // its use as a dealt mark.
            byte col = 0;

            for (byte i = 0; i < 52; i++) {
                if (!cards[i].compact) {
                    stacks[col].addElement(cards[i]);
                    col++;
                    if (col > 7) {
                        col = 0;
                    }
                }
                cards[i].compact = false;
            }

            cursorCol = 0;
            cellIndex = 0;
            selectedColumn = -1;

            layoutColumns();
            updateCapacity();

            // onFreeCells is set true so that switchRow(1) runs and focuses the first legal
            // column.
            onFreeCells = true;
            switchRow(1);
            // The fresh deal is saved at once, so a resume finds it.
            saveGame();
            GameCanvas.incrementSetting(11);
        }
        needsRepaint = true;
        // Both paths end with a collection pass that sends bottom cards and free-cell cards of
        // collectRank, which is 0 while any foundation is empty, to their foundations.
        collectCompleted();
    }

    /* paint */
    @Override
    public final void paint(Graphics g) {
        // The table is redrawn into GameCanvas.splashImage only when needsRepaint is set; other
        // frames just copy that image and add the title or cursor.
        if (needsRepaint) {
            needsRepaint = false;

            Graphics gfx = GameCanvas.splashImage.getGraphics();
            gfx.drawImage(GameCanvas.backBuffer, 0, 0, 20);

            GameCanvas.font.drawString(gfx, title, GameCanvas.screenWidth >> 1, 0, 17);

            int cellTop = GameCanvas.bounds[1];
            for (int i = 0; i < 8; i++) {
                // An empty slot, or one whose card is still moving, shows the slot artwork instead
                // of a card.
                if (freeCells[i] == null || freeCells[i] != null && freeCells[i].isMoving()) {
                    // freeCellImage is a strip of 34-wide frames; the clip shows one, chosen by
                    // shifting the image left. Free cells show frame 0 when closed during a
                    // multi-card drag and frame 1 otherwise; foundation i shows frame i - 2, so
                    // slot 4 uses frame 2 and slot 7 frame 5.
                    gfx.setClip(cellLeft[i], cellTop, 34, 50);
                    if (i < 4) {
                        int frameOffset = multiDrag && !cellOpen[i] ? 0 : 34;
                        gfx.drawImage(freeCellImage, cellLeft[i] - frameOffset, cellTop, 20);
                    } else {
                        gfx.drawImage(freeCellImage, cellLeft[i] - (i - 4 + 2) * 34, cellTop, 20);
                    }
                    gfx.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                } else {
                    freeCells[i].draw(gfx);
                }
            }

            for (int k = 0; k < 8; k++) {
                int count = stacks[k].size();
                if (count != 0) {
                    Vector column = stacks[k];
                    for (int i = 0; i < count; i++) {
                        Card card = (Card) column.elementAt(i);
                        // Moving cards are skipped here; Card.drawAll is called after the columns.
                        if (!card.isMoving()) {
                            card.draw(gfx);
                        }
                    }
                }
            }

            Card.drawAll(gfx);
        }
        g.drawImage(GameCanvas.splashImage, 0, 0, 20);
        if (canvas.touchMode) {
            canvas.paintTitle(g, GameCanvas.localize("MENU"));
        } else {
            GameCanvas.paintCursor(g);
        }
    }

    /* mouse input */
    @Override
    public final boolean pointerPressed(int touchX, int touchY) {
        // Tests columns first, then the top row. Outside touch mode a first touch moves the cursor
        // to a target and a second touch on it passes 53 to canvas.setAction; in touch mode that
        // happens on the first touch. Returns true when the touch was used, false when it hit
        // nothing or a disabled target.
        Card card;
        // hitMargin is half the gap, so each column's touch area covers its card plus half a gap
        // on each side.
        int hitMargin = (columnWidth - 34) / 2;
        int cellTop;
        if (!super.pointerPressed(touchX, touchY)) {
            for (byte col = 0; col < 8; col++) {
                Vector column = stacks[col];
                if (column.size() == 0) {
                    if (touchX >= originX + columnWidth * col - hitMargin && touchX <= originX + columnWidth * col + 34 + hitMargin && touchY >= columnTop) {
                        if (canvas.touchMode) {
                            // The probe sets cursorCol beside col and steps toward it with
                            // moveCursor without wrap; landing on col means the empty column is a
                            // legal stop. While the cell row is active, moveCursor steps through
                            // the slots instead, and the touch is accepted.
                            if (col < 3) {
                                cursorCol = (byte) (col + 1);
                                moveCursor(2, true);
                            } else {
                                cursorCol = (byte) (col - 1);
                                moveCursor(3, true);
                            }
                            System.out.println("moveIsPossible: column = " + col + " mapColumn = " + cursorCol);
                            if (cursorCol != col && !onFreeCells) {
                                return false;
                            }
                            onFreeCells = false;
                            cursorCol = col;
                            canvas.setAction(53);
                        } else if (selectedColumn == -1 || selectedCount <= emptyColumnMoveLimit) {
                            // As with the cursor keys, an empty column is a stop only when the
                            // selection fits the move limit.
                            if (cursorCol == col && !onFreeCells) {
                                canvas.setAction(53);
                            } else {
                                onFreeCells = false;
                                cursorCol = col;
                                focusCursor();
                            }
                        }
                        return true;
                    }
                    continue;
                }
                card = (Card) column.lastElement();
                if (!(touchX >= card.posX - hitMargin && touchX < card.posX + 34 + hitMargin)) {
                    continue;
                }
                if (canvas.touchMode) {
                    // In touch mode, a touch above the columns or well below the bottom
                    // card ends the search.
                    if (touchY <= columnTop || touchY > card.posY + 50 + 25) {
                        break;
                    }

                    if (card.compact) {
                        return false;
                    } else {
                        onFreeCells = false;
                        cursorCol = col;
                        pickUpOrDropColumn();
                    }
                    // If this column now holds the run, adjacent card pairs are walked from the
                    // top until the touch falls between the tops of two cards, and the run shrinks
                    // by one each time its top card is passed. For example, with the run starting
                    // at index 2 and a touch between cards 4 and 5, it shrinks twice and starts at
                    // card 4. A touch below the last card trims the run to the bottom card.
                    if (cursorCol == selectedColumn && column.size() > 1) {
                        Card upper = (Card) column.elementAt(0);
                        Card lower = (Card) column.elementAt(1);
                        int nextIndex = 2;
                        while (touchY < upper.posY || touchY > lower.posY) {
                            if (upper.selected) {
                                moveStackCursor(1);
                            }
                            if (nextIndex >= column.size()) {
                                return true;
                            }
                            Card next = (Card) column.elementAt(nextIndex);
                            nextIndex++;
                            upper = lower;
                            lower = next;
                        }

                        return true;
                    }
                    return true;
                }
                // Outside touch mode the bottom card's band reaches 25 above its top and 25 below
                // its bottom. A touch outside it on a held column moves the run's top: above grows
                // the run, below shrinks it.
                if (!(touchY >= card.posY - 25 && touchY <= card.posY + 50 + 25)) {

                    if (card.selected) {
                        if (touchY <= card.posY - 25) {
                            moveStackCursor(0);
                        } else {
                            moveStackCursor(1);
                        }
                    }
                    continue;
                }

                if (card.compact) {
                    return false;
                } else {
                    if (cursorCol == col && !onFreeCells) {
                        canvas.setAction(53);
                    } else {
                        onFreeCells = false;
                        cursorCol = col;
                        focusCursor();
                    }
                }
                return true;
            }

            cellTop = GameCanvas.bounds[1];
            // The top row is ignored while a multi-card run is held.
            if (!multiDrag) {
                byte cell = 0;
                while (cell < 8) {
                    if (freeCells[cell] == null) {
                        if (touchX < cellLeft[cell] || touchX > cellLeft[cell] + 34 || touchY < cellTop || touchY > cellTop + 50) {
                            cell++;
                            continue;
                        }

                        // Only empty free cells react; a touch on an empty foundation is consumed
                        // with no effect.
                        if (cell < 4) {
                            if (canvas.touchMode) {
                                onFreeCells = true;
                                cellIndex = cell;
                                canvas.setAction(53);
                            } else {
                                if (cellIndex == cell && onFreeCells) {
                                    canvas.setAction(53);
                                } else {
                                    onFreeCells = true;
                                    cellIndex = cell;
                                    GameCanvas.setCursor(cellLeft[cellIndex] + 17, cellTop + 25);
                                }
                            }
                            return true;
                        }
                        return true;
                    } else {
                        Card cellCard = freeCells[cell];
                        if (touchX < cellCard.posX || touchX > cellCard.posX + 34 || touchY < cellCard.posY || touchY > cellCard.posY + 50) {
                        } else if (cellCard.compact) {
                            return false;
                        } else {
                            if (canvas.touchMode) {
                                onFreeCells = true;
                                cellIndex = cell;
                                canvas.setAction(53);
                            } else {
                                if (cellIndex == cell && onFreeCells) {
                                    canvas.setAction(53);
                                } else {
                                    onFreeCells = true;
                                    cellIndex = cell;
                                    GameCanvas.setCursor(cellLeft[cellIndex] + 17, cellTop + 25);
                                }
                            }
                            return true;

                        }

                    }
                    cell++;
                }

            }
            return false;

        } else {
            return true;
        }
    }

    /**
     * Calls Card.animateAll, does the end-of-move bookkeeping once motion stops, checks for a win,
     * then handles one pending input action.
     */
    @Override
    public final void update() {
        // Any moving card means animation is in progress. Input still runs, but actions check
        // animating.
        if (Card.animateAll()) {
            animating = true;
            needsRepaint = true;
        } else if (animating) {
            // The first call without motion after an animation run commits queued foundation cards
            // to slot variant + 4, then runs collectCompleted. If that queues more cards, later
            // calls see motion again, so collection repeats until nothing more fits.
            GameCanvas.soundPlayer.stop();
            if (foundationQueue.size() > 0) {
                for (int i = foundationQueue.size() - 1; i >= 0; i--) {
                    Card card = (Card) foundationQueue.elementAt(i);
                    freeCells[card.variant + 4] = card;
                }

                foundationQueue.removeAllElements();
            }
            // true means the free cells and columns were already empty, so the game is won.
            if (collectCompleted()) {
                won = true;
                needsRepaint = true;
                animating = false;
                return;
            }
            // The held selection is dropped at the end of every animation run, whether or not a
            // move was made.
            selectedColumn = -1;
            // onFreeCells is forced true so markSelection does not return early with no column
            // selected. This clears every compact flag.
            boolean wasOnFreeCells = onFreeCells;
            onFreeCells = true;
            markSelection(false, null);
            onFreeCells = wasOnFreeCells;
            // Columns are re-laid at stepY spacing, the move limits are recomputed for the new
            // table and the cursor is put back on its column.
            layoutColumns();
            updateCapacity();
            focusCursor();
            animating = false;
            needsRepaint = true;
        }
        // Once won and still, no key actions are handled; each such call shows the win dialog.
        if (won && !animating) {
            GameCanvas.soundPlayer.play(13, 1);
            canvas.showItems(8, null, GameCanvas.font.wrapText(GameCanvas.localize("WIN_MSG"), GameCanvas.bounds[2]), new String[]{GameCanvas.localize("OK")});
            GameCanvas.incrementSetting(12);
        } else {


            // Action 2 moves focus to the cell row and 3 to the columns; 4 and 5 step left and
            // right; 6 or 7 grow and 8 or 9 shrink a held column run; 10 picks up or drops; 12 or
            // 13 open the exit menu.
            switch (canvas.mapKeyToAction(GameCanvas.pendingAction)) {
                default:
                    break;

                case 2:
                    switchRow(0);
                    break;

                case 3:
                    switchRow(1);
                    break;

                case 4:
                    moveCursor(2, false);
                    break;

                case 5:
                    moveCursor(3, false);
                    break;

                case 6:
                case 7:
                    if (!animating) {
                        if (!onFreeCells && selectedColumn >= 0 && fromStack) {
                            moveStackCursor(0);
                        }
                    }
                    break;

                case 8:
                case 9:
                    if (!animating) {
                        if (!onFreeCells && selectedColumn >= 0 && fromStack) {
                            moveStackCursor(1);
                        }
                    }
                    break;

                // Select, like grow, shrink and exit, is ignored while animating; cursor moves are
                // not.
                case 10:
                    if (!animating) {
                        if (onFreeCells) {
                            // On an empty slot a held item moves there. From a column only the
                            // bottom card goes, which is the whole run, since empty slots are
                            // closed to longer runs; from another cell the card just changes slot.
                            if (freeCells[cellIndex] == null) {
                                if (selectedColumn != -1) {
                                    if (fromStack) {
                                        Card card = (Card) stacks[selectedColumn].lastElement();
                                        stacks[selectedColumn].removeElementAt(stacks[selectedColumn].size() - 1);
                                        freeCells[cellIndex] = card;
                                        card.moveTo(cellLeft[cellIndex], GameCanvas.bounds[1], 2);
                                        card.selected = false;
                                    } else {
                                        freeCells[selectedColumn].selected = false;
                                        freeCells[selectedColumn].moveTo(cellLeft[cellIndex], GameCanvas.bounds[1], 1);
                                        freeCells[cellIndex] = freeCells[selectedColumn];
                                        freeCells[selectedColumn] = null;
                                    }
                                    needsRepaint = true;
                                    selectedColumn = -1;
                                }
                                break;
                            } else if (selectedColumn == -1) {
                                // Foundation cards cannot be picked up.
                                if (cellIndex > 3) {
                                    break;
                                }
                                // For a cell pick-up, selectedColumn holds the cell index and
                                // fromStack is false.
                                selectedColumn = cellIndex;
                                freeCells[cellIndex].selected = true;
                                fromStack = false;
                                markSelection(true, freeCells[cellIndex]);
                            } else if (cellIndex == selectedColumn && !fromStack) {
                                freeCells[cellIndex].selected = false;
                                markSelection(false, null);
                                selectedColumn = -1;
                            } else 
                            if (cellIndex > 3) {
                                if (fromStack) {
                                    Card card = (Card) stacks[selectedColumn].lastElement();
                                    stacks[selectedColumn].removeElementAt(stacks[selectedColumn].size() - 1);
                                    card.moveTo(cellLeft[cellIndex], GameCanvas.bounds[1], 2);
                                    card.selected = false;
                                    foundationQueue.addElement(card);
                                    selectedColumn = -1;
                                } else {
                                    freeCells[selectedColumn].selected = false;
                                    freeCells[selectedColumn].moveTo(cellLeft[cellIndex], GameCanvas.bounds[1], 0);
                                    foundationQueue.addElement(freeCells[selectedColumn]);
                                    freeCells[selectedColumn] = null;
                                    selectedColumn = -1;
                                }
                            }
                            needsRepaint = true;
                        } else {
                            pickUpOrDropColumn();
                        }
                    }
                    break;

                case 12:
                case 13:
                    if (!animating) {
                        canvas.showExitMenu();
                    }
                    break;
                    
            }

            // The action is overwritten after handling so that it is not handled again on the next
            // call.
            GameCanvas.pendingAction = 999999;
        }
    }

    /**
     * Level 0 deals a new game; any other value reloads the saved game and increments setting 11,
     * as a new deal does.
     */
    @Override
    public final void resetLevel(int level) {
        if (level == 0) {
            startLevel(1);
        } else {
            startLevel(0);
            GameCanvas.incrementSetting(11);
        }
    }

    /**
     * Delegates to focusCursor, so it has no effect while the cell row is active.
     */
    @Override
    public final void refreshCursor() {
        focusCursor();
    }

    /**
     * Deletes the whole record store, so a later startLevel(0) finds no store and reads nothing;
     * errors are ignored.
     */
    @Override
    public final void clearSave() {
        try {
            RecordStore.deleteRecordStore(saveName);
        } catch (Exception ignored) {
        }
    }

    /**
     * Empty: nothing is reloaded or redrawn on resume.
     */
    @Override
    public final void onResume() {
    }
}
