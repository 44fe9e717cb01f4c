package com.torrovel.cc100.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Bean whose property names come from the one-letter accessors (b, c, d, l, o, p, s, w), so
 * renaming a getter or setter renames the property. status is a primitive int and reads 0 until
 * set.
 */
public class BoardRecord {
    private List<Integer> packedBoard;
    private String gameId;
    private String ownerId;
    private List<String> playerNames;
    private GameOptions whitePlayer;
    private GameOptions blackPlayer;
    private int status;
    private String winner;

    public BoardRecord() {
    }

    public List<Integer> getB() {
        return packedBoard;
    }

    public String getC() {
        return gameId;
    }

    public String getD() {
        return ownerId;
    }

    public List<String> getL() {
        return playerNames;
    }

    public GameOptions getO() {
        return whitePlayer;
    }

    public GameOptions getP() {
        return blackPlayer;
    }

    public int getS() {
        return status;
    }

    public String getW() {
        return winner;
    }

    public void setB(List<Integer> packedBoard) {
        this.packedBoard = packedBoard;
    }

    public void setC(String gameId) {
        this.gameId = gameId;
    }

    public void setD(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setL(List<String> playerNames) {
        this.playerNames = playerNames;
    }

    public void setO(GameOptions whitePlayer) {
        this.whitePlayer = whitePlayer;
    }

    public void setP(GameOptions blackPlayer) {
        this.blackPlayer = blackPlayer;
    }

    public void setS(int status) {
        this.status = status;
    }

    public void setW(String winner) {
        this.winner = winner;
    }

    /**
     * Copies the lists and both sides, so edits to the copy leave this record alone.
     */
    @Override
    public BoardRecord clone() {
        BoardRecord cln = new BoardRecord();
        cln.packedBoard = packedBoard == null ? null : new ArrayList<>(packedBoard);
        cln.gameId = gameId;
        cln.ownerId = ownerId;
        cln.playerNames = playerNames == null ? null : new ArrayList<>(playerNames);
        cln.whitePlayer = whitePlayer == null ? null : whitePlayer.clone();
        cln.blackPlayer = blackPlayer == null ? null : blackPlayer.clone();
        cln.status = status;
        cln.winner = winner;
        return cln;
    }
}
