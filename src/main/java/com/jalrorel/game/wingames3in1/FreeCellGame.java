package com.jalrorel.game.wingames3in1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class FreeCellGame extends GameScreen {

    /**
     * This is the record store name used for the single save record.
     */
    public static String saveName = "Solitaire";

    /* control states */
    private boolean onFreeCells, multiDrag;
    /* cards on free cells */
    private Card[] freeCells;
    private boolean[] mapFreeCells;
    private byte cursorCol, cellIndex, stackStart, selectedColumn = (byte) -1;
    /* cards in columns */
    private Vector[] stacks;
    /* all cards */
    private Card[] cards;
    private boolean autoPlaying, won, fromStack;
    private Vector aces = new Vector();
    private int selectedCount, stepY, moveLimit, moveLimitEmpty;
    private Bitmap2 freeCellImage;
    private int[] cellActivateX;
    private int columnWidth, activateX;
    private int activateY, aceValue;

    /*
     *  Constructor
     * */
    public FreeCellGame(GameCanvas cv, String t) {
        super(cv, t);
        Card.loadResources();
        freeCellImage = GameCanvas.loadImage("free_cell");
        gameType = 1;

        /* cards presetup */
        cards = new Card[52];
        int z = 0;
        int y = 0;
        // This assigns cards in blocks of 13. Card i gets y = i / 13 and z = i % 13, so card 27
        // gets y = 2 and z = 1. Save data stores this index.
        for (int i = 0; i < 52; i++) {
            cards[i] = new Card();
            cards[i].setCard(y, z, i);
            z++;
            if (z > 12) {
                y++;
                z = 0;
            }
        }

        freeCells = new Card[8];
        stacks = new Vector[8];
        for (int i = 0; i < 8; i++) {
            stacks[i] = new Vector();
        }

        // Wider screens centre a 544-pixel layout; narrower ones fill the width. Eight 34-pixel
        // cards take 272 pixels, and the rest is shared as gaps between the 8 columns. For
        // example, a 480-pixel width leaves 208, about 26 per column, giving columnWidth of about
        // 60.
        if (544 < GameCanvas.bounds[2]) {
            columnWidth = 272;
            columnWidth = Card.divideRounded(columnWidth, 8);
            // activateX is the left edge of column 0. It is shifted by half a gap, so the outer
            // margins match the gaps between columns.
            activateX = (GameCanvas.bounds[2] - 544) / 2 + (columnWidth >> 1);
            columnWidth += 34;
        } else {
            columnWidth = GameCanvas.bounds[2] - 272;
            columnWidth = Card.divideRounded(columnWidth, 8);
            activateX = GameCanvas.bounds[0] + (columnWidth >> 1);
            columnWidth += 34;
        }
        activateY = GameCanvas.bounds[1] + 50 + 8;


        cellActivateX = new int[8];
        mapFreeCells = new boolean[8];

        int cellX = activateX;
        for (int i = 0; i < 4; i++) {
            cellActivateX[i] = cellX;
            cellX += 36;
        }
        /* foundation cells are laid out leftwards from the last column */
        cellX = activateX + columnWidth * 7;
        for (int i = 7; i > 3; i--) {
            cellActivateX[i] = cellX;
            cellX -= 36;
        }

        GameCanvas.soundPlayer.stop();
    }

    /*
     *  Moving cursor with keys procedure.
     * */
    private void moveCursor(int direction, boolean shift) {
        switch (direction) {
            case 2: // left

                boolean flag = false;
                if (onFreeCells) { // cards on cells
                    for (int k = cellIndex - 1; k >= 0; k--) {
                        // An empty cell is a stop only when it is one of cells 0..3 and is mapped
                        // as a drop target. Any cell is also a stop when it holds an enabled card.
                        if ((k < 4 || k >= 4 && freeCells[k] != null) && freeCells[k] == null && mapFreeCells[k]) {
                            cellIndex = (byte) k;
                            flag = true;
                            GameCanvas.setCursor(cellActivateX[k] + 17, GameCanvas.bounds[1] + 25);
                            break;
                        } else if (freeCells[k] != null && freeCells[k].compact == false) {
                            cellIndex = (byte) k;
                            flag = true;
                            GameCanvas.setCursor(cellActivateX[k] + 17, GameCanvas.bounds[1] + 25);
                            break;
                        }
                    }
                } else if (cursorCol > 0) { // cards on stacks
                    for (int k = cursorCol - 1; k >= 0; k--) {
                        if (stacks[k].size() == 0) {
                            // An empty column is a stop only when nothing is selected, or when the
                            // selection fits the move limit for an empty target.
                            if (selectedColumn == -1 || (selectedCount <= moveLimit)) {
                                flag = true;
                                cursorCol = (byte) k;
                                focusCursor();
                                break;
                            }
                        } else {
                            if (((Card) stacks[k].lastElement()).compact == false) {
                                flag = true;
                                cursorCol = (byte) k;
                                focusCursor();
                                break;
                            }
                        }
                    }
                }
                // go to rightest
                if (!flag && !shift) {
                    if (onFreeCells) {
                        cellIndex = 8;
                    } else {
                        cursorCol = 8;
                    }
                    moveCursor(2, true);
                }
                break;

            case 3: // right

                flag = false;
                if (onFreeCells) { // move cursor on free cells
                    for (int k = cellIndex + 1; k < 8; k++) {
                        // This uses the same stop rule as the leftward scan.
                        if ((k < 4 || k >= 4 && freeCells[k] != null) && freeCells[k] == null && mapFreeCells[k]) {
                            cellIndex = (byte) k;
                            flag = true;
                            GameCanvas.setCursor(cellActivateX[k] + 17, GameCanvas.bounds[1] + 25);
                            break;
                        } else if (freeCells[k] != null && freeCells[k].compact == false) {
                            cellIndex = (byte) k;
                            flag = true;
                            GameCanvas.setCursor(cellActivateX[k] + 17, GameCanvas.bounds[1] + 25);
                            break;
                        }
                    }
                } else if (cursorCol < 7) { // move cursor on stacks
                    for (int k = cursorCol + 1; k < 8; k++) {
                        if (stacks[k].size() == 0) {
                            if (selectedColumn == -1 || (selectedCount <= moveLimit)) {
                                flag = true;
                                cursorCol = (byte) k;
                                focusCursor();
                                break;
                            }
                        } else {
                            if (((Card) stacks[k].lastElement()).compact == false) {
                                flag = true;
                                cursorCol = (byte) k;
                                focusCursor();
                                break;
                            }
                        }
                    }
                }
                // go to leftest
                if (!flag && !shift) {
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

    private void markSelection(boolean flag, Card card) {
        int i, k;
        if (onFreeCells) {
            selectedCount = 1;
        } else {
            if (selectedColumn < 0) {
                return;
            }

            Vector vector = stacks[selectedColumn];
            k = vector.size();
            selectedCount = k - stackStart;
            for (int j = stackStart; j < k; j++) {
                ((Card) vector.elementAt(j)).selected = flag;
            }
        }

        // Only a selection of more than one card is a multi-card drag. While it lasts, empty free
        // cells are unmapped, because a cell holds one card.
        boolean flag2 = flag ? selectedCount > 1 : false;
        multiDrag = flag ? selectedCount > 1 : false;
        for (i = 0; i < 8; i++) {
            if (freeCells[i] == null) {
                mapFreeCells[i] = !flag2;
            } else if (flag && i >= 4) {
                /* foundation cells accept only the next card of the same suit */
                freeCells[i].compact = selectedCount > 1 || card.variant != freeCells[i].variant || card.rank != freeCells[i].rank + 1;
            } else if (!freeCells[i].selected) {
                // While selecting, other free-cell cards are disabled, so they cannot be picked.
                // Clearing the selection re-enables them.
                freeCells[i].compact = flag ? true : flag2;
            }
        }

        Card card1;
        for (k = 0; k < 8; k++) {
            Vector vector1 = stacks[k];

            if (vector1.size() != 0 && (k != selectedColumn || onFreeCells)) {
                card1 = (Card) vector1.lastElement();
                // When deselecting, this gives false. When selecting, a column is disabled if its
                // bottom card cannot take the moving card. It is also disabled if the selection is
                // larger than moveLimitEmpty.
                flag2 = flag ? !canStack(card1, card) ? flag : selectedCount > moveLimitEmpty : false;
                for (i = vector1.size() - 1; i >= 0; i--) {
                    Card card2 = (Card) vector1.elementAt(i);
                    // Only cards already laid out take the flag. The walk stops at the first card
                    // still moving in.
                    if (!card2.visible) {
                        break;
                    }

                    card2.compact = flag2;
                }
            }
        }

    }

    /**
     * This tests whether card1 can go directly onto card.
     */
    private static boolean canStack(Card card, Card card1) {
        if (!card.visible) {
            return false;
        }

        // Suits 0,1 and 2,3 form the two colour groups. The lower card must be one rank below the
        // card it rests on, and the target must be placed.
        return (card.variant < 2 && card1.variant >= 2 || card.variant >= 2 && card1.variant < 2) && card.rank - card1.rank == 1;
    }

    private void handleCellAction(int i) {
        int k;
        switch (i) {
            default:
                break;

            case 0:
                if (!onFreeCells && !multiDrag) {
                    onFreeCells = true;
                    // Enter the free-cell row. If the remembered cell cannot be entered, scan from
                    // the left for one that can. If the cursor did not move, nothing there is
                    // reachable, so stay in the columns.
                    if (freeCells[cellIndex] == null && !mapFreeCells[cellIndex] || freeCells[cellIndex] != null && freeCells[cellIndex].compact) {
                        int l = GameCanvas.cursorX;
                        k = GameCanvas.cursorY;
                        byte byte0 = cellIndex;
                        cellIndex = -1;
                        moveCursor(3, true);
                        if (l == GameCanvas.cursorX && k == GameCanvas.cursorY) {
                            cellIndex = byte0;
                            onFreeCells = false;
                        }
                    } else {
                        GameCanvas.setCursor(cellActivateX[cellIndex] + 17, GameCanvas.bounds[1] + 25);
                    }
                }
                break;

            case 1:
                if (onFreeCells) {
                    onFreeCells = false;
                    // This is the reverse of case 0. Return to the remembered column if it is
                    // reachable, otherwise to the first reachable one. Stay on the cells if none
                    // is reachable.
                    if (stacks[cursorCol].size() == 0 ? selectedColumn == -1 || selectedCount <= moveLimit : !((Card) stacks[cursorCol].lastElement()).compact) {
                        focusCursor();
                    } else {
                        int i1 = GameCanvas.cursorX;
                        k = GameCanvas.cursorY;
                        byte byte1 = cursorCol;
                        cursorCol = -1;
                        moveCursor(3, true);
                        if (i1 == GameCanvas.cursorX && k == GameCanvas.cursorY) {
                            cursorCol = byte1;
                            onFreeCells = true;
                        }
                    }
                }
                break;
        }
    }

    private void moveStackCursor(int direction) {
        Vector v = stacks[selectedColumn];
        switch (direction) {
            default: {
                break;
            }
            case 0: { // up
                // Extend the run upward only if the card above still stacks onto the run.
                // Otherwise undo the step, so the selection is always a valid sequence.
                if (stackStart != 0) {
                    Card card1 = (Card) v.elementAt(stackStart);
                    stackStart--;
                    Card card2 = (Card) v.elementAt(stackStart);
                    if (canStack(card2, card1)) {
                        markSelection(true, card2);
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
                // Shrink the run from the top. The bottom card always stays selected.
                if (stackStart != v.size() - 1) {
                    Card card = (Card) v.elementAt(stackStart);
                    card.selected = false;
                    stackStart++;
                    card = (Card) v.elementAt(stackStart);
                    markSelection(true, card);
                    needsRepaint = true;
                    cursorCol = selectedColumn;
                    focusCursor();
                }
                break;
            }
        }
    }

    private void layoutColumns() {
        int maxCards = 0;
        for (int i = 0; i < 8; i++) {
            if (maxCards < stacks[i].size()) {
                maxCards = stacks[i].size();
            }
        }

        if (maxCards > 0) {
            // Cards are spread so the tallest column fits the height below the cells, clamped to
            // 8..25 pixels. For example, 300 free pixels and 20 cards give 15.
            stepY = (GameCanvas.bounds[3] - activateY) / maxCards;
        } else {
            stepY = 25;
        }
        if (stepY > 25) {
            stepY = 25;
        }
        if (stepY < 8) {
            stepY = 8;
        }

        int x = activateX;
        for (int col = 0; col < 8; col++) {
            int count = stacks[col].size();
            if (count != 0) {
                Vector stack = stacks[col];
                int y = activateY;
                for (int i = 0; i < count; i++) {
                    Card card = (Card) stack.elementAt(i);
                    card.setPosition(x, y);
                    // placed marks a card as settled in a column. markSelection and canStack
                    // ignore unplaced cards.
                    card.visible = true;
                    y += stepY;
                }
            }
            x += columnWidth;
        }
    }

    private void focusCursor() {
        if (!onFreeCells) {
            if (stacks[cursorCol].size() == 0) {
                GameCanvas.setCursor(activateX + (columnWidth * cursorCol) + 17, activateY + 25);
            } else {
                Card card = (Card) stacks[cursorCol].lastElement();
                GameCanvas.setCursor(card.posX + 17, card.posY + 25);
            }
        }
    }

    private void saveGame() {

        RecordStore record = null;
        boolean flag = true;
        DataOutputStream outputstream = null;
        ByteArrayOutputStream outputarraystream = null;
        // flag records whether the streams were created, so the finally block closes only what
        // exists.
        flag = false;
        try {

            byte abyte0[];
            record = RecordStore.openRecordStore(saveName, true);

            flag = true;
            outputarraystream = new ByteArrayOutputStream();
            outputstream = new DataOutputStream(outputarraystream);

            // The field order here must match the reads in startLevel exactly.
            outputstream.writeBoolean(multiDrag);
            outputstream.writeBoolean(onFreeCells);

            outputstream.writeByte(cursorCol);
            outputstream.writeByte(cellIndex);
            outputstream.writeByte(selectedColumn);
            outputstream.writeByte(stackStart);
            outputstream.writeInt(selectedCount);
            outputstream.writeInt(moveLimit);
            outputstream.writeInt(moveLimitEmpty);
            outputstream.writeInt(aceValue);
            outputstream.writeBoolean(fromStack);

            for (int i = 0; i < 8; i++) {
                if (freeCells[i] == null) {
                    // -1 marks an empty cell. Otherwise the card index is followed by its three
                    // flags.
                    outputstream.writeByte(-1);
                } else {
                    outputstream.writeByte(freeCells[i].id);
                    outputstream.writeBoolean(freeCells[i].visible);
                    outputstream.writeBoolean(freeCells[i].compact);
                    outputstream.writeBoolean(freeCells[i].selected);
                }
            }
            for (int i = 0; i < 8; i++) {
                outputstream.writeBoolean(mapFreeCells[i]);
            }


            //save stacked cards
            for (int j = 0; j < 8; j++) {
                Vector vector = stacks[j];
                int k = vector.size();
                // Each column is written as a count byte followed by index plus three flags for
                // each card.
                outputstream.writeByte(k);
                for (int l = 0; l < k; l++) {
                    Card card = (Card) vector.elementAt(l);
                    outputstream.writeByte((byte) card.id);
                    outputstream.writeBoolean(card.visible);
                    outputstream.writeBoolean(card.compact);
                    outputstream.writeBoolean(card.selected);
                }

            }

            abyte0 = outputarraystream.toByteArray();
            // The game is always kept in record 1. It is added the first time and overwritten
            // afterwards.
            if (record.getNumRecords() == 0) {
                record.addRecord(abyte0, 0, abyte0.length);
            } else {
                record.setRecord(1, abyte0, 0, abyte0.length);
            }


        } catch (Exception exception) {
        } finally {
            if (record != null) {
                try {
                    if (flag) {
                        outputstream.close();
                        outputarraystream.close();
                    }

                } catch (Exception exception3) {
                }
            }

            System.gc();
        }
    }

    private void pickUpOrDropColumn() {
        Vector v = stacks[cursorCol];
        if (selectedColumn == -1) {
            int j2 = v.size();
            if (j2 != 0) {
                Card card = (Card) v.lastElement();
                if (j2 != 1) {
                    int j1;
                    Card card2;

                    // Walk up from the bottom card while each card above accepts the one below.
                    // stackStart becomes the top of the longest movable run.
                    int k1 = v.size() - 2;
                    for (j1 = k1; j1 >= 0; j1--) {
                        if (!canStack((Card) (card2 = (Card) v.elementAt(j1)), card)) {
                            break;
                        }

                        card = card2;
                    }

                    stackStart = (byte) (j1 + 1);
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
            int y, i1;
            Card card1;
            int j2;
            if (fromStack) {
                if (cursorCol == selectedColumn) {
                    markSelection(false, null);
                    selectedColumn = -1;
                } else {
                    Vector vector1 = stacks[selectedColumn];
                    y = activateY;
                    i1 = activateX + columnWidth * cursorCol;
                    // Moved cards are stacked 25 pixels apart below the target's bottom card, with
                    // a 3-step delay each. layoutColumns respaces them once the motion ends.
                    j2 = v.size() > 0 ? ((Card) v.lastElement()).posY + 25 : y;
                    int delay = 0;
                    for (int k = stackStart; k < vector1.size(); k++) {
                        card1 = (Card) vector1.elementAt(k);
                        card1.selected = false;
                        card1.startMove(i1, j2, 0, delay);
                        stacks[cursorCol].addElement(card1);
                        delay += 3;
                        j2 += 25;
                    }

                    // Truncating the source column removes the moved run. The cards are now
                    // referenced only by the target column.
                    stacks[selectedColumn].setSize(stackStart);
                }
                needsRepaint = true;
            } else {
                y = activateY;
                i1 = activateX + columnWidth * cursorCol;
                j2 = v.size() > 0 ? ((Card) v.lastElement()).posY + 25 : y;
                (card1 = freeCells[selectedColumn]).selected = false;
                freeCells[selectedColumn] = null;
                v.addElement(card1);
                card1.moveTo(i1, j2, 3);
                needsRepaint = true;;
            }
        }
    }

    private void updateCapacity() {
        int j = 0;
        for (int i = 0; i < 4; i++) {
            if (freeCells[i] == null) {
                j++;
            }
        }
        int emptyStacks = 0;
        for (int k = 0; k < 8; k++) {
            if (stacks[k].size() == 0) {
                emptyStacks++;
            }
        }
        // Moves are limited by spare resources: (empty free cells + 1) × empty columns.
        // moveLimitEmpty counts one more column. For example, 2 empty cells and 1 empty column
        // give 3 and 6.
        moveLimit = (j + 1) * emptyStacks;
        moveLimitEmpty = (j + 1) * (emptyStacks + 1);
    }

    /**
     * aceValue becomes the lowest rank from 1 to 12 that some foundation lacks, or 0 while any
     * foundation is empty. Free-cell and column-bottom cards of that rank are sent to their suit's
     * foundation (suit + 4).
     */
    private boolean collectCompleted() {
        boolean flag = true;
        if (freeCells[4] != null && freeCells[5] != null && freeCells[6] != null && freeCells[7] != null) {
            for (int i = 1; i <= 12; i++) {
                if (freeCells[4].rank < i || freeCells[5].rank < i || freeCells[6].rank < i || freeCells[7].rank < i) {
                    aceValue = i;
                    break;
                }
            }
        } else {
            aceValue = 0;
        }
        for (int j = 0; j < 4; j++) {
            if (freeCells[j] != null) {
                if (freeCells[j].rank == aceValue) {
                    freeCells[j].moveTo(cellActivateX[freeCells[j].variant + 4], GameCanvas.bounds[1], 0);
                    // The card is queued in aces rather than written to its foundation cell.
                    // update commits it once every animation has finished.
                    aces.addElement(freeCells[j]);
                    freeCells[j] = null;
                }
                // Any card left in a free cell or column means the game is not finished. The
                // method returns true only when all are empty.
                flag = false;
            }
        }

        for (int k = 0; k < 8; k++) {
            if (stacks[k].size() > 0) {
                Card card = (Card) stacks[k].lastElement();
                if (card.rank == aceValue) {
                    card.moveTo(cellActivateX[card.variant + 4], GameCanvas.bounds[1], 2);
                    aces.addElement(card);
                    stacks[k].removeElementAt(stacks[k].size() - 1);
                }
                flag = false;
            }
        }

        return flag;
    }

    /* release all */
    @Override
    public final void release() {
        // The game is saved before the structures are cleared, so release can be resumed later.
        saveGame();
        for (int i = 0; i < 8; i++) {
            stacks[i].removeAllElements();
            stacks[i] = null;
        }
        stacks = null;
        freeCells = null;
        mapFreeCells = null;
        cards = null;
        Card.releaseResources();

        freeCellImage = null;

        System.gc();
    }

    /* new game starter */
    @Override
    public final void startLevel(int type) {
        if (type == 0) { // resume
            // A resume starts from empty columns and refills them entirely from the saved record.
            // If reading fails, the columns keep whatever was read up to that point.
            for (byte j = 0; j < 8; j++) {
                stacks[j].removeAllElements();
            }

            DataInputStream datainputstream = null;
            RecordStore record;
            ByteArrayInputStream bytearraystream;
            bytearraystream = null;
            record = null;
            datainputstream = null;
            try {
                record = RecordStore.openRecordStore(saveName, false);
                bytearraystream = new ByteArrayInputStream(record.getRecord(1));
                datainputstream = new DataInputStream(bytearraystream);

                multiDrag = datainputstream.readBoolean();
                onFreeCells = datainputstream.readBoolean();

                cursorCol = (byte) datainputstream.readByte();
                cellIndex = (byte) datainputstream.readByte();
                selectedColumn = (byte) datainputstream.readByte();
                stackStart = (byte) datainputstream.readByte();
                selectedCount = datainputstream.readInt();
                moveLimit = datainputstream.readInt();
                moveLimitEmpty = datainputstream.readInt();
                aceValue = datainputstream.readInt();
                fromStack = datainputstream.readBoolean();

                byte byte1;

                for (int l = 0; l < 8; l++) {
                    byte1 = datainputstream.readByte();
                    if (byte1 == -1) {
                        freeCells[l] = null;
                    } else {
                        // A saved index maps back to the shared card objects. A cell card is
                        // placed directly at its cell, with no animation.
                        freeCells[l] = cards[byte1];
                        freeCells[l].setPosition(cellActivateX[l], GameCanvas.bounds[1]);
                        freeCells[l].visible = datainputstream.readBoolean();
                        freeCells[l].compact = datainputstream.readBoolean();
                        freeCells[l].selected = datainputstream.readBoolean();
                    }
                }

                for (int j1 = 0; j1 < 8; j1++) {
                    mapFreeCells[j1] = datainputstream.readBoolean();
                }

                for (int k1 = 0; k1 < 8; k1++) {
                    Vector s = stacks[k1];
                    int k2 = datainputstream.readByte();
                    for (int l2 = 0; l2 < k2; l2++) {
                        byte1 = datainputstream.readByte();
                        s.addElement(cards[byte1]);
                        cards[byte1].visible = datainputstream.readBoolean();
                        cards[byte1].compact = datainputstream.readBoolean();
                        cards[byte1].selected = datainputstream.readBoolean();
                    }

                }


            } catch (Exception e) {
            } finally {
                if (record != null) {
                    try {
                        datainputstream.close();
                        bytearraystream.close();

                    } catch (Exception exception3) {
                    }
                }
                System.gc();
            }

            layoutColumns();

            // Invert the flag and switch areas, so the cursor lands back in the area that was
            // active when saved.
            if (onFreeCells) {
                onFreeCells = false;
                handleCellAction(0);
            } else {
                onFreeCells = true;
                handleCellAction(1);
            }
        } else if (type == 1) { // new
            for (byte j = 0; j < 8; j++) {
                freeCells[j] = null;
                mapFreeCells[j] = true;
            }
            multiDrag = false;

            for (byte byte0 = 0; byte0 < 8; byte0++) {
                stacks[byte0].removeAllElements();
            }


            for (byte byte2 = 0; byte2 < 52; byte2++) {
                cards[byte2].reset();
                cards[byte2].selected = false;
            }
            // Six cards go into each of the 8 columns, 48 in all. The remaining 4 go round-robin
            // below, so columns 0..3 get 7 cards.
            int i = 6;

            System.gc();

            for (byte byte4 = 0; byte4 < 8; byte4++) {
                for (byte byte6 = 0; byte6 < i; byte6++) {
                    // Pick a random card. If it is already dealt, step forward to the next undealt
                    // one, wrapping to 0. disabled temporarily means dealt.
                    byte byte8 = (byte) GameMidlet.random(0, 51);
                    if (cards[byte8].compact) {
                        while (byte8 < 52 && cards[byte8].compact) {
                            byte8++;
                        }
                        if (byte8 == 52) {
                            byte8 = 0;
                            while (byte8 < 52 && cards[byte8].compact) {
                                byte8++;
                            }
                        }
                    }

                    stacks[byte4].addElement(cards[byte8]);
                    cards[byte8].compact = true;
                }
            }

            byte byte5 = 0;

            for (byte byte7 = 0; byte7 < 52; byte7++) {
                if (!cards[byte7].compact) {
                    stacks[byte5].addElement(cards[byte7]);
                    byte5++;
                    // The column index wraps after 7.
                    if (byte5 > -1 + (16 - 8)) {
                        byte5 = 0;
                    }
                }
                // This clears the dealt marker on every card after the deal.
                cards[byte7].compact = false;
            }

            cursorCol = 0;
            cellIndex = 0;
            selectedColumn = (byte) -1;

            layoutColumns();
            updateCapacity();

            onFreeCells = true;
            handleCellAction(1);
            // A fresh deal is saved at once, so resume works even without a move.
            saveGame();
            GameCanvas.incrementSetting(11);
        }
        needsRepaint = true;
        // This runs at once, so aces dealt to a column bottom start moving to their foundations.
        collectCompleted();
    }

    /* paint */
    @Override
    public final void paint(Graphics gr) {
        if (needsRepaint) {
            needsRepaint = false;

            Graphics gfx = GameCanvas.splashImage.getGraphics();
            gfx.drawImage(GameCanvas.backBuffer, 0, 0, 20);

            GameCanvas.font.drawString(gfx, title, GameCanvas.screenWidth >> 1, 0, 17);

            int j = GameCanvas.bounds[1];
            for (int i = 0; i < 8; i++) {
                // The empty cell image is also drawn under a card flying to or from the cell.
                // Moving cards are drawn by Card.drawAll on top.
                if (freeCells[i] == null || freeCells[i] != null && freeCells[i].isMoving()) {
                    gfx.setClip(cellActivateX[i], j, 34, 50);
                    if (i < 4) {
                        // freeCellImage is a strip of 34-pixel frames selected by clip offset.
                        // Free cells use frame 1, or frame 0 while unmapped during a multi-card
                        // drag. Foundation i uses frame i - 2.
                        int kIndex = multiDrag && !mapFreeCells[i] ? 0 : 34;
                        gfx.drawImage(freeCellImage, cellActivateX[i] - kIndex, j, 20);
                    } else {
                        gfx.drawImage(freeCellImage, cellActivateX[i] - (i - 4 + 2) * 34, j, 20);
                    }
                    gfx.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                } else {
                    freeCells[i].draw(gfx);
                }
            }

            for (int k = 0; k < 8; k++) {
                int l = stacks[k].size();
                if (l != 0) {
                    Vector vector = stacks[k];
                    for (int i1 = 0; i1 < l; i1++) {
                        Card card = (Card) vector.elementAt(i1);
                        if (!card.isMoving()) {
                            card.draw(gfx);
                        }
                    }
                }
            }

            Card.drawAll(gfx);
        }
        gr.drawImage(GameCanvas.splashImage, 0, 0, 20);
        if (canvas.touchMode) {
            canvas.paintTitle(gr, GameCanvas.localize("MENU"));
        } else {
            GameCanvas.paintCursor(gr);
        }
    }

    /* mouse input */
    @Override
    public final boolean pointerPressed(int touchX, int touchY) {
        Card card;
        // The hit zone of a column is widened by half the gap on each side.
        int i17 = (columnWidth - 34) / 2;
        int j17;
        boolean handled = false;
        if (!(handled = super.pointerPressed(touchX, touchY))) {
            for (byte byte0 = 0; byte0 < 8; byte0++) {
                Vector vector = stacks[byte0];
                if (vector.size() == 0) {
                    if (touchX >= activateX + columnWidth * byte0 - i17 && touchX <= activateX + columnWidth * byte0 + 34 + i17 && touchY >= activateY) {
                        if (canvas.touchMode) {
                            if (byte0 < 3) {
                                cursorCol = (byte) (byte0 + 1);
                                moveCursor(2, true);
                            } else {
                                cursorCol = (byte) (byte0 - 1);
                                moveCursor(3, true);
                            }
                            System.out.println("moveIsPossible: column = " + byte0 + " mapColumn = " + cursorCol);
                            if (cursorCol != byte0 && !onFreeCells) {
                                return false;
                            }
                            onFreeCells = false;
                            cursorCol = (byte) byte0;
                            // Key code 53 is fed in to run the same select action as the keypad.
                            canvas.setAction(53);
                        } else if (selectedColumn == -1 || selectedCount <= moveLimit) {
                            // As with the cursor keys, an empty column is a stop only when the
                            // selection fits the move limit.
                            if (cursorCol == byte0 && !onFreeCells) {
                                canvas.setAction(53);
                            } else {
                                onFreeCells = false;
                                cursorCol = (byte) byte0;
                                focusCursor();
                            }
                        }
                        return true;
                    }
                    continue;
                }
                card = (Card) vector.lastElement();
                if (!(touchX >= card.posX - i17 && touchX < card.posX + 34 + i17)) {
                    continue;
                }
                if (canvas.touchMode) {
                    // With the menu flag set, a touch above the columns or well below the bottom
                    // card ends the search.
                    if (touchY <= activateY || touchY > card.posY + 50 + 25) {
                        break;
                    }

                    if (card.compact) {
                        return false;
                    } else {
                        onFreeCells = false;
                        cursorCol = (byte) byte0;
                        pickUpOrDropColumn();
                    }
                    if (cursorCol == selectedColumn && vector.size() > 1) {
                        Card card1 = (Card) vector.elementAt(0);
                        Card card3 = (Card) vector.elementAt(1);
                        int i11 = 2;
                        // Walk down pairs of adjacent cards until the touch falls between them.
                        // Each step shrinks a selection from the top, so a touch picks the run's
                        // starting card.
                        while (touchY < card1.posY || touchY > card3.posY) {
                            if (card1.selected) {
                                moveStackCursor(1);
                            }
                            if (i11 >= vector.size()) {
                                return true;
                            }
                            Card card2 = (Card) vector.elementAt(i11);
                            i11++;
                            card1 = card3;
                            card3 = card2;
                        }

                        return true;
                    }
                    return true;
                }
                if (!(touchY >= card.posY - 25 && touchY <= card.posY + 50 + 25)) {

                    // A touch just outside a selected column's bottom card moves the run's top
                    // edge up or down.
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
                    if (cursorCol == byte0 && !onFreeCells) {
                        canvas.setAction(53);
                    } else {
                        onFreeCells = false;
                        cursorCol = (byte) byte0;
                        focusCursor();
                    }
                }
                return true;
            }

            j17 = GameCanvas.bounds[1];
            if (!multiDrag) {
                byte byte1 = 0;
                while (byte1 < 8) {
                    if (freeCells[byte1] == null) {
                        // Empty cells are hit-tested against the full 34×50 cell rectangle. Only
                        // cells 0..3 respond.
                        if (touchX < cellActivateX[byte1] || touchX > cellActivateX[byte1] + 34 || touchY < j17 || touchY > j17 + 50) {
                            byte1++;
                            continue;
                        }

                        if (byte1 < 4) {
                            if (canvas.touchMode) {
                                onFreeCells = true;
                                cellIndex = (byte) byte1;
                                canvas.setAction(53);
                            } else {
                                if (cellIndex == byte1 && onFreeCells) {
                                    canvas.setAction(53);
                                } else {
                                    onFreeCells = true;
                                    cellIndex = byte1;
                                    GameCanvas.setCursor(cellActivateX[cellIndex] + 17, j17 + 25);
                                }
                            }
                            return true;
                        }
                        return true;
                    } else {
                        Card card2 = freeCells[byte1];
                        if (touchX < card2.posX || touchX > card2.posX + 34 || touchY < card2.posY || touchY > card2.posY + 50) {
                        } else if (card2.compact) {
                            return false;
                        } else {
                            if (canvas.touchMode) {
                                onFreeCells = true;
                                cellIndex = byte1;
                                canvas.setAction(53);
                            } else {
                                if (cellIndex == byte1 && onFreeCells) {
                                    canvas.setAction(53);
                                } else {
                                    onFreeCells = true;
                                    cellIndex = byte1;
                                    GameCanvas.setCursor(cellActivateX[cellIndex] + 17, j17 + 25);
                                }
                            }
                            return true;

                        }

                    }
                    byte1++;
                }

            }
            return false;

        } else {
            return true;
        }
    }

    @Override
    public final void update() {
        // Any moving card means animation is in progress. Input still runs, but actions check
        // autoPlaying.
        if (Card.hasActiveCards()) {
            autoPlaying = true;
            needsRepaint = true;
        } else if (autoPlaying) {
            GameCanvas.soundPlayer.stop();
            if (aces.size() > 0) {
                for (int i = aces.size() - 1; i >= 0; i--) {
                    Card card = (Card) aces.elementAt(i);
                    // Cards queued for foundations are committed now that they have landed. The
                    // last queued card of a suit wins.
                    freeCells[card.variant + 4] = card;
                }

                aces.removeAllElements();
            }
            // Each settle repeats collection, so cascades of ready cards continue until nothing
            // moves. Win only when everything is gone.
            if (collectCompleted()) {
                won = true;
                needsRepaint = true;
                autoPlaying = false;
                return;
            }
            selectedColumn = -1;
            // onFreeCells is forced true so markSelection does not return early with no column
            // selected. This clears every disabled flag.
            boolean flag = onFreeCells;
            onFreeCells = true;
            markSelection(false, null);
            onFreeCells = flag;
            layoutColumns();
            updateCapacity();
            focusCursor();
            autoPlaying = false;
            needsRepaint = true;
        }
        if (won && !autoPlaying) {
            GameCanvas.soundPlayer.play(13, 1);
            canvas.showItems(8, null, GameCanvas.font.wrapText(GameCanvas.localize("WIN_MSG"), GameCanvas.bounds[2]), new String[]{GameCanvas.localize("OK")});
            GameCanvas.incrementSetting(12);
        } else {


            switch (canvas.mapKeyToAction(GameCanvas.pendingAction)) {
                default:
                    break;

                case 2:
                    handleCellAction(0);
                    break;

                case 3:
                    handleCellAction(1);
                    break;

                case 4:
                    moveCursor(2, false);
                    break;

                case 5:
                    moveCursor(3, false);
                    break;

                case 6:
                case 7:
                    if (!autoPlaying) {
                        if (!onFreeCells && selectedColumn >= 0 && fromStack) {
                            moveStackCursor(0);
                        }
                    }
                    break;

                case 8:
                case 9:
                    if (!autoPlaying) {
                        if (!onFreeCells && selectedColumn >= 0 && fromStack) {
                            moveStackCursor(1);
                        }
                    }
                    break;

                case 10:
                    if (!autoPlaying) {
                        if (onFreeCells) {
                            if (freeCells[cellIndex] == null) {
                                if (selectedColumn != -1) {
                                    if (fromStack) {
                                        Card card = (Card) stacks[selectedColumn].lastElement();
                                        stacks[selectedColumn].removeElementAt(stacks[selectedColumn].size() - 1);
                                        freeCells[cellIndex] = card;
                                        card.moveTo(cellActivateX[cellIndex], GameCanvas.bounds[1], 2);
                                        card.selected = false;
                                    } else {
                                        freeCells[selectedColumn].selected = false;
                                        freeCells[selectedColumn].moveTo(cellActivateX[cellIndex], GameCanvas.bounds[1], 1);
                                        freeCells[cellIndex] = freeCells[selectedColumn];
                                        freeCells[selectedColumn] = null;
                                    }
                                    needsRepaint = true;
                                    selectedColumn = -1;
                                }
                                break;
                            } else if (selectedColumn == -1) {
                                // Foundation cards cannot be picked up again.
                                if (cellIndex > 3) {
                                    break;
                                }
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
                                    Card card1 = (Card) stacks[selectedColumn].lastElement();
                                    stacks[selectedColumn].removeElementAt(stacks[selectedColumn].size() - 1);
                                    card1.moveTo(cellActivateX[cellIndex], GameCanvas.bounds[1], 2);
                                    card1.selected = false;
                                    aces.addElement(card1);
                                    selectedColumn = -1;
                                } else {
                                    freeCells[selectedColumn].selected = false;
                                    freeCells[selectedColumn].moveTo(cellActivateX[cellIndex], GameCanvas.bounds[1], 0);
                                    aces.addElement(freeCells[selectedColumn]);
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
                    if (!autoPlaying) {
                        canvas.showExitMenu();
                    }
                    break;
                    
            }

            // The key is cleared after handling, so one press acts only once.
            GameCanvas.pendingAction = 0x000f423f;
        }
    }

    @Override
    public final void resetLevel(int i) {
        // 0 deals a new game; anything else resumes the save.
        if (i == 0) {
            startLevel(1);
        } else {
            startLevel(0);
            GameCanvas.incrementSetting(11);
        }
    }

    @Override
    public final void refreshCursor() {
        focusCursor();
    }

    @Override
    public final void clearSave() {
        try {
            RecordStore.deleteRecordStore(saveName);
        } catch (Exception exceptioni) {
        }
    }

    @Override
    public final void onResume() {
    }
}
