package com.torrovel.cc100.model;

import java.util.List;

/**
 * Bean whose property names come from the one-letter accessors (b, c, d, l, o, p, s, w), so
 * renaming a getter or setter renames the property. status is a primitive int and reads 0 until
 * set.
 */
public class GameSession {
    private List<Integer> packedBoard;
    private String gameId;
    private String ownerId;
    private List<String> playerNames;
    private GamePlayer whitePlayer;
    private GamePlayer blackPlayer;
    private int status;
    private String winner;

    public GameSession() {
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

    public GamePlayer getO() {
        return whitePlayer;
    }

    public GamePlayer getP() {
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

    public void setO(GamePlayer whitePlayer) {
        this.whitePlayer = whitePlayer;
    }

    public void setP(GamePlayer blackPlayer) {
        this.blackPlayer = blackPlayer;
    }

    public void setS(int status) {
        this.status = status;
    }

    public void setW(String winner) {
        this.winner = winner;
    }
}
