/*
 * Small value type for a square and its code, used on routes and boards. pack and unpack turn it
 * into a string of digits and back.
 */
package com.torrovel.cc100.model;

/**
 * One square of the 10x9 board with the code found or placed there. On a route a code of 32 or
 * more marks a captured piece (32 + the piece code).
 */
public class Cell {
    private byte row;
    private byte col;
    private byte type;

    public Cell() {
    }

    /**
     * The ints are cast to byte, so values outside -128 to 127 wrap around.
     */
    public Cell(int row, int col, int type) {
        this.row = (byte) row;
        this.col = (byte) col;
        this.type = (byte) type;
    }

    public Cell(Cell c) {
        this.row = c.getRow();
        this.col = c.getCol();
        this.type = c.getType();
    }

    public byte getRow() {
        return row;
    }

    public byte getCol() {
        return col;
    }

    public byte getType() {
        return type;
    }

    /**
     * Row digit, column digit, then the type in decimal: row 3, col 4, type 33 gives "3433".
     */
    public String pack() {
        // This round-trips only because row and column are single digits, 0-9 and 0-8 on this
        // board.
        return "" + row + col + type;
    }

    /**
     * Reverses pack. A null or shorter text leaves the cell unchanged.
     */
    public void unpack(String packed) {
        if (packed != null && packed.length() > 2) {
            // The first two characters are read as digits directly. The rest goes to
            // Byte.parseByte, which throws NumberFormatException on anything but an optional sign
            // and digits. "340" gives row 3, col 4, type 0.
            row = (byte) (packed.charAt(0) - '0');
            col = (byte) (packed.charAt(1) - '0');
            type = Byte.parseByte(packed.substring(2));
        }
    }
}
