/*
 * Keeps a 10-row by 9-column grid of byte cell codes and the operations applied to it: start
 * layouts, emptying captured cells along a route, promotion at a route's end, a no-pieces-left
 * check, and conversion to and from ten packed ints. Codes 1 and 3 are grouped on one side and 4
 * and 12 on the other, 16 fills the corner cells set by the constructor, and 0 is empty. Only the
 * six codes in packMap survive pack followed by unpack.
 */
package com.torrovel.cc100.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Board of 10x9 cell codes.
 */
public class Board {

    private byte[][] field;

    private static int BOUND = 4;
    private static final int MASK = 7;
    /**
     * A code's position here is the 3-bit value pack writes for it, so at most eight codes can be
     * listed; 6 is what toPackIndex returns for an unlisted code.
     */
    private static final int[] packMap = new int[]{0, 1, 4, 3, 12, 16};

    /**
     * Fills code 16 into corner triangles: rows 0 to 3 keep 1, 3, 5 and 7 open cells centred on
     * column 4, rows 9 to 6 mirror them, and rows 4 and 5 stay fully open. Example: rnd 1 sets
     * columns 0 to 2 and 6 to 8 of rows 1 and 8.
     */
    public Board() {
        field = new byte[10][9];

        for (int rnd = 0; rnd < BOUND; rnd++) {
            for (int i = 0; i < (BOUND - rnd); i++) {
                field[rnd][i] = 16;
                field[rnd][rnd + i + 10 - BOUND - 1] = 16;

                field[10 - rnd - 1][i] = 16;
                field[10 - rnd - 1][rnd + i + 10 - BOUND - 1] = 16;
            }
        }
    }

    public Board(Board b) {
        this.field = new byte[10][9];
        byte[][] original = b.getField();
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 9; j++) {
                this.field[i][j] = original[i][j];
            }
        }
    }

    // Index of the code in packMap, or packMap.length if the code is not listed
    private byte toPackIndex(byte b) {
        byte ret = (byte) packMap.length;
        for (int i = 0; i < packMap.length; i++) {
            if (b == packMap[i]) {
                ret = (byte) i;
                break;
            }
        }
        return ret;
    }

    /**
     * Inverse of toPackIndex for indices 1..5. Indices 0, 6 (an unlisted code) and 7 all decode to
     * 0, so an unlisted code comes back as 0.
     */
    private byte fromPackIndex(byte b) {
        byte ret = 0;
        if (b > 0 && b < packMap.length) {
            ret = (byte) packMap[b];
        }
        return ret;
    }

    /**
     * The test uses the Cell's own type, not the code in field; route cells typed 32 or more are
     * emptied, others are left alone, and a null or empty route changes nothing.
     */
    public void clearCaptured(List<Cell> route) {
        if (route != null && route.size() > 0) {
            for (int idx = 0; idx < route.size(); idx++) {
                Cell cell = route.get(idx);
                if (cell.getType() >= 32) {
                    field[cell.getRow()][cell.getCol()] = 0;
                }
            }
        }
    }

    /**
     * Returns 1 when no 1 or 3 remains, else 2 when no 4 or 12 remains, else 0; an empty board
     * returns 1 because that test comes first.
     */
    public byte checkDefeat() {
        byte ret = 0;

        int whiteCount = 0;
        int blackCount = 0;

        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 9; col++) {
                if (field[row][col] == 1 || field[row][col] == 3) {
                    whiteCount++;
                } else if (field[row][col] == 4 || field[row][col] == 12) {
                    blackCount++;
                }
            }
        }
        if (whiteCount == 0) {
            return 1;
        }
        if (blackCount == 0) {
            return 2;
        }

        return ret;
    }

    /**
     * Only the last cell of the list is examined. direction works out to row + col - 4, so a 1
     * becomes 3 where row + col is 4 and a 4 becomes 12 where it is 13; for example, a 1 ending at
     * (2,2) gives 0 and turns into 3.
     */
    public void checkTurn2Super(List<Cell> cells) {
        if (cells != null && cells.size() > 0) {
            byte checktype = field[cells.get(cells.size() - 1).getRow()][cells.get(cells.size() - 1).getCol()];
            boolean checkwhite = checktype == 1;
            boolean checkblack = checktype == 4;
            if (checkwhite || checkblack) {
                Cell endcell = cells.get(cells.size() - 1);
                int direction = endcell.getCol() + endcell.getRow() - (BOUND + 1) + 1;
                if (checkwhite && direction == 0) {
                    field[cells.get(cells.size() - 1).getRow()][cells.get(cells.size() - 1).getCol()] = 3;
                }
                if (checkblack && direction == 9) {
                    field[cells.get(cells.size() - 1).getRow()][cells.get(cells.size() - 1).getCol()] = 12;
                }
            }
        }
    }

    public byte[][] getField() {
        return field;
    }

    /**
     * Overwrites nine fixed cells, a 12 at (1,4) and 1s around it; every other cell keeps its
     * code.
     */
    public void getMultiStepsField() {
        getField()[1][4] = 12;
        getField()[1][3] = 1;
        getField()[2][4] = 1;
        getField()[3][3] = 1;
        getField()[5][3] = 1;
        getField()[2][2] = 1;
        getField()[3][1] = 1;

        getField()[4][2] = 1;
        getField()[4][4] = 1;
    }

    public void getMultiStepsFieldWhite() {
        getField()[1][4] = 3;
        getField()[1][3] = 4;
        getField()[2][4] = 4;
        getField()[3][3] = 4;
        getField()[5][3] = 4;
        getField()[2][2] = 4;
        getField()[3][1] = 4;

        getField()[4][2] = 4;
        getField()[4][4] = 4;
    }

    public void getTestField() {
        List<Integer> packedList = Arrays.asList(
                1495405,
                1475757,
                1315981,
                533057,
                590409,
                1343493,
                1475117,
                1495917
        );
        unpack(packedList);

        getField()[2][2] = 0;
        getField()[5][2] = 4;
        getField()[3][1] = 4;
        getField()[6][2] = 1;
    }

    public void getTestKing() {
        getField()[4][0] = 3;

        getField()[4][1] = 4;

        getField()[6][5] = 4;
        getField()[7][4] = 4;

        getField()[2][4] = 4;
        getField()[6][6] = 4;
        getField()[3][3] = 4;
    }

    public void getTestKing2() {
        getField()[5][6] = 3;

        getField()[5][5] = 4;

        getField()[5][7] = 4;
        getField()[4][6] = 4;

        getField()[5][3] = 4;
        getField()[5][2] = 4;
    }

    public void getTestKing3() {
        getField()[5][1] = 1;
        getField()[4][1] = 4;

        getField()[3][5] = 4;
    }

    /**
     * Places twenty 1s in rows 3 to 9 and twenty 4s in rows 0 to 6 without clearing other cells.
     * Later ifs override the range an earlier branch chose: row 8 first gets 10 - 8 = 2 to 5, then
     * 3 to 5.
     */
    public void initNew() {
        int start;
        int end;
        for (int row = 3; row < 10; row++) {
            if (row == 4) {
                start = 6;
                end = 8;
            } else if (row > 3 && row < 9) {
                start = 10 - row;
                end = start + 3;
            } else {
                start = 7;
                end = 7;
            }
            if (row == 8) {
                start = 3;
                end = 5;
            }
            if (row == 9) {
                start = 4;
                end = 4;
            }
            for (int idx = start; idx <= end; idx++) {
                field[row][idx] = 1;
            }
        }

        for (int row = 0; row < 7; row++) {
            if (row == 1) {
                start = 3;
                end = 5;
            } else if (row > 0 && row < 5) {
                start = 4 - row;
                end = start + 3;
            } else {
                start = 4;
                end = 4;
            }
            if (row == 5) {
                start = 0;
                end = 2;
            }
            if (row == 6) {
                start = 1;
                end = 1;
            }
            for (int idx = start; idx <= end; idx++) {
                field[row][idx] = 4;
            }
        }
    }

    // Each row is packed into one int as nine 3-bit packMap indices
    public List<Integer> pack() {
        List<Integer> packed = new ArrayList<>();
        for (int row = 0; row < 10; ++row) {
            int five = 0;
            for (int col = 0; col < 9; ++col) {
                // Column 0 ends in bits 24 to 26 and column 8 in bits 0 to 2, so all 27 bits fit
                // in an int. Example: a row whose only nonzero code is a 4 in column 7 packs to 2
                // << 3 = 16.
                five = (five << 3) + toPackIndex(field[row][col]);
            }
            packed.add(five);
        }
        return packed;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        for (int row = 0; row < 10; row++) {
            buf.append("|");
            for (int col = 0; col < 9; col++) {
                // Each code is padded to two digits between bars, one text line per row.
                buf.append(String.format("%02d", field[row][col]));
                buf.append("|");
            }
            buf.append("\n");
        }
        return buf.toString();
    }

    public void unpack(List<Integer> packed) {
        // A null list or one shorter than ten leaves the board unchanged; entries after the tenth
        // are ignored.
        if (packed != null && packed.size() >= 10) {
            int tmp = 0;
            for (int row = 0; row < 10; ++row) {
                tmp = packed.get(row);
                // Runs from column 8 down, taking the low three bits first, which reverses the
                // order pack wrote them in.
                for (int col = 8; col > -1; col--) {
                    field[row][col] = fromPackIndex((byte) (MASK & tmp));
                    tmp = tmp >> 3;
                }
            }
        }
    }

}
